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

import dordevio.dao.FileDao;
import dordevio.dao.LogDao;
import dordevio.dao.TaskDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.oa.File;
import dordevio.oa.Task;
import dordevio.oa.User;

@WebServlet(name = "delTask", urlPatterns = {"/delTask"})
public class delTask extends HttpServlet {
    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, Exception {
        response.setContentType("text/html;charset=UTF-8");
        try (PrintWriter out = response.getWriter()) {
            HttpSession session = request.getSession(false);
            User user=null;
            JdbcBase base = null;
                if (session != null) {
                    user = (User) session.getAttribute("user");
                    base = (JdbcBase) session.getAttribute("base");
                    }
            if(base==null||user==null||"".equals(user.getName())){
                return ;
            }
            base.setServletContext(getServletContext());
            
            String fid = request.getParameter("fid");
            if(fid.equals("0")){
               out.println("{\"msg\":\"删除失败!\"}");
               return ;
            }
            Task task = TaskDao.find(base,Integer.parseInt(fid));
            if(task == null || !user.havePermit(base,"计划任务",myString.authorityDelName())){
               out.println("{\"msg\":\"删除失败!\"}");
               return ;
            }
            List<File> doclist = FileDao.find(base,fid,task.getCategoryid()+"");
            if(doclist!=null&&!doclist.isEmpty()){
                File fl = doclist.get(0);
                out.print("{\"msg\":\"需要先清理提交的附件文档["+fl.getFilename()+"]!\"}");
                return ;
            }
            //删除附件
            List<File> templatelist = FileDao.find(base,fid,"tasktemp");
            if(templatelist!=null&&!templatelist.isEmpty()){
                for(File file : templatelist){
                   deleteFileFromDisk(base,file);
                   FileDao.delete(base,file.getId());
                }
            }
            //删除内容
            TaskDao.delete(base,task.getId());

            LogDao.add(base,"删除计划任务:"+task.getTitle(),"delete");
            
            out.print("{\"msg\":\"ok\"}");
        }
    }
    
    public boolean deleteFileFromDisk(JdbcBase base,File file) throws Exception {
        String prefiledir = base.getFileuploaddir();
        String pp = file.getUploadpath();
        java.io.File fl = new java.io.File(prefiledir+"/"+pp);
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
