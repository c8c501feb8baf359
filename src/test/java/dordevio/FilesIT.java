/*
 * Exercises the document library, icon and image uploads, downloads through dl and the rules for
 * deleting, as the unit administrator and as a user with no role. dbValue reads ids that no
 * response reveals straight from the unit database. grantedTable grants the administrator role on
 * a new table. plainUser registers the roleless user once and afterwards only logs in a fresh
 * client. The library test deletes the 企业文化 folder and the upload tests write files under the
 * webapp, so they change shared state.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/** The document library (getFile, delFile, dl), icons and images (FileUpload, queryFiles). */
class FilesIT {

    /**
     * Username of the roleless user. It is null until plainUser first registers it, and it is
     * shared by every test in the class.
     */
    private static String plainUser;

    /** The unit's database, for what no request shows: the ids of stored files and of permission objects. */
    static String dbValue(String sql, Object... params) throws Exception {
        // Only the first value of the result is used, and no row gives null.
        List<String> values = TestApp.sql(TestApp.DB, sql, params);
        return values.isEmpty() ? null : values.get(0);
    }

    /** A table (TestApp.table) on which the administrator role is granted every operation. */
    static String grantedTable(TestApp.Client admin, String name) throws Exception {
        String tid = TestApp.table(admin, name, "内容");
        // Both ids come from the database: the role by its rolename, and the object by an objname
        // equal to the table name.
        assertEquals("ok", admin.post("addObjRole", "roleid", dbValue("select id from roles where rolename='administrator'"),
                "objid", dbValue("select id from objs where objname=?", name), "opname", ""));
        return tid;
    }

    /** A client logged in as a user without any role, registered once through wxQR wxreguser. */
    static synchronized TestApp.Client plainUser() throws Exception {
        // The method is synchronized and checks for null, so the user is registered once even when
        // tests call it concurrently. Later calls only log in.
        if (plainUser == null) {
            TestApp.Client c = new TestApp.Client();
            c.get("login?unit=" + TestApp.UNIT);
            String id = "f" + TestApp.STAMP;
            // wxreguser reads a message file named after id under files/wxmsg, whose text gives a
            // CreateTime of now and a user tag built from STAMP. The returned username is kept and
            // logs in with password pw.
            Path dir = Files.createDirectories(TestApp.webapp().resolve("files/wxmsg"));
            Files.writeString(dir.resolve(id + ".wxmsg"), "CreateTime：" + System.currentTimeMillis() + " user：o" + TestApp.STAMP + "files");
            plainUser = JSONObject.fromObject(c.post("wxQR", "unit", TestApp.UNIT, "case", "wxreguser", "id", id, "mypwd", "pw")).getString("username");
        }
        TestApp.Client u = new TestApp.Client();
        assertEquals("ok", u.login(TestApp.UNIT, plainUser, "pw"));
        return u;
    }

    /**
     * Returns the id of the first entry with the given name, or null when none matches; the
     * deletion check relies on the null.
     */
    private static String folderId(JSONArray list, String name) {
        for (Object o : list) {
            if (((JSONObject) o).getString("name").equals(name)) {
                return ((JSONObject) o).getString("id");
            }
        }
        return null;
    }

    @Test
    void theLibraryListsItsFoldersInEveryModelAndDeletesOnlyEmptyFolders() throws Exception {
        TestApp.Client admin = TestApp.admin();
        // model selects the response shape for this listing. 4 gives an object with list and
        // flags, 5 a treedata array, 2 a plain array, 0 and 1 HTML, and 6 and 7 empty lists; 3
        // answers with a redirect to dl.
        JSONObject tile = JSONObject.fromObject(admin.get("getFile?fid=0&top=0&pid=0&model=4"));
        assertTrue(tile.getBoolean("addable") && tile.getBoolean("uploadable"));
        String plans = folderId(tile.getJSONArray("list"), "计划任务");
        String culture = folderId(tile.getJSONArray("list"), "企业文化");
        // top=1 narrows the list to a single entry.
        assertEquals(1, JSONObject.fromObject(admin.get("getFile?fid=0&top=1&pid=0&model=4")).getJSONArray("list").size());

        // The tree under the plans folder holds the template folder with plans as its parent.
        // model 2 returns the same number of nodes.
        JSONArray tree = JSONObject.fromObject(admin.get("getFile?fid=0&top=0&pid=" + plans + "&model=5")).getJSONArray("treedata");
        JSONObject template = null;
        for (Object o : tree) {
            if (((JSONObject) o).getString("text").equals("计划任务模板")) {
                template = (JSONObject) o;
            }
        }
        assertEquals(plans, template.getString("parent"));
        assertEquals(tree.size(), JSONArray.fromObject(admin.get("getFile?fid=0&top=0&pid=0&model=2")).size());
        assertTrue(admin.get("getFile?fid=0&top=0&pid=0&model=0").contains("<img onclick='openFiles(0," + plans + ");'"));
        assertTrue(admin.get("getFile?fid=0&top=0&pid=0&model=1").contains("<div class='myfiletree'"));
        assertEquals("[]", JSONObject.fromObject(admin.get("getFile?fid=0&top=0&pid=0&model=6")).getString("list"));
        assertEquals("[]", JSONObject.fromObject(admin.get("getFile?fid=0&top=0&pid=0&model=7")).getString("treedata"));
        // The response must be the redirect itself, since its Location header is read. Everything
        // up to the last slash is stripped before comparing.
        HttpResponse<String> three = admin.send(HttpRequest.newBuilder(admin.uri("getFile?fid=" + culture + "&top=0&pid=0&model=3")).GET().build());
        assertEquals("dl?fid=" + culture + "&oid=&cid=", three.headers().firstValue("Location").orElse("").replaceAll(".*/", ""));

        // A folder with files in it is refused and an empty one is deleted. Deleting it again
        // reports that the file does not exist.
        assertEquals("{\"msg\":\"文件夹里面有文件不能删除!\",\"pid\":0}", admin.post("delFile", "fid", plans));
        assertEquals("{\"msg\":\"ok\",\"pid\":0}", admin.post("delFile", "fid", culture));
        assertEquals(null, folderId(JSONObject.fromObject(admin.get("getFile?fid=0&top=0&pid=0&model=4")).getJSONArray("list"), "企业文化"));
        assertEquals("{\"msg\":\"文件不存在!\"}", admin.post("delFile", "fid", culture));
        // The roleless user gets an empty body for the same listing.
        assertEquals("", plainUser().get("getFile?fid=0&top=0&pid=0&model=4"));
    }

