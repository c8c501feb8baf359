/*
 * Holds one node of a table tree (a table or a folder) whose JSON content string defines its
 * fields, toolbar buttons, float docks, display flags and events. init parses that content into
 * typed fields, a sorted Field list, permission maps, data-source key names and the child nodes.
 * Later calls read those parsed values. The script builders rewrite "本单." field references into
 * JavaScript over row data, parseSqlFields rewrites them into SQL column names, and
 * getDirToolButtons renders HTML buttons filtered by permission and role. addFieldContent and the
 * float-dock initialisers edit the content or floatdocks in place. Most getters only return
 * meaningful values after init has run on non-empty content.
 */
package dordevio.getable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import dordevio.dao.CountDao;
import dordevio.dao.GETabletreeDao;
import dordevio.dao.GEViewDao;
import dordevio.dao.PermiDao;
import dordevio.dao.SvnDao;
import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.db.Outdb;
import dordevio.oa.Count;
import dordevio.oa.Permi;
import dordevio.oa.User;
import dordevio.tool.EncryUtil;
import dordevio.tool.RegExp;

public class GETabletree implements Serializable {
	private String id;	//主键
	private String dbid;//数据库ID
	private String name;//表名称 
	private String content;//GET表内容
	private String createname;
	private Date createtime;
	private Date updatetime;
	private String dbtname;//对应数据库表名
	private String type;//树类型（如表、文件夹）
	private String state;//表的状态（使用中、删除、历史）
	private String parentid; //父节点主键
	private int porder; //显示顺序
	private String version; //版本号
	/**
	 * Filled by init in FieldComparator order, leaving out fields whose state is "删除". The lookup
	 * helpers below return null or empty results while it is null or empty.
	 */
	private List<Field> fields;//字段
	/**
	 * Per-user layout copies built lazily by getJustFields. They are cached once the list is
	 * non-empty.
	 */
	private List<Field> justfields;//字段（排版用）
	
	private String dbtype;
	/**
	 * Pidkey through dbname are copied from the resolved Outdb for dbtname at the end of init, and
	 * stay null until then.
	 */
	private String Pidkey;
	private String ParentIdkey;
	private String PidkeyType;
	private String Idkey;
	private String Idkeytype;
	private String dbname;
	
	private JsonArray jsortkeys;
	/**
	 * Maps "name.fieldName" to "dbtname.dbfname". For example, table name Orders, field Amount
	 * stored as amt and dbtname t_orders give "Orders.Amount" → "t_orders.amt".
	 */
	private Map fieldnamemap;//字段名映射
	/**
	 * init only ever sets this to true when some field has a non-empty list function; it never
	 * clears it first.
	 */
	private boolean haveListfunc = false; //是否有功能计算
	private boolean treeenable = false;//树表格形式 
	private String treeidField; //树ID字段（字段名，非字段真实名）  
	private String treeShowField; //树显示字段（字段名，非字段真实名）    
	private String treeparentIdField; //树父节点字段（字段名，非字段真实名）
	private int treeColumn=0; //树显示列顺序
	private String treeGroupField; //树分组字段（字段名，非字段真实名）
	private JsonArray jbilldirs;//目录
	private JsonArray jbillreltables;//关联表
	/**
	 * Already rewritten to SQL column names by parseSqlFields. The content's pflockcond wins over
	 * lockcond, and the field keeps its previous value when neither key exists.
	 */
	private String lockcond;//内容锁定
	private String fashionid="";//皮肤id
	private boolean attachementenable = false;//是否允许附件
	/**
	 * Stored in bytes. The default is 100*1024 = 102400, and a content limit of "20" becomes
	 * 20*1024 = 20480.
	 */
	private int attachementlimit=100*1024;//附件大小限制（kb,读取时转化为byte）
	private boolean notdelattachement=false;//不允许删除附件
	private boolean notautonumattachement=false;//不自动排序附件
	
	private boolean anonymouspermitenable = false;//匿名授权有效
	private String anonymoustokenviewid=null;//匿名授权令牌
	private double anonymousdelay=300;//匿名授权延时(s)
	
	private JsonObject jchange=null;//change触发事件
	private JsonObject jloadfuncs=null;//load触发事件
	private JsonObject jsavefuncs=null;//save触发事件
	private JsonObject floatdocks=null;//显示项
	/**
	 * Key of the dock holding the attachment entry. initAttachementFloatDock updates it when it
	 * finds that entry in some dock.
	 */
	private String attFloatId="mainbill";//附件所在窗口
	/**
	 * A JavaScript-style array literal of quoted column names, for example ['amt','qty'], rebuilt
	 * by init from fields with equal-merge enabled.
	 */
	private String equmergefields="[]";//同类合并单元格字段
	
	private String geticon="";//程序图标
	private boolean roworderable=false;//是否可手动排序
	/**
	 * Overridden only when the property block has searchlimit; an explicit JSON null there yields
	 * -1.
	 */
	private int dirSqllimit=500;//目录查询限制
	private boolean importable=false;//可导入
	private boolean nopageable=false;//不分页
	private boolean searchable=false;  //高级查询 
	private boolean htmlescape=false; //是否显示html转义
	private boolean nonav=false; //不显示导航条 	
	private boolean crossview=false;  //交叉显示 
	private boolean calendarview=false;  //日历显示 
	private boolean navnew=false; //显示新增（仅对有导航条有效） 
	private boolean nodisptools=false; //不显示工具条 
	private boolean alonedisp=false;  //子单独显示，主子分开 
	private boolean updatenolog=false; //修改不记录日志
	private boolean serverpage=false; //从服务器取页 
	private boolean searchintable=false; //是否表内查询  
	/**
	 * Overridden only when searchkeylimit is present; an explicit JSON null there yields 50.
	 */
	private int searchkeylimit=100;//模糊查询限制 
	private String billcss=""; //主单独定义样式
	private String billscript=""; //主单独定义脚本 
	private String dircss=""; //目录独定义样式
	private String dirscript=""; //目录独定义脚本 
	private JsonArray jbillrowstyles; //字段行样式
	/**
	 * Nodes whose parent id is this node's id, reloaded at the end of every init.
	 */
	private List<GETabletree> subgets=null;
	
	
	/**
	 * Permission type → Permi. It is built only for a non-null user, so it stays null for
	 * anonymous callers.
	 */
	private Map permitmap; //权限（操作类型→权限）
	/**
	 * Permission type → content of the strategy record linked to that permission, or "" when none
	 * was found.
	 */
	private Map firststrategymap;//首个策略内容（按操作类型）
	/**
	 * Permissions granted on this table to roles rather than to a single user, loaded once by
	 * haveAnyonePermit.
	 */
	private List<Permi> anyonepermits; //针对全体成员的权限
	
	/**
	 * Resolved from dbid by init or lazily by getOutdb.
	 */
	private Outdb outdb;//数据来源
	/**
	 * One Gson instance used for every parse and serialisation in this object.
	 */
	private final Gson gson = new Gson();
	private String biastitle=""; //显示标题（为空时用表名）
	private String subheight=""; //子显示区高度
	private String dirheight=""; //目录区高度
	private String dirrefresh=""; //目录配置刷新
	private String diroptimode="";//目录操作模式

