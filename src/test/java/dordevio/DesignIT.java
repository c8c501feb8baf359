/*
 * Drives the table designer over HTTP as the unit administrator, then reads the unit database's
 * information_schema to confirm that each request changed the real tables, columns, indexes and
 * routines. ge and query post a case name plus a JSON payload to editGETable and queryGETable.
 * field builds a complete field record, fields reads the designer's field list, and column reads
 * the physical column type. Each test makes its own table with TestApp.STAMP in the name, so runs
 * do not collide. The stored-procedure test and the new-unit test change shared unit settings or
 * files and undo them in finally blocks.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/** Generic tables and fields, their design cases, versions, stored procedures; the isGETable gate. */
class DesignIT {


    /** The column type of m<tid>.column in the unit's database, or none. */
    static List<String> column(String tid, String column) throws Exception {
        // The query returns one row per matching column, so the list holds one type name such as
        // varchar or int. It is empty once the column is dropped, and the physical table is always
        // m followed by the table id.
        return TestApp.sql(TestApp.DB, "select data_type from information_schema.columns where table_schema=? and table_name=? and column_name=?",
                TestApp.DB, "m" + tid, column);
    }

    /**
     * edcase picks the operation (addfield, editobjcode, base, addtable and so on) and geTable
     * carries its JSON payload as a string. The reply is parsed as an object so callers can read
     * msg, type, name or id.
     */
    static JSONObject ge(TestApp.Client c, String edcase, String geTable) throws Exception {
        return JSONObject.fromObject(c.post("editGETable", "case", edcase, "geTable", geTable));
    }

    /**
     * The payload is built by hand: tid becomes getableid and more is spliced in before the
     * closing brace. So more must be empty or begin with a comma, as in ,"objid":"o1".
     */
    static JSONObject query(TestApp.Client c, String qcase, String tid, String more) throws Exception {
        return JSONObject.fromObject(c.post("queryGETable", "case", qcase, "geTable", "{\"getableid\":\"" + tid + "\"" + more + "}"));
    }

    /**
     * Every key the field form sends is present with an empty or false value, and fieldtitle
     * repeats the name. more is spliced in before the closing brace to add keys such as content or
     * oldfieldname.
     */
    static String field(String tid, String name, String type, String more) {
        return "{\"getableid\":\"" + tid + "\",\"fieldname\":\"" + name + "\",\"fieldtitle\":\"" + name + "\",\"fieldtype\":\"" + type
                + "\",\"dataspeci\":\"\",\"dbdataspeci\":\"\",\"default\":\"\",\"fdbname\":\"\",\"dirhide\":\"false\",\"readonly\":\"false\","
                + "\"notnull\":\"false\",\"state\":\"\",\"fieldwidth\":\"\",\"lockcond\":\"\",\"outdbfield\":\"\"" + more + "}";
    }

    /**
     * Returns the fields in display order. Each entry's fdbname is the physical column name that
     * column() expects.
     */
    private static JSONArray fields(TestApp.Client c, String tid) throws Exception {
        return JSONArray.fromObject(c.get("queryGEFields?searchkey=" + tid));
    }

