/*
 * Returns the stored "content" value of one field in a table definition as JSON. It loads the
 * table named by the "tid" parameter through GETabletreeDao, parses the table's content as a JSON
 * object, and walks its "fields" map for the entry whose dbfname equals the "fdbname" parameter.
 * The session attribute "base" is required. Failures come back as a msg field passed through
 * InfoUtils.parseErrInfo.
 */
package dordevio.query;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.GETabletreeDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.GETabletree;
import dordevio.oa.User;
import dordevio.tool.InfoUtils;

import net.sf.json.JSONObject;

@WebServlet(name = "queryGEFContent", urlPatterns = {"/queryGEFContent"})
public class queryGEFContent extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");//这句话的意思，是告诉servlet用UTF-8转码，而不是用默认的ISO8859
        PrintWriter out = response.getWriter();

        try {
            HttpSession session = request.getSession(false);
            User user = null;
            JdbcBase base = null;
            if (session != null) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }

            String tableid = request.getParameter("tid");
            String fdbname = request.getParameter("fdbname");

            // A missing tid is reported with the same myString.loginAgain() text as a missing
            // session.
            if (base == null || tableid == null) {
                throw new Exception(myString.loginAgain());
            }

            GETabletree getb = GETabletreeDao.findNoInit(base, tableid);

            JSONObject jo = JSONObject.fromObject(getb.getContent());
            if (!jo.containsKey("fields")) {
                throw new Exception("无字段信息！");
            }
            JSONObject fjos = jo.getJSONObject("fields");
            if (fjos.size() > 0) {
                // The first field that both matches on dbfname and has a content key wins. A match
                // without content keeps the scan going. Every field visited must carry dbfname,
                // because getString throws when the key is absent, and that ends in the catch
                // branch.
                for (Object o : fjos.keySet()) {
                    JSONObject fj = JSONObject.fromObject(fjos.get(o));

                    String ss = fj.getString("dbfname");
                    if (ss.equals(fdbname)) {
                        if (fj.containsKey("content")) {
                            // The content value is inserted without quotes, so a stored object or
                            // array arrives as nested JSON.
                            out.write("{\"msg\":\"ok\",\"content\":" + fj.getString("content") + "}");
                            out.close();
                            return;
                        }
                    }
                }
            }

            // When no field matches, including when fdbname is absent, the response body is left
            // empty.
            out.close();
        } catch (Exception ex) {
            out.print("{\"msg\":\"" + InfoUtils.parseErrInfo(ex.toString()) + "\"}");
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
