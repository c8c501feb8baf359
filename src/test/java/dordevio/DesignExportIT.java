/*
 * Integration tests of exporting and importing designs. One test uploads a design file assembled
 * by hand with an outer database and a view, then lists and exports a folder, table, page, view
 * and outer database with key pw. It imports that file into a second unit, whose properties file
 * and database are removed in a finally block. The other test exports template components,
 * reimports them with overwrite, runs the single-component export and upload, checks a name
 * containing double quotes, and exports page HTML. Ids and names carry TestApp.STAMP to keep runs
 * apart.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.sf.json.JSONObject;

/** Designs (tables, views, outer databases, components) exported from a unit and imported into it or a second unit. */
class DesignExportIT {

    /**
     * Fixed ids, shared by the hand-made file and the later export and import requests.
     */
    private static final String OID = "hioo" + TestApp.STAMP;
    private static final String VID = "hiov" + TestApp.STAMP;

    /**
     * Frames a record as eight uppercase hex digits of json.length(), then the tag, then the JSON;
     * for example, tag OUT with "{}" gives "00000002OUT{}". The length counts UTF-16 chars, not
     * UTF-8 bytes.
     */
    private static String record(String tag, String json) {
        return String.format("%08X%s", json.length(), tag) + json;
    }

    private static JSONObject json(String s) {
        return JSONObject.fromObject(s);
    }

    /** The columns of a table, read from the database itself. */
    private static List<String> columns(String db, String table) throws Exception {
        List<String> names = new ArrayList<>();
        try (Connection c = TestApp.db(db);
                ResultSet rs = c.getMetaData().getColumns(db, null, table, null)) {
            while (rs.next()) {
                names.add(rs.getString("COLUMN_NAME"));
            }
        }
        return names;
    }

    private static JSONObject export(TestApp.Client c, String edcase, String geTable) throws Exception {
        return json(c.post("queryGETExport", "case", edcase, "geTable", geTable));
    }

    /**
     * Requires msg ok, then reads the file that downfile names relative to the webapp root.
     */
    private static byte[] download(JSONObject reply) throws Exception {
        assertEquals("ok", reply.getString("msg"));
        return Files.readAllBytes(TestApp.webapp().resolve(reply.getString("downfile")));
    }

    /**
     * geTable carries the fid returned by upload, the key, and a map of the items to import,
     * grouped by kind.
     */
    private static JSONObject importfile(TestApp.Client c, String geTable) throws Exception {
        return json(c.post("GETImport", "case", "importfile", "geTable", geTable));
    }

