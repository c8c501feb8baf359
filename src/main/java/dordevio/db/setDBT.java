/*
 * Servlet mapped to /setDBT that sets up storage for a named unit from its "<unit>.db.properties"
 * file in the classes root. processRequest checks the unit and udsid parameters, confirms the file
 * lies inside the classes root, and reloads it until the dsid key appears. It then matches the
 * encrypted udsid against that key and refuses a unit whose initpwd key is already set. When
 * allowed, it runs createDb, DbDao table creation and defaults, writes initpwd back to the file,
 * and calls importBaseComs, which passes base.com.rar to importCOMs.
 */
package dordevio.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.Random;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.DbDao;
import dordevio.dao.LogDao;
import dordevio.dao.SvnDao;
import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.getable.Svn;
import dordevio.oa.User;
import dordevio.tool.EncryUtil;

import net.sf.json.JSONObject;

@WebServlet(name = "setDBT", urlPatterns = {"/setDBT"})
public class setDBT extends HttpServlet {

    /**
     * 初始化储存单元的数据库。此处无需登录验证，但需要输入开发者ID。
     */    
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try {
            // Both stay null without a session, so the first-unit branch below can run with no
            // login at all.
            User user=null;
            JdbcBase base = null;
            
            HttpSession session = request.getSession(false);
            if (session != null){
                user=(User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            if(base!=null)
            {
                // The session base is only used later as the argument to user.isAdministrator, so
                // it needs the servlet context first.
                base.setServletContext(this.getServletContext());
            }
         
            String unitname = request.getParameter("unit");
            String udsid = request.getParameter("udsid");
            // Every rejection in this method sleeps one second before printing its reply and
            // returning.
            if (unitname ==null||"".equals(unitname))
            {
                Thread.sleep(1000);
                out.print("[?unit=]");
                return;
            }

            if (udsid ==null||"".equals(udsid))
            {
                Thread.sleep(1000);
                out.print("[?udsid=]");
                return;
            }            

            String classesRoot = this.getClass().getResource("/").toURI().getPath();
            // Canonical paths resolve ".." segments, so a unit name such as "../x" with root
            // /app/classes/ resolves to /app/x.db.properties, which fails the prefix test and is
            // rejected.
            if (!isInside(new File(classesRoot), new File(classesRoot+unitname+".db.properties")))
            {
                Thread.sleep(1000);
                out.print("[?unit=]");
                return;
            }
            
            InputStream in = SysDao.class.getClassLoader().getResourceAsStream(unitname+".db.properties");
            Properties unitprop =new Properties();
            unitprop.load(new java.io.InputStreamReader(in, "UTF-8"));   
            in.close();            
 //最多重试10次，等待dsid写入            
            String dd=unitprop.getProperty(unitname+".dsid");
            int cc=10;
            while(dd==null&&cc>0){
                Thread.sleep(1000);
                cc--;
                in = SysDao.class.getClassLoader().getResourceAsStream(unitname+".db.properties");
                unitprop.load(new java.io.InputStreamReader(in, "UTF-8"));   
                in.close();              
                dd=unitprop.getProperty(unitname+".dsid");
            }
            
            if(!EncryUtil.encrypt(udsid).equals(unitprop.getProperty(unitname+".dsid")))
            {
                Thread.sleep(1000);
                out.print("开发者ID有误！或者重试！");
                return;
            }
            
            // The presence of initpwd, not its value, marks a unit as already set up.
            if(unitprop.containsKey(unitname+".initpwd")){
                Thread.sleep(1000);
                out.print("不能重复初始化!");
                return;
            } 
            
            JdbcBase newbase=new JdbcBase(unitname,true);
            newbase.setUser(user);
            newbase.setServletContext(this.getServletContext());
            // Either the session user is an administrator under the session base and carries the
            // admin name, or SysDao reports fewer than two units, which lets the very first unit
            // be set up without logging in.
            if((user!=null&&user.isAdministrator(base)&&user.getName().equals(myString.adminUserName()))||SysDao.getUnitCounts()<2)
            {
                createDb(newbase,unitprop);
                DbDao.createAllTables(newbase);
                DbDao.setDefaultInfo(newbase);
                
                Random rand =new SecureRandom();
                // nextInt(999999) yields 0 to 999998; the number is stored only as the completion
                // marker checked above.
                int ipwd=rand.nextInt(999999);
                unitprop.setProperty(unitname+".initpwd", ""+ipwd);//初始化完成标志

                // The whole merged property set is rewritten over the original file, so keys
                // loaded earlier are kept and initpwd is added.
                FileOutputStream oFile = new FileOutputStream(this.getClass().getResource("/").toURI().getPath()+unitname+".db.properties" , false);//true表示追加打开
                unitprop.store(oFile, ""); 
                oFile.close();
                
                // Runs after initpwd is saved, so a failure during the import does not undo the
                // completion marker.
                importBaseComs(newbase,user);
                
                out.print("初始化成功！admin 可以登录了，默认密码 admin ！");    
            }
            else{
                out.print("已经存在其他账套，需要先用其他账套admin登录，才能增加新账套！");
                return;
            }
            
        }   catch (Exception ex){
            // Any failure in the steps above ends the request with only the exception message as
            // the response body.
            out.print(( ex.getMessage()));
        }
    }

    // Connects to the server's system database and creates the unit's database only when a name
    // lookup returns no row.
    private void createDb(JdbcBase base,Properties unitprop) throws Exception {
        String dbtimezone=unitprop.getProperty(base.getUnit()+".dbtimezone");
        dbtimezone=(dbtimezone==null)? "UTC": dbtimezone;
        String dbsys=unitprop.getProperty(base.getUnit()+".dbsys");
        String url =  unitprop.getProperty(base.getUnit()+".url")
                    +((dbsys==null||dbsys.isEmpty())?  "sys":dbsys)
                    +"?serverTimezone="+dbtimezone+"&useUnicode=true&characterEncoding=UTF-8&allowPublicKeyRetrieval=true";
        
        Connection conn = DriverManager.getConnection(url, unitprop.getProperty(base.getUnit()+".username"), EncryUtil.decrypt( unitprop.getProperty(base.getUnit()+".password")));       
 
        // Only the statement is in try-with-resources; the connection is closed in the finally
        // block so it is released whether or not creation succeeds.
        try (Statement stat = conn.createStatement()){
            // The database name is stored through EncryUtil and decrypted here, then placed
            // directly into both SQL strings.
            String dbname = EncryUtil.decrypt( unitprop.getProperty(base.getUnit()+".dbn"));          
            String checkdatabase = "show databases like \"" + dbname + "\";";
            String createdatabase = "create database " + dbname + " DEFAULT CHARACTER SET utf8  DEFAULT COLLATE utf8_unicode_ci ;";
            ResultSet resultSet =  stat.executeQuery(checkdatabase);          //判断数据库是否存在
            if (!resultSet.next()){
                stat.executeUpdate(createdatabase); 
            }
        }catch(Exception ex){
            throw ex;
        }finally{
            conn.close();   
        }
    }

    // Appending the separator keeps a sibling such as /app/classes2 from passing as inside
    // /app/classes.
    private static boolean isInside(File baseDir, File file) throws IOException
    {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    private void importBaseComs(JdbcBase base,User user) throws Exception
    {
        // The bundle is looked up by a fixed name in the upload directory; without it no
        // components are imported.
        String prefiledir=base.getFileuploaddir();
        File basecomFile=new File(prefiledir+"/base.com.rar");
        if(basecomFile.exists())
        {
            importCOMs(base,user,basecomFile);
        }
    }
    
    // Parses records of the form COMEXPORTHEAD json COMEXPORTCONTENT content and stores each as a
    // new version.
    private void importCOMs(JdbcBase base,User user,File tmpFile)
    {
        try(FileInputStream input = new FileInputStream(tmpFile)) {
            // The whole file is read into one buffer sized by its byte length and decoded as UTF-8
            // before parsing.
            int len=(int)tmpFile.length();
            byte[] buf = new byte[len];
            input.read(buf,0,len);
            String comstr=new String(buf,"UTF-8");
            String headmark="COMEXPORTHEAD";
            String contmark="COMEXPORTCONTENT";
            int begin;
            int loc;
            JSONObject jo;
            int clen;
            String name;
            String searchid;
            String mark;
            String restype;
            String type;
            String content;
            while(!comstr.isEmpty()){
                begin=comstr.indexOf(headmark);
                if(begin<0)
                {
                    break;
                }
                loc=comstr.indexOf(contmark);
                // loc is searched from the start of the remaining text, so a content marker before
                // the head marker or at position 0 stops parsing.
                if(loc<1)
                {
                    break;
                }
                jo=JSONObject.fromObject(comstr.substring(begin+headmark.length(),loc));                
                name=jo.getString("name");
                searchid=jo.getString("id");
                mark=jo.getString("mark");
                restype=(jo.containsKey("dir"))?jo.getString("dir"):"";
                clen=(jo.containsKey("length"))?jo.getInt("length"):0;
                type="模板组件";
                
                // With "length":5 and text "COMEXPORTCONTENThelloCOMEXPORTHEAD...", content is
                // "hello" and parsing resumes at the next head; a missing or zero length takes all
                // remaining text and ends the loop.
                if(clen>0)
                {
                    content=comstr.substring(loc+contmark.length(),loc+contmark.length()+clen);
                    comstr=comstr.substring(loc+contmark.length()+clen);
                }
                else{
                    content=comstr.substring(loc+contmark.length());
                    comstr="";
                }
                    Svn svn=new Svn(0,name,type,content
                            ,(user==null)?myString.adminUserName():user.getName(),searchid,0,mark);

                    // Each component is written as a version bump, the new record, pruning of
                    // versions above the bound Svn reports, and a log entry, in that order.
                    SvnDao.addVersion(base,searchid,type);
                    svn.setRestype(restype);
                    
                    SvnDao.add(base,svn);
                    SvnDao.deleteOldVersion(base,svn.getVersionUbound(),searchid);
                    LogDao.add(base,"导入组件:"+name+"["+searchid+"]",myString.logDevelopeType());

            }
            
        } catch(Exception e){
            
        }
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
        // GET and POST are handled identically, so the setup can be triggered by either method.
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
