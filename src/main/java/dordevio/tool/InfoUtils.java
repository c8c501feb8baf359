/*
 * Static helpers for the tool package. They identify the machine through OS commands and look up
 * nested JSON values by space-separated key paths. They also build per-unit and per-user upload
 * and download paths, discover the public IP address through a chain of web services, and turn
 * database and runtime error text into readable messages. Further helpers read and write UTF-8
 * files and strip session-held marker strings from request values. The class keeps no state;
 * methods that take JdbcBase read directories, size limits, the unit and the current user from it.
 */
package dordevio.tool;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.oa.User;

import net.sf.json.JSONObject;

import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class InfoUtils {
    /**
     * Private so the class is used only through its static methods.
     */
    private InfoUtils()
    {
    }

    /**
     * A lowercased os.name beginning with "win" selects the drive serial. Any other system reads
     * the processor ID line from dmidecode. Exceptions are swallowed and leave the result empty.
     */
    public static String getSerialNumber(String drive)
    {
        String result = "";
        try
        {
            String os = System.getProperty("os.name");
            if (os.toLowerCase().startsWith("win"))
            {
                result = getSerialNumberWin(drive);
            }else {
                result = getSerialNumberLinux("dmidecode -t processor | grep 'ID'","ID",":");
            }
        }
        catch(Exception e) { }
        return result;
    }
    
    /**
     * Writes a temporary VBScript that prints the serial number of the given drive, runs it with
     * cscript, and joins every output line. An empty or failed result falls back to
     * SysDao.getUUID16.
     */
    public static String getSerialNumberWin(String drive)
    {
        String result = "";
        File file = null;

        try
        {
            // writes a temporary VBScript that echoes the drive's serial number
            file = File.createTempFile("damn", ".vbs");
            // deleteOnExit backs up the explicit delete below in case the process fails before
            // reaching it.
            file.deleteOnExit();
            try (FileWriter fw = new FileWriter(file)){
                String vbs = "Set objFSO = CreateObject(\"Scripting.FileSystemObject\")\nSet colDrives = objFSO.Drives\nSet objDrive = colDrives.item(\"" + drive + "\")\n" + "Wscript.Echo objDrive.SerialNumber";
                fw.write(vbs);
            }
            Process p = Runtime.getRuntime().exec("cscript //NoLogo " + file.getPath());

            try (BufferedReader input =
                    new BufferedReader
                    (new InputStreamReader(p.getInputStream())))
            {
                String line;
                while((line = input.readLine()) != null)
                    result += line;
            }
            
        }catch(Exception e) { }
        if(file != null)
            file.delete();
        result=result.trim();
        if(result.equals(""))return SysDao.getUUID16("");
        return result;
    } 
    
    /**
     * Runs the command, reads only its standard output to the end, and returns it as text. Each
     * chunk is decoded with the platform default charset. Any exception returns an empty string.
     */
    public static String executeLinuxCmd(String cmd) {
        try {
            System.out.println("got cmd job : " + cmd);
            Runtime run = Runtime.getRuntime();
            Process process = run.exec(cmd);
            InputStream in = process.getInputStream();
            StringBuilder out = new StringBuilder();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) != -1;) {
                out.append(new String(b, 0, n));
            }
            in.close();
            process.destroy();
            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }
    
    /**
     * Returns the part after the separator from the first output line containing record, with all
     * spaces removed first. For example, "ID: 57 06 05 00" becomes "ID:57060500", which splits on
     * ":" to give "57060500". If no line matches, a fixed fallback string is returned.
     */
    public static String getSerialNumberLinux(String cmd,String record,String symbol)
      {
          String execResult = executeLinuxCmd(cmd);
          String[] infos = execResult.split("\n");
          for (String info : infos) {
              info = info.trim();
              if (info.contains(record)) {
                  String rinfo=info.replace(" ","");
                  String[] sn=rinfo.split(symbol);
                  return sn[1];
              }
          }
          return "996E0315B718309912H";
      }
    
    /**
     * Loads osconfig.properties from the classpath. An IOException during load leaves the returned
     * Properties empty.
     */
    public static Properties getOSConfig() 
    {
        Properties prop = new Properties();
        try {            
            InputStream in =JdbcBase.class.getClassLoader().getResourceAsStream("osconfig.properties");
            prop.load(in);
        } catch (IOException e) {}
        return prop;
    }
    
    /**
     * Walks a space-separated key path. For example, content {"a":{"b":" x "}} with keylist "a b"
     * returns "x". Empty input or a key missing at any level returns null, and every key except
     * the last must name an object.
     */
    public static String getJsonKeyValue(String content,String keylist){
        
        if(content==null||content.equals("")||keylist==null||keylist.equals(""))return null;
        JSONObject jo=JSONObject.fromObject(content);
        if(jo==null)return null;
        String[] klist=keylist.split(" ");
        for(int i=0;i<klist.length;i++){
            if(!jo.containsKey(klist[i]))return null;
            if(i==klist.length-1){
                return jo.getString(klist[i]).trim();
            }else{
                JSONObject fjos=jo.getJSONObject(klist[i]);
                jo=fjos;
            }
        }
        return null;        
    }
    
    /**
     * Same path walk as the String overload, but on an already parsed JSONObject, so it skips the
     * parsing step.
     */
    public static String getJsonKeyValue(JSONObject jo,String keylist){
        
        if(jo==null||keylist==null||keylist.equals(""))return null;
        String[] klist=keylist.split(" ");
        for(int i=0;i<klist.length;i++){
            if(!jo.containsKey(klist[i]))return null;
            if(i==klist.length-1){
                return jo.getString(klist[i]).trim();
            }else{
                JSONObject fjos=jo.getJSONObject(klist[i]);
                jo=fjos;
            }
        }
        return null;        
    }
    
    /**
     * Same path walk, returning the object found at the last key instead of its trimmed string.
     */
    public static JSONObject getJsonKeyObject(JSONObject jo,String keylist){
        
        if(jo==null||keylist==null||keylist.equals(""))return null;
        String[] klist=keylist.split(" ");
        for(int i=0;i<klist.length;i++){
            if(!jo.containsKey(klist[i]))return null;
            if(i==klist.length-1){
                return jo.getJSONObject(klist[i]);
            }else{
                JSONObject fjos=jo.getJSONObject(klist[i]);
                jo=fjos;
            }
        }
        return null;        
    }
    
    /**
     * Gson counterpart of the path walk, returning the array at the last key or null when any key
     * is absent.
     */
    public static JsonArray getJsonKeyArray(JsonObject jo,String keylist){
        
        if(jo==null||keylist==null||keylist.equals(""))return null;
        String[] klist=keylist.split(" ");
        for(int i=0;i<klist.length;i++){
            if(!jo.has(klist[i]))return null;
            if(i==klist.length-1){
                return jo.getAsJsonArray(klist[i]);
            }else{
                JsonObject fjos=jo.getAsJsonObject(klist[i]);
                jo=fjos;
            }
        }
        return null;        
    }
    
    /**
     * Builds `<upload dir>/<unit>`. mkdir creates only that last level, so the upload directory
     * itself must already exist.
     */
    public static String getBaseFilesDir(JdbcBase base ) throws Exception {
        String prefiledir = base.getFileuploaddir();
        String path=prefiledir+"/"+base.getUnit(); 
        File uploadDir = new File(path);
        if(!uploadDir.exists())uploadDir.mkdir(); 
        return path;        
    }       
    
    public static String getUserDir(JdbcBase base) throws Exception{
        
        User user=base.getUser();
        String prefiledir=base.getFileuploaddir();
        // A request without a user shares the "anyone" folder.
        String path=prefiledir+"/"+base.getUnit()+"/"+(user!=null?user.getName():"anyone");
        File uploadDir = new File(path);
        if(!uploadDir.exists())uploadDir.mkdir();
        return path;    
    }
    
    /**
     * Same path as getUserDir, but for an explicitly given user rather than the one held by base.
     */
    public static String getUploadDir2(JdbcBase base,User user) throws Exception{
        
        String prefiledir=base.getFileuploaddir();
        String path=prefiledir+"/"+base.getUnit()+"/"+(user!=null?user.getName():"anyone");
            File uploadDir = new File(path);
            if(!uploadDir.exists())uploadDir.mkdir();
            return path;          
    }
    
    /**
     * Web-facing counterpart of getUploadDir2. It builds the same unit and user layout under the
     * file web directory and creates nothing on disk.
     */
    public static String getDownloadDir2(JdbcBase base,User user){
        
        String prefilewebdir=base.getFilewebdir();
        return prefilewebdir+"/"+base.getUnit()+"/"+(user!=null?user.getName():"anyone");
                
    }
    
    /**
     * The in-memory threshold comes from the memory.threshold property in osconfig.properties. A
     * missing or non-numeric value makes parseInt throw.
     */
    public static ServletFileUpload getServletFileUpload(JdbcBase base,int maxsize){
        
        Properties ospro=getOSConfig();
        DiskFileItemFactory factory = new DiskFileItemFactory();
        factory.setSizeThreshold(Integer.parseInt(ospro.getProperty("memory.threshold"))); 
        factory.setRepository(new File(System.getProperty("java.io.tmpdir")));
        ServletFileUpload upload = new ServletFileUpload(factory);
        
        // A maxsize of zero or below uses the base's configured file size limit.
        if(maxsize>0)upload.setFileSizeMax(maxsize);
        else upload.setFileSizeMax(base.getFilemaxsize());
        
        upload.setHeaderEncoding("UTF-8");
        return upload;
        
        
    }
    
    /**
     * Tries the four lookups in order 0, 1, 2, 3 and returns the first non-empty answer. Null
     * means every source failed.
     */
    public static String getRealIp(){
        
        try{
            String rip=getRealIp0();
            if(rip!=null&&!rip.equals("")){
                return rip;
            }
            rip=getRealIp1();
            if(rip!=null&&!rip.equals("")){
                return rip;
            }
            rip=getRealIp2();
            if(rip!=null&&!rip.equals("")){
                return rip;
            }          
            rip=getRealIp3();
            if(rip!=null&&!rip.equals("")){
                return rip;
            }
            return null;
        }catch(Exception e){        
            return null;
        }
    
    }
    
    /**
     * Concatenates the whole response body without line breaks and returns it only if
     * RegExp.isValidIPAddress accepts it. Any network or parsing error yields null.
     */
    private static String getRealIp1() throws Exception{
        
        URL url=null;
        URLConnection con=null;
        InputStream ins=null;
        InputStreamReader isReader=null;
        BufferedReader bReader=null;
        StringBuilder webContent;
        String str,myip;
        
        try{
            
            url = new URL("http://icanhazip.com/");
            con=url.openConnection();
            // A browser-style User-Agent header is sent with the request.
            con.addRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64; rv:25.0) Gecko/20100101 Firefox/25.0");
            ins = con.getInputStream();
            isReader = new InputStreamReader(ins,"utf-8");
            bReader = new BufferedReader(isReader);
            webContent = new StringBuilder();
            while ((str = bReader.readLine()) != null) {
                webContent.append(str);
            }
            myip=webContent.toString();
            return RegExp.isValidIPAddress(myip)?myip:null;  
            
        }catch(Exception e){
            
            return null;
        
        }finally{
        
            if(ins != null)
                ins.close();
        
        }            
    }
    
    /**
     * Same fetch-and-validate steps as getRealIp1, using a different web service.
     */
    private static String getRealIp2() throws Exception{
        
        URL url=null;
        URLConnection con=null;
        InputStream ins=null;
        InputStreamReader isReader=null;
        BufferedReader bReader=null;
        StringBuilder webContent;
        String str,myip;
        
        try{
            
            url = new URL("http://www.trackip.net/ip");
            con=url.openConnection();
            con.addRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64; rv:25.0) Gecko/20100101 Firefox/25.0");
            ins = con.getInputStream();
            isReader = new InputStreamReader(ins,"utf-8");
            bReader = new BufferedReader(isReader);
            webContent = new StringBuilder();
            while ((str = bReader.readLine()) != null) {
                webContent.append(str);
            }
            myip=webContent.toString();
            return RegExp.isValidIPAddress(myip)?myip:null;  
            
        }catch(Exception e){
            
            return null;
        
        }finally{
        
            if(ins != null)
                ins.close();
        
        }            
    }
    
    /**
     * Takes the text between the first "<code>" and the first "</code"; the +6 skips the length of
     * "<code>". If either marker is absent, substring throws and the catch returns null.
     */
    private static String getRealIp3() throws Exception{
        
        URL url=null;
        URLConnection con=null;
        InputStream ins=null;
        InputStreamReader isReader=null;
        BufferedReader bReader=null;
        StringBuilder webContent;
        String str,myip;
        int p1,p2;
        
        try{
            
            url = new URL("https://ip.cn/");
            con=url.openConnection();
            con.addRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64; rv:25.0) Gecko/20100101 Firefox/25.0");
            ins = con.getInputStream();
            isReader = new InputStreamReader(ins,"utf-8");
            bReader = new BufferedReader(isReader);
            webContent = new StringBuilder();
            while ((str = bReader.readLine()) != null) {
                webContent.append(str);
            }
            
            p1=webContent.indexOf("<code>")+6;
            p2=webContent.indexOf("</code");
            myip=webContent.substring(p1, p2);
            return RegExp.isValidIPAddress(myip)?myip:null;  
            
        }catch(Exception e){
            
            return null;
        
        }finally{
        
            if(ins != null)
                ins.close();
        
        }            
    }
    
    /**
     * The host comes from the "sev" system property read through SysDao.getSysPropInfo. If that
     * property is empty, a built-in default host is used.
     */
    private static String getRealIp0() throws Exception{
        
        URL url=null;
        URLConnection con=null;
        InputStream ins=null;
        InputStreamReader isReader=null;
        BufferedReader bReader=null;
        StringBuilder webContent;
        String str,myip;
        String sev;
        
        try{
            
            sev=SysDao.getSysPropInfo("sev");
            sev=(sev!=null&&!sev.equals(""))?sev:"ipservice.example";           
            url = new URL("http://"+sev+"/aduipmap.php");
            con=url.openConnection();
            con.addRequestProperty("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64; rv:25.0) Gecko/20100101 Firefox/25.0");
            ins = con.getInputStream();
            isReader = new InputStreamReader(ins,"utf-8");
            bReader = new BufferedReader(isReader);
            webContent = new StringBuilder();
            while ((str = bReader.readLine()) != null) {
                webContent.append(str);
            }
            myip=webContent.toString();
            return RegExp.isValidIPAddress(myip)?myip:null;  
            
        }catch(Exception e){
            
            return null;
        
        }finally{
        
            if(ins != null)
                ins.close();
        
        }            
    }
    
    /**
     * The checks run in order and the first match decides the message. Known connection and login
     * errors map to fixed texts. A "Duplicate entry X for key" error keeps the captured X, for
     * example " 'abc' ", followed by a duplicate notice. Anything else is JSON-escaped and has
     * known exception and SQL phrases swapped for readable ones. A null err throws inside the try
     * and is returned unchanged as null.
     */
    public static String parseErrInfo(String err){
        
        try{
            Pattern pt;
            Matcher m;
                
            if(err.contains("The url cannot be null")||err.contains(myString.loginAgain()))err=myString.loginAgain();
            else if(err.contains(" Communications link failure"))err="数据库连接失败！";
            else if(err.contains("Access denied for user")&&err.contains("using password"))err="请核实数据库连接密码！";
            else if(err.contains("Could not create connection to database server"))err="数据库资源连接失败，请稍后重试，或者重新启动服务器！";
            else{
                pt = Pattern.compile("[\\s]+Duplicate entry(.+)for key[\\s]+");
                m = pt.matcher(err);
                if(m.find(0))err=m.group(1)+"字段的值重复了！";
                else{    
                    err=RegExp.EscapeJson(err);
                    err=err.replace("java.lang.Exception",":")    
                    .replace("java.lang.NullPointerException","空值错误")
                    .replace("javax.script.ScriptException","脚本异常")
                    .replace("com.mysql.jdbc.MysqlDataTruncation","数据库操作")      
                    .replace("Data truncation","数据截取")
                    .replace("Incorrect datetime value","错误的日期值")
                    .replace("for column","赋给字段")
                    .replace("at row","在行")
                    .replace("com.mysql.jdbc.exceptions.jdbc","数据库异常")
                    .replace("MySQLSyntaxErrorException","语法或类型错误")
                    .replace("Unknown column","未知的列名")
                    .replace("field list","字段列表")
                    .replace("$条件检查$", "")
                    .replace("java.sql.SQLException","SQL异常");
                }
            }  
            
        }catch(Exception e){}
        
        return err;
    }
    
    /**
     * Opens the file with append set to false, so existing content is replaced. Failures are
     * wrapped in a new Exception, and the writer is flushed and closed in finally.
     */
    public static void writeUTF8File(File file,String data) throws Exception{
        
        BufferedWriter output = null;
        try{
            output = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file,false),"UTF-8"));
            output.append(data);                               
        } catch ( Exception e ) {          
            throw(new Exception(e));          
        }finally {
            if(output!=null){
                output.flush();
                output.close();
            }
        }        
    }
    
    public static String readUTF8File(File file)  throws Exception{
        
        // The buffer is sized to the file length cast to int, and the bytes are decoded as UTF-8
        // in one step.
        byte[] buf=new byte[(int)file.length()];        
        try (FileInputStream input=new FileInputStream(file)) {
            input.read(buf);  
        }
        return new String(buf, "UTF-8");
  
    }
    
    // strips the five obfuscation tokens stored in the session under key1..key5
    public static String clearConfusion(HttpServletRequest request,String str,String key) throws Exception{
        
        // All five session attributes must be present, because calling toString on a missing one
        // throws a NullPointerException.
        HttpSession session = request.getSession();
        String cs1=session.getAttribute(key+"1").toString();
        String cs2=session.getAttribute(key+"2").toString();
        String cs3=session.getAttribute(key+"3").toString();
        String cs4=session.getAttribute(key+"4").toString();
        String cs5=session.getAttribute(key+"5").toString();
        
        // The value is URL-decoded twice, so the client must encode it twice. For example, "%2541"
        // decodes to "%41" and then to "A". The five strings are removed only after both
        // decodings, in order 1 to 5.
        str=URLDecoder.decode(URLDecoder.decode(str, "utf-8"), "utf-8");
        str=str.replace(cs1, "");
        str=str.replace(cs2, "");
        str=str.replace(cs3, "");
        str=str.replace(cs4, "");
        str=str.replace(cs5, "");
        
        return str;
    }      
    
}
