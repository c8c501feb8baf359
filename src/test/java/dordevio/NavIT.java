/*
 * Drives the getGETNav navigation endpoint as the admin, after turning on the unit's adminnav
 * setting; the saved settings are put back in a finally block. The first test makes a table and
 * reads its navigation path to get the folder id. It shows that the table's tile appears only
 * after a grant, then adds bookmarks with addSvn and removes them with delSvn. The second test
 * adds a shared and an own home favourite, checks how getChart renders and orders them, and
 * deletes the shared one. find carries keys from the rendered HTML into the later requests.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import net.sf.json.JSONObject;

/** Tile navigation, its path, navigation bookmarks and home favourites, added through addSvn and removed through delSvn. */
class NavIT {

    /**
     * Returns capture group 1 of the first match, so every regex passed here needs at least one
     * group; when nothing matches, the test fails with the regex as its message.
     */
    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex);
        return m.group(1);
    }

    /**
     * Saves the unit settings through the editinfo case, first copying logo into logoimg so the
     * value that getinfo returned is sent back under that key; ps is changed in place.
     */
    private static String unitInfo(TestApp.Client admin, JSONObject ps) throws Exception {
        ps.put("logoimg", ps.getString("logo"));
        return admin.post("editUInfo", "case", "editinfo", "p", ps.toString());
    }

    @Test
    void navigationTilesPathAndBookmarks() throws Exception {
        TestApp.Client admin = TestApp.admin();
        // A client with no session gets the re-login text, not an empty body.
        assertEquals("请从新登录！", new TestApp.Client().get("getGETNav?model=Nav&pid="));
        assertEquals("", admin.get("getGETNav?model=Nav&pid=")); // admin navigates only where the unit sets adminnav
        // The original settings stay in ps so the finally block can restore them.
        JSONObject ps = JSONObject.fromObject(admin.post("editUInfo", "case", "getinfo", "p", "{}")).getJSONObject("ps");
        try {
            // A copy made through toString gets adminnav, which leaves ps as it was read.
            assertEquals("{\"msg\":\"ok\"}", unitInfo(admin, JSONObject.fromObject(ps.toString()).element("adminnav", "1")));
            String tid = TestApp.table(admin, "导航表", "名称");
            String path = admin.get("getGETNav?model=getNavPath&pid=" + tid);
            // The path HTML links each ancestor through a getNavBar call; the id of the 导航表目录
            // folder is captured and used as pid for the Nav listings below.
            String dir = find(path, "getNavBar\\('([^']+)','Nav','导航表目录'\\)");
            assertTrue(path.startsWith("<li><a href='#' onclick=\"getNavBar(null,'Nav','首页');\">首页</a></li>"));
            // With title 收藏, the path includes a BookMarks link instead.
            assertTrue(admin.get("getGETNav?model=getNavPath&title=%E6%94%B6%E8%97%8F&pid=" + tid).contains("'BookMarks','收藏'"));

            assertFalse(admin.get("getGETNav?model=Nav&pid=" + dir).contains("gebills.html?tid=" + tid)); // no grant on the table yet
            String admins = TestApp.sql(TestApp.DB, "select id from roles where rolename='administrator'").get(0);
            String obj = TestApp.sql(TestApp.DB, "select id from objs where objname='导航表'").get(0);
            // An empty opname grants the role every operation on the object
            // (grantsListSwapAndCarryAStrategy counts seven), and after that the folder listing
            // links to gebills.html for the table.
            assertEquals("ok", admin.post("addObjRole", "roleid", admins, "objid", obj, "opname", ""));
            assertTrue(admin.get("getGETNav?model=Nav&pid=" + dir).contains("<a class='nava getnav' href='gebills.html?tid=" + tid + "&title="));

            // a shared bookmark in the folder, and one of the user's own
            String uid = TestApp.sql(TestApp.DB, "select id from users where name='admin'").get(0);
            // The searchid prefix pid.<folder> attaches this bookmark to the navigation folder,
            // and uid.<admin id> in the next call attaches that one to the user's own BookMarks
            // list.
            assertEquals("{\"msg\":\"ok\"}", admin.post("addSvn", "svn", "{\"searchid\":\"pid." + dir + "夹签\",\"type\":\"导航书签\",\"name\":\"夹签\","
                    + "\"content\":{\"http\":\"s?p=folder\",\"title\":\"夹签\",\"img\":\"img/note.png\"}}"));
            // openatlocal true renders as target='', while the folder bookmark without it renders
            // target='_blank', as the next two assertions check.
            assertEquals("{\"msg\":\"ok\"}", admin.post("addSvn", "svn", "{\"searchid\":\"uid." + uid + "自签\",\"type\":\"导航书签\",\"name\":\"自签\","
                    + "\"content\":{\"http\":\"s?p=own\",\"title\":\"自签\",\"openatlocal\":true}}"));
            String nav = admin.get("getGETNav?model=Nav&pid=" + dir);
            assertTrue(nav.contains("<a class='nava selfnav' href='s?p=folder' target='_blank'>"));
            String marks = admin.get("getGETNav?model=BookMarks");
            assertTrue(marks.contains("<a class='nava selfnav' href='s?p=own' target=''>"));

            // For each bookmark, the key is read from its rendered delNavMarks call; the same
            // delete is refused with vid 1 and accepted with vid 0.
            for (String[] m : new String[][]{{nav, "pid." + dir + "夹签"}, {marks, "uid." + uid + "自签"}}) {
                String key = find(m[0], "delNavMarks\\('导航书签','" + m[1] + "',0,'([^']+)'\\)");
                assertEquals("{\"msg\":\":: 无权限！\"}", admin.post("delSvn", "svn", "{\"mode\":\"delnavmark\",\"type\":\"导航书签\",\"sid\":\"" + m[1]
                        + "\",\"vid\":1,\"pid\":\"" + key + "\"}"));
                assertEquals("{\"msg\":\"ok\"}", admin.post("delSvn", "svn", "{\"mode\":\"delnavmark\",\"type\":\"导航书签\",\"sid\":\"" + m[1]
                        + "\",\"vid\":0,\"pid\":\"" + key + "\"}"));
            }
            // After the deletes, neither link appears in its list.
            assertFalse(admin.get("getGETNav?model=Nav&pid=" + dir).contains("s?p=folder"));
            assertFalse(admin.get("getGETNav?model=BookMarks").contains("s?p=own"));
        } finally {
            // Runs even when an assertion fails, so the unit leaves this test with its original
            // adminnav value.
            unitInfo(admin, ps);
        }
    }

    @Test
    void homeFavourites() throws Exception {
        TestApp.Client admin = TestApp.admin();
        String uid = TestApp.sql(TestApp.DB, "select id from users where name='admin'").get(0);
        // Both favourites have type 首页收藏: uid.all makes one shared, and uid.<admin id> makes one
        // the admin's own, which carries a javascript: link.
        for (String[] fav : new String[][]{{"all", "共享收藏", "gebills.html?tid=T1"}, {uid, "自己收藏", "javascript:alert(1)"}}) {
            assertEquals("{\"msg\":\"ok\"}", admin.post("addSvn", "svn", "{\"searchid\":\"uid." + fav[0] + "\",\"type\":\"首页收藏\",\"name\":\"" + fav[1]
                    + "\",\"content\":{\"http\":\"" + fav[2] + "\",\"title\":\"" + fav[1] + "\",\"img\":\"img/a.png\",\"permi\":\"\"}}"));
        }
        String panel = admin.get("getChart");
        assertTrue(panel.contains("<a href='gebills.html?tid=T1' title='' target='_blank'>共享收藏</a>"));
        // The own favourite's javascript: link is rendered as href='#'.
        assertTrue(panel.contains("<a href='#' title='' target='_blank'>自己收藏</a>"));
        assertTrue(panel.indexOf("自己收藏") < panel.indexOf("共享收藏")); // own favourites first

        // The key comes from the panel's delNav call; a vid of x is refused and the read key
        // succeeds, after which only the shared favourite is gone.
        String key = find(panel, "delNav\\('首页收藏','uid.all','共享收藏','([^']+)'\\)");
        String del = "{\"mode\":\"delnav\",\"type\":\"首页收藏\",\"sid\":\"uid.all\",\"name\":\"共享收藏\",\"vid\":\"";
        assertEquals("{\"msg\":\":: 无权限！\"}", admin.post("delSvn", "svn", del + "x\"}"));
        assertEquals("{\"msg\":\"ok\"}", admin.post("delSvn", "svn", del + key + "\"}"));
        panel = admin.get("getChart");
        assertFalse(panel.contains("共享收藏"));
        assertTrue(panel.contains("自己收藏"));
    }
}
