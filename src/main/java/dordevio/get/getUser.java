package dordevio.get;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.UserDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.oa.User;

@WebServlet(name = "getUser", urlPatterns = {"/getUser"})
public class getUser extends HttpServlet {

    /**
     * Processes requests for both HTTP <code>GET</code> and
     * <code>POST</code> methods.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Returns the matching user's name, phone number or email, trying them in that order. The
        // first hit wins and ends the response.
        response.setContentType("text/html;charset=UTF-8");
        // try-with-resources closes the writer after the early returns as well.
        try (PrintWriter out = response.getWriter()) {
            try {
                HttpSession session = request.getSession(false);
                JdbcBase base = null;
                if (session != null) {
                    base = (JdbcBase) session.getAttribute("base");
                }
                if (base == null) {
                    // With no base in the session the request ends with the text "false", the same
                    // reply as any other error.
                    throw new Exception(myString.loginAgain());
                }
                String username = request.getParameter("username");
                String phonenum = request.getParameter("phonenum");
                String email = request.getParameter("email");
                User usr;
                // Only a non-empty parameter is looked up. When nothing matches, or no parameters
                // are given, the body is empty rather than "false".
                if (username != null && !"".equals(username)) {
                    usr = UserDao.find(base, username);
                    if (usr != null) {
                        // The stored value is echoed back, so a client can treat non-empty output
                        // as "already taken".
                        out.print(usr.getName());
                        return;
                    }
                }
                if (phonenum != null && !"".equals(phonenum)) {
                    usr = UserDao.findByPhonenum(base, phonenum);
                    if (usr != null) {
                        out.print(usr.getPhonenum());
                        return;
                    }
                }
                if (email != null && !"".equals(email)) {
                    usr = UserDao.findByEmail(base, email);
                    if (usr != null) {
                        out.print(usr.getEmail());
                        return;
                    }
                }
            } catch (Exception ex) {
                out.print("false");
            }
        }
    }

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
    }

}
