/*
 * Imports exported template packages in two requests. The upload request stores the posted package
 * in the system temp directory and replies with an HTML checklist of what it holds. The import
 * request reads that stored file again and writes only the items the client ticked. Two package
 * shapes are handled: a component stream, where JSON headers and bodies are split by COMEXPORTHEAD
 * and COMEXPORTCONTENT markers and saved as Svn versions, and a MESAEXPORT stream of
 * length-prefixed records for forms, their Svn entries, views and outer database entries. When a
 * key is given, the package is first decrypted into a sibling file whose name ends in an extra
 * "x". Form imports change table structure first, recording each change in a JSON map so it can be
 * undone, and then write metadata through one non-autocommit connection that is committed once or
 * rolled back.
 */
package dordevio.tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.CountDao;
import dordevio.dao.DbDao;
import dordevio.dao.GETabletreeDao;
import dordevio.dao.GEViewDao;
import dordevio.dao.LogDao;
import dordevio.dao.ObjDao;
import dordevio.dao.OutdbDao;
import dordevio.dao.SvnDao;
import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.db.Dbconnections;
import dordevio.db.JdbcBase;
import dordevio.db.Outdb;
import dordevio.getable.Field;
import dordevio.getable.FieldComparator;
import dordevio.getable.GETabletree;
import dordevio.getable.GEView;
import dordevio.getable.Svn;
import dordevio.oa.Count;
import dordevio.oa.Obj;
import dordevio.oa.User;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;

/**
 * 万能表单，模板导入
 */
@WebServlet(name = "GETImport", urlPatterns = {"/GETImport"})
public class GETImport extends HttpServlet {

