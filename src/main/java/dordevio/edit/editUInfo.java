/*
 * Serves one administrator-only endpoint that reads and changes unit settings, a per-unit
 * stylesheet and stored RSA key pairs, returning a JSON text for every action. GET and POST both
 * go to processRequest. It takes the session's user and JdbcBase, runs the permission check, then
 * dispatches on the "case" parameter to a handler that receives the parsed "p" JSON. Unit and
 * database settings are read from the classpath properties file named by getUnitPropfilename and
 * written back under the classes root. Key pairs are stored as two Svn records whose searchid is
 * "rsa.public." or "rsa.private." plus the key id, with the private key passed through
 * EncryUtil.encrypt; export and import exchange the same JSON as one encrypted file.
 */
package dordevio.edit;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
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

import dordevio.dao.LogDao;
import dordevio.dao.SvnDao;
import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.Svn;
import dordevio.oa.User;
import dordevio.tool.EncryUtil;
import dordevio.tool.InfoUtils;

import net.sf.json.JSONObject;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * 修改单位相关的属性，比如公司名称，LOGO图片，登陆背景图片等
 *
 */
@WebServlet(name = "editUInfo", urlPatterns = {"/editUInfo"})
public class editUInfo extends HttpServlet {

    // Every handler returns a complete JSON string that is printed as the whole response body, and
    // any exception, including the permission failure, becomes a single msg object from the catch
    // block.
    protected void processRequest(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try {
            // A case value that matches no branch skips the switch, so the response body stays
            // empty.
            String edcase = request.getParameter("case");
            String p = request.getParameter("p");
            // Parsed once and handed to each handler that takes input; handlers without parameters
            // ignore it.
            JSONObject pj = JSONObject.fromObject(p);
            HttpSession session = request.getSession(false); // false表示session不存在时不创建,用来读取用户信息
            User user = null;
            JdbcBase base = null;
            if (session != null) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            // All four conditions must hold. Because the user name must also equal
            // myString.adminUserName(), other users are refused even when isAdministrator(base)
            // returns true for them.
            if (base == null || user == null || !myString.adminUserName().equals(user.getName()) || !user.isAdministrator(base)) {
                throw new Exception("无权限！");
            }
            // In Java, switching on a null String throws NullPointerException, so a request
            // without "case" ends in the catch block below.
            switch (edcase) {
                case "getinfo":
                    out.print(getUnitInfo(base));
                    break;
                case "editinfo":
                    out.print(editUnitInfo(base, pj));
                    break;
                case "editdbinfo":
                    out.print(editUnitDBInfo(base, pj));
                    break;
                case "savemycelfcss":
                    out.print(saveMyselfCss(base, pj));
                    break;
                case "makersakeys":
                    out.print(makeRSAKeys(base, user));
                    break;
                case "queryrsakeyids":
                    out.print(queryRSAKeyids(base));
                    break;
                case "getrsakeys":
                    out.print(getRSAKeys(base, pj));
                    break;
                case "exportrsakeys":
                    out.print(exportRSAKeys(base, user, pj));
                    break;
                case "importrsakeys":
                    out.print(importRSAKeys(base, user, request));
                    break;
            }
        } catch (Exception ex) {
            // Only angle brackets and ampersands in the exception message are escaped. A message
            // that contains a quote will produce malformed JSON on the client.
            out.print("{\"msg\":\"" + escapeMsg(ex.getMessage()) + "\"}");
        }
    }

