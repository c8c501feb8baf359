/*
 * Serves one endpoint that dispatches on the cmd parameter to login, token, bill and view-query
 * handlers. Each handler returns a JSON string, which processRequest writes out or replaces with
 * an error message. Callers act either through an HTTP session holding "user" and "base", or
 * through a token from webLogin or webTryLogin. The tokens map turns that token into a user name,
 * and the unit plus that name selects a JdbcBase cached in bases. The login and view handlers
 * refuse through addIllegalUser, which counts failures per key and throws; above 50 a key is
 * blocked until a success or a cache clear. The four maps are shared by every request.
 */
package dordevio.tool;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.CountDao;
import dordevio.dao.DbDao;
import dordevio.dao.GEBillDao;
import dordevio.dao.GEViewDao;
import dordevio.dao.LogDao;
import dordevio.dao.SysDao;
import dordevio.dao.UserDao;
import dordevio.dao.myString;
import dordevio.db.Dbconnections;
import dordevio.db.JdbcBase;
import dordevio.getable.GETabletree;
import dordevio.getable.GEView;
import dordevio.oa.User;

/**
 * Mapped to /WebSvr, and GET and POST both run processRequest, so a command may arrive either way.
 * The container normally creates one instance of a servlet for all requests, which is why the
 * shared maps below are wrapped with Collections.synchronizedMap.
 */
@WebServlet(name = "WebSvr", urlPatterns = {"/WebSvr"})
public class WebSvr extends HttpServlet {

