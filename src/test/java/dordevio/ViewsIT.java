/*
 * Tests the seeded views and view 1001 rewritten to select from a table the test creates. The
 * @BeforeAll method builds the table with two text fields and three rows, keeps view 1001's
 * original content and prepares the new content. The tests edit view 1001, so they share it and
 * the static fields. The @AfterAll method writes the original content back with easyview off. The
 * quick-report test turns easyview on and back off, and its permission object comes and goes with
 * it.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/** The seeded views, one of them edited into a view over a defined table, its lists, pickers and quick report. */
class ViewsIT {

    private static final String VIEW = "1001"; // 用户列表, seeded by setDBT
    /**
     * Set once in tableWithRows and read by every test.
     */
    private static String tid, original, content;
    private static List<String> cols;

    @BeforeAll
    static void tableWithRows() throws Exception {
        tid = TestApp.table(TestApp.admin(), "视图源表", "名称", "上级");
        // The physical table is "m"+tid; its field columns start with "f" and are ordered by
        // position, so cols.get(0) stores 名称 and cols.get(1) stores 上级.
        cols = TestApp.sql(TestApp.DB, "select column_name from information_schema.columns where table_schema=? and table_name=?"
                + " and column_name like 'f%' order by ordinal_position", TestApp.DB, "m" + tid);
        // Rows: id 1 甲 with no parent, id 2 乙 under 1, id 3 甲 under 1.
        for (String[] row : new String[][]{{"1", "甲", ""}, {"2", "乙", "1"}, {"3", "甲", "1"}}) {
            TestApp.sql(TestApp.DB, "insert into m" + tid + "(id," + cols.get(0) + "," + cols.get(1) + ") values(?,?,?)", (Object[]) row);
        }
        // The view's stored content, written back after all tests.
        original = TestApp.sql(TestApp.DB, "select content from geview where id=?", VIEW).get(0);
        // The view filters with `like` on the 名称 parameter (default "%"), names columns 编号, 名称 and
        // 上级, and builds a tree from 编号 and 上级 shown by 名称.
        content = "{\"type\":\"list\",\"treelist\":{\"treeType\":\"繁衍\",\"idField\":\"编号\",\"parentIdField\":\"上级\",\"treeShowField\":\"名称\"},"
                + "\"sql\":\" FROM m" + tid + " where " + cols.get(0) + " like 参数.名称 \",\"sel\":\" id AS 编号, " + cols.get(0) + " AS 名称, "
                + cols.get(1) + " AS 上级 \",\"tables\":[],\"params\":[{\"name\":\"名称\",\"t\":\"文本\",\"d\":\"%\",\"fid\":1}],\"fields\":["
                + "{\"oname\":\"编号\",\"otype\":\"文本\",\"fid\":1},{\"oname\":\"名称\",\"otype\":\"文本\",\"fid\":2},{\"oname\":\"上级\",\"otype\":\"文本\",\"fid\":3}]}";
    }

    @AfterAll
    static void restoreView() throws Exception {
        TestApp.admin().post("editGEView", "viewid", VIEW, "type", "list", "outdbid", "0", "content", original, "easyview", "false");
    }

    private static String edit(TestApp.Client admin, String easyview) throws Exception {
        return admin.post("editGEView", "viewid", VIEW, "type", "list", "outdbid", "0", "content", content, "easyview", easyview);
    }

    /**
     * The parameter value travels in d, the same key that holds the default in the view
     * definition.
     */
    private static String params(String name) {
        return "[{\"name\":\"名称\",\"t\":\"文本\",\"d\":\"" + name + "\"}]";
    }

