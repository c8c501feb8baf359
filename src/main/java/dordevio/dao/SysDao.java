/*
 * Static helpers for a web application. They cover the system variables, the sequence numbers
 * built from JSON templates, the classpath property files and the generated IDs. They also produce
 * date-field markup and inspect the sessions of the running Tomcat context. setSysVarVals relies
 * on getSysVarsMap to find substitutable names and on getSysObject to get their values.
 * getSysNumber and getSysNumberList build number strings, and both reserve their counter values
 * through getOnumber, which uses ONumberDao row and table locks. The session helpers reach the
 * container's Manager by reflection to count, list or invalidate sessions that share the caller's
 * unit.
 */
package dordevio.dao;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import dordevio.db.JdbcBase;
import dordevio.db.JdbcWebRequest;
import dordevio.getable.ONumber;
import dordevio.getable.Svn;
import dordevio.oa.User;
import dordevio.tool.EncryUtil;
import dordevio.tool.InfoUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.catalina.Context;
import org.apache.catalina.Manager;
import org.apache.catalina.Session;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.RequestFacade;

/**
 * Every member is static and the class keeps no fields, so callers never need an instance.
 */
public class SysDao {
    //获取系统变量值
    public static Object getSysObject(String varname, User user, JdbcBase base) throws Exception {
        // The five built-in names are tested first, so a user-level variable with the same name is
        // never reached; for example "UUID" always returns a fresh random UUID.
        switch (varname) {
            case "当前日期时间":
                return getCurDatetime(base);
            case "当前用户帐号":
                return getCurAccount(user);
            case "当前用户角色":
                return getCurRoles(user, base);
            case "当前日期":
                return getCurDate();
            case "UUID":
                return UUID.randomUUID().toString();
            default:  //不与系统变量名相同，则取自用户级的系统变量
                // With no user, any name that is not built in resolves to null, and setSysVarVals
                // then substitutes an empty string.
                return user != null ? user.getSysVarValue(varname) : null;
        }
    }

    //将表达式或SQL语句中的系统变量名替换为变量值
    public static String setSysVarVals(String exp, User user, JdbcBase base) throws Exception {
        // This returns the text unchanged, including null, when the "系统." marker is absent, so no
        // database lookup happens for plain expressions.
        if (exp == null || !exp.contains("系统.")) {
            return exp;
        }
        // Every entry in this map is "t", so each substituted value ends up single-quoted.
        Map sysvarsmap = getSysVarsMap(base);
        if (sysvarsmap != null && !sysvarsmap.isEmpty()) {
            // A match stops at quotes, operators, parentheses, commas, slashes, whitespace and
            // '=', so a name ends where an SQL or expression token would begin.
            Pattern sysvarpattern = Pattern.compile("[^\\\"\\%\\?\\'\\:\\|\\>\\<\\&\\,\\!\\+\\-\\*\\(\\)\\/\\s\\=]*" //左右特殊字符非空，且后面有非空字符
                    + "系统.\\D[^\\\"\\%\\?\\'\\:\\|\\<\\>\\&\\,\\!\\+\\-\\*\\(\\)\\/\\s\\=]*");
            Matcher m = sysvarpattern.matcher(exp);
            int start = 0;
            while (start < exp.length() && m.find(start)) {
                // The substring skips the three characters of the "系统." prefix to leave the
                // variable name used as the map key.
                String var = exp.substring(m.start() + 3, m.end());  //去掉系统.
                Object type = sysvarsmap.get(var);
                Object v = SysDao.getSysObject(var, user, base);
                String vl = v != null ? v.toString() : "";
                // For "t" the value is wrapped in quotes and inner quotes are doubled, so
                // "name=系统.当前用户帐号" with the account O'Neil becomes "name='O''Neil'".
                switch (type.toString()) {
                    case "t":
                        vl = vl.replace("'", "''");
                        exp = exp.substring(0, m.start()) + "'" + vl + "'" + exp.substring(m.end());
                        break;
                    default:
                        exp = exp.substring(0, m.start()) + "" + vl + "" + exp.substring(m.end());
                        break;
                }
                // The text has changed length, so the matcher is rebuilt on the new string, and
                // the search start moves forward by the length of the substituted value.
                start += vl.length();
                m = sysvarpattern.matcher(exp);
            }
        }
        return exp;
    }

