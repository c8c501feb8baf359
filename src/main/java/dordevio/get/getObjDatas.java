/*
 * Answers a view data request whose description arrives as JSON in djson. The request is handed to
 * a Dbconnections bound to the session's JdbcBase, the user and the servlet context. Only type
 * "VIEW" is served; a missing type gets an error message and any other value an empty body.
 * Failures are written back as {"msg":...} and logged through LogDao with the first three stack
 * frames.
 */
package dordevio.get;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.GETabletreeDao;
import dordevio.dao.LogDao;
import dordevio.db.Dbconnections;
import dordevio.db.JdbcBase;
import dordevio.oa.User;
import dordevio.tool.InfoUtils;

@WebServlet(name = "getObjDatas", urlPatterns = {"/getObjDatas"})
public class getObjDatas extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        JdbcBase base = null;
        try {
            HttpSession session = request.getSession(false);
            User user = null;
            if (session != null) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            String djson = request.getParameter("djson");
            String type = request.getParameter("type");
            String param = request.getParameter("param");
            // Checked before any parsing; the session values are not checked here and reach
            // getViews as found.
            if (type == null) {
                out.print("{\"msg\":\"未知操作请求！\"}");
                return;
            }
            if (type.equals("VIEW")) {
                out.print(getViews(base, user, djson, param, request));
            }
            // The writer is closed only on this normal path; the catch block prints to the writer
            // still open.
            out.close();
        } catch (Exception ex) {

            // InfoUtils.parseErrInfo shapes the exception text before it is quoted into the msg
            // field.
            out.print("{\"msg\":\"" + InfoUtils.parseErrInfo(ex.toString()) + "\"}");
            if (base != null) {
                StackTraceElement[] stackTraceElements = ex.getStackTrace();
                String s = ex.toString() + "\n";
                for (int i = 0; i < stackTraceElements.length && i < 3; i++) {
                    s += stackTraceElements[i].getClassName();
                    s += stackTraceElements[i].getLineNumber();
                    s += stackTraceElements[i].getMethodName();
                    s += "\n";
                }
                try {
                    LogDao.add(base, s, "获得对象信息");
                } catch (Exception ex1) {
                }

            }
        }

    }

    // Reads the mainbill and subbill objects from djson and converts subbill through
    // GETabletreeDao.ConvertDatas. Dbconnections then builds the result string from the whole
    // object, both parts and param. If djson is absent, Gson returns null and the next line
    // throws.
    private String getViews(JdbcBase base, User user, String djson, String param, HttpServletRequest request) throws SQLException, Exception {
        Gson g = new Gson();
        JsonObject jd = g.fromJson(djson, JsonObject.class);
        JsonObject jmd = jd.getAsJsonObject("mainbill");
        JsonObject jld = GETabletreeDao.ConvertDatas(base, jd.getAsJsonObject("subbill"));
        Dbconnections dbconns = new Dbconnections(base);
        dbconns.setEnvironment(user, request.getServletContext());
        // The finally block calls release after success and failure alike.
        try {
            return dbconns.getViewsDatas(jd, jmd, jld, param);
        } catch (Exception ex) {
            StackTraceElement[] stackTraceElements = ex.getStackTrace();
            String s = ex.toString() + "\n";
            for (int i = 0; i < stackTraceElements.length && i < 3; i++) {
                s += stackTraceElements[i].getClassName();
                s += stackTraceElements[i].getLineNumber();
                s += stackTraceElements[i].getMethodName();
                s += "\n";
            }
            // The error is logged under "对象信息" and rethrown. processRequest then logs it a second
            // time under its own label before replying.
            LogDao.add(base, s, "对象信息");
            throw ex;
        } finally {
            dbconns.release();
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
