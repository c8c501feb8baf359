/*
 * Renders the HTML fragment for the left sidebar of the logged-in session user. The fragment holds
 * a navigation group built from top-level directory nodes the user may open, a system-management
 * group of permission-gated links, and a logo or version footer, followed by scripts that show or
 * hide the drawer and inject navigation CSS. processRequest reads the User and JdbcBase stored in
 * the existing session and passes both to every builder method. Each builder checks permissions
 * through them and returns its markup, or "" when denied or when it throws. processRequest joins
 * the pieces in a fixed order in one StringBuilder and prints them once.
 */
package dordevio.get;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.GETabletreeDao;
import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.GETabletree;
import dordevio.oa.User;
import dordevio.tool.RegExp;

/**
 * Mapped to /getToolsbar; doGet and doPost both delegate to processRequest, so GET and POST
 * produce the same fragment.
 */
@WebServlet(urlPatterns = {"/getToolsbar"})
public class getToolsbar extends HttpServlet {

    // Produces the whole sidebar or nothing: the markup is only printed at the end, so a session
    // without a base or user, or any exception along the way, leaves an empty body with just the
    // content type set.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try {
            // Passing false means no session is created for an anonymous caller; a null session
            // then fails the guard below instead of yielding an empty new session.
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
            StringBuilder html = new StringBuilder("");
            html.append("<div class='myrightbar demo'>");
            html.append("<ul class='main-nav nav nav-tabs nav-stacked' style=''>");
            // Every account except the built-in admin name gets the navigation group; that admin
            // gets it only when base.adminCanNav() is true, otherwise the sidebar starts directly
            // with system management.
            if (!user.getName().equals(myString.adminUserName()) || base.adminCanNav()) {
                html.append(getNavs(base, user));
            }
            // No gate is needed here because getSysSetting performs its own three-way check and
            // returns "" when none passes.
            html.append(getSysSetting(base, user));
            //当前侧栏的logo,如果为空,则显示系统版本号
            String toollogo = base.getUnitPropInfo("toollogo");
            // The logo path ends up inside a single-quoted src attribute, so it goes through
            // escapeHtml, which turns a quote into &#39; and keeps it from closing the attribute
            // early.
            if (!toollogo.isEmpty()) {
                html.append("<li><div align='center'>")
                        .append("<img src='").append(escapeHtml(toollogo)).append("' /></div></li>");
            } else {
                // Shown when the unit has no logo: a version label and an introduction link, both
                // read from SysDao's system properties.
                html.append("<li class='myversion'>")
                        .append("<label>&nbsp;&nbsp; version ")
                        .append(SysDao.getMesaPropInfo("version"))
                        .append("</label>")
                        .append("<div style='font-size: 1.2em;text-align: center;'>")
                        .append("<a href='").append(SysDao.getMesaPropInfo("href"))
                        .append("' target='new' style='color: #999999;'>平台简介</a></div>")
                        .append("</li>");
            }
            html.append("</ul>");
            html.append("</div>");
            // The drawer script follows the closing div, so it runs after the sidebar markup it
            // sits beside has been emitted.
            html.append(getPreScript(base, user));
            html.append("<script type='text/javascript'>");
            // The configured CSS text is placed inside a double-quoted JavaScript string, so
            // RegExp.EscapeJson is applied before it is handed to appendPageCSS under the 'nav'
            // key.
            String navcss = base.getConfigItem("navcss");
            if (!navcss.equals("")) {
                html.append("var billcss=\"").append(RegExp.EscapeJson(navcss)).append("\";");
                html.append("appendPageCSS(billcss,'nav');");
            }
            html.append("</script>");
            out.print(html.toString());
        } catch (Exception ex) {
            out.print("");
        }
    }

    // Returns one script block that either hides the drawer button and toolbar and removes the
    // main block's left margin, or just shows the drawer button. Any exception yields "" and no
    // script at all.
    private String getPreScript(JdbcBase base, User user) {
        try {
            StringBuilder dll = new StringBuilder("");
            String lefttools = base.getUnitPropInfo("lefttools");
            dll.append("<script type='text/javascript'>");
            // The match ignores case, so "UNDISPLAY" also hides the drawer; administrators and
            // developers always keep it, for example an administrator with lefttools "undisplay"
            // still gets display:block.
            if (lefttools.equalsIgnoreCase("undisplay")
                    && !user.isAdministrator(base)
                    && !user.isDeveloper(base)) {
                dll.append("$('#mydrawerbtn').css('display','none');");
                dll.append("$('#toolsbar').css('display','none');");
                dll.append("$('#mainblock').css('margin-left','0');");
            } else {
                dll.append("$('#mydrawerbtn').css('display','block');");
            }
            dll.append("</script>");
            return dll.toString();
        } catch (Exception e) {
            return "";
        }
    }

    //获取导航目录
    public String getNavs(JdbcBase base, User user) {
        // Builds the collapsible navigation group: a header, two fixed entries for bookmarks and
        // the home page, then one entry per permitted top-level directory node. On an exception it
        // returns the markup accumulated up to that point.
        StringBuilder html = new StringBuilder("");
        try {
            html.append("<li class='toolshadow'><a href='#navs' class='nav-header collapsed toolshadow' data-toggle='collapse'>")
                    .append("<i class='glyphicon glyphicon-globe'></i>")
                    .append("平台导航<span class='pull-right glyphicon glyphicon-chevron-down'></span></a>");
            // The id 'navs' must match the header's href '#navs', because the
            // data-toggle='collapse' link finds the list it opens and closes through that
            // reference.
            html.append("<ul id='navs' class='nav collapse secondmenu fadein' style='height: 0px;'>");
            html.append("<li><a onclick=\"getNavBar(null,'BookMarks','收藏');\">")
                    .append("<img src='files/icon/triknot2.png' class='menuimg'/>快捷收藏</a></li>");
            html.append("<li><a onclick=\"getNavBar(null,'Nav','首页');\">")
                    .append("<img src='files/icon/triknot1.png' class='menuimg'/>平台首页</a></li>");
            // Only tree nodes of type "目录" are fetched, and a null result leaves just the two
            // fixed entries.
            List<GETabletree> dllist = GETabletreeDao.getAllbyType(base, "目录");
            if (dllist != null) {
                // Indexes every fetched node by id so the loop can tell whether a node's parent is
                // also in the set; only key presence is used, so a duplicate id changes nothing.
                Map idmap = new HashMap();
                dllist.forEach((dl1) -> idmap.put(dl1.getId(), dl1));
                for (GETabletree dl : dllist) {
                    //只要上级父节点存在,那么,就不列出来了
                    String pid = dl.getParentid();
                    // Example: A has parent "", B has parent A, C has parent X, which was not
                    // fetched. A and C are listed, and B is skipped because its parent is present.
                    // Only the top level of the fetched set appears here.
                    if (pid != null && !pid.equals("") && idmap.containsKey(pid)) {
                        continue;
                    }
                    //权限
                    if (!base.getPermit(user, dl.getId())) {
                        continue;
                    }
                    // An empty icon from findGETicon falls back to the default folder image.
                    String icon = dl.findGETicon();
                    if (icon.equals("")) {
                        icon = "files/icon/folder8.png";
                    }
                    icon = "<img src='" + escapeHtml(icon) + "' class='menuimg'/>";
                    html.append("<li><a onclick=\"getNavBar('").append(escapeJs(dl.getId())).append("','Nav','").append(escapeJs(dl.getName())).append("')\">")
                            .append(icon).append(escapeHtml(dl.getName())).append("</a></li>");
                }
            }
            html.append("</ul></li>");
        } catch (Exception e) {
        }
        return html.toString();
    }

    // Replaces the five HTML-special characters with entities and copies everything else, so
    // "a<b'" becomes "a&lt;b&#39;". String.valueOf turns a null argument into the text "null".
    private static String escapeHtml(String s) {
        String v = String.valueOf(s);
        StringBuilder sb = new StringBuilder(v.length());
        for (char c : v.toCharArray()) {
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
        String v = String.valueOf(s);
        StringBuilder sb = new StringBuilder(v.length());
        for (char c : v.toCharArray()) {
            // U+2028 and U+2029 are escaped because a raw line or paragraph separator can end a
            // JavaScript string literal.
            if ((c < 128 && !Character.isLetterOrDigit(c)) || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // Returns a top-level home link only for users with query permission on "网站"; a failed check
    // or an exception gives "".
    public String getHome(JdbcBase base, User user) {
        try {
            //home页
            if (!user.havePermit(base, "网站", myString.authorityQueryName())) {
                return "";
            }
            return "<li class='toolshadow'><a onclick=\"getNavBar(null,'Nav','首页');\">"
                    + "<i class='glyphicon glyphicon-globe'></i>首页</a></li>";
        } catch (Exception e) {
            return "";
        }
    }

    // The outer check on "网站" gates the whole group, and each of the five child builders applies
    // its own permission, so the group can render with some or all entries missing.
    public String getSysModule(JdbcBase base, User user) {
        try {
            if (!user.havePermit(base, "网站", myString.authorityQueryName())) {
                return "";
            }
            StringBuilder html = new StringBuilder("");
            html.append("<li class='toolshadow'><a href='#SysModule' class='nav-header collapsed toolshadow' data-toggle='collapse'>")
                    .append("<i class='glyphicon glyphicon-th'></i>")
                    .append("功能版块<span class='pull-right glyphicon glyphicon-chevron-down'></span></a>");
            // The id 'SysModule' pairs with the header's href '#SysModule' for the collapse
            // toggle.
            html.append("<ul id='SysModule' class='nav collapse secondmenu fadein' style='height: 0px;'>");
            html.append(getTask(base, user));
            html.append(getMsg(base, user));
            html.append(getArticle(base, user));
            html.append(getFile(base, user));
            html.append(getChart(base, user));
            html.append("</ul></li>");
            return html.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // Each list link opens search.html, and the t parameter selects which kind of record is
    // listed, here task.
    public String getTask(JdbcBase base, User user) {
        try {
            if (!user.havePermit(base, "计划任务", myString.authorityQueryName())) {
                return "";
            }
            return "<li class=''><a href='search.html?t=task'>"
                    + "<i class='glyphicon glyphicon-list-alt'></i>计划任务"
                    + "<span class='label label-warning pull-right'></span> </a></li>";
        } catch (Exception e) {
            return "";
        }
    }

    // Same pattern as getTask, gated on "通知消息" and listing t=msg.
    public String getMsg(JdbcBase base, User user) {
        try {
            if (!user.havePermit(base, "通知消息", myString.authorityQueryName())) {
                return "";
            }
            return "<li class=''><a href='search.html?t=msg'>"
                    + "<i class='glyphicon glyphicon-bullhorn'></i>通知消息"
                    + "<span class='label label-warning pull-right'></span> </a></li>";
        } catch (Exception e) {
            return "";
        }
    }

    // Gated on "文章" and listing t=art.
    public String getArticle(JdbcBase base, User user) {
        try {
            if (!user.havePermit(base, "文章", myString.authorityQueryName())) {
                return "";
            }
            return "<li class=''><a href='search.html?t=art'>"
                    + "<i class='glyphicon glyphicon-book'></i>规章制度"
                    + "<span class='label label-warning pull-right'></span> </a></li>";
        } catch (Exception e) {
            return "";
        }
    }

    // Gated on "文件" and listing t=file.
    public String getFile(JdbcBase base, User user) {
        try {
            if (!user.havePermit(base, "文件", myString.authorityQueryName())) {
                return "";
            }
            return "<li class=''><a href='search.html?t=file'>"
                    + "<i class='glyphicon glyphicon-folder-open'></i>文件共享"
                    + "<span class='label label-warning pull-right'></span> </a></li>";
        } catch (Exception e) {
            return "";
        }
    }

    // Gated on the same "文件" permission as getFile, so the file and chart links appear or vanish
    // together.
    public String getChart(JdbcBase base, User user) {
        try {
            if (!user.havePermit(base, "文件", myString.authorityQueryName())) {
                return "";
            }
            return "<li class=''><a href='search.html?t=chart'>"
                    + "<i class='glyphicon glyphicon-equalizer'></i> 统计图表"
                    + "<span class='label label-warning pull-right'></span> </a></li>";
        } catch (Exception e) {
            return "";
        }
    }

    // The group renders when any one of three conditions holds: query permission on "系统管理",
    // administrator status, or the built-in admin name. Its children still check their own
    // permissions, so the header may show over an empty list. The append order below fixes the
    // menu order.
    public String getSysSetting(JdbcBase base, User user) {
        try {
            if (!user.havePermit(base, "系统管理", myString.authorityQueryName())
                    && !user.isAdministrator(base) && !user.getName().equals(myString.adminUserName())) {
                return "";
            }
            StringBuilder html = new StringBuilder("");
            html.append("<li class='toolshadow'><a href='#systemSetting' class='nav-header collapsed toolshadow' data-toggle='collapse'>")
                    .append("<i class='glyphicon glyphicon-cog'></i>")
                    .append("系统管理<span class='pull-right glyphicon glyphicon-chevron-down'></span></a>");
            html.append("<ul id='systemSetting' class='nav collapse secondmenu fadein' style='height: 0px;'>");
            html.append(getUser(base, user));
            html.append(getRole(base, user));
            html.append(getPermi(base, user));
            html.append(getLogs(base, user));
            html.append(getGEImport(base, user));
            html.append(getGEExport(base, user));
            html.append(getGETable(base, user));
            html.append(getGEView(base, user));
            html.append(getOutdb(base, user));
            html.append(getTimerTask(base, user));
            html.append(getBkUnit(base, user));
            html.append(getImportUnit(base, user));
            html.append("</ul></li>");
            // Defines the userlist, rolelist, permilist, loglist and tasklist functions that the
            // onclick handlers of getUser, getRole, getPermi, getLogs and getTimerTask call.
            // Without this script those entries render but do nothing when clicked.
            html.append(getSysSettingScript(base, user));
            return html.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // Emits five global functions with the same gate as getSysSetting. Each one loads only the
    // #mySub element of a page into #mainblock, then sets the document title, loads a page script
    // and calls its init function.
    public String getSysSettingScript(JdbcBase base, User user) {
        try {
            if (!user.havePermit(base, "系统管理", myString.authorityQueryName())
                    && !user.isAdministrator(base) && !user.getName().equals(myString.adminUserName())) {
                return "";
            }
            StringBuilder html = new StringBuilder("");
            html.append("<script type='text/javascript'>"
                    + "function userlist(){");
            // Work on the loaded markup happens inside the load callback, so the init function
            // only runs once #mySub is in the page.
            html.append("$('#mainblock').load('users.html #mySub',function(){");
            html.append("$(document).attr('title','用户管理 - MESA Clouds');");
            // The r query value changes the script URL, so raising it makes browsers fetch a fresh
            // copy instead of a cached one.
            html.append("loadScript('myjs/user.js?r=10', function(){initUserTable();});");
            html.append("});");
            html.append("}</script>");
            html.append("<script type='text/javascript'>"
                    + "function tasklist(){");
            html.append("$('#mainblock').load('timertask.html #mySub', function(){");
            html.append("$(document).attr('title','定时任务 - MESA Clouds');");
            html.append("loadScript('myjs/timertask.js?r=5', function(){initTimerTable();});");
            html.append("});");
            html.append("}</script>");
            //role
            html.append("<script type='text/javascript'>"
                    + "function rolelist(){");
            html.append("$('#mainblock').load('roles.html #mySub', function(){");
            html.append("$(document).attr('title','角色管理 - MESA Clouds');");
            html.append("loadScript('myjs/role.js?r=1', function(){initRoleTable();});");
            html.append("});");
            html.append("}</script>");
            //permi
            html.append("<script type='text/javascript'>"
                    + "function permilist(){");
            html.append("$('#mainblock').load('permi.html #mySub', function(){");
            html.append("$(document).attr('title','权限管理 - MESA Clouds');");
            html.append("loadScript('myjs/permi.js?r=1', function(){initPermiTable();});");
            html.append("});");
            html.append("}</script>");
            //log
            html.append("<script type='text/javascript'>"
                    + "function loglist(){");
            html.append("$('#mainblock').load('logs.html #mySub', function(){");
            html.append("$(document).attr('title','系统日志 - MESA Clouds');");
            html.append("loadScript('myjs/log.js?r=5', function(){initLogTable();});");
            html.append("});");
            html.append("}</script>");
            return html.toString();
        } catch (Exception e) {
            return "";
        }
    }

    // Gated on "用户"; the link relies on userlist() from getSysSettingScript rather than an href.
    public String getUser(JdbcBase base, User user) {
        try {
            if (!user.havePermit(base, "用户", myString.authorityQueryName())) {
                return "";
            }
            return "<li><a onclick='userlist();'>"
                    + "<i class='glyphicon glyphicon-user'></i>　用户管理</a></li>";
        } catch (Exception e) {
            return "";
        }
    }

    // Gated on "角色" and opens the role view through rolelist().
    public String getRole(JdbcBase base, User user) {
        try {
            if (!user.havePermit(base, "角色", myString.authorityQueryName())) {
                return "";
            }
            return "<li><a onclick='rolelist();'>"
                    + "<i class='glyphicon glyphicon-sunglasses'></i>　角色管理</a></li>";
        } catch (Exception e) {
            return "";
        }
    }

    // Gated on "权限" and opens the permission view through permilist().
    public String getPermi(JdbcBase base, User user) {
        try {
            if (!user.havePermit(base, "权限", myString.authorityQueryName())) {
                return "";
            }
            return "<li><a onclick='permilist();'>"
                    + "<i class='glyphicon glyphicon-flash'></i>　权限管理</a></li>";
        } catch (Exception e) {
            return "";
        }
    }

    // Gated on "日志" and opens the log view through loglist().
    public String getLogs(JdbcBase base, User user) {
        try {
            if (!user.havePermit(base, "日志", myString.authorityQueryName())) {
                return "";
            }
            return "<li><a onclick='loglist();'>"
                    + "<i class='glyphicon glyphicon-eye-open'></i>　系统日志</a></li>";
        } catch (Exception e) {
            return "";
        }
    }

    // Two gates apply in order: the base must report isGETable(), then the user needs import
    // permission on myString.modelName(). The link opens in a new tab.
    public String getGEImport(JdbcBase base, User user) {
        try {
            if (!base.isGETable()) {
                return "";
            }
            if (!user.havePermit(base, myString.modelName(), myString.authorityImportName())) {
                return "";
            }
            return "<li><a href='geimport.html' target='_blank'>"
                    + "<i class='glyphicon glyphicon-cloud-download'></i>　导入模板</a></li>";
        } catch (Exception e) {
            return "";
        }
    }

    // Same two gates as getGEImport, using the export permission.
    public String getGEExport(JdbcBase base, User user) {
        try {
            if (!base.isGETable()) {
                return "";
            }
            if (!user.havePermit(base, myString.modelName(), myString.authorityExportName())) {
                return "";
            }
            return "<li><a href='geexport.html' target='_blank'>"
                    + "<i class='glyphicon glyphicon-share-alt'></i>　导出模板</a></li>";
        } catch (Exception e) {
            return "";
        }
    }

    // Same structure, using the edit permission on the model name; getGEView, getOutdb, getDevHelp
    // and getTimerTask share exactly these two gates.
    public String getGETable(JdbcBase base, User user) {
        try {
            if (!base.isGETable()) {
                return "";
            }
            if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
                return "";
            }
            return "<li><a href='getdesign.html' target='_blank'>"
                    + "<i class='glyphicon glyphicon-gift'></i>　万能表单</a></li>";
        } catch (Exception e) {
            return "";
        }
    }

    public String getGEView(JdbcBase base, User user) {
        try {
            if (!base.isGETable()) {
                return "";
            }
            if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
                return "";
            }
            return "<li><a href='views.html' target='_blank'>"
                    + "<i class='glyphicon glyphicon-object-align-horizontal'></i>　数据接口</a></li>";
        } catch (Exception e) {
            return "";
        }
    }

    public String getOutdb(JdbcBase base, User user) {
        try {
            if (!base.isGETable()) {
                return "";
            }
            if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
                return "";
            }
            return "<li><a href='outdbs.html' target='_blank'>"
                    + "<i class='glyphicon glyphicon-map-marker'></i>　外源数据</a></li>";
        } catch (Exception e) {
            return "";
        }
    }

    // Same gates as getGETable; opens the external developer documentation in a new tab.
    public String getDevHelp(JdbcBase base, User user) {
        try {
            if (!base.isGETable()) {
                return "";
            }
            if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
                return "";
            }
            return "<li><a href='http://vendor.example/devhelp/index.html' target='_blank'>"
                    + "<i class='glyphicon glyphicon-search'></i>　开发文档</a></li>";
        } catch (Exception e) {
            return "";
        }
    }

    // Uses onclick tasklist(), defined in getSysSettingScript, instead of opening a new page.
    public String getTimerTask(JdbcBase base, User user) {
        try {
            if (!base.isGETable()) {
                return "";
            }
            if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
                return "";
            }
            return "<li><a onclick='tasklist();'>"
                    + "<i class='glyphicon glyphicon-time'></i>　定时任务</a></li>";
        } catch (Exception e) {
            return "";
        }
    }

    // Gated only by user.canBkUnit(base), with no isGETable check, so it can show on bases where
    // the model-editing links are hidden.
    public String getBkUnit(JdbcBase base, User user) {
        try {
            if (!user.canBkUnit(base)) {
                return "";
            }
            return "<li><a href='assist/bkunit.html' target='_blank'>"
                    + "<i class='glyphicon glyphicon-export'></i>　单元备份</a></li>";
        } catch (Exception e) {
            return "";
        }
    }

    // Gated only by user.canImportUnitDB(base).
    public String getImportUnit(JdbcBase base, User user) {
        try {
            if (!user.canImportUnitDB(base)) {
                return "";
            }
            return "<li><a href='assist/importunit.html' target='_blank'>"
                    + "<i class='glyphicon glyphicon-import'></i>　导入单元</a></li>";
        } catch (Exception e) {
            return "";
        }
    }

    // Returns the upgrade link when any of the same three conditions as getSysSetting holds. An
    // exception falls through to the final "", just like a failed check.
    public String getAbout(JdbcBase base, User user) {
        try {
            if (user.havePermit(base, "系统管理", myString.authorityQueryName())
                    || user.isAdministrator(base) || user.getName().equals(myString.adminUserName())) {
                return "<li class='toolshadow'><a href='http://vendor.example/about/download.html' id='about' target='_blank'>"
                        + "<i class='glyphicon glyphicon-fire'></i>系统升级</a></li>";
            }
        } catch (Exception e) {
        }
        return "";
    }

    // Any exception thrown by processRequest is discarded, so the client receives whatever
    // processRequest had written, which is empty unless the sidebar was fully built.
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (Exception e) {
        }
    }

    // POST behaves exactly like GET.
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (Exception e) {
        }
    }

    // Returns a fixed description string.
    @Override
    public String getServletInfo() {
        return "Short description";
    }

}
