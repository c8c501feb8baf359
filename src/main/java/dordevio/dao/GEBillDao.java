/*
 * Moves bill data between GEBill objects, client JSON text and the SQL table that each GETabletree
 * node names, running statements through the Outdb of the node's database. Inserts and updates
 * keep fields that have a usable value, plus nullable text fields. On the base database they also
 * write a state column computed from the node's lock condition. Reads build their where clauses
 * from search keys, directory filter expressions and the node's authority strategy (joinsql,
 * wheresql), then hand result rows to GETabletreeDao to become bills or JSON. editBill, addBill,
 * batchImportBills and importBills each open a Dbconnections set with auto-commit off, write the
 * main rows (edit and add also reconcile sub-table rows), run any configured after-save missions
 * and commit, rolling back on an exception. Tree views share one generated stored function guarded
 * by treeFuncLock.
 */
package dordevio.dao;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import dordevio.db.Dbconnections;
import dordevio.db.JdbcBase;
import dordevio.db.Outdb;
import dordevio.getable.Field;
import dordevio.getable.GEBill;
import dordevio.getable.GETabletree;
import dordevio.getable.GEView;
import dordevio.getable.Svn;
import dordevio.oa.Count;
import dordevio.oa.User;
import dordevio.tool.InfoUtils;
import dordevio.tool.RegExp;

/**
 * 单据操作类
 */
public class GEBillDao {
	//树型查询函数共用锁
	private static final Object treeFuncLock=new Object();

	//开始批量新增,Insert
	public static int[] batch_exec(Statement st) throws Exception{					
		// Sends every INSERT that batch_add has queued on st since the last call and returns the
		// per-statement update counts; nothing batch_add queues reaches the database before this
		// runs.
		return st.executeBatch();
	}
	//批量单据新增
	public static void batch_add(Statement st,GEBill gebill,GETabletree getb,User u,JdbcBase base) throws Exception{
		// Builds a fully literal INSERT for one bill and queues it on st without executing it.
		// Text values are quoted through sqlText, and every other value is pasted in as its
		// toString form, so non-text values must already be valid SQL literals.
		String sql="insert into "+gebill.getDbtname()+"(";
		String fl="",wl="";
		List<Field> flds=gebill.getFields();
		for(Field fld:flds){
			// Java reads this as (value is not "" and does not print as "null") or (text field not
			// declared not-null), so a nullable text field is inserted even when empty, as ''. A
			// null value passes the first test and then throws on toString.
			if(!"".equals(fld.getValue()) && !"null".equals(fld.getValue().toString())
					|| fld.isTextType() && !fld.isNotNullType() 	
					){
				// fl and wl grow in step and only get a comma once they already hold something, so
				// the n-th column always pairs with the n-th value.
				if(!"".equals(fl)){
					fl+=",";
				}
				fl+=fld.getDbfname();
				if(!"".equals(wl)){
					wl+=",";
				}
				if(fld.isTextType()){
					wl+="'"+sqlText(fld.getValue().toString())+"'";
				}else{
					wl+=fld.getValue();
				}
			}
		}
		// The lock condition, with system variables filled in for user u, is inlined into a MySQL
		// IF(), so the database decides at insert time whether state is 'locked' or ''. It is
		// added only when the node's dbid equals the base dbid.
		String lockcond=SysDao.setSysVarVals(getb.getLockcond(),u,base);//是否有条件（系统变量）锁定字段，是扩展字段
		if(getb.getDbid().equals(DbDao.getBaseDbid())){
			if(lockcond!=null && !lockcond.equals("")){
				if(!fl.equals("")) fl+=",";
				fl+="state";
				if(!wl.equals("")) wl+=",";
				wl+="if("+lockcond+",'locked','')";
			}			
		}
		// Example: fields name='a' (text) and qty=3, with no lock condition, give "insert into
		// T(name,qty) values('a',3)".
		sql+=fl+") values("+wl+")";
		st.addBatch(sql);				
	}
	
	//快速新增单据(少了很多检查和获取)
	public static void fast_add(JdbcBase base,Connection conn,GEBill gebill,GETabletree getb,User u) throws Exception{
		// Selects columns the same way as batch_add but executes at once on conn. Only text values
		// become ? placeholders, in column order, while other values stay inline, so params holds
		// just the text values.
		Outdb outdb=getb.getOutdb(base);
		String sql="insert into "+gebill.getDbtname()+"(";
		String fl="",wl="";
		List<Field> flds=gebill.getFields();
		List<Object> params=new ArrayList<Object>();
		for(Field fld:flds){
			if(!"".equals(fld.getValue()) && !"null".equals(fld.getValue().toString())
					|| fld.isTextType() && !fld.isNotNullType() 	
					){
				if(!"".equals(fl)){
					fl+=",";
				}
				fl+=fld.getDbfname();
				if(!"".equals(wl)){
					wl+=",";
				}
				// Example: name='a' (text) and qty=3 give "insert into T(name,qty) values(?,3)"
				// with params ['a'].
				if(fld.isTextType()){
					wl+="?";
					params.add(fld.getValue());
				}else{
					wl+=fld.getValue();
				}
			}
		}
		String lockcond=SysDao.setSysVarVals(getb.getLockcond(),u,base);//是否有条件（系统变量）锁定字段，是扩展字段
		if(getb.getDbid().equals(DbDao.getBaseDbid())){
			if(lockcond!=null && !lockcond.equals("")){
				if(!fl.equals("")) fl+=",";
				fl+="state";
				if(!wl.equals("")) wl+=",";
				wl+="if("+lockcond+",'locked','')";
			}			
		}
		sql+=fl+") values("+wl+")";
		outdb.update(conn,sql,params.toArray());			
	}
	//单据新增
	public static void add(JdbcBase base,Connection conn,GEBill gebill,GETabletree getb,User u) throws Exception{
		// A table name that is null, the text "null" or empty means there is no table, so nothing
		// is inserted and no error is raised.
		if(gebill.getDbtname()==null || gebill.getDbtname().equals("null") || gebill.getDbtname().equals("")){
			return;
		}
		Outdb outdb=getb.getOutdb(base);
		String sql="insert into "+gebill.getDbtname()+"(";
		String fl="",wl="";
		List<Field> flds=gebill.getFields();
		// Unlike fast_add, every kept value is bound. tmpp is sized for all fields and len drops
		// for each skipped one, so after the loop len equals i, the count of bound values.
		int i=0,len=flds.size();
		Object[] tmpp=new Object[len];				
		for(Field fld:flds){
			if(!"".equals(fld.getValue()) && !"null".equals(fld.getValue().toString())
					|| fld.isTextType() && !fld.isNotNullType() 	
					){
				if(!"".equals(fl)){
					fl+=",";
				}
				fl+=fld.getDbfname();
				if(!"".equals(wl)){
					wl+=",";
				}				
				wl+="?";	
				Array.set(tmpp,i++,fld.getValue());				
			}else{
				len--;
			}
		}
		String lockcond=SysDao.setSysVarVals(getb.getLockcond(),u,base);//是否有条件（系统变量）锁定字段，是扩展字段
		if(getb.getDbid().equals(DbDao.getBaseDbid())){
			// The state column is appended only if no column after the first already begins with
			// state, which keeps it from being listed twice; the test is a plain substring match
			// on fl.
			if(lockcond!=null && !lockcond.equals("") && !fl.contains(",state")){
				if(!fl.equals("")) fl+=",";
				fl+="state";
				if(!wl.equals("")) wl+=",";
				wl+="if("+lockcond+",'locked','')";
			}
		}
		sql+=fl+") values("+wl+")";
		
		// Copies the first len bound values so the array length matches the placeholders. Example:
		// 5 fields with 2 skipped leave i=3, len=3 and a 3-element params.
		Object[] params=new Object[len];
		for(int j=0;j<len;j++){
			Array.set(params,j,tmpp[j]);
		}
		outdb.update(conn,sql,params);				
	}
	//单据删除
	public static void delete(JdbcBase base,Connection conn,GETabletree getb,String id) throws Exception{
		// The id column name comes from Outdb for this node's table, so every row whose id equals
		// the given text is removed.
		Outdb outdb=getb.getOutdb(base);
		String idfield=outdb.getIdkey(getb.getDbtname());
		String sql="delete from "+getb.getDbtname()+" where "+idfield+"=?";
		Object[] params=new Object[1];
		params[0]=id;
		outdb.update(conn,sql,params);		
	}
	//删除全部子单据
	public static void deleteByPid(JdbcBase base,Connection conn,GETabletree getb,String pid) throws Exception{
		// Removes every row of this node's table whose parent-key column equals pid;
		// updateSubbills uses it when a saved bill arrives with no rows for a sub table.
		Outdb outdb=getb.getOutdb(base);
		String pidfield=outdb.getPidkey(getb.getDbtname());
		String sql="delete from "+getb.getDbtname()+" where "+pidfield+"=?";
		Object[] params=new Object[1];
		params[0]=pid;
		outdb.update(conn,sql,params);		
	}
	//单据修改
	public static void update(JdbcBase base,Connection conn,GEBill gebill,GETabletree getb,User u) throws Exception{
		// The statement always ends with "where id=?", and the id value is always the last
		// parameter. Which columns are written depends on whether Outdb is the base database,
		// matched by name.
		Outdb outdb=getb.getOutdb(base);
		String idfield=outdb.getIdkey(gebill.getDbtname());
		String sql="update "+gebill.getDbtname()+" set ";
		String fl="";
		List<Field> flds=gebill.getFields();
		int i=0,len=flds.size();
		// Base-database branch: only fields that pass the same value test as add are written, and
		// createname and createtime are never rewritten, so the creation stamps set at insert
		// survive edits.
		if(DbDao.getBaseDbName().equals(outdb.getName())){
			Object[] tmpp=new Object[len+1];
			Object oi=null;			
			for(Field fld:flds){
				if(!"".equals(fld.getValue()) && !"null".equals(fld.getValue().toString())
						|| fld.isTextType() && !fld.isNotNullType() 	
					){
					if(!fld.getDbfname().equals("createname") && !fld.getDbfname().equals("createtime")){
						if(!"".equals(fl)){
							fl+=",";
						}
						fl+=fld.getDbfname()+"=? ";
						Array.set(tmpp,i++,fld.getValue());
					}else{
						// Each skipped field lowers len, so after the loop len equals the number
						// of ? placeholders written into fl.
						len--;
					}
				}else{
					len--;
				}
				// The id value is captured whether or not the id field itself was written. If no
				// field is the id column, oi stays null, and an = comparison with a null parameter
				// matches no rows.
				if(idfield.equals(fld.getDbfname())){
					oi=fld.getValue();
				}
			}
			String lockcond=SysDao.setSysVarVals(getb.getLockcond(),u,base);//是否有条件（系统变量）锁定字段，是扩展字段
			// No dbid test is needed here because this branch runs only on the base database. The
			// lock expression is inlined, not bound, so it adds no parameter.
			if(lockcond!=null && !lockcond.equals("")){
				if(!fl.equals("")) fl+=",";				
				fl+="state =if("+lockcond+",'locked','') ";				
			}
			sql+=fl+" where "+idfield+"=? ";
			
			Object[] params=new Object[len+1];
			for(int j=0;j<len;j++){
				Array.set(params,j,tmpp[j]);
			}		
			// Example: fields id='x' and name='n', both passing the test, give "update T set id=?
			// ,name=?  where id=? " with params ['x','n','x'].
			params[len]=oi;	
			outdb.update(conn,sql,params);		
		}else{			
			// External-database branch: every field is written, including empty values and the id
			// column, so params needs exactly fields.size()+1 slots, with the id value in the last
			// one.
			Object[] params=new Object[len+1];
			Object oi=null;
			i=0;
			for(Field fld:flds){
				if(!"".equals(fl)){
					fl+=",";
				}
				fl+=fld.getDbfname()+"=? ";
				Array.set(params,i++,fld.getValue());
				if(idfield.equals(fld.getDbfname())){
					oi=fld.getValue();
				}
			}
			sql+=fl+" where "+idfield+"=? ";
			params[len]=oi;
			outdb.update(conn,sql,params);
		}
		
	}
	//单据某字段值更新
	public static void updateFieldVal(JdbcBase base,GETabletree getb,Object bid,String fdbn,Object v,User user) throws Exception{
		// Returns without touching the database when the bill id or the column name is null or
		// empty.
		if(bid==null || bid.equals("")) return;
		if(fdbn==null || fdbn.equals("")) return;
		Outdb outdb=getb.getOutdb(base);
		String idfield=outdb.getIdkey(getb.getDbtname());
		// fdbn is pasted in as the column name, while the value and the id are bound, always in
		// the order value then id.
		String sql="update "+getb.getDbtname()+" set "+fdbn+"=? ";
		Object[] params=new Object[2];
		params[0]=v;
		params[1]=bid;
		// The lock clause goes between "fdbn=? " and the where clause, so the order of the two
		// parameters is unchanged. This overload of update takes no caller Connection.
		if(DbDao.getBaseDbName().equals(outdb.getName())){
			String lockcond=SysDao.setSysVarVals(getb.getLockcond(),user,base);//是否有条件（系统变量）锁定字段，是扩展字段
			if(lockcond!=null && !lockcond.equals("")){						
				sql+=", state =if("+lockcond+",'locked','') ";				
			}
		}
		sql+=" where "+idfield+"=? ";
		outdb.update(sql,params);				
	}
	//通过id获取单据
	public static GEBill getBillByid(JdbcBase base,Connection conn,GETabletree getb,String id) throws Exception{
		// Reads on the caller's connection and returns null when no row matches. The parent id is
		// "" when the parent-key column is null, but the id column must be non-null or toString
		// throws.
		Outdb outdb=getb.getOutdb(base);
		String idfield=outdb.getIdkey(getb.getDbtname());
		String pidfield=outdb.getPidkey(getb.getDbtname());
		String sql="select * from "+getb.getDbtname()+" where "+idfield+"=?";
		Object[] params=new Object[1];
		params[0]=id;
		List rslist=outdb.query(conn,sql,params,-1);	
		if(rslist!=null && rslist.size()>0){
			HashMap rowData=(HashMap)rslist.get(0);
			GEBill gebill=new GEBill(getb,rowData.get(idfield).toString(),rowData.get(pidfield)==null ? "" : rowData.get(pidfield).toString());
			GETabletreeDao.addFields(gebill,getb,rowData);	
			return gebill;			
		}else{
			return null;
		}			
	}
	
