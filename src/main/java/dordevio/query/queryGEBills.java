/*
 * Serves the table-directory pages: for one table id it returns either generated HTML with
 * embedded bootstrap-table JavaScript, or the JSON rows that this script later fetches back from
 * this same servlet. Every request goes through processRequest, which takes the per-unit JdbcBase
 * and the user from the session, checks login and permissions for the chosen model, and hands off
 * to one builder. getBillHtml assembles the page from the directory side bar, the search fields,
 * the main table script and a detail-row expander. Its generated URLs call back with model=data,
 * so getMainBillDatas, getSubBillsData or getRelBillsData answer them. The page script and the
 * data shape both branch on isServerpage and not isTreeEnable, so the two must stay in step.
 */
package dordevio.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.DbDao;
import dordevio.dao.GEBillDao;
import dordevio.dao.GETabletreeDao;
import dordevio.dao.GEViewDao;
import dordevio.dao.LogDao;
import dordevio.dao.SysDao;
import dordevio.dao.UserDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.Field;
import dordevio.getable.FieldComparator;
import dordevio.getable.GEBill;
import dordevio.getable.GETabletree;
import dordevio.getable.GEView;
import dordevio.oa.Count;
import dordevio.oa.User;
import dordevio.tool.FreeMarker;
import dordevio.tool.InfoUtils;
import dordevio.tool.RegExp;

/**
 * 查询GEx目录/单据信息
 */
@WebServlet(name = "queryGEBills", urlPatterns = {"/queryGEBills"})
public class queryGEBills extends HttpServlet {

    // Handles GET and POST the same way. The session supplies the logged-in User and a cached
    // JdbcBase, and the "u" parameter may replace that base. Every failure, including permission
    // and login failures, is thrown as an Exception. The catch block prints it as the response
    // body, so callers get the error text instead of page or JSON content.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        HttpSession session = null;
        User user = null;
        JdbcBase base = null;
        try {
            // getSession() with no argument creates a session when none exists, so the null checks
            // on session below only act as guards.
            session = request.getSession();
            if (session != null) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }

