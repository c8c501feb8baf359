/*
 * A @BeforeAll step creates role ROLE and sets it as the unit's wxregrole, restoring the settings
 * afterwards. It registers a second user by writing a .wxmsg scan file and calling wxQR wxreguser,
 * keeping the username in user and the numeric id in userId. roleId and objId turn names into ids
 * through the query endpoints, and login opens a fresh session for the second user. The last test
 * logs in again after each change of grants before checking what the user sees.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Roles, grants, permission lists and strategies; then the rules as a second user holding a role sees them.
 * The second user registers the only way the program has, WeChat self-registration (wxQR wxreguser), with the
 * unit's registration role; the scan is written as WeChat's message handler writes it.
 */
class RolesIT {

    /**
     * STAMP makes the role name and the password unique per run; all tests share them.
     */
    private static final String ROLE = "角色" + TestApp.STAMP;
    private static final String PASSWORD = "pw" + TestApp.STAMP;
    /**
     * Filled in by secondUser, which leaves userId at 0 if no listed row matches user.
     */
    private static String user;
    private static int userId;

    @BeforeAll
    static void secondUser() throws Exception {
        TestApp.Client admin = TestApp.admin();
        assertEquals("ok", admin.post("addRole", "roleid", "0", "rolename", ROLE, "roledescription", "test"));
        JSONObject saved = JSONObject.fromObject(admin.post("editUInfo", "case", "getinfo", "p", "{}")).getJSONObject("ps");
        // Works on a copy so that saved can be written back unchanged in the finally block.
        JSONObject ps = JSONObject.fromObject(saved.toString());
        ps.put("wxregrole", ROLE);
        assertTrue(admin.post("editUInfo", "case", "editinfo", "p", ps.toString()).contains("\"ok\""));
        try {
            TestApp.Client c = new TestApp.Client();
            c.get("login?unit=" + TestApp.UNIT);
            String id = "r" + TestApp.STAMP;
            Path dir = Files.createDirectories(TestApp.webapp().resolve("files/wxmsg"));
            // The scan file is named by the same id later passed to wxreguser, and holds a
            // creation time in milliseconds and a user token built from STAMP.
            Files.writeString(dir.resolve(id + ".wxmsg"), "CreateTime：" + System.currentTimeMillis() + " user：o" + TestApp.STAMP + "roles");
            JSONObject reg = JSONObject.fromObject(c.post("wxQR", "unit", TestApp.UNIT, "case", "wxreguser", "id", id, "mypwd", PASSWORD));
            user = reg.getString("username");
        } finally {
            // Restores the original settings even if the registration fails.
            admin.post("editUInfo", "case", "editinfo", "p", saved.toString());
        }
        for (Object o : JSONArray.fromObject(admin.get("queryUsers?type=allandroles"))) {
            if (((JSONObject) o).getString("username").equals(user)) {
                userId = ((JSONObject) o).getInt("fid");
            }
        }
    }

    /**
     * Returns the rid of the first role with this name that client c can see, or 0 when there is
     * none; the tests use 0 to show that a role is hidden.
     */
    static int roleId(TestApp.Client c, String rolename) throws Exception {
        for (Object o : JSONArray.fromObject(c.get("queryRoles?type=all"))) {
            if (((JSONObject) o).getString("rolename").equals(rolename)) {
                return ((JSONObject) o).getInt("rid");
            }
        }
        return 0;
    }

    /** The id of a default object, in the order DbDao.addDefaultObjs registers them (all granted to administrator). */
    static int objId(TestApp.Client admin, String title) throws Exception {
        // A TreeSet sorts the ids ascending and collapses the several grant rows per object into
        // one id.
        java.util.TreeSet<Integer> oids = new java.util.TreeSet<>();
        int rid = roleId(admin, "管理");
        for (Object o : JSONArray.fromObject(admin.get("queryPermis?type=all"))) {
            if (((JSONObject) o).getInt("rid") == rid) {
                oids.add(((JSONObject) o).getInt("oid"));
            }
        }
        // The title's position picks the object; for example, 用户 at index 7 gives the eighth
        // smallest oid. An unknown title gives -1, for which skip throws IllegalArgumentException.
        int i = java.util.List.of("文件", "文章", "目录分类", "通知消息", "日志", "角色", "计划任务", "用户", "权限").indexOf(title);
        return oids.stream().skip(i).findFirst().get();
    }

    private static TestApp.Client login() throws Exception {
        TestApp.Client c = new TestApp.Client();
        // Every call opens a new session, so each login sees the grants in force at that moment.
        assertEquals("ok", c.login(TestApp.UNIT, user, PASSWORD));
        return c;
    }

