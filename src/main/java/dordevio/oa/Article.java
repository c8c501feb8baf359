/*
 * Carries one row of the articles table as a serializable JavaBean: a no-argument constructor plus
 * a getter and setter per field. There is no validation and no defaults beyond Java's, so string
 * and date fields start as null and id as 0.
 */
package dordevio.oa;

import java.io.Serializable;
import java.util.Date;

/**
 * articles表：文章
 */
public class Article implements Serializable {

    /**
     * Primitive, so it reads 0 rather than null until setId is called.
     */
    private int id;
    private String title;
    private String content;
    private String createname;
    /**
     * Both dates are stored and returned as the same mutable java.util.Date objects with no
     * copying, so changing a returned date changes this article.
     */
    private Date createtime;
    private Date updatetime;
    private String iid;
    private String type;
    private String categoryid;
    private String reskey;
    private String state;

    /**
     * The only constructor; every field is filled through the setters afterwards.
     */
    public Article() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public String getIid() {
        return iid;
    }

    public void setIid(String iid) {
        this.iid = iid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategoryid() {
        return categoryid;
    }

    public void setCategoryid(String categoryid) {
        this.categoryid = categoryid;
    }

    public String getReskey() {
        return reskey;
    }

    public void setReskey(String reskey) {
        this.reskey = reskey;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
