/*
 * Serves read requests for stored table definitions: tree records whose content is a JSON document
 * holding fields, buttons, events and other settings. processRequest takes the user and JdbcBase
 * from an existing session. It treats the "geTable" parameter as a JSON request and uses the
 * "case" parameter to pick one handler. Each handler loads the table record, pulls out a key, a
 * field list or a versioned Svn code entry, and builds the reply text by hand. Replies are JSON
 * carrying a "msg" member, except where getExecBtnCodes returns raw code or "#" and getSvnContents
 * returns "" for an unknown table. getTable, getTableFieldJustInfo and getExecBtnCodes also check
 * the user's rights.
 */
package dordevio.query;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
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
import dordevio.dao.GETabletreeDao;
import dordevio.dao.ObjDao;
import dordevio.dao.SvnDao;
import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.Field;
import dordevio.getable.FieldComparator;
import dordevio.getable.GETabletree;
import dordevio.getable.Svn;
import dordevio.oa.Obj;
import dordevio.oa.User;
import dordevio.tool.HtmlPage;
import dordevio.tool.InfoUtils;
import dordevio.tool.RegExp;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Mapped to the single path /queryGETable; the "case" parameter, not the URL, selects the
 * operation.
 */
@WebServlet(name = "queryGETable", urlPatterns = {"/queryGETable"})
public class queryGETable extends HttpServlet {