    @Test
    void addRoleAddsUpdatesAndRefusesADuplicate() throws Exception {
        TestApp.Client admin = TestApp.admin();
        String name = "采购" + TestApp.STAMP;
        assertEquals("ok", admin.post("addRole", "roleid", "0", "rolename", name, "roledescription", "买"));
        // The duplicate message comes with surrounding whitespace, hence trim.
        assertEquals("新增失败! 此角色名已经存在了!", admin.post("addRole", "roleid", "0", "rolename", name, "roledescription", "又").trim());
        int rid = roleId(admin, name);
        // A nonzero roleid updates that role instead of adding one, and the quotes in the
        // description are escaped in the JSON listing.
        assertEquals("ok", admin.post("addRole", "roleid", "" + rid, "rolename", name, "roledescription", "卖\"货\""));
        assertTrue(JSONArray.fromObject(admin.get("queryRoles?type=all")).toString()
                .contains("{\"rid\":" + rid + ",\"uid\":0,\"oid\":0,\"num\":\"1\",\"rolename\":\"" + name + "\",\"description\":\"卖\\\"货\\\"\""));

        // Registration gave the second user exactly one role, ROLE.
        JSONArray mine = JSONArray.fromObject(admin.get("queryRoles?type=user&userid=" + userId));
        assertEquals(1, mine.size());
        assertEquals(ROLE, mine.getJSONObject(0).getString("rolename"));
        assertEquals(userId, mine.getJSONObject(0).getInt("uid"));
    }

    @Test
    void grantsListSwapAndCarryAStrategy() throws Exception {
        TestApp.Client admin = TestApp.admin();
        String name = "仓管" + TestApp.STAMP;
        admin.post("addRole", "roleid", "0", "rolename", name, "roledescription", "");
        int rid = roleId(admin, name);
        int users = objId(admin, "用户");
        int files = objId(admin, "文件");

        // Granting the same operation twice leaves one row, whose sid is -1 while no strategy is
        // set.
        assertEquals("ok", admin.post("addObjRole", "roleid", "" + rid, "objid", "" + users, "opname", "查询"));
        assertEquals("ok", admin.post("addObjRole", "roleid", "" + rid, "objid", "" + users, "opname", "查询"));
        JSONArray one = JSONArray.fromObject(admin.get("queryPermis?type=objrole&objid=" + users + "&roleid=" + rid));
        assertEquals(1, one.size());
        assertEquals("查询", one.getJSONObject(0).getString("opname"));
        assertEquals(-1, one.getJSONObject(0).getInt("sid"));

        // An empty opname adds all seven operations, listed in the description in the order shown.
        assertEquals("ok", admin.post("addObjRole", "roleid", "" + rid, "objid", "" + files, "opname", ""));
        JSONArray all = JSONArray.fromObject(admin.get("queryPermis?type=objrole&objid=" + files + "&roleid=" + rid));
        assertEquals(7, all.size());
        assertTrue(admin.get("queryPermis?type=obj&objid=" + files).contains("\"rid\":" + rid + ",\"oid\":" + files
                + ",\"rolename\":\"" + name + "\",\"description\":\"新增 修改 删除 查询 锁定 导出 导入 \",\"strategy\":\"\""));
        JSONObject last = all.getJSONObject(6);
        // In the type=all listing, a grant row's pid appears as fid and its opname as optype.
        assertTrue(admin.get("queryPermis?type=all").contains("{\"rid\":" + rid + ",\"oid\":" + files + ",\"fid\":" + last.getInt("pid")
                + ",\"optype\":\"" + last.getString("opname") + "\"}"));

        int p0 = all.getJSONObject(0).getInt("pid");
        int p1 = all.getJSONObject(1).getInt("pid");
        // After the swap, the row listed first still has id p0 but carries the operation that was
        // listed second.
        assertEquals("ok", admin.post("editPermit", "mode", "swapid", "id1", "" + p0, "id2", "" + p1));
        JSONArray swapped = JSONArray.fromObject(admin.get("queryPermis?type=objrole&objid=" + files + "&roleid=" + rid));
        assertEquals(p0, swapped.getJSONObject(0).getInt("pid"));
        assertEquals(all.getJSONObject(1).getString("opname"), swapped.getJSONObject(0).getString("opname"));

        // editstrategy attaches a where clause to the 查询 grant; afterwards stgypermi lists 查询, sid
        // is positive and the strategy column names 查询.
        assertEquals("ok", admin.post("editPermit", "mode", "editstrategy", "oid", "" + users, "rid", "" + rid, "op", "查询", "stgy", "{\"wheresql\":\"1=1\"}"));
        assertTrue(admin.get("queryPermis?type=stgypermi&objid=" + users).contains("{\"permi\":\"查询\"}"));
        JSONObject s = null;
        for (Object o : JSONArray.fromObject(admin.post("queryPermis", "type", "stgyrole", "objid", "" + users, "opt", "查询"))) {
            if (((JSONObject) o).getInt("rid") == rid) {
                s = (JSONObject) o;
            }
        }
        assertEquals(name, s.getString("role"));
        assertTrue(s.getInt("sid") > 0);
        assertTrue(admin.get("queryPermis?type=obj&objid=" + users).contains("\"rolename\":\"" + name + "\",\"description\":\"查询 \",\"strategy\":\"查询 \""));
        // An unknown mode is answered with 编辑失败！.
        assertEquals("编辑失败！", admin.post("editPermit", "mode", "nosuch"));
    }

