/*
 * Creates or drops stored functions and procedures from SQL text sent by the client, then logs the
 * action. processRequest requires a session user with edit rights on the model and a base that
 * reports both isGETable and isSqlpable. It dispatches on mode to createSqlp or deleteSqlp, logs
 * the mode, the name and the first 200 characters of content, and answers a JSON msg of "ok" or
 * the exception text.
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

import dordevio.dao.LogDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.oa.User;

/**
 * 存过管理
 *
 */
@WebServlet(name = "editSalt", urlPatterns = {"/editSalt"})
public class editSalt extends HttpServlet {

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
            // Denied callers get a JSON message and return before any parameter is read, so
            // nothing is logged for them.
            if (user == null || "".equals(user.getName()) || base == null || !base.isGETable() || !base.isSqlpable()
                    || !user.havePermit(base, myString.modelName(), myString.authorityEditName())) {
                out.print("{\"msg\":\"未授权的操作！\"}");
                return;
            }
            String content = request.getParameter("content");
            String name = request.getParameter("name");
            String mode = request.getParameter("mode");
            // An unrecognised mode runs neither helper but still reaches the log entry and "ok"; a
            // null mode or content throws and lands in the catch.
            switch (mode) {
                case "createsqlp":
                    createSqlp(base, name, content);
                    break;
                case "delsqlp":
                    deleteSqlp(base, name, content);
                    break;
            }
            // Content is cut for the log, so a 500-character body keeps only its first 200
            // characters.
            LogDao.add(base, mode + ":" + name + ":" + (content.length() > 200 ? content.substring(0, 200) : content), myString.logDevelopeType());
            out.print("{\"msg\":\"ok\"}");

        } catch (Exception ex) {
            out.print("{\"msg\":\"" + ex.toString() + "\"}");
        }
    }

    private void createSqlp(JdbcBase base, String name, String content) throws Exception {
        // Splits at the first semicolon: for "DROP PROCEDURE IF EXISTS p1;CREATE PROCEDURE p1()
        // ..." fline is "DROP PROCEDURE IF EXISTS p1;" and rline is the rest, and the two run as
        // separate statements.
        int p = content.indexOf(";");
        String fline = content.substring(0, p + 1);
        String rline = content.substring(p + 1);
        // The inline (?i) makes the rest of the match case-insensitive and [\s\S]* spans line
        // breaks, so "delete" in any case anywhere in the text rejects it before anything runs.
        if (content.matches("[\\s\\S]*(?i)delete[\\s\\S]*")) {
            throw new Exception("不符合接口规范！");
        }
        // The name has to appear in the first statement, and that statement is executed before
        // rline.
        if (fline.contains(name)) {
            base.update(fline, null);
            base.update(rline, null);
        } else {
            throw new Exception("名称不一致！");
        }
    }

    private void deleteSqlp(JdbcBase base, String name, String content) throws Exception {
        String sql = "";
        // FUNCTION is tested first, so text that mentions both words drops a function; the content
        // only picks the type, and the statement is built from name.
        if (content.matches("[\\s\\S]*(?i)FUNCTION[\\s\\S]*")) {
            sql = "DROP FUNCTION IF EXISTS " + name + ";\n";
        } else if (content.matches("[\\s\\S]*(?i)PROCEDURE[\\s\\S]*")) {
            sql = "DROP PROCEDURE IF EXISTS " + name + ";\n";
        } else {
            throw new Exception("类型不符！");
        }
        base.update(sql, null);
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
        // Delegates directly; processRequest reports its own failures once it has the writer.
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
