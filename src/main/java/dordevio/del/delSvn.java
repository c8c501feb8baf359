/*
 * Deletes one of three kinds of svn entries for the logged-in user, chosen by the mode field of
 * the JSON sent in the svn parameter. processRequest takes the user and the JdbcBase from an
 * existing session. For the two navigation modes it recomputes an MD5 token and compares it with
 * the one sent, then hands the delete to SvnDao. For bookmarks it rewrites the stored JSON instead
 * of deleting a row. Every outcome is written as a small JSON object with a msg field, and doGet
 * and doPost both route here.
 */
package dordevio.del;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.SvnDao;
import dordevio.db.JdbcBase;
import dordevio.getable.Svn;
import dordevio.oa.User;
import dordevio.tool.InfoUtils;
import dordevio.tool.myMD5;

import net.sf.json.JSONObject;

/**
 * 删除首页收藏（getChart delnav）、导航书签（getGETNav delnavmark）和用户书签中的一个表单（getGETNav delbookmark）。
 * svn参数为JSON；vid（delnav）、pid（delnavmark）是生成删除链接时的MD5值，把请求绑定到该条目和当前用户。
 */
@WebServlet(name = "delSvn", urlPatterns = {"/delSvn"})
public class delSvn extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try {
            // getSession(false) creates no session for an anonymous caller, so user and base stay
            // null and the request is refused below.
            HttpSession session = request.getSession(false);
            User user = null;
            JdbcBase base = null;
            if (session != null) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            // A user whose name is empty counts as not logged in, and this refusal is written
            // directly rather than through the catch block.
            if (base == null || user == null || "".equals(user.getName())) {
                out.print("{\"msg\":\"删除失败!\"}");
                return;
            }
            // A missing or non-JSON svn parameter, or a missing key in a later getString, throws
            // and ends in the catch, whose message becomes msg.
            JSONObject jo = JSONObject.fromObject(request.getParameter("svn"));
            String mode = jo.getString("mode");
            switch (mode) {
                case "delnav": {
                    // 首页收藏：同一searchid下按名称区分，vid = MD5(searchid + 用户id + salt)
                    String type = jo.getString("type");
                    String sid = jo.getString("sid");
                    // The token depends on both sid and the current user's id, so a token made for
                    // another user or another searchid does not match and the delete is refused.
                    if (!jo.getString("vid").equals(myMD5.EncoderByMd5(sid + user.getId() + myMD5.getSolt()))) {
                        throw new Exception("无权限！");
                    }
                    SvnDao.delete(base, type, jo.getString("name"), sid);
                    break;
                }
                case "delnavmark": {
                    // 导航书签：vid是版本号，pid = MD5(searchid + 版本号 + 用户id + salt)
                    String type = jo.getString("type");
                    String sid = jo.getString("sid");
                    // getInt must parse vid as the version, so a non-numeric vid fails before the
                    // token check; the digits are concatenated as text, e.g. sid a1, version 3 and
                    // user id 7 give a137 followed by the salt.
                    int version = jo.getInt("vid");
                    if (!jo.getString("pid").equals(myMD5.EncoderByMd5(sid + version + user.getId() + myMD5.getSolt()))) {
                        throw new Exception("无权限！");
                    }
                    SvnDao.delete(base, type, version, sid);
                    break;
                }
                case "delbookmark": {
                    // 用户书签：从当前用户的 addbill 中去掉该表单
                    String tid = jo.getString("tid");
                    // Only the latest 用户书签 record whose searchid is this user's id is touched;
                    // when there is none, or it has no addbill key, nothing changes and the reply
                    // is still ok.
                    Svn svn = SvnDao.findLastOne(base, user.getId() + "", "用户书签");
                    if (svn != null) {
                        JSONObject jc = JSONObject.fromObject(svn.getContent());
                        if (jc.containsKey("addbill")) {
                            // Removing a tid that is not in addbill leaves the content as it was,
                            // but the record is still written back.
                            jc.getJSONObject("addbill").remove(tid);
                            svn.setContent(jc.toString());
                            SvnDao.Update(base, svn);
                        }
                    }
                    break;
                }
                default:
                    // An unknown mode changes no data and replies false instead of ok.
                    out.print("{\"msg\":\"false\"}");
                    return;
            }
            out.print("{\"msg\":\"ok\"}");
        } catch (Exception ex) {
            // The 无权限 exceptions thrown above also end here, so their text reaches the client
            // through parseErrInfo.
            out.print("{\"msg\":\"" + InfoUtils.parseErrInfo(ex.toString()) + "\"}");
        }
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

}
