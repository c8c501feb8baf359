package dordevio.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.net.URLEncoder;
import java.util.List;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import dordevio.dao.GEBillDao;
import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.Field;
import dordevio.getable.GEBill;
import dordevio.getable.GETabletree;
import dordevio.oa.User;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 单据处理
 */
@WebServlet(name = "queryGEBill", urlPatterns = {"/queryGEBill"})
public class queryGEBill extends HttpServlet {

    private static String escapeAttr(String s) {
        return StringEscapeUtils.escapeHtml(s).replace("'", "&#39;");
    }

    /**
     * 单据主表内容框架html
     */
    private String getNewBillMainHtml(JdbcBase base, GETabletree getb, User user) throws Exception {
        String tid = getb.getId();
        StringBuilder mainhtml = new StringBuilder("<div class='caption'>");
        mainhtml.append("<div class='row billbtnbar ").append(base.getNavStyle()).append("'>");
        //保存按钮
        mainhtml.append("<div class='savebtn'>");
        mainhtml.append("<div class='btn-toolbar' role='toolbar' aria-label='...'>");
        mainhtml.append("<div id='mybillbtn' class='btn-group mybillbtns' role='group' aria-label='...'></div>");
        mainhtml.append("</div>");
        mainhtml.append("</div>");
        //工具按钮droptool
        mainhtml.append("<div class='col-sm-8 col-md-8 col-lg-8 toolbtns'>");
        mainhtml.append("<div id='btn").append(tid).append("' class='btn-toolbar' role='toolbar' aria-label='...'></div>");
        mainhtml.append("</div>");
        //返回按钮+标题+流程图标
        mainhtml.append("<div class='col-md-3 col-lg-3 billtitle pull-right'>");
        mainhtml.append("<a href='gebills.html?tid=").append(tid).append("&title=").append(URLEncoder.encode(URLEncoder.encode(getb.getBiastitle(), "utf-8"), "utf-8")).append("' target='_blank' title='点击转到目录页'>⇱&nbsp;");
        mainhtml.append(getb.getBiastitle()).append("</a>");
        if (user != null && (user.isAdministrator(base) || user.isDeveloper(base)) && base.isGETable()) {
            mainhtml.append("&nbsp;<a href='getdesign.html?tid=").append(tid).append("' target='_blank'><img src='").append(getb.getGETicon()).append("' alt='‣‣' width='34' height='34'></img></a>&nbsp;");
        } else {
            mainhtml.append("&nbsp;<img src='").append(getb.getGETicon()).append("' alt='‣‣' width='34' height='34'></img>&nbsp;");
        }
        mainhtml.append("</div>");
        mainhtml.append("</div>");
        //----------------------------------------------------------------------
        mainhtml.append("<form class='form-horizontal mybillform' role='form'><fieldset>");
        //1.主字段
        JsonArray mobjs = getb.getFloatdocks().getAsJsonObject("mainbill").getAsJsonObject("content").getAsJsonArray("objs");
        JsonObject jch = getb.getJchange();
        int order = 1;
        for (JsonElement o : mobjs) {
            JsonObject obj = o.getAsJsonObject();
            if (obj.get("otype").getAsString().equals("字段")) {
                Field fld = getb.getField(obj.get("oid").getAsString());
                fld.AnalyContent();
                boolean isreadonly = fld.isReadonly();
                String placeholder = (isreadonly ? "" : " placeholder='...' ");//字段有占位符
                String readonly = (isreadonly ? " readonly='readonly' " : " ");
                readonly += (isreadonly && !fld.isTextType() && !fld.isNumType() ? " disabled='true' " : "");
                String display = !fld.isSysField() && fld.isDisplay() ? "" : "nodisplay";//系统字段不显示
                String changeclass = getChangeClass(tid, fld, jch);
                String notnullclass = fld.isNotnull() ? "notnullinput" : "";
                String gs = "";
                String fdbn = fld.getDbfname();
                String fn = fld.getName();
                String ftype = fld.getType();
                String ftitle = fld.getFieldtitle();
                String fdv = fld.getDefaultval();
                String fm = fld.getModel();
                String pt = fld.getPureType();
                String fcnc = getb.getCNC(fdbn);
                String lockcond = fld.getPfLockcond().trim();
                String style = fld.getMainFieldCellStyle();
                String cssclass = fld.getCssClass();
                String colwidth = fld.getFieldColWidth();
                String layoutbr = (fld.isLayoutbr() ? "<div class='layoutbr' style='clear:both;'></div>" : "");
                String tooltip = fld.getTooltip();
                if (!tooltip.isEmpty()) {
                    tooltip = " data-toggle='tooltip' data-placement='left' title='" + tooltip + "' ";
                }
                if (!lockcond.equals("")) {
                    lockcond = "data-lock=\"" + lockcond + "\"";
                }
                //特殊域名
                if (fm.equals("qbutton")) {
                    gs = "myinputgroup";
                } else if (fm.equals("button")) {
                    gs = "input-group";
                }
                //组装
                mainhtml.append(layoutbr);//在该字段前换行
                if (fld.isChartType()) {//图形类型
                    mainhtml.append("<div id='").append(fdbn)
                            .append("' data-id='").append(fdbn)
                            .append("' data-name='").append(fn)
                            .append("' data-type='").append(pt)
                            .append("' class='")
                            .append(cssclass)
                            .append(" picfile ")
                            .append(display)
                            .append("' ")
                            .append(tooltip)
                            .append(">")
                            .append(ftitle)
                            .append("</div>");
                } else if (fm.equals("rtext")) {//RichText富文本 
                    //1.标题
                    mainhtml.append("<div class='col-md-1 control-label fieldshadow ")
                            .append(fdbn)
                            .append(" ")
                            .append(display)
                            .append("' ")
                            .append(tooltip)
                            .append(">")
                            .append(ftitle)
                            .append("</div>");
                    //2.Rtext
                    mainhtml.append("<div class='col-md-").append(colwidth).append(" ").append(display).append("'>");
                    //label增加特殊样式
                    mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                    mainhtml.append("<div class='richtext ")
                            .append(notnullclass)
                            .append(" form-control ")
                            .append("t").append(tid).append(" ")
                            .append(" billfield billmainfield ")
                            .append(changeclass)
                            .append("' id='").append(fdbn)
                            .append("' data-name='").append(fn)
                            .append("' data-type='").append(pt)
                            .append("' data-ftype='").append(ftype)
                            .append("' ")
                            .append(" data-fmode='").append(fm)
                            .append("' data-tid='").append(tid).append("' ")//所属表ID
                            .append(" data-id='").append(fdbn).append("' ")//无实际用处,为扩展兼容
                            .append(lockcond)
                            .append(" data-editable='").append(!isreadonly).append("' ")
                            .append(readonly).append(" ")
                            .append(style)
                            .append(">")//输入标签开始
                            .append(fdv != null ? fdv : "")//输入标签表示
                            .append("</div>");//输入标签结束
                    mainhtml.append("</div>");
                    mainhtml.append("</div>");
                } else if (fm.equals("radios") || fm.equals("selbox")) {//1行完成:选项框;列表框
                    mainhtml.append("<div class='col-md-1 control-label fieldshadow ")
                            .append(fdbn)
                            .append(" ")
                            .append(display)
                            .append("'>")
                            .append(ftitle)
                            .append("</div>");
                    mainhtml.append("<div class='col-md-").append(colwidth).append(" ")
                            .append(display).append("'>");
                    mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");//label增加特殊样式
                    String type = (fm.equals("radios") ? "radio" : "checkbox");
                    //1.0	数据标签开始
                    mainhtml.append("<div class='t").append(tid).append(" form-control ")
                            .append("billfield billmainfield ").append(fm).append("' ")
                            .append("id='").append(fdbn)
                            .append("' data-fmode='").append(fm)
                            .append("' data-name='").append(fn)
                            .append("' data-type='").append(pt)
                            .append("' data-id='").append(fdbn).append("' ")//无实际用处,为扩展兼容
                            .append(lockcond)
                            .append(" ").append(style).append(tooltip).append(">");
                    ////数据标签表示
                    String[] ss = fld.getSelitems().split(" ");
                    for (String s1 : ss) {
                        String s = s1.trim();
                        if (!s.isEmpty()) {
                            String chk;
                            if ((" " + fdv + " ").contains(" " + s + " ")) {
                                chk = "<label style='color:red;'><input checked='checked'";
                            } else {
                                chk = "<label><input";
                            }
                            mainhtml.append(chk).append(" data-v='").append(s)
                                    .append("' type='").append(type).append("' name='t").append(tid)
                                    .append(fdbn).append("' />").append(s).append("</label>&nbsp;&nbsp;");
                        }
                    }
                    ////数据标签结束
                    mainhtml.append("</div></div></div>");
                } else if (fld.getDataspeci().equals("") && !fm.equals("button")) {//1行2组件：1.标题label 2.正文输入组件
                    //标题+组件
                    mainhtml.append("<div class='col-md-1 control-label fieldshadow ")
                            .append(fdbn)
                            .append(" ")
                            .append(display)
                            .append("' ")
                            .append(tooltip)
                            .append(">")
                            .append(ftitle)
                            .append("</div>");
                    mainhtml.append("<div class='col-md-").append(colwidth).append(" ").append(display).append("'>");
                    mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");//label增加特殊样式

                    String vclass = "";
                    switch (ftype) {
                        case "是否":
                            //1.0	复选框开始
                            mainhtml.append("<input ").append(readonly).append(" ");
                            if (fdv != null && fdv.equals("true")) {
                                notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                mainhtml.append(" checked='checked' ");
                            }
                            mainhtml.append(" type='checkbox' ");
                            break;
                        case "图片":
                            //1.0	输入标签开始
                            mainhtml.append("<input ").append(readonly).append(" ");
                            vclass = "imgfield";
                            mainhtml.append(" data-tid='").append(tid).append("' ")
                                    .append("data-cnc='").append(fcnc).append("' ")
                                    .append("data-fid='").append(fdbn).append("' ");
                            if (isreadonly) {
                                mainhtml.append(" readonly='readonly' ");
                                mainhtml.append(" onclick=\"showFieldImage('").append(tid).append("',-1,'")
                                        .append(fdbn).append("','").append(fn).append("',false);\" ");
                            } else {
                                mainhtml.append(" onclick=\"showFieldImage('").append(tid).append("',-1,'")
                                        .append(fdbn).append("','").append(fn).append("',true,'','")
                                        .append(fcnc).append("','").append(fm).append("');\" ")
                                        .append(" style='background-size:contain;' ");
                            }
                            break;
                        case "附件":
                            String href = fld.getWebPath();
                            if (!href.isEmpty()) {
                                href = " href='" + href + "' target='_blank' ";
                            } else {
                                href = " href='javascript:;' ";
                            }
                            //1.0	附件开始
                            mainhtml.append("<div class='myinputgroup'>")
                                    .append("<a class='")
                                    .append(notnullclass).append(" ")
                                    .append("form-control ")
                                    .append("t").append(tid)
                                    .append(" attfield billfield billmainfield")
                                    .append("' id='").append(fdbn)
                                    .append("' data-id='").append(fdbn)
                                    .append("' data-name='").append(fn)
                                    .append("' data-type='").append(pt)
                                    .append("' data-ftype='").append(ftype).append("' ")
                                    .append(lockcond).append(" ").append(style).append(" ")
                                    .append(href).append(">").append(fld.getWebFileName()).append("</a>");
                            if (isreadonly) {
                                mainhtml.append(" ");
                            } else {
                                mainhtml.append("<span class='myfieldspan myaddattbtn'><a title='编辑附件...' class='btn btn-default myfieldview' onclick=\"showFieldAttUpload('")
                                        .append(tid).append("',-1,'")
                                        .append(fdbn).append("','").append(fn).append("',true,'','")
                                        .append(fcnc).append("','").append(fm).append("');\">+</a></span>");
                            }
                            //3.0	附件结束
                            mainhtml.append("</div>");
                            break;
                        case "备注":
                            //1.0	备注开始
                            mainhtml.append("<textarea ").append(readonly).append(" ");
                            mainhtml.append(" type='text' ")
                                    .append(placeholder)
                                    .append(SysDao.getDateTimeStr(fld.getType()))
                                    .append((display.equals("") ? " data-order='" + (order++) + "' " : ""));
                            break;
                        case "时间":
                            //1.0	输入标签开始
                            mainhtml.append("<input ").append(readonly).append(" ");
                            if (fdv != null && !fdv.equals("")) {
                                notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                mainhtml.append(" value='").append(escapeAttr(fdv)).append("' ");
                            }
                            mainhtml.append(" type='time' ")
                                    .append(placeholder)
                                    .append(SysDao.getDateTimeStr(fld.getType()))
                                    .append((display.equals("") ? " data-order='" + (order++) + "' " : ""));
                            break;
                        default:
                            //1.0	输入标签开始
                            mainhtml.append("<input ").append(readonly).append(" ");
                            if (fdv != null && !fdv.equals("")) {
                                notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                mainhtml.append(" value='").append(escapeAttr(fdv)).append("' ");
                            }
                            mainhtml.append(" type='text' ")
                                    .append(placeholder)
                                    .append(SysDao.getDateTimeStr(fld.getType()))
                                    .append((display.equals("") ? " data-order='" + (order++) + "' " : ""));
                            break;
                    }
                    //字段的后缀类型
                    switch (ftype) {
                        case "附件":
                            break;
                        case "备注":
                            String tv = "";
                            if (fdv != null && !fdv.equals("")) {
                                notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                tv += fdv;
                            }
                            mainhtml.append(" class='")
                                    .append(notnullclass).append(" ")
                                    .append("form-control ")
                                    .append("t").append(tid).append(" ")
                                    .append(vclass)
                                    .append(" billfield billmainfield ")
                                    .append(changeclass).append(" ")
                                    .append(isreadonly ? "" : SysDao.getDateTimeClass(fld.getType()))
                                    .append("' id='").append(fdbn)
                                    .append("' data-id='").append(fdbn)
                                    .append("' data-name='").append(fn)
                                    .append("' data-type='").append(pt)
                                    .append("' data-ftype='").append(ftype).append("' ")
                                    .append("spellcheck='false' ")//关闭拼写检查
                                    .append(lockcond).append(" ").append(style).append(tooltip)
                                    .append(">")//输入标签开始
                                    .append(StringEscapeUtils.escapeHtml(tv))//输入标签表示
                                    .append("</textarea>");//输入标签结束
                            break;
                        default:
                            mainhtml.append(" class='")
                                    .append(notnullclass).append(" ")
                                    .append("form-control ")
                                    .append("t").append(tid).append(" ")
                                    .append(vclass)
                                    .append(" billfield billmainfield ")
                                    .append(changeclass).append(" ")
                                    .append(isreadonly ? "" : (ftype.equals("时间") ? "" : SysDao.getDateTimeClass(fld.getType())))
                                    .append("' id='").append(fdbn)
                                    .append("' data-id='").append(fdbn)
                                    .append("' data-name='").append(fn)
                                    .append("' data-type='").append(pt)
                                    .append("' data-ftype='").append(ftype).append("' ")
                                    .append(lockcond).append(" ").append(style).append(tooltip)
                                    .append("/>");//输入标签结束
                            break;
                    }
                    //组件的尾部需要有些附加特征组件
                    if (fm.equals("qbutton")) {
                        mainhtml.append("<span class='myfieldspan'><button class='btn btn-default myfieldqbtn' type='button'  onclick=\"execbtn('fieldbtn',this,'")
                                .append(tid).append(fdbn).append("','").append(tid).append("');\" ").append(tooltip).append(">...</button></span>");
                    }
                    mainhtml.append("</div>");
                    mainhtml.append("</div>");
                } else if (!fld.getDataspeci().equals("")) {//特殊值
                    String dv = getDataSpeciHtml(base, getb, fld, "main", changeclass, lockcond);
                    mainhtml.append(dv);
                } else if (fm.equals("button")) {//按钮字段
                    mainhtml.append("<div class='col-md-1 control-label fieldshadow ")
                            .append(fdbn)
                            .append(" ")
                            .append(display)
                            .append("'></div>");
                    mainhtml.append("<div class='col-md-1 ").append(display).append("'>");
                    mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("' ")
                            .append(lockcond).append(">");
                    mainhtml.append("<button class='btn btn-success' type='button'  onclick=\"execbtn('fieldbtn',this,'")
                            .append(tid).append(fdbn).append("','").append(tid).append("');\" ").append(style).append(tooltip).append(">").append(ftitle).append("</button>");
                    mainhtml.append("</div>");
                    mainhtml.append("</div>");
                }
            }
        }
        mainhtml.append("</fieldset></form></div>");
        return mainhtml.toString();

    }

