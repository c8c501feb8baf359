package dordevio.del;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.ArticleDao;
import dordevio.dao.FileDao;
import dordevio.dao.LogDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.oa.Article;
import dordevio.oa.File;
import dordevio.oa.User;

/*** 删除文章
 */
@WebServlet(name = "delArticle", urlPatterns = {"/delArticle"})
public class delArticle extends HttpServlet {

    /**
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code>
     * methods.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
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
            // An empty user name counts as not logged in. In that case nothing is written, and the
            // client gets an empty body.
            if (base != null && user != null && !"".equals(user.getName())) {
                base.setServletContext(getServletContext());
                String fid = request.getParameter("fid");
                ArticleDao articledao = new ArticleDao();
                // A missing "fid" causes a NullPointerException, and a non-numeric one causes a
                // NumberFormatException. Both escape the method and are discarded by doGet and
                // doPost.
                if (!fid.equals("0")) {
                    Article article = articledao.find(base, Integer.parseInt(fid));
                    // If the article is not found or the user lacks delete permission, execution
                    // falls through to the "删除失败" reply.
                    if (article != null && user.havePermit(base, "文章", myString.authorityDelName())) {
                        //--------删除文件夹和文件
                        List<File> filelist = FileDao.find(base, fid, article.getCategoryid() + "");
                        if (filelist != null && !filelist.isEmpty()) {
                            for (File file : filelist) {
                                // Each file is removed from disk before its database row is
                                // deleted, while its upload path is still available.
                                deleteFileFromDisk(base, file);
                                FileDao.delete(base, file.getId());
                            }
                        }
                        // The article row is deleted only after all of its file rows are gone.
                        articledao.delete(base, article.getId());
                        LogDao.add(base, "删除文章:" + article.getTitle(), "delete");
                        out.print("{\"msg\":\"ok\"}");
                        return;
                    }
                }
                out.println("{\"msg\":\"删除失败!\"}");
            }
        }
    }
//删除盘上文件

    public boolean deleteFileFromDisk(JdbcBase base, File file) throws Exception {
        // The on-disk path is the upload root plus "/" plus the stored upload path.
        String prefiledir = base.getFileuploaddir();
        String pp = file.getUploadpath();
        java.io.File fl = new java.io.File(prefiledir + "/" + pp);
        // The boolean result of File.delete is ignored, so this method always returns true, even
        // when the file is missing.
        fl.delete();
        return true;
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
    }// </editor-fold>

}
