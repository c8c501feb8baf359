/*
 * Serves a file library's listings through one endpoint. processRequest checks that the session
 * holds a user and a JdbcBase and that the user may query 文件, reads four integer parameters, and
 * dispatches on model to one builder. The builders return either HTML fragments (tile view, tree
 * shell, breadcrumb, footer toolbar) or hand-built JSON (tile data, flat tree node lists with path
 * and permission flags). They pull rows through FileDao and share helpers for breadcrumbs, icons
 * and escaping. Each builder catches its own exceptions and returns what it has, often an empty
 * string.
 */
package dordevio.get;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.FileDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.oa.File;
import dordevio.oa.User;

/**
 * Bound to /getFile; GET and POST behave the same because both delegate to processRequest.
 */
@WebServlet(name = "getFile", urlPatterns = {"/getFile"})
public class getFile extends HttpServlet {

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
            throws ServletException, IOException, Exception {
        // The content type is HTML for every mode, including the ones that print JSON. It is set
        // before getWriter so that the UTF-8 charset applies to the writer.
        response.setContentType("text/html;charset=UTF-8");
        // getSession(false) never creates a session; without one, user and base stay null and the
        // guard below leaves the body empty.
        HttpSession session = request.getSession(false);
        User user = null;
        JdbcBase base = null;
        if (session != null) {
            user = (User) session.getAttribute("user");
            base = (JdbcBase) session.getAttribute("base");
        }
        PrintWriter out = response.getWriter();
        try {
            // All four conditions must hold or nothing is written. Short-circuiting means
            // havePermit is only reached once base and user are known to be non-null.
            if (base != null && user != null && !"".equals(user.getName())
                    && user.havePermit(base, "文件", myString.authorityQueryName())) {
                //模式：0：平铺；1：树模式
                int fid = Integer.parseInt(request.getParameter("fid"));
                // Each of fid, top, pid and model must be present and an integer. A missing or
                // non-numeric value throws NumberFormatException, which the catch at the end turns
                // into escaped exception text in the body.
                int top = Integer.parseInt(request.getParameter("top"));
                int pid = Integer.parseInt(request.getParameter("pid"));
                int model = Integer.parseInt(request.getParameter("model"));
                // Example: if pid 12 is a document inside folder 5, pid becomes 5, so listings and
                // breadcrumbs show the containing folder. If the lookup returns null, pid is kept
                // as sent.
                File pfile = FileDao.find(base, pid);
                if (pfile != null && !"文件夹".equals(pfile.getType())) {//若不是文件夹，改用其上级目录
                    pid = pfile.getParentid();
                }
                // Model values outside 0 to 7 match no case and leave the body empty. Modes 4 to 7
                // print a JSON object, 2 prints a JSON array, 0 and 1 print HTML, and 3 redirects.
                switch (model) {
                    case 6://new
                        out.print(getTileModelSelfData(base, user, fid, pid, top));
                        break;
                    case 7://树模式（本人文件）
                        out.print(getTreeModelNewSelfData(base, user, pid));
                        break;
                    case 4://new
                        out.print(getTileModelData(base, user, fid, pid, top));
                        break;
                    case 5://树模式1
                        out.print(getTreeModelNewData(base, user, pid));
                        break;
                    case 0://平铺模式
                        out.print(getHead() + getPathStr(base, pid) + getTileModel(base, user, fid, pid, top));
                        break;
                    case 1://树模式
                        out.print(getHead() + getTreeModel(base, user, pid));
                        break;
                    case 2://树模式
                        out.print(getTreeModelData(base, user, pid));
                        break;
                    case 3: //下载文件，如果是文件
                        File file = FileDao.find(base, fid);
                        // The redirect uses fid, not the adjusted pid, and passes the item's
                        // object id and category id to the dl endpoint.
                        response.sendRedirect("dl?fid=" + fid + "&oid=" + file.getObjid() + "&cid=" + file.getCategoryid());
                        break;
                }
            }
        } catch (Exception ex) {
            // The exception text is HTML-escaped because the response is declared as HTML; when
            // nothing was printed before the failure, this is the whole body.
            out.print(escapeHtml(ex.toString()));
        }
    }

