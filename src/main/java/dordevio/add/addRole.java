/*
 * Creates or edits a role, chosen by the roleid parameter, and replies with plain text. A roleid
 * of 0 means create: a name already in use is rejected, and after the insert the role is read back
 * by name to confirm it. A positive roleid overwrites that role's name and description. Both paths
 * log the change and reply ok.
 */
package dordevio.add;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.LogDao;
import dordevio.dao.RoleDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.oa.Role;
import dordevio.oa.User;

@WebServlet(name = "addRole", urlPatterns = {"/addRole"})
public class addRole extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try {
            HttpSession session = request.getSession(false);
            User user = null;
            JdbcBase base = null;
            if (session != null) {
                user =  (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            // Without a logged-in, named user and database handle, the request ends with an empty
            // body.
            if (base == null || user == null || "".equals(user.getName())) return;
                // Creation also requires the edit right on 角色, not an add right.
                if (user.havePermit(base, "角色", myString.authorityEditName())) {
                    // A missing or non-numeric roleid throws here, and the handler below prints
                    // the exception text.
                    int roleid = Integer.parseInt(request.getParameter("roleid"));
                    String rolename = request.getParameter("rolename");
                    String description = request.getParameter("roledescription");
                    Role role = RoleDao.find(base, rolename);
                    // The duplicate-name check applies only to creation, so an edit may keep or
                    // reuse an existing name.
                    if (role != null && roleid == 0) {
                        out.println("新增失败! 此角色名已经存在了!");
                        return;
                    }
                    long time = System.currentTimeMillis();
                    java.util.Date date = new java.util.Date(time);
                    if (roleid > 0) {
                        role = new Role(roleid, rolename, description, user.getName(), date);
                        RoleDao.update(base, role);
                        LogDao.add(base,"编辑角色:"+rolename, "edit");
                        out.print("ok");
                    }
                    else {
                        role = new Role(0, rolename, description, user.getName(), date);
                        RoleDao.add(base, role);
                        // The role was built with id 0, so reading it back by name is how the
                        // insert is confirmed.
                        role = RoleDao.find(base, rolename);
                        if (role == null) {
                            out.print("false!");
                            return;
                        }
                        LogDao.add(base,"增加角色:"+rolename, "add");
                        out.print("ok");
                    } 
                }
        } catch (Exception ex) {out.print(ex.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;"));} 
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

    @Override
    public String getServletInfo() {
        return "Short description";
    }

}
