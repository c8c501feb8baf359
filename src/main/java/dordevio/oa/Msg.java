/*
 * Carries one row of the msgs table as a serializable bean, with a no-argument constructor and a
 * plain getter and setter for each field. Nothing is validated or defaulted, so unset strings and
 * dates stay null.
 */
package dordevio.oa;

import java.io.Serializable;
import java.util.Date;

/**
 * msgs表：通知消息
 */
public class Msg implements Serializable {

    /**
     * Primitive, so an unset id reads as 0, not null.
     */
    private int id;
    private String title;
    private String content;
    private String createname;
    /**
     * Both timestamps are kept and handed out as the same mutable Date objects, so a caller that
     * changes one changes this message.
     */
    private Date createtime;
    private Date updatetime;
    private String reskey;
    private String iid;
    private String state;

    public Msg() {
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

    public String getReskey() {
        return reskey;
    }

    public void setReskey(String reskey) {
        this.reskey = reskey;
    }

    public String getIid() {
        return iid;
    }

    public void setIid(String iid) {
        this.iid = iid;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
