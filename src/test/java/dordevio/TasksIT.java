/*
 * Drives the task endpoints as admin. addTask creates a task in a category, editTask links a table
 * and renames it, and updTask assigns users and moves its next time. getTask renders lists, a
 * detail page and JSON lists for stopped and timer tasks. delTask refuses while documents
 * submitted to the task remain. The second test covers visibility by assignment, the stopped and
 * timer lists, a bad date and a request with no login, then deletes what it added.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/** Tasks, their linked tables, documents and templates, and the timer tasks. */
class TasksIT {

    /**
     * fid "0" asks for a new task, and every task gets the fixed next time 2030-07-01 09:00; the
     * new id is read from the reply's fid after checking msg is "ok".
     */
    private static String add(TestApp.Client c, String title, String content, String state, String type, String categoryid) throws Exception {
        JSONObject r = JSONObject.fromObject(c.post("addTask", "fid", "0", "title", title, "content", content,
                "nexttime", "2030-07-01 09:00", "categoryid", categoryid, "state", state, "type", type));
        assertEquals("ok", r.getString("msg"));
        return r.getString("fid");
    }

    @Test
    void aTaskIsAddedLinkedToATableAssignedListedAndDeletedOnceItsDocumentsAreGone() throws Exception {
        TestApp.Client admin = TestApp.admin();
        // The granted table's id is passed as the task's categoryid and later as gebillid.
        String tid = FilesIT.grantedTable(admin, "任务填报表");
        String fid = add(admin, "月结", "{\"abstr\":\"月底结账\",\"users\":\"\",\"roles\":\"\"}", "执行", "", tid);
        assertEquals("{\"msg\":\"ok\"}", admin.post("editTask", "fid", fid, "gebillid", tid, "title", "月结二"));
        assertTrue(admin.get("getTaskGETable?fid=" + fid).contains("gebills.html?tid=" + tid + "&"));
        // updTask assigns admin and moves the next time to 2030-07-02 10:00; its reply carries fid
        // as a number, not a string.
        assertEquals("{\"msg\":\"ok\",\"fid\":" + fid + "}", admin.post("updTask", "fid", fid, "users", "admin", "roles", "", "nexttime", "2030-07-02 10:00", "state", "执行"));

        // fid=0 asks for the list, with top limiting its length; each entry links
        // task.html?id=<fid>&.
        assertTrue(admin.get("getTask?fid=0&top=10").contains("task.html?id=" + fid + "&"));
        String detail = admin.get("getTask?fid=" + fid);
        assertTrue(detail.contains("月结二") && detail.contains("月底结账") && detail.contains("value='admin' id='seldotaskuser'"), detail);
        // The detail page shows the next time with a two-digit year, so 2030-07-02 10:00 appears
        // as "30年07月02日 10:00".
        assertTrue(detail.contains("gebills.html?tid=" + tid + "&") && detail.contains("30年07月02日 10:00"));
        // With no templates the list is empty; the regex drops everything from <script> to the end
        // of that line, because "." stops at a line break.
        assertEquals("<ul class=\"related-exp-link\"></ul>", admin.get("getTaskTemplate?oid=" + fid).replaceAll("<script>.*", ""));

        // Unlinking the table removes the gebills link from getTaskGETable.
        assertEquals("{\"msg\":\"ok\"}", admin.post("delTaskGETable", "fid", fid, "tid", tid));
        assertFalse(admin.get("getTaskGETable?fid=" + fid).contains("gebills.html"));

        // a document submitted to the task (an attachment of the task's category, the task as object)
        assertEquals("ok", JSONObject.fromObject(admin.upload("FileUpload?case=uploadbillattachement&tid=" + tid + "&bid=" + fid + "&cid=c", "report.txt", "done".getBytes())).getString("msg"));
        assertTrue(admin.get("getTaskDoc?fid=" + fid).contains("report.txt</a>"));
        // delTask is refused, and its message lists the remaining document by name.
        String refused = admin.post("delTask", "fid", fid);
        assertTrue(refused.startsWith("{\"msg\":\"需要先清理提交的附件文档[") && refused.contains("report.txt"), refused);
        // The document id is read straight from the files table by the same objid and categoryid
        // pair.
        String docid = FilesIT.dbValue("select id from files where objid=? and categoryid=?", fid, tid);
        assertEquals("ok", JSONObject.fromObject(admin.post("delFile", "fid", docid)).getString("msg"));
        assertEquals("{\"msg\":\"ok\"}", admin.post("delTask", "fid", fid));
        assertFalse(admin.get("getTask?fid=0&top=0").contains("task.html?id=" + fid + "&"));
        // Deleting the same task again fails; trim drops whitespace around the reply.
        assertEquals("{\"msg\":\"删除失败!\"}", admin.post("delTask", "fid", fid).trim());
    }

