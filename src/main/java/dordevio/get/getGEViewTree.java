/*
 * Serves the view tree as a flat JSON node array for a logged-in user, in one of two shapes chosen
 * by the modal parameter. The default shape lists GEView records (all of them, or only
 * directories) and marks a selected node. The "easyview" shape lists only views with restype
 * "easyview" that the user may query, plus directories that hold listed views or other
 * directories. Both shapes send a node whose parent is empty or unknown to the root "#". Any
 * exception, including a missing session user, yields "[]".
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

import dordevio.dao.GEViewDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.GEView;
import dordevio.oa.User;

/**
 * 获取目录树json[类]
 */
@WebServlet(name = "getGEViewTree", urlPatterns = {"/getGEViewTree"})
public class getGEViewTree extends HttpServlet {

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
            // A missing base, user or user name throws, and the catch answers "[]".
            if ((base == null) || (user == null) || "".equals(user.getName())) {
                throw new Exception("[]");
            }
            String modal = request.getParameter("modal");
            // A null modal becomes "", so the switch cannot throw and falls to the default tree.
            modal = modal == null ? "" : modal;
            switch (modal) {
                case "easyview":
                    out.print(getEasyViewTree(base, request, user));
                    break;
                default:
                    out.print(getGEViewTree(base, request));
                    break;
            }
        } catch (Exception ex) {
            out.print("[]");
        }

    }

    // A non-directory view is kept only if the user holds query permission on "[快捷报表]" plus its
    // name and its restype is "easyview". Directories are held back in dirmap, and pids gathers
    // the parent ids of kept views and of every directory. After the loop, the directory entries
    // for those ids are appended.
    private String getEasyViewTree(JdbcBase base, HttpServletRequest request, User user) throws Exception {
        List<GEView> dllist = GEViewDao.getAll(base);
        //快捷报表
        StringBuilder dll = new StringBuilder("");
        if (dllist != null) {
            Map idmap = new HashMap<String, String>();
            dllist.forEach((dl) -> {
                idmap.put(dl.getId(), dl.getName());
            });
            Map dirmap = new HashMap<>();
            Map pids = new HashMap<>();
            for (GEView dl : dllist) {
                String icon = "";
                if (!"目录".equals(dl.getType())) {
                    // A view without permission is skipped before its parent is recorded, so it
                    // never pulls its directory into the output.
                    if (!user.havePermit(base, "[快捷报表]" + dl.getName(), myString.authorityQueryName()))
                        continue; //快捷报表 权限
                    icon = ",\"icon\": \"img/view.jpg\"";
                }

                String pid = dl.getParentid();

                if ((pid == null) || pid.equals("") || (!idmap.containsKey(pid))) {
                    pid = "#";
                }

                String data = "{\"id\":\"" + dl.getId() + "\",\"parent\":\"" + pid + "\",\"data\":{\"id\":\"" + dl.getId() + "\",\"name\":\"" + dl.getName() + "\",\"type\":\"" + dl.getType()
                        + "\"} ,\"text\":\"" + dl.getName() + "\"" + icon + "}";
                // Directories are not written here. Recording a directory's own parent lets the
                // enclosing directory appear too; for example, D1 inside D0 adds D0.
                if (dl.getType().equals("目录")) {
                    dirmap.put(dl.getId(), data);
                    if (!pid.equals("#")) {
                        pids.put(pid, "");
                    }
                } else {
                    if (dl.getRestype().equals("easyview")) {
                        if (dll.length() > 0) {
                            dll.append(",");
                        }
                        dll.append(data);
                        if (!pid.equals("#")) {
                            pids.put(pid, "");
                        }
                    }
                }
            }
            // Directories are appended only when at least one view was written, so an empty result
            // stays "[]" even if directories exist. A directory with no kept view and no
            // subdirectory is dropped.
            if (dll.length() > 0 && pids.size() > 0) {  //加入目录 
                pids.keySet().forEach((k) -> {
                    dll.append(",").append(dirmap.get(k).toString());
                });
            }
        }
        return "[" + dll.toString() + "]";
    }

    // dir="dir" lists only directories. Any other non-empty dir leaves the list null and returns
    // "[]", and no dir lists all views.
    private String getGEViewTree(JdbcBase base, HttpServletRequest request) throws Exception {
        String selnodeid = request.getParameter("selnodeid");
        String dir = request.getParameter("dir");
        List<GEView> dllist = null;
        if (dir != null && !dir.equals("")) {
            switch (dir) {
                case "dir":
                    dllist = GEViewDao.getAllbyType(base, "目录");
                    break;
            }
        } else {
            dllist = GEViewDao.getAll(base);
        }
        StringBuilder dll = new StringBuilder("");

        if (dllist != null) {
            Map idmap = new HashMap<String, String>();
            dllist.forEach((dl) -> {
                idmap.put(dl.getId(), dl.getName());
            });
            for (GEView dl : dllist) {
                String pid = dl.getParentid();

                if ((pid == null) || pid.equals("") || (!idmap.containsKey(pid))) {
                    pid = "#";
                }

                String state = "";

                // The node whose id equals selnodeid is opened and selected. Views get view.jpg,
                // and directories get no icon entry.
                if (dl.getId().equals(selnodeid)) {
                    state = ",\"state\":{\"opened\": true,\"selected\": true}";
                }
                String icon = "";
                if (!"目录".equals(dl.getType())) {
                    icon = ",\"icon\": \"img/view.jpg\"";
                }
                if (dll.length() > 0) {
                    dll.append(",");
                }
                dll.append("{\"id\":\"").append(dl.getId()).append("\",\"parent\":\"").append(pid).append("\",\"data\":{\"id\":\"").append(dl.getId()).append("\",\"name\":\"")
                        .append(dl.getName()).append("\",\"type\":\"").append(dl.getType()).append("\"} ,\"text\":\"").append(dl.getName()).append("\"").append(state).append(icon).append("}");
            }
        }
        return "[" + dll.toString() + "]";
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
        // Exceptions escaping processRequest, such as from getWriter, are dropped here.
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
