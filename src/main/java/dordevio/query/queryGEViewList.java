/*
 * Serves one configured data view, loaded by id through GEViewDao, to browser pages, picking one
 * of many outputs from the "model" request parameter. Some models return HTML plus inline
 * JavaScript that builds bootstrapTable grids or jstree trees, and others return JSON rows or tree
 * nodes. The generated scripts post back to this same servlet with another model value such as
 * "list", "sellist", "mulsellist", "treedata" or "easyviewtable", so most HTML builders work in
 * pairs with a data builder. Every request needs the "base" JdbcBase in the session, and the
 * "user" attribute for the permission-checked models. Any exception is caught, printed as the
 * response and summarised into LogDao.
 */
package dordevio.query;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.GETabletreeDao;
import dordevio.dao.GEViewDao;
import dordevio.dao.LogDao;
import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.Field;
import dordevio.getable.GETabletree;
import dordevio.getable.GEView;
import dordevio.oa.User;
import dordevio.tool.InfoUtils;
import dordevio.tool.RegExp;

/**
 * Mapped to "/queryGEViewList"; the class has no fields, so every request depends only on its
 * parameters and the two session attributes read in processRequest.
 */
@WebServlet(name = "queryGEViewList", urlPatterns = {"/queryGEViewList"})
public class queryGEViewList extends HttpServlet {

