/*
 * Creates two layouts (模板样式) for a table and one component (模板组件) with addSvn. It then edits them
 * through the editGEFasion cases, reads the results back from getGEFasionTree and queryGEFasion,
 * and follows a page code on /s to its redirect. The second test saves FreeMarker and HTML page
 * code and reads it back through /s. It shows that rendered FreeMarker output stays the same until
 * clearfreemarkertemp, and that an HTML page keeps its address after a rename. msg unwraps the msg
 * field of a reply, and fasion posts one editGEFasion case and returns that field.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/** Layouts (模板样式), components, page codes and the FTL and HTML pages behind /s. */
class PagesIT {

    /**
     * Parses the reply as a JSON object and returns its msg field; json-lib throws if the key is
     * missing.
     */
    private static String msg(String reply) {
        return JSONObject.fromObject(reply).getString("msg");
    }

    /**
     * Posts the case name and the Fasion JSON, then returns only the msg text.
     */
    private static String fasion(TestApp.Client c, String edcase, String json) throws Exception {
        return msg(c.post("editGEFasion", "case", edcase, "Fasion", json));
    }

    @Test
    void layoutsPageCodesAndComponents() throws Exception {
        TestApp.Client admin = TestApp.admin();
        String tid = TestApp.table(admin, "样式表" + TestApp.STAMP, "客户");
        for (String oid : new String[] {"f1", "f2"}) {
            // The searchid tid.<table>.bid.<oid> ties each layout to the table, with f1 and f2 as
            // the layout ids.
            assertEquals("ok", msg(admin.post("addSvn", "svn", "{\"searchid\":\"tid." + tid + ".bid." + oid
                    + "\",\"type\":\"模板样式\",\"name\":\"样式" + oid + "\",\"content\":{\"oid\":\"" + oid + "\"}}")));
        }
        String com = "com." + TestApp.STAMP;
        // restype 页面 puts the component under the 页面 node, as the getcomstree check shows.
        assertEquals("ok", msg(admin.post("addSvn", "svn", "{\"searchid\":\"" + com + "\",\"type\":\"模板组件\",\"name\":\"组件"
                + TestApp.STAMP + "\",\"restype\":\"页面\",\"content\":{\"k\":1}}")));

        String page = "inv" + TestApp.STAMP;
        String f = "{\"tid\":\"" + tid + "\",\"name\":\"发票\",";
        // A page code can be held by only one layout: the same code on f2 is refused, and a code
        // of a single space counts as missing.
        assertEquals("ok", fasion(admin, "editfashionpage", f + "\"oid\":\"f1\",\"page\":\"" + page + "\"}"));
        assertEquals("与已有页码重复！", fasion(admin, "editfashionpage", f + "\"oid\":\"f2\",\"page\":\"" + page + "\"}"));
        assertEquals("缺少页码！", fasion(admin, "editfashionpage", f + "\"oid\":\"f2\",\"page\":\" \"}"));
        assertEquals("ok", fasion(admin, "editfasionname", "{\"tid\":\"" + tid + "\",\"oid\":\"f2\",\"name\":\"窄版\"}"));
        assertEquals("ok", fasion(admin, "editfashionlisthide", "{\"tid\":\"" + tid + "\",\"oid\":\"f2\",\"listhide\":true}"));
        // Making f1 the default adds [默认] to its tree text.
        assertEquals("ok", fasion(admin, "setdefaultfashion", "{\"tid\":\"" + tid + "\",\"oid\":\"f1\",\"name\":\"样式f1\"}"));
        // dupgefashion copies f1 under a new id, returned in id; the copy's page is empty, so the
        // page code stays unique.
        String dup = JSONObject.fromObject(admin.post("editGEFasion", "case", "dupgefashion", "Fasion",
                "{\"tid\":\"" + tid + "\",\"oldoid\":\"f1\",\"newname\":\"副本\"}")).getString("id");

        // The tree entries are keyed by id so the checks below do not depend on their order.
        JSONObject tree = new JSONObject();
        for (Object o : JSONArray.fromObject(admin.get("getGEFasionTree?tid=" + tid + "&mode=getfasiontree"))) {
            tree.put(((JSONObject) o).getString("id"), o);
        }
        assertEquals(3, tree.size());
        assertEquals("样式f1[默认]", tree.getJSONObject("f1").getString("text"));
        assertEquals(page, tree.getJSONObject("f1").getJSONObject("data").getString("page"));
        assertEquals("窄版", tree.getJSONObject("f2").getString("text"));
        assertTrue(tree.getJSONObject("f2").getJSONObject("data").getBoolean("listhide"));
        assertEquals("", tree.getJSONObject(dup).getJSONObject("data").getString("page"));
        // The list mode returns two of the three layouts; f2 is the one marked listhide above.
        assertEquals(2, JSONArray.fromObject(admin.get("getGEFasionTree?tid=" + tid + "&mode=getfasionlist")).size());

        JSONObject got = JSONObject.fromObject(admin.get("queryGEFasion?model=getfasion&tid=" + tid + "&oid=f1"));
        assertEquals(page, got.getJSONObject("content").getString("page"));
        assertEquals(1, JSONObject.fromObject(admin.get("queryGEFasion?model=getcom&oid=" + com)).getJSONObject("content").getInt("k"));
        assertTrue(admin.post("queryGEFasion", "model", "getcoms", "dir", "页面").contains("\"id\":\"" + com + "\""));
        assertTrue(admin.get("queryGEFasion?model=getcomstree").contains("\"id\":\"" + com + "\",\"parent\":\"页面\""));

        // The 302 is checked on the raw reply, and its Location names the table, default layout f1
        // and bid 0.
        HttpResponse<String> s = admin.send(HttpRequest.newBuilder(admin.uri("s?p=" + page)).GET().build());
        assertEquals(302, s.statusCode());
        assertTrue(s.headers().firstValue("Location").orElse("").startsWith("gebill.html?mode=redirect&tid=" + tid + "&fsid=f1&bid=0"));
    }

