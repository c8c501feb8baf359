/*
 * Sends a stored file to the browser after checking that the caller may see it. processRequest
 * picks the JdbcBase from the session or, when a u parameter names another unit, opens a new one
 * without a user. It loads the file by fid, requires its object and category ids to equal oid and
 * cid, and asks canDownload whether that category allows access. Image and PDF files go through
 * File.render and other files through File.download. Errors are written as text only when nothing
 * has been sent yet.
 */
package dordevio.get;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.FileDao;
import dordevio.dao.LogDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.GETabletree;
import dordevio.oa.File;
import dordevio.oa.User;
import dordevio.tool.InfoUtils;

/**
 * 文件下载：dl?fid=文件id&amp;oid=对象id&amp;cid=分类id（单据页面另带 u=帐套）。
 * 先验证与列出此文件时相同的权限：单据附件（cid为表单id）要表单查询权限，通知消息、计划任务的附件要登录，
 * 文档库的文件要 文件/查询 权限。
 */
@WebServlet(name = "dl", urlPatterns = {"/dl"})
public class dl extends HttpServlet {

    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        HttpSession session = request.getSession(false);
        User user = null;
        JdbcBase base = null;
        if (session != null) {
            user = (User) session.getAttribute("user");
            base = (JdbcBase) session.getAttribute("base");
        }
        try {
            String unit = request.getParameter("u");
            // A u that is null, empty or the literal null is ignored, and a u equal to the
            // session's unit keeps the session; for any other unit the user is dropped, so session
            // rights never carry over to it.
            if (unit != null && !unit.equals("") && !unit.equals("null") && (base == null || !unit.equals(base.getUnit()))) {
                base = new JdbcBase(unit, LogDao.getUserIp(request));
                user = null;
            }
            if (base == null) {
                throw new Exception(myString.loginAgain());
            }
            base.setServletContext(getServletContext());
            // A missing or non-numeric fid throws NumberFormatException, which is reported through
            // the catch.
            int fid = Integer.parseInt(request.getParameter("fid"));
            String oid = request.getParameter("oid");
            String cid = request.getParameter("cid");
            File file = FileDao.find(base, fid);
            // 链接里的对象和分类要与文件记录相符，权限按分类验证
            if (file == null || !String.valueOf(file.getObjid()).equals(oid) || !String.valueOf(file.getCategoryid()).equals(cid)) {
                throw new Exception("文件不存在！");
            }
            if (!canDownload(base, user, cid, request)) {
                throw new Exception("无权限！");
            }
            // The extension is lower-cased so PDF or JPG also match, and matches needs the whole
            // extension to equal one of the names.
            String ext = File.getExtensionName(file.getFilename()).toLowerCase();
            if (ext.matches("pdf|jpg|jpeg|png|gif|bmp")) {
                file.render(base, response);
            } else {
                file.download(base, response);
            }
        } catch (Exception ex) {
            // Once file bytes have been sent the response cannot be reset, so such an error writes
            // nothing; otherwise reset clears any headers already set before the text is written.
            if (!response.isCommitted()) {
                response.reset();
                response.setContentType("text/html;charset=UTF-8");
                response.getWriter().print(InfoUtils.parseErrInfo(ex.toString()));
            }
        }
    }

    private boolean canDownload(JdbcBase base, User user, String cid, HttpServletRequest request) throws Exception {
        // Logged in means a user exists and its name is not empty.
        boolean login = user != null && !"".equals(user.getName());
        // cid cannot be null here, because a null cid already failed the file check above.
        switch (cid) {
            case "msgatt":   // getMsg, getMsgDoc
            case "tasktemp": // getTask, getTaskTemplate
            case "taskdoc":  // getTask
                // These three categories only need a login.
                return login;
            default:
                // Any other cid is tried as a form id, which a form's attachments carry; an empty
                // cid skips that lookup.
                GETabletree getb = cid.isEmpty() ? null : base.getGetable(cid, myString.authorityQueryName(), user);
                if (getb != null) { // 单据附件：queryGEBill
                    // For form attachments base.havePermit decides with the app token values from
                    // the request, so this branch does not require a login by itself.
                    return base.havePermit(user, getb, myString.authorityQueryName(), request.getParameter("apptoken"), request.getParameter("appvid"));
                }
                // login is tested first, so user is never null when havePermit is called on it.
                return login && user.havePermit(base, "文件", myString.authorityQueryName()); // getFile
        }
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
        return "文件下载";
    }
}
