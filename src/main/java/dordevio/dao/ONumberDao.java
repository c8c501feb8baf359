/*
 * Reads and writes gevnum rows through one connection that the constructor opens and every method
 * reuses, so locks taken by one call are still held for the next. For an exclusive
 * read-modify-write, a caller turns autocommit off, calls findAndLock, then update, then Commit,
 * and finally release to hand the connection back. LockTable and unLockTable bracket work in the
 * same way at table level.
 */
package dordevio.dao;

import java.sql.Connection;
import java.sql.SQLException;

import dordevio.db.JdbcBase;
import dordevio.getable.ONumber;
import dordevio.handler.BeanHandler;

public class ONumberDao {
	/**
	 * Opened once in the constructor and shared by every method until release is called.
	 */
	Connection conn = null;
	JdbcBase base = null;
	public ONumberDao(JdbcBase base) throws SQLException {
		this.base=base;
		conn=base.getConnection(true);		
	}
	
	/**
	 * 增加一行
	 * 
	 * @param onumber
	 */
	public void add(ONumber onumber) throws SQLException {
		String sql = "insert into gevnum(id,vid,vkey,cnum) values(?,?,?,?)";
		Object[] params = { onumber.getId(), onumber.getVid(), onumber.getVkey(), onumber.getCnum() };
		base.update(conn,sql, params);
	}

	/**
	 * 按id删除
	 * 
	 * @param id
	 */
	public void delete(String id) throws SQLException {
		String sql = "delete from gevnum where id=?";
		Object[] params = { id };
		base.update(conn,sql, params);
	}

	/**
	 * 更新
	 * 
	 * @param onumber
	 */
	public void update(ONumber onumber) throws SQLException {
		String sql = "update gevnum set vid=?,vkey=?,cnum=? where id=?";
		Object[] params = { onumber.getVid(), onumber.getVkey(), onumber.getCnum(), onumber.getId() };
		base.update(conn,sql, params);
	}

	/**
	 * 锁表，避免同时重入
	 * 
	 * @throws SQLException
	 */
	public void LockTable() throws SQLException {
		// LOCK TABLES binds to the session that issued it, which is why it runs on the shared conn
		// and must be undone by unLockTable on that same conn.
		String sql = "LOCK TABLES gevnum WRITE;";
		Object[] params = {};
		base.update(conn,sql, params);
	}

	/**
	 * 解锁
	 * 
	 * @throws SQLException
	 */
	public void unLockTable() throws SQLException {
		String sql = "UNLOCK TABLES;";
		Object[] params = {};
		base.update(conn,sql, params);
	}

	/**
	 * 查找
	 * 
	 * @param vid
	 * @throws SQLException
	 */
	public ONumber find(String vid) throws SQLException {
		String sql = "select * from gevnum where vid=?";
		Object[] params = { vid };
		return (ONumber) base.query(conn, sql, params, new BeanHandler(ONumber.class));
	}

	/**
	 * 查找，包括锁定
	 * 
	 * @param vid
	 * @throws SQLException
	 */
	public ONumber findAndLock(String vid) throws SQLException {
		// FOR UPDATE keeps the row locked only while a transaction is open. It therefore needs
		// setAutoCommit(false) first, and the lock lasts until Commit.
		String sql = "select * from gevnum where vid=? for update ";
		Object[] params = { vid };
		return (ONumber) base.query(conn, sql, params, new BeanHandler(ONumber.class));
	}

	public ONumber findAndLock(String vid, String vkey) throws SQLException {
		String sql = "select * from gevnum where vid=? and vkey=? for update ";
		Object[] params = { vid, vkey };
		return (ONumber) base.query(conn, sql, params, new BeanHandler(ONumber.class));
	}
	
	public void setAutoCommit(boolean v) {
		base.setAutoCommit(conn,v);
	}
	
	public void Commit() {
		base.Commit(conn);
	}
	
	public void release() {
		base.release(conn);
	}
}
