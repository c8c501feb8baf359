/*
 * Handles the AJAX edits behind a document's style ("fashion") templates and per-user layouts,
 * storing each as a versioned Svn record keyed by a search id such as "tid.T1.bid.f9" (table id
 * plus style id). processRequest takes the signed-in user and JdbcBase from the session, sends the
 * JSON in the "Fasion" parameter to the handler named by "case", and prints that handler's JSON
 * reply. Handlers check permissions first and answer with a "msg" field. Errors thrown anywhere
 * become a "msg" holding the escaped exception text. Caches on the JdbcBase are cleared after
 * every request that had a session.
 */
package dordevio.edit;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.GETableDao;
import dordevio.dao.GETabletreeDao;
import dordevio.dao.LogDao;
import dordevio.dao.SvnDao;
import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.GETabletree;
import dordevio.getable.Svn;
import dordevio.oa.User;
import dordevio.tool.InfoUtils;

import net.sf.json.JSONObject;

/**
 * Answers both GET and POST at /editGEFasion, because doGet and doPost both call processRequest.
 */
@WebServlet(name = "editGEFasion", urlPatterns = {"/editGEFasion"})
public class editGEFasion extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        // Passing false means no new session is made here; with no session both user and base stay
        // null and the request ends below with an empty body.
        HttpSession session = request.getSession(false);
        User user = null;
        JdbcBase base = null;
        if (session != null) {
            user = (User) session.getAttribute("user");
            base = (JdbcBase) session.getAttribute("base");
        }
        PrintWriter out = response.getWriter();
        try {
            // Only a non-empty user name lets the request through; a missing user returns before
            // anything is written, so the client gets an empty response rather than JSON.
            if (user == null || "".equals(user.getName())) {
                return;
            }
            String Fasion = request.getParameter("Fasion");
            String edcase = request.getParameter("case");
            if (null != edcase) {
                // An unknown or missing "case" value answers {"msg":"false"} and changes nothing.
                switch (edcase) {
                    case "editfasionname":
                        out.print(this.editGEFasionname(base, user, Fasion, request));
                        break;
                    case "editfashionpage":
                        out.print(this.editGEFasionpage(base, user, Fasion, request));
                        break;
                    case "editfashionlisthide":
                        out.print(this.editGEFasionListhide(base, user, Fasion, request));
                        break;
                    case "setdefaultfashion":
                        out.print(this.setDefaultFashion(base, user, Fasion, request));
                        break;
                    case "dupgefashion":
                        out.print(this.dupFashion(base, user, Fasion, request));
                        break;
                    case "edituserbilljust":
                        out.print(this.editUserBillJust(base, user, Fasion, request));
                        break;
                    case "deluserbilljust":
                        out.print(this.delUserBillJust(base, user, Fasion, request));
                        break;
                    default:
                        out.print("{\"msg\":\"false\"}");
                        break;
                }
            } else {
                out.print("{\"msg\":\"false\"}");
            }
        } catch (Exception ex) {
            // Exception text can hold quotes or newlines, so it passes through jsonText to keep
            // the reply valid JSON.
            out.print("{\"msg\":\"" + jsonText(ex.toString()) + "\"}");
        } finally {
            // Runs after every handler, whether it succeeded, returned early or threw; a failure
            // while clearing is ignored so it cannot replace the reply already printed.
            if (base != null) {
                try {
                    base.clearAllCaches(request);
                } catch (Exception ex) {
                }
            }
        }
    }

    // Sets the page number of one style and keeps a matching "模板页码" record in step with it;
    // requires model edit permission, a non-blank page and an existing style record.
    String editGEFasionpage(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }
        JSONObject jcontent = JSONObject.fromObject(content);
        String tid = jcontent.getString("tid");
        String oid = jcontent.getString("oid");
        String name = jcontent.getString("name");
        String page = jcontent.getString("page");
        if (page == null || page.trim().equals("")) {
            return "{\"msg\":\"缺少页码！\"}";
        }

        String type = "模板页码";
        // Finds the "模板页码" records that use this page value. Any record whose content carries a
        // different oid means another style owns the page, so the request is refused. Records with
        // no oid key are skipped, and a record with the same oid lets a style keep its own page.
        List<Svn> svns = SvnDao.findByNameType(base, type, page, 0);
        if (svns != null) {
            for (Svn dd : svns) {
                JSONObject jo = JSONObject.fromObject(dd.getContent());
                if (jo.containsKey("oid") && !oid.equals(jo.getString("oid"))) {
                    return "{\"msg\":\"与已有页码重复！\"}";
                }
            }
        }

        // Example: tid "T1" and oid "f9" give "tid.T1.bid.f9", the key shared by the style record
        // and its page record.
        String sid = "tid." + tid + ".bid." + oid;
        // The record type defaults to "模板样式" when the request names none; the other handlers use
        // the same default.
        String ftype = jcontent.containsKey("type") ? jcontent.getString("type") : "模板样式";
        Svn svn = SvnDao.find(base, ftype, sid, 0);
        if (svn != null) {
            JSONObject jo = JSONObject.fromObject(svn.getContent());
            jo.put("page", page);

            svn.setContent(jo.toString());
            SvnDao.Update(base, svn);

            // The page record uses the fixed type "模板页码" under the same sid. It is created on
            // first use and afterwards renamed to the page, which keeps the duplicate check above
            // working by name.
            svn = SvnDao.find(base, type, sid, 0);
            if (svn == null) {
                // Built by concatenation; jsonText keeps quotes and backslashes in the values from breaking the JSON.
                String cont = "{\"oid\":\"" + jsonText(oid) + "\",\"page\":\"" + jsonText(page) + "\",\"tid\":\"" + jsonText(tid) + "\",\"name\":\"" + jsonText(name) + "\"}";
                svn = new Svn(0, page, type, cont, user.getName(), sid, 0, "新建");
                SvnDao.add(base, svn);
            } else {
                jo = JSONObject.fromObject(svn.getContent());
                jo.put("page", page);
                jo.put("oid", oid);
                jo.put("name", name);

                svn.setContent(jo.toString());
                svn.setName(page);
                SvnDao.Update(base, svn);
            }
            LogDao.add(base, "修改模板样式页码：" + name + "[" + page + "][" + tid + "]", myString.logDevelopeType());
            return "{\"msg\":\"ok\"}";
        } else {
            return "{\"msg\":\"从新选择模板！\"}";
        }
    }

    // Saves the calling user's own layout for a table. The whole request JSON is stored as the
    // content unchanged. Access needs query permission on the table or the administrator role.
    String editUserBillJust(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        JSONObject jcontent = JSONObject.fromObject(content);
        String tableid = jcontent.getString("tid");

        GETabletree getb = null;
        if (tableid != null && !tableid.equals("")) {
            getb = GETabletreeDao.findAndInit(base, tableid, "", null);
        }
        if (getb == null || user == null || (!getb.havePermit(base, user, myString.authorityQueryName()) && !user.isAdministrator(base))) {
            return "{\"msg\":\"没有排版权限\"}";
        }

        String type = "用户布局排版";
        // The key ties the layout to one user and one table. Example: user "u1" and tid "T1" give
        // "uid_u1_tid_T1".
        String searchid = "uid_" + user.getName() + "_tid_" + tableid;
        Svn svn = SvnDao.find(base, type, searchid, 0);
        if (svn != null) {
            svn.setContent(content);
            SvnDao.Update(base, svn);

            LogDao.add(base, "修改用户布局排版：" + getb.getBiastitle() + "[" + tableid + "]", "update");

        } else {
            svn = new Svn(0, getb.getName(), type, content, user.getName(), searchid, 0, "新建");
            // On first save, addVersion runs on the key before the new record is added, in the
            // same order dupFashion uses.
            SvnDao.addVersion(base, searchid, type);
            SvnDao.add(base, svn);
            LogDao.add(base, "新增用户布局排版：" + getb.getBiastitle() + "[" + tableid + "]", "add");

        }
        return "{\"msg\":\"ok\"}";
    }

    // Takes the same permission route as editUserBillJust. It calls SvnDao.addVersion on the
    // user's layout key and then logs the change as a deletion. It adds no new record.
    String delUserBillJust(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        JSONObject jcontent = JSONObject.fromObject(content);
        String tableid = jcontent.getString("tid");

        GETabletree getb = null;
        if (tableid != null && !tableid.equals("")) {
            getb = GETabletreeDao.findAndInit(base, tableid, "", null);
        }
        if (getb == null || user == null || (!getb.havePermit(base, user, myString.authorityQueryName()) && !user.isAdministrator(base))) {
            return "{\"msg\":\"没有排版权限\"}";
        }

        String type = "用户布局排版";
        String searchid = "uid_" + user.getName() + "_tid_" + tableid;
        SvnDao.addVersion(base, searchid, type);
        LogDao.add(base, "删除用户布局排版：" + getb.getBiastitle() + "[" + tableid + "]", "delete");
        return "{\"msg\":\"ok\"}";
    }

    // Sets only the "listhide" flag in an existing style record's content. Edit permission on
    // either the model or the print template is enough.
    String editGEFasionListhide(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName()) && !user.havePermit(base, myString.printTemplateName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }
        JSONObject jcontent = JSONObject.fromObject(content);
        String tid = jcontent.getString("tid");
        String oid = jcontent.getString("oid");
        // getBoolean reads the flag as sent. The stored JSON keeps every other key of the record
        // as it was.
        Boolean listhide = jcontent.getBoolean("listhide");//隐藏
        String type = jcontent.containsKey("type") ? jcontent.getString("type") : "模板样式";
        String sid = "tid." + tid + ".bid." + oid;
        Svn svn = SvnDao.find(base, type, sid, 0);
        if (svn != null) {
            JSONObject jo = JSONObject.fromObject(svn.getContent());
            jo.put("listhide", listhide);

            svn.setContent(jo.toString());
            SvnDao.Update(base, svn);

            LogDao.add(base, "修改样式列表隐藏：" + svn.getName() + "[" + tid + "]", myString.logDevelopeType());
            return "{\"msg\":\"ok\"}";
        } else {
            return "{\"msg\":\"从新选择设定！\"}";
        }
    }

    // Copies a style under a new generated id and name, then copies its related records. A denied
    // permission or a missing source is thrown, not returned, so processRequest reports the
    // exception text as the msg.
    String dupFashion(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName()) && !user.havePermit(base, myString.printTemplateName(), myString.authorityEditName())) {
            throw new Exception("没有权限！！！");
        }
        JSONObject jcontent = JSONObject.fromObject(content);
        String tid = jcontent.getString("tid");
        String oldoid = jcontent.getString("oldoid");
        String newname = jcontent.getString("newname");
        String oldsid = "tid." + tid + ".bid." + oldoid;
        String type = jcontent.containsKey("type") ? jcontent.getString("type") : "模板样式";
        Svn oldsvn = SvnDao.findLastOne(base, oldsid, type);//样式
        if (oldsvn == null) {
            throw new Exception("源样式不存在！");
        }
        String newoid;
        String newsearchid;
        // The new id starts with "f", or with "f_<ver>_" when "ver" is sent. For example, ver "2"
        // gives ids starting "f_2_".
        String pre = jcontent.containsKey("ver") ? "f_" + jcontent.getString("ver") + "_" : "f";//f = fashionid
        // Generates ids until none already has a record of this type, so the copy never lands on
        // an existing style.
        do {
            newoid = pre + SysDao.getUUID16("");
            newsearchid = "tid." + tid + ".bid." + newoid;

        } while (SvnDao.findLastOne(base, newsearchid, type) != null);

        //新样式保存
        JSONObject jo = JSONObject.fromObject(oldsvn.getContent());
        jo.put("oid", newoid);
        // The copy starts with an empty page. A page value copied from the source would carry over
        // the source's number, and the copy has no page record of its own.
        jo.put("page", "");

        Svn newsvn = new Svn(0, newname, type, jo.toString(), user.getName(), newsearchid, 0, "新建");
        SvnDao.addVersion(base, newsearchid, type);
        SvnDao.add(base, newsvn);

        dupFashionSvnContents(base, user, tid, oldoid, newoid, newname);
        LogDao.add(base, "复制新增模板样式：" + newname + "[" + newoid + "]", myString.logDevelopeType());

        // The reply returns the new id so the client can select the copy.
        return "{\"msg\":\"ok\",\"id\":\"" + newoid + "\"}";
    }

    // Copies every record whose search id starts with the old style's key to the new key, apart
    // from page and style records. dupFashion has already written the new style record, and the
    // copy has no page yet.
    private void dupFashionSvnContents(JdbcBase base, User user, String tid, String oldfsid, String newfsid, String newname) throws Exception {
        String oldsearchid = "tid." + tid + ".bid." + oldfsid;
        List<Svn> svns = SvnDao.findByHeadLike(base, oldsearchid, 0);
        if (svns != null && !svns.isEmpty()) {
            for (Svn svn : svns) {
                switch (svn.getType()) {
                    case "模板页码":
                    case "模板样式":
                        break;
                    default:
                        // replace swaps the old key prefix for the new one in the search id and
                        // keeps any suffix. Example: "tid.T1.bid.f9.x" becomes
                        // "tid.T1.bid.fNEW.x".
                        String newsearchid = svn.getSearchid().replace(oldsearchid, "tid." + tid + ".bid." + newfsid);
                        Svn newsvn = new Svn(0, newname, svn.getType(), svn.getContent(), user.getName(), newsearchid, 0, "新建");
                        SvnDao.addVersion(base, newsearchid, svn.getType());
                        SvnDao.add(base, newsvn);
                        break;
                }
            }
        }
    }

    // Toggles which style the table uses by default. Setting the id that is already the default
    // clears it. Any other id replaces the current default, name included.
    String setDefaultFashion(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }
        JSONObject jcontent = JSONObject.fromObject(content);
        String getbid = InfoUtils.getJsonKeyValue(jcontent, "tid");
        String fashionid = InfoUtils.getJsonKeyValue(jcontent, "oid");
        String fashionname = InfoUtils.getJsonKeyValue(jcontent, "name");
        // A missing or empty tid ends with {"msg":"false"} before any lookup.
        if (getbid == null || "".equals(getbid)) {
            return "{\"msg\":\"false\"}";
        }
        GETabletree getb = GETabletreeDao.findNoInit(base, getbid);
        String tcontent = getb.getContent();
        if (tcontent == null || "".equals(tcontent)) {
            return "{\"msg\":\"表信息不存在！\"}";
        }
        JSONObject jo = JSONObject.fromObject(tcontent);
        // Example: stored fashionid "f9" with incoming oid "f9" removes both keys; incoming "f7"
        // sets fashionid "f7" and its name.
        if (jo.containsKey("fashionid") && jo.getString("fashionid").equals(fashionid)) {
            jo.remove("fashionid");
            jo.remove("fashionname");

        } else {
            jo.put("fashionid", fashionid);
            jo.put("fashionname", fashionname);

        }
        getb.setContent(jo.toString());
        // GETableDao.add stores a new table version first. Its return value becomes the tree
        // entry's version before the tree row is updated.
        getb.setVersion(GETableDao.add(base, getb, "设置单据样式"));
        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";
    }

    // Renames a style through SvnDao.updateName, which is keyed by search id and type. This
    // handler checks no style record first, unlike the others.
    String editGEFasionname(JdbcBase base, User user, String content, HttpServletRequest request) throws Exception {
        if (!user.havePermit(base, myString.modelName(), myString.authorityEditName()) && !user.havePermit(base, myString.printTemplateName(), myString.authorityEditName())) {
            return "{\"msg\":\"没有权限！！！\"}";
        }
        JSONObject jcontent = JSONObject.fromObject(content);
        String tid = jcontent.getString("tid");
        String oid = jcontent.getString("oid");
        String name = jcontent.getString("name");
        String sid = "tid." + tid + ".bid." + oid;
        String type = jcontent.containsKey("type") ? jcontent.getString("type") : "模板样式";
        SvnDao.updateName(base, name, sid, type, 0);
        LogDao.add(base, "修改模板样式名称：" + name + "[" + oid + "]", myString.logDevelopeType());
        return "{\"msg\":\"ok\"}";
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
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
    }

    private static String jsonText(String s) {
        if (s == null) {
            return "";
        }
        // The 16 extra characters leave room for a few escapes before the builder must grow.
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '<':
                case '>':
                case '&':
                case '\'':
                    sb.append(String.format("\\u%04x", (int) c));
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }

}
