/*
 * Maps the articles table to Article beans through a JdbcBase passed in by the caller. Each method
 * builds a parameterized SQL string and a positional params array. Writes hand both to
 * base.update; reads hand them to base.query with a BeanHandler for one bean or a BeanListHandler
 * for a list. No connection or transaction state is kept here, and timestamps come from the system
 * clock at call time rather than from the Article.
 */
package dordevio.dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import dordevio.db.JdbcBase;
import dordevio.handler.BeanHandler;
import dordevio.handler.BeanListHandler;
import dordevio.oa.Article;

/**
 * Article表的访问类，提供添加、删除、修改、查询等操作
 */
public class ArticleDao {

	/**
	 * 添加记录
	 * 
	 * @param article Article对象
	 * @throws SQLException
	 */
	public void add(JdbcBase base, Article article) throws SQLException {
		String sql = "insert into articles(title,content,createname,updatetime,createtime,iid,type,categoryid) values(?,?,?,?,?,?,?,?)";
		// The params must follow the eight placeholders in order. createtime and updatetime both
		// come from the current clock, so any dates already set on the Article are not stored.
		Object[] params = { article.getTitle(), article.getContent(), article.getCreatename(),
				new Date(System.currentTimeMillis()), new Date(System.currentTimeMillis()), article.getIid(),
				article.getType(), article.getCategoryid() };
		base.update(sql, params);
	}

	/**
	 * 删除一条记录
	 * 
	 * @param id-表的主键
	 * @throws SQLException
	 */
	public void delete(JdbcBase base, int id) throws SQLException {
		String sql = "delete from articles where id=?";
		Object[] params = { id };
		base.update(sql, params);
	}

	/**
	 * 修改一条记录
	 * 
	 * @param article Article对象
	 * @throws SQLException
	 */
	public void update(JdbcBase base, Article article) throws SQLException {
		// id only selects the row. createtime and iid are not in the SET list, so they keep their
		// stored values while updatetime is reset to now.
		String sql = "update articles set title=?,content=?,createname=?,updatetime=?,type=?,categoryid=? where id=?";
		Object[] params = { article.getTitle(), article.getContent(), article.getCreatename(),
				new Date(System.currentTimeMillis()), article.getType(), article.getCategoryid(), article.getId() };
		base.update(sql, params);
	}

	/**
	 * 修改一条记录,更改标题与内容
	 * 
	 * @param fid-表的主键
	 * @param title-标题
	 * @param content-内容
	 * @throws SQLException
	 */
	public void update(JdbcBase base, int fid, String title, String content) throws SQLException {
		// This narrower edit touches only title, content and updatetime, so creator, type and
		// category stay as stored.
		String sql = "update articles set title=?,content=?,updatetime=? where id=?";
		Object[] params = { title, content, new Date(System.currentTimeMillis()), fid };
		base.update(sql, params);
	}

	/**
	 * 根据表主键查询表的一条记录
	 * 
	 * @param id－表的主键
	 * @return Dao的对象
	 * @throws SQLException
	 */
	public Article find(JdbcBase base, int id) throws SQLException {
		String sql = "select * from articles where id=?";
		Object[] params = { id };
		return (Article) base.query(sql, params, new BeanHandler(Article.class));
	}

	/**
	 * 根据iid查询表的一条记录
	 * 
	 * @param iid
	 * @return Dao的对象
	 * @throws SQLException
	 */
	public Article find(JdbcBase base, String iid) throws SQLException {
		String sql = "select * from articles where iid=?";
		Object[] params = { iid };
		return (Article) base.query(sql, params, new BeanHandler(Article.class));
	}

	/**
	 * 根据标题查询表的记录
	 * 
	 * @param title
	 * @return Dao的对象
	 * @throws SQLException
	 */
	public List<Article> findByTitle(JdbcBase base, String title) throws SQLException {
		// Matches the whole title exactly, so several articles sharing a title all come back.
		String sql = "select * from articles where title=?";
		Object[] params = { title };
		return (List) base.query(sql, params, new BeanListHandler(Article.class));
	}

	/**
	 * 根据创建者查询表的所有记录
	 * 
	 * @param createname－创建者
	 * @return Dao的对象列表
	 * @throws SQLException
	 */
	public List<Article> findByCreatename(JdbcBase base, String createname) throws SQLException {
		String sql = "select * from articles where createname=?";
		Object[] params = { createname };
		return (List) base.query(sql, params, new BeanListHandler(Article.class));
	}

	/**
	 * 查询表的所有记录，按时间倒叙排列
	 * 
	 * @param strgy－按方言类型分类
	 * @return Object的对象列表
	 * @throws SQLException
	 */
	public List<Article> getAllOrderbyTime(JdbcBase base, String strgy) throws Exception {
		// The always-true 1=1 gives a WHERE clause with no filter, so every article is listed with
		// the newest createtime first.
		String sql = "select * from articles where 1=1 order by createtime desc";
		Object[] params = {};
		// 把不同的语句转化为相同的语法
		sql = DbDao.getStrategySql(base, sql, strgy);
		// The empty params array built before the rewrite is reused, so the text returned by
		// getStrategySql must not add placeholders.
		return (List) base.query(sql, params, new BeanListHandler(Article.class));
	}

}