	//通过某个字段值查找单据列表
	public static List<GEBill> getBillsByField(JdbcBase base,Connection conn,GETabletree getb,String fdbn,Object val) throws Exception{
		// fdbn is pasted in as the column name and val is bound, so this returns every row equal
		// to val, converted to bills by GETabletreeDao.
		Outdb outdb=getb.getOutdb(base);
		String sql="select * from "+getb.getDbtname()+" where "+fdbn+"=?";
		Object[] params=new Object[1];
		params[0]=val;
		List rslist=outdb.query(conn,sql,params,-1);	
		return GETabletreeDao.ConvertToBillList(base,rslist,getb);		
	}	
	//查询单个字段值列表
	public static List getListByFieldLike(JdbcBase base,GETabletree getb,String fdbn,Object val,int limit) throws Exception{		
		// Returns the distinct values of one column that contain val anywhere; for example val
		// "ab" is bound as "%ab%". Any % or _ inside val also acts as a LIKE wildcard, and limit
		// goes to Outdb unchanged.
		Outdb outdb=getb.getOutdb(base);
		String sql="select distinct "+fdbn+" from "+getb.getDbtname()+" where "+fdbn+" like ? ";
		Object[] params=new Object[1];
		params[0]="%"+val+"%";
		return outdb.query(base,sql,params,limit,null);	
	}	
	//通过id获取单据
	public static GEBill getBillByid(JdbcBase base,GETabletree getb,String id,User user) throws Exception{
		// Unlike the Connection overload, this read applies the node's authority strategy for the
		// user. joinsql is added after the table and wheresql is ANDed onto the id test, so a row
		// the strategy excludes comes back as null, just like a missing one.
		String dbtname=getb.getDbtname();
		// Only the literal text "null" is treated as a missing table here.
		if(dbtname.equals("null")){
			return null;
		}
		Outdb outdb = base.getOutdb(getb.getDbid());		
		String idfield=outdb.getIdkey(dbtname);
		String pidfield=outdb.getPidkey(dbtname);
		
		//自定义列表命令		
		String strgy =getb.getFirstStrategy(myString.authorityQueryName()).trim();										
		String wheresql="",joinsql="";
		if(!strgy.equals("")){
			// The strategy must be a JSON object with optional string members joinsql and
			// wheresql. Any parse or type error is swallowed and both stay "", so the query falls
			// back to the plain id lookup.
			try{
				JsonObject jo = base.getGson().fromJson(strgy,JsonObject.class);							
				joinsql = jo.has("joinsql") ? jo.get("joinsql").getAsString() : "";
				wheresql= jo.has("wheresql") ? jo.get("wheresql").getAsString() : "";								
			}catch(Exception  e){}						
		}
		String sql="select * from "+dbtname;
		if(!joinsql.equals("")){
			// System variables are substituted into joinsql and wheresql for this user before they
			// are spliced into the SQL text.
			joinsql = SysDao.setSysVarVals(joinsql,user,base);
			sql+=" "+joinsql;
		}
		sql+=" where "+idfield+"=?";
		if(!wheresql.equals("")){
			wheresql = SysDao.setSysVarVals(wheresql,user,base);
			sql+=" and ("+wheresql+") ";
		}
		
		Object[] params=new Object[1];
		params[0]=id;
		List rslist=outdb.query(base,sql,params,-1,null);	
		if(rslist!=null && rslist.size()>0){
			HashMap rowData=(HashMap)rslist.get(0);
			GEBill gebill=new GEBill(getb,rowData.get(idfield).toString(),rowData.get(pidfield)==null ? "" : rowData.get(pidfield).toString());
			GETabletreeDao.addFields(gebill,getb,rowData);	
			return gebill;			
		}else{
			return null;
		}			
	}
	
	//通过getable获取全部单据
	public static List<GEBill> getAllBills(JdbcBase base,GETabletree getb) throws Exception{		
		// Loads every row of the node's table with no filter, ordering or limit.
		String sql="select * from "+getb.getDbtname();
		Object[] params=new Object[0];		
		Outdb outdb=base.getOutdb(getb.getDbid());
		List rslist=outdb.query(base,sql,params,-1,null);		
		return GETabletreeDao.ConvertToBillList(base,rslist,getb);		
	}
	
	//获取目录列表查询语句
	private static JsonObject parseSearchkey(JdbcBase base,GETabletree getb,JsonObject jinfo,boolean blimit){
		// Turns jinfo.searchkey into a SQL condition string without the where keyword and returns
		// it as {"cond":...}, plus {"limit":...} when blimit is set. Each searchkey member maps a
		// column name, possibly prefixed start- or end-, to {"v":value,"t":type}.
		JsonObject res = base.getGson().fromJson("{}",JsonObject.class);//返回结果
		StringBuilder cond=new StringBuilder("");
		// The node's directory row limit is the default; only a non-empty "limit" member replaces
		// it.
		int limit=getb.getDirSqllimit();
		if(jinfo.has("searchkey")){
			JsonObject searchkey=jinfo.getAsJsonObject("searchkey");
			if(searchkey.size()>0){
				for(Object o:searchkey.keySet()){
					String fld=o.toString();
					String val=searchkey.getAsJsonObject(fld).get("v").getAsString().trim();//值
					String type=searchkey.getAsJsonObject(fld).get("t").getAsString().trim();//类型
					// Members that have a value but do not name a field of this node (checked by
					// isSearchField) are dropped. Members with an empty value pass this test but
					// add nothing below.
					if(!"limit".equals(fld) && !"".equals(val) && !isSearchField(getb,fld,type)) continue;
					// " and " is emitted only between real conditions, so a skipped or empty
					// member never leaves a dangling and.
					if(cond.length()>0 && !"limit".equals(fld) && !"".equals(val) ) cond.append(" and ");
					
					if(!"limit".equals(fld) && !"".equals(val)){
						switch(type){
							// For date types, start-x becomes x>='v' and end-x becomes x<='v',
							// with v escaped by sqlText; any other date key is treated as a text
							// search.
							case"日期":case"日期时间":
								if(fld.startsWith("start-")){
									fld=fld.replaceFirst("start-","");
									cond.append(fld).append(">='").append(sqlText(val)).append("'");
								}else if(fld.startsWith("end-")){
									fld=fld.replaceFirst("end-","");
									cond.append(fld).append("<='").append(sqlText(val)).append("'");
								}else{
									// The trimmed value is split on single whitespace characters,
									// and each non-empty piece becomes a LIKE test, ORed inside
									// parentheses. Example: name with "ab cd" gives (name like
									// '%ab%' or name like '%cd%').
									String[] va=val.split("\\s");
									cond.append("(");
									for(int i=0;i<va.length;i++){
										if(!va[i].equals("")){
											if(i>0) cond.append(" or ");
											cond.append(fld).append(" like '%").append(sqlText(va[i])).append("%'");
										}
									}
									cond.append(")");
								}
								break;
							// Boolean search treats a null column as false. sqlConstant lets only
							// true, false or a number through and throws NumberFormatException
							// otherwise.
							case"是否":
								cond.append("ifnull(").append(fld).append(",false)").append(" = ").append(sqlConstant(val));
								break;
							// Numeric ranges use sqlConstant, so start-qty "10" gives qty>=10 with
							// no quotes, and a non-numeric value throws.
							case"整数":case"小数":
								if(fld.startsWith("start-")){
									fld=fld.replaceFirst("start-","");
									cond.append(fld).append(">=").append(sqlConstant(val));
								}else if(fld.startsWith("end-")){
									fld=fld.replaceFirst("end-","");
									cond.append(fld).append("<=").append(sqlConstant(val));
								}else{
									String[] va=val.split("\\s");
									cond.append("(");
									for(int i=0;i<va.length;i++){
										if(!va[i].equals("")){
											if(i>0) cond.append(" or ");
											cond.append(fld).append(" like '%").append(sqlText(va[i])).append("%'");
										}
									}
									cond.append(")");
								}
								break;
							default:
								String[] va=val.split("\\s");
								cond.append("(");
								for(int i=0;i<va.length;i++){
									if(!va[i].equals("")){
										if(i>0) cond.append(" or ");
										cond.append(fld).append(" like '%").append(sqlText(va[i])).append("%'");
									}
								}
								cond.append(")");
								break;
						}
					}
					// A non-empty "limit" member overrides the default row limit; Integer.parseInt
					// throws on non-integer text.
					if("limit".equals(fld) && !"".equals(val)){//最大行数
						limit=Integer.parseInt(val);
					}
				}
			}
		}		
		res.addProperty("cond",cond.toString());
		if(blimit) res.addProperty("limit",limit);
		return res;
	}
	
	//查询字段是否属于本表
	private static boolean isSearchField(GETabletree getb,String fld,String type){
		// Range prefixes are stripped only for date, date-time, integer and decimal types, keeping
		// everything after the first '-', so "start-qty" checks field qty. For other types the key
		// must itself be a field's column name.
		String fdbn=fld;
		if(("日期".equals(type)||"日期时间".equals(type)||"整数".equals(type)||"小数".equals(type))
				&& (fld.startsWith("start-")||fld.startsWith("end-"))){
			fdbn=fld.substring(fld.indexOf('-')+1);
		}
		return getb.getField(fdbn)!=null;
	}
	
	//字符串常量转义
	private static String sqlText(String s){
		// Doubles each backslash and each single quote so the text stays inside a '...' literal in
		// which backslash is an escape character. Example: O'a\b becomes O''a\\b.
		return s.replace("\\","\\\\").replace("'","''");
	}
	
	//对象字段值转为json数据
	private static JsonElement objData(JdbcBase base,Object v){
		try{
			JsonElement e=base.getGson().fromJson(v.toString(),JsonElement.class);
			if(e!=null) return e;
		}catch(Exception ex){}
		return new JsonPrimitive(v.toString());
	}
	
	//数值或逻辑常量
	private static String sqlConstant(String s){
		// Lets only a boolean keyword or a number reach SQL text. true or false in any case become
		// lower case, and anything else goes through BigDecimal, so " 1E+3 " becomes "1000" and
		// "abc" throws NumberFormatException.
		String v=s.trim();
		if("true".equalsIgnoreCase(v) || "false".equalsIgnoreCase(v)) return v.toLowerCase();
		return new BigDecimal(v).toPlainString();
	}
		
