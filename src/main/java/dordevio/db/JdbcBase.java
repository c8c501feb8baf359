/*
 * Holds the runtime state of one account unit. It reads settings from the unit's properties file
 * under the classpath root, keyed with the unit name prefix, and reloads them when the file
 * changes. A fresh JDBC connection is built from those settings on each call, and the query and
 * update helpers run prepared statements on it. Configuration getters, license checks against the
 * machine serial, and permission checks all rest on these settings. Table, view and external data
 * source definitions are cached per instance until cleared.
 */
package dordevio.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import com.google.gson.Gson;

import dordevio.dao.GETabletreeDao;
import dordevio.dao.GEViewDao;
import dordevio.dao.OutdbDao;
import dordevio.dao.PermiDao;
import dordevio.dao.RoleDao;
import dordevio.dao.SvnDao;
import dordevio.dao.SysDao;
import dordevio.dao.UserRoleDao;
import dordevio.dao.myString;
import dordevio.getable.GETabletree;
import dordevio.getable.GEView;
import dordevio.getable.Svn;
import dordevio.handler.ResultSetHandler;
import dordevio.oa.Role;
import dordevio.oa.User;
import dordevio.oa.UserRole;
import dordevio.tool.EncryUtil;
import dordevio.tool.InfoUtils;
import freemarker.template.Configuration;

/**
 * 帐套（储存单元）的运行环境：数据库连接、帐套配置、缓存、权限，保存在session的"base"中。
 * 配置文件为classes根目录下的 <unit>.db.properties，键名前缀为 unit+"."。
 */
public class JdbcBase {

    /**
     * Built-in system variable names, which getSysvars leaves out.
     */
    private static final String[] SYSVAR_BUILTINS = {"当前日期时间", "当前用户帐号", "当前用户角色", "当前日期", "UUID"};

    /**
     * Static, so the serial is shared by every instance in the process.
     */
    private static String serial; // 本机序列号，运行期间不变，只读一次（读取要执行外部命令）
    private final String unit;
    private String userip;
    private User user;
    private transient ServletContext servletContext;
    /**
     * Cached properties; unitpropTime is the file's lastModified when they were loaded, used to
     * detect changes.
     */
    private transient Properties unitprop;
    private long unitpropTime;
    private transient Configuration freemarkercfg;
    private transient ScriptEngine scriptEngine;
    private final transient Gson gson = new Gson();
    /**
     * Synchronized maps, since an instance may be used by concurrent requests; getCache keys are
     * "tid|opname|username".
     */
    private final transient Map<String, GETabletree> getCache = Collections.synchronizedMap(new HashMap<>());
    private final transient Map<String, GEView> viewCache = Collections.synchronizedMap(new HashMap<>());
    private final transient Map<String, Outdb> outdbCache = Collections.synchronizedMap(new HashMap<>());

    public JdbcBase(String unit, String userip) throws Exception {
        // Delegates all setup to the two-argument constructor, then records the client IP.
        this(unit, false);
        this.userip = userip;
    }

    /**
     * @param init 为true时帐套尚未初始化（setDBT），只读取配置并注册驱动
     */
    public JdbcBase(String unit, boolean init) throws Exception {
        this.unit = unit;
        // A missing properties file means the unit does not exist. Otherwise the configured
        // driver, or MySQL Connector/J when none is set, is loaded so DriverManager can find it.
        if (!getUnitPropFile().exists()) {
            throw new Exception("帐套不存在！");
        }
        String driver = getUnitPropInfo("driver");
        Class.forName(driver.isEmpty() ? "com.mysql.cj.jdbc.Driver" : driver);
    }

    // ---------------- 连接与SQL ----------------

    public Connection getConnection(boolean autocommit) throws SQLException {
        String tz = getUnitPropInfo("dbtimezone");
        String url = getUnitPropInfo("url") + getDbName()
                + "?serverTimezone=" + (tz.isEmpty() ? "UTC" : tz)
                + "&useUnicode=true&characterEncoding=UTF-8&allowPublicKeyRetrieval=true";
        // The stored password is decrypted before use; the caller owns the returned connection and
        // must close it.
        Connection conn = DriverManager.getConnection(url, getUnitPropInfo("username"), EncryUtil.decrypt(getUnitPropInfo("password")));
        conn.setAutoCommit(autocommit);
        return conn;
    }

