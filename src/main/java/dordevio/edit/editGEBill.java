/*
 * Handles edits to the bills of one tabletree node: adding, editing, importing and batch importing
 * bills, overlaying one field image onto another, and deleting field images, field attachments and
 * bill attachments. processRequest takes the user and the JdbcBase from an existing session,
 * resolves the node with base.getGetable, turns away nameless callers unless the node grants the
 * anonymous role an edit, add or delete permit, and then dispatches on the "mode" parameter. The
 * mode helpers check edit permission, on the parent node for child nodes, and the bill's lock
 * before they touch file records or files on disk. Every outcome is printed as a JSON string with
 * a "msg" key, and errors are routed through InfoUtils.parseErrInfo.
 */
package dordevio.edit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.FileDao;
import dordevio.dao.GEBillDao;
import dordevio.dao.GETabletreeDao;
import dordevio.dao.LogDao;
import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.GEBill;
import dordevio.getable.GETabletree;
import dordevio.oa.User;
import dordevio.tool.ImageUtil;
import dordevio.tool.InfoUtils;

/**
 * GET and POST both end up in processRequest, so the same parameters work with either method.
 */
@WebServlet(name = "editGEBill", urlPatterns = {"/editGEBill"})
public class editGEBill extends HttpServlet {

    // getSession(false) never creates a session, so a request without one leaves user and base
    // null; a null base makes processRequest throw the login-again message, which is printed as
    // JSON.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, Exception {
        response.setContentType("text/html;charset=UTF-8");
        HttpSession session = request.getSession(false);
        User user = null;
        JdbcBase base = null;
        if (session != null) {
            user = (User) session.getAttribute("user");
            base = (JdbcBase) session.getAttribute("base");
        }
        // The writer is taken before the try so that the catch block can still print the error
        // JSON.
        PrintWriter out = response.getWriter();
        try {
            String tid = request.getParameter("tid");
            String bid = request.getParameter("bid");
            String mode = request.getParameter("mode");
            //审批是使用参数
            String apptoken = request.getParameter("apptoken");
            // apptoken and appvid are passed to base.havePermit together with the user for the
            // import and edit permission checks.
            String appvid = request.getParameter("appvid");
            // A String switch on null throws NullPointerException, so a missing mode is turned
            // into "" and falls through to the default add/edit branch.
            if (mode == null) {
                mode = "";
            }
            // base has to be present before getGetable and every later DAO call, because all of
            // them take it as their first argument.
            if (base == null) {
                throw new Exception(myString.loginAgain());
            }
            //对于单据来讲，只有在有编辑权限的情况下才能添加
            GETabletree getb = base.getGetable(tid, myString.authorityEditName(), user);
            //如果没有指定用户，而且此单据也没有指定匿名权限
            if (!getb.haveAnyonePermit(base, myString.authorityEditName(), myString.anyoneRoleName())
                    && !getb.haveAnyonePermit(base, myString.authorityAddName(), myString.anyoneRoleName())
                    && !getb.haveAnyonePermit(base, myString.authorityDelName(), myString.anyoneRoleName())
                    && (user == null || "".equals(user.getName()))) {
                // Reached only when the node grants the anonymous role none of edit, add or delete
                // and there is no named user; a logged-in user always passes here, and each mode
                // applies its own, narrower check.
                throw new Exception("此功能没有开放匿名权限！");
            }
            // Each branch prints the JSON that its helper or DAO call returns; any exception goes
            // to the shared catch at the end.
            switch (mode) {
                case "mixfieldimage":
                    out.print(this.mixFieldImage(base, user, getb, bid, request));
                    break;
                case "delattachement":
                    out.print(this.delAttachement(base, user, getb, bid, request));
                    break;
                case "importbills":
                    // The "bills" parameter is parsed into a JsonArray before the import
                    // permission check, so malformed JSON is reported as a parse error rather than
                    // as "no permission".
                    JsonArray jarr = base.getGson().fromJson(request.getParameter("bills"), JsonArray.class);
                    if(!base.havePermit(user,getb,myString.authorityImportName(),apptoken,appvid)){
                        throw new Exception("没有权限！");
                    }
                    // The nosavemission flag is true only when the parameter is exactly the string
                    // "true"; any other value or no value gives false.
                    out.print(GEBillDao.importBills(base, user, getb, jarr, "true".equals(request.getParameter("nosavemission")), false));
                    break;
                case "batchimportbills":
                    //批量导入数据
                    if(!base.havePermit(user,getb,myString.authorityImportName(),apptoken,appvid)){
                        throw new Exception("没有权限！");
                    }
                    // Unlike importbills, the batch import passes the raw "bills" string and the
                    // "batch" parameter straight to the DAO without parsing them here.
                    out.print(
                            GEBillDao.batchImportBills(
                                    base, 
                                    user, 
                                    getb, 
                                    request.getParameter("bills"), 
                                    request.getParameter("batch"),
                                    "true".equals(request.getParameter("nosavemission"))
                            )
                    );
                    break;
                case "delbillfieldimage":
                    out.print(this.delBillFieldImage(base, user, getb, request));
                    break;
                case "delbillfieldatt":
                    out.print(this.delBillFieldAtt(base, user, getb, request));
                    break;
                default:
                    // A missing, empty or "0" bid means a new bill, which is added from the
                    // "content" parameter without an edit-permission check here.
                    if (bid == null || "0".equals(bid) || "".equals(bid)) {
                        //直接添加
                        out.print(
                            GEBillDao.addBill(                                   
                                base,    
                                user, 
                                 getb, 
                                 request.getParameter("content")
                            )
                        );
                    } else {
                        //编辑
                        //管理编辑权限
                        if (!base.havePermit(user, getb, myString.authorityEditName(),apptoken,appvid)) {                           
                            // If the caller lacks the edit permit for an existing bid, the content
                            // is stored as a new bill through addBill instead of changing the bill
                            // with that bid.
                            out.print(
                                GEBillDao.addBill(                                   
                                    base,    
                                    user, 
                                     getb, 
                                     request.getParameter("content")
                                )
                            );
                        } else {
                            // Only a caller with the edit permit reaches editBill, which
                            // overwrites bill bid with the "content" JSON.
                            out.print(
                                    GEBillDao.editBill(base, user, getb, bid, request.getParameter("content"))
                            );
                        }
                    }

            }
        } catch (Exception ex) {
            // All failures, including the permission and lock exceptions thrown above, end up as
            // {"msg":"..."} after InfoUtils.parseErrInfo.
            out.print("{\"msg\":\"" + InfoUtils.parseErrInfo(ex.toString()) + "\"}");
        }
    }

    //直接加图
    private String mixFieldImage(JdbcBase base, User user, GETabletree getb, String bid, HttpServletRequest request) throws Exception {
        // Overlays the image stored in field "sf" onto the image in field "df" of one existing
        // bill; a missing bid or a bill that cannot be found fails with "no data", and a locked
        // bill fails before any permission check.
        GEBill gbill = null;
        if (bid != null && !bid.equals("")) {
            gbill = GEBillDao.getBillByid(base, getb, bid, user);
            if (gbill != null && gbill.isLocked()) {
                throw new Exception("数据已经锁定，不能修改！");
            }
        }
        if (gbill == null) {
            throw new Exception("无可操作的数据！");
        }
        // A child node is checked against its parent node (unless the parent's type is "目录"), and
        // the parent bill's lock is checked too; a top-level node is checked against itself. In
        // both cases an anonymous caller needs the anonymous edit permit, and a named user needs
        // the edit permit or administrator rights.
        String pid = getb.getParentid();
        if (pid != null && !pid.equals("")) {
            GETabletree pgetb = GETabletreeDao.findNoInit(base, getb.getParentid());
            if (pgetb != null && !pgetb.getType().equals("目录")) {
                if ((user == null && !pgetb.haveAnyonePermit(base, myString.authorityEditName(), myString.anyoneRoleName()))
                        || (user != null && (
                                !user.havePermit(base, pgetb.getName(), myString.authorityEditName())         
                                && !user.isAdministrator(base)
                        ))) {
                    throw new Exception("无权限！");
                }
            }
            if (pgetb != null && !pgetb.getType().equals("目录")) {
                // The parent bill is found through this bill's own parent id, so a locked parent
                // blocks changes to its child bills.
                GEBill pgbill = GEBillDao.getBillByid(base, pgetb, gbill.getParentid(), user);
                if (pgbill != null && pgbill.isLocked()) {
                    throw new Exception("数据已经锁定，不能修改！！");
                }
            }
        } else {
            if ((user == null && !getb.haveAnyonePermit(base, myString.authorityEditName(), myString.anyoneRoleName()))
                        || (user != null && (
                                !user.havePermit(base, getb.getName(), myString.authorityEditName())
                                && !user.isAdministrator(base)
                        ))) {
                throw new Exception("无权限");
            }
        }
        //开始生成
        int x = Integer.parseInt(request.getParameter("x"));
        int y = Integer.parseInt(request.getParameter("y"));
        // Each field value is JSON whose "webpath" entry is an image path relative to the web
        // root; sf is the image laid on top and df is the target.
        String sfdbn = request.getParameter("sf");
        String dfdbn = request.getParameter("df");
        String model = request.getParameter("model");
        // The destination field is read first; if either field is still empty, the request fails
        // with a message about unsaved data.
        Object oval = gbill.getFieldValue(dfdbn);
        if (oval == null) {
            throw new Exception("未保存，或没有目的数据！");
        }
        JsonObject jo = base.getGson().fromJson(oval.toString(), JsonObject.class);
        String img1 = this.getJsonElementString(jo,"webpath");
        oval = gbill.getFieldValue(sfdbn);
        if (oval == null) {
            throw new Exception("未保存，或没有源数据！");
        }
        jo = base.getGson().fromJson(oval.toString(), JsonObject.class);
        String img2 = this.getJsonElementString(jo,"webpath");
        // The output format is the destination image's extension; for example
        // "upload/u1/image/bob/a.photo.png" gives "png", and a path with no dot gives the whole
        // path.
        String[] ff = img1.split("\\.");
        String fmt = ff[ff.length - 1];
        //开始生成
        String dstimg = "";
        //获取全路径
        String path = this.getServletContext().getRealPath("/");
        // Drops the trailing separator from the real path of "/" so that the joins
        // path+"/"+relative below yield one separator.
        path = path.substring(0, path.length() - 1);
        // "over" writes the result over the destination image itself; "new" writes to a fresh
        // UUID-named file under filewebdir/unit/image/<user name, or "anyone">; any other model
        // leaves dstimg empty.
        switch (model) {
            case "over":
                //dst源
                dstimg = img1;
                break;
            case "new":
                String prefiledir = base.getFilewebdir();//网站根目录下的相对路径，同img1、img2
                String dpath = prefiledir+"/" + base.getUnit() + "/image/" + (user==null?"anyone":user.getName()) + "/";
                dstimg = dpath+SysDao.getUUID32() + "." + fmt;
                //按用户创建文件夹
                File uploadDir = new File(path+"/"+dpath);
                if (!uploadDir.exists()) {
                    // mkdir creates only the last directory level, so the unit's image directory
                    // has to exist already.
                    uploadDir.mkdir();
                }
                break;
        }
        // Both input images must resolve, after canonicalisation, inside the web root, so a
        // webpath containing ".." cannot reach files outside it.
        if (!isUnderDir(path, new File(path+"/" + img1)) || !isUnderDir(path, new File(path+"/" + img2))) {
            throw new Exception("文件路径无效！");
        }
        // The result path sent back is relative to the web root, in the same form as the field
        // values, so the client can store it in a field.
        boolean suc = ImageUtil.mixImages(path+"/" + img1, path+"/" + img2, x, y, path+"/" + dstimg, fmt, false);
        return suc ? "{\"msg\":\"ok\",\"path\":\"" + dstimg + "\"}" : "{\"msg\":\"发生异常！\"}";
    }

    // Removes an attachment named in the "fieldatt" JSON from one bill field; permission failures
    // come back as msg JSON instead of exceptions, using the same parent-or-self rule as
    // mixFieldImage.
    private String delBillFieldAtt(JdbcBase base, User user, GETabletree getb, HttpServletRequest request) throws Exception {
        //对于单据来讲，只有在有编辑权限的情况下才能删除权限
        String pid = getb.getParentid();
        //对于子单据来讲，需要考虑权限
        if (pid != null && !pid.equals("")) {
            GETabletree pgetb = GETabletreeDao.findNoInit(base, getb.getParentid());
            if (pgetb != null && !pgetb.getType().equals("目录")) {
                if ((user == null && !pgetb.haveAnyonePermit(base, myString.authorityEditName(), myString.anyoneRoleName()))
                        || (user != null && (
                                !user.havePermit(base, pgetb.getName(), myString.authorityEditName())
                                && !user.isAdministrator(base)
                        ))) {
                    return "{\"msg\":\"无权限！\"}";
                }
            }
        } else {
            if ((user == null && !getb.haveAnyonePermit(base, myString.authorityEditName(), myString.anyoneRoleName()))
                        || (user != null && (
                                !user.havePermit(base, getb.getName(), myString.authorityEditName())
                                && !user.isAdministrator(base)
                        ))) {
                return "{\"msg\":\"无权限\"}";
            }
        }
        //开始删除
        String fieldatt = request.getParameter("fieldatt");
        // fieldatt carries "att" (with iid, name and webpath), "bid", "fdbn" and "fieldname".
        JsonObject jo = base.getGson().fromJson(fieldatt, JsonObject.class);
        JsonObject att = jo.getAsJsonObject("att");
        // Only a bill that is found and locked stops the request; if no bill matches bid, deletion
        // still goes ahead.
        GEBill gemb = GEBillDao.getBillByid(base, getb, this.getJsonElementString(jo,"bid"), user);
        if (gemb != null && gemb.isLocked()) {
            return "{\"msg\":\"单据已经锁定！\"}";
        }
        // candel is worked out from rec before the database record is removed, so a file that was
        // registered under this node's id can still be deleted after its record is gone.
        dordevio.oa.File rec = fieldFileRecord(base, getb, att);
        boolean candel = isOwnOrFieldFile(base, user, "atts", att, rec);
        if (rec != null) {
            FileDao.deleteByOidfilename(base,this.getJsonElementString(att,"iid"), this.getJsonElementString(att,"name")
            );
        }
        //判断文件是否存在
        String path = this.getServletContext().getRealPath("/");
        path = path.substring(0, path.length() - 1);
        String filepath = this.getJsonElementString(att,"webpath");
        File attFile = new File(path+"/" + filepath);
        // The file on disk is deleted only when the caller may delete it, it resolves inside the
        // web root, and it exists; otherwise only the database record and the field value change.
        if (candel && isUnderDir(path, attFile) && attFile.exists()) {
            attFile.delete();
        }
        //清理数据
        String bid = this.getJsonElementString(jo,"bid");
        String fdbn = this.getJsonElementString(jo,"fdbn");
        String fieldname = this.getJsonElementString(jo,"fieldname");
        // getJsonElementString returns the text "null" for missing keys, so fdbn and bid are never
        // Java null here; the field is cleared to "" through updateFieldVal.
        if (bid != null && !bid.equals("") && fdbn != null) {
            GEBillDao.updateFieldVal(base,getb, bid, fdbn, "", user);
        }
        //日志
        LogDao.add(base, "删除["+getb.getName()+"]["+fieldname+"]字段附件：" + filepath, "delete");
        // ok is returned whether or not a file was actually deleted.
        return "{\"msg\":\"ok\"}";
    }

    // Same steps as delBillFieldAtt but for the "image" parameter JSON, with bid read from the
    // request and the "image" kind directory; the bill field value itself is not cleared here.
    private String delBillFieldImage(JdbcBase base, User user, GETabletree getb, HttpServletRequest request) throws Exception {
        //对于单据来讲，只有在有编辑权限的情况下才能删除权限
        String pid = getb.getParentid();
        if (pid != null && !pid.equals("")) {
            GETabletree pgetb = GETabletreeDao.findNoInit(base, getb.getParentid());
            if (pgetb != null && !pgetb.getType().equals("目录")) {
                if ((user == null && !pgetb.haveAnyonePermit(base, myString.authorityEditName(), myString.anyoneRoleName()))
                        || (user != null && (
                                !user.havePermit(base, pgetb.getName(), myString.authorityEditName())
                                && !user.isAdministrator(base)
                        ))) {
                    return "{\"msg\":\"无权限！\"}";
                }
            }
        } else {
            if ((user == null && !getb.haveAnyonePermit(base, myString.authorityEditName(), myString.anyoneRoleName()))
                        || (user != null && (
                                !user.havePermit(base, getb.getName(), myString.authorityEditName())
                                && !user.isAdministrator(base)
                        ))) {
                return "{\"msg\":\"无权限\"}";
            }
        }
        //开始删除
        String image = request.getParameter("image");
        JsonObject jo = base.getGson().fromJson(image, JsonObject.class);
        GEBill gemb = GEBillDao.getBillByid(base, getb, request.getParameter("bid"), user);
        if (gemb != null && gemb.isLocked()) {
            return "{\"msg\":\"单据已经锁定！\"}";
        }
        dordevio.oa.File rec = fieldFileRecord(base, getb, jo);
        boolean candel = isOwnOrFieldFile(base, user, "image", jo, rec);
        if (rec != null) {
            FileDao.deleteByOidfilename(base, 
                    this.getJsonElementString(jo,"iid"),
                    this.getJsonElementString(jo,"name"));
        }
        //判断文件是否存在
        String path = this.getServletContext().getRealPath("/");
        path = path.substring(0, path.length() - 1);
        String filepath = this.getJsonElementString(jo,"webpath");
        File imageFile = new File(path+"/" + filepath);
        if (candel && isUnderDir(path, imageFile) && imageFile.exists()) {
            imageFile.delete();
        }
        //日志
        LogDao.add(base, "删除["+getb.getName()+"]字段图片：" + filepath, "delete");
        return "{\"msg\":\"ok\"}";
    }

    // Deletes one bill attachment record and its uploaded file; permission is checked on this node
    // only, with no parent lookup.
    private String delAttachement(JdbcBase base, User user, GETabletree getb, String bid, HttpServletRequest request) throws Exception {
        //权限控制
        if ((user == null && !getb.haveAnyonePermit(base, myString.authorityEditName(), myString.anyoneRoleName()))
                || (user != null && (
                        !user.havePermit(base, getb.getName(), myString.authorityEditName())
                        && !user.isAdministrator(base)
                ))) {
            return "{\"msg\":\"没有删除权限！\"}";
        }
        GEBill gemb = GEBillDao.getBillByid(base, getb, bid, user);
        if (gemb != null && gemb.isLocked()) {
            return "{\"msg\":\"单据已经锁定！\"}";
        }
        //附件
        String fid = request.getParameter("fid");
        dordevio.oa.File ofile = FileDao.find(base,Integer.parseInt(fid));
        // The file record must belong both to this node (category id) and to this bill (object
        // id); otherwise the same no-permission message is returned, so a fid from another bill
        // cannot be deleted through this node.
        if (ofile == null || !getb.getId().equals(ofile.getCategoryid()) || !bid.equals(ofile.getObjid())) {
            return "{\"msg\":\"没有删除权限！\"}";
        }
        // The attachment file is resolved against the upload directory rather than the web root,
        // from the path stored in the record instead of a client value.
        FileDao.delete(base,Integer.parseInt(fid));
        //判断文件是否存在
        String prefiledir = base.getFileuploaddir();
        String filepath = ofile.getUploadpath();
        File attFile = new File(prefiledir+"/" + filepath);
        if (attFile.exists()) {
            attFile.delete();
        }
        LogDao.add(base, "删除附件：" + ofile.getFilename()+ "[" + getb.getName() + "]", "delete");
        return "{\"msg\":\"ok\"}";
    }
    
    // Canonical paths resolve ".." and symbolic links before comparing; the added separator keeps
    // "/web/root" from matching "/web/rootX/a.png", while "/web/root/x/a.png" matches.
    private boolean isUnderDir(String dir, File file) throws IOException {
        String root = new File(dir).getCanonicalPath();
        if (!root.endsWith(File.separator)) {
            root = root + File.separator;
        }
        return file.getCanonicalPath().startsWith(root);
    }

    // 本人上传目录下的，或登记在本模板字段下(rec)的文件，才能删除
    private boolean isOwnOrFieldFile(JdbcBase base, User user, String kind, JsonObject jo, dordevio.oa.File rec) throws Exception {
        // True when the file sits under filewebdir/unit/<kind>/<user name, or "anonymous">,
        // meaning the caller uploaded it; otherwise true only when a record registered under this
        // node has the same webpath as the JSON.
        String path = this.getServletContext().getRealPath("/");
        File file = new File(path + "/" + this.getJsonElementString(jo,"webpath"));
        if (isUnderDir(path + "/" + base.getFilewebdir() + "/" + base.getUnit() + "/" + kind + "/" + (user == null ? "anonymous" : user.getName()), file)) {
            return true;
        }
        return rec != null && this.getJsonElementString(jo,"webpath").equals(rec.getWebpath());
    }

    // 登记在本模板下的文件记录，只删这样的记录；没有时为null
    private dordevio.oa.File fieldFileRecord(JdbcBase base, GETabletree getb, JsonObject jo) throws Exception {
        // Looks the record up by iid and file name, and returns it only if its category id is this
        // node's id, so records of other nodes are never deleted through these helpers.
        dordevio.oa.File rec = FileDao.findByOidfilename(base, this.getJsonElementString(jo,"iid"), this.getJsonElementString(jo,"name"));
        return rec != null && getb.getId().equals(rec.getCategoryid()) ? rec : null;
    }

    // A missing key or a JSON null becomes the text "null", an object becomes its JSON text, and a
    // primitive becomes its string; Gson's getAsString on an array succeeds only for a
    // single-element array.
    private String getJsonElementString(JsonObject jo,String key){
        JsonElement je = jo.get(key);
        if(je == null || je.isJsonNull()){
            return "null";
        }
        if(je.isJsonObject()){
            return je.toString();
        }
        return je.getAsString();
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
        try {
            // processRequest catches its own errors after the writer is obtained, so only failures
            // before that point, such as getWriter, reach this handler.
            processRequest(request, response);
        } catch (Exception ex) {
            // Such failures are logged at SEVERE and the client gets no JSON body.
            Logger.getLogger(editGEBill.class.getName()).log(Level.SEVERE, null, ex);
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
        try {
            // POST behaves exactly like GET, so form posts carrying large content or bills
            // parameters are handled the same way.
            processRequest(request, response);
        } catch (Exception ex) {
            Logger.getLogger(editGEBill.class.getName()).log(Level.SEVERE, null, ex);
        }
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
