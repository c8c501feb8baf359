/*
 * Answers requests on /queryRoles with a JSON array of role records, written by hand as text. The
 * caller's user and connection object come from an existing session; if either is missing or the
 * user lacks the query permit, the reply is "[]". The type parameter picks between every role the
 * user's strategy allows and the roles linked to one user id. For a user whose name is not the
 * admin user name, the admin role, the developer role and the fixed role "备份数据" are left out. Any
 * exception is logged under "queryroles" and nothing else is written.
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
import dordevio.dao.RoleDao;
import dordevio.dao.UserRoleDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.oa.Role;
import dordevio.oa.User;
import dordevio.oa.UserRole;

@WebServlet(name = "queryRoles", urlPatterns = {"/queryRoles"})
public class queryRoles extends HttpServlet{
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        User user=null;
        JdbcBase base=null;
        try {
            try (PrintWriter out = response.getWriter()) {
                // Passing false means no session is created, so an anonymous caller keeps base and
                // user null and fails the check below.
                HttpSession session = request.getSession(false);
                if(session!=null){
                    user = (User) session.getAttribute("user");
                    base = (JdbcBase) session.getAttribute("base");
                }
                String userid=request.getParameter("userid");
                String objid=request.getParameter("objid");
                String type=request.getParameter("type");
                
                
                // Every failed precondition gives the same empty array, so the client cannot tell
                // "not logged in" apart from "no permission".
                if(base==null || user==null || "".equals(user.getName()) || !user.havePermit(base, "角色", myString.authorityQueryName())){
                    out.println("[]");
                    return;
                }

                StringBuilder jsonStr=new StringBuilder("");
                // A null, empty or "all" type takes this branch; RoleDao receives the strategy
                // from the user's first matching permit.
                if(type==null||"".equals(type)||"all".equals(type)){
                    List<Role> rolelist=RoleDao.getAll(base, 
                            user.getFirstStrategy(base, "角色", myString.authorityQueryName()));
                    if(rolelist!=null){
                        for(Role role:rolelist){
                            if(!user.getName().equals(myString.adminUserName()) && 
                                    (role.getRolename().equals(myString.adminRoleName())||
                                    role.getRolename().equals(myString.developerRoleName()) ||
                                    role.getRolename().equals("备份数据"))) continue;
                            // Puts a comma before every record except the first, so the array has
                            // no leading comma.
                            if(jsonStr.length()>0) jsonStr.append(",");
                            jsonStr.append("{\"rid\":").append(role.getId());       //roleid
                            // Request values are echoed back as numbers: "12 " becomes 12, while
                            // "abc" or a missing value becomes 0.
                            jsonStr.append(",\"uid\":").append(toJsonNumber(userid));    //userid
                            jsonStr.append(",\"oid\":").append(toJsonNumber(objid));
                            jsonStr.append(",\"num\":\"1\"");   		    //rolenum
                            // Every occurrence of the admin role name inside a role name is shown
                            // as "管理" instead.
                            jsonStr.append(",\"rolename\":\"").append(escapeJson(role.getRolename().replace(myString.adminRoleName(), "管理")))
                                    .append("\"");
                            jsonStr.append(",\"description\":\"").append(escapeJson(role.getDescription())).append("\"");
                            // Only this branch sends createtime, and that value is not escaped.
                            jsonStr.append(",\"createtime\":\"").append(role.getCreatetime()).append("\"");
                            jsonStr.append("}");                    
                        }
                    }
                }else if("user".equals(type)){
                    // A null or non-numeric userid throws here; the catch block logs it and the
                    // reply body stays empty.
                    List<UserRole> userrolelist=UserRoleDao.findByUser(base,Integer.parseInt(userid));
                    if(userrolelist!=null){
                        for(UserRole userrole:userrolelist){
                            // Each link costs one more lookup, and a link whose role is not found
                            // is skipped.
                            Role role=RoleDao.find(base, userrole.getRoleid());
                            if(role==null || (!user.getName().equals(myString.adminUserName()) &&
                                    (role.getRolename().equals(myString.adminRoleName())
                                    ||role.getRolename().equals(myString.developerRoleName()) 
                                    ||role.getRolename().equals("备份数据"))))continue;
                            if(jsonStr.length()>0) jsonStr.append(",");
                            jsonStr.append("{\"rid\":").append(role.getId());       //roleid
                            jsonStr.append(",\"uid\":").append(toJsonNumber(userid));    //userid
                            jsonStr.append(",\"oid\":").append(toJsonNumber(objid));
                            jsonStr.append(",\"num\":\"1\"");   		    //rolenum
                            jsonStr.append(",\"rolename\":\"").append(escapeJson(role.getRolename().replace(myString.adminRoleName(), "管理")))
                                    .append("\"");
                            jsonStr.append(",\"description\":\"").append(escapeJson(role.getDescription())).append("\"");
                            jsonStr.append("}");
                        }
                    }
                }
                out.write("[" + jsonStr.toString() + "]");
                out.close();
            }
        } catch (Exception ex) {
            try {
                LogDao.add(base, ex.toString(),"queryroles");
            } catch (Exception e) {
            }
        } 
    }

    // Trims, parses as a long and prints it again, so "007" becomes "7"; null, text, or digits
    // beyond the long range give "0".
    private static String toJsonNumber(String value) {
        if (value == null) return "0";
        try {
            return String.valueOf(Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    // A null value becomes the four letters null via String.valueOf, and it is still written
    // inside quotes.
    private static String escapeJson(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST share one handler, so parameters may arrive either way.
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
         processRequest(request, response);
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }

}
