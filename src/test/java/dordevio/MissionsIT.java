/*
 * Runs 业务程式 missions stored with addSvn after a bill save, through execTask, and through the
 * formula and view queries queryGEFunc and getObjDatas. setUp builds an order table with an image
 * field and a detail subtable, plus a ledger table. It grants the administrator role on the order
 * table and stores four missions under the order's AfterNewSave searchid. Results are checked
 * directly in the database through BillsIT helpers. The inserted values show that columns f8, f9
 * and f10 belong to the first, second and third fields.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.sf.json.JSONObject;

/** 业务程式 run on save in the bill's transaction, by execTask, and the view data of getObjDatas. */
class MissionsIT {

    /**
     * Set once in setUp and shared by all tests: the admin client and the ids of the order and
     * ledger tables.
     */
    static TestApp.Client admin;
    static String order, ledger;

    @BeforeAll
    static void setUp() throws Exception {
        admin = TestApp.admin();
        order = TestApp.table(admin, "订货" + TestApp.STAMP, "客户", "数量");
        BillsIT.addField(admin, order, "照片", "图片");
        BillsIT.subTable(admin, order, "订货明细" + TestApp.STAMP, "品名");
        ledger = TestApp.table(admin, "台账" + TestApp.STAMP, "客户名", "数");
        BillsIT.grant(admin, "administrator", BillsIT.tableName(order), "");
        // The first mission adds a ledger row with the customer and the quantity times 2, and the
        // second adds one ledger row per detail row. The third is disabled with 停用 and holds SQL
        // that could not run. The fourth requires a quantity below 100 and otherwise fails with
        // 数量太大.
        String missions = "[{\"title\":\"记台账\",\"enable\":\"执行\",\"tid\":\"" + ledger + "\",\"type\":\"新增\","
                + "\"fields\":{\"客户名\":\"本单.客户\",\"数\":\"本单.数量*2\"}},"
                + "{\"title\":\"明细\",\"enable\":\"执行\",\"tid\":\"" + ledger + "\",\"type\":\"新增\",\"rows\":\"本单.订货明细" + TestApp.STAMP + "\","
                + "\"fields\":{\"客户名\":\"本单.订货明细" + TestApp.STAMP + ".品名\"}},"
                + "{\"title\":\"停用的\",\"enable\":\"停用\",\"type\":\"SQL\",\"sql\":\"bad sql\"},"
                + "{\"title\":\"查数\",\"enable\":\"执行\",\"cond\":\"本单.数量 < 100\",\"msg\":\"数量太大\"}]";
        // The searchid tid.<order>.bid.AfterNewSave ties these missions to saving a new order
        // bill.
        assertEquals("{\"msg\":\"ok\"}", admin.post("addSvn", "svn", "{\"searchid\":\"tid." + order
                + ".bid.AfterNewSave\",\"type\":\"业务程式\",\"name\":\"订货保存后\",\"mark\":\"v1\"}", "content", missions));
    }

    @Test
    void saveMissionRunsInTheBillsTransaction() throws Exception {
        // bid 0 makes a new bill. The subtable key is m plus the subtable id read by subId.
        String r = admin.post("editGEBill", "tid", order, "bid", "0", "content",
                "{\"mainfields\":{\"f8\":\"甲\",\"f9\":\"5\",\"f10\":{\"name\":\"a.png\",\"webpath\":\"p/a.png\"}},"
                + "\"subtables\":{\"m" + subId() + "\":[{\"f8\":\"钉\"}]}}");
        assertTrue(r.contains("\"ok\""), r);
        assertTrue(BillsIT.one("select f10 from m" + order + " where f8='甲'").toString().contains("p/a.png"));
        // Quantity 5 gives 10 in the ledger row for 甲, and the detail row 钉 yields exactly one
        // ledger row.
        assertEquals("10", BillsIT.one("select f9 from m" + ledger + " where f8='甲'"));
        assertEquals(1L, BillsIT.one("select count(*) from m" + ledger + " where f8='钉'"));

        // the check fails: the bill and the rows the missions already wrote are rolled back together
        r = admin.post("editGEBill", "tid", order, "bid", "0", "content", "{\"mainfields\":{\"f8\":\"乙\",\"f9\":\"500\"}}");
        // 500 fails the check, so the reply carries the mission's message prefixed with :: and
        // neither table keeps a row for 乙.
        assertEquals("{\"msg\":\":: 数量太大\"}", r);
        assertEquals(0L, BillsIT.one("select count(*) from m" + order + " where f8='乙'"));
        assertEquals(0L, BillsIT.one("select count(*) from m" + ledger + " where f8='乙'"));
    }

