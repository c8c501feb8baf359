/*
 * Builds an HTML fragment for a dashboard panel: a chart area or a plain heading, a list of saved
 * navigation links, and a toolbar with hidden forms plus the inline script that submits them.
 * processRequest reads the user and JdbcBase from an existing session and passes both to every
 * section method, which check permissions through User and PermiDao and read stored records
 * through SvnDao. Each stored link's content is JSON whose http, title, img and permi keys are
 * written by the emitted addFav script and read back by the two nav builders. GET and POST are
 * handled the same way.
 */
package dordevio.get;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.PermiDao;
import dordevio.dao.SvnDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.Svn;
import dordevio.oa.User;
import dordevio.tool.myMD5;

import net.sf.json.JSONObject;

@WebServlet(name = "getChart", urlPatterns = {"/getChart"})
public class getChart extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, Exception { 
        
        response.setContentType("text/html;charset=UTF-8");  
        // Passing false means no session is created, so a request without one leaves user and base
        // null and gets an empty body.
        HttpSession session = request.getSession(false);
        User user=null;
        JdbcBase base=null;
        if(session!=null) {
            user =  (User) session.getAttribute("user");
            base= (JdbcBase) session.getAttribute("base"); 
        }
        
        // The writer is taken before the login check, so the early return still sends an empty
        // text/html response rather than an error.
        PrintWriter out = response.getWriter(); 
        String html="";
        try {
            // A user whose name is the empty string is handled the same as no user at all.
            if(base==null || user==null || "".equals(user.getName())){
             return ;    
            } 
            html="<div class='thumbnail'><div class='caption'>";
            // The chart permission decides which header is used: users holding it get the empty
            // chart container, everyone else gets the static heading.
            if(user.havePermit(base, "业绩图表", myString.authorityQueryName())){
                html+=getSaleLines(); 
            }else{
                html+=getHead(); 
            } 
            // Personal links are appended before shared links, so both sets share one list and the
            // user's own entries come first.
            html+="<ul class='related-exp-link'>";
            html+=getSelfNavs(base, user); 
            html+=getCommonNavs(base, user); 
            html+="</ul>"; 
            html+=getFootTools(base, user);
            html+="   </div></div>"; 
            // Output is written only after every section succeeds, so a failure never sends a
            // half-built panel.
            out.print(html);
        } catch (Exception ex) { 
            out.print("异常！");
        }

    }
    
    public String getHead(){
        String html="<div id='charthead'><div></div></div><h3>统计图表</h3>";
        return html;
    }
    // Returns one list item linking to report.html with type=saleboard, or an empty string when
    // the user lacks the matching permission; getWorkboard and getWorkrate follow the same pattern
    // with their own permission and type.
    public String getSaleboard(JdbcBase base,User user)throws Exception{
        String html ="";
        if(user.havePermit(base, "项目看板", myString.authorityQueryName())){
        html="<li><a href='report.html?type=saleboard' title='' target='_blank'>订单产品项目看板</a></li>";
        }
        return html;
    }
    public String getWorkboard(JdbcBase base,User user)throws Exception{
        String html ="";
        if(user.havePermit(base, "作业看板", myString.authorityQueryName())){
        html="<li><a href='report.html?type=workboard' title='' target='_blank'>生产单元作业看板</a></li>";
        }
        return html;
    }
    public String getWorkrate(JdbcBase base,User user)throws Exception{
        String html ="";
        if(user.havePermit(base, "开工率", myString.authorityQueryName())){
        html="<li><a href='report.html?type=workrate' title='' target='_blank'>生产单元开工率</a></li>";
        }
        return html;
    }
    // Returns an empty, fixed-size container with id canvas-holder followed by an empty heading.
    public String getSaleLines(){
        String html="<div id='canvas-holder' style='width:90%;height:200px;'></div><h3></h3>"; 
        return html; 
        
    }

    // Escapes the five characters that matter in both element text and quoted attributes, so the
    // result can sit inside the single-quoted attributes built below; for example a<b becomes
    // a&lt;b. String.valueOf turns null into the text null.
    private static String escapeHtml(String s) {
        String v = String.valueOf(s);
        StringBuilder sb = new StringBuilder(v.length());
        for (char c : v.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String scriptArg(String s) {
        String v = String.valueOf(s);
        StringBuilder sb = new StringBuilder(v.length());
        for (char c : v.toCharArray()) {
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return escapeHtml(sb.toString());
    }

    // Decides whether a stored link may be used as an href; the check ignores case and all
    // characters at or below a space, so " Java Script:x" normalises to javascript:x and yields
    // "#".
    private static String linkTarget(String url) {
        String v = String.valueOf(url);
        StringBuilder sb = new StringBuilder();
        for (char c : v.toCharArray()) {
            if (c > ' ') {
                sb.append(Character.toLowerCase(c));
            }
        }
        String n = sb.toString();
        if (n.startsWith("javascript:") || n.startsWith("vbscript:") || n.startsWith("data:")) {
            return "#";
        }
        // Only the check uses the normalised copy; allowed links are returned exactly as stored,
        // keeping their case and spacing.
        return v;
    }
    // Lists the current user's own favourites, stored under the search id uid. followed by the
    // user id, so user 42 reads uid.42.
    private String getSelfNavs(JdbcBase base, User user) throws Exception {
        String type = "首页收藏"; 
        // This query is outside the try block, so a failure here propagates to processRequest
        // instead of yielding an empty list.
        List<Svn> svnlst = SvnDao.findAll(base, "uid." + user.getId(), type);
        StringBuilder html = new StringBuilder("");
        try {
            if (svnlst != null && svnlst.isEmpty() == false) {
                for (Svn svn : svnlst) {
                    // Content that fails to parse throws into the catch below, which drops the
                    // entire list, not just that entry.
                    JSONObject jo = JSONObject.fromObject(svn.getContent());  
                    String title = "";
                    String img = "img/cube1s.png";
                    // Records without an http key are skipped without output.
                    if (jo.containsKey("http")) {
                        // The last delNav argument is an MD5 of the search id, the user id and
                        // myMD5.getSolt(), so each delete button carries a value tied to that
                        // record and user.
                        String delstr = "<span class='exp-right'><a  href='javascript:;' onclick=\"delNav('"+scriptArg(svn.getType())+"','"+scriptArg(svn.getSearchid())+"','"+scriptArg(svn.getName())+"','"+myMD5.EncoderByMd5(svn.getSearchid()+user.getId()+myMD5.getSolt())+"');\"> -</a></span>";
                        
                        String http = jo.getString("http");
                        if (jo.containsKey("title")) {
                            title = jo.getString("title");
                        }
                        if (jo.containsKey("img")) {
                            img = jo.getString("img");
                        }
                        // Icon, link and title come from stored JSON and are escaped here; the
                        // link also passes through linkTarget first.
                        html.append("<li><img src='")
                                .append(escapeHtml(img))
                                .append("' width='20' height='20' alt='>>'/>&nbsp;&nbsp;<a href='")
                                .append(escapeHtml(linkTarget(http))).append("' title='' target='_blank'>")
                                .append(escapeHtml(title)).append("</a>")
                                .append(delstr)
                                .append("</li>");
                    }
                }
            }
            return html.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    // Lists the shared favourites stored under uid.all, which are the entries an administrator
    // adds through addFav.
    private String getCommonNavs(JdbcBase base, User user) throws Exception {
        String type = "首页收藏"; 
        List<Svn> svnlst = SvnDao.findAll(base, "uid.all", type);
        StringBuilder html = new StringBuilder("");
        try {
            if (svnlst != null && svnlst.size()>0) {
                for (Svn svn : svnlst) {
                    JSONObject jo = JSONObject.fromObject(svn.getContent());  
                    String title = "";
                    String permitname="";
                    boolean havePermi=false;
                    // A permi key names the permission needed to see the link; without it
                    // permitname stays empty and the link is public.
                    if(jo.containsKey("permi")){
                        permitname =jo.getString("permi");
                        havePermi = PermiDao.haveOptsByUserObj(base, user.getId(), permitname);
                    }
                    String img = "img/cube1s.png";
                    // Shown when the record has a link and the user holds the named permission,
                    // the link names none, or the user is an administrator; for example a
                    // non-admin without permission X skips a link whose permi is X.
                    if (jo.containsKey("http")&&(havePermi||permitname.equals("")||user.isAdministrator(base))) {
                        String delstr="";
                        // Only administrators get a delete button on shared links; for other users
                        // delstr stays empty.
                        if(user.isAdministrator(base))
                            delstr = "<span class='exp-right'><a  href='javascript:;' onclick=\"delNav('"+scriptArg(svn.getType())+"','"+scriptArg(svn.getSearchid())+"','"+scriptArg(svn.getName())+"','"+myMD5.EncoderByMd5(svn.getSearchid()+user.getId()+myMD5.getSolt())+"');\"> -</a></span>";
                       
                        
                        String http = jo.getString("http");
                        if (jo.containsKey("title")) {
                            title = jo.getString("title");
                        }
                        if (jo.containsKey("img")) {
                            img = jo.getString("img");
                        }
                        html.append("<li><img src='")
                                .append(escapeHtml(img))
                                .append("' width='20' height='20' alt='>>'/>&nbsp;&nbsp;<a href='")
                                .append(escapeHtml(linkTarget(http))).append("' title='' target='_blank'>")
                                .append(escapeHtml(title)).append("</a>").append(delstr).append("</li>");
                    }
                }
            }
            return html.toString();
        } catch (Exception ex) {
            return "";
        }
    }
    // Builds the toolbar, the hidden edit and add-favourite forms and the script functions they
    // call; administrator-only parts appear only when isAdministrator returns true.
    public String getFootTools(JdbcBase base,User user) throws Exception{
        StringBuilder html = new StringBuilder("");
        String u=user.getId()+"";
        // Administrators save favourites under "all", so the addFav script stores them as uid.all,
        // the shared list read by getCommonNavs; other users save under their own id.
        if(user.isAdministrator(base))u="all";
        
try {
       html.append("<div class='row'></div>  <ul class='nav'><li class='divider'></li></ul><div class='mytools pull-right'><ul class='nav nav-pills'>");     
        if(user.isAdministrator(base)){    
  html.append("<li role='presentation' class=''><a onclick=\"displayDiv('editsalelines');\"><i class='glyphicon glyphicon-edit'></i> 编辑</li></a>");
        }
html.append("<li role='presentation' class=''><a onclick=\"loadchartpad();\"><i class='glyphicon glyphicon-refresh'></i> 刷新</li></a><li role='presentation' class=''><a onclick=\"displayDiv('addfav');\"><i class='glyphicon glyphicon-heart'></i> 收藏</li></a></ul></div><ul class='nav'><li class='divider'></li></ul>");

// Administrators also get a form for the sales-line settings, prefilled from the record found
// under uid.oasalelines.
if(user.isAdministrator(base)){ 
    String searchid="uid.oasalelines";
    Svn svn = SvnDao.find(base, searchid, 0);
    String ovid="";
    String svid="";
    String otitle ="出库";
    String stitle = "销售" ;
    // With no stored record the inputs start with empty ids and the default titles.
    if(svn!=null){
        JSONObject jo = JSONObject.fromObject(svn.getContent());
        ovid=jo.getString("ovid");
        svid=jo.getString("svid");
        if(jo.containsKey("otitle")) otitle=jo.getString("otitle");
        if(jo.containsKey("stitle")) stitle=jo.getString("stitle");
    }
   html.append("<div id='editsalelines' style='display:none'>");         
  html.append("<div class='modal-footer'>  <button type='button' class='btn btn-default pull-left' data-dismiss='modal' onclick=\"displayDiv('editsalelines');\">取消</button>  ");
           html.append("<button type='button' class='btn btn-success pull-left' onclick=\"editSalelines();\">保存</button>  ");
                     html.append("</div> ");
html.append("<div class=''><form><div class=''><div class='input-group'><span class='input-group-addon'>预算</span>");
// Stored values go into value attributes only after escaping, so quotes in a saved title cannot
// end the attribute.
html.append("<input id='saleview' class='form-control' value='").append(escapeHtml(svid)).append("' placeholder='接口ID...' maxlength='30' type='text'/>");
html.append("<input id='saletitle' class='form-control' value='").append(escapeHtml(stitle)).append("' placeholder='标题...' maxlength='10' type='text'/>");
html.append("</div></div><div class=''><div class='input-group'><span class='input-group-addon'>成果</span>");
html.append("<input id='outview' class='form-control' value='").append(escapeHtml(ovid)).append("' placeholder='接口ID...' maxlength='30' type='text'/>");
html.append("<input id='outtitle' class='form-control' value='").append(escapeHtml(otitle)).append("' placeholder='标题...' maxlength='10' type='text'/>");
               html.append("</div></div></form></div>");   
html.append("</div>");    
}

   html.append("<div id='addfav' style='display:none'>");    
   html.append("<div class='modal-footer'>  <button type='button' class='btn btn-default pull-left' data-dismiss='modal' onclick=\"displayDiv('addfav');\">取消</button>  ");
           // u is passed straight into the addFav call and becomes part of the search id the
           // script builds.
           html.append("<button type='button' class='btn btn-success pull-left' onclick=\"addFav('").append(u).append("');\">确认</button>  ");
           html.append("&nbsp;&nbsp;&nbsp;<button type='button' class='btn btn-info' onclick=\"showSelIcon();\">更换图标</button>  ");
           html.append("<img id='mynavicon' class='' src='img/cube1s.png' height='20' width='20' ></img>  ");
           html.append("<label>要求尺寸：20 X 20</label>  ");
           html.append("</div> ");
html.append("<div class=''><form><div class=''><div class='input-group'><span class='input-group-addon'>功能链接</span><input id='funchttp' class='form-control' placeholder='...' maxlength='200' type='text'/></div></div><div class=''><div class='input-group'><span class='input-group-addon'>显示标题</span><input id='functitle' class='form-control' placeholder='...' maxlength='30' type='text'/></div></div><div class=''><div class='input-group'><span class='input-group-addon'>权限对象</span><input id='permitname' class='form-control' placeholder='...' maxlength='30' type='text'/></div></div></form></div>"); 
       
   html.append("</div>");   
        
// Every response defines these functions afresh, so the markup above relies on this script being
// inserted with it.
html.append("<script type='text/javascript'>");
if(user.isAdministrator(base)){    
    // Saves the four inputs under the same uid.oasalelines search id read above, then reloads the
    // panel through loadchartpad so the form shows the new values.
    html.append("function editSalelines(){"
            + "var svn={};svn.name='oasalelines';"
            + "svn.content={};"
            + "svn.content.stitle=$('#saletitle').val();"
            + "svn.content.otitle=$('#outtitle').val();"
            + "svn.content.svid=$('#saleview').val();"
            + "svn.content.ovid=$('#outview').val();"
            + "svn.searchid='uid.oasalelines';"
            + "svn.type='首页收藏';"
            + "$.post('addSvn',{svn:JSON.stringify(svn)},function(result){"
            + "var res = JSON.parse(result);"
            + "if(res.msg==='ok'){   loadchartpad();"
            + "}else{myAlert(res.msg);}}); "
            + "}");
}
// Writes the http, title, permi and img keys that getSelfNavs and getCommonNavs read; the icon
// comes from the src of #mynavicon.
html.append("function addFav(u){"
            + "var svn={};"
            + "svn.name=$('#functitle').val();"
            + "svn.content={};"
            + "svn.content.http=$('#funchttp').val();"
            + "svn.content.title=$('#functitle').val();"
            + "svn.content.permi=$('#permitname').val();"
            + "svn.content.img=$('#mynavicon').attr('src');"
            + "svn.searchid='uid.'+u;"
            + "svn.type='首页收藏';"
            + "$.post('addSvn',{svn:JSON.stringify(svn)},function(result){"
            + "var res = JSON.parse(result);"
            + "if(res.msg==='ok'){   loadchartpad();"
            + "}else{myAlert(res.msg);}}); "
            + "}");
// After confirmation, sends the record's type, search id, name and the MD5 value from the delete
// button to delSvn in delnav mode, then reloads the panel.
html.append("function delNav(type,sid,n,vid){Ewin.confirm({title:' 注意', message: '确实要删除收藏 ['+n+'] 吗？' }).on(function (e) {if (!e) {return;}var svn={};svn.type=type;svn.sid=sid;svn.vid=vid;svn.name=n;svn.mode='delnav';$.post('delSvn',{svn:JSON.stringify(svn)},function(result){var res = JSON.parse(result);if(res.msg==='ok'){   loadchartpad();}else{myAlert(res.msg);}}); }); }");
html.append("function uploadIcon(){$('#upicon').fileinput('upload'); }");
// Loads the icon list from queryFiles and builds one thumbnail per icon, titled by the file name
// without its extension (img/a/star.png gives star); clicking a thumbnail calls selecticon.
html.append("function showSelIcon(){"
        + "$.post('queryFiles',{case:'geticons'},function(result){var res = JSON.parse(result);"
        + "if((res['msg'])==='ok'){        "
        + "var html='';"
        + "html+=\"<div class='row'>\";"
        + "res.iconlist.forEach(function(icon){var fn=icon.split('/').pop().split('.'); "
        + "html+=      \"<a href='javascript:;'>\"; "
        + "html+=          \"<img class='imgborder' src='\"+icon+\"' data-toggle='tooltip' data-placement='left' title='\"+fn[0]+\"' onclick=\\\"selecticon('\"+icon+\"');\\\">\"; "
        + "html+=      \"</a>\";});"
        + "html+=\"</div>\";"
        + "$('#myIcons').html(html);"
        + "}}); "
        + "$('#myModalIcons').modal('show');"
        + "}");
// Copies the chosen icon into #mynavicon, where addFav picks it up, and closes the icon dialog.
html.append("function selecticon(icon){$('#mynavicon').attr('src',icon);$('#myModalIcons').modal('hide');}");
html.append("function setIconFileUrl(){var url='FileUpload?case=uploadicon&tid=nav';$('#upicon').fileinput('refresh',{'uploadUrl':url});}");

html.append("</script>");    
        return html.toString();
    }catch(Exception e){
        return "";
     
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
        try {
            // Exceptions that escape processRequest are discarded here, so the client gets
            // whatever was already written.
            processRequest(request, response);
        } catch (Exception ex) {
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
            // POST is handled exactly like GET.
            processRequest(request, response);
        } catch (Exception ex) {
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