	public GETabletree(String id,String dbid,String name,
			String content,String createname,int porder, 
			String version,Date updatetime,Date createtime,
            String dbtname,String type,String state,
            String parentid) {
		// Copies the stored columns only; content is not parsed until init runs.
		this.id = id;
		this.dbid = dbid;
		this.name = name;
		this.content = content;
		this.createname = createname;
		this.porder = porder;
		this.dbtname = dbtname;
		this.state = state;
		this.version = version;
		this.createtime = createtime;
		this.updatetime = updatetime;
		this.type = type;
		this.parentid = parentid;
	}
	public GETabletree(){
	}
	@Override
	public String toString() {
		return "GETabletree [id=" + id + ", "
				+ "name=" + name + ", "
				+ "content=" + content + ", "
				+ "state=" + state + ", "
				+ "dbtname=" + dbtname + ", "
				+ "createname=" + createname + ", "
				+ "createtime=" + createtime + ","
				+ "updatetime=" + updatetime + ", type=" + type + ", parentid=" + parentid + ", porder=" + porder + "]";
	}
	/**
	 * 初始化表单属性
	 * @param base
	 * @param user
	 * @throws Exception
	 */
	public void init(JdbcBase base,User user,String opname) throws Exception{
		// The existing list object is cleared and refilled rather than replaced, so a caller
		// holding the list from getFields sees the new contents.
		if(fields!=null) fields.clear();
		else fields = new ArrayList<Field>();
		// With null or empty content nothing below runs. fields stays empty and every parsed
		// value, outdb and subgets included, keeps its previous or default value.
		if(content != null && !content.equals("")){
			JsonObject jo = (JsonObject)gson.fromJson(content, JsonObject.class);
			if(jo.has("fields")){
				JsonObject fjos = jo.getAsJsonObject("fields");
				if(fjos.size()>0){
					// The TreeSet orders fields with FieldComparator; a field that the comparator
					// reports equal to one already added is dropped.
					TreeSet<Field> ts = new TreeSet<Field>(new FieldComparator());
					for(Object o:fjos.keySet()){
						JsonObject fj = (JsonObject)gson.fromJson(fjos.get(o.toString()),JsonObject.class);
						boolean hstate=fj.has("state");
						String statestr = getJsonElementString(fj,"state","");
						// A field is skipped only when it has an explicit state of "删除"; a missing
						// state reads as "" and is kept.
						if(hstate && statestr.equals("删除")) continue;
						String dtspid = getJsonElementString(fj,"dataspeciid", "") ;
						// An empty dataspeciid skips the lookup, and the view type and content
						// passed below then become "".
						GEView gev = dtspid.equals("")?null:GEViewDao.findNoInit(base,dtspid);
						String fcontent = getJsonElementString(fj,"content", "");
						Field fld = new Field(o.toString(),statestr,
								getJsonElementBoolean(fj,"readonly"),
								getJsonElementBoolean(fj,"notnull"),
								getJsonElementString(fj,"dbfname",""),
								getJsonElementString(fj,"type", ""), 
								getJsonElementString(fj,"dataspeci", ""), 
								dtspid, 
								getJsonElementInt(fj,"porder", 0),
								null, 
								fcontent,
								(gev!=null?gev.getType():""),
								(gev!=null?gev.getContent():""),
								getJsonElementString(fj,"default", null),
								"",
								getJsonElementString(fj,"fieldwidth", ""), 
								getJsonElementString(fj,"lockcond", ""),
								getJsonElementString(fj,"pflockcond", getJsonElementString(fj,"lockcond", "")),
								getJsonElementString(fj,"viewselmodal", ""), 
								getJsonElementString(fj,"fieldtitle", ""),
								getJsonElementBoolean(fj,"dirhide"),
								null);
						// Content is analysed before the field enters the set, so derived values
						// such as the list function read below are ready.
						fld.AnalyContent();
						ts.add(fld);
					}
					Iterator<Field> i = ts.iterator();
					while(i.hasNext()){
						Field f = i.next();
						fields.add(f);
						if(!f.getListfunc().equals("")) haveListfunc=true;
					}
                }
			}
			// The string is rebuilt from "[" each time, with a comma before every entry except the
			// first.
			equmergefields = "[";
			fieldnamemap = new HashMap();
			fields.forEach(f->{
				fieldnamemap.put(name+"."+f.getName(),dbtname+"."+f.getDbfname());
				if(f.isEquMerge()){ 
					if(!equmergefields.equals("[")) equmergefields=equmergefields+",";
					equmergefields=equmergefields+"'"+f.getDbfname()+"'";
				}
			});
			equmergefields = equmergefields+"]";
			// Runs after the fields are parsed and adds nothing when user is null.
			initPermitmap(base,user); 
			jsortkeys = jo.has("sortkeys")?jo.getAsJsonArray("sortkeys"):null;
			if(jo.has("treegrid")){
				JsonObject fjos = jo.getAsJsonObject("treegrid");
				String tc = getJsonElementString(fjos,"treeColumn","");
				// An empty string is treated as 0 before getAsInt, which would otherwise throw on
				// it.
				treeColumn = tc.equals("")?0:getJsonElementInt(fjos,"treeColumn",0);
				treeShowField = getJsonElementString(fjos,"treeShowField","");
				treeenable = getJsonElementBoolean(fjos,"enable");
				treeidField = getJsonElementString(fjos,"idField","");
				treeparentIdField = getJsonElementString(fjos,"parentIdField","");				
				treeGroupField = getJsonElementString(fjos,"treeGroupField","");				
			}
			jbilldirs = jo.has("treedir")?jo.getAsJsonArray("treedir"):null;
			jbillreltables = jo.has("reltables")?jo.getAsJsonArray("reltables"):null;
			jbillrowstyles = jo.has("rowstyle")?jo.getAsJsonArray("rowstyle"):null;
			// Both variants go through parseSqlFields, so fields must already be loaded above for
			// names to resolve.
			if(jo.has("pflockcond")) lockcond=parseSqlFields(getJsonElementString(jo, "pflockcond", ""));
			else if(jo.has("lockcond")) lockcond=parseSqlFields(getJsonElementString(jo, "lockcond", ""));
			this.fashionid = getJsonElementString(jo,"fashionid","");
			if(jo.has("attachement")){
				JsonObject jatt = jo.getAsJsonObject("attachement");
				this.attachementenable = getJsonElementBoolean(jatt,"enable");
				notdelattachement = getJsonElementBoolean(jatt, "notdel");
				notautonumattachement = getJsonElementBoolean(jatt, "notautonum");
				if(jatt.has("limit")){
					String ll= getJsonElementString(jatt,"limit","");
					// The limit is in KB and is converted to bytes; a non-numeric text throws
					// NumberFormatException out of init.
					if(!ll.equals("")) attachementlimit = Integer.parseInt(ll)*1024;
				}
			}
			if(jo.has("anonymous")){
				JsonObject janony = jo.getAsJsonObject("anonymous");
				anonymouspermitenable=getJsonElementBoolean(janony, "enable");
				anonymoustokenviewid=getJsonElementString(janony, "tokenview", "");
				anonymousdelay=getJsonElementDouble(janony, "delay", 300);
			}
			if(jo.has("property")){
				JsonObject jp = jo.getAsJsonObject("property");
				// roworder is a nested object, and only its enable flag is read.
				roworderable = jp.has("roworder")?getJsonElementBoolean(jp.getAsJsonObject("roworder"), "enable"):false;
				if(jp.has("searchlimit")) dirSqllimit = getJsonElementInt(jp,"searchlimit",-1);
				if(jp.has("searchkeylimit")) searchkeylimit = getJsonElementInt(jp,"searchkeylimit",50);
				importable = getJsonElementBoolean(jp, "importable");
				nopageable = getJsonElementBoolean(jp, "nopageable");
				searchable = getJsonElementBoolean(jp, "searchable");
				htmlescape = getJsonElementBoolean(jp, "htmlescape");
				crossview = getJsonElementBoolean(jp, "crossview");
				calendarview = getJsonElementBoolean(jp, "calendarview");
				navnew = getJsonElementBoolean(jp, "navnew");
				nodisptools  = getJsonElementBoolean(jp, "nodisptools");
				searchintable = getJsonElementBoolean(jp, "searchintable");
				alonedisp = getJsonElementBoolean(jp, "alonedisp");
				nonav = getJsonElementBoolean(jp, "nonav");
				updatenolog = getJsonElementBoolean(jp, "nolog");
				serverpage = getJsonElementBoolean(jp, "serverpage");
				billcss = getJsonElementString(jp, "billcss", "");
				billscript = getJsonElementString(jp, "billscript", "");
				dircss = getJsonElementString(jp, "dircss", "");
				dirscript = getJsonElementString(jp, "dirscript", "");
				biastitle = getJsonElementString(jp, "biastitle", "");
				subheight = getJsonElementString(jp, "subheight", "");
				dirheight = getJsonElementString(jp, "dirheight", "");
				dirrefresh = getJsonElementString(jp, "dirrefresh", "");
			}
			jchange = jo.has("changeevents")?jo.getAsJsonObject("changeevents"):null;
			jloadfuncs = jo.has("loadfunc")?jo.getAsJsonObject("loadfunc"):null;
			jsavefuncs = jo.has("savefunc")?jo.getAsJsonObject("savefunc"):null;
			floatdocks = jo.has("floatdocks")?jo.getAsJsonObject("floatdocks"):null;
			geticon = getJsonElementString(jo,"geticon","");
			diroptimode = getJsonElementString(jo,"diroptimode","");
			// Every value above is already assigned when this throws, so a failed init leaves a
			// partly filled object.
			outdb = base.getOutdb(dbid);
			if(outdb==null) throw new Exception("【"+getName()+"】没有定义数据来源！");
			// Key names come from the data source's description of dbtname, so dbtname must be set
			// before init.
			this.Pidkey = outdb.getPidkey(dbtname);
			this.ParentIdkey = outdb.getAsParentIdkey(dbtname);
			this.PidkeyType = outdb.getPidType(dbtname);
			this.Idkey = outdb.getIdkey(dbtname);
			this.Idkeytype = outdb.getIdType(dbtname);
			this.dbtype = outdb.getType();
			this.dbname = outdb.getName();
			
			// The child list is replaced on every init that reaches this point.
			subgets = GETabletreeDao.getAllByParentid(base, id);
		}
	}
	/**
	 * Returns the default for a missing key or a JSON null. A nested object comes back as JSON
	 * text, which is how init hands a field's content object to Field as a string; other values go
	 * through getAsString.
	 */
	private String getJsonElementString(JsonObject jo,String key,String re){
		JsonElement je = jo.get(key);
		if(je!=null && !je.isJsonNull()){ 
			if(je.isJsonObject()) return gson.toJson(je);
			else return je.getAsString();
		}else return re;
	}
	/**
	 * A missing key or JSON null counts as false.
	 */
	private boolean getJsonElementBoolean(JsonObject jo,String key){
		JsonElement je = jo.get(key);
		if(je!=null && !je.isJsonNull()) return je.getAsBoolean();
		else return false;
	}
	/**
	 * The default applies only to a missing key or a JSON null; a non-numeric value makes getAsInt
	 * throw.
	 */
	private int getJsonElementInt(JsonObject jo,String key,int re){
		JsonElement je = jo.get(key);
		if(je!=null && !je.isJsonNull()) return je.getAsInt();
		else return re;
	}
	private double getJsonElementDouble(JsonObject jo,String key,double re){
		JsonElement je = jo.get(key);
		if(je!=null && !je.isJsonNull()) return je.getAsDouble();
		else return re;
	}

