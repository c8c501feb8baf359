package dordevio.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import dordevio.db.JdbcBase;
import dordevio.getable.GETabletree;
import dordevio.oa.User;
import dordevio.tool.RegExp;

@WebServlet(name = "queryGEBill", urlPatterns = {"/queryGEBill"})
public class queryGEBill extends HttpServlet {

    private String getNewBillScript(JdbcBase base, String cid, GETabletree getb, List<GETabletree> subgets, User user) throws Exception {
        String billcss = getb.getBillCss();
        String billscript = getb.getBillscript();
        String tid = getb.getId();

        StringBuilder script = new StringBuilder("<script>");

        if(!billscript.equals("")){
            script.append(billscript);
        }

        //新建
        script.append("function initBillAfter").append(cid).append("(){");
        //属主CSS
        if(!billcss.equals("")){
            script.append("var billcss=\"").append(RegExp.EscapeJson(billcss)).append("\";");
            script.append("appendPageCSS(billcss,'").append(cid).append("');");
        }
        script.append("g_d.subs=[];initLastCount();initNotnullEvent();dockDraggable();initBill('new','").append(cid).append("','").append(tid).append("','0',false);fillFashionMaindata('").append(cid).append("');$('#").append(cid).append("').show();initDataSpeci();");
        //所有子表的属主JS
        if(subgets != null && !subgets.isEmpty()){
            for(GETabletree subge : subgets){
                String dbtn = subge.getDbtname();
                //子表ID
                String stid = subge.getId();
                script.append("g_d.subs.push({dbtn:\"").append(dbtn).append("\",searchintable:false});addBtnPanel('").append(stid).append("');");
                script.append("$(\"#").append(dbtn).append("\").bootstrapTable({onSearch:function(text){mySearch(text);},onSort:function(n,o){mySort(n,o);},")
                    .append("toolbar:'#btn").append(stid).append("',")
                    .append(subge.isTreeEnable() || subge.isNopageable() ? "pagination:false," : "pagination:true,")
                    .append("showRefresh: false,").append(subge.isSearchable() && !subge.isSearchInTable() ? "search:true,":"search:false,")
                    .append("showFullscreen:true,offTree:true,pageList:[20,50,100,200000],pageSize:parseInt((getTableHeight('").append(dbtn).append("')-160)/35),")
                    .append("clickToSelect: false,striped:true,showToggle:true,")
                    .append(subge.isHtmlEscape() ? "escape:true," : "escape:false,")
                    .append("showColumns:true,showExport:true,exportTypes:['excel'],exportDataType: 'all',")
                    .append(subge.isHaveListfunc() ? "showFooter:true," : "")
                    .append("queryParams: function(param) {var pp={searchkey:\"\",apptoken:getAppToken(),appvid:getAppVid()};return pp;},url:\"\",method:'post',")
                    .append("contentType: 'application/x-www-form-urlencoded;charset=UTF-8',");
                if(!getb.getSubheight().isEmpty()){
                    script.append("height:getFixHeight(").append(getb.getSubheight()).append(",'").append(dbtn).append("'),");
                }
                if(subge.isTreeEnable()){
                    script.append("idField:'").append(subge.getTreeIdField()).append("'");
                    script.append(",treeShowField:'").append(subge.getTreeShowField()).append("'");
                    script.append(",parentIdField:'").append(subge.getTreeParentIdField()).append("'");
                    script.append(",onResetView:function(data){$(\"#").append(dbtn).append("\").treegrid({treeColumn:").append(subge.getTreeColumn()).append(1).append(",expanderExpandedClass: 'glyphicon glyphicon-triangle-bottom',expanderCollapsedClass: 'glyphicon glyphicon-triangle-right'});},");
                }

                script.append("rowStyle:subbillRowStyle").append(subge.getId()).append(",");
                script.append("onClickRow:myClickSubRow,");//点击行
                script.append("onDblClickRow:function (row){");
                script.append("viewSubBill('").append(stid).append("',row);");
                script.append("},");//双击行
                script.append("onPostBody:function(data){myOnPostBody(data,'").append(stid).append("','").append(dbtn).append("',").append(subge.getEquMergeFlds()).append(");},");//表格加载完成或翻页完成
                script.append("columns: [");
                script.append(getSubTableBootstraptableColumns(base, subge, getb, user));
                script.append("]});");
                //计算排色
                script.append(subge.getRowStyleScript(base, "subbillRowStyle"+subge.getId()));
            }//子表循环
        }
        script.append("initSubTblsResizable();initMainChangeEvents();initSubTopChangeEvents();initLoadfuncs();initMainSuits();myOnLoadSuccess(null,'new','").append(tid).append("','0');");

        //最后
        script.append("lastDo('','").append(cid).append("');");
        script.append("}");

        //字段的js动作
        script.append(getb.getMainFieldStyleScript(base));

        if(!getb.isNoDisptools()){
            script.append("displayNav(true);");
        }
        script.append("</script>");

        return script.toString();
    }

