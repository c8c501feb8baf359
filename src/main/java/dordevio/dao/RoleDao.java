/*
 * Static create, read, update and delete helpers for the roles table, each running one SQL
 * statement on the given JdbcBase, with single rows mapped through BeanHandler and lists through
 * BeanListHandler.
 */
package dordevio.dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import dordevio.db.JdbcBase;
import dordevio.handler.BeanHandler;
import dordevio.handler.BeanListHandler;
import dordevio.oa.Role;

/**
 * 角色操作类
 * 
 */
public class RoleDao {
	
	/**
	 * 添加一个role
	 */
	public static void add(JdbcBase base,Role role) throws SQLException {
		String sql="insert into roles(rolename,description,createname,createtime) values(?,?,?,?)";
		// createtime is stamped with the current time here, so any value already set on the Role
		// is ignored.
		Object[] params={role.getRolename(),role.getDescription(),role.getCreatename(),new Date(System.currentTimeMillis())};
		base.update(sql,params);
	}
	public static void delete(JdbcBase base,int id) throws SQLException {
		String sql="delete from roles where id=?";
		Object[] params={id};
		base.update(sql,params);
	}
	public static void update(JdbcBase base,Role role) throws SQLException {
		// Only rolename and description change; createname and createtime stay as first inserted.
		String sql="update roles set rolename=?,description=? where id=?";
		Object[] params={role.getRolename(),role.getDescription(),role.getId()};
		base.update(sql,params);
	}
	public static Role find(JdbcBase base,int id) throws SQLException {
		String sql="select * from roles where id=?";
		Object[] params={id};
		return (Role) base.query(sql,params,new BeanHandler(Role.class));
	}
	public static Role find(JdbcBase base,String rolename) throws SQLException {
		// Returns one Role bean for the given name, which is what BeanHandler maps from the
		// result.
		String sql="select * from roles where rolename=?";
		Object[] params={rolename};
		return (Role) base.query(sql,params,new BeanHandler(Role.class));
	}
	
	public static List<Role> getAll(JdbcBase base,String strgy) throws Exception {
		String sql="select * from roles";
		Object[] params={};
		// The plain select is passed through DbDao.getStrategySql with strgy before it runs.
		sql = DbDao.getStrategySql(base,sql,strgy);
		return (List<Role>) base.query(sql,params,new BeanListHandler(Role.class));
	}
}
