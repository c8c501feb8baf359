package dordevio.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import dordevio.dao.GEBillDao;
import dordevio.dao.GEViewDao;
import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.Field;
import dordevio.getable.GEBill;
import dordevio.getable.GETabletree;
import dordevio.getable.GEView;
import dordevio.oa.User;
import dordevio.tool.RegExp;

@WebServlet(name = "queryGEBill", urlPatterns = {"/queryGEBill"})
public class queryGEBill extends HttpServlet {

    /***
     * 根据数据字段来源构建子单据明细数据单元格
     */
    private String getTDDataSpeciHtml(JdbcBase base, GETabletree getb, Field fld, User user) throws Exception {
        GEView gev = GEViewDao.findNoInit(base, fld.getDataspeciid());
        String fname = fld.getName();
        if (gev == null) {
            throw new Exception("【" + fname + "】" + myString.fieldviewError());
        }
        StringBuilder jsonStr = new StringBuilder("");
        String fdbn = fld.getDbfname();
        String tid = getb.getId();
        String dbtn = getb.getDbtname();
        String cssclass = fld.getCssClass();
        //个性化显示
        String detailhtml = fld.getFieldDetailhtml();
        if (!detailhtml.isEmpty()) {
            detailhtml = getb.subRowScriptFields(detailhtml, user, base);
        }
        //小数字段按小数位数显示
        String vs = "value";
        if (fld.getType().equals("小数")) {
            // Multiplying by 1 turns a string value into a number before toFixed; e.g. "3.14159"
            // with 2 decimals shows "3.14".
            vs = "(value*1).toFixed(" + fld.getDecimal() + ")";
        }
        String styledivscript = getb.getRowFieldStyleScript(base, fld);
        String fldlockscript = getb.getRowFieldLockScript(base, fld);
        // View types other than rowindex, list, tree and combo add no formatter, and the method
        // returns an empty string.
        switch (gev.getType()) {
            case "rowindex":
                jsonStr.append(",formatter:function(value, row, index){");
                jsonStr.append("var prediv='',enddiv='';");
                jsonStr.append(styledivscript);
                // Writes the 1-based row number back into the row data, so the field's stored
                // value follows the display order; row 0 stores 1.
                jsonStr.append("row.").append(fdbn).append("=index+1;");
                jsonStr.append("return prediv+\"<div class='subrowindex ").append(cssclass).append("'>");
                if (!detailhtml.isEmpty()) {
                    jsonStr.append("\"+(").append(detailhtml).append(")+\"");
                } else {
                    jsonStr.append("\"+(index + 1)+\"");
                }

                jsonStr.append("</div>\"+enddiv;}");
                break;
            case "list":
            case "tree":
                jsonStr.append(",formatter:function(value, row, index){");
                jsonStr.append("var prediv='',enddiv='';");
                jsonStr.append(styledivscript).append(fldlockscript);
                // Empty or missing values show "..." so the cell still has something to click to
                // open the view.
                jsonStr.append("var val='...';if(value&&value!==''){val=").append(vs).append(";}");
                //个性化显示标题编辑框
                jsonStr.append("return \"<div class='").append(cssclass).append(" dspetd ").append(fdbn);
                jsonStr.append("'><font class='tdedit \"+(fldlock?\"fieldlock\":\"\")+\"' onclick=\\\"showview('subbill','") //模式，容器位置
                        .append(fld.getViewSelModal()) //模式，弹出对话框，位置浏览，主表浏览
                        .append("','\"+(fldlock?\"\":\"").append(fld.getDataspeciid()) //视图ID，锁定时为空
                        .append("\")+\"','").append(fld.getDataspeci()) //专属角色条件
                        .append("','").append(fdbn) //字段名
                        .append("','").append(tid) //单据ID
                        .append("',").append("\"+index+\"") //当前行号
                        .append(",'").append("\"+row.bid+\"");
                jsonStr.append("');\\\">");
                jsonStr.append("\"+prediv");
                //是否含个性化内容
                if (!detailhtml.isEmpty()) {
                    jsonStr.append("+(").append(detailhtml).append(")+");
                } else {
                    jsonStr.append("+val+");
                }
                jsonStr.append("enddiv+\"</font></div>\";}");
                break;
            case "combo":
                //生成按行取参数的脚本
                StringBuilder f2 = new StringBuilder("var ulid=guid_16();window['getp'+ulid]=function(idx){");
                StringBuilder s = new StringBuilder("");
                JsonArray jps = gev.getParams();
                if (jps != null && jps.size() > 0) {
                    JsonObject jvps = fld.getViewParams();//对应上层字段的参数设置
                    for (JsonElement o : jps) {
                        JsonObject jp = o.getAsJsonObject();
                        String js = "";
                        String name = jp.get("name").getAsString();
                        // A parameter with an empty name is skipped entirely, so it is neither
                        // sent nor separated by a comma.
                        if (name.isEmpty()) {
                            continue;
                        }
                        // Parameters with no expression configured on this field are still sent,
                        // with an empty d value.
                        if (jvps != null && jvps.has(name)) {
                            JsonObject oo = jvps.getAsJsonObject(name);
                            String exp = oo.get("expression").getAsString();
                            js = getb.parseSubParams(exp, "idx", base);
                        }
                        if (s.length() > 0) {
                            s.append(",");
                        }
                        s.append("{name:'").append(name).append("'");
                        s.append(",t:'").append(jp.get("t").getAsString()).append("'");
                        // js is inserted as a script expression between quote breaks, so it is
                        // evaluated per row through idx; an empty js becomes "" so the d value is
                        // an empty string.
                        s.append(",d:'\"+").append((js.isEmpty() ? "\"\"" : js)).append("+\"'}");
                    }
                }
                // The function returns the parameter list as a string of JSON-like text, not an
                // object; the receiver has to parse it.
                f2.append("return \"[").append(s).append("]\";};");
                jsonStr.append(",formatter:function(value, row, index){");
                jsonStr.append(f2);
                jsonStr.append("var prediv='',enddiv='';");
                jsonStr.append(styledivscript).append(fldlockscript);
                jsonStr.append("var val='...';if(value&&value!==''){val=").append(vs).append(";}");
                jsonStr.append("return \"<div class='").append(cssclass).append(" dspetd ").append(fdbn).append("'>");
                jsonStr.append("<font class='tdedit \"+(fldlock?\"fieldlock\":\"dropdown-toggle\")+\"' onclick=\\\"refreshSubCombo(this,'\"+ulid+\"','subbill','")
                        .append(fld.getViewSelModal()) //模式，弹出对话框，位置浏览，主表浏览
                        .append("','").append(fld.getDataspeciid()) //视图ID
                        .append("','").append(fname) //字段显示名
                        .append("','").append(fdbn) //字段名
                        .append("','").append(tid) //单据ID
                        .append("','").append(dbtn) //表名
                        .append("',\"+index+\",'\"+row.bid+\"',getp\"+ulid+\"(\"+index+\"));\\\" data-toggle='\"+(fldlock?\"\":\"dropdown\")+\"' aria-haspopup='true' aria-expanded='false' >\"+prediv");
                //是否含个性化内容
                if (!detailhtml.isEmpty()) {
                    jsonStr.append("+(").append(detailhtml).append(")+");
                } else {
                    jsonStr.append("+val+");
                }
                jsonStr.append("enddiv+\"</font>"
                        + "<ul id='\"+ulid+\"' class='dropdown-menu'></ul>"
                        + "</div>\";}");
                break;
        }
        return jsonStr.toString();
    }

