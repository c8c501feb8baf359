/*
 * Answers session-bound requests that pick and export table definitions (GETabletree), views
 * (GEView), external databases (Outdb) and template components (Svn). The "case" parameter chooses
 * a handler and the "geTable" parameter carries that handler's payload. Listing handlers return
 * HTML checkbox fragments. They build these by following references: from tables to views through
 * field settings and stored scripts, from views to tables, and from both to external databases,
 * with shared id lists so nothing repeats. File handlers write tagged, length-prefixed records
 * into a timestamped file in the user's upload directory, optionally encrypt it with a key, and
 * return JSON holding a download link under the user's download directory.
 */
package dordevio.query;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.DbDao;
import dordevio.dao.GETabletreeDao;
import dordevio.dao.GEViewDao;
import dordevio.dao.OutdbDao;
import dordevio.dao.SvnDao;
import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.db.Outdb;
import dordevio.getable.GETabletree;
import dordevio.getable.GEView;
import dordevio.getable.Svn;
import dordevio.oa.User;
import dordevio.tool.EncryUtil;
import dordevio.tool.InfoUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;

/**
 * 查询数据表的导出
 */
@WebServlet(name = "queryGETExport", urlPatterns = {"/queryGETExport"})
public class queryGETExport extends HttpServlet {

