/*
 * Wraps one stored data-view definition, whose JSON content holds fields, params and a SQL
 * fragment, and turns it into query results. The constructor or init parses content into
 * jsoncontent and into jsonfields, a map from field name to its type and hidden flag. The data
 * methods branch on type: numlist builds a range of integers, autonum takes one number from
 * SysDao, and any other type builds SQL in parseSqlStatement. That SQL gets its named placeholders
 * filled by preStatement, may be wrapped with filters by addParam, and runs through the Outdb
 * chosen by dbid. Parsed content, the field map and the permission list are cached on the
 * instance, and the query paths call init themselves when jsonfields is still null.
 */
package dordevio.getable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import dordevio.dao.LogDao;
import dordevio.dao.PermiDao;
import dordevio.dao.SysDao;
import dordevio.db.JdbcBase;
import dordevio.db.Outdb;
import dordevio.oa.Permi;
import dordevio.oa.User;

/**
 * 外部数据集
 */
public class GEView implements Serializable {

	private String id;
	private String parentid;
	private String dbid;
	/* 视图名称 */
	private String name;
	/* 视图类型 */
	private String type;
	/* 状态 */
	private String state;
	/* json格式数据 */
	private String content;
	/* 创建人姓名 */
	private String createname;

	/* 创建时间 */
	private Date createtime;
	/* 更新时间 */
	private Date updatetime;
	/* 更新人 */
	private String updatename;

	/**
	 * Parsed form of content. It stays null when content is null or is not a JSON object, and
	 * parseSqlStatement and getLimit then fail on it.
	 */
	private JsonObject jsoncontent;
	/**
	 * Keyed by each field's oname, in declaration order; each value is {t: reduced type, ft: raw
	 * otype, h: hidden flag}. Row builders use it both as a whitelist of columns and to decide how
	 * a value is rendered.
	 */
	private JsonObject jsonfields;

	private Gson gson = new Gson();

	/**
	 * Loaded on first use by haveAnyonePermit and reused afterwards; a null lookup result is not
	 * stored, so the next call queries again.
	 */
	private List<Permi> anyonepermits;

	/**
	 * These three are filled only by init, from the dirs, webiplisttext and anonymouspermitenable
	 * keys of content.
	 */
	private JsonArray jdirs;
	private String webiplisttext = "";
	private boolean anonymouspermitenable = false;
	
	// 语句中的参数占位符前缀
	private final Pattern parampattern = Pattern.compile("[\\\"\\%\\?\\'\\:\\|\\>\\<\\&\\,\\!\\+\\-\\*\\(\\)\\/\\s\\=]\u53c2\u6570\\.\\D[^\\\"\\%\\?\\'\\:\\|\\<\\>\\&\\,\\!\\+\\-\\*\\(\\)\\/\\s\\=]*");
	// 字符串检查正则
	private final Pattern conpattern = Pattern.compile("[\\\"\\%\\?\\']");
	// 解析表达式

	private ScriptEngine scriptEngine;
	
	private String restype = "";//restful 的类型
	/**
	 * A bracketed list of quoted names of the fields flagged omerge, built by init; "[]" when none
	 * are flagged.
	 */
	private String equmergefields = "[]";
	
	/**
	 * Parses content the same way init does, but leaves equmergefields, jdirs, webiplisttext and
	 * anonymouspermitenable at their defaults. Every element of fields must carry otype and oname,
	 * or a NullPointerException escapes from the constructor.
	 */
	public GEView(String id, String dbid, String name, String content, String createname, Date updatetime,
			String updatename, Date createtime, String type, String state, String parentid, String restype) {
		super();
		this.id = id;
		this.dbid = dbid;
		this.name = name;
		this.content = content;
		this.createname = createname;
		this.type = type;
		this.createtime = createtime;
		this.updatetime = updatetime;
		this.parentid = parentid;
		this.state = state;
		this.updatename = updatename;
		this.restype = restype;
		this.jsoncontent = gson.fromJson(this.content, JsonObject.class);
		if (this.jsoncontent != null && this.jsoncontent.has("fields")) {
			this.jsonfields = new JsonObject();
			JsonArray fjos = this.jsoncontent.getAsJsonArray("fields");
			fjos.forEach(o -> {
				JsonObject jo = new JsonObject();
				JsonObject fj = gson.fromJson(o, JsonObject.class);
				// t holds the type reduced by SysDao.pureFieldType; the row builders later compare
				// it with "o" to decide whether to parse a value as JSON.
				jo.addProperty("t", SysDao.pureFieldType(fj.get("otype").getAsString()));
				// 原始字段类型
				jo.addProperty("ft", fj.get("otype").getAsString());
				jo.addProperty("h", fj.has("ohide") ? fj.get("ohide").getAsBoolean() : false);
				this.jsonfields.add(fj.get("oname").getAsString(), jo);
			});
		} else
			this.jsonfields = null;
	}

	/**
	 * Leaves jsoncontent null. getResultSet, getDataList and getLimit read it without calling
	 * init, so content must be set and init run before they are used.
	 */
	public GEView() {
	}

	@Override
	public String toString() {
		return "GEView [id=" + id + ", name=" + name + ", content=" + content + ", type=" + type + ", createname="
				+ createname + ", createtime=" + createtime + ",updatetime=" + updatetime + ", parentid=" + parentid
				+ "]";
	}