    private String getNewBillSubHtml(GETabletree getb, List<GETabletree> subgets) throws Exception {
        if(subgets == null || subgets.size() < 1){
            return "";
        }
        if(!getb.getFloatdocks().has("subbill")){
            return "";
        }
        JsonArray sobjs = getb.getFloatdocks().getAsJsonObject("subbill").getAsJsonObject("content").getAsJsonArray("objs");
        if(sobjs == null || sobjs.size() < 1){
            return "";
        }
        StringBuilder subhtml = new StringBuilder("");
        StringBuilder ulhtml = new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
        StringBuilder content = new StringBuilder("<div class='tab-content babygreenbg myusermargin'>");
        int i = 0;
        boolean bActive = false;
        for(JsonElement o : sobjs){
            JsonObject obj = o.getAsJsonObject();
            if(!obj.get("otype").getAsString().equals("子表")){
                continue;
            }
            for(GETabletree subge : subgets){

                if(!subge.getId().equals(obj.get("oid").getAsString())){
                    continue;//找子表
                }
                if(subge.isSubAlonedisp()){
                    if(i > 0){
                        //非第一个时，将前一个放在内容窗
                        ulhtml.append("</ul>");
                        content.append("</div>");
                        subhtml.append("<div class='subtabs subtab").append(i).append(" fadein'>");
                        subhtml.append(ulhtml);
                        subhtml.append(content);
                        subhtml.append("</div>");
                    }
                    //清理
                    bActive = false;
                    ulhtml = new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
                    content = new StringBuilder("<div class='tab-content babygreenbg myusermargin'>");
                }

                String subdbtn = subge.getDbtname();
                if(subdbtn.equals("") || subdbtn.equals("null")){
                    continue;//跳过表单
                }
                String tmp1 = "", tmp2 = "";
                if(subge.getPorder() > 0 && !bActive){
                    tmp1 = "class='active'";
                    tmp2 = "in active";
                    bActive = true;
                }
                int tw = subge.getFieldsDisplayTotalWidth();
                ulhtml.append("<li role='presentation' ").append(tmp1).append("><a href='#").append(subdbtn).append("tab")
                    .append("' aria-controls='profile' role='tab' data-toggle='tab' data-dbtn='").append(subdbtn).append("' class='").append(subge.getPorder() < 1 ? "nodisplay":"").append("'>")
                    .append(subge.getBiastitle()).append("</a></li>");
                //外搜索
                if(subge.isSearchInTable()){
                    content.append(getSearchfieldHtml(subge));
                }

                //内容窗口
                content.append("<div role='tabpanel' class='billsubs tab-pane fade ").append(tmp2).append("' id='")
                    .append(subdbtn).append("tab").append("'>");
                content.append("<table id='").append(subdbtn).append("' data-dbtn='").append(subdbtn)
                    .append("' data-tid='").append(subge.getId())
                    .append("' data-name='").append(subge.getName())
                    .append("' style='width:").append(tw).append("px;' class='table table-hover billsubtable table-striped' data-single-select='false' data-id-field=''>");
                content.append("</table>");
                content.append("</div>");
                i++;
            }
        }
        ulhtml.append("</ul>");
        content.append("</div>");
        subhtml.append("<div class='subtabs subtab").append(i).append(" fadein'>");
        subhtml.append(ulhtml);
        subhtml.append(content);
        subhtml.append("</div>");
        return subhtml.toString();
    }

}
