/*
 * Serves JSON for template styles and template components, which are stored as version records
 * fetched through SvnDao by search id and a type literal. processRequest needs the JdbcBase from
 * an existing session and dispatches on the model parameter to a builder that returns a JSON
 * string. The style lookups first check the template through GETabletreeDao. The component
 * builders produce a parent-linked tree node list, a filtered listing with directory names, one
 * component's content, or an export file under the user's upload directory together with a
 * download link. Any exception becomes a msg field holding parsed error text.
 */
package dordevio.query;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.GETabletreeDao;
import dordevio.dao.SvnDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.GETabletree;
import dordevio.getable.Svn;
import dordevio.tool.InfoUtils;

@WebServlet(name = "queryGEFasion", urlPatterns = {"/queryGEFasion"})
public class queryGEFasion extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try {
            HttpSession session = request.getSession(false);
            JdbcBase base = null;
            if (session != null) {
                base = (JdbcBase) session.getAttribute("base");
            }
            // Without a session or its base attribute, every model fails with the login-again
            // message through the catch below.
            if (base == null) {
                throw new Exception(myString.loginAgain());
            }

            String tid = request.getParameter("tid");
            String oid = request.getParameter("oid");

            String model = request.getParameter("model");

            // A missing model parameter makes this switch throw NullPointerException, which lands
            // in the catch; an unknown model writes nothing and leaves the body empty.
            switch (model) {
                case "getgjsfasion":
                    out.print(getGJSFashionProjectData(base, tid, oid));
                    break;
                case "getfasion":
                    out.print(getFashion(base, tid, oid));
                    break;
                case "getcomstree":
                    out.print(getComsTree(base));
                    break;
                case "getcoms":
                    out.print(getComs(base, request));
                    break;
                case "getcom":
                    out.print(getCom(base, oid));
                    break;
                case "exportcom":
                    out.print(getComFile(base, oid));
                    break;
            }
            out.close();
        } catch (Exception ex) {
            // The exception text passes through InfoUtils.parseErrInfo before it goes into msg,
            // and the writer is closed on this path too.
            out.write("{\"msg\":\"" + InfoUtils.parseErrInfo(ex.toString()) + "\"}");
            out.close();
        }

    }

    // Fetches the newest style record for search id tid.<tid>.gjs.bid.<oid>; for example tid=5 and
    // oid=9 give tid.5.gjs.bid.9. The template lookup only gates the call: a null result throws,
    // and otherwise the template is not used.
    private String getGJSFashionProjectData(JdbcBase base, String tid, String oid) throws Exception {
        GETabletree getb = GETabletreeDao.findNoInit(base, tid);
        if (getb == null) {
            throw new Exception("模板样式有异常！");
        }
        String searchid = "tid." + tid + ".gjs." + "bid." + oid;
        String type = "模板样式";

        Svn svn = SvnDao.findLastOne(base, searchid, type);
        if (svn == null) {
            return "{\"msg\":\"ok\"}";
        } else {
            String content = svn.getContent();
            if (content != null && !content.equals("")) {
                // content is embedded without quotes, so the stored text must itself be a JSON
                // value; only the name is escaped.
                return "{\"msg\":\"ok\",\"content\":" + content + ",\"name\":\"" + escapeJson(svn.getName()) + "\"}";
            }
            return "{\"msg\":\"ok\"}";
        }
    }

    // Works like getGJSFashionProjectData but uses search id tid.<tid>.bid.<oid>, without the gjs
    // segment; a missing record or empty content both give a bare ok.
    private String getFashion(JdbcBase base, String tid, String oid) throws Exception {
        GETabletree getb = GETabletreeDao.findNoInit(base, tid);
        if (getb == null) {
            throw new Exception("模板样式有异常！");
        }
        String searchid = "tid." + tid + ".bid." + oid;
        String type = "模板样式";

        Svn svn = SvnDao.findLastOne(base, searchid, type);
        if (svn == null) {
            return "{\"msg\":\"ok\"}";
        } else {
            String content = svn.getContent();
            if (content != null && !content.equals("")) {
                return "{\"msg\":\"ok\",\"content\":" + content + ",\"name\":\"" + escapeJson(svn.getName()) + "\"}";
            }
            return "{\"msg\":\"ok\"}";
        }
    }

    // Returns a flat JSON array of tree nodes: one root node (parent #) per distinct directory
    // taken from restype, then one node per component whose parent is its directory. A restype
    // that is null, empty or contains the text null falls back to 其他.
    private String getComsTree(JdbcBase base) throws Exception {
        List<Svn> svns = SvnDao.findByTypeOrder(base, "模板组件", 0);
        if (svns == null || svns.isEmpty()) {
            return "[]";
        }

        StringBuilder dll = new StringBuilder("");
        // The map serves as a set of directory names. 其他 is added first so the fallback parent
        // always exists, and HashMap iteration order decides the order of the directory nodes.
        Map idmap = new HashMap();
        idmap.put("其他", "其他");
        svns.forEach((svn) -> {
            String dir1 = svn.getRestype();
            if (dir1 != null && !dir1.isEmpty() && !dir1.contains("null")) {
                idmap.put(dir1, dir1);
            }
        });
        for (Object name : idmap.keySet()) {
            if (dll.length() > 0) {
                dll.append(",");
            }
            dll.append("{\"id\":\"").append(name).append("\",\"parent\":\"#\",\"data\":{\"content\":\"\"} ,\"text\":\"").append(name).append("\"}");
        }

        // Each component entry begins with a comma and no length check; this is valid because the
        // directory loop always wrote at least the 其他 node.
        for (Svn com : svns) {
            String pid = "其他";
            String dir = com.getRestype();
            if (dir != null && !dir.isEmpty() && !dir.contains("null")) {
                pid = dir;
            }
            String icon = ",\"icon\": \"img/view.jpg\"";
            // The search id becomes the node id and only the name is escaped; every component gets
            // the same fixed icon path.
            dll.append(",{\"id\":\"").append(com.getSearchid()).append("\",\"parent\":\"").append(pid).append("\",\"data\":{\"content\":\"\"} ,\"text\":\"").append(escapeJson(com.getName())).append("\"").append(icon).append("}");
        }

        return "[" + dll.toString() + "]";
    }

    // Returns the components of the chosen directory plus the names of all directories; a dir
    // value of null or 全部 becomes the empty string before the query.
    private String getComs(JdbcBase base, HttpServletRequest request) throws Exception {

        List<Svn> rts = SvnDao.findRestypes(base, "模板组件", 0);
        if (rts == null) {
            return "{\"msg\":\"ok\",\"coms\":[],\"dirs\":[]}";
        }

        // Each accepted name is written with a trailing comma and 其他 is appended last, so the
        // array stays well formed and 其他 appears once even if it is stored as a restype.
        StringBuilder dirs = new StringBuilder("");
        for (Svn d : rts) {
            String s = d.getRestype();
            if (s != null && !s.isEmpty() && !s.equals("其他") && !s.contains("null")) {
                dirs.append("\"").append(s).append("\",");
            }
        }
        dirs.append("\"其他\"");

        String dir = request.getParameter("dir");
        dir = (dir != null && !dir.equals("全部")) ? dir : "";

        List<Svn> svns = SvnDao.findByRestypeOrder(base, "模板组件", 0, dir);
        if (svns == null) {
            return "{\"msg\":\"ok\",\"coms\":[],\"dirs\":[]}";
        }

        StringBuilder coms = new StringBuilder("");
        if (svns.size() > 0) {
            // In this sequential stream each element passes through all the map steps before the
            // next element starts, so a component's id, name, mark and dir are appended in turn.
            // forEachOrdered drives the pipeline and closes the object. One item gives
            // {"id":"x","name":"n","mark":"m","dir":"其他"}.
            svns.stream().map((com) -> {
                if (coms.length() > 0) {
                    coms.append(",");
                }
                coms.append("{");
                coms.append("\"id\":\"").append(com.getSearchid()).append("\"");
                return com;
            }).map((com) -> {
                coms.append(",\"name\":\"").append(escapeJson(com.getName())).append("\"");
                return com;
            }).map((com) -> {
                coms.append(",\"mark\":\"").append(escapeJson(com.getMark())).append("\"");
                return com;
            }).map((com) -> {
                // Here only a null restype or one containing null becomes 其他; an empty restype is
                // kept as an empty string, unlike in getComsTree.
                coms.append(",\"dir\":\"").append((com.getRestype() != null && !com.getRestype().contains("null")) ? com.getRestype() : "其他").append("\"");
                return com;
            }).forEachOrdered((_item) -> {
                coms.append("}");
            });
        }
        return "{\"msg\":\"ok\",\"coms\":[" + coms + "],\"dirs\":[" + dirs + "]}";
    }

    // Returns the latest component record's raw content as an unquoted JSON value, or a bare ok
    // when the record is missing or its content is empty.
    private String getCom(JdbcBase base, String comid) throws Exception {
        Svn svn = SvnDao.findLastOne(base, comid, "模板组件");
        if (svn == null) {
            return "{\"msg\":\"ok\"}";
        } else {
            String content = svn.getContent();
            if (content != null && !content.equals("")) {
                return "{\"msg\":\"ok\",\"content\":" + content + "}";
            }
            return "{\"msg\":\"ok\"}";
        }
    }

    // Writes an export file whose text is the COMEXPORTHEAD marker, a JSON header, the
    // COMEXPORTCONTENT marker and then the raw content, and returns an HTML link to it. A missing
    // record or empty content throws before any file is touched.
    private String getComFile(JdbcBase base, String comid) throws Exception {

        StringBuilder filestr = new StringBuilder();

        Svn svn = SvnDao.findLastOne(base, comid, "模板组件");
        if (svn == null) {
            throw new Exception("组件不存在！");

        }
        String content = svn.getContent();
        if (content != null && !content.equals("")) {
            filestr.append("COMEXPORTHEAD");
            filestr.append("{");
            filestr.append("\"unit\":\"").append(base.getUnit()).append("\",");
            filestr.append("\"id\":\"").append(svn.getSearchid()).append("\",");
            filestr.append("\"name\":\"").append(escapeJson(svn.getName())).append("\",");
            filestr.append("\"mark\":\"").append(escapeJson(svn.getMark())).append("\",");
            filestr.append("\"dir\":\"").append((svn.getRestype() != null && !svn.getRestype().contains("null")) ? svn.getRestype() : "其他").append("\",");
            // length counts the UTF-16 chars of content (String.length), not the UTF-8 bytes
            // written to the file.
            filestr.append("\"length\":").append(content.length()).append("");
            filestr.append("}");
            filestr.append("COMEXPORTCONTENT");
            filestr.append(content);
        } else {
            throw new Exception("组件未定义内容！");
        }
        
        String uploadPath = InfoUtils.getUploadDir2(base, base.getUser());
        // The file name is unit.name.com.rar and is built from the stored component name, which is
        // why the path check below is needed.
        String fileName1 = base.getUnit() + "." + svn.getName() + ".com.rar";
        String downpath = InfoUtils.getDownloadDir2(base, base.getUser()) + "/" + fileName1;

        BufferedWriter output = null;
        File exfile = new File(uploadPath + "/" + fileName1);
        // Resolves both paths canonically and rejects any name that would land outside the upload
        // directory, for example one containing ../ segments.
        if (!exfile.getCanonicalFile().toPath().startsWith(new File(uploadPath + "/").getCanonicalFile().toPath())) {
            throw new Exception("组件名称无效！");
        }

        try {
            // createNewFile does nothing if the file already exists; the stream opened with append
            // false then truncates it, so a repeated export overwrites the earlier file.
            exfile.createNewFile();
            output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(exfile, false), "UTF-8"));
            output.write(filestr.toString());
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (output != null) {
                output.flush();
                output.close();
            }
        }

        // The link is HTML-escaped for the markup and then JSON-escaped as a whole for the text
        // field.
        String link = "组件文件下载链接：<a href='" + escapeHtml(downpath) + "'>" + escapeHtml(fileName1) + "</a>";
        return "{\"msg\":\"ok\",\"text\":\"" + escapeJson(link) + "\",\"downfile\":\"" + escapeJson(downpath) + "\"}";
    }

    // Replaces the five HTML-special characters with entities; for example a'b becomes a&#39;b.
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJson(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : String.valueOf(s).toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET and POST share processRequest, so any model can be requested either way.
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>

}
