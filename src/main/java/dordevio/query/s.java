/*
 * Turns a short URL into an application page: u or unit picks the data unit, and p names a page.
 * processRequest finds or builds the JdbcBase for that unit, then looks up Svn records of the
 * page-template type named by p. Each record's JSON content leads to a FreeMarker render, an HTML
 * render, or a redirect to gebill.html that carries the other request parameters. If no record
 * handles the page, it redirects to the unit's default main page. Errors are printed as
 * HTML-escaped text, and a login-again error also invalidates the session.
 */
package dordevio.query;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.LogDao;
import dordevio.dao.SvnDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.GETabletree;
import dordevio.getable.Svn;
import dordevio.oa.User;
import dordevio.tool.FreeMarker;
import dordevio.tool.HtmlPage;
import dordevio.tool.InfoUtils;

import net.sf.json.JSONObject;

/**
 * reset url to make custom url to app<br/>
 * $u—unit, $p—template page name<br/>
 */
@WebServlet(name = "s", urlPatterns = {"/s"})
public class s extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        HttpSession session = null;
        User user = null;
        try {
            // getSession() with no argument creates a session when none exists, so a first visit
            // still gets one.
            session = request.getSession();
            JdbcBase base = null;
            if (session != null) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            String param = "";
            // Every parameter except p and u is URL-encoded twice and collected as &name=value for
            // the redirect. A space becomes + and then %2B. The unit and sessionunit parameters
            // are passed along as well.
            Enumeration enu = request.getParameterNames();
            while (enu.hasMoreElements()) {
                String pn = (String) enu.nextElement();
                if (!pn.equals("p") && !pn.equals("u")) {
                    param += ("&" + pn + "=" + URLEncoder.encode(URLEncoder.encode(request.getParameter(pn), "utf-8"), "utf-8"));
                }
            }
            String page = request.getParameter("p");
            String unit = request.getParameter("u");
            String su = request.getParameter("sessionunit");
            if (unit == null) {
                unit = request.getParameter("unit");
            }
            // A new JdbcBase is built only when a non-empty unit differs from the session's unit.
            // The old base's caches are cleared first.
            if (unit != null && !unit.equals("") && (base == null || !unit.equals(base.getUnit()))) {
                if (base != null) {
                    base.clearAllCaches(null);
                }
                base = new JdbcBase(unit, LogDao.getUserIp(request));
                if (session != null) {
                    // The new base replaces the session's only when sessionunit equals the unit;
                    // otherwise it serves this request alone.
                    if (su != null && su.equals(unit)) {
                        session.setAttribute("base", base);
                    }
                }
            }
            // Base can still be null with a non-null unit only when unit is empty. In that case
            // the login-again message is thrown, and the catch block recognises it and ends the
            // session.
            if (base == null) {
                if (unit == null) {
                    throw new Exception("无效网址！");
                } else {
                    throw new Exception(myString.loginAgain());
                }
            }
            base.setServletContext(getServletContext());
            // load page templates
            if (page != null && !page.equals("")) {
                String type = "模板页码";
                // Looks up records by the template-page type literal and the page name, with 0 as
                // the last argument.
                List<Svn> svns = SvnDao.findByNameType(base, type, page, 0);
                if (svns != null) {
                    for (Svn dd : svns) {
                        // Each record's content is parsed as a JSON object that must carry tid,
                        // oid and name.
                        JSONObject jo = JSONObject.fromObject(dd.getContent());
                        String tid = jo.getString("tid");
                        String oid = jo.getString("oid");
                        String name = jo.getString("name");
                        // An oid of ftl or html renders the first such record and stops. Any other
                        // oid is treated as a form id and redirects only when the record's page
                        // matches p; otherwise the loop moves on to the next record.
                        switch (oid) {
                            case "ftl":
                                GETabletree getb = base.getGetable(tid, myString.authorityQueryName(), user);
                                parseFTLAndOut(base, getb, response, user);
                                return;
                            case "html":
                                getb = base.getGetable(tid, myString.authorityQueryName(), user);
                                renderHtml(base, getb, response, user);
                                return;
                            default:
                                if (page.equals(jo.getString("page"))) {
                                    // The title is double-encoded in the same way as the forwarded
                                    // parameters.
                                    String http = "gebill.html?mode=redirect&tid=" + tid + "&fsid="
                                            + oid + "&bid=0&title="
                                            + URLEncoder.encode(URLEncoder.encode(name, "utf-8"), "utf-8");
                                    http += param;
                                    // The unit is appended so that the target page stays on the
                                    // same data unit.
                                    http += "&u=" + base.getUnit();
                                    response.sendRedirect(http);
                                    return;
                                }
                                break;
                        }
                    }
                }
            }
            // This is reached when no record handled the page. If the default main page is empty,
            // the response body stays empty.
            String defaultmainpage = base.getDefaultmainpage();
            if (defaultmainpage != null && !defaultmainpage.equals("")) {
                response.sendRedirect(defaultmainpage);
            }
        } catch (Exception ex) {
            String err = InfoUtils.parseErrInfo(ex.toString());
            // The session is dropped only when the parsed error text contains the login-again
            // message.
            if (err.contains(myString.loginAgain()) && session != null) {
                session.removeAttribute("user");
                session.invalidate();
            }
            response.getWriter().print(htmlText(err));
        }
    }

    // Replaces the five HTML-special characters with entities, so a<b&c becomes a&lt;b&amp;c. Null
    // returns the text null.
    private static String htmlText(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // Access is open when the anyone role has query permission. Otherwise the caller needs a user
    // with its own permission or administrator rights. A refusal throws, and processRequest prints
    // the message.
    private void parseFTLAndOut(JdbcBase base, GETabletree getb, HttpServletResponse response, User user) throws Exception {
        if (!getb.haveAnyonePermit(base, myString.authorityQueryName(), myString.anyoneRoleName())) {
            if (user == null || (!getb.havePermit(base, user, myString.authorityQueryName()) && !user.isAdministrator(base))) {
                throw new Exception("无权限！");
            }
        }
        // render the FreeMarker template
        FreeMarker.parseFTLAndOut(base, getb, response.getWriter(), user);
    }

    // Applies the same access rule as parseFTLAndOut, then hands the page to HtmlPage.render.
    private void renderHtml(JdbcBase base, GETabletree getb, HttpServletResponse response, User user) throws Exception {
        if (!getb.haveAnyonePermit(base, myString.authorityQueryName(), myString.anyoneRoleName())) {
            if (user == null || (!getb.havePermit(base, user, myString.authorityQueryName()) && !user.isAdministrator(base))) {
                throw new Exception("无权限！");
            }
        }
        // render html
        HtmlPage.render(base, getb, response);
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
