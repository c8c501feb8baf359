/*
 * Returns the latest stored content of the "表间公式" kind for a given tid and oid, wrapped as
 * {"msg":"ok","missions":...}. It finds the content through SvnDao using the session's JDBC
 * handle, and only the model value "webfunc" is handled. Errors, including the missing-login case,
 * reach the client as {"msg":"..."} with the message escaped by jsonText.
 */
package dordevio.query;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import dordevio.dao.SvnDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.getable.Svn;

/***
 * 描述：查询函数内容
 */
@WebServlet(name = "queryGEFunc", urlPatterns =
{
    "/queryGEFunc"
})
public class queryGEFunc extends HttpServlet
{

    /**
     * 此函数用于处理HTTP请求。
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        response.setContentType("text/html;charset=UTF-8");
        PrintWriter out = response.getWriter();
        try
        {
            HttpSession session = request.getSession(false);
            JdbcBase base = null;
            if (session != null)
            {
                base = (JdbcBase) session.getAttribute("base");
            }
            if (base == null)
            {
                throw new Exception(myString.loginAgain());
            }
            String tid = request.getParameter("tid");
            String oid = request.getParameter("oid");
            String model = request.getParameter("model");
            Svn svn;
            String missions;
            // Any model value other than "webfunc" writes nothing, so the response body is empty.
            switch (model)
            {
                case "webfunc":
                    // The lookup key joins both ids; for example, tid 12 and oid 7 give
                    // "tid.12.bid.7".
                    String searchid = "tid." + tid + ".bid." + oid;
                    String type = "表间公式";
                    svn = SvnDao.findLastOne(base, searchid, type);
                    // No stored record, or one with empty content, is still answered with msg
                    // "ok", just without the missions key.
                    if (svn == null)
                    {
                        out.println("{\"msg\":\"ok\"}");
                        return;
                    }
                    missions = svn.getContent();
                    if (missions == null || missions.equals(""))
                    {
                        out.println("{\"msg\":\"ok\"}");
                        return;
                    }
                    // The stored content is inserted as-is, so it has to be valid JSON text for
                    // the reply to parse.
                    out.write("{\"msg\":\"ok\",\"missions\":" + missions + "}");
                    break;
            }
            out.close();
        }
        catch (Exception ex)
        {
            // The exception message becomes msg, and jsonText turns a null message into "null".
            // For the login check, this carries the myString.loginAgain() text.
            out.write("{\"msg\":\"" + jsonText(ex.getMessage()) + "\"}");
            out.close();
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
