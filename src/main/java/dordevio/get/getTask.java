/*
 * Answers task queries at /getTask for the user and JdbcBase stored in the current session,
 * choosing one branch from the type, mode, fid and top parameters. The branches return a JSON
 * array of timer tasks for administrators, a JSON array of past tasks, an HTML list of tasks the
 * user may see, or an HTML modal body for one task. Each task keeps its settings as JSON text in
 * its content, and the dot-separated users and roles fields there decide through canDo who may see
 * it. The detail view is built as getHead, then getContent, then getFoot. getContent nests
 * getWorks (template, attachment and online tabs) and the user and role pickers, and shows edit or
 * delete controls only when base.getUser() has the matching permission.
 */
package dordevio.get;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.FileDao;
import dordevio.dao.GETabletreeDao;
import dordevio.dao.TaskDao;
import dordevio.dao.UserRoleDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.GETabletree;
import dordevio.oa.File;
import dordevio.oa.Task;
import dordevio.oa.User;
import dordevio.oa.UserRole;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 人员任务查询
 *
 */
@WebServlet(name = "getTask", urlPatterns = {"/getTask"})
public class getTask extends HttpServlet {

    /**
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code>
     * methods.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     * @throws Exception
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, Exception {
        // Every branch writes through this one writer under the text/html content type, including
        // the branches that print JSON arrays.
        response.setContentType("text/html;charset=UTF-8");
        try (PrintWriter out = response.getWriter()) {

            // Passing false means no session is created for a caller without one; such a caller
            // keeps user and base null and is sent the login-again output below.
            HttpSession session = request.getSession(false);
            User user = null;
            JdbcBase base = null;
            if (session != null) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            // A missing base, a missing user, or a user with an empty name all print
            // myString.loginAgain() and stop before any parameter is read.
            if (base == null || user == null || "".equals(user.getName())) {
                out.print(myString.loginAgain());
                return;
            }
            String sfid = request.getParameter("fid");
            String stop = request.getParameter("top");
            // An absent fid or top becomes -1. A non-numeric value throws NumberFormatException,
            // which leaves processRequest and is caught and dropped by doGet or doPost.
            int fid = sfid != null ? Integer.parseInt(sfid) : -1;
            int top = stop != null ? Integer.parseInt(stop) : -1;
            String mode = request.getParameter("mode");//old
            String type = request.getParameter("type");//timertask
            // Replacing a null type with "" is needed because a switch on a null String throws
            // NullPointerException; "" falls through to the default branch.
            type = type == null ? "" : type;

            // The user's roles are loaded once here and passed to canDo by both the list branch
            // and the single-task branch.
            List<UserRole> userroles = UserRoleDao.findByUser(base, user.getId());
            // dll collects the output of whichever branch runs; the JSON branches put a comma
            // before every element except the first by checking whether dll is still empty.
            StringBuilder dll = new StringBuilder("");
            switch (type) {
                case "timertask": { //得到所有计时任务,系统设置的定时任务页调用
                    // The timer list is shown only if at least one of three checks passes: query
                    // permission on 系统管理, administrator status, or the admin user name. Otherwise
                    // the response is the empty array [].
                    if (!user.havePermit(base, "系统管理", myString.authorityQueryName())
                            && !user.isAdministrator(base) && !user.getName().equals(myString.adminUserName())) {
                        out.print("[]");
                        break;
                    }
                    List<Task> tasklist = TaskDao.findBy(base, "timertask");
                    if (tasklist != null) {
                        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        for (Task task : tasklist) {
                            //string to json
                            JSONObject jo = JSONObject.fromObject(task.getContent());
                            String periodtype = getJsonString(jo, "periodtype");
                            String abstr = getJsonString(jo, "abstr");
                            String seconds = getJsonString(jo, "myseconds");
                            String datesets = getJsonString(jo, "datesets");
                            String counts = getJsonString(jo, "counts");
                            String starttime = getJsonString(jo, "starttime");
                            // isready starts as false and stays false when the key is present but
                            // empty. Any other stored text is copied as it is and later written
                            // without quotes, so it must be a JSON literal such as true or false.
                            String isready = "false";

                            if (jo.containsKey("isReady")) {
                                isready = jo.getString("isReady");
                                isready = isready.isEmpty() ? "false" : isready;
                            }
                            if (dll.length() > 0) {
                                dll.append(",");
                            }
                            dll.append("{\"tid\":").append(task.getId()).append("");
                            dll.append(",\"taskname\":\"").append(escapeJs(task.getTitle())).append("\"");
                            dll.append(",\"periodtype\":\"").append(escapeJs(periodtype)).append("\"");
                            dll.append(",\"description\":\"").append(escapeJs(abstr)).append("\"");
                            dll.append(",\"seconds\":\"").append(seconds).append("\"");
                            dll.append(",\"iid\":\"").append(task.getIid()).append("\"");
                            dll.append(",\"state\":\"").append(task.getState()).append("\"");
                            dll.append(",\"counts\":\"").append(counts).append("\"");
                            dll.append(",\"isready\":").append(isready).append("");
                            // datesets is written without quotes, so the stored text of that key
                            // (for example a JSON array of date strings) becomes raw JSON inside
                            // the object.
                            dll.append(",\"datesets\":").append(datesets).append("");
                            // A null next time is written as an empty string instead of being
                            // formatted.
                            dll.append(",\"nexttime\":\"").append(task.getNexttime() != null ? format1.format(task.getNexttime()) : "").append("\"");
                            dll.append(",\"updatetime\":\"").append(task.getUpdatetime()).append("\"");
                            dll.append(",\"starttime\":\"").append(starttime).append("\"");
                            dll.append("}");
                        }
                    }
                    // The brackets are added around the joined objects, so a null or empty task
                    // list prints [].
                    out.print("[" + dll.toString() + "]");
                    break;
                }
                default:
                    // With mode=old, tasks come from getUnStateOrderbyTime using doTaskName and
                    // the user's first strategy for 计划任务 queries. A positive top selects the
                    // overload that limits the count; otherwise all matches are returned.
                    if (mode != null && mode.equals("old")) {//显示过往任务
                        List<Task> tasklist;
                        if (top > 0) {//限定数量
                            tasklist = TaskDao.getUnStateOrderbyTime(base, myString.doTaskName(), top, "", user.getFirstStrategy(base, "计划任务", myString.authorityQueryName()));
                        } else {
                            tasklist = TaskDao.getUnStateOrderbyTime(base, myString.doTaskName(), "", user.getFirstStrategy(base, "计划任务", myString.authorityQueryName()));
                        }
                        if (tasklist != null) {
                            // This pattern puts month, day and a two-digit year in that order,
                            // with Chinese unit characters after each part.
                            SimpleDateFormat format1 = new SimpleDateFormat("MM月dd日yy年");

                            for (Task task : tasklist) {
                                if (dll.length() > 0) {
                                    dll.append(",");
                                }
                                dll.append("{\"tid\":").append(task.getId()).append("");
                                // num is always the literal "1" for every past-task entry.
                                dll.append(",\"num\":\"1\"");
                                dll.append(",\"title\":\"").append(escapeJs(task.getTitle())).append("\"");
                                dll.append(",\"date\":\"").append(format1.format(task.getCreatetime())).append("\"");
                                dll.append("}");
                            }
                        }
                        out.print("[" + dll.toString() + "]");
                        break;
                    } else if (fid == 0) {//查询
                        List<Task> tasklist;
                        if (top > 0) {//限定数量
                            tasklist = TaskDao.getAllOrderbyTime(base, myString.doTaskName(), top, "", user.getFirstStrategy(base, "计划任务", myString.authorityQueryName()));
                        } else {
                            tasklist = TaskDao.getAllOrderbyTime(base, myString.doTaskName(), "", user.getFirstStrategy(base, "计划任务", myString.authorityQueryName()));
                        }
                        out.print(getTaskListHtml(base, user, tasklist, userroles));
                        break;
                    } else if (fid > 0) {//查询一个表单
                        Task task = TaskDao.find(base, fid);
                        JSONObject jsonObject = JSONObject.fromObject(task.getContent());
                        String taskusers = getJsonString(jsonObject, "users");
                        String taskroles = getJsonString(jsonObject, "roles");
                        if (canDo(taskusers, taskroles, user, userroles)) {
                            // getHead opens container, modal and column divs that only getFoot
                            // closes, so these three appends must stay together and in this order.
                            dll.append(getHead());
                            dll.append(getContent(base, task, user.getId(), fid));
                            dll.append(getFoot(task, user.getId()));
                        }
                        out.print(dll);
                    }
                    // A fid that is negative or absent, with mode not set to old, reaches here
                    // with nothing printed.
                    break;
            }
        }
    }

    // Returns "" rather than null for an absent key, which is why callers compare against "". A
    // present value is returned as its text form, so an array comes back as its JSON text.
    public String getJsonString(JSONObject jo, String key) {
        if (jo.containsKey(key)) {
            return jo.getString(key);
        }
        return "";
    }

    // Replaces the five HTML-special characters with entities; for example a<b becomes a&lt;b. A
    // null input is returned as null.
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJs(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // Compares the scheme against a copy that drops every character at or below space and is
    // lowercased, so " Java Script:x" becomes "javascript:x" and maps to "#". Any other href is
    // returned from the original text, HTML-escaped, not from the compacted copy.
    private static String linkHref(String href) {
        if (href == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : href.toCharArray()) {
            if (c > ' ') {
                sb.append(Character.toLowerCase(c));
            }
        }
        String h = sb.toString();
        if (h.startsWith("javascript:") || h.startsWith("vbscript:") || h.startsWith("data:")) {
            return "#";
        }
        return escapeHtml(href);
    }

    // Empty users and empty roles mean everyone may act. A non-empty users list decides alone, and
    // roles are then never checked. Roles are checked only when users is empty. For example, users
    // "a.b" admits a user named b. A null taskusers passes the first two checks and then throws on
    // split, and the catch turns that into false.
    public boolean canDo(String taskusers, String taskroles, User user, List<UserRole> urlist) {
        try {
            if ("".equals(taskusers) && "".equals(taskroles)) {
                return true;
            }
            if (!"".equals(taskusers)) {
                // The dot is escaped because split takes a regular expression, where a bare "."
                // would match every character.
                String[] sa = taskusers.split("\\.");
                for (String nm : sa) {
                    if (nm.equals(user.getName())) {
                        return true;
                    }
                }
                return false;
            }
            if (!"".equals(taskroles)) {
                String[] sa = taskroles.split("\\.");
                for (String r : sa) {
                    for (UserRole ur : urlist) {
                        if (r.equals(ur.getRolename())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // Builds one list item per task that canDo admits, with a badge from its next time: 今天 when it
    // is today, 超期 when it is earlier, the date itself when it is later, and nothing when there is
    // no next time. A toolbar with refresh, more and an optional add item always follows the list.
    public String getTaskListHtml(JdbcBase base, User user, List<Task> tasklist, List<UserRole> userroles) {
        SimpleDateFormat format1 = new SimpleDateFormat("yy年MM月dd日");
        try {
            StringBuilder dll = new StringBuilder("<ul class='related-exp-link'>");
            if (tasklist != null && !tasklist.isEmpty()) {
                for (Task task : tasklist) {
                    JSONObject jsonObject = JSONObject.fromObject(task.getContent());
                    String taskusers = getJsonString(jsonObject, "users");
                    String taskroles = getJsonString(jsonObject, "roles");
                    if (canDo(taskusers, taskroles, user, userroles)) {
                        // The current time is read again for each task, so a list built across
                        // midnight can compare different tasks against different days.
                        long time = System.currentTimeMillis();
                        String today = format1.format(new Date(time));
                        String doday = task.getNexttime() != null ? format1.format(task.getNexttime()) : "";
                        String tt;
                        if (doday.isEmpty()) {
                            tt = "";
                        } else if (today.equals(doday)) {
                            tt = "<span class='exp-today'><span class='badge'>今天</span></span>";
                        } else if (today.compareTo(doday) > 0) {
                            tt = "<span class='exp-last'><span class='badge progress-bar-danger'>超期</span></span>";
                        } else {
                            tt = "<span class='exp-normal'>" + doday + "</span>";
                        }
                        dll.append("<li><a href='task.html?id=").append(task.getId()).append("");
                        // The title is URL-encoded twice, so "a b" becomes "a+b" and then "a%2Bb";
                        // the receiving page has to decode twice to get the original back.
                        dll.append("&title=").append(URLEncoder.encode(URLEncoder.encode(task.getTitle(), "utf-8"), "utf-8")).append("' title='").append(task.getId()).append("' target='_blank'>").append(escapeHtml(task.getTitle())).append("</a>").append(tt).append("</li>");
                    }
                }
            }
            // The list is always closed and the toolbar always added, so a null or empty task list
            // still produces an empty list with its tools.
            dll.append("</ul>");
            dll.append("<div class='mytools pull-right'>");
            dll.append("<ul class='nav nav-pills'><li role='presentation' class=''><a href='javascript:;' onclick=\"refreshTask();\"><i class='glyphicon glyphicon-refresh'></i> 刷新</a></li><li role='presentation' class=''><a href='#oldtask' data-toggle='collapse' onclick=\"refreshOldTask();\"><i class='glyphicon glyphicon-chevron-down'></i> 更多</a></li>");
            dll.append(getAdd(base)).append("</ul></div>");

            return dll.toString();
        } catch (Exception ex) {
            return "";
        }

    }

    // Opens the container, row, modal header with a close button and title, then the modal body, a
    // row and a col-md-12 column, all of which are left open for getContent and closed by getFoot.
    public String getHead() {
        String dll = "<div class='container'><div class='row page mypad' >"
                + "<div class='modal-header'>"
                + "<button type='button' class='close' data-dismiss='modal' aria-label='Close'><span aria-hidden='true'>×</span></button>"
                + "<h4 class='modal-title' id='myModalTaskLabel'><i class='glyphicon glyphicon-volume-up'></i> 计划任务</h4>"
                + "</div>"
                + "<div class='modal-body'>"
                + "<div class='row' >"
                + "<div class='col-md-12'>"; //填写内容
        return dll;
    }

    /**
     * 底部完成后按钮
     *
     * @param task
     * @param userid
     * @return
     */
    public String getFoot(Task task, int userid) {
        // Closes the three divs left open by getHead's body section, then adds a footer with an
        // upload button that passes the task's category id and a save button, and finally closes
        // the remaining three outer divs.
        try {
            StringBuilder dll = new StringBuilder("</div></div></div> <div class='modal-footer'>");
            dll.append("<button type='button' class='btn btn-warning' onclick=\"uploadTaskdoc(").append(task.getCategoryid()).append(")").append(";\"><i class='glyphicon glyphicon-upload'></i> 提交附件</button><button type='button' class='btn btn-success' onclick=\"acceptDoTask();\"> 保存</button>");
            dll.append("</div></div></div>");
            return dll.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    // Builds the task detail: a title with a next-time badge and permission-gated controls, the
    // abstract text, a collapsed edit form, the tabs, a date row and the user and role pickers.
    // Permissions are checked for base.getUser(), not for the userid argument.
    public String getContent(JdbcBase base, Task task, int userid, int fid) {
        try {
            SimpleDateFormat format2 = new SimpleDateFormat("yy年MM月dd日 HH:mm");
            JSONObject jo = JSONObject.fromObject(task.getContent());
            // The stop checkbox is pre-checked for any state other than myString.doTaskName().
            String state = task.getState().equals(myString.doTaskName()) ? "" : "checked='checked'";

            String nextdate = "";
            if (task.getNexttime() != null) {
                nextdate = format2.format(task.getNexttime());
            }
            StringBuilder dll = new StringBuilder("");
            //标题
            dll.append("<div class=''><h4>").append(escapeHtml(task.getTitle())).append("&nbsp;&nbsp;<span class='badge progress-bar-danger'> ").append(nextdate).append("</span>");
//删除任务
            if (base.getUser().havePermit(base, "计划任务", myString.authorityDelName())) {
                // The title sits in a double-quoted JS string inside a single-quoted onclick
                // attribute; escapeJs encodes both quote kinds, so neither the string nor the
                // attribute can be closed early.
                dll.append("<span class='pull-right'><a title='删除任务'><span class='badge progress-bar-danger' onclick='delTask(").append(task.getId()).append(",\"").append(escapeJs(task.getTitle())).append("\");'><i class='glyphicon glyphicon-remove'></i></span></a></span>");
            }
            //填报等
            if (base.getUser().havePermit(base, "计划任务", myString.authorityEditName())) {
                dll.append("<span class='pull-right'><a title='增加填报'><span class='badge progress-bar-info' onclick='addgebill(").append(task.getId()).append(");'><i class='glyphicon glyphicon-cloud-upload'></i></span></a></span>");
                dll.append("<span class='pull-right'><a title='增加模板'><span class='badge progress-bar-info' onclick='uploadtemplate2(").append(task.getId()).append(",").append(task.getCategoryid()).append(");'><i class='glyphicon glyphicon-arrow-up'></i></span></a></span>");
                dll.append("<span class='pull-right'><a title='修改内容' href='#edittask' id='mytaskedit' data-toggle='collapse' onclick='editTask(\"").append(escapeJs(task.getTitle())).append("\");'><span class='badge progress-bar-info'><i class='glyphicon glyphicon-edit'></i></span></a></span>");
            }
            dll.append("</h4>");
            //计划内容
            dll.append("<div id='mytaskcontent' class='bs-callout bs-callout-info '>").append(escapeHtml(jo.getString("abstr").trim())).append("</div></div>");

//修改
            dll.append("<div id='edittask' class='collapse' style='height: 0px;'  aria-expanded='false'>");
            dll.append("<div class='bs-callout bs-callout-warning'>");
            dll.append("<div class='form-group has-feedback'><div class='input-group'><span class='input-group-addon'>新标题</span>");
            dll.append("<input id='edittasktitle' class='form-control' placeholder='...' maxlength='20' type='text'/></div></div>");
            dll.append("<div class='form-group has-feedback'><div class='input-group'><span class='input-group-addon'>新内容</span>");
            dll.append("<textarea id='edittaskcontent' class='form-control' placeholder='...' rows='5'></textarea></div></div>");
            dll.append("<div class='form-group'>");
            dll.append("<button class='btn btn-primary' type='button' onclick='submitedittask(").append(task.getId()).append(");'><span class=' glyphicon glyphicon-send'></span> 提交</button></div></div>");
            dll.append("</div>");
//tab
            dll.append(getWorks(base, task, fid, userid));
//时间等
            dll.append("<div class='col-md-12 mytaskconfig'>");
            dll.append("<div class='mytaskdate'>");
            dll.append("<div class='input-group'><span class='input-group-addon'>").append(jo.containsKey("periodtype") ? escapeHtml(jo.getString("periodtype")) : "").append("</span>");
            dll.append("<span class='input-group-addon'>节点日期</span>");
            dll.append("<input class='form-control' type='text' value='");
            // The field shows the occurrence after the stored next time, computed by getNextDate,
            // not the stored next time itself. When periodtype is present, datesets must be a JSON
            // array or getJSONArray throws and the catch empties the whole content.
            dll.append(jo.containsKey("periodtype") ? escapeHtml(getNextDate(jo.getString("periodtype"), task.getNexttime(), jo.getJSONArray("datesets"))) : "").append("'");
            dll.append("id='mycurdatetimepicker' maxlength='20'  data-date-format='yyyy-mm-dd hh:ii'/>");
            dll.append("<span class='input-group-addon'><input type='checkbox' id='mycurtaskstate' ").append(state).append(" aria-label='...' > 停止</span>");
            // The hidden div carries the task id for client scripts that save the date and state
            // fields.
            dll.append("<div id='mycurtaskid' hidden='true'>").append(task.getId()).append("</div>");
            dll.append("</div>");
            dll.append("</div>");
            dll.append("<div class='row mytaskusersroles'>");
            dll.append("<div class='col-lg-6'>");
            dll.append(getTaskUser(base, userid, getJsonString(jo, "users")));
            dll.append("</div>");
            dll.append("<div class='col-lg-6'>");
            dll.append(getTaskRole(base, userid, getJsonString(jo, "roles")));
            dll.append("</div>");
            dll.append("</div>");
            dll.append("</div>");
            return dll.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    // Shows the dot-separated executor names in a read-only input. With edit permission, it adds a
    // toggle button and a collapsed empty table with id seldotaskusertable, which client code
    // fills for selection.
    public String getTaskUser(JdbcBase base, int userid, String taskusers) {
        try {
            StringBuilder dll = new StringBuilder("");
            dll.append("<div class='form-group has-feedback'><div class='input-group mypad'><div id='mydotaskuser' class='input-group'>");
            dll.append("<span class='input-group-addon'>执行人员</span>");
            dll.append("<input class='form-control' type='text' value='").append(escapeHtml(taskusers)).append("' id='seldotaskuser' maxlength='20' readonly='readonly' />");
            if (base.getUser().havePermit(base, "计划任务", myString.authorityEditName())) {
                dll.append("<span class='input-group-btn'>"
                        + "<button class='btn btn-default' type='button' data-toggle='collapse' data-target='#newdotaskuser'><i class='glyphicon glyphicon-chevron-down'></i></button>"
                        + "</span>");
            }
            dll.append("</div></div>");
            if (base.getUser().havePermit(base, "计划任务", myString.authorityEditName())) {
                dll.append("<div id='newdotaskuser' class='collapse ' style='height: 0px;' aria-expanded='false'>");
                dll.append("<div class='pd4VHb jx5iDb'>");
                dll.append("<div class='H68wj jxKp7 lightgreenbg' role='list'>");
                dll.append("<table id='seldotaskusertable' class='table table-hover' data-single-select='false' data-id-field=''></table>");
                dll.append("</div>");
                dll.append("</div>");
                dll.append("</div>");
            }
            dll.append("</div>");
            return dll.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    // Same layout as getTaskUser but for roles: a read-only input with the role names and, with
    // edit permission, a toggle and an empty selection table with id seldotaskroletable.
    public String getTaskRole(JdbcBase base, int userid, String taskroles) {
        try {
            StringBuilder dll = new StringBuilder("");
            dll.append("<div class='form-group has-feedback'><div class='input-group mypad'><div id='mydotaskrole' class='input-group'>");
            dll.append("<span class='input-group-addon'>执行角色</span>");
            dll.append("<input class='form-control' type='text' value='").append(escapeHtml(taskroles)).append("' id='seldotaskrole' maxlength='20' readonly='readonly'/>");
            if (base.getUser().havePermit(base, "计划任务", myString.authorityEditName())) {
                dll.append("<span class='input-group-btn'>");
                dll.append("<button class='btn btn-default' type='button' data-toggle='collapse' data-target='#newdotaskrole'><i class='glyphicon glyphicon-chevron-down'></i></button>");
                dll.append("</span>");
            }
            dll.append("</div></div>");
            if (base.getUser().havePermit(base, "计划任务", myString.authorityEditName())) {
                dll.append("<div id='newdotaskrole' class='collapse' style='height: 0px;' aria-expanded='false'>");
                dll.append("<div class='pd4VHb jx5iDb'>");
                dll.append("<div class='H68wj jxKp7 lightgreenbg' role='list'>");
                dll.append("<table id='seldotaskroletable' class='table table-hover' data-single-select='false' data-id-field=''></table>");
                dll.append("</div>");
                dll.append("</div>");
                dll.append("</div>");
            }
            dll.append("</div>");
            return dll.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    // Three tabs whose hrefs match the pane ids; the online pane carries both fade in and active
    // so it is the one shown first. The task id fid is used as the owner id for both file lists.
    public String getWorks(JdbcBase base, Task task, int fid, int userid) {
        StringBuilder dll = new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
        dll.append("<li class='mytemplates' role='presentation'><a href='#templates' aria-controls='templates' role='tab' data-toggle='tab'>模板</a></li>");
        dll.append("<li class='myattechs' role='presentation'><a href='#attechs' aria-controls='attechs' role='tab' data-toggle='tab'>附件资料</a></li>");
        dll.append("<li class='myonlines active' role='presentation'><a href='#online' aria-controls='online' role='tab' data-toggle='tab'>在线填报</a></li>");
        dll.append("</ul>");
        dll.append("<div class='tab-content'>");
        //模板 
        dll.append("<div role='tabpanel' class='tab-pane fade' id='templates'>").append(getTemplate(base, fid)).append("</div>");
//附件
        dll.append("<div role='tabpanel' class='tab-pane fade ' id='attechs'>").append(getTaskDoc(base, task, fid)).append("</div>");
//在线填报	
        dll.append("<div role='tabpanel' class='tab-pane fade in active' id='online'>").append(getOnline(base, task, fid, userid)).append("</div>");

        dll.append("</div></div>");
        return dll.toString();
    }

    // Lists files of category tasktemp whose owner id is oid as links to dl. Unlike getTaskDoc, no
    // wrapper at all is produced when there are none, so the tab stays blank.
    public String getTemplate(JdbcBase base, int oid) {
        StringBuilder dll = new StringBuilder("");
        try {
            List<File> filelist;
            filelist = FileDao.find(base, oid + "", "tasktemp");
            if (filelist != null && !filelist.isEmpty()) {
                dll.append("<div class='mypad'><ul class='related-exp-link'>");
                // The lambda can append to dll because dll is never reassigned, which Java
                // requires of captured locals.
                filelist.forEach((file) -> {
                    dll.append("<li><a href='dl?fid=").append(file.getId()).append("&cid=tasktemp&oid=").append(oid);
                    dll.append("'  target=_blank>");
                    dll.append(escapeHtml(file.getFilename())).append("</a><span class='exp-last'><a><span class='badge progress-bar-danger'><i class='glyphicon glyphicon-leaf'></i></span></a></span></li>");
                });
                dll.append("</ul></div>");
            }
            return dll.toString();
        } catch (Exception ex) {
            return "";
        }

    }

    // Always emits the mycurtaskdoc wrapper, even with no files, and lists each taskdoc file with
    // its creator name as a tooltip and its creation time in yy年MM月dd日 HH:mm form.
    public String getTaskDoc(JdbcBase base, Task task, int oid) {
        SimpleDateFormat format2 = new SimpleDateFormat("yy年MM月dd日 HH:mm");
        try {
            StringBuilder dll = new StringBuilder("<div id='mycurtaskdoc' class='mypad'><ul class='related-date-link'>");
            List<File> filelist = FileDao.find(base, oid + "", "taskdoc");
            if (filelist != null && filelist.size() > 0) {
                filelist.forEach((file) -> {
                    dll.append("<li><a href='dl?fid=").append(file.getId()).append("&cid=taskdoc&oid=").append(oid);
                    dll.append("'  target=_blank>");
                    dll.append(escapeHtml(file.getFilename())).append("</a><span class='doc-last'><span title='").append(escapeHtml(file.getCreatename())).append("' class=''>").append(format2.format(file.getCreatetime())).append("</span></span></li>");
                });
            }
            dll.append("</ul></div>");
            return dll.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    // Renders two kinds of online entries from the task content. Entries in getables are looked up
    // by tid through GETabletreeDao and linked to gebills.html with the name double URL-encoded.
    // Entries in getlinks are plain title and href pairs.
    public String getOnline(JdbcBase base, Task task, int fid, int userid) {
        try {
            StringBuilder dll = new StringBuilder("<div id='mycuronline' class='mypad'><ul class='related-date-link'>");
            JSONObject jo = JSONObject.fromObject(task.getContent());
            if (jo.containsKey("getables")) {
                JSONArray ja = jo.getJSONArray("getables");
                if (ja != null && ja.size() > 0) {
                    for (Object o : ja) {
                        JSONObject fo = JSONObject.fromObject(o);
                        // A getables entry without tid makes getString throw; the catch then drops
                        // every entry already built and returns "".
                        GETabletree getb = GETabletreeDao.findNoInit(base, fo.getString("tid"));
                        dll.append("<li><a href='gebills.html?tid=").append(getb.getId()).append("&title=").append(URLEncoder.encode(URLEncoder.encode(getb.getName(), "utf-8"), "utf-8")).append("'  target=_blank>").append(escapeHtml(getb.getName())).append("</a><span class='doc-last'>");
                        if (base.getUser().havePermit(base, "计划任务", myString.authorityEditName())) {
                            // The remove button passes the escaped name, the task id and the table
                            // id to the client function, and appears only with edit permission.
                            dll.append("<a><span class='badge progress-bar-danger' onclick='delTaskGETable2(\"").append(escapeJs(getb.getName())).append("\",").append(fid).append(",\"").append(getb.getId()).append("\");'><i class='glyphicon glyphicon-remove'></i></span></a>");
                        }
                        dll.append("</span></li>");
                    }
                }
            }
            if (jo.containsKey("getlinks")) {
                JSONArray jl = jo.getJSONArray("getlinks");
                if (jl != null && jl.size() > 0) {
                    for (Object o : jl) {
                        JSONObject fo = JSONObject.fromObject(o);
                        String title = fo.getString("title");
                        String href = fo.getString("href");
                        // The href goes through linkHref, so script and data schemes turn into
                        // "#"; the link opens in the same frame.
                        dll.append("<li><a href='").append(linkHref(href)).append("' target=_self>").append(escapeHtml(title)).append("</a></li>");
                    }
                }
            }
            dll.append("</ul></div>");
            return dll.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    // Returns the add menu item only when base.getUser() may add 计划任务 entries; both a missing
    // permission and an exception give "".
    public String getAdd(JdbcBase base) {
        try {
            if (!base.getUser().havePermit(base, "计划任务", myString.authorityAddName())) {
                return "";
            }
            return "<li role='presentation' class=''><a href='#newtask' id='mytaskadd' data-toggle='collapse' onclick=\"toptask();\"><i class='glyphicon glyphicon-plus'></i> 增加</a></li>";
        } catch (Exception ex) {
            return "";
        }
    }

    // Returns the occurrence after refDate as yyyy-MM-dd HH:mm: daily adds 1 day, weekly adds 7,
    // and monthly adds one calendar month, where Calendar clamps day 31 to the last day of a
    // shorter month. For 按日历 it picks the earliest entry in dateSets that is later than refDate.
    // An unknown type or a null refDate gives "".
    public String getNextDate(String ptype, Date refDate, JSONArray dateSets) {
        String ndate = "";
        SimpleDateFormat format3 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        if (refDate == null) {
            return "";
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(refDate);
        switch (ptype) {
            case "每天":
                cal.add(Calendar.DATE, 1);
                ndate = format3.format(cal.getTime());
                break;
            case "每周":
                cal.add(Calendar.DATE, 7);
                ndate = format3.format(cal.getTime());
                break;
            case "每月":
                cal.add(Calendar.MONTH, 1);
                ndate = format3.format(cal.getTime());
                break;
            case "按日历":
                if (dateSets != null && dateSets.size() > 0) {
                    // The calendar entries are compared as strings against refDate in this same
                    // format, so they must use the same zero-padded yyyy-MM-dd HH:mm layout for
                    // string order to match time order.
                    String rd = format3.format(refDate);//参考时间
                    Object[] oa = dateSets.toArray();
                    for (int i = 0; i < oa.length; i++) {
                        String s = oa[i].toString();
                        // The first entry later than rd seeds ndate; each later entry that is both
                        // later than rd and earlier than the current ndate replaces it. With rd at
                        // 10:00 and entries at 09:00, 12:00 and 11:00, the 09:00 entry is skipped,
                        // 12:00 seeds ndate, and 11:00 replaces it.
                        if ("".equals(ndate) && s.compareTo(rd) > 0) {
                            ndate = s;//第一个时间
                        } else if (s.compareTo(ndate) < 0 && s.compareTo(rd) > 0) {
                            ndate = s;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return ndate;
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
        // Any exception from processRequest, checked or not, is caught and dropped here, so the
        // client gets only what was written before it was thrown.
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
        // POST uses the same handling as GET, so the parameters may come either from the query
        // string or from a form body.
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
