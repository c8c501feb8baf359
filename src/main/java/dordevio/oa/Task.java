/*
 * Carries one row of the tasks table as a serializable bean. The type property is reachable under
 * two accessor names, type and restype, which both read and write the same field. All fields can
 * also be set at once through the full constructor.
 */
package dordevio.oa;

import java.io.Serializable;
import java.util.Date;

/**
 * tasks表：任务
 */
public class Task implements Serializable {

    /**
     * Primitive, so it is 0 until set.
     */
    private int id;
    private String title;
    private String content; //JSON
    /**
     * Stored as given; nothing in this class computes or checks it.
     */
    private Date nexttime;
    private String categoryid;
    private String createname;
    private Date createtime;
    private String state;
    private String iid;
    private Date updatetime;
    private String type; //存于restype列

    public Task() {
    }

    /**
     * Argument order differs from the field order: state comes before createname, createtime, iid
     * and updatetime, and type is last, so positional calls must follow this list.
     */
    public Task(int id, String title, String content, Date nexttime, String categoryid, String state, String createname, Date createtime, String iid, Date updatetime, String type) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.nexttime = nexttime;
        this.categoryid = categoryid;
        this.state = state;
        this.createname = createname;
        this.createtime = createtime;
        this.iid = iid;
        this.updatetime = updatetime;
        this.type = type;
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

    public Date getNexttime() {
        return nexttime;
    }

    public void setNexttime(Date nexttime) {
        this.nexttime = nexttime;
    }

    public String getCategoryid() {
        return categoryid;
    }

    public void setCategoryid(String categoryid) {
        this.categoryid = categoryid;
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

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getIid() {
        return iid;
    }

    public void setIid(String iid) {
        this.iid = iid;
    }

    public Date getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(Date updatetime) {
        this.updatetime = updatetime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    // restype列即type属性
    public String getRestype() {
        // Returns the same field as getType.
        return type;
    }

    /**
     * Writes the same field as setType, so whichever of the two setters runs last decides the
     * value.
     */
    public void setRestype(String restype) {
        this.type = restype;
    }
}