	/**
	 * Rebuilds jsoncontent and jsonfields from content and derives the merge list and web
	 * settings. Calling it again after setContent refreshes all of them; when fields is missing,
	 * jsonfields becomes null but jdirs and the other settings keep their earlier values.
	 */
	public void init() {
		this.jsoncontent = gson.fromJson(this.content, JsonObject.class);
		if (this.jsoncontent != null && this.jsoncontent.has("fields")) {
			this.jsonfields = new JsonObject();
			JsonArray fjos = this.jsoncontent.getAsJsonArray("fields");
			//缺省的合并字段名集合
			this.equmergefields = "[";
			fjos.forEach(o -> {
				JsonObject jo = new JsonObject();
				JsonObject fj = gson.fromJson(o, JsonObject.class);
				// 以字段名为主体
				String oname = fj.get("oname").getAsString();
				jo.addProperty("t", SysDao.pureFieldType(fj.get("otype").getAsString()));
				// 原始字段类型
				jo.addProperty("ft", fj.get("otype").getAsString());
				jo.addProperty("h", fj.has("ohide") ? fj.get("ohide").getAsBoolean() : false);
				this.jsonfields.add(oname, jo);
				
				//集合合并的字段
				if(fj.has("omerge")&&fj.get("omerge").getAsBoolean()) {
					// A comma is added only after the first name. For fields a (omerge true), b
					// (false) and c (true) the result is "['a','c']".
					if(!equmergefields.equals("[")) {
						equmergefields+=",";
					}
					equmergefields += ("'"+oname+"'");
				}
				
			});
			// With no merged fields only the brackets remain, giving "[]".
			this.equmergefields += "]";
			this.jdirs = this.jsoncontent.has("dirs")?this.jsoncontent.getAsJsonArray("dirs"):null;
			this.webiplisttext = this.jsoncontent.has("webiplisttext")?this.jsoncontent.get("webiplisttext").getAsString():"";
			this.anonymouspermitenable = this.jsoncontent.has("anonymouspermitenable")?this.jsoncontent.get("anonymouspermitenable").getAsBoolean():false;
		} else
			this.jsonfields = null;
	}
	
	public boolean isAnonymouspermitenable(){
		return this.anonymouspermitenable;
	}

	/**
	 * 统计可用的下拉列表值,单字段
	 * @param base
	 * @param jp
	 * @return
	 * @throws Exception
	 */
	public List getCombolist(JdbcBase base, JsonArray jp) throws Exception {
		// Re-parses content on every call. When params has entries with an empty name, their d
		// values are the list. Otherwise it runs the view and takes the d of the first key in each
		// row.
		List list = new ArrayList();
		this.jsoncontent = gson.fromJson(this.content, JsonObject.class);
		if (this.jsoncontent != null && this.jsoncontent.has("params")) {
			JsonArray ja = this.jsoncontent.getAsJsonArray("params");
			if (ja != null && ja.size() > 0) {
				// 无名参数的值直接返回
				for (JsonElement o : ja) {
					JsonObject joo = o.getAsJsonObject();
					// Only unnamed params count as fixed values; every entry must have a name key,
					// or get throws on null.
					if (!joo.get("name").getAsString().equals("")) {
						continue;
					}
					list.add(getJsonElementString(joo, "d"));
				}
			}
			
			// 动态查询型的编码、文本字段
			if (list.size() < 1) {
				// When the caller gives no params, the view's own declared params, with their
				// default values, are used for the query.
				if ((jp == null || jp.size() < 1) && ja != null && ja.size() > 0) {
					jp = ja;
				}
				// The limit is -1 and param is null, so no addParam wrapping is done.
				JsonArray rslist = getDataJsonarray(base, null, jp, -1, null,null);
				if (rslist != null && rslist.size() > 0) {
					for (JsonElement li : rslist) {
						JsonObject o = li.getAsJsonObject();
						Set ks = o.keySet();
						if (ks != null && ks.size() > 0) {
							// The first key of a row object is the first declared column found in
							// the result, so the combo value comes from that column.
							JsonObject oo = o.getAsJsonObject(ks.iterator().next().toString());
							list.add(getJsonElementString(oo, "d"));
						}
					}
				}
			}
		}
		return list;
	}
	
	
	/**
	 * 根据界面上url带的JSON串补齐统一编码语句的显示字段
	 * @param sql
	 * @param param用于html tables返回的tags参数
	 * @return
	 */
	private String addParam(String sql,String param,List<Object> ps) {
		// 通过restful调用数据源，条件参数缺省为like
		if(param!=null&&!param.equals("")) {
			JsonObject jp = this.gson.fromJson(param, JsonObject.class);
			if(jp!=null&&jp.size()>0) {
				String w = "";
				String limit = "";
				for(Object o:jp.keySet()) {
					String fn = o.toString();
					// Each key of param must map to an object with a d entry, or this line throws.
					String v = jp.getAsJsonObject(fn).get("d").getAsString();
					if(!fn.equals("limit")&&!v.equals("")) { 
						// Keys that are not declared fields are skipped, so the column names
						// placed in the filter come only from jsonfields.
						if(this.jsonfields==null||!this.jsonfields.has(fn)) {
							continue;
						}
						ps.add("%"+v+"%");
						if(!w.equals("")) {
							w += (" and zZ."+fn+" like ? ");
						}else {
							w += (" zZ."+fn+" like ? ");
						}
					}else if(fn.equals("limit")&&v!=null&&!v.isEmpty()){
						// limit accepts only digits or "digits, digits" (offset and count);
						// anything else throws NumberFormatException.
						if(!v.trim().matches("\\d+(\\s*,\\s*\\d+)?")) {
							throw new NumberFormatException(v);
						}
						limit = (" limit "+v.trim()+" ");
					}
				}
				if(!w.equals("")) {
					return "select * from ("+sql+") as zZ where "+w+limit;
				}else {
					// A param holding only limit, or only empty values, still wraps sql, and then
					// adds no where clause.
					return "select * from ("+sql+") as zZ "+limit;
				}
			}
		}
		// Returned unchanged with nothing added to ps when param is null, empty or has no keys.
		return sql;
	}
	
