/*
 * Serves sales, order and device report data as JSON objects carrying a `msg` field, which is "ok"
 * on success. The choice depends on the `type` parameter. The session must hold a user and a
 * JdbcBase. Without them, or without a type, the reply is `{"msg":"false"}`. Most cases initialise
 * ErpiiDao with the base and pass its JSON output through unchanged. The "local" sales cases
 * instead read a GEView and turn its rows into arrays of title, month and amount objects.
 * Exceptions are turned into a `msg` holding the exception text.
 */
package dordevio.query;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.ErpiiDao;
import dordevio.dao.GEViewDao;
import dordevio.dao.SvnDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.GEView;
import dordevio.getable.Svn;
import dordevio.oa.User;

@WebServlet(name = "queryReport", urlPatterns = {"/queryReport"})
public class queryReport extends HttpServlet{
    // ParseException is declared here and caught by doGet and doPost, which log it.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, ParseException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try{
            HttpSession session = request.getSession(false);
            User user = null;
            JdbcBase base=null;
            if(session!=null){
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            
            String type=request.getParameter("type");
            String pp=request.getParameter("pp");        
            String buyer=request.getParameter("buyer");
            String sale=request.getParameter("sale");
            String device=request.getParameter("device");
            String startdate=request.getParameter("startdate");
            String limit=request.getParameter("limit");
            
         // Unlike the other query servlets, no module permission is checked here. The per-case
         // methods check their own permissions where they need them.
         if(base==null || type==null || user==null || "".equals(user.getName())){
             out.print("{\"msg\":\"false\"}");
             return;
         }
         
         // The ErpiiDao calls below receive the user but not the base, so ErpiiDao is initialised
         // with the base first on every request.
         ErpiiDao.init(base);
         String rs,gains,outs;
         switch(type){
             case "saleboard": rs=refreshSalesBoard(base,user,buyer,sale);
                 out.print(rs);
                 break;
             case "buyers": out.print(ErpiiDao.getBuyers(user));
                 break;
            case "sales": out.print(ErpiiDao.getUnclosedSaleBills(user,buyer));
                break; 
            // The workers and undodevices cases both use getUndoDevs. Here the device parameter
            // filters the result, while undodevices passes "".
            case "workers": out.print(ErpiiDao.getUndoDevs(user, device));
                break; 
            case "undotasks": out.print(ErpiiDao.getUndoTasks(user, device, limit));
                break; 
            case "undodevices": out.print(ErpiiDao.getUndoDevs(user, ""));
                break; 
            // The gains and outs strings are inserted raw into the object, so each must already be
            // valid JSON text.
            case "salelines":
                gains = ErpiiDao.getSaleGain(user);
                outs = ErpiiDao.getSaleOut(user);         
                out.write("{\"msg\":\"ok\",\"gains\":"+gains+",\"outs\":"+outs+"}");
                break;
            case "localsalelines":
                gains = getLocalSaleGain(base,pp,user);
                outs = getLocalSaleOut(base, pp,user);         
                out.write("{\"msg\":\"ok\",\"gains\":"+gains+",\"outs\":"+outs+"}");
                break;
            // Returns the device list together with the costs for the `device` and `startdate`
            // parameters.
            case "workrate": String devices = ErpiiDao.getDeviceInfos(user);
                String costs = ErpiiDao.getDevicesCost(device,startdate);
                out.write("{\"msg\":\"ok\",\"devices\":"+devices+",\"costs\":"+costs+"}");
                break;
            case "devices": 
                devices = ErpiiDao.getDeviceInfos(user);
                out.write("{\"msg\":\"ok\",\"devices\":"+devices+"}");
                break;
             default:
                out.print("{\"msg\":\"false\"}");
         };
        }catch(Exception ex){
            // The exception text is placed between quotes unescaped, so it becomes the msg value.
            out.print("{\"msg\":\""+ex.toString()+"\"}");
        }
    }
    
    // Needs the "项目看板" query right. The file is written under fileuploaddir/unit/username, and its
    // mirror path under filewebdir is returned. For example, upload dir "/data", unit "u1", user
    // "ann" and id 5 give the file "/data/u1/ann/5.json". mkdir creates only the last directory,
    // so fileuploaddir/unit must already exist.
    private String refreshSalesBoard(JdbcBase base,User user,String buyer,String sale) throws Exception{
        
        if(user.havePermit(base, "项目看板", myString.authorityQueryName())){
            String prefiledir =base.getFileuploaddir(); 
            File uploadDir = new File(prefiledir +
                    "/" + base.getUnit()+"/"+user.getName());
            if(!uploadDir.exists()) uploadDir.mkdir(); 
            String filename = uploadDir + "/" + user.getId() + ".json";  
            String htmlname = base.getFilewebdir()+"/"+base.getUnit()+"/"+user.getName()+
                    "/"+ user.getId() + ".json"; 
            // Only the exact reply "ok" from getBillParts counts as success. Anything else falls
            // through to msg false.
            if("ok".equals(ErpiiDao.getBillParts(buyer,sale,filename)))
                return "{\"msg\":\"ok\",\"jsonfile\":\""+htmlname+"\"}";
        }
        return "{\"msg\":\"false\"}";        
    }
    
    // Without the "业绩图表" right, this returns an object instead of an array. The view id comes from
    // the stored Svn record "uid.oasalelines", whose content is JSON with `svid` and an optional
    // `stitle`. When no record exists, `svid` is read from the pp parameter instead.
    public String getLocalSaleGain(JdbcBase base,String pp,User user
                    )throws Exception{
        
        if(!user.havePermit(base, "业绩图表", myString.authorityQueryName()))
            return "{\"msg\":\"No data!\"}";
        String svid=null;
        String stitle="销售";
        String searchid="uid.oasalelines";
        Svn svn=SvnDao.find(base, searchid,0);
        if(svn!=null){
            // When the stored record exists, its svid is used and pp is ignored.
            JsonObject jo=base.getGson().fromJson(svn.getContent(),JsonObject.class);
            svid=jo.get("svid").getAsString();
            if(jo.has("stitle")) stitle=jo.get("stitle").getAsString();
        }   
        if(svid==null){
            JsonObject jo=base.getGson().fromJson(pp,JsonObject.class);
            svid=jo.get("svid").getAsString();
        }
        GEView geview=GEViewDao.findAndInit(base, svid);
        List rslist = geview.getDataList(base,null,-1,user);
        
        StringBuilder data = new StringBuilder("");
        // Rows with no value or an empty value under "年月" are skipped. Each kept row gives an
        // object whose amount comes from "合同总金额", or "0" if that is absent. For example,
        // `{"title":"销售","年月":"2023-01","金额":"500"}`.
        if(rslist!=null && rslist.size()>0){
            for(Object li:rslist){
                HashMap rowData = (HashMap) li;
                Object o=rowData.get("年月");
                if(o!=null && !o.toString().isEmpty()){
                    if(data.length()>0) data.append(",");
                    data.append("{");
                    data.append("\"title\":\"").append(stitle).append("\",");
                    data.append("\"年月\":\"").append(o.toString()).append("\",");
                    o=rowData.get("合同总金额");
                    data.append("\"金额\":\"").append(o==null?"0":o.toString()).append("\"");
                    data.append("}");
                }              
            }
        }
        return "[" + data + "]";
    }

    // Mirrors getLocalSaleGain, but takes `ovid` and `otitle` (default "出库") and reads the amount
    // from "金额合计".
    public String getLocalSaleOut(JdbcBase base,String pp,User user
                    )throws Exception{    
        if(!user.havePermit(base, "业绩图表", myString.authorityQueryName()))
            return "{\"msg\":\"No data!\"}";
        String ovid=null;
        String otitle="出库";
        String searchid="uid.oasalelines";
        Svn svn=SvnDao.find(base, searchid,0);
        if(svn!=null){
            JsonObject jo=base.getGson().fromJson(svn.getContent(),JsonObject.class);
            ovid=jo.get("ovid").getAsString();
            if(jo.has("otitle")) otitle=jo.get("otitle").getAsString();
        }   
        if(ovid==null){
            JsonObject jo=base.getGson().fromJson(pp,JsonObject.class);
            ovid=jo.get("ovid").getAsString();
        }
        GEView geview=GEViewDao.findAndInit(base, ovid);
        List rslist = geview.getDataList(base,null,-1,user);
        
        StringBuilder data = new StringBuilder("");
        if(rslist!=null && rslist.size()>0){
            for(Object li:rslist){
                HashMap rowData = (HashMap) li;
                Object o=rowData.get("年月");
                if(o!=null && !o.toString().isEmpty()){
                    if(data.length()>0) data.append(",");
                    data.append("{");
                    data.append("\"title\":\"").append(otitle).append("\",");
                    data.append("\"年月\":\"").append(o.toString()).append("\",");
                    o=rowData.get("金额合计");
                    data.append("\"金额\":\"").append(o==null?"0":o.toString()).append("\"");
                    data.append("}");
                }              
            }
        }
        return "[" + data + "]";
    }
    // A ParseException is only logged. The response keeps whatever was already written.
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (ParseException ex) {
            Logger.getLogger(queryReport.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (ParseException ex) {
            Logger.getLogger(queryReport.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
