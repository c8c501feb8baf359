/*
 * Reads and writes the permi table, where each row grants one operation type (optype) on one
 * object (objid) to one role (roleid), optionally linked to a strategy through strategyid. Every
 * method is static and runs its SQL on the JdbcBase it is given: writes go through base.update,
 * and reads go through base.query with a BeanHandler for one Permi or a BeanListHandler for a
 * list. Most reads inner-join roles so each Permi also carries rolename, which leaves out permi
 * rows whose role id has no roles row. User checks resolve a user to roles through userrole and an
 * object title to ids through objs. The havePermit overloads then test an already loaded list or
 * map in memory.
 */
package dordevio.dao;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import dordevio.db.JdbcBase;
import dordevio.handler.BeanHandler;
import dordevio.handler.BeanListHandler;
import dordevio.oa.Permi;

/**
 * 权限表dao类
 * 
 */
public class PermiDao {
	
	/**
	 * 添加一个permi
	 */
	public static void add(JdbcBase base,Permi permi) throws SQLException {
		// createtime is taken from the bean, unlike RoleDao.add, and id is not in the column list.
		String sql="insert into permi(roleid,objid,optype,createname,createtime,salt,strategyid) values(?,?,?,?,?,?,?)";
		Object[] params={permi.getRoleid(),permi.getObjid(),permi.getOptype(),permi.getCreatename(),permi.getCreatetime(),permi.getSalt(),permi.getStrategyid()};
		base.update(sql,params);
	}
	public static void delete(JdbcBase base,int id) throws SQLException {
		String sql="delete from permi where id=?";
		Object[] params={id};
		base.update(sql,params);
	}
	/**
	 * Removes every operation the role holds on the object, whatever its optype.
	 */
	public static void delete(JdbcBase base,int oid,int rid) throws SQLException {
		String sql="delete from permi where objid=? and roleid=? ";
		Object[] params={oid,rid};
		base.update(sql,params);
	}
	public static void delete(JdbcBase base,int oid,int rid,String opname) throws SQLException {
		String sql="delete from permi where objid=? and roleid=? and optype=? ";
		Object[] params={oid,rid,opname};
		base.update(sql,params);
	}
	//此方法用于删除svn表和permi表里的策略数据。
	public static void deleteStrategy(JdbcBase base,int oid,int rid,String opname) throws SQLException {
		// Clears the strategy's svn rows first, keyed by a searchid built from the triple; for
		// example oid 3, rid 7 and opname "view" give "s:3r7oview".
		SvnDao.delete(base,"策略", "s:"+oid+"r"+rid+"o"+opname);
		String sql="update permi set strategyid=? where objid=? and roleid=? and optype=? ";
		// Setting strategyid to -1 keeps the permission row but drops it from
		// findStrgyRoleByObjOpt and findStrgyOpts, which only match strategyid>0.
		Object[] params={-1,oid,rid,opname};
		base.update(sql,params);
	}
	public static void update(JdbcBase base,Permi permi) throws SQLException {
		// Matched by id; createname and createtime keep their stored values.
		String sql="update permi set roleid=?,objid=?,optype=?,salt=?,strategyid=? where id=?";
		Object[] params={permi.getRoleid(),permi.getObjid(),permi.getOptype(),permi.getSalt(),permi.getStrategyid(),permi.getId()};
		base.update(sql,params);
	}
	public static void updateId(JdbcBase base,int oldid,int newid) throws SQLException {
		// Rewrites the row's primary key itself; nothing else that stores the old id is updated
		// here.
		String sql="update permi set id=? where id=?";
		Object[] params={newid,oldid};
		base.update(sql,params);
	}
	public static Permi find(JdbcBase base,int id) throws SQLException {
		String sql="select a.*,b.rolename from permi a inner join roles b on b.id=a.roleid where a.id=?";
		Object[] params={id};
		return (Permi) base.query(sql,params,new BeanHandler(Permi.class));
	}
	public static List<Permi> findByRole(JdbcBase base,int roleid) throws SQLException {
		String sql="select a.*,b.rolename from permi a inner join roles b on b.id=a.roleid where a.roleid=?";
		Object[] params={roleid};
		return (List<Permi>) base.query(sql,params,new BeanListHandler(Permi.class));
	}
	public static List<Permi> findByObjGroupRole(JdbcBase base,int objid) throws SQLException {
		// Grouping by roleid yields one row per role holding any permission on the object, listed
		// in ascending id order.
		String sql="select a.*,b.rolename from permi a inner join roles b on b.id=a.roleid where a.objid=? group by a.roleid order by a.id asc;";
		Object[] params={objid};
		return (List<Permi>) base.query(sql,params,new BeanListHandler(Permi.class));
	}
	public static List<Permi> findByObjGroupRole2(JdbcBase base,int objid) throws SQLException {
		// min(a.id) picks the lowest permi id per role, so only id, roleid and rolename are filled
		// in each returned bean.
		String sql="select min(a.id) as id,a.roleid,b.rolename from permi a inner join roles b on b.id=a.roleid where a.objid=? group by a.roleid ;";
		Object[] params={objid};
		return (List<Permi>) base.query(sql,params,new BeanListHandler(Permi.class));
	}
	public static List<Permi> findStrgyRoleByObjOpt(JdbcBase base,int objid,String opt) throws SQLException {
		String sql="select a.*,b.rolename from permi a inner join roles b on b.id=a.roleid where a.objid=? and a.optype=? and a.strategyid>0 order by a.id asc;";
		Object[] params={objid,opt};
		return (List<Permi>) base.query(sql,params,new BeanListHandler(Permi.class));
	}
	public static List<Permi> findStrgyOpts(JdbcBase base,int objid) throws SQLException {
		// Only optype is selected, so each Permi in the result carries just one distinct operation
		// that has a strategy on this object.
		String sql="select distinct optype from permi where objid=? and strategyid>0;";
		Object[] params={objid};
		return (List<Permi>) base.query(sql,params,new BeanListHandler(Permi.class));
	}
	public static List<Permi> findByObjRole(JdbcBase base,int objid,int roleid) throws SQLException {
		String sql="select a.*,b.rolename from permi a inner join roles b on b.id=a.roleid where a.objid=? and a.roleid=? ";
		Object[] params={objid,roleid};
		return (List<Permi>) base.query(sql,params,new BeanListHandler(Permi.class));
	}
	public static List<Permi> findByObjRoleOpt(JdbcBase base,int objid,int roleid,String opname) throws SQLException {
		String sql="select a.*,b.rolename from permi a inner join roles b on b.id=a.roleid where a.objid=? and a.roleid=? and a.optype=? ";
		Object[] params={objid,roleid,opname};
		return (List<Permi>) base.query(sql,params,new BeanListHandler(Permi.class));
	}
	//查找某用户在某个对象上的操作
	public static List<Permi> findOptsByUserObj(JdbcBase base,int userid,String objtitle) throws SQLException {
		// The first objtitle binds the placeholder in the select list, so every row also returns
		// the title as an extra column; the second binds the objs subquery.
		String sql="select a.*,b.rolename,? from permi a inner join roles b on b.id=a.roleid where a.objid in(select id from objs c where objtitle=?) and a.roleid in(select roleid from userrole where userid=?) order by a.id asc ;";
		Object[] params={objtitle,objtitle,userid};
		List<Permi> pl= (List<Permi>) base.query(sql,params,new BeanListHandler(Permi.class));
		return pl;
	}
	//查找某节点上的所有权限
	public static List<Permi> findOptsByObj(JdbcBase base,String objtitle) throws SQLException {
		// Same binding as findOptsByUserObj: the title fills both the select-list placeholder and
		// the objs lookup, with no user filter.
		String sql="select a.*,b.rolename,? from permi a inner join roles b on b.id=a.roleid where a.objid in(select id from objs c where objtitle=?) ";
		Object[] params={objtitle,objtitle};
		List<Permi> pl= (List<Permi>) base.query(sql,params,new BeanListHandler(Permi.class));
		return pl;
	}
	//查找某用户的所有权限对应的节点
	public static List<Permi> findOptsByUser(JdbcBase base,int userid) throws SQLException {
		// The extra inner join on objs adds objtitle to each row and leaves out permissions whose
		// objid has no objs row.
		String sql=
				   "select a.*,b.rolename,c.objtitle from permi a inner join roles b on b.id=a.roleid "
				  +" inner join objs c on a.objid=c.id "
				  +" where a.roleid in(select roleid from userrole where userid=?) ";
		Object[] params={userid};
		List<Permi> pl= (List<Permi>) base.query(sql,params,new BeanListHandler(Permi.class));
		return pl;
	}
	/**
	 *  使用该种方法，用户id，节点名，操作名必须一一对应，即真实存在的
	 */
	public static boolean findByUserObjOpt(JdbcBase base,int userid,String objtitle,String opname) throws SQLException {
		// Matches when any of the user's roles holds opname on any object with that title; user 5
		// in roles 2 and 3 passes if either role has the row.
		String sql="select * from permi where objid in(select id from objs where objtitle=?) and roleid in(select roleid from userrole where userid=?) and optype=? ";
		Object[] params={objtitle,userid,opname};
		List<Permi> pl= (List<Permi>) base.query(sql,params,new BeanListHandler(Permi.class));
		// A null or empty result gives false; one or more matching rows give true.
		return (pl!=null)&&(pl.size()>0);
	}
	//判断用户在一个节点上是否有任一操作权限
	public static boolean haveOptsByUserObj(JdbcBase base,int userid,String objtitle) throws SQLException {
		String sql = "select * from permi where objid in(select id from objs where objtitle=?) and roleid in(select roleid from userrole where userid=?) ";
		Object[] params={objtitle,userid};
		List<Permi> pl= (List<Permi>) base.query(sql,params,new BeanListHandler(Permi.class));
		return (pl!=null)&&(pl.size()>0);
	}
	
	public static List<Permi> getAll(JdbcBase base,String strgy) throws Exception {
		String sql="select a.*,b.rolename from permi a inner join roles b on b.id=a.roleid ";
		Object[] params={};
		// DbDao.getStrategySql takes the base query and strgy and returns the SQL that is actually
		// run.
		sql = DbDao.getStrategySql(base,sql,strgy);
		return (List<Permi>) base.query(sql,params,new BeanListHandler(Permi.class));
	}
	public static boolean havePermit(List<Permi> pl , String opname){
		// True when any entry's optype equals opname exactly; a null or empty list gives false,
		// and an entry with a null optype throws NullPointerException.
		if((pl!=null)&&(pl.size()>=1))
			return pl.stream().anyMatch(p->p.getOptype().equals(opname));
		else
			return false;
	}
	public static boolean havePermit(Map p , String opname){
		// The map's keys are taken as operation names, so only key presence counts and the values
		// are ignored.
		if((p!=null)&&(p.size()>=1))
			return p.containsKey(opname);
		else
			return false;
	}
}