    // Encodes each '/'-separated segment with URLEncoder under UTF-8 and rejoins with '/', so
    // separators stay literal while spaces become '+' and reserved characters become %XX. Example:
    // "a b/c&d" gives "a+b/c%26d". String.split drops trailing empty segments, so "a/b/" comes
    // back as "a/b".
    public String pathURLEncode(String path) {
        String[] pa = path.split("\\/");
        try {
            for (int i = 0; i < pa.length; i++) {
                pa[i] = URLEncoder.encode(pa[i], "UTF-8");
            }
        } catch (Exception e) {
        }
        return String.join("/", pa);
    }

    // Supplies the empty filehead container that modes 0 and 1 put in front of their markup.
    public String getHead() {
        String dll = "<div id='filehead'><div></div></div>";
        return dll;
    }

    // Builds mode 6's JSON from the folder id, its path, permission flags and the items in pid
    // created under the user's name. Example shape:
    // {"pid":"5","path":[...],"addable":true,"uploadable":true,"tools":true,"list":[{"id":..,"type":..,"oid":..,"cid":..,"img":..,"name":..}]}.
    // It returns an empty string when the fid/pid condition fails or anything throws.
    public String getTileModelSelfData(JdbcBase base, User user, int fid, int pid, int top) {
        StringBuilder dll = new StringBuilder("");
        try {
            //fid为0或pid大于0时才输出
            if (fid == 0 || pid > 0) {
                // Under the condition, fid 0 still lists the root (pid 0), but a non-zero fid
                // needs pid above 0. Example: fid=3, pid=0 yields an empty string.
                dll.append("{\"pid\":\"").append(pid).append("\"");
                // getPathStrData lists folders from pid upward, nearest first. The add and upload
                // flags after it are checked against base.getUser(), not the user parameter, and
                // each key is written only when granted, so a missing key means not granted.
                dll.append(",\"path\":[").append(getPathStrData(base, pid)).append("]");
                //增加目录权限
                if (base.getUser().havePermit(base, "目录分类", myString.authorityAddName())) {
                    dll.append(",\"addable\":true");
                }
                //上传权限
                if (base.getUser().havePermit(base, "文件", myString.authorityAddName())) {
                    dll.append(",\"uploadable\":true");
                }
                dll.append(",\"tools\":true");//底部工具按钮
                List<File> filelist;
                // A positive top selects the FileDao overload that also receives top; otherwise
                // only pid and the creator name are passed.
                if (top > 0) {
                    filelist = FileDao.findByCreatename(base, top, pid, user.getName());
                } else {
                    filelist = FileDao.findByCreatename(base, pid, user.getName());
                }
                dll.append(",\"list\":[");
                StringBuilder fl = new StringBuilder("");
                if (filelist != null && !filelist.isEmpty()) {
                    for (File file : filelist) {
                        // The comma is written before every entry but the first, so no items give
                        // "list":[].
                        if (fl.length() > 0) {
                            fl.append(",");
                        }
                        // Names are HTML-escaped, then JSON-escaped. Example: a"b\c becomes
                        // a&quot;b\\c, because escapeHtml has already replaced the quote and
                        // escapeJson still doubles the backslash. The img value comes from
                        // getFileBigImage applied to the upload path.
                        fl.append("{\"id\":\"").append(file.getId()).append("\",")
                                .append("\"type\":\"").append(file.getType()).append("\",")
                                .append("\"oid\":\"").append(file.getObjid()).append("\",")
                                .append("\"cid\":\"").append(file.getCategoryid()).append("\",")
                                .append("\"img\":\"").append(getFileBigImage(file.getUploadpath())).append("\",")
                                .append("\"name\":\"").append(escapeJson(escapeHtml(file.getFilename()))).append("\"}");
                    }
                }
                dll.append(fl);
                dll.append("]}");
            }
            // When the condition is false, the builder is still empty and an empty string is
            // returned, not an empty JSON object.
            return dll.toString();
        } catch (Exception e) {
        }
        // Reached only when something above throws; any partial JSON is discarded.
        return "";
    }

