/*
 * Represents a row of the users table and answers permission, role and login questions for that
 * account. Permission and role lookups load lazily from the DAOs into transient caches that stay
 * until initPermitmap clears them. Failed password attempts are kept as JSON in reskey:
 * addErrloginCnt writes them straight to the database, getErrloginLockMillis turns them into a
 * lock, and clearErrloginCnt only edits memory for a later save. checkUserOK refreshes state and
 * reskey from the database before its checks, and refreshSysVars fills the per-user variables that
 * getSysVarValue reads.
 */
package dordevio.oa;

import java.io.Serializable;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dordevio.dao.GEViewDao;
import dordevio.dao.LogDao;
import dordevio.dao.PermiDao;
import dordevio.dao.SvnDao;
import dordevio.dao.UserDao;
import dordevio.dao.UserRoleDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.GEView;
import dordevio.getable.Svn;
import dordevio.tool.myMD5;

/**
 * users表：用户。登录后存放在session的"user"中，并负责权限、角色、登录检查及用户级系统变量。
 * 权限按对象名缓存（对象名→操作名→权限），授权变更后由initPermitmap重新加载。
 */
public class User implements Serializable {

    /** 密码连续输错的次数上限，达到后锁定 */
    private static final int MAX_ERRLOGIN = 5;
    /** 输错密码的锁定时长（分钟），自最后一次输错起算；超过此时长的输错记录不再累计 */
    private static final int ERRLOGIN_MINUTES = 30;
    /** 停用的账户状态 */
    private static final String[] DISABLED_STATES = {"禁用", "停用"};
    /** 访客（共用）账户名 */
    private static final String[] GUEST_NAMES = {"guest", "anyone", myString.anyoneRoleName()};
    /** 有权备份单元的角色 */
    private static final String BKUNIT_ROLENAME = "备份数据";

    private int id;
    private String name;
    private String nickname;
    private String password;
    private String phonenum;
    private String email;
    private String salt;
    /**
     * Compared by checkUserOK with the MD5 of the browser's cookie id to detect a login elsewhere.
     */
    private String loginid;
    private Date logintime;
    private String state;
    private String restype;
    private String wxopenid;
    /** 扩展信息（json），其中记录密码输错次数 errlogincnt 及最后输错时间 errlogintime */
    private String reskey;
    private Date createtime;
    private String createname;
    private String roles;///非存于数据库，查询时group_concat的角色名
    private String loginIP;///非存于数据库，登录时的IP

    /** 对象名→该对象上的权限及策略 */
    private transient Map<String, ObjPermits> permitmap;
    /** 角色名 */
    private transient List<String> rolenames;
    /** 用户级系统变量：变量名→值 */
    private transient Map<String, Object> sysvars;

    public User() {
    }

    /**
     * Leaves nickname, state, reskey and every cache unset; the caches fill on first use.
     */
    public User(int id, String name, String password, String phonenum, String email, String salt) {
        this.id = id;
        this.name = name;
        this.password = password;
        this.phonenum = phonenum;
        this.email = email;
        this.salt = salt;
    }

    @Override
    public String toString() {
        // Leaves out password, salt, loginid and reskey.
        return "User [id=" + id + ", name=" + name + ", nickname=" + nickname + ", phonenum=" + phonenum + ", email=" + email + ", state=" + state + "]";
    }

    /*--------------------------------------------------权限--------------------------------------------------*/

    /**
     * 用户在对象上是否有此操作权限（按其角色的授权）
     */
    public boolean havePermit(JdbcBase base, String objname, String opname) throws SQLException {
        // Null names never match and return false without touching the cache or database.
        if (objname == null || opname == null) {
            return false;
        }
        // The first check on an object loads and caches all of its permission rows; later checks
        // only read the cache.
        return PermiDao.havePermit(getObjPermits(base, objname).permits, opname);
    }

    /**
     * 清空权限及角色缓存，下次检查时重新从数据库加载
     */
    public void initPermitmap(JdbcBase base) {
        // The map is replaced, not cleared, so a getObjPermits call already holding the old map
        // finishes into the discarded one. Setting rolenames to null makes getRolenames reload.
        permitmap = new ConcurrentHashMap<>();
        rolenames = null;
    }

