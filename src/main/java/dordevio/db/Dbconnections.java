/*
 * Keeps one JDBC connection per data source id for a single save, delete or business program run.
 * Connections are opened lazily through add or getConnection, then committed, rolled back or
 * rolled back to savepoints together, and closed by release. execMission turns a mission's JSON
 * into steps, and each step into rows. For each row it builds a data object, loads single-view
 * values, checks break and cond, and runs execOperation. execOperation builds an insert, update or
 * delete, or runs raw SQL, on the connection for the target table's data source. References in the
 * text become script literals through toScript, or ? parameters through toSql.
 */
package dordevio.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.ServletContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dordevio.dao.DbDao;
import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.getable.GETabletree;
import dordevio.getable.GEView;
import dordevio.oa.User;

/**
 * 一次单据保存、删除或业务程式执行所用的连接：每个数据源（帐套自己的库 "0" 和外部数据源）一个连接，
 * 一起提交或回滚，最后一起释放。
 * <p>
 * 业务程式（业务公式）是一个JSON数组，每项一个任务：
 * <pre>
 * {"title":"扣库存","enable":"执行|循环|停用","tid":"目标表id",
 *  "type":"新增|修改|删除|SQL", "fields":{"目标字段名":"表达式"}, "where":"目标表的SQL条件", "sql":"SQL语句",
 *  "cond":"条件表达式", "msg":"条件不满足时的提示", "break":"为真时正常中断执行",
 *  "rows":"本单.明细表名", "views":{"single":[{"vid":"视图id","name":"名称","param":[{"name","t","d"}]}],
 *                                 "multi":{"vid":..,"name":..,"param":..,"views":{...}}},
 *  "main":[同样格式的步骤...], "sub":[同样格式的任务...]}
 * </pre>
 * 没有 main 时任务本身就是唯一的步骤；先执行 main 的步骤，再执行 sub 的任务（sub 的 tid 另定目标表）。
 * 表达式和SQL里用 <code>本单.字段名</code>、<code>本单.明细表名.字段名</code>、<code>视图名.字段名</code>
 * （也可以加方括号 <code>[本单.字段名]</code>）引用数据：表达式中替换成脚本字面量后由脚本引擎求值，
 * where/sql中替换成参数。single 视图取第一行加入数据，rows（明细各行）或 multi 视图（各行）使步骤逐行执行。
 * cond 为假时抛出带 "$条件检查$" 的异常（bCondThrow 为false时跳过该步骤）；break 为真时抛出"正常中断执行"。
 */
public class Dbconnections {

    /**
     * Supplies the base connection, external data sources, table and view definitions, and the
     * script engine used for expressions.
     */
    private final JdbcBase base;
    private User user;
    private ServletContext servletContext;
    private String funcname = "";
    /**
     * Holds at most one connection per dbid, and an existing entry is never replaced. Insertion
     * order is kept, so commit, rollback and release visit connections in the order they were
     * opened.
     */
    private final Map<String, Connection> conns = new LinkedHashMap<>();

    public Dbconnections(JdbcBase base) {
        this.base = base;
    }

    public void setEnvironment(User user, ServletContext servletContext) {
        this.user = user;
        this.servletContext = servletContext;
        // Only fills in the base's servlet context when it has none yet, so an existing context is
        // kept.
        if (servletContext != null && base.getServletContext() == null) {
            base.setServletContext(servletContext);
        }
    }

    public void setFuncname(String funcname) {
        this.funcname = funcname == null ? "" : funcname;
    }

    public String getFuncname() {
        return funcname;
    }

    //---------------------------------- 连接

    /**
     * 为数据源打开一个连接（已有则不再打开）
     */
    public void add(String dbid, boolean autocommit) throws Exception {
        // A null dbid is ignored. A dbid that already has a connection keeps it, so the autocommit
        // flag of the first call wins.
        if (dbid == null || conns.containsKey(dbid)) {
            return;
        }
        Connection conn;
        // The base data source goes through JdbcBase.getConnection; every other id must resolve to
        // an Outdb, otherwise an exception is raised.
        if (DbDao.getBaseDbid().equals(dbid)) {
            conn = base.getConnection(autocommit);
        } else {
            Outdb outdb = base.getOutdb(dbid);
            if (outdb == null) {
                throw new Exception("数据源[" + dbid + "]不存在！");
            }
            conn = outdb.getConnection(autocommit);
        }
        conns.put(dbid, conn);
    }