    @Test
    void execTaskRunsSentAndStoredMissions() throws Exception {
        // Row x1 for 丙 is inserted directly so that the update mission has a target.
        BillsIT.update("insert into m" + ledger + "(id,f8,f9) values('x1','丙','1')");
        // mainbill gives the open bill's values, keyed as 本单.<field>, which the mission
        // expressions read.
        String main = "\"mainbill\":{\"本单.客户\":{\"t\":\"t\",\"d\":\"丙\"}}";
        // type DBA runs the missions sent in djson. Here the update sets 数 to 7 where f8 equals
        // the bill's customer.
        assertEquals("{\"msg\":\"ok\"}", admin.post("execTask", "type", "DBA", "djson", "{\"tid\":\"" + order + "\",\"oid\":\"btn1\","
                + main + ",\"missions\":[{\"title\":\"改\",\"enable\":\"执行\",\"tid\":\"" + ledger + "\",\"type\":\"修改\","
                + "\"fields\":{\"数\":\"'7'\"},\"where\":\"f8=本单.客户\"}]}"));
        assertEquals("7", BillsIT.one("select f9 from m" + ledger + " where id='x1'"));

        admin.post("addSvn", "svn", "{\"searchid\":\"tid." + order + ".bid.btn2\",\"type\":\"业务程式\",\"name\":\"删\"}", "content",
                "[{\"title\":\"删\",\"enable\":\"执行\",\"tid\":\"" + ledger + "\",\"type\":\"删除\",\"where\":\"f8=[本单.客户]\"}]");
        // ExDBA sends no missions and runs those stored for oid btn2, which here delete the
        // matching ledger row.
        assertEquals("{\"msg\":\"ok\"}", admin.post("execTask", "type", "ExDBA", "djson", "{\"tid\":\"" + order + "\",\"oid\":\"btn2\"," + main + "}"));
        assertEquals(0L, BillsIT.one("select count(*) from m" + ledger + " where id='x1'"));

        // A request without a type, or one from a client without a session, is answered as an
        // unknown operation.
        assertEquals("{\"msg\":\"未知操作请求！\"}", admin.post("execTask", "djson", "{}"));
        assertTrue(new TestApp.Client().post("execTask", "type", "DBA", "djson", "{}").contains("未知操作请求"));
    }

    @Test
    void formulasAndViewDataOfAnOpenBill() throws Exception {
        // A 表间公式 stored for btn1 comes back through queryGEFunc with model webfunc as its missions
        // array.
        admin.post("addSvn", "svn", "{\"searchid\":\"tid." + order + ".bid.btn1\",\"type\":\"表间公式\",\"name\":\"f\"}", "content",
                "[{\"title\":\"x\",\"setval\":[]}]");
        assertEquals("{\"msg\":\"ok\",\"missions\":[{\"title\":\"x\",\"setval\":[]}]}",
                admin.get("queryGEFunc?model=webfunc&oid=btn1&tid=" + order).trim());

        // The loop also runs with B'1, so the view must find the attachment for an id that
        // contains a single quote.
        for (String id : new String[] {"B1", "B'1"}) {
            BillsIT.update("insert into files(objid,type,filename,filepath) values(?,'附件','一.txt','p/一.txt')", id);
            // View 1002 gets the bill id as its 表单ID parameter. Its first 附件查询 row must name the
            // file just inserted.
            JSONObject r = JSONObject.fromObject(admin.post("getObjDatas", "type", "VIEW", "djson", "{\"tid\":\"" + order + "\","
                    + "\"mainbill\":{\"本单.id\":{\"t\":\"t\",\"d\":\"" + id + "\"}},\"views\":{\"single\":[{\"vid\":\"1002\","
                    + "\"param\":[{\"name\":\"表单ID\",\"t\":\"文本\",\"d\":\"本单.id\"}]}]}}"));
            assertEquals("一.txt", r.getJSONObject("datas").getJSONArray("附件查询").getJSONObject(0).getJSONObject("附件查询.名称").getString("d"), id);
        }
        assertEquals("{\"msg\":\"未知操作请求！\"}", admin.post("getObjDatas", "djson", "{}"));
    }

    /**
     * The detail subtable is the getabletree node whose parentid is the order table.
     */
    private static String subId() throws Exception {
        return (String) BillsIT.one("select id from getabletree where parentid=?", order);
    }
}
