/*
 * Builds and runs MySQL DDL and information_schema queries through a JdbcBase, rewrites query SQL
 * with a JSON "strategy", and seeds a fresh installation with its default tables and rows. DDL
 * methods splice backtick-escaped identifiers into statements and rethrow any SQLException with
 * the failing statement in its message. getStrategySql merges extra join and where fragments into
 * an existing SELECT, using topIndex to find clause boundaries outside parentheses.
 * createAllTables builds the fixed system tables, and setDefaultInfo then fills them. Every
 * seeding helper looks up its row first and inserts only when the row is absent.
 */
package dordevio.dao;

import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import dordevio.db.JdbcBase;
import dordevio.db.Outdb;
import dordevio.getable.Field;
import dordevio.getable.GETabletree;
import dordevio.getable.GEView;
import dordevio.handler.BeanListHandler;
import dordevio.oa.File;
import dordevio.oa.Obj;
import dordevio.oa.Opt;
import dordevio.oa.Permi;
import dordevio.oa.Role;
import dordevio.oa.User;
import dordevio.oa.UserRole;
import dordevio.tool.EncryUtil;
import dordevio.tool.myMD5;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Every member is static and stateless; each call works only through the JdbcBase passed in, which
 * supplies the connection, the Gson instance, the current user and the unit properties.
 */
public class DbDao {

    /*--------------------------------------------------表类--------------------------------------------------*/
    private static String escapeName(String name){
        // Doubles every backtick so a name cannot close the surrounding `...` quoting: a`b becomes
        // a``b and is emitted as `a``b`. String.valueOf turns a null name into the text "null"
        // instead of throwing.
        return String.valueOf(name).replace("`", "``");
    }
    /**
     * Creates a table with a VARCHAR primary key `id`, a `pid` defaulting to '' and the state and
     * create/update audit columns. There is no IF NOT EXISTS, so an existing name makes the server
     * reject the statement.
     */
    public static void addTable(JdbcBase base,String tname) throws SQLException{
        String sql="";
        try{
            sql="CREATE TABLE `"+escapeName(tname)+"` ( "
                    +" `id` VARCHAR(45) NOT NULL, "
                    +" `pid` VARCHAR(45) NULL DEFAULT '', "
                    +" `state` VARCHAR(45) NULL, "
                    +" `createname` VARCHAR(45) NULL, "
                    +" `createtime` DATETIME NULL, "
                    +" `updatename` VARCHAR(45) NULL, "
                    +" `updatetime` DATETIME NULL, "
                    +" PRIMARY KEY (`id`))"
                    +"ENGINE = InnoDB DEFAULT CHARACTER SET = utf8 COLLATE = utf8_unicode_ci;";
            // The DDL carries no placeholders, so every update here passes an empty parameter
            // array.
            Object[]params={};
            base.update(sql, params);
        }catch(SQLException ex){
            // The new exception carries only text: the statement in square brackets followed by
            // the driver exception's toString. sql starts as "" so the brackets are empty if
            // building the statement itself failed.
            throw new SQLException("["+sql+"]"+ex.toString());
        }
    }
    public static void dropTable(JdbcBase base,String tname) throws SQLException{
        String sql="";
        try{
            sql="DROP TABLE `"+escapeName(tname)+"` ;";
            Object[]params={};
            base.update(sql, params);
        }catch(SQLException ex){
            throw new SQLException("["+sql+"]"+ex.toString());
        }
    }
    /**
     * The column type comes from getDbType, so decimal is passed as its len argument; for the 文本
     * label and "100" the column becomes VARCHAR(100).
     */
    public static void addField(JdbcBase base,String tname,String fname,String type,String decimal,boolean notnull) throws SQLException{
        String sql="";
        try{
            sql="ALTER TABLE `"+escapeName(tname)+"` ADD COLUMN"
                    +" `"+escapeName(fname)+"` "+getDbType(type,decimal)+" ";
            // The nullable branch ends with a semicolon and the NOT NULL branch does not. NOT NULL
            // gets no DEFAULT, so adding it to a table that already has rows relies on the
            // server's implicit default.
            if (!notnull) sql=sql+" NULL DEFAULT NULL ;";
            else sql=sql+" NOT NULL ";
            Object[]params={};
            base.update(sql, params);
        }catch(SQLException ex){
            throw new SQLException("["+sql+"]"+ex.toString());
        }
    }
    /**
     * Adds several nullable columns in one ALTER TABLE statement. fnames, types and decimals are
     * read by the same index, so types and decimals need at least as many entries as fnames, or
     * get(i) throws.
     */
    public static void addFields(JdbcBase base,String tname,List<String> fnames,List<String> types,List<String> decimals) throws SQLException{
        String sql="";
        try{
            sql="ALTER TABLE `"+escapeName(tname)+"` ";
            for(int i=0;i<fnames.size();i++){
                // Two fields a (整数) and b (小数) give "ALTER TABLE `t`  ADD COLUMN `a` INT(11) NULL
                // , ADD COLUMN `b` DOUBLE NULL ".
                sql=sql+" ADD COLUMN `"+escapeName(fnames.get(i))+"` "+getDbType(types.get(i),decimals.get(i))+" NULL ";
                // The comma goes after every clause except the last. An empty fnames list leaves
                // only "ALTER TABLE `t` ", which is still sent to the server.
                if (i<fnames.size()-1)sql=sql+",";
            }
            Object[]params={};
            base.update(sql, params);
        }catch(SQLException ex){
            throw new SQLException("["+sql+"]"+ex.toString());
        }

    }   
    /**
     * Drops one column by name; both identifiers are escaped, and errors come back with the
     * statement in brackets like the other DDL methods.
     */
    public static void delField(JdbcBase base,String tname,String fname) throws SQLException{
        String sql="";
        try{
            sql="ALTER TABLE `"+escapeName(tname)+"` DROP COLUMN `"+escapeName(fname)+"`;"; 
            Object[]params={};
            base.update(sql, params);
        }catch(SQLException ex){
            throw new SQLException("["+sql+"]"+ex.toString());
        }
    }    
    /**
     * CHANGE COLUMN repeats the same escaped name as old and new name, so only the type and
     * nullability change. len is passed to getDbType as the length argument.
     */
    public static void editFieldType(JdbcBase base,String tname,String fname,String type,boolean notnull,String len) throws SQLException{
        String sql="";
        try{
            sql="ALTER TABLE `"+escapeName(tname)+"` CHANGE COLUMN `"+escapeName(fname)+"` `"+escapeName(fname)+"` "+getDbType(type,len)+" ";
            // The `id` column always gets NOT NULL whatever notnull says, because addTable makes
            // it the primary key. The name check is exact and case-sensitive.
            if (!notnull&&!fname.equals("id")) sql=sql+" NULL DEFAULT NULL ;";
            else sql=sql+" NOT NULL ";
            Object[]params={};
            base.update(sql, params);
        }catch(SQLException ex){
            // Unlike the other wrappers, this message puts the statement in 【】 brackets.
            throw new SQLException("【"+sql+"】"+ex.toString());
        }
    }
    /**
     * Joins the flist entries with commas by toString and puts that list inside the parentheses
     * exactly as given, with no backticks or escaping. Table and index names are escaped.
     */
    public static void addIndex(JdbcBase base,String tname,String indexname,List flist,boolean unique,String type) throws SQLException{
        String fname="";
        // A null or empty column list returns without sending anything, because "()" would not be
        // a valid index definition.
        if (flist==null||flist.isEmpty()) return;
        // For entries "a" and "b" the loop builds "a,b"; the comma is added before every entry
        // except the first.
        for(Object o:flist){   if (!fname.equals("")) fname=fname+",";fname=fname+o.toString(); }
        String sql = "";
        try {
            // With unique=true, type "BTREE" and columns "a,b" on table t the statement is "ALTER
            // TABLE `t` ADD UNIQUE INDEX `i` (a,b) USING BTREE;". A null or empty type drops the
            // USING part.
            sql = "ALTER TABLE `" + escapeName(tname) + "` ADD " + (unique ? "UNIQUE" : "") + " INDEX `" + escapeName(indexname) + "` (" + fname + ") "
                    + (type == null || type.isEmpty() ? "" : "USING " + type)
                    + ";";
            Object[] params = {};
            base.update(sql, params);
        } catch (SQLException ex) {
            throw new SQLException("[" + sql + "]" + ex.toString());
        }
    }
    /**
     * Drops an index by name; a missing index makes the server raise an error, which is rethrown
     * with the statement.
     */
    public static void delIndex(JdbcBase base,String tname,String indexname) throws SQLException{
        String sql="";
        try{
            sql="ALTER TABLE `"+escapeName(tname)+"` DROP INDEX `"+escapeName(indexname)+"`;"; 
            Object[]params={};
            base.update(sql, params);
        }catch(SQLException ex){
            throw new SQLException("["+sql+"]"+ex.toString());
        }
    }
    /**
     * Reads the column list of one table from information_schema.COLUMNS, restricted to the schema
     * named in the unit property "dbn".
     */
    public static List<Field> getTableFields(JdbcBase base,String tablename) throws SQLException{
        // The "dbn" unit property is stored encrypted and must be decrypted with EncryUtil before
        // it can be compared with TABLE_SCHEMA.
        String dbname=EncryUtil.decrypt(base.getUnitPropInfo("dbn"));        
        // The aliases dbfname, type and notnull are the names BeanListHandler maps onto Field
        // properties. The if() turns is_nullable 'YES' into true and anything else into false.
        String sql="select column_name as dbfname,column_type as type,if(is_nullable='YES',true,false) as notnull from information_schema.`COLUMNS`\n"                
+" where TABLE_SCHEMA=? and TABLE_NAME=? ;";
        Object[] params={dbname,tablename};
        // The unchecked cast depends on BeanListHandler building a List of Field objects from the
        // rows.
        return (List<Field>) base.query(sql, params, new BeanListHandler(Field.class));  
    }
    
