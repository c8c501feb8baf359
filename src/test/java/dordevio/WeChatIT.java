/*
 * Starts a separate process that serves the WeChat API, points the application at it through the
 * "wxapi" system property, and snapshots the unit settings so that restore writes them back after
 * all tests. Each scenario first rewrites the app id, secret and registration role through
 * configure. It then drives the wxQR endpoint in a fixed order: get a QR id, write a scan file
 * under files/wxmsg the way the message handler would, then call wxlogin, wxreguser, bindwx or
 * unbindwx. A scan file only counts while it is young: one dated eleven seconds back is treated as
 * no scan at all.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.sf.json.JSONObject;

/** WeChat QR login, registration, bind and unbind, against the WeChat stand-in (stubs/wechat). */
class WeChatIT {

    private static Process stub;
    private static JSONObject saved;

    @BeforeAll
    static void wechat() throws Exception {
        // Runs the process's single source file with the launcher of the JDK running the tests,
        // and merges stderr into stdout so any startup error would be the first line read below.
        stub = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/wechat/WeChatStub.java", "0")
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        System.setProperty("wxapi", "http://localhost:" + line.substring("WeChatStub ".length()));
        // Only the "ps" object is kept; configure copies it and restore sends it back unchanged.
        saved = JSONObject.fromObject(TestApp.admin().post("editUInfo", "case", "getinfo", "p", "{}")).getJSONObject("ps");
    }

    @AfterAll
    static void restore() throws Exception {
        TestApp.admin().post("editUInfo", "case", "editinfo", "p", saved.toString());
        stub.destroy();
    }

    private static void configure(String appid, String regrole) throws Exception {
        // Round-trips through a string so the edits below go to a copy and saved stays the
        // original settings.
        JSONObject ps = JSONObject.fromObject(saved.toString());
        ps.put("wxappid", appid);
        // An empty app id also clears the secret, which gives the unconfigured case of the second
        // test.
        ps.put("wxsecret", appid.isEmpty() ? "" : "s3cret");
        ps.put("wxregrole", regrole);
        assertTrue(TestApp.admin().post("editUInfo", "case", "editinfo", "p", ps.toString()).contains("\"ok\""));
    }

    /** A client on the login page with a fresh QR code id. */
    private static String qr(TestApp.Client c) throws Exception {
        c.get("login?unit=" + TestApp.UNIT);
        JSONObject r = JSONObject.fromObject(c.post("wxQR", "unit", TestApp.UNIT, "case", "getwxqr"));
        assertEquals("ok", r.getString("msg"));
        // The QR info must carry a 60-second expiry and a ticket longer than ten characters.
        assertEquals(60, r.getJSONObject("info").getInt("expire_seconds"));
        assertTrue(r.getJSONObject("info").getString("ticket").length() > 10);
        return r.getString("id");
    }

    /** The scan, as WeChat's message handler writes it. */
    private static Path scan(String id, String openid, long age) throws Exception {
        Path dir = Files.createDirectories(TestApp.webapp().resolve("files/wxmsg"));
        // The content is "CreateTime：<millis> user：<openid>" with full-width colons; age is
        // subtracted from now, so 11000 dates the scan eleven seconds back.
        return Files.writeString(dir.resolve(id + ".wxmsg"), "CreateTime：" + (System.currentTimeMillis() - age) + " user：" + openid);
    }

    private static String wx(TestApp.Client c, String... nameValues) throws Exception {
        // Prepends the unit pair, so wx(c, "case", "wxlogin") posts ["unit", UNIT, "case",
        // "wxlogin"].
        String[] nv = new String[nameValues.length + 2];
        nv[0] = "unit";
        nv[1] = TestApp.UNIT;
        System.arraycopy(nameValues, 0, nv, 2, nameValues.length);
        return c.post("wxQR", nv);
    }

