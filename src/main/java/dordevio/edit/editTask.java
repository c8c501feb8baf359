/*
 * Updates selected fields of one scheduled task identified by fid, for a session user with edit
 * authority on 计划任务. A parameter left out keeps the stored value: content, state and nexttime are
 * applied whenever present, while title, abstr and gebillid apply only when non-empty. The task
 * content is handled as a JSON object. abstr is set inside it, and gebillid is added to its
 * getables array as a {tid} entry unless already there. The task is then saved through TaskDao,
 * logged, and {"msg":"ok"} is printed, while errors come back as {"msg":...} holding the escaped
 * exception text.
 */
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
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.oa.Task;
import dordevio.oa.User;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 部分属性更新方法
 *
 */
@WebServlet(name = "editTask", urlPatterns = {"/editTask"})
public class editTask extends HttpServlet {


    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, Exception {
        response.setContentType("text/html;charset=UTF-8");
        // The try-with-resources closes the writer on every path, including the early return
        // below.
        try (PrintWriter out = response.getWriter()) {
            HttpSession session = request.getSession(false);
            User user = null;
            JdbcBase base = null;
            if (session != null) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            if (base == null || user == null || "".equals(user.getName())
                    || !user.havePermit(base, "计划任务", myString.authorityEditName())) {
                // A rejected caller gets an empty body, unlike the JSON error reported for
                // failures further down.
                return;
            }//检验章节
            try {
                // A missing or non-numeric fid throws NumberFormatException and is reported in the
                // msg field; zero or a negative fid writes nothing at all.
                int fid = Integer.parseInt(request.getParameter("fid"));
                String titlestr = request.getParameter("title");
                String content = request.getParameter("content");
                String abstr = request.getParameter("abstr");
                String state = request.getParameter("state");
                String snexttime = request.getParameter("nexttime");
                String gebillid = request.getParameter("gebillid");
                if (fid > 0) {
                    // Every edit is applied to the stored record, so a fid with no task fails at
                    // the first use of task and is reported as an error.
                    Task task = TaskDao.find(base, fid);
                    if (content != null) {
                        task.setContent(content);
                    }
                    if (state != null) {
                        task.setState(state);
                    }
                    if (snexttime != null) {
                        // Expects a four-digit year down to minutes; text that does not match
                        // throws ParseException and the task is not saved.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        Date nexttime = sdf.parse(snexttime);
                        if (nexttime != null) {
                            task.setNexttime(nexttime);
                        }
                    }
                    // Parsed after any new content is set, so a request's own content must be a
                    // JSON object string for the abstr and gebillid edits to work.
                    JSONObject jo = JSONObject.fromObject(task.getContent());
                    if (abstr != null && !"".equals(abstr)) {
                        jo.replace("abstr", abstr);
                    }
                    // gebillid is stored as a string tid; with gebillid 12 and getables already
                    // holding {"tid":"12"}, bh becomes true and the array is left as is, otherwise
                    // {"tid":"12"} is appended.
                    if (gebillid != null && !"".equals(gebillid)) {
                        JSONObject fjo = JSONObject.fromObject("{}");
                        fjo.put("tid", gebillid);
                        JSONArray ja = JSONArray.fromObject("[]");
                        boolean bh = false;
                        // When content has no getables key, the empty array created above becomes
                        // the new getables list holding just this entry.
                        if (jo.containsKey("getables")) {
                            ja = jo.getJSONArray("getables");
                            if (ja.size() > 0) {
                                for (Object o1 : ja) {
                                    JSONObject fo = JSONObject.fromObject(o1);
                                    // Each existing entry must have a tid key, since getString
                                    // throws on a missing key and aborts the update.
                                    if (gebillid.equals(fo.getString("tid"))) {
                                        bh = true;
                                    }

                                }
                            }
                        }
                        if (!bh) {
                            ja.add(fjo);
                            jo.put("getables", ja);
                        }
                    }
                    // Written back even when neither abstr nor gebillid was given, so content is
                    // always saved in the library's serialized form.
                    task.setContent(jo.toString());
                    // An empty title is ignored, keeping the stored title used in the log line
                    // below.
                    if (titlestr != null && !"".equals(titlestr)) {
                        task.setTitle(titlestr);
                    }
                    TaskDao.update(base, task);
                    LogDao.add(base, "修改计划任务:" + task.getTitle(), "update");
                    out.print("{\"msg\":\"ok\"}");
                }
            } catch (Exception ex) {
                // The quote is escaped along with the HTML characters so the exception text cannot
                // end the msg string early.
                out.print("{\"msg\":\"" + ex.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;") + "\"}");
            }
        }

    }// <editor-fold defaultstate="collapsed" desc="protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException">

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
            // Exceptions thrown before the writer opens, such as a getWriter failure, are dropped
            // and the client gets no body.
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
            // POST shares the GET handling, so parameters may come from the query string or a form
            // body.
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