	public String getBiastitle(){
		// An empty display title falls back to the table name.
		return biastitle.equals("")?name:biastitle;
	}
	public String getSubheight(){
		return subheight;
	}
	public String getDirheight(){
		return dirheight;
	}
	public String getDirrefresh(){
		return dirrefresh;
	}
	public String getEquMergeFlds(){
		return equmergefields;
	}
	public String getTreeGroupField(){
		return treeGroupField;
	}
	public boolean isImportable(){
		return importable;
	}
	public boolean isNavigate(){
		// Inverse of the "nonav" property, so navigation shows unless that flag is set.
		return !nonav;
	}
	public boolean isUpdatelog(){
		// Inverse of the content's "nolog" property.
		return !updatenolog;
	}
	public boolean isServerpage(){
		return serverpage;
	}
	public boolean isNopageable(){
		return nopageable;
	}
	public boolean isSearchable(){
		return searchable;
	}
	public boolean isHtmlEscape(){
		return htmlescape;
	}
	public String getBillCss(){
		return billcss;
	}
	public String getBillscript(){
		return billscript;
	}
	public String getDirCss(){
		return dircss;
	}
	public String getDirscript(){
		return dirscript;
	}
	public boolean isCrossview(){
		return crossview;
	}
	public boolean isCalendarview(){
		return calendarview;
	}
	public String getViewType(){
		// Calendar view wins when both calendarview and crossview are set.
		return (isCalendarview()?"calendarview":(isCrossview()?"crossview":"normalview"));
	}
	public boolean isNavNew(){
		return navnew;
	}
	public boolean isNoDisptools(){
		return nodisptools;
	}
	public boolean isSearchInTable(){
		return searchintable;
	}
	public boolean isSubAlonedisp(){
		return alonedisp;
	}
	
