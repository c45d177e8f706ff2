/*
 * A policy whose element carries a regular expression in its "value" attribute. The expression is
 * compiled once at construction and written back as "value" in JSON and XML output.
 */
package com.zoho.waf.rule.policy;

import com.zoho.waf.rule.Rule;
import com.zoho.waf.util.XMLUtil;

import java.util.regex.Pattern;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RegexpPolicy extends Policy
{
	private String patternString;
	private Pattern pattern;
	private int iterationCount;

	public RegexpPolicy(Rule parent, Element element,POLICY_TYPE type) 
	{
		super(parent, element,type);
		patternString=XMLUtil.getAttribute(element, "value");
		// With no value attribute the pattern stays null. An invalid expression makes
		// Pattern.compile throw PatternSyntaxException out of the constructor.
		if(patternString!=null)
		{
			pattern=Pattern.compile(patternString);
		}
	}

	public Pattern getPattern() 
	{
		return pattern;
	}

	@Override
	public JSONObject toJSON() 
	{
		JSONObject jo=super.toJSON();
		jo.put("value", patternString);
		return jo;
	}

	@Override
	public Element toXML(Element child, Document doc) 
	{
		Element parentEle=super.toXML(child, doc);
		parentEle.setAttribute("value", patternString);
		return child;
	}

}
