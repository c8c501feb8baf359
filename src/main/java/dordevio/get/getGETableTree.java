/*
 * Builds the node array for the table tree (directories, main tables, detail tables, FTL and HTML
 * entries) from GETabletree records for a logged-in user. processRequest checks the session,
 * refreshes login info and may run the admin-only float2double field conversion. It then loads
 * either every node or only directories and writes each as an object with id, parent, data, text
 * and an optional state and icon. While listing, it rewrites records typed "数据表" to "主表" or "明细"
 * and saves them. Failures yield "[]", except in float2double mode, where the exception text is
 * printed.
 */
package dordevio.get;

import java.io.IOException;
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

import dordevio.dao.DbDao;
import dordevio.dao.GETabletreeDao;
import dordevio.dao.UserDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.Field;
import dordevio.getable.GETabletree;
import dordevio.oa.User;

/**
 * 获取目录树json[类]
 */
@WebServlet(name = "getGETableTree", urlPatterns = {"/getGETableTree"})
public class getGETableTree extends HttpServlet {

    // mode is declared outside the try so the catch can choose between printing the exception text
    // and printing "[]".
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, Exception {

        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        String mode = null;
        try {
            HttpSession session = request.getSession(false);
            User user = null;
            JdbcBase base = null;
            if (session != null) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            // Throws when base, user or user name is missing. The catch prints "[]", or in
            // float2double mode ex.toString(), which is "java.lang.Exception: []".
            if ((base == null) || (user == null) || "".equals(user.getName())) {
                throw new Exception("[]");
            }
            UserDao.updatelogininfo(base, user, request);
            String selnodeid = request.getParameter("selnodeid");
            String soutdbid = request.getParameter("outdbid");
            mode = request.getParameter("mode");
            String outdbid = "";
            // outdbid stays "" (no filter) when the parameter is absent, empty or the literal text
            // "null".
            if ((soutdbid != null) && !"null".equals(soutdbid) && !"".equals(soutdbid))
                outdbid = soutdbid;

            // Runs only for the admin user name. Because "float2double" matches no listing case,
            // dllist stays null afterwards and the reply is "[  ]" for admins and non-admins
            // alike.
            if (mode != null && mode.equals("float2double") && user.getName().equals(myString.adminUserName())) {
                float2double(base, user);
            }

            List<GETabletree> dllist = null;

            // A non-empty mode lists only directories when it is "dir"; any other non-empty mode
            // leaves dllist null. No mode lists every node.
            if (mode != null && !mode.equals("")) {
                switch (mode) {
                    case "dir":
                        dllist = GETabletreeDao.getAllbyType(base, "目录");
                        break;
                }
            } else {
                dllist = GETabletreeDao.getAll(base);
            }

            StringBuilder dll = new StringBuilder("");

            if (dllist != null) {
                // idmap holds every loaded id. A parent that is empty or outside the loaded set
                // becomes the root "#", so in dir mode a directory under a table shows at the
                // root.
                Map idmap = new HashMap<String, String>();
                dllist.forEach((dl) -> {
                    idmap.put(dl.getId(), dl.getName());
                });
                for (GETabletree dl : dllist) {
                    String pid = dl.getParentid();

                    if ((pid == null) || pid.equals("") || (!idmap.containsKey(pid))) {
                        pid = "#";
                    }

                    String state = "";

                    // Only the node whose id equals selnodeid is marked opened and selected.
                    if (dl.getId().equals(selnodeid)) {
                        state = ",\"state\":{\"opened\": true,\"selected\": true}";
                    }

                    String icon = "";
                    // Records typed "数据表" are classified by their parent: no parent record or a
                    // directory parent makes "主表", anything else makes "明细". The record is saved,
                    // so later requests see the new type.
                    if (dl.getType().equals("数据表")) { //兼容处理
                        GETabletree pgetb = GETabletreeDao.findNoInit(base, dl.getParentid());
                        if ((pgetb == null) || pgetb.getType().equals("目录")) {
                            dl.setType("主表");
                        } else {
                            dl.setType("明细");
                        }
                        GETabletreeDao.update(base, dl);
                    }
                    switch (dl.getType()) {
                        case "主表":
                            // Main tables in the base database get excell.jpg and those in another
                            // database get outexcell.jpg. Directories and unlisted types get no
                            // icon entry.
                            icon = dl.getDbid().equals(DbDao.getBaseDbid()) ? ",\"icon\": \"img/excell.jpg\"" : ",\"icon\": \"img/outexcell.jpg\"";
                            break;
                        case "明细":
                            icon = ",\"icon\": \"img/pptl.jpg\"";
                            break;
                        case "FTL":
                            icon = ",\"icon\": \"img/otherl.jpg\"";
                            break;
                        case "HTML":
                            icon = ",\"icon\": \"img/ff3l.png\"";
                            break;
                    }

                    String data = "\"data\":{\"tid\":\"" + dl.getId() + "\",\"dbid\":\"" + dl.getDbid() + "\",\"tname\":\"" + dl.getName() + "\",\"dbtname\":\"" + dl.getDbtname() + "\",\"type\":\"" + dl.getType() + "\"}";
                    // With an outdbid filter, directories always pass and every other node must
                    // have that dbid. The filter comes after the "数据表" rewrite, so skipped records
                    // are still updated.
                    if (!outdbid.equals("") && !"目录".equals(dl.getType())) { //非基础数据库过滤
                        if (!outdbid.equals(dl.getDbid())) {
                            continue;
                        }
                    }
                    // The first node replaces the empty builder; each later one is prefixed with a
                    // comma.
                    if (dll.length() < 1) {
                        dll = new StringBuilder("{\"id\":\"" + dl.getId() + "\",\"parent\":\"" + pid + "\" ," + data + " ,\"text\":\"" + dl.getName() + "\"" + state + icon + "}");
                    } else {

                        dll.append(",{\"id\":\"").append(dl.getId()).append("\",\"parent\":\"").append(pid).append("\" ,").append(data).append(",\"text\":\"").append(dl.getName()).append("\"").append(state).append(icon).append("}");
                    }
                }
            }
                out.print("[ " + dll.toString() + " ]");
        } catch (Exception ex) {
            if (mode != null && mode.equals("float2double")) {
                out.print(ex.toString());
            } else {
                out.print("[]");
            }
        }
    }

    // For each non-directory table in the base database, calls DbDao.editFieldType on every field
    // typed "小数", passing its current type and not-null flag. init runs before the skip check, so
    // directories and tables in other databases are initialised too. Any exception propagates to
    // processRequest and its text is printed.
    private void float2double(JdbcBase base, User user) throws Exception {
        List<GETabletree> dllist = GETabletreeDao.getAll(base);
        if (dllist != null) {
            for (GETabletree dl : dllist) {
                dl.init(base, user, "");
                if (dl.getType().equals("目录") || !dl.getDbid().equals(DbDao.getBaseDbid())) {
                    continue;
                }
                List<Field> flds = dl.getFields();
                for (Field fld : flds) {
                    if (fld.getType().equals("小数")) {
                        DbDao.editFieldType(base, dl.getDbtname(), fld.getDbfname(), fld.getType(), fld.isNotnull(), "");
                    }
                }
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
        // Exceptions escaping processRequest, such as from getWriter, are discarded.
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
    }
    // </editor-fold>

}
