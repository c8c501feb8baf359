/*
 * Runs a QR-code scan flow for a WeChat service account. One request asks for a short-lived QR
 * code tied to a random scene id, and later requests send that id back to bind, unbind, log in or
 * register an account. Each request first settles which per-unit JdbcBase the session holds, then
 * dispatches on the "case" parameter to a handler whose JSON-like string is written to the
 * response. The scan handlers read a "<key>.wxmsg" file in the "wxmsg" folder under the unit's
 * upload directory and accept its openid only if its CreateTime is under 10 seconds old. After a
 * successful bind, login or registration that file is deleted, so one scan cannot be used twice.
 */
package dordevio.tool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import dordevio.db.JdbcWXin;
import dordevio.oa.Log;
import dordevio.oa.User;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 微信服务号扫码相关功能类
 */
@WebServlet(name = "wxQR", urlPatterns = {"/wxQR"})
public class wxQR extends HttpServlet {

    // Reads the user and the unit's JdbcBase from the session. A "unit" parameter may swap in a
    // different base first. With no base, no "case" value or an unknown case, the request ends
    // with the fallback message.
    protected void processRequest(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException, Exception {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        HttpSession session = request.getSession();
        User user = null;
        JdbcBase base = null;
        if (session != null) {
            user = (User) session.getAttribute("user");
            base = (JdbcBase) session.getAttribute("base");
        }
        //如果选择了其它单位，则获取JDBC
        String unit = request.getParameter("unit");
        // A new JdbcBase is built only when a non-empty unit differs from the session's current
        // one. The old base's caches are cleared first, and the new base replaces it in the
        // session; the user of the previous unit no longer applies and is dropped.
        if (unit != null && !unit.equals("")
                && (base == null || !unit.equals(base.getUnit()))) {
            if (base != null) {
                base.clearAllCaches(null);
            }
            // The new base is built from the unit name and the client IP that LogDao resolves from
            // the request.
            base = new JdbcBase(unit, LogDao.getUserIp(request));
            user = null;
            if (session != null) {
                session.removeAttribute("user");
                session.setAttribute("base", base);
            }
        }
        if (base != null) {
            // The servlet context is set on every request because the base may come from the
            // session or have just been built.
            base.setServletContext(this.getServletContext());
        }
        try {
            if (base != null) {
                String edcase = request.getParameter("case");
                // The null check is needed because a switch on a null String throws
                // NullPointerException. Each branch prints, closes and returns, so the fallback
                // below runs only when no branch matched.
                if (null != edcase) {
                    switch (edcase) {
                        case "getwxqr": {
                            out.print(getWXQR(base));
                            out.close();
                            return;
                        }
                        case "bindwx": {
                            out.print(bindWX(base, user, request));
                            out.close();
                            return;
                        }
                        case "unbindwx": {
                            out.print(unBindWX(base, user, request));
                            out.close();
                            return;
                        }
                        case "wxlogin": {
                            out.print(wxLogin(base, request, response, session));
                            out.close();
                            return;
                        }
                        case "wxreguser": {
                            out.print(wxRegUser(base, request, response, session));
                            out.close();
                            return;
                        }
                    }
                }
            }
            out.print("{\"msg\":\"无可用信息！\"}");
            out.close();

        } catch (Exception ex) {
            // Handlers report refusals by throwing an Exception with a user-facing message, so
            // those messages reach the client here after InfoUtils.parseErrInfo.
            out.print("{\"msg\":\"" + InfoUtils.parseErrInfo(ex.toString()) + "\"}");
        }
    }

    /**
     *
     * 功能：微信绑定账号
     * @param base
     * @param user
     * @param request
     * @return
     * @throws Exception
     */
    String bindWX(JdbcBase base, User user, HttpServletRequest request) throws Exception {
        // Binding needs a logged-in user, the scene id issued by getWXQR as "id", and the account
        // password as "code". Both values pass through InfoUtils.clearConfusion, with mode "n" for
        // the id and "m" for the password, before use.
        if (user == null) {
            throw new Exception("账户登陆后，才能进行绑定！");
        }
        String scene_id = request.getParameter("id");
        if (scene_id == null) {
            throw new Exception("参数有误，请刷新后重试！");
        }
        String key = InfoUtils.clearConfusion(request, scene_id, "n");
        String openid = getScanWXQROpenidByFile(base, key);
        // An empty openid means no scan newer than 10 seconds was found. This case still answers
        // msg "ok", only with an info text, unlike the refusal branches.
        if (!openid.isEmpty()) {
            User u = UserDao.findByWXOpenid(base, openid);
            // An openid already bound to a different user name is refused. Binding it again to the
            // same user is allowed.
            if (u != null && !u.getName().equals(user.getName())) {
                return "{\"msg\":\"此微信已绑定到其他账号了！\"}";//此微信号已经和其它账号绑定
            }
            String pwd = request.getParameter("code");
            if (pwd != null
                    && myMD5.checkpassword(user.getId(), InfoUtils.clearConfusion(request, pwd, "m"), user.getPassword())) {
                UserDao.updateWXOpenid(base, user, openid);
                // The scan file is removed only after the openid is saved. A wrong password leaves
                // it in place, so a retry within the 10-second window can still succeed.
                clearScanWXQRFile(base, key);//删除文件
                LogDao.add(base, "绑定成功", "账号绑定微信");
                return "{\"msg\":\"ok\",\"info\":\"bindwx\"}";//绑定成功
            } else {
                return "{\"msg\":\"密码不正确！\"}";
            }
        } else {
            return "{\"msg\":\"ok\",\"info\":\"未收到绑定消息！\"}";//未收到绑定消息
        }
    }

    /**
     *
     * 功能：微信取消绑定帐号
     * @param base
     * @param user
     * @param request
     * @return
     * @throws Exception
     */
    String unBindWX(JdbcBase base, User user, HttpServletRequest request) throws Exception {
        // Unbinding needs no scan, only a logged-in user and the correct password. The openid is
        // cleared by storing an empty string.
        if (user == null) {
            throw new Exception("账户登陆后，才能进行取消绑定！");
        }
        String pwd = request.getParameter("code");
        if (pwd != null
                && myMD5.checkpassword(user.getId(), InfoUtils.clearConfusion(request, pwd, "m"), user.getPassword())) {
            UserDao.updateWXOpenid(base, user, "");
            LogDao.add(base, "取消绑定成功", "取消绑定微信");
            return "{\"msg\":\"ok\"}";//取消绑定成功
        } else {
            return "{\"msg\":\"密码不正确！\"}";
        }
    }

    // Logs in the user whose bound openid matches a fresh scan. The checks run in a fixed order:
    // binding, load, IP, error-login state, then checkUserOK. A non-empty string from either check
    // method is the refusal text.
    String wxLogin(JdbcBase base, HttpServletRequest request, HttpServletResponse response, HttpSession session)
            throws Exception {
        String scene_id = request.getParameter("id");
        if (scene_id == null) {
            throw new Exception("扫码有误，请刷新后重试！");
        }
        String key = InfoUtils.clearConfusion(request, scene_id, "n");
        String openid = getScanWXQROpenidByFile(base, key);
        if (!openid.isEmpty()) {
            User usr = UserDao.findByWXOpenid(base, openid);
            if (usr == null) {
                throw new Exception("账户未绑定微信!");
            }
            // Two load thresholds apply. With a limit of 100, non-guest users are refused once
            // more than 100 are online, and everyone, guests included, once more than 110 are
            // online.
            if (!usr.isGuest() && CountDao.OnlineUsers(base).getCounts() > base.getOnlinenumLimit()) {
                throw new Exception("系统拥堵，请稍后再试!");
            }
            if (CountDao.OnlineUsers(base).getCounts() > base.getOnlinenumLimit() + 10) {//如果用户超过限制10户，则不再允许新用户登录，
                throw new Exception("系统繁忙，请联系管理员，或稍后再登录!");
            }
            /*如果地址不在限制范围内*/
            usr.setLoginIP(LogDao.getUserIp(request));
            if (base.adminNoWeb() && !usr.isInternalIp()) {
                throw new Exception("登陆被禁止！");
            }
            String res = usr.checkUserErrLogin(base, request);
            if (!res.equals("")) {
                throw new Exception(res);
            }
            // The cookie id is initialised before checkUserOK, which completes the actual login.
            LogDao.initUserCookieID(request, response);
            res = usr.checkUserOK(base, request);//真正登录！
            if (!res.equals("")) {
                throw new Exception(res);
            }
            // The unit cookie lets a later visit reselect this unit and lasts 604800 seconds,
            // which is 7 days.
            Cookie c3 = new Cookie("unit", base.getUnit());//返回cookie
            c3.setMaxAge(60 * 60 * 24 * 7); // 保存期7天
            response.addCookie(c3);
            /*记录登陆成功信息*/
            usr.clearErrloginCnt(); //把输入密码的次数记录置为空
            UserDao.updatelogininfo(base, usr, request);
            base.setUser(usr);
            // A failure to refresh the user's system variables is logged, but it does not stop the
            // login.
            try {//刷新登陆人的用户自定义系统变量
                usr.refreshSysVars(base);
            } catch (Exception ex) {
                LogDao.add(base, "系统变量有异常【" + ex.toString() + "】", "wxlogin");
            }
            clearScanWXQRFile(base, key);//删除文件
            LogDao.add(base, "微信扫码登陆成功", "wxlogin");
            // The session id is changed before the user is stored, so the id issued before login
            // does not carry the logged-in session.
            request.changeSessionId();
            session.setAttribute("user", usr);    //把当前登录用户对象放到session中去
            session.setAttribute("base", base);
            return "{\"msg\":\"ok\",\"info\":\"loginok\"}";//登录成功
        } else {
            return "{\"msg\":\"ok\",\"info\":\"未收到扫码登录消息！\"}";//未收到扫码消息
        }
    }

    // Registers a new account for a fresh scan whose openid is not yet bound. The account gets a
    // generated username, an optional HTML-escaped nickname and the roles named by the unit
    // property "wxregrole".
    String wxRegUser(JdbcBase base, HttpServletRequest request, HttpServletResponse response, HttpSession session)
            throws Exception {
        String scene_id = request.getParameter("id");
        if (scene_id == null) {
            throw new Exception("扫码有误，请刷新后重试！");
        }
        String key = InfoUtils.clearConfusion(request, scene_id, "n");
        String openid = getScanWXQROpenidByFile(base, key);
        if (!openid.isEmpty()) {
            User usr = UserDao.findByWXOpenid(base, openid);
            if (usr != null) {
                throw new Exception("此微信号已经注册了，请直接扫码登陆!");
            }
            int ul = base.getUsernumLimit();
            // Registration stops once the user count exceeds the limit plus 20. For example, with
            // a limit of 50, the count must be above 70 to block it.
            if (CountDao.Users(base).getCounts() > ul + 20) {
                //用户数超出上限过多时不再注册
                return "系统注册机制出现故障，注册未成功!";
            }
            String nickname = request.getParameter("nickname");
            String password = request.getParameter("mypwd");
            String username = SysDao.getUUID12("u");
            if (password != null) {
                password = InfoUtils.clearConfusion(request, password, "m");
            } else {
                // With no "mypwd" parameter, the generated username also serves as the password.
                password = username;
            }
            // The user is added with id 0 and then read back by username. The password hash uses
            // the id the database assigned, so hashing must come after the add.
            usr = new User(0, username, "", "", "", "");
            if (nickname != null && !nickname.isEmpty()) {
                usr.setNickname(StringEscapeUtils.escapeHtml(nickname));
            }
            UserDao.add(base, usr);//以随机生成的用户名添加账户
            usr = UserDao.find(base, username);
            if (usr != null) {
                String pwstr = myMD5.getpassword(usr.getId(), password);
                usr.setPassword(pwstr);
                // The salt is derived from the unit and the username joined with the stored hash.
                usr.setSalt(myMD5.getSalt(base.getUnit(), username + usr.getPassword() + ""));
                UserDao.update(base, usr);//把密码加入数据库中
                UserDao.updateWXOpenid(base, usr, openid);
                base.addUserRoles(usr, base.getUnitPropInfo("wxregrole"));//指定注册角色
                LogDao.add(base, "微信扫码注册账户成功:" + usr.getName(), "add");
                clearScanWXQRFile(base, key);//删除文件
                return "{\"msg\":\"ok\",\"info\":\"reguserok\",\"username\":\"" + usr.getName() + "\"}";
            }
        }
        // This is reached when no fresh scan exists, or when the user just added cannot be found
        // again.
        return "{\"msg\":\"ok\",\"info\":\"未收到微信扫码消息！\"}";
    }

    /**
     *
     * 功能：获取微信服务号特定的二维码
     * @param base
     * @return
     * @throws Exception
     */
    String getWXQR(JdbcBase base) throws Exception {
        // An empty appid or secret stops the request before any call to WeChat.
        String appid = base.getUnitPropInfo("wxappid");
        String secret = base.getUnitPropInfo("wxsecret");
        if (appid.isEmpty() || secret.isEmpty()) {
            throw new Exception("系统未配置微信服务平台的参数！");
        }
        // The random code becomes the QR scene string with a 60-second expiry. The caller returns
        // the same code as "id" when polling. JdbcWXin's response is embedded unquoted as the
        // "info" value.
        String code = SysDao.getUUID32();
        String jsonstr = "{\"expire_seconds\": 60, \"action_name\": \"QR_STR_SCENE\", \"action_info\": {\"scene\": {\"scene_str\": \"" + code + "\"}}}";
        String res = JdbcWXin.getWXQR(base, appid, secret, jsonstr);
        return "{\"msg\":\"ok\",\"id\":\"" + code + "\",\"info\":" + res + "}";
    }

    // The root is the unit's upload directory. The webapp root plus "/files" is used only for a
    // null base, and every caller here passes a non-null base.
    private String getWXQRFilePredir(JdbcBase base) throws Exception {
        String path = getServletContext().getRealPath("/");
        return (base == null ? path + "/files" : base.getFileuploaddir());
    }

    /**
     *
     * 功能：删除二维码所生成的表识
     * @param base
     * @param key
     * @throws Exception
     */
    private void clearScanWXQRFile(JdbcBase base, String key) throws Exception {
        // Nothing happens when the folder is missing or the key resolves outside it.
        String prefiledir = getWXQRFilePredir(base);
        String path = prefiledir + "/wxmsg";
        File wxdir = new File(path);
        if (!wxdir.exists()) {
            return;
        }
        File wxfile = getScanWXQRFile(wxdir, key);
        if (wxfile != null && wxfile.exists()) {
            wxfile.delete();
        }
    }

    // The key comes from the client. The file is returned only if its canonical path begins with
    // the folder's canonical path plus a separator, so a key like "../x" yields null. The
    // separator also keeps a sibling folder such as "wxmsg2" from matching.
    private File getScanWXQRFile(File wxdir, String key) throws IOException {
        File wxfile = new File(wxdir, key + ".wxmsg");
        String dirPath = wxdir.getCanonicalPath() + File.separator;
        if (!wxfile.getCanonicalPath().startsWith(dirPath)) {
            return null;
        }
        return wxfile;
    }

    // The file holds space-separated tokens. A token containing "CreateTime：" (full-width colon)
    // gives epoch milliseconds, and one containing "user：" gives the openid; a later token
    // overwrites an earlier one. A file created at t is accepted at t+9999 ms but not at t+10000.
    // A non-numeric time makes Long.parseLong throw, and that turns into an error reply.
    private String getScanWXQROpenidByFile(JdbcBase base, String key) throws Exception {
        String prefiledir = getWXQRFilePredir(base);
        String path = prefiledir + "/wxmsg";
        File wxdir = new File(path);
        if (!wxdir.exists()) {
            return "";
        }
        File wxfile = getScanWXQRFile(wxdir, key);
        if (wxfile != null && wxfile.exists()) {
            // At most 2048 chars are read; the unread '\0' slots are trimmed off.
            char[] chars = new char[2048];
            InputStreamReader isr = new InputStreamReader(new FileInputStream(wxfile), "UTF-8");
            BufferedReader input = new BufferedReader(isr);
            input.read(chars, 0, 2048);
            // trim also strips the unused '\0' slots, because it removes every char up to and
            // including a space.
            String content = new String(chars).trim();
            input.close();
            String[] params = content.split(" ");
            String createtime = "";
            String openid = "";
            for (String pp : params) {
                if (pp.contains("CreateTime：")) {
                    createtime = pp.replace("CreateTime：", "");
                } else if (pp.contains("user：")) {
                    openid = pp.replace("user：", "");
                }
            }
            if (!createtime.isEmpty() && !openid.isEmpty()//有创建时间及openid了，然后判断时间，10秒以内的才有效
                    && System.currentTimeMillis() - Long.parseLong(createtime) < 10000) {
                return openid;
            }
        }
        return "";
    }

    /**
     *
     * 功能：根据特定的会话标识，获取用户的OPENID
     * @param base
     * @param key
     * @return
     * @throws Exception
     */
    private String getScanWXQROpenidByLogs(JdbcBase base, String key) throws Exception {
        // Uses the same token format as the file, but scans log entries whose type equals the key.
        // It returns the first entry that has both fields and is under 10 seconds old.
        List<Log> logs = LogDao.getAllByType(base, key);
        if (logs != null && !logs.isEmpty()) {//有创建时间及openid了，然后判断时间，10秒以内的才有效
            for (Log log : logs) {
                String content = log.getContent();
                String[] params = content.split(" ");
                String createtime = "";
                String openid = "";
                for (String pp : params) {
                    if (pp.contains("CreateTime：")) {
                        createtime = pp.replace("CreateTime：", "");
                    } else if (pp.contains("user：")) {
                        openid = pp.replace("user：", "");
                    }
                }
                if (!createtime.isEmpty() && !openid.isEmpty()
                        && System.currentTimeMillis() - Long.parseLong(createtime) < 10000) {
                    return openid;
                }
            }
        }
        return "";
    }

    /**
     * Handles the HTTP
     * <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Exceptions that escape processRequest, for example from getWriter, are only logged, and
        // no reply is written for them.
        try {
            processRequest(request, response);
        } catch (Exception ex) {
            Logger.getLogger(wxQR.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Handles the HTTP
     * <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // POST goes through the same handling as GET, so "case" and the other parameters work with
        // either method.
        try {
            processRequest(request, response);
        } catch (Exception ex) {
            Logger.getLogger(wxQR.class.getName()).log(Level.SEVERE, null, ex);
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
    }

}
