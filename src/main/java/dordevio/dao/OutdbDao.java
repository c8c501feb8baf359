/*
 * Manages the outdb table of external database settings. Each row holds an id, a parentid that
 * findChild and getAllByParentid search by, a name, type, state, content and audit fields.
 * Single-row finders map a row onto an Outdb bean and call init(base) on it before returning. The
 * list queries return their beans without that call. Every delete and update calls clearOutdbCache
 * on the JdbcBase after the write, and add makes no such call. Overloads that take a Connection
 * run on the caller's connection.
 */
package dordevio.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import dordevio.db.JdbcBase;
import dordevio.db.Outdb;
import dordevio.handler.BeanHandler;
import dordevio.handler.BeanListHandler;

/**
 * 外部数据库的设置信息
 *
 */
public class OutdbDao {
	/**
	 * 增加一个外部库信息
	 * 
	 * @param outdb
	 */
	public static void add(JdbcBase base, Outdb outdb) throws SQLException {
		// The \n inside the string is only whitespace to SQL. The ten placeholders follow the
		// column order listed here.
		String sql = "insert into outdb(id,parentid,name,type,state,content,createname,\n"
				+ "updatetime,createtime,updatename) values(?,?,?,?,?,?,?,?,?,?)";
		// createtime and updatetime are both set to the current time, and the bean's own values
		// for them are not used. The two Date objects come from separate clock reads, so they can
		// differ by a millisecond.
		Object[] params = { outdb.getId(), outdb.getParentid(), outdb.getName(), outdb.getType(), outdb.getState(),
				outdb.getContent(), outdb.getCreatename(), new Date(System.currentTimeMillis()),
				new Date(System.currentTimeMillis()), outdb.getUpdatename() };
		base.update(sql, params);
	}

	public static void add(JdbcBase base, Connection conn, Outdb outdb) throws SQLException {
		String sql = "insert into outdb(id,parentid,name,type,state,content,createname,\n"
				+ "updatetime,createtime,updatename) values(?,?,?,?,?,?,?,?,?,?)";
		Object[] params = { outdb.getId(), outdb.getParentid(), outdb.getName(), outdb.getType(), outdb.getState(),
				outdb.getContent(), outdb.getCreatename(), new Date(System.currentTimeMillis()),
				new Date(System.currentTimeMillis()), outdb.getUpdatename() };
		base.update(conn, sql, params);
	}

	/**
	 * 按id删除
	 * 
	 * @param id
	 */
	public static void deleteById(JdbcBase base, String id) throws SQLException {
		String sql = "delete from outdb where id=?";
		Object[] params = { id };
		base.update(sql, params);
		// Runs only once the delete has returned; if update throws, clearOutdbCache is not
		// reached.
		base.clearOutdbCache();
	}

	/**
	 * 按名字删除
	 * 
	 * @param name
	 */
	public static void deleteByName(JdbcBase base, String name) throws SQLException {
		String sql = "delete from outdb where name=?";
		Object[] params = { name };
		base.update(sql, params);
		base.clearOutdbCache();
	}

	/**
	 * 更新
	 * 
	 * @param outdb
	 */
	public static void update(JdbcBase base, Outdb outdb) throws SQLException {
		String sql = "update outdb set parentid=?, name=?,type=?,state=?,content=?,createname=?,\n"
				+ " updatetime=?,createtime=?,updatename=? where id=?";
		// updatetime is refreshed to now, but createtime is copied from the bean. The bean must
		// carry the value read from the table for the stored createtime to stay unchanged.
		Object[] params = { outdb.getParentid(), outdb.getName(), outdb.getType(), outdb.getState(), outdb.getContent(),
				outdb.getCreatename(), new Date(System.currentTimeMillis()), outdb.getCreatetime(),
				outdb.getUpdatename(), outdb.getId() };
		base.update(sql, params);
		base.clearOutdbCache();
	}

	public static void update(JdbcBase base, Connection conn, Outdb outdb) throws SQLException {
		String sql = "update outdb set parentid=?, name=?,type=?,state=?,content=?,createname=?,\n"
				+ " updatetime=?,createtime=?,updatename=? where id=?";
		Object[] params = { outdb.getParentid(), outdb.getName(), outdb.getType(), outdb.getState(), outdb.getContent(),
				outdb.getCreatename(), new Date(System.currentTimeMillis()), outdb.getCreatetime(),
				outdb.getUpdatename(), outdb.getId() };
		base.update(conn, sql, params);
		base.clearOutdbCache();
	}

