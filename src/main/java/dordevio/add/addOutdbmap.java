/*
 * Adds a named entry to the "maps" object inside an external-interface node's JSON content. It
 * loads the node chosen by selid, parses the content, and makes sure "maps" holds the trimmed new
 * name as a key. A key that already exists is left as it was. The node is saved with the user as
 * updater, the edit is logged, and the reply is JSON with the node's id and name. The reply is msg
 * "false" when selid, the node or the name is missing, or the exception message on failure.
 */
package dordevio.add;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.LogDao;
import dordevio.dao.OutdbDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.db.Outdb;
import dordevio.oa.User;

import net.sf.json.JSONObject;

@WebServlet(name = "addOutdbmap", urlPatterns = {"/addOutdbmap"})
public class addOutdbmap extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        HttpSession session = request.getSession(false);
        User user = null;
        JdbcBase base = null;
        if (session != null) {
            user =  (User) session.getAttribute("user");
            base = (JdbcBase) session.getAttribute("base");
        }
        PrintWriter out = response.getWriter();
        try {
            if (base == null || user == null || "".equals(user.getName())) return;
                if (user.havePermit(base, "外源接口", myString.authorityAddName())) {
                    String selid = request.getParameter("selid");
                    String newmap = request.getParameter("newmap");
                    // Trimming means names that differ only in surrounding spaces map to the same
                    // key.
                    newmap = newmap.trim();
                    if (selid != null && !"".equals(selid)) {
                        String pid = selid;
                        Outdb outdbnd = OutdbDao.findById(base, pid);
                        if (outdbnd != null && newmap != null && !"".equals(newmap)) {
                            // The stored content must parse as a JSON object; otherwise the
                            // exception's message becomes the reply.
                            JSONObject jo = JSONObject.fromObject(outdbnd.getContent());
                            JSONObject fjos;
                            if (jo.containsKey("maps")) {
                                fjos = jo.getJSONObject("maps");
                                // The name is added only if absent. With maps {"a":…}, adding "a"
                                // changes nothing, while adding "b" inserts "b" with value "{}".
                                if (!fjos.keySet().contains(newmap)) fjos.put(newmap, "{}");
                            } else {
                                // When content has no "maps" key yet, a new empty object is
                                // started with just this entry.
                                fjos = JSONObject.fromObject("{}");
                                fjos.put(newmap, "{}");
                            }
                            // Writing "maps" back attaches a newly created object and keeps the
                            // existing one in place.
                            jo.put("maps", fjos);
                            // The whole content is serialized back, so other keys in the node's
                            // content are kept.
                            outdbnd.setContent(jo.toString());
                            outdbnd.setUpdatename(user.getName());
                            OutdbDao.update(base, outdbnd);
                            LogDao.add(base,"编辑外源接口:"+outdbnd.getName() + "[" + newmap + "]"
                                , myString.logDevelopeType());
                    out.print("{\"msg\":\"ok\",\"id\":\"" + outdbnd.getId()+ "\","
                            + "\"name\":\"" + outdbnd.getName() + "\"}");                            
                            return;
                        }
                    }
                    // Reached when selid is absent or empty, the node is not found, or the trimmed
                    // name is empty.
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

    @Override
    public String getServletInfo() {
        return "Short description";
    }

}
