/*
 * Serves bill pages and bill data for one configured table through a single servlet endpoint.
 * processRequest resolves the session's JdbcBase and user, loads the table tree named by tid,
 * checks login and the permission each mode needs, then dispatches on the mode parameter. HTML
 * modes build view, new and edit forms from the table's float-dock layout JSON, the bill's fields
 * and its sub-tables. Each form is followed by generated script that defines initBillAfter plus
 * the cid and configures bootstrapTable grids. JSON modes return bill, sub-table, search-key and
 * auto-number data wrapped in a msg envelope. Errors are printed back, and their first stack
 * frames are logged.
 */
package dordevio.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;

import dordevio.dao.DbDao;
import dordevio.dao.FileDao;
import dordevio.dao.GEBillDao;
import dordevio.dao.GETabletreeDao;
import dordevio.dao.GEViewDao;
import dordevio.dao.LogDao;
import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.Field;
import dordevio.getable.GEBill;
import dordevio.getable.GETabletree;
import dordevio.getable.GEView;
import dordevio.oa.File;
import dordevio.oa.User;
import dordevio.tool.FreeMarker;
import dordevio.tool.InfoUtils;
import dordevio.tool.RegExp;

/**
 * 单据处理
 */
@WebServlet(name = "queryGEBill", urlPatterns = {"/queryGEBill"})
public class queryGEBill extends HttpServlet {

    // Shared entry for GET and POST. The writer is obtained before any check so the catch block
    // can print error text. The session attributes "user" and "base" may both be missing. In that
    // case a u (unit) parameter must supply a base, or the request fails with a bad-URL or
    // login-again message.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        // Read before the try block because the catch block switches on mode too, to choose
        // between a JSON error and plain text.
        String mode = request.getParameter("mode");
        HttpSession session = null;
        User user = null;
        JdbcBase base = null;
        try {
            session = request.getSession();
            if (session != null) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }

            String tid = request.getParameter("tid");
            String bid = request.getParameter("bid");
            String cid = request.getParameter("cid");
            String fsid = request.getParameter("fsid");
            String unit = request.getParameter("u");
            String su = request.getParameter("su");
            String apptoken = request.getParameter("apptoken");
            String appvid = request.getParameter("appvid");
            // A non-empty u that names a different unit from the session base replaces the base.
            // The old base's caches are cleared and a new JdbcBase is opened with the caller's IP.
            // It goes back into the session only when su equals u. So u=X&su=X switches the
            // session to X, while u=X alone serves just this request from X and leaves the session
            // base as it was.
            if (unit != null && !unit.equals("") && !unit.equals("null") && (base == null || !unit.equals(base.getUnit()))) {
                if (base != null) {
                    base.clearAllCaches(null);
                }
                base = new JdbcBase(unit, LogDao.getUserIp(request));
                if (session != null && su != null && su.equals(unit)) {
                    session.setAttribute("base", base);
                }
            }
            // With no base at all, a missing u is treated as an invalid URL. Otherwise the base is
            // gone from the session, and the login-again text is thrown; the catch block
            // recognises it and drops the session user.
            if (base == null) {
                if (unit == null) {
                    throw new Exception("无效网址！");
                } else {
                    throw new Exception(myString.loginAgain());
                }
            }
            base.setServletContext(getServletContext());//JdbcBase中要更新使用
            // Defaulted to the empty string so that cid can be concatenated into generated element
            // ids and function names without producing the text "null".
            if (cid == null) {
                cid = "";
            }

            String cnt = request.getParameter("cnt");
            // Every mode needs a table id. An empty or missing tid stops here with a message
            // asking the user to close and refresh.
            if (tid == null || "".equals(tid)) {
                throw new Exception("请关闭当前界面，刷新重试！");
            }
            // The account whose name equals myString.adminUserName() is refused outright when
            // base.adminCanNav() is false, before any table is loaded.
            if (user != null && user.getName().equals(myString.adminUserName()) && !base.adminCanNav()) {
                throw new Exception("此账户无权限！");
            }

            // getb is the table definition every mode below uses, including "new" and "edit",
            // whose own permission checks pass other authority names to havePermit.
            GETabletree getb = base.getGetable(tid, myString.authorityQueryName(), user);//查询权限getab,基本信息都有;验证用

            //需要登录时要求重新登录，权限在下面authority中去验证
            if (base.isNeedLogin(user, getb, myString.authorityQueryName(), apptoken, appvid)) {
                throw new Exception(myString.loginAgain());
            }
            // checkUserOK returns an empty string when the user passes; any other text becomes the
            // exception message and is printed by the catch block.
            if (user != null) {
                String chk = user.checkUserOK(base, request);
                if (!chk.equals("")) {
                    throw new Exception(chk);
                }
            }

