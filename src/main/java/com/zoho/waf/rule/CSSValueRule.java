/*
 * A CSS value rule that maps property names to CSSPropertyRule and selector scopes to rules, read
 * from property and selector child elements. An html element is first narrowed to its css child.
 * Lookups by property or selector fall back to the CSS policies of the owning policy, and each
 * referred rule searches its own maps and then its own fallbacks, so the search recurses. Both
 * maps are written out to JSON and XML.
 */
package com.zoho.waf.rule;

import com.zoho.waf.TYPE;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.util.CommonUtil;
import com.zoho.waf.util.XMLUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CSSValueRule extends ValueRule {

	/**
	 * Keyed by each property rule's name; a later element with the same name replaces an earlier
	 * one.
	 */
	protected Map<String,CSSPropertyRule> csspropertyRules = new HashMap<String,CSSPropertyRule>();
	/**
	 * Keyed by the scope attribute; selectors without a valid scope are not stored.
	 */
	protected Map<String,Rule> selectorRules = new HashMap<String,Rule>();

	public CSSValueRule(Rule parent,Element cssruleEle) throws RuleException {

		super(parent, cssruleEle);

		if(cssruleEle != null){
			// Without a type attribute the element name gives the type, as in Rule.getRule.
			if(typeObject == null){
				typeObject = TYPE.valueOf(cssruleEle.getNodeName().toUpperCase());
			}

			if(cssruleEle.getNodeName().equalsIgnoreCase("html")){
				// If the html element has no css child, the element becomes null and no properties
				// or selectors are read.
				cssruleEle  = XMLUtil.getFirstChildElementByTagName(cssruleEle, "css");
			}
			
			if(cssruleEle !=null){
				
					List<Element> cssproperties = XMLUtil.getChildElementsByTagName(cssruleEle, "property");
					
					if(cssproperties != null){

					for (Element cssproperty : cssproperties) {
						// Each property element must yield a CSSPropertyRule, or the cast throws.
						Rule cssRule = Rule.getRule(this,cssproperty);
						csspropertyRules.put(cssRule.getName(),(CSSPropertyRule)cssRule);
					}

					List<Element> selectors = XMLUtil.getChildElementsByTagName(cssruleEle, "selector");

					if(selectors != null){
					for (Element selector : selectors) {
						String scope = XMLUtil.getAttribute(selector, "scope");
						if (CommonUtil.isValid(scope)) {
							Rule selectorRule = Rule.getRule(this,selector);
							selectorRules.put(scope,selectorRule);
						}
					}
				}
				}
			}
			
		}		
	}

	/**
	 * Builds an empty rule for a learned policy, with no element and only a name set.
	 */
	public CSSValueRule(Policy learnedTemplate,String learnedPolicyName) {
		super(learnedTemplate, null);
		setName(learnedPolicyName);
	}
	
	public Map<String,CSSPropertyRule> getCSSpropertyRules(){
		return csspropertyRules;
	}
	
	public Rule getSelectorRule(String selectorRuleName) {	

		if(selectorRules.containsKey(selectorRuleName)){
			return selectorRules.get(selectorRuleName);
		}
		else{
			// The CSS policies are asked in turn, and the first non-null answer is returned.
			Collection<Policy> cssPolicies =  getPolicy().getPolicyByType(Policy.POLICY_TYPE.CSS);
			if(cssPolicies != null){
				Iterator<Policy> referredcsspolicies = cssPolicies.iterator();
				while(referredcsspolicies.hasNext()){
					Policy cssPolicy = referredcsspolicies.next();
					// Every CSS policy's rule is cast to CSSValueRule; a policy whose rule is null
					// is skipped.
					CSSValueRule cssrule = (CSSValueRule)cssPolicy.getRule();		
					Rule selectorRule = cssrule!=null ? cssrule.getSelectorRule(selectorRuleName) : null;
					if(selectorRule!=null)
						return selectorRule;
				}
			}
		}
		return null;
	}


	public CSSPropertyRule getPropertiesRule(String propertyName) {
		if(csspropertyRules.containsKey(propertyName)){
			return csspropertyRules.get(propertyName);
		}
		else{
			// Same fallback as getSelectorRule: the first CSS policy that defines the property answers.
			Collection<Policy> cssPolicies =  getPolicy().getPolicyByType(Policy.POLICY_TYPE.CSS);
			if(cssPolicies != null){
				Iterator<Policy> referredcsspolicies = cssPolicies.iterator();
				while(referredcsspolicies.hasNext()){
					Policy cssPolicy = referredcsspolicies.next();
					CSSValueRule cssrule = (CSSValueRule)cssPolicy.getRule();		
					CSSPropertyRule propertyRule = cssrule!=null ? cssrule.getPropertiesRule(propertyName) : null;
					if(propertyRule!=null)
						return propertyRule;
				}
			}
		}
		return null;
	}

	/**
	 * The first rule stored for a name wins, and later calls never replace it.
	 */
	public void addPropertiesRule(String propertyName, CSSPropertyRule cssPropertyRule) {
		if(!csspropertyRules.containsKey(propertyName)){
			csspropertyRules.put(propertyName,cssPropertyRule);
		}
	}

	@Override
	public JSONObject toJSON() {
		JSONObject object = super.toJSON();
		// Selector and property arrays are written only when non-empty, and their order follows
		// HashMap iteration.
		if(selectorRules.size() > 0){
			JSONArray array = new JSONArray();
			for (Rule rule : selectorRules.values()) {
				array.put(rule.toJSON());
			}
			object.put("selector", array);
		}
		if(csspropertyRules.size() > 0){
			JSONArray array = new JSONArray();
			for (Rule rule : csspropertyRules.values()) {
				array.put(rule.toJSON());
			}
			object.put("property", array);
		}
		if(name != null) {
			object.put("name", name);
		}
		if(type !=null) {
			object.put("type", type);
		}
		return object;
	}

	@Override
	public Element toXML(Element parent, Document doc) {
		
		Element parentEle = super.toXML(parent, doc);
		if(selectorRules.size() >0){
			for(Map.Entry<String,Rule> selector: selectorRules.entrySet()){
				Element child = doc.createElement("selector");
				// Each selector rule writes into a fresh selector element, which then gets the
				// scope attribute.
				selector.getValue().toXML(child, doc);
				child.setAttribute("scope", selector.getKey());
				parentEle.appendChild(child);
			}
		}
		
		if(csspropertyRules.size() > 0){
			for(Rule rule: csspropertyRules.values()){
				Element child = doc.createElement("property");
				rule.toXML(child,doc);
				parentEle.appendChild(child);
			}
		}
		
		if(name != null) {
			setAttribute(parentEle, doc, "name", name);
		}
		
		if(type != null) {
			setAttribute(parentEle, doc, "type", type);
		}
		// Returns the parent it was given, not the element from super.toXML.
		return parent;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * As with properties, the first rule stored for a scope is kept.
	 */
	public void addSelectorRule(String selectorKey, Rule srule) {
		if(!selectorRules.containsKey(selectorKey)){
			selectorRules.put(selectorKey, srule);
		}
	}
}