    @Test
    void fieldsMakeAlterAndDropTheirColumns() throws Exception {
        TestApp.Client admin = TestApp.admin();
        String tid = TestApp.table(admin, "字段表" + TestApp.STAMP, "客户");
        // The server generates the column name of the first field, so it is read back rather than
        // assumed.
        String kh = fields(admin, tid).getJSONObject(0).getString("fdbname");
        // A client with no session gets the re-login message instead of the field list.
        assertEquals("{\"msg\":\"请从新登录！\"}", new TestApp.Client().get("queryGEFields?searchkey=" + tid));
        assertEquals(List.of("varchar"), column(tid, kh));
        // Adding an integer field answers with type 主表 instead of msg ok. A second field named 客户
        // is then rejected as a duplicate name.
        assertEquals("主表", ge(admin, "addfield", field(tid, "数量", "整数", ",\"content\":\"{}\"")).getString("type"));
        assertEquals("字段名称重复了！", ge(admin, "addfield", field(tid, "客户", "文本", ",\"content\":\"{}\"")).getString("msg"));
        // The new field is second in the list, so index 1 gives its column, whose type must be
        // int.
        String sl = fields(admin, tid).getJSONObject(1).getString("fdbname");
        assertEquals(List.of("int"), column(tid, sl));

        // editfield finds the field by oldfieldname and its column by dbfieldname. It renames the
        // field to 金额 and makes it a decimal with 2 places; the column keeps the name sl, but its
        // type becomes double.
        assertEquals("ok", ge(admin, "editfield", field(tid, "金额", "小数", ",\"oldfieldname\":\"数量\",\"dbfieldname\":\"" + sl
                + "\",\"content\":\"{\\\"decimal\\\":\\\"2\\\"}\"")).getString("msg"));
        assertEquals(List.of("double"), column(tid, sl));
        // swap exchanges the order of the two named fields, so 金额 moves to index 0.
        assertEquals("{\"msg\":\"ok\"}", admin.post("swapGEField", "tid", tid, "cmd", "swap", "f1", "客户", "f2", "金额"));
        assertEquals("金额", fields(admin, tid).getJSONObject(0).getString("fname"));
        assertEquals("ok", JSONObject.fromObject(admin.get("queryGEFContent?tid=" + tid + "&fdbname=" + sl)).getString("msg"));

        // id is refused as a system field. Deleting 金额 drops its column, which leaves one field.
        assertEquals("{\"msg\":\"不能删除系统字段!\"}", admin.post("delGEField", "tid", tid, "fname", "id"));
        assertEquals("ok", JSONObject.fromObject(admin.post("delGEField", "tid", tid, "fname", "金额")).getString("msg"));
        assertEquals(List.of(), column(tid, sl));
        assertEquals(1, fields(admin, tid).size());
    }

