/*
 * Drives the bill endpoints (editGEBill, queryGEBill, queryGEBills, delGEBill and FileUpload)
 * through an admin client, on tables created for each run. It checks the results in the responses
 * and also directly in the unit database. setUp turns on adminnav and builds a main table with a
 * detail table granted to administrator; tearDown restores the saved settings afterwards. The
 * static helpers at the end create tables, fields and grants and read or write the database, and
 * other test classes reuse them.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/** Bills of a table with a detail table, their files and images, and the refusals. */
class BillsIT {

    /**
     * Set once in setUp and shared by every test.
     */
    static TestApp.Client admin;
    /**
     * tid is the main table, sid its detail table, and psBefore the settings JSON that tearDown
     * puts back.
     */
    static String tid, sid, psBefore;

    @BeforeAll
    static void setUp() throws Exception {
        admin = TestApp.admin();
        // The settings are read before the change so that tearDown can restore them.
        psBefore = adminNav(admin, "1");
        tid = TestApp.table(admin, "账单" + TestApp.STAMP, "客户", "数量");
        sid = subTable(admin, tid, "账单明细" + TestApp.STAMP, "品名");
        grant(admin, "administrator", tableName(tid), "");
    }

    @AfterAll
    static void tearDown() throws Exception {
        admin.post("editUInfo", "case", "editinfo", "p", psBefore);
    }

    @Test
    void billWithDetailIsAddedListedEditedAndDeleted() throws Exception {
        // Detail rows are keyed in content by "m" plus the detail table's id, which is also its
        // database table name.
        String sub = "m" + sid;
        JSONObject r = JSONObject.fromObject(admin.post("editGEBill", "tid", tid, "bid", "0", "content",
                "{\"mainfields\":{\"f8\":\"ACME\",\"f9\":\"12\"},\"subtables\":{\"" + sub + "\":[{\"f8\":\"螺丝\"}]}}"));
        String bid = r.getString("bid");
        assertEquals("ACME", r.getJSONObject("maindata").getJSONObject("本单.客户").getString("d"));
        assertTrue(admin.get("queryGEBills?model=html&tid=" + tid).contains("mygebillname"));
        assertTrue(admin.get("queryGEBills?model=data&searchkey=%7B%7D&tid=" + tid).contains("\"f8\":\"ACME\""));
        // searchkey is a URL-encoded condition written with the field title.
        assertTrue(admin.get("queryGEBills?model=getbills&tid=" + tid + "&searchkey=" + enc("本单.客户='ACME'")).contains(bid));
        assertTrue(admin.get("queryGEBill?mode=new&cid=c1&tid=" + tid).contains("billmainbg"));
        assertTrue(admin.get("queryGEBill?mode=autonum&cnt=1&tid=" + tid).contains("autonums"));
        for (String mode : new String[] {"edit", "view"}) {
            assertTrue(admin.get("queryGEBill?cid=c1&mode=" + mode + "&tid=" + tid + "&bid=" + bid).contains("billmainbg"));
        }
        assertTrue(admin.get("queryGEBill?mode=maindata&tid=" + tid + "&bid=" + bid).contains("ACME"));
        assertTrue(admin.get("queryGEBill?mode=subdata&tid=" + tid + "&bid=" + bid).contains("螺丝"));

        assertEquals("ok", JSONObject.fromObject(admin.post("editGEBill", "tid", tid, "bid", bid, "content",
                "{\"mainfields\":{\"f8\":\"ACME2\",\"f9\":\"13\"},\"subtables\":{\"" + sub + "\":[{\"f8\":\"螺母\"}]}}")).getString("msg"));
        String data = admin.get("queryGEBill?mode=data&tid=" + tid + "&bid=" + bid);
        assertTrue(data.contains("ACME2") && data.contains("螺母") && !data.contains("螺丝"), data);

        String up = admin.upload("FileUpload?case=uploadbillattachement&cid=c1&tid=" + tid + "&bid=" + bid, "a.txt", "hello".getBytes());
        String path = JSONObject.fromObject(up).getString("attpath");
        assertTrue(Files.exists(TestApp.webapp().resolve(path)), up);
        String fid = one("select id from files where objid=?", bid).toString();
        // With bid 0 the delete is refused and the file stays on disk.
        assertEquals("{\"msg\":\"没有删除权限！\"}", admin.post("editGEBill", "mode", "delattachement", "tid", tid, "bid", "0", "fid", fid));
        assertTrue(Files.exists(TestApp.webapp().resolve(path)));
        assertEquals("{\"msg\":\"ok\"}", admin.post("editGEBill", "mode", "delattachement", "tid", tid, "bid", bid, "fid", fid));
        assertTrue(!Files.exists(TestApp.webapp().resolve(path)));

        String imp = admin.post("editGEBill", "mode", "importbills", "tid", tid, "bills",
                "[{\"bid\":\"r1\",\"f8\":\"导入1\"},{\"bid\":\"r2\",\"f8\":\"导入2\"},{\"bid\":\"r3\",\"f8\":\"导入'3\"},{\"f8\":\"无号\"}]");
        assertEquals(3, JSONObject.fromObject(imp).getJSONArray("oklist").size(), imp);
        assertEquals(1, JSONObject.fromObject(imp).getJSONArray("errlist").size(), imp);
        // The oklist JSON must not end with a trailing comma.
        assertTrue(!imp.contains(",]"), imp);
        assertEquals(0L, one("select count(*) from m" + tid + " where f8='无号'"));
        assertEquals(1L, one("select count(*) from m" + tid + " where f8=?", "导入'3"));
        assertEquals("{\"msg\":\"ok\"}", admin.post("delGEBill", "tid", tid, "bid", bid));
        // Deleting the main bill also removes its detail rows, whose pid equals the bid.
        assertEquals(0L, one("select count(*) from m" + sid + " where pid=?", bid));
        JSONArray ids = new JSONArray();
        // json_arrayagg returns the ids as JSON array text, which becomes batchdel's bid.
        ids.addAll(JSONArray.fromObject(one("select json_arrayagg(id) from m" + tid + " where f8 like '导入%'")));
        assertEquals("{\"msg\":\"ok\"}", admin.post("delGEBill", "mode", "batchdel", "tid", tid, "bid", ids.toString()));
        assertEquals(0L, one("select count(*) from m" + tid));
    }

