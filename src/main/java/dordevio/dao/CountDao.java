/*
 * Answers row-count questions for several tables. Each method issues one SELECT count(*) aliased
 * counts and maps that single-row result into a Count bean, so one bean class serves every query.
 * Most methods go through a JdbcBase. The Outdb overloads of TableRows and QueryRows open a
 * connection, map the ResultSet themselves and close the connection only in pool mode. TableFields
 * counts the columns of a table in MySQL's information_schema instead of counting rows.
 */
package dordevio.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import dordevio.db.JdbcBase;
import dordevio.db.Outdb;
import dordevio.handler.BeanHandler;
import dordevio.oa.Count;
import dordevio.tool.EncryUtil;

/**
 * 数量统计的访问类，提供查询等操作
 */
public class CountDao {
	public static Count Task(JdbcBase base,String state) throws SQLException {
		// Only tasks whose state equals the given value are counted.
		String sql = "select count(*) as counts from tasks where state=?";
		Object[] params = {state};
		return (Count) base.query(sql, params, new BeanHandler(Count.class));
	}

	public static Count Msg(JdbcBase base) throws SQLException {
		String sql = "select count(*) as counts from msgs ";
		Object[] params = {};
		return (Count) base.query(sql, params, new BeanHandler(Count.class));
	}

	public static Count Log(JdbcBase base) throws SQLException {
		String sql = "select count(*) as counts from logs ";
		Object[] params = {};
		return (Count) base.query(sql, params, new BeanHandler(Count.class));
	}

	public static Count Article(JdbcBase base) throws SQLException {
		String sql = "select count(*) as counts from articles ";
		Object[] params = {};
		return (Count) base.query(sql, params, new BeanHandler(Count.class));
	}

	public static Count File(JdbcBase base) throws SQLException {
		String sql = "select count(*) as counts from files ";
		Object[] params = {};
		return (Count) base.query(sql, params, new BeanHandler(Count.class));
	}
	
	public static Count FileInFolder(JdbcBase base,int pid) throws SQLException {
		// Counts only the direct children of one folder; files nested deeper are not included.
		String sql = "select count(*) as counts from files where parentid=? ";
		Object[] params = {pid};
		return (Count) base.query(sql, params, new BeanHandler(Count.class));
	}
	
	public static Count TableRows(JdbcBase base,String tablename) throws SQLException {
		// The table name is joined into the SQL text because JDBC placeholders can stand only for
		// values, not identifiers.
		String sql = "select count(*) as counts from " + tablename + " ";
		Object[] params = {};
		return (Count) base.query(sql, params, new BeanHandler(Count.class));
	}

	
	public static Count TableRows(Outdb outdb,String tablename) throws Exception {
		String sql = "select count(*) as counts from " + tablename + " ";
		Object[] params = {};
		
		Connection conn=outdb.getConnection(false);
		try
		{
			ResultSet rs=outdb.QueryRS(conn,sql,params, -1);
			// A null ResultSet gives a null Count rather than a zero count.
			if (rs == null) return null;
			// BeanHandler is applied directly to the ResultSet here, the same mapping that
			// base.query is given in the JdbcBase methods.
			return (Count)new BeanHandler(Count.class).handler(rs);
		}
		finally
		{
			// 仅在连接池模式下归还连接
			if (outdb.isMysqlPool() && conn != null) conn.close();
		}
	}
	
	
	public static Count QueryRows(Outdb outdb,String tablename,String cond) throws Exception {
		// cond is appended verbatim after the table name, so it must carry its own keyword. For
		// example, table t with cond "where age>3" gives "select count(*) as counts from t where
		// age>3 ".
		String sql = "select count(*) as counts from " + tablename + " " + cond + " ";
		Object[] params = {};
		
		Connection conn=outdb.getConnection(false);
		try
		{
			ResultSet rs=outdb.QueryRS(conn,sql,params, -1);
			if (rs == null) return null;
			return (Count)new BeanHandler(Count.class).handler(rs);
		}
		finally
		{
			// The connection is closed only when isMysqlPool() is true, and the finally block runs
			// this even when the query or the mapping throws.
			if (outdb.isMysqlPool() && conn != null) conn.close();
		}
	}
	
	
	public static Count TableFields(JdbcBase base,String tablename) throws SQLException {
		// The schema name is stored encrypted under the "dbn" unit property and is decrypted
		// first, so only columns of this table in that schema are counted.
		String dbname=EncryUtil.decrypt(base.getUnitPropInfo("dbn"));
		String sql = "select count(*) as counts from information_schema.`COLUMNS`\n"
				+	"    where TABLE_SCHEMA=? and TABLE_NAME=? ;";
		Object[] params = {dbname,tablename};
		return (Count) base.query(sql, params, new BeanHandler(Count.class));
	}

	public static Count TableFields(JdbcBase base,Connection conn,String tablename) throws SQLException {
		String dbname=EncryUtil.decrypt(base.getUnitPropInfo("dbn"));
		String sql = "select count(*) as counts from information_schema.`COLUMNS`\n"
				+	"    where TABLE_SCHEMA=? and TABLE_NAME=? ;";
		Object[] params = {dbname,tablename};
		// Runs the same query as the overload above, but on the caller's connection instead of one
		// obtained by base.
		return (Count) base.query(conn,sql, params, new BeanHandler(Count.class));
	}
	
	
	public static Count subTables(JdbcBase base,String pid) throws SQLException {
		String sql = "select count(*) as counts from getabletree where parentid=? ";
		Object[] params = {pid};
		return (Count) base.query(sql, params, new BeanHandler(Count.class));
	}
	
	public static Count Users(JdbcBase base) throws SQLException {
		String sql = "select count(*) as counts from users ";
		Object[] params = {};
		return (Count) base.query(sql, params, new BeanHandler(Count.class));
	}
	
	public static Count OnlineUsers(JdbcBase base) throws SQLException {
		// Counts users whose logintime is less than 30 minutes before now(): a login 29 minutes
		// ago counts, but one exactly 30 minutes ago does not.
		String sql = "select count(*) as counts from users where TIMESTAMPDIFF(MINUTE, logintime, now())<30;";
		Object[] params = {};
		return (Count) base.query(sql, params, new BeanHandler(Count.class));
	}
}
