/*
 * Carries one row of the logs table as a serializable bean, with a getter and setter per field and
 * no validation. Strings and createtime start null and id starts 0.
 */
package dordevio.oa;

import java.io.Serializable;
import java.util.Date;

/**
 * logs表：日志
 */
public class Log implements Serializable {

    private int id;
    private String username;
    private String content;
    private String userip;
    private String type;
    /**
     * Stored and returned as the same mutable Date object; nothing here copies it.
     */
    private Date createtime;

    public Log() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUserip() {
        return userip;
    }

    public void setUserip(String userip) {
        this.userip = userip;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }
}
