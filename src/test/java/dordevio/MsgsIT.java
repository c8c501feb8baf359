package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Messages. Nothing in the program writes message rows (there is no feature that adds one), so
 * the lists are those of a unit without messages, under the 通知消息 folder that setDBT made.
 */
class MsgsIT {

    @Test
    void messageListsDetailAndDocumentsOfAUnitWithoutMessages() throws Exception {
        TestApp.Client admin = TestApp.admin();
        String folder = null;
        for (Object o : JSONObject.fromObject(admin.get("getFile?fid=0&top=0&pid=0&model=4")).getJSONArray("list")) {
            if (((JSONObject) o).getString("name").equals("通知消息")) {
                folder = ((JSONObject) o).getString("id");
            }
        }
        String list = admin.get("getMsg?fid=0&top=5");
        assertTrue(list.startsWith("<div id=\"mymsgpid\" style=\"display: none;\">" + folder + "</div>"), list);
        assertTrue(list.contains("<h2>通知消息</h2>") && list.contains("id='mymsgadd'"));
        assertEquals(new JSONArray(), JSONArray.fromObject(admin.get("getMsg?mode=all&fid=0&top=0")));
        String detail = admin.get("getMsg?fid=999999&top=0");
        assertTrue(detail.contains("myModalMessageLabel") && !detail.contains("delMsg("), detail);
        assertTrue(admin.get("getMsgDoc?oid=7").startsWith("<ul class=\"related-exp-link\"></ul><script>"));

        assertEquals("", admin.get("getMsg?fid=0"));
        assertEquals("", new TestApp.Client().get("getMsg?fid=0&top=5"));
        assertEquals("", new TestApp.Client().get("getMsgDoc?oid=7"));
    }
}