    //获取系统变量列表
    public static List getSysVars(JdbcBase base) throws Exception {
        // Built-in names come first, followed by whatever base.getSysvars() returns; duplicates
        // are kept as they come.
        List<String> vlist = new ArrayList<>();
        vlist.add("当前日期时间");
        vlist.add("当前用户帐号");
        vlist.add("当前用户角色");
        vlist.add("当前日期");
        vlist.add("UUID");
        List<String> sysvars = base.getSysvars();
        if (sysvars != null && !sysvars.isEmpty()) {
            vlist.addAll(sysvars);
        }
        return vlist;
    }

    //获取系统变量映射
    public static Map getSysVarsMap(JdbcBase base) throws Exception {
        // This holds the same names as getSysVars, each mapped to the type code "t".
        Map vmap = new HashMap();
        vmap.put("当前日期时间", "t");
        vmap.put("当前用户帐号", "t");
        vmap.put("当前用户角色", "t");
        vmap.put("当前日期", "t");
        vmap.put("UUID", "t");
        List<String> sysvars = base.getSysvars();
        if (sysvars != null && !sysvars.isEmpty()) {
            sysvars.forEach(sysvar -> {
                vmap.put(sysvar, "t");
            });
        }
        return vmap;
    }

    //当前日期
    private static String getCurDate() {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads.
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
        return format1.format(date);
    }

    //当前日期时间
    private static String getCurDatetime(JdbcBase base) {
        // The pattern comes from the connection's own date-time format, unlike getCurDate, which
        // uses a fixed pattern.
        return base.getDateTimeFormat().format(new Date(System.currentTimeMillis()));
    }

    //当前用户帐号
    private static String getCurAccount(User user) {
        // A null user falls back to myString.anyoneRoleName() instead of an account name.
        return user == null ? myString.anyoneRoleName() : user.getName();
    }

    //当前用户角色
    private static String getCurRoles(User user, JdbcBase base) throws Exception {
        // A null user gets the same fallback as the account, so the variables for account and
        // roles then both return that value.
        return user == null ? myString.anyoneRoleName() : user.getRoles(base);
    }

    //扩展字段类型
    public static String pureFieldType(String typename) {
        // This maps a field type name to a one-letter code, and any name not listed returns "d".
        switch (typename) {
            case "文本":
            case "日期时间":
            case "日期":
            case "时间":
            case "备注":
            case "元素":
                return "t";
            case "是否":
                return "b";
            case "附件":
            case "图片":
                return "o";
            case "图表":
                return "p";
            default:
                return "d";
        }
    }

    public static Object getSysNumber(JdbcBase base, String vid, String content, User user) throws SQLException {
        // The number is built from the "params" array, where each element's "t" selects how its
        // "d" is used. Text is appended as it stands, a date is formatted with d as the pattern,
        // and a sequence number is padded to d digits.
        JSONObject jo = JSONObject.fromObject(content);
        if (jo.containsKey("params")) {
            JSONArray fjos = jo.getJSONArray("params");
            String dll = "";
            if (!fjos.isEmpty()) {
                String vkey = "";
                for (Object o : fjos) {
                    JSONObject fj = JSONObject.fromObject(o);
                    // vkey collects only the text and date parts before a sequence element.
                    // getOnumber stores it only when it creates a new counter record.
                    if (fj.containsKey("t") && fj.getString("t").equals("文本")) {
                        dll += fj.getString("d");
                        vkey += fj.getString("d");
                    } else if (fj.containsKey("t") && fj.getString("t").equals("日期")) {
                        long time = System.currentTimeMillis();
                        Date date = new Date(time);
                        SimpleDateFormat sdf = new SimpleDateFormat(fj.getString("d"));
                        dll += sdf.format(date);
                        vkey += sdf.format(date);
                    } else if (fj.containsKey("t") && fj.getString("t").equals("顺序号")) {
                        // A gap of 1 reserves a single value from the counter identified by vid.
                        int num = getOnumber(base, vid, vkey, 1);
                        // For d = 4 and num = 7, the format "%04d" gives "0007"; a number wider
                        // than d is not cut.
                        dll += String.format("%0" + String.valueOf(fj.getInt("d")) + "d", num);
                    }
                }
            }
            return dll;
        } else {
            // If the content has no "params", the result is an empty string and the counter is not
            // touched.
            return "";
        }
    }

