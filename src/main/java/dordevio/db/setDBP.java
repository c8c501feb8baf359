/*
 * Takes a JSON object in request parameter "p" and saves one unit's database settings into
 * "<unit>.db.properties" under the classes root, with the password, database name and other
 * secrets encrypted. First it loads the shared "db.properties", runs checkSafety to count calls,
 * and checks the developer ID and the unit ID against the encrypted values already stored. Then it
 * validates the unit and database names, confines both the properties file and the upload folder
 * to their base directories with isInside, and rewrites both files. Any failure waits 3 seconds
 * and prints the error through InfoUtils.parseErrInfo.
 */
package dordevio.db;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dordevio.dao.SysDao;
import dordevio.tool.EncryUtil;
import dordevio.tool.InfoUtils;

import net.sf.json.JSONObject;

@WebServlet(name = "setDBP", urlPatterns = {"/setDBP"})
public class setDBP extends HttpServlet {

    /**
     * 保存储存单元的数据库配置。此处无需登录验证，但需要输入开发者ID。
     * 其中密码、数据库名称在存储时会加密。
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, InterruptedException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try {
            String p=request.getParameter("p");
            // Any parse failure here, or any exception further down, ends in the catch at the
            // bottom rather than escaping the servlet.
            JSONObject pj= JSONObject.fromObject(p);
            // getValue returns null for absent keys, which is why the later checks test for both
            // null and "".
            String pwd=getValue("pwd",pj);
            String dn=getValue("dn",pj);
            String unit=getValue("unit",pj);
            String company=getValue("company",pj);
            String logintitle=getValue("logintitle",pj);
            String dburl=getValue("dburl",pj);
            String dbsys=getValue("dbsys",pj);
            String dbun=getValue("dbun",pj);
            String getable=getValue("getable",pj);
            String udsid=getValue("udsid",pj);
            String sdsid=getValue("sdsid",pj);
            String dbtype=getValue("dbtype",pj);
            String dbtimetype=getValue("dbtimetype",pj);
            // The upload folder name is fixed and cannot be set from the request.
            String fileuploaddir = "files";
            String filemaxsize=getValue("filemaxsize",pj);
            
             // The classes root is used both to locate the shared properties file and as the
             // boundary for unit file names.
             String syspropf = this.getClass().getResource("/").toURI().getPath();
            File syspropfile = new File(syspropf+"db.properties");//系统配置文件位于classes根目录
            if (!syspropfile.exists()) {
                syspropfile.createNewFile();
            }
            // The file is read through the class loader under the resource name "db.properties",
            // not through the File object created above.
            InputStream in = SysDao.class.getClassLoader().getResourceAsStream("db.properties");
            Properties sysprop =new Properties();
            sysprop.load(new java.io.InputStreamReader(in, "UTF-8"));   
            in.close();

  //防止反复攻击          
            checkSafety(sysprop);
            
            String ssdsid="";
            if(sysprop.containsKey("dsid")){
                ssdsid=sysprop.getProperty("dsid");
            }
            // Rejects the request if either ID is empty, or if a developer ID is stored and
            // differs from the encrypted sdsid. The 1 second sleep slows repeated guesses.
            if(sdsid.equals("")||udsid.equals("")||(!ssdsid.equals("")&&!ssdsid.equals(EncryUtil.encrypt(sdsid)))){
                Thread.sleep(1000);
                throw new Exception("开发者ID有误!");
            }
            // Up to ten units over the limit are allowed: with a limit of 5, a count of 15 passes
            // and a count of 16 is rejected.
            if(SysDao.getUnitCounts()>SysDao.getUnitnumLimit()+10){
                Thread.sleep(1000);
                throw new Exception("帐套超过标准限制了!");                
            }
            
            if(dn!=null&&!dn.equals("")){
                // Only ASCII letters and digits are accepted, so "erp1" passes while "erp_1" or a
                // name with spaces is rejected.
                String regex = "^[a-z0-9A-Z]+$";//0-9 或者a-z或者A-Z的单个或多个字符才符合
                if (!dn.matches(regex)){
                    throw new Exception("数据库名称不能有汉字或特殊字符！");
                }
            }
            
            if(unit == null||unit.equals("")) 
            {
                throw new Exception("帐套名称不能为空!");
            }
           
            
            // The unit name goes straight into a file path. isInside compares canonical paths, so
            // a name such as "../x" that resolves outside the classes root is refused before any
            // file is created.
            File propfile = new File(this.getClass().getResource("/").toURI().getPath()+unit+".db.properties");//储存单元配置文件位于classes根目录
            if (!isInside(new File(syspropf), propfile)) {
                throw new Exception("帐套名称有误!");
            }
            if (!propfile.exists()) {
                propfile.createNewFile();
            }
            in = SysDao.class.getClassLoader().getResourceAsStream(unit+".db.properties");
            Properties unitprop =new Properties();
            unitprop.load(new java.io.InputStreamReader(in, "UTF-8"));   
            in.close();         

            // After a developer-ID check passes, the counter kept by checkSafety is reset to 0
            // with a new timestamp, so only failing or unverified calls pile up toward the
            // lockout.
            if(ssdsid.equals("")||ssdsid.equals(EncryUtil.encrypt(sdsid))){
                if(ssdsid.equals("")){
                    sysprop.setProperty("dsid", EncryUtil.encrypt(sdsid)); 
                }
                sysprop.setProperty("enum", "0");//重置0次
                sysprop.setProperty("etime", Long.toString(System.currentTimeMillis()));//记录时间
                
                // The whole file is rewritten (append is false), keeping the new dsid, enum and
                // etime values.
                FileOutputStream oFile = new FileOutputStream(this.getClass().getResource("/").toURI().getPath()+"db.properties" , false);//true表示追加打开
                sysprop.store(oFile, ""); 
            }
       

            // A unit that already has a dsid belongs to whoever holds that unit ID. A mismatch
            // returns with no output, leaving the unit file as it was, although db.properties has
            // already been rewritten above.
            String uudsid="";
            if(unitprop.containsKey(unit+".dsid")){
                uudsid=unitprop.getProperty(unit+".dsid");
            }
            if(!uudsid.equals("")&&!uudsid.equals(EncryUtil.encrypt(udsid))){
               return;
            }
            // The serial number acts only as part of the key used to encrypt the getable value.
            String uid= InfoUtils.getSerialNumber("C");
            
            // The first caller to configure a unit claims it by storing its encrypted unit ID.
            if(uudsid.equals("")){
                unitprop.setProperty(unit+".dsid", EncryUtil.encrypt(udsid));
            }

 
            
            // The password is replaced only when a database URL is sent in the same request.
            if(pwd !=null&& !pwd.equals("")&&dburl!=null&&!dburl.equals("")) 
            {
               unitprop.setProperty(unit+".password", EncryUtil.encrypt(pwd));
            }
            
            if(dn !=null&& !dn.equals("")) 
            {
                 unitprop.setProperty(unit+".dbn", EncryUtil.encrypt(dn));
            }
            
            
            if(company !=null&& !company.equals("")) 
            {
                 unitprop.setProperty(unit+".company", company);
            }
            
            if(getable !=null&& !getable.equals("")) 
            {
                 unitprop.setProperty(unit+".v.get", EncryUtil.encrypt("###"+getable,"#"+uid));
            }
            
            unitprop.setProperty(unit+".fileuploaddir", fileuploaddir);
            //文件存放目录            
            String path=this.getServletContext().getRealPath("/");
            // Drops the last character of the real path, which is expected to be a trailing
            // separator, so that "/" can be added back explicitly.
            path =  path.substring(0, path.length()-1);
            File uploadDir = new File(path + "/" + fileuploaddir +"/"+unit);
            if (!isInside(new File(path + "/" + fileuploaddir), uploadDir)) {
                throw new Exception("帐套名称有误!");
            }
            if (!uploadDir.exists()) {
                // mkdir creates only the last level, so the "files" folder itself must already
                // exist; a false result is not checked.
                uploadDir.mkdir();
            }  
            if(filemaxsize !=null&& !filemaxsize.equals("")) 
            {
                 unitprop.setProperty(unit+".filemaxsize", filemaxsize);
            }
            
            if(logintitle !=null&& !logintitle.equals("")) 
            {
                 unitprop.setProperty(unit+".logintitle", logintitle);
            }
            else{
                // When no login title is sent, a default title is written, replacing any earlier
                // one.
                unitprop.setProperty(unit+".logintitle", "示例平台");
            }
            
            // A new unit gets the legacy driver only for dbtype "oldver" and the cj driver
            // otherwise. For an existing unit the driver changes only when dbtype is "oldver" or
            // "default"; any other value keeps it.
            if(!unitprop.containsKey(unit+".driver"))
            {
                if(dbtype!=null&&dbtype.equals("oldver"))
                {
                    unitprop.setProperty(unit+".driver", "com.mysql.jdbc.Driver");
                }else{
                    unitprop.setProperty(unit+".driver", "com.mysql.cj.jdbc.Driver");
                }
            }
            else{
                if(dbtype!=null)
                {
                    if(dbtype.equals("oldver"))
                    {
                        unitprop.setProperty(unit+".driver", "com.mysql.jdbc.Driver");
                    }
                    else if(dbtype.equals("default")){
                        unitprop.setProperty(unit+".driver", "com.mysql.cj.jdbc.Driver");
                    }
                }
            }
            
            if(dburl !=null&& !dburl.equals("")) 
            {
                if(dburl.contains(":"))
                {
                    unitprop.setProperty(unit+".url", "jdbc:mysql://"+dburl+"/"); 
                }
                else
                {
                    unitprop.setProperty(unit+".url", "jdbc:mysql://"+dburl+":3306/"); 
                }
            }

            if(dbtimetype !=null&& !dbtimetype.equals("")) 
            {
                 unitprop.setProperty(unit+".dbtimezone", dbtimetype);     //UTC Asia/Shanghai
            }

            if(dbsys !=null&& !dbsys.equals("")) 
            {
                 unitprop.setProperty(unit+".dbsys", dbsys);     
            }
            
            if(dbun !=null&& !dbun.equals("")) 
            {
                 unitprop.setProperty(unit+".username", dbun);
            }
            else{
                 // The username falls back to "root" whenever none is sent, replacing any stored
                 // name.
                 unitprop.setProperty(unit+".username", "root");
            }

            if(!unitprop.containsKey(unit+".erpiiid"))
            {
                 // Set only when missing, so a stored value survives later saves.
                 unitprop.setProperty(unit+".erpiiid", "6");
            }

            // The key source is unit plus dn, left-justified and padded to 15 characters. For unit
            // "ab" and dn "db1" this is "abdb1" followed by ten spaces; a missing dn gives
            // "abnull".
            unitprop.setProperty(unit+".appid", EncryUtil.encrypt(String.format("%-15s", unit+dn),"###"));
            
            // Written last, so a failure in any step above leaves the unit file unchanged.
            try (FileOutputStream oFile = new FileOutputStream(this.getClass().getResource("/").toURI().getPath()+unit+".db.properties" , false)) {//true表示追加打开
                unitprop.store(oFile, ""); 
                oFile.flush();
                oFile.close();

            }
                out.print("配置成功!");

        }   catch (Exception ex) {
            // Every error is delayed 3 seconds before the message is printed.
            Thread.sleep(3000);
            out.print(InfoUtils.parseErrInfo(ex.toString())); 
        } 
        
    }

    //防止反复攻击          
    private void checkSafety(Properties sysprop) throws Exception
    {
            // Counts calls in the "enum" property. On the 21st call, if the last recorded time is
            // under 20 minutes old, the call is refused; otherwise the count starts again.
            // Example: with enum 20 and etime 5 minutes ago, the count becomes 21, 5 < 20, and the
            // call is refused. With etime 25 minutes ago, enum is stored as 0.
            int editnum=0;
            if(sysprop.containsKey("enum")){
                editnum=new Integer(sysprop.getProperty("enum"));
            }
            editnum++;
            if(editnum>20) {
                long etime=System.currentTimeMillis();
                if(sysprop.containsKey("etime")){
                    etime=new Long(sysprop.getProperty("etime"));
                }
                
                // Integer division floors the elapsed time to whole minutes, so 19 minutes 59
                // seconds counts as 19 and is still refused. A refused call throws before etime is
                // updated, so the 20 minutes run from the last call that was accepted.
                if((System.currentTimeMillis()-etime)/1000/60<20){        
                    throw new Exception("已禁止访问，稍后再试!");
                }
                else{
                    editnum=0;
                }
            }
            sysprop.setProperty("enum", Integer.toString(editnum));//加1次
            sysprop.setProperty("etime", Long.toString(System.currentTimeMillis()));//记录时间

            // Saved at once, so the count is kept even when the developer-ID or name checks fail
            // later.
            try (FileOutputStream oFile = new FileOutputStream(this.getClass().getResource("/").toURI().getPath()+"db.properties" , false)) {//true表示追加打开
                sysprop.store(oFile, ""); 
                oFile.flush();
            }
    }
    
    // Canonical paths resolve ".." and links. Appending the separator stops "/app/classes2/x" from
    // matching a base of "/app/classes". The base directory itself does not count as inside.
    private static boolean isInside(File baseDir, File file) throws IOException
    {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    // Returns null when the key is absent and the value as a string otherwise.
    private String getValue(String key,JSONObject pj)
    {
        String val=null;
        if(pj.containsKey(key))
        {
            val=pj.getString(key);
        }
        return val;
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
        // An InterruptedException from one of the sleeps is only logged, so the client may get an
        // empty or partial response.
        try {
            processRequest(request, response);
        } catch (InterruptedException ex) {
            Logger.getLogger(setDBP.class.getName()).log(Level.SEVERE, null, ex);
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
            processRequest(request, response);
        } catch (InterruptedException ex) {
            Logger.getLogger(setDBP.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

 
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>
}
