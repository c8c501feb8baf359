/*
 * Receives uploads for one unit's database and answers every request with a small JSON object
 * whose msg is "ok" on success or an error text. processRequest resolves a JdbcBase from the
 * session or from the u parameter, then dispatches on the case parameter to exactly one handler.
 * Each upload handler checks authority, writes the bytes under base.getFileuploaddir() in a
 * unit/kind[/user] folder, stores a file record through saveFileInfo and FileDao, and logs through
 * LogDao. The bill field handlers also check the bill lock, may delete the file being replaced,
 * and can write the new file's JSON into the bill field. Component import instead parses a marked
 * text export into Svn versions.
 */
package dordevio.tool;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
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
import dordevio.dao.SvnDao;
import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.GEBill;
import dordevio.getable.GETabletree;
import dordevio.getable.Svn;
import dordevio.oa.User;

import net.sf.json.JSONObject;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;

/**
 * Mapped to /FileUpload; GET and POST share one code path, so the case parameter, not the HTTP
 * method, selects the action.
 */
@WebServlet(name = "FileUpload", urlPatterns = {"/FileUpload"})
public class FileUpload extends HttpServlet {

    // Writes every reply to one PrintWriter. A request without a usable JdbcBase, or with a
    // missing or unknown case, falls through to the generic no-information message.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, Exception {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        // getSession(false) never creates a session, so a caller without one keeps user and base
        // null unless the u parameter supplies a unit.
        HttpSession session = request.getSession(false);
        User user = null;
        JdbcBase base = null;
        if (session != null) {
            user = ((User) session.getAttribute("user"));
            base = ((JdbcBase) session.getAttribute("base"));
        }
        try {
            String unit = request.getParameter("u");
            String su = request.getParameter("su");
            // A unit named by u replaces the current base only when it differs from it; the empty
            // string and the literal text "null" are ignored, so the session's base stays in use.
            if (unit != null) {
                if (!unit.equals("") && !unit.equals("null")) {
                    if (base == null || !unit.equals(base.getUnit())) {
                        if (base != null) {
                            // The old base's caches are cleared before it is dropped in favour of
                            // the new unit.
                            base.clearAllCaches(null);
                        }
                        base = new JdbcBase(unit, LogDao.getUserIp(request));
                        // The new base is kept in the session only when su repeats the same unit;
                        // otherwise it serves this request alone and the session keeps its
                        // previous base.
                        if (session != null && su != null && su.equals(unit)) {
                            session.setAttribute("base", base);
                        }
                    }
                }
            }
            if (base != null) {
                // The servlet context is set on every request, including on a base taken from the
                // session.
                base.setServletContext(getServletContext());
                String tid = request.getParameter("tid");
                String bid = request.getParameter("bid");
                String cid = request.getParameter("cid");
                String edcase = request.getParameter("case");
                // Each case returns right after printing, so the fallback message below is never
                // appended to a handler's JSON.
                if (null != edcase) {
                    switch (edcase) {
                        case "uploadcapimage":
                            out.print(uploadCapImage(base, user, tid, request));
                            out.close();
                            return;
                        case "uploadimage":
                            out.print(uploadImage(base, user, tid, request));
                            out.close();
                            return;
                        case "uploadicon":
                            out.print(uploadIcon(base, user, tid, request));
                            out.close();
                            return;
                        case "uploadbillattachement":
                            out.print(uploadBillAttachement(base, user, tid, bid, request, cid));
                            out.close();
                            return;
                        case "uploadbillfieldimage":
                            out.print(uploadBillFieldImage(base, user, tid, bid, request, cid));
                            out.close();
                            return;
                        case "uploadbillfieldatt":
                            out.print(uploadBillFieldAtt(base, user, tid, bid, request, cid));
                            out.close();
                            return;
                        case "clonebillfieldimage":
                            out.print(cloneBillFieldImage(base, user, tid, bid, request));
                            out.close();
                            return;
                        case "uploadfieldsignimage":
                            out.print(uploadBillFieldSignImage(base, user, tid, bid, request, cid));
                            out.close();
                            return;
                        case "uploadcomponent":
                            out.print(uploadComponent(base, user, request));
                            out.close();
                            return;
                        default:
                            break;
                    }
                }
            }
            out.print("{\"msg\":\"无可用信息！\"}");
            out.close();
        } catch (Exception ex) {
            // Exception text is sent back as msg. indexOf > 0 is enough to find "maximum
            // permitted" because toString begins with the exception class name, so a match is
            // never at index 0; such failures get a fixed size message instead of the raw text.
            String err = ex.toString();
            if (err.indexOf("maximum permitted") > 0) {
                out.print("{\"msg\":\"超过限定尺寸了！\"}");
            } else {
                out.print("{\"msg\":\"" + err + "\"}");
            }
        }
    }

    // Needs import authority on the model. Only the first multipart item is read; if it is a form
    // field, or there are no items, the no-component message is returned.
    private String uploadComponent(JdbcBase base, User user, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityImportName())) {
            throw new Exception("没有模板导入权限！");
        }
        ServletFileUpload upload = InfoUtils.getServletFileUpload(base, -1);
        List<FileItem> formItems = upload.parseRequest(request);
        if (formItems != null && !formItems.isEmpty()) {
            FileItem item = formItems.get(0);
            if (!item.isFormField()) {
                // The item's bytes are read into memory and decoded as UTF-8 before parsing.
                byte[] bytes = new byte[item.getInputStream().available()];
                item.getInputStream().read(bytes);
                String comstr = new String(bytes, "UTF-8");
                String headmark = "COMEXPORTHEAD";
                String contmark = "COMEXPORTCONTENT";
                // The text is a run of records, each made of COMEXPORTHEAD, a JSON header,
                // COMEXPORTCONTENT, then the content. Example:
                // COMEXPORTHEAD{...,"length":3}COMEXPORTCONTENTabcCOMEXPORTHEAD... yields content
                // "abc" and keeps the text from the second head marker on. The loop stops when no
                // head marker remains or the content marker is missing or at index 0.
                while (!comstr.isEmpty()) {
                    int begin = comstr.indexOf(headmark);
                    if (begin < 0) {
                        break;
                    }
                    int loc = comstr.indexOf(contmark);
                    if (loc < 1) {
                        break;
                    }
                    // The header is the text between the two markers. name, id and mark are read
                    // without a presence check, while dir and length default to "" and 0.
                    JSONObject jo = JSONObject.fromObject(comstr.substring(begin + headmark.length(), loc));
                    String name = jo.getString("name");
                    String searchid = jo.getString("id");
                    String mark = jo.getString("mark");
                    String restype = jo.containsKey("dir") ? jo.getString("dir") : "";
                    int clen = jo.containsKey("length") ? jo.getInt("length") : 0;
                    String type = "模板组件";
                    String content;
                    // With a positive length, exactly that many characters (not bytes) form the
                    // content, and parsing resumes right after them. Without a length, the rest of
                    // the text is one content and the loop ends.
                    if (clen > 0) {
                        content = comstr.substring(loc + contmark.length(), loc + contmark.length() + clen);
                        comstr = comstr.substring(loc + contmark.length() + clen);
                    } else {
                        content = comstr.substring(loc + contmark.length());
                        comstr = "";
                    }
                    // If a version with this id already exists, the import becomes a copy. The
                    // name gets a trailing "-" and a fresh id from SysDao.getUUID12 replaces every
                    // occurrence of the old id in the content; replaceAll reads the old id as a
                    // regular expression.
                    Svn svn = SvnDao.findLastOne(base, searchid, type);
                    if (svn != null) {
                        name = name + "-";
                        String newid = SysDao.getUUID12("com");
                        content = content.replaceAll(searchid, newid);
                        searchid = newid;
                    }
                    // addVersion runs before add, and deleteOldVersion runs last with the new
                    // record's version bound.
                    svn = new Svn(0, name, type, content, user.getName(), searchid, 0, mark);
                    SvnDao.addVersion(base, searchid, type);
                    svn.setRestype(restype);
                    SvnDao.add(base, svn);
                    SvnDao.deleteOldVersion(base, svn.getVersionUbound(), searchid);
                    LogDao.add(base, "导入组件:" + name + "[" + searchid + "]", myString.logDevelopeType());
                }
                // Success is reported even when the text held no record at all.
                return "{\"msg\":\"ok\",\"text\":\"导入完毕！\"}";
            }
        }
        return "{\"msg\":\"没有可导入的组件文件！\"}";
    }

    // Stores a screenshot sent as a base64 JPEG data URL in the data parameter under
    // unit/image/<user>/. Needs edit authority on the tree node's name.
    String uploadCapImage(JdbcBase base, User user, String tid, HttpServletRequest request) throws Exception {
        GETabletree getb = GETabletreeDao.findNoInit(base, tid);
        if (!user.havePermit(base, getb.getName(), myString.authorityEditName())) {
            return "{\"msg\":\"无权限！\"}";
        }
        String data = request.getParameter("data");
        // The prefix is cut by its length, not matched, so data must begin with exactly
        // data:image/jpeg;base64, for the remaining text to decode.
        byte[] k = Base64.getDecoder().decode(data.substring("data:image/jpeg;base64,".length()));
        InputStream is = new ByteArrayInputStream(k);
        String prefilepath = base.getFileuploaddir();
        String fixfilepath = base.getUnit() + "/image/" + user.getName() + "/";
        File uploadDir = new File(prefilepath + "/" + fixfilepath);
        if (!uploadDir.exists()) {
            uploadDir.mkdir();
        }
        // new File(...).getName() keeps only the last name segment. The final name is the next
        // file id, the generated id, then .jpg; for example, with a highest stored id of 41 it
        // becomes 42.<id>.jpg.
        String fileName = new File(SysDao.getUUID12("")).getName();
        int imax = FileDao.findMaxId(base).getId() + 1;
        fileName = imax + "." + fileName + ".jpg";
        File uploadFile = new File(prefilepath + "/" + fixfilepath + fileName);
        // There is no retry here, unlike the field handlers: an existing file ends the request
        // with make file false.
        if (uploadFile.exists()) {
            return "{\"msg\":\"make file false\"}";
        }
        String iid = SysDao.getUUID32();
        FileUtils.copyInputStreamToFile(is, uploadFile);
        String webpath = base.getFilewebdir() + "/" + fixfilepath + fileName;
        // The recorded size is data.length(), the length of the encoded text. Category "0" and pid
        // -1 are fixed, and the new iid is also returned in the image JSON.
        saveFileInfo(base, webpath, fixfilepath + fileName, fileName, data.length() + "", -1, "0", iid, "图片", user.getName());
        LogDao.add(base, "截图上传：" + fileName, "upload");
        String image = "{\"name\":\"" + fileName + "\",\"webpath\":\"" + webpath + "\",\"iid\":\"" + iid + "\"}";
        return "{\"msg\":\"ok\",\"image\":" + image + "}";
    }

    // The tid "nav" skips the model edit check and caps each file at 200000 bytes. Any other tid
    // needs model edit authority and uses the unit's configured maximum. tid must not be null,
    // since equals is called on it.
    String uploadIcon(JdbcBase base, User user, String tid, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName()) && !tid.equals("nav")) {
            return "{\"msg\":\"无权限！\"}";
        }
        ServletFileUpload upload = InfoUtils.getServletFileUpload(base, -1);
        if (tid.equals("nav")) {
            // setFileSizeMax is applied to the parser returned by getServletFileUpload, so this
            // per-file limit is the one in force for the parse below.
            upload.setFileSizeMax(200000);
        } else {
            upload.setFileSizeMax(base.getFilemaxsize());
        }
        String prefiledir = base.getFileuploaddir();
        String fixfilepath = base.getUnit() + "/icon/";
        File uploadDir = new File(prefiledir + "/" + fixfilepath);
        if (!uploadDir.exists()) {
            uploadDir.mkdir();
        }
        List<FileItem> formItems = upload.parseRequest(request);
        if (formItems != null && !formItems.isEmpty()) {
            FileItem item = formItems.get(0);
            if (!item.isFormField()) {
                // Spaces become underscores, and the name is checked with
                // dordevio.oa.File.isExecutable before any bytes are written.
                String itname = item.getName().replaceAll(" ", "_");
                if (dordevio.oa.File.isExecutable(itname)) {
                    return "{\"msg\":\"此类型附件被禁止！\"}";
                }
                // Only the last segment of the browser's file name is kept, prefixed with the next
                // file id; for example, logo.png becomes 42.logo.png.
                String fileName = new File(itname).getName();
                int imax = FileDao.findMaxId(base).getId() + 1;
                fileName = imax + "." + fileName;
                File uploadFile = new File(prefiledir + "/" + fixfilepath + fileName);
                if (uploadFile.exists()) {
                    return "{\"msg\":\"make file false\"}";
                }
                FileUtils.copyInputStreamToFile(item.getInputStream(), uploadFile);
                String webpath = base.getFilewebdir() + "/" + fixfilepath + fileName;
                // Recorded with the attachment type label and with category and objid both "0";
                // the reply carries only the web path.
                saveFileInfo(base, webpath, fixfilepath + fileName, fileName, item.getSize() + "", -1, "0", "0", "附件", user.getName());
                LogDao.add(base, "上传图标：" + fileName, "upload");
                return "{\"msg\":\"ok\",\"iconpath\":\"" + webpath + "\"}";
            }
        }
        return "{\"msg\":\"false\"}";
    }

    // Saves an image drawn on the client, sent as a data URL in the image parameter, into a bill
    // field. It runs the same permission, cnc and lock checks as uploadBillFieldImage, but needs
    // no multipart parsing.
    String uploadBillFieldSignImage(JdbcBase base, User user, String tid, String bid, HttpServletRequest request, String cid) throws Exception {
        GETabletree getb = GETabletreeDao.findAndInit(base, tid, myString.authorityEditName(), user);
        String pid = getb.getParentid();
        GETabletree pgetb = null;
        String apptoken = request.getParameter("apptoken");
        String appvid = request.getParameter("appvid");
        // When the table has a parent, edit permission is checked on the parent table instead, and
        // not checked here at all when the parent's type is the directory label. apptoken and
        // appvid are passed on to base.havePermit.
        if (pid != null && !pid.equals("")) {
            pgetb = GETabletreeDao.findAndInit(base, getb.getParentid(), myString.authorityEditName(), user);
            if (pgetb != null && !pgetb.getType().equals("目录")) {
                if (!base.havePermit(user, pgetb, myString.authorityEditName(), apptoken, appvid)) {
                    return "{\"msg\":\"无权限！\"}";
                }
            }
        } else if (!base.havePermit(user, getb, myString.authorityEditName(), apptoken, appvid)) {
            return "{\"msg\":\"无权限！\"}";
        }
        String fid = request.getParameter("fid");
        String cnc = request.getParameter("cnc");
        // cnc must equal the value getb.getCNC gives for field fid; any other value gets the
        // permission error.
        if (!cnc.equals(getb.getCNC(fid))) {
            return "{\"msg\":\"无权限！\"}";
        }
        // With a bill id, the lock that counts is the parent bill's when the table has a
        // non-directory parent, and otherwise the bill's own. The two messages differ only by a
        // doubled exclamation mark.
        if (bid != null && !bid.equals("")) {
            GEBill gbill = GEBillDao.getBillByid(base, getb, bid, user);
            if (gbill != null && pgetb != null && !pgetb.getType().equals("目录")) {
                GEBill pgbill = GEBillDao.getBillByid(base, pgetb, gbill.getParentid(), user);
                if (pgbill != null && pgbill.isLocked()) {
                    return "{\"msg\":\"数据已经锁定，不能修改！！\"}";
                }
            } else if (gbill != null) {
                if (gbill.isLocked()) {
                    return "{\"msg\":\"数据已经锁定，不能修改！\"}";
                }
            }
        }
        // iid, fn and webpath describe the file now in the field, and all three must be non-empty
        // for it to be replaced. fid is read again as fdbn, the field that updateFieldVal writes.
        String oldiid = request.getParameter("iid");
        String oldfname = request.getParameter("fn");
        String oldwebpath = request.getParameter("webpath");
        String fdbn = request.getParameter("fid");
        String data = request.getParameter("image");
        if (data == null) {
            return "{\"msg\":\"数据异常，请重试！\"}";
        }
        // The limit is compared with the encoded data-URL length, which is about a third larger
        // than the decoded image bytes.
        if (data.length() > getb.getAttachementlimit()) {
            return "{\"msg\":\"数据长度超标！\"}";
        }
        String[] ss;
        // Only the text after the first comma is decoded, that is, the base64 part of a value such
        // as data:image/png;base64,....
        byte[] k = Base64.getDecoder().decode(data.split(",")[1]);
        InputStream is = new ByteArrayInputStream(k);
        String prefilepath = base.getFileuploaddir();
        String filepath = "";
        // A null user is stored as anonymous and gets an anonymous folder.
        String username = (user == null ? "anonymous" : user.getName());
        String fixfilepath = base.getUnit() + "/image/" + username + "/";
        if (!oldiid.equals("") && !oldfname.equals("") && !oldwebpath.equals("")) {
            String webpath = oldwebpath;
            String fileName = oldfname;
            // The old file's disk path is rebuilt from its web path without the last segment,
            // skipping a first segment equal to the default upload directory name. For example,
            // upload/unitA/image/bob/x.png gives unitA/image/bob/, and the file name comes from
            // fn.
            ss = webpath.split("/");
            for (int i = 0; i < ss.length - 1; i++) {
                if (i == 0 && ss[i].equals(base.getDefaultFileuploaddir())) {
                    continue;
                }
                filepath += ss[i] + "/";
            }
            File oldFile = new File(prefilepath + "/" + filepath + fileName);
            // isOwnOrFieldFile decides whether the old file may be deleted. If it refuses, the old
            // file stays and the upload still proceeds.
            if (isOwnOrFieldFile(base, tid, prefilepath + "/" + fixfilepath, oldFile, oldiid, oldfname, oldwebpath)) {
                oldFile.delete();
            }
        }
        filepath = prefilepath + "/" + fixfilepath;
        String fileName = SysDao.getUUID32() + ".png";
        String tfileName;
        int imax = FileDao.findMaxId(base).getId();
        File tmpFile;
        List<dordevio.oa.File> files;
        // Counts up from the highest file id until the name is free both on disk and in the file
        // table. For example, with a maximum of 41, 42.<uuid>.png is tried first, then
        // 43.<uuid>.png if that one is taken.
        while (true) {
            imax++;
            tfileName = imax + "." + fileName;
            tmpFile = new File(filepath + tfileName);
            files = FileDao.findByFilename(base, tfileName);
            if (!tmpFile.exists() && files == null) {
                break;
            }
        }
        fileName = tfileName;
        String webpath = base.getFilewebdir() + "/" + fixfilepath + fileName;
        File uploadDir = new File(filepath);
        if (!uploadDir.exists()) {
            uploadDir.mkdir();
        }
        File uploadFile = new File(filepath + fileName);
        FileUtils.copyInputStreamToFile(is, uploadFile);
        String iid = SysDao.getUUID32();
        // When the new name equals the old one, the old iid is kept, and a record is added only if
        // none exists for that iid and name. Otherwise the file gets a fresh iid and a new record.
        if (fileName.equals(oldfname)) {
            iid = oldiid;
            if (FileDao.findByOidfilename(base, oldiid, oldfname) == null) {
                saveFileInfo(base, webpath, fixfilepath + fileName, fileName, k.length + "", -1, tid, iid, "图片", username);
            }
            LogDao.add(base, "更新[" + getb.getName() + "][" + getb.getFieldName(fid) + "]字段图片：" + fileName, "upload");
        } else {
            saveFileInfo(base, webpath, fixfilepath + fileName, fileName, k.length + "", -1, tid, iid, "图片", username);
            LogDao.add(base, "上传字段图片：" + fileName, "upload");
        }
        String image = "{\"name\":\"" + fileName + "\",\"webpath\":\"" + webpath + "\",\"iid\":\"" + iid + "\"}";
        // The field value is updated only for an existing bill with a field name; with no bid,
        // only the JSON is returned.
        if (bid != null && !bid.equals("")) {
            if (fdbn != null) {
                GEBillDao.updateFieldVal(base, getb, bid, fdbn, image, user);
            }
        }
        return "{\"msg\":\"ok\",\"image\":" + image + "}";
    }

    // Multipart form of the field image upload, with the same permission, cnc and lock checks as
    // uploadBillFieldSignImage. The stored file is then shrunk toward the table's attachment
    // limit.
    String uploadBillFieldImage(JdbcBase base, User user, String tid, String bid, HttpServletRequest request, String cid) throws Exception {
        GETabletree getb = GETabletreeDao.findAndInit(base, tid, myString.authorityEditName(), user);
        String pid = getb.getParentid();
        GETabletree pgetb = null;
        String apptoken = request.getParameter("apptoken");
        String appvid = request.getParameter("appvid");
        if (pid != null && !pid.equals("")) {
            pgetb = GETabletreeDao.findAndInit(base, getb.getParentid(), myString.authorityEditName(), user);
            if (pgetb != null && !pgetb.getType().equals("目录")) {
                if (!base.havePermit(user, pgetb, myString.authorityEditName(), apptoken, appvid)) {
                    return "{\"msg\":\"无权限！\"}";
                }
            }
        } else if (!base.havePermit(user, getb, myString.authorityEditName(), apptoken, appvid)) {
            return "{\"msg\":\"无权限！\"}";
        }
        String fid = request.getParameter("fid");
        String cnc = request.getParameter("cnc");
        if (!cnc.equals(getb.getCNC(fid))) {
            return "{\"msg\":\"无权限！\"}";
        }
        if (bid != null && !bid.equals("")) {
            GEBill gbill = GEBillDao.getBillByid(base, getb, bid, user);
            if (gbill != null && pgetb != null && !pgetb.getType().equals("目录")) {
                GEBill pgbill = GEBillDao.getBillByid(base, pgetb, gbill.getParentid(), user);
                if (pgbill != null && pgbill.isLocked()) {
                    return "{\"msg\":\"数据已经锁定，不能修改！！\"}";
                }
            } else if (gbill != null) {
                if (gbill.isLocked()) {
                    return "{\"msg\":\"数据已经锁定，不能修改！\"}";
                }
            }
        }
        String oldiid = request.getParameter("iid");
        String oldfname = request.getParameter("fn");
        String oldwebpath = request.getParameter("webpath");
        String fdbn = request.getParameter("fid");
        // getServletFileUpload gets ten times the attachment limit here, while imageCompress below
        // shrinks any file larger than the plain limit.
        ServletFileUpload upload = InfoUtils.getServletFileUpload(base, 10 * getb.getAttachementlimit());
        List<FileItem> formItems = upload.parseRequest(request);
        if (formItems != null && !formItems.isEmpty()) {
            FileItem item = formItems.get(0);
            if (!item.isFormField()) {
                String itname = item.getName().replaceAll(" ", "_");
                if (dordevio.oa.File.isExecutable(itname)) {
                    return "{\"msg\":\"此类型附件被禁止！\"}";
                }
                String[] ss;
                String filepath = "";
                String username = (user == null ? "anonymous" : user.getName());
                String prefilepath = base.getFileuploaddir();
                String fixfilepath = base.getUnit() + "/image/" + username + "/";
                if (!oldiid.equals("") && !oldfname.equals("") && !oldwebpath.equals("")) {
                    String webpath = oldwebpath;
                    String fileName = oldfname;
                    ss = webpath.split("/");
                    for (int i = 0; i < ss.length - 1; i++) {
                        if (i == 0 && ss[i].equals(base.getDefaultFileuploaddir())) {
                            continue;
                        }
                        filepath += ss[i] + "/";
                    }
                    File oldFile = new File(prefilepath + "/" + filepath + fileName);
                    if (isOwnOrFieldFile(base, tid, prefilepath + "/" + fixfilepath, oldFile, oldiid, oldfname, oldwebpath)) {
                        oldFile.delete();
                    }
                }
                filepath = prefilepath + "/" + fixfilepath;
                // The free-name search below works like the one in uploadBillFieldSignImage but
                // keeps the client's file name; for example, photo.jpg becomes 42.photo.jpg.
                String fileName = new File(itname).getName();
                String tfileName;
                int imax = FileDao.findMaxId(base).getId();
                File tmpFile;
                List<dordevio.oa.File> files;
                while (true) {
                    imax++;
                    tfileName = imax + "." + fileName;
                    tmpFile = new File(filepath + tfileName);
                    files = FileDao.findByFilename(base, tfileName);
                    if (!tmpFile.exists() && files == null) {
                        break;
                    }
                }
                fileName = tfileName;
                String webpath = base.getFilewebdir() + "/" + fixfilepath + fileName;
                File uploadDir = new File(filepath);
                if (!uploadDir.exists()) {
                    uploadDir.mkdir();
                }
                String dstfilename = filepath + fileName;
                File uploadFile = new File(dstfilename);
                FileUtils.copyInputStreamToFile(item.getInputStream(), uploadFile);
                // The scaled image overwrites the uploaded file in place, using the file extension
                // as the ImageIO format name. A false result, for example when ImageIO cannot read
                // the image data, deletes the file and returns false before any record is saved.
                if (!imageCompress(item.getSize(), getb.getAttachementlimit(), dstfilename, dstfilename, dordevio.oa.File.getExtensionName(fileName))) {
                    uploadFile.delete();
                    return "{\"msg\":\"false\"}";
                }
                String iid = SysDao.getUUID32();
                if (fileName.equals(oldfname)) {
                    iid = oldiid;
                    if (FileDao.findByOidfilename(base, oldiid, oldfname) == null) {
                        saveFileInfo(base, webpath, fixfilepath + fileName, fileName, item.getSize() + "", -1, tid, iid, "图片", username);
                    }
                    LogDao.add(base, "更新[" + getb.getName() + "][" + getb.getFieldName(fid) + "]字段图片：" + fileName, "upload");
                } else {
                    saveFileInfo(base, webpath, fixfilepath + fileName, fileName, item.getSize() + "", -1, tid, iid, "图片", username);
                    LogDao.add(base, "上传字段图片：" + fileName, "upload");
                }
                String image = "{\"name\":\"" + fileName + "\",\"webpath\":\"" + webpath + "\",\"iid\":\"" + iid + "\"}";
                if (bid != null && !bid.equals("")) {
                    if (fdbn != null) {
                        GEBillDao.updateFieldVal(base, getb, bid, fdbn, image, user);
                    }
                }
                return "{\"msg\":\"ok\",\"image\":" + image + "}";
            }
        }
        return "{\"msg\":\"false\"}";
    }

    // Attachment counterpart of uploadBillFieldImage, with the same checks. Files go to
    // unit/atts/<user>/ under the attachment type label with no scaling, and the parser gets the
    // attachment limit itself.
    String uploadBillFieldAtt(JdbcBase base, User user, String tid, String bid, HttpServletRequest request, String cid) throws Exception {
        GETabletree getb = GETabletreeDao.findAndInit(base, tid, myString.authorityEditName(), user);
        String pid = getb.getParentid();
        GETabletree pgetb = null;
        String apptoken = request.getParameter("apptoken");
        String appvid = request.getParameter("appvid");
        if (pid != null && !pid.equals("")) {
            pgetb = GETabletreeDao.findAndInit(base, getb.getParentid(), myString.authorityEditName(), user);
            if (pgetb != null && !pgetb.getType().equals("目录")) {
                if (!base.havePermit(user, pgetb, myString.authorityEditName(), apptoken, appvid)) {
                    return "{\"msg\":\"无权限！\"}";
                }
            }
        } else if (!base.havePermit(user, getb, myString.authorityEditName(), apptoken, appvid)) {
            return "{\"msg\":\"无权限！\"}";
        }
        String fid = request.getParameter("fid");
        String cnc = request.getParameter("cnc");
        if (!cnc.equals(getb.getCNC(fid))) {
            return "{\"msg\":\"无权限！\"}";
        }
        if (bid != null && !bid.equals("")) {
            GEBill gbill = GEBillDao.getBillByid(base, getb, bid, user);
            if (gbill != null && pgetb != null && !pgetb.getType().equals("目录")) {
                GEBill pgbill = GEBillDao.getBillByid(base, pgetb, gbill.getParentid(), user);
                if (pgbill != null && pgbill.isLocked()) {
                    return "{\"msg\":\"数据已经锁定，不能修改！！\"}";
                }
            } else if (gbill != null) {
                if (gbill.isLocked()) {
                    return "{\"msg\":\"数据已经锁定，不能修改！\"}";
                }
            }
        }
        String oldiid = request.getParameter("iid");
        String oldfname = request.getParameter("fn");
        String oldwebpath = request.getParameter("webpath");
        String fdbn = request.getParameter("fid");
        ServletFileUpload upload = InfoUtils.getServletFileUpload(base, getb.getAttachementlimit());
        List<FileItem> formItems = upload.parseRequest(request);
        if (formItems != null && !formItems.isEmpty()) {
            FileItem item = formItems.get(0);
            if (!item.isFormField()) {
                String itname = item.getName().replaceAll(" ", "_");
                if (dordevio.oa.File.isExecutable(itname)) {
                    return "{\"msg\":\"此类型附件被禁止！\"}";
                }
                String filepath = "";
                String[] ss;
                String username = (user == null ? "anonymous" : user.getName());
                String prefilepath = base.getFileuploaddir();
                String fixfilepath = base.getUnit() + "/atts/" + username + "/";
                // The old attachment is located and gated for deletion exactly as in the image
                // handlers, but relative to the atts folder.
                if (!oldiid.equals("") && !oldfname.equals("") && !oldwebpath.equals("")) {
                    String webpath = oldwebpath;
                    String fileName = oldfname;
                    ss = webpath.split("/");
                    for (int i = 0; i < ss.length - 1; i++) {
                        if (i == 0 && ss[i].equals(base.getDefaultFileuploaddir())) {
                            continue;
                        }
                        filepath += ss[i] + "/";
                    }
                    File oldFile = new File(prefilepath + "/" + filepath + fileName);
                    if (isOwnOrFieldFile(base, tid, prefilepath + "/" + fixfilepath, oldFile, oldiid, oldfname, oldwebpath)) {
                        oldFile.delete();
                    }
                }
                filepath = prefilepath + "/" + fixfilepath;
                String fileName = new File(itname).getName();
                String tfileName;
                int imax = FileDao.findMaxId(base).getId();
                File tmpFile;
                List<dordevio.oa.File> files;
                while (true) {
                    imax++;
                    tfileName = imax + "." + fileName;
                    tmpFile = new File(filepath + tfileName);
                    files = FileDao.findByFilename(base, tfileName);
                    if (!tmpFile.exists() && files == null) {
                        break;
                    }
                }
                fileName = tfileName;
                String webpath = base.getFilewebdir() + "/" + fixfilepath + fileName;
                File uploadDir = new File(filepath);
                if (!uploadDir.exists()) {
                    uploadDir.mkdir();
                }
                File uploadFile = new File(filepath + fileName);
                FileUtils.copyInputStreamToFile(item.getInputStream(), uploadFile);
                String iid = SysDao.getUUID32();
                if (fileName.equals(oldfname)) {
                    iid = oldiid;
                    if (FileDao.findByOidfilename(base, oldiid, oldfname) == null) {
                        saveFileInfo(base, webpath, fixfilepath + fileName, fileName, item.getSize() + "", -1, tid, iid, "附件", username);
                    }
                    LogDao.add(base, "更新[" + getb.getName() + "][" + getb.getFieldName(fid) + "]字段附件：" + fileName, "upload");
                } else {
                    saveFileInfo(base, webpath, fixfilepath + fileName, fileName, item.getSize() + "", -1, tid, iid, "附件", username);
                    LogDao.add(base, "上传[" + getb.getName() + "][" + getb.getFieldName(fid) + "]字段附件：" + fileName, "upload");
                }
                // The reply key is att rather than image, and the log names the table and field in
                // both branches.
                String att = "{\"name\":\"" + fileName + "\",\"webpath\":\"" + webpath + "\",\"iid\":\"" + iid + "\"}";
                if (bid != null && !bid.equals("")) {
                    if (fdbn != null) {
                        GEBillDao.updateFieldVal(base, getb, bid, fdbn, att, user);
                    }
                }
                return "{\"msg\":\"ok\",\"att\":" + att + "}";
            }
        }
        return "{\"msg\":\"false\"}";
    }

    // Copies an image already stored in a bill field to a new file in the same folder and records
    // it under this table. It runs the same permission, cnc and lock checks as the other field
    // handlers, but does not write the bill field.
    String cloneBillFieldImage(JdbcBase base, User user, String tid, String bid, HttpServletRequest request) throws Exception {
        GETabletree getb = GETabletreeDao.findAndInit(base, tid, myString.authorityEditName(), user);
        String pid = getb.getParentid();
        GETabletree pgetb = null;
        String apptoken = request.getParameter("apptoken");
        String appvid = request.getParameter("appvid");
        if (pid != null && !pid.equals("")) {
            pgetb = GETabletreeDao.findAndInit(base, getb.getParentid(), myString.authorityEditName(), user);
            if (pgetb != null && !pgetb.getType().equals("目录")) {
                if (!base.havePermit(user, pgetb, myString.authorityEditName(), apptoken, appvid)) {
                    return "{\"msg\":\"无权限！\"}";
                }
            }
        } else if (!base.havePermit(user, getb, myString.authorityEditName(), apptoken, appvid)) {
            return "{\"msg\":\"无权限！\"}";
        }
        String fid = request.getParameter("fid");
        String cnc = request.getParameter("cnc");
        if (!cnc.equals(getb.getCNC(fid))) {
            return "{\"msg\":\"无权限！\"}";
        }
        if (bid != null && !bid.equals("")) {
            GEBill gbill = GEBillDao.getBillByid(base, getb, bid, user);
            if (gbill != null && pgetb != null && !pgetb.getType().equals("目录")) {
                GEBill pgbill = GEBillDao.getBillByid(base, pgetb, gbill.getParentid(), user);
                if (pgbill != null && pgbill.isLocked()) {
                    return "{\"msg\":\"数据已经锁定，不能修改！！\"}";
                }
            } else if (gbill != null) {
                if (gbill.isLocked()) {
                    return "{\"msg\":\"数据已经锁定，不能修改！\"}";
                }
            }
        }
        // Here fn is the field name and is used only in the log text; the source file name is the
        // last segment of webpath.
        String fldname = request.getParameter("fn");
        String oldwebpath = request.getParameter("webpath");
        String prefilepath = base.getFileuploaddir();
        // filepath keeps every folder segment of webpath and becomes the record's file path, while
        // ssfilepath drops a leading default-upload-dir segment and locates the file on disk. For
        // example, upload/unitA/image/bob/42.a.png gives upload/unitA/image/bob/ and
        // unitA/image/bob/.
        String filepath = "";
        String[] ss = oldwebpath.split("/");
        for (int i = 0; i < ss.length - 1; i++) {
            filepath += ss[i] + "/";
        }
        String ssfilepath = "";
        ss = oldwebpath.split("/");
        for (int i = 0; i < ss.length - 1; i++) {
            if (i == 0 && ss[i].equals(base.getDefaultFileuploaddir())) {
                continue;
            }
            ssfilepath += ss[i] + "/";
        }
        String oldfname = ss[ss.length - 1];
        File oldFile = new File(prefilepath + "/" + ssfilepath + oldfname);
        // The resolved source must lie under the upload root, and its length on disk must not
        // exceed the table's attachment limit.
        if (!isInsideDir(prefilepath, oldFile)) {
            return "{\"msg\":\"false\"}";
        }
        if (oldFile.length() > getb.getAttachementlimit()) {
            return "{\"msg\":\"图片大小超过单据限定了！\"}";
        }
        String username = (user == null ? "anonymous" : user.getName());
        // Only the last extension is kept: 42.a.png becomes f<uuid>.png.
        ss = oldfname.split("\\.");
        String newfname = "f" + SysDao.getUUID32() + "." + ss[ss.length - 1];
        File newFile = new File(prefilepath + "/" + ssfilepath + newfname);
        FileUtils.copyFile(oldFile, newFile);
        String iid = SysDao.getUUID32();
        // replace swaps every occurrence of the old file name in the path, not only the last
        // segment.
        String webpath = oldwebpath.replace(oldfname, newfname);
        saveFileInfo(base, webpath, filepath + newfname, newfname, oldFile.length() + "", -1, tid, iid, "图片", username);
        LogDao.add(base, "复制[" + getb.getName() + "][" + fldname + "]字段图片：" + newfname, "edit");
        String image = "{\"name\":\"" + newfname + "\",\"webpath\":\"" + webpath + "\",\"iid\":\"" + iid + "\"}";
        return "{\"msg\":\"ok\",\"image\":" + image + "}";
    }

    // Adds a free attachment to an existing bill. Only edit permission on this table is checked,
    // with no parent, cnc or lock checks. Without a bid, nothing is parsed and the no-bill message
    // is returned.
    String uploadBillAttachement(JdbcBase base, User user, String tid, String bid, HttpServletRequest request, String cid) throws Exception {
        GETabletree getb = GETabletreeDao.findAndInit(base, tid, myString.authorityEditName(), user);
        String apptoken = request.getParameter("apptoken");
        String appvid = request.getParameter("appvid");
        if (!base.havePermit(user, getb, myString.authorityEditName(), apptoken, appvid)) {
            return "{\"msg\":\"无单据权限！\"}";
        }
        String autonnum = "", tfileName;
        String username = (user == null ? "anonymous" : user.getName());
        if (bid != null && !bid.equals("")) {
            ServletFileUpload upload = InfoUtils.getServletFileUpload(base, getb.getAttachementlimit());
            String prefilepath = base.getFileuploaddir();
            String fixfilepath = base.getUnit() + "/atts/" + username + "/";
            File uploadDir = new File(prefilepath + "/" + fixfilepath);
            if (!uploadDir.exists()) {
                uploadDir.mkdir();
            }
            List<FileItem> formItems = upload.parseRequest(request);
            if (formItems != null && !formItems.isEmpty()) {
                FileItem item = formItems.get(0);
                if (!item.isFormField()) {
                    String itname = item.getName().replaceAll(" ", "_");
                    if (dordevio.oa.File.isExecutable(itname)) {
                        return "{\"msg\":\"此类型附件被禁止！\"}";
                    }
                    // The display name and the disk name differ. With auto numbering, the display
                    // name gets the next id not yet used as a name in the file table (the disk is
                    // not checked), so report.pdf is shown as 42.report.pdf.
                    String fileName = new File(itname).getName();
                    String ext = dordevio.oa.File.getExtensionName(fileName);
                    if (!getb.isNotAutonumAttachement()) {
                        int imax = FileDao.findMaxId(base).getId();
                        List<dordevio.oa.File> files;
                        while (true) {
                            imax++;
                            tfileName = imax + "." + fileName;
                            files = FileDao.findByFilename(base, tfileName);
                            if (files == null) {
                                break;
                            }
                        }
                        autonnum = imax + "";
                        fileName = tfileName;
                    }
                    // The disk name is number.uuid.ext, for example 42.<uuid>.pdf. Without auto
                    // numbering, autonnum stays "" and the name starts with a dot: .<uuid>.pdf.
                    String filename = autonnum + "." + SysDao.getUUID32() + "." + ext;
                    File uploadFile = new File(prefilepath + "/" + fixfilepath + filename);
                    FileUtils.copyInputStreamToFile(item.getInputStream(), uploadFile);
                    String webpath = base.getFilewebdir() + "/" + fixfilepath + filename;
                    // The record's objid is the bill id and its category is the table id; the
                    // reply echoes cid.
                    saveFileInfo(base, webpath, fixfilepath + filename, fileName, item.getSize() + "", -1, tid, bid, "附件", username);
                    LogDao.add(base, "上传表单附件：" + fileName, "upload");
                    return "{\"msg\":\"ok\",\"attpath\":\"" + webpath + "\",\"cid\":\"" + cid + "\"}";
                }
            }
            return "{\"msg\":\"false\"}";
        }
        return "{\"msg\":\"无主体单据！\"}";
    }

    // Stores a general image under unit/image/ with no user folder. Edit authority on either the
    // model or this table's name is enough, and the parser gets the table's attachment limit.
    String uploadImage(JdbcBase base, User user, String tid, HttpServletRequest request) throws Exception {
        GETabletree getb = GETabletreeDao.findAndInit(base, tid, myString.authorityEditName(), user);
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())
                && !user.havePermit(base, getb.getName(), myString.authorityEditName())) {
            return "{\"msg\":\"无权限！\"}";
        }
        ServletFileUpload upload = InfoUtils.getServletFileUpload(base, getb.getAttachementlimit());
        String prefilepath = base.getFileuploaddir();
        String fixfilepath = base.getUnit() + "/image/";
        File uploadDir = new File(prefilepath + "/" + fixfilepath);
        if (!uploadDir.exists()) {
            uploadDir.mkdir();
        }
        List<FileItem> formItems = upload.parseRequest(request);
        if (formItems != null && !formItems.isEmpty()) {
            FileItem item = formItems.get(0);
            if (!item.isFormField()) {
                String itname = item.getName().replaceAll(" ", "_");
                if (dordevio.oa.File.isExecutable(itname)) {
                    return "{\"msg\":\"此类型附件被禁止！\"}";
                }
                String fileName = new File(itname).getName();
                // As in uploadIcon, only the next file id is tried, and an existing file ends the
                // request instead of looping.
                int imax = FileDao.findMaxId(base).getId() + 1;
                fileName = imax + "." + fileName;
                File uploadFile = new File(prefilepath + "/" + fixfilepath + fileName);
                if (uploadFile.exists()) {
                    return "{\"msg\":\"make file false\"}";
                }
                FileUtils.copyInputStreamToFile(item.getInputStream(), uploadFile);
                String webpath = base.getFilewebdir() + "/" + fixfilepath + fileName;
                // Recorded under the attachment type label with category and objid "0", the same
                // as uploadIcon.
                saveFileInfo(base, webpath, fixfilepath + fileName, fileName, item.getSize() + "", -1, "0", "0", "附件", user.getName());
                LogDao.add(base, "上传图片：" + fileName, "upload");
                return "{\"msg\":\"ok\",\"imagepath\":\"" + webpath + "\"}";
            }
        }
        return "{\"msg\":\"false\"}";
    }

    // Compares canonical paths, which resolve . and .. segments and symbolic links, so the file
    // need not exist. A trailing separator is forced on the root so that a sibling such as
    // /data/upload2 does not count as inside /data/upload. The root directory itself is not
    // counted as inside.
    private static boolean isInsideDir(String dir, File file) throws IOException {
        String root = new File(dir + "/").getCanonicalPath();
        if (!root.endsWith(File.separator)) {
            root += File.separator;
        }
        return file.getCanonicalPath().startsWith(root);
    }

    // 本人上传目录下的文件，或登记在本模板字段下的文件，才能被替换删除
    private static boolean isOwnOrFieldFile(JdbcBase base, String tid, String owndir, File file, String iid, String fname, String webpath) throws Exception {
        // A file under the caller's own folder is accepted without a database lookup.
        if (isInsideDir(owndir, file)) {
            return true;
        }
        // Otherwise the record found by iid and file name must belong to this table (its category
        // id) and carry the same webpath the client sent, and the file must still resolve under
        // the upload root.
        dordevio.oa.File rec = FileDao.findByOidfilename(base, iid, fname);
        return rec != null && tid.equals(rec.getCategoryid()) && webpath.equals(rec.getWebpath())
                && isInsideDir(base.getFileuploaddir(), file);
    }

    // Builds a file record stamped with the current time, using id 0, and stores it with
    // FileDao.add. Callers pass the web path, the path relative to the upload root, and the
    // display name, in that order.
    private void saveFileInfo(JdbcBase base, String webPath, String filePath,
            String fileName, String fileSize, int pid,
            String categoryid, String objid, String type, String username) throws Exception {
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        dordevio.oa.File file = new dordevio.oa.File(0, pid, categoryid, objid, type, fileName, webPath, filePath, username, date);
        FileDao.add(base, file);
    }

    // Divides both dimensions by smallSize and truncates, redraws the image at that size into an
    // RGB buffer, so transparency is not kept, and writes it with ImageIO in the given format. For
    // example, 4000x3000 with smallSize 2 becomes 2000x1500. Returns false when ImageIO finds no
    // reader for the file.
    public static boolean imageGenerateSmall(String oidPath, String newPath, String imagetype, double smallSize) throws Exception {
        File bigFile = new File(oidPath);
        Image image;
        image = ImageIO.read(bigFile);
        if (image == null) {
            return false;
        }
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        int widthSmall = (int) (width / smallSize);
        int heightSmall = (int) (height / smallSize);
        BufferedImage buffi = new BufferedImage(widthSmall, heightSmall, BufferedImage.TYPE_INT_RGB);
        Graphics g = buffi.getGraphics();
        g.drawImage(image, 0, 0, widthSmall, heightSmall, null);
        g.dispose();
        ImageIO.write(buffi, imagetype, new File(newPath));
        return true;
    }

    // Files at or under the limit are left untouched and count as success. Otherwise the size
    // ratio is rounded up, and its square root, rounded up, divides each side. For example,
    // 2500000 bytes against a 1000000 limit gives a ratio of 3, sqrt 1.73, so a divisor of 2 and
    // about a quarter of the pixels.
    public static boolean imageCompress(long fileSize, long limitSize, String oidPath, String newPath, String imagetype) throws Exception {
        boolean rs = true;
        if (fileSize > limitSize) {
            int smallSize = (int) (fileSize % limitSize == 0L ? fileSize / limitSize : fileSize / limitSize + 1);
            double size = Math.ceil(Math.sqrt(smallSize));
            rs = imageGenerateSmall(oidPath, newPath, imagetype, size);
        }
        return rs;
    }

    // Anything processRequest throws outside its own try, such as from getResponse writer or
    // session lookup, is only logged at SEVERE, and no reply body is written.
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (Exception ex) {
            Logger.getLogger(FileUpload.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    // Identical to doGet, so no handler depends on the HTTP method.
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (Exception ex) {
            Logger.getLogger(FileUpload.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