    @Test
    void fieldImagesAreUploadedMixedAndDeleted() throws Exception {
        String t = TestApp.table(admin, "图单" + TestApp.STAMP);
        for (String f : new String[] {"底图", "印章"}) {
            addField(admin, t, f, "图片");
        }
        grant(admin, "administrator", tableName(t), "");
        String bid = JSONObject.fromObject(admin.post("editGEBill", "tid", t, "bid", "0", "content", "{\"mainfields\":{}}")).getString("bid");
        String html = admin.get("queryGEBill?cid=c1&mode=edit&tid=" + t + "&bid=" + bid);
        JSONObject content = new JSONObject();
        for (String f : new String[] {"f8", "f9"}) {
            // The upload URL needs each field's data-cnc token, which is scraped from the edit
            // page.
            Matcher m = Pattern.compile("data-cnc='([^']*)' data-fid='" + f + "'").matcher(html);
            assertTrue(m.find(), html);
            String url = "FileUpload?case=uploadbillfieldimage&cid=c1&iid=&fn=&webpath=&tid=" + t + "&bid=" + bid + "&fid=" + f + "&cnc=" + m.group(1);
            if (f.equals("f8")) { // over the 100 KB limit but no image: refused
                assertEquals("{\"msg\":\"false\"}", admin.upload(url, "f8.png", new byte[101 * 1024]));
            }
            // f8 gets a 20x20 red image and f9 a 4x4 image, which png always paints blue.
            String up = admin.upload(url, f + ".png", png(f.equals("f8") ? 20 : 4, 0xff0000));
            content.put(f, JSONObject.fromObject(up).getJSONObject("image"));
        }
        admin.post("editGEBill", "tid", t, "bid", bid, "content", "{\"mainfields\":" + content + "}");
        String base = content.getJSONObject("f8").getString("webpath");
        for (String model : new String[] {"over", "new"}) {
            // Stamps f9 onto f8 at (2,2) in both models. The result stays 20 wide, with blue at
            // (3,3) inside the stamp covering 2..5 and red left at (10,10).
            JSONObject r = JSONObject.fromObject(admin.post("editGEBill", "mode", "mixfieldimage", "tid", t, "bid", bid,
                    "x", "2", "y", "2", "sf", "f9", "df", "f8", "model", model));
            BufferedImage img = ImageIO.read(TestApp.webapp().resolve(r.getString("path")).toFile());
            assertEquals(20, img.getWidth(), r.toString());
            assertEquals(0x0000ff, img.getRGB(3, 3) & 0xffffff);
            assertEquals(0xff0000, img.getRGB(10, 10) & 0xffffff);
        }
        String iid = content.getJSONObject("f9").getString("iid");
        // With the wrong tid and bid 0 nothing is deleted, so the image's files row remains.
        admin.post("editGEBill", "mode", "delbillfieldimage", "tid", tid, "bid", "0", "image", content.getJSONObject("f9").toString());
        assertEquals(1L, one("select count(*) from files where objid=?", iid));
        assertEquals("{\"msg\":\"ok\"}", admin.post("editGEBill", "mode", "delbillfieldimage", "tid", t, "bid", bid,
                "image", content.getJSONObject("f8").toString()));
        // Deleting the f8 image removes the stored base file.
        assertTrue(!Files.exists(TestApp.webapp().resolve(base)));
    }

