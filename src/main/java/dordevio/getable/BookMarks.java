/*
 * Holds one bookmark entry: a usage count, tid, tname, an icon id and icon string, and two flags.
 * Every value is set once by the constructor and only read back through getters, and
 * BookMarksComparator orders entries by getCount.
 */
package dordevio.getable;

public class BookMarks {
	
	private final int count;
	private final String tid;
	private final String tname;
	private final int iconid;
	/**
	 * The initial "" and false are overwritten by the only constructor, so they never outlive
	 * construction.
	 */
	private String geticon = "";
	private boolean bNavNew = false;
	private boolean bOpenAtLocal = false;
	
	public BookMarks(int count,String tid,String tname,int iconid,String geticon,boolean bNavNew,boolean bOpenAtLocal) {
		this.count = count;
		this.tid = tid;
		this.tname = tname;
		this.iconid = iconid;
		this.geticon = geticon;
		this.bNavNew = bNavNew;
		this.bOpenAtLocal = bOpenAtLocal;
	}
	
	public boolean isbOpenAtLocal(){
		return bOpenAtLocal;
	}
	
	public boolean isNavNew(){
		return bNavNew;
	}
	
	public int getIconid(){
		return iconid;
	}
	
	public String getGeticon(){
		return geticon;
	}
	
	public int getCount(){
		return count;
	}
	
	public String getTid(){
		return tid;
	}
	
	public String getTname(){
		return tname;
	}
	

}
