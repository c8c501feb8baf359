/*
 * Servlet at /execTask that runs a list of business missions for the session's user inside one
 * manually committed set of database connections. processRequest reads the user and JdbcBase from
 * an existing session, parses the djson parameter and checks add-or-edit permission on the table
 * named by its tid. It then dispatches on type: "DBA" takes the mission array from the request
 * itself, while "ExDBA" loads it from the newest stored Svn record for that table and row. Both
 * paths feed execMissions, which runs each enabled mission, then commits or rolls back and always
 * releases the connections. Each outcome is written back as a small JSON object with a msg field.
 */
package dordevio.mission;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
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

import dordevio.dao.DbDao;
import dordevio.dao.GETabletreeDao;
import dordevio.dao.LogDao;
import dordevio.dao.SvnDao;
import dordevio.dao.myString;
import dordevio.db.Dbconnections;
import dordevio.db.JdbcBase;
import dordevio.getable.GETabletree;
import dordevio.getable.Svn;
import dordevio.oa.User;
import dordevio.tool.InfoUtils;

@WebServlet(name = "execTask", urlPatterns = {"/execTask"})
public class execTask extends HttpServlet {

    /**
     * Processes requests for both HTTP
     * <code>GET</code> and
     * <code>POST</code> methods.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        JdbcBase base = null;
        try {
            // getSession(false) never creates a session; without one, user and base stay null and
            // the request is turned away below.
            HttpSession session = request.getSession(false);
            User user = null;
            if (session != null) {
                user = (User) session.getAttribute("user");
                base = (JdbcBase) session.getAttribute("base");
            }
            String djson = request.getParameter("djson");
            String type = request.getParameter("type");///DBA:当前事务执行任务 ExDBA:外部事务执行任务
            // apptoken and appvid are only passed on to havePermit, alongside the session user,
            // which may still be null here.
            String apptoken = request.getParameter("apptoken");
            String appvid = request.getParameter("appvid");
            // A missing type or JdbcBase ends the request with the unknown-request message before
            // djson is parsed.
            if (type == null || base == null) {
                out.print("{\"msg\":\"未知操作请求！\"}");
                return;
            }
            // A null djson, or one without tid, makes these calls throw; the catch block then
            // reports the failure as msg.
            JsonObject jd = (JsonObject) base.getGson().fromJson(djson, JsonObject.class);
            String tbid = jd.get("tid").getAsString();
            // getb is the table whose permissions gate the whole request, even when missions later
            // target other tables.
            GETabletree getb = base.getGetable(tbid, "", null);
            // Either permission is enough: the request is refused only when both the add check and
            // the edit check fail.
            if (!base.havePermit(user, getb, myString.authorityAddName(), apptoken, appvid)//新增
                    && !base.havePermit(user, getb, myString.authorityEditName(), apptoken, appvid)//编辑
                    ) {
                out.print("{\"msg\":\"无操作权限！！！\"}");
                return;
            }
            // Any type other than DBA or ExDBA passes the checks but writes nothing, leaving an
            // empty response body.
            if (type.equals("DBA")) {///当前事务执行任务 
                out.print(execDBA(base, user, jd, getb, request));
            } else if (type.equals("ExDBA")) {///外部事务执行任务
                out.print(execExDBA(base, user, jd, request));
            }
            out.close();
        } catch (Exception ex) {
            // The client gets the text derived from ex.toString(); for mission failures this
            // already carries the 【funcname@missionname】 prefix added in execMissions.
            out.print("{\"msg\":\"" + InfoUtils.parseErrInfo(ex.toString()) + "\"}");
            // Exceptions whose text contains the $条件检查$ marker are reported to the client but not
            // logged; other exceptions are logged only when base exists.
            if (!ex.toString().contains("$条件检查$") && base != null) {
                StackTraceElement[] stackTraceElements = ex.getStackTrace();
                String s = ex.toString() + "\n";
                // At most the top three stack frames are added, each as class name, line number
                // and method name run together with no separator; a 20-frame trace still logs
                // three lines.
                for (int i = 0; i < stackTraceElements.length && i < 3; i++) {
                    s += stackTraceElements[i].getClassName();
                    s += stackTraceElements[i].getLineNumber();
                    s += stackTraceElements[i].getMethodName();
                    s += "\n";
                }
                // A logging failure is swallowed, so the error message already written stays the
                // only outcome.
                try {
                    LogDao.add(base, s, "业务端信息");///终端信息记录
                } catch (Exception ee) {
                }
            }
        }
    }

    // Loads missions from the newest Svn record of type 业务程式 keyed by table and row: tid 12 and
    // oid 7 give the search id tid.12.bid.7. No record, or one with empty content, means nothing
    // to run and returns ok without opening any connection. The record's name, not the table's,
    // becomes funcname for the duration log and error prefix.
    private String execExDBA(JdbcBase base, User user, JsonObject jd, HttpServletRequest request) throws SQLException, Exception {
        ///{tid:this.tid,dbid:this.dbid,oid:this.oid,title:this.title,mainbill: this.mainbill,subbill:this.subbill}
        JsonObject jmd = jd.getAsJsonObject("mainbill");
        String tbid = jd.get("tid").getAsString();
        String oid = jd.get("oid").getAsString();
        JsonObject jld = GETabletreeDao.ConvertDatas(base, jd.getAsJsonObject("subbill"));
        String searchid = "tid." + tbid + ".bid." + oid;
        String type = "业务程式";
        Svn svn = SvnDao.findLastOne(base, searchid, type);
        if (svn == null) {
            return "{\"msg\":\"ok\"}";
        }
        String missions = svn.getContent();
        if (missions == null || missions.equals("")) {
            return "{\"msg\":\"ok\"}";
        }
        // The stored content must parse as a JSON array of mission objects, the same shape a DBA
        // request carries inline.
        JsonArray jarr = (JsonArray) base.getGson().fromJson(missions, JsonArray.class);
        return execMissions(base, user, jarr, jmd, jld, svn.getName(), request);
    }

    // Takes the missions straight from the request and labels them with the permission table's
    // name.
    private String execDBA(JdbcBase base, User user, JsonObject jd, GETabletree getb, HttpServletRequest request) throws SQLException, Exception {
        ///{tid:this.tid,oid:this.oid,title:this.title,mainbill: this.mainbill,subbill:this.subbill,missions:this.missions}
        JsonObject jmd = jd.getAsJsonObject("mainbill");//当前事务主表表单字段，充许null值
        JsonObject jld = GETabletreeDao.ConvertDatas(base, jd.getAsJsonObject("subbill"));//转换后的子表
        JsonArray jarr = jd.getAsJsonArray("missions");//业务公式
        return execMissions(base, user, jarr, jmd, jld, getb.getName(), request);
    }

    // A null or empty array returns ok at once, opening no connections. Otherwise every mission
    // shares one Dbconnections set: the base database is added first, each mission with a tid adds
    // its own table's database, and nothing is committed until all missions have run.
    private String execMissions(JdbcBase base, User user, JsonArray jarr, JsonObject jmd, JsonObject jld, String funcname, HttpServletRequest request) throws SQLException, Exception {
        if (jarr != null && jarr.size() > 0) {//带执行任务
            // The environment and function name are set before any execMission call, so each
            // mission runs with the user, servlet context and business name in place.
            Dbconnections dbconns = new Dbconnections(base);
            dbconns.setEnvironment(user, request.getServletContext());
            dbconns.setFuncname(funcname);//业务信息	
            String missionname = "";
            try {
                // Declared outside the loop, so a mission without tid reuses the table and parent
                // table left by the most recent tid mission, or null if none came before.
                GETabletree dgetb = null;
                GETabletree dpgetb = null;
                boolean bAutoCommit = false;//事务手动提交 
                dbconns.add(DbDao.getBaseDbid(), bAutoCommit);//管理数据库默认会建立连接
                long begintime = System.currentTimeMillis();
                // Once a 循环 entry sets loop, nothing resets it, so the whole array is replayed
                // until an exception leaves the loop; entries after the 循环 entry never run in any
                // pass.
                boolean loop = false;
                do {
                    for (JsonElement go : jarr) {
                        JsonObject jmission = go.getAsJsonObject();
                        if (jmission.has("enable") && jmission.get("enable").getAsString().equals("循环")) {//无须条件检查
                            loop = true;
                            break;
                        }
                        // A mission with no enable key runs; any enable value other than 执行 skips
                        // it.
                        if (jmission.has("enable") && jmission.get("enable").getAsString().equals("执行") == false) {//无须条件检查
                            continue;
                        }
                        // missionname is updated before execution so the error prefix names the
                        // mission that failed.
                        missionname = jmission.get("title").getAsString();
                        if (jmission.has("tid")) {//跨数据库表执行sql语句
                            String dtbid = jmission.get("tid").getAsString();
                            dgetb = base.getGetable(dtbid, "", null);
                            String pid = dgetb.getParentid();
                            // Only a non-empty parent id is looked up, and a parent whose type is
                            // 目录 counts as no parent; this lookup passes the user, unlike the
                            // table lookup above.
                            if (pid != null && !pid.equals("")) {
                                dpgetb = base.getGetable(pid, "", user);
                                if (dpgetb.getType().equals("目录")) {
                                    dpgetb = null;
                                }
                            }
                            // Each target database joins the same manual-commit set, so the single
                            // commit or rollback below covers it too.
                            dbconns.add(dgetb.getDbid(), false);//false:事务手动提交 
                        }
                        dbconns.execMission(jmission, dgetb, dpgetb, jmd, jld, null, missionname, true, bAutoCommit);///条件检查失败抛出异常
                    }
                } while (loop);
                // Commit runs once, after the last pass; any exception before this point skips it.
                dbconns.Commit();
                long endtime = System.currentTimeMillis();
                // Integer division: 10.9 s gives 10 and is not logged, 11.2 s gives 11 and is; the
                // mission named is the last one started.
                if ((endtime - begintime) / 1000 > 10) {
                    LogDao.add(base, "【" + funcname + "@" + missionname + "】任务执行时长：" + (endtime - begintime) / 1000 + " 秒！", "业务公式执行");
                }
                return "{\"msg\":\"ok\"}";
            } catch (Exception ex) {//不抛正常出终断异常，其它任务执行异常
                // An exception containing 正常中断执行 is a deliberate stop: work done so far is
                // committed and the method falls through to the final ok. Anything else rolls back
                // every connection and is rethrown with the function and mission names prefixed.
                if (!ex.toString().contains("正常中断执行")) {
                    dbconns.Rollback();
                    throw new Exception("【" + funcname + "@" + missionname + "】" + ex);
                } else {
                    dbconns.Commit();
                }
            } finally {
                // release runs on the success, rollback and deliberate-stop paths alike.
                dbconns.release();
            }
        }
        return "{\"msg\":\"ok\"}";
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
        // GET and POST share processRequest, so the same parameters work through either method.
        processRequest(request, response);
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
