package dordevio.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import dordevio.dao.FileDao;
import dordevio.dao.GEBillDao;
import dordevio.dao.GETabletreeDao;
import dordevio.dao.GEViewDao;
import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.Field;
import dordevio.getable.GEBill;
import dordevio.getable.GETabletree;
import dordevio.getable.GEView;
import dordevio.oa.File;
import dordevio.oa.User;

import org.apache.commons.lang.StringEscapeUtils;

@WebServlet(name = "queryGEBill", urlPatterns = {"/queryGEBill"})
public class queryGEBill extends HttpServlet {

   
    private String getNewSubBillHtml(JdbcBase base, GETabletree getsub, User user) throws Exception {
        GETabletree pgetb = GETabletreeDao.findAndInit(base, getsub.getParentid(), "", user);
        String tid = getsub.getId();
        StringBuilder html = new StringBuilder("");
        html.append("<div class='container'><div class='row page subbillfile' >");
        html.append("<div class='caption'>").append("<button class='btn btn-primary pull-right addsubrowbtn' onclick='addsubrow(\"").append(getsub.getDbtname()).append("\");'>")
                .append("<span class='glyphicon glyphicon-ok'></span> 确定</button>")
                .append("<form id='mysubbill' data-tid='").append(tid).append("' class='form-horizontal mybillform' role='form'><fieldset>")
                .append("<legend class='navshadow'>").append(getsub.getBiastitle()).append("&nbsp;&nbsp;[<label id='mysubindex'>新增</label>]</legend>");
        JsonObject jch = pgetb.getJchange();
        int order = 1;
        for (Field fld : getsub.getFields()) {
            boolean isreadonly = fld.isReadonly();
            String placeholder = isreadonly ? "" : " placeholder='...' ";
            String readonly = isreadonly ? " readonly='readonly' " : " ";
            readonly += (isreadonly && !fld.isTextType() && !fld.isNumType()) ? " disabled='true' " : "";
            String display = !fld.isSysField() && fld.isDisplay() ? "" : "nodisplay";
            String changeclass = getChangeClass(tid, fld, jch);
            String notnullclass = fld.isNotnull() ? "notnullinput" : "";
            String gs = "";
            String fm = fld.getModel();
            String fdbn = fld.getDbfname();
            String ftype = fld.getType();
            String fdv = fld.getDefaultval();
            String pt = fld.getPureType();
            String fname = fld.getName();
            String lockcond = fld.getPfLockcond().trim();
            String style = fld.getMainFieldCellStyle();
            String cssclass = fld.getCssClass();
            String fcnc = getsub.getCNC(fdbn);
            String layoutbr = fld.isLayoutbr() ? "<div class='layoutbr' style='clear:both;'></div>" : "";
            String tooltip=fld.getTooltip();
            if(!tooltip.isEmpty()){
                tooltip=" data-toggle='tooltip' data-placement='left' title='"+tooltip+"' ";
            }
            if (!lockcond.equals("")) {                
                lockcond = " data-lock=\"" + lockcond + "\" ";
            }
            if (fm.equals("qbutton")) {
                gs = "myinputgroup";
            }
            html.append(layoutbr);
            if (fm.equals("radios") || fm.equals("selbox")) {
                html.append("<div class='col-md-1 control-label subfieldshadow ").append(fdbn).append(" ").append(display).append(" '>")
                        .append(fld.getFieldtitle()).append("</div><div class='col-md-").append(fld.getFieldColWidth()).append(" ").append(display).append("' "+tooltip+">");
                html.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                String type = fm.equals("radios") ? "radio" : "checkbox";
                html.append("<div class='t").append(tid).append(" form-control subbillfield ").append(fm).append("' id='").append(fdbn)
                        .append("' data-fmode='").append(fm).append("' data-name='").append(fname).append("' data-type='").append(pt).append("' data-cnc='")
                        .append(fcnc).append("' data-id='").append(fdbn).append("' ")
                        .append(lockcond).append(" ").append(style).append(">");
                String[] ss = fld.getSelitems().split(" ");
                for (String s1 : ss) {
                    String s = s1.trim();
                    if (s.isEmpty()) {
                        continue;
                    }
                    String chk;
                    if ((" " + fdv + " ").contains(" " + s + " ")) {
                        chk = "<label style='color:red;'><input checked='checked'";
                    } else {
                        chk = "<label><input";
                    }
                    html.append(chk).append(" data-v='").append(s).append("' type='").append(type).append("' name='t").append(tid).append(fdbn).append("' />")
                            .append(s).append("</label>&nbsp;&nbsp;");
                }
                html.append("</div></div></div>");
            } else {
                if (fld.getDataspeci().equals("") && !fm.equals("button")) {
                    html.append("<div class='col-md-1 control-label subfieldshadow ").append(fdbn).append(" ").append(display).append("' ").append(tooltip).append(">")
                            .append(fld.getFieldtitle()).append("</div><div class='col-md-").append(fld.getFieldColWidth()).append(" ").append(display).append("'>");
                    html.append("<div class='").append(cssclass).append(" ").append(gs).append("'>");
                    String vclass = "";
                    switch (ftype) {
                        case "附件": {
                            String href = fld.getWebPath();
                            if (!href.isEmpty()) {
                                href = " href='" + href + "' target='_blank' ";
                            } else {
                                href = " href='javascript:;' ";
                            }
                            html.append("<div class='myinputgroup'><a ").append(href).append(" ");
                            html.append(placeholder);
                            html.append(" class='").append(notnullclass).append(" form-control t").append(tid).append(" attfield subbillfield' id='").append(fdbn)
                                    .append("' data-id='").append(fdbn)
                                    .append("' ").append(" data-ftype='").append(ftype).append("' data-fmode='").append(fm)
                                    .append("' data-cnc='").append(fcnc).append("' data-name='").append(fname)
                                    .append("' ").append(lockcond).append(style)
                                    .append(">").append(fld.getWebFileName()).append("</a>");
                            html.append("</div>");
                            break;
                        }
                        case "是否":
                            html.append("<input ").append(readonly).append(" ");
                            if (fdv != null && fdv.equals("true")) {
                                notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                html.append(" checked='checked' ");
                            }
                            html.append(" type='checkbox' ");
                            break;
                        case "图片": {
                            html.append("<input ").append(readonly).append(" ");
                            html.append(" data-tid='").append(tid).append("' data-fid='").append(fdbn).append("' ");
                            vclass = "imgfield";
                            html.append(" readonly='readonly' ").append(placeholder);
                            break;
                        }
                        case "备注": {
                            html.append("<textarea ").append(readonly).append(" ");
                            html.append(placeholder).append(display.equals("") ? "data-order='" + order++ + "' " : "");
                            break;
                        }
                        case "小数":
                            html.append("<input ").append(readonly).append(" ");
                            html.append(" type='text' ").append(placeholder).append(display.equals("") ? "data-order='" + order++ + "' " : "").append(SysDao.getDateTimeStr(fld.getType()))
                                    .append(" data-fix='").append(fld.getDecimal()).append("' ");
                            notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                            break;
                        case "时间":
                            html.append("<input ").append(readonly).append(" ");
                            if (fdv != null && !fdv.equals("")) {
                                notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                html.append(" value='").append(fdv).append("' ");
                            }
                            html.append(" type='time' ").append(placeholder).append(display.equals("") ? "data-order='" + order++ + "' " : "");
                            break;
                        default:
                            html.append("<input ").append(readonly).append(" ");
                            if (fdv != null && !fdv.equals("")) {
                                notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                html.append(" value='").append(fdv).append("' ");
                            }
                            html.append(" type='text' ").append(placeholder).append(display.equals("") ? "data-order='" + order++ + "' " : "");
                            break;
                    }
                    switch (ftype) {
                        case "附件":
                            break;
                        case "备注":
                            String tv = "";
                            if (fdv != null && !fdv.equals("")) {
                                notnullclass = fld.isNotnull() ? "notnullinput2" : "";
                                tv += (fdv);
                            }
                            html.append(" class='").append(notnullclass).append(" form-control t").append(tid)
                                    .append(" ").append(vclass).append(" subbillfield ").append(changeclass).append(" ")
                                    .append(isreadonly ? "" : SysDao.getDateTimeClass(fld.getType()))
                                    .append("' id='").append(fdbn).append("' data-id='").append(fdbn).append("' ").append(SysDao.getDateTimeStr(fld.getType()))
                                    .append(" data-ftype='").append(ftype).append("' data-fmode='").append(fm).append("' data-cnc='")
                                    .append(fcnc).append("' data-name='").append(fname)
                                    .append("' spellcheck='false' ").append(lockcond).append(style).append(tooltip).append(">")
                                    .append(StringEscapeUtils.escapeHtml(tv))
                                    .append("</textarea>");
                            break;
                        default:
                            html.append(" class='").append(notnullclass).append(" form-control t").append(tid)
                                    .append(" ").append(vclass).append(" subbillfield ").append(changeclass).append(" ")
                                    .append(isreadonly ? "" : (ftype.equals("时间") ? "" : SysDao.getDateTimeClass(fld.getType())))
                                    .append("' id='").append(fdbn).append("' data-id='").append(fdbn).append("' ").append(SysDao.getDateTimeStr(fld.getType()))
                                    .append(" data-ftype='").append(ftype).append("' data-fmode='").append(fm).append("' data-cnc='")
                                    .append(fcnc).append("' data-name='").append(fname)
                                    .append("' ").append(lockcond).append(style).append(tooltip).append("/>");
                            break;
                    }
                    if (fm.equals("qbutton")) {
                        html.append("<span class='myfieldspan'>"
                                + "<button class='btn btn-default myfieldqbtn' type='button'  onclick=\"execbtn('fieldbtn',this,'").append(tid).append(fdbn).append("','").append(tid).append("');\""+tooltip+">...</button>"
                                + "</span>");
                    }
                    html.append("</div>");
                    html.append("</div>");
                } else {
                    if (!fld.getDataspeci().equals("")) {
                        html.append(getDataSpeciHtml(base, getsub, fld, "subtop", changeclass, lockcond));
                    }
                }
            }
        }
        html.append("</fieldset>");
        html.append("<fieldset><legend></legend></fieldset>");
        html.append("</form>");
        html.append("</div></div></div>");
        html.append(getChangeJsCode(pgetb));
        return html.toString();
    }

