package dordevio.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import dordevio.db.JdbcBase;
import dordevio.getable.Field;
import dordevio.getable.GEBill;
import dordevio.getable.GETabletree;
import dordevio.oa.User;

import org.apache.commons.lang.StringEscapeUtils;

@WebServlet(name = "queryGEBill", urlPatterns = {"/queryGEBill"})  
public class queryGEBill extends HttpServlet{
    //字段值转为HTML文本(含单引号属性)
    private static String escapeValue(Object v){
        return v==null?"":StringEscapeUtils.escapeHtml(v.toString()).replace("'","&#39;");
    }
    //生成浮动停靠中字段的只读表单HTML,按分栏数每若干字段组成一行
    private String getViewBillFloatMainHtml(JdbcBase base,String fid,GETabletree getb,GEBill geb,User user)throws Exception{
        StringBuilder mainhtml=new StringBuilder("<div class='myfloatcaption'>");        
        mainhtml.append("<form  class='form-horizontal mybillform' role='form'><fieldset>");
        JsonObject jcont = getb.getFloatdocks().getAsJsonObject(fid).getAsJsonObject("content");
        JsonArray mobjs = jcont.getAsJsonArray("objs");
        String rcols="";//分栏数
        if(jcont.has("rcols"))rcols=jcont.get("rcols").getAsString();
        rcols=rcols.isEmpty()?"2":rcols;//默认2栏
        int cols=Integer.parseInt(rcols);//分栏数量
        int ii=1;
        String tid = getb.getId();
        for(JsonElement o:mobjs){
            JsonObject obj=o.getAsJsonObject();
            if(obj.get("otype").getAsString().equals("字段")){
                for(Field fld:geb.getFields()){
                    String fdbn=fld.getDbfname();
                    if(fdbn.equals(obj.get("oid").getAsString())){
                        fld.AnalyContent();
                        String fn=fld.getName();//字段名称
                        String ftitle = fld.getFieldtitle();//显示名称
                        String pt=fld.getPureType();
                        String ftype=fld.getType();//字段类型
                        Object v = fld.getValue();//字段值
                        String fm=fld.getModel();//字段显示模式
                        String display = !fld.isSysField()&&fld.isDisplay()?"":"nodisplay";
                        String style = fld.getMainFieldCellStyle();//字段样式    
                        String cssclass=fld.getCssClass();//字段样式类
                        String fd=fld.getDecimal();//小数点位数
                        String colwidth = fld.getFieldColWidth();//字段显示所占宽度
                        String layoutbr = fld.isLayoutbr()?"<div class='layoutbr' style='clear:both;'></div>":"";
                        //输入框外层样式：qbutton带附加按钮，button为按钮组
                        String gs="";
                        String tooltip=fld.getTooltip();//title提示信息
                        if(!tooltip.isEmpty())tooltip=" data-toggle='tooltip' data-placement='left' title='"+tooltip+"' ";
                        if(fm.equals("qbutton")){
                            gs="myinputgroup";//输入框附加图标
                        }else if(fm.equals("button")){
                            gs="input-group";//按钮外层附加样式
                        }
                        if(ii==1)mainhtml.append("<div class='row'>");//每行开始
                        mainhtml.append(layoutbr);//断行换格
                        if(fld.isChartType()){//图表字段
                            mainhtml.append("<div id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='");
                            mainhtml.append(fld.isTextType()?"t":"d").append("' class='").append(cssclass).append(" picfile ").append(display).append("' ").append(tooltip).append(">");
                            mainhtml.append(ftitle);
                            mainhtml.append("</div>");
                        }else{
                            //按字段类型生成字段内容
                            if(fm.equals("rtext")){//富文本
                                mainhtml.append("<div class='col-md-1 control-label fieldshadow ").append(fdbn).append(" ").append(display).append("' ").append(tooltip).append(">").append(ftitle).append("</div>");
                                mainhtml.append("<div class='col-md-").append(colwidth).append(" ").append(display).append("'>");
                                mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                                mainhtml.append("<div class='richtext form-control t").append(tid).append(" ");
                                mainhtml.append(" billfield billmainfield' id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(fld.getPureType()).append("' data-ftype='").append(ftype).append("' data-tid='").append(tid).append("' data-id='").append(fdbn).append("' ");
                                mainhtml.append(" data-fmode='").append(fm).append("' readonly='true' ").append(style);
                                mainhtml.append(">").append(v!=null?v:"").append("</div>");
                                mainhtml.append("</div>");
                                mainhtml.append("</div>");                                       
                            }else{
                                //普通字段
                                if(fm.equals("button")){//按钮是一个单独的Div标签
                                    mainhtml.append("<div class='col-md-1 control-label fieldshadow ").append(fdbn).append(" ").append(display).append("'></div>");
                                    mainhtml.append("<div class='col-md-1 ").append(display).append("'>");
                                }else{
                                    mainhtml.append("<div class='col-md-1 control-label fieldshadow ").append(fdbn).append(" ").append(display).append("'>").append(ftitle).append("</div>");
                                    mainhtml.append("<div class='col-md-").append(colwidth).append(" ").append(display).append("'>");
                                }
                                mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("' ").append(tooltip).append(">");
                                switch(fm){
                                    case "link":{//超链接
                                        String link = geb.evalExpToString(fld.getLink(),getb,user,base);
                                        switch (ftype) {
                                            case "是否":{
                                                mainhtml.append("<input class='").append(cssclass).append(" form-control t").append(tid).append(" billfield billmainfield' id='");
                                                mainhtml.append(fdbn).append("' data-id='").append(fdbn).append("' type='checkbox'  data-name='").append(fn).append("' data-type='").append(pt).append("' ");
                                                mainhtml.append(v!=null&&(boolean) v ? "checked='checked'" : "").append(" disabled='true' ").append(style);
                                                mainhtml.append(tooltip).append("/>");
                                                break;
                                            }
                                            case "图片":{
                                                mainhtml.append("<a class='").append(cssclass).append(" form-control t").append(tid);
                                                mainhtml.append(" imgfield billfield billmainfield' readonly='readonly' id='");
                                                mainhtml.append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' ");
                                                mainhtml.append("style='background-size:contain;background-image: url(\"").append(fld.getWebPath());
                                                mainhtml.append("?").append(base.getImageSyncStr());//添加版本号(图片时效性)
                                                mainhtml.append("\"); ' href='").append(link).append("' target='_blank' ").append(tooltip);
                                                mainhtml.append("></a>");
                                                break;
                                            }
                                            case "附件":{
                                                if(!link.isEmpty())link=" href='"+link+"' target='_blank' "; else link=" href='javascript:;' "; 
                                                mainhtml.append("<a class='").append(cssclass).append(" form-control t").append(tid);
                                                mainhtml.append(" attfield billfield billmainfield' readonly='readonly' id='");
                                                mainhtml.append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' ").append(link).append(tooltip).append(">");
                                                mainhtml.append(fld.getWebFileName()).append("</a>");
                                                break;
                                            }
                                            case "备注":{
                                                mainhtml.append("<a class='").append(cssclass).append(" form-control t").append(tid).append(" billfield billmainfield ' id='");
                                                mainhtml.append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' ").append(style).append(" href='").append(link).append("' target='_blank' ").append(tooltip).append(">").append(escapeValue(v)).append("</a>");
                                                break;
                                            }
                                            case "小数":{
                                                mainhtml.append("<a class='").append(cssclass).append(" form-control t").append(tid).append(" billfield billmainfield ' id='");
                                                mainhtml.append(fdbn).append("' data-id='").append(fdbn).append("' type='text'  data-name='").append(fn).append("' data-type='").append(pt).append("' href='").append(link).append("' target='_blank' ");
                                                mainhtml.append(" value='");
                                                mainhtml.append(v==null?"":String.format("%."+fd+"f",Double.parseDouble(v.toString())));
                                                mainhtml.append("' ").append(style).append(tooltip).append(">");
                                                mainhtml.append(v==null?"":String.format("%."+fd+"f",Double.parseDouble(v.toString()))).append("</a>");
                                                break;
                                            }
                                            default:{
                                                mainhtml.append("<a class='").append(cssclass).append(" form-control t").append(tid).append(" billfield billmainfield ' id='");
                                                mainhtml.append(fdbn).append("' data-id='").append(fdbn).append("' type='text'  data-name='").append(fn).append("' data-type='").append(pt).append("' value='").append(escapeValue(v)).append("' ").append(style).append(" href='").append(link).append("' target='_blank' ").append(tooltip).append(">").append(escapeValue(v)).append("</a>");
                                                break;
                                            }
                                        }
                                    break;} 
                                    case "radios":
                                    case "selbox":{//单选框/组选框
                                        String type=fm.equals("radios")?"radio":"checkbox";
                                        mainhtml.append("<div class='t").append(tid).append(" form-control billfield billmainfield ").append(fm).append("' id='").append(fdbn).append("' data-fmode='").append(fm).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' data-id='").append(fdbn).append("' ").append(style).append(tooltip).append(">");                              
                                        String[] ss = fld.getSelitems().split(" ");
                                        for (String s1:ss) {
                                            String s=s1.trim();
                                            if (s.isEmpty())continue;
                                            String chk = (" "+v+" ").contains(" "+s+" ")?"<label style='color:red;'><input checked='checked'":"<label><input";
                                            mainhtml.append(chk).append(" data-v='").append(s);
                                            mainhtml.append("' type='").append(type).append("' name='t").append(tid).append(fdbn).append("' />").append(s).append("</label>&nbsp;&nbsp;");
                                        }
                                        mainhtml.append("</div>");
                                        break;
                                    }    
                                    default:{
                                        switch (ftype) {
                                            case "是否":{
                                                mainhtml.append("<input class='").append(cssclass).append(" form-control t").append(tid).append(" billfield billmainfield' id='");
                                                mainhtml.append(fdbn).append("' data-id='").append(fdbn).append("' type='checkbox'  data-name='").append(fn).append("' data-type='").append(pt).append("' ");
                                                mainhtml.append(v!=null&&(boolean) v ? "checked='checked'" : "").append(" disabled='true' ").append(style);
                                                mainhtml.append(tooltip).append("/>");
                                                break;
                                            }
                                            case "图片":{
                                                mainhtml.append("<input class='").append(cssclass).append(" form-control t").append(tid);
                                                mainhtml.append(" imgfield billfield billmainfield' readonly='readonly' id='");
                                                mainhtml.append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' ");
                                                mainhtml.append("style='background-size:contain;background-image: url(\"").append(fld.getWebPath());
                                                mainhtml.append("?").append(base.getImageSyncStr());//添加版本号(图片时效性)
                                                mainhtml.append("\"); ").append("'onclick=\"showFieldImage('").append(tid).append("',-1,'").append(fdbn).append("','").append(fn).append("',false);\" ");
                                                mainhtml.append(tooltip).append("/>");
                                                break;
                                            }
                                            case "附件":{
                                                String href=fld.getWebPath();
                                                if(!href.isEmpty())href=" href='"+href+"' target='_blank' "; else href=" href='javascript:;' "; 
                                                mainhtml.append("<a class='").append(cssclass).append(" form-control t").append(tid);
                                                mainhtml.append(" attfield billfield billmainfield' id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' ").append(href).append(tooltip).append(">").append(fld.getWebFileName()).append("</a>");
                                                break;
                                            }
                                            case "备注":{
                                                mainhtml.append("<textarea class='").append(cssclass).append(" form-control t").append(tid).append(" billfield billmainfield ' id='");
                                                mainhtml.append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt);
                                                mainhtml.append("' readonly='readonly' spellcheck='false' ").append(style).append(tooltip).append(">").append(v==null?"":StringEscapeUtils.escapeHtml(v.toString())).append("</textarea>");
                                                break;
                                            }
                                            case "小数":{
                                                mainhtml.append("<input class='").append(cssclass).append(" form-control t").append(tid).append(" billfield billmainfield ' id='");
                                                mainhtml.append(fdbn).append("' data-id='").append(fdbn).append("' type='text'  data-name='").append(fn).append("' data-type='").append(pt).append("'");
                                                mainhtml.append(" value='");
                                                mainhtml.append(v==null?"":String.format("%."+fd+"f",Double.parseDouble(v.toString())));
                                                mainhtml.append("' ").append(" readonly='readonly' ").append(style).append(tooltip).append("/>");
                                                break;
                                            }
                                            default:{
                                                switch (fm) {
                                                    case "barcode":{
                                                        JsonObject jmo = fld.getModeloption();
                                                        mainhtml.append("<div class='t").append(tid).append(" billfield billmainfield barcodeconf ").append(cssclass).append("' id='");
                                                        mainhtml.append(fdbn).append("' type='text'  data-name='").append(fn).append("' data-type='").append(pt).append("' data-id='").append(fdbn).append("' ");
                                                        mainhtml.append("data-format='").append(jmo.get("format").getAsString()).append("' ");
                                                        mainhtml.append("data-height='").append(jmo.get("height").getAsString()).append("' ");
                                                        mainhtml.append("data-width='").append(jmo.get("width").getAsString()).append("' ");
                                                        mainhtml.append("data-displayValue='").append(jmo.get("displayValue").getAsString()).append("' ");
                                                        mainhtml.append("data-fontSize='").append(jmo.get("fontSize").getAsString()).append("' ");
                                                        mainhtml.append("data-lineColor='").append(jmo.get("lineColor").getAsString()).append("' ");
                                                        mainhtml.append("value='").append(escapeValue(v)).append("' ");
                                                        mainhtml.append(" readonly='readonly' ").append(style).append(tooltip).append(">");
                                                        mainhtml.append(escapeValue(v)).append("</div>");
                                                        mainhtml.append("<div  class='barcodeimg'><img id='barcode").append(fdbn).append("'></img></div>");
                                                    break;}
                                                    case "button":{
                                                        mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                                                        mainhtml.append("<button class='btn btn-success' type='button'  onclick=\"execbtn('fieldbtn',this,'").append(tid).append(fdbn);
                                                        mainhtml.append("','").append(tid).append("');\" ").append(style);
                                                        mainhtml.append(tooltip).append(">").append(ftitle).append("</button>");
                                                        mainhtml.append("</div>");                
                                                    break;}
                                                    default:{//普通文本框
                                                        mainhtml.append("<input class='").append(cssclass).append(" form-control t").append(tid).append(" billfield billmainfield ' id='");
                                                        mainhtml.append(fdbn).append("' data-id='").append(fdbn).append("' type='text'  data-name='").append(fn).append("' data-type='").append(pt).append("' value='").append(escapeValue(v)).append("'  readonly='readonly' ").append(style);
                                                        mainhtml.append(tooltip).append("/>");
                                                    break;} 
                                                }
                                            }
                                        }
                                    break;}   
                                }
                                if(fm.equals("qbutton"))//附加图标
                                mainhtml.append("<span class='myfieldspan ").append(fdbn).append("'><button class='btn btn-default myfieldqbtn' type='button'  onclick=\"execbtn('fieldbtn',this,'").append(tid).append(fdbn).append("','").append(tid).append("');\" ").append(tooltip).append(">...</button></span>");

                                mainhtml.append("</div>");
                                mainhtml.append("</div>");//放在if内,不然按钮的外框没有结束  
                            }
                        }
                        
                        if(ii==cols){
                            mainhtml.append("</div>");
                            ii=1;
                        }else{ii++;}
                                       
                    }
                }
            }
        }
        mainhtml.append("</fieldset></form></div>");
        return mainhtml.toString();    
    }
}
