/*
 * Holds the metadata of one stored file: its ids, the owning object, a client-side name, a server
 * path and a web path. It also streams that file into an HTTP response, either as a download or
 * inline. download and render each build a disk path by joining the upload directory from JdbcBase
 * with the stored path. If no file exists there, they retry once with a leading "files/" removed.
 * Static helpers read a name's extension and test it against a fixed list of executable types.
 */
package dordevio.oa;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import dordevio.db.JdbcBase;

public class File implements Serializable {

    private int id;
    private int parentid;
    private String categoryid;///文件类型
    private String objid;///对应对象	
    private String type;///文件类型
    private String filename;///对应客户端的文件名称
    private String filepath;///对应服务器端的文件路径
    private String webpath;//文件代理路径：服务器端特色的虚拟路径or web路径
    private String createname;
    private Date createtime;

    /**
     * The parameter order puts webpath before filepath, which differs from the field order, so
     * positional callers must match this signature.
     */
    public File(int id, int parentid, String categoryid, String objid, String type, String filename,String webpath, String filepath, String createname, Date createtime) {
        this.id = id;
        this.parentid = parentid;
        this.categoryid = categoryid;
        this.objid = objid;
        this.type = type;
        this.filename = filename;
        this.filepath = filepath;
        this.webpath=webpath;
        this.createname = createname;
        this.createtime = createtime;
    }

    public File() {

    }

