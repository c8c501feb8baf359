/*
 * Serializable bean for one permission grant linking a role id to an object id, with an operation
 * type, creator, creation time and salt. strategyid defaults to -1 and is set only through the
 * eight-argument constructor or its setter. rolename has a setter for display use, but nothing in
 * this class assigns objtitle, so getObjtitle returns null on instances built here.
 */
package dordevio.oa;

import java.io.Serializable;
import java.util.Date;

public class Permi implements Serializable {

    private int id;
    private int roleid;
    private int objid;
    private String createname;
    private Date createtime;
    private String optype;
    private int strategyid=-1;///多数据表授权才有
    private String rolename; ///非存于数据库
    private String objtitle;///非存于数据库
    private String salt;

    /**
     * salt comes before strategyid in this argument list; rolename and objtitle are not set here.
     */
    public Permi(int id, int roleid, int objid, String createname, Date createtime, String optype, String salt,int strategyid) {
        this.id = id;
        this.roleid = roleid;
        this.objid = objid;
        this.createname = createname;
        this.createtime = createtime;
        this.optype = optype;
        this.salt = salt;
        this.strategyid=strategyid;
    }

    public Permi() {
    }

    @Override
    public String toString() {
        // salt, rolename and objtitle are left out of this text.
        return "Permi [id=" + id + ", roleid=" + roleid + ", objid=" + objid +", strategyid="+strategyid+", createname=" + createname + ", createtime="+ createtime+", optype="+optype +"]";
    }

     public int getStrategyid() {
        return strategyid;
    }

    public void setStrategyid(int strategyid) {
        this.strategyid = strategyid;
    }
    
     public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }
    
    public String getObjtitle() {
        return objtitle;
    }

    public String getRolename() {
        return rolename;
    }

    public void setRolename(String rolename) {
        this.rolename = rolename;
    }
    
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRoleid() {
        return roleid;
    }

    public void setRoleid(int roleid) {
        this.roleid = roleid;
    }

    public int getObjid() {
        return objid;
    }

    public void setObjid(int objid) {
        this.objid = objid;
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

    public String getOptype() {
        return optype;
    }

    public void setOptype(String opttype) {
        this.optype = opttype;
    }
}
