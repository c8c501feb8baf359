/*
 * Holds one bill: its identity, metadata copied from a GETabletree template, and an ordered list
 * of Field values. It also turns the template's JSON "toolbtns" configuration into button HTML for
 * that bill. getToolBtns and getDirToolButtons both read the template content and filter each
 * configured button through a display condition, a permit check against the template's permit map
 * and a role check. They then emit markup whose onclick carries the template id. Conditions go
 * through parseExp, which fills in system variables and 本单 field references with literals taken
 * first from this bill's fields and then from template defaults, before the JDBC base's script
 * engine runs the text. Fields must be filled before any condition is evaluated, since the
 * substitution reads them.
 */
package dordevio.getable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;

import dordevio.dao.SysDao;
import dordevio.dao.myString;
import dordevio.db.JdbcBase;
import dordevio.oa.User;
import dordevio.tool.RegExp;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class GEBill implements Serializable{
	private String id;
	private String parentid;
	private String dbid;
	private String name;
	private String dbtname;
	private String type;
	private String state;
	private int porder;
	private String version;
	/**
	 * Values of this bill in display order; every lookup scans it front to back and stops at the
	 * first match. Only the two full constructors create it, so after the no-arg constructor it
	 * stays null until setFields is called.
	 */
	private List<Field> fields;	
	private boolean bInpre;
	/**
	 * Id of the GETabletree this bill came from; every generated button passes it to the
	 * client-side handler.
	 */
	private String getableid;
	
	private boolean islocked;
	
	public GEBill(String id,String dbid,String name,
			String content,int porder,
			String version,String dbtname,String type,String state,
			String parentid,String getableid){
		this.id=id;
		this.dbid=dbid;
		this.name=name;
		this.porder=porder;
		this.dbtname=dbtname;
		this.state=state;
		this.version=version;
		this.type=type;	
		this.parentid=parentid;
		fields=new ArrayList<Field>();		
		bInpre=false;
		this.getableid=getableid;
	}
	
	/**
	 * Copies metadata from the template and records the template's id as getableid; the field list
	 * starts empty and is filled through addField.
	 */
	public GEBill(GETabletree getb,String id,String parentid){
		this.id=id;
		this.dbid=getb.getDbid();
		this.name=getb.getName();
		this.porder=getb.getPorder();
		this.dbtname=getb.getDbtname();
		this.state=getb.getState();
		this.version=getb.getVersion();
		this.type=getb.getType();	
		this.parentid=parentid;
		fields=new ArrayList<Field>();		
		bInpre=false;
		getableid=getb.getId();
	}
	
	public GEBill(){
		
	}
	
	@Override
	public String toString() {
		return "GETabletree [id=" + id + ", name=" + name + ", state=" + state
				+ ", dbtname=" + dbtname + ", type=" + type
				+ ", parentid=" + parentid + ", porder=" + porder + "]";
	}
	
	/**
	 * Matches by database column name, while getField matches by display name; both return null
	 * when nothing matches.
	 */
	public Object getFieldValue(String fdbname){
		for(Field fld:fields){
			if(fld.getDbfname().equals(fdbname))
				return fld.getValue();
		}
		return null;
	}
	
	public Field getField(String fname){
		for(Field fld:fields){
			if(fld.getName().equals(fname)){
				return fld;
			}
		}
		return null;
	}
	
	/**
	 * Returns JSON object text whose keys are "btn" plus a group id and whose values are the HTML
	 * for that group, or "{}" when getb is null.
	 */
	public String getToolBtns(JdbcBase base,GETabletree getb,User user) throws Exception {
	      JSONObject jbtns = JSONObject.fromObject("{}");
		if(getb!=null){
	    	  String tid=getb.getId();
	    	  Map pm=getb.getPermitmap();  //用户:模式
	    	  JSONObject jo=JSONObject.fromObject( getb.getContent());
	    	  if(jo.containsKey("toolbtns") ){
	    		  JSONObject fjos= jo.getJSONObject("toolbtns");	    		  
	    		  if(!fjos.isEmpty()){
	  	    		// Buttons are ordered by FieldComparator over Field objects built from each
	  	    		// button key and its order value; if two entries compare equal, the TreeSet
	  	    		// keeps only the first one added.
	  	    		TreeSet<Field> ts=new TreeSet<Field>(new FieldComparator()); 
	  	    		for(Object o:fjos.keySet()){ 
	  	    			JSONObject fj= JSONObject.fromObject(fjos.get(o)); 
	  	    			if(fj.containsKey("group")){
	  	    				if(fj.containsKey("group")){
	  	    					String g=fj.getString("group");
	  	    					// Buttons meant only for the directory toolbar are left to
	  	    					// getDirToolButtons.
	  	    					if(g.equals("billdir"))
	  	    						continue;
	  	    				}	  	    				
	  	    			};
	  	    			ts.add(new Field(o.toString(),fj.getInt("order") ));
	  	    		}
	  	    		Iterator<Field> it=ts.iterator();
	  	    		while(it.hasNext()){	  	    			 
	  	    			Field f=it.next();
	  	    			Object o=f.getJsonStr();
	  	    			JSONObject fj= JSONObject.fromObject(fjos.get(o)); 
	  	    			//显示条件
	  	    			boolean isshow=true;
	  	    			// pfshowcond, when present, wins over showcond; a condition that cannot be
	  	    			// evaluated throws out of this method rather than hiding the button.
	  	    			if(fj.containsKey("pfshowcond"))
	  	    				isshow=conditionIsTrue(fj.getString("pfshowcond"),getb,user,base);
	  	    			else if(fj.containsKey("showcond"))
	  	    				isshow=conditionIsTrue(fj.getString("showcond"),getb,user,base);  	    							    				
	  	    			//操作权限	  	    				
	  	    			if(isshow&&fj.containsKey("permit")){
	  	    				String op=fj.getString("permit");
	  	    				// With no user the permit check passes; otherwise the template's
	  	    				// permit map must exist and either hold the permit name or the name
	  	    				// must be empty.
	  	    				isshow=isshow&&(user==null||(pm!=null&&(pm.containsKey(op)||op.equals("")))  );
	  	    			}
	  	    			//用户角色
	  	    			if(isshow){
	  	    				if(fj.containsKey("roles")){
	  	    					JSONArray ja=fj.getJSONArray("roles");
	  	    					// An empty or missing roles list puts no role limit on the button.
	  	    					// Without a user, only the anyone role unlocks it; with a user,
	  	    					// any one role the user holds is enough.
	  	    					if(ja!=null&&!ja.isEmpty()){
	  	    						boolean have=false;
	  	    						for(Object role:ja){
	  	    							if(user==null&&role.equals(myString.anyoneRoleName())){
	  	    								have=true;
	  	    								break;
	  	    							}
	  	    							if(user!=null&&user.haveRole(base,role.toString())){
	  	    								have=true;
	  	    								break;
	  	    							}
	  	    								
	  	    						}
	  	    						isshow=isshow&&  have;
	  	    					}	  	    					
	  	    				};
	  	    			};
	  	    			
	  	    		    // A show value other than 1 hides the button even when every other check
	  	    		    // passes.
	  	    		    if(isshow&&(!fj.containsKey("show")||fj.getInt("show")==1)){
	  	    		    	String gp=tid;
	  	    		    	if(fj.containsKey("group")){
		  	    				gp=fj.getString("group");
		  	    				// billanddir buttons join the table's own group, so they appear
		  	    				// both here and in the directory toolbar.
		  	    				gp=gp.equals("billanddir")?tid:gp;
		  	    			};
	  	    		    	boolean joint=fj.containsKey("joint")? fj.getBoolean("joint"):false;
	  	    		    	String gpn="btn"+gp;
	  	    		    	if(!jbtns.containsKey(gpn)){
	  	    		    		jbtns.put(gpn, "");
	  	    		    	}
	  	    		    	StringBuilder html=new StringBuilder(jbtns.getString(gpn));
	  	    		    	String title="";
	  	    		    	if(fj.containsKey("title"))
	  	    		    		title=fj.getString("title");
	  	    		    	// A non-joint button closes the open group and starts a new one; a
	  	    		    	// joint button is added to the group already open, or opens one if the
	  	    		    	// group is empty. Example, in order A, B with joint true, C: A gives
	  	    		    	// <div>A, B gives <div>A B, C gives <div>A B</div><div>C, and the loop
	  	    		    	// after this one adds the last </div>.
	  	    		    	if(!joint&&html.length()>0){
	  	    		    		html.append("</div>");
	  	    		    	}
	  	    		    	if(html.length()<1||!joint){
	  	    		    		html.append("<div class='btn-group' role='group' aria-label='...'>");
	  	    		    	}
	  	    		    	String menugroup=fj.containsKey("menugroup")?fj.getString("menugroup"):"";
	  	    		    	String viewhide=fj.containsKey("viewhide")?fj.getString("viewhide"):"false";
	  	    		    	String confirm=fj.containsKey("confirm")?fj.getString("confirm"):"false";
	  	    		    	//添加按钮控件
	  	    		    	 html.append("<button type='button' class='mybillbtn btn btn").append(o.toString());
	  	    		    	 // Buttons in the table's own group are small; those in any named
	  	    		    	 // group are extra small.
	  	    		    	 html.append(gp.equals(tid)||gp.equals("billanddir")?" btn-sm":" btn-xs");
	  	    		    	 html.append(" btn-").append(fj.getString("type"));
	  	    		    	 html.append("' onclick=\"execbtn('toolbtn',this,'").append(o.toString()).append("','").append(this.getGetableid()).append("');\"")
	  	    		    	 .append(title.equals("")?"":(" title='"+title+"' "))
	  	    		    	 .append(" data-menugroup='").append(menugroup)
	  	    		    	 .append("' data-viewhide='").append(viewhide)
	  	    		    	 .append("' data-confirm='").append(confirm).append("'")
	  	    		    	 .append(" data-text='").append(fj.getString("text")).append("'")
	  	    		    	 .append("><span class='glyphicon ").append( fj.getString("icon")).append("'></span> ").append(fj.getString("text")).append("</button>");
	  	    		    	 jbtns.put(gpn, html.toString());
	  	    		    }
	  	    		}
	    		  }
	    	  }
	    	  // Closes the last open div of every group built so far; subtable groups added below
	    	  // write complete divs and need no closing.
	    	  jbtns.keySet().forEach(o->{
	    		  String gpn=o.toString();
	    		  StringBuilder html=new StringBuilder(jbtns.getString(gpn));
	    		  html.append("</div>");
	    		  jbtns.put(gpn, html.toString());
	    	  });
	    	  //子明细表
			  List<GETabletree> subgets=getb.getSubgets();
	    	  if(subgets!=null&&!subgets.isEmpty()){ 
	    		  for(GETabletree subge:subgets){ 
	    			  // Each subtable is initialised before its tree and import flags are read.
	    			  subge.init(base,user,"")	;
	    			  String gp=subge.getId(); 
	    			  String gpn="btn"+gp;
			    	  String dbtn=subge.getDbtname();
			    	  if(!jbtns.containsKey(gpn)){
			    		  jbtns.put(gpn, "");
			    	  }
		    		  if(subge.isTreeEnable()) {
		    			  StringBuilder html=new StringBuilder(jbtns.getString(gpn));
		    			  html.append("<div class='btn-group' role='group' aria-label='...'>");
		    			  html.append("<button class='btn btn-xs btn-default glyphicon glyphicon-align-justify' data-toggle='tooltip' data-placement='left' title='树型展示' onclick='offTreeGrid(\"")
	    		    	  .append(dbtn).append("\");'></button>");
		    			  html.append("<button class='btn btn-xs btn-default glyphicon glyphicon-triangle-bottom' data-toggle='tooltip' data-placement='left' title='全部折叠' onclick='collapseAll(\"")
	    		    	  .append(dbtn).append("\",this);'></button>");
		    			  html.append("</div>");
		    			  jbtns.put(gpn, html.toString());
		    		  }
		    		  if(subge.isImportable()) {
		    			  StringBuilder html=new StringBuilder(jbtns.getString(gpn));
		    			  html.append("<div class='btn-group' role='group' aria-label='...'>");
		    			  html.append("<button class='btn btn-xs btn-default' data-toggle='tooltip' data-placement='left' title='批量导入' onclick=\"showimportdlg('")
	    		    	  .append(dbtn).append("','").append(gp).append("');\"><span class='glyphicon glyphicon-import'></span></button>");
		    			  html.append("</div>");
		    			  jbtns.put(gpn, html.toString());
		    		  }
	    		  }
	    	  }
	      }
		return jbtns.toString();
	}
	
	
	/**
	 * Builds a flat run of buttons with no group wrappers, for groups billdir and billanddir only;
	 * returns an empty string when getb is null or nothing qualifies.
	 */
	public String getDirToolButtons(JdbcBase base,GETabletree getb,User user) throws Exception {
		  StringBuilder html=new StringBuilder("");
		  if(getb!=null){
	    	  Map pm=getb.getPermitmap();//用户:模式
	    	  JSONObject jo=JSONObject.fromObject( getb.getContent());
	    	  if(jo.containsKey("toolbtns") ){
	    		  JSONObject fjos= jo.getJSONObject("toolbtns");	    		  
	    		  if(!fjos.isEmpty()){
	  	    		TreeSet<Field> ts=new TreeSet<Field>(new FieldComparator()); 
	  	    		for(Object o:fjos.keySet()){ 
	  	    			JSONObject fj= JSONObject.fromObject(fjos.get(o)); 
	  	    			if(fj.containsKey("group")){
	  	    				if(fj.containsKey("group")){
	  	    					String g=fj.getString("group");
	  	    					if(g.equals("billdir")||g.equals("billanddir")){
	  	    						ts.add(new Field(o.toString(),fj.getInt("order") ));
	  	    					}
	  	    				}	  	    				
	  	    			};
	  	    		}
	  	    		Iterator<Field> it=ts.iterator();
	  	    		while(it.hasNext()){	  	    			 
	  	    			Field f=it.next();
	  	    			Object o=f.getJsonStr();
	  	    			JSONObject fj= JSONObject.fromObject(fjos.get(o)); 
	  	    			//显示条件
	  	    			boolean isshow=true;
	  	    			if(fj.containsKey("pfshowcond"))
	  	    				isshow=conditionIsTrue(fj.getString("pfshowcond"),getb,user,base);
	  	    			else if(fj.containsKey("showcond"))
	  	    				isshow=conditionIsTrue(fj.getString("showcond"),getb,user,base);  	    							    				
	  	    			//操作权限	  	    				
	  	    			if(isshow&&fj.containsKey("permit")){
	  	    				String op=fj.getString("permit");
	  	    				isshow=isshow&&(user==null||(pm!=null&&(pm.containsKey(op)||op.equals("")))  );
	  	    			}
	  	    			//用户角色
	  	    			if(isshow){
	  	    				if(fj.containsKey("roles")){
	  	    					JSONArray ja=fj.getJSONArray("roles");
	  	    					if(ja!=null&&!ja.isEmpty()){
	  	    						boolean have=false;
	  	    						for(Object role:ja){
	  	    							if(user==null&&role.equals(myString.anyoneRoleName())){
	  	    								have=true;
	  	    								break;
	  	    							}
	  	    							if(user!=null&&user.haveRole(base,role.toString())){
	  	    								have=true;
	  	    								break;
	  	    							}
	  	    								
	  	    						}
	  	    						isshow=isshow&&  have;
	  	    					}	  	    					
	  	    				};
	  	    			};
	  	    			
	  	    		    if(isshow&&(!fj.containsKey("show")||fj.getInt("show")==1)){
	  	    		    	String title="";
	  	    		    	if(fj.containsKey("title"))
	  	    		    		title=fj.getString("title");
	  	    		    	String menugroup=fj.containsKey("menugroup")?fj.getString("menugroup"):"";
	  	    		    	String confirm=fj.containsKey("confirm")?fj.getString("confirm"):"false";
	  	    		    	//添加按钮控件
	  	    		    	 html.append("<button type='button' class='mydirbtn btn btn-xs btn").append(o.toString());
	  	    		    	 html.append(" btn-").append(fj.getString("type"));
	  	    		    	 // Unlike the bill toolbar, the handler also receives this bill's id,
	  	    		    	 // so these buttons act on one specific bill.
	  	    		    	 html.append("' onclick=\"execdirbtn('toolbtn',this,'").append(o.toString()).append("','").append(this.getGetableid()).append("','").append(this.getId()).append("');\"")
	  	    		    	 .append(title.equals("")?"":(" title='"+title+"' "))
	  	    		    	 .append(" data-menugroup='").append(menugroup)
	  	    		    	 .append("' data-text='").append(fj.getString("text")).append("'")
	  	    		    	 .append(" data-confirm='").append(confirm).append("'")
	  	    		    	 .append("><span class='glyphicon ").append( fj.getString("icon")).append("'></span> ").append(fj.getString("text")).append("</button>");
	  	    		    }
	  	    		}
	    		  }
	    	  }
		  }
		  return html.toString();
	}
	
	/**
	 * An empty condition means show. The evaluated result is cast to boolean, so a non-boolean or
	 * null result ends in the catch block. Any failure is rethrown as a plain Exception whose
	 * message is the condition text, already substituted if parseExp finished.
	 */
	public boolean  conditionIsTrue(String showcond,GETabletree getb,User user,JdbcBase base) throws Exception{
		if(showcond.equals("")) return true;
		try{
			showcond=parseExp(showcond,getb,user,base
			);
			return (boolean) base.getScriptEngine().eval(showcond);
		}catch(Exception ex){
			throw new Exception(showcond);
		}		
	}
	
	/**
	 * An empty expression yields an empty string; a result that is not a String raises
	 * ClassCastException, which is not wrapped here.
	 */
	public String  evalExpToString(String exp,GETabletree getb,User user,JdbcBase base) throws Exception{
		if(exp.equals("")) return "";
		exp=parseExp(exp,getb,user,base);
		return (String) base.getScriptEngine().eval(exp);
	}
	
	/**
	 * Pass 0 handles bracketed references like [本单.qty] and pass 1 bare ones like 本单.qty. Example:
	 * with numeric field qty = 5, "[本单.qty] > 0" becomes "5 > 0".
	 */
	private  String parseExp(String exp,GETabletree getb,User user,JdbcBase base) throws Exception{
		if(exp.equals("")) return "";
		exp =  SysDao.setSysVarVals(exp, user, base);
		exp= RegExp.subScriptsCond(exp);
		  for(int i=0;i<2;i++){
			String key;
			String ls="";
			int d=0;
			// d trims the closing bracket that the bracketed search leaves on the found word, and
			// ls makes the replacement pattern include that bracket.
			if(i==0){
				key="\\[本单\\.";
				ls="\\]";
				d=1;}
			else
				key="本单\\.";
			String fn=RegExp.findWord(exp, key);
		    if(!fn.equals("")){
		    do{
		    	String[] s=fn.split("\\.");
				// Only the last dot-separated segment is the field name, so a qualified reference
				// resolves to its final part.
				fn=s[s.length-1];
				fn=fn.substring(0, fn.length()-d);
		    	Object v=null;
		    	String fdbn = null;;
		    	//先找本单
		    	if(fields!=null&&!fields.isEmpty()){
		    		for(Field fld:fields){
						if(fld.getName().equals(fn)){
							fdbn=fld.getDbfname();						
							v=fld.getValue();
							// Text values become quoted script literals with backslash, quote, CR
							// and LF escaped; null text becomes '', null booleans false, and other
							// nulls the literal null.
							if(fld.isTextType()){	v="'"+(v==null?"":v.toString().replace("\\","\\\\").replace("'","\\'").replace("\r","\\r").replace("\n","\\n"))+"'";}
							else{						
								if(fld.isBoolType()){v=v==null?"false":v.toString();}
								else{v=v==null?"null":v.toString();
								}	
							}
							break;
						}
					}
		    	}
		    	//再找表明细
		    	if(fdbn==null){
		    		for(Field fld:getb.getFields()){
						if(fld.getName().equals(fn)){
							fdbn=fld.getDbfname();						
							if(fld.isTextType()){v="''";}else{						
								if(fld.isBoolType()){v="false";}
								else{v="null";
								}	
							}
							break;
						}
					}
		    	}
				// The first name found in neither list ends this pass, leaving that reference and
				// later ones of this form as written.
				if(fdbn!=null&&v!=null){
					// The lookahead stops a bare 本单.qty from matching the start of a longer name
					// such as 本单.qtyMax; quoteReplacement keeps $ and backslashes in values
					// literal.
					exp=exp.replaceAll(key+fn+ls+(i==0?"":"(?![\\p{L}\\p{N}_])"),Matcher.quoteReplacement(v.toString()));
				}
				else
					break;				
				fn=RegExp.findWord(exp, key);
				}while(!fn.equals("")); 		
		    }
		}
		
		return exp;
	}
	
	/**
	 * Replaces only bare references and uses only this bill's fields, with no template fallback.
	 * It returns as soon as a name is unknown, so references before it are replaced and the rest
	 * are kept. Text is detected by pure type t and only backslash and quote are escaped; any null
	 * value becomes null.
	 */
	public String subExp(String exp,GETabletree getb,JdbcBase base) throws Exception{
		  String key="本单\\.";
		  String fn=RegExp.findWord(exp, key);				  
		  if(!fn.equals("")){				 
		    do{
				String[] s=fn.split("\\.");
				fn=s[s.length-1];				
				Field f=this.getField(fn);
				if(f==null)
					return exp;
				String v;
				if(f.getValue()==null)
					v="null";
				else{
					if(f.getPureType().equals("t")){
						v="'"+f.getValue().toString().replace("\\","\\\\").replace("'","\\'")+"'";
					}
					else
						v=f.getValue().toString();
				}
				exp=exp.replaceAll(key+fn+"(?![\\p{L}\\p{N}_])",Matcher.quoteReplacement(v));
				fn=RegExp.findWord(exp, key);
				}while(!fn.equals("")); 
			}
		return exp;
	}
	
	public String getGetableid() {
		return getableid;
	}

	public void setGetableid(String getableid) {
		this.getableid = getableid;
	}

	public boolean isbInpre() {
		return bInpre;
	}
	public void setbInpre(boolean bInpre) {
		this.bInpre = bInpre;
	}
	public void addField(Field field) {
		fields.add(field);
	}
	public List<Field> getFields() {
		return fields;
	}
	public void setFields(List<Field> fields) {
		this.fields = fields;
	}
	public String getState() {
		return state;
	}
	
	
	/**
	 * Bills of type 明细 always report locked whatever the flag says; type must be non-null here.
	 */
	public boolean isLocked() {
		return type.equals("明细")?true:islocked;
	}

	public void setLocked(boolean islocked) {
		this.islocked = islocked;
	}

	public void setState(String state) {
		this.state = state;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getDbtname() {
		return dbtname;
	}
	public void setDbtname(String dbtname) {
		this.dbtname = dbtname;
	}
	public String getDbid() {
		return dbid;
	}
	public void setDbid(String dbid) {
		this.dbid = dbid;
	}
	public int getPorder() {
		return porder;
	}
	public void setPorder(int porder) {
		this.porder = porder;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getParentid() {
		return parentid;
	}
	public void setParentid(String parentid) {
		this.parentid = parentid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
}
