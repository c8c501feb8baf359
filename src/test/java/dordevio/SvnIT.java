/*
 * Covers the versioned-content store. addSvn saves a JSON record keyed by searchid and type.
 * querySvns reads a version list, the newest version or one version by its sid, and the design
 * queries getsvncontent and getsvncontents read the newest content as well. The second test saves
 * a bookmark record for the admin user and takes one table out of it through delSvn.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/** Versioned scripts; delSvn. */
class SvnIT {

    /**
     * Posts the record and returns only the reply's msg field, which is "ok" on success.
     */
    private static String add(TestApp.Client c, String svn) throws Exception {
        return JSONObject.fromObject(c.post("addSvn", "svn", svn)).getString("msg");
    }

    @Test
    void scriptsKeepTheirLastVersionsAndAreRead() throws Exception {
        TestApp.Client admin = TestApp.admin();
        String tid = TestApp.table(admin, "脚本表" + TestApp.STAMP, "甲");
        // The searchid combines the table id with the AfterNewSave event; getsvncontents below
        // returns contents keyed by this full string.
        String sid = "tid." + tid + ".bid.AfterNewSave";
        // Thirteen versions are saved, marks v1 to v13, each with content [{"n":i}].
        for (int i = 1; i <= 13; i++) {
            assertEquals("ok", add(admin, "{\"searchid\":\"" + sid + "\",\"type\":\"业务程式\",\"name\":\"保存后\",\"mark\":\"v" + i
                    + "\",\"content\":[{\"n\":" + i + "}]}"));
        }
        JSONArray list = JSONArray.fromObject(admin.post("querySvns", "model", "list", "searchkey", sid, "type", "业务程式"));
        // Only 11 versions are kept, newest first, with ver "0" on the newest: index 0 is v13 and
        // index 10 is v3, so v1 and v2 are gone.
        assertEquals(11, list.size());
        assertEquals("v13", list.getJSONObject(0).getString("mark"));
        assertEquals("0", list.getJSONObject(0).getString("ver"));
        assertEquals("v3", list.getJSONObject(10).getString("mark"));
        assertEquals("[{\"n\":13}]", JSONObject.fromObject(admin.post("querySvns", "model", "last", "searchkey", sid, "type", "业务程式"))
                .getString("content"));
        // Index 2 of the list is v11 (13 minus 2), and fetching it by its sid returns content
        // n=11.
        assertEquals("[{\"n\":11}]", JSONObject.fromObject(admin.post("querySvns", "model", "byid", "searchkey",
                list.getJSONObject(2).getString("sid"))).getString("content"));
        // A searchkey with no records gives the no-data reply instead of JSON.
        assertTrue(admin.post("querySvns", "model", "last", "searchkey", sid + "x", "type", "业务程式").contains("无数据！"));

        JSONObject one = DesignIT.query(admin, "getsvncontent", tid, ",\"objid\":\"AfterNewSave\",\"mode\":\"业务程式\"");
        assertEquals("[{\"n\":13}]", one.getJSONObject("svn").getString("content"));
        JSONObject all = DesignIT.query(admin, "getsvncontents", tid, ",\"oid\":\"After\",\"type\":\"业务程式\"");
        assertEquals("[{\"n\":13}]", all.getJSONObject("contents").getString(sid));
    }

    /** delSvn's delnav and delnavmark are run from the panels' links in NavIT; here the bookmark of one table. */
    @Test
    void aTableLeavesTheUsersBookmarks() throws Exception {
        TestApp.Client admin = TestApp.admin();
        // Bookmarks use the user's row id in the unit database as their searchid.
        String uid = TestApp.sql(TestApp.DB, "select id from users where name='admin'").get(0);
        // The bookmark content holds two tables, t1 and t2, under addbill.
        assertEquals("ok", add(admin, "{\"searchid\":\"" + uid + "\",\"type\":\"用户书签\",\"name\":\"新增表单\",\"content\":{\"addbill\":{"
                + "\"t1\":{\"cnt\":1,\"name\":\"一\",\"iconid\":0},\"t2\":{\"cnt\":2,\"name\":\"二\",\"iconid\":0}}}}"));
        // delbookmark removes only the named table from the latest bookmark record, so t2 remains.
        assertEquals("{\"msg\":\"ok\"}", admin.post("delSvn", "svn", "{\"mode\":\"delbookmark\",\"tid\":\"t1\"}"));
        JSONObject left = JSONObject.fromObject(admin.post("querySvns", "model", "last", "searchkey", uid, "type", "用户书签"))
                .getJSONObject("content").getJSONObject("addbill");
        assertEquals("[t2]", left.keySet().toString());
    }
}
