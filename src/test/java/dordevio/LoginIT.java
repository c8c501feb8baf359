/*
 * Covers the login flow of the test unit: the captcha page and image, login with the code taken
 * from the server session, the header, toolbar and footer fragments, the forced password change
 * and logout. The captcha tests call TestApp.setupUnit first. The last test switches the captcha
 * off through editUInfo and restores the setting in a finally block.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Log in with the captcha, the page chrome, the forced password change, log out. */
class LoginIT {

    /**
     * Script the header carries while the admin must still change the password. Its absence after
     * editInfo shows that the demand was cleared.
     */
    private static final String FORCED_CHANGE = "$('.warninginfo').removeClass('nodisplay');showeditinfo();";

    @Test
    void adminLogsInSeesThePagesChangesThePasswordAndLogsOut() throws Exception {
        TestApp.setupUnit();
        TestApp.Client c = new TestApp.Client();
        String page = c.get("login?unit=" + TestApp.UNIT);
        assertTrue(page.contains("src='captcha'"));
        HttpResponse<byte[]> image = c.sendBytes(HttpRequest.newBuilder(c.uri("captcha")).GET().build());
        assertEquals("image/png", image.headers().firstValue("Content-Type").orElse(""));
        // The expected code is read from the session attribute usercaptcha after the image
        // request, so the image itself is never read.
        String code = TestApp.sessionAttribute(c, "usercaptcha").toString();
        String before = c.cookie("JSESSIONID");
        assertEquals("ok", c.post("login", "unit", TestApp.UNIT, "username", "admin", "password", "admin", "vcode", code, "remember", "0"));
        assertNotEquals(before, c.cookie("JSESSIONID")); // a new session id after the login

        // Once logged in, a request to login points to index.html for the unit.
        assertTrue(c.get("login").contains("index.html?unit=" + TestApp.UNIT));
        String head = c.get("getHead");
        assertTrue(head.contains("admin【" + TestApp.UNIT + "】"));
        assertTrue(head.contains(FORCED_CHANGE));
        assertTrue(c.get("getToolsbar").contains("myrightbar"));
        assertFalse(c.get("getFoot").isEmpty());

        assertEquals(":: 原密码有误！", c.post("editInfo", "type", "0", "oldpwd", "nope", "newpwd", "s3cret"));
        // The password is changed and then set back to admin, so other tests can still log in with
        // it.
        assertEquals("ok", c.post("editInfo", "type", "0", "oldpwd", "admin", "newpwd", "s3cret"));
        assertFalse(c.get("getHead").contains(FORCED_CHANGE));
        assertEquals("ok", c.post("editInfo", "type", "0", "oldpwd", "s3cret", "newpwd", "admin"));

        // logout answers with a 302, after which the toolbar fragment comes back empty.
        HttpResponse<String> out = c.send(HttpRequest.newBuilder(c.uri("logout")).GET().build());
        assertEquals(302, out.statusCode());
        assertEquals("", c.get("getToolsbar"));
    }

    @Test
    void wrongCaptchaAndWrongPasswordAreRefused() throws Exception {
        TestApp.setupUnit();
        TestApp.Client c = new TestApp.Client();
        c.get("login?unit=" + TestApp.UNIT);
        // A captcha is fetched so that a code exists in the session, and 0000 is then rejected. A
        // wrong password and an unknown user give different messages.
        c.get("captcha");
        assertEquals(":: 验证码错误，请重新输入！", c.post("login", "unit", TestApp.UNIT, "username", "admin", "password", "admin", "vcode", "0000", "remember", "0"));
        assertEquals(":: 登陆失败,密码错误!", new TestApp.Client().login(TestApp.UNIT, "admin", "wrong"));
        assertEquals(":: 账户有异常!", new TestApp.Client().login(TestApp.UNIT, "nobody", "admin"));
    }

    @Test
    void withTheCaptchaOffTheLoginNeedsNoCode() throws Exception {
        TestApp.Client admin = TestApp.admin();
        // vcode nov turns the captcha off, and the finally block writes back an empty vcode.
        admin.post("editUInfo", "case", "editinfo", "p", "{\"vcode\":\"nov\"}");
        try {
            TestApp.Client c = new TestApp.Client();
            assertFalse(c.get("login?unit=" + TestApp.UNIT).contains("src='captcha'"));
            assertEquals("ok", c.post("login", "unit", TestApp.UNIT, "username", "admin", "password", "admin", "vcode", "", "remember", "0"));
        } finally {
            admin.post("editUInfo", "case", "editinfo", "p", "{\"vcode\":\"\"}");
        }
    }
}
