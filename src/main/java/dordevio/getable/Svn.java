/*
 * Serializable holder for one svn row: type, name and searchid identify what is versioned, and
 * content holds the saved text. delSvn reads the content of a user bookmark row, edits its JSON
 * and writes it back through the setter. getVersionUbound exposes the retention limit shared by
 * every instance.
 */
package dordevio.getable;

import java.io.Serializable;
import java.util.Date;

/**
 * svn表：版本化保存代码、模板、书签、密钥等，version=0为当前版本
 */
public class Svn implements Serializable {

    private int id;
    private String type;
    private String name;
    private String searchid;
    private String mark; //版本说明
    private String restype;
    private String reskey;
    private Date createtime;
    private String createname;
    private String content;
    private int version; //0为最新

    private static final int VERSION_UBOUND = 10; //保留的历史版本数

    /**
     * Used by BeanRow.toBean; createtime stays null here unless a createtime column fills it.
     */
    public Svn() {
    }

    /**
     * The parameter order is name before type and createname before searchid. createtime is
     * stamped with the current time rather than passed in, and restype and reskey stay null.
     */
    public Svn(int id, String name, String type, String content, String createname, String searchid, int version, String mark) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.content = content;
        this.createname = createname;
        this.searchid = searchid;
        this.version = version;
        this.mark = mark;
        this.createtime = new Date();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSearchid() {
        return searchid;
    }

    public void setSearchid(String searchid) {
        this.searchid = searchid;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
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

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public String getCreatename() {
        return createname;
    }

    public void setCreatename(String createname) {
        this.createname = createname;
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

    /**
     * 保留的版本上限，传给SvnDao.deleteOldVersion，版本号大于它的记录被删除
     */
    public int getVersionUbound() {
        return VERSION_UBOUND;
    }
}
