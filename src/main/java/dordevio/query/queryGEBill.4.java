package dordevio.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.net.URLEncoder;
import java.util.List;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;

import dordevio.dao.DbDao;
import dordevio.dao.FileDao;
import dordevio.db.JdbcBase;
import dordevio.getable.Field;
import dordevio.getable.GEBill;
import dordevio.getable.GETabletree;
import dordevio.oa.File;
import dordevio.oa.User;

import org.apache.commons.lang.StringEscapeUtils;

@WebServlet(name = "queryGEBill", urlPatterns = {"/queryGEBill"})
public class queryGEBill extends HttpServlet {

    private String getViewBillMainHtml(JdbcBase base, GETabletree getb, GEBill geb, User user) throws Exception {

        StringBuilder mainhtml = new StringBuilder("");

        String tid = getb.getId();
        //主表字段
        mainhtml.append("<div class='caption'>");

        mainhtml.append("<div class='row billbtnbar " + base.getNavStyle() + "'>");
        mainhtml.append("<div class='savebtn'>");
        mainhtml.append("<div class='btn-toolbar' role='toolbar' aria-label='...'>");

        mainhtml.append("<div id='mybillbtn' class='btn-group mybillbtns' role='group' aria-label='...'></div>");
        mainhtml.append("</div>");
        mainhtml.append("</div>");
        mainhtml.append("<div class='col-sm-8 col-md-8 col-lg-8 toolbtns'>");
        mainhtml.append("<div id='btn").append(tid).append("' class='btn-toolbar' role='toolbar' aria-label='...'></div>");
        mainhtml.append("</div>");

        mainhtml.append("<div class='col-md-3 col-lg-3 billtitle pull-right'>");
        mainhtml.append("<a href='gebills.html?tid=").append(tid).append("&title=").append(URLEncoder.encode(URLEncoder.encode(getb.getBiastitle(), "utf-8"), "utf-8")).append("' target='_blank' title='点击转到目录页'>⇱&nbsp;");
        mainhtml.append(getb.getBiastitle()).append("</a>");
        if (user != null && (user.isAdministrator(base) || user.isDeveloper(base)) && base.isGETable()) {
            mainhtml.append("&nbsp;<a href='getdesign.html?tid=").append(tid).append("' target='_blank'><img src='").append(getb.getGETicon()).append("' alt='\u2023\u2023' width='34' height='34'></img></a>&nbsp;");
        } else {
            mainhtml.append("&nbsp;<img src='").append(getb.getGETicon()).append("' alt='\u2023\u2023' width='34' height='34'></img>&nbsp;");
        }
        mainhtml.append("</div>");//billtitle
        mainhtml.append("</div>");//row billbtnbar
        //main bill form
        mainhtml.append("<form class='form-horizontal mybillform' role='form'><fieldset>");

        JsonArray mobjs = getb.getFloatdocks().getAsJsonObject("mainbill").getAsJsonObject("content").getAsJsonArray("objs");
        for (JsonElement o : mobjs) {
            JsonObject obj = o.getAsJsonObject();

            String otype = obj.get("otype").getAsString();

            if (otype.equals("字段")) {
                for (Field fld : geb.getFields()) {
                    if (fld.getDbfname().equals(obj.get("oid").getAsString())) {

                        fld.AnalyContent();//初始化字段
                        String display = (!fld.isSysField() && fld.isDisplay()) ? "" : "nodisplay";
                        String fdbn = fld.getDbfname();
                        String fn = fld.getName();
                        Object v = fld.getValue();
                        String pt = fld.getPureType();
                        String fm = fld.getModel();
                        String ftitle = fld.getFieldtitle();

                        String style = fld.getMainFieldCellStyle();
                        String fd = fld.getDecimal();
                        String ftype = fld.getType();
                        String cssclass = fld.getCssClass();//自定义样式

                        //连续主表栏位布局控制显示一行
                        String colwidth = fld.getFieldColWidth();
                        String layoutbr = fld.isLayoutbr() ? "<div class='layoutbr' style='clear:both;'></div>" : "";

                        String tooltip = fld.getTooltip();
                        if (!tooltip.isEmpty()) {
                            tooltip = " data-toggle='tooltip' data-placement='left' title='" + tooltip + "' ";
                        }

                        String gs = "";
                        if (fm.equals("qbutton")) {
                            gs = "myinputgroup";
                        } else if (fm.equals("button")) {
                            gs = "input-group";
                        }

                        mainhtml.append(layoutbr);

                        if (fld.isChartType()) {
                            mainhtml.append("<div id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append((fld.isTextType()) ? "t" : "d").append("'  class='").append(cssclass).append(" picfile ").append(display).append("' ").append(tooltip).append(">").append(ftitle).append("</div>");
                            continue;
                        }

                        //richtext
                        if (fm.equals("rtext")) {
                            mainhtml.append("<div class='col-md-1 control-label fieldshadow ").append(fdbn).append(" ").append(display).append("' ").append(tooltip).append(">").append(ftitle).append("</div>");
                            mainhtml.append("<div class='col-md-").append(colwidth).append(" ").append(display).append("'>");
                            mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                            mainhtml.append("<div class='richtext form-control t").append(tid).append(" ").append(" billfield billmainfield' id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(fld.getPureType()).append("' data-ftype='").append(ftype).append("' data-tid='").append(tid).append("' ").append(" data-fmode='").append(fm).append("' data-id='").append(fdbn).append("' readonly='true' ").append(style).append(">").append((v != null) ? v : "").append("</div>");
                            mainhtml.append("</div>");
                            mainhtml.append("</div>");
                            continue;
                        }

                        mainhtml.append("<div class='col-md-1 control-label fieldshadow ").append(fdbn).append(" ").append(display).append("' ").append(tooltip).append(">").append(ftitle).append("</div><div class='").append(cssclass).append(" col-md-").append(colwidth).append(" ").append(display).append("'>");

                        mainhtml.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");

                        switch (fm) {
                            case "link":
                                String link = geb.evalExpToString(fld.getLink(), getb, user, base);
                                switch (fld.getType()) {
                                    case "是否":
                                        mainhtml.append("<input class='form-control t").append(tid).append(" billfield billmainfield' id='").append(fdbn).append("' data-id='").append(fdbn).append("' type='checkbox'  data-name='").append(fn).append("' data-type='").append(pt).append("' ").append(((v != null && (boolean) v)) ? "checked='checked'" : "").append(" disabled='true' ").append(style).append(tooltip).append("/>");
                                        break;

                                    case "备注":
                                        mainhtml.append("<a class='form-control t").append(tid).append(" billfield billmainfield ' id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' href='").append(link).append("' target='_blank' ").append(style).append(tooltip).append(">").append(escapeText(v)).append("</a>");
                                        break;

                                    case "图片":
                                        mainhtml.append("<a class='form-control t").append(tid).append(" imgfield billfield billmainfield' readonly='readonly' id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' style='background-size:contain;background-image: url(\"").append(fld.getWebPath()).append("?").append(base.getImageSyncStr()).append("\"); ' href='").append(link).append("' target='_blank' ").append(tooltip).append("></a>");
                                        break;

                                    case "附件":
                                        if (!link.isEmpty()) {
                                            link = " href='" + link + "' target='_blank' ";
                                        } else {
                                            link = " href='javascript:;' ";
                                        }

                                        mainhtml.append("<a class='form-control t").append(tid).append(" attfield billfield billmainfield' id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' ").append(link).append(tooltip).append(">").append(escapeText(fld.getWebFileName())).append("</a>");
                                        break;

                                    case "小数":

                                        mainhtml.append("<a class='form-control t").append(tid).append(" billfield billmainfield ' id='").append(fdbn).append("' data-id='").append(fdbn).append("' type='text'  data-name='").append(fn).append("' data-type='").append(pt).append("'");

                                        mainhtml.append(" value='").append((v == null) ? "" : String.format("%." + fd + "f", Double.parseDouble(v.toString()))).append("' ");
                                        mainhtml.append(" href='").append(link).append("' target='_blank' ").append(style).append(tooltip).append(">").append((v == null) ? "" : String.format("%." + fd + "f", Double.parseDouble(v.toString()))).append("</a>");

                                        break;

                                    default:
                                        mainhtml.append("<a class='form-control t").append(tid).append(" billfield billmainfield ' id='").append(fdbn).append("' data-id='").append(fdbn).append("' type='text'  data-name='").append(fn).append("' data-type='").append(pt).append("' value='").append(escapeText(v)).append("' href='").append(link).append("' target='_blank'").append(style).append(tooltip).append(">").append(escapeText(v)).append("</a>");
                                        break;
                                }
                                break;

                            case "radios":
                            case "selbox":
                                String type = (fm.equals("radios")) ? "radio" : "checkbox";
                                String chk;

                                mainhtml.append("<div class='t").append(tid).append(" form-control billfield billmainfield ").append(fm).append("' id='").append(fdbn).append("' data-fmode='").append(fm).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' data-id='").append(fdbn).append("' ").append(style).append(tooltip).append(">");

                                String[] ss = fld.getSelitems().split(" ");

                                for (String s1 : ss) {

                                    s1 = s1.trim();
                                    if (!s1.isEmpty()) {
                                        if ((" " + v + " ").contains(" " + s1 + " ")) {
                                            chk = "<label style='color:red;'><input checked='checked'";
                                        } else {
                                            chk = "<label><input";
                                        }

                                        mainhtml.append(chk).append(" data-v='").append(s1).append("' type='").append(type).append("' name='t").append(tid).append(fdbn).append("' disabled='true' />").append(s1).append("</label>&nbsp;&nbsp;");
                                    }
                                }
                                mainhtml.append("</div>");
                                break;

                            default:

                                switch (fld.getType()) {

                                    case "是否":
                                        mainhtml.append("<input class='form-control t").append(tid).append(" billfield billmainfield' id='").append(fdbn).append("' data-id='").append(fdbn).append("' type='checkbox'  data-name='").append(fn).append("' data-type='").append(pt).append("' ").append(((v != null && (boolean) v)) ? "checked='checked'" : "").append(" disabled='true' ").append(style).append(tooltip).append("/>");
                                        break;

                                    case "备注":
                                        mainhtml.append("<textarea class='form-control t").append(tid).append(" billfield billmainfield ' id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("'  readonly='readonly' spellcheck='false' ").append(style).append(tooltip).append(">").append((v == null) ? "" : StringEscapeUtils.escapeHtml(v.toString())).append("</textarea>");
                                        break;

                                    case "图片":
                                        mainhtml.append("<input class='form-control t").append(tid).append(" imgfield billfield billmainfield' readonly='readonly' id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' style='background-size:contain;background-image: url(\"").append(fld.getWebPath()).append("?").append(base.getImageSyncStr()).append("\"); ' onclick=\"showFieldImage('").append(tid).append("',-1,'").append(fdbn).append("','").append(fn).append("',false);\" ").append(tooltip).append("/>");
                                        break;

                                    case "小数":
                                        mainhtml.append("<input class='form-control t").append(tid).append(" billfield billmainfield ' id='").append(fdbn).append("' data-id='").append(fdbn).append("' type='text'  data-name='").append(fn).append("' data-type='").append(pt).append("'");
                                        mainhtml.append(" value='").append((v == null) ? "" : String.format("%." + fd + "f", Double.parseDouble(v.toString()))).append("' ");
                                        mainhtml.append(" readonly='readonly' ").append(style).append(tooltip).append("/>");
                                        break;

                                    case "附件":
                                        String href = fld.getWebPath();
                                        if (!href.isEmpty()) {
                                            href = " href='" + href + "' target='_blank' ";
                                        } else {
                                            href = " href='javascript:;' ";
                                        }
                                        mainhtml.append("<a class='form-control t").append(tid).append(" attfield billfield billmainfield' id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fn).append("' data-type='").append(pt).append("' ").append(href).append(tooltip).append(">").append(escapeText(fld.getWebFileName())).append("</a>");

                                        break;

                                    default:

                                        if (fld.getModel().equals("barcode")) {
                                            mainhtml.append("<div class='t").append(tid).append(" billfield billmainfield barcodeconf' id='").append(fdbn).append("' type='text'  data-name='").append(fn).append("' data-type='").append(pt).append("' data-id='").append(fdbn).append("' data-format='").append(fld.getModeloption().get("format").getAsString()).append("' data-height='").append(fld.getModeloption().get("height").getAsString()).append("' data-width='").append(fld.getModeloption().get("width").getAsString()).append("' data-displayValue='").append(fld.getModeloption().get("displayValue").getAsString()).append("' data-fontSize='").append(fld.getModeloption().get("fontSize").getAsString()).append("' data-lineColor='").append(fld.getModeloption().get("lineColor").getAsString()).append("' value='").append(escapeText(v)).append("'  readonly='readonly' ").append(style).append(tooltip).append(">").append(escapeText(v)).append("</div>");
                                            mainhtml.append("<div class='barcodeimg'><img id='barcode").append(fdbn).append("'></img></div>");

                                        } else {
                                            mainhtml.append("<input class='form-control t").append(tid).append(" billfield billmainfield ' id='").append(fdbn).append("' data-id='").append(fdbn).append("' type='text'  data-name='").append(fn).append("' data-type='").append(pt).append("' value='").append(escapeText(v)).append("' readonly='readonly' ").append(style).append(tooltip).append("/>");
                                        }
                                        break;
                                }
                                break;
                        }

                        if (fm.equals("qbutton")) {
                            mainhtml.append("<span class='myfieldspan ").append(fdbn).append("'><button class='btn btn-default myfieldqbtn' type='button'  onclick=\"execbtn('fieldbtn',this,'").append(tid).append(fdbn).append("','").append(tid).append("');\" ").append(tooltip).append(">...</button></span>");
                        }

                        mainhtml.append("</div>");

                        mainhtml.append("</div>");
                    }
                } // geb.getfields foreach
            }
        }
        mainhtml.append("</fieldset></form></div>");
        return mainhtml.toString();
    }

    private static String escapeText(Object v) {
        return (v == null) ? "" : StringEscapeUtils.escapeHtml(v.toString()).replace("'", "&#39;");
    }

    private String getViewAttachements(JdbcBase base, GETabletree getb, String bid) throws Exception {
        StringBuilder dll = new StringBuilder("");
        List<File> filelist = FileDao.find(base, bid, getb.getId());

        if (filelist != null && !filelist.isEmpty()) {
            String fn = "";
            if (base != null && base.getUser() != null && base.getUser().isAdministrator(base)) {
                fn = "data-fn";
            }
            dll.append("<div class='mybillatt'>");
            dll.append("<ul class='related-atts-link'>");
            for (File file : filelist) {
                dll.append("<li><a href='dl?u=").append(base.getUnit()).append("&fid=").append(file.getId()).append("&cid=").append(getb.getId()).append("&oid=").append(bid).append("' title='");
                dll.append(escapeText(file.getCreatename())).append("&nbsp;&nbsp;").append(file.getCreatetime()).append("'  target=_blank>").append(escapeText(file.getFilename())).append("</a>");
                dll.append("<span class='exp-last-normal'><span class='attdeskinfo' ").append((fn.isEmpty()) ? "" : fn + "='" + file.getWebpath() + "'").append(">").append(file.getCreatename()).append("&nbsp;&nbsp;").append(file.getCreatetime()).append("</span></span></li>");
            }
            dll.append("</ul>");
            dll.append("</div>");
        }

        return dll.toString();
    }

    private String getNewBillHtml(JdbcBase base, String cid, GETabletree getb, String fashionid, User user) throws Exception {
        if (getb.getDbname().equals(DbDao.getBaseDbName()) && !getb.getType().equals("明细")) {

            if (fashionid != null && !fashionid.equals("")) {

                return getFashionBillHtml("new", cid, getb, "0", fashionid, false);
            }

            if (!getb.getFashionID().equals("")) {

                return getFashionBillHtml("new", cid, getb, "0", getb.getFashionID(), false);
            }

            List<GETabletree> subgets = getb.getSubgets();
            initGETs(base, subgets, null, null);

            getb.initMainBillFloatDock();
            getb.initSubBillFloatDock(subgets);

            StringBuilder html = new StringBuilder("<div class='container'><div class='row billmainbg' >");

            html.append(getNewBillMainHtml(base, getb, user));
            html.append(getNewBillSubHtml(getb, subgets));

            html.append("</div>");//row

            html.append(getNewBillFloatDocks(base, getb, subgets, user));

            html.append("</div>");//container

            html.append(getNewBillScript(base, cid, getb, subgets, user));
            html.append(getChangeJsCode(getb));
            html.append(getLoadfuncsJsCode(getb, "AsNew"));
            html.append(getSavefuncsJsCode(cid, getb));

            return html.toString();
        }

        return "";
    }

    private String getNewBillFloatDocks(JdbcBase base, GETabletree getb, List<GETabletree> subgets, User user) throws Exception {
        StringBuilder html = new StringBuilder("");

        html.append(getNewBillFloats(base, getb, subgets, user));

        html.append(getBillDocksHtml(base, getb, user));
        return html.toString();

    }

}