    /**
     * 编辑单据
     */
    private String getEditBillHtml(JdbcBase base, String cid, GETabletree getb, String bid, String fashionid, User user, boolean bEditable) throws Exception {
        GEBill geb = GEBillDao.getBillByid(base, getb, bid, user);
        if (geb == null) {
            return "";
        }
        if (fashionid != null && !fashionid.equals("")) {
            return getFashionBillHtml("edit", cid, getb, geb.getId(), fashionid, false);
        } else if (!getb.getFashionID().equals("")) {
            return getFashionBillHtml("edit", cid, getb, geb.getId(), getb.getFashionID(), false);
        } else if (bEditable && !geb.isLocked()) {//可编辑&&单据未经过审核
            List<GETabletree> subgets = getb.getSubgets();
            initGETs(base, subgets, null, null);//初始化所有子表
            getb.initMainBillFloatDock();
            getb.initSubBillFloatDock(subgets);
            getb.initAttachementFloatDock();
            StringBuilder html = new StringBuilder("<div class='container'><div class='row billmainbg' >");//单据构建
            //构建过程
            html.append(getEditBillMainHtml(base, getb, geb, user));
            html.append(getEditBillSubHtml(getb, subgets));
            if (getb.isAttachementenable() && getb.getAttFloatId().equals("mainbill")) {
                html.append("<div class='mybillatt att").append(bid).append("'>");
                html.append(getAttachements(base, getb, geb, user, bEditable));
                html.append("</div>");
            }
            html.append("</div>");//end:billmainbg
            //5.浮动容器
            html.append(getEditBillFloatDocks(base, getb, geb, subgets, user, bEditable));
            html.append("</div>");//end:container
            //6.追加内联js
            html.append(getEditBillScript(base, cid, getb, geb, subgets, user));
            //7.修改类response
            html.append(getChangeJsCode(getb));
            //计算&改动&流程加载
            html.append(getLoadfuncsJsCode(getb, "AsEdit"));
            //保存功能
            html.append(getSavefuncsJsCode(cid, getb));
            return html.toString();
        } else {//不可编辑|| 单据已锁定:用查看方式显示
            return getViewBillHtml2(base, cid, getb, geb, null, user);
        }
    }