    @Test
    void iconsAndImagesAreUploadedListedAndDownloaded() throws Exception {
        TestApp.Client admin = TestApp.admin();
        // The bytes are a PNG signature followed by three bytes, and the download must return them
        // unchanged.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // The space in the uploaded name becomes an underscore and a numeric prefix is added, so i
        // con.png is stored as files/<unit>/icon/<digits>.i_con.png.
        String icon = JSONObject.fromObject(admin.upload("FileUpload?case=uploadicon&tid=x", "i con.png", png)).getString("iconpath");
        assertTrue(icon.matches("files/" + TestApp.UNIT + "/icon/\\d+\\.i_con\\.png"), icon);
        assertTrue(JSONObject.fromObject(admin.post("queryFiles", "case", "geticons")).getJSONArray("iconlist").contains(icon));
        String tid = TestApp.table(admin, "图片表" + TestApp.STAMP);
        String image = JSONObject.fromObject(admin.upload("FileUpload?case=uploadimage&tid=" + tid, "b.jpg", png)).getString("imagepath");
        assertTrue(JSONObject.fromObject(admin.post("queryFiles", "case", "getimages")).getJSONArray("imagelist").contains(image));

        // The file id is looked up by webpath. With oid 0, dl returns the bytes as image/png; oid
        // 1 answers that the file does not exist. The roleless user is refused permission, and a
        // client with no session gets the re-login message.
        String fid = dbValue("select id from files where webpath=?", icon);
        HttpResponse<byte[]> dl = admin.sendBytes(HttpRequest.newBuilder(admin.uri("dl?fid=" + fid + "&oid=0&cid=0")).GET().build());
        assertArrayEquals(png, dl.body());
        assertEquals("image/png", dl.headers().firstValue("Content-Type").orElse(""));
        assertEquals(":: 文件不存在！", admin.get("dl?fid=" + fid + "&oid=1&cid=0"));
        assertEquals(":: 无权限！", plainUser().get("dl?fid=" + fid + "&oid=0&cid=0"));
        assertEquals("请从新登录！", new TestApp.Client().get("dl?fid=" + fid + "&oid=0&cid=0"));
    }

    @Test
    void executableAndOversizeUploadsAreRefusedAndOnlyTheCreatorDeletesWithoutTheDeletePermission() throws Exception {
        TestApp.Client admin = TestApp.admin();
        // A .jsp name is refused by type, and 200001 bytes are refused by size.
        assertEquals("此类型附件被禁止！", JSONObject.fromObject(admin.upload("FileUpload?case=uploadicon&tid=x", "x.jsp", new byte[1])).getString("msg"));
        assertEquals("超过限定尺寸了！", JSONObject.fromObject(admin.upload("FileUpload?case=uploadicon&tid=nav", "big.png", new byte[200001])).getString("msg"));

        TestApp.Client user = plainUser();
        // Each side uploads one icon, and the rows of both are then found by webpath.
        String mine = JSONObject.fromObject(user.upload("FileUpload?case=uploadicon&tid=nav", "mine.png", new byte[3])).getString("iconpath");
        String theirs = JSONObject.fromObject(admin.upload("FileUpload?case=uploadicon&tid=nav", "theirs.png", new byte[3])).getString("iconpath");
        String mineId = dbValue("select id from files where webpath=?", mine);
        String theirsId = dbValue("select id from files where webpath=?", theirs);
        // The roleless user cannot delete the admin's icon but can delete its own, and the admin
        // deletes its own. Each successful delete also removes the file from disk, and these icons
        // report pid -1.
        assertEquals("{\"msg\":\"异常\",\"pid\":-1}", user.post("delFile", "fid", theirsId));
        assertEquals("{\"msg\":\"ok\",\"pid\":-1}", user.post("delFile", "fid", mineId));
        assertFalse(Files.exists(TestApp.webapp().resolve(mine)));
        assertEquals("{\"msg\":\"ok\",\"pid\":-1}", admin.post("delFile", "fid", theirsId));
        assertFalse(Files.exists(TestApp.webapp().resolve(theirs)));
        // Without a session, delFile answers with an empty body.
        assertEquals("", new TestApp.Client().post("delFile", "fid", theirsId));
    }
}