    public static List getSysNumberList(JdbcBase base, String vid, String content, User user, int count) throws SQLException {
        // This builds count numbers from the same template. Each sequence element reserves a block
        // of count values once, and the i-th string uses start + i.
        List<String> lst = new ArrayList();
        JSONObject jo = JSONObject.fromObject(content);
        if (jo.containsKey("params")) {
            JSONArray fjos = jo.getJSONArray("params");
            if (!fjos.isEmpty()) {
                List ilst = new ArrayList();
                // A count of zero or less returns an empty list and reserves nothing.
                for (int i = 0; i < count; i++) {
                    String dll = "";
                    String vkey = "";
                    int num;
                    int c = -1;
                    for (Object o : fjos) {
                        JSONObject fj = JSONObject.fromObject(o);
                        if (fj.containsKey("t") && fj.getString("t").equals("文本")) {
                            dll += fj.getString("d");
                            vkey += fj.getString("d");
                        } else if (fj.containsKey("t") && fj.getString("t").equals("日期")) {
                            long time = System.currentTimeMillis();
                            Date date = new Date(time);
                            SimpleDateFormat sdf = new SimpleDateFormat(fj.getString("d"));
                            dll += sdf.format(date);
                            vkey += sdf.format(date);
                        } else if (fj.containsKey("t") && fj.getString("t").equals("顺序号")) {
                            c++;
                            // c is the position of the sequence element inside the template. The
                            // first pass stores each reserved start in ilst, and later passes read
                            // it back by that position.
                            if (i == 0) {
                                num = getOnumber(base, vid, vkey, count);
                                ilst.add(num);
                            } else {
                                num = Integer.parseInt(ilst.get(c).toString());
                            }
                            // With count 3 and a stored counter of 10, the start is 11, the
                            // counter becomes 13, and the numbers are 11, 12 and 13.
                            dll += String.format("%0" + String.valueOf(fj.getInt("d")) + "d", num + i);
                        }
                    }
                    lst.add(dll);
                }
            }
        }
        return lst;
    }

    //顺序号处理
    private static int getOnumber(JdbcBase base, String vid, String vkey, int gap) throws SQLException {
        // This returns the stored counter plus one and advances the stored counter by gap. A
        // missing record starts from zero, so the first call returns 1.
        int num = 0;
        ONumberDao ondao = new ONumberDao(base);
        // The lookup without a lock only chooses the path: update an existing record, or take the
        // table lock to create one.
        ONumber onum = ondao.find(vid); //查找顺序号记录，找到则更新，未找到则生成
        if (onum != null) {
            try {
                ondao.setAutoCommit(false);
                // The counter is read again under the row lock, so concurrent callers get
                // different numbers.
                onum = ondao.findAndLock(vid);  //事务锁
                num = onum.getCnum();
                onum.setCnum(num + gap);
                ondao.update(onum);
                ondao.Commit();
                ondao.setAutoCommit(true);
            } finally {
                // The DAO is released even when locking or updating throws.
                ondao.release();
            }
        } else {
            try {
                // The table lock makes concurrent first callers take turns, and the repeated find
                // lets a record created meanwhile be updated rather than added twice.
                ondao.LockTable();  //表锁
                onum = ondao.find(vid);  //加锁后再次查找
                if (onum != null) {
                    ondao.setAutoCommit(false);
                    ondao.findAndLock(vid);  //事务锁
                    num = onum.getCnum();
                    onum.setCnum(num + gap);
                    ondao.update(onum);
                    ondao.Commit();
                    ondao.setAutoCommit(true);
                } else {
                    String id = getUUID32();
                    // A new record stores gap because this call hands out 1 to gap, so the next
                    // caller gets gap + 1.
                    onum = new ONumber(id, vid, vkey, gap);
                    ondao.add(onum);
                }
            } finally {
                ondao.unLockTable();
                ondao.release();
            }
        }
        // For a stored value of 6 and a gap of 3, the counter becomes 9 and 7 is returned, so this
        // caller owns 7 to 9.
        return num + 1;
    }

    //获取属性文件名
    public static String getSysPropfilename() {
        // The file is loaded as a resource from the classpath root by getSysPropInfo.
        return "db.properties";
    }

    //获取属性文件名
    public static String getMesaPropfilename() {
        // getMesaPropInfo reads this file through the class loader.
        return "mesa.properties";
    }

