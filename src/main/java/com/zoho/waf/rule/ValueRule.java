/*
 * Holds the configured or learned constraints for one input value. These are the length bounds, a
 * literal value or list of literals, the comparison operator and which void values (empty or null)
 * are accepted. Rules are read from XML and written back through toXML and toJSON. In learning
 * mode, update collects distinct values until the relearn threshold is hit; create then derives
 * void types and maximum length from them and the rule becomes ready. After that, update keeps
 * widening the maximum length and void types from each value, and void settings fall back lazily
 * to the owning policy's configuration, then to defaults.
 */
package com.zoho.waf.rule;

import com.zoho.waf.TYPE;
import com.zoho.waf.util.CommonUtil;
import com.zoho.waf.util.SafeContentCheckerUtil;
import com.zoho.waf.util.XMLUtil;
import com.zoho.waf.util.log.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ValueRule extends Rule{

	private static final Logger LOGGER = Logger.getLogger(ValueRule.class.getName());

	/**
	 * Default void types used when neither the rule nor the policy configures any: empty JSON
	 * arrays and empty JSON objects. The set is unmodifiable, so getVoidValueTypeList copies it
	 * before use, and toJSON omits a set equal to it.
	 */
	private static final Set<VoidValueType> DEFAULT_VOID_VALUE_TYPE_LIST = Collections.unmodifiableSet(new HashSet<>(
			Arrays.asList(new VoidValueType.JSON_VOID_VALUE_TYPE[]{
					VoidValueType.JSON_VOID_VALUE_TYPE.EMPTY_ARRAY,
					VoidValueType.JSON_VOID_VALUE_TYPE.EMPTY_OBJECT})));

	private static final String VOID_VALUE_LIST = "void.value.list";
	private static final String ALLOW_VOID = "allow.void";

	/**
	 * -1 marks a bound as unset. getMaxLength then consults the policy, and create and update grow
	 * maxLength to the longest value seen.
	 */
	private long minLength = -1,maxLength = -1;
	private Set<VoidValueType> voidValueTypeList;
	/**
	 * Boxed so that null can mean not yet decided; isAllowVoid then resolves it from the policy.
	 */
	private Boolean allowVoid;
	/**
	 * Static, so one threshold is shared by every ValueRule, and each isLimitReached call may
	 * overwrite it from the calling rule's policy.
	 */
	private static int valueLimit = 10;
	/**
	 * Set once the learning limit is reached and never cleared in this class. It switches update
	 * from collecting values to refining the rule.
	 */
	private boolean ready = false;
	private String value;
	/**
	 * Copy-on-write list of distinct literals. It stays null until a literal list, a
	 * comma-separated value or a second distinct value appears.
	 */
	private List<String> valueList = null;
	private OPERATOR operator;

	public ValueRule(Rule parent, Element element) {
		super(parent,element);
		String minLenStr = XMLUtil.getAttribute(element, "min-len");
		if(minLenStr != null){
			// A non-numeric min-len or max-len makes parseLong throw NumberFormatException and
			// fails construction.
			minLength = Long.parseLong(minLenStr);
		}
		String maxLenStr = XMLUtil.getAttribute(element, "max-len");
		if(maxLenStr != null){
			maxLength = Long.parseLong(maxLenStr);
		}
		value = XMLUtil.getAttribute(element, "value");

		Element literalList = XMLUtil.getFirstChildElementByTagName(element, "literal-list");
		if(literalList != null){
			valueList = new CopyOnWriteArrayList<String>();
			List<Element> literals = XMLUtil.getChildElementsByTagName(literalList,"literal");
			for(Element literalEle :literals){
				String value = XMLUtil.getAttribute(literalEle, "value");
				if(CommonUtil.isValid(value)) {
					valueList.add(value);
				}
			}
		}
		String operatorStr = XMLUtil.getAttribute(element, "operator");
		if(operatorStr != null){
			// The attribute is upper-cased before valueOf, so the lower case written by toXML
			// reads back correctly. An unknown operator name throws IllegalArgumentException.
			operator = OPERATOR.valueOf(operatorStr.toUpperCase());
		}

		// Both settings come from this element's configuration. When absent they stay null and are
		// resolved later from the policy.
		voidValueTypeList = computeVoidValueList(Configuration.getConfigurationValue(element, VOID_VALUE_LIST));
		String allowVoid = Configuration.getConfigurationValue(element, ALLOW_VOID);
		if(CommonUtil.isValid(allowVoid)) {
			this.allowVoid = allowVoid.equalsIgnoreCase("true");
		}

	}

	/**
	 * For a primitive type, a value containing a comma is treated as a list and the rule records a
	 * comma pre-split. Otherwise the whole string becomes the value.
	 */
	public ValueRule(Rule parent,String name, Object value,TYPE type){
		super(parent,name,type);
		if(CommonUtil.isValid(value)){
			String valueStr = value.toString();
			if(TYPE.isPrimitiveType(type) && valueStr.indexOf(",") != -1){
				updateValueListBySplit(valueStr);
				setPreSplit(",");
			}else{
				this.value = valueStr;
			}
		}
	}

	/**
	 * Seeds a new list with the existing single value, then appends each part not already present.
	 * For value "a" and input "b,a,c", the list becomes a, b, c. String.split drops trailing empty
	 * parts.
	 */
	private void updateValueListBySplit(String valueStr) {
		if(valueList == null ){
			valueList = new CopyOnWriteArrayList<String>();
			if(value != null){
				valueList.add(value);
			}
		}
		String[] literalList = valueStr.split(",");
		for (String literal : literalList) {
			if(CommonUtil.isValid(literal) && !valueList.contains(literal)) {
				valueList.add(literal);
			}
		}
	}

	/**
	 * Turns a comma-separated list of config names into void types, trimming each name. Unknown
	 * names are logged and skipped, and repeats are logged and kept once. For " value.empty,
	 * value.null" the result is EMPTY_VALUE and NULL_VALUE. Returns null when the input is not
	 * valid, and can return an empty set when every name is unknown.
	 */
	private Set<VoidValueType> computeVoidValueList(String voidValueList) {
		Set<VoidValueType> voidValueTypes = null;
		if(CommonUtil.isValid(voidValueList)) {
			voidValueTypes= new HashSet<>();
			String[] voidValueNames = voidValueList.split(",");
			for(String voidValueName : voidValueNames) {
				voidValueName = voidValueName.trim();
				VoidValueType voidValueType = VoidValueType.getVoidValueType(voidValueName);
				if(voidValueType != null) {
					if(voidValueTypes.contains(voidValueType)) {
						Log.warningLog(LOGGER, "The given \"{0}\" invalid type is been already included",voidValueName);
					}else {
						voidValueTypes.add(voidValueType);
					}
				}else {
					Log.severeLog(LOGGER, "The given \"{0}\" invalid type is invalid and it must be one from the following list \"{1}\"",new Object[]{voidValueName,VoidValueType.CONFIG_TO_ENUM.keySet()});
				}
			}
		}
		return voidValueTypes;
	}

	/**
	 * Goes through the getter so that the lazily resolved, mutable set exists before adding.
	 */
	public void addVoidValueType(VoidValueType voidValueType) {
		getVoidValueTypeList().add(voidValueType);
	}

	/**
	 * Resolution order is the rule's own setting, then the policy's void.value.list, then a
	 * mutable copy of the defaults. getPolicy is dereferenced here, so the rule needs a policy.
	 */
	public Set<VoidValueType> getVoidValueTypeList() {
		if(voidValueTypeList == null) {
			voidValueTypeList = computeVoidValueList(getPolicy().getConfigurationValue(ValueRule.VOID_VALUE_LIST));
			if(voidValueTypeList == null) {
				voidValueTypeList = new HashSet<>(ValueRule.DEFAULT_VOID_VALUE_TYPE_LIST);
			}
		}
		return voidValueTypeList;
	}

	public void setAllowVoid(boolean allowVoid) {
		this.allowVoid = allowVoid;
	}

	/**
	 * Resolved once and cached: it takes the policy's allow.void when set, and true when the
	 * policy has no such setting.
	 */
	public boolean isAllowVoid() {
		if(allowVoid == null) {
			String allowVoid = getPolicy().getConfigurationValue(ValueRule.ALLOW_VOID);
			if(allowVoid != null) {
				this.allowVoid = allowVoid.equalsIgnoreCase("true");
			}else {
				this.allowVoid = true;
			}
		}
		return this.allowVoid;
	}

	public long getMinLength() {
		return minLength;
	}

	/**
	 * When unset, reads input.max.length from the policy and keeps it; the value stays -1 when the
	 * policy has none. A non-numeric setting makes Integer.parseInt throw.
	 */
	public long getMaxLength() {
		if(maxLength == -1) {
			String maxLen = getPolicy().getConfigurationValue("input.max.length");
			if(CommonUtil.isValid(maxLen)) {
				maxLength = Integer.parseInt(maxLen);
			}
		}
		return maxLength;
	}

	public void setMaxLength(int length) {
		this.maxLength = length;
	}

	public String getValue(){
		return this.value;
	}

	public OPERATOR getOperator(){
		return this.operator;
	}

	public List<String> getValueList(){
		return this.valueList;
	}

	/**
	 * Wraps a lone value in a fresh one-element list. Once valueList exists it is returned as is,
	 * even when resetValueList has emptied it, and null means no value of either kind.
	 */
	public List<String> getValueListOrValue() {
		if(valueList == null && value != null) {
			List<String> list = new CopyOnWriteArrayList<>();
			list.add(value);
			return list;
		}
		return valueList;
	}

	/**
	 * Empties the list but keeps the object, so getValueListOrValue no longer falls back to the
	 * single value.
	 */
	public void resetValueList(){
		if(valueList != null && valueList.size()>0){
			valueList.clear();
		}
	}

	/**
	 * Values are sanitized first. On the first add without a comma, the old single value seeds the
	 * list, and if it equals the new value the add stops there. For value "x", adding "y" gives x,
	 * y, while adding "x" gives only x.
	 */
	public void addValue(String value){
		value = SafeContentCheckerUtil.getSafeString(value);
		if(CommonUtil.isValid(value)){
			if(typeObject != null && TYPE.isPrimitiveType(typeObject) && value.indexOf(",") != -1){
				updateValueListBySplit(value);
			}else{
				if(valueList == null){
					valueList = new CopyOnWriteArrayList<String>();
					String oldValue = getValue();
					if(oldValue != null){
						valueList.add(oldValue);
						if(oldValue.equals(value)) {
							return;
						}
					}
				}
				if(!valueList.contains(value)){
					valueList.add(value);
				}
			}
		}
	}

	/**
	 * Re-reads the threshold on every call, then compares the list size against it. With the
	 * default of 10, the tenth distinct value makes this true.
	 */
	private boolean isLimitReached(){
		setRelearnThreshold();
		return (valueList != null && valueList.size() >= valueLimit) ;
	}

	/**
	 * A non-numeric threshold makes parseInt throw, and a missing one leaves the last threshold in
	 * place.
	 */
	private void setRelearnThreshold(){
		String relearnThreshold = getPolicy().getConfigurationValue("learning.relearn.threshold");
		if(CommonUtil.isValid(relearnThreshold)){
			valueLimit = Integer.parseInt(relearnThreshold);
		}
	}

	public boolean isReady(){
		return this.ready;
	}

	public void addAndAllowVoidValueType(VoidValueType voidValueType) {
		addVoidValueType(voidValueType);
		setAllowVoid(true);
	}

	/**
	 * With no values it returns early and leaves void types and allow-void untouched. Otherwise it
	 * restarts void types from an empty set and clears allowVoid so it is re-resolved from the
	 * policy, then scans every value. maxLength only grows, so a larger configured max-len
	 * survives. For the values "", "null" and "abcd" the result is EMPTY_VALUE, NULL_VALUE and a
	 * max length of 4.
	 */
	@Override
	public void create() {
		List<String> list = getValueListOrValue();
		if(list == null) {
			return;
		}
		super.create();
		this.voidValueTypeList = new HashSet<VoidValueType>();
		this.allowVoid = null;
		for (String value : list) {
			int length = value.length();

			//VALUE EMPTY
			if(length == 0) {
				addVoidValueType(VoidValueType.VOID_VALUE_TYPE.EMPTY_VALUE);
			}

			//max length
			if(maxLength == -1 || maxLength < length) {
				maxLength = length;
			}

			// VALUE NULL
			if("null".equals(value)) {
				addVoidValueType(VoidValueType.VOID_VALUE_TYPE.NULL_VALUE);
			}
		}
	}

	@Override
	public boolean update(Object value) {
		if(!ready){
			addValue(value.toString());
			if(isLimitReached()){
				create();
				ready = true;
			}
		}
		// max-len
		int length = value.toString().length();

		//VALUE EMPTY
		if(length == 0) {
			addVoidValueType(VoidValueType.VOID_VALUE_TYPE.EMPTY_VALUE);
		}

		//max length
		if(maxLength == -1 || maxLength < length) {
			maxLength = length;
		}

		// VALUE NULL
		if("null".equals(value)) {
			addVoidValueType(VoidValueType.VOID_VALUE_TYPE.NULL_VALUE);
		}

		return ready;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject object = super.toJSON();
		if(object == null){
			object = new JSONObject();
		}
		if(minLength != -1){
			object.put("min-len", minLength);
		}
		if(maxLength != -1){
			object.put("max-len", maxLength);
		}
		// A non-empty list is written in place of the single value.
		if(value != null || (valueList != null && valueList.size()>0)){
			if(valueList != null && valueList.size()>0){
				object.put("value", valueList);
			}else{
				object.put("value", value);
			}
		}

		if(operator != null && operator != OPERATOR.EQUALS){
			object.put("operator", operator.name());
		}

		if(allowVoid != null) {
			object.put(ALLOW_VOID, allowVoid);
		}

		// The void set is written only when non-empty and different from the defaults. A default
		// set therefore reloads as null and resolves to the defaults again.
		if(voidValueTypeList != null && !voidValueTypeList.isEmpty() && !voidValueTypeList.equals(DEFAULT_VOID_VALUE_TYPE_LIST)) {
			object.put(VOID_VALUE_LIST, voidValueTypeList);
		}

		return object;
	}

	@Override
	public Element toXML(Element grandParent, Document doc) {
		Element grandEle = super.toXML(grandParent, doc);
		if(minLength != -1){
			setAttribute(grandEle,doc, "min-len", Long.toString(minLength));
		}

		if(maxLength != -1){
			setAttribute(grandEle,doc, "max-len", Long.toString(maxLength));
		}
		// The single value is written only while no list exists, and never under an
		// attribute-policy parent.
		if(value != null && !"attribute-policy".equalsIgnoreCase(grandParent.getTagName()) && valueList == null){
			setAttribute(grandEle,doc, "value", value);
		}
		if(valueList != null && valueList.size()>0){
			Element parent = doc.createElement("literal-list");
			for(String val : valueList){
				Element child = doc.createElement("literal");
				child.setAttribute("value", val);
				parent.appendChild(child);
			}
			grandEle.appendChild(parent);
		}
		// EQUALS and REGEX_MATCHES are omitted because the StringValueRule XML constructor infers
		// REGEX_MATCHES when a regex is present and EQUALS otherwise.
		if(operator != null && operator != OPERATOR.EQUALS && operator != OPERATOR.REGEX_MATCHES){
			setAttribute(grandEle,doc,"operator",(operator.toString()).toLowerCase());
		}
		return grandParent;
	}

	public void setOperator(OPERATOR operator) {
		this.operator = operator;
	}
}
