/*
 * Reads a multipart rule from XML: an optional numeric limit attribute, defaulting to 5, and one
 * rule for each child element, looked up later by that rule's name.
 */
package com.zoho.waf.rule;

import com.zoho.waf.util.XMLUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MultipartRule extends Rule
{
	private int limit = 5;

	private Map<String, Rule> partRules = new HashMap<String, Rule>();

	public MultipartRule(Rule parent, Element element) throws RuleException
	{
		super(parent, element);

		String limitStr = XMLUtil.getAttribute(element, "limit");

		if (limitStr != null)
		{
			// A non-numeric limit makes parseInt throw NumberFormatException out of the
			// constructor.
			limit = Integer.parseInt(limitStr);
		}

		NodeList childNodes = element.getChildNodes();

		// Only element children become part rules, so text and comment nodes are skipped; two
		// parts with the same name keep the last one.
		for (int i = 0; i < childNodes.getLength(); i++)
		{
			Node node = childNodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element partElement = (Element) node;

				Rule rule = Rule.getRule(parent, partElement);
				String name = rule.getName();
				partRules.put(name, rule);
			}
		}
	}

	@Override
	public int getLimit()
	{
		return limit;
	}

	public Rule getPartRule(String name)
	{
		return partRules.get(name);
	}
}
