package dordevio.del;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.CountDao;
import dordevio.dao.FileDao;
import dordevio.dao.LogDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.oa.Count;
import dordevio.oa.File;
import dordevio.oa.User;

/*** 删除文件
 */
@WebServlet(name = "delFile", urlPatterns = {"/delFile"})
public class delFile extends HttpServlet {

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
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        try (PrintWriter out = response.getWriter()) {
            HttpSession session = request.getSession(false);
            User user = null;
            JdbcBase base = null;
            if (session != null) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            if (base != null && user != null && !"".equals(user.getName())) {
                base.setServletContext(getServletContext());
                try {
                    // A missing or non-numeric "fid" is caught below and reported as "删除失败".
                    int fid = Integer.parseInt(request.getParameter("fid"));
                    File file = FileDao.find(base, fid);
                    if (file != null) {
                        // canDel returns "ok" or a reason message, and that message is echoed to
                        // the client unchanged.
                        String msg = canDel(base, file, user);
                        if ("ok".equals(msg)) {
                            // The database row is deleted before the disk file. If the disk
                            // deletion throws afterwards, the row is already gone.
                            FileDao.delete(base, fid);
                            LogDao.add(base, "删除文件:" + file.getFilename(), "delete");
                            //--------删除盘上文件
                            deleteFileFromDisk(base, file);
                            if ("文件夹".equals(file.getType())) {
                                LogDao.add(base, "删除文件夹:" + file.getFilename(), "delete");
                            }
                        }
                        // The parent id is returned so the client can refresh the containing
                        // folder, whether or not the deletion happened.
                        out.print("{\"msg\":\"" + msg + "\",\"pid\":" + file.getParentid() + "}");
                    }else{
                        out.print("{\"msg\":\"文件不存在!\"}");
                    }
                } catch (Exception ex) {
                    out.print("{\"msg\":\"删除失败!\"}");
                }
            }
        }
    }
//删除盘上文件

    public boolean deleteFileFromDisk(JdbcBase base, File file) throws Exception {
        String prefiledir = base.getFileuploaddir();
        String pp = file.getUploadpath();
        java.io.File fl = new java.io.File(prefiledir + "/" + pp);
        fl.delete();
        return true;
    }

    //判断是否能删除
    public String canDel(JdbcBase base, File file, User user) {
        try {
            // A folder can only be deleted when it contains no files; this check runs before any
            // permission check.
            if ("文件夹".equals(file.getType())) {
                Count ct = CountDao.FileInFolder(base, file.getId());
                if (ct.getCounts() > 0) {
                    return "文件夹里面有文件不能删除!";
                }
            }
            // A user with general delete permission on files can delete any file. Otherwise only
            // the creator can.
            if (user.havePermit(base, "文件", myString.authorityDelName())) {
                return "ok";
            }
            if (!file.getCreatename().equals(user.getName())) {    //无删除权限时只有创建者能删除
                return "异常";
            }
            return "ok";
        } catch (Exception e) {
            // Any failure during the checks is reported as "异常" and blocks the deletion.
            return "异常";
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
