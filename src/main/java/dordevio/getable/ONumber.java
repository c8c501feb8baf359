/*
 * Serializable holder for one gevnum counter row, with cnum holding the current count next to its
 * vid and vkey; it has only fields, constructors and accessors.
 */
package dordevio.getable;

import java.io.Serializable;

/**
 * gevnum表：自动编号计数器
 */
public class ONumber implements Serializable {

    private String id;
    private String vid;
    private String vkey;
    private int cnum; //当前计数

    /**
     * Lets BeanRow.toBean create the object by reflection and fill it through the setters.
     */
    public ONumber() {
    }

    public ONumber(String id, String vid, String vkey, int cnum) {
        this.id = id;
        this.vid = vid;
        this.vkey = vkey;
        this.cnum = cnum;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getVkey() {
        return vkey;
    }

    public void setVkey(String vkey) {
        this.vkey = vkey;
    }

    public int getCnum() {
        return cnum;
    }

    public void setCnum(int cnum) {
        this.cnum = cnum;
    }
}