    // Dispatches on the case parameter. "upload" stores the posted package and returns its
    // checklist. "importfile" imports the items selected in the geTable JSON and then clears
    // base's caches. A missing case, an unknown case, or a missing session, base or user name all
    // get the same no-information reply. Any exception raised inside the try is turned into a msg
    // reply through InfoUtils.parseErrInfo, so the client receives JSON rather than an error page.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, Exception {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        // getSession(false) never creates a session. Without one, user and base stay null and the
        // guard below answers with the no-information reply.
        HttpSession session = request.getSession(false);
        User user = null;
        JdbcBase base = null;
        if (session != null) {
            user = (User) session.getAttribute("user");
            base = (JdbcBase) session.getAttribute("base");
        }
        try {
            // A user whose name is the empty string counts as not logged in, the same as a missing
            // user or a missing base.
            if (base == null || user == null || "".equals(user.getName())) {
                out.print("{\"msg\":\"无可用信息！\"}");
                out.close();
                return;
            }
            String geTable = request.getParameter("geTable");
            String key = request.getParameter("key");
            String edcase = request.getParameter("case");
            // A request with no case parameter skips the switch and falls through to the generic
            // reply after it.
            if (null != edcase) {
                switch (edcase) {
                    case "upload":
                        out.print(getUploadInfo(base, user, key, request));
                        out.close();
                        return;
                    case "importfile":
                        out.print(importFile(base, user, geTable, request));
                        out.close();
                        // Caches are cleared only after an import, because the upload case stores
                        // a temp file and changes no stored data.
                        base.clearAllCaches(request);
                        return;
                    default:
                        break;
                }
            }
            out.print("{\"msg\":\"无可用信息！\"}");
            out.close();
        } catch (Exception ex) {
            //解析异常信息
            out.print("{\"msg\":\"" + InfoUtils.parseErrInfo(ex.toString()) + "\"}");
        }
    }

    //导入文件获取相关信息
    String importFile(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        // Both entry points, this one and getUploadInfo, check the same import permission before
        // reading or writing any file.
        if (!user.havePermit(base, myString.modelName(), myString.authorityImportName())) {
            return "{\"msg\":\"无操作权限！\"}";
        }
        // content is the geTable parameter. It is a JSON object with fid, the stored file name; an
        // optional key for decryption; and import, the selection map. The selection map is keyed
        // first by com, get, gev or out and then by item id, and each entry may carry over and
        // iid.
        JSONObject jo = JSONObject.fromObject(content);
        if (!jo.containsKey("fid")) {
            return "{\"msg\":\"请重新上传导入模板文件！\"}";
        }
        // A missing key leaves the empty string, which below selects the undecrypted file as the
        // template.
        String key = "";
        if (jo.containsKey("key")) {
            key = jo.getString("key");
        }
        if (!jo.containsKey("import")) {
            return "{\"msg\":\"请选定要导入的项目！\"}";
        }
        JSONObject jimp = jo.getJSONObject("import");
        String tmpPath = System.getProperty("java.io.tmpdir");
        // fid is resolved against the temp directory, where the upload step stored the file under
        // the name it returned in its text field.
        String impName = tmpPath + "/" + jo.getString("fid");
        File impFile = new File(impName);
        // isInsideFolder compares canonical paths, so a fid such as "../etc/x" that resolves
        // outside the temp directory is refused with the re-upload message before anything is
        // opened.
        if (!isInsideFolder(new File(tmpPath), impFile)) {
            return "{\"msg\":\"请重新上传导入模板文件！\"}";
        }
        // This is the same "x" sibling name that the upload step uses as the decryption target, so
        // decrypting here overwrites any copy left from that step.
        File tmpFile = new File(impName + "x");
        // Only the first 100 characters are read, and only to sniff the format. An unencrypted
        // component package already starts with COMEXPORTHEAD and is imported directly, without
        // calling the decryptor.
        char[] chars = new char[100];
        InputStreamReader isr = new InputStreamReader(new FileInputStream(impFile), "UTF-8");
        BufferedReader input = new BufferedReader(isr);
        input.read(chars, 0, 100);
        String fmt = new String(chars);
        input.close();
        if (fmt.startsWith("COMEXPORTHEAD")) {
            return importCOMs(base, user, impFile, jimp, request);
        }
        //解密文件
        EncryUtil.decryptFile(impFile, tmpFile, key);
        // With an empty key the original upload is used as the template. With a key, the original
        // is deleted and the decrypted sibling takes its place, so exactly one of the two files is
        // then handed on.
        File templateFile;
        if(key.isEmpty()){
            templateFile=impFile;
        }else{
            impFile.delete();
            templateFile=tmpFile;
        }
        isr = new InputStreamReader(new FileInputStream(templateFile), "UTF-8");
        input = new BufferedReader(isr);
        input.read(chars, 0, 100);
        fmt = new String(chars);
        input.close();
        // The sniff is repeated on the chosen template because a decrypted package may turn out to
        // be a component stream.
        if (fmt.startsWith("COMEXPORTHEAD")) {
            return importCOMs(base, user, templateFile, jimp, request);
        }
        // Every other content is passed to importGETs as a form stream, and importGETs itself
        // rejects files that do not begin with MESAEXPORT.
        return importGETs(base, user, templateFile, jimp, request);
    }

    //导入模板信息
    String importCOMs(JdbcBase base, User user, File tmpFile, JSONObject jimp, HttpServletRequest request) throws Exception {
        // jmsg gathers one {iid, text} entry per imported component. It is returned as importlist,
        // so the client can put each text into the msg span whose id carries that iid.
        JSONArray jmsg = JSONArray.fromObject("[]");
        FileInputStream input = null;
        String iid = "";
        try {
            // The whole package is read into memory at once, with the file length cast to int to
            // size the buffer.
            int len = (int) tmpFile.length();
            byte[] buf = new byte[len];
            input = new FileInputStream(tmpFile);
            input.read(buf);
            String comstr = new String(buf, "UTF-8");
            //按token分段
            String headmark = "COMEXPORTHEAD";
            String contmark = "COMEXPORTCONTENT";
            // Each segment is COMEXPORTHEAD, a JSON header, COMEXPORTCONTENT and then a body of
            // "length" characters. Example: a header {"id":"c1","name":"A","mark":"m","length":5}
            // followed by COMEXPORTCONTENT and "hello..." gives the content "hello", and parsing
            // resumes right after those 5 characters. With no length, or a length of 0, the rest
            // of the string is the body and the loop ends.
            while (!comstr.isEmpty()) {
                int begin = comstr.indexOf(headmark);
                if (begin < 0) {
                    break;
                }
                int loc = comstr.indexOf(contmark);
                // The content marker must exist and must not sit at position 0; otherwise parsing
                // stops and whatever was imported so far is kept.
                if (loc < 1) {
                    break;
                }
                JSONObject jo = JSONObject.fromObject(comstr.substring(begin + headmark.length(), loc));
                String name = jo.getString("name");
                String searchid = jo.getString("id");
                String mark=jo.getString("mark");
                String restype = jo.containsKey("dir") ? jo.getString("dir") : "";
                int clen = jo.containsKey("length") ? jo.getInt("length") : 0;
                String type = "模板组件";
                String content = "";
                //分段结束标识
                if (clen > 0) {
                    content = comstr.substring(loc + contmark.length(), loc + contmark.length() + clen);
                    comstr = comstr.substring(loc + contmark.length() + clen);
                } else {
                    content = comstr.substring(loc + contmark.length());
                    comstr = "";
                }
                //是否已经存在
                Svn svn = SvnDao.findLastOne(base, searchid, type);
                // iid is reset for each segment so that the catch block reports the id of the
                // segment being processed, or the empty string if it was not selected.
                iid = "";
                boolean over = false;
                boolean imp = false;
                // A segment is imported only when its id appears under import.com. Unselected
                // segments are still parsed, so that parsing moves past their bodies, but they are
                // not stored.
                if (jimp.containsKey("com")) {
                    JSONObject jcom = jimp.getJSONObject("com");
                    if (jcom.containsKey(searchid)) {
                        imp = true;
                        JSONObject jc = jcom.getJSONObject(searchid);
                        if (jc.containsKey("over")) {
                            over = jc.getBoolean("over");
                        }
                        if (jc.containsKey("iid")) {
                            iid = jc.getString("iid");
                        }
                    }
                }
                JSONObject jm = JSONObject.fromObject("{}");
                jm.put("iid", iid);
                // When a component with this id exists and over is false, a copy is imported
                // instead. The name gets a trailing "-", and a fresh id from
                // SysDao.getUUID12("com") replaces every match of the old id in the content, so
                // the copy does not collide with the stored component.
                if (svn != null) {
                    if (!over) {
                        jm.put("text", " 已存在，未设定覆盖，新增导入！");
                        name = name + "-";
                        String newid = SysDao.getUUID12("com");
                        content = content.replaceAll(searchid, newid);
                        searchid = newid;
                    } else {
                        jm.put("text", " 已存在，覆盖导入！");
                    }
                } else {
                    if (imp) {
                        jm.put("text", " 完成导入！【" + name + "】");
                    }
                }
                //导入入库
                if (imp) {
                    svn = new Svn(0, name, type, content, user.getName(), searchid, 0,mark);
                    SvnDao.addVersion(base, searchid, type);
                    svn.setRestype(restype);
                    SvnDao.add(base, svn);
                    SvnDao.deleteOldVersion(base, svn.getVersionUbound(), searchid);
                    LogDao.add(base, "导入组件:" + name + "[" + searchid + "]", myString.logDevelopeType());
                    jmsg.add(jm);
                }
            }
        } catch (Exception e) {
            JSONObject jm = JSONObject.fromObject("{}");
            jm.put("iid", iid);
            jm.put("text", e.toString());
            jmsg.add(jm);
        }finally{
            if (input != null) {
                input.close();
            }
            // The package file is deleted whether or not the import succeeded, so retrying needs a
            // fresh upload.
            tmpFile.delete();
        }
        return "{\"msg\":\"ok\",\"importlist\":" + jmsg.toString() + "}";
    }

    //导入万能表单
    String importGETs(JdbcBase base, User user, File tmpFile, JSONObject jimp, HttpServletRequest request) throws Exception {
        // Works in two passes over the same file. The first pass only changes table structure for
        // selected forms. The second pass writes the metadata rows in one transaction. Only the
        // second pass fills jmsg.
        JSONArray jmsg = JSONArray.fromObject("[]");
        BufferedReader input = null;
        String slen;
        String fmt;
        int rlen;
        char[] chars = new char[100];
        char[] buf;
        String type = "";
        // jtbls maps each database table name touched in the first pass to {type: add or edit},
        // plus the addflds, editflds, addindex and delindex records. removeTables uses it to undo
        // changes and the final log loop uses it to report them.
        JSONObject jtbls=JSONObject.fromObject("{}");
        try {
            //创建表结构和字段
            InputStreamReader isr = new InputStreamReader(new FileInputStream(tmpFile), "UTF-8");
            input = new BufferedReader(isr);
            // The stream starts with the 10-character MESAEXPORT mark. After it, each record
            // header is 11 characters: 8 hexadecimal digits of body length followed by a 3-letter
            // type. Example: "0000001AGET" gives rlen 26 and type GET, and the next 26 characters
            // are that record's JSON body.
            input.read(chars, 0, 10);
            fmt = new String(chars);
            if (!fmt.startsWith("MESAEXPORT")) {
                return "{\"msg\":\"导入文件无法读取！\"}";
            }
            // The first record header is read before the do-while loop. Each later header is read
            // in the loop condition, which ends the loop when read returns -1 at end of stream.
            input.read(chars, 0, 11);
            do {
                fmt = new String(chars);
                slen = fmt.substring(0, 8);
                rlen = Integer.parseInt(slen, 16);
                type = fmt.substring(8, 11);
                switch (type) {
                    // Only GET records matter in the first pass. Every other type is skipped by
                    // its length, so that the next read lands on the next header.
                    case "GET": {
                        buf = new char[rlen];
                        input.read(buf, 0, rlen);
                        importGETable(base, new String(buf),jimp,jtbls, user);
                        break;
                    }
                    default: {
                        input.skip(rlen);
                    }
                }
            } while (input.read(chars, 0, 11) != -1);
        } catch (Exception e) {
            String msg=removeTables(base, jtbls);
            tmpFile.delete();
            LogDao.add(base, "模板导入，建立数据库表失败！"+e.toString(), myString.logDevelopeType());
            return "{\"msg\":\""+e.toString()+":DDLmsg:"+msg+"\"}";
        }finally{
            if(input!=null)  input.close();
        }
        //导入数据库
        BufferedReader input2 = null;
        // The second pass uses one connection to the base database with autocommit off. Every
        // metadata write below goes through conn, so the whole pass commits or rolls back as one
        // unit.
        Dbconnections dbconns = new Dbconnections(base);
        dbconns.setEnvironment(user, request.getServletContext());
        boolean bAutoCommit = false;
        dbconns.add(DbDao.getBaseDbid(), bAutoCommit);
        try {
            InputStreamReader isr = new InputStreamReader(new FileInputStream(tmpFile), "UTF-8");
            input2 = new BufferedReader(isr);
            input2.read(chars, 0, 10);
            fmt = new String(chars);
            if (!fmt.startsWith("MESAEXPORT")) {
                return "{\"msg\":\"导入文件无法读取！\"}";
            }
            input2.read(chars, 0, 11);
            Connection conn = dbconns.getConnection(DbDao.getBaseDbid(), bAutoCommit);
            // tid holds the id of the last form that importGET actually wrote. SVN records that
            // follow are attached to it. Any GEV, OUT or unknown record resets it, and a skipped
            // form returns null, so the SVN records after a skipped form are skipped by length.
            String tid = null;
            // The existing names are loaded once, before any import, and are used to rename
            // incoming items whose name matches an existing item with a different id.
            List<GETabletree> getnames = GETabletreeDao.getAllNameTids(base);
            List<GEView> viewnames = GEViewDao.getAllNameVids(base);
            List<Outdb> outnames = OutdbDao.getAllNameOids(base);
            do {
                fmt = new String(chars);
                slen = fmt.substring(0, 8);
                rlen = Integer.parseInt(slen, 16);
                type = fmt.substring(8, 11);
                switch (type) {
                    case "GET": {
                        buf = new char[rlen];
                        input2.read(buf, 0, rlen);
                        tid = importGET(base, new String(buf), jimp, jmsg,conn, user,getnames);
                        break;
                    }
                    case "SVN": {
                        if (tid == null) {
                            input2.skip(rlen);
                            break;
                        }
                        buf = new char[rlen];
                        input2.read(buf, 0, rlen);
                        importSVN(base, tid, new String(buf), conn, user);
                        break;
                    }
                    case "GEV": {
                        tid = null;
                        buf = new char[rlen];
                        input2.read(buf, 0, rlen);
                        importGEV(base, new String(buf), jimp, jmsg, conn, user,viewnames);
                        break;
                    }
                    case "OUT": {
                        tid = null;
                        buf = new char[rlen];
                        input2.read(buf, 0, rlen);
                        importOUTDB(base, new String(buf), jimp, jmsg, conn, user,outnames);
                        break;
                    }
                    default: {
                        tid = null;
                        input2.skip(rlen);
                    }
                }
            } while (input2.read(chars, 0, 11) != -1);
            //执行数据库更改
            dbconns.Commit();
        } catch (Exception e) {
            // Rolling back undoes only what went through conn. The table changes from the first
            // pass were made through DbDao on base, so they are reverted separately from jtbls.
            dbconns.Rollback();
            String msg=removeTables(base, jtbls);
            LogDao.add(base, "模板导入数据库数据失败！"+e.toString(), myString.logDevelopeType());
            return "{\"msg\":\""+e.toString()+":DDLmsg:"+msg+"\"}";
        }finally{
            if(input2!=null) input2.close();
            // The package file and the connections are released whether the pass succeeded or
            // failed.
            tmpFile.delete();
            dbconns.release();
        }
        //更改日志
        if(jtbls!=null&&!jtbls.isEmpty()){
            for(Object t:jtbls.keySet()){
                String tname=t.toString();
                JSONObject jtbl=jtbls.getJSONObject(tname);
                type=jtbl.getString("type");
                if(type.equals("add")){
                    LogDao.add(base, "建立数据库表："+tname+"！", myString.logDevelopeType());
                }else if(type.equals("edit")){
                    LogDao.add(base, "修改数据库表："+tname+"！", myString.logDevelopeType());
                }
            }
        }
        LogDao.add(base, "模板导入成功！", myString.logDevelopeType());
        return "{\"msg\":\"ok\",\"importlist\":" + jmsg.toString() + "}";
    }

    /**
     * 出错时执行表结构恢复
     */
    private String removeTables(JdbcBase base,JSONObject jtbls){
        // Reverts the structure changes recorded in jtbls. Each step has its own try/catch, so one
        // failing step does not stop the rest. The errors are joined, each in 【】, into the
        // returned text, which is empty when nothing failed or nothing was recorded.
        if(jtbls==null||jtbls.size()<1) return "";
        String msg="";
        for(Object t:jtbls.keySet()){
            String tname=t.toString();
            JSONObject jtbl=jtbls.getJSONObject(tname);
            String type=jtbl.getString("type");
            // A table the import created is dropped as a whole, so its added fields and indexes
            // need no separate undo.
            if(type.equals("add")){
                try{
                    DbDao.dropTable(base, tname);
                }catch(Exception ex){
                    msg+="【"+ex.toString()+"】";
                }
            }else if(type.equals("edit")){
                //删除已添加的索引
                if(jtbl.containsKey("addindex")){
                    JSONArray jaddi=jtbl.getJSONArray("addindex");
                    for(int i=0;i<jaddi.size();i++){
                        try{
                            DbDao.delIndex(base, tname, jaddi.getString(i));
                        }catch(Exception ex){
                            msg+="【"+ex.toString()+"】";
                        }
                    }
                }
                //恢复已删除、修改、的索引
                if(jtbl.containsKey("delindex")){
                    JSONObject jdeli=jtbl.getJSONObject("delindex");
                    for(Object o:jdeli.keySet()){
                        try{
                            String idxname=o.toString();
                            JSONObject jtmp=jdeli.getJSONObject(idxname);
                            String indextype=jtmp.getString("type");
                            boolean unique=jtmp.getBoolean("unique");
                            JSONArray jifa=jtmp.getJSONArray("list");
                            List<String> fnames=new ArrayList<>();
                            for(int i=0;i<jifa.size();i++){
                                fnames.add(jifa.getString(i));
                            }
                            // Each deleted index is recreated from its recorded field list, unique
                            // flag and type, under its original name.
                            DbDao.addIndex(base, tname, idxname, fnames, unique, indextype);
                        }catch(Exception ex){
                            msg+="【"+ex.toString()+"】";
                        }
                    }
                }
                //删除已添加的字段
                if(jtbl.containsKey("addflds")){
                    JSONArray jaddf=jtbl.getJSONArray("addflds");
                    for(int i=0;i<jaddf.size();i++){
                        try{
                            DbDao.delField(base, tname, jaddf.getString(i));
                        }catch(Exception ex){
                            msg+="【"+ex.toString()+"】";
                        }
                    }
                }
                //恢复已修改字段属性
                if(jtbl.containsKey("editflds")){
                    JSONObject jeditf=jtbl.getJSONObject("editflds");
                    for(Object o:jeditf.keySet()){
                        try{
                            String fname=o.toString();
                            JSONObject jf=jeditf.getJSONObject(fname);
                            // Each changed field is restored to its recorded type and notnull
                            // flag, with an empty decimal argument.
                            DbDao.editFieldType(base, tname, fname, jf.getString("type"), 
                                    jf.getBoolean("notnull"), "");
                        }catch(Exception ex){
                            msg+="【"+ex.toString()+"】";
                        }
                    }
                }
            }
        }
        return msg;
    }
    //导入万能表单
    private void importGETable(JdbcBase base, String buf,JSONObject jimp,
            JSONObject jtbls, User user) throws Exception {
        // First-pass handler for one GET record. It acts only when the record's t is "get" and its
        // id is selected under import.get. It then creates or alters the form's database table and
        // records every change in jtbls.
        JSONObject jo = JSONObject.fromObject(buf);
        if (!jo.containsKey("t") || !jo.getString("t").equals("get")) {
            return;
        }
        String tid = jo.getString("id");
        boolean over = false;
        boolean imp = false;
        if (jimp.containsKey("get")) {
            JSONObject jget = jimp.getJSONObject("get");
            if (jget.containsKey(tid)) {
                imp = true;
                JSONObject jg = jget.getJSONObject(tid);
                if (jg.containsKey("over")) {
                    over = jg.getBoolean("over");
                }

            }
        }
        if (!imp) {
            return;
        }
        // A form already registered with this id, or a table that already has fields, is left
        // alone unless over is set. That skip happens before any structure change, so nothing is
        // recorded for it.
        GETabletree get = GETabletreeDao.findNoInit(base, tid);
        String dbtname=jo.getString("dbtname");
        Count ct=CountDao.TableFields(base, dbtname);
        if (get != null||(ct!=null&&ct.getCounts()>0)) {
            if (!over) {
                return;
            }
        }
        String type=jo.getString("type");
        String dbid=jo.getString("dbid");
        // Structure work is done only for non-directory (目录) forms that name a table on the base
        // database. Forms on other databases, or without a table name, get metadata only in the
        // second pass.
        if (!type.equals("目录")&&!dbtname.isEmpty()&&dbid.equals(DbDao.getBaseDbid())) {
            JSONObject jtp=JSONObject.fromObject("{}");
            // A missing table is created and marked "add", so a failure drops it. An existing
            // table is marked "edit", so a failure reverts only the individual field and index
            // changes.
            if(ct==null||ct.getCounts()==0){
                DbDao.addTable(base, dbtname);
                jtp.put("type", "add");
            }else{
                jtp.put("type", "edit");
            }
            // The entry goes into jtbls before fields and indexes are touched, so a failure inside
            // them still finds the table recorded for removeTables.
            jtbls.put(dbtname, jtp);
            JSONObject jcon = jo.getJSONObject("content");
            TreeSet<Field> flds = addGETFields(base, jcon, dbtname,jtbls);
            // addGETFields returns null when the form declares no fields, and addGETIndexs then
            // adds no indexes.
            addGETIndexs(base, jcon, dbtname, flds,jtbls);
        }
        return;
    }

    //导入万能表单
    private String importGET(JdbcBase base, String buf,JSONObject jimp, JSONArray jmsg, Connection conn, User user,List<GETabletree> getnames) throws SQLException, IOException {
        // Second-pass handler for one GET record. It returns the form id when the form row was
        // added or updated, and null when the record is not a form, was not selected, or exists
        // without over. That null makes the caller skip the form's SVN records.
        JSONObject jo = JSONObject.fromObject(buf);
        if (!jo.containsKey("t") || !jo.getString("t").equals("get")) {
            return null;
        }
        String tid = jo.getString("id");
        String iid = "";
        boolean over = false;
        boolean imp = false;
        if (jimp.containsKey("get")) {
            JSONObject jget = jimp.getJSONObject("get");
            if (jget.containsKey(tid)) {
                imp = true;
                JSONObject jg = jget.getJSONObject(tid);
                if (jg.containsKey("over")) {
                    over = jg.getBoolean("over");
                }
                if (jg.containsKey("iid")) {
                    iid = jg.getString("iid");
                }
            }
        }
        if (!imp) {
            return null;
        }
        JSONObject jm = JSONObject.fromObject("{}");
        jm.put("iid", iid);
        // The lookup goes through conn, so it also sees rows written earlier in this same
        // transaction.
        GETabletree get = GETabletreeDao.findNoInit(base, conn, tid);
        if (get != null) {
            if (!over) {
                jm.put("text", " 已存在，未设定覆盖，未导入！");
                jmsg.add(jm);
                return null;
            }
        }
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        String pid = jo.getString("parentid");
        String type = jo.getString("type");
        // The parent is looked up. A form whose parent cannot be found moves to the root (empty
        // pid), except detail (明细) forms, which keep their parent id.
        GETabletree pget = GETabletreeDao.findNoInit(base, conn, pid);
        if (pget == null && !type.equals("明细")) {
            pid = "";
        }
        String name = jo.getString("name");
        // When another item with a different id already uses this name, a value from
        // SysDao.getUUID12("") is appended to the name. A match on the same id means the form is
        // overwriting itself, and its name is kept.
        if (getnames != null && !getnames.isEmpty()) {
            for (GETabletree getn : getnames) {
                if (getn.getName().equals(name) && !getn.getId().equals(tid)) {
                    name = name + SysDao.getUUID12("");
                    break;
                }
            }
        }
        // Both creation and modification dates are set to now. The content, order, table name,
        // type and state come from the record, and the importing user is the creator.
        GETabletree getb = new GETabletree(tid, jo.getString("dbid"), name,
                jo.getString("content"), user.getName(),
                jo.getInt("porder"), "", date, date,
                jo.getString("dbtname"), type, jo.getString("state"), pid);
        if (get == null) {
            GETabletreeDao.add(base, conn, getb);
        } else {
            GETabletreeDao.update(base, conn, getb);
        }
        // A top-level form (no parent found, or a parent that is a directory) that is neither a
        // directory nor a detail form also gets an Obj entry named after it, in category 万能表单,
        // unless an entry with that name already exists.
        if (!type.equals("目录") && !type.equals("明细")) {
            if (pget == null || pget.getType().equals("目录")) {
                Obj obj = ObjDao.find(base, conn, name);
                if (obj == null) {
                    obj = new Obj(0, name, name, "万能表单");
                    ObjDao.add(base, conn, obj);
                }
            }
        }
        jm.put("text", " 完成导入！【" + name + "】");
        jmsg.add(jm);
        return tid;
    }

    // Stores one Svn entry for the form imported just before it. The entry is used only when t is
    // "svn" and its tid matches stid. All stored rows with the same searchid and type are deleted
    // first, so exactly one row, version 0 and marked 导入, remains for them.
    private void importSVN(JdbcBase base, String stid, String buf, Connection conn, User user) throws SQLException {
        JSONObject jo = JSONObject.fromObject(buf);
        if (!jo.containsKey("t") || !jo.getString("t").equals("svn")) {
            return;
        }
        String tid = jo.getString("tid");
        if (!tid.equals(stid)) {
            return;
        }
        Svn svn = new Svn(0, jo.getString("name"), jo.getString("type"),
                jo.getString("content"), user.getName(),
                jo.getString("searchid"), 0, "导入");
        SvnDao.delete(base, conn, jo.getString("searchid"), jo.getString("type"));
        SvnDao.add(base, conn, svn);
    }

    // Second-pass handler for a view record, selected under import.gev. It follows the same rules
    // as forms: skip with a message when the view exists without over, rename on a name clash with
    // another id, then add or update through conn.
    private void importGEV(JdbcBase base, String buf,JSONObject jimp, JSONArray jmsg, Connection conn, User user, List<GEView> viewnames) throws SQLException {
        JSONObject jo = JSONObject.fromObject(buf);
        if (!jo.containsKey("t") || !jo.getString("t").equals("gev")) {
            return;
        }
        String vid = jo.getString("id");
        GEView gev = GEViewDao.findNoInit(base, conn, vid);
        String iid = "";
        boolean over = false;
        boolean imp = false;
        if (jimp.containsKey("gev")) {
            JSONObject jget = jimp.getJSONObject("gev");
            if (jget.containsKey(vid)) {
                imp = true;
                JSONObject jg = jget.getJSONObject(vid);
                if (jg.containsKey("over")) {
                    over = jg.getBoolean("over");
                }
                if (jg.containsKey("iid")) {
                    iid = jg.getString("iid");
                }
            }
        }
        if (!imp) {
            return;
        }
        JSONObject jm = JSONObject.fromObject("{}");
        jm.put("iid", iid);
        if (gev != null) {
            if (!over) {
                jm.put("text", " 已存在，未设定覆盖，未导入！");
                jmsg.add(jm);
                return;
            }
        }
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        String pid = jo.getString("parentid");
        // Unlike forms, a view keeps its parent only when that parent exists and is a directory;
        // otherwise the view moves to the root.
        GEView pgev = GEViewDao.findNoInit(base, conn, pid);
        if (pgev == null || !pgev.getType().equals("目录")) {
            pid = "";
        }
        // Records without a dbid are bound to the base database.
        String dbid = jo.containsKey("dbid") ? jo.getString("dbid") : DbDao.getBaseDbid();
        String name = jo.getString("name");
        if (viewnames != null && viewnames.size() > 0) {
            for (GEView vn : viewnames) {
                if (vn.getName().equals(name) && !vn.getId().equals(vid)) {
                    name = name + SysDao.getUUID12("");
                    break;
                }
            }
        }
        GEView getv = new GEView(vid, dbid, name,
                jo.getString("content"), user.getName(), date, user.getName(), date,
                jo.getString("type"), jo.getString("state"), pid, "");
        if (gev != null) {
            GEViewDao.update(base, conn, getv);
        } else {
            GEViewDao.add(base, conn, getv);
        }
        jm.put("text", " 完成导入！【" + name + "】");
        jmsg.add(jm);
    }

    // Second-pass handler for an outer database record, selected under import.out. The client
    // sends "out" as data-type for these rows, which is why the key differs from the record's t
    // value "outdb".
    private void importOUTDB(JdbcBase base, String buf, JSONObject jimp,JSONArray jmsg, Connection conn, User user, 
            List<Outdb> outnames) throws SQLException {
        JSONObject jo = JSONObject.fromObject(buf);
        if (!jo.containsKey("t") || !jo.getString("t").equals("outdb")) {
            return;
        }
        String oid = jo.getString("id");
        String iid = "";
        boolean over = false;
        boolean imp = false;
        if (jimp.containsKey("out")) {
            JSONObject jget = jimp.getJSONObject("out");
            if (jget.containsKey(oid)) {
                imp = true;
                JSONObject jg = jget.getJSONObject(oid);
                if (jg.containsKey("over")) {
                    over = jg.getBoolean("over");
                }
                if (jg.containsKey("iid")) {
                    iid = jg.getString("iid");
                }
            }
        }
        if (!imp) {
            return;
        }
        JSONObject jm = JSONObject.fromObject("{}");
        jm.put("iid", iid);
        Outdb out = OutdbDao.find(base, conn, oid);
        if (out != null) {
            if (!over) {
                jm.put("text", "\u3000已存在，未设定覆盖，未导入！");
                jmsg.add(jm);
                return;
            }
        }
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        String pid = jo.getString("parentid");
        Outdb pout = OutdbDao.find(base, conn, pid);
        // The parent is kept only if it exists and is a directory; otherwise the item goes to the
        // root.
        if (pout == null || !pout.getType().equals("目录")) {
            pid = "";
        }
        String name = jo.getString("name");
        if (outnames != null && !outnames.isEmpty()) {
            for (Outdb on : outnames) {
                if (on.getName().equals(name) && !on.getId().equals(oid)) {
                    name = name + SysDao.getUUID12("");
                    break;
                }
            }
        }
        Outdb outdb = new Outdb(oid, pid, name, jo.getString("type"),
                jo.getString("state"), jo.getString("content"), user.getName(), date,
                user.getName(), date);
        if (out == null) {
            OutdbDao.add(base, conn, outdb);
        } else {
            OutdbDao.update(base, conn, outdb);
        }
        jm.put("text", " 完成导入！【" + name + "】");
        jmsg.add(jm);
    }

    // Handles the upload step. It stores the first posted file as <user>.<uuid>.mg in the temp
    // directory and replies with that file name as text, plus an HTML list of the package's items
    // as list. The import step later reads the stored file back by that name.
    String getUploadInfo(JdbcBase base, User user, String key, HttpServletRequest request) throws Exception{
        if (!user.havePermit(base, myString.modelName(), myString.authorityImportName())) {
            return "{\"msg\":\"无操作权限！\"}";
        }
        ServletFileUpload upload = InfoUtils.getServletFileUpload(base, -1);
        //选择文件临时目录
        String tmpPath = System.getProperty("java.io.tmpdir");
        // Every temp file whose name starts with this user's name and a dot is deleted first,
        // which removes earlier packages the user uploaded but never imported.
        deleteTmpFiles(tmpPath, user);
        String iid = SysDao.getUUID32();
        String tmpName = tmpPath + "/" + user.getName() + '.' + iid + ".mg";
        String type = "";
        BufferedReader input = null;
        int len;
        char[] chars = new char[100];
        File tmpFile = new File(tmpName);
        File tmpFile2 = new File(tmpName+"x");
        List<FileItem> formItems = upload.parseRequest(request);
        if (formItems != null && !formItems.isEmpty()) {
            // Only the first multipart item is used, and only when it is a file rather than a form
            // field.
            FileItem item = formItems.get(0);
            if (!item.isFormField()) {
                FileUtils.copyInputStreamToFile(item.getInputStream(), tmpFile);
                // The same upload is written twice. The "x" copy is the target that the decryptor
                // writes into next.
                FileUtils.copyInputStreamToFile(item.getInputStream(), tmpFile2);
                InputStreamReader isr = new InputStreamReader(new FileInputStream(tmpFile), "UTF-8");
                input = new BufferedReader(isr);
                input.read(chars, 0, 100);
                String fmt = new String(chars);
                // A plain component package is recognised straight away and skips decryption.
                if (fmt.startsWith("COMEXPORTHEAD")) {
                    type = "COM";
                }
            }
        }
        String html = "";
        if (!type.equals("COM")) {//不是模板
            //解密文件
            EncryUtil.decryptFile(tmpFile, tmpFile2, key);
        
            InputStreamReader isr;
            if(key.isEmpty()){
                isr = new InputStreamReader(new FileInputStream(tmpFile), "UTF-8");
            }else{
                isr = new InputStreamReader(new FileInputStream(tmpFile2), "UTF-8");
            }
            input = new BufferedReader(isr);
            //判断是否符合导入文件标识
            input.read(chars, 0, 100);
            String fmt = new String(chars);
            if (fmt.startsWith("COMEXPORTHEAD")) {
                type = "COM";
            } else if (!fmt.startsWith("MESAEXPORT")) {
                return "{\"msg\":\"导入文件无法读取！\"}";
            } else {
                type = "GET";
            }
        }
        String slen;
        String fmt;
        int rlen;
        char[] buf;
        try {
            File templateFile;
            if(key.isEmpty()){
                templateFile=tmpFile;
            }else{
                templateFile=tmpFile2;
            }
            InputStreamReader isr = new InputStreamReader(new FileInputStream(templateFile), "UTF-8");
            input = new BufferedReader(isr);
            // A component package is read whole and listed by analyImportComFile. A form package
            // is walked record by record, skipping the 10-character mark first, and only the LST
            // record produces the list; if several LST records appear, the last one wins.
            if (type.equals("COM")) {
                len = (int) templateFile.length();
                buf = new char[len];
                input.read(buf, 0, len);
                html = analyImportComFile(base, new String(buf));
            }else{
                input.read(chars, 0, 10);
                input.read(chars, 0, 11);
                do {
                    fmt = new String(chars);
                    slen = fmt.substring(0, 8);
                    rlen = Integer.parseInt(slen, 16);
                    type = fmt.substring(8, 11);
                    switch (type) {
                        case "LST": {
                            buf = new char[rlen];
                            input.read(buf, 0, rlen);
                            html=analyImportfile(base, new String(buf));
                            break;
                        }
                        default: {
                            input.skip(rlen);
                        }
                    }
                } while (input.read(chars, 0, 11)  != -1);
            }
        } catch (Exception e) {
            return "{\"msg\":\""+InfoUtils.parseErrInfo(e.toString())+"\"}";
        }finally{
            if (input != null) {
                input.close();
            }
            // Only the decrypted copy is removed here. The original upload stays in the temp
            // directory for the import step, which looks it up by the name returned below.
            tmpFile2.delete();
        }
        // The HTML uses single-quoted attributes, and escapeHtml escapes double quotes and
        // backslashes in inserted values, so the markup can be embedded in this hand-built JSON
        // string without breaking it.
        return "{\"msg\":\"ok\",\"text\":\"" + tmpFile.getName() + "\",\"list\":\"" + html + "\"}";
    }
    
    // Builds one checklist row per component in the package. Each row has a checkbox with
    // data-type com, the component id and a fresh iid from getUUID16. The import reply later
    // matches its messages to rows by that iid. When a component with the same id is already
    // stored, the row also offers an over<iid> checkbox to overwrite it.
    String analyImportComFile(JdbcBase base,String comstr) throws Exception {
        String html="";
        String tab="&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
        //按token分段
        String headmark = "COMEXPORTHEAD";
        String contmark = "COMEXPORTCONTENT";
        while (!comstr.isEmpty()) {
            int begin = comstr.indexOf(headmark);
            if (begin < 0) {
                break;
            }
            int loc = comstr.indexOf(contmark);
            if (loc < 1) {
                break;
            }
            JSONObject jo = JSONObject.fromObject(comstr.substring(begin + headmark.length(), loc));
            String name = jo.getString("name");
            String searchid = jo.getString("id");
            // Unlike importCOMs, which uses the header's length, this listing advances by finding
            // the next "}" directly followed by COMEXPORTHEAD and cutting right after the brace.
            // Example: "...body}COMEXPORTHEAD{..." leaves comstr starting at the marker. When no
            // such pair exists, this component is the last one listed.
            int endloc=comstr.indexOf("}"+headmark);
            String type = "模板组件";
            //分段结束标识
            if(endloc>0){
                comstr=comstr.substring(endloc+1);
            }else{
                comstr="";
            }
            Svn svn = SvnDao.findLastOne(base, searchid, type);
            String iid=SysDao.getUUID16("");
            //组件列表
            html+="<div class='lightgreenbg'>";
            html+="<div class='importcom'>"+tab+"<label><input type='checkbox' "
                    + "checked='true' class='importid' data-type='com' "
                    + " data-id='"+escapeHtml(searchid)+"' data-iid='"+iid+"'></input>"
                    + "&nbsp;&nbsp;<i class='glyphicon glyphicon-briefcase'></i> "+escapeHtml(name)+"</label>"
                    + "<span id='msg"+iid+"' class='importmsg'></span>";
            if (svn != null) {
                html+="<input id='over"+iid+"' type='checkbox' "
                    + "class='pull-right'></input><span class='importover pull-right'>覆盖已存在的&nbsp;"
                        + "</span><span class='importover pull-right'>"
                        + "存在相同的Id【"+escapeHtml(svn.getSearchid())+"】【"+escapeHtml(svn.getName())+"】，&nbsp;</span>";
            }
            html+="</div>";
            html+="</div>";
        }
        return html;
    }
    
    // The LST body is a JSON array of entries with t, id, name and type. Entries whose t is get,
    // gev or outdb each produce a checklist row, and other t values produce nothing. Each row
    // carries a fresh iid and, when an item with the same id already exists, an over<iid> checkbox
    // along with the existing item's id and name.
    String analyImportfile(JdbcBase base,String content) throws SQLException{
        JSONArray jarr = JSONArray.fromObject(content);
        String html="";
        String tab="&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
        if (jarr != null && !jarr.isEmpty()) {
            for (Object o : jarr) {
                JSONObject jo = JSONObject.fromObject(o);
                String type = jo.getString("t");
                switch (type) {
                    case "get": {
                        String tid = jo.getString("id");
                        GETabletree getb=GETabletreeDao.findNoInit(base, tid);
                        String iid=SysDao.getUUID16("");
                        //组件列表
                        String icon=!jo.getString("type").equals("目录")?"glyphicon-gift":"glyphicon-folder-open";
                        String cato=!jo.getString("type").equals("目录")?"exportget":"exportdir";
                        html+="<div class='lightgreenbg'>";
                        html+="<div class='"+cato+"'>"+tab
                                +"<label><input type='checkbox' checked='true' class='importid' "
                        + "data-type='get'  data-id='"+escapeHtml(tid)+"' data-iid='"+iid+"'></input>"
                                + "&nbsp;&nbsp;<i class='glyphicon "+icon+"'></i> "+escapeHtml(jo.getString("name"))+"</label>"
                                + "<span id='msg"+iid+"' class='importmsg'></span>";
                        if(getb!=null){
                            html+="<input id='over"+iid+"' type='checkbox' class='pull-right'></input>"
                                    + "<span class='importover pull-right'>"
                                  + "覆盖已存在的&nbsp;</span><span class='importover pull-right'>存在相同的Id【"+escapeHtml(getb.getId())+"】"
                                  + "【"+escapeHtml(getb.getName())+"】，&nbsp;</span>";
                            // For an existing form that has a table, the row also names the table,
                            // so the user can see the table is already there before choosing to
                            // overwrite.
                            if(!getb.getDbtname().equals("")){
                                html+="<span class='importover pull-right'>存在相同的数据库表【"+escapeHtml(getb.getDbtname())+"】，&nbsp;</span>";
                            }
                        }
                        html += "</div>";
                        html += "</div>";
                        break;
                    }
                    case "gev": {
                        String vid = jo.getString("id");
                        GEView gev = GEViewDao.findNoInit(base, vid);
                        String iid = SysDao.getUUID16("");
                        //组件列表
                        html += "<div class='lightgreenbg'>";
                        html += "<div class='importgev'>" + tab + "<label><input type='checkbox' checked='true' class='importid' "
                                + "data-type='gev'  data-id='" + escapeHtml(vid) + "' data-iid='" + iid + "'></input>"
                                + "&nbsp;&nbsp;<i class='glyphicon glyphicon-object-align-horizontal'></i> " + escapeHtml(jo.getString("name")) + "</label>"
                                + "<span id='msg" + iid + "' class='importmsg'></span>";
                        if (gev != null) {
                            html += "<input id='over" + iid + "' type='checkbox' class='pull-right'></input>"
                                    + "<span class='importover pull-right'>"
                                    + "覆盖已存在的&nbsp;</span><span class='importover pull-right'>存在相同的Id【" + escapeHtml(gev.getId()) + "】"
                                    + "【" + escapeHtml(gev.getName()) + "】，&nbsp;</span>";
                        }
                        html += "</div>";
                        html += "</div>";
                        break;
                    }
                    case "outdb": {
                        String oid = jo.getString("id");
                        Outdb outdb = OutdbDao.findById(base, oid);
                        String iid = SysDao.getUUID16("");
                        //组件列表
                        html += "<div class='lightgreenbg'>";
                        html += "<div class='importoutdb'>" + tab + "<label><input type='checkbox' checked='true' class='importid' "
                                + "data-type='out'  data-id='" + escapeHtml(oid) + "' data-iid='" + iid + "'></input>"
                                + "&nbsp;&nbsp;<i class='glyphicon glyphicon-map-marker'></i> " + escapeHtml(jo.getString("name")) + "</label>"
                                + "<span id='msg" + iid + "' class='importmsg'></span>";
                        if (outdb != null) {
                            html += "<input id='over" + iid + "' type='checkbox' class='pull-right'></input>"
                                    + "<span class='importover pull-right'>"
                                    + "覆盖已存在的&nbsp;</span><span class='importover pull-right'>存在相同的Id【" + escapeHtml(outdb.getId()) + "】"
                                    + "【" + escapeHtml(outdb.getName()) + "】，&nbsp;</span>";
                        }
                        html += "</div>";
                        html += "</div>";
                        break;
                    }
                }
            }
        }
        return html;
    }
    
    // Escapes text for HTML. Null gives the empty string. Control characters below 0x20 become
    // numeric references; for example "a<b" becomes "a&lt;b" and a newline becomes "&#10;".
    private String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                case '\\': sb.append("&#92;"); break;
                default:
                    if (c < 0x20) {
                        sb.append("&#").append((int) c).append(';');
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    // Checks whether file lies inside folder by comparing canonical paths. A separator is appended
    // to the root so that a sibling with the same prefix does not pass: with root /tmp, /tmpx/f
    // fails because it does not start with "/tmp/".
    private boolean isInsideFolder(File folder, File file) throws IOException {
        String root = folder.getCanonicalPath();
        if (!root.endsWith(File.separator)) {
            root = root + File.separator;
        }
        return file.getCanonicalPath().startsWith(root);
    }

    // Removes top-level entries in the directory whose names start with the user's name followed
    // by a dot, matching the names that getUploadInfo creates.
    private void deleteTmpFiles(String pathname,User user) {
        File file=new File(pathname);
        if(!file.exists()) return;
        File[] files=file.listFiles();
        for(File fl:files){
            if(fl.getName().startsWith(user.getName()+".")){
                fl.delete();
            }
        }
    }

    // Makes the table's fields match the form. It builds a Field for each entry of content.fields
    // that is not marked deleted (删除), keyed by the field's display name and sorted by
    // FieldComparator. Fields missing from the table are added in one batch, and existing fields
    // with a different type are altered one by one. Every change is recorded in jtbls. It returns
    // the built fields, or null when the form declares none.
    private TreeSet<Field> addGETFields(JdbcBase base, JSONObject jconent, 
            String tname, JSONObject jtbls) throws Exception {
        JSONObject fjos = null;
        if (jconent.containsKey("fields")) {
            fjos = jconent.getJSONObject("fields");
        }
        if (fjos == null || fjos.size() < 1) {
            return null;
        }
        TreeSet<Field> flds = new TreeSet<>(new FieldComparator());
        try {
            //添加字段
            for (Object o : fjos.keySet()) {
                JSONObject fj = JSONObject.fromObject(fjos.get(o));
                boolean hstate = fj.containsKey("state");
                if (hstate && fj.getString("state").equals("删除")) {
                    continue;
                }
                JSONObject jcon = null;
                if (fj.containsKey("content") && !fj.getString("content").isEmpty()) {
                    jcon = fj.getJSONObject("content");
                }
                // The Field is built from a JSON text assembled here, carrying porder, dbfname,
                // type, name, notnull (default false) and decimal (from the field's content, or
                // empty).
                String jsonStr = "{\"porder\":" + fj.getString("porder") + "";
                jsonStr += ",\"dbfname\":\"" + fj.getString("dbfname") + "\"";
                jsonStr += ",\"type\":\"" + fj.getString("type") + "\"";
                jsonStr += ",\"name\":\"" + o.toString() + "\"";
                jsonStr += ",\"notnull\":" + (fj.containsKey("notnull")?fj.getString("notnull"):"false") + "";
                jsonStr += ",\"decimal\":\"" + (jcon != null && jcon.containsKey("decimal") ? jcon.getString("decimal") : "") + "\"";
                jsonStr += "}";
                Field fld = new Field(jsonStr, fj.getInt("porder"));
                fld.AnalyContent();
                flds.add(fld);
            }
         
            List<String> fnames = new ArrayList<>();
            List<String> types = new ArrayList<>();
            List<String> decimals = new ArrayList<>();
            List<Field> tflds = DbDao.getTableFields(base, tname);
            Iterator<Field> i = flds.iterator();
            //记录添加和修改的字段名和属性并恢复
            JSONObject jtbl=jtbls.getJSONObject(tname);
            // The add and edit records are reset for each table. The getters that follow return
            // the nested containers that the later puts fill.
            jtbl.put("editflds", "{}");
            jtbl.put("addflds", "[]");
            JSONObject jeditf=jtbl.getJSONObject("editflds");
            JSONArray jaddf=jtbl.getJSONArray("addflds");
            Field f;
            while (i.hasNext()) {
                f = i.next();
                boolean have = false;
                boolean same = false;
                String oldtype=f.getType();
                // These defaults matter only when the field already exists, and in that case both
                // are overwritten with the table's current type and notnull flag.
                boolean notnull=true;
                for (Field fld : tflds) {
                    if (fld.getDbfname().equals(f.getDbfname())) {
                        have = true;
                        oldtype=fld.getType();
                        notnull=fld.isNotnull();
                        // A field counts as unchanged when it is a system field, or when the
                        // table's type, upper-cased, equals DbDao.getDbType for the form's type
                        // and decimal.
                        if (fld.isSysField() || fld.getType().toUpperCase().equals(DbDao.getDbType(f.getType(), f.getDecimal()))) {
                            same = true;
                        }
                    }
                }
                if (!have) {
                    fnames.add(f.getDbfname());
                    types.add(f.getType());
                    decimals.add(f.getDecimal());
                } else if (have && !same) {
                    // A type change is applied at once and recorded immediately afterwards with
                    // the old type and notnull flag, so removeTables can restore it.
                    DbDao.editFieldType(base, tname, f.getDbfname(), f.getType(), f.isNotnull(), f.getDecimal());
                    //记录已修改的字段属性
                    jeditf.put(f.getDbfname(), "{\"type\":\""+oldtype+"\",\"notnull\":"+notnull+"}");
                }
            }
            if (!fnames.isEmpty()) {
                // Missing fields are added in a single call and recorded only after that call
                // returns, so a failed batch leaves no add records behind.
                DbDao.addFields(base, tname, fnames, types, decimals);
                //记录已添加的字段名
                fnames.forEach(f1->jaddf.add(f1));
            }
            return flds;
        } catch (Exception ex) {
            // The exception is rethrown with the table name in 【】 in front, so the reply names the
            // table that failed.
            throw new Exception("【" + tname + "】" + ex.toString());
        }
    }

    // Rebuilds the indexes declared in content.indexkeys. Each index field is given by its display
    // name and mapped to its database name, with ASC when order is true or absent and DESC when
    // order is false. Example: {"order":"false","fname":"X"}, where X has the database name code,
    // becomes "`code` DESC". Names that match no field are dropped.
    private void addGETIndexs(JdbcBase base, JSONObject jconent, 
            String tname, TreeSet<Field> flds,JSONObject jtbls) throws Exception {
        JSONObject jo = null;
        if (jconent.containsKey("indexkeys")) {
            jo = jconent.getJSONObject("indexkeys");
        }
        if (jo == null || jo.size() < 1 || flds == null) {
            return;
        }
        try {
            //记录添加和删除的索引
            JSONObject jtbl=jtbls.getJSONObject(tname);
            jtbl.put("addindex", "[]");
            jtbl.put("delindex", "{}");
            JSONArray jaddi=jtbl.getJSONArray("addindex");
            JSONObject jdeli=jtbl.getJSONObject("delindex");
            //添加索引
            JSONObject jidx, jcon, jtmp, jf;
            String type, idxname, fname;
            for (Object o2 : jo.keySet()) {
                jidx = jo.getJSONObject(o2.toString());
                if (jidx.containsKey("content")) {
                    jcon = jidx.getJSONObject("content");
                    idxname = jcon.getString("text");
                    type = jcon.containsKey("type") ? jcon.getString("type") : "";
                    boolean unique = false;
                    if(jcon.containsKey("unique")){
                        unique=jcon.getBoolean("unique");
                    }
                    JSONArray jflds = jcon.getJSONArray("fields");
                    //fname - 字段名
                    Iterator<Field> i;
                    List<String> fnames = new ArrayList<>();
                    for (Object f : jflds) {
                        //{"order":"false","fname":"产品编码"}
                        jf = JSONObject.fromObject(f);
                        if (jf.containsKey("fname")) {
                            fname = jf.getString("fname");
                            i = flds.iterator();
                            while (i.hasNext()) {
                                Field fi = i.next();
                                if (fi.getName().equals(fname)) {
                                    String fdbname=fi.getDbfname();
                                    if (jf.containsKey("order")) {
                                        fdbname = "`" + fdbname + "` " 
                                                + (jf.getBoolean("order") ? "ASC" : "DESC");
                                    } else {
                                        fdbname = "`" + fdbname + "` ASC";
                                    }
                                    fnames.add(fdbname);
                                    break;
                                }
                            }
                        }
                    }
                    //记录能查到索引字段名及属性
                    List<String> flist = base.getIndexFields(tname, idxname);
                    if(!flist.isEmpty()){
                        DbDao.delIndex(base, tname, idxname);
                        jdeli.put(idxname, "{}");
                        jtmp=jdeli.getJSONObject(idxname);
                        jtmp.put("unique", unique);
                        jtmp.put("type", type);
                        jtmp.put("list", "[]");
                        JSONArray jifs=jtmp.getJSONArray("list");
                        flist.forEach(f1->jifs.add(f1));
                    }
                    // The index is added only when at least one field name resolved, and it is
                    // recorded as added only after creation succeeds.
                    if(!fnames.isEmpty()){
                        DbDao.addIndex(base, tname, idxname, fnames, unique, type);
                        //记录添加成功的索引
                        jaddi.add(idxname);
                    }
                }
            }
        } catch (Exception ex) {
            throw new Exception("【" + tname + "】" + ex.toString());
        }
    }

    // GET and POST both go through processRequest. Exceptions that escape it are logged at SEVERE
    // level and not passed to the container.
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (Exception ex) {
            Logger.getLogger(GETImport.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    // Same handling as doGet, so the upload, which arrives as a multipart POST, and the import
    // share one path.
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (Exception ex) {
            Logger.getLogger(GETImport.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }

}