	/**
	 * 解析目录过滤定义条件exp
	 * @param getb
	 * @param jinfo
	 * @param cond
	 * @return
	 */
	private static String parseBilldir(GETabletree getb,JsonObject jinfo,String cond){
		// Each billdir member holds an "exp" SQL expression and a "data" object of interface
		// values. Members with empty data or an empty exp are skipped, and each translated exp is
		// ANDed onto cond in parentheses.
		if(jinfo.has("billdir")){
			JsonObject billdir=jinfo.getAsJsonObject("billdir");
			if(billdir.size()>0){
					String dbtn=getb.getDbtname();
				for(Object o:billdir.keySet()){
					String rid=o.toString();
					JsonObject jdata=billdir.getAsJsonObject(rid).getAsJsonObject("data");
					if(jdata.size()>0){
						String exp=billdir.getAsJsonObject(rid).get("exp").getAsString();
						if(!exp.equals("")){
							exp = RegExp.subSqls(exp);
							
							// Names after 本单. are replaced one at a time by table.column from the
							// node's field map. For a dotted chain only the last segment is looked
							// up, and the first name with no column stops the loop and stays as
							// written.
							final String key="本单\\.";
							String fn=RegExp.findWord(exp, key);//获取字段名
							if(!fn.equals("")){
								do{
									//替换配置字段名为数据库字段名
									String[] s=fn.split("\\.");//多级字段解析，本单.表单A.表单B.中文字段
									fn=s[s.length-1];
									String fdbn=getb.getFieldDbName(fn);//获取数据库字段名	
									if(fdbn == null) break;
									// The negative lookahead makes the match stop at a whole name,
									// so replacing 本单.ab leaves 本单.abc alone.
									exp=exp.replaceAll(key+fn+"(?![\\p{L}\\p{N}_])", dbtn+"."+fdbn);
									fn=RegExp.findWord(exp, key);//继续获取字段名															
								}while(!fn.equals(""));
							}
							
							// Names after 接口. are replaced by values from data. Type "t" becomes a
							// quoted string escaped with sqlText; other types become null when
							// empty, or a sqlConstant literal otherwise. A name absent from data
							// stops the loop.
							final String rn_key="接口\\.";
							String rn=RegExp.findWord(exp, rn_key);//获取变量名
							if(!rn.equals("")){
								do{
									String[] s=rn.split("\\.");//多级字段解析
									rn=s[s.length-1];
									JsonObject dt=jdata.getAsJsonObject(rn);
									if(dt==null || dt.size()<=0) break;
									//替换接口变量为其值
									if(dt.get("t").getAsString().equals("t")){//字符型
										// Matcher.quoteReplacement keeps any $ and \ in the value
										// literal inside replaceAll.
										exp=exp.replaceAll(rn_key+rn+"(?![\\p{L}\\p{N}_])", Matcher.quoteReplacement("'"+sqlText(dt.get("d").getAsString())+"'"));
									}else{
										String d=dt.get("d").getAsString();										
										if(d.isEmpty()){
											exp=exp.replaceAll(rn_key+rn+"(?![\\p{L}\\p{N}_])", "null");
										}else{
											exp=exp.replaceAll(rn_key+rn+"(?![\\p{L}\\p{N}_])", Matcher.quoteReplacement(sqlConstant(d)));
										}
										
									}									
									rn=RegExp.findWord(exp, rn_key);//继续获取变量名															
								}while(!rn.equals(""));
							}
							
							// Example: cond "a=1", exp "本单.qty>接口.min", qty mapped to column q,
							// min given as {"t":"d","d":"5"} and table T yield "(a=1) and
							// (T.q>5)".
							if(!"".equals(cond)){
								cond="("+cond+") and ("+exp+")";
							}else{
								cond=exp;
							}
						}					
					}					
				}			
			}
		}		
		return cond;
	}
	
	//排序
	private static String parseSortkeys(GETabletree getb,int limit){
		// Builds " order by T.col asc , T.col2 desc " from the node's sort keys, or "" when none
		// are set; each key object needs fdbname and a boolean asc.
		String sql="";
		//判断是否自定义了排序方式
		JsonArray jsk=getb.getJsortkeys();
		if(jsk!=null && jsk.size()>0){
			for(int i=0;i<jsk.size();i++){
				JsonObject jo=(JsonObject)jsk.get(i).getAsJsonObject();
				if(i>0){
					sql+=",";
				}else{
					sql+=" order by ";
				}
				// With diroptimode "addzero" and a non-negative limit, the column gets +0, which
				// makes MySQL compare it as a number, so "10" sorts after "9". Example:
				// {fdbname:"no",asc:true} gives "T.no+0 asc".
				sql+=getb.getDbtname()+"."+jo.get("fdbname").getAsString()+(limit>=0&&getb.getDiroptimode().equals("addzero")?"+0":"")+" "+(jo.get("asc").getAsBoolean()?"asc":"desc")+" ";
			}
		}
		return sql;
	}
	
	//创建树形视图查询函数
	private static String createSqlTreeFunc(Outdb outdb,String dbtn,String tid,String ptid) throws Exception{
		// Drops and recreates one stored function, queryTreeGET, written for this table and its
		// tree id and parent id columns. It takes a comma list of ids and returns a comma list
		// that callers test with FIND_IN_SET.
		String ts1="DROP FUNCTION IF EXISTS queryTreeGET;";
		// The first WHILE follows parent links upward: each pass collects the parent ids of the
		// current batch and appends them to sTemp. It leaves sTempPr holding the last non-empty
		// batch, or tids when no parent was found.
		String ts2="CREATE FUNCTION queryTreeGET(tids text) RETURNS TEXT "+
			"DETERMINISTIC "+
			"BEGIN "+
			"DECLARE sTemp TEXT;"+
			"DECLARE sTempChd TEXT;"+
			"DECLARE sTempPr TEXT;"+//向上查询的临时变量
			"SET sTemp =CONCAT(tids);"+
			"SET sTempPr =CONCAT(tids);"	+		
			"SELECT group_concat("+ptid+") INTO sTempChd FROM "+dbtn+" ";
			ts2+="WHERE find_in_set("+tid+" ,CONVERT(tids USING utf8) COLLATE utf8_unicode_ci)>0;";
			ts2+="WHILE sTempChd is not null and sTempChd<>'' DO ";
			ts2+="SET sTemp = CONCAT(sTemp,',',sTempChd);"+		
			"SET sTempPr =CONCAT(sTempChd);"+		
			"SELECT group_concat("+ptid+") INTO sTempChd FROM "+dbtn+" ";
			ts2+="WHERE find_in_set("+tid+" ,CONVERT(sTempChd USING utf8) COLLATE utf8_unicode_ci)>0;";
			ts2+="END WHILE;";
			// The second WHILE follows child links downward from sTempPr, appending each batch of
			// child ids to sTemp until group_concat finds no rows and returns NULL. Ids may repeat
			// in the result, which FIND_IN_SET tolerates.
			ts2+="WHILE sTempPr is not null DO ";
			ts2+="SET sTemp = CONCAT(sTemp,',',sTempPr);";
			ts2+="SELECT group_concat("+tid+") INTO sTempPr FROM "+dbtn+" ";
			ts2+="WHERE find_in_set("+ptid+" ,CONVERT(sTempPr USING utf8) COLLATE utf8_unicode_ci)>0;";
			ts2+="END WHILE;";
			ts2+="RETURN sTemp;END;";
		//新建查询函数
		outdb.update(ts1,null);
		outdb.update(ts2,null);
		return "queryTreeGET";
	}

	//查询all信息，返回resultset结果
	private static List queryAll(JdbcBase base,GETabletree getb,String searchinfo,User user) throws Exception{				
		// Filters are applied in this order: search keys, then billdir expressions, then the
		// strategy's wheresql. searchinfo must be a JSON object.
		JsonObject jinfo = base.getGson().fromJson(searchinfo,JsonObject.class);
		JsonObject jres = parseSearchkey(base,getb,jinfo,true);//返回结果
		String cond=jres.get("cond").getAsString();
		int limit=jres.get("limit").getAsInt();
		
		//目录过滤查询语句
		cond = parseBilldir(getb,jinfo, cond);
		// From here cond is either empty or starts with " where (", which the contains("where")
		// test below relies on to choose between and and where.
		if(!"".equals(cond)) cond=" where ("+cond+")";
		
		//自定义列表命令		
		String strgy =getb.getFirstStrategy(myString.authorityQueryName()).trim();										
		String wheresql="",joinsql="";
		if(!strgy.equals("")){
			try{
				JsonObject jo = base.getGson().fromJson(strgy,JsonObject.class);
			    joinsql = jo.has("joinsql") ? jo.get("joinsql").getAsString() : "";
				wheresql= jo.has("wheresql") ? jo.get("wheresql").getAsString() : "";								
			}catch(Exception  e){}						
		}
		//自定义列表命令查询语句
		if(!wheresql.equals("")){
			wheresql = SysDao.setSysVarVals(wheresql,user,base);
			if(cond.contains("where")){
				cond+=" and ("+wheresql+")";
			}else{
				cond+=" where ("+wheresql+")";
			}
		}
		
		if(!joinsql.equals("")){
			joinsql = SysDao.setSysVarVals(joinsql,user,base);
		}
		
		
		// Tree views hold treeFuncLock across function creation and the query. For other views the
		// monitor is a fresh Object, so those queries never wait on each other.
		synchronized(getb.isTreeEnable() ? treeFuncLock : new Object()){
		String sql;
		String dbtn = getb.getDbtname();			
		Outdb outdb = base.getOutdb(getb.getDbid());
		if(getb.isTreeEnable()){//启用树型视图		
			String tgf=getb.getTreeGroupField();//树型父项分组			
			if(tgf!=null && !tgf.equals("")){//树型目录视图	
				// Group tree view: returns every row whose group value is among the first limit
				// distinct group values matching cond. MySQL rejects LIMIT directly inside an IN
				// subquery, so the limited list is wrapped in derived table a.
				sql="select * from "+dbtn+" "+joinsql+" where "+tgf+" in(select a."+tgf+" from (select distinct "+tgf+" from "+dbtn+cond+outdb.getLimitStr(0, limit)+") as a)";				
			}else{//明细树型
				String tid = getb.getTreeIdField();
				String ptid = getb.getTreeParentIdField();
				// Detail tree view: the ids of matching rows are joined into one list and expanded
				// by queryTreeGET, and the outer query keeps each row whose tree id is in the
				// expanded list.
				createSqlTreeFunc(outdb,dbtn,tid,ptid);
				sql="select * from "+dbtn+" "+joinsql+" where FIND_IN_SET("+tid+",queryTreeGET((select group_concat("+tid+") from "+dbtn+cond+outdb.getLimitStr(0, limit)+")));";			
			}
			// The tree query applies its limit inside, so -1 is passed to Outdb for the outer
			// query; tree views get no order by clause.
			limit=-1;
		}else{//非树型视图
			//判断是否自定义了排序方式
			cond +=parseSortkeys(getb,limit);
			sql="select * from "+dbtn+" "+joinsql+cond;
		}
		
		return outdb.query(base,sql,null,limit,null);			
		}
	}
	
	//查询all信息，返回resultset结果
	private static List queryAll(JdbcBase base,GETabletree getb,String searchinfo,int offset,int limit,Count out_count,User user) throws Exception{		
		// Paged version of queryAll: offset and limit come from the caller instead of the search
		// keys, and the total row count for the same filter is written into out_count.
		JsonObject jinfo = base.getGson().fromJson(searchinfo,JsonObject.class);
		JsonObject jres = parseSearchkey(base,getb,jinfo,false);//返回结果
		String cond=jres.get("cond").getAsString();
		
		//目录过滤查询语句		
		cond = parseBilldir(getb,jinfo,cond);
		if(!"".equals(cond)) cond=" where ("+cond+")";
		
		//自定义列表命令		
		String strgy =getb.getFirstStrategy(myString.authorityQueryName()).trim();										
		String wheresql="",joinsql="";
		if(!strgy.equals("")){
			try{
				JsonObject jo = base.getGson().fromJson(strgy,JsonObject.class);
				joinsql = jo.has("joinsql") ? jo.get("joinsql").getAsString() : "";
				wheresql= jo.has("wheresql") ? jo.get("wheresql").getAsString() : "";								
			}catch(Exception  e){}						
		}
		//自定义列表命令查询语句
		if(!wheresql.equals("")){
			wheresql = SysDao.setSysVarVals(wheresql,user,base);
			if(cond.contains("where")){
				cond+=" and ("+wheresql+")";
			}else{
				cond+=" where ("+wheresql+")";
			}
		}
		
		if(!joinsql.equals("")){
			joinsql = SysDao.setSysVarVals(joinsql,user,base);
		}
		
		synchronized(getb.isTreeEnable() ? treeFuncLock : new Object()){
		String sql;
		String dbtn=getb.getDbtname();
		Outdb outdb = base.getOutdb(getb.getDbid());
		if(getb.isTreeEnable()){//启用树型视图		
			String tgf=getb.getTreeGroupField();//树型父项分组
			
			if(tgf!=null && !tgf.equals("")){//树型目录视图	
				sql="select * from "+dbtn+" "+joinsql+" where "+tgf+" in(select a."+tgf+" from (select distinct "+tgf+" from "+dbtn+cond+outdb.getLimitStr(offset, limit)+") as a)";							
				//获取最终分类计数
				Count count=CountDao.QueryRows(outdb,dbtn,joinsql+" where "+tgf+" in(select a."+tgf+" from (select distinct "+tgf+" from "+dbtn+cond+") as a)");
				out_count.setCounts(count.getCounts());					
			}else{//明细树型
				String tid = getb.getTreeIdField();
				String ptid = getb.getTreeParentIdField();
				createSqlTreeFunc(outdb,dbtn,tid,ptid);
				sql="select * from "+dbtn+" "+joinsql+" where FIND_IN_SET("+tid+",queryTreeGET((select group_concat("+tid+") from "+dbtn+cond
				+outdb.getLimitStr(offset, limit)+")));";	
								
				// The count is given all matching ids rather than just the page, expanded through
				// the same tree function while the lock is still held.
				Count count=CountDao.QueryRows(outdb,dbtn,joinsql+" where FIND_IN_SET("+tid+",queryTreeGET((select group_concat("+tid+") from "+dbtn+cond+")))");
				out_count.setCounts(count.getCounts());				
			}
			limit=-1;
		}else{//非树型视图
			//判断是否自定义了排序方式
			cond += parseSortkeys(getb,limit);
			sql="select * from "+dbtn+" "+joinsql+cond;
			// At this point cond already carries the order by clause, so that clause is part of
			// the text passed to the count query.
			Count count=CountDao.QueryRows(outdb,dbtn,joinsql+cond);			
			out_count.setCounts(count.getCounts());
		}
		
		return outdb.query(base,sql,null,offset,limit,null);		
		}
	}
	
