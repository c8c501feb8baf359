/*
 * Adds a directory node to the external-interface tree and answers with a small JSON object. The
 * session supplies the user and database handle, and the user's add right on 外源接口 is checked
 * first. A non-empty selid puts the node under that parent, and an empty one puts it at top level
 * with an empty parent id. In both cases the insert and its log entry happen only when no sibling
 * already has the same name. Otherwise the reply is msg false.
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
import dordevio.dao.OutdbDao;
import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.db.Outdb;
import dordevio.oa.User;

@WebServlet(name = "addOutdb", urlPatterns = {"/addOutdb"})
public class addOutdb extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        // Passing false means no session is created, so without a login both values stay null and
        // the guard below ends the request.
        HttpSession session = request.getSession(false);
        User user = null;
        JdbcBase base = null;
        if (session != null) {
            user =  (User) session.getAttribute("user");
            base = (JdbcBase) session.getAttribute("base");
        }
        PrintWriter out = response.getWriter();
        try {
            // An anonymous or unnamed user gets an empty response body, not a JSON error.
            if (base == null || user == null || "".equals(user.getName())) return;
                // If the permission check fails, nothing is written at all.
                if (user.havePermit(base, "外源接口", myString.authorityAddName())) {
                    String selid = request.getParameter("selid");
                    String newdir = request.getParameter("newdir");
                    newdir = newdir.trim();
                    // 目录id16位
                    String iid = SysDao.getUUID16("d");
                    long time = System.currentTimeMillis();
                    java.util.Date date = new java.util.Date(time);
                    // A non-empty selid means the new directory is nested under that parent id.
                    if (selid != null && !"".equals(selid)) {
                        String pid = selid;
                        Outdb parentnd = OutdbDao.findById(base, pid);
                        Outdb childnd = OutdbDao.findChild(base, pid, newdir);
                        // The parent must exist, the name must be non-empty and no child of that
                        // parent may already use it. Any failure falls through to the msg false
                        // reply.
                        if (parentnd != null && newdir != null && !"".equals(newdir)
                                && childnd == null) {
                            // New nodes are typed 目录 with status 启用 and an empty JSON config. The
                            // current user and the same timestamp fill both the creator and
                            // modifier fields.
                            Outdb dirnd = new Outdb(iid, pid, newdir, "目录", "启用","{}",
                                user.getName(), date, user.getName(), date);
                            OutdbDao.add(base, dirnd);
                            LogDao.add(base,"新增外源接口:"+dirnd.getName(), myString.logDevelopeType());
                            // Only the name goes through jsonEsc; the id is inserted into the JSON
                            // as generated.
                            out.print("{\"msg\":\"ok\",\"id\":\"" + dirnd.getId()+ "\","
                                + "\"name\":\"" + jsonEsc(dirnd.getName()) + "\"}");
                            return;
                        }
                    } else {
                        // The empty string stands for the root, so the duplicate-name check here
                        // covers only top-level nodes.
                        Outdb childnd = OutdbDao.findChild(base, "", newdir);
                        if (childnd == null) {
                            Outdb dirnd = new Outdb(iid, "", newdir, "目录", "启用","{}",
                            user.getName(), date, user.getName(), date);
                            OutdbDao.add(base, dirnd);
                            LogDao.add(base,"新增外源接口:"+dirnd.getName(), myString.logDevelopeType());
                            out.print("{\"msg\":\"ok\",\"id\":\"" + dirnd.getId()+ "\","
                                + "\"name\":\"" + jsonEsc(dirnd.getName()) + "\"}");
                            return;
                        }
                    }
                    out.print("{\"msg\":\"false\"}");
                }
        } catch (Exception ex) {
            out.print("{\"msg\":\"" + ex.getMessage() + "\"}");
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

    private static String jsonEsc(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c == '\'' || c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }

}
