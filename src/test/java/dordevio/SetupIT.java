/*
 * TestApp.setupUnit runs setDBP and then setDBT to create the unit. The first test checks its
 * success text, the unit's properties file and folder, an admin/admin login, and that setDBT
 * refuses a repeat. The second checks how setDBP refuses an empty unit name and a wrong system
 * developer id.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** setDBP then setDBT set a unit up; the refusals around them. */
class SetupIT {

    @Test
    void setDBPAndSetDBTCreateTheUnitOnce() throws Exception {
        assertEquals("初始化成功！admin 可以登录了，默认密码 admin ！", TestApp.setupUnit());
        assertTrue(Files.exists(TestApp.webapp().resolve("WEB-INF/classes/" + TestApp.UNIT + ".db.properties")));
        assertTrue(Files.isDirectory(TestApp.webapp().resolve("files/" + TestApp.UNIT)));
        assertEquals("ok", new TestApp.Client().login(TestApp.UNIT, "admin", "admin"));

        TestApp.Client c = new TestApp.Client();
        // With the correct udsid, a second setDBT is refused as repeated initialisation.
        assertEquals("不能重复初始化!", c.post("setDBT", "unit", TestApp.UNIT, "udsid", TestApp.UDSID));
        // With a wrong udsid, the developer-id message comes back instead, even though the unit
        // already exists.
        assertEquals("开发者ID有误！或者重试！", c.post("setDBT", "unit", TestApp.UNIT, "udsid", "wrong"));
    }

    @Test
    void setDBPRefusesAnEmptyUnitAndAWrongSystemDeveloperId() throws Exception {
        TestApp.setupUnit();
        TestApp.Client c = new TestApp.Client();
        assertTrue(c.post("setDBP", "p", TestApp.unitParams("", TestApp.UDSID, "")).contains("帐套名称不能为空!"));
        // Only the system developer id inside otherwise valid parameters is replaced.
        String wrongSys = TestApp.unitParams("other", TestApp.UDSID, "").replace(TestApp.SDSID, "not-the-system-id");
        assertTrue(c.post("setDBP", "p", wrongSys).contains("开发者ID有误!"));
    }
}