	public boolean addDefaultFieldsContent(){
		// The seven system fields take porder 1001 to 1007. getMaxDefFieldporder ignores anything
		// of 1000 or more, so user field ordering is unaffected. The method returns true whatever
		// addFieldContent reports.
		addFieldContent(new Field("id","隐藏",true,false,"id","文本","","",1001,null,"","","",null,"","","","","","",true,null));
		addFieldContent(new Field("pid","隐藏",true,false,"pid","文本","","",1002,null,"","","",null,"","","","","","",true,null));
		addFieldContent(new Field("state","隐藏",true,false,"state","文本","","",1003,null,"","","",null,"","","","","","",true,null));
		addFieldContent(new Field("建立人","显示",true,false,"createname","文本","","",1004,null,"","","",null,"","","","","","",true,null));
		addFieldContent(new Field("建立日期","显示",true,false,"createtime","日期时间","","",1005,null,"","","",null,"","","","","","",true,null));
		addFieldContent(new Field("修改人","显示",true,false,"updatename","文本","","",1006,null,"","","",null,"","","","","","",true,null));
		addFieldContent(new Field("修改日期","显示",true,false,"updatetime","日期时间","","",1007,null,"","","",null,"","","","","","",true,null));
		return true;
	}
	public JsonObject getNewDefaultFieldsValue(JdbcBase base,User user){
		// Each value is wrapped as {"t":"t","d":value}. A null user is recorded under the
		// anyone-role name, and creation and update stamps share one instant.
		JsonObject jo = (JsonObject)gson.fromJson("{}", JsonObject.class);
		SimpleDateFormat format1 = base.getDateTimeFormat();
		long time =  System.currentTimeMillis();
		Date date = new Date(time);
		String uname=user==null?myString.anyoneRoleName():user.getName();
		jo.add("createname",gson.fromJson("{\"t\":\"t\",\"d\":\""+uname+"\"}", JsonObject.class));
		jo.add("createtime",gson.fromJson("{\"t\":\"t\",\"d\":\""+format1.format(date)+"\"}", JsonObject.class));
		jo.add("updatename",gson.fromJson("{\"t\":\"t\",\"d\":\""+uname+"\"}", JsonObject.class));
		jo.add("updatetime",gson.fromJson("{\"t\":\"t\",\"d\":\""+format1.format(date)+"\"}", JsonObject.class));
		return jo;
	}
	public JsonObject getEditDefaultFieldsValue(JdbcBase base,User user){
		// Same format as getNewDefaultFieldsValue, but only the update name and time are produced.
		JsonObject jo = (JsonObject)gson.fromJson("{}", JsonObject.class);
		SimpleDateFormat format1 = base.getDateTimeFormat();
		long time =  System.currentTimeMillis();
		Date date = new Date(time);
		String uname=user==null?myString.anyoneRoleName():user.getName();
		jo.add("updatename",gson.fromJson("{\"t\":\"t\",\"d\":\""+uname+"\"}", JsonObject.class));
		jo.add("updatetime",gson.fromJson("{\"t\":\"t\",\"d\":\""+format1.format(date)+"\"}", JsonObject.class));
		return jo;
	}
	/**
	 * 文档字段处理模块（一般是用Field来添加）
	 * @param field
	 * 
	 */
	public String addFieldContent(Field field) {//增加字段
		// Empty content is first seeded with fieldcounts 1, so the first added field leaves the
		// counter at 2.
		if(content==null || "".equals(content)) setContent("{\"fieldcounts\":1}");
		JsonObject jo = (JsonObject) gson.fromJson(content, JsonObject.class);//获取后台内容，包括字段
		int fct=1;
		// fct is a running add counter, not the number of fields present; a missing key counts as
		// 1.
		if(jo.has("fieldcounts")) fct=jo.get("fieldcounts").getAsInt();
		JsonObject fjos = (JsonObject)gson.fromJson("{}", JsonObject.class);//字段操作
		if(jo.has("fields")){
			fjos = jo.getAsJsonObject("fields");
			// Names are unique by display name. A duplicate returns the message and leaves content
			// as it was.
			if(fjos.has(field.getName())) return "字段名称重复了！";
		}
		JsonObject fjo = (JsonObject)gson.fromJson("{}", JsonObject.class);
		fjo.addProperty("dataspeci",field.getDataspeci());
		fjo.addProperty("dataspeciid",field.getDataspeciid());
		fjo.addProperty("type",field.getType());
		fjo.addProperty("dbfname",field.getDbfname());
		fjo.addProperty("state",field.getState());
		fjo.addProperty("readonly",field.isReadonly());
		fjo.addProperty("fieldtitle",field.getFieldtitle());
		fjo.addProperty("notnull",field.isNotnull());
		fjo.addProperty("dirhide",field.isDirhide());
		fjo.addProperty("porder",field.getPorder());
		fjo.addProperty("default",field.getDefaultval());
		fjo.addProperty("fieldwidth",field.getFieldwidth());
		fjo.addProperty("lockcond",field.getLockcond());
		fjo.addProperty("pflockcond",field.getPfLockcond());
		// The field's own content is stored as a nested object, which init later turns back into
		// text.
		fjo.add("content",(JsonObject)gson.fromJson(field.getJsonStr(), JsonObject.class));
		fjos.add(field.getName(), fjo);
		jo.add("fields", fjos);
		jo.addProperty("fieldcounts", fct+1);
		// Only the raw content changes. The parsed fields list and derived values show the new
		// field only after init runs again.
		setContent(jo.toString());
		return "ok"; 
	}
	/**
	 * Does nothing when a "mainbill" dock already exists. Otherwise it collects every field whose
	 * column name is not already placed as a "字段" entry in some dock. For example, fields a, b and
	 * c with a already in dock "side" give a new "mainbill" dock listing b and c. Each existing
	 * dock must have content.objs entries carrying oid and otype.
	 */
	public void initMainBillFloatDock(){
		if(floatdocks!=null && floatdocks.has("mainbill")) return;
		JsonArray mobjs = (JsonArray)gson.fromJson("[]",JsonArray.class);
		for(Field fld:fields){
			boolean have=false;
			if(floatdocks!=null && floatdocks.size()>0){
				for(Object fid:floatdocks.keySet()){
					JsonArray objs = floatdocks.getAsJsonObject(fid.toString()).getAsJsonObject("content").getAsJsonArray("objs");
					for(JsonElement obj:objs){
						JsonObject jo=obj.getAsJsonObject();
						if(jo.get("oid").getAsString().equals(fld.getDbfname()) && jo.get("otype").getAsString().equals("字段")){
							have=true;
							break;
						}
					}
					if(have) break;
				}
			}
			if(!have){
				JsonObject oo = (JsonObject)gson.fromJson("{}",JsonObject.class);
				oo.addProperty("oid",fld.getDbfname());
				oo.addProperty("oname",fld.getName());
				oo.addProperty("otype","字段");
				mobjs.add(oo);					
			}
		}
		// Created only after the scan, so the scan sees only previously configured docks.
		if(floatdocks==null){
			floatdocks = (JsonObject)gson.fromJson("{\"mainbill\":{\"content\":{}}}",JsonObject.class);
		}else{
			JsonObject o = (JsonObject)gson.fromJson("{\"content\":{}}",JsonObject.class);
			floatdocks.add("mainbill",o);
		}
		floatdocks.getAsJsonObject("mainbill").getAsJsonObject("content").add("objs",mobjs);
	}		
	/**
	 * Makes sure a "mainbill" dock with an objs array exists, then looks for the attachment entry
	 * ("att", "附件") in any dock. When it is found, attFloatId becomes that dock's key. Otherwise
	 * the entry is appended to mainbill and attFloatId keeps its value, "mainbill" by default.
	 */
	public void initAttachementFloatDock(){
		if(floatdocks==null){
			floatdocks = (JsonObject)gson.fromJson("{\"mainbill\":{\"content\":{\"objs\":[]}}}",JsonObject.class);
		}else if(!floatdocks.has("mainbill")){
			JsonObject o = (JsonObject)gson.fromJson("{\"content\":{\"objs\":[]}}",JsonObject.class);
			floatdocks.add("mainbill",o);
		}
		// mobjs is the live array inside floatdocks, so appending to it changes floatdocks
		// directly.
		JsonArray mobjs = floatdocks.getAsJsonObject("mainbill").getAsJsonObject("content").getAsJsonArray("objs");
		boolean have=false;
		// Every dock, "mainbill" included, is searched before the entry is appended to "mainbill".
		if(floatdocks.size()>0){
			for(Object fid:floatdocks.keySet()){
				JsonArray objs = floatdocks.getAsJsonObject(fid.toString()).getAsJsonObject("content").getAsJsonArray("objs");
				for(JsonElement obj:objs){
					JsonObject jo=obj.getAsJsonObject();
					if(jo.get("oid").getAsString().equals("att") && jo.get("otype").getAsString().equals("附件")){
						attFloatId=fid.toString();
						have=true;
						break;
					}
				}
				if(have) break;
			}
		}
		if(!have){
			JsonObject oo = (JsonObject)gson.fromJson("{}",JsonObject.class);
			oo.addProperty("oid","att");
			oo.addProperty("oname","附件资料");
			oo.addProperty("otype","附件");
			mobjs.add(oo);							
		}
	}
	/**
	 * Works like initMainBillFloatDock for child tables, keyed by child id with otype "子表". The
	 * parameter shadows the subgets field. Nothing changes when a "subbill" dock exists or the
	 * list is null or empty.
	 */
	public void initSubBillFloatDock(List<GETabletree> subgets){
		if(floatdocks!=null && floatdocks.has("subbill")) return;
		if(subgets==null || subgets.size()<1) return;
		JsonArray sobjs = (JsonArray)gson.fromJson("[]",JsonArray.class);
		for(GETabletree subget:subgets){
			boolean have=false;
			if(floatdocks!=null && floatdocks.size()>0){
				for(Object fid:floatdocks.keySet()){
					JsonArray objs = floatdocks.getAsJsonObject(fid.toString()).getAsJsonObject("content").getAsJsonArray("objs");
					for(JsonElement obj:objs){
						JsonObject jo=obj.getAsJsonObject();
						if(jo.get("oid").getAsString().equals(subget.getId()) && jo.get("otype").getAsString().equals("子表")){
							have=true;
							break;
						}
					}
					if(have) break;
				}
			}
			if(!have){
				JsonObject oo = (JsonObject)gson.fromJson("{}",JsonObject.class);
				oo.addProperty("oid",subget.getId());
				oo.addProperty("oname",subget.getName());
				oo.addProperty("otype","子表");
				sobjs.add(oo);					
			}
		}
		if(floatdocks==null){
			floatdocks = (JsonObject)gson.fromJson("{\"subbill\":{\"content\":{\"objs\":[]}}}",JsonObject.class);
		}else{
			JsonObject o = (JsonObject)gson.fromJson("{\"content\":{\"objs\":[]}}",JsonObject.class);
			floatdocks.add("subbill",o);
		}
		floatdocks.getAsJsonObject("subbill").getAsJsonObject("content").add("objs",sobjs);
	}
	/**
	 * 获取工具条按钮代码
	 * @return
	 * @throws Exception 
	 */
	public String getDirToolButtons(JdbcBase base,User user) throws Exception{
		StringBuilder html = new StringBuilder("");
		// Null when init ran without a user, which only matters for the user branch below.
		Map pm = getPermitmap();
		JsonObject jo = (JsonObject)gson.fromJson(getContent(), JsonObject.class);
		if(jo.has("toolbtns")){
			JsonObject fjos = jo.getAsJsonObject("toolbtns");
			if(fjos.size()>0){
				// Buttons are ordered by their "order" value through lightweight Field objects.
				// The button key is read back through getJsonStr in the loop below.
				TreeSet<Field> ts = new TreeSet<Field>(new FieldComparator());
				for(Object o:fjos.keySet()){
					JsonObject fj = fjos.getAsJsonObject(o.toString());
					// Only buttons grouped as billdir or billanddir belong to the directory
					// toolbar.
					if(fj.has("group") && (fj.get("group").getAsString().equals("billdir") || fj.get("group").getAsString().equals("billanddir"))){
						ts.add(new Field(o.toString(),fj.get("order").getAsInt()));
					}
				} 
				Iterator<Field> it = ts.iterator();
				while(it.hasNext()){
					Field f = it.next();
					Object o = f.getJsonStr();
					JsonObject fj = fjos.getAsJsonObject(o.toString());
					boolean isshow = true;
					// Any button with a non-empty showcond or pfshowcond is left out here
					// entirely, before permissions are checked.
					if((fj.has("pfshowcond") && !fj.get("pfshowcond").getAsString().equals("")) || (fj.has("showcond") && !fj.get("showcond").getAsString().equals(""))) continue;
					if(isshow && fj.has("permit")){
						String op = fj.get("permit").getAsString();
						// With no user the permit check passes. Otherwise the permit must be held
						// in pm or be empty. For example, permit "edit" shows only when pm has the
						// key "edit".
						isshow= isshow && (user==null || (pm!=null && (pm.containsKey(op) || op.equals(""))));
					}
					if(isshow && fj.has("roles")){
						JsonArray ja = fj.get("roles").getAsJsonArray();
						if(ja!=null && ja.size()>0){
							boolean have=false;
							for(JsonElement role:ja){
								// An anonymous caller matches only a role equal to the anyone-role
								// name; a logged-in user is checked role by role.
								if(user==null && role.getAsString().equals(myString.anyoneRoleName())){ 
									have=true;
									break;
								}
								if(user!=null && user.haveRole(base,role.getAsString())){
									have=true;
									break;
								}
							}
							isshow= isshow && have;
						}
					}
					// A button without "show" is shown; otherwise show must be exactly 1.
					if(isshow && (!fj.has("show") || fj.get("show").getAsInt()==1)){
						String title = "";
						if(fj.has("title")) title=fj.get("title").getAsString();
						String menugroup = fj.has("menugroup")?fj.get("menugroup").getAsString():"";
						String confirm = fj.has("confirm")?fj.get("confirm").getAsString():"false";
						// type selects the button's CSS suffix, and icon and text are required
						// keys. The onclick passes the button key and this table's id to
						// execdirbtn.
						html.append("<button type='button' class='mydirbtn btn btn-xs btn").append(o.toString()).append(" btn-").append(fj.get("type").getAsString()).append("' onclick=\"execdirbtn('toolbtn',this,'").append(o.toString()).append("','").append(getId()).append("');\"").append(title.equals("")?"":" title='"+title+"' ").append(" data-menugroup='").append(menugroup).append("' data-text='").append(fj.get("text").getAsString()).append("' data-confirm='").append(confirm).append("'>").append("<span class='glyphicon ").append(fj.get("icon").getAsString()).append("'></span> ").append(fj.get("text").getAsString()).append("</button>");
					}
				}
			}
		}
		return html.toString();
	}
	/**
	 * Emits one function named mainfieldstyle plus the column name for each field that has style
	 * rules. Rules are tested in order, pfexp preferred over exp, and the first true one returns
	 * its colours and class; otherwise an empty object is returned.
	 */
	public String getMainFieldStyleScript(JdbcBase base) throws Exception{
		StringBuilder script = new StringBuilder("");
		for(Field fld:fields){
			JsonArray jrs = fld.getJstyles();
			if(jrs!=null && jrs.size()>0){
				script.append("function mainfieldstyle").append(fld.getDbfname()).append("(){");
				script.append("var fs={};");
				for(JsonElement jr:jrs) {
					JsonObject jo = jr.getAsJsonObject();
					script.append("if(tryEval(subMainDatas(\"").append(RegExp.subScriptsCond(jo.has("pfexp")?jo.get("pfexp").getAsString():jo.get("exp").getAsString())).append("\"))){fs.css={};fs.css.color='").append(jo.get("fontclr").getAsString()).append("';fs.css.backgroundColor='").append(jo.get("backclr").getAsString()).append("'; fs.sclass='").append(jo.get("sclass").getAsString()).append("';return fs;}");
				}
				script.append("return fs;");
				script.append("}");
			}
		}
		return script.toString();
	}
	public String getRowStyleScript(JdbcBase base,String funcname) throws Exception{
		StringBuilder script = new StringBuilder("");
		// The generated function takes (row, i). The first matching rule sets font and background
		// colour and returns, and with no match it returns an empty css.
		script.append("function ").append(funcname).append("(row, i){");
		script.append("var style = {};style.css={};");
		JsonArray jrs = getJbillrowstyles();
		if(jrs!=null && jrs.size()>0){
			for(JsonElement jr:jrs) {
				JsonObject jo = jr.getAsJsonObject();
				script.append("if(").append(subRowStyleCond(jo.has("pfexp")?jo.get("pfexp").getAsString():jo.get("exp").getAsString(),base.getUser(),base)).append("){style.css.color='");
				script.append(jo.get("fontclr").getAsString()).append("';style.css['background-color']='").append(jo.get("backclr").getAsString()).append("';return style;}");
			}
		}
		script.append("return style;");
		script.append("}");
		return script.toString();
	}
	/**
	 * Emits a snippet in which the bh flag lets only the first matching rule take effect. The
	 * snippet assigns prediv and enddiv, which the enclosing script must declare.
	 */
	public String getRowFieldStyleScript(JdbcBase base,Field fld) throws Exception{
		StringBuilder script = new StringBuilder("");
		JsonArray jrs = fld.getJstyles();
		if(jrs!=null && jrs.size()>0){
			script.append("var bh=false;");
			for(JsonElement jr:jrs) {
				JsonObject jo = jr.getAsJsonObject();
				script.append("if(!bh&&(").append(subRowStyleCond(jo.has("pfexp")?jo.get("pfexp").getAsString():jo.get("exp").getAsString(),base.getUser(),base)).append(")){bh=true;prediv=\"<div style='display:inline-block;color:");
				script.append(jo.get("fontclr").getAsString()).append(";background-color:").append(jo.get("backclr").getAsString()).append(";' class='").append(jo.get("sclass").getAsString()).append("'>\";}");
			}
			script.append("if(prediv!==''){enddiv='</div>'}");
		}
		return script.toString();		
	}
	public String getRowFieldLockScript(JdbcBase base,Field fld) throws Exception{
		// fldlock stays false unless the field has a lock condition, which is turned into an
		// expression over row.
		StringBuilder script = new StringBuilder("var fldlock=false;");
		String lockstr=fld.getPfLockcond();
		if(lockstr!=null && !lockstr.isEmpty()) script.append("fldlock=(").append(subRowStyleCond(lockstr,base.getUser(),base)).append(");");
		return script.toString();		
	}
	private String subRowStyleCond(String str,User user,JdbcBase base) throws Exception{
		// An empty condition becomes 1===1, so the rule always matches.
		if(str.equals("")) return "1===1";//如果条件为空
		return subRowScriptFields(str,user,base);
	}
	/**本单字段名替换为数据库字段名，用于后台查询*/
	public String parseSqlFields(String sexp){
		// The bracketed form is replaced first so that "[本单.X]" is not half-consumed by the bare
		// pattern. Bare "本单.X" follows, then references prefixed with this table's own name.
		String exp = RegExp.subSqls(sexp);
		exp = subSqlFields(exp,"\\[本单\\.","\\]",1);
		exp = subSqlFields(exp,"本单\\.","",0);
		exp = subSqlFields(exp,this.name+"\\.","",0);//主单名
		return exp;
	}
	/**
	 * Repeatedly finds a reference, cuts it to its last dot-separated segment and drops d trailing
	 * characters (the "]" of the bracketed form). It then replaces every occurrence with
	 * dbtname.column. Once found, with field 金额 stored as amt and dbtname t_order, "[本单.金额]>0"
	 * becomes "t_order.amt>0". An unknown field name stops the loop and returns the text as it
	 * stands.
	 */
	public String subSqlFields(String exp,String key,String ls,int d){
		String fn = RegExp.findWord(exp,key);
		if(!fn.equals("")){
			do{
				String[] s = fn.split("\\.");
				fn = s[s.length-1];
				fn = fn.substring(0,fn.length()-d);
				String fdbn = getFieldDbName(fn);//dbfname
				if(fdbn==null) return exp;
				// For bare references the lookahead stops a short name from matching the start of
				// a longer one, such as 金额 inside 金额税.
				exp = exp.replaceAll(key+fn+ls+(ls.isEmpty()?"(?![\\p{L}\\p{N}_])":""),getDbtname()+"."+fdbn);
				fn = RegExp.findWord(exp,key);
			}while(!fn.equals(""));
		}
		return exp;
	}
	public String subRowScriptFields(String str,User user,JdbcBase base) throws Exception{
		if(str.equals("")) return "";
		str = RegExp.subScriptsCond(str);
		// Pass 0 handles "[本单.X]" and pass 1 handles bare "本单.X", in that order for the same
		// reason as in parseSqlFields.
		for (int i = 0; i < 2; i++) {
			String key="";
			String ls="";
			int d=0;
			if(i==0){
				key="\\[本单\\.";ls="\\]";d=1;
			}else{
				key="本单\\.";
			}
			String fn = RegExp.findWord(str,key);
			if(!fn.equals("")){
				do{
					String[] s = fn.split("\\.");
					fn = s[s.length-1];
					fn = fn.substring(0,fn.length()-d);
					Field fld = getFieldByName(fn);
					// An unknown field ends only the current pass; the next pass and the
					// system-variable step still run.
					if(fld==null) break;
					String fdbn = fld.getDbfname();//dbfname
					// Numeric fields become (row.f===''?0:1*row.f), so an empty cell compares as 0
					// and "12" as 12. Other fields are wrapped in html2Escape.
					if(fld.isNumType()) str=str.replaceAll(key+fn+ls+(i==0?"":"(?![\\p{L}\\p{N}_])"),"(row."+fdbn+"===''?0:1*row."+fdbn+")");
					else str = str.replaceAll(key+fn+ls+(i==0?"":"(?![\\p{L}\\p{N}_])"),"html2Escape(row."+fdbn+")");
					fn = RegExp.findWord(str,key);
				}while(!fn.equals(""));
			}
		}
		str = SysDao.setSysVarVals(str,user,base);
		return str;
	}
	public String parseMainParams(String exps,JdbcBase base) throws Exception{
		if(exps==null) return "";
		for(Field fld:this.getFields()){
			// The scan stops as soon as no "本单." text remains. Only bracketed references are
			// replaced, each by getMainVal('field name').
			if(!exps.contains("本单.")) break;
			String s = "\\[本单."+fld.getName()+"\\]";
			String d = "getMainVal('"+fld.getName()+"')";
			exps = exps.replaceAll(s,d);
		}
		exps = SysDao.setSysVarVals(exps,base.getUser(),base);
		return exps;		
	}
	public String parseSubTopParams(String exps,JdbcBase base) throws Exception{
		if(exps==null) return "";
		for(Field fld:this.getFields()){
			if(!exps.contains("本单.")) break;
			String s = "\\[本单."+fld.getName()+"\\]";
			// The backslashes escape $ and # in the replacement text. With id 12 and column amt
			// the result is $('.t12#amt').val().
			String d = "\\$('.t"+getId()+"\\#"+fld.getDbfname()+"').val()";
			exps = exps.replaceAll(s,d);
		}
		exps = SysDao.setSysVarVals(exps,base.getUser(),base);
		return exps;		
	}
	public String parseSubParams(String exps,String indexname,JdbcBase base) throws Exception{
		if(exps==null) return "";
		for(Field fld:this.getFields()){
			if(!exps.contains("本单.")) break;
			String s = "\\[本单."+fld.getName()+"\\]";
			// With dbtname t_order, indexname i and column amt the result is
			// getSubBillDatas()['t_order'].data[i]['amt'].
			String d = "getSubBillDatas()\\['"+getDbtname()+"'\\].data\\["+indexname+"\\]\\['"+fld.getDbfname()+"'\\]";
			exps = exps.replaceAll(s,d);
		}
		exps = SysDao.setSysVarVals(exps,base.getUser(),base);
		return exps;		
	}
	public Outdb getOutdb(JdbcBase base) throws Exception{
		// Resolved once and cached. A null result is not cached, so the lookup is retried on the
		// next call.
		if(outdb==null) outdb = base.getOutdb(this.dbid);
		return outdb;
	}
	//permit manager
	public Map getPermitmap() {
		return permitmap;
	}