    @Test
    void onlyAssignedUsersSeeATaskAndStoppedAndTimerTasksHaveTheirOwnLists() throws Exception {
        TestApp.Client admin = TestApp.admin();
        // Assigned only to bob, the task is hidden even from admin: the detail is empty and the
        // list leaves it out.
        String other = add(admin, "别人的任务", "{\"abstr\":\"x\",\"users\":\"bob\",\"roles\":\"\"}", "执行", "", "1");
        assertEquals("", admin.get("getTask?fid=" + other));
        assertFalse(admin.get("getTask?fid=0&top=0").contains("task.html?id=" + other + "&"));

        String stopped = add(admin, "停了的任务", "{\"abstr\":\"x\",\"users\":\"\",\"roles\":\"\"}", "停止", "", "1");
        // A task in the 停止 state shows up in the mode=old JSON list with num "1".
        assertTrue(JSONArray.fromObject(admin.get("getTask?mode=old&top=0")).toString().contains("{\"tid\":" + stopped + ",\"num\":\"1\",\"title\":\"停了的任务\""));

        String undated = add(admin, "无期任务", "{\"abstr\":\"x\",\"users\":\"\",\"roles\":\"\"}", "执行", "", "1");
        // Clearing nexttime is accepted, and the task still shows in the open list.
        assertEquals("{\"msg\":\"ok\",\"fid\":" + undated + "}", admin.post("updTask", "fid", undated, "users", "", "roles", "", "nexttime", "", "state", "执行"));
        assertTrue(admin.get("getTask?fid=0&top=0").contains("task.html?id=" + undated + "&"));

        // The double quote in the title checks that the timer list escapes it; the content sets a
        // 60-second period run 3 times.
        String timer = add(admin, "定时\"任务", "{\"abstr\":\"每分钟\",\"periodtype\":\"秒\",\"myseconds\":\"60\",\"datesets\":[],\"counts\":\"3\",\"starttime\":\"\"}", "执行", "timertask", "1");
        // The test expects the task just added as the first entry of the timer list.
        JSONObject t = JSONArray.fromObject(admin.get("getTask?type=timertask")).getJSONObject(0);
        assertEquals(Integer.parseInt(timer), t.getInt("tid"));
        assertEquals("定时\"任务", t.getString("taskname"));
        // The timer list shows nexttime with seconds added, so 09:00 becomes 09:00:00.
        assertEquals("秒/60/3/2030-07-01 09:00:00", t.getString("periodtype") + "/" + t.getString("seconds") + "/" + t.getString("counts") + "/" + t.getString("nexttime"));

        // A nexttime that is not a date gives msg "false".
        assertEquals("{\"msg\":\"false\"}", admin.post("addTask", "fid", "0", "title", "t", "content", "{}", "nexttime", "明天", "categoryid", "1", "state", "执行").trim());
        // A client that has not logged in gets an empty reply and creates nothing.
        assertEquals("", new TestApp.Client().post("addTask", "fid", "0", "title", "t", "content", "{}", "nexttime", "2030-07-01 09:00", "categoryid", "1", "state", "执行"));
        for (String id : new String[] {other, stopped, undated, timer}) {
            assertEquals("{\"msg\":\"ok\"}", admin.post("delTask", "fid", id));
        }
    }
}
