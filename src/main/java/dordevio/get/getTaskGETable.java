/*
 * Lists as HTML the items referenced in a task's JSON content, for a signed-in user. The task
 * found by the numeric fid holds a JSON object whose getables array carries tid values. Each tid
 * is resolved with GETabletreeDao.findNoInit into a record whose id and name build a link to
 * gebills.html. Each entry also gets a remove badge that calls the page's delTaskGETable with the
 * task id and item id. The ul wrapper is always written, so a task without getables yields an
 * empty list.
 */
package dordevio.get;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.GETabletreeDao;
import dordevio.dao.TaskDao;
import dordevio.db.JdbcBase;
import dordevio.getable.GETabletree;
import dordevio.oa.Task;
import dordevio.oa.User;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

@WebServlet(name = "getTaskGETable", urlPatterns = {"/getTaskGETable"})
public class getTaskGETable extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, Exception {
        response.setContentType("text/html;charset=UTF-8");
        HttpSession session = request.getSession(false);
        User user = null;
        JdbcBase base = null;
        if (null != session) {
            user = (User) session.getAttribute("user");
            base = (JdbcBase) session.getAttribute("base");
        }
        if ((null != base) && (null != user) && (!"".equals(user.getName()))) {
            try (PrintWriter out = response.getWriter()) {
                // A missing or non-numeric fid throws here, and an unknown id makes t null, which
                // fails at getContent. doGet and doPost discard these exceptions, and nothing is
                // printed because printing happens last.
                int fid = Integer.parseInt(request.getParameter("fid"));
                Task t = TaskDao.find(base, fid);
                // The task content must parse as a JSON object; a task without a getables key
                // still produces the wrapper.
                JSONObject jo = JSONObject.fromObject(t.getContent());
                StringBuilder dll = new StringBuilder("<ul class=\"related-exp-link\">");
                if (jo.containsKey("getables")) {
                    JSONArray ja = jo.getJSONArray("getables");
                    if (null != ja && ja.size() > 0) {
                        // Each element is converted with fromObject and must contain a tid key,
                        // since getString throws when the key is absent.
                        for (Object o : ja) {
                            JSONObject fo = JSONObject.fromObject(o);
                            // For a name such as a b, the first encode gives a+b and the second
                            // a%2Bb, so the receiving page must decode twice. The visible link
                            // text is HTML-escaped instead.
                            GETabletree getb = GETabletreeDao.findNoInit(base, fo.getString("tid"));
                            // the title parameter is URL-encoded twice
                            dll.append("<li><a href='gebills.html?tid=").append(getb.getId()).append("&title=").append(URLEncoder.encode(URLEncoder.encode(getb.getName(), "utf-8"), "utf-8")).append("' target=_blank>")
                                    .append(escapeHtml(getb.getName())).append("</a><span class=\"exp-last\"><a><span class=\"badge progress-bar-danger\" onclick='delTaskGETable(")
                                    .append(fid).append(",\"").append(getb.getId()).append("\"")
                                    .append(");'><i class=\"glyphicon glyphicon-remove\"></i></span></a></span></li>");
                        }
                    }
                }
                // The closing tag is added whether or not any items were written, so the fragment
                // is always a well-formed list.
                dll.append("</ul>");
                out.print(dll.toString());
            }
        }
    }

    // Escapes the five HTML-special characters so an item name shows as text in the link. Null
    // returns null.
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // Any exception is discarded here, giving an empty response with the default status.
            this.processRequest(request, response);
        } catch (Exception ex) {
        }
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
        try {
            this.processRequest(request, response);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