    @Test
    void aSecondUserGetsWhatItsRoleIsGrantedAndNoMore() throws Exception {
        TestApp.Client admin = TestApp.admin();
        int rid = roleId(admin, ROLE);
        TestApp.Client u = login();
        // With no grants, the second user gets empty lists, an empty reply from addRole, and none
        // of the admin's timer tasks.
        assertEquals("[]", u.get("queryUsers?type=allandroles").trim());
        assertEquals("[]", u.get("queryRoles?type=all").trim());
        assertEquals("", u.post("addRole", "roleid", "0", "rolename", "x" + TestApp.STAMP, "roledescription", ""));
        String timer = JSONObject.fromObject(admin.post("addTask", "fid", "0", "title", "定时", "content", "{}", "nexttime", "2030-07-01 09:00",
                "categoryid", "1", "state", "执行", "type", "timertask")).getString("fid");
        assertEquals("[]", u.get("getTask?type=timertask"));
        admin.post("delTask", "fid", timer);

        int users = objId(admin, "用户");
        int permis = objId(admin, "权限");
        // Grants 查询 on users, every operation on roles and 查询 on permissions, then logs in again.
        assertEquals("ok", admin.post("addObjRole", "roleid", "" + rid, "objid", "" + users, "opname", "查询"));
        assertEquals("ok", admin.post("addObjRole", "roleid", "" + rid, "objid", "" + objId(admin, "角色"), "opname", ""));
        assertEquals("ok", admin.post("addObjRole", "roleid", "" + rid, "objid", "" + permis, "opname", "查询"));
        u = login();

        JSONArray list = JSONArray.fromObject(u.get("queryUsers?type=allandroles"));
        assertTrue(list.toString().contains("\"username\":\"" + user + "\""));
        // Even with 查询 on users, the admin's row and the 管理 role stay hidden, while 系统管理 is
        // visible.
        assertEquals(null, UsersIT.adminRow(list));
        assertEquals(null, UsersIT.adminRow(JSONArray.fromObject(u.get("queryUsers?type=all"))));
        int adminRole = roleId(admin, "管理");
        assertEquals("[]", u.get("queryUsers?type=role&roleid=" + adminRole));
        assertEquals(0, roleId(u, "管理"));
        assertNotEquals(0, roleId(u, "系统管理"));
        assertFalse(u.get("queryPermis?type=obj&objid=" + users).contains("administrator"));
        assertTrue(u.get("queryPermis?type=obj&objid=" + users).contains(ROLE));
        assertEquals("ok", u.post("addRole", "roleid", "0", "rolename", "x" + TestApp.STAMP, "roledescription", ""));

        // With only 查询 on permissions, swapping is refused, and granting 修改 gets an empty reply.
        assertEquals(":: 没有权限！", u.post("editPermit", "mode", "swapid", "id1", "1", "id2", "2"));
        assertEquals("", u.post("addObjRole", "roleid", "" + rid, "objid", "" + permis, "opname", "修改"));

        // A strategy whose where clause matches only ROLE narrows the roles query, so after a new
        // login exactly one role is listed.
        assertEquals("ok", admin.post("editPermit", "mode", "editstrategy", "oid", "" + objId(admin, "角色"), "rid", "" + rid, "op", "查询",
                "stgy", "{\"wheresql\":\"rolename='" + ROLE + "'\"}"));
        u = login();
        JSONArray roles = JSONArray.fromObject(u.get("queryRoles?type=all"));
        assertEquals(1, roles.size());
        assertEquals(ROLE, roles.getJSONObject(0).getString("rolename"));
    }
}
