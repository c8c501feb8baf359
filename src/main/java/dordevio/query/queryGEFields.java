/*
 * Serves a JSON array describing the fields of one table node loaded through GETabletreeDao, for
 * callers holding a logged-in session. processRequest takes the session's JdbcBase, loads the node
 * named by the searchkey parameter and works out a parent id. It then parses the node's content
 * JSON and turns each kept entry of its "fields" object into a flat JSON object string. Those
 * strings are gathered in a TreeSet ordered by FieldComparator and joined into the response, and
 * any exception is reported instead as a single {"msg": ...} object. doGet and doPost both route
 * to processRequest, and jsonText escapes text placed inside quoted values.
 */
package dordevio.query;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.GETabletreeDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.Field;
import dordevio.getable.FieldComparator;
import dordevio.getable.GETabletree;
import dordevio.tool.RegExp;

import net.sf.json.JSONObject;

/***
 * 描述：查询指定的表格的所有字段
 */
@WebServlet(name = "queryGEFields", urlPatterns =
{
    "/queryGEFields"
})
public class queryGEFields extends HttpServlet
{

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try
        {
            // getSession(false) never creates a session, so a request without one goes straight to
            // the login error below rather than opening an empty session.
            HttpSession session = request.getSession(false);
            JdbcBase base = null;
            if (session != null)
            {
                base = (JdbcBase) session.getAttribute("base");
            }
            if (base == null)
            {
                // The thrown message is caught below, so the client receives a {"msg": ...} object
                // carrying the loginAgain text instead of an array.
                throw new Exception(myString.loginAgain());
            }
            String tableid = request.getParameter("searchkey");
            String mode = request.getParameter("mode");
            // Only the exact value "all" changes behaviour; null or any other value is treated as
            // the default mode, which hides fields whose porder is 1000 or more.
            mode = (mode == null ? "" : mode);
            GETabletree getb = GETabletreeDao.findNoInit(base, tableid);
            // An unknown table id is not an error: the client simply gets an empty array.
            if (getb == null)
            {
                out.println("[]");
                return;
            }
            // The pid sent with each field is blank unless the parent exists and its type is not
            // "目录"; a null parent id is turned into blank so the output never contains null there.
            String pid = getb.getParentid();
            if (pid == null)
            {
                pid = "";
            }
            else if (!pid.equals(""))
            {
                GETabletree pgetb = GETabletreeDao.findNoInit(base, pid);
                if (pgetb == null || pgetb.getType().equals("目录"))
                {
                    pid = "";
                }
            }
            // fromObject throws if the content is not a JSON object, and that is reported through
            // the catch block.
            JSONObject jo = JSONObject.fromObject(getb.getContent());
            if (!jo.containsKey("fields"))
            {
                out.println("[]");
                return;
            }
            JSONObject fjos = jo.getJSONObject("fields");
            StringBuilder jsonStr = new StringBuilder("");
            if (!fjos.isEmpty())
            {
                TreeSet<Field> ts = new TreeSet<>(new FieldComparator());
                // Each key of the fields object is the field's display name, and its value holds
                // that field's settings.
                for (Object o : fjos.keySet())
                {
                    JSONObject fj = JSONObject.fromObject(fjos.get(o));
                    boolean hstate = fj.containsKey("state");
                    // state is compared only when present. A missing or non-numeric porder makes
                    // getInt throw, which ends the whole request with a msg object rather than
                    // skipping the field.
                    if ((hstate && fj.getString("state").equals("删除"))
                            || (!mode.equals("all") && fj.getInt("porder") >= 1000))
                    {//删除的和基本字段不传给前台
                        continue;
                    }
                    JSONObject jcon = null;
                    // The nested content object is read only when the key exists and its string
                    // form is non-empty, so every jcon lookup below must allow null and fall back
                    // to a default.
                    if (fj.containsKey("content"))
                    {
                        String co = fj.getString("content");
                        if (!co.equals(""))
                        {
                            jcon = fj.getJSONObject("content");
                        }
                    }
                    // Each pass starts a fresh builder holding one field object; the builder is
                    // reset again after the loop before the objects are joined.
                    jsonStr = new StringBuilder("{\"tid\":\"" + getb.getId() + "\"");
                    jsonStr.append(",\"pid\":\"").append(pid).append("\"");//父表单ID
                    jsonStr.append(",\"porder\":").append(fj.getString("porder"));
                    jsonStr.append(",\"tdbname\":\"").append(getb.getDbtname()).append("\""); //表单数据库名
                    jsonStr.append(",\"tname\":\"").append(jsonText(getb.getName())).append("\"");
                    jsonStr.append(",\"fdbname\":\"").append(jsonText(fj.getString("dbfname"))).append("\"");
                    // fname comes from the map key, not from a value inside the field settings.
                    jsonStr.append(",\"fname\":\"").append(jsonText(o.toString())).append("\"");
                    jsonStr.append(",\"ftype\":\"").append(fj.getString("type")).append("\"");
                    jsonStr.append(",\"default\":\"").append(fj.containsKey("default") ? jsonText(fj.getString("default")) : "").append("\"");
                    jsonStr.append(",\"fwidth\":\"").append(fj.containsKey("fieldwidth") ? fj.getString("fieldwidth") : "").append("\"");
                    jsonStr.append(",\"flockcond\":\"").append(fj.containsKey("lockcond") ? jsonText(fj.getString("lockcond")) : "").append("\"");
                    // Title and detail HTML go through RegExp.EscapeJson2, while names, defaults
                    // and lock conditions use jsonText; the remaining string values are copied
                    // exactly as stored.
                    jsonStr.append(",\"ftitle\":\"").append(fj.containsKey("fieldtitle") ? RegExp.EscapeJson2(fj.getString("fieldtitle")) : "").append("\"");
                    jsonStr.append(",\"state\":\"").append(fj.containsKey("state") ? fj.getString("state") : "").append("\"");
                    // These flags are appended without quotes, so the stored string becomes a bare
                    // JSON token; an absent key produces the literal false.
                    jsonStr.append(",\"readonly\":").append(fj.containsKey("readonly") ? fj.getString("readonly") : "false");
                    jsonStr.append(",\"notnull\":").append(fj.containsKey("notnull") ? fj.getString("notnull") : "false");
                    jsonStr.append(",\"dirhide\":").append(fj.containsKey("dirhide") ? fj.getString("dirhide") : "false");
                    jsonStr.append(",\"searchkey\":").append(fj.containsKey("searchkey") ? fj.getString("searchkey") : "false");
                    jsonStr.append(",\"dataspeci\":\"").append(fj.getString("dataspeci")).append("\"");
                    jsonStr.append(",\"fcolwidth\":\"").append((jcon != null && jcon.containsKey("fieldcolwidth")) ? jcon.getString("fieldcolwidth") : "").append("\"");
                    jsonStr.append(",\"fdetailhtml\":\"").append((jcon != null && jcon.containsKey("detailhtml")) ? RegExp.EscapeJson2(jcon.getString("detailhtml")) : "").append("\"");
                    jsonStr.append(",\"fmodel\":\"").append((jcon != null && jcon.containsKey("model")) ? jcon.getString("model") : "").append("\"");
                    jsonStr.append(",\"fdecimal\":\"").append((jcon != null && jcon.containsKey("decimal")) ? jcon.getString("decimal") : "").append("\"");
                    jsonStr.append(",\"dbdataspeci\":\"").append(fj.containsKey("dataspeciid") ? fj.getString("dataspeciid") : "").append("\"");
                    jsonStr.append(",\"fcolor\":\"").append((jcon != null && jcon.containsKey("color")) ? jcon.getString("color") : "").append("\"");
                    jsonStr.append(",\"fbkclr\":\"").append((jcon != null && jcon.containsKey("bkcolor")) ? jcon.getString("bkcolor") : "").append("\"");
                    jsonStr.append(",\"fsize\":\"").append((jcon != null && jcon.containsKey("fontsize")) ? jcon.getString("fontsize") : "").append("\"");
                    // Both alignment values default to center when absent, unlike the other
                    // content settings, which default to an empty string.
                    jsonStr.append(",\"falign\":\"").append((jcon != null && jcon.containsKey("align")) ? jcon.getString("align") : "center").append("\"");
                    jsonStr.append(",\"fdiralign\":\"").append((jcon != null && jcon.containsKey("diralign")) ? jcon.getString("diralign") : "center").append("\"");
                    jsonStr.append(",\"fcss\":\"").append((jcon != null && jcon.containsKey("cssclass")) ? jcon.getString("cssclass") : "").append("\"");
                    jsonStr.append(",\"fcross\":\"").append((jcon != null && jcon.containsKey("crosspos")) ? jcon.getString("crosspos") : "").append("\"");
                    jsonStr.append(",\"equmerge\":").append((jcon != null && jcon.containsKey("equmerge")) ? jcon.getString("equmerge") : "false");
                    jsonStr.append(",\"autofill\":").append((jcon != null && jcon.containsKey("autofill")) ? jcon.getString("autofill") : "false");
                    jsonStr.append(",\"hidesearch\":").append((jcon != null && jcon.containsKey("hidesearch")) ? jcon.getString("hidesearch") : "false");
                    jsonStr.append(",\"layoutbr\":").append((jcon != null && jcon.containsKey("layoutbr")) ? jcon.getString("layoutbr") : "false");
                    jsonStr.append("}");
                    // The Field carries porder alongside the built string; the TreeSet orders
                    // entries with FieldComparator and keeps only one of any entries that
                    // comparator reports as equal.
                    ts.add(new Field(jsonStr.toString(), fj.getInt("porder")));
                }
                jsonStr = new StringBuilder("");
                Iterator<Field> i = ts.iterator();
                while (i.hasNext())
                {
                    Field f = i.next();
                    // Commas go only between entries, so two fields give [{...},{...}] with no
                    // trailing comma.
                    if (jsonStr.length() > 0)
                    {
                        jsonStr.append(",");
                    }
                    jsonStr.append(f.getJsonStr());
                }
            }
            // When fields is empty or every entry was skipped, the builder is empty and the
            // response is [].
            out.write("[" + jsonStr.toString() + "]");
            out.close();
        }
        catch (Exception ex)
        {
            Logger.getLogger(queryGEFields.class.getName()).log(Level.SEVERE, null, ex);
            // ex.getMessage() may be null; jsonText then writes the text null into the message.
            out.print("{\"msg\":\"" + jsonText(ex.getMessage()) + "\"}");
        }
    }

    private static String jsonText(String s)
    {
        String v = String.valueOf(s);
        // The 16 extra characters leave room for a few escapes before the builder has to grow.
        StringBuilder sb = new StringBuilder(v.length() + 16);
        for (int k = 0; k < v.length(); k++)
        {
            char c = v.charAt(k);
            switch (c)
            {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\'')
                    {
                        sb.append(String.format("\\u%04x", (int) c));
                    }
                    else
                    {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // GET and POST are handled identically, so searchkey and mode may come from the query
        // string or a form body.
        processRequest(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        processRequest(request, response);
    }

    /**
     * 此函数用于获取标识servlet信息。
     *
     * @return 一个带有servlet信息的String。
     */
    @Override
    public String getServletInfo()
    {
        // Returns a fixed placeholder text.
        return "Short description";

    }// </editor-fold>
}
