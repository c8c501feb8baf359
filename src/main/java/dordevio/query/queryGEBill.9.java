package dordevio.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import dordevio.db.JdbcBase;
import dordevio.getable.Field;
import dordevio.getable.GEBill;
import dordevio.getable.GETabletree;
import dordevio.oa.User;
import dordevio.tool.RegExp;

@WebServlet(name = "queryGEBill", urlPatterns = {"/queryGEBill"})
public class queryGEBill extends HttpServlet {
    // Builds the whole inline script for the bill edit page. The bill script goes first, then one
    // init function named initBillAfter plus cid, so each page instance gets its own entry point.
    private String getEditBillScript(JdbcBase base, String cid, GETabletree getb, GEBill geb, List<GETabletree> subgets, User user) throws Exception {
        String billcss = getb.getBillCss();
        String billscript = getb.getBillscript();
        String tid = getb.getId();
        StringBuilder script = new StringBuilder("<script>");
        if (!billscript.equals("")){
            script.append(billscript);
        }
        script.append("function initBillAfter").append(cid).append("(){");

        if(!billcss.equals("")) {
            // The CSS is placed inside a double-quoted JS string, so it is escaped first. Without
            // that, a quote or line break in the CSS would end the string and break the whole
            // script.
            script.append("var billcss=\"").append(RegExp.EscapeJson(billcss)).append("\";");
            script.append("appendPageCSS(billcss,'").append(cid).append("');");
        }
        // g_d.subs is reset and initBill runs before any sub table is pushed below, so the list
        // holds only this bill's sub tables, in loop order.
        script.append("g_d.subs=[];initLastCount();initNotnullEvent();dockDraggable();initBill('edit','").append(cid).append("','").append(tid).append("','").append(geb.getId()).append("',").append(geb.isLocked() ? "true" : "false").append(");initDataSpeci();");
        String bid = geb.getId();
        if(subgets!=null&&!subgets.isEmpty()) {
            for(GETabletree subge : subgets) {
                String dbtn = subge.getDbtname();
                String stid = subge.getId();
                script.append("g_d.subs.push({dbtn:\"").append(dbtn).append("\",searchintable:").append(subge.isSearchInTable()).append("});addLastCount();addBtnPanel('").append(stid).append("');");
                script.append("$(\"#").append(dbtn).append("\").bootstrapTable({onSearch:function(text){mySearch(text);},onSort:function(n,o){mySort(n,o);},toolbar:'#btn").append(stid).append("',");
                // Tree tables and non-pageable tables load all rows on one page.
                script.append(subge.isTreeEnable()||subge.isNopageable() ? ("pagination:false,") : ("pagination:true,"));
                // The toolbar search box is shown only when the table is searchable and does not
                // use its own in-table search field. The page size fits rows to the table height,
                // e.g. a height of 860 gives parseInt((860-160)/35) = 20 rows.
                script.append("showRefresh:false,").append(subge.isSearchable() && !subge.isSearchInTable() ? "search:true," : "search:false,").append("showFullscreen:true,clickToSelect:false,showColumns:true,offTree:true,").append("pageSize:parseInt((getTableHeight('").append(dbtn).append("')-160)/35),").append("striped:true,showExport:true,showToggle:true,pageList:[20,50,100,200000],").append(subge.isHtmlEscape() ? "escape:true,":"escape:false,").append("exportTypes:['excel'],exportDataType: 'all',").append(subge.isHaveListfunc() ? "showFooter:true,": "").append("queryParams: function(param) {   var pp={searchkey:\"\",apptoken:getAppToken(),appvid:getAppVid()};return pp;},url: \"queryGEBills?tid=")
                        .append(tid).append("&model=data&porder=").append(subge.getPorder()).append("&stid=").append(subge.getId()).append("&bpid=").append(bid)
                        .append("\",method:'post',contentType: 'application/x-www-form-urlencoded;charset=UTF-8',");
                if (!getb.getSubheight().isEmpty())
                    script.append("height:getFixHeight(").append(getb.getSubheight()).append(",'").append(dbtn).append("'),");
                if(subge.isTreeEnable()) {
                    script.append("idField:'").append(subge.getTreeIdField()).append("'");
                    script.append(",treeShowField:'").append(subge.getTreeShowField()).append("'");
                    script.append(",parentIdField:'").append(subge.getTreeParentIdField()).append("'");
                    script.append(",onResetView:function(data){$(\"#").append(dbtn).append("\").treegrid({treeColumn:").append(subge.getTreeColumn()).append(1).append(",expanderExpandedClass: 'glyphicon glyphicon-triangle-bottom',expanderCollapsedClass: 'glyphicon glyphicon-triangle-right'});},");
                }
                // This name must match the one passed to getRowStyleScript at the end of the loop,
                // which emits the function it refers to.
                script.append("rowStyle:subbillRowStyle").append(subge.getId()).append(",");
                script.append("onClickRow:myClickSubRow,");
                script.append("onDblClickRow: function (row){");
                script.append("viewSubBill('").append(stid).append("',row);");
                script.append("},");
                script.append("onPostBody:function(data){myOnPostBody(data,'").append(stid).append("','").append(dbtn).append("',").append(subge.getEquMergeFlds()).append(");},");
                script.append("onLoadSuccess:function(rows){myOnLoadSuccess(rows,'edit','").append(tid).append("','").append(bid).append("');},");
                script.append("columns: [");
                script.append(getSubTableBootstraptableColumns(base,subge,getb,user));
                script.append("]});");
                script.append(subge.getRowStyleScript(base,"subbillRowStyle"+subge.getId()));
            }
        }

        // These calls run after every sub table is set up. The closing myOnLoadSuccess has null
        // rows and stands for the main bill.
        script.append("initSubTblsResizable();");
        script.append("initMainChangeEvents();initSubTopChangeEvents();initLoadfuncs();initMainSuits();myOnLoadSuccess(null,'edit','");
        script.append(tid).append("','").append(bid).append("');");
        script.append("lastDo('").append(bid).append("','").append(cid).append("');");
        if (!getb.isNoDisptools())
            script.append("displayNav(true);");
        script.append("}");
        script.append(getb.getMainFieldStyleScript(base));
        script.append("</script>");
        return script.toString();
    }    
    