    @Test
    void designsGoOverToASecondUnitWithTheirTablesViewsAndOuterDatabases() throws Exception {
        TestApp.Client admin = TestApp.admin();
        // dir is the parent folder of the new table, reused as the target of the new page.
        String tid = TestApp.table(admin, "hio导出" + TestApp.STAMP, "客户", "金额");
        String dir = TestApp.sql(TestApp.DB, "select parentid from getabletree where id=?", tid).get(0);
        // addtable with newdir creates a page in the same folder and returns its id.
        String page = DesignIT.ge(admin, "addtable", "{\"selid\":\"" + dir + "\",\"newdir\":\"hio页" + TestApp.STAMP
                + "\",\"outdbid\":\"0\",\"outdbmap\":\"\",\"selfdbtname\":\"\"}").getString("id");
        // Gives the page FreeMarker code so it has content that travels with the export.
        assertEquals("ok", DesignIT.ge(admin, "editobjextcode", "{\"getableid\":\"" + page
                + "\",\"objid\":\"ftl\",\"fashionid\":\"\",\"mode\":\"freeMarker\",\"title\":\"页\",\"codes\":\"<b>1</b>\"}").getString("msg"));
        // a view and an outer database come only from a design file made elsewhere
        String made = "MESAEXPORT"
                + record("OUT", "{\"t\":\"outdb\",\"id\":\"" + OID + "\",\"name\":\"hio外库" + TestApp.STAMP + "\",\"content\":{\"url\":\"localhost\"},"
                        + "\"state\":\"启用\",\"type\":\"mysql\",\"parentid\":\"\"}")
                + record("GEV", "{\"t\":\"gev\",\"id\":\"" + VID + "\",\"name\":\"hio视图" + TestApp.STAMP + "\",\"dbid\":\"0\",\"content\":{\"tables\":[{\"tid\":\""
                        + tid + "\"}]},\"state\":\"启用\",\"type\":\"sql\",\"parentid\":\"\"}")
                + record("LST", "[{\"t\":\"outdb\",\"id\":\"" + OID + "\",\"name\":\"外库\"},{\"t\":\"gev\",\"id\":\"" + VID + "\",\"name\":\"视图\"}]");
        // The file is MESAEXPORT followed by the OUT, GEV and LST records, uploaded with an empty
        // key; text is the upload id later sent as fid.
        JSONObject up = json(admin.upload("GETImport?case=upload&key=", "made.mge.rar", made.getBytes(StandardCharsets.UTF_8)));
        assertTrue(up.getString("list").contains("data-id='" + VID + "'"));
        // Both items import, with the outer database reported before the view.
        assertEquals("[{\"iid\":\"\",\"text\":\" 完成导入！【hio外库" + TestApp.STAMP + "】\"},{\"iid\":\"\",\"text\":\" 完成导入！【hio视图" + TestApp.STAMP + "】\"}]",
                importfile(admin, "{\"fid\":\"" + up.getString("text") + "\",\"import\":{\"gev\":{\"" + VID + "\":{}},\"out\":{\"" + OID + "\":{}}}}")
                        .getString("importlist"));

        // Here getableids is a JSON string holding an escaped array, and listing the folder yields
        // both the table and the page.
        String checklist = admin.post("queryGETExport", "case", "getexportget", "geTable", "{\"getableids\":\"[\\\"" + dir + "\\\"]\"}");
        assertTrue(checklist.contains("data-tid='" + tid + "'") && checklist.contains("data-tid='" + page + "'"));
        // a view id that is gone is left out of the list
        String views = admin.post("queryGETExport", "case", "getexportview", "geTable", "{\"getableids\":[\"hiogone\",\"" + VID + "\"]}");
        // The view listing also shows the table named in the view content.
        assertTrue(views.contains("data-vid='" + VID + "'") && views.contains("data-tid='" + tid + "'"));
        assertTrue(admin.post("queryGETExport", "case", "getexportoutdb", "geTable", "{\"getableids\":[\"" + OID + "\"]}").contains("data-oid='" + OID + "'"));
        byte[] file = download(export(admin, "getexportfile", "{\"tids\":[\"" + dir + "\",\"" + tid + "\",\"" + page + "\"],\"vids\":[\"" + VID + "\"],\"oids\":[\"" + OID + "\"],\"key\":\"pw\"}"));
        // ISO-8859-1 maps each byte to one char, so this searches the raw bytes of the keyed
        // export for the plain header.
        assertFalse(new String(file, StandardCharsets.ISO_8859_1).contains("MESAEXPORT"));

        String unit = TestApp.UNIT + "hio";
        String db = TestApp.DB + "hio";
        // The second unit copies the test unit's parameters with getable 1 and dn switched to its
        // own database.
        assertEquals("配置成功!", admin.post("setDBP", "p", TestApp.unitParams(unit, TestApp.UDSID, ",\"getable\":\"1\"")
                .replace("\"dn\":\"" + TestApp.DB + "\"", "\"dn\":\"" + db + "\"")));
        try {
            // setDBT must report success before the unit can be logged into.
            assertTrue(admin.post("setDBT", "unit", unit, "udsid", TestApp.UDSID).startsWith("初始化成功"));
            TestApp.Client other = new TestApp.Client();
            assertEquals("ok", other.login(unit, "admin", "admin"));
            // A wrong key is rejected; the right key lists table, view and outer database in that
            // order, with (?s) letting .* cross line breaks.
            assertEquals(":: 文件秘钥不正确，或者文件已损坏！", json(other.upload("GETImport?case=upload&key=px", "e.mge.rar", file)).getString("msg"));
            up = json(other.upload("GETImport?case=upload&key=pw", "e.mge.rar", file));
            assertTrue(up.getString("list").matches("(?s).*data-id='" + tid + "'.*data-id='" + VID + "'.*data-id='" + OID + "'.*"));
            String fid = up.getString("text");
            // Without fid the server asks for a new upload, and without an import map it asks for
            // items to be chosen.
            assertEquals("请重新上传导入模板文件！", importfile(other, "{\"key\":\"pw\",\"import\":{}}").getString("msg"));
            assertEquals("请选定要导入的项目！", importfile(other, "{\"fid\":\"" + fid + "\",\"key\":\"pw\"}").getString("msg"));
            // Splitting on the done text gives one more piece than occurrences when text follows
            // the last one, so five items are imported.
            assertEquals(5, importfile(other, "{\"fid\":\"" + fid + "\",\"key\":\"pw\",\"import\":{\"get\":{\"" + dir + "\":{},\"" + tid + "\":{},\""
                    + page + "\":{}},\"gev\":{\""
                    + VID + "\":{}},\"out\":{\"" + OID + "\":{}}}}").getJSONArray("importlist").toString().split("完成导入").length - 1);

            // The table's data table gets the same columns in the second database.
            assertEquals(columns(TestApp.DB, "m" + tid), columns(db, "m" + tid));
            // Both table and page keep dir as their parent; both expected entries are dir, so row
            // order does not matter.
            assertEquals(List.of(dir, dir), TestApp.sql(db, "select parentid from getabletree where id in (?,?)", tid, page));
            assertTrue(other.get("getGEViewTree").contains("\"" + VID + "\""));
            assertTrue(other.get("getOutdbTree").contains("\"" + OID + "\""));
        } finally {
            // Cleanup runs even if an assertion fails.
            Files.deleteIfExists(TestApp.webapp().resolve("WEB-INF/classes/" + unit + ".db.properties"));
            TestApp.sql("", "DROP DATABASE IF EXISTS `" + db + "`");
        }
    }

