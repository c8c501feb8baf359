package dordevio.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import dordevio.db.JdbcBase;
import dordevio.getable.Field;
import dordevio.getable.GETabletree;
import dordevio.oa.User;
import dordevio.tool.RegExp;

@WebServlet(name = "queryGEBill", urlPatterns = {"/queryGEBill"})
public class queryGEBill extends HttpServlet {


     // Builds the inline script for the view page of a bill with its sub tables. It defines
     // initBillAfter<cid> and doBeforeSave<cid>, then appends the main-field style script after
     // them.
     private String getViewBillScript(JdbcBase base, String cid, GETabletree getb, String bid, boolean islock, List<GETabletree> subgets, User user) throws Exception{
        // bid and cid are escaped here, before any use below. Each later append relies on this.
        bid = jsString(bid);
        cid = jsIdent(cid);
        String billcss = getb.getBillCss();
        String billscript = getb.getBillscript();
        String tid = getb.getId();
        StringBuilder script = new StringBuilder("<script>");
        if(!billscript.equals(""))
            script.append(billscript);
        script.append("function initBillAfter").append(cid).append("(){");
        if(!billcss.equals("")){
            script.append("var billcss=\"").append(RegExp.EscapeJson(billcss)).append("\";");
            script.append("appendPageCSS(billcss,'").append(cid).append("');");
        }
        script.append("g_d.subs=[];initLastCount();initNotnullEvent();initBill('view','").append(cid).append("','").append(tid).append("','").append(bid).append("',").append(islock?"true":"false").append(");");

        if (subgets!= null && !subgets.isEmpty()) {
            for (GETabletree subge : subgets) {
                // Each sub table is initialised before any of its getters are read.
                subge.init(base, null, "");
                String stid = subge.getId();
                String dbtn = subge.getDbtname();
                // One entry is pushed per sub table, in the same order as the bootstrapTable setup
                // that follows.
                script.append("g_d.subs.push({dbtn:\"").append(dbtn).append("\",searchintable:").append(String.valueOf(subge.isSearchInTable())).append("});");
                script.append("addLastCount();");
                script.append("addBtnPanel('").append(stid).append("');");
                script.append("$(\"#").append(dbtn).append("\").bootstrapTable({onSearch:function(text){mySearch(text);},onSort:function(n,o){mySort(n,o);},toolbar:'#btn").append(stid).append("',");
                // Tree tables and tables marked not pageable are never paginated.
                script.append(subge.isTreeEnable() || subge.isNopageable()?"pagination:false,":"pagination:true,");
                script.append("showRefresh: true,showExport:true,exportTypes:['excel'],exportDataType: 'all',");
                script.append(subge.isSearchable() && !subge.isSearchInTable()?"search:true,":"search:false,");
                script.append("showFullscreen:true,pageList:[20,50,100,200000],");
                // Page size fits rows of about 35px into the table height less 160px. For example,
                // a height of 860 gives (860-160)/35 = 20 rows.
                script.append("pageSize:parseInt((getTableHeight('").append(dbtn).append("')-160)/35),");
                script.append("showColumns:true,clickToSelect: false,striped:true,showColumns:true,offTree:true,showToggle:true,");
                script.append(subge.isHtmlEscape()?"escape:true,":"escape:false,");
                script.append(subge.isHaveListfunc()?"showFooter:true,":"");
                script.append("queryParams: function(param) {var pp={searchkey:\"\",apptoken:getAppToken(),appvid:getAppVid()");
                script.append("};return pp;},");
                if(!getb.getSubheight().isEmpty())
                   script.append("height:getFixHeight(").append(getb.getSubheight()).append(",'").append(dbtn).append("'),");
                // Cross and calendar views get no url and no columns here. They are filled by
                // initCrossView or initCalendarView after the table is created.
                if (!subge.isCrossview() && !subge.isCalendarview()) {
                   script.append("url: \"queryGEBills?tid=").append(tid).append("&model=data&porder=").append(subge.getPorder()).append("&stid=").append(subge.getId()).append("&bpid=").append(bid).append("\",");
                }
                script.append("method:'post',contentType: 'application/x-www-form-urlencoded;charset=UTF-8',");
                if(subge.isTreeEnable()){
                    script.append("idField:'").append(subge.getTreeIdField()).append("'");
                    script.append(",treeShowField:'").append(subge.getTreeShowField()).append("'");
                    script.append(",parentIdField:'").append(subge.getTreeParentIdField()).append("'");
                    script.append(",onResetView:function(data){");
                    script.append("$(\"#").append(dbtn).append("\").treegrid({");
                    script.append("treeColumn:").append(subge.getTreeColumn()).append(",");
                    script.append("expanderExpandedClass: 'glyphicon glyphicon-triangle-bottom',");
                    script.append("expanderCollapsedClass: 'glyphicon glyphicon-triangle-right'");
                    script.append("});");
                    script.append("},");
                }
                // The rowStyle name must match the name passed to getRowStyleScript at the end of
                // this loop body. Both are built as "subbillRowStyle" plus the sub table id.
                script.append("rowStyle:subbillRowStyle").append(stid).append(",");
                script.append("onClickRow:myClickSubRow,");
                script.append("onPostBody:function(data){myOnPostBody(data,'").append(stid).append("','").append(dbtn).append("',").append(subge.getEquMergeFlds()).append(");},");
                script.append("onLoadSuccess:function(rows){myOnLoadSuccess(rows,'view','").append(tid).append("','").append(bid).append("');},");
                if (!subge.isCrossview() && !subge.isCalendarview()) { //交叉表和日历视图需要自定义columns
                   script.append("columns: [");
                   script.append(getViewSubTableBootstraptableColumns(base, subge, getb, user));
                   script.append("]");
                }
                script.append("});");
                if (subge.isCrossview()) {
                    script.append("beginWait('加载数据...');initCrossView('").append(tid).append("','").append(stid).append("','").append(dbtn).append("','").append(bid).append("');");
                } else if (subge.isCalendarview()) {
                    script.append("beginWait('加载数据...');initCalendarView('").append(tid).append("','").append(stid).append("','").append(dbtn).append("','").append(bid).append("');");
                }
                script.append(subge.getRowStyleScript(base, "subbillRowStyle"+subge.getId()));
                
            }
        }
        script.append("initSubTblsResizable();");
        // This runs once after all sub tables are set up. myOnLoadSuccess gets null rows here,
        // unlike the per-table callback.
        script.append("getFashionbtn('").append(cid).append("');initLoadfuncs();dockDraggable();initMainSuits();myOnLoadSuccess(null,'view','").append(tid).append("','").append(bid).append("');");
        script.append("lastDo('").append(bid).append("','").append(cid).append("');");
        if(!getb.isNoDisptools())
            script.append("displayNav(true);");
        script.append("}");
        script.append("function doBeforeSave").append(cid).append("(){}");        
        script.append(getb.getMainFieldStyleScript(base));
        script.append("</script>");
        return script.toString();
    }
    private static String jsString(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        }
        return sb.toString();
    }
    // Keeps only letters, digits, '_' and '$', so the result can be joined onto generated function
    // names such as initBillAfter<cid>. Other characters are dropped, not replaced, so an input
    // made only of them gives an empty string. Character.isLetterOrDigit also accepts non-ASCII
    // letters.
    private static String jsIdent(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '_' || c == '$')
                sb.append(c);
        }
        return sb.toString();
    }
    // Builds the column arrays for bootstrapTable, one array per header row. Each array ends with
    // a trailing comma.
    private String getViewSubTableBootstraptableColumns(JdbcBase base, GETabletree getb, GETabletree pgetb, User user) throws Exception {
        StringBuilder jsonStr = new StringBuilder("");
        Field fld;
        String ftype, fm, dbfname, detailhtml, cssclass, link, style, fieldtitle, styledivscript;
        String[] ftitles,preftitles,nextftitles;
        boolean isField;
        List fieldtitles = new ArrayList();
        List fieldwidths = new ArrayList();
        // Row count is the largest number of title levels found on any field. The fieldtitles and
        // fieldwidths lists are indexed in the same order as getFields().
        int maxheadrows = getb.getFieldsTitleInfo(fieldtitles, fieldwidths);
        for (int headrowindex = 0; headrowindex < maxheadrows; headrowindex++) {//拼接表头栏位行
            jsonStr.append("[");
            if (headrowindex == 0) {
                // The hidden bid, operation and number columns appear only in the first row and
                // span every header row. Tree tables get no number column.
                jsonStr.append("{field:'bid',title: 'Bid',align:'center',visible:false,rowspan:").append(maxheadrows).append("},");            //primary column
                jsonStr.append("{field:'operation',title:'',width:75,rowspan:").append(maxheadrows).append(",formatter: function (value, row, index){return '';}},");     //operation column               
            if(!getb.isTreeEnable())
                jsonStr.append("{field:'num',title:'序号',align:'center',valign:'middle',width:45,rowspan:").append(maxheadrows).append(",formatter:function(value, row, index){return \"<div class='subrownum'>\"+(index + 1)+\"</div>\";}},");        //number column
            }
            int fieldindex = 0;
            // fieldindex must go up on every path, skips included, so it stays aligned with
            // fieldtitles.
            for (Iterator itr = getb.getFields().iterator(); itr.hasNext();) {//拼接表头内容
                fld = (Field) itr.next();
                ftitles = (String[]) fieldtitles.get(fieldindex);
                int colspan = 1;
                int rowspan = 1;
                int titlewidth = fld.getFieldwidthWithoutUnit();
                isField = true;
                // A field with fewer title levels than the maximum is written once, in row 0, with
                // a taller rowspan. It is then skipped for the rows that rowspan covers. For
                // example, with 3 rows and one title, it gets rowspan 3 in row 0 and is skipped in
                // rows 1 and 2.
                if (headrowindex > 0 && headrowindex <= maxheadrows - ftitles.length) {
                    fieldindex++;
                    continue;
                }
                // Past a field's last level, its last title is reused. This lets neighbours with
                // different depths be compared in the same row.
                fieldtitle = headrowindex >= ftitles.length ? ftitles[ftitles.length - 1] : ftitles[headrowindex];
                if (fieldindex > 0) {
                    preftitles = (String[]) fieldtitles.get(fieldindex - 1);
                    // If this field has the same title in this row as the field before it, the
                    // earlier field's cell already covers it through colspan.
                    if (fieldtitle.equals(headrowindex >= preftitles.length ? preftitles[preftitles.length - 1] : preftitles[headrowindex])) {//跨列
                        fieldindex++;
                        continue;
                    }
                }
                if (headrowindex == 0)  //如果是横向延长列，则只取最后1列，不本列rowspan自增1，其它行都是只写一列
                    rowspan += maxheadrows - ftitles.length;
                // Following fields with the same title in this row are merged into one cell. Their
                // widths are added to the cell width. The scan stops at the first title that
                // differs.
                for (int n = fieldindex + 1; n < fieldtitles.size(); n++) {
                    nextftitles = (String[]) fieldtitles.get(n);
                    if (fieldtitle.equals(headrowindex >= nextftitles.length ? nextftitles[nextftitles.length - 1] : nextftitles[headrowindex])) {
                        colspan++;
                        titlewidth += (Integer) fieldwidths.get(n);
                    } else {
                        break;
                    }
                }
                fieldindex++;
                // Only the row holding a field's last title level is a leaf. The upper rows are
                // group headers and carry no field binding.
                if (headrowindex < ftitles.length - 1)
                    isField = false;

                jsonStr.append("{width:").append(titlewidth);
                jsonStr.append(",title:\"").append(fieldtitle).append("\"");
                jsonStr.append(",colspan:").append(colspan).append(",rowspan:").append(rowspan);
                jsonStr.append(",valign:'middle'");
                if(!fld.isDisplay() || fld.isSysField())
                    jsonStr.append(",visible:false");

                if (isField) {   //必须是叶节点才拼接字段内容           
                    ftype = fld.getType();
                    dbfname = fld.getDbfname();
                    cssclass = fld.getCssClass();
                    fm = fld.getModel();
                    if (!fm.equals("button"))
                        jsonStr.append(",sortable:true");
                    // In tree tables the column that shows the tree keeps its default alignment,
                    // so the expander can lay out correctly.
                    if(!getb.isTreeEnable() || !getb.getTreeShowField().equals(dbfname))
                        jsonStr.append(",align:'").append(fld.getAlign()).append("'");
                    style = fld.getSubFieldCellStyle();
                    if(!style.equals(""))
                        jsonStr.append(",cellStyle:").append(style);
                    jsonStr.append(",field:'").append(dbfname).append("'");

                    detailhtml = fld.getFieldDetailhtml();
                    styledivscript = getb.getRowFieldStyleScript(base, fld);   //获取字段上的行样式
                    // A detail html expression takes precedence over every model and type
                    // formatter below.
                    if (!detailhtml.isEmpty()) {
                        detailhtml = getb.subRowScriptFields(detailhtml, user, base);
                        jsonStr.append(",formatter:function(v, row, index){");
                        jsonStr.append("return ").append(detailhtml).append(";");
                        jsonStr.append("}");
                    } else {
                        switch (fm) {
                            case "qbutton":    //查询按钮，快速查询按钮和执行按钮
                                jsonStr.append(getTDExecQbtnHtml(getb, fld, pgetb, styledivscript, base, user));
                                break;
                            case "button":   //执行按钮
                                jsonStr.append(getTDExecBtnHtml(getb, fld, pgetb, styledivscript, base, user));
                                break;
                            case "link":    //link
                                link = getb.subRowScriptFields(fld.getLink(), user, base);
                                // An empty link becomes the literal '' so the generated "hr="
                                // assignment is still valid JavaScript.
                                link = link.isEmpty() ? "''" : link;
                                jsonStr.append(",formatter:function(v, row, index) {");
                                jsonStr.append("var prediv='',enddiv='', hr=").append(link).append(";");
                                jsonStr.append(styledivscript);
                                switch (ftype) {
                                    case "是否":
                                        jsonStr.append("var hr=").append(link).append(";");
                                        jsonStr.append("return prediv+\"<a href='\"+hr+\"' target='_blank' class='").append(cssclass).append("'>\"+(v===true||v==='true'?\"√\":\"&nbsp;\")+\"</a>\"+enddiv;");
                                        break;
                                    case "图片":
                                        jsonStr.append("var hr=").append(link).append(";");
                                        jsonStr.append("return prediv+\"<a class='").append(cssclass).append(" imgfield' ");
                                        jsonStr.append("style='background-size:contain;background-image:url(\"+(v&&v!==''?myJSONParse(unescapeHTML(v)).webpath+'?'+(getImageSyncStr()):'')+\")'  href='\"+hr+\"' target='_blank'></a>\"+enddiv;");
                                        break;
                                    case "附件":
                                        jsonStr.append("var hr=").append(link).append(";");
                                        jsonStr.append("return prediv+\"<a class='").append(cssclass).append(" attfield' ");
                                        jsonStr.append(" href='\"+hr+\"' target='_blank'>\"+(v&&v!==''?myJSONParse(unescapeHTML(v)).name:'')+\"</a>\"+enddiv;");
                                        break;
                                    case "小数":
                                        jsonStr.append("var hr=").append(link).append(";");
                                        // Values that round to within 0.000001 of zero are shown
                                        // as blank instead of 0.
                                        jsonStr.append("var r='';if(v){if(v!==''){r=(v*1).toFixed(").append(fld.getDecimal()).append(");if((r<0.000001&&r>=0)||(r<0&&r>-0.000001)){r='&nbsp;';}}} ");
                                        jsonStr.append("return prediv+\"<a href='\"+hr+\"' target='_blank' class='").append(cssclass);
                                        jsonStr.append("'>\"+ r +\"</a>\"+enddiv;");
                                        break;
                                    default:
                                        jsonStr.append("var hr=").append(link).append(";");
                                        jsonStr.append("return prediv+\"<a href='\"+hr+\"' target='_blank' class='").append(cssclass).append("'>\"+(v?v:'&nbsp;')+\"</a>\"+enddiv;");
                                        break;
                                }
                                jsonStr.append("}");
                                break;
                            default:
                                switch (ftype) {
                                    case "是否":
                                        jsonStr.append(",").append("formatter : function(v, row, index){");
                                        jsonStr.append("var prediv='',enddiv='';");
                                        jsonStr.append(styledivscript);
                                        jsonStr.append("return prediv+\"<div class='").append(cssclass).append("'>\"+(v===true||v==='true'?\"√\":\"&nbsp;\")+\"</div>\"+enddiv;}");
                                        break;
                                    case "图片":
                                        jsonStr.append(",formatter:function(v, row, index) {");
                                        jsonStr.append("var prediv='',enddiv='';");
                                        jsonStr.append(styledivscript);
                                        jsonStr.append("return prediv+\"<div class='").append(cssclass).append(" imgfield' ");
                                        jsonStr.append("style='background-size:contain;background-image:url(\"+(v&&v!==''?myJSONParse(unescapeHTML(v)).webpath+'?'+(getImageSyncStr()):'')+\")' onclick=\\\"showFieldImage('").append(getb.getId()).append("',\"+index+\",'").append(dbfname).append("','").append(fld.getName()).append("',false,'\"+row.bid+\"');\\\" />\"+enddiv;}");
                                        break;
                                    case "附件":
                                        jsonStr.append(",formatter:function(v, row, index) {");
                                        jsonStr.append("var prediv='',enddiv='';");
                                        jsonStr.append(styledivscript);
                                        jsonStr.append("return prediv+\"<a class='").append(cssclass).append(" attfield' ");
                                        jsonStr.append(" href='\"+(v&&v!==''?myJSONParse(unescapeHTML(v)).webpath:'')+\"' ");
                                        jsonStr.append(" target='_blank'>\"+(v&&v!==''?myJSONParse(unescapeHTML(v)).name:'')+\"</a>\"+enddiv;}");
                                        break;
                                    case "小数":
                                        jsonStr.append(",formatter:function(v, row, index){");
                                        jsonStr.append("var prediv='',enddiv='';");
                                        jsonStr.append(styledivscript);
                                        jsonStr.append("var r='';if(v){if(v!==''){r=(v*1).toFixed(").append(fld.getDecimal()).append(");if((r<0.000001&&r>=0)||(r<0&&r>-0.000001)){r='&nbsp;';}}} ");
                                        jsonStr.append("return prediv+\"<div class='").append(cssclass);
                                        jsonStr.append("'>\"+ r +\"</div>\"+enddiv;");
                                        jsonStr.append("}");
                                        break;
                                    default:
                                        // With no class and no row style, no formatter is added,
                                        // and the table shows the raw value.
                                        if(cssclass.equals("") && styledivscript.length() <= 0)
                                            break;
                                        jsonStr.append(",formatter:function(v, row, index){");
                                        jsonStr.append("var prediv='',enddiv='';");
                                        jsonStr.append(styledivscript);
                                        jsonStr.append("return prediv+\"<div class='").append(cssclass).append("'>\"+(v?v:'&nbsp;')+\"</div>\"+enddiv;");
                                        jsonStr.append("}");
                                        break;
                                }
                                break;
                        }
                    }
                    
                    if (!fld.getListfunc().equals(""))
                        jsonStr.append(",").append(getb.getListfunc(fld.getListfunc(), dbfname, fld.getLstfunfix()));
                }
                jsonStr.append("},");
            }
            jsonStr.append("],");
        }
        return jsonStr.toString();
    }

     // Builds the sub-table tabs from the "subbill" float dock. Only objects of type 子表 with a
     // matching sub table id and a usable table name get a tab. An empty or missing dock gives an
     // empty string.
     private String getViewBillSubHtml(GETabletree getb, List<GETabletree> subgets) throws Exception{
        if(!getb.getFloatdocks().has("subbill"))
            return "";
        JsonArray sobjs = getb.getFloatdocks().getAsJsonObject("subbill").getAsJsonObject("content").getAsJsonArray("objs");
        if (sobjs==null || sobjs.size()<1)
            return "";
        StringBuilder subhtml = new StringBuilder("");
        StringBuilder ulhtml = new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
        StringBuilder content = new StringBuilder("<div class='tab-content babygreenbg myusermargin'>");
        int i = 0;
        boolean bActive = false;
        for(JsonElement o : sobjs) {
            JsonObject obj = o.getAsJsonObject();
            if(obj.get("otype").getAsString().equals("子表")){
                for(GETabletree subge : subgets) {
                  String dbtn = subge.getDbtname();
                  if(!dbtn.equals("") && !dbtn.equals("null"))
                    if(subge.getId().equals(obj.get("oid").getAsString())){
                        // A sub table shown on its own closes the current tab group, if any tabs
                        // were written, and starts a new one.
                        if(subge.isSubAlonedisp()){
                            if(i>0){
                                ulhtml.append("</ul>");
                                content.append("</div>");
                                subhtml.append("<div class='subtabs subtab").append(i).append(" fadein'>");
                                subhtml.append(ulhtml);
                                subhtml.append(content);
                                subhtml.append("</div>");
                            }
                            bActive = false;
                            ulhtml = new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
                            content = new StringBuilder("<div class='tab-content babygreenbg myusermargin'>");
                        }
                        String tmp1, tmp2;
                        // Within each group, the first sub table with porder above 0 is the active
                        // tab. Tables with porder below 1 get a hidden tab through the nodisplay
                        // class.
                        if( subge.getPorder()>0 && !bActive){
                            tmp1 = "class='active'";
                            tmp2 = "in active";
                            bActive = true;
                        }
                        else{
                            tmp1 = "";
                            tmp2 = "";
                        }
                        int tw = subge.getFieldsDisplayTotalWidth();
                        ulhtml.append("<li role='presentation' ").append(tmp1).append("><a href='#").append(dbtn).append("tab").append("' aria-controls='profile' role='tab' data-toggle='tab' data-dbtn='").append(dbtn).append("' class='").append(subge.getPorder()<1?"nodisplay":"").append("'>").append(subge.getBiastitle()).append("</a></li>");
                        if(subge.isSearchInTable())
                            content.append(getSearchfieldHtml(subge));
                        content.append("<div role='tabpanel' class='billsubs tab-pane fade ").append(tmp2).append("' id='").append(dbtn).append("tab").append("'>");
                        // The table id is the sub table name. This is the same id the generated
                        // script uses to select the table with $("#" + dbtn).
                        content.append("<table id='").append(dbtn).append("' data-dbtn='").append(dbtn).append("' data-tid='").append(subge.getId()).append("' data-name='").append(subge.getName()).append("' data-vtype='").append(subge.getViewType()).append("' style='width:").append(tw).append("px;' class='table table-hover billsubtable table-striped' data-single-select='false' data-id-field=''>");
                        content.append("</table>");
                        content.append("</div>");
                        i++;
                    }
                }
            }
        }
        ulhtml.append("</ul>");
        content.append("</div>");
        // The last group is always closed and written here. When nothing matched, this is an empty
        // tab group, and subtab takes the running count i.
        subhtml.append("<div class='subtabs subtab").append(i).append(" fadein'>");
        subhtml.append(ulhtml);
        subhtml.append(content);
        subhtml.append("</div>");

        return subhtml.toString();
    }
    
}