    // Runs only when a session already exists and holds both a "user" and a "base" attribute, and
    // the user's name is not the empty string. It then dispatches on "case" and closes the writer
    // after the handler's text is printed. Handlers return an HTML fragment, a JSON message, or an
    // empty string when the user lacks permission.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        // getSession(false) returns null instead of creating a session, so callers without a
        // session fall through to the fallback message.
        HttpSession session = request.getSession(false);
        User user = null;
        JdbcBase base = null;
        if (session != null) {
            user = (User) session.getAttribute("user");
            base = (JdbcBase) session.getAttribute("base");
        }
        try {
            if (base != null && user != null && !"".equals(user.getName())) {
                // The same raw parameter goes to every handler as its content argument, but each
                // handler reads it differently. Listing handlers read a "getableids" key. The file
                // export reads "tids"/"vids"/"oids"/"key", the component export reads
                // "comids"/"key", and the page export writes the text as is.
                String geTable = request.getParameter("geTable");
                String edcase = request.getParameter("case");
                // A missing "case", or a value matching none of the labels below, leaves the
                // switch without returning and reaches the fallback text.
                if (null != edcase) {
                    switch (edcase) {
                        case "getexportget":
                            out.print(getExportGETs(base, user, geTable, request));
                            out.close();
                            return;
                        case "getexportview":
                            out.print(getExportViews(base, user, geTable, request));
                            out.close();
                            return;
                        case "getexportoutdb":
                            out.print(getExportOutdbs(base, user, geTable, request));
                            out.close();
                            return;
                        case "getexportcom":
                            out.print(getExportComs(base, user, geTable, request));
                            out.close();
                            return;
                        case "getexportcomsfile":
                            out.print(getExportComsFile(base, user, geTable, request));
                            out.close();
                            return;
                        case "getexportfile":
                            out.print(getExportFile(base, user, geTable, request));
                            out.close();
                            return;
                        case "exportfashionhtml":
                            out.print(getExportFashionhtmlFile(base, user, geTable, request));
                            out.close();
                            return;
                    }
                }
            }
            // Reached when the session, user or base is missing, the user name is empty, or the
            // case is absent or unknown.
            out.print("无可用信息！");
            out.close();
        } catch (Exception ex) {
            out.print("" + ex.getMessage() + "");
        }
    }

    // Saves the raw content text into a new "export<timestamp>.txt" file and returns its link.
    // Unlike the other handlers, it checks the edit authority rather than the export authority. A
    // failed permission check returns a JSON message instead of an empty string.
    String getExportFashionhtmlFile(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"无操作权限！\"}";
        }
        // The pattern yields 14 digits with second precision, so the name looks like "export"
        // followed by 14 digits and ".txt".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        // The upload directory is the filesystem location written to, while the download directory
        // is the path prefix handed back to the browser; InfoUtils resolves both per user.
        String uploadPath = InfoUtils.getUploadDir2(base, user);
        String fileName1 = "export" + sdf.format(date) + ".txt";
        String downpath = InfoUtils.getDownloadDir2(base, user) + "/" + fileName1;
        BufferedWriter output = null;
        File exfile = new File(uploadPath + "/" + fileName1);
        try {
            exfile.createNewFile();
            // FileWriter encodes with the platform default charset, whereas the two packaging
            // exports force UTF-8.
            output = new BufferedWriter(new FileWriter(exfile));
            output.write(content);
        } catch (IOException e) {
            // On a write failure, the exception text goes through InfoUtils.parseErrInfo before
            // being placed in the JSON message. The finally block still closes the writer.
            return "{\"msg\":\"" + InfoUtils.parseErrInfo(e.toString()) + "\"}";
        } finally {
            // Flush and close run on both the success and the error return; an IOException from
            // close escapes the method.
            if (output != null) {
                output.flush();
                output.close();
            }
        }
        // The JSON reply carries "msg":"ok", an HTML anchor in "text" for display, and the bare
        // download path in "downfile".
        return "{\"msg\":\"ok\",\"text\":\"导出页面的下载链接是：<a href='" + downpath + "'>" + fileName1 + "</a>\",\"downfile\":\"" + downpath + "\"}";
    }

    // Builds a package file from the requested tables, views and external databases. The file
    // starts with the literal "MESAEXPORT". Every record after it is eight uppercase hex digits
    // giving the JSON text length, a three-letter tag, then the JSON text. Tables (GET, each
    // followed by its SVN records) come first, then views (GEV), then external databases (OUT),
    // and a final LST record summarises everything written.
    String getExportFile(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityExportName())) {
            return "{\"msg\":\"无操作权限！\"}";
        }
        // The payload must be a JSON object; a parse failure throws and is reported by
        // processRequest.
        JSONObject jcontent = JSONObject.fromObject(content);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        String uploadPath = InfoUtils.getUploadDir2(base, user);
        // Both names are formatted from the same Date, so the temporary file and the delivered
        // file share one timestamp.
        String fileName1 = "export" + sdf.format(date) + ".tmp";
        String fileName2 = "export" + sdf.format(date) + ".mge.rar";
        String downpath = InfoUtils.getDownloadDir2(base, user) + "/" + fileName2;
        BufferedWriter output = null;
        File exfile = new File(uploadPath + "/" + fileName1);
        // Each out* writer appends one summary entry per record it writes; the array is emitted
        // last as the LST record.
        JSONArray jinfoarr = JSONArray.fromObject("[]");
        try {
            exfile.createNewFile();
            output = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(exfile, false), "UTF-8"));
            output.write("MESAEXPORT");
            // This call order fixes the record order in the file: all tables with their SVN
            // records, then views, then external databases.
            outTables(base, jcontent, output, jinfoarr);
            outViews(base, jcontent, output, jinfoarr);
            outOutdbs(base, jcontent, output, jinfoarr);
            String sbuf = jinfoarr.toString();
            // The length is String.length(), counted in UTF-16 chars rather than encoded bytes.
            // For example, a summary of 45 chars gives the prefix "0000002DLST".
            String clen = String.format("%08XLST", sbuf.length());
            output.write(clen);
            output.write(sbuf);
        } catch (IOException e) {
            // Only IOExceptions become a JSON error here, with the raw toString text; other
            // exceptions from the record writers propagate to processRequest.
            return "{\"msg\":\"" + e.toString() + "\"}";
        } finally {
            if (output != null) {
                output.flush();
                output.close();
            }
        }
        File dstfile = new File(uploadPath + "/" + fileName2);
        String key = "";
        // A missing or empty "key" means no encryption: the temporary file is copied byte for byte
        // to the .mge.rar name.
        if (jcontent.containsKey("key")) {
            key = jcontent.getString("key");
        }
        if (key.isEmpty()) {
            FileUtils.copyFile(exfile, dstfile);
        } else {
            // With a key, EncryUtil writes an encrypted form of the temporary file to the
            // destination.
            EncryUtil.encryptFile(exfile, dstfile, key);
        }
        // The temporary file is removed once the delivered file has been produced by copy or
        // encryption.
        exfile.delete();
        return "{\"msg\":\"ok\",\"text\":\"导出模板的下载链接是：<a href='" + downpath + "'>" + fileName2 + "</a>\",\"downfile\":\"" + downpath + "\"}";
    }

    // Writes one OUT record per distinct id in the "oids" array. A missing key or an empty array
    // writes nothing, and ids that OutdbDao cannot find are skipped without error.
    void outOutdbs(JdbcBase base, JSONObject jcontent, BufferedWriter output, JSONArray jinfoarr) throws Exception {
        if (jcontent.containsKey("oids")) {
            List<String> olist = new ArrayList<>();
            JSONArray joa = jcontent.getJSONArray("oids");
            if (joa != null && joa.size() > 0) {
                for (Object o : joa) {
                    // toString lets numeric ids in the array be handled the same as string ids.
                    String oid = (String) o.toString();
                    // Duplicate ids are dropped here, so each external database is written once,
                    // in the order of its first appearance.
                    if (olist.indexOf(oid) < 0) {
                        olist.add(oid);
                        Outdb outdb = OutdbDao.findById(base, oid);
                        if (outdb != null) {
                            JSONObject jge = JSONObject.fromObject("{}");
                            jge.put("t", "outdb");
                            jge.put("id", outdb.getId());
                            jge.put("name", outdb.getName());
                            jge.put("content", outdb.getContent());
                            jge.put("state", outdb.getState());
                            jge.put("type", outdb.getType());
                            jge.put("parentid", outdb.getParentid());
                            String sbuf = jge.toString();
                            // Example: a record JSON of 300 chars is prefixed "0000012COUT".
                            String clen = String.format("%08XOUT", sbuf.length());
                            output.write(clen);
                            output.write(sbuf);

                            // The summary entry keeps only the type marker, id and name, not the
                            // full content.
                            JSONObject jinfo = JSONObject.fromObject("{}");
                            jinfo.put("t", "outdb");
                            jinfo.put("id", outdb.getId());
                            jinfo.put("name", outdb.getName());
                            jinfoarr.add(jinfo);
                        }
                    }
                }
            }
        }
    }

    // Writes one GEV record per distinct id in the "vids" array. It works the same way as the
    // external-database writer, but loads views with findNoInit and also records the view's dbid.
    void outViews(JdbcBase base, JSONObject jcontent, BufferedWriter output, JSONArray jinfoarr) throws Exception {
        if (jcontent.containsKey("vids")) {
            List<String> vlist = new ArrayList<>();
            JSONArray joa = jcontent.getJSONArray("vids");
            if (joa != null && joa.size() > 0) {
                for (Object o : joa) {
                    String vid = (String) o.toString();
                    if (vlist.indexOf(vid) < 0) {
                        vlist.add(vid);
                        GEView getv = GEViewDao.findNoInit(base, vid);
                        if (getv != null) {
                            JSONObject jge = JSONObject.fromObject("{}");
                            jge.put("t", "gev");
                            jge.put("id", getv.getId());
                            jge.put("name", getv.getName());
                            jge.put("dbid", getv.getDbid());
                            jge.put("content", getv.getContent());
                            jge.put("state", getv.getState());
                            jge.put("type", getv.getType());
                            jge.put("parentid", getv.getParentid());
                            String sbuf = jge.toString();
                            // Example: a 100-char view record gets the prefix "00000064GEV".
                            String clen = String.format("%08XGEV", sbuf.length());
                            output.write(clen);
                            output.write(sbuf);

                            JSONObject jinfo = JSONObject.fromObject("{}");
                            jinfo.put("t", "gev");
                            jinfo.put("id", getv.getId());
                            jinfo.put("name", getv.getName());
                            jinfoarr.add(jinfo);
                        }
                    }
                }
            }
        }
    }

    // Writes one GET record per distinct id in the "tids" array. Right after each table it writes
    // its version history as SVN records, before the next table. Ids that are missing from the
    // array or not found by GETabletreeDao produce no records.
    void outTables(JdbcBase base, JSONObject jcontent, BufferedWriter output, JSONArray jinfoarr) throws Exception {
        if (jcontent.containsKey("tids")) {
            List<String> tlist = new ArrayList<>();
            JSONArray joa = jcontent.getJSONArray("tids");
            if (joa != null && joa.size() > 0) {
                for (Object o : joa) {
                    String tid = (String) o.toString();
                    if (tlist.indexOf(tid) < 0) {
                        tlist.add(tid);
                        GETabletree getb = GETabletreeDao.findNoInit(base, tid);
                        if (getb != null) {
                            JSONObject jge = JSONObject.fromObject("{}");
                            String cont = getb.getContent();
                            jge.put("t", "get");
                            jge.put("id", getb.getId());
                            jge.put("name", getb.getName());
                            jge.put("dbid", getb.getDbid());
                            // A null content is stored as an empty string so the field is always
                            // present as text; the other fields are stored as the getters return
                            // them.
                            jge.put("content", cont != null ? cont : "");
                            jge.put("dbtname", getb.getDbtname());
                            jge.put("state", getb.getState());
                            jge.put("type", getb.getType());
                            jge.put("parentid", getb.getParentid());
                            jge.put("porder", getb.getPorder());
                            String sbuf = jge.toString();
                            String clen = String.format("%08XGET", sbuf.length());
                            output.write(clen);
                            output.write(sbuf);

                            // Each SVN record carries the owning table's id in "tid", which links
                            // it to the GET record just written.
                            List<Svn> svns = getb.getGETSvns(base);
                            if (svns != null && svns.size() > 0) {
                                for (Svn svn : svns) {
                                    JSONObject jsvn = JSONObject.fromObject("{}");
                                    jsvn.put("t", "svn");
                                    jsvn.put("tid", getb.getId());
                                    jsvn.put("id", svn.getId());
                                    jsvn.put("name", svn.getName());
                                    jsvn.put("searchid", svn.getSearchid());
                                    jsvn.put("content", svn.getContent());
                                    jsvn.put("version", svn.getVersion());
                                    jsvn.put("type", svn.getType());
                                    String sbsvn = jsvn.toString();
                                    String clensv = String.format("%08XSVN", sbsvn.length());
                                    output.write(clensv);
                                    output.write(sbsvn);
                                }
                            }
                            // The table summary adds dbtname and type to the id and name that the
                            // other summaries carry.
                            JSONObject jinfo = JSONObject.fromObject("{}");
                            jinfo.put("id", getb.getId());
                            jinfo.put("name", getb.getName());
                            jinfo.put("dbtname", getb.getDbtname());
                            jinfo.put("type", getb.getType());
                            jinfo.put("t", "get");
                            jinfoarr.add(jinfo);
                        }
                    }
                }
            }
        }
    }

    // Renders the requested external databases as a checked checkbox list inside one removable
    // group. A failed permission check, or a missing or empty "getableids" list, returns an empty
    // string. Entries of type "目录" and unknown ids are left out, so the result can be just the
    // empty wrapper div.
    String getExportOutdbs(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityExportName())) {
            return "";
        }
        // InfoUtils.getJsonKeyValue pulls the "getableids" value out of the payload as text, which
        // is then parsed as a JSON array.
        String outdbids = InfoUtils.getJsonKeyValue(content, "getableids");
        JSONArray joa = null;
        if (outdbids != null && !outdbids.equals("")) {
            joa = JSONArray.fromObject(outdbids);
        }
        if (joa != null && joa.size() >= 1) {
            StringBuilder html = new StringBuilder("");
            String tab = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
            List<String> olist = new ArrayList<>();
            // The wrapper's id is what the deldiv link passes, so one click on the client removes
            // the whole group.
            String iid = SysDao.getUUID16("");
            html.append("<div id='").append(iid).append("' class='lightgreenbg'>");
            int i = 0;
            for (Object o : joa) {
                String oid = (String) o.toString();
                if (olist.indexOf(oid) < 0) {
                    olist.add(oid);
                    Outdb outdb = OutdbDao.findById(base, oid);
                    if (outdb != null && !outdb.getType().equals("目录")) {
                        // i counts only rendered rows, so just the first shown entry gets the
                        // remove link, even if earlier ids were skipped.
                        i++;
                        html.append("<div class=\"exportoutdb\">")
                                .append(tab).append("<label><input id=\"").append(SysDao.getUUID16(""))
                                .append("\" type=\"checkbox\" checked='checked' class='outdbid outdbid").append(outdb.getId())
                                .append("' data-oid='").append(outdb.getId()).append("'/>&nbsp;&nbsp;<i class='glyphicon glyphicon-map-marker'></i> ")
                                .append(escapeHtml(outdb.getName()))
                                .append(i == 1 ? "</label><a href=\"javascript:;\" onclick=\"deldiv('" + iid + "');\"><span class=\"pull-right glyphicon glyphicon-minus\"></span></a>" : "")
                                .append("</div>");
                    }
                }
            }
            html.append("</div>");
            return html.toString();
        } else {
            return "";
        }
    }

    //导出模板组件
    String getExportComs(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityExportName())) {
            return "";
        }
        String comids = InfoUtils.getJsonKeyValue(content, "getableids");
        JSONArray joa = null;
        if (comids != null && !comids.equals("")) {
            joa = JSONArray.fromObject(comids);
        }
        if (joa != null && joa.size() >= 1) {
            StringBuilder html = new StringBuilder("");
            String tab = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
            List<String> olist = new ArrayList<>();
            String iid = SysDao.getUUID16("");
            html.append("<div id='").append(iid).append("' class='lightgreenbg'>");
            int i = 0;
            for (Object o : joa) {
                String oid = (String) o.toString();
                if (olist.indexOf(oid) < 0) {
                    olist.add(oid);
                    // Ids with no stored component of that type are dropped from the list without
                    // error.
                    Svn svn = SvnDao.findLastOne(base, oid, "模板组件");
                    if (svn != null) {
                        i++;
                        html.append("<div class=\"exportcom\">")
                                .append(tab).append("<label><input id=\"").append(SysDao.getUUID16(""))
                                .append("\" type=\"checkbox\" checked='checked' class='comid comid").append(svn.getSearchid())
                                .append("' data-oid='").append(svn.getSearchid()).append("'/>&nbsp;&nbsp;<i class='glyphicon glyphicon-briefcase'></i> ")
                                .append(escapeHtml(svn.getName()))
                                .append(i == 1 ? "</label><a href=\"javascript:;\" onclick=\"deldiv('" + iid + "');\"><span class=\"pull-right glyphicon glyphicon-minus\"></span></a>" : "")
                                .append("</div>");
                    }
                }
            }
            // Same layout as the external-database list: one wrapper div whose first row carries
            // the remove link.
            html.append("</div>");
            return html.toString();
        } else {
            return "";
        }
    }

    // Writes template components into a single file. Each component becomes "COMEXPORTHEAD", a
    // one-line JSON header, "COMEXPORTCONTENT" and the raw content. The header's "length" gives
    // the content length in chars, so a reader can find where the next block starts. Ids are not
    // de-duplicated, so a repeated id yields a repeated block.
    String getExportComsFile(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityExportName())) {
            return "{\"msg\":\"无操作权限！\"}";
        }
        JSONObject jcontent = JSONObject.fromObject(content);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        String uploadPath = InfoUtils.getUploadDir2(base, user);
        String fileName1 = "export" + sdf.format(date) + ".tmp";
        String fileName2 = "export" + sdf.format(date) + ".mge.rar";
        String downpath = InfoUtils.getDownloadDir2(base, user) + "/" + fileName2;
        BufferedWriter output = null;
        File exfile = new File(uploadPath + "/" + fileName1);
        try {
            exfile.createNewFile();
            output = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(exfile, false), "UTF-8"));
            // Without "comids" nothing is written, and an empty file is still delivered under the
            // .mge.rar name.
            if (jcontent.containsKey("comids")) {
                JSONArray joa = jcontent.getJSONArray("comids");
                // All blocks are built in memory and written in one call. An unknown component or
                // an empty content throws before anything reaches the file, and the message is
                // printed by processRequest.
                StringBuilder filestr = new StringBuilder();
                if (joa != null && joa.size() > 0) {
                    for (Object o : joa) {
                        String comid = (String) o.toString();
                        Svn svn = SvnDao.findLastOne(base, comid, "模板组件");
                        if (svn == null) {
                            throw new Exception("组件不存在！");
                        }
                        String cont = svn.getContent();
                        if (cont == null || cont.equals("")) {
                            throw new Exception("组件未定义内容！");
                        }
                        filestr.append("COMEXPORTHEAD");
                        filestr.append("{");
                        // The header values have quotes and backslashes escaped for JSON.
                        filestr.append("\"unit\":\"").append(jsonText(base.getUnit())).append("\",");
                        filestr.append("\"id\":\"").append(jsonText(svn.getSearchid())).append("\",");
                        filestr.append("\"name\":\"").append(jsonText(svn.getName())).append("\",");
                        filestr.append("\"mark\":\"").append(jsonText(svn.getMark())).append("\",");
                        filestr.append("\"dir\":\"").append(jsonText(svn.getRestype() == null ? "" : svn.getRestype())).append("\",");
                        // The length is written as a bare number. For example, content of 1200
                        // chars gives "length":1200, and the block ends 1200 chars after
                        // "COMEXPORTCONTENT".
                        filestr.append("\"length\":").append(cont.length()).append("");
                        filestr.append("}");
                        filestr.append("COMEXPORTCONTENT");
                        filestr.append(cont);
                    }
                }
                output.write(filestr.toString());
            }
        } catch (IOException e) {
            // Only IOExceptions are turned into a JSON message; the component checks above throw
            // plain Exceptions that leave the method.
            return "{\"msg\":\"" + e.toString() + "\"}";
        } finally {
            if (output != null) {
                output.flush();
                output.close();
            }
        }
        File dstfile = new File(uploadPath + "/" + fileName2);
        String key = "";
        if (jcontent.containsKey("key")) {
            key = jcontent.getString("key");
        }
        if (key.isEmpty()) {
            // Without a key the temporary file is moved rather than copied, so after a successful
            // rename the delete below finds nothing to remove.
            exfile.renameTo(dstfile);
        } else {
            // With a key the encrypted copy is written to the destination and the plain temporary
            // file is then deleted.
            EncryUtil.encryptFile(exfile, dstfile, key);
        }
        exfile.delete();
        return "{\"msg\":\"ok\",\"text\":\"导出模板的下载链接是：<a href='" + downpath + "'>" + fileName2 + "</a>\",\"downfile\":\"" + downpath + "\"}";

    }

    // Renders the requested views as checkboxes, each followed by the tables its definition lists,
    // indented one level deeper. Views of type "目录" are skipped. Tables named "系统变量" are never
    // listed, and a table shared by several views appears only under the first.
    String getExportViews(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityExportName())) {
            return "";
        }
        String viewids = InfoUtils.getJsonKeyValue(content, "getableids");
        JSONArray joa = null;
        if (viewids != null && !viewids.equals("")) {
            joa = JSONArray.fromObject(viewids);
        }
        if (joa != null && joa.size() >= 1) {
            StringBuilder html = new StringBuilder("");
            String tab = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
            String iid = SysDao.getUUID16("");
            html.append("<div id='").append(iid).append("' class='lightgreenbg'>");
            List<String> vlist = new ArrayList<>();
            List<String> tlist = new ArrayList<>();
            int i = 0;
            for (Object o : joa) {
                String vid = (String) o.toString();
                if (vlist.indexOf(vid) < 0) {
                    vlist.add(vid);
                    // findAndInit is used here, while the reference walkers use findNoInit.
                    GEView gev = GEViewDao.findAndInit(base, vid);
                    if (gev != null && !gev.getType().equals("目录")) {
                        i++;
                        html.append("<div class=\"exportgev\">")
                                .append(tab).append("<label><input id=\"").append(SysDao.getUUID16(""))
                                .append("\" type=\"checkbox\" checked='checked' class='gevid gevid").append(gev.getId())
                                .append("' data-vid='").append(gev.getId()).append("'/>&nbsp;&nbsp;<i class='glyphicon glyphicon-object-align-horizontal'></i> ")
                                .append(escapeHtml(gev.getName()))
                                .append(i == 1 ? "</label><a href=\"javascript:;\" onclick=\"deldiv('" + iid + "');\"><span class=\"pull-right glyphicon glyphicon-minus\"></span></a>" : "")
                                .append("</div>");
                        // The tables come from the view's "tables" array, in that order; ids that
                        // cannot be found are already dropped.
                        List<GETabletree> getbs = getGETables(base, gev);
                        for (GETabletree getb : getbs) {
                            String tid = getb.getId();
                            // tlist spans the whole request, so a table listed under one view is
                            // not repeated under a later one.
                            if (tlist.indexOf(tid) < 0 && !getb.getName().equals("系统变量")) {
                                tlist.add(tid);
                                html.append("<div class=\"exportget\">")
                                        .append(tab).append(tab).append("<label><input id=\"").append(SysDao.getUUID16(""))
                                        .append("\" type=\"checkbox\" checked='checked' class='getid getid").append(tid)
                                        .append("' data-tid='").append(tid).append("'/>&nbsp;&nbsp;<i class='glyphicon glyphicon-gift'></i> ")
                                        .append(escapeHtml(getb.getName())).append("</label></div>");
                            }
                        }
                    }
                }
            }
            // Only the first rendered view row has the remove link, and removing the wrapper
            // removes every view and table listed inside it.
            html.append("</div>");
            return html.toString();
        } else {
            return "";
        }
    }

    //查询选择数据表的页面遍历操作
    String getExportGETs(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityExportName())) {
            return "";
        }
        //遍历数据表
        String tableids = InfoUtils.getJsonKeyValue(content, "getableids");
        JSONArray joa = null;
        if (tableids != null && !tableids.equals("")) {
            joa = JSONArray.fromObject(tableids);
        }
        if (joa != null && joa.size() >= 1) {
            StringBuilder html = new StringBuilder("");
            List<String> tlist = new ArrayList<>();
            List<String> vlist = new ArrayList<>();
            List<String> olist = new ArrayList<>();
            for (Object o : joa) {
                String tid = (String) o.toString();
                // Roots are loaded with findAndInit, using an empty string and null as the extra
                // arguments; unknown ids are skipped.
                GETabletree getb = GETabletreeDao.findAndInit(base, tid, "", null);
                if (getb != null) {
                    html.append(GETIterator(base, getb, tlist, vlist, olist, ""));
                }
            }
            return html.toString();
        } else {
            return "";
        }
    }

    // Renders one table as a removable block, then recurses into related tables. tid is added to
    // tlist before any recursion, so cycles between tables end and each table appears once per
    // request. mtab carries the indent, and each level adds five &nbsp;.
    String GETIterator(JdbcBase base, GETabletree getb, List<String> tlist, List<String> vlist, List<String> olist, String mtab) throws Exception {
        String tid = getb.getId();
        StringBuilder html = new StringBuilder("");
        String tab = mtab + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
        //已遍历过的数据表和系统变量表不再处理
        if (tlist.indexOf(tid) < 0 && !getb.getName().equals("系统变量")) {
            tlist.add(tid);
            String iid = SysDao.getUUID16("");
            // Entries of type "目录" get the folder icon and the "exportdir" class; all others get
            // the gift icon and "exportget".
            String icon = !getb.getType().equals("目录") ? "glyphicon-gift" : "glyphicon-folder-open";
            String cato = !getb.getType().equals("目录") ? "exportget" : "exportdir";
            html.append("<div id='").append(iid).append("' class='lightgreenbg'>");
            html.append("<div class='").append(cato).append("'>")
                    .append(mtab).append("<label><input id='").append(SysDao.getUUID16(""))
                    .append("' type=\"checkbox\" checked='checked' class='getid getid").append(tid)
                    .append("' data-tid='").append(tid).append("'/>&nbsp;&nbsp;<i class='glyphicon ").append(icon).append("'></i> ")
                    .append(escapeHtml(getb.getName()))
                    .append("</label><a href=\"javascript:;\" onclick=\"deldiv('").append(iid).append("');\"><span class=\"pull-right glyphicon glyphicon-minus\"></span></a></div>");

            //获取视图
            List<GEView> views = getViews(base, getb);
            for (GEView gev : views) {
                // The vlist check and the system-variable filter only control whether the view row
                // is drawn. The tables and external databases of every view returned by getViews
                // are still walked below, including repeats and filtered views.
                if (vlist.indexOf(gev.getId()) < 0 && !gev.getType().equals("sysvar") && !gev.getType().equals("系统变量")) {
                    vlist.add(gev.getId());
                    html.append("<div class=\"exportgev\">")
                            .append(tab).append("<label><input id=\"").append(SysDao.getUUID16(""))
                            .append("\" type=\"checkbox\" checked='checked' class='gevid gevid").append(gev.getId())
                            .append("' data-vid='").append(gev.getId()).append("'/>&nbsp;&nbsp;<i class='glyphicon glyphicon-object-align-horizontal'></i> ")
                            .append(escapeHtml(gev.getName())).append("</label></div>");
                }
                //视图中的数据表
                List<GETabletree> getbs = getGETables(base, gev);
                for (GETabletree gett : getbs) {
                    // Passing tab as the new indent puts tables found through a view one level
                    // deeper than this table.
                    html.append(GETIterator(base, gett, tlist, vlist, olist, tab));
                }
                //视图中的外数据库
                List<Outdb> outdbs = getOutdbs(base, gev);
                for (Outdb outdb : outdbs) {
                    if (olist.indexOf(outdb.getId()) < 0) {
                        olist.add(outdb.getId());
                        html.append("<div class=\"exportoutdb\">")
                                .append(tab).append("<label><input id=\"").append(SysDao.getUUID16(""))
                                .append("\" type=\"checkbox\" checked='checked' class='outdbid outdbid").append(outdb.getId())
                                .append("' data-oid='").append(outdb.getId()).append("'/>&nbsp;&nbsp;<i class='glyphicon glyphicon-map-marker'></i> ")
                                .append(escapeHtml(outdb.getName())).append("</label></div>");
                    }
                }
            }
            //当前数据表中的外数据库
            List<Outdb> outdbs = getOutdbs(base, getb);
            for (Outdb outdb : outdbs) {
                if (olist.indexOf(outdb.getId()) < 0) {
                    olist.add(outdb.getId());
                    html.append("<div class=\"exportoutdb\">")
                            .append(tab).append("<label><input id=\"").append(SysDao.getUUID16(""))
                            .append("\" type=\"checkbox\" checked='checked' class='outdbid outdbid").append(outdb.getId())
                            .append("' data-oid='").append(outdb.getId()).append("'/>&nbsp;&nbsp;<i class='glyphicon glyphicon-map-marker'></i> ")
                            .append(escapeHtml(outdb.getName())).append("</label></div>");
                }
            }
            //下级数据表
            List<GETabletree> getsubs = getb.getSubgets();
            // A null or empty child list simply adds no nested tables.
            if (getsubs != null && getsubs.size() > 0) {
                for (GETabletree gett : getsubs) {
                    html.append(GETIterator(base, gett, tlist, vlist, olist, tab));
                }
            }
            //引用的数据表
            List<GETabletree> getbs = getGETables(base, getb);
            if (getbs != null && getbs.size() > 0) {
                for (GETabletree gett : getbs) {
                    html.append(GETIterator(base, gett, tlist, vlist, olist, tab));
                }
            }
            // Closing the outer wrapper here keeps all nested output inside the block that deldiv
            // removes.
            html.append("</div>");
        }
        return html.toString();
    }

    //数据表中引用的视图
    List<GEView> getViews(JdbcBase base, GETabletree getb) throws Exception {
        List views = new ArrayList<>();
        String tcontent = getb.getContent();
        if (tcontent != null && !tcontent.equals("")) {

            JSONObject jo = JSONObject.fromObject(tcontent);
            // All scanning, including the three script keys below, sits inside this check, so
            // content without a "fields" key yields no views at all.
            if (jo.containsKey("fields")) {
                JSONObject fjos = jo.getJSONObject("fields");
                if (fjos.size() > 0) {
                    for (Object o : fjos.keySet()) {
                        // Each field value is converted to a JSONObject before its "dataspeciid"
                        // is read.
                        JSONObject fj = JSONObject.fromObject(fjos.get(o));
                        //只处理指定了视图的字段
                        if (fj.containsKey("dataspeciid")) {
                            String vid = fj.getString("dataspeciid");
                            GEView gev = GEViewDao.findNoInit(base, vid);
                            if (gev != null) {
                                views.add(gev);
                            }
                        }
                    }
                }
                JSONObject css = InfoUtils.getJsonKeyObject(jo, "changeevents");
                if (css != null && css.keySet().size() > 0) {
                    for (Object o : css.keySet()) {
                        // Scripts are stored per table and key. For example, table id "T1" with
                        // key "btn3" is looked up as "tid.T1.bid.btn3".
                        String searchid = "tid." + getb.getId() + ".bid." + o.toString();
                        String type = "业务程式";
                        Svn svn = SvnDao.findLastOne(base, searchid, type);
                        if (svn != null) {
                            String missions = svn.getContent();
                            if (missions != null) {
                                // "业务程式" content is a JSON array of missions read through the
                                // dbafunc path, while "表间公式" content below goes through the
                                // billfunc path.
                                List<GEView> vv = getViews(base, JSONArray.fromObject(missions), "dbafunc");
                                if (vv.size() > 0) {
                                    views.addAll(vv);
                                }
                            }
                        }
                        type = "表间公式";
                        svn = SvnDao.findLastOne(base, searchid, type);
                        if (svn != null) {
                            String missions = svn.getContent();
                            if (missions != null) {
                                List<GEView> vv = getViews(base, JSONArray.fromObject(missions), "billfunc");
                                if (vv.size() > 0) {
                                    views.addAll(vv);
                                }
                            }
                        }
                    }
                }
                // Load functions are scanned exactly like the change events: same search id form,
                // same two script types.
                css = InfoUtils.getJsonKeyObject(jo, "loadfunc");
                if (css != null && css.keySet().size() > 0) {
                    for (Object o : css.keySet()) {
                        String searchid = "tid." + getb.getId() + ".bid." + o.toString();
                        String type = "业务程式";
                        Svn svn = SvnDao.findLastOne(base, searchid, type);
                        if (svn != null) {
                            String missions = svn.getContent();
                            if (missions != null) {
                                List<GEView> vv = getViews(base, JSONArray.fromObject(missions), "dbafunc");
                                if (vv.size() > 0) {
                                    views.addAll(vv);
                                }
                            }
                        }
                        type = "表间公式";
                        svn = SvnDao.findLastOne(base, searchid, type);
                        if (svn != null) {
                            String missions = svn.getContent();
                            if (missions != null) {
                                List<GEView> vv = getViews(base, JSONArray.fromObject(missions), "billfunc");
                                if (vv.size() > 0) {
                                    views.addAll(vv);
                                }
                            }
                        }
                    }
                }
                // Toolbar buttons are scanned the same way again; views from all three sources are
                // appended in this order.
                css = InfoUtils.getJsonKeyObject(jo, "toolbtns");
                if (css != null && css.keySet().size() > 0) {
                    for (Object o : css.keySet()) {
                        String searchid = "tid." + getb.getId() + ".bid." + o.toString();
                        String type = "业务程式";
                        Svn svn = SvnDao.findLastOne(base, searchid, type);
                        if (svn != null) {
                            String missions = svn.getContent();
                            if (missions != null) {
                                List<GEView> vv = getViews(base, JSONArray.fromObject(missions), "dbafunc");
                                if (vv.size() > 0) {
                                    views.addAll(vv);
                                }
                            }
                        }
                        type = "表间公式";
                        svn = SvnDao.findLastOne(base, searchid, type);
                        if (svn != null) {
                            String missions = svn.getContent();
                            if (missions != null) {
                                List<GEView> vv = getViews(base, JSONArray.fromObject(missions), "billfunc");
                                if (vv.size() > 0) {
                                    views.addAll(vv);
                                }
                            }
                        }
                    }
                }
            }

        }
        return views;
    }

    //数据表引用的外数据库
    List<Outdb> getOutdbs(JdbcBase base, GETabletree getb) throws Exception {
        // Returns at most one entry: the table's own database, found by its dbid. It is left out
        // when it is the base database reported by DbDao.getBaseDbid or when no such record
        // exists.
        List outdbs = new ArrayList<>();
        Outdb outdb = OutdbDao.findById(base, getb.getDbid());
        if (outdb != null && !outdb.getId().equals(DbDao.getBaseDbid())) {
            outdbs.add(outdb);
        }
        return outdbs;
    }

    //视图引用的外数据库
    List<Outdb> getOutdbs(JdbcBase base, GEView getv) throws Exception {
        // Same rule for a view: only an external database different from the base one is returned.
        List outdbs = new ArrayList<>();
        Outdb outdb = OutdbDao.findById(base, getv.getDbid());
        if (outdb != null && !outdb.getId().equals(DbDao.getBaseDbid())) {
            outdbs.add(outdb);
        }
        return outdbs;
    }

    //视图包含的数据表
    List<GETabletree> getGETables(JdbcBase base, GEView getv) throws Exception {
        // Reads the view's content as a JSON object and returns, in array order, each table named
        // by a "tid" in its "tables" array. A null view, null content or no "tables" key gives an
        // empty list, and entries without "tid" or with unknown ids are skipped.
        List getbs = new ArrayList<>();
        if (getv != null) {
            String dll = getv.getContent();
            if (dll != null) {
                JSONObject jo = JSONObject.fromObject(dll);
                if (jo.containsKey("tables")) {
                    JSONArray ja = jo.getJSONArray("tables");
                    if (ja != null && ja.size() > 0) {
                        for (int i = 0; i < ja.size(); i++) {
                            JSONObject joo = ja.getJSONObject(i);
                            if (joo.containsKey("tid")) {
                                String tid = joo.getString("tid");
                                GETabletree get = GETabletreeDao.findNoInit(base, tid);
                                if (get != null) {
                                    getbs.add(get);
                                }
                            }
                        }
                    }
                }
            }
        }
        return getbs;
    }

    //数据表引用的数据表
    List<GETabletree> getGETables(JdbcBase base, GETabletree getb) throws Exception {
        List getbs = new ArrayList<>();
        String tcontent = getb.getContent();
        if (tcontent != null && !tcontent.equals("")) {

            JSONObject jo = JSONObject.fromObject(tcontent);
            JSONObject css = InfoUtils.getJsonKeyObject(jo, "changeevents");
            if (css != null && css.keySet().size() > 0) {
                for (Object o : css.keySet()) {
                    String searchid = "tid." + getb.getId() + ".bid." + o.toString();
                    String type = "业务程式";
                    Svn svn = SvnDao.findLastOne(base, searchid, type);
                    if (svn != null) {
                        String missions = svn.getContent();
                        if (missions != null) {
                            // Each script is a JSON array of missions; only their top-level "tid"
                            // values are resolved.
                            List<GETabletree> tb = getGETables(base, JSONArray.fromObject(missions));
                            if (tb.size() > 0) {
                                getbs.addAll(tb);
                            }
                        }
                    }
                    type = "表间公式";
                    svn = SvnDao.findLastOne(base, searchid, type);
                    if (svn != null) {
                        String missions = svn.getContent();
                        if (missions != null) {
                            List<GETabletree> tb = getGETables(base, JSONArray.fromObject(missions));
                            if (tb.size() > 0) {
                                getbs.addAll(tb);
                            }
                        }
                    }
                }
            }
            // Load functions use the same search id form as the change events.
            css = InfoUtils.getJsonKeyObject(jo, "loadfunc");
            if (css != null && css.keySet().size() > 0) {
                for (Object o : css.keySet()) {
                    String searchid = "tid." + getb.getId() + ".bid." + o.toString();
                    String type = "业务程式";
                    Svn svn = SvnDao.findLastOne(base, searchid, type);
                    if (svn != null) {
                        String missions = svn.getContent();
                        if (missions != null) {
                            List<GETabletree> tb = getGETables(base, JSONArray.fromObject(missions));
                            if (tb.size() > 0) {
                                getbs.addAll(tb);
                            }
                        }
                    }
                    type = "表间公式";
                    svn = SvnDao.findLastOne(base, searchid, type);
                    if (svn != null) {
                        String missions = svn.getContent();
                        if (missions != null) {
                            List<GETabletree> tb = getGETables(base, JSONArray.fromObject(missions));
                            if (tb.size() > 0) {
                                getbs.addAll(tb);
                            }
                        }
                    }
                }
            }
            // Toolbar button scripts are scanned last; their tables follow those from the other
            // two keys.
            css = InfoUtils.getJsonKeyObject(jo, "toolbtns");
            if (css != null && css.keySet().size() > 0) {
                for (Object o : css.keySet()) {
                    String searchid = "tid." + getb.getId() + ".bid." + o.toString();
                    String type = "业务程式";
                    Svn svn = SvnDao.findLastOne(base, searchid, type);
                    if (svn != null) {
                        String missions = svn.getContent();
                        if (missions != null) {
                            List<GETabletree> tb = getGETables(base, JSONArray.fromObject(missions));
                            if (tb.size() > 0) {
                                getbs.addAll(tb);
                            }
                        }
                    }
                    type = "表间公式";
                    svn = SvnDao.findLastOne(base, searchid, type);
                    if (svn != null) {
                        String missions = svn.getContent();
                        if (missions != null) {
                            List<GETabletree> tb = getGETables(base, JSONArray.fromObject(missions));
                            if (tb.size() > 0) {
                                getbs.addAll(tb);
                            }
                        }
                    }
                }
            }
        }

        return getbs;
    }

    // Resolves the top-level "tid" of each mission object to a table, skipping missions without
    // one and ids that cannot be found. Nested "main" or "sub" missions are not searched here.
    // Every element must be a JSON object for getJSONObject to succeed.
    List<GETabletree> getGETables(JdbcBase base, JSONArray jarr) throws Exception {
        List getbs = new ArrayList<>();
        if (jarr != null && jarr.size() > 0) {
            for (int i = 0; i < jarr.size(); i++) {
                JSONObject jmission = jarr.getJSONObject(i);
                if (jmission.containsKey("tid")) {
                    String dtbid = jmission.getString("tid");
                    GETabletree dgetb = GETabletreeDao.findNoInit(base, dtbid);
                    if (dgetb != null) {
                        getbs.add(dgetb);
                    }
                }
            }
        }
        return getbs;
    }

    // Routes each mission to the reader for its script type and appends found views to one list. A
    // type other than "dbafunc" or "billfunc" adds nothing.
    List<GEView> getViews(JdbcBase base, JSONArray jarr, String type) throws Exception {
        List views = new ArrayList<>();
        if (jarr != null && jarr.size() > 0) {
            for (int i = 0; i < jarr.size(); i++) {
                JSONObject jmission = jarr.getJSONObject(i);
                switch (type) {
                    case "dbafunc":
                        vexecMission(base, jmission, views);
                        break;
                    case "billfunc":
                        vexecBillfunc(base, jmission, views);
                        break;
                }
            }
        }
        return views;
    }

    // Only missions with a "setval" array contribute. Each entry's "views" object is walked, and
    // an entry without one passes null, which ViewsIterator ignores.
    void vexecBillfunc(JdbcBase base, JSONObject jmission, List views) throws Exception {
        if (jmission.containsKey("setval")) {
            JSONArray jmms = jmission.getJSONArray("setval");
            if (jmms != null && jmms.size() > 0) {
                for (int k = 0; k < jmms.size(); k++) {
                    JSONObject jm = jmms.getJSONObject(k);
                    JSONObject jviews = null;
                    if (jm.containsKey("views")) {
                        jviews = jm.getJSONObject("views");
                    }
                    ViewsIterator(base, jviews, views);
                }
            }
            return;
        }
    }

    // A mission lists its steps under "main"; without that key the mission itself is treated as
    // the only step. Views of "sub" missions are collected before those of the main steps, and sub
    // missions recurse to any depth the JSON nests.
    void vexecMission(JdbcBase base, JSONObject jmission, List views) throws Exception {
        JSONArray jmms;
        if (jmission.containsKey("main")) {
            jmms = jmission.getJSONArray("main");
        } else {
            jmms = new JSONArray();
            jmms.add(jmission);
        }
        if (jmission.containsKey("sub")) {
            JSONArray jmarrs = jmission.getJSONArray("sub");
            execSubMission(base, jmarrs, views);
        }
        if (jmms != null && jmms.size() > 0) {
            for (int k = 0; k < jmms.size(); k++) {
                JSONObject jm = jmms.getJSONObject(k);
                JSONObject jviews = null;
                if (jm.containsKey("views")) {
                    jviews = jm.getJSONObject("views");
                }
                ViewsIterator(base, jviews, views);
            }
        }
    }

    // Each sub mission is read with the same rules as a top-level mission, so its own "main" and
    // "sub" keys are honoured.
    private void execSubMission(JdbcBase base, JSONArray jmarrs, List views) throws Exception {
        if (jmarrs != null && jmarrs.size() > 0) {
            for (int i = 0; i < jmarrs.size(); i++) {
                JSONObject jsm = jmarrs.getJSONObject(i);
                vexecMission(base, jsm, views);
            }
        }
    }

    // Adds the views named in a views object. Each "single" entry names one view by "vid". A
    // "multi" object names one view and may hold a nested "views" object that is walked the same
    // way, so recursion depth follows the JSON nesting.
    private void ViewsIterator(JdbcBase base, JSONObject jviews, List views) throws Exception {
        if (jviews != null) {
            JSONArray javlist = null;
            if (jviews.containsKey("single")) {
                javlist = jviews.getJSONArray("single");
            }
            JSONObject jmv = null;
            if (jviews.containsKey("multi")) {
                jmv = jviews.getJSONObject("multi");
            }
            //单值字段的视图
            if (javlist != null && javlist.size() > 0) {
                for (int i = 0; i < javlist.size(); i++) {
                    JSONObject jo = javlist.getJSONObject(i);
                    // Views that are not found are skipped.
                    GEView gev = GEViewDao.findNoInit(base, jo.getString("vid"));
                    if (gev != null) {
                        views.add(gev);
                    }
                }
            }
            //多值字段的视图
            if (jmv != null && jmv.size() > 0) {
                GEView gev = GEViewDao.findNoInit(base, jmv.getString("vid"));
                if (gev != null) {
                    views.add(gev);
                }
                // Views from the nested object are appended after the multi view itself.
                if (jmv.containsKey("views")) {
                    ViewsIterator(base, jmv.getJSONObject("views"), views);
                }
            }
        }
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
        // Exceptions that escape processRequest, such as from getWriter before its try block, are
        // logged at SEVERE and no error text is sent.
        try {
            processRequest(request, response);
        } catch (Exception ex) {
            Logger.getLogger(queryGETExport.class.getName()).log(Level.SEVERE, null, ex);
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
        // POST takes the same path as GET, so either method accepts the same parameters.
        try {
            processRequest(request, response);
        } catch (Exception ex) {
            Logger.getLogger(queryGETExport.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Returns fixed placeholder text.
        return "Short description";
    }

    // Replaces the five HTML-significant characters with entities; for example, "A&B<1>" becomes
    // "A&amp;B&lt;1&gt;". A null input returns null, which StringBuilder.append then renders as
    // the text "null".
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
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
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    // Escapes backslashes and double quotes for a JSON string value. A null input gives "null".
    private static String jsonText(Object o) {
        String s = String.valueOf(o);
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again. For example, a"b\c becomes a\"b\\c.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

}