    private String getEditBillFloatDocks(JdbcBase base, GETabletree getb, GEBill geb, List<GETabletree> subgets, User user, boolean bEditable) throws Exception {
        StringBuilder html = new StringBuilder("");
        html.append(getEditBillFloats(base, getb, geb, subgets, user, bEditable));//其他floats
        html.append(getBillDocksHtml(base, getb, user));
        return html.toString();
    }

    private String getEditBillFloats(JdbcBase base, GETabletree getb, GEBill geb, List<GETabletree> subgets, User user, boolean bEditable) throws Exception {
        StringBuilder html = new StringBuilder("");
        JsonObject jo = getb.getFloatdocks();
        int c = 0;
        for (Object o : jo.keySet()) {
            String fid = o.toString();
            if (!fid.equals("mainbill") && !fid.equals("subbill")) {
                JsonObject content = jo.getAsJsonObject(fid).getAsJsonObject("content");
                String top = "", left = "";
                //单据的动态显示
                if (content.has("pfshowcond") ? (!geb.conditionIsTrue(content.get("pfshowcond").getAsString(), getb, user, base)) : (content.has("showcond") && !geb.conditionIsTrue(content.get("showcond").getAsString(), getb, user, base))) {
                    continue;
                }
                boolean disp = true;
                if (content.has("display")) {
                    disp = content.get("display").getAsBoolean();
                }
                if (content.has("sttop")) {
                    top = content.get("sttop").getAsString().trim();
                    if (!top.equals("") && !top.contains("%") && !top.contains("px")) {
                        top = top + "px";
                    }
                }
                if (content.has("stleft")) {
                    left = content.get("stleft").getAsString().trim();
                    if (!left.equals("") && !left.contains("%") && !left.contains("px")) {
                        left = left + "px";
                    }
                }
                html.append("<div class='floatdock' id='").append(fid).append("' style='")
                        .append(top.equals("") ? "" : "top:" + top + ";")
                        .append(left.equals("") ? "" : "left:" + left + ";").append(" ")
                        .append(top.equals("") && left.equals("") ? "right:" + (12 + (c++)) + "%;bottom:" + (10 * (c++)) + "px;" : "")
                        .append(";").append((!disp ? "display:none;" : "")).append("'>");
                html.append("<div class='row'>");//顶部
                html.append("<div class='floatdocktlresize'></div>"); //拖拽更改大小
                html.append("<div class='col-xs-10 col-md-10 col-lg-10 floatdockdrag'></div>");//拖拽移动
                html.append("<div class='floatdockmin' data-toggle='tooltip' data-placement='left' title='")
                        .append(myString.nodisplay()).append(content.get("title").getAsString()).append("'>-</div>")//最小化窗口
                        .append("</div>");//f:row
                html.append("<div id='btn").append(fid).append("' class='btn-toolbar myfloatbtns' role='toolbar' aria-label='...'></div>");//按钮工具条
                //content                
                html.append("<div class='row floatdockinner'><div>");//main:row
                //1.主单据
                html.append(getEditBillFloatMainHtml(base, fid, getb, geb));
                //2.附件:如果附件浮动于该容器
                if (getb.isAttachementenable() && getb.getAttFloatId().equals(fid)) {
                    html.append("<div class='mybillatt att").append(geb.getId()).append("'>");
                    html.append(getAttachements(base, getb, geb, user, bEditable));
                    html.append("</div>");
                }
                //3.子类
                html.append(getEditBillFloatSubHtml(fid, getb, subgets));
                //4.内容结束
                html.append("</div></div>");//floatdockinner
                //表框
                html.append("<div class='row' style='margin-right:-5px;'><div class='floatdocktitle pull-right floatdockrbresize'>")
                        .append(content.get("title").getAsString())
                        .append("</div></div>");//rightbottom
                html.append("</div>");//end:floatdock
            }
        }
        return html.toString();
    }

}