	public boolean havePermit(JdbcBase base,User user,String optname) throws Exception{
		// Builds the map on first use. For a null user it stays null, so the answer is false.
		if(permitmap==null){
			initPermitmap(base,user);
			if(permitmap==null) return false;
		}
		return permitmap.containsKey(optname);
	}
	private void initPermitmap(JdbcBase base,User user) throws Exception{
		// A null user leaves both maps untouched. Entries are merged into existing maps without
		// clearing them.
		if(user!=null){
			if(permitmap==null) permitmap = new HashMap();
			List<Permi> oplst = PermiDao.findOptsByUserObj(base,user.getId(),name);

			if(oplst!=null){
				if(firststrategymap==null) firststrategymap = new HashMap();
				for(Permi op:oplst){
					// A later record with the same permission type replaces the earlier one.
					permitmap.put(op.getOptype(),op);
					if(op.getStrategyid()>0){
						Svn svn = SvnDao.find(base,op.getStrategyid());
						if(svn!=null){
							// A found strategy always overwrites, while "" is stored only when the
							// type has no entry yet. For example, "edit" with strategy 5 found and
							// then "edit" without one keeps strategy 5's content.
							firststrategymap.put(op.getOptype(),svn.getContent());
							continue;
						}
					}
					if(firststrategymap.containsKey(op.getOptype())) continue;
					firststrategymap.put(op.getOptype(),"");
				}
			}
			
		}
	}
	public String getFirstStrategy(String opname){
		// An unknown type or an unbuilt map yields "".
		return(firststrategymap!=null && firststrategymap.containsKey(opname)?firststrategymap.get(opname).toString():"");
	}
	public boolean haveAnyonePermit(JdbcBase base,String optname,String rolename) throws SQLException{
		// Loaded once by table name. A null result is not cached, so the query is retried on the
		// next call.
		if(anyonepermits==null){
			anyonepermits = PermiDao.findOptsByObj(base,name);
			if(anyonepermits==null) return false;
		}
		// Both permission type and role name must match exactly.
		return anyonepermits.stream().anyMatch(op->op.getOptype().equals(optname) && op.getRolename().equals(rolename));
	}
	public List<GETabletree> getSubgets() {
		return subgets;
	}
	public JsonArray getJbillrowstyles() {
		return jbillrowstyles;
	}
	public int getDirSqllimit() {
		return dirSqllimit;
	}
	public int getSearchkeylimit() {
		return searchkeylimit;
	}
	public long getBillCounts() throws Exception {
		// A null dbtname or the literal text "null" counts as no table and returns 0. Otherwise
		// outdb must already be set by init or getOutdb.
		if(dbtname==null || dbtname.equals("null")) return 0;
		Count count=CountDao.TableRows(outdb, dbtname);
		if(count!=null) return count.getCounts();
		else throw new Exception("无数据库信息！"); 
	}
	public String findGETicon(){
		// Refreshes geticon from the current content and keeps the previous value when the key is
		// absent. Empty content returns "" without touching the field.
		if(content != null && !content.equals("")){
			JsonObject jo = (JsonObject)gson.fromJson(content, JsonObject.class);
			if(jo.has("geticon")) geticon = jo.get("geticon").getAsString();
			return geticon;
		}else return "";
	}
	public boolean isRoworderable() {
		return roworderable;
	}
	public String getGETicon() {
		return geticon;
	}
	public String getAttFloatId() {
		return attFloatId;
	}
	public JsonObject getFloatdocks() {
		return floatdocks;
	}
	public JsonObject getJchange() {
		return jchange;
	}
	public JsonObject getJloadfuncs() {
		return jloadfuncs;
	}
	public JsonObject getJsavefuncs() {
		return jsavefuncs;
	}
	public boolean isAttachementenable() {
		return attachementenable;
	}
	public boolean isNotDelAttachement() {
		return notdelattachement;
	}
	public boolean isNotAutonumAttachement() {
		return notautonumattachement;
	}
	public int getAttachementlimit() {
		return attachementlimit;
	}
	public boolean isAnonymousPermitEnable() {
		return anonymouspermitenable;
	}
	public String getAnonymousTokenviewid() {
		return anonymoustokenviewid;
	}
	public double getAnonymousDelay() {
		return anonymousdelay;
	}
	public String getFashionID() {
		return fashionid;
	}
	public String getLockcond() {
		return lockcond;
	}
	public JsonArray getJbilldirs() {
		return jbilldirs;
	}
	public JsonArray getJbillreltables() {
		return jbillreltables;
	}
	public JsonArray getJsortkeys() {
		return jsortkeys;
	}
	public Map getFieldnamemap() {
		return fieldnamemap;
	}
	public int getFieldCounts(){
		// Returns the running add counter from content. After seeding and three adds through
		// addFieldContent it is 4; without the key or content it is 0.
		if(content != null && !"".equals(content)){
			JsonObject jo = (JsonObject)gson.fromJson(content, JsonObject.class);
			if(jo.has("fieldcounts")) return jo.get("fieldcounts").getAsInt();
			else return 0;
		}else return 0;
	}
	public int getMaxDefFieldporder(){
		// Only porder values below 1000 count, so system fields are ignored. Porders 3, 7 and 1001
		// give 7, and content with no fields key gives -1.
		if(content != null && !"".equals(content)){
			JsonObject jo = (JsonObject)gson.fromJson(content, JsonObject.class);
			if(jo.has("fields")){
				JsonObject fjos = jo.getAsJsonObject("fields");
				int mx=-1;
				if(fjos.size()>0){
					for(Object o:fjos.keySet()){
						JsonObject fj = fjos.get(o.toString()).getAsJsonObject();
						if(fj.has("porder")){
							int i=fj.get("porder").getAsInt();
							mx=(mx<i && i<1000?i:mx);
						}
					}
				}
				return mx;
			}else return -1;
		}else return -1;
	}
	public String getListfunc(String funcname,String fname,String fix){
		if(funcname.equals("")) return "";
		// funcname sum, fname amt and fix 2 give footerFormatter: function (value) { return
		// lstfun_sum(value,'amt',2);}.
		return "footerFormatter: function (value) { return lstfun_"+funcname+"(value,'"+fname+"',"+fix+");}";
	}
	//column num code
	public String getCNC(String fdbn){
		// Takes the first 8 characters of the encrypted column name, keyed by this table's id; a
		// null name gives "".
		if(fdbn!=null){
			return EncryUtil.encrypt(id,fdbn).substring(0,8);
		}else return "";
	}
	public boolean isTreeEnable() {
		return treeenable;
	}
	public String getTreeIdField() {
		return treeidField;
	}
	public String getTreeShowField() {
		return treeShowField;
	}
	public String getTreeParentIdField() {
		return treeparentIdField;
	}
	public int getTreeColumn() {
		return treeColumn;
	}
	public boolean isHaveListfunc() {
		return haveListfunc;
	}
	public String getDbname() {
		return dbname;
	}
	public String getDbtype() {
		return dbtype;
	}
	//----------------------------------Outdbtable
	public String getPidkey() {
		return Pidkey;
	}
	public String getAsParentIdkey() {
		return ParentIdkey;
	}
	public String getPidkeyType() {
		return PidkeyType;
	}
	public String getIdkey() {
		return Idkey;
	}
	public String getIdkeytype() {
		return Idkeytype;
	}
	