    @Test
    void ftlAndHtmlPagesRenderFromTheirFolders() throws Exception {
        TestApp.Client admin = TestApp.admin();
        String ftl = TestApp.table(admin, "模板页" + TestApp.STAMP, "甲");
        // Shared prefix for both FreeMarker saves; only the codes value appended to it differs.
        String code = "{\"getableid\":\"" + ftl + "\",\"objid\":\"ftl\",\"fashionid\":\"\",\"mode\":\"freeMarker\",\"title\":\"页\",\"codes\":";
        assertEquals("ok", DesignIT.ge(admin, "editobjextcode", code + "\"<b>${1+1}</b>\"}").getString("msg"));
        // ${1+1} rendering as 2 shows the template is evaluated, and the .ftl file is written
        // under files/<unit>/freemarker.
        assertEquals("<b>2</b>", admin.get("s?p=" + ftl));
        assertTrue(Files.exists(TestApp.webapp().resolve("files/" + TestApp.UNIT + "/freemarker/" + ftl + ".ftl")));
        assertEquals("ok", DesignIT.ge(admin, "editobjextcode", code + "\"<i>${2+2}</i>\"}").getString("msg"));
        // After new code is saved, /s still returns the earlier output; only after
        // clearfreemarkertemp does it render 4.
        assertEquals("<b>2</b>", admin.get("s?p=" + ftl));
        assertEquals("ok", DesignIT.ge(admin, "clearfreemarkertemp", "{\"getableid\":\"" + ftl + "\"}").getString("msg"));
        assertEquals("<i>4</i>", admin.get("s?p=" + ftl));
        // Saving FreeMarker code gives the table the type FTL.
        assertEquals("FTL", DesignIT.query(admin, "gettable", ftl, "").getString("type"));

        String html = TestApp.table(admin, "网页" + TestApp.STAMP, "甲");
        assertEquals("ok", DesignIT.ge(admin, "editobjextcode", "{\"getableid\":\"" + html
                + "\",\"objid\":\"html\",\"fashionid\":\"\",\"mode\":\"htmlpage\",\"title\":\"页\",\"codes\":\"<p>静态页</p>\"}").getString("msg"));
        assertEquals("<p>静态页</p>", admin.get("s?p=" + html));
        assertEquals("<p>静态页</p>", admin.post("queryGETable", "case", "getsvncontent", "geTable",
                "{\"getableid\":\"" + html + "\",\"objid\":\"html\",\"mode\":\"htmlpage\"}"));
        // The base case renames the table, and the page is still served at the same address, while
        // an unknown address does not return its text.
        DesignIT.ge(admin, "base", "{\"selid\":\"" + html + "\",\"newdir\":\"网页改" + TestApp.STAMP + "\",\"outdbid\":\"0\",\"outdbmap\":\"\"}");
        assertEquals("<p>静态页</p>", admin.get("s?p=" + html));
        assertFalse(admin.get("s?p=" + html + "x").contains("静态页"));
        String page = "pg" + TestApp.STAMP;
        // A page code of type 模板页码 gives the HTML page a second address under /s.
        assertEquals("ok", fasion(admin, "editfashionpage", "{\"tid\":\"" + html + "\",\"oid\":\"html\",\"name\":\"页\",\"page\":\"" + page
                + "\",\"type\":\"模板页码\"}"));
        assertEquals("<p>静态页</p>", admin.get("s?p=" + page));
    }
}
