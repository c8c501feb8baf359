/*
 * Returns the attachment list for one message as an HTML ul, with a download link and a delete
 * badge for each file stored under category "msgatt". An inline script defining delMsgDoc follows
 * the list. That script posts the file id to delFile and, when the reply's msg is "ok", reloads
 * the list through getMsgDoc with the page's gtid variable; any other msg is shown in a dialog.
 * Output is written only for a session holding "base" and a named "user".
 */
package dordevio.get;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.FileDao;
import dordevio.db.JdbcBase;
import dordevio.oa.File;
import dordevio.oa.User;

@WebServlet(name = "getMsgDoc", urlPatterns = {"/getMsgDoc"})
public class getMsgDoc extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, Exception {
        response.setContentType("text/html;charset=UTF-8");
        HttpSession session = request.getSession(false);
        User user = null;
        JdbcBase base = null;
        if (session != null) {
            user = (User) session.getAttribute("user");
            base = (JdbcBase) session.getAttribute("base");
        }
        if (base != null && user != null && !"".equals(user.getName())) {
            try (PrintWriter out = response.getWriter()) {

                // oid must be present, since equals is called on it. The value "0" skips the
                // lookup and yields an empty ul plus the script.
                String oid = request.getParameter("oid");
                StringBuilder dll = new StringBuilder("<ul class=\"related-exp-link\">");
                if (!oid.equals("0")) {
                    List<File> filelist = FileDao.find(base, oid, "msgatt");
                    if (filelist != null && filelist.size() > 0) {
                       filelist.forEach((file) -> {
                            // oid comes straight from the request, so it is HTML-escaped before it
                            // goes into the href.
                            dll.append("<li><a href='dl?fid=").append(file.getId()).append("&cid=msgatt&oid=").append(escapeHtml(oid));
                            dll.append("'  target=_blank>");
                            // Each badge passes only the file id to delMsgDoc; the reload
                            // afterwards uses gtid rather than this oid.
                            dll.append(escapeHtml(file.getFilename())).append("</a><span class=\"exp-last\"><a><span class=\"badge progress-bar-danger\" onclick='delMsgDoc(")
                                    .append(file.getId()).append(");'><i class=\"glyphicon glyphicon-remove\"></i></span></a></span></li>");
                        });

                    }

                }
                dll.append("</ul>");
                // The script is appended even when the list is empty, so delMsgDoc is defined
                // alongside every list this servlet returns.
                dll.append("<script> function delMsgDoc(fid){"
                        + "$.post(\"delFile\",{fid:fid},function(result){"
                        + "var res = JSON.parse(result);"
                        + "if((res[\"msg\"])!==\"ok\"){"
                        + "BootstrapDialog.show({draggable: true,title:\"提示\",message: res[\"msg\"]});"
                        + "}else{"
                        + "getMsgDoc(gtid);"
                        + "}});}</script>");
                out.print(dll.toString());
            }
        }
    }

    // Same five-character entity replacement as in the message servlet; null becomes the text
    // "null".
    private static String escapeHtml(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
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
        // Exceptions, such as one from a missing oid, are swallowed, leaving the response as
        // written so far.
        try {
            processRequest(request, response);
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
            processRequest(request, response);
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
    }// </editor-fold>

}