    @Test
    void designCasesAreKeptInTheTemplate() throws Exception {
        TestApp.Client admin = TestApp.admin();
        String tid = TestApp.table(admin, "设计表" + TestApp.STAMP, "客户");
        // btn holds the remaining keys of a toolbar button record and closes the object. t opens a
        // payload for this table, so every payload below is t plus case-specific keys.
        String btn = ",\"icon\":\"\",\"type\":\"btn\",\"show\":\"\",\"permit\":\"\",\"showcond\":\"\",\"menugroup\":\"\",\"group\":\"\","
                + "\"joint\":\"false\",\"viewhide\":\"false\",\"confirm\":\"false\",\"btnroles\":\"\"}";
        String t = "{\"getableid\":\"" + tid + "\"";
        assertEquals("ok", ge(admin, "addbtninfo", t + ",\"text\":\"审核\",\"title\":\"审核\"" + btn).getString("msg"));
        // A second button with the same text is rejected even with a different title. objid 1 then
        // addresses the first button for the edit and the code.
        assertEquals("按钮文字重复了！", ge(admin, "addbtninfo", t + ",\"text\":\"审核\",\"title\":\"x\"" + btn).getString("msg"));
        assertEquals("ok", ge(admin, "editbtninfo", t + ",\"objid\":\"1\",\"text\":\"复核\",\"title\":\"复核\"" + btn).getString("msg"));
        // editobjcode attaches code to the object picked by objid and mode. gettoolbtns then
        // returns the button under key 1 with that code as func.
        assertEquals("ok", ge(admin, "editobjcode", t + ",\"objid\":\"1\",\"mode\":\"btn\",\"codes\":\"run()\"}").getString("msg"));
        JSONObject b = query(admin, "gettoolbtns", tid, "").getJSONObject("toolbtns").getJSONObject("1");
        assertEquals("复核", b.getString("text"));
        assertEquals("run()", b.getString("func"));

        // The change event is sent as a JSON string in changeevents and comes back parsed under
        // content, with the attached code under func.
        assertEquals("ok", ge(admin, "addchangeinfo", t + ",\"objid\":\"c1\",\"changeevents\":\"{\\\"field\\\":\\\"客户\\\"}\"}").getString("msg"));
        assertEquals("ok", ge(admin, "editchangeinfo", t + ",\"objid\":\"c1\",\"changeevents\":\"{\\\"field\\\":\\\"客户2\\\"}\"}").getString("msg"));
        assertEquals("ok", ge(admin, "editobjcode", t + ",\"objid\":\"c1\",\"mode\":\"change\",\"codes\":\"chg()\"}").getString("msg"));
        JSONObject ce = query(admin, "getchangeevents", tid, "").getJSONObject("changeevents").getJSONObject("c1");
        assertEquals("客户2", ce.getJSONObject("content").getString("field"));
        assertEquals("chg()", ce.getString("func"));

        // A float dock is added, edited and deleted, after which getfloatdocks returns an empty
        // object.
        assertEquals("ok", ge(admin, "addfloatdock", t + ",\"objid\":\"d1\",\"floatdocks\":\"{\\\"title\\\":\\\"a\\\"}\"}").getString("msg"));
        assertEquals("ok", ge(admin, "editfloatdock", t + ",\"objid\":\"d1\",\"floatdocks\":\"{\\\"title\\\":\\\"b\\\"}\"}").getString("msg"));
        assertEquals("b", query(admin, "getfloatdocks", tid, "").getJSONObject("floatdocks").getJSONObject("d1").getJSONObject("content").getString("title"));
        assertEquals("ok", ge(admin, "delfloatdock", t + ",\"objid\":\"d1\"}").getString("msg"));
        assertTrue(query(admin, "getfloatdocks", tid, "").getJSONObject("floatdocks").isEmpty());

        // The index name carries STAMP so it is unique in the shared database. submitindexkeys
        // creates the index, and non_unique 0 in information_schema.statistics proves it unique;
        // delindexkeys removes it again.
        String idx = "idx" + TestApp.STAMP;
        assertEquals("ok", ge(admin, "addindexkeys", t + ",\"objid\":\"i1\",\"indexkeys\":\"{\\\"text\\\":\\\"" + idx
                + "\\\",\\\"unique\\\":true,\\\"fields\\\":[{\\\"fname\\\":\\\"客户\\\"}]}\"}").getString("msg"));
        assertEquals("ok", ge(admin, "submitindexkeys", t + ",\"objid\":\"i1\"}").getString("msg"));
        String indexSql = "select non_unique from information_schema.statistics where table_schema=? and table_name=? and index_name=?";
        assertEquals(List.of("0"), TestApp.sql(TestApp.DB, indexSql, TestApp.DB, "m" + tid, idx));
        assertEquals("ok", ge(admin, "delindexkeys", t + ",\"objid\":\"i1\"}").getString("msg"));
        assertEquals(List.of(), TestApp.sql(TestApp.DB, indexSql, TestApp.DB, "m" + tid, idx));

        // loadfunc code is stored for objid o1 without any add step and is read back through
        // getloadfunccode.
        assertEquals("ok", ge(admin, "editobjcode", t + ",\"objid\":\"o1\",\"mode\":\"loadfunc\",\"codes\":\"load()\"}").getString("msg"));
        assertEquals("load()", query(admin, "getloadfunccode", tid, ",\"objid\":\"o1\"").getJSONObject("loadfunc").getString("func"));
        assertEquals("ok", ge(admin, "delchangeevent", t + ",\"objid\":\"c1\"}").getString("msg"));
        assertEquals("ok", ge(admin, "deltoolbtn", t + ",\"objid\":\"1\"}").getString("msg"));
        assertTrue(query(admin, "gettoolbtns", tid, "").getJSONObject("toolbtns").isEmpty());

        // the queries over the table, rename, retype, move
        assertEquals("m" + tid, query(admin, "gettable", tid, "").getString("dbtn"));
        assertEquals("客户", query(admin, "getfields", tid, "").getJSONArray("fields").getJSONObject(0).getString("fname"));
        assertEquals("客户", query(admin, "gettablesandfields", tid, "").getJSONArray("tables").getJSONObject(0)
                .getJSONArray("fields").getJSONObject(0).getString("name"));
        // The tree is a flat list of nodes with id and parent. The new table must sit under a
        // folder, not at the root, which is marked #.
        JSONArray tree = JSONArray.fromObject(admin.get("getGETableTree"));
        String parent = null;
        for (Object o : tree) {
            if (((JSONObject) o).getString("id").equals(tid)) {
                parent = ((JSONObject) o).getString("parent");
            }
        }
        assertTrue(parent != null && !parent.equals("#"));
        // base renames the table. The same rename is posted twice, and the second post must not
        // count the table's own name as a duplicate.
        String rename = "{\"selid\":\"" + tid + "\",\"newdir\":\"设计表改" + TestApp.STAMP + "\",\"outdbid\":\"0\",\"outdbmap\":\"\"}";
        assertEquals("设计表改" + TestApp.STAMP, ge(admin, "base", rename).getString("name"));
        assertEquals("设计表改" + TestApp.STAMP, ge(admin, "base", rename).getString("name")); // its own name is no duplicate
        // editgettype sets the table type to HTML, and gettable then reports it.
        assertEquals("ok", ge(admin, "editgettype", "{\"selid\":\"" + tid + "\",\"newtype\":\"HTML\"}").getString("msg"));
        assertEquals("HTML", query(admin, "gettable", tid, "").getString("type"));
        // addtable with an empty selid creates a new node. editgetdir moves the table under that
        // node, and the tree shows the node as the table's parent.
        String other = ge(admin, "addtable", "{\"selid\":\"\",\"newdir\":\"别处" + TestApp.STAMP + "\",\"outdbid\":\"0\",\"outdbmap\":\"\",\"selfdbtname\":\"\"}").getString("id");
        assertEquals("ok", ge(admin, "editgetdir", "{\"olddir\":\"" + tid + "\",\"newdir\":\"" + other + "\"}").getString("msg"));
        assertTrue(admin.get("getGETableTree").contains("\"id\":\"" + tid + "\",\"parent\":\"" + other + "\""));
    }