	//new field op
	public List<Field> getFields() {
		return fields;
	}
	public List<Field> getJustFields(JdbcBase base,User user) throws Exception{
		// A non-empty cached layout is returned as is. With no user or no saved layout the shared
		// fields list itself is returned, and nothing is cached, so the lookup repeats.
		if(justfields==null || justfields.isEmpty()){
			if(user==null) return fields;
			// Layouts are stored per user and table under "uid_<user name>_tid_<table id>".
			String searchid = "uid_" + user.getName() + "_tid_" + id;
			Svn svn = SvnDao.findLastOne(base, searchid, "用户布局排版");
			if(svn==null) return fields;
			justfields=new ArrayList<Field>();
			JsonObject jo = (JsonObject)gson.fromJson(svn.getContent(), JsonObject.class);
			JsonArray displayfields =jo.has("displayfields")?jo.getAsJsonArray("displayfields"):null;
			JsonArray hidefields =jo.has("hidefields")?jo.getAsJsonArray("hidefields"):null;
			Map fldmap = new HashMap();
			// The order is: displayed fields first, forced visible; then hidden fields, forced
			// hidden; then every remaining field in its normal order. Fields a, b, c with display
			// [c] and hide [a] give c, a, b. Names not matching any column are ignored.
			if(displayfields!=null && displayfields.size()>0){
				for(JsonElement o:displayfields){
					String fdbnm = o.getAsString();
					Field fld = getField(fdbnm);
					if(fld!=null){
						fldmap.put(fdbnm,fdbnm);
						// Clones are changed, so the shared fields keep their own state and
						// visibility.
						Field justfld = (Field)fld.clone();
						justfld.setState("显示");
						justfld.setDirhide(false);
						justfields.add(justfld);
					}
				}
			}
			if(hidefields!=null && hidefields.size()>0){
				for(JsonElement o:hidefields){
					String fdbnm = o.getAsString();
					Field fld = getField(fdbnm);
					if(fld!=null){
						fldmap.put(fdbnm,fdbnm);	
						Field justfld = (Field)fld.clone();
						justfld.setState("隐藏");
						justfld.setDirhide(true);
						justfields.add(justfld);
					}
				}
			}
			for(Field fld:fields) {
				if(!fldmap.containsKey(fld.getDbfname())){
					Field justfld = (Field)fld.clone();
					justfields.add(justfld);
				}
			}
		}
		return justfields;
	}
	public void setFields(List<Field> fields) {
		this.fields = fields;
	}
	/**
	 * Matches by column name, not display name, and returns null when nothing matches.
	 */
	public Field getField(String fdbname){
		if(fields!=null && !fields.isEmpty()){
			for(Field fld:fields) {
				if(fld.getDbfname().equals(fdbname)) return fld;
			}
		}else return null;
		return null;
	}
	public Field getFieldByName(String fname){
		if(fields!=null && !fields.isEmpty()){
			for(Field fld:fields) {
				if(fld.getName().equals(fname)) return fld;
			}
		}else return null;
		return null;
	}
	public String getFieldName(String fdbname){
		if(fields!=null && !fields.isEmpty()){
			for(Field fld:fields) {
				if(fld.getDbfname().equals(fdbname)) return fld.getName();
			}
			// Columns not among the fields fall back to the system field names, and any other
			// unknown column name is returned unchanged. An empty field list gives null.
			switch (fdbname) {
				case "id": return "id";
				case "pid": return "pid";
				case "state": return "state";
				case "createname": return "建立人";
				case "createtime": return "建立日期";
				case "updatename": return "修改人";
				case "updatetime": return "修改日期";
			}
			return fdbname;
		}else return null;
	}
	public int getFieldsDisplayTotalWidth(){
		if(fields!=null && !fields.isEmpty()){
			int tw=0;
			// Sums widths of displayed, non-system fields only; widths 100 and 80 give 180, and an
			// empty list gives 0.
			tw =  fields.stream().filter(fld->(!fld.isSysField() && fld.isDisplay()))
	                .map(fld->fld.getFieldwidthWithoutUnit())
	                .reduce(tw,Integer::sum);
			return tw;
		}else return 0;
	}
	public String getFieldDbName(String fname){
		if(fields!=null && !fields.isEmpty()){
			for(Field fld:fields) {
				if(fld.getName().equals(fname)) return fld.getDbfname();
			}
		}else return null;
		return null;
	}
	public String getFieldsCrossInfo(){
		// Emits one object per field, including hidden and system fields, with disp telling which
		// to show; an empty list gives "[]".
		if(fields!=null && !fields.isEmpty()){
			JsonArray ja = new JsonArray();
			for(Field fld:fields) {
				JsonObject jo = (JsonObject)gson.fromJson("{}", JsonObject.class);
				jo.addProperty("name", fld.getName());
				jo.addProperty("title", fld.getFieldtitle());
				jo.addProperty("fdbn", fld.getDbfname());
				jo.addProperty("cross", fld.getCrosspos());
				jo.addProperty("disp", (fld.isDisplay() && !fld.isSysField()));
				jo.addProperty("width", fld.getFieldwidth());
				jo.addProperty("colwidth", fld.getFieldColWidth());
				jo.addProperty("type", fld.getType());
				ja.add(jo);
			}
			return ja.toString();
		}else return "[]";
	}
	/**
	 * Fills the caller's two lists in field order. With no fields it returns 0 and leaves the
	 * lists untouched.
	 */
	public int getFieldsTitleInfo(List fieldtitles,List fieldwidths){
		if(fields!=null && !fields.isEmpty()){
			int maxheadrows=1;	
			for(Field fld:fields){
				// Each title path is split on "///" into header levels. "基本///金额" adds two levels,
				// and the return value is the deepest count, at least 1.
				String[] ss = RegExp.EscapeJson2(fld.getFieldtitlePath()).split("///");
				fieldtitles.add(ss);
				fieldwidths.add(fld.getFieldwidthWithoutUnit());
				maxheadrows=maxheadrows<ss.length?ss.length:maxheadrows;
			}return maxheadrows;
		}else return 0;
	}