    /**
     * 用户在对象上此操作的首个策略（json，含joinsql/wheresql），没有时为""
     */
    public String getFirstStrategy(JdbcBase base, String objname, String opname) throws SQLException {
        if (objname == null || opname == null) {
            return "";
        }
        // Only the strategy from the first permission row with a usable strategy is kept for each
        // operation; later ones are ignored.
        String s = getObjPermits(base, objname).strategies.get(opname);
        return s != null ? s : "";
    }

    /**
     * Works on a local copy of permitmap, so a concurrent initPermitmap swap does not disturb it.
     * The null check covers a deserialized user whose transient map is null. Two threads missing
     * the same object both query, and the later put replaces the earlier entry.
     */
    private ObjPermits getObjPermits(JdbcBase base, String objname) throws SQLException {
        Map<String, ObjPermits> pmap = permitmap;
        if (pmap == null) {
            pmap = new ConcurrentHashMap<>();
            permitmap = pmap;
        }
        ObjPermits op = pmap.get(objname);
        if (op == null) {
            op = new ObjPermits();
            List<Permi> pl = PermiDao.findOptsByUserObj(base, id, objname);
            if (pl != null) {
                for (Permi p : pl) {
                    String opname = p.getOptype();
                    if (opname == null) {
                        continue;
                    }
                    // putIfAbsent keeps the first permission row for each operation name and
                    // ignores later duplicates.
                    op.permits.putIfAbsent(opname, p);
                    // 按id顺序，此操作第一个有策略（且策略记录存在）的授权
                    if (p.getStrategyid() > 0 && !op.strategies.containsKey(opname)) {
                        // A strategy is looked up only while none is stored for this operation; if
                        // the record is missing or has null content, the next row with a strategy
                        // id is tried. For example, rows A (strategy 0), B (strategy 7, missing)
                        // and C (strategy 9) for one operation keep A as the permission and 9's
                        // content as the strategy.
                        Svn svn = SvnDao.find(base, p.getStrategyid());
                        if (svn != null && svn.getContent() != null) {
                            op.strategies.put(opname, svn.getContent());
                        }
                    }
                }
            }
            // Cached even when empty, so an object with no grants is not queried again until
            // initPermitmap.
            pmap.put(objname, op);
        }
        return op;
    }

    /** 一个对象上的权限：操作名→权限，操作名→首个策略内容 */
    private static class ObjPermits implements Serializable {
        /**
         * Both maps are filled before the ObjPermits is put into the shared map and are only read
         * afterwards.
         */
        private final Map<String, Permi> permits = new HashMap<>();
        private final Map<String, String> strategies = new HashMap<>();
    }

    /*--------------------------------------------------角色--------------------------------------------------*/

    public boolean haveRole(JdbcBase base, String rolename) throws SQLException {
        // The requested name is trimmed but the stored names are not; a null name is never a role.
        return rolename != null && getRolenames(base).contains(rolename.trim());
    }

    public boolean isAdministrator(JdbcBase base) throws SQLException {
        return haveRole(base, myString.adminRoleName());
    }

    public boolean isDeveloper(JdbcBase base) throws SQLException {
        return haveRole(base, myString.developerRoleName());
    }

    /**
     * 单元备份：管理员，或有“备份数据”角色
     */
    public boolean canBkUnit(JdbcBase base) throws SQLException {
        // Administrators pass without the specific role; either check may trigger the one-time
        // role load.
        return isAdministrator(base) || haveRole(base, BKUNIT_ROLENAME);
    }

    /**
     * 导入单元数据库：仅管理员
     */
    public boolean canImportUnitDB(JdbcBase base) throws SQLException {
        return isAdministrator(base);
    }

    /**
     * 角色名，以逗号分隔
     */
    public String getRoles(JdbcBase base) throws SQLException {
        // Joins the role names in load order with no spaces; an account with no roles gives an
        // empty string.
        return String.join(",", getRolenames(base));
    }

    /**
     * Loads the role names once, dropping nulls and duplicates while keeping first-seen order. The
     * list is cached until initPermitmap resets it.
     */
    private List<String> getRolenames(JdbcBase base) throws SQLException {
        List<String> rl = rolenames;
        if (rl == null) {
            rl = new ArrayList<>();
            List<UserRole> urlist = UserRoleDao.findByUser(base, id);
            if (urlist != null) {
                for (UserRole ur : urlist) {
                    if (ur.getRolename() != null && !rl.contains(ur.getRolename())) {
                        rl.add(ur.getRolename());
                    }
                }
            }
            rolenames = rl;
        }
        return rl;
    }