    @Test
    void versionsRestoreAndTheTableIsDropped() throws Exception {
        TestApp.Client admin = TestApp.admin();
        String tid = TestApp.table(admin, "版本表" + TestApp.STAMP, "甲", "乙");
        // The last entry of the version list must have ver equal to the list size minus 1, for
        // example 2 for three entries. Restoring it leaves one field on a table created with two.
        JSONArray versions = JSONArray.fromObject(admin.get("querySvns?model=getlist&searchkey=" + tid));
        JSONObject first = versions.getJSONObject(versions.size() - 1);
        assertEquals("" + (versions.size() - 1), first.getString("ver"));
        assertEquals("ok", ge(admin, "restoretable", "{\"tid\":\"" + tid + "\",\"svnid\":\"" + first.getString("svnid") + "\"}").getString("msg"));
        assertEquals(1, fields(admin, tid).size());

        // The reply here is not checked. show tables confirms that m<tid> exists before delGETable
        // and is gone after it, and the tree no longer mentions the id.
        admin.post("delGEField", "tid", tid, "fname", "甲");
        assertEquals(List.of("m" + tid), TestApp.sql(TestApp.DB, "show tables like ?", "m" + tid));
        assertEquals("ok", JSONObject.fromObject(admin.post("delGETable", "selid", tid)).getString("msg"));
        assertEquals(List.of(), TestApp.sql(TestApp.DB, "show tables like ?", "m" + tid));
        assertFalse(admin.get("getGETableTree").contains(tid));
    }

