/*
 * Keeps hand-written HTML pages as files named `<node name>.html_` in the configured HTML page
 * directory. Every operation finds its file through pageFile, which refuses any name whose
 * canonical path lies outside that directory. saveCodes and getCodes write and read the page
 * source as UTF-8, while reName and copyFile move or duplicate it under another node name. render
 * streams the stored bytes unchanged to a servlet response as UTF-8 HTML.
 */
package dordevio.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import dordevio.db.JdbcBase;
import dordevio.getable.GETabletree;

import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;

public class HtmlPage {

    /**
     * Appended after a dot, so a node named "home" maps to "home.html_".
     */
    private final static String ext="html_";
    
    /**
     * Both the directory and the target are made canonical before comparing, so ".." segments are
     * resolved. For example, "../x.html_" lands outside the directory and throws.
     */
    private static File pageFile(JdbcBase base,String filename) throws Exception{
        
        String dirpath=base.getHtmlPageFilePath();
        File dir=new File(dirpath+"/").getCanonicalFile();
        File file=new File(dirpath+"/"+filename);
        if(!file.getCanonicalFile().toPath().startsWith(dir.toPath()))throw(new Exception("文件名无效！"));
        return file;
    }
    
     public static void saveCodes(JdbcBase base,GETabletree getb,JSONObject jcontent) throws Exception{
        
         String codes=InfoUtils.getJsonKeyValue(jcontent, "codes").trim();
         File htmlfile=pageFile(base,getb.getName()+"."+ext);
         InfoUtils.writeUTF8File(htmlfile, codes);
        
    }
    
    public static String getCodes(JdbcBase base,GETabletree getb) throws Exception{
        
        File htmlfile=pageFile(base,getb.getName()+"."+ext);
        // A missing page yields a fixed message string instead of an exception, so callers receive
        // that text as if it were the page source.
        if(!htmlfile.exists())return "文件不存在";
        else return InfoUtils.readUTF8File(htmlfile);
        
    }
    
    public static void deleteFile(JdbcBase base,GETabletree getb) throws Exception{
        
        File htmlfile=pageFile(base,getb.getName()+"."+ext);
        htmlfile.delete();
    }
    
    /**
     * Both the old and the new name pass the directory check. The boolean from renameTo is
     * ignored, so a failed rename goes unreported.
     */
    public static void reName(JdbcBase base,GETabletree getb,String newname) throws Exception{

        File htmlfile=pageFile(base,getb.getName()+"."+ext);
        File newhtmlfile=pageFile(base,newname+"."+ext);
        htmlfile.renameTo(newhtmlfile);
    }
    
    /**
     * Commons IO copies the file to the new name, replacing a file already there.
     */
    public static void copyFile(JdbcBase base,GETabletree getb,String newname) throws Exception{
        
        File htmlfile=pageFile(base,getb.getName()+"."+ext);
        File newhtmlfile=pageFile(base,newname+"."+ext);
        FileUtils.copyFile(htmlfile, newhtmlfile);
    }
    
    public static void render(JdbcBase base,GETabletree getb,HttpServletResponse response) throws Exception{
        
        File htmlfile=pageFile(base,getb.getName()+"."+ext);
        if(!htmlfile.exists())throw(new Exception("页面不存在！"));
        
        FileInputStream fileInputStream = null;  
        OutputStream outputStream = null;  
        try {  
            fileInputStream = new FileInputStream(htmlfile);  
            // The content type is set before the output stream is obtained, so the header is in
            // place when the first bytes are written.
            response.setContentType("text/html;charset=UTF-8");  
            outputStream = response.getOutputStream();  
            byte[] bytes = new byte[2048];  
            int len=0;  
            // Copies in 2048-byte chunks until read returns -1 at end of file.
            while ((len = fileInputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, len);  
            }  
        } catch (Exception e) {
            // Any failure is rethrown as a plain Exception that carries only the original's text.
            throw(new Exception(e.toString()));
        }finally{  
            // The response stream is closed before the file stream. An exception thrown while
            // closing it skips the file close below.
            if (outputStream != null) {
                try {  
                    outputStream.close();  
                } catch (IOException e) {
                    throw(new Exception(e.toString()));
                }  
            }  
            if (fileInputStream != null) {  
                try {  
                    fileInputStream.close();  
                } catch (IOException e) {
                    throw(new Exception(e.toString()));
                }  
            }  
  
        }  
    
    }
}
