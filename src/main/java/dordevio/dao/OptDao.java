/*
 * Static data access for the optype table of user types. Each method binds its arguments to a
 * parameterised statement and has JdbcBase either run it or map rows onto Opt beans.
 */
package dordevio.dao;

import java.sql.SQLException;
import java.util.List;

import dordevio.db.JdbcBase;
import dordevio.handler.BeanHandler;
import dordevio.handler.BeanListHandler;
import dordevio.oa.Opt;

public class OptDao {
	/**
	 * 增加一个人员类型
	 * 
	 * @param opt
	 */
	public static void add(JdbcBase base, Opt opt) throws SQLException {
		// Only typename is inserted; id is not part of the column list.
		String sql = "insert into optype(typename) values(?)";
		Object[] params = { opt.getTypename() };
		base.update(sql, params);
	}

	/**
	 * 按id删除
	 * 
	 * @param id
	 */
	public static void delete(JdbcBase base, int id) throws SQLException {
		String sql = "delete from optype where id=?";
		Object[] params = { id };
		base.update(sql, params);
	}

	/**
	 * 更新
	 * 
	 * @param opt
	 */
	public static void update(JdbcBase base, Opt opt) throws SQLException {
		String sql = "update optype set typename=? where id=?";
		// typename is the only column changed; id selects the row.
		Object[] params = { opt.getTypename(), opt.getId() };
		base.update(sql, params);
	}

	/**
	 * 根据id查询，返回类型
	 * 
	 * @param id
	 * @return Opt
	 */
	public static Opt find(JdbcBase base, int id) throws SQLException {
		String sql = "select * from optype where id=?";
		Object[] params = { id };
		return (Opt) base.query(sql, params, new BeanHandler(Opt.class));
	}

	/**
	 * 根据typename查询
	 * 
	 * @param typename
	 * @return Opt
	 */
	public static Opt find(JdbcBase base, String typename) throws SQLException {
		String sql = "select * from optype where typename=?";
		Object[] params = { typename };
		return (Opt) base.query(sql, params, new BeanHandler(Opt.class));
	}

	/**
	 * 返回所有用户类型
	 * 
	 * @return List<Opt>
	 * @throws SQLException
	 */
	public static List<Opt> getAll(JdbcBase base) throws SQLException {
		// Rows are ordered by id ascending, so types stored with ids 3, 1, 2 come back as 1, 2, 3.
		String sql = "select * from optype order by id asc ";
		Object[] params = {};
		return (List<Opt>) base.query(sql, params, new BeanListHandler(Opt.class));
	}
}