    /**
     * Fetches every column of the table and scans it; each call runs the information_schema query
     * again.
     */
    public static boolean isExistField(JdbcBase base,String tablename,String fdbname) throws SQLException{
        List<Field> flds=getTableFields(base,tablename);
        for(int i=0;i<flds.size();i++){
            Field fld=flds.get(i);
            // The comparison is exact and case-sensitive on the name that information_schema
            // returns.
            if (fld.getDbfname().equals(fdbname)) return true;
        }
        return false;
    }
    /**
     * Asks the server whether a database with this name exists. The name is bound as a parameter,
     * but SHOW ... LIKE still treats % and _ as wildcards, so "a_b" also matches a database named
     * "axb".
     */
    public static boolean isExistDb(JdbcBase base,String dbname) throws Exception{
        // This method opens the connection itself and closes it in finally. try-with-resources
        // closes only the statement, so the finally close is what releases the connection.
        Connection conn=base.getConnection(true);            
        // Any row at all means a match; the row content is not read.
        try (PreparedStatement stat=conn.prepareStatement("show databases like ?")){
            stat.setString(1, dbname);
            ResultSet resultSet=stat.executeQuery();
            return resultSet.next();
        }catch(Exception ex){
            throw ex;
        }finally{
            // Runs on both the return and the rethrow paths. The result set is closed along with
            // its statement when try-with-resources exits.
            conn.close();
        }
    }
    /**
     * Same pattern as isExistDb, but with SHOW TABLES, so it checks the schema the connection
     * currently uses. The LIKE wildcards apply here too.
     */
    public static boolean isExistDbTable(JdbcBase base,String dbtname) throws Exception{
        Connection conn=base.getConnection(true);            
        try (PreparedStatement stat=conn.prepareStatement("show tables like ?")){
            stat.setString(1, dbtname);
            ResultSet resultSet=stat.executeQuery();
            return resultSet.next();
        }catch(Exception ex){
            throw ex;
        }finally{
            conn.close();
        } 
    }
    //括号外第一个关键字(不分大小写)或多余右括号的位置,没有时为sql长度
    private static int topIndex(String sql,int from,String... words){
        // depth counts open parentheses; keywords are only recognised while depth is 0, so text
        // inside a subquery or function call is skipped.
        int depth=0;
        for(int i=from;i<sql.length();i++){
            char c=sql.charAt(i);
            // A ')' at depth 0 has no partner inside the scanned range. It marks the end of the
            // enclosing expression, so its index is returned just like a keyword match.
            if (c=='(') depth++;
            else if (c==')') { if (depth==0) return i; depth--; }
            else if (depth==0) for (String wd:words) if (sql.regionMatches(true,i,wd,0,wd.length())) return i;
        }
        // sql.length() means "not found", and callers can use it directly as an end index for
        // substring.
        return sql.length();
    }
    /**
     * Merges a JSON strategy of the form {"joinsql": "...", "wheresql": "..."} into sql. Each
     * fragment first goes through SysDao.setSysVarVals with the current user, and the join is
     * applied before the where condition.
     */
    public static String getStrategySql(JdbcBase base,String sql,String strgy) throws Exception{
        String whereaddss="";
        String jointables="";
        // An empty strategy string skips parsing. Unparseable JSON is caught and ignored, which
        // leaves both fragments empty, so the SQL comes back unchanged.
        if (!strgy.equals("")){
            try{            
                JsonObject jo=base.getGson().fromJson(strgy, JsonObject.class);
                jointables=jo.has("joinsql")?jo.get("joinsql").getAsString():"";
                whereaddss=jo.has("wheresql")?jo.get("wheresql").getAsString():"";
            }catch(Exception e){}
        }
        // The join text has to sit between FROM and WHERE, so it is spliced in front of " where ".
        // When there is no " where ", it is appended to the end.
        if (!jointables.equals("")){
            jointables=SysDao.setSysVarVals(jointables,base.getUser(),base);
            // The contains check and replace are case-sensitive and need spaces on both sides.
            // replace acts on every occurrence, including one inside a subquery, unlike the
            // depth-aware topIndex used below.
            if (sql.contains(" where "))sql=sql.replace(" where ", " "+jointables+" where ");
            else sql=sql+" "+jointables;
        }
        if (!whereaddss.equals("")){
            whereaddss=SysDao.setSysVarVals(whereaddss, base.getUser(), base);
            // Only a top-level " where " counts (case-insensitive), so a WHERE inside a
            // parenthesised subquery does not capture the extra condition.
            int w=topIndex(sql,0," where ");
            if (w<sql.length()){
                // 7 is the length of " where ", so w now points just past the keyword, at the
                // first character of the existing condition.
                w+=7;
                // The existing condition ends at the first top-level GROUP BY, ORDER BY or LIMIT,
                // or at an unmatched ')'. With none of these it ends at the end of the string.
                int e=topIndex(sql,w," group by "," order by "," limit ");
                // For "select * from t where a=1 order by b" and wheresql "b>0", w is 22 and e is
                // 25, giving "select * from t where  (b>0) and (a=1)  order by b". The parentheses
                // keep an OR in either side from escaping the AND.
                sql=sql.substring(0,w)+" ("+whereaddss+") and ("+sql.substring(w,e)+") "+sql.substring(e);
            }
            else sql=sql+" where ("+whereaddss+")";
        }        
        return sql;
    }