    @Test
    void aScanRegistersLogsInBindsAndUnbinds() throws Exception {
        // STAMP keeps the role and openid unique, so repeated runs do not collide with earlier
        // rows.
        String role = "微信hio" + TestApp.STAMP;
        assertEquals("ok", TestApp.admin().post("addRole", "roleid", "0", "rolename", role, "roledescription", "wx"));
        configure("wxapp" + TestApp.STAMP, role);
        String openid = "hio" + TestApp.STAMP + "reg";

        TestApp.Client c = new TestApp.Client();
        String id = qr(c);
        // Before any scan file exists, wxlogin still answers msg ok but with the not-yet-scanned
        // notice.
        assertEquals("{\"msg\":\"ok\",\"info\":\"未收到扫码登录消息！\"}", wx(c, "case", "wxlogin", "id", id));
        scan(id, openid, 0);
        // The openid is not yet bound, so registration creates a user in the configured role with
        // password pw1.
        JSONObject reg = JSONObject.fromObject(wx(c, "case", "wxreguser", "id", id, "nickname", "Ann", "mypwd", "pw1"));
        assertEquals("reguserok", reg.getString("info"));
        String username = reg.getString("username");
        // (?s) lets the pattern span line breaks; it needs the new username to appear before the
        // role name.
        assertTrue(TestApp.admin().get("queryUsers?type=allandroles").matches("(?s).*\"" + username + "\".*" + role + ".*"));
        TestApp.Client user = new TestApp.Client();
        assertEquals("ok", user.login(TestApp.UNIT, username, "pw1"));

        id = qr(c);
        scan(id, openid, 0);
        assertEquals("{\"msg\":\"ok\",\"info\":\"loginok\"}", wx(c, "case", "wxlogin", "id", id));
        assertTrue(c.get("getHead").contains(username));

        TestApp.Client admin = TestApp.admin();
        id = qr(admin);
        scan(id, openid, 0);
        // This openid is already tied to the registered user, so the admin cannot bind it.
        assertEquals("{\"msg\":\"此微信已绑定到其他账号了！\"}", wx(admin, "case", "bindwx", "id", id, "code", "admin"));
        id = qr(user);
        // A second openid is used for binding, because the first is taken.
        Path file = scan(id, openid + "b", 0);
        assertEquals("{\"msg\":\"密码不正确！\"}", wx(user, "case", "bindwx", "id", id, "code", "nope"));
        assertEquals("{\"msg\":\"ok\",\"info\":\"bindwx\"}", wx(user, "case", "bindwx", "id", id, "code", "pw1"));
        // A successful bind consumes its scan file.
        assertTrue(Files.notExists(file));
        TestApp.Client other = new TestApp.Client();
        id = qr(other);
        scan(id, openid + "b", 0);
        assertEquals("{\"msg\":\"ok\",\"info\":\"loginok\"}", wx(other, "case", "wxlogin", "id", id));
        // Unbinding takes the password but no QR id.
        assertEquals("{\"msg\":\"ok\"}", wx(user, "case", "unbindwx", "code", "pw1"));
        id = qr(other);
        scan(id, openid + "b", 0);
        // After the unbind, a scan with the same openid no longer finds an account.
        assertEquals("{\"msg\":\":: 账户未绑定微信!\"}", wx(other, "case", "wxlogin", "id", id));
    }

    @Test
    void theQrWantsTheUnitsKeysAndAScanCountsTenSeconds() throws Exception {
        configure("", "");
        TestApp.Client c = new TestApp.Client();
        c.get("login?unit=" + TestApp.UNIT);
        // With no app id, no QR code is issued, and binding without a logged-in account is
        // refused.
        assertEquals("{\"msg\":\":: 系统未配置微信服务平台的参数！\"}", wx(c, "case", "getwxqr"));
        assertEquals("{\"msg\":\":: 账户登陆后，才能进行绑定！\"}", wx(c, "case", "bindwx", "id", "x"));

        configure("wxapp" + TestApp.STAMP, "");
        String id = qr(c);
        // Eleven seconds old is past the ten-second window, so registration answers as if no scan
        // arrived.
        scan(id, "hio" + TestApp.STAMP + "old", 11000);
        assertEquals("{\"msg\":\"ok\",\"info\":\"未收到微信扫码消息！\"}", wx(c, "case", "wxreguser", "id", id, "nickname", "Old"));
    }
}