    //读取属性文件值
    public static String getMesaPropInfo(String key) {
        // Any failure, including a missing resource or a read error, returns an empty string
        // instead of throwing.
        try {
            Properties prop;
            try (InputStream in = SysDao.class.getClassLoader().getResourceAsStream(getMesaPropfilename())) {
                prop = new Properties();
                prop.load(in);
            }
            if (!prop.containsKey(key)) {
                return "";
            }
            return prop.getProperty(key);
        } catch (Exception e) {
            return "";
        }

    }

    //读取属性文件值
    public static String getSysPropInfo(String key) throws Exception {
        Properties prop;
        // Unlike getMesaPropInfo, failures here reach the caller, while a missing key still gives
        // "".
        try (InputStream in = SysDao.class.getClassLoader().getResourceAsStream(getSysPropfilename())) {
            prop = new Properties();
            prop.load(in);
        }
        if (!prop.containsKey(key)) {
            return "";
        }
        return prop.getProperty(key);
    }

    //获取系统单位数（属性文件数）
    public static int getUnitCounts() throws Exception {
        int cc = 0;
        // The count comes from the files listed in the classpath root directory.
        String cpath = SysDao.class.getClassLoader().getResource("/").toURI().getPath();
        File dirFile = new File(cpath);
        String[] files = dirFile.list();
        if (null != files && files.length > 0) {
            for (String filename : files) {
                //单位属性文件名形如 xxx.db.properties
                if (filename.indexOf(".db.properties") > 0) {
                    // The match needs text before the suffix: "a.db.properties" is counted, while
                    // "db.properties" and ".db.properties" are not.
                    cc++;
                }
            }
        }
        return cc;
    }

    //单位数量限制
    public static int getUnitnumLimit() {
        // This default of 3 is returned when "unl" is empty, does not pass the check, or throws at
        // any step.
        int cc = 3;
        try {
            String unl = getSysPropInfo("unl");
            if (!unl.equals("")) {
                String uid = InfoUtils.getSerialNumber("C");  //本地
                unl = EncryUtil.decrypt(unl, "#" + uid);  //带###前缀
                // The decrypted text is accepted only if it is longer than three characters and
                // begins with "###".
                if (unl != null && unl.length() > 3 && unl.substring(0, 3).equals("###")) {
                    // Decrypted "###10" gives 10, while "###x" throws here and leaves the default.
                    cc = Integer.parseInt(unl.substring(3));
                }
            }
        } catch (Exception e) {
        }
        return cc;
    }

    //判断是否开发者
    public static boolean isSysDevelop() throws Exception {
        // "dlab" is compared with two values that are encrypted again from the local serial on
        // each call, so either role string counts as a developer.
        String dlab = getSysPropInfo("dlab");  //加密
        if (dlab.equals("")) {
            return false;  //无开发者标示
        } else {
            String uid = InfoUtils.getSerialNumber("C");  //本地
            return dlab.equals(EncryUtil.encrypt("#Developer", uid)) || dlab.equals(EncryUtil.encrypt("#SupDeveloper", uid));
        }
    }

    //判断是否最高级开发者
    public static boolean isSysSupDevelop() throws Exception {
        String dlab = getSysPropInfo("dlab");  //加密
        if (dlab.equals("")) {
            return false;  //无开发者标示
        } else {
            // Only the "#SupDeveloper" value matches here, so every super developer also passes
            // isSysDevelop.
            return dlab.equals(EncryUtil.encrypt("#SupDeveloper", InfoUtils.getSerialNumber("C")));
        }
    }

    //判断是否开发者ID
    public static boolean isSysDevelopID(String dsid) throws Exception {
        // The stored "dsid" is decrypted and compared exactly with the given id, and a null dsid
        // throws.
        return dsid.equals(EncryUtil.decrypt(getSysPropInfo("dsid")));
    }

    //开发者ID是否存在
    public static boolean haveSysDevelopID() throws Exception {
        // This reports only whether the "dsid" key is present and non-empty; the value is not
        // decrypted.
        return !getSysPropInfo("dsid").equals("");
    }

    /*
     * UUID 32位不带'-'
     */
    public static String getUUID32() {
        // The hyphens at indexes 8, 13, 18 and 23 of the 36-character form are dropped, leaving 32
        // hex characters.
        UUID uuid = UUID.randomUUID();
        String str = uuid.toString();
        String uuid32 = str.substring(0, 8) + str.substring(9, 13) + str.substring(14, 18) + str.substring(19, 23) + str.substring(24);
        return uuid32;
    }