    // Mode 4's JSON, with the same shape and condition as getTileModelSelfData. The difference is
    // the list: it comes from FileDao.getAllOrderbyType filtered by the user's first strategy for
    // querying 文件, not by creator name.
    public String getTileModelData(JdbcBase base, User user, int fid, int pid, int top) {
        StringBuilder dll = new StringBuilder("");
        try {
            //fid为0或pid大于0时才输出
            if (fid == 0 || pid > 0) {
                dll.append("{\"pid\":\"").append(pid).append("\"");
                dll.append(",\"path\":[").append(getPathStrData(base, pid)).append("]");

                //增加目录权限
                if (base.getUser().havePermit(base, "目录分类", myString.authorityAddName())) {
                    dll.append(",\"addable\":true");
                }
                //上传权限
                if (base.getUser().havePermit(base, "文件", myString.authorityAddName())) {
                    dll.append(",\"uploadable\":true");
                }
                dll.append(",\"tools\":true");//底部工具按钮
                List<File> filelist;
                // As in the self variant, a positive top picks the overload that also takes top;
                // the strategy argument is the same in both branches.
                if (top > 0) {
                    filelist = FileDao.getAllOrderbyType(base, top, pid, user.getFirstStrategy(base, "文件", myString.authorityQueryName()));
                } else {
                    filelist = FileDao.getAllOrderbyType(base, pid, user.getFirstStrategy(base, "文件", myString.authorityQueryName()));
                }
                dll.append(",\"list\":[");
                StringBuilder fl = new StringBuilder("");
                if (filelist != null && !filelist.isEmpty()) {
                    for (File file : filelist) {
                        if (fl.length() > 0) {
                            fl.append(",");
                        }
                        fl.append("{\"id\":\"").append(file.getId()).append("\",")
                                .append("\"type\":\"").append(file.getType()).append("\",")
                                .append("\"oid\":\"").append(file.getObjid()).append("\",")
                                .append("\"cid\":\"").append(file.getCategoryid()).append("\",")
                                .append("\"img\":\"").append(getFileBigImage(file.getUploadpath())).append("\",")
                                .append("\"name\":\"").append(escapeJson(escapeHtml(file.getFilename()))).append("\"}");
                    }
                }
                dll.append(fl);
                dll.append("]}");
            }
            return dll.toString();
        } catch (Exception e) {
        }
        return "";
    }

