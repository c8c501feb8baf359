package dordevio.get;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.SysDao;
import dordevio.db.JdbcBase;

/**
 *编写页脚[公共类]
 */
@WebServlet(name = "getFoot", urlPatterns = {"/getFoot"})
public class getFoot extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();

        try {
            // Passing false means no session is created, so an anonymous request still gets a
            // footer without starting a new session.
            HttpSession session = request.getSession(false);
            JdbcBase base = null;
            if (session != null) {
                base = (JdbcBase) session.getAttribute("base");
            }
            String mode = request.getParameter("mode");
            StringBuilder html = new StringBuilder("");
            String bottomlogo = "";
            if (base != null) {
                bottomlogo = base.getUnitPropInfo("bottomlogo");
            }
            html.append("<hr class='footline'>");
            html.append("<div class='fadein'>");
            // An empty div stands in for a missing logo so the fadein block keeps the same layout.
            if (bottomlogo.isEmpty()) {
                html.append("<div></div>");
            } else {
                html.append("<img src='").append(bottomlogo).append("'/>");
            }
            if ((mode == null) || !mode.equals("pure")) {
                html.append("<div id='copyright'>™示例科技 <span> <i>Example Software.</i></span><a href='http://vendor.example' target=_blank><font class='yunge'>&nbsp;示例平台&nbsp;</font></a>");
                // This append also closes the fadein div. In "pure" mode that div is never closed.
                html.append("<i> V").append(SysDao.getMesaPropInfo("version")).append("</i></div></div>");
            }
            out.print(html.toString());
        } catch (Exception ex) {
            // Any failure is written into the page body as the exception text, not reported as an
            // HTTP error status.
            out.println(ex.toString());
        }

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
        processRequest(request, response);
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
        processRequest(request, response);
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
    // </editor-fold>

}
