/*
 * Grants a role permission entries on one object, but only if the session user may edit
 * permissions. When opname is given, it inserts one Permi row for that operation. Otherwise it
 * inserts one row for each operation type that OptDao.getAll returns. A row is added only when
 * PermiDao.findByObjRoleOpt returns null, so repeating a request adds no duplicates. The user's
 * permission map is then rebuilt, caches are cleared, and the reply body is "ok", or "false" when
 * an exception is caught.
 */
package dordevio.add;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.OptDao;
import dordevio.dao.PermiDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.oa.Opt;
import dordevio.oa.Permi;
import dordevio.oa.User;
import dordevio.tool.myMD5;

@WebServlet(name = "addObjRole", urlPatterns = {"/addObjRole"})
public class addObjRole extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, Exception {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try {
            // getSession(false) never creates a session, so a request without one leaves user and
            // base null and ends at the next check.
            HttpSession session = request.getSession(false);
            User user = null;
            JdbcBase base = null;
            if (session != null) {
                user =  (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            // A request with no session data, or a user with an empty name, returns here with an
            // empty body rather than "false".
            if (base == null || user == null || "".equals(user.getName())) return;
            if (user.havePermit(base, "权限", myString.authorityEditName())) {
                // A missing or non-numeric roleid or objid makes parseInt throw, and the catch
                // below turns that into "false".
                int roleid = Integer.parseInt(request.getParameter("roleid"));
                int objid = Integer.parseInt(request.getParameter("objid"));
                String opname = request.getParameter("opname");
                long time = System.currentTimeMillis();
                java.util.Date date = new java.util.Date(time);
                if (opname != null && !"".equals(opname)) {
                    List<Permi> plist = PermiDao.findByObjRoleOpt(base, objid,
                            roleid,  opname);
                    // Insertion depends on the lookup returning null; any non-null list, even an
                    // empty one, skips the insert.
                    if (plist == null) {
                        Permi permi = new Permi(0,roleid,objid,user.getName(),
                                date, opname, "", -1);
                        // The salt input joins the three keys with "|". For example, role 3,
                        // object 12 and operation "view" give "3|12|view", so each triple gets its
                        // own salt under the unit.
                        permi.setSalt(myMD5.getSalt(base.getUnit(), 
                                roleid + "|" + objid + "|" + opname));
                        PermiDao.add(base, permi);
                    }
                } else {
                	// An absent or empty opname means all operations. Each type name is checked
                	// and inserted exactly as in the single case, and all rows share one
                	// timestamp.
                	List<Opt> oplist = OptDao.getAll(base);
                    for (Opt opt: oplist) {
                        List<Permi> plist = PermiDao.findByObjRoleOpt(base, objid,
                            roleid,  opt.getTypename());
                        if (plist == null) {
                            Permi permi = new Permi(0,roleid,objid,user.getName(),
                                date, opt.getTypename(), "", -1);
                            permi.setSalt(myMD5.getSalt(base.getUnit(), 
                                roleid + "|" + objid + "|" + opt.getTypename()));
                            PermiDao.add(base, permi);
                        }
                    }
                }
                // Rebuilds only the calling user's permission map, so grants made here take effect
                // in their session at once.
                user.initPermitmap(base);
                out.print("ok");
                base.clearAllCaches(request);
            }
        } catch (Exception ex) {out.print("false");}
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // processRequest declares Exception, so the checked exception has to be caught here to
        // keep HttpServlet's doGet signature.
        try {
            processRequest(request, response);
        }catch (Exception e){}
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            processRequest(request, response);
        }catch (Exception e){}
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }

}
