/*
 * Stores and finds rows of the files table, which holds both files and folders. parentid links a
 * row to its folder, objid and categoryid tie an attachment to an owning object, and folders are
 * rows whose type is the literal '文件夹'. Every method is static and works only through the JdbcBase
 * passed in, binding its arguments as parameters. The getAllOrderbyType overloads first pass their
 * SQL through DbDao.getStrategySql with a strgy key, while the other queries run their text
 * unchanged.
 */
package dordevio.dao;

import java.sql.SQLException;
import java.util.List;

import dordevio.db.JdbcBase;
import dordevio.handler.BeanHandler;
import dordevio.handler.BeanListHandler;
import dordevio.oa.File;

/**
 * File表的访问类，提供添加、删除、修改、查询等操作 
 */
public class FileDao 
{
  /**
   * 添加记录
   * @param file File的对象
   * @throws SQLException
   */
  public static void add(JdbcBase base,File file) throws SQLException {
    // The filepath column is filled from getUploadpath. createtime is taken from the File as
    // given, not from the clock.
    String sql = "insert into files(parentid,categoryid,objid,type,filename,webpath,filepath,createname,createtime) values(?,?,?,?,?,?,?,?,?)";
    Object[] params = {file.getParentid(),file.getCategoryid(),file.getObjid(),file.getType(),
    file.getFilename(),file.getWebpath(),file.getUploadpath(),file.getCreatename(),file.getCreatetime()};
    base.update(sql,params);
  }
  
  /**
   * 删除一条记录
   * @param id 表的主键
   * @throws SQLException
   */
  public static void delete(JdbcBase base,int id) throws SQLException {
    String sql = "delete from files where id=?";
    Object[] params = {id};
    base.update(sql,params);
  }
  
  /**
   * 删除记录
   * @param oid 对象主键
   * @param filename 文件名
   * @throws SQLException
   */
  public static void deleteByOidfilename(JdbcBase base,String oid,String filename) throws SQLException {
    // Deletes by owner and name rather than by id, so every row of that object with that file name
    // is removed.
    String sql = "delete from files where objid=? and filename=? ";
    Object[] params = {oid,filename};
    base.update(sql,params);
  }
  
  
  /**
   * 修改一条记录
   * @param file File的对象
   * @throws SQLException
   */
  public static void update(JdbcBase base,File file) throws SQLException{
    // categoryid is not in the SET list, so an update never changes a file's category. filepath
    // again comes from getUploadpath.
    String sql = "update files set parentid=?,objid=?,type=?,filename=?,webpath=?,filepath=?,createname=?,createtime=? where id=?";
    Object[] params = {file.getParentid(),file.getObjid(),file.getType(),
    file.getFilename(),file.getWebpath(),file.getUploadpath(),file.getCreatename(),file.getCreatetime(),file.getId()};
    base.update(sql, params);
  }
  
 
  /**
   * 根据表主键查询表的一条记录
   * @param id 表的主键
   * @return 表的对象
   * @throws SQLException
   */
  public static File find(JdbcBase base,int id) throws SQLException {
    String sql = "select * from files where id=?";
    Object[] params = {id};
    return (File) base.query(sql,params,new BeanHandler(File.class));
  }

  
  /**
   * 根据对象主键objid和文件名查询一条附件记录
   * @return
   * @throws SQLException
   */
  public static File findByOidfilename(JdbcBase base,String oid,String filename) throws SQLException {
    // Uses the same objid and filename pair as deleteByOidfilename, so a row found here is one
    // that call would remove.
    String sql = "select * from files where objid=? and filename=? ";
    Object[] params = {oid,filename};
    return (File) base.query(sql,params,new BeanHandler(File.class));
  }

  /**
   * 根据主键objid、categoryid相对应的附件
   * @return
   * @throws SQLException
   */
 
  public static List<File> find(JdbcBase base,String oid,String cid) throws SQLException {
    // Returns the attachments of one object in one category, newest createtime first.
    String sql = "select * from files where objid=? and categoryid=? order by createtime desc";
    Object[] params = {oid,cid};
    return (List) base.query(sql,params,new BeanListHandler(File.class));
  }
  
  
  public static File findByPid(JdbcBase base,int pid,String fname) throws SQLException {
	    // The name is matched only inside the given folder, so files of the same name in other
	    // folders are not found.
	    String sql = "select * from files where parentid=? and filename=? ";
	    Object[] params = {pid,fname};
	    return (File) base.query(sql,params,new BeanHandler(File.class));
	  }
  
  
  public static File findFolderByName(JdbcBase base,String fname) throws SQLException {
	    // The name is matched at every level, but only folder rows qualify, so a plain file with
	    // the same name is ignored.
	    String sql = "select * from files where filename=? and type='文件夹' ";
	    Object[] params = {fname};
	    return (File) base.query(sql,params,new BeanHandler(File.class));
	  }
  
