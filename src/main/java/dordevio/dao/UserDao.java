/*
 * Static data access for the users table through JdbcBase, including login-token tracking. A login
 * token is stored MD5-encoded by myMD5.EncoderByMd5 in loginid together with logintime.
 * findByVilidToken encodes the presented token the same way and accepts it only while logintime is
 * under the given number of minutes old. The clear methods keep the encoded token but move
 * logintime back by at least 30 minutes, so a check with a window of up to 30 minutes then fails.
 * The token and HttpServletRequest variants differ only in whether the token comes from the
 * argument or from LogDao.getUserCookieID(request).
 */
package dordevio.dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import dordevio.db.JdbcBase;
import dordevio.handler.BeanHandler;
import dordevio.handler.BeanListHandler;
import dordevio.oa.User;
import dordevio.tool.myMD5;

public class UserDao {

	public static void add(JdbcBase base, User obj) throws SQLException {
		long tmpnow=System.currentTimeMillis();
		Date now=new Date(tmpnow);
		// New users start with logintime at the epoch, so no token check can pass until a login
		// update sets it.
		Date old=new Date(0);
		User tmpuser=base.getUser();
		String sql = "insert into users(name,password,phonenum,email,salt,state,logintime,createtime,createname,nickname) values(?,?,?,?,?,?,?,?,?,?)";
		// createname is the current base user's name, or "sys" when base has no user.
		Object[] params = {obj.getName(),obj.getPassword(),obj.getPhonenum(),obj.getEmail(),obj.getSalt(),obj.getState(),old,now,tmpuser!=null?tmpuser.getName():"sys",obj.getNickname()};
		base.update(sql, params);
	}

	public static void delete(JdbcBase base, int id) throws SQLException {
		String sql = "delete from users where id=?";
		Object[] params = {id};
		base.update(sql, params);		
	}

	public static void update(JdbcBase base, User obj) throws SQLException {
		// Writes password and salt exactly as held by the object; nickname, login fields and
		// wxopenid are not touched.
		String sql = "update users set name=?,password=?,phonenum=?,email=?,salt=?,state=? where id=?";
		Object[] params = {obj.getName(),obj.getPassword(),obj.getPhonenum(),obj.getEmail(),obj.getSalt(),obj.getState(),obj.getId()};	
		base.update(sql, params);
	}
	
	public static void updatepwd(JdbcBase base, int userid,String pwd) throws SQLException {
		String sql = "update users set password=? where id=?";
		// The password value is stored as given; no encoding happens in this method.
		Object[] params = {pwd,userid};	
		base.update(sql, params);
	}
	
	public static void updateWXOpenid(JdbcBase base, User user,String openid) throws Exception {
		String sql = "update users set wxopenid=? where id=?";
		Object[] params = {openid,user.getId()};	
		base.update(sql, params);
	}
	
	public static void updatelogintoken(JdbcBase base, User user,String token) throws Exception {
		long tmpnow=System.currentTimeMillis(); 
		Date logintime=new Date(tmpnow);
		String sql = "update users set loginid=?,logintime=?,state=?,reskey=? where id=?";
		// Also overwrites state and reskey from the user object, so those must hold the intended
		// values before calling.
		Object[] params = {myMD5.EncoderByMd5(token),logintime,user.getState(),user.getReskey(),user.getId()};	
		base.update(sql, params);
	}
	
	/**
	 * 清除标识。
	 * @param base
	 * @param user
	 * @param token
	 * @throws Exception
	 */
	public static void clearlogintoken(JdbcBase base, User user,String token) throws Exception {
		long tmpnow=System.currentTimeMillis(); 
		Random rand=new Random();
		// nextInt(999999999) gives 0 to 999,999,998 ms (about 11.6 days), so logintime lands
		// between 30 minutes and about 11.6 days plus 30 minutes in the past.
		Date logintime=new Date(tmpnow-1800000-rand.nextInt(999999999));
		String sql = "update users set loginid=?,logintime=?  where id=?";
		Object[] params = {myMD5.EncoderByMd5(token),logintime,user.getId()};	
		base.update(sql, params);
	}