	/**
	 * 根据id查询，返回外部库
	 * 
	 * @param id
	 * @return Outdb
	 */
	public static Outdb findById(JdbcBase base, String id) throws SQLException {
		String sql = "select * from outdb where id=?";
		Object[] params = { id };
		Outdb outdb = (Outdb) base.query(sql, params, new BeanHandler(Outdb.class));
		if (outdb != null) {
			// init runs only on a found row; an unknown id returns null and init is never called.
			outdb.init(base);
		}
		return outdb;
	}

	/**
	 * 根据id查询，返回外部库
	 * 
	 * @param id
	 * @return Outdb
	 */
	public static Outdb find(JdbcBase base, Connection conn, String id) throws SQLException {
		String sql = "select * from outdb where id=?";
		Object[] params = { id };
		// Same lookup as find(base, id), but the select runs on the caller's conn; init still
		// receives base.
		Outdb outdb = (Outdb) base.query(conn, sql, params, new BeanHandler(Outdb.class));
		if (outdb != null) {
			outdb.init(base);
		}
		return outdb;
	}

	/**
	 * 根据id查询，返回外部库
	 * 
	 * @param id
	 * @return Outdb
	 */
	public static Outdb find(JdbcBase base, String id) throws SQLException {
		String sql = "select * from outdb where id=?";
		Object[] params = { id };
		Outdb outdb = (Outdb) base.query(sql, params, new BeanHandler(Outdb.class));
		if (outdb != null) {
			outdb.init(base);
		}
		return outdb;
	}

	/**
	 * 根据name查询，返回外部库
	 * 
	 * @param name
	 * @return Outdb
	 */
	public static Outdb findByName(JdbcBase base, String name) throws SQLException {
		String sql = "select * from outdb where name=?";
		Object[] params = { name };
		Outdb outdb = (Outdb) base.query(sql, params, new BeanHandler(Outdb.class));
		if (outdb != null) {
			outdb.init(base);
		}
		return outdb;
	}

	/**
	 * 根据父id和名字查询子对象
	 * 
	 * @param pid
	 * @param childname
	 * @return Outdb
	 */
	public static Outdb findChild(JdbcBase base, String pid, String childname) throws SQLException {
		// A name is matched only within one parent. For example, a search under parent p1 for
		// child a does not return a row named a under p2.
		String sql = "select * from outdb where parentid=? and name=? ";
		Object[] params = { pid, childname };
		Outdb outdb = (Outdb) base.query(sql, params, new BeanHandler(Outdb.class));
		if (outdb != null) {
			outdb.init(base);
		}
		return outdb;
	}

	/**
	 * 返回所有对象
	 * 
	 * @return List<Outdb>
	 * @throws SQLException
	 */
	public static List<Outdb> getAll(JdbcBase base) throws SQLException {
		String sql = "select * from outdb";
		Object[] params = {};
		return (List<Outdb>) base.query(sql, params, new BeanListHandler(Outdb.class));
	}

	/**
	 * 获得所有数据库的各自的ID和名字
	 * 
	 * @param base
	 * @return List<Outdb>
	 * @throws SQLException
	 */
	public static List<Outdb> getAllNameOids(JdbcBase base) throws SQLException {
		// Only name and id are selected, so the other bean fields are not filled from this query.
		String sql = "select name,id from outdb";
		Object[] params = {};
		return (List<Outdb>) base.query(sql, params, new BeanListHandler(Outdb.class));
	}

	/**
	 * 返回指定type的所有对象
	 * 
	 * @return List<Outdb>
	 * @throws SQLException
	 */
	public static List<Outdb> getAllByType(JdbcBase base, String type) throws SQLException {
		String sql = "select * from outdb where type=? ";
		Object[] params = { type };
		return (List<Outdb>) base.query(sql, params, new BeanListHandler(Outdb.class));
	}

	/**
	 * 返回指定父id的所有子对象
	 * 
	 * @return List<Outdb>
	 * @throws SQLException
	 */
	public static List<Outdb> getAllByParentid(JdbcBase base, String pid) throws SQLException {
		String sql = "select * from outdb where parentid=? ";
		Object[] params = { pid };
		return (List<Outdb>) base.query(sql, params, new BeanListHandler(Outdb.class));
	}
}
