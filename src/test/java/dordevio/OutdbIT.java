/*
 * Creates an outer-database folder through addOutdb, checks that the same name is refused, and
 * adds a subfolder and a table map. Rows for a working connection, a wrong-password connection and
 * a top-level entry are then inserted into outdb by SQL. Against these rows it checks the parent
 * links in the getOutdbTree JSON, that mode=dir leaves the connection out, and what testOutdb
 * replies for each. The second schema, named after the test database with o appended, exists only
 * between its creation and the finally block that drops it.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.sf.json.JSONObject;

/** Outer databases: folders, table maps, the tree and the connection test against a second database. */
class OutdbIT {

    @Test
    void foldersMapsTreeAndConnectionTest() throws Exception {
        TestApp.Client admin = TestApp.admin();
        // STAMP keeps the name unique across runs, because repeating a name makes addOutdb reply
        // msg false, as the next line asserts.
        String name = "接口目录" + TestApp.STAMP;
        String dir = JSONObject.fromObject(admin.post("addOutdb", "selid", "", "newdir", name)).getString("id");
        assertEquals("{\"msg\":\"false\"}", admin.post("addOutdb", "selid", "", "newdir", name));
        String sub = JSONObject.fromObject(admin.post("addOutdb", "selid", dir, "newdir", "子")).getString("id");
        // addOutdbmap replies with the id of the folder it added to, and the map is stored as an
        // empty object under maps in that row's content.
        assertEquals(dir, JSONObject.fromObject(admin.post("addOutdbmap", "selid", dir, "newmap", "t_order")).getString("id"));
        assertEquals(List.of("{\"maps\":{\"t_order\":{}}}"), TestApp.sql(TestApp.DB, "select content from outdb where id=?", dir));

        // a MariaDB database of its own, described by an outdb row (connection settings are not edited through the source)
        String second = TestApp.DB + "o";
        TestApp.sql("", "CREATE DATABASE IF NOT EXISTS `" + second + "`");
        try {
            // Uses DB_HOST when set, otherwise localhost; both connection rows use the same user
            // as the test database and differ only in the password.
            String host = System.getenv().getOrDefault("DB_HOST", "localhost");
            String insert = "insert into outdb(id,parentid,name,type,state,content) values(?,?,?,'MySQL','启用',?)";
            TestApp.sql(TestApp.DB, insert, "ok" + TestApp.STAMP, dir, "第二库" + TestApp.STAMP, "{\"url\":\"" + host + "\",\"dbname\":\"" + second
                    + "\",\"user\":\"" + TestApp.DB_USER + "\",\"password\":\"" + TestApp.DB_PASSWORD + "\",\"maps\":{\"t_order\":{}}}");
            TestApp.sql(TestApp.DB, insert, "bad" + TestApp.STAMP, dir, "错库" + TestApp.STAMP, "{\"url\":\"" + host + "\",\"dbname\":\"" + second
                    + "\",\"user\":\"" + TestApp.DB_USER + "\",\"password\":\"not-the-password\"}");
            // A null parentid appears in the tree with parent "#", the root.
            TestApp.sql(TestApp.DB, insert, "top" + TestApp.STAMP, null, "顶层库" + TestApp.STAMP, "{}");

            String tree = admin.get("getOutdbTree");
            assertTrue(tree.contains("\"id\":\"top" + TestApp.STAMP + "\",\"parent\":\"#\""), tree);
            assertTrue(tree.contains("{\"id\":\"" + sub + "\",\"parent\":\"" + dir + "\""));
            assertTrue(tree.contains("\"id\":\"ok" + TestApp.STAMP + "\",\"parent\":\"" + dir + "\""));
            // mode=dir lists folders only, so the connection row is absent.
            assertTrue(!admin.get("getOutdbTree?mode=dir").contains("ok" + TestApp.STAMP));

            assertEquals("{\"msg\":\"ok\"}", admin.post("testOutdb", "outdbid", "ok" + TestApp.STAMP));
            assertEquals("{\"msg\":\"测试失败！\"}", admin.post("testOutdb", "outdbid", "bad" + TestApp.STAMP));
            // A folder row holds no connection settings, so testOutdb fails for it just as it does
            // for the wrong password.
            assertEquals("{\"msg\":\"测试失败！\"}", admin.post("testOutdb", "outdbid", dir));
        } finally {
            TestApp.sql("", "DROP DATABASE IF EXISTS `" + second + "`");
        }
    }
}