    private String getBillDocksHtml(JdbcBase base, GETabletree getb, User user) throws Exception {        
        StringBuilder html = new StringBuilder("");
        html.append("<div class='floatdockbar' style='right:10px;bottom:-10px;'>");
        html.append("<div class='row'><div class='col-lg-1 floatdockbarmin' data-toggle='tooltip' data-placement='left' title='").append(myString.allnodisplay()).append("'>-</div><div class='col-lg-1 floatdockdrag'></div></div>");
        html.append("<div class='row'><div class='col-lg-12'>");
        JsonObject jo = getb.getFloatdocks();
        jo.keySet().stream().map((o) -> {
            return o;
        }).filter((fid) -> !(fid.equals("mainbill") || fid.equals("subbill"))).forEachOrdered((fid) -> {
            boolean disp=true;
            JsonObject content=jo.getAsJsonObject(fid).getAsJsonObject("content");  
            if(content.has("display")){
                disp=content.get("display").getAsBoolean();
            }
            if(disp){
                html.append("<div class='floatdockbarinner' data-id='").append(fid).append("'>").append(content.get("title").getAsString()).append("</div>");
            }
        });
        html.append("<div class='floatdockbarinner' data-id='headnav' onclick='displayNav();' data-toggle='tooltip' data-placement='left' title='显示导航栏'>");
        html.append(user == null ? "" : user.getName()).append(" ‣").append(base.getUnit());
        html.append("</div>");
        html.append("<div id='headnav' class='floatdock nodisplay'></div>");
        html.append("</div><div class='col-lg-1 floatdockbarmax nodisplay'><span class='glyphicon glyphicon-triangle-left'></span></div></div>");
        html.append("</div>");
        return html.toString();
    }