    // Builds the bootstrap-table column header rows for one sub table, as a list of row arrays.
    // Each field has a title path from getFieldsTitleInfo, and maxheadrows is the longest path.
    // fieldtitles and fieldwidths are read by position in getFields order, so fieldindex must step
    // once for every field on every path, skipped ones included.
    private String getSubTableBootstraptableColumns(JdbcBase base,GETabletree getb,GETabletree pgetb,User user)throws Exception{
        String dbtn = getb.getDbtname();
        String stid = getb.getId();
        StringBuilder json_str = new StringBuilder("");
        List<String[]> fieldtitles = new ArrayList<>();
        List<Integer> fieldwidths = new ArrayList<>();
        int maxheadrows = getb.getFieldsTitleInfo(fieldtitles, fieldwidths);
        for(int headrowindex=0;headrowindex<maxheadrows;headrowindex++){
            json_str.append("[");
            // The hidden bid column, the operation column and the row-number column appear only in
            // the first header row. They span all header rows.
            if(headrowindex==0){
                json_str.append("{field: 'bid',title: 'Bid',align:'center',visible:false,rowspan:").append(maxheadrows).append("},");
                json_str.append("{field: 'operation',title: '',width:75,rowspan:").append(maxheadrows).append(",formatter: function (value, row, index){")
                    .append("return \"<div class='subrowoperation'><a class='mydelsubbillbtn' href='javascript:;' ").append("onclick='delSubBill(\"+(index)+\",\\\"").append(dbtn).append("\\\",\\\"\"+(row.bid)+\"\\\");'><span class='' data-toggle='tooltip' data-placement='left' title='删除'><span class='glyphicon glyphicon-remove' alt='删除'></span></span></a>&nbsp;&nbsp;")
                    .append("<a class='myeditsubbillbtn' href='javascript:;' onclick='editSubBill(\\\"").append(stid).append("\\\",\"+(index)+\",\\\"").append(dbtn)
                        .append("\\\",\\\"\"+(row.bid)+\"\\\");'><span class='' data-toggle='tooltip' data-placement='left' title='编辑'><span class='glyphicon glyphicon-edit'></span></span></a>&nbsp;&nbsp;");
                    if(getb.isRoworderable())
                        json_str.append("<a href='javascript:;' onclick='upRow(\\\"").append(dbtn).append("\\\",\"+index+\",\\\"\"+(row.bid)+\"\\\");'><span class='' data-toggle='tooltip' data-placement='left' title='向上移'><span class='glyphicon glyphicon-arrow-up'></span></a>");
                    json_str.append("</div>\";},align:'left'},");
                if(!getb.isTreeEnable()) {
                    json_str.append("{field: 'num',title: '序号',align:'center',valign:'middle',width:45,rowspan:").append(maxheadrows).append(",formatter:function(value,row,index){")
                        .append("return \"<div class='subrownum'>\"+(index + 1)+\"</div>\";}},");
                }
            }
            int fieldindex = 0;
            for(Field fld:getb.getFields()){
                String[] ftitles = fieldtitles.get(fieldindex);
                int collspan=1,rowspan=1,titlewidth=fld.getFieldwidthWithoutUnit();
                boolean isField=true;
                // A field whose path is shorter than maxheadrows takes up the extra rows with its
                // first title. For example, with maxheadrows 3 and path ["A"], "A" spans rows 0 to
                // 2, so rows 1 and 2 emit nothing for this field.
                if((headrowindex>0 && (headrowindex)<=(maxheadrows-ftitles.length))){//merge rows
                    fieldindex++;
                    continue;
                }else{
                    // Past the end of the path, the last title is used. This lets a short path
                    // still be compared with its neighbours on deeper rows.
                    String fieldtitle = (headrowindex>=ftitles.length) ? ftitles[ftitles.length-1] : ftitles[headrowindex];

                    int n;
                    // If the field to the left has the same title on this row, that field's cell
                    // already covers this one through colspan, so no cell is emitted.
                    if(fieldindex>0 ){//横向合并list前一个是否与现在相等
                        String[] preftitles = fieldtitles.get(fieldindex-1);
                        String prefieldtitle = (headrowindex>=preftitles.length) ? preftitles[preftitles.length-1] : preftitles[headrowindex];
                        if(fieldtitle.equals(prefieldtitle)){//有合并
                            fieldindex++;
                            continue;                            
                        }
                    }
                    // Only row 0 carries the vertical stretch. The rows it covers are skipped by
                    // the check above.
                    if(headrowindex==0)
                        rowspan+=(maxheadrows-ftitles.length);

                    // Equal titles on this row in the fields that follow are merged into one cell,
                    // and their widths are added. For example, ["G","x"] at width 80 and ["G","y"]
                    // at width 60 give one "G" cell on row 0 with colspan 2 and width 140.
                    for(n=fieldindex+1;n<fieldtitles.size();n++){
                        String[] nextftitles = fieldtitles.get(n);
                        String ntitle = (headrowindex>=nextftitles.length) ? nextftitles[nextftitles.length-1] : nextftitles[headrowindex];
                        if(fieldtitle.equals(ntitle)){
                            collspan++;
                            titlewidth+=fieldwidths.get(n);
                        }else
                            break;
                    }
                    fieldindex++;
                    // Only the last level of a path is a real data column. Higher levels are group
                    // headers with no field binding.
                    if((headrowindex)<(ftitles.length-1))
                        isField=false;
                    json_str.append("{width:").append(titlewidth);
                    json_str.append(",title:\"").append(fieldtitle).append("\"");
                    json_str.append(",colspan:").append(collspan).append(",rowspan:").append(rowspan);
                    json_str.append(",valign:'middle'");
                    if(!fld.isDisplay()||fld.isSysField())
                        json_str.append(",visible:false");
                    if(isField){
                        String fdbn = fld.getDbfname();
                        String fm = fld.getModel();
                        //sortable: true     对应列的数据来进行排序 
                        json_str.append(",field:'").append(fdbn).append("'");
                        // The tree's show field gets no align.
                        if(getb.isTreeEnable()&&getb.getTreeShowField().equals(fdbn)){  //the tree's show field gets no align
                        }else{
                            json_str.append(",align:'").append(fld.getAlign()).append("'");
                        }
                        // Button-model columns are not sortable.
                        if(!fm.equals("button"))
                            json_str.append(",sortable:true");
                        String style = fld.getSubFieldCellStyle();
                        if(!style.equals(""))
                            json_str.append(",cellStyle:").append(style);
                        if(!fld.getListfunc().equals(""))
                            json_str.append(",").append(getb.getListfunc(fld.getListfunc(),fdbn,fld.getLstfunfix()));
                        // A field with a data spec gets its spec cell markup. Any other field gets
                        // the normal edit markup.
                        if(!fld.getDataspeci().equals(""))
                            json_str.append(getTDDataSpeciHtml(base,getb,fld,user));
                        else
                            json_str.append(getTDEditHtml(base,getb,fld,pgetb,user));
                    }
                    json_str.append("},");
                }
            }
            json_str.append("],");
        }
        return json_str.toString();
    }    
    
