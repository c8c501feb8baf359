/*
 * Removes one custom field from a form template's definition. The definition is the template's
 * JSON content, which holds a "fields" object keyed by custom field name, and each entry names its
 * physical column in "dbfname". After module-level delete permission is confirmed, the entry is
 * looked up and refused if the system field it maps to has porder 1000 or more. Otherwise the
 * column is dropped when the template lives in the base database, and the entry is removed. The
 * updated content is saved as a new version and the template cache is cleared.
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

import dordevio.dao.DbDao;
import dordevio.dao.GETableDao;
import dordevio.dao.GETabletreeDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.Field;
import dordevio.getable.GETabletree;
import dordevio.oa.User;

import net.sf.json.JSONObject;

/**
 * 删除表单登记界面的自定义字段
 */
@WebServlet(name = "delGEField", urlPatterns = {"/delGEField"})
public class delGEField extends HttpServlet {

    // Responds with JSON msg "ok", a refusal reason, the generic "删除失败!" when a guard fails, or
    // the raw exception text.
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
            // All conditions are required: a session with base and a non-empty user name, GETable
            // support enabled, and delete permission on the module returned by
            // myString.modelName().
            if (base != null && user != null && !"".equals(user.getName()) && base.isGETable()
                    && user.havePermit(base, myString.modelName(), myString.authorityDelName())) {
                String tid = request.getParameter("tid");
                String fname = request.getParameter("fname");
                // A missing tid parameter throws here and is reported through the catch. An empty
                // tid falls through to "删除失败!".
                if (!tid.equals("")) {
                    GETabletree getb = GETabletreeDao.findAndInit(base, tid, myString.authorityDelName(), user);
                    if (getb != null) {
                        JSONObject jo = JSONObject.fromObject(getb.getContent());
                        if (jo.containsKey("fields")) {
                            JSONObject fjos = jo.getJSONObject("fields");
                            // fname is the key of the custom field inside "fields". Its "dbfname"
                            // value links it to the physical column and to the template's Field
                            // list.
                            JSONObject oo = fjos.getJSONObject(fname);  //自定义字段
                            if (oo != null) {
                                Field fld = getb.getField(oo.getString("dbfname")); //系统字段
                                if (fld != null) {
                                    // porder at or above 1000 marks a system field. For example,
                                    // porder 1000 is refused, while 999 proceeds to deletion.
                                    if (fld.getPorder() >= 1000) {
                                        out.print("{\"msg\":\"不能删除系统字段!\"}");
                                        return;
                                    }
                                }
                                //删除物理字段
                                if (DbDao.getBaseDbName().equals(getb.getDbname())) {    //本库才这样做
                                    DbDao.delField(base, getb.getDbtname(), oo.getString("dbfname"));
                                }
                                //-----删除自定义字段-------
                                fjos.remove(fname);
                                // The modified "fields" object is written back before serialising,
                                // so the saved content no longer contains fname.
                                jo.put("fields", fjos);
                                getb.setContent(jo.toString());
                                // GETableDao.add stores the changed template under the label
                                // "删除字段" and its return value becomes the template's version. That
                                // version is then persisted with the tree update.
                                getb.setVersion(GETableDao.add(base, getb, "删除字段"));
                                GETabletreeDao.update(base, getb);
                            }
                        }
                        // The cache is cleared and "ok" returned even when the content had no
                        // "fields" key or no matching entry, in which case nothing was changed.
                        base.clearGETCache();
                        out.print("{\"msg\":\"ok\"}");
                        return;
                    }
                }
            }
            out.print("{\"msg\":\"删除失败!\"}");
        } catch (Exception ex) {
            // Unlike the other servlets, the raw ex.toString() is returned without parseErrInfo.
            out.print("{\"msg\":\"" + ex.toString() + "\"}");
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
