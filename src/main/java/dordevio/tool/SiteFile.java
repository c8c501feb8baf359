/*
 * Serves one servlet endpoint that lets an administrator or developer browse, read, edit, upload,
 * create and delete files under the unit's mysites directory. processRequest reads the JdbcBase
 * and User from the existing session, checks the role, and dispatches on the model parameter to
 * one handler, printing that handler's string result. Each handler that takes a client path builds
 * the location through getMysitesDir and siteFile, so a path resolving outside that directory
 * raises an IOException before any disk access. The tile and tree handlers return hand-built JSON
 * listings with an icon for each entry, and changes are recorded through LogDao.
 */
package dordevio.tool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.LogDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.oa.User;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;

/**
 *
 * 站点文件访问
 */
@WebServlet(name = "SiteFile", urlPatterns = {"/SiteFile"})
public class SiteFile extends HttpServlet {

    /**
     * Processes requests for both HTTP <code>GET</code> and
     * <code>POST</code> methods.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, Exception {
        response.setContentType("text/html;charset=UTF-8");
        // getSession(false) never creates a session, so a request without one leaves user and base
        // null and gets an empty response.
        HttpSession session = request.getSession(false);
        User user = null;
        JdbcBase base = null;
        if (session != null) {
            user = (User) session.getAttribute("user");
            base = (JdbcBase) session.getAttribute("base");
        }
        PrintWriter out = response.getWriter();
        try {
            if (base != null) {
                // Only administrators or developers who are not guests pass this check; anyone
                // else also receives an empty body.
                if (user != null && (user.isAdministrator(base) || user.isDeveloper(base))
                        && !user.isGuest()) {
                    base.setServletContext(getServletContext());
                    String fpath = request.getParameter("path");
                    String model = request.getParameter("model");
                    // A missing model parameter makes this switch throw NullPointerException,
                    // which the catch below prints; an unknown value prints nothing.
                    switch (model) {
                        case "getfile":
                            out.print(getFile(base, fpath));
                            break;
                        case "savefile":
                            out.print(saveFile(base, fpath, request));
                            break;
                        case "uploadfile":
                            out.print(uploadFile(base, fpath, request));
                            break;
                        case "mkdir":
                            out.print(addFloder(base, fpath, request));
                            break;
                        case "delfile":
                            out.print(delFile(base, fpath, request));
                            break;
                        case "tile":
                            out.print(getTileModelData(base, user, fpath));
                            break;
                        case "tree":
                            out.print(getTreeModelData(base, user));
                            break;
                    }
                }
            }
        } catch (Exception ex) {
            // Handler errors, including rejected paths from siteFile, reach the client as the
            // exception's toString text rather than as an HTTP error status.
            out.print(ex.toString());
        } finally {
            out.close();
        }
    }

    private String getMysitesDir(JdbcBase base) throws Exception {
        String prefiledir = base.getFileuploaddir();
        // The trailing slash lets siteFile append a client path directly; for example unit u1
        // under /data gives /data/u1/mysites/.
        return prefiledir + "/" + base.getUnit() + "/mysites/";
    }

    // Resolves sub against dir and compares canonical forms, so .. segments and symbolic links are
    // resolved first; with dir /d/u1/mysites/ and sub /../x the canonical path is /d/u1/x and the
    // call throws. Path.startsWith compares whole name elements, so a sibling such as mysites2
    // does not count as inside mysites. The non-canonical file is what gets returned.
    private File siteFile(String dir, String sub) throws Exception {
        File file = new File(dir + sub);
        if (!file.getCanonicalFile().toPath().startsWith(new File(dir).getCanonicalFile().toPath())) {
            throw new IOException("路径超出站点目录: " + sub);
        }
        return file;
    }

    /**
     * 上传站点文件
     *
     * @param base
     * @param fpath
     * @param request
     * @return
     * @throws Exception
     */
    public String uploadFile(JdbcBase base, String fpath, HttpServletRequest request) throws Exception {
        // The value 5000000 is the limit handed to the upload helper.
        ServletFileUpload upload = InfoUtils.getServletFileUpload(base, 5000000);
        //获取文件需要上传到的路径
        String path = getMysitesDir(base);
        List<FileItem> formItems = upload.parseRequest(request);
        if (formItems != null && !formItems.isEmpty()) {
            // 迭代表单数据
            for (FileItem item : formItems) {
                // 处理不在表单中的字段
                if (!item.isFormField() && !isExecutable(item.getName())) {
                    //移除文件路径中(可能包含)的非法字符
                    String fileName = new File(item.getName()).getName();
                    // copyInputStreamToFile creates missing parent folders and overwrites an
                    // existing file at the checked location.
                    File file = siteFile(path, fpath + "/" + fileName);
                    FileUtils.copyInputStreamToFile(item.getInputStream(), file);
                    LogDao.add(base, "上传站点文件:" + fpath + "/" + file.getName(), "upload");
                }
            }
        }
        return "ok";
    }