	/**
	 * 根据DBID获取，视图、webapi、服务端程序、返回对象的值为数组,返回二维数组
	 * @param base
	 * @param conn
	 * @param params
	 * @param limit
	 * @param subvname
	 * @param param 用于restful方式传递tags参数
	 * @return
	 * @throws Exception
	 */
	public JsonArray getDataArray(JdbcBase base, Connection conn, JsonArray params, int limit, String subvname,String param)
			throws Exception {
		// Stays null for the SQL path when the query returns no ResultSet or no fields are
		// declared.
		JsonArray jlist = null;
		try {
			if (subvname == null) {
				subvname = this.name;
			}
			// type must be set; switching on a null String throws NullPointerException, which the
			// catch below rewraps.
			switch (this.type) {
			case "numlist":
				return getNumlistArray(params,param);
			case "autonum":
				return getAutonumArray(base);
			default:
				if (this.jsonfields == null) {
					init();
				}
				// Order matters: placeholders are inlined by the three-argument preStatement, and
				// only then does addParam wrap the text. So ps holds only the like values that
				// addParam adds.
				String sql = parseSqlStatement();
				sql = preStatement(sql, params, base);
				List<Object> pl = new ArrayList<Object>();
				sql = addParam(sql, param, pl);
				// 临时
				Object[] ps = pl.toArray();
				Outdb outdb = base.getOutdb(this.dbid);
				if (conn == null) {
					conn = outdb.getConnection(false);
				}
				ResultSet rs = outdb.Query(conn, sql, ps, limit);
				if (rs != null && this.jsonfields != null && jsonfields.size() > 0) {
					// 当JSON串不为空时，进场景列表，虽然查出来也没用，但作一下初始化判断
					jlist = new JsonArray();
					ResultSetMetaData md = rs.getMetaData();
					int columnCount = md.getColumnCount();
					//字段名与字段ID
					Map fnmap = new HashMap();
					for(String fldname:this.jsonfields.keySet()) {
						for(int i =1;i<=columnCount;i++) {
							if(fldname.equals(md.getColumnLabel(i))) {
								fnmap.put(fldname, i);
								break;
							}
						}
					}
					while (rs.next()) {
						JsonArray rd = new JsonArray();
						// Cells follow the declaration order of jsonfields, not the query's column
						// order. A declared field missing from the result yields "".
						for (String fldname : this.jsonfields.keySet()) {
							JsonObject tmp = this.jsonfields.getAsJsonObject(fldname);
							String ptype = tmp.get("t").getAsString();
							Integer ci = (Integer)fnmap.get(fldname);
							Object o = ci == null ? null : rs.getObject(ci);
							switch (ptype) {
							case "o":
								if (o == null || o.equals("")) {
									rd.add("");
								} else {
									// Type o values are parsed as JSON objects. An empty string or
									// SQL NULL gives "", and text that is not a JSON object makes
									// Gson throw.
									rd.add(this.gson.fromJson(o.toString(), JsonObject.class));

								}
								break;
							default:
								rd.add(o == null ? "" : o.toString());
								break;
							}
						}
						jlist.add(rd);
					}
				}
				if (rs != null) {
					rs.close();
				}
				break;
			}
			return jlist;
		} catch (Exception ex) {
			// The rethrown message holds subvname and the original exception text.
			throw new Exception(" \u63a5\u53e3[" + subvname + "]" + ex.toString());
		}
	}
	
	// numlist类型，返回二维数组
	private JsonArray getNumlistArray(JsonArray params,String param) throws Exception {
		int start = -1;
		int end = -1;
		// Non-empty params take precedence; param is read only when params is null or empty, and
		// null is returned when both are absent.
		if (params != null && params.size() > 0) {
			for (JsonElement o : params) {
				JsonObject fj = o.getAsJsonObject();
				String v = fj.get("d").getAsString().trim();
				if ("\u5f00\u59cb".equals(fj.get("name").getAsString().trim())) {
					// Values are parsed as doubles and truncated, so "2.7" gives 2. A bound that
					// is never supplied stays -1.
					start = Double.valueOf(v).intValue();
				} else if ("\u7ed3\u675f".equals(fj.get("name").getAsString().trim())) {
					end = Double.valueOf(v).intValue();
				}
			}
		}else {
			if(param!=null&&!param.equals("")) {
				JsonObject jp = this.gson.fromJson(param, JsonObject.class);
				if(jp!=null&&jp.size()>0) {
					for(Object o:jp.keySet()) {
						String fn = o.toString();
						String v = jp.getAsJsonObject(fn).get("d").getAsString();
						if ("\u5f00\u59cb".equals(fn)) {
							start = Double.valueOf(v).intValue();
						} else if ("\u7ed3\u675f".equals(fn)) {
							end = Double.valueOf(v).intValue();
						}
					}
				}
			}else {
				return null;
			}
		}
		JsonArray jlist = new JsonArray();
		// Rows run from start to end in either direction, both ends included: start 3 and end 1
		// give [[3],[2],[1]], and equal bounds give a single row.
		if (start < end) {
			for (int i = start; i <= end; i++) {
				JsonArray rd = new JsonArray();
				rd.add(i);
				jlist.add(rd);
			}
		} else if (start >= end) {
			for (int i = start; i >= end; i--) {
				JsonArray rd = new JsonArray();
				rd.add(i);
				jlist.add(rd);
			}
		}
		return jlist;
	}
	
