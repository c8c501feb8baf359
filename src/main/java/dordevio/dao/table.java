/*
 * Plain bean pairing a database table's name with its creation SQL text; the fields have package
 * access, so same-package code can also read them without the getters.
 */
package dordevio.dao;

/**
 * 数据库表描述类。
 *
 */
class table {
	String name;
	String creatsql;

	public table() {
		
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCreatsql() {
		return creatsql;
	}
	public void setCreatsql(String creatsql) {
		this.creatsql = creatsql;
	}
	
	
	public table(String name, String creatsql) {
		super();
		this.name = name;
		this.creatsql = creatsql;
	}
	@Override
	public String toString() {
		// Includes the full creation SQL text in the output.
		return "table [name=" + name + ", creatsql=" + creatsql + "]";
	}
	
	
	
}