            // tid selects the target table node and model picks the branch in the switch below.
            // stid names a subtable or related table, and bpid is the parent row id used when
            // detail rows are loaded. apptoken and appvid are passed to every login and permission
            // check together with the user.
            String tid = request.getParameter("tid");
            String stid = request.getParameter("stid");//子目录id
            String bpid = request.getParameter("bpid");
            String searchinfo = request.getParameter("searchkey");
            String model = request.getParameter("model");
            String unit = request.getParameter("u");
            String su = request.getParameter("su");//切换访问单位...
            String type = request.getParameter("type");
            String apptoken = request.getParameter("apptoken");
            String appvid = request.getParameter("appvid");
            // A unit switch happens only when "u" is non-empty, is not the literal text "null",
            // and either no base exists or the base's unit differs. For example, u=A with a
            // session base of unit A keeps the cached base, while u=B builds a new one.
            if (unit != null && !unit.equals("") && !unit.equals("null") && (base == null || !unit.equals(base.getUnit()))) {//切换访问单位...
                // The old base's caches are cleared, by passing null to clearAllCaches, before the
                // local variable is pointed at the new base.
                if (base != null) {//清理Cache!
                    base.clearAllCaches(null);
                }
                base = new JdbcBase(unit, LogDao.getUserIp(request));
                // The new base replaces the session copy only when su equals u. Otherwise it
                // serves this one request and the session keeps its previous base.
                if (session != null && su != null && su.equals(unit)) {
                    session.setAttribute("base", base);
                }
            }
            // Without a base no database is reachable. A missing u gives "无效网址！"; any other case
            // gives the login-again text, which the catch block treats as a logout.
            if (base == null) {
                if (unit == null) {
                    throw new Exception("无效网址！");
                }
                throw new Exception(myString.loginAgain());
            }
            // The servlet context is set on every request, also on a base that was just taken from
            // the session.
            base.setServletContext(getServletContext());
            // model and tid are both required. If either is missing, the error is the login-again
            // message, so the catch block also invalidates the session.
            if (model == null || tid == null || "".equals(tid)) {
                throw new Exception(myString.loginAgain());
            }
            // The administrator account continues only when base.adminCanNav() allows it.
            // Otherwise the method returns and the response body stays empty.
            if (user != null && user.getName().equals(myString.adminUserName())) {//管理员身份不能访问!
                if (!base.adminCanNav()) {
                    return;
                }
            }
            // The table is looked up with query authority for this user. A null result stops the
            // request with "目标不存在！".
            GETabletree getb = base.getGetable(tid, myString.authorityQueryName(), user);
            if (getb == null) {
                throw new Exception("目标不存在！");
            }
            // isNeedLogin and checkUserOK run before any branch. A non-empty string from
            // checkUserOK is thrown as the error message, and a user who passes has their login
            // info updated.
            if (base.isNeedLogin(user, getb, myString.authorityQueryName(), apptoken, appvid)) {
                throw new Exception(myString.loginAgain());
            }
            if (user != null) {
                String chk = user.checkUserOK(base, request);
                if (!chk.equals("")) {
                    throw new Exception(chk);
                }
                //更新登录信息...
                UserDao.updatelogininfo(base, user, request);
            }
            //-----------------------------------------------
            switch (getb.getType()) {
                // "FTL" tables render through FreeMarker and need query permission. "HTML" tables
                // only get a redirect script, with no permission check here. Every other type
                // falls through to the model switch.
                case "FTL":
                    if (!base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid)) {
                        throw new Exception("无权限！");
                    }
                    parseFTLAndOut(base, getb, out, user);
                    break;
                case "HTML":
                    out.print(getHTMLHtml(base, getb, user));
                    break;
                default:
                    switch (model) {
                        // The import page needs import permission. The table must also not be of
                        // type "明细" and must live in the base database; otherwise nothing is
                        // written.
                        case "importhtml":
                            if (base.havePermit(user, getb, myString.authorityImportName(), apptoken, appvid) && (!getb.getType().equals("明细") && getb.getDbname().equals(DbDao.getBaseDbName()))) {
                                out.print(getBillImportHtml(base, getb, user));
                            }
                            break;
                        case "html":
                            // A "目录" node gets only the navigation-bar script. Any other type gets
                            // the full table page when query permission holds. The add, delete,
                            // edit and import flags are computed here and narrowed again in
                            // getBillHtml.
                            if (!getb.getType().equals("目录")) {
                                if (base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid)) {
                                    boolean baddable = base.havePermit(user, getb, myString.authorityAddName(), apptoken, appvid);
                                    boolean bdelable = base.havePermit(user, getb, myString.authorityDelName(), apptoken, appvid);
                                    boolean beditable = base.havePermit(user, getb, myString.authorityEditName(), apptoken, appvid);
                                    boolean bimportable = base.havePermit(user, getb, myString.authorityImportName(), apptoken, appvid);
                                    out.print(getBillHtml(base, getb, user, baddable, bdelable, beditable, bimportable));
                                }
                            } else {
                                out.print(getDirNavHtml(base, getb, user));
                            }
                            break;
                        case "data":
                            // Related-table rows need query permission on both the parent table
                            // and the related table stid. The break inside the inner if leaves the
                            // switch, so the empty array below is printed only when either check
                            // fails.
                            if ("relateget".equals(type)) {
                                if (base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid)) {//跟主目录有相同的查询权限就可以！
                                    GETabletree relgetb = base.getGetable(stid, myString.authorityQueryName(), user);
                                    if (base.havePermit(user, relgetb, myString.authorityQueryName(), apptoken, appvid)) {
                                        out.print(getRelBillsData(base, getb, bpid, relgetb, user));
                                        break;
                                    }
                                }
                                out.print(getRelBillsNullData());
                            } else {
                                // A non-empty bpid means the expander of a main row is asking for
                                // its detail rows. Without query permission it still answers, with
                                // an empty array, so the client table loads without error.
                                if (bpid != null && !"".equals(bpid)) {//主子RULE...
                                    if (base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid)) {//跟主目录有相同的查询权限就可以！
                                        out.print(getSubBillsData(base, getb, bpid, stid, user));
                                    } else {
                                        out.print(getSubBillsNullData(base, getb, bpid, stid, user));
                                    }
                                } else {
                                    // Main table rows. Without permission, the empty shape
                                    // returned still matches the paging mode the page script was
                                    // built for.
                                    if (base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid)) {
                                        out.print(getMainBillDatas(base, getb, searchinfo, user, request));
                                    } else {
                                        out.print(getMainBillNullDatas(base, getb));
                                    }
                                }
                            }
                            break;
                        // Calendar and cross views share this branch and reply with the
                        // cross-table format of subtable stid. If permission is missing, a JSON
                        // msg is returned instead.
                        case "calendarview"://日历模式
                        case "crossview":
                            if (!base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid)) {//跟主目录有相同的查询权限就可以！
                                out.print("{\"msg\":\"权限不足！\"}");
                            } else {
                                out.print(getSubBillsCrossData(base, getb, bpid, stid, user));
                            }
                            break;
                        // Both permission flags are passed on and getBillsData decides. Query or
                        // edit permission is enough, and a missing edit permission switches the
                        // reply to view mode.
                        case "getbills":
                            boolean bQuery = base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid);
                            boolean bEdit = base.havePermit(user, getb, myString.authorityEditName(), apptoken, appvid);
                            out.print(getBillsData(base, getb, searchinfo, user, bQuery, bEdit));
                            break;
                        // Returns the directory's tool button markup when query permission holds;
                        // otherwise the body is empty.
                        case "gettablebtns":
                            if (base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid)) {//跟主目录有相同的查询权限就可以！
                                out.print(getTableDirBtnsHtml(base, getb, user));
                            }
                            break;
                        default:
                            out.print("");
                            break;
                    }
                    break;
            }
            out.close();
        } catch (Exception ex) {
            // The parsed error text is the whole response. When it contains the login-again
            // message, the user attribute is removed, the session is invalidated and nothing is
            // logged.
            String err = InfoUtils.parseErrInfo(ex.toString());
            out.print(err);
            if (err.contains(myString.loginAgain())) {
                if (session != null) {
                    session.removeAttribute("user");
                    session.invalidate();
                }
                return;//清session/退出...
            }
            //网页进程失败，要记录在案！！！
            StackTraceElement[] stackTraceElements = ex.getStackTrace();
            // The log entry holds the error text plus at most three stack frames. Each frame is
            // written as class name, line number and method name joined without separators, one
            // frame per line.
            String s = err + "\n";
            for (int i = 0; i < stackTraceElements.length; i++) {
                //只显示3行信息！
                if (i >= 3) {
                    break;
                }
                s += stackTraceElements[i].getClassName();
                s += stackTraceElements[i].getLineNumber();
                s += stackTraceElements[i].getMethodName();
                s += "\n";
            }
            // Logging needs a base. Any error while writing the log is swallowed, so the error
            // text already printed stays the only output.
            if (base != null) {
                try {
                    LogDao.add(base, s, "目录信息");
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 通过FreeMarker返回结果
     */
    private void parseFTLAndOut(JdbcBase base, GETabletree getb, PrintWriter out, User user) throws Exception {
        // Hands the whole FTL rendering to FreeMarker, which writes straight to the response
        // writer.
        FreeMarker.parseFTLAndOut(base, getb, out, user);
    }

    /**
     * 准备GET表头部的按钮
     */
    private String getTableDirBtnsHtml(JdbcBase base, GETabletree getb, User user) {
        // Any exception from getDirToolButtons gives an empty string instead of an error response.
        try {
            return getb.getDirToolButtons(base, user);
        } catch (Exception e) {
        }
        return "";
    }

    private String getHTMLHtml(JdbcBase base, GETabletree getb, User user) {
        // When the page calls initBillAfter, this script just navigates to s?p= followed by the
        // table id.
        return "<script>function initBillAfter(){window.location='s?p=" + getb.getId() + "';}</script>";
    }

    /**
     * 返回目录导航栏脚本
     */
    private String getDirNavHtml(JdbcBase base, GETabletree getb, User user) {
        // Makes the page's initBillAfter call getNavBar with the node id, the literal 'Nav' and
        // the node's display title.
        return "<script>function initBillAfter(){getNavBar('" + getb.getId() + "','Nav','" + getb.getBiastitle() + "');}</script>";
    }

    // Builds the full directory page in order: left directory bar, caption with title and buttons,
    // search panel, empty main table, bottom dock. After these comes one script block with the
    // table's custom JS, the detail-row expander and initBillAfter. The markup calls client
    // functions such as refreshBillByDirs, offTreeGrid, appendPageCSS and bootstrapTable by name.
    private String getBillHtml(JdbcBase base, GETabletree getb, User user, boolean baddable, boolean bdelable, boolean beditable, boolean bimportable) throws Exception {
        String tid = getb.getId();
        // The caller's permissions are narrowed here. Edit, add, delete and import stay possible
        // only for tables in the base database that are not of type "明细". For example, a "明细"
        // table with full permissions still gets no new button, no delete links and no edit links.
        beditable = beditable && (getb.getDbname().equals(DbDao.getBaseDbName()) && !getb.getType().equals("明细"));
        baddable = baddable && (getb.getDbname().equals(DbDao.getBaseDbName()) && !getb.getType().equals("明细"));
        bdelable = bdelable && (getb.getDbname().equals(DbDao.getBaseDbName()) && !getb.getType().equals("明细"));
        bimportable = bimportable && (getb.getDbname().equals(DbDao.getBaseDbName()) && !getb.getType().equals("明细"));
        boolean btree = getb.isTreeEnable();
        String biastitle = getb.getBiastitle();
        JsonArray jbilldirs = getb.getJbilldirs();
        // The directory sidebar markup, with its script, comes first. When the table has no
        // directory entries, the main pad takes 99% width instead of sharing the row with the bar.
        StringBuilder html = new StringBuilder(getBillDirsHtml(base, jbilldirs));//目录定向！
        String width = "";
        if (jbilldirs == null || jbilldirs.size() < 1) {
            width = "style='width:99%;'";
        }
        html.append("<div class='mydirpad fadein' ").append(width).append(">");
        //--------------------------------------
        html.append("<div class='caption'>");
        String title = "‣‣";
        String img = "";
        // With an icon set, the title becomes a 40x40 image. A non-empty refresh interval adds the
        // mybreath class to that image. img keeps the icon path for the import button's "&i="
        // argument.
        if (!getb.getGETicon().equals("")) {
            String breath = "";
            if (!getb.getDirrefresh().isEmpty()) {
                breath = "mybreath";
            }
            //--------------------------------------
            img=getb.getGETicon();
            title = "<img class='" + breath + "' src='" + getb.getGETicon() + "' alt='‣‣' width='40' height='40'></img>&nbsp;";
        }
        // Administrators and developers get the title wrapped in a link to getdesign.html for this
        // tid. This happens only when the base reports isGETable.
        if (user != null && (user.isAdministrator(base) || user.isDeveloper(base)) && base.isGETable()) {
            title = "<a href='getdesign.html?tid=" + tid + "' target='_blank'>" + title + "</a>";
        }
        // A "‣ " marker comes before the title when the table's dbid differs from the base dbid;
        // otherwise a single space does.
        html.append("<div id='mygebillname'><div class='caption navshadow'>").append(title)
                .append(!getb.getDbid().equals(DbDao.getBaseDbid()) ? ("‣ ") : " ").append(biastitle).append("");
        html.append("&nbsp;&nbsp;&nbsp;&nbsp;");
        // The new-record link opens gebill.html with bid=0. The title is URL-encoded twice: "a b"
        // becomes "a+b" and then "a%2Bb", so the receiving page has to decode it twice.
        if (baddable) {
            html.append("<a class='btn btn-xs btn-default glyphicon glyphicon-plus dirtablebtn diraddbtn' ")
                    .append("data-toggle='tooltip' data-placement='left' title='新建").append(biastitle).append("' target='_blank' ")
                    .append("href='gebill.html?tid=").append(tid).append("&bid=0&title=").append(URLEncoder.encode(URLEncoder.encode(biastitle, "utf-8"), "utf-8")).append("' >新建</a>");
        }
        // The import button needs both the table's importable flag and the narrowed import
        // permission.
        if (getb.isImportable() && bimportable) {//可以批量导入功能！
            html.append("<button class='btn btn-xs btn-default glyphicon glyphicon-import' ")
                    .append("data-toggle='tooltip' data-placement='left' title='批量导入' onclick=\"")
                    .append("showimportdatas('").append(tid).append("','").append(biastitle).append("','','&i=").append(img).append("');\"></button>");
        }
        //树型栏目功能
        if (btree) {
            // Tree tables get the tree toggle and expand-all buttons. Only editable non-tree
            // tables get multi-select and batch delete. Those two buttons act on the 'checked'
            // column, which the table scripts create only for non-tree tables.
            html.append("<button class='btn btn-xs btn-default glyphicon glyphicon-align-justify' ")
                    .append("data-toggle='tooltip' data-placement='left' title='关闭树型' onclick='offTreeGrid(\"mybilltable\");'></button>").append("");
            //全部展开/折叠
            html.append("<button id='button' class='btn btn-xs btn-default glyphicon glyphicon-triangle-right' ")
                    .append("data-toggle='tooltip' data-placement='left' title='全部展开' ")
                    .append("onclick='collapseAll(\"mybilltable\",this);'></button>").append("");
        } else if (beditable) {
            //多选模式
            html.append("<button class='btn btn-xs btn-default glyphicon glyphicon-list' ")
                    .append("data-toggle='tooltip' data-placement='left' title='多选' ")
                    .append("onclick='switchColumn(\"mybilltable\",\"checked\");'></button>").append("");
            //按选择删除
            html.append("<button class='btn btn-xs btn-default glyphicon glyphicon-remove' ")
                    .append("data-toggle='tooltip' data-placement='left' title='批量删除' ")
                    .append("onclick='batDeleteSel(\"mybilltable\",\"").append(tid).append("\");'></button>");
        }
        //---------------------------------------
        html.append("<div class='billdirbtns'></div></div></div>");
        // The search panel wraps the generated search inputs. Depending on the record count, it
        // also holds a row-limit input and a total counter.
        html.append("<div class='dirsearch ").append(base.getNavStyle()).append("'>");
        html.append("<div id='searchfileds' class='caption row zoomIn hidesearchfileds'><div class='col-lg-10'><fieldset><div>");
        html.append(getSearchfieldHtml(base, user, getb));
        //----------------------------
        long billcounts = getb.getOutdb(base).isExistDbtable() ? getb.getBillCounts() : 0;
        // billcounts is 0 when the outdb table does not exist. Take a limit of 1000: 5000 records
        // show the limit input and the "总共 5000 条" box; 300 records show neither; 0 records show
        // only the limit input.
        if ((billcounts > getb.getDirSqllimit()) || (billcounts == 0)) {
            // Server-paged non-tree tables page by offset and limit instead, so the row-limit
            // input is left out for them.
            if (!getb.isServerpage() || btree) {//服务器端分页，不显示SQL查询上限！
                html.append("<div class='col-sm-1 sqllimit'><input class='form-control' id='slimit' data-field='limit' data-type='整数' "
                        + "type='text' value='").append(getb.getDirSqllimit()).append("'  placeholder='查询记录上限' "
                        + "data-toggle='tooltip' data-placement='left' title='查询记录上限'/></div>");
            }
            if (billcounts > 0) {
                html.append("<div class='col-sm-2 mxdatatotal'><input id='mxdatatotal' class='form-control' readonly='true' type='text' value='总共 ")
                        .append(billcounts).append(" 条'  placeholder='系统总记录数量' "
                                + "data-toggle='tooltip' data-placement='left' title='系统总记录数量'/></div>");
            }
        }
        html.append("</div></fieldset></div><div class='col-lg-2'><fieldset><div><div class='pull-right' style='padding-top:1px'>"
                + "<button type='button' class='mybillsbtn btn btn-xs btn-info ' onclick='refreshBillByDirs();'>"
                + "<i class='glyphicon glyphicon-search'></i> 查询</button>&nbsp;&nbsp;<button type='button'"
                + " id='hidesearchfield' class='mybillsbtn btn btn-xs btn-info' ><i class='glyphicon glyphicon-menu-up'></i> </button></div></div>")
                .append("</fieldset></div></div></div><div class='dirmain'>");
        //---------------------------------------------------------
        html.append("<table id='mybilltable' style='width:").append(getDirTableWidth(base, user, getb)).append("px;' ");
        // The main table is emitted empty. Its pixel width comes from getDirTableWidth, and
        // bootstrap-table fills the rows by calling back this servlet.
        html.append("class='table table-hover table-striped' data-single-select='false' data-id-field=''></table>"
                + "</div></div></div>");
        // The floating dock is appended after the table markup and before the script block.
        html.append(getNavDocks(base, getb, user));//底部功能按钮栏！---------------------------    
        //----------------------------------下面是js设置代码----------------------------------------------
        html.append("<script>");
        // The table's own script goes first in the script block, ahead of the expander and the
        // initBillAfter definition.
        String billscript = getb.getDirscript();//js代码！
        if (!billscript.equals("")) {
            html.append(billscript);
        }
        StringBuilder subexp = new StringBuilder("");//明细、关联数据表格
        // Direct child tables and configured related tables both become tabs in the detail
        // expander. The expander is generated only when some child has porder >= 0 (isHideSubs is
        // false) or related tables exist. The table script builders use the same condition to
        // switch on detailView, so the two must change together.
        List<GETabletree> subgets = GETabletreeDao.getAllByParentid(base, tid);
        JsonArray jbillreltables = getb.getJbillreltables();//关联数据表格配置信息！
        if ((subgets != null && (!subgets.isEmpty()) && (!isHideSubs(subgets))) || (jbillreltables != null && jbillreltables.size() > 0)) {
            // The generated subExpFunction runs once per expanded row. subid is the row's bid,
            // mstate is its state, and toolid is reassigned for each tab. Every snippet appended
            // below reads these three variables.
            subexp.append("var subExpFunction=function(index, row, $detail) {"
                    + "var subid=row.bid;var mstate=row.state;var toolid;var html=\"<div>\";"
                    + "html+=\"<ul class='nav nav-tabs' role='tablist'>\";");
            // Tab headers: the first child with porder > 0 is the active tab, and children with
            // porder < 1 get the nodisplay class. Children whose dbtname is empty or "null" are
            // skipped and get no tab.
            String tmp = "class='active subtab1'";//第一个Tab默认选中！
            int i = 1;
            if (subgets != null && (!subgets.isEmpty())) {
                boolean bActive = false;//已经有激活tab页了！
                for (i = 1; i <= subgets.size(); i++) {
                    GETabletree subge = subgets.get(i - 1);
                    // Each child is initialised here, before its dbtname, title and fields are
                    // read in this loop, in the panel loop below and in getExpandGETBootStrapHtml.
                    subge.init(base, null, null);
                    String subdbtn = subge.getDbtname();
                    if (subdbtn.equals("") || subdbtn.equals("null")) {
                        continue;
                    }
                    if (subge.getPorder() > 0 && (!bActive)) {
                        tmp = "class='active subtab" + i + "'";
                        bActive = true;
                    } else {
                        tmp = "class='subtab" + i + "'";
                    }
                    subexp.append("html+=\"<li role='presentation' ").append(tmp).append("><a ")
                            .append("href='#").append(subdbtn).append("b\"+subid+\"' aria-controls='profile' role='tab' data-toggle='tab'")
                            .append(" data-dbtn='my").append(subdbtn).append("b\"+subid+\"'")
                            .append(" class='").append(subge.getPorder() < 1 ? "nodisplay" : "")
                            .append("'>").append(subge.getBiastitle()).append("</a></li>\";");
                }
                // After the loop, i equals the number of children plus one, so related tabs
                // continue the numbering. With two children, the related tabs get subtab3 and
                // subtab4. With no children, the first related tab keeps "active subtab1".
                tmp = "class='subtab" + i + "'";
            }
            //自动添加关联数据表格！
            if (jbillreltables != null && jbillreltables.size() > 0) {
                // Each related entry must hold string values for dbtname and title here, and for
                // tid in the panel loop. A missing key makes get() return null, and the following
                // getAsString call throws, which aborts the page.
                for (JsonElement o : jbillreltables) {
                    JsonObject jrel = o.getAsJsonObject();
                    String reldbtname = jrel.get("dbtname").getAsString();
                    String reltitle = jrel.get("title").getAsString();
                    subexp.append("html+=\"<li role='presentation' ").append(tmp).append("><a ")
                            .append("href='#").append(reldbtname).append("b\"+subid+\"' aria-controls='profile' role='tab' data-toggle='tab'")
                            .append(" data-dbtn='my").append(reldbtname).append("b\"+subid+\"'")
                            .append(">").append(reltitle).append("</a></li>\";");
                    i++;
                    tmp = "class='subtab" + i + "'";
                }
            }

            subexp.append("html+=\"</ul>\";html+=\"<div class='tab-content dirsubbillbg myusermargin fadein'>\";");
            StringBuilder bootexp = new StringBuilder("");
            // Panels follow the tab rule: the first child with porder > 0 gets "in active". tmp is
            // cleared after each child panel, so related panels start inactive unless no child
            // panel was written at all.
            tmp = "in active";
            if (subgets != null && (!subgets.isEmpty())) {
                boolean bActive = false;
                for (GETabletree subge : subgets) {
                    String subdbtn = subge.getDbtname();
                    if (subdbtn.equals("") || subdbtn.equals("null")) {
                        continue;
                    }
                    if (subge.getPorder() > 0 && (!bActive)) {
                        tmp = "in active";
                        bActive = true;
                    } else {
                        tmp = "";
                    }
                    subexp.append("html+=\"")
                            .append("        <div role='tabpanel' class='tab-pane fade ")
                            .append(tmp).append("' id='").append(subdbtn).append("b\"+subid+\"'>\";");
                    subexp.append("html+=\"")
                            .append("            <table id='my").append(subdbtn)
                            .append("b\"+subid+\"' style='width:").append(subge.getFieldsDisplayTotalWidth()).append("px;' ")
                            .append("class='table table-hover table-striped' data-single-select='false' data-id-field=''>\";");
                    subexp.append("html+=\"            </table>\";");
                    subexp.append("html+=\"        </div>\";");
                    tmp = "";
                    // toolid names the toolbar div that tree subtables pass to bootstrap-table as
                    // their toolbar.
                    subexp.append("toolid=\"mytool").append(subdbtn).append("b\"+subid;");
                    if (subge.isTreeEnable()) {
                        subexp.append("html+=\"<div id='\"+toolid+\"'>\";");
                        subexp.append("html+=\"<button class='btn btn-xs btn-default glyphicon glyphicon-align-justify'\";");
                        subexp.append("html+=\" data-toggle='tooltip' data-placement='left' title='树型展开'\";");
                        subexp.append("html+=\" onclick='offTreeGrid(\\\"my").append(subdbtn).append("b\"+subid+\"\\\");'></button>\";");
                        subexp.append("html+=\"</div>\";");
                    }
                    // Each subtable's bootstrap-table setup is collected separately in bootexp. It
                    // is appended after $detail.html(html), so the table elements it targets
                    // already exist when it runs.
                    bootexp.append(getExpandGETBootStrapHtml(base, subge, tid, "subget", user));
                }
            }
            //自动添加关联数据表格！
            if (jbillreltables != null && jbillreltables.size() > 0) {
                for (JsonElement o : jbillreltables) {
                    JsonObject jrel = o.getAsJsonObject();
                    String reltid = jrel.get("tid").getAsString();
                    String reldbtname = jrel.get("dbtname").getAsString();
                    // Related tables are fetched with query authority for the user. The panel
                    // width and the tree button come from the related table itself.
                    GETabletree relgetb = base.getGetable(reltid, myString.authorityQueryName(), user);
                    subexp.append("html+=\"")
                            .append("        <div role='tabpanel' class='tab-pane fade ")
                            .append(tmp).append("' id='").append(reldbtname).append("b\"+subid+\"'>\";");
                    subexp.append("html+=\"")
                            .append("            <table id='my").append(reldbtname)
                            .append("b\"+subid+\"' style='width:").append(relgetb.getFieldsDisplayTotalWidth()).append("px;' ")
                            .append("class='table table-hover table-striped' data-single-select='false' data-id-field=''>\";");
                    subexp.append("html+=\"            </table>\";");
                    subexp.append("html+=\"        </div>\";");
                    tmp = "";
                    subexp.append("toolid=\"mytool").append(reldbtname).append("b\"+subid;");
                    if (relgetb.isTreeEnable()) {
                        subexp.append("html+=\"<div id='\"+toolid+\"'>\";");
                        subexp.append("html+=\"<button class='btn btn-xs btn-default glyphicon glyphicon-align-justify'\";");
                        subexp.append("html+=\" data-toggle='tooltip' data-placement='left' title='树型展开'\";");
                        subexp.append("html+=\" onclick='offTreeGrid(\\\"my").append(reldbtname).append("b\"+subid+\"\\\");'></button>\";");
                        subexp.append("html+=\"</div>\";");
                    }
                    // Type "relateget" makes the detail URL reach the related-data branch of
                    // processRequest. Children use "subget" and reach getSubBillsData through
                    // their bpid.
                    bootexp.append(getExpandGETBootStrapHtml(base, relgetb, tid, "relateget", user));
                }
            }
            subexp.append("html+=\"</div></div>\";");
            subexp.append("$detail.html(html);");
            subexp.append(bootexp);
            subexp.append("}\n");
            html.append(subexp);
        }
        //-------------------------
        String billcss = getb.getDirCss();//计算的css
        // initBillAfter opens here but is not closed in this method. The table script builders
        // append its closing brace and the closing script tag.
        html.append("function initBillAfter(){");
        if (!billcss.equals("")) {
            // The computed CSS is escaped with RegExp.EscapeJson so it fits in a JS string, then
            // injected into the page under the 'dir' key.
            html.append("var billcss=\"").append(RegExp.EscapeJson(billcss)).append("\";");
            html.append("appendPageCSS(billcss,'dir');");
        }
        String dirrefreshseconds = getb.getDirrefresh();
        // dirrefresh holds seconds. For example, "30" gives setInterval(..., 1000*30), which calls
        // refreshBills every 30000 ms.
        if (!dirrefreshseconds.isEmpty()) {
            //目录数据定时刷新...
            html.append("setInterval(function(){console.log(\"刷新...").append(dirrefreshseconds).append("\");refreshBills();},1000*").append(dirrefreshseconds).append(");");
        }
        // Tree tables always page on the client. getMainBillDatas uses the same condition to pick
        // the matching data format.
        if (getb.isServerpage() && (!btree)) {//服务器端分页+非树型栏目（树型栏目必须是客户端分页！）    
            html.append(getMainBillTableScriptByServerpage(base, getb, subgets, jbillreltables, beditable, bdelable, btree, user));
        } else {
            html.append(getMainBillTableScriptByClientpage(base, getb, subgets, jbillreltables, beditable, bdelable, btree, user));
        }
        return html.toString();
    }

    /**
     * 获取主明细信息表格的js代码（客户端分页）
     */
    private StringBuilder getMainBillTableScriptByClientpage(JdbcBase base, GETabletree getb, List<GETabletree> subgets, JsonArray jbillreltables, boolean beditable, boolean bdelable, boolean btree, User user) throws Exception {
        // Client-paged variant: the servlet returns all matching rows as one JSON array, and
        // bootstrap-table pages them in the browser.
        String tid = getb.getId();
        String biastitle = getb.getBiastitle();
        StringBuilder script = new StringBuilder("");
        script.append("$('#mybilltable').bootstrapTable({toolbar: '#mygebillname',showRefresh:false,showExport:true,showFullscreen:true,")
                .append(getb.isHtmlEscape() ? "escape:true," : "escape:false,")
                .append("exportTypes:['excel'],exportDataType: 'all',")
                .append(getb.isSearchable() ? "search:true," : "search:false,").append("singleSelect:false,clickToSelect:false,offTree:false,pageList:[20,50,100,200000],");
        // The page size fills the table height at 23 px per row, after reserving 250 px for the
        // tools (195 px when tools are hidden). For example, a height of 710 gives (710-250)/23 =
        // 20 rows.
        if (getb.isNoDisptools()) {
            //无工具栏时表格加高
            script.append("pageSize:parseInt((getTableHeight('mybilltable')-195)/23),");
        } else {
            script.append("pageSize:parseInt((getTableHeight('mybilltable')-250)/23),");
        }
        // afterLoad receives the tree flag and the tree id and parent fields. Tree tables turn
        // pagination off, other tables follow isNopageable, and a footer row is added when the
        // table has list functions.
        script.append("fixedColumns: true,showToggle:true,fixedNumber:2,striped:true,onLoadSuccess:function(data){afterLoad(")
                .append(btree).append(",data,'").append(getb.getTreeIdField()).append("','").append(getb.getTreeParentIdField()).append("');},")
                .append(btree ? (//树型栏目不分页！
                        "showColumns:true,pagination:false,") : ("showColumns:true," + (getb.isNopageable() ? "pagination:false," : "pagination:true,"))).append(getb.isHaveListfunc() ? "showFooter:true," : "")
                .append("queryParams: function (param) {var pp={model:'data',tid:'").append(tid)
                .append("',apptoken:getAppToken(),appvid:getAppVid(),appvid:getAppVid(),searchkey:getSearchKey()};");
        // Data requests post back to this servlet with model=data and the current search key,
        // where they reach getMainBillDatas.
        script.append("return pp;},url: 'queryGEBills',");
        script.append("rowStyle:billRowStyle,");
        if (!getb.getDirheight().isEmpty()) {
            script.append("height:getFixHeight(").append(getb.getDirheight()).append(",'mybilltable'),");
        }
        // Tree tables declare their id, show and parent fields, and rebuild treegrid with the
        // configured tree column on every view reset.
        if (btree) {
            script.append("idField:'").append(getb.getTreeIdField()).append("'");
            script.append(",treeShowField:'").append(getb.getTreeShowField()).append("'");
            script.append(",parentIdField:'").append(getb.getTreeParentIdField()).append("'");
            script.append(",onResetView:function(data){$('#mybilltable').treegrid({treeColumn:")
                    .append(getb.getTreeColumn()).append(",")
                    .append("expanderExpandedClass: 'glyphicon glyphicon-triangle-bottom',")
                    .append("expanderCollapsedClass: 'glyphicon glyphicon-triangle-right'});},");
        }
        script.append("method:'post',contentType: 'application/x-www-form-urlencoded;charset=UTF-8',dataType:'json',");
        script.append("onClickRow: myClickMainRow,");
        script.append("onDblClickRow: myDblClickMainRow,").append("onSearch : myOnSearch,").append("onRefresh : myOnRefresh,")
                .append("onPageChange : myOnPageChange,").append("onSort : myOnSort,").append("onPostBody:myOnPostBody,");
        // columns is an array of header rows, one per title level. getJustFieldsTitleInfo returns
        // the level count and fills fieldtitles and fieldwidths, which the span computation needs.
        script.append("columns: [");
        List fieldtitles = new ArrayList<>();
        List fieldwidths = new ArrayList<>();
        int maxheadrows = getb.getJustFieldsTitleInfo(base, user, fieldtitles, fieldwidths);
        //------------------------------------------
        for (int iii = 0; iii < maxheadrows; iii++) {
            script.append("[");
            // The fixed columns go only into the first header row and span all header rows. They
            // are: hidden checkbox (non-tree only, disabled on locked rows), operations, hidden
            // bid, row number (non-tree only) and lock state.
            if (iii == 0) {
                if (!btree) {
                    script.append("{field: 'checked',checkbox:true,align:'center',valign: 'middle',rowspan:").append(maxheadrows)
                            .append(",visible:false,width:30,"
                                    + "formatter:function(value, row, index){if(row.state==='locked'){return {disabled:true };}}},");
                }
                // Locked rows lose the delete and edit links; the view link is always shown. The
                // row bid is passed through encodeURI twice inside the links, matching the doubled
                // title encoding.
                script.append("{field: 'operation',title:'',width:80,valign: 'middle',rowspan:").append(maxheadrows)
                        .append(",formatter: function (value, row, index){return (row.state&&row.state==='locked'?\"\":\"");
                //---------------------------
                script.append(bdelable ? ("<a href='javascript:;' class='mydelbillbtn' onclick='delBill(\\\"" + tid + "\\\",\\\"\"+row.bid+\"\\\",\"+(index+1)+\",\\\"" + biastitle + "\\\");'>"
                        + "<span class='' data-toggle='tooltip' data-placement='left' title='删除'>"
                        + "<span class='glyphicon glyphicon-remove' alt='删除'></span></span></a>&nbsp;&nbsp;") : "");
                //---------------------------
                script.append(beditable ? ("<a class='myeditbillbtn' href='gebill.html?tid=" + tid + "&bid=\"+encodeURI(encodeURI(row.bid))+\""
                        + "&apptoken=\"+getAppToken()+\"&appvid=\"+getAppVid()+\"&title=" + URLEncoder.encode(URLEncoder.encode(biastitle, "utf-8"), "utf-8") + "' target='_blank'>"
                        + "<span class='' data-toggle='tooltip' data-placement='left' title='编辑'>"
                        + "<span class='glyphicon glyphicon-edit'></span></span></a>&nbsp;&nbsp;") : "");
                //---------------------------
                script.append("\")+\"<a class='myviewbillbtn' href='gebill.html?mode=view&tid=").append(tid)
                        .append("&bid=\"+encodeURI(encodeURI(row.bid))+\"&apptoken=\"+getAppToken()+\"&appvid=\"+getAppVid()+\"&title=").append(URLEncoder.encode(URLEncoder.encode(biastitle, "utf-8"), "utf-8"))
                        .append("' target='_blank'>").append("<span class='' data-toggle='tooltip' data-placement='left' title='查看'>"
                                + "<span class='glyphicon glyphicon-folder-open'></span></span></a>&nbsp;\";},align:\"center\"},");
                //bid----------------------------------------------------------------------------------------
                script.append("{field: 'bid',title: 'Bid',align:'center',visible:false,valign: 'middle',rowspan:").append(maxheadrows).append("},");
                //num----------------------------------------------------------------------------------------
                if (!btree) {
                    script.append("{field: 'num',title: '序号',align:'center',width: 40,valign: 'middle',rowspan:").append(maxheadrows).append(",formatter:function(v, row, index){return index + 1;}},");
                }
                //state
                script.append("{field: 'state',title: '-',align:'center',width: 25,valign: 'middle',rowspan:").append(maxheadrows)
                        .append(",formatter:function(v, row, index){return v==='locked'?\"<img src='img/redlamp.png' data-toggle='tooltip' data-placement='left' title='已锁定'></img>\":\"<img src='img/greenlamp.png' data-toggle='tooltip' data-placement='left' title='未锁定'></img>\";}},");
            }
            /* 画栏目！*/
            script.append(getFieldsBootstraptableColumns(base, getb, "maintable", maxheadrows, iii, fieldtitles, fieldwidths, user));
            script.append("],");
        }
        script.append("]");
        // Detail expansion is switched on under the same condition that made getBillHtml define
        // subExpFunction. Without that match, onExpandRow would name a function that does not
        // exist.
        if ((subgets != null && (!subgets.isEmpty()) && (!isHideSubs(subgets))) || (jbillreltables != null && jbillreltables.size() > 0)) {
            script.append(",detailView:true,onExpandRow:subExpFunction");
        }
        script.append("});");
        // othersInit is told whether search happens inside the table. displayNav runs only when
        // the tools are shown.
        script.append("othersInit(").append(getb.isSearchInTable()).append(");");
        if (!getb.isNoDisptools()) {
            script.append("displayNav();");
        }
        script.append("}");
        //提醒栏目变色！
        script.append(getb.getRowStyleScript(base, "billRowStyle"));
        //-----------------
        script.append("</script>");
        return script;
    }

    /**
     * 获取主明细信息表格的js代码（服务器端分页）
     */
    private StringBuilder getMainBillTableScriptByServerpage(JdbcBase base, GETabletree getb, List<GETabletree> subgets, JsonArray jbillreltables, boolean beditable, boolean bdelable, boolean btree, User user) throws Exception {
        // Server-paged variant, the same as the client one except for the data request.
        // queryParams sends offset and limit, with limit defaulting to the SQL limit, and the rows
        // are read from the 'rows' field of the reply built by getMainBillsDataByServerpage.
        String tid = getb.getId();
        String biastitle = getb.getBiastitle();
        StringBuilder script = new StringBuilder("");
        script.append("$('#mybilltable').bootstrapTable({toolbar: '#mygebillname',showRefresh:false,showExport:true,showFullscreen:true,")
                .append(getb.isHtmlEscape() ? "escape:true," : "escape:false,")
                .append("exportTypes:['excel'],exportDataType: 'all',")
                .append(getb.isSearchable() ? "search:true," : "search:false,").append("singleSelect:false,clickToSelect:false,offTree:false,pageList:[20,50,100,200000],");
        if (getb.isNoDisptools()) {
            //无工具栏时表格加高
            script.append("pageSize:parseInt((getTableHeight('mybilltable')-195)/23),");
        } else {
            script.append("pageSize:parseInt((getTableHeight('mybilltable')-250)/23),");
        }
        script.append("fixedColumns: true,showToggle:true,fixedNumber:2,striped:true,onLoadSuccess:function(data){afterLoad(")
                .append(btree).append(",data,'").append(getb.getTreeIdField()).append("','").append(getb.getTreeParentIdField()).append("');},")
                .append(btree ? (//树型栏目不分页！
                        "showColumns:true,pagination:false,") : ("showColumns:true," + (getb.isNopageable() ? "pagination:false," : "pagination:true,"))).append(getb.isHaveListfunc() ? "showFooter:true," : "")
                .append("queryParams:function (param) {var pp={offset:param.offset||0,limit:param.limit||").append(getb.getDirSqllimit()).append(",model:'data',tid:'").append(tid).append("',apptoken:getAppToken(),appvid:getAppVid(),searchkey:getSearchKey()};")
                .append("return pp;},url: 'queryGEBills',");
        // serverSort:false keeps sorting in bootstrap-table in the browser, not in the request to
        // this servlet.
        script.append("sidePagination:'server',serverSort:false,");
        script.append("dataField: 'rows',");
        script.append("rowStyle:billRowStyle,");
        if (!getb.getDirheight().isEmpty()) {
            script.append("height:getFixHeight(").append(getb.getDirheight()).append(",'mybilltable'),");
        }
        if (btree) {
            script.append("idField:'").append(getb.getTreeIdField()).append("'");
            script.append(",treeShowField:'").append(getb.getTreeShowField()).append("'");
            script.append(",parentIdField:'").append(getb.getTreeParentIdField()).append("'");
            script.append(",onResetView:function(data){$('#mybilltable').treegrid({treeColumn:")
                    .append(getb.getTreeColumn()).append(",")
                    .append("expanderExpandedClass: 'glyphicon glyphicon-triangle-bottom',")
                    .append("expanderCollapsedClass: 'glyphicon glyphicon-triangle-right'});},");
        }
        script.append("method:'post',contentType: 'application/x-www-form-urlencoded;charset=UTF-8',dataType:'json',");
        script.append("onClickRow: myClickMainRow,");
        script.append("onDblClickRow: myDblClickMainRow,").append("onSearch : myOnSearch,").append("onRefresh : myOnRefresh,")
                .append("onPageChange : myOnPageChange,").append("onSort : myOnSort,").append("onPostBody:myOnPostBody,");
        script.append("columns: [");
        List fieldtitles = new ArrayList<>();
        List fieldwidths = new ArrayList<>();
        int maxheadrows = getb.getJustFieldsTitleInfo(base, user, fieldtitles, fieldwidths);
        //------------------------------------------
        for (int iii = 0; iii < maxheadrows; iii++) {
            script.append("[");
            if (iii == 0) {
                if (!btree) {
                    script.append("{field: 'checked',checkbox:true,align:'center',valign: 'middle',rowspan:").append(maxheadrows)
                            .append(",visible:false,width:30,"
                                    + "formatter:function(value, row, index){if(row.state==='locked'){return {disabled:true };}}},");
                }
                script.append("{field: 'operation',title:'',width:80,valign: 'middle',rowspan:").append(maxheadrows)
                        .append(",formatter: function (value, row, index){return (row.state&&row.state==='locked'?\"\":\"");
                //---------------------------
                script.append(bdelable ? ("<a href='javascript:;' class='mydelbillbtn' onclick='delBill(\\\"" + tid + "\\\",\\\"\"+row.bid+\"\\\",\"+(index+1)+\",\\\"" + biastitle + "\\\");'>"
                        + "<span class='' data-toggle='tooltip' data-placement='left' title='删除'>"
                        + "<span class='glyphicon glyphicon-remove' alt='删除'></span></span></a>&nbsp;&nbsp;") : "");
                //---------------------------
                script.append(beditable ? ("<a class='myeditbillbtn' href='gebill.html?tid=" + tid + "&bid=\"+encodeURI(encodeURI(row.bid))+\""
                        + "&apptoken=\"+getAppToken()+\"&appvid=\"+getAppVid()+\"&title=" + URLEncoder.encode(URLEncoder.encode(biastitle, "utf-8"), "utf-8") + "' target='_blank'>"
                        + "<span class='' data-toggle='tooltip' data-placement='left' title='编辑'>"
                        + "<span class='glyphicon glyphicon-edit'></span></span></a>&nbsp;&nbsp;") : "");
                //---------------------------
                script.append("\")+\"<a class='myviewbillbtn' href='gebill.html?mode=view&tid=").append(tid)
                        .append("&bid=\"+encodeURI(encodeURI(row.bid))+\"&apptoken=\"+getAppToken()+\"&appvid=\"+getAppVid()+\"&title=").append(URLEncoder.encode(URLEncoder.encode(biastitle, "utf-8"), "utf-8"))
                        .append("' target='_blank'>").append("<span class='' data-toggle='tooltip' data-placement='left' title='查看'>"
                                + "<span class='glyphicon glyphicon-folder-open'></span></span></a>&nbsp;\";},align:\"center\"},");
                //bid----------------------------------------------------------------------------------------
                script.append("{field: 'bid',title: 'Bid',align:'center',visible:false,valign: 'middle',rowspan:").append(maxheadrows).append("},");
                //num----------------------------------------------------------------------------------------
                if (!btree) {
                    script.append("{field: 'num',title: '序号',align:'center',width: 40,valign: 'middle',rowspan:").append(maxheadrows).append(",formatter:function(v, row, index){return index + 1;}},");
                }
                //state
                script.append("{field: 'state',title: '-',align:'center',width: 25,valign: 'middle',rowspan:").append(maxheadrows)
                        .append(",formatter:function(v, row, index){return v==='locked'?\"<img src='img/redlamp.png' data-toggle='tooltip' data-placement='left' title='已锁定'></img>\":\"<img src='img/greenlamp.png' data-toggle='tooltip' data-placement='left' title='未锁定'></img>\";}},");
            }
            /* 画栏目！*/
            script.append(getFieldsBootstraptableColumns(base, getb, "maintable", maxheadrows, iii, fieldtitles, fieldwidths, user));
            script.append("],");
        }
        script.append("]");
        if ((subgets != null && (!subgets.isEmpty()) && (!isHideSubs(subgets))) || (jbillreltables != null && jbillreltables.size() > 0)) {
            script.append(",detailView:true,onExpandRow:subExpFunction");
        }
        script.append("});");
        script.append("othersInit(").append(getb.isSearchInTable()).append(");");
        if (!getb.isNoDisptools()) {
            script.append("displayNav();");
        }
        script.append("}");
        //提醒栏目变色！
        script.append(getb.getRowStyleScript(base, "billRowStyle"));
        //-----------------
        script.append("</script>");
        return script;
    }

    /**
     * 展开行中的明细/关联表格js代码
     */
    private StringBuilder getExpandGETBootStrapHtml(JdbcBase base, GETabletree getb, String ptid, String type, User user) throws Exception {
        // Builds the setup script of one subtable inside an expanded row. The script is pasted
        // into subExpFunction, so it can use subid and toolid from there. Its selector
        // "#my"+dbtname+"b"+subid matches the table element that getBillHtml generates for the
        // same panel.
        StringBuilder bootexp = new StringBuilder("");
        String subdbtn = getb.getDbtname();//代码编号...
        boolean btree = getb.isTreeEnable();//树型！
        // Tree subtables use toolid as their toolbar and never page. Other subtables page unless
        // isNopageable is set.
        bootexp.append("$(\"#my").append(subdbtn).append("b\"+subid).bootstrapTable({")
                .append(btree ? ("toolbar:toolid,") : "").append(btree || getb.isNopageable() ? "pagination:false," : "pagination:true,")
                .append("showRefresh:false,").append(getb.isSearchable() ? "search:true," : "search:false,")
                .append("clickToSelect:false,striped:true,offTree:true,showColumns:false,pageList:[20,50,100,200000],")
                .append(getb.isHtmlEscape() ? "escape:true," : "escape:false,")
                .append(getb.isHaveListfunc() ? "showFooter:true," : "")
                .append("queryParams: function(param) {var pp={searchkey:'',apptoken:getAppToken(),appvid:getAppVid()};return pp;}")
                .append(",url: \"queryGEBills?type=").append(type).append("&tid=").append(ptid).append("&model=data&porder=").append(getb.getPorder()).append("&stid=").append(getb.getId())
                .append("&bpid=").append("\"+subid,");
        // The row-style function name includes the table id and matches the function that
        // getRowStyleScript emits below. This lets several subtables each keep their own style on
        // one page.
        bootexp.append("rowStyle:subbillRowStyle").append(getb.getId()).append(",");
        bootexp.append("onPostBody:function(rows){myOnSubPostBody(rows,'#my").append(subdbtn).append("b'+subid);},");
        if (btree) {
            bootexp.append("idField:'").append(getb.getTreeIdField()).append("'");
            bootexp.append(",treeShowField:'").append(getb.getTreeShowField()).append("'");
            bootexp.append(",parentIdField:'").append(getb.getTreeParentIdField()).append("'");
            bootexp.append(",onResetView:function(data){$(\"#my").append(subdbtn).append("b\"+subid).treegrid({treeColumn:")
                    .append(getb.getTreeColumn()).append(",").append("expanderExpandedClass: 'glyphicon glyphicon-triangle-bottom',").append("expanderCollapsedClass: 'glyphicon glyphicon-triangle-right'});},");
        }
        bootexp.append("method:'post',contentType:'application/x-www-form-urlencoded;charset=UTF-8',dataType:'json',");
        // Double-clicking a row passes the subtable's id and title to myDblClickSubRow.
        bootexp.append("onClickRow: myClickSubRow,")
                .append("onDblClickRow:function(r){myDblClickSubRow(r,'").append(getb.getId()).append("','").append(getb.getBiastitle()).append("');},");
        bootexp.append("columns:[");
        List fieldtitles = new ArrayList<>();
        List fieldwidths = new ArrayList<>();
        int maxheadrows = getb.getJustFieldsTitleInfo(base, user, fieldtitles, fieldwidths);
        //------------------------------------------
        for (int iii = 0; iii < maxheadrows; iii++) {
            bootexp.append("[");
            if (iii == 0) {
                // Subtables have no checkbox, operation links or lock-state column. A hidden
                // operation column closes the first header row after the field columns.
                bootexp.append("{field: 'bid',title: 'Bid',align:'center',visible:false,rowspan:").append(maxheadrows).append("},");
                //num----------------------------------------------------------------------------------------
                if (!btree) {
                    bootexp.append(
                            "{field: 'num',title: '序号',align:'center',valign: 'middle',width:40,rowspan:").append(maxheadrows)
                            .append(",formatter : function(v, row, index){return index + 1;}},");
                }
            }
            bootexp.append(getFieldsBootstraptableColumns(base, getb, "subtable", maxheadrows, iii, fieldtitles, fieldwidths, user));
            if (iii == 0) {
                //操作列！
                bootexp.append("{field: 'operation',title: '-',width:30,align:'center',visible:false,rowspan:").append(maxheadrows).append("}");
            }
            bootexp.append("],");
        }
        bootexp.append("]});");
        //行样式
        bootexp.append(getb.getRowStyleScript(base, "subbillRowStyle" + getb.getId()));
        // Column resizing is set up at build time. The tab click handler sets it up again 2000 ms
        // after any tab with data-dbtn is clicked. off("click") runs first so that each subtable
        // script, which rebinds all tabs, replaces the handler instead of stacking it.
        bootexp.append("initColResizable($(\"#my")
                .append(subdbtn).append("b\"+subid));");//初始化列拉伸，切换选项卡时重新初始化
        bootexp.append("$(\".nav-tabs a\").off(\"click\").on(\"click\",function(){var dbtn=$(this).attr(\"data-dbtn\");if(dbtn){setTimeout(function(){initColResizable($('#'+dbtn));},2000);}});");
        return bootexp;
    }

    /**
     * 返回bootstrap-table的Columns定义
     *
     * @param tabletype 表格类型
     * @param maxheadrows 最大的头部行数
     * @param headrowindex 所属于第几行——maxheadrows-1,,则是真正的行信息！
     * @return 返回Columns的JsonStr
     */
    private String getFieldsBootstraptableColumns(JdbcBase base, GETabletree getb, String tabletype, int maxheadrows, int headrowindex, List fieldtitles, List fieldwidths, User user) throws Exception {
        // Emits the column objects for one header row. fieldtitles holds the title levels
        // (String[]) of each field and fieldwidths their widths, in the order of getJustFields,
        // and the method relies on that order. Fields with fewer levels than maxheadrows stretch
        // downward, and neighbours sharing a title merge by colspan. Example, maxheadrows 2,
        // A=[Money,In], B=[Money,Out], C=[Name]: row 0 yields Money (colspan 2, group header) and
        // Name (rowspan 2, data column); row 1 yields In and Out.
        StringBuilder jsonStr = new StringBuilder("");
        int fieldindex = 0;
        for (Field fld : getb.getJustFields(base, user)) {
            //每一个fld都包含多行fieldtitle!
            String[] ftitles = (String[]) fieldtitles.get(fieldindex);//本列
            int colspan = 1, rowspan = 1;
            int titlewidth = fld.getFieldwidthWithoutUnit();
            boolean isField = true;
            // On lower rows, a field with fewer title levels than maxheadrows is skipped, because
            // the rowspan from row 0 already covers it. For C=[Name] with maxheadrows 2, row 1
            // gives 1 <= 2-1, so C is skipped.
            if (headrowindex > 0) {//不是表头第一行
                if (headrowindex <= (maxheadrows - ftitles.length)) {
                    fieldindex++;
                    continue;//已被第一行的rowspan覆盖
                }
            }
            //----------------------title
            String fieldtitle = (headrowindex >= ftitles.length) ? ftitles[ftitles.length - 1] : ftitles[headrowindex];
            //---------------------
            if (fieldindex > 0) {//不是第一列！前列是不是一样的标题！
                // A field whose title at this level equals the previous field's title is skipped,
                // because the previous field's colspan already includes it. Past a field's last
                // level, its last title is repeated.
                String[] preftitles = (String[]) fieldtitles.get(fieldindex - 1);
                String prefieldtitle = (headrowindex >= preftitles.length) ? preftitles[preftitles.length - 1] : preftitles[headrowindex];
                if (fieldtitle.equals(prefieldtitle)) {
                    fieldindex++;
                    continue;//已被前列的colspan覆盖
                }
            }
            //--------------------------------
            if (headrowindex == 0) {
                //纵向拓展
                rowspan += (maxheadrows - ftitles.length);
            }
            //----Span-----------------------------------
            for (int n = fieldindex + 1; n < fieldtitles.size(); n++) {
                //横向拓展
                String[] nextftitles = (String[]) fieldtitles.get(n);
                // colspan grows while the following fields share this title. Their widths are
                // added so the merged header gets the summed width; for example, widths 80 and 60
                // give 140.
                String nextfieldtitle = (headrowindex >= nextftitles.length) ? nextftitles[nextftitles.length - 1] : nextftitles[headrowindex];
                if (!fieldtitle.equals(nextfieldtitle)) {
                    break;
                }
                colspan++;
                titlewidth += (int) fieldwidths.get(n);
            }
            // fieldindex must advance on every path, since it indexes fieldtitles for the next
            // field in the loop.
            fieldindex++;//前进！
            //-----------------
            if (headrowindex < (ftitles.length - 1)) {//小于最后一行！
                // Only a field's last title level is the real data column. Higher levels are group
                // headers and get no field name, sorting or formatter.
                isField = false;
            }
            //-----------------------------
            jsonStr.append("{width:").append(titlewidth);
            jsonStr.append(",title:\"").append(fieldtitle).append("\"");
            jsonStr.append(",colspan:").append(colspan).append(",rowspan:").append(rowspan);
            jsonStr.append(",valign:'middle'");
            // Fields not set to display, system fields and directory-hidden fields are still
            // emitted, but with visible:false.
            if (!fld.isDisplay() || fld.isSysField() || fld.isDirhide()) {
                jsonStr.append(",visible:false");
            }
            if (isField) {
                String fdbn = fld.getDbfname();
                String fm = fld.getModel();
                if (!fm.equals("button")) {
                    jsonStr.append(",sortable:true");
                }
                // In a tree table the tree show field gets no align entry. Every other data column
                // uses the field's directory alignment.
                if (!getb.isTreeEnable() || (!getb.getTreeShowField().equals(fdbn))) {//不是树型字段（有图标风格的）
                    jsonStr.append(",align:'").append(fld.getDirAlign()).append("'");
                }
                jsonStr.append(",field:'").append(fdbn).append("'");
                String detailhtml = fld.getFieldDetailhtml();
                // styledivscript is JavaScript that may set prediv and enddiv around the cell
                // value. Each formatter below first declares both as empty strings so the style
                // script can fill them.
                String styledivscript = getb.getRowFieldStyleScript(base, fld);
                // A custom detail HTML expression takes priority over every type-based formatter.
                // subRowScriptFields replaces the field references in it, and the result is
                // returned as a JS expression.
                if (!detailhtml.isEmpty()) {//自定义内容若有就采用自定义的！
                    detailhtml = getb.subRowScriptFields(detailhtml, user, base);//对内容有用的字段替换...
                    jsonStr.append(",formatter:function(v, row, index){");
                    jsonStr.append("return ").append(detailhtml).append(";");
                    jsonStr.append("}");
                } else if (fm.equals("link")) {//超链接！
                    String link = getb.subRowScriptFields(fld.getLink(), user, base);//对内容有用的字段替换...
                    jsonStr.append(",formatter:function(v, row, index) {");
                    jsonStr.append("var prediv='',enddiv='', hr=").append(link).append(";");//单元格样式---------
                    jsonStr.append(styledivscript);//---------------------------------------------------------
                    switch (fld.getType()) {
                        case "是否"://boolean类型
                            jsonStr.append("return prediv+\"<a href='\"+hr+\"' target='_blank'>\"+(v===true||v==='true'?\"√\":\"&nbsp;\")+\"</a>\"+enddiv;");
                            break;
                        case "图片"://图片类型
                            jsonStr.append("return prediv+\"<a class='imgfield' style='background-size:contain;background-image:url(\"+(v&&v!==''?v.webpath+'?'+(getImageSyncStr()):'')+\")' href='\"+hr+\"' target='_blank'></a>\"+enddiv;");
                            break;
                        case "附件"://附件类型
                            jsonStr.append("return prediv+\"<a class='attfield' href='\"+hr+\"' target='_blank'>\"+(v&&v!==''?v.name:'')+\"</a>\"+enddiv;");
                            break;
                        case "小数"://小数类型
                            // Decimals are shown with toFixed(decimal places), and results within
                            // 0.000001 of zero are shown blank. With 2 places, 0.0000004 gives
                            // "0.00", which is shown blank, and -3.456 gives "-3.46".
                            jsonStr.append("var r='';if(v){if(v!==''){r=(v*1).toFixed(").append(fld.getDecimal()).append(");if((r<0.000001&&r>=0)||(r<0&&r>-0.000001)){r='&nbsp;';}}} ");
                            jsonStr.append("return prediv+\"<a href='\"+hr+\"' target='_blank'>\"+r+\"</a>\"+enddiv;");
                            break;
                        case "整数"://整数类型
                            // Integer cells show blank for zero and for empty values.
                            jsonStr.append("return prediv+\"<a href='\"+hr+\"' target='_blank'>\"+(v&&v!==0?v:'&nbsp;')+\"</a>\"+enddiv;");
                            break;
                        default:
                            jsonStr.append("return prediv+\"<a href='\"+hr+\"' target='_blank'>\"+(v?v:'&nbsp;')+\"</a>\"+enddiv;");
                            break;
                    }
                    jsonStr.append("}");
                } else {//不是超链接，普通字段
                    switch (fld.getType()) {
                        case "是否"://boolean类型
                            jsonStr.append(",formatter:function(v, row, index) {");
                            jsonStr.append("var prediv='',enddiv='';");//单元格样式---------
                            jsonStr.append(styledivscript);//---------------------------------------------------------
                            jsonStr.append("return prediv+\"<div>\"+(v===true||v==='true'?\"√\":\"&nbsp;\")+\"</div>\"+enddiv;}");
                            break;
                        case "图片"://图片类型
                            jsonStr.append(",formatter:function(v, row, index){");
                            jsonStr.append("var prediv='',enddiv='';");
                            jsonStr.append(styledivscript);
                            // Image and attachment cells in the main table use the table id
                            // 'mybilltable' and the row's own state. In subtables they use the
                            // panel table id built with subid, and the parent row's state mstate.
                            // When that parent is locked, the click handler gets 'false' and an
                            // empty CNC value. The cell value is unescaped and parsed as JSON to
                            // get webpath and name.
                            if (tabletype.equals("maintable")) {
                                jsonStr.append(//点击编辑！//用row.bid，不用bid
                                        "return prediv+\"<div class='imgfield' style='background-size:contain;background-image:url(\"+(v&&v!==''?myJSONParse(unescapeHTML(v)).webpath+'?'+(getImageSyncStr()):'')+\")'"
                                                + " onclick=\\\"showFieldImage('mybilltable','").append(getb.getId()).append("',\"+index+\",'")
                                                .append(fdbn).append("','").append(fld.getName()).append("',\"+(row.state!=='locked'?'true':'false')+\",'\"+row.bid+\"','\"+(row.state!=='locked'?'"
                                                        + "").append(getb.getCNC(fdbn)).append("':'')+\"','").append(fm).append("');\\\" ")
                                                .append("data-btid='mybilltable' data-name='").append(fld.getName()).append("' data-tid='").append(getb.getId()).append("' data-cnc='").append(getb.getCNC(fdbn)).append("'")
                                                .append(" data-fid='").append(fdbn).append("'")
                                                .append(" data-bid='\"+row.bid+\"' data-idx='\"+index+\"'></div>\"+enddiv;}");
                            } else {
                                jsonStr.append(//点击编辑！//用row.bid，不用bid
                                        "return prediv+\"<div class='imgfield' style='background-size:contain;background-image:url(\"+(v&&v!==''?myJSONParse(unescapeHTML(v)).webpath+'?'+(getImageSyncStr()):'')+\")'"
                                                + " onclick=\\\"showFieldImage('my")
                                                .append(getb.getDbtname()).append("b\"+subid+\"','").append(getb.getId()).append("',\"+index+\",'")
                                                .append(fdbn).append("','").append(fld.getName()).append("',\"+(mstate!=='locked'?'true':'false')+\",'\"+row.bid+\"','\"+(mstate!=='locked'?'"
                                                        + "").append(getb.getCNC(fdbn)).append("':'')+\"','").append(fm).append("');\\\" ")
                                                .append(" data-btid='my").append(getb.getDbtname()).append("b\"+subid+\"'").append(" data-name='").append(fld.getName())
                                                .append("' data-cnc='").append(getb.getCNC(fdbn)).append("' data-tid='").append(getb.getId()).append("'")
                                                .append(" data-fid='").append(fdbn).append("'").append(" data-bid='\"+row.bid+\"' data-idx='\"+index+\"'/>\"+enddiv;}");
                            }
                            break;
                        case "附件"://附件类型
                            jsonStr.append(",formatter:function(v, row, index){");
                            jsonStr.append("var prediv='',enddiv='';");
                            jsonStr.append(styledivscript);
                            if (tabletype.equals("maintable")) {
                                jsonStr.append("return prediv+\"<a class='attfield' href='\"+(v&&v!==''?myJSONParse(unescapeHTML(v)).webpath:'')+\"' onclick=\\\"showFieldAttUpload('mybilltable','")
                                        .append(getb.getId()).append("',\"+index+\",'").append(fdbn).append("','").append(fld.getName()).append("',\"+(row.state!=='locked'?'true':'false')+\",'\"+row.bid+\"','\"+(row.state!=='locked'?'"
                                                + "").append(getb.getCNC(fdbn)).append("':'')+\"','").append(fm).append("');\\\" target='_blank'>\"+(v&&v!==''?myJSONParse(unescapeHTML(v)).name:'')+\"</a>\"+enddiv;}");
                            } else {
                                jsonStr.append("return prediv+\"<a class='attfield' href='\"+(v&&v!==''?myJSONParse(unescapeHTML(v)).webpath:'')+\"' onclick=\\\"showFieldAttUpload('my")
                                        .append(getb.getDbtname()).append("b\"+subid+\"','").append(getb.getId()).append("',\"+index+\",'").append(fdbn).append("','").append(fld.getName()).append("',\"+(mstate!=='locked'?'true':'false')+\",'\"+row.bid+\"','\"+(mstate!=='locked'?'"
                                                + "").append(getb.getCNC(fdbn)).append("':'')+\"','").append(fm).append("');\\\" target='_blank'>\"+(v&&v!==''?myJSONParse(unescapeHTML(v)).name:'')+\"</a>\"+enddiv;}");
                            }
                            break;
                        case "小数"://小数类型
                            jsonStr.append(",formatter:function(v, row, index){");
                            jsonStr.append("var prediv='',enddiv='';");
                            jsonStr.append(styledivscript);//---------------------------------------------------------
                            jsonStr.append("var r='';if(v){if(v!==''){r=(v*1).toFixed(").append(fld.getDecimal()).append(");if((r<0.000001&&r>=0)||(r<0&&r>-0.000001)){r='&nbsp;';}}} return prediv+r+enddiv;");
                            jsonStr.append("}");
                            break;
                        case "整数"://整数类型
                            jsonStr.append(",formatter:function(v, row, index){");
                            jsonStr.append("var prediv='',enddiv='';");
                            jsonStr.append(styledivscript);//---------------------------------------------------------
                            jsonStr.append("return prediv+(v&&v!==0?v:'&nbsp;')+enddiv;");
                            jsonStr.append("}");
                            break;
                        default:
                            // Fields of other types get a formatter only when a style script
                            // exists; otherwise bootstrap-table shows the raw value.
                            if (styledivscript.length() > 0) {
                                jsonStr.append(",formatter:function(v, row, index){");
                                jsonStr.append("var prediv='',enddiv='';");
                                jsonStr.append(styledivscript);//---------------------------------------------------------
                                jsonStr.append("return prediv+(v?v:'&nbsp;')+enddiv;");
                                jsonStr.append("}");
                            }
                            break;
                    }
                }
                // A list function adds the footer definition from getListfunc. This pairs with the
                // showFooter option that the table scripts set from isHaveListfunc.
                if (!fld.getListfunc().equals("")) {
                    jsonStr.append(",").append(getb.getListfunc(fld.getListfunc(), fdbn, fld.getLstfunfix()));
                }
            }
            jsonStr.append("},");
        }
        return jsonStr.toString();
    }

    /**
     * 获取目录信息
     */
    private String getBillDirsHtml(JdbcBase base, JsonArray jbilldirs) throws Exception {
        // Builds the left directory bar. Each "list" or "tree" entry gets a search box, a jstree
        // container, and script that loads the tree data from queryGEViewList inside initViewDirs.
        // Selecting a node stores its data and the entry's filter expression under
        // g_i.billdir['d'+rid], then reloads the bills.
        StringBuilder midhtml = new StringBuilder("");
        StringBuilder scripthtml = new StringBuilder("<script>");
        scripthtml.append("function initViewDirs(){");
        try {
            if (jbilldirs != null && jbilldirs.size() > 0) {
                // Each tree box's max height in vh comes from integer arithmetic on 10 / count *
                // 10. One entry gets 100, two get 50, three get 30.
                int maxheight = 10 / jbilldirs.size() * 10;//最大高度
                for (JsonElement o : jbilldirs) {
                    JsonObject jdir = o.getAsJsonObject();
                    String rid = jdir.get("rid").getAsString();
                    String vid = jdir.get("vid").getAsString();
                    String title = jdir.get("title").getAsString();
                    String type = jdir.get("type").getAsString();
                    // pfexpression is used when present; otherwise expression is used.
                    String exp = jdir.has("pfexpression") ? jdir.get("pfexpression").getAsString() : jdir.get("expression").getAsString();
                    switch (type) {
                        case "list":
                        case "tree":
                            GEView geview = GEViewDao.findAndInit(base, vid);
                            JsonObject jcontent = geview.getJsoncontent();
                            // The parameter function is named after at most the first eight
                            // characters of vid; for example, vid "abcdefghij" gives
                            // getparamsabcdefgh. It returns a string listing each view parameter's
                            // name and t, with an empty d.
                            String f2 = "function getparams" + (vid.length() > 8 ? vid.substring(0, 8) : vid) + "(){";
                            StringBuilder s = new StringBuilder("");
                            if (jcontent.has("params")) {
                                JsonArray jps = jcontent.getAsJsonArray("params");//参数组
                                if (jps != null && jps.size() > 0) {
                                    for (JsonElement oo : jps) {
                                        JsonObject jp = oo.getAsJsonObject();
                                        if (s.length() > 0) {
                                            s.append(",");
                                        }
                                        s.append("{name:'").append(jp.get("name").getAsString()).append("'");
                                        s.append(",t:'").append(jp.get("t").getAsString()).append("'");
                                        s.append(",d:''}");
                                    }
                                }
                            }
                            f2 += "return \"[" + s + "]\";}";
                            scripthtml.append(f2);
                            //-----------------------------------------------
                            midhtml.append("<div class='billdir'>");
                            midhtml.append("<form role='search'>"
                                    + "<input type='text' id='search").append(rid).append("' class='form-control' placeholder='").append(title).append("' />"
                                    + "</form> <div id='mydir").append(rid).append("' style='max-height:").append(maxheight)
                                    .append("vh' class='pre-scrollable'></div>");
                            midhtml.append("</div>");
                            //-----查询过滤功能！
                            scripthtml.append("$(function (){"
                                    + "var to = false;"
                                    + "$('#search").append(rid).append("').keyup(function () {"
                                    + "if(to) { clearTimeout(to); }"
                                    + "to = setTimeout(function () {"
                                    + "var v = $('#search").append(rid).append("').val();"
                                    + "$('#mydir").append(rid).append("').jstree(true).search(v);"
                                    + "}, 250);"
                                    + "});"
                                    + "});");
                            //-----------------------------------------------
                            scripthtml.append("$.post('queryGEViewList',{vid:'").append(vid)
                                    .append("',model:'treedata',params:getparams")
                                    .append(vid.length() > 8 ? vid.substring(0, 8) : vid)
                                    .append("()},function(result){var inistr = {core :{data :JSON.parse(result)},"
                                            + "plugins :[\"wholerow\",\"search\" ]};$('#mydir").append(rid).append("').jstree(inistr);}); ");
                            // On changed.jstree, the data of the first selected node is stored
                            // before refreshBillByDirs runs.
                            scripthtml.append("$(function(){"
                                    + "$('#mydir").append(rid).append("').on(\"changed.jstree\", function (e, data) {"
                                    + "if(g_i.billdir){}else{g_i.billdir={};}"
                                    + "if(g_i.billdir['d").append(rid).append("']){}else{g_i.billdir['d").append(rid).append("']={};}"
                                    + "g_i.billdir['d").append(rid).append("'].data=data.instance.get_node(data.selected[0]).data;"
                                    + "g_i.billdir['d").append(rid).append("'].exp=\"").append(exp).append("\";"
                                    + "refreshBillByDirs();});"
                                    + "});");
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure replaces the bar content with the error text. The script part keeps
            // whatever had already been appended.
            midhtml = new StringBuilder("目录数据有异常：" + ex.toString());
        }
        scripthtml.append("}");
        scripthtml.append("</script>");
        // With no entries, only the script is returned, with an empty initViewDirs. With entries,
        // the bar and a spacer div come before the script.
        if (jbilldirs != null && jbilldirs.size() >= 1) {
            StringBuilder headhtml = new StringBuilder("<div class='mydirleftbar'>");
            StringBuilder endhtml = new StringBuilder("</div>");
            endhtml.append("<div class='mydirleftbarno'>&nbsp;</div>");
            return headhtml.append(midhtml).append(endhtml).append(scripthtml).toString();
        }
        return scripthtml.toString();
    }

    // Builds the floating dock that shows the user name and unit and opens the head navigation on
    // click. It gets nodisplay when the table shows its tools, so it is visible only for tables
    // without tools.
    private String getNavDocks(JdbcBase base, GETabletree getb, User user) throws Exception {
        StringBuilder html = new StringBuilder("");
        String display = "";
        if (!getb.isNoDisptools()) {
            display = "nodisplay";
        }
        html.append("<div class='floatdockbar ").append(display).append("' style='right:10px;bottom:-10px;'>");
        //---
        html.append("<div class='row'>"
                + "<div class='col-lg-1 floatdockbarmin' ")
                .append("data-toggle='tooltip' data-placement='left' title='").append(myString.allnodisplay()).append("'>-</div>"
                        + "<div class='col-lg-1 floatdockdrag'></div>"
                        + "</div>");
        //---
        html.append("<div class='row'>"
                + "<div class='col-lg-12'>");
        //-------
        html.append("<div class='floatdockbarinner' data-id='headnav' onclick='displayNav();' ")
                .append("data-toggle='tooltip' data-placement='left' title='显示导航栏'>")
                .append(user == null ? "" : user.getName()).append(" ‣").append(base.getUnit()).append("</div>")
                .append("<div id='headnav' class='floatdock nodisplay'></div>");
        html.append("</div>"
                + "<div class='col-lg-1 floatdockbarmax nodisplay'><span class='glyphicon glyphicon-triangle-left'></span></div>"
                + "</div>");
        html.append("</div>");
        return html.toString();
    }

    /**
     * 根据单据查询条件要求，得到所有单据的id
     */
    private String getBillsData(JdbcBase base, GETabletree getb, String searchinfo,
            User user, boolean bQuery, boolean bEdit)
            throws Exception {
        // Query or edit permission is enough; without edit permission the mode is "view". The
        // reply lists the matching bill ids. For example, ids 7 and 9 give
        // {"msg":"ok","ids":["7","9"],"mode":"view"}.
        if ((!bQuery) && (!bEdit)) {
            return "{\"msg\":\"没有权限打开【" + getb.getName() + "】\"}";
        }
        String mode = "";
        if (!bEdit) {
            mode = "view";//查看模式！
        }
        List<GEBill> geblist = GEBillDao.getBillsByCond(base, getb, searchinfo);
        String jsonStr = "";
        if (geblist != null && (!geblist.isEmpty())) {
            // Each id becomes a quoted string followed by a comma, and the last comma is then cut.
            // An empty result skips this step and gives an empty ids array.
            jsonStr = (String) geblist.stream()
                    .map((li) -> ("\"" + li.getId() + "\",")).reduce(jsonStr, String::concat);
            jsonStr = jsonStr.substring(0, jsonStr.length() - 1);
        }
        return "{\"msg\":\"ok\",\"ids\":[" + jsonStr + "],\"mode\":\"" + mode + "\"}";
    }

    /**
     * 得到主明细单据查询到的JsonData（客户端分页）
     */
    private String getMainBillsDataByClientpage(JdbcBase base, GETabletree getb, String searchinfo, User user)
            throws Exception {
        // Returns every matching row as one JSON array, which the browser pages.
        return GEBillDao.getAllBillsJsonData1(base, getb, searchinfo, user);
    }

    /**
     * 得到主明细单据查询到的bootstrap table 的json数据（服务器端分页）
     */
    private String getMainBillsDataByServerpage(JdbcBase base, GETabletree getb, String searchinfo, User user, HttpServletRequest request)
            throws Exception {
        // offset and limit come from the server-paged script's queryParams. A missing or
        // non-numeric value throws NumberFormatException, which the catch in processRequest
        // reports. getAllBillsJsonData2 fills Count with the total for bootstrap-table's pager.
        int offset = Integer.parseInt(request.getParameter("offset"));
        int limit = Integer.parseInt(request.getParameter("limit"));
        Count count = new Count();
        return "{\"rows\":" + GEBillDao.getAllBillsJsonData2(base, getb, searchinfo, offset, limit, count, user) + ",\"total\":" + count.getCounts() + "}";
    }

    /**
     * 获取主明细单据的数据
     */
    private String getMainBillDatas(JdbcBase base, GETabletree getb, String searchinfo,
            User user, HttpServletRequest request) throws Exception {
        // Uses the same condition getBillHtml uses to choose the table script, so each page
        // receives the data format it expects.
        if (getb.isServerpage() && (!getb.isTreeEnable())) {//服务器端分页，非树型GET表
            return getMainBillsDataByServerpage(base, getb, searchinfo, user, request);
        } else {
            return getMainBillsDataByClientpage(base, getb, searchinfo, user);
        }
    }

    /**
     * 获取主明细null单据数据
     */
    private String getMainBillNullDatas(JdbcBase base, GETabletree getb) throws Exception {
        // Each paging mode gets its own empty shape: server paging expects rows and total, client
        // paging a bare array.
        if (getb.isServerpage() && (!getb.isTreeEnable())) {//服务器端分页，非树型GET表
            return "{\"rows\":[],\"total\":0}";
        } else {
            return "[]";
        }
    }

    /**
     * 得到主明细单据，子明细查询到的JsonDatas
     */
    private String getSubBillsData(JdbcBase base, GETabletree pgetb, String bpid, String stid, User user) throws Exception {
        // Only direct children of the parent table are served; any other stid gets an empty array.
        // The child is then initialised and its rows whose parent id is bpid are returned.
        if (!isSubOf(base, pgetb, stid)) {
            return "[]";
        }
        GETabletree subget = GETabletreeDao.findAndInit(base, stid, "", user);
        return GEBillDao.getBillsJsonDataBypid(base, subget, bpid);
    }

    /**
     * stid是否为pgetb的子明细
     */
    private boolean isSubOf(JdbcBase base, GETabletree pgetb, String stid) throws Exception {
        // Compares stid with the id of each direct child. A null stid or a null child list gives
        // false.
        List<GETabletree> subgets = GETabletreeDao.getAllByParentid(base, pgetb.getId());
        if (subgets != null && stid != null) {
            for (GETabletree subge : subgets) {
                if (stid.equals(subge.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 当不满足Query权限的时候，返回空子明细数据！
     */
    private String getSubBillsNullData(JdbcBase base, GETabletree pgetb, String bpid, String stid, User user) throws Exception {
        // Always returns an empty array, so the client table still loads without an error.
        return "[]";
    }

    /**
     * 获取从表关联数据
     */
    private String getRelBillsData(JdbcBase base, GETabletree pgetb, String bpid, GETabletree relgetb, User user) throws Exception {
        // Passes bpid on as the parent row whose related rows are wanted.
        return GEBillDao.getRelBillsJsonData(base, pgetb, relgetb, bpid, user);
    }

    /**
     * 关联数据查询空数据
     */
    private String getRelBillsNullData() throws Exception {
        return "[]";
    }

    /**
     * 得到子明细的交叉表格式信息（数据为空）
     */
    private String getSubBillsCrossData(JdbcBase base, GETabletree pgetb, String bpid, String stid, User user)
            throws Exception {
        // datas is always an empty array. Only fmt is filled, from the subtable's
        // getFieldsCrossInfo, giving {"msg":"ok","fmt":...,"datas":[]}.
        StringBuilder res = new StringBuilder("");
        GETabletree subget = GETabletreeDao.findAndInit(base, stid, "", user);
        String datas = "[]";
        String fmt = subget.getFieldsCrossInfo();
        return res.append("{\"msg\":\"ok\",\"fmt\":").append(fmt).append(",\"datas\":").append(datas).append("}").toString();
    }

    /**
     * 批量导入Excel数据的表格页面
     */
    private String getBillImportHtml(JdbcBase base, GETabletree getb, User user) throws Exception {
        // Builds the import page: a table with an empty data URL, so it fetches no rows from the
        // server. Its columns are every field except "state", ordered by porder, plus a final
        // import-status column. Boolean fields show a check mark for true and blank otherwise.
        String boolstr = "formatter : function(value, row, index) {return \"<div>\"+(value===true||value==='true'?\"√\":\"\")+\"</div>\";}";
        StringBuilder html = new StringBuilder("");

        html.append("<div class='myimportpad' >");
        html.append("<div class='caption'><table id='mybilltable' class='table table-hover table-striped' data-single-select='false' data-id-field=''></table>"
                + "<div id='username' class='nodisplay'>").append((user == null ? "" : user.getName())).append("</div></div>");
        html.append("</div>");
        /*-----------------------script js ----------------------------*/
        html.append("<script>");
        //----------------------bootstrap-table初始化 js-----------------------------------------
        html.append("function initAfter(){");
        html.append("$('#mybilltable').bootstrapTable({")
                .append(getb.isNopageable() ? "pagination:false," : "pagination:true,")
                .append("showRefresh:false,").append(getb.isSearchable() ? "search:true," : "search:false,")
                .append("clickToSelect:false,showExport:true,exportTypes:['excel'],exportDataType: 'all',"
                        + "striped:true,escape:false,queryParams: function (param) {var pp={};")
                .append("return pp;},url: '',");
        html.append("method:'post',contentType: 'application/x-www-form-urlencoded;charset=UTF-8',dataType:'json',rowStyle:errRowStyle,"
                + "columns: [");
        //-----------------------------------------------------------------------
        //删除、序号栏
        html.append("{field: 'operation',title: '',width:100,formatter: function (value, row, index){return \"");
        html.append("<a href='javascript:;' onclick='delData(\\\"\"+row.bid+\"\\\");'>");
        html.append("<span class='glyphicon glyphicon-remove' alt='删除'></span>");
        html.append("</a>\";},align:\"center\"},");
        html.append("{field: \"bid\",title: \"Bid\",align:\"center\",visible:false},");
        html.append("{field: \"num\",title: \"序号\",align:\"center\",width: 40,formatter : function(value, row, index){return index + 1;}},");
        // Each column's JSON is wrapped in a Field built with its porder, so the TreeSet with
        // FieldComparator sorts the columns. The iterator then appends them in that order.
        TreeSet<Field> ts = new TreeSet<>(new FieldComparator());
        for (Field fld : getb.getFields()) {
            if (fld.getName().equals("state")) {
                continue;//进程状态字段（不显示）
            }
            String fm = fld.getModel();

            String fieldtitle = RegExp.EscapeJson2(fld.getFieldtitle());

            StringBuilder jsonStr = new StringBuilder("{field:'" + fld.getDbfname() + "'");
            jsonStr.append(",title:\"").append(fieldtitle).append("\"");
            jsonStr.append(",align:'center'");
            jsonStr.append(",width:").append(fld.getFieldwidthWithoutUnit());
            if (fld.isSysField()) {
                jsonStr.append(",visible:false");
            }
            if (!fm.equals("button")) {
                jsonStr.append(",sortable:true");
            }
            jsonStr.append((fld.isBoolType() ? ("," + boolstr) : "")).append("");
            jsonStr.append("},");
            ts.add(new Field(jsonStr.toString(), fld.getPorder()));
        }
        //按排序号输出各列
        Iterator<Field> i = ts.iterator();
        while (i.hasNext()) {
            Field f = i.next();
            html.append(f.getJsonStr());
        }
        //-------------
        html.append("{field: \"istate\",title: \"导入状态\",align:\"center\"}");
        html.append("]");
        html.append("});");
        html.append("}");
        html.append("</script>");
        return html.toString();
    }

    /**
     * 是否隐藏全部子明细表格
     */
    private boolean isHideSubs(List<GETabletree> subgets) {
        // Returns true when the list is null, empty, or every child has a negative porder. One
        // child with porder >= 0, including 0, makes the subtables count as visible. Tab headers
        // in getBillHtml, by contrast, hide children with porder below 1.
        if (subgets != null && (!subgets.isEmpty())) {
            for (int i = 0; i < subgets.size(); i++) {
                GETabletree subge = subgets.get(i);
                if (subge.getPorder() >= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 根据目录配置信息，计算表格的宽度！
     */
    private int getDirTableWidth(JdbcBase base, User user, GETabletree getb) throws Exception {
        // Sums the widths of displayed, non-system, non-directory-hidden fields and adds 120 for
        // the fixed columns. For example, fields of 100 and 80 give 300 px.
        int tw = 0;
        for (Field fld : getb.getJustFields(base, user)) {
            if (fld.isSysField() || (!fld.isDisplay()) || fld.isDirhide()) {
                continue;//不做考虑
            }
            tw += fld.getFieldwidthWithoutUnit();
        }
        tw += 120;//操作列等附加宽度
        return tw;
    }

    /**
     * 获取搜索字段HTML信息
     */
    private String getSearchfieldHtml(JdbcBase base, User user, GETabletree getb) throws Exception {
        StringBuilder html = new StringBuilder("");
        for (Field fld : getb.getJustFields(base, user)) {
            // Hidden fields are normally skipped. In search-in-table mode they are still emitted,
            // but with the nodisplay class, so their inputs stay in the page. Fields with
            // isHidesearch are skipped in both modes.
            if ((fld.isSysField() || (!fld.isDisplay()) || fld.isDirhide()) && (!getb.isSearchInTable())) {
                continue;//非内部搜索模式且不做考虑
            }
            //-----------------------------------------------
            String fieldtitle = RegExp.EscapeJson2(fld.getFieldtitle());
            //-----------------------------------------------
            String nodisplay = "";
            if (fld.isSysField() || (!fld.isDisplay()) || fld.isDirhide()) {
                nodisplay = "nodisplay";
            }
            if (fld.isHidesearch()) {
                continue;//隐藏默认查询的字段！
            }
            //-----------------------
            String typeclass = null;
            // Image and attachment fields get no search input, and "是否" gets a select with empty,
            // true and false options. Date and number types fall through to a from/to range pair,
            // and every other type gets one text input. Double quotes in titles become single
            // quotes inside the title attribute.
            switch (fld.getType()) {
                case "图片":
                case "附件":
                    continue;
                case "是否"://boolean类型
                    html.append("<div class='col-sm-2 mysearchkey ").append(nodisplay).append("'>")
                            .append(fieldtitle).append("&nbsp;<select id='s").append(fld.getDbfname())
                            .append("' class='searchfield' data-field='").append(fld.getDbfname())
                            .append("' data-type='").append(fld.getType())
                            .append("' data-toggle='tooltip' data-placement='left' title=\"").append(fieldtitle.replaceAll("\"", "'"))
                            .append("\" placeholder='").append(fld.getName()).append("'>")
                            .append("<option value=''></option><option value='true'>是</option><option value='false'>否</option></select></div>");
                    continue;
                // SysDao supplies the class for date types. If it gives null or empty,
                // decimalfield is used below, as it is for numeric fields.
                case "日期时间":
                case "日期":
                    //分类
                    typeclass = SysDao.getDateTimeClass(fld.getType());
                    break;
                case "整数":
                case "小数":
                    break;
                default:
                    //文本查询
                    html.append("<div class='col-sm-2 mysearchkey ").append(nodisplay)
                            .append("'><input class='form-control searchfield' id='s")
                            .append(fld.getDbfname()).append("' data-field='").append(fld.getDbfname())
                            .append("' data-type='").append(fld.getType())
                            .append("' data-toggle='tooltip' data-placement='left' title=\"")
                            .append(fieldtitle.replaceAll("\"", "'")).append("\" type='text' placeholder='")
                            .append(fld.getName()).append("'/></div>");
                    continue;
            }
            //数字/日期区间查询
            if (typeclass == null || typeclass.isEmpty()) {
                // Numeric fields never set typeclass, so they always take this default.
                typeclass = "decimalfield";
            }
            // A range gives two inputs that share one data-field: id s+dbfname+"1" with data-pos
            // start, and s+dbfname+"2" with data-pos end. For example, a field price gives sprice1
            // and sprice2.
            html.append("<div class='col-sm-2 mysearchkey ").append(nodisplay).append("'><input class='form-control searchfield ")
                    .append(typeclass).append("' id='s")
                    .append(fld.getDbfname()).append("1' data-field='").append(fld.getDbfname()).append("' data-pos='start'")
                    .append(" data-type='").append(fld.getType()).append("' ")
                    .append(SysDao.getDateTimeStr(fld.getType())).append(" data-toggle='tooltip' data-placement='left' title=\"")
                    .append(fieldtitle.replaceAll("\"", "'")).append("从\" type='text' placeholder='")
                    .append(fld.getName()).append("从'/></div>");
            html.append("<div class='col-sm-2 mysearchkey ").append(nodisplay).append("'><input class='form-control searchfield ")
                    .append(typeclass).append("' id='s")
                    .append(fld.getDbfname()).append("2' data-field='").append(fld.getDbfname()).append("' ")
                    .append(SysDao.getDateTimeStr(fld.getType())).append(" data-type='").append(fld.getType())
                    .append("' data-pos='end' data-toggle='tooltip' data-placement='left' title=\"")
                    .append(fieldtitle.replaceAll("\"", "'")).append("至\" type='text' placeholder='")
                    .append(fld.getName()).append("至'/></div>");
        }
        return html.toString();
    }

    // GET and POST both go through processRequest with the same parameter handling.
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
