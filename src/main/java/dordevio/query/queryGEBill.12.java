package dordevio.query;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import dordevio.db.JdbcBase;
import dordevio.getable.Field;
import dordevio.getable.GETabletree;
import dordevio.oa.User;

/*
 * Builds the HTML and JavaScript formatter fragments for table cells in the GE bill query,
 * depending on the field type and whether the field is a button, a read-only field or an editable one.
 */
@WebServlet(name = "queryGEBill",
            urlPatterns = {"/queryGEBill"})
public class queryGEBill extends HttpServlet  
{
    private String getTDExecBtnHtml(GETabletree subge,Field fld,
            GETabletree pgetb,String styledivscript,JdbcBase base,User user) throws Exception{
        if(fld.isSysField()) return "";
        StringBuilder jsonStr=new StringBuilder("");
        String fdbn=fld.getDbfname();
        String dbtn=subge.getDbtname();
        String tid=subge.getId();
        
        String cssclass=fld.getCssClass();
        String tooltip=fld.getTooltip();
        String detailhtml=fld.getFieldDetailhtml();
        
        if(!tooltip.isEmpty()) tooltip=" data-toggle='tooltip' data-placement='left' title='"+tooltip+"' ";

        jsonStr.append(",formatter:function(value, row, index){");
        jsonStr.append("var prediv='',enddiv='';");
        jsonStr.append(styledivscript);
        jsonStr.append("return prediv+\"<div class='").append(cssclass).append(" dspetd ").append(fdbn).
                append("'><button type='button' ");
        jsonStr.append("class='btn btn-xs btn-info' onclick=\\\"execbtn('fieldbtn',this,'").
                append(tid).append(fdbn).append("','");
        jsonStr.append(pgetb.getId()).append("',false,'").append(dbtn).
                append("',\"+index+\",'\"+row.bid+\"');\\\"").append(tooltip).append(">");
        
        if(!detailhtml.isEmpty()){
            detailhtml=subge.subRowScriptFields(detailhtml, user, base);
            jsonStr.append("\"+(").append(detailhtml).append(")+\"");
        }else{
            jsonStr.append("<label>").append(fld.getDefaultval()).append("</label>");
        }
        jsonStr.append("</button></div>\"+enddiv;}");
        return jsonStr.toString();
    }
    