	/**
	 * Takes one generated number and repeats it. With fields declared it yields one single-cell
	 * row per field; otherwise it yields one row.
	 */
	private JsonArray getAutonumArray(JdbcBase base) throws Exception {
		JsonArray jlist = new JsonArray();
		String an = SysDao.getSysNumber(base, getId(), getContent(), base.getUser()).toString();
		// 添加逻辑，当定义有field时，每个字段值与自动生成一致
		if (this.jsonfields == null) {
			init();
		}
		if (this.jsonfields != null && this.jsonfields.size() > 0) {
			for(Object k:this.jsonfields.keySet()) {
				JsonArray rd = new JsonArray();
				rd.add(an);
				jlist.add(rd);
			}
		} else {
			JsonArray rd = new JsonArray();
			rd.add(an);
			jlist.add(rd);
		}
		return jlist;
	}

	/**
	 * 根据DBID获取，视图、webapi、服务端程序、返回对象的值为json对象,返回json数组
	 * @param base
	 * @param conn
	 * @param params
	 * @param limit
	 * @param subvname
	 * @param param 用于restful调用用于传递tags参数
	 * @return
	 * @throws Exception
	 */
	public JsonArray getDataJsonarray(JdbcBase base, Connection conn, JsonArray params, int limit, String subvname,String param)
			throws Exception {
		try {
			if (subvname == null) {
				subvname = this.name;
			}
			// Each branch returns rows as JSON objects keyed "subvname.column", each value being
			// {t, d, and for view rows h}.
			switch (this.type) {
			case "numlist":
				return getNumlistJsonarray(params, subvname,param);
			case "autonum":
				return getAutonumJsonarray(base, subvname);
			default:
				return getViewJsonarray(base, conn, params, limit, subvname,param);
			}
		} catch (Exception ex) {
			StackTraceElement[] stackTraceElements = ex.getStackTrace();
			String s = " \u63a5\u53e3[" + subvname + "]" + ex.toString()+"\n";
			// The log text carries up to three stack frames, each as class name, line number and
			// method name run together without separators.
			for (int i=0;i<stackTraceElements.length && i<3 ; i++) {
				s += stackTraceElements[i].getClassName();
				s += stackTraceElements[i].getLineNumber();
				s += stackTraceElements[i].getMethodName();
				s +="\n";
			}
			LogDao.add(base, s,"\u4e1a\u52a1\u7aef\u4fe1\u606f");
			throw new Exception(" \u63a5\u53e3[" + subvname + "]" + ex.toString());
		}
	}

	/**
	 * Builds SQL the same way as getDataArray, then emits one object per row whose keys are
	 * subvname plus "." plus the column, followed by a row-number entry.
	 */
	public JsonArray getViewJsonarray(JdbcBase base, Connection conn, JsonArray params, int limit, String subvname,String param)
			throws Exception {
		if (this.jsonfields == null) {
			init();
		}
		
		String sql = parseSqlStatement();
		sql = preStatement(sql, params, base);
		List<Object> pl = new ArrayList<Object>();
		sql = addParam(sql, param, pl);
		// 临时
		Object[] ps = pl.toArray();
		Outdb outdb = base.getOutdb(this.dbid);
		if (conn == null) {
			conn = outdb.getConnection(false);
		}
		JsonArray jlist = new JsonArray();
		// Outdb types JSON and DDing return rows as a list of maps through query, which also
		// receives params; every other type is read from a JDBC ResultSet.
		switch (outdb.getType()) {
		case "JSON":
		case "DDing":
			List lst = outdb.query(base, sql, ps, limit, params);
			if (lst != null && this.jsonfields != null && jsonfields.size() > 0) {
				for (int j = 0;j<lst.size();j++) {
					Map rowdata = (HashMap) lst.get(j);
					JsonObject rd = new JsonObject();
					for(Object k:rowdata.keySet()) {
						JsonObject dd = new JsonObject();
						JsonObject tmp = this.jsonfields.getAsJsonObject(k.toString());
						// Columns that are not declared in jsonfields are left out of the row
						// object.
						if (tmp == null) {
							continue;
						}
						String ptype = tmp.get("t").getAsString();
						// 数据类型是否隐藏
						dd.addProperty("t", ptype);
						dd.addProperty("h", tmp.get("h").getAsBoolean());
						Object o = rowdata.get(k);
						switch (ptype) {
						case "o":
							if (o == null || o.equals("")) {
								dd.addProperty("d", "");
							} else {
								dd.add("d", this.gson.fromJson(o.toString(), JsonObject.class));
							}
							break;
						default:
							dd.addProperty("d", o == null ? "" : o.toString());
							break;
						}
						rd.add(subvname + "." + k , dd);
					}
					// 添加"_行序号"字段
					JsonObject dd = new JsonObject();
					dd.addProperty("t", "t");
					dd.addProperty("h", false);
					// The row number is 1-based, so the third row gets d = 3 with type t and h
					// false.
					dd.addProperty("d", j + 1);
					rd.add(subvname + "._\u884c\u5e8f\u53f7", dd);
					jlist.add(rd);
				}
			}
			break;
		default:
			ResultSet rs = outdb.Query(conn, sql, ps, limit);
			if (rs != null && this.jsonfields != null && jsonfields.size() > 0) {
				// 当JSON串不为空时，进场景列表，虽然查出来也没用，但作一下初始化判断
				int cnt = 1;
				ResultSetMetaData md = rs.getMetaData();
				int columnCount = md.getColumnCount();
				while (rs.next()) {
					JsonObject rd = new JsonObject();
					for (int i = 1; i <= columnCount; i++) {
						JsonObject dd = new JsonObject();
						// Columns are matched to declared fields by their label, so a SQL alias
						// must equal the field name for the column to appear.
						JsonObject tmp = this.jsonfields.getAsJsonObject(md.getColumnLabel(i));
						if (tmp == null) {
							continue;
						}
						String ptype = tmp.get("t").getAsString();
						// 数据类型是否隐藏
						dd.addProperty("t", ptype);
						dd.addProperty("h", tmp.get("h").getAsBoolean());
						Object o = rs.getObject(i);
						switch (ptype) {
						case "o":
							if (o == null || o.equals("")) {
								dd.addProperty("d", "");
							} else {
								dd.add("d", this.gson.fromJson(o.toString(), JsonObject.class));
							}
							break;
						default:
							dd.addProperty("d", o == null ? "" : o.toString());
							break;
						}
						rd.add(subvname + "." + md.getColumnLabel(i), dd);
					}
					// 添加"_行序号"字段
					JsonObject dd = new JsonObject();
					dd.addProperty("t", "t");
					dd.addProperty("h", false);
					// cnt gives the ResultSet branch the same 1-based numbering as j + 1 does in
					// the list branch.
					dd.addProperty("d", cnt++);
					rd.add(subvname + "._\u884c\u5e8f\u53f7", dd);
					jlist.add(rd);
				}
			}
			if (rs != null) {
				rs.close();
			}
			break;
		}
		return jlist;
	}