    private static String escapeMsg(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "\\u0026").replace("<", "\\u003c").replace(">", "\\u003e");
    }
    
    // Reads an uploaded key file, decrypts it with EncryUtil.decrypt and expects the keyid, public
    // and private fields that exportRSAKeys writes. It then stores the pair the same way
    // makeRSAKeys does and refuses a key id that already exists.
    String importRSAKeys(JdbcBase base,User user,HttpServletRequest request)throws Exception{
        ServletFileUpload upload = InfoUtils.getServletFileUpload(base, 104800); 
        String buffer = "";
        List<FileItem> formItems = upload.parseRequest(request);
        // Only the first multipart item is used, and only when it is a file; otherwise buffer
        // stays as initialised and is still passed to decrypt.
        if(formItems != null && !formItems.isEmpty())
        {
            FileItem file = formItems.get(0);
            if(!file.isFormField()){
                try(
                InputStreamReader read = new InputStreamReader (file.getInputStream(),"UTF-8");
                    ){
                    BufferedReader bufferedReader = new BufferedReader(read);
                    String readerStr;
                    while((readerStr=bufferedReader.readLine())!=null){
                        // readLine strips line terminators, so all lines are joined with no
                        // separator before decryption.
                        buffer += readerStr;
                    }
                }
            }
        }
        // The msg field in exported files is ignored here; only keyid, public and private are
        // read.
        JSONObject keys = JSONObject.fromObject(EncryUtil.decrypt(buffer));
        String keyid = null;
        String publickey = null;
        String privatekey = null;
        if(keys.containsKey("keyid")){
            keyid = keys.getString("keyid");
        }
        if(keys.containsKey("public")){
            publickey = keys.getString("public");
        }
        if(keys.containsKey("private")){
            privatekey = keys.getString("private");
        }
        // All three fields are required; if any is missing, the format error is returned and
        // nothing is stored.
        if(keyid==null||publickey==null||privatekey==null){
            return "{\"msg\":\"导入秘钥文件格式不正确！\"}";
        }
        // Existence is checked only through the private-key lookup for this keyid.
        if(SysDao.getRSAPrivateKey(base, keyid)!=null){
            return "{\"msg\":\"要导入的秘钥ID已经存在了，不能重复！\"}";
        } else {
            // Public and private records follow the same Svn layout as makeRSAKeys. The strings
            // "rsakey" and "privatekey" match the filter in queryRSAKeyids, so changing them would
            // hide imported keys from that list.
            String searchid = "rsa.public." + keyid;
            Svn svn = new Svn(0, "publickey", "rsakey", publickey, user.getName(), searchid, 0, "新增");
            SvnDao.add(base, svn);
            searchid = "rsa.private." + keyid;
            // The private key is stored only after EncryUtil.encrypt; the public key is stored as
            // given.
            svn = new Svn(0, "privatekey", "rsakey", EncryUtil.encrypt(privatekey), user.getName(), searchid, 0, "新增");
            SvnDao.add(base, svn);
            return "{\"msg\":\"ok\",\"keyid\":\"" + keyid + "\"}";
        }
    }
    
    // Looks up both keys through SysDao, encrypts the JSON that the block comment below describes,
    // and writes it to a new file in the user's upload directory from InfoUtils.getUploadDir2. The
    // returned downfile is the same file name under InfoUtils.getDownloadDir2.
    String exportRSAKeys(JdbcBase base,User user,JSONObject pj)throws Exception{
        /*
        将公钥及私钥信息全部导出到一个加密文件中 
        json加密文件内容如下："{"msg":"ok","keyid":"xxxx","public":"xxxx","private":"xxxx"}"
        加密后就是一串看不清的长字符串
        */
        if(!pj.containsKey("keyid")){//keyid是要导出的秘钥id
            // A missing keyid stops the export before any lookup or file access.
            return "{\"msg\":\"导出信息不完整！\"}";
        }
        String keyid = pj.getString("keyid");
        String publickey = SysDao.getRSAPublicKey(base, keyid);
        String privatekey = SysDao.getRSAPrivateKey(base, keyid);
        if(publickey==null){
            return "{\"msg\":\"公钥不存在！\"}";
        }
        if(privatekey==null){
            return "{\"msg\":\"私钥不存在！\"}";
        }
        // Built by plain concatenation; importRSAKeys reads keyid, public and private back out of
        // this text after decryption.
        String content = "{\"msg\":\"ok\",\"keyid\":\""+keyid+"\",\"public\":\""+publickey+"\",\"private\":\""+privatekey+"\"}";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        long time = System.currentTimeMillis();
        Date date = new Date(time);
	String uploadPath = InfoUtils.getUploadDir2(base, user);
        // The name is "export", a 14-digit yyyyMMddHHmmss timestamp, a dot, the keyid from index 8
        // onward, and ".sec.rar". For example, keyid abcdefgh1234 contributes 1234. A keyid
        // shorter than 8 characters throws StringIndexOutOfBoundsException, which processRequest
        // reports as a msg.
        String fileName = "export"+sdf.format(date)+"."+keyid.substring(8)+".sec.rar";
        String downpath = InfoUtils.getDownloadDir2(base,user)+"/" + fileName;
        BufferedWriter output = null;
        File exfile = new File(uploadPath + "/" + fileName);
        // The canonical parent of the target must be the canonical upload directory. If the keyid
        // part contains separators or ".." that move the file elsewhere, the keyid error is
        // returned and nothing is written.
        File exparent = exfile.getCanonicalFile().getParentFile();
        if (exparent == null || !exparent.equals(new File(uploadPath).getCanonicalFile())) {
            return "{\"msg\":\"秘钥ID不正确！\"}";
        }
        try {
            // The boolean result is ignored; the stream below opens with append false, so an
            // existing file of the same name is truncated anyway.
            exfile.createNewFile();
            output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(exfile, false),"UTF-8")); 
            //写入加密后的导出文件：
            output.write(EncryUtil.encrypt(content));
        } catch (IOException e) {
            // This error text is returned directly rather than through processRequest's catch
            // block and escapeMsg.
            return "{\"msg\":\"" + e.toString() + "\"}";
        } finally {
            // 关闭输出流
            if (output != null) {
                output.flush();
                output.close();
            }
        }
        return "{\"msg\":\"ok\",\"downfile\":\""+downpath+"\"}";
    }
    
    // Uses the same keyid check and lookups as exportRSAKeys. The private key is cut to its first
    // 60 characters plus "...", so a stored value shorter than 60 characters throws and is
    // reported by processRequest.
    String getRSAKeys(JdbcBase base,JSONObject pj)throws Exception{
        //获取秘钥信息用于查看，私钥只查看了60个字符。
        if(!pj.containsKey("keyid")){
            return "{\"msg\":\"查询信息不完整！\"}";
        }
        String keyid = pj.getString("keyid");
        String publickey = SysDao.getRSAPublicKey(base, keyid);
        String privatekey = SysDao.getRSAPrivateKey(base, keyid);
        if(publickey==null){
            return "{\"msg\":\"公钥不存在！\"}";
        }
        if(privatekey==null){
            return "{\"msg\":\"私钥不存在！\"}";
        }
        return "{\"msg\":\"ok\",\"keyid\":\""+keyid+"\",\"public\":\""+publickey+"\",\"private\":\""+privatekey.substring(0, 60)+"...\"}";
    }    
    
    // Lists key ids from the private-key records, so a key appears only if its private record
    // exists. Each searchid loses its "rsa.private." text and is quoted. For example,
    // rsa.private.k1 and rsa.private.k2 give {"msg":"ok","keyids":["k1","k2"]}. A null result list
    // gives an empty array.
    String queryRSAKeyids(JdbcBase base)throws Exception{
        List<Svn> svns = SvnDao.findByNameType(base, "rsakey", "privatekey",0);
        StringBuilder keyids = new StringBuilder("");
        if(svns!=null){
            for(Svn svn:svns){
                String sid = svn.getSearchid();
                // A comma is added before every id except the first, so the array has no leading
                // or trailing separator.
                if(keyids.length()!=0){
                    keyids.append(",");
                }
                keyids.append("\"");
                keyids.append(sid.replace("rsa.private.", ""));
                keyids.append("\"");
            }
        }
        return "{\"msg\":\"ok\",\"keyids\":[" + keyids + "]}";
        
    }
    
    // Takes index 0 of EncryUtil.generateRSAPairKeys as the public key and index 1 as the private
    // key, then creates a keyid with SysDao.getUUID12("k"). It stores both records in the same
    // layout importRSAKeys uses. The response carries the full public key but only the first 60
    // characters of the unencrypted private key.
    String makeRSAKeys(JdbcBase base,User user) throws Exception{
        List keys = EncryUtil.generateRSAPairKeys();
        String publickey = (String)keys.get(0);
        String privatekey = (String)keys.get(1);
        String keyid = SysDao.getUUID12("k");
        String searchid = "rsa.public." + keyid;
        Svn svn = new Svn(0, "publickey", "rsakey", publickey, user.getName(), searchid, 0, "新增");
        SvnDao.add(base, svn);
        searchid = "rsa.private." + keyid;
        svn = new Svn(0, "privatekey", "rsakey", EncryUtil.encrypt(privatekey), user.getName(), searchid, 0, "新增");
        SvnDao.add(base, svn);
        return "{\"msg\":\"ok\",\"keyid\":\"" + keyid + "\",\"public\":\"" + publickey + "\",\"private\":\"" + privatekey.substring(0, 60) + "...\"}";
    }
    
    // Most fields come from getUnitPropInfo under the same name, but debugable is read from debug
    // and sqlpable from sqlp. appid, dbname, navstyle, adminnav, noadminweb and nodevelop come
    // from dedicated getters, navcss and navjavascript from getConfigItem, and myselfcss from the
    // unit's stylesheet file.
    String getUnitInfo(JdbcBase base) throws Exception {
            JSONObject jo = JSONObject.fromObject("{}");
            jo.put("company", base.getUnitPropInfo("company"));
            // editUnitInfo reads this value back from the input field logoimg, not logo.
            jo.put("logo", base.getUnitPropInfo("logo"));
            jo.put("loginimg", base.getUnitPropInfo("loginimg"));
            jo.put("loginbackground", base.getUnitPropInfo("loginbackground"));
            jo.put("loginpic", base.getUnitPropInfo("loginpic"));
            jo.put("logincss", base.getUnitPropInfo("logincss"));
            jo.put("toollogo", base.getUnitPropInfo("toollogo"));
            jo.put("bottomlogo", base.getUnitPropInfo("bottomlogo"));
            jo.put("debugable", base.getUnitPropInfo("debug"));
            jo.put("logintitle", base.getUnitPropInfo("logintitle"));
            jo.put("defaultmainpage", base.getUnitPropInfo("defaultmainpage"));
            jo.put("wxappid", base.getUnitPropInfo("wxappid"));
            jo.put("wxsecret", base.getUnitPropInfo("wxsecret"));
            jo.put("wxreguser", base.getUnitPropInfo("wxreguser"));
            jo.put("wxregrole", base.getUnitPropInfo("wxregrole"));
            jo.put("loginsubpage", base.getUnitPropInfo("loginsubpage"));
            jo.put("sqlpable", base.getUnitPropInfo("sqlp"));
            jo.put("vcode", base.getUnitPropInfo("vcode"));
            jo.put("filemaxsize", base.getUnitPropInfo("filemaxsize"));
            jo.put("fileuploaddir", base.getUnitPropInfo("fileuploaddir"));
            jo.put("filewebdir", base.getUnitPropInfo("filewebdir"));
            jo.put("appid", base.getAppID());
            jo.put("dbname", base.getDbName());
            jo.put("navstyle", base.getNavStyle());
            jo.put("loginstyle", base.getUnitPropInfo("loginstyle"));
            jo.put("loginbtnstyle", base.getUnitPropInfo("loginbtnstyle"));
            jo.put("OAstyle", base.getUnitPropInfo("OAstyle"));
            jo.put("lefttools", base.getUnitPropInfo("lefttools"));
            jo.put("easyview", base.getUnitPropInfo("easyview"));
            jo.put("anonylog", base.getUnitPropInfo("anonylog"));
            jo.put("adminnav", base.getAdminNav());
            jo.put("noadminweb", base.getNoAdminWeb());
            //禁止开发的模块设置
            jo.put("nodevelop", base.getNoDevelop());
            jo.put("navcss", base.getConfigItem("navcss"));
            jo.put("navjavascript", base.getConfigItem("navjavascript"));
            jo.put("myselfcss", getMyselfCss(base));
            return "{\"msg\":\"ok\",\"ps\":"+jo.toString()+"}";
    }
        
    // Loads the unit properties file, applies each input field under the key unit + "." + name,
    // and rewrites the file. Fields follow one of three rules. Some are removed when missing or
    // empty. Some fall back to a default when missing or empty: logo, loginimg, debug and sqlp.
    // The rest change only when sent: vcode, filemaxsize, fileuploaddir, filewebdir, navstyle,
    // loginstyle, loginbtnstyle, OAstyle, lefttools and easyview. For example, with unit u1 and
    // company X, the stored entry is u1.company=X.
    String editUnitInfo(JdbcBase base, JSONObject pj) throws Exception {
        InputStream in = JdbcBase.class.getClassLoader().getResourceAsStream(base.getUnitPropfilename());
        //工程的config文件路径
        Properties unitprop = new Properties();
        unitprop.load(new InputStreamReader(in,"UTF-8"));
        in.close();
        String unit = base.getUnit();
        if (pj.containsKey("company")&&!pj.getString("company").equals("")) {
            unitprop.setProperty(unit + ".company", pj.getString("company"));
        } else {
            unitprop.remove(unit + ".company");
        }
        if (pj.containsKey("logoimg")&&!pj.getString("logoimg").equals("")) {
            unitprop.setProperty(unit + ".logo", pj.getString("logoimg"));
        } else {
            //没有logo按照默认的值
            unitprop.setProperty(unit + ".logo", "img/logo.jpg");
        }
        if (pj.containsKey("loginimg")&&!pj.getString("loginimg").equals("")) {
            unitprop.setProperty(unit + ".loginimg", pj.getString("loginimg"));
        } else {
            //没有登录图片按照默认的值
            unitprop.setProperty(unit + ".loginimg", "img/yflogo.png");
        }
        if (pj.containsKey("loginbackground")&&!pj.getString("loginbackground").equals("")) {
            unitprop.setProperty(unit + ".loginbackground", pj.getString("loginbackground"));
        } else {
            unitprop.remove(unit + ".loginbackground");
        }
        if (pj.containsKey("loginpic")&&!pj.getString("loginpic").equals("")) {
            unitprop.setProperty(unit + ".loginpic", pj.getString("loginpic"));
        } else {
            unitprop.remove(unit + ".loginpic");
        }
        if (pj.containsKey("logincss")&&!pj.getString("logincss").equals("")) {
            unitprop.setProperty(unit + ".logincss", pj.getString("logincss"));
        } else {
            unitprop.remove(unit + ".logincss");
        }
        if (pj.containsKey("toollogo")&&!pj.getString("toollogo").equals("")) {
            unitprop.setProperty(unit + ".toollogo", pj.getString("toollogo"));
        } else {
            unitprop.remove(unit + ".toollogo");
        }
        if (pj.containsKey("bottomlogo")&&!pj.getString("bottomlogo").equals("")) {
            unitprop.setProperty(unit + ".bottomlogo", pj.getString("bottomlogo"));
        } else {
            unitprop.remove(unit + ".bottomlogo");
        }
        // debugable is stored under the key debug, and a missing or empty value becomes 0 rather
        // than being removed.
        if (pj.containsKey("debugable")&&!pj.getString("debugable").equals("")) {
            unitprop.setProperty(unit + ".debug", pj.getString("debugable"));
        } else {
            unitprop.setProperty(unit + ".debug", "0");
        }
        if (pj.containsKey("logintitle")&&!pj.getString("logintitle").equals("")) {
            unitprop.setProperty(unit + ".logintitle", pj.getString("logintitle"));
        } else {
            unitprop.remove(unit + ".logintitle");
        }
        if (pj.containsKey("defaultmainpage")&&!pj.getString("defaultmainpage").equals("")) {
            unitprop.setProperty(unit + ".defaultmainpage", pj.getString("defaultmainpage"));
        } else {
            unitprop.remove(unit + ".defaultmainpage");
        }
        if (pj.containsKey("wxappid")&&!pj.getString("wxappid").equals("")) {
            unitprop.setProperty(unit + ".wxappid", pj.getString("wxappid"));
        } else {
            unitprop.remove(unit + ".wxappid");
        }
        if (pj.containsKey("wxsecret")&&!pj.getString("wxsecret").equals("")) {
            unitprop.setProperty(unit + ".wxsecret", pj.getString("wxsecret"));
        } else {
            unitprop.remove(unit + ".wxsecret");
        }
        if (pj.containsKey("wxreguser")&&!pj.getString("wxreguser").equals("")) {
            unitprop.setProperty(unit + ".wxreguser", pj.getString("wxreguser"));
        } else {
            unitprop.remove(unit + ".wxreguser");
        }
        if (pj.containsKey("wxregrole")&&!pj.getString("wxregrole").equals("")) {
            unitprop.setProperty(unit + ".wxregrole", pj.getString("wxregrole"));
        } else {
            unitprop.remove(unit + ".wxregrole");
        }
        if (pj.containsKey("loginsubpage")&&!pj.getString("loginsubpage").equals("")) {
            unitprop.setProperty(unit + ".loginsubpage", pj.getString("loginsubpage"));
        } else {
            unitprop.remove(unit + ".loginsubpage");
        }
        if (pj.containsKey("sqlpable")&&!pj.getString("sqlpable").equals("")) {
            unitprop.setProperty(unit + ".sqlp", pj.getString("sqlpable"));
        } else {
            unitprop.setProperty(unit + ".sqlp", "0");
        }
        // Unlike most fields, vcode, fileuploaddir, filewebdir and easyview are stored even when
        // empty, and a missing key keeps the old value.
        if (pj.containsKey("vcode")) {
            unitprop.setProperty(unit + ".vcode", pj.getString("vcode"));
        } 
        if (pj.containsKey("filemaxsize")&&!pj.getString("filemaxsize").equals("")) {
            unitprop.setProperty(unit + ".filemaxsize", pj.getString("filemaxsize"));
        } 
        if (pj.containsKey("fileuploaddir")) {
            unitprop.setProperty(unit + ".fileuploaddir", pj.getString("fileuploaddir"));
        }
        if (pj.containsKey("filewebdir")) {
            unitprop.setProperty(unit + ".filewebdir", pj.getString("filewebdir"));
        }
        if (pj.containsKey("navstyle") && !pj.getString("navstyle").equals("")) {
            unitprop.setProperty(unit + ".navstyle", pj.getString("navstyle"));
        }
        if (pj.containsKey("loginstyle") && !pj.getString("loginstyle").equals("")) {
            unitprop.setProperty(unit + ".loginstyle", pj.getString("loginstyle"));
        }
        if (pj.containsKey("loginbtnstyle") && !pj.getString("loginbtnstyle").equals("")) {
            unitprop.setProperty(unit + ".loginbtnstyle", pj.getString("loginbtnstyle"));
        }
        if (pj.containsKey("OAstyle") && !pj.getString("OAstyle").equals("")) {
            unitprop.setProperty(unit + ".OAstyle", pj.getString("OAstyle"));
        }
        if (pj.containsKey("lefttools") && !pj.getString("lefttools").equals("")) {
            unitprop.setProperty(unit + ".lefttools", pj.getString("lefttools"));
        }
        if (pj.containsKey("adminnav") && !pj.getString("adminnav").equals("")) {
            unitprop.setProperty(unit + ".adminnav", pj.getString("adminnav"));
        } else {
            unitprop.remove(unit + ".adminnav");
        }
        if (pj.containsKey("anonylog") && !pj.getString("anonylog").equals("")) {
            unitprop.setProperty(unit + ".anonylog", pj.getString("anonylog"));
        } else {
            unitprop.remove(unit + ".anonylog");
        }
        if (pj.containsKey("noadminweb") && !pj.getString("noadminweb").equals("")) {
            unitprop.setProperty(unit + ".noadminweb", pj.getString("noadminweb"));
        } else {
            unitprop.remove(unit + ".noadminweb");
        }
        //禁止开发的模块设置
        if (pj.containsKey("nodevelop") && !pj.getString("nodevelop").equals("")) {
            unitprop.setProperty(unit + ".nodevelop", pj.getString("nodevelop"));
        } else {
            unitprop.remove(unit + ".nodevelop");
        }
        if (pj.containsKey("easyview")) {
            unitprop.setProperty(unit + ".easyview", pj.getString("easyview"));
        }
        // Every property loaded from the file is written back, so entries of other units in the
        // same file are kept; only this unit's keys were changed. The target is the URI path of
        // the classpath root joined with the properties file name.
        FileOutputStream oFile = new FileOutputStream(this.getClass().getResource("/").toURI().getPath() + base.getUnitPropfilename(), false);
        unitprop.store(oFile, "");
        oFile.flush();
        oFile.close();
        // The config items are written only after the properties file is saved, so an exception
        // during the save leaves them unchanged.
        if(pj.containsKey("navcss")){
            base.setConfigItem("navcss", pj.getString("navcss"));
        }
        if(pj.containsKey("navjavascript")){
            base.setConfigItem("navjavascript", pj.getString("navjavascript"));
        }
        return "{\"msg\":\"ok\"}";
    }

    // Changes the unit's database connection entries in the same properties file. The first call
    // stores the encrypted udsid as the unit's dsid. Later calls must send a udsid whose
    // EncryUtil.encrypt result equals the stored dsid, or nothing is written. This check assumes
    // encrypt returns the same output for the same input.
    String editUnitDBInfo(JdbcBase base, JSONObject pj) throws Exception {
        InputStream in = JdbcBase.class.getClassLoader().getResourceAsStream(base.getUnitPropfilename());
        //工程的config文件路径
        Properties unitprop = new Properties();
        unitprop.load(new InputStreamReader(in,"UTF-8"));
        in.close();
        String unit = base.getUnit();
        String pwd = pj.containsKey("pwd") ? pj.getString("pwd") : null ;
        String dn =  pj.containsKey("dn") ? pj.getString("dn") : null ;
        String dburl = pj.containsKey("dburl") ? pj.getString("dburl"):null;
        String dbun = pj.containsKey("dbun") ? pj.getString("dbun") : null;
        String udsid = pj.containsKey("udsid") ? pj.getString("udsid") : null;
        //dn是数据库名称，不能包含汉字或者特殊字符
        if(dn!=null && !dn.equals("")){
            // Only ASCII letters and digits pass; for example, db_1 is rejected. A missing or
            // empty dn skips the check.
            String regex= "^[a-z0-9A-Z]+$";
            if (!dn.matches(regex)){
                throw new Exception("数据库名称不能有汉字或特殊字符！");
            }
        }
        String uudsid = "";
        if(unitprop.containsKey(unit + ".dsid")){
            uudsid = unitprop.getProperty(unit + ".dsid");
        }
        // A non-empty stored dsid that differs from the encrypted udsid aborts the call before any
        // property is changed.
        if(!uudsid.equals("") && !uudsid.equals(EncryUtil.encrypt(udsid))){
            throw new Exception("无开发设置权限！");
        }
        if(uudsid.equals("")){
            unitprop.setProperty(unit + ".dsid", EncryUtil.encrypt(udsid));
        }
        //数据库用户名，密码加密保存
        if(dbun!=null&&!dbun.equals("")){
            unitprop.setProperty(unit + ".username", dbun);
            // A password is stored only together with a non-empty dbun, so a password sent alone
            // is ignored.
            if(pwd!=null&&!pwd.equals("")){
                unitprop.setProperty(unit + ".password", EncryUtil.encrypt(pwd));
            }
        }
        //数据库名称加密保存
        if(dn!=null&&!dn.equals("")){
            unitprop.setProperty(unit + ".dbn", EncryUtil.encrypt(dn));
        }
        //没有端口时使用默认的3306
        if(dburl!=null&&!dburl.equals("")){
            if(dburl.contains(":")){
                unitprop.setProperty(unit + ".url", "jdbc:mysql://" + dburl+"/");
            } else {
                unitprop.setProperty(unit + ".url", "jdbc:mysql://" + dburl+":3306/");
            }
        }
        // Written the same way as in editUnitInfo, so other units' entries survive the rewrite.
        FileOutputStream oFile = new FileOutputStream(this.getClass().getResource("/").toURI().getPath() + base.getUnitPropfilename(), false);
        unitprop.store(oFile, "");
        oFile.flush();
        oFile.close();
        return "{\"msg\":\"ok\"}";
    }

    // Reads the file unit/mycss/myself.css under the upload directory from getFileuploaddir into a
    // buffer sized by the file length and decodes it as UTF-8. A missing file yields an empty
    // string, which getUnitInfo sends as myselfcss.
    String getMyselfCss(JdbcBase base) throws Exception{
        String prefiledir = base.getFileuploaddir();
        File mycssfile = new File(prefiledir + "/" + base.getUnit() + "/mycss/myself.css");
        if (mycssfile.exists()) {
            int len = (int) mycssfile.length();
            byte[] buf = new byte[len];
            try (FileInputStream input = new FileInputStream(mycssfile)) {
                input.read(buf);
            }
            String css = new String(buf, "UTF-8");
            return css;
        } 
        return "";
    }
    
    // Writes the myselfcss text to the same path getMyselfCss reads, replacing any earlier
    // content, then adds a log entry. Without a myselfcss key nothing is written or logged, but ok
    // is still returned.
    String saveMyselfCss(JdbcBase base, JSONObject pj) throws Exception {
        if (pj.containsKey("myselfcss")) {
            String css = pj.getString("myselfcss");
            String prefiledir = base.getFileuploaddir();
            File uploadDir = new File(prefiledir + "/" + base.getUnit() + "/mycss/");
            if (!uploadDir.exists()) {
                // mkdir creates only the last directory level, and its result is ignored. If the
                // unit directory does not exist, the write below throws and processRequest reports
                // it.
                uploadDir.mkdir();
            }
            File mycssfile = new File(prefiledir + "/" + base.getUnit() + "/mycss/myself.css");
            mycssfile.createNewFile();
            try(BufferedWriter output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(mycssfile,false),"UTF-8"))){
                output.write(css);
                output.flush();
            } 
            // Runs only after the write succeeds, since an exception from the writer skips it.
            LogDao.add(base, "修改全局自定义样式", myString.logDevelopeType());
        }
        return "{\"msg\":\"ok\"}";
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
        // GET requests are handled exactly like POST.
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
        // Multipart key imports arrive here; the body is parsed later by importRSAKeys.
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
    }

}