    /**
     * Maps the application's field-type labels to MySQL column types. len is trimmed and used as
     * the size when it is non-null and non-empty. A null type makes the string switch throw
     * NullPointerException.
     */
    public static String getDbType(String type,String len){
        switch(type){
            case "整数":return "INT(11)";
            case "小数":return "DOUBLE";
            // 文本 with len "50" gives VARCHAR(50); null or "" falls back to VARCHAR(200). A len of
            // only spaces is not empty, so it trims to "VARCHAR()".
            case "文本":return len!=null&&!len.isEmpty()?"VARCHAR("+len.trim()+")":"VARCHAR(200)";
            case "时间":return "TIME";
            case "日期":return "DATE";
            case "日期时间":return "DATETIME";
            case "备注":
                // isDigits returns false for null and "", so those fall to the else branch and get
                // plain TEXT. "500" gives TEXT(500), and a non-numeric len such as "MEDIUM" is
                // used as a prefix, giving MEDIUMTEXT.
                if (NumberUtils.isDigits(len)) return len!=null&&!len.isEmpty()?"TEXT("+len.trim()+")":"TEXT";
                else return len!=null&&!len.isEmpty()?len.trim()+"TEXT":"TEXT";                
            case "是否":return "TINYINT(1)";
            case "图片":
            case "附件":return len!=null&&!len.isEmpty()?"VARCHAR("+len.trim()+")":"VARCHAR(300)";
            case "图表":return len!=null&&!len.isEmpty()?"VARCHAR("+len.trim()+")":"VARCHAR(200)";
            // Any label not listed is returned as is, so a raw MySQL type such as "BIGINT" passes
            // straight into the DDL.
            default:return type;
        }
    }
    /*-----------------------------------------------------基本表初始化类----------------------------------------------------*/
    
    public static String getBaseDbid(){return "0";}
    /**
     * The base database is recorded in outdb under id "0" with this name and the type below;
     * addBaseDbInfo writes that row, and the seeded views and tables are tagged with the same id.
     */
    public static String getBaseDbName(){return "Base";}
    public static String getBaseDbType(){return "Base";}
    
    /**
     * Fills the system tables with their default rows, so createAllTables must already have run.
     * Each step skips rows that already exist, so running it again adds only what is missing.
     */
    public static void setDefaultInfo(JdbcBase base) throws Exception {
        addBaseDbInfo(base);        
        // The admin role must exist before addAdminUser, which links the new user to it by name,
        // and before addDefaultObjs, which dereferences it without a null check.
        addRole(base, myString.adminRoleName());
        addRole(base, "系统管理");
        // Runs after the admin role is created and before any object, because it only links the
        // user to a role it can find.
        addAdminUser(base);
        // Operation types must exist before addDefaultObjs: addObj grants the admin role one
        // permission per operation returned by OptDao.getAll at that moment, and only when the
        // object is new.
        addOpts(base);
        addDefaultObjs(base);
        // Inside this call the "计划任务" folder is created before "计划任务模板", because the second looks
        // up the first and uses its id.
        addDefaultFolders(base);
        addDefaultGETables(base);
        addDefaultGEViews(base);         
        // Added last, after all admin permissions have been granted; nothing in this method gives
        // it permissions.
        addRole(base, "anyone");
    }

    /**
     * Inserts the built-in view definitions, each looked up by a fixed id and added only when
     * missing, so existing definitions are never overwritten. All rows share one timestamp taken
     * at the start.
     */
    private static void addDefaultGEViews(JdbcBase base) throws SQLException {
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        // findNoInit is used for the lookup; the returned value is only tested for null here.
        GEView gev = GEViewDao.findNoInit(base, "9");
        if (gev == null) {
            // Views "9" and "15" get the 目录 type and empty trailing strings. The later views pass
            // "9" in the next-to-last argument.
            gev = new GEView("9", getBaseDbid(), "系统变量", "{}", "sys", date, "sys", date, "目录", "启用", "", "");
            GEViewDao.add(base, gev);
        }
        gev = GEViewDao.findNoInit(base, "15");
        if (gev == null) {
            gev = new GEView("15", getBaseDbid(), "自动编号", "{}", "sys", date, "sys", date, "目录", "启用", "", "");
            GEViewDao.add(base, gev);
        }
        gev = GEViewDao.findNoInit(base, "13");
        if (gev == null) {
            // The content JSON holds the view's select expression, its source tables, its
            // parameters and its output fields. "sel" is the column list, and every field
            // expression refers to its table by name, as in [系统变量.当前用户帐号].
            gev = new GEView("13", getBaseDbid(), "当前用户帐号", "{\"type\":\"系统变量\",\"pre\":\"\",\"sql\":\"\",\"sel\":\"  mesatb38.f12 AS 当前用户帐号  \",\"tables\":[{\"fid\":1,\"tid\":\"38\",\"tname\":\"系统变量\",\"dbtname\":\"mesatb38\",\"type\":\"主表\"}],\"params\":[],\"fields\":[{\"fid\":2,\"oname\":\"当前用户帐号\",\"otype\":\"文本\",\"expression\":\"[系统变量.当前用户帐号]\"}]}", "sys", date, "sys", date, "系统变量", "启用", "9", "");
            GEViewDao.add(base, gev);
        }
        gev = GEViewDao.findNoInit(base, "12");
        if (gev == null) {
            gev = new GEView("12", getBaseDbid(), "当前日期时间", "{\"type\":\"系统变量\",\"pre\":\"\",\"sql\":\"\",\"sel\":\"  mesatb38.f11 AS 当前日期时间  \",\"tables\":[{\"fid\":1,\"tid\":\"38\",\"tname\":\"系统变量\",\"dbtname\":\"mesatb38\",\"type\":\"主表\"}],\"params\":[],\"fields\":[{\"fid\":2,\"oname\":\"当前日期时间\",\"otype\":\"日期时间\",\"expression\":\"[系统变量.当前日期时间]\"}]}", "sys", date, "sys", date, "系统变量", "启用", "9", "");
            GEViewDao.add(base, gev);
        }
        gev = GEViewDao.findNoInit(base, "10");
        if (gev == null) {
            gev = new GEView("10", getBaseDbid(), "当前日期", "{\"type\":\"系统变量\",\"pre\":\"\",\"sql\":\"\",\"sel\":\"  mesatb38.f9 AS 当前日期  \",\"tables\":[{\"fid\":1,\"tid\":\"38\",\"tname\":\"系统变量\",\"dbtname\":\"mesatb38\",\"type\":\"主表\"}],\"params\":[],\"fields\":[{\"fid\":1,\"oname\":\"当前日期\",\"otype\":\"日期\",\"expression\":\"[系统变量.当前日期]\"}]}", "sys", date, "sys", date, "系统变量", "启用", "9", "");
            GEViewDao.add(base, gev);
        }
        gev = GEViewDao.findNoInit(base, "24");
        if (gev == null) {
            gev = new GEView("24", getBaseDbid(), "扫条码", "{\"type\":\"系统变量\",\"pre\":\"\",\"sql\":\"\",\"sel\":\"  mesatb38.f15 AS 扫条码  \",\"tables\":[{\"fid\":2,\"tid\":38,\"tname\":\"系统变量\",\"dbtname\":\"mesatb38\",\"type\":\"主表\",\"dbid\":\"0\"}],\"params\":[],\"fields\":[{\"fid\":1,\"oname\":\"扫条码\",\"otype\":\"文本\",\"expression\":\"[系统变量.扫条码]\"}]}", "sys", date, "sys", date, "系统变量", "启用", "9", "");
            GEViewDao.add(base, gev);
        }
        
        gev = GEViewDao.findNoInit(base, "14");
        if (gev == null) {
            // This view declares two numeric parameters, 开始 and 结束, and returns one integer
            // column, 序号.
            gev = new GEView("14", getBaseDbid(), "序号列表", "{\"type\":\"numlist\",\"pre\":\"\",\"sql\":\"\",\"sel\":\" mesatb38.f16 AS 序号  \",\"tables\":[{\"fid\":1570864257901,\"tid\":\"38\",\"tname\":\"系统变量\",\"dbtname\":\"mesatb38\",\"type\":\"主表\",\"dbid\":\"0\"}],\"params\":[{\"name\":\"开始\",\"t\":\"数值\",\"d\":\"\",\"fid\":1},{\"name\":\"结束\",\"t\":\"数值\",\"d\":\"\",\"fid\":2}],\"fields\":[{\"fid\":3,\"oname\":\"序号\",\"otype\":\"整数\",\"expression\":\"[序号列表.序号]\"}]}", "sys", date, "sys", date, "numlist", "启用", "9", "");
            GEViewDao.add(base, gev);
        }
        gev = GEViewDao.findNoInit(base, "1001");
        if (gev == null) {
            // The admin account name is concatenated into the view SQL when the row is created, so
            // the stored list query excludes that one user by name.
            gev = new GEView("1001", getBaseDbid(), "用户列表", "{\"type\":\"list\",\"pre\":\"\",\"sql\":\"  FROM users where name<>'"+myString.adminUserName()+"' \",\"sel\":\"  users.name AS 用户名, users.phonenum AS 手机号码,users.email AS 电子邮箱 \",\"tables\":[],\"params\":[],\"fields\":[{\"oname\":\"用户名\",\"otype\":\"文本\",\"expression\":\"\",\"fid\":1},{\"fid\":2,\"oname\":\"手机号码\",\"otype\":\"文本\",\"expression\":\"\"},{\"fid\":3,\"oname\":\"电子邮箱\",\"otype\":\"文本\",\"expression\":\"\"}]}", "sys", date, "sys", date, "list", "启用", "9", "");
            GEViewDao.add(base, gev);
        }
        gev = GEViewDao.findNoInit(base, "1002");
        if (gev == null) {
            // The view's SQL filters files by objid against the parameter written as 参数.表单ID and
            // by type '附件'. That placeholder is left in the stored text for later substitution.
            gev = new GEView("1002", getBaseDbid(), "附件查询", "{\"type\":\"list\",\"pre\":\"\",\"sql\":\"  FROM files where objid=参数.表单ID and type='附件' \",\"sel\":\"  id as id,filename AS 名称,filepath AS 路径 \",\"tables\":[],\"params\":[{\"name\":\"表单ID\",\"t\":\"文本\",\"d\":\"\",\"fid\":1}],\"fields\":[{\"oname\":\"id\",\"otype\":\"文本\",\"expression\":\"\",\"fid\":1},{\"fid\":2,\"oname\":\"名称\",\"otype\":\"文本\",\"expression\":\"\"},{\"fid\":3,\"oname\":\"路径\",\"otype\":\"文本\",\"expression\":\"\"}]}", "sys", date, "sys", date, "list", "启用", "9", "");
            GEViewDao.add(base, gev);
        }
    }
    