	/**
	 * Unlike the view rows, these objects carry no h flag, and with fields declared each row holds
	 * a single key for one field, all sharing the same number.
	 */
	private JsonArray getAutonumJsonarray(JdbcBase base, String subvname) throws Exception {
		JsonArray jlist = new JsonArray();
		String an = SysDao.getSysNumber(base, getId(), getContent(), base.getUser()).toString();
		// 添加逻辑，当定义有field时，每个字段值与自动生成一致
		if (this.jsonfields == null) {
			init();
		}
		if (this.jsonfields != null && this.jsonfields.size() > 0) {
			for(Object k:this.jsonfields.keySet()) {
				JsonObject rd = new JsonObject();
				JsonObject dd = new JsonObject();
				dd.addProperty("t", "t");
				dd.addProperty("d", an);
				rd.add(subvname + "." + k.toString(), dd);
				jlist.add(rd);
			}
		} else {
			JsonObject rd = new JsonObject();
			JsonObject dd = new JsonObject();
			dd.addProperty("t", "t");
			dd.addProperty("d", an);
			rd.add(subvname + ".\u81ea\u52a8\u7f16\u53f7", dd);
			jlist.add(rd);
		}
		return jlist;
	}

	/**
	 * Same range rules as getNumlistArray, but each row is an object with one key, built from
	 * subvname plus an escaped column name, whose value has t = "d".
	 */
	private JsonArray getNumlistJsonarray(JsonArray params, String subvname,String param) throws Exception {
		if (subvname == null) {
			subvname = this.name;
		}
		int start = -1;
		int end = -1;
		if (params != null && params.size() > 0) {
			for (JsonElement o : params) {
				JsonObject fj = o.getAsJsonObject();
				String v = fj.get("d").getAsString().trim();
				if ("\u5f00\u59cb".equals(fj.get("name").getAsString().trim())) {
					start = Double.valueOf(v).intValue();
				} else if ("\u7ed3\u675f".equals(fj.get("name").getAsString().trim())) {
					end = Double.valueOf(v).intValue();
				}
			}
		}else {
			if(param!=null&&!param.equals("")) {
				JsonObject jp = this.gson.fromJson(param, JsonObject.class);
				if(jp!=null&&jp.size()>0) {
					for(Object o:jp.keySet()) {
						String fn = o.toString();
						String v = jp.getAsJsonObject(fn).get("d").getAsString();
						if ("\u5f00\u59cb".equals(fn)) {
							start = Double.valueOf(v).intValue();
						} else if ("\u7ed3\u675f".equals(fn)) {
							end = Double.valueOf(v).intValue();
						}
					}
				}
			}else {
				return null;
			}
		}
		JsonArray jlist = new JsonArray();
		if (start < end) {
			for (int i = start; i <= end; i++) {
				JsonObject rd = new JsonObject();
				JsonObject d = new JsonObject();
				d.addProperty("t", "d");
				d.addProperty("d", i);
				rd.add(subvname + ".\u5e8f\u53f7", d);
				jlist.add(rd);
			}
		} else if (start >= end) {
			for (int i = start; i >= end; i--) {
				JsonObject rd = new JsonObject();
				JsonObject d = new JsonObject();
				d.addProperty("t", "d");
				d.addProperty("d", i);
				rd.add(subvname + ".\u5e8f\u53f7", d);
				jlist.add(rd);
			}
		}
		return jlist;
	}

	/**
	 * 根据DBID获取，视图、webapi、服务端程序的查询结果,返回ResultSet
	 * 
	 * @param base
	 * @param params
	 * @param limit  如果小于0:不限制，返回全部
	 * @return
	 * @throws Exception
	 */
	public ResultSet getResultSet(Connection conn, JdbcBase base, JsonArray params, int limit,User user) throws Exception {

		// Placeholders are inlined by the three-argument preStatement, so no values are bound and
		// ps stays empty.
		String sql = parseSqlStatement();
		sql = preStatement(sql, params, base);

		// 临时
		Object[] ps = new Object[] {};
		Outdb outdb = base.getOutdb(this.dbid);
		return outdb.QueryRS(conn,sql, ps, limit);
	}
	