	//通过getable获取all单据List
	public static List<GEBill> getAllBills(JdbcBase base,GETabletree getb,String searchinfo,User user) throws Exception{		
		// Unpaged search, converted into GEBill objects.
		List rslist=queryAll(base, getb, searchinfo,user);			
		return GETabletreeDao.ConvertToBillList(base,rslist,getb);
	}
	//通过getable获取all单据JsonData
	public static String getAllBillsJsonData1(JdbcBase base,GETabletree getb,String searchinfo,User user) throws Exception{		
		// Unpaged search, returned as JSON array text built by GETabletreeDao.
		List rslist=queryAll(base, getb, searchinfo,user);
		return GETabletreeDao.ConvertToArrayDatas(base,rslist,getb);
	}
	//通过getable获取all单据JsonData
	public static String getAllBillsJsonData2(JdbcBase base,GETabletree getb,String searchinfo,int offset,int limit,Count count,User user) throws Exception{
		// Paged search, returned as JSON array text; count receives the total.
		List rslist=queryAll(base, getb, searchinfo,offset,limit,count,user);
		return GETabletreeDao.ConvertToArrayDatas(base,rslist,getb);
	}
	//通过getable获取单据JsonData-关联关系类型视图
	public static String getRelBillsJsonData(JdbcBase base,GETabletree pgetb,GETabletree relgetb,String bpid,User user) throws Exception{
		// The relation condition comes from the parent node for this related node. An empty
		// condition gives "[]", and so does a parent bill that is missing or hidden by the user's
		// strategy.
		String cond=pgetb.getRelTableCond(relgetb.getId());
		if(cond.isEmpty()){
			return "[]";
		}
		
		cond = RegExp.subSqls(cond);
		GEBill gbill=getBillByid(base,pgetb,bpid,user);
		if(gbill==null){
			return "[]";
		}				
		
		String reldbtn=relgetb.getDbtname();
		
		// Names after 关联表. become relatedTable.column, using the same last-segment lookup and
		// stop-on-unknown rule as parseBilldir.
		final String key="关联表\\.";
		String fn=RegExp.findWord(cond, key);//获取字段名
		if(!fn.equals("")){
			do{
				//替换配置字段名为数据库字段名
				String[] s=fn.split("\\.");//多级字段解析，本单.表单A.表单B.中文字段
				fn=s[s.length-1];
				String fdbn=relgetb.getFieldDbName(fn);//获取数据库字段名
				if(fdbn==null) break;
				cond=cond.replaceAll(key+fn+"(?![\\p{L}\\p{N}_])", reldbtn+"."+fdbn);
				fn=RegExp.findWord(cond, key);//继续获取字段名															
			}while(!fn.equals(""));
		}
				
		// The parent bill fills in its own value references, SysDao fills in system variables, and
		// the result becomes the whole where clause on the related table.
		cond=gbill.subExp(cond, pgetb, base);//直接解析单据变量值
		cond=SysDao.setSysVarVals(cond, user, base);
		
		String sql="select * from "+relgetb.getDbtname()+" where "+cond;			
		Object[] params=new Object[0];		
		Outdb outdb=base.getOutdb(relgetb.getDbid());				
		List rslist=outdb.query(base,sql,params,-1,null);
		return GETabletreeDao.ConvertToArrayDatas(base,rslist,relgetb);
	}
	//获取单据详细界面数据字符串
	public static String getBillJsonDataByBid(JdbcBase base,GETabletree getb,String bid,User user) throws Exception{
		// Returns {"col":{"t":type,"d":value},...} keyed by column name, or "{}" when the bill is
		// not found or has no fields. Only text values are escaped and quoted; other types are
		// written raw and must already be JSON.
		StringBuilder strbuilder=new StringBuilder("");		
		GEBill bill = getBillByid(base,getb,bid,user);
		if(bill!=null){
			List<Field> flds=bill.getFields();
			if(flds!=null && !flds.isEmpty()){
				for(Field fld:flds){
					if(strbuilder.length()>0) strbuilder.append(",");						
					Object v=fld.getValue();
					String ptype=fld.getPureType();
					switch(ptype){
					case "t":
						String s=(v==null?"":v.toString());
						s=RegExp.EscapeJson(s);
						strbuilder.append("\"").append(fld.getDbfname()).append("\":{\"t\":\"").append(ptype).append("\",\"d\":\"").append(s).append("\"}");
						break;
					case "o":
						// Object, date, numeric and other types write a null or empty value as "",
						// and boolean writes false. Example: qty=3 of type d gives
						// "qty":{"t":"d","d":3}.
						strbuilder.append("\"").append(fld.getDbfname()).append("\":{\"t\":\"").append(ptype).append("\",\"d\":").append((v!=null && !v.equals(""))?v:"\"\"").append("}");
						break;
					case "b":
						strbuilder.append("\"").append(fld.getDbfname()).append("\":{\"t\":\"").append(ptype).append("\",\"d\":").append((v!=null && !v.equals(""))?v+"":"false").append("}");
						break;						
					case "d":
						strbuilder.append("\"").append(fld.getDbfname()).append("\":{\"t\":\"").append(ptype).append("\",\"d\":").append((v!=null && !v.equals(""))?v+"":"\"\"").append("}");
						break;
					default:
						strbuilder.append("\"").append(fld.getDbfname()).append("\":{\"t\":\"").append(ptype).append("\",\"d\":").append((v!=null && !v.equals(""))?v+"":"\"\"").append("}");
					}						
				}
			}
		}
		return "{"+strbuilder.toString()+"}";
	}
	//获取明细表关联数据串,{tablename:{},tablename,{}}
	public static String getSubBillJsonDataByPid(JdbcBase base,GETabletree getb,String bpid) throws Exception{
		// For each sub node returns
		// "table":{"type":"subtable","tname","vtype","tid","data":[rows],"ftypes":{...}}. ftypes
		// is keyed by field name and gives each field's type, pure type and column, while each
		// data row maps column names straight to values.
		StringBuilder jsonStr=new StringBuilder("");
		List<GETabletree> subgets=getb.getSubgets();
		if(subgets!=null && !subgets.isEmpty()){
			for (GETabletree subge : subgets) {
				// Each sub node is initialised before its fields are read.
				subge.init(base,null,"");
				StringBuilder dts=new StringBuilder("");
				StringBuilder pts=new StringBuilder("");
				List<Field> flds;
				flds=subge.getFields();
				if(flds!=null){
					//子表结构
					for(Field fld:flds){
						if(pts.length()>0) pts.append(",");
						pts.append("\"").append(fld.getName()).append("\":{\"ft\":\"").append(fld.getType()).append("\",\"pt\":\"").append(SysDao.pureFieldType(fld.getType())).append("\",\"dbfn\":\"").append(fld.getDbfname()).append("\"}");
					}
				}
				
				List<GEBill> geblist=getBillsBypid(base,subge,bpid);
				if(geblist!=null && geblist.size()>0){
					//子表数据
					for(GEBill li:geblist){
						flds=li.getFields();
						if(flds.size()>0){
							if(dts.length()>0) dts.append(",");
							StringBuilder fs=new StringBuilder("");
							for(Field fld:flds){
								if(fs.length()>0) fs.append(",");
								Object v=fld.getValue();
								String ptype=fld.getPureType();
								switch(ptype){
								case "t":
									// Text values pass through base.parseFormat before escaping,
									// unlike in getBillJsonDataByBid.
									String s=(v==null?"":base.parseFormat(v).toString());
									s=RegExp.EscapeJson(s);
									fs.append("\"").append(fld.getDbfname()).append("\":\"").append(s).append("\"");	
									break;
								case "o":
									fs.append("\"").append(fld.getDbfname()).append("\":").append((v!=null && !v.equals(""))?v:"\"\"");
									break;
								case "b":
									fs.append("\"").append(fld.getDbfname()).append("\":").append((v!=null && !v.equals(""))?v+"":"false");
									break;						
								case "d":
									fs.append("\"").append(fld.getDbfname()).append("\":").append((v!=null && !v.equals(""))?v+"":"\"\"");
									break;
								default:
									fs.append("\"").append(fld.getDbfname()).append("\":").append((v!=null && !v.equals(""))?v+"":"\"\"");
									
								}								
							}
							dts.append("{").append(fs).append("}");
						}
					}											
				}
				if(jsonStr.length()>0) jsonStr.append(",");
				jsonStr.append("\"").append(subge.getDbtname()).append("\":{\"type\":\"subtable\",\"tname\":\"").append(subge.getName())
				.append("\",\"vtype\":\"").append(subge.getViewType())
				.append("\",\"tid\":\"").append(subge.getId())
				.append("\",\"data\":[").append(dts).append("]")
				.append(",\"ftypes\":{").append(pts).append("}").append("}");
			}
		}		
		return "{"+jsonStr.toString()+"}";
	}
	//子表单
	private static List getAllBypid(JdbcBase base,GETabletree getsub,String pid) throws Exception{
		// Selects all rows of a sub node that have the given parent key, sorted by its sort keys.
		// Unlike parseSortkeys, columns here carry no table prefix and never get +0.
		Outdb outdb=base.getOutdb(getsub.getDbid());
		String pidfield=outdb.getPidkey(getsub.getDbtname());
		String sql="select * from "+getsub.getDbtname()+" where "+pidfield+"=? ";
		JsonArray jsk = getsub.getJsortkeys();//判断是否自定义了排序
		if(jsk!=null && jsk.size()>0){
			for(int i=0;i<jsk.size();i++){
				JsonObject jo = (JsonObject)jsk.get(i).getAsJsonObject();
				if(i>0){
					sql+=",";
				}else{
					sql+=" order by ";
				}
				sql+=jo.get("fdbname").getAsString()+" "+(jo.get("asc").getAsBoolean()?"asc":"desc")+" ";
			}
		}
		
		Object[] params=new Object[1];
		params[0]=pid;		
		return outdb.query(base,sql,params,-1,null);
	}
	
	//通过父ID查询子表单，返回单据列表
	public static List<GEBill> getBillsBypid(JdbcBase base,GETabletree getsub,String pid) throws Exception{
		List rslist=getAllBypid(base, getsub, pid);		
		return GETabletreeDao.ConvertToBillList(base,rslist,getsub);		
	}
	
	//通过父ID查询子表单，返回jsonarray字符串
	public static String getBillsJsonDataBypid(JdbcBase base,GETabletree getsub,String pid) throws Exception{
		List rslist = getAllBypid(base,getsub,pid);		
		return GETabletreeDao.ConvertToArrayDatas(base,rslist,getsub);			
	}
	
	//通过条件查询单据，返回单据列表
	public static List<GEBill> getBillsByCond(JdbcBase base,GETabletree getb,String cond) throws Exception{		
		// cond is rewritten by the node's parseSqlFields before use, and an empty cond returns the
		// whole table.
		String sql="select * from "+getb.getDbtname()+(cond.equals("") ? "" : " where "+getb.parseSqlFields(cond));		
		Object[] params=new Object[0];
		Outdb outdb=base.getOutdb(getb.getDbid());
		List rslist=outdb.query(base,sql,params,-1,null);
		return GETabletreeDao.ConvertToBillList(base,rslist,getb);		
	}
	
	//通过条件查询单据，返回jsonarray字符串
	public static String getBillsJsonDataByCond(JdbcBase base,GETabletree getb,String cond) throws Exception{		
		String sql="select * from "+getb.getDbtname()+(cond.equals("") ? "" : " where "+getb.parseSqlFields(cond));		
		Object[] params=new Object[0];
		Outdb outdb=base.getOutdb(getb.getDbid());
		List rslist=outdb.query(base,sql,params,-1,null);	
		return GETabletreeDao.ConvertToArrayDatas(base,rslist,getb);		
	}
	
	//通过父ID查询子表单ID列表，返回resultset的id列表
	public static List getBillIdsBypid(JdbcBase base,GETabletree getsub,String pid) throws Exception{
		// Returns the child ids as strings, or null rather than an empty list when there are none,
		// so callers must test for null.
		Outdb outdb=base.getOutdb(getsub.getDbid());
		String idfield=outdb.getIdkey(getsub.getDbtname());
		String pidfield=outdb.getPidkey(getsub.getDbtname());
		String sql="select "+idfield+" from "+getsub.getDbtname()+" where "+pidfield+"=? ";
		Object[] params=new Object[1];
		params[0]=pid;		
		List rslist=outdb.query(base,sql,params,-1,null);
		List geblist=new ArrayList();
		if(rslist!=null && !rslist.isEmpty()){			
			for(Object li:rslist){
				HashMap rowData=(HashMap)li;
				geblist.add(rowData.get(idfield).toString());
			}
			return geblist;
		}else{
			return null;
		}			
	}
	
