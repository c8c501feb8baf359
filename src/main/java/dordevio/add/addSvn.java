/*
 * Saves a new version of a stored text item described by the JSON "svn" parameter. The permission
 * needed depends on the item's type. The two bookmark types need no check. The three program,
 * formula and component types need model edit permission. Any other type needs model or
 * print-template edit permission. Storage then runs in a fixed order: SvnDao.addVersion, then
 * SvnDao.add, then SvnDao.deleteOldVersion. The reply is {"msg":"ok"}, or the exception text
 * passed through InfoUtils.parseErrInfo.
 */
package dordevio.add;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.LogDao;
import dordevio.dao.SvnDao;
import dordevio.dao.UserDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.Svn;
import dordevio.oa.User;
import dordevio.tool.InfoUtils;

import net.sf.json.JSONObject;

@WebServlet(name = "addSvn", urlPatterns = {"/addSvn"})
public class addSvn extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        // try-with-resources closes the writer when the method ends, on every path including the
        // early return.
        try (PrintWriter out = response.getWriter()) {
            HttpSession session = request.getSession(false);
            User user = null;
            JdbcBase base = null;
            if (session != null) {
                user =  (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            // Without session data or with an empty user name the method returns with an empty
            // body.
            if (base == null || user == null || "".equals(user.getName())) return;
                //获取请求过来的数据
                try {
                    // Login info is updated before the payload is parsed, so it is recorded even
                    // when the request later fails.
                    UserDao.updatelogininfo(base, user, request);
                    String svnstr = request.getParameter("svn");
                    String content = request.getParameter("content");
                    // The svn parameter must be a JSON object. searchid, type and name are read
                    // with getString and are required, while mark, reskey and restype default to
                    // "".
                    JSONObject jo = JSONObject.fromObject(svnstr);
                    String searchid = jo.getString("searchid");
                    String mark = jo.containsKey("mark") ? jo.getString("mark") : "";
                    String reskey = jo.containsKey("reskey") ? jo.getString("reskey") : "";
                    String restype = jo.containsKey("restype") ? jo.getString("restype") : "";
                    String type = jo.getString("type");
                    String name = jo.getString("name");
                    switch (type) {
                        // These two types break straight out, with no permission check and no log
                        // entry.
                        case "首页收藏":
                        case "导航书签":
                            break;
                        case "业务程式":
                        case "表间公式":
                        case "模板组件":
                            // Throwing with a message sends the request to the catch, so the
                            // message is returned in msg and nothing is stored.
                            if (!user.havePermit(base, myString.modelName(), myString.authorityEditName()))
                                    throw new Exception("需要公式编辑权限！！！");
                            LogDao.add(base,"编辑样式："+name+"["+type+"]", myString.logDevelopeType());
                            break;
                        default:
                            // For every other type, edit permission on either the model or the
                            // print template is enough.
                            if (!user.havePermit(base, myString.modelName(), myString.authorityEditName()) &&
                                !user.havePermit(base, myString.printTemplateName(), myString.authorityEditName()))
                                    throw new Exception("需要模板编辑权限！！！");
                            LogDao.add(base,"编辑模板："+name+"["+type+"]", myString.logDevelopeType());
                    }
                    // A content request parameter takes precedence. Only when it is absent is
                    // "content" read from the JSON, and then that key is required.
                    if (content == null) content = jo.getString("content");
                    Svn svn = new Svn(0, name, type, content, user.getName(),
                        searchid, 0, mark);
                    //版本管理中新增数据
                    SvnDao.addVersion(base, searchid, type);
                    svn.setReskey(reskey);
                    svn.setRestype(restype);
                    SvnDao.add(base, svn);
                    // 删除旧版本的内容
                    SvnDao.deleteOldVersion(base, svn.getVersionUbound(), searchid);
                    out.print("{\"msg\":\"ok\"}");
                } catch (Exception ex) {
                    out.print("{\"msg\":\"" + InfoUtils.parseErrInfo(ex.toString()) + "\"}");
                }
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