    @Test
    void storedProceduresWantTheUnitsSqlpSetting() throws Exception {
        TestApp.Client admin = TestApp.admin();
        String name = "p" + TestApp.STAMP;
        // The content is two statements in one string, a DROP IF EXISTS followed by the CREATE.
        String create = "DROP PROCEDURE IF EXISTS " + name + ";CREATE PROCEDURE " + name + "() SELECT 1";
        // While the unit's sqlpable setting is unchanged, createsqlp is refused as an unauthorised
        // operation.
        assertEquals("{\"msg\":\"未授权的操作！\"}", admin.post("editSalt", "mode", "createsqlp", "name", name, "content", create));
        // The whole settings object ps is read, sqlpable is set to 1, and the object is written
        // back. The old value is kept for restoring.
        JSONObject ps = JSONObject.fromObject(admin.post("editUInfo", "case", "getinfo", "p", "{}")).getJSONObject("ps");
        String old = ps.optString("sqlpable");
        ps.put("sqlpable", "1");
        assertEquals("ok", JSONObject.fromObject(admin.post("editUInfo", "case", "editinfo", "p", ps.toString())).getString("msg"));
        // The finally block restores the old sqlpable even when an assertion fails, so later tests
        // see the unit unchanged.
        try {
            assertEquals("{\"msg\":\"ok\"}", admin.post("editSalt", "mode", "createsqlp", "name", name, "content", create));
            String proc = "select routine_name from information_schema.routines where routine_schema=? and routine_name=?";
            assertEquals(List.of(name), TestApp.sql(TestApp.DB, proc, TestApp.DB, name));
            // delsqlp takes the routine kind, PROCEDURE, in content, and
            // information_schema.routines then no longer lists the name.
            assertEquals("{\"msg\":\"ok\"}", admin.post("editSalt", "mode", "delsqlp", "name", name, "content", "PROCEDURE"));
            assertEquals(List.of(), TestApp.sql(TestApp.DB, proc, TestApp.DB, name));
        } finally {
            ps.put("sqlpable", old);
            admin.post("editUInfo", "case", "editinfo", "p", ps.toString());
        }
    }

    @Test
    void aUnitSetUpWithoutGetableRefusesTheDesigner() throws Exception {
        TestApp.Client admin = TestApp.admin();
        String unit = TestApp.UNIT + "n";
        String db = TestApp.DB + "n";
        // The parameters are the test unit's, with the unit name suffixed n and dn replaced, so
        // the new unit gets a database of its own.
        String p = TestApp.unitParams(unit, TestApp.UDSID, "").replace("\"dn\":\"" + TestApp.DB + "\"", "\"dn\":\"" + db + "\"");
        assertEquals("配置成功!", admin.post("setDBP", "p", p));
        try {
            // setDBT initialises the new unit's database, and that unit's own admin can then log
            // in with the password admin.
            assertTrue(admin.post("setDBT", "unit", unit, "udsid", TestApp.UDSID).startsWith("初始化成功"));
            TestApp.Client other = new TestApp.Client();
            assertEquals("ok", other.login(unit, "admin", "admin"));
            String dir = "{\"selid\":\"\",\"newdir\":\"x\",\"outdbid\":\"0\",\"outdbmap\":\"\",\"selfdbtname\":\"\"}";
            // In the new unit, addtable answers false, delGETable fails and delsqlp is refused.
            // The main unit's admin can still add a table.
            assertEquals("false", ge(other, "addtable", dir).getString("msg"));
            assertEquals("删除失败!", JSONObject.fromObject(other.post("delGETable", "selid", "x")).getString("msg"));
            assertEquals("{\"msg\":\"未授权的操作！\"}", other.post("editSalt", "mode", "delsqlp", "name", "x", "content", "PROCEDURE"));
            assertEquals("ok", ge(admin, "addtable", dir.replace("\"x\"", "\"可设计" + TestApp.STAMP + "\"")).getString("msg"));
        } finally {
            // Cleanup removes the unit's properties file under WEB-INF/classes and drops its
            // database, so the test can run again.
            Files.deleteIfExists(TestApp.webapp().resolve("WEB-INF/classes/" + unit + ".db.properties"));
            TestApp.sql("", "DROP DATABASE IF EXISTS `" + db + "`");
        }
    }
}