	/**
	 * Same as the overload above, but it reads on the caller's connection, so rows written earlier
	 * on that connection are seen.
	 */
	public static List getBillIdsBypid(JdbcBase base,Connection conn,GETabletree getsub,String pid) throws Exception{
		Outdb outdb=getsub.getOutdb(base);
		String idfield=outdb.getIdkey(getsub.getDbtname());
		String pidfield=outdb.getPidkey(getsub.getDbtname());
		String sql="select "+idfield+" from "+getsub.getDbtname()+" where "+pidfield+"=? ";
		Object[] params=new Object[1];
		params[0]=pid;		
		List rslist=outdb.query(conn,sql,params,-1);
		List geblist=new ArrayList();
		if(rslist!=null && !rslist.isEmpty()){			
			for(Object li:rslist){
				HashMap rowData=(HashMap)li;
				geblist.add(rowData.get(idfield).toString());
			}
			return geblist;
		}else{
			return null;
		}			
	}
	
	//单据保存编辑
	public static String editBill(JdbcBase base,User user,GETabletree getb,String bid,String jsonContent) throws Exception {
		// Saves an edited main bill and its sub tables in one transaction on the base and target
		// databases. Only base-database nodes may be edited, and a locked bill is refused before
		// anything is written.
		Dbconnections dbconns=new Dbconnections(base);
		dbconns.setEnvironment(user,base.getServletContext());
		try{
			if(!getb.getDbname().equals(DbDao.getBaseDbName())) throw new Exception("不能修改外部数据表单！");
			
			boolean bAutoCommit = false;//true提交给事物自动完成
			dbconns.add(DbDao.getBaseDbid(),bAutoCommit);
			dbconns.add(getb.getDbid(),bAutoCommit);									
			// The current row is read on the transaction's connection to check its lock state and
			// to take its first field for the log text.
			GEBill geb=getBillByid(base, dbconns.getConnection(getb.getDbid(),bAutoCommit), getb,bid);
			if(geb!=null && geb.isLocked()) throw new Exception("表单已经锁定，不能编辑！");
			
			String first="";
			if(geb != null && geb.getFields() !=null){
				// Assumes the loaded bill has at least one field; first becomes "[name:value]".
				Field fld=(Field)geb.getFields().get(0);
				if(fld.getValue()!=null) first="["+ fld.getName() +":"+fld.getValue().toString()+"]";
			}
										
			List jmissions=new ArrayList();
			List dgetbs=new ArrayList();
			List dpgetbs=new ArrayList();
			JsonObject jmd=new JsonObject();//main data
			JsonObject jld=new JsonObject();//list data
			// Must run before the fields are built. When missions exist, the fields come from
			// getMainFields2, which also fills jmd with the main data the missions read.
			boolean bSaveMission=initSaveMissions(base,getb.getId(),"AfterEditSave",user,jmissions,dgetbs,dpgetbs,dbconns);		
			//保存本单主表数据
			geb=new GEBill(getb,bid,"");
			String username = user==null ? myString.anyoneRoleName() : user.getName();							
			geb.setFields(bSaveMission ? getMainFields2(base,getb,jsonContent,jmd,username,bid,"edit") : getMainFields(base,getb,jsonContent,username,bid,"edit") );		
			update(base,dbconns.getConnection(getb.getDbid(),bAutoCommit), geb,getb,user);			
			//保存本单子表明细数据
			updateSubbills(base, getb, bid, dbconns, bAutoCommit, jsonContent, user, bSaveMission, jld);				
			//执行保存后任务
			if(bSaveMission){
				execMissions(jmissions, dgetbs, dpgetbs, jmd, jld,"修改保存后公式", dbconns, bAutoCommit);
			}
			//添加日志
			if(getb.isUpdatelog()) LogDao.add(base,dbconns.getConnection(DbDao.getBaseDbid(),bAutoCommit),getb.getName()+":bid["+bid+"]"+first,"update");			
			// Only full success reaches the commit. Any exception calls dbconns.Rollback and is
			// rethrown, and release always runs.
			dbconns.Commit();
			return "{\"msg\":\"ok\",\"bid\":\""+bid+"\"}";
		}catch(Exception ex){
			dbconns.Rollback();
			throw ex;			
		}finally{
			dbconns.release();					
		}
				
	}
	
	//单据新增保存
	public static String addBill(JdbcBase base,User user,GETabletree getb,String jsonContent) throws Exception {
		// Creates a new main bill with a fresh id from SysDao.getUUID16, plus its sub rows and any
		// after-new-save missions, in one transaction. Returns the new id and the saved main data.
		Dbconnections dbconns=new Dbconnections(base);
		dbconns.setEnvironment(user,base.getServletContext());
		try{
			if(!getb.getDbname().equals(DbDao.getBaseDbName())) throw new Exception("不能新建外部数据表单！");
			
			String idfield=getb.getIdkey();
			boolean bAutoCommit = false;//true提交给事物自动完成
			dbconns.add(DbDao.getBaseDbid(),bAutoCommit);
			dbconns.add(getb.getDbid(),bAutoCommit);					
			//保存本单主表数据
			String id=SysDao.getUUID16("");
			GEBill geb=new GEBill(getb,id,"");						
			String username=user==null ? myString.anyoneRoleName() : user.getName();
			List jmissions=new ArrayList();
			List dgetbs=new ArrayList();
			List dpgetbs=new ArrayList();			
			JsonObject jmd=new JsonObject();//main data
			JsonObject jld=new JsonObject();//list data
			boolean bSaveMission=initSaveMissions(base,getb.getId(),"AfterNewSave",user,jmissions,dgetbs,dpgetbs,dbconns);
			geb.setFields(bSaveMission ? getMainFields2(base,getb,jsonContent,jmd,username,id,"new") : getMainFields(base,getb,jsonContent,username,id,"new"));
			add(base,dbconns.getConnection(getb.getDbid(),bAutoCommit), geb,getb,user);			
			
			String bid;
			if(DbDao.getBaseDbName().equals(getb.getDbname())){
				bid=id;
			}else{
				bid=geb.getFieldValue(idfield).toString();
			}
			String first="";
			// This check runs after the insert, so a node without fields still fails here and the
			// catch below rolls the insert back.
			if(getb.getFields().isEmpty()) throw new Exception("主表还没有定义数据项，不能保存单据数据！");
			Field fld=(Field)getb.getFields().get(0);
			Object o=geb.getFieldValue(fld.getDbfname());
			if(o!=null) first="["+ fld.getName() +":"+o.toString()+"]";
			
			//保存本单子表明细数据
			updateSubbills(base, getb, bid, dbconns, bAutoCommit, jsonContent, user, bSaveMission, jld);			
			//执行保存后任务
			if(bSaveMission){
				execMissions(jmissions, dgetbs, dpgetbs, jmd, jld,"新建保存后公式", dbconns, bAutoCommit);
			}	
			//添加日志
			if(getb.isUpdatelog()) LogDao.add(base,dbconns.getConnection(DbDao.getBaseDbid(),bAutoCommit),getb.getName()+":bid["+bid+"]"+first,"add");
									
			// Bookmarks are updated only for a logged-in user, on the base connection of the same
			// transaction.
			if(user!=null) editBookMarks(base, dbconns.getConnection(DbDao.getBaseDbid(),bAutoCommit), user, getb);
			dbconns.Commit();
			
			// The main data is rendered from the in-memory bill after commit. It shows the values
			// as sent plus the stamps added here, not values computed by the database.
			return "{\"msg\":\"ok\",\"bid\":\""+bid+"\",\"maindata\":"+getBillDataJson(base,getb,geb,user)+"}";
		}catch(Exception ex){
			dbconns.Rollback();
			throw ex;
		}finally{
			dbconns.release();					
		}					
	}
	
	//本单子表单修改
	private static void updateSubbills(JdbcBase base, GETabletree getb, String bid  ,Dbconnections dbconns,boolean bAutoCommit,
			String jsonContent,User user,boolean bSaveMission,JsonObject jld) throws Exception {
		
		// Reconciles the stored sub rows with those in jsonContent for each sub node of getb. All
		// sub writes use the connection for the parent node's dbid.
		List<GETabletree> getsubs=GETabletreeDao.getAllByParentid(base, getb.getId());
		if(getsubs!=null && !getsubs.isEmpty()){
			for(GETabletree getsub:getsubs){
				String subdbtn=getsub.getDbtname();
				// Sub nodes with no table are skipped.
				if(subdbtn.equals("") || subdbtn.equals("null")) continue;
				getsub.init(base,null,"");
				List idlist=getBillIdsBypid(base, dbconns.getConnection(getb.getDbid(),bAutoCommit), getsub, bid);//获取数据库中已有的子单据id
				List<GEBill> geblist=(bSaveMission ? getSubBills2(base,getsub,bid,jsonContent,user==null ? myString.anyoneRoleName() : user.getName(),jld) :
					getSubBills(base,getsub,bid,jsonContent,user==null ? myString.anyoneRoleName() : user.getName()));					
				// Stored ids missing from the incoming rows are deleted, and matched incoming rows
				// are flagged bInpre. If no rows arrive at all, every stored row for this parent
				// is deleted.
				if(idlist!=null){
					if(geblist!=null && geblist.size()>0){
						//更新子表单
						if(!geblist.isEmpty()){														
							for(Object o:idlist){
								boolean have=false;
								//数据库里有，比较是否已经存在
								for(GEBill gebs:geblist){
									if(o.toString().equals(gebs.getId())){
										have=true;
										gebs.setbInpre(true);
									}
								}
								if(!have){
									delete(base, dbconns.getConnection(getb.getDbid(),bAutoCommit), getsub, o.toString());
								}
							}							
						}
					}else{
						deleteByPid(base, dbconns.getConnection(getb.getDbid(),bAutoCommit), getsub, bid);//全删除
					}
				}				
				if(geblist!=null && !geblist.isEmpty()){						
					//更新或新增子表单
					for(GEBill gebs:geblist){
						// Flagged rows are updated and the rest inserted. Example: stored ids 1,2
						// and incoming 2,3 delete 1, update 2 and insert 3.
						if(gebs.isbInpre()){
							update(base, dbconns.getConnection(getb.getDbid(),bAutoCommit), gebs, getsub, user);
						}else{
							add(base, dbconns.getConnection(getb.getDbid(),bAutoCommit), gebs, getsub, user);
						}						
					}				
				}
			}		
		}					
	}
	
	//获取本单子表单
	private static List<GEBill> getSubBills(JdbcBase base,GETabletree getsb,String pid,String content,String username) throws Exception{
		// Reads content.subtables[table] as an array of row objects keyed by column name and turns
		// each into a bill of this sub node. A missing key or an empty array gives an empty list.
		JsonObject jo = base.getGson().fromJson(content,JsonObject.class);
		List<GEBill> gebills = new ArrayList<GEBill>();
		Outdb outdb=getsb.getOutdb(base);
		String idfield=outdb.getIdkey(getsb.getDbtname());
		String pidfield=outdb.getPidkey(getsb.getDbtname());
		String pidtype=outdb.getPidType(getsb.getDbtname());
		if(jo.has("subtables")){
			JsonObject fjos = jo.getAsJsonObject("subtables");
			if(fjos.has(getsb.getDbtname())){
				JsonArray datas = fjos.getAsJsonArray(getsb.getDbtname());				
				if(datas.size()>0){
					long l=System.currentTimeMillis();
					Date date=new Date(l);
					for(JsonElement o : datas) {					
						JsonObject dt=base.getGson().fromJson(o,JsonObject.class);
						//为子表生成id
						String iid=null;
						// The row id is taken from "bid", else from the id column, else built from
						// the current millisecond time plus SysDao.getRandom(6).
						if(dt.has("bid")) {
							iid = dt.get("bid").getAsString();
						}else if(dt.has(idfield)){
							iid = dt.get(idfield).getAsString();
						}
						if(iid==null || iid.equals("")) iid=System.currentTimeMillis()+SysDao.getRandom(6);
						GEBill gemb=new GEBill(getsb,iid,pid);
						
						List<Field> flds=new ArrayList();
						//打包字段
						for(Field fld:getsb.getFields()){
							String fdbn=fld.getDbfname();
							if(!pidfield.equals(fld.getDbfname())){						
								// A field with no value gets no Field, except that an autonum
								// field is given the next number; the parent-key field always gets
								// pid.
								Object v=getFieldValue(base,dt,fdbn,fld);
								if(v==null && (fld.getDataspecitype().equals("autonum")||fld.getDataspecitype().equals("自动编号"))){									
									//自动编号自增长或编号规则
									v=base.getSysNum(fld.getDataspeciid(),fld.getDataspecicontent(),base.getUser());
								}
								if(v!=null){
									flds.add(new Field("","",true,false,fld.getDbfname(),fld.getType(),"", "", 0,v,"","","",fld.getDefaultval(),"",fld.getFieldwidth(),fld.getLockcond(),fld.getPfLockcond(),fld.getViewSelModal(),fld.getFieldtitle(),false,null));
								}
							}else{
								flds.add(new Field("","",true,false,fld.getDbfname(),fld.getType(),"", "", 0,pid,"","","",fld.getDefaultval(),"",fld.getFieldwidth(),fld.getLockcond(),fld.getPfLockcond(),fld.getViewSelModal(),fld.getFieldtitle(),true,null));
							}
						}
						// On the base database the state field is dropped and the id and stamp
						// fields are forced. createtime and createname are set on every row, but
						// update skips them on that database, so they persist only on insert.
						if(DbDao.getBaseDbName().equals(outdb.getName())){//内部表
							delField(flds,"state");//状态参数化锁定
							replaceField(flds,idfield,new Field(idfield,"",true,false,idfield,"文本","", "", 0,iid,"","","",null,"","","","","","",true,null));
							replaceField(flds,"updatetime",new Field("修改日期","",true,false,"updatetime","日期时间","", "", 0,date,"","","","",null,"","","","","",true,null));
							replaceField(flds,"updatename",new Field("修改人","",true,false,"updatename","文本","", "", 0,username,"","","",null,"","","","","","",true,null));
							replaceField(flds,"createtime",new Field("建立日期","",true,false,"createtime","日期时间","", "", 0,date,"","","",null,"","","","","","",true,null));			
							replaceField(flds,"createname",new Field("建立人","",true,false,"createname","文本","", "", 0,username,"","","",null,"","","","","","",true,null));
						}
						// If the sub node defines no parent-key field, one is added, typed by
						// Outdb's parent key type: "t" gives text, anything else integer.
						if(getsb.getField(pidfield)==null){
							//子表字段中没有父键时补上父键
							if(pidtype.equals("t")){
								flds.add(new Field(pidfield,"",true,false,pidfield,"文本","", "", 0, pid,"","","",null,"","","","","","",true,null));
							}else{
								flds.add(new Field(pidfield,"",true,false,pidfield,"整数","", "", 0, pid,"","","",null,"","","","","","",true,null));
							}							
						}
						
						gemb.setFields(flds);
						// The bill id is re-read from the id field so it matches the value being
						// written.
						gemb.setId(gemb.getFieldValue(idfield).toString());
						gebills.add(gemb);
						
					}				
				}
			}						
		}
		return gebills;
	}
	/**
	 * Removes only the first field with that column name and returns at once, which also avoids a
	 * ConcurrentModificationException from continuing the for-each after a removal.
	 */
	private static void delField(List<Field> flds, String fdbname) {
		for(Field fld : flds){
			if(fld.getDbfname().equals(fdbname)){
				flds.remove(fld);
				return;
			}
		}
	}
	/**
	 * Replaces the first field with that column name in place, keeping its position, or appends
	 * fld when there is none.
	 */
	private static void replaceField(List<Field> flds, String fdbname,
			Field fld) {
		for(int i=0;i<flds.size();i++){
			Field f=flds.get(i);
			if(f.getDbfname().equals(fdbname)){
				flds.set(i,fld);
				return;
			}
		}
		flds.add(fld);
	}
	
