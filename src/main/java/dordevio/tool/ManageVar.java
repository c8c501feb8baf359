/*
 * Servlet that lets the administrator export the system and unit variables into an encrypted file
 * under the upload directory, and import such a file back into the property files on the
 * classpath. processRequest checks the session and administrator rights, then dispatches on the
 * case parameter to getSysVarsFile or importSysVars; each returns a JSON string that is written to
 * the response. Both handlers read the unit properties file as UTF-8 and the system properties
 * file with the Properties default encoding. Import writes changed sets back by overwriting those
 * files. A failure becomes a JSON object whose msg holds InfoUtils.parseErrInfo of the exception
 * text.
 */
package dordevio.tool;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.oa.User;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 上传或生成参数文件
 */
@WebServlet(name = "ManageVar", urlPatterns = {"/ManageVar"})
public class ManageVar extends HttpServlet {

    /**
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try {
            // getSession(false) creates no session; without one, both user and instance stay null
            // and the request is rejected below.
            HttpSession session = request.getSession(false);
            User user = null;
            JdbcBase instance = null;
            if (session != null) {
                user = (User) session.getAttribute("user");
                instance = (JdbcBase) session.getAttribute("base");
            }
            // A missing login, a missing database handle and, below, a non-administrator all end
            // in an empty exception that the catch block turns into the msg reply.
            if (instance == null || user == null) {
                throw new Exception("");
            }
            // Both checks must pass: the name must equal myString.adminUserName() and
            // isAdministrator must hold for this connection.
            if (!myString.adminUserName().equals(user.getName()) || !user.isAdministrator(instance)) {
                throw new Exception("");
            }
            
            String edcase = request.getParameter("case");
            // A missing or unknown case leaves the response body empty.
            if (null != edcase) {
                switch (edcase) {
                    case "getsysvarsfile":
                        out.print(getSysVarsFile(instance, user, request));
                        break;
                    case "uploadsysvarsfile":
                        out.print(importSysVars(instance, user, request));
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            // Exceptions from the checks and from both handlers are caught here, so they reach the
            // client as a JSON msg object rather than as a servlet error.
            out.print("{\"msg\":\"" + InfoUtils.parseErrInfo(ex.toString()) + "\"}");
        }
    }

    // Builds the plain-text variable list, encrypts it with EncryUtil and writes it to a file in
    // the user's upload directory, returning JSON with a link built from the download directory.
    // The file name joins the unit, .var, a yyMMddHHmmss stamp and .rar, so unit u1 gives u1.var
    // followed by twelve digits and .rar. The same stamp goes into the .Systemvars header, so the
    // name and the content carry one time.
    String getSysVarsFile(JdbcBase instance, User user, HttpServletRequest request) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        String unit = instance.getUnit();
        // 单位变量文件
        InputStream in = JdbcBase.class.getClassLoader()
                .getResourceAsStream(instance.getUnitPropfilename());
        Properties unitprop = new Properties();
        unitprop.load(new InputStreamReader(in, "UTF-8"));
        in.close();
        // 系统变量文件
        in = (JdbcBase.class).getClassLoader()
                .getResourceAsStream(SysDao.getSysPropfilename());
        Properties sysprop = new Properties();
        sysprop.load(in);
        in.close();
        
        // Header lines use ':' as separator, which Properties also accepts, so importSysVars reads
        // them back as keys .Systemvars, .unit and .usid; the leading dot keeps them apart from
        // system keys, which have no dot.
        String vars = ".Systemvars:" + sdf.format(date) + "\n";
        vars += ".unit:" + unit + "\n";
        vars += ".usid:" + InfoUtils.getSerialNumber("C") + "\n";
        // Only dot-free keys count as system variables; keys with a dot are not exported. Output
        // order follows the Properties key set, not the file.
        for (Object k : sysprop.keySet()) {
            String v = k.toString();
            if (!v.contains(".")) {
                vars += v + "=" + sysprop.getProperty(v) + "\n";
            }
        }
        // Unit variables are keys containing the unit name plus .v., e.g. u1.v.rate for unit u1;
        // other unit keys stay out.
        for (Object k : unitprop.keySet()) {
            String v = k.toString();
            if (v.contains(unit + ".v.")) {
                vars += v + "=" + unitprop.getProperty(v) + "\n";
            }
        }
        // 得到项目中文件的物理路径
        String uploadPath = InfoUtils.getUploadDir2(instance, user);
        String fileName1 = unit + ".var" + sdf.format(date) + ".rar";
        String downpath = InfoUtils.getDownloadDir2(instance, user) + "/" + fileName1;
        
        BufferedWriter output = null;
        File exfile = new File(uploadPath + "/" + fileName1);
        try {
            // createNewFile leaves an existing file in place and FileWriter then truncates it, so
            // a second export within the same second overwrites the first.
            exfile.createNewFile();
            output = new BufferedWriter(new FileWriter(exfile));
            output.write(EncryUtil.encrypt(vars));
        } catch (Exception e) {
            // Wrapping keeps the original exception as cause, and the finally block still flushes
            // and closes the writer.
            throw new Exception(e);
        } finally {
            if (output != null) {
                output.flush();
                output.close();
            }
        }
        // The same ../ path is returned twice: inside the HTML link in text and on its own in
        // downfile.
        return "{\"msg\":\"ok\",\"text\":\"参量文件下载链接："
                + "<a href='../" + downpath + "'>" + fileName1 + "</a>\",\"downfile\":\"../" + downpath + "\"}";
        
    }

    // Reads an uploaded file of the form written by getSysVarsFile, decrypts and checks it, then
    // merges its variables into the loaded system and unit property sets and overwrites the files
    // that changed. Steps: parse the multipart request, take the first item, decrypt, check the
    // header keys, compare .usid with this system's serial, then bind or compare the data source
    // id .dsid. Every check throws before any file is written.
    String importSysVars(JdbcBase instance, User user, HttpServletRequest request) throws Exception {
        String unit = instance.getUnit();
        ServletFileUpload upload = InfoUtils.getServletFileUpload(instance, -1);
        // 单位变量文件
        InputStream in = JdbcBase.class.getClassLoader()
                .getResourceAsStream(instance.getUnitPropfilename());
        Properties unitprop = new Properties();
        unitprop.load(new InputStreamReader(in, "UTF-8"));
        in.close();
        // 系统变量文件
        in = (JdbcBase.class).getClassLoader()
                .getResourceAsStream(SysDao.getSysPropfilename());
        Properties sysprop = new Properties();
        sysprop.load(in);
        in.close();
        
        List<FileItem> formItems = upload.parseRequest(request);
        
        // With no items, or a first item that is a plain form field, nothing is imported and the
        // ok reply is still returned.
        if (formItems != null && formItems.size() > 0) {
            // 只处理第一个表单项
            FileItem item = formItems.get(0);
            if (!item.isFormField()) {
                boolean bsys = false;
                boolean bunit = false;
                byte[] bytes = new byte[item.getInputStream().available()];
                item.getInputStream().read(bytes);
                // The bytes become a string in the platform default charset before decryption.
                String str = new String(bytes);

                // 解密文件内容
                String vars =  EncryUtil.decrypt(str);
                
                // A null from decrypt is reported as a wrong file format.
                if (vars == null){
                    throw new Exception("错误的文件格式！");
                }
                InputStream inv = new ByteArrayInputStream(vars.getBytes());
                Properties inprop = new Properties();
                // The decrypted text is read as a properties file, so header lines written as
                // .key:value become ordinary keys.
                inprop.load(new InputStreamReader(inv));
                String bs = ".Systemvars";
                // All three must hold: both header keys present and the text beginning with
                // .Systemvars, the first line an export writes.
                if (!inprop.containsKey(".unit")
                        || !inprop.containsKey(".usid")
                        || !bs.equals(vars.substring(0, bs.length()))) {
                    throw new Exception("错误的文件格式！");
                }
                // The export stamp is stored under unit + .Systemvars, e.g. u1.Systemvars, but
                // reaches disk only if bunit becomes true below.
                unitprop.setProperty(unit + ".Systemvars", inprop.getProperty(".Systemvars"));

                String usid = inprop.getProperty(".usid");
                // The file's .usid must equal the serial from InfoUtils.getSerialNumber("C") on
                // this system, the same call used on export.
                if (!usid.equals(InfoUtils.getSerialNumber("C"))) { // 非本系统的文件
                    throw new Exception("非本系统的参量文件！");
                }
                if (!inprop.containsKey(".dsid")) {
                    throw new Exception("来源不明的参量文件！");
                }
                // dsid binds the system and the unit to one data source id: an absent or empty
                // local value is set to the file's .dsid and marked for saving.
                String indsid = inprop.getProperty(".dsid"); // 导入文件的dsid
                String sdsid = "";
                if (sysprop.containsKey("dsid")) {
                    sdsid = sysprop.getProperty("dsid");
                }
                // Example: local dsid absent and file .dsid X, so sdsid becomes X, bsys is true
                // and the system keys are copied; with local dsid Y, sdsid stays Y and no system
                // key is copied.
                if (sdsid.equals("")) {
                    sysprop.setProperty("dsid", indsid);
                    sdsid = indsid;
                    bsys = true;
                }
                String udsid = "";
                if (unitprop.containsKey(unit + ".dsid")) {
                    udsid = unitprop.getProperty(unit + ".dsid");
                }
                if (udsid.equals("")) {
                    unitprop.setProperty(unit + ".dsid", indsid);
                    udsid = indsid;
                    bunit = true;
                }
                // Dot-free keys go to sysprop only when the file's id equals the system id; keys
                // containing unit + .v. go to unitprop only when it equals the unit id. Header
                // keys start with a dot, so they are never copied as system variables.
                for (Object k : inprop.keySet()) {
                    String v = k.toString();
                    if (indsid.equals(sdsid) && !v.contains(".")) { // 系统变量
                        // txt is skipped when the local txt already equals the encrypted serial,
                        // keeping that value; otherwise it is overwritten like any other system
                        // key.
                        if (v.equals("txt")) {
                            if (sysprop.containsKey("txt") && EncryUtil.encrypt(InfoUtils.getSerialNumber("C")).equals(sysprop.getProperty("txt"))) {
                                continue;
                            }
                            sysprop.setProperty(v, inprop.getProperty(v));
                            bsys = true;
                        } else {
                            sysprop.setProperty(v, inprop.getProperty(v));
                            bsys = true;
                        }
                    } else if (indsid.equals(udsid) && v.contains(unit + ".v.")) { // 单位变量
                        unitprop.setProperty(v, inprop.getProperty(v));
                        bunit = true;
                    }
                }
                if (bsys) {
                    FileOutputStream oFile = new FileOutputStream(this.getClass().getResource("/").toURI().getPath() + SysDao.getSysPropfilename(), false);
                    sysprop.store(oFile, "");
                    oFile.close();
                }
                if (bunit) {
                    FileOutputStream oFile = new FileOutputStream(this.getClass().getResource("/").toURI().getPath() + instance.getUnitPropfilename(), false);
                    unitprop.store(oFile, "");
                    oFile.close();
                }
            }
        }
        return "{\"msg\":\"ok\",\"text\":\"参量文件导入成功！\"}";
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
        // GET and POST are handled alike; the upload case needs a multipart request body for
        // parseRequest.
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