	/**
	 * 根据DBID获取，视图、webapi、服务端程序、返回对象的值为数组,返回List
	 * 参数以预处理语句的方式传入
	 * @param base
	 * @param params
	 * @param limit  如果小于0:不限制，返回全部
	 * @return 
	 * @throws Exception
	 */
	public List getDataList_New(JdbcBase base, JsonArray params, int limit,User user) throws Exception {
		// The only list path that binds values: the four-argument preStatement turns unquoted
		// placeholders into ? and collects their typed values in order of appearance.
		if(this.type.equals("numlist")) {
			return getNumlistJsonarray(params);
		}
		String sql = parseSqlStatement();
		ArrayList<Object> pas= new ArrayList<>();
		sql = preStatement(sql, params, base,pas);
		int size = pas.size();
		Object[] ps = new Object[size];
		for(int i = 0;i < size;i++) {
			ps[i] = pas.get(i);
		}
		Outdb outdb = base.getOutdb(this.dbid);
		return outdb.query(base, sql, ps, limit, params);
	}
	
	/**
	 * 根据DBID获取，视图、webapi、服务端程序、返回对象的值为数组,返回List
	 * @param base
	 * @param params
	 * @param limit  如果小于0:不限制，返回全部
	 * @return
	 * @throws Exception
	 */
	public List getDataList(JdbcBase base, JsonArray params, int limit,User user) throws Exception {
		// Like getDataList_New, except that values are written into the SQL text and nothing is
		// bound.
		if(this.type.equals("numlist")) {
			return getNumlistJsonarray(params);
		}
		
		String sql = parseSqlStatement();
		sql = preStatement(sql, params, base);

		// 临时
		Object[] ps = new Object[] {};
		Outdb outdb = base.getOutdb(this.dbid);
		return outdb.query(base, sql, ps, limit, params);
	}
	
	/**
	 * Builds maps holding a single escaped key with the integer. Unlike the other range builders
	 * it has no param fallback and returns null when params is null or empty.
	 */
	public List getNumlistJsonarray(JsonArray params) throws Exception {
		
		int start = -1;
		int end = -1;
		if (params != null && params.size() > 0) {
			for (JsonElement o : params) {
				JsonObject fj = o.getAsJsonObject();
				String v = fj.get("d").getAsString().trim();
				if ("\u5f00\u59cb".equals(fj.get("name").getAsString().trim())) {
					start = Double.valueOf(v).intValue();
				} else if ("\u7ed3\u675f".equals(fj.get("name").getAsString().trim())) {
					end = Double.valueOf(v).intValue();
				}
			}

			List jlist = new ArrayList();
			if (start < end) {
				for (int i = start; i <= end; i++) {
					Map rowData = new HashMap<String,Object>();
					rowData.put("\u5e8f\u53f7", i);
					jlist.add(rowData);
				}
			} else if (start >= end) {
				for (int i = start; i >= end; i--) {
					Map rowData = new HashMap<String,Object>();
					rowData.put("\u5e8f\u53f7", i);
					jlist.add(rowData);
				}
			}
			return jlist;
		}
		return null;
	}

	/**
	 * True when any permission for this view's name has exactly the given operation type and role
	 * name; for example optname "read" with rolename "guest" needs an entry with both.
	 */
	public boolean haveAnyonePermit(JdbcBase base, String optname, String rolename) throws Exception {
		if (anyonepermits == null) {
			anyonepermits = PermiDao.findOptsByObj(base, this.name);
			if (anyonepermits == null) {
				return false;
			}
		}

		return anyonepermits.stream()
				.anyMatch(op -> op.getOptype().equals(optname) && op.getRolename().equals(rolename));
	}

	/**
	 * 获取字段中定义的合并字段
	 * @return
	 */
	public String getEquMergeFields() {
		return this.equmergefields;
	}

	public void setRestype(String restype) {
		this.restype = restype;
	}

	/**
	 * 获取restful 类型
	 */
	public String getRestype() {
		return restype;
	}
	
	public JsonArray getJdirs() {
		return this.jdirs;
	}
	
	public String getWebiplisttext() {
		return this.webiplisttext;
	}

	public JsonObject getJsonfields() {
		return jsonfields;
	}
	
	public JsonObject getJsoncontent() {
		return this.jsoncontent;
	}

	/**
	 * 获取SQL的LIMIT设置
	 * 
	 * @return
	 */
	public int getLimit() {
		// Falls back to 200 rows when content declares no limit.
		if (this.jsoncontent.has("limit")) {
			return this.jsoncontent.get("limit").getAsInt();
		}
		return 200;
	}
	
	/**
	 * 获取参数
	 * 
	 * @return
	 */
	public JsonArray getParams() {
		// Parses content only when jsoncontent is still null; returns null when content is not a
		// JSON object or has no params.
		if (this.jsoncontent == null) {
			this.jsoncontent = gson.fromJson(this.content, JsonObject.class);
		}

		// json转换成功
		if (this.jsoncontent != null && this.jsoncontent.has("params")) {
			return this.jsoncontent.getAsJsonArray("params");
		}
		return null;
	}

