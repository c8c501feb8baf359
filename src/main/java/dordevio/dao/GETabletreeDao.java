/*
 * Reads and writes rows of the getabletree table, whose rows are nodes linked by parentid and
 * ordered by porder, and reaches the data table each node names through an Outdb. The add, delete,
 * update and query methods bind their values as parameters and map result rows onto GETabletree
 * beans via BeanHandler or BeanListHandler. Most operations have an overload that takes a
 * Connection and hands it to the JdbcBase or Outdb call. The bill helpers locate a node's Outdb,
 * read or delete its data rows, and convert them into JSON text, a JsonObject or GEBill objects
 * using the node's Field list.
 */
package dordevio.dao;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import dordevio.db.JdbcBase;
import dordevio.db.Outdb;
import dordevio.getable.Field;
import dordevio.getable.GEBill;
import dordevio.getable.GETabletree;
import dordevio.handler.BeanHandler;
import dordevio.handler.BeanListHandler;
import dordevio.oa.User;
import dordevio.tool.RegExp;

public class GETabletreeDao {

    /**
     * 新建节点
     * @param base
     * @param getabletree
     * @throws SQLException
     */
    public static void add(JdbcBase base, GETabletree getabletree) throws SQLException {
        // The column list and the thirteen placeholders must stay in the same order as the params
        // array below.
        String sql = "insert into getabletree(id,name,content,createname,version,porder,\n"
                    + "            updatetime,createtime,dbtname,type,state,parentid,dbid) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // Both timestamp slots get the current time, so a new node starts with updatetime equal to
        // createtime and any times already on the bean are ignored.
        Object[] params = {getabletree.getId(), getabletree.getName(), getabletree.getContent(), getabletree.getCreatename(),
            getabletree.getVersion(), getabletree.getPorder(), new java.util.Date(System.currentTimeMillis()), new java.util.Date(System.currentTimeMillis()),
            getabletree.getDbtname(), getabletree.getType(), getabletree.getState(), getabletree.getParentid(), getabletree.getDbid()
        };
        base.update(sql, params);
    }

