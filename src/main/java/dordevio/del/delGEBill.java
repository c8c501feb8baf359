/*
 * Deletes one or many records ("bills") belonging to the form template given by tid, inside a
 * Dbconnections group. The group holds non-autocommit connections to the base database and to the
 * template's own database. After login and delete-permission checks against the template, the
 * records are deleted, the group is committed, and {"msg":"ok"} is returned. Any exception rolls
 * the group back and reports a parsed error message. The group is always released in finally.
 */
package dordevio.del;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.DbDao;
import dordevio.dao.GEBillDao;
import dordevio.dao.GETabletreeDao;
import dordevio.dao.myString;
import dordevio.db.Dbconnections;
import dordevio.db.JdbcBase;
import dordevio.getable.GETabletree;
import dordevio.oa.User;
import dordevio.tool.InfoUtils;

import net.sf.json.JSONArray;

@WebServlet(name = "delGEBill", urlPatterns = {"/delGEBill"})
public class delGEBill extends HttpServlet {

    // The order of steps matters. The connection group is built before any checks, the permission
    // checks run before any connection is added, and commit happens only after every delete has
    // been issued.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, Exception {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        // Declared outside the try so that the catch can roll back and the finally can release
        // whatever was set up.
        Dbconnections dbconns = null;
        try {
            HttpSession session = request.getSession(false);
            User user = null;
            JdbcBase base = null;
            if (session != null) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            // Only base is required here. user may still be null, and it is passed on to
            // setEnvironment, findAndInit and the login and permission checks, which decide the
            // outcome using apptoken/appvid as well.
            if (base == null) {
                throw new Exception("异常！");
            }
            dbconns = new Dbconnections(base);
            dbconns.setEnvironment(user, request.getServletContext());
            String tid = request.getParameter("tid");
            String bid = request.getParameter("bid");
            String mode = request.getParameter("mode");
            String apptoken = request.getParameter("apptoken");
            String appvid = request.getParameter("appvid");
            // A missing tid parameter throws NullPointerException here, which is caught and rolled
            // back. An empty tid deletes nothing, yet still commits and answers "ok".
            if (!tid.equals("")) {
                GETabletree getb = GETabletreeDao.findAndInit(base, tid, myString.authorityDelName(), user);
                // isNeedLogin is checked before havePermit, so a caller needing a fresh login gets
                // the login-again message rather than "无权限！".
                if (base.isNeedLogin(user, getb, myString.authorityDelName(), apptoken, appvid)) {
                    throw new Exception(myString.loginAgain());
                }
                if (!base.havePermit(user, getb, myString.authorityDelName(), apptoken, appvid)) {
                    throw new Exception("无权限！");
                }
                // Both connections are added with autocommit off. Every delete across the two
                // databases is therefore kept until the single Commit below, or undone together by
                // Rollback.
                boolean bAutoCommit = false;
                dbconns.add(DbDao.getBaseDbid(), bAutoCommit);
                dbconns.add(getb.getDbid(), bAutoCommit);
                if (mode != null && mode.equals("batchdel")) { //批量删除
                    // In batch mode bid must be a JSON array. Each element's toString() is used as
                    // one id; for example bid=[12,15] leads to two delGEBill calls with "12" and
                    // "15".
                    JSONArray jarr = JSONArray.fromObject(bid);
                    if (jarr != null && !jarr.isEmpty()) {
                        Iterator it = jarr.iterator();
                        while (it.hasNext()) {
                            Object o = it.next();
                            GEBillDao.delGEBill(base, dbconns, bAutoCommit, getb, o.toString());
                        }
                    }
                } else {
                    GEBillDao.delGEBill(base, dbconns, bAutoCommit, getb, bid);
                }
            }
            // Commit runs only after all deletes; a failure in any one of them skips it and
            // triggers Rollback.
            dbconns.Commit();
            out.print("{\"msg\":\"ok\"}");
        } catch (Exception ex) {
            if (dbconns != null) {
                dbconns.Rollback();
            }
            out.print("{\"msg\":\"" + InfoUtils.parseErrInfo(ex.toString()) + "\"}");
        } finally {
            if (dbconns != null) {
                // Release runs on success and failure alike, after either Commit or Rollback.
                dbconns.release();
            }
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
            // Exceptions escaping processRequest are discarded here, so the client gets no extra
            // output beyond what was already written.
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
