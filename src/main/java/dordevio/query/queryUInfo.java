package dordevio.query;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.oa.User;
import dordevio.tool.InfoUtils;

/**
 * 用户信息servlet
 */
@WebServlet(name = "queryUInfo", urlPatterns ={"/queryUInfo"})
public class queryUInfo extends HttpServlet {
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        User user = null;
        JdbcBase base = null;
        HttpSession session = request.getSession(false);
        try {
            if (session != null) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            String mode = request.getParameter("mode");
            if (base == null || user == null || "".equals(user.getName())) {
                throw new Exception("未登录！");
            }
            switch (mode) {
                case "onlines":
                    if (!user.havePermit(base, "用户", myString.authorityQueryName()) && !user.isAdministrator(base)
                            && !user.isDeveloper(base)) {
                        throw new Exception("无权限！");
                    }
                    out.print("{\"msg\":\"ok\",\"onlines\":" + SysDao.getActiveUserNumber(request, base) + "}");
                    break;
                default:
                    break;
            }
            out.close();
        } catch (Exception ex) {
            String err = InfoUtils.parseErrInfo(ex.getMessage());
            if (err.contains(myString.loginAgain()) && session != null) {
                session.removeAttribute("user");
                session.removeAttribute("base");
                session.invalidate();
            }
            out.print("{\"msg\":\"" + jsonText(err) + "\"}");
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
