/*
 * Describes one form or grid field: database name, type, display state, permissions, layout,
 * styling and a current value. It is filled by the long constructor, or by the (jsonStr, porder)
 * constructor followed by AnalyContent, which copies each JSON key it finds over the defaults.
 * Getters add fallbacks such as width 90, column width 3 or three decimals for 小数, and build style
 * strings for main cells, data cells and the field directory. Type tests compare the type text
 * directly or through SysDao.pureFieldType, and file values are parsed as JSON for their web path
 * and name.
 */
package dordevio.getable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dordevio.dao.SysDao;

public class Field implements Cloneable {
	/**
	 * Kept as raw text; getViewFields and getViewParams parse it again on every call, so a later
	 * setJsonStr changes what they return.
	 */
	private String jsonStr;// 包含所有字段属性内容的全体jsonobject对象
	private String dataspeci;
	private String dataspeciid;// 目前在列表视图中，
								// 只能根据本记录字段项对应的数据表记录带出明细信息，不能根据字段元素字段带出明细信息
	private String type;
	private String dbfname;
	private String state;
	private String name;
	private int porder;
	/**
	 * The long constructor turns an initial "false" into Boolean false, while getWebPath and
	 * getWebFileName expect a JSON object string here.
	 */
	private Object value;// jsongetvalue: datagrid::存放根据rowjson获取的当前字段值,视图构造函数用来存放真实tid,用于ralation设置的
						// pidrobot:存放400200结构下的数据
	private boolean readonly;
	private boolean notnull;
	private boolean dirhide;
	private boolean autofill = false;
	private boolean equmerge = false;// 当前字段在主表可显示内容相同时是否合并主表行，可解决文本区域内容多时，导致其他列只显示一行的小高度显示错误的问题
	private boolean hidesearch = false;// 当前字段是否需要在查询栏中显示，
	private boolean layoutbr = false;// 当前字段内容是否需要自动在新行开始显示
	private String dataspecitype;// vr link update single tree
	private String dataspecicontent;
	private String listfunc = "";// 普通字段的列表函数
	private String model = "";// 普通字段的显示格式
	private String decimal = "";// 整型/小数的使用数字
	private String defaultval;// 暂时用于确定下拉菜单的下拉定义
	private String width = "";
	/**
	 * Getting "3" back from getFieldColWidth happens both for this default and when AnalyContent
	 * stores an empty string.
	 */
	private String colwidth = "3";
	private String detailhtml = "";// 当表格中按单元格时，内容为选择记录编号时，当鼠标通过该单元格内容时带出的信息内容格式
	private String lockcond = "";
	private String pflockcond = "";
	private String link = "";// 列表中显示当前字段内容作为连接显示
	private String selitems = "";// 链接字段的下拉可选值。格式：<连接名://路径地址;连接名://路径地址（逗号分隔多个选项）。生成的连接<a
									// target='_blank' href='http://www.google.cn'>谷歌</a>
	private String tooltip = "";// 在表单/表格 中 作为标题，当鼠标经过时显示气泡提示的本字段的说明内容1.编辑界面换行有冲突，2.datagrid是属性名称，不是title显示
	private String title = "";// ""表示保持字段原来的名称，否则是字段新名称，在数据视图中显示父子关系时，作为路径/// 标识
	private JsonObject modeloption;
	private String viewselmodal = "";// 数据浏览层级效果，只有两种方式，单选(单选方式，选定时候直接把现在的最底层收起,然后直接根据主方案id为顶层打开新的最底层窗口。
									// 多选(每个对象各自的子数据或者相关数据作为子视图，显示或者不显示，显示的时候都属于同一个最底层)
									// 确定当前字段是否可以通过通用视图进行选择的类型，如果有此类型，单元格将会显示一个选择按钮
	private String bkcolor = "";
	private String fontcolor = "";
	private String fontsize = "";
	private String align = "center";
	private String diralign = "center";
	private String cssclass = "";
	private String crosspos = "";// 支持字段交叉处颜色
	/**
	 * One parser per instance; clone copies the reference, so a clone shares it with its source.
	 */
	private final Gson gson = new Gson();
	/**
	 * AnalyContent replaces this with the lstfunfix key or with getDecimal, so "2" remains only
	 * when AnalyContent is not run or returns early on an empty string.
	 */
	private String lstfunfix = "2";
	/**
	 * Stays null until AnalyContent finds a fieldstyle array, and AnalyContent resets it to null
	 * when that key is missing.
	 */
	private JsonArray jstyles = null;

	public Field() {
	};

