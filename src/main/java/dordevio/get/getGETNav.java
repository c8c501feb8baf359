/*
 * Renders HTML fragments for a navigation page: a tile grid of the enabled tree nodes under a
 * parent id, shared and personal link bookmarks, per-user form bookmarks, and a breadcrumb path.
 * processRequest reads the logged-in User and the JdbcBase from the existing session, chooses one
 * of three outputs from the model parameter, and concatenates the strings returned by the helper
 * methods. Each tile, bookmark and mark builder has a "classic" variant that uses grid column
 * wrappers, and a second variant that uses the unit's navstyle value as a CSS class; small switch
 * dispatchers pick between them. getHead supplies the add-bookmark form and the inline JavaScript
 * that the generated links call, which posts to addSvn, delSvn and queryFiles. escapeHtml,
 * escapeJs and escapeUrl are applied according to where a value lands: markup text, a quoted
 * script argument, or an href/src attribute.
 */
package dordevio.get;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.DbDao;
import dordevio.dao.GETabletreeDao;
import dordevio.dao.SvnDao;
import dordevio.dao.UserDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.BookMarks;
import dordevio.getable.BookMarksComparator;
import dordevio.getable.GETabletree;
import dordevio.getable.Svn;
import dordevio.oa.User;
import dordevio.tool.InfoUtils;
import dordevio.tool.myMD5;

import net.sf.json.JSONObject;

/**
 * Maps the servlet to /getGETNav. GET and POST both go through processRequest. The response is an
 * HTML fragment with no html or body element, and it is written as UTF-8 text/html.
 */
