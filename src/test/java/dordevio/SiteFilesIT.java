/*
 * Drives the SiteFile endpoint as admin against the unit's site folder and then checks the files
 * on disk under the copied webapp. The first test lists the root, creates a folder, uploads a
 * file, saves and reads a page, reads the tree and tile views, and deletes files. The second test
 * sends paths that climb out of the site, a .jsp upload and an oversize upload, and expects each
 * to leave no file behind.
 */
package dordevio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.sf.json.JSONObject;

/** The unit's website files under files/&lt;unit&gt;/mysites. */
class SiteFilesIT {

    @Test
    void adminListsMakesUploadsEditsAndDeletesSiteFiles() throws Exception {
        TestApp.Client admin = TestApp.admin();
        // The tile reply echoes the requested folder path, so the root comes back as "/".
        assertEquals("/", JSONObject.fromObject(admin.get("SiteFile?model=tile&path=/")).getString("path"));
        assertEquals("ok", admin.post("SiteFile", "model", "mkdir", "path", "/", "name", "css"));
        assertEquals("ok", admin.upload("SiteFile?model=uploadfile&path=/css", "a.css", "body{}".getBytes()));
        assertEquals("ok", admin.post("SiteFile", "model", "savefile", "path", "/index.html", "content", "<p>站点</p>"));
        assertEquals("<p>站点</p>", admin.get("SiteFile?model=getfile&path=/index.html"));

        String tree = JSONObject.fromObject(admin.get("SiteFile?model=tree")).getJSONArray("treedata").toString();
        // A top-level folder gets parent "#", and its id is its path relative to the site root.
        assertTrue(tree.contains("{\"id\":\"/css\",\"parent\":\"#\",\"text\":\"css\"}"), tree);
        // The closing brace is left off because the file entry carries more keys after text; its
        // id is the full path and its parent is the folder's id.
        assertTrue(tree.contains("{\"id\":\"/css/a.css\",\"parent\":\"/css\",\"text\":\"a.css\""), tree);
        assertTrue(JSONObject.fromObject(admin.get("SiteFile?model=tile&path=/css")).getJSONArray("list").toString().contains("\"name\":\"a.css\""));

        Path site = TestApp.webapp().resolve("files/" + TestApp.UNIT + "/mysites");
        // A folder that still holds a file is not deleted; the reply names the path and the file
        // stays on disk.
        assertTrue(admin.post("SiteFile", "model", "delfile", "path", "/css").contains("删除站点文件失败: /css"));
        assertTrue(Files.exists(site.resolve("css/a.css")));
        assertEquals("ok", admin.post("SiteFile", "model", "delfile", "path", "/css/a.css"));
        assertFalse(Files.exists(site.resolve("css/a.css")));
        // A plain user reading the same page gets an empty reply instead of its content.
        assertEquals("", FilesIT.plainUser().get("SiteFile?model=getfile&path=/index.html"));
    }

    @Test
    void pathsOutsideTheSiteExecutablesAndOversizeUploadsAreRefused() throws Exception {
        TestApp.Client admin = TestApp.admin();
        admin.get("SiteFile?model=tile&path=/");
        // Both reading and saving with ".." segments that leave the site get the same refusal
        // text.
        assertTrue(admin.get("SiteFile?model=getfile&path=/../../WEB-INF/web.xml").contains("路径超出站点目录"));
        assertTrue(admin.post("SiteFile", "model", "savefile", "path", "/../x.jsp", "content", "x").contains("路径超出站点目录"));

        Path site = TestApp.webapp().resolve("files/" + TestApp.UNIT + "/mysites");
        // The .jsp upload still answers "ok", yet no file is written.
        assertEquals("ok", admin.upload("SiteFile?model=uploadfile&path=/", "run.jsp", "<% %>".getBytes()));
        assertFalse(Files.exists(site.resolve("run.jsp")));
        // A body of 5000001 zero bytes is turned away with the container's size-limit message.
        String big = admin.upload("SiteFile?model=uploadfile&path=/", "big.txt", new byte[5000001]);
        assertTrue(big.contains("exceeds its maximum permitted size"), big);
        assertFalse(Files.exists(site.resolve("big.txt")));
        // The savefile refused above left nothing one level above the site folder.
        assertFalse(Files.exists(site.resolve("../x.jsp")));
    }
}
