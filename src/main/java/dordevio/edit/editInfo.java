/*
 * Changes the logged-in user's password. processRequest takes the user and the JdbcBase from the
 * session and decodes the old and new password parameters with InfoUtils.clearConfusion under
 * different keys. It verifies the old password against the stored hash, then stores a hash of the
 * new one through UserDao. It also updates the session User to match and logs the change. The
 * reply is plain text: ok, or the error message.
 */
package dordevio.edit;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.LogDao;
import dordevio.dao.UserDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.oa.User;
import dordevio.tool.InfoUtils;
import dordevio.tool.myMD5;

/**
 * 当前用户修改密码（getHead的修改密码对话框，type=0）。
 */
@WebServlet(name = "editInfo", urlPatterns = {"/editInfo"})
public class editInfo extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try {
            // getSession() creates a session when none exists; that session holds no user, so the
            // request ends with the login-again message.
            HttpSession session = request.getSession();
            User user = (User) session.getAttribute("user");
            JdbcBase base = (JdbcBase) session.getAttribute("base");
            if (user == null || base == null) {
                throw new Exception(myString.loginAgain());
            }
            base.setServletContext(getServletContext());
            // Only type 0 is handled; any other value, including a missing parameter, is rejected
            // before a password is read.
            if (!"0".equals(request.getParameter("type"))) {
                throw new Exception("参数有误！");
            }
            String oldpwd = InfoUtils.clearConfusion(request, request.getParameter("oldpwd"), "n");
            String newpwd = InfoUtils.clearConfusion(request, request.getParameter("newpwd"), "m");
            // The stored hash is taken from the session User, so it is the value loaded at login
            // or set by an earlier change in this session.
            if (!myMD5.checkpassword(user.getId(), oldpwd, user.getPassword())) {
                throw new Exception("原密码有误！");
            }
            // The old password is verified first, so a wrong old password is reported even when
            // the new one is also empty.
            if (newpwd.isEmpty()) {
                throw new Exception("新密码不能为空！");
            }
            String pwd = myMD5.getpassword(user.getId(), newpwd);
            UserDao.updatepwd(base, user.getId(), pwd);
            // Keeping the session copy in step means a second change in the same session checks
            // against the new hash.
            user.setPassword(pwd);
            // The log entry is written only after updatepwd returned; if it throws, no log is
            // added.
            LogDao.add(base, "修改密码", "update");
            out.print("ok");
        } catch (Exception ex) {
            out.print(InfoUtils.parseErrInfo(ex.toString()));
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }
}