    /*
     * UUID 16位不带'-'
     */
    public static String getUUID16(String pre) {
        UUID uuid = UUID.randomUUID();
        String str = uuid.toString();
        // With an empty prefix this gives the first 16 hex characters. Otherwise the first
        // character is replaced by pre, giving pre plus 15 characters.
        return pre.equals("") ? (str.substring(0, 8) + str.substring(9, 13) + str.substring(14, 18))
                : (pre + str.substring(1, 8) + str.substring(9, 13) + str.substring(14, 18));
    }

    //短id
    public static String getUUID12(String pre) {
        UUID uuid = UUID.randomUUID();
        String str = uuid.toString();
        // This takes the first group and the third group (8 + 4 = 12 characters). With a prefix,
        // the first character is dropped, giving pre plus 11.
        return pre.equals("") ? (str.substring(0, 8) + str.substring(14, 18))
                : (pre + str.substring(1, 8) + str.substring(14, 18));
    }

    //获取UUID末len位字符
    public static String getRandom(int len) {
        UUID uuid = UUID.randomUUID();
        String str = uuid.toString();
        // The result is the last len characters of the 36-character string: up to 12 is pure hex,
        // a longer len includes hyphens, and more than 36 throws.
        return str.substring(36 - len);
    }

    //日期时间格式设置
    public static String getDateTimeStr(String type) {
        // This gives the attribute text for a date picker field; null or any other type returns
        // "".
        String dts = "";
        if (null != type) {
            switch (type) {
                case "日期":
                    dts = "data-date-format='yyyy-mm-dd'";
                    break;
                case "日期时间":
                    dts = "data-date-format='yyyy-mm-dd hh:ii'";
                    break;
                case "时间":
                    dts = "data-date-format='hh:ii:ss'";
                    break;
            }
        }
        return dts;
    }

    //日期时间类设置
    public static String getDateTimeClass(String type) {
        // The class names match the same three type names as getDateTimeStr, and any other type
        // gets "".
        String cls = "";
        if (null != type) {
            switch (type) {
                case "日期":
                    cls = "datefield";
                    break;
                case "日期时间":
                    cls = "datetimefield";
                    break;
                case "时间":
                    cls = "timefield";
                    break;
            }
        }
        return cls;
    }