    public <T> T query(String sql, Object[] params, ResultSetHandler<T> h) throws SQLException {
        // Uses its own autocommit connection and closes it after the call.
        try (Connection conn = getConnection(true)) {
            return query(conn, sql, params, h);
        }
    }

    public <T> T query(Connection conn, String sql, Object[] params, ResultSetHandler<T> h) throws SQLException {
        // The statement and result set are closed when the handler returns, so the handler must
        // read everything it needs first.
        try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
            return h.handler(rs);
        }
    }

    public void update(String sql, Object[] params) throws SQLException {
        try (Connection conn = getConnection(true)) {
            update(conn, sql, params);
        }
    }

    public void update(Connection conn, String sql, Object[] params) throws SQLException {
        try (PreparedStatement ps = prepare(conn, sql, params)) {
            ps.executeUpdate();
        }
    }

    private PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based.
                ps.setObject(i + 1, params[i]);
            }
        }
        return ps;
    }

    public void setAutoCommit(Connection conn, boolean v) {
        try {
            conn.setAutoCommit(v);
        } catch (SQLException e) {
            // The SQLException is wrapped in an unchecked exception so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
    }

    public void Commit(Connection conn) {
        try {
            conn.commit();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void release(Connection conn) {
        try {
            // Accepts null and ignores close errors.
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
        }
    }

    /**
     * 连接不做缓存，每次从DriverManager新建，调用者用完自行关闭。
     */
    public boolean isMysqlPool() {
        return true;
    }

    public List<String> getIndexFields(String tname, String idxname) throws SQLException {
        // Reads MySQL's information_schema for the current database; columns come in index order,
        // and a missing index gives an empty list.
        String sql = "select column_name from information_schema.statistics where table_schema=? and table_name=? and index_name=? order by seq_in_index";
        Object[] params = {getDbName(), tname, idxname};
        return query(sql, params, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
    }

    public boolean indexIsExists(String tname, String iname) throws SQLException {
        return !getIndexFields(tname, iname).isEmpty();
    }

    public SimpleDateFormat getDateTimeFormat() {
        // A new instance on each call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 日期时间值格式化为文本
     */
    public Object parseFormat(Object v) {
        // java.sql.Date and Time are tested before java.util.Date because they are its subclasses;
        // Timestamp falls through to the date-time format.
        if (v instanceof java.sql.Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format(v);
        }
        if (v instanceof java.sql.Time) {
            return new SimpleDateFormat("HH:mm:ss").format(v);
        }
        if (v instanceof java.util.Date) {
            return getDateTimeFormat().format(v);
        }
        if (v instanceof java.time.LocalDateTime) {
            return getDateTimeFormat().format(java.sql.Timestamp.valueOf((java.time.LocalDateTime) v));
        }
        return v;
    }

    public Gson getGson() {
        return gson;
    }

    public ScriptEngine getScriptEngine() {
        if (scriptEngine == null) {
            // Created once per instance; getEngineByName returns null when no JavaScript engine is
            // available.
            scriptEngine = new ScriptEngineManager().getEngineByName("JavaScript");
        }
        return scriptEngine;
    }

    // ---------------- 帐套配置 ----------------

    public String getUnit() {
        return unit;
    }

    public String getUnitPropfilename() {
        return unit + ".db.properties";
    }

    private File getUnitPropFile() throws Exception {
        return new File(JdbcBase.class.getResource("/").toURI().getPath() + getUnitPropfilename());
    }

    /**
     * 读取帐套配置，文件修改后重新加载；没有该项时返回""
     */
    public String getUnitPropInfo(String key) {
        try {
            File f = getUnitPropFile();
            // Loads on the first call or after the file's modification time changes. Any read
            // error makes this call return "", even when older properties are cached.
            if (unitprop == null || f.lastModified() != unitpropTime) {
                Properties p = new Properties();
                try (InputStreamReader in = new InputStreamReader(new FileInputStream(f), "UTF-8")) {
                    p.load(in);
                }
                unitprop = p;
                unitpropTime = f.lastModified();
            }
        } catch (Exception e) {
            return "";
        }
        // The key is prefixed with the unit, so "url" for unit abc reads "abc.url".
        return unitprop.getProperty(unit + "." + key, "");
    }

    private boolean isOn(String key) {
        String v = getUnitPropInfo(key);
        // Empty, "0", "false", "no" or "否" mean off; any other value means on.
        return !(v.isEmpty() || v.equals("0") || v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no") || v.equals("否"));
    }

    public String getAppID() {
        return getUnitPropInfo("appid");
    }

    public String getDbName() throws SQLException {
        return EncryUtil.decrypt(getUnitPropInfo("dbn"));
    }

    public String getNavStyle() {
        return getUnitPropInfo("navstyle");
    }

    public String getAdminNav() {
        return getUnitPropInfo("adminnav");
    }

    public boolean adminCanNav() {
        return isOn("adminnav");
    }

    public String getNoAdminWeb() {
        return getUnitPropInfo("noadminweb");
    }

    public boolean adminNoWeb() {
        return isOn("noadminweb");
    }

    public String getNoDevelop() {
        return getUnitPropInfo("nodevelop");
    }

    public String getAnonyLog() {
        return getUnitPropInfo("anonylog");
    }

    public boolean isSqlpable() {
        return isOn("sqlp");
    }

    public boolean isWXRegUser() {
        return isOn("wxreguser");
    }

    public String getDefaultmainpage() {
        return getUnitPropInfo("defaultmainpage");
    }

    public String getLoginSubpage() {
        return getUnitPropInfo("loginsubpage");
    }

    public long getFilemaxsize() {
        String v = getUnitPropInfo("filemaxsize");
        // The default is 10 MiB (10485760 bytes); a non-numeric value throws
        // NumberFormatException.
        return v.isEmpty() ? 10 * 1024 * 1024 : Long.parseLong(v.trim());
    }

    /**
     * 上传文件根目录（绝对路径），默认为网站根目录下的 files
     */
    public String getFileuploaddir() {
        String dir = getUnitPropInfo("fileuploaddir");
        if (dir.isEmpty()) {
            dir = getDefaultFileuploaddir();
        }
        if (new File(dir).isAbsolute()) {
            return dir;
        }
        // A relative directory is resolved against the web root, so this needs the servlet context
        // to be set.
        String root = servletContext.getRealPath("/");
        return new File(root, dir).getPath();
    }

    public String getDefaultFileuploaddir() {
        return "files";
    }

    /**
     * 上传文件的网址前缀，默认与上传目录名相同
     */
    public String getFilewebdir() {
        String dir = getUnitPropInfo("filewebdir");
        // Falls back from filewebdir to fileuploaddir, then to "files".
        if (dir.isEmpty()) {
            dir = getUnitPropInfo("fileuploaddir");
        }
        return dir.isEmpty() ? getDefaultFileuploaddir() : dir;
    }

    /**
     * 图片网址后的版本号（图片时效性），使更换后的图片不取浏览器缓存
     */
    public String getImageSyncStr() {
        // Current milliseconds, so each call yields a new value.
        return String.valueOf(System.currentTimeMillis());
    }

    private String unitDir(String name) {
        // Resolves to <upload dir>/<unit>/<name> and creates the directories if needed.
        File dir = new File(getFileuploaddir() + "/" + unit + "/" + name);
        dir.mkdirs();
        return dir.getPath();
    }

    public String getFreeMarkerTempPath() {
        return unitDir("freemarker");
    }

    public String getHtmlPageFilePath() {
        return unitDir("htmlpage");
    }

    public Configuration getFreemarkercfg() throws Exception {
        // Built once per instance and dropped by clearAllCaches, so it is rebuilt on the next
        // call.
        if (freemarkercfg == null) {
            Configuration cfg = new Configuration(Configuration.VERSION_2_3_32);
            cfg.setDirectoryForTemplateLoading(new File(getFreeMarkerTempPath()));
            cfg.setDefaultEncoding("UTF-8");
            freemarkercfg = cfg;
        }
        return freemarkercfg;
    }

    /**
     * 设计功能授权：setDBP以本机序列号加密保存的 v.get
     */
    public boolean isGETable() {
        return registeredValue(getUnitPropInfo("v.get")) != null;
    }

    /**
     * 在线用户数限制，读取方式同 SysDao.getUnitnumLimit
     */
    public int getOnlinenumLimit() {
        return getLimit("onl", 10);
    }

    /**
     * 用户数限制，读取方式同 SysDao.getUnitnumLimit
     */
    public int getUsernumLimit() {
        return getLimit("usl", 10);
    }

    private int getLimit(String key, int def) {
        try {
            String v = registeredValue(SysDao.getSysPropInfo(key));
            // Any failure, or a missing or foreign value, yields the default.
            return v == null ? def : Integer.parseInt(v);
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * 以本机序列号加密、带###前缀保存的授权值：解密后去掉前缀；没有或不是本机的值为null
     */
    private static String registeredValue(String stored) {
        // An empty stored value means not registered.
        if (stored.isEmpty()) {
            return null;
        }
        if (serial == null) {
            serial = InfoUtils.getSerialNumber("C");
        }
        String v = EncryUtil.decrypt(stored, "#" + serial);
        // The decrypted text must start with "###" and be longer than that prefix; "###20" yields
        // "20".
        return v != null && v.length() > 3 && v.startsWith("###") ? v.substring(3) : null;
    }

    /**
     * navcss、navjavascript 等不放在配置文件中，保存在svn表
     */
    public String getConfigItem(String key) throws SQLException {
        // Reads the latest "config" record whose search id is "<unit>.<key>"; none gives "".
        Svn svn = SvnDao.findLastOne(this, unit + "." + key, "config");
        return svn == null ? "" : svn.getContent();
    }

    public void setConfigItem(String key, String value) throws SQLException {
        String searchid = unit + "." + key;
        // The record's author is the current user's name, or "" without a user.
        Svn svn = new Svn(0, key, "config", value, user == null ? "" : user.getName(), searchid, 0, "编辑");
        SvnDao.addVersion(this, searchid, "config");
        SvnDao.add(this, svn);
        SvnDao.deleteOldVersion(this, svn.getVersionUbound(), searchid);
    }

    /**
     * 自定义的系统变量：类型为“系统变量”的视图中，内置变量以外的
     */
    public List<String> getSysvars() throws SQLException {
        List<String> names = new ArrayList<>();
        List<GEView> views = GEViewDao.getAllbyType(this, "系统变量");
        // A null view list is treated as empty.
        for (GEView gev : views == null ? new ArrayList<GEView>() : views) {
            if (!java.util.Arrays.asList(SYSVAR_BUILTINS).contains(gev.getName())) {
                names.add(gev.getName());
            }
        }
        return names;
    }

    public Object getSysNum(String vid, String content, User user) throws SQLException {
        return SysDao.getSysNumber(this, vid, content, user);
    }

    // ---------------- 当前用户与环境 ----------------

    public User getUser() throws SQLException {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getUserip() {
        return userip;
    }

    public void setUserip(String userip) {
        this.userip = userip;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    /**
     * 给用户加上角色，多个角色名以逗号分隔
     */
    public void addUserRoles(User usr, String rolenames) throws Exception {
        // Names are trimmed. Unknown roles are skipped, and a role the user already has is not
        // added twice.
        for (String rolename : rolenames.split(",")) {
            Role role = RoleDao.find(this, rolename.trim());
            if (role != null && UserRoleDao.find(this, usr.getId(), role.getId()) == null) {
                UserRoleDao.add(this, new UserRole(0, usr.getId(), role.getId(), myString.adminUserName(), new java.util.Date(), ""));
            }
        }
    }

    // ---------------- 权限 ----------------

    /**
     * 登录用户按其角色的权限；匿名访问需要表单对匿名角色授权，启用匿名令牌时还要令牌有效
     */
    public boolean havePermit(User user, GETabletree getb, String opname, String apptoken, String appvid) throws Exception {
        if (getb == null) {
            return false;
        }
        // A user counts as logged in only when non-null with a non-empty name; such users are
        // checked through their roles only.
        if (user != null && !user.getName().isEmpty()) {
            return getb.havePermit(this, user, opname);
        }
        if (!getb.haveAnyonePermit(this, opname, myString.anyoneRoleName())) {
            return false;
        }
        // When the form enables anonymous tokens, appvid must equal the form's token view and the
        // token must pass the form's time limit.
        return !getb.isAnonymousPermitEnable()
                || (getb.getAnonymousTokenviewid().equals(appvid) && isAnonymousPermitOk(apptoken, appvid, getb.getAnonymousDelay()));
    }

    /**
     * 未登录且匿名无权访问时需要登录
     */
    public boolean isNeedLogin(User user, GETabletree getb, String opname, String apptoken, String appvid) throws Exception {
        // Logged-in users never need to log in; anonymous access needs it only when the anonymous
        // check fails.
        return (user == null || user.getName().isEmpty()) && !havePermit(null, getb, opname, apptoken, appvid);
    }

    /**
     * 用户对目录节点是否有任一操作权限
     */
    public boolean getPermit(User user, String id) {
        try {
            GETabletree dir = GETabletreeDao.findNoInit(this, id);
            return user != null && dir != null && PermiDao.haveOptsByUserObj(this, user.getId(), dir.getName());
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isAnonymousPermitOk(String token, String vid) throws Exception {
        // The default limit is 300 seconds.
        return isAnonymousPermitOk(token, vid, 300.0);
    }

    /**
     * 匿名令牌：令牌视图的数据中有该令牌，且其时间在 delay 秒以内
     */
    public boolean isAnonymousPermitOk(String token, String vid, double delay) throws Exception {
        if (token == null || token.isEmpty() || vid == null || vid.isEmpty()) {
            return false;
        }
        GEView gev = getGEView(vid);
        if (gev == null) {
            return false;
        }
        List rows = gev.getDataList(this, null, -1, null);
        if (rows == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        for (Object o : rows) {
            Map row = (Map) o;
            // A row matches when any column equals the token; then any date or date-time column
            // within delay seconds grants access, and 300 allows 300000 ms.
            if (!row.containsValue(token)) {
                continue;
            }
            for (Object v : row.values()) {
                if (v instanceof java.util.Date && (now - ((java.util.Date) v).getTime()) <= delay * 1000) {
                    return true;
                }
                if (v instanceof java.time.LocalDateTime
                        && (now - java.sql.Timestamp.valueOf((java.time.LocalDateTime) v).getTime()) <= delay * 1000) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------- 缓存的对象 ----------------

    public GETabletree getGetable(String tid, String opname, User user) throws Exception {
        // User name is part of the key, so the same table is cached separately per user and
        // operation. A null result is not cached, so it is looked up again next time.
        String key = tid + "|" + opname + "|" + (user == null ? "" : user.getName());
        GETabletree getb = getCache.get(key);
        if (getb == null) {
            getb = GETabletreeDao.findAndInit(this, tid, opname, user);
            if (getb != null) {
                getCache.put(key, getb);
            }
        }
        return getb;
    }

    public GEView getGEView(String id) throws Exception {
        GEView gev = viewCache.get(id);
        if (gev == null) {
            gev = GEViewDao.findAndInit(this, id);
            if (gev != null) {
                viewCache.put(id, gev);
            }
        }
        return gev;
    }

    public Outdb getOutdb(String id) throws Exception {
        Outdb outdb = outdbCache.get(id);
        if (outdb == null) {
            outdb = OutdbDao.find(this, id);
            if (outdb != null) {
                outdbCache.put(id, outdb);
            }
        }
        return outdb;
    }

    public Svn getSvn(String searchid, String type) throws Exception {
        return SvnDao.findLastOne(this, searchid, type);
    }

    public void clearGETCache() {
        getCache.clear();
    }

    public void clearOutdbCache() throws SQLException {
        outdbCache.clear();
    }

    public void clearAllCaches(HttpServletRequest request) {
        getCache.clear();
        viewCache.clear();
        outdbCache.clear();
        // Dropping the FreeMarker configuration makes the next getFreemarkercfg rebuild it.
        freemarkercfg = null;
    }
}