	//获取本单子表单
	private static List<GEBill> getSubBills2(JdbcBase base,
			GETabletree getsb, String pid, String content,
			String username,JsonObject jld) throws Exception {
		// Builds the same rows as getSubBills, and also stores them in jld under "本单.<sub name>"
		// as an array of objects keyed "本单.<sub name>.<field name>" with {"t":type,"d":text}, the
		// shape missions read.
		JsonObject jo = base.getGson().fromJson(content,JsonObject.class);
		List<GEBill> gebills = new ArrayList<GEBill>();
		Outdb outdb=getsb.getOutdb(base);
		String idfield=outdb.getIdkey(getsb.getDbtname());
		String pidfield=outdb.getPidkey(getsb.getDbtname());
		String pidtype=outdb.getPidType(getsb.getDbtname());
		if(jo.has("subtables")){
			JsonObject fjos = jo.getAsJsonObject("subtables");
			if(fjos.has(getsb.getDbtname())){
				JsonArray datas = fjos.getAsJsonArray(getsb.getDbtname());				
				if(datas.size()>0){
					String tname="本单."+getsb.getName();
					// A null jld gets a local object, and the caller never sees its contents.
					if(jld==null){
						jld=new JsonObject();
					}
					JsonArray newjarr=new JsonArray();
					long l=System.currentTimeMillis();
					Date date=new Date(l);					
					for(JsonElement o : datas) {
						JsonObject oo=new JsonObject();
						JsonObject dt=base.getGson().fromJson(o,JsonObject.class);
						//为子表生成id
						String iid=null;
						if(dt.has("bid")) {
							iid = dt.get("bid").getAsString();
						}else if(dt.has(idfield)){
							iid = dt.get(idfield).getAsString();
						}
						if(iid==null || iid.equals("")) iid=System.currentTimeMillis()+SysDao.getRandom(6);
						GEBill gemb=new GEBill(getsb,iid,pid);
						
						List<Field> flds=new ArrayList();
						//打包字段
						for(Field fld:getsb.getFields()){
							JsonObject tjo=new JsonObject();
							tjo.addProperty("t",fld.getPureType());			
							String fdbn=fld.getDbfname();
							if(!pidfield.equals(fld.getDbfname())){						
								Object v=getFieldValue(base,dt,fdbn,fld);
								if(v==null && (fld.getDataspecitype().equals("autonum")||fld.getDataspecitype().equals("自动编号"))){
									//自动编号自增长或编号规则
									v=base.getSysNum(fld.getDataspeciid(),fld.getDataspecicontent(),base.getUser());
								}
								if(v!=null){
									flds.add(new Field("","",true,false,fld.getDbfname(),fld.getType(),"", "", 0, v,"","","",fld.getDefaultval(),"",fld.getFieldwidth(),fld.getLockcond(),fld.getPfLockcond(),fld.getViewSelModal(),fld.getFieldtitle(),false,null));									
								}								
								tjo.addProperty("d", v==null?"":v.toString());
							}else{
								flds.add(new Field("","",true,false,fld.getDbfname(),fld.getType(),"", "", 0, pid,"","","",fld.getDefaultval(),"",fld.getFieldwidth(),fld.getLockcond(),fld.getPfLockcond(),fld.getViewSelModal(),fld.getFieldtitle(),true,null));
								tjo.addProperty("d",pid);
							}
							oo.add(tname+"."+fld.getName(),tjo);
						}
						if(DbDao.getBaseDbName().equals(outdb.getName())){//内部表
							delField(flds,"state");//状态参数化锁定
							replaceField(flds,idfield,new Field(idfield,"",true,false,idfield,"文本","", "", 0,iid,"","","",null,"","","","","","",true,null));
							replaceField(flds,"updatetime",new Field("修改日期","",true,false,"updatetime","日期时间","", "", 0,date,"","","","",null,"","","","","",true,null));
							replaceField(flds,"updatename",new Field("修改人","",true,false,"updatename","文本","", "", 0,username,"","","",null,"","","","","","",true,null));
							replaceField(flds,"createtime",new Field("建立日期","",true,false,"createtime","日期时间","", "", 0,date,"","","",null,"","","","","","",true,null));			
							replaceField(flds,"createname",new Field("建立人","",true,false,"createname","文本","", "", 0,username,"","","",null,"","","","","","",true,null));
														
							// These lookups go by display name, so the sub node must define fields
							// named after the id column and named 修改日期, 建立日期, 修改人 and 建立人. A
							// missing one yields null and addProperty throws.
							oo.getAsJsonObject(tname+"."+idfield).addProperty("d",iid);
							SimpleDateFormat sdf = base.getDateTimeFormat();
							oo.getAsJsonObject(tname+".修改日期").addProperty("d",sdf.format(date));
							oo.getAsJsonObject(tname+".建立日期").addProperty("d",sdf.format(date));
							oo.getAsJsonObject(tname+".修改人").addProperty("d",username);
							oo.getAsJsonObject(tname+".建立人").addProperty("d",username);
						}
						if(getsb.getField(pidfield)==null){
							JsonObject tjo=new JsonObject();
							if(pidtype.equals("t")){
								flds.add(new Field(pidfield,"",true,false,pidfield,"文本","", "", 0, pid,"","","",null,"","","","","","",true,null));
								tjo.addProperty("t","t");
							}else{
								flds.add(new Field(pidfield,"",true,false,pidfield,"整数","", "", 0, pid,"","","",null,"","","","","","",true,null));
								tjo.addProperty("t","d");
							}
							tjo.addProperty("d",pid);
							oo.add(tname+"."+pidfield,tjo);
						}
						
						gemb.setFields(flds);
						gemb.setId(gemb.getFieldValue(idfield).toString());
						gebills.add(gemb);
						newjarr.add(oo);
					}
					jld.add(tname,newjarr);
				}
			}						
		}
		return gebills;
	}
	
	//编辑收藏夹
	private static void editBookMarks(JdbcBase base, Connection conn, User user, GETabletree getb) throws SQLException {
		// Counts new bills per node in the user's bookmark record (Svn type 用户书签, searched by user
		// id), only for nodes marked navigate. A missing record is created with cnt 1, an existing
		// entry for this node has cnt raised by one, for example 2 to 3, and other entries are
		// kept.
		if(!getb.isNavigate()) return;
		String tid=getb.getId()+"";
		String tname=getb.getBiastitle();
		String type="用户书签";
		String searchid=user.getId()+"";
		int version=0;
		Svn svn = SvnDao.findLastOne(base, conn, user.getId()+"", type);
		if(svn==null){
			svn = new Svn(0,"新增表单",type,"{\"addbill\":{\""+tid+"\":{\"cnt\":1,\"navnew\":"+getb.isNavNew()+",\"name\":\""+tname+"\",\"iconid\":"+getb.getDbid()+",\"geticon\":\""+getb.getGETicon()+"\"}}}",user.getName(),searchid,version,"");
			SvnDao.add(base, conn, svn);
		}else{										
			JsonObject jo =base.getGson().fromJson(svn.getContent(),JsonObject.class);//记录			
			if(jo.has("addbill")){
				JsonObject jadd =jo.getAsJsonObject("addbill");
				if(jadd!=null && jadd.size()>0){
					boolean have=false;
					for(Object o:jadd.keySet()){
						String id=o.toString();
						if(id.equals(tid)){
							have=true;
							int cnt=0;
							JsonObject oo= jadd.getAsJsonObject(tid);
							if(oo.has("cnt")) cnt=oo.get("cnt").getAsInt();
							// The whole entry is rebuilt, so name, icon and navnew follow the
							// node's current settings.
							cnt++;
							//更新用户书签
							jadd.add(tid,base.getGson().fromJson("{\"cnt\":"+cnt+",\"navnew\":"+getb.isNavNew()+",\"name\":\""+tname+"\",\"iconid\":"+getb.getDbid()+",\"geticon\":\""+getb.getGETicon()+"\"}",JsonObject.class));
							
							break;
						}
					}
					if(!have){
						jadd.add(tid,base.getGson().fromJson("{\"cnt\":1,\"navnew\":"+getb.isNavNew()+",\"name\":\""+tname+"\",\"iconid\":"+getb.getDbid()+",\"geticon\":\""+getb.getGETicon()+"\"}",JsonObject.class));
					}
				}else{
					jo.add("addbill",base.getGson().fromJson("{\""+tid+"\":{\"cnt\":1,\"navnew\":"+getb.isNavNew()+",\"name\":\""+tname+"\",\"iconid\":"+getb.getDbid()+",\"geticon\":\""+getb.getGETicon()+"\"}}",JsonObject.class));
				}
			}else{
				jo.add("addbill",base.getGson().fromJson("{\""+tid+"\":{\"cnt\":1,\"navnew\":"+getb.isNavNew()+",\"name\":\""+tname+"\",\"iconid\":"+getb.getDbid()+",\"geticon\":\""+getb.getGETicon()+"\"}}",JsonObject.class));//添加对象成员
			}
			svn.setContent(jo.toString());
			SvnDao.Update(base, conn, svn);
		}				
	}
	
