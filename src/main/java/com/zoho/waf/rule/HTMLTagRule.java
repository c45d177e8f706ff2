/*
 * Holds the rule for one HTML tag inside an HTMLRule parent: a map of attribute rules and two
 * flags for empty tags and closing tags. Attribute lookups check this tag's map, then the parent
 * HTMLRule, then swap in the rule of a referenced attribute policy; in learning mode they also
 * create or widen attribute rules from observed values. Both flags round-trip through the
 * _c_allow_emptytag and _c_allow_closingtag attributes in XML and JSON.
 */
package com.zoho.waf.rule;

import com.zoho.waf.rule.policy.AttributePolicy;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.util.XMLUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HTMLTagRule extends ValueRule 
{
	/**
	 * Maps attribute name to rule; an attribute element without a name is keyed by its policy
	 * reference instead.
	 */
	Map<String,NameValueRule> attributeRules = new HashMap<>();
	private HTMLRule htmlRule;
	private boolean allowempty = false;
	private boolean allowClosingTag = false;
	
	public HTMLTagRule(Rule parent, Element element) throws RuleException 
	{
		super(parent, element);
		// The parent must be an HTMLRule or this cast throws ClassCastException; it serves the
		// fallback attribute lookups.
		this.htmlRule = (HTMLRule)parent;
		if(element != null)
		{
			String allowempty = XMLUtil.getAttribute(element, "_c_allow_emptytag");
			if(allowempty != null)
			{
				this.allowempty = "true".equalsIgnoreCase(allowempty);
			}
			String allowClosingTag = XMLUtil.getAttribute(element, "_c_allow_closingtag");
			if(allowClosingTag != null)
			{
				this.allowClosingTag = "true".equalsIgnoreCase(allowClosingTag);
			}
			List<Element> tagAttributes = XMLUtil.getChildElementsByTagName(element,"attribute");
			if(tagAttributes!=null)
			{
				for (Element tagAttribute : tagAttributes) 
				{
					final NameValueRule attributeRule = new NameValueRule(this,tagAttribute);
					if(attributeRule != null) 
					{
						if(attributeRule.getName() == null)
						{
							attributeRules.put(attributeRule.getPolicyReference(), attributeRule);
						}
						else
						{
							attributeRules.put(attributeRule.getName(),attributeRule);
						}
					}
				}
			}
		}
	}

	/**
	 * Stores the given map itself, so a rule made by mutateAction and its source share the same
	 * attribute entries.
	 */
	public HTMLTagRule(String name,Map<String,NameValueRule> attrs,ACTION action,HTMLRule htmlRule) throws RuleException 
	{
		super(htmlRule, null);
		this.name=name;
		this.attributeRules=attrs;
		this.action=action;
		this.htmlRule=htmlRule;
	}

	/**
	 * A learned rule goes into this tag's map, not the parent's. Example: with learning on, an
	 * unknown attribute with a value stores a new string rule under that name, so the next lookup
	 * finds it locally.
	 */
	public NameValueRule getAttributeRuleByName(String attribute,String value,boolean allowedForLearning) 
	{
		NameValueRule attributeRule = attributeRules.get(attribute);
		
		if(attributeRule == null )
		{
			attributeRule = htmlRule.getAttributeRuleByName(attribute);
		}
		
		// When no referenced attribute policy exists, the rule that names the reference is kept
		// and returned.
		if(attributeRule!=null && attributeRule.getPolicyReference()!=null)
		{
			AttributePolicy attributePolicy = (AttributePolicy) getPolicy().getPolicy(Policy.POLICY_TYPE.ATTRIBUTE, attributeRule.getPolicyReference());
			if(attributePolicy!=null)
			{
				attributeRule = attributePolicy.getAttributeRule();
			}
		}
		
		if(allowedForLearning)
		{
			if(isLearningModeEnabled())
			{
					if(attributeRule==null)
					{
						attributeRule = new NameValueRule(this,null,new StringValueRule(this,attribute,value));
						attributeRules.put(attribute,attributeRule);
					}
					else
					{
						attributeRule.update(value);
					}
			}
		}
		return attributeRule;
	}
	
	public NameValueRule getDataAttributeRuleByName() 
	{
		NameValueRule attributeRule = attributeRules.get("data");
		if(attributeRule==null)
		{
			attributeRule = htmlRule.getAttributeRuleByName("data");
		}
		
		// Unlike the general lookup, the data policy is consulted even when no rule was found, and
		// also when the found rule refers to data in any letter case.
		if(attributeRule==null || "data".equalsIgnoreCase(attributeRule.getPolicyReference()))
		{
			AttributePolicy attributePolicy = (AttributePolicy) getPolicy().getPolicy(Policy.POLICY_TYPE.ATTRIBUTE, "data");
			if(attributePolicy != null)
			{
				attributeRule = attributePolicy.getAttributeRule();
			}
		}
		
		return attributeRule;
	}
	
	public HTMLTagRule mutateAction(String action) throws RuleException
	{
		// The copy keeps the name and the shared attribute map, but its empty-tag and closing-tag
		// flags are back at false; valueOf throws IllegalArgumentException unless the text exactly
		// matches an ACTION constant.
		return new HTMLTagRule(name, attributeRules, ACTION.valueOf(action), (HTMLRule) getParent());
	}
	
	public boolean isAllowedAsEmptyTag() 
	{
		return this.allowempty;
	}
	
	public boolean isAllowClosingTag()
	{
		return this.allowClosingTag;
	}


	@Override
	public JSONObject toJSON() 
	{
		JSONObject jo = super.toJSON();
		if(attributeRules.size()>0)
		{
			JSONArray array = new JSONArray();
			for (Rule rule : attributeRules.values()) 
			{
				array.put(rule.toJSON());
			}
			jo.put("attributes",array);
		}
		
		if(isAllowClosingTag())
		{
			jo.put("_c_allow_closingtag",true);
		}
		
		if(isAllowedAsEmptyTag())
		{
			jo.put("_c_allow_emptytag",true);
		}
		
		return jo;
	}
	
	@Override
	public Element toXML(Element parent, Document doc)
	{
		Element parentEle = super.toXML(parent,doc);
		if(attributeRules.size()>0)
		{
			for (Rule rule : attributeRules.values())
			{
				Element child = doc.createElement("attribute");
				rule.toXML(child,doc);
				parentEle.appendChild(child);
			}
		}
		if(isAllowClosingTag())
		{
			parentEle.setAttribute("_c_allow_closingtag",Boolean.toString(true));
		}
		if(isAllowedAsEmptyTag())
		{
			parentEle.setAttribute("_c_allow_emptytag",Boolean.toString(true));
		}
		return parent;
	}

}
