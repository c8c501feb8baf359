/*
 * Reads and writes the dirtrees table, where each row names a directory, points to its parent
 * through parentid and carries an icon path and a category. Every method binds its arguments as
 * parameters through the caller's JdbcBase, using BeanHandler for single rows and BeanListHandler
 * for lists. Rows with parentid 0 act as roots, as findRoot's query shows.
 */
package dordevio.dao;

import java.sql.SQLException;
import java.util.List;

import dordevio.db.JdbcBase;
import dordevio.handler.BeanHandler;
import dordevio.handler.BeanListHandler;
import dordevio.oa.DirNode;

/**
 * DirNode表的访问类，提供添加、删除、修改、查询等操作 
 */
public class DirNodeDao 
{
  /**
   * 添加记录
   * @param dirnode DirNode的对象
   * @throws SQLException
   */
  public void add(JdbcBase base,DirNode dirnode) throws SQLException {
    // id is not supplied, so its value comes from the table's own default or generation.
    String sql = "insert into dirtrees(dirname,parentid,iconpath,category) values(?,?,?,?)";
    Object[] params = {dirnode.getDirname(),dirnode.getParentid(),dirnode.getIconpath(),dirnode.getCategory()};
    base.update(sql,params);
  }
  
  /**
   * 删除一条记录
   * @param id 表的主键
   * @throws SQLException
   */
  public void delete(JdbcBase base,int id) throws SQLException {
    String sql = "delete from dirtrees where id=?";
    Object[] params = {id};
    base.update(sql,params);
  }
  
  
  public void delete(JdbcBase base,String dirname) throws SQLException {
	    // Removes every row with this name, under any parent and in any category. Rows that point
	    // at a removed node through parentid are not touched here.
	    String sql = "delete from dirtrees where dirname=?";
	    Object[] params = {dirname};
	    base.update(sql,params);
	  }
  
  /**
   * 修改一条记录
   * @param dirnode DirNode的对象
   * @throws SQLException
   */
  public void update(JdbcBase base,DirNode dirnode) throws SQLException{
    // parentid is rewritten as well, so this can move a node under another parent. id only selects
    // the row.
    String sql = "update dirtrees set dirname=?,parentid=?,iconpath=?,category=? where id=?";
    Object[] params = {dirnode.getDirname(),dirnode.getParentid(),dirnode.getIconpath(),
    		dirnode.getCategory(),dirnode.getId()};
    base.update(sql, params);
  }
  
 
  
  /**
   * 根据表主键查询表的一条记录
   * @param id 表的主键
   * @return 表的对象
   * @throws SQLException
   */
  public DirNode find(JdbcBase base,int id) throws SQLException {
    String sql = "select * from dirtrees where id=?";
    Object[] params = {id};
    return (DirNode) base.query(sql,params,new BeanHandler(DirNode.class));
  }
  
  public DirNode findChild(JdbcBase base,int pid,String dirname) throws SQLException {
	    // Pairs parentid with dirname, so the same name can exist under different parents and
	    // still resolve to one node here.
	    String sql = "select * from dirtrees where parentid=? and dirname=?";
	    Object[] params = {pid,dirname};
	    return (DirNode) base.query(sql,params,new BeanHandler(DirNode.class));
	  }
  
  public DirNode findRoot(JdbcBase base,String category,String root) throws SQLException {
	    // A root is matched by parentid 0 plus both category and name, so each category can hold
	    // its own root of the same name.
	    String sql = "select * from dirtrees where parentid=0 and category=? and dirname=?";
	    Object[] params = {category,root};
	    return (DirNode) base.query(sql,params,new BeanHandler(DirNode.class));
	  }
  
 
/**
 * 根据父目录id查询所有子目录的记录
 * @param pid 父目录id
 * @return 表的对象列表
 * @throws SQLException
 */
public List<DirNode> findChild(JdbcBase base,int pid) throws SQLException {
  // Returns only direct children; reaching deeper levels takes one call per level.
  String sql = "select * from dirtrees where parentid=?";
  Object[] params = {pid};
  return (List) base.query(sql,params,new BeanListHandler(DirNode.class));
}
  
  
  /**
   * 根据目录名查询表的记录
   * @param dirname 目录名
   * @return 表的对象列表
   * @throws SQLException
   */
  public List<DirNode> find(JdbcBase base,String dirname) throws SQLException {
    // Matches the name across the whole tree, so nodes of that name under different parents are
    // all returned.
    String sql = "select * from dirtrees where dirname=?";
    Object[] params = {dirname};
    return (List) base.query(sql,params,new BeanListHandler(DirNode.class));
  }
  
  
  
  
  /**
   * 查询表的所有记录
   * @return DirNode的对象列表
   * @throws SQLException
   */
  public List<DirNode> getAll(JdbcBase base) throws SQLException {
	    String sql = "select * from dirtrees";
	    Object[] params = {};
	    return (List) base.query(sql,params,new BeanListHandler(DirNode.class));
	  }
  
  
  /**
   * 查询表的某个category类型的记录
   * @return DirNode的对象列表
   * @throws SQLException
   */
  public List<DirNode> getAllByCategory(JdbcBase base,String category) throws SQLException {
	    // Returns every node of one category, roots and children alike.
	    String sql = "select * from dirtrees where category=?";
	    Object[] params = {category};
	    return (List) base.query(sql,params,new BeanListHandler(DirNode.class));
	  }
  
}
