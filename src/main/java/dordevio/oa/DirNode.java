/*
 * Serializable bean for one directory entry: an int id, a name, the int id of its parent, an icon
 * path and a category string. Values come from the five-argument constructor or the setters, and
 * toString prints all five fields on one line.
 */
package dordevio.oa;

import java.io.Serializable;

public class DirNode implements Serializable {

    private int id;
    private String dirname;
    /**
     * Holds another node's id; this class does not check that such a node exists.
     */
    private int parentid;
    private String iconpath;
    private String category;

    public DirNode(int id, String dirname, int parentid, String iconpath, String category) {
        this.id = id;
        this.dirname = dirname;
        this.parentid = parentid;
        this.iconpath = iconpath;
        this.category = category;
    }

    public DirNode() {

    }

    @Override
    public String toString() {
        return "DirNode [id=" + id + ", dirname=" + dirname + ", parentid=" + parentid+",iconpath="+iconpath+",category="+category +"]";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDirname() {
        return dirname;
    }

    public void setDirname(String dirname) {
        this.dirname = dirname;
    }

    public int getParentid() {
        return parentid;
    }

    public void setParentid(int parentid) {
        this.parentid = parentid;
    }

    public String getIconpath() {
        return iconpath;
    }

    public void setIconpath(String iconpath) {
        this.iconpath = iconpath;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
    
}
