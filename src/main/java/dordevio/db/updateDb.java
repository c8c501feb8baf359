/*
 * Runs database schema upgrades over HTTP for a logged-in session. processRequest takes the
 * JdbcBase connection holder and User from the existing session, checks the user, records login
 * info, then dispatches on the "case" parameter. updateDB adds missing columns (and one index) to
 * several tables. Each addition is guarded by an existence check, so a repeated run adds only what
 * is still missing. Every outcome is written back as a one-key JSON object {"msg": ...}.
 */
package dordevio.db;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.DbDao;
import dordevio.dao.LogDao;
import dordevio.dao.UserDao;
import dordevio.dao.myString;
import dordevio.oa.User;
import dordevio.tool.InfoUtils;

/*** 数据库升级-Servlet */
@WebServlet(name = "updateDb", urlPatterns = {"/updateDb"})
public class updateDb extends HttpServlet {

    // Shared handler for GET and POST. Every failure (no session, failed user check, unknown error
    // inside the upgrade) is thrown as an Exception and ends in the single catch below, so the
    // client always receives a JSON msg rather than a servlet error page.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();        
        User user = null;
        try {
            // getSession(false) never creates a session. With no session both base and user stay
            // null and the login-again exception is raised below.
            HttpSession session = request.getSession(false);
            JdbcBase base = null;
            if (session != null) { //获取登录用户
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            String model = request.getParameter("case"); //模块入口
            if (base == null || user == null) {
                throw new Exception(myString.loginAgain());
            }
            // checkUserOK signals success with an empty string. Any non-empty string it returns is
            // used directly as the error message.
            String chk = user.checkUserOK(base, request);
            if (!chk.equals("")) {
                throw new Exception(chk);
            }
            // Login info is updated before dispatch, so it runs for every valid user whatever the
            // "case" value is.
            UserDao.updatelogininfo(base, user, request);
            // A missing "case" parameter leaves model null, and switching on null throws
            // NullPointerException. That lands in the catch and is reported through parseErrInfo
            // like any other error.
            switch (model) {
                case "updatedb":
                    out.print(updateDB(base, user, request));
                    out.close();
                    return;

                default:
                    out.print("{\"msg\":\"无可用信息！\"}");
                    out.close();
            }
        } catch (Exception ex) {
            // The exception's toString() is passed through InfoUtils.parseErrInfo before being
            // embedded in the JSON msg value.
            out.print("{\"msg\":\"" + InfoUtils.parseErrInfo(ex.toString()) + "\"}");
        }
    }

    //数据库升级
    String updateDB(JdbcBase base, User user, HttpServletRequest request) throws Exception {
        // Both tests must pass: the user must be an administrator and must also have exactly the
        // configured admin user name. An administrator with any other name gets the no-permission
        // message.
        if (!user.isAdministrator(base) || !user.getName().equals(myString.adminUserName())) {
            return "{\"msg\":\"无操作权限！\"}";
        }
        //--------------------------------------------------------------------------
        List flist = new ArrayList();
        //--------------------------- wxopenid
        if (!DbDao.isExistField(base, "users", "wxopenid")) {
            // The column and its index are added together inside this guard. If the column already
            // exists, the index step is skipped as well.
            DbDao.addField(base, "users", "wxopenid", "文本", "45", false);
            // flist is the column list handed to addIndex; it is cleared first so only the
            // wxopenid entry is passed.
            flist.clear();
            flist.add("`wxopenid` ASC");
            DbDao.addIndex(base, "users", "wxopenidindex", flist, false, "");
        }
        //--------------------------- svn-restype
        if (!DbDao.isExistField(base, "svn", "restype")) {
            DbDao.addField(base, "svn", "restype", "文本", "200", false);
        }
        if (!DbDao.isExistField(base, "svn", "reskey")) {
            DbDao.addField(base, "svn", "reskey", "文本", "200", false);
        }
        //--------------------------- outdb-restype
        if (!DbDao.isExistField(base, "outdb", "restype")) {
            DbDao.addField(base, "outdb", "restype", "文本", "45", false);
        }
        if (!DbDao.isExistField(base, "outdb", "reskey")) {
            DbDao.addField(base, "outdb", "reskey", "文本", "45", false);
        }
        //--------------------------- geview-restype
        if (!DbDao.isExistField(base, "geview", "restype")) {
            DbDao.addField(base, "geview", "restype", "文本", "45", false);
        }
        if (!DbDao.isExistField(base, "geview", "reskey")) {
            DbDao.addField(base, "geview", "reskey", "文本", "45", false);
        }
        //--------------------------- users-restype
        if (!DbDao.isExistField(base, "users", "restype")) {
            DbDao.addField(base, "users", "restype", "文本", "45", false);
        }
        if (!DbDao.isExistField(base, "users", "reskey")) {
            // Unlike the "文本" additions, which carry a length such as "45" or "200", the "备注" type
            // is added with an empty length argument.
            DbDao.addField(base, "users", "reskey", "备注", "", false);
        }
        //--------------------------- files-restype
        if (!DbDao.isExistField(base, "files", "restype")) {
            DbDao.addField(base, "files", "restype", "文本", "45", false);
        }
        if (!DbDao.isExistField(base, "files", "reskey")) {
            DbDao.addField(base, "files", "reskey", "备注", "", false);
        }
        //--------------------------- getable-restype/reskey
        if (!DbDao.isExistField(base, "getable", "restype")) {
            DbDao.addField(base, "getable", "restype", "文本", "45", false);
        }
        if (!DbDao.isExistField(base, "getable", "reskey")) {
            DbDao.addField(base, "getable", "reskey", "文本", "45", false);
        }
        //---------------------------getabletree-restype/reskey
        if (!DbDao.isExistField(base, "getabletree", "restype")) {
            DbDao.addField(base, "getabletree", "restype", "文本", "45", false);
        }
        if (!DbDao.isExistField(base, "getabletree", "reskey")) {
            DbDao.addField(base, "getabletree", "reskey", "文本", "45", false);
        }
        //---------------------------tasks-restype
        if (!DbDao.isExistField(base, "tasks", "restype")) {
            DbDao.addField(base, "tasks", "restype", "文本", "45", false);
        }
        //---------------------------------users增加nickname字段
        if (!DbDao.isExistField(base, "users", "nickname")) {
            DbDao.addField(base, "users", "nickname", "文本", "100", false);
        }
        //--------------------------------- file增加webpath字段
        if (!DbDao.isExistField(base, "files", "webpath")) {
            DbDao.addField(base, "files", "webpath", "文本", "200", false);
        }
        // Reached only if every step above succeeded. An exception from any addField or addIndex
        // skips this log entry and propagates to processRequest. This method rolls nothing back
        // itself, but because of the guards a rerun continues with whatever was not yet added.
        LogDao.add(base, "数据库升级", "updatedb");
        return "{\"msg\":\"ok\"}";
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST behave identically.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>

}
