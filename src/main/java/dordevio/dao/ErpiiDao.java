/*
 * Reads production, sales and customer data from an external ERP database and returns it as
 * hand-built JSON strings, or in one case writes it to a file. `init` must run first: it stores
 * the shared `JdbcBase` and reads the ERP database id into `dbid`, which every query method uses
 * to look up its `Outdb`. Each reader follows the same path. It checks a named permission where
 * one is required, then builds SQL with optional `?` filters and opens a connection. It copies
 * each row into a map keyed by column label and appends one JSON fragment per row whose key column
 * is non-empty. `getNextPlanNum` and `setPlanNum` read and write the `f37` value of task bills.
 */
package dordevio.dao;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import dordevio.db.JdbcBase;
import dordevio.db.Outdb;
import dordevio.oa.User;
import dordevio.tool.RegExp;

/**
 * Every member is static, so the `base` and `dbid` set by `init` are shared by all callers.
 */
public class ErpiiDao {

    /**
     * The device queries write their table names inline instead of using `Device_table`,
     * `DeviceMX_table` and `DeviceCost_table`, so editing those constants does not change them.
     */
    private static final String TaskBill_table = "t10001_C0246", TaskBillMx_table = "t10001_C0246_d02", Parts_table = "t10001_C0067", PartsMx_table = "t10001_C0067_d01",
            Buyers_table = "t10001_C0265", SaleBill_table = "t10001_c0166",
            MESPlan_table = "t10001_C0087", MESPlanMX_table = "t10001_C0087_d01",
            SaleOut_table = "t10001_C0189",
            Device_table = "t10001_C0088", DeviceMX_table = "t10001_C0088_d01",
            DeviceCost_table = "t10001_C0002";
    /**
     * Stays empty until `init` succeeds. After that it holds the trimmed value of the
     * `<unit>.erpiiid` property and is passed to `OutdbDao.findById` on every call.
     */
    private static String dbid = "";
    /**
     * Used for permission checks, for finding the `Outdb`, and for deciding in each `finally`
     * whether the connection is closed.
     */
    private static JdbcBase base = null;

