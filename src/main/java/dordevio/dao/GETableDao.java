/*
 * Keeps versioned snapshots of content in the getable table, grouped by treeid, and runs every
 * statement through the JdbcBase update and query calls. Version 0 is the newest row in a group.
 * Adding a snapshot from a GETabletree raises every existing version in that group by one, deletes
 * rows above the object's getVersionUbound() limit, then inserts the new row as version 0. The
 * GETabletree update first looks up an existing row and edits its content in place, and adds a new
 * version only when no row is found.
 */
package dordevio.dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import dordevio.db.JdbcBase;
import dordevio.getable.GETable;
import dordevio.getable.GETabletree;
import dordevio.handler.BeanHandler;
import dordevio.handler.BeanListHandler;

/**
 * GETable表的访问类，提供添加、删除、修改、查询等操作
 */
public class GETableDao {

	/**
	 * 添加记录
	 * 
	 * @param getable
	 *            GETable的对象
	 * @throws SQLException
	 */
	public static void add(JdbcBase base, GETable getable) throws SQLException {
		// Both updatetime and createtime are set to the current time, so any times already on the
		// object are ignored on insert.
		String sql = "insert into getable(id,name,content,createname, " + "           updatetime,createtime,dbtname,"
				+ "treeid,dbid,version,mark) values(?,?,?,?,?,?,?,?,?,?,?)";
		// Values must stay in the same order as the column list above.
		Object[] params = { getable.getId(), getable.getName(), getable.getContent(), getable.getCreatename(),
				new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()), getable.getDbtname(),
				getable.getTreeid(), getable.getDbid(), getable.getVersion(), getable.getMark() };
		base.update(sql, params);
	}

	/**
	 * 删除一条记录
	 * 
	 * @param id
	 *            表的主键
	 * @throws SQLException
	 */
	public static void delete(JdbcBase base, String id) throws SQLException {
		String sql = "delete from getable where id=?";
		Object[] params = { id };
		base.update(sql, params);
	}

	/**
	 * 修改一条记录
	 * 
	 * @param getable
	 *            GETable的对象
	 * @throws SQLException
	 */
	public static void update(JdbcBase base, GETable getable) throws SQLException {
		// Version is not written here, so only addVersion changes numbering; createtime is kept
		// from the object while updatetime becomes now.
		String sql = "update getable set name=?,content=?,createname=?,\n "
				+ "           updatetime=?,createtime=?,dbtname=?,treeid=?,dbid=?,mark=? where id=?";
		Object[] params = { getable.getName(), getable.getContent(), getable.getCreatename(),
				new Date(System.currentTimeMillis()), getable.getCreatetime(), getable.getDbtname(), getable.getTreeid(),
				getable.getDbid(), getable.getMark(), getable.getId() };
		base.update(sql, params);
	}

	/**
	 * 修改一条记录，版本不存在时新增一个版本
	 * 
	 * @param getb
	 *            GETabletree的对象
	 * @param mark
	 * @throws SQLException
	 */
	public static void update(JdbcBase base, GETabletree getb, String mark) throws SQLException {
		// The tree object's id is used as the treeid and its version field as the row id.
		GETable getable = find(base, getb.getId(), getb.getVersion());
		// A null result is treated as no matching row, which leads to adding a new version.
		if (getable == null) {
			add(base, getb, mark);
		} else {
			getable.setContent(getb.getContent());
			update(base, getable);
		}
	}

	/**
	 * 添加一条记录，作为版本0，原有版本号依次加1，超出上限的版本被删除
	 * 
	 * @param getb
	 *            GETabletree的对象
	 * @param mark
	 * @return 新记录的id
	 * @throws SQLException
	 */
	public static String add(JdbcBase base, GETabletree getb, String mark) throws SQLException {
		Date date = new Date(System.currentTimeMillis());
		String iid = SysDao.getUUID16("t");
		GETable getable = new GETable(iid, getb.getDbid(), getb.getName(), getb.getContent(), getb.getCreatename(),
				date, date, getb.getDbtname(), getb.getId(), 0, mark);
		// Order matters: shift first, then trim, then insert. With a limit of 5 and versions 0 to
		// 5, the shift gives 1 to 6, the delete removes 6, and the insert restores 0 to 5.
		// Trimming before shifting would leave seven rows.
		addVersion(base, getb.getId());
		// The new row is not inserted yet, so this delete cannot remove it.
		delete(base, getable.getVersionUbound(), getb.getId());
		add(base, getable);
		return getable.getId();
	}

	/**
	 * 加版本
	 * 
	 * @param treeid
	 * @throws SQLException
	 */
	public static void addVersion(JdbcBase base, String treeid) throws SQLException {
		// Every row of the treeid is shifted; if the group is empty, nothing changes.
		String sql = "update getable set version=version+1 where treeid=?";
		Object[] params = { treeid };
		base.update(sql, params);
	}

	/**
	 * 删除版本号大于version的记录
	 * 
	 * @param version
	 * @param treeid
	 * @throws SQLException
	 */
	public static void delete(JdbcBase base, int version, String treeid) throws SQLException {
		// The comparison is strict, so a row whose version equals the limit is kept.
		String sql = "delete from getable where version>? and treeid=? ";
		Object[] params = { version, treeid };
		base.update(sql, params);
	}

	/**
	 * 根据treeid取最新的版本
	 * 
	 * @param treeid
	 * @throws SQLException
	 */
	public static GETable findLastOne(JdbcBase base, String treeid) throws SQLException {
		String sql = "select * from getable where treeid=? and version=0 ";
		Object[] params = { treeid };
		return (GETable) base.query(sql, params, new BeanHandler(GETable.class));
	}

	/**
	 * 根据表主键查询表的一条记录
	 * 
	 * @param id
	 *            表的主键
	 * @return 表的对象
	 * @throws SQLException
	 */
	public static GETable findById(JdbcBase base, String id) throws SQLException {
		String sql = "select * from getable where id=?";
		Object[] params = { id };
		return (GETable) base.query(sql, params, new BeanHandler(GETable.class));
	}

	/**
	 * 根据treeid取版本
	 * 
	 * @param treeid
	 * @throws SQLException
	 */
	public static List<GETable> findByTreeid(JdbcBase base, String treeid) throws SQLException {
		// Ascending order puts the newest version, 0, first.
		String sql = "select * from getable where treeid=? order by version asc";
		Object[] params = { treeid };
		return (List) base.query(sql, params, new BeanListHandler(GETable.class));
	}

	/**
	 * 根据版本id查询一条记录
	 * 
	 * @param treeid
	 * @param version
	 *            版本记录的id
	 * @return 表的对象
	 * @throws SQLException
	 */
	public static GETable find(JdbcBase base, String treeid, String version) throws SQLException {
		// Both treeid and id must match, so an id that belongs to another tree finds nothing.
		String sql = "select * from getable where treeid=? and id=?  ";
		Object[] params = { treeid, version };
		return (GETable) base.query(sql, params, new BeanHandler(GETable.class));
	}

	/**
	 * 查询表的所有记录
	 * 
	 * @return GETable的对象列表
	 * @throws SQLException
	 */
	public static List<GETable> getAll(JdbcBase base) throws SQLException {
		String sql = "select * from getable";
		// The array is empty because the statement has no placeholders.
		Object[] params = {};
		return (List) base.query(sql, params, new BeanListHandler(GETable.class));
	}

}
