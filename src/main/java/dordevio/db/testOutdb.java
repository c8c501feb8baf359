package dordevio.db;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.OutdbDao;
import dordevio.dao.myString;
import dordevio.oa.User;

@WebServlet(name = "testOutdb", urlPatterns = {"/testOutdb"})
public class testOutdb extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        HttpSession session = request.getSession(false);
        User user=null;
        JdbcBase base = null;
        if (session != null){
                user=(User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
        }
        
        PrintWriter out = response.getWriter();
        try {
            if (base!=null&&user != null&&!"".equals(user.getName())&&user.havePermit(base,myString.modelName(),myString.authorityEditName())) {
                String dbid = request.getParameter("outdbid");
                if (dbid != null&&!"".equals(dbid)) {
                    Outdb dirnd = OutdbDao.findById(base,dbid);
                    if(dirnd.test())
                    {
                        out.print("{\"msg\":\"ok\"}");
                        return;
                    }
                }
                out.print("{\"msg\":\"测试失败！\"}");
            }
 
        }  catch (Exception ex) {
                out.print("{\"msg\":\""+(ex.toString())+"\"}");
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
    }// </editor-fold>

}