    /**
     * 删除站点文件
     *
     * @param base
     * @param fpath
     * @param request
     * @return
     * @throws Exception
     */
    public String delFile(JdbcBase base, String fpath, HttpServletRequest request) throws Exception {
        String path = getMysitesDir(base);
        File file = siteFile(path, fpath);
        // File.delete removes a plain file or an empty folder; a non-empty folder or a missing
        // path makes it return false, which becomes an IOException so the client sees the failure.
        if (!file.delete()) {
            throw new IOException("删除站点文件失败: " + fpath);
        }
        LogDao.add(base, "删除站点文件:" + fpath, "delete");
        return "ok";
    }

    /**
     * 增加站点文件夹
     *
     * @param base
     * @param fpath 选择范围节点路径
     * @param request
     * @return
     * @throws Exception
     */
    public String addFloder(JdbcBase base, String fpath, HttpServletRequest request) throws Exception {
        String name = request.getParameter("name");
        String path = getMysitesDir(base);
        // A missing name parameter becomes the literal text null in the path. mkdir creates one
        // level only, so the folder named by fpath must already exist.
        File floder = siteFile(path, fpath + "/" + name);
        // An existing entry is left as it is and nothing is logged, but the reply is still ok.
        if (!floder.exists()) {
            floder.mkdir();
            LogDao.add(base, "增加站点文件夹:" + fpath + "/" + name, "add");
        }
        return "ok";
    }

