/*
 * Exercises the WebSvr token API with a user written straight into the database. The stored
 * password is the Base64 of MD5 over the user id followed by the plain password. setUp creates a
 * table and grants it to both the user's role and the WebSvr role, grants the user-list view query
 * to three roles, then posts clearCaches. Each call posts a cmd and a JSON param from a new
 * client. login resets the last login time first so a token is issued. The tests run bill CRUD,
 * view queries, logout and a temporary-token login, then check refusals for a bad app id, no cmd,
 * a table only the user's role holds, and a token past twenty minutes.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.sf.json.JSONObject;

/** The token API of WebSvr for a user whose role and the WebSvr role are granted the table and the view. */
class WebSvrIT {

    static TestApp.Client admin;
    static String appid, tid, user = "ws" + TestApp.STAMP, pwd = "secret";

    @BeforeAll
    static void setUp() throws Exception {
        admin = TestApp.admin();
        // Every API call must carry the unit's appid, read here from the unit settings.
        appid = JSONObject.fromObject(admin.post("editUInfo", "case", "getinfo")).getJSONObject("ps").getString("appid");
        tid = TestApp.table(admin, "接口单" + TestApp.STAMP, "客户");
        // users are not created by the source (only the setup admin and WeChat registration)
        BillsIT.update("insert into users(name,logintime,createtime,createname) values(?,'1970-01-01',now(),'sys')", user);
        // The id is fetched first because the hash below mixes it into the password.
        Object uid = BillsIT.one("select id from users where name=?", user);
        // For id 7 the digest is MD5 of "7secret", Base64-encoded.
        BillsIT.update("update users set password=? where id=?", Base64.getEncoder().encodeToString(
                java.security.MessageDigest.getInstance("MD5").digest((uid + pwd).getBytes("UTF-8"))), uid);
        String role = "接口员" + TestApp.STAMP;
        BillsIT.grant(admin, role, BillsIT.tableName(tid), "");
        BillsIT.update("insert into userrole(userid,roleid,createname,createtime) values(?,?,'sys',now())", uid,
                BillsIT.one("select id from roles where rolename=?", role));
        // The table must be granted to WebSvr as well; the second test shows a table held only by
        // the user's role is refused.
        BillsIT.grant(admin, "WebSvr", BillsIT.tableName(tid), "");
        for (String r : new String[] {role, "WebSvr", "匿名"}) {
            // The anonymous role's grant lets getviewdatas below answer without a token.
            BillsIT.grant(admin, r, "用户列表", "查询");
        }
        ws("clearCaches", "");
    }

