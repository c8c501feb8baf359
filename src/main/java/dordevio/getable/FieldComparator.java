/*
 * Orders Field objects by their porder value alone, for sorted collections.
 */
package dordevio.getable;

import java.util.Comparator;

/**
 * 按porder从小到大排序字段。porder相同返回0，TreeSet只保留先加入的那个。
 */
public class FieldComparator implements Comparator<Field> {

    public int compare(Field f1, Field f2) {
        return Integer.compare(f1.getPorder(), f2.getPorder());
    }
}
