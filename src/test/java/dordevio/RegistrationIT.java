/*
 * Checks that the getInfo page shows the serial from InfoUtils.getSerialNumber("C"). Posting
 * registration text with that serial and the system developer id saves it to db.properties; with
 * another developer id nothing is saved. A parameter file exported by ManageVar is uploaded back,
 * and queryFiles reports the unit count and limit.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import dordevio.tool.InfoUtils;
import net.sf.json.JSONObject;

/** Registration text, parameter files and the unit count. */
class RegistrationIT {

    @Test
    void getInfoShowsTheSerialAndSavesTheRegistrationText() throws Exception {
        TestApp.Client admin = TestApp.admin();
        String serial = InfoUtils.getSerialNumber("C");
        assertTrue(admin.get("getInfo").contains("#" + serial));

        // Both posts reply with an empty body, so whether each was accepted is shown only by the
        // page and properties file read afterwards.
        assertEquals("", admin.post("getInfo", "p", serial, "t", "WRONG-ID-TEXT", "d", "not-the-developer"));
        assertEquals("", admin.post("getInfo", "p", serial, "t", "REG-TEXT-1", "d", TestApp.SDSID));
        String page = admin.get("getInfo");
        assertTrue(page.contains("REG-TEXT-1"));
        assertFalse(page.contains("WRONG-ID-TEXT"));
        String props = Files.readString(TestApp.webapp().resolve("WEB-INF/classes/db.properties"));
        // The accepted text is written to db.properties as the txt entry.
        assertTrue(props.contains("txt=REG-TEXT-1"));

        assertEquals("", new TestApp.Client().get("getInfo"));
    }

    @Test
    void parameterFileExportsAndItsImportWantsThisInstallationsDeveloperId() throws Exception {
        TestApp.Client admin = TestApp.admin();
        JSONObject export = JSONObject.fromObject(admin.post("ManageVar", "case", "getsysvarsfile"));
        assertEquals("ok", export.getString("msg"));
        // downfile starts with ../, which is stripped so the path resolves against the webapp
        // root.
        String downfile = export.getString("downfile").substring("../".length());
        byte[] file = Files.readAllBytes(TestApp.webapp().resolve(downfile));

        // The file just exported is refused as of unknown source, while arbitrary bytes are
        // refused as the wrong format, so the two checks give different messages.
        assertTrue(admin.upload("ManageVar?case=uploadsysvarsfile", "x.rar", file).contains("来源不明的参量文件！"));
        assertTrue(admin.upload("ManageVar?case=uploadsysvarsfile", "x.rar", "not ours".getBytes()).contains("错误的文件格式！"));
    }

    @Test
    void getufilesReportsTheUnitCountAndLimit() throws Exception {
        TestApp.setupUnit();
        JSONObject jo = JSONObject.fromObject(new TestApp.Client().get("queryFiles?case=getufiles"));
        // After setupUnit there is one unit, and the limit reported is 3.
        assertEquals(1, jo.getInt("uns"));
        assertEquals(3, jo.getInt("uls"));
    }
}
