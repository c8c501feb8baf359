/*
 * Saves a data-view definition (GEView) from request parameters and replies with JSON. It refuses
 * silently, with an empty body, unless the session has a base that is a GETable database and a
 * named user with model-edit permission. The view is loaded by "viewid" and its dbid, type,
 * content and updater are overwritten. An Obj named "[快捷报表]" plus the view name is created or
 * deleted to match the "easyview" flag. The view is then saved and logged, and caches are cleared
 * only on the success path, after the reply is written.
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

import dordevio.dao.GEViewDao;
import dordevio.dao.LogDao;
import dordevio.dao.ObjDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.GEView;
import dordevio.oa.Obj;
import dordevio.oa.User;

/**
 * Mapped at /editGEView; GET and POST behave the same.
 */
@WebServlet(name = "editGEView", urlPatterns = {"/editGEView"})
public class editGEView extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        HttpSession session = request.getSession(false);
        User user = null;
        JdbcBase base = null;
        if (session != null) {
            user = (User) session.getAttribute("user");
            base = (JdbcBase) session.getAttribute("base");
        }
        PrintWriter out = response.getWriter();
        try {
            if (base == null || user == null || "".equals(user.getName()) || !base.isGETable() || !user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
                return;
            }

            String vid = request.getParameter("viewid");
            String content = request.getParameter("content");
            String type = request.getParameter("type");
            String easyview = request.getParameter("easyview");
            String outdbid = request.getParameter("outdbid");

            // Without a view id the reply is {"msg":"false"} and nothing is changed.
            if (vid == null || "".equals(vid)) {
                out.print("{\"msg\":\"false\"}");
                return;
            }
            // Parameters missing from the request are passed on as null, so each save fully
            // replaces these fields.
            String dbid = outdbid;

            GEView gev = GEViewDao.findNoInit(base, vid);
            gev.setDbid(dbid);
            gev.setType(type);
            gev.setContent(content);
            gev.setUpdatename(user.getName());
            // The quick-report Obj is keyed by the view's current name.
            String evn = "[快捷报表]" + gev.getName();
            // Only the exact string "true" enables quick-report mode; any other value, or none,
            // disables it.
            if (easyview != null && easyview.equals("true")) {
                gev.setRestype("easyview");
                Obj obj = ObjDao.find(base, evn);
                // The Obj is created only when absent, so repeated saves do not add duplicates.
                if (obj == null) {
                    obj = new Obj(0, evn, evn, "快捷报表");
                    ObjDao.add(base, obj);
                }
            } else {
                gev.setRestype("");
                // Turning the mode off clears the view's restype and deletes the Obj with that
                // name.
                ObjDao.delete(base, evn);
            }

            GEViewDao.update(base, gev);
            LogDao.add(base, "修改数据接口:" + gev.getName(), myString.logDevelopeType());
            // The name is escaped with jsonText because views can have arbitrary names.
            out.print("{\"msg\":\"ok\",\"id\":\"" + gev.getId() + "\",\"name\":\"" + jsonText(gev.getName()) + "\"}");
            base.clearAllCaches(request);
        } catch (Exception ex) {
            out.print("{\"msg\":\"" + jsonText(ex.toString()) + "\"}");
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

    private static String jsonText(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '<':
                case '>':
                case '&':
                case '\'':
                    sb.append(String.format("\\u%04x", (int) c));
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }

}
