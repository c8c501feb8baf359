/*
 * Edits stored table templates through one servlet endpoint. Each template node (GETabletree)
 * carries a JSON content document holding fields, toolbar buttons, formulas, value-change events,
 * floating docks, indexes and assorted settings. processRequest checks the session and routes on
 * the "case" parameter to one handler, passing the "geTable" parameter as JSON text. Most handlers
 * share one read-modify-write path: load the node with base.getGetable, parse its content, change
 * one section, serialize it back, store the value GETableDao.add returns as the node's version,
 * then persist the node with GETabletreeDao.update. Some handlers also create tables, columns or
 * indexes, register or drop permission objects, write to the Svn code store or delete template
 * files. Every handler answers with a JSON object whose "msg" is "ok" on success, and caches are
 * cleared once the dispatch finishes without an exception.
 */
package dordevio.edit;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.CountDao;
import dordevio.dao.DbDao;
import dordevio.dao.GETableDao;
import dordevio.dao.GETabletreeDao;
import dordevio.dao.GEViewDao;
import dordevio.dao.LogDao;
import dordevio.dao.ObjDao;
import dordevio.dao.SvnDao;
import dordevio.dao.SysDao;
import dordevio.dao.UserDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.Field;
import dordevio.getable.GETable;
import dordevio.getable.GETabletree;
import dordevio.getable.GEView;
import dordevio.getable.Svn;
import dordevio.oa.User;
import dordevio.tool.HtmlPage;
import dordevio.tool.InfoUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * The servlet declares no fields, so every call works only from the session attributes and request
 * parameters of that call.
 */
@WebServlet(name = "editGETable", urlPatterns = {"/editGETable"})
public class editGETable extends HttpServlet {

    // Shared entry for GET and POST. It rejects callers without a usable session, re-checks the
    // user, refreshes login info, and then runs exactly one handler chosen by "case". Whatever
    // string the handler returns is written as the response body. When no case matches, the body
    // stays empty.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        // Passing false means no session is created here. A caller with no session keeps user and
        // base null and falls into the {"msg":"false"} branch below.
        HttpSession session = request.getSession(false);
        User user = null;
        JdbcBase base = null;
        if (session != null) {
            user = (User) session.getAttribute("user");
            base = (JdbcBase) session.getAttribute("base");
        }
        PrintWriter out = response.getWriter();
        try {
            // The request is refused when the session lacks a user or a base, when the user name
            // is empty, or when base.isGETable() is false. The reply is the bare "false" message,
            // and no handler runs.
            if (base == null || user == null || "".equals(user.getName()) || !base.isGETable()) {
                out.print("{\"msg\":\"false\"}");
            } else {
                // checkUserOK returns an empty string when the check passes. Any other text is
                // thrown as the exception message, so it reaches the catch below and comes back to
                // the client as msg.
                String chk = user.checkUserOK(base, request);
                if (!chk.equals("")) {
                    throw new Exception(chk);
                }
                // Login info is updated before dispatch, so it is refreshed even when the case is
                // missing or unknown.
                UserDao.updatelogininfo(base, user, request);
                // geTable is JSON text that each handler parses for its own keys, such as
                // getableid and objid. editFieldModelOption is the exception and reads plain
                // request parameters instead.
                String geTable = request.getParameter("geTable");
                String edcase = request.getParameter("case");
                // With no case parameter nothing is printed, but the cache clearing after the
                // switch still runs.
                if (null != edcase) {
                    switch (edcase) {
                        case "editgettype":
                            out.print(editGETType(base, user, geTable, request));
                            break;
                        case "clearfreemarkertemp":
                            out.print(clearFreeMarkerTemp(base, user, geTable));
                            break;
                        case "editproperty":
                            out.print(editGETproperty(base, user, geTable, request));
                            break;
                        case "editlockcond":
                            out.print(editGETlockcond(base, user, geTable, request));
                            break;
                        case "editgeticon":
                            out.print(editGETicon(base, user, geTable, request));
                            break;
                        case "editattachement":
                            out.print(editGETObjCfg(base, user, geTable, "attachement", "修改附件配置"));
                            break;
                        case "editanonymous":
                            out.print(editGETObjCfg(base, user, geTable, "anonymous", "修改匿名鉴权配置"));
                            break;
                        case "edittreedir":
                            out.print(editGETObjCfg(base, user, geTable, "treedir", "修改目录"));
                            break;
                        case "editreltables":
                            out.print(editGETObjCfg(base, user, geTable, "reltables", "配置关联表"));
                            break;
                        case "editrowstyle":
                            out.print(editGETObjCfg(base, user, geTable, "rowstyle", "修改行样式"));
                            break;
                        case "edittreecfg":
                            out.print(editGETObjCfg(base, user, geTable, "treegrid", "修改树型"));
                            break;
                        case "savediroptimode":
                            out.print(editGETObjCfg(base, user, geTable, "diroptimode", "更新目录优化模式"));
                            break;
                        case "editgetdir":
                            out.print(editGETdir(base, user, geTable, request));
                            break;
                        case "base":
                            out.print(editBaseInfo(base, user, geTable, request));
                            break;
                        case "editfieldmodeloption":
                            out.print(editFieldModelOption(base, user, request));
                            break;
                        case "editfield":
                            out.print(editFieldsInfo(base, user, geTable, request));
                            break;
                        case "addfield":
                            out.print(addFieldInfo(base, user, geTable, request));
                            break;
                        case "addtable":
                            out.print(addTableInfo(base, user, geTable, request));
                            break;
                        case "restoretable":
                            out.print(restoreTableInfo(base, user, geTable, request));
                            break;
                        case "addbtninfo":
                            out.print(addToolbtn(base, user, geTable, request));
                            break;
                        case "addfuncinfo":
                            out.print(addFunc(base, user, geTable, request));
                            break;
                        case "addchangeinfo":
                            out.print(addChangeEvent(base, user, geTable, request));
                            break;
                        case "addfloatdock":
                            out.print(addFloatdock(base, user, geTable, request));
                            break;
                        case "addindexkeys":
                            out.print(addIndexkeys(base, user, geTable, request));
                            break;
                        case "editbtninfo":
                            out.print(editToolbtn(base, user, geTable, request));
                            break;
                        case "editchangeinfo":
                            out.print(editChangeEvent(base, user, geTable, request));
                            break;
                        case "editfloatdock":
                            out.print(editFloatdock(base, user, geTable, request));
                            break;
                        case "editindexkeys":
                            out.print(editIndexkeys(base, user, geTable, request));
                            break;
                        case "savesortkey":
                            out.print(saveSortKey(base, user, geTable, request));
                            break;
                        case "deltoolbtn":
                            out.print(delToolbtn(base, user, geTable, request));
                            break;
                        case "delfunc":
                            out.print(delFunc(base, user, geTable, request));
                            break;
                        case "delchangeevent":
                            out.print(delChangeEvent(base, user, geTable, request));
                            break;
                        case "delfloatdock":
                            out.print(delFloatdock(base, user, geTable, request));
                            break;
                        case "delindexkeys":
                            out.print(delIndexkeys(base, user, geTable, request));
                            break;
                        case "submitindexkeys":
                            out.print(submitIndexkeys(base, user, geTable, request));
                            break;
                        case "movetoolbtn":
                            out.print(moveToolbtn(base, user, geTable, request));
                            break;
                        case "editobjextcode":
                            out.print(editObjExtCode(base, user, geTable, request));
                            break;
                        case "editobjcode":
                            // For this case the mode is read from the geTable JSON, not from a
                            // request parameter. change, loadfunc, savefunc and btn store code
                            // inside the table content. The button-like modes store code in the
                            // Svn store keyed per field button. An unmatched mode prints nothing.
                            String mode = InfoUtils.getJsonKeyValue(geTable, "mode");
                            switch (mode) {
                                case "change":
                                    out.print(editChangeCode(base, user, geTable, request));
                                    break;
                                case "loadfunc":
                                    out.print(editLoadfuncCode(base, user, geTable, request));
                                    break;
                                case "savefunc":
                                    out.print(editSavefuncCode(base, user, geTable, request));
                                    break;
                                case "btn":
                                    out.print(editBtnCode(base, user, geTable, request));
                                    break;
                                case "button":
                                case "qbutton":
                                case "fieldbtn":
                                case "elebutton":
                                case "eleimage":
                                case "sign":
                                    out.print(editFieldBtnCode(base, user, geTable, request));
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // An unknown case prints nothing, so the client receives an empty body.
                        default:
                            break;
                    }
                }
                // Caches are cleared after every dispatch so that later reads see the newly stored
                // content. The call sits inside the try, so it is skipped when a handler throws.
                base.clearAllCaches(request);
            }
        } catch (Exception ex) {
            // Handlers report permission and lookup problems as returned messages. Only thrown
            // exceptions land here, such as JSON parse failures, DAO errors or a node that could
            // not be loaded. Their text passes through InfoUtils.parseErrInfo and is embedded
            // directly in the msg value.
            out.print("{\"msg\":\"" + InfoUtils.parseErrInfo(ex.toString()) + "\"}");
        }
    }