  public static List<File> findTopFolder(JdbcBase base) throws SQLException {
	    // Top-level folders are the folder rows whose parentid is 0.
	    String sql = "select * from files where parentid=0 and type='文件夹' ";//第一个为0的目录
	    Object[] params = {};
	    return (List) base.query(sql,params,new BeanListHandler(File.class));
	  }
  
  public static File findMaxId(JdbcBase base) throws SQLException{
	    // MySQL-style limit 0,1 keeps only the first row after sorting by id descending, which is
	    // the row with the highest id. An empty table yields no row to map.
	    String sql = "select * from files order by id desc limit 0,1 ";
	    Object[] params = {};
	    return (File) base.query(sql,params,new BeanHandler(File.class));
	  }
  
  /**
   * 根据文件名查询表的记录
   * @param filename
   * @return Dao的对象
   * @throws SQLException
   */
  public static List<File> findByFilename(JdbcBase base,String filename) throws SQLException {
    String sql = "select * from files where filename=?";
    Object[] params = {filename};
    return (List) base.query(sql,params,new BeanListHandler(File.class));
  }
  
  
  
  /**
   * 根据父id查询所有的记录
   * @param parentid-父id
   * @param strgy－按方言类型分类
   * @return file的对象列表
   * @throws SQLException
   */
  public static List<File> getAllOrderbyType(JdbcBase base,int parentid,String strgy) throws Exception {
	// Lists the direct children of one folder, sorted by the type text in descending order.
	String sql = "select * from files where parentid=? order by type desc";
	    Object[] params = {parentid};
	 // 把不同的语句转化为相同的语法
	    sql = DbDao.getStrategySql(base,sql, strgy);
	    return (List) base.query(sql,params,new BeanListHandler(File.class));
	  }
  
  /**
   * 根据父id查询所有的记录，可用于首页等数量限制
   * @param top-返回数量
   * @param parentid-父id
   * @param strgy－按方言类型分类
   * @return file的对象列表
   * @throws SQLException
   */
  public static List<File> getAllOrderbyType(JdbcBase base,int top,int parentid,String strgy) throws Exception {
	// The row limit is bound as the second parameter. With parentid 7 and top 5, params are {7, 5}
	// and at most five children come back.
	String sql = "select * from files where parentid=? order by type desc limit 0,? ";
	    Object[] params = {parentid,top};
	 // 把不同的语句转化为相同的语法
	    sql = DbDao.getStrategySql(base,sql, strgy);
	    // The params array built before the rewrite is reused, so the rewritten text must keep the
	    // same placeholders in the same order.
	    return (List) base.query(sql,params,new BeanListHandler(File.class));
	  }
  
  
  /**
   * 获得所有的记录
   * @param strgy－按方言类型分类
   * @return file的对象列表
   * @throws SQLException
   */
  public static List<File> getAllOrderbyType(JdbcBase base,String strgy) throws Exception {
	//不显示第一个文件夹
    String sql = "select * from files where parentid>=0 order by type desc";//parentid>=0不包括第一个0的目录
    Object[] params = {};
    // Applies the same strategy rewrite as the other getAllOrderbyType overloads, with no bound
    // parameters.
    sql = DbDao.getStrategySql(base,sql, strgy);
    return (List) base.query(sql,params,new BeanListHandler(File.class));
  }
  
  
  /**
   * 根据创建者查询表的所有记录
   * @param createname－创建者
   * @return Dao的对象列表
   * @throws SQLException
   */
  public static List<File> findByCreatename(JdbcBase base,String createname) throws Exception {
    // Unlike getAllOrderbyType, the findByCreatename overloads run their SQL without
    // DbDao.getStrategySql.
    String sql = "select * from files where createname=? and parentid>=0 order by type desc";//parentid>=0不包括第一个0的目录
    Object[] params = {createname};
    return (List) base.query(sql,params,new BeanListHandler(File.class));
  }
  
  
  
  public static List<File> findByCreatename(JdbcBase base,int parentid,String createname) throws Exception {
	    // Restricts the list to one creator's rows within one folder.
	    String sql = "select * from files where parentid=? and createname=? order by type desc";
	    Object[] params = {parentid,createname};
	    return (List) base.query(sql,params,new BeanListHandler(File.class));
	  }
  
  
  public static List<File> findByCreatename(JdbcBase base,int top,int parentid,String createname) throws Exception {
	    // Params bind in placeholder order: folder, then creator, then row limit. With top 10, at
	    // most ten rows come back.
	    String sql = "select * from files where parentid=? and createname=? order by type desc limit 0,? ";
	    Object[] params = {parentid,createname,top};
	    return (List) base.query(sql,params,new BeanListHandler(File.class));
	  }
  
  
  
}
