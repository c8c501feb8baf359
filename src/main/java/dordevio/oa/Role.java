/*
 * Carries one row of the roles table as a serializable bean, with plain accessors and a
 * constructor that sets every field.
 */
package dordevio.oa;

import java.io.Serializable;
import java.util.Date;

/**
 * roles表：角色
 */
public class Role implements Serializable {

    private int id;
    private String rolename;
    private String description;
    private Date createtime;
    private String createname;

    public Role() {
    }

    /**
     * The arguments take createname before createtime, which is not the field order, so positional
     * callers must follow this list.
     */
    public Role(int id, String rolename, String description, String createname, Date createtime) {
        this.id = id;
        this.rolename = rolename;
        this.description = description;
        this.createname = createname;
        this.createtime = createtime;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRolename() {
        return rolename;
    }

    public void setRolename(String rolename) {
        this.rolename = rolename;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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
}