    @Test
    void seededViewsTreeDefinitionFieldsAndTables() throws Exception {
        TestApp.Client admin = TestApp.admin();
        // Seeded entry 13 sits under folder 9 in the full tree.
        assertTrue(admin.get("getGEViewTree").contains("{\"id\":\"13\",\"parent\":\"9\",\"data\":{\"id\":\"13\",\"name\":\"当前用户帐号\""));
        String dirs = admin.get("getGEViewTree?dir=dir");
        // dir=dir returns folders only, so folder names appear without their views.
        assertTrue(dirs.contains("\"name\":\"系统变量\"") && !dirs.contains("当前用户帐号"));

        JSONObject view = JSONObject.fromObject(admin.get("getGEView?viewid=12"));
        assertEquals("当前日期时间", view.getString("vname"));
        assertEquals("0", view.getString("dbid"));
        // A client with no login is refused.
        assertEquals("{\"msg\":\"未授权！\"}", new TestApp.Client().get("getGEView?viewid=12"));

        JSONObject views = JSONObject.fromObject(admin.post("queryGEViewInfo", "case", "getviewsfields", "infos", "[\"13\",\"14\"]")).getJSONObject("views");
        assertEquals("[\"当前用户帐号\"]", views.getJSONObject("13").getJSONArray("fields").toString());
        assertEquals("开始", views.getJSONObject("14").getJSONArray("param").getJSONObject(0).getString("name"));
        JSONObject field = JSONObject.fromObject(admin.post("queryGEViewInfo", "case", "getviewsfieldinfo", "infos", "[\"12\"]"))
                .getJSONObject("views").getJSONObject("12").getJSONArray("fields").getJSONObject(0);
        assertEquals("日期时间", field.getString("type"));
        // Asking a folder for fields gives msg "false".
        assertEquals("{\"msg\":\"false\"}", admin.post("queryGEViewInfo", "case", "getviewsfields", "infos", "[\"9\"]")); // a folder has no fields

        // the view content lists its tables as an array
        assertEquals("[{\"vid\":13,\"tid\":\"38\",\"porder\":0,\"dbtname\":\"mesatb38\",\"tname\":\"系统变量\",\"type\":\"主表\"}]",
                admin.get("queryGEViewTables?searchkey=13").trim());
    }

    @Test
    void viewOverATableListsItsRowsWithBoundParameters() throws Exception {
        TestApp.Client admin = TestApp.admin();
        // Without a viewid the edit is refused.
        assertEquals("{\"msg\":\"false\"}", admin.post("editGEView", "type", "list", "outdbid", "0", "content", content, "easyview", "false"));
        // The edit keeps the view's name and answers with its id.
        assertEquals("{\"msg\":\"ok\",\"id\":\"1001\",\"name\":\"用户列表\"}", edit(admin, "false"));
        // The edit leaves createtime set on the view row.
        assertNotNull(TestApp.sql(TestApp.DB, "select createtime from geview where id=?", VIEW).get(0));

        // 甲 matches ids 1 and 3, so there are two rows; the second is id 3 with _行序号 2, counted
        // from 1.
        JSONArray rows = JSONArray.fromObject(admin.post("queryGEViewList", "model", "list", "vid", VIEW, "params", params("甲")));
        assertEquals(2, rows.size());
        assertEquals("3", rows.getJSONObject(1).getString("编号"));
        assertEquals(2, rows.getJSONObject(1).getInt("_行序号"));
        // A value containing quotes is matched literally and finds no row.
        assertEquals("[]", admin.post("queryGEViewList", "model", "list", "vid", VIEW, "params", params("x' or 'a'='a")));
        // a parameter may be a script expression, worked out with no Java objects in reach
        rows = JSONArray.fromObject(admin.post("queryGEViewList", "model", "list", "vid", VIEW, "params", params("typeof java == 'undefined' ? '乙' : '甲'")));
        assertEquals(1, rows.size());
        assertEquals("2", rows.getJSONObject(0).getString("编号"));
        // limit 1 caps the picker list at one row; the multi-select list below returns all three
        // for "%".
        assertEquals(1, JSONArray.fromObject(admin.post("queryGEViewList", "model", "sellist", "vid", VIEW, "params", params("%"), "limit", "1")).size());
        assertEquals(3, JSONArray.fromObject(admin.post("queryGEViewList", "model", "mulsellist", "vid", VIEW, "params", params("%"))).size());
        // datas returns each requested view's rows under the name given in the request.
        JSONObject datas = JSONObject.fromObject(admin.post("queryGEViewList", "model", "datas",
                "views", "[{\"vid\":\"1001\",\"name\":\"用户列表\",\"param\":" + params("乙") + "}]")).getJSONObject("viewdata").getJSONObject("用户列表");
        assertEquals("乙", datas.getJSONArray("data").getJSONObject(0).getString("名称"));
        // combolist returns the ids of all three rows.
        assertEquals("[\"1\",\"2\",\"3\"]", admin.post("queryGEViewList", "model", "combolist", "vid", VIEW));

        // treedata links row 3 to its parent 1 and labels it 甲.
        String tree = admin.post("queryGEViewList", "model", "treedata", "vid", VIEW, "params", params("%"));
        assertTrue(tree.contains("{\"id\":\"3\",\"parent\":\"1\",\"text\":\"甲\""));
        assertTrue(admin.post("queryGEViewList", "model", "html", "vid", VIEW).contains("model:\"list\""));
        assertTrue(admin.post("queryGEViewList", "model", "mulselhtml", "vid", VIEW).contains("model:\"mulsellist\""));
        assertTrue(admin.post("queryGEViewList", "model", "selhtml", "vid", VIEW, "tid", tid, "fdbnm", cols.get(0), "ms", "single", "mode", "main")
                .contains("model:\"sellist\",params:getparams1001()"));
    }

