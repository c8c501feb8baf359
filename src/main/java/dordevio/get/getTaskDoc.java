/*
 * Returns an HTML list of the files attached to a task, for a signed-in user. The task id arrives
 * as fid. The task is looked up to get its category, then FileDao is queried with fid and that
 * category. Each file becomes a link, with its creator as a tooltip and a formatted creation time.
 * The result is a fragment, not a page, and it is empty for fid "0", for an unknown task or when
 * there are no files.
 */
package dordevio.get;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.FileDao;
import dordevio.dao.TaskDao;
import dordevio.db.JdbcBase;
import dordevio.oa.File;
import dordevio.oa.Task;
import dordevio.oa.User;

@WebServlet(name = "getTaskDoc", urlPatterns = {"/getTaskDoc"})
public class getTaskDoc extends HttpServlet {

    // Exceptions are not caught here; doGet and doPost discard them. Printing happens last, so a
    // failure during lookup leaves the body empty.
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
        // Only an empty name is rejected; a null name passes this test. A caller without a
        // session, base or user gets an empty body and no error.
        if ((null != base) && (null != user) && (!"".equals(user.getName()))) {
            try (PrintWriter out = response.getWriter()) {
                String fid = request.getParameter("fid");
                StringBuilder dll = new StringBuilder("");
                // The pattern gives a two-digit year, month and day plus 24-hour hours and
                // minutes, with the literal characters placed between them.
                SimpleDateFormat format2 = new SimpleDateFormat("yy年MM月dd日 HH:mm");
                // A missing fid throws NullPointerException here. A non-numeric fid other than "0"
                // throws NumberFormatException at parseInt. Both end in an empty response.
                if (!fid.equals("0")) {
                    Task t = TaskDao.find(base, Integer.parseInt(fid));
                    if (null != t) {
                        // The category id is turned into a string by concatenation, because this
                        // FileDao.find overload takes strings.
                        List<File> filelist = FileDao.find(base, fid, t.getCategoryid() + "");
                        if (null != filelist && !filelist.isEmpty()) {
                            dll.append("<ul class=\"related-date-link\">");
                            filelist.forEach(file -> {
                                // Web path, file name and creator are escaped. The creation time
                                // is formatted directly, so getCreatetime must not be null or
                                // format throws.
                                dll.append("<li><a href=\"").append(escapeHtml(file.getWebpath()))
                                        .append("\"  target=_blank>").append(escapeHtml(file.getFilename())).append("</a>")
                                        .append("<span class=\"doc-last\"><span title='").append(escapeHtml(file.getCreatename())).append("' class=\"\">").append(format2.format(file.getCreatetime())).append("</span></span></li>");
                            });
                            dll.append("</ul>");
                        }
                    }
                }
                out.print(dll.toString());
            }
        }
    }

    // Replaces &, <, >, double and single quotes with entities, so file data stays text inside
    // attributes and elements. Null stays null.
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
            // Exceptions from processRequest are discarded, so any error gives an empty response
            // with the default status.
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
