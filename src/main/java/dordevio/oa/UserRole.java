/*
 * Carries one row of the userrole table, which links a user id to a role id, as a serializable
 * bean. rolename is filled separately from the stored columns, and User.getRolenames reads it and
 * skips nulls.
 */
package dordevio.oa;

import java.io.Serializable;
import java.util.Date;

/**
 * userrole表：用户角色
 */
public class UserRole implements Serializable {

    private int id;
    /**
     * Holds only the user's id, not a User object.
     */
    private int userid;
    private int roleid;
    private String salt;
    private String createname;
    private Date createtime;
    private String rolename; //非存于数据库，关联roles表取得

    public UserRole() {
    }

    /**
     * Takes salt last, after createname and createtime, unlike the field order, and leaves
     * rolename null.
     */
    public UserRole(int id, int userid, int roleid, String createname, Date createtime, String salt) {
        this.id = id;
        this.userid = userid;
        this.roleid = roleid;
        this.createname = createname;
        this.createtime = createtime;
        this.salt = salt;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserid() {
        return userid;
    }

    public void setUserid(int userid) {
        this.userid = userid;
    }

    public int getRoleid() {
        return roleid;
    }

    public void setRoleid(int roleid) {
        this.roleid = roleid;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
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

    public String getRolename() {
        return rolename;
    }

    public void setRolename(String rolename) {
        this.rolename = rolename;
    }
}