	/**
	 * Like getFieldsTitleInfo but walks the user's layout order. The emptiness check is on fields,
	 * not on the layout.
	 */
	public int getJustFieldsTitleInfo(JdbcBase base,User user,List fieldtitles,List fieldwidths) throws Exception{
		if(fields!=null && !fields.isEmpty()){
			int maxheadrows=1;	
			for(Field fld:getJustFields(base,user)){
				String[] ss = RegExp.EscapeJson2(fld.getFieldtitlePath()).split("///");
				fieldtitles.add(ss);
				fieldwidths.add(fld.getFieldwidthWithoutUnit());
				maxheadrows=maxheadrows<ss.length?ss.length:maxheadrows;
			}return maxheadrows;
		}else return 0;
	}
	public String getRelTableCond(String reltid) throws Exception{
		// The first related table with a matching tid decides: its pfexpression is returned, or an
		// exception is thrown when it has none. No match returns "".
		if(jbillreltables!=null && jbillreltables.size()>0){
			for(JsonElement o:jbillreltables) {
				JsonObject jrel = o.getAsJsonObject();
				if(jrel.get("tid").getAsString().equals(reltid)) {
					if(jrel.has("pfexpression")) return jrel.get("pfexpression").getAsString();
					else throw new Exception("【"+name+"】没有定义关联表的条件！");
				}
			}
		}
		return "";
	}
	public String getFieldPureType(String fieldname){
		// Looks up by display name and returns "" when no field matches. fields must not be null.
		for(Field fld:fields) {
			if(fld.getName().equals(fieldname)) return SysDao.pureFieldType(fld.getType());
		}return "";
	}
	public boolean isBoolType(String fieldname){
		// True only when the field's pure type is "b"; an unknown name gives false.
		for(Field fld:fields) {
			if(fld.getName().equals(fieldname)) return SysDao.pureFieldType(fld.getType()).equals("b");
		}return false;
	}
	public List<Svn> getGETSvns(JdbcBase base) throws SQLException {
		// Versions are looked up by the head prefix "tid.<table id>.bid.".
		String searchid = "tid."+id+".bid.";
		return SvnDao.findByHeadLike(base,searchid,0);
	}
	public String getDbid() {
		return dbid;
	}

	public void setDbid(String dbid) {
		this.dbid = dbid;
	}

	public String getContent() {
		return content;
	}

	/**
	 * Replaces the raw content only; call init to refresh the parsed values.
	 */
	public void setContent(String content) {
		this.content = content;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDbtname() {
		return dbtname;
	}
	public String getDiroptimode() {
		return diroptimode;
	}
	/**
	 * dbtname drives SQL substitution, fieldnamemap and the key names loaded by init, so init must
	 * run again after a change.
	 */
	public void setDbtname(String dbtname) {
		this.dbtname = dbtname;
	}

	public int getPorder() {
		return porder;
	}

	public void setPorder(int porder) {
		this.porder = porder;
	}


	public Date getUpdatetime() {
		return updatetime;
	}


	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	/**
	 * The id also feeds getCNC codes, toolbar onclick calls, sub-table selectors and the layout
	 * lookup key.
	 */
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

	/**
	 * The name drives permission lookups, fieldnamemap keys and parseSqlFields, so maps built
	 * earlier still reflect the old name.
	 */
	public void setName(String name) {
		this.name = name;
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



}
