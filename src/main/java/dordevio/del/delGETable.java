/*
 * Deletes a form-template tree node identified by "selid". Deletion is refused if the node has
 * child nodes, if any "模板样式" revision references it, or if its base-database table still has rows.
 * Passing those checks, the node's table is dropped (base database only), its HTML or FTL template
 * file is removed, and the node is deleted and logged. The related obj entry is deleted when the
 * parent is missing or is a directory. The template cache is cleared and the parent id is returned
 * so the client can refresh that branch.
 */
package dordevio.del;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.CountDao;
import dordevio.dao.DbDao;
import dordevio.dao.GETabletreeDao;
import dordevio.dao.LogDao;
import dordevio.dao.ObjDao;
import dordevio.dao.SvnDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.GETabletree;
import dordevio.getable.Svn;
import dordevio.oa.Count;
import dordevio.oa.User;
import dordevio.tool.FreeMarker;
import dordevio.tool.HtmlPage;

@WebServlet(name = "delGETable", urlPatterns = {"/delGETable"})
public class delGETable extends HttpServlet {

    // The guards run in a fixed order (children, style revisions, table rows), and each returns
    // early with its own message. Nothing is deleted until all of them pass.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, Exception {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try {
            HttpSession session = request.getSession(false);
            User user = null;
            JdbcBase base = null;
            if (session != null) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            if (base != null && user != null && !"".equals(user.getName()) && base.isGETable()
                    && user.havePermit(base, myString.modelName(), myString.authorityDelName())) {
                // A missing selid throws NullPointerException, which the catch reports. An empty
                // one falls through to "删除失败!".
                String fid = request.getParameter("selid");
                if (!fid.equals("")) {
                    GETabletree getb = GETabletreeDao.findNoInit(base, fid);
                    if (getb != null) {
                        List<GETabletree> clist = GETabletreeDao.getAllByParentid(base, fid);
                        if (clist != null && !clist.isEmpty()) {
                            out.print("{\"msg\":\"存在子模版,不能删除!\"}");
                            return;
                        }
                        //------------存在相关模板样式时不能删除
                        String searchid = "tid." + getb.getId() + ".bid.";
                        String type = "模板样式";
                        List<Svn> dllist = SvnDao.findByTypeAndHeadLike(base, searchid, type, 0);
                        if (dllist != null && !dllist.isEmpty()) {
                            out.print("{\"msg\":\"存在模版样式,不能删除!\"}");
                            return;
                        }
                        //-----------本库删除表
                        if (getb.getDbid().equals(DbDao.getBaseDbid())) {
                            String dbtname = getb.getDbtname();
                            // The table name is skipped when null, empty, or the literal string
                            // "null".
                            if (dbtname != null && !"null".equals(dbtname) && !"".equals(dbtname)) {
                                if (DbDao.isExistDbTable(base, dbtname)) {
                                    // Only an empty table is dropped. A count of 1 or more stops
                                    // the whole deletion, so the node survives.
                                    Count ct = CountDao.TableRows(base, dbtname);
                                    if (ct.getCounts() > 0) {
                                        out.print("{\"msg\":\"有数据的表单,不能删除!\"}");
                                        return;
                                    }
                                    DbDao.dropTable(base, dbtname);
                                    LogDao.add(base, "删除数据库表:" + dbtname, myString.logDevelopeType());
                                }
                            }
                        }
                        //----------------------------------
                        switch (getb.getType()) {
                            // Only HTML and FTL templates have a physical file removed. Any other
                            // type skips file cleanup.
                            case "HTML":    //删除此模版物理文件
                                HtmlPage.deleteFile(base, getb);
                                break;
                            case "FTL":     //删除此模版物理文件
                                FreeMarker.deleteTemplateFile(base, getb);
                                break;
                        }
                        GETabletreeDao.delete(base, getb.getId());
                        LogDao.add(base, "删除表模板:" + getb.getName(), myString.logDevelopeType());
                        //删除最后一个表时,根据情况应删除obj
                        GETabletree pdir = GETabletreeDao.findNoInit(base, getb.getParentid());
                        // When the parent no longer exists or is a "目录" directory node, the obj
                        // entry named after the deleted template is removed as well.
                        if (pdir == null || pdir.getType().equals("目录")) {
                            ObjDao.delete(base, getb.getName());
                        }
                        base.clearGETCache();
                        // parentid is returned so the caller knows which tree branch to reload.
                        out.print("{\"msg\":\"ok\",\"parentid\":\"" + getb.getParentid() + "\"}");
                        return;
                    }
                }
            }
            out.print("{\"msg\":\"删除失败!\"}");
        } catch (Exception ex) {
            // Errors are reported with getMessage(), so an exception without a message yields the
            // text null inside msg.
            out.print("{\"msg\":\"" + ex.getMessage() + "\"}");
        }
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // Exceptions thrown by processRequest outside its own try are swallowed here, and the
            // response then carries only whatever was already printed.
            processRequest(request, response);
        } catch (Exception e) {
        }
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (Exception e) {
        }
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Short description";
    }// </editor-fold>

}