    @Test
    void apiLoginBillsViewsAndLogout() throws Exception {
        String token = login();
        // p holds the shared fields without braces, so each call wraps it and appends its own
        // fields.
        String p = "\"appid\":\"" + appid + "\",\"unit\":\"" + TestApp.UNIT + "\",\"token\":\"" + token + "\",\"tid\":\"" + tid + "\"";
        // The query on 本单.客户='API' below finds this bill, so the test relies on f8 being that
        // field.
        assertEquals("{\"msg\":\"ok\"}", ws("addbill", "{" + p + ",\"content\":{\"mainfields\":{\"f8\":\"API\"}}}"));
        String bills = ws("querybills", "{" + p + ",\"cond\":\"本单.客户='API'\"}");
        String bid = JSONObject.fromObject(bills).getJSONArray("bills").getJSONObject(0).getString("bid");
        // The bill is recorded under the API user's name.
        assertEquals(user, BillsIT.one("select createname from m" + tid + " where id=?", bid));
        assertEquals("{\"msg\":\"ok\"}", ws("updatebill", "{" + p + ",\"bid\":\"" + bid + "\",\"content\":{\"mainfields\":{\"f8\":\"API2\"}}}"));
        assertTrue(ws("querybill", "{" + p + ",\"bid\":\"" + bid + "\"}").contains("API2"));
        assertEquals("{\"msg\":\"ok\"}", ws("deletebill", "{" + p + ",\"bid\":\"" + bid + "\"}"));
        // After deleting, the table holds no rows; count(*) comes back as a Long.
        assertEquals(0L, BillsIT.one("select count(*) from m" + tid));
        assertTrue(ws("queryview", "{" + p + ",\"vid\":\"1001\",\"cond\":[]}").contains("\"用户名\":\"" + user + "\""));
        assertTrue(ws("getviewdatas", "{\"unit\":\"" + TestApp.UNIT + "\",\"vid\":\"1001\",\"cond\":[]}").contains(user));
        assertEquals("{\"msg\":\"ok\"}", ws("logout", "{" + p + "}"));
        // Once logged out, the token no longer works and the same query form is rejected.
        assertEquals("{\"msg\":\":: 错误的参数格式！\"}", ws("querybills", "{" + p + ",\"cond\":\"\"}"));

        TestApp.Client c = new TestApp.Client();
        assertEquals("ok", c.login(TestApp.UNIT, user, pwd));
        // A browser session hands out a temporary token that trylogin accepts in place of the
        // password.
        String tmp = JSONObject.fromObject(c.post("WebSvr", "cmd", "gettmptoken")).getString("token");
        assertTrue(ws("trylogin", "{\"appid\":\"" + appid + "\",\"unit\":\"" + TestApp.UNIT + "\",\"username\":\"" + user
                + "\",\"pwd\":\"" + tmp + "\"}").contains("token"));
    }

    @Test
    void wrongAppidMissingCmdUngrantedTableAndExpiredTokenAreRefused() throws Exception {
        String token = login();
        // p ends with the opening quote of tid, so each call appends a table id and closes the
        // object.
        String p = "\"unit\":\"" + TestApp.UNIT + "\",\"token\":\"" + token + "\",\"cond\":\"\",\"tid\":\"";
        assertEquals("{\"msg\":\":: 错误的系统参数！\"}", ws("querybills", "{\"appid\":\"bad\"," + p + tid + "\"}"));
        // With no cmd at all the servlet answers with the unknown-request message.
        assertEquals("{\"msg\":\":: 不明请求！\"}", ws(null, null));

        String other = TestApp.table(admin, "未授权" + TestApp.STAMP, "客户"); // the user's role has it, WebSvr has not
        BillsIT.grant(admin, "接口员" + TestApp.STAMP, BillsIT.tableName(other), "");
        // Refused, since the WebSvr role was never granted this table.
        assertEquals("{\"msg\":\":: 无权限！\"}", ws("querybills", "{\"appid\":\"" + appid + "\"," + p + other + "\"}"));

        // The same query on the granted table works before the clock is moved.
        assertTrue(ws("querybills", "{\"appid\":\"" + appid + "\"," + p + tid + "\"}").contains("\"bills\""));
        // Moving the last login 21 minutes back puts the token past its 20-minute life, so the
        // next call is refused.
        BillsIT.update("update users set logintime=now() - interval 21 minute where name=?", user);
        assertEquals("{\"msg\":\":: 无权限！\"}", ws("querybills", "{\"appid\":\"" + appid + "\"," + p + tid + "\"}"));
    }

    /** A fresh login: the last login is moved back, as a second login within 20 minutes needs the browser's cookie id. */
    static String login() throws Exception {
        BillsIT.update("update users set logintime='1970-01-01' where name=?", user);
        String r = ws("login", "{\"appid\":\"" + appid + "\",\"unit\":\"" + TestApp.UNIT + "\",\"username\":\"" + user + "\",\"pwd\":\"" + pwd + "\"}");
        return JSONObject.fromObject(r).getString("token");
    }

    static String ws(String cmd, String param) throws Exception {
        // A new client per call means no cookie is shared between API calls; a null cmd posts with
        // no parameters.
        return cmd == null ? new TestApp.Client().post("WebSvr") : new TestApp.Client().post("WebSvr", "cmd", cmd, "param", param);
    }
}
