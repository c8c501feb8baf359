/*
 * Reorders the fields of a table definition whose JSON content holds a "fields" map, where each
 * entry carries a "porder" position. processRequest checks the session user's edit right on the
 * model and loads the GETabletree for tid. It dispatches cmd "swap" to exchange two positions or
 * "move" to shift one field to another's position. Both helpers rewrite the JSON, save it through
 * GETableDao and then GETabletreeDao, and return {"msg":"ok"}, after which the base's caches are
 * cleared. Errors are answered as a JSON msg with the exception text.
 */
package dordevio.edit;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.GETableDao;
import dordevio.dao.GETabletreeDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.Field;
import dordevio.getable.GETabletree;
import dordevio.oa.User;

import net.sf.json.JSONObject;

/**
 * 自定义表格顺序
 *
 */
@WebServlet(name = "swapGEField", urlPatterns = {"/swapGEField"})
public class swapGEField extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        //检验章节
        HttpSession session = request.getSession(false);
        User user = null;
        JdbcBase base = null;
        if (session != null) {
            user = (User) session.getAttribute("user");
            base = (JdbcBase) session.getAttribute("base");
        }
        PrintWriter out = response.getWriter();
        try {
            if (base == null || user == null || "".equals(user.getName())
                    || !user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
                // Denied callers get an empty response and no cache clearing.
                return;
            }
            //业务段
            //对象参数
            String getbid = request.getParameter("tid");
            //编辑路径控制
            String cmd = request.getParameter("cmd");
            // Without tid there is nothing to load, so the request ends with no output.
            if (getbid == null || "".equals(getbid)) {
                return;
            }
            GETabletree getb = GETabletreeDao.findAndInit(base, getbid, "", user);
            // A null cmd throws in the switch and is reported through the catch; an unknown cmd
            // prints nothing but still clears the caches.
            switch (cmd) {
                case "swap":
                    out.print(swapFieldsOrder(base, getb, request));
                    // Closing ends the body; the cache clearing after the switch still runs.
                    out.close();
                    break;
                case "move":
                    out.print(moveFieldPOrder(base, getb, request));
                    out.close();
                    break;
                default:
                    break;
            }
            base.clearAllCaches(request);
        } catch (Exception ex) {
            out.print("{\"msg\":\"" + ex.toString() + "\"}");
        }
    }
    /**
     * 移动某一字段顺序(会影响两个字段之间字段顺序)
     *
     * @param base
     * @param getb
     * @param request
     * @return
     * @throws Exception
     */
    private String moveFieldPOrder(JdbcBase base, GETabletree getb, HttpServletRequest request) throws Exception {
        // f1 and f2 are keys of the fields map; a missing parameter makes trim throw, and the
        // catch reports it.
        String f1 = request.getParameter("f1").trim();
        String f2 = request.getParameter("f2").trim();
        JSONObject jo = JSONObject.fromObject(getb.getContent());
        JSONObject fjos = jo.getJSONObject("fields");
        JSONObject o1 = fjos.getJSONObject(f1);
        JSONObject o2 = fjos.getJSONObject(f2);
        int fp1 = o1.getInt("porder");
        int fp2 = o2.getInt("porder");
        // f1 takes f2's position and every field between them shifts one step toward f1's old
        // slot. With a=1, b=2, c=3, d=4, moving d onto b gives d=2, b=3, c=4. Moving b onto d
        // takes the else branch and gives c=2, d=3, b=4.
        if (fp1 > fp2) {
            o1.put("porder", fp2);
            fjos.put(f1, o1);
            // The range test reads porder from getb.getFields(), the values loaded before this
            // edit, and the half-open bounds exclude fp1, so f1 itself is never shifted a second
            // time.
            for (Field fld : getb.getFields()) {
                int fpo = fld.getPorder();
                if (fpo >= fp2 && fpo < fp1) {
                    JSONObject tmpo = fjos.getJSONObject(fld.getName());
                    tmpo.put("porder", fpo + 1);
                    fjos.put(fld.getName(), tmpo);
                }

            }
        } else {
            o1.put("porder", fp2);
            fjos.put(f1, o1);
            for (Field fld : getb.getFields()) {
                int fpo = fld.getPorder();
                if (fpo <= fp2 && fpo > fp1) {
                    JSONObject tmpo = fjos.getJSONObject(fld.getName());
                    tmpo.put("porder", fpo - 1);
                    fjos.put(fld.getName(), tmpo);
                }

            }
        }
        jo.put("fields", fjos);
        getb.setContent(jo.toString());
        // Both DAOs receive the same updated getb, in this order.
        GETableDao.update(base, getb, "改字段顺序");
        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";
    }

    /**
     * 字段顺序交换；
     *
     * @param base
     * @param getb
     * @param request
     * @return json格式，执行成功信息
     * @throws Exception
     */
    private String swapFieldsOrder(JdbcBase base, GETabletree getb, HttpServletRequest request) throws Exception {
        String f1 = request.getParameter("f1").trim();
        String f2 = request.getParameter("f2").trim();
        JSONObject jo = JSONObject.fromObject(getb.getContent());
        JSONObject fjos = jo.getJSONObject("fields");
        JSONObject o1 = fjos.getJSONObject(f1);
        JSONObject o2 = fjos.getJSONObject(f2);
        int fp1 = o1.getInt("porder");
        int fp2 = o2.getInt("porder");
        // A plain exchange: porder 2 on f1 and 5 on f2 become 5 and 2, and no other field changes.
        o1.put("porder", fp2);
        o2.put("porder", fp1);
        fjos.put(f1, o1);
        fjos.put(f2, o2);
        jo.put("fields", fjos);
        getb.setContent(jo.toString());
        GETableDao.update(base, getb, "改字段顺序");
        GETabletreeDao.update(base, getb);
        return "{\"msg\":\"ok\"}";
    }

    // <editor-fold defaultstate="collapsed" desc="protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException">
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
        // Delegates to processRequest, which reports its own failures once it has the writer.
        processRequest(request, response);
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
        processRequest(request, response);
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
