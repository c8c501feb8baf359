package dordevio.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import dordevio.dao.SysDao;
import dordevio.db.JdbcBase;
import dordevio.getable.Field;
import dordevio.getable.GEBill;
import dordevio.getable.GETabletree;

import org.apache.commons.lang.StringEscapeUtils;

@WebServlet(name = "queryGEBill", urlPatterns = {"/queryGEBill"})
public class queryGEBill extends HttpServlet {

    private static String escapeAttr(Object v) {
        return StringEscapeUtils.escapeHtml(String.valueOf(v)).replace("'", "&#39;");
    }

    private String getEditBillFloatSubHtml(String fid, GETabletree getb, List<GETabletree> subgets) throws Exception {
        if(subgets==null||subgets.size()<1)return "";
        JsonArray sobjs=getb.getFloatdocks().getAsJsonObject(fid).getAsJsonObject("content").getAsJsonArray("objs");
        if(sobjs==null||sobjs.size()<1)return "";
        StringBuilder subhtml=new StringBuilder("");
        StringBuilder ulhtml=new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
        StringBuilder content=new StringBuilder("<div class='tab-content floatsubbill'>");
        int i=0;
        boolean bActive=false;
        for (JsonElement o:sobjs){
            JsonObject obj=o.getAsJsonObject();
            if(!obj.get("otype").getAsString().equals("子表"))continue;
            for(GETabletree subge:subgets){
                if(!subge.getId().equals(obj.get("oid").getAsString()))continue;
                //查询字段显示的子表，分隔成一组表格
                if(subge.isSubAlonedisp()){
                    if(i>0){
                        ulhtml.append("</ul>");
                        content.append("</div>");
                        subhtml.append("<div class='subtabs subtab").append(i).append(" fadein'>");
                        subhtml.append(ulhtml);
                        subhtml.append(content);
                        subhtml.append("</div>");
                    }
                    bActive=false;
                    ulhtml=new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
                    content=new StringBuilder("<div class='tab-content floatsubbill'>");
                }
                String subdbtn=subge.getDbtname();
                if(subdbtn.equals("")||subdbtn.equals("null")){
                    continue;
                }
                String tmp1, tmp2;
                if (subge.getPorder() > 0&&!bActive) {
                    tmp1 = "class='active'";
                    tmp2 = "in active";
                    bActive=true;
                } else {
                    tmp1 = "";
                    tmp2 = "";
                }
                int tw=subge.getFieldsDisplayTotalWidth();
                ulhtml.append("<li role='presentation' ").append(tmp1).append("><a href='#").append(subdbtn).append("tab").append("' "
                        + "aria-controls='profile' role='tab' data-toggle='tab' data-dbtn='").append(subdbtn).append("' "
                        + "class='").append((subge.getPorder()<1)?"nodisplay":"").append("'>");
                ulhtml.append(subge.getBiastitle()).append("</a></li>");
                //判断是否需要搜索字段
                if (subge.isSearchInTable()) {
                    content.append(getSearchfieldHtml(subge));
                }
                content.append("<div role='tabpanel' class='billsubs tab-pane fade ").append(tmp2).append("' id='").append(subdbtn).append("tab").append("'>");
                content.append("<table id='").append(subdbtn).append("' data-dbtn='").append(subdbtn).append("' data-tid='")
                    .append(subge.getId())
                    .append("' data-name='").append(subge.getName()).append("' style='width:").append(tw);
                content.append("px;' class='table table-hover billsubtable table-striped' data-single-select='false' data-id-field=''>");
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

    /**
     * 浮动页：主单数据录入
     * @throws java.lang.Exception
     */
    private String getEditBillFloatMainHtml(JdbcBase base, String fid,GETabletree getb,GEBill geb) throws Exception{
        StringBuilder mainhtml=new StringBuilder("<div class='myfloatcaption'>");
        mainhtml.append("<form  class='form-horizontal mybillform' role='form'><fieldset>");
        JsonObject jcont=getb.getFloatdocks().getAsJsonObject(fid).getAsJsonObject("content");
        JsonArray mobjs=jcont.getAsJsonArray("objs");
        String rcols="";
        if(jcont.has("rcols"))rcols=jcont.get("rcols").getAsString();
        rcols=rcols.isEmpty()?"2":rcols;
        int cols=Integer.parseInt(rcols);
        int ii=1;
        String tid=getb.getId();//主表编号
        JsonObject jch=getb.getJchange();
        int order=1;
        for(JsonElement o:mobjs){
            JsonObject obj=o.getAsJsonObject();
            if(!obj.get("otype").getAsString().equals("字段"))continue;
            for(Field fld:geb.getFields()){
                String fdbn=fld.getDbfname();
                String fn=fld.getName();
                String ftype=fld.getType();
                String ftitle=fld.getFieldtitle();
                if(!fdbn.equals(obj.get("oid").getAsString()))continue;
                fld.AnalyContent();
                boolean isreadonly=fld.isReadonly();
                String placeholder=isreadonly?"":" placeholder='...' ";
                String readonly=isreadonly?" readonly='readonly' ":" ";
                readonly+=isreadonly&&!fld.isTextType()&&!fld.isNumType()?" disabled='true' ":"";
                //如果字段是系统字段，默认不显示
                String display=fld.isSysField()?"nodisplay":(fld.isDisplay()?"":"nodisplay");
                String changeclass=getChangeClass(tid, fld, jch);
                String notnullclass=fld.isNotnull()?"notnullinput":"";
                String gs="";
                String fm=fld.getModel();
                String pt=fld.getPureType();
                Object v=fld.getValue();
                //字段输入条件表达式
                String lockcond=fld.getPfLockcond().trim();
                String style=fld.getMainFieldCellStyle();
                String fd=fld.getDecimal();
                String fcnc=getb.getCNC(fdbn);
                String cssclass=fld.getCssClass();
                String colwidth=fld.getFieldColWidth();//字段长度
                String layoutbr=fld.isLayoutbr()?"<div class='layoutbr' style='clear:both;'></div>":"";
                String tooltip=fld.getTooltip();
                if(!tooltip.isEmpty()){
                    tooltip=" data-toggle='tooltip' data-placement='left' title='"+tooltip+"' ";
                }
                if (!lockcond.equals("")) {
                    lockcond = "data-lock=\"" + lockcond + "\"";
                }
                if (fm.equals("qbutton")) {
                    gs = "myinputgroup";
                } else if (fm.equals("button")) {
                    gs = "input-group";
                }
                if (ii == 1) {
                    mainhtml.append("<div class='row'>");
                }
                mainhtml.append(layoutbr);
                if (fld.isChartType()) {
                    //图形
                    mainhtml.append("<div id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' "
                            + " class='").append(cssclass).append(" picfile ").append(display).append("' ")
                            .append(tooltip)
                            .append(">").append(ftitle).append("</div>");
                } else if (fm.equals("rtext")) {
                    mainhtml.append("<div class='col-md-1 control-label fieldshadow ").append(fdbn).append(" ").append(display + "' ").append(tooltip).append(">");
                    mainhtml.append(ftitle).append("</div>");
                    mainhtml.append("<div class='col-md-").append(colwidth).append(" ").append(display).append("'>");
                    mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                    mainhtml.append("<div class='richtext ").append(notnullclass).append(" form-control t").append(tid).append(" ")
                            .append(" billfield billmainfield ").append(changeclass)
                            .append("' id='").append(fdbn).append("' data-name='")
                            .append(fn).append("' data-type='").append(fld.getPureType()).append("' data-ftype='").append(ftype).append("' ")
                            .append(" data-fmode='").append(fm).append("' data-tid='").append(tid)
                            .append("'  data-id='").append(fdbn).append("' ")
                            .append(lockcond).append(" data-editable='").append(!isreadonly).append("' ")
                            .append(readonly).append(" ").append(style).append(">");
                    mainhtml.append(v!=null?v:"");
                    mainhtml.append("</div>");
                    mainhtml.append("</div>");
                    mainhtml.append("</div>");
                } else if (fm.equals("radios") || fm.equals("selbox")) {
                    mainhtml.append("<div class='col-md-1 control-label fieldshadow ").append(fdbn).append(" ").append(display).append("' ").append(tooltip).append(">");
                    mainhtml.append(ftitle).append("</div>");
                    mainhtml.append("<div class='col-sm-").append(colwidth).append(" ").append(display).append("'>");
                    mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                    String type = fm.equals("radios") ? "radio" : "checkbox";
                    mainhtml.append("<div class='t").append(tid).append(" form-control billfield billmainfield ").append(fm);
                    mainhtml.append("' id='").append(fdbn).append("' data-fmode='").append(fm).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' data-id='").append(fdbn).append("' ").append(lockcond).append(" ").append(style).append(">");
                    String[] ss = fld.getSelitems().split(" ");
                    for (String s1:ss) {
                        String s=s1.trim();
                        if (s.isEmpty()) {
                            continue;
                        }
                        String chk;
                        if ((" " + v + " ").contains(" " + s + " ")) {
                            chk = "<label style='color:red;'><input checked='checked'";
                        } else {
                            chk = "<label><input";
                        }
                        mainhtml.append(chk).append(" data-v='").append(escapeAttr(s)).append("' type='")
                                .append(type).append("' name='t").append(tid).append(fdbn)
                                .append("' />").append(StringEscapeUtils.escapeHtml(s)).append("</label>&nbsp;&nbsp;");
                    }
                    mainhtml.append("</div></div></div>");
                } else {
                    //普通的录入框
                    if (fld.getDataspeci().equals("") && !fm.equals("button")) {
                        mainhtml.append("<div class='col-md-1 control-label fieldshadow ").append(fdbn).append(" ").append(display).append("' ").append(tooltip).append(">");
                        mainhtml.append(ftitle).append("</div>");
                        mainhtml.append("<div class='col-sm-").append(colwidth).append(" ").append(display).append("'>");
                        //输入框
                        mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                        String vclass="";
                        switch(ftype){
                            case "是否"://Boolean:
                                mainhtml.append("<input ").append(readonly).append(" ");
                                mainhtml.append(" type='checkbox' ");
                                if (v != null&&(Boolean)v) {
                                    notnullclass=fld.isNotnull()?"notnullinput2":"";
                                    mainhtml.append(" checked='checked' ");
                                }
                                break;
                            case "备注":
                                mainhtml.append("<textarea ").append(readonly).append(" ");
                                mainhtml.append(placeholder).append(display.equals("")?("data-order='"+(order++)+"' "):"");
                                mainhtml.append(SysDao.getDateTimeStr(fld.getType())).append(" ");
                                break;
                            case "图片":
                                mainhtml.append("<input ").append(readonly).append(" ");
                                vclass="imgfield";
                                mainhtml.append(" data-tid='").append(tid).append("' data-cnc='").append(fcnc).append("' data-fid='").append(fdbn).append("' ");
                                mainhtml.append("style='background-size:contain;background-image:url(\"").append(fld.getWebPath()).append("?").append(base.getImageSyncStr()).append("\"); ' ");
                                if(isreadonly){
                                    //不可编辑的情况下，不提示编辑图片窗口
                                    mainhtml.append(" readonly='readonly' ");
                                    mainhtml.append("onclick=\"showFieldImage('").append(tid).append("',-1,'").append(fdbn).append("','").append(fn).append("',false);\" ");
                                }else{
                                    mainhtml.append("onclick=\"showFieldImage('").append(tid).append("',-1,'").append(fdbn).append("','").append(fn).append("',true,'','").append(fcnc).append("','").append(fm).append("');\"  ");
                                }
                                break;
                            case "附件":
                                //附件点击后，下载字段对应的附件到浏览器
                                String href=fld.getWebPath();
                                if(!href.isEmpty()){
                                    href=" href='"+href+"' target='_blank' ";
                                }else{
                                    href=" href='javascript:;' ";
                                }
                                mainhtml.append("<div class='myinputgroup'><a ").append(href).append(" ");
                                mainhtml.append(" class='").append(notnullclass).append(" form-control t")
                                        .append(tid).append(" attfield billfield billmainfield' ")
                                        .append("id='").append(fdbn).append("' data-id='")
                                        .append(fdbn).append("' data-name='").append(fn).append("' data-type='")
                                        .append(pt).append("' data-ftype='").append(ftype).append("' ")
                                        .append(lockcond).append(" ").append(style).append(" >");
                                mainhtml.append(StringEscapeUtils.escapeHtml(fld.getWebFileName())).append("</a>");
                                if(isreadonly){
                                    mainhtml.append("");
                                }else{
                                    mainhtml.append("<span class='myfieldspan myaddattbtn'><a title='编辑附件...' class='btn btn-default myfieldview' ")
                                            .append("onclick=\"showFieldAttUpload('").append(tid).append("',-1,'").append(fdbn).append("','")
                                            .append(fn).append("',true,'").append(geb.getId()).append("','").append(fcnc).append("','").append(fm).append("');\">+</a></span>");
                                }
                                mainhtml.append("</div>");
                                break;
                            case "小数":
                                mainhtml.append("<input ").append(readonly).append(" ");
                                mainhtml.append(" type='text' ").append(placeholder).append(display.equals("")?("data-order='"+(order++)+"' "):"");
                                mainhtml.append(SysDao.getDateTimeStr(fld.getType())).append(" value='");
                                if(v!=null){
                                    notnullclass=fld.isNotnull()?"notnullinput2":"";
                                    mainhtml.append(String.format("%."+fd+"f", Double.valueOf(v.toString())));
                                }
                                mainhtml.append("' ");
                                break;
                            case "时间":
                                mainhtml.append("<input ").append(readonly).append(" ");
                                mainhtml.append(" type='time' ").append(placeholder).append(display.equals("")?("data-order='"+(order++)+"' "):"");
                                mainhtml.append(SysDao.getDateTimeStr(fld.getType())).append(" value='");
                                if(v!=null){
                                    notnullclass=fld.isNotnull()?"notnullinput2":"";
                                    mainhtml.append(escapeAttr(v));
                                }
                                mainhtml.append("' ");
                                break;
                            default:
                                mainhtml.append("<input ").append(readonly).append(" ");
                                mainhtml.append(" type='text' ").append(placeholder).append(display.equals("")?("data-order='"+(order++)+"' "):"");
                                mainhtml.append(SysDao.getDateTimeStr(fld.getType())).append(" value='");
                                //如果值不为 null，需要处理字符串的单引号
                                if(v!=null){
                                    notnullclass=fld.isNotnull()?"notnullinput2":"";
                                    mainhtml.append(base.parseFormat(v));
                                }
                                mainhtml.append("' ");
                                break;
                        }
                        switch (ftype) {
                            case "备注":
                                String tv = "";
                                if (v != null) {
                                    notnullclass=fld.isNotnull()?"notnullinput2":"";
                                    tv += v;
                                }
                                mainhtml.append(" class='").append(notnullclass).append(" form-control t")
                                        .append(tid).append(" ").append(vclass).append(" billfield billmainfield ")
                                        .append(changeclass).append(" ").append(isreadonly?"":
                                        SysDao.getDateTimeClass(fld.getType())).append("' ")
                                        .append("id='").append(fdbn).append("' data-id='").append(fdbn)
                                        .append("' data-name='").append(fn).append("' data-type='").append(pt)
                                        .append("' data-ftype='").append(ftype).append("' ").append(lockcond).append(" spellcheck='false' ")
                                        .append(style).append(tooltip).append(">").append(StringEscapeUtils.escapeHtml(tv)).append("</textarea>");
                                break;
                            case "附件":
                                break;
                            default:
                                mainhtml.append(" class='").append(notnullclass).append(" form-control t").append(tid).append(" ")
                                        .append(vclass).append(" billfield billmainfield ").append(changeclass).append(" ").append(isreadonly?"":
                                        (ftype.equals("时间")?"":SysDao.getDateTimeClass(fld.getType())))
                                        .append("' id='")
                                    .append(fdbn).append("' data-id='")
                                         .append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' data-ftype='")
                                        .append(ftype).append("' ").append(lockcond).append(" ").append(style).append(tooltip).append("/>");
                                break;
                        }
                        if (fm.equals("qbutton")) {
                            mainhtml.append("<span class='myfieldspan'><button class='btn btn-default myfieldqbtn' "
                                    + "type='button'  onclick=\"execbtn('fieldbtn',this,'").append(tid).append(fdbn).append("','").append(tid)
                                    .append("');\" ").append(tooltip).append(">...</button></span>");
                        }
                        mainhtml.append("</div>");
                        mainhtml.append("</div>");
                    } else if (!fld.getDataspeci().equals("")) {
                        mainhtml.append(getDataSpeciHtml(base,getb,fld,"main",changeclass,lockcond));
                    } else if (fm.equals("button")) {
                        mainhtml.append("<div class='col-md-1 control-label fieldshadow ").append(fdbn).append(" ").append(display).append("'>");
                        mainhtml.append("</div>");
                        mainhtml.append("<div class='col-sm-1 ").append(display).append("'>");
                        mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("' ").append(lockcond).append(">");
                        mainhtml.append("<button class='btn btn-success' type='button'  onclick=\"execbtn('fieldbtn',this,'")
                                .append(tid).append(fdbn).append("','").append(tid).append("');\" ").append(style).append(tooltip).append(">").append(ftitle).append("</button>");
                        mainhtml.append("</div>");
                        mainhtml.append("</div>");
                    }
                }
                if (ii == cols) {
                    mainhtml.append("</div>");
                    ii = 1;
                } else {
                    ii++;
                }
            }
        }
        mainhtml.append("</fieldset></form></div>");
        return mainhtml.toString();
    }
}