    //平铺模式
    public String getTileModel(JdbcBase base, User user, int fid, int pid, int top) {
        // Builds mode 0's HTML tile view under the same fid/pid condition as the JSON builders. It
        // holds a caption div with hidden markers for pid and the model name 'tile', one panel per
        // item, and then the toolbar from getFootTools. With no items, only the toolbar and a
        // closing tag are emitted.
        StringBuilder dll = new StringBuilder("");
        try {
            //fid为0或pid大于0时才输出
            if (fid == 0 || pid > 0) {
                List<File> filelist;
                if (top > 0) {
                    filelist = FileDao.getAllOrderbyType(base, top, pid, user.getFirstStrategy(base, "文件", myString.authorityQueryName()));
                } else {
                    filelist = FileDao.getAllOrderbyType(base, pid, user.getFirstStrategy(base, "文件", myString.authorityQueryName()));
                }
                String img;
                if (filelist != null && !filelist.isEmpty()) {
                    dll.append("<div class='caption'>");
                    dll.append("<div class='myfileid' style='display:none'>").append(pid).append("</div>");
                    dll.append("<div class='myfilemodel' style='display:none'>tile</div>");
                    for (File file : filelist) {
                        if (file.getType().equals("文件夹")) {
                            // Only the type 文件夹 counts as a folder: its image calls
                            // openFiles(0,id). Any other type is wrapped in a dl link opening in a
                            // new tab, with an icon chosen by getFileBigImage from the web path.
                            img = "<img onclick='openFiles(0," + file.getId() + ");' src='img/floder.png' width='50' height='40' alt='...'/>";
                        } else {
                            img = "<a href='dl?fid=" + file.getId() + "&oid=" + file.getObjid() + "&cid=" + file.getCategoryid() + "' target=_blank><img src='" + getFileBigImage(file.getWebpath()) + "' width='50' height='40' alt='...'/></a>";
                        }
                        dll.append("<div class='myfilepanel'><div class='myfile'>")
                                .append(img)
                                .append("<div class='caption' style='word-break:break-all;text-align:center;'><p>")
                                .append(escapeHtml(file.getFilename())).append("</p></div></div></div>");
                    }
                }
                // The toolbar is appended whether or not items were found, so the refresh and
                // switch buttons stay available in an empty folder.
                dll.append(getFootTools(base, user, pid)).append("</div>");
            }
            return dll.toString();
        } catch (Exception e) {
        }
        return "";
    }

    // Builds the toolbar shown under both views. It has refresh, tile and tree buttons that call
    // client functions with pid, then the add and upload entries when permitted, then a collapsed
    // #newfolder form. That form limits folder names to 20 characters and holds a hidden folder id
    // starting at 0. The tile button starts hidden and the tree button visible.
    public String getFootTools(JdbcBase base, User user, int pid) {
        StringBuilder dll = new StringBuilder("");
        try {
            dll.append("<div class='row'></div>  <ul class='nav'><li class='divider'></li></ul><div class='mytools pull-right'><ul class='nav nav-pills'>");
            dll.append("<li role='presentation' class=''><a onclick='refreshFiles(0,").append(pid).append(");'><i class='glyphicon glyphicon-refresh'></i> 刷新</a></li>");
            dll.append("<li role='presentation' class='mytilefile' style='display:none' ><a href='javascript:;' onclick='tilefile(0,").append(pid).append(");'><i class='glyphicon glyphicon-th'></i> 平铺</a></li>");
            dll.append("<li role='presentation' class='mytreefile' ><a href='javascript:;' onclick='treefile(0,").append(pid).append(");'><i class='glyphicon glyphicon-list'></i> 树型</a></li>");
            dll.append(getAdd(base, user.getId()));
            dll.append(getUpload(base, user.getId()));
            dll.append("</ul></div><ul class='nav'><li class='divider'></li></ul>");

            //增加或重命名的对话框
            dll.append("<div id='newfolder' class='collapse' style='height: 0px;'  aria-expanded='false'>"
                    + "<div class='bs-callout bs-callout-warning'>"
                    + "<div class='form-group has-feedback'>"
                    + "<div class='input-group'>"
                    + "<span class='input-group-addon'>目录名称</span>"
                    + "<input class='myfoldertitle form-control' placeholder='...' maxlength='20' type='text'/>"
                    + "</div>"
                    + "<div class='myfolderid' hidden='true'>0</div>"
                    + "</div>"
                    + "<div class='form-group'>"
                    + "    <button class='myfolderreset btn btn-danger' type='button' onclick='folderReset();'><span class='glyphicon glyphicon-refresh'></span> 清空</button>"
                    + "    <button class='myfoldersubmit btn btn-primary' type='button' onclick='submitnewfolder();'><span class=' glyphicon glyphicon-send'></span> 提交</button>"
                    + "</div>"
                    + "</div></div>"
            );
            return dll.toString();
        } catch (Exception e) {
        }
        return "";
    }