    /**
     * Seeds the table tree with a folder entry and one child table definition. The GETabletree
     * objects are built first and then inserted only if their id is not already present.
     */
    private static void addDefaultGETables(JdbcBase base) throws SQLException {
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        // The first entry has the 目录 type and an empty content string; its id is repeated as the
        // last constructor argument of the second entry.
        GETabletree getb = new GETabletree("bb303788f3314f18", getBaseDbid(), "基本资料", "", "sys", 0, "", date, date, "", "目录", "启用", "");
        if (GETabletreeDao.findNoInit(base, getb.getId()) == null) {
            GETabletreeDao.add(base, getb);
        }
        // The content JSON describes each field by display name: its type, the database column
        // (dbfname), its visibility and its display order (porder). fieldcounts gives the count
        // used for column numbering.
        getb = new GETabletree("dcd2fc56c8ae4a55", getBaseDbid(), "系统变量", "{\"fields\":{\"id\":{\"dataspeci\":\"\",\"dataspeciid\":\"\",\"type\":\"整数\",\"dbfname\":\"id\",\"state\":\"隐藏\",\"porder\":1001,\"content\":\"\"},\"pid\":{\"dataspeci\":\"\",\"dataspeciid\":\"\",\"type\":\"整数\",\"dbfname\":\"pid\",\"state\":\"隐藏\",\"porder\":1002,\"content\":\"\"},\"state\":{\"dataspeci\":\"\",\"dataspeciid\":\"\",\"type\":\"文本\",\"dbfname\":\"state\",\"state\":\"隐藏\",\"porder\":1003,\"content\":\"\"},\"建立人\":{\"dataspeci\":\"\",\"dataspeciid\":\"\",\"type\":\"文本\",\"dbfname\":\"createname\",\"state\":\"显示\",\"porder\":1004,\"content\":\"\"},\"建立日期\":{\"dataspeci\":\"\",\"dataspeciid\":\"\",\"type\":\"日期时间\",\"dbfname\":\"createtime\",\"state\":\"显示\",\"porder\":1005,\"content\":\"\"},\"修改人\":{\"dataspeci\":\"\",\"dataspeciid\":\"\",\"type\":\"文本\",\"dbfname\":\"updatename\",\"state\":\"显示\",\"porder\":1006,\"content\":\"\"},\"修改日期\":{\"dataspeci\":\"\",\"dataspeciid\":\"\",\"type\":\"日期时间\",\"dbfname\":\"updatetime\",\"state\":\"显示\",\"porder\":1007,\"content\":\"\"},\"iid\":{\"dataspeci\":\"\",\"dataspeciid\":\"\",\"type\":\"文本\",\"dbfname\":\"iid\",\"state\":\"隐藏\",\"porder\":1008,\"content\":\"\"},\"当前日期\":{\"dataspeci\":\"\",\"dataspeciid\":\"0\",\"type\":\"日期\",\"dbfname\":\"f9\",\"state\":\"显示\",\"porder\":9,\"content\":{\"viewfields\":{}}},\"当前日期时间\":{\"dataspeci\":\"\",\"dataspeciid\":\"0\",\"type\":\"日期时间\",\"dbfname\":\"f11\",\"state\":\"显示\",\"porder\":11,\"content\":{\"viewfields\":{}}},\"当前用户帐号\":{\"dataspeci\":\"\",\"dataspeciid\":\"0\",\"type\":\"文本\",\"dbfname\":\"f12\",\"state\":\"显示\",\"porder\":12,\"content\":{\"viewfields\":{}}},\"自动编号\":{\"dataspeci\":\"\",\"dataspeciid\":\"0\",\"type\":\"文本\",\"dbfname\":\"f13\",\"state\":\"显示\",\"porder\":13,\"content\":{\"viewfields\":{}}},\"UUID\":{\"dataspeci\":\"\",\"type\":\"文本\",\"dbfname\":\"f14\",\"porder\":14,\"content\":{\"viewfields\":{},\"viewparams\":{}},\"name\":\"UUID\",\"dataspeciid\":\"\",\"state\":\"显示\"},\"扫条码\":{\"dataspeci\":\"\",\"type\":\"文本\",\"dbfname\":\"f15\",\"state\":\"显示\",\"readonly\":false,\"porder\":15,\"content\":{\"viewfields\":{},\"viewparams\":{}}}},\"fieldcounts\":16}", "sys", 0, "", date, date, "mesatbdcd2fc56c8ae4a55", "主表", "启用", "bb303788f3314f18");
        if (GETabletreeDao.findNoInit(base, getb.getId()) == null) {
            GETabletreeDao.add(base, getb);
        }
    }

