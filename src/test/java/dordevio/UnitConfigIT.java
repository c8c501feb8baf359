/*
 * Covers the editUInfo cases as admin. Settings and own CSS are saved and read back through
 * getinfo, and updateDb is run. Database settings are refused without the unit developer id or
 * with a bad name, and a good save still allows a new login. RSA keys are made, listed, read and
 * exported to a file under the webapp; re-importing the file fails on its duplicate id, and a copy
 * with a changed id imports.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import dordevio.tool.EncryUtil;
import net.sf.json.JSONObject;

/** The admin configures the unit: settings, database settings, own CSS, RSA keys, updateDb. */
class UnitConfigIT {

    /**
     * Every case takes its data as one JSON string in p, and the reply is parsed as JSON.
     */
    private static JSONObject post(TestApp.Client c, String edcase, String p) throws Exception {
        return JSONObject.fromObject(c.post("editUInfo", "case", edcase, "p", p));
    }

    @Test
    void settingsAreSavedAndShown() throws Exception {
        TestApp.Client admin = TestApp.admin();
        assertEquals("ok", post(admin, "editinfo", "{\"company\":\"配置公司\",\"loginstyle\":\"deepblue\",\"navcss\":\".nav{color:red}\"}").getString("msg"));
        assertEquals("ok", post(admin, "savemycelfcss", "{\"myselfcss\":\"body{margin:0}\"}").getString("msg"));
        JSONObject ps = post(admin, "getinfo", "{}").getJSONObject("ps");
        assertEquals("配置公司", ps.getString("company"));
        assertEquals("deepblue", ps.getString("loginstyle"));
        assertEquals(".nav{color:red}", ps.getString("navcss"));
        assertEquals("body{margin:0}", ps.getString("myselfcss"));
        // getinfo also reports the database name set by TestApp's setup.
        assertEquals(TestApp.DB, ps.getString("dbname"));
        assertEquals("{\"msg\":\"ok\"}", admin.post("updateDb", "case", "updatedb"));

        // A client with no login gets the no-permission message.
        assertEquals("无权限！", post(new TestApp.Client(), "getinfo", "{}").getString("msg"));
    }

    @Test
    void databaseSettingsWantTheUnitDeveloperIdAndAPlainName() throws Exception {
        TestApp.Client admin = TestApp.admin();
        // A wrong udsid is refused before the name is checked.
        assertEquals("无开发设置权限！", post(admin, "editdbinfo", "{\"udsid\":\"wrong\",\"dn\":\"" + TestApp.DB + "\"}").getString("msg"));
        // A hyphen in the database name is refused.
        assertEquals("数据库名称不能有汉字或特殊字符！", post(admin, "editdbinfo", "{\"udsid\":\"" + TestApp.UDSID + "\",\"dn\":\"a-b\"}").getString("msg"));
        // Saves the same database, account and password used at setup, so the unit keeps working
        // for other tests.
        assertEquals("ok", post(admin, "editdbinfo", "{\"udsid\":\"" + TestApp.UDSID + "\",\"dn\":\"" + TestApp.DB
                + "\",\"dbun\":\"" + TestApp.DB_USER + "\",\"pwd\":\"" + TestApp.DB_PASSWORD + "\"}").getString("msg"));
        // A fresh login proves the saved settings still reach the database.
        assertEquals("ok", new TestApp.Client().login(TestApp.UNIT, "admin", "admin"));
    }

    @Test
    void rsaKeysAreMadeExportedAndImported() throws Exception {
        TestApp.Client admin = TestApp.admin();
        JSONObject made = post(admin, "makersakeys", "{}");
        String keyid = made.getString("keyid");
        assertTrue(made.getString("public").startsWith("MIIB"));
        assertTrue(post(admin, "queryrsakeyids", "{}").getJSONArray("keyids").contains(keyid));
        assertEquals(made.getString("public"), post(admin, "getrsakeys", "{\"keyid\":\"" + keyid + "\"}").getString("public"));
        // Exporting without a keyid is refused as incomplete.
        assertEquals("导出信息不完整！", post(admin, "exportrsakeys", "{}").getString("msg"));

        // downfile is a path relative to the webapp root.
        String downfile = post(admin, "exportrsakeys", "{\"keyid\":\"" + keyid + "\"}").getString("downfile");
        String exported = Files.readString(TestApp.webapp().resolve(downfile));
        // Importing the unchanged export is refused because its keyid already exists.
        assertEquals("要导入的秘钥ID已经存在了，不能重复！",
                JSONObject.fromObject(admin.upload("editUInfo?case=importrsakeys", "k.sec.rar", exported.getBytes())).getString("msg"));

        // The export is decrypted, its keyid gets an "x" appended, and it is encrypted again, so
        // the import sees a new id.
        JSONObject keys = JSONObject.fromObject(EncryUtil.decrypt(exported));
        keys.put("keyid", keyid + "x");
        byte[] other = EncryUtil.encrypt(keys.toString()).getBytes(StandardCharsets.UTF_8);
        assertEquals("ok", JSONObject.fromObject(admin.upload("editUInfo?case=importrsakeys", "k.sec.rar", other)).getString("msg"));
        // The imported key under the new id has the same public key as the original.
        assertEquals(made.getString("public"), post(admin, "getrsakeys", "{\"keyid\":\"" + keyid + "x\"}").getString("public"));
    }
}
