/*
 * Static data-access helpers for the geview table, following the same pattern as the node helpers:
 * parameterized insert, update, delete and lookups through JdbcBase, mapped onto GEView beans,
 * with Connection overloads for use inside a caller's transaction. outSelList then takes a loaded
 * view, fetches its data rows through the view, and renders them as a JSON array string shaped by
 * the view's field-type map, adding a 1-based row number to each row.
 */
package dordevio.dao;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import dordevio.db.JdbcBase;
import dordevio.getable.GEView;
import dordevio.handler.BeanHandler;
import dordevio.handler.BeanListHandler;
import dordevio.tool.RegExp;

public class GEViewDao {

    /**
     * 新建节点
     * @param base
     * @param geview
     * @throws SQLException
     */
    public static void add(JdbcBase base, GEView geview) throws SQLException {
        // The id comes from the bean; updatetime and createtime are both set to now, so a
        // createtime on the bean is ignored on insert.
        String sql = "insert into geview(id,dbid,name,content,createname,\n"
                    + "            updatetime,createtime,updatename,type,state,parentid,restype) values(?,?,?,?,?,?,?,?,?,?,?,?)";
        Object[] params = {geview.getId(), geview.getDbid(), geview.getName(), geview.getContent(), geview.getCreatename(),
            new java.util.Date(System.currentTimeMillis()), new java.util.Date(System.currentTimeMillis()),
            geview.getUpdatename(), geview.getType(), geview.getState(), geview.getParentid(), geview.getRestype()
        };
        base.update(sql, params);
    }

    /**
     * Same insert as above, on the caller's Connection.
     */
    public static void add(JdbcBase base, Connection conn, GEView geview) throws SQLException {
        String sql = "insert into geview(id,dbid,name,content,createname,\n"
                    + "            updatetime,createtime,updatename,type,state,parentid,restype) values(?,?,?,?,?,?,?,?,?,?,?,?)";
        Object[] params = {geview.getId(), geview.getDbid(), geview.getName(), geview.getContent(), geview.getCreatename(),
            new java.util.Date(System.currentTimeMillis()), new java.util.Date(System.currentTimeMillis()),
            geview.getUpdatename(), geview.getType(), geview.getState(), geview.getParentid(), geview.getRestype()
        };
        base.update(conn, sql, params);
    }
    /**
     * 删除节点
     * @param base
     * @param id
     * @throws SQLException
     */
    public static void delete(JdbcBase base, String id) throws SQLException {
        String sql = "delete from geview where id=?";
        Object[] params = {id};
        base.update(sql, params);
    }

    /**
     * 更新节点
     * @param base
     * @param geview
     * @throws SQLException
     */
    public static void update(JdbcBase base, GEView geview) throws SQLException {
        // Rewrites every column: updatetime becomes now, while createtime is written back from the
        // bean, so the bean must carry the loaded createtime to keep it.
        String sql = "update geview set dbid=?,name=?,content=?,createname=?,\n"
                    + "            updatetime=?,createtime=?,updatename=?,type=?,state=?,parentid=?,restype=? where id=?";
        Object[] params = {geview.getDbid(), geview.getName(), geview.getContent(), geview.getCreatename(),
            new java.util.Date(System.currentTimeMillis()),
            geview.getCreatetime(), geview.getUpdatename(),
            geview.getType(), geview.getState(), geview.getParentid(),geview.getRestype(), geview.getId()
        };
        base.update(sql, params);
    }
    
     /**
      * Same full-row update, on the caller's Connection.
      */
     public static void update(JdbcBase base,Connection conn, GEView geview) throws SQLException {
        String sql = "update geview set dbid=?,name=?,content=?,createname=?,\n"
                    + "            updatetime=?,createtime=?,updatename=?,type=?,state=?,parentid=?,restype=? where id=?";
        Object[] params = {geview.getDbid(), geview.getName(), geview.getContent(), geview.getCreatename(),
            new java.util.Date(System.currentTimeMillis()),
            geview.getCreatetime(), geview.getUpdatename(),
            geview.getType(), geview.getState(), geview.getParentid(),geview.getRestype(), geview.getId()
        };
        base.update(conn, sql, params);
    }

    /**
     * 查找节点并初始化
     * @param base
     * @param id
     * @return
     * @throws SQLException
     */
    public static GEView findAndInit(JdbcBase base, String id) throws SQLException {
        String sql = "select * from geview where id=?";
        Object[] params = {id};
        GEView gev= (GEView) base.query(sql, params, new BeanHandler<>(GEView.class));
        // init runs only when a row matched, so an unknown id yields null; unlike the node
        // version, init here takes no arguments.
        if(gev!=null){
        gev.init();
        }
        return gev;
    }

    /**
     * 查询不初始化字段 提供字段数据读取
     * @param base
     * @param id
     * @return 
     * @throws java.sql.SQLException
     */
    public static GEView findNoInit(JdbcBase base, String id) throws SQLException {
        String sql = "select * from geview where id=?";
        Object[] params = {id};
        // Returns the view exactly as mapped from the row, without init.
        return base.query(sql, params, new BeanHandler<>(GEView.class));
    }
    
    public static GEView findNoInit(JdbcBase base, Connection conn,String id) throws SQLException {
        String sql = "select * from geview where id=?";
        Object[] params = {id};
        // Passes the caller's Connection through to the query.
        return base.query(conn,sql, params, new BeanHandler<>(GEView.class));
    }
    