    @Override
    public String toString() {
        return "File [id=" + id + ", parentid=" + parentid + ", categoryid=" + categoryid + ", objid="+ objid+", type="+type+
                ", filename=" + filename + ", filepath="+filepath +", createname="+createname+", createtime="+createtime+ "]";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParentid() {
        return parentid;
    }

    public void setParentid(int parentid) {
        this.parentid = parentid;
    }

    public String getCategoryid() {
        return categoryid;
    }

    public void setCategoryid(String categoryid) {
        this.categoryid = categoryid;
    }

    public String getObjid() {
        return objid;
    }

    public void setObjid(String objid) {
        this.objid = objid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFilename() {
        return filename;
    }

    public void setWebpath(String webpath) {
        this.webpath = webpath;
    }
    
    /**
     * Prefers a non-empty webpath and falls back to filepath. For example, webpath "" with
     * filepath "a/b.png" returns "a/b.png". When both are null or empty, webpath itself (null or
     * "") is returned.
     */
    public String getWebpath() {
        if (webpath != null && !webpath.isEmpty()) {
            return webpath;
        } else if (filepath == null || filepath.isEmpty()) {
            return webpath;
        }
        return filepath;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * Returns the raw filepath, which download and render append to the upload directory.
     */
    public String getUploadpath() {  ///代表上载的路径，文件上载的路径
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getCreatename() {
        return createname;
    }

    public void setCreatename(String createname) {
        this.createname = createname;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    ///
    /// 是否属于可执行文件 
    ///
    public static boolean isExecutable(String filename) {
        // getExtensionName never returns null, so a null name gives "" and false. Locale.ROOT
        // makes "RUN.EXE" match "exe" whatever the default locale is.
        String ext = getExtensionName(filename).toLowerCase(Locale.ROOT);
        return ext.equals("js") || ext.equals("exe") ||ext.equals("vbs") || ext.equals("jsp") ||  ext.equals("java") ||  ext.equals("bat")||
                ext.equals("com")|| ext.equals("py") ||ext.equals("dll") ||  ext.equals("htm") ||  ext.equals("html")||  ext.equals("cmd")||
                ext.equals("class") ||  ext.equals("php") ||  ext.equals("jar");///简单处理之
    }

   /**
    * Returns the text after the last dot. "a.tar.gz" gives "gz" and ".bashrc" gives "bashrc",
    * because a dot at index 0 still counts. "name.", "noext", "" and null all give "".
    */
   public static String getExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1);
            }
        }
        return "";
    }                        

    public void download(JdbcBase base,HttpServletResponse response) throws Exception {
       String prefilepath=base.getFileuploaddir();
       // The first attempt is the upload directory, a slash, then the stored relative path.
       java.io.File file = new java.io.File(prefilepath+"/"+getUploadpath());
        if (file.exists() == false) {//尝试mplat项目模块获取文件
            String fpath = getUploadpath();
            // The fallback drops the six-character "files/" prefix, so "files/2/a.pdf" is looked
            // up as "2/a.pdf" under the same directory.
            if (fpath.startsWith("files/")) {
                fpath=fpath.substring(6);
                file = new java.io.File(prefilepath+"/"+fpath);
            }
            // Throws a plain Exception when neither candidate exists, and nothing is written to
            // the response.
            if (file.exists() == false) {
                throw new Exception("文件不存在！！！");
            }
        }
        FileInputStream fileInputStream = null;
        OutputStream outputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            // The client-side filename, not the disk name, is URL-encoded as UTF-8 so that
            // non-ASCII names fit in the header. URLEncoder turns spaces into "+".
            response.setHeader("Content-Disposition", "attachment;Filename=" + URLEncoder.encode(filename, "UTF-8"));
            response.setContentType("application/octet-stream; charset=UTF-8");
            outputStream = response.getOutputStream();
            int len = 0;

            // Copies in chunks of 1,024,000 bytes until read returns -1 at end of stream.
            byte[] bytes = new byte[1024000];
            while ((len = fileInputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, len);
            }
        } catch (Exception e) {
                throw new Exception(e.toString());
            }finally {
                 // The response stream is closed before the file stream. An exception thrown here
                 // replaces any exception already leaving the try block.
                 if (outputStream != null) {
                     try {
                         outputStream.close();
                     } catch (IOException e) {
                         throw new Exception(e.toString());
                     }
                 }
                 if (fileInputStream != null) {
                     try {
                         fileInputStream.close();
                     } catch (IOException e) {
                        throw new Exception(e.toString());
                     }
                 }
            }   
    }
    
    
    /**
     * Uses the same file lookup as download, but sends the bytes inline with a content type taken
     * from the extension and no Content-Disposition header.
     */
    public void render(JdbcBase base,HttpServletResponse response) throws Exception {
        String prefilepath=base.getFileuploaddir();
        java.io.File file = new java.io.File(prefilepath+"/"+getUploadpath());
        if (file.exists() == false) {//尝试mplat项目模块获取文件
            String fpath = getUploadpath();
            if (fpath.startsWith("files/")) {
                fpath=fpath.substring(6);
                file = new java.io.File(prefilepath+"/"+fpath);
            }
            if (file.exists() == false) {
                throw new Exception("文件不存在！！！");
            }
        }
        FileInputStream fileInputStream = null;
        OutputStream outputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            // The extension comes from the resolved disk file's name, not from the client
            // filename, and it is not lowercased. So "scan.PDF" gives "PDF", which does not match
            // the "pdf" case.
            String ext = getExtensionName(file.getName());
            switch (ext) {
                case "pdf":
                    response.setContentType("application/pdf");
                    break;
                default:
                  // Every other extension is mapped to "image/" plus the extension, so "png"
                  // becomes "image/png". A name without an extension yields "image/".
                  response.setContentType("image/"+ext);
                    break;
               }
            outputStream = response.getOutputStream();
            int len = 0;

            byte[] bytes = new byte[1024000];
            while ((len = fileInputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, len);
            }
        } catch (Exception e) {
                throw new Exception(e.toString());
            }finally {
                 // Cleanup works the same way as in download: output is closed first, then input,
                 // and each close failure is rethrown as a plain Exception.
                 if (outputStream != null) {
                     try {
                         outputStream.close();
                     } catch (IOException e) {
                         throw new Exception(e.toString());
                     }
                 }
                 if (fileInputStream != null) {
                     try {
                         fileInputStream.close();
                     } catch (IOException e) {
                        throw new Exception(e.toString());
                     }
                 }
            }   
    }
}
