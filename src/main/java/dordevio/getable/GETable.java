/*
 * Serializable holder for one row of the getable table, a versioned copy of a getabletree entry
 * linked through treeid. Values arrive through the eleven-argument constructor or the setters;
 * restype and reskey are set only through setters. getVersionUbound hands the fixed retention
 * limit to code that prunes old versions.
 */
package dordevio.getable;

import java.io.Serializable;
import java.util.Date;

/**
 * getable表：getabletree的历史版本，version=0为最新
 */
public class GETable implements Serializable {

    private String id;
    private String name;
    private String dbid;
    private String mark;
    private String dbtname;
    private String treeid; //对应getabletree.id
    private String content;
    private int version; //0为最新
    private String restype;
    private String reskey;
    private String createname;
    private Date createtime;
    private Date updatetime;

    /**
     * Static, so every GETable reports the same limit whatever its own version.
     */
    private static final int VERSION_UBOUND = 10; //保留的历史版本数

    /**
     * BeanRow.toBean needs this no-argument constructor; it then fills the fields through setters
     * whose lower-cased names match the column labels, e.g. column treeid calls setTreeid.
     */
    public GETable() {
    }

    /**
     * The parameter order differs from the field order: dbid comes before name, and the two dates
     * come before dbtname and treeid, so callers must keep this order; restype and reskey stay
     * null.
     */
    public GETable(String id, String dbid, String name, String content, String createname, Date createtime, Date updatetime, String dbtname, String treeid, int version, String mark) {
        this.id = id;
        this.dbid = dbid;
        this.name = name;
        this.content = content;
        this.createname = createname;
        this.createtime = createtime;
        this.updatetime = updatetime;
        this.dbtname = dbtname;
        this.treeid = treeid;
        this.version = version;
        this.mark = mark;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDbid() {
        return dbid;
    }

    public void setDbid(String dbid) {
        this.dbid = dbid;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getDbtname() {
        return dbtname;
    }

    public void setDbtname(String dbtname) {
        this.dbtname = dbtname;
    }

    public String getTreeid() {
        return treeid;
    }

    public void setTreeid(String treeid) {
        this.treeid = treeid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getRestype() {
        return restype;
    }

    public void setRestype(String restype) {
        this.restype = restype;
    }

    public String getReskey() {
        return reskey;
    }

    public void setReskey(String reskey) {
        this.reskey = reskey;
    }

    public String getCreatename() {
        return createname;
    }

    public void setCreatename(String createname) {
        this.createname = createname;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Date getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(Date updatetime) {
        this.updatetime = updatetime;
    }

    /**
     * 保留的版本上限，传给GETableDao.delete，版本号大于它的记录被删除
     */
    public int getVersionUbound() {
        return VERSION_UBOUND;
    }
}