    private String getAttachementHtml(JdbcBase base, GETabletree getb, String bid, User user,boolean bEditable) throws Exception {
        GEBill geb = GEBillDao.getBillByid(base, getb, bid, user);
        return getAttachements(base, getb, geb, user,bEditable);
    }

    private String getAttachements(JdbcBase base, GETabletree getb, GEBill geb, User user,boolean bEditable) throws Exception {
        StringBuilder dll = new StringBuilder("");
        if (!geb.isLocked() && bEditable){
            dll.append("<button class='btn btn-xs btn-default' type='button' onclick=\"uploadBillAtt();\"><i class='glyphicon glyphicon-file'></i> 增加附件</button>");
        }
        List<File> filelist = FileDao.find(base, geb.getId(), getb.getId());
        if (filelist != null && filelist.size() > 0) {
            dll.append("<ul class='related-atts-link'>");
            filelist.stream().map((file) -> {
                dll.append("<li><a href='dl?u=").append(base.getUnit()).append("&fid=").append(file.getId()).append("&cid=").append(getb.getId()).append("&oid=").append(geb.getId()).append("' title='").append(escapeAttr(file.getCreatename()));
                dll.append("&nbsp;&nbsp;").append(file.getCreatetime()).append("' target=_blank>").append(escapeAttr(file.getFilename())).append("</a>");
                return file;
            }).map((file) -> {
                dll.append("<span class='exp-last-normal'><span class='attdeskinfo'>").append(escapeAttr(file.getCreatename())).append("&nbsp;&nbsp;").append(file.getCreatetime()).append("</span>&nbsp;&nbsp;");
                if (!geb.isLocked() && !getb.isNotDelAttachement() && bEditable) {
                    dll.append("<a title='删除' onclick=\"delBillAtt(").append(file.getId()).append(",'").append(escapeAttr(StringEscapeUtils.escapeJavaScript(file.getFilename()))).append("');\"><span class='badge progress-bar-danger'><i class='glyphicon glyphicon-remove'></i></span></a>");
                }
                dll.append("</span>");
                return file;
            }).forEachOrdered((_item) -> {
                dll.append("</li>");
            });
            dll.append("</ul>");
        }
        return dll.toString();
    }

