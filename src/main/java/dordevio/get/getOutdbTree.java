/*
 * Answers GET and POST requests with a JSON array of tree nodes built from the session's Outdb
 * entries. processRequest reads the user and JdbcBase from the existing session and loads either
 * all entries or only those of type 目录. It then writes one object per kept entry, with id, parent
 * and text, plus state and icon when they apply. jsonEsc escapes each name before it goes into the
 * JSON text. A missing session value, an empty user name or any exception yields the empty array
 * "[]".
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
import dordevio.dao.OutdbDao;
import dordevio.db.JdbcBase;
import dordevio.db.Outdb;
import dordevio.oa.User;

/**
 * 取得外部数据库树型结构
 */
@WebServlet(name = "getOutdbTree", urlPatterns = {"/getOutdbTree"})
public class getOutdbTree extends HttpServlet {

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
            // No session, no base, or a user with an empty name goes to the catch below, which
            // prints "[]"; the exception message itself is never printed.
            if (base == null || user == null || "".equals(user.getName())) {
                throw new Exception("[]");
            }
            String selnodeid = request.getParameter("selnodeid");
            String mode = request.getParameter("mode");
            List<Outdb> dllist = null;
            // A mode of "dir" loads only entries of type 目录, and an empty or absent mode loads all
            // entries. Any other mode leaves dllist null, so the reply is "[]".
            if (mode != null && !mode.equals("")) {
                if (mode.equals("dir")) {
                    dllist = OutdbDao.getAllByType(base,"目录");
                }
            } else {
                dllist = OutdbDao.getAll(base);
            }
            StringBuilder dll = new StringBuilder("");
            if (dllist != null) {
                // Maps the id of each loaded entry to its name, so a parent can be checked against
                // the loaded set before its child is written.
                Map idmap = new HashMap();
                dllist.forEach((outdb) -> {
                    idmap.put(outdb.getId(), outdb.getName());
                });
                for (Outdb dl : dllist) {
                    String pid = dl.getParentid();
                    // An entry is written when it has no parent or its parent id is among the
                    // loaded entries. For example, with mode dir a folder whose parent is not of
                    // type 目录 is dropped. The check uses all loaded ids, not only written ones, so
                    // a child of a skipped entry is still written.
                    if (pid == null || pid.equals("") || idmap.containsKey(pid)) {
                        String state = "";
                        // Only the entry whose id equals selnodeid is marked opened and selected.
                        if (dl.getId().equals(selnodeid)) {
                            state = ",\"state\":{\"opened\": true,\"selected\": true}";
                        }
                        String icon = "";
                        if (!"目录".equals(dl.getType())) {
                            icon = ",\"icon\": \"img/view.jpg\"";
                        }
                        // The entry whose id equals DbDao.getBaseDbid() is never written.
                        if(!dl.getId().equals(DbDao.getBaseDbid())){
                        // Only the first object is written without a leading comma, which keeps
                        // the joined array valid JSON.
                        if (dll.length() < 1) {
                            // A null or empty parent id is written as "#".
                            dll.append("{\"id\":\"").append(dl.getId()).append("\",\"parent\":\"").append((pid != null && !pid.equals("") ? pid : "#")).append("\" ,\"data\":{\"content\":\"ttt\"} ,\"text\":\"").append(jsonEsc(dl.getName())).append("\"").append(state).append(icon).append("}");
                        } else {
                            dll.append(",{\"id\":\"").append(dl.getId()).append("\",\"parent\":\"").append((pid != null && !pid.equals("") ? pid : "#")).append("\",\"data\":{\"content\":\"ttt\"} ,\"text\":\"").append(jsonEsc(dl.getName())).append("\"").append(state).append(icon).append("}");
                        }
                        }
                    }
                }
            }
            out.print("[" + dll.toString() + "]");
        } catch (Exception ex) {
            out.print("[]");
        }
    }

    private static String jsonEsc(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\' || c == '<' || c == '>' || c == '&' || c == '\'' || c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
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
        // processRequest declares Exception, which doGet can't throw, so it is caught here.
        try {
            processRequest(request, response);
        } catch (Exception ex) {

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
        // Mirrors doGet, so GET and POST give the same output.
        try {
            processRequest(request, response);
        } catch (Exception ex) {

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