    /**
     * 保存站点文件修改信息
     *
     * @param base
     * @param fpath
     * @param request
     * @return
     * @throws Exception
     */
    public String saveFile(JdbcBase base, String fpath, HttpServletRequest request) throws Exception {
        // Writer.append writes the text null when this parameter is absent.
        String content = request.getParameter("content");
        String path = getMysitesDir(base);
        File sitefile = siteFile(path, fpath);
        // Only the name is checked, so the extensions refused at upload are refused here as well.
        if (isExecutable(sitefile.getName())) {
            throw new IOException("不允许保存可执行文件: " + fpath);
        }
        BufferedWriter output = null;
        try {
            //创建文件
            output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(sitefile), "UTF-8"));
            output.append(content);
            // The log entry is added before the finally block flushes, so it is recorded even if
            // the final flush fails.
            LogDao.add(base, "修改站点文件:" + fpath, "edit");
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            // output stays null when opening the stream failed, so flush and close run only on a
            // stream that exists.
            if (output != null) {
                output.flush();
                output.close();//关闭输出流
            }
        }
        return "ok";
    }

    /**
     * 读取文件
     *
     * @param base
     * @param fpath
     * @return 文件内容
     * @throws Exception
     */
    public String getFile(JdbcBase base, String fpath) throws Exception {
        String path = getMysitesDir(base);
        File sitefile = siteFile(path, fpath);
        // File.length is in bytes and is 0 for a missing file; anything above 3000000 bytes
        // returns the marker toohuge@@ so the client can tell it apart from file text.
        if (sitefile.length() > 3000000) {
            return "toohuge@@";
        }
        StringBuilder content = new StringBuilder("");
        try {
            try {
                // Each call reads up to 20480 chars and only len of them are appended, so a short
                // final chunk adds no stale characters.
                int bufferSize = 20480;
                char[] chars = new char[bufferSize];
                InputStreamReader isr
                        = new InputStreamReader(new FileInputStream(sitefile), "UTF-8");
                BufferedReader input = new BufferedReader(isr);
                int len;
                while ((len = input.read(chars, 0, bufferSize)) != -1) {
                    content.append(chars, 0, len);
                }
                input.close();//关闭输入流
            } catch (Exception e) {
                // Wrapping uses e.toString(), so the caller sees the original class and message as
                // text but not the cause chain.
                throw new Exception(e.toString());
            }
        } catch (Throwable e) {
            throw e;
        }
        return content.toString();
    }

    /**
     * 取以某节点路径为当前的目录结构
     *
     * @param base
     * @param user
     * @param fpath
     * @return
     */
    public String getTileModelData(JdbcBase base, User user, String fpath) {
        StringBuilder json = new StringBuilder("");
        try {
            // A null path yields an empty string rather than a JSON object.
            if (fpath != null) {
                String path = getMysitesDir(base);
                File uploadDir = new File(path);
                // mkdir creates only the last level, so the unit folder above mysites must already
                // exist.
                if (!uploadDir.exists()) {
                    uploadDir.mkdir();
                }
                // A path escaping mysites throws here, and the catch below turns that into an
                // empty string.
                File dirFile = siteFile(path, fpath);
                File[] files = dirFile.listFiles();
                json.append("{\"path\":\"").append(fpath).append("\"");
                // addable and uploadable follow the session user's add permission for the two
                // named categories; tools is set in every listing.
                if (base.getUser().havePermit(base, "目录分类", myString.authorityAddName())) {
                    json.append(",\"addable\":true");
                }
                if (base.getUser().havePermit(base, "文件", myString.authorityAddName())) {
                    json.append(",\"uploadable\":true");
                }
                json.append(",\"tools\":true");
                //取文件列表
                json.append(",\"list\":[");
                StringBuilder fileList = new StringBuilder("");
                if (null != files && files.length > 0) {
                    // relpath is the web address of the listed folder, so image files can use
                    // their own address as a thumbnail.
                    String relpath = base.getFilewebdir() + "/" + base.getUnit() + "/mysites/" + fpath;
                    for (File file : files) {
                        if (fileList.length() > 0) {
                            fileList.append(",");
                        }
                        // Each entry path is made relative to mysites with backslashes turned into
                        // forward slashes; /d/u1/mysites/css/a.css becomes /css/a.css.
                        fileList.append("{\"path\":\"").
                                append(file.getPath().replace(uploadDir.getPath(), "").replaceAll("\\\\", "/")).append("\",").
                                append("\"type\":\"").append(file.isDirectory() ? "文件夹" : "文件").append("\",").
                                append("\"oid\":\"sitefile\",").
                                append("\"img\":\"").append(getFileBigImage(relpath, file.getName())).append("\",").
                                append("\"name\":\"").append(file.getName()).append("\"}");
                    }
                }
                json.append(fileList);
                json.append("]}");
            }
            return json.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 取树形模式数据
     *
     * @param base
     * @param user
     * @return
     */
    public String getTreeModelData(JdbcBase base, User user) {
        StringBuilder json = new StringBuilder("");
        try {
            json.append("{\"pid\":\"0\"");
            json.append(",\"pathstr\":\"\"");
            // addable and uploadable use base.getUser(), while delable below is checked against
            // the user passed in.
            if (base.getUser().havePermit(base, "目录分类", myString.authorityAddName())) {
                json.append(",\"addable\":true");
            }
            if (base.getUser().havePermit(base, "文件", myString.authorityAddName())) {
                json.append(",\"uploadable\":true");
            }
            if (user.havePermit(base, "文件", myString.authorityDelName())) {
                json.append(",\"delable\":true");
            }
            json.append(",\"tools\":true");

            StringBuilder treeData = new StringBuilder("");
            // The tree covers the whole mysites directory, recursing into every subfolder.
            File root = new File(getMysitesDir(base));
            addTreeNodes(treeData, root, root);
            json.append(",\"treedata\":[ ").append(treeData).append(" ]}");
        } catch (Exception e) {
        }
        // If anything throws, the error is discarded and the text built so far is returned, which
        // may be an unfinished object.
        return json.toString();
    }

    // 站点目录下的文件和文件夹，逐层加入树节点：id为相对站点目录的路径，顶层节点的parent为#
    private void addTreeNodes(StringBuilder treeData, File root, File dir) {
        // listFiles returns null when dir is not a readable folder, which ends this branch.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // The comma check looks at the shared builder, so nodes from every recursion level
            // join one flat array.
            if (treeData.length() > 0) {
                treeData.append(",");
            }
            treeData.append("{\"id\":\"").append(file.getPath().replace(root.getPath(), "").replaceAll("\\\\", "/")).append("\",")
                    .append("\"parent\":\"").append(dir.equals(root) ? "#" : dir.getPath().replace(root.getPath(), "").replaceAll("\\\\", "/")).append("\",")
                    .append("\"text\":\"").append(file.getName()).append("\"");
            if (!file.isDirectory()) {
                treeData.append(",\"icon\":\"").append(getFileSmallImage(file.getName())).append("\"");
            }
            treeData.append("}");
            // Recursing after the node is appended puts each folder before its children, so a
            // parent node precedes every node that names it.
            if (file.isDirectory()) {
                addTreeNodes(treeData, root, file);
            }
        }
    }

    /**
     * 取文件大图标
     *
     * @param relpath
     * @param filename
     * @return
     */
    private String getFileBigImage(String relpath, String filename) {
        // ext is the last four characters lowercased, which includes the dot for three-letter
        // extensions; names of three or fewer characters leave it empty and end at other.jpg.
        String ext = "";
        if (filename != null && filename.length() > 3) {
            ext = filename.substring(filename.length() - 4, filename.length()).toLowerCase();
        }
        String img;
        // Image files use their own web address as the icon; logo.png gives .png, which matches
        // png.
        if (ext.contains("jpg") || ext.contains("jpeg") || ext.contains("gif") || ext.contains("png")
                 || ext.contains("ico")|| ext.contains("svg")|| ext.contains("webp")) {
            img = relpath + "/" + filename;
        } else if (ext.indexOf("doc") > 0) {
            img = "img/doc.jpg";
        } else if (ext.indexOf("xls") > 0) {
            img = "img/excel.jpg";
        } else if (ext.indexOf("ppt") > 0) {
            img = "img/ppt.jpg";
        } else if (ext.indexOf("pdf") > 0) {
            img = "img/pdf.jpg";
        } else if (ext.indexOf("wav") > 0) {
            img = "img/wav.jpg";
        } else if (ext.indexOf("zip") > 0) {
            img = "img/zip.jpg";
        } else if (ext.indexOf("txt") > 0) {
            img = "img/txt.jpg";
        } else if (ext.indexOf("jpg") > 0) {
            img = "img/img.jpg";
        } else if (ext.indexOf("mp3") > 0) {
            img = "img/i8mp3.png";
        } else if (ext.indexOf("gif") > 0) {
            img = "img/i8gif.png";
        } else if (ext.indexOf("css") > 0) {
            img = "img/i8css.png";
        } else if (ext.indexOf("js") > 0) {
            img = "img/i8js.png";
        } else if (ext.contains("htm")) {
            img = "img/i8html.png";
        } else if (ext.contains("png")) {
            img = "img/i8png.png";
        } else {
            img = "img/other.jpg";
        }
        return img;
    }

    /**
     * 取文件小图标
     *
     * @param filename
     * @return
     */
    private String getFileSmallImage(String filename) {
        // Unlike the large icon, ext is not lowercased, so A.DOC does not match doc and gets
        // otherl.jpg.
        String ext = "";
        if (filename != null && filename.length() > 3) {
            ext = filename.substring(filename.length() - 4, filename.length());
        }
        String img;
        if (ext.indexOf("doc") > 0) {
            img = "img/docl.jpg";
        } else if (ext.indexOf("xls") > 0) {
            img = "img/excell.jpg";
        } else if (ext.indexOf("ppt") > 0) {
            img = "img/pptl.jpg";
        } else if (ext.indexOf("pdf") > 0) {
            img = "img/pdfl.jpg";
        } else if (ext.indexOf("wav") > 0) {
            img = "img/wavl.jpg";
        } else if (ext.indexOf("zip") > 0) {
            img = "img/zipl.jpg";
        } else if (ext.indexOf("txt") > 0) {
            img = "img/txtl.jpg";
        } else if (ext.indexOf("jpg") > 0) {
            img = "img/imgl.jpg";
        } else {
            img = "img/otherl.jpg";
        }
        return img;
    }

    /**
     * 判断文件是否可执行的
     *
     * @param filename
     * @return
     */
    public boolean isExecutable(String filename) {
        // The extension is lowercased with Locale.ROOT, so APP.EXE and app.exe are treated alike;
        // twelve extensions count as executable.
        String ext = dordevio.oa.File.getExtensionName(filename).toLowerCase(java.util.Locale.ROOT);
        return ext.equals("exe") || ext.equals("vbs") || ext.equals("jsp")
                || ext.equals("java") || ext.equals("bat") || ext.equals("com")
                || ext.equals("py") || ext.equals("dll") || ext.equals("cmd")
                || ext.equals("class") || ext.equals("php") || ext.equals("jar");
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
            // Exceptions escaping processRequest are discarded, so the client sees whatever was
            // already written, possibly nothing.
            processRequest(request, response);
        } catch (Exception e) {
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
            // Shares processRequest with GET, so every model works through either method.
            processRequest(request, response);
        } catch (Exception e) {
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
