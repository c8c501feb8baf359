/*
 * Static methods that each return a fixed string: user-facing messages, authority action labels
 * (add, edit, delete, query, lock, export, import), built-in user and role names, template names
 * and a log-type label. Code that compares against these names relies on these exact literals.
 */
package dordevio.dao;

public class myString {
	
	/**
	 * “请从新登录”字符串。
	 * @return
	 */
	public static String loginAgain() {
		return "请从新登录！";
	}
	
	public static String fieldviewError() {
		return "字段接口定义有异常！";
	}
	
	public static String allnodisplay() {
		return "全部隐藏";
	}
	
	public static String nodisplay() {
		return "隐藏";
	}

	public static String authorityAddName(){
		return "新增";
	}
	public static String authorityEditName(){
		return "修改";
	}
	
	public static String authorityDelName(){
		return "删除";
	}
	
	public static String authorityQueryName(){
		return "查询";
	}
	
	public static String authorityLockName() {
		return "锁定";
	}
	
	public static String authorityExportName() {
		return "导出";
	}
	
	public static String authorityImportName() {
		return "导入";
	}
	
	/**
	 * The built-in admin account name; the role names below follow the same pattern of one literal
	 * per method.
	 */
	public static String adminUserName(){
		return "admin";
	}
	
	public static String adminRoleName(){
		return "administrator";
	}
	
	public static String anyoneRoleName(){
		return "匿名";
	}
	
	public static String websvrRoleName(){
		return "WebSvr";
	}
	
	public static String developerRoleName() {
		return "developer";
	}
	
	public static String fieldButton(){
		return "字段按钮";
	}
	
	public static String modelName(){
		return "表模板";
	}
	
	public static String printTemplateName(){
		return "打印模板";
	}
	
	public static String nodstgetErr() {
		return "未设定目标单据.";
	}

	public static String doTaskName() {
		return "执行";
	}
	
	public static String configErr() {
		return "系统配置有异常";
	}
	
	public static String logDevelopeType() {
		return "开发者日志";
	}
}