    public Connection getConnection(String dbid, boolean autocommit) throws Exception {
        // The returned connection may have been opened earlier with a different autocommit
        // setting.
        add(dbid, autocommit);
        return conns.get(dbid);
    }

    public void Commit() throws Exception {
        for (Connection conn : conns.values()) {
            // Autocommit connections are skipped because JDBC commit throws on them. A failure on
            // one connection stops the loop, so the connections after it are left uncommitted.
            if (conn != null && !conn.getAutoCommit()) {
                conn.commit();
            }
        }
    }

    public void Rollback() {
        for (Connection conn : conns.values()) {
            // Errors are swallowed per connection so that every remaining connection still gets
            // its rollback attempt.
            try {
                if (conn != null && !conn.getAutoCommit()) {
                    conn.rollback();
                }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * 在各个未自动提交的连接上设保存点，Rollback(保存点)只撤回其后的改动
     */
    public Map<Connection, Savepoint> setSavepoints() throws SQLException {
        Map<Connection, Savepoint> sps = new LinkedHashMap<>();
        for (Connection conn : conns.values()) {
            if (conn != null && !conn.getAutoCommit()) {
                // Every connection gets a savepoint with the same name; the returned map pairs
                // each connection with its own savepoint.
                sps.put(conn, conn.setSavepoint("dbconns"));
            }
        }
        return sps;
    }

    public void Rollback(Map<Connection, Savepoint> sps) throws SQLException {
        for (Map.Entry<Connection, Savepoint> sp : sps.entrySet()) {
            // Rolls each connection back only to its savepoint; the transaction stays open for a
            // later Commit or Rollback.
            sp.getKey().rollback(sp.getValue());
        }
    }

    public void release() {
        for (Connection conn : conns.values()) {
            // Closes every connection and empties the map, so a later add opens fresh connections.
            base.release(conn);
        }
        conns.clear();
    }

    //---------------------------------- 业务程式

    /**
     * 执行一个任务。ext 保留不用（调用方都传null）；bCondThrow 为true时条件不满足抛出异常。
     */
    public void execMission(JsonObject jmission, GETabletree dgetb, GETabletree dpgetb, JsonObject jmd, JsonObject jld,
            Object ext, String missionname, boolean bCondThrow, boolean bAutoCommit) throws Exception {
        // Shallow copy of the main data. Steps copy it again into per-row objects, so view values
        // and row values never flow back into data or into sub missions.
        JsonObject data = new JsonObject();
        if (jmd != null) {
            jmd.entrySet().forEach(e -> data.add(e.getKey(), e.getValue()));
        }
        List<JsonObject> steps = new ArrayList<>();
        // Without main, the mission object itself is the only step and runs against dgetb.
        if (jmission.has("main")) {
            jmission.getAsJsonArray("main").forEach(o -> steps.add(o.getAsJsonObject()));
        } else {
            steps.add(jmission);
        }
        for (JsonObject step : steps) {
            GETabletree sgetb = dgetb;
            // A main step with its own tid targets that table, loaded without a user; other steps
            // use the mission's table.
            if (step != jmission && step.has("tid")) {
                sgetb = base.getGetable(step.get("tid").getAsString(), "", null);
            }
            execStep(step, sgetb, data, jld, missionname, bCondThrow, bAutoCommit);
        }
        if (jmission.has("sub")) {
            for (JsonElement o : jmission.getAsJsonArray("sub")) {
                JsonObject jsub = o.getAsJsonObject();
                // A sub mission runs only if enable is absent or exactly "执行"; any other value,
                // including "循环", skips it.
                if (jsub.has("enable") && !jsub.get("enable").getAsString().equals("执行")) {
                    continue;
                }
                GETabletree sgetb = dgetb;
                GETabletree spgetb = dpgetb;
                // A sub mission with tid gets its own table, plus its parent table unless that
                // parent is a "目录" node. A non-autocommit connection is opened first, so the sub
                // mission's writes join the shared transaction even when bAutoCommit is true.
                if (jsub.has("tid")) {
                    sgetb = base.getGetable(jsub.get("tid").getAsString(), "", null);
                    spgetb = null;
                    String pid = sgetb.getParentid();
                    if (pid != null && !pid.equals("")) {
                        spgetb = base.getGetable(pid, "", user);
                        if (spgetb != null && spgetb.getType().equals("目录")) {
                            spgetb = null;
                        }
                    }
                    add(sgetb.getDbid(), false);
                }
                // Recurses with the current data as the sub mission's main data; the sub mission's
                // title, if present, replaces missionname in messages.
                execMission(jsub, sgetb, spgetb, data, jld, ext,
                        jsub.has("title") ? jsub.get("title").getAsString() : missionname, bCondThrow, bAutoCommit);
            }
        }
    }

    private void execStep(JsonObject step, GETabletree getb, JsonObject data, JsonObject jld, String missionname,
            boolean bCondThrow, boolean bAutoCommit) throws Exception {
        JsonObject jviews = step.has("views") ? step.getAsJsonObject("views") : null;
        List<JsonObject> rows = new ArrayList<>();
        JsonObject jmulti = jviews != null && jviews.has("multi") ? jviews.getAsJsonObject("multi") : null;
        // Row source precedence is rows, then the multi view, then a single empty row. The
        // brackets are stripped from rows, so "[本单.明细]" looks up jld key "本单.明细". A missing key
        // leaves rows empty, and the step then does nothing.
        if (step.has("rows")) {
            String rn = step.get("rows").getAsString().replace("[", "").replace("]", "");
            if (jld != null && jld.has(rn)) {
                jld.getAsJsonArray(rn).forEach(o -> rows.add(o.getAsJsonObject()));
            }
        } else if (jmulti != null && jmulti.has("vid")) {
            for (JsonElement o : viewRows(jmulti, data)) {
                rows.add(o.getAsJsonObject());
            }
        } else {
            // The single empty row makes the step run exactly once with just the shared data.
            rows.add(new JsonObject());
        }
        for (JsonObject row : rows) {
            // Row entries are added after data, so a row value overrides a data value with the
            // same key.
            JsonObject c = new JsonObject();
            data.entrySet().forEach(e -> c.add(e.getKey(), e.getValue()));
            row.entrySet().forEach(e -> c.add(e.getKey(), e.getValue()));
            if (jviews != null) {
                // Views are loaded per row, so their parameters can refer to the current row's
                // values.
                loadViews(jviews, c, jmulti != null && jmulti.has("views") ? jmulti.getAsJsonObject("views") : null);
            }
            // break is tested before cond, so a true break stops the whole run even when cond
            // would fail.
            if (step.has("break") && isTrue(step.get("break").getAsString(), c)) {
                throw new Exception("正常中断执行[" + missionname + "]");
            }
            if (step.has("cond") && !isTrue(step.get("cond").getAsString(), c)) {
                if (bCondThrow) {
                    throw new Exception("$条件检查$" + (step.has("msg") ? step.get("msg").getAsString() : "[" + missionname + "]条件不满足！"));
                }
                // With bCondThrow false, only this row is skipped; the remaining rows still run.
                continue;
            }
            execOperation(step, getb, c, bAutoCommit);
        }
    }

    private void execOperation(JsonObject step, GETabletree getb, JsonObject c, boolean bAutoCommit) throws Exception {
        // A step without type does only its break and cond checks.
        if (!step.has("type")) {
            return;
        }
        String type = step.get("type").getAsString();
        if (type.equalsIgnoreCase("SQL")) {
            List<Object> ps = new ArrayList<>();
            String sql = toSql(step.get("sql").getAsString(), c, ps);
            // SQL type runs on the target table's data source, or on the base data source through
            // base.update when there is no target table.
            String dbid = getb == null ? DbDao.getBaseDbid() : getb.getDbid();
            Connection conn = getConnection(dbid, bAutoCommit);
            if (getb == null) {
                base.update(conn, sql, ps.toArray());
            } else {
                getb.getOutdb(base).update(conn, sql, ps.toArray());
            }
            return;
        }
        if (getb == null) {
            throw new Exception("任务没有指定目标表！");
        }
        Outdb outdb = getb.getOutdb(base);
        Connection conn = getConnection(getb.getDbid(), bAutoCommit);
        // The audit columns and the generated id are added only for tables in the base data
        // source.
        boolean inner = DbDao.getBaseDbid().equals(getb.getDbid());
        String username = user == null ? myString.anyoneRoleName() : user.getName();
        Date now = new Date();
        Map<String, Object> vals = new LinkedHashMap<>();
        if (step.has("fields")) {
            JsonObject jf = step.getAsJsonObject("fields");
            for (String fn : jf.keySet()) {
                // Field keys are mapped to database column names; a key with no mapping is used as
                // the column name itself.
                String fdbn = getb.getFieldDbName(fn);
                if (fdbn == null) {
                    fdbn = fn;
                }
                // LinkedHashMap keeps the field order, so column names and ? values line up.
                vals.put(fdbn, evalValue(jf.get(fn), c));
            }
        }
        String where = "";
        List<Object> wps = new ArrayList<>();
        if (!type.equals("新增")) {
            // Update and delete require a non-blank where, so these steps never run without a
            // condition.
            if (!step.has("where") || step.get("where").getAsString().trim().isEmpty()) {
                throw new Exception("任务缺少目标条件！");
            }
            where = " where " + toSql(step.get("where").getAsString(), c, wps);
        }
        List<Object> ps = new ArrayList<>();
        String sql;
        switch (type) {
            case "新增":
                if (inner) {
                    // The id column gets a new UUID only when fields did not supply one. The audit
                    // columns always overwrite any supplied values.
                    vals.putIfAbsent(outdb.getIdkey(getb.getDbtname()), SysDao.getUUID16(""));
                    vals.put("createname", username);
                    vals.put("createtime", now);
                    vals.put("updatename", username);
                    vals.put("updatetime", now);
                }
                String fl = "", wl = "";
                for (Map.Entry<String, Object> e : vals.entrySet()) {
                    // For example, vals {a:1,b:2} gives "insert into T(a,b) values(?,?)" with
                    // parameters 1 and 2.
                    fl += (fl.isEmpty() ? "" : ",") + e.getKey();
                    wl += (wl.isEmpty() ? "" : ",") + "?";
                    ps.add(e.getValue());
                }
                sql = "insert into " + getb.getDbtname() + "(" + fl + ") values(" + wl + ")";
                break;
            case "修改":
                if (inner) {
                    vals.put("updatename", username);
                    vals.put("updatetime", now);
                }
                String sl = "";
                for (Map.Entry<String, Object> e : vals.entrySet()) {
                    sl += (sl.isEmpty() ? "" : ",") + e.getKey() + "=?";
                    ps.add(e.getValue());
                }
                sql = "update " + getb.getDbtname() + " set " + sl + where;
                break;
            case "删除":
                sql = "delete from " + getb.getDbtname() + where;
                break;
            default:
                // Type names are matched case-sensitively here, unlike "SQL" above.
                throw new Exception("未知的任务类型：" + type);
        }
        // The where parameters come after the set parameters, matching placeholder order in
        // "update ... set ... where ...".
        ps.addAll(wps);
        outdb.update(conn, sql, ps.toArray());
    }

    //---------------------------------- 视图数据

    /**
     * 打开单据时取视图数据：jd.views 同任务的 views 格式，视图参数可引用本单数据。
     * 返回 {"msg":"ok","datas":{"视图名":[{"视图名.字段":{"t","h","d"}}...]}}
     */
    public String getViewsDatas(JsonObject jd, JsonObject jmd, JsonObject jld, String param) throws Exception {
        // Only the main data is available to view parameters here; detail rows are not merged.
        JsonObject data = new JsonObject();
        if (jmd != null) {
            jmd.entrySet().forEach(e -> data.add(e.getKey(), e.getValue()));
        }
        JsonObject datas = new JsonObject();
        if (jd.has("views")) {
            // Views with the same name overwrite each other in datas, because JsonObject.add
            // replaces an existing key.
            collectViews(jd.getAsJsonObject("views"), data, param, datas);
        }
        return "{\"msg\":\"ok\",\"datas\":" + datas.toString() + "}";
    }

    private void collectViews(JsonObject jviews, JsonObject data, String param, JsonObject datas) throws Exception {
        List<JsonObject> refs = new ArrayList<>();
        if (jviews.has("single")) {
            jviews.getAsJsonArray("single").forEach(o -> refs.add(o.getAsJsonObject()));
        }
        JsonObject jmulti = jviews.has("multi") ? jviews.getAsJsonObject("multi") : null;
        if (jmulti != null && jmulti.has("vid")) {
            refs.add(jmulti);
        }
        for (JsonObject ref : refs) {
            GEView gev = base.getGEView(ref.get("vid").getAsString());
            if (gev == null) {
                throw new Exception("视图[" + ref.get("vid").getAsString() + "]不存在！");
            }
            String name = ref.has("name") ? ref.get("name").getAsString() : gev.getName();
            // Views read here use an autocommit connection unless one is already open for that
            // data source; param is passed through to the view.
            datas.add(name, gev.getDataJsonarray(base, getConnection(gev.getDbid(), true), viewParams(ref, gev, data), -1, name, param));
        }
        if (jmulti != null && jmulti.has("views")) {
            // Nested multi views are flattened into the same datas object by name.
            collectViews(jmulti.getAsJsonObject("views"), data, param, datas);
        }
    }

    /**
     * single 视图的第一行加入数据；multi 的下级视图也作为单值视图
     */
    private void loadViews(JsonObject jviews, JsonObject c, JsonObject jsubviews) throws Exception {
        List<JsonObject> refs = new ArrayList<>();
        if (jviews.has("single")) {
            jviews.getAsJsonArray("single").forEach(o -> refs.add(o.getAsJsonObject()));
        }
        if (jsubviews != null && jsubviews.has("single")) {
            jsubviews.getAsJsonArray("single").forEach(o -> refs.add(o.getAsJsonObject()));
        }
        // Views are loaded in order into c, so a later view's parameters can use an earlier view's
        // values. A later view also overwrites keys with the same name.
        for (JsonObject ref : refs) {
            JsonArray rs = viewRows(ref, c);
            // An empty result adds nothing; only the first row is used.
            if (rs != null && rs.size() > 0) {
                rs.get(0).getAsJsonObject().entrySet().forEach(e -> c.add(e.getKey(), e.getValue()));
            }
        }
    }

    private JsonArray viewRows(JsonObject ref, JsonObject c) throws Exception {
        GEView gev = base.getGEView(ref.get("vid").getAsString());
        if (gev == null) {
            throw new Exception("视图[" + ref.get("vid").getAsString() + "]不存在！");
        }
        String name = ref.has("name") ? ref.get("name").getAsString() : gev.getName();
        // Opens a non-autocommit connection if none exists, so reads share the step's transaction;
        // a null result becomes an empty array.
        JsonArray rs = gev.getDataJsonarray(base, getConnection(gev.getDbid(), false), viewParams(ref, gev, c), -1, name, "");
        return rs == null ? new JsonArray() : rs;
    }

    /**
     * 视图参数：引用的参数值 "d" 换成数据的脚本字面量（视图求值时再计算）
     */
    private JsonArray viewParams(JsonObject ref, GEView gev, JsonObject c) throws Exception {
        // The reference's own param list replaces the view's default parameters; with neither,
        // null is returned.
        JsonArray src = ref.has("param") ? ref.getAsJsonArray("param") : gev.getParams();
        if (src == null) {
            return null;
        }
        JsonArray ps = new JsonArray();
        for (JsonElement o : src) {
            // Copies each parameter, so the mission and view JSON are not changed by the
            // substitution.
            JsonObject p = o.getAsJsonObject().deepCopy();
            if (p.has("d") && p.get("d").isJsonPrimitive()) {
                p.addProperty("d", toScript(p.get("d").getAsString(), c));
            }
            ps.add(p);
        }
        return ps;
    }

    //---------------------------------- 表达式

    private boolean isTrue(String exp, JsonObject c) throws Exception {
        // A blank expression counts as true.
        if (exp == null || exp.trim().isEmpty()) {
            return true;
        }
        String s = toScript(exp, c);
        try {
            Object v = base.getScriptEngine().eval(s);
            // A Boolean result is used as is; anything else is true only if its text parses as
            // "true" (case-insensitive), so null or 1 counts as false.
            return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
        } catch (Exception ex) {
            throw new Exception("条件表达式错误：" + s);
        }
    }

    private Object evalValue(JsonElement je, JsonObject c) throws Exception {
        if (je == null || je.isJsonNull()) {
            return null;
        }
        if (!je.isJsonPrimitive() || !je.getAsJsonPrimitive().isString()) {
            // Non-string values skip evaluation: the number 5 returns "5", and an object or array
            // returns its JSON text.
            return je.isJsonPrimitive() ? je.getAsString() : je.toString();
        }
        String s = toScript(je.getAsString(), c);
        // An expression that is blank after substitution stores SQL null.
        if (s.trim().isEmpty()) {
            return null;
        }
        try {
            Object v = base.getScriptEngine().eval(s);
            // Whole doubles become longs, so 3.0 is stored as 3 while 2.5 stays a Double;
            // infinities are excluded.
            if (v instanceof Double && ((Double) v) == Math.rint((Double) v) && !((Double) v).isInfinite()) {
                return ((Double) v).longValue();
            }
            return v;
        } catch (Exception ex) {
            throw new Exception("表达式错误：" + s);
        }
    }

    /**
     * 引用换成脚本字面量
     */
    private String toScript(String exp, JsonObject c) throws Exception {
        // The text first goes through SysDao.setSysVarVals with the user and base.
        exp = SysDao.setSysVarVals(exp, user, base);
        // Keys are tried longest first, so "本单.明细.数量" is replaced before "本单.明细" can match its
        // prefix.
        for (String k : keys(c)) {
            String lit = literal(c.get(k));
            exp = exp.replace("[" + k + "]", lit);
            // The bare form must not follow a word character, CJK character or dot, and must not
            // be followed by a word or CJK character. quoteReplacement keeps $ and \ in literals
            // from being read as group references.
            exp = exp.replaceAll("(?<![\\w\\u4e00-\\u9fa5.])" + java.util.regex.Pattern.quote(k) + "(?![\\w\\u4e00-\\u9fa5])", Matcher.quoteReplacement(lit));
        }
        return exp;
    }

    /**
     * 引用换成 ? 参数
     */
    private String toSql(String sql, JsonObject c, List<Object> ps) throws Exception {
        sql = SysDao.setSysVarVals(sql, user, base);
        List<String> ks = keys(c);
        StringBuilder sb = new StringBuilder();
        int i = 0;
        // Scans left to right and tries every key at each position, longest first, so an earlier
        // match consumes its text before a shorter key can hit inside it.
        while (i < sql.length()) {
            String hit = null;
            int len = 0;
            for (String k : ks) {
                if (sql.startsWith("[" + k + "]", i)) {
                    hit = k;
                    len = k.length() + 2;
                    break;
                }
                // A bare match must end the string or be followed by a non-word character, and
                // must start the string or follow a character that is neither a word character nor
                // a dot. For example, "qty>本单.数量" becomes "qty>?" with one parameter.
                if (sql.startsWith(k, i) && (i + k.length() >= sql.length() || !isWordChar(sql.charAt(i + k.length())))
                        && (i == 0 || !isWordChar(sql.charAt(i - 1)) && sql.charAt(i - 1) != '.')) {
                    hit = k;
                    len = k.length();
                    break;
                }
            }
            if (hit == null) {
                sb.append(sql.charAt(i++));
            } else {
                sb.append('?');
                ps.add(sqlValue(c.get(hit)));
                i += len;
            }
        }
        return sb.toString();
    }

    private static boolean isWordChar(char ch) {
        // Character.isLetterOrDigit also accepts CJK letters, so Chinese names count as word
        // characters.
        return Character.isLetterOrDigit(ch) || ch == '_';
    }

    /**
     * 数据的键，长的在前（本单.明细.数量 先于 本单.明细）
     */
    private static List<String> keys(JsonObject c) {
        List<String> ks = new ArrayList<>(c.keySet());
        // List.sort is stable, so keys of equal length keep their keySet order.
        ks.sort((a, b) -> b.length() - a.length());
        return ks;
    }

    private static String dataText(JsonElement v) {
        // A value may be a cell object like {"t","h","d"}, in which case its "d" is used; null or
        // JSON null gives "".
        if (v != null && v.isJsonObject() && v.getAsJsonObject().has("d")) {
            v = v.getAsJsonObject().get("d");
        }
        if (v == null || v.isJsonNull()) {
            return "";
        }
        return v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    private static String dataType(JsonElement v) {
        if (v != null && v.isJsonObject() && v.getAsJsonObject().has("t")) {
            return v.getAsJsonObject().get("t").getAsString();
        }
        // A value without "t" is treated as type "t".
        return "t";
    }

    private static String literal(JsonElement v) {
        String d = dataText(v);
        switch (dataType(v)) {
            case "d":
                // Types "d" and "b" are inserted unquoted, with null and false for empty text.
                return d.isEmpty() ? "null" : d;
            case "b":
                return d.isEmpty() ? "false" : d;
            default:
                // Any other type becomes a single-quoted script string with backslash, quote and
                // newline escaped and CR dropped, so a'b becomes 'a\'b'.
                return "'" + d.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "") + "'";
        }
    }

    private static Object sqlValue(JsonElement v) {
        String d = dataText(v);
        // Empty text becomes SQL null only for non-"t" types; otherwise the text is passed as a
        // string parameter.
        if (d.isEmpty() && !dataType(v).equals("t")) {
            return null;
        }
        return d;
    }
}
