/*
 * Holds JSON-object rules keyed by each rule's primary-key value, in addition to the inherited
 * policy contents. While parsing, jsonobject children are stored by key when the policy has a
 * primary key, and other tags go to the base parser. update adds rules later, and toXML writes
 * each keyed rule back as its own element.
 */
package com.zoho.waf.rule.policy;

import com.zoho.waf.rule.COMPONENT;
import com.zoho.waf.rule.CONFIG;
import com.zoho.waf.rule.JSONObjectRule;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JSONObjectPolicy extends Policy
{
	/**
	 * Keys are primary-key values; once a key is present its rule is never replaced.
	 */
	private Map<String, JSONObjectRule> rules = new HashMap<>();
	public JSONObjectPolicy(Rule parent, Element element,POLICY_TYPE type) 
	{
		super(parent, element,type);
	}
	
	public JSONObjectPolicy(Rule parent,String learnedPolicyName,POLICY_TYPE type)
	{
		super(parent, learnedPolicyName,type);
	}
	
	@Override
	public void initComponent(Element element) throws RuleException, WAFPolicyException 
	{
		String childTagName = element.getTagName();
		COMPONENT component = CONFIG.POLICY.getComponent(childTagName);
		// Tags that map to no component are dropped without error, and the base class is not
		// consulted for them.
		if(component!=null)
		{
			switch(component)
			{
				case jsonobject :
					// Without a primary key there is no break, so control falls through to the
					// default branch and the base parser treats the element like any other rule.
					if(getPrimaryKey()!=null)
					{
						JSONObjectRule rule = new JSONObjectRule((Rule)this, element);
						if(!rules.containsKey(rule.getPrimaryKey().getValue()))
						{
							rules.put(rule.getPrimaryKey().getValue(), rule);
						}
						else
						{
							throw new WAFPolicyException(WAFPolicyErrorCode.ERROR_POLICY_JSONOBJECT_RULE_IS_ALREADY_FOUND,new Object[] {rule.getPrimaryKey()});
						}
						break;
					}
				default:
					super.initComponent(element);
					break;
			}
		}
	}
	
	public Map<String,JSONObjectRule> getRulesByPrimaryKey()
	{
		return rules;
	}
	
	/**
	 * Synchronized on this policy. A keyed rule whose key already exists is left out, and a rule
	 * with no primary key replaces the base class's single rule.
	 */
	public synchronized boolean update(JSONObjectRule rule)
	{
		if(rule.getPrimaryKey()!=null)
		{
			if(!rules.containsKey(rule.getPrimaryKey().getValue()))
			{
				rules.put(rule.getPrimaryKey().getValue(), rule);
			}
		}
		else
		{
			setRule(rule);
		}
		return false;
	}
	
	
	@Override
	public Element toXML(Element parent,Document doc)
	{
		Element parentEle=super.toXML(parent, doc);
		for(JSONObjectRule rule:rules.values())
		{
			// Each element is named after the lowercased policy type, e.g. "jsonobject", and the
			// primary-key attribute that the rule writes is removed again.
			Element ruleEle=doc.createElement(getPolicyType().name().toLowerCase());
			rule.toXML(ruleEle, doc);
			ruleEle.removeAttribute("primary-key");
			parentEle.appendChild(ruleEle);
		}
		return parent;
	}
}
