/*
 * Integration tests of the queryReport boards and the chart page, run against a separate MySQL
 * database built from stubs/erpii.sql and registered as an outer database of the test unit. Setup
 * reads the unit's properties for its erpiiid key, recreates that database, and runs both stub
 * scripts with their connection details rewritten for this environment. Teardown deletes the outdb
 * row and drops the database. Tests run in @Order sequence: replies before and after the board
 * permissions are granted, then date ranges and the project board file, then sales lines,
 * including ones read through view 1002, which a finally block restores.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/** The chart panel and the boards of queryReport, read from the ERP stand-in (stubs/erpii.sql) as the unit's outer database erpiiid. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChartsIT {

    /**
     * Derived from TestApp.DB so the ERP database sits beside the unit database and is dropped by
     * the same name in setup and teardown.
     */
    private static final String ERP = TestApp.DB + "erp";
    /**
     * Outer-database id read from the unit properties; it replaces the '6' literals in the unit
     * script, is sent as outdbid when view 1002 is edited, and selects the outdb row deleted after
     * all tests.
     */
    private static String erpiiid;

    @BeforeAll
    static void erpStandIn() throws Exception {
        // The unit must exist first, because its properties file under WEB-INF/classes is read
        // next.
        TestApp.setupUnit();
        Properties unit = new Properties();
        try (Reader r = Files.newBufferedReader(TestApp.webapp().resolve("WEB-INF/classes/" + TestApp.UNIT + ".db.properties"))) {
            unit.load(r);
        }
        erpiiid = unit.getProperty(TestApp.UNIT + ".erpiiid");
        // Dropping first lets setup run again after a run that stopped before teardown.
        TestApp.sql("", "DROP DATABASE IF EXISTS `" + ERP + "`");
        TestApp.sql("", "CREATE DATABASE `" + ERP + "`");
        script(ERP, Files.readString(Paths.get("stubs/erpii.sql")));
        // The unit script goes into the unit database after plain text replacement: '6' becomes
        // erpiiid, and the JSON url, dbname, user and password fields point at DB_HOST (localhost
        // if unset), the ERP database and the test credentials. Each replace matches the exact
        // quoted text, so a change in the script's spacing would leave that value as written.
        script(TestApp.DB, Files.readString(Paths.get("stubs/erpii-unit.sql")).replace("'6'", "'" + erpiiid + "'")
                .replace("\"url\":\"localhost\"", "\"url\":\"" + System.getenv().getOrDefault("DB_HOST", "localhost") + "\"")
                .replace("\"dbname\":\"erpii\"", "\"dbname\":\"" + ERP + "\"").replace("\"user\":\"dordevio\"", "\"user\":\"" + TestApp.DB_USER + "\"")
                .replace("\"password\":\"dordevio\"", "\"password\":\"" + TestApp.DB_PASSWORD + "\""));
    }

    @AfterAll
    static void dropStandIn() throws Exception {
        // Removes the outer-database row the unit script inserted, so the unit keeps no entry for
        // a database that is about to be dropped.
        TestApp.sql(TestApp.DB, "delete from outdb where id=?", erpiiid);
        TestApp.sql("", "DROP DATABASE IF EXISTS `" + ERP + "`");
    }

    private static void script(String db, String sql) throws Exception {
        // Whole-line comments are stripped using multiline anchors, then the text is split at
        // every semicolon, so a script must not have semicolons inside literals or bodies.
        for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";")) {
            // Skips empty pieces, such as the text after the final semicolon.
            if (!statement.isBlank()) {
                TestApp.sql(db, statement);
            }
        }
    }

    /** The boards' permission objects (made by stubs/erpii-unit.sql), granted to the administrators. */
    private static void grantBoards(TestApp.Client admin) throws Exception {
        // get(0) takes the first administrator role id and throws if there is none.
        String admins = TestApp.sql(TestApp.DB, "select id from roles where rolename='administrator'").get(0);
        // Each of the three permission objects created by the unit script is looked up by name and
        // granted the query operation, and every grant must answer exactly "ok".
        for (String name : new String[]{"项目看板", "作业看板", "开工率"}) {
            String obj = TestApp.sql(TestApp.DB, "select id from objs where objname=?", name).get(0);
            assertEquals("ok", admin.post("addObjRole", "roleid", admins, "objid", obj, "opname", "查询"));
        }
    }

    /**
     * nameValues alternate parameter names and values, and the whole reply must parse as one JSON
     * object.
     */
    private static JSONObject report(TestApp.Client c, String... nameValues) throws Exception {
        return JSONObject.fromObject(c.post("queryReport", nameValues));
    }

    @Test
    @Order(1)
    void boardsNeedTheirPermissionObjects() throws Exception {
        TestApp.Client admin = TestApp.admin();
        // Before the grant, the lists come back ok but empty, undotasks says "No data!", and
        // saleboard answers msg false.
        assertEquals("{\"msg\":\"ok\",\"buyers\":[]}", admin.post("queryReport", "type", "buyers"));
        assertEquals("{\"msg\":\"No data!\"}", admin.post("queryReport", "type", "undotasks", "device", ""));
        assertEquals("{\"msg\":\"ok\",\"devices\":[]}", admin.post("queryReport", "type", "devices"));
        assertEquals("{\"msg\":\"false\"}", admin.post("queryReport", "type", "saleboard", "buyer", "", "sale", ""));

        grantBoards(admin);
        // After the grant, the buyer names come from the ERP database in this order.
        assertEquals("[\"乙公司\",\"甲公司\"]", report(admin, "type", "buyers").getJSONArray("buyers").toString());
        assertEquals("[\"XS001\",\"XS002\"]", report(admin, "type", "sales", "buyer", "").getJSONArray("sales").toString()); // XS003 closed, XS004 unapproved
        // Filtering on buyer 乙 leaves no open sales, while the empty filter above returns two.
        assertEquals("[]", report(admin, "type", "sales", "buyer", "乙").getJSONArray("sales").toString());
        assertEquals("{\"msg\":\"ok\",\"workers\":[{\"设备\":\"车床1\"}]}", admin.post("queryReport", "type", "workers", "device", "车床1"));
        assertEquals("{\"msg\":\"ok\",\"devices\":[{\"设备\":\"车床1\"}]}", admin.post("queryReport", "type", "undodevices"));
        // limit 2 caps the list: the first row is the unscheduled group, and the second is task
        // RW001 with its overdue flag "1".
        JSONArray tasks = report(admin, "type", "undotasks", "device", "", "limit", "2").getJSONArray("tasks");
        assertEquals("未排产", tasks.getJSONObject(0).getString("设备"));
        assertEquals("RW001", tasks.getJSONObject(1).getString("单据编号"));
        assertEquals("1", tasks.getJSONObject(1).getString("是否超期"));
        // Filtering on the unscheduled device name leaves a single task.
        assertEquals(1, report(admin, "type", "undotasks", "device", "未排产").getJSONArray("tasks").size());
        // Each device row carries its capacity, so 车床1 has 10 and 铣床2 has 6.
        assertEquals("[{\"设备\":\"车床1\",\"产能\":10},{\"设备\":\"铣床2\",\"产能\":6}]", report(admin, "type", "devices").getJSONArray("devices").toString());
    }

    @Test
    @Order(2)
    void erpDateRanges() throws Exception {
        TestApp.Client admin = TestApp.admin();
        // The grant repeats the one from test 1, so addObjRole must still answer "ok" for a grant
        // that already exists.
        grantBoards(admin);
        // work hours since a start date, fewest first
        assertEquals("[{\"设备\":\"铣床2\",\"完成工时\":3},{\"设备\":\"车床1\",\"完成工时\":6}]",
                report(admin, "type", "workrate", "device", "", "startdate", "2024-02-01").getJSONArray("costs").toString());
        // With no startdate, 车床1 totals 10 hours against 6 since 2024-02-01, so 4 of its hours
        // fall before that date.
        assertEquals("[{\"设备\":\"车床1\",\"完成工时\":10}]", report(admin, "type", "workrate", "device", "车床1").getJSONArray("costs").toString());

        // the project board: orders run from their start to the first delivery date; parts from the plan release to the
        // planned finish, else the dispatch finish; parts without a release date stay unscheduled
        JSONObject board = report(admin, "type", "saleboard", "buyer", "", "sale", "");
        // The board reply names a JSON file under the webapp, and its data array holds the Gantt
        // nodes.
        JSONArray data = JSONObject.fromObject(Files.readString(TestApp.webapp().resolve(board.getString("jsonfile")))).getJSONArray("data");
        // Nodes are keyed by id so orders (XS001) and their parts (XS001P1) can be read directly;
        // a repeated id keeps the last node.
        JSONObject nodes = new JSONObject();
        for (Object o : data) {
            nodes.put(((JSONObject) o).getString("id"), o);
        }
        assertEquals(14, nodes.getJSONObject("XS001").getInt("duration"));
        assertEquals(0.5, nodes.getJSONObject("XS001").getDouble("progress"));
        assertEquals(15, nodes.getJSONObject("XS002").getInt("duration"));
        // XS001P1 starts at its plan release date; XS001P2 takes XS001P1 as parent instead of the
        // order.
        assertEquals("2024-01-08 00:00:00", nodes.getJSONObject("XS001P1").getString("start_date"));
        assertEquals(10, nodes.getJSONObject("XS001P1").getInt("duration"));
        assertEquals(3, nodes.getJSONObject("XS001P2").getInt("duration"));
        assertEquals("XS001P1", nodes.getJSONObject("XS001P2").getString("parent"));
        assertTrue(nodes.getJSONObject("XS002P3").getBoolean("unscheduled"));
    }

    @Test
    @Order(3)
    void salesLinesFromTheErpAndFromViews() throws Exception {
        TestApp.Client admin = TestApp.admin();
        // Only the canvas holder div of the chart page is checked.
        assertTrue(admin.get("getChart").contains("<div id='canvas-holder'"));
        JSONObject lines = report(admin, "type", "salelines");
        // Monthly sums from the ERP come back as two-decimal strings, with gains and outs in
        // separate arrays.
        assertEquals("[{\"年月\":\"2024-01\",\"金额\":\"1500.00\"},{\"年月\":\"2024-02\",\"金额\":\"800.00\"}]", lines.getJSONArray("gains").toString());
        assertEquals("[{\"年月\":\"2024-01\",\"金额\":\"400.00\"},{\"年月\":\"2024-02\",\"金额\":\"600.00\"}]", lines.getJSONArray("outs").toString());
        // Both an unknown type and a GET with no parameters answer msg false.
        assertEquals("{\"msg\":\"false\"}", admin.post("queryReport", "type", "nosuch"));
        assertEquals("{\"msg\":\"false\"}", admin.get("queryReport"));

        // localsalelines reads views: the seeded view 1002, edited into a quick report over the ERP database
        String original = TestApp.sql(TestApp.DB, "select content from geview where id='1002'").get(0);
        // The same month expression is used in both the select and the group by, so each row is
        // one month.
        String month = "DATE_FORMAT(dan_ju_ri_qi,'%Y-%m')";
        // 金额合计 is the monthly contract total minus 100, so January's 1500.00 becomes the 1400.00
        // that the outs check expects.
        String content = "{\"type\":\"list\",\"sql\":\" FROM t10001_c0166 where shen_he=1 group by " + month + " \",\"sel\":\" " + month
                + " AS 年月, sum(he_tong_zong_jin_e) AS 合同总金额, sum(he_tong_zong_jin_e)-100 AS 金额合计 \",\"tables\":[],\"params\":[],\"fields\":["
                + "{\"oname\":\"年月\",\"otype\":\"文本\",\"fid\":1},{\"oname\":\"合同总金额\",\"otype\":\"数值\",\"fid\":2},{\"oname\":\"金额合计\",\"otype\":\"数值\",\"fid\":3}]}";
        try {
            // Binds view 1002 to the ERP outer database as a quick report; the reply echoes the
            // view's name.
            assertEquals("{\"msg\":\"ok\",\"id\":\"1002\",\"name\":\"附件查询\"}",
                    admin.post("editGEView", "viewid", "1002", "type", "list", "outdbid", erpiiid, "content", content, "easyview", "true"));
            // Both pp ids name view 1002. Gains row 1 gives February's 800.00, outs row 0 gives
            // 1500 − 100 = 1400.00, and each row gets a title.
            JSONObject local = report(admin, "type", "localsalelines", "pp", "{\"svid\":\"1002\",\"ovid\":\"1002\"}");
            assertEquals("{\"title\":\"销售\",\"年月\":\"2024-02\",\"金额\":\"800.00\"}", local.getJSONArray("gains").getJSONObject(1).toString());
            assertEquals("{\"title\":\"出库\",\"年月\":\"2024-01\",\"金额\":\"1400.00\"}", local.getJSONArray("outs").getJSONObject(0).toString());

            // Saving the view as a quick report created this permission object, which is granted
            // to the administrators before the table page is queried.
            String obj = TestApp.sql(TestApp.DB, "select id from objs where objname='[快捷报表]附件查询'").get(0);
            admin.post("addObjRole", "roleid", TestApp.sql(TestApp.DB, "select id from roles where rolename='administrator'").get(0), "objid", obj, "opname", "查询");
            // The table page embeds its rows as a JavaScript datas array, whose first row shows
            // both the raw total and the column reduced by 100.
            assertTrue(admin.post("queryGEViewList", "model", "easyviewtable", "vid", "1002", "cid", "c2")
                    .contains("var datas=[{\"年月\":\"2024-01\",\"合同总金额\":\"1500.00\",\"金额合计\":\"1400.00\"}"));
        } finally {
            // Puts back outdbid 0, easyview false and the seeded content, even if an assertion
            // failed.
            admin.post("editGEView", "viewid", "1002", "type", "list", "outdbid", "0", "content", original, "easyview", "false");
        }
    }
}
