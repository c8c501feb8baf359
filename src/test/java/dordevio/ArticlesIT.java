/*
 * Runs one article scenario against the running app. It seeds an article row in the unit database,
 * attaches a file through FileUpload, then checks the download permission, editing, refusals for a
 * plain user, and deletion together with the stored file.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.sf.json.JSONObject;

/**
 * Editing and deleting an article. Nothing in the program adds articles, so the article row is
 * written into the unit's database here; its attachment comes through FileUpload as a file of the
 * article's category with the article as object.
 */
class ArticlesIT {

    @Test
    void anArticleIsEditedThenDeletedWithItsFiles() throws Exception {
        TestApp.Client admin = TestApp.admin();
        // The article's categoryid points to this granted category, which the upload's tid also
        // names.
        String tid = FilesIT.grantedTable(admin, "文章附件表");
        TestApp.sql(TestApp.DB, "insert into articles(title,content,createname,createtime,iid,type,categoryid) values('旧标题','旧内容','admin',now(),?,'',?)",
                "a" + TestApp.STAMP, tid);
        String fid = FilesIT.dbValue("select id from articles where iid=?", "a" + TestApp.STAMP);
        String att = JSONObject.fromObject(admin.upload("FileUpload?case=uploadbillattachement&tid=" + tid + "&bid=" + fid + "&cid=c", "a.txt", "x".getBytes())).getString("attpath");
        assertTrue(Files.exists(TestApp.webapp().resolve(att)));
        String link = "dl?u=" + TestApp.UNIT + "&fid=" + FilesIT.dbValue("select id from files where webpath=?", att) + "&oid=" + fid + "&cid=" + tid;
        assertEquals("x", admin.get(link));
        // A client with no session gets the refusal text instead of the file.
        assertEquals(":: 无权限！", new TestApp.Client().get(link));

        assertEquals("{\"msg\":\"ok\"}", admin.post("editArticle", "fid", fid, "title", "新标题", "content", "新内容"));
        assertEquals("新标题/新内容", FilesIT.dbValue("select concat(title,'/',content) from articles where id=?", fid));
        // A plain user cannot delete, and an edit by that user returns an empty body.
        assertEquals("{\"msg\":\"删除失败!\"}", FilesIT.plainUser().post("delArticle", "fid", fid).trim());
        assertEquals("", FilesIT.plainUser().post("editArticle", "fid", fid, "title", "x", "content", "x"));

        assertEquals("{\"msg\":\"ok\"}", admin.post("delArticle", "fid", fid));
        assertEquals(null, FilesIT.dbValue("select id from articles where id=?", fid));
        // Deleting the article also removes its files row and the file on disk.
        assertEquals(null, FilesIT.dbValue("select id from files where objid=? and categoryid=?", fid, tid));
        assertFalse(Files.exists(TestApp.webapp().resolve(att)));
        // Deleting the same article again, or id "0", reports failure.
        assertEquals("{\"msg\":\"删除失败!\"}", admin.post("delArticle", "fid", fid).trim());
        assertEquals("{\"msg\":\"删除失败!\"}", admin.post("delArticle", "fid", "0").trim());
    }
}