    // Replaces the template's sort-key list with the array sent in geTable.sortkeys. The new list
    // is then saved through the usual history-then-update sequence.
    String saveSortKey(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }
        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = jcontent.getString("getableid");
        JSONArray jsortkeys = jcontent.getJSONArray("sortkeys");
        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        // The whole array is replaced, not merged. For example, sending ["a"] over a stored
        // ["b","c"] leaves only ["a"].
        jo.put("sortkeys", jsortkeys);
        getb.setContent(jo.toString());
        // The history entry is written first because its returned value becomes the node's
        // version. The update that follows then persists the node together with that version.
        getb.setVersion(GETableDao.add(base, getb, "更新排序字段"));
        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";

    }

    // Stores save-function code for one object id under content.savefunc. Unlike the change and
    // button variants, it creates missing entries instead of rejecting them.
    String editSavefuncCode(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String codes = InfoUtils.getJsonKeyValue(jcontent, "codes").trim();
        String objid = InfoUtils.getJsonKeyValue(jcontent, "objid").trim();

        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        // The seed is written as JSON text, and the getJSONObject calls that follow read it back
        // as objects. For objid "a1" the section becomes
        // {"a1":{"func":"","content":{"text":"a1"}}} before the code is filled in.
        if (!jo.containsKey("savefunc")) {
            jo.put("savefunc", "{\"" + objid + "\":{\"func\":\"\",\"content\":{\"text\":\"" + objid + "\"}}}");
        }
        JSONObject fjos = jo.getJSONObject("savefunc");
        if (!fjos.containsKey(objid)) {
            fjos.put(objid, "{\"func\":\"\",\"content\":{\"text\":\"" + objid + "\"}}");
        }
        JSONObject oo = fjos.getJSONObject(objid);

        // Only func is replaced, so content.text keeps whatever was seeded or stored earlier. The
        // nested object is changed in place, which is why serializing jo below picks up the
        // change.
        oo.put("func", codes);

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "编辑事件程序代码"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";

    }

    // Mirrors editSavefuncCode but works on content.loadfunc. It seeds a missing section or entry
    // the same way and uses the same history label.
    String editLoadfuncCode(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String codes = InfoUtils.getJsonKeyValue(jcontent, "codes").trim();
        String objid = InfoUtils.getJsonKeyValue(jcontent, "objid").trim();

        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        if (!jo.containsKey("loadfunc")) {
            jo.put("loadfunc", "{\"" + objid + "\":{\"func\":\"\",\"content\":{\"text\":\"" + objid + "\"}}}");
        }
        JSONObject fjos = jo.getJSONObject("loadfunc");
        if (!fjos.containsKey(objid)) {
            fjos.put(objid, "{\"func\":\"\",\"content\":{\"text\":\"" + objid + "\"}}");
        }
        JSONObject oo = fjos.getJSONObject(objid);

        oo.put("func", codes);

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "编辑事件程序代码"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";

    }

    // Sets the func code of an existing value-change event. It does not create entries, so the
    // event must already have been added by addChangeEvent, which starts func as "".
    String editChangeCode(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String codes = InfoUtils.getJsonKeyValue(jcontent, "codes").trim();
        String objid = InfoUtils.getJsonKeyValue(jcontent, "objid").trim();

        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        if (!jo.containsKey("changeevents")) {
            return "{\"msg\":\"值变化不存在！\"}";
        }
        JSONObject fjos = jo.getJSONObject("changeevents");
        if (!fjos.containsKey(objid)) {
            return "{\"msg\":\"值变化不存在！\"}";
        }
        JSONObject oo = fjos.getJSONObject(objid);

        oo.put("func", codes);

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "编辑值变化代码"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";

    }

    // Sets the func code of an existing toolbar button, created by addToolbtn with an empty func.
    // Unknown button ids are rejected with an error message, and nothing is saved.
    String editBtnCode(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String codes = InfoUtils.getJsonKeyValue(jcontent, "codes").trim();
        String objid = InfoUtils.getJsonKeyValue(jcontent, "objid").trim();

        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        if (!jo.containsKey("toolbtns")) {
            return "{\"msg\":\"按钮不存在！\"}";
        }
        JSONObject fjos = jo.getJSONObject("toolbtns");
        if (!fjos.containsKey(objid)) {
            return "{\"msg\":\"按钮不存在！\"}";
        }
        JSONObject oo = fjos.getJSONObject(objid);

        oo.put("func", codes);

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "编辑按钮程序代码"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";

    }

    // Field-level button code is kept in the Svn store, not in the template content. No GETableDao
    // history entry is written here and the node itself is not updated.
    String editFieldBtnCode(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String codes = InfoUtils.getJsonKeyValue(jcontent, "codes").trim();
        String objid = InfoUtils.getJsonKeyValue(jcontent, "objid").trim();
        String fashionid = InfoUtils.getJsonKeyValue(jcontent, "fashionid").trim();
        String title = InfoUtils.getJsonKeyValue(jcontent, "title").trim();

        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }
        // The store key joins template id, fashion id and object id. For example, getbid "t9",
        // fashionid "f1" and objid "b2" give "tid.t9.bid.f1b2". The same key is used for adding
        // and for pruning.
        String searchid = "tid." + getbid + ".bid." + fashionid + objid;
        // The entry label is the title, or the objid when the title is null.
        Svn svn = new Svn(0, title == null ? objid : title, myString.fieldButton(), codes, user.getName(), searchid, 0, "编辑");

        // A version is registered for the key first, then the new entry is added, then older
        // versions for the same key are pruned using the bound the Svn object reports. Keep this
        // order so the new entry exists before pruning.
        SvnDao.addVersion(base, searchid, myString.fieldButton());
        SvnDao.add(base, svn);
        SvnDao.deleteOldVersion(base, svn.getVersionUbound(), searchid);

        return "{\"msg\":\"ok\"}";

    }

    // Saves extension code whose destination depends on mode. freeMarker and htmlpage first switch
    // the node's type to FTL or HTML and record navigation-page code. Any other mode only saves
    // the extension codes.
    String editObjExtCode(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String objid = InfoUtils.getJsonKeyValue(jcontent, "objid").trim();
        String mode = InfoUtils.getJsonKeyValue(jcontent, "mode");

        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        // Unlike most handlers, a missing node is thrown as an exception, so the client receives
        // the thrown message through the catch in processRequest.
        if (getb == null) {
            throw new Exception("模板不存在！");
        }
        // For freeMarker the codes go to SvnDao.saveExtCodes. For htmlpage they go to
        // HtmlPage.saveCodes together with the node. A null mode would fail the switch and end in
        // the catch.
        switch (mode) {
            case "freeMarker":
                addPermiObj(base, user, getb, "FTL");
                SvnDao.editNavPageCode(base, user, getb, objid);
                SvnDao.saveExtCodes(base, jcontent, user);
                break;
            case "htmlpage":
                addPermiObj(base, user, getb, "HTML");
                SvnDao.editNavPageCode(base, user, getb, objid);
                HtmlPage.saveCodes(base, getb, jcontent);
                break;
            default:
                SvnDao.saveExtCodes(base, jcontent, user);
                break;
        }

        return "{\"msg\":\"ok\"}";

    }

    // Changes the node's type only when it differs from the requested one. In that case it
    // persists the node and registers a permission object under the node name with that type.
    // Calling it again with the same type does nothing.
    void addPermiObj(JdbcBase base, User user, GETabletree getb, String type) throws Exception {
        if (!getb.getType().equals(type)) {
            getb.setType(type);
            GETabletreeDao.update(base, getb);
            ObjDao.addPermiObj(base, getb.getName(), type);
        }
    }

    // Swaps the order values of two toolbar buttons, objid and nextid. Both must exist under
    // toolbtns, or the move is refused.
    String moveToolbtn(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String objid = InfoUtils.getJsonKeyValue(jcontent, "objid").trim();
        String nextid = InfoUtils.getJsonKeyValue(jcontent, "nextid").trim();

        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        if (!jo.containsKey("toolbtns")) {
            return "{\"msg\":\"按钮不存在！\"}";
        }
        JSONObject fjos = jo.getJSONObject("toolbtns");
        if (!fjos.containsKey(objid) || !fjos.containsKey(nextid)) {
            return "{\"msg\":\"不能移动！\"}";
        }
        JSONObject oo = fjos.getJSONObject(objid);
        JSONObject nn = fjos.getJSONObject(nextid);
        // The two orders are exchanged. For example, od 2 and nd 5 give the moved button 5 and the
        // other button 2. When both are equal, say 3, the moved button gets 4 and the other keeps
        // 3, so the pair still ends up distinct.
        int od = oo.getInt("order");
        int nd = nn.getInt("order");
        if (nd == od) {
            nd++;
        }
        oo.put("order", nd);
        nn.put("order", od);

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "调整按钮顺序"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";

    }

    // Removes one toolbar button by id. Remaining buttons keep their keys and order values, so
    // gaps stay. If the highest key is removed, addToolbtn's max-plus-one rule reuses it; keys 1,
    // 2, 3 with 3 deleted give the next button key 3 again.
    String delToolbtn(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String objid = InfoUtils.getJsonKeyValue(jcontent, "objid").trim();
        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        if (!jo.containsKey("toolbtns")) {
            return "{\"msg\":\"按钮不存在！\"}";
        }
        JSONObject fjos = jo.getJSONObject("toolbtns");
        if (!fjos.containsKey(objid)) {
            return "{\"msg\":\"按钮不存在！\"}";
        }
        fjos.remove(objid);

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "删除按钮"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";

    }

    // Formulas are keyed by name, as addFunc stores them, so deletion takes the name rather than
    // an objid.
    String delFunc(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String name = InfoUtils.getJsonKeyValue(jcontent, "name").trim();

        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        if (!jo.containsKey("funcs")) {
            return "{\"msg\":\"公式不存在！\"}";
        }
        JSONObject fjos = jo.getJSONObject("funcs");
        if (!fjos.containsKey(name)) {
            return "{\"msg\":\"公式不存在！\"}";
        }
        fjos.remove(name);

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "删除公式"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";

    }

    // Removes one value-change event by id, together with any func code stored inside it.
    String delChangeEvent(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String objid = InfoUtils.getJsonKeyValue(jcontent, "objid").trim();
        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        if (!jo.containsKey("changeevents")) {
            return "{\"msg\":\"值变化不存在！\"}";
        }
        JSONObject fjos = jo.getJSONObject("changeevents");
        if (!fjos.containsKey(objid)) {
            return "{\"msg\":\"值变化不存在！\"}";
        }
        fjos.remove(objid);

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "删除值变化"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";
    }

    // Removes one floating dock by id. An absent section or id returns an error message, and
    // nothing is saved.
    String delFloatdock(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String objid = InfoUtils.getJsonKeyValue(jcontent, "objid").trim();
        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        if (!jo.containsKey("floatdocks")) {
            return "{\"msg\":\"悬浮窗不存在！\"}";
        }
        JSONObject fjos = jo.getJSONObject("floatdocks");
        if (!fjos.containsKey(objid)) {
            return "{\"msg\":\"悬浮窗不存在！\"}";
        }
        fjos.remove(objid);

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "删除悬浮窗"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";
    }

    // Removes an index definition from the content and, when it exists, the matching physical
    // index on the node's database table.
    String delIndexkeys(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String objid = InfoUtils.getJsonKeyValue(jcontent, "objid").trim();
        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        if (!jo.containsKey("indexkeys")) {
            return "{\"msg\":\"索引不存在！\"}";
        }
        JSONObject fjos = jo.getJSONObject("indexkeys");
        if (!fjos.containsKey(objid)) {
            return "{\"msg\":\"索引不存在！\"}";
        }
        JSONObject jidx = fjos.getJSONObject(objid);
        // The index name comes from content.text. The database index is dropped only when the
        // entry has content and base.indexIsExists confirms the index, so a definition that was
        // never submitted just disappears from the JSON.
        if (jidx.containsKey("content")) {
            JSONObject jcont = jidx.getJSONObject("content");
            String iname = jcont.getString("text");
            if (base.indexIsExists(getb.getDbtname(), iname)) {
                DbDao.delIndex(base, getb.getDbtname(), iname);
            }
        }
        fjos.remove(objid);

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "删除索引"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";
    }

    // Turns a stored index definition into a real database index. It drops any index of the same
    // name, rebuilds the column list from the definition's fields, creates the index, and marks
    // the entry as submitted.
    String submitIndexkeys(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String objid = InfoUtils.getJsonKeyValue(jcontent, "objid").trim();
        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        if (!jo.containsKey("indexkeys")) {
            return "{\"msg\":\"索引不存在！\"}";
        }
        JSONObject fjos = jo.getJSONObject("indexkeys");
        if (!fjos.containsKey(objid)) {
            return "{\"msg\":\"false\"}";
        }

        JSONObject jidx = fjos.getJSONObject(objid);
        if (!jidx.containsKey("content")) {
            return "{\"msg\":\"false\"}";
        }

        JSONObject jcont = jidx.getJSONObject("content");
        String iname = jcont.getString("text");
        // type, like unique, is optional in the definition. Missing values become "" and false,
        // and both are handed to DbDao.addIndex.
        String type = jcont.containsKey("type") ? jcont.getString("type") : "";
        // Dropping first makes a re-submit after editIndexkeys replace the old definition instead
        // of colliding with it.
        if (base.indexIsExists(getb.getDbtname(), iname)) {
            DbDao.delIndex(base, getb.getDbtname(), iname);
        }

        boolean unique = false;
        if (jcont.containsKey("unique")) {
            unique = jcont.getBoolean("unique");
        }
        // Each field name is mapped to its column, which is quoted with backticks and given a
        // direction: ASC when order is true or absent, DESC when order is false. For example,
        // Amount mapped to f3 with order false and Date mapped to f5 without order give ["`f3`
        // DESC", "`f5` ASC"]. Names with no column are skipped.
        List flist = new ArrayList();
        JSONArray ja = jcont.getJSONArray("fields");
        if (ja != null && !ja.isEmpty()) {
            for (Object o : ja) {
                JSONObject fld = JSONObject.fromObject(o);
                String fname = fld.getString("fname");
                String fdbname = getb.getFieldDbName(fname);
                if (fdbname != null) {
                    if (fld.containsKey("order")) {
                        fdbname = "`" + fdbname + "` " + (fld.getBoolean("order") ? "ASC" : "DESC");
                    } else {
                        fdbname = "`" + fdbname + "` ASC";
                    }
                    flist.add(fdbname);
                }
            }
            // The index is created only when the fields array is non-empty. With an empty array
            // the old index is dropped and not recreated, yet the entry is still marked submitted
            // below.
            DbDao.addIndex(base, getb.getDbtname(), iname, flist, unique, type);
        }
        // submit is written into the content object in place, and jo is serialized afterwards, so
        // the flag is stored with the template.
        jcont.put("submit", 1);

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "提交编辑索引"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";
    }

    // Replaces the stored definition of one index. The database is not touched until
    // submitIndexkeys runs. If objid is not present, a new history version is still written with
    // the content unchanged.
    String editIndexkeys(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String contents = InfoUtils.getJsonKeyValue(jcontent, "indexkeys").trim();
        String objid = InfoUtils.getJsonKeyValue(jcontent, "objid").trim();

        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        if (!jo.containsKey("indexkeys")) {
            return "{\"msg\":\"索引不存在了！\"}";
        }
        JSONObject fjos = jo.getJSONObject("indexkeys");
        if (fjos.containsKey(objid)) {
            JSONObject oo = fjos.getJSONObject(objid);
            oo.put("content", JSONObject.fromObject(contents));
        }

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "编辑索引"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";
    }

    // Adds a new index definition under indexkeys. It is refused for nodes whose database type is
    // not "Base", and for an objid that is already used.
    String addIndexkeys(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String objid = InfoUtils.getJsonKeyValue(jcontent, "objid").trim();
        String contents = InfoUtils.getJsonKeyValue(jcontent, "indexkeys").trim();

        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        if (!getb.getDbtype().equals("Base")) {
            return "{\"msg\":\"外部数据源不能添加索引！！！\"}";
        }
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        JSONObject fjos = JSONObject.fromObject("{}");
        if (jo.containsKey("indexkeys")) {
            fjos = jo.getJSONObject("indexkeys");
            if (!fjos.isEmpty()) {
                // Duplicate ids are detected by comparing objid with every existing key. The first
                // match returns an error message before anything is written.
                for (Object o : fjos.keySet()) {
                    if (objid.equals(o.toString())) {
                        return "{\"msg\":\"id重复了！\"}";
                    }
                }
            }
        } else {
            // This placeholder is overwritten by the put of fjos further down, which stores the
            // populated section.
            jo.put("indexkeys", "{}");
        }
        JSONObject oo = JSONObject.fromObject("{}");

        oo.put("content", JSONObject.fromObject(contents));

        fjos.put(objid, oo);
        jo.put("indexkeys", fjos);

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "增加索引"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";
    }

    // Updates every attribute of an existing toolbar button except order and func, so position and
    // code survive an edit. It also writes roles from the btnroles key, which addToolbtn never
    // sets.
    String editToolbtn(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String text = InfoUtils.getJsonKeyValue(jcontent, "text").trim();
        String title = InfoUtils.getJsonKeyValue(jcontent, "title").trim();
        String icon = InfoUtils.getJsonKeyValue(jcontent, "icon").trim();
        String type = InfoUtils.getJsonKeyValue(jcontent, "type").trim();
        String permit = InfoUtils.getJsonKeyValue(jcontent, "permit").trim();
        String show = InfoUtils.getJsonKeyValue(jcontent, "show").trim();
        boolean joint = InfoUtils.getJsonKeyValue(jcontent, "joint").trim().equals("true");
        boolean viewhide = InfoUtils.getJsonKeyValue(jcontent, "viewhide").trim().equals("true");
        boolean confirm = InfoUtils.getJsonKeyValue(jcontent, "confirm").trim().equals("true");
        String objid = InfoUtils.getJsonKeyValue(jcontent, "objid").trim();
        String showcond = InfoUtils.getJsonKeyValue(jcontent, "showcond").trim();
        String menugroup = InfoUtils.getJsonKeyValue(jcontent, "menugroup").trim();
        String pfshowcond = InfoUtils.getJsonKeyValue(jcontent, "pfshowcond");
        // When pfshowcond is absent it falls back to showcond, so both conditions end up equal
        // unless the client sends them separately.
        pfshowcond = pfshowcond == null ? showcond : pfshowcond;
        String group = InfoUtils.getJsonKeyValue(jcontent, "group").trim();
        String roles = InfoUtils.getJsonKeyValue(jcontent, "btnroles").trim();

        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        if (!jo.containsKey("toolbtns")) {
            return "{\"msg\":\"按钮不存在了！\"}";
        }
        JSONObject fjos = jo.getJSONObject("toolbtns");
        if (fjos.isEmpty()) {
            return "{\"msg\":\"按钮不存在了！\"}";
        } else {
            // Button text must stay unique among the other buttons. The button being edited is
            // skipped, so saving it with its own unchanged text passes.
            for (Object o : fjos.keySet()) {
                JSONObject fj = JSONObject.fromObject(fjos.get(o));
                if (fj.getString("text").equals(text) && !objid.equals(o.toString())) {
                    return "{\"msg\":\"按钮文字重复了！\"}";
                }
            }
        }
        if (fjos.containsKey(objid)) {
            JSONObject oo = fjos.getJSONObject(objid);
            oo.put("type", type);
            oo.put("icon", icon);
            oo.put("text", text);
            oo.put("title", title);
            oo.put("show", show);
            oo.put("joint", joint);
            oo.put("viewhide", viewhide);
            oo.put("confirm", confirm);
            oo.put("permit", permit);
            oo.put("showcond", showcond);
            oo.put("menugroup", menugroup);
            oo.put("pfshowcond", pfshowcond);
            oo.put("group", group);
            oo.put("roles", roles);
        } else {
            return "{\"msg\":\"按钮不存在了！\"}";
        }

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "修改按钮"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";
    }

    // Replaces only the content of an existing value-change event and leaves its func code in
    // place. A missing objid still produces a new history version with nothing changed.
    String editChangeEvent(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String contents = InfoUtils.getJsonKeyValue(jcontent, "changeevents").trim();
        String objid = InfoUtils.getJsonKeyValue(jcontent, "objid").trim();

        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        if (!jo.containsKey("changeevents")) {
            return "{\"msg\":\"值变化不存在了！\"}";
        }
        JSONObject fjos = jo.getJSONObject("changeevents");
        if (fjos.containsKey(objid)) {
            JSONObject oo = fjos.getJSONObject(objid);
            oo.put("content", JSONObject.fromObject(contents));
        }

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "修改值变化"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";

    }

    // Replaces only the content of an existing floating dock. A missing objid is not rejected, and
    // the unchanged content is still saved with a new version.
    String editFloatdock(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String contents = InfoUtils.getJsonKeyValue(jcontent, "floatdocks").trim();
        String objid = InfoUtils.getJsonKeyValue(jcontent, "objid").trim();

        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        if (!jo.containsKey("floatdocks")) {
            return "{\"msg\":\"悬浮窗不存在了！\"}";
        }
        JSONObject fjos = jo.getJSONObject("floatdocks");
        if (fjos.containsKey(objid)) {
            JSONObject oo = fjos.getJSONObject(objid);
            oo.put("content", JSONObject.fromObject(contents));
        }

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "修改悬浮窗"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";
    }

    // Creates a toolbar button with a new numeric key and an empty func. Its order equals its key,
    // and its text must not match any existing button.
    String addToolbtn(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String text = InfoUtils.getJsonKeyValue(jcontent, "text").trim();
        String title = InfoUtils.getJsonKeyValue(jcontent, "title").trim();
        String icon = InfoUtils.getJsonKeyValue(jcontent, "icon").trim();
        String type = InfoUtils.getJsonKeyValue(jcontent, "type").trim();
        String show = InfoUtils.getJsonKeyValue(jcontent, "show").trim();
        boolean joint = InfoUtils.getJsonKeyValue(jcontent, "joint").trim().equals("true");
        boolean viewhide = InfoUtils.getJsonKeyValue(jcontent, "viewhide").trim().equals("true");
        boolean confirm = InfoUtils.getJsonKeyValue(jcontent, "confirm").trim().equals("true");
        String permit = InfoUtils.getJsonKeyValue(jcontent, "permit").trim();
        String showcond = InfoUtils.getJsonKeyValue(jcontent, "showcond").trim();
        String menugroup = InfoUtils.getJsonKeyValue(jcontent, "menugroup").trim();
        String pfshowcond = InfoUtils.getJsonKeyValue(jcontent, "pfshowcond");
        pfshowcond = pfshowcond == null ? showcond : pfshowcond;
        String group = InfoUtils.getJsonKeyValue(jcontent, "group").trim();

        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        JSONObject fjos = JSONObject.fromObject("{}");
        // The new key is one more than the largest existing key, starting at 1 when there are
        // none. For example, keys "1" and "4" give 5.
        int idx = 1;
        if (jo.containsKey("toolbtns")) {
            fjos = jo.getJSONObject("toolbtns");
            if (!fjos.isEmpty()) {
                for (Object o : fjos.keySet()) {
                    // Keys are parsed as integers, so any non-numeric key in toolbtns throws and
                    // the request ends in the catch of processRequest.
                    int ii = Integer.parseInt(o.toString());
                    if (idx <= ii) {
                        idx = ii + 1;
                    }
                    JSONObject fj = JSONObject.fromObject(fjos.get(o));
                    if (fj.getString("text").equals(text)) {
                        return "{\"msg\":\"按钮文字重复了！\"}";
                    }
                }
            }
        } else {
            jo.put("toolbtns", "{}");
        }
        JSONObject oo = JSONObject.fromObject("{}");
        oo.put("type", type);
        oo.put("icon", icon);
        oo.put("text", text);
        oo.put("title", title);
        oo.put("order", idx);
        oo.put("show", show);
        oo.put("joint", joint);
        oo.put("viewhide", viewhide);
        oo.put("confirm", confirm);
        oo.put("permit", permit);
        oo.put("showcond", showcond);
        oo.put("menugroup", menugroup);
        oo.put("pfshowcond", pfshowcond);
        oo.put("group", group);
        oo.put("func", "");

        // The button is stored under idx, and that same value is its initial order, which
        // moveToolbtn later swaps.
        fjos.put(idx, oo);
        jo.put("toolbtns", fjos);

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "增加按钮"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";

    }

    // Registers a formula entry holding type, name and objid, keyed by its name. A name already
    // used by any entry is rejected.
    String addFunc(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String objid = InfoUtils.getJsonKeyValue(jcontent, "objid").trim();
        String name = InfoUtils.getJsonKeyValue(jcontent, "name").trim();
        String type = InfoUtils.getJsonKeyValue(jcontent, "type").trim();

        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        JSONObject fjos = JSONObject.fromObject("{}");
        if (jo.containsKey("funcs")) {
            fjos = jo.getJSONObject("funcs");
            if (!fjos.isEmpty()) {
                for (Object o : fjos.keySet()) {
                    JSONObject fj = JSONObject.fromObject(fjos.get(o));
                    if (fj.getString("name").equals(name)) {
                        return "{\"msg\":\"公式名称不能重复！\"}";
                    }
                }
            }
        } else {
            jo.put("funcs", "{}");
        }
        JSONObject oo = JSONObject.fromObject("{}");
        oo.put("type", type);
        oo.put("name", name);
        oo.put("objid", objid);

        fjos.put(name, oo);
        jo.put("funcs", fjos);

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "增加公式"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";

    }

    // Adds a value-change event keyed by objid. Its content is parsed from the changeevents text,
    // and func starts empty for editChangeCode to fill later.
    String addChangeEvent(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String objid = InfoUtils.getJsonKeyValue(jcontent, "objid").trim();
        String contents = InfoUtils.getJsonKeyValue(jcontent, "changeevents").trim();

        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        JSONObject fjos = JSONObject.fromObject("{}");
        if (jo.containsKey("changeevents")) {
            fjos = jo.getJSONObject("changeevents");
            if (!fjos.isEmpty()) {
                for (Object o : fjos.keySet()) {
                    if (objid.equals(o.toString())) {
                        return "{\"msg\":\"id重复了！\"}";
                    }
                }
            }
        } else {
            jo.put("changeevents", "{}");
        }
        JSONObject oo = JSONObject.fromObject("{}");

        oo.put("content", JSONObject.fromObject(contents));
        oo.put("func", "");

        fjos.put(objid, oo);
        jo.put("changeevents", fjos);

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "增加值变化"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";

    }

    // Adds a floating dock keyed by objid, with content parsed from the floatdocks text. Duplicate
    // ids are rejected.
    String addFloatdock(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String objid = InfoUtils.getJsonKeyValue(jcontent, "objid").trim();
        String contents = InfoUtils.getJsonKeyValue(jcontent, "floatdocks").trim();

        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        JSONObject fjos = JSONObject.fromObject("{}");
        if (jo.containsKey("floatdocks")) {
            fjos = jo.getJSONObject("floatdocks");
            if (!fjos.isEmpty()) {
                for (Object o : fjos.keySet()) {
                    if (objid.equals(o.toString())) {
                        return "{\"msg\":\"id重复了！\"}";
                    }
                }
            }
        } else {
            jo.put("floatdocks", "{}");
        }
        JSONObject oo = JSONObject.fromObject("{}");

        oo.put("content", JSONObject.fromObject(contents));

        fjos.put(objid, oo);
        jo.put("floatdocks", fjos);

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "增加悬浮窗"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";

    }

    // Creates a new template node either at the root (no selid) or under an existing parent. The
    // response returns the new id and name. No content history is written, only a log entry.
    String addTableInfo(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String pid = InfoUtils.getJsonKeyValue(jcontent, "selid");
        String newdir = InfoUtils.getJsonKeyValue(jcontent, "newdir");
        String outdbid = InfoUtils.getJsonKeyValue(jcontent, "outdbid");
        String outdbmap = InfoUtils.getJsonKeyValue(jcontent, "outdbmap");
        String selfdbtname = InfoUtils.getJsonKeyValue(jcontent, "selfdbtname");

        // A missing data source is thrown rather than returned, and the string "null" counts as
        // missing, so the client receives this text through the catch.
        if (outdbid.equals("") || outdbid.equals("null")) {
            throw new Exception("未选定对应数据源！");
        }
        newdir = newdir.trim();
        String iid = SysDao.getUUID16("t");
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        String dbtname = outdbmap;
        // The database table name defaults to outdbmap. selfdbtname replaces it only when the
        // chosen data source is the base database and a non-empty name was given.
        if (outdbid.equals(DbDao.getBaseDbid()) && selfdbtname != null && !selfdbtname.isEmpty()) {
            dbtname = selfdbtname;
        }
        // A root node is always created as a directory with order 1, an empty version and an empty
        // parent id. It is refused when another root child already has the same name.
        if (pid == null || "".equals(pid)) {
            String oid = outdbid;
            GETabletree childnd = GETabletreeDao.findChild(base, "", newdir);
            if (childnd != null) {
                return "{\"msg\":\"false\"}";
            }

            GETabletree dirnd = new GETabletree(iid, oid, newdir, "{}", user.getName(),
                    1, "", date, date, dbtname, "目录", "启用", "");

            GETabletreeDao.add(base, dirnd);
            LogDao.add(base, "新增表模板:" + dirnd.getName(), myString.logDevelopeType());

            return "{\"msg\":\"ok\",\"id\":\"" + dirnd.getId() + "\",\"name\":\"" + dirnd.getName() + "\"}";
        } else {
            String oid = outdbid;
            GETabletree pgetb = base.getGetable(pid, "", null);
            GETabletree childnd = GETabletreeDao.findChild(base, pid, newdir);
            // A child is refused when the parent cannot be loaded, the name is empty, or a sibling
            // already has that name.
            if (pgetb == null || newdir == null || "".equals(newdir) || childnd != null) {
                return "{\"msg\":\"false\"}";
            }
            // The new child goes after its siblings, and it inherits the parent's version and
            // type. For example, a parent with 3 sub-tables gives order 4.
            int porder = (int) CountDao.subTables(base, pid).getCounts() + 1;
            GETabletree dirnd = new GETabletree(iid, oid, newdir, "{}", user.getName(),
                    porder, pgetb.getVersion(), date, date, dbtname, pgetb.getType(), "启用", pid);

            GETabletreeDao.add(base, dirnd);
            LogDao.add(base, "新增表模板:" + dirnd.getName(), myString.logDevelopeType());

            return "{\"msg\":\"ok\",\"id\":\"" + dirnd.getId() + "\",\"name\":\"" + dirnd.getName() + "\"}";

        }

    }

    // Rolls a node back to a chosen history entry (svnid). It copies content, data source, table
    // name and name from that entry, and sets the version to the entry's id.
    String restoreTableInfo(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String tid = InfoUtils.getJsonKeyValue(jcontent, "tid");
        String svnid = InfoUtils.getJsonKeyValue(jcontent, "svnid");

        if (tid == null || tid.equals("") || svnid == null || svnid.equals("")) {
            return "{\"msg\":\"false！\"}";
        }
        GETabletree getb = GETabletreeDao.findNoInit(base, tid);
        // At least one history entry must exist for the node before any restore is attempted. The
        // variable is then reloaded with the specific entry named by svnid.
        GETable svntb = GETableDao.findLastOne(base, tid);

        if (svntb == null) {
            return "{\"msg\":\"备份不完全，不能恢复！！！\"}";
        }
        svntb = GETableDao.findById(base, svnid);
        if (getb == null || svntb == null) {
            return "{\"msg\":\"指定备份不完全，不能恢复！！\"}";
        }
        getb.setContent(svntb.getContent());
        getb.setDbid(svntb.getDbid());
        getb.setDbtname(svntb.getDbtname());
        getb.setName(svntb.getName());
        // No new GETableDao entry is written, so the node's version points directly at the
        // restored entry and the history itself is left unchanged.
        getb.setVersion(svntb.getId());

        GETabletreeDao.update(base, getb);
        LogDao.add(base, "恢复表模板:" + getb.getName() + "【备份id：" + svnid + " 备份日期：" + svntb.getCreatetime() + "】", myString.logDevelopeType());

        return "{\"msg\":\"ok\"}";

    }

    // Adds a field to a template. It decides whether the node is a main or detail table, ensures
    // the physical table and column exist for base-database nodes, and appends the field
    // definition to the content. The response carries the resulting type.
    String addFieldInfo(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String fieldname = InfoUtils.getJsonKeyValue(jcontent, "fieldname");
        String dataspeci = InfoUtils.getJsonKeyValue(jcontent, "dataspeci");
        String dataspeciid = InfoUtils.getJsonKeyValue(jcontent, "dbdataspeci");
        String defaultval = InfoUtils.getJsonKeyValue(jcontent, "default");
        String fdbname = InfoUtils.getJsonKeyValue(jcontent, "fdbname");
        String sdirhide = InfoUtils.getJsonKeyValue(jcontent, "dirhide");
        boolean dirhide = sdirhide.equals("true");
        String fieldtype = InfoUtils.getJsonKeyValue(jcontent, "fieldtype");
        String state = InfoUtils.getJsonKeyValue(jcontent, "state");
        String fieldwidth = InfoUtils.getJsonKeyValue(jcontent, "fieldwidth");
        String lockcond = InfoUtils.getJsonKeyValue(jcontent, "lockcond");
        String pflockcond = InfoUtils.getJsonKeyValue(jcontent, "pflockcond");
        pflockcond = pflockcond == null ? lockcond : pflockcond;
        String fieldtitle = InfoUtils.getJsonKeyValue(jcontent, "fieldtitle");
        String sreadonly = InfoUtils.getJsonKeyValue(jcontent, "readonly");
        boolean readonly = sreadonly.equals("true");
        String snotnull = InfoUtils.getJsonKeyValue(jcontent, "notnull");
        boolean notnull = snotnull.equals("true");
        String outdbfield = InfoUtils.getJsonKeyValue(jcontent, "outdbfield");
        String fieldscontent = InfoUtils.getJsonKeyValue(jcontent, "content");
        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String type;
        // When the parent is found and is not a directory, the node is a detail table. Otherwise
        // it is a main table and gets a permission object registered under its name.
        GETabletree pdir = base.getGetable(getb.getParentid(), "", null);
        if (pdir != null && !pdir.getType().equals("目录")) {
            type = "明细";
        } else {
            type = "主表";
            ObjDao.addPermiObj(base, getb.getName(), "万能表单");
        }
        getb.setType(type);

        String dbid = getb.getDbid();
        String dbfname;
        // Physical columns are managed only for the base database, or when no data source is set
        // (stored as "null"). For external sources the column name is taken as given.
        if (dbid.equals(DbDao.getBaseDbid()) || dbid.equals("null")) {
            // The table name defaults to "m" plus the node id, for example "mX" for id "X". A
            // stored table name other than "null" or empty takes precedence.
            String dbtname = "m" + getb.getId();
            if (!getb.getDbtname().equals("null") && !getb.getDbtname().isEmpty()) {
                dbtname = getb.getDbtname();
            }
            // The table is created when no name was stored or the named table does not exist. The
            // node then gets the table name and the default field definitions, and is saved before
            // the new field is added.
            if ("null".equals(getb.getDbtname()) || "".equals(getb.getDbtname())
                    || !DbDao.isExistDbTable(base, dbtname)) {
                DbDao.addTable(base, dbtname);
                getb.setDbtname(dbtname);
                getb.addDefaultFieldsContent();
                GETabletreeDao.update(base, getb);
                LogDao.add(base, "增加数据库表:" + dbtname, myString.logDevelopeType());
            } else {
                dbtname = getb.getDbtname();
            }
            if (fdbname != null && !fdbname.equals("")) {
                dbfname = fdbname;
            } else {
                // Without an explicit column name, one is generated as f plus a number starting at
                // the current field count. See getDbfieldname.
                dbfname = getDbfieldname(base, dbtname, getb.getFieldCounts());
            }
            JSONObject jcon = JSONObject.fromObject(fieldscontent);
            // Only the decimal setting from the field's content reaches the column definition,
            // together with type and not-null.
            DbDao.addField(base, dbtname, dbfname, fieldtype,
                    jcon != null && jcon.containsKey("decimal") ? jcon.getString("decimal") : "", notnull);
        } else {
            if (fdbname != null && !fdbname.equals("")) {
                dbfname = fdbname;
            } else {
                dbfname = outdbfield;
            }
        }
        GEView gev = null;
        if (dataspeciid != null && !"".equals(dataspeciid)) {
            gev = GEViewDao.findNoInit(base, dataspeciid);
        }

        // The new field's order is one past the highest existing default-field order. When a data
        // specification id is given, its view's type and content are copied into the field.
        String msg = getb.addFieldContent(new Field(fieldname, state, readonly, notnull,
                dbfname, fieldtype, dataspeci, dataspeciid, getb.getMaxDefFieldporder() + 1,
                null, fieldscontent, (gev != null ? gev.getType() : ""), (gev != null ? gev.getContent() : ""),
                defaultval, "", fieldwidth, lockcond, pflockcond, "", fieldtitle, dirhide, null));
        // addFieldContent returns "ok" on success. Any other text is sent back as msg, and the
        // node is not saved. A column created above stays in the database either way.
        if (!"ok".equals(msg)) {
            return "{\"msg\":\"" + msg + "\"}";
        }
        getb.setVersion(GETableDao.add(base, getb, "增加字段"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\",\"type\":\"" + type + "\"}";
    }

    // Finds the first free column name of the form f<n>, starting at fcounts and counting up. For
    // example, fcounts 5 with f5 and f6 already present returns "f7".
    private String getDbfieldname(JdbcBase base, String tablename, int fcounts) throws Exception {
        String s;
        for (;;) {
            s = "f" + fcounts;
            if (DbDao.isExistField(base, tablename, s)) {
                fcounts++;
            } else {
                break;
            }
        }
        return s;
    }

    // Edits and possibly renames one field. The field is looked up by oldfieldname in
    // content.fields and re-stored under fieldname with all editable attributes replaced.
    String editFieldsInfo(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String fieldname = InfoUtils.getJsonKeyValue(jcontent, "fieldname").trim();
        String dataspeci = InfoUtils.getJsonKeyValue(jcontent, "dataspeci").trim();
        String defaultval = InfoUtils.getJsonKeyValue(jcontent, "default");
        String fieldwidth = InfoUtils.getJsonKeyValue(jcontent, "fieldwidth");
        String lockcond = InfoUtils.getJsonKeyValue(jcontent, "lockcond");
        String pflockcond = InfoUtils.getJsonKeyValue(jcontent, "pflockcond");
        pflockcond = pflockcond == null ? lockcond : pflockcond;
        String fieldtitle = InfoUtils.getJsonKeyValue(jcontent, "fieldtitle");
        String dataspeciid = InfoUtils.getJsonKeyValue(jcontent, "dbdataspeci").trim();
        String fieldtype = InfoUtils.getJsonKeyValue(jcontent, "fieldtype").trim();
        String dbfieldname = InfoUtils.getJsonKeyValue(jcontent, "dbfieldname").trim();
        String fdbname = InfoUtils.getJsonKeyValue(jcontent, "fdbname");
        String oldfieldname = InfoUtils.getJsonKeyValue(jcontent, "oldfieldname").trim();
        String state = InfoUtils.getJsonKeyValue(jcontent, "state").trim();
        String sreadonly = InfoUtils.getJsonKeyValue(jcontent, "readonly");
        boolean readonly = sreadonly.equals("true");
        String snotnull = InfoUtils.getJsonKeyValue(jcontent, "notnull");
        boolean notnull = snotnull.equals("true");
        String sdirhide = InfoUtils.getJsonKeyValue(jcontent, "dirhide");
        boolean dirhide = sdirhide.equals("true");
        String outdbfield = InfoUtils.getJsonKeyValue(jcontent, "outdbfield").trim();
        String fieldscontent = InfoUtils.getJsonKeyValue(jcontent, "content").trim();

        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        if (!jo.containsKey("fields")) {
            return "{\"msg\":\"字段信息不存在！\"}";
        }

        JSONObject jcon = JSONObject.fromObject(fieldscontent);
        // decimal comes from the new field content and is used both for the type comparison and
        // for any newly added column.
        String decimal = jcon != null && jcon.containsKey("decimal") ? jcon.getString("decimal") : "";
        JSONObject fjos = jo.getJSONObject("fields");
        JSONObject oo = fjos.getJSONObject(oldfieldname);
        if (oo == null) {
            return "{\"msg\":\"字段不存在！\"}";
        }

        if (getb.getDbid().equals(DbDao.getBaseDbid())) {
            // changType must run before the field object is overwritten, because it compares the
            // stored type, decimal and notnull with the new values to decide whether to alter the
            // column.
            changType(base, getb.getDbtname(), fjos, oldfieldname, fieldtype, decimal, notnull);
            // A base-database field without a column name gets a generated f<n> column, created
            // right away.
            if (dbfieldname.equals("")) {
                dbfieldname = getDbfieldname(base, getb.getDbtname(), getb.getFieldCounts());
                DbDao.addField(base, getb.getDbtname(), dbfieldname, fieldtype, decimal, notnull);
            }
        }

        // Removing the old key and putting the object under fieldname renames the field. When the
        // name is unchanged, the same key is simply rewritten.
        fjos.remove(oldfieldname);

        oo.put("name", fieldname);
        oo.put("dataspeci", dataspeci);
        oo.put("dataspeciid", dataspeciid);
        oo.put("type", fieldtype);
        // For external data sources the column name is outdbfield when set, otherwise fdbname.
        // When neither is set, the stored dbfname is kept. The text "null" counts as unset.
        if (getb.getDbid().equals(DbDao.getBaseDbid())) {
            oo.put("dbfname", dbfieldname);
        } else {
            if (!outdbfield.equals("null") && !outdbfield.isEmpty()) {
                oo.put("dbfname", outdbfield);
            } else if (!fdbname.equals("null") && !fdbname.isEmpty()) {
                oo.put("dbfname", fdbname);
            }
        }
        oo.put("state", state);
        oo.put("default", defaultval);
        oo.put("fieldwidth", fieldwidth);
        oo.put("lockcond", lockcond);
        oo.put("pflockcond", pflockcond);
        oo.put("fieldtitle", fieldtitle);
        oo.put("readonly", readonly);
        oo.put("notnull", notnull);
        oo.put("dirhide", dirhide);
        oo.put("content", fieldscontent);

        fjos.put(fieldname, oo);
        jo.put("fields", fjos);

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "编辑字段"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";

    }

    // Sets content.modeloption of one field. Its inputs come from the plain request parameters
    // option, tid and fid, not from geTable JSON.
    String editFieldModelOption(JdbcBase base, User user, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        String option = request.getParameter("option");
        String tid = request.getParameter("tid").trim();
        String fdbn = request.getParameter("fid").trim();

        if (tid == null || "".equals(tid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(tid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        if (!jo.containsKey("fields")) {
            return "{\"msg\":\"字段信息不存在！\"}";
        }

        JSONObject fjos = jo.getJSONObject("fields");
        // fid is a database column name, and it is mapped to the field's key in content.fields
        // through getb.getFieldName.
        String fn = getb.getFieldName(fdbn);

        JSONObject oo = fjos.getJSONObject(fn);
        if (oo == null) {
            return "{\"msg\":\"字段不存在！\"}";
        }

        // Content that is absent is replaced by an empty object, so the option can be added even
        // to fields without content.
        JSONObject jfcont = oo.getJSONObject("content");
        if (jfcont == null) {
            jfcont = JSONObject.fromObject("{}");
        }
        jfcont.put("modeloption", option);
        oo.put("content", jfcont);

        fjos.put(fn, oo);
        jo.put("fields", fjos);

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "编辑字段样式配置"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";

    }

    // Alters a column only when the stored type, decimal or not-null flag differs from the new
    // one. For example, type "int" to "int" with decimal "" to "2" triggers an alter, while
    // identical values skip it. The return is silent when the field is not found.
    private void changType(JdbcBase base, String tname, JSONObject fieldjson, String fname, String newtype, String newdecimal, boolean notnull) throws Exception {
        JSONObject oo = fieldjson.getJSONObject(fname);
        if (oo == null) {
            return;
        }
        JSONObject jfcont = oo.getJSONObject("content");
        String olddecimal = jfcont.containsKey("decimal") ? jfcont.getString("decimal") : "";
        boolean oldnotnull = oo.getBoolean("notnull");
        if (!oo.getString("type").equals(newtype) || !newdecimal.equals(olddecimal) || notnull != oldnotnull) {
            DbDao.editFieldType(base, tname, oo.getString("dbfname"), newtype, notnull, newdecimal);
        }

    }

    // Renames a node and can fill in its data source and table name. It also keeps page templates
    // and the permission object in step with the new name.
    String editBaseInfo(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String tid = InfoUtils.getJsonKeyValue(jcontent, "selid");
        String newname = InfoUtils.getJsonKeyValue(jcontent, "newdir");
        String outdbid = InfoUtils.getJsonKeyValue(jcontent, "outdbid");
        String outdbmap = InfoUtils.getJsonKeyValue(jcontent, "outdbmap");
        newname = newname.trim();

        if (tid == null || "".equals(tid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(tid, "", null);
        GETabletree samenamend = GETabletreeDao.findChild(base, getb.getParentid(), newname);
        // Another node under the same parent with the new name blocks the rename. Finding the node
        // itself is allowed, so saving without a name change passes.
        if (samenamend != null && !samenamend.getId().equals(getb.getId())) { //在同一父目录下名称不能重复
            return "{\"msg\":\"名称重复了！\"}";
        }
        if (newname == null || "".equals(newname)) {
            return "{\"msg\":\"false\"}";
        }

        String oldname = getb.getName();

        // HtmlPage.reName is called before setName, while getb still carries the old name.
        if (getb.getType().equals("HTML")) {  //页面类型的如果修改了名称需要更新页面模板名称
            HtmlPage.reName(base, getb, newname);
        }
        getb.setName(newname);
        // Data source and table name are only filled in when they are currently empty, or "null"
        // for the data source. An existing binding is never replaced here.
        if (outdbid != null && !outdbid.equals("") && !outdbid.equals("null")) {
            if (getb.getDbid() == null || getb.getDbid().equals("") || getb.getDbid().equals("null")) {
                getb.setDbid(outdbid);
            }
        }
        if (outdbmap != null && !outdbmap.equals("") && !outdbmap.equals("null")) {
            if (getb.getDbtname() == null || getb.getDbtname().equals("")) {
                getb.setDbtname(outdbmap);
            }
        }

        GETabletreeDao.update(base, getb);
        LogDao.add(base, "修改模板名:" + oldname + " -> " + newname, myString.logDevelopeType());
        // The permission object is renamed from the old name to the new one, so access rules
        // follow the template.
        ObjDao.changePermiObjName(base, oldname, newname);
        return "{\"msg\":\"ok\",\"id\":\"" + getb.getId() + "\",\"name\":\"" + getb.getName() + "\"}";
    }

    // Changes a node's type. When the type really changes, it logs the change and either registers
    // a permission object (any type but directory) or deletes it (directory).
    String editGETType(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String tid = InfoUtils.getJsonKeyValue(jcontent, "selid");
        String newtype = InfoUtils.getJsonKeyValue(jcontent, "newtype");

        if (tid == null || "".equals(tid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(tid, "", null);
        if (newtype == null || "".equals(newtype)) {
            return "{\"msg\":\"false\"}";
        }
        String oldtype = getb.getType();
        String name = getb.getName();
        if (!oldtype.equals(newtype)) {
            getb.setType(newtype);
            GETabletreeDao.update(base, getb);
            LogDao.add(base, "修改模板【" + name + "】的类型：" + oldtype + " -> " + newtype, myString.logDevelopeType());
            if (!newtype.equals("目录")) {
                ObjDao.addPermiObj(base, name, "万能表单");
            } else {
                ObjDao.delete(base, name);
                LogDao.add(base, "删除权限对象：" + name, myString.logDevelopeType());
            }
        }
        return "{\"msg\":\"ok\",\"id\":\"" + getb.getId() + "\",\"name\":\"" + getb.getName() + "\"}";
    }

    // Moves a node to a new parent. The node's type is adjusted to its new position: a detail
    // moved to the root or into a directory becomes a main table, and any node moved under a main
    // table becomes a detail.
    String editGETdir(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String oldid = InfoUtils.getJsonKeyValue(jcontent, "olddir").trim();
        String newid = InfoUtils.getJsonKeyValue(jcontent, "newdir").trim();
        if (oldid == null || "".equals(oldid)) {
            return "{\"msg\":\"false\"}";
        }
        if (newid.equals(oldid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(oldid, "", null);
        if (getb == null) {
            return "{\"msg\":\"请重新选择模板！！！\"}";
        }
        // A target that cannot be loaded is treated as the root, so the parent id becomes empty.
        GETabletree pget = base.getGetable(newid, "", null);
        if (pget == null) {
            newid = "";
        }

        // The type changes only in the two cases below. Moving a main table into another
        // directory, or a detail between main tables, keeps its type; the second path still
        // reorders and drops the permission object.
        if ((pget == null || pget.getType().equals("目录"))
                && getb.getType().equals("明细")) {
            getb.setType("主表");
            ObjDao.addPermiObj(base, getb.getName(), "万能表单");
        } else if (pget != null && pget.getType().equals("主表")) {
            getb.setType("明细");
            // Siblings are counted before the parent id changes, so the moved node is not
            // included. A main table with 2 children gives order 3.
            long ct = CountDao.subTables(base, newid).getCounts();
            getb.setPorder((int) (ct + 1));
            ObjDao.delete(base, getb.getName());
        }

        getb.setParentid(newid);

        GETabletreeDao.update(base, getb);
        LogDao.add(base, "移动模板目录:" + getb.getName(), myString.logDevelopeType());

        return "{\"msg\":\"ok\",\"id\":\"" + getb.getId() + "\",\"name\":\"" + getb.getName() + "\"}";
    }

    // Sets one top-level content key, objname, to the value sent under the same key in geTable.
    // info becomes the history label. It serves the attachment, anonymous, tree-directory,
    // related-tables, row-style, tree-grid and directory-mode cases.
    String editGETObjCfg(JdbcBase base, User user, String content, String objname, String info) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String obj = InfoUtils.getJsonKeyValue(jcontent, objname);
        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        // Any previous value of that key is replaced whole.
        jo.put(objname, obj);

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, info));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";

    }

    // Stores lockcond and pflockcond at the top level of the content. pflockcond falls back to
    // lockcond when absent.
    String editGETlockcond(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String lockcond = InfoUtils.getJsonKeyValue(jcontent, "lockcond");
        String pflockcond = InfoUtils.getJsonKeyValue(jcontent, "pflockcond");
        pflockcond = pflockcond == null ? lockcond : pflockcond;
        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        jo.put("lockcond", lockcond);
        jo.put("pflockcond", pflockcond);

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "修改锁定条件"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";

    }

    // Stores the template icon. Unlike the other editors, empty content is not rejected but
    // started as an empty object.
    String editGETicon(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String geticon = InfoUtils.getJsonKeyValue(jcontent, "geticon");
        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        JSONObject jo;
        if (tcontent == null || "".equals(tcontent)) {
            jo = JSONObject.fromObject("{}");
        } else {
            jo = JSONObject.fromObject(tcontent);
        }

        jo.put("geticon", geticon);

        getb.setContent(jo.toString());
        getb.setVersion(GETableDao.add(base, getb, "修改单据图标"));

        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";

    }

    // Replaces the whole property object in the content. A porder inside it is also copied to the
    // node's own order field.
    String editGETproperty(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }

        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        JSONObject property = InfoUtils.getJsonKeyObject(jcontent, "property");

        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }

        GETabletree getb = base.getGetable(getbid, "", null);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }
        JSONObject jo = JSONObject.fromObject(tcontent);
        if (property.containsKey("porder")) {
            int porder = property.getInt("porder");
            getb.setPorder(porder);
        }
        jo.put("property", property);
        getb.setContent(jo.toString());

        getb.setVersion(GETableDao.add(base, getb, "修改扩展属性"));
        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";

    }

    // Deletes the compiled FreeMarker template file for one template id. It returns "ok" whether
    // or not a file existed. No content or history is changed.
    private String clearFreeMarkerTemp(JdbcBase base, User user, String content) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }
        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        // Both paths are canonicalized, so the file must resolve inside the template directory. An
        // id such as "../x" resolves outside it and the request returns "false" without deleting
        // anything.
        File tempdir = new File(base.getFreeMarkerTempPath() + "/").getCanonicalFile();
        File tempfile = new File(base.getFreeMarkerTempPath() + "/" + getbid + ".ftl");
        if (!tempfile.getCanonicalFile().toPath().startsWith(tempdir.toPath())) {
            return "{\"msg\":\"false\"}";
        }
        if (tempfile.exists()) {
            // The result of delete is not checked, so a failed deletion still answers "ok".
            tempfile.delete();
        }
        return "{\"msg\":\"ok\"}";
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
        // GET and POST run the same handling, so every case can be reached with either method.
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