    // Every recognised case prints one handler result, closes the writer and returns at once, so
    // only one reply body is ever written. An absent or unknown case drops out of the switch to
    // the generic false reply.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        // getSession(false) does not create a session, so with no session both user and base stay
        // null and are passed to the handlers as null.
        HttpSession session = request.getSession(false);
        User user = null;
        JdbcBase base = null;
        if (session != null) {
            user = (User) session.getAttribute("user");
            base = (JdbcBase) session.getAttribute("base");
        }
        try {
            // Despite its name, "geTable" carries JSON text such as
            // {"getableid":"12","objid":"b3"}; handlers parse their own keys out of it.
            String gtbname = request.getParameter("geTable");
            String edcase = request.getParameter("case");
            if (null != edcase) {
                switch (edcase) {
                    // The cases through "getreltables" all use getItemObjByKey with the case name
                    // minus its "get" prefix as the content key, and embed the stored value
                    // unquoted.
                    case "getchangeevents":
                        out.print(getItemObjByKey(base,gtbname,"changeevents",request));
                        out.close();
                        return;
                    case "getfloatdocks":
                        out.print(getItemObjByKey(base,gtbname,"floatdocks",request));
                        out.close();
                        return;
                    case "getindexkeys":
                        out.print(getItemObjByKey(base,gtbname,"indexkeys",request));
                        out.close();
                        return;
                    case "gettoolbtns":
                        out.print(getItemObjByKey(base,gtbname,"toolbtns",request));
                        out.close();
                        return;
                    case "getserverfuncs":
                        out.print(getItemObjByKey(base,gtbname,"serverfuncs",request));
                        out.close();
                        return;
                    case "getbillfuncs":
                        out.print(getItemObjByKey(base,gtbname,"billfuncs",request));
                        out.close();
                        return;
                    case "gettreegrid":
                        out.print(getItemObjByKey(base,gtbname,"treegrid",request));
                        out.close();
                        return;
                    case "getrowstyle":
                        out.print(getItemObjByKey(base,gtbname,"rowstyle",request));
                        out.close();
                        return;
                    case "gettreedir":
                        out.print(getItemObjByKey(base,gtbname,"treedir",request));
                        out.close();
                        return;
                    case "getreltables":
                        out.print(getItemObjByKey(base,gtbname,"reltables",request));
                        out.close();
                        return;
                    // lockcond is read through getItemStrByKey, so its value is returned as a
                    // quoted JSON string rather than embedded as an object.
                    case "getlockcond":
                        out.print(getItemStrByKey(base,gtbname,"lockcond",request));
                        out.close();
                        return;
                    // The key looked up here is "geticon" as written, keeping the "get" prefix,
                    // unlike the neighbouring cases.
                    case "geticon":
                        out.print(getItemStrByKey(base,gtbname,"geticon",request));
                        out.close();
                        return;
                    case "getattachement":
                        out.print(getItemObjByKey(base,gtbname,"attachement",request));
                        out.close();
                        return;
                    case "getanonymous":
                        out.print(getItemObjByKey(base,gtbname,"anonymous",request));
                        out.close();
                        return;
                    case "getproperty":
                        out.print(getProperty(base, gtbname, request));
                        out.close();
                        return;
                    case "getfuncs":
                        out.print(getItemObjByKey(base,gtbname,"funcs",request));
                        out.close();
                        return;
                    // The only case whose reply may be raw code or "#" instead of a msg envelope;
                    // callers must handle both shapes.
                    case "getexebtncode":
                        out.print(getExecBtnCodes(base, gtbname, request, user));
                        out.close();
                        return;
                    case "getbtncode":
                        out.print(getBtnCode(base, gtbname, request));
                        out.close();
                        return;
                    case "getsvncontent":
                        out.print(getSvnContent(base, gtbname, request));
                        out.close();
                        return;
                    case "getsvncontents":
                        out.print(getSvnContents(base, gtbname, request));
                        out.close();
                        return;
                    case "getchangecode":
                        out.print(getChangeCode(base, gtbname, request));
                        out.close();
                        return;
                    case "getloadfunccode":
                        out.print(getLoadfuncCode(base, gtbname, request));
                        out.close();
                        return;
                    case "getsavefunccode":
                        out.print(getSavefuncCode(base, gtbname, request));
                        out.close();
                        return;
                    case "getfields":
                        out.print(getFields(base, gtbname, request));
                        out.close();
                        return;
                    // getFieldInfo ignores the geTable JSON and reads "tid" and "fid" straight
                    // from the request parameters.
                    case "getfieldinfo":
                        out.print(getFieldInfo(base, request));
                        out.close();
                        return;
                    case "gettables":
                        out.print(getTables(base, gtbname, request));
                        out.close();
                        return;
                    case "gettable":
                        out.print(getTable(base, gtbname, request, user));
                        out.close();
                        return;
                    case "gettablesandfields":
                        out.print(getTablesAndFields(base, gtbname, request));
                        out.close();
                        return;
                    case "getsortkeys":
                        out.print(getItemObjByKey(base,gtbname,"sortkeys",request));
                        out.close();
                        return;
                    case "gettablefieldjustinfo":
                        out.print(getTableFieldJustInfo(base, gtbname, request, user));
                        out.close();
                        return;
                    default:
                        break;
                }
            }
            // Reached only when "case" is missing or matches no label.
            out.print("{\"msg\":\"false\"}");
            out.close();
        } catch (Exception ex) {
            // Any exception from a handler, including the re-login exception thrown by getTable,
            // becomes a msg reply carrying its escaped message.
            out.print("{\"msg\":\"" + escapeMsg(ex.getMessage()) + "\"}");
        }

    }

    private static String escapeMsg(String s) {
        return RegExp.EscapeJson(String.valueOf(s)).replace("&", "\\u0026").replace("<", "\\u003c").replace(">", "\\u003e");
    }

    //获取表名和字段
    String getTablesAndFields(JdbcBase base, String content, HttpServletRequest request)
            throws Exception {
        // Unlike most handlers, this one parses content once into a JSONObject and reads getableid
        // from it. A blank or missing id leaves getb null and leads to the system table branch.
        JSONObject jcon = JSONObject.fromObject(content);
        String tableid = InfoUtils.getJsonKeyValue(jcon, "getableid");
        GETabletree getb = null;
        if (tableid != null && !tableid.equals("")) {
            // findAndInit is used because getFields() must be populated here; the lighter
            // findNoInit used elsewhere is not enough.
            getb = GETabletreeDao.findAndInit(base, tableid, "", null);
        }
        StringBuilder jsonStr = new StringBuilder("");
        if (getb != null) {
            String tname = getb.getName();
            String type = getb.getType();
            StringBuilder fStr = new StringBuilder("");
            List<Field> flst = getb.getFields();
            if (flst != null && !flst.isEmpty()) {
                for (Field fld : flst) {
                    // Skips fields whose state is "删除" (deleted) and those with porder of 1000 or
                    // more. For example, porder 999 is listed and 1000 is not.
                    if (!fld.getState().equals("删除")
                            && fld.getPorder() < 1000) {
                        if (fStr.length() > 0) {
                            fStr.append(",");
                        }
                        // Each kept field becomes one object. name is the display name, dbfn the
                        // database column, and ptype the type reduced by SysDao.pureFieldType.
                        fStr.append("{\"name\":\"").append(fld.getName())
                                .append("\",\"dbfn\":\"").append(fld.getDbfname())
                                .append("\",\"type\":\"").append(fld.getType())
                                .append("\",\"ptype\":\"").append(SysDao.pureFieldType(fld.getType()))
                                .append("\",\"notnull\":").append(fld.isNotnull())
                                .append(",\"readonly\":").append(fld.isReadonly())
                                .append(",\"order\":").append(fld.getPorder())
                                .append(",\"model\":\"").append(fld.getModel())
                                .append("\"}");
                    }
                }
            }
            // The main table is always the first entry of the tables array, with both sname and
            // name set to its name.
            jsonStr.append("{\"sname\":\"").append(getb.getName()).append("\",")
                    .append("\"name\":\"").append(getb.getName()).append("\",")
                    .append("\"tid\":\"").append(getb.getId()).append("\",")
                    .append("\"fields\":[").append(fStr).append("],")
                    .append("\"dbtn\":\"").append(getb.getDbtname()).append("\",")
                    .append("\"dbid\":\"").append(getb.getDbid()).append("\",")
                    .append("\"type\":\"").append(type).append("\"")
                    .append("}");
            // Child tables are the records whose parent id is this table's id; each must be
            // init'ed before its field list can be read.
            List sublst = GETabletreeDao.getAllByParentid(base, getb.getId());
            if (sublst != null && !sublst.isEmpty()) {
                for (Object o : sublst) {
                    GETabletree subgetb = (GETabletree) o;
                    // Without this init call, getFields() on the child would not be loaded the way
                    // it is for the main table through findAndInit.
                    subgetb.init(base, null, "");
                    fStr = new StringBuilder("");
                    flst = subgetb.getFields();
                    if (flst != null && !flst.isEmpty()) {
                        for (Field fld : flst) {
                            if (!fld.getState().equals("删除")
                                    && fld.getPorder() < 1000) {
                                if (fStr.length() > 0) {
                                    fStr.append(",");
                                }
                                fStr.append("{\"name\":\"").append(fld.getName())
                                        .append("\",\"dbfn\":\"").append(fld.getDbfname())
                                        .append("\",\"type\":\"").append(fld.getType())
                                        .append("\",\"ptype\":\"").append(SysDao.pureFieldType(fld.getType()))
                                        .append("\",\"notnull\":").append(fld.isNotnull())
                                        .append(",\"readonly\":").append(fld.isReadonly())
                                        .append(",\"order\":").append(fld.getPorder())
                                        .append(",\"model\":\"").append(fld.getModel())
                                        .append("\"}");
                            }
                        }
                    }
                    // jsonStr already holds the main table entry at this point, so every child
                    // entry is preceded by a comma.
                    if (jsonStr.length() > 0) {
                        jsonStr.append(",");
                    }
                    jsonStr.append("{\"name\":\"").append(subgetb.getName()).append("\",")
                            .append("\"tid\":\"").append(subgetb.getId()).append("\",")
                            .append("\"fields\":[").append(fStr).append("],")
                            .append("\"dbtn\":\"").append(subgetb.getDbtname()).append("\",")
                            .append("\"dbid\":\"").append(subgetb.getDbid()).append("\",")
                            .append("\"type\":\"").append(type).append("\"")
                            .append("}");
                }
            }
            return "{\"msg\":\"ok\",\"tables\":[" + jsonStr.toString() + "],\"tname\":\""
                    + tname + "\",\"type\":\"" + type + "\"}";
        } else {
            // Falls back to a system object lookup whenever no table record was found, including
            // when the id was blank.
            return getSysTablesAndFields(base, tableid, request);
        }
    }

    //获取系统表表名和字段
    String getSysTablesAndFields(JdbcBase base, String tid, HttpServletRequest request)
            throws Exception {
        // tname and type stay empty unless a system object is found, so a miss still yields an
        // "ok" reply with an empty tables array.
        String tname = "";
        String type = "";
        StringBuilder jsonStr = new StringBuilder("");
        // Only numeric ids are tried, because ObjDao.find takes an int; a non-numeric id skips the
        // lookup instead of failing in parseInt.
        if (RegExp.isNumeric(tid)) {
            Obj obj = ObjDao.find(base, Integer.parseInt(tid));
            if (obj != null) {
                tname = obj.getObjname();
                type = "系统";
                StringBuilder fStr = new StringBuilder("");
                // Columns come straight from the database table named after the object, not from a
                // stored field list, so none are filtered out.
                List<Field> flst = DbDao.getTableFields(base, obj.getObjname());
                if (flst != null && flst.size() > 0) {
                    for (Field fld : flst) {
                        if (fStr.length() > 0) {
                            fStr.append(",");
                        }
                        // Database columns have no separate display name, so name and dbfn are
                        // both the column name, ptype repeats the raw type, and model is empty.
                        // notnull and readonly are not emitted at all.
                        fStr.append("{\"name\":\"").append(fld.getDbfname())
                                .append("\",\"dbfn\":\"").append(fld.getDbfname())
                                .append("\",\"type\":\"").append(fld.getType())
                                .append("\",\"ptype\":\"").append(fld.getType())
                                .append("\",\"order\":").append(fld.getPorder())
                                .append(",\"model\":\"").append("")
                                .append("\"}");
                    }
                }
                jsonStr.append("{\"sname\":\"").append(tname).append("\",")
                        .append("\"name\":\"").append(tname).append("\",")
                        .append("\"tid\":\"").append(tid).append("\",")
                        .append("\"fields\":[").append(fStr).append("],")
                        .append("\"dbtn\":\"").append(obj.getObjname()).append("\",")
                        .append("\"dbid\":\"").append(DbDao.getBaseDbid()).append("\",")
                        .append("\"type\":\"").append(type).append("\"")
                        .append("}");
            }
        }
        return "{\"msg\":\"ok\",\"tables\":[" + jsonStr.toString()
                + "],\"tname\":\"" + tname + "\",\"type\":\"" + type + "\"}";
    }

    // Builds a flat list of the main table followed by its children, each with only name, tid and
    // dbtn. findNoInit suffices because no field data is read.
    String getTables(JdbcBase base, String content, HttpServletRequest request)
            throws Exception {
        String tableid = InfoUtils.getJsonKeyValue(content, "getableid");
        GETabletree getb = GETabletreeDao.findNoInit(base, tableid);
        StringBuilder jsonStr = new StringBuilder("");
        if (getb != null) {
            jsonStr.append("{\"name\":\"").append(getb.getName()).append("\",")
                    .append("\"tid\":\"").append(getb.getId()).append("\",")
                    .append("\"dbtn\":\"").append(getb.getDbtname()).append("\"")
                    .append("}");

            List sublst = GETabletreeDao.getAllByParentid(base, getb.getId());
            if (sublst != null && !sublst.isEmpty()) {
                for (Object o : sublst) {
                    if (jsonStr.length() > 0) {
                        jsonStr.append(",");
                    }
                    GETabletree subgetb = (GETabletree) o;
                    jsonStr.append("{\"name\":\"").append(subgetb.getName()).append("\",")
                            .append("\"tid\":\"").append(subgetb.getId()).append("\",")
                            .append("\"dbtn\":\"").append(subgetb.getDbtname()).append("\"")
                            .append("}");
                }
            }
        }
        // A missing table yields "ok" with an empty tables array rather than "false".
        return "{\"msg\":\"ok\",\"tables\":[" + jsonStr.toString() + "]}";
    }

    //获取表
    String getTable(JdbcBase base, String content, HttpServletRequest request, User user)
            throws Exception {
        // Only administrators or developers may read the whole definition. Anyone else, including
        // a request with no session user, gets an exception whose loginAgain message is turned
        // into the msg reply by processRequest.
        if (user == null || (!user.isAdministrator(base) && !user.isDeveloper(base))) {
            throw new Exception(myString.loginAgain());
        }
        String tableid = InfoUtils.getJsonKeyValue(content, "getableid");
        // The user is passed to findAndInit here, unlike the other callers in this class, which
        // pass null.
        GETabletree getb = GETabletreeDao.findAndInit(base, tableid, "", user);
        StringBuilder jsonStr = new StringBuilder("");
        if (getb != null) {
            jsonStr.append("\"name\":\"").append(getb.getName()).append("\",")
                    .append("\"tid\":\"").append(getb.getId()).append("\",")
                    .append("\"dbtn\":\"").append(getb.getDbtname()).append("\",")
                    .append("\"type\":\"").append(getb.getType()).append("\",")
                    .append("\"dbid\":\"").append(getb.getDbid()).append("\",")
                    .append("\"dbnm\":\"").append(getb.getDbname()).append("\"")
                    .append(",\"content\":")
                    .append((getb.getContent() != null && !getb.getContent().isEmpty()) ? getb.getContent() : "{}")
                    .append("");
        }
        return "{\"msg\":\"ok\"," + jsonStr.toString() + "}";
    }

    //获取表字段
    String getFields(JdbcBase base, String content, HttpServletRequest request)
            throws SQLException {
        // Reads fields from the raw stored content, keyed by display name, rather than from an
        // initialised field list.
        String tableid = InfoUtils.getJsonKeyValue(content, "getableid");
        GETabletree getb = GETabletreeDao.findNoInit(base, tableid);
        JSONObject jo = JSONObject.fromObject(getb.getContent());
        // Content without a "fields" object gives "false", while an empty "fields" object gives
        // "ok" with an empty array.
        if (!jo.containsKey("fields")) {
            return "{\"msg\":\"false\"}";
        }
        JSONObject fjos = jo.getJSONObject("fields");
        StringBuilder jsonStr = new StringBuilder("");
        if (!fjos.isEmpty()) {
            // Fields are ordered by FieldComparator, each carrying its porder. TreeSet keeps only
            // one of any entries the comparator reports as equal.
            TreeSet<Field> ts = new TreeSet<Field>(new FieldComparator());
            for (Object o : fjos.keySet()) {
                JSONObject fj = JSONObject.fromObject(fjos.get(o));
                // A field with no "state" key counts as not deleted and is emitted with an empty
                // state.
                boolean hstate = fj.containsKey("state");
                if (hstate && fj.getString("state").equals("删除")) {
                    continue;
                }
                if (fj.getInt("porder") >= 1000) {
                    continue;
                }
                // jsonStr is reused as the buffer for one field at a time; it is reset below
                // before the ordered list is joined.
                jsonStr = new StringBuilder("{\"tid\":\"" + getb.getId() + "\"");
                jsonStr.append(",\"porder\":").append(fj.getString("porder")).append("");
                jsonStr.append(",\"tdbname\":\"").append(getb.getDbtname()).append("\"");
                jsonStr.append(",\"tname\":\"").append(getb.getName()).append("\"");
                jsonStr.append(",\"fdbname\":\"").append(fj.getString("dbfname")).append("\"");
                jsonStr.append(",\"fname\":\"").append(o.toString()).append("\"");
                jsonStr.append(",\"ftype\":\"").append(fj.getString("type")).append("\"");
                jsonStr.append(",\"fptype\":\"").append(SysDao.pureFieldType(fj.getString("type"))).append("\"");
                jsonStr.append(",\"state\":\"").append((hstate ? fj.getString("state") : "")).append("\"");
                jsonStr.append(",\"dataspeci\":\"").append(fj.getString("dataspeci")).append("\"");
                // dbdataspeci falls back to an empty string when the field has no dataspeciid.
                jsonStr.append(",\"dbdataspeci\":\"").append(
                        fj.containsKey("dataspeciid") ? fj.getString("dataspeciid") : "").append("\"");
                jsonStr.append("}");

                ts.add(new Field(jsonStr.toString(), fj.getInt("porder")));
            }

            // Joins the per-field objects in TreeSet order, comma-separated, into the fields
            // array.
            jsonStr = new StringBuilder("");
            Iterator<Field> i = ts.iterator();
            while (i.hasNext()) {
                Field f = i.next();
                if (jsonStr.length() > 0) {
                    jsonStr.append(",");
                }
                jsonStr.append(f.getJsonStr());
            }
        }
        return "{\"msg\":\"ok\",\"fields\":[" + jsonStr.toString() + "]}";
    }

    //获取字段信息
    String getFieldInfo(JdbcBase base, HttpServletRequest request) throws Exception {
        String tid = request.getParameter("tid");
        if (tid != null) {
            tid = tid.trim();
        }
        // fid names a database column; it is mapped to the display name below because the stored
        // fields object is keyed by display names.
        String fdbn = request.getParameter("fid").trim();
        // A blank or missing tid is rejected before any lookup.
        if (tid == null || "".equals(tid)) {
            return "{\"msg\":\"false！\"}";
        }

        GETabletree getb = GETabletreeDao.findAndInit(base, tid, "", null);
        String tcontent = getb.getContent();
        // An empty definition gives a distinct message ("table info does not exist") rather than a
        // parse attempt.
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }

        JSONObject jo = JSONObject.fromObject(tcontent);
        if (!jo.containsKey("fields")) {
            return "{\"msg\":\"字段信息不存在！\"}";
        }
        JSONObject fjos = jo.getJSONObject("fields");

        //由数据库字段名取得界面字段名，再按界面字段名查找字段信息
        String fn = getb.getFieldName(fdbn);
        // The matching field object is returned whole, with the stored content's own keys.
        JSONObject oo=fjos.getJSONObject(fn);
        return "{\"msg\":\"ok\",\"field\":" + oo.toString() + "}";
    }
    
    //获取 属性
    String getProperty(JdbcBase base, String content, HttpServletRequest request)
            throws SQLException {
        // porder is kept on the table record, not in the content's property object, so it is
        // merged into the reply here.
        String tableid = InfoUtils.getJsonKeyValue(content, "getableid");
        GETabletree getb = GETabletreeDao.findNoInit(base, tableid);
        if (getb != null) {
            // Null or empty content is read as {}, so a table without settings still yields a
            // property object.
            JSONObject jo = JSONObject.fromObject(getb.getContent() != null
                    && !getb.getContent().isEmpty() ? getb.getContent() : "{}");
            if (jo.containsKey("property")) {
                // Injects porder into the existing property object; only this parsed copy changes
                // and nothing is written back.
                jo.getJSONObject("property").put("porder", getb.getPorder());
            } else {
                // With no property object, one is built holding only porder. For example, porder 5
                // gives "property":{"porder":5}.
                jo.put("property", "{\"porder\":" + getb.getPorder() + "}");
            }
            // getString returns the property object's JSON text, which is embedded unquoted.
            return "{\"msg\":\"ok\",\"property\":" + jo.getString("property") + "}";
        }
        return "{\"msg\":\"false\"}";
    }

    //获取钮码
    String getBtnCode(JdbcBase base, String content, HttpServletRequest request)
            throws Exception {
        JSONObject jcon = JSONObject.fromObject(content);
        // getableid and objid are required; json-lib's getString throws when a key is missing, and
        // processRequest reports that as msg. fashionid and mode default to empty.
        String tid = jcon.getString("getableid");
        String oid = jcon.getString("objid");
        String fashionid = jcon.containsKey("fashionid") ? jcon.getString("fashionid") : "";
        String mode = jcon.containsKey("mode") ? jcon.getString("mode") : "";
        GETabletree getb = GETabletreeDao.findNoInit(base, tid);
        String tn = getb.getName();
        // Field-level and element buttons keep their code as versioned Svn records. Tool buttons,
        // the default branch, keep it inside the table content.
        switch (mode) {
            case "fieldbtn":
            case "eleimage":
            case "qbutton":
            case "button":
            case "elebutton":
            case "sign":
                // The search id joins fashionid and the button id with no separator. For example,
                // tid 12, fashionid "" and objid "b3" give "tid.12.bid.b3".
                String searchid = "tid." + tid + ".bid." + fashionid + oid;
                String type = myString.fieldButton();
                Svn svn = SvnDao.findLastOne(base, searchid, type);
                String code = "", name = "";
                if (svn != null) {
                    code = svn.getContent();
                    name = svn.getName();
                }
                // Built with put so json-lib escapes the code and name. A missing Svn record still
                // yields a button with empty text and func.
                JSONObject jbtn = JSONObject.fromObject("{}");
                jbtn.put("text", name);
                jbtn.put("type", "info");
                jbtn.put("func", code);
                jbtn.put("icon", "");
                return "{\"msg\":\"ok\",\"tname\":\"" + tn + "\",\"btn\":" + jbtn.toString() + "}";
            default:
                // Passes the space-separated key "toolbtns <oid>" to InfoUtils.getJsonKeyValue and
                // embeds the result unquoted; a null result gives "false".
                String cs = InfoUtils.getJsonKeyValue(getb.getContent(), "toolbtns " + oid + "");
                if (cs != null) {
                    return "{\"msg\":\"ok\",\"tname\":\"" + tn + "\",\"btn\":"
                            + cs + "}";
                } else {
                    return "{\"msg\":\"false\"}";
                }
        }
    }

    //获取svn内容2
    String getSvnContent(JdbcBase base, String content,
            HttpServletRequest request)
            throws Exception {
        JSONObject jcon = JSONObject.fromObject(content);
        String tid = jcon.getString("getableid");
        String oid = jcon.getString("objid");
        String fashionid = jcon.containsKey("fashionid") ? jcon.getString("fashionid") : "";
        // Here mode is required and doubles as the Svn record type for the lookup.
        String mode = jcon.getString("mode");
        GETabletree getb = GETabletreeDao.findNoInit(base, tid);
        String tn = getb.getName();
        if ("htmlpage".equals(mode)) {
            // The htmlpage mode hands the whole reply to HtmlPage.getCodes and skips the Svn
            // lookup.
            return HtmlPage.getCodes(base, getb);
        } else if (mode != null) {
            // Uses the same tid.<tid>.bid.<fashionid><objid> search id pattern as the button
            // lookups.
            String searchid = "tid." + tid + ".bid." + fashionid + oid;
            Svn svn = SvnDao.findLastOne(base, searchid, mode);
            if (svn != null) {
                // The content is put into a JSONObject so json-lib escapes it as a string value.
                JSONObject jc = JSONObject.fromObject("{}");
                jc.put("content", svn.getContent());
                return "{\"msg\":\"ok\",\"tname\":\"" + tn + "\",\"svn\":"
                        + jc.toString() + "}";
            }
        }
        // With no matching record, content is an empty string but msg is still "ok".
        return "{\"msg\":\"ok\",\"tname\":\"" + tn + "\",\"svn\":{\"content\":\"\""
                + "}}";
    }

    //获取svn内容
    String getSvnContents(JdbcBase base, String content, HttpServletRequest request)
            throws Exception {
        JSONObject jcon = JSONObject.fromObject(content);
        String tid = jcon.getString("getableid");
        String type = jcon.getString("type");
        String oid = jcon.getString("oid");
        GETabletree getb = GETabletreeDao.findNoInit(base, tid);
        if (getb == null) {
            // An unknown table yields an empty body with no msg member.
            return "";
        }
        // Unlike the single-record lookups, this search id has no fashionid part.
        String searchid = "tid." + tid + ".bid." + oid;
        if (type != null) {
            // Every matching record is collected into one object keyed by its own searchid.
            // JSONObject.put replaces any earlier entry with the same key, so each searchid
            // appears once.
            List<Svn> svns = SvnDao.findByTypeAndHeadLike(base, searchid, type, 0);
            if (svns != null && !svns.isEmpty()) {
                JSONObject jcs = JSONObject.fromObject("{}");
                for (Svn svn : svns) {
                    jcs.put(svn.getSearchid(), svn.getContent());
                }
                return "{\"msg\":\"ok\",\"contents\":" + jcs.toString() + "}";
            }
        }
        return "{\"msg\":\"ok\",\"contents\":{}}";
    }

    String getChangeCode(JdbcBase base,
            String content, HttpServletRequest request) throws SQLException {
        JSONObject jcontent = JSONObject.fromObject(content);
        // Both ids are read with InfoUtils from the parsed request; the event entry is then looked
        // up by the space-separated key "changeevents <objid>".
        String tableid = InfoUtils.getJsonKeyValue(jcontent, "getableid");
        String objid = InfoUtils.getJsonKeyValue(jcontent, "objid");
        GETabletree getb = GETabletreeDao.findNoInit(base, tableid);
        if (getb != null) {
            String cs = InfoUtils.getJsonKeyValue(getb.getContent(), "changeevents " + objid + "");
            if (cs != null) {
                // The stored entry is embedded unquoted; no stored entry, like an unknown table,
                // gives "false".
                return "{\"msg\":\"ok\",\"tname\":\"" + getb.getName() + "\",\"change\":"
                        + cs + "}";
            } else {
                return "{\"msg\":\"false\"}";
            }
        } else {
            return "{\"msg\":\"false\"}";
        }
    }

    String getLoadfuncCode(JdbcBase base,
            String content, HttpServletRequest request) throws SQLException {
        JSONObject jcon = JSONObject.fromObject(content);
        String tableid = InfoUtils.getJsonKeyValue(jcon, "getableid");
        String objid = InfoUtils.getJsonKeyValue(jcon, "objid");
        GETabletree getb = GETabletreeDao.findNoInit(base, tableid);
        if (getb != null) {
            // Same lookup pattern as getChangeCode, under the "loadfunc <objid>" key.
            String cs = InfoUtils.getJsonKeyValue(getb.getContent(), "loadfunc " + objid + "");
            if (cs != null) {
                return "{\"msg\":\"ok\",\"tname\":\"" + getb.getName() + "\",\"loadfunc\":"
                        + cs + "}";
            } else {
                // A missing load function still yields "ok" with an empty func and the object id
                // as text. For example, objid "f1" gives {"func":"","content":{"text":"f1"}}.
                return "{\"msg\":\"ok\",\"tname\":\"" + getb.getName()
                        + "\",\"loadfunc\":{\"func\":\"\",\"content\":{\"text\":\"" + objid + "\"}}}";
            }
        } else {
            return "{\"msg\":\"false\"}";
        }
    }

    String getSavefuncCode(JdbcBase base,
            String content, HttpServletRequest request) throws SQLException {
        JSONObject jcon = JSONObject.fromObject(content);
        String tableid = InfoUtils.getJsonKeyValue(jcon, "getableid");
        String objid = InfoUtils.getJsonKeyValue(jcon, "objid");
        GETabletree getb = GETabletreeDao.findNoInit(base, tableid);
        if (getb != null) {
            // Mirrors getLoadfuncCode for the "savefunc <objid>" key, with the same empty default.
            String cs = InfoUtils.getJsonKeyValue(getb.getContent(), "savefunc " + objid + "");
            if (cs != null) {
                return "{\"msg\":\"ok\",\"tname\":\"" + getb.getName() + "\",\"savefunc\":"
                        + cs + "}";
            } else {
                return "{\"msg\":\"ok\",\"tname\":\"" + getb.getName()
                        + "\",\"savefunc\":{\"func\":\"\",\"content\":{\"text\":\"" + objid + "\"}}}";
            }
        } else {
            return "{\"msg\":\"false\"}";
        }
    }

    String getExecBtnCodes(JdbcBase base, String content,
            HttpServletRequest request, User user) throws Exception {
        // "#" is the denial or absence marker for callers of this raw-code reply; it is returned
        // for a missing base, a missing table or a failed role check.
        if (base == null) {
            return "#";
        }
        JSONObject jcon = JSONObject.fromObject(content);
        String tid = jcon.getString("getableid");
        String oid = jcon.getString("btnid");
        String fashionid = jcon.containsKey("fashionid") ? jcon.getString("fashionid") : "";
        String mode = "";
        if (jcon.containsKey("mode")) {
            mode = jcon.getString("mode");
        }

        // The table is obtained through base.getGetable with the current user rather than through
        // GETabletreeDao.
        GETabletree getb = base.getGetable(tid, "", user);
        if (getb == null) {
            return "#";
        }

        JSONObject jo = JSONObject.fromObject(getb.getContent());
        // Roles are checked only when the button id is listed under toolbtns with a non-empty
        // roles array. Buttons without that entry are not restricted, whatever the mode.
        if (jo.containsKey("toolbtns")) {

            JSONObject jb = jo.getJSONObject("toolbtns");
            if (jb.containsKey(oid)) {
                JSONObject jbtn = jb.getJSONObject(oid);
                if (jbtn.containsKey("roles")) {
                    JSONArray ja = jbtn.getJSONArray("roles");
                    if (ja != null && ja.size() > 0) {
                        boolean have = false;
                        for (Object role : ja) {
                            // A request without a user passes only if the roles include
                            // myString.anyoneRoleName(). A logged-in user passes on the first role
                            // that haveRole accepts.
                            if (user == null && role.equals(myString.anyoneRoleName())) {
                                have = true;
                                break;
                            } else if (user != null && user.haveRole(base, role.toString())) {
                                have = true;
                                break;
                            }
                        }
                        if (!have) {
                            return "#";
                        }
                    }
                }
            }
        }

        switch (mode) {
            case "fieldbtn":
            case "eleimage":
            case "qbutton":
            case "button":
            case "elebutton":
            case "sign":
                // Builds the same search id and type as getBtnCode, so both read the same latest
                // Svn record; a missing record gives "".
                String searchid = "tid." + tid + ".bid." + fashionid + oid;
                String type = myString.fieldButton();
                Svn svn = SvnDao.findLastOne(base, searchid, type);
                return (svn != null) ? svn.getContent() : "";
            default:
                // Tool buttons return only the func member, via the key "toolbtns <oid> func", or
                // "" when it is absent.
                String cs = InfoUtils.getJsonKeyValue(getb.getContent(), "toolbtns " + oid + " func");
                return cs != null ? cs : "";
        }
    }

    // 获取表字段的简要信息（用于设置表布局）
    String getTableFieldJustInfo(JdbcBase base, String content, HttpServletRequest request, User user)
            throws Exception {
        JSONObject jcon = JSONObject.fromObject(content);
        String tableid = InfoUtils.getJsonKeyValue(jcon, "getableid");
        GETabletree getb = null;
        if (tableid != null && !tableid.equals("")) {
            // Fields are needed below, so the record is loaded with findAndInit; a blank id leaves
            // getb null.
            getb = GETabletreeDao.findAndInit(base, tableid, "", null);
        }

        // Since && binds tighter than ||, this reads: no table, or no user, or (no query
        // permission and not an administrator). An administrator without the permit still passes.
        if (getb == null || user == null
                || !getb.havePermit(base, user, myString.authorityQueryName())
                && !user.isAdministrator(base)) {
            return "{\"msg\":\"没有单据权限\"}";
        }

        StringBuilder fStr = new StringBuilder("");
        List<Field> flst = getb.getFields();
        if (flst != null && !flst.isEmpty()) {
            for (Field fld : flst) {
                if (!fld.getState().equals("删除")
                        && fld.getPorder() < 1000) {
                    if (fStr.length() > 0) {
                        fStr.append(",");
                    }
                    // Fields are keyed by database column name, with the title as name. dirhide
                    // and display are emitted as quoted "true"/"false" strings.
                    fStr.append("\"").append(fld.getDbfname()).append("\":{")
                            .append("\"name\":\"").append(fld.getFieldtitle())
                            .append("\",\"order\":").append(fld.getPorder())
                            .append(",\"model\":\"").append(fld.getModel())
                            .append("\",\"dirhide\":\"").append(fld.isDirhide())
                            .append("\",\"display\":\"").append(fld.isDisplay())
                            .append("\"}");
                }
            }
        }

        // Layouts are saved per user and table. For example, user "u1" and table 7 give
        // "uid_u1_tid_7", read with the Svn type "用户布局排版" (user layout).
        String searchid = "uid_" + user.getName() + "_tid_" + tableid;
        String type = "用户布局排版";

        Svn svn = SvnDao.findLastOne(base, searchid, type);

        // justs is the saved layout embedded unquoted. Without one, a stub holding only the table
        // id is sent so the client still gets an object.
        return "{\"msg\":\"ok\",\"tname\":\"" + getb.getBiastitle() + "\",\"fields\":{"
                + fStr.toString() + "},\"justs\":"
                + (svn == null ? ("{\"tid\":\"" + tableid + "\"}") : svn.getContent()) + "}";
    }

    String getItemStrByKey(JdbcBase base, String content, String key,
            HttpServletRequest request) throws SQLException {
        // Reads getableid from content; the stored value is then placed between quotes, which
        // suits scalar settings such as lockcond.
        String tableid = InfoUtils.getJsonKeyValue(content, "getableid");
        GETabletree getb = GETabletreeDao.findNoInit(base, tableid);
        if (getb != null) {
            JSONObject jo = JSONObject.fromObject(getb.getContent());
            if (jo.containsKey(key)) {
                // The value is inserted as is between the quotes; a missing table or key gives
                // "false".
                return "{\"msg\":\"ok\",\"" + key + "\":\"" + jo.getString(key) + "\"}";
            }
        }
        return "{\"msg\":\"false\"}";
    }

    String getItemObjByKey(JdbcBase base, String content, String key,
            HttpServletRequest request) throws SQLException {
        // Same lookup as getItemStrByKey, but the value is embedded unquoted. json-lib's getString
        // returns an object or array as its JSON text, so nested settings keep their structure.
        String tableid = InfoUtils.getJsonKeyValue(content, "getableid");
        GETabletree getb = GETabletreeDao.findNoInit(base, tableid);
        if (getb != null) {
            JSONObject jo = JSONObject.fromObject(getb.getContent());
            if (jo.containsKey(key)) {
                return "{\"msg\":\"ok\",\"" + key + "\":" + jo.getString(key) + "}";
            }
        }
        return "{\"msg\":\"false\"}";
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
        // GET and POST are handled the same way, so parameters may come from the query string or a
        // form body.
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
        // Delegates to the same dispatcher as doGet.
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
