/*
 * Renders the fixed top navigation bar as an HTML fragment for the page that requests /getHead,
 * over both GET and POST. processRequest reads the "user" and "base" attributes from an existing
 * session and chooses one of two builders. getOnlineBar builds the signed-in bar: the directory
 * menu from getGETNavMenu and getSubMenu, the account menu gated by role checks, and a script for
 * the password dialog. That script's random string arrays come from getConfusionStrs, which also
 * stores them in the session. getLoginBar builds the signed-out bar, which only offers a login
 * link.
 */
package dordevio.get;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.GETabletreeDao;
import dordevio.dao.SysDao;
import dordevio.dao.UserDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.GETabletree;
import dordevio.oa.User;
import dordevio.tool.myMD5;

@WebServlet(urlPatterns = {"/getHead"})
public class getHead extends HttpServlet {

    private static final SecureRandom RANDOM = new SecureRandom();

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        // Passing false means a request without a session gets none created here, so user and base
        // stay null and the login bar is shown.
        HttpSession session = request.getSession(false);
        User user = null;
        JdbcBase base = null;
        if (session != null) {
            user = (User) session.getAttribute("user");
            base = (JdbcBase) session.getAttribute("base");
        }
        String unit = request.getParameter("unit");
        try {
            // The online bar needs a base, a user and a non-empty user name; any other combination
            // falls through to the login bar.
            if (base != null && user != null && !"".equals(user.getName())) {
                // Runs before the bar is built, so login info is updated whenever a signed-in bar
                // is served.
                UserDao.updatelogininfo(base, user, request);//更新用户登录信息
                out.print(getOnlineBar(request, base, user));
            } else {
                out.print(getLoginBar(base, unit));
            }
        } catch (Exception ex) {
            // Any exception from updating login info or building the online bar still returns a
            // login bar, so the page always gets a header.
            out.print(getLoginBar(base, unit));
        }
    }

    // Builds the signed-in bar from unit properties and the user's roles. Exceptions are
    // swallowed, so a failure part way returns whatever markup was appended up to that point.
    public String getOnlineBar(HttpServletRequest request, JdbcBase base, User user) {

        String cp = base.getUnitPropInfo("company");//单位名称
        String logoimg = base.getUnitPropInfo("logo");
        String easyview = base.getUnitPropInfo("easyview");
        StringBuilder dll = new StringBuilder("");
        String unit = base.getUnit();
        String model = request.getParameter("model");
        String OAstyle = base.getUnitPropInfo("OAstyle");
        try {
            dll.append("<nav class='navbar navbar-fixed-top my-navbar' role='navigation'>");
            dll.append("<div class='container-fluid'>");
            // 导航按钮
            dll.append("<div class='navbar-header'>");
            dll.append("<button type='button' class='navbar-toggle collapsed' data-toggle='collapse' data-target='#bs-example-navbar-collapse-1' aria-expanded='false'>");
            dll.append("<span class='sr-only'>Toggle navigation</span>");
            dll.append("<span class='icon-bar'></span>");
            dll.append("<span class='icon-bar'></span>");
            dll.append("<span class='icon-bar'></span>");
            dll.append("</button>");
            // The logo comes straight from the unit property, with no default image. An empty
            // company name is replaced by the fixed platform label.
            dll.append("<a class='navbar-brand' href='#'><label class='headlogo'><img src='").append(logoimg).append("'/>")
                    .append("".equals(cp) ? "示例平台" : cp).append("</label></a>");
            dll.append("</div>");

            dll.append("<div class='collapse navbar-collapse' id='bs-example-navbar-collapse-1'>");
            dll.append("<ul class='nav navbar-nav'>");
            // The admin account gets the OA link, navigation dropdown, quick-report link and
            // breadcrumb only when base.adminCanNav() allows it. Every other user always gets
            // them.
            if (!user.getName().equals(myString.adminUserName()) || base.adminCanNav()) {
                // An empty OAstyle or the value "display" (in any case) shows the OA link, so
                // hiding it takes any other value.
                if (OAstyle.isEmpty() || OAstyle.equalsIgnoreCase("display")) {
                    dll.append("<li class='active'><a href='search.html' title='协同办公'>OA</a></li>");
                }
                //导航
                dll.append("<li class='dropdown'>");
                dll.append("<a class='dropdown-toggle' data-toggle='dropdown' aria-haspopup='true' aria-expanded='false'>导航<span class='caret'></span></a>");
                dll.append("<ul class='dropdown-menu animated1 zoomOut'>");
                dll.append("<li><a href='#' onclick=\"getNavBar(null,'BookMarks','收藏');\"><img src='files/icon/triknot2.png' class='menuimg'/>收藏</a></li>");
                dll.append("<li role='separator' class='divider'></li>");
                // Entry with a null id opens the home navigation. The directory tree from
                // getGETNavMenu is appended right after it, inside the same dropdown.
                dll.append("<li><a href='#' onclick=\"getNavBar(null,'Nav','首页');\"")
                        .append("'><img src='files/icon/triknot1.png' class='menuimg'/>首页</a></li>");
                //建立二级目录
                dll.append(this.getGETNavMenu(base, user));
                dll.append("</ul>");
                dll.append("</li>");
                // Only the exact strings "true" or "1" enable the quick-report link.
                if (easyview.equals("true") || easyview.equals("1")) {
                    dll.append("<li><a href='easyview.html' target='_blank'>快捷报表</a></li>");
                }
                dll.append("<li><ol class='breadcrumb mynavpath'></ol></li>");
            }

            dll.append("</ul>");
            dll.append("<ul class='nav navbar-nav navbar-right'>");
            dll.append("<li role='presentation' class='dropdown'>");
            dll.append("<a class='dropdown-toggle' data-toggle='dropdown' href='#' role='button' aria-haspopup='true' aria-expanded='false'>");
            dll.append("<i class='glyphicon glyphicon-user'></i> ");
            // With no nickname the bar shows just the login name; otherwise it shows
            // "nickname（name）".
            if (user.getNickname().isEmpty()) {
                dll.append(user.getName());
            } else {
                dll.append(user.getNickname()).append("（").append(user.getName()).append("）");
            }
            dll.append("【").append(unit == null ? "未登录" : unit).append("】<span class='caret'></span>");
            dll.append(" </a>");
            dll.append(" <ul class='dropdown-menu animated1 zoomOut'>");
            // This link needs all four checks at once: developer, the admin user name,
            // administrator rights, and the system-level SysDao.isSysSupDevelop() flag.
            if (user.isDeveloper(base) && myString.adminUserName().equals(user.getName()) && user.isAdministrator(base) && SysDao.isSysSupDevelop()) {//开发管理员
                dll.append("<li><a href='assist/myvarsED.html' target='_blank'><i class='glyphicon glyphicon-euro'></i> 信息交流</a></li>");
            }
            if (user.isDeveloper(base) && SysDao.isSysDevelop()) {
                dll.append("<li><a href='assist/makevars.html' target='_blank'><i class='glyphicon glyphicon-magnet'></i> 设计参量</a></li>");
            }
            // Both configuration links need the admin user name and administrator rights together;
            // the name alone is not enough.
            if (myString.adminUserName().equals(user.getName()) && user.isAdministrator(base)) {
                dll.append("<li><a href='assist/managevar.html' target='_blank'><i class='glyphicon glyphicon-share'></i> 系统参量</a></li>");
                dll.append("<li><a href='assist/editUInfo.html' target='_blank'><i class='glyphicon glyphicon-check'></i> 平台配置</a></li>");
            }
            // When the page passes model=subnav the change-password entry is left out. The
            // showeditinfo function is still defined in the script below.
            if (model == null || !model.equals("subnav")) {
                dll.append("<li><a href='#' onclick='showeditinfo();'><i class='glyphicon glyphicon-edit'></i> 修改密码</a></li>");
            }
            dll.append("<li><a href='logout'><i class='glyphicon glyphicon-log-out'></i> 注销</a></li>");
            dll.append("</ul> </li>");
            dll.append("</ul>");
            dll.append("</div>");
            dll.append("</div>");
            dll.append("</nav>");
            dll.append("<script type='text/javascript'>");
            dll.append("function initInfo(){$(document).attr('title','").append(cp).append("');");
            // When the stored password equals the value myMD5.getpassword derives from the user's
            // id and name, initInfo reveals the warning element and opens the change-password
            // dialog at once.
            if (myMD5.getpassword(user.getId(), user.getName()).equals(user.getPassword())) {
                dll.append("$('.warninginfo').removeClass('nodisplay');showeditinfo();");
            }
            dll.append("}").append("function showeditinfo(){resetEditInfo();$('#myModalEditInfo').modal('show');}");
            // Defines the JavaScript arrays n and m. editinfo passes the old password through cfm
            // with n and the new one with m, so both must be emitted in this same script.
            dll.append(getConfusionStrs(request, "n"));
            dll.append(getConfusionStrs(request, "m"));
            dll.append("function editinfo()")
                    .append("{oldpwd=$('#oldpwd').val();")
                    .append("newpwd =$('#newpwd').val();  ")
                    .append("newpwdConfirm =$('#newpwdConfirm').val();")
                    .append("if(newpwd!==newpwdConfirm){BootstrapDialog.show({draggable: true,title:'提示',message:'确认密码不同！'});return;}");
            // Turning jQuery ajax to synchronous makes the post finish before the modal is hidden.
            // The setting is then restored to asynchronous for later calls.
            dll.append("$.ajaxSettings.async = false;")
                    .append("$.post('editInfo',{type:0,oldpwd:cfm(oldpwd,n),newpwd:cfm(newpwd,m)},function(result){")
                    .append("if(result!=='ok'){   BootstrapDialog.show({draggable: true,title:\"提示\",message:result});}")
                    .append("else{BootstrapDialog.show({draggable: true,title:\"提示\",message:\"成功！\"});  }});")
                    .append("$.ajaxSettings.async = true;")
                    .append(" $('#myModalEditInfo').modal('hide'); }")
                    .append("function resetEditInfo(){$('#oldpwd').val('');$('#newpwd').val('');  $('#newpwdConfirm').val('');}");
            dll.append("</script>");
        } catch (Exception e) {
        }
        return dll.toString();
    }

    //人群淹没式的预制加密数据
    private String getConfusionStrs(HttpServletRequest request, String key) {
        StringBuilder html = new StringBuilder("");
        // The length argument lies in [20, 50). getRandStr turns that into 20 to 50 characters.
        String s1 = this.getRandStr(20 + RANDOM.nextDouble() * 30);
        String s2 = this.getRandStr(20 + RANDOM.nextDouble() * 30);
        String s3 = this.getRandStr(20 + RANDOM.nextDouble() * 30);
        String s4 = this.getRandStr(20 + RANDOM.nextDouble() * 30);
        String s5 = this.getRandStr(20 + RANDOM.nextDouble() * 30);
        // getSession() creates a session if none exists. On the online path one already holds the
        // user.
        HttpSession session = request.getSession();
        session.setAttribute(key + "1", s1);
        session.setAttribute(key + "2", s2);
        session.setAttribute(key + "3", s3);
        session.setAttribute(key + "4", s4);
        session.setAttribute(key + "5", s5);
        html.append("var ").append(key).append("=[];");
        html.append(key).append(".push('").append(s1).append("');");
        html.append(key).append(".push('").append(s2).append("');");
        html.append(key).append(".push('").append(s3).append("');");
        html.append(key).append(".push('").append(s4).append("');");
        html.append(key).append(".push('").append(s5).append("');");
        return html.toString();
    }

    // Appends one character per loop pass while i < len, so a fractional length rounds up. For
    // example, len 20.3 gives passes 0 to 20, which is 21 characters. Each character is picked
    // uniformly by position in the pool, so characters listed more than once come up more often.
    private String getRandStr(double len) {
        String s = "1234567890abcdefghijklmnopqrstuvwxyzhijklmnopqrstuvw1234567890ABCDEFGHIJKLMNOPEFGHIJKLMNOPQRSTUVWXYZ";
        s = s + "!@#$%^&*-=[];,./_:<>?0";
        StringBuilder str = new StringBuilder("");
        for (int i = 0; i < len; i++) {
            int loc = RANDOM.nextInt(s.length());
            str.append(s.substring(loc, loc + 1));
        }
        return str.toString();
    }

    // Builds the signed-out bar. base may be null here, as when there is no session or the online
    // path failed, so every use of it is guarded.
    public String getLoginBar(JdbcBase base, String unit) {
        String cp = base != null ? base.getUnitPropInfo("company") : "";//单位名称
        String logoimg = base != null ? base.getUnitPropInfo("logo") : "";//单位图标
        try {
            // An empty or missing unit company name falls back to the system "title" property.
            // Errors from SysDao are ignored and keep the unit values.
            if (cp == null || cp.equals("")) {
                cp = SysDao.getSysPropInfo("title");
            }
            if (logoimg == null || logoimg.equals("")) {
                logoimg = SysDao.getSysPropInfo("logoimg");
            }
        } catch (Exception ex) {
        }

        StringBuilder html = new StringBuilder("");
        StringBuilder dll = new StringBuilder("");
        dll.append("<script type='text/javascript'>");
        dll.append("function initInfo(){$(document).attr('title','").append(cp).append("');}");
        dll.append("</script>");
        html.append("<nav class='navbar navbar-fixed-top my-navbar' role='navigation'>");
        html.append("<div class='container-fluid'>");
        // 导航按钮
        html.append("<div class='navbar-header'>");
        html.append("<button type='button' class='navbar-toggle collapsed' data-toggle='collapse' data-target='#bs-example-navbar-collapse-1' aria-expanded='false'>");
        html.append("<span class='sr-only'>Toggle navigation</span>");
        html.append("<span class='icon-bar'></span>");
        html.append("<span class='icon-bar'></span>");
        html.append("<span class='icon-bar'></span>");
        html.append("</button>");

        // Falls back to img/ff3.png when neither the unit nor the system gave a logo.
        html.append("<a class='navbar-brand' href='#'><label class='headlogo'><img src='").append(logoimg == null || logoimg.equals("") ? "img/ff3.png" : logoimg).append("'/>")
                .append("".equals(cp) ? "示例平台" : cp).append("</label></a>");
        html.append("</div>");

        html.append("<div class='collapse navbar-collapse' id='bs-example-navbar-collapse-1'>");
        html.append("<ul class='nav navbar-nav navbar-right'>");
        html.append("<li role='presentation' class='dropdown'>");

        html.append("<a class='dropdown-toggle' data-toggle='dropdown' href='#' role='button' aria-haspopup='true' aria-expanded='false'>");
        html.append("<img class='loginlogo' src='img/wave.gif'/>&nbsp;<span class='caret'></span>");

        html.append(" </a>");
        html.append("<ul class='dropdown-menu animated1 zoomOut'>");

        // The login link carries the unit from base when one exists, unencoded. Otherwise it uses
        // the request's unit parameter, URL-encoded, and with neither it has no query string. For
        // example, unit "a b" with no base gives login.html?unit=a+b.
        html.append("<li><a href='login.html").append(base != null ? "?unit=" + base.getUnit() : unit != null ? "?unit=" + encodeParam(unit) : "").append("' target='_blank'>")
                .append("<i class='glyphicon glyphicon-user'></i> ").append("登陆").append("</a></li>");
        html.append("<li role='separator' class='divider'></li>");
        html.append("<li><a href='https://www.firefox.com.cn/' target='_blank'><i class='glyphicon glyphicon-download'></i> 下载火狐浏览器</a></li>");
        html.append("</ul></li>");
        html.append("</ul>");

        html.append("</div>");
        html.append("</div>");
        html.append("</nav>");
        // The initInfo script is appended after the closing nav, so it follows the bar markup.
        html.append(dll);
        return html.toString();
    }

    // 请求参数写入链接前先做URL编码
    private String encodeParam(String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so the empty-string fallback is
            // not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return "";
        }
    }

    // Lists the top-level "目录" nodes the user may see, each with its nested submenu. A node is
    // top-level when its parent id is null, empty, or not the id of any node in the list. For
    // example, A with no parent, B under A, and C under an absent X give A and C at the top, with
    // B inside A. Any exception ends the loop and returns the items built so far.
    private String getGETNavMenu(JdbcBase base, User user) {
        StringBuilder html = new StringBuilder("");
        try {
            List<GETabletree> dllist = GETabletreeDao.getAllbyType(base, "目录");
            if (dllist != null) {
                Map idmap = new HashMap();
                // Maps each node id to its node, so parent lookups against the loaded list are
                // constant-time.
                dllist.forEach(dl1 -> idmap.put(dl1.getId(), dl1));
                for (GETabletree dl : dllist) {
                    String pid = dl.getParentid();
                    if (pid != null && !pid.equals("") && idmap.containsKey(pid)) {
                        continue;
                    }
                    // A node the user has no permission for is skipped together with its whole
                    // subtree, because its children are only reached through getSubMenu on it.
                    if (!base.getPermit(user, dl.getId())) {
                        continue;
                    }
                    // An empty icon falls back to the default folder image.
                    String icon = dl.findGETicon();

                    if (icon.equals("")) {
                        icon = "files/icon/folder8.png";
                    }
                    icon = "<img src='" + icon + "' class='menuimg'/>";
                    String submenu = this.getSubMenu(dllist, dl.getId(), base, user);
                    // A node with no visible children becomes a plain item. Otherwise it becomes a
                    // dropdown-submenu wrapping the child items, and it stays clickable for its
                    // own navigation.
                    if (submenu.equals("")) {
                        html.append("<li><a href='#' onclick=\"getNavBar('").append(dl.getId()).append("','Nav','")
                                .append(dl.getName()).append("');\">").append(icon).append(dl.getName()).append("</a></li>");
                    } else {
                        html.append("<li class='dropdown-submenu'><a href='#' onclick=\"getNavBar('").append(dl.getId()).append("','Nav','")
                                .append(dl.getName()).append("');\">").append(icon).append(dl.getName()).append("</a><ul class='dropdown-menu'>")
                                .append(submenu).append("</ul></li>");
                    }
                }
            }
        } catch (Exception et) {
        }
        return html.toString();
    }

    // Returns the visible children of id, each with its own children, by scanning the whole list
    // at every level. n nodes therefore cost on the order of n² comparisons. An empty result tells
    // the caller to render a plain item.
    private String getSubMenu(List<GETabletree> dllist, String id, JdbcBase base, User user) {
        StringBuilder html = new StringBuilder("");
        for (GETabletree dl : dllist) {
            // Calling equals on id means a child whose parent id is null simply fails the match.
            if (id.equals(dl.getParentid())) {
                if (!base.getPermit(user, dl.getId())) {
                    continue;
                }
                // A failure on one child drops only that child and its subtree; its siblings are
                // still rendered.
                try {
                    String icon = dl.findGETicon();
                    if (icon.equals("")) {
                        icon = "files/icon/folder8.png";
                    }
                    icon = "<img src='" + icon + "' class='menuimg'/>";
                    String submenu = this.getSubMenu(dllist, dl.getId(), base, user);
                    if (submenu.equals("")) {
                        html.append("<li><a href='#' onclick=\"getNavBar('").append(dl.getId()).append("','Nav','")
                                .append(dl.getName()).append("');\">").append(icon).append(dl.getName()).append("</a></li>");
                    } else {
                        html.append("<li class='dropdown-submenu'><a href='#' onclick=\"getNavBar('").append(dl.getId()).append("','Nav','")
                                .append(dl.getName()).append("');\">").append(icon).append(dl.getName()).append("</a><ul class='dropdown-menu'>")
                                .append(submenu).append("</ul></li>");
                    }
                } catch (Exception ex) {
                }
            }
        }
        return html.toString();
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
        // GET and POST both produce the same bar.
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