    /**
     * 已知父节点id查所有子节点
     * @param base
     * @param pid
     * @return
     * @throws SQLException
     */
    public static List<GEView> getAllByParentid(JdbcBase base, String pid) throws SQLException {
        // There is no ORDER BY, so child order is whatever the database returns, unlike the
        // getabletree child queries, which sort by porder.
        String sql = "select * from geview where parentid=? ";
        Object[] params = {pid};
        return (List<GEView>) base.query(sql, params, new BeanListHandler(GEView.class));
    }

    /**
     * 已知父节点id及名称查子节点
     * @param base
     * @param pid
     * @param name
     * @return
     * @throws SQLException
     */
    public static GEView findChild(JdbcBase base, String pid, String name) throws SQLException {
        String sql = "select * from geview where parentid=? and name=? ";
        Object[] params = {pid, name};
        // Returns a single bean for the parent and name pair.
        return base.query(sql, params, new BeanHandler<>(GEView.class));
    }
    
    //  按类型查询
    public static List<GEView> getAllbyType(JdbcBase base,String type) throws SQLException {
        String sql = "select * from geview where type=? ";
        Object[] params = {type};
        return (List<GEView>) base.query(sql, params, new BeanListHandler(GEView.class));
    }
    
    //  按状态及类型查询
    public static List<GEView> getAllby(JdbcBase base,String state,String type) throws SQLException {
        String sql = "select * from geview where state=? and type=? ";
        Object[] params = {state,type};
        // Both state and type must match; no ordering is applied.
        return (List<GEView>) base.query(sql, params, new BeanListHandler(GEView.class));
    }

    /**
     * 获取所有节点
     * @param base
     * @return
     * @throws SQLException
     */
    public static List<GEView> getAll(JdbcBase base) throws SQLException {
        String sql = "select * from geview";
        Object[] params = {};
        return (List<GEView>) base.query(sql, params, new BeanListHandler(GEView.class));
    }

    /**
     * 获取所有名称及id
     * @param base
     * @return
     * @throws SQLException
     */
    public static List<GEView> getAllNameVids(JdbcBase base) throws SQLException {
        // Only id and name are selected; other properties of the returned beans are left unset by
        // the mapping.
        String sql = "select id,name from geview";
        Object[] params = {};
        return (List<GEView>) base.query(sql, params, new BeanListHandler(GEView.class));
    }

    /**
     * 输出选择列表 json数组，每行附加行序号
     * @param base
     * @param geview
     * @param params
     * @param pageSize
     * @return
     * @throws Exception
     */
    public static String outSelList(JdbcBase base, GEView geview, JsonArray params,int pageSize) throws Exception {
        JsonObject fjos = geview.getJsonfields();
        if (fjos == null) {
            // A view without a field map yields an empty string, not "[]", so callers must handle
            // both.
            return "";
        }
        if (params == null) {
            // A null params array is replaced so appendParam always gets an array to work on.
            params = new JsonArray();
        }
        // appendParam receives the same array object that is then passed to getDataList_New, so
        // anything it adds becomes part of the query parameters.
        geview.appendParam(params);

        // Rows are fetched for the user held by base, limited by pageSize.
        List rslist = geview.getDataList_New(base, params, pageSize, base.getUser());
        StringBuilder jsonStr = new StringBuilder("");
        // A null row list or an empty field map yields "[]".
        if (rslist != null && fjos.size() > 0) {
            int cnt = 1;
            for (Object li : rslist) {
                HashMap rowData = (HashMap) li;
                // Puts a comma before every row except the first, so no trailing comma needs
                // stripping.
                if (jsonStr.length() > 0) {
                    jsonStr.append(",");
                }
                StringBuilder fs = new StringBuilder("");
                for (Object o : fjos.keySet()) {
                    if (fs.length() > 0) {
                        fs.append(",");
                    }
                    String oname = o.toString();
                    Object ov = rowData.get(oname);
                    String type= fjos.getAsJsonObject(oname).get("t").getAsString();
                    // "o" is written unquoted as raw JSON, with null or "" becoming {} (the node
                    // converter uses "" instead); "t" goes through parseFormat and is escaped and
                    // quoted; "d" is unquoted, with null or "" becoming ""; there is no "b" case,
                    // so a boolean true is written as the string "true".
                    switch (type) {
                        case "o":
                            fs.append("\"").append(oname).append("\":")
                                    .append((ov != null && !ov.equals("")) ? ov : "{}");
                            break;
                        case "t":
                            String s = ov == null ? "" : base.parseFormat(ov).toString();
                            fs.append("\"").append(oname).append("\":\"").append(RegExp.EscapeJson(s)).append("\"");
                            break;
                        case "d":
                            fs.append("\"").append(oname).append("\":")
                                    .append((ov != null && !ov.equals("")) ? ov : "\"\"");
                            break;
                        default:
                            fs.append("\"").append(oname).append("\":\"").append(ov == null ? "" : RegExp.EscapeJson(ov.toString())).append("\"");
                    }

                }

                // The counter starts at 1 and rises after each use, so two rows give
                // [{...,"_行序号":1},{...,"_行序号":2}].
                fs.append(",\"").append("_行序号").append("\":").append(cnt++);
                
                jsonStr.append("{").append(fs).append("}");
            }

        }
        return "[" + jsonStr.toString() + "]";
    }
}
