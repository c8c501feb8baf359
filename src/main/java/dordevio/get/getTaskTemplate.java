/*
 * Lists the template files attached to an owner id as an HTML fragment with an inline script, for
 * a signed-in user. FileDao is queried with oid and the fixed category tasktemp. Each file links
 * to the dl endpoint with fid, cid and oid, and has a remove badge that calls delTaskTemplate.
 * That script posts the file id to delFile and shows the returned msg in a BootstrapDialog unless
 * it is ok. On success it refreshes through getTaskTemplate(gtid), which the host page must define
 * along with gtid.
 */
package dordevio.get;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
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

@WebServlet(name = "getTaskTemplate", urlPatterns = {"/getTaskTemplate"})
public class getTaskTemplate extends HttpServlet {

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
        // Only an empty name is rejected; a caller lacking a session, base or user gets an empty
        // body.
        if ((null != base) && (null != user) && (!"".equals(user.getName()))) {
            try (PrintWriter out = response.getWriter()) {
                String oid = request.getParameter("oid");
                StringBuilder dll = new StringBuilder("<ul class=\"related-exp-link\">");
                // A missing oid throws NullPointerException here, and the exception is discarded.
                // An oid of "0" skips the lookup but still returns the empty list and the script.
                if (!oid.equals("0")) {
                    List<File> filelist = FileDao.find(base, oid, "tasktemp");
                    if (null != filelist && !filelist.isEmpty()) {
                        // oid is URL-encoded and then HTML-escaped because it sits inside a
                        // single-quoted href; for example a&b becomes a%26b. It is computed once,
                        // outside the loop.
                        String oidParam = escapeHtml(URLEncoder.encode(oid, "utf-8"));
                        filelist.forEach(file -> {
                            // The file id is escaped inside the href but written raw as the
                            // numeric argument of the onclick call.
                            dll.append("<li><a href='dl?fid=").append(escapeHtml(String.valueOf(file.getId()))).append("&cid=tasktemp&oid=").append(oidParam);
                                dll.append("'  target=_blank>");
                                dll.append(escapeHtml(file.getFilename())).append("</a><span class='exp-last'><a><span class='badge progress-bar-danger' onclick='delTaskTemplate(").append(file.getId()).append(");'><i class='glyphicon glyphicon-remove'></i></span></a></span></li>");
                        });
                    }
                }
                dll.append("</ul>");
                // The script is added to every response, including an empty list, so each reload
                // redefines delTaskTemplate.
                dll.append("<script>")
                        .append("function delTaskTemplate(fid){")
                        .append("$.post(\"delFile\",{fid:fid},function(result){")
                        .append("var res = JSON.parse(result);")
                        .append("if((res[\"msg\"])!==\"ok\"){")
                        .append("BootstrapDialog.show({draggable: true,title:\"提示\",message: res[\"msg\"]});")
                        .append("}else{getTaskTemplate(gtid);}")
                        .append("});")
                        .append("}")
                        .append("</script>");
                out.print(dll.toString());
            }
        }
    }

    // Escapes &, <, >, double and single quotes so file names and the oid stay text in markup.
    // Null returns null.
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
            // Exceptions from processRequest are discarded, so an error gives an empty response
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
