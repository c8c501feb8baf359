/*
 * Static data access for the objs table of permission objects, mapping rows onto Obj beans through
 * JdbcBase with BeanHandler or BeanListHandler. Overloads that take a Connection run on the
 * caller's connection, so they share its transaction state; the others let JdbcBase supply one.
 * addPermiObj and changePermiObjName build on find, add and update, and record each change they
 * make through LogDao.
 */
package dordevio.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import dordevio.db.JdbcBase;
import dordevio.handler.BeanHandler;
import dordevio.handler.BeanListHandler;
import dordevio.oa.Obj;

public class ObjDao {

	/**
	 * 增加一个权限对象
	 * 
	 * @throws SQLException
	 */

	public static void add(JdbcBase base, Obj obj) throws SQLException {
		String sql = "insert into objs(objname,objtitle,description) values(?,?,?)";
		Object[] params = { obj.getObjname(), obj.getObjtitle(), obj.getDescription() };
		base.update(sql, params);
	}

	/**
	 * Same insert as the overload above, but it runs on the caller's conn so it joins whatever
	 * that connection has open.
	 */
	public static void add(JdbcBase base, Connection conn, Obj obj) throws SQLException {
		String sql = "insert into objs(objname,objtitle,description) values(?,?,?)";
		Object[] params = { obj.getObjname(), obj.getObjtitle(), obj.getDescription() };
		base.update(conn, sql, params);
	}

	/**
	 * 按id删除权限对象
	 * 
	 * @throws SQLException
	 */

	public static void delete(JdbcBase base, int id) throws SQLException {
		String sql = "delete from objs where id=?";
		Object[] params = { id };
		base.update(sql, params);
	}

	public static void delete(JdbcBase base, String objname) throws SQLException {
		String sql = "delete from objs where objname=?";
		Object[] params = { objname };
		base.update(sql, params);
	}

	public static void update(JdbcBase base, Obj obj) throws SQLException {
		String sql = "update objs set objname=?,objtitle=?,description=? where id=?";
		Object[] params = { obj.getObjname(), obj.getObjtitle(), obj.getDescription(), obj.getId() };
		base.update(sql, params);
	}

	public static Obj find(JdbcBase base, int id) throws SQLException {
		String sql = "select * from objs where id=?";
		Object[] params = { id };
		return (Obj) base.query(sql, params, new BeanHandler(Obj.class));
	}

	public static Obj find(JdbcBase base, String objname) throws SQLException {
		String sql = "select * from objs where objname=?";
		Object[] params = { objname };
		return (Obj) base.query(sql, params, new BeanHandler(Obj.class));
	}

	public static Obj find(JdbcBase base, Connection conn, String objname) throws SQLException {
		String sql = "select * from objs where objname=?";
		Object[] params = { objname };
		return (Obj) base.query(conn, sql, params, new BeanHandler(Obj.class));
	}

	public static Obj findByTitle(JdbcBase base, String objtitle) throws SQLException {
		String sql = "select * from objs where objtitle=?";
		Object[] params = { objtitle };
		return (Obj) base.query(sql, params, new BeanHandler(Obj.class));
	}

	public static List<Obj> getAll(JdbcBase base) throws SQLException {
		String sql = "select * from objs";
		Object[] params = {};
		return (List<Obj>) base.query(sql, params, new BeanListHandler(Obj.class));
	}

	public static List<Obj> getAllObjsAndRoles(JdbcBase base) throws SQLException {
		// The left joins keep objects that have no permi rows, and for those the roles column
		// comes out null. group_concat lists each distinct role name once, separated by spaces, so
		// two roles give a string like 'admin editor'.
		String sql = "SELECT a.* ,group_concat(distinct c.rolename SEPARATOR ' ') as roles FROM objs a ";
		sql += "left join permi b on a.id=b.objid ";
		sql += "left join roles c on c.id=b.roleid group by a.id order by a.id asc;";
		Object[] params = {};
		return (List<Obj>) base.query(sql, params, new BeanListHandler(Obj.class));
	}

	public static void addPermiObj(JdbcBase base, String name, String description) throws SQLException {
		// The object is added only when find returns null for the name. A repeat call with an
		// existing name therefore does nothing and writes no log entry.
		Obj obj = find(base, name);
		if (obj == null) {
			// add never writes the id column, so the 0 passed here does not reach the table. The
			// name is used as the title as well.
			obj = new Obj(0, name, name, description);
			add(base, obj);
			LogDao.add(base, "增加权限对象：" + name, myString.logDevelopeType());
		}
	}

	public static void changePermiObjName(JdbcBase base, String oldname, String newname) throws SQLException {
		Obj obj = find(base,oldname);
		if(obj!=null) {
			// The title is overwritten with the new name too, and update matches the row on the id
			// read from the old row.
			obj.setObjname(newname);
			obj.setObjtitle(newname);
			update(base,obj);
			LogDao.add(base,"对象改名:"+oldname+" -> "+newname,"update");
		}
	}
}
