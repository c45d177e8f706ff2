package com.zoho.waf.rule;

import com.zoho.waf.util.XMLUtil;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Represents a generic name and value pair rule arising from tags like key, param, property
 *
 */
public class NameValueRule extends Rule
{
	private Rule valueRule;
	private Rule nameRule;

	public NameValueRule(Rule parent, Element paramElement) throws RuleException
	{
		super(parent, paramElement);

		// This checks whether name attribute is optional or not

		Element nameElement = XMLUtil.getFirstChildElementByTagName(paramElement, "name");

		// Two forms are read: name and value child elements, or a type attribute on the element
		// itself. With neither, both rules stay null.
		if (nameElement != null)// name attribute as child tag ex:HeaderParam Rule
		{
			nameRule = Rule.getRule(parent, nameElement);
			Element valueElement = XMLUtil.getFirstChildElementByTagName(paramElement, "value");

			if(valueElement != null)
			{
				valueRule = Rule.getRule(parent, valueElement);
				
				// A name allowed more than once lets its value occur as often.
				if (nameRule.getMaxOccurrence() > 1)
				{
					valueRule.setMaxOccurrence(nameRule.getMaxOccurrence());
				}
			}
			
		}
		else
		{
			String type = XMLUtil.getAttribute(paramElement, "type");
			if (type != null)// name attribute as attribute
			{
				valueRule = Rule.getRule(parent, paramElement);
			}
		}
	}

	/**
	 * Used when keys are learned from data; no element is read.
	 */
	public NameValueRule(Rule parent, Rule nameRule, Rule valueRule)
	{
		super(parent, null);
		this.nameRule = nameRule;
		this.valueRule = valueRule;
	}

	@Override
	public JSONObject toJSON()
	{
		// Without a name rule the pair serializes as its value rule alone, so an unnamed key looks
		// like a plain value rule.
		if (this.nameRule == null)
		{
			if(this.valueRule != null)
				return valueRule.toJSON();
			
			return super.toJSON();
		}

		JSONObject object = super.toJSON();

		object.put("NAME", nameRule.toJSON());

		if (valueRule != null)
		{
			object.put("VALUE", valueRule.toJSON());
		}
		return object;
	}

	@Override
	public Element toXML(Element parent, Document doc)
	{
		if (this.nameRule == null)
		{
			if(this.valueRule != null)
				return valueRule.toXML(parent, doc);
			
			return super.toXML(parent, doc);
		}

		Element parentEle = super.toXML(parent, doc);

		Element nameEle = doc.createElement("name");
		nameRule.toXML(nameEle, doc);
		parentEle.appendChild(nameEle);

		if (valueRule != null)
		{
			Element valueEle = doc.createElement("value");
			valueRule.toXML(valueEle, doc);
			parentEle.appendChild(valueEle);
		}
		return parentEle;
	}

	public Rule getCompositeValueRule()
	{
		return valueRule;
	}

	public Rule getNameRule()
	{
		return nameRule;
	}

	/**
	 * Only the value rule learns; the name rule is never updated here. A pair without a value rule
	 * has nothing to learn.
	 */
	@Override
	public boolean update(Object value)
	{
		return this.valueRule != null && this.valueRule.update(value);
	}
}