    private static String escapeAttr(String s) {
        if (s == null) {
            return null;
        }
        return StringEscapeUtils.escapeHtml(s).replace("'", "&#39;");
    }

    private String getChangeClass(String tid, Field fld, JsonObject jchange) {
        if (jchange == null) {
            return "";
        }
        StringBuilder sc = new StringBuilder("");
        for (Object o : jchange.keySet()) {
            JsonObject jo = jchange.getAsJsonObject(o.toString());
            if (jo.has("content")) {
                JsonObject joo = jo.getAsJsonObject("content");
                if (joo.has("tid")) {
                    if (tid.equals(joo.get("tid").getAsString())) {
                        if (joo.has("fields")) {
                            JsonArray jarr = joo.getAsJsonArray("fields");
                            for (JsonElement ja : jarr) {
                                JsonObject jf = ja.getAsJsonObject();
                                if (fld.getName().equals(jf.get("fname").getAsString())) {
                                    sc.append(" ce").append(o.toString()).append(" ");
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return sc.toString();
    }

    private String getChangeJsCode(GETabletree getb) {
        StringBuilder html = new StringBuilder("");
        StringBuilder fscript = new StringBuilder("");
        StringBuilder fget = new StringBuilder("");
        html.append("<script>function initMainChangeEvents(){")
                .append("$('.billfield.billmainfield:not(.richtext)').off('change').on('change',function(){var fn=this.getAttribute('data-name');updateMainData(fn,getMainFieldVal(this));callfuncs(getFieldChangeClass('").append(getb.getId()).append("',fn));});")
                .append("}");
        html.append("function initSubTopChangeEvents(){");
        JsonObject jchange = getb.getJchange();
        if (jchange != null) {
            jchange.keySet().stream().map((o) -> o).forEachOrdered((cid) -> {
                JsonObject jo = jchange.getAsJsonObject(cid);
                if (jo.has("func")) {
                    String cn = "ce" + cid;
                    fscript.append("function ").append(cn).append("(){ ").append(jo.get("func").getAsString()).append("\n").append("}");
                    html.append("$('.subbillfield.").append(cn).append("').off('change').on('change', function (){ ").append(cn).append("();});");
                    if (jo.has("content")) {
                        JsonObject joo = jo.getAsJsonObject("content");
                        if (joo.has("tid")) {
                            String tid = joo.get("tid").getAsString();
                            if (joo.has("fields")) {
                                JsonArray jarr = joo.getAsJsonArray("fields");
                                for (JsonElement ja : jarr) {
                                    JsonObject jf = ja.getAsJsonObject();
                                    String fn = jf.get("fname").getAsString();
                                    fget.append("if(tid==='").append(tid).append("'&&fn==='").append(fn).append("'){");
                                    fget.append("cc+='").append(cn).append(" ';");
                                    fget.append("}");
                                }
                            }
                        }
                    }
                }
            });
        }
        html.append("}");
        html.append(fscript);
        html.append("function getFieldChangeClass(tid,fn){");
        html.append("var cc='';");
        html.append(fget);
        html.append("return cc;");
        html.append("}");
        html.append("</script>");
        return html.toString();
    }

    private String getViewChangeJsCode() {
        StringBuilder html = new StringBuilder("");
        html.append("<script>");
        html.append("function getFieldChangeClass(tid,fn){");
        html.append("return '';");
        html.append("}");
        html.append("</script>");
        return html.toString();
    }

    private String getLoadfuncsJsCode(GETabletree getb, String as) {
        StringBuilder html = new StringBuilder("");
        html.append("<script>");
        html.append("function initLoadfuncs(){");
        JsonObject jloadfuncs = getb.getJloadfuncs();
        if (jloadfuncs != null) {
            if(jloadfuncs.has(as)){
                JsonObject jo = jloadfuncs.getAsJsonObject(as);
                if (jo.has("func")) {
                    html.append(jo.get("func").getAsString()).append("\n");
                }
            }            
        }
        html.append("}");
        html.append("</script>");
        return html.toString();
    }

    private String getSavefuncsJsCode(String cid, GETabletree getb) {
        StringBuilder html = new StringBuilder("");
        html.append("<script>");
        html.append("function doBeforeSave").append(cid).append("(){");
        JsonObject jsavefuncs = getb.getJsavefuncs();
        if (jsavefuncs != null) {
            if (jsavefuncs.has("BeforeSave")) {
                JsonObject jo = jsavefuncs.getAsJsonObject("BeforeSave");
                if (jo.has("func")) {
                    html.append(jo.get("func").getAsString()).append("\n");
                }
            }
        }
        html.append("}");
        html.append("</script>");
        return html.toString();
    }

    private String getAutonumlist(JdbcBase base, GETabletree getb, User user, int count) throws Exception {
        StringBuilder lst = new StringBuilder("");
        List<Field> flds = getb.getFields();
        GEView gev;
        for (Field fld : flds) {
            if (!fld.getDataspeci().equals("")) {
                gev = GEViewDao.findNoInit(base, fld.getDataspeciid());
                if (gev == null) {
                    throw new Exception(fld.getName() + myString.fieldviewError());
                }
                if (gev.getType().equals("autonum") || gev.getType().equals("自动编号")) {
                    if (lst.length() > 0) {
                        lst.append(",");
                    }
                    lst.append("\"").append(fld.getDbfname()).append("\":[");
                    List nums;
                    nums = SysDao.getSysNumberList(base, gev.getId(), gev.getContent(), user, count);
                    for (int i = 0; i < count; i++) {
                        if (i > 0) {
                            lst.append(",");
                        }
                        lst.append("\"").append(nums.get(i)).append("\"");
                    }
                    lst.append("]");
                }
            }
        }
        return "{\"msg\":\"ok\",\"autonums\":{" + lst + "}}";
    }
}
