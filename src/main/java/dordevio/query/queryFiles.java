/*
 * Answers a small JSON query endpoint where the case request parameter picks one of three replies:
 * a report of unit count, unit limit and clock, a list of image URLs, or a list of icon URLs for
 * the logged-in unit. The session attribute base supplies the upload root, the web path and the
 * unit name. getAllImages and getAllIcons each walk two folders through getFileNameList, first the
 * unit's own folder and then the shared one, and turn each file name into a URL. Every branch
 * writes one JSON object and closes the writer before returning.
 */
package dordevio.query;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;

@WebServlet(name = "queryFiles", urlPatterns = {"/queryFiles"})
public class queryFiles extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
        response.setContentType("text/html;charset=UTF-8");

        // getSession(false) never creates a session, so a request without one leaves base null and
        // only the getufiles case can succeed.
        HttpSession session = request.getSession(false);
        PrintWriter out = response.getWriter();

        JdbcBase base = null;
        if (session != null) {
            base = (JdbcBase) session.getAttribute("base");
        }
        try {

            String edcase = request.getParameter("case");

            if (null != edcase) {
                switch (edcase) {
                    case "getufiles":
                        Date date = new Date(System.currentTimeMillis());
                        // Both zone fields read the same JVM default zone, so initzone and
                        // curtzone always carry the same ID; systime is Date.toString output in
                        // that zone.
                        String initimezone = java.util.TimeZone.getDefault().getID();
                        String curtimezone = java.util.TimeZone.getDefault().getID();
                        out.print("{\"msg\":\"ok\",\"uns\":" + SysDao.getUnitCounts() + ",\"uls\":" + SysDao.getUnitnumLimit() + ",\"initzone\":\"" + initimezone + "\",\"systime\":\"" + date + "\",\"curtzone\":\"" + curtimezone + "\"}");
                        out.close();
                        return;
                    case "getimages":
                        out.print(getAllImages(base, request));
                        out.close();
                        return;
                    case "geticons":
                        out.print(getAllIcons(base, request));
                        out.close();
                        return;
                }
            }
            // Reached when case is missing or matches none of the three values.
            out.print("{\"msg\":\"false！\"}");
            out.close();
        } catch (Exception ex) {
            // A failing case, for instance a null base raising the login-again message, is
            // reported in the msg field rather than as an HTTP error status.
            out.print("{\"msg\":\"" + ex.toString() + "\"}");
        }
    }

    // Builds a comma-joined JSON array of icon URLs: unit files come first under
    // filewebpath/unit/icon/, then shared files under the default upload dir's icon folder.
    // Example: unit U with a.png and a shared b.png gives ["W/U/icon/a.png","D/icon/b.png"], where
    // W and D are the two configured paths.
    String getAllIcons(JdbcBase base, HttpServletRequest request) throws Exception {
        if (base == null) {
            throw new Exception(myString.loginAgain());
        }
        String prefilepath = base.getFileuploaddir();
        String filewebpath = base.getFilewebdir();
        String iconlist = "";

        List<String> fnlist = getFileNameList(prefilepath + "/" + base.getUnit() + "/icon/");
        for (String fn : fnlist) {
            // The comma goes before every entry but the first; testing the accumulated string also
            // covers the second loop when the unit folder was empty.
            if (!iconlist.equals("")) {
                iconlist += ",";
            }
            iconlist += "\"" + filewebpath + "/" + base.getUnit() + "/icon/" + fn + "\"";
        }

        fnlist = getFileNameList(prefilepath + "/icon/");
        for (String fn : fnlist) {
            if (!iconlist.equals("")) {
                iconlist += ",";
            }
            iconlist += "\"" + base.getDefaultFileuploaddir() + "/icon/" + fn + "\"";
        }
        return "{\"msg\":\"ok\",\"iconlist\":[" + iconlist + "]}";
    }

    // Does the same two-folder walk as getAllIcons over the image folders, using a StringBuilder;
    // when no files exist the reply still holds a valid empty imagelist array.
    String getAllImages(JdbcBase base, HttpServletRequest request) throws Exception {
        
        if (base == null) {
            throw new Exception(myString.loginAgain());
        }
        String prefilepath = base.getFileuploaddir();
        String filewebpath = base.getFilewebdir();
        StringBuilder imagelist = new StringBuilder("");

        List<String> fnlist = getFileNameList(prefilepath + "/" + base.getUnit() + "/image/");
        for (String fn : fnlist) {
            if (imagelist.length()>0) {
                imagelist.append(",");
            }
            imagelist.append("\"").append(filewebpath).append("/").append(base.getUnit()).append("/image/").append(fn).append("\"");
        }

        fnlist = getFileNameList(prefilepath + "/image/");
        for (String fn : fnlist) {
            if (imagelist.length()>0) {
                imagelist.append(",");
            }
            imagelist.append("\"").append(base.getDefaultFileuploaddir()).append("/image/").append(fn).append("\"");
        }

        return "{\"msg\":\"ok\",\"imagelist\":["+imagelist.toString()+"]}";
    }

    // Returns the names of non-directory entries directly inside dir, without recursing. A missing
    // path, a non-directory or a null listFiles result (an I/O error) all give an empty list. The
    // order is whatever File.listFiles returns, which is not guaranteed.
    public static List<String> getFileNameList(String dir) throws Exception {
        List<String> listFile = new ArrayList<>();
        File dirFile = new File(dir);
        if (dirFile.isDirectory()) {
            File[] files = dirFile.listFiles();
            if (null != files && files.length > 0) {
                for (File file : files) {
                    // Subdirectories are skipped, so only plain entries are collected.
                    if (file.isDirectory()) {
                    } else {
                        listFile.add(file.getName());
                    }
                }
            }
        }
        return listFile;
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
        // Exceptions that escape processRequest are caught and dropped here, so the response holds
        // only what processRequest had already written.
        try {
            processRequest(request, response);
        } catch (Exception ex) {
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
        } catch (Exception ex) {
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
    }// </editor-fold>
}