    // Builds the tools beside the tree breadcrumb. The path link is always there; the delete and
    // upload-overwrite icons share one check, delete permission on 文件 for the user argument. If
    // that check throws, only the path link is returned.
    public String getTreeTools(JdbcBase base, User user) {
        StringBuilder dll = new StringBuilder("");
        try {
            dll.append("<span><a class='myfilepath' target='_blank'>--文档列表</a></span>&nbsp;&nbsp;");
            if (user.havePermit(base, "文件", myString.authorityDelName())) {
                dll.append("<a href='javascript:;' onclick='delFile();'  title='删除'>"
                        + "<span class='badge progress-bar-danger'><span class='glyphicon glyphicon-remove' alt='删除'></span></span>"
                        + "</a>"
                        + "<a href='javascript:;' onclick='uploadFile();'  title='上载覆盖'>"
                        + "<span class='badge progress-bar-info'>"
                        + "<span class='glyphicon glyphicon-arrow-up'></span>"
                        + "</span></a>");
            }
        } catch (Exception e) {
        }
        return dll.toString();
    }

    // Builds mode 1's HTML shell: a breadcrumb with getTreeTools, hidden pid and 'tree' markers, a
    // search field, an empty myfiletree div and the footer toolbar. It adds no node data itself.
    // It needs no try block because both helpers it calls catch their own failures.
    public String getTreeModel(JdbcBase base, User user, int pid) {
        StringBuilder dll = new StringBuilder("");
        dll.append("<div class='mybreadcrumb'><i class='glyphicon glyphicon-folder-open'></i>");
        dll.append(getTreeTools(base, user));
        dll.append("</div>");
        dll.append("<div class='myfileid' style='display:none'>").append(pid).append("</div>");
        dll.append("<div class='myfilemodel' style='display:none'>tree</div>"
                + "<div class='caption'>"
                + "<form  role='search'><input type='text' class='filesearch' class='form-control' placeholder='Search'  /></form>"
                + "<div class='myfiletree' class=''></div>");//树结构输出
        dll.append(getFootTools(base, user, pid)).append("</div>");

        return dll.toString();
    }

    //树模式输入输出数据
    public String getTreeModelData(JdbcBase base, User user, int pid) {
        // Returns every item visible under the user's first query strategy as a flat JSON array of
        // nodes. Each node has an id, a parent, which is '#' when parentid is 0 or below, and
        // escaped text. The node whose id equals pid is marked opened and selected, and
        // non-folders get a small icon chosen from their file name.
        StringBuilder dll = new StringBuilder("");
        try {
            List<File> filelist = FileDao.getAllOrderbyType(base, user.getFirstStrategy(base, "文件", myString.authorityQueryName()));
            String icon;
            if (filelist != null) {
                for (File fl : filelist) {
                    String state = "";
                    if (fl.getId() == pid) {
                        state = ",\"state\":{\"opened\": true,\"selected\": true}";
                    }
                    icon = "";
                    if (!"文件夹".equals(fl.getType())) {
                        icon = ",\"icon\": \"" + getFileSmallImage(fl.getFilename()) + "\"";
                    }
                    // The first node replaces the empty builder without a leading comma, and later
                    // nodes are appended after one. Both branches write the same fields, so a
                    // change to one must be mirrored in the other.
                    if (dll.length() < 1) {
                        dll = new StringBuilder("{\"id\":\"" + fl.getId() + "\",\"parent\":\"" + (fl.getParentid() > 0 ? fl.getParentid() : "#") + "\" ,\"text\":\"" + escapeJson(escapeHtml(fl.getFilename())) + "\"" + state + icon + "}");
                    } else {
                        dll.append(",{\"id\":\"").append(fl.getId()).append("\",\"parent\":\"").append(fl.getParentid() > 0 ? fl.getParentid() : "#").append("\" ,\"text\":\"").append(escapeJson(escapeHtml(fl.getFilename()))).append("\"").append(state).append(icon).append("}");
                    }
                }
            }

        } catch (Exception e) {
        }
        // The nodes built so far are wrapped even after an exception. An empty or null list gives
        // "[  ]".
        return "[ " + dll.toString() + " ]";
    }

