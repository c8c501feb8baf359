/*
 * Handles permission administration for a session user who holds edit authority on the 权限 item,
 * choosing the action from the mode parameter. Mode swapid exchanges the ids of two permission
 * records. Mode editstrategy stores the stgy text as a new strategy version through SvnDao, points
 * the found permissions of the given object, role and operation at that version, and logs the
 * change. Both success paths print ok and then clear the caches of the session's JdbcBase. Any
 * other outcome prints an edit-failed message or the escaped error text.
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

import dordevio.dao.LogDao;
import dordevio.dao.ObjDao;
import dordevio.dao.PermiDao;
import dordevio.dao.SvnDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.Svn;
import dordevio.oa.Obj;
import dordevio.oa.Permi;
import dordevio.oa.User;
import dordevio.tool.InfoUtils;

@WebServlet(name = "editPermit", urlPatterns = {"/editPermit"})
public class editPermit extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, Exception {
        response.setContentType("text/html;charset=UTF-8");
        JdbcBase base = null;
        // The writer is taken before the try, so a failure here escapes processRequest and is
        // swallowed by doGet or doPost with no response text.
        PrintWriter out = response.getWriter();
        try {
            // Passing false means no session is created; without one, user and base stay null and
            // the check below rejects the request.
            HttpSession session = request.getSession(false);
            User user = null;
            //检验章节
            if (session != null) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            // A failed check throws, and the catch at the bottom prints the message, so a rejected
            // caller gets error text instead of ok.
            if (base == null || user == null || "".equals(user.getName())
                    || !user.havePermit(base, "权限", myString.authorityEditName())) {
                throw new Exception("没有权限！");
            }
            //业务段
            String oid = request.getParameter("oid");
            String rid = request.getParameter("rid");
            String opname = request.getParameter("op");
            String mode = request.getParameter("mode");
            String strategy = request.getParameter("stgy");
            // A request without mode makes this switch on a null String throw
            // NullPointerException, which also ends in the catch block.
            switch (mode) {
                case "swapid":
                    //交换id值
                    int id1 = Integer.parseInt(request.getParameter("id1"));
                    int id2 = Integer.parseInt(request.getParameter("id2"));
                    // Id 100000000 parks record id2 so the two ids are never held at once; with
                    // id1=3 and id2=7, record 7 becomes 100000000, record 3 becomes 7, then
                    // 100000000 becomes 3. This relies on no record already holding 100000000.
                    PermiDao.updateId(base, id2, 100000000);
                    PermiDao.updateId(base, id1, id2);
                    PermiDao.updateId(base, 100000000, id1);
                    out.print("ok");
                    // Runs only after all three updates succeed; an exception skips both ok and
                    // the cache clear.
                    base.clearAllCaches(request);
                    return;
                case "editstrategy":
                    //修改权限策略
                    Obj obj = ObjDao.find(base, Integer.parseInt(oid));
                    if (obj != null) {
                        //生成版本
                        String searchid = "s:" + oid + "r" + rid + "o" + opname;
                        String type = "策略";
                        // A missing stgy makes trim throw, so nothing is versioned or updated.
                        Svn newsvn = new Svn(0, obj.getObjtitle(), type, strategy.trim(), user.getName(), searchid, 0, "新建");
                        SvnDao.addVersion(base, searchid, type);
                        SvnDao.add(base, newsvn);
                        // The version is read back by its search id so that the stored record's
                        // id, not the 0 given to the constructor, is written into each permission
                        // below.
                        newsvn = SvnDao.find(base, searchid, 0);
                        //更新权限记录
                        List<Permi> permis = PermiDao.findByObjRoleOpt(base, Integer.parseInt(oid), Integer.parseInt(rid), opname);
                        for (Permi pm : permis) {
                            pm.setStrategyid(newsvn.getId());
                            PermiDao.update(base, pm);
                        }
                        //记录日志
                        LogDao.add(base, "编辑策略【" + obj.getObjtitle() + "(" + rid + ")" + opname + "】", "edit");
                        out.print("ok");
                        base.clearAllCaches(request);
                        return;
                    }
                    // An oid with no matching object falls through to the failure message.
                    break;
                default:
                    break;
            }
            out.print("编辑失败！");
        } catch (Exception ex) {
            // The parsed error text is HTML-escaped before being written into the text/html
            // response.
            out.print(InfoUtils.parseErrInfo(ex.toString()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;"));
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // Exceptions escaping processRequest are dropped, so the client receives whatever was
            // written before them.
            processRequest(request, response);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (Exception ex) {
        }
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }

}
