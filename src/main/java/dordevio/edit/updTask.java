package dordevio.edit;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.LogDao;
import dordevio.dao.TaskDao;
import dordevio.db.JdbcBase;
import dordevio.oa.Task;
import dordevio.oa.User;

import net.sf.json.JSONObject;

@WebServlet(name = "updTask", urlPatterns = {"/updTask"})
public class updTask extends HttpServlet {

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
            if (base == null || user == null || "".equals(user.getName())) {
                return;
            }
            try {
                String snexttime = request.getParameter("nexttime");
                int fid = Integer.parseInt(request.getParameter("fid"));
                String users = request.getParameter("users");
                String roles = request.getParameter("roles");
                String state = request.getParameter("state");
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date nexttime = null;
                if (snexttime != null && !"".equals(snexttime)) {
                    nexttime = sdf.parse(snexttime);
                }
                if (fid > 0) {
                    Task task = TaskDao.find(base, fid);
                    JSONObject jo = JSONObject.fromObject(task.getContent());
                    jo.put("users", users);
                    jo.put("roles", roles);
                    jo.put("nexttime", snexttime);
                    jo.put("state", state);
                    task.setContent(jo.toString());
                    task.setNexttime(nexttime);
                    task.setState(state);
                    TaskDao.update(base, task);
                }
                Task task = TaskDao.find(base, fid);
                LogDao.add(base, "更新计划:" + task.getTitle(), "update");
                out.print("{\"msg\":\"ok\",\"fid\":" + fid + "}");
            } catch (Exception ex) {
                out.println("{\"msg\":\"false\"}");
            }
        }

    }

    // <editor-fold defaultstate="collapsed" desc="protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException">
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