    @Test
    void savingWithoutFieldsAndChangingLockedBillsAreRefused() throws Exception {
        String empty = TestApp.table(admin, "空表" + TestApp.STAMP);
        // A table with no fields refuses to save a bill.
        assertTrue(admin.post("editGEBill", "tid", empty, "bid", "0", "content", "{\"mainfields\":{}}")
                .contains("主表还没有定义数据项，不能保存单据数据！"));

        // With this lock condition, a bill saved with f9 = 99 becomes locked.
        admin.post("editGETable", "case", "editlockcond", "geTable", "{\"getableid\":\"" + tid + "\",\"lockcond\":\"f9='99'\"}");
        try {
            String bid = JSONObject.fromObject(admin.post("editGEBill", "tid", tid, "bid", "0", "content",
                    "{\"mainfields\":{\"f8\":\"锁\",\"f9\":\"99\"}}")).getString("bid");
            assertTrue(admin.post("editGEBill", "tid", tid, "bid", bid, "content", "{\"mainfields\":{\"f9\":\"1\"}}")
                    .contains("表单已经锁定，不能编辑！"));
            assertTrue(admin.post("delGEBill", "tid", tid, "bid", bid).contains("单据已锁定，不能删除!"));
            String att = "{\"bid\":\"" + bid + "\",\"fdbn\":\"f8\",\"fieldname\":\"客户\",\"att\":{}}";
            // Deleting a field attachment or a field image of a locked bill is refused as well.
            assertEquals("{\"msg\":\"单据已经锁定！\"}", admin.post("editGEBill", "mode", "delbillfieldatt", "tid", tid, "fieldatt", att));
            assertEquals("{\"msg\":\"单据已经锁定！\"}", admin.post("editGEBill", "mode", "delbillfieldimage", "tid", tid, "bid", bid, "image", "{}"));
            assertEquals(1L, one("select count(*) from m" + tid + " where f8='锁'"));
        } finally {
            admin.post("editGETable", "case", "editlockcond", "geTable", "{\"getableid\":\"" + tid + "\",\"lockcond\":\"\"}");
            update("delete from m" + tid + " where f8='锁'");
        }
    }

