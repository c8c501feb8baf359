/*
 * Wraps one row of the outdb table as a data source and runs queries and updates against it. The
 * kind of source is chosen on each call from id and type: the unit's own database borrows
 * connections from the JdbcBase given to init or to the base-taking query, JDBC sources build a
 * driver URL from the JSON in content, and JSON/DDing sources answer queries by calling a web
 * endpoint and turning its JSON into row maps. Every query path ends in either rows, which reads a
 * ResultSet into maps, or webQuery. Update paths refuse web sources through checkSqlSource. Each
 * connection is opened fresh, and whoever obtains it must close it.
 */
package dordevio.db;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dordevio.dao.DbDao;
import dordevio.dao.SysDao;
import dordevio.tool.EncryUtil;

/**
 * 外部数据源（表outdb）及其数据库操作。
 * <p>
 * id为 DbDao.getBaseDbid()（"0"）的是帐套自己的数据库，连接由 init(base) 保存的 JdbcBase 提供；
 * type 为"目录"的只是分组；type 为"JSON"/"DDing"的是返回JSON的web接口；其他类型为JDBC数据库，
 * 连接参数在 content 中：
 * <pre>
 * {"driver":"com.mysql.cj.jdbc.Driver",            驱动，默认 com.mysql.cj.jdbc.Driver
 *  "url":"jdbc:mysql://host:3306/db?..." 或 "host:port",  完整的jdbc地址，或主机[:端口]（也可用 host、port）
 *  "dbname":"db",                                   库名（也可用 dbn、database），url不是完整地址时使用
 *  "user":"root", "password":"...",                 用户（也可用 username）与密码（也可用 pwd，可以是 EncryUtil.encrypt 的密文）
 *  "timezone":"Asia/Shanghai",                      时区（也可用 dbtimezone），默认帐套的 dbtimezone，再默认UTC
 *  "maps":{"表名":{"idkey":"id","pidkey":"pid","parentidkey":"id","idtype":"t","pidtype":"t"}}}
 * </pre>
 * JSON接口的 content：{"url":"...","method":"GET|POST","headers":{...},"params":{...},"datakey":"data.rows"}。
 * <p>
 * 连接不做池化，isMysqlPool() 返回true，调用方负责关闭自己取得的连接。
 */