            // Tables whose type is "FTL" skip the mode switch entirely. After the query permission
            // check, FreeMarker writes the page straight to the response, the writer is closed and
            // the method returns. Any other type value, such as "明细", falls through to normal mode
            // dispatch.
            if (!getb.getType().equals("")) {
                switch (getb.getType()) {
                    case "FTL":
                        if (base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid)) {
                            parseFTLAndOut(base, getb, out, user);
                        } else {
                            throw new Exception("无权限！");
                        }

                        out.close();
                        return;
                }
            }

            // HTML modes print nothing when permission fails. The JSON modes data, maindata,
            // searchkeydata and subdata print {"msg":"无权限"} instead, so the client still receives
            // parseable JSON. "newsub" and "autonum" have no havePermit call here, only the login
            // checks above. An unknown mode prints nothing.
            switch (mode) {
                case "redirect":    //向下串联多单据
                    if (base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid)) {//继续验证view
                        // Redirect renders a view-mode fashion script for the bill given by bid
                        // and fsid. It yields an empty body when fsid is absent.
                        out.print(getReFashionBillHtml(base, cid, getb, bid, fsid, user));
                    }
                    break;
                case "view":
                    // The bill is loaded before the permission test. A bid that matches no bill
                    // gives null, and the response stays empty.
                    GEBill gebill = GEBillDao.getBillByid(base, getb, bid, user);
                    if (gebill != null && base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid)) {

                        out.print(getViewBillHtml(base, cid, getb, gebill, fsid, user));
                    }
                    break;
                case "data":
                    if (!base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid)) {
                        out.print("{\"msg\":\"无权限\"}");
                        break;
                    }
                    // Combined JSON: the main bill's data and all sub-table rows for the bill id.
                    out.print(getBillDatas(base, getb, bid, user));
                    break;
                case "maindata":
                    if (!base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid)) {
                        out.print("{\"msg\":\"无权限\"}");
                        break;
                    }
                    out.print(getMainBillsDatas(base, getb, bid, user));
                    break;
                case "searchkeydata":
                    if (!base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid)) {
                        out.print("{\"msg\":\"无权限\"}");
                        break;
                    }
                    // Search-key mode reads its own key and val parameters from the request inside
                    // getSearchKeyDatas.
                    out.print(getSearchKeyDatas(base, getb, bid, request, user));
                    break;
                case "subdata":
                    if (!base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid)) {
                        out.print("{\"msg\":\"无权限\"}");
                        break;
                    }
                    out.print(getSubBillsDatas(base, getb, bid, user));
                    break;
                case "new":
                    // Creating a bill is checked against the add authority, not the query
                    // authority the other modes use.
                    if (base.havePermit(user, getb, myString.authorityAddName(), apptoken, appvid)) {
                        out.print(getNewBillHtml(base, cid, getb, fsid, user));
                    }
                    break;
                case "edit":
                    //只要有查询权限，但没编辑权限，也显示单据，但不可编辑
                    if (base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid)) {
                        // Worked case: a user with query and edit rights on a table whose
                        // getDbname() differs from DbDao.getBaseDbName() still gets
                        // bEditable=false. getEditBillHtml then shows the bill through the
                        // read-only view layout.
                        boolean bEditable = true;
                        if (!base.havePermit(user, getb, myString.authorityEditName(), apptoken, appvid)) {
                            bEditable = false;
                        } else if (!getb.getDbname().equals(DbDao.getBaseDbName())) {//其他base不能编辑修改
                            bEditable = false;
                        }
                        out.print(getEditBillHtml(base, cid, getb, bid, fsid, user, bEditable));

                    }
                    break;
                case "newsub":
                    // For newsub, tid names the sub-table. getNewSubBillHtml loads the parent
                    // table itself from getParentid().
                    out.print(getNewSubBillHtml(base, getb, user));
                    break;
                case "autonum":
                    // A missing or non-numeric cnt makes Integer.parseInt throw. Because mode is
                    // "autonum", the catch block reports that failure as {"msg":...} JSON.
                    out.print(getAutonumlist(base, getb, user, Integer.parseInt(cnt)));
                    break;
                case "attachement":
                    //只有查询权限，且是本地db的才能上传（因为其他db不能编辑修改）
                    if (base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid)
                            && getb.getDbname().equals(DbDao.getBaseDbName())) {
                        // Attachment HTML is shown with query rights, but upload and delete
                        // controls appear only when the edit authority also passes.
                        boolean bEditable = base.havePermit(user, getb, myString.authorityEditName(), apptoken, appvid);
                        out.print(getAttachementHtml(base, getb, bid, user, bEditable));
                    }
                    break;
                case "gettablebtns":
                    if (base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid)) {
                        // Directory-style toolbar buttons for the bill. getBillDirBtnsHtml turns
                        // any failure into an empty string, so this mode never reaches the catch
                        // block through the buttons.
                        out.print(getBillDirBtnsHtml(base, getb, bid, user));
                    }
                    break;
                case "getbillbtns":
                    if (base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid)) {
                        out.print(getBillBtnsHtml(base, getb, bid, user));
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // The exception text is normalised by InfoUtils.parseErrInfo before it is printed or
            // compared.
            String err = InfoUtils.parseErrInfo(ex.toString());
            // autonum and searchkeydata callers parse JSON, so their error goes inside
            // {"msg":"..."}. Every other mode gets the bare error text.
            switch (mode) {
                case "autonum":
                case "searchkeydata":
                    out.print("{\"msg\":\"" + err + "\"}");
                    break;
                default:
                    out.print(err);
                    // A login-again message also removes "user" from the session, so the next
                    // request starts without a user. The method then returns before the logging
                    // below, so these errors are never written to the log.
                    if (err.contains(myString.loginAgain())) {
                        if (session != null) {
                            session.removeAttribute("user");
                        }
                        return;
                    }
                    break;
            }
            //将异常记入数据库Log
            StackTraceElement[] stackTraceElements = ex.getStackTrace();
            // Log text is the exception plus at most three stack frames. Each frame is written as
            // class name, line number and method name run together, for example
            // dordevio.query.queryGEBill130processRequest, one frame per line.
            String s = ex.toString() + "\n";
            for (int i = 0; i < stackTraceElements.length; i++) {
                if (i >= 3) {
                    break;//仅记录前3层，备检查程序错误之用
                }
                s = s + stackTraceElements[i].getClassName();
                s = s + stackTraceElements[i].getLineNumber();
                s = s + stackTraceElements[i].getMethodName();
                s = s + "\n";
            }
            // Logging needs a base. Any failure while writing the log is swallowed, so the error
            // already printed to the client stands as the whole response.
            if (base != null) {
                try {
                    LogDao.add(base, s, "表单信息");
                } catch (Exception e) {
                }
            }
        }
    }

    // Delegates to FreeMarker.parseFTLAndOut, which writes the rendered template for the table
    // straight to out.
    private void parseFTLAndOut(JdbcBase base, GETabletree getb, PrintWriter out, User user) throws Exception {
        FreeMarker.parseFTLAndOut(base, getb, out, user);
    }

    // Redirect always uses view mode and hides the fashion button. The base and user arguments are
    // not consulted.
    private String getReFashionBillHtml(JdbcBase base, String cid, GETabletree getb, String bid, String fashionid, User user) throws Exception {
        return getFashionBillHtml("view", cid, getb, bid, fashionid, false);
    }

    // Builds only a script block defining initBillAfter plus the cid for a bill shown through a
    // fashion id. A null or empty fashionid returns an empty string. cid becomes part of a
    // function name, so it must pass isIdentifierText or the request fails with 无效参数. Every other
    // value placed between quotes goes through jsStr first.
    private String getFashionBillHtml(String mode, String cid, GETabletree getb, String bid, String fashionid, boolean displayfashionbtn) throws Exception {
        StringBuilder html = new StringBuilder("");
        if (fashionid != null && !fashionid.equals("")) {//一般bid必有
            if (!isIdentifierText(cid)) {
                throw new Exception("无效参数！");
            }
            String jcid = jsStr(cid);
            html.append("<script>function initBillAfter").append(cid).append("(){");//onload已被占用，且会在ajax结束后，不会在optionbill的ajax下再次执行onload
            // Inside the init function, the calls run in a fixed order: not-null events, initBill,
            // the fashion face, sub data refresh and fill, optional fashion buttons, dock events
            // and dragging, barcodes, fashion functions, and lastDo last.
            html.append("initNotnullEvent();");
            html.append("initBill('").append(jsStr(mode)).append("','").append(jcid).append("','").append(jsStr(getb.getId())).append("','").append(jsStr(bid)).append("',false);");
            html.append("setBillFashionFace('").append(jcid).append("','").append(jsStr(fashionid)).append("');");
            html.append("refreshSubBillDatas(false,'").append(jcid).append("');");
            html.append("fillFashionSubdata('").append(jcid).append("');");
            // Only the view path through getViewBillHtml2 passes true here. Redirect, new and edit
            // pass false, so their pages get no getFashionbtn call.
            if (displayfashionbtn) {
                html.append("getFashionbtn('").append(jcid).append("');");
            }
            html.append("initFloatDockEvents('").append(jcid).append("');");
            html.append("dockDraggable();");
            html.append("refreshBarCode();");
            html.append("execFashionFunc('").append(jcid).append("');");
            html.append("lastDo('','").append(jcid).append("');");//对于logic-equation-disp,显示应用逻辑（否则不显示）
            html.append("}");
            html.append("</script>");
        }
        return html.toString();
    }

    // Thin wrapper kept for the "view" mode; all layout choice happens in getViewBillHtml2.
    private String getViewBillHtml(JdbcBase base, String cid, GETabletree getb, GEBill geb, String fashionid, User user) throws Exception {
        return getViewBillHtml2(base, cid, getb, geb, fashionid, user);
    }

    // Accepts only letters, digits, '_' and '$', as judged by Character.isLetterOrDigit, so
    // non-ASCII letters pass too. Null is rejected. Example: "bill_1" passes, while "a-b" or "x'y"
    // fail. Used to vet cid before it becomes part of a JavaScript function name.
    private static boolean isIdentifierText(String s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$') {
                return false;
            }
        }
        return true;
    }

    private static String jsStr(String s) {
        String v = String.valueOf(s);
        StringBuilder sb = new StringBuilder(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // Both parts are spliced in as raw JSON text. maindata comes from getMainBillsData, and
    // subdata from GEBillDao.getSubBillJsonDataByPid using the bill id as parent id.
    private String getBillDatas(JdbcBase base, GETabletree getb, String bid, User user) throws Exception {
        return "{\"msg\":\"ok\",\"maindata\":" + getMainBillsData(base, getb, bid, user) + ",\"subdata\":" + GEBillDao.getSubBillJsonDataByPid(base, getb, bid) + "}";
    }

    // Same envelope as getBillDatas but carries only the main bill, under the key "data".
    private String getMainBillsDatas(JdbcBase base, GETabletree getb, String bid, User user) throws Exception {
        return "{\"msg\":\"ok\",\"data\":" + getMainBillsData(base, getb, bid, user) + "}";
    }

    // A missing val becomes an empty string before the like-search, so the search still runs. The
    // key parameter is passed on as the column name.
    private String getSearchKeyDatas(JdbcBase base, GETabletree getb, String bid, HttpServletRequest request, User user) throws Exception {
        String keyfield = request.getParameter("key");
        String val = request.getParameter("val");
        if (val == null) {
            val = "";
        }
        return "{\"msg\":\"ok\",\"data\":" + getSearchKeyData(base, getb, keyfield, val, user) + "}";
    }

    // Returns a JSON array of the key column's values from at most getSearchkeylimit() matching
    // rows. Example: rows {name:"Ann"} and {name:null} with keyfield "name" give ["Ann",""]. Each
    // value passes through RegExp.EscapeJson before it is quoted.
    private String getSearchKeyData(JdbcBase base, GETabletree getb, String keyfield, Object val, User user) throws Exception {
        StringBuilder strbuilder = new StringBuilder("");
        List list = GEBillDao.getListByFieldLike(base, getb, keyfield, val, getb.getSearchkeylimit());
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                // A comma goes before every element except the first, so an empty result becomes
                // [] with no stray comma.
                if (i > 0) {
                    strbuilder.append(",");
                }
                HashMap rowData = (HashMap) list.get(i);
                Object v = rowData.get(keyfield);
                String s = v == null ? "" : v.toString();
                s = RegExp.EscapeJson(s);
                strbuilder.append("\"").append(s).append("\"");
            }
        }
        return "[" + strbuilder.toString() + "]";
    }

    // Sub-table rows only, fetched by parent bill id, in the same {"msg":"ok","data":...}
    // envelope.
    private String getSubBillsDatas(JdbcBase base, GETabletree getb, String bid, User user) throws Exception {
        return "{\"msg\":\"ok\",\"data\":" + GEBillDao.getSubBillJsonDataByPid(base, getb, bid) + "}";
    }

    // Loads the bill and hands it to GEBillDao.getBillDataJson. The result is raw JSON text for
    // the callers above to embed.
    private String getMainBillsData(JdbcBase base, GETabletree getb, String bid, User user) throws Exception {
        GEBill bill = GEBillDao.getBillByid(base, getb, bid, user);

        return GEBillDao.getBillDataJson(base, getb, bill, user);
    }

    // Layout precedence: an explicit fashionid first, then the table's own getFashionID(), and
    // only when both are empty the generic view layout. Example: with fsid absent and a table
    // fashion id set, the page is a fashion script in view mode with the fashion button enabled.
    private String getViewBillHtml2(JdbcBase base, String cid, GETabletree getb, GEBill geb, String fashionid, User user) throws Exception {

        if (fashionid != null && !fashionid.equals("")) {
            return getFashionBillHtml("view", cid, getb, geb.getId(), fashionid, true);
        } else if (!getb.getFashionID().equals("")) {//默认使用此表单的fashion
            return getFashionBillHtml("view", cid, getb, geb.getId(), getb.getFashionID(), true);
        } else {
            return getViewBillCommonFashionHtml(base, cid, getb, geb, user);
        }

    }

    // Calls init with the same base, user and option on each sub-table definition. A null or empty
    // list does nothing.
    private void initGETs(JdbcBase base, List<GETabletree> gets, User user, String opt) throws Exception {
        if (gets == null || gets.size() < 1) {
            return;
        }
        for (GETabletree ge : gets) {
            ge.init(base, user, opt);
        }
    }

    // Generic read-only page. Sub-tables are initialised, then the main, sub and attachment float
    // docks are initialised. Only after that are the main form, sub-table tabs and script
    // rendered, because those steps read the "mainbill" and "subbill" entries of getFloatdocks().
    // The float panels and dock bar go after the main row, followed by the stub change script and
    // the "AsView" load functions.
    private String getViewBillCommonFashionHtml(JdbcBase base, String cid, GETabletree getb, GEBill geb, User user) throws Exception {

        List<GETabletree> subgets = getb.getSubgets();
        initGETs(base, subgets, null, null);
        getb.initMainBillFloatDock();
        getb.initSubBillFloatDock(subgets);
        getb.initAttachementFloatDock();

        StringBuilder html = new StringBuilder("");
        html.append("<div class='container'><div class='row billmainbg' >");
        html.append(getViewBillMainHtml(base, getb, geb, user));
        html.append(getViewBillSubHtml(getb, subgets));
        // The view script sits inside the main row, after the main form and the sub-table tab
        // markup it configures.
        html.append(getViewBillScript(base, cid, getb, geb.getId(), geb.isLocked(), subgets, user));
        // Attachments appear in the main area only when the attachment float id is "mainbill". Any
        // other id is rendered inside that float panel by getViewBillFloats.
        if (getb.isAttachementenable() && getb.getAttFloatId().equals("mainbill")) {
            html.append(getViewAttachements(base, getb, geb.getId()));
        }
        html.append("</div>");//.row
        html.append(getViewBillFloatDocks(base, getb, geb, subgets, user));
        html.append("</div>");
        // View pages get a getFieldChangeClass that always returns '', so shared client code that
        // calls it still finds the function.
        html.append(getViewChangeJsCode());

        html.append(getLoadfuncsJsCode(getb, "AsView"));
        return html.toString();
    }

    // Float panels first, then the dock bar that lists them, both for the read-only page.
    private String getViewBillFloatDocks(JdbcBase base, GETabletree getb, GEBill geb, List<GETabletree> subgets, User user) throws Exception {

        StringBuilder html = new StringBuilder("");

        html.append(this.getViewBillFloats(base, getb, geb, subgets, user));
        html.append(this.getBillDocksHtml(base, getb, user));

        return html.toString();
    }

    // Each floatdocks key other than "mainbill" and "subbill" is a panel id. Each panel becomes a
    // draggable div holding its fields, optional attachments and its own sub-table tabs. Panels
    // whose show condition is false for this bill are left out of the page completely.
    private String getViewBillFloats(JdbcBase base, GETabletree getb, GEBill geb, List<GETabletree> subgets, User user) throws Exception {
        StringBuilder html = new StringBuilder("");
        JsonObject jo = getb.getFloatdocks();
        // Offset counter for panels with no stored position. It is advanced twice per such panel.
        int c = 0;

        for (Object o : jo.keySet()) {
            String fid = o.toString();
            if (fid.equals("mainbill") || fid.equals("subbill")) {
                continue;
            }
            JsonObject content = jo.getAsJsonObject(fid).getAsJsonObject("content");
            String top = "";
            String left = "";
            //此处content中的cond应按页面形成时使用的cond，否则可能不一致
            if (content.has("pfshowcond")) {
                // When pfshowcond exists it replaces showcond entirely; the two are never
                // combined. The condition is evaluated against the loaded bill with the current
                // user.
                if (!geb.conditionIsTrue(content.get("pfshowcond").getAsString(), getb, user, base)) {//pfshowcond与showcond 二选一
                    continue;
                }
            } else {
                if (content.has("showcond")) {
                    if (!geb.conditionIsTrue(content.get("showcond").getAsString(), getb, user, base)) {//pfshowcond与showcond 二选一
                        continue;
                    }
                }
            }
            // Display defaults to true. A false value still renders the panel but adds
            // display:none, so it can be opened later.
            boolean disp = true;
            if (content.has("display")) {
                disp = content.get("display").getAsBoolean();
            }

            // Bare numbers get a px unit: "40" becomes "40px", while "10%" and "40px" stay
            // unchanged. An empty value leaves the position unset.
            if (content.has("sttop")) {
                top = content.get("sttop").getAsString().trim();
                if (!top.equals("") && !top.contains("%") && !top.contains("px")) {
                    top += "px";
                }
            }
            if (content.has("stleft")) {
                left = content.get("stleft").getAsString().trim();
                if (!left.equals("") && !left.contains("%") && !left.contains("px")) {
                    left += "px";
                }
            }
            // Panels with neither top nor left are stacked from the bottom right. c++ runs twice
            // per panel, so the first gets right:12%;bottom:10px, the second right:14%;bottom:30px
            // and the third right:16%;bottom:50px.
            html.append("<div class='floatdock' id='").append(fid).append("' style='").
                    append(top.equals("") ? "" : ("top:" + top + ";")).
                    append(left.equals("") ? "" : ("left:" + left + ";")).
                    append(" ").
                    append(top.equals("") && left.equals("") ? ("right:" + (12 + c++) + "%;" + "bottom:" + (10 * c++) + "px;") : "").
                    append(";").append(disp ? "" : "display:none;").
                    append("'>");
            // Header row: resize handle, drag bar and minimise control. The tooltip is
            // myString.nodisplay() followed by the panel title.
            html.append("<div class='row'><div class='floatdocktlresize'></div><div class='col-xs-10 col-md-10 col-lg-10 floatdockdrag'></div><div class='floatdockmin' data-toggle='tooltip' data-placement='left' title='").
                    append(myString.nodisplay()).append(content.get("title").getAsString()).append("'>-</div></div>");
            html.append("<div id='btn").append(fid).append("' class='btn-toolbar myfloatbtns' role='toolbar' aria-label='...'></div>");
            html.append("<div class='row floatdockinner'>");
            html.append("<div>");
            html.append(getViewBillFloatMainHtml(base, fid, getb, geb, user));
            // Attachments sit in this panel only when the table's attachment float id equals the
            // panel id.
            if (getb.isAttachementenable() && getb.getAttFloatId().equals(fid)) {
                html.append("<div class='mybillatt att").append(geb.getId()).append("'>");
                html.append(getViewAttachements(base, getb, geb.getId()));
                html.append("</div>");
            }
            // Sub-table tabs listed in this panel's objs are added after the fields and
            // attachments.
            html.append(getViewBillFloatSubHtml(fid, getb, subgets));//如果含子表
            html.append("</div>");
            html.append("</div>");
            html.append("<div class='row'");
            html.append(" style='margin-right:-5px;'");//不加容易错行
            html.append("><div class='floatdocktitle pull-right floatdockrbresize'>").append(content.get("title").getAsString()).append("</div></div>");
            html.append("</div>");
        }

        return html.toString();
    }

    // Builds the tab strips for sub-tables placed in a float panel, in the order of the panel's
    // objs. Consecutive sub-tables share one tab strip. A sub-table flagged isSubAlonedisp closes
    // the current strip and starts a new one. Each strip is wrapped in a div with class subtabs
    // subtab plus the running tab count.
    private String getViewBillFloatSubHtml(String fid, GETabletree getb, List<GETabletree> subgets) throws Exception {//if have subs
        if (subgets == null || subgets.size() < 1) {
            return "";
        }
        JsonArray sobjs = getb.getFloatdocks().getAsJsonObject(fid).getAsJsonObject("content").getAsJsonArray("objs");
        if (sobjs == null || sobjs.size() < 1) {
            return "";
        }
        StringBuilder subhtml = new StringBuilder("");
        StringBuilder ulhtml = new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
        StringBuilder content = new StringBuilder("<div class='tab-content floatsubbill'>");
        // i counts tabs emitted so far and names the closed strips. bActive records whether the
        // current strip already has its active tab.
        int i = 0;
        boolean bActive = false;
        for (JsonElement o : sobjs) {
            JsonObject obj = o.getAsJsonObject();
            // Only "子表" objects are handled here. Field objects are rendered by
            // getViewBillFloatMainHtml.
            if (!obj.get("otype").getAsString().equals("子表")) {
                continue;
            }
            for (GETabletree subge : subgets) {
                if (subge.getId().equals(obj.get("oid").getAsString())) {
                    // Strip split example: for sub-tables A (normal), B (alone) and C (normal), A
                    // is emitted and i becomes 1. B then flushes A's strip as subtab1 and starts a
                    // fresh one. C joins B's strip, and the final flush writes it as subtab3.
                    if (subge.isSubAlonedisp()) {
                        if (i > 0) {
                            ulhtml.append("</ul>");
                            content.append("</div>");
                            subhtml.append("<div class='subtabs subtab").append(i).append(" fadein'>");
                            subhtml.append(ulhtml);
                            subhtml.append(content);
                            subhtml.append("</div>");
                        }
                        bActive = false;
                        ulhtml = new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
                        content = new StringBuilder("<div class='tab-content floatsubbill'>");
                    }
                    String subdbtn = subge.getDbtname();
                    // The table-name check comes after the split. A flagged sub-table without a
                    // table name still closes the previous strip but adds no tab.
                    if (subdbtn.equals("") || subdbtn.equals("null")) {
                        continue;
                    }

                    String tmp1, tmp2;
                    // In each strip, the first sub-table with porder above 0 becomes the selected
                    // tab and its pane gets "in active". Later ones stay unselected.
                    if (subge.getPorder() > 0 && !bActive) {
                        tmp1 = "class='active'";
                        tmp2 = "in active";
                        bActive = true;
                    } else {
                        tmp1 = "";
                        tmp2 = "";
                    }
                    // The table's pixel width is the sum of its displayed field widths, so wide
                    // tables overflow their pane rather than squeeze.
                    int tw = subge.getFieldsDisplayTotalWidth();

                    // Tabs with porder below 1 are still emitted but carry the nodisplay class.
                    // Their table exists in the page while the tab itself is hidden.
                    ulhtml.append("<li role='presentation' ").append(tmp1).append("><a href='").append("#").append(subdbtn).append("tab")
                            .append("' aria-controls='profile' role='tab' data-toggle='tab' data-dbtn='")
                            .append(subdbtn).append("' class='").append(subge.getPorder() < 1 ? "nodisplay" : "").
                            append("'>")
                            .append(subge.getBiastitle())
                            .append("</a></li>");

                    // Sub-tables that search inside the table get their search inputs right before
                    // the pane.
                    if (subge.isSearchInTable()) {
                        content.append(getSearchfieldHtml(subge));
                    }
                    // The table element's id is the sub-table's database table name. The
                    // data-dbtn, data-tid, data-name and data-vtype attributes are the hooks the
                    // generated script and bootstrapTable use to find it.
                    content.append("<div role='tabpanel' class='billsubs tab-pane fade ").append(tmp2).append("' id='").append(subdbtn).append("tab").append("'>")
                            .append("<table id='").append(subdbtn)
                            .append("' data-dbtn='").append(subdbtn)
                            .append("' data-tid='").append(subge.getId())
                            .append("' data-name='").append(subge.getName())
                            .append("' data-vtype='").append(subge.getViewType())
                            .append("' style='width:").append(tw).append("px;'")
                            .append(" class='table table-hover billsubtable table-striped' data-single-select='false' data-id-field=''>")
                            .append("</table>")
                            .append("</div>");
                    i++;
                }
            }
        }
        // The last strip is flushed unconditionally. If the objs list matched no sub-table, the
        // result is an empty subtab0 wrapper rather than an empty string.
        ulhtml.append("</ul>");
        content.append("</div>");
        subhtml.append("<div class='subtabs subtab").append(i).append(" fadein'>");
        subhtml.append(ulhtml).append(content);
        subhtml.append("</div>");
        return subhtml.toString();
    }

    //字段值转为HTML文本(含单引号属性)
    private static String escapeValue(Object v){
        // Turns a field value into text for HTML content or a single-quoted attribute: null gives
        // "", and commons-lang escapeHtml is followed by replacing ' with &#39;. Example: Tom's
        // <b> becomes Tom&#39;s &lt;b&gt;.
        return v==null?"":StringEscapeUtils.escapeHtml(v.toString()).replace("'","&#39;");
    }
    //生成浮动停靠中字段的只读表单HTML,按分栏数每若干字段组成一行
    private String getViewBillFloatMainHtml(JdbcBase base,String fid,GETabletree getb,GEBill geb,User user)throws Exception{
        // Read-only form for one float panel. The panel's "字段" objects are matched by database
        // field name against the loaded bill's fields. The fields are laid out rcols per row, each
        // as a label cell and a value cell chosen by display model and field type.
        StringBuilder mainhtml=new StringBuilder("<div class='myfloatcaption'>");        
        mainhtml.append("<form  class='form-horizontal mybillform' role='form'><fieldset>");
        JsonObject jcont = getb.getFloatdocks().getAsJsonObject(fid).getAsJsonObject("content");
        JsonArray mobjs = jcont.getAsJsonArray("objs");
        String rcols="";//分栏数
        // rcols defaults to 2 when absent or empty. A non-numeric value makes Integer.parseInt
        // throw, and processRequest reports the error.
        if(jcont.has("rcols"))rcols=jcont.get("rcols").getAsString();
        rcols=rcols.isEmpty()?"2":rcols;//默认2栏
        int cols=Integer.parseInt(rcols);//分栏数量
        // Position of the next field within the current row, counting from 1 up to cols.
        int ii=1;
        String tid = getb.getId();
        for(JsonElement o:mobjs){
            JsonObject obj=o.getAsJsonObject();
            if(obj.get("otype").getAsString().equals("字段")){
                for(Field fld:geb.getFields()){
                    String fdbn=fld.getDbfname();
                    if(fdbn.equals(obj.get("oid").getAsString())){
                        // AnalyContent runs before any display property of the field is read.
                        fld.AnalyContent();
                        String fn=fld.getName();//字段名称
                        String ftitle = fld.getFieldtitle();//显示名称
                        String pt=fld.getPureType();
                        String ftype=fld.getType();//字段类型
                        Object v = fld.getValue();//字段值
                        String fm=fld.getModel();//字段显示模式
                        // System fields and fields marked not to display are still emitted with
                        // the nodisplay class. They also count toward the fields per row.
                        String display = !fld.isSysField()&&fld.isDisplay()?"":"nodisplay";
                        String style = fld.getMainFieldCellStyle();//字段样式    
                        String cssclass=fld.getCssClass();//字段样式类
                        String fd=fld.getDecimal();//小数点位数
                        String colwidth = fld.getFieldColWidth();//字段显示所占宽度
                        // A layout break inserts a clear:both div before the field, forcing it
                        // onto a new visual line inside the current row.
                        String layoutbr = fld.isLayoutbr()?"<div class='layoutbr' style='clear:both;'></div>":"";
                        //输入框外层样式：qbutton带附加按钮，button为按钮组
                        String gs="";
                        // A non-empty tooltip becomes Bootstrap tooltip attributes placed on the
                        // label and value elements. An empty tooltip adds nothing.
                        String tooltip=fld.getTooltip();//title提示信息
                        if(!tooltip.isEmpty())tooltip=" data-toggle='tooltip' data-placement='left' title='"+tooltip+"' ";
                        // qbutton fields get the myinputgroup wrapper for the trailing "..."
                        // button, and button fields get Bootstrap's input-group.
                        if(fm.equals("qbutton")){
                            gs="myinputgroup";//输入框附加图标
                        }else if(fm.equals("button")){
                            gs="input-group";//按钮外层附加样式
                        }
                        // A new row div opens whenever the counter is back at 1.
                        if(ii==1)mainhtml.append("<div class='row'>");//每行开始
                        mainhtml.append(layoutbr);//断行换格
                        // Chart-type fields become a single placeholder div with data-type "t" or
                        // "d" by text type, with no label or value cell.
                        if(fld.isChartType()){//图表字段
                            mainhtml.append("<div id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='");
                            mainhtml.append(fld.isTextType()?"t":"d").append("' class='").append(cssclass).append(" picfile ").append(display).append("' ").append(tooltip).append(">");
                            mainhtml.append(ftitle);
                            mainhtml.append("</div>");
                        }else{
                            //按字段类型生成字段内容
                            if(fm.equals("rtext")){//富文本
                                // Rich text fields place the stored value as markup inside a
                                // readonly richtext div, unescaped, instead of in an input.
                                mainhtml.append("<div class='col-md-1 control-label fieldshadow ").append(fdbn).append(" ").append(display).append("' ").append(tooltip).append(">").append(ftitle).append("</div>");
                                mainhtml.append("<div class='col-md-").append(colwidth).append(" ").append(display).append("'>");
                                mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                                mainhtml.append("<div class='richtext form-control t").append(tid).append(" ");
                                mainhtml.append(" billfield billmainfield' id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(fld.getPureType()).append("' data-ftype='").append(ftype).append("' data-tid='").append(tid).append("' data-id='").append(fdbn).append("' ");
                                mainhtml.append(" data-fmode='").append(fm).append("' readonly='true' ").append(style);
                                mainhtml.append(">").append(v!=null?v:"").append("</div>");
                                mainhtml.append("</div>");
                                mainhtml.append("</div>");                                       
                            }else{
                                //普通字段
                                if(fm.equals("button")){//按钮是一个单独的Div标签
                                    // Button fields get an empty label cell and a one-column value
                                    // cell. The button itself is produced by the "button" case of
                                    // the innermost switch.
                                    mainhtml.append("<div class='col-md-1 control-label fieldshadow ").append(fdbn).append(" ").append(display).append("'></div>");
                                    mainhtml.append("<div class='col-md-1 ").append(display).append("'>");
                                }else{
                                    mainhtml.append("<div class='col-md-1 control-label fieldshadow ").append(fdbn).append(" ").append(display).append("'>").append(ftitle).append("</div>");
                                    mainhtml.append("<div class='col-md-").append(colwidth).append(" ").append(display).append("'>");
                                }
                                mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("' ").append(tooltip).append(">");
                                switch(fm){
                                    case "link":{//超链接
                                        // The field's link expression is evaluated against this
                                        // bill into the href shared by every link-rendered type
                                        // below.
                                        String link = geb.evalExpToString(fld.getLink(),getb,user,base);
                                        switch (ftype) {
                                            case "是否":{
                                                mainhtml.append("<input class='").append(cssclass).append(" form-control t").append(tid).append(" billfield billmainfield' id='");
                                                mainhtml.append(fdbn).append("' data-id='").append(fdbn).append("' type='checkbox'  data-name='").append(fn).append("' data-type='").append(pt).append("' ");
                                                // The checkbox is checked only for a true value and
                                                // is always disabled on this read-only form. A null
                                                // value leaves it unchecked.
                                                mainhtml.append(v!=null&&(boolean) v ? "checked='checked'" : "").append(" disabled='true' ").append(style);
                                                mainhtml.append(tooltip).append("/>");
                                                break;
                                            }
                                            case "图片":{
                                                mainhtml.append("<a class='").append(cssclass).append(" form-control t").append(tid);
                                                mainhtml.append(" imgfield billfield billmainfield' readonly='readonly' id='");
                                                mainhtml.append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' ");
                                                // The image shows as a CSS background.
                                                // getImageSyncStr() is appended as a query string
                                                // after the web path, as the existing comment notes.
                                                mainhtml.append("style='background-size:contain;background-image: url(\"").append(fld.getWebPath());
                                                mainhtml.append("?").append(base.getImageSyncStr());//添加版本号(图片时效性)
                                                mainhtml.append("\"); ' href='").append(link).append("' target='_blank' ").append(tooltip);
                                                mainhtml.append("></a>");
                                                break;
                                            }
                                            case "附件":{
                                                // An empty link turns into href='javascript:;', so
                                                // clicking an attachment without a link does
                                                // nothing.
                                                if(!link.isEmpty())link=" href='"+link+"' target='_blank' "; else link=" href='javascript:;' "; 
                                                mainhtml.append("<a class='").append(cssclass).append(" form-control t").append(tid);
                                                mainhtml.append(" attfield billfield billmainfield' readonly='readonly' id='");
                                                mainhtml.append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' ").append(link).append(tooltip).append(">");
                                                mainhtml.append(escapeValue(fld.getWebFileName())).append("</a>");
                                                break;
                                            }
                                            case "备注":{
                                                mainhtml.append("<a class='").append(cssclass).append(" form-control t").append(tid).append(" billfield billmainfield ' id='");
                                                mainhtml.append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' ").append(style).append(" href='").append(link).append("' target='_blank' ").append(tooltip).append(">").append(escapeValue(v)).append("</a>");
                                                break;
                                            }
                                            case "小数":{
                                                mainhtml.append("<a class='").append(cssclass).append(" form-control t").append(tid).append(" billfield billmainfield ' id='");
                                                mainhtml.append(fdbn).append("' data-id='").append(fdbn).append("' type='text'  data-name='").append(fn).append("' data-type='").append(pt).append("' href='").append(link).append("' target='_blank' ");
                                                mainhtml.append(" value='");
                                                // Decimals are rendered with the field's decimal
                                                // count. Example: fd "2" and value 3.14159 format as
                                                // "3.14", and the same text fills both the value
                                                // attribute and the link body.
                                                mainhtml.append(v==null?"":String.format("%."+fd+"f",Double.parseDouble(v.toString())));
                                                mainhtml.append("' ").append(style).append(tooltip).append(">");
                                                mainhtml.append(v==null?"":String.format("%."+fd+"f",Double.parseDouble(v.toString()))).append("</a>");
                                                break;
                                            }
                                            default:{
                                                mainhtml.append("<a class='").append(cssclass).append(" form-control t").append(tid).append(" billfield billmainfield ' id='");
                                                mainhtml.append(fdbn).append("' data-id='").append(fdbn).append("' type='text'  data-name='").append(fn).append("' data-type='").append(pt).append("' value='").append(escapeValue(v)).append("' ").append(style).append(" href='").append(link).append("' target='_blank' ").append(tooltip).append(">").append(escapeValue(v)).append("</a>");
                                                break;
                                            }
                                        }
                                    break;} 
                                    case "radios":
                                    case "selbox":{//单选框/组选框
                                        // Items come from getSelitems split on single spaces, and
                                        // blank pieces are skipped. An item is checked, with its
                                        // label in red, when it appears as a whole space-separated
                                        // word of the value. Value "A B" checks items "A" and "B"
                                        // but not "AB".
                                        String type=fm.equals("radios")?"radio":"checkbox";
                                        mainhtml.append("<div class='t").append(tid).append(" form-control billfield billmainfield ").append(fm).append("' id='").append(fdbn).append("' data-fmode='").append(fm).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' data-id='").append(fdbn).append("' ").append(style).append(tooltip).append(">");                              
                                        String[] ss = fld.getSelitems().split(" ");
                                        for (String s1:ss) {
                                            String s=s1.trim();
                                            if (s.isEmpty())continue;
                                            String chk = (" "+v+" ").contains(" "+s+" ")?"<label style='color:red;'><input checked='checked'":"<label><input";
                                            mainhtml.append(chk).append(" data-v='").append(s);
                                            mainhtml.append("' type='").append(type).append("' name='t").append(tid).append(fdbn).append("' />").append(s).append("</label>&nbsp;&nbsp;");
                                        }
                                        mainhtml.append("</div>");
                                        break;
                                    }    
                                    default:{
                                        // Models other than link, radios and selbox are rendered
                                        // by field type. For the remaining types, barcode, button
                                        // and plain text are told apart by model.
                                        switch (ftype) {
                                            case "是否":{
                                                mainhtml.append("<input class='").append(cssclass).append(" form-control t").append(tid).append(" billfield billmainfield' id='");
                                                mainhtml.append(fdbn).append("' data-id='").append(fdbn).append("' type='checkbox'  data-name='").append(fn).append("' data-type='").append(pt).append("' ");
                                                mainhtml.append(v!=null&&(boolean) v ? "checked='checked'" : "").append(" disabled='true' ").append(style);
                                                mainhtml.append(tooltip).append("/>");
                                                break;
                                            }
                                            case "图片":{
                                                mainhtml.append("<input class='").append(cssclass).append(" form-control t").append(tid);
                                                mainhtml.append(" imgfield billfield billmainfield' readonly='readonly' id='");
                                                mainhtml.append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' ");
                                                mainhtml.append("style='background-size:contain;background-image: url(\"").append(fld.getWebPath());
                                                mainhtml.append("?").append(base.getImageSyncStr());//添加版本号(图片时效性)
                                                mainhtml.append("\"); ").append("'onclick=\"showFieldImage('").append(tid).append("',-1,'").append(fdbn).append("','").append(fn).append("',false);\" ");
                                                mainhtml.append(tooltip).append("/>");
                                                break;
                                            }
                                            case "附件":{
                                                String href=fld.getWebPath();
                                                if(!href.isEmpty())href=" href='"+href+"' target='_blank' "; else href=" href='javascript:;' "; 
                                                mainhtml.append("<a class='").append(cssclass).append(" form-control t").append(tid);
                                                mainhtml.append(" attfield billfield billmainfield' id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' ").append(href).append(tooltip).append(">").append(escapeValue(fld.getWebFileName())).append("</a>");
                                                break;
                                            }
                                            case "备注":{
                                                mainhtml.append("<textarea class='").append(cssclass).append(" form-control t").append(tid).append(" billfield billmainfield ' id='");
                                                mainhtml.append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt);
                                                // Memo values are HTML-escaped inside a readonly
                                                // textarea, so markup in the stored text shows
                                                // literally.
                                                mainhtml.append("' readonly='readonly' spellcheck='false' ").append(style).append(tooltip).append(">").append(v==null?"":StringEscapeUtils.escapeHtml(v.toString())).append("</textarea>");
                                                break;
                                            }
                                            case "小数":{
                                                mainhtml.append("<input class='").append(cssclass).append(" form-control t").append(tid).append(" billfield billmainfield ' id='");
                                                mainhtml.append(fdbn).append("' data-id='").append(fdbn).append("' type='text'  data-name='").append(fn).append("' data-type='").append(pt).append("'");
                                                mainhtml.append(" value='");
                                                mainhtml.append(v==null?"":String.format("%."+fd+"f",Double.parseDouble(v.toString())));
                                                mainhtml.append("' ").append(" readonly='readonly' ").append(style).append(tooltip).append("/>");
                                                break;
                                            }
                                            default:{
                                                switch (fm) {
                                                    case "barcode":{
                                                        // Barcode settings come from the field's model
                                                        // options. The keys format, height, width,
                                                        // displayValue, fontSize and lineColor are each read
                                                        // with getAsString and copied into data- attributes.
                                                        JsonObject jmo = fld.getModeloption();
                                                        mainhtml.append("<div class='t").append(tid).append(" billfield billmainfield barcodeconf ").append(cssclass).append("' id='");
                                                        mainhtml.append(fdbn).append("' type='text'  data-name='").append(fn).append("' data-type='").append(pt).append("' data-id='").append(fdbn).append("' ");
                                                        mainhtml.append("data-format='").append(jmo.get("format").getAsString()).append("' ");
                                                        mainhtml.append("data-height='").append(jmo.get("height").getAsString()).append("' ");
                                                        mainhtml.append("data-width='").append(jmo.get("width").getAsString()).append("' ");
                                                        mainhtml.append("data-displayValue='").append(jmo.get("displayValue").getAsString()).append("' ");
                                                        mainhtml.append("data-fontSize='").append(jmo.get("fontSize").getAsString()).append("' ");
                                                        mainhtml.append("data-lineColor='").append(jmo.get("lineColor").getAsString()).append("' ");
                                                        mainhtml.append("value='").append(escapeValue(v)).append("' ");
                                                        mainhtml.append(" readonly='readonly' ").append(style).append(tooltip).append(">");
                                                        mainhtml.append(escapeValue(v)).append("</div>");
                                                        // An empty img with id barcode plus the database
                                                        // field name follows the config div, for client
                                                        // script to draw into.
                                                        mainhtml.append("<div  class='barcodeimg'><img id='barcode").append(fdbn).append("'></img></div>");
                                                    break;}
                                                    case "button":{
                                                        mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                                                        mainhtml.append("<button class='btn btn-success' type='button'  onclick=\"execbtn('fieldbtn',this,'").append(tid).append(fdbn);
                                                        mainhtml.append("','").append(tid).append("');\" ").append(style);
                                                        mainhtml.append(tooltip).append(">").append(ftitle).append("</button>");
                                                        mainhtml.append("</div>");                
                                                    break;}
                                                    default:{//普通文本框
                                                        mainhtml.append("<input class='").append(cssclass).append(" form-control t").append(tid).append(" billfield billmainfield ' id='");
                                                        mainhtml.append(fdbn).append("' data-id='").append(fdbn).append("' type='text'  data-name='").append(fn).append("' data-type='").append(pt).append("' value='").append(escapeValue(v)).append("'  readonly='readonly' ").append(style);
                                                        mainhtml.append(tooltip).append("/>");
                                                    break;} 
                                                }
                                            }
                                        }
                                    break;}   
                                }
                                // qbutton fields add a trailing "..." button. It calls execbtn
                                // with table id plus field name as its key.
                                if(fm.equals("qbutton"))//附加图标
                                mainhtml.append("<span class='myfieldspan ").append(fdbn).append("'><button class='btn btn-default myfieldqbtn' type='button'  onclick=\"execbtn('fieldbtn',this,'").append(tid).append(fdbn).append("','").append(tid).append("');\" ").append(tooltip).append(">...</button></span>");

                                mainhtml.append("</div>");
                                mainhtml.append("</div>");//放在if内,不然按钮的外框没有结束  
                            }
                        }
                        
                        // After cols fields the row div is closed and the counter resets. Example
                        // with cols 3: fields 1 to 3 share one row, and field 4 opens the next.
                        if(ii==cols){
                            mainhtml.append("</div>");
                            ii=1;
                        }else{ii++;}
                                       
                    }
                }
            }
        }
        mainhtml.append("</fieldset></form></div>");
        return mainhtml.toString();    
    }

     // Script for the generic view page. The table's own bill script is emitted first, at top
     // level. Then comes initBillAfter plus the cid, which applies bill CSS, calls initBill in
     // view mode with the lock flag, configures one bootstrapTable per sub-table and ends with
     // page-wide setup. Row style and main field style scripts follow.
     private String getViewBillScript(JdbcBase base, String cid, GETabletree getb, String bid, boolean islock, List<GETabletree> subgets, User user) throws Exception{
        // bid goes into quoted JavaScript strings, so it is escaped. cid becomes part of function
        // names and selectors, so jsIdent strips it to identifier characters: "a.b-1" becomes
        // "ab1".
        bid = jsString(bid);
        cid = jsIdent(cid);
        String billcss = getb.getBillCss();
        String billscript = getb.getBillscript();
        String tid = getb.getId();
        StringBuilder script = new StringBuilder("<script>");
        // The table's bill script is inserted as-is outside any function, so its definitions are
        // global before initBillAfter runs.
        if(!billscript.equals(""))
            script.append(billscript);
        script.append("function initBillAfter").append(cid).append("(){");
        if(!billcss.equals("")){
            // The bill CSS is JSON-escaped into a double-quoted variable and applied for this cid
            // through appendPageCSS.
            script.append("var billcss=\"").append(RegExp.EscapeJson(billcss)).append("\";");
            script.append("appendPageCSS(billcss,'").append(cid).append("');");
        }
        // g_d.subs is reset before the loop pushes one entry per sub-table. initLastCount() runs
        // once here, and addLastCount() runs once per sub-table.
        script.append("g_d.subs=[];initLastCount();initNotnullEvent();initBill('view','").append(cid).append("','").append(tid).append("','").append(bid).append("',").append(islock?"true":"false").append(");");

        if (subgets!= null && !subgets.isEmpty()) {
            for (GETabletree subge : subgets) {
                // Each sub-table is initialised again here without a user before its settings are
                // read.
                subge.init(base, null, "");
                String stid = subge.getId();
                String dbtn = subge.getDbtname();
                script.append("g_d.subs.push({dbtn:\"").append(dbtn).append("\",searchintable:").append(String.valueOf(subge.isSearchInTable())).append("});");
                script.append("addLastCount();");
                script.append("addBtnPanel('").append(stid).append("');");
                script.append("$(\"#").append(dbtn).append("\").bootstrapTable({onSearch:function(text){mySearch(text);},onSort:function(n,o){mySort(n,o);},toolbar:'#btn").append(stid).append("',");
                // Tree tables and non-pageable tables load without pagination. All others page.
                script.append(subge.isTreeEnable() || subge.isNopageable()?"pagination:false,":"pagination:true,");
                script.append("showRefresh: true,showExport:true,exportTypes:['excel'],exportDataType: 'all',");
                script.append(subge.isSearchable() && !subge.isSearchInTable()?"search:true,":"search:false,");
                script.append("showFullscreen:true,pageList:[20,50,100,200000],");
                // Page size follows the table's available height. Example: getTableHeight
                // returning 860 gives parseInt((860-160)/35) = 20 rows.
                script.append("pageSize:parseInt((getTableHeight('").append(dbtn).append("')-160)/35),");
                script.append("showColumns:true,clickToSelect: false,striped:true,showColumns:true,offTree:true,showToggle:true,");
                script.append(subge.isHtmlEscape()?"escape:true,":"escape:false,");
                script.append(subge.isHaveListfunc()?"showFooter:true,":"");
                // Each load posts an empty searchkey plus the current app token and app version
                // id.
                script.append("queryParams: function(param) {var pp={searchkey:\"\",apptoken:getAppToken(),appvid:getAppVid()");
                script.append("};return pp;},");
                // Height is set only when the parent table defines getSubheight(), which is
                // inserted unquoted as a JavaScript expression.
                if(!getb.getSubheight().isEmpty())
                   script.append("height:getFixHeight(").append(getb.getSubheight()).append(",'").append(dbtn).append("'),");
                // Regular sub-tables load rows from queryGEBills with model=data, the sub-table's
                // porder and id, and the bill id as bpid. Cross and calendar views get no URL,
                // because their data is loaded by their own init calls after the table is created.
                if (!subge.isCrossview() && !subge.isCalendarview()) {
                   script.append("url: \"queryGEBills?tid=").append(tid).append("&model=data&porder=").append(subge.getPorder()).append("&stid=").append(subge.getId()).append("&bpid=").append(bid).append("\",");
                }
                script.append("method:'post',contentType: 'application/x-www-form-urlencoded;charset=UTF-8',");
                // Tree tables name their id, display and parent id fields. They re-apply treegrid
                // on every view reset, with triangle icons for expanded and collapsed rows.
                if(subge.isTreeEnable()){
                    script.append("idField:'").append(subge.getTreeIdField()).append("'");
                    script.append(",treeShowField:'").append(subge.getTreeShowField()).append("'");
                    script.append(",parentIdField:'").append(subge.getTreeParentIdField()).append("'");
                    script.append(",onResetView:function(data){");
                    script.append("$(\"#").append(dbtn).append("\").treegrid({");
                    script.append("treeColumn:").append(subge.getTreeColumn()).append(",");
                    script.append("expanderExpandedClass: 'glyphicon glyphicon-triangle-bottom',");
                    script.append("expanderCollapsedClass: 'glyphicon glyphicon-triangle-right'");
                    script.append("});");
                    script.append("},");
                }
                // The row style function name is subbillRowStyle plus the sub-table id.
                // getRowStyleScript writes a function with that name into the same script block
                // after the table config.
                script.append("rowStyle:subbillRowStyle").append(stid).append(",");
                script.append("onClickRow:myClickSubRow,");
                // After each body render, myOnPostBody receives the sub-table id, table name and
                // the merge field list from getEquMergeFlds(), which is inserted raw.
                script.append("onPostBody:function(data){myOnPostBody(data,'").append(stid).append("','").append(dbtn).append("',").append(subge.getEquMergeFlds()).append(");},");
                script.append("onLoadSuccess:function(rows){myOnLoadSuccess(rows,'view','").append(tid).append("','").append(bid).append("');},");
                if (!subge.isCrossview() && !subge.isCalendarview()) { //交叉表和日历视图需要自定义columns
                   script.append("columns: [");
                   script.append(getViewSubTableBootstraptableColumns(base, subge, getb, user));
                   script.append("]");
                }
                script.append("});");
                // Cross and calendar tables show a wait message and then load through
                // initCrossView or initCalendarView, with parent id, sub-table id, table name and
                // bill id.
                if (subge.isCrossview()) {
                    script.append("beginWait('加载数据...');initCrossView('").append(tid).append("','").append(stid).append("','").append(dbtn).append("','").append(bid).append("');");
                } else if (subge.isCalendarview()) {
                    script.append("beginWait('加载数据...');initCalendarView('").append(tid).append("','").append(stid).append("','").append(dbtn).append("','").append(bid).append("');");
                }
                script.append(subge.getRowStyleScript(base, "subbillRowStyle"+subge.getId()));
                
            }
        }
        // Page-wide setup runs once, after all sub-tables exist: resizable tables, fashion
        // buttons, load functions, dragging, main suits, a final myOnLoadSuccess with null rows,
        // and lastDo with bid and cid.
        script.append("initSubTblsResizable();");
        script.append("getFashionbtn('").append(cid).append("');initLoadfuncs();dockDraggable();initMainSuits();myOnLoadSuccess(null,'view','").append(tid).append("','").append(bid).append("');");
        script.append("lastDo('").append(bid).append("','").append(cid).append("');");
        // The navigation bar is shown from within the init function unless the table disables its
        // tools.
        if(!getb.isNoDisptools())
            script.append("displayNav(true);");
        script.append("}");
        // View pages define an empty doBeforeSave plus the cid, so callers of that function find
        // it even though nothing can be saved.
        script.append("function doBeforeSave").append(cid).append("(){}");        
        script.append(getb.getMainFieldStyleScript(base));
        script.append("</script>");
        return script.toString();
    }
    private static String jsString(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }
    // Keeps only letters, digits, '_' and '$', and drops everything else; null stays null. Unlike
    // isIdentifierText it never rejects: "ab-c 1" becomes "abc1".
    private static String jsIdent(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '$')
                sb.append(c);
        }
        return sb.toString();
    }
    // Builds bootstrapTable column rows for a read-only sub-table, supporting multi-level headers.
    // getFieldsTitleInfo fills one title path per field plus each field's width, and returns the
    // header depth. Example with depth 2 and fields A ["Amount"], B ["Price","Unit"], C
    // ["Price","Total"]: row 0 yields Amount (rowspan 2) and Price (colspan 2, width B+C). Row 1
    // yields Unit and Total.
    private String getViewSubTableBootstraptableColumns(JdbcBase base, GETabletree getb, GETabletree pgetb, User user) throws Exception {
        StringBuilder jsonStr = new StringBuilder("");
        Field fld;
        String ftype, fm, dbfname, detailhtml, cssclass, link, style, fieldtitle, styledivscript;
        String[] ftitles,preftitles,nextftitles;
        boolean isField;
        List fieldtitles = new ArrayList();
        List fieldwidths = new ArrayList();
        int maxheadrows = getb.getFieldsTitleInfo(fieldtitles, fieldwidths);
        for (int headrowindex = 0; headrowindex < maxheadrows; headrowindex++) {//拼接表头栏位行
            jsonStr.append("[");
            if (headrowindex == 0) {
                // The first header row also gets a hidden bid column, an empty operation column
                // and, for non-tree tables, a row number column. Each of these spans every header
                // row.
                jsonStr.append("{field:'bid',title: 'Bid',align:'center',visible:false,rowspan:").append(maxheadrows).append("},");            //primary column
                jsonStr.append("{field:'operation',title:'',width:75,rowspan:").append(maxheadrows).append(",formatter: function (value, row, index){return '';}},");     //operation column               
            if(!getb.isTreeEnable())
                jsonStr.append("{field:'num',title:'序号',align:'center',valign:'middle',width:45,rowspan:").append(maxheadrows).append(",formatter:function(value, row, index){return \"<div class='subrownum'>\"+(index + 1)+\"</div>\";}},");        //number column
            }
            int fieldindex = 0;
            for (Iterator itr = getb.getFields().iterator(); itr.hasNext();) {//拼接表头内容
                fld = (Field) itr.next();
                ftitles = (String[]) fieldtitles.get(fieldindex);
                int colspan = 1;
                int rowspan = 1;
                int titlewidth = fld.getFieldwidthWithoutUnit();
                isField = true;
                // Fields with a shorter title path than the header depth were given a taller
                // rowspan in row 0, so they are skipped in the rows that span covers. In the
                // example, A is skipped in row 1 because 1 <= 2-1.
                if (headrowindex > 0 && headrowindex <= maxheadrows - ftitles.length) {
                    fieldindex++;
                    continue;
                }
                // Past the end of a title path, the last title repeats, which keeps comparisons
                // with neighbouring fields consistent.
                fieldtitle = headrowindex >= ftitles.length ? ftitles[ftitles.length - 1] : ftitles[headrowindex];
                if (fieldindex > 0) {
                    preftitles = (String[]) fieldtitles.get(fieldindex - 1);
                    // A field whose title in this row equals the previous field's title was
                    // already counted into that field's colspan, so it emits nothing here.
                    if (fieldtitle.equals(headrowindex >= preftitles.length ? preftitles[preftitles.length - 1] : preftitles[headrowindex])) {//跨列
                        fieldindex++;
                        continue;
                    }
                }
                // Only row 0 stretches a short path downward. rowspan becomes 1 plus the missing
                // levels, so A in the example gets 2.
                if (headrowindex == 0)  //如果是横向延长列，则只取最后1列，不本列rowspan自增1，其它行都是只写一列
                    rowspan += maxheadrows - ftitles.length;
                // Following fields with the same title in this row are merged: each adds 1 to
                // colspan and adds its width to the header width. The scan stops at the first
                // different title.
                for (int n = fieldindex + 1; n < fieldtitles.size(); n++) {
                    nextftitles = (String[]) fieldtitles.get(n);
                    if (fieldtitle.equals(headrowindex >= nextftitles.length ? nextftitles[nextftitles.length - 1] : nextftitles[headrowindex])) {
                        colspan++;
                        titlewidth += (Integer) fieldwidths.get(n);
                    } else {
                        break;
                    }
                }
                fieldindex++;
                // Only a field's last title level is a leaf that carries field settings. Higher
                // levels are plain group headers.
                if (headrowindex < ftitles.length - 1)
                    isField = false;

                jsonStr.append("{width:").append(titlewidth);
                jsonStr.append(",title:\"").append(fieldtitle).append("\"");
                jsonStr.append(",colspan:").append(colspan).append(",rowspan:").append(rowspan);
                jsonStr.append(",valign:'middle'");
                // Hidden and system fields keep their column but start invisible, so the column
                // chooser can still show them.
                if(!fld.isDisplay() || fld.isSysField())
                    jsonStr.append(",visible:false");

                if (isField) {   //必须是叶节点才拼接字段内容           
                    ftype = fld.getType();
                    dbfname = fld.getDbfname();
                    cssclass = fld.getCssClass();
                    fm = fld.getModel();
                    if (!fm.equals("button"))
                        jsonStr.append(",sortable:true");
                    // In tree tables the tree display field gets no align setting. Every other
                    // column uses the field's own alignment.
                    if(!getb.isTreeEnable() || !getb.getTreeShowField().equals(dbfname))
                        jsonStr.append(",align:'").append(fld.getAlign()).append("'");
                    style = fld.getSubFieldCellStyle();
                    if(!style.equals(""))
                        jsonStr.append(",cellStyle:").append(style);
                    jsonStr.append(",field:'").append(dbfname).append("'");

                    detailhtml = fld.getFieldDetailhtml();
                    styledivscript = getb.getRowFieldStyleScript(base, fld);   //获取字段上的行样式
                    // A field's custom detail HTML overrides every type-based formatter.
                    // subRowScriptFields rewrites it into a JavaScript expression that is returned
                    // as-is for each cell.
                    if (!detailhtml.isEmpty()) {
                        detailhtml = getb.subRowScriptFields(detailhtml, user, base);
                        jsonStr.append(",formatter:function(v, row, index){");
                        jsonStr.append("return ").append(detailhtml).append(";");
                        jsonStr.append("}");
                    } else {
                        switch (fm) {
                            case "qbutton":    //查询按钮，快速查询按钮和执行按钮
                                jsonStr.append(getTDExecQbtnHtml(getb, fld, pgetb, styledivscript, base, user));
                                break;
                            case "button":   //执行按钮
                                jsonStr.append(getTDExecBtnHtml(getb, fld, pgetb, styledivscript, base, user));
                                break;
                            case "link":    //link
                                // An empty link expression becomes '' so the generated var hr=...
                                // stays valid JavaScript.
                                link = getb.subRowScriptFields(fld.getLink(), user, base);
                                link = link.isEmpty() ? "''" : link;
                                jsonStr.append(",formatter:function(v, row, index) {");
                                jsonStr.append("var prediv='',enddiv='', hr=").append(link).append(";");
                                jsonStr.append(styledivscript);
                                switch (ftype) {
                                    case "是否":
                                        jsonStr.append("var hr=").append(link).append(";");
                                        jsonStr.append("return prediv+\"<a href='\"+hr+\"' target='_blank' class='").append(cssclass).append("'>\"+(v===true||v==='true'?\"√\":\"&nbsp;\")+\"</a>\"+enddiv;");
                                        break;
                                    case "图片":
                                        jsonStr.append("var hr=").append(link).append(";");
                                        jsonStr.append("return prediv+\"<a class='").append(cssclass).append(" imgfield' ");
                                        jsonStr.append("style='background-size:contain;background-image:url(\"+(v&&v!==''?myJSONParse(unescapeHTML(v)).webpath+'?'+(getImageSyncStr()):'')+\")'  href='\"+hr+\"' target='_blank'></a>\"+enddiv;");
                                        break;
                                    case "附件":
                                        jsonStr.append("var hr=").append(link).append(";");
                                        jsonStr.append("return prediv+\"<a class='").append(cssclass).append(" attfield' ");
                                        jsonStr.append(" href='\"+hr+\"' target='_blank'>\"+(v&&v!==''?myJSONParse(unescapeHTML(v)).name:'')+\"</a>\"+enddiv;");
                                        break;
                                    case "小数":
                                        jsonStr.append("var hr=").append(link).append(";");
                                        // Decimal cells use toFixed with the field's decimal
                                        // count. Results within 0.000001 of zero show as a blank
                                        // space. Example: with 2 decimals, "0.001" gives "0.00"
                                        // and shows blank, while "-3.456" shows "-3.46".
                                        jsonStr.append("var r='';if(v){if(v!==''){r=(v*1).toFixed(").append(fld.getDecimal()).append(");if((r<0.000001&&r>=0)||(r<0&&r>-0.000001)){r='&nbsp;';}}} ");
                                        jsonStr.append("return prediv+\"<a href='\"+hr+\"' target='_blank' class='").append(cssclass);
                                        jsonStr.append("'>\"+ r +\"</a>\"+enddiv;");
                                        break;
                                    default:
                                        jsonStr.append("var hr=").append(link).append(";");
                                        jsonStr.append("return prediv+\"<a href='\"+hr+\"' target='_blank' class='").append(cssclass).append("'>\"+(v?v:'&nbsp;')+\"</a>\"+enddiv;");
                                        break;
                                }
                                jsonStr.append("}");
                                break;
                            default:
                                switch (ftype) {
                                    case "是否":
                                        jsonStr.append(",").append("formatter : function(v, row, index){");
                                        jsonStr.append("var prediv='',enddiv='';");
                                        jsonStr.append(styledivscript);
                                        jsonStr.append("return prediv+\"<div class='").append(cssclass).append("'>\"+(v===true||v==='true'?\"√\":\"&nbsp;\")+\"</div>\"+enddiv;}");
                                        break;
                                    case "图片":
                                        jsonStr.append(",formatter:function(v, row, index) {");
                                        jsonStr.append("var prediv='',enddiv='';");
                                        jsonStr.append(styledivscript);
                                        jsonStr.append("return prediv+\"<div class='").append(cssclass).append(" imgfield' ");
                                        // The formatter returns a double-quoted JavaScript string,
                                        // so the double quotes of the onclick attribute are
                                        // escaped as \" and the row values are spliced in with
                                        // "+index+" and "+row.bid+". Clicking opens showFieldImage
                                        // read-only for that row.
                                        jsonStr.append("style='background-size:contain;background-image:url(\"+(v&&v!==''?myJSONParse(unescapeHTML(v)).webpath+'?'+(getImageSyncStr()):'')+\")' onclick=\\\"showFieldImage('").append(getb.getId()).append("',\"+index+\",'").append(dbfname).append("','").append(fld.getName()).append("',false,'\"+row.bid+\"');\\\" />\"+enddiv;}");
                                        break;
                                    case "附件":
                                        jsonStr.append(",formatter:function(v, row, index) {");
                                        jsonStr.append("var prediv='',enddiv='';");
                                        jsonStr.append(styledivscript);
                                        jsonStr.append("return prediv+\"<a class='").append(cssclass).append(" attfield' ");
                                        jsonStr.append(" href='\"+(v&&v!==''?myJSONParse(unescapeHTML(v)).webpath:'')+\"' ");
                                        jsonStr.append(" target='_blank'>\"+(v&&v!==''?myJSONParse(unescapeHTML(v)).name:'')+\"</a>\"+enddiv;}");
                                        break;
                                    case "小数":
                                        jsonStr.append(",formatter:function(v, row, index){");
                                        jsonStr.append("var prediv='',enddiv='';");
                                        jsonStr.append(styledivscript);
                                        jsonStr.append("var r='';if(v){if(v!==''){r=(v*1).toFixed(").append(fld.getDecimal()).append(");if((r<0.000001&&r>=0)||(r<0&&r>-0.000001)){r='&nbsp;';}}} ");
                                        jsonStr.append("return prediv+\"<div class='").append(cssclass);
                                        jsonStr.append("'>\"+ r +\"</div>\"+enddiv;");
                                        jsonStr.append("}");
                                        break;
                                    default:
                                        // Plain fields with no CSS class and no row style script
                                        // get no formatter, so bootstrapTable prints the raw
                                        // value.
                                        if(cssclass.equals("") && styledivscript.length() <= 0)
                                            break;
                                        jsonStr.append(",formatter:function(v, row, index){");
                                        jsonStr.append("var prediv='',enddiv='';");
                                        jsonStr.append(styledivscript);
                                        jsonStr.append("return prediv+\"<div class='").append(cssclass).append("'>\"+(v?v:'&nbsp;')+\"</div>\"+enddiv;");
                                        jsonStr.append("}");
                                        break;
                                }
                                break;
                        }
                    }
                    
                    // Fields with a list function get the column settings from getListfunc, which
                    // is paired with showFooter in the table config.
                    if (!fld.getListfunc().equals(""))
                        jsonStr.append(",").append(getb.getListfunc(fld.getListfunc(), dbfname, fld.getLstfunfix()));
                }
                jsonStr.append("},");
            }
            // Each column object and each header row array ends with a comma. The result is
            // spliced into columns: [ ... ] as bootstrapTable's array of header rows.
            jsonStr.append("],");
        }
        return jsonStr.toString();
    }

     // Tab strips for sub-tables placed in the "subbill" dock, in the order of that dock's objs.
     // Grouping, active tab choice and the final flush work as in getViewBillFloatSubHtml. Here,
     // though, sub-tables without a table name are skipped before the id match and cannot split a
     // strip. It returns "" when the dock or its objs are absent.
     private String getViewBillSubHtml(GETabletree getb, List<GETabletree> subgets) throws Exception{
        if(!getb.getFloatdocks().has("subbill"))
            return "";
        JsonArray sobjs = getb.getFloatdocks().getAsJsonObject("subbill").getAsJsonObject("content").getAsJsonArray("objs");
        if (sobjs==null || sobjs.size()<1)
            return "";
        StringBuilder subhtml = new StringBuilder("");
        StringBuilder ulhtml = new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
        StringBuilder content = new StringBuilder("<div class='tab-content babygreenbg myusermargin'>");
        int i = 0;
        boolean bActive = false;
        for(JsonElement o : sobjs) {
            JsonObject obj = o.getAsJsonObject();
            if(obj.get("otype").getAsString().equals("子表")){
                for(GETabletree subge : subgets) {
                  String dbtn = subge.getDbtname();
                  if(!dbtn.equals("") && !dbtn.equals("null"))
                    if(subge.getId().equals(obj.get("oid").getAsString())){
                        if(subge.isSubAlonedisp()){
                            if(i>0){
                                ulhtml.append("</ul>");
                                content.append("</div>");
                                subhtml.append("<div class='subtabs subtab").append(i).append(" fadein'>");
                                subhtml.append(ulhtml);
                                subhtml.append(content);
                                subhtml.append("</div>");
                            }
                            bActive = false;
                            ulhtml = new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
                            content = new StringBuilder("<div class='tab-content babygreenbg myusermargin'>");
                        }
                        String tmp1, tmp2;
                        if( subge.getPorder()>0 && !bActive){
                            tmp1 = "class='active'";
                            tmp2 = "in active";
                            bActive = true;
                        }
                        else{
                            tmp1 = "";
                            tmp2 = "";
                        }
                        int tw = subge.getFieldsDisplayTotalWidth();
                        ulhtml.append("<li role='presentation' ").append(tmp1).append("><a href='#").append(dbtn).append("tab").append("' aria-controls='profile' role='tab' data-toggle='tab' data-dbtn='").append(dbtn).append("' class='").append(subge.getPorder()<1?"nodisplay":"").append("'>").append(subge.getBiastitle()).append("</a></li>");
                        if(subge.isSearchInTable())
                            content.append(getSearchfieldHtml(subge));
                        content.append("<div role='tabpanel' class='billsubs tab-pane fade ").append(tmp2).append("' id='").append(dbtn).append("tab").append("'>");
                        content.append("<table id='").append(dbtn).append("' data-dbtn='").append(dbtn).append("' data-tid='").append(subge.getId()).append("' data-name='").append(subge.getName()).append("' data-vtype='").append(subge.getViewType()).append("' style='width:").append(tw).append("px;' class='table table-hover billsubtable table-striped' data-single-select='false' data-id-field=''>");
                        content.append("</table>");
                        content.append("</div>");
                        i++;
                    }
                }
            }
        }
        ulhtml.append("</ul>");
        content.append("</div>");
        subhtml.append("<div class='subtabs subtab").append(i).append(" fadein'>");
        subhtml.append(ulhtml);
        subhtml.append(content);
        subhtml.append("</div>");

        return subhtml.toString();
    }

    // Header bar and main form for the generic view page. The bar holds save and tool button
    // slots, a title link to the table's directory page and an icon that links to the designer for
    // administrators and developers. The form lists the "mainbill" dock's fields one after
    // another, each as a label cell and a value cell, with no grouping into rows.
    private String getViewBillMainHtml(JdbcBase base, GETabletree getb, GEBill geb, User user) throws Exception {

        StringBuilder mainhtml = new StringBuilder("");

        String tid = getb.getId();
        //主表字段
        mainhtml.append("<div class='caption'>");

        // The bar takes its extra CSS class from base.getNavStyle().
        mainhtml.append("<div class='row billbtnbar " + base.getNavStyle() + "'>");
        mainhtml.append("<div class='savebtn'>");
        mainhtml.append("<div class='btn-toolbar' role='toolbar' aria-label='...'>");

        mainhtml.append("<div id='mybillbtn' class='btn-group mybillbtns' role='group' aria-label='...'></div>");
        mainhtml.append("</div>");
        mainhtml.append("</div>");
        mainhtml.append("<div class='col-sm-8 col-md-8 col-lg-8 toolbtns'>");
        mainhtml.append("<div id='btn").append(tid).append("' class='btn-toolbar' role='toolbar' aria-label='...'></div>");
        mainhtml.append("</div>");

        mainhtml.append("<div class='col-md-3 col-lg-3 billtitle pull-right'>");
        // The title is URL-encoded twice before it goes into the query string. Example: "a b"
        // becomes "a+b", then "a%2Bb".
        mainhtml.append("<a href='gebills.html?tid=").append(tid).append("&title=").append(URLEncoder.encode(URLEncoder.encode(getb.getBiastitle(), "utf-8"), "utf-8")).append("' target='_blank' title='点击转到目录页'>⇱&nbsp;");
        mainhtml.append(getb.getBiastitle()).append("</a>");
        // The designer link appears only for administrators or developers, and only when the base
        // allows table design through isGETable(). Everyone else sees the plain icon.
        if (user != null && (user.isAdministrator(base) || user.isDeveloper(base)) && base.isGETable()) {
            mainhtml.append("&nbsp;<a href='getdesign.html?tid=").append(tid).append("' target='_blank'><img src='").append(getb.getGETicon()).append("' alt='\u2023\u2023' width='34' height='34'></img></a>&nbsp;");
        } else {
            mainhtml.append("&nbsp;<img src='").append(getb.getGETicon()).append("' alt='\u2023\u2023' width='34' height='34'></img>&nbsp;");
        }
        mainhtml.append("</div>");//billtitle
        mainhtml.append("</div>");//row billbtnbar
        //main bill form
        mainhtml.append("<form class='form-horizontal mybillform' role='form'><fieldset>");

        // The main form follows the "mainbill" dock's objs order, not the bill's field order.
        JsonArray mobjs = getb.getFloatdocks().getAsJsonObject("mainbill").getAsJsonObject("content").getAsJsonArray("objs");
        for (JsonElement o : mobjs) {
            JsonObject obj = o.getAsJsonObject();

            String otype = obj.get("otype").getAsString();

            if (otype.equals("字段")) {
                for (Field fld : geb.getFields()) {
                    if (fld.getDbfname().equals(obj.get("oid").getAsString())) {

                        // AnalyContent runs before any display property of the field is read.
                        fld.AnalyContent();//初始化字段
                        String display = (!fld.isSysField() && fld.isDisplay()) ? "" : "nodisplay";
                        String fdbn = fld.getDbfname();
                        String fn = fld.getName();
                        Object v = fld.getValue();
                        String pt = fld.getPureType();
                        String fm = fld.getModel();
                        String ftitle = fld.getFieldtitle();

                        String style = fld.getMainFieldCellStyle();
                        String fd = fld.getDecimal();
                        String ftype = fld.getType();
                        String cssclass = fld.getCssClass();//自定义样式

                        //连续主表栏位布局控制显示一行
                        String colwidth = fld.getFieldColWidth();
                        String layoutbr = fld.isLayoutbr() ? "<div class='layoutbr' style='clear:both;'></div>" : "";

                        String tooltip = fld.getTooltip();
                        if (!tooltip.isEmpty()) {
                            tooltip = " data-toggle='tooltip' data-placement='left' title='" + tooltip + "' ";
                        }

                        String gs = "";
                        if (fm.equals("qbutton")) {
                            gs = "myinputgroup";
                        } else if (fm.equals("button")) {
                            gs = "input-group";
                        }

                        mainhtml.append(layoutbr);

                        // Chart-type fields emit just their placeholder div and skip the label and
                        // value cells.
                        if (fld.isChartType()) {
                            mainhtml.append("<div id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append((fld.isTextType()) ? "t" : "d").append("'  class='").append(cssclass).append(" picfile ").append(display).append("' ").append(tooltip).append(">").append(ftitle).append("</div>");
                            continue;
                        }

                        //richtext
                        if (fm.equals("rtext")) {
                            // Rich text gets its own label cell and a readonly richtext div
                            // holding the stored value as markup.
                            mainhtml.append("<div class='col-md-1 control-label fieldshadow ").append(fdbn).append(" ").append(display).append("' ").append(tooltip).append(">").append(ftitle).append("</div>");
                            mainhtml.append("<div class='col-md-").append(colwidth).append(" ").append(display).append("'>");
                            mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                            mainhtml.append("<div class='richtext form-control t").append(tid).append(" ").append(" billfield billmainfield' id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(fld.getPureType()).append("' data-ftype='").append(ftype).append("' data-tid='").append(tid).append("' ").append(" data-fmode='").append(fm).append("' data-id='").append(fdbn).append("' readonly='true' ").append(style).append(">").append((v != null) ? v : "").append("</div>");
                            mainhtml.append("</div>");
                            mainhtml.append("</div>");
                            continue;
                        }

                        // The field's CSS class is applied to both the value column and the inner
                        // wrapper div.
                        mainhtml.append("<div class='col-md-1 control-label fieldshadow ").append(fdbn).append(" ").append(display).append("' ").append(tooltip).append(">").append(ftitle).append("</div><div class='").append(cssclass).append(" col-md-").append(colwidth).append(" ").append(display).append("'>");

                        mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");

                        switch (fm) {
                            case "link":
                                // Link targets come from the field's link expression, evaluated
                                // against this bill.
                                String link = geb.evalExpToString(fld.getLink(), getb, user, base);
                                switch (fld.getType()) {
                                    case "是否":
                                        mainhtml.append("<input class='form-control t").append(tid).append(" billfield billmainfield' id='").append(fdbn).append("' data-id='").append(fdbn).append("' type='checkbox'  data-name='").append(fn).append("' data-type='").append(pt).append("' ").append(((v != null && (boolean) v)) ? "checked='checked'" : "").append(" disabled='true' ").append(style).append(tooltip).append("/>");
                                        break;

                                    case "备注":
                                        mainhtml.append("<a class='form-control t").append(tid).append(" billfield billmainfield ' id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' href='").append(link).append("' target='_blank' ").append(style).append(tooltip).append(">").append(escapeText(v)).append("</a>");
                                        break;

                                    case "图片":
                                        mainhtml.append("<a class='form-control t").append(tid).append(" imgfield billfield billmainfield' readonly='readonly' id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' style='background-size:contain;background-image: url(\"").append(fld.getWebPath()).append("?").append(base.getImageSyncStr()).append("\"); ' href='").append(link).append("' target='_blank' ").append(tooltip).append("></a>");
                                        break;

                                    case "附件":
                                        if (!link.isEmpty()) {
                                            link = " href='" + link + "' target='_blank' ";
                                        } else {
                                            link = " href='javascript:;' ";
                                        }

                                        mainhtml.append("<a class='form-control t").append(tid).append(" attfield billfield billmainfield' id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' ").append(link).append(tooltip).append(">").append(escapeText(fld.getWebFileName())).append("</a>");
                                        break;

                                    case "小数":

                                        mainhtml.append("<a class='form-control t").append(tid).append(" billfield billmainfield ' id='").append(fdbn).append("' data-id='").append(fdbn).append("' type='text'  data-name='").append(fn).append("' data-type='").append(pt).append("'");

                                        mainhtml.append(" value='").append((v == null) ? "" : String.format("%." + fd + "f", Double.parseDouble(v.toString()))).append("' ");
                                        mainhtml.append(" href='").append(link).append("' target='_blank' ").append(style).append(tooltip).append(">").append((v == null) ? "" : String.format("%." + fd + "f", Double.parseDouble(v.toString()))).append("</a>");

                                        break;

                                    default:
                                        mainhtml.append("<a class='form-control t").append(tid).append(" billfield billmainfield ' id='").append(fdbn).append("' data-id='").append(fdbn).append("' type='text'  data-name='").append(fn).append("' data-type='").append(pt).append("' value='").append(escapeText(v)).append("' href='").append(link).append("' target='_blank'").append(style).append(tooltip).append(">").append(escapeText(v)).append("</a>");
                                        break;
                                }
                                break;

                            case "radios":
                            case "selbox":
                                // On this page, radio and checkbox items are disabled. Checked
                                // items are chosen by whole-word match against the value, as in
                                // the float form.
                                String type = (fm.equals("radios")) ? "radio" : "checkbox";
                                String chk;

                                mainhtml.append("<div class='t").append(tid).append(" form-control billfield billmainfield ").append(fm).append("' id='").append(fdbn).append("' data-fmode='").append(fm).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' data-id='").append(fdbn).append("' ").append(style).append(tooltip).append(">");

                                String[] ss = fld.getSelitems().split(" ");

                                for (String s1 : ss) {

                                    s1 = s1.trim();
                                    if (!s1.isEmpty()) {
                                        if ((" " + v + " ").contains(" " + s1 + " ")) {
                                            chk = "<label style='color:red;'><input checked='checked'";
                                        } else {
                                            chk = "<label><input";
                                        }

                                        mainhtml.append(chk).append(" data-v='").append(s1).append("' type='").append(type).append("' name='t").append(tid).append(fdbn).append("' disabled='true' />").append(s1).append("</label>&nbsp;&nbsp;");
                                    }
                                }
                                mainhtml.append("</div>");
                                break;

                            default:

                                switch (fld.getType()) {

                                    case "是否":
                                        mainhtml.append("<input class='form-control t").append(tid).append(" billfield billmainfield' id='").append(fdbn).append("' data-id='").append(fdbn).append("' type='checkbox'  data-name='").append(fn).append("' data-type='").append(pt).append("' ").append(((v != null && (boolean) v)) ? "checked='checked'" : "").append(" disabled='true' ").append(style).append(tooltip).append("/>");
                                        break;

                                    case "备注":
                                        mainhtml.append("<textarea class='form-control t").append(tid).append(" billfield billmainfield ' id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("'  readonly='readonly' spellcheck='false' ").append(style).append(tooltip).append(">").append((v == null) ? "" : StringEscapeUtils.escapeHtml(v.toString())).append("</textarea>");
                                        break;

                                    case "图片":
                                        mainhtml.append("<input class='form-control t").append(tid).append(" imgfield billfield billmainfield' readonly='readonly' id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' style='background-size:contain;background-image: url(\"").append(fld.getWebPath()).append("?").append(base.getImageSyncStr()).append("\"); ' onclick=\"showFieldImage('").append(tid).append("',-1,'").append(fdbn).append("','").append(fn).append("',false);\" ").append(tooltip).append("/>");
                                        break;

                                    case "小数":
                                        mainhtml.append("<input class='form-control t").append(tid).append(" billfield billmainfield ' id='").append(fdbn).append("' data-id='").append(fdbn).append("' type='text'  data-name='").append(fn).append("' data-type='").append(pt).append("'");
                                        mainhtml.append(" value='").append((v == null) ? "" : String.format("%." + fd + "f", Double.parseDouble(v.toString()))).append("' ");
                                        mainhtml.append(" readonly='readonly' ").append(style).append(tooltip).append("/>");
                                        break;

                                    case "附件":
                                        String href = fld.getWebPath();
                                        if (!href.isEmpty()) {
                                            href = " href='" + href + "' target='_blank' ";
                                        } else {
                                            href = " href='javascript:;' ";
                                        }
                                        mainhtml.append("<a class='form-control t").append(tid).append(" attfield billfield billmainfield' id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' ").append(href).append(tooltip).append(">").append(escapeText(fld.getWebFileName())).append("</a>");

                                        break;

                                    default:

                                        // Barcode fields read the six settings from the field's
                                        // model options on each use, with the same keys as in the
                                        // float form.
                                        if (fld.getModel().equals("barcode")) {
                                            mainhtml.append("<div class='t").append(tid).append(" billfield billmainfield barcodeconf' id='").append(fdbn).append("' type='text'  data-name='").append(fn).append("' data-type='").append(pt).append("' data-id='").append(fdbn).append("' data-format='").append(fld.getModeloption().get("format").getAsString()).append("' data-height='").append(fld.getModeloption().get("height").getAsString()).append("' data-width='").append(fld.getModeloption().get("width").getAsString()).append("' data-displayValue='").append(fld.getModeloption().get("displayValue").getAsString()).append("' data-fontSize='").append(fld.getModeloption().get("fontSize").getAsString()).append("' data-lineColor='").append(fld.getModeloption().get("lineColor").getAsString()).append("' value='").append(escapeText(v)).append("'  readonly='readonly' ").append(style).append(tooltip).append(">").append(escapeText(v)).append("</div>");
                                            mainhtml.append("<div class='barcodeimg'><img id='barcode").append(fdbn).append("'></img></div>");

                                        } else {
                                            mainhtml.append("<input class='form-control t").append(tid).append(" billfield billmainfield ' id='").append(fdbn).append("' data-id='").append(fdbn).append("' type='text'  data-name='").append(fn).append("' data-type='").append(pt).append("' value='").append(escapeText(v)).append("' readonly='readonly' ").append(style).append(tooltip).append("/>");
                                        }
                                        break;
                                }
                                break;
                        }

                        // The "..." query button is appended after every kind of value element for
                        // qbutton fields.
                        if (fm.equals("qbutton")) {
                            mainhtml.append("<span class='myfieldspan ").append(fdbn).append("'><button class='btn btn-default myfieldqbtn' type='button'  onclick=\"execbtn('fieldbtn',this,'").append(tid).append(fdbn).append("','").append(tid).append("');\" ").append(tooltip).append(">...</button></span>");
                        }

                        mainhtml.append("</div>");

                        mainhtml.append("</div>");
                    }
                } // geb.getfields foreach
            }
        }
        mainhtml.append("</fieldset></form></div>");
        return mainhtml.toString();
    }

    private static String escapeText(Object v) {
        // Same conversion as escapeValue: null gives "", then HTML escaping with ' replaced by
        // &#39;.
        return (v == null) ? "" : StringEscapeUtils.escapeHtml(v.toString()).replace("'", "&#39;");
    }

    // Read-only attachment list for a bill. Each file links to dl with unit, file id, table id and
    // bill id. An empty list yields an empty string.
    private String getViewAttachements(JdbcBase base, GETabletree getb, String bid) throws Exception {
        StringBuilder dll = new StringBuilder("");
        List<File> filelist = FileDao.find(base, bid, getb.getId());

        if (filelist != null && !filelist.isEmpty()) {
            String fn = "";
            // The data-fn attribute carrying each file's web path is added only when
            // base.getUser() is an administrator. That is the user stored on the base, not the
            // user argument of the request.
            if (base != null && base.getUser() != null && base.getUser().isAdministrator(base)) {
                fn = "data-fn";
            }
            dll.append("<div class='mybillatt'>");
            dll.append("<ul class='related-atts-link'>");
            for (File file : filelist) {
                dll.append("<li><a href='dl?u=").append(base.getUnit()).append("&fid=").append(file.getId()).append("&cid=").append(getb.getId()).append("&oid=").append(bid).append("' title='");
                dll.append(escapeText(file.getCreatename())).append("&nbsp;&nbsp;").append(file.getCreatetime()).append("'  target=_blank>").append(escapeText(file.getFilename())).append("</a>");
                dll.append("<span class='exp-last-normal'><span class='attdeskinfo' ").append((fn.isEmpty()) ? "" : fn + "='" + file.getWebpath() + "'").append(">").append(escapeText(file.getCreatename())).append("&nbsp;&nbsp;").append(file.getCreatetime()).append("</span></span></li>");
            }
            dll.append("</ul>");
            dll.append("</div>");
        }

        return dll.toString();
    }

    private String getNewBillHtml(JdbcBase base, String cid, GETabletree getb, String fashionid, User user) throws Exception {
        // New bills are built only for tables in the base database whose type is not "明细". Any
        // other table gives an empty body.
        if (getb.getDbname().equals(DbDao.getBaseDbName()) && !getb.getType().equals("明细")) {

            if (fashionid != null && !fashionid.equals("")) {

                // New bills use id "0" throughout. An explicit fashion id wins over the table's
                // fashion id.
                return getFashionBillHtml("new", cid, getb, "0", fashionid, false);
            }

            if (!getb.getFashionID().equals("")) {

                return getFashionBillHtml("new", cid, getb, "0", getb.getFashionID(), false);
            }

            // Same initialisation order as the view page, except that new bills initialise no
            // attachment dock and show no attachments.
            List<GETabletree> subgets = getb.getSubgets();
            initGETs(base, subgets, null, null);

            getb.initMainBillFloatDock();
            getb.initSubBillFloatDock(subgets);

            StringBuilder html = new StringBuilder("<div class='container'><div class='row billmainbg' >");

            html.append(getNewBillMainHtml(base, getb, user));
            html.append(getNewBillSubHtml(getb, subgets));

            html.append("</div>");//row

            html.append(getNewBillFloatDocks(base, getb, subgets, user));

            html.append("</div>");//container

            // Script parts are appended in order: the new-bill init script, change event code, the
            // "AsNew" load functions and the BeforeSave function.
            html.append(getNewBillScript(base, cid, getb, subgets, user));
            html.append(getChangeJsCode(getb));
            html.append(getLoadfuncsJsCode(getb, "AsNew"));
            html.append(getSavefuncsJsCode(cid, getb));

            return html.toString();
        }

        return "";
    }

    // Float panels for a new bill, followed by the dock bar that lists them.
    private String getNewBillFloatDocks(JdbcBase base, GETabletree getb, List<GETabletree> subgets, User user) throws Exception {
        StringBuilder html = new StringBuilder("");

        html.append(getNewBillFloats(base, getb, subgets, user));

        html.append(getBillDocksHtml(base, getb, user));
        return html.toString();

    }

    // Same panel frame as getViewBillFloats, with the same positioning and display rules, but the
    // contents are editable inputs prefilled with default values.
    private String getNewBillFloats(JdbcBase base, GETabletree getb, List<GETabletree> subgets, User user) throws Exception {
        StringBuilder html = new StringBuilder("");
        JsonObject jo = getb.getFloatdocks();
        int c = 0;
        for (Object o : jo.keySet()) {
            String fid = o.toString();
            if (fid.equals("mainbill") || fid.equals("subbill")) {
                continue;
            }
            JsonObject content = jo.getAsJsonObject(fid).getAsJsonObject("content");

            String top = "";
            String left = "";
            // A new bill has no stored values, so show conditions are tested against an empty
            // GEBill built from the table definition. An empty condition string is not evaluated,
            // and the panel is shown.
            if (content.has("pfshowcond")) {
                String showcond = content.get("pfshowcond").getAsString();
                if (!showcond.equals("")) {
                    GEBill geb = new GEBill(getb, "", "");
                    if (!geb.conditionIsTrue(showcond, getb, user, base)) {
                        continue;
                    }
                }
            } else if (content.has("showcond")) {
                String showcond = content.get("showcond").getAsString();
                if (!showcond.equals("")) {
                    GEBill geb = new GEBill(getb, "", "");
                    if (!geb.conditionIsTrue(showcond, getb, user, base)) {
                        continue;
                    }
                }
            }
            boolean disp = true;
            if (content.has("display")) {
                disp = content.get("display").getAsBoolean();
            }
            if (content.has("sttop")) {
                top = content.get("sttop").getAsString().trim();
                if (!top.equals("") && !top.contains("%") && !top.contains("px")) {
                    top = top + "px";
                }
            }
            if (content.has("stleft")) {
                left = content.get("stleft").getAsString().trim();
                if (!left.equals("") && !left.contains("%") && !left.contains("px")) {
                    left = left + "px";
                }
            }
            // Panels without a stored top or left get the same stepped bottom-right offsets as on
            // the view page.
            html.append("<div class='floatdock' id='").append(fid).append("' style='")
                    .append(top.equals("") ? "" : "top:" + top + ";").append("")
                    .append(left.equals("") ? "" : "left:" + left + ";").append(" ")
                    .append((top.equals("") && left.equals("")) ? ("right:" + (12 + (c++)) + "%;bottom:" + (10 * (c++)) + "px;") : "")
                    .append(";").append(!disp ? "display:none;" : "").append("'>");

            html.append("<div class='row'>"
                    + "<div class='floatdocktlresize'></div>"
                    + "<div class='col-xs-10 col-md-10 col-lg-10 floatdockdrag'></div>"
                    + "<div class='floatdockmin' data-toggle='tooltip' data-placement='left' title='" + myString.nodisplay()
                    + content.get("title").getAsString() + "'>-</div></div>");
            html.append("<div id='btn" + fid + "' class='btn-toolbar' role='toolbar' aria-label='...'></div>");
            html.append("<div class='row floatdockinner'><div>");
            html.append(getNewBillFloatMainHtml(base, fid, getb));
            html.append(getNewBillFloatSubHtml(fid, getb, subgets));
            html.append("</div></div>");
            html.append("<div class='row' style='margin-right:-5px;'>"
                    + "<div class='floatdocktitle pull-right floatdockrbresize'>" + content.get("title").getAsString() + "</div>"
                    + "</div>");
            html.append("</div>");
        }
        return html.toString();
    }

    // Sub-table tabs inside a float panel of a new bill. Sub-tables without a table name are
    // skipped before the id match. Grouping, active tab choice and the final flush match the view
    // version.
    private String getNewBillFloatSubHtml(String fid, GETabletree getb, List<GETabletree> subgets) throws Exception {
        if (subgets == null || subgets.size() < 1) {
            return "";
        }

        JsonArray sobjs = getb.getFloatdocks().getAsJsonObject(fid).getAsJsonObject("content").getAsJsonArray("objs");
        if (sobjs == null || sobjs.size() < 1) {
            return "";
        }
        StringBuilder subhtml = new StringBuilder("");
        StringBuilder ulhtml = new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
        StringBuilder content = new StringBuilder("<div class='tab-content floatsubbill'>");

        int i = 0;
        boolean bActive = false;
        for (JsonElement o : sobjs) {
            JsonObject obj = o.getAsJsonObject();
            if (obj.get("otype").getAsString().equals("子表")) {
                for (GETabletree subge : subgets) {
                    String dbtn = subge.getDbtname();
                    if (dbtn.equals("") || dbtn.equals("null")) {
                        continue;
                    }
                    if (subge.getId().equals(obj.get("oid").getAsString())) {
                        if (subge.isSubAlonedisp()) {
                            if (i > 0) {
                                ulhtml.append("</ul>");
                                content.append("</div>");
                                subhtml.append("<div class='subtabs subtab" + i + " fadein'>");
                                subhtml.append(ulhtml);
                                subhtml.append(content);
                                subhtml.append("</div>");
                            }
                            bActive = false;
                            ulhtml = new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
                            content = new StringBuilder("<div class='tab-content floatsubbill'>");
                        }
                        String tmp1;
                        String tmp2;

                        if (subge.getPorder() > 0 && !bActive) {
                            tmp1 = "class='active'";
                            tmp2 = "in active";
                            bActive = true;
                        } else {
                            tmp1 = "";
                            tmp2 = "";
                        }
                        int tw = subge.getFieldsDisplayTotalWidth();
                        ulhtml.append("     <li role='presentation' " + tmp1 + "><a href='#" + dbtn + "tab"
                                + "' aria-controls='profile' role='tab' data-toggle='tab' data-dbtn='" + dbtn + "' class='"
                                + (subge.getPorder() < 1 ? "nodisplay" : "") + "'>"
                                + subge.getBiastitle() + "</a></li>");
                        if (subge.isSearchInTable()) {
                            content.append(getSearchfieldHtml(subge));
                        }
                        content.append("<div role='tabpanel' class='billsubs tab-pane fade " + tmp2 + "' id='" + dbtn + "tab" + "'>");
                        // New-bill tables carry no data-vtype attribute, unlike the view tables.
                        content.append("<table id='" + dbtn + "' data-dbtn='" + dbtn + "' data-tid='" + subge.getId()
                                + "' data-name='" + subge.getName()
                                + "' style='width:" + tw + "px;' class='table table-hover billsubtable table-striped' data-single-select='false' data-id-field=''>");
                        content.append("</table>");
                        content.append("</div>");
                        i++;
                    }
                }
            }
        }
        ulhtml.append("</ul>");
        content.append("</div>");
        subhtml.append("<div class='subtabs subtab" + i + " fadein'>");
        subhtml.append(ulhtml);
        subhtml.append(content);
        subhtml.append("</div>");
        return subhtml.toString();
    }

    // Editable form for one float panel of a new bill. Fields come from the table definition
    // through getField, because no bill exists yet. Inputs are prefilled from default values, and
    // fields are laid out rcols per row as on the view page.
    private String getNewBillFloatMainHtml(JdbcBase base, String fid, GETabletree getb) throws Exception {
        StringBuilder mainhtml = new StringBuilder("<div class='myfloatcaption'>");
        mainhtml.append("<form  class='form-horizontal mybillform' role='form'><fieldset>");
        JsonObject jcont = getb.getFloatdocks().getAsJsonObject(fid).getAsJsonObject("content");

        JsonArray mobjs = jcont.getAsJsonArray("objs");
        String rcols = "";
        if (jcont.has("rcols")) {
            rcols = jcont.get("rcols").getAsString();
        }
        rcols = rcols.isEmpty() ? "2" : rcols;

        int cols = Integer.parseInt(rcols);
        int ii = 1;
        // data-order numbers only visible input-like fields, in page order. Example: visible,
        // hidden, visible fields get 1, nothing and 2.
        int order = 1;
        // The table's change definitions, used to attach ce class names to fields that trigger
        // change functions.
        JsonObject jch = getb.getJchange();

        String tid = getb.getId();
        for (JsonElement o : mobjs) {
            JsonObject obj = o.getAsJsonObject();

            if (obj.get("otype").getAsString().equals("字段")) {
                Field fld = getb.getField(obj.get("oid").getAsString());

                // Readonly fields get a readonly attribute. Those that are neither text nor number
                // also get disabled. Example: a readonly checkbox is readonly and disabled, while
                // a readonly text input is only readonly.
                boolean isreadonly = fld.isReadonly();
                String placeholder = isreadonly ? "" : " placeholder='...' ";
                String readonly = isreadonly ? " readonly='readonly' " : " ";
                readonly = readonly + ((isreadonly && (!fld.isTextType() && !fld.isNumType())) ? " disabled='true' " : "");

                String display = (!fld.isSysField() && fld.isDisplay()) ? "" : "nodisplay";
                // Class names such as " ce3 " come from getChangeClass for every change entry that
                // lists this field under this table.
                String changeclass = getChangeClass(tid, fld, jch);
                // Required fields start with notnullinput. Branches below switch to notnullinput2
                // when a default value fills the field.
                String notnullclass = fld.isNotnull() ? "notnullinput" : "";
                String gs = "";
                String fdbn = fld.getDbfname();
                String fn = fld.getName();
                String ftitle = fld.getFieldtitle();
                String fm = fld.getModel();
                String fdv = fld.getDefaultval();
                String pu = fld.getPureType();
                String ftype = fld.getType();
                String style = fld.getMainFieldCellStyle();
                String cssclass = fld.getCssClass();
                // The field's CNC value from the table is passed to the image and attachment
                // editors below.
                String fcnc = getb.getCNC(fdbn);
                String colwidth = fld.getFieldColWidth();
                // A non-empty lock condition becomes a data-lock attribute in double quotes on the
                // field element.
                String lockcond = fld.getPfLockcond().trim();
                String layoutbr = fld.isLayoutbr() ? "<div class='layoutbr' style='clear:both;'></div>" : "";
                String tooltip = fld.getTooltip();
                if (!tooltip.isEmpty()) {
                    tooltip = " data-toggle='tooltip' data-placement='left' title='" + tooltip + "' ";
                }
                if (!lockcond.equals("")) {
                    lockcond = "data-lock=\"" + lockcond + "\"";
                }

                if (fm.equals("qbutton")) {
                    gs = "myinputgroup";
                } else if (fm.equals("button")) {
                    gs = "input-group";
                }

                if (ii == 1) {
                    mainhtml.append("<div class='row'>");
                }

                mainhtml.append(layoutbr);
                if (fld.isChartType()) {
                    mainhtml.append("<div id='" + fdbn + "' data-id='" + fdbn + "' data-name='" + fn + "' data-type='" + pu + "' class='" + cssclass + " picfile " + display + "' " + tooltip + ">" + ftitle + "</div>");
                } else if (fm.equals("rtext")) {
                    mainhtml.append("<div class='col-md-1 control-label fieldshadow " + fdbn + " " + display + "' " + tooltip + ">" + ftitle + "</div>");
                    mainhtml.append("<div class='col-md-" + colwidth + " " + display + "'>");
                    mainhtml.append("<div class='" + cssclass + " " + gs + "'>");
                    mainhtml.append("<div class='richtext " + notnullclass + " form-control t" + tid + " " + " billfield billmainfield " + changeclass
                            + "' id='" + fdbn + "' data-name='" + fn + "' data-type='" + fld.getPureType() + "' data-ftype='" + ftype + "' "
                            + " data-fmode='" + fm + "' data-tid='" + tid + "'  data-id='" + fdbn + "' data-editable='" + (!isreadonly)
                            + "' " + lockcond + " " + readonly + " " + style + ">" + ((fdv != null) ? fdv : "") + "</div>");
                    mainhtml.append("</div>");
                    mainhtml.append("</div>");
                } else if (fm.equals("radios") || fm.equals("selbox")) {
                    mainhtml.append("<div class='col-md-1 control-label fieldshadow " + fdbn + " " + display + "' " + tooltip + ">" + ftitle + "</div>");
                    mainhtml.append("<div class='col-sm-" + colwidth + " " + display + "'>");
                    mainhtml.append("<div class='" + cssclass + " " + gs + "'>");
                    String type = fm.equals("radios") ? "radio" : "checkbox";
                    mainhtml.append("<div class='t" + tid + " form-control billfield billmainfield " + fm + "' id='" + fdbn + "' data-fmode='" + fm + "' data-name='" + fn + "' data-type='" + pu + "' data-id='" + fdbn + "' " + lockcond + " " + style + tooltip + ">");
                    String[] ss = fld.getSelitems().split(" ");
                    for (String s1 : ss) {
                        String s = s1.trim();
                        if (!s.isEmpty()) {
                            String chk;
                            if ((" " + fdv + " ").contains(" " + s + " "))
                            {
                                chk = "<label style='color:red;'><input checked='checked'";
                            } else {
                                chk = "<label><input";
                            }
                            mainhtml.append(chk + " data-v='" + s + "' type='" + type + "' name='t" + tid + fdbn + "' />" + s + "</label>&nbsp;&nbsp;");
                        }
                    }
                    mainhtml.append("</div></div></div>");

                } else {

                    // A field with a data specification is rendered by getDataSpeciHtml even when
                    // its model is "button".
                    if (!fld.getDataspeci().equals("")) {
                        mainhtml.append(getDataSpeciHtml(base, getb, fld, "main", changeclass, lockcond));
                    } else if (fm.equals("button")) {
                        mainhtml.append("<div class='col-md-1 control-label fieldshadow " + fdbn + " " + display + "'>" + "" + "</div>");
                        mainhtml.append("<div class='col-sm-1 " + display + "'>");
                        mainhtml.append("<div class='" + cssclass + " " + gs + "' " + lockcond + ">");
                        mainhtml.append("<button class='btn btn-success' type='button'  onclick=\"execbtn('fieldbtn',this,'" + tid + fdbn + "','" + tid + "');\" " + style + tooltip + ">" + ftitle + "</button>");
                        mainhtml.append("</div>");
                        mainhtml.append("</div>");
                    } else {

                        mainhtml.append("<div class='col-md-1 control-label fieldshadow " + fdbn + " " + display + "' " + tooltip + ">" + ftitle + "</div>");
                        mainhtml.append("<div class='col-sm-" + colwidth + " " + display + "'>");
                        mainhtml.append("<div class='" + cssclass + " " + gs + "'>");
                        String vclass = "";

                        // Two switches build one element. The first opens the tag and writes
                        // type-specific attributes such as checked, value, type and onclick. The
                        // second adds the shared class, id and data attributes and closes the tag.
                        // Attachments are written completely in the first switch, and memo fields
                        // are closed with their text in the second.
                        switch (ftype) {
                            case "是否":
                                mainhtml.append("<input " + readonly + " ");
                                // A checkbox defaults to checked only when the default value is
                                // exactly the text "true".
                                if (fdv != null && fdv.equals("true")) {
                                    notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                    mainhtml.append(" checked='checked' ");
                                }
                                mainhtml.append(" type='checkbox' ");
                                break;
                            case "图片":
                                mainhtml.append("<input " + readonly + " ");
                                mainhtml.append(" data-tid='" + tid + "' data-cnc='" + fcnc + "' data-fid='" + fdbn + "' ");
                                vclass = "imgfield";
                                if (isreadonly) {
                                    mainhtml.append(" readonly='readonly' ");
                                    mainhtml.append(" onclick=\"showFieldImage('" + tid + "',-1,'" + fdbn + "','" + fn + "',false);\" ");
                                } else {
                                    // Editable images open showFieldImage in edit mode with the
                                    // CNC value and display model. Readonly images open it in view
                                    // mode only.
                                    mainhtml.append(" onclick=\"showFieldImage('" + tid + "',-1,'" + fdbn + "','" + fn + "',true,'','" + fcnc + "','" + fm + "');\"  style='background-size:contain;' ");
                                }
                                break;
                            case "附件":
                                String href = fld.getWebPath();
                                if (!href.isEmpty()) {
                                    href = " href='" + href + "' target='_blank' ";
                                } else {
                                    href = " href='javascript:;' ";
                                }
                                mainhtml.append("<div class='myinputgroup'><a class='" + notnullclass + " form-control t" + tid + " " + " attfield billfield billmainfield' id='" + fdbn + "' data-id='" + fdbn + "' data-name='" + fn + "' data-type='" + pu + "' data-ftype='" + ftype + "' " + lockcond + " " + style + " " + href + ">" + fld.getWebFileName() + "</a>");
                                if (isreadonly) {
                                    mainhtml.append("  ");
                                } else {
                                    mainhtml.append("<span class='myfieldspan myaddattbtn'><a title='编辑附件...' class='btn btn-default myfieldview' onclick=\"showFieldAttUpload('" + tid + "',-1,'" + fdbn + "','" + fn + "',true,'','" + fcnc + "','" + fm + "');\">+</a></span>");
                                }
                                mainhtml.append("</div>");
                                break;
                            case "备注":
                                mainhtml.append("<textarea " + readonly + " ");
                                // Memo fields open a textarea here. Its content and closing tag
                                // come from the second switch.
                                mainhtml.append(placeholder + SysDao.getDateTimeStr(fld.getType()) + (display.equals("") ? (" data-order='" + (order++) + "' ") : ""));
                                break;
                            case "时间":
                                mainhtml.append("<input " + readonly + " ");
                                if (fdv != null && !fdv.equals("")) {
                                    notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                    mainhtml.append(" value='" + escapeAttr(fdv) + "' ");
                                }
                                mainhtml.append(" type='time' ");
                                mainhtml.append(placeholder + SysDao.getDateTimeStr(fld.getType()) + (display.equals("") ? (" data-order='" + (order++) + "' ") : ""));
                                break;
                            default:
                                mainhtml.append("<input " + readonly + " ");
                                if (fdv != null && !fdv.equals("")) {
                                    notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                    mainhtml.append(" value='" + escapeAttr(fdv) + "' ");
                                }
                                mainhtml.append(" type='text' ");
                                mainhtml.append(placeholder + SysDao.getDateTimeStr(fld.getType()) + (display.equals("") ? (" data-order='" + (order++) + "' ") : ""));
                                break;
                        }

                        switch (ftype) {
                            case "备注":
                                String tv = "";
                                if (fdv != null && !fdv.equals("")) {
                                    notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                    tv += (fdv);
                                }
                                // A date or time picker class is added only for editable fields,
                                // and never for the "时间" type, which uses a native time input.
                                mainhtml.append(" class='" + notnullclass + " form-control t" + tid + " " + vclass + " billfield billmainfield " + changeclass + " "
                                        + (isreadonly ? "" : ftype.equals("时间") ? "" : SysDao.getDateTimeClass(fld.getType()))
                                        + "' id='" + fdbn + "' data-id='" + fdbn + "' data-name='" + fn + "' data-type='" + pu + "' data-ftype='" + ftype + "' spellcheck='false' "
                                        + lockcond + " " + style + tooltip + ">" + StringEscapeUtils.escapeHtml(tv) + "</textarea>");
                                break;
                            case "附件":
                                break;
                            default:
                                mainhtml.append(" class='" + notnullclass + " form-control t" + tid + " " + vclass + " billfield billmainfield " + changeclass + " "
                                        + (isreadonly ? "" : ftype.equals("时间") ? "" : SysDao.getDateTimeClass(fld.getType()))
                                        + "' id='" + fdbn + "' data-id='" + fdbn + "' data-name='" + fn + "' data-type='" + pu + "' data-ftype='" + ftype + "' "
                                        + lockcond + " " + style + tooltip + "/>");
                                break;
                        }
                        // qbutton fields get the trailing "..." button after the input.
                        if (fm.equals("qbutton")) {
                            mainhtml.append("<span class='myfieldspan'><button class='btn btn-default myfieldqbtn' type='button'  onclick=\"execbtn('fieldbtn',this,'" + tid + fdbn + "','" + tid + "');\" " + tooltip + ">...</button></span>");
                        }
                        mainhtml.append("</div>");
                        mainhtml.append("</div>");
                    }
                }

                // After cols fields the row div closes and the counter resets to 1.
                if (ii == cols) {
                    mainhtml.append("</div>");
                    ii = 1;
                } else {
                    ii++;
                }
            }

        }
        mainhtml.append("</fieldset></form></div>");
        return mainhtml.toString();
    }

    // Script for a new bill. The bill script is emitted at top level, then initBillAfter plus the
    // cid calls initBill in new mode with id '0' and no lock, fills fashion main data, shows the
    // container and initialises data specifications. It then configures every sub-table. Page-wide
    // setup and lastDo run last.
    private String getNewBillScript(JdbcBase base, String cid, GETabletree getb, List<GETabletree> subgets, User user) throws Exception {
        cid = jsIdent(cid);
        String billcss = getb.getBillCss();
        String billscript = getb.getBillscript();
        String tid = getb.getId();

        StringBuilder script = new StringBuilder("<script>");

        if(!billscript.equals("")){
            script.append(billscript);
        }

        //新建
        script.append("function initBillAfter").append(cid).append("(){");
        //属主CSS
        if(!billcss.equals("")){
            script.append("var billcss=\"").append(RegExp.EscapeJson(billcss)).append("\";");
            script.append("appendPageCSS(billcss,'").append(cid).append("');");
        }
        script.append("g_d.subs=[];initLastCount();initNotnullEvent();dockDraggable();initBill('new','").append(cid).append("','").append(tid).append("','0',false);fillFashionMaindata('").append(cid).append("');$('#").append(cid).append("').show();initDataSpeci();");
        //所有子表的属主JS
        if(subgets != null && !subgets.isEmpty()){
            for(GETabletree subge : subgets){
                String dbtn = subge.getDbtname();
                //子表ID
                String stid = subge.getId();
                // In a new bill every sub-table registers with searchintable:false, whatever its
                // setting.
                script.append("g_d.subs.push({dbtn:\"").append(dbtn).append("\",searchintable:false});addBtnPanel('").append(stid).append("');");
                // url is empty and refresh is hidden, so the tables request no server rows for a
                // bill that does not exist yet.
                script.append("$(\"#").append(dbtn).append("\").bootstrapTable({onSearch:function(text){mySearch(text);},onSort:function(n,o){mySort(n,o);},")
                    .append("toolbar:'#btn").append(stid).append("',")
                    .append(subge.isTreeEnable() || subge.isNopageable() ? "pagination:false," : "pagination:true,")
                    .append("showRefresh: false,").append(subge.isSearchable() && !subge.isSearchInTable() ? "search:true,":"search:false,")
                    .append("showFullscreen:true,offTree:true,pageList:[20,50,100,200000],pageSize:parseInt((getTableHeight('").append(dbtn).append("')-160)/35),")
                    .append("clickToSelect: false,striped:true,showToggle:true,")
                    .append(subge.isHtmlEscape() ? "escape:true," : "escape:false,")
                    .append("showColumns:true,showExport:true,exportTypes:['excel'],exportDataType: 'all',")
                    .append(subge.isHaveListfunc() ? "showFooter:true," : "")
                    .append("queryParams: function(param) {var pp={searchkey:\"\",apptoken:getAppToken(),appvid:getAppVid()};return pp;},url:\"\",method:'post',")
                    .append("contentType: 'application/x-www-form-urlencoded;charset=UTF-8',");
                if(!getb.getSubheight().isEmpty()){
                    script.append("height:getFixHeight(").append(getb.getSubheight()).append(",'").append(dbtn).append("'),");
                }
                if(subge.isTreeEnable()){
                    script.append("idField:'").append(subge.getTreeIdField()).append("'");
                    script.append(",treeShowField:'").append(subge.getTreeShowField()).append("'");
                    script.append(",parentIdField:'").append(subge.getTreeParentIdField()).append("'");
                    script.append(",onResetView:function(data){$(\"#").append(dbtn).append("\").treegrid({treeColumn:").append(subge.getTreeColumn()).append(1).append(",expanderExpandedClass: 'glyphicon glyphicon-triangle-bottom',expanderCollapsedClass: 'glyphicon glyphicon-triangle-right'});},");
                }

                script.append("rowStyle:subbillRowStyle").append(subge.getId()).append(",");
                script.append("onClickRow:myClickSubRow,");//点击行
                // Double-clicking a row opens it through viewSubBill with the sub-table id and row
                // data.
                script.append("onDblClickRow:function (row){");
                script.append("viewSubBill('").append(stid).append("',row);");
                script.append("},");//双击行
                script.append("onPostBody:function(data){myOnPostBody(data,'").append(stid).append("','").append(dbtn).append("',").append(subge.getEquMergeFlds()).append(");},");//表格加载完成或翻页完成
                script.append("columns: [");
                script.append(getSubTableBootstraptableColumns(base, subge, getb, user));
                script.append("]});");
                //计算排色
                script.append(subge.getRowStyleScript(base, "subbillRowStyle"+subge.getId()));
            }//子表循环
        }
        // Change events for the main form and sub tops are bound after all tables exist, then load
        // functions and main suits run, then myOnLoadSuccess in new mode with id '0'.
        script.append("initSubTblsResizable();initMainChangeEvents();initSubTopChangeEvents();initLoadfuncs();initMainSuits();myOnLoadSuccess(null,'new','").append(tid).append("','0');");

        //最后
        script.append("lastDo('','").append(cid).append("');");
        script.append("}");

        //字段的js动作
        script.append(getb.getMainFieldStyleScript(base));

        // This call sits after the closing brace of initBillAfter, so it runs as soon as the
        // script block is evaluated.
        if(!getb.isNoDisptools()){
            script.append("displayNav(true);");
        }
        script.append("</script>");

        return script.toString();
    }

    // Tab strips for sub-tables in the "subbill" dock of a new bill. It returns "" when there are
    // no sub-tables, no "subbill" dock or no objs. The alone-display split happens before the
    // table-name check, so a flagged sub-table without a table name still starts a new strip.
    private String getNewBillSubHtml(GETabletree getb, List<GETabletree> subgets) throws Exception {
        if(subgets == null || subgets.size() < 1){
            return "";
        }
        if(!getb.getFloatdocks().has("subbill")){
            return "";
        }
        JsonArray sobjs = getb.getFloatdocks().getAsJsonObject("subbill").getAsJsonObject("content").getAsJsonArray("objs");
        if(sobjs == null || sobjs.size() < 1){
            return "";
        }
        StringBuilder subhtml = new StringBuilder("");
        StringBuilder ulhtml = new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
        StringBuilder content = new StringBuilder("<div class='tab-content babygreenbg myusermargin'>");
        int i = 0;
        boolean bActive = false;
        for(JsonElement o : sobjs){
            JsonObject obj = o.getAsJsonObject();
            if(!obj.get("otype").getAsString().equals("子表")){
                continue;
            }
            for(GETabletree subge : subgets){

                if(!subge.getId().equals(obj.get("oid").getAsString())){
                    continue;//找子表
                }
                if(subge.isSubAlonedisp()){
                    if(i > 0){
                        //非第一个时，将前一个放在内容窗
                        ulhtml.append("</ul>");
                        content.append("</div>");
                        subhtml.append("<div class='subtabs subtab").append(i).append(" fadein'>");
                        subhtml.append(ulhtml);
                        subhtml.append(content);
                        subhtml.append("</div>");
                    }
                    //清理
                    bActive = false;
                    ulhtml = new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
                    content = new StringBuilder("<div class='tab-content babygreenbg myusermargin'>");
                }

                String subdbtn = subge.getDbtname();
                if(subdbtn.equals("") || subdbtn.equals("null")){
                    continue;//跳过表单
                }
                String tmp1 = "", tmp2 = "";
                if(subge.getPorder() > 0 && !bActive){
                    tmp1 = "class='active'";
                    tmp2 = "in active";
                    bActive = true;
                }
                int tw = subge.getFieldsDisplayTotalWidth();
                ulhtml.append("<li role='presentation' ").append(tmp1).append("><a href='#").append(subdbtn).append("tab")
                    .append("' aria-controls='profile' role='tab' data-toggle='tab' data-dbtn='").append(subdbtn).append("' class='").append(subge.getPorder() < 1 ? "nodisplay":"").append("'>")
                    .append(subge.getBiastitle()).append("</a></li>");
                //外搜索
                if(subge.isSearchInTable()){
                    content.append(getSearchfieldHtml(subge));
                }

                //内容窗口
                content.append("<div role='tabpanel' class='billsubs tab-pane fade ").append(tmp2).append("' id='")
                    .append(subdbtn).append("tab").append("'>");
                content.append("<table id='").append(subdbtn).append("' data-dbtn='").append(subdbtn)
                    .append("' data-tid='").append(subge.getId())
                    .append("' data-name='").append(subge.getName())
                    .append("' style='width:").append(tw).append("px;' class='table table-hover billsubtable table-striped' data-single-select='false' data-id-field=''>");
                content.append("</table>");
                content.append("</div>");
                i++;
            }
        }
        ulhtml.append("</ul>");
        content.append("</div>");
        subhtml.append("<div class='subtabs subtab").append(i).append(" fadein'>");
        subhtml.append(ulhtml);
        subhtml.append(content);
        subhtml.append("</div>");
        return subhtml.toString();
    }

    /**
     * 单据主表内容框架html
     */
    private String getNewBillMainHtml(JdbcBase base, GETabletree getb, User user) throws Exception {
        // Header bar and main form for a new bill. Fields come from the table definition in the
        // "mainbill" dock's order, each as a label cell and an editable input prefilled from its
        // default value. The header matches the view page.
        String tid = getb.getId();
        StringBuilder mainhtml = new StringBuilder("<div class='caption'>");
        mainhtml.append("<div class='row billbtnbar ").append(base.getNavStyle()).append("'>");
        //保存按钮
        mainhtml.append("<div class='savebtn'>");
        mainhtml.append("<div class='btn-toolbar' role='toolbar' aria-label='...'>");
        mainhtml.append("<div id='mybillbtn' class='btn-group mybillbtns' role='group' aria-label='...'></div>");
        mainhtml.append("</div>");
        mainhtml.append("</div>");
        //工具按钮droptool
        mainhtml.append("<div class='col-sm-8 col-md-8 col-lg-8 toolbtns'>");
        mainhtml.append("<div id='btn").append(tid).append("' class='btn-toolbar' role='toolbar' aria-label='...'></div>");
        mainhtml.append("</div>");
        //返回按钮+标题+流程图标
        mainhtml.append("<div class='col-md-3 col-lg-3 billtitle pull-right'>");
        mainhtml.append("<a href='gebills.html?tid=").append(tid).append("&title=").append(URLEncoder.encode(URLEncoder.encode(getb.getBiastitle(), "utf-8"), "utf-8")).append("' target='_blank' title='点击转到目录页'>⇱&nbsp;");
        mainhtml.append(getb.getBiastitle()).append("</a>");
        if (user != null && (user.isAdministrator(base) || user.isDeveloper(base)) && base.isGETable()) {
            mainhtml.append("&nbsp;<a href='getdesign.html?tid=").append(tid).append("' target='_blank'><img src='").append(getb.getGETicon()).append("' alt='‣‣' width='34' height='34'></img></a>&nbsp;");
        } else {
            mainhtml.append("&nbsp;<img src='").append(getb.getGETicon()).append("' alt='‣‣' width='34' height='34'></img>&nbsp;");
        }
        mainhtml.append("</div>");
        mainhtml.append("</div>");
        //----------------------------------------------------------------------
        mainhtml.append("<form class='form-horizontal mybillform' role='form'><fieldset>");
        //1.主字段
        JsonArray mobjs = getb.getFloatdocks().getAsJsonObject("mainbill").getAsJsonObject("content").getAsJsonArray("objs");
        // Change definitions and the data-order counter are shared by all main fields of the form.
        JsonObject jch = getb.getJchange();
        int order = 1;
        for (JsonElement o : mobjs) {
            JsonObject obj = o.getAsJsonObject();
            if (obj.get("otype").getAsString().equals("字段")) {
                Field fld = getb.getField(obj.get("oid").getAsString());
                fld.AnalyContent();
                boolean isreadonly = fld.isReadonly();
                String placeholder = (isreadonly ? "" : " placeholder='...' ");//字段有占位符
                String readonly = (isreadonly ? " readonly='readonly' " : " ");
                // Readonly fields that are neither text nor number are also disabled, so a
                // readonly checkbox or image cannot be changed.
                readonly += (isreadonly && !fld.isTextType() && !fld.isNumType() ? " disabled='true' " : "");
                String display = !fld.isSysField() && fld.isDisplay() ? "" : "nodisplay";//系统字段不显示
                String changeclass = getChangeClass(tid, fld, jch);
                String notnullclass = fld.isNotnull() ? "notnullinput" : "";
                String gs = "";
                String fdbn = fld.getDbfname();
                String fn = fld.getName();
                String ftype = fld.getType();
                String ftitle = fld.getFieldtitle();
                String fdv = fld.getDefaultval();
                String fm = fld.getModel();
                String pt = fld.getPureType();
                String fcnc = getb.getCNC(fdbn);
                String lockcond = fld.getPfLockcond().trim();
                String style = fld.getMainFieldCellStyle();
                String cssclass = fld.getCssClass();
                String colwidth = fld.getFieldColWidth();
                String layoutbr = (fld.isLayoutbr() ? "<div class='layoutbr' style='clear:both;'></div>" : "");
                String tooltip = fld.getTooltip();
                if (!tooltip.isEmpty()) {
                    tooltip = " data-toggle='tooltip' data-placement='left' title='" + tooltip + "' ";
                }
                if (!lockcond.equals("")) {
                    lockcond = "data-lock=\"" + lockcond + "\"";
                }
                //特殊域名
                if (fm.equals("qbutton")) {
                    gs = "myinputgroup";
                } else if (fm.equals("button")) {
                    gs = "input-group";
                }
                //组装
                mainhtml.append(layoutbr);//在该字段前换行
                // Branch order: chart, rich text, radios or selbox, then a labelled input when
                // there is no data specification and the model is not button. After that come the
                // data specification and finally the button. A button-model field with a data
                // specification is therefore rendered by getDataSpeciHtml.
                if (fld.isChartType()) {//图形类型
                    mainhtml.append("<div id='").append(fdbn)
                            .append("' data-id='").append(fdbn)
                            .append("' data-name='").append(fn)
                            .append("' data-type='").append(pt)
                            .append("' class='")
                            .append(cssclass)
                            .append(" picfile ")
                            .append(display)
                            .append("' ")
                            .append(tooltip)
                            .append(">")
                            .append(ftitle)
                            .append("</div>");
                } else if (fm.equals("rtext")) {//RichText富文本 
                    //1.标题
                    mainhtml.append("<div class='col-md-1 control-label fieldshadow ")
                            .append(fdbn)
                            .append(" ")
                            .append(display)
                            .append("' ")
                            .append(tooltip)
                            .append(">")
                            .append(ftitle)
                            .append("</div>");
                    //2.Rtext
                    mainhtml.append("<div class='col-md-").append(colwidth).append(" ").append(display).append("'>");
                    //label增加特殊样式
                    mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                    // The rich text div carries data-editable, true when the field is not
                    // readonly. Its content is the default value as markup.
                    mainhtml.append("<div class='richtext ")
                            .append(notnullclass)
                            .append(" form-control ")
                            .append("t").append(tid).append(" ")
                            .append(" billfield billmainfield ")
                            .append(changeclass)
                            .append("' id='").append(fdbn)
                            .append("' data-name='").append(fn)
                            .append("' data-type='").append(pt)
                            .append("' data-ftype='").append(ftype)
                            .append("' ")
                            .append(" data-fmode='").append(fm)
                            .append("' data-tid='").append(tid).append("' ")//所属表ID
                            .append(" data-id='").append(fdbn).append("' ")//无实际用处,为扩展兼容
                            .append(lockcond)
                            .append(" data-editable='").append(!isreadonly).append("' ")
                            .append(readonly).append(" ")
                            .append(style)
                            .append(">")//输入标签开始
                            .append(fdv != null ? fdv : "")//输入标签表示
                            .append("</div>");//输入标签结束
                    mainhtml.append("</div>");
                    mainhtml.append("</div>");
                } else if (fm.equals("radios") || fm.equals("selbox")) {//1行完成:选项框;列表框
                    // On a new bill, radio and checkbox items stay enabled. Defaults are
                    // pre-checked by whole-word match against the default value.
                    mainhtml.append("<div class='col-md-1 control-label fieldshadow ")
                            .append(fdbn)
                            .append(" ")
                            .append(display)
                            .append("'>")
                            .append(ftitle)
                            .append("</div>");
                    mainhtml.append("<div class='col-md-").append(colwidth).append(" ")
                            .append(display).append("'>");
                    mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");//label增加特殊样式
                    String type = (fm.equals("radios") ? "radio" : "checkbox");
                    //1.0	数据标签开始
                    mainhtml.append("<div class='t").append(tid).append(" form-control ")
                            .append("billfield billmainfield ").append(fm).append("' ")
                            .append("id='").append(fdbn)
                            .append("' data-fmode='").append(fm)
                            .append("' data-name='").append(fn)
                            .append("' data-type='").append(pt)
                            .append("' data-id='").append(fdbn).append("' ")//无实际用处,为扩展兼容
                            .append(lockcond)
                            .append(" ").append(style).append(tooltip).append(">");
                    ////数据标签表示
                    String[] ss = fld.getSelitems().split(" ");
                    for (String s1 : ss) {
                        String s = s1.trim();
                        if (!s.isEmpty()) {
                            String chk;
                            if ((" " + fdv + " ").contains(" " + s + " ")) {
                                chk = "<label style='color:red;'><input checked='checked'";
                            } else {
                                chk = "<label><input";
                            }
                            mainhtml.append(chk).append(" data-v='").append(s)
                                    .append("' type='").append(type).append("' name='t").append(tid)
                                    .append(fdbn).append("' />").append(s).append("</label>&nbsp;&nbsp;");
                        }
                    }
                    ////数据标签结束
                    mainhtml.append("</div></div></div>");
                } else if (fld.getDataspeci().equals("") && !fm.equals("button")) {//1行2组件：1.标题label 2.正文输入组件
                    //标题+组件
                    mainhtml.append("<div class='col-md-1 control-label fieldshadow ")
                            .append(fdbn)
                            .append(" ")
                            .append(display)
                            .append("' ")
                            .append(tooltip)
                            .append(">")
                            .append(ftitle)
                            .append("</div>");
                    mainhtml.append("<div class='col-md-").append(colwidth).append(" ").append(display).append("'>");
                    mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");//label增加特殊样式

                    String vclass = "";
                    // First switch: opens the element and writes type-specific attributes. The
                    // second switch below completes it.
                    switch (ftype) {
                        case "是否":
                            //1.0	复选框开始
                            mainhtml.append("<input ").append(readonly).append(" ");
                            // A checkbox is pre-checked only for the default text "true", and a
                            // checked required field switches to notnullinput2.
                            if (fdv != null && fdv.equals("true")) {
                                notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                mainhtml.append(" checked='checked' ");
                            }
                            mainhtml.append(" type='checkbox' ");
                            break;
                        case "图片":
                            //1.0	输入标签开始
                            mainhtml.append("<input ").append(readonly).append(" ");
                            vclass = "imgfield";
                            mainhtml.append(" data-tid='").append(tid).append("' ")
                                    .append("data-cnc='").append(fcnc).append("' ")
                                    .append("data-fid='").append(fdbn).append("' ");
                            if (isreadonly) {
                                mainhtml.append(" readonly='readonly' ");
                                mainhtml.append(" onclick=\"showFieldImage('").append(tid).append("',-1,'")
                                        .append(fdbn).append("','").append(fn).append("',false);\" ");
                            } else {
                                mainhtml.append(" onclick=\"showFieldImage('").append(tid).append("',-1,'")
                                        .append(fdbn).append("','").append(fn).append("',true,'','")
                                        .append(fcnc).append("','").append(fm).append("');\" ")
                                        .append(" style='background-size:contain;' ");
                            }
                            break;
                        case "附件":
                            // An attachment link with no web path uses href='javascript:;'. The
                            // "+" upload control appears only when the field is editable.
                            String href = fld.getWebPath();
                            if (!href.isEmpty()) {
                                href = " href='" + href + "' target='_blank' ";
                            } else {
                                href = " href='javascript:;' ";
                            }
                            //1.0	附件开始
                            mainhtml.append("<div class='myinputgroup'>")
                                    .append("<a class='")
                                    .append(notnullclass).append(" ")
                                    .append("form-control ")
                                    .append("t").append(tid)
                                    .append(" attfield billfield billmainfield")
                                    .append("' id='").append(fdbn)
                                    .append("' data-id='").append(fdbn)
                                    .append("' data-name='").append(fn)
                                    .append("' data-type='").append(pt)
                                    .append("' data-ftype='").append(ftype).append("' ")
                                    .append(lockcond).append(" ").append(style).append(" ")
                                    .append(href).append(">").append(fld.getWebFileName()).append("</a>");
                            if (isreadonly) {
                                mainhtml.append(" ");
                            } else {
                                mainhtml.append("<span class='myfieldspan myaddattbtn'><a title='编辑附件...' class='btn btn-default myfieldview' onclick=\"showFieldAttUpload('")
                                        .append(tid).append("',-1,'")
                                        .append(fdbn).append("','").append(fn).append("',true,'','")
                                        .append(fcnc).append("','").append(fm).append("');\">+</a></span>");
                            }
                            //3.0	附件结束
                            mainhtml.append("</div>");
                            break;
                        case "备注":
                            //1.0	备注开始
                            mainhtml.append("<textarea ").append(readonly).append(" ");
                            mainhtml.append(" type='text' ")
                                    .append(placeholder)
                                    .append(SysDao.getDateTimeStr(fld.getType()))
                                    .append((display.equals("") ? " data-order='" + (order++) + "' " : ""));
                            break;
                        case "时间":
                            //1.0	输入标签开始
                            mainhtml.append("<input ").append(readonly).append(" ");
                            if (fdv != null && !fdv.equals("")) {
                                notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                mainhtml.append(" value='").append(escapeAttr(fdv)).append("' ");
                            }
                            mainhtml.append(" type='time' ")
                                    .append(placeholder)
                                    .append(SysDao.getDateTimeStr(fld.getType()))
                                    .append((display.equals("") ? " data-order='" + (order++) + "' " : ""));
                            break;
                        default:
                            //1.0	输入标签开始
                            mainhtml.append("<input ").append(readonly).append(" ");
                            if (fdv != null && !fdv.equals("")) {
                                notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                mainhtml.append(" value='").append(escapeAttr(fdv)).append("' ");
                            }
                            mainhtml.append(" type='text' ")
                                    .append(placeholder)
                                    .append(SysDao.getDateTimeStr(fld.getType()))
                                    .append((display.equals("") ? " data-order='" + (order++) + "' " : ""));
                            break;
                    }
                    //字段的后缀类型
                    switch (ftype) {
                        // Second switch: attachments were completed above. Memo fields get their
                        // class, id and data attributes, then their escaped default text and the
                        // closing textarea tag.
                        case "附件":
                            break;
                        case "备注":
                            String tv = "";
                            if (fdv != null && !fdv.equals("")) {
                                notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                tv += fdv;
                            }
                            mainhtml.append(" class='")
                                    .append(notnullclass).append(" ")
                                    .append("form-control ")
                                    .append("t").append(tid).append(" ")
                                    .append(vclass)
                                    .append(" billfield billmainfield ")
                                    .append(changeclass).append(" ")
                                    .append(isreadonly ? "" : SysDao.getDateTimeClass(fld.getType()))
                                    .append("' id='").append(fdbn)
                                    .append("' data-id='").append(fdbn)
                                    .append("' data-name='").append(fn)
                                    .append("' data-type='").append(pt)
                                    .append("' data-ftype='").append(ftype).append("' ")
                                    .append("spellcheck='false' ")//关闭拼写检查
                                    .append(lockcond).append(" ").append(style).append(tooltip)
                                    .append(">")//输入标签开始
                                    .append(StringEscapeUtils.escapeHtml(tv))//输入标签表示
                                    .append("</textarea>");//输入标签结束
                            break;
                        default:
                            // Other types close as self-closing inputs. Date picker classes are
                            // added only for editable fields and never for "时间".
                            mainhtml.append(" class='")
                                    .append(notnullclass).append(" ")
                                    .append("form-control ")
                                    .append("t").append(tid).append(" ")
                                    .append(vclass)
                                    .append(" billfield billmainfield ")
                                    .append(changeclass).append(" ")
                                    .append(isreadonly ? "" : (ftype.equals("时间") ? "" : SysDao.getDateTimeClass(fld.getType())))
                                    .append("' id='").append(fdbn)
                                    .append("' data-id='").append(fdbn)
                                    .append("' data-name='").append(fn)
                                    .append("' data-type='").append(pt)
                                    .append("' data-ftype='").append(ftype).append("' ")
                                    .append(lockcond).append(" ").append(style).append(tooltip)
                                    .append("/>");//输入标签结束
                            break;
                    }
                    //组件的尾部需要有些附加特征组件
                    if (fm.equals("qbutton")) {
                        mainhtml.append("<span class='myfieldspan'><button class='btn btn-default myfieldqbtn' type='button'  onclick=\"execbtn('fieldbtn',this,'")
                                .append(tid).append(fdbn).append("','").append(tid).append("');\" ").append(tooltip).append(">...</button></span>");
                    }
                    mainhtml.append("</div>");
                    mainhtml.append("</div>");
                } else if (!fld.getDataspeci().equals("")) {//特殊值
                    String dv = getDataSpeciHtml(base, getb, fld, "main", changeclass, lockcond);
                    mainhtml.append(dv);
                } else if (fm.equals("button")) {//按钮字段
                    mainhtml.append("<div class='col-md-1 control-label fieldshadow ")
                            .append(fdbn)
                            .append(" ")
                            .append(display)
                            .append("'></div>");
                    mainhtml.append("<div class='col-md-1 ").append(display).append("'>");
                    mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("' ")
                            .append(lockcond).append(">");
                    mainhtml.append("<button class='btn btn-success' type='button'  onclick=\"execbtn('fieldbtn',this,'")
                            .append(tid).append(fdbn).append("','").append(tid).append("');\" ").append(style).append(tooltip).append(">").append(ftitle).append("</button>");
                    mainhtml.append("</div>");
                    mainhtml.append("</div>");
                }
            }
        }
        mainhtml.append("</fieldset></form></div>");
        return mainhtml.toString();

    }

    /**
     * 编辑单据
     */
    private String getEditBillHtml(JdbcBase base, String cid, GETabletree getb, String bid, String fashionid, User user, boolean bEditable) throws Exception {
        // Edit page for an existing bill. A missing bill gives an empty body. Fashion ids are
        // tried first, explicit then the table's. The editable layout is used only when bEditable
        // is true and the bill is not locked; otherwise the bill is shown through the read-only
        // view layout.
        GEBill geb = GEBillDao.getBillByid(base, getb, bid, user);
        if (geb == null) {
            return "";
        }
        if (fashionid != null && !fashionid.equals("")) {
            return getFashionBillHtml("edit", cid, getb, geb.getId(), fashionid, false);
        } else if (!getb.getFashionID().equals("")) {
            return getFashionBillHtml("edit", cid, getb, geb.getId(), getb.getFashionID(), false);
        } else if (bEditable && !geb.isLocked()) {//可编辑&&单据未经过审核
            // Same initialisation order as the view page, including the attachment dock, because
            // edit pages can show and upload attachments.
            List<GETabletree> subgets = getb.getSubgets();
            initGETs(base, subgets, null, null);//初始化所有子表
            getb.initMainBillFloatDock();
            getb.initSubBillFloatDock(subgets);
            getb.initAttachementFloatDock();
            StringBuilder html = new StringBuilder("<div class='container'><div class='row billmainbg' >");//单据构建
            //构建过程
            html.append(getEditBillMainHtml(base, getb, geb, user));
            html.append(getEditBillSubHtml(getb, subgets));
            // Main-area attachments are wrapped in a div whose class includes att plus the bill
            // id, and come with upload and delete controls when editable.
            if (getb.isAttachementenable() && getb.getAttFloatId().equals("mainbill")) {
                html.append("<div class='mybillatt att").append(bid).append("'>");
                html.append(getAttachements(base, getb, geb, user, bEditable));
                html.append("</div>");
            }
            html.append("</div>");//end:billmainbg
            //5.浮动容器
            html.append(getEditBillFloatDocks(base, getb, geb, subgets, user, bEditable));
            html.append("</div>");//end:container
            //6.追加内联js
            html.append(getEditBillScript(base, cid, getb, geb, subgets, user));
            //7.修改类response
            html.append(getChangeJsCode(getb));
            //计算&改动&流程加载
            html.append(getLoadfuncsJsCode(getb, "AsEdit"));
            //保存功能
            html.append(getSavefuncsJsCode(cid, getb));
            return html.toString();
        } else {//不可编辑|| 单据已锁定:用查看方式显示
            // Passing null as fashion id sends getViewBillHtml2 to the table fashion check, and
            // then to the generic view layout.
            return getViewBillHtml2(base, cid, getb, geb, null, user);
        }
    }

    // Float panels for the edit page, followed by the dock bar.
    private String getEditBillFloatDocks(JdbcBase base, GETabletree getb, GEBill geb, List<GETabletree> subgets, User user, boolean bEditable) throws Exception {
        StringBuilder html = new StringBuilder("");
        html.append(getEditBillFloats(base, getb, geb, subgets, user, bEditable));//其他floats
        html.append(getBillDocksHtml(base, getb, user));
        return html.toString();
    }

    // Same panel frame as the view page, but holding editable inputs, with editable attachments
    // where the panel hosts them.
    private String getEditBillFloats(JdbcBase base, GETabletree getb, GEBill geb, List<GETabletree> subgets, User user, boolean bEditable) throws Exception {
        StringBuilder html = new StringBuilder("");
        JsonObject jo = getb.getFloatdocks();
        int c = 0;
        for (Object o : jo.keySet()) {
            String fid = o.toString();
            if (!fid.equals("mainbill") && !fid.equals("subbill")) {
                JsonObject content = jo.getAsJsonObject(fid).getAsJsonObject("content");
                // Visibility test: when pfshowcond exists, only it is evaluated. Otherwise
                // showcond is evaluated when present. A panel with neither is always shown.
                // Example: pfshowcond false drops the panel even if showcond would be true.
                String top = "", left = "";
                //单据的动态显示
                if (content.has("pfshowcond") ? (!geb.conditionIsTrue(content.get("pfshowcond").getAsString(), getb, user, base)) : (content.has("showcond") && !geb.conditionIsTrue(content.get("showcond").getAsString(), getb, user, base))) {
                    continue;
                }
                boolean disp = true;
                if (content.has("display")) {
                    disp = content.get("display").getAsBoolean();
                }
                if (content.has("sttop")) {
                    top = content.get("sttop").getAsString().trim();
                    if (!top.equals("") && !top.contains("%") && !top.contains("px")) {
                        top = top + "px";
                    }
                }
                if (content.has("stleft")) {
                    left = content.get("stleft").getAsString().trim();
                    if (!left.equals("") && !left.contains("%") && !left.contains("px")) {
                        left = left + "px";
                    }
                }
                html.append("<div class='floatdock' id='").append(fid).append("' style='")
                        .append(top.equals("") ? "" : "top:" + top + ";")
                        .append(left.equals("") ? "" : "left:" + left + ";").append(" ")
                        .append(top.equals("") && left.equals("") ? "right:" + (12 + (c++)) + "%;bottom:" + (10 * (c++)) + "px;" : "")
                        .append(";").append((!disp ? "display:none;" : "")).append("'>");
                html.append("<div class='row'>");//顶部
                html.append("<div class='floatdocktlresize'></div>"); //拖拽更改大小
                html.append("<div class='col-xs-10 col-md-10 col-lg-10 floatdockdrag'></div>");//拖拽移动
                html.append("<div class='floatdockmin' data-toggle='tooltip' data-placement='left' title='")
                        .append(myString.nodisplay()).append(content.get("title").getAsString()).append("'>-</div>")//最小化窗口
                        .append("</div>");//f:row
                html.append("<div id='btn").append(fid).append("' class='btn-toolbar myfloatbtns' role='toolbar' aria-label='...'></div>");//按钮工具条
                //content                
                html.append("<div class='row floatdockinner'><div>");//main:row
                //1.主单据
                html.append(getEditBillFloatMainHtml(base, fid, getb, geb));
                //2.附件:如果附件浮动于该容器
                if (getb.isAttachementenable() && getb.getAttFloatId().equals(fid)) {
                    html.append("<div class='mybillatt att").append(geb.getId()).append("'>");
                    html.append(getAttachements(base, getb, geb, user, bEditable));
                    html.append("</div>");
                }
                //3.子类
                html.append(getEditBillFloatSubHtml(fid, getb, subgets));
                //4.内容结束
                html.append("</div></div>");//floatdockinner
                //表框
                html.append("<div class='row' style='margin-right:-5px;'><div class='floatdocktitle pull-right floatdockrbresize'>")
                        .append(content.get("title").getAsString())
                        .append("</div></div>");//rightbottom
                html.append("</div>");//end:floatdock
            }
        }
        return html.toString();
    }

    private static String escapeAttr(Object v) {
        // Unlike escapeValue, a null argument is escaped as the text "null". Calls with a String
        // argument resolve to the escapeAttr(String) overload, which returns null instead.
        return StringEscapeUtils.escapeHtml(String.valueOf(v)).replace("'", "&#39;");
    }

    // Sub-table tabs inside a float panel of the edit page. The alone-display split happens before
    // the table-name check, as in the new-bill main tabs.
    private String getEditBillFloatSubHtml(String fid, GETabletree getb, List<GETabletree> subgets) throws Exception {
        if(subgets==null||subgets.size()<1)return "";
        JsonArray sobjs=getb.getFloatdocks().getAsJsonObject(fid).getAsJsonObject("content").getAsJsonArray("objs");
        if(sobjs==null||sobjs.size()<1)return "";
        StringBuilder subhtml=new StringBuilder("");
        StringBuilder ulhtml=new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
        StringBuilder content=new StringBuilder("<div class='tab-content floatsubbill'>");
        int i=0;
        boolean bActive=false;
        for (JsonElement o:sobjs){
            JsonObject obj=o.getAsJsonObject();
            if(!obj.get("otype").getAsString().equals("子表"))continue;
            for(GETabletree subge:subgets){
                if(!subge.getId().equals(obj.get("oid").getAsString()))continue;
                //查询字段显示的子表，分隔成一组表格
                if(subge.isSubAlonedisp()){
                    if(i>0){
                        ulhtml.append("</ul>");
                        content.append("</div>");
                        subhtml.append("<div class='subtabs subtab").append(i).append(" fadein'>");
                        subhtml.append(ulhtml);
                        subhtml.append(content);
                        subhtml.append("</div>");
                    }
                    bActive=false;
                    ulhtml=new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
                    content=new StringBuilder("<div class='tab-content floatsubbill'>");
                }
                String subdbtn=subge.getDbtname();
                if(subdbtn.equals("")||subdbtn.equals("null")){
                    continue;
                }
                String tmp1, tmp2;
                if (subge.getPorder() > 0&&!bActive) {
                    tmp1 = "class='active'";
                    tmp2 = "in active";
                    bActive=true;
                } else {
                    tmp1 = "";
                    tmp2 = "";
                }
                int tw=subge.getFieldsDisplayTotalWidth();
                ulhtml.append("<li role='presentation' ").append(tmp1).append("><a href='#").append(subdbtn).append("tab").append("' "
                        + "aria-controls='profile' role='tab' data-toggle='tab' data-dbtn='").append(subdbtn).append("' "
                        + "class='").append((subge.getPorder()<1)?"nodisplay":"").append("'>");
                ulhtml.append(subge.getBiastitle()).append("</a></li>");
                //判断是否需要搜索字段
                if (subge.isSearchInTable()) {
                    content.append(getSearchfieldHtml(subge));
                }
                content.append("<div role='tabpanel' class='billsubs tab-pane fade ").append(tmp2).append("' id='").append(subdbtn).append("tab").append("'>");
                content.append("<table id='").append(subdbtn).append("' data-dbtn='").append(subdbtn).append("' data-tid='")
                    .append(subge.getId())
                    .append("' data-name='").append(subge.getName()).append("' style='width:").append(tw);
                content.append("px;' class='table table-hover billsubtable table-striped' data-single-select='false' data-id-field=''>");
                content.append("</table>");
                content.append("</div>");
                i++;
            }
        }
        ulhtml.append("</ul>");
        content.append("</div>");
        subhtml.append("<div class='subtabs subtab").append(i).append(" fadein'>");
        subhtml.append(ulhtml);
        subhtml.append(content);
        subhtml.append("</div>");
        return subhtml.toString();
    }

    /**
     * 浮动页：主单数据录入
     * @throws java.lang.Exception
     */
    private String getEditBillFloatMainHtml(JdbcBase base, String fid,GETabletree getb,GEBill geb) throws Exception{
        // Editable form for one float panel of an existing bill. Fields are matched by database
        // field name against the bill's fields. Inputs are filled from stored values, and fields
        // are laid out rcols per row.
        StringBuilder mainhtml=new StringBuilder("<div class='myfloatcaption'>");
        mainhtml.append("<form  class='form-horizontal mybillform' role='form'><fieldset>");
        JsonObject jcont=getb.getFloatdocks().getAsJsonObject(fid).getAsJsonObject("content");
        JsonArray mobjs=jcont.getAsJsonArray("objs");
        String rcols="";
        if(jcont.has("rcols"))rcols=jcont.get("rcols").getAsString();
        rcols=rcols.isEmpty()?"2":rcols;
        int cols=Integer.parseInt(rcols);
        int ii=1;
        String tid=getb.getId();//主表编号
        JsonObject jch=getb.getJchange();
        int order=1;
        for(JsonElement o:mobjs){
            JsonObject obj=o.getAsJsonObject();
            if(!obj.get("otype").getAsString().equals("字段"))continue;
            for(Field fld:geb.getFields()){
                String fdbn=fld.getDbfname();
                String fn=fld.getName();
                String ftype=fld.getType();
                String ftitle=fld.getFieldtitle();
                if(!fdbn.equals(obj.get("oid").getAsString()))continue;
                fld.AnalyContent();
                boolean isreadonly=fld.isReadonly();
                String placeholder=isreadonly?"":" placeholder='...' ";
                String readonly=isreadonly?" readonly='readonly' ":" ";
                readonly+=isreadonly&&!fld.isTextType()&&!fld.isNumType()?" disabled='true' ":"";
                //如果字段是系统字段，默认不显示
                String display=fld.isSysField()?"nodisplay":(fld.isDisplay()?"":"nodisplay");
                // Change class names for fields listed by change definitions of this table.
                String changeclass=getChangeClass(tid, fld, jch);
                String notnullclass=fld.isNotnull()?"notnullinput":"";
                String gs="";
                String fm=fld.getModel();
                String pt=fld.getPureType();
                Object v=fld.getValue();
                //字段输入条件表达式
                String lockcond=fld.getPfLockcond().trim();
                String style=fld.getMainFieldCellStyle();
                String fd=fld.getDecimal();
                String fcnc=getb.getCNC(fdbn);
                String cssclass=fld.getCssClass();
                String colwidth=fld.getFieldColWidth();//字段长度
                String layoutbr=fld.isLayoutbr()?"<div class='layoutbr' style='clear:both;'></div>":"";
                String tooltip=fld.getTooltip();
                if(!tooltip.isEmpty()){
                    tooltip=" data-toggle='tooltip' data-placement='left' title='"+tooltip+"' ";
                }
                if (!lockcond.equals("")) {
                    lockcond = "data-lock=\"" + lockcond + "\"";
                }
                if (fm.equals("qbutton")) {
                    gs = "myinputgroup";
                } else if (fm.equals("button")) {
                    gs = "input-group";
                }
                if (ii == 1) {
                    mainhtml.append("<div class='row'>");
                }
                mainhtml.append(layoutbr);
                if (fld.isChartType()) {
                    //图形
                    mainhtml.append("<div id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' "
                            + " class='").append(cssclass).append(" picfile ").append(display).append("' ")
                            .append(tooltip)
                            .append(">").append(ftitle).append("</div>");
                } else if (fm.equals("rtext")) {
                    mainhtml.append("<div class='col-md-1 control-label fieldshadow ").append(fdbn).append(" ").append(display + "' ").append(tooltip).append(">");
                    mainhtml.append(ftitle).append("</div>");
                    mainhtml.append("<div class='col-md-").append(colwidth).append(" ").append(display).append("'>");
                    mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                    mainhtml.append("<div class='richtext ").append(notnullclass).append(" form-control t").append(tid).append(" ")
                            .append(" billfield billmainfield ").append(changeclass)
                            .append("' id='").append(fdbn).append("' data-name='")
                            .append(fn).append("' data-type='").append(fld.getPureType()).append("' data-ftype='").append(ftype).append("' ")
                            .append(" data-fmode='").append(fm).append("' data-tid='").append(tid)
                            .append("'  data-id='").append(fdbn).append("' ")
                            .append(lockcond).append(" data-editable='").append(!isreadonly).append("' ")
                            .append(readonly).append(" ").append(style).append(">");
                    mainhtml.append(v!=null?v:"");
                    mainhtml.append("</div>");
                    mainhtml.append("</div>");
                    mainhtml.append("</div>");
                } else if (fm.equals("radios") || fm.equals("selbox")) {
                    mainhtml.append("<div class='col-md-1 control-label fieldshadow ").append(fdbn).append(" ").append(display).append("' ").append(tooltip).append(">");
                    mainhtml.append(ftitle).append("</div>");
                    mainhtml.append("<div class='col-sm-").append(colwidth).append(" ").append(display).append("'>");
                    mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                    String type = fm.equals("radios") ? "radio" : "checkbox";
                    mainhtml.append("<div class='t").append(tid).append(" form-control billfield billmainfield ").append(fm);
                    mainhtml.append("' id='").append(fdbn).append("' data-fmode='").append(fm).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' data-id='").append(fdbn).append("' ").append(lockcond).append(" ").append(style).append(">");
                    String[] ss = fld.getSelitems().split(" ");
                    for (String s1:ss) {
                        String s=s1.trim();
                        if (s.isEmpty()) {
                            continue;
                        }
                        String chk;
                        if ((" " + v + " ").contains(" " + s + " ")) {
                            chk = "<label style='color:red;'><input checked='checked'";
                        } else {
                            chk = "<label><input";
                        }
                        mainhtml.append(chk).append(" data-v='").append(escapeAttr(s)).append("' type='")
                                .append(type).append("' name='t").append(tid).append(fdbn)
                                .append("' />").append(StringEscapeUtils.escapeHtml(s)).append("</label>&nbsp;&nbsp;");
                    }
                    mainhtml.append("</div></div></div>");
                } else {
                    //普通的录入框
                    if (fld.getDataspeci().equals("") && !fm.equals("button")) {
                        mainhtml.append("<div class='col-md-1 control-label fieldshadow ").append(fdbn).append(" ").append(display).append("' ").append(tooltip).append(">");
                        mainhtml.append(ftitle).append("</div>");
                        mainhtml.append("<div class='col-sm-").append(colwidth).append(" ").append(display).append("'>");
                        //输入框
                        mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                        String vclass="";
                        switch(ftype){
                            case "是否"://Boolean:
                                mainhtml.append("<input ").append(readonly).append(" ");
                                mainhtml.append(" type='checkbox' ");
                                // The stored value is cast to Boolean. A true value checks the box
                                // and marks a required field as filled.
                                if (v != null&&(Boolean)v) {
                                    notnullclass=fld.isNotnull()?"notnullinput2":"";
                                    mainhtml.append(" checked='checked' ");
                                }
                                break;
                            case "备注":
                                mainhtml.append("<textarea ").append(readonly).append(" ");
                                mainhtml.append(placeholder).append(display.equals("")?("data-order='"+(order++)+"' "):"");
                                mainhtml.append(SysDao.getDateTimeStr(fld.getType())).append(" ");
                                break;
                            case "图片":
                                mainhtml.append("<input ").append(readonly).append(" ");
                                vclass="imgfield";
                                mainhtml.append(" data-tid='").append(tid).append("' data-cnc='").append(fcnc).append("' data-fid='").append(fdbn).append("' ");
                                // Images show the stored file as a background, with the image sync
                                // string appended to the path.
                                mainhtml.append("style='background-size:contain;background-image:url(\"").append(fld.getWebPath()).append("?").append(base.getImageSyncStr()).append("\"); ' ");
                                if(isreadonly){
                                    //不可编辑的情况下，不提示编辑图片窗口
                                    mainhtml.append(" readonly='readonly' ");
                                    mainhtml.append("onclick=\"showFieldImage('").append(tid).append("',-1,'").append(fdbn).append("','").append(fn).append("',false);\" ");
                                }else{
                                    mainhtml.append("onclick=\"showFieldImage('").append(tid).append("',-1,'").append(fdbn).append("','").append(fn).append("',true,'','").append(fcnc).append("','").append(fm).append("');\"  ");
                                }
                                break;
                            case "附件":
                                //附件点击后，下载字段对应的附件到浏览器
                                String href=fld.getWebPath();
                                if(!href.isEmpty()){
                                    href=" href='"+href+"' target='_blank' ";
                                }else{
                                    href=" href='javascript:;' ";
                                }
                                mainhtml.append("<div class='myinputgroup'><a ").append(href).append(" ");
                                mainhtml.append(" class='").append(notnullclass).append(" form-control t")
                                        .append(tid).append(" attfield billfield billmainfield' ")
                                        .append("id='").append(fdbn).append("' data-id='")
                                        .append(fdbn).append("' data-name='").append(fn).append("' data-type='")
                                        .append(pt).append("' data-ftype='").append(ftype).append("' ")
                                        .append(lockcond).append(" ").append(style).append(" >");
                                mainhtml.append(StringEscapeUtils.escapeHtml(fld.getWebFileName())).append("</a>");
                                if(isreadonly){
                                    mainhtml.append("");
                                }else{
                                    // Unlike the new-bill form, the upload control passes the bill
                                    // id, so the attachment is tied to this stored bill.
                                    mainhtml.append("<span class='myfieldspan myaddattbtn'><a title='编辑附件...' class='btn btn-default myfieldview' ")
                                            .append("onclick=\"showFieldAttUpload('").append(tid).append("',-1,'").append(fdbn).append("','")
                                            .append(fn).append("',true,'").append(geb.getId()).append("','").append(fcnc).append("','").append(fm).append("');\">+</a></span>");
                                }
                                mainhtml.append("</div>");
                                break;
                            case "小数":
                                mainhtml.append("<input ").append(readonly).append(" ");
                                mainhtml.append(" type='text' ").append(placeholder).append(display.equals("")?("data-order='"+(order++)+"' "):"");
                                mainhtml.append(SysDao.getDateTimeStr(fld.getType())).append(" value='");
                                if(v!=null){
                                    notnullclass=fld.isNotnull()?"notnullinput2":"";
                                    // Decimals are formatted with the field's decimal count.
                                    // Example: 2 and 12.5 give "12.50".
                                    mainhtml.append(String.format("%."+fd+"f", Double.valueOf(v.toString())));
                                }
                                mainhtml.append("' ");
                                break;
                            case "时间":
                                mainhtml.append("<input ").append(readonly).append(" ");
                                mainhtml.append(" type='time' ").append(placeholder).append(display.equals("")?("data-order='"+(order++)+"' "):"");
                                mainhtml.append(SysDao.getDateTimeStr(fld.getType())).append(" value='");
                                if(v!=null){
                                    notnullclass=fld.isNotnull()?"notnullinput2":"";
                                    mainhtml.append(escapeAttr(v));
                                }
                                mainhtml.append("' ");
                                break;
                            default:
                                mainhtml.append("<input ").append(readonly).append(" ");
                                mainhtml.append(" type='text' ").append(placeholder).append(display.equals("")?("data-order='"+(order++)+"' "):"");
                                mainhtml.append(SysDao.getDateTimeStr(fld.getType())).append(" value='");
                                //如果值不为 null，需要处理字符串的单引号
                                if(v!=null){
                                    notnullclass=fld.isNotnull()?"notnullinput2":"";
                                    // Other values pass through base.parseFormat and then
                                    // escapeAttrValue before going into the single-quoted value
                                    // attribute.
                                    mainhtml.append(escapeAttrValue(base.parseFormat(v)));
                                }
                                mainhtml.append("' ");
                                break;
                        }
                        switch (ftype) {
                            case "备注":
                                String tv = "";
                                if (v != null) {
                                    notnullclass=fld.isNotnull()?"notnullinput2":"";
                                    tv += v;
                                }
                                // Memo fields get their attributes, then their escaped stored text
                                // and the closing textarea tag.
                                mainhtml.append(" class='").append(notnullclass).append(" form-control t")
                                        .append(tid).append(" ").append(vclass).append(" billfield billmainfield ")
                                        .append(changeclass).append(" ").append(isreadonly?"":
                                        SysDao.getDateTimeClass(fld.getType())).append("' ")
                                        .append("id='").append(fdbn).append("' data-id='").append(fdbn)
                                        .append("' data-name='").append(fn).append("' data-type='").append(pt)
                                        .append("' data-ftype='").append(ftype).append("' ").append(lockcond).append(" spellcheck='false' ")
                                        .append(style).append(tooltip).append(">").append(StringEscapeUtils.escapeHtml(tv)).append("</textarea>");
                                break;
                            case "附件":
                                break;
                            default:
                                mainhtml.append(" class='").append(notnullclass).append(" form-control t").append(tid).append(" ")
                                        .append(vclass).append(" billfield billmainfield ").append(changeclass).append(" ").append(isreadonly?"":
                                        (ftype.equals("时间")?"":SysDao.getDateTimeClass(fld.getType())))
                                        .append("' id='")
                                    .append(fdbn).append("' data-id='")
                                         .append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' data-ftype='")
                                        .append(ftype).append("' ").append(lockcond).append(" ").append(style).append(tooltip).append("/>");
                                break;
                        }
                        if (fm.equals("qbutton")) {
                            mainhtml.append("<span class='myfieldspan'><button class='btn btn-default myfieldqbtn' "
                                    + "type='button'  onclick=\"execbtn('fieldbtn',this,'").append(tid).append(fdbn).append("','").append(tid)
                                    .append("');\" ").append(tooltip).append(">...</button></span>");
                        }
                        mainhtml.append("</div>");
                        mainhtml.append("</div>");
                    } else if (!fld.getDataspeci().equals("")) {
                        mainhtml.append(getDataSpeciHtml(base,getb,fld,"main",changeclass,lockcond));
                    } else if (fm.equals("button")) {
                        mainhtml.append("<div class='col-md-1 control-label fieldshadow ").append(fdbn).append(" ").append(display).append("'>");
                        mainhtml.append("</div>");
                        mainhtml.append("<div class='col-sm-1 ").append(display).append("'>");
                        mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("' ").append(lockcond).append(">");
                        mainhtml.append("<button class='btn btn-success' type='button'  onclick=\"execbtn('fieldbtn',this,'")
                                .append(tid).append(fdbn).append("','").append(tid).append("');\" ").append(style).append(tooltip).append(">").append(ftitle).append("</button>");
                        mainhtml.append("</div>");
                        mainhtml.append("</div>");
                    }
                }
                // After cols fields the row div closes and the counter resets.
                if (ii == cols) {
                    mainhtml.append("</div>");
                    ii = 1;
                } else {
                    ii++;
                }
            }
        }
        mainhtml.append("</fieldset></form></div>");
        return mainhtml.toString();
    }

    // Script for the edit page. Like the new-bill script, but initBill gets the bill id and lock
    // flag. Sub-tables load their rows from queryGEBills with bpid set to the bill id. Each
    // sub-table registers its real searchintable value.
    private String getEditBillScript(JdbcBase base, String cid, GETabletree getb, GEBill geb, List<GETabletree> subgets, User user) throws Exception {
        cid = jsIdent(cid);
        String billcss = getb.getBillCss();
        String billscript = getb.getBillscript();
        String tid = getb.getId();
        StringBuilder script = new StringBuilder("<script>");
        if (!billscript.equals("")){
            script.append(billscript);
        }
        script.append("function initBillAfter").append(cid).append("(){");

        if(!billcss.equals("")) {
            script.append("var billcss=\"").append(RegExp.EscapeJson(billcss)).append("\";");
            script.append("appendPageCSS(billcss,'").append(cid).append("');");
        }
        // The lock flag passed to initBill is geb.isLocked(). A locked bill never reaches this
        // script, because getEditBillHtml shows it through the view page instead.
        script.append("g_d.subs=[];initLastCount();initNotnullEvent();dockDraggable();initBill('edit','").append(cid).append("','").append(tid).append("','").append(geb.getId()).append("',").append(geb.isLocked() ? "true" : "false").append(");initDataSpeci();");
        String bid = geb.getId();
        if(subgets!=null&&!subgets.isEmpty()) {
            for(GETabletree subge : subgets) {
                String dbtn = subge.getDbtname();
                String stid = subge.getId();
                script.append("g_d.subs.push({dbtn:\"").append(dbtn).append("\",searchintable:").append(subge.isSearchInTable()).append("});addLastCount();addBtnPanel('").append(stid).append("');");
                script.append("$(\"#").append(dbtn).append("\").bootstrapTable({onSearch:function(text){mySearch(text);},onSort:function(n,o){mySort(n,o);},toolbar:'#btn").append(stid).append("',");
                script.append(subge.isTreeEnable()||subge.isNopageable() ? ("pagination:false,") : ("pagination:true,"));
                // Rows are posted to queryGEBills with model=data, the sub-table's porder and id,
                // and this bill's id as bpid.
                script.append("showRefresh:false,").append(subge.isSearchable() && !subge.isSearchInTable() ? "search:true," : "search:false,").append("showFullscreen:true,clickToSelect:false,showColumns:true,offTree:true,").append("pageSize:parseInt((getTableHeight('").append(dbtn).append("')-160)/35),").append("striped:true,showExport:true,showToggle:true,pageList:[20,50,100,200000],").append(subge.isHtmlEscape() ? "escape:true,":"escape:false,").append("exportTypes:['excel'],exportDataType: 'all',").append(subge.isHaveListfunc() ? "showFooter:true,": "").append("queryParams: function(param) {   var pp={searchkey:\"\",apptoken:getAppToken(),appvid:getAppVid()};return pp;},url: \"queryGEBills?tid=")
                        .append(tid).append("&model=data&porder=").append(subge.getPorder()).append("&stid=").append(subge.getId()).append("&bpid=").append(bid)
                        .append("\",method:'post',contentType: 'application/x-www-form-urlencoded;charset=UTF-8',");
                if (!getb.getSubheight().isEmpty())
                    script.append("height:getFixHeight(").append(getb.getSubheight()).append(",'").append(dbtn).append("'),");
                if(subge.isTreeEnable()) {
                    script.append("idField:'").append(subge.getTreeIdField()).append("'");
                    script.append(",treeShowField:'").append(subge.getTreeShowField()).append("'");
                    script.append(",parentIdField:'").append(subge.getTreeParentIdField()).append("'");
                    script.append(",onResetView:function(data){$(\"#").append(dbtn).append("\").treegrid({treeColumn:").append(subge.getTreeColumn()).append(1).append(",expanderExpandedClass: 'glyphicon glyphicon-triangle-bottom',expanderCollapsedClass: 'glyphicon glyphicon-triangle-right'});},");
                }
                script.append("rowStyle:subbillRowStyle").append(subge.getId()).append(",");
                script.append("onClickRow:myClickSubRow,");
                script.append("onDblClickRow: function (row){");
                script.append("viewSubBill('").append(stid).append("',row);");
                script.append("},");
                script.append("onPostBody:function(data){myOnPostBody(data,'").append(stid).append("','").append(dbtn).append("',").append(subge.getEquMergeFlds()).append(");},");
                // Each table load reports back through myOnLoadSuccess in edit mode with the table
                // and bill ids.
                script.append("onLoadSuccess:function(rows){myOnLoadSuccess(rows,'edit','").append(tid).append("','").append(bid).append("');},");
                script.append("columns: [");
                script.append(getSubTableBootstraptableColumns(base,subge,getb,user));
                script.append("]});");
                script.append(subge.getRowStyleScript(base,"subbillRowStyle"+subge.getId()));
            }
        }

        // Page-wide setup after all tables: resizing, change events, load functions, main suits, a
        // final myOnLoadSuccess and lastDo.
        script.append("initSubTblsResizable();");
        script.append("initMainChangeEvents();initSubTopChangeEvents();initLoadfuncs();initMainSuits();myOnLoadSuccess(null,'edit','");
        script.append(tid).append("','").append(bid).append("');");
        script.append("lastDo('").append(bid).append("','").append(cid).append("');");
        if (!getb.isNoDisptools())
            script.append("displayNav(true);");
        script.append("}");
        script.append(getb.getMainFieldStyleScript(base));
        script.append("</script>");
        return script.toString();
    }    
    
    // Column rows for an editable sub-table. The multi-level header algorithm is the same as
    // getViewSubTableBootstraptableColumns. Here the operation column holds delete, edit and
    // optional move-up links, and leaf cells get editing formatters from getTDDataSpeciHtml or
    // getTDEditHtml.
    private String getSubTableBootstraptableColumns(JdbcBase base,GETabletree getb,GETabletree pgetb,User user)throws Exception{
        String dbtn = getb.getDbtname();
        String stid = getb.getId();
        StringBuilder json_str = new StringBuilder("");
        List<String[]> fieldtitles = new ArrayList<>();
        List<Integer> fieldwidths = new ArrayList<>();
        int maxheadrows = getb.getFieldsTitleInfo(fieldtitles, fieldwidths);
        for(int headrowindex=0;headrowindex<maxheadrows;headrowindex++){
            json_str.append("[");
            if(headrowindex==0){
                json_str.append("{field: 'bid',title: 'Bid',align:'center',visible:false,rowspan:").append(maxheadrows).append("},");
                // The operation formatter returns HTML whose onclick attributes use single quotes,
                // with the string arguments written as \" inside the returned JavaScript string.
                // Example: row index 2 with bid 7 produces onclick='delSubBill(2,"dbtn","7");'.
                json_str.append("{field: 'operation',title: '',width:75,rowspan:").append(maxheadrows).append(",formatter: function (value, row, index){")
                    .append("return \"<div class='subrowoperation'><a class='mydelsubbillbtn' href='javascript:;' ").append("onclick='delSubBill(\"+(index)+\",\\\"").append(dbtn).append("\\\",\\\"\"+(row.bid)+\"\\\");'><span class='' data-toggle='tooltip' data-placement='left' title='删除'><span class='glyphicon glyphicon-remove' alt='删除'></span></span></a>&nbsp;&nbsp;")
                    .append("<a class='myeditsubbillbtn' href='javascript:;' onclick='editSubBill(\\\"").append(stid).append("\\\",\"+(index)+\",\\\"").append(dbtn)
                        .append("\\\",\\\"\"+(row.bid)+\"\\\");'><span class='' data-toggle='tooltip' data-placement='left' title='编辑'><span class='glyphicon glyphicon-edit'></span></span></a>&nbsp;&nbsp;");
                    // The move-up arrow is added only when the sub-table allows reordering rows.
                    if(getb.isRoworderable())
                        json_str.append("<a href='javascript:;' onclick='upRow(\\\"").append(dbtn).append("\\\",\"+index+\",\\\"\"+(row.bid)+\"\\\");'><span class='' data-toggle='tooltip' data-placement='left' title='向上移'><span class='glyphicon glyphicon-arrow-up'></span></a>");
                    json_str.append("</div>\";},align:'left'},");
                if(!getb.isTreeEnable()) {
                    json_str.append("{field: 'num',title: '序号',align:'center',valign:'middle',width:45,rowspan:").append(maxheadrows).append(",formatter:function(value,row,index){")
                        .append("return \"<div class='subrownum'>\"+(index + 1)+\"</div>\";}},");
                }
            }
            int fieldindex = 0;
            for(Field fld:getb.getFields()){
                String[] ftitles = fieldtitles.get(fieldindex);
                int collspan=1,rowspan=1,titlewidth=fld.getFieldwidthWithoutUnit();
                boolean isField=true;
                // Fields whose short title path was stretched in row 0 are skipped in the rows
                // that span covers.
                if((headrowindex>0 && (headrowindex)<=(maxheadrows-ftitles.length))){//merge rows
                    fieldindex++;
                    continue;
                }else{
                    String fieldtitle = (headrowindex>=ftitles.length) ? ftitles[ftitles.length-1] : ftitles[headrowindex];

                    int n;
                    if(fieldindex>0 ){//横向合并list前一个是否与现在相等
                        String[] preftitles = fieldtitles.get(fieldindex-1);
                        String prefieldtitle = (headrowindex>=preftitles.length) ? preftitles[preftitles.length-1] : preftitles[headrowindex];
                        // A title equal to the previous field's title in this row was already
                        // merged into that field's colspan.
                        if(fieldtitle.equals(prefieldtitle)){//有合并
                            fieldindex++;
                            continue;                            
                        }
                    }
                    if(headrowindex==0)
                        rowspan+=(maxheadrows-ftitles.length);

                    // Following fields with an equal title add to colspan and width until the
                    // first different title.
                    for(n=fieldindex+1;n<fieldtitles.size();n++){
                        String[] nextftitles = fieldtitles.get(n);
                        String ntitle = (headrowindex>=nextftitles.length) ? nextftitles[nextftitles.length-1] : nextftitles[headrowindex];
                        if(fieldtitle.equals(ntitle)){
                            collspan++;
                            titlewidth+=fieldwidths.get(n);
                        }else
                            break;
                    }
                    fieldindex++;
                    if((headrowindex)<(ftitles.length-1))
                        isField=false;
                    json_str.append("{width:").append(titlewidth);
                    json_str.append(",title:\"").append(fieldtitle).append("\"");
                    json_str.append(",colspan:").append(collspan).append(",rowspan:").append(rowspan);
                    json_str.append(",valign:'middle'");
                    if(!fld.isDisplay()||fld.isSysField())
                        json_str.append(",visible:false");
                    // Leaf cells get field, alignment, sortable, style and list function settings,
                    // then one formatter. Data-specification fields use getTDDataSpeciHtml, and
                    // all others use getTDEditHtml.
                    if(isField){
                        String fdbn = fld.getDbfname();
                        String fm = fld.getModel();
                        //sortable: true     对应列的数据来进行排序 
                        json_str.append(",field:'").append(fdbn).append("'");
                        if(getb.isTreeEnable()&&getb.getTreeShowField().equals(fdbn)){  //the tree's show field gets no align
                        }else{
                            json_str.append(",align:'").append(fld.getAlign()).append("'");
                        }
                        if(!fm.equals("button"))
                            json_str.append(",sortable:true");
                        String style = fld.getSubFieldCellStyle();
                        if(!style.equals(""))
                            json_str.append(",cellStyle:").append(style);
                        if(!fld.getListfunc().equals(""))
                            json_str.append(",").append(getb.getListfunc(fld.getListfunc(),fdbn,fld.getLstfunfix()));
                        if(!fld.getDataspeci().equals(""))
                            json_str.append(getTDDataSpeciHtml(base,getb,fld,user));
                        else
                            json_str.append(getTDEditHtml(base,getb,fld,pgetb,user));
                    }
                    json_str.append("},");
                }
            }
            json_str.append("],");
        }
        return json_str.toString();
    }    
    
    // Tab strips for sub-tables in the "subbill" dock of the edit page. It returns "" when that
    // dock or its objs are missing. The alone-display split happens before the table-name check.
    private String getEditBillSubHtml(GETabletree getb,List<GETabletree> subgets) throws Exception {
        JsonArray sobjs;
        if(getb.getFloatdocks().has("subbill"))
            sobjs = getb.getFloatdocks().getAsJsonObject("subbill").getAsJsonObject("content").getAsJsonArray("objs");
        else
            return "";
        if(sobjs==null || sobjs.size()<1)
            return "";
        StringBuilder subhtml = new StringBuilder("");
        StringBuilder ulhtml = new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
        StringBuilder content = new StringBuilder("<div class='tab-content babygreenbg myusermargin'>");
        int i=0;
        boolean bActive = false;
        for(JsonElement o:sobjs){
            JsonObject obj = o.getAsJsonObject();
            if(obj.get("otype").getAsString().equals("子表")){
                for(GETabletree subge:subgets){
                    if(subge.getId().equals(obj.get("oid").getAsString())){
                        if(subge.isSubAlonedisp()){
                            if(i>0){    //not first sub
                                ulhtml.append("</ul>");
                                content.append("</div>");
                                subhtml.append("<div class='subtabs subtab").append(i).append(" fadein'>");
                                subhtml.append(ulhtml);
                                subhtml.append(content);
                                subhtml.append("</div>");
                            }
                            bActive = false;
                            ulhtml = new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
                            content = new StringBuilder("<div class='tab-content babygreenbg myusermargin'>");
                        }
                        String subdbtn = subge.getDbtname();
                        if (subdbtn.equals("") || subdbtn.equals("null")) {
                            continue;
                        }
                        String selstr;
                        String actstr;
                        if (subge.getPorder() > 0 && !bActive) {
                            selstr = "class='active'";
                            actstr = "in active";
                            bActive = true;
                        } else {
                            selstr = "";
                            actstr = "";
                        }
                        int tw = subge.getFieldsDisplayTotalWidth();
                        ulhtml.append("<li role='presentation' ").append(selstr).append("><a href='#").append(subdbtn).append("tab").append("' aria-controls='profile' role='tab' data-toggle='tab' data-dbtn='").append(subdbtn).append("' class='").append((subge.getPorder() < 1 ? "nodisplay" : "")).append("'>").append(subge.getBiastitle()).append("</a></li>");
                        if (subge.isSearchInTable()) {
                            content.append(getSearchfieldHtml(subge));
                        }
                        content.append("<div role='tabpanel' class='billsubs tab-pane fade ").append(actstr).append("' id='").append(subdbtn).append("tab").append("'>");
                        content.append("<table id='").append(subdbtn).append("' data-dbtn='").append(subdbtn).append("' data-tid='").append(subge.getId()).append("' data-name='").append(subge.getName()).append("' style='width:").append(tw).append("px;' class='table table-hover billsubtable table-striped' data-single-select='false' data-id-field=''>");
                        content.append("</table>");
                        content.append("</div>");
                        i++;                              
                    }
                }
            }
        }
        ulhtml.append("</ul>");
        content.append("</div>");
        subhtml.append("<div class='subtabs subtab").append(i).append(" fadein'>");
        subhtml.append(ulhtml);
        subhtml.append(content);
        subhtml.append("</div>");
        return subhtml.toString();
    }

    /**
     * 构造编辑单据页的html
     *
     * @param getb  单据管理中表的对象
     * @param geb   当前单据对象
     * @param user  当前登录人
     */
    private String getEditBillMainHtml(JdbcBase base, GETabletree getb, GEBill geb, User user) throws Exception {
        // Header bar and main form for editing a stored bill. Fields are matched against the
        // bill's fields in the "mainbill" dock's order. Inputs are filled from stored values, with
        // the same branch order as the new-bill form.
        StringBuilder mainhtml = new StringBuilder("<div class='caption'>");
        String tid = getb.getId();
        mainhtml.append("<div class='row billbtnbar " + base.getNavStyle() + "'>");
        //页头上面的保存和单据按钮
        mainhtml.append("<div class='savebtn'>");
        mainhtml.append("<div class='btn-toolbar' role='toolbar' aria-label='...'>");
        mainhtml.append("<div id='mybillbtn' class='btn-group mybillbtns' role='group' aria-label='...'></div>");
        mainhtml.append("</div>");
        mainhtml.append("</div>");
        mainhtml.append("<div class='col-sm-8 col-md-8 col-lg-8 toolbtns'>");
        mainhtml.append("<div id='btn" + tid + "' class='btn-toolbar' role='toolbar' aria-label='...'>");
        mainhtml.append("</div>");//toolbtns
        mainhtml.append("</div>");//col-md
        mainhtml.append("<div class='col-md-3 col-lg-3 billtitle pull-right'>");
        mainhtml.append("<a href='gebills.html?tid=" + tid + "&title=" + URLEncoder.encode(URLEncoder.encode(getb.getBiastitle(), "utf-8"), "utf-8") + "' target='_blank' title='点击转到目录页'>" + "⇱&nbsp;"
                + getb.getBiastitle() + "</a>");
        if (user != null && (user.isAdministrator(base) || user.isDeveloper(base)) && base.isGETable()) {
            mainhtml.append("&nbsp;<a href='getdesign.html?tid=" + tid + "' target='_blank'><img src='" + getb.getGETicon() + "' alt='‣‣' width='34' height='34'></img></a>&nbsp;");
        } else {
            mainhtml.append("&nbsp;<img src='" + getb.getGETicon() + "' alt='‣‣' width='34' height='34'></img>&nbsp;");
        }
        mainhtml.append("</div>");
        mainhtml.append("</div>");
        //main
        mainhtml.append("<form class='form-horizontal mybillform' role='form'><fieldset>");
        JsonArray mobjs = getb.getFloatdocks().getAsJsonObject("mainbill").getAsJsonObject("content").getAsJsonArray("objs");
        JsonObject jch = getb.getJchange();
        int order = 1;
        for (JsonElement o : mobjs) {
            JsonObject obj = o.getAsJsonObject();
            if (obj.get("otype").getAsString().equals("字段")) {
                for (Field fld : geb.getFields()) {
                    if (fld.getDbfname().equals(obj.get("oid").getAsString())) {
                        fld.AnalyContent();//解析控件定义内容
                        boolean isreadonly = fld.isReadonly();
                        //占位符
                        String placeholder = isreadonly ? "" : " placeholder='...' ";
                        //只读属性
                        String readonly = isreadonly ? " readonly='readonly' " : " ";
                        // Readonly fields that are neither text nor number are also disabled.
                        readonly += isreadonly && !fld.isTextType() && !fld.isNumType() ? " disabled='true' " : "";
                        //系统字段和不显示的字段隐藏
                        String display = (fld.isSysField() || !fld.isDisplay()) ? "nodisplay" : "";
                        //变化背景
                        String changeclass = getChangeClass(tid, fld, jch);
                        //必填变蓝
                        String notnullclass = String.valueOf(fld.isNotnull() ? "notnullinput" : "");
                        String gs = "";
                        String fdbn = fld.getDbfname();
                        String fn = fld.getName();
                        String ftitle = fld.getFieldtitle();
                        String fm = fld.getModel();
                        Object fv = fld.getValue();
                        String ftype = fld.getType();
                        String pt = fld.getPureType();
                        String fcnc = getb.getCNC(fdbn);
                        String lockcond = fld.getPfLockcond().trim();
                        String style = fld.getMainFieldCellStyle();
                        String cssclass = fld.getCssClass();
                        String colwidth = fld.getFieldColWidth();
                        String layoutbr = fld.isLayoutbr() ? "<div class='layoutbr' style='clear:both;'></div>" : "";
                        String tooltip = fld.getTooltip();
                        // The tooltip and lock condition become attribute text only when
                        // non-empty. Note the surrounding spaces on data-lock.
                        tooltip = tooltip.isEmpty() ? tooltip : " data-toggle='tooltip' data-placement='left' title='" + tooltip + "' ";
                        lockcond = lockcond.equals("") ? lockcond : " data-lock=\"" + lockcond + "\" ";
                        if (fm.equals("qbutton")) {
                            gs = "myinputgroup";
                        } else if (fm.equals("button")) {
                            gs = "input-group";
                        }
                        mainhtml.append(layoutbr);
                        // Chart-type fields emit only their placeholder div.
                        if (fld.isChartType()) {//图形和图表及图表库，一般问居中大图
                            mainhtml.append("<div id='").append(fdbn)
                                    .append("' data-id='").append(fdbn)
                                    .append("' data-name='").append(fn)
                                    .append("' data-type='").append(pt)
                                    .append("' class='").append(cssclass).append(" picfile ")
                                    .append(display).append("' ").append(tooltip).append(">").append(ftitle).append("</div>");
                        } else if (fm.equals("rtext")) {//富文本编辑输入
                            mainhtml.append("<div class='col-md-" + 1 + " control-label fieldshadow ")
                                    .append(fdbn).append(" ").append(display)
                                    .append("' ").append(tooltip).append(">").append(ftitle)
                                    .append("</div>");
                            mainhtml.append("<div class='col-md-" + colwidth + " ").append(display).append("'>");
                            mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                            mainhtml.append("<div class='richtext ").append(notnullclass)
                                    .append(" form-control t").append(tid)
                                    .append(" ").append(" billfield billmainfield ").append(changeclass)
                                    .append("' id='").append(fdbn)
                                    .append("' data-name='").append(fn)
                                    .append("' data-type='").append(pt)
                                    .append("' data-ftype='").append(ftype)
                                    .append("' ").append(" data-fmode='").append(fm)
                                    .append("' data-tid='").append(tid)
                                    .append("' data-id='").append(fdbn).append("' ")
                                    .append(lockcond).append(" data-editable='").append(!isreadonly)
                                    .append("' ").append(readonly)
                                    .append(" ").append(style).append(">")
                                    .append(fv != null ? fv : "")
                                    .append("</div>");//richinput
                            mainhtml.append("</div>");//inputgroup
                            mainhtml.append("</div>");//col-md
                        } else if (fm.equals("radios") || fm.equals("selbox")) {
                            mainhtml.append("<div class='col-md-" + 1 + " control-label fieldshadow ")
                                    .append(fdbn).append(" ").append(display)
                                    .append("' ").append(tooltip).append(">").append(ftitle)
                                    .append("</div>");
                            mainhtml.append("<div class='col-md-" + colwidth + " ").append(display).append("'>");
                            mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                            String type = fm.equals("radios") ? "radio" : "checkbox";
                            mainhtml.append("<div class='t").append(tid)
                                    .append(" form-control billfield billmainfield ").append(fm)
                                    .append("' id='").append(fdbn)
                                    .append("' data-fmode='").append(fm)
                                    .append("' data-name='").append(fn)
                                    .append("' data-type='").append(pt)
                                    .append("' data-id='").append(fdbn).append("' ")
                                    .append(lockcond).append(" ")
                                    .append(style).append(">");
                            String chk;
                            String[] ss = fld.getSelitems().split(" ");
                            for (String s1 : ss) {
                                String s = s1.trim();
                                if (!s.isEmpty()) {
                                    // Items are pre-checked by whole-word match against the stored
                                    // value, and stay enabled for editing.
                                    if ((" " + fv + " ").contains(" " + s + " ")) {
                                        chk = "<label style='color:red;'><input checked='checked'";
                                    } else {
                                        chk = "<label><input";
                                    }
                                    mainhtml.append(chk).append(" data-v='").append(s)
                                            .append("' type='").append(type)
                                            .append("' name='t").append(tid).append(fdbn).append("' />")
                                            .append(s).append("</label>&nbsp;&nbsp;");
                                }
                            }
                            mainhtml.append("</div></div></div>");//radios checkbox
                        } else if (fld.getDataspeci().equals("") && !fm.equals("button")) {
                            mainhtml.append("<div class='col-md-" + 1 + " control-label fieldshadow ")
                                    .append(fdbn).append(" ").append(display)
                                    .append("' ").append(tooltip).append(">").append(ftitle)
                                    .append("</div>");
                            mainhtml.append("<div class='col-md-" + colwidth + " ").append(display).append("'>");
                            mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                            String vclass = "";
                            switch (ftype) {
                                case "是否":
                                    mainhtml.append("<input ").append(readonly).append(" ");
                                    mainhtml.append(" type='checkbox' ");
                                    // A stored true value checks the box and marks a required
                                    // field as filled.
                                    if (fv != null && (boolean) (fv)) {
                                        notnullclass = String.valueOf(fld.isNotnull() ? "notnullinput2" : "");//必填变蓝
                                        mainhtml.append(" checked='checked' ");
                                    }
                                    break;
                                case "图片":
                                    mainhtml.append("<input ").append(readonly).append(" ");
                                    vclass = "imgfield";
                                    mainhtml.append(" data-tid='").append(tid).append("' data-cnc='").append(fcnc).append("' data-fid='").append(fdbn).append("' ");
                                    mainhtml.append("style='background-size:contain;background-image:url(\"").append(fld.getWebPath()).append("?").append(base.getImageSyncStr()).append("\"); ' ");
                                    if (isreadonly) {
                                        mainhtml.append(" readonly='readonly' ");
                                        mainhtml.append("onclick=\"showFieldImage('").append(tid).append("',-1,'")
                                                .append(fdbn).
                                                append("','").append(fn).append("',false);\" ");
                                    } else {
                                        mainhtml.append("onclick=\"showFieldImage('").append(tid).append("',-1,'")
                                                .append(fdbn).append("','").append(fn).append("',true,'','")
                                                .append(fcnc).append("','").append(fm).append("');\"  ");
                                    }//onclick=
                                    break;
                                case "附件":
                                    String href = fld.getWebPath();
                                    href = !href.isEmpty() ? " href='" + href + "' target='_blank' " : " href='javascript:;' ";
                                    mainhtml.append("<div class='myinputgroup'><a ");
                                    mainhtml.append(href);
                                    mainhtml.append(" class='" + notnullclass + " form-control t" + tid + " ").append("attfield billfield billmainfield' id='").append(fdbn).append("' data-id='")
                                            .append(fdbn)
                                            .append("' data-name='").append(fn)
                                            .append("' data-type='").append(pt)
                                            .append("' data-ftype='").append(ftype)
                                            .append("' ").append(lockcond)
                                            .append(style).append(" >").append(escapeAttrValue(fld.getWebFileName())).append("</a>");
                                    if (isreadonly) {
                                        mainhtml.append("");//只读模式没有上载和查看按钮
                                    } else {
                                        // The upload control passes the bill id, so new
                                        // attachments attach to this bill.
                                        mainhtml.append("<span class='myfieldspan myaddattbtn'><a title='编辑附件...' class='btn btn-default myfieldview' "
                                                + "onclick=\"showFieldAttUpload('").append(tid).append("',-1,'")
                                                .append(fdbn).append("','").append(fn)
                                                .append("',true,'").append(geb.getId()).append("','")
                                                .append(fcnc).append("','").append(fm).append("');\">").append("+").append("</a></span>");
                                    }//end 没有编辑按钮
                                    mainhtml.append("</div>");//inputgroup
                                    break;
                                default:
                                    // Memo, time, decimal and plain inputs share one nested
                                    // switch. Memo fields are closed inside it, and the others are
                                    // closed by the switch that follows.
                                    String tv = "";
                                    switch (ftype) {
                                        case "备注":
                                            mainhtml.append("<textarea ").append(readonly).append(" ");
                                            mainhtml.append(placeholder).append(display.equals("") ? "data-order='" + (order++) + "' " : "")
                                                    .append(SysDao.getDateTimeStr(fld.getType())).append(" ");
                                            if (fv != null) {
                                                notnullclass = String.valueOf(fld.isNotnull() ? "notnullinput2" : "");//必填变蓝
                                                tv += fv;
                                            }
                                            mainhtml.append(" class='").append(notnullclass).append(" form-control t").append(tid).append(" ").append(vclass)
                                                    .append(" billfield billmainfield ").append(changeclass).append(" ").append(isreadonly ? "" : SysDao.getDateTimeClass(fld.getType()))
                                                    .append("' id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn)
                                                    .append("' data-type='").append(pt).append("' data-ftype='").append(ftype).append("' "
                                                            + "spellcheck='false' ").append(lockcond).append(style).append(tooltip).append(">").append(StringEscapeUtils.escapeHtml(tv));
                                            mainhtml.append("</textarea>");
                                            break;
                                        case "时间":
                                            mainhtml.append("<input ").append(readonly).append(" ");
                                            mainhtml.append(" type='time' ").append(placeholder)
                                                    .append(display.equals("") ? "data-order='" + (order++) + "' " : "")
                                                    .append(SysDao.getDateTimeStr(fld.getType())).append(" value='");
                                            if (fv != null) {
                                                notnullclass = String.valueOf(fld.isNotnull() ? "notnullinput2" : "");//必填变蓝
                                                mainhtml.append(escapeAttrValue(fv));
                                            }
                                            mainhtml.append("' ");
                                            break;
                                        case "小数":
                                            mainhtml.append("<input ").append(readonly).append(" ");
                                            mainhtml.append(" type='text' ").append(placeholder)
                                                    .append(display.equals("") ? "data-order='" + (order++) + "' " : "")
                                                    .append(SysDao.getDateTimeStr(fld.getType())).append(" value='");
                                            if (fv != null) {
                                                notnullclass = String.valueOf(fld.isNotnull() ? "notnullinput2" : "");//必填变蓝
                                                // The stored number is formatted with the field's
                                                // decimal count before being placed in the value
                                                // attribute.
                                                mainhtml.append(String.format("%." + fld.getDecimal() + "f",
                                                        Double.parseDouble(fv.toString())));
                                            }
                                            mainhtml.append("' ");
                                            break;
                                        default:
                                            mainhtml.append("<input ").append(readonly).append(" ");
                                            mainhtml.append(" type='text' ").append(placeholder)
                                                    .append(display.equals("") ? "data-order='" + (order++) + "' " : "")
                                                    .append(SysDao.getDateTimeStr(fld.getType()))
                                                    .append(" value='");
                                            if (fv != null) {
                                                notnullclass = String.valueOf(fld.isNotnull() ? "notnullinput2" : "");//必填变蓝
                                                // Other values pass through base.parseFormat and
                                                // then escapeAttrValue.
                                                mainhtml.append(escapeAttrValue(base.parseFormat(fv)));
                                            }
                                            mainhtml.append("' ");
                                            break;
                                    }//end default
                            }//end 输入类型处理switch
                            // Memo and attachment elements are already complete. Every other type
                            // closes here as a self-closing input with class and data attributes.
                            switch (ftype) {
                                case "备注":
                                    break;
                                case "附件":
                                    break;
                                default:
                                    mainhtml.append(" class='").append(notnullclass).append(" form-control t").append(tid).append(" ").append(vclass)
                                            .append(" billfield billmainfield ").append(changeclass).append(" ").append(isreadonly ? "" : (ftype.equals("时间") ? "" : SysDao.getDateTimeClass(fld.getType())))
                                            .append("' id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn)
                                            .append("' data-type='").append(pt).append("' data-ftype='").append(ftype)
                                            .append("' ").append(lockcond).append(style).append(tooltip).append("/>");
                                    break;
                            }//end 对于选定的类型输入结束处理
                            if (fm.equals("qbutton")) {
                                mainhtml.append("<span class='myfieldspan'>")
                                        .append("<button class='btn btn-default myfieldqbtn'"
                                                + " type='button' ").append(" onclick=\"execbtn('fieldbtn',this,'")
                                        .append(tid).append(fdbn).append("','").append(tid).append("');\"")
                                        .append(tooltip).append(">")
                                        .append("...").append("</button></span>");
                            }
                            mainhtml.append("</div>");
                            mainhtml.append("</div>");
                        } else if (!fld.getDataspeci().equals("")) {
                            mainhtml.append(getDataSpeciHtml(base, getb, fld, "main", changeclass, lockcond));
                        } else if (fm.equals("button")) {
                            mainhtml.append("<div class='col-md-" + 1 + " control-label fieldshadow ")
                                    .append(fdbn).append(" ").append(display).append("'>").append("").append("</div>");
                            mainhtml.append("<div class='col-md-" + 1 + " ").append(display).append("'>");
                            mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("' ").append(lockcond).append(">");
                            mainhtml.append("<button class='btn btn-success'"
                                    + " type='button' ").append(" onclick=\"execbtn('fieldbtn',this,'")
                                    .append(tid).append(fdbn).append("','").append(tid).append("');\" ")
                                    .append(style).append(tooltip).append(">")
                                    .append(ftitle).append("</button>");
                            mainhtml.append("</div>");
                            mainhtml.append("</div>");
                        }//end else if
                    }//end if
                }//end for
            }//end if 字段 end
        }//end for
        mainhtml.append("</fieldset></form></div>");//main
        return mainhtml.toString();
    }//end getEditBillMainHtml

    private static String escapeAttrValue(Object v) {
        // Null gives "". Otherwise this escapes like escapeValue, so a value can sit inside
        // single-quoted attributes.
        if (v == null) {
            return "";
        }
        return StringEscapeUtils.escapeHtml(String.valueOf(v)).replace("'", "&#39;");
    }

    // Form for adding one sub-table row. The sub-table's fields are laid out with defaults, and a
    // confirm button calls addsubrow with the table name. The parent table is loaded to supply
    // change definitions and the change script.
    private String getNewSubBillHtml(JdbcBase base, GETabletree getsub, User user) throws Exception {
        // The parent is found through getsub.getParentid() and initialised for the current user.
        GETabletree pgetb = GETabletreeDao.findAndInit(base, getsub.getParentid(), "", user);
        String tid = getsub.getId();
        StringBuilder html = new StringBuilder("");
        html.append("<div class='container'><div class='row page subbillfile' >");
        html.append("<div class='caption'>").append("<button class='btn btn-primary pull-right addsubrowbtn' onclick='addsubrow(\"").append(getsub.getDbtname()).append("\");'>")
                .append("<span class='glyphicon glyphicon-ok'></span> 确定</button>")
                .append("<form id='mysubbill' data-tid='").append(tid).append("' class='form-horizontal mybillform' role='form'><fieldset>")
                .append("<legend class='navshadow'>").append(getsub.getBiastitle()).append("&nbsp;&nbsp;[<label id='mysubindex'>新增</label>]</legend>");
        // Change classes use the parent's change definitions, matched against the sub-table's own
        // id.
        JsonObject jch = pgetb.getJchange();
        int order = 1;
        for (Field fld : getsub.getFields()) {
            boolean isreadonly = fld.isReadonly();
            String placeholder = isreadonly ? "" : " placeholder='...' ";
            String readonly = isreadonly ? " readonly='readonly' " : " ";
            readonly += (isreadonly && !fld.isTextType() && !fld.isNumType()) ? " disabled='true' " : "";
            String display = !fld.isSysField() && fld.isDisplay() ? "" : "nodisplay";
            String changeclass = getChangeClass(tid, fld, jch);
            String notnullclass = fld.isNotnull() ? "notnullinput" : "";
            String gs = "";
            String fm = fld.getModel();
            String fdbn = fld.getDbfname();
            String ftype = fld.getType();
            String fdv = fld.getDefaultval();
            String pt = fld.getPureType();
            String fname = fld.getName();
            String lockcond = fld.getPfLockcond().trim();
            String style = fld.getMainFieldCellStyle();
            String cssclass = fld.getCssClass();
            String fcnc = getsub.getCNC(fdbn);
            String layoutbr = fld.isLayoutbr() ? "<div class='layoutbr' style='clear:both;'></div>" : "";
            String tooltip=fld.getTooltip();
            if(!tooltip.isEmpty()){
                tooltip=" data-toggle='tooltip' data-placement='left' title='"+tooltip+"' ";
            }
            if (!lockcond.equals("")) {                
                lockcond = " data-lock=\"" + lockcond + "\" ";
            }
            if (fm.equals("qbutton")) {
                gs = "myinputgroup";
            }
            html.append(layoutbr);
            // Radio and checkbox items are pre-checked from the default value by whole-word match.
            if (fm.equals("radios") || fm.equals("selbox")) {
                html.append("<div class='col-md-1 control-label subfieldshadow ").append(fdbn).append(" ").append(display).append(" '>")
                        .append(fld.getFieldtitle()).append("</div><div class='col-md-").append(fld.getFieldColWidth()).append(" ").append(display).append("' "+tooltip+">");
                html.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                String type = fm.equals("radios") ? "radio" : "checkbox";
                html.append("<div class='t").append(tid).append(" form-control subbillfield ").append(fm).append("' id='").append(fdbn)
                        .append("' data-fmode='").append(fm).append("' data-name='").append(fname).append("' data-type='").append(pt).append("' data-cnc='")
                        .append(fcnc).append("' data-id='").append(fdbn).append("' ")
                        .append(lockcond).append(" ").append(style).append(">");
                String[] ss = fld.getSelitems().split(" ");
                for (String s1 : ss) {
                    String s = s1.trim();
                    if (s.isEmpty()) {
                        continue;
                    }
                    String chk;
                    if ((" " + fdv + " ").contains(" " + s + " ")) {
                        chk = "<label style='color:red;'><input checked='checked'";
                    } else {
                        chk = "<label><input";
                    }
                    html.append(chk).append(" data-v='").append(s).append("' type='").append(type).append("' name='t").append(tid).append(fdbn).append("' />")
                            .append(s).append("</label>&nbsp;&nbsp;");
                }
                html.append("</div></div></div>");
            } else {
                // Input fields use the two-switch build. Button-model fields without a data
                // specification produce nothing on this form.
                if (fld.getDataspeci().equals("") && !fm.equals("button")) {
                    html.append("<div class='col-md-1 control-label subfieldshadow ").append(fdbn).append(" ").append(display).append("' ").append(tooltip).append(">")
                            .append(fld.getFieldtitle()).append("</div><div class='col-md-").append(fld.getFieldColWidth()).append(" ").append(display).append("'>");
                    html.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                    String vclass = "";
                    switch (ftype) {
                        case "附件": {
                            String href = fld.getWebPath();
                            if (!href.isEmpty()) {
                                href = " href='" + href + "' target='_blank' ";
                            } else {
                                href = " href='javascript:;' ";
                            }
                            html.append("<div class='myinputgroup'><a ").append(href).append(" ");
                            html.append(placeholder);
                            html.append(" class='").append(notnullclass).append(" form-control t").append(tid).append(" attfield subbillfield' id='").append(fdbn)
                                    .append("' data-id='").append(fdbn)
                                    .append("' ").append(" data-ftype='").append(ftype).append("' data-fmode='").append(fm)
                                    .append("' data-cnc='").append(fcnc).append("' data-name='").append(fname)
                                    .append("' ").append(lockcond).append(style)
                                    .append(">").append(fld.getWebFileName()).append("</a>");
                            html.append("</div>");
                            break;
                        }
                        case "是否":
                            html.append("<input ").append(readonly).append(" ");
                            if (fdv != null && fdv.equals("true")) {
                                notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                html.append(" checked='checked' ");
                            }
                            html.append(" type='checkbox' ");
                            break;
                        case "图片": {
                            html.append("<input ").append(readonly).append(" ");
                            html.append(" data-tid='").append(tid).append("' data-fid='").append(fdbn).append("' ");
                            // Images on this form are always readonly and have no click handler.
                            vclass = "imgfield";
                            html.append(" readonly='readonly' ").append(placeholder);
                            break;
                        }
                        case "备注": {
                            html.append("<textarea ").append(readonly).append(" ");
                            html.append(placeholder).append(display.equals("") ? "data-order='" + order++ + "' " : "");
                            break;
                        }
                        case "小数":
                            html.append("<input ").append(readonly).append(" ");
                            html.append(" type='text' ").append(placeholder).append(display.equals("") ? "data-order='" + order++ + "' " : "").append(SysDao.getDateTimeStr(fld.getType()))
                                    .append(" data-fix='").append(fld.getDecimal()).append("' ");
                            notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                            break;
                        case "时间":
                            html.append("<input ").append(readonly).append(" ");
                            if (fdv != null && !fdv.equals("")) {
                                notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                html.append(" value='").append(fdv).append("' ");
                            }
                            html.append(" type='time' ").append(placeholder).append(display.equals("") ? "data-order='" + order++ + "' " : "");
                            break;
                        default:
                            html.append("<input ").append(readonly).append(" ");
                            if (fdv != null && !fdv.equals("")) {
                                notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                html.append(" value='").append(fdv).append("' ");
                            }
                            html.append(" type='text' ").append(placeholder).append(display.equals("") ? "data-order='" + order++ + "' " : "");
                            break;
                    }
                    switch (ftype) {
                        case "附件":
                            break;
                        case "备注":
                            String tv = "";
                            if (fdv != null && !fdv.equals("")) {
                                notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                tv += (fdv);
                            }
                            html.append(" class='").append(notnullclass).append(" form-control t").append(tid)
                                    .append(" ").append(vclass).append(" subbillfield ").append(changeclass).append(" ")
                                    .append(isreadonly ? "" : SysDao.getDateTimeClass(fld.getType()))
                                    .append("' id='").append(fdbn).append("' data-id='").append(fdbn).append("' ").append(SysDao.getDateTimeStr(fld.getType()))
                                    .append(" data-ftype='").append(ftype).append("' data-fmode='").append(fm).append("' data-cnc='")
                                    .append(fcnc).append("' data-name='").append(fname)
                                    .append("' spellcheck='false' ").append(lockcond).append(style).append(tooltip).append(">")
                                    .append(StringEscapeUtils.escapeHtml(tv))
                                    .append("</textarea>");
                            break;
                        default:
                            html.append(" class='").append(notnullclass).append(" form-control t").append(tid)
                                    .append(" ").append(vclass).append(" subbillfield ").append(changeclass).append(" ")
                                    .append(isreadonly ? "" : (ftype.equals("时间") ? "" : SysDao.getDateTimeClass(fld.getType())))
                                    .append("' id='").append(fdbn).append("' data-id='").append(fdbn).append("' ").append(SysDao.getDateTimeStr(fld.getType()))
                                    .append(" data-ftype='").append(ftype).append("' data-fmode='").append(fm).append("' data-cnc='")
                                    .append(fcnc).append("' data-name='").append(fname)
                                    .append("' ").append(lockcond).append(style).append(tooltip).append("/>");
                            break;
                    }
                    if (fm.equals("qbutton")) {
                        html.append("<span class='myfieldspan'>"
                                + "<button class='btn btn-default myfieldqbtn' type='button'  onclick=\"execbtn('fieldbtn',this,'").append(tid).append(fdbn).append("','").append(tid).append("');\""+tooltip+">...</button>"
                                + "</span>");
                    }
                    html.append("</div>");
                    html.append("</div>");
                } else {
                    if (!fld.getDataspeci().equals("")) {
                        // Data-specification fields are rendered in "subtop" mode, which selects
                        // sub-top parameter parsing for combo views.
                        html.append(getDataSpeciHtml(base, getsub, fld, "subtop", changeclass, lockcond));
                    }
                }
            }
        }
        html.append("</fieldset>");
        html.append("<fieldset><legend></legend></fieldset>");
        html.append("</form>");
        html.append("</div></div></div>");
        // The change functions and getFieldChangeClass come from the parent table's definitions.
        html.append(getChangeJsCode(pgetb));
        return html.toString();
    }

    // Dock bar listing every float panel other than "mainbill" and "subbill" whose display flag is
    // true or absent. It ends with a headnav entry showing the user name, or nothing without a
    // user, followed by the unit.
    private String getBillDocksHtml(JdbcBase base, GETabletree getb, User user) throws Exception {        
        StringBuilder html = new StringBuilder("");
        html.append("<div class='floatdockbar' style='right:10px;bottom:-10px;'>");
        html.append("<div class='row'><div class='col-lg-1 floatdockbarmin' data-toggle='tooltip' data-placement='left' title='").append(myString.allnodisplay()).append("'>-</div><div class='col-lg-1 floatdockdrag'></div></div>");
        html.append("<div class='row'><div class='col-lg-12'>");
        JsonObject jo = getb.getFloatdocks();
        // The identity map keeps key order. forEachOrdered appends entries in the floatdocks key
        // order.
        jo.keySet().stream().map((o) -> {
            return o;
        }).filter((fid) -> !(fid.equals("mainbill") || fid.equals("subbill"))).forEachOrdered((fid) -> {
            boolean disp=true;
            JsonObject content=jo.getAsJsonObject(fid).getAsJsonObject("content");  
            if(content.has("display")){
                disp=content.get("display").getAsBoolean();
            }
            if(disp){
                html.append("<div class='floatdockbarinner' data-id='").append(fid).append("'>").append(content.get("title").getAsString()).append("</div>");
            }
        });
        html.append("<div class='floatdockbarinner' data-id='headnav' onclick='displayNav();' data-toggle='tooltip' data-placement='left' title='显示导航栏'>");
        html.append(user == null ? "" : user.getName()).append(" ‣").append(base.getUnit());
        html.append("</div>");
        html.append("<div id='headnav' class='floatdock nodisplay'></div>");
        html.append("</div><div class='col-lg-1 floatdockbarmax nodisplay'><span class='glyphicon glyphicon-triangle-left'></span></div></div>");
        html.append("</div>");
        return html.toString();
    }

    // Loads the bill by id and renders its attachment list with upload and delete controls as
    // allowed.
    private String getAttachementHtml(JdbcBase base, GETabletree getb, String bid, User user,boolean bEditable) throws Exception {
        GEBill geb = GEBillDao.getBillByid(base, getb, bid, user);
        return getAttachements(base, getb, geb, user,bEditable);
    }

    // Attachment list for a stored bill. The upload button appears only when the bill is unlocked
    // and editing is allowed. Delete links additionally require that the table does not forbid
    // deleting attachments.
    private String getAttachements(JdbcBase base, GETabletree getb, GEBill geb, User user,boolean bEditable) throws Exception {
        StringBuilder dll = new StringBuilder("");
        if (!geb.isLocked() && bEditable){
            dll.append("<button class='btn btn-xs btn-default' type='button' onclick=\"uploadBillAtt();\"><i class='glyphicon glyphicon-file'></i> 增加附件</button>");
        }
        List<File> filelist = FileDao.find(base, geb.getId(), getb.getId());
        if (filelist != null && filelist.size() > 0) {
            dll.append("<ul class='related-atts-link'>");
            // On a sequential stream, each file passes through both map steps and the forEach
            // before the next file starts. So each li holds its link, info span and closing tag
            // together.
            filelist.stream().map((file) -> {
                dll.append("<li><a href='dl?u=").append(base.getUnit()).append("&fid=").append(file.getId()).append("&cid=").append(getb.getId()).append("&oid=").append(geb.getId()).append("' title='").append(escapeAttr(file.getCreatename()));
                dll.append("&nbsp;&nbsp;").append(file.getCreatetime()).append("' target=_blank>").append(escapeAttr(file.getFilename())).append("</a>");
                return file;
            }).map((file) -> {
                dll.append("<span class='exp-last-normal'><span class='attdeskinfo'>").append(escapeAttr(file.getCreatename())).append("&nbsp;&nbsp;").append(file.getCreatetime()).append("</span>&nbsp;&nbsp;");
                if (!geb.isLocked() && !getb.isNotDelAttachement() && bEditable) {
                    // The file name is JavaScript-escaped and then attribute-escaped, because it
                    // sits in a single-quoted JavaScript string inside a double-quoted onclick
                    // attribute. Example: O'Hara.pdf becomes O\'Hara.pdf, then O\&#39;Hara.pdf.
                    dll.append("<a title='删除' onclick=\"delBillAtt(").append(file.getId()).append(",'").append(escapeAttr(StringEscapeUtils.escapeJavaScript(file.getFilename()))).append("');\"><span class='badge progress-bar-danger'><i class='glyphicon glyphicon-remove'></i></span></a>");
                }
                dll.append("</span>");
                return file;
            }).forEachOrdered((_item) -> {
                dll.append("</li>");
            });
            dll.append("</ul>");
        }
        return dll.toString();
    }

    private static String escapeAttr(String s) {
        // A null string stays null. String arguments pick this overload over escapeAttr(Object).
        if (s == null) {
            return null;
        }
        return StringEscapeUtils.escapeHtml(s).replace("'", "&#39;");
    }

    // Collects a " ce" plus key class for every change definition whose content tid equals tid and
    // whose fields list names this field. Example: entry "3" with tid "T1" and fname "qty" gives "
    // ce3 " for field qty of T1. A null jchange gives "".
    private String getChangeClass(String tid, Field fld, JsonObject jchange) {
        if (jchange == null) {
            return "";
        }
        StringBuilder sc = new StringBuilder("");
        for (Object o : jchange.keySet()) {
            JsonObject jo = jchange.getAsJsonObject(o.toString());
            if (jo.has("content")) {
                JsonObject joo = jo.getAsJsonObject("content");
                if (joo.has("tid")) {
                    if (tid.equals(joo.get("tid").getAsString())) {
                        if (joo.has("fields")) {
                            JsonArray jarr = joo.getAsJsonArray("fields");
                            for (JsonElement ja : jarr) {
                                JsonObject jf = ja.getAsJsonObject();
                                if (fld.getName().equals(jf.get("fname").getAsString())) {
                                    sc.append(" ce").append(o.toString()).append(" ");
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return sc.toString();
    }

    // Builds the change-event script. initMainChangeEvents binds main fields.
    // initSubTopChangeEvents binds sub fields carrying each ce class to a generated function of
    // the same name. getFieldChangeClass maps a table id and field name to those class names. Only
    // definitions with a "func" produce functions, bindings and mappings.
    private String getChangeJsCode(GETabletree getb) {
        StringBuilder html = new StringBuilder("");
        StringBuilder fscript = new StringBuilder("");
        StringBuilder fget = new StringBuilder("");
        // Every non-richtext main field, on change, updates the main data with its value and then
        // calls callfuncs with the change classes for that field.
        html.append("<script>function initMainChangeEvents(){")
                .append("$('.billfield.billmainfield:not(.richtext)').off('change').on('change',function(){var fn=this.getAttribute('data-name');updateMainData(fn,getMainFieldVal(this));callfuncs(getFieldChangeClass('").append(getb.getId()).append("',fn));});")
                .append("}");
        html.append("function initSubTopChangeEvents(){");
        JsonObject jchange = getb.getJchange();
        if (jchange != null) {
            // Each definition key becomes a function named ce plus the key, whose body is the
            // stored func text.
            jchange.keySet().stream().map((o) -> o).forEachOrdered((cid) -> {
                JsonObject jo = jchange.getAsJsonObject(cid);
                if (jo.has("func")) {
                    String cn = "ce" + cid;
                    fscript.append("function ").append(cn).append("(){ ").append(jo.get("func").getAsString()).append("\n").append("}");
                    html.append("$('.subbillfield.").append(cn).append("').off('change').on('change', function (){ ").append(cn).append("();});");
                    if (jo.has("content")) {
                        JsonObject joo = jo.getAsJsonObject("content");
                        if (joo.has("tid")) {
                            String tid = joo.get("tid").getAsString();
                            if (joo.has("fields")) {
                                JsonArray jarr = joo.getAsJsonArray("fields");
                                for (JsonElement ja : jarr) {
                                    JsonObject jf = ja.getAsJsonObject();
                                    String fn = jf.get("fname").getAsString();
                                    // Each listed field adds a test to getFieldChangeClass.
                                    // Example: tid T1 and field qty give
                                    // if(tid==='T1'&&fn==='qty'){cc+='ce3 ';}, so a field listed
                                    // by two definitions gets both names.
                                    fget.append("if(tid==='").append(tid).append("'&&fn==='").append(fn).append("'){");
                                    fget.append("cc+='").append(cn).append(" ';");
                                    fget.append("}");
                                }
                            }
                        }
                    }
                }
            });
        }
        html.append("}");
        html.append(fscript);
        html.append("function getFieldChangeClass(tid,fn){");
        html.append("var cc='';");
        html.append(fget);
        html.append("return cc;");
        html.append("}");
        html.append("</script>");
        return html.toString();
    }

    // View pages need getFieldChangeClass to exist, but no field triggers change functions there.
    private String getViewChangeJsCode() {
        StringBuilder html = new StringBuilder("");
        html.append("<script>");
        html.append("function getFieldChangeClass(tid,fn){");
        html.append("return '';");
        html.append("}");
        html.append("</script>");
        return html.toString();
    }

    // initLoadfuncs runs the func text stored under the given key of the table's load functions,
    // such as "AsView", "AsNew" or "AsEdit". A missing entry gives an empty function.
    private String getLoadfuncsJsCode(GETabletree getb, String as) {
        StringBuilder html = new StringBuilder("");
        html.append("<script>");
        html.append("function initLoadfuncs(){");
        JsonObject jloadfuncs = getb.getJloadfuncs();
        if (jloadfuncs != null) {
            if(jloadfuncs.has(as)){
                JsonObject jo = jloadfuncs.getAsJsonObject(as);
                if (jo.has("func")) {
                    html.append(jo.get("func").getAsString()).append("\n");
                }
            }            
        }
        html.append("}");
        html.append("</script>");
        return html.toString();
    }

    // doBeforeSave plus the cleaned cid runs the stored BeforeSave function text. Without one the
    // function is empty.
    private String getSavefuncsJsCode(String cid, GETabletree getb) {
        StringBuilder html = new StringBuilder("");
        html.append("<script>");
        html.append("function doBeforeSave").append(jsIdent(cid)).append("(){");
        JsonObject jsavefuncs = getb.getJsavefuncs();
        if (jsavefuncs != null) {
            if (jsavefuncs.has("BeforeSave")) {
                JsonObject jo = jsavefuncs.getAsJsonObject("BeforeSave");
                if (jo.has("func")) {
                    html.append(jo.get("func").getAsString()).append("\n");
                }
            }
        }
        html.append("}");
        html.append("</script>");
        return html.toString();
    }

    // Returns count new numbers for every field whose data view type is "autonum" or "自动编号", keyed
    // by database field name. Example: count 2 gives {"msg":"ok","autonums":{"F1":["n1","n2"]}}. A
    // field whose view cannot be found fails the whole request.
    private String getAutonumlist(JdbcBase base, GETabletree getb, User user, int count) throws Exception {
        StringBuilder lst = new StringBuilder("");
        List<Field> flds = getb.getFields();
        GEView gev;
        for (Field fld : flds) {
            if (!fld.getDataspeci().equals("")) {
                gev = GEViewDao.findNoInit(base, fld.getDataspeciid());
                if (gev == null) {
                    throw new Exception(fld.getName() + myString.fieldviewError());
                }
                if (gev.getType().equals("autonum") || gev.getType().equals("自动编号")) {
                    if (lst.length() > 0) {
                        lst.append(",");
                    }
                    lst.append("\"").append(fld.getDbfname()).append("\":[");
                    List nums;
                    nums = SysDao.getSysNumberList(base, gev.getId(), gev.getContent(), user, count);
                    // Reads exactly count entries from the number list returned by
                    // SysDao.getSysNumberList.
                    for (int i = 0; i < count; i++) {
                        if (i > 0) {
                            lst.append(",");
                        }
                        lst.append("\"").append(nums.get(i)).append("\"");
                    }
                    lst.append("]");
                }
            }
        }
        return "{\"msg\":\"ok\",\"autonums\":{" + lst + "}}";
    }

/*
 * Builds the HTML and JavaScript formatter fragments for table cells in the GE bill query,
 * depending on the field type and whether the field is a button, a read-only field or an editable one.
 */
    private String getTDExecBtnHtml(GETabletree subge,Field fld,
            GETabletree pgetb,String styledivscript,JdbcBase base,User user) throws Exception{
        // System fields get no formatter. Other fields get a cell button that runs execbtn with
        // the sub-table id plus field name, the parent id, the table name, the row index and bid.
        if(fld.isSysField()) return "";
        StringBuilder jsonStr=new StringBuilder("");
        String fdbn=fld.getDbfname();
        String dbtn=subge.getDbtname();
        String tid=subge.getId();
        
        String cssclass=fld.getCssClass();
        String tooltip=fld.getTooltip();
        String detailhtml=fld.getFieldDetailhtml();
        
        if(!tooltip.isEmpty()) tooltip=" data-toggle='tooltip' data-placement='left' title='"+tooltip+"' ";

        jsonStr.append(",formatter:function(value, row, index){");
        jsonStr.append("var prediv='',enddiv='';");
        jsonStr.append(styledivscript);
        jsonStr.append("return prediv+\"<div class='").append(cssclass).append(" dspetd ").append(fdbn).
                append("'><button type='button' ");
        jsonStr.append("class='btn btn-xs btn-info' onclick=\\\"execbtn('fieldbtn',this,'").
                append(tid).append(fdbn).append("','");
        jsonStr.append(pgetb.getId()).append("',false,'").append(dbtn).
                append("',\"+index+\",'\"+row.bid+\"');\\\"").append(tooltip).append(">");
        
        // Button text is the custom detail expression when present. Otherwise it is the field's
        // default value in a label.
        if(!detailhtml.isEmpty()){
            detailhtml=subge.subRowScriptFields(detailhtml, user, base);
            jsonStr.append("\"+(").append(detailhtml).append(")+\"");
        }else{
            jsonStr.append("<label>").append(fld.getDefaultval()).append("</label>");
        }
        jsonStr.append("</button></div>\"+enddiv;}");
        return jsonStr.toString();
    }
    
    // Formatter for qbutton cells in read-only sub-tables. Image, chart and attachment types get
    // none. Booleans show √ or "..." inside a clickable font element. Other types show the value,
    // or "..." when empty, and clicking runs execbtn for that row.
    private String getTDExecQbtnHtml(GETabletree subge,Field fld,
            GETabletree pgetb,String styledivscript,JdbcBase base,User user) throws Exception{
        if(fld.isSysField()) return "";
        StringBuilder jsonStr=new StringBuilder("");
        String fdbn=fld.getDbfname();
        String dbtn=subge.getDbtname();
        String tid=subge.getId();

        String ftype=fld.getType();
        String cssclass=fld.getCssClass();
        String detailhtml=fld.getFieldDetailhtml();
        if(!detailhtml.isEmpty()){
            detailhtml=subge.subRowScriptFields(detailhtml, user, base);
        }
        String tooltip=fld.getTooltip();
        if(!tooltip.isEmpty()) tooltip=" data-toggle='tooltip' data-placement='left' title='"+tooltip+"' ";
        switch(ftype){
            case "图片":
            case "图表":
            case "附件": break;
            case "是否":
                jsonStr.append(",formatter : function(value, row, index){");
                jsonStr.append("var prediv='',enddiv='';");
                jsonStr.append(styledivscript);
                jsonStr.append("return prediv+\"<div class='").append(fdbn).append(" ").
                        append(cssclass).append(" '><font class='tdedit' onclick=\\\"execbtn('fieldbtn',this,'").
                        append(tid).append(fdbn).append("','").
                        append(pgetb.getId()).append("',false,'").append(dbtn).
                append("',\"+index+\",'\"+row.bid+\"');\\\"").append(tooltip).append(">");
                //自定义模板显示
                if(!detailhtml.isEmpty()){
                    jsonStr.append("\"+(").append(detailhtml).append(")+\"");
                }else{
                    jsonStr.append("<label>\"+(value===true||value==='true'?\"√\":\"...\")+\"</label>");
                }
                jsonStr.append("</font></div>\"+enddiv;}");
                break;
            default:
                // Decimal values are shown with toFixed and the field's decimal count. All other
                // values are shown as-is.
                String vs="value";
                if(ftype.equals("小数")){
                    vs="(value*1).toFixed("+fld.getDecimal()+")";
                }
                jsonStr.append(",formatter:function(value, row, index){");
                jsonStr.append("var prediv='',enddiv='';");
                jsonStr.append(styledivscript);
                // The wrapping div with the field and CSS classes is emitted only for rows with a
                // truthy value, and closed under the same test.
                jsonStr.append("var val='...';if(value&&value!==''){val=").append(vs).append(";}").
                        append("return prediv+(value?\"<div class='").append(fdbn).append(" ").
                        append(cssclass).append(" '>\":\"\")+\"<font class='tdedit' ");
                jsonStr.append("onclick=\\\"execbtn('fieldbtn',this,'").
                        append(tid).append(fdbn).append("','").
                        append(pgetb.getId()).append("',false,'").
                        append(dbtn).
                        append("',\"+index+\",'\"+row.bid+\"');\\\"").append(tooltip).append(">");
                if(!detailhtml.isEmpty()){
                    jsonStr.append("\"+(").append(detailhtml).append(")+\"");
                }else{
                    jsonStr.append("\"+val+\"");
                }
                jsonStr.append("</font>\"+(value?\"</div>\":\"\")+enddiv;}");
                break;
        }
        return jsonStr.toString();
    }
    // Cell formatter for editable sub-tables, chosen in order. qbutton fields run execbtn on
    // click, and button fields render a button. Editable fields open inline editors. Readonly
    // fields with custom detail HTML return that expression, and other readonly fields get
    // type-based display. System fields get none.
    private String getTDEditHtml(JdbcBase base,GETabletree getb,Field fld,GETabletree pgetb,User user) throws Exception{
        if(fld.isSysField()) return "";
        StringBuilder jsonStr=new StringBuilder("");
        String fdbn=fld.getDbfname();
        String ftype=fld.getType();
        String dbtn=getb.getDbtname();
        String fn=fld.getName();
        String tid=getb.getId();
        String fm=fld.getModel();//数据可编辑状态
        String cssclass=fld.getCssClass();
        String fd=fld.getDecimal();
        
        String fcnc=getb.getCNC(fdbn);
        String detailhtml=fld.getFieldDetailhtml();
        if(!detailhtml.isEmpty()){
            //解析自定义模板
            detailhtml=getb.subRowScriptFields(detailhtml, user, base);
        }
        String tooltip=fld.getTooltip();
        String vs="value";
        if(ftype.equals("小数")){
            vs="(value*1).toFixed("+fd+")";
        }
        if(!tooltip.isEmpty()) tooltip=" data-toggle='tooltip' data-placement='left' title='"+tooltip+"' ";
        // The row style script and row lock script are placed before each formatter's return. The
        // generated code then reads prediv, enddiv and fldlock.
        String styledivscript=getb.getRowFieldStyleScript(base, fld);
        String fldlockscript=getb.getRowFieldLockScript(base, fld);
        if(fm.equals("qbutton")){
            switch(ftype){
                case "图片":
                case "图表":
                case "附件": break;
                case "是否":
                    jsonStr.append(",formatter : function(value, row, index){");
                    jsonStr.append("var prediv='',enddiv='';");
                    jsonStr.append(styledivscript);
                    jsonStr.append("return prediv+\"<div class='").
                            append(cssclass).append(" ").
                            append(fdbn).append("'><font class='tdedit' ");
                    jsonStr.append("onclick=\\\"execbtn('fieldbtn',this,'").
                            append(tid).append(fdbn).append("','").
                            append(pgetb.getId()).append("',false,'").append(dbtn).
                            append("',\"+index+\",'\"+row.bid+\"');\\\" ").append(tooltip).append(">");
                    //自定义模板显示
                    if(!detailhtml.isEmpty()){
                        jsonStr.append("\"+(").append(detailhtml).append(")+\"");
                    }else{
                        jsonStr.append("<label>\"+(value===true||value==='true'?\"√\":\"...\")+\"</label>");
                    }
                    
                    jsonStr.append("</font></div>\"+enddiv;}");
                    break;
                default:
                    jsonStr.append(",formatter:function(value, row, index){");
                    jsonStr.append("var prediv='',enddiv='';");
                    jsonStr.append(styledivscript);
                    jsonStr.append("var val='...';if(value&&value!=='')").
                            append("{val=").append(vs).append(";}").
                            append("return prediv+(value?\"<div class='").append(fdbn).append(" ");
                    jsonStr.append(cssclass).append(" '>\":\"\")+\"<font class='tdedit' ");
                    
                    jsonStr.append("onclick=\\\"execbtn('fieldbtn',this,'").
                            append(tid).append(fdbn).append("','").
                            append(pgetb.getId()).append("',false,'").append(dbtn).
                    append("',\"+index+\",'\"+row.bid+\"');\\\"").append(tooltip).append(">");
                    //自定义模板显示
                    if(!detailhtml.isEmpty()){
                        jsonStr.append("\"+(").append(detailhtml).append(")+\"");
                    }else{
                        jsonStr.append("\"+val+\"");
                    }
                    jsonStr.append("</font>\"+(value?\"</div>\":\"\")+enddiv;}");
                    break;
            }
        }else if(fm.equals("button")){
            jsonStr.append(",formatter : function(value, row, index){");
            jsonStr.append("var prediv='',enddiv='';");
            jsonStr.append(styledivscript);
            jsonStr.append("return prediv+\"<div class='").
                    append(cssclass).
                    append(" dspetd ").
                    append(fdbn).
                    append("'><button type='button' ");
            jsonStr.append("class='btn btn-xs btn-info' onclick=\\\"execbtn('fieldbtn',this,'").
                    append(tid).
                    append(fdbn).
                    append("','").
                    append(pgetb.getId()).append("',false,'").
                    append(dbtn).
                    append("',\"+index+\",'\"+row.bid+\"');\\\"").append(tooltip).append(">");
            if(!detailhtml.isEmpty()){
                jsonStr.append("\"+(").append(detailhtml).append(")+\"");
            }else{
                jsonStr.append(fld.getDefaultval());
            }
            jsonStr.append("</button></div>\"+enddiv;}");
        }else if(!fld.isReadonly()){//只有可编辑字段才可编辑
            switch(ftype){
                case "图片":
                    jsonStr.append(",formatter:function(v, row, index){");
                    jsonStr.append("var prediv='',enddiv='';");
                    jsonStr.append(styledivscript).append(fldlockscript);
                    jsonStr.append("return prediv+\"<div class='").
                            append(cssclass).
                            append(" imgfield \"+(fldlock?\"fieldlock\":\"\")+\"' ");
                    jsonStr.append(" style='background-size:contain;background-image:").
                            append("url(\"+(v&&v!==''?myJSONParse(unescapeHTML(v)).webpath+'?'+(getImageSyncStr()):'')+\")' onclick=\\\"showFieldImage('").
                            append(tid).append("',\"+index+\",'").append(fdbn).
                            append("','").append(fn).append("',true,'\"+row.bid+\"','").
                            append(fcnc).append("','").append(fm).
                            append("');\\\" data-tid='").
                            append(tid).append("' data-cnc='").append(fcnc).
                            append("' data-fid='").append(fdbn).
                            append("' data-bid='\"+row.bid+\"' data-idx='\"+index+\"'").
                            append("/>\"+enddiv;}");
                    break;
                case "附件":
                    jsonStr.append(",formatter:function(v, row, index){");
                    jsonStr.append("var prediv='',enddiv='';var vv=(v&&v!==''?myJSONParse(unescapeHTML(v)):null);");
                    jsonStr.append(styledivscript).append(fldlockscript).append(" return prediv+\"<div class='myinputgroup'><a class='").
                            append(cssclass).
                            append(" attfield \"+(fldlock?\"fieldlock\":\"\")+\"' ");
                    jsonStr.append("href='\"+(vv?vv.webpath+\"' target='_blank\":'javascript:;')+\"' >\"+(vv?vv.name:'')+\"").
                            append("</a>").
                            append("<span class='myfieldtdspan myaddattbtn'>").
                            append("<a title='编辑附件...' class='btn btn-default myfieldview' ").
                            append("onclick=\\\"showFieldAttUpload('").
                            append(tid).append("',\"+index+\",'").
                            append(fdbn).append("','").
                            append(fn).append("',true,'\"+row.bid+\"','").
                            append(fcnc).append("','").append(fm).
                            append("');\\\" >+</a></span></div>\"+enddiv;}");
                    break;
                case "图表":break;
                case "是否":
                    jsonStr.append(",formatter : function(value, row, index){");
                    jsonStr.append("var prediv='',enddiv='';");
                    jsonStr.append(styledivscript).append(fldlockscript).append("return prediv+\"<div class='").
                            append(cssclass).append(" ").
                            append(fdbn).append("'><font class='tdedit \"+(fldlock?\"fieldlock\":\"\")+\"'  ");
                    // Boolean cells toggle through switchSubTDBool, with the current value, table,
                    // row index, field, field name, table id and bid.
                    jsonStr.append("onclick=\\\"switchSubTDBool(this,\"+value+\",'").
                            append(dbtn).
                            append("',\"+index+\",'").
                            append(fdbn).
                            append("','").
                            append(fn).
                            append("','").
                            append(tid).
                            append("','\"+row.bid+\"');\\\">");
                    //自定义模板显示
                    if(!detailhtml.isEmpty()){
                        jsonStr.append("\"+(").append(detailhtml).append(")+\"");
                    }else{
                        jsonStr.append("<label>\"+(value===true||value==='true'?\"√\":\"...\")+\"</label>");
                    }
                    jsonStr.append("</font></div>\"+enddiv;}");
                    break;
                default:
                    jsonStr.append(",formatter:function(value, row, index){");
                    jsonStr.append("var prediv='',enddiv='';");
                    jsonStr.append(styledivscript).append(fldlockscript);
                    
                    // Other types open inputSubTDVal with the field type, current value and
                    // decimal count. Example: a 小数 field with 2 decimals shows "1.50" for 1.5.
                    jsonStr.append("var val='...';if(value&&value!==''){val=").append(vs).append(";}").
                            append("return prediv+(value?\"<div class='").append(fdbn).append(" ").
                            append(cssclass).
                            append(" '>\":\"\")+\"<font class='tdedit \"+(fldlock?\"fieldlock\":\"\")+\"' onclick=\\\"inputSubTDVal('").
                            append(ftype).append("',this,'\"+value+\"','").
                            append(dbtn).append("',\"+index+\",'").
                            append(fdbn).append("','").
                            append(fn).append("','").
                            append(tid).append("','\"+row.bid+\"','" + fd + "');\\\">");
                    //自定义模板显示
                    if(!detailhtml.isEmpty()){
                        jsonStr.append("\"+(").append(detailhtml).append(")+\"");
                    }else{
                        jsonStr.append("\"+val+\"");
                    }
                    jsonStr.append("</font>\"+(value?\"</div>\":\"\")+enddiv;}");
                    break;
            }
        }else if(!detailhtml.isEmpty()){//只读字段如果有自定义模板
            //function(v, row, index){return ***;}
            jsonStr.append(",formatter:function(v, row, index){");
            jsonStr.append("return ").append(detailhtml).append(";");
            jsonStr.append("}");
        }else{
            switch(ftype){
                case "图片":
                    jsonStr.append(",formatter:function(v, row, index){");
                    jsonStr.append("var prediv='',enddiv='';");
                    jsonStr.append(styledivscript).
                            append("var img;if(v&&v!==''){img=myJSONParse(v);}return prediv+\"<div class='").append(cssclass).
                            append(" imgfield' style='background-size:contain;background-image:");
                    jsonStr.append("url(\"+(v&&v!==''?myJSONParse(unescapeHTML(v)).webpath+'?'+(getImageSyncStr()):'')+\")' onclick=\\\"showFieldImage('").append(tid).
                            append("',\"+index+\",'").append(fdbn).
                            append("','").append(fn).append("',false,'\"+row.bid+\"');\\\"").
                            append(" data-tid='").
                            append(tid).append("' data-fid='").append(fdbn).
                            append("' data-bid='\"+row.bid+\"' data-idx='\"+index+\"'").
                            append("/>\"+enddiv;}");
                    break;
                case "附件":
                    jsonStr.append(",formatter:function(v, row, index){");
                    jsonStr.append("var prediv='',enddiv='';");
                    jsonStr.append(styledivscript).
                            append("var att;if(v&&v!==''){att=myJSONParse(unescapeHTML(v));}return prediv+\"<a class='").append(cssclass).
                            append(" attfield' href='\"+(att?att.webpath+\"' target='_blank\":'javascript:;')+\"' >\"+(att?att.name:'')+\"</a>\"+enddiv;}");
                    break;
                case "图表":break;
                case "是否":
                    jsonStr.append(",formatter:function(value, row, index){");
                    jsonStr.append("var prediv='',enddiv='';");
                    jsonStr.append(styledivscript).append("return prediv+\"<div class='").
                            append(cssclass).append("'>\"+(value===true||value==='true'?\"√\":\"&nbsp;\")+\"</div>\"+enddiv;}");
                    break;
                case "小数":
                    jsonStr.append(",formatter:function(v, row, index){");
                    jsonStr.append("var prediv='',enddiv='';");
                    // Decimals within 0.000001 of zero are shown blank, as in the view formatter.
                    jsonStr.append(styledivscript).append("var r='';if(v){if(v!==''){r=(v*1).toFixed(").append(fd).append(");").
                            append("if((r<0.000001&&r>=0)||(r<0&&r>-0.000001)){r='&nbsp;';}}} ").
                            append("return prediv+\"<div class='").
                            append(cssclass).append("'>\"+(r)+\"</div>\"+enddiv;").
                            append("}");
                    break;
                default:
                    // Plain readonly fields with no CSS class and no row style script get no
                    // formatter.
                    if(cssclass.equals("")&&styledivscript.length()<=0) break;
                    jsonStr.append(",formatter:function(value, row, index){");
                    jsonStr.append("var prediv='',enddiv='';");
                    jsonStr.append(styledivscript).append("return prediv+\"<div class='").
                            append(cssclass).append("'>\"+(value?value:'&nbsp;')+\"</div>\"+enddiv;");
                    jsonStr.append("}");
                    break;
            }
        }
        return jsonStr.toString();
    }

    /***
     * 根据数据字段来源构建子单据明细数据单元格
     */
    private String getTDDataSpeciHtml(JdbcBase base, GETabletree getb, Field fld, User user) throws Exception {
        // Sub-table cell formatter for data-specification fields, chosen by the data view's type.
        // "rowindex" numbers rows, "list" and "tree" open showview on click, and "combo" opens a
        // dropdown filled per row. Other view types produce no formatter, and a missing view fails
        // with the field name in brackets.
        GEView gev = GEViewDao.findNoInit(base, fld.getDataspeciid());
        String fname = fld.getName();
        if (gev == null) {
            throw new Exception("【" + fname + "】" + myString.fieldviewError());
        }
        StringBuilder jsonStr = new StringBuilder("");
        String fdbn = fld.getDbfname();
        String tid = getb.getId();
        String dbtn = getb.getDbtname();
        String cssclass = fld.getCssClass();
        //个性化显示
        String detailhtml = fld.getFieldDetailhtml();
        if (!detailhtml.isEmpty()) {
            detailhtml = getb.subRowScriptFields(detailhtml, user, base);
        }
        //小数字段按小数位数显示
        String vs = "value";
        if (fld.getType().equals("小数")) {
            vs = "(value*1).toFixed(" + fld.getDecimal() + ")";
        }
        String styledivscript = getb.getRowFieldStyleScript(base, fld);
        String fldlockscript = getb.getRowFieldLockScript(base, fld);
        switch (gev.getType()) {
            case "rowindex":
                jsonStr.append(",formatter:function(value, row, index){");
                jsonStr.append("var prediv='',enddiv='';");
                jsonStr.append(styledivscript);
                // The formatter writes index+1 back into the row object, so the row carries its
                // displayed number in that field.
                jsonStr.append("row.").append(fdbn).append("=index+1;");
                jsonStr.append("return prediv+\"<div class='subrowindex ").append(cssclass).append("'>");
                if (!detailhtml.isEmpty()) {
                    jsonStr.append("\"+(").append(detailhtml).append(")+\"");
                } else {
                    jsonStr.append("\"+(index + 1)+\"");
                }

                jsonStr.append("</div>\"+enddiv;}");
                break;
            case "list":
            case "tree":
                jsonStr.append(",formatter:function(value, row, index){");
                jsonStr.append("var prediv='',enddiv='';");
                jsonStr.append(styledivscript).append(fldlockscript);
                jsonStr.append("var val='...';if(value&&value!==''){val=").append(vs).append(";}");
                //个性化显示标题编辑框
                jsonStr.append("return \"<div class='").append(cssclass).append(" dspetd ").append(fdbn);
                // When the row's field is locked, the view id passed to showview is empty.
                jsonStr.append("'><font class='tdedit \"+(fldlock?\"fieldlock\":\"\")+\"' onclick=\\\"showview('subbill','") //模式，容器位置
                        .append(fld.getViewSelModal()) //模式，弹出对话框，位置浏览，主表浏览
                        .append("','\"+(fldlock?\"\":\"").append(fld.getDataspeciid()) //视图ID，锁定时为空
                        .append("\")+\"','").append(fld.getDataspeci()) //专属角色条件
                        .append("','").append(fdbn) //字段名
                        .append("','").append(tid) //单据ID
                        .append("',").append("\"+index+\"") //当前行号
                        .append(",'").append("\"+row.bid+\"");
                jsonStr.append("');\\\">");
                jsonStr.append("\"+prediv");
                //是否含个性化内容
                if (!detailhtml.isEmpty()) {
                    jsonStr.append("+(").append(detailhtml).append(")+");
                } else {
                    jsonStr.append("+val+");
                }
                jsonStr.append("enddiv+\"</font></div>\";}");
                break;
            case "combo":
                //生成按行取参数的脚本
                StringBuilder f2 = new StringBuilder("var ulid=guid_16();window['getp'+ulid]=function(idx){");
                StringBuilder s = new StringBuilder("");
                JsonArray jps = gev.getParams();
                if (jps != null && jps.size() > 0) {
                    JsonObject jvps = fld.getViewParams();//对应上层字段的参数设置
                    for (JsonElement o : jps) {
                        JsonObject jp = o.getAsJsonObject();
                        String js = "";
                        String name = jp.get("name").getAsString();
                        if (name.isEmpty()) {
                            continue;
                        }
                        if (jvps != null && jvps.has(name)) {
                            JsonObject oo = jvps.getAsJsonObject(name);
                            String exp = oo.get("expression").getAsString();
                            // A parameter's expression is rewritten by parseSubParams to read from
                            // row idx. Parameters without an expression get an empty value, and
                            // unnamed ones are skipped.
                            js = getb.parseSubParams(exp, "idx", base);
                        }
                        if (s.length() > 0) {
                            s.append(",");
                        }
                        s.append("{name:'").append(name).append("'");
                        s.append(",t:'").append(jp.get("t").getAsString()).append("'");
                        // The d value is spliced in at call time. Example: parameter p with type s
                        // and expression E yields {name:'p',t:'s',d:'<value of E>'}.
                        s.append(",d:'\"+").append((js.isEmpty() ? "\"\"" : js)).append("+\"'}");
                    }
                }
                f2.append("return \"[").append(s).append("]\";};");
                jsonStr.append(",formatter:function(value, row, index){");
                jsonStr.append(f2);
                jsonStr.append("var prediv='',enddiv='';");
                jsonStr.append(styledivscript).append(fldlockscript);
                jsonStr.append("var val='...';if(value&&value!==''){val=").append(vs).append(";}");
                jsonStr.append("return \"<div class='").append(cssclass).append(" dspetd ").append(fdbn).append("'>");
                jsonStr.append("<font class='tdedit \"+(fldlock?\"fieldlock\":\"dropdown-toggle\")+\"' onclick=\\\"refreshSubCombo(this,'\"+ulid+\"','subbill','")
                        .append(fld.getViewSelModal()) //模式，弹出对话框，位置浏览，主表浏览
                        .append("','").append(fld.getDataspeciid()) //视图ID
                        .append("','").append(fname) //字段显示名
                        .append("','").append(fdbn) //字段名
                        .append("','").append(tid) //单据ID
                        .append("','").append(dbtn) //表名
                        .append("',\"+index+\",'\"+row.bid+\"',getp\"+ulid+\"(\"+index+\"));\\\" data-toggle='\"+(fldlock?\"\":\"dropdown\")+\"' aria-haspopup='true' aria-expanded='false' >\"+prediv");
                //是否含个性化内容
                if (!detailhtml.isEmpty()) {
                    jsonStr.append("+(").append(detailhtml).append(")+");
                } else {
                    jsonStr.append("+val+");
                }
                jsonStr.append("enddiv+\"</font>"
                        + "<ul id='\"+ulid+\"' class='dropdown-menu'></ul>"
                        + "</div>\";}");
                break;
        }
        return jsonStr.toString();
    }

    /**
     * 将文本编码为HTML属性值
     */
    private static String encodeAttr(Object value) {
        // HTML attribute encoding of &, <, >, ' and ". Null is encoded as the text "null".
        // Example: a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /***
     * 生成普通数据字段
     */
    private String getDataSpeciHtml(JdbcBase base, GETabletree getb, Field fld,
            String model,
            String changeclass,
            String lockcond) throws Exception {
        //单据ID
        String tid = getb.getId();
        // Labelled text input for a data-specification field, plus a picker button for list or
        // tree views or a dropdown for combo views. Visibility here follows isDisplay alone. The
        // model ("main" or otherwise) picks the label shadow class and the field classes.
        String readonly = fld.isReadonly() ? " readonly='readonly' " : "";
        //判断是否隐藏
        String display = fld.isDisplay() && fld.isDisplay() ? "" : "nodisplay";
        //数据来源字段
        GEView gev = GEViewDao.findNoInit(base, fld.getDataspeciid());
        // A data specification that resolves to no view fails the request with the field title in
        // brackets.
        if (gev == null) {
            throw new Exception("【" + fld.getFieldtitle() + "】" + myString.fieldviewError());
        }
        String vtype = gev.getType();

        String fdbn = fld.getDbfname();//字段名
        String fname = fld.getName();
        String ftype = fld.getType();//字段类型
        String style = fld.getMainFieldCellStyle(); //单元格样式
        // Filled fields are marked notnullinput2 for required fields. Only the branch with no
        // value and no default resets to notnullinput.
        String notnullclass = fld.isNotnull() ? "notnullinput2" : "";

        //自动编号要单独做一个类
        String autonumclass = (vtype.equals("autonum") || vtype.equals("自动编号")) ? "autonum" : "";
        // Auto-number views add an "autonum" class, but only to non-main fields.
        String cssclass = fld.getCssClass();
        String gs = "";
        // List, tree and combo views get the myinputgroup wrapper for their trailing button.
        if (vtype.equals("list") || (vtype.equals("tree")) || vtype.equals("combo")) {
            gs = "myinputgroup";
        }
        StringBuilder dll = new StringBuilder("");

        dll.append("<div class='col-md-1 control-label ").append(fdbn).append(" ").append(display).append(" ").append((model.equals("main") ? "fieldshadow" : "subfieldshadow")).append("'>").append(fld.getFieldtitle()).append("</div>");

        dll.append("<div class='col-md-").append(fld.getFieldColWidth()).append(" ").append(display).append("'><div class='").append(cssclass).append(" ").append(gs).append("'>");

        dll.append("<input ").append(readonly).append(" id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fname).append("' data-type='").append(fld.getPureType()).append("' ").append(lockcond).append(" type='text' data-ftype='").append(ftype).append("'");
        // Value precedence: the stored value after base.parseFormat, then nothing for
        // system-variable and auto-number views, then the default value, then empty. Example: an
        // auto-number field on a new bill gets no value attribute.
        if (fld.getValue() != null) {
            dll.append("value='").append(encodeAttr(base.parseFormat(fld.getValue()))).append("' ").append(SysDao.getDateTimeStr(fld.getType())).append("");
        } else if (vtype.equals("sysvar") || vtype.equals("系统变量")) {
            dll.append(SysDao.getDateTimeStr(fld.getType())).append("");
        } else if (vtype.equals("autonum") || vtype.equals("自动编号")) {
            dll.append(SysDao.getDateTimeStr(fld.getType())).append("");
        } else if (fld.getDefaultval() != null && !fld.getDefaultval().equals("")) {
            dll.append("value='").append(encodeAttr(fld.getDefaultval())).append("' ").append(SysDao.getDateTimeStr(fld.getType()));
        } else {
            dll.append(" ").append(SysDao.getDateTimeStr(fld.getType())).append(" ");
            notnullclass = fld.isNotnull() ? "notnullinput" : "";

        }
        dll.append(" class='")
                .append(notnullclass)
                .append(" form-control t").append(tid).append(" ")
                .append(model.equals("main") ? "billfield billmainfield" : (" subbillfield " + autonumclass) + " ")
                .append(" ").append(changeclass).append(" ")
                .append(fld.isReadonly() ? "" : SysDao.getDateTimeClass(fld.getType()))
                .append("' ");
        dll.append(" ").append(style).append("/>");

        //结束判断，如果是list要多添加一些内容
        if (vtype.equals("list") || vtype.equals("tree")) {
            //如果是自动完成动作需要添加一个script
            if (fld.isAutofill()) {
                // Autofill fields get a typeahead script built from the view's field mappings.
                dll.append("<div><script>").append(getTypeheadScript(getb, fld, gev, model)).append("</script></div>");
            }
            // The "‥" button calls showview with the model, selection modal, view id, role
            // condition, field name and table id.
            dll.append("<span class='myfieldspan'>"
                    + "<button class='btn btn-default myfieldview' type='button'  onclick=\"showview('") //模式，容器位置
                    .append(model) //主单，子单，查询等
                    .append("','").append(fld.getViewSelModal()) //模式，弹出对话框，位置浏览，主表浏览
                    .append("','").append(fld.getDataspeciid()) //视图ID
                    .append("','").append(fld.getDataspeci()) //专属角色条件
                    .append("','").append(fdbn) //字段名
                    .append("','").append(tid) //单据ID
                    .append("');\">‥</button>"
                    + "</span>");
        } else if (vtype.equals("combo")) {
            // Each combo gets a fresh id from SysDao.getUUID12, shared by its dropdown list and
            // its getp function.
            String ulid = SysDao.getUUID12("ul");
            dll.append("<span class='myfieldspan'>"
                    + "<button onclick=\"refreshCombo('") //模式，容器位置
                    .append(ulid).append("','").append(model) //主单，子单，查询等
                    .append("','").append(fld.getViewSelModal()) //模式，弹出对话框，位置浏览，主表浏览
                    .append("','").append(fld.getDataspeciid()) //视图ID
                    .append("','").append(fname) //字段显示名
                    .append("','").append(fdbn) //字段名
                    .append("','").append(tid) //单据ID
                    .append("');\" class='btn btn-default dropdown-toggle myfieldcombo' type='button' data-toggle='dropdown' aria-haspopup='true' aria-expanded='false' >"
                    + "<span class='caret'></span></button>");
            dll.append("<ul id='").append(ulid).append("' class='dropdown-menu'></ul>"
                    + "</span>");
            //生成参数获取脚本
            StringBuilder f2 = new StringBuilder("function getp" + ulid + "(){");
            // getp plus the id returns the view's parameters as a JSON-like string. Expressions
            // are parsed for sub-top fields when the model is "subtop", and for main fields
            // otherwise.
            StringBuilder s = new StringBuilder("");
            JsonArray jps = gev.getParams();
            if (jps != null && jps.size() > 0) {
                JsonObject jvps = fld.getViewParams();//对应上层字段的参数设置
                for (JsonElement o : jps) {
                    JsonObject jp = o.getAsJsonObject();
                    String js = "";
                    String name = jp.get("name").getAsString();
                    if (name.isEmpty()) {
                        continue;
                    }
                    if (jvps != null && jvps.has(name)) {
                        JsonObject oo = jvps.getAsJsonObject(name);
                        String exp = oo.get("expression").getAsString();
                        js = (model.equals("subtop") ? getb.parseSubTopParams(exp, base) : getb.parseMainParams(exp, base));
                    }
                    if (s.length() > 0) {
                        s.append(",");
                    }
                    s.append("{name:'").append(name).append("'");
                    s.append(",t:'").append(jp.get("t").getAsString()).append("'");
                    s.append(",d:'\"+").append((js.isEmpty() ? "\"\"" : js)).append("+\"'}");
                }
            }
            f2.append("return \"[").append(s).append("]\";}");
            dll.append("<script>").append(f2).append("</script>");
        }
        dll.append("</div></div>");

        return dll.toString();
    }

    /**
     * 根据单号生成功能按钮
     */
    private String getBillDirBtnsHtml(JdbcBase base, GETabletree getb, String bid, User user) {
        // Any failure while loading the bill or building buttons results in no buttons, not an
        // error message.
        try {
            GEBill geb = GEBillDao.getBillByid(base, getb, bid, user);
            return geb.getDirToolButtons(base, getb, user);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 根据单号生成功能按钮
     */
    private String getBillBtnsHtml(JdbcBase base, GETabletree getb, String bid, User user) {
        // A bill that cannot be found is replaced by an empty GEBill, so new bills still get
        // toolbar buttons. A failure returns the exception text as the response body.
        try {
            //按单号取本单
            GEBill geb = GEBillDao.getBillByid(base, getb, bid, user);
            //如果没有取到则为新单
            if (geb == null) {
                geb = new GEBill(getb, "", "");
            }
            return geb.getToolBtns(base, getb, user);
        } catch (Exception ex) {
            return ex.toString();
        }
    }

    /**
     * 根据数据视图生成文本框的typehead脚本内容
     */
    private String getTypeheadScript(GETabletree getb, Field fld, GEView gev, String mode) {
        // Builds a Bootstrap typeahead for the field. The source posts the view id to
        // queryGEViewList in list mode. The updater copies mapped values from the chosen record
        // into the bill. The field's own mapped expression also drives displayText and matching.
        StringBuilder html = new StringBuilder("");
        String tid = getb.getId();
        String fdbname = fld.getDbfname();
        String outexp = "";

        // Maps target database field names to expressions written over the chosen record.
        JsonObject jvfs = fld.getViewFields();
        //$(#id).typeahead 的基本格式
        html.append("$('#").append(fdbname).append("').typeahead({")
                .append("source: function(query, process) {  ")
                .append("$.post('queryGEViewList',{vid:'")
                .append(gev.getId())
                .append("',model:'list'},function(res){      process(JSON.parse(res));  ")
                .append("});")
                .append("},")
                .append("updater: function (r) {");
        //生成updater内容
        html.append("var vv;");
        //根据表达式生成
        for (Object o : jvfs.keySet()) {
            String fdbn = o.toString();
            String exp = jvfs.get(o.toString()).getAsString();
            //标准数据字段替换
            Pattern pattern = Pattern.compile("接口\\.[^\\:\\>\\<\\|\\&\\,\\!\\+\\-\\*\\(\\)\\/\\s\\=]+");
            // The pattern matches 接口. followed by a run of characters up to the first operator,
            // bracket, comma, colon, angle bracket or whitespace.
            Matcher m = pattern.matcher(exp);
            //查找所有字段
            while (m.find(0)) {
                // Each match is rewritten to a record lookup, and matching restarts from the start
                // of the new string. Example: 接口.name+接口.code becomes r['name']+r['code'].
                // substring(3) drops the three-character prefix 接口.
                String s = exp.substring(m.start(), m.end());
                exp = exp.substring(0, m.start()) + "r['" + (s.substring(3)) + "']" + exp.substring(m.end());
                m = pattern.matcher(exp);
            }
            html.append("vv=").append(exp).append(";");//单独变量方便后续引用
            // The expression for the field that owns the typeahead becomes the updater's return
            // value and the text used for display and matching. If no mapping targets that field,
            // it stays empty.
            if (fdbn.equals(fdbname)) {
                outexp = exp;
            }
            // Main fields update the main data by field name. Sub-top fields update through the
            // table id and database field name. Other modes only compute vv.
            switch (mode) {
                case "main":
                    html.append("updateMainData('").append(getb.getFieldName(fdbn)).append("',vv);");
                    break;
                case "subtop":
                    html.append("updateSubtopData('").append(tid).append("','").append(fdbn).append("',vv);");
                    break;
                default:
                    break;

            }
        }
        html.append("return ").append(outexp).append(";");
        html.append("},");//结束updater
        //displayText 内容
        html.append("displayText:function(r){if(typeof(r)==='object'){");
        html.append("return ").append(outexp).append(";");
        html.append("}else{    return r;}},");
        //匹配函数
        html.append("matcher:function(r){");
        // ~indexOf is 0, which is falsy, only when indexOf returns -1. So any case-insensitive
        // substring match keeps a suggestion. At most 15 suggestions are shown.
        html.append("return ~(").append(outexp).append(").toLowerCase().indexOf(this.query.toLowerCase());");
        html.append("},items:15});");
        return html.toString();
    }

    /***
     * 构建单据的搜索栏内容
     * @param getb
     * @return
     */
    private String getSearchfieldHtml(GETabletree getb) throws Exception {
        // Hidden search bar for a sub-table, with one or two inputs per searchable field, inside a
        // div whose id is the table name plus "search". Fields marked hidesearch, and image and
        // attachment fields, are left out.
        StringBuilder html = new StringBuilder("<div id='").append(getb.getDbtname()).append("search' class='subsearchkeys nodisplay'>");
        for (Field fld : getb.getFields()) {
            // The title is escaped with EscapeJson2, and its double quotes are turned into single
            // quotes before it goes into the double-quoted title attribute.
            String fieldtitle = RegExp.EscapeJson2(fld.getFieldtitle());
            if (!fld.isHidesearch()) {
                String typeclass = null;
                // Date types set a date picker class and fall through into the number case. That
                // case keeps the class, or uses decimalfield when it is empty. Every range type
                // gets a start input and an end input, with ids s plus field name plus 1 or 2.
                switch (fld.getType()) {
                    //字段不能搜索
                    case "图片":
                    case "附件":
                        continue;
                    case "日期":
                    case "日期时间":
                        typeclass = SysDao.getDateTimeClass(fld.getType());
                    case "小数":
                    case "整数":
                        typeclass = (typeclass == null || typeclass.isEmpty()) ? "decimalfield" : typeclass;
                        html.append("<div class='col-sm-2 mysearchkey'>"
                                + "<input class='form-control searchfield ")
                                .append(typeclass).append("' id='s").append(fld.getDbfname()).append("1' data-field='").append(fld.getDbfname())
                                .append("' data-pos='start").append("' data-type='").append(fld.getType()).append("' ")
                                .append(SysDao.getDateTimeStr(fld.getType())).append(" data-toggle='tooltip' data-placement='left' title=\"").append(fieldtitle.replaceAll("\"", "'"))
                                .append("从\"").append(" type='text' placeholder='").append(fld.getName()).append("从'/>"
                                        + "</div>");
                        html.append("<div class='col-sm-2 mysearchkey'>"
                                + "<input class='form-control searchfield ")
                                .append(typeclass).append("' id='s").append(fld.getDbfname()).append("2' data-field='").append(fld.getDbfname())
                                .append("' ").append(SysDao.getDateTimeStr(fld.getType())).append(" data-type='").append(fld.getType())
                                .append("' data-pos='end'").append(" data-toggle='tooltip' data-placement='left' title=\"").append(fieldtitle.replaceAll("\"", "'")).append("至\"").append(" type='text' placeholder='").append(fld.getName()).append("至'/>"
                                        + "</div>");
                        break;
                    // Boolean fields get a select with an empty choice, true and false.
                    case "是否":
                        html.append("<div class='col-sm-2 mysearchkey'>").append(fieldtitle)
                                .append("&nbsp;<select id='s")
                                .append(fld.getDbfname()).append("' class='searchfield' data-field='")
                                .append(fld.getDbfname())
                                .append("' data-type='")
                                .append(fld.getType())
                                .append("' data-toggle='tooltip' data-placement='left' title=\"").append(fieldtitle.replaceAll("\"", "'"))
                                .append("\" placeholder='").append(fld.getName())
                                .append("'><option value=''></option><option value='true'>是</option><option value='false'>否</option></select></div>");
                        break;
                    default:
                        // All other types get one text input whose id is s plus the field name.
                        html.append("<div class='col-sm-2 mysearchkey'>"
                                + "<input class='form-control searchfield' id='s").append(fld.getDbfname())
                                .append("' data-field='").append(fld.getDbfname())
                                .append("' data-type='").append(fld.getType())
                                .append("' data-toggle='tooltip' data-placement='left' title=\"").append(fieldtitle.replaceAll("\"", "'")).append("\"")
                                .append(" type='text' placeholder='").append(fld.getName())
                                .append("'/>"
                                        + "</div>");
                }
            }
        }
        html.append("</div>");
        return html.toString();
    }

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
        // GET and POST are handled identically.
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
        // POST shares processRequest with GET, so every mode accepts either method.
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Fixed description string returned to the servlet container.
        return "Short description";
    }

}
