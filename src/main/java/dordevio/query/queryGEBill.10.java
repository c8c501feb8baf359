package dordevio.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.net.URLEncoder;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import dordevio.dao.SysDao;
import dordevio.db.JdbcBase;
import dordevio.getable.Field;
import dordevio.getable.GEBill;
import dordevio.getable.GETabletree;
import dordevio.oa.User;

import org.apache.commons.lang.StringEscapeUtils;

@WebServlet(name = "queryGEBill", urlPatterns = {"/queryGEBill"})
public class queryGEBill extends HttpServlet {

    /**
     * 构造编辑单据页的html
     *
     * @param getb  单据管理中表的对象
     * @param geb   当前单据对象
     * @param user  当前登录人
     */
    private String getEditBillMainHtml(JdbcBase base, GETabletree getb, GEBill geb, User user) throws Exception {
        StringBuilder mainhtml = new StringBuilder("<div class='caption'>");
        String tid = getb.getId();
        mainhtml.append("<div class='row billbtnbar " + base.getNavStyle() + "'>");
        //页头上面的保存和单据按钮
        mainhtml.append("<div class='savebtn'>");
        mainhtml.append("<div class='btn-toolbar' role='toolbar' aria-label='...'>");
        mainhtml.append("<div id='mybillbtn' class='btn-group mybillbtns' role='group' aria-label='...'></div>");
        mainhtml.append("</div>");
        mainhtml.append("</div>");
        mainhtml.append("<div class='col-sm-8 col-md-8 col-lg-8 toolbtns'>");
        mainhtml.append("<div id='btn" + tid + "' class='btn-toolbar' role='toolbar' aria-label='...'>");
        mainhtml.append("</div>");//toolbtns
        mainhtml.append("</div>");//col-md
        mainhtml.append("<div class='col-md-3 col-lg-3 billtitle pull-right'>");
        mainhtml.append("<a href='gebills.html?tid=" + tid + "&title=" + URLEncoder.encode(URLEncoder.encode(getb.getBiastitle(), "utf-8"), "utf-8") + "' target='_blank' title='点击转到目录页'>" + "⇱&nbsp;"
                + getb.getBiastitle() + "</a>");
        if (user != null && (user.isAdministrator(base) || user.isDeveloper(base)) && base.isGETable()) {
            mainhtml.append("&nbsp;<a href='getdesign.html?tid=" + tid + "' target='_blank'><img src='" + getb.getGETicon() + "' alt='‣‣' width='34' height='34'></img></a>&nbsp;");
        } else {
            mainhtml.append("&nbsp;<img src='" + getb.getGETicon() + "' alt='‣‣' width='34' height='34'></img>&nbsp;");
        }
        mainhtml.append("</div>");
        mainhtml.append("</div>");
        //main
        mainhtml.append("<form class='form-horizontal mybillform' role='form'><fieldset>");
        JsonArray mobjs = getb.getFloatdocks().getAsJsonObject("mainbill").getAsJsonObject("content").getAsJsonArray("objs");
        JsonObject jch = getb.getJchange();
        int order = 1;
        for (JsonElement o : mobjs) {
            JsonObject obj = o.getAsJsonObject();
            if (obj.get("otype").getAsString().equals("字段")) {
                for (Field fld : geb.getFields()) {
                    if (fld.getDbfname().equals(obj.get("oid").getAsString())) {
                        fld.AnalyContent();//解析控件定义内容
                        boolean isreadonly = fld.isReadonly();
                        //占位符
                        String placeholder = isreadonly ? "" : " placeholder='...' ";
                        //只读属性
                        String readonly = isreadonly ? " readonly='readonly' " : " ";
                        readonly += isreadonly && !fld.isTextType() && !fld.isNumType() ? " disabled='true' " : "";
                        //系统字段和不显示的字段隐藏
                        String display = (fld.isSysField() || !fld.isDisplay()) ? "nodisplay" : "";
                        //变化背景
                        String changeclass = getChangeClass(tid, fld, jch);
                        //必填变蓝
                        String notnullclass = String.valueOf(fld.isNotnull() ? "notnullinput" : "");
                        String gs = "";
                        String fdbn = fld.getDbfname();
                        String fn = fld.getName();
                        String ftitle = fld.getFieldtitle();
                        String fm = fld.getModel();
                        Object fv = fld.getValue();
                        String ftype = fld.getType();
                        String pt = fld.getPureType();
                        String fcnc = getb.getCNC(fdbn);
                        String lockcond = fld.getPfLockcond().trim();
                        String style = fld.getMainFieldCellStyle();
                        String cssclass = fld.getCssClass();
                        String colwidth = fld.getFieldColWidth();
                        String layoutbr = fld.isLayoutbr() ? "<div class='layoutbr' style='clear:both;'></div>" : "";
                        String tooltip = fld.getTooltip();
                        tooltip = tooltip.isEmpty() ? tooltip : " data-toggle='tooltip' data-placement='left' title='" + tooltip + "' ";
                        lockcond = lockcond.equals("") ? lockcond : " data-lock=\"" + lockcond + "\" ";
                        if (fm.equals("qbutton")) {
                            gs = "myinputgroup";
                        } else if (fm.equals("button")) {
                            gs = "input-group";
                        }
                        mainhtml.append(layoutbr);
                        if (fld.isChartType()) {//图形和图表及图表库，一般问居中大图
                            mainhtml.append("<div id='").append(fdbn)
                                    .append("' data-id='").append(fdbn)
                                    .append("' data-name='").append(fn)
                                    .append("' data-type='").append(pt)
                                    .append("' class='").append(cssclass).append(" picfile ")
                                    .append(display).append("' ").append(tooltip).append(">").append(ftitle).append("</div>");
                        } else if (fm.equals("rtext")) {//富文本编辑输入
                            mainhtml.append("<div class='col-md-" + 1 + " control-label fieldshadow ")
                                    .append(fdbn).append(" ").append(display)
                                    .append("' ").append(tooltip).append(">").append(ftitle)
                                    .append("</div>");
                            mainhtml.append("<div class='col-md-" + colwidth + " ").append(display).append("'>");
                            mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                            mainhtml.append("<div class='richtext ").append(notnullclass)
                                    .append(" form-control t").append(tid)
                                    .append(" ").append(" billfield billmainfield ").append(changeclass)
                                    .append("' id='").append(fdbn)
                                    .append("' data-name='").append(fn)
                                    .append("' data-type='").append(pt)
                                    .append("' data-ftype='").append(ftype)
                                    .append("' ").append(" data-fmode='").append(fm)
                                    .append("' data-tid='").append(tid)
                                    .append("' data-id='").append(fdbn).append("' ")
                                    .append(lockcond).append(" data-editable='").append(!isreadonly)
                                    .append("' ").append(readonly)
                                    .append(" ").append(style).append(">")
                                    .append(fv != null ? fv : "")
                                    .append("</div>");//richinput
                            mainhtml.append("</div>");//inputgroup
                            mainhtml.append("</div>");//col-md
                        } else if (fm.equals("radios") || fm.equals("selbox")) {
                            mainhtml.append("<div class='col-md-" + 1 + " control-label fieldshadow ")
                                    .append(fdbn).append(" ").append(display)
                                    .append("' ").append(tooltip).append(">").append(ftitle)
                                    .append("</div>");
                            mainhtml.append("<div class='col-md-" + colwidth + " ").append(display).append("'>");
                            mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                            String type = fm.equals("radios") ? "radio" : "checkbox";
                            mainhtml.append("<div class='t").append(tid)
                                    .append(" form-control billfield billmainfield ").append(fm)
                                    .append("' id='").append(fdbn)
                                    .append("' data-fmode='").append(fm)
                                    .append("' data-name='").append(fn)
                                    .append("' data-type='").append(pt)
                                    .append("' data-id='").append(fdbn).append("' ")
                                    .append(lockcond).append(" ")
                                    .append(style).append(">");
                            String chk;
                            String[] ss = fld.getSelitems().split(" ");
                            for (String s1 : ss) {
                                String s = s1.trim();
                                if (!s.isEmpty()) {
                                    if ((" " + fv + " ").contains(" " + s + " ")) {
                                        chk = "<label style='color:red;'><input checked='checked'";
                                    } else {
                                        chk = "<label><input";
                                    }
                                    mainhtml.append(chk).append(" data-v='").append(s)
                                            .append("' type='").append(type)
                                            .append("' name='t").append(tid).append(fdbn).append("' />")
                                            .append(s).append("</label>&nbsp;&nbsp;");
                                }
                            }
                            mainhtml.append("</div></div></div>");//radios checkbox
                        } else if (fld.getDataspeci().equals("") && !fm.equals("button")) {
                            mainhtml.append("<div class='col-md-" + 1 + " control-label fieldshadow ")
                                    .append(fdbn).append(" ").append(display)
                                    .append("' ").append(tooltip).append(">").append(ftitle)
                                    .append("</div>");
                            mainhtml.append("<div class='col-md-" + colwidth + " ").append(display).append("'>");
                            mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                            String vclass = "";
                            switch (ftype) {
                                case "是否":
                                    mainhtml.append("<input ").append(readonly).append(" ");
                                    mainhtml.append(" type='checkbox' ");
                                    if (fv != null && (boolean) (fv)) {
                                        notnullclass = String.valueOf(fld.isNotnull() ? "notnullinput2" : "");//必填变蓝
                                        mainhtml.append(" checked='checked' ");
                                    }
                                    break;
                                case "图片":
                                    mainhtml.append("<input ").append(readonly).append(" ");
                                    vclass = "imgfield";
                                    mainhtml.append(" data-tid='").append(tid).append("' data-cnc='").append(fcnc).append("' data-fid='").append(fdbn).append("' ");
                                    mainhtml.append("style='background-size:contain;background-image:url(\"").append(fld.getWebPath()).append("?").append(base.getImageSyncStr()).append("\"); ' ");
                                    if (isreadonly) {
                                        mainhtml.append(" readonly='readonly' ");
                                        mainhtml.append("onclick=\"showFieldImage('").append(tid).append("',-1,'")
                                                .append(fdbn).
                                                append("','").append(fn).append("',false);\" ");
                                    } else {
                                        mainhtml.append("onclick=\"showFieldImage('").append(tid).append("',-1,'")
                                                .append(fdbn).append("','").append(fn).append("',true,'','")
                                                .append(fcnc).append("','").append(fm).append("');\"  ");
                                    }//onclick=
                                    break;
                                case "附件":
                                    String href = fld.getWebPath();
                                    href = !href.isEmpty() ? " href='" + href + "' target='_blank' " : " href='javascript:;' ";
                                    mainhtml.append("<div class='myinputgroup'><a ");
                                    mainhtml.append(href);
                                    mainhtml.append(" class='" + notnullclass + " form-control t" + tid + " ").append("attfield billfield billmainfield' id='").append(fdbn).append("' data-id='")
                                            .append(fdbn)
                                            .append("' data-name='").append(fn)
                                            .append("' data-type='").append(pt)
                                            .append("' data-ftype='").append(ftype)
                                            .append("' ").append(lockcond)
                                            .append(style).append(" >").append(escapeAttrValue(fld.getWebFileName())).append("</a>");
                                    if (isreadonly) {
                                        mainhtml.append("");//只读模式没有上载和查看按钮
                                    } else {
                                        mainhtml.append("<span class='myfieldspan myaddattbtn'><a title='编辑附件...' class='btn btn-default myfieldview' "
                                                + "onclick=\"showFieldAttUpload('").append(tid).append("',-1,'")
                                                .append(fdbn).append("','").append(fn)
                                                .append("',true,'").append(geb.getId()).append("','")
                                                .append(fcnc).append("','").append(fm).append("');\">").append("+").append("</a></span>");
                                    }//end 没有编辑按钮
                                    mainhtml.append("</div>");//inputgroup
                                    break;
                                default:
                                    String tv = "";
                                    switch (ftype) {
                                        case "备注":
                                            mainhtml.append("<textarea ").append(readonly).append(" ");
                                            mainhtml.append(placeholder).append(display.equals("") ? "data-order='" + (order++) + "' " : "")
                                                    .append(SysDao.getDateTimeStr(fld.getType())).append(" ");
                                            if (fv != null) {
                                                notnullclass = String.valueOf(fld.isNotnull() ? "notnullinput2" : "");//必填变蓝
                                                tv += fv;
                                            }
                                            mainhtml.append(" class='").append(notnullclass).append(" form-control t").append(tid).append(" ").append(vclass)
                                                    .append(" billfield billmainfield ").append(changeclass).append(" ").append(isreadonly ? "" : SysDao.getDateTimeClass(fld.getType()))
                                                    .append("' id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn)
                                                    .append("' data-type='").append(pt).append("' data-ftype='").append(ftype).append("' "
                                                            + "spellcheck='false' ").append(lockcond).append(style).append(tooltip).append(">").append(StringEscapeUtils.escapeHtml(tv));
                                            mainhtml.append("</textarea>");
                                            break;
                                        case "时间":
                                            mainhtml.append("<input ").append(readonly).append(" ");
                                            mainhtml.append(" type='time' ").append(placeholder)
                                                    .append(display.equals("") ? "data-order='" + (order++) + "' " : "")
                                                    .append(SysDao.getDateTimeStr(fld.getType())).append(" value='");
                                            if (fv != null) {
                                                notnullclass = String.valueOf(fld.isNotnull() ? "notnullinput2" : "");//必填变蓝
                                                mainhtml.append(escapeAttrValue(fv));
                                            }
                                            mainhtml.append("' ");
                                            break;
                                        case "小数":
                                            mainhtml.append("<input ").append(readonly).append(" ");
                                            mainhtml.append(" type='text' ").append(placeholder)
                                                    .append(display.equals("") ? "data-order='" + (order++) + "' " : "")
                                                    .append(SysDao.getDateTimeStr(fld.getType())).append(" value='");
                                            if (fv != null) {
                                                notnullclass = String.valueOf(fld.isNotnull() ? "notnullinput2" : "");//必填变蓝
                                                mainhtml.append(String.format("%." + fld.getDecimal() + "f",
                                                        Double.parseDouble(fv.toString())));
                                            }
                                            mainhtml.append("' ");
                                            break;
                                        default:
                                            mainhtml.append("<input ").append(readonly).append(" ");
                                            mainhtml.append(" type='text' ").append(placeholder)
                                                    .append(display.equals("") ? "data-order='" + (order++) + "' " : "")
                                                    .append(SysDao.getDateTimeStr(fld.getType()))
                                                    .append(" value='");
                                            if (fv != null) {
                                                notnullclass = String.valueOf(fld.isNotnull() ? "notnullinput2" : "");//必填变蓝
                                                mainhtml.append(escapeAttrValue(base.parseFormat(fv)));
                                            }
                                            mainhtml.append("' ");
                                            break;
                                    }//end default
                            }//end 输入类型处理switch
                            switch (ftype) {
                                case "备注":
                                    break;
                                case "附件":
                                    break;
                                default:
                                    mainhtml.append(" class='").append(notnullclass).append(" form-control t").append(tid).append(" ").append(vclass)
                                            .append(" billfield billmainfield ").append(changeclass).append(" ").append(isreadonly ? "" : (ftype.equals("时间") ? "" : SysDao.getDateTimeClass(fld.getType())))
                                            .append("' id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn)
                                            .append("' data-type='").append(pt).append("' data-ftype='").append(ftype)
                                            .append("' ").append(lockcond).append(style).append(tooltip).append("/>");
                                    break;
                            }//end 对于选定的类型输入结束处理
                            if (fm.equals("qbutton")) {
                                mainhtml.append("<span class='myfieldspan'>")
                                        .append("<button class='btn btn-default myfieldqbtn'"
                                                + " type='button' ").append(" onclick=\"execbtn('fieldbtn',this,'")
                                        .append(tid).append(fdbn).append("','").append(tid).append("');\"")
                                        .append(tooltip).append(">")
                                        .append("...").append("</button></span>");
                            }
                            mainhtml.append("</div>");
                            mainhtml.append("</div>");
                        } else if (!fld.getDataspeci().equals("")) {
                            mainhtml.append(getDataSpeciHtml(base, getb, fld, "main", changeclass, lockcond));
                        } else if (fm.equals("button")) {
                            mainhtml.append("<div class='col-md-" + 1 + " control-label fieldshadow ")
                                    .append(fdbn).append(" ").append(display).append("'>").append("").append("</div>");
                            mainhtml.append("<div class='col-md-" + 1 + " ").append(display).append("'>");
                            mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("' ").append(lockcond).append(">");
                            mainhtml.append("<button class='btn btn-success'"
                                    + " type='button' ").append(" onclick=\"execbtn('fieldbtn',this,'")
                                    .append(tid).append(fdbn).append("','").append(tid).append("');\" ")
                                    .append(style).append(tooltip).append(">")
                                    .append(ftitle).append("</button>");
                            mainhtml.append("</div>");
                            mainhtml.append("</div>");
                        }//end else if
                    }//end if
                }//end for
            }//end if 字段 end
        }//end for
        mainhtml.append("</fieldset></form></div>");//main
        return mainhtml.toString();
    }//end getEditBillMainHtml

    private static String escapeAttrValue(Object v) {
        if (v == null) {
            return "";
        }
        return StringEscapeUtils.escapeHtml(String.valueOf(v)).replace("'", "&#39;");
    }

}