    // Builds the tab strip for the sub tables, in the order of the "subbill" float dock objs. If
    // there is no dock or the objs list is empty, the result is an empty string.
    private String getEditBillSubHtml(GETabletree getb,List<GETabletree> subgets) throws Exception {
        JsonArray sobjs;
        if(getb.getFloatdocks().has("subbill"))
            sobjs = getb.getFloatdocks().getAsJsonObject("subbill").getAsJsonObject("content").getAsJsonArray("objs");
        else
            return "";
        if(sobjs==null || sobjs.size()<1)
            return "";
        StringBuilder subhtml = new StringBuilder("");
        StringBuilder ulhtml = new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
        StringBuilder content = new StringBuilder("<div class='tab-content babygreenbg myusermargin'>");
        int i=0;
        boolean bActive = false;
        for(JsonElement o:sobjs){
            JsonObject obj = o.getAsJsonObject();
            if(obj.get("otype").getAsString().equals("子表")){
                for(GETabletree subge:subgets){
                    if(subge.getId().equals(obj.get("oid").getAsString())){
                        // A sub table marked to show alone starts a new tab group. The group built
                        // so far is closed and written out only if at least one tab was added
                        // before this one.
                        if(subge.isSubAlonedisp()){
                            if(i>0){    //not first sub
                                ulhtml.append("</ul>");
                                content.append("</div>");
                                subhtml.append("<div class='subtabs subtab").append(i).append(" fadein'>");
                                subhtml.append(ulhtml);
                                subhtml.append(content);
                                subhtml.append("</div>");
                            }
                            // Each group gets its own active tab.
                            bActive = false;
                            ulhtml = new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
                            content = new StringBuilder("<div class='tab-content babygreenbg myusermargin'>");
                        }
                        String subdbtn = subge.getDbtname();
                        // A sub table with an empty or "null" table name gets no tab, and i is not
                        // increased.
                        if (subdbtn.equals("") || subdbtn.equals("null")) {
                            continue;
                        }
                        String selstr;
                        String actstr;
                        // The first tab in a group with porder above 0 becomes active. Tabs with
                        // porder below 1 are still emitted but carry the nodisplay class.
                        if (subge.getPorder() > 0 && !bActive) {
                            selstr = "class='active'";
                            actstr = "in active";
                            bActive = true;
                        } else {
                            selstr = "";
                            actstr = "";
                        }
                        int tw = subge.getFieldsDisplayTotalWidth();
                        // The href target, the tab-pane id and the table id below all come from
                        // subdbtn. They must stay in step for tab switching and for the
                        // bootstrapTable selector in the script.
                        ulhtml.append("<li role='presentation' ").append(selstr).append("><a href='#").append(subdbtn).append("tab").append("' aria-controls='profile' role='tab' data-toggle='tab' data-dbtn='").append(subdbtn).append("' class='").append((subge.getPorder() < 1 ? "nodisplay" : "")).append("'>").append(subge.getBiastitle()).append("</a></li>");
                        if (subge.isSearchInTable()) {
                            content.append(getSearchfieldHtml(subge));
                        }
                        content.append("<div role='tabpanel' class='billsubs tab-pane fade ").append(actstr).append("' id='").append(subdbtn).append("tab").append("'>");
                        content.append("<table id='").append(subdbtn).append("' data-dbtn='").append(subdbtn).append("' data-tid='").append(subge.getId()).append("' data-name='").append(subge.getName()).append("' style='width:").append(tw).append("px;' class='table table-hover billsubtable table-striped' data-single-select='false' data-id-field=''>");
                        content.append("</table>");
                        content.append("</div>");
                        i++;                              
                    }
                }
            }
        }
        // The last group is always written out, even when no tab was added to it. Its class number
        // is the total tab count.
        ulhtml.append("</ul>");
        content.append("</div>");
        subhtml.append("<div class='subtabs subtab").append(i).append(" fadein'>");
        subhtml.append(ulhtml);
        subhtml.append(content);
        subhtml.append("</div>");
        return subhtml.toString();
    }

}
