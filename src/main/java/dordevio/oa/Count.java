/*
 * Serializable holder for a single long count; the int constructor widens its argument to long.
 */
package dordevio.oa;

import java.io.Serializable;

public class Count implements Serializable{

    private long counts;

    public Count(int counts) {
        this.counts = counts;
    }

    public Count() {

    }

    public long getCounts() {
        return counts;
    }

    public void setCounts(long counts) {
        this.counts = counts;
    }
}
