/*
 * Static data access for the tasks table: each method binds its arguments, in placeholder order,
 * into an Object array for one parameterized SQL statement. Writes go through JdbcBase.update, and
 * reads go through JdbcBase.query with a BeanHandler (one row as a Task) or a BeanListHandler (a
 * list of Task). The four ordered list methods first pass the SQL text through
 * DbDao.getStrategySql with the strgy argument and then run whatever text comes back with the same
 * params array. That text must therefore keep the placeholder count the array was built for. No
 * state is kept between calls; the caller's JdbcBase carries the connection context.
 */
package dordevio.dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import dordevio.db.JdbcBase;
import dordevio.handler.BeanHandler;
import dordevio.handler.BeanListHandler;
import dordevio.oa.Task;

public class TaskDao {
	
	public static void add(JdbcBase base, Task obj) throws SQLException {
		String sql = "insert into tasks(title,content,nexttime,categoryid,state,createname,createtime,iid,updatetime,restype) values(?,?,?,?,?,?,?,?,?,?)";
		// Values follow the ten listed columns in order; createtime and updatetime both get the
		// current time, and the restype column is filled from getType().
		Object[] params = {obj.getTitle(),obj.getContent(),obj.getNexttime(),obj.getCategoryid(),obj.getState(),obj.getCreatename(),new Date(System.currentTimeMillis()),obj.getIid(),new Date(System.currentTimeMillis()),obj.getType()};
		base.update(sql, params);
	}

	public static void delete(JdbcBase base, int id) throws SQLException {
		String sql = "delete from tasks where id=?";
		Object[] params = {id};
		base.update(sql, params);		
	}
	
	public static void delete(JdbcBase base, String iid) throws SQLException {
		String sql = "delete from tasks where iid=?";
		Object[] params = {iid};
		base.update(sql, params);		
	}
	
	public static void update(JdbcBase base, Task obj) throws SQLException {
		// Leaves createname, createtime and iid as stored; updatetime is reset to now and id comes
		// last to match the where clause.
		String sql = "update tasks set title=?,content=?,nexttime=?,categoryid=?,state=?,updatetime=?,restype=? where id=?";
		Object[] params = {obj.getTitle(),obj.getContent(),obj.getNexttime(),obj.getCategoryid(),obj.getState(),new Date(System.currentTimeMillis()),obj.getType(),obj.getId()};	
		base.update(sql, params);
	}
	
	public static void update(JdbcBase base, String iid,String content) throws SQLException {
		// Matches on iid rather than id, so every row sharing that iid gets the new content.
		String sql = "update tasks set content=? where iid=?";
		Object[] params = {content,iid};	
		base.update(sql, params);
	}
	
	public static void update(JdbcBase base, String iid,Date updatetime,String State) throws SQLException {
		// Unlike the other updates, the caller supplies updatetime instead of it being taken from
		// the clock.
		String sql = "update tasks set updatetime=?,state=?  where iid=?";
		Object[] params = {updatetime,State,iid};	
		base.update(sql, params);
	}
	
	public static Task find(JdbcBase base, int id) throws SQLException {
		String sql = "select * from tasks where id=?";
		Object[] params = {id};
		return base.query(sql, params, new BeanHandler<Task>(Task.class));
	}
	
	public static Task find(JdbcBase base, String iid) throws SQLException {
		String sql = "select * from tasks where iid=?";
		Object[] params = {iid};
		return base.query(sql, params, new BeanHandler<Task>(Task.class));
	}
	
	public static List<Task> findBy(JdbcBase base,String type,String State) throws SQLException {
		// Filters on the exact restype and state values; a NULL restype never equals a bound value
		// here, unlike the ifnull queries below.
		String sql = "select * from tasks where restype=? and state=? ;";
		Object[] params = {type,State};
		return base.query(sql, params, new BeanListHandler<Task>(Task.class));
	}
	
	public static List<Task> findBy(JdbcBase base,String  type) throws SQLException {
		String sql = "select * from tasks where restype=? ;";
		Object[] params = {type};
		return base.query(sql, params, new BeanListHandler<Task>(Task.class));
	}
	
	public static List<Task> findByTitle(JdbcBase base,String title) throws SQLException {
		String sql = "select * from tasks where title=?";
		Object[] params = {title};
		return base.query(sql, params, new BeanListHandler<Task>(Task.class));
	}
	
	public static List<Task> findByCreatename(JdbcBase base,String createname) throws SQLException {
		String sql = "select * from tasks where createname=?";
		Object[] params = {createname};
		return base.query(sql, params, new BeanListHandler<Task>(Task.class));
	}
	
	public static List<Task> getAllOrderbyTime(JdbcBase base,String state,String type,String strgy) throws Exception{
		// ifnull maps a NULL restype to '', so passing type "" matches rows whose restype is NULL
		// or empty; earliest nexttime comes first.
		String sql = "select * from tasks where state=? and ifnull(restype,'')=? order by nexttime asc";
		Object[] params = {state,type};
		sql=DbDao.getStrategySql(base, sql, strgy);
		return base.query(sql, params,new BeanListHandler<Task>(Task.class));

	}
	
	public static List<Task> getUnStateOrderbyTime(JdbcBase base,String state,String type,String strgy) throws Exception{
		// Returns rows whose state differs from the given one, newest createtime first, with id
		// desc ordering rows that share a createtime.
		String sql = "select * from tasks where state<>? and ifnull(restype,'')=? order by createtime desc,id desc";
		Object[] params = {state,type};
		sql=DbDao.getStrategySql(base, sql, strgy);
		return base.query(sql, params,new BeanListHandler<Task>(Task.class));

	}
	
	public static List<Task> getAllOrderbyTime(JdbcBase base,String state,int top,String type,String strgy) throws Exception{
		// limit 0,? returns the first top rows; for example state "A", type "", top 5 gives at
		// most the five earliest-nexttime rows.
		String sql = "select * from tasks where state=? and ifnull(restype,'')=? order by nexttime asc limit 0,? ";
		Object[] params = {state,type,top};
		sql=DbDao.getStrategySql(base, sql, strgy);
		return base.query(sql, params,new BeanListHandler<Task>(Task.class));

	}
	
	public static List<Task> getUnStateOrderbyTime(JdbcBase base,String state,int top,String type,String strgy) throws Exception{
		// Same as the unlimited variant but sorts only by createtime, so rows with equal
		// createtime have no id tie-break.
		String sql = "select * from tasks where state<>? and ifnull(restype,'')=? order by createtime desc limit 0,? ";
		Object[] params = {state,type,top};
		sql=DbDao.getStrategySql(base, sql, strgy);
		return base.query(sql, params,new BeanListHandler<Task>(Task.class));

	}
	
}