@WebServlet(name = "getGETNav", urlPatterns = {"/getGETNav"})
public class getGETNav extends HttpServlet {   
    // Reads these request parameters: model selects the output ("Nav", "BookMarks" or
    // "getNavPath"); pid is the tree node whose children and shared marks are shown; title is read
    // for the breadcrumb only; apptoken and appvid are forwarded to the tile permission checks. A
    // missing or unrecognised model writes an empty body.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, Exception {
        response.setContentType("text/html;charset=UTF-8");
        final PrintWriter out = response.getWriter();
        // Passing false means no new session is created. When no session exists, user and base
        // stay null and the request is answered with the re-login text below.
        HttpSession session = request.getSession(false);
        try {
            User user = null;
            JdbcBase base = null;
            if(session!=null){
               user = (User) session.getAttribute("user");
               base = (JdbcBase)session.getAttribute("base");
            }
            // A request counts as logged in only when the session holds both a JdbcBase and a User
            // with a non-empty name. Otherwise the myString.loginAgain() text is written and
            // nothing else. The catch block below checks for that same text.
            if (base==null||user == null||"".equals(user.getName())) {
                out.print( myString.loginAgain());
                return;
            }            
            // When the admin account is logged in and the base returns false from adminCanNav(),
            // the response body is empty.
            if(user.getName().equals(myString.adminUserName())&&!base.adminCanNav()){
                return;
            }
            String pid = request.getParameter("pid");
            String model = request.getParameter("model");
            String title = request.getParameter("title");
            StringBuilder html = new StringBuilder("");           
            String apptoken, appvid;
            // The unit's navstyle property picks the renderer in every dispatcher. "classic"
            // selects the grid variants. Any other value selects the other variants and is
            // inserted as a CSS class on each tile. A null value throws from the String switch in
            // the dispatchers, and that exception ends in the catch below.
            String str = base.getUnitPropInfo("navstyle");      
            apptoken = request.getParameter("apptoken");
            appvid = request.getParameter("appvid");
            // With no model parameter the switch is skipped and an empty string is printed.
            if(null!=model)
               switch (model) {   
                // "Nav" output: an empty ribbon span, the header with this pid, then the children
                // of pid as tiles, followed by the shared link marks stored under the same pid.
                // Everything sits inside one mynavbar div.
                case "Nav":
                    html.append("<div class='container'>")
                        .append("<div class='row page mypad' >")
                        .append("<div class='wrap'>    <span id='mynavname' class='ribbon5'></span></div>")
                        .append(getHead(base, user, pid))
                        .append("<div class='mynavbar fadein'>")
                        .append(getTileModel(base, user, pid, str, apptoken, appvid))
                        .append(getCommonNavMarks(base, user, pid, str))
                        .append("</div></div></div>");
                    break;
                // "BookMarks" output passes a null pid to getHead, which puts the header in
                // personal mode: the confirm button calls addSelfFav, and permitted users also get
                // a user picker. The per-user form bookmarks are followed by the user's own link
                // marks.
                case "BookMarks":                    
                    html.append("<div class='container'>")
                        .append("<div class='row page mypad' >")
                        .append("<div class='wrap'>    <span id='mynavname' class='ribbon6'>收藏</span></div>")
                        .append(getHead(base, user, null))
                        .append("<div class='mynavbar fadein'>")
                        .append(getBookMarks(base, user, str))
                        .append(getSelfNavMarks(base, user, str))
                        .append("</div></div></div>");
                    break;  
                // Returns bare <li> items for a breadcrumb list, with no surrounding container.
                case "getNavPath":
                    html.append(getNavPath(base, pid, title, user));
                    break;
            }
            out.print(html.toString());  
        } catch (Exception ex) {
            // The exception text is passed through InfoUtils.parseErrInfo. When the result
            // contains the re-login marker, the user attribute is removed and the session is
            // invalidated, so the next request fails the login check above. The parsed text is
            // written as the response in every case.
            String err = InfoUtils.parseErrInfo(ex.toString());
            if(err.contains(myString.loginAgain())&&session!=null){
                session.removeAttribute("user");
                session.invalidate();                
            }
            out.print(err);
        }
    }
    
    // Builds the header: a "+" toggle, a hidden add form with icon chooser, and the shared script
    // block. A null pid means personal bookmarks. A non-null pid means shared marks for that tree
    // node. Any exception yields an empty string, which also drops the script.
    private String getHead(JdbcBase base, User user, String pid) {
        try {
            String addstr = "";            
            // Permission to add or delete shared marks requires either edit authority on
            // myString.modelName() or administrator status.
            boolean havePermi = user.havePermit(base, myString.modelName(), myString.authorityEditName())||user.isAdministrator(base);          
            // The "+" toggle is shown on the personal page for every user. On a node page it is
            // shown only to users with the permission above.
            if(pid==null||havePermi){
                addstr += "<a class='navshadow' style='font-size:20px;' href='javascript:;' title='功能收藏'"
                        + " onclick=\"displayDiv('addfavnav');\"> +</a>";
            }
            // Worked cases. pid null with user id 7 gives addSelfFav(7). pid "" with permission
            // becomes "0" and gives addFavNav('0'), which matches the "0" used when marks are
            // queried. pid "5" without permission leaves funcname empty, so the confirm button's
            // onclick is just ";".
            String funcname = "";
            if(pid==null)funcname = "addSelfFav(" + user.getId() + ")";
            if(pid!=null&&havePermi){
                if(pid.equals(""))pid = "0";
                funcname ="addFavNav('" + escapeJs(pid) + "')";
            }
            StringBuilder dll = new StringBuilder("<div id='olnavhead'>");
            dll.append("<div>").append(addstr).append("</div>");   
            dll.append("</div>");            
            dll.append("<div id='addfavnav' class='fadein' style='display:none'>");          
            dll.append("<div class='modal-footer'>  ");
            // The user picker appears only on the personal page and only for permitted users. It
            // lets one confirm click add the same link mark for several users.
            if(havePermi&&pid==null){
                dll.append("<select class='btn btn-default pull-left'  id='userselect'>");
                dll.append("<option value=''></option>");
                    // The list is limited by the current user's first strategy for "用户" with query
                    // authority. Its values are user ids and its texts are user names.
                    List<User> userlist = UserDao.getAll(base, user.getFirstStrategy(base, "用户", myString.authorityQueryName()));
                    for(User usr:userlist){
                        // The admin account is never offered as a recipient.
                        if(!usr.getName().equals(myString.adminUserName())){//is not admin
                            dll.append("<option value='").append(usr.getId()).append("'>").append(usr.getName()).append("</option>");
                        }
                    }                
                dll.append("</select>  ");
            }
            dll.append("<button type='button' class='btn btn-default pull-left' data-dismiss='modal' onclick=\"displayDiv('addfavnav');\">取消</button>  ");
            dll.append("<button type='button' class='btn btn-success pull-left' onclick=\"").append(funcname).append(";\">确认</button>  ");
            dll.append("&nbsp;&nbsp;&nbsp;<div id='tonames' style='text-align: left;'></div>")
                .append("<div role='group' class='btn-group' style='margin-right: 30px;'>")
                .append("<span style='' class='input-group-addon onlymain'><label><input id='myopenatlocal' type='checkbox' aria-label='...'>&nbsp;在本窗口打开</label></span>")
                .append("</div>")
                .append("<button type='button' class='btn btn-info' onclick='showSelIcon();'>更换图标</button>")
                .append("<img id='mynavicon' class='' src='img/note.png' width='40' ></img>")
                .append("<label>要求尺寸：40 X 40</label>  </div>");
            // The URL field is capped at 200 characters and the title at 30 by maxlength. These
            // limits apply in the browser only.
            dll.append("<div class=''><form><div class=''><div class='input-group'><span class='input-group-addon'>功能链接</span><input id='funchttp' class='form-control' placeholder='...' maxlength='200' type='text'/></div></div>")
                .append("<div class=''><div class='input-group'><span class='input-group-addon'>显示标题</span><input id='functitle' class='form-control' placeholder='...' maxlength='30' type='text'/></div></div></form></div>");
            dll.append("</div>");
            // The script is emitted under the same condition as the "+" toggle, so the functions
            // it defines are available exactly when the toggle is shown.
            if(pid==null||havePermi){
                dll.append("<script type='text/javascript'>");
                // Arguments take precedence over the form fields. The quick-favorite links on
                // tiles call addSelfFav with a title, URL and icon, while the form's confirm
                // button passes only the user id. Title and URL are required. When no recipients
                // were picked, the caller's own id is pushed, so at least one mark is always sent.
                dll.append("function addSelfFav(uid,title,http,img){var svn={};svn.name=title||$('#functitle').val();svn.content={};svn.content.http=http||$('#funchttp').val();svn.content.title=title||$('#functitle').val();svn.content.openatlocal=$('#myopenatlocal').is(':checked');svn.content.img=img||$('#mynavicon').attr('src');svn.type='导航书签';if(svn.name==''||svn.content.http==''){myAlert('标题和链接必填!');return;}if(tonames.userids.length<1){tonames.userids.push(uid);}continueAdd(tonames,svn,1,tonames.userids.length)}");
                // Posts one mark per recipient, one after another. idx is 1-based. With three
                // picked users the calls run idx 1, 2, 3, each starting only after the previous
                // reply is 'ok', and the page reloads after the third. The first non-ok reply
                // stops the chain and shows its message. searchid is rewritten on the same object
                // as 'uid.'+id+name for each user.
                dll.append("function continueAdd(tonames,svn,idx,max){svn.searchid='uid.'+tonames.userids[idx-1]+svn.name;$.post('addSvn',{svn:JSON.stringify(svn)},function(result){var res = JSON.parse(result);if(res.msg==='ok'){   if(idx<max){continueAdd(tonames,svn,idx+1,max)}else{window.location.reload();}}else{myAlert(res.msg);}}); }");
                // A shared mark's searchid is 'pid.'+pid+title. getCommonNavMarks* look records up
                // by that prefix.
                dll.append("function addFavNav(pid){var svn={};svn.name=$('#functitle').val();svn.content={};svn.content.http=$('#funchttp').val();svn.content.title=$('#functitle').val();svn.content.openatlocal=$('#myopenatlocal').is(':checked');svn.content.img=$('#mynavicon').attr('src');svn.searchid='pid.'+pid+svn.name;svn.type='导航书签';$.post('addSvn',{svn:JSON.stringify(svn)},function(result){var res = JSON.parse(result);if(res.msg==='ok'){   window.location.reload();}else{myAlert(res.msg);}}); }");
                // Deletes a link mark. The arguments are the record type, its searchid, its
                // version, and the digest that the mark builders compute; the digest is sent in
                // the pid field.
                dll.append("function delNavMarks(type,sid,vid,pid){Ewin.confirm({title:' 注意', message: '确实要删除收藏吗？' }).on(function (e) {if (!e) {return;}var svn={};svn.type=type;svn.sid=sid;svn.vid=vid;svn.pid=pid;svn.mode='delnavmark';$.post('delSvn',{svn:JSON.stringify(svn)},function(result){var res = JSON.parse(result);if(res.msg==='ok'){   window.location.reload();}else{myAlert(res.msg);}}); }); }");
                // Deletes a form bookmark by its tid. The delete mode tells delSvn which kind of
                // record to remove.
                dll.append("function delBookMark(tid){Ewin.confirm({title:' 注意', message: '确实要删除收藏吗？' }).on(function (e) {if (!e) {return;}var svn={};svn.tid=tid;svn.mode='delbookmark';$.post('delSvn',{svn:JSON.stringify(svn)},function(result){var res = JSON.parse(result);if(res.msg==='ok'){   window.location.reload();}else{myAlert(res.msg);}}); }); }");
                dll.append("function uploadIcon(){$('#upoafile').fileinput('upload'); }");
                // Fetches the icon list from queryFiles, builds one clickable image per icon with
                // the file name (without extension) as tooltip, and opens the icon modal. Clicking
                // an image calls selecticon.
                dll.append("function showSelIcon(){$.post('queryFiles',{case:'geticons'},function(result){var res = JSON.parse(result);if((res['msg'])==='ok'){        var html='';html+=\"<div class='row'>\";res.iconlist.forEach(function(icon){var fn=icon.split('/').pop().split('.'); html+=      \"<a href='javascript:;'>\"; html+=          \"<img class='imgborder' src='\"+icon+\"' data-toggle='tooltip' data-placement='left' title='\"+fn[0]+\"' onclick=\\\"selecticon('\"+icon+\"');\\\">\"; html+=      \"</a>\";});html+=\"</div>\";$('#myIcons').html(html);}}); $('#myModalIcons').modal('show');}");
                // The chosen icon is stored only in the #mynavicon src. addSelfFav and addFavNav
                // read it from there.
                dll.append("function selecticon(icon){$('#mynavicon').attr('src',icon);$('#myModalIcons').modal('hide');}");
                dll.append("function setIconFileUrl(){var url='FileUpload?case=uploadicon&tid=nav';$('#upoafile').fileinput('refresh',{'uploadUrl':url});}");
                // Right-clicking a tile (.getnav) or a mark (.selfnav) clears any open menu and
                // opens showNavMenu. Returning false suppresses the browser's own menu.
                dll.append("$('.getnav').contextmenu(function(e) {$('.rightmenu').remove();showNavMenu(this,e);return false;   });");
                dll.append("$('.selfnav').contextmenu(function(e) {$('.rightmenu').remove();showNavMenu(this,e);return false;   });");
                // Any click or right-click elsewhere on the document closes an open .rightmenu.
                dll.append("document.documentElement.onclick=function () {$('.rightmenu').remove();};");
                dll.append("document.documentElement.oncontextmenu=function (e) {$('.rightmenu').remove();};");
                // tonames.userids is page-level state. The picker's change handler fills it and
                // addSelfFav reads it.
                dll.append("var tonames={};tonames.userids=[];");
                // Ignores the blank option and any name already shown in #tonames, so picking the
                // same user twice adds the id once. Names are shown comma-separated.
                dll.append("$('#userselect').change(function(){var name=$('#userselect').find('option:selected').text();var uid=$('#userselect').val();var tolabel=$('#tonames').html();if(uid==''||tolabel.indexOf(name)>-1){return;}$('#tonames').html((tolabel?tolabel+',':'')+name);tonames.userids.push(uid);});");
                dll.append("</script>");
            }
            return dll.toString();           
        } catch (Exception e) {           
            return "";
        }
    }
    
    // Dispatches tile rendering on the navstyle value. "classic" uses column grid markup; anything
    // else uses the style as a CSS class.
    private String getTileModel(JdbcBase base, User user, String pid, String style, String apptoken, String appvid){
        switch(style){
            case "classic":return getTileModelClassic(base, user, pid, apptoken, appvid);
            default:return getTileModelBright(base, user, pid, style, apptoken, appvid);
        }
    }

    // Builds the breadcrumb from tid up to the root. Each lookup uses query authority for this
    // user, and the walk stops when getGetable returns null. Only "目录" nodes are listed; other
    // node types are stepped over but still followed to their parent.
    private String getNavPath(JdbcBase base, String tid, String title, User user) throws Exception{
        StringBuilder path = new StringBuilder("");
        GETabletree get = base.getGetable(tid, myString.authorityQueryName(), user);
        List<String> names = new ArrayList<>();
        List<String> tids = new ArrayList<>();
        // Collection runs from child to root. Example: tid 9 (a non-"目录" node) → parent 5 ("目录" A)
        // → parent 2 ("目录" B) → null leaves names [A, B] and tids [5, 2].
        while(get!=null){
            if(get.getType().equals("目录")){
                names.add(get.getName());
                tids.add(get.getId());
            }
            get = base.getGetable(get.getParentid(), myString.authorityQueryName(), user);
        }
        // The root link depends on the title. "收藏" returns to the bookmarks view; any other title,
        // including null, returns to the home "Nav" view with a null pid.
        if("收藏".equals(title)){
            path.append("<li><a href='#' onclick=\"getNavBar(null,'BookMarks','收藏');\">收藏</a></li>");
        }else{
            path.append("<li><a href='#' onclick=\"getNavBar(null,'Nav','首页');\">首页</a></li>");
        }
        // Iterating backwards puts the root-most directory first. The example above yields the
        // home link, then B (id 2), then A (id 5). The name is JS-escaped inside the onclick and
        // HTML-escaped as the link text.
        for(int i = names.size()-1;i>=0;i--){
            path.append("<li><a href='#' onclick=\"getNavBar('").append(tids.get(i)).append("','Nav','").append(escapeJs(names.get(i))).append("');\">")
                    .append(escapeHtml(names.get(i))).append("</a></li>");
        }
        return path.toString();
    }

    // Dispatches form-bookmark rendering on the navstyle value.
    private String getBookMarks(JdbcBase base, User user, String style) throws Exception{
        switch(style){
            case "classic":return getBookMarksClassic(base, user);
            default:return getBookMarksBright(base, user, style);
        }
    }
    // Dispatches shared link-mark rendering for a tree node on the navstyle value.
    private String getCommonNavMarks(JdbcBase base, User user, String pid, String style) throws Exception{
        switch(style){
            case "classic":return getCommonNavMarksClassic(base, user, pid);
            default:return getCommonNavMarksBright(base, user, pid, style);
        }
    }
    // Dispatches the current user's own link marks on the navstyle value.
    private String getSelfNavMarks(JdbcBase base, User user, String style) throws Exception{
        switch(style){
            case "classic":return getSelfNavMarksClassic(base, user);
            default:return getSelfNavMarksBright(base, user, style);
        }
    }
    
    
    // Renders one tile per enabled child of pid, with the style as CSS class. Tiles for files,
    // pages and table lists also carry a hidden quick-favorite link. Any exception discards all
    // tiles built so far and returns an empty string.
    private String getTileModelBright(JdbcBase base, User user, String pid, String style, String apptoken, String appvid) {
        StringBuilder dll = new StringBuilder("");
        try {
            // Loads the children of pid whose state is "启用". A null or empty list produces no
            // tiles.
            List<GETabletree> gelist = GETabletreeDao.getAllbyByPid(base,pid, "启用");
            if (gelist != null && !gelist.isEmpty()) {
                for (GETabletree ge : gelist) {
                    StringBuilder href = new StringBuilder("");
                    String type = ge.getType();
                    // The node's own icon wins. Otherwise "目录" nodes get the folder image, and
                    // other nodes get note.png or outnote.png depending on whether their dbid
                    // equals DbDao.getBaseDbid().
                    String img = ge.findGETicon();
                    if(img.equals("")){
                        if (type.equals("目录")) {
                            img = "img/floderl.png";
                        } else {
                            img = ge.getDbid().equals(DbDao.getBaseDbid())?"img/note.png":"img/outnote.png";
                        }
                    }
                    // Only four node types produce output. Any other type leaves href empty, so
                    // nothing is appended for that node.
                    switch (type) {
                        case "FTL":
                            // The node is reloaded through getGetable with query authority before
                            // the permission and isNavigate checks. The icon chosen above still
                            // comes from the list entry.
                            ge = base.getGetable(ge.getId(), myString.authorityQueryName(), user);
                            // Shown only when the user has query permission for this node under
                            // the given apptoken/appvid and the node is flagged for navigation.
                            if (base.havePermit(user, ge, myString.authorityQueryName(), apptoken, appvid) && ge.isNavigate()) {
                                href.append("<a class='nava getnav' href='s?p=").append(ge.getId()).append("' target='_blank'>")
                                        .append("<div class='navcontent ").append(style).append("'>")
                                        .append("<img src='").append(img).append("' width='40' height='40'  alt='>>'/>")
                                        .append("<p>").append(escapeHtml(ge.getBiastitle())).append("</p></div></a>")
                                        .append("<div class='nodisplay addnavlink'>")
                                        .append("<a class='addnavlink' href='javascript:;' onclick=\"addSelfFav(")
                                        .append(user.getId()).append(",'").append(escapeJs(ge.getBiastitle())).append("','s?p=").append(ge.getId()).append("','").append(img).append("');\">快捷收藏</a>")
                                        .append("</div>");
                            }
                            break;
                        case "HTML":
                            ge = base.getGetable(ge.getId(), myString.authorityQueryName(), user);
                            if (base.havePermit(user, ge, myString.authorityQueryName(), apptoken, appvid) && ge.isNavigate()) {
                                href.append("<a class='nava getnav' href='s?p=").append(ge.getId()).append("' target='_blank'>")
                                        .append("<div class='navcontent ").append(style).append("'>")
                                        .append("<img src='").append(img).append("' width='40' height='40'  alt='>>'/>")
                                        .append("<p>").append(escapeHtml(ge.getBiastitle())).append("</p></div></a>")
                                        .append("<div class='nodisplay addnavlink'>")
                                        .append("<a class='addnavlink' href='javascript:;' onclick=\"addSelfFav(")
                                        .append(user.getId()).append(",'").append(escapeJs(ge.getBiastitle())).append("','s?p=").append(ge.getId()).append("','").append(img).append("');\">快捷收藏</a>")
                                        .append("</div>");
                            }
                            break;
                        case "主表":
                            ge = base.getGetable(ge.getId(), myString.authorityQueryName(), user);
                            // isNavNew switches a "主表" tile between a new-entry form (gebill.html
                            // with bid=0), which requires add authority and has no quick-favorite
                            // link, and the list page (gebills.html), which requires query
                            // authority.
                            if (ge.isNavNew()) {
                                if (base.havePermit(user, ge, myString.authorityAddName(), apptoken, appvid) && ge.isNavigate()) {
                                    // The title is URL-encoded twice, so the target page must
                                    // decode twice. Example: "a b" becomes "a+b" and then "a%2Bb".
                                    href.append("<a class='nava ' href='gebill.html?tid=").append(ge.getId()).append("&bid=0&title=")
                                        .append(URLEncoder.encode(URLEncoder.encode(ge.getBiastitle(), "utf-8"), "utf-8")).append("' target='_blank'>")
                                        .append("<div class='navcontent ").append(style).append("'>")
                                        .append("<img src='").append(img).append("' width='40' height='40'  alt='>>'/>")
                                        .append("<p>").append(escapeHtml(ge.getBiastitle())).append("</p></div></a>");
                                }
                            } else {
                                // Besides the permission and navigation checks, a table named
                                // "系统变量" never gets a list tile.
                                if (base.havePermit(user, ge, myString.authorityQueryName(), apptoken, appvid) && ge.isNavigate()
                                        && !ge.getName().equals("系统变量")) {
                                    href.append("<a class='nava getnav' href='gebills.html?tid=").append(ge.getId()).append("&title=")
                                        .append(URLEncoder.encode(URLEncoder.encode(ge.getBiastitle(), "utf-8"), "utf-8")).append("' target='_blank'>")
                                        .append("<div class='navcontent ").append(style).append("'>")
                                        .append("<img src='").append(img).append("' width='40' height='40'  alt='>>'/>")
                                        .append("<p>").append(escapeHtml(ge.getBiastitle())).append("</p></div></a>")
                                        .append("<div class='nodisplay addnavlink'>")
                                        .append("<a class='addnavlink' href='javascript:;' onclick=\"addSelfFav(")
                                        .append(user.getId()).append(",'").append(escapeJs(ge.getBiastitle())).append("','gebills.html?tid=").append(ge.getId()).append("&title=")
                                        .append(URLEncoder.encode(URLEncoder.encode(ge.getBiastitle(), "utf-8"), "utf-8"))
                                        .append("','").append(img).append("');\">快捷收藏</a>")
                                        .append("</div>");
                                }
                            }
                            break;
                        case "目录":
                            // Directories use base.getPermit with the node id instead of the
                            // authority-based havePermit check.
                            if (base.getPermit(user, ge.getId())) {
                                // Directory tiles have no href. Clicking calls getNavBar with the
                                // node id, "Nav" and the JS-escaped name to load the next level.
                                href.append("<a class='nava ' onclick=\"getNavBar('").append(ge.getId()).append("','Nav','").append(escapeJs(ge.getName())).append("')\">")
                                        .append("<div class='navcontent ").append(style).append("'>")
                                        .append("<img src='").append(img).append("' width='40' height='40' alt='>>'/>")
                                        .append("<p>").append(escapeHtml(ge.getName())).append("</p></div></a>");
                            }
                            break;
                    }
                    // Appending an empty builder for a skipped node is harmless, so denied or
                    // unknown nodes simply vanish.
                    dll.append(href);
                }
            }
            return dll.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // Reads the latest "用户书签" record for this user. Its addbill object maps a table id to {cnt,
    // name, iconid, geticon?, navnew?, openatlocal?}, and the method renders one tile per entry
    // with a delete link. The lookup runs before the try, so its exceptions propagate, while
    // parsing and rendering failures return an empty string.
    private String getBookMarksBright(JdbcBase base, User user, String style) throws Exception {
        String type = "用户书签";
        // The user id is turned into a string key by concatenation with "".
        Svn svn = SvnDao.findLastOne(base, user.getId() + "", type);
        StringBuilder html = new StringBuilder("");
        try {
            if (svn != null) {
                JSONObject jo = JSONObject.fromObject(svn.getContent());
                if (jo.containsKey("addbill")) {
                    JSONObject jadd = jo.getJSONObject("addbill");
                    if (jadd != null && !jadd.isEmpty()) {
                        // Entries are ordered by BookMarksComparator. Because this is a TreeSet,
                        // two entries that the comparator rates equal collapse into one tile.
                        TreeSet<BookMarks> ts = new TreeSet<>(new BookMarksComparator());
                        for (Object o : jadd.keySet()) {
                            String tid = o.toString();
                            JSONObject oo = jadd.getJSONObject(tid);
                            // Entries without cnt are skipped. The optional keys default to "" for
                            // geticon and false for navnew and openatlocal.
                            if (oo != null && oo.containsKey("cnt")) {
                                ts.add(new BookMarks(
                                        oo.getInt("cnt"),
                                        tid,
                                        oo.getString("name"),
                                        oo.getInt("iconid"),
                                        oo.containsKey("geticon")?oo.getString("geticon"):"",
                                        oo.containsKey("navnew")?oo.getBoolean("navnew"):false,
                                        oo.containsKey("openatlocal")?oo.getBoolean("openatlocal"):false));
                            }
                        }
                        for (Iterator<BookMarks> i = ts.iterator(); i.hasNext();) {
                            BookMarks bmk = i.next();
                            String target = "_blank";
                            // An empty target opens the link in the current window. _blank opens a
                            // new one.
                            if (bmk.isbOpenAtLocal()) {
                                target = "";
                            }
                            // The delete link uses the raw tid inside a single-quoted JS argument.
                            String delstr = "<a class='delnavlink' href='javascript:;' onclick=\"delBookMark('"+bmk.getTid()+"');\">删除收藏</a>";
                            String img = bmk.getGeticon();
                            // Without a stored icon, an iconid above 0 selects outnote.png and 0
                            // or below selects note.png.
                            if(img.equals("")){
                                img = bmk.getIconid()>0?"img/outnote.png":"img/note.png";
                            }
                            StringBuilder href = new StringBuilder("");
                            // navnew bookmarks open a new-entry form (gebill.html, bid=0). Others
                            // open the list page. Both titles are double URL-encoded as in the
                            // tiles.
                            if(bmk.isNavNew()){
                                href.append("<a class='nava selfnav' href='gebill.html?tid=").append(bmk.getTid()).append("&bid=0&title=")
                                    .append(URLEncoder.encode(URLEncoder.encode(bmk.getTname(),"utf-8"),"utf-8"))
                                    .append("' target='").append(target).append("'>")
                                    .append("<div class='navcontent ").append(style).append("'>")
                                    .append("<img src='").append(img).append("' width='40' height='40'  alt='>>'/>")
                                    .append("<p>").append(escapeHtml(bmk.getTname())).append("</p></div></a>")
                                    .append("<div class='nodisplay delnavlink'>")
                                    .append(delstr)
                                    .append("</div>");
                            }else{
                                href.append("<a class='nava selfnav' href='gebills.html?tid=").append(bmk.getTid()).append("&title=")
                                    .append(URLEncoder.encode(URLEncoder.encode(bmk.getTname(),"utf-8"),"utf-8"))
                                    .append("' target='").append(target).append("'>")
                                    .append("<div class='navcontent ").append(style).append("'>")
                                    .append("<img src='").append(img).append("' width='40' height='40' alt='>>'/>")
                                    .append("<p>").append(escapeHtml(bmk.getTname())).append("</p></div></a>")
                                    .append("<div class='nodisplay delnavlink'>")
                                    .append(delstr)
                                    .append("</div>");
                            }
                            html.append(href);
                        }
                    }
                }
            }
            return html.toString();
        } catch (Exception ex) {
            return "";
        }
    }
    // Renders the shared link marks stored for a tree node. Records are "导航书签" Svn rows whose
    // searchid starts with "pid."+pid. The delete link appears only for users with edit authority
    // on the model or administrators.
    private String getCommonNavMarksBright(JdbcBase base, User user, String pid, String style) throws Exception {        
        String type = "导航书签";
        // An empty pid is stored under "0" by addFavNav, so it is mapped the same way here. pid
        // must be non-null for this call.
        if(pid.equals("")){
            pid = "0";
        }
        // The search id is used as a LIKE pattern. For pid "12" the pattern is "pid.12%".
        List<Svn> svnlst = SvnDao.findAllBylike(base, "pid." + pid + "%", type);
        StringBuilder html = new StringBuilder("");
        try {           
            if (svnlst != null && !svnlst.isEmpty()) {
                for (Svn svn : svnlst) {
                    // Each record's content is parsed as JSON. A content that fails to parse ends
                    // the loop and the method returns an empty string.
                    JSONObject jo = JSONObject.fromObject(svn.getContent());
                    String http, title = "", img = "img/note.png", target = "_blank";
                    // Records without an http key are ignored. title defaults to "", img to
                    // note.png, and target to a new window.
                    if(jo.containsKey("http")){
                        String delstr = "";
                        if(user.havePermit(base, myString.modelName(), myString.authorityEditName())||user.isAdministrator(base)){
                            // The last delNavMarks argument is myMD5.EncoderByMd5 over searchid,
                            // version, user id and myMD5.getSolt(), concatenated in that order.
                            // Type and searchid are JS-escaped because they sit inside quoted
                            // arguments in a double-quoted attribute.
                            delstr = "<a class='delnavlink ' href='javascript:;' onclick=\"delNavMarks('"
                                    + escapeJs(svn.getType())+"','"+escapeJs(svn.getSearchid())+"'," + svn.getVersion()+",'"
                                + myMD5.EncoderByMd5(svn.getSearchid() + svn.getVersion() + user.getId() + myMD5.getSolt()) + "');\">删除收藏</a>";
                        }
                        http = jo.getString("http");
                        if(jo.containsKey("title")) title = jo.getString("title");
                        if(jo.containsKey("img"))img=jo.getString("img");
                        // openatlocal true clears the target, so the link opens in the same
                        // window. Missing or false keeps _blank.
                        if(jo.containsKey("openatlocal")){
                            if(jo.getBoolean("openatlocal")){//local
                                target = "";
                            }
                        }
                        StringBuilder href = new StringBuilder("");
                        // http and img go through escapeUrl, which turns javascript: and vbscript:
                        // URLs into "#". The title is HTML-escaped.
                        href.append("<a class='nava selfnav' href='").append(escapeUrl(http)).append("' target='").append(target).append("'>")
                                    .append("<div class='navcontent ").append(style).append("'>")
                                    .append("<img src='").append(escapeUrl(img)).append("' width='40' height='40' alt='>>'/>")
                                    .append("<p>").append(escapeHtml(title)).append("</p></div></a>")
                                    .append("<div class='nodisplay delnavlink'>")
                                    .append(delstr)
                                    .append("</div>");
                            html.append(href);
                    }
                }
            }
            return html.toString();
        } catch (Exception ex) {            
            return "";
        }       
    }
    // Same rendering as the shared marks, but the records are the current user's ("uid."+id
    // prefix), and the delete link is always included.
    private String getSelfNavMarksBright(JdbcBase base, User user, String style) throws Exception {
        String type = "导航书签";
        // For user id 7 the LIKE pattern is "uid.7%". continueAdd writes these records as
        // 'uid.'+id+title.
        List<Svn> svnlst = SvnDao.findAllBylike(base, "uid." + user.getId() + "%", type);
        StringBuilder html = new StringBuilder("");
        try {
            if (svnlst != null && !svnlst.isEmpty()) {
                for (Svn svn : svnlst) {
                    // As with the shared marks, one unparsable content makes the method return an
                    // empty string.
                    JSONObject jo = JSONObject.fromObject(svn.getContent());
                    String http, title = "", img = "img/note.png", target = "_blank";
                    if(jo.containsKey("http")){
                        String delstr = "<a class='delnavlink ' href='javascript:;' onclick=\"delNavMarks('"
                                + escapeJs(svn.getType())+"','"+escapeJs(svn.getSearchid())+"'," + svn.getVersion()+",'"
                                + myMD5.EncoderByMd5(svn.getSearchid() + svn.getVersion() + user.getId() + myMD5.getSolt()) + "');\">删除收藏</a>";
                        http = jo.getString("http");
                        if(jo.containsKey("title")) title = jo.getString("title");
                        if(jo.containsKey("img"))img=jo.getString("img");
                        if(jo.containsKey("openatlocal")){
                            if(jo.getBoolean("openatlocal")){//local
                                target = "";
                            }
                        }
                        StringBuilder href = new StringBuilder("");
                        href.append("<a class='nava selfnav' href='").append(escapeUrl(http)).append("' target='").append(target).append("'>")
                                    .append("<div class='navcontent ").append(style).append("'>")
                                    .append("<img src='").append(escapeUrl(img)).append("' width='40' height='40' alt='>>'/>")
                                    .append("<p>").append(escapeHtml(title)).append("</p></div></a>")
                                    .append("<div class='nodisplay delnavlink'>")
                                    .append(delstr)
                                    .append("</div>");
                            html.append(href);
                    }
                }
            }
            return html.toString();
        } catch (Exception ex) {            
            return "";
        }               
    }
    // Classic counterpart of getTileModelBright. It applies the same node types, permission checks
    // and icon fallback, but wraps each tile in a responsive grid column and emits no
    // quick-favorite links.
    private String getTileModelClassic(JdbcBase base, User user, String pid, String apptoken, String appvid) { 
        StringBuilder dll = new StringBuilder("");
        try {
            List<GETabletree> gelist = GETabletreeDao.getAllbyByPid(base,pid, "启用");
            if (gelist != null && !gelist.isEmpty()) {
                // head opens a column that spans 12, 6, 4 or 3 grid units depending on screen
                // size. end closes the three divs that head opens.
                String head = "<div class='col-sm-6 col-md-4 col-lg-3 col-xs-12'><div class='myolfillnav'><div class='caption' style='word-break:break-all'>";
                String end = "</div></div></div>";
                for (GETabletree ge : gelist) {
                    StringBuilder href = new StringBuilder("");
                    String type = ge.getType();
                    String img = ge.findGETicon();
                    if(img.equals("")){
                        if (type.equals("目录")) {
                            img = "img/floderl.png";
                        } else {
                            img = ge.getDbid().equals(DbDao.getBaseDbid())?"img/note.png":"img/outnote.png";
                        }
                    }
                    // The switch reads the type from the list entry again. For each case the node
                    // is reloaded, as in the bright variant, before the permission and navigation
                    // checks.
                    switch (ge.getType()) {
                        case "FTL":
                            ge = base.getGetable(ge.getId(), myString.authorityQueryName(), user);
                            if (base.havePermit(user, ge, myString.authorityQueryName(), apptoken, appvid) && ge.isNavigate()) {
                                href.append("<a class='navshadow' href='s?p=").append(ge.getId()).append("' target='_blank'>")
                                        .append(head)
                                        .append("<img src='").append(img).append("' width='40' height='40'  alt='>>'/>")
                                        .append("&nbsp;").append(escapeHtml(ge.getBiastitle()))
                                        .append(end).append("</a>");
                            }
                            break;
                        case "HTML":
                            ge = base.getGetable(ge.getId(), myString.authorityQueryName(), user);
                            if (base.havePermit(user, ge, myString.authorityQueryName(), apptoken, appvid) && ge.isNavigate()) {
                                href.append("<a class='navshadow' href='s?p=").append(ge.getId()).append("' target='_blank'>")
                                        .append(head)
                                        .append("<img src='").append(img).append("' width='40' height='40'  alt='>>'/>")
                                        .append("&nbsp;").append(escapeHtml(ge.getBiastitle()))
                                        .append(end).append("</a>");
                            }
                            break;
                        case "主表":
                            ge = base.getGetable(ge.getId(), myString.authorityQueryName(), user);
                            // As in the bright variant, isNavNew needs add authority and links to
                            // the new-entry form. Otherwise the tile needs query authority,
                            // excludes "系统变量", and links to the list.
                            if(ge.isNavNew()){
                                if(base.havePermit(user, ge, myString.authorityAddName(), apptoken, appvid) && ge.isNavigate()){
                                    href.append("<a class='navshadow' href='gebill.html?tid=").append(ge.getId()).append("&bid=0&title=")
                                        .append(URLEncoder.encode(URLEncoder.encode(ge.getBiastitle(),"utf-8"),"utf-8")).append("' target='_blank'>")
                                        .append(head)
                                        .append("<img src='").append(img).append("' width='40' height='40'  alt='>>'/>")
                                        .append("&nbsp;").append(escapeHtml(ge.getBiastitle()))
                                        .append(end).append("</a>");
                                }
                            }else{                              
                                if (base.havePermit(user, ge, myString.authorityQueryName(), apptoken, appvid) && ge.isNavigate()
                                        && !ge.getName().equals("系统变量")) {
                                    href.append("<a class='navshadow' href='gebills.html?tid=").append(ge.getId()).append("&title=")
                                        .append(URLEncoder.encode(URLEncoder.encode(ge.getBiastitle(), "utf-8"), "utf-8")).append("' target='_blank'>")
                                        .append(head)
                                        .append("<img src='").append(img).append("' width='40' height='40'  alt='>>'/>")
                                        .append("&nbsp;").append(escapeHtml(ge.getBiastitle()))
                                        .append(end).append("</a>");
                                }
                            }
                            break;
                        case "目录":
                            // Directory tiles navigate in place through getNavBar. They are gated
                            // by getPermit, not by authority.
                            if (base.getPermit(user, ge.getId())) {
                                href.append("<a class='navshadow' onclick=\"getNavBar('").append(ge.getId()).append("','Nav','").append(escapeJs(ge.getName())).append("')\">")
                                        .append(head)
                                        .append("<img src='").append(img).append("' width='40' height='40' alt='>>'/>")
                                        .append("&nbsp; ").append(escapeHtml(ge.getName()))
                                        .append(end).append("</a>");
                            }
                            break;
                    }
                    dll.append(href);
                }
            }
            return dll.toString();
        } catch (Exception e) {
            return "";
        }
    }  
    // Classic counterpart of getBookMarksBright. The record, the key parsing, the ordering and the
    // icon and target rules are identical; only the markup differs.
    private String getBookMarksClassic(JdbcBase base, User user) throws Exception {
        String type = "用户书签";
        Svn svn = SvnDao.findLastOne(base, user.getId() + "", type);
        StringBuilder html = new StringBuilder("");
        try {
            if (svn != null) {
                JSONObject jo = JSONObject.fromObject(svn.getContent());
                if (jo.containsKey("addbill")) {
                    JSONObject jadd = jo.getJSONObject("addbill");
                    if (jadd != null && !jadd.isEmpty()) {
                        TreeSet<BookMarks> ts = new TreeSet<>(new BookMarksComparator());
                        for (Object o : jadd.keySet()) {
                            String tid = o.toString();
                            JSONObject oo = jadd.getJSONObject(tid);
                            if (oo != null && oo.containsKey("cnt")) {
                                ts.add(new BookMarks(
                                        oo.getInt("cnt"),
                                        tid,
                                        oo.getString("name"),
                                        oo.getInt("iconid"),
                                        oo.containsKey("geticon")?oo.getString("geticon"):"",
                                        oo.containsKey("navnew")?oo.getBoolean("navnew"):false,
                                        oo.containsKey("openatlocal")?oo.getBoolean("openatlocal"):false));
                            }
                        }
                        // The same grid column wrapper as the classic tiles. end closes the three
                        // divs opened by head.
                        String head = "<div class='col-sm-6 col-md-4 col-lg-3 col-xs-12'>"
                                + "<div class='myolfillnav'><div class='caption' style='word-break:break-all'>";
                        String end = "</div></div></div>";
                        for (Iterator<BookMarks> i = ts.iterator(); i.hasNext();) {
                            BookMarks bmk = i.next();
                            String target = "_blank";
                            if (bmk.isbOpenAtLocal()) {
                                target = "";
                            }
                            String delstr = "<a class='delnavlink' href='javascript:;' onclick=\"delBookMark('"+bmk.getTid()+"');\">删除收藏</a>";
                            String img = bmk.getGeticon();
                            if(img.equals("")){
                                img = bmk.getIconid()>0?"img/outnote.png":"img/note.png";
                            }
                            StringBuilder href = new StringBuilder("");
                            // navnew chooses the new-entry form (bid=0) over the list page. The
                            // delete link sits in a hidden div after the anchor.
                            if(bmk.isNavNew()){
                                href.append("<a class='navshadow selfnav' href='gebill.html?tid=").append(bmk.getTid()).append("&bid=0&title=")
                                    .append(URLEncoder.encode(URLEncoder.encode(bmk.getTname(), "utf-8"), "utf-8")).append("' target='").append(target).append("'>")
                                    .append(head)
                                    .append("<img src='").append(img).append("' width='40' height='40'  alt='>>'/>")
                                    .append(escapeHtml(bmk.getTname())).append(end)
                                    .append("</a>")
                                    .append("<div class='nodisplay delnavlink'>")
                                    .append(delstr)
                                    .append("</div>");
                            }else{
                                href.append("<a class='navshadow selfnav' href='gebills.html?tid=").append(bmk.getTid()).append("&title=")
                                    .append(URLEncoder.encode(URLEncoder.encode(bmk.getTname(), "utf-8"), "utf-8")).append("' target='").append(target).append("'>")
                                    .append(head)
                                    .append("<img src='").append(img).append("' width='40' height='40' alt='>>'/>")
                                    .append(escapeHtml(bmk.getTname())).append(end)
                                    .append("</a>")
                                    .append("<div class='nodisplay delnavlink'>")
                                    .append(delstr)
                                    .append("</div>");
                            }      
                            html.append(href);
                        }
                    }
                }
            }
            return html.toString();
        } catch (Exception ex) {            
            return "";
        }        
    }   
    // Classic counterpart of getCommonNavMarksBright. It uses the same "pid."+pid prefix, the
    // empty-pid-to-"0" rule and the permission-gated delete link, with grid column markup.
    private String getCommonNavMarksClassic(JdbcBase base, User user, String pid) throws Exception {        
        String type = "导航书签";
        if(pid.equals("")){
            pid = "0";
        }
        List<Svn> svnlst = SvnDao.findAllBylike(base, "pid." + pid + "%", type);
        StringBuilder html = new StringBuilder("");
        try {           
            if (svnlst != null && !svnlst.isEmpty()) {
                for (Svn svn : svnlst) {
                    JSONObject jo = JSONObject.fromObject(svn.getContent());
                    String http, title = "", img = "img/note.png", target = "_blank";
                    if(jo.containsKey("http")){
                        String delstr = "";
                        if(user.havePermit(base, myString.modelName(), myString.authorityEditName())||user.isAdministrator(base)){
                            delstr = "<a class='delnavlink ' href='javascript:;' onclick=\"delNavMarks('"
                                    + escapeJs(svn.getType())+"','"+escapeJs(svn.getSearchid())+"'," + svn.getVersion()+",'"
                                    + myMD5.EncoderByMd5(svn.getSearchid() + svn.getVersion() + user.getId() + myMD5.getSolt()) + "');\">删除收藏</a>";
                        }
                        http = jo.getString("http");
                        if(jo.containsKey("title")) title = jo.getString("title");
                        if(jo.containsKey("img"))img=jo.getString("img");
                        if(jo.containsKey("openatlocal")){
                            if(jo.getBoolean("openatlocal")){//local
                                target = "";
                            }
                        }
                        // Here the anchor wraps the whole grid column. The icon and the
                        // HTML-escaped title are separated by a non-breaking space.
                        html.append("<a class='navshadow selfnav' href='").append(escapeUrl(http)).append("' target='").append(target).append("'>")
                                .append("<div class='col-sm-6 col-md-4 col-lg-3 col-xs-12'>")
                                    .append("<div class='myolfillnav'>")
                                        .append("<div class='caption' style='word-break:break-all'>")
                                            .append("<img src='").append(escapeUrl(img)).append("' width='40' height='40' alt='>>'/>&nbsp;").append(escapeHtml(title))
                                        .append("</div>")
                                    .append("</div>")
                                .append("</div>")
                                .append("</a>")
                                .append("<div class='nodisplay delnavlink'>")
                                    .append(delstr)
                                .append("</div>");
                    }
                }
            }
            return html.toString();
        } catch (Exception ex) {            
            return "";
        }       
    }
    // Classic counterpart of getSelfNavMarksBright. It queries the "uid."+id prefix, always adds
    // the delete link, and uses grid markup.
    private String getSelfNavMarksClassic(JdbcBase base, User user) throws Exception {
        String type = "导航书签";
        List<Svn> svnlst = SvnDao.findAllBylike(base, "uid." + user.getId() + "%", type);
        StringBuilder html = new StringBuilder("");
        try {
            if (svnlst != null && !svnlst.isEmpty()) {
                for (Svn svn : svnlst) {
                    JSONObject jo = JSONObject.fromObject(svn.getContent());
                    String http, title = "", img = "img/note.png", target = "_blank";
                    if(jo.containsKey("http")){
                        String delstr = "<a class='delnavlink ' href='javascript:;' onclick=\"delNavMarks('"
                                + escapeJs(svn.getType())+"','"+escapeJs(svn.getSearchid())+"'," + svn.getVersion()+",'"
                                + myMD5.EncoderByMd5(svn.getSearchid() + svn.getVersion() + user.getId() + myMD5.getSolt()) + "');\">删除收藏</a>";
                        http = jo.getString("http");
                        if(jo.containsKey("title")) title = jo.getString("title");
                        if(jo.containsKey("img"))img=jo.getString("img");
                        if(jo.containsKey("openatlocal")){
                            if(jo.getBoolean("openatlocal")){//local
                                target = "";
                            }
                        }
                        html.append("<a class='navshadow selfnav' href='").append(escapeUrl(http)).append("' target='").append(target).append("'>")
                                    .append("<div class='col-sm-6 col-md-4 col-lg-3 col-xs-12'>")
                                        .append("<div class='myolfillnav'>")
                                            .append("<div class='caption' style='word-break:break-all'>")
                                                .append("<img src='").append(escapeUrl(img)).append("' width='40' height='40' alt='>>'/>").append(escapeHtml(title))
                                            .append("</div>")
                                        .append("</div>")
                                    .append("</div>")
                                .append("</a>")
                                .append("<div class='nodisplay delnavlink'>")
                                    .append(delstr)
                                .append("</div>");
                    }
                }
            }
            return html.toString();
        } catch (Exception ex) {            
            return "";
        }               
    }

    // Replaces the five characters that are special in HTML text and quoted attributes with
    // entities. Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. null becomes "".
    private static String escapeHtml(String s) {
        if (s == null) return "";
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

    // Returns "#" for javascript: or vbscript: URLs. Any other URL is returned HTML-escaped. null
    // becomes "".
    private static String escapeUrl(String url) {
        if (url == null) return "";
        // The scheme check runs on a lowercased copy with control characters and spaces removed,
        // so " Java Script:x" is still caught. The returned value is built from the original
        // string.
        String scheme = url.replaceAll("[\\x00-\\x20]", "").toLowerCase(Locale.ROOT);
        if (scheme.startsWith("javascript:") || scheme.startsWith("vbscript:")) return "#";
        return escapeHtml(url);
    }

    private static String escapeJs(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // processRequest already handles exceptions raised inside its own try. This catch drops
    // anything thrown outside it, such as from getWriter, without writing a response.
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try{
            processRequest(request, response);
        }catch(Exception e){}
    }

    // POST is handled exactly like GET, so parameters may come from the query string or the form
    // body.
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try{
            processRequest(request, response);
        }catch(Exception e){}
    }

    // Returns fixed placeholder text.
    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
