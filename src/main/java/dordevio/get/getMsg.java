/*
 * Serves notification messages to a logged-in session in three shapes chosen by request
 * parameters: a JSON array when mode is "all", an HTML summary panel when fid is 0, and an HTML
 * modal for one message when fid is positive. processRequest reads the user and the JdbcBase from
 * the existing session and passes both into every helper. The helpers fetch through MsgDao and
 * FileDao and append markup to a StringBuilder. Permission checks on "通知消息" decide which edit,
 * delete, upload and add controls appear, and text from stored records goes through escapeHtml or
 * escapeJs before it enters markup or script.
 */
package dordevio.get;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.FileDao;
import dordevio.dao.MsgDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.oa.File;
import dordevio.oa.Msg;
import dordevio.oa.User;

/**
 * 通知消息查询
 */
@WebServlet(name = "getMsg", urlPatterns = {"/getMsg"})
public class getMsg extends HttpServlet {

    // Writes nothing at all unless a session already exists and holds both "base" and a "user"
    // whose name is not empty; getSession(false) keeps this request from creating a session.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, Exception {
        response.setContentType("text/html;charset=UTF-8");
        HttpSession session = request.getSession(false);
        User user = null;
        JdbcBase base = null;
        if (session != null) {
            user = (User) session.getAttribute("user");
            base = (JdbcBase) session.getAttribute("base");
        }
        if (base != null && user != null && !"".equals(user.getName())) {
            try (PrintWriter out = response.getWriter()) {
                // Both fid and top are parsed before mode is looked at, so each must be a valid
                // integer even for mode=all. A missing or non-numeric value throws
                // NumberFormatException, which doGet or doPost discards, leaving the body empty.
                int fid = Integer.parseInt(request.getParameter("fid"));
                int top = Integer.parseInt(request.getParameter("top"));
                String mode = request.getParameter("mode");
                StringBuilder dll = new StringBuilder("");
                if (mode != null && mode.equals("all")) {
                    List<Msg> msglist = null;
                    // A positive top uses the overload that takes a count; zero or negative
                    // fetches every message allowed by the user's first "通知消息" query strategy.
                    if (top > 0) {
                        msglist = MsgDao.getAllOrderbyTime(base, top, user.getFirstStrategy(base, "通知消息",myString.authorityQueryName()));
                    } else {
                        msglist = MsgDao.getAllOrderbyTime(base, user.getFirstStrategy(base, "通知消息",myString.authorityQueryName()));
                    }
                    if (msglist != null) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        // The map stages run lazily, and only because forEachOrdered is a terminal
                        // operation. On this sequential stream each message passes through every
                        // stage before the next one starts, so its fields land together in one
                        // object. Two messages with ids 5 and 7 give {"mid":5,...},{"mid":7,...},
                        // with the comma added only once the builder is non-empty.
                        msglist.stream().map((msg) -> {
                            if (dll.length() > 0) {
                                dll.append(",");
                            }
                            dll.append("{\"mid\":").append(msg.getId());
                            return msg;
                        }).map((msg) -> {
                            dll.append(",\"num\":\"1\"");
                            // The escapes escapeJs produces, a doubled backslash and
                            // four-hex-digit escapes, are also valid inside a JSON string.
                            dll.append(",\"title\":\"").append(escapeJs(msg.getTitle())).append("\"");
                            return msg;
                        }).map((msg) -> {
                            dll.append(",\"date\":\"").append(dateFormat.format(msg.getCreatetime())).append("\"");
                            return msg;
                        }).forEachOrdered((_item) -> {
                            dll.append("}");
                        });
                    }
                    // A null list still produces the empty array "[]".
                    out.print("[" + dll + "]");
                } else {
                    // A negative fid matches neither branch and the response stays empty.
                    if (fid == 0) {
                        out.print(getAllMsg(base, user, top));
                    } else if (fid > 0) {
                        out.print(getMsg(base, user, fid));
                    }
                }

            }
        }

    }

    // Builds the inner HTML of a modal for the message with id oid: header, title with its date in
    // MM月dd日yy年 form, content, attachment list, an edit form and footer buttons. When no message
    // is found, only the header, the opened body containers and the footer are emitted.
    public String getMsg(JdbcBase base, User user, int oid) throws Exception {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日yy年");
        Msg msg = MsgDao.find(base, oid);
        StringBuilder dll = new StringBuilder("<div class='modal-header'>"
                + "<button type='button' class='close' data-dismiss='modal' aria-label='Close'><span aria-hidden='true'>×</span></button>"
                + "<h4 class='modal-title' id='myModalMessageLabel'><i class='glyphicon glyphicon-volume-up'></i> 通知消息</h4>"
                + "</div><div class='modal-body'><div class='row' ><div class='col-md-12'> ");
        if (msg != null) {
            dll.append("<div class='jumbotron alert-warning'><h2>").append(escapeHtml(msg.getTitle())).append("<span class='badge progress-bar-danger'>").append(dateFormat.format(msg.getCreatetime())).append("</span></h2>"
                    + "<p id='mymsgallcontent'>").append(escapeHtml(msg.getContent())).append("</p></div>");
            //附件
            List<File> filelist = FileDao.find(base, oid+"", "msgatt");
            dll.append("<div id='mymsgdoc2' class='mypad'>");
            // Attachments are the FileDao entries stored under category "msgatt" for this message
            // id; a null or empty list emits the wrapper div with no ul inside.
            if ((filelist != null && !filelist.isEmpty())) {
                dll.append("<ul class='related-exp-link'>");
                // Editors get download links through dl with fid, cid and oid, plus a delete
                // badge. Everyone else gets a direct link to the file's web path and a
                // non-interactive icon.
                if(user.havePermit(base, "通知消息",myString.authorityEditName())){
                    for(File file:filelist){
                        dll.append("<li><a href='dl?fid=").append(file.getId()).append("&cid=msgatt&oid=").append(oid);
                        dll.append("'  target=_blank>");

                        // The file name is placed in a JavaScript string inside a single-quoted
                        // onclick attribute. escapeJs turns quotes, angle brackets and ampersands
                        // into numeric escapes, so the name can close neither the string nor the
                        // attribute.
                        dll.append(escapeHtml(file.getFilename())).append("</a><span class='exp-last'><a title='"
                                + "删除' onclick='delMsgDoc2(").append(msg.getId()).append(",").append(file.getId()).append(",\"").append(escapeJs(file.getFilename())).append("\")'><span class='badge progress-bar-danger'><i class='glyphicon glyphicon-remove'></i></span></a></span></li>");

                   }
                }else{
                   for(File file:filelist){
                        dll.append("<li><a href='").append(escapeHtml(file.getWebpath())).append("'  target=_blank>").append(escapeHtml(file.getFilename())).append("</a><span class='exp-last'><a><span class='badge progress-bar-danger'><i class='glyphicon glyphicon-leaf'></i></span></a></span></li>");
                   }
                }
            dll.append("</ul>");
            }
            // The upload button appears only with the edit permission, whether or not attachments
            // exist.
            if(user.havePermit(base, "通知消息",myString.authorityEditName()))dll.append("<button class='btn btn-default' type='button' onclick=\"uploadMsgdoc2(").append(msg.getId()).append(");\"><i class='glyphicon glyphicon-file'></i> 增加附件文件</button>");

            dll.append("</div>");             //附件管理end

            //                      ----------------修改编辑窗口------
            dll.append("<div id='editmessage' class='collapse' style='height: 0px;'  aria-expanded='false'><div class='bs-callout bs-callout-warning'>"
                    + "<div class='form-group has-feedback'>"
                    + "<div class='input-group'>"
                    + "<span class='input-group-addon'>标题</span><input id='editmsgtitle' class='form-control' placeholder='...' maxlength='20' type='text'/></div></div>"
                    + "<div class='form-group has-feedback'><div class='input-group'>"
                    + "<span class='input-group-addon'>内容</span><textarea id='editmsgcontent' class='form-control' placeholder='...' rows='5'></textarea></div></div>"
                    + "<div class='form-group'>");
            // The edit form is emitted for every found message; its fields start empty and the
            // submit button passes the message id to submiteditmsg.
            dll.append("<button class='btn btn-primary' type='button' onclick='submiteditmsg(").append(msg.getId()).append(");'>"
                    + "<span class=' glyphicon glyphicon-send'></span> 提交</button>");
            dll.append("</div></div></div>");
            //                      ----------------修改编辑窗口end------

            dll.append("</div></div></div>");
        }
        dll.append("<div class='modal-footer'>");
        // Edit and delete buttons need both a found message and the edit permission. The modify
        // button toggles the #editmessage collapse built above and passes the escaped title to
        // displayeditmsg.
        if(msg != null && user.havePermit(base, "通知消息",myString.authorityEditName())){
              dll.append("<button type='button' class='btn btn-info' data-toggle='collapse' data-target='#editmessage' onclick='displayeditmsg(\"").append(escapeJs(msg.getTitle())).append("\");'>修改</button>"
                + "<button type='button' class='btn btn-warning' data-dismiss='modal' onclick='delMsg(").append(msg.getId()).append(",\"").append(escapeJs(msg.getTitle())).append("\");'>删除</button> ");
        }
        dll.append("<button type='button' class='btn btn-primary' data-dismiss='modal'>知道了</button>"
                + "  </div>  ");

        return dll.toString();
    }

  // Builds the notification panel: a hidden div holding the id of the "通知消息" folder, the newest
  // message as a highlighted block, the rest as a linked list, and a toolbar.
  public String getAllMsg(JdbcBase base, User user, int top) throws Exception {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日yy年");
        File tzf = FileDao.findFolderByName(base, "通知消息");
        // When the folder is absent it is added as a "sys" folder and looked up again. That second
        // lookup must return it, because its id is read right after.
        if (tzf == null) {//没此文件夹
            long time = System.currentTimeMillis();
            Date date = new Date(time);
            FileDao.add(base, new File(0, 0, "", "", "文件夹", "通知消息", "", "", "sys", date));
            tzf = FileDao.findFolderByName(base, "通知消息");

        }
        StringBuilder dll = new StringBuilder("<div id=\"mymsgpid\" style=\"display: none;\">" + tzf.getId() + "</div>");
        List<Msg> msglist = null;
        if (top > 0) {
            msglist = MsgDao.getAllOrderbyTime(base, top, user.getFirstStrategy(base, "通知消息",myString.authorityQueryName()));
        } else {
            msglist = MsgDao.getAllOrderbyTime(base, user.getFirstStrategy(base, "通知消息",myString.authorityQueryName()));
        }
        // The list comes back ordered by time, and element 0 is the one featured.
        if (msglist != null && msglist.size() > 0) {
            Msg msg = msglist.get(0);
            String txt = msg.getContent();
            int pl = 30;
            // Content longer than pl characters is cut: 45 characters become the first 30 plus "
            // ...", while 30 or fewer are shown whole. The title attribute carries the message id
            // that doMyInfo is given.
            dll.append("<div class='jumbotron alert-warning'><h2>").append(escapeHtml(msg.getTitle())).append("<span class='badge progress-bar-danger'>").append(dateFormat.format(msg.getCreatetime())).append("</span></h2><p>").append(escapeHtml(txt.length() > pl ? txt.substring(0, pl) + " ..." : txt)).append("</p>"
                    + "<p><a class='btn btn-primary btn-lg' href='#' title='").append(msg.getId()).append("' role='button' onclick=\"doMyInfo(this);\">了解详情</a></p></div> ");
            dll.append("<div><ul class='list-group '>");
            // Removing the featured message changes the list MsgDao returned, so that list must be
            // modifiable. The loop below then covers only the remaining messages.
            msglist.remove(0);
            msglist.forEach((msg2) -> {
                dll.append("<li class='list-group-item related-msg-link'><a href='javascript:;' title='").append(msg2.getId()).append("' onclick=\"doMyInfo(this);\">").append(escapeHtml(msg2.getTitle())).append("</a><span class='exp-normal'>").append(dateFormat.format(msg2.getCreatetime())).append("</span></li>");
            });
            dll.append("</ul> </div>");

        } else {
            // With no messages the panel keeps the same block and list structure, just empty.
            dll.append("<div class='jumbotron alert-warning'><h2>通知消息</h2><p></p></div>");
            dll.append("<div><ul class='list-group '>");
            dll.append("</ul></div>");
        }
        dll.append("<div class='mytools pull-right'>"
                + "<ul class='nav nav-pills'>"
                + "<li role='presentation' class=''><a onclick=\"refreshMessage();\"><i class='glyphicon glyphicon-refresh'></i> 刷新</a></li>"
                + "<li role='presentation' class=''><a href='#oldmessage' data-toggle='collapse' onclick=\"refreshOldMessage();\"><i class='glyphicon glyphicon-search'></i> 更多</a></li>");
        // The add entry comes from getAdd and may be an empty string.
        dll.append(getAdd(base)).append("</ul></div>");

        return dll.toString();
    }

   // Returns the toolbar item for adding a message. It returns an empty string when the user held
   // by base lacks the add permission or when the check throws. The check asks base.getUser(), not
   // the session user the other methods receive.
   public String getAdd(JdbcBase base) {
        try{
        if (!base.getUser().havePermit(base, "通知消息",myString.authorityAddName())) {
            return "";
        }
        }catch(Exception e){
              return "";
        }
        return "<li role='presentation' class=''><a href='#newmessage' id='mymsgadd' data-toggle='collapse' onclick=\"topmsg();\"><i class='glyphicon glyphicon-plus'></i> 增加</a></li>";

    }

    // Replaces the five HTML-significant characters with entities, e.g. a<b&"c" becomes
    // a&lt;b&amp;&quot;c&quot;. String.valueOf turns null into the text "null".
    private static String escapeHtml(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // Prepares text for a quoted JavaScript string. A backslash is doubled. Control characters,
    // both quote kinds, <, >, & and the two Unicode line and paragraph separators become
    // six-character escapes with four lowercase hex digits, so the apostrophe in It's becomes the
    // escape for code 0x27. Escaping <, > and & also keeps the HTML parser of an enclosing
    // attribute or script from altering the value.
    private static String escapeJs(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c < 0x20 || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c == (char) 0x2028 || c == (char) 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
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
        // Any exception from processRequest, such as bad numeric parameters or DAO failures, is
        // caught and dropped, so the client sees only what was written before it.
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
        // Same handling as doGet: exceptions are dropped.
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
