/*
 * Answers tree-widget requests with JSON built from the session's database handle and a table tree
 * looked up by the "tid" parameter. processRequest reads the session, loads the table tree,
 * applies a permission gate, records login info, then dispatches on "mode" to a list, one of two
 * style trees, or a CNC string. Both tree builders query Svn records under a key prefix and turn
 * each record's JSON content into a root-level node. A missing base or any exception yields "[]".
 */
package dordevio.get;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.GETabletreeDao;
import dordevio.dao.SvnDao;
import dordevio.dao.UserDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.GETabletree;
import dordevio.getable.Svn;
import dordevio.tool.RegExp;
import dordevio.oa.User;
import dordevio.tool.myMD5;

import net.sf.json.JSONObject;

/**
 * 获取目录树json[类]
 */
@WebServlet(name = "getGEFasionTree", urlPatterns = {"/getGEFasionTree"})
public class getGEFasionTree extends HttpServlet {

    // Every failure path and the no-session path print "[]", so clients receive an empty array
    // rather than an error page.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, Exception {

        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();

        try {
            // Passing false keeps a request without a session from creating one, so such a request
            // reaches the base check with base null.
            HttpSession session = request.getSession(false);
            User user = null;
            JdbcBase base = null;
            if (session != null) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            if (base == null) {
                out.print("[]");
                return;
            }
            String tid = request.getParameter("tid");
            String fid = request.getParameter("fid");
            String mode = request.getParameter("mode");
            String type = request.getParameter("type");
            // The table tree is loaded before the permission check because the check is a method
            // of that tree.
            GETabletree getb = GETabletreeDao.findAndInit(base, tid,"", user);
            //没有权限，返回空
            if (!getb.haveAnyonePermit(base, myString.authorityQueryName(), myString.anyoneRoleName())) {
                // The tree's anyone-permit check only blocks anonymous callers: when it fails, a
                // null user or one with an empty name gets "[]", while any named user continues.
                if ((user == null) || "".equals(user.getName())) {
                    out.print("[]");
                    return;
                }
            }
        // Login info is refreshed only for a session that holds a user.
        if (user!=null)    UserDao.updatelogininfo(base, user, request);
        
            // A null mode makes the switch throw NullPointerException, which the catch below turns
            // into "[]"; an unknown mode prints nothing.
            switch (mode) {
                case "getfasionlist":
                    out.print(getFasionlist(base, tid));
                    break;
                case "getfasiontree":
                     out.print(getFasionTree(base, user, getb, type));  
                     return;
                case "getfasiongjstree":
                     out.print(getFasionGJSTree(base, user, getb, type));  
                     return;
                case "getfasioncnc":
                     out.print(getFasionCNC(base, getb, fid, user));  
                     return;  
            }  
        } catch (Exception ex) {
            out.print("[]");
        }

    }

    // Returns an empty string, not "[]", when there is no user or the user lacks the edit
    // authority.
    private String getFasionCNC(JdbcBase base, GETabletree getb, String fid, User user) throws Exception{
        if (user == null || !user.havePermit(base, myString.modelName(), myString.authorityEditName())) return "";
        return getb.getCNC(fid);
    }
    
    private String getFasionlist(JdbcBase base, String tid) throws Exception {
        return  SvnDao.getGETFasionlist(base, tid);
    }
    
    // Builds a flat array of root nodes ("parent":"#") from Svn records whose head matches
    // "tid.<tree id>.bid." and whose type is the requested one or the built-in default.
    private String getFasionTree(JdbcBase base, User user, GETabletree getb, String type) throws Exception{
        String searchid = "tid." + getb.getId() + ".bid."; //SVN仓库头
        type = type == null ? "模板样式" : type;
        // The final argument 0 is passed through unchanged to the DAO query.
        List<Svn> dllist = SvnDao.findByTypeAndHeadLike(base, searchid, type, 0);
        if ((dllist == null) || (dllist.size() < 1)) {
        //没有模板样式
           return"[]";
        }
        StringBuilder dll = new StringBuilder("");
        for (Svn dl : dllist) {
            // Each record's content must parse as a JSON object, since a parse failure propagates
            // to processRequest and the whole response becomes "[]".
            JSONObject jo = JSONObject.fromObject(dl.getContent());
            // Records without "oid" are skipped, so a list where none has it still returns "[]".
            if(jo.containsKey("oid")){
               String oid = jo.getString("oid");
                String page = jo.containsKey("page") ? RegExp.EscapeJson(jo.getString("page")) : "";
                boolean listhide = jo.containsKey("listhide") ? jo.getBoolean("listhide") : false;
                String name = RegExp.EscapeJson(String.valueOf(dl.getName()));
                // Icon precedence: the tree's current fashion id wins and also gets the name
                // suffix; otherwise listhide picks the hidden-list icon; otherwise the default
                // icon stays.
                String icon = ",\"icon\": \"img/excell.jpg\"";
               //默认样式
                if (oid.equals(getb.getFashionID())) {
                    icon = ",\"icon\": \"img/pptl.jpg\"";
                    name = name + "[默认]";
                } else if (listhide) {
                    icon = ",\"icon\": \"img/docl.jpg\""; //列表隐藏
                }
                // did is an MD5 of the record's searchid, the user's id and the value from
                // getSolt, so the same record yields a different did for each user.
                String did = myMD5.EncoderByMd5(dl.getSearchid() + user.getId() + myMD5.getSolt());

                // oid is inserted without escaping, while page and name were escaped above.
                String data = "\"data\":{\"id\":\"" + oid + "\",\"did\":\"" + did + "\",\"page\":\"" + page + "\",\"listhide\":" + (listhide ? "true" : "false")+ "}";

                // The first node is written without a leading comma and later ones with one. For
                // example, two records give "[{…},{…}]".
                if (dll.length() < 1) {
                    dll.append("{\"id\":\"").append(oid).append("\",\"parent\":\"#\",")
                            .append(data).append(" ,\"text\":\"").append(name).append("\"").append(icon).append("}");
                } else {
                    dll.append(",{\"id\":\"").append(oid).append("\",\"parent\":\"#\",")
                            .append(data).append(",\"text\":\"").append(name).append("\"").append(icon).append("}");
                }
            }
        }
        return "[" + dll.toString() + "]";
    }
    
    // Same construction as getFasionTree; only the prefix differs, with ".gjs" inserted after the
    // tree id, so the two trees draw on separate sets of records.
    private String getFasionGJSTree(JdbcBase base, User user, GETabletree getb, String type) throws Exception{
        String searchid = "tid." + getb.getId() + ".gjs.bid."; //SVN仓库头
        type = type == null ? "模板样式" : type;
        List<Svn> dllist = SvnDao.findByTypeAndHeadLike(base, searchid, type, 0);
        if ((dllist == null) || (dllist.size() < 1)) {
        //没有模板样式
           return"[]";
        }
        StringBuilder dll = new StringBuilder("");
        for (Svn dl : dllist) {
            JSONObject jo = JSONObject.fromObject(dl.getContent());
            if(jo.containsKey("oid")){
               String oid = jo.getString("oid");
                String page = jo.containsKey("page") ? RegExp.EscapeJson(jo.getString("page")) : "";
                boolean listhide = jo.containsKey("listhide") ? jo.getBoolean("listhide") : false;
                String name = RegExp.EscapeJson(String.valueOf(dl.getName()));
                String icon = ",\"icon\": \"img/excell.jpg\"";
               //默认样式
                if (oid.equals(getb.getFashionID())) {
                    icon = ",\"icon\": \"img/pptl.jpg\"";
                    name = name + "[默认]";
                } else if (listhide) {
                    icon = ",\"icon\": \"img/docl.jpg\""; //列表隐藏
                }
                String did = myMD5.EncoderByMd5(dl.getSearchid() + user.getId() + myMD5.getSolt());

                String data = "\"data\":{\"id\":\"" + oid + "\",\"did\":\"" + did + "\",\"page\":\"" + page + "\",\"listhide\":" + (listhide ? "true" : "false")+ "}";

                if (dll.length() < 1) {
                    dll.append("{\"id\":\"").append(oid).append("\",\"parent\":\"#\",")
                            .append(data).append(" ,\"text\":\"").append(name).append("\"").append(icon).append("}");
                } else {
                    dll.append(",{\"id\":\"").append(oid).append("\",\"parent\":\"#\",")
                            .append(data).append(",\"text\":\"").append(name).append("\"").append(icon).append("}");
                }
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
        // Exceptions from processRequest are caught and dropped here, though processRequest
        // already catches its own after getWriter succeeds.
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
        // POST is handled exactly like GET, so parameters may come from either the query string or
        // a form body.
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