	public Field(String name, String state, boolean readonly, boolean notnull, String fieldname, String datatype,
			String dataspeci, String dataspeciid, int porder, Object initValue, String jsonstr, String dataspecitype,
			String dataspecicontent, String defaultval, String model, String fieldwidth, String lockcond,
			String pflockcond, String viewselmodal, String fieldtitle, boolean dirhide, JsonObject modeloption) {
		this.name = name;
		this.state = state;
		this.dbfname = fieldname;
		this.type = datatype;
		this.dataspeci = dataspeci;
		this.dataspeciid = dataspeciid;
		this.porder = porder;
		// Only the string "false" is converted: "false" becomes Boolean false, while "true", "0"
		// or an actual Boolean are stored unchanged.
		this.value = (initValue != null && initValue.equals("false")) ? false : initValue;
		this.jsonStr = jsonstr;
		this.readonly = readonly;
		this.notnull = notnull;
		this.dataspecitype = dataspecitype;
		this.dataspecicontent = dataspecicontent;
		this.defaultval = defaultval;
		this.model = model;
		this.width = fieldwidth;
		this.lockcond = lockcond;
		this.pflockcond = pflockcond;
		this.title = fieldtitle;
		this.modeloption = modeloption;
		this.dirhide = dirhide;
		this.viewselmodal = viewselmodal;
	}

	@Override
	public String toString() {
		// Lists only jsonStr, name, state, dbfname, type and porder; the parsed display settings
		// are left out.
		return "Field [jsonStr=" + jsonStr + ",name=" + name + ",state=" + state + ",dbfname=" + dbfname + ",type="
				+ type + ", porder=" + porder + "]";
	}

	public String getLstfunfix() {
		return lstfunfix;
	}

	public boolean isHidesearch() {
		return hidesearch;
	}

	public boolean isLayoutbr() {
		return layoutbr;
	}

	public String getCrosspos() {
		return crosspos;
	}

	public String getViewSelModal() {
		return this.viewselmodal;
	}

	public boolean isDirhide() {
		return this.dirhide;
	}

	public JsonObject getModeloption() {
		return modeloption;
	}

	public String getAlign() {
		return align;
	}

	public String getDirAlign() {
		return diralign;
	}

	public String getFieldColWidth() {
		// An empty string falls back to "3"; any other text is returned as-is without checking.
		return colwidth.equals("") ? "3" : colwidth;
	}

	public String getFieldDetailhtml() {
		return detailhtml;
	}

	public String getFieldwidth() {
		// An empty width falls back to "90" with no unit, unlike getFieldwidthWithUnit, which
		// gives "90px".
		return width.equals("") ? "90" : width;
	}

	public String getFieldwidthWithUnit() {
		// The regex needs the whole value to end in px or em: "120" becomes "120px", "8em" stays
		// "8em" and "" becomes "90px".
		return width.equals("") ? "90px"
				: (width.matches(".*((px)|(em))") ? width : (width + "px"));
	}

	public int getFieldwidthWithoutUnit() {
		// Removes every px and em occurrence before parsing, so "120px" gives 120 and "8em" gives
		// 8; a value such as "7.5em" or "auto" makes Integer.parseInt throw NumberFormatException.
		return width.equals("") ? 90 : Integer.parseInt(width.replaceAll("(px)|(em)", ""));
	}

	public String getLockcond() {
		return lockcond;
	}

	public String getPfLockcond() {
		// Falls back to lockcond when pflockcond is null or empty, so a blank pflockcond never
		// overrides it.
		return pflockcond != null && !pflockcond.isEmpty() ? pflockcond : lockcond;
	}

	public String getFieldtitle() {
		// The title may hold a path separated by "///"; an empty title means the name is used
		// instead.
		String titlepath = title.equals("") ? name : title;
		String[] ss = titlepath.split("///");
		// Returns the last path segment, e.g. "Orders///Items///Qty" gives "Qty"; a title without
		// "///" is returned whole.
		return ss[ss.length - 1];
	}

	public String getFieldtitlePath() {
		return title.equals("") ? name : title;
	}

	public String getListfunc() {
		return listfunc;
	}

	public String getModel() {
		return model;
	}

	public String getDecimal() {
		// An explicit decimal wins; otherwise the 小数 type defaults to "3" and every other type
		// gets the empty decimal back.
		if (!decimal.equals(""))
			return decimal;
		else if (type.equals("小数"))
			return "3";
		else
			return decimal;
	}

	public String getBkcolor() {
		return bkcolor;
	}

	public String getFontSize() {
		return fontsize;
	}

	public String getFontcolor() {
		return fontcolor;
	}