       /**
        * Same insert as the method above, but the Connection is passed through to base.update, so
        * the caller decides which connection runs it.
        */
       public static void add(JdbcBase base, Connection conn, GETabletree getabletree) throws SQLException {
        String sql = "insert into getabletree(id,name,content,createname,version,porder,\n"
                    + "            updatetime,createtime,dbtname,type,state,parentid,dbid) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
        Object[] params = {getabletree.getId(), getabletree.getName(), getabletree.getContent(), getabletree.getCreatename(),
            getabletree.getVersion(), getabletree.getPorder(), new java.util.Date(System.currentTimeMillis()), new java.util.Date(System.currentTimeMillis()),
            getabletree.getDbtname(), getabletree.getType(), getabletree.getState(), getabletree.getParentid(), getabletree.getDbid()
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
        String sql = "delete from getabletree where id=?";
        Object[] params = {id};
        base.update(sql, params);
    }

    /**
     * 更新节点
     * @param base
     * @param getabletree
     * @throws SQLException
     */
    public static void update(JdbcBase base, GETabletree getabletree) throws SQLException {
        // Every column except id is overwritten, and id is used only in the where clause to pick
        // the row.
        String sql = "update getabletree set name=?,content=?,createname=?,version=?,porder=?,\n"
                + "            updatetime=?,createtime=?,dbtname=?,type=?,state=?,parentid=?,dbid=? where id=?";
        // Only updatetime is refreshed here; createtime is written back from the bean, so the bean
        // must still carry its original creation time to keep it.
        Object[] params = {getabletree.getName(), getabletree.getContent(), getabletree.getCreatename(), 
                getabletree.getVersion() , getabletree.getPorder(), new java.util.Date(System.currentTimeMillis()),
                getabletree.getCreatetime(),  getabletree.getDbtname(), getabletree.getType(), getabletree.getState(),
                getabletree.getParentid(), getabletree.getDbid(),  getabletree.getId()
        };
        base.update(sql, params);
    }

    /**
     * Same update as the method above, but run on the caller's Connection.
     */
    public static void update(JdbcBase base, Connection conn, GETabletree getabletree) throws SQLException {
        String sql = "update getabletree set name=?,content=?,createname=?,version=?,porder=?,\n"
                + "            updatetime=?,createtime=?,dbtname=?,type=?,state=?,parentid=?,dbid=? where id=?";
        Object[] params = {getabletree.getName(), getabletree.getContent(), getabletree.getCreatename(),
                getabletree.getVersion(), getabletree.getPorder(), new java.util.Date(System.currentTimeMillis()),
                getabletree.getCreatetime(), getabletree.getDbtname(), getabletree.getType(), getabletree.getState(),
                getabletree.getParentid(), getabletree.getDbid(), getabletree.getId()
        };
        base.update(conn, sql, params);
    }

    /**
     * 查找节点并初始化
     * @param base
     * @param id
     * @param opname
     * @param user
     * @return
     * @throws Exception
     */
    public static GETabletree findAndInit(JdbcBase base, String id, String opname, User user) throws Exception {
        // Loads the node by id, then lets the bean initialise itself for the given user and
        // operation name.
        String sql = "select * from getabletree where id=?";
        Object[] params = {id};
        GETabletree getb = base.query(sql, params, new BeanHandler<GETabletree>(GETabletree.class));
        // The null check skips init when the query produces no bean, and in that case the caller
        // receives null.
        if(getb!=null){
        getb.init(base, user, opname);
        }
        return getb;
    }

    /**
     * 查询不初始化字段 提供字段数据读取
     * @param base
     * @param id
     * @return 
     * @throws java.sql.SQLException
     */
    public static GETabletree findNoInit(JdbcBase base, String id) throws SQLException {
        // Returns the raw bean without calling init, which is enough when only stored column
        // values are needed.
        String sql = "select * from getabletree where id=?";
        Object[] params = {id};
        return base.query(sql, params, new BeanHandler<>(GETabletree.class));
    }
     /**
     * 查询不初始化字段 提供字段数据读取
     * @param base
     * @param conn
     * @param id
     * @return 
     * @throws java.sql.SQLException
     */
    public static GETabletree findNoInit(JdbcBase base,Connection conn, String id) throws SQLException {
        // Same lookup as above, run on the caller's Connection.
        String sql = "select * from getabletree where id=?";
        Object[] params = {id};
        return base.query(conn, sql, params, new BeanHandler<>(GETabletree.class));
    }
    /**
     * 按名称查所有节点
     * @param base
     * @param name
     * @return
     * @throws SQLException
     */
    public static List<GETabletree> getAllbyName(JdbcBase base, String name) throws SQLException {
        // Names may repeat, so this returns every match, with the highest porder first.
        String sql = "select * from getabletree where name=? order by porder desc";
        Object[] params = {name};
        return (List<GETabletree>) base.query(sql, params, new BeanListHandler(GETabletree.class));
    }
    
    /**
     * 已知父节点id查所有子节点
     * @param base
     * @param pid
     * @return
     * @throws SQLException
     */
    public static List<GETabletree> getAllByParentid(JdbcBase base, String pid) throws SQLException {
        // Children come back in ascending porder, the sibling order the tree keeps.
        String sql = "select * from getabletree where parentid=? order by porder";
        Object[] params = {pid};
        return (List<GETabletree>) base.query(sql, params, new BeanListHandler(GETabletree.class));
    }

    public static List<GETabletree> getAllByParentid(JdbcBase base, Connection conn, String pid) throws SQLException {
        String sql = "select * from getabletree where parentid=? order by porder";
        Object[] params = {pid};
        return (List<GETabletree>) base.query(conn,sql, params, new BeanListHandler(GETabletree.class));
    }
    
    /**
     * 已知父节点id及porder查子节点 (只查一条)
     * @param base
     * @param pid
     * @param porder
     * @return
     * @throws SQLException
     */
    public static GETabletree getAllByParentid(JdbcBase base, String pid,int porder) throws SQLException {
        // Narrows to one child by its position among siblings; the result is a single bean rather
        // than a list.
        String sql = "select * from getabletree where parentid=? and porder=? ";
        Object[] params = {pid,porder};
        return (GETabletree) base.query(sql, params, new BeanHandler(GETabletree.class));
    }
     /**
     * 已知父节点id及子节点名称查子节点
     * @param base
     * @param pid
     * @param childname
     * @return
     * @throws SQLException
     */
    public static GETabletree findChild(JdbcBase base, String pid,String childname) throws SQLException {
        // Ordered by porder, so when several children share a name the result starts with the
        // lowest porder.
        String sql = "select * from getabletree where parentid=? and name=? order by porder";
        Object[] params = {pid,childname};
        return base.query(sql, params, new BeanHandler<>(GETabletree.class));
    }
    
    //   按GE类型查询
    public static List<GETabletree> getAllbyType(JdbcBase base,String type) throws SQLException {
        // Unlike the parent lookups, this and the state queries below sort by porder descending.
        String sql = "select * from getabletree where type=? order by porder desc";
        Object[] params = {type};
        return (List<GETabletree>) base.query(sql, params, new BeanListHandler(GETabletree.class));
    } 
     /**
     * 按GE状态及类型查询
     * @param base
     * @param state
     * @param type
     * @return 
     * @throws java.sql.SQLException 
     */
    public static List<GETabletree> getAllbyState(JdbcBase base, String state, String type) throws SQLException {
        String sql = "select * from getabletree where state=? and type=? order by porder desc";
        Object[] params = {state, type};
        return (List<GETabletree>) base.query(sql, params, new BeanListHandler(GETabletree.class));
    }
     /**
     * 按父节点id、GE状态及类型查询
     * @param base
     * @param pid
     * @param state
     * @param type
     * @return 
     * @throws java.sql.SQLException 
     */
    public static List<GETabletree> getAllby(JdbcBase base, String pid,String state, String type) throws SQLException {
        String sql = "select * from getabletree where parentid=? and state=? and type=? order by porder desc";
        Object[] params = {pid,state, type};
        return (List<GETabletree>) base.query(sql, params, new BeanListHandler(GETabletree.class));
    }
    /**
     * 按父节点id及状态查询 按porder倒序
     * @param base
     * @param pid
     * @param state
     * @return 
     * @throws java.sql.SQLException 
     */
    public static List<GETabletree> getAllbyByPid(JdbcBase base, String pid,String state) throws SQLException {
        String sql = "select * from getabletree where parentid=? and state=? order by porder desc";
        Object[] params = {pid,state};
        return (List<GETabletree>) base.query(sql, params, new BeanListHandler(GETabletree.class));
    }
    /**
     * 获取所有节点
     * @param base
     * @return
     * @throws SQLException
     */
    public static List<GETabletree> getAll(JdbcBase base) throws SQLException {
        String sql = "select * from getabletree";
        Object[] params = {};
        return (List<GETabletree>) base.query(sql, params, new BeanListHandler(GETabletree.class));
    }
    /**
     * 获取name,id
     * @param base
     * @return
     * @throws SQLException
     */
    public static List<GETabletree> getAllNameTids(JdbcBase base) throws SQLException {
        // Only name and id are selected, so the other properties of each returned bean are left
        // unset.
        String sql = "select name,id from getabletree";
        Object[] params = {};
        return (List<GETabletree>) base.query(sql, params, new BeanListHandler(GETabletree.class));
    }
    
    /**
     * 获取数据表根据父节点查对应数据
     * @param base
     * @param gets
     * @param pid
     * @return
     * @throws Exception 
     */
    public static List getAllBillRsByPid(JdbcBase base, GETabletree gets, String pid) throws Exception {
        // The node's dbid picks the Outdb that holds its data table, and the Outdb reports which
        // column links a row to its parent.
        Outdb outdb = base.getOutdb(gets.getDbid());
        String pidfield = outdb.getPidkey(gets.getDbtname());
        // The table and key column names are concatenated into the SQL text, and only the parent
        // id value is bound as a parameter.
        String sql = "select * from " + gets.getDbtname() + " where " + pidfield + "=?  ";
        Object[] params = new Object[]{ pid};
        return outdb.query(base, sql, params, -1, null);
    }
    public static List getAllBillRsByPid(JdbcBase base,Connection conn, GETabletree gets, String pid) throws Exception {
        // This overload takes the Outdb from the node itself instead of looking it up on base by
        // dbid.
        Outdb outdb = gets.getOutdb(base);
        String pidfield = outdb.getPidkey(gets.getDbtname());
        String sql = "select * from " + gets.getDbtname() + " where " + pidfield + "=?  ";
        Object[] params = new Object[]{ pid};
        // This uses the Outdb query form that takes a Connection and has no trailing argument,
        // unlike the overload above.
        return outdb.query(conn,sql, params, -1);
    }
    
    /**
     * 删除数据表根据单据id查对应数据行
     * @param base
     * @param getb
     * @param bid
     * @throws Exception 
     */
    public static void deleteGEBill(JdbcBase base, GETabletree getb, String bid) throws Exception {
        // The Outdb's id column for the node's table decides which row is deleted; the bill id is
        // bound as the only parameter.
        Outdb outdb = base.getOutdb(getb.getDbid());
        String idfield = outdb.getIdkey(getb.getDbtname());
        String sql = "delete from " + getb.getDbtname() + " where " + idfield + "=?  ";
        Object[] params = new Object[]{bid};
        outdb.update(sql, params);
    }
    /**
     * 删除数据表根据单据id查对应数据行
     * @param base
     * @param conn
     * @param getb
     * @param bid
     * @throws Exception 
     */
    public static void deleteGEBill(JdbcBase base,Connection conn, GETabletree getb, String bid) throws Exception {
        // Same delete as above, with the Outdb taken from the node and the statement run on the
        // caller's Connection.
        Outdb outdb = getb.getOutdb(base);
        String idfield = outdb.getIdkey(getb.getDbtname());
        String sql = "delete from " + getb.getDbtname() + " where " + idfield + "=?  ";
        Object[] params = new Object[]{bid};
        outdb.update(conn,sql, params);
    }
    /**
     * 将输入的jsons转化为 {'tname':[{'tname.fname':{'t':ptype,'d':value}} ]} 格式
     * @param base
     * @param jld {'dbtable':{'tname','type','ftypes':{'fname':{'dbfn','pt'}},'data':[{'dbfn':'fvalue'}] }}
     * @return 
     * @throws Exception
     */
    public static JsonObject ConvertDatas(JdbcBase base, JsonObject jld) throws Exception {
        // Returns null, not an empty object, when the input is null or has no tables.
        JsonObject jo = null;
        if (jld != null && jld.size() > 0) {
            jo = new JsonObject();
            for (Object o : jld.keySet()) {
                String dbtname = o.toString();
                JsonObject joo = jld.getAsJsonObject(dbtname);
                JsonArray jarr = joo.getAsJsonArray("data");
                // The output is keyed by tname, not by the input key, so two tables with the same
                // tname end up under one key and the later one replaces the earlier.
                String tname=joo.get("tname").getAsString();
                String type= joo.get("type").getAsString();
                // Subtable names get the "本单." prefix, which then also starts every field key
                // built from that tname.
                if(type.equals("subtable")){
                    tname= "本单."+tname;
                }
                JsonArray newjarr = new JsonArray();
                JsonObject  flds=joo.getAsJsonObject("ftypes");
                // Each input row becomes one object whose keys are "tname.fieldname". For example,
                // type "subtable", tname "Order", ftypes {"amt":{"dbfn":"AMT","pt":"n"}} and the
                // row {"AMT":5} give {"本单.Order.amt":{"t":"n","d":"5"}}.
                for (JsonElement a : jarr) {
                    JsonObject oo = new JsonObject();
                    JsonObject ooo=a.getAsJsonObject();
                    for (Object f : flds.keySet()) {
                        String fn = f.toString();
                        String fname = tname + "." + fn ;
                        String dbfn=flds.getAsJsonObject(fn).get("dbfn").getAsString();
                        // A field whose dbfn is absent from the row is left out of the output,
                        // while a field present as JSON null is written with an empty string.
                        if(ooo.has(dbfn)){
                        JsonElement v = ooo.get(dbfn);
                        String ptype= flds.getAsJsonObject(fn).get("pt").getAsString();
                        JsonObject tjo= new JsonObject();
                         tjo.addProperty("t",ptype);
                         // For pt "o" the JSON element is copied as it is, so objects and arrays
                         // keep their structure; every other pt is flattened to its string form.
                         switch(ptype){
                             case "o":
                                  if(v==null || v.isJsonNull()){
                                  tjo.addProperty("d","");
                                  }else{
                                  tjo.add("d",v);
                                  }
                                 break;
                             default:
                                 tjo.addProperty("d",v!=null && !v.isJsonNull() ? v.getAsString():"");
                         
                         }
                        oo.add(fname,tjo);
                      }
                    }  
                    newjarr.add(oo);                  
                }
                jo.add(tname,newjarr);
            }
          
        }
        return jo;
    }
    /**
     * 将数据表记录转换为json数组字符串
     * @param base
     * @param rslist [{fname:value}]
     * @param getb
     * @return
     * @throws Exception 
     */
    public static String ConvertToArrayDatas(JdbcBase base, List rslist, GETabletree getb ) throws Exception {
        // Rows are appended as JSON text with a trailing comma after each, which the return
        // statement trims.
        StringBuilder strbuilder = new StringBuilder();
        if (rslist != null && !rslist.isEmpty()) {
            //[{'bid':value,'字段':value}]
            String dbtn = getb.getDbtname();
            Outdb outdb = base.getOutdb(getb.getDbid());
            // An empty id column name makes every row's bid an empty string; otherwise each row
            // must hold a non-null value in that column, because toString is called on it.
            String idfield = outdb.getIdkey(dbtn);
            List<Field> flds=getb.getFields();
            for (Object li : rslist) {
                HashMap rowData = (HashMap) li;
                if(!idfield.isEmpty()){
                 // Example: idfield "ID" and the row {ID:7, NAME:"a", FLAG:null}, with NAME of a
                 // plain type and FLAG of type "b", produce {"bid":"7","NAME":"a","FLAG":false}.
                 strbuilder.append("{\"bid\":\"").append(RegExp.EscapeJson(rowData.get(idfield).toString())).append("\"");
                }else{
                 strbuilder.append("{\"bid\":\"\"");
                }
               // Keys in the output are the database column names, not the field display names.
               for(Field fld:flds){ 
                   String dbnm = fld.getDbfname();
                   Object v = rowData.get(dbnm);     
                   switch(fld.getPureType()){
                       // The "o" values are written unquoted, so the stored value must already be
                       // valid JSON text; null or an empty string becomes "".
                       case "o":
                       strbuilder.append(",\"").append(dbnm).append("\":")
                            .append((v!=null && !v.equals("") )? v :"\"\"");
                           break;
                       // Date and time values are formatted through base.parseFormat and then
                       // escaped inside quotes; null gives an empty string.
                       case "t"://日期时间转换解析
                           String s= v==null?"":base.parseFormat(v).toString();
                            s= RegExp.EscapeJson(s);
                         strbuilder.append(",\"").append(dbnm).append("\":\"").append(s).append("\"");
                           break;
                       // The "b" and "d" values are appended unquoted as they are, with null
                       // turned into false for "b" and into "" for "d".
                       case "b":
                        strbuilder.append(",\"").append(dbnm).append("\":").append((v==null )? "false" :v);
                         break;  
                        case "d":
                        strbuilder.append(",\"").append(dbnm).append("\":").append((v==null )? "\"\"" :v);
                         break;   
                       // Any other type is written as an escaped, quoted string.
                       default:
                       strbuilder.append(",\"").append(dbnm).append("\":\"").append(v==null?"":RegExp.EscapeJson(v.toString())).append("\"");    
                   
                   }
               }
                strbuilder.append("},");
            }
        }
        // Removes the last comma and wraps the result in brackets, so a null or empty list gives
        // "[]".
        return "[" + (strbuilder.length() > 0 ? strbuilder.substring(0, strbuilder.length() - 1) : "") + "]";
    }

    /**
     * 将数据表记录转换为List<GEBill> 不含子表记录
     * @param base
     * @param rslist
     * @param getb
     * @return
     * @throws Exception
     */
    public static List<GEBill> ConvertToBillList(JdbcBase base, List rslist, GETabletree getb) throws Exception {
        // Returns null for a null or empty list, so callers must check for null rather than for an
        // empty list.
        if (rslist != null && !rslist.isEmpty()) {
            List<GEBill> geblist = new ArrayList<>();
            Outdb outdb = base.getOutdb(getb.getDbid());
            String idfield = outdb.getIdkey(getb.getDbtname());
            String pidfield = outdb.getPidkey(getb.getDbtname());
            for (Object li : rslist) {
                HashMap rowData = (HashMap) li;
                // Each bill gets the row's id as a string and its parent id, with a missing parent
                // id turned into an empty string.
                GEBill gebill = new GEBill(getb, rowData.get(idfield).toString(), rowData.get(pidfield)==null ?"":rowData.get(pidfield).toString());
                addFields(gebill, getb, rowData);
                geblist.add(gebill);
            }
            return geblist;
        }
        return null;
    }

    /**
     * Builds one new Field per template field of the node, copying its definition and taking the
     * value from the row under the field's database name, so the node's own Field objects are
     * never handed to the bill.
     */
    public static void addFields(GEBill gebill, GETabletree getb, HashMap rowData) {
        List<Field> flds = getb.getFields();
        Field fd;
        for (Field fld : flds) {
            fd = new Field(fld.getName(),
                    fld.getState(),
                    fld.isReadonly(),
                    fld.isNotnull(),
                    fld.getDbfname(),
                    fld.getType(),
                    fld.getDataspeci(),
                    fld.getDataspeciid(),
                    fld.getPorder(),
                    rowData.get(fld.getDbfname()),
                    fld.getJsonStr(),
                    fld.getDataspecitype(),fld.getDataspecicontent(),fld.getDefaultval(),fld.getModel(),
                    fld.getFieldwidth(),fld.getLockcond(),fld.getPfLockcond(),fld.getViewSelModal(),fld.getFieldtitle(),fld.isDirhide(),fld.getModeloption());
            gebill.addField(fd);
            // A field stored in the "state" column marks the bill locked when its value equals
            // "locked" and unlocked for any other value; a null value leaves the bill's locked
            // flag unchanged.
            if (fd.getDbfname().equals("state")) {
                Object v = fd.getValue();
                if (v != null) {
                    gebill.setLocked(v.equals("locked"));
                }
            }
        }
  

    }

  

}