    /**
     * Creates top-level folders by name when missing. A folder is a File row typed 文件夹, with 0 in
     * the first two constructor arguments for the top-level ones.
     */
    private static void addDefaultFolders(JdbcBase base) throws SQLException {
        long time = System.currentTimeMillis();
        Date date = new Date(time);

        File currentfolder = FileDao.findFolderByName(base, "通知消息");
        if (currentfolder == null) {
            currentfolder = new File(0, 0, "", "", "文件夹", "通知消息", "", "", "sys", date);
            FileDao.add(base, currentfolder);
        }
        currentfolder = FileDao.findFolderByName(base, "计划任务");
        if (currentfolder == null) {
            currentfolder = new File(0, 0, "", "", "文件夹", "计划任务", "", "", "sys", date);
            FileDao.add(base, currentfolder);
        }
        currentfolder = FileDao.findFolderByName(base, "计划任务模板");
        if (currentfolder == null) {
            // This lookup relies on the "计划任务" block above, which creates that folder if it was
            // absent, so fl is found by the time this runs.
            File fl = FileDao.findFolderByName(base, "计划任务");
            currentfolder = new File(0, fl.getId(), "", "", "文件夹", "计划任务模板", "", "", "sys", date);
            FileDao.add(base, currentfolder);
        }
        currentfolder = FileDao.findFolderByName(base, "安全管理");
        if (currentfolder == null) {
            currentfolder = new File(0, 0, "", "", "文件夹", "安全管理", "", "", "sys", date);
            FileDao.add(base, currentfolder);
        }
        currentfolder = FileDao.findFolderByName(base, "规章制度");
        if (currentfolder == null) {
            currentfolder = new File(0, 0, "", "", "文件夹", "规章制度", "", "", "sys", date);
            FileDao.add(base, currentfolder);
        }
        currentfolder = FileDao.findFolderByName(base, "企业文化");
        if (currentfolder == null) {
            currentfolder = new File(0, 0, "", "", "文件夹", "企业文化", "", "", "sys", date);
            FileDao.add(base, currentfolder);
        }

    }

    /**
     * Registers the seven operation names from myString, each looked up first so names already
     * present are not inserted twice.
     */
    private static void addOpts(JdbcBase base) throws SQLException {
        if (OptDao.find(base, myString.authorityAddName()) == null) {
            OptDao.add(base, new Opt(0, myString.authorityAddName()));
        }
        if (OptDao.find(base, myString.authorityEditName()) == null) {
            OptDao.add(base, new Opt(0, myString.authorityEditName()));
        }
        if (OptDao.find(base, myString.authorityDelName()) == null) {
            OptDao.add(base, new Opt(0, myString.authorityDelName()));
        }
        if (OptDao.find(base, myString.authorityQueryName()) == null) {
            OptDao.add(base, new Opt(0, myString.authorityQueryName()));
        }
        if (OptDao.find(base, myString.authorityLockName()) == null) {
            OptDao.add(base, new Opt(0, myString.authorityLockName()));
        }
        if (OptDao.find(base, myString.authorityExportName()) == null) {
            OptDao.add(base, new Opt(0, myString.authorityExportName()));
        }
        if (OptDao.find(base, myString.authorityImportName()) == null) {
            OptDao.add(base, new Opt(0, myString.authorityImportName()));
        }
    }

    /**
     * Registers each built-in object as a title, internal name and description. Only "salelines"
     * gets a description. Each new object also receives admin permissions through addObj.
     */
    private static void addDefaultObjs(JdbcBase base) throws Exception {
        addObj(base, "文件", "files", "");
        addObj(base, "文章", "articles", "");
        addObj(base, "目录分类", "category", "");
        addObj(base, "通知消息", "msgs", "");
        addObj(base, "日志", "logs", "");
        addObj(base, "角色", "roles", "");
        addObj(base, "计划任务", "tasks", "");
        addObj(base, "用户", "users", "");
        addObj(base, "权限", "permi", "");
        addObj(base, "系统管理", "systemadmin", "");
        addObj(base, "网站", "system", "");
        addObj(base, myString.modelName(), "getable", "");
        addObj(base, "业绩图表", "salelines", "统计图表");
        addObj(base, "外源接口", "outdb", "");

    }

    /**
     * Inserts one object and grants the admin role a permission for every registered operation on
     * it. Objects that already exist return at once, so operations added later are not granted on
     * them by this method.
     */
    private static void addObj(JdbcBase base,String objtitle, String objname, String description) throws Exception {
        Obj obj = ObjDao.find(base,objname);
        // Objects are matched by objname; the objs table in createAllTables also keeps objname and
        // objtitle unique.
        if (obj != null) {
            return;
        }
        obj = new Obj(0, objname, objtitle, description);
        ObjDao.add(base,obj);
        // The object is read back after insert because the id is generated by the database.
        // Permissions are keyed by that id.
        obj = ObjDao.find(base,objname);
        //添加所有权限给管理员角色
        Role adminrole = RoleDao.find(base, myString.adminRoleName());
        // Fetches every registered operation, so the number of permissions added for the new
        // object equals the number of operations registered at this point.
        List<Opt> oplist = OptDao.getAll(base);
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        for (Opt opt : oplist) {
            // Each permission is keyed by object id, role id and operation name. A non-null result
            // from findByObjRoleOpt skips that operation.
            List<Permi> plist = PermiDao.findByObjRoleOpt(base, obj.getId(), adminrole.getId(), opt.getTypename());
            if (plist != null) {
                continue;
            }
            Permi permi = new Permi(0, adminrole.getId(), obj.getId(), "sys", date, opt.getTypename(), "", -1);
            // The salt is computed with the unit from "roleid|objid|operation", for example "2|5|"
            // followed by the operation name. It must be derived from the same values that are
            // stored in the row.
            permi.setSalt(myMD5.getSalt(base.getUnit(), adminrole.getId() + "|" + obj.getId() + "|" + opt.getTypename()));
            PermiDao.add(base, permi);
        }
    }

    /**
     * Creates the administrator once, with both the user name and the initial password taken from
     * myString.adminUserName(), and links it to the admin role when that role exists.
     */
    private static void addAdminUser(JdbcBase base) throws Exception {
        String username = myString.adminUserName();
        String password = myString.adminUserName();

        User usr = UserDao.find(base, username);
        if (usr != null) {
            return;
        }
        // (int)(Math.random()*1000000) yields a number from 0 to 999999. It is stored through the
        // constructor and used again in the salt below.
        String pn = String.valueOf((int) (Math.random() * 1000000));
        usr = new User(0, username, "", pn, "@1", "");
        UserDao.add(base, usr);
        // The user is read back to get the generated id, because the password hash below is
        // computed from that id.
        usr = UserDao.find(base, username);
        if (usr != null) {

            // Insert, re-read, hash, then update is the required order: getpassword takes the
            // database id, which does not exist until after the first insert.
            String pwstr = myMD5.getpassword(usr.getId(), password);
            usr.setPassword(pwstr);
            // The salt is built from the name, the stored password hash, pn and "@1", the same pn
            // and "@1" values given to the constructor.
            usr.setSalt(myMD5.getSalt(base.getUnit(), username + usr.getPassword() + pn + "@1"));
            UserDao.update(base, usr);
            // If the admin role is missing, the user is still created but gets no role link.
            Role role = RoleDao.find(base, myString.adminRoleName());
            if (role != null) {
                long time = System.currentTimeMillis();
                Date date = new Date(time);
                UserRole ur = new UserRole(0, usr.getId(), role.getId(), "sys", date, "");
                ur.setSalt(myMD5.getSalt(base.getUnit(), usr.getId() + "|" + role.getId()));
                UserRoleDao.add(base, ur);
            }
        }
    }

