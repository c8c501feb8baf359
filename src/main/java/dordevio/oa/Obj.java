/*
 * Carries one row of the objs table as a serializable bean, plus a roles string that is filled
 * separately from the stored columns.
 */
package dordevio.oa;

import java.io.Serializable;

/**
 * objs表：权限对象
 */
public class Obj implements Serializable {

    private int id;
    private String objname;
    private String objtitle;
    private String description;
    private String roles; //非存于数据库，查询时group_concat的角色名

    public Obj() {
    }

    /**
     * Sets the four stored columns only; roles stays null until setRoles is called.
     */
    public Obj(int id, String objname, String objtitle, String description) {
        this.id = id;
        this.objname = objname;
        this.objtitle = objtitle;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getObjname() {
        return objname;
    }

    public void setObjname(String objname) {
        this.objname = objname;
    }

    public String getObjtitle() {
        return objtitle;
    }

    public void setObjtitle(String objtitle) {
        this.objtitle = objtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRoles() {
        return roles;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }
}