    private final int vilidminutes = 20;//单点登陆有效期分钟
    private final Gson gson = new Gson();  //线程安全
    // Maps getUserkey(unit, username), e.g. "u1-alice", to the JdbcBase built for that unit.
    // getBase fills it and prunes it once it holds more than 100 entries, and removeBaseCache,
    // webLogout and clearCaches take entries out after clearing their caches.
    final private Map bases = Collections.synchronizedMap(new HashMap()); //公共实例
    // Keyed by the token string and holding the user name. webLogin and webTryLogin add entries,
    // getUsername reads them, and removeUsernameCache drops both an exact key and any key whose
    // MD5 matches.
    final private Map tokens = Collections.synchronizedMap(new HashMap()); //用户名 token
    // Holds an Integer failure count per key; isIllegalUser treats a count above 50 as blocked.
    final private Map illegalUsers = Collections.synchronizedMap(new HashMap()); //禁止访问用户
    // Maps a user name to "token millis": the temporary password and the time it was last issued,
    // separated by one space and read back by splitting on that space.
    final private Map tmptokens = Collections.synchronizedMap(new HashMap()); //动态临时密码

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, Exception {
        //设置响应内容类型
        response.setContentType("text/html;charset=UTF-8");
        request.setCharacterEncoding("UTF-8");  //必须设置该项目，否则中文乱码

        PrintWriter out = response.getWriter();
        User user = null;
        JdbcBase base = null;
        // Records whether the JdbcBase came from the session; the finally block uses it to decide
        // whether to drop that base's caches after the request.
        boolean bNeedCache = false;

        try {
            HttpSession session = request.getSession(false);//如果没有不创建
            if (session != null) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
                if (base != null) {
                    bNeedCache = true;
                }
            }
            // The command name must match one of the cases exactly; an unmatched cmd writes
            // nothing and the response body stays empty.
            String cmd = request.getParameter("cmd");
            if (null == cmd) {
                throw new Exception("不明请求！");
            } else {
                // The session user and base go only to handlers that can act for a logged-in
                // session; login, trylogin and logout work from the param JSON alone.
                switch (cmd) {
                    case "login":     //密码登陆
                        out.print(webLogin(request));
                        break;
                    case "trylogin":  //用户名密码
                        out.print(webTryLogin(request));
                        break;
                    case "gettmptoken":  //获取临时密码
                        out.print(webGetTmpToken(request, base, user));
                        break;
                    case "logout":
                        out.print(webLogout(request));
                        break;
                    case "querybills":
                        out.print(webGetBills(request, base, user));
                        break;
                    case "querybill":
                        out.print(webGetBill(request, base, user));
                        break;
                    case "queryview":
                        out.print(webGetView(request, base, user));
                        break;
                    case "getviewdatas": //匿名模式接口
                        out.print(getViewDatas(request, base, user));
                        break;
                    case "updatebill":
                        out.print(webUpdateBill(request, base, user));
                        break;
                    case "newbill": //移动表单数据接口
                        out.print(webNewBill(request, base, user));
                        break;
                    case "addbill":
                        out.print(webAddBill(request, base, user));
                        break;
                    case "deletebill":
                        out.print(webDelBill(request, base, user));
                        break;
                    case "clearCaches":
                        out.print(doClearCaches(request, base, user));
                        break;
                }
            }
            // The writer is closed only on success; on the exception path it is still open, so the
            // error JSON can be printed.
            out.close();
        } catch (Exception ex) {
            // Every handler reports failure by throwing, so this is where refusals become the
            // {"msg": ...} reply. The message is what InfoUtils.parseErrInfo extracts from
            // ex.toString(), with &, < and > turned into JSON unicode escapes so they cannot form
            // markup when the text/html body is shown in a page.
            out.print("{\"msg\":\"" + InfoUtils.parseErrInfo(ex.toString()).replace("&", "\\u0026").replace("<", "\\u003c").replace(">", "\\u003e") + "\"}");
        } finally {
            if (base != null) { //应该是用户配置私有缓存，方便加快处理效率
                if (!bNeedCache) {//清理用户配置数据缓存
                    base.clearAllCaches(null);
                }
            }
        }
    }

    // Clears every cached JdbcBase and all failure counts. It is allowed when the request comes
    // from the loopback address, or when the session user is administrator or developer, holds the
    // edit permit on the model, or has the role named "系统管理". Otherwise the attempt is printed
    // with the request URL and a refusal string is returned instead of throwing.
    String doClearCaches(HttpServletRequest request, JdbcBase base, User user) throws Exception {
        String srcUrl = request.getRequestURL().toString();
        srcUrl = srcUrl.replace("//", "&&");

        if (isLoopbackRequest(request)//内网可以
                || (user != null
                && (user.isAdministrator(base) || user.isDeveloper(base)
                || user.havePermit(base, myString.modelName(), myString.authorityEditName()) || user.haveRole(base, "系统管理")))) {
            return clearCaches();
        } else {//非本机访问且无权限
            System.out.println("【非授权清理操作】" + srcUrl);
            return "无授权的操作！";
        }
    }

    private boolean isLoopbackRequest(HttpServletRequest request) {
        String addr = request.getRemoteAddr();
        if (addr == null || addr.isEmpty()) {
            return false;
        }
        try {
            return InetAddress.getByName(addr).isLoopbackAddress();
        } catch (UnknownHostException ex) {
            return false;
        }
    }

    // Each base's caches are cleared before the map is emptied, and a failure on one base is
    // printed while the loop goes on with the rest. Emptying illegalUsers also lifts every block;
    // getBase puts the counts back when it calls this.
    String clearCaches() throws Exception {
        bases.forEach((key, value) -> {
            JdbcBase bs = (JdbcBase) value;
            if (bs != null) {
                try {
                    bs.clearAllCaches(null);
                } catch (Exception ex) {
                    System.out.println("【清理操作】" + ex);
                }
            }
        });
        bases.clear();
        illegalUsers.clear();
        return "ok";
    }

    // Deletes the bill named by tid and bid. With a token, the base is looked up by unit and the
    // token's user name, the token must have been refreshed within vilidminutes, and appid must
    // equal the base's app ID. Without a token, the session identity is used. The table must then
    // grant the delete permit before the delete runs in one transaction.
    String webDelBill(HttpServletRequest request, JdbcBase base, User user) throws Exception {
        String param = request.getParameter("param");
        JsonObject jo = null;
        String appid = null;
        String token = null;
        String unit = null;
        String username = null;
        // Without param only a session caller can go on; jo stays null, and tid and bid fall back
        // to "".
        if (param == null || param.isEmpty()) {
            if (base == null || user == null) {
                throw new Exception("匿名必须有参数配置！");
            }
        } else {
            jo = gson.fromJson(param, JsonObject.class);
            appid = jo.has("appid") ? jo.get("appid").getAsString() : "";
            token = jo.has("token") ? jo.get("token").getAsString() : "";
            unit = jo.has("unit") ? jo.get("unit").getAsString() : "";
            // getUsername returns "" for a token not in tokens, which the next check treats as
            // missing.
            username = getUsername(token);
        }

        // With a full session, incomplete token data is tolerated and the session identity is
        // used; without one, unit, token and a mapped user name are all required.
        if (unit == null || token == null || username == null || unit.isEmpty() || token.isEmpty() || username.isEmpty()) {
            if (base == null || user == null) {
                throw new Exception("匿名需要有单元token等配置！");
            }
        }

        //验证单点登录
        JdbcBase wsbase;
        User wsuser;
        // A non-empty token takes precedence over the session, even when both are present.
        if (token != null && !token.isEmpty()) {
            wsbase = getBase(request, unit, username);
            // Yields null when the token is not valid within the window, which the check below
            // turns into a refusal.
            wsuser = UserDao.findByVilidToken(wsbase, token, vilidminutes);
            if (appid == null || !appid.equals(wsbase.getAppID())) {
                throw new Exception("token访问缺少平台ID配置！");
            }
        } else {
            wsbase = base;
            wsuser = user;
        }
        if (wsuser == null) {
            throw new Exception("无权限！");
        }
        // A user already attached to the base wins over the one just resolved, so every call on
        // the same cached base acts as that user. Only the first call refreshes system variables
        // and attaches the user.
        User olduser = wsbase.getUser();
        if (olduser != null) {
            wsuser = olduser;
        } else {
            wsuser.refreshSysVars(wsbase);
            wsbase.setUser(wsuser);
        }
        String tid = jo == null ? "" : (jo.has("tid") ? jo.get("tid").getAsString() : "");
        String bid = jo == null ? "" : (jo.has("bid") ? jo.get("bid").getAsString() : "");
        String apptoken = getJsonElementString(jo, "apptoken");//必须用此方法，会出现解释为json对象
        String appvid = getJsonElementString(jo, "appvid");

        // getGetable receives the delete permit name and the user; null means the table is unknown
        // or not reachable for this user, and the request is refused.
        GETabletree getb = wsbase.getGetable(tid, myString.authorityDelName(), wsuser);
        // Both checks must pass: the user, or the apptoken and appvid pair, holds the delete
        // permit on the table, and the table grants delete to the WebSvr role.
        if (getb == null || !wsbase.havePermit(wsuser, getb, myString.authorityDelName(), apptoken, appvid)
                || !getb.haveAnyonePermit(wsbase, myString.authorityDelName(), myString.websvrRoleName())) {
            throw new Exception("无权限！");
        } else {
            // The connection's auto-commit state is saved and switched off. Both the system
            // database and the table's own database are enlisted in dbconns with that setting, so
            // the delete commits or rolls back on both together.
            Connection conn = wsbase.getConnection(false);
            boolean bAutoCommit = false;    // 防多条SQL语句执行错误遗留脏数据
            boolean bOldAutoCommit = conn.getAutoCommit();
            wsbase.setAutoCommit(conn, bAutoCommit);
            Dbconnections dbconns = new Dbconnections(wsbase);
            dbconns.setEnvironment(wsuser, request.getServletContext());
            try {
                dbconns.add(DbDao.getBaseDbid(), bAutoCommit);
                dbconns.add(getb.getDbid(), bAutoCommit);

                GEBillDao.delGEBill(wsbase, dbconns, bAutoCommit, getb, bid);

                // Commit happens only after delGEBill returns; any exception rolls back every
                // enlisted connection and is rethrown to processRequest.
                dbconns.Commit();
            } catch (Exception ex) {
                dbconns.Rollback();
                throw ex;
            } finally {
                // Restoring the saved auto-commit value before release hands the connection back
                // in the state it was obtained in.
                wsbase.setAutoCommit(conn, bOldAutoCommit);
                dbconns.release();
                wsbase.release(conn);
            }

            UserDao.updatelogintoken(wsbase, wsuser, token); //刷新token生效时间

        }
        return "{\"msg\":\"ok\"}";
    }

    // Adds a bill using only the session or an anonymous apptoken and appvid pair; unlike
    // webAddBill, it never reads token or appid.
    String webNewBill(HttpServletRequest request, JdbcBase base, User user) throws Exception {
        String param = request.getParameter("param");
        JsonObject jo = null;
        String unit = null;

        boolean bNeedCache = true;

        if (param == null || param.isEmpty()) {
            throw new Exception("必须有参数配置！");
        } else {
            jo = gson.fromJson(param, JsonObject.class);
            unit = jo.has("unit") ? jo.get("unit").getAsString() : "";

            // With no session base, a fresh JdbcBase is built for the unit and is not put in
            // bases. bNeedCache=false makes the finally block clear its caches after this single
            // request.
            if (base == null) {
                if (unit == null || unit.equals("")) {
                    throw new Exception("匿名需要有单元配置！");
                }
                base = new JdbcBase(unit, LogDao.getUserIp(request));
                bNeedCache = false;
            }
        }

        try {
            String tid = jo.has("tid") ? jo.get("tid").getAsString() : "";
            String content = jo.has("content") ? jo.get("content").toString() : "";
            String apptoken = getJsonElementString(jo, "apptoken");
            String appvid = getJsonElementString(jo, "appvid");

            // Anonymous callers (no user, or a user with an empty name) must pass
            // isAnonymousPermitOk with apptoken and appvid before any table lookup.
            if (user == null || user.getName().isEmpty()) {
                if (!base.isAnonymousPermitOk(apptoken, appvid)) {
                    throw new Exception("匿名token鉴权失败！");
                }
            }

            GETabletree getb = base.getGetable(tid, myString.authorityAddName(), user);
            if (getb == null) {
                throw new Exception("目标参数错误，或无权限！");
            } else if (!base.havePermit(user, getb, myString.authorityAddName(), apptoken, appvid)
                    || !getb.haveAnyonePermit(base, myString.authorityAddName(), myString.websvrRoleName())) {
                // Only the first 60 characters of the content are logged, e.g. a 200-character
                // payload is cut to its first 60.
                LogDao.add(base, "【拒绝】apptoken=" + apptoken + ",appvid=" + appvid + "," + (content.length() > 60 ? content.substring(0, 60) : content), "webNewBill");
                throw new Exception("未正确配置WebSvr角色，或目标无此权限角色，或数据鉴权时间失效！");
            } else {

                GEBillDao.addBill(base, user, getb, content);
            }
            return "{\"msg\":\"ok\"}";
        } catch (Exception ex) {
            // Wrapping keeps the original exception as the cause; the finally block still runs
            // first.
            throw new Exception(ex);
        } finally {
            if (!bNeedCache) {
                base.clearAllCaches(null);
            }
        }
    }

    // Follows the same identity and permission steps as webDelBill, but checks the add permit. The
    // insert goes through GEBillDao.addBill without the explicit transaction used for delete.
    String webAddBill(HttpServletRequest request, JdbcBase base, User user) throws Exception {
        String param = request.getParameter("param");
        JsonObject jo = null;
        String appid = null;
        String token = null;
        String unit = null;
        String username = null;
        if (param == null || param.isEmpty()) {
            if (base == null || user == null) {
                throw new Exception("匿名必须有参数配置！");
            }
        } else {
            jo = gson.fromJson(param, JsonObject.class);
            appid = jo.has("appid") ? jo.get("appid").getAsString() : "";
            token = jo.has("token") ? jo.get("token").getAsString() : "";
            unit = jo.has("unit") ? jo.get("unit").getAsString() : "";
            username = getUsername(token);
        }

        if (unit == null || token == null || username == null || unit.isEmpty() || token.isEmpty() || username.isEmpty()) {
            if (base == null || user == null) {
                throw new Exception("匿名需要有单元token等配置！");
            }
        }

        //验证单点登录
        JdbcBase wsbase;
        User wsuser;
        if (token != null && !token.isEmpty()) {
            wsbase = getBase(request, unit, username);
            wsuser = UserDao.findByVilidToken(wsbase, token, vilidminutes);
            if (appid == null || !appid.equals(wsbase.getAppID())) {
                throw new Exception("token访问缺少平台ID配置！");
            }
        } else {
            wsbase = base;
            wsuser = user;
        }
        if (wsuser == null) {
            throw new Exception("用户无权限！");
        }
        User olduser = wsbase.getUser();
        if (olduser != null) {
            wsuser = olduser;
        } else {
            wsuser.refreshSysVars(wsbase);
            wsbase.setUser(wsuser);
        }
        String tid = jo == null ? "" : (jo.has("tid") ? jo.get("tid").getAsString() : "");
        // content is the raw JSON text of the "content" member, so an object arrives as serialized
        // JSON, not as parsed fields.
        String content = jo == null ? "" : (jo.has("content") ? jo.get("content").toString() : "");
        String apptoken = getJsonElementString(jo, "apptoken");
        String appvid = getJsonElementString(jo, "appvid");

        GETabletree getb = wsbase.getGetable(tid, myString.authorityAddName(), wsuser);
        if (getb == null) {
            throw new Exception("目标参数错误，或无权限！");
        } else if (!wsbase.havePermit(wsuser, getb, myString.authorityAddName(), apptoken, appvid)
                || !getb.haveAnyonePermit(wsbase, myString.authorityAddName(), myString.websvrRoleName())) {
            LogDao.add(base, "【拒绝】apptoken=" + apptoken + ",appvid=" + appvid + "," + (content.length() > 60 ? content.substring(0, 60) : content), "webAddBill");
            throw new Exception("未正确配置WebSvr角色，或目标无此权限角色，或数据鉴权时间失效！");
        } else {

            GEBillDao.addBill(wsbase, wsuser, getb, content);

            UserDao.updatelogintoken(wsbase, wsuser, token); //刷新token生效时间
            return "{\"msg\":\"ok\"}";
        }
    }

    // Follows the same identity steps as webDelBill. It then updates the bill named by bid with
    // the content JSON after checking the edit permit on the table and edit for the WebSvr role.
    String webUpdateBill(HttpServletRequest request, JdbcBase base, User user) throws Exception {
        String param = request.getParameter("param");
        JsonObject jo = null;
        String appid = null;
        String token = null;
        String unit = null;
        String username = null;
        if (param == null || param.isEmpty()) {
            if (base == null || user == null) {
                throw new Exception("匿名必须有参数配置！");
            }
        } else {
            jo = gson.fromJson(param, JsonObject.class);
            appid = jo.has("appid") ? jo.get("appid").getAsString() : "";
            token = jo.has("token") ? jo.get("token").getAsString() : "";
            unit = jo.has("unit") ? jo.get("unit").getAsString() : "";
            username = getUsername(token);
        }

        if (unit == null || token == null || username == null || unit.isEmpty() || token.isEmpty() || username.isEmpty()) {
            if (base == null || user == null) {
                throw new Exception("匿名需要有单元token等配置！");
            }
        }

        //验证单点登录
        JdbcBase wsbase;
        User wsuser;
        if (token != null && !token.isEmpty()) {
            wsbase = getBase(request, unit, username);
            wsuser = UserDao.findByVilidToken(wsbase, token, vilidminutes);
            if (appid == null || !appid.equals(wsbase.getAppID())) {
                throw new Exception("token访问缺少平台ID配置！");
            }
        } else {
            wsbase = base;
            wsuser = user;
        }
        if (wsuser == null) {
            throw new Exception("无权限！");
        }
        User olduser = wsbase.getUser();
        if (olduser != null) {
            wsuser = olduser;
        } else {
            wsuser.refreshSysVars(wsbase);
            wsbase.setUser(wsuser);
        }
        String tid = jo == null ? "" : (jo.has("tid") ? jo.get("tid").getAsString() : "");
        String bid = jo == null ? "" : (jo.has("bid") ? jo.get("bid").getAsString() : "");
        String content = jo == null ? "" : (jo.has("content") ? jo.get("content").toString() : "");
        String apptoken = getJsonElementString(jo, "apptoken");
        String appvid = getJsonElementString(jo, "appvid");

        GETabletree getb = wsbase.getGetable(tid, myString.authorityEditName(), wsuser);
        if (getb == null) {
            throw new Exception("无权限！");
        }
        if (!wsbase.havePermit(wsuser, getb, myString.authorityEditName(), apptoken, appvid)
                || !getb.haveAnyonePermit(wsbase, myString.authorityEditName(), myString.websvrRoleName())) {
            throw new Exception("无权限！");
        } else {

            GEBillDao.editBill(wsbase, wsuser, getb, bid, content);

            UserDao.updatelogintoken(wsbase, wsuser, token); //刷新token生效时间
            return "{\"msg\":\"ok\"}";
        }
    }

    // Runs a configured view query and returns its rows under "datas". Unlike the bill handlers,
    // every failed check after parsing goes through addIllegalUser, so it both counts against the
    // caller's key and throws. A key with more than 50 counted failures is refused up front, and a
    // full success removes its count.
    String webGetView(HttpServletRequest request, JdbcBase base, User user) throws Exception {
        String param = request.getParameter("param");
        JsonObject jo = null;
        String appid = null;
        String token = null;
        String unit = null;
        String username = null;
        if (param == null || param.isEmpty()) {
            if (base == null || user == null) {
                throw new Exception("匿名必须有参数配置！");
            }
        } else {
            jo = gson.fromJson(param, JsonObject.class);
            appid = jo.has("appid") ? jo.get("appid").getAsString() : "";
            token = jo.has("token") ? jo.get("token").getAsString() : "";
            unit = jo.has("unit") ? jo.get("unit").getAsString() : "";
            username = getUsername(token);
        }

        if (unit == null || token == null || username == null || unit.isEmpty() || token.isEmpty() || username.isEmpty()) {
            if (base == null || user == null) {
                throw new Exception("匿名需要有单元token等配置！");
            }
        }

        //非法访问超过50次后锁定IP或用户 防暴力破解
        String userip = LogDao.getUserIp(request);
        String userkey = getUserkey(unit, user != null && !user.getName().isEmpty() ? user.getName() + userip : userip);
        if (isIllegalUser(userkey)) {
            // The blocked key's cached base, if any, is dropped before refusing.
            removeBaseCache(userkey);
            throw new Exception("非授权用户禁止频繁试探性访问！" + username);
        }

        //验证单点登录
        JdbcBase wsbase;
        User wsuser;
        if (token != null && !token.isEmpty()) {
            wsbase = getBase(request, unit, username);
            wsuser = UserDao.findByVilidToken(wsbase, token, vilidminutes);
            if (appid == null || !appid.equals(wsbase.getAppID())) {
                // A wrong appid both counts a failure and stops the request, since addIllegalUser
                // always throws.
                addIllegalUser(userkey, "token访问缺少平台ID配置！");
            }
        } else {
            wsbase = base;
            wsuser = user;
        }

        // Unlike the bill handlers, a null user is allowed here so anonymous view access can go
        // on; a user is attached only when one was resolved.
        User olduser = wsbase.getUser();
        if (olduser != null) {
            wsuser = olduser;
        } else if (wsuser != null) {
            wsuser.refreshSysVars(wsbase);
            wsbase.setUser(wsuser);
        }

        // Set on every call because a cached base is reused across requests for the same key.
        wsbase.setUserip(userip);

        String vid = jo == null ? "" : (jo.has("vid") ? jo.get("vid").getAsString() : "");
        // cond must be a JSON array here; getAsJsonArray throws if the member has another type.
        JsonArray cond = jo == null ? null : (jo.has("cond") ? jo.getAsJsonArray("cond") : null);
        String apptoken = getJsonElementString(jo, "apptoken");
        String appvid = getJsonElementString(jo, "appvid");

        // A null view counts a failure and throws, so the code below never runs with gev null.
        GEView gev = wsbase.getGEView(vid);
        if (gev == null) {
            addIllegalUser(userkey, "接口异常！" + vid);
        }
        // An empty IP list admits any address; otherwise the client IP must appear in it exactly,
        // as split by isIpListed.
        if (!gev.getWebiplisttext().isEmpty() && (userip == null || !isIpListed(gev.getWebiplisttext(), userip))) {
            addIllegalUser(userkey, "接口拒绝非授权地址的访问！" + gev.getName() + "" + userip);
        }

        // Anonymous callers need to pass the app-token check when the view enables it, and the
        // view must grant its query permit to the anyone role.
        if (wsuser == null || wsuser.getName().isEmpty()) {
            if (gev.isAnonymouspermitenable() && !wsbase.isAnonymousPermitOk(apptoken, appvid, 300.0)) {
                addIllegalUser(userkey, "接口匿名鉴权失败！" + gev.getName());
            }
            if (!gev.haveAnyonePermit(wsbase, myString.authorityQueryName(), myString.anyoneRoleName())) {
                addIllegalUser(userkey, "接口无匿名权限！" + gev.getName());
            }
        }
        // Named users need the query permit on the view by name. Every caller, anonymous or not,
        // also needs the view to grant query to the WebSvr role.
        if (wsuser != null && !wsuser.havePermit(wsbase, gev.getName(), myString.authorityQueryName())) {
            addIllegalUser(userkey, "无接口权限！" + wsuser.getName() + "" + gev.getName());
        }

        if (!gev.haveAnyonePermit(wsbase, myString.authorityQueryName(), myString.websvrRoleName())) {
            addIllegalUser(userkey, "接口无webserver权限！" + gev.getName());
        }

        // The result is placed unquoted after "datas", so it is embedded in the reply as JSON
        // text.
        String res = GEViewDao.outSelList(wsbase, gev, cond, -1);
        // Anonymous logging depends on the session user, not wsuser, and happens only when the
        // base's anonymous-log setting is exactly "log".
        if ((user == null || user.getName().isEmpty()) && wsbase.getAnonyLog().equals("log")) {//执行匿名日志输出
            LogDao.add(wsbase, "view：" + gev.getName() + " size：" + res.length(), "WebSvr");
        }
        UserDao.updatelogintoken(wsbase, wsuser, token); //刷新token生效时间
        // The count is reset only after a successful query, so any earlier failure keeps counting
        // toward the 50.
        removeIllegalUser(userkey); //移除用户禁用
        return "{\"msg\":\"ok\",\"datas\":" + res + "}";
    }

    // Issues a short-lived second password to the logged-in session user, which webTryLogin
    // accepts in place of the real password.
    String webGetTmpToken(HttpServletRequest request, JdbcBase base, User user) throws Exception {
        if (base == null || user == null) {
            throw new Exception("需要合法的登陆用户！");
        }
        String username = user.getName();
        String tmptoken = SysDao.getUUID32();
        long curtime = System.currentTimeMillis();
        // A token issued less than 6000 ms ago is handed out again, and the put below restamps it.
        // For example, a token issued at t=1000 and requested at t=5000 is returned again, now
        // stamped 5000 and matching until 11000.
        if (tmptokens.containsKey(username)) {
            String[] s = tmptokens.get(username).toString().split(" ");
            long thattime = Long.parseLong(s[1]);
            if (curtime - thattime < 6000) { //6秒内复用同一临时密码
                tmptoken = s[0];
            }
        }
        tmptokens.put(username, tmptoken + " " + curtime);
        return "{\"msg\":\"ok\",\"token\":\"" + tmptoken + "\"}";
    }

    // True only when a token was issued to the user less than 6000 ms ago and equals the given
    // one. The entry is left in place, so it keeps matching until that window passes.
    boolean isVilidTmpToken(String username, String token) {
        if (tmptokens.containsKey(username)) {
            String[] s = tmptokens.get(username).toString().split(" ");
            long thattime = Long.parseLong(s[1]);
            long curtime = System.currentTimeMillis();
            if (curtime - thattime < 6000) {
                return s[0].equals(token);
            }
        }
        return false;
    }

    // Works like webGetView, but identity comes only from the session or the client IP, with no
    // token, appid or vilidminutes check.
    String getViewDatas(HttpServletRequest request, JdbcBase base, User user) throws Exception {
        String param = request.getParameter("param");
        JsonObject jo = null;
        String unit = null;
        if (param == null || param.isEmpty()) {
            throw new Exception("匿名必须有参数配置！");
        } else {
            jo = gson.fromJson(param, JsonObject.class);
            unit = jo.has("unit") ? jo.get("unit").getAsString() : "";
        }

        if (unit == null || unit.isEmpty()) {
            if (base == null) {
                throw new Exception("匿名需要有单元等配置！");
            }
        }

        //非法访问超过50次后锁定IP或用户 防暴力破解
        String userip = LogDao.getUserIp(request);
        // Without a named session user, the IP stands in for the name in both the failure key and
        // the base cache key, so anonymous callers from one IP share one cached base per unit.
        String username = user != null && !user.getName().isEmpty() ? user.getName() : userip;
        String userkey = getUserkey(unit, username);
        if (isIllegalUser(userkey)) {
            removeBaseCache(userkey);
            throw new Exception("非授权用户禁止频繁试探性访问！" + username);
        }

        if (unit != null && !unit.isEmpty()) {
            // A unit in param replaces the session base with the cached base for that unit and
            // name. With no unit, the session base is used, which the check above requires to be
            // present.
            base = getBase(request, unit, username);
        }
        base.setUserip(userip);

        String vid = jo.has("vid") ? jo.get("vid").getAsString() : "";
        JsonArray cond = jo.has("cond") ? jo.getAsJsonArray("cond") : null;
        String apptoken = getJsonElementString(jo, "apptoken");
        String appvid = getJsonElementString(jo, "appvid");

        GEView gev = base.getGEView(vid);
        if (gev == null) {
            addIllegalUser(userkey, "接口异常！" + vid);
        }
        // The IP list applies only to anonymous callers; a named session user passes regardless of
        // address.
        if (!gev.getWebiplisttext().isEmpty() && (user == null || user.getName().isEmpty())
                && (userip == null || !isIpListed(gev.getWebiplisttext(), userip))) {
            addIllegalUser(userkey, "接口拒绝非授权地址的访问！" + gev.getName() + "" + userip);
        }
        if (user != null && !user.getName().isEmpty()) {
            if (!user.havePermit(base, gev.getName(), myString.authorityQueryName())) {
                addIllegalUser(userkey, "接口无用户权限！" + user.getName() + "" + gev.getName());
            }
        } else {
            if (gev.isAnonymouspermitenable() && !base.isAnonymousPermitOk(apptoken, appvid, 300.0)) {
                addIllegalUser(userkey, "接口匿名鉴权失败！" + gev.getName());
            }
            if (!gev.haveAnyonePermit(base, myString.authorityQueryName(), myString.anyoneRoleName())) {
                addIllegalUser(userkey, "接口无匿名权限！" + gev.getName());
            }
        }

        if (!gev.haveAnyonePermit(base, myString.authorityQueryName(), myString.websvrRoleName())) {
            addIllegalUser(userkey, "接口无webserver权限！" + gev.getName());
        }
        // The count is cleared once all checks pass and before the query runs, so a failure inside
        // the query is not counted.
        removeIllegalUser(userkey); //移除异常IP或用户

        String res = GEViewDao.outSelList(base, gev, cond, -1);
        if ((user == null || user.getName().isEmpty()) && base.getAnonyLog().equals("log")) {//执行匿名日志输出
            LogDao.add(base, "view：" + gev.getName() + " size：" + res.length(), "WebSvr");
        }
        return "{\"msg\":\"ok\",\"datas\":" + res + "}";
    }

    // Returns one bill as "maindata" plus its child rows as "subdata", both looked up by bid. It
    // uses the same identity steps as the other bill handlers and checks the query permit on the
    // table.
    String webGetBill(HttpServletRequest request, JdbcBase base, User user) throws Exception {
        String param = request.getParameter("param");
        JsonObject jo = null;
        String appid = null;
        String token = null;
        String unit = null;
        String username = null;
        if (param == null || param.isEmpty()) {
            if (base == null || user == null) {
                throw new Exception("错误的参数格式！");
            }
        } else {
            jo = gson.fromJson(param, JsonObject.class);
            appid = jo.has("appid") ? jo.get("appid").getAsString() : "";
            token = jo.has("token") ? jo.get("token").getAsString() : "";
            unit = jo.has("unit") ? jo.get("unit").getAsString() : "";
            username = getUsername(token);
        }

        if (unit == null || token == null || username == null || unit.isEmpty() || token.isEmpty() || username.isEmpty()) {
            if (base == null || user == null) {
                throw new Exception("错误的参数格式！");
            }
        }

        //验证单点登录
        JdbcBase wsbase;
        User wsuser;
        if (token != null && !token.isEmpty()) {
            wsbase = getBase(request, unit, username);
            wsuser = UserDao.findByVilidToken(wsbase, token, vilidminutes);
            if (appid == null || !appid.equals(wsbase.getAppID())) {
                throw new Exception("错误的系统参数！");
            }
        } else {
            wsbase = base;
            wsuser = user;
        }
        if (wsuser == null) {
            throw new Exception("无权限！");
        }
        User olduser = wsbase.getUser();
        if (olduser != null) {
            wsuser = olduser;
        } else {
            wsuser.refreshSysVars(wsbase);
            wsbase.setUser(wsuser);
        }
        String tid = jo == null ? "" : (jo.has("tid") ? jo.get("tid").getAsString() : "");
        String bid = jo == null ? "" : (jo.has("bid") ? jo.get("bid").getAsString() : "");
        String apptoken = getJsonElementString(jo, "apptoken");
        String appvid = getJsonElementString(jo, "appvid");

        GETabletree getb = wsbase.getGetable(tid, myString.authorityQueryName(), wsuser);
        if (getb == null) {
            throw new Exception("无权限！");
        }
        if (!wsbase.havePermit(wsuser, getb, myString.authorityQueryName(), apptoken, appvid)
                || !getb.haveAnyonePermit(wsbase, myString.authorityQueryName(), myString.websvrRoleName())) {
            throw new Exception("无权限！");
        }

        UserDao.updatelogintoken(wsbase, wsuser, token); //刷新token生效时间

        return "{\"msg\":\"ok\",\"maindata\":" + GEBillDao.getBillJsonDataByBid(wsbase, getb, bid, wsuser)
                + ",\"subdata\":" + GEBillDao.getSubBillJsonDataByPid(wsbase, getb, bid) + "}";
    }

    // Returns the bills of table tid that match cond under "bills", after the same identity steps
    // and query-permit checks as webGetBill.
    String webGetBills(HttpServletRequest request, JdbcBase base, User user) throws Exception {
        String param = request.getParameter("param");
        JsonObject jo = null;
        String appid = null;
        String token = null;
        String unit = null;
        String username = null;
        if (param == null || param.isEmpty()) {
            if (base == null || user == null) {
                throw new Exception("错误的参数格式！");
            }
        } else {
            jo = gson.fromJson(param, JsonObject.class);
            appid = jo.has("appid") ? jo.get("appid").getAsString() : "";
            token = jo.has("token") ? jo.get("token").getAsString() : "";
            unit = jo.has("unit") ? jo.get("unit").getAsString() : "";
            username = getUsername(token);
        }

        if (unit == null || token == null || username == null || unit.isEmpty() || token.isEmpty() || username.isEmpty()) {
            if (base == null || user == null) {
                throw new Exception("错误的参数格式！");
            }
        }

        //验证单点登录
        JdbcBase wsbase;
        User wsuser;
        if (token != null && !token.isEmpty()) {
            wsbase = getBase(request, unit, username);
            wsuser = UserDao.findByVilidToken(wsbase, token, vilidminutes);
            if (appid == null || !appid.equals(wsbase.getAppID())) {
                throw new Exception("错误的系统参数！");
            }
        } else {
            wsbase = base;
            wsuser = user;
        }
        if (wsuser == null) {
            throw new Exception("无权限！");
        }
        User olduser = wsbase.getUser();
        if (olduser != null) {
            wsuser = olduser;
        } else {
            wsuser.refreshSysVars(wsbase);
            wsbase.setUser(wsuser);
        }
        String tid = jo == null ? "" : (jo.has("tid") ? jo.get("tid").getAsString() : "");
        // Here cond is read with getAsString, so it must be a JSON string or primitive, unlike the
        // array taken by the view handlers.
        String cond = jo == null ? "" : (jo.has("cond") ? jo.get("cond").getAsString() : "");
        String apptoken = getJsonElementString(jo, "apptoken");
        String appvid = getJsonElementString(jo, "appvid");

        GETabletree getb = wsbase.getGetable(tid, myString.authorityQueryName(), wsuser);
        if (getb == null) {
            throw new Exception("无权限！");
        }
        if (!wsbase.havePermit(wsuser, getb, myString.authorityQueryName(), apptoken, appvid)
                || !getb.haveAnyonePermit(wsbase, myString.authorityQueryName(), myString.websvrRoleName())) {
            throw new Exception("无权限！");
        }
        String res = GEBillDao.getBillsJsonDataByCond(wsbase, getb, cond);
        UserDao.updatelogintoken(wsbase, wsuser, token); //刷新token生效时间

        return "{\"msg\":\"ok\",\"bills\":" + res + "}";

    }

    /* 密码登陆 */
    String webLogin(HttpServletRequest request) throws Exception {
        // Checks a unit, user name and password and returns a token the token-based handlers
        // accept. The password comparison is delegated to myMD5.checkpassword with the user's id
        // and stored password. Every refusal after the block check counts against the failure key.
        String param = request.getParameter("param");
        if (param == null || param.isEmpty()) {
            throw new Exception("错误的参数格式！");
        }
        JsonObject jo = gson.fromJson(param, JsonObject.class);
        String appid = jo.has("appid") ? jo.get("appid").getAsString() : "";
        String unit = jo.has("unit") ? jo.get("unit").getAsString() : "";
        String username = jo.has("username") ? jo.get("username").getAsString() : "";
        String password = jo.has("pwd") ? jo.get("pwd").getAsString() : "";
        String timestamp = jo.has("timestamp") ? jo.get("timestamp").getAsString() : "";

        if (unit == null || password == null || username == null
                || param.isEmpty() || unit.isEmpty() || password.isEmpty() || username.isEmpty()) {
            throw new Exception("错误的参数格式！");
        }

        //非法访问超过50次后锁定IP或用户 防暴力破解
        String userip = username + LogDao.getUserIp(request);
        String userkey = getUserkey(unit, userip);
        if (isIllegalUser(userkey)) {
            removeBaseCache(userkey);
            throw new Exception("非授权用户禁止频繁试探性访问！" + username);
        }

        // getBase runs before the appid check, and a mismatch is counted and thrown through
        // addIllegalUser.
        JdbcBase base = getBase(request, unit, username);
        if (appid == null || !appid.equals(base.getAppID())) {
            addIllegalUser(userkey, "错误的系统参数！");
        }
        base.setServletContext(this.getServletContext());
        User user = UserDao.find(base, username);

        // Both branches throw through addIllegalUser, so user is non-null below. The online limit
        // refuses only when the current count is strictly above getOnlinenumLimit.
        if (user == null) {
            addIllegalUser(userkey, "账户有异常!");
        } else if (CountDao.OnlineUsers(base).getCounts() > base.getOnlinenumLimit()) {
            addIllegalUser(userkey, "请求频繁，稍后再试!");
        }

        user.setLoginIP(LogDao.getUserIp(request));
        // A non-empty string from checkWebSvrErrLogin is used as the refusal message, then counted
        // and thrown.
        String res = user.checkWebSvrErrLogin(base, request);
        if (!res.equals("")) {
            addIllegalUser(userkey, res);
        }
        if (myMD5.checkpassword(user.getId(), password, user.getPassword())) {

            Date thattime = user.getLogintime();
            long time = System.currentTimeMillis();
            Date thistime = new Date(time);
            String token = SysDao.getUUID32();
            // vilidminutes * 60 * 1000 is 20 * 60 * 1000 = 1,200,000 ms. If the previous login is
            // newer than that, the token comes from the request's cookie ID instead of a fresh
            // UUID, and a request without one is refused as a repeat login.
            if (thattime != null && thistime.getTime() - thattime.getTime() < vilidminutes * 60 * 1000) {
                token = LogDao.getUserCookieID(request);
                if (token.isEmpty()) {
                    throw new Exception("不能重复登录!");
                }
            }
            user.clearErrloginCnt();
            user.refreshSysVars(base);
            base.setUser(user);

            // removeUsernameCache drops any tokens entry whose key, or the MD5 of whose key,
            // equals loginid. This clears the user's earlier token before the new one is mapped.
            removeUsernameCache(user.getLoginid());
            addUsernameCache(token, user.getName());
            UserDao.updatelogintoken(base, user, token);

            removeIllegalUser(userkey); //移除异常IP或用户

            LogDao.add(base, "WebSvr登陆成功", "login");
            return "{\"msg\":\"ok\",\"token\":\"" + token + "\"}";
        } else {
            // A wrong password raises the user's error-login count and writes a log line, then
            // addIllegalUser counts and throws.
            user.addErrloginCnt(base, request);
            LogDao.add(base, "WebSvr登陆失败,密码错误：" + username, "login");
            addIllegalUser(userkey, "登陆失败,密码错误!");
        }

        return "{\"msg\":\"未知！\"}";

    }

    /* 密码或临时密码校验 */
    String webTryLogin(HttpServletRequest request) throws Exception {
        // Follows the same flow as webLogin, but also accepts a temporary password from
        // webGetTmpToken. It always issues a fresh token, with no repeat-login check.
        String param = request.getParameter("param");
        if (param == null || param.isEmpty()) {
            throw new Exception("错误的参数格式！");
        }
        JsonObject jo = gson.fromJson(param, JsonObject.class);
        String appid = jo.has("appid") ? jo.get("appid").getAsString() : "";
        String unit = jo.has("unit") ? jo.get("unit").getAsString() : "";
        String username = jo.has("username") ? jo.get("username").getAsString() : "";
        String password = jo.has("pwd") ? jo.get("pwd").getAsString() : "";
        String timestamp = jo.has("timestamp") ? jo.get("timestamp").getAsString() : "";

        if (unit == null || password == null || username == null
                || param.isEmpty() || unit.isEmpty() || password.isEmpty() || username.isEmpty()) {
            throw new Exception("错误的参数格式！");
        }

        //非法访问超过50次后锁定IP或用户 防暴力破解
        String userip = LogDao.getUserIp(request);
        String userkey = getUserkey(unit, userip);
        if (isIllegalUser(userkey)) {
            removeBaseCache(userkey);
            throw new Exception("非授权用户禁止频繁试探性访问！" + username);
        }

        JdbcBase base = getBase(request, unit, username);
        if (appid == null || !appid.equals(base.getAppID())) {
            addIllegalUser(userkey, "错误的系统参数！");
        }
        base.setServletContext(this.getServletContext());
        User user = UserDao.find(base, username);

        if (user == null) {
            addIllegalUser(userkey, "账户有异常!");
        } else if (CountDao.OnlineUsers(base).getCounts() > base.getOnlinenumLimit()) {
            addIllegalUser(userkey, "请求频繁，稍后再试!");
        }

        user.setLoginIP(LogDao.getUserIp(request));
        String res = user.checkWebSvrErrLogin(base, request);
        if (!res.equals("")) {
            addIllegalUser(userkey, res);
        }
        // Either the real password or a temporary one issued to this user name in the last 6000 ms
        // is accepted.
        if (myMD5.checkpassword(user.getId(), password, user.getPassword()) || isVilidTmpToken(username, password)) {
            String token = SysDao.getUUID32();

            user.clearErrloginCnt();
            user.refreshSysVars(base);
            base.setUser(user);
            removeUsernameCache(user.getLoginid());
            addUsernameCache(token, user.getName());
            UserDao.updatelogintoken(base, user, token);

            removeIllegalUser(userkey); //移除异常IP或用户

            LogDao.add(base, "WebSvr用户校验成功", "trylogin");
            return "{\"msg\":\"ok\",\"token\":\"" + token + "\"}";
        } else {
            user.addErrloginCnt(base, request);
            LogDao.add(base, "WebSvr用户校验失败,密码错误：" + username, "trylogin");
            addIllegalUser(userkey, "用户校验失败,密码错误!");
        }

        return "{\"msg\":\"未知！\"}";

    }

    // Ends a token session: the token must map to a user name, and appid must match the unit's
    // base. When that base has a user attached, its cache entry and the token mapping are removed
    // and the stored login token is replaced with a fresh UUID. "ok" is returned even when no user
    // was attached.
    String webLogout(HttpServletRequest request) throws Exception {
        String param = request.getParameter("param");
        if (param == null || param.isEmpty()) {
            throw new Exception("错误的参数格式！");
        }
        JsonObject jo = gson.fromJson(param, JsonObject.class);
        String appid = jo.has("appid") ? jo.get("appid").getAsString() : "";
        String unit = jo.has("unit") ? jo.get("unit").getAsString() : "";
        String token = jo.has("token") ? jo.get("token").getAsString() : "";
        String username = getUsername(token);
        if (unit == null || token == null || username == null || unit.isEmpty() || token.isEmpty() || username.isEmpty()) {
            throw new Exception("错误的参数格式！");
        }

        JdbcBase base = getBase(request, unit, username);
        if (appid != null && appid.equals(base.getAppID())) {
            User usr = base.getUser();
            if (usr != null) {
                // unit + "-" + username is the key getBase used, so the next request for this user
                // builds a new base.
                removeBaseCache(unit + "-" + username);
                removeUsernameCache(token);
                UserDao.clearlogintoken(base, usr, SysDao.getUUID32());
            }
            return "{\"msg\":\"ok\"}";
        } else {
            throw new Exception("错误的系统参数！");
        }

    }

    // For example, getUserkey("u1", "alice") returns "u1-alice"; a null unit becomes "null-alice"
    // through string concatenation.
    String getUserkey(String unit, String label) {
        return unit + "-" + label;
    }

    // A key with 50 counts is still let through to the checks; once a 51st failure is counted,
    // later requests are refused before any check runs.
    boolean isIllegalUser(String key) {
        if (illegalUsers.containsKey(key)) {
            int cnt = (int) illegalUsers.get(key);
            return cnt > 50;
        }
        return false;
    }

    // 累计非法访问次数并抛出错误信息
    void addIllegalUser(String key, String errmsg) throws Exception {
        // A new key starts at 1. The method always throws errmsg after counting, so callers use it
        // as a counted refusal.
        if (illegalUsers.containsKey(key)) {
            int cnt = (int) illegalUsers.get(key);
            cnt++;
            illegalUsers.put(key, cnt);
        } else {
            illegalUsers.put(key, 1);
        }
        throw new Exception(errmsg);
    }

    void removeIllegalUser(String key) {
        illegalUsers.remove(key);
    }

    // Drops the cached base for every key with any failure count, not only blocked ones, clearing
    // its caches first. The forEach holds the illegalUsers lock while it touches bases.
    private void removeIllegalUserBase() throws Exception {
        illegalUsers.forEach((key, value) -> {
            if (bases.containsKey(key)) {
                JdbcBase base = (JdbcBase) bases.get(key);
                if (base != null) {
                    try {
                        base.clearAllCaches(null);
                    } catch (Exception ex) {
                        System.out.println(ex);
                    }
                }
            }
            bases.remove(key);
        });
    }

    // Returns the shared JdbcBase for the unit and user name, creating one with the request's IP
    // when none is cached.
    private JdbcBase getBase(HttpServletRequest request, String unit, String username) throws Exception {

        // Pruning happens in two stages: first the bases of keys with failure counts, then every
        // base if more than 100 still remain.
        if (bases.size() > 100) {
            removeIllegalUserBase();
        }
        if (bases.size() > 100) {
            Map kept;
            // The copy is taken under the map's own lock because copying iterates it. clearCaches
            // empties illegalUsers, and putAll puts the counts back, so a full cache flush
            // unblocks nobody.
            synchronized (illegalUsers) {
                kept = new HashMap(illegalUsers); //保留禁止访问记录
            }
            clearCaches();
            illegalUsers.putAll(kept);
        }

        String key = getUserkey(unit, username);
        // Later requests with the same unit and name reuse this base, including its attached user
        // and caches.
        if (bases.containsKey(key)) {
            return (JdbcBase) bases.get(key);
        } else {
            JdbcBase base = new JdbcBase(unit, LogDao.getUserIp(request));
            bases.put(key, base);
            return base;
        }
    }

    // The base's caches are cleared before it is removed; an absent key changes nothing.
    private void removeBaseCache(String key) throws Exception {
        if (bases.containsKey(key)) {
            JdbcBase base = (JdbcBase) bases.get(key);
            if (base != null) {
                base.clearAllCaches(null);
            }
        }
        bases.remove(key);
    }

    // Returns "" rather than null for an unknown token, which callers treat as a missing user
    // name.
    private String getUsername(String token) throws Exception {
        String key = token;
        if (tokens.containsKey(key)) {
            return tokens.get(key).toString();
        } else {
            return "";
        }

    }

    private void addUsernameCache(String token, String username) throws Exception {
        String key = token;
        tokens.put(key, username);
    }

    private void removeUsernameCache(String token) throws Exception {
        String key = token;
        tokens.remove(key);
        synchronized (tokens) { //登录时传入的是库中令牌的摘要（loginid）
            // Iterating a synchronizedMap's key set requires holding the map's lock, per the
            // Collections.synchronizedMap contract. Each key is hashed with myMD5.EncoderByMd5 and
            // removed when the digest equals the given value.
            Iterator it = tokens.keySet().iterator();
            while (it.hasNext()) {
                if (myMD5.EncoderByMd5(it.next().toString()).equals(key)) {
                    it.remove();
                }
            }
        }
    }

    private boolean isIpListed(String list, String ip) {
        for (String s : list.split("[\\s,;|，；、]+")) {
            if (s.trim().equals(ip)) {
                return true;
            }
        }
        return false;
    }

    // Returns "" for a null jo, a missing key or a JSON null. An object comes back as its JSON
    // text, and any other element through getAsString.
    private String getJsonElementString(JsonObject jo, String key) {
        if (jo != null && jo.has(key)) {
            JsonElement je = jo.get(key);
            if (je == null || je.isJsonNull()) {
                return "";
            }
            if (je.isJsonObject()) {
                return je.toString();
            } else {
                return je.getAsString();
            }
        } else {
            return "";
        }
    }

    //<editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // processRequest writes its own errors to the response, so only exceptions that escape it,
        // such as one from getWriter, reach this log.
        try {
            processRequest(request, response);
        } catch (Exception ex) {
            Logger.getLogger(WebSvr.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // As in doGet, errors processRequest already reported in the response never reach this
        // log; only those that escape it do.
        try {
            processRequest(request, response);
        } catch (Exception ex) {
            Logger.getLogger(WebSvr.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>

}
