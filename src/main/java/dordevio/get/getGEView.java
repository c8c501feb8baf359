package dordevio.get;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.DbDao;
import dordevio.dao.GEViewDao;
import dordevio.db.JdbcBase;
import dordevio.db.Outdb;
import dordevio.getable.GEView;
import dordevio.oa.User;

/**
 * 获取视图json[类]
 */
@WebServlet(name = "getGEView", urlPatterns = {"/getGEView"})
public class getGEView extends HttpServlet {

    // Returns one view definition as JSON, for administrators and developers only. An unknown
    // viewid prints nothing.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, Exception {

        response.setContentType("text/html;charset=UTF-8");
        // Try-with-resources closes the writer, so nothing can be appended after this block.
        try (PrintWriter out = response.getWriter()) {
            HttpSession session = request.getSession(false);
            User user = null;
            JdbcBase base = null;
            if (session != null) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }            
            if ((base == null) || (user == null) || "".equals(user.getName()) || (!user.isAdministrator(base) && !user.isDeveloper(base))) {
                out.print("{\"msg\":\"未授权！\"}");
                return;
            }
            String viewid = request.getParameter("viewid");
            
            GEView geview = GEViewDao.findNoInit(base, viewid);
            if(geview!=null){
                String dll = geview.getContent();
                // A view whose dbid has no outside database is reported against the base database
                // id.
                Outdb outdb = base.getOutdb(geview.getDbid());
                String dbid ;
                if(outdb == null) dbid = DbDao.getBaseDbid();
                else dbid = outdb.getId();
               
            // content is inserted raw, so it must already be valid JSON. The other fields are
            // quoted but not escaped.
            out.print("{\"msg\":\"ok\",\"content\":" + dll + ",\"dbid\":\""+dbid+"\",\"vname\":\""+geview.getName()+"\",\"vid\":\""+geview.getId()+"\",\"restype\":\""+geview.getRestype()+"\"}");
             }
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
        // Every exception is swallowed, so a failure leaves the response body empty.
        try {
            processRequest(request, response);
        } catch (Exception e) {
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
        } catch (Exception e) {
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
    // </editor-fold>

}