    @Test
    void quickReportNeedsItsPermissionObject() throws Exception {
        TestApp.Client admin = TestApp.admin();
        // Turning easyview on creates exactly one permission object named after the view.
        edit(admin, "true");
        List<String> obj = TestApp.sql(TestApp.DB, "select id from objs where objname='[快捷报表]用户列表'");
        assertEquals(1, obj.size());
        // Until a role is granted on that object, the easyview tree is empty and the report table
        // is empty.
        assertEquals("[]", admin.get("getGEViewTree?modal=easyview"));
        assertEquals("", admin.post("queryGEViewList", "model", "easyviewtable", "vid", VIEW, "cid", "c1", "params", params("甲")));

        String admins = TestApp.sql(TestApp.DB, "select id from roles where rolename='administrator'").get(0);
        // Granting 查询 on the object to the administrator role makes the report visible to admin.
        assertEquals("ok", admin.post("addObjRole", "roleid", admins, "objid", obj.get(0), "opname", "查询"));
        String tree = admin.get("getGEViewTree?modal=easyview");
        // The tree then holds the view under folder 9, with the folder at the root.
        assertTrue(tree.contains("{\"id\":\"1001\",\"parent\":\"9\"") && tree.contains("{\"id\":\"9\",\"parent\":\"#\""));
        assertTrue(admin.post("queryGEViewList", "model", "easyview", "vid", VIEW).contains("model:\"sellist\""));
        // The report page embeds the 甲 rows as a JS array with all three columns.
        assertTrue(admin.post("queryGEViewList", "model", "easyviewtable", "vid", VIEW, "cid", "c1", "params", params("甲"))
                .contains("var datas=[{\"编号\":\"1\",\"名称\":\"甲\",\"上级\":\"\"},{\"编号\":\"3\",\"名称\":\"甲\",\"上级\":\"1\"}];"));

        // Turning easyview off removes both the tree entry and the permission object.
        edit(admin, "false");
        assertFalse(admin.get("getGEViewTree?modal=easyview").contains("1001"));
        assertEquals(0, TestApp.sql(TestApp.DB, "select id from objs where objname='[快捷报表]用户列表'").size());
    }
}