	public String getCssClass() {
		return cssclass;
	}

	public boolean isEquMerge() {
		return equmerge;
	}

	public boolean isAutofill() {
		return this.autofill;
	}

	// 判断当前字段是否显示
	public boolean isDisplay() {
		// Exact match on the state text 显示; any other text counts as not displayed.
		return this.state.equals("显示");
	}

	public boolean isSysField() {
		// A field counts as a system field when porder is 1000 or more, whatever its name, or when
		// dbfname is one of the seven fixed bookkeeping names; e.g. porder 1005 with dbfname
		// "price" returns true.
		return (porder >= 1000 || dbfname.equals("id") || dbfname.equals("pid") || dbfname.equals("state")
				|| dbfname.equals("createname") || dbfname.equals("createtime") || dbfname.equals("updatename")
				|| dbfname.equals("updatetime"));
	}

	// 判断当前字段是否只有阅读权限
	public boolean isReadonly() {
		return readonly;
	}

	// 判断当前字段是否不能为空
	public boolean isNotnull() {
		return notnull;
	}

	// 返回选项字段的选择关联数据表
	public String getDataspecicontent() {
		return this.dataspecicontent;
	}

	// 返回选项字段的选择关联数据表的上级id，当为0时标识为结构表，不为0时为下拉表，可以筛选出特定的下拉选项
	public String getDataspecitype() {
		return this.dataspecitype;
	}

	public JsonObject getViewFields() {// 返回的是viewfields下的内容
		// Parses jsonStr afresh on each call and returns the nested viewfields object, or null
		// when the key is absent.
		JsonObject jo = gson.fromJson(jsonStr, JsonObject.class);
		if (jo.has("viewfields"))
			return jo.getAsJsonObject("viewfields");
		else
			return null;
	}

	public JsonObject getViewParams() {// 返回的是viewparams下的内容
		// Same parsing as getViewFields, but for the viewparams object; null when missing.
		JsonObject jo = gson.fromJson(jsonStr, JsonObject.class);
		if (jo.has("viewparams"))
			return jo.getAsJsonObject("viewparams");
		else
			return null;
	}

	// 设置当前字段是否只有阅读权限
	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	// 设置当前字段是否必填字段
	public void setNotnull(boolean notnull) {
		this.notnull = notnull;
	}

	// 获取当前字段值
	public Object getValue() {
		return value;
	}

	// 设置当前字段值
	public void setValue(Object value) {
		this.value = value;
	}

	// 获取当前字段显示名称
	public String getName() {
		return name;
	}

	// 设置当前字段显示名称
	public void setName(String name) {
		this.name = name;
	}

	// 获取当前字段显示状态
	public String getState() {
		return state;
	}

	// 获取字段默认值，如果当前字段为选择字段，则default属性将规定通过哪一级数据作为选择下拉表项
	public String getDefaultval() {
		return defaultval;
	}

	// 设置当前字段显示状态
	public void setState(String state) {
		this.state = state;
	}

	public void setDirhide(boolean dirhide) {
		this.dirhide = dirhide;
	}

	public String getDbfname() {
		return dbfname;
	}