    /**
     * 将文本编码为HTML属性值
     */
    private static String encodeAttr(Object value) {
        // String.valueOf turns null into the text "null" rather than failing.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                // Both quote kinds are encoded because callers put the result inside single-quoted
                // attributes, and double quotes may be used elsewhere.
                case '\'':
                    sb.append("&#39;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /***
     * 生成普通数据字段
     */
    private String getDataSpeciHtml(JdbcBase base, GETabletree getb, Field fld,
            String model,
            String changeclass,
            String lockcond) throws Exception {
        //单据ID
        String tid = getb.getId();
        String readonly = fld.isReadonly() ? " readonly='readonly' " : "";
        //判断是否隐藏
        String display = fld.isDisplay() && fld.isDisplay() ? "" : "nodisplay";
        //数据来源字段
        GEView gev = GEViewDao.findNoInit(base, fld.getDataspeciid());
        if (gev == null) {
            throw new Exception("【" + fld.getFieldtitle() + "】" + myString.fieldviewError());
        }
        String vtype = gev.getType();

        String fdbn = fld.getDbfname();//字段名
        String fname = fld.getName();
        String ftype = fld.getType();//字段类型
        String style = fld.getMainFieldCellStyle(); //单元格样式
        String notnullclass = fld.isNotnull() ? "notnullinput2" : "";

        //自动编号要单独做一个类
        String autonumclass = (vtype.equals("autonum") || vtype.equals("自动编号")) ? "autonum" : "";
        String cssclass = fld.getCssClass();
        String gs = "";
        if (vtype.equals("list") || (vtype.equals("tree")) || vtype.equals("combo")) {
            gs = "myinputgroup";
        }
        StringBuilder dll = new StringBuilder("");

        dll.append("<div class='col-md-1 control-label ").append(fdbn).append(" ").append(display).append(" ").append((model.equals("main") ? "fieldshadow" : "subfieldshadow")).append("'>").append(fld.getFieldtitle()).append("</div>");

        dll.append("<div class='col-md-").append(fld.getFieldColWidth()).append(" ").append(display).append("'><div class='").append(cssclass).append(" ").append(gs).append("'>");

        dll.append("<input ").append(readonly).append(" id='").append(fdbn).append("' data-id='").append(fdbn).append("' data-name='").append(fname).append("' data-type='").append(fld.getPureType()).append("' ").append(lockcond).append(" type='text' data-ftype='").append(ftype).append("'");
        // Priority order: the current value, then sysvar/autonum (left empty for filling
        // elsewhere), then the default value, otherwise empty.
        if (fld.getValue() != null) {
            dll.append("value='").append(encodeAttr(base.parseFormat(fld.getValue()))).append("' ").append(SysDao.getDateTimeStr(fld.getType())).append("");
        } else if (vtype.equals("sysvar") || vtype.equals("系统变量")) {
            dll.append(SysDao.getDateTimeStr(fld.getType())).append("");
        } else if (vtype.equals("autonum") || vtype.equals("自动编号")) {
            dll.append(SysDao.getDateTimeStr(fld.getType())).append("");
        } else if (fld.getDefaultval() != null && !fld.getDefaultval().equals("")) {
            dll.append("value='").append(encodeAttr(fld.getDefaultval())).append("' ").append(SysDao.getDateTimeStr(fld.getType()));
        } else {
            dll.append(" ").append(SysDao.getDateTimeStr(fld.getType())).append(" ");
            // Only a truly empty field gets "notnullinput"; a field already holding a value keeps
            // "notnullinput2", so the two classes tell apart required fields that still need
            // input.
            notnullclass = fld.isNotnull() ? "notnullinput" : "";

        }
        dll.append(" class='")
                .append(notnullclass)
                .append(" form-control t").append(tid).append(" ")
                .append(model.equals("main") ? "billfield billmainfield" : (" subbillfield " + autonumclass) + " ")
                .append(" ").append(changeclass).append(" ")
                .append(fld.isReadonly() ? "" : SysDao.getDateTimeClass(fld.getType()))
                .append("' ");
        // style is added as raw attribute text, so it must already be valid attribute markup.
        dll.append(" ").append(style).append("/>");

        //结束判断，如果是list要多添加一些内容
        if (vtype.equals("list") || vtype.equals("tree")) {
            //如果是自动完成动作需要添加一个script
            if (fld.isAutofill()) {
                dll.append("<div><script>").append(getTypeheadScript(getb, fld, gev, model)).append("</script></div>");
            }
            dll.append("<span class='myfieldspan'>"
                    + "<button class='btn btn-default myfieldview' type='button'  onclick=\"showview('") //模式，容器位置
                    .append(model) //主单，子单，查询等
                    .append("','").append(fld.getViewSelModal()) //模式，弹出对话框，位置浏览，主表浏览
                    .append("','").append(fld.getDataspeciid()) //视图ID
                    .append("','").append(fld.getDataspeci()) //专属角色条件
                    .append("','").append(fdbn) //字段名
                    .append("','").append(tid) //单据ID
                    .append("');\">‥</button>"
                    + "</span>");
        } else if (vtype.equals("combo")) {
            // A fresh id per render keeps the dropdown list and its getp function unique when
            // several combo fields are on one page.
            String ulid = SysDao.getUUID12("ul");
            dll.append("<span class='myfieldspan'>"
                    + "<button onclick=\"refreshCombo('") //模式，容器位置
                    .append(ulid).append("','").append(model) //主单，子单，查询等
                    .append("','").append(fld.getViewSelModal()) //模式，弹出对话框，位置浏览，主表浏览
                    .append("','").append(fld.getDataspeciid()) //视图ID
                    .append("','").append(fname) //字段显示名
                    .append("','").append(fdbn) //字段名
                    .append("','").append(tid) //单据ID
                    .append("');\" class='btn btn-default dropdown-toggle myfieldcombo' type='button' data-toggle='dropdown' aria-haspopup='true' aria-expanded='false' >"
                    + "<span class='caret'></span></button>");
            dll.append("<ul id='").append(ulid).append("' class='dropdown-menu'></ul>"
                    + "</span>");
            //生成参数获取脚本
            StringBuilder f2 = new StringBuilder("function getp" + ulid + "(){");
            StringBuilder s = new StringBuilder("");
            JsonArray jps = gev.getParams();
            if (jps != null && jps.size() > 0) {
                JsonObject jvps = fld.getViewParams();//对应上层字段的参数设置
                for (JsonElement o : jps) {
                    JsonObject jp = o.getAsJsonObject();
                    String js = "";
                    String name = jp.get("name").getAsString();
                    if (name.isEmpty()) {
                        continue;
                    }
                    if (jvps != null && jvps.has(name)) {
                        JsonObject oo = jvps.getAsJsonObject(name);
                        String exp = oo.get("expression").getAsString();
                        // Parameter expressions are resolved against the sub-table header for
                        // "subtop" and against the main bill for every other model.
                        js = (model.equals("subtop") ? getb.parseSubTopParams(exp, base) : getb.parseMainParams(exp, base));
                    }
                    if (s.length() > 0) {
                        s.append(",");
                    }
                    s.append("{name:'").append(name).append("'");
                    s.append(",t:'").append(jp.get("t").getAsString()).append("'");
                    s.append(",d:'\"+").append((js.isEmpty() ? "\"\"" : js)).append("+\"'}");
                }
            }
            // Unlike the row version, there is no idx argument; values come from the current form
            // state.
            f2.append("return \"[").append(s).append("]\";}");
            dll.append("<script>").append(f2).append("</script>");
        }
        dll.append("</div></div>");

        return dll.toString();
    }

    /**
     * 根据单号生成功能按钮
     */
    private String getBillDirBtnsHtml(JdbcBase base, GETabletree getb, String bid, User user) {
        try {
            // Any lookup or building failure gives no buttons instead of an error.
            GEBill geb = GEBillDao.getBillByid(base, getb, bid, user);
            return geb.getDirToolButtons(base, getb, user);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 根据单号生成功能按钮
     */
    private String getBillBtnsHtml(JdbcBase base, GETabletree getb, String bid, User user) {
        try {
            //按单号取本单
            GEBill geb = GEBillDao.getBillByid(base, getb, bid, user);
            //如果没有取到则为新单
            if (geb == null) {
                // A missing bill is treated as a new, empty one, so the new-bill buttons are still
                // shown.
                geb = new GEBill(getb, "", "");
            }
            return geb.getToolBtns(base, getb, user);
        } catch (Exception ex) {
            // Here, unlike the directory buttons, the exception text goes into the response in
            // place of the buttons.
            return ex.toString();
        }
    }

    /**
     * 根据数据视图生成文本框的typehead脚本内容
     */
    private String getTypeheadScript(GETabletree getb, Field fld, GEView gev, String mode) {
        StringBuilder html = new StringBuilder("");
        String tid = getb.getId();
        String fdbname = fld.getDbfname();
        String outexp = "";

        JsonObject jvfs = fld.getViewFields();
        //$(#id).typeahead 的基本格式
        html.append("$('#").append(fdbname).append("').typeahead({")
                .append("source: function(query, process) {  ")
                .append("$.post('queryGEViewList',{vid:'")
                .append(gev.getId())
                .append("',model:'list'},function(res){      process(JSON.parse(res));  ")
                .append("});")
                .append("},")
                .append("updater: function (r) {");
        //生成updater内容
        html.append("var vv;");
        //根据表达式生成
        for (Object o : jvfs.keySet()) {
            String fdbn = o.toString();
            String exp = jvfs.get(o.toString()).getAsString();
            //标准数据字段替换
            Pattern pattern = Pattern.compile("接口\\.[^\\:\\>\\<\\|\\&\\,\\!\\+\\-\\*\\(\\)\\/\\s\\=]+");
            Matcher m = pattern.matcher(exp);
            //查找所有字段
            while (m.find(0)) {
                String s = exp.substring(m.start(), m.end());
                // Drops the three-character prefix "接口." so that, e.g., "接口.code+1" becomes
                // "r['code']+1", reading the property of the selected typeahead row r.
                exp = exp.substring(0, m.start()) + "r['" + (s.substring(3)) + "']" + exp.substring(m.end());
                // The matcher is recreated because exp is a new string after the replacement; the
                // old matcher still points at the previous text and offsets.
                m = pattern.matcher(exp);
            }
            html.append("vv=").append(exp).append(";");//单独变量方便后续引用
            // Only the entry whose key equals this field's own column name sets outexp; if none
            // matches, outexp stays empty and the generated "return ;" yields undefined.
            if (fdbn.equals(fdbname)) {
                outexp = exp;
            }
            // Only "main" and "subtop" copy mapped values into other fields; any other mode just
            // returns the display text.
            switch (mode) {
                case "main":
                    html.append("updateMainData('").append(getb.getFieldName(fdbn)).append("',vv);");
                    break;
                case "subtop":
                    html.append("updateSubtopData('").append(tid).append("','").append(fdbn).append("',vv);");
                    break;
                default:
                    break;

            }
        }
        // The updater's return value becomes the text shown in this input, while the other mapped
        // fields were pushed out through the update calls above.
        html.append("return ").append(outexp).append(";");
        html.append("},");//结束updater
        //displayText 内容
        html.append("displayText:function(r){if(typeof(r)==='object'){");
        html.append("return ").append(outexp).append(";");
        html.append("}else{    return r;}},");
        //匹配函数
        html.append("matcher:function(r){");
        // indexOf gives -1 on no match and ~(-1) is 0, which is falsy; any other position gives a
        // nonzero, truthy value, so this is a case-insensitive "contains" test.
        html.append("return ~(").append(outexp).append(").toLowerCase().indexOf(this.query.toLowerCase());");
        html.append("},items:15});");
        return html.toString();
    }

    /***
     * 构建单据的搜索栏内容
     * @param getb
     * @return
     */
    private String getSearchfieldHtml(GETabletree getb) throws Exception {
        StringBuilder html = new StringBuilder("<div id='").append(getb.getDbtname()).append("search' class='subsearchkeys nodisplay'>");
        for (Field fld : getb.getFields()) {
            String fieldtitle = RegExp.EscapeJson2(fld.getFieldtitle());
            // Fields marked hidesearch produce no search input at all.
            if (!fld.isHidesearch()) {
                String typeclass = null;
                switch (fld.getType()) {
                    //字段不能搜索
                    case "图片":
                    case "附件":
                        // continue skips the field inside the for loop, not just the switch, so
                        // images and attachments get no search input.
                        continue;
                    case "日期":
                    case "日期时间":
                        // No break here: date types fall through to the number branch so they also
                        // get start/end range inputs, keeping the date class.
                        typeclass = SysDao.getDateTimeClass(fld.getType());
                    case "小数":
                    case "整数":
                        // Number types end up with typeclass null and use "decimalfield"; date
                        // types keep their date class unless it is empty.
                        typeclass = (typeclass == null || typeclass.isEmpty()) ? "decimalfield" : typeclass;
                        html.append("<div class='col-sm-2 mysearchkey'>"
                                + "<input class='form-control searchfield ")
                                .append(typeclass).append("' id='s").append(fld.getDbfname()).append("1' data-field='").append(fld.getDbfname())
                                .append("' data-pos='start").append("' data-type='").append(fld.getType()).append("' ")
                                .append(SysDao.getDateTimeStr(fld.getType())).append(" data-toggle='tooltip' data-placement='left' title=\"").append(fieldtitle.replaceAll("\"", "'"))
                                .append("从\"").append(" type='text' placeholder='").append(fld.getName()).append("从'/>"
                                        + "</div>");
                        html.append("<div class='col-sm-2 mysearchkey'>"
                                + "<input class='form-control searchfield ")
                                .append(typeclass).append("' id='s").append(fld.getDbfname()).append("2' data-field='").append(fld.getDbfname())
                                .append("' ").append(SysDao.getDateTimeStr(fld.getType())).append(" data-type='").append(fld.getType())
                                .append("' data-pos='end'").append(" data-toggle='tooltip' data-placement='left' title=\"").append(fieldtitle.replaceAll("\"", "'")).append("至\"").append(" type='text' placeholder='").append(fld.getName()).append("至'/>"
                                        + "</div>");
                        break;
                    case "是否":
                        // The empty first option means "no filter" for yes/no fields.
                        html.append("<div class='col-sm-2 mysearchkey'>").append(fieldtitle)
                                .append("&nbsp;<select id='s")
                                .append(fld.getDbfname()).append("' class='searchfield' data-field='")
                                .append(fld.getDbfname())
                                .append("' data-type='")
                                .append(fld.getType())
                                .append("' data-toggle='tooltip' data-placement='left' title=\"").append(fieldtitle.replaceAll("\"", "'"))
                                .append("\" placeholder='").append(fld.getName())
                                .append("'><option value=''></option><option value='true'>是</option><option value='false'>否</option></select></div>");
                        break;
                    default:
                        html.append("<div class='col-sm-2 mysearchkey'>"
                                + "<input class='form-control searchfield' id='s").append(fld.getDbfname())
                                .append("' data-field='").append(fld.getDbfname())
                                .append("' data-type='").append(fld.getType())
                                .append("' data-toggle='tooltip' data-placement='left' title=\"").append(fieldtitle.replaceAll("\"", "'")).append("\"")
                                .append(" type='text' placeholder='").append(fld.getName())
                                .append("'/>"
                                        + "</div>");
                }
            }
        }
        html.append("</div>");
        return html.toString();
    }

    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST are both handled the same way by processRequest.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }

}