	//获取保存单据数据
	private static List<Field> getMainFields(JdbcBase base, GETabletree getb, String content, String username,String bid,String mode) throws Exception {
		// Reads content.mainfields, keyed by column name, into fields of getb. Null values are
		// left out, except that autonum fields get the next number.
		JsonObject jo = base.getGson().fromJson(content,JsonObject.class);		
		List<Field> fldlist = new ArrayList<Field>();
		if(jo.has("mainfields")){
			JsonObject fjos = jo.getAsJsonObject("mainfields");
			if(fjos.size()>0){
				for(Field fld: getb.getFields()){
					String fdbn=fld.getDbfname();
					Object v=getFieldValue(base,fjos,fdbn,fld);
					if(v==null && (fld.getDataspecitype().equals("autonum")||fld.getDataspecitype().equals("自动编号"))){
						//自动编号自增长或编号规则
						v=base.getSysNum(fld.getDataspeciid(),fld.getDataspecicontent(),base.getUser());
					}
					if(v!=null){
						fldlist.add(new Field(fld.getName(),"",fld.isReadonly(),fld.isNotnull(),fdbn,fld.getType(),"", "", 0, v,"","","",fld.getDefaultval(),"",fld.getFieldwidth(),fld.getLockcond(),fld.getPfLockcond(),fld.getViewSelModal(),fld.getFieldtitle(),fld.isDirhide(),null));
					}															
				}			
			}
		}
		long l=System.currentTimeMillis();
		Date date=new Date(l);		
		String idfield=getb.getIdkey();
		String pidfield=getb.getPidkey();
		// The state field is never taken from the client. The parent key is always "", the id is
		// bid, and the update stamps are set; create stamps are added only in "new" mode.
		delField(fldlist,"state");//状态参数化锁定
		replaceField(fldlist,pidfield,new Field(pidfield,"",true,false,pidfield,"文本","", "", 0,"","","","",null,"","","","","","",true,null));
		replaceField(fldlist,idfield,new Field(idfield,"",true,false,idfield,"文本","", "", 0,bid,"","","",null,"","","","","","",true,null));		
		replaceField(fldlist,"updatetime",new Field("修改日期","",true,false,"updatetime","日期时间","", "", 0,date,"","","",null,"","","","","","",true,null));
		replaceField(fldlist,"updatename",new Field("修改人","",true,false,"updatename","文本","", "", 0,username,"","","",null,"","","","","","",true,null));
		if(mode.equals("new")){
			replaceField(fldlist,"createtime",new Field("建立日期","",true,false,"createtime","日期时间","", "", 0,date,"","","",null,"","","","","","",true,null));			
			replaceField(fldlist,"createname",new Field("建立人","",true,false,"createname","文本","", "", 0,username,"","","",null,"","","","","","",true,null));
		}
		return fldlist;
	}
	//获取保存单据数据,返回json
	private static List<Field> getMainFields2(JdbcBase base, GETabletree getb,
			String content,JsonObject jmd, String username, String bid,String mode) throws Exception {
		// Builds the same fields as getMainFields. When mainfields is present it also fills jmd
		// with "本单.<field name>" → {"t":type,"d":value}, one entry per node field, with "" for
		// fields that have no value.
		JsonObject jo = base.getGson().fromJson(content,JsonObject.class);
				
		List<Field> fldlist = new ArrayList<Field>();
		if(jo.has("mainfields")){
			JsonObject fjos = jo.getAsJsonObject("mainfields");
			if(fjos.size()>0){
				for(Field fld: getb.getFields()){
					String fdbn=fld.getDbfname();
					Object v=getFieldValue(base,fjos,fdbn,fld);
					if(v==null && (fld.getDataspecitype().equals("autonum")||fld.getDataspecitype().equals("自动编号"))){
						//自动编号自增长或编号规则
						v=base.getSysNum(fld.getDataspeciid(),fld.getDataspecicontent(),base.getUser());
					}
					if(v!=null){
						fldlist.add(new Field(fld.getName(),"",fld.isReadonly(),fld.isNotnull(),fdbn,fld.getType(),"", "", 0, v,"","","",fld.getDefaultval(),"",fld.getFieldwidth(),fld.getLockcond(),fld.getPfLockcond(),fld.getViewSelModal(),fld.getFieldtitle(),fld.isDirhide(),null));
					}
									
					String ptype=fld.getPureType();
					JsonObject tjo=new JsonObject();					
					tjo.addProperty("t",ptype);
					switch(ptype){
					case "o":
						if(v==null){
							tjo.addProperty("d","");
						}else{
							// Object values are stored as parsed JSON where possible, so missions
							// see structure rather than text.
							tjo.add("d",objData(base,v));
						}
						break;					
					default:
						tjo.addProperty("d", v==null?"":v.toString());
					}
					jmd.add("本单."+fld.getName(),tjo);//数据解析格式
				}			
			}
		}
		long l=System.currentTimeMillis();
		Date date=new Date(l);
		SimpleDateFormat sdf=base.getDateTimeFormat();
		String idfield=getb.getIdkey();
		String pidfield=getb.getPidkey();
		delField(fldlist,"state");//状态参数化锁定
		replaceField(fldlist,pidfield,new Field(pidfield,"",true,false,pidfield,"文本","", "", 0,"","","","",null,"","","","","","",true,null));
		replaceField(fldlist,idfield,new Field(idfield,"",true,false,idfield,"文本","", "", 0,bid,"","","",null,"","","","","","",true,null));		
		replaceField(fldlist,"updatetime",new Field("修改日期","",true,false,"updatetime","日期时间","", "", 0,date,"","","",null,"","","","","","",true,null));
		replaceField(fldlist,"updatename",new Field("修改人","",true,false,"updatename","文本","", "", 0,username,"","","",null,"","","","","","",true,null));
		// These lookups by display name need fields whose names equal the id and parent-key column
		// names and the stamp names, and they need mainfields to have been present. Otherwise they
		// yield null and addProperty throws.
		jmd.getAsJsonObject("本单."+pidfield).addProperty("d","");
		jmd.getAsJsonObject("本单."+idfield).addProperty("d",bid);
		jmd.getAsJsonObject("本单.修改日期").addProperty("d",sdf.format(date));
		jmd.getAsJsonObject("本单.修改人").addProperty("d",username);
		if(mode.equals("new")){
			replaceField(fldlist,"createtime",new Field("建立日期","",true,false,"createtime","日期时间","", "", 0,date,"","","",null,"","","","","","",true,null));			
			replaceField(fldlist,"createname",new Field("建立人","",true,false,"createname","文本","", "", 0,username,"","","",null,"","","","","","",true,null));
			jmd.getAsJsonObject("本单.建立日期").addProperty("d",sdf.format(date));
			jmd.getAsJsonObject("本单.建立人").addProperty("d",username);
		}				
		return fldlist;
	}	
	
	//获取字段数据	
	private static Object getFieldValue(JdbcBase base, JsonObject dt, String fdbn, Field fld) {
		// Returns null when the key is absent or JSON null. Text stays a string, and object JSON
		// is serialized back to text. Boolean strings "true"/"false" become Boolean, and other
		// types use Gson's default mapping, where numbers come back as Double, so 3 becomes 3.0.
		Object v=null;
		JsonElement d=dt.get(fdbn);
		if(d!=null && !d.isJsonNull()){								
			switch(fld.getPureType()){
			case "t"://保持字符串格式
				v = d.getAsString();
				break;
			case "o"://字段解析成对象
				if(d.isJsonObject()){
					v = base.getGson().toJson(d);//保持对象
				}else{
					v = d.getAsString();
				}								
				break;
			case "b"://逻辑型
				v=base.getGson().fromJson(d, Object.class);
				if(v.equals("true")){
					v=true;
				}else if(v.equals("false")){
					v=false;
				}
				break;
			default:
				v=base.getGson().fromJson(d, Object.class);
			}
		}
		return v;
	}	
	
	//初始化保存时需要执行的业务
	private static boolean initSaveMissions(JdbcBase base,String tid,String oid,User user, List jmissions, List dgetbs, List dpgetbs, Dbconnections dbconns) throws Exception {
		// Loads the mission list for node tid and event oid from the Svn record searched as
		// "tid.<tid>.bid.<oid>" with type 业务程式. Returns false when there is no record or it is
		// empty.
		String searchid="tid."+tid+".bid."+oid;
		String type = "业务程式";
		Svn svn = base.getSvn(searchid, type);
		if(svn==null) return false;
		String missions = svn.getContent();
		if(missions==null || missions.equals("")) return false;
		
		JsonArray jarr=base.getGson().fromJson(missions,JsonArray.class);
		for (JsonElement go : jarr) {
			GETabletree dgetb=null;
			GETabletree dpgetb=null;
			JsonObject jmission =go.getAsJsonObject();
			// A mission with an enable member runs only when it equals 执行; a mission without one
			// always runs.
			if(jmission.has("enable")){
				if(!jmission.get("enable").getAsString().equals("执行")) continue;
			}
			// For a mission with a target node, that node and its parent are resolved; a parent of
			// type 目录 is dropped. The target's database joins the transaction with auto-commit
			// off.
			if(jmission.has("tid")){
				String dtbid=jmission.get("tid").getAsString();
				dgetb=base.getGetable(dtbid,"",null);				
				String pid=dgetb.getParentid();
				if(pid!=null && !pid.equals("")){
					dpgetb=base.getGetable(pid,"",user);
					if(dpgetb.getType().equals("目录")) dpgetb=null;//返回目录层级不执行操作
				}
				dbconns.add(dgetb.getDbid(),false);
			}
			// The three lists are appended together, so index i refers to the same mission in
			// each; the nodes are null when there is no tid.
			jmissions.add(jmission);
			dgetbs.add(dgetb);
			dpgetbs.add(dpgetb);
		}
				
		// Returns true whenever the record has content, even if every mission was skipped.
		return true;
	}
	
	//执行保存时需要执行的业务
	private static void execMissions(List jmissions,List dgetbs, List dpgetbs,
			JsonObject jmd, JsonObject jld,String funcname,
			Dbconnections dbconns, boolean bAutoCommit) throws Exception {		
		// Runs each mission in list order through dbconns, with its index-aligned nodes, the main
		// data and the list data; each mission must have a title. The function name is set for the
		// run and cleared only after every mission succeeds, so an exception propagates with it
		// still set.
		if(jmissions!=null && !jmissions.isEmpty()){
			dbconns.setFuncname(funcname);
			int i=0;
			try{
				for(;i<jmissions.size();i++){
					JsonObject jmission=(JsonObject)jmissions.get(i);
					dbconns.execMission(jmission,(GETabletree)dgetbs.get(i),(GETabletree)dpgetbs.get(i),
							jmd,jld,null,jmission.get("title").getAsString(),
							true,bAutoCommit);
				}
			}catch(Exception ex){
				throw ex;
			}
			dbconns.setFuncname("");
		}
									
	}
		
	//单据批量导入
	public static String batchImportBills(JdbcBase base,User user,GETabletree getb, String bills,String sbatch,boolean bNoSaveMission) throws Exception {
		// Imports a JSON array of row objects as new main bills in one transaction. Without
		// missions, rows are queued as literal inserts and sent in batches; with missions, each
		// row is inserted at once and followed by its missions.
		Dbconnections dbconns=new Dbconnections(base);
		dbconns.setEnvironment(user,base.getServletContext());
		Statement st = null;
		try{			
			boolean bAutoCommit = false;//true提交给事物自动完成
			dbconns.add(DbDao.getBaseDbid(),bAutoCommit);
			dbconns.add(getb.getDbid(),bAutoCommit);
			
			int batch=50;//导入批次数量,默认50
			// sbatch overrides the batch size of 50; a value of 0 makes i%batch throw
			// ArithmeticException.
			if(sbatch!=null) batch=Integer.parseInt(sbatch);
			//批量提交
			Outdb outdb=getb.getOutdb(base);		
			st=outdb.getStatement(dbconns.getConnection(getb.getDbid(),bAutoCommit));
			if(!outdb.getName().equals(DbDao.getBaseDbName())) throw new Exception("不能新建外部数据表单！");
			
			JsonArray jarr = base.getGson().fromJson(bills,JsonArray.class);
			if(jarr==null || jarr.size()<1) throw new Exception("没有数据！");			
			//导入所有项，jarr的每个都是项数组
			List jmissions=new ArrayList();
			List dgetbs=new ArrayList();
			List dpgetbs=new ArrayList();			
			JsonObject jmd=new JsonObject();//main data
		
			boolean bSaveMission=(!bNoSaveMission? initSaveMissions(base,getb.getId(),"AfterNewSave",user,jmissions,dgetbs,dpgetbs,dbconns) : false);
			// geb and flds are reused for every row. This works because batch_add and fast_add
			// turn the fields into SQL before the next row clears the list.
			GEBill geb=new GEBill(getb,"","");			
			List<Field> flds=new ArrayList();
			for(int i=0;i<jarr.size();i++){
				//每个单表对应一行数据，然后添加生成单据项,先简单地从前往后对应
					JsonObject jo=jarr.get(i).getAsJsonObject();					
					String id=SysDao.getUUID16("");
					geb.setId(id);
					flds.clear();
					for(Field fld:getb.getFields()){
						// Each value is read as a String by Gson, and a missing id column is given
						// the new id.
						Object oo=base.getGson().fromJson(jo.get(fld.getDbfname()),String.class);
						if(oo==null && fld.getDbfname().equals(getb.getIdkey())) oo=id;//新单据id
						if(oo!=null){
							flds.add(new Field("","",fld.isReadonly(),fld.isNotnull(),fld.getDbfname(),fld.getType(),"", "", 0, oo,"" ,"" ,"" ,fld.getDefaultval(),"" ,"" ,"" ,"" ,"" ,"" , fld.isDirhide(),null));
						}
						if(bSaveMission){//解析格式
							String ptype=fld.getPureType();
							JsonObject tjo=new JsonObject();					
							tjo.addProperty("t",ptype);
							switch(ptype){
							case "o":
								if(oo==null){
									tjo.addProperty("d","");
								}else{
									tjo.add("d",objData(base,oo));
								}
								break;					
							default:
								tjo.addProperty("d", oo==null?"":oo.toString());
							}
							// jmd keeps one entry per field name and is overwritten row by row, so
							// each mission run sees the current row.
							jmd.add("本单."+fld.getName(),tjo);//数据解析格式
						}
					}
					geb.setFields(flds);
					
					if(bSaveMission){
						fast_add(base,dbconns.getConnection(getb.getDbid(),bAutoCommit), geb, getb,user);//新增单据											
						execMissions(jmissions, dgetbs, dpgetbs, jmd,null,"新建保存后公式", dbconns, bAutoCommit);						
					}else{
						//主程式单据新增
						batch_add(st,geb,getb,user,base);//批量新建
						// Sends the queue after each row whose index is a positive multiple of
						// batch, and after the last row. Example: 120 rows with batch 50 send rows
						// 0-50, 51-100 and 101-119.
						if((i>0 && i%batch==0) || i==(jarr.size()-1)){				
							batch_exec(st);					
						}
					}
			}
			dbconns.Commit();
			// The log is written after commit and without the transaction's connection.
			LogDao.add(base,"导入："+getb.getName()+":共["+jarr.size()+"]","add");							
			return "{\"msg\":\"ok\"}";
		}catch(Exception ex){
			dbconns.Rollback();
			throw ex;
		}finally{
			if(st != null)  st.close();
			dbconns.release();				
		}					
	}	
	