	public void setDbfname(String dbfname) {
		this.dbfname = dbfname;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDataspeci() {
		return dataspeci;
	}

	public void setDataspeci(String dataspeci) {
		this.dataspeci = dataspeci;
	}

	public String getDataspeciid() {
		return dataspeciid;
	}

	public void setDataspeciid(String dataspeciid) {
		this.dataspeciid = dataspeciid;
	}

	public String getJsonStr() {
		return jsonStr;
	}

	public void setJsonStr(String jsonStr) {
		this.jsonStr = jsonStr;
	}

	public int getPorder() {
		return porder;
	}

	public void setPorder(int porder) {
		this.porder = porder;
	}

	/**
	 * Sets only jsonStr and porder; the other settings keep their declared defaults, with null for
	 * strings that have none, until AnalyContent fills them.
	 */
	public Field(String jsonStr, int porder) {
		this.jsonStr = jsonStr;
		this.porder = porder;
	}

	public void AnalyContent() {
		// An empty JSON string leaves every field as it is.
		if (jsonStr.equals(""))
			return;
		JsonObject jo;
		jo = gson.fromJson(jsonStr, JsonObject.class);

		// 解析当前字段元素的各个属性值，并保存到相应字段对象中
		if (jo.has("porder")) {
			// Each key below overwrites its field only when present, so a JSON that omits a key
			// keeps the constructor or default value; lstfunfix and jstyles are the exceptions
			// that are set either way.
			this.porder = jo.get("porder").getAsInt();
		}

		if (jo.has("dbfname")) {
			this.dbfname = jo.get("dbfname").getAsString();
		}

		if (jo.has("type")) {
			this.type = jo.get("type").getAsString();
		}

		if (jo.has("notnull")) {
			this.notnull = jo.get("notnull").getAsBoolean();
		}

		if (jo.has("name")) {
			this.name = jo.get("name").getAsString();
		}

		if (jo.has("dataspeci")) {
			this.dataspeci = jo.get("dataspeci").getAsString();
		}

		if (jo.has("dataspeciid")) {
			this.dataspeciid = jo.get("dataspeciid").getAsString();
		}

		if (jo.has("readonly")) {
			this.readonly = jo.get("readonly").getAsBoolean();
		}

		if (jo.has("state")) {
			this.state = jo.get("state").getAsString();
		}

		if (jo.has("dataspecitype")) {
			this.dataspecitype = jo.get("dataspecitype").getAsString();
		}

		if (jo.has("dataspecicontent")) {
			this.dataspecicontent = jo.get("dataspecicontent").getAsString();
		}

		// 只解析判断是否具有对应的属性，jo.get("viewselmodal").getAsString()的值，只有普通类型字段才支持此功能
		if (jo.has("viewselmodal")) {
			this.viewselmodal = jo.get("viewselmodal").getAsString();
		}
		if (jo.has("listfunc")) {
			this.listfunc = jo.get("listfunc").getAsString();
		}
		if (jo.has("model")) {
			this.model = jo.get("model").getAsString();
			// The modeloption key is read only when model is also present; a lone modeloption key
			// is ignored.
			if (jo.has("modeloption"))
				this.modeloption = jo.getAsJsonObject("modeloption");
		}
		if (jo.has("decimal")) {
			this.decimal = jo.get("decimal").getAsString();
		}
		// Must run after decimal and type are parsed, because the getDecimal fallback reads both;
		// e.g. type 小数 with no decimal and no lstfunfix gives "3".
		if (jo.has("lstfunfix")) {
			lstfunfix = jo.get("lstfunfix").getAsString();
		} else
			lstfunfix = this.getDecimal();
		if (jo.has("color")) {
			// The JSON key here is color, not fontcolor.
			this.fontcolor = jo.get("color").getAsString();
		}

		if (jo.has("cssclass")) {
			this.cssclass = jo.get("cssclass").getAsString();
		}

		if (jo.has("bkcolor")) {
			this.bkcolor = jo.get("bkcolor").getAsString();
		}
		if (jo.has("fontsize")) {
			this.fontsize = jo.get("fontsize").getAsString();
		}
		if (jo.has("align")) {
			this.align = jo.get("align").getAsString();
		}
		if (jo.has("diralign")) {
			this.diralign = jo.get("diralign").getAsString();
		}
		if (jo.has("autofill")) {
			this.autofill = jo.get("autofill").getAsBoolean();
		}

		if (jo.has("equmerge")) {
			this.equmerge = jo.get("equmerge").getAsBoolean();
		}

		if (jo.has("pflink")) {
			// When pflink is present it takes priority, and link is read only when pflink is
			// absent.
			this.link = jo.get("pflink").getAsString();
		} else if (jo.has("link")) {
			this.link = jo.get("link").getAsString();
		}
		if (jo.has("tooltip")) {
			this.tooltip = jo.get("tooltip").getAsString();
		}
		if (jo.has("selitems")) {
			this.selitems = jo.get("selitems").getAsString();
		}
		if (jo.has("crosspos")) {
			this.crosspos = jo.get("crosspos").getAsString();
		}

		if (jo.has("hidesearch")) {
			this.hidesearch = jo.get("hidesearch").getAsBoolean();
		}

		if (jo.has("layoutbr")) {
			this.layoutbr = jo.get("layoutbr").getAsBoolean();
		}

		if (jo.has("fieldcolwidth")){
			// The JSON key fieldcolwidth feeds colwidth, which getFieldColWidth reads.
			this.colwidth = jo.get("fieldcolwidth").getAsString();
		}
		
		// pfdetailhtml 优先于 detailhtml
		if (jo.has("pfdetailhtml")) {
			this.detailhtml = jo.get("pfdetailhtml").getAsString();
		}else if (jo.has("detailhtml")) {
			this.detailhtml = jo.get("detailhtml").getAsString();
		}

		// jstyles字段内容为条件表达式数组
		// 表达式分为行表达式，列表达式，交叉表达式（列+行），只有行表达式，或者列表达式，或者交叉表达式(行+列)共三种情形
		jstyles = jo.has("fieldstyle") ? jo.getAsJsonArray("fieldstyle") : null;
	}

	// 内部类的克隆与外部类的克隆处理一致，需要在使用的地方进行捕获
	public Object clone() throws CloneNotSupportedException {
		Field fld = null;
		try {
			// Field implements Cloneable, so super.clone does not throw here; it makes a shallow
			// copy, leaving value, modeloption, jstyles and gson shared with the original.
			fld = (Field) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		// 还有内部类需要进行clone ，当前没有内部类，可以采用上述方式clone，
		// 还有对象数组也需要添加数组每个元素内容分别 clone，目前也没有
		return fld;
	}

	public JsonArray getJstyles() {
		return jstyles;
	}

	public String getLink() {
		return link;
	}

	public String getSelitems() {
		return selitems;
	}

	public String getTooltip() {
		return tooltip;
	}

	public String getMainFieldCellStyle() {
		// Builds plain CSS declarations for an HTML style attribute; since align defaults to
		// "center", a field with no other styling still gets "style='text-align:center;'", and
		// fontcolor "red" puts "color:red;" in front of it.
		String style = "";
		if (!fontcolor.equals("")) {
			style = "color:" + fontcolor + ";";
		}
		if (!bkcolor.equals("")) {
			style += "background-color:" + bkcolor + ";";
		}
		if (!fontsize.equals("")) {
			style += "font-size:" + fontsize + ";";
		}
		if (!align.equals("")) {
			style += "text-align:" + align + ";";
		}
		if (style.equals(""))
			return "";
		else
			return "style='" + style + "'";
	}

	//数据单元格依次把自己的样式添加到一起
	public String getSubFieldCellStyle() {
		// Builds comma-joined quoted pairs inside {css:{...}} and leaves out align, so bkcolor
		// "#eee" alone gives {css:{"background-color":"#eee"}}, and no colour or size gives "".
		String style = "";
		
		// 当前字段的样式处理
		if (!fontcolor.equals("")) {
			style = "\"color\":\"" + fontcolor + "\"";
		}
		if (!bkcolor.equals("")) {
			style += (style.equals("") ? "" : ",") + "\"background-color\":\"" + bkcolor + "\"";
		}
		if (!fontsize.equals("")) {
			style += (style.equals("") ? "" : ",") + "\"font-size\":\"" + fontsize + "\"";
		}

		if (style.equals(""))
			return "";
		else
			return "{css:{" + style + "}}";
	}

	public String getDirFieldCellStyle() {
		// Uses diralign only, so the default gives {css:{"text-align":"center"}}, while an empty
		// diralign returns "".
		String style = "";

		// 字段目录的对齐方式
		if (!diralign.equals("")) {
			// 字段内容的对齐方式，是否有可能内容默认对齐，字段目录统一配置？
			style += (style.equals("") ? "" : ",") + "\"text-align\":\"" + diralign + "\"";
		}
		if (style.equals(""))
			return "";
		else
			return "{css:{" + style + "}}";
	}

	public boolean isNotNullType() {
		// True only for the three date and time types; every other type text returns false.
		switch (this.type) {
		case "日期时间":
		case "日期":
		case "时间":
			return true;
		default:
			return false;
		}
	}

	public boolean isTextType() {
		// This test and isNumType both rest on the short code SysDao.pureFieldType returns for the
		// type text, "t" and "d" respectively.
		return SysDao.pureFieldType(this.type).equals("t");
	}

	public boolean isNumType() {
		return SysDao.pureFieldType(this.type).equals("d");
	}

	public boolean isBoolType() {
		return this.type.equals("是否");
	}

	public boolean isChartType() {
		return this.type.equals("图表");
	}

	public boolean isImageType() {
		return this.type.equals("图片");
	}

	public boolean isAttType() {
		return this.type.equals("附件");
	}

	public String getPureType() {
		return SysDao.pureFieldType(this.type);
	}

	public String getWebPath() {
		// A null or empty value returns "" without parsing; otherwise the value's text is parsed
		// as a JSON object, and a missing webpath key also gives "".
		if (value == null || value.equals(""))
			return "";

		JsonObject jo = gson.fromJson(value.toString(), JsonObject.class);
		return jo.has("webpath") ? jo.get("webpath").getAsString() : "";
	}

	public String getWebFileName() {
		// Same rules as getWebPath, but reads the name key of the stored JSON.
		if (value == null || value.equals(""))
			return "";

		JsonObject jo = gson.fromJson(value.toString(), JsonObject.class);
		return jo.has("name") ? jo.get("name").getAsString() : "";
	}

}