	/**
	 * 更新登录信息。
	 * @param base
	 * @param user
	 * @param request
	 * @throws Exception
	 */
	public static void updatelogininfo(JdbcBase base, User user,HttpServletRequest request) throws Exception {
		long tmpnow=System.currentTimeMillis(); 
		Date logintime=new Date(tmpnow);
		String sql = "update users set loginid=?,logintime=?,state=?,reskey=? where id=?";
		// Same write as updatelogintoken, with the token taken from the request's cookie id.
		Object[] params = {myMD5.EncoderByMd5(LogDao.getUserCookieID(request)),logintime,user.getState(),user.getReskey(),user.getId()};	
		base.update(sql, params);
	}

	public static void clearlogininfo(JdbcBase base, User user,HttpServletRequest request) throws Exception {
		long tmpnow=System.currentTimeMillis(); 
		Random rand=new Random();
		// Same backdating as clearlogintoken: at least 1,800,000 ms (30 minutes) plus a random
		// amount.
		Date logintime=new Date(tmpnow-1800000-rand.nextInt(999999999));
		String sql = "update users set loginid=?,logintime=?  where id=?";
		Object[] params = {myMD5.EncoderByMd5(LogDao.getUserCookieID(request)),logintime,user.getId()};	
		base.update(sql, params);
	}

	public static User findByVilidToken(JdbcBase base, String token,int minute) throws Exception{
		// TIMESTAMPDIFF counts whole minutes against the database's now(); with minute=30, a login
		// 29 min 59 s ago gives 29 and passes, while 30 minutes gives 30 and fails.
		String sql = "select * from users where loginid=? and TIMESTAMPDIFF(MINUTE, logintime, now())<?;";
		Object[] params = {myMD5.EncoderByMd5(token),minute};
		return base.query(sql, params, new BeanHandler<User>(User.class));
	}
	
	public static User find(JdbcBase base, int id) throws SQLException {
		String sql = "select * from users where id=?";
		Object[] params = {id};
		return base.query(sql, params, new BeanHandler<User>(User.class));
	}
	
	public static User find(JdbcBase base, String name) throws SQLException {
		String sql = "select * from users where name=?";
		Object[] params = {name};
		return base.query(sql, params, new BeanHandler<User>(User.class));
	}
	
	public static User findByEmail(JdbcBase base, String email) throws SQLException {
		String sql = "select * from users where email=?";
		Object[] params = {email};
		return base.query(sql, params, new BeanHandler<User>(User.class));
	}
	
	public static User findByWXOpenid(JdbcBase base, String openid) throws SQLException {
		String sql = "select * from users where wxopenid=?";
		Object[] params = {openid};
		return base.query(sql, params, new BeanHandler<User>(User.class));
	}
	
	public static User findByPhonenum(JdbcBase base, String phonenum) throws SQLException {
		String sql = "select * from users where phonenum=?";
		Object[] params = {phonenum};
		return base.query(sql, params, new BeanHandler<User>(User.class));
	}
	
	/**
	 * 得到用户列表
	 * @param base
	 * @param strgy 
	 *            查询策略
	 * @return
	 * @throws Exception
	 */
	public static List<User> getAll(JdbcBase base,String strgy) throws Exception{
		String sql = "select * from users ";
		Object[] params = {};		
		sql=DbDao.getStrategySql(base, sql, strgy);
		return base.query(sql, params,new BeanListHandler<User>(User.class));

	}
	
	/**
	 * 得到用户及角色列表
	 * @param base
	 * @param strgy 
	 *            查询策略
	 * @return
	 * @throws Exception
	 */
	public static List<User> getAllUsersAndRoles(JdbcBase base,String strgy) throws Exception{
		// group_concat joins each user's role names with spaces into a roles column; the left
		// joins keep users without roles, whose roles value is NULL.
		String sql = "SELECT a.* ,group_concat(c.rolename SEPARATOR ' ') as roles FROM users a ";
		sql+="left join userrole b on b.userid=a.id ";
		// Grouping is by a.name, so users sharing a name collapse into one row.
		sql+="left join roles c on c.id=b.roleid where 1=1 group by a.name order by a.id ;";
		Object[] params = {};		
		sql=DbDao.getStrategySql(base, sql, strgy);
		return base.query(sql, params,new BeanListHandler<User>(User.class));

	}
	
}
