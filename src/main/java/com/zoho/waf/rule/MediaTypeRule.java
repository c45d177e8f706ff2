/*
 * Describes a media type read from XML attributes and names the rule by type, subtype and optional
 * suffix. It also collects param elements as value rules keyed by their name.
 */
package com.zoho.waf.rule;

import com.zoho.waf.util.XMLUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MediaTypeRule extends ValueRule
{
	private String mediaType = null;
	private String mediaSubType = null;
	private String suffix = null;
	private String key = null;

	private Map<String, Rule> parameters = null;

	public MediaTypeRule(Rule parent, Element element)
	{
		super(parent, element);

		this.mediaType = XMLUtil.getAttribute(element, "media-type");
		this.mediaSubType = XMLUtil.getAttribute(element, "sub-type");
		this.suffix = XMLUtil.getAttribute(element, "suffix");

		// Example: media-type application, sub-type json and no suffix give application/json,
		// while suffix xml on image/svg gives image/svg+xml. A missing type attribute appears as
		// the text null.
		key = this.mediaType + "/" + mediaSubType;

		if (this.suffix != null)
		{
			key += "+" + suffix;
		}

		// getElementsByTagName searches all descendants, not only direct children.
		NodeList list = element.getElementsByTagName("param");

		for (int i = 0; i < list.getLength(); i++)
		{
			Element paramElement = (Element) list.item(i);
			ValueRule rule = new ValueRule(this, paramElement);
			addParameter(rule);
		}
	}

	private void addParameter(Rule rule)
	{
		if (parameters == null)
		{
			parameters = new HashMap<String, Rule>();
		}
		// A later param with the same name replaces the earlier one.
		parameters.put(rule.getName(), rule);
	}

	@Override
	public String getName()
	{
		return key;
	}
}
