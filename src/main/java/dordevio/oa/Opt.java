/*
 * Carries one row of the optype table: an id and a type name, with plain accessors.
 */
package dordevio.oa;

import java.io.Serializable;

/**
 * optype表：操作类型
 */
public class Opt implements Serializable {

    private int id;
    private String typename;

    public Opt() {
    }

    public Opt(int id, String typename) {
        this.id = id;
        this.typename = typename;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTypename() {
        return typename;
    }

    public void setTypename(String typename) {
        this.typename = typename;
    }
}