    //树模式输入输出数据  
    public String getTreeModelNewData(JdbcBase base, User user, int pid) {
        // Mode 5's JSON object holds pid, the HTML breadcrumb from getPathStr as a string, the
        // add/upload/delete flags and tools, then treedata with the same node list as
        // getTreeModelData. Delete is checked on the user argument; add and upload are checked on
        // base.getUser(). If something throws, the text built so far is returned as is, without
        // its closing brace.
        StringBuilder dll = new StringBuilder("");
        try {
            dll.append("{\"pid\":\"").append(pid).append("\"");
            // The breadcrumb is HTML carried inside a JSON string; escapeJson only has to handle
            // double quotes, backslashes and control characters in it.
            dll.append(",\"pathstr\":\"").append(escapeJson(getPathStr(base, pid))).append("\"");

            //是否可以增加
            if (base.getUser().havePermit(base, "目录分类", myString.authorityAddName())) {
                dll.append(",\"addable\":true");
            }
            //是否可以上传文件
            if (base.getUser().havePermit(base, "文件", myString.authorityAddName())) {
                dll.append(",\"uploadable\":true");
            }
            //是否可以删除上传文件
            if (user.havePermit(base, "文件", myString.authorityDelName())) {
                dll.append(",\"delable\":true");
            }
            dll.append(",\"tools\":true");//底部工具按钮

            // This uses the same query and node format as getTreeModelData, collected separately
            // in dts so it can be nested under treedata.
            List<File> filelist = FileDao.getAllOrderbyType(base, user.getFirstStrategy(base, "文件", myString.authorityQueryName()));
            StringBuilder dts = new StringBuilder("");
            String icon;
            if (filelist != null) {
                for (File fl : filelist) {
                    String state = "";
                    if (fl.getId() == pid) {
                        state = ",\"state\":{\"opened\": true,\"selected\": true}";
                    }
                    icon = "";
                    if (!"文件夹".equals(fl.getType())) {
                        icon = ",\"icon\": \"" + getFileSmallImage(fl.getFilename()) + "\"";
                    }
                    if (dts.length() < 1) {
                        dts = new StringBuilder("{\"id\":\"" + fl.getId() + "\",\"parent\":\"" + (fl.getParentid() > 0 ? fl.getParentid() : "#") + "\" ,\"text\":\"" + escapeJson(escapeHtml(fl.getFilename())) + "\"" + state + icon + "}");
                    } else {
                        dts.append(",{\"id\":\"").append(fl.getId()).append("\",\"parent\":\"").append(fl.getParentid() > 0 ? fl.getParentid() : "#").append("\" ,\"text\":\"").append(escapeJson(escapeHtml(fl.getFilename()))).append("\"").append(state).append(icon).append("}");
                    }
                }
            }
            dll.append(",\"treedata\":[ ").append(dts).append(" ]}");
        } catch (Exception e) {
        }
        return dll.toString();
    }

