/*
 * Static data access for the userrole table, which links user ids to role ids. Writes go straight
 * through JdbcBase.update, and every read inner-joins roles to add rolename. A link whose roleid
 * has no matching roles row is therefore never returned by the find methods.
 */
package dordevio.dao;

import java.sql.SQLException;
import java.util.List;

import dordevio.db.JdbcBase;
import dordevio.handler.BeanHandler;
import dordevio.handler.BeanListHandler;
import dordevio.oa.UserRole;

public class UserRoleDao {
	
	
	public static void add(JdbcBase base, UserRole obj) throws SQLException {
		String sql = "insert into userrole(userid,roleid,createname,createtime,salt) values(?,?,?,?,?)";
		// createtime is taken from the object rather than set from the clock here.
		Object[] params = {obj.getUserid(),obj.getRoleid(),obj.getCreatename(),obj.getCreatetime(),obj.getSalt()};
		base.update(sql, params);
	}
	
	public static void delete(JdbcBase base, int id) throws SQLException {
		String sql = "delete from userrole where id=?";
		Object[] params = {id};
		base.update(sql, params);		
	}
	
	public static void deleteByUser(JdbcBase base, int uid) throws SQLException {
		// Removes every role link of the given user in one statement.
		String sql = "delete from userrole where userid=?";
		Object[] params = {uid};
		base.update(sql, params);		
	}
	

	public static void update(JdbcBase base, UserRole obj) throws SQLException {
		// Leaves createname and createtime as stored.
		String sql = "update userrole set userid=?,roleid=?,salt=? where id=?";
		Object[] params = {obj.getUserid(),obj.getRoleid(),obj.getSalt(),obj.getId()};	
		base.update(sql, params);
	}
	
	
	
	public static UserRole find(JdbcBase base, int id) throws SQLException {
		String sql = "select a.*,b.rolename from userrole a inner join roles b on b.id=a.roleid where a.id=?";
		Object[] params = {id};
		UserRole res=base.query(sql, params, new BeanHandler<UserRole>(UserRole.class));
		return res;		
	}
	
	public static UserRole find(JdbcBase base, int uid,int rid) throws SQLException {
		// Looks up a link by its user and role pair instead of by link id.
		String sql = "select a.*,b.rolename from userrole a inner join roles b on b.id=a.roleid where a.userid=? and a.roleid=?";
		Object[] params = {uid,rid};
		UserRole res=base.query(sql, params, new BeanHandler<UserRole>(UserRole.class));
		return res;		
	}
	
	
	public static List<UserRole> findByUser(JdbcBase base, int userid) throws SQLException {
		String sql = "select a.*,b.rolename from userrole a inner join roles b on b.id=a.roleid  where a.userid=? ";
		Object[] params = {userid};
		List<UserRole> res=base.query(sql, params, new BeanListHandler<UserRole>(UserRole.class));
		return res;		
	}
	
	public static List<UserRole> findByRole(JdbcBase base, int roleid) throws SQLException {
		// Returns all users linked to the given role, each row carrying the role's name.
		String sql = "select a.*,b.rolename from userrole a inner join roles b on b.id=a.roleid where roleid=? ";
		Object[] params = {roleid};
		List<UserRole> res=base.query(sql, params, new BeanListHandler<UserRole>(UserRole.class));
		return res;	
	}
	
}