    @Test
    void toolbarButtonsFollowTheirShowConditionsAndRoles() throws Exception {
        String t = TestApp.table(admin, "按钮单" + TestApp.STAMP, "客户");
        for (String f : new String[] {"金额", "金额2"}) {
            addField(admin, t, f, "整数");
        }
        grant(admin, "administrator", tableName(t), "");
        // Shared button JSON; each button below appends its text, title, showcond and group.
        String btn = "{\"getableid\":\"" + t + "\",\"icon\":\"\",\"type\":\"btn\",\"show\":\"1\",\"permit\":\"\",\"menugroup\":\"\","
                + "\"joint\":\"false\",\"viewhide\":\"false\",\"confirm\":\"false\",\"text\":\"";
        // For the bill saved below (ACME, 10, 3), both conditions hold: 'ACME' != 'X', and 10 > 0
        // && 3 < 5. The third button has no condition and sits in group billdir.
        for (String[] b : new String[][] {{"非X", "本单.客户!='X'", ""}, {"小额", "本单.金额>0 && 本单.金额2<5", ""}, {"目录钮", "", "billdir"}}) {
            assertEquals("ok", DesignIT.ge(admin, "addbtninfo", btn + b[0] + "\",\"title\":\"\",\"showcond\":\"" + b[1] + "\",\"group\":\"" + b[2] + "\"}").getString("msg"));
        }
        // Gives 目录钮 the administrator role, so it is listed in the table buttons.
        assertEquals("ok", DesignIT.ge(admin, "editbtninfo", btn + "目录钮\",\"title\":\"\",\"showcond\":\"\",\"group\":\"billdir\",\"objid\":\"3\","
                + "\"btnroles\":[\"administrator\"]}").getString("msg"));
        String bid = JSONObject.fromObject(admin.post("editGEBill", "tid", t, "bid", "0", "content",
                "{\"mainfields\":{\"f8\":\"ACME\",\"f9\":\"10\",\"f10\":\"3\"}}")).getString("bid");
        String btns = admin.get("queryGEBill?mode=getbillbtns&tid=" + t + "&bid=" + bid);
        assertTrue(btns.contains("非X"), btns);
        assertTrue(btns.contains("小额"), btns);
        assertTrue(admin.get("queryGEBills?model=gettablebtns&tid=" + t).contains("目录钮"));
    }

    @Test
    void aFirstReservationOfSeveralAutoNumbersIsNotHandedOutAgain() throws Exception {
        String vid = "num" + TestApp.STAMP; // a numbering rule comes only from a design import
        // Writes the numbering rule straight into geview: the text "NO" followed by a sequence
        // item, which the checks below expect to give NO001 and onward.
        update("insert into geview(id,dbid,name,content,createname,updatetime,createtime,updatename,type,state,parentid,restype)"
                + " values(?,'0',?,?,'t',now(),now(),'t','自动编号','启用','15','')", vid, vid, "{\"params\":[{\"t\":\"文本\",\"d\":\"NO\"},{\"t\":\"顺序号\",\"d\":3}]}");
        String t = TestApp.table(admin, "编号" + TestApp.STAMP);
        // Binds the 单号 field to the rule by putting its id into the empty dataspeci and
        // dbdataspeci.
        assertEquals("ok", DesignIT.ge(admin, "addfield", DesignIT.field(t, "单号", "文本", ",\"content\":\"{}\"")
                .replace("\"dataspeci\":\"\",\"dbdataspeci\":\"\"", "\"dataspeci\":\"" + vid + "\",\"dbdataspeci\":\"" + vid + "\"")).getString("msg"));
        grant(admin, "administrator", tableName(t), "");
        assertEquals("{\"f8\":[\"NO001\",\"NO002\"]}", JSONObject.fromObject(admin.get("queryGEBill?mode=autonum&cnt=2&tid=" + t)).getString("autonums"));
        // A later request continues the sequence instead of handing out numbers again.
        assertEquals("{\"f8\":[\"NO003\"]}", JSONObject.fromObject(admin.get("queryGEBill?mode=autonum&cnt=1&tid=" + t)).getString("autonums"));
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(8);
        java.util.Set<String> nums = new java.util.HashSet<>();
        java.util.concurrent.Callable<String> one = () -> JSONObject.fromObject(admin.get("queryGEBill?mode=autonum&cnt=1&tid=" + t)).getString("autonums");
        // Eight requests run at once; a number given out twice would leave fewer than 8 distinct
        // results.
        for (java.util.concurrent.Future<String> f : pool.invokeAll(java.util.Collections.nCopies(8, one))) {
            nums.add(f.get());
        }
        pool.shutdown();
        assertEquals(8, nums.size(), nums.toString());
    }