    //树模式输入输出数据（本人创建的文件）
    public String getTreeModelNewSelfData(JdbcBase base, User user, int pid) {
        // Mode 7's object, built the same way as getTreeModelNewData, except the nodes are the
        // items FileDao.findByCreatename returns for the user's name. A node still names its
        // parent id even when that parent is not in the returned list.
        StringBuilder dll = new StringBuilder("");
        try {
            dll.append("{\"pid\":\"").append(pid).append("\"");
            dll.append(",\"pathstr\":\"").append(escapeJson(getPathStr(base, pid))).append("\"");

            //是否可以增加
            if (base.getUser().havePermit(base, "目录分类", myString.authorityAddName())) {
                dll.append(",\"addable\":true");
            }
            //是否可以上传文件
            if (base.getUser().havePermit(base, "文件", myString.authorityAddName())) {
                dll.append(",\"uploadable\":true");
            }
            //是否可以删除上传文件
            if (user.havePermit(base, "文件", myString.authorityDelName())) {
                dll.append(",\"delable\":true");
            }
            dll.append(",\"tools\":true");//底部工具按钮

            List<File> filelist = FileDao.findByCreatename(base, user.getName());
            StringBuilder dts = new StringBuilder("");
            String icon;
            if (filelist != null) {
                for (File fl : filelist) {
                    String state = "";
                    if (fl.getId() == pid) {
                        state = ",\"state\":{\"opened\": true,\"selected\": true}";
                    }
                    icon = "";
                    if (!"文件夹".equals(fl.getType())) {
                        icon = ",\"icon\": \"" + getFileSmallImage(fl.getFilename()) + "\"";
                    }
                    if (dts.length() < 1) {
                        dts = new StringBuilder("{\"id\":\"" + fl.getId() + "\",\"parent\":\"" + (fl.getParentid() > 0 ? fl.getParentid() : "#") + "\" ,\"text\":\"" + escapeJson(escapeHtml(fl.getFilename())) + "\"" + state + icon + "}");
                    } else {
                        dts.append(",{\"id\":\"").append(fl.getId()).append("\",\"parent\":\"").append(fl.getParentid() > 0 ? fl.getParentid() : "#").append("\" ,\"text\":\"").append(escapeJson(escapeHtml(fl.getFilename()))).append("\"").append(state).append(icon).append("}");
                    }
                }
            }
            dll.append(",\"treedata\":[ ").append(dts).append(" ]}");
        } catch (Exception e) {
        }
        return dll.toString();
    }

    //是否可以增加
    public String getAdd(JdbcBase base, int userid) {
        // Returns the add entry, which toggles the #newfolder form from getFootTools, only when
        // base's user may add to 目录分类. Otherwise, or if the check throws, it returns an empty
        // string.
        try {
            if (!base.getUser().havePermit(base, "目录分类", myString.authorityAddName())) {
                return "";
            }
            return "<li role='presentation'><a href='#newfolder' class='myfolderadd' data-toggle='collapse'><i class='glyphicon glyphicon-plus'></i> 增加</a></li>";
        } catch (Exception ex) {
            return "";
        }
    }

    //是否可以上传
    public String getUpload(JdbcBase base, int userid) {
        // Returns the entry that calls showuploadfiles() only when base's user may add to 文件.
        // Otherwise, or on failure, it returns an empty string.
        try {
            if (!base.getUser().havePermit(base, "文件", myString.authorityAddName())) {
                return "";
            }
            return "<li role='presentation'><a onclick='showuploadfiles();'><i class='glyphicon glyphicon-upload'></i> 上传</a></li>";
        } catch (Exception ex) {
            return "";
        }
    }

    // Walks from pid up through parent ids and prepends each level, so the breadcrumb reads root
    // first. Example: pid 7 in folder 3, which sits at the root, gives 文档列表 >> 3 >> 7, with each
    // link calling openFiles(0,id). A failed lookup stops the walk but keeps the levels gathered,
    // and pid 0 gives only the root link.
    private String getPathStr(JdbcBase base, int pid) throws Exception {
        String path = "";
        try {
            while (pid > 0) {
                File fl = FileDao.find(base, pid);
                path = "<span> >> <a onclick='openFiles(0," + fl.getId() + ");'>" + escapeHtml(fl.getFilename()) + "</a></span>" + path;
                pid = fl.getParentid();
            }
        } catch (Exception e) {
        }
        path = "<div class='mybreadcrumb'><i class='glyphicon glyphicon-folder-open'></i><span>  <a onclick='openFiles(0,0);'>文档列表</a></span>" + path + "<hr class='dotline'/></div>";
        return path;
    }

