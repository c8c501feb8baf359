package dordevio.del;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.LogDao;
import dordevio.dao.TaskDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.oa.Task;
import dordevio.oa.User;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

@WebServlet(name = "delTaskGETable", urlPatterns = {"/delTaskGETable"})
public class delTaskGETable extends HttpServlet {
    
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
            if(!user.havePermit(base,"计划任务",myString.authorityEditName())){
                return ;
            }
            
            try{
                int fid = Integer.parseInt(request.getParameter("fid"));
                String tid = request.getParameter("tid");
                if(fid>0&&tid!=null&&!tid.isEmpty()){
                    Task task = TaskDao.find(base,fid);
                    JSONObject jo = JSONObject.fromObject(task.getContent());
                    if(jo.containsKey("getables")){
                        JSONArray ja = jo.getJSONArray("getables");
                        JSONArray jaa = JSONArray.fromObject("[]");
                        if(ja.size()>0){
                            for(Object o : ja){
                                //keep every entry except the removed tid
                                JSONObject fo = JSONObject.fromObject(o);
                                if(!tid.equals(fo.getString("tid"))){
                                    jaa.add(o);
                                }
                            }
                            //更新
                            jo.put("getables",jaa);
                            task.setContent(jo.toString());
                            
                            //提交
                            TaskDao.update(base,task);
                        }
                    }
                    
                    LogDao.add(base,"修改计划任务:"+task.getTitle(),"update");
                    out.print("{\"msg\":\"ok\"}");
                }
                
            }catch(Exception ex){
                out.print("{\"msg\":\""+ex.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")+"\"}");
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