    @Test
    void componentsAndPagesAreExportedAndImported() throws Exception {
        TestApp.Client admin = TestApp.admin();
        String comid = "hiocom" + TestApp.STAMP;
        String name = "hio组件" + TestApp.STAMP;
        // Stores a template component whose content holds one html fragment.
        assertEquals("{\"msg\":\"ok\"}", admin.post("addSvn", "svn", "{\"searchid\":\"" + comid + "\",\"type\":\"模板组件\",\"name\":\"" + name
                + "\",\"mark\":\"m\",\"restype\":\"hio\",\"content\":{\"html\":\"<b>表</b>\"}}"));
        assertTrue(admin.post("queryGETExport", "case", "getexportcom", "geTable", "{\"getableids\":[\"" + comid + "\"]}").contains("data-oid='" + comid + "'"));
        // An unknown component id gives a plain-text error, not JSON.
        assertEquals("组件不存在！", admin.post("queryGETExport", "case", "getexportcomsfile", "geTable", "{\"comids\":[\"nope\"]}"));

        byte[] coms = download(export(admin, "getexportcomsfile", "{\"comids\":[\"" + comid + "\"],\"key\":\"pw\"}"));
        JSONObject up = json(admin.upload("GETImport?case=upload&key=pw", "c.mge.rar", coms));
        assertTrue(up.getString("list").contains("data-id='" + comid + "'"));
        // Importing into the same unit with over true reports that the item exists and was
        // overwritten.
        assertEquals("[{\"iid\":\"\",\"text\":\" 已存在，覆盖导入！\"}]", importfile(admin, "{\"fid\":\"" + up.getString("text")
                + "\",\"key\":\"pw\",\"import\":{\"com\":{\"" + comid + "\":{\"over\":true}}}}").getString("importlist"));

        // The single-component export goes through queryGEFasion and is uploaded back through
        // FileUpload.
        byte[] com = download(json(admin.get("queryGEFasion?model=exportcom&oid=" + comid)));
        assertEquals("{\"msg\":\"ok\",\"text\":\"导入完毕！\"}", admin.upload("FileUpload?case=uploadcomponent", "c.com.rar", com));
        String tree = admin.get("queryGEFasion?model=getcomstree");
        // The tree then shows both the name and the name followed by "-".
        assertTrue(tree.contains("\"text\":\"" + name + "\"") && tree.contains("\"text\":\"" + name + "-\""));
        // The component under comid still holds its original html.
        assertEquals("<b>表</b>", json(admin.get("queryGEFasion?model=getcom&oid=" + comid)).getJSONObject("content").getString("html"));

        // a name with double quotes still gives files that upload
        String quoted = comid + "q";
        // The name holds escaped double quotes inside the svn JSON.
        assertEquals("{\"msg\":\"ok\"}", admin.post("addSvn", "svn", "{\"searchid\":\"" + quoted + "\",\"type\":\"模板组件\",\"name\":\"组件\\\"甲\\\"" + TestApp.STAMP
                + "\",\"mark\":\"m\",\"restype\":\"hio\",\"content\":{\"html\":\"<b>表</b>\"}}"));
        // The keyed multi-component export of the quoted name still uploads and lists its id.
        assertTrue(json(admin.upload("GETImport?case=upload&key=pw", "q.mge.rar", download(export(admin, "getexportcomsfile", "{\"comids\":[\"" + quoted + "\"],\"key\":\"pw\"}"))))
                .getString("list").contains("data-id='" + quoted + "'"));
        assertEquals("{\"msg\":\"ok\",\"text\":\"导入完毕！\"}", admin.upload("FileUpload?case=uploadcomponent", "q.com.rar",
                download(json(admin.get("queryGEFasion?model=exportcom&oid=" + quoted)))));

        String page = "<html><body>页面 " + TestApp.STAMP + "</body></html>";
        // exportfashionhtml writes the posted HTML to a file that reads back unchanged as UTF-8.
        assertEquals(page, new String(download(export(admin, "exportfashionhtml", page)), StandardCharsets.UTF_8));
    }
}
