/*
 * Writes and reads rows of the logs table through JdbcBase, and derives the client IP and a
 * browser-identifying cookie from the servlet request. Both insert overloads take the user name
 * and IP from the JdbcBase, so its user and IP must be set before logging. They differ only in
 * using a fresh auto-commit connection or the caller's connection. In a request that arrived
 * without a valid cookie, initUserCookieID must run before getUserCookieID, because the new id
 * then exists only as a request attribute until the browser sends the cookie back.
 */
package dordevio.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import dordevio.db.JdbcBase;
import dordevio.handler.BeanListHandler;
import dordevio.oa.Log;
import dordevio.oa.User;

/**
 * 日志表logs的dao类，以及客户端IP、浏览器标识（cookie）的取得。
 * 写日志时用户名和IP取自base（当前登录用户及其IP）。
 */
public class LogDao {

	/** 浏览器标识cookie的名称 */
	private static final String COOKIEID_NAME = "dordevioid";
	/** 本次请求新生成的浏览器标识，放在request属性中，同一请求内即可读取 */
	private static final String COOKIEID_ATTR = "dordevio.cookieid";
	/** 浏览器标识cookie的有效期：30天，以秒计 */
	private static final int COOKIEID_MAXAGE = 60 * 60 * 24 * 30;

	/**
	 * 添加一条日志
	 * @param base
	 * @param content 日志内容
	 * @param type 日志类型
	 * @throws SQLException
	 */
	public static void add(JdbcBase base, String content, String type) throws SQLException {
		String sql = "insert into logs(username,content,userip,type,createtime) values(?,?,?,?,?)";
		// createtime is the current instant; username falls back to "" when no user is set, but
		// userip is passed exactly as stored on base and may be null.
		Object[] params = {getUsername(base), content, base.getUserip(), type, new Date(System.currentTimeMillis())};
		base.update(sql, params);
	}

	/**
	 * 添加一条日志，在调用者的连接（事务）中执行
	 */
	public static void add(JdbcBase base, Connection conn, String content, String type) throws SQLException {
		String sql = "insert into logs(username,content,userip,type,createtime) values(?,?,?,?,?)";
		Object[] params = {getUsername(base), content, base.getUserip(), type, new Date(System.currentTimeMillis())};
		// Runs on the caller's connection, so the log row commits or rolls back with the caller's
		// work; the connection is not closed here.
		base.update(conn, sql, params);
	}

	/**
	 * 按类型取日志，最新的在前
	 */
	public static List<Log> getAllByType(JdbcBase base, String type) throws SQLException {
		String sql = "select * from logs where type=? order by id desc";
		Object[] params = {type};
		// BeanListHandler maps each result row onto a Log bean; an unknown type gives an empty
		// list.
		return base.query(sql, params, new BeanListHandler<Log>(Log.class));
	}

	/**
	 * 客户端IP：有代理时取X-Forwarded-For中的第一个地址，否则取连接的远端地址
	 */
	public static String getUserIp(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		if (ip != null) {
			ip = ip.split(",")[0].trim();
			if (!ip.isEmpty() && !"unknown".equalsIgnoreCase(ip)) {
				return ip;
			}
		}
		ip = request.getRemoteAddr();
		// The result is never null: the header address, the remote address or "".
		return ip != null ? ip : "";
	}

	/**
	 * 浏览器标识：没有（或不合格）时生成一个随机标识写入cookie；
	 * 同时放到request属性中，本次请求中getUserCookieID即可取得。
	 * 已有的标识沿用，并延长其有效期。
	 */
	public static void initUserCookieID(HttpServletRequest request, HttpServletResponse response) {
		String id = getCookieValue(request);
		if (id.isEmpty()) {
			// A hyphen-free random UUID is 32 hex characters, exactly the format getCookieValue
			// accepts, so the new id passes validation when it comes back.
			id = UUID.randomUUID().toString().replace("-", "");
		}
		// A cookie added to the response is not visible through request.getCookies() in the same
		// request, so the id is also kept as a request attribute.
		request.setAttribute(COOKIEID_ATTR, id);
		// The cookie is re-issued even for an existing id, which renews its 30-day lifetime on
		// each call; the path is the context path, or "/" for the root context.
		Cookie c = new Cookie(COOKIEID_NAME, id);
		c.setMaxAge(COOKIEID_MAXAGE);
		String path = request.getContextPath();
		c.setPath(path == null || path.isEmpty() ? "/" : path);
		c.setHttpOnly(true);
		response.addCookie(c);
	}

	/**
	 * 取浏览器标识：cookie中的值，或本次请求中initUserCookieID生成的值，都没有时为""
	 */
	public static String getUserCookieID(HttpServletRequest request) {
		String id = getCookieValue(request);
		if (!id.isEmpty()) {
			return id;
		}
		// Reached only when the request carried no valid cookie, so the value set by
		// initUserCookieID earlier in this request is used.
		Object o = request.getAttribute(COOKIEID_ATTR);
		return o != null ? o.toString() : "";
	}

	private static String getCookieValue(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (COOKIEID_NAME.equals(cookie.getName())) {
					String v = cookie.getValue();
					// 只接受自己生成的格式，其他值当作没有
					if (v != null && v.matches("[0-9a-fA-F]{32}")) {
						return v;
					}
				}
			}
		}
		return "";
	}

	private static String getUsername(JdbcBase base) throws SQLException {
		User user = base.getUser();
		// Anonymous or nameless users are logged with an empty user name.
		return user != null && user.getName() != null ? user.getName() : "";
	}
}