	//单据批量导入
	public static String importBills(JdbcBase base,User user,GETabletree getb, JsonArray jarr,boolean bNoSaveMission,boolean logerr) throws Exception {
		// Like batchImportBills, but each row is inserted at once inside its own savepoint. A
		// failing row and its mission changes are undone while the other rows still commit. The
		// result lists failed rows by index with a message, and saved rows by their "bid".
		Dbconnections dbconns=new Dbconnections(base);
		dbconns.setEnvironment(user,base.getServletContext());
		try{			
			boolean bAutoCommit = false;//true提交给事物自动完成
			dbconns.add(DbDao.getBaseDbid(),bAutoCommit);
			dbconns.add(getb.getDbid(),bAutoCommit);
			
			//批量提交
			Outdb outdb=getb.getOutdb(base);		
			if(!outdb.getName().equals(DbDao.getBaseDbName())) throw new Exception("不能新建外部数据表单！");
			
			if(jarr==null || jarr.size()<1) throw new Exception("没有数据！");			
			//导入所有项，jarr的每个都是项数组
			List jmissions=new ArrayList();
			List dgetbs=new ArrayList();
			List dpgetbs=new ArrayList();			
			JsonObject jmd=new JsonObject();//main data		
			boolean bSaveMission=(!bNoSaveMission? initSaveMissions(base,getb.getId(),"AfterNewSave",user,jmissions,dgetbs,dpgetbs,dbconns) : false);			
			GEBill geb=new GEBill(getb,"","");
			String oklist="";
			String errlist="";
			List<Field> flds=new ArrayList();
			int c=0;
			for(int i=0;i<jarr.size();i++){
				Map<Connection,Savepoint> sps=dbconns.setSavepoints();//出错的行连同其公式改动一起撤回
				try{
					//每个单表对应一行数据，然后添加生成单据项,先简单地从前往后对应
					JsonObject jo=jarr.get(i).getAsJsonObject();					
					String id=SysDao.getUUID16("");
					geb.setId(id);
					flds.clear();
					for(Field fld:getb.getFields()){
						Object oo=base.getGson().fromJson(jo.get(fld.getDbfname()),String.class);
						if(oo==null && fld.getDbfname().equals(getb.getIdkey())) oo=id;//新单据id
						if(oo!=null){
							flds.add(new Field("","",fld.isReadonly(),fld.isNotnull(),fld.getDbfname(),fld.getType(),"", "", 0, oo,"" ,"" ,"" ,fld.getDefaultval(),"" ,"" ,"" ,"" ,"" ,"" , fld.isDirhide(),null));
						}
						if(bSaveMission){//解析格式
							String ptype=fld.getPureType();
							JsonObject tjo=new JsonObject();					
							tjo.addProperty("t",ptype);
							switch(ptype){
							case "o":
								if(oo==null){
									tjo.addProperty("d","");
								}else{
									tjo.add("d",objData(base,oo));
								}
								break;					
							default:
								tjo.addProperty("d", oo==null?"":oo.toString());
							}
							jmd.add("本单."+fld.getName(),tjo);//数据解析格式
						}
					}
					geb.setFields(flds);					
					fast_add(base,dbconns.getConnection(getb.getDbid(),bAutoCommit), geb, getb,user);//新增单据											
					if(bSaveMission){
						execMissions(jmissions, dgetbs, dpgetbs, jmd,null,"新建保存后公式", dbconns, bAutoCommit);						
					}
					
					// Each row must carry a string "bid". Without it this line throws, and the row
					// already inserted is rolled back and reported as an error.
					String ok="{\"i\":\""+jo.get("bid").getAsString()+"\",\"m\":\"0\"}";
					if(!oklist.equals("")) oklist+=",";
					oklist+=ok;
					c++;
				}catch(Exception ex){
					dbconns.Rollback(sps);
					if(!errlist.equals("")) errlist+=",";
					errlist+="{\"i\":"+i+",\"m\":\""+InfoUtils.parseErrInfo(ex.toString())+"\"}";
				}
			}
			dbconns.Commit();
			// c counts only saved rows, and the error list is added to the log only when logerr is
			// set.
			LogDao.add(base,"新增："+getb.getName()+":共["+c+"]"+(logerr ? errlist : ""),"add");							
			return "{\"msg\":\"ok\",\"errlist\":["+errlist+"],\"oklist\":["+oklist+"]}";
		}catch(Exception ex){
			dbconns.Rollback();
			throw ex;
		}finally{
			dbconns.release();				
		}					
	}	
	
	//单据删除
	public static void delGEBill(JdbcBase base, Dbconnections conn,boolean bAutoCommit, GETabletree getb, String bid) throws Exception{
		// Deletes one bill and, recursively, every sub row below it, on the caller's transaction;
		// a locked bill is refused.
		GEBill geb = getBillByid(base, conn.getConnection(getb.getDbid(),bAutoCommit), getb,bid);
		if(geb!=null && geb.isLocked()) throw new Exception("单据已锁定，不能删除!");
		// For tree nodes, deletion is refused while any row's tree parent field equals this row's
		// tree id value.
		if(geb!=null && getb.isTreeEnable()){//是树形目录
			String treeidfld=getb.getTreeIdField();
			String treepidfld=getb.getTreeParentIdField();
			Object v=geb.getFieldValue(treeidfld);
			List<GEBill> gebs=getBillsByField(base, conn.getConnection(getb.getDbid(),bAutoCommit), getb, treepidfld, v);
			if(gebs!=null && !gebs.isEmpty()){//有子单据
				throw new Exception("树型目录，有子单据，不能删除!");
			}			
		}
		// Sub rows are deleted before the main row.
		delSubGEBill(base, conn.getConnection(getb.getDbid(),bAutoCommit), getb, bid);//删除所有关联子表
		GETabletreeDao.deleteGEBill(base,conn.getConnection(getb.getDbid(),bAutoCommit),getb, bid);
		String first="";		
		if(geb != null && geb.getFields() !=null){
			Field fld=(Field)geb.getFields().get(0);
			if(fld.getValue()!=null) first="["+ fld.getName() +":"+fld.getValue().toString()+"]";
		}
		if(getb.isUpdatelog()) LogDao.add(base,conn.getConnection(DbDao.getBaseDbid(),bAutoCommit), getb.getName()+":bid["+bid+"]"+first,"delete");		
	}
	
	//删除所有关联子表//单据删除
	public static void delSubGEBill(JdbcBase base, Connection conn, GETabletree getb,String bid) throws Exception{
		// Depth-first: for each sub node, every row with parent key bid first has its own sub rows
		// removed and is then deleted, all on conn.
		List<GETabletree> clist = GETabletreeDao.getAllByParentid(base,conn,getb.getId());
		if(clist!=null && clist.size()>0){
			for(GETabletree gets : clist){
				Outdb outdb = base.getOutdb(gets.getDbid());
				String idfield=outdb.getIdkey(gets.getDbtname());
				List rslist=GETabletreeDao.getAllBillRsByPid(base, conn, gets, bid);				
				if(rslist!=null && rslist.size()>0){					
					for(Object li:rslist){
						HashMap rowData=(HashMap)li;
						String sbid=rowData.get(idfield).toString();
						delSubGEBill(base, conn, gets, sbid);//删除所有关联子表											
						GETabletreeDao.deleteGEBill(base,conn,gets,sbid);
					}
				}
			}						
		}						
	}
	
	//获取单据json属性数据串
	public static String getBillDataJson(JdbcBase base,GETabletree getb,GEBill bill,User user) throws Exception{
		// Returns the main data as {"本单.<field name>":{"t","d"},...}, followed by a "系统.<var>"
		// text entry for every system variable. For a null bill it renders the node's default
		// values instead.
		StringBuilder strbuilder=new StringBuilder("");//主单数据串
		if(bill!=null){
			List<Field> flds=bill.getFields();
			if(flds!=null && !flds.isEmpty()){
				for(Field fld:flds){
					if(strbuilder.length()>0) strbuilder.append(",");						
					Object v=fld.getValue();
					String ptype=fld.getPureType();
					switch(ptype){
					case "t":
						String s=(v==null?"":v.toString());
						s=RegExp.EscapeJson(s);
						strbuilder.append("\"本单.").append(fld.getName()).append("\":{\"t\":\"").append(ptype).append("\",\"d\":\"").append(s).append("\"}");
						break;
					case "o":
						strbuilder.append("\"本单.").append(fld.getName()).append("\":{\"t\":\"").append(ptype).append("\",\"d\":").append((v!=null && !v.equals(""))?v:"\"\"").append("}");
						break;
					case "b":
						strbuilder.append("\"本单.").append(fld.getName()).append("\":{\"t\":\"").append(ptype).append("\",\"d\":").append((v!=null && !v.equals(""))?v+"":"false").append("}");
						break;						
					case "d":
						strbuilder.append("\"本单.").append(fld.getName()).append("\":{\"t\":\"").append(ptype).append("\",\"d\":").append((v!=null && !v.equals(""))?v+"":"\"\"").append("}");
						break;
					default:
						strbuilder.append("\"本单.").append(fld.getName()).append("\":{\"t\":\"").append(ptype).append("\",\"d\":").append((v!=null && !v.equals(""))?v+"":"\"\"").append("}");						
					}
							
				}
			}
		}else{
			//获取表单的默认数据
			List<Field> flds=getb.getFields();
			if(flds!=null && !flds.isEmpty()){
				for(Field fld:flds){						
					// Starts from the field's default value, which is replaced by a system
					// variable value or a new number when the field names a data spec. A spec id
					// with no GEView throws with the field's title.
					Object v=fld.getDefaultval();
					//获取默认值记录
					if(fld.getDataspeci()!=null && !fld.getDataspeci().isEmpty()){
						GEView gev=GEViewDao.findNoInit(base, fld.getDataspeciid());
						if(gev!=null){
							String vtype=gev.getType();
							switch (vtype) {										
								case "sysvar":
								case "系统变量":
									v=SysDao.getSysObject(gev.getName(), user, base);
									break;
								case "autonum":
								case "自动编号":
									v = SysDao.getSysNumber(base, gev.getId(),gev.getContent(),user);//编号规则
									break;												
								default:
									break;
							}
						}else{
							throw new Exception("【"+fld.getFieldtitle()+"】"+myString.fieldviewError());						 
						}						
					}
					
					if(strbuilder.length()>0) strbuilder.append(",");
					String ptype=fld.getPureType();
					switch(ptype){
					case "t":
						strbuilder.append("\"本单.").append(fld.getName()).append("\":{\"t\":\"").append(ptype).append("\",\"d\":\"").append(v==null?"":v).append("\"}");
						break;
					case "o":
						strbuilder.append("\"本单.").append(fld.getName()).append("\":{\"t\":\"").append(ptype).append("\",\"d\":").append((v!=null && !v.equals(""))?v:"\"\"").append("}");
						break;
					case "b":
						strbuilder.append("\"本单.").append(fld.getName()).append("\":{\"t\":\"").append(ptype).append("\",\"d\":").append((v!=null && !v.equals(""))?v+"":"false").append("}");
						break;						
					case "d":
						strbuilder.append("\"本单.").append(fld.getName()).append("\":{\"t\":\"").append(ptype).append("\",\"d\":").append((v!=null && !v.equals(""))?v+"":"\"\"").append("}");
						break;
					default:
						strbuilder.append("\"本单.").append(fld.getName()).append("\":{\"t\":\"").append(ptype).append("\",\"d\":").append((v!=null && !v.equals(""))?v+"":"\"\"").append("}");						
					}
				}				
			}			
		}
		
		//添加系统变量
		List<String> sysvars=SysDao.getSysVars(base);
		if(sysvars!=null && !sysvars.isEmpty()){
			for(String s : sysvars){
				if(strbuilder.length()>0) strbuilder.append(",");
				Object v=SysDao.getSysObject(s,user,base);
				// Each system variable value is written as a JSON string through toString, with
				// null written as "".
				strbuilder.append("\"系统.").append(s).append("\":{\"t\":\"t\",\"d\":\"").append(v!=null ? v.toString():"").append("\"}");
			}
		}
		return "{"+strbuilder.toString()+"}";
	}
}
