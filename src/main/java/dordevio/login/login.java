/*
 * Serves the /login endpoint for GET and POST. Each request gets one answer: a login page, a JSON
 * of remembered credentials, a redirect script, or "ok" or an error text after a login attempt.
 * processRequest drives everything: it reads the session's "user" and "base" (a JdbcBase for the
 * chosen unit), then either builds a page through outLoginPage or checks a submitted form through
 * checkCode, UserDao and myMD5 before storing the user in the session. Failed attempts are counted
 * per username-and-IP key in the shared illegalLogins map, and each rejection throws through
 * addIllegalLogin. The page builders store captcha and confusion values in the session, and the
 * later submit depends on them.
 */
package dordevio.login;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.CountDao;
import dordevio.dao.LogDao;
import dordevio.dao.SysDao;
import dordevio.dao.UserDao;
import dordevio.db.JdbcBase;
import dordevio.oa.User;
import dordevio.tool.EncryUtil;
import dordevio.tool.InfoUtils;
import dordevio.tool.myMD5;

/**
 * 核心登录功能。
 * 初始登录页面，如果未登录跳转到登录界面，如果已登录则刷新页面文件
 * 登录成功后，下次登录时，自动使用单元登录
 * 指定单元登录，自动填充帐号密码(单元隐藏)
 */
@WebServlet(name = "login", urlPatterns = {"/login"})
public class login extends HttpServlet {

    // Maps "username-ip" keys to a "count millis" string, where millis is the time of the latest
    // failure. One servlet instance serves every request, so all clients share this map; only the
    // synchronized methods below read or change it.
    private final Map illegalLogins = new HashMap();