	/**
	 * 解析SQL语句
	 * 
	 * @return
	 */
	private String parseSqlStatement() throws Exception {
		// A sel starting with "@@@" is used verbatim without its marker: sel "@@@with t as (...)
		// select a" and sql "from t" give "with t as (...) select a from t". Otherwise "select
		// a,b" plus " from x" is built.
		String sel = this.jsoncontent.get("sel").getAsString().trim();
		String sql = null;
		if(sel.startsWith("@@@")) {
			sel = sel.substring(3);
			sql = "" + sel + " " + this.jsoncontent.get("sql").getAsString();
		}else {
			sql = "select " + sel + " " + this.jsoncontent.get("sql").getAsString();
		}
		// 禁止删除命令
		if (sql.matches("[\\s\\S]*(?i)delete[\\s\\S]*")) {
			throw new Exception("\u4e0d\u652f\u6301\u6b64\u79cd\u547d\u4ee4\u8bed\u53e5\uff01");
		}
		return sql;
	}

	/**
	 * 转换语句,带ArrayList
	 * 
	 * @param sql
	 * @param params
	 * @param base
	 * @return
	 */
	private String preStatement(String sql, JsonArray params, JdbcBase base, ArrayList<Object> pas) throws Exception {
		// 替换系统变量的值
		sql = SysDao.setSysVarVals(sql, base.getUser(), base);
		// System variables are replaced even when no params are given, and then the text is
		// returned.
		if (params == null || params.size() < 1) {
			return sql;
		}
		Matcher m = parampattern.matcher(sql);
		// After each replacement the matcher is rebuilt on the new text, and start moves past what
		// was inserted so the same spot is not matched again. A placeholder must follow a
		// delimiter character, so one at offset 0 is never found.
		for (int start = 0; start < sql.length() && m.find(start); m = parampattern.matcher(sql)) {
			start = m.start();
			// The offset 4 skips the leading delimiter, the two-character escaped prefix and the
			// dot, leaving only the parameter name.
			String pname = sql.substring(m.start() + 4, m.end());
			String fst = sql.substring(m.start(), m.start()+1);
			// The placeholder counts as inside a string when the delimiter before it is a double
			// quote, percent sign, question mark or single quote.
			Matcher cm = conpattern.matcher(fst);
			boolean have = false;
			for (JsonElement o : params) {
				JsonObject fj = o.getAsJsonObject();
				if (!pname.equals(fj.get("name").getAsString().trim())) {
					continue;
				}
				have = true;
				String p;
				// pfd takes precedence over d when both are present.
				if (fj.has("pfd")) {
					p = fj.get("pfd").getAsString().trim();
				} else {
					p = fj.get("d").getAsString().trim();
				}
				// 替换系统变量的值
				String v = SysDao.setSysVarVals(p, base.getUser(), base);
				// 值为undefined时置空
				try {
					if (v.equals("undefined")) {
						v = "";
					} else if (!v.equals("")) {
						// 如果值是一个表达式，可进行解析,计算为一个值
						// 脚本表达式的运算
						v = (String) this.scriptEngine().eval(v);
					}
				} catch (Exception ex) {
				}
				// In a string context the escaped value is written into the text directly and is
				// not bound.
				if (cm.find()) {
					// 出现在单引号、双引号、百分号、问号里面做为字符串参数
					String sv = sqlText(v);
					sql = sql.substring(0, m.start()+1) + sv + sql.substring(m.end());
					start += (sv!=null?sv.length():1);
				} else {
					String ptype = fj.get("t").getAsString();
					switch (ptype) {
					// For the two numeric types: "" binds null, "3" binds Integer 3, and "3.5" or
					// "3000000000" (above Integer.MAX_VALUE) bind a Double. Text that is not a
					// number makes parseDouble throw.
					case "\u6570\u503c":
					case "\u987a\u5e8f\u53f7":
						if (v == null || v.equals("")) {
							pas.add(null);
						} else if (v.contains(".") || !(Double.parseDouble(v) <= Integer.MAX_VALUE)) {
							pas.add(Double.valueOf(v));
						}else {
							pas.add(Integer.valueOf(v));
						}
						break;
					case "\u662f\u5426":
						if (v != null) {
							// Boolean.valueOf gives true only for "true" in any case; every other
							// text binds false.
							pas.add(Boolean.valueOf(v));
						} else {
							pas.add(v);
						}
						break;
					default:
						pas.add(v);
						break;
					}
					// 实际执行需要预处理语句,且"%xxx%"这个位置也要填充进去
					// 但还得通过这个标识符特殊处理
					sql = sql.substring(0, m.start()+1) + "?" + sql.substring(m.end());
					start ++;
				}
				break;
			}
			// A placeholder whose name matches no entry in params stops the whole build with an
			// exception.
			if (!have) {
				throw new Exception(" \u4e0d\u80fd\u5339\u914d\u7684\u53c2\u6570\uff1a" + pname);
			}
		}

		return sql;
	}

	
	/**
	 * 转换语句，不用带ArrayList
	 * 
	 * @param sql
	 * @param params
	 * @param base
	 * @return
	 */
	private String preStatement(String sql, JsonArray params, JdbcBase base) throws Exception {
		// 替换系统变量的值
		sql = SysDao.setSysVarVals(sql, base.getUser(), base);
		if (params == null || params.size() < 1) {
			return sql;
		}
		Matcher m = parampattern.matcher(sql);
		for (int start = 0; start < sql.length() && m.find(start); m = parampattern.matcher(sql)) {
			start = m.start();
			String pname = sql.substring(m.start() + 4, m.end());
			String fst = sql.substring(m.start(),m.start()+1);
			Matcher cm = conpattern.matcher(fst);
			
			boolean have = false;
			for (JsonElement o : params) {
				JsonObject fj = o.getAsJsonObject();
				if (!pname.equals(fj.get("name").getAsString().trim())) {
					continue;
				}
				have = true;
				String p;
				if (fj.has("pfd")) {
					p = fj.get("pfd").getAsString().trim();
				} else {
					p = fj.get("d").getAsString().trim();
				}
				// 替换系统变量的值
				String v = SysDao.setSysVarVals(p, base.getUser(), base);
				try {
					if (v.equals("undefined")) {
						v = "";
					} else if (!v.equals("")) {
						// 如果值是一个表达式，可进行解析,计算为一个值
						// 脚本表达式的运算
						v = (String) this.scriptEngine().eval(v);
					}
				} catch (Exception ex) {
				}
								
				// 请求传进来的参数，如果是字符型，是不带引号的
				String ptype = fj.get("t").getAsString();
				boolean quoted = cm.find();
				// Unquoted text values, and empty numeric or yes/no values, are escaped and
				// wrapped in single quotes. Quoted ones are only escaped. Unquoted non-empty
				// numeric or yes/no values are inlined as they are.
				if ((!ptype.equals("\u6570\u503c") && !ptype.equals("\u662f\u5426") || v == null || v.equals("")) && !quoted) {
					v = "'" + sqlText(v) + "'";
				} else if (quoted) {
					v = sqlText(v);
				} else if (!v.matches("(?is)(?!.*(--|/\\*))(true|false|null|[\\d\\s.,+\\-*/()e])*")) {
					throw new NumberFormatException(v);
				}
				// 实际执行需要预处理语句,且"%xxx%"这个位置也要填充进去
				// 但还得通过这个标识符特殊处理
				sql = sql.substring(0, m.start()+1) + v + sql.substring(m.end());
				start +=(v!=null?v.length():1);
				break;
			}
			if (!have) {
				throw new Exception(" \u4e0d\u80fd\u5339\u914d\u7684\u53c2\u6570\uff1a" + pname);
			}
		}

		return sql;
	}

