/*
 * Casts both arguments to BookMarks, so any other object throws ClassCastException; equal counts
 * compare as 0.
 */
package dordevio.getable;

import java.util.Comparator;

public class BookMarksComparator implements Comparator {

	// 按使用次数从多到少排序
	public int compare(Object o1, Object o2) {
		BookMarks f1 = (BookMarks)o1;
		BookMarks f2 = (BookMarks)o2;
		if(f1 .getCount() >f2.getCount() )
			return -1;
		else if(f1.getCount()<f2.getCount())
			return 1;
		else
			return 0;
	}
}