    // ---- fixtures shared by the bill, mission and WebSvr tests ----

    /** Sets the unit's adminnav (admin may open bills); returns the settings to restore. */
    static String adminNav(TestApp.Client admin, String v) throws Exception {
        // Reads ps from getinfo and returns its JSON as it was before the change.
        JSONObject ps = JSONObject.fromObject(admin.post("editUInfo", "case", "getinfo")).getJSONObject("ps");
        String before = ps.toString();
        ps.put("adminnav", v);
        admin.post("editUInfo", "case", "editinfo", "p", ps.toString());
        return before;
    }

    /** A detail table under a main table, through editGETable as the designer adds one. */
    static String subTable(TestApp.Client admin, String parent, String name, String... fields) throws Exception {
        // outdbid "0" keeps the detail table in the unit's own database.
        String id = JSONObject.fromObject(admin.post("editGETable", "case", "addtable", "geTable", "{\"selid\":\"" + parent
                + "\",\"newdir\":\"" + name + "\",\"outdbid\":\"0\",\"outdbmap\":\"\",\"selfdbtname\":\"\"}")).getString("id");
        for (String f : fields) {
            addField(admin, id, f, "文本");
        }
        return id;
    }

    static void addField(TestApp.Client admin, String t, String name, String type) throws Exception {
        String r = admin.post("editGETable", "case", "addfield", "geTable", "{\"getableid\":\"" + t + "\",\"fieldname\":\"" + name
                + "\",\"fieldtitle\":\"" + name + "\",\"fieldtype\":\"" + type + "\",\"dataspeci\":\"\",\"dbdataspeci\":\"\",\"default\":\"\",\"fdbname\":\"\","
                + "\"dirhide\":\"false\",\"readonly\":\"false\",\"notnull\":\"false\",\"state\":\"\",\"fieldwidth\":\"\",\"lockcond\":\"\",\"outdbfield\":\"\",\"content\":\"{}\"}");
        // The server's answer must contain "ok".
        assertTrue(r.contains("\"ok\""), r);
    }

    static String tableName(String t) throws Exception {
        // getabletree's name is the objtitle that grant looks up.
        return (String) one("select name from getabletree where id=?", t);
    }

    /** Creates the role if missing (addRole) and grants it ops on an object (addObjRole); the ids are read from the DB. */
    static void grant(TestApp.Client admin, String role, String objtitle, String op) throws Exception {
        if (one("select id from roles where rolename=?", role) == null) {
            admin.post("addRole", "roleid", "0", "rolename", role, "roledescription", role);
        }
        Object obj = one("select id from objs where objtitle=?", objtitle);
        if (obj == null) { // views get no permission object from the source (only import makes them)
            update("insert into objs(objname,objtitle,description) values(?,?,'')", objtitle, objtitle);
            obj = one("select id from objs where objtitle=?", objtitle);
        }
        // The op name is passed on unchanged, and addObjRole must answer "ok".
        assertEquals("ok", admin.post("addObjRole", "roleid", one("select id from roles where rolename=?", role).toString(),
                "objid", obj.toString(), "opname", op));
    }

    static Object one(String sql, Object... ps) throws Exception {
        try (Connection c = TestApp.db(TestApp.DB); PreparedStatement st = c.prepareStatement(sql)) {
            for (int i = 0; i < ps.length; i++) {
                st.setObject(i + 1, ps[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                // Returns the first column of the first row, or null when there are no rows; the
                // count checks in this class compare it with Long values.
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    static void update(String sql, Object... ps) throws Exception {
        // Writes go to the same database that one reads.
        TestApp.sql(TestApp.DB, sql, ps);
    }

    static String enc(String s) {
        // Form-encodes as UTF-8 so that Chinese field titles survive in the query string.
        return java.net.URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static byte[] png(int size, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                // A 4-pixel image is always painted blue and ignores rgb; rgb is used only for
                // other sizes.
                img.setRGB(x, y, size == 4 ? 0x0000ff : rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