    /**
     * Loads the properties file named by `base.getUnitPropfilename()` from the classpath. Any
     * failure is rethrown as `ExceptionInInitializerError`, for example a missing file (null
     * stream) or a missing key (`trim` on null).
     */
    static public void init(JdbcBase base) {
        try {
            // `base` is assigned before the file is read, so after a failed load it is already
            // replaced while `dbid` keeps its previous value.
            ErpiiDao.base = base;
            InputStream in = ErpiiDao.class.getClassLoader().getResourceAsStream(base.getUnitPropfilename());
            Properties prop = new Properties();
            prop.load(in);

            // For a unit `u` the key looked up is `u.erpiiid`.
            dbid = prop.getProperty(base.getUnit() + ".erpiiid").trim();
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Returns a JSON array of `{"设备":name,"产能":number}`, one entry per value of `a.f2`. Without
     * the `开工率` permission, or when the query yields no result set, it returns `[]`.
     */
    public static String getDeviceInfos(User user) throws Exception {
        if (!user.havePermit(base, "开工率", myString.authorityQueryName())) {
            return "[]";
        }
        // The LEFT JOIN keeps devices that have no detail rows, and `ifnull(max(b.f5),0)` turns
        // their missing value into 0.
        String sql = " SELECT a.f2 as 设备, "
                + " ifnull(max(b.f5),0) as 产能 "
                + " FROM t10001_C0088 a "
                + " LEFT JOIN t10001_C0088_d01 b "
                + " ON a.latoid=b.formid "
                + " where (a.f5 is null or a.f5<>1) "
                + " and (a.f7 is null or a.f7<>1) "
                + " group by a.f2 ;";

        Outdb outdb = OutdbDao.findById(base, dbid);
        Object[] params = new Object[]{};

        String data = "";

        // The queries run on a connection of the ERP database (outdb), not the unit's own. It is
        // closed in finally only for the MySQL pool. In every other mode it is left open after the call.
        Connection conn = outdb.getConnection(false);
        try {
            // A null result set is treated as "no rows" and gives the same `[]` as a denied
            // permission.
            ResultSet rs = outdb.QueryRS(conn, sql, params, -1);
            if (rs == null) {
                return "[]";
            }

            ResultSetMetaData md = rs.getMetaData();
            int columnCount = md.getColumnCount();

            // Each row is keyed by column label, so the lookups below depend on the Chinese
            // aliases in the SELECT; renaming an alias means renaming its `get` key too.
            while (rs.next()) {
                Map rowData = new HashMap();  //rowData用来存放每条数据
                for (int i = 1; i <= columnCount; i++) {
                    rowData.put(md.getColumnLabel(i), rs.getObject(i));
                }
                Object o = rowData.get("设备");
                // Rows with a null or empty device are skipped. Commas are added only between
                // items already written, so rows `A`, empty, `B` produce `[{A},{B}]`.
                if (o == null || o.toString().isEmpty()) {
                    continue;
                }
                if (!"".equals(data)) {
                    data += ",";
                }
                data += "{";
                data += "\"设备\":\"" + o.toString() + "\",";
                o = rowData.get("产能");
                // The value is written unquoted, so it appears as a JSON number; a null becomes 0.
                data += "\"产能\":" + (o == null ? "0" : o.toString()) + "";
                data += "}";
            }

        } finally {
            if (base.isMysqlPool() && conn != null) {
                conn.close();
            }
        }
        return "[" + data + "]";
    }

    /**
     * Sums `a.f7` per device over rows where it is positive, sorted ascending by that sum. There
     * is no permission check. An empty `device` means all devices.
     */
    public static String getDevicesCost(String device, String startdate) throws Exception {
        String sql = " SELECT a.f3 as 设备, "
                + " ifnull(sum(a.f7),0) as 完成工时 "
                + " FROM t10001_C0002 a "
                + " where a.f7>0 ";

        List<Object> paramList = new ArrayList<>();
        // Placeholders are appended in the same order as `paramList`: `device="D1"` with a start
        // value `s` gives the params `[D1, s]`.
        if (!"".equals(device)) {
            sql += " and a.f3 = ? ";
            paramList.add(device);
        }
        // Only null skips the date bound; an empty string still adds `a.f8>=''`.
        if (null != startdate) {
            sql += " and a.f8>=? ";
            paramList.add(startdate);
        }
        // The ORDER BY uses the `完成工时` alias of the summed column.
        sql += " group by a.f3 "
                + " order by 完成工时;";

        Outdb outdb = OutdbDao.findById(base, dbid);
        Object[] params = paramList.toArray();

        String data = "";

        Connection conn = outdb.getConnection(false);
        try {
            ResultSet rs = outdb.QueryRS(conn, sql, params, -1);
            if (rs == null) {
                return "[]";
            }

            ResultSetMetaData md = rs.getMetaData();
            int columnCount = md.getColumnCount();

            while (rs.next()) {
                Map rowData = new HashMap();  // rowData用来存放每条数据
                for (int i = 1; i <= columnCount; i++) {
                    rowData.put(md.getColumnLabel(i), rs.getObject(i));
                }
                Object o = rowData.get("设备");
                if (o == null || o.toString().isEmpty()) {
                    continue;
                }
                if (!"".equals(data)) {
                    data += ",";
                }
                data += "{";
                data += "\"设备\":\"" + o.toString() + "\",";
                o = rowData.get("完成工时");
                // Written unquoted as a JSON number, with 0 for null.
                data += "\"完成工时\":" + (o == null ? "0" : o.toString()) + "";
                data += "}";
            }

        } finally {
            if (base.isMysqlPool() && conn != null) {
                conn.close();
            }
        }
        return "[" + data + "]";
    }

    /**
     * Returns monthly totals of `he_tong_zong_jin_e` for rows with `shen_he=1`, keyed by
     * `DATE_FORMAT(..., '%Y-%m')`, which yields values like `yyyy-MM`. On denial or a null result
     * set it returns an object `{"msg":...}` rather than an array, so callers must accept both
     * shapes.
     */
    public static String getSaleGain(User user) throws Exception {
        if (!user.havePermit(base, "业绩图表", myString.authorityQueryName())) {
            return "{\"msg\":\"No data!\"}";
        }

        String sql = " SELECT DATE_FORMAT(a.dan_ju_ri_qi, '%Y-%m') as 年月,"
                + "sum(a.he_tong_zong_jin_e) as 合同总金额 "
                + " FROM " + SaleBill_table + " a "
                + " where a.shen_he=1 ";
        // The GROUP BY repeats the SELECT's `DATE_FORMAT` expression so that each output row is
        // one month.
        sql += " group by DATE_FORMAT(a.dan_ju_ri_qi, '%Y-%m') ;";

        Outdb outdb = OutdbDao.findById(base, dbid);
        Object[] params = new Object[]{};

        String data = "";

        Connection conn = outdb.getConnection(false);
        try {
            ResultSet rs = outdb.QueryRS(conn, sql, params, -1);
            if (rs == null) {
                return "{\"msg\":\"No data!\"}";
            }

            ResultSetMetaData md = rs.getMetaData();
            int columnCount = md.getColumnCount();

            while (rs.next()) {
                Map rowData = new HashMap();  // rowData用来存放每条数据
                for (int i = 1; i <= columnCount; i++) {
                    rowData.put(md.getColumnLabel(i), rs.getObject(i));
                }
                Object o = rowData.get("年月");
                if (o == null || o.toString().isEmpty()) {
                    continue;
                }
                if (!"".equals(data)) {
                    data += ",";
                }
                data += "{";
                data += "\"年月\":\"" + o.toString() + "\",";
                o = rowData.get("合同总金额");
                // The amount is emitted as a quoted string under the key `金额`, not the SQL alias.
                // A null sum becomes "0".
                data += "\"金额\":\"" + (o == null ? "0" : o.toString()) + "\"";
                data += "}";
            }

        } finally {
            if (base.isMysqlPool() && conn != null) {
                conn.close();
            }
        }
        return "[" + data + "]";
    }

    /**
     * Same monthly shape and output keys as `getSaleGain`, but sums `jin_e_he_ji` from
     * `SaleOut_table`, counting only rows whose `ru_ku_lei_xing` is exactly `'销售出库单'`.
     */
    public static String getSaleOut(User user) throws Exception {
        if (!user.havePermit(base, "业绩图表", myString.authorityQueryName())) {
            return "{\"msg\":\"No data!\"}";
        }

        String sql = " SELECT DATE_FORMAT(a.dan_ju_ri_qi, '%Y-%m') as 年月,"
                + "sum(a.jin_e_he_ji) as 金额合计 "
                + " FROM " + SaleOut_table + " a "
                + " where a.shen_he=1 "
                + "and a.ru_ku_lei_xing='销售出库单' ";
        sql += " group by DATE_FORMAT(a.dan_ju_ri_qi, '%Y-%m') ;";

        Outdb outdb = OutdbDao.findById(base, dbid);
        Object[] params = new Object[]{};

        String data = "";

        Connection conn = outdb.getConnection(false);
        try {
            ResultSet rs = outdb.QueryRS(conn, sql, params, -1);
            if (rs == null) {
                return "{\"msg\":\"No data!\"}";
            }

            ResultSetMetaData md = rs.getMetaData();
            int columnCount = md.getColumnCount();

            while (rs.next()) {
                Map rowData = new HashMap();  // rowData用来存放每条数据
                for (int i = 1; i <= columnCount; i++) {
                    rowData.put(md.getColumnLabel(i), rs.getObject(i));
                }
                Object o = rowData.get("年月");
                if (o == null || o.toString().isEmpty()) {
                    continue;
                }
                if (!"".equals(data)) {
                    data += ",";
                }
                data += "{";
                data += "\"年月\":\"" + o.toString() + "\",";
                o = rowData.get("金额合计");
                // Uses the same `金额` key as `getSaleGain`, so both results have identical item
                // fields.
                data += "\"金额\":\"" + (o == null ? "0" : o.toString()) + "\"";
                data += "}";
            }

        } finally {
            if (base.isMysqlPool() && conn != null) {
                conn.close();
            }
        }
        return "[" + data + "]";
    }

    /**
     * Writes `{"data":[...]}` as UTF-8 to `filename` and returns "ok". The first query adds one
     * top-level item per sale order, with `parent` "0". The second adds one item per part, linked
     * by `parent` to its order or to its parent part. Both queries run on the same connection.
     * `buyer` and `saleBill` must be non-null, since the second query calls `isEmpty` on them.
     */
    public static String getBillParts(String buyer, String saleBill, String filename) throws Exception {
        String sql = "SELECT a.xiao_shou_ding_dan as 销售订单,"
                + "a.ke_hu_ming_cheng as 客户名称,"
                + "a.ri_qi as 开始日期,"
                + "min(c.f1) as 交货日期,"
                + "ifnull(sum(b.shu_liang),0) as 明细数量,"
                + "ifnull(sum(b.f5),0) as 完工入库数量, "
                + "ifnull(sum(b.f9),0) as 直接外采入库数量, "
                + "ifnull(sum(b.f24),0) as 生产出库数量 "
                + " FROM " + Parts_table + " a "
                + "LEFT JOIN " + PartsMx_table + " b "
                + "ON a.latoid=b.formid "
                + "LEFT JOIN " + SaleBill_table + " c "
                + "ON a.xiao_shou_ding_dan=c.dan_ju_bian_hao "
                + " where a.shen_he=1 "
                + "and (c.f8 is null or c.f8<>'关闭') ";

        List<Object> paramList = new ArrayList<>();
        if (!"".equals(buyer)) {
            sql += " and a.ke_hu_ming_cheng like ? ";
            // Customer matching is a substring LIKE: `buyer="AB"` binds `%AB%`.
            paramList.add("%" + buyer + "%");

        }
        if (!"".equals(saleBill)) {
            sql += " and a.xiao_shou_ding_dan=? ";
            paramList.add(saleBill);
        }
        // One row per customer, order and `ri_qi` combination; the detail quantities are summed
        // across it.
        sql += " group by a.ke_hu_ming_cheng,a.xiao_shou_ding_dan,a.ri_qi ;";
        Outdb outdb = OutdbDao.findById(base, dbid);
        Object[] params = paramList.toArray();
        Connection conn = outdb.getConnection(false);
        try {
            ResultSet rs = outdb.QueryRS(conn, sql, params, -1);
            if (rs == null) {
                return "{\"msg\":\"No data!\"}";
            }
            // `ct` counts order items already written and is used only to place commas between
            // them.
            int ct = 0;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            // The file is opened only after the first result set is known to be non-null, so a
            // null first result returns the message without creating or truncating the file.
            FileOutputStream fos = new FileOutputStream(filename);
            OutputStreamWriter fw = new OutputStreamWriter(fos, "UTF-8");
            fw.write("{");
            fw.write("\"data\": [");

            ResultSetMetaData md = rs.getMetaData();
            int columnCount = md.getColumnCount();

            while (rs.next()) {
                Map rowData = new HashMap();  // rowData用来存放每条数据
                for (int i = 1; i <= columnCount; i++) {
                    rowData.put(md.getColumnLabel(i), rs.getObject(i));
                }
                Object o = rowData.get("销售订单");
                String salenum = o == null ? "" : o.toString();
                if (salenum.isEmpty()) {
                    continue;
                }
                if (ct > 0) {
                    fw.write(",");
                }
                // Order progress is (`完工入库数量` + `直接外采入库数量` + `生产出库数量`) / `明细数量`. Example: 4+2+1
                // over 10 gives 0.7. When the detail sum is 0 or less, progress stays 0 instead of
                // dividing by zero.
                float pg = 0f;
                o = rowData.get("明细数量");
                float mx = o == null ? 0f : Float.parseFloat(o.toString());
                if (mx > 0) {
                    o = rowData.get("完工入库数量");
                    pg = o == null ? 0f : Float.parseFloat(o.toString());

                    o = rowData.get("直接外采入库数量");
                    pg += o == null ? 0f : Float.parseFloat(o.toString());

                    o = rowData.get("生产出库数量");
                    pg += o == null ? 0f : Float.parseFloat(o.toString());

                    pg = pg / mx;
                }

                // 计算日期间的天数
                Object oo = rowData.get("开始日期");
                // Both dates are parsed as `yyyy-MM-dd`. A null date is parsed as "", which makes
                // `SimpleDateFormat.parse` throw `ParseException` and ends the export.
                Date date1 = formatter.parse(oo == null ? "" : oo.toString());
                o = rowData.get("交货日期");

                Date date2 = formatter.parse(o == null ? "" : o.toString());
                // Whole days are computed as the millisecond difference divided by 86,400,000,
                // truncated toward zero. A start on day 1 and delivery on day 11 of a month give
                // 10; delivery before start gives a negative value.
                long days = (date2.getTime() - date1.getTime()) / (24 * 60 * 60 * 1000);

                fw.write("{");
                fw.write("\"id\":\"" + salenum + "\",");
                // The raw date text gets ` 00:00:00` appended to form the start timestamp.
                fw.write("\"start_date\": \"" + (oo == null ? "" : oo.toString()) + " 00:00:00\",");
                fw.write("\"duration\": " + days + ",");
                fw.write("\"text\":\"" + salenum + "\",");
                fw.write("\"progress\":" + pg + ",");
                fw.write("\"sortorder\": 20,");
                fw.write("\"parent\":\"0\",");
                // Order items start expanded only when a single sale order was requested.
                fw.write("\"open\": " + ("".equals(saleBill) ? "false" : "true"));
                fw.write("}");
                ct++;
            }

            // Second query: one row per part of the matching orders. Parts are joined by
            // `zhui_zong_hao` to the plan and task-bill detail tables, and their quantities and
            // plan dates are aggregated.
            sql = "SELECT b.tu_hao as 图号,"
                    + "b.f14 as 产品名称,"
                    + "b.f13 as 产品编号,"
                    + "b.f16 as 上级编号,"
                    + "a.xiao_shou_ding_dan as 销售订单,"
                    + "ifnull(sum(e.fu_zhu_shu_liang),0) as 明细数量,"
                    + "ifnull(sum(e.f10),0) as 完工入库数量,"
                    + "min(f.xia_da_ri_qi) as 计划下达日期,"
                    + "max(e.f15) as 计划完工日期,"
                    + "max(f.yao_qiu_wan_gong_ri_qi) as 派工完工日期 "
                    + " FROM " + Parts_table + " a "
                    + " LEFT JOIN " + PartsMx_table + " b "
                    + " ON a.latoid=b.formid "
                    + " LEFT JOIN " + MESPlanMX_table + " c "
                    + " ON b.zhui_zong_hao=c.f2 "
                    + " LEFT JOIN " + MESPlan_table + " d "
                    + " ON d.latoid=c.formid "
                    + " LEFT JOIN " + TaskBillMx_table + " e "
                    + " ON b.zhui_zong_hao=e.zhui_zong_hao "
                    + " LEFT JOIN " + TaskBill_table + " f "
                    + " ON f.latoid=e.formid "
                    + " where a.shen_he=1 "
                    + "and a.xiao_shou_ding_dan is not null ";
            // The filters are rebuilt with the same order and the same LIKE pattern as the first
            // query.
            paramList = new ArrayList<>();
            if (!buyer.isEmpty()) {
                sql += " and a.ke_hu_ming_cheng like ? ";
                paramList.add("%" + buyer + "%");
            }
            if (!saleBill.isEmpty()) {
                sql += " and a.xiao_shou_ding_dan=? ";
                paramList.add(saleBill);
            }
            sql += " group by b.tu_hao,b.f14,b.f13,b.f16,a.xiao_shou_ding_dan ;";
            params = paramList.toArray();
            // Reuses the open connection; it is released only in the `finally` below.
            rs = outdb.QueryRS(conn, sql, params, -1);
            if (rs == null) {
                fw.flush();
                return "{\"msg\":\"No data!\"}";
            }

            md = rs.getMetaData();
            columnCount = md.getColumnCount();

            while (rs.next()) {
                Map rowData = new HashMap();  // rowData用来存放每条数据
                for (int i = 1; i <= columnCount; i++) {
                    rowData.put(md.getColumnLabel(i), rs.getObject(i));
                }
                Object o = rowData.get("产品编号");
                String pnum = o == null ? "" : o.toString();
                if (pnum.isEmpty()) {
                    continue;
                }
                // Part progress uses only `完工入库数量` / `明细数量`: 3 of 12 gives 0.25. A zero detail
                // quantity or a null completed quantity leaves it 0.
                float pg = 0f;
                o = rowData.get("明细数量");
                float mx = o == null ? 0f : Float.parseFloat(o.toString());
                if (mx > 0) {
                    o = rowData.get("完工入库数量");
                    if (o != null) {
                        pg = Float.parseFloat(o.toString()) / mx;
                    }
                }

                // A part counts as planned only when `计划下达日期` is present. Its end date is `计划完工日期`
                // if present, otherwise `派工完工日期`, otherwise the start date itself, which gives a
                // duration of 0.
                boolean isplan = false;
                // 计算日期间的天数
                long days = 0;
                o = rowData.get("计划下达日期");
                String creatdate = o == null ? "" : o.toString();
                if (null != o) {
                    Date date1 = formatter.parse(creatdate);
                    o = rowData.get("计划完工日期");

                    Date date2;
                    if (null == o) {
                        if (null != rowData.get("派工完工日期")) {
                            date2 = formatter.parse(rowData.get("派工完工日期").toString());
                        } else {
                            date2 = date1;
                        }
                    } else {
                        date2 = formatter.parse(o.toString());
                    }

                    days = (date2.getTime() - date1.getTime()) / (24 * 60 * 60 * 1000);
                    isplan = true;

                }

                // Part items are written with a leading comma because they always follow the order
                // items in the same array.
                fw.write(",{");
                o = rowData.get("销售订单");
                String salenum = o == null ? "" : o.toString();
                // The id is the order number followed by the part number: order "S1" and part "P7"
                // give "S1P7".
                fw.write("\"id\":\"" + salenum + pnum + "\",");

                if (!isplan) {
                    // Unplanned parts get `unscheduled` instead of `start_date` and `duration`.
                    fw.write("\"unscheduled\":true,");
                } else {
                    fw.write("\"start_date\": \"" + creatdate + " 00:00:00\",");
                    fw.write("\"duration\": " + days + ",");
                }

                o = rowData.get("产品名称");
                fw.write("\"text\":\"" + (o == null ? "" : o.toString()) + "\",");
                fw.write("\"progress\":" + pg + ",");
                fw.write("\"sortorder\": 20,");
                o = rowData.get("上级编号");
                String ppnum = o == null ? "" : o.toString();
                // With a `上级编号` of "P3", the parent is "S1P3", which matches the id of part P3 in
                // the same order. Without one, the parent is the order item "S1".
                if (ppnum.length() > 0) {
                    fw.write("\"parent\":\"" + salenum + ppnum + "\",");
                } else {
                    fw.write("\"parent\":\"" + salenum + "\",");
                }

                fw.write("\"open\": true");
                fw.write("}");

            }
            fw.write("]");
            fw.write("}");
            fw.flush();
        } finally {
            if (base.isMysqlPool() && conn != null) {
                conn.close();
            }
        }
        // "ok" is returned only after the closing brackets are written and flushed.
        return "ok";
    }

    /**
     * Returns `{"msg":"ok","buyers":[...]}` holding customer names sorted by name. A denied `项目看板`
     * permission and a null result set both return the same shape with an empty list.
     */
    public static String getBuyers(User user) throws Exception {
        if (!user.havePermit(base, "项目看板", myString.authorityQueryName())) {
            return "{\"msg\":\"ok\",\"buyers\":[]}";
        }
        String sql = "SELECT ke_hu_ming_cheng as 客户名称,ke_hu_bian_ma as 客户编码 "
                + " FROM " + Buyers_table + " "
                + " order by ke_hu_ming_cheng asc;";

        Outdb outdb = OutdbDao.findById(base, dbid);
        Object[] params = new Object[]{};

        String data = "";

        Connection conn = outdb.getConnection(false);
        try {
            ResultSet rs = outdb.QueryRS(conn, sql, params, -1);
            if (rs == null) {
                return "{\"msg\":\"ok\",\"buyers\":[]}";
            }

            ResultSetMetaData md = rs.getMetaData();
            int columnCount = md.getColumnCount();

            while (rs.next()) {
                Map rowData = new HashMap();  // rowData用来存放每条数据
                for (int i = 1; i <= columnCount; i++) {
                    rowData.put(md.getColumnLabel(i), rs.getObject(i));
                }
                Object o = rowData.get("客户名称");
                if (o == null || o.toString().isEmpty()) {
                    continue;
                }
                if (!"".equals(data)) {
                    data += ",";
                }
                // Each name is emitted as a bare JSON string, so the array holds strings rather
                // than objects.
                data += "\"" + o.toString() + "\"";
            }

        } finally {
            if (base.isMysqlPool() && conn != null) {
                conn.close();
            }
        }
        return "{\"msg\":\"ok\",\"buyers\":[" + data + "]}";
    }

    /**
     * Lists the numbers of approved sale bills (`shen_he=1`) whose `guan_bi` is null or not 1,
     * optionally filtered by customer substring and sorted by number. `buyer` must be non-null
     * because `isEmpty` is called on it.
     */
    public static String getUnclosedSaleBills(User user, String buyer) throws Exception {
        if (!user.havePermit(base, "项目看板", myString.authorityQueryName())) {
            return "{\"msg\":\"ok\",\"sales\":[]}";
        }
        String sql = "SELECT dan_ju_bian_hao as 单据编号,ke_hu as 客户名称 "
                + " FROM " + SaleBill_table + " "
                + " where shen_he=1 "
                + "and (guan_bi is null or guan_bi<>1) ";
        List<Object> paramList = new ArrayList<>();
        if (!buyer.isEmpty()) {
            sql += " and ke_hu like ? ";
            paramList.add("%" + buyer + "%");
        }
        sql += " order by dan_ju_bian_hao asc;";

        Outdb outdb = OutdbDao.findById(base, dbid);
        Object[] params = paramList.toArray();

        String data = "";

        Connection conn = outdb.getConnection(false);
        try {
            ResultSet rs = outdb.QueryRS(conn, sql, params, -1);
            if (rs == null) {
                return "{\"msg\":\"ok\",\"sales\":[]}";
            }
            ResultSetMetaData md = rs.getMetaData();
            int columnCount = md.getColumnCount();

            while (rs.next()) {
                Map rowData = new HashMap();  // rowData用来存放每条数据
                for (int i = 1; i <= columnCount; i++) {
                    rowData.put(md.getColumnLabel(i), rs.getObject(i));
                }
                Object o = rowData.get("单据编号");
                if (o == null || o.toString().isEmpty()) {
                    continue;
                }
                if (!"".equals(data)) {
                    data += ",";
                }
                data += "\"" + o.toString() + "\"";
            }

        } finally {
            if (base.isMysqlPool() && conn != null) {
                conn.close();
            }
        }
        return "{\"msg\":\"ok\",\"sales\":[" + data + "]}";
    }

    /**
     * Lists task bills with `f39` null or 0, `f37` above 0 and `shen_he=1`, ordered by `f15` then
     * `f37`, wrapped as `{"msg":"ok","tasks":[...]}`. Without the `作业看板` permission, or on a null
     * result set, it returns `{"msg":"No data!"}`.
     */
    public static String getUndoTasks(User user, String device, String limit) throws Exception {
        if (!user.havePermit(base, "作业看板", myString.authorityQueryName())) {
            return "{\"msg\":\"No data!\"}";
        }
        String sql = "SELECT a.bian_hao as 单据编号,"
                + "a.f29 as 预计完工日期,"
                + "a.f42 as 最迟交货期,"
                + "a.f37 as 排产序号,"
                + "a.f31 as 总工时定额,"
                + "if(a.f42<a.f29,1,0) as 是否超期,"
                + "b.f11 as 销售订单,"
                + "b.tu_hao as 图号,"
                + "b.zhui_zong_hao as 追踪号,"
                + "b.f13 as 产品名称,"
                + "b.fu_zhu_shu_liang as 辅助数量,"
                + "a.f15 as 设备 "
                + " FROM " + TaskBill_table + " a "
                + " LEFT JOIN " + TaskBillMx_table + " b "
                + " ON a.latoid=b.formid "
                + " where (a.f39 is null or a.f39=0) "
                + "and a.f37>0 "
                + "and a.shen_he=1 ";
        List<Object> paramList = new ArrayList<>();
        // `"未排产"` selects rows with no device (null or empty `f15`). An empty string applies no
        // device filter. Any other value must match `f15` exactly.
        if ("未排产".equals(device)) {
            sql += " and (a.f15 is null or a.f15='') ";
        } else if (!device.isEmpty()) {
            sql += " and a.f15=? ";
            paramList.add(device);
        }
        if (null != limit && !limit.equals("")) {
            // The limit is parsed with `Integer.parseInt` before being concatenated, so only an
            // integer reaches the SQL. Text such as "ten" throws `NumberFormatException` before
            // any connection is opened.
            sql += " order by a.f15,a.f37 asc limit " + Integer.parseInt(limit.trim()) + ";";
        } else {
            sql += " order by a.f15,a.f37 asc;";
        }

        Outdb outdb = OutdbDao.findById(base, dbid);
        Object[] params = paramList.toArray();

        String data = "";

        Connection conn = outdb.getConnection(false);
        try {
            ResultSet rs = outdb.QueryRS(conn, sql, params, -1);
            if (rs == null) {
                return "{\"msg\":\"No data!\"}";
            }

            ResultSetMetaData md = rs.getMetaData();
            int columnCount = md.getColumnCount();

            while (rs.next()) {
                Map rowData = new HashMap();  // rowData用来存放每条数据
                for (int i = 1; i <= columnCount; i++) {
                    rowData.put(md.getColumnLabel(i), rs.getObject(i));
                }
                Object o = rowData.get("单据编号");
                if (o == null || o.toString().isEmpty()) {
                    continue;
                }
                if (!"".equals(data)) {
                    data += ",";
                }
                data += "{";
                data += "\"单据编号\":\"" + o.toString() + "\",";
                o = rowData.get("预计完工日期");
                data += "\"预计完工日期\":\"" + (o == null ? "" : o.toString()) + "\",";
                o = rowData.get("最迟交货期");
                data += "\"最迟交货期\":\"" + (o == null ? "" : o.toString()) + "\",";
                o = rowData.get("排产序号");
                data += "\"排产序号\":\"" + (o == null ? "" : o.toString()) + "\",";
                o = rowData.get("总工时定额");
                data += "\"总工时定额\":\"" + (o == null ? "" : o.toString()) + "\",";
                o = rowData.get("是否超期");
                data += "\"是否超期\":\"" + (o == null ? "" : o.toString()) + "\",";
                o = rowData.get("设备");
                // A null device is shown as `未排产`, the same value the device filter accepts. An
                // empty-string device stays empty.
                data += "\"设备\":\"" + (o == null ? "未排产" : o.toString()) + "\",";
                o = rowData.get("销售订单");
                data += "\"销售订单\":\"" + (o == null ? "" : o.toString()) + "\",";
                o = rowData.get("图号");
                // Only `图号` and `产品名称` go through `RegExp.EscapeJson`; the other values are
                // inserted as they are.
                data += "\"图号\":\"" + (o == null ? "" : RegExp.EscapeJson(o.toString())) + "\",";
                o = rowData.get("追踪号");
                data += "\"追踪号\":\"" + (o == null ? "" : o.toString()) + "\",";
                o = rowData.get("辅助数量");
                data += "\"辅助数量\":\"" + (o == null ? "" : o.toString()) + "\",";
                o = rowData.get("产品名称");
                data += "\"产品名称\":\"" + (o == null ? "" : RegExp.EscapeJson(o.toString())) + "\"";
                data += "}";
            }

        } finally {
            if (base.isMysqlPool() && conn != null) {
                conn.close();
            }
        }
        return "{\"msg\":\"ok\",\"tasks\":[" + data + "]}";
    }

    /**
     * Returns the distinct devices among the same open tasks that `getUndoTasks` selects. With
     * `"未排产"` it returns a fixed single entry without querying. An empty `device` lists all
     * devices under `devices`; any other value returns under `workers` either that one device or
     * an empty list.
     */
    public static String getUndoDevs(User user, String device) throws Exception {
        if (!user.havePermit(base, "作业看板", myString.authorityQueryName())) {
            return "{\"msg\":\"No data!\"}";
        }
        String sql = "SELECT distinct(f15) as 设备 "
                + " FROM " + TaskBill_table + " "
                + " where (f39 is null or f39=0) "
                + "and f37>0 "
                + "and shen_he=1 ";
        List<Object> paramList = new ArrayList<>();
        if ("未排产".equals(device)) {
            // This early return happens before `OutdbDao.findById` and before a connection is
            // taken.
            return "{\"msg\":\"ok\",\"workers\":[{\"设备\":\"未排产\"}]}";
        } else if (!device.isEmpty()) {
            sql += " and f15=? ";
            paramList.add(device);
        }
        sql += " order by f15,f37 asc;";

        Outdb outdb = OutdbDao.findById(base, dbid);
        Object[] params = paramList.toArray();

        Connection conn = outdb.getConnection(false);
        try {
            ResultSet rs = outdb.QueryRS(conn, sql, params, -1);
            if (rs == null) {
                return "{\"msg\":\"No data!\"}";
            }
            String data = "";

            ResultSetMetaData md = rs.getMetaData();
            int columnCount = md.getColumnCount();

            while (rs.next()) {
                Map rowData = new HashMap();  // rowData用来存放每条数据
                for (int i = 1; i <= columnCount; i++) {
                    rowData.put(md.getColumnLabel(i), rs.getObject(i));
                }
                Object o = rowData.get("设备");
                // Null or empty device values are dropped, so unscheduled tasks never appear in
                // the list.
                if (o == null || o.toString().isEmpty()) {
                    continue;
                }
                if (!"".equals(data)) {
                    data += ",";
                }
                data += "{";
                data += "\"设备\":\"" + o.toString() + "\"";
                data += "}";
            }
            // The array key depends on whether a device was given, even though the item shape is
            // the same in both cases.
            if (device.equals("")) {
                return "{\"msg\":\"ok\",\"devices\":[" + data + "]}";
            } else {
                return "{\"msg\":\"ok\",\"workers\":[" + data + "]}";
            }
        } finally {
            if (base.isMysqlPool() && conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Finds the smallest `f37` strictly greater than `tNum` for device `dev` and returns
     * `{"排产序号":"x"}`, or "" if there is none. Example: values 1, 3 and 7 with `tNum` 3 give 7.
     * `tNum` is concatenated as Float text, so 3 becomes `3.0 < f37`.
     */
    public static String getNextPlanNum(String dev, float tNum) throws Exception {
        String sql = "SELECT MIN(f37) as 排产序号 "
                + " FROM " + TaskBill_table + " "
                + " where f15=? "
                + "and " + tNum + " < f37 "
                + "order by f15,f37 asc;";

        Outdb outdb = OutdbDao.findById(base, dbid);
        Object[] params = new Object[]{dev};

        String data = "";

        Connection conn = outdb.getConnection(false);
        try {
            ResultSet rs = outdb.QueryRS(conn, sql, params, -1);
            if (rs == null) {
                return "{\"msg\":\"No data!\"}";
            }

            ResultSetMetaData md = rs.getMetaData();
            int columnCount = md.getColumnCount();

            // An aggregate without GROUP BY returns exactly one row, so `if` is enough. When no
            // row qualifies, `MIN` is NULL and the method returns "".
            if (rs.next()) {
                Map rowData = new HashMap();  // rowData用来存放每条数据
                for (int i = 1; i <= columnCount; i++) {
                    rowData.put(md.getColumnLabel(i), rs.getObject(i));
                }
                Object o = rowData.get("排产序号");
                if (o == null || o.toString().isEmpty()) {
                    return "";
                }
                data += "{";
                data += "\"排产序号\":\"" + o.toString() + "\"";
                data += "}";
            }

        } finally {
            if (base.isMysqlPool() && conn != null) {
                conn.close();
            }
        }

        // If `rs.next()` were false, `data` would still be empty and the result "".
        return "" + data + "";
    }

    /**
     * Sets `f37` of the task bill whose `bian_hao` equals `plan` to `tNum`, written as Float text,
     * so 2.5 gives `f37=2.5`. It goes through `outdb.update` rather than a connection taken here,
     * and returns "ok" without checking how many rows changed.
     */
    public static String setPlanNum(String plan, float tNum) throws Exception {
        String sql = "update " + TaskBill_table + " "
                + " set f37=" + tNum + " "
                + "where bian_hao=?;";

        Outdb outdb = OutdbDao.findById(base, dbid);
        Object[] params = new Object[]{plan};

        outdb.update(sql, params);

        return "ok";
    }
}