public class Outdb implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Used when content has no driver key, or holds an empty one.
     */
    private static final String DEFAULT_DRIVER = "com.mysql.cj.jdbc.Driver";
    /**
     * Type value of a grouping node, which has no connection of its own.
     */
    private static final String DIR_TYPE = "目录";

    private String id;
    private String parentid;
    private String state;
    private String name;
    private String type;
    private String content;
    private String restype;
    private String reskey;
    private String createname;
    private Date createtime;
    private String updatename;
    private Date updatetime;

    /**
     * Not serialized, so a deserialized instance has no base until init or the base-taking query
     * sets it again. Until then the unit's own database fails with the not-initialised error, and
     * getJdbcUrl skips the unit's dbtimezone.
     */
    private transient JdbcBase base;

    public Outdb() {
    }

    public Outdb(String id, String parentid, String name, String type, String state, String content,
            String createname, Date createtime, String updatename, Date updatetime) {
        this.id = id;
        this.parentid = parentid;
        this.name = name;
        this.type = type;
        this.state = state;
        this.content = content;
        this.createname = createname;
        this.createtime = createtime;
        this.updatename = updatename;
        this.updatetime = updatetime;
    }

    /**
     * 保存帐套环境，帐套自己的数据库从它取得连接
     */
    public void init(JdbcBase base) throws SQLException {
        this.base = base;
    }

    //---------------------------------- 连接

    /**
     * 取得一个新连接，调用方负责关闭；JSON接口没有数据库连接，返回null
     */
    public Connection getConnection(boolean autocommit) throws SQLException {
        // The base id is checked before type, so the unit's database connects through base even if
        // its type reads as a directory or a JSON source.
        if (isBaseDb()) {
            if (base == null) {
                throw new SQLException("数据源[" + name + "]没有初始化！");
            }
            return base.getConnection(autocommit);
        }
        if (isWebSource()) {
            // Web sources give null rather than an error, so test and the other callers must
            // handle a null connection.
            return null;
        }
        if (DIR_TYPE.equals(type)) {
            throw new SQLException("[" + name + "]是目录，不是数据源！");
        }
        JsonObject c = getJsonContent();
        String driver = getStr(c, "driver");
        if (driver.isEmpty()) {
            driver = DEFAULT_DRIVER;
        }
        try {
            // Loads the driver class so DriverManager can find it; a missing class becomes an
            // SQLException that names the driver.
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            throw new SQLException("找不到数据库驱动：" + driver);
        }
        String url = getJdbcUrl(c);
        String user = getStr(c, "user", "username");
        String pwd = getStr(c, "password", "pwd");
        // The stored password may be EncryUtil ciphertext; when decrypt yields null, the stored
        // text is used unchanged.
        String dpwd = EncryUtil.decrypt(pwd);
        if (dpwd != null) {
            pwd = dpwd;
        }
        // With an empty user only the URL is passed, and any password is ignored.
        Connection conn = user.isEmpty() ? DriverManager.getConnection(url) : DriverManager.getConnection(url, user, pwd);
        try {
            conn.setAutoCommit(autocommit);
        } catch (SQLException e) {
            // Closes the connection just opened, so a failed setAutoCommit does not leave it open.
            conn.close();
            throw e;
        }
        return conn;
    }

    /**
     * 连接没有池化，调用方关闭自己取得的连接
     */
    public boolean isMysqlPool() {
        return true;
    }

    /**
     * 能否连通：数据库能打开并关闭一个连接，JSON接口能请求成功
     */
    public boolean test() {
        try {
            // Directories never pass, except for the base id.
            if (DIR_TYPE.equals(type) && !isBaseDb()) {
                return false;
            }
            if (isWebSource()) {
                // A web source counts as reachable when a request with only content's own params
                // returns without throwing; the body is not checked.
                webRequest(null);
                return true;
            }
            // try-with-resources skips a null resource, so a null connection reaches the check
            // below instead of failing on close.
            try (Connection conn = getConnection(true)) {
                // isValid waits at most 10 seconds.
                return conn != null && conn.isValid(10);
            }
        } catch (Exception e) {
            // Any failure, such as a bad URL, a missing driver or a refused login, reads as not
            // reachable.
            return false;
        }
    }

    /**
     * 是否是有数据表的数据库（目录、JSON接口不是）
     */
    public boolean isExistDbtable() {
        // The base id always has tables, whatever its type.
        return isBaseDb() || !(DIR_TYPE.equals(type) || isWebSource());
    }

    //---------------------------------- 表的主键、父键

    /**
     * 表的id字段名
     */
    public String getIdkey(String tablename) {
        // With no maps entry and no top-level idkey this gives "id".
        return getMapValue(tablename, "idkey", "id");
    }

    /**
     * 表的父id字段名（子表指向主表的字段）
     */
    public String getPidkey(String tablename) {
        return getMapValue(tablename, "pidkey", "pid");
    }

    /**
     * 子表的父id所对应的本表字段名，默认是本表的id字段
     */
    public String getAsParentIdkey(String tablename) {
        // Falls back to the table's own idkey, so maps {"t":{"idkey":"code"}} with no parentidkey
        // gives "code" for table t.
        return getMapValue(tablename, "parentidkey", getIdkey(tablename));
    }

    /**
     * id字段的类型：t文本，d数值
     */
    public String getIdType(String tablename) {
        // An idtype set to "" still comes back as "t" through pureType.
        return pureType(getMapValue(tablename, "idtype", "t"));
    }

    /**
     * 父id字段的类型：t文本，d数值
     */
    public String getPidType(String tablename) {
        return pureType(getMapValue(tablename, "pidtype", "t"));
    }

    //---------------------------------- 查询

    /**
     * MySQL分页语句，limit小于0时不限制
     */
    public String getLimitStr(int offset, int limit) {
        // Only a negative limit drops the clause; a limit of 0 still gives " limit n,0 ".
        if (limit < 0) {
            return "";
        }
        // Example: getLimitStr(-5, 20) clamps the offset and gives " limit 0,20 ".
        return " limit " + Math.max(offset, 0) + "," + limit + " ";
    }

    public Statement getStatement(Connection conn) throws SQLException {
        return conn.createStatement();
    }

    /**
     * 在conn上查询，返回的ResultSet关闭时同时关闭语句；limit大于0时限制行数
     */
    public ResultSet Query(Connection conn, String sql, Object[] params, int limit) throws SQLException {
        // Web sources throw here, and conn must not be null.
        return executeQuery(conn, sql, params, limit);
    }

    /**
     * 同 Query
     */
    public ResultSet QueryRS(Connection conn, String sql, Object[] params, int limit) throws SQLException {
        return executeQuery(conn, sql, params, limit);
    }

    /**
     * 查询，返回每行一个 HashMap（列标签→值）；limit大于0时限制行数。
     * JSON接口时sql不用，jparams（[{"name","d"}]）作为请求参数。
     */
    public List<HashMap<String, Object>> query(JdbcBase base, String sql, Object[] params, int limit, JsonArray jparams)
            throws Exception {
        // Offset 0, so no limit clause is added and the row cap comes from setMaxRows in rows.
        return query(base, sql, params, 0, limit, jparams);
    }

    /**
     * 分页查询：limit大于0时加 limit offset,limit
     */
    public List<HashMap<String, Object>> query(JdbcBase base, String sql, Object[] params, int offset, int limit,
            JsonArray jparams) throws Exception {
        // Adopts the caller's base only when none is held, so a base from init wins; it is needed
        // for the unit's database and for the dbtimezone lookup.
        if (this.base == null && base != null) {
            this.base = base;
        }
        if (isWebSource()) {
            // Web sources ignore sql and params; offset and limit are applied over the JSON rows.
            return webQuery(jparams, offset, limit);
        }
        // With both set, paging moves into SQL: "select * from t;" with offset 40 and limit 20
        // becomes "select * from t limit 40,20 ". offset is then reset so that rows does not skip
        // again. With offset > 0 but no limit, rows skips the rows on the client instead.
        if (limit > 0 && offset > 0) {
            sql = trimSql(sql) + getLimitStr(offset, limit);
            offset = 0;
        }
        try (Connection conn = getConnection(true)) {
            return rows(conn, sql, params, offset, limit);
        }
    }

    /**
     * 在conn上查询（conn为null时用自己的连接），返回每行一个 HashMap（列标签→值）
     */
    public List<HashMap<String, Object>> query(Connection conn, String sql, Object[] params, int limit) throws Exception {
        if (isWebSource()) {
            // Web sources send no request params here, and sql and params are ignored.
            return webQuery(null, 0, limit);
        }
        // Only a connection opened here is closed here; a caller's conn stays open.
        if (conn == null) {
            try (Connection c = getConnection(true)) {
                return rows(c, sql, params, 0, limit);
            }
        }
        return rows(conn, sql, params, 0, limit);
    }

    //---------------------------------- 更新

    public void update(String sql, Object[] params) throws Exception {
        // Checked before connecting: a web source's getConnection returns null, and the conn
        // overload would pass that null straight back to this method.
        checkSqlSource();
        try (Connection conn = getConnection(true)) {
            update(conn, sql, params);
        }
    }

    /**
     * 在conn上执行（conn为null时用自己的连接）
     */
    public void update(Connection conn, String sql, Object[] params) throws Exception {
        checkSqlSource();
        if (conn == null) {
            // A null conn delegates to the overload that opens and closes its own connection.
            update(sql, params);
            return;
        }
        try (PreparedStatement ps = prepare(conn, sql, params)) {
            ps.executeUpdate();
        }
    }

    /**
     * 用已有的语句对象执行（批量导入时共用一个Statement）
     */
    public void update(Connection conn, Statement st, String sql) throws Exception {
        checkSqlSource();
        // A shared Statement is used and left open for the caller; otherwise a temporary one is
        // created on conn and closed. conn is read only when st is null.
        if (st != null) {
            st.executeUpdate(sql);
        } else {
            try (Statement s = conn.createStatement()) {
                s.executeUpdate(sql);
            }
        }
    }

    //---------------------------------- 内部

    private boolean isBaseDb() {
        return DbDao.getBaseDbid().equals(id);
    }

    private boolean isWebSource() {
        // The base id is never a web source, whatever its type.
        return !isBaseDb() && ("JSON".equals(type) || "DDing".equals(type));
    }

    private void checkSqlSource() throws SQLException {
        if (isWebSource()) {
            throw new SQLException("[" + name + "]是JSON接口，不能执行SQL语句！");
        }
    }

    private JsonObject getJsonContent() {
        // Missing, blank, malformed or non-object content all become an empty object, so every
        // lookup gives "" and the defaults apply.
        JsonObject jo = parseObject(content);
        return jo == null ? new JsonObject() : jo;
    }

    private static JsonObject parseObject(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // Gson reports malformed text with a runtime exception, which is caught below and
            // turned into null.
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // 第一个存在的键的文本值，没有时为""
    private static String getStr(JsonObject jo, String... keys) {
        for (String k : keys) {
            JsonElement e = jo.get(k);
            // JSON null, arrays and objects are skipped. A present primitive wins even when it is
            // blank: {"user":"","username":"sa"} gives "" and not "sa".
            if (e != null && e.isJsonPrimitive()) {
                return e.getAsString().trim();
            }
        }
        return "";
    }

    // maps中该表的设置值，其次content顶层的设置值，都没有时用默认值
    private String getMapValue(String tablename, String key, String def) {
        if (isBaseDb()) {
            return def;
        }
        JsonObject c = getJsonContent();
        // A maps entry may be a JSON object, or a string holding JSON object text.
        if (tablename != null && c.has("maps") && c.get("maps").isJsonObject()) {
            JsonElement m = c.getAsJsonObject("maps").get(tablename);
            JsonObject tm = null;
            if (m != null && m.isJsonObject()) {
                tm = m.getAsJsonObject();
            } else if (m != null && m.isJsonPrimitive()) {
                tm = parseObject(m.getAsString());
            }
            // 明确设为""的保留（例如表没有id字段）
            if (tm != null && tm.has(key) && tm.get(key).isJsonPrimitive()) {
                return getStr(tm, key);
            }
        }
        // A top-level key applies to every table that has no maps value for it.
        if (c.has(key) && c.get(key).isJsonPrimitive()) {
            return getStr(c, key);
        }
        return def;
    }

    private static String pureType(String t) {
        if (t.isEmpty()) {
            // An empty type counts as text.
            return "t";
        }
        if (t.length() == 1) {
            // One-letter codes such as t or d pass as they are; longer names go through
            // SysDao.pureFieldType.
            return t;
        }
        return SysDao.pureFieldType(t);
    }

    private String getJdbcUrl(JsonObject c) throws SQLException {
        String url = getStr(c, "url");
        String dbname = getStr(c, "dbname", "dbn", "database");
        // Timezone order is content, then the unit's dbtimezone, then UTC.
        String tz = getStr(c, "timezone", "dbtimezone");
        if (tz.isEmpty() && base != null) {
            try {
                // A failed lookup counts as unset rather than stopping the connection.
                String t = base.getUnitPropInfo("dbtimezone");
                tz = t == null ? "" : t.trim();
            } catch (RuntimeException e) {
                tz = "";
            }
        }
        if (tz.isEmpty()) {
            tz = "UTC";
        }
        // These props are appended only to URLs built here, or to a mysql/mariadb URL that ends in
        // "/"; any other full jdbc URL is used unchanged.
        String props = "?serverTimezone=" + tz
                + "&useUnicode=true&characterEncoding=UTF-8&allowPublicKeyRetrieval=true&connectTimeout=10000";
        if (url.startsWith("jdbc:")) {
            // 只给出到"/"为止的mysql地址时补上库名与参数
            if (url.endsWith("/") && !dbname.isEmpty()
                    && (url.startsWith("jdbc:mysql:") || url.startsWith("jdbc:mariadb:"))) {
                return url + dbname + props;
            }
            return url;
        }
        // url wins over the host key when both are set.
        String host = url.isEmpty() ? getStr(c, "host") : url;
        if (host.isEmpty()) {
            throw new SQLException("数据源[" + name + "]没有设定数据库地址！");
        }
        // Trailing slashes are dropped so that "/" + dbname is not doubled.
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        // Example: "db1" with no port gives "db1:3306", while "db1:3307" keeps its port.
        if (!host.contains(":")) {
            String port = getStr(c, "port");
            host += ":" + (port.isEmpty() ? "3306" : port);
        }
        // An empty dbname gives a URL whose path is just "/".
        return "jdbc:mysql://" + host + "/" + dbname + props;
    }

    private static String trimSql(String sql) {
        // Trailing semicolons would put the appended limit after the statement's end: "select 1
        // ;;" becomes "select 1".
        String s = sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        return s;
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        // The caller owns the returned statement; if binding fails it is closed here before the
        // exception is rethrown.
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    // JDBC parameters are 1-based, so params[0] binds the first "?"; setObject
                    // lets the driver map the Java type.
                    ps.setObject(i + 1, params[i]);
                }
            }
        } catch (SQLException e) {
            ps.close();
            throw e;
        }
        return ps;
    }

    private ResultSet executeQuery(Connection conn, String sql, Object[] params, int limit) throws SQLException {
        checkSqlSource();
        if (conn == null) {
            throw new SQLException("数据源[" + name + "]没有数据库连接！");
        }
        PreparedStatement ps = prepare(conn, sql, params);
        try {
            if (limit > 0) {
                // A limit of 0 or less leaves the row count uncapped.
                ps.setMaxRows(limit);
            }
            ResultSet rs = ps.executeQuery();
            // After this, closing the returned ResultSet also closes ps, so callers close only the
            // ResultSet.
            ps.closeOnCompletion();
            return rs;
        } catch (SQLException e) {
            // No ResultSet will carry the statement, so it is closed here.
            ps.close();
            throw e;
        }
    }

    private List<HashMap<String, Object>> rows(Connection conn, String sql, Object[] params, int offset, int limit)
            throws SQLException {
        List<HashMap<String, Object>> list = new ArrayList<>();
        try (PreparedStatement ps = prepare(conn, sql, params)) {
            // The driver cap is set only when nothing is skipped, because skipped rows count
            // against it: with offset 10 and limit 5, a cap of 5 would return nothing.
            if (limit > 0 && offset <= 0) {
                ps.setMaxRows(limit);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int cols = md.getColumnCount();
                int skip = Math.max(offset, 0);
                while (rs.next()) {
                    if (skip > 0) {
                        skip--;
                        continue;
                    }
                    HashMap<String, Object> row = new HashMap<>();
                    for (int i = 1; i <= cols; i++) {
                        // Keys are column labels, so aliases apply, and a repeated label keeps the
                        // later column's value.
                        row.put(md.getColumnLabel(i), toJdbcValue(rs.getObject(i)));
                    }
                    list.add(row);
                    // This cap matters when rows are skipped on the client and no driver cap was
                    // set.
                    if (limit > 0 && list.size() >= limit) {
                        break;
                    }
                }
            }
        }
        return list;
    }

    // 新版驱动的 java.time 值换成 java.sql 的日期类型，与其他代码一致
    private static Object toJdbcValue(Object v) {
        // Turns java.time values into the matching java.sql types; any other value is returned as
        // is.
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof java.time.LocalTime) {
            return java.sql.Time.valueOf((java.time.LocalTime) v);
        }
        return v;
    }

    private String webRequest(JsonArray jparams) throws Exception {
        JsonObject c = getJsonContent();
        String url = getStr(c, "url");
        if (url.isEmpty()) {
            throw new Exception("数据源[" + name + "]没有设定接口地址！");
        }
        String method = getStr(c, "method");
        Map<String, String> headers = new LinkedHashMap<>();
        if (c.has("headers") && c.get("headers").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : c.getAsJsonObject("headers").entrySet()) {
                // Non-primitive header and param values are sent as their JSON text.
                headers.put(e.getKey(), jsonText(e.getValue()));
            }
        }
        Map<String, String> params = new LinkedHashMap<>();
        if (c.has("params") && c.get("params").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : c.getAsJsonObject("params").entrySet()) {
                params.put(e.getKey(), jsonText(e.getValue()));
            }
        }
        if (jparams != null) {
            for (JsonElement e : jparams) {
                if (e.isJsonObject() && e.getAsJsonObject().has("name")) {
                    JsonObject p = e.getAsJsonObject();
                    // Caller params go after content's params, so a repeated name replaces its
                    // value. Example: content {"page":"1"} with [{"name":"page","d":"2"}] sends
                    // page=2. An entry without d sends "".
                    params.put(jsonText(p.get("name")).trim(), p.has("d") ? jsonText(p.get("d")) : "");
                }
            }
        }
        return JdbcWebRequest.getWebRequestResult(url, method.isEmpty() ? "GET" : method, headers, params);
    }

    // JSON接口：返回数组，或 datakey（如"data.rows"）指定的数组，或 data/rows/list/result/records 中的数组
    private List<HashMap<String, Object>> webQuery(JsonArray jparams, int offset, int limit) throws Exception {
        // The response body must be JSON; a parse failure propagates to the caller.
        JsonElement data = JsonParser.parseString(webRequest(jparams));
        String datakey = getStr(getJsonContent(), "datakey");
        if (!datakey.isEmpty()) {
            for (String k : datakey.split("\\.")) {
                // Example: datakey "data.rows" on {"data":{"rows":[...]}} reaches the array. A
                // missing step or a non-object gives null, which yields an empty list.
                data = (data != null && data.isJsonObject()) ? data.getAsJsonObject().get(k) : null;
            }
        } else if (data.isJsonObject()) {
            // The first of these keys that holds an array wins; otherwise data stays the whole
            // object.
            for (String k : new String[]{"data", "rows", "list", "result", "records"}) {
                JsonElement e = data.getAsJsonObject().get(k);
                if (e != null && e.isJsonArray()) {
                    data = e;
                    break;
                }
            }
        }
        JsonArray arr = new JsonArray();
        if (data != null && data.isJsonArray()) {
            arr = data.getAsJsonArray();
        } else if (data != null && data.isJsonObject()) {
            // A single object becomes a one-row result.
            arr.add(data);
        }
        List<HashMap<String, Object>> list = new ArrayList<>();
        int skip = Math.max(offset, 0);
        for (JsonElement e : arr) {
            // Non-object elements are skipped before the offset is counted, so they use up none of
            // it.
            if (!e.isJsonObject()) {
                continue;
            }
            if (skip > 0) {
                skip--;
                continue;
            }
            HashMap<String, Object> row = new HashMap<>();
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) {
                row.put(f.getKey(), jsonValue(f.getValue()));
            }
            list.add(row);
            if (limit > 0 && list.size() >= limit) {
                break;
            }
        }
        return list;
    }

    private static String jsonText(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static Object jsonValue(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return p.getAsBoolean();
            }
            if (p.isNumber()) {
                // Numbers become BigDecimal so no digits are lost; nested arrays and objects are
                // kept as JSON text.
                return p.getAsBigDecimal();
            }
            return p.getAsString();
        }
        return e.toString();
    }

    //---------------------------------- 属性

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRestype() {
        return restype;
    }

    public void setRestype(String restype) {
        this.restype = restype;
    }

    public String getReskey() {
        return reskey;
    }

    public void setReskey(String reskey) {
        this.reskey = reskey;
    }

    public String getCreatename() {
        return createname;
    }

    public void setCreatename(String createname) {
        this.createname = createname;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public String getUpdatename() {
        return updatename;
    }

    public void setUpdatename(String updatename) {
        this.updatename = updatename;
    }

    public Date getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(Date updatetime) {
        this.updatetime = updatetime;
    }
}