    // Handles one request and writes its whole answer to the response writer. Errors raised
    // inside, including every rejection thrown by addIllegalLogin, are caught at the end and
    // printed as escaped text. The client therefore receives markup, JSON, "ok" or an error
    // message.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException, Exception {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try {
            // getSession creates a session when none exists, so the attribute reads below always
            // have a session to read from.
            HttpSession session = request.getSession();
            User user = null;
            JdbcBase base = null;
            Object o = session.getAttribute("user");
            if (o != null) {
                user = (User) o;
            }
            String username = request.getParameter("username");
            String unit = request.getParameter("unit");
            String model = request.getParameter("model");
            o = session.getAttribute("base");
            if (o != null) {
                base = (JdbcBase) o;
            }
            //安全加强
            String userip = LogDao.getUserIp(request);
            // The key joins the submitted name and the client IP with a dash; with no username
            // parameter the name part is the text "null".
            String userkey = username + "-" + userip;
            // Runs before every other branch, including the cookie query, so a key with more than
            // 50 recorded failures gets only the refusal message.
            checkIllegalLogin(userkey);
            //获取成功cookie登录,不监测
            if (model != null && model.equals("getlogincookie")) {
                // Answers with the remembered unit and credentials as JSON and leaves the session
                // user untouched.
                out.print(getLoginCookie(base, request));
                return;
            }
            //检查是否是切换帐号登陆,是则直接跳转
            boolean newbase = false;
            // newbase marks a logged-in session asking for a different unit than its current base,
            // that is, an account switch.
            if (unit != null && !unit.equals("") && user != null && base != null && !unit.equals(base.getUnit())) {
                newbase = true;
            }
            // A new JdbcBase is made whenever the requested unit differs from the session's, or
            // the session has none. It is not written into the session here; only the success path
            // below stores it under "base".
            if (unit != null && !unit.equals("") && (base == null || !unit.equals(base.getUnit()))) {
                base = new JdbcBase(unit, userip);
                // A switch request that carries only the unit gets the login page for the new
                // unit, with no login checks.
                if (username == null && newbase) {
                    outLoginPage(base, request, response);
                    return;
                }
            }
            if (base != null) {
                // Set on every request because the base may have been made just above or restored
                // from the session.
                base.setServletContext(getServletContext());
            }
            // Logged in means a session base, a user with a non-empty name, and no pending switch.
            if (base != null && user != null && !"".equals(user.getName()) && !newbase) {//已登陆
                if (username != null && !username.equals("")) {//重新登陆，直接跳转
                    // A form submit from an already logged-in session is answered with "ok"
                    // without checking the password again.
                    out.print("ok");
                } else {
                    // A plain refresh gets a script whose login() sends the browser to the page
                    // chosen by getLoginSubpage.
                    out.print(getLoginOk(base, request)); //刷新页面
                }
            } else {//未登录，输出登录页面
                // With no username there is nothing to check, and with no base there is no unit to
                // look the user up in.
                if (username == null || base == null) {//只有单元名，账号密码全空
                    outLoginPage(base, request, response);
                    return;
                }
                String password = request.getParameter("password");
                String vcode = request.getParameter("vcode");
                // A missing or non-numeric remember parameter makes parseInt throw, which ends the
                // request with the error text; 1 means keep the password cookie.
                int remember = Integer.parseInt(request.getParameter("remember"));
                //判断验证码
                if (isNeedVerifyCode(base)) {
                    // checkCode blanks the stored captcha as it reads it, so each captcha serves
                    // one try. refreshCaptcha then stores a new random value before the failure is
                    // thrown.
                    String check = checkCode(session, vcode);
                    if (!check.equals("OK")) {
                        refreshCaptcha(request);
                        // addIllegalLogin counts the failure and always throws, so every rejection
                        // in this block ends processing at that call. The same holds for each
                        // addIllegalLogin call below.
                        addIllegalLogin(userkey, check);//检查验证码
                    }
                }
                // clearConfusion gets the key "n", the prefix under which getConfusionStrs stored
                // five random strings for the served page; the password uses "m" the same way.
                username = InfoUtils.clearConfusion(request, username, "n");
                User usr = UserDao.find(base, username);
                // Because addIllegalLogin throws, usr is non-null everywhere past this chain.
                if (usr == null) {
                    addIllegalLogin(userkey, "账户有异常!");
                } else if (!usr.isGuest() && CountDao.OnlineUsers(base).getCounts() > base.getOnlinenumLimit()) {
                    addIllegalLogin(userkey, "系统拥堵，请稍后再试!");
                } else if (CountDao.OnlineUsers(base).getCounts() > (base.getOnlinenumLimit() + 10)) {
                    addIllegalLogin(userkey, "系统繁忙，请联系管理员，或稍后再登录!");
                }
                // The failure log line below reads this IP back through getLoginIP.
                usr.setLoginIP(userip);
                // When adminNoWeb is set for the unit, only users whose isInternalIp is true get
                // past this check.
                if (base.adminNoWeb() && !usr.isInternalIp()) {
                    addIllegalLogin(userkey, "登陆被禁止！");
                }
                //判断用户输错次数
                String res = usr.checkUserErrLogin(base, request);//检查是否可登录，有没有输错超限的
                // A non-empty result is the refusal message and is counted like any other failure.
                if (!res.equals("")) {
                    addIllegalLogin(userkey, res);
                }
                password = InfoUtils.clearConfusion(request, password, "m");
                if (usr.getName().equals(password) && !usr.getWxopenid().isEmpty()) {//微信用户，且是输入的姓名，不接受其登录
                    addIllegalLogin(userkey, "请使用微信扫码登陆！");
                }
                // checkpassword receives the user id along with the typed and stored passwords;
                // only a match leads to the success branch.
                if (myMD5.checkpassword(usr.getId(), password, usr.getPassword())) {
                    LogDao.initUserCookieID(request, response);
                    //检查账号是否异常
                    res = usr.checkUserOK(base, request);
                    if (!res.equals("")) {
                        addIllegalLogin(userkey, res);
                    }
                    // The unit cookie lets outLoginPage and getLoginCookie find the unit later
                    // when the request names none. 60*60*24*7 gives 604800 seconds.
                    Cookie c3 = new Cookie("unit", unit);
                    c3.setMaxAge(60 * 60 * 24 * 7);// 7 天
                    response.addCookie(c3);
                    // The unit is part of the cookie name, e.g. unit "A" gives "Ausername". The
                    // name is URL-encoded, and the readers decode names with URLDecoder before
                    // comparing.
                    Cookie c1 = new Cookie(URLEncoder.encode(unit + "username", "utf-8"), username);
                    c1.setMaxAge(60 * 60 * 24 * 7);// 7 天，以秒计
                    response.addCookie(c1);
                    if (remember == 1) {
                        // The stored value is EncryUtil.encrypt of the password; outLoginPage
                        // decrypts it and isValidRemembered checks it.
                        Cookie c2 = new Cookie(URLEncoder.encode(unit + "password", "utf-8"), EncryUtil.encrypt(password));
                        c2.setMaxAge(60 * 60 * 24 * 7);// 7天
                        response.addCookie(c2);
                    } else {
                        // Overwrites any earlier remembered password with an empty value, which
                        // the readers treat as not remembered.
                        Cookie c2 = new Cookie(URLEncoder.encode(unit + "password", "utf-8"), "");
                        response.addCookie(c2);
                    }
                    // The per-user error count is cleared only here, on success; the
                    // wrong-password branch adds to it.
                    usr.clearErrloginCnt();
                    UserDao.updatelogininfo(base, usr, request); //更新登陆信息
                    // getLoginSubpage reads the user back from base, so base must hold it before
                    // any page target is computed.
                    base.setUser(usr);
                    try {
                        // A failure here is only logged and is not treated as a failed login.
                        usr.refreshSysVars(base); //刷新系统变量
                    } catch (Exception ex) {
                        LogDao.add(base, "系统变量有异常【" + ex.toString() + "】", "login");
                    }
                    LogDao.add(base, "登陆成功", "login");
                    // changeSessionId gives the session a new id and keeps its attributes, so the
                    // id used before login is not the one that carries the logged-in user.
                    request.changeSessionId();
                    session.setAttribute("user", usr);
                    session.setAttribute("base", base);
                    // Clears the failure record for this username-ip key, so earlier failures no
                    // longer count toward the limit.
                    removeIllegalLogin(userkey);//登陆成功后删除非法登陆检查
                    out.print("ok");
                } else {
                    // Wrong password: the user's own error count grows, the attempt is logged with
                    // name and IP, then the key's count grows and the call throws.
                    usr.addErrloginCnt(base, request);
                    LogDao.add(base, "【" + username + "】【" + usr.getLoginIP() + "】登陆失败,密码错误", "login");
                    addIllegalLogin(userkey, "登陆失败,密码错误!");//非法登陆检查
                }
            }
        } catch (Exception ex) {
            // parseErrInfo shapes the exception text, and escapeHtml keeps it from being read as
            // markup by the page that shows it.
            out.print(escapeHtml(InfoUtils.parseErrInfo(ex.toString())));
        }
    }

    // Throws with the key in the message when isIllegalLogin reports the key as over the limit;
    // otherwise returns quietly.
    void checkIllegalLogin(String userkey) throws Exception {
        if (isIllegalLogin(userkey)) {
            throw new Exception("非授权用户禁止频繁试探性登陆！" + userkey);
        }
    }

    // Returns true only when the key has more than 50 recorded failures and the latest one is
    // within 7 days. A record older than 7 days (604800000 ms, which fits in int) is dropped and
    // false returned. Example: a key stored as "51 t", with t one hour ago, is blocked; "50 t" is
    // not.
    synchronized boolean isIllegalLogin(String key) {
        long curtime = System.currentTimeMillis();
        if (illegalLogins.containsKey(key)) {
            // s[0] is the count and s[1] the time of the latest failure.
            String[] s = illegalLogins.get(key).toString().split(" ");//cnt time
            long thattime = Long.parseLong(s[1]);
            if ((curtime - thattime) > 1000 * 60 * 60 * 24 * 7) {//7天后，不再管
                removeIllegalLogin(key);
                return false;
            }
            int cnt = Integer.parseInt(s[0]);
            if (cnt > 50) {
                return true;
            }
        }
        return false;
    }

    // Adds one to the key's count and stamps the current time, so the 7-day window restarts with
    // each failure; e.g. "3 t0" becomes "4 now", and an unknown key starts at "1 now". It always
    // throws errmsg afterwards, so callers use it as the single exit for a rejected attempt.
    synchronized void addIllegalLogin(String key, String errmsg) throws Exception {
        long curtime = System.currentTimeMillis();
        // removeIf over values() removes the matching entries from the map itself, pruning every
        // record whose latest failure is more than 7 days old.
        illegalLogins.values().removeIf(v -> (curtime - Long.parseLong(v.toString().split(" ")[1])) > 1000 * 60 * 60 * 24 * 7);//7天后，不再管
        if (illegalLogins.containsKey(key)) {
            String[] s = illegalLogins.get(key).toString().split(" ");//cnt time
            int cnt = Integer.parseInt(s[0]);
            cnt++;
            illegalLogins.put(key, cnt + " " + curtime);
        } else {
            illegalLogins.put(key, "1 " + curtime);
        }
        throw new Exception(errmsg);
    }

    // Also called from isIllegalLogin; synchronized methods on the same instance are reentrant, so
    // that nested call does not block.
    synchronized void removeIllegalLogin(String key) {
        illegalLogins.remove(key);
    }

    // The target URL is JS-escaped because it sits inside a single-quoted string in the script.
    String getLoginOk(JdbcBase base, HttpServletRequest request) throws Exception {
        StringBuilder html = new StringBuilder("");
        html.append("<script>");
        html.append("function login(){window.location.href='").append(escapeJs(getLoginSubpage(base, request))).append("';}");
        html.append("</script>");
        return html.toString();
    }

    // checkCode compares against this attribute, so a new value from SysDao.getUUID12 means the
    // value from the last try can no longer match.
    void refreshCaptcha(HttpServletRequest request) {
        request.getSession().setAttribute("usercaptcha", SysDao.getUUID12(""));
    }

    // With no base the target is index.html. With one, a non-empty unit loginsubpage is used
    // unless the request has a default parameter or base's user is administrator or developer.
    // Otherwise the target is "index.html?unit=" plus the unit, e.g. unit "A" gives
    // "index.html?unit=A".
    String getLoginSubpage(JdbcBase base, HttpServletRequest request) throws Exception {
        if (base == null) {
            return "index.html";
        }
        String def = request.getParameter("default");
        String loginsubpage = base.getLoginSubpage();
        User usr = base.getUser();
        if (def == null && loginsubpage != null && !loginsubpage.equals("")
                && !(usr.isAdministrator(base) || usr.isDeveloper(base))) {
            return loginsubpage;
        } else {
            return "index.html?unit=" + base.getUnit();
        }
    }

    /**
     * 检查是否有缓存的账户密码，帮你自动填充
     */
    void outLoginPage(JdbcBase base, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException, Exception {
        // Uses the same response writer as processRequest, so this output joins the same response.
        PrintWriter out = response.getWriter();
        try {
            String mode = request.getParameter("mode");
            // An empty unit here lets the unit cookie fill it in the loop below.
            String unit = base != null ? base.getUnit() : "";
            String username = "";
            String password = "";
            boolean remember = false;
            Cookie[] cookies = request.getCookies();//这样便可以获取一个cookie数组
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    // Only the first unit cookie is taken, since unit is non-empty afterwards. If
                    // there is no base yet, a JdbcBase is made for that unit and stored in the
                    // session so later requests reuse it.
                    if (unit.equals("") && "unit".equals(cookie.getName())) {
                        unit = cookie.getValue();
                        if (base == null) {
                            base = new JdbcBase(unit, LogDao.getUserIp(request));
                            HttpSession session = request.getSession();
                            if (session != null) {
                                session.setAttribute("base", base);
                            }
                        }
                    }
                    // Names are decoded before comparing because processRequest wrote them
                    // URL-encoded; the match uses the unit known at that point in the loop.
                    if ((unit + "username").equals(URLDecoder.decode(cookie.getName(), "utf-8"))) {
                        username = cookie.getValue();
                    }
                    if ((unit + "password").equals(URLDecoder.decode(cookie.getName(), "utf-8"))) {
                        password = cookie.getValue();
                        if (password != null) {
                            // The stored value is EncryUtil-encrypted, and decrypting here puts
                            // the plain password into the form field.
                            password = EncryUtil.decrypt(password);
                        }
                    }
                }
            }
            // remember is true only when unit, username and password are all non-empty. It checks
            // the box and suppresses the captcha in the page builders.
            if (!"".equals(username) && username != null && !"".equals(password) && password != null && !"".equals(unit) && unit != null) {
                remember = true;
            }
            String def = request.getParameter("default");
            // A unit defaultmainpage replaces the login form with a redirect script unless the
            // request has a default parameter.
            if (base != null && def == null) {
                String defaultmainpage = base.getDefaultmainpage();
                if (defaultmainpage != null && !defaultmainpage.equals("")) {
                    StringBuilder html = new StringBuilder("");
                    html.append("<script>");
                    html.append("window.location.href='").append(defaultmainpage).append("';");
                    html.append("</script>");
                    out.print(html.toString());
                    return;
                }
            }
            // The unit's loginstyle wins when non-empty; otherwise the system-wide value is used.
            String loginstyle = SysDao.getSysPropInfo("loginstyle");
            if(base != null){
                String baseloginstyle = base.getUnitPropInfo("loginstyle");
                loginstyle = baseloginstyle.isEmpty() ? loginstyle : baseloginstyle;
            }
            // "generous" and "大方" select one builder, "deepblue" and "庄重" another; any other value
            // gets the classic page.
            switch (loginstyle) {
                case "generous" -> out.print(getGenerousLoginPage(base, request, mode, unit, username, password, remember));
                case "大方" -> out.print(getGenerousLoginPage(base, request, mode, unit, username, password, remember));
                case "deepblue" -> out.print(getDeepBlueLoginPage(base, request, mode, unit, username, password, remember));
                case "庄重" -> out.print(getDeepBlueLoginPage(base, request, mode, unit, username, password, remember));
                default -> out.print(getClassicLoginPage(base, request, mode, unit, username, password, remember));
            }
        } catch (Exception ex) {
            // Wraps and rethrows, so processRequest prints the message.
            throw new Exception(ex);
        }
    }

    // With no base a captcha is always required; otherwise only the unit vcode values "nov" and
    // "false" turn it off.
    private boolean isNeedVerifyCode(JdbcBase base) {
        if (base == null) {
            return true;
        }
        String vc = base.getUnitPropInfo("vcode");
        return !(vc.equals("nov") || vc.equals("false"));
    }

    // Builds the classic form. The system logo and title are the defaults, the logo falling back
    // to img/yflogo.png, and each is replaced by a non-empty unit value. The css, background,
    // button style and navjavascript come only from the unit. Any exception inside becomes a
    // 【检查登录配置】 message returned as the page text.
    private String getClassicLoginPage(JdbcBase base, HttpServletRequest request, String mode, String unit, String username, String password, boolean remember) throws Exception {
        try {
            String loginimg = SysDao.getSysPropInfo("logo");
            loginimg = loginimg.equals("") ? "img/yflogo.png" : loginimg;
            String logintitle = SysDao.getSysPropInfo("title");
            String loginbackground = "";
            String logincss = "";
            String loginbtnstyle = "";
            String navjavascript = "";
            if (base != null) {
                String img = base.getUnitPropInfo("loginimg");
                loginimg = !img.equals("") ? img : loginimg;
                String title = base.getUnitPropInfo("logintitle");
                logintitle = !title.equals("") ? title : logintitle;
                loginbackground = base.getUnitPropInfo("loginbackground");
                logincss = base.getUnitPropInfo("logincss");
                loginbtnstyle = base.getUnitPropInfo("loginbtnstyle");
                navjavascript = base.getConfigItem("navjavascript");
            }
            StringBuilder html = new StringBuilder("");
            html.append("<style>").append(logincss).append("</style>");
            if (loginbackground.isEmpty()) {
                html.append("<div class='loginbg'></div><div>");
            } else {
                html.append("<div class='loginbg fadein' style='background-image:url(").append(loginbackground).append(");'></div><div>");
            }
            html.append("<div class='form-signin'><label class='form-signin-heading' style='font-size:30px;'>").append(logintitle).append("</label>&nbsp;");
            html.append("<img src='").append(loginimg).append("' class='pull-right' style='margin-right:10px;'>");
            // The unit field gets the nodisplay class when the unit is already known, leaving only
            // name and password visible.
            html.append("<input type='text' id='unit' class='form-control ").append((unit != null && !unit.isEmpty() ? "nodisplay" : "") + "'");
            html.append(" placeholder='单元...' required='required' value='").append(escapeHtml(unit != null ? unit : ""));
            html.append("' /><input type='text' id='username' class='form-control' placeholder='用户名' required='required' value='").append(escapeHtml(username));
            html.append("' /><input type='password' id='password' class='form-control' placeholder='密码' required='required' value='");
            html.append(escapeHtml(password)).append("' /><div class='checkbox'><label><input id='remember' type='checkbox' ");
            html.append(remember ? "checked='checked'" : "").append("/> 记住密码</label>");
            // The wxlogin link appears only when the unit has a wxappid; it is given the same
            // post-login target as the submit button.
            if (base != null && !base.getUnitPropInfo("wxappid").isEmpty()) {
                html.append("<a onclick=\"wxlogin('").append(escapeJs(getLoginSubpage(base, request))).append("');\" title='微信扫码登录' class='wxlogo'></a>");
            }
            //如果是自主读取的密码，就没有必要输入验证码了
            if (isNeedVerifyCode(base) && !remember) {
                html.append("&nbsp;<input type='text' id='myvcode' style='width:80px;height:32px;display:inline;' class='form-control' placeholder='验证码' required='required' />");
                html.append("&nbsp;<img id='captcha' src='captcha' onclick=\"this.src='captcha?'+Math.random()\" style='margin-top:-4px;' alt='验证码'>");
            } else {
                request.getSession().setAttribute("usercaptcha", "novcode");
            }
            html.append("</div><button class='btn btn-lg btn-").append(loginbtnstyle.isEmpty() ? "primary" : loginbtnstyle).append(" btn-block' id='submit'>登 录</button>");
            if (base != null && base.isWXRegUser()) {
                html.append("<div class='wxreguser'><a onclick=\"wxreguser();\" title='微信扫码注册新用户'>注册新用户</a></div>");
            }
            html.append("</div></div>");
            //支持参数传递 d u p {单元|用户名|密码}
            html.append("<div><script>function login(){");
            // The page's login() fills the fields from the query parameters d, u and p, and also
            // hides the unit field when d is given.
            html.append("if(getQueryString('d')!==null){$('#unit').val(getQueryString('d'));$('#unit').hide();}");
            html.append("if(getQueryString('u')!==null){$('#username').val(getQueryString('u'));}");
            html.append("if(getQueryString('p')!==null){$('#password').val(getQueryString('p'));}");
            html.append("$(document).attr('title','").append(logintitle).append("');");
            html.append("};");
            // Focus moves to the username after 200 ms, and the submit button calls ulogin with
            // mode and the post-login target page.
            html.append("setTimeout( function(){try{document.getElementById('username').focus();} catch(e){}}, 200);$('#submit').click(function(){");
            html.append("ulogin('").append(escapeJs(mode)).append("','").append(escapeJs(getLoginSubpage(base, request))).append("');");
            html.append("});");
            if (!(navjavascript.equals(""))) {
                // A unit navjavascript becomes the body of doAfterLogin.
                html.append("function doAfterLogin(){").append(navjavascript).append("};");
            }
            html.append("</script></div>");
            // Five random strings for each of the keys "n" and "m" are hidden in the page and
            // stored in the session at once. processRequest passes these same keys to
            // clearConfusion on submit.
            html.append("<div style='display:none;'>").append(getConfusionStrs(request, "n")).append(getConfusionStrs(request, "m")).append("</div>");
            return html.toString();
        } catch (Exception ex) {
            return "【检查登录配置】" + ex.toString();
        }
    }

    // Takes the same inputs, defaults and error handling as getClassicLoginPage. It adds a side
    // picture from the unit loginpic, or a generouslogin placeholder div when that is empty, and
    // lays the fields out in col-lg-4 columns.
    private String getGenerousLoginPage(JdbcBase base, HttpServletRequest request, String mode, String unit, String username, String password, boolean remember) throws Exception {
        try {
            String loginimg = SysDao.getSysPropInfo("logo");
            loginimg = loginimg.equals("") ? "img/yflogo.png" : loginimg;
            String logintitle = SysDao.getSysPropInfo("title");
            String loginbackground = "";
            String loginpic = "";
            String logincss = "";
            String loginbtnstyle = "";
            String navjavascript = "";
            if (base != null) {
                String img = base.getUnitPropInfo("loginimg");
                loginimg = !img.equals("") ? img : loginimg;
                String title = base.getUnitPropInfo("logintitle");
                logintitle = !title.equals("") ? title : logintitle;
                loginbackground = base.getUnitPropInfo("loginbackground");
                loginpic = base.getUnitPropInfo("loginpic");
                logincss = base.getUnitPropInfo("logincss");
                loginbtnstyle = base.getUnitPropInfo("loginbtnstyle");
                navjavascript = base.getConfigItem("navjavascript");
            }
            StringBuilder html = new StringBuilder("");
            html.append("<style>").append(logincss).append("</style>");
            if (loginbackground.isEmpty()) {
                html.append("<div class=''>");
            } else {
                html.append("<div class='fadein loginbg ' style='background-image:url(").append(loginbackground).append(");'></div><div>");
            }
            html.append("<div class='form-signin myloginstyle'>");
            html.append("<img src='").append(loginimg).append("' class='pull-left' style='margin-left:10px;'>");
            html.append("<label class='pull-right' style='margin-right:60px;font-size:25px;'>").append(logintitle).append("</label>&nbsp;");
            if (loginpic.isEmpty()) {
                html.append("<div class='generouslogin'></div>");
            } else {
                html.append("<div><img src='").append(loginpic).append("' class='myloginpic' /></div>");
            }
            html.append("<div class='row'>");
            // Here the nodisplay class sits on the column div, so the whole column hides when the
            // unit is known.
            html.append("<div class='col-lg-4 ").append((unit != null && !unit.isEmpty() ? "nodisplay" : "") + "'");
            html.append("><input type='text' id='unit' class='form-control' placeholder='单元...' required='required' value='").append(escapeHtml(unit != null ? unit : ""));
            html.append("' /></div>");
            html.append("<div class='col-lg-4'><input type='text' id='username' class='form-control' placeholder='用户名' required='required' value='").append(escapeHtml(username));
            html.append("' /></div>");
            html.append("<div class='col-lg-4'><input type='password' id='password' class='form-control' placeholder='密码' required='required' value='");
            html.append(escapeHtml(password)).append("' /></div><div class='checkbox col-lg-4'><label><input id='remember' type='checkbox' ");
            html.append(remember ? "checked='checked'" : "").append("/> 记住密码</label>");
            if (base != null && !base.getUnitPropInfo("wxappid").isEmpty()) {
                html.append("<a onclick=\"wxlogin('").append(escapeJs(getLoginSubpage(base, request))).append("');\" title='微信扫码登录' class='wxlogo'></a>");
            }
            //如果是自主读取的密码，就没有必要输入验证码了
            if (isNeedVerifyCode(base) && !remember) {
                html.append("&nbsp;<input type='text' id='myvcode' style='width:80px;height:32px;display:inline;' class='form-control' placeholder='验证码' required='required' />");
                html.append("&nbsp;<img id='captcha' src='captcha' onclick=\"this.src='captcha?'+Math.random()\" style='margin-top:-5px;' alt='验证码'>");
            } else {
                request.getSession().setAttribute("usercaptcha", "novcode");
            }
            html.append("</div></div><button class='btn btn-lg btn-").append(loginbtnstyle.isEmpty() ? "primary" : loginbtnstyle).append(" btn-block' id='submit'>登 录</button>");
            if (base != null && base.isWXRegUser()) {
                html.append("<div class='wxreguser'><a onclick=\"wxreguser();\" title='微信扫码注册新用户'>注册新用户</a></div>");
            }
            html.append("</div></div></div>");
            html.append("<div><script>function login(){");
            html.append("if(getQueryString('d')!==null){$('#unit').val(getQueryString('d'));$('#unit').hide();}");
            html.append("if(getQueryString('u')!==null){$('#username').val(getQueryString('u'));}");
            html.append("if(getQueryString('p')!==null){$('#password').val(getQueryString('p'));}");
            html.append("$(document).attr('title','").append(logintitle).append("');");
            html.append("};");
            html.append("setTimeout( function(){try{document.getElementById('username').focus();} catch(e){}}, 200);$('#submit').click(function(){");
            html.append("ulogin('").append(escapeJs(mode)).append("','").append(escapeJs(getLoginSubpage(base, request))).append("');");
            html.append("});");
            if (!(navjavascript.equals(""))) {
                html.append("function doAfterLogin(){").append(navjavascript).append("};");
            }
            html.append("</script></div>");
            // Each call replaces the session's confusion strings, so only the page served last
            // matches what clearConfusion finds.
            html.append("<div style='display:none;'>").append(getConfusionStrs(request, "n")).append(getConfusionStrs(request, "m")).append("</div>");
            return html.toString();
        } catch (Exception ex) {
            return "【检查登录配置】" + ex.toString();
        }
    }

    // Same as the classic page except for the mydeepbluestyle form class. With no unit background,
    // it also draws a yellowline bar and a mydeepbluebk wrapper.
    private String getDeepBlueLoginPage(JdbcBase base, HttpServletRequest request, String mode, String unit, String username, String password, boolean remember) throws Exception {
        try {
            String loginimg = SysDao.getSysPropInfo("logo");
            loginimg = loginimg.equals("") ? "img/yflogo.png" : loginimg;
            String logintitle = SysDao.getSysPropInfo("title");
            String loginbackground = "";
            String logincss = "";
            String loginbtnstyle = "";
            String navjavascript = "";
            if (base != null) {
                String img = base.getUnitPropInfo("loginimg");
                loginimg = !img.equals("") ? img : loginimg;
                String title = base.getUnitPropInfo("logintitle");
                logintitle = !title.equals("") ? title : logintitle;
                loginbackground = base.getUnitPropInfo("loginbackground");
                logincss = base.getUnitPropInfo("logincss");
                loginbtnstyle = base.getUnitPropInfo("loginbtnstyle");
                navjavascript = base.getConfigItem("navjavascript");
            }
            StringBuilder html = new StringBuilder("");
            html.append("<style>").append(logincss).append("</style>");
            if (loginbackground.isEmpty()) {
                html.append("<div class='yellowline'></div><div class='mydeepbluebk'>");
            } else {
                html.append("<div class='loginbg fadein' style='background-image:url(").append(loginbackground).append(");'></div><div>");
            }
            html.append("<div class='form-signin mydeepbluestyle'><label class='form-signin-heading' style='font-size:30px;'>").append(logintitle).append("</label>&nbsp;");
            html.append("<img src='").append(loginimg).append("' class='pull-right' style='margin-right:10px;'>");
            html.append("<input type='text' id='unit' class='form-control ").append((unit != null && !unit.isEmpty() ? "nodisplay" : "") + "'");
            html.append(" placeholder='单元...' required='required' value='").append(escapeHtml(unit != null ? unit : ""));
            html.append("' /><input type='text' id='username' class='form-control' placeholder='用户名' required='required' value='").append(escapeHtml(username));
            html.append("' /><input type='password' id='password' class='form-control' placeholder='密码' required='required' value='");
            html.append(escapeHtml(password)).append("' /><div class='checkbox'><label><input id='remember' type='checkbox' ");
            html.append(remember ? "checked='checked'" : "").append("/> 记住密码</label>");
            if (base != null && !base.getUnitPropInfo("wxappid").isEmpty()) {
                html.append("<a onclick=\"wxlogin('").append(escapeJs(getLoginSubpage(base, request))).append("');\" title='微信扫码登录' class='wxlogo'></a>");
            }
            //如果是自主读取的密码，就没有必要输入验证码了
            if (isNeedVerifyCode(base) && !remember) {
                html.append("&nbsp;<input type='text' id='myvcode' style='width:80px;height:32px;display:inline;' class='form-control' placeholder='验证码' required='required' />");
                html.append("&nbsp;<img id='captcha' src='captcha' onclick=\"this.src='captcha?'+Math.random()\" style='margin-top:-4px;' alt='验证码'>");
            } else {
                request.getSession().setAttribute("usercaptcha", "novcode");
            }
            html.append("</div><button class='btn btn-lg btn-").append(loginbtnstyle.isEmpty() ? "primary" : loginbtnstyle).append(" btn-block' id='submit'>登 录</button>");
            if (base != null && base.isWXRegUser()) {
                html.append("<div class='wxreguser'><a onclick=\"wxreguser();\" title='微信扫码注册新用户'>注册新用户</a></div>");
            }
            html.append("</div></div>");
            //支持参数传递 d u p {单元|用户名|密码}
            html.append("<div><script>function login(){");
            html.append("if(getQueryString('d')!==null){$('#unit').val(getQueryString('d'));$('#unit').hide();}");
            html.append("if(getQueryString('u')!==null){$('#username').val(getQueryString('u'));}");
            html.append("if(getQueryString('p')!==null){$('#password').val(getQueryString('p'));}");
            html.append("$(document).attr('title','").append(logintitle).append("');");
            html.append("};");
            html.append("setTimeout( function(){try{document.getElementById('username').focus();} catch(e){}}, 200);$('#submit').click(function(){");
            html.append("ulogin('").append(escapeJs(mode)).append("','").append(escapeJs(getLoginSubpage(base, request))).append("');");
            html.append("});");
            if (!(navjavascript.equals(""))) {
                html.append("function doAfterLogin(){").append(navjavascript).append("};");
            }
            html.append("</script></div>");
            html.append("<div style='display:none;'>").append(getConfusionStrs(request, "n")).append(getConfusionStrs(request, "m")).append("</div>");
            return html.toString();
        } catch (Exception ex) {
            return "【检查登录配置】" + ex.toString();
        }
    }

    // Returns "OK" or a message. A missing session captcha means no page has set one. The stored
    // value is blanked before comparing, so a second try against it fails unless a new page or
    // refreshCaptcha sets it again. Matching ignores case, e.g. stored "aB3x" accepts "ab3X", and
    // a stored "novcode" accepts any input, even empty.
    private String checkCode(HttpSession session, String checkcode) throws Exception {
        Object uc = session.getAttribute("usercaptcha");
        if (uc == null) {
            return "请输入验证码！";
        }
        String captcha = uc.toString();
        session.setAttribute("usercaptcha", "");
        if (captcha != null
                && ((checkcode != null && !checkcode.equals("") && checkcode.equalsIgnoreCase(captcha)) || captcha.equals("novcode"))) {
            return "OK";
        }
        return "验证码错误，请重新输入！";
    }

    // The unit comes from the parameter, then the session base, then the unit cookie. The pwd
    // field carries the cookie value as stored, the encrypted form written at login. When the unit
    // needs no captcha, or the remembered pair passes isValidRemembered, "novcode" is stored so
    // the next submit skips the captcha.
    private String getLoginCookie(JdbcBase base, HttpServletRequest request) {
        String unit = request.getParameter("unit");
        unit = unit != null ? unit : base != null ? base.getUnit() : "";
        String username = "";
        String password = "";
        boolean remember = false;
        Cookie[] cookies = request.getCookies();//这样便可以获取一个cookie数组
        try {
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    if (unit.equals("") && "unit".equals(cookie.getName())) {
                        unit = cookie.getValue();
                        if (base == null) {
                            base = new JdbcBase(unit, LogDao.getUserIp(request));
                            HttpSession session = request.getSession();
                            if (session != null) {
                                session.setAttribute("base", base);
                            }
                        }
                    }
                    if ((unit + "username").equals(URLDecoder.decode(cookie.getName(), "utf-8"))) {
                        username = cookie.getValue();
                    }
                    if ((unit + "password").equals(URLDecoder.decode(cookie.getName(), "utf-8"))) {
                        password = cookie.getValue();
                    }
                }
            }
            if (!"".equals(username) && username != null && !"".equals(password) && password != null && !"".equals(unit) && unit != null) {
                remember = true;
            }
            if (base != null) {
                if (!isNeedVerifyCode(base) || (remember && isValidRemembered(base, username, password))) {
                    request.getSession().setAttribute("usercaptcha", "novcode");
                }
            }
            // Values are JS-escaped so quotes cannot end the JSON strings early; remember is
            // written as a bare boolean. Any exception instead gives {"msg":"false"}.
            return "{\"msg\":\"ok\",\"unit\":\"" + escapeJs(unit) + "\",\"name\":\"" + escapeJs(username) + "\",\"pwd\":\"" + escapeJs(password) + "\",\"remember\":" + remember + "}";
        } catch (Exception e) {
            return "{\"msg\":\"false\"}";
        }
    }

    // Decrypts the cookie password and checks it against the stored user the same way a login
    // does. A missing user or any exception gives false.
    private boolean isValidRemembered(JdbcBase base, String username, String password) {
        try {
            User usr = UserDao.find(base, username);
            return usr != null && myMD5.checkpassword(usr.getId(), EncryUtil.decrypt(password), usr.getPassword());
        } catch (Exception e) {
            return false;
        }
    }

    // Saves five random strings in the session as key1 to key5 and returns them as font elements
    // whose ids use the same names.
    private String getConfusionStrs(HttpServletRequest request, String key) {
        StringBuilder html = new StringBuilder("");
        String s1, s2, s3, s4, s5;
        // Math.random()*30+20 lies in [20,50), and getRandStr loops while i < len, so e.g. 23.4
        // yields 24 characters and each string has 20 to 50.
        s1 = getRandStr(Math.random() * 30 + 20);
        s2 = getRandStr(Math.random() * 30 + 20);
        s3 = getRandStr(Math.random() * 30 + 20);
        s4 = getRandStr(Math.random() * 30 + 20);
        s5 = getRandStr(Math.random() * 30 + 20);
        HttpSession session = request.getSession();
        session.setAttribute(key + "1", s1);
        session.setAttribute(key + "2", s2);
        session.setAttribute(key + "3", s3);
        session.setAttribute(key + "4", s4);
        session.setAttribute(key + "5", s5);
        html.append("<font id='").append(key).append("1' >").append(s1).append("</font>");
        html.append("<font id='").append(key).append("2' >").append(s2).append("</font>");
        html.append("<font id='").append(key).append("3' >").append(s3).append("</font>");
        html.append("<font id='").append(key).append("4' >").append(s4).append("</font>");
        html.append("<font id='").append(key).append("5' >").append(s5).append("</font>");
        return html.toString();
    }

    // Each character is picked by index from the pool. Math.random() is below 1, so loc stays
    // below s.length() and substring(loc, loc+1) stays in range. A fractional len gives its
    // ceiling as the count.
    private String getRandStr(double len) {
        String s = "1234567890建志新强小明国全abcdefghijklmnopqrstuvwxyzhijklmnopqrstuvw1234567890ABCDEFGHIJKLMNOPEFGHIJKLMNOPQRSTUVWXYZ";
        s += "!@#$%^&*-=[];,./_:<>?赵钱孙李周吴郑王冯陈刘0";
        StringBuilder str = new StringBuilder("");
        for (int i = 0; i < len; i++) {
            int loc = (int) (s.length() * Math.random());
            str.append(s.substring(loc, loc + 1));
        }
        return str.toString();
    }

    // Reverses getEntropyStr: it decodes Base64, keeps the characters at even positions to drop
    // the fillers, and decodes that as Base64 again. Example: inner text "YxWyIz=q" keeps "YWI=",
    // which decodes to "ab".
    private String getDetropyStr(String str) throws Exception {
        byte[] base64decodedBytes = Base64.getDecoder().decode(str);
        str = new String(base64decodedBytes, "utf-8");
        String[] aa = str.split("");
        str = "";
        for (int i = 0; i < aa.length; i += 2) {
            str += aa[i];
        }
        return new String(Base64.getDecoder().decode(str), "utf-8");
    }

    // Base64-encodes the UTF-8 text, puts one random getRandStr2 character after each character,
    // then Base64-encodes the result. "ab" becomes "YWI=", then something like "YxWyIz=q" before
    // the outer encoding, so the output differs on each call.
    private String getEntropyStr(String str) throws Exception {
        String ss = Base64.getEncoder().encodeToString(str.getBytes("utf-8"));
        String[] aa = ss.split("");
        str = "";
        for (int i = 0; i < aa.length; i++) {
            str += aa[i] + getRandStr2(1);
        }
        return Base64.getEncoder().encodeToString(str.getBytes("utf-8"));
    }

    // Replaces the five HTML-special characters with entities, e.g. a<b becomes a&lt;b; null stays
    // null.
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJs(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
                    || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // Picks len characters uniformly by index from a pool in which '=' appears many times, so
    // fillers are often '='.
    private String getRandStr2(int len) {
        String s = "0123456789==============abcdefghijklmnopqrstuvwxyz==========ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder str = new StringBuilder("");
        for (int i = 0; i < len; i++) {
            int loc = (int) (s.length() * Math.random());
            str.append(s.substring(loc, loc + 1));
        }
        return str.toString();
    }

    // processRequest catches errors from its main body itself. This catch drops whatever still
    // escapes, such as a failure from getWriter, and leaves the response as written so far.
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (Exception e) {
        }
    }

    // Same handling as doGet, so both HTTP methods share one code path.
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            processRequest(request, response);
        } catch (Exception e) {
        }
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