    // Shared entry for GET and POST: reads the session and all parameters once, turns "limit" into
    // an int, then writes the string returned by the builder chosen by "model". When a builder
    // throws, the exception message goes to the client in place of the normal output.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        // getSession(false) returns null instead of creating a session, so a request without a
        // session keeps base null and ends at the empty-response check below.
        HttpSession session = request.getSession(false);
        User user = null;
        JdbcBase base = null;
        try {
            if (session != null) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            // Parameters are read up front, but each model uses only some of them; for example
            // "views" is read only by "datas", and "tid", "fdbnm", "idx", "mode", "ms" and "bid"
            // only by "selhtml".
            String vid = request.getParameter("vid");
            String views = request.getParameter("views");
            String model = request.getParameter("model");
            String stid = request.getParameter("tid");
            String fdbnm = request.getParameter("fdbnm");
            String params = request.getParameter("params");
            String slimit = request.getParameter("limit");

            String index = request.getParameter("idx");
            String mode = request.getParameter("mode");
            String selmodal = request.getParameter("ms");
            String bid = request.getParameter("bid");
            String cid = request.getParameter("cid");//easyview component id
            // A missing bid becomes "" so that escapeJsString, which applies String.valueOf,
            // writes an empty string into the selection scripts instead of the text "null".
            bid = bid == null ? "" : bid;
            // With no JdbcBase in the session nothing can be queried, so an empty body is written
            // and no parameter is parsed.
            if (base == null) {//非常规登录的访问
                out.print("");
                return;
            }
            // -1 is the value kept when limit is absent, empty or the literal text "null";
            // "limit=50" gives 50, while "limit=abc" makes parseInt throw and the catch block
            // prints the error.
            int limit = -1;
            if (slimit != null && !"null".equals(slimit) && !"".equals(slimit)) {
                limit = Integer.parseInt(slimit);
            }
            // Switching on a null String throws NullPointerException, so a request without "model"
            // ends in the error branch; a model value matching no case writes nothing.
            switch (model) {
                case "easyview": {
                    out.print(this.outEasyViewHtml(base, vid, user));
                    break;
                }
                case "easyviewtable": {
                    out.print(this.outEasyViewList(base, vid, cid, params, limit, user));
                    break;
                }
                case "html": {
                    out.print(this.outHtml(base, vid, params, limit, user));
                    break;
                }
                // The combo and list models take params as a JSON array; a missing or empty value
                // becomes an empty array so the view queries run with no extra conditions.
                case "combolist": {
                    JsonArray pp;
                    if (params == null || params.equals("")) {
                        pp = new JsonArray();
                    } else {
                        pp = base.getGson().fromJson(params, JsonArray.class);
                    }
                    out.print(this.outComboList(base, vid, pp, limit));
                    break;
                }
                // Three model names share one path: the generated scripts post "list" from
                // getListHtml, "sellist" from the selection and easy-view tables and "mulsellist"
                // from outMulSelHtml, and all three get the same rows.
                case "list":
                case "sellist":
                case "mulsellist": {
                    JsonArray pp;
                    if (params == null || params.equals("")) {
                        pp = new JsonArray();
                    } else {
                        pp = base.getGson().fromJson(params, JsonArray.class);
                    }
                    out.print(this.outSelList(base, vid, pp, limit));
                    break;
                }
                // "datas" takes several views at once in the "views" parameter and answers with
                // one JSON object holding the rows of each.
                case "datas":
                    out.print(this.outDatas(base, views));
                    break;
                case "selhtml":
                    out.print(this.outSelHtml(base, vid, stid, fdbnm, limit, index, mode, selmodal, bid));
                    break;
                case "treedata":
                    out.print(this.getTreeData(base, vid, params, limit, user));
                    break;
                case "mulselhtml":
                    out.print(this.outMulSelHtml(base, vid));
                    break;
            }
            out.close();
        } catch (Exception ex) {
            // The message from InfoUtils.parseErrInfo is what the client sees; when it contains
            // the text of myString.loginAgain(), the user attribute is removed and the session
            // invalidated, so the next request has no base and gets an empty answer.
            String err = InfoUtils.parseErrInfo(ex.toString());
            if (err.contains(myString.loginAgain()) && session != null) {
                session.removeAttribute("user");
                session.invalidate();
            }
            out.print(err);
            // The log text is the exception followed by at most ten stack frames, each written as
            // class name, line number and method name with no separator, one frame per line.
            StackTraceElement[] stackTraceElements = ex.getStackTrace();
            String s = ex.toString() + "\n";
            for (int i = 0; i < stackTraceElements.length && i < 10; i++) {
                s += stackTraceElements[i].getClassName();
                s += stackTraceElements[i].getLineNumber();
                s += stackTraceElements[i].getMethodName();
                s += "\n";
            }
            // Logging needs the JdbcBase, and a failure while logging is swallowed so that the
            // error text already written stays the whole response.
            if (base != null) {
                try {
                    LogDao.add(base, s, "目录信息");
                } catch (Exception e) {
                }
            }
        }
    }

    // Builds the view's HTML by its "type": "tree" with a "treelist" object goes to getTreeHtml,
    // and any other type goes to getListHtml with the "fields" array. A content object lacking
    // "fields" or "type", or a tree lacking "treelist", gives "".
    private String outHtml(JdbcBase base, String vid, String params, int limit, User user) throws Exception {
        GEView geview = GEViewDao.findAndInit(base, vid);
        JsonObject jcontent = geview.getJsoncontent();
        if (jcontent.has("fields")) {
            JsonArray flds = jcontent.getAsJsonArray("fields");
            if (jcontent.has("type")) {
                String type = jcontent.get("type").getAsString();
                if (type.equals("tree")) {
                    if (jcontent.has("treelist")) {
                        JsonObject jtree = jcontent.getAsJsonObject("treelist");
                        return this.getTreeHtml(base, geview, jtree, params, limit, user);
                    }
                    return "";
                } else {
                    return this.getListHtml(base, geview, flds);
                }
            }
            return "";
        }
        return "";
    }

    // Builds a jstree whose node data is computed now and embedded in the script, unlike
    // getTreeSelHtml, which fetches the nodes later through "treedata". treeType "多级" uses the
    // layered builder and "繁衍" the parent-id builder; any other value, or none, returns "" before
    // any HTML is written.
    private String getTreeHtml(JdbcBase base, GEView geview, JsonObject jtree, String params, int limit, User user) throws Exception {
        StringBuilder dll = new StringBuilder("");
        String data;
        String treeType = "";
        if (jtree.has("treeType")) {
            treeType = jtree.get("treeType").getAsString();
        }
        switch (treeType) {
            case "多级":
                data = this.getLayerTreeHtml(base, geview, jtree, params, limit, user);
                break;
            case "繁衍":
                data = this.getPidTreeHtml(base, geview, jtree, params, limit, user);
                break;
            default:
                return "";
        }
        dll.append("<div class='mylistsel' >");
        dll.append("<div class='viewfile ").append(base.getNavStyle()).append("'>");
        dll.append("<form role='search'><input type='text' id='treelistsearch' class='form-control' placeholder='Search' /></form><div id='myseltreelist' class='pre-scrollable'></div></div></div>");
        dll.append("<script type='text/javascript'>");
        // The page must call initViewListModal(limit) to build the tree; the search box waits 250
        // ms after the last keyup, restarting the timer on each key, before asking jstree to
        // search.
        dll.append("function initViewListModal(limit){$(function () {var to = false;$('#treelistsearch').keyup(function () {if(to) { clearTimeout(to); }to = setTimeout(function () {var v = $('#treelistsearch').val();$('#myseltreelist').jstree(true).search(v);}, 250);});});");
        dll.append("var inistr = '{\"core\" : {\"data\" :").append(escapeJsString(data)).append(",\"multiple\": false,\"check_callback\" : true},\"plugins\" : [\"wholerow\",\"search\" ]}';var jstr = JSON.parse(inistr);$('#myseltreelist').jstree(jstr);");
        dll.append("}");
        dll.append("</script>");
        return dll.toString();
    }

    // Builds a flat jstree node array (id, parent, text, data) in which each level is one column
    // named by the "fname" entries of "layertreekeys", in array order. Rows sharing a value at one
    // level share a node. Example with levels [A, B] and rows {A:x,B:1} and {A:x,B:2}: node "2"
    // (text x, parent ##), node "3" (text 1, parent 2), node "4" (text 2, parent 2). Without a
    // fields map, or with no layertreekeys, it returns "".
    private String getLayerTreeHtml(JdbcBase base, GEView geview, JsonObject jtree, String params, int limit, User user) throws Exception {
        String rooticon, state;
        JsonObject fjos = geview.getJsonfields();
        if (fjos == null || !jtree.has("layertreekeys")) {
            return "";
        }
        JsonArray ja = jtree.getAsJsonArray("layertreekeys");
        if (ja.size() < 1) {
            return "";
        }
        List<String> layernames = new ArrayList<>();
        // Entries without "fname" are skipped, so the tree has as many levels as there are named
        // entries; an array whose entries all lack fname leaves layernames empty, and itorLayer
        // then adds nothing.
        for (JsonElement aa : ja) {
            JsonObject jo = aa.getAsJsonObject();
            if (jo.has("fname")) {
                layernames.add(jo.get("fname").getAsString());
            }
        }
        // A plain Gson is used here for the params text, while processRequest parses with
        // base.getGson().
        Gson g = new Gson();
        JsonArray jpa;
        if (params == null || "".equals(params)) {
            jpa = new JsonArray();
        } else {
            jpa = g.fromJson(params, JsonArray.class);
        }

        // The parsed request conditions pass through the view's appendParam before getDataList
        // runs the query with the same array, the limit and the user.
        geview.appendParam(jpa);
        List rslist = geview.getDataList(base, jpa, limit, user);
        // jltree is an index of the nodes created so far: each object maps a node text to a child
        // object whose "id@#" key holds that node's id. The root entry "##" lets itorLayer find
        // the parent id of a top-level node the same way as for deeper levels.
        JsonObject jltree = g.fromJson("{\"id@#\":\"##\"}", JsonObject.class);
        List<String> nodes = new ArrayList<>();
        // The root node has id "##" and parent "#", the value jstree treats as top level; it
        // starts opened with a folder icon and empty data, and every tree from this method
        // contains it, even when no row is returned.
        rooticon = ",\"icon\": \"img/folder.png\"";
        state = ",\"state\":{\"opened\": true}";
        String dstr = "";
        StringBuilder jsonStr = new StringBuilder("");
        jsonStr.append("{\"id\":\"##\"");
        jsonStr.append(",\"parent\":\"#\"");
        jsonStr.append(",\"text\":\"\"");
        jsonStr.append(",\"data\":{}").append(state).append(rooticon).append("}");
        nodes.add(jsonStr.toString());
        // Rows are walked in list order and each starts at level 0 with the jltree root; a null
        // row list or an empty fields map leaves only the root in the output.
        if (rslist != null && fjos.size() > 0) {
            rslist.stream().forEachOrdered((li) -> {
                HashMap rowData = (HashMap) li;
                itorLayer(base, fjos, rowData, layernames, 0, jltree, nodes);
            });
        }
        // The node strings are joined with commas into a JSON array, for example "[ {root},{node
        // 2} ]".
        jsonStr = new StringBuilder("");
        if (!nodes.isEmpty()) {
            for (String nd : nodes) {
                if (jsonStr.length() > 0) {
                    jsonStr.append(",");
                }
                jsonStr.append(nd);
            }
        }
        dstr = "[ " + jsonStr.toString() + " ]";
        return dstr;
    }

    // Adds, for one row, the node for level `layer` under the index object jnode when no node with
    // that text exists yet, then recurses into that node's index for the next level. Recursion
    // stops once layer passes the last level name, so depth equals the number of levels. Node ids
    // come from the size of the shared nodes list.
    private void itorLayer(JdbcBase base, JsonObject jflds, HashMap rowData, List<String> layernames, int layer, JsonObject jnode, List<String> nodes) {
        if (layer > layernames.size() - 1 || jflds == null) {
            return;
        }
        String lname = layernames.get(layer);
        String dtext = rowData.get(lname).toString();
        // An empty column value is shown and indexed as "-", so all rows with an empty value at
        // this level share one "-" node under the same parent.
        dtext = dtext.equals("") ? "-" : dtext;
        boolean have = false;
        // The duplicate check compares dtext with every key of jnode, including the "id@#" key
        // that holds the parent id.
        if (jnode.size() > 0) {
            for (Object o : jnode.keySet()) {
                if (o.toString().equals(dtext)) {
                    have = true;
                    break;
                }
            }
        }
        String icon = "";
        // Only nodes of the last level get the term icon; nodes of upper levels keep the jstree
        // default icon.
        if (layer == layernames.size() - 1) {
            icon = ",\"icon\": \"img/treeterm.png\"";
        }
        if (!have) {
            // The id is one more than the list size before this node is added: the root takes the
            // first slot, so ids start at "2" and never repeat, because nodes only grows during
            // one build.
            int idx = nodes.size() + 1;
            // The new index entry carries its own id under "id@#", which the next level reads as
            // its parent id.
            jnode.add(dtext, base.getGson().fromJson("{\"id@#\":\"" + idx + "\"}", JsonObject.class));
            StringBuilder jsonStr = new StringBuilder("");
            jsonStr.append("{\"id\":\"").append(idx).append("\"");
            // The parent id is read from the current index object, "##" at level 0 or the id of
            // the node one level up.
            jsonStr.append(",\"parent\":\"").append(jnode.get("id@#").getAsString()).append("\"");
            jsonStr.append(",\"text\":\"").append(RegExp.EscapeJson(dtext)).append("\"");
            jsonStr.append(",\"data\":{");
            StringBuilder ts = new StringBuilder("");
            // The node data holds every column of the row that first created the node, each as
            // {"d": value, "t": type from the fields map}. Level columns below this node get ""
            // because their index in layernames is greater than layer. A column that is not a
            // level gets index -1 and so keeps its value. With levels [A,B], a level-0 node gets
            // A=x, B="" and every other column filled.
            rowData.keySet().stream().map((o) -> o.toString()).forEachOrdered((oname) -> {
                Object ov = rowData.get(oname);
                int p = layernames.indexOf(oname);
                String s = ov != null && p <= layer ? ov.toString() : "";
                if (ts.length() > 0) {
                    ts.append(",");
                }
                ts.append("\"").append(oname).append("\":{\"d\":\"").append(RegExp.EscapeJson(s)).append("\",\"t\":\"").append(jflds.getAsJsonObject(oname.toString()).get("t").getAsString()).append("\"}");
            });
            jsonStr.append(ts).append("}").append(icon).append("}");
            nodes.add(jsonStr.toString());
        }
        // Recursion always descends into the index entry for dtext, whether it was just created or
        // already existed, so later rows attach their deeper values under the first node with the
        // same text.
        this.itorLayer(base, jflds, rowData, layernames, layer + 1, jnode.getAsJsonObject(dtext), nodes);
    }

    // Builds a jstree node array from parent-id links: idField gives each node's id, parentIdField
    // its parent and treeShowField its text, all read from the "treelist" object. The rows are
    // walked twice, once to collect ids and once to write nodes, so a parent may appear after its
    // child. Example: rows {id:1,pid:""}, {id:2,pid:1}, {id:3,pid:9} give 1 under "##", 2 under 1,
    // and 3 under "##" because 9 is not among the ids.
    private String getPidTreeHtml(JdbcBase base, GEView geview, JsonObject jtree, String params, int limit, User user) throws Exception {
        String dll = "";
        String icon, rooticon, state;
        StringBuilder jsonStr;
        JsonObject fjos = geview.getJsonfields();
        if (fjos == null) {
            return "";
        }
        String idField = jtree.get("idField").getAsString();
        String parentIdField = jtree.get("parentIdField").getAsString();
        String treeShowField = jtree.get("treeShowField").getAsString();
        Gson g = new Gson();
        JsonArray jpa;
        if (params == null || "".equals(params)) {
            jpa = new JsonArray();
        } else {
            jpa = g.fromJson(params, JsonArray.class);
        }

        geview.appendParam(jpa);
        List rslist = geview.getDataList(base, jpa, limit, user);
        jsonStr = new StringBuilder("");
        if (rslist != null && fjos.size() > 0) {
            // idlist keeps each distinct id once; matching uses equals, so a parent value counts
            // only when it has the same type and value as some row's id.
            List idlist = new ArrayList<>();
            for (Object li : rslist) {
                HashMap rowData = (HashMap) li;
                Object tt = rowData.get(idField);
                if (idlist.indexOf(tt) < 0) {
                    idlist.add(tt);
                }
            }
            for (Object li : rslist) {
                HashMap rowData = (HashMap) li;
                icon = ",\"icon\": \"img/treeterm.png\"";
                rooticon = ",\"icon\": \"img/folder.png\"";
                // The root node is written, with a trailing comma, before the first row only;
                // later rows are joined with a leading comma. With no rows the result is "[  ]"
                // without a root.
                if (jsonStr.length() > 0) {
                    jsonStr.append(",");
                } else {
                    state = ",\"state\":{\"opened\": true}";
                    jsonStr.append("{\"id\":\"##\"");
                    jsonStr.append(",\"parent\":\"#\"");
                    jsonStr.append(",\"text\":\"\"");
                    jsonStr.append(",\"data\":{}").append(state).append(rooticon).append("},");
                }
                Object opid = rowData.get(parentIdField);
                String pid;
                // A null or empty parent, or one matching no collected id, attaches the row to the
                // root "##", so rows whose parents are outside the query result still show at the
                // top level.
                if (opid == null || opid.toString().equals("")) {
                    pid = "##";
                } else {
                    if (idlist.indexOf(opid) < 0) {
                        pid = "##";
                    } else {
                        pid = opid.toString();
                    }
                }
                jsonStr.append("{\"id\":\"").append(rowData.get(idField)).append("\"");
                jsonStr.append(",\"parent\":\"").append(pid).append("\"");
                jsonStr.append(",\"text\":\"").append(rowData.get(treeShowField).toString()).append("\"");
                jsonStr.append(",\"data\":{");
                StringBuilder ts = new StringBuilder("");
                // Unlike the layered tree, each node's data holds every column with its own value,
                // or "" for null, together with its type "t" from the fields map.
                rowData.keySet().stream().map((o) -> o.toString()).forEachOrdered((oname) -> {
                    Object ov = rowData.get(oname);
                    String s = ov == null ? "" : ov.toString();
                    if (ts.length() > 0) {
                        ts.append(",");
                    }
                    ts.append("\"").append(oname).append("\":{\"d\":\"").append(RegExp.EscapeJson(s)).append("\",\"t\":\"").append(fjos.getAsJsonObject(oname.toString()).get("t").getAsString()).append("\"}");
                });
                jsonStr.append(ts).append("}").append(icon).append("}");
            }
        }
        dll = "[ " + jsonStr.toString() + " ]";
        return dll;
    }

    // Builds a remote-paged bootstrapTable that posts {limit, vid, model:"list",
    // params:getparams()} to this servlet. The page must define getparams() and call
    // initViewListModal(limit). Columns are always fid and a sequence number followed by one
    // column per configured field; fid and fields marked "ohide" are hidden after the table
    // exists.
    private String getListHtml(JdbcBase base, GEView geview, JsonArray flds) throws Exception {
        // Formatter for "是否" columns: shows √ when the value is boolean true or the string 'true',
        // and an empty label for anything else.
        String boolstr = "formatter : function(value, row, index) {" + "return \"<label>\"+(value===true||value==='true'?\"√\":\"\")+\"</label>\";" + "}";
        StringBuilder dll = new StringBuilder("");
        List hlist = new ArrayList<>();
        dll.append("<div class='mylistsel' >");
        dll.append("<div class='viewfile ").append(base.getNavStyle()).append("'>");
        dll.append("<div class='caption'><table id='mygevlist' class='table table-hover listsel table-striped' data-single-select='false' data-id-field=''></table></div></div></div>");
        dll.append("<script type='text/javascript'>");
        dll.append("function initViewListModal(limit){$('#mygevlist').bootstrapTable({pagination: true,showRefresh: false,search:true,clickToSelect: false,striped:true,showColumns:false,queryParams: function (param) {");
        dll.append("var pp={limit:limit,vid:\"").append(geview.getId()).append("\",model:\"list\",params:getparams()};");
        dll.append("return pp;},url: \"queryGEViewList\",method:'post',contentType: 'application/x-www-form-urlencoded;charset=UTF-8',columns: [")
                .append("{field: \"fid\",title: \"Fid\",align:\"center\"}");
        dll.append(",{field: \"num\",title: \"序号\",align:\"center\",formatter : function(value, row, index) {return index + 1;}}");
        // fid is always queued for hiding, so it stays in each row's data while not shown.
        hlist.add("fid");
        if (flds.size() > 0) {
            for (JsonElement o : flds) {
                JsonObject fj = o.getAsJsonObject();
                String oname = fj.get("oname").getAsString();
                String otype = fj.get("otype").getAsString();
                dll.append(",{field: \"").append(oname).append("\",title: \"").append(oname).append("\",align:\"");
                // Alignment follows otype: "数值" right, "文本" left and every other type centred.
                switch (otype) {
                    case "数值":
                        dll.append("right");
                        break;
                    case "文本":
                        dll.append("left");
                        break;
                    default:
                        dll.append("center");
                        break;
                }
                dll.append("\",sortable:true");
                // Hidden fields are gathered and later hidden through 'hideColumn' calls, which
                // run only after the bootstrapTable call in the script has built the table.
                if (fj.has("ohide") && fj.get("ohide").getAsBoolean()) {
                    hlist.add(oname);
                }
                // "图片" values are objects with webpath, shown as a 20-pixel image whose URL gets
                // the current time as query text so each render asks for the file again; "附件"
                // values become a link labelled by the value's name.
                switch (otype) {
                    case "是否":
                        dll.append(",").append(boolstr);
                        break;
                    case "图片":
                        dll.append(",formatter:function(value, row, index) {");
                        dll.append("return \"<div><img src='\"+(value&&value.webpath?value.webpath+'?'+(new Date().getTime()):'')+\"' style='width:20px;height:20px;'");
                        // The Java escapes leave \" inside the JS double-quoted string, so the
                        // generated HTML gets onclick="zoomImg(this,20);".
                        dll.append("onclick=\\\"zoomImg(this,20);\\\" /></div>\";");
                        dll.append("}");
                        break;
                    case "附件":
                        dll.append(",formatter:function(value, row, index) {");
                        dll.append("return \"<a href='\"+(value&&value.webpath?value.webpath+'?'+(new Date().getTime()):'')+\"'>\"");
                        dll.append("+(value&&value.name?value.name:'')+\"</a>\";");
                        dll.append("}");
                        break;
                }
                dll.append("}");
            }

        }
        dll.append("]});");
        hlist.forEach((nm) -> {
            dll.append("$('#mygevlist').bootstrapTable('hideColumn', '").append(nm.toString()).append("');");
        });
        dll.append("/*alert(0);$('#mygevlist').bootstrapTable('refresh');alert(1);*/}");
        dll.append("</script>");
        return dll.toString();
    }

    // Entry for "easyview": checks the user's query permission on the name "[快捷报表]" plus the view
    // name, returning "" without it. The "selfoutfields" flag in the content picks the builder:
    // false or absent uses the configured field columns, true uses columns taken from the query
    // result.
    private String outEasyViewHtml(JdbcBase base, String vid, User user) throws Exception {
        GEView geview = GEViewDao.findAndInit(base, vid);
        if (!user.havePermit(base, "[快捷报表]" + geview.getName(), myString.authorityQueryName())) {
            return "";
        }
        JsonObject jcontent = geview.getJsoncontent();
        boolean selfoutfields = false;
        if (jcontent.has("selfoutfields")) {
            selfoutfields = jcontent.get("selfoutfields").getAsBoolean();
        }
        if (!selfoutfields) {
            return outEasyViewHtml(base, geview);
        } else {
            return outEasyViewHtml2(base, geview);
        }
    }

    // Builds a search bar and an empty table, then a script that loads, through jQuery load into
    // div upd<cid>, a second script made by outEasyViewList ("easyviewtable") and calls its
    // loadTableDatas<cid> when the load succeeds. Columns are only known once the query has run.
    private String outEasyViewHtml2(JdbcBase base, GEView geview) throws Exception {
        StringBuilder dll = new StringBuilder("");
        JsonObject jcontent = geview.getJsoncontent();
        JsonArray jps = null;
        String vid = geview.getId();
        // A random 8-character component id suffixes every element id and function name, so
        // several easy views on one page keep their inputs and functions apart.
        String cid = SysDao.getRandom(8);//easyview component id
        // svid is the view id cut to its first 8 characters, for example "abcdefghij" becomes
        // "abcdefgh"; shorter ids are used whole, and the pair cid plus svid names the getparams
        // function.
        String svid = vid.length() > 8 ? vid.substring(0, 8) : vid;
        dll.append("<div class='viewfile'><div class='caption'>");
        // === append search control  ===
        dll.append("<div class='searchbar ").append(base.getNavStyle()).append("'>");
        dll.append("<div id='datasearch").append(cid).append("' class='caption' style=''><fieldset>");
        dll.append("<div>");
        if (jcontent.has("params")) {
            jps = jcontent.getAsJsonArray("params");
            // The search inputs and the limit box are written only when "params" is a non-empty
            // array; without them getlimit<cid> reads an empty selection and jQuery sends an empty
            // limit, which processRequest turns into -1.
            if (jps.size() > 0) {
                for (JsonElement o : jps) {//append search input
                    JsonObject jp = o.getAsJsonObject();
                    String type = jp.get("t").getAsString();
                    dll.append("<div class='col-sm-2 mysearchkey'>");
                    // Each input id is "p" + cid + the parameter's fid, the same id that
                    // getparams<cid><svid> reads below; the date/time class and attributes come
                    // from SysDao for the parameter type "t".
                    dll.append("<input class='form-control ").append(SysDao.getDateTimeClass(type)).append("' id='p").append(cid).append(jp.get("fid").getAsString()).append("' ").append(SysDao.getDateTimeStr(type)).append(" type='text' placeholder='").append(jp.get("name").getAsString()).append("'/></div>");
                }
                //===== append records size setting control ====
                dll.append("<div class='col-sm-2 sqllimit'><input class='form-control' id='p").append(cid).append("limit' data-field='limit' type='text' value='").append(geview.getLimit()).append("' placeholder='记录数量上限' data-toggle='tooltip' data-placement='left' title='记录数量上限' /></div>");
            }
        }
        dll.append("<div class='col-sm-1'><button type='button' class='btn btn-xs btn-warning' onclick='initViewListModal").append(cid).append("();'><i class='glyphicon glyphicon-refresh'></i> 刷新</button></div>");

        dll.append("</div>");
        dll.append("</fieldset>");
        dll.append("</div>");
        dll.append("</div>");
        // === append content list  ===
        dll.append("<table id='my").append(cid).append("' class='table table-hover listsel table-striped' data-single-select='false' data-id-field=''></table></div></div>");
        dll.append("<div id='upd").append(cid).append("'>");
        dll.append("</div>");
        //===  初始化脚本  ===
        dll.append("<script type='text/javascript'>");
        // The refresh button and the initial call both run this function, so each refresh
        // re-queries and rebuilds the table from scratch through outEasyViewList.
        dll.append("function initViewListModal").append(cid).append("(){$('#upd").append(cid).append("').load(\"queryGEViewList\",{cid:'").append(cid).append("',limit:getlimit").append(cid).append("(),vid:'").append(vid).append("',model:'easyviewtable',params:getparams").append(cid).append(svid).append("()},function(resp,statu){if(statu==='success'){loadTableDatas").append(cid).append("();}});");
        dll.append("}");
//===  获取查询参数的方法 = getparams<cid><vid>()  ===   
        StringBuilder s = new StringBuilder("");
        if (jps != null && jps.size() > 0) {
            for (JsonElement o : jps) {
                JsonObject jp = o.getAsJsonObject();
                if (s.length() > 0) {
                    s.append(",");
                }
                // getparams returns text, not an object: a JS string holding an array such as
                // "[{name:'Code',t:'text',d:'x'}]" where d is read from the input when called.
                // Gson's lenient parsing on the server accepts the unquoted names and single
                // quotes.
                s.append("{name:'").append(jp.get("name").getAsString()).append("'");
                s.append(",t:'").append(jp.get("t").getAsString()).append("'");
                s.append(",d:'\"+$('#p").append(cid).append(jp.get("fid").getAsString()).append("').val()+\"'}");
            }
        }
        StringBuilder f2 = new StringBuilder("function getparams").append(cid).append(svid).append("(){");
        f2.append("return \"[").append(s).append("]\";}");
        dll.append(f2);
//===  获取记录限制数量的方法 = getlimit<cid>()  ===             
        dll.append("function getlimit").append(cid).append("(){");
        dll.append("return $('#p").append(cid).append("limit').val();");
        dll.append("}");
        //====  执行初始化  ===
        dll.append("initViewListModal").append(cid).append("();");
        dll.append("</script>");
        return dll.toString();
    }

    /**
     * 查询表格
     */
    private String outEasyViewList(JdbcBase base, String vid, String cid, String params, int limit, User user) throws Exception {
        GEView geview = GEViewDao.findAndInit(base, vid);
        if (!user.havePermit(base, "[快捷报表]" + geview.getName(), myString.authorityQueryName())) {
            return "";
        }
        // fnames is filled by outFieldsAndDatas with the result's column labels, in column order.
        List fnames = new ArrayList();
        String datas = this.outFieldsAndDatas(base, geview, params, limit, user, fnames);
        //===  生成列属性及刷新数据的js脚本  ===
        StringBuilder dll = new StringBuilder("");
        dll.append("<script type='text/javascript'>");
//===  列属性脚本及表格初始化过程，包括每次查询都会刷新查询结果的定义 ===
        dll.append("function loadTableDatas").append(cid).append("(){$('#my").append(cid).append("').bootstrapTable('destroy');$('#my").append(cid).append("').bootstrapTable({pagination: true,showRefresh: false,search:true,clickToSelect:false,striped:true,showColumns:true,showExport:true,exportTypes:['excel'],exportDataType: 'all',url: \"\", method:'post',contentType: 'application/x-www-form-urlencoded;charset=UTF-8',");
        dll.append(" columns: [ {field: \"num\",title: \"序号\",align:\"center\",formatter : function(value, row, index) {return index + 1;}}");
        if (fnames.size() > 0) {
            for (Object o : fnames) {
                String oname = o.toString();
                dll.append(",{field: \"").append(oname).append("\",title: \"").append(oname).append("\",align:\"center\",sortable:true");
                //======数字类型的数值为0显示为空======
                dll.append(",formatter:function(v, row, index) {");
                // Every value comes back as a string, so a numeric 0 arrives as "0" or "0.0" and
                // this formatter shows it as blank; other values show unchanged.
                dll.append("return (v===0||v===0.0||v==='0.0'||v==='0')?'':v;");
                dll.append("}");
                dll.append("}");
            }
        }
        dll.append("]});");
        //=== 刷新查询数据的脚本 ===
        dll.append("var datas=").append(datas).append(";");
        dll.append("$('#my").append(cid).append("').bootstrapTable('load',datas);");

        //=== 结束 ===
        dll.append("}");
        dll.append("</script>");
        return dll.toString();
    }

    /**
     * 查询结果集，返回json字符串 <br>
     * 列属性数组fnames输出
     *
     * @param fnames List object
     */
    private String outFieldsAndDatas(JdbcBase base, GEView geview, String params, int limit, User user, List fnames) throws Exception {
        Gson g = new Gson();
        JsonArray jpa;
        if (params == null || "".equals(params)) {
            jpa = new JsonArray();
        } else {
            jpa = g.fromJson(params, JsonArray.class);
        }
        geview.appendParam(jpa);
        // a connection of the view's own database (the unit's or an outer one)
        Connection conn = base.getOutdb(geview.getDbid()).getConnection(false);
        StringBuilder jsonStr;
        // try-with-resources closes the ResultSet even when a row fails to format, before the
        // finally block handles the connection.
        try (ResultSet rs = geview.getResultSet(conn, base, jpa, limit, user)) {
            jsonStr = new StringBuilder("");
            ResultSetMetaData md = rs.getMetaData();
            int columnCount = md.getColumnCount();
            if (fnames == null) {
                fnames = new ArrayList();
            }
            // JDBC columns are numbered from 1, so the loop runs from 1 to columnCount inclusive.
            for (int i = 1; i <= columnCount; i++) {
                fnames.add(md.getColumnLabel(i));
            }
            while (rs.next()) {
                if (jsonStr.length() > 0) {
                    jsonStr.append(",");
                }
                StringBuilder fs = new StringBuilder("");
                for (int i = 1; i <= columnCount; i++) {
                    if (fs.length() > 0) {
                        fs.append(",");
                    }
                    String oname = md.getColumnLabel(i);
                    Object ov = rs.getObject(i);
                    String s = ov == null ? "" : ov.toString();
                    // Values are escaped with RegExp.EscapeJson before quoting; for example a
                    // DECIMAL zero is written as "0.0", which the table formatter then blanks.
                    fs.append("\"").append(oname).append("\":\"").append(RegExp.EscapeJson(s)).append("\"");
                }
                jsonStr.append("{").append(fs).append("}");
            }
        } finally {
            if (base.isMysqlPool() && conn != null) {
                try {
                    conn.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return "[" + jsonStr.toString() + "]";
    }

    // Builds an easy view whose columns come from the configured "fields": a search bar, a remote
    // bootstrapTable posting {limit, vid, model:"sellist", params} and helper functions all
    // suffixed with a random cid. Fields marked "ohide" get visible:false, number types blank out
    // zeros, and refresh<cid> re-queries. Without "fields" it returns "".
    private String outEasyViewHtml(JdbcBase base, GEView geview) throws Exception {
        String boolstr = "formatter : function(value, row, index) {" + "return \"<label>\"+(value===true||value==='true'?\"√\":\"\")+\"</label>\";" + "  }";
        StringBuilder dll = new StringBuilder("");
        JsonObject jcontent = geview.getJsoncontent();
        JsonArray flds = null;
        JsonArray jps = null;
        String vid = geview.getId();
        String cid = SysDao.getRandom(8);//easyview component id
        String svid = vid.length() > 8 ? vid.substring(0, 8) : vid;
        if (jcontent.has("fields")) {
            flds = jcontent.getAsJsonArray("fields");
            dll.append("<div class='viewfile'><div class='caption'>");
            // === append search control  ===
            dll.append("<div class='searchbar ").append(base.getNavStyle()).append("'>");
            dll.append("<div id='datasearch").append(cid).append("' class='caption' style=''><fieldset>");
            dll.append("<div>");
            if (jcontent.has("params")) {
                jps = jcontent.getAsJsonArray("params");
                if (jps.size() > 0) {
                    for (JsonElement o : jps) {//append search input
                        JsonObject jp = o.getAsJsonObject();
                        String type = jp.get("t").getAsString();
                        dll.append("<div class='col-sm-2 mysearchkey'>");
                        dll.append("<input class='form-control ").append(SysDao.getDateTimeClass(type)).append("' id='p").append(cid).append(jp.get("fid").getAsString()).append("' ").append(SysDao.getDateTimeStr(type)).append(" type='text' placeholder='").append(jp.get("name").getAsString()).append("'/></div>");
                    }
                    //===== append records size setting control ====
                    dll.append("<div class='col-sm-2 sqllimit'><input class='form-control' id='p").append(cid).append("limit' data-field='limit' type='text' value='").append(geview.getLimit()).append("' placeholder='记录数量上限' data-toggle='tooltip' data-placement='left' title='记录数量上限' /></div>");
                }
            }
            dll.append("<div class='col-sm-1'><button type='button' class='btn btn-xs btn-warning' onclick='refresh").append(cid).append("();'><i class='glyphicon glyphicon-refresh'></i> 刷新</button></div>");

            dll.append("</div>");
            dll.append("</fieldset>");
            dll.append("</div>");
            dll.append("</div>");
            // === append content list  ===
            dll.append("<table id='my").append(cid).append("' class='table table-hover listsel table-striped' data-single-select='false' data-id-field=''></table></div></div>");
            //===  初始化脚本  ===
            dll.append("<script type='text/javascript'>");
//===  列属性脚本及表格初始化过程，包括每次查询都会刷新查询结果的定义 ===
            dll.append("function initViewListModal").append(cid).append("(){  $('#my").append(cid).append("').bootstrapTable({pagination: true,showRefresh: false,search:true,clickToSelect:false,striped:true,showColumns:true,showExport:true,exportTypes:['excel'],exportDataType: 'all',queryParams: function (param) {");
            dll.append("var pp={limit:getlimit").append(cid).append("(),vid:\"").append(vid).append("\",model:\"sellist\",params:getparams").append(cid).append(svid).append("()};return pp; }, url: \"queryGEViewList\", method:'post',contentType: 'application/x-www-form-urlencoded;charset=UTF-8',");
            // The merge-field text is put straight into the script as the second argument of
            // mergeTable; the exact text "[]" means there is nothing to merge, and onPostBody is
            // left out.
            String mergeflds = geview.getEquMergeFields();
            if (!mergeflds.equals("[]")) {
                dll.append("onPostBody:function(data){mergeTable($('#my").append(cid).append("'),").append(mergeflds).append(");},");
            }
            dll.append(" columns: [ {field: \"num\",title: \"序号\",align:\"center\",formatter : function(value, row, index) {return index + 1;}}");
            if (flds != null && flds.size() > 0) {
                for (JsonElement o : flds) {
                    JsonObject fj = o.getAsJsonObject();
                    String oname = fj.get("oname").getAsString();
                    String otype = fj.get("otype").getAsString();
                    dll.append(",{field: \"").append(oname).append("\",title: \"").append(oname).append("\",align:\"");
                    switch (otype) {
                        case "数值":
                            dll.append("right");
                            break;
                        case "文本":
                            dll.append("left");
                            break;
                        default:
                            dll.append("center");
                            break;
                    }
                    dll.append("\",sortable:true");
                    if (fj.has("ohide") && fj.get("ohide").getAsBoolean()) {
                        // Here hidden fields are set in the column definition itself, while the
                        // other table builders call 'hideColumn' after building.
                        dll.append(",visible:false");
                    }
                    switch (otype) {
                        case "是否":
                            dll.append(",").append(boolstr);
                            break;
                        case "图片":
                            dll.append(",formatter:function(value, row, index) {");
                            dll.append("return \"<div><img src='\"+(value&&value.webpath?value.webpath+'?'+(new Date().getTime()):'')+\"' style='width:20px;height:20px;'");
                            dll.append("onclick=\\\"zoomImg(this,20);\\\" /></div>\";");
                            dll.append("}");
                            break;
                        case "附件":
                            dll.append(",formatter:function(value, row, index) {");
                            dll.append("return \"<a href='\"+(value&&value.webpath?value.webpath+'?'+(new Date().getTime()):'')+\"'>\"");
                            dll.append("+(value&&value.name?value.name:'')+\"</a>\";");
                            dll.append("}");
                            break;
                        // "数值" appears in both switches: it aligns right in the first and, with
                        // "小数" and "整数", gets the zero-blanking formatter in the second.
                        case "数值":
                        case "小数":
                        case "整数":
//======数字类型的数值为0显示为空======
                            dll.append(",formatter:function(v, row, index) {");
                            dll.append("return (v===0||v===0.0||v==='0.0'||v==='0')?'':v;");
                            dll.append("}");
                            break;
                    }
                    dll.append("}");
                }
            }
            dll.append("]});");
            dll.append("/*$('#my").append(cid).append("').bootstrapTable('refresh');*/");
            //=== 结束 ===
            dll.append("}");
//===  获取查询参数的方法 = getparams<cid><vid>()  ===   
            StringBuilder f2 = new StringBuilder("function getparams").append(cid).append(svid).append("(){");
            StringBuilder s = new StringBuilder("");
            if (jps != null && jps.size() > 0) {
                for (JsonElement o : jps) {
                    JsonObject jp = o.getAsJsonObject();
                    if (s.length() > 0) {
                        s.append(",");
                    }
                    s.append("{name:'").append(jp.get("name").getAsString()).append("'");
                    s.append(",t:'").append(jp.get("t").getAsString()).append("'");
                    s.append(",d:'\"+$('#p").append(cid).append(jp.get("fid").getAsString()).append("').val()+\"'}");
                }
            }
            f2.append("return \"[").append(s).append("]\";}");
            dll.append(f2);
//===  获取记录限制数量的方法 = getlimit<cid>()  ===             
            dll.append("function getlimit").append(cid).append("(){");
            dll.append("return $('#p").append(cid).append("limit').val();");
            dll.append("}");
            dll.append("function refresh").append(cid).append("(){");
            dll.append("$('#my").append(cid).append("').bootstrapTable('refresh');");
            dll.append("}");
            //====  执行初始化  ===
            dll.append("initViewListModal").append(cid).append("();");
            dll.append("</script>");
            return dll.toString();
        }
        return "";
    }

    // Entry for "selhtml": the same type dispatch as outHtml, but it does not require a "fields"
    // array; trees need "treelist", and any other type goes to the list selection builder.
    private String outSelHtml(JdbcBase base, String vid, String tid, String fdbnm, int limit, String index, String mode, String selmodal, String bid) throws Exception {
        GEView geview = GEViewDao.findAndInit(base, vid);
        JsonObject jcontent = geview.getJsoncontent();
        if (jcontent.has("type")) {
            String type = jcontent.get("type").getAsString();
            if (type.equals("tree")) {
                if (jcontent.has("treelist")) {
                    JsonObject jtree = jcontent.getAsJsonObject("treelist");
                    return this.getTreeSelHtml(base, geview, jtree, tid, fdbnm, limit, index, mode, bid);
                }
                return "";
            } else {
                return this.getListSelHtml(base, geview, tid, fdbnm, index, mode, selmodal, bid);
            }
        }
        return "";
    }

    // Builds a tree selection popup for a field of a target document form. Query parameters are
    // hidden inputs that setviewparam fills from the field's view-parameter expressions, the nodes
    // come from a "treedata" post, and g_selectok.func writes values from the chosen node into the
    // form. tid and fdbnm name the document table and its field; index, when given, names a
    // sub-table row.
    private String getTreeSelHtml(JdbcBase base, GEView geview, JsonObject jtree, String tid, String fdbnm, int limit, String index, String mode, String bid) throws Exception {
        StringBuilder dll = new StringBuilder("");
        JsonArray jps = null;
        String vid = geview.getId();
        String svid = vid.length() > 8 ? vid.substring(0, 8) : vid;
        JsonObject jcontent = geview.getJsoncontent();
        dll.append("<div class='mylistsel' >");
        if (jcontent.has("params")) {
            jps = jcontent.getAsJsonArray("params");
            if (jps.size() > 0) {
                dll.append("<div class='nodisplay'><fieldset>");
                for (JsonElement o : jps) {//append search input
                    JsonObject jp = o.getAsJsonObject();
                    // Input ids here are "p" + fid without a component id, the ids that
                    // setviewparam and getparams below read and write.
                    dll.append("<div class='col-sm-2'><input class='form-control' id='p").append(jp.get("fid").getAsString()).append("' type='text' placeholder='").append(jp.get("name").getAsString()).append("'/></div>");
                }
                dll.append("</fieldset></div>");
            }
        }
        dll.append("<div class='viewfile ").append(base.getNavStyle()).append("'>");
        dll.append("<form role='search'><input type='text' id='treelistsearch' class='form-control' placeholder='Search' /></form><div id='myseltreelist' class='pre-scrollable'></div></div></div>");
        dll.append("<script type='text/javascript'>");
        //======= 获取组件交互至目标父单据内容  =======    
        GETabletree getb = GETabletreeDao.findAndInit(base, tid, "", null);
        Field fld = getb.getField(fdbnm);
        String dbtn = getb.getDbtname();
        int subindex = -1;
        // index is the sub-table row number; null keeps -1, which means the main or "subtop" form
        // is targeted, and a non-numeric value throws.
        if (index != null) {
            subindex = Integer.parseInt(index);
        }
        JsonObject jvps = fld.getViewParams();
        //===  获取查询参数的方法 = getparams<vid>()  === 
        StringBuilder f1 = new StringBuilder("function setviewparam(){");
        StringBuilder f2 = new StringBuilder("function getparams" + svid + "(){");
        StringBuilder s = new StringBuilder("");
        if (jps != null && jps.size() > 0) {
            for (JsonElement o : jps) {
                JsonObject jp = o.getAsJsonObject();
                String js = "";
                String fid = jp.get("fid").getAsString();
                String name = jp.get("name").getAsString();
                // A view parameter whose name has an entry in the field's view params gets a JS
                // expression: "pfexpression" is preferred over "expression". Sub-row targets use
                // parseParamsSub and other targets parseParams.
                if (jvps != null && jvps.has(name)) {
                    JsonObject oo = jvps.getAsJsonObject(name);
                    String exp = oo.has("pfexpression") ? oo.get("pfexpression").getAsString() : oo.get("expression").getAsString();
                    if (subindex > -1) {
                        js = parseParamsSub(exp, getb, subindex, base);
                    } else {
                        js = parseParams(exp, getb, base);
                    }
                }
                // With no expression js stays empty and the call becomes $('#pX').val(), a jQuery
                // read that leaves the input unchanged.
                f1.append("$('#p").append(fid).append("').val(").append(js).append(");");
                if (s.length() > 0) {
                    s.append(",");
                }
                s.append("{name:'").append(name).append("'");
                s.append(",t:'").append(jp.get("t").getAsString()).append("'");
                s.append(",d:'\"+$('#p").append(fid).append("').val()+\"'}");
            }
        }

        f1.append("}");
        f2.append("return \"[").append(s).append("]\";}");
        dll.append(f1).append(f2);
//===  初始化脚本 = initViewListModal(limit) === 
        dll.append("function initViewListModal(limit){");
        dll.append("setviewparam();");
        // Each init posts the parameters for "treedata" and builds the jstree from the reply; the
        // reply text is placed inside a single-quoted JS string before JSON.parse, the same
        // wrapping getTreeHtml uses.
        dll.append("$.post('queryGEViewList',{vid:'").append(vid).append("',model:'treedata',params:getparams").append(vid.length() > 8 ? vid.substring(0, 8) : vid).append("()},function(result){var inistr = '{\"core\" : {\"data\" :'+ result +',\"multiple\": false,\"check_callback\" : true},\"plugins\" : [\"wholerow\",\"search\" ]}';var jstr = JSON.parse(inistr);$('#myseltreelist').jstree(jstr);}); ");
        dll.append("$(function () {var to = false;$('#treelistsearch').keyup(function () {if(to) { clearTimeout(to); }to = setTimeout(function () {var v = $('#treelistsearch').val();$('#myseltreelist').jstree(true).search(v);}, 250);});});");
        JsonObject jvfs = fld.getViewFields();
        StringBuilder selfunc = new StringBuilder("");
        if (jvfs != null && jvfs.size() > 0) {
            // The OK action is defined only when the field has view fields; it hides the modal,
            // takes the first selected node, and adds its slash-separated path under "树路径" in the
            // node data so expressions can read it like a column.
            selfunc.append("g_selectok.func = function(){");
            selfunc.append("$('#myModalviewlist').modal('hide');");
            selfunc.append("var ref = $('#myseltreelist').jstree(true);");
            selfunc.append("var treepath=ref.get_path(ref.get_selected(true)[0], \"/\", 0);");
            selfunc.append("var content=ref.get_node(ref.get_selected(true)[0]).data;");
            selfunc.append("content.树路径={};");
            selfunc.append("content.树路径.d=treepath;");
            selfunc.append("var vv;");
            if (subindex > -1) {
                selfunc.append("var subrows = $('#").append(dbtn).append("').bootstrapTable('getData');");
                selfunc.append("var drow = subrows[").append(subindex).append("];");
            }
            for (Object o : jvfs.keySet()) {
                String fdbn = o.toString();
                Field dstfld = getb.getField(fdbn);
                String mutione = "";
                if (dstfld != null && dstfld.isNumType()) {
                    mutione = "*1";
                }
                String exp = jvfs.get(o.toString()).getAsString();
                // Each "接口.name" token, ending at the first operator, comma, parenthesis, slash,
                // equals sign or whitespace, becomes content['name'].d, with "*1" appended when
                // the target field is numeric. For example "接口.qty+1" becomes
                // "content['qty'].d*1+1"; substring(3) drops the three characters "接口.". Matching
                // restarts from the beginning after each replacement.
                Pattern pattern = Pattern.compile("接口\\.[^\\:\\>\\<\\|\\&\\,\\!\\+\\-\\*\\(\\)\\/\\s\\=]+");
                Matcher m = pattern.matcher(exp);
                while (m.find(0)) {
                    String ss = exp.substring(m.start(), m.end());
                    exp = exp.substring(0, m.start()) + "content['" + ss.substring(3) + "'].d" + mutione + exp.substring(m.end());
                    m = pattern.matcher(exp);
                }
                selfunc.append("vv=").append(exp).append(";");
                // A sub-row target updates the column through updateColumnValByBid after finding
                // the row by bid; otherwise mode "main" calls updateMainData and "subtop" calls
                // updateSubtopData, and any other mode writes nothing, though callfuncs still
                // runs.
                if (subindex > -1) {
                    selfunc.append("var idx=getRowIndexByBid('").append(dbtn).append("','").append(escapeJsString(bid)).append("');");
                    selfunc.append("setGlobeEnv('").append(dbtn).append("',idx,'").append(escapeJsString(bid)).append("');");
                    selfunc.append("updateColumnValByBid('").append(dbtn).append("',").append(subindex).append(",'").append(fdbn).append("',vv,'").append(escapeJsString(bid)).append("');");
                } else {
                    switch (mode) {
                        case "main":
                            selfunc.append("updateMainData('").append(getb.getFieldName(fdbn)).append("',vv);");
                            break;
                        case "subtop":
                            selfunc.append("updateSubtopData('").append(escapeJsString(tid)).append("','").append(fdbn).append("',vv);");
                            break;
                    }
                }
                // After each assigned field the change handlers registered for that field name
                // run, so fields depending on it are recomputed in the order the view fields are
                // listed.
                selfunc.append("callfuncs(getFieldChangeClass('").append(escapeJsString(tid)).append("','").append(getb.getFieldName(fdbn)).append("'));");
            }
            selfunc.append("};");
        }
        dll.append(selfunc);
//===  初始化结束 === 
        dll.append("}");
        dll.append("</script>");
        return dll.toString();
    }

    /**
     * (树结构)组件获取树数据
     */
    private String getTreeData(JdbcBase base, String vid, String params, int limit, User user) throws Exception {
        GEView geview = GEViewDao.findAndInit(base, vid);
        String data;
        String treeType = "";
        JsonObject jcontent = geview.getJsoncontent();
        if (jcontent.has("treelist")) {
            JsonObject jtree = jcontent.getAsJsonObject("treelist");
            if (jtree.has("treeType")) {
                treeType = jtree.get("treeType").getAsString();
            }
            switch (treeType) {
                case "多级":
                    data = this.getLayerTreeHtml(base, geview, jtree, params, limit, user);
                    break;
                case "繁衍":
                    data = this.getPidTreeHtml(base, geview, jtree, params, limit, user);
                    break;
                default:
                    return "";
            }
            return data;
        }
        return "";
    }

    // Builds a list selection popup: optional directory trees on the left, a collapsible search
    // bar, and a remote bootstrapTable posting model "sellist". Double-click or OK passes rows to
    // selectViewRow, which writes mapped values into the target form. Single select is used unless
    // selmodal is "mulseltoone"; selmodal must not be null, since equals is called on it. Without
    // "fields" it returns "".
    private String getListSelHtml(JdbcBase base, GEView geview, String tid, String fdbnm, String index, String mode, String selmodal, String bid) throws Exception {
        String boolstr = "formatter : function(value, row, index) {" + "return \"<label>\"+(value===true||value==='true'?\"√\":\"\")+\"</label>\";" + "  }";
        StringBuilder dll = new StringBuilder("");
        JsonObject jcontent = geview.getJsoncontent();
        JsonArray flds = null;
        JsonArray jps = null;
        if (jcontent.has("fields")) {
            flds = jcontent.getAsJsonArray("fields");
            String vid = geview.getId();
            String svid = vid.length() > 8 ? vid.substring(0, 8) : vid;
            dll.append("<div class='row' >");
            //===组件数据部分===
            JsonArray jdirs = geview.getJdirs();//树木结构字段过程
            String listcol = "";
            StringBuilder dirscript = new StringBuilder("");
            // Each directory entry adds its own searchable jstree whose nodes come from "treedata"
            // for the entry's vid, with null params. Selecting a node passes its data and the
            // dirfield/vfield names to addViewDirData, then refreshes the main list through
            // refreshViewByDirs.
            if (jdirs != null && jdirs.size() > 0) {
                dll.append("<div class='myseldirleftbar'>");
                for (JsonElement o : jdirs) {
                    JsonObject jdir = o.getAsJsonObject();
                    String dirvid = jdir.get("vid").getAsString();
                    String rid = jdir.get("rid").getAsString();
                    String title = jdir.get("title").getAsString();
                    String dirfield = jdir.get("dirfield").getAsString();
                    String vfield = jdir.get("vfield").getAsString();
                    dll.append("<div class='viewdir'>");
                    dll.append("<form role='search'><input type='text' id='search").append(rid).append("' class='form-control' placeholder='").append(title).append("' /></form>")
                            .append(" <div id='mydir").append(rid).append("' class='pre-scrollable'></div>");
                    dll.append("</div>");
                    //批量初始化树目录的方法
                    dirscript.append("$(function (){var to = false;$('#search").append(rid).append("').keyup(function () {if(to) { clearTimeout(to); }to = setTimeout(function () {var v = $('#search").append(rid).append("').val();$('#mydir").append(rid).append("').jstree(true).search(v);}, 250);});});");
                    dirscript.append("$.post('queryGEViewList',{vid:'").append(dirvid).append("',model:'treedata',params:null},function(result){var inistr = '{\"core\" : {\"data\" :'+ result +',\"multiple\": false,\"check_callback\" : true},\"plugins\" : [\"wholerow\",\"search\" ]}';var jstr = JSON.parse(inistr);$('#mydir").append(rid).append("').jstree(jstr);}); ");
                    dirscript.append("$(function(){$('#mydir").append(rid).append("').on('changed.jstree', function (e, data) {addViewDirData('").append(rid).append("',data.instance.get_node(data.selected[0]).data,'").append(dirfield).append("','").append(vfield).append("');refreshViewByDirs('#mygevsellist')});});");
                }
                dll.append("</div>");
                // The extra class on the list container is set only when directory trees exist.
                listcol = "myseldirpad";
            }
            dll.append("<div class='viewfile ").append(listcol).append(" ").append(base.getNavStyle()).append("'>");
            dll.append("<div class='caption'>");
            // === append search control  ===            
            if (jcontent.has("params")) {
                jps = jcontent.getAsJsonArray("params");
                if (jps.size() > 0) {
                    dll.append("<div class='searchbar ").append(base.getNavStyle()).append("'>");
                    dll.append("<a href='#' onclick=\"displayDiv('datasearch');\"><span class='pull-right glyphicon glyphicon-chevron-down'></span></a>");
                    dll.append("<div id='datasearch' class='caption' style='display:none;'><fieldset>");
                    dll.append("<div>");
                    for (JsonElement o : jps) {//append search input
                        JsonObject jp = o.getAsJsonObject();
                        String nodisplay = "";
                        String placeholder = jp.get("name").getAsString();
                        if (jp.has("selhide")) {
                            String selhide = jp.get("selhide").getAsString();
                            // selhide must be the string "true"; the input is then hidden and its
                            // placeholder cleared, but it is still read by getparams, so its
                            // value, usually set by setviewparam, still filters the query.
                            if (selhide.equals("true")) {
                                nodisplay = "display:none";
                                placeholder = "";
                            }
                        }
                        dll.append("<div class='col-sm-2 mysearchkey' style=").append(nodisplay).append("><input class='form-control' id='p").append(jp.get("fid").getAsString()).append("' type='text' placeholder='").append(placeholder).append("'/></div>");
                    }
                    //===== append records size setting control ====
                    dll.append("<div class='col-sm-2 sqllimit'><input class='form-control' id='plimit' data-field='limit' type='text' value='").append(geview.getLimit()).append("' placeholder='记录上限'/></div>");
                    dll.append("</div>");
                    dll.append("</fieldset><fieldset><div>");
                    dll.append("<div class='col-sm-1 pull-right'><button type='button' class='btn btn-xs btn-info' onclick='refreshviewlist();'><i class='glyphicon glyphicon-search'></i> 查询</button></div>");
                    dll.append("</div>");
                    dll.append("</fieldset></div>");
                    dll.append("</div>");
                }
            }
            // === append content list  ===
            dll.append("<table id='mygevsellist' class='table table-hover listsel table-striped' data-single-select='false' data-id-field=''></table></div></div></div>");
            //===  初始化脚本  ===
            dll.append("<script type='text/javascript'>");
            //=== 初始化查询栏参数 ===
            dll.append("setviewparam();");
            //=== 列属性脚本及表格初始化过程，包括每次查询都会刷新查询结果的定义 ===
            dll.append("function initViewListModal(){  $('#mygevsellist').bootstrapTable({pagination: true,showRefresh: false,search: true,clickToSelect: true,singleSelect:").append(selmodal.equals("mulseltoone") ? "false" : "true").append(",striped:true,showColumns:false,queryParams: function (param) {var pp={limit:getlimit(),vid:\"").append(vid).append("\",model:\"sellist\",params:getparams").append(vid.length() > 8 ? vid.substring(0, 8) : vid).append("()};return pp; }, url: \"queryGEViewList\", method:'post',contentType: 'application/x-www-form-urlencoded;charset=UTF-8',");
            //=== 双击行完成行选择功能 ===
            dll.append("onDblClickRow: function (row) {");
            // Double-clicking a row selects that row alone, whatever the checkbox selections are.
            dll.append("var rs=[];rs.push(row);");
            dll.append("selectViewRow(rs);");
            dll.append("},");
            //=== 列属性脚本及表格初始化过程，包括每次查询都会刷新查询结果的定义  end===
            dll.append(" columns: [{checkbox: true}, {field: \"fid\",title: \"Fid\",align:\"center\"}, {field: \"num\",title: \"序号\",align:\"center\",formatter : function(value, row, index) {return index + 1;}}");
            List hlist = new ArrayList<>();
            hlist.add("fid");
            if (flds.size() > 0) {
                for (JsonElement o : flds) {
                    JsonObject fj = o.getAsJsonObject();
                    String oname = fj.get("oname").getAsString();
                    String otype = fj.get("otype").getAsString();
                    dll.append(",{field: \"").append(oname).append("\",title: \"").append(oname).append("\",align:\"");
                    switch (otype) {
                        case "数值":
                            dll.append("right");
                            break;
                        case "文本":
                            dll.append("left");
                            break;
                        default:
                            dll.append("center");
                            break;
                    }
                    dll.append("\",sortable:true");
                    //===隐藏栏===
                    if (fj.has("ohide") && fj.get("ohide").getAsBoolean()) {
                        hlist.add(oname);
                    }
                    //===表格字段不同类型显示效果的设定
                    switch (otype) {
                        case "是否":
                            dll.append(",").append(boolstr);
                            break;
                        case "图片":
                            dll.append(",formatter:function(value, row, index) {");
                            dll.append("return \"<div><img src='\"+(value&&value.webpath?value.webpath+'?'+(new Date().getTime()):'')+\"' style='width:20px;height:20px;'");
                            dll.append("onclick=\\\"zoomImg(this,20);\\\" /></div>\";");
                            dll.append("}");
                            break;
                        case "附件":
                            dll.append(",formatter:function(value, row, index) {");
                            dll.append("    return \"<a href='\"+(value&&value.webpath?value.webpath+'?'+(new Date().getTime()):'')+\"'>\"");
                            dll.append("+(value&&value.name?value.name:'')+\"</a>\";");
                            dll.append("}");
                            break;
                    }
                    dll.append("}");
                }

            }
            dll.append("]});");
            //===隐藏需要隐藏的列===
            hlist.forEach((nm) -> {
                dll.append("$('#mygevsellist').bootstrapTable('hideColumn', '").append(nm.toString()).append("');");
            });
            //=== 获取组件交互至目标父单据内容  =======
            GETabletree getb = GETabletreeDao.findAndInit(base, tid, "", null);
            Field fld = getb.getField(fdbnm);
            String dbtn = getb.getDbtname();
            int subindex = -1;
            if (index != null) {
                subindex = Integer.parseInt(index);
            }
            //=== 解析选择行选项内容 ===
//=== 选择行：列出当前行所有数据及选择完成动作 ===
            JsonObject jvfs = fld.getViewFields();
            StringBuilder selfunc = new StringBuilder("");
            if (jvfs != null && jvfs.size() > 0) {
                selfunc.append("g_selectok.func = function(){"
                        + "var rows = $('#mygevsellist').bootstrapTable('getSelections');if(rows.length<1){return;}"
                        + "selectViewRow(rows);};");
                selfunc.append("function selectViewRow(rs){");
                selfunc.append("$('#myModalviewlist').modal('hide');");
                //======== selectviewrow =======
                selfunc.append("var r=rs[0];");
                // For "mulseltoone" the rows are merged into the first: each key of the first row
                // gets a space and the value of every later row appended, for example rows
                // [{n:'a'},{n:'b'}] give r.n = 'a b'. Other modes use only the first row.
                switch (selmodal) {
                    case "mulseltoone":
                        selfunc.append("for(var i=1;i<rs.length;i++){");
                        selfunc.append("for(var k in r){");
                        selfunc.append("r[k]+=' '+rs[i][k];");
                        selfunc.append("}");
                        selfunc.append("}");
                        break;
                }
                //======== selectviewrow end =======
                selfunc.append("var vv;");
                if (subindex > -1) {
                    // The sub-row is taken from getSubBillDatas() here, while the tree variant
                    // reads it from the sub-table's bootstrapTable data.
                    selfunc.append("var subrows =getSubBillDatas()['").append(dbtn).append("'].data;");
                    selfunc.append("var drow = subrows[").append(subindex).append("];");
                }

                for (Object o : jvfs.keySet()) {
                    String fdbn = o.toString();
                    Field dstfld = getb.getField(fdbn);
                    String mutione = "";
                    if (dstfld != null && dstfld.isNumType()) {
                        mutione = "*1";
                    }
                    String exp = jvfs.get(o.toString()).getAsString();
                    Pattern pattern = Pattern.compile("接口\\.[^\\:\\>\\<\\|\\&\\,\\!\\+\\-\\*\\(\\)\\/\\s\\=]+");
                    Matcher m = pattern.matcher(exp);
                    while (m.find(0)) {
                        String s = exp.substring(m.start(), m.end());
                        // Rows hold plain values, so tokens become r['name'] without the .d used
                        // for tree node data; "*1" is still appended for numeric targets.
                        exp = exp.substring(0, m.start()) + "r['" + s.substring(3) + "']" + mutione + exp.substring(m.end());
                        m = pattern.matcher(exp);
                    }
                    selfunc.append("vv=").append(exp).append(";");
                    if (subindex > -1) {
                        selfunc.append("var idx=getRowIndexByBid('").append(dbtn).append("','").append(escapeJsString(bid)).append("');");
                        selfunc.append("setGlobeEnv('").append(dbtn).append("',idx,'").append(escapeJsString(bid)).append("');");
                        selfunc.append("updateColumnValByBid('").append(dbtn).append("',").append(subindex).append(",'").append(fdbn).append("',vv,'").append(escapeJsString(bid)).append("');");
                    } else {
                        switch (mode) {
                            case "main":
                                selfunc.append("updateMainData('").append(getb.getFieldName(fdbn)).append("',vv);");
                                break;
                            case "subtop":
                                selfunc.append("updateSubtopData('").append(escapeJsString(tid)).append("','").append(fdbn).append("',vv);");
                                break;
                        }
                    }
                    selfunc.append("callfuncs(getFieldChangeClass('").append(escapeJsString(tid)).append("','").append(getb.getFieldName(fdbn)).append("'));");
                }
                selfunc.append("}");
            }
            dll.append(selfunc);
            // This brace closes initViewListModal, so selectViewRow and g_selectok.func exist only
            // after initViewListModal has run.
            dll.append("}");
//===  获取查询参数的方法 = getparams<vid>()  ===    
            JsonObject jvps = fld.getViewParams();
            // Parameter setup matches getTreeSelHtml: inputs named in the field's view params get
            // an expression value, and all inputs, hidden or not, feed the text returned by
            // getparams<svid>.
            StringBuilder f1 = new StringBuilder("function setviewparam(){");
            StringBuilder f2 = new StringBuilder("function getparams" + svid + "(){");
            StringBuilder s = new StringBuilder("");
            if (jps != null && jps.size() > 0) {
                for (JsonElement o : jps) {
                    JsonObject jp = o.getAsJsonObject();
                    String js = "";
                    String name = jp.get("name").getAsString();
                    String fid = jp.get("fid").getAsString();
                    //===查询参数的获取内容设置
                    if (jvps != null && jvps.has(name)) {
                        JsonObject oo = jvps.getAsJsonObject(name);
                        String exp = oo.has("pfexpression") ? oo.get("pfexpression").getAsString() : oo.get("expression").getAsString();
                        if (subindex > -1) {
                            js = parseParamsSub(exp, getb, subindex, base);
                        } else {
                            js = parseParams(exp, getb, base);
                        }
                    }
                    //===查询参数的获取内容设置 end===
                    f1.append("$('#p").append(fid).append("').val(").append(js).append(");");
                    if (s.length() > 0) {
                        s.append(",");
                    }
                    s.append("{name:'").append(name).append("'");
                    s.append(",t:'").append(jp.get("t").getAsString()).append("'");
                    s.append(",d:'\"+$('#p").append(fid).append("').val()+\"'}");
                }
            }
            f1.append("}");
            f2.append("return \"[").append(s).append("]\";}");
            dll.append(f1).append(f2);
//===  获取记录限制数量的方法 = getlimit()  ===             
            dll.append("function getlimit(){");
            dll.append("return $('#plimit').val();");
            dll.append("}");
            // The directory-tree scripts go last; their posts start when the script runs, and
            // their key and change handlers are bound on document ready.
            dll.append(dirscript);
            dll.append("</script>");
            return dll.toString();
        }
        return "";
    }

    // Answers "datas": views is a JSON array of {vid, name, param}, and each view's rows come from
    // GEViewDao.outSelList with no limit. The result is {"msg":"ok","viewdata":{name:{type, tname,
    // tid, data, ftypes}}}, keyed by the given names. An unknown vid throws with the whole views
    // text; an empty or missing views parses to null and gives an empty viewdata object.
    private String outDatas(JdbcBase base, String views) throws Exception {
        StringBuilder jsonStr = new StringBuilder("");
        JsonArray jvs = (JsonArray) base.getGson().fromJson(views, JsonArray.class);
        if (jvs != null && jvs.size() > 0) {
            for (JsonElement jv : jvs) {
                JsonObject view = jv.getAsJsonObject();
                String vid = view.get("vid").getAsString();
                String vname = view.get("name").getAsString();
                GEView geview = GEViewDao.findAndInit(base, vid);
                if (geview == null) {
                    throw new Exception("【接口异常】" + views);
                }
                String dts = GEViewDao.outSelList(base, geview, view.getAsJsonArray("param"), -1);
                JsonObject fjos = geview.getJsonfields();
                StringBuilder pts = new StringBuilder("");
                if (fjos != null) {
                    // The map step only writes the comma before each entry except the first; the
                    // stream is sequential, so commas and entries alternate in key order.
                    fjos.keySet().stream().map((o) -> {
                        if (pts.length() > 0) {
                            pts.append(",");
                        }
                        return o;
                    }).forEachOrdered((oname) -> {
                        String ftype = fjos.getAsJsonObject(oname).get("ft").getAsString();
                        // Each field type entry lists the raw type "ft", the type reduced by
                        // SysDao.pureFieldType as "pt", and the field name again as "dbfn".
                        pts.append("\"").append(oname).append("\":{\"ft\":\"").append(ftype).append("\",\"pt\":\"").append(SysDao.pureFieldType(ftype)).append("\",\"dbfn\":\"").append(oname).append("\"}");
                    });
                }
                if (jsonStr.length() > 0) {
                    jsonStr.append(",");
                }
                jsonStr.append("\"").append(vname).append("\":{\"type\":\"view\",\"tname\":\"").append(vname).append("\",\"tid\":\"").append(vid).append("\",\"data\":").append(dts).append(",\"ftypes\":{").append(pts).append("}}");
            }
        }
        return "{\"msg\":\"ok\",\"viewdata\":{" + jsonStr.toString() + "}}";
    }

    // Returns the view's combo values as a JSON array of escaped strings, for example ["a","b"];
    // an unknown view or an empty list gives "[]", and a null element is written as "null" by
    // String.valueOf.
    private String outComboList(JdbcBase base, String vid, JsonArray params, int limit) throws Exception {
        StringBuilder res = new StringBuilder("[");
        GEView geview = GEViewDao.findAndInit(base, vid);
        if (geview != null) {
            List lst = geview.getCombolist(base, params);
            if (lst != null && !lst.isEmpty()) {
                for (int i = 0; i < lst.size(); i++) {
                    res.append("\"").append(RegExp.EscapeJson(String.valueOf(lst.get(i)))).append("\"");
                    if (i < lst.size() - 1) {
                        res.append(",");
                    }
                }
            }
        }
        res.append("]");
        return res.toString();
    }

    // Delegates the row query and JSON output to GEViewDao.outSelList with the parsed params and
    // limit.
    private String outSelList(JdbcBase base, String vid, JsonArray params, int limit) throws Exception {
        GEView geview = GEViewDao.findAndInit(base, vid);
        return GEViewDao.outSelList(base, geview, params, limit);
    }

    // Builds a multi-select popup whose table posts model "mulsellist". selectOK copies only the
    // configured field names from each checked row into g_viewdatas and then calls afterCall().
    // Layout, directory trees and search bar match getListSelHtml, but there is no target-field
    // mapping. Without "fields" it returns "".
    private String outMulSelHtml(JdbcBase base, String vid) throws SQLException {
        GEView geview = GEViewDao.findAndInit(base, vid);
        String boolstr = "formatter : function(value, row, index) {" + "return \"<label>\"+(value===true||value==='true'?\"√\":\"\")+\"</label>\";" + "  }";
        StringBuilder dll = new StringBuilder("");
        JsonObject jcontent = geview.getJsoncontent();
        JsonArray fjos = null;
        JsonArray jps = null;
        List<String> fnamelist = new ArrayList<>();
        if (jcontent.has("fields")) {
            fjos = jcontent.getAsJsonArray("fields");
            dll.append("<div class='row' >");
            //===组件数据部分===
            JsonArray jdirs = geview.getJdirs();//树木结构字段过程
            String listcol = "";
            StringBuilder dirscript = new StringBuilder("");
            if (jdirs != null && jdirs.size() > 0) {
                dll.append("<div class='myseldirleftbar'>");
                for (JsonElement o : jdirs) {
                    JsonObject jdir = o.getAsJsonObject();
                    String dirvid = jdir.get("vid").getAsString();
                    String rid = jdir.get("rid").getAsString();
                    String title = jdir.get("title").getAsString();
                    String dirfield = jdir.get("dirfield").getAsString();
                    String vfield = jdir.get("vfield").getAsString();
                    dll.append("<div class='viewdir'>");
                    dll.append("<form role='search'><input type='text' id='search").append(rid).append("' class='form-control' placeholder='").append(title).append("' /></form>")
                            .append(" <div id='mydir").append(rid).append("' class='pre-scrollable'></div>");
                    dll.append("</div>");
                    //批量初始化树目录的方法
                    dirscript.append("$(function (){var to = false;$('#search").append(rid).append("').keyup(function () {if(to) { clearTimeout(to); }to = setTimeout(function () {var v = $('#search").append(rid).append("').val();$('#mydir").append(rid).append("').jstree(true).search(v);}, 250);});});");
                    dirscript.append("$.post('queryGEViewList',{vid:'").append(dirvid).append("',model:'treedata',params:null},function(result){var inistr = '{\"core\" : {\"data\" :'+ result +',\"multiple\": false,\"check_callback\" : true},\"plugins\" : [\"wholerow\",\"search\" ]}';var jstr = JSON.parse(inistr);$('#mydir").append(rid).append("').jstree(jstr);}); ");
                    dirscript.append("$(function(){$('#mydir").append(rid).append("').on('changed.jstree', function (e, data) {addViewDirData('").append(rid).append("',data.instance.get_node(data.selected[0]).data,'").append(dirfield).append("','").append(vfield).append("');refreshViewByDirs('#mygevsellist')});});");
                }
                dll.append("</div>");
                listcol = "myseldirpad";
            }
            dll.append("<div class='viewfile ").append(listcol).append(" ").append(base.getNavStyle()).append("'>");
            dll.append("<div class='caption'>");
            // === append search control  ===            
            if (jcontent.has("params")) {
                jps = jcontent.getAsJsonArray("params");
                if (jps.size() > 0) {
                    dll.append("<div class='searchbar ").append(base.getNavStyle()).append("'>");
                    dll.append("<a href='#' onclick=\"displayDiv('datasearch');\"><span class='pull-right glyphicon glyphicon-chevron-down'></span></a>");
                    dll.append("<div id='datasearch' class='caption' style='display:none;'><fieldset>");
                    dll.append("<div>");
                    for (JsonElement o : jps) {//append search input
                        JsonObject jp = o.getAsJsonObject();
                        dll.append("<div class='col-sm-2 mysearchkey'><input class='form-control' id='p").append(jp.get("fid").getAsString()).append("' type='text' placeholder='").append(jp.get("name").getAsString()).append("'/></div>");
                    }
                    //===== append records size setting control ====
                    dll.append("<div class='col-sm-2 sqllimit'><input class='form-control' id='plimit' data-field='limit' type='text' value='").append(geview.getLimit()).append("' placeholder='记录上限'/></div>");
                    dll.append("</div>");
                    dll.append("</fieldset><fieldset><div>");
                    dll.append("<div class='col-sm-1 pull-right'><button type='button' class='btn btn-xs btn-info' onclick='refreshviewlist();'><i class='glyphicon glyphicon-search'></i> 查询</button></div>");
                    dll.append("</div>");
                    dll.append("</fieldset></div>");
                    dll.append("</div>");
                }
            }
            // === append content list  ===
            dll.append("<table id='mygevsellist' class='table table-hover listsel table-striped' data-single-select='false' data-id-field=''></table></div></div></div>");
            //===  append some script  ===
            dll.append("<script type='text/javascript'>");
            dll.append("function initViewListModal(){ $('#mygevsellist').bootstrapTable({")
                    .append("pagination: true")
                    .append(",showRefresh: false")
                    .append(",search:true")
                    .append(",clickToSelect:true")
                    .append(",singleSelect:false")
                    .append(",striped:true")
                    .append(",showColumns:true")
                    .append(",queryParams: function (param) {");
            // vid here is the request parameter rather than geview.getId(), so getparams and the
            // posted vid match what the caller asked for.
            dll.append("var pp={limit:getlimit(),vid:\"").append(vid).append("\",model:\"mulsellist\",params:getparams").append(vid.length() > 8 ? vid.substring(0, 8) : vid).append("()};");
            dll.append("return pp; }, url: \"queryGEViewList\",method:'post', contentType: 'application/x-www-form-urlencoded;charset=UTF-8', columns: [{checkbox: true}, {field: \"fid\",title: \"Fid\",align:\"center\"}, {field: \"num\",title: \"序号\",align:\"center\",formatter : function(value, row, index) {return index + 1;  }}");
            List hlist = new ArrayList<>();
            hlist.add("fid");
            if (fjos.size() > 0) {
                for (JsonElement o : fjos) {
                    JsonObject fj = o.getAsJsonObject();
                    String oname = fj.get("oname").getAsString();
                    String otype = fj.get("otype").getAsString();
                    fnamelist.add(oname);
                    dll.append(",{field: \"").append(oname).append("\",title: \"").append(oname).append("\",align:\"");
                    switch (otype) {
                        case "数值":
                            dll.append("right");
                            break;
                        case "文本":
                            dll.append("left");
                            break;
                        default:
                            dll.append("center");
                            break;
                    }
                    dll.append("\",sortable:true");
                    //===隐藏栏===
                    if (fj.has("ohide") && fj.get("ohide").getAsBoolean()) {
                        hlist.add(oname);
                    }
                    //===表格字段不同类型显示效果的设定
                    switch (otype) {
                        case "是否":
                            dll.append(",").append(boolstr);
                            break;
                        case "图片":
                            dll.append(",formatter:function(value, row, index) {");
                            dll.append("return \"<div><img src='\"+(value&&value.webpath?value.webpath+'?'+(new Date().getTime()):'')+\"' style='width:20px;height:20px;'");
                            dll.append("onclick=\\\"zoomImg(this,20);\\\" /></div>\";");
                            dll.append("}");
                            break;
                        case "附件":
                            dll.append(",formatter:function(value, row, index) {");
                            dll.append("return \"<a href='\"+(value&&value.webpath?value.webpath+'?'+(new Date().getTime()):'')+\"'>\"");
                            dll.append("+(value&&value.name?value.name:'')+\"</a>\";");
                            dll.append("}");
                            break;
                    }
                    dll.append("}");
                }
            }
            dll.append("]});");
            //===隐藏需要隐藏的列===
            hlist.forEach((nm) -> {
                dll.append("$('#mygevsellist').bootstrapTable('hideColumn', '").append(nm.toString()).append("');");
            });
            dll.append("/*$('#mygevsellist').bootstrapTable('refresh');*/}");
            dll.append("function selectOK(){");
            dll.append("$('#myModalviewlist').modal('hide');var rows = $('#mygevsellist').bootstrapTable('getSelections');if(rows.length<1){ ")
                    .append("    return;}g_viewdatas=[];$.each(rows,function(){");
            dll.append("var r={};");
            // fnamelist holds every configured field name, hidden ones included, but not fid, so
            // the pushed objects carry only the configured columns.
            fnamelist.forEach((s1) -> {
                dll.append("r['").append(s1).append("']=this['").append(s1).append("'];");
            });
            dll.append("g_viewdatas.push(r);");
            dll.append("});");
            dll.append("afterCall();}");

            //===  获取查询参数的方法 = getparams<vid>()  ===    
            dll.append("function getparams").append(vid.length() > 8 ? vid.substring(0, 8) : vid).append("(){");
            dll.append("  return \"[");
            StringBuilder s = new StringBuilder("");
            // params is read again from the content here; getparams has no cid suffix and returns
            // the same "[{name,t,d}]" text form as the other builders.
            if (jcontent.has("params")) {
                jps = jcontent.getAsJsonArray("params");
                if (jps.size() > 0) {
                    for (JsonElement o : jps) {
                        JsonObject jp = o.getAsJsonObject();
                        if (s.length() > 0) {
                            s.append(",");
                        }
                        s.append("{name:'").append(jp.get("name").getAsString()).append("'");
                        s.append(",t:'").append(jp.get("t").getAsString()).append("'");
                        s.append(",d:'\"+$('#p").append(jp.get("fid").getAsString()).append("').val()+\"'}");
                    }
                }
            }
            dll.append(s).append("]\"}");
            dll.append("function getlimit(){");
            dll.append("return $('#plimit').val();");
            dll.append("}");
            dll.append(dirscript);
            dll.append("</script>");
            //=== append some script end  ===
            return dll.toString();
        }
        return "";
    }

    // Turns a view-parameter expression into JS for the main form. Each "[本单.<field name>]"
    // becomes a jQuery read of the element with class t<table id> and id <db field name>; the
    // "\\$" and "\\#" keep $ and # literal in the replaceAll replacement. Then
    // SysDao.setSysVarVals fills system variables for base.getUser(). For example, on table T1,
    // field Client stored as c1, "[本单.Client]" becomes "$('.tT1#c1').val()". Null gives "".
    private String parseParams(String exps, GETabletree getb, JdbcBase base) throws Exception {
        if (exps == null) {
            return "";
        }
        if (exps.contains("本单.")) {
            for (Field fld : getb.getFields()) {
                String s = "\\[本单." + fld.getName() + "\\]";
                String d = "\\$('.t" + getb.getId() + "\\#" + fld.getDbfname() + "').val()";
                exps = exps.replaceAll(s, d);
            }
        }
        exps = SysDao.setSysVarVals(exps, base.getUser(), base);
        return exps;
    }

    // Same as parseParams, but each field reference reads a sub-table row: "[本单.Client]" on
    // sub-table dbt, row 2, becomes "getSubBillDatas()['dbt'].data[2]['c1']"; the escaped brackets
    // keep the replaceAll replacement literal.
    private String parseParamsSub(String exps, GETabletree getb, int subindex, JdbcBase base) throws Exception {
        if (exps == null) {
            return "";
        }
        if (exps.contains("本单.")) {
            for (Field fld : getb.getFields()) {
                String s = "\\[本单." + fld.getName() + "\\]";
                String d = "getSubBillDatas()\\['" + getb.getDbtname() + "'\\].data\\[" + subindex + "\\]\\['" + fld.getDbfname() + "'\\]";
                exps = exps.replaceAll(s, d);
            }
        }
        exps = SysDao.setSysVarVals(exps, base.getUser(), base);
        return exps;
    }

    private static String escapeJsString(String v) {
        String src = String.valueOf(v);
        StringBuilder sb = new StringBuilder(src.length());
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c == '/' || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP
     * <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // GET and POST take the same path, so the generated scripts may use either.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP
     * <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Returns a fixed placeholder text.
        return "Short description";
    }// </editor-fold>

}
