package dordevio.edit;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.ArticleDao;
import dordevio.dao.LogDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.oa.User;

@WebServlet(name = "editArticle", urlPatterns = {"/editArticle"})
public class editArticle extends HttpServlet {
    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, Exception {
        response.setContentType("text/html;charset=UTF-8");
        try (PrintWriter out = response.getWriter()) {
            HttpSession session = request.getSession(false);
            User user = null;
            JdbcBase base = null;
            if (session != null) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            if (base != null) {
                 if(user != null&&!("".equals(user.getName()))){
                     //有权限编辑内容
                    if(user.havePermit(base,"文章",myString.authorityEditName())){
                        try{
                            int fid = Integer.parseInt(request.getParameter("fid"));
                            String title = request.getParameter("title");
                            String content = request.getParameter("content");
                            ArticleDao articledao = new ArticleDao();
                            if (fid > 0) {
                                 articledao.update(base,fid,title,content);
                                LogDao.add(base,"修改文章:"+title,"update");
                                out.print("{\"msg\":\"ok\"}");
                            } 
                        }catch(Exception ex){
                            out.print("{\"msg\":\""+ex.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")+"\"}");
                        }
                    }
                    
                 }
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
