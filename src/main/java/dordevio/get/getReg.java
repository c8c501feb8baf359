/*
 * Serves an administrator-only page at /getInfo that either renders an HTML form or saves what the
 * form submits. A request without a t parameter gets the page from getInfoWeb, whose dropdown
 * lists earlier saved entries found by a search id built from a serial number. A request with t
 * goes to setInfoByTxt, which rewrites a classpath properties file and, when p is present, stores
 * t as a new backup version. The page's script posts p, t and d back to this same URL, so one
 * endpoint drives both branches.
 */
package dordevio.get;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.SvnDao;
import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.Svn;
import dordevio.oa.User;
import dordevio.tool.EncryUtil;
import dordevio.tool.InfoUtils;

@WebServlet(urlPatterns = {"/getInfo"})
public class getReg extends HttpServlet {

    // GET and POST both land here. The session is fetched with false, so no session is created for
    // a caller who has none; user and base then stay null, and the empty exceptions send every
    // rejected request to the catch.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try {
            String pwd = request.getParameter("p");
            String txt = request.getParameter("t");
            String dsid = request.getParameter("d");
            HttpSession session = request.getSession(false);
            User user = null;
            JdbcBase base = null;
            if (null != session) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            if ((null != base) && (null != user)) {
                // Both checks must pass: the user's name must equal the configured admin name, and
                // isAdministrator must confirm it against the session's database handle.
                if (myString.adminUserName().equals(user.getName()) && user.isAdministrator(base)) {
                    // A missing or empty t selects display mode; any other value is a save, even
                    // when p and d are absent.
                    if (null == txt || "".equals(txt)) {
                        out.print(getInfoWeb(base));
                    } else {
                        out.print(setInfoByTxt(base, txt, pwd, user, dsid));
                    }
                } else {
                    throw new Exception("");
                }
            } else {
                throw new Exception("");
            }
        } catch (Exception ex) {
            // Rejected callers and any error thrown while building or saving all get the same
            // empty body.
            out.print("");
        }
    }

    // The serial number pp has three roles. It forms the search id "regcode."+pp used to find
    // backups, it is shown as the label, and it pre-fills the mypwd input. editinfo then posts it
    // back as p, so setInfoByTxt builds the same search id from it.
    public String getInfoWeb(JdbcBase base) throws Exception {
        String pp = InfoUtils.getSerialNumber("C");
        String searchid = "regcode." + pp;
        String type = "backup";
        List<Svn> regs = SvnDao.findAll(base, searchid, type);
        String regsels = "";
        // With a null or empty list, regsels stays empty and no dropdown is drawn. The leading
        // blank option lets the first real choice fire onchange.
        if (null != regs && regs.size() > 0) {
            regsels = "<select class='pull-right' onchange='selbak(this.options[this.options.selectedIndex].text)'>";
            regsels += "<option></option>";
            for (int i = 0; i < regs.size(); i++) {
                // Option values are list indexes, but selbak receives the option's visible text,
                // so choosing an entry copies its content into the mytxt input. The content is
                // escaped so stored text is shown as text inside the option.
                regsels += "<option value='" + i + "'>" + escapeHtml(regs.get(i).getContent()) + "</option>";
            }
            regsels += "</select>";
        }
        // editinfo posts the three fields and clears them right away, without waiting for the
        // reply, which is an empty body in every case.
        String overpage = "<!DOCTYPE html>"
                + "<html xmlns='http://www.w3.org/1999/xhtml'><head>"
                + "<meta charset='utf-8'/>"
                + "<meta http-equiv='X-UA-Compatible' content='IE=edge,chrome=1'/>"
                + "<title>注册信息 - MESA Clouds</title>"
                + "<meta name='viewport' content='width=device-width' />"
                + "<script src='jquery/jquery.min.js'></script>"
                + "<script src='bootstrap/dist/js/bootstrap.min.js'></script>"
                + "<link rel='stylesheet' href='bootstrap/dist/css/bootstrap.min.css' />"
                + "<script src='myjs/mygs.js'></script>"
                + "<link rel='stylesheet' href='mycss/mygsfr.css' />"
                + "<link rel='stylesheet' href='mycss/global.css' />"
                + "<link rel='stylesheet' href='mycss/userpage.css' />"
                + "</head>"
                + "<body><div id='mySub'>"
                + "<div class='container'><div class='row mypad' >"
                + "<div class='lightgreenbg'><div><label>#" + (pp != null ? pp : "") + "</label>" + regsels + "</div></div>"
                + "<div class='lightgreenbg'><form>"
                + "<div class='form-group has-feedback'><div class='input-group'><span class='input-group-addon'><span class=' glyphicon glyphicon-ok'></span></span>"
                + "<input id='mypwd' value='" + pp + "' class='form-control' placeholder='...' maxlength='50' type='password'/></div></div>"
                + "<div class='form-group has-feedback'><div class='input-group'><span class='input-group-addon'><span class='glyphicon glyphicon-lock'></span></span>"
                + "<input id='mytxt' class='form-control' placeholder='...' maxlength='80' type='tezt'/></div></div>"
                + "<div class='form-group has-feedback'><div class='input-group'><span class='input-group-addon'><span class='glyphicon glyphicon-user'></span></span>"
                + "<input id='myd' class='form-control' placeholder='...' maxlength='10' type='password'/></div></div>"
                + "</form></div>"
                + "<div class='modal-footer'>"
                + "    <button type='button' class='btn btn-primary' onclick='editinfo();'>注册</button>"
                + "</div>"
                + "</div></div></div>"
                + "<script>"
                + "function editinfo(){"
                + "var p=$('#mypwd').val();"
                + "var t=$('#mytxt').val();"
                + "var d=$('#myd').val();"
                + "$.post('getInfo',{p:p,t:t,d:d});"
                + "$('#mytxt').val('');"
                + "$('#mypwd').val('');"
                + "$('#myd').val('');"
                + "}"
                + "function selbak(t){"
                + "$('#mytxt').val(t);"
                + "}"
                + "</script>"
                + "</body></html>";

        return overpage;
    }

    // The d value is compared only when a developer id is already configured. While none exists,
    // there is no check and the value is stored encrypted below, so the first save sets it.
    public String setInfoByTxt(JdbcBase base, String txt, String pwd, User user, String dsid) {
        try {
            if ((SysDao.haveSysDevelopID()) && (!SysDao.isSysDevelopID(dsid))) {
                throw new Exception("");
            }
            //写入properties文件
            String path = getServletContext().getRealPath("/");
            InputStream in = JdbcBase.class.getClassLoader().getResourceAsStream(SysDao.getSysPropfilename());
            Properties prop = new Properties();
            prop.load(in);
            in.close();
            // The stream opens only after load has finished, because append false truncates the
            // file at once. Opening it first would make load read an empty file and drop every
            // other key.
            FileOutputStream oFile = new FileOutputStream(path + "WEB-INF/classes/" + SysDao.getSysPropfilename(), false);//true表示追加打开
            prop.setProperty("txt", txt);
            // dsid is written only while haveSysDevelopID reports none, so later saves leave the
            // stored value unchanged.
            if (!SysDao.haveSysDevelopID()) {
                prop.setProperty("dsid", EncryUtil.encrypt(dsid));
            }

            prop.store(oFile, "");
            oFile.close();
            // p names the backup series. The version for the search id is bumped, the entry is
            // inserted, and deleteOldVersion then gets the new entry's version upper bound to
            // prune older entries of that series.
            if (pwd != null) {
                String searchid = "regcode." + pwd;
                String type = "backup";
                Svn svn = new Svn(0, "regcode", type, txt,
                        user.getName(), searchid, 0, "reg");
                SvnDao.addVersion(base, searchid, type);
                SvnDao.add(base, svn);
                SvnDao.deleteOldVersion(base, svn.getVersionUbound(), searchid);
            }
        } catch (Exception ioe) {
        }
        // The result is an empty string on success and on failure alike, because the catch
        // discards every exception.
        return "";
    }

    // Replaces the five characters special in HTML text and quoted attributes with entities; for
    // example a<'b becomes a&lt;&#39;b. A null input returns null, which concatenation prints as
    // the word null.
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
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
}