    private String getTDExecQbtnHtml(GETabletree subge,Field fld,
            GETabletree pgetb,String styledivscript,JdbcBase base,User user) throws Exception{
        if(fld.isSysField()) return "";
        StringBuilder jsonStr=new StringBuilder("");
        String fdbn=fld.getDbfname();
        String dbtn=subge.getDbtname();
        String tid=subge.getId();

        String ftype=fld.getType();
        String cssclass=fld.getCssClass();
        String detailhtml=fld.getFieldDetailhtml();
        if(!detailhtml.isEmpty()){
            detailhtml=subge.subRowScriptFields(detailhtml, user, base);
        }
        String tooltip=fld.getTooltip();
        if(!tooltip.isEmpty()) tooltip=" data-toggle='tooltip' data-placement='left' title='"+tooltip+"' ";
        switch(ftype){
            case "图片":
            case "图表":
            case "附件": break;
            case "是否":
                jsonStr.append(",formatter : function(value, row, index){");
                jsonStr.append("var prediv='',enddiv='';");
                jsonStr.append(styledivscript);
                jsonStr.append("return prediv+\"<div class='").append(fdbn).append(" ").
                        append(cssclass).append(" '><font class='tdedit' onclick=\\\"execbtn('fieldbtn',this,'").
                        append(tid).append(fdbn).append("','").
                        append(pgetb.getId()).append("',false,'").append(dbtn).
                append("',\"+index+\",'\"+row.bid+\"');\\\"").append(tooltip).append(">");
                //自定义模板显示
                if(!detailhtml.isEmpty()){
                    jsonStr.append("\"+(").append(detailhtml).append(")+\"");
                }else{
                    jsonStr.append("<label>\"+(value===true||value==='true'?\"√\":\"...\")+\"</label>");
                }
                jsonStr.append("</font></div>\"+enddiv;}");
                break;
            default:
                String vs="value";
                if(ftype.equals("小数")){
                    vs="(value*1).toFixed("+fld.getDecimal()+")";
                }
                jsonStr.append(",formatter:function(value, row, index){");
                jsonStr.append("var prediv='',enddiv='';");
                jsonStr.append(styledivscript);
                jsonStr.append("var val='...';if(value&&value!==''){val=").append(vs).append(";}").
                        append("return prediv+(value?\"<div class='").append(fdbn).append(" ").
                        append(cssclass).append(" '>\":\"\")+\"<font class='tdedit' ");
                jsonStr.append("onclick=\\\"execbtn('fieldbtn',this,'").
                        append(tid).append(fdbn).append("','").
                        append(pgetb.getId()).append("',false,'").
                        append(dbtn).
                        append("',\"+index+\",'\"+row.bid+\"');\\\"").append(tooltip).append(">");
                if(!detailhtml.isEmpty()){
                    jsonStr.append("\"+(").append(detailhtml).append(")+\"");
                }else{
                    jsonStr.append("\"+val+\"");
                }
                jsonStr.append("</font>\"+(value?\"</div>\":\"\")+enddiv;}");
                break;
        }
        return jsonStr.toString();
    }
    private String getTDEditHtml(JdbcBase base,GETabletree getb,Field fld,GETabletree pgetb,User user) throws Exception{
        if(fld.isSysField()) return "";
        StringBuilder jsonStr=new StringBuilder("");
        String fdbn=fld.getDbfname();
        String ftype=fld.getType();
        String dbtn=getb.getDbtname();
        String fn=fld.getName();
        String tid=getb.getId();
        String fm=fld.getModel();//数据可编辑状态
        String cssclass=fld.getCssClass();
        String fd=fld.getDecimal();
        
        String fcnc=getb.getCNC(fdbn);
        String detailhtml=fld.getFieldDetailhtml();
        if(!detailhtml.isEmpty()){
            //解析自定义模板
            detailhtml=getb.subRowScriptFields(detailhtml, user, base);
        }
        String tooltip=fld.getTooltip();
        String vs="value";
        if(ftype.equals("小数")){
            vs="(value*1).toFixed("+fd+")";
        }
        if(!tooltip.isEmpty()) tooltip=" data-toggle='tooltip' data-placement='left' title='"+tooltip+"' ";
        String styledivscript=getb.getRowFieldStyleScript(base, fld);
        String fldlockscript=getb.getRowFieldLockScript(base, fld);
        if(fm.equals("qbutton")){
            switch(ftype){
                case "图片":
                case "图表":
                case "附件": break;
                case "是否":
                    jsonStr.append(",formatter : function(value, row, index){");
                    jsonStr.append("var prediv='',enddiv='';");
                    jsonStr.append(styledivscript);
                    jsonStr.append("return prediv+\"<div class='").
                            append(cssclass).append(" ").
                            append(fdbn).append("'><font class='tdedit' ");
                    jsonStr.append("onclick=\\\"execbtn('fieldbtn',this,'").
                            append(tid).append(fdbn).append("','").
                            append(pgetb.getId()).append("',false,'").append(dbtn).
                            append("',\"+index+\",'\"+row.bid+\"');\\\" ").append(tooltip).append(">");
                    //自定义模板显示
                    if(!detailhtml.isEmpty()){
                        jsonStr.append("\"+(").append(detailhtml).append(")+\"");
                    }else{
                        jsonStr.append("<label>\"+(value===true||value==='true'?\"√\":\"...\")+\"</label>");
                    }
                    
                    jsonStr.append("</font></div>\"+enddiv;}");
                    break;
                default:
                    jsonStr.append(",formatter:function(value, row, index){");
                    jsonStr.append("var prediv='',enddiv='';");
                    jsonStr.append(styledivscript);
                    jsonStr.append("var val='...';if(value&&value!=='')").
                            append("{val=").append(vs).append(";}").
                            append("return prediv+(value?\"<div class='").append(fdbn).append(" ");
                    jsonStr.append(cssclass).append(" '>\":\"\")+\"<font class='tdedit' ");
                    
                    jsonStr.append("onclick=\\\"execbtn('fieldbtn',this,'").
                            append(tid).append(fdbn).append("','").
                            append(pgetb.getId()).append("',false,'").append(dbtn).
                    append("',\"+index+\",'\"+row.bid+\"');\\\"").append(tooltip).append(">");
                    //自定义模板显示
                    if(!detailhtml.isEmpty()){
                        jsonStr.append("\"+(").append(detailhtml).append(")+\"");
                    }else{
                        jsonStr.append("\"+val+\"");
                    }
                    jsonStr.append("</font>\"+(value?\"</div>\":\"\")+enddiv;}");
                    break;
            }
        }else if(fm.equals("button")){
            jsonStr.append(",formatter : function(value, row, index){");
            jsonStr.append("var prediv='',enddiv='';");
            jsonStr.append(styledivscript);
            jsonStr.append("return prediv+\"<div class='").
                    append(cssclass).
                    append(" dspetd ").
                    append(fdbn).
                    append("'><button type='button' ");
            jsonStr.append("class='btn btn-xs btn-info' onclick=\\\"execbtn('fieldbtn',this,'").
                    append(tid).
                    append(fdbn).
                    append("','").
                    append(pgetb.getId()).append("',false,'").
                    append(dbtn).
                    append("',\"+index+\",'\"+row.bid+\"');\\\"").append(tooltip).append(">");
            if(!detailhtml.isEmpty()){
                jsonStr.append("\"+(").append(detailhtml).append(")+\"");
            }else{
                jsonStr.append(fld.getDefaultval());
            }
            jsonStr.append("</button></div>\"+enddiv;}");
        }else if(!fld.isReadonly()){//只有可编辑字段才可编辑
            switch(ftype){
                case "图片":
                    jsonStr.append(",formatter:function(v, row, index){");
                    jsonStr.append("var prediv='',enddiv='';");
                    jsonStr.append(styledivscript).append(fldlockscript);
                    jsonStr.append("return prediv+\"<div class='").
                            append(cssclass).
                            append(" imgfield \"+(fldlock?\"fieldlock\":\"\")+\"' ");
                    jsonStr.append(" style='background-size:contain;background-image:").
                            append("url(\"+(v&&v!==''?myJSONParse(unescapeHTML(v)).webpath+'?'+(getImageSyncStr()):'')+\")' onclick=\\\"showFieldImage('").
                            append(tid).append("',\"+index+\",'").append(fdbn).
                            append("','").append(fn).append("',true,'\"+row.bid+\"','").
                            append(fcnc).append("','").append(fm).
                            append("');\\\" data-tid='").
                            append(tid).append("' data-cnc='").append(fcnc).
                            append("' data-fid='").append(fdbn).
                            append("' data-bid='\"+row.bid+\"' data-idx='\"+index+\"'").
                            append("/>\"+enddiv;}");
                    break;
                case "附件":
                    jsonStr.append(",formatter:function(v, row, index){");
                    jsonStr.append("var prediv='',enddiv='';var vv=(v&&v!==''?myJSONParse(unescapeHTML(v)):null);");
                    jsonStr.append(styledivscript).append(fldlockscript).append(" return prediv+\"<div class='myinputgroup'><a class='").
                            append(cssclass).
                            append(" attfield \"+(fldlock?\"fieldlock\":\"\")+\"' ");
                    jsonStr.append("href='\"+(vv?vv.webpath+\"' target='_blank\":'javascript:;')+\"' >\"+(vv?vv.name:'')+\"").
                            append("</a>").
                            append("<span class='myfieldtdspan myaddattbtn'>").
                            append("<a title='编辑附件...' class='btn btn-default myfieldview' ").
                            append("onclick=\\\"showFieldAttUpload('").
                            append(tid).append("',\"+index+\",'").
                            append(fdbn).append("','").
                            append(fn).append("',true,'\"+row.bid+\"','").
                            append(fcnc).append("','").append(fm).
                            append("');\\\" >+</a></span></div>\"+enddiv;}");
                    break;
                case "图表":break;
                case "是否":
                    jsonStr.append(",formatter : function(value, row, index){");
                    jsonStr.append("var prediv='',enddiv='';");
                    jsonStr.append(styledivscript).append(fldlockscript).append("return prediv+\"<div class='").
                            append(cssclass).append(" ").
                            append(fdbn).append("'><font class='tdedit \"+(fldlock?\"fieldlock\":\"\")+\"'  ");
                    jsonStr.append("onclick=\\\"switchSubTDBool(this,\"+value+\",'").
                            append(dbtn).
                            append("',\"+index+\",'").
                            append(fdbn).
                            append("','").
                            append(fn).
                            append("','").
                            append(tid).
                            append("','\"+row.bid+\"');\\\">");
                    //自定义模板显示
                    if(!detailhtml.isEmpty()){
                        jsonStr.append("\"+(").append(detailhtml).append(")+\"");
                    }else{
                        jsonStr.append("<label>\"+(value===true||value==='true'?\"√\":\"...\")+\"</label>");
                    }
                    jsonStr.append("</font></div>\"+enddiv;}");
                    break;
                default:
                    jsonStr.append(",formatter:function(value, row, index){");
                    jsonStr.append("var prediv='',enddiv='';");
                    jsonStr.append(styledivscript).append(fldlockscript);
                    
                    jsonStr.append("var val='...';if(value&&value!==''){val=").append(vs).append(";}").
                            append("return prediv+(value?\"<div class='").append(fdbn).append(" ").
                            append(cssclass).
                            append(" '>\":\"\")+\"<font class='tdedit \"+(fldlock?\"fieldlock\":\"\")+\"' onclick=\\\"inputSubTDVal('").
                            append(ftype).append("',this,'\"+value+\"','").
                            append(dbtn).append("',\"+index+\",'").
                            append(fdbn).append("','").
                            append(fn).append("','").
                            append(tid).append("','\"+row.bid+\"','" + fd + "');\\\">");
                    //自定义模板显示
                    if(!detailhtml.isEmpty()){
                        jsonStr.append("\"+(").append(detailhtml).append(")+\"");
                    }else{
                        jsonStr.append("\"+val+\"");
                    }
                    jsonStr.append("</font>\"+(value?\"</div>\":\"\")+enddiv;}");
                    break;
            }
        }else if(!detailhtml.isEmpty()){//只读字段如果有自定义模板
            //function(v, row, index){return ***;}
            jsonStr.append(",formatter:function(v, row, index){");
            jsonStr.append("return ").append(detailhtml).append(";");
            jsonStr.append("}");
        }else{
            switch(ftype){
                case "图片":
                    jsonStr.append(",formatter:function(v, row, index){");
                    jsonStr.append("var prediv='',enddiv='';");
                    jsonStr.append(styledivscript).
                            append("var img;if(v&&v!==''){img=myJSONParse(v);}return prediv+\"<div class='").append(cssclass).
                            append(" imgfield' style='background-size:contain;background-image:");
                    jsonStr.append("url(\"+(v&&v!==''?myJSONParse(unescapeHTML(v)).webpath+'?'+(getImageSyncStr()):'')+\")' onclick=\\\"showFieldImage('").append(tid).
                            append("',\"+index+\",'").append(fdbn).
                            append("','").append(fn).append("',false,'\"+row.bid+\"');\\\"").
                            append(" data-tid='").
                            append(tid).append("' data-fid='").append(fdbn).
                            append("' data-bid='\"+row.bid+\"' data-idx='\"+index+\"'").
                            append("/>\"+enddiv;}");
                    break;
                case "附件":
                    jsonStr.append(",formatter:function(v, row, index){");
                    jsonStr.append("var prediv='',enddiv='';");
                    jsonStr.append(styledivscript).
                            append("var att;if(v&&v!==''){att=myJSONParse(unescapeHTML(v));}return prediv+\"<a class='").append(cssclass).
                            append(" attfield' href='\"+(att?att.webpath+\"' target='_blank\":'javascript:;')+\"' >\"+(att?att.name:'')+\"</a>\"+enddiv;}");
                    break;
                case "图表":break;
                case "是否":
                    jsonStr.append(",formatter:function(value, row, index){");
                    jsonStr.append("var prediv='',enddiv='';");
                    jsonStr.append(styledivscript).append("return prediv+\"<div class='").
                            append(cssclass).append("'>\"+(value===true||value==='true'?\"√\":\"&nbsp;\")+\"</div>\"+enddiv;}");
                    break;
                case "小数":
                    jsonStr.append(",formatter:function(v, row, index){");
                    jsonStr.append("var prediv='',enddiv='';");
                    jsonStr.append(styledivscript).append("var r='';if(v){if(v!==''){r=(v*1).toFixed(").append(fd).append(");").
                            append("if((r<0.000001&&r>=0)||(r<0&&r>-0.000001)){r='&nbsp;';}}} ").
                            append("return prediv+\"<div class='").
                            append(cssclass).append("'>\"+(r)+\"</div>\"+enddiv;").
                            append("}");
                    break;
                default:
                    if(cssclass.equals("")&&styledivscript.length()<=0) break;
                    jsonStr.append(",formatter:function(value, row, index){");
                    jsonStr.append("var prediv='',enddiv='';");
                    jsonStr.append(styledivscript).append("return prediv+\"<div class='").
                            append(cssclass).append("'>\"+(value?value:'&nbsp;')+\"</div>\"+enddiv;");
                    jsonStr.append("}");
                    break;
            }
        }
        return jsonStr.toString();
    }
    
    
}