    // Walks up the parent chain like getPathStr but appends, so entries run from pid to the
    // topmost folder. Example: pid 7 in 3 at the root gives {"id":7,...},{"id":3,...}. No root
    // entry is added, so pid 0 gives an empty string. Ids here are JSON numbers, not quoted
    // strings.
    private String getPathStrData(JdbcBase base, int pid) throws Exception {
        StringBuilder dll = new StringBuilder("");
        try {
            while (pid > 0) {
                File fl = FileDao.find(base, pid);
                if (dll.length() > 0) {
                    dll.append(",");
                }
                dll.append("{\"id\":").append(fl.getId()).append(",\"name\":\"").append(escapeJson(escapeHtml(fl.getFilename()))).append("\"}");
                pid = fl.getParentid();
            }
        } catch (Exception e) {
        }
        return dll.toString();
    }

    // Replaces the five HTML-significant characters with entities and maps null to an empty
    // string. Example: <a href='x'> becomes &lt;a href=&#39;x&#39;&gt;. Callers that also need
    // JSON run this first, because escapeJson leaves the entities' ampersands alone.
    private static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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

    private static String escapeJson(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // Looks only at the last four characters of the given path, and a match counts only when it
    // starts at index 1 or later within them. Example: '.pdf' has 'pdf' at index 1, so it gets the
    // pdf icon. Matching is case-sensitive, the first match in order wins, and paths shorter than
    // four characters fall to the generic icon.
    private String getFileBigImage(String filename) {
        String ext = "";
        if (filename != null && filename.length() > 3) {
            ext = filename.substring(filename.length() - 4, filename.length());
        }
        String img;
        if (ext.indexOf("doc") > 0) {
            img = "img/doc.jpg";
        } else if (ext.indexOf("xls") > 0) {
            img = "img/excel.jpg";
        } else if (ext.indexOf("ppt") > 0) {
            img = "img/ppt.jpg";
        } else if (ext.indexOf("pdf") > 0) {
            img = "img/pdf.jpg";
        } else if (ext.indexOf("wav") > 0) {
            img = "img/wav.jpg";
        } else if (ext.indexOf("zip") > 0) {
            img = "img/zip.jpg";
        } else if (ext.indexOf("txt") > 0) {
            img = "img/txt.jpg";
        } else if (ext.indexOf("jpg") > 0) {
            img = "img/img.jpg";
        } else if (ext.indexOf("xls") > 0) {
            img = "img/excel.jpg";
        } else {
            img = "img/other.jpg";
        }
        return img;
    }

    // Uses the same extension test as getFileBigImage but returns the small icon variants used for
    // tree nodes; callers pass the file name, not a path.
    private String getFileSmallImage(String filename) {
        String ext = "";
        if (filename != null && filename.length() > 3) {
            ext = filename.substring(filename.length() - 4, filename.length());
        }
        String img;
        if (ext.indexOf("doc") > 0) {
            img = "img/docl.jpg";
        } else if (ext.indexOf("xls") > 0) {
            img = "img/excell.jpg";
        } else if (ext.indexOf("ppt") > 0) {
            img = "img/pptl.jpg";
        } else if (ext.indexOf("pdf") > 0) {
            img = "img/pdfl.jpg";
        } else if (ext.indexOf("wav") > 0) {
            img = "img/wavl.jpg";
        } else if (ext.indexOf("zip") > 0) {
            img = "img/zipl.jpg";
        } else if (ext.indexOf("txt") > 0) {
            img = "img/txtl.jpg";
        } else if (ext.indexOf("jpg") > 0) {
            img = "img/imgl.jpg";
        } else if (ext.indexOf("xls") > 0) {
            img = "img/excell.jpg";
        } else {
            img = "img/otherl.jpg";
        }
        return img;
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
        // Exceptions escaping processRequest are dropped here; failures inside its main work were
        // already printed by its own catch.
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
        // Same delegation and exception handling as doGet.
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
    }

}
