/*
 * Static data access for the msgs table. Each method builds a parameterised SQL statement and
 * packs its arguments into an Object array in placeholder order. It hands both to JdbcBase, which
 * either runs the write or maps result rows onto Msg beans. BeanHandler maps a single row and
 * BeanListHandler maps several. No state is kept between calls, and the JdbcBase passed in
 * supplies the connection each time.
 */
package dordevio.dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import dordevio.db.JdbcBase;
import dordevio.handler.BeanHandler;
import dordevio.handler.BeanListHandler;
import dordevio.oa.Msg;

public class MsgDao {
	public static void add(JdbcBase base, Msg msg) throws SQLException {
		String sql = "insert into msgs(title,content,createname,createtime,iid) values(?,?,?,?,?)";
		// The array order must match the placeholders: title, content, createname, createtime,
		// iid. The numeric id is not part of the insert.
		Object[] params = { msg.getTitle(), msg.getContent(), msg.getCreatename(), msg.getCreatetime(),
				msg.getIid() };
		base.update(sql, params);
	}

	public static void delete(JdbcBase base, int id) throws SQLException {
		String sql = "delete from msgs where id=?";
		Object[] params = { id };
		base.update(sql, params);
	}

	public static void update(JdbcBase base, Msg msg) throws SQLException {
		String sql = "update msgs set title=?,content=?,createname=?,createtime=? where id=?";
		Object[] params = { msg.getTitle(), msg.getContent(), msg.getCreatename(), msg.getCreatetime(), msg.getId() };
		base.update(sql, params);
	}

	public static void update(JdbcBase base, int fid, String title, String content, Date date) throws SQLException {
		String sql = "update msgs set title=?,content=? where id=?";
		// Only title and content change here; createname and createtime keep the values already
		// stored in the row.
		Object[] params = { title, content, fid };
		base.update(sql, params);
	}

	public static Msg find(JdbcBase base, int id) throws SQLException {
		String sql = "select * from msgs where id=?";
		Object[] params = { id };
		return (Msg) base.query(sql, params, new BeanHandler(Msg.class));
	}

	public static Msg find(JdbcBase base, String iid) throws SQLException {
		// Looks a message up by the iid value that add stores with each row, instead of by the
		// numeric id.
		String sql = "select * from msgs where iid=?";
		Object[] params = { iid };
		return (Msg) base.query(sql, params, new BeanHandler(Msg.class));
	}

	public static List<Msg> findByTitle(JdbcBase base, String title) throws SQLException {
		String sql = "select * from msgs where title=?";
		Object[] params = { title };
		return (List<Msg>) base.query(sql, params, new BeanListHandler(Msg.class));
	}

	public static List<Msg> findByCreatename(JdbcBase base, String createname) throws SQLException {
		String sql = "select * from msgs where createname=?";
		Object[] params = { createname };
		return (List<Msg>) base.query(sql, params, new BeanListHandler(Msg.class));
	}

	public static List<Msg> getAllOrderbyTime(JdbcBase base, String strgy) throws Exception {
		// 1=1 is true for every row, so before getStrategySql applies strgy the statement selects
		// all messages, newest createtime first.
		String sql = "select * from msgs where 1=1 order by createtime desc";
		Object[] params = {};
		sql = DbDao.getStrategySql(base, sql, strgy);
		return (List<Msg>) base.query(sql, params, new BeanListHandler(Msg.class));
	}

	public static List<Msg> getAllOrderbyTime(JdbcBase base, int top, String strgy) throws Exception {
		// top fills the row count after offset 0, so top=5 asks for the five newest messages.
		String sql = "select * from msgs where 1=1 order by createtime desc limit 0,? ";
		Object[] params = { top };
		sql = DbDao.getStrategySql(base, sql, strgy);
		return (List<Msg>) base.query(sql, params, new BeanListHandler(Msg.class));
	}
}
