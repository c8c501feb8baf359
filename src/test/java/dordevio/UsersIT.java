/*
 * Reads the user list as admin in its forms: with roles, all users, holders of one role and the
 * system variables. It also covers getUser look-ups by name, phone and email, and the online count
 * and user list for an anonymous client. A user with quotes in the nickname is inserted straight
 * into the database to check the JSON escaping.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/** The user list in its four forms, the look-ups and the online count, as admin. */
class UsersIT {

    /**
     * Linear search by username; returns null when admin is absent, so callers then fail on the
     * dereference.
     */
    static JSONObject adminRow(JSONArray users) {
        for (Object o : users) {
            if (((JSONObject) o).getString("username").equals("admin")) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    @Test
    void adminListsUsersRolesAndSysvars() throws Exception {
        TestApp.Client admin = TestApp.admin();
        JSONObject me = adminRow(JSONArray.fromObject(admin.get("queryUsers?type=allandroles")));
        assertEquals("administrator", me.getString("roles"));
        // The seeded admin's email is "@1", which getUser later finds.
        assertEquals("@1", me.getString("email"));
        // The row is deleted right after the list is fetched, before any assertion can fail, so it
        // never stays behind.
        TestApp.sql(TestApp.DB, "insert into users(name,nickname,state) values(?,?,'启用')", "wang" + TestApp.STAMP, "小\"王\"");
        JSONArray all = JSONArray.fromObject(admin.get("queryUsers?type=all"));
        TestApp.sql(TestApp.DB, "delete from users where name=?", "wang" + TestApp.STAMP);
        assertEquals(me.getInt("fid"), adminRow(all).getInt("fid"));
        // The quotes in the nickname appear escaped as \" in the JSON.
        assertTrue(all.toString().contains("\"nickname\":\"小\\\"王\\\"\""), all.toString());

        int rid = RolesIT.roleId(admin, "管理");
        JSONArray holders = JSONArray.fromObject(admin.get("queryUsers?type=role&roleid=" + rid));
        // In a role listing each row carries the role id as rid.
        assertEquals(rid, adminRow(holders).getInt("rid"));

        JSONArray vars = JSONArray.fromObject(admin.get("queryUsers?type=sysvars"));
        assertTrue(vars.contains("当前用户帐号") && vars.contains("UUID"));
        // Without a type the reply is empty.
        assertEquals("", admin.get("queryUsers"));
    }

    @Test
    void getUserFindsByNamePhoneAndEmail() throws Exception {
        TestApp.Client admin = TestApp.admin();
        String phone = adminRow(JSONArray.fromObject(admin.get("queryUsers?type=all"))).getString("phonenum");
        assertEquals("admin", admin.get("getUser?username=admin"));
        // An unknown username with a matching phonenum still returns that phone number.
        assertEquals(phone, admin.get("getUser?username=nobody" + TestApp.STAMP + "&phonenum=" + phone));
        assertEquals("@1", admin.post("getUser", "email", "@1"));
        assertEquals("", admin.get("getUser?username=nobody" + TestApp.STAMP));
        // A client with no login gets "false".
        assertEquals("false", new TestApp.Client().get("getUser?username=admin"));
    }

    @Test
    void onlineCountNeedsALogin() throws Exception {
        JSONObject r = JSONObject.fromObject(TestApp.admin().get("queryUInfo?mode=onlines"));
        assertEquals("ok", r.getString("msg"));
        // At least this admin session is counted; sessions from other tests may add more.
        assertTrue(r.getInt("onlines") >= 1);
        TestApp.Client anon = new TestApp.Client();
        assertEquals("{\"msg\":\"未登录！\"}", anon.get("queryUInfo?mode=onlines"));
        // Anonymous listing gives an empty array; trim drops surrounding whitespace.
        assertEquals("[]", anon.get("queryUsers?type=all").trim());
    }
}
