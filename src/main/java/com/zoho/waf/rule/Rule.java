/*
 * Base of the rule tree. Each rule keeps its parent and reads its settings from XML attributes:
 * name, type, index range, occurrence bounds, action, mode, pre-processing and limit. toXML and
 * toJSON write these settings back, leaving out default values. The static getRule factories pick
 * a subclass either from an element's type or node name, or from the discovered type of a runtime
 * value. In the second case, create() is called so the new rule learns from that value. Policy and
 * validation mode are resolved by walking up the parent chain, and nested JSON values get
 * auto-learned template policies registered on the enclosing Policy.
 */
package com.zoho.waf.rule;

import com.zoho.waf.Mode;
import com.zoho.waf.TYPE;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.rule.policy.WAFPolicyException;
import com.zoho.waf.rule.policy.WAFPolicyFactory;
import com.zoho.waf.util.CommonUtil;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.RangeUtil;
import com.zoho.waf.util.SafeContentCheckerUtil;
import com.zoho.waf.util.TypeDiscovery;
import com.zoho.waf.util.XMLUtil;
import com.zoho.waf.util.log.Log;

import java.util.AbstractMap;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Rule implements Cloneable{
	/**
	 * Passed as the extension argument whenever an index string is turned into a Range.
	 */
	public static final int DEFAULT_RANGE_EXTENSION = 10;

	private static final Logger LOGGER = Logger.getLogger(Rule.class.getName());

	public static enum ACTION {
		allow, block, log,add,append,update,validate,filter,truncate,remove,onInvalidremoveTag,onInvalidfilterTag,onInvalidencodeTag,encode,encodetag
	}	

	public static enum CATEGORY {
		simple, pattern, complex
	}

	private Rule parent=null;
	protected String name=null;
	protected String type=null;
	protected TYPE typeObject=null;
	protected Mode mode=null;
	/**
	 * The raw index text is kept beside the parsed Range so serialization writes back exactly what
	 * was read.
	 */
	private String indexStr=null;
	private Range index=null;
	protected String policyReference=null;
	/**
	 * Defaults of 0 and 1 are left out of toXML and toJSON.
	 */
	private int minOccurrence=0;
	private int maxOccurrence=1;
	ACTION action=null;
	private boolean secret;
	private String tag=null;
	private String modeString;
	/**
	 * Built from "_" plus the current milliseconds plus a secure random number; it is appended to
	 * auto-learned policy names. clone() copies it unchanged, so a clone produces the same learned
	 * policy names as its source.
	 */
	private String identifier="_"+Long.toString(System.currentTimeMillis()+CommonUtil.getSecureRandomNumber());
	private String preSplit;
	private boolean preTrim;
	private static final int DEFAULT_LIMIT = 10;
	/**
	 * Zero means unset; getLimit then reports DEFAULT_LIMIT (10).
	 */
	private int limit=0;
	/**
	 * Only the key comes from XML; the value starts as null.
	 */
	protected AbstractMap.SimpleEntry<String, String>primaryKey=null;

	public Rule(Rule parent, String name, TYPE type) {
		this.parent=parent;
		this.name=name;
		this.typeObject=type;
		if(type!=null) {
			this.type=type.name().toLowerCase();
		}		
	}
	/**
	 * A null element leaves every field at its default except parent. Unknown type, action or mode
	 * names make valueOf throw IllegalArgumentException, and non-numeric occurrence or limit
	 * values make parseInt throw NumberFormatException.
	 */
	public Rule(Rule parent, Element element) {
		this.parent=parent;
		if(element==null) {
			return;
		}
		this.name=XMLUtil.getAttribute(element, "name");
		this.type=XMLUtil.getAttribute(element, "type");
		if(type!=null) {
			// Type names are matched case-insensitively by upper-casing, so "string" maps to
			// STRING.
			this.typeObject=TYPE.valueOf(this.type.toUpperCase());
		}		
		this.indexStr=XMLUtil.getAttribute(element, "index");
		if(indexStr!=null) {
			index=RangeUtil.createFixedRangeForInteger("index",this.indexStr, DEFAULT_RANGE_EXTENSION,false);
		}		
		this.policyReference=XMLUtil.getAttribute(element, "policy");

		String minOccurrencestr=XMLUtil.getAttribute(element, "min-occurrence");
		if(minOccurrencestr!=null) {
			this.minOccurrence=Integer.parseInt(minOccurrencestr);
		}
		String maxOccurrencestr=XMLUtil.getAttribute(element, "max-occurrence");
		if(maxOccurrencestr!=null) {
			this.maxOccurrence=Integer.parseInt(maxOccurrencestr);
		}
		String actionstr=XMLUtil.getAttribute(element, "action");
		if(actionstr!=null) {
			// Action names must match a constant exactly, so "block" works but "BLOCK" throws.
			this.action=ACTION.valueOf(actionstr);
		}
		// A missing attribute parses as false.
		this.secret=Boolean.parseBoolean(XMLUtil.getAttribute(element, "secret"));
		
		String modestr=XMLUtil.getAttribute(element, "_c_mode");
		if(modestr !=null) {
			this.modeString=modestr;
			this.mode=Mode.valueOf(this.modeString);
		}
		
		String tagstr=XMLUtil.getAttribute(element, "tag");
		if(tagstr !=null) {
			this.tag=tagstr;
		}
		String split=XMLUtil.getAttribute(element, "_pre_split");
		if(split!=null) {
			this.preSplit=split;
		}
		String trim = XMLUtil.getAttribute(element, "_pre_trim");
		if(trim!=null) {
			this.preTrim=Boolean.parseBoolean(trim);
		}
		String limit=XMLUtil.getAttribute(element, "limit");
		if(limit!=null) {
			this.limit=Integer.parseInt(limit);
		}
		String primarykey=XMLUtil.getAttribute(element, "primary-key");
		if(CommonUtil.isValid(primarykey))
		{
			
			this.primaryKey=new AbstractMap.SimpleEntry<String, String>(primarykey,null);
		}

	}
	public Rule getParent() {
		return this.parent;
	}
	public String getName() {
		return this.name;
	}

	public String getValidRuleName() {
		return CommonUtil.isValid(name) ? name : "";
	}
	public String getType() {
		return this.type;
	}
	public TYPE getTypeObject() {
		return this.typeObject;
	}
	protected void setIndex(String index) {
		this.indexStr=index;
		if(index != null){
			this.index=RangeUtil.createFixedRangeForInteger("index",index, DEFAULT_RANGE_EXTENSION,false);
		}
	}
	public Range getIndex() {
		return index;
	}
	public String getPolicyReference() {
		return this.policyReference;
	}
	public int getMinOccurrence() {
		return this.minOccurrence;
	}
	public int getMaxOccurrence() {
		return this.maxOccurrence;
	}
	public boolean isSecret() {
		return this.secret;
	}
	/**
	 * Rules with no explicit action behave as allow, though serialization still omits the action.
	 */
	public ACTION getAction() {
		return this.action!=null?this.action:ACTION.allow;
	}
	/**
	 * Subclasses override create and update to learn from values; here both do nothing, and update
	 * reports not ready.
	 */
	public void create() {
		
	}
	
	public boolean update(Object newValue) {
		return false;
	}

	public void setAttribute(Element ele,Document doc,String attrName,String attrValue) {
		ele.setAttribute(attrName, attrValue);
	}
	/**
	 * Writes the attributes onto the given element and returns it, skipping defaults so that
	 * reading the output back gives the same settings.
	 */
	public Element toXML(Element parent,Document doc) {
		if(name!=null) {
			setAttribute(parent,doc,"name",name);
		}
		if(type!=null) {
		setAttribute(parent,doc,"type",type);
		}
		if(indexStr!=null) {
		setAttribute(parent, doc,"index", indexStr);
		}
		if(this.policyReference!=null) {
			setAttribute(parent, doc,"policy", this.policyReference);
		}
		if(minOccurrence>0) {
			setAttribute(parent, doc,"min-occurrence", Long.toString(minOccurrence));
		}
		if(maxOccurrence>1) {
			setAttribute(parent, doc,"max-occurrence", Long.toString(maxOccurrence));
		}
		if(this.action!=null) {
			setAttribute(parent, doc,"action", this.action.toString());
		}
		if(this.secret) {
			setAttribute(parent, doc,"secret", Boolean.toString(true));
		}
		if(this.modeString!=null) {
			setAttribute(parent, doc,"_c_mode",this.modeString);
		}
		if(preTrim) {
			setAttribute(parent, doc,"_pre_trim","true");
		}
		if(preSplit!=null) {
			setAttribute(parent, doc,"_pre_split",this.preSplit);
		}
		// A limit of 10 is omitted because an unset limit reports 10 anyway; for example, limit 25
		// is written, but limit 10 is not.
		if(limit>0 & limit!=DEFAULT_LIMIT) {
			setAttribute(parent, doc,"limit",Integer.toString(this.limit));
		}
		if(primaryKey!=null) {
			setAttribute(parent, doc,"primary-key",this.primaryKey.getKey());
		}		
		return parent;
	}
	public JSONObject toJSON() {
		JSONObject object = new JSONObject();
		if(name!=null) {
			object.put("name", name);
		}
		if(type!=null) {
			object.put("type", type);
		}

		if(indexStr!=null) {
			object.put("index", this.indexStr);
		}
	
		if(this.policyReference!=null) {
			object.put("policy", this.policyReference);
		}
		if(minOccurrence>0) {
			object.put("min-occurrence", minOccurrence);
		}
		if(maxOccurrence>1) {
			object.put("max-occurrence", maxOccurrence);
		}
		if(this.limit>0 & this.limit!=DEFAULT_LIMIT) {
			object.put("limit", this.limit);
		}
		if(this.action!=null) {
			object.put("action", this.action);
		}
		if(this.secret) {
			object.put("secret", true);
		}
		if(this.modeString!=null) {
			object.put("_c_mode", this.modeString);
		}
		if(preTrim) {
			object.put("_pre_trim", this.preTrim);
		}
		if(this.preSplit!=null) {
			object.put("_pre_split", this.preSplit);
		}
		if(this.primaryKey!=null) {
			object.put("primary-key",this.primaryKey.getKey());
		}

		return object;
	}
	public static Rule getRule(Rule parentRule, String fieldName, Object fieldValue){
		return getRule(parentRule,fieldName,fieldValue,null);
	}
	/**
	 * Chooses the rule class from the type discovered for the value. String values are first
	 * passed through SafeContentCheckerUtil. Discovered types outside the listed cases give null.
	 */
	public static Rule getRule(Rule parentRule, String fieldName, Object fieldValue, OPERATOR operator){
		TYPE constraint = TypeDiscovery.getType(fieldValue);
		Rule rule=null;
		switch (constraint) {
			case STRING :
					fieldValue = SafeContentCheckerUtil.getSafeString(fieldValue.toString());
					rule =  new StringValueRule(parentRule,fieldName,fieldValue,operator);
					break;
			case IP:
					rule =  new IPRule(parentRule,fieldName,fieldValue);
					break;
			case JSONOBJECT :
					// A null field name becomes "", so the learned name is just the prefix plus
					// the parent's identifier.
					fieldName = fieldName != null ? fieldName : "";
					Policy jsonObjectPolicy = Rule.getAutoLearnedPolicy(parentRule, fieldName, fieldValue,Policy.POLICY_TYPE.JSONOBJECT,"JO_");
					rule =  new JSONObjectRule(parentRule,fieldName,jsonObjectPolicy.getName());
					// The JSON cases return early without create(), because the learned template's
					// rule was already created when the template was built.
					return rule;
			case JSONARRAY :
					fieldName = fieldName != null ? fieldName : "";
					Policy jsonArrayPolicy = Rule.getAutoLearnedPolicy(parentRule, fieldName, fieldValue,Policy.POLICY_TYPE.JSONARRAY,"JA_");
					rule =  new JSONArrayRule(parentRule,fieldName,jsonArrayPolicy.getName());
					return rule;
			case  SHORT:
			case  INT :
			case LONG :
			case DOUBLE:
			case FLOAT:
					rule =  new NumericRule(parentRule,fieldName,fieldValue,constraint);
					break;
			case BOOLEAN :
					rule =  new BooleanRule(parentRule,fieldName,fieldValue);
					break;
			case CSSPROPERTY :
					rule =  new CSSPropertyRule(parentRule,fieldName,fieldValue);
					break;
			default :
					break;
		}
		if(rule != null){
			rule.create();
		}
		return rule;
	}

	/**
	 * The name is prefix + field name + parent identifier; for example, "JO_", "address" and "_42"
	 * give "JO_address_42". parentRule must sit under a Policy for the lookup to work.
	 */
	private static Policy getAutoLearnedPolicy(Rule parentRule, String fieldName, Object fieldValue,Policy.POLICY_TYPE policyType ,String prefixStr) {
		String learnedPolicyName = prefixStr + fieldName + parentRule.getIdentifier();
		if(parentRule.getPolicy().containsPolicy(policyType, learnedPolicyName)){
			return parentRule.getPolicy().getPolicyByName(policyType, learnedPolicyName);
		}else{
			return createAutoLearnedPolicy(parentRule,fieldName,fieldValue,policyType,prefixStr,learnedPolicyName);
		}
	}

	/**
	 * The unsynchronized check in getAutoLearnedPolicy is repeated here under the Rule.class lock,
	 * so concurrent learners for the same name build only one template.
	 */
	private synchronized static Policy createAutoLearnedPolicy(Rule parentRule, String fieldName, Object fieldValue,Policy.POLICY_TYPE policyType ,String prefixStr,String learnedPolicyName) {
		if(parentRule.getPolicy().containsPolicy(policyType, learnedPolicyName)){
			return parentRule.getPolicy().getPolicyByName(policyType, learnedPolicyName);
		}
		Policy learnedTemplate = WAFPolicyFactory.getPolicy(parentRule.getPolicy(), learnedPolicyName, policyType);
		// The new template starts in learning mode, so its rules keep learning from later values.
		learnedTemplate.setConfiguration(new Configuration(Configuration.VALIDATION_MODE, "learning"));
		Rule learnedRule = null;
		if(policyType == Policy.POLICY_TYPE.JSONOBJECT){
			// Only the two JSON policy types reach this method, so one of these branches sets
			// learnedRule.
			learnedRule = new JSONObjectRule(learnedTemplate,fieldValue);
		}else if(policyType == Policy.POLICY_TYPE.JSONARRAY){
			learnedRule = new JSONArrayRule(learnedTemplate,fieldValue);
		}
		learnedRule.create();
		learnedTemplate.setRule(learnedRule);
		try {
			// If registration fails, the error is logged and the template is still returned,
			// though unregistered.
			parentRule.getPolicy().addPolicy(policyType, learnedTemplate);
		} catch (WAFPolicyException e) {
			Log.severeLog(LOGGER, "Exception Occurred while Learning Template {0} ",learnedPolicyName);
		}
		return learnedTemplate;
	}
	/**
	 * The type comes from the "type" attribute or, failing that, from the node name; for example,
	 * a <string> element maps to STRING. An element with no type but a "policy" attribute becomes
	 * a plain Rule that refers to that policy. Unknown names make valueOf throw
	 * IllegalArgumentException.
	 */
	public static Rule getRule(Rule parent, Element ele) throws RuleException  {
		String constraint = XMLUtil.getAttribute(ele, "type");
		if(constraint == null) {
			String policy=XMLUtil.getAttribute(ele, "policy");
			if(policy!=null) {
				return new Rule(parent, ele);
			} else {
				constraint = ele.getNodeName(); 
			}
		}
		TYPE type = TYPE.valueOf(constraint.toUpperCase());
		switch (type) {
			case STRING :
				return new StringValueRule(parent,ele);
			case IP :
				return new IPRule(parent,ele);
			case JSONOBJECT :
				return new JSONObjectRule(parent,ele);
			case JSONARRAY :
				return new JSONArrayRule(parent,ele);
			case SHORT:
			case INT :
			case LONG :
			case DOUBLE:
			case FLOAT:
				return new NumericRule(parent,ele);
			case BOOLEAN :
				return new BooleanRule(parent,ele);
			case CSSPROPERTY :
				return new CSSPropertyRule(parent,ele);
			case FILE :
				return new FileRule(parent,ele);
			case MULTIPART :
				return new MultipartRule(parent,ele);
			case CSS :
				return new CSSValueRule(parent,ele); 		
			case HTML:
				return new HTMLRule(parent,ele);
			case REGEX:
				return new RegexRule(parent,ele);
			default :
				return null;
		}
	}
	
	public void setMode(Mode mode) {
		this.mode=mode;		
	}
	
	/**
	 * Walks up from this rule to the first ancestor, or itself, that is a Policy; returns null
	 * when the chain holds none.
	 */
	public Policy getPolicy() {
		Rule policy = this;
		if(policy != null) {
			while(policy != null) {
				if(policy instanceof Policy) {
					break;
				}
				else {
					policy = policy.parent;
				}
			} 
		}
		return (Policy)policy;
	}
	
	/**
	 * Returns the rule's own mode or the nearest one set on an ancestor, or null if none is set
	 * anywhere up the chain.
	 */
	public Mode getValidationMode() {
		if(this.mode!=null) {
			return this.mode;
		} else {
			Rule parent=this.parent;
			Mode mode=null;
			while(mode==null && parent!=null) {
				// This call already searches the parent's own ancestors, so a null here means no
				// mode is set anywhere above.
				mode=parent.getValidationMode();
				if(mode==null) {
					parent=parent.parent;
				}				
			}
			return mode;
		}
	}
	/**
	 * True only when the resolved mode is learning; no mode at all counts as false.
	 */
	public boolean isLearningModeEnabled() {
		return Mode.learning.equals(getValidationMode());
	}
	
	protected String getIdentifier() {
		return this.identifier;
	}
	public String getPreSpilt() {
		return this.preSplit;
	}
	public boolean getPreTrim() {
		return this.preTrim;
	}
	protected void setPreSplit(String value) {
		this.preSplit=value;		
	}
	public void setMaxOccurrence(int max) {
		this.maxOccurrence=max;
	}
	public int getLimit() {
		return limit>0?limit:DEFAULT_LIMIT;
	}
	public void setLimit(int limit) {
		this.limit=limit;
	}
	
	/**
	 * True only when both rules have an index and the other rule's lower and upper limits both
	 * fall inside this rule's range.
	 */
	public boolean isRangeSubset(Rule rule) {
		if(index!=null && rule.getIndex()!=null) {
			Comparable<?> lowerlimit=rule.getIndex().getLowerLimit();
			Comparable<?> upperlimit=rule.getIndex().getUpperLimit();
			return index.contains(lowerlimit) && index.contains(upperlimit);
		}
		return false;
	}
	public AbstractMap.SimpleEntry<String, String> getPrimaryKey() {
		return primaryKey;
	}
	/**
	 * A key that is already present, whether from XML or an earlier call, is kept, and the call
	 * does nothing.
	 */
	protected void setPrimaryKey(String key,String value) {
		if(this.primaryKey==null)
			this.primaryKey=new AbstractMap.SimpleEntry<String, String>(key,value);
	}
	
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			Log.severeLog(LOGGER,"Exception Occurred while creating  Clonened Object of Rule {0} , Ex : {1} ",new Object[]{this.getName(),e.getMessage()});
		}
		return null;
	}
}