	// 参数值来自请求，只做表达式计算：不开放Java，并去掉退出、加载和取引擎的全局函数；第一次计算时才建引擎
	private ScriptEngine scriptEngine() throws ScriptException {
		// Built once per instance and reused, so global names defined by one evaluation are still
		// there for later ones on this view.
		if (scriptEngine == null) {
			// --no-java and a class filter that rejects every class keep scripts from reaching
			// Java classes.
			ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine(new String[] {"--no-java"}, null, c -> false);
			engine.eval("delete __noSuchProperty__; delete exit; delete quit; delete load; delete loadWithNewGlobal;");
			scriptEngine = engine;
		}
		return scriptEngine;
	}

	// 字符串常量转义(单引号或双引号内)
	private static String sqlText(String s) {
		// Backslashes are doubled first so the escapes added next are not doubled again; it's
		// becomes it\'s.
		return s == null ? null : s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
	}

	/**
	 * 将定义中有而参数表中没有的参数补齐
	 * 
	 * @param jpa
	 */
	public void appendParam(JsonArray jpa) {
		// Adds to jpa every declared param whose name it lacks, with the declared t and an empty
		// d. For declared a and b and jpa holding only a, an entry {name: b, t: b's type, d: ""}
		// is appended.
		JsonObject jo = this.getJsoncontent();
		if (jo == null || !jo.has("params") || jpa == null) {
			return;
		}
		JsonArray ja = jo.getAsJsonArray("params");
		if (ja == null || ja.size() < 1) {
			return;
		}

		for (JsonElement o : ja) {
			boolean have = false;
			JsonObject joo = o.getAsJsonObject();
			// Matching is by exact name with no trimming, while preStatement compares trimmed
			// names.
			String pname = joo.get("name").getAsString();
			if (jpa.size() > 0) {
				for (JsonElement ooo : jpa) {
					JsonObject jooo = ooo.getAsJsonObject();
					if (jooo.get("name").getAsString().equals(pname)) {
						have = true;
						break;
					}
				}
			}
			if (!have) {
				JsonObject nj = gson.fromJson("{}", JsonObject.class);
				nj.addProperty("name", pname);
				nj.add("t", joo.get("t"));
				nj.addProperty("d", "");
				jpa.add(nj);
			}
		}
	}

	public String getDbid() {
		return dbid;
	}

	public void setDbid(String dbid) {
		this.dbid = dbid;
	}

	/**
	 * @return the updatename
	 */
	public String getUpdatename() {
		return updatename;
	}

	/**
	 * @param updatename the updatename to set
	 */
	public void setUpdatename(String updatename) {
		this.updatename = updatename;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the state
	 */
	public String getState() {
		return state;
	}

	/**
	 * @param state the state to set
	 */
	public void setState(String state) {
		this.state = state;
	}

	/**
	 * @return the updatetime
	 */
	public Date getUpdatetime() {
		return updatetime;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreatename() {
		return createname;
	}

	public void setCreatename(String createname) {
		this.createname = createname;
	}

	public Date getCreatetime() {
		return createtime;
	}

	// read back from the row, so that GEViewDao.update keeps the stored createtime
	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
	
	/**
	 * Returns "" for a missing or JSON-null entry and the JSON text for an object. Other values go
	 * through getAsString, which throws for arrays that do not hold exactly one element.
	 */
	private String getJsonElementString(JsonObject jo,String key) {
		JsonElement je = jo.get(key);
		if(je==null||je.isJsonNull()) {
			return "";
		}else if(je.isJsonObject()) {
			return je.toString();
		}
		return jo.get(key).getAsString();
	}
}
