/*
 * Answers GET and POST with a JSON array of permission records for a logged-in user who holds the
 * query right on the "权限" module. The session supplies the user and the JdbcBase. The `type`
 * parameter picks one PermiDao lookup, and every branch appends objects to one shared
 * StringBuilder. The array is written once after the switch. If the caller is not logged in or
 * lacks the right, the reply is `[]`. Any exception is logged through LogDao under the tag
 * "querypermis", and no array is written.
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
import dordevio.dao.PermiDao;
import dordevio.dao.RoleDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.oa.Permi;
import dordevio.oa.Role;
import dordevio.oa.User;

@WebServlet(name = "queryPermis", urlPatterns = {"/queryPermis"})
public class queryPermis extends HttpServlet{
    // doGet and doPost share this method, so both HTTP verbs accept the same parameters and give
    // the same output.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        User user=null;
        JdbcBase base=null;
        try {
            // Passing false means no session is created, so a request without one leaves user and
            // base null and gets `[]` from the guard below.
            HttpSession session = request.getSession(false);
            if(session!=null){
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
         String objid=request.getParameter("objid");
         String roleid=request.getParameter("roleid");
         String type=request.getParameter("type");  
        
         // The null checks come first so that getName and havePermit are never called on a null
         // user or base. A user with an empty name counts as not logged in.
         if(base==null || user==null || "".equals(user.getName()) || 
                 !user.havePermit(base, "权限", myString.authorityQueryName())){
             out.println("[]");
             return;
         }

        // Each object is prefixed with a comma only when the builder already holds something, so
        // the result is a well-formed list body such as `{..},{..}`.
        StringBuilder jsonStr=new StringBuilder("");
        List<Permi> permilist;
        // A type that matches no case leaves jsonStr empty, so `[]` is written. A null type makes
        // the String switch throw NullPointerException, which the catch below logs.
        switch(type){
                case "all":
                    // The list is limited by the user's first strategy for querying "权限".
                    permilist = PermiDao.getAll(base, 
                            user.getFirstStrategy(base, "权限", myString.authorityQueryName()));
                    if(permilist!=null){
                        // Each map returns its element unchanged and is used only for its side
                        // effect on jsonStr. The terminal forEachOrdered drives the sequential
                        // stream, so every element's fields land in order and close with `}`, for
                        // example `{"rid":3,"oid":7,"fid":12,"optype":"query"}`.
                        permilist.stream().map((permi) -> {
                                if(jsonStr.length()>0) jsonStr.append(",");
                                jsonStr.append("{\"rid\":").append(permi.getRoleid());
                                return permi;
                            }).map((permi) -> {
                                jsonStr.append(",\"oid\":").append(permi.getObjid());
                                return permi;
                            }).map((permi) -> {
                                jsonStr.append(",\"fid\":").append(permi.getId());
                                return permi;
                            }).map((permi) -> {
                                jsonStr.append(",\"optype\":\"").
                                        append(permi.getOptype()).append("\"");
                                return permi;
                            }).forEachOrdered((_item) -> {
                                jsonStr.append("}");
                        });
                    }
                    break;
                case "obj":
                    // Gives one entry per role for the object. The loop then fetches that role and
                    // all of its permissions on the object to build one summary object per role.
                    permilist = PermiDao.findByObjGroupRole2(base, Integer.parseInt(objid));
                    if(permilist!=null){
                        for(Permi permi:permilist){
                            Role r = RoleDao.find(base, permi.getRoleid());
                          // Entries for the admin role are hidden unless the caller has the admin
                          // user name or is an administrator.
                          if(r.getRolename().equals(myString.adminRoleName()) && 
                                  !user.getName().equals(myString.adminUserName()) && 
                                  !user.isAdministrator(base)) continue;
                          // ds collects every optype of this role on the object, and st only those
                          // with strategyid > 0, each followed by a space. With query (sid 0) and
                          // edit (sid 5), description becomes "query edit " and strategy becomes
                          // "edit ".
                          List<Permi> pl = PermiDao.findByObjRole(base, 
                                  Integer.parseInt(objid), r.getId());
                          StringBuilder ds = new StringBuilder("");
                          StringBuilder st = new StringBuilder("");
                          pl.stream().map((p) -> {
                              ds.append(p.getOptype()).append(" ");
                              return p;
                          }).filter((p) -> 
                                  (p.getStrategyid()>0)).forEachOrdered((p1) -> {
                              st.append(p1.getOptype()).append(" ");
                          });
                         if(jsonStr.length()>0) jsonStr.append(","); 
                         jsonStr.append("{\"pid\":").append(permi.getId());
                         jsonStr.append(",\"rid\":").append(r.getId());
                         jsonStr.append(",\"oid\":").append(objid==null?0:Integer.parseInt(objid));
                         jsonStr.append(",\"rolename\":\"").append(r.getRolename()).append("\"");
                         jsonStr.append(",\"description\":\"").append(ds).append("\"");
                         jsonStr.append(",\"strategy\":\"").append(st).append("\"");
                         jsonStr.append("}"); 
                        }
                    }
                    break;
                case "stgypermi":
                    // Each strategy operation becomes an object holding only its optype, such as
                    // `{"permi":"edit"}`.
                    permilist = PermiDao.findStrgyOpts(base, Integer.parseInt(objid));
                    if(permilist!=null){
                        permilist.stream().map((permi) -> {
                                if(jsonStr.length()>0) jsonStr.append(",");
                                jsonStr.append("{\"permi\":\"").append(permi.getOptype()).append("\"");
                                return permi;
                            }).forEachOrdered((_item) -> {
                                jsonStr.append("}");
                        });
                    }
                    break;
                case "objrole":
                    // Both objid and roleid must parse as ints. Otherwise NumberFormatException
                    // reaches the catch and nothing is written.
                    permilist = PermiDao.findByObjRole(base, Integer.parseInt(objid), 
                            Integer.parseInt(roleid));
                    if(permilist!=null){
                        permilist.stream().map((permi) -> {
                                if(jsonStr.length()>0) jsonStr.append(",");
                                jsonStr.append("{\"rid\":").append(permi.getRoleid());
                                return permi;
                            }).map((permi) -> {
                                jsonStr.append(",\"pid\":").append(permi.getId());
                                return permi;
                            }).map((permi) -> {
                                jsonStr.append(",\"oid\":").append(permi.getObjid());
                                return permi;
                            }).map((permi) -> {
                                jsonStr.append(",\"sid\":").append(permi.getStrategyid());
                                return permi;
                            }).map((permi) -> {
                                jsonStr.append(",\"opname\":\"").append(permi.getOptype()).append("\"");
                                return permi;
                            }).forEachOrdered((_item) -> {
                                jsonStr.append("}");
                        });
                    }
                    break;
                case "stgyrole":
                    // This is the only case that reads `opt`, which names the operation whose
                    // strategy roles are listed.
                    String opt = request.getParameter("opt");
                    permilist = PermiDao.findStrgyRoleByObjOpt(base, Integer.parseInt(objid),
                            opt);
                    if(permilist!=null){
                        permilist.stream().map((permi) -> {
                                if(jsonStr.length()>0) jsonStr.append(",");
                                jsonStr.append("{\"rid\":").append(permi.getRoleid());
                                return permi;
                            }).map((permi) -> {
                                jsonStr.append(",\"pid\":").append(permi.getId());
                                return permi;
                            }).map((permi) -> {
                                jsonStr.append(",\"oid\":").append(permi.getObjid());
                                return permi;
                            }).map((permi) -> {
                                jsonStr.append(",\"sid\":").append(permi.getStrategyid());
                                return permi;
                            }).map((permi) -> {
                                jsonStr.append(",\"role\":\"").append(permi.getRolename()).append("\"");
                                return permi;
                            }).forEachOrdered((_item) -> {
                                jsonStr.append("}");
                        });
                    }
                    break;
            }
            // The array brackets are added here around whatever the chosen case built.
            out.write("[" + jsonStr.toString() + "]");
            out.close();
      
        } catch (Exception ex) {
            // A failure while logging is swallowed, so the servlet never throws from this path.
            try {
                LogDao.add(base, ex.toString(),"querypermis");
            } catch (Exception e) {
            }
        } 
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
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
