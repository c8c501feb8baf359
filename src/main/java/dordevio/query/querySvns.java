/*
 * Serves JSON queries about saved Svn records and GETable history rows, but only to a session
 * whose user holds edit permission. processRequest takes the user and JdbcBase from an existing
 * session and checks that permission, then branches on the model parameter. The list and getlist
 * branches build a JSON array by hand in a StringBuilder. The byid and last branches wrap one
 * record's content in an object with msg set to ok. Any exception raised on the way, including the
 * no-data case, becomes a msg object in the catch block, escaped by jsonText.
 */
package dordevio.query;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.GETableDao;
import dordevio.dao.SvnDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.GETable;
import dordevio.getable.Svn;
import dordevio.oa.User;

/**
 * 获取方案、模式、模版
 */
@WebServlet(name = "querySvns", urlPatterns = {"/querySvns"})
public class querySvns extends HttpServlet {
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try {
            // getSession(false) never creates a session, so a request without one leaves user and
            // base null and falls into the empty-array answer below.
            HttpSession session = request.getSession(false);
            User user = null;
            JdbcBase base = null;
            if (session != null) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            String searchid = request.getParameter("searchkey");
            String type = request.getParameter("type");
            String model = request.getParameter("model");
            // Short-circuit order matters: havePermit is reached only after base and user are
            // known to be non-null. A user with an empty name is treated as not logged in. The
            // answer here is an empty array rather than a msg object.
            if (base == null || user == null || "".equals(user.getName()) 
                    || !user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
                out.println("[]");
                return;
            }
            // An unrecognised model matches no case, so nothing is written before the writer is
            // closed and the body is empty.
            switch (model) {
                case "list":
                    {
                        // The builder's length doubles as the first-element flag: a comma is added
                        // only once something has already been appended.
                        StringBuilder jsonStr = new StringBuilder("");
                        // 获取方案列表
                        List<Svn> svnlist = SvnDao.findAll(base, searchid, type);
                        if (svnlist != null && svnlist.size() > 0) {
                            // The map stages append successive fields of the same element. The
                            // stream is sequential and lazy, so all stages run for one Svn before
                            // the next starts, and forEachOrdered closes each object. For example,
                            // two rows yield {"sid":1,...},{"sid":2,...}.
                            svnlist.stream().map((svn) -> {
                                if (jsonStr.length() > 0) {
                                    jsonStr.append(",");
                                }
                                jsonStr.append("{\"sid\":").append(svn.getId());
                                return svn;
                            }).map((svn) -> {
                                // String.valueOf turns a null version into the text null before
                                // escaping, so the field reads "null" instead of failing.
                                jsonStr.append(",\"ver\":\"").append(jsonText(String.valueOf(svn.getVersion()))).append("\"");
                                return svn;
                            }).map((svn) -> {
                                jsonStr.append(",\"name\":\"").append(jsonText(String.valueOf(svn.getName()))).append("\"");
                                return svn;
                            }).map((svn) -> {
                                jsonStr.append(",\"mark\":\"").append(jsonText(String.valueOf(svn.getMark()))).append("\"");
                                return svn;
                            }).map((svn) -> {
                                jsonStr.append(",\"creator\":\"").append(svn.getCreatename()).append("\"");
                                return svn;
                            }).map((svn) -> {
                                jsonStr.append(",\"date\":\"").append(svn.getCreatetime()).append("\"");
                                return svn;
                            }).forEachOrdered((item) -> {
                                jsonStr.append("}");
                            });
                        }
                        // A null or empty result list leaves the builder empty, so the response is
                        // [].
                        out.write("[" + jsonStr.toString() + "]");
                    }
                    break;
                case "getlist":
                    {
                        StringBuilder jsonStr = new StringBuilder("");
                        // 根据方案tid获取所有历史表
                        List<GETable> getlist = GETableDao.findByTreeid(base, searchid);
                        if (getlist != null && getlist.size() > 0) {
                            getlist.stream().map((get) -> {
                                if (jsonStr.length() > 0) {
                                    jsonStr.append(",");
                                }
                                jsonStr.append("{\"tid\":\"").append(get.getTreeid()).append("\"");
                                return get;
                            }).map((get) -> {
                                jsonStr.append(",\"svnid\":\"").append(get.getId()).append("\"");
                                return get;
                            }).map((get) -> {
                                jsonStr.append(",\"ver\":\"").append(get.getVersion()).append("\"");
                                return get;
                            }).map((get) -> {
                                // A null mark is sent as an empty string rather than as the text
                                // null.
                                jsonStr.append(",\"mark\":\"").append(get.getMark() == null ? "" : get.getMark()).append("\"");
                                return get;
                            }).map((get) -> {
                                jsonStr.append(",\"creator\":\"").append(get.getCreatename()).append("\"");
                                return get;
                            }).map((get) -> {
                                jsonStr.append(",\"date\":\"").append(get.getCreatetime()).append("\"");
                                return get;
                            }).forEachOrdered((item) -> {
                                jsonStr.append("}");
                            });
                        }
                        out.write("[" + jsonStr.toString() + "]");
                    }
                    break;
                case "byid":
                    {
                        // 根据id获取方案代码
                        Svn svn = SvnDao.find(base, Integer.parseInt(searchid));
                        if (svn != null) {
                            // The content is inserted without quotes or escaping, so it must
                            // already be valid JSON text for the whole response to parse.
                            out.write("{\"msg\":\"ok\",\"content\":" + svn.getContent() + "}");
                        } else {
                            // The exception is caught below and its text is returned in msg.
                            throw new Exception("无数据！");
                        }
                    }
                    break;
                case "last":
                    {
                        // 获取最新数据
                        Svn svn = SvnDao.findLastOne(base, searchid, type);
                        if (svn != null) {
                            out.write("{\"msg\":\"ok\",\"content\":" + svn.getContent() + "}");
                        } else {
                            throw new Exception("无数据！");
                        }
                    }
                    break;
                default:
                    break;
            }
            out.close();
        } catch (Exception ex) {
            // ex.toString() puts the exception class name before the message, for example
            // java.lang.Exception: followed by the text, and jsonText escapes the whole string.
            out.write("{\"msg\":\"" + jsonText(ex.toString()) + "\"}");
            out.close();
        }
    }

    private static String jsonText(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '&') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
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
        // GET and POST are handled identically.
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
