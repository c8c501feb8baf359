/*
 * Returns a JSON array of users or system variables to a session whose user holds query permission
 * on the user module. processRequest reads the user and JdbcBase from an existing session, then
 * branches on type. allandroles and all load users through the caller's first strategy, role loads
 * the users linked to one role id, and sysvars lists variable names. Every branch appends to one
 * shared StringBuilder, which is written as an array once at the end. Exceptions are passed to
 * LogDao rather than sent to the client, so a failed request gets an empty body.
 */
package dordevio.query;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.LogDao;
import dordevio.dao.SysDao;
import dordevio.dao.UserDao;
import dordevio.dao.UserRoleDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.oa.User;
import dordevio.oa.UserRole;

/**
 * 用户servlet
 */
@WebServlet(name = "queryUsers", urlPatterns = {"/queryUsers"})
public class queryUsers extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        // These are declared outside the try so the catch block can hand base to LogDao.add. At
        // that point base may still be null.
        User user = null;
        JdbcBase base = null;
        try {
            // Try-with-resources closes the writer on every path, including the early return after
            // the permission check.
            try (PrintWriter out = response.getWriter()) {
                HttpSession session = request.getSession(false);
                if (session != null) {
                    user = (User) session.getAttribute("user");
                    base = (JdbcBase) session.getAttribute("base");
                }
                String roleid = request.getParameter("roleid");
                String type = request.getParameter("type");
                // The check is skipped only when base and user are non-null and the name is not
                // empty. The permission is checked against the given module literal with the query
                // authority.
                if (base == null || user == null || "".equals(user.getName()) || !user.havePermit(base, "用户", myString.authorityQueryName())) {
                    out.println("[]");
                    return;
                } else {
                    StringBuilder jsonStr = new StringBuilder("");
                    // An unknown type leaves the builder empty, so the client receives [].
                    switch (type) {
                        case "allandroles":
                            {
                                // The caller's first strategy for this module and authority is
                                // handed to the DAO to narrow which users are returned.
                                List<User> userlist = UserDao.getAllUsersAndRoles(base, user.getFirstStrategy(base, "用户", myString.authorityQueryName()));
                                for (User usr : userlist) {
                                    // The admin account is left out unless the caller is the admin
                                    // account.
                                    if (!user.getName().equals(myString.adminUserName()) && usr.getName().equals(myString.adminUserName())) {
                                        continue;
                                    }
                                    if (jsonStr.length() > 0) {
                                        jsonStr.append(",");
                                    }
                                    jsonStr.append("{\"fid\":").append(usr.getId());
                                    // rid echoes the roleid parameter, trimmed, or 0 when it is
                                    // absent. A non-numeric value throws, the error is only
                                    // logged, and nothing is written.
                                    jsonStr.append(",\"rid\":").append(roleid == null ? 0 : Integer.parseInt(roleid.trim()));
                                    // num is always the string "1".
                                    jsonStr.append(",\"num\":\"1\"");
                                    // Each text field goes through jsonEsc, so a null value is
                                    // sent as the text null rather than as an empty string.
                                    jsonStr.append(",\"username\":\"").append(jsonEsc(usr.getName())).append("\"");
                                    jsonStr.append(",\"phonenum\":\"").append(jsonEsc(usr.getPhonenum())).append("\"");
                                    jsonStr.append(",\"email\":\"").append(jsonEsc(usr.getEmail())).append("\"");
                                    jsonStr.append(",\"state\":\"").append(jsonEsc(usr.getState())).append("\"");
                                    jsonStr.append(",\"nickname\":\"").append(jsonEsc(usr.getNickname())).append("\"");
                                    jsonStr.append(",\"roles\":\"").append(jsonEsc(usr.getRoles())).append("\"");
                                    // A null createtime is sent as an empty string.
                                    jsonStr.append(",\"createtime\":\"").append((usr.getCreatetime() == null) ? "" : usr.getCreatetime()).append("\"");
                                    jsonStr.append("}");
                                }
                            }
                            break;
                        case "all":
                            {
                                // The list comes from the same strategy filter as allandroles, but
                                // without role data.
                                List<User> userlist = UserDao.getAll(base, user.getFirstStrategy(base, "用户", myString.authorityQueryName()));
                                for (User usr : userlist) {
                                    if (!user.getName().equals(myString.adminUserName()) && usr.getName().equals(myString.adminUserName())) {
                                        continue;
                                    }
                                    if (jsonStr.length() > 0) {
                                        jsonStr.append(",");
                                    }
                                    jsonStr.append("{\"fid\":").append(usr.getId());
                                    jsonStr.append(",\"rid\":").append(roleid == null ? 0 : Integer.parseInt(roleid.trim()));
                                    jsonStr.append(",\"num\":\"1\"");
                                    jsonStr.append(",\"username\":\"").append(jsonEsc(usr.getName())).append("\"");
                                    jsonStr.append(",\"phonenum\":\"").append(usr.getPhonenum()).append("\"");
                                    jsonStr.append(",\"email\":\"").append(usr.getEmail()).append("\"");
                                    jsonStr.append(",\"state\":\"").append(usr.getState()).append("\"");
                                    jsonStr.append(",\"nickname\":\"").append(jsonEsc(usr.getNickname())).append("\"");
                                    // roles is always empty in this branch.
                                    jsonStr.append(",\"roles\":\"\"");
                                    jsonStr.append("}");
                                }
                            }
                            break;
                        case "role":
                            {
                                // This branch requires roleid: Integer.parseInt fails on null, and
                                // the exception ends up in the log with an empty response.
                                List<UserRole> userrolelist = UserRoleDao.findByRole(base, Integer.parseInt(roleid));
                                if (userrolelist != null) {
                                    for (UserRole userrole : userrolelist) {
                                        // Each link row costs one UserDao.find call, and links
                                        // whose user is not found are skipped.
                                        User usr = UserDao.find(base, userrole.getUserid());
                                        // The same admin rule as the other branches, written
                                        // positively: include the record if the caller is admin or
                                        // the record is not admin.
                                        if (usr != null && (user.getName().equals(myString.adminUserName()) || !usr.getName().equals(myString.adminUserName()))) {
                                            if (jsonStr.length() > 0) {
                                                jsonStr.append(",");
                                            }
                                            jsonStr.append("{\"fid\":").append(usr.getId());
                                            jsonStr.append(",\"rid\":").append(roleid == null ? 0 : Integer.parseInt(roleid.trim()));
                                            jsonStr.append(",\"num\":\"1\"");
                                            jsonStr.append(",\"username\":\"").append(jsonEsc(usr.getName())).append("\"");
                                            jsonStr.append(",\"phonenum\":\"").append(usr.getPhonenum()).append("\"");
                                            jsonStr.append(",\"email\":\"").append(usr.getEmail()).append("\"");
                                            jsonStr.append(",\"state\":\"").append(usr.getState()).append("\"");
                                            jsonStr.append(",\"nickname\":\"").append(jsonEsc(usr.getNickname())).append("\"");
                                            jsonStr.append(",\"roles\":\"\"");
                                            jsonStr.append("}");
                                        }
                                    }
                                }
                            }
                            break;
                        case "sysvars":
                            {
                                // 系统变量
                                List<String> vlist = SysDao.getSysVars(base);
                                // Each variable becomes a quoted JSON string element, so the
                                // result is a flat array of names.
                                vlist.forEach((vs) -> {
                                    if (jsonStr.length() > 0) {
                                        jsonStr.append(",");
                                    }
                                    jsonStr.append("\"").append(vs).append("\"");
                                });
                            }
                            break;
                        default:
                            break;
                    }
                    // The array is written only once, after the branch finishes, which is why an
                    // exception inside a branch leaves the body empty.
                    out.write("[" + jsonStr.toString() + "]");
                    out.close();
                }
                return;
            }
        } catch (Exception ex) {
            // A failure while logging is swallowed, so the servlet never propagates an exception
            // from here.
            try {
                LogDao.add(base, ex.toString(), "queryusers");
            } catch (Exception e) {
            }
        }
    }

    private static String jsonEsc(Object o) {
        String s = String.valueOf(o);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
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
        // GET and POST are handled identically.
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
