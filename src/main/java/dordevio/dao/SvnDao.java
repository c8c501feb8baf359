/*
 * Stores and reads versioned text records in the svn table, keyed by a dotted searchid such as
 * "tid.<id>.bid.<oid>" plus a type, where version 0 is the current record and higher numbers are
 * older copies. Most methods run one parameterised statement through JdbcBase, and the overloads
 * taking a Connection pass it on so several calls can share the caller's connection. saveExtCodes
 * shows the write order that versioning needs: addVersion ages the existing rows, add inserts the
 * new row, then deleteOldVersion trims the history. getGETFasionlist and editNavPageCode build
 * JSON text on top of these queries for style and page records.
 */
package dordevio.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import dordevio.db.JdbcBase;
import dordevio.getable.GETabletree;
import dordevio.getable.Svn;
import dordevio.handler.BeanHandler;
import dordevio.handler.BeanListHandler;
import dordevio.oa.User;
import dordevio.tool.InfoUtils;
import dordevio.tool.RegExp;

import net.sf.json.JSONObject;

/**
 * svn表操作类
 *
 */
public class SvnDao {
	
	/**
	 * 添加一个svn
	 */
	public static void add(JdbcBase base,Svn svn) throws SQLException {
		// Column order here must match the params array below position by position: ten
		// placeholders, ten values.
		String sql="insert into svn(name,type,content,createname,createtime,searchid,version,mark,restype,reskey) values(?,?,?,?,?,?,?,?,?,?)";
		Object[] params={svn.getName(),svn.getType(),svn.getContent(),svn.getCreatename(),svn.getCreatetime(),svn.getSearchid(),svn.getVersion(),svn.getMark(),svn.getRestype(),svn.getReskey()};
		base.update(sql,params);
	}
	public static void add(JdbcBase base , Connection conn , Svn svn) throws SQLException {
		String sql="insert into svn(name,type,content,createname,createtime,searchid,version,mark,restype,reskey) values(?,?,?,?,?,?,?,?,?,?)";
		Object[] params={svn.getName(),svn.getType(),svn.getContent(),svn.getCreatename(),svn.getCreatetime(),svn.getSearchid(),svn.getVersion(),svn.getMark(),svn.getRestype(),svn.getReskey()};
		base.update(conn,sql,params);
	}
	/**
	 * Removes rows whose version is strictly greater than the bound for this searchid, whatever
	 * their type; with bound 5, versions 6 and up go and versions 0 to 5 stay.
	 */
	public static void deleteOldVersion(JdbcBase base,int version,String searchid) throws SQLException {
		String sql="delete from svn where version>? and searchid=? ";
		Object[] params={version,searchid};
		base.update(sql,params);
	}
	public static void delete(JdbcBase base,String type,String searchid) throws SQLException {
		String sql="delete from svn where type=? and searchid=? ";
		Object[] params={type,searchid};
		base.update(sql,params);
	}
	public static void delete(JdbcBase base,String type,int version,String searchid) throws SQLException {
		String sql="delete from svn where type=? and version=? and searchid=? ";
		Object[] params={type,version,searchid};
		base.update(sql,params);
	}
	public static void delete(JdbcBase base,String type,String name,String searchid) throws SQLException {
		String sql="delete from svn where type=? and name=? and searchid=? ";
		Object[] params={type,name,searchid};
		base.update(sql,params);
	}
	public static void delete(JdbcBase base,String searchid) throws SQLException {
		String sql="delete from svn where searchid=? ";
		Object[] params={searchid};
		base.update(sql,params);
	}
	/**
	 * Takes searchid before type, but binds type first to match the order of the placeholders in
	 * the SQL.
	 */
	public static void delete(JdbcBase base , Connection conn,String searchid,String type) throws SQLException {
		String sql="delete from svn where type=? and searchid=? ";
		Object[] params={type,searchid};
		base.update(conn,sql,params);
	}
	public static Svn find(JdbcBase base,int id) throws SQLException {
		String sql="select * from svn where id=?";
		Object[] params={id};
		return (Svn) base.query(sql,params,new BeanHandler(Svn.class));
	}
	/**
	 * Shifts every row of this searchid and type one step older (0 becomes 1, 1 becomes 2), so
	 * version 0 is free for a new current row; call it before add.
	 */
	public static void addVersion(JdbcBase base,String searchid,String type) throws SQLException {
		String sql="update svn set version=version+1 where searchid=? and type=? ";
		Object[] params={searchid,type};
		base.update(sql,params);
	}
	public static void addVersion(JdbcBase base , Connection conn , String searchid,String type) throws SQLException {
		String sql="update svn set version=version+1 where searchid=? and type=? ";
		Object[] params={searchid,type};
		base.update(conn,sql,params);
	}
	public static void updateName(JdbcBase base,String name,String searchid,String type,int version) throws SQLException {
		String sql="update svn set name=? where searchid=? and type=? and version=? ";
		Object[] params={name,searchid,type,version};
		base.update(sql,params);
	}
	/**
	 * Matches by id and rewrites only name, type and content, so version, searchid and creator
	 * stay as stored.
	 */
	public static void Update(JdbcBase base,Svn svn) throws SQLException {
		String sql="update svn set name=?,type=?,content=? where id=? ";
		Object[] params={svn.getName(),svn.getType(),svn.getContent(),svn.getId()};
		base.update(sql,params);
	}
	public static void Update(JdbcBase base,Connection conn,Svn svn) throws SQLException {
		// Matches by type, searchid and version instead of id, so it overwrites the content of
		// every row that has that key.
		String sql="update svn set content=? where type=? and searchid=? and version=? ";
		Object[] params={svn.getContent(),svn.getType(),svn.getSearchid(),svn.getVersion()};
		base.update(conn,sql,params);
	}
	/**
	 * Version 0 is the current row, so this returns the latest record for the key.
	 */
	public static Svn findLastOne(JdbcBase base,Connection conn,String searchid,String type) throws SQLException {
		String sql="select * from svn where searchid=? and type=? and version=0 ";
		Object[] params={searchid,type};
		return (Svn) base.query(conn,sql,params,new BeanHandler(Svn.class));
	}
	public static Svn findLastOne(JdbcBase base,String searchid,String type) throws SQLException {
		String sql="select * from svn where searchid=? and type=? and version=0 ";
		Object[] params={searchid,type};
		return (Svn) base.query(sql,params,new BeanHandler(Svn.class));
	}
	public static List<Svn> findByHeadLike(JdbcBase base,String searchid,int version) throws SQLException {
		// The appended "%" makes this a prefix match: "tid.5.bid." finds "tid.5.bid.a" and
		// "tid.5.bid.b". Any % or _ already in searchid also acts as a wildcard.
		String sql="select * from svn where searchid like ? and version=? ";
		Object[] params={searchid+"%",version};
		return (List<Svn>) base.query(sql,params,new BeanListHandler(Svn.class));
	}
	public static List<Svn> findByTypeAndHeadLike(JdbcBase base,String searchid,String type,int version) throws SQLException {
		String sql="select * from svn where type=? and searchid like ? and version=? ";
		Object[] params={type,searchid+"%",version};
		return (List<Svn>) base.query(sql,params,new BeanListHandler(Svn.class));
	}
	public static Svn find(JdbcBase base,String searchid,int version) throws SQLException {
		String sql="select * from svn where searchid=? and version=? ";
		Object[] params={searchid,version};
		return (Svn) base.query(sql,params,new BeanHandler(Svn.class));
	}
	public static Svn find(JdbcBase base,String type,String searchid,int version) throws SQLException {
		String sql="select * from svn where type=? and searchid=? and version=? ";
		Object[] params={type,searchid,version};
		return (Svn) base.query(sql,params,new BeanHandler(Svn.class));
	}
	public static List<Svn> findByNameType(JdbcBase base,String type,String name,int version) throws SQLException {
		String sql="select * from svn where name=? and type=? and version=? ";
		Object[] params={name,type,version};
		return (List<Svn>) base.query(sql,params,new BeanListHandler(Svn.class));
	}
	public static List<Svn> findByType(JdbcBase base,String type,int version) throws SQLException {
		String sql="select * from svn where type=? and version=? ";
		Object[] params={type,version};
		return (List<Svn>) base.query(sql,params,new BeanListHandler(Svn.class));
	}
	public static List<Svn> findByTypeOrder(JdbcBase base,String type,int version) throws SQLException {
		String sql="select * from svn where type=? and version=? order by restype,name ";
		Object[] params={type,version};
		return (List<Svn>) base.query(sql,params,new BeanListHandler(Svn.class));
	}
	public static List<Svn> findByRestypeOrder(JdbcBase base,String type,int version,String restype) throws SQLException {
		// A null restype counts as '其他'. The last placeholder receives restype.isEmpty(), so an
		// empty restype makes the OR true and returns every restype, while "A" returns only rows
		// whose restype is "A". A null restype throws before the query runs.
		String sql="select * from svn where type=? and version=? and (ifnull(restype,'其他')=? or ?) order by restype,name ";
		Object[] params={type,version,restype,restype.isEmpty()};
		return (List<Svn>) base.query(sql,params,new BeanListHandler(Svn.class));
	}
	public static List<Svn> findRestypes(JdbcBase base,String type,int version) throws SQLException {
		// Each returned bean stands for one distinct restype value, sorted ascending.
		String sql="select distinct restype from svn where type=? and version=? order by restype ";
		Object[] params={type,version};
		return (List<Svn>) base.query(sql,params,new BeanListHandler(Svn.class));
	}
	public static List<Svn> findAll(JdbcBase base,String searchid,String type) throws SQLException {
		String sql="select * from svn where searchid=? and type=? order by version asc";
		Object[] params={searchid,type};
		return (List<Svn>) base.query(sql,params,new BeanListHandler(Svn.class));
	}
	public static List<Svn> findAllBylike(JdbcBase base,String searchid,String type) throws SQLException {
		// Unlike findByHeadLike, this appends no wildcard, so the caller must put any % or _ into
		// searchid itself.
		String sql="select * from svn where searchid like ? and type=? order by version asc";
		Object[] params={searchid,type};
		return (List<Svn>) base.query(sql,params,new BeanListHandler(Svn.class));
	}
	public static List<Svn> getAllOrderbyTime(JdbcBase base,int top,String searchid) throws SQLException {
		// The limit form is offset 0 and count top, so a top of 10 returns the ten newest rows for
		// the searchid.
		String sql="select * from svn where searchid=? order by createtime desc limit 0,? ";
		Object[] params={searchid,top};
		return (List<Svn>) base.query(sql,params,new BeanListHandler(Svn.class));
	}
	public static List<Svn> getAll(JdbcBase base) throws SQLException {
		String sql="select * from svn";
		Object[] params={};
		return (List<Svn>) base.query(sql,params,new BeanListHandler(Svn.class));
	}
	//获取模板样式
	public static String getGETFasionlist(JdbcBase base , String tid)throws Exception{
		// The ".bid." suffix keeps tid 1 from matching the records of tid 12 in the prefix search.
		String searchid = "tid."+tid+".bid.";
		String type = "模板样式";
		// Only current rows (version 0) of type '模板样式' under this tid are read.
		List<Svn> dllist = SvnDao.findByTypeAndHeadLike(base , searchid, type, 0);
		if((dllist==null)||(dllist.size()<1))
			return "[]";
		else{
			String dll="";
			for(Svn dl : dllist){
				// Each content is parsed as a JSON object, and rows without "oid" or with listhide
				// true are left out of the result.
				JSONObject jo = JSONObject.fromObject(dl.getContent());
				if(jo.containsKey("oid")){
					String oid = jo.getString("oid");
					boolean listhide = jo.containsKey("listhide")?jo.getBoolean("listhide"):false;
					if(!listhide){
						String name = dl.getName();
						// A comma goes before every entry but the first, so two visible rows give
						// [{"id":"a","name":"x"},{"id":"b","name":"y"}] and no rows give [].
						if(!dll.equals(""))
							dll+=",";
						dll += "{"+
			                  	"\"id\":\""+oid+"\","+
			                  	"\"name\":\""+name+"\""+
			                "}";
					}
				}
			}
			return "["+dll+"]";
		}
	}
	public static void saveExtCodes(JdbcBase base , JSONObject jcontent , User user) throws Exception{
		// getableid is used as it is, while the other values are trimmed before they are combined.
		String getbid=InfoUtils.getJsonKeyValue(jcontent, "getableid");
		String codes=InfoUtils.getJsonKeyValue(jcontent, "codes").trim();
		String objid=InfoUtils.getJsonKeyValue(jcontent, "objid").trim();
		String fashionid=InfoUtils.getJsonKeyValue(jcontent, "fashionid").trim();
		String title=InfoUtils.getJsonKeyValue(jcontent, "title").trim();
		String mode=InfoUtils.getJsonKeyValue(jcontent, "mode");//修改的是哪个地方的代码  
		// fashionid and objid are joined with no separator: getableid "3", fashionid "f1" and
		// objid "o2" give "tid.3.bid.f1o2".
		String searchid= "tid."+getbid+".bid."+fashionid+objid;
		Svn svn=new Svn(0,title==null?objid:title,mode,codes,user.getName(),searchid,0,"编辑");
		// The order matters: aging the old rows first means none of them is still at version 0
		// when the new row goes in. Trimming last removes the rows pushed past the bound returned
		// by getVersionUbound.
		SvnDao.addVersion(base , searchid, mode);//之前的代码版本号累加
		SvnDao.add(base , svn);//新保存一个代码
		SvnDao.deleteOldVersion(base , svn.getVersionUbound() , searchid);//只保留最近n个版本记录
	}
	//编辑各navpage的代码
	public static void editNavPageCode(JdbcBase base , User user , GETabletree getb , String oid)throws Exception{
		String getbid = getb.getId();
		String type = "模板页码";
		// Uses the same "tid.<id>.bid.<oid>" scheme as the style records, and the type '模板页码'
		// tells the two kinds apart.
		String sid = "tid."+getbid+".bid."+oid;
		Svn svn = SvnDao.find(base, type, sid, 0);
		// Both page and tid hold getbid, and only the name goes through RegExp.EscapeJson.
		String cont = "{"+
						"\"oid\":\""+oid+"\","+
						"\"page\":\""+getbid+"\","+
						"\"tid\":\""+getbid+"\","+
						"\"name\":\""+RegExp.EscapeJson(getb.getName())+"\""+
					"}";
		// A null result is taken to mean no current record exists, so one is created. Otherwise
		// the existing row's content is overwritten by id without adding a version, so no history
		// is kept.
		if(svn==null){
			svn = new Svn(0,getbid,type,cont,user.getName(),sid,0,"新建");
			SvnDao.add(base , svn);
		}else{
			svn.setContent(cont);
			SvnDao.Update(base, svn);
		}
	}
}
