/*
 * Reports the fields and parameters of one or more stored views to a logged-in user.
 * processRequest checks that the session holds both "base" and a user with a non-empty name. It
 * then dispatches on the "case" parameter to getViewsFields, which lists only field names, or to
 * getViewsFieldInfo, which adds type, normalized type and position. Both take the "infos"
 * parameter as a JSON array of view ids and load each view through GEViewDao. Each builds an
 * object keyed by view id that holds the field list, view name, view id and parameter list.
 */
package dordevio.query;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.GEViewDao;
import dordevio.dao.SysDao;
import dordevio.db.JdbcBase;
import dordevio.getable.GEView;
import dordevio.oa.User;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 描述：查询关联视图的字段
 */
@WebServlet(name = "queryGEViewInfo", urlPatterns =
{
    "/queryGEViewInfo"
})
public class queryGEViewInfo extends HttpServlet
{

    // Every reply is a JSON object with msg. "false" means not logged in, an unknown case, or a
    // view without fields, while an exception puts its escaped text into msg.
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        HttpSession session = request.getSession(false);
        User user = null;
        JdbcBase base = null;
        if (session != null)
        {
            user = (User) session.getAttribute("user");
            base = (JdbcBase) session.getAttribute("base");
        }
        try
        {
            // A user whose name is the empty string counts as not logged in.
            if (base == null || user == null || "".equals(user.getName()))
            {
                out.print("{\"msg\":\"false\"}");
                out.close();
                return;
            }
            String jsoninfos = request.getParameter("infos");
            String edcase = request.getParameter("case");
            // Unmatched case values fall through to the msg "false" reply below.
            switch (edcase)
            {
                case "getviewsfields":
                    out.print(getViewsFields(base, user, jsoninfos, request));
                    out.close();
                    return;
                case "getviewsfieldinfo":
                    out.print(getViewsFieldInfo(base, user, jsoninfos, request));
                    out.close();
                    return;
            }
            out.print("{\"msg\":\"false\"}");
            out.close();
        }
        catch (Exception ex)
        {
            // ex.toString() carries the exception class name as well as its message.
            out.print("{\"msg\":\""+jsonText(ex.toString())+"\"}");
        }
    }

    private static String jsonText(String s)
    {
        String v = String.valueOf(s);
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

    // Builds {"msg":"ok","views":{vid:{fields,vname,vid,param},...}} where each field entry is
    // {name,dbfn,type,ptype,order}. An empty id array gives an empty views object. As soon as one
    // view's content lacks "fields", the whole call returns {"msg":"false"} and the views already
    // built are dropped.
    private String getViewsFieldInfo(JdbcBase base, User user, String content, HttpServletRequest request) throws SQLException
    {
        StringBuilder dll = new StringBuilder("");
        // JSONArray.fromObject parses the infos text, and each element's toString is used as a
        // view id.
        JSONArray fjos = JSONArray.fromObject(content);
        if (fjos != null && fjos.size() > 0)
        {
            for (Object o : fjos)
            {
                String vid = o.toString();
                GEView geview = GEViewDao.findNoInit(base, vid);
                JSONObject jo = JSONObject.fromObject(geview.getContent());
                if (jo.containsKey("fields"))
                {
                    // A comma is placed before each view object after the first, and only for
                    // views that have fields.
                    if (dll.length() > 0)
                    {
                        dll.append(",");
                    }
                    StringBuilder s = new StringBuilder("");
                    JSONArray fs = jo.getJSONArray("fields");
                    if (fs != null && fs.size() > 0)
                    {
                        for (int i = 0; i < fs.size(); i++)
                        {
                            if (s.length() > 0)
                            {
                                s.append(",");
                            }
                            JSONObject fj = fs.getJSONObject(i);
                            // name and dbfn both take the field's oname, type is its otype, and
                            // ptype is whatever SysDao.pureFieldType makes of that type.
                            String name = fj.getString("oname");
                            String type = fj.getString("otype");
                            s.append("{\"name\":\"").append(jsonText(name)).append("\",");
                            s.append("\"dbfn\":\"").append(jsonText(name)).append("\",");
                            s.append("\"type\":\"").append(jsonText(type)).append("\",");
                            s.append("\"ptype\":\"").append(SysDao.pureFieldType(type)).append("\",");
                            // order is the field's index in the stored array, so the first field
                            // gets 0.
                            s.append("\"order\":").append(i).append("}");
                        }
                    }
                    StringBuilder ps = new StringBuilder("");
                    // Parameters are optional. Each becomes {name,t,mp,d}, with mp empty when
                    // absent and d always empty.
                    if (jo.containsKey("params"))
                    {
                        fs = jo.getJSONArray("params");
                        if (fs != null && fs.size() > 0)
                        {
                            for (Object fo : fs)
                            {
                                if (ps.length() > 0)
                                {
                                    ps.append(",");
                                }
                                JSONObject fj = JSONObject.fromObject(fo);
                                ps.append("{\"name\":\"").append(jsonText(fj.getString("name"))).append("\",");
                                ps.append("\"t\":\"").append(jsonText(fj.getString("t"))).append("\",");
                                ps.append("\"mp\":\"").append(fj.containsKey("mp") ? jsonText(fj.getString("mp")) : "").append("\",");
                                ps.append("\"d\":\"\"}");
                            }
                        }
                    }
                    // The view id from the request is the key, while the "vid" value comes from
                    // the loaded view's getId and is written unescaped.
                    dll.append("\"").append(jsonText(vid)).append("\":{\"fields\":[").append(s).append("],\"vname\":\"").
                            append(jsonText(geview.getName())).append("\",\"vid\":\"").
                            append(geview.getId()).append("\",\"param\":[").append(ps).append("]}");
                }
                else
                {
                    return "{\"msg\":\"false\"}";
                }
            }
        }
        return "{\"msg\":\"ok\",\"views\":{" + dll.toString() + "}}";
    }

    // Same structure as getViewsFieldInfo, but each view's "fields" is just an array of oname
    // strings, e.g. ["code","amount"] for a view with two fields. Parameters and the early
    // {"msg":"false"} return behave the same way.
    private String getViewsFields(JdbcBase base, User user, String content, HttpServletRequest request) throws SQLException
    {
        StringBuilder dll = new StringBuilder("");
        JSONArray fjos = JSONArray.fromObject(content);
        if (fjos != null && fjos.size() > 0)
        {
            for (Object o : fjos)
            {
                String vid = o.toString();
                GEView geview = GEViewDao.findNoInit(base, vid);
                JSONObject jo = JSONObject.fromObject(geview.getContent());
                if (jo.containsKey("fields"))
                {
                    if (dll.length() > 0)
                    {
                        dll.append(",");
                    }
                    StringBuilder s = new StringBuilder("");
                    JSONArray fs = jo.getJSONArray("fields");
                    if (fs != null && fs.size() > 0)
                    {
                        for (Object fo : fs)
                        {
                            if (s.length() > 0)
                            {
                                s.append(",");
                            }
                            JSONObject fj = JSONObject.fromObject(fo);
                            s.append("\"").append(jsonText(fj.getString("oname"))).append("\"");
                        }
                    }
                    StringBuilder ps = new StringBuilder("");
                    if (jo.containsKey("params"))
                    {
                        fs = jo.getJSONArray("params");
                        if (fs != null && fs.size() > 0)
                        {
                            for (Object fo : fs)
                            {
                                if (ps.length() > 0)
                                {
                                    ps.append(",");
                                }
                                JSONObject fj = JSONObject.fromObject(fo);
                                ps.append("{\"name\":\"").append(jsonText(fj.getString("name"))).append("\",");
                                ps.append("\"t\":\"").append(jsonText(fj.getString("t"))).append("\",");
                                ps.append("\"mp\":\"").append(fj.containsKey("mp") ? jsonText(fj.getString("mp")) : "").append("\",");
                                ps.append("\"d\":\"\"}");
                            }
                        }
                    }
                    dll.append("\"").append(jsonText(vid)).append("\":{\"fields\":[").append(s).append("],\"vname\":\"").
                            append(jsonText(geview.getName())).append("\",\"vid\":\"").
                            append(geview.getId()).append("\",\"param\":[").append(ps).append("]}");
                }
                else
                {
                    return "{\"msg\":\"false\"}";
                }
            }
        }
        return "{\"msg\":\"ok\",\"views\":{" + dll.toString() + "}}";
    }

    // GET and POST share processRequest, so the same parameters work either way.
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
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
        return "Short description";
    }
}
