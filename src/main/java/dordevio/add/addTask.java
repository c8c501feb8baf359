/*
 * Creates or updates a task from form parameters. A positive fid updates that task, keeping the
 * old content's "getables" array. Otherwise a new task is added under a random UUID iid and read
 * back by that iid to learn its generated id. Each change is logged, and the reply is JSON with
 * fid and iid, or {"msg":"false"} when any exception occurs.
 */
package dordevio.add;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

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

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

@WebServlet(name = "addTask", urlPatterns = {"/addTask"})
public class addTask extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        try (PrintWriter out = response.getWriter()) {
            HttpSession session = request.getSession(false);
            User user = null;
            JdbcBase base = null;
            if (session != null) {
                user =  (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            // Without session data or with an empty user name the method returns with an empty
            // body.
            if (base == null || user == null || "".equals(user.getName())) return;
                //获取请求过来的数据
                try {
                    String title = request.getParameter("title");
                    String content = request.getParameter("content");
                    String snexttime = request.getParameter("nexttime");
                    String categoryid = request.getParameter("categoryid");
                    // fid is required. A missing or non-numeric value throws and yields the
                    // "false" reply.
                    int fid = Integer.parseInt(request.getParameter("fid"));
                    String state = request.getParameter("state");
                    String type = request.getParameter("type");
                    // A missing type is stored as an empty string.
                    type = type == null ? "" : type;
                    long time = System.currentTimeMillis();
                    java.util.Date date = new java.util.Date(time);
                    // nexttime must match "yyyy-MM-dd HH:mm". A value without the hour and minute
                    // part fails to parse and yields the "false" reply.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    java.util.Date nexttime = sdf.parse(snexttime);
                    // A new iid is generated on every request, including updates, and is passed
                    // into the Task either way.
                    UUID uuid = UUID.randomUUID();
                    String iid = uuid.toString();
                    Task task = new Task(fid, title, content, nexttime, categoryid, state,
                        user.getName(), date, iid, date, type);
                    if (fid > 0) {
                        Task oldtask = TaskDao.find(base, fid);
                        // Both the old and the new content must parse as JSON objects; otherwise
                        // the request ends with "false".
                        JSONObject jo = JSONObject.fromObject(oldtask.getContent());
                        // If the old content has "getables", that array replaces any in the new
                        // content. For example, old {"getables":[1,2]} and new {"x":1} give
                        // {"x":1,"getables":[1,2]}.
                        if (jo.containsKey("getables")) {
                            JSONArray ja = jo.getJSONArray("getables");
                            jo = JSONObject.fromObject(task.getContent());
                            jo.put("getables", ja);
                            task.setContent(jo.toString());
                        }
                        TaskDao.update(base, task);
                        LogDao.add(base,"修改计划:"+title, "edit");
                    } else {
                        TaskDao.add(base, task);
                        // The stored task is found again by its unique iid, and its generated id
                        // becomes the fid in the reply.
                        task = TaskDao.find(base, iid);
                        fid = task.getId();
                        LogDao.add(base,"增加计划:"+title, "add");
                    } 
                // On both paths the reply carries the numeric fid and the task's iid.
                out.print("{\"msg\":\"ok\",\"fid\":" +fid
                    +",\"iid\":\"" + task.getIid() + "\"}");
                } catch (Exception ex) {out.println("{\"msg\":\"false\"}");}
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }

}