    /**
     * Creates a role only when no role with that name exists; the roles table also has a unique
     * key on rolename.
     */
    private static void addRole(JdbcBase base,String rolename) throws SQLException {
        Role role = RoleDao.find(base, rolename);
        if (role != null) {
            return;
        }

        long time = System.currentTimeMillis();
        Date date = new Date(time);
        // The role name is passed for both the name and the description, and the creator is "sys".
        role = new Role(0, rolename, rolename, "sys", date);
        RoleDao.add(base, role);
    }

    /**
     * Ensures the outdb table has the base database row: id from getBaseDbid, with the base name
     * and type and the state 启用.
     */
    private static void addBaseDbInfo(JdbcBase base) throws SQLException {
        Outdb outdb = OutdbDao.findById(base, DbDao.getBaseDbid());
        if (outdb == null) {
            long time = System.currentTimeMillis();
            Date date = new Date(time);
            outdb = new Outdb(DbDao.getBaseDbid(), "", DbDao.getBaseDbName(), DbDao.getBaseDbType(), "启用", "{}", "sys", date, "sys", date);
            OutdbDao.add(base, outdb);
        }
    }
    
    
    /**
     * Builds the fixed system tables in list order. CREATE TABLE IF NOT EXISTS leaves existing
     * tables untouched, so schema changes in these definitions do not reach tables that already
     * exist.
     */
    public static void createAllTables(JdbcBase base) throws SQLException {                
        List<table> tset = new ArrayList<table>();
        String tname = "articles";
        // The table names are fixed literals concatenated without escapeName. Each definition sets
        // InnoDB with utf8 and utf8_unicode_ci, the same settings addTable uses.
        String sql = "CREATE TABLE IF NOT EXISTS `" + tname + "` (\n"
                + "  `id` int(11) NOT NULL AUTO_INCREMENT,\n"
                + "  `title` varchar(100) COLLATE utf8_unicode_ci DEFAULT NULL,\n"
                + "  `content` text COLLATE utf8_unicode_ci,\n"
                + "  `createname` varchar(45) COLLATE utf8_unicode_ci DEFAULT NULL,\n"
                + "  `createtime` datetime DEFAULT NULL,\n"
                + "  `updatetime` datetime DEFAULT NULL,\n"
                + "  `iid` varchar(45) COLLATE utf8_unicode_ci NOT NULL,\n"
                + "  `type` varchar(45) COLLATE utf8_unicode_ci DEFAULT NULL,\n"
                + "  `categoryid` VARCHAR(45) DEFAULT NULL,\n"
                + "  `reskey` TEXT DEFAULT NULL,\n"
                + "  `state` varchar(45) COLLATE utf8_unicode_ci DEFAULT NULL,\n"
                + "  PRIMARY KEY (`id`),\n"
                + "  INDEX `iidindex` (`iid` ASC))\n"
                + " ENGINE=InnoDB AUTO_INCREMENT=7 DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci;";
        tset.add(new table(tname, sql));
        tname = "files";
        sql = "CREATE TABLE IF NOT EXISTS `" + tname + "` (\n"
                + "  `id` int(11) NOT NULL AUTO_INCREMENT,\n"
                + "  `parentid` int(11) DEFAULT NULL,\n"
                + "  `categoryid` VARCHAR(45) DEFAULT NULL,\n"
                + "  `type` varchar(45) CHARACTER SET utf8 DEFAULT NULL,\n"
                + "  `objid` VARCHAR(45) DEFAULT NULL,\n"
                + "  `filename` varchar(100) CHARACTER SET utf8 DEFAULT NULL,\n"
                + "  `filepath` varchar(200) CHARACTER SET utf8 DEFAULT NULL,\n"
                + "  `webpath` varchar(200) CHARACTER SET utf8 DEFAULT NULL,\n"
                + "  `createname` varchar(45) CHARACTER SET utf8 DEFAULT NULL,\n"
                + "  `createtime` datetime DEFAULT NULL,\n"
                + "  `updatetime` datetime DEFAULT NULL,\n"
                + "  `restype` VARCHAR(45) DEFAULT NULL,\n"
                + "  `reskey` TEXT DEFAULT NULL,\n"
                + "  `state` varchar(45) COLLATE utf8_unicode_ci DEFAULT NULL,\n"
                + "  PRIMARY KEY (`id`)\n"
                + ") ENGINE=InnoDB AUTO_INCREMENT=149 DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci;";
        tset.add(new table(tname, sql));
        tname = "getable";
        sql = "CREATE TABLE IF NOT EXISTS `" + tname + "` (\n"
                + "  `id` VARCHAR(45) NOT NULL,\n"
                + "  `name` varchar(45) COLLATE utf8_unicode_ci NOT NULL,\n"
                + "  `dbid` VARCHAR(45) DEFAULT NULL,\n"
                + "  `mark` VARCHAR(100) DEFAULT NULL,\n"
                + "  `dbtname` varchar(45) COLLATE utf8_unicode_ci NOT NULL,\n"
                + "  `treeid` VARCHAR(45) DEFAULT NULL,\n"
                + "  `content` MEDIUMTEXT COLLATE utf8_unicode_ci,\n"
                + "  `version` INT NULL,\n"
                + "  `restype` VARCHAR(45) DEFAULT NULL,\n"
                + "  `reskey` VARCHAR(45) DEFAULT NULL,\n"
                + "  `createname` varchar(45) COLLATE utf8_unicode_ci DEFAULT NULL,\n"
                + "  `createtime` datetime DEFAULT NULL,\n"
                + "  `updatetime` datetime DEFAULT NULL,\n"
                + "  PRIMARY KEY (`id`),\n"
                + "  INDEX `treeidindex` (`treeid` ASC),\n"
                + "  INDEX `versionindex` (`version` ASC)\n"
                + ") ENGINE=InnoDB AUTO_INCREMENT=98 DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci;";
        tset.add(new table(tname, sql));
        tname = "getabletree";
        sql = "CREATE TABLE IF NOT EXISTS `" + tname + "` (\n"
                + "  `id` VARCHAR(45) NOT NULL,\n"
                + "  `name` varchar(45) COLLATE utf8_unicode_ci DEFAULT NULL,\n"
                + "  `dbid` VARCHAR(45) DEFAULT NULL,\n"
                + "  `dbtname` varchar(45) COLLATE utf8_unicode_ci DEFAULT NULL,\n"
                + "  `parentid` VARCHAR(45) NULL DEFAULT '',\n"
                + "  `type` varchar(45) COLLATE utf8_unicode_ci DEFAULT NULL,\n"
                + "  `createname` varchar(45) COLLATE utf8_unicode_ci DEFAULT NULL,\n"
                + "  `createtime` datetime DEFAULT NULL,\n"
                + "  `state` varchar(45) COLLATE utf8_unicode_ci DEFAULT NULL,\n"
                + "  `porder` int(11) DEFAULT NULL,\n"
                + "  `updatetime` datetime DEFAULT NULL,\n"
                + "  `version` VARCHAR(45) DEFAULT NULL,\n"
                + "  `restype` VARCHAR(45) DEFAULT NULL,\n"
                + "  `reskey` VARCHAR(45) DEFAULT NULL,\n"
                + "  `content` MEDIUMTEXT COLLATE utf8_unicode_ci,\n"
                + "  PRIMARY KEY (`id`),\n"
                + "  UNIQUE KEY `name_UNIQUE` (`name`)\n"
                + ") ENGINE=InnoDB AUTO_INCREMENT=33 DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci;";
        tset.add(new table(tname, sql));

        tname = "logs";
        sql = "CREATE TABLE IF NOT EXISTS `" + tname + "` (\n"
                + "  `id` int(11) NOT NULL AUTO_INCREMENT,\n"
                + "  `username` varchar(45) COLLATE utf8_unicode_ci DEFAULT NULL,\n"
                + "  `content` text CHARACTER SET utf8 DEFAULT NULL,\n"
                + "  `userip` varchar(45) COLLATE utf8_unicode_ci DEFAULT NULL,\n"
                + "  `type` varchar(45) COLLATE utf8_unicode_ci DEFAULT NULL,\n"
                + "  `createtime` datetime DEFAULT NULL,\n"
                + "  PRIMARY KEY (`id`),\n"
                + "  INDEX `typeindex` (`type` ASC),\n"
                + "  INDEX `nameindex` (`username` ASC)\n"
                + ") ENGINE=InnoDB AUTO_INCREMENT=509 DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci;";
        tset.add(new table(tname, sql));
        tname = "msgs";
        sql = "CREATE TABLE IF NOT EXISTS `" + tname + "` (\n"
                + "  `id` int(11) NOT NULL AUTO_INCREMENT,\n"
                + "  `title` varchar(100) CHARACTER SET utf8 DEFAULT NULL,\n"
                + "  `content` text CHARACTER SET utf8,\n"
                + "  `createname` varchar(45) CHARACTER SET utf8 DEFAULT NULL,\n"
                + "  `createtime` datetime DEFAULT NULL,\n"
                + "  `updatetime` datetime DEFAULT NULL,\n"
                + "  `reskey` VARCHAR(45) DEFAULT NULL,\n"
                + "  `iid` varchar(45) COLLATE utf8_unicode_ci NOT NULL,\n"
                + "  `state` varchar(45) COLLATE utf8_unicode_ci DEFAULT NULL,\n"
                + "  PRIMARY KEY (`id`),\n"
                + "  INDEX `iidindex` (`iid` ASC)\n"
                + ") ENGINE=InnoDB AUTO_INCREMENT=25 DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci;";
        tset.add(new table(tname, sql));

        tname = "objs";
        sql = "CREATE TABLE IF NOT EXISTS `" + tname + "` (\n"
                + "  `id` int(11) NOT NULL AUTO_INCREMENT,\n"
                + "  `objname` varchar(45) CHARACTER SET utf8 NOT NULL,\n"
                + "  `objtitle` varchar(45) CHARACTER SET utf8 NOT NULL,\n"
                + "  `description` varchar(100) COLLATE utf8_unicode_ci DEFAULT NULL,\n"
                + "  PRIMARY KEY (`id`),\n"
                + "  UNIQUE KEY `tbname_UNIQUE` (`objname`),\n"
                + "  UNIQUE KEY `tbtitle_UNIQUE` (`objtitle`)\n"
                + ") ENGINE=InnoDB AUTO_INCREMENT=15 DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci;";
        tset.add(new table(tname, sql));
        tname = "optype";
        sql = "CREATE TABLE IF NOT EXISTS `" + tname + "` (\n"
                + "  `id` int(11) NOT NULL AUTO_INCREMENT,\n"
                + "  `typename` varchar(45) COLLATE utf8_unicode_ci DEFAULT NULL,\n"
                + "  PRIMARY KEY (`id`),\n"
                + "  UNIQUE KEY `typename_UNIQUE` (`typename`)\n"
                + ") ENGINE=InnoDB AUTO_INCREMENT=6 DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci;";
        tset.add(new table(tname, sql));
        tname = "permi";
        sql = "CREATE TABLE IF NOT EXISTS `" + tname + "` (\n"
                + "  `id` int(11) NOT NULL AUTO_INCREMENT,\n"
                + "  `roleid` int(11) NOT NULL,\n"
                + "  `objid` int(11) NOT NULL,\n"
                + "  `strategyid` int(11) DEFAULT NULL,\n"
                + "  `optype` varchar(45) CHARACTER SET utf8 NOT NULL,\n"
                + "  `salt` varchar(45) CHARACTER SET utf8 DEFAULT NULL,\n"
                + "  `reskey` TEXT DEFAULT NULL,\n"
                + "  `order` int(11) DEFAULT NULL,\n"
                + "  `createtime` datetime DEFAULT NULL,\n"
                + "  `createname` varchar(45) COLLATE utf8_unicode_ci DEFAULT NULL,\n"
                + "  PRIMARY KEY (`id`),\n"
                + "  INDEX `roleidindex` (`roleid` ASC),\n"
                + "  INDEX `objidindex` (`objid` ASC),\n"
                + "  INDEX `optypeindex` (`optype` ASC)\n"
                + ") ENGINE=InnoDB AUTO_INCREMENT=180 DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci;";
        tset.add(new table(tname, sql));
        tname = "roles";
        sql = "CREATE TABLE IF NOT EXISTS `" + tname + "` (\n"
                + "  `id` int(11) NOT NULL AUTO_INCREMENT,\n"
                + "  `rolename` varchar(45) CHARACTER SET utf8 NOT NULL,\n"
                + "  `description` varchar(100) COLLATE utf8_unicode_ci DEFAULT NULL,\n"
                + "  `createtime` datetime DEFAULT NULL,\n"
                + "  `createname` varchar(45) COLLATE utf8_unicode_ci DEFAULT NULL,\n"
                + "  PRIMARY KEY (`id`),\n"
                + "  UNIQUE KEY `rolename_UNIQUE` (`rolename`)\n"
                + ") ENGINE=InnoDB AUTO_INCREMENT=8 DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci;";
        tset.add(new table(tname, sql));
        tname = "tasks";
        sql = "CREATE TABLE IF NOT EXISTS `" + tname + "` (\n"
                + "  `id` int(11) NOT NULL AUTO_INCREMENT,\n"
                + "  `title` varchar(100) CHARACTER SET utf8 DEFAULT NULL,\n"
                + "  `content` text CHARACTER SET utf8,\n"
                + "  `nexttime` datetime DEFAULT NULL,\n"
                + "  `categoryid` VARCHAR(45) DEFAULT NULL,\n"
                + "  `createname` varchar(45) CHARACTER SET utf8 DEFAULT NULL,\n"
                + "  `createtime` datetime DEFAULT NULL,\n"
                + "  `state` varchar(45) CHARACTER SET utf8 DEFAULT NULL,\n"
                + "  `iid` varchar(100) COLLATE utf8_unicode_ci NOT NULL,\n"
                + "  `restype` VARCHAR(45) DEFAULT NULL,\n"
                + "  `updatetime` datetime DEFAULT NULL,\n"
                + "  PRIMARY KEY (`id`),\n"
                + "  INDEX `iidindex` (`iid` ASC)\n"
                + ") ENGINE=InnoDB AUTO_INCREMENT=45 DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci;";
        tset.add(new table(tname, sql));
        tname = "userrole";
        sql = "CREATE TABLE IF NOT EXISTS `" + tname + "` (\n"
                + "  `id` int(11) NOT NULL AUTO_INCREMENT,\n"
                + "  `userid` int(11) DEFAULT NULL,\n"
                + "  `roleid` int(11) DEFAULT NULL,\n"
                + "  `salt` varchar(45) CHARACTER SET utf8 DEFAULT NULL,\n"
                + "  `createname` varchar(45) COLLATE utf8_unicode_ci DEFAULT NULL,\n"
                + "  `createtime` datetime DEFAULT NULL,\n"
                + "  PRIMARY KEY (`id`),\n"
                + "  INDEX `useridindex` (`userid` ASC),\n"
                + "  INDEX `roleidindex` (`roleid` ASC)\n"
                + ") ENGINE=InnoDB AUTO_INCREMENT=32 DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci;";
        tset.add(new table(tname, sql));
        tname = "users";
        sql = "CREATE TABLE IF NOT EXISTS `" + tname + "` (\n"
                + "  `id` int(11) NOT NULL AUTO_INCREMENT,\n"
                + "  `name` varchar(45) CHARACTER SET utf8 NOT NULL,\n"
                + "  `nickname` VARCHAR(100) DEFAULT NULL,\n"
                + "  `password` varchar(45) CHARACTER SET utf8 DEFAULT NULL,\n"
                + "  `phonenum` varchar(45) CHARACTER SET utf8 DEFAULT NULL,\n"
                + "  `email` varchar(45) CHARACTER SET utf8 DEFAULT NULL,\n"
                + "  `salt` varchar(45) CHARACTER SET utf8 DEFAULT NULL,\n"
                + "  `loginid` varchar(45) CHARACTER SET utf8 DEFAULT NULL,\n"
                + "  `logintime` datetime DEFAULT NULL,\n"
                + "  `state` VARCHAR(45) NULL,\n"
                + "  `restype` VARCHAR(45) DEFAULT NULL,\n"
                + "  `wxopenid` VARCHAR(45) DEFAULT NULL,\n"
                + "  `reskey` TEXT DEFAULT NULL,\n"
                + "  `createtime` datetime DEFAULT NULL,\n"
                + "  `createname` varchar(45) COLLATE utf8_unicode_ci DEFAULT NULL,\n"
                + "  PRIMARY KEY (`id`),\n"
                + "  INDEX `wxopenidindex` (`wxopenid` ASC),\n"
                + "  UNIQUE KEY `name_UNIQUE` (`name`)\n"
                + ") ENGINE=InnoDB AUTO_INCREMENT=9 DEFAULT CHARSET=utf8 COLLATE=utf8_unicode_ci;";
        tset.add(new table(tname, sql));
        tname = "geview";
        sql = "CREATE TABLE IF NOT EXISTS `" + tname + "` (\n"
                + "  `id` VARCHAR(45) NOT NULL,\n"
                + "  `parentid` VARCHAR(45) NULL DEFAULT '',\n"
                + "  `dbid` VARCHAR(45) DEFAULT NULL,\n"
                + "  `name` VARCHAR(45) NULL,\n"
                + "  `type` VARCHAR(45) NULL,\n"
                + "  `createname` VARCHAR(45) NULL,\n"
                + "  `createtime` DATETIME NULL,\n"
                + "  `state` VARCHAR(45) NULL,\n"
                + "  `updatetime` DATETIME NULL,\n"
                + "  `updatename` VARCHAR(45) NULL,\n"
                + "  `content` TEXT NULL,\n"
                + "  `precontent` TEXT NULL,\n"
                + "  `sqlcontent` TEXT NULL,\n"
                + "  `selcontent` TEXT NULL,\n"
                + "  `restype` VARCHAR(45) DEFAULT NULL,\n"
                + "  `reskey` VARCHAR(45) DEFAULT NULL,\n"
                + "  PRIMARY KEY (`id`),\n"
                + "  UNIQUE INDEX `name_UNIQUE` (`name` ASC)\n"
                + ")  ENGINE = InnoDB\n"
                + "  DEFAULT CHARACTER SET = utf8\n"
                + "  COLLATE = utf8_unicode_ci;";
        tset.add(new table(tname, sql));
        tname = "gevnum";
        sql = "CREATE TABLE IF NOT EXISTS `" + tname + "` (\n"
                + "  `id` VARCHAR(45) NOT NULL,\n"
                + "  `vid` VARCHAR(45) NULL,\n"
                + "  `vkey` VARCHAR(45) NULL,\n"
                + "  `cnum` INT NULL,\n"
                + "  PRIMARY KEY (`id`),\n"
                + "  INDEX `vidindex` (`vid` ASC),\n"
                + "  INDEX `vkeyindex` (`vkey` ASC)\n"
                + ") ENGINE = InnoDB\n"
                + "DEFAULT CHARACTER SET = utf8\n"
                + "COLLATE = utf8_unicode_ci;";
        tset.add(new table(tname, sql));
        tname = "outdb";
        sql = "CREATE TABLE IF NOT EXISTS `" + tname + "` (\n"
                + "  `id` VARCHAR(45) NOT NULL,\n"
                + "  `parentid` VARCHAR(45) DEFAULT '',\n"
                + "  `state` VARCHAR(45) NULL,\n"
                + "  `name` VARCHAR(45) NULL,\n"
                + "  `type` VARCHAR(45) NULL,\n"
                + "  `content` TEXT NULL,\n"
                + "  `restype` VARCHAR(45) DEFAULT NULL,\n"
                + "  `reskey` VARCHAR(45) DEFAULT NULL,\n"
                + "  `createname` VARCHAR(45) NULL,\n"
                + "  `createtime` DATETIME NULL,\n"
                + "  `updatename` VARCHAR(45) NULL,\n"
                + "  `updatetime` DATETIME NULL,\n"
                + "  PRIMARY KEY (`id`),\n"
                + "  UNIQUE INDEX `name_UNIQUE` (`name` ASC))\n"
                + "ENGINE = InnoDB\n"
                + "DEFAULT CHARACTER SET = utf8\n"
                + "COLLATE = utf8_unicode_ci;";
        tset.add(new table(tname, sql));
        tname = "svn";
        sql = "CREATE TABLE IF NOT EXISTS `" + tname + "` (\n"
                + "  `id` INT NOT NULL AUTO_INCREMENT,\n"
                + "  `type` VARCHAR(45) NULL,\n"
                + "  `name` VARCHAR(200) NULL,\n"
                + "  `searchid` VARCHAR(200) NULL,\n"
                + "  `mark` VARCHAR(200) NULL,\n"
                + "  `restype` VARCHAR(200) DEFAULT NULL,\n"
                + "  `reskey` VARCHAR(200) DEFAULT NULL,\n"
                + "  `createtime` DATETIME NULL,\n"
                + "  `createname` VARCHAR(45) NULL,\n"
                + "  `content` MEDIUMTEXT NULL,\n"
                + "  `version` INT NULL,\n"
                + "  PRIMARY KEY (`id`),\n"
                + "  INDEX `type-searchid` (`type` ASC, `searchid` ASC, `version` ASC),\n"
                + "  INDEX `ver-searchid` (`searchid` ASC, `version` ASC),\n"
                + "  INDEX `ver-name` (`version` ASC,`type` ASC,`name` ASC)\n"
                + ") ENGINE = InnoDB\n"
                + "DEFAULT CHARACTER SET = utf8\n"
                + "COLLATE = utf8_unicode_ci;";
        tset.add(new table(tname, sql));
        // Statements run one by one in insertion order. A SQLException from one stops the loop and
        // propagates, so tables that come after it in the list are not created.
        Iterator<table> i = tset.iterator();
        Object[] params = {};
        while (i.hasNext()) {
            table t = i.next();
            // getCreatsql returns the statement stored when the table object was built; the name
            // is used only to build that statement.
            base.update(t.getCreatsql(), params);
        }
    }
}
