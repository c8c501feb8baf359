package dordevio.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.DbDao;
import dordevio.dao.GEBillDao;
import dordevio.dao.LogDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.GEBill;
import dordevio.getable.GETabletree;
import dordevio.oa.User;
import dordevio.tool.FreeMarker;
import dordevio.tool.InfoUtils;
import dordevio.tool.RegExp;

@WebServlet(name = "queryGEBill", urlPatterns = {"/queryGEBill"})
public class queryGEBill extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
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
            if (unit != null && !unit.equals("") && !unit.equals("null") && (base == null || !unit.equals(base.getUnit()))) {
                if (base != null) {
                    base.clearAllCaches(null);
                }
                base = new JdbcBase(unit, LogDao.getUserIp(request));
                if (session != null && su != null && su.equals(unit)) {
                    session.setAttribute("base", base);
                }
            }
            if (base == null) {
                if (unit == null) {
                    throw new Exception("无效网址！");
                } else {
                    throw new Exception(myString.loginAgain());
                }
            }
            base.setServletContext(getServletContext());//JdbcBase中要更新使用
            if (cid == null) {
                cid = "";
            }

            String cnt = request.getParameter("cnt");
            if (tid == null || "".equals(tid)) {
                throw new Exception("请关闭当前界面，刷新重试！");
            }
            if (user != null && user.getName().equals(myString.adminUserName()) && !base.adminCanNav()) {
                throw new Exception("此账户无权限！");
            }

            GETabletree getb = base.getGetable(tid, myString.authorityQueryName(), user);//查询权限getab,基本信息都有;验证用

            //需要登录时要求重新登录，权限在下面authority中去验证
            if (base.isNeedLogin(user, getb, myString.authorityQueryName(), apptoken, appvid)) {
                throw new Exception(myString.loginAgain());
            }
            if (user != null) {
                String chk = user.checkUserOK(base, request);
                if (!chk.equals("")) {
                    throw new Exception(chk);
                }
            }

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

            switch (mode) {
                case "redirect":    //向下串联多单据
                    if (base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid)) {//继续验证view
                        out.print(getReFashionBillHtml(base, cid, getb, bid, fsid, user));
                    }
                    break;
                case "view":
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
                    if (base.havePermit(user, getb, myString.authorityAddName(), apptoken, appvid)) {
                        out.print(getNewBillHtml(base, cid, getb, fsid, user));
                    }
                    break;
                case "edit":
                    //只要有查询权限，但没编辑权限，也显示单据，但不可编辑
                    if (base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid)) {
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
                    out.print(getNewSubBillHtml(base, getb, user));
                    break;
                case "autonum":
                    out.print(getAutonumlist(base, getb, user, Integer.parseInt(cnt)));
                    break;
                case "attachement":
                    //只有查询权限，且是本地db的才能上传（因为其他db不能编辑修改）
                    if (base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid)
                            && getb.getDbname().equals(DbDao.getBaseDbName())) {
                        boolean bEditable = base.havePermit(user, getb, myString.authorityEditName(), apptoken, appvid);
                        out.print(getAttachementHtml(base, getb, bid, user, bEditable));
                    }
                    break;
                case "gettablebtns":
                    if (base.havePermit(user, getb, myString.authorityQueryName(), apptoken, appvid)) {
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
            String err = InfoUtils.parseErrInfo(ex.toString());
            switch (mode) {
                case "autonum":
                case "searchkeydata":
                    out.print("{\"msg\":\"" + err + "\"}");
                    break;
                default:
                    out.print(err);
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
            if (base != null) {
                try {
                    LogDao.add(base, s, "表单信息");
                } catch (Exception e) {
                }
            }
        }
    }

    private void parseFTLAndOut(JdbcBase base, GETabletree getb, PrintWriter out, User user) throws Exception {
        FreeMarker.parseFTLAndOut(base, getb, out, user);
    }

    private String getReFashionBillHtml(JdbcBase base, String cid, GETabletree getb, String bid, String fashionid, User user) throws Exception {
        return getFashionBillHtml("view", cid, getb, bid, fashionid, false);
    }

    private String getFashionBillHtml(String mode, String cid, GETabletree getb, String bid, String fashionid, boolean displayfashionbtn) throws Exception {
        StringBuilder html = new StringBuilder("");
        if (fashionid != null && !fashionid.equals("")) {//一般bid必有
            if (!isIdentifierText(cid)) {
                throw new Exception("无效参数！");
            }
            String jcid = jsStr(cid);
            html.append("<script>function initBillAfter").append(cid).append("(){");//onload已被占用，且会在ajax结束后，不会在optionbill的ajax下再次执行onload
            html.append("initNotnullEvent();");
            html.append("initBill('").append(jsStr(mode)).append("','").append(jcid).append("','").append(jsStr(getb.getId())).append("','").append(jsStr(bid)).append("',false);");
            html.append("setBillFashionFace('").append(jcid).append("','").append(jsStr(fashionid)).append("');");
            html.append("refreshSubBillDatas(false,'").append(jcid).append("');");
            html.append("fillFashionSubdata('").append(jcid).append("');");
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

    private String getViewBillHtml(JdbcBase base, String cid, GETabletree getb, GEBill geb, String fashionid, User user) throws Exception {
        return getViewBillHtml2(base, cid, getb, geb, fashionid, user);
    }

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

    private String getBillDatas(JdbcBase base, GETabletree getb, String bid, User user) throws Exception {
        return "{\"msg\":\"ok\",\"maindata\":" + getMainBillsData(base, getb, bid, user) + ",\"subdata\":" + GEBillDao.getSubBillJsonDataByPid(base, getb, bid) + "}";
    }

    private String getMainBillsDatas(JdbcBase base, GETabletree getb, String bid, User user) throws Exception {
        return "{\"msg\":\"ok\",\"data\":" + getMainBillsData(base, getb, bid, user) + "}";
    }

    private String getSearchKeyDatas(JdbcBase base, GETabletree getb, String bid, HttpServletRequest request, User user) throws Exception {
        String keyfield = request.getParameter("key");
        String val = request.getParameter("val");
        if (val == null) {
            val = "";
        }
        return "{\"msg\":\"ok\",\"data\":" + getSearchKeyData(base, getb, keyfield, val, user) + "}";
    }

    private String getSearchKeyData(JdbcBase base, GETabletree getb, String keyfield, Object val, User user) throws Exception {
        StringBuilder strbuilder = new StringBuilder("");
        List list = GEBillDao.getListByFieldLike(base, getb, keyfield, val, getb.getSearchkeylimit());
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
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

    private String getSubBillsDatas(JdbcBase base, GETabletree getb, String bid, User user) throws Exception {
        return "{\"msg\":\"ok\",\"data\":" + GEBillDao.getSubBillJsonDataByPid(base, getb, bid) + "}";
    }

    private String getMainBillsData(JdbcBase base, GETabletree getb, String bid, User user) throws Exception {
        GEBill bill = GEBillDao.getBillByid(base, getb, bid, user);

        return GEBillDao.getBillDataJson(base, getb, bill, user);
    }

    private String getViewBillHtml2(JdbcBase base, String cid, GETabletree getb, GEBill geb, String fashionid, User user) throws Exception {

        if (fashionid != null && !fashionid.equals("")) {
            return getFashionBillHtml("view", cid, getb, geb.getId(), fashionid, true);
        } else if (!getb.getFashionID().equals("")) {//默认使用此表单的fashion
            return getFashionBillHtml("view", cid, getb, geb.getId(), getb.getFashionID(), true);
        } else {
            return getViewBillCommonFashionHtml(base, cid, getb, geb, user);
        }

    }

    private void initGETs(JdbcBase base, List<GETabletree> gets, User user, String opt) throws Exception {
        if (gets == null || gets.size() < 1) {
            return;
        }
        for (GETabletree ge : gets) {
            ge.init(base, user, opt);
        }
    }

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
        html.append(getViewBillScript(base, cid, getb, geb.getId(), geb.isLocked(), subgets, user));
        if (getb.isAttachementenable() && getb.getAttFloatId().equals("mainbill")) {
            html.append(getViewAttachements(base, getb, geb.getId()));
        }
        html.append("</div>");//.row
        html.append(getViewBillFloatDocks(base, getb, geb, subgets, user));
        html.append("</div>");
        html.append(getViewChangeJsCode());

        html.append(getLoadfuncsJsCode(getb, "AsView"));
        return html.toString();
    }

    private String getViewBillFloatDocks(JdbcBase base, GETabletree getb, GEBill geb, List<GETabletree> subgets, User user) throws Exception {

        StringBuilder html = new StringBuilder("");

        html.append(this.getViewBillFloats(base, getb, geb, subgets, user));
        html.append(this.getBillDocksHtml(base, getb, user));

        return html.toString();
    }

    private String getViewBillFloats(JdbcBase base, GETabletree getb, GEBill geb, List<GETabletree> subgets, User user) throws Exception {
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
            //此处content中的cond应按页面形成时使用的cond，否则可能不一致
            if (content.has("pfshowcond")) {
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
            boolean disp = true;
            if (content.has("display")) {
                disp = content.get("display").getAsBoolean();
            }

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
            html.append("<div class='floatdock' id='").append(fid).append("' style='").
                    append(top.equals("") ? "" : ("top:" + top + ";")).
                    append(left.equals("") ? "" : ("left:" + left + ";")).
                    append(" ").
                    append(top.equals("") && left.equals("") ? ("right:" + (12 + c++) + "%;" + "bottom:" + (10 * c++) + "px;") : "").
                    append(";").append(disp ? "" : "display:none;").
                    append("'>");
            html.append("<div class='row'><div class='floatdocktlresize'></div><div class='col-xs-10 col-md-10 col-lg-10 floatdockdrag'></div><div class='floatdockmin' data-toggle='tooltip' data-placement='left' title='").
                    append(myString.nodisplay()).append(content.get("title").getAsString()).append("'>-</div></div>");
            html.append("<div id='btn").append(fid).append("' class='btn-toolbar myfloatbtns' role='toolbar' aria-label='...'></div>");
            html.append("<div class='row floatdockinner'>");
            html.append("<div>");
            html.append(getViewBillFloatMainHtml(base, fid, getb, geb, user));
            if (getb.isAttachementenable() && getb.getAttFloatId().equals(fid)) {
                html.append("<div class='mybillatt att").append(geb.getId()).append("'>");
                html.append(getViewAttachements(base, getb, geb.getId()));
                html.append("</div>");
            }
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
        int i = 0;
        boolean bActive = false;
        for (JsonElement o : sobjs) {
            JsonObject obj = o.getAsJsonObject();
            if (!obj.get("otype").getAsString().equals("子表")) {
                continue;
            }
            for (GETabletree subge : subgets) {
                if (subge.getId().equals(obj.get("oid").getAsString())) {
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
                    if (subdbtn.equals("") || subdbtn.equals("null")) {
                        continue;
                    }

                    String tmp1, tmp2;
                    if (subge.getPorder() > 0 && !bActive) {
                        tmp1 = "class='active'";
                        tmp2 = "in active";
                        bActive = true;
                    } else {
                        tmp1 = "";
                        tmp2 = "";
                    }
                    int tw = subge.getFieldsDisplayTotalWidth();

                    ulhtml.append("<li role='presentation' ").append(tmp1).append("><a href='").append("#").append(subdbtn).append("tab")
                            .append("' aria-controls='profile' role='tab' data-toggle='tab' data-dbtn='")
                            .append(subdbtn).append("' class='").append(subge.getPorder() < 1 ? "nodisplay" : "").
                            append("'>")
                            .append(subge.getBiastitle())
                            .append("</a></li>");

                    if (subge.isSearchInTable()) {
                        content.append(getSearchfieldHtml(subge));
                    }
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
        ulhtml.append("</ul>");
        content.append("</div>");
        subhtml.append("<div class='subtabs subtab").append(i).append(" fadein'>");
        subhtml.append(ulhtml).append(content);
        subhtml.append("</div>");
        return subhtml.toString();
    }

}
