/*
 * Renders a FreeMarker template for one GETabletree node into a PrintWriter. parseFTLAndOut takes
 * the shared Configuration from JdbcBase and asks loadTemplateFile for the template name. That
 * method writes `<id>.ftl` into the FreeMarker temp directory from the latest stored Svn record if
 * the file is missing. The template is then processed against the map built by loadRootModel,
 * which merges system variables with data pulled from views listed in a second Svn record of the
 * node. The file on disk works as a cache: deleteTemplateFile removes it, so the next render
 * writes it again from storage.
 */
package dordevio.tool;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import dordevio.dao.SvnDao;
import dordevio.dao.SysDao;
import dordevio.db.JdbcBase;
import dordevio.getable.GETabletree;
import dordevio.getable.GEView;
import dordevio.getable.Svn;
import dordevio.oa.User;

public class FreeMarker {
    
    public static void parseFTLAndOut(JdbcBase base,GETabletree getb,PrintWriter out,User user) throws Exception{
              
        Configuration cfg=base.getFreemarkercfg();
        // A missing configuration aborts before any template file is created or read.
        if(cfg==null)throw(new Exception("FreeMarker对象异常！"));
 
        // Only the bare file name is passed, so the configuration's template loader must be rooted
        // in the same directory that loadTemplateFile writes to.
        Template temp=cfg.getTemplate(loadTemplateFile(base, getb));
        temp.process(loadRootModel(base, getb, user), out);    
  
    }
    
    /**
     * Builds the data model with one entry under the system key and one entry per configured view,
     * named by that view's varname. A later view with the same varname replaces the earlier one.
     */
    private static Map loadRootModel(JdbcBase base,GETabletree getb,User user) throws Exception{
        
        Map root=new HashMap();
        Map map;
        
        //读取系统信息；
        map=new HashMap();
        root.put("系统",map);
        List<String> sysvars=SysDao.getSysVars(base);
        if(sysvars!=null&&sysvars.size()>0){
            for(String s:sysvars)
            {
                Object v=SysDao.getSysObject(s, user, base);
                // Null system values are stored as empty strings, so templates always see a string
                // rather than a missing value.
                map.put(s, v!=null?v.toString():"");
            }
        }
        
        //将views绑定到root；
        String searchid="tid."+getb.getId()+".bid."+"props";
        Svn svn=SvnDao.findLastOne(base,searchid,"freeMarker");

        JsonObject jcont;
        if(svn!=null){
           
            // Each member of the "views" object is expected to hold varname, vid, param and
            // vartype. Without a props record, or without "views", only the system entry is
            // returned.
            jcont=(JsonObject)base.getGson().fromJson(svn.getContent(),JsonObject.class);
            if(jcont.has("views")){
            
            JsonObject jvs=jcont.getAsJsonObject("views");
            JsonArray params,jvr;
            JsonObject jv,jd,jdd;
            GEView gev;
            String varname,vname,vid,vartype;
            
            for(Iterator it=jvs.keySet().iterator();it.hasNext();){
                
                vname=(String)it.next();
                jv=jvs.getAsJsonObject(vname);
                varname=jv.get("varname").getAsString();
                vid=jv.get("vid").getAsString();
                params=jv.getAsJsonArray("param");
                vartype=jv.get("vartype").getAsString();
                
                gev=base.getGEView(vid);
                jvr=gev.getDataJsonarray(base,base.getConnection(false), params, -1, vname,"");
                
                // "var" binds just the first returned row as a map. "array" binds every row as a
                // list of maps. Any other vartype binds nothing for that view.
                switch(vartype){
                    case "var":
                        map=new HashMap();
                        root.put(varname,map);
                        if(jvr!=null&&jvr.size()>0){
                            jd=jvr.get(0).getAsJsonObject();
                            for(String fn:jd.keySet()){
                                jdd=jd.getAsJsonObject(fn);
                                // Field keys are split on dots and the second segment becomes the
                                // template key, taken from the field's "d" member. For example
                                // "t.name" becomes "name".
                                map.put(fn.split("\\.")[1],jdd.get("d").getAsString());
                            }
                        }
                        break;
                        
                    case "array":
                        List list=new ArrayList();
                        root.put(varname,list);
                        if(jvr!=null&&jvr.size()>0){
                            for(JsonElement je:jvr){                            
                                
                                jd=je.getAsJsonObject();
                                map=new HashMap();
                                for(String fn:jd.keySet()){
                                    jdd=jd.getAsJsonObject(fn);
                                    map.put(fn.split("\\.")[1],jdd.get("d").getAsString());
                                }
                                list.add(map);
                                
                            }
                        }
                        break;
                }                              
            }
            }
        }
        
        return root;    
    }
    
    /**
     * Returns the template name relative to the temp directory, creating the file from the latest
     * "tid.<id>.bid.ftl" record only when it does not already exist.
     */
    private static String loadTemplateFile(JdbcBase base,GETabletree getb) throws Exception{
        
        Svn svn;
        File tempfile=new File(base.getFreeMarkerTempPath()+"/"+getb.getId()+".ftl");
            // An existing file is reused as is, even if a newer record has been stored since; only
            // deleteTemplateFile forces a rewrite.
            if(!tempfile.exists()){
                String searchid="tid."+getb.getId()+".bid."+"ftl";
                svn=SvnDao.findLastOne(base,searchid,"freeMarker");
                if(svn==null)throw(new Exception("缺少FreeMarker模板文件！"));
                tempfile.createNewFile();
                InfoUtils.writeUTF8File(tempfile,svn.getContent());
            }
        return getb.getId()+".ftl";        
    }
    
    /**
     * Invalidates the cached template so the next render rebuilds it from storage. A failed or
     * unneeded delete is ignored.
     */
    public static void deleteTemplateFile(JdbcBase base,GETabletree getb) throws Exception{
        
        File tempfile=new File(base.getFreeMarkerTempPath()+"/"+getb.getId()+".ftl");
        tempfile.delete();
        
    }
}
