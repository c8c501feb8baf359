/*
 * Lists the tables linked to one view as a JSON array, reading the view id from searchkey and the
 * JDBC handle from the session attribute "base". processRequest loads the view with
 * GEViewDao.findAndInit and takes its Gson content. Each entry of the "tables" array becomes an
 * object carrying the view id, table id, order and names. These objects pass through a TreeSet
 * ordered by FieldComparator before being joined, and jsonText escapes the text values.
 */
package dordevio.query;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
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

import dordevio.dao.GEViewDao;
import dordevio.db.JdbcBase;
import dordevio.getable.Field;
import dordevio.getable.FieldComparator;
import dordevio.getable.GEView;

/***
 * 描述：查询视图关联的表单
 */
@WebServlet(name = "queryGEViewTables", urlPatterns =
{
    "/queryGEViewTables"
})
public class queryGEViewTables extends HttpServlet
{

    /**
     * 此函数用于处理HTTP请求。
     *
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        response.setContentType("text/html;charset=UTF-8");
        // try-with-resources closes the writer on every path, including the early returns.
        try (PrintWriter out = response.getWriter())
        {
            HttpSession session = request.getSession(false);
            JdbcBase base = null;
            if (session != null)
            {
                base = (JdbcBase) session.getAttribute("base");
            }
            String tableid = request.getParameter("searchkey");
            // No login or no view id gives an empty array instead of an error.
            if (base == null || tableid == null)
            {
                out.println("[]");
                return;
            }
            GEView geview = GEViewDao.findAndInit(base, tableid);
            JsonObject jo = geview.getJsoncontent();
            if (!jo.has("tables"))
            {
                out.println("[]");
                return;
            }
            // the view content keeps its tables as an array of {tid,tname,dbtname,type[,porder]} (DbDao's views, queryGETExport)
            JsonArray fjos = jo.getAsJsonArray("tables");
            StringBuilder jsonStr = new StringBuilder("");
            if (fjos.size() > 0)
            {
                TreeSet<Field> ts = new TreeSet<>(new FieldComparator());
                for (int k = 0; k < fjos.size(); k++)
                {
                    JsonObject fj = fjos.get(k).getAsJsonObject();
                    // The order is the entry's own porder when present, otherwise its array index;
                    // three entries without porder get 0, 1 and 2.
                    int porder = fj.has("porder") ? fj.get("porder").getAsInt() : k;
                    // vid is written bare from getId, and tid uses the JSON element's toString. A
                    // string tid therefore keeps its quotes, and a numeric one stays a number.
                    jsonStr = new StringBuilder("{\"vid\":" + geview.getId());
                    jsonStr.append(",\"tid\":").append(fj.get("tid").toString());
                    jsonStr.append(",\"porder\":").append(porder);
                    jsonStr.append(",\"dbtname\":\"").append(jsonText(fj.get("dbtname").getAsString())).append("\"");//表的名称
                    jsonStr.append(",\"tname\":\"").append(jsonText(fj.get("tname").getAsString())).append("\"");
                    jsonStr.append(",\"type\":\"").append(jsonText(fj.get("type").getAsString())).append("\"");
                    jsonStr.append("}");
                    // Field pairs the object text with porder so FieldComparator can order the
                    // set.
                    ts.add(new Field(jsonStr.toString(), porder));
                }
                jsonStr = new StringBuilder("");
                Iterator<Field> i = ts.iterator();
                while (i.hasNext())
                {
                    Field f = i.next();
                    // Commas go only between entries, so an empty tables array yields "[]".
                    if (jsonStr.length() > 0)
                    {
                        jsonStr.append(",");
                    }
                    jsonStr.append(f.getJsonStr());
                }
            }
            out.write("[" + jsonStr.toString() + "]");
            out.close();
        }
        catch (SQLException ex)
        {
            // Only SQLException is caught and logged here; other exceptions leave processRequest
            // to the servlet container.
            Logger.getLogger(queryGEViewTables.class.getName()).log(Level.SEVERE, null, ex);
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

    // GET and POST are handled the same way.
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        processRequest(request, response);
    }

    public String getServletInfo()
    {
        return "Short description";
    }
}
