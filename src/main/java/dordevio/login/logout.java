/*
 * Ends a login. When a session exists, it logs a logout entry, clears the user's login info
 * through the DAOs and clears caches held by the session's "base". It then invalidates the session
 * and redirects to the login page with the unit name. GET and POST both run the same handler.
 */
package dordevio.login;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.LogDao;
import dordevio.dao.UserDao;
import dordevio.db.JdbcBase;
import dordevio.oa.User;

/**
 * 注销：记录日志，标记离线，结束session，回到登录页面。
 */
@WebServlet(name = "logout", urlPatterns = {"/logout"})
public class logout extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String unit = "";
        // Passing false means no new session is created only to be destroyed; with no session only
        // the redirect happens.
        HttpSession session = request.getSession(false);
        if (session != null) {
            User user = (User) session.getAttribute("user");
            JdbcBase base = (JdbcBase) session.getAttribute("base");
            // Without a "base" attribute the unit stays empty and no DAO or cache work runs, but
            // the session is still invalidated.
            if (base != null) {
                unit = base.getUnit();
                try {
                    // The log entry and the login-info clearing run only for a logged-in user;
                    // cache clearing runs either way. Any exception is swallowed so invalidation
                    // and the redirect still happen.
                    if (user != null) {
                        UserDao.clearlogininfo(base, user, request);
                        LogDao.add(base, "注销", "login");
                    }
                    base.clearAllCaches(request);
                } catch (Exception ex) {
                }
            }
            session.invalidate();
        }
        // The unit is URL-encoded as UTF-8 so names with non-ASCII characters, spaces or & survive
        // in the query string.
        response.sendRedirect("login.html?unit=" + java.net.URLEncoder.encode(unit, "utf-8"));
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
}
