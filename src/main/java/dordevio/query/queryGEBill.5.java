package dordevio.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.Field;
import dordevio.getable.GEBill;
import dordevio.getable.GETabletree;
import dordevio.oa.User;

import org.apache.commons.lang.StringEscapeUtils;

@WebServlet(name = "queryGEBill", urlPatterns = {"/queryGEBill"})
public class queryGEBill extends HttpServlet {

    private static String escapeAttr(String s) {
        return StringEscapeUtils.escapeHtml(s).replace("'", "&#39;");
    }

    private String getNewBillFloats(JdbcBase base, GETabletree getb, List<GETabletree> subgets, User user) throws Exception {
        StringBuilder html = new StringBuilder("");
        JsonObject jo = getb.getFloatdocks();
        int c = 0;
        for (Object o : jo.keySet()) {
            String fid = o.toString();
            if (fid.equals("mainbill") || fid.equals("subbill")) {
                continue;
            }
            JsonObject content = jo.getAsJsonObject(fid).getAsJsonObject("content");

            String top = "";
            String left = "";
            if (content.has("pfshowcond")) {
                String showcond = content.get("pfshowcond").getAsString();
                if (!showcond.equals("")) {
                    GEBill geb = new GEBill(getb, "", "");
                    if (!geb.conditionIsTrue(showcond, getb, user, base)) {
                        continue;
                    }
                }
            } else if (content.has("showcond")) {
                String showcond = content.get("showcond").getAsString();
                if (!showcond.equals("")) {
                    GEBill geb = new GEBill(getb, "", "");
                    if (!geb.conditionIsTrue(showcond, getb, user, base)) {
                        continue;
                    }
                }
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
                    .append(top.equals("") ? "" : "top:" + top + ";").append("")
                    .append(left.equals("") ? "" : "left:" + left + ";").append(" ")
                    .append((top.equals("") && left.equals("")) ? ("right:" + (12 + (c++)) + "%;bottom:" + (10 * (c++)) + "px;") : "")
                    .append(";").append(!disp ? "display:none;" : "").append("'>");

            html.append("<div class='row'>"
                    + "<div class='floatdocktlresize'></div>"
                    + "<div class='col-xs-10 col-md-10 col-lg-10 floatdockdrag'></div>"
                    + "<div class='floatdockmin' data-toggle='tooltip' data-placement='left' title='" + myString.nodisplay()
                    + content.get("title").getAsString() + "'>-</div></div>");
            html.append("<div id='btn" + fid + "' class='btn-toolbar' role='toolbar' aria-label='...'></div>");
            html.append("<div class='row floatdockinner'><div>");
            html.append(getNewBillFloatMainHtml(base, fid, getb));
            html.append(getNewBillFloatSubHtml(fid, getb, subgets));
            html.append("</div></div>");
            html.append("<div class='row' style='margin-right:-5px;'>"
                    + "<div class='floatdocktitle pull-right floatdockrbresize'>" + content.get("title").getAsString() + "</div>"
                    + "</div>");
            html.append("</div>");
        }
        return html.toString();
    }

    private String getNewBillFloatSubHtml(String fid, GETabletree getb, List<GETabletree> subgets) throws Exception {
        if (subgets == null || subgets.size() < 1) {
            return "";
        }

        JsonArray sobjs = getb.getFloatdocks().getAsJsonObject(fid).getAsJsonObject("content").getAsJsonArray("objs");
        if (sobjs == null || sobjs.size() < 1) {
            return "";
        }
        StringBuilder subhtml = new StringBuilder("");
        StringBuilder ulhtml = new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
        StringBuilder content = new StringBuilder("<div class='tab-content floatsubbill'>");

        int i = 0;
        boolean bActive = false;
        for (JsonElement o : sobjs) {
            JsonObject obj = o.getAsJsonObject();
            if (obj.get("otype").getAsString().equals("子表")) {
                for (GETabletree subge : subgets) {
                    String dbtn = subge.getDbtname();
                    if (dbtn.equals("") || dbtn.equals("null")) {
                        continue;
                    }
                    if (subge.getId().equals(obj.get("oid").getAsString())) {
                        if (subge.isSubAlonedisp()) {
                            if (i > 0) {
                                ulhtml.append("</ul>");
                                content.append("</div>");
                                subhtml.append("<div class='subtabs subtab" + i + " fadein'>");
                                subhtml.append(ulhtml);
                                subhtml.append(content);
                                subhtml.append("</div>");
                            }
                            bActive = false;
                            ulhtml = new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
                            content = new StringBuilder("<div class='tab-content floatsubbill'>");
                        }
                        String tmp1;
                        String tmp2;

                        if (subge.getPorder() > 0 && !bActive) {
                            tmp1 = "class='active'";
                            tmp2 = "in active";
                            bActive = true;
                        } else {
                            tmp1 = "";
                            tmp2 = "";
                        }
                        int tw = subge.getFieldsDisplayTotalWidth();
                        ulhtml.append("     <li role='presentation' " + tmp1 + "><a href='#" + dbtn + "tab"
                                + "' aria-controls='profile' role='tab' data-toggle='tab' data-dbtn='" + dbtn + "' class='"
                                + (subge.getPorder() < 1 ? "nodisplay" : "") + "'>"
                                + subge.getBiastitle() + "</a></li>");
                        if (subge.isSearchInTable()) {
                            content.append(getSearchfieldHtml(subge));
                        }
                        content.append("<div role='tabpanel' class='billsubs tab-pane fade " + tmp2 + "' id='" + dbtn + "tab" + "'>");
                        content.append("<table id='" + dbtn + "' data-dbtn='" + dbtn + "' data-tid='" + subge.getId()
                                + "' data-name='" + subge.getName()
                                + "' style='width:" + tw + "px;' class='table table-hover billsubtable table-striped' data-single-select='false' data-id-field=''>");
                        content.append("</table>");
                        content.append("</div>");
                        i++;
                    }
                }
            }
        }
        ulhtml.append("</ul>");
        content.append("</div>");
        subhtml.append("<div class='subtabs subtab" + i + " fadein'>");
        subhtml.append(ulhtml);
        subhtml.append(content);
        subhtml.append("</div>");
        return subhtml.toString();
    }

    private String getNewBillFloatMainHtml(JdbcBase base, String fid, GETabletree getb) throws Exception {
        StringBuilder mainhtml = new StringBuilder("<div class='myfloatcaption'>");
        mainhtml.append("<form  class='form-horizontal mybillform' role='form'><fieldset>");
        JsonObject jcont = getb.getFloatdocks().getAsJsonObject(fid).getAsJsonObject("content");

        JsonArray mobjs = jcont.getAsJsonArray("objs");
        String rcols = "";
        if (jcont.has("rcols")) {
            rcols = jcont.get("rcols").getAsString();
        }
        rcols = rcols.isEmpty() ? "2" : rcols;

        int cols = Integer.parseInt(rcols);
        int ii = 1;
        int order = 1;
        JsonObject jch = getb.getJchange();

        String tid = getb.getId();
        for (JsonElement o : mobjs) {
            JsonObject obj = o.getAsJsonObject();

            if (obj.get("otype").getAsString().equals("字段")) {
                Field fld = getb.getField(obj.get("oid").getAsString());

                boolean isreadonly = fld.isReadonly();
                String placeholder = isreadonly ? "" : " placeholder='...' ";
                String readonly = isreadonly ? " readonly='readonly' " : " ";
                readonly = readonly + ((isreadonly && (!fld.isTextType() && !fld.isNumType())) ? " disabled='true' " : "");

                String display = (!fld.isSysField() && fld.isDisplay()) ? "" : "nodisplay";
                String changeclass = getChangeClass(tid, fld, jch);
                String notnullclass = fld.isNotnull() ? "notnullinput" : "";
                String gs = "";
                String fdbn = fld.getDbfname();
                String fn = fld.getName();
                String ftitle = fld.getFieldtitle();
                String fm = fld.getModel();
                String fdv = fld.getDefaultval();
                String pu = fld.getPureType();
                String ftype = fld.getType();
                String style = fld.getMainFieldCellStyle();
                String cssclass = fld.getCssClass();
                String fcnc = getb.getCNC(fdbn);
                String colwidth = fld.getFieldColWidth();
                String lockcond = fld.getPfLockcond().trim();
                String layoutbr = fld.isLayoutbr() ? "<div class='layoutbr' style='clear:both;'></div>" : "";
                String tooltip = fld.getTooltip();
                if (!tooltip.isEmpty()) {
                    tooltip = " data-toggle='tooltip' data-placement='left' title='" + tooltip + "' ";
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
                    mainhtml.append("<div id='" + fdbn + "' data-id='" + fdbn + "' data-name='" + fn + "' data-type='" + pu + "' class='" + cssclass + " picfile " + display + "' " + tooltip + ">" + ftitle + "</div>");
                } else if (fm.equals("rtext")) {
                    mainhtml.append("<div class='col-md-1 control-label fieldshadow " + fdbn + " " + display + "' " + tooltip + ">" + ftitle + "</div>");
                    mainhtml.append("<div class='col-md-" + colwidth + " " + display + "'>");
                    mainhtml.append("<div class='" + cssclass + " " + gs + "'>");
                    mainhtml.append("<div class='richtext " + notnullclass + " form-control t" + tid + " " + " billfield billmainfield " + changeclass
                            + "' id='" + fdbn + "' data-name='" + fn + "' data-type='" + fld.getPureType() + "' data-ftype='" + ftype + "' "
                            + " data-fmode='" + fm + "' data-tid='" + tid + "'  data-id='" + fdbn + "' data-editable='" + (!isreadonly)
                            + "' " + lockcond + " " + readonly + " " + style + ">" + ((fdv != null) ? fdv : "") + "</div>");
                    mainhtml.append("</div>");
                    mainhtml.append("</div>");
                } else if (fm.equals("radios") || fm.equals("selbox")) {
                    mainhtml.append("<div class='col-md-1 control-label fieldshadow " + fdbn + " " + display + "' " + tooltip + ">" + ftitle + "</div>");
                    mainhtml.append("<div class='col-sm-" + colwidth + " " + display + "'>");
                    mainhtml.append("<div class='" + cssclass + " " + gs + "'>");
                    String type = fm.equals("radios") ? "radio" : "checkbox";
                    mainhtml.append("<div class='t" + tid + " form-control billfield billmainfield " + fm + "' id='" + fdbn + "' data-fmode='" + fm + "' data-name='" + fn + "' data-type='" + pu + "' data-id='" + fdbn + "' " + lockcond + " " + style + tooltip + ">");
                    String[] ss = fld.getSelitems().split(" ");
                    for (String s1 : ss) {
                        String s = s1.trim();
                        if (!s.isEmpty()) {
                            String chk;
                            if ((" " + fdv + " ").contains(" " + s + " "))
                            {
                                chk = "<label style='color:red;'><input checked='checked'";
                            } else {
                                chk = "<label><input";
                            }
                            mainhtml.append(chk + " data-v='" + s + "' type='" + type + "' name='t" + tid + fdbn + "' />" + s + "</label>&nbsp;&nbsp;");
                        }
                    }
                    mainhtml.append("</div></div></div>");

                } else {

                    if (!fld.getDataspeci().equals("")) {
                        mainhtml.append(getDataSpeciHtml(base, getb, fld, "main", changeclass, lockcond));
                    } else if (fm.equals("button")) {
                        mainhtml.append("<div class='col-md-1 control-label fieldshadow " + fdbn + " " + display + "'>" + "" + "</div>");
                        mainhtml.append("<div class='col-sm-1 " + display + "'>");
                        mainhtml.append("<div class='" + cssclass + " " + gs + "' " + lockcond + ">");
                        mainhtml.append("<button class='btn btn-success' type='button'  onclick=\"execbtn('fieldbtn',this,'" + tid + fdbn + "','" + tid + "');\" " + style + tooltip + ">" + ftitle + "</button>");
                        mainhtml.append("</div>");
                        mainhtml.append("</div>");
                    } else {

                        mainhtml.append("<div class='col-md-1 control-label fieldshadow " + fdbn + " " + display + "' " + tooltip + ">" + ftitle + "</div>");
                        mainhtml.append("<div class='col-sm-" + colwidth + " " + display + "'>");
                        mainhtml.append("<div class='" + cssclass + " " + gs + "'>");
                        String vclass = "";

                        switch (ftype) {
                            case "是否":
                                mainhtml.append("<input " + readonly + " ");
                                if (fdv != null && fdv.equals("true")) {
                                    notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                    mainhtml.append(" checked='checked' ");
                                }
                                mainhtml.append(" type='checkbox' ");
                                break;
                            case "图片":
                                mainhtml.append("<input " + readonly + " ");
                                mainhtml.append(" data-tid='" + tid + "' data-cnc='" + fcnc + "' data-fid='" + fdbn + "' ");
                                vclass = "imgfield";
                                if (isreadonly) {
                                    mainhtml.append(" readonly='readonly' ");
                                    mainhtml.append(" onclick=\"showFieldImage('" + tid + "',-1,'" + fdbn + "','" + fn + "',false);\" ");
                                } else {
                                    mainhtml.append(" onclick=\"showFieldImage('" + tid + "',-1,'" + fdbn + "','" + fn + "',true,'','" + fcnc + "','" + fm + "');\"  style='background-size:contain;' ");
                                }
                                break;
                            case "附件":
                                String href = fld.getWebPath();
                                if (!href.isEmpty()) {
                                    href = " href='" + href + "' target='_blank' ";
                                } else {
                                    href = " href='javascript:;' ";
                                }
                                mainhtml.append("<div class='myinputgroup'><a class='" + notnullclass + " form-control t" + tid + " " + " attfield billfield billmainfield' id='" + fdbn + "' data-id='" + fdbn + "' data-name='" + fn + "' data-type='" + pu + "' data-ftype='" + ftype + "' " + lockcond + " " + style + " " + href + ">" + fld.getWebFileName() + "</a>");
                                if (isreadonly) {
                                    mainhtml.append("  ");
                                } else {
                                    mainhtml.append("<span class='myfieldspan myaddattbtn'><a title='编辑附件...' class='btn btn-default myfieldview' onclick=\"showFieldAttUpload('" + tid + "',-1,'" + fdbn + "','" + fn + "',true,'','" + fcnc + "','" + fm + "');\">+</a></span>");
                                }
                                mainhtml.append("</div>");
                                break;
                            case "备注":
                                mainhtml.append("<textarea " + readonly + " ");
                                mainhtml.append(placeholder + SysDao.getDateTimeStr(fld.getType()) + (display.equals("") ? (" data-order='" + (order++) + "' ") : ""));
                                break;
                            case "时间":
                                mainhtml.append("<input " + readonly + " ");
                                if (fdv != null && !fdv.equals("")) {
                                    notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                    mainhtml.append(" value='" + escapeAttr(fdv) + "' ");
                                }
                                mainhtml.append(" type='time' ");
                                mainhtml.append(placeholder + SysDao.getDateTimeStr(fld.getType()) + (display.equals("") ? (" data-order='" + (order++) + "' ") : ""));
                                break;
                            default:
                                mainhtml.append("<input " + readonly + " ");
                                if (fdv != null && !fdv.equals("")) {
                                    notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                    mainhtml.append(" value='" + escapeAttr(fdv) + "' ");
                                }
                                mainhtml.append(" type='text' ");
                                mainhtml.append(placeholder + SysDao.getDateTimeStr(fld.getType()) + (display.equals("") ? (" data-order='" + (order++) + "' ") : ""));
                                break;
                        }

                        switch (ftype) {
                            case "备注":
                                String tv = "";
                                if (fdv != null && !fdv.equals("")) {
                                    notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                    tv += (fdv);
                                }
                                mainhtml.append(" class='" + notnullclass + " form-control t" + tid + " " + vclass + " billfield billmainfield " + changeclass + " "
                                        + (isreadonly ? "" : ftype.equals("时间") ? "" : SysDao.getDateTimeClass(fld.getType()))
                                        + "' id='" + fdbn + "' data-id='" + fdbn + "' data-name='" + fn + "' data-type='" + pu + "' data-ftype='" + ftype + "' spellcheck='false' "
                                        + lockcond + " " + style + tooltip + ">" + StringEscapeUtils.escapeHtml(tv) + "</textarea>");
                                break;
                            case "附件":
                                break;
                            default:
                                mainhtml.append(" class='" + notnullclass + " form-control t" + tid + " " + vclass + " billfield billmainfield " + changeclass + " "
                                        + (isreadonly ? "" : ftype.equals("时间") ? "" : SysDao.getDateTimeClass(fld.getType()))
                                        + "' id='" + fdbn + "' data-id='" + fdbn + "' data-name='" + fn + "' data-type='" + pu + "' data-ftype='" + ftype + "' "
                                        + lockcond + " " + style + tooltip + "/>");
                                break;
                        }
                        if (fm.equals("qbutton")) {
                            mainhtml.append("<span class='myfieldspan'><button class='btn btn-default myfieldqbtn' type='button'  onclick=\"execbtn('fieldbtn',this,'" + tid + fdbn + "','" + tid + "');\" " + tooltip + ">...</button></span>");
                        }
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