    //获取子系统在线活动用户数
    public static int getActiveUserNumber(HttpServletRequest request, JdbcBase curbase) {
        int num = 0;
        // Only Tomcat's RequestFacade is handled. Its private "request" field gives the connector
        // Request, which leads to the session Manager, and any other request type returns 0.
        if (request instanceof RequestFacade) {
            try {
                Field requestField = request.getClass().getDeclaredField("request");
                requestField.setAccessible(true);
                Request req = (Request) requestField.get(request);
                Context context = req.getContext();
                Manager manager = context.getManager();
                //获取所有的session
                Session[] sessions = manager.findSessions();
                for (Session session : sessions) {
                    HttpSession sn = session.getSession();
                    Object o = sn.getAttribute("base");
                    // A session counts only when it has both "base" and "user" and its base has
                    // the same unit as curbase.
                    if (o != null && sn.getAttribute("user") != null) {
                        JdbcBase base = (JdbcBase) o;
                        if (base.getUnit().equals(curbase.getUnit())) {
                            num++;
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are printed, and the count reached so far is returned.
                e.printStackTrace();
            }
        }
        return num;

    }

    //获取子系统在线活动用户列表
    public static List<User> getActiveUsers(HttpServletRequest request, JdbcBase curbase) {
        // The same session filter as getActiveUserNumber is used, but each entry is the user held
        // by that session's base, not its "user" attribute.
        List<User> list = new ArrayList();
        if (request instanceof RequestFacade) {
            try {
                Field requestField = request.getClass().getDeclaredField("request");
                requestField.setAccessible(true);
                Request req = (Request) requestField.get(request);
                Context context = req.getContext();
                Manager manager = context.getManager();
                //获取所有的session
                Session[] sessions = manager.findSessions();
                for (Session session : sessions) {
                    HttpSession sn = session.getSession();
                    Object o = sn.getAttribute("base");
                    if (o != null && sn.getAttribute("user") != null) {
                        JdbcBase base = (JdbcBase) o;
                        if (base.getUnit().equals(curbase.getUnit())) {
                            list.add(base.getUser());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    //强制注销指定用户
    public static String logoutUser(JdbcBase base, HttpServletRequest request, String username) throws Exception {
        // Sessions are matched on their "user" attribute. The connection given here is used only
        // to write the log entry.
        if (request instanceof RequestFacade) {
            Field requestField = request.getClass().getDeclaredField("request");
            requestField.setAccessible(true);
            Request req = (Request) requestField.get(request);
            Context context = req.getContext();
            Manager manager = context.getManager();
            //获取所有的session
            Session[] sessions = manager.findSessions();
            for (Session session : sessions) {
                HttpSession sn = session.getSession();
                Object o = sn.getAttribute("user");
                if (o != null) {
                    User user = (User) o;
                    // An empty username matches every session that has a user, so all of them are
                    // logged out.
                    if (user.getName().equals(username) || username.isEmpty()) {
                        Object b = sn.getAttribute("base");
                        if (b != null) {
                            JdbcBase bs = (JdbcBase) b;
                            bs.clearAllCaches(request);  //清空所有缓存
                        }
                        sn.removeAttribute("base");
                        sn.removeAttribute("user");
                        sn.invalidate();
                        // Each logout gets its own log entry, and it is written through the
                        // caller's base, not the closed session's.
                        LogDao.add(base, "强制注销【" + user.getName() + "】", "维护");
                    }
                }
            }
            // "ok" is returned even when no session matched the name.
            return "ok";
        } else {
            return "未能完成操作，请重试！";
        }
    }

    //清空WebSvr缓存
    public static String clearWebSvrCaches(JdbcBase base, HttpServletRequest request) throws Exception {
        // A missing base or request gets the same retry message as logoutUser.
        if (base == null || request == null) {
            return "未能完成操作，请重试！";
        }
        Map<String, String> headers = new HashMap();
        Map<String, String> params = new HashMap();
        params.put("cmd", "clearCaches");
        String srcUrl = request.getRequestURL().toString();
        String[] urlParts = srcUrl.split("/");
        String[] hostParts = urlParts[2].split(":");
        String port = hostParts.length > 1 ? hostParts[1] : "";  //无端口则用默认端口
        String url = urlParts[0] + "//127.0.0.1" + (port.isEmpty() ? "" : (":" + port)) + "/" + urlParts[3] + "/WebSvr";
        try {
            JdbcWebRequest.getWebRequestResult(url, "GET", headers, params);    //第一次尝试
            return "ok";
        } catch (Exception ex) {
        }
        // The second attempt keeps the loopback host and only changes the port to 8080.
        port = "8080";
        url = urlParts[0] + "//127.0.0.1" + (port.isEmpty() ? "" : (":" + port)) + "/" + urlParts[3] + "/WebSvr";
        try {
            JdbcWebRequest.getWebRequestResult(url, "GET", headers, params);    //第二次尝试
            return "ok";
        } catch (Exception ex) {
        }
        // The last attempt uses the host and port from the request, and an exception from it
        // reaches the caller.
        url = urlParts[0] + "//" + urlParts[2] + "/" + urlParts[3] + "/WebSvr";
        JdbcWebRequest.getWebRequestResult(url, "GET", headers, params);    //最后尝试
        return "ok";
    }

    //获取私钥key
    public static String getRSAPrivateKey(JdbcBase base, String keyid) throws Exception {
        if (base == null || keyid == null) {
            return null;
        }
        // Keys are found by the id "rsa.private." followed by keyid, in the "rsakey" category.
        String searchid = "rsa.private." + keyid;
        List<Svn> svns = SvnDao.findAll(base, searchid, "rsakey");
        if (svns != null) {
            // Only the first record is used when several match.
            Svn svn = svns.get(0);
            String content = svn.getContent();
            //未加密的key
            if (content.startsWith("MIIE")) {
                return content;
            } else {   //已加密
                // Content without the "MIIE" prefix is passed to EncryUtil.decrypt before it is
                // returned.
                return EncryUtil.decrypt(svn.getContent());
            }
        } else {
            return null;
        }
    }

    //获取公钥key
    public static String getRSAPublicKey(JdbcBase base, String keyid) throws Exception {
        if (base == null || keyid == null) {
            return null;
        }
        // Public keys are looked up the same way under "rsa.public." and are returned as stored,
        // with no decryption step.
        String searchid = "rsa.public." + keyid;
        List<Svn> svns = SvnDao.findAll(base, searchid, "rsakey");
        if (svns != null) {
            Svn svn = svns.get(0);
            return svn.getContent();
        } else {
            return null;
        }
    }

}