    /**
     * 访客（共用）账户
     */
    public boolean isGuest() {
        // Names are trimmed and compared case-insensitively, so " Guest " counts as a guest; a
        // null name never does.
        if (name == null) {
            return false;
        }
        for (String g : GUEST_NAMES) {
            if (g.equalsIgnoreCase(name.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 登录IP是否为内网（回环、私有、链路本地）地址
     */
    public boolean isInternalIp() {
        // A null login IP becomes empty, matches neither literal form below and yields false.
        String ip = loginIP != null ? loginIP.trim() : "";
        // 只解析IP字面量，不做域名解析：IPv4须为四段0-255，IPv6加方括号按字面量解析
        if (ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            for (String part : ip.split("\\.")) {
                if (Integer.parseInt(part) > 255) {
                    return false;
                }
            }
        } else if (ip.contains(":") && !ip.contains("[") && !ip.contains("]")) {
            // Brackets make InetAddress parse the string as an IPv6 literal rather than a host
            // name; input that already contains a bracket is rejected.
            ip = "[" + ip + "]";
        } else {
            // Anything else, such as a host name, returns false without a DNS lookup.
            return false;
        }
        try {
            InetAddress addr = InetAddress.getByName(ip);
            // Site-local covers the IPv4 private ranges 10/8, 172.16/12 and 192.168/16; loopback
            // and link-local add 127.x, ::1, 169.254.x and fe80::/10.
            if (addr.isLoopbackAddress() || addr.isSiteLocalAddress() || addr.isLinkLocalAddress()) {
                return true;
            }
            // IPv6 unique-local addresses pass none of the checks above, so the first byte is
            // masked. For fd12::1, 0xfd & 0xfe gives 0xfc, which counts as internal.
            byte[] b = addr.getAddress();
            // IPv6 唯一本地地址 fc00::/7
            return b.length == 16 && (b[0] & 0xfe) == 0xfc;
        } catch (Exception e) {
            // A malformed literal such as 1:2:3, once bracketed, throws and is reported as not
            // internal.
            return false;
        }
    }

    /*--------------------------------------------------登录检查--------------------------------------------------*/

    /**
     * 是否可以尝试登录：最后一次输错密码后30分钟内，累计输错达到5次时锁定
     * @return ""可登录，否则为提示信息
     */
    public String checkUserErrLogin(JdbcBase base, HttpServletRequest request) throws Exception {
        // Reads the lock from the in-memory reskey, so it reflects the database only if reskey was
        // loaded or refreshed first, as checkUserOK does.
        long left = getErrloginLockMillis();
        if (left > 0) {
            // Remaining milliseconds round up to whole minutes: 61000 ms gives (61000 + 59999) /
            // 60000 = 2, and any remainder under a minute shows 1.
            return "密码输错次数过多，账户已锁定，请" + ((left + 59999) / 60000) + "分钟后再试！";
        }
        return "";
    }

    /**
     * WebSvr登录前检查：账户未停用，且未因输错密码锁定
     */
    public String checkWebSvrErrLogin(JdbcBase base, HttpServletRequest request) throws Exception {
        // A disabled account gets this message even when it is also locked.
        if (isDisabled()) {
            return "账户已停用！";
        }
        return checkUserErrLogin(base, request);
    }

    /**
     * 记录一次密码输错（存于users.reskey）
     */
    public void addErrloginCnt(JdbcBase base, HttpServletRequest request) throws Exception {
        // The count grows only while each failure falls within 30 minutes of the previous one;
        // otherwise it restarts at 1. For example, a failure 10 minutes after a stored count of 3
        // stores 4, while one 40 minutes later stores 1.
        long now = System.currentTimeMillis();
        JsonObject jo = getReskeyJson();
        int cnt = 0;
        // Both keys must be present; if a stored value is not numeric, getAsLong or getAsInt
        // throws and the exception reaches the caller.
        if (jo.has("errlogincnt") && jo.has("errlogintime")
                && now - jo.get("errlogintime").getAsLong() < ERRLOGIN_MINUTES * 60000L) {
            cnt = jo.get("errlogincnt").getAsInt();
        }
        jo.addProperty("errlogincnt", cnt + 1);
        jo.addProperty("errlogintime", now);
        // Without a request, the IP recorded at login is stored instead, which may be null.
        jo.addProperty("errloginip", request != null ? LogDao.getUserIp(request) : loginIP);
        // Other keys in reskey are kept. The row is updated at once, so the count lasts across
        // sessions.
        reskey = jo.toString();
        String sql = "update users set reskey=? where id=?";
        Object[] params = {reskey, id};
        base.update(sql, params);
    }

    /**
     * 清除输错记录；随后的UserDao.updatelogininfo/updatelogintoken把reskey写回数据库
     */
    public void clearErrloginCnt() {
        // Only the in-memory reskey changes; nothing is saved here.
        if (reskey == null || reskey.trim().isEmpty()) {
            return;
        }
        JsonObject jo = parseReskey();
        // A reskey that is not a JSON object is left as it is rather than replaced.
        if (jo == null) {
            return;
        }
        jo.remove("errlogincnt");
        jo.remove("errlogintime");
        jo.remove("errloginip");
        // When no other keys remain, reskey becomes an empty string rather than {}.
        reskey = jo.size() > 0 ? jo.toString() : "";
    }

    /**
     * 账户是否可用：账户存在且未停用；已登录的会话中，还要求本浏览器标识与最后登录记录的一致
     * （同一账户在别处登录后，原会话需重新登录）。同时以数据库中的状态、扩展信息刷新本对象，
     * 以便随后的UserDao.updatelogininfo写回的是当前值。
     * @return ""可用，否则为提示信息
     */
    public String checkUserOK(JdbcBase base, HttpServletRequest request) throws Exception {
        // Reads the current row each time, so a disable or lock made elsewhere is seen even though
        // this object was loaded at login.
        User dbuser = UserDao.find(base, id);
        if (dbuser == null) {
            return "账户不存在，" + myString.loginAgain();
        }
        // Copying these values lets isDisabled and the lock check see current data, and lets a
        // later save write them back instead of stale copies.
        this.state = dbuser.getState();
        this.reskey = dbuser.getReskey();
        if (isDisabled()) {
            return "账户已停用！";
        }
        // The login-id check applies only to the object already stored in the session as "user";
        // during a fresh login it is skipped.
        if (request != null && isSessionUser(request)) {
            String stored = dbuser.getLoginid();
            // The check is skipped when the stored login id is null or empty.
            String current = myMD5.EncoderByMd5(LogDao.getUserCookieID(request));
            if (stored != null && !stored.isEmpty() && !stored.equals(current)) {
                return "账户已在其它地方登录，" + myString.loginAgain();
            }
        }
        return "";
    }

    /** 本对象是否为当前会话中已登录的用户（否则是正在登录） */
    private boolean isSessionUser(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        // Uses identity, not equals, so another User instance with the same id does not count.
        return session != null && session.getAttribute("user") == this;
    }

    /**
     * The state is trimmed and compared exactly; a null state counts as enabled.
     */
    private boolean isDisabled() {
        if (state == null) {
            return false;
        }
        for (String s : DISABLED_STATES) {
            if (s.equals(state.trim())) {
                return true;
            }
        }
        return false;
    }

    /** 剩余的锁定时间（毫秒），未锁定时为0 */
    private long getErrloginLockMillis() {
        // Missing keys or a count below 5 mean no lock. For example, with 5 failures and the last
        // one 12 minutes ago, it returns 18 minutes in milliseconds.
        JsonObject jo = getReskeyJson();
        if (!jo.has("errlogincnt") || !jo.has("errlogintime")) {
            return 0;
        }
        try {
            if (jo.get("errlogincnt").getAsInt() < MAX_ERRLOGIN) {
                return 0;
            }
            long left = jo.get("errlogintime").getAsLong() + ERRLOGIN_MINUTES * 60000L - System.currentTimeMillis();
            // Once the 30 minutes pass, the count no longer locks, and the next failure restarts
            // at 1 because addErrloginCnt uses the same window.
            return left > 0 ? left : 0;
        } catch (Exception e) {
            // Non-numeric stored values are treated as not locked.
            return 0;
        }
    }

    /**
     * Returns an empty object when reskey is blank, not JSON, or JSON that is not an object, so
     * addErrloginCnt then replaces such a reskey with a new object.
     */
    private JsonObject getReskeyJson() {
        JsonObject jo = parseReskey();
        return jo != null ? jo : new JsonObject();
    }

    private JsonObject parseReskey() {
        if (reskey == null || reskey.trim().isEmpty()) {
            return null;
        }
        try {
            JsonElement je = JsonParser.parseString(reskey);
            return je.isJsonObject() ? je.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /*--------------------------------------------------用户级系统变量--------------------------------------------------*/

    /**
     * 重新计算用户级系统变量：单元中类型为“系统变量”的视图（内置变量以外），
     * 按本用户执行，取第一行第一个值；不能计算的变量（如只有元数据的内置视图）没有值
     */
    public void refreshSysVars(JdbcBase base) throws Exception {
        // A fresh map is installed first, so variables that can no longer be computed disappear,
        // and readers see the new map while it fills.
        sysvars = new ConcurrentHashMap<>();
        // Only views whose names base.getSysvars lists are computed; with none listed the map
        // stays empty.
        List<String> names = base.getSysvars();
        if (names == null || names.isEmpty()) {
            return;
        }
        for (GEView v : GEViewDao.getAllbyType(base, "系统变量")) {
            // Unnamed or unlisted views are skipped; for duplicate names, the first view that
            // produced a value wins.
            if (v.getName() == null || !names.contains(v.getName()) || sysvars.containsKey(v.getName())) {
                continue;
            }
            // A failure in one view is swallowed so the remaining variables are still computed.
            try {
                GEView gev = base.getGEView(v.getId());
                if (gev == null) {
                    continue;
                }
                // The view is run for this user with the parameters it appends itself, and only
                // the first returned row is used.
                JsonArray jpa = new JsonArray();
                gev.appendParam(jpa);
                List rows = gev.getDataList(base, jpa, 1, this);
                Object value = (rows != null && !rows.isEmpty()) ? getFirstValue(gev, rows.get(0)) : null;
                // Null values are not stored, so getSysVarValue returns null for both a null
                // result and a missing variable.
                if (value != null) {
                    sysvars.put(gev.getName(), value);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * A non-Map row is the value itself. A Map row prefers the column named after the view, then
     * the first json field key, then the map's first value; view "deptid" returning {deptid=3,
     * name=x} gives 3.
     */
    private Object getFirstValue(GEView gev, Object row) {
        if (!(row instanceof Map)) {
            return row;
        }
        Map m = (Map) row;
        if (m.containsKey(gev.getName())) {
            return m.get(gev.getName());
        }
        JsonObject jf = gev.getJsonfields();
        if (jf != null && jf.size() > 0) {
            String fname = jf.keySet().iterator().next();
            if (m.containsKey(fname)) {
                return m.get(fname);
            }
        }
        // Which value comes first depends on the map's iteration order; an empty row gives null.
        return m.isEmpty() ? null : m.values().iterator().next();
    }

    /**
     * 用户级系统变量的值，没有时为null
     */
    public Object getSysVarValue(String varname) {
        // Null until refreshSysVars runs, including after deserialization, since the map is
        // transient.
        Map<String, Object> sv = sysvars;
        return sv != null && varname != null ? sv.get(varname) : null;
    }

    /*--------------------------------------------------属性--------------------------------------------------*/

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickname() {
        // A null nickname is returned as an empty string.
        return nickname != null ? nickname : "";
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhonenum() {
        return phonenum;
    }

    public void setPhonenum(String phonenum) {
        this.phonenum = phonenum;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getLoginid() {
        return loginid;
    }

    public void setLoginid(String loginid) {
        this.loginid = loginid;
    }

    public Date getLogintime() {
        return logintime;
    }

    public void setLogintime(Date logintime) {
        this.logintime = logintime;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setRestype(String restype) {
        this.restype = restype;
    }

    public String getWxopenid() {
        // A null wxopenid is returned as an empty string.
        return wxopenid != null ? wxopenid : "";
    }

    public void setWxopenid(String wxopenid) {
        this.wxopenid = wxopenid;
    }

    public String getReskey() {
        return reskey;
    }

    public void setReskey(String reskey) {
        this.reskey = reskey;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public void setCreatename(String createname) {
        this.createname = createname;
    }

    public String getRoles() {
        return roles;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }
}
