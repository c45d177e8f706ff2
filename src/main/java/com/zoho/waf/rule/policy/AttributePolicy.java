/*
 * Builds a name/value rule from a policy element and keeps it next to the inherited policy data
 * for JSON and XML output. The constructor reads optional "name" and "value" children. When no
 * value rule comes from them, the policy element itself supplies a string value rule.
 */
package com.zoho.waf.rule.policy;

import com.zoho.waf.rule.NameValueRule;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.rule.StringValueRule;
import com.zoho.waf.util.XMLUtil;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AttributePolicy extends Policy 
{
	private NameValueRule attributeRule;
	public AttributePolicy(Rule parent,Element element,POLICY_TYPE type) throws RuleException,WAFPolicyException
	{
		super(parent, element,type);
		Rule nameRule=null;
		Rule valueRule=null;
		Element nameElement=XMLUtil.getFirstChildElementByTagName(element, "name");
		if(nameElement!=null)
		{
			// The value child is looked up only when a name child exists, so a value element
			// without a name is ignored and the fallback below is used.
			nameRule=Rule.getRule(parent, nameElement);
			Element valueElement=XMLUtil.getFirstChildElementByTagName(element, "value");
			if(valueElement!=null)
			{
				valueRule=Rule.getRule(parent, valueElement);
			}
		}
		if(valueRule==null)
		{
			valueRule=new StringValueRule(this, element);
		}
		// nameRule stays null when the element has no name child.
		attributeRule=new NameValueRule(parent, nameRule, valueRule);
	}
	
	public NameValueRule getAttributeRule() 
	{
		return attributeRule;
	}

	public JSONObject toJSON() 
	{
		JSONObject jo=super.toJSON();
		jo.put("RULE", attributeRule.toJSON());
		return jo;
	}
	
	@Override
	public Element toXML(Element parent,Document doc)
	{
		Element parentEle=super.toXML(parent, doc);
		attributeRule.toXML(parentEle, doc);
		return parent;
	}

}
