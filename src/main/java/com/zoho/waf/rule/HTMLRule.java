/*
 * Turns an html-policy element into tag rules, global attribute rules and a parse mode, on top of
 * the CSS rules that CSSValueRule reads. Both maps keep the XML order. toJSON and toXML write that
 * order back out, and toXML moves CSSValueRule's selector and property elements into a css child,
 * where the constructor expects them on reload. Scanners read rules through getTagRule and
 * getAttributeRuleByName, and add learned tags through addTagRule.
 */
package com.zoho.waf.rule;

import com.zoho.waf.TYPE;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.util.XMLUtil;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The rule of an html-policy, read from its html element: tag rules from the "tag" children,
 * attribute rules that hold for every tag from the "attribute" children, the parse mode from the
 * "parse-mode" attribute, and, through CSSValueRule, the CSS rules of its "css" child.
 */
public class HTMLRule extends CSSValueRule {

	/**
	 * dom builds the fragment before it is walked; sax decides as the events stream by. A rule
	 * with no mode is scanned as sax.
	 */
	public static enum PARSE_MODE {
		dom, sax
	}

	/**
	 * Keys are lower-cased tag names, so callers of getTagRule must lower-case the name they look
	 * up.
	 */
	private Map<String, HTMLTagRule> tagRules = new LinkedHashMap<>();
	/**
	 * Keyed by attribute name, or by policy reference when the attribute element has no name.
	 */
	private Map<String, NameValueRule> attributeRules = new LinkedHashMap<>();
	/**
	 * Null when the element has no parse-mode attribute.
	 */
	private PARSE_MODE parseMode;

	public HTMLRule(Rule parent, Element element) throws RuleException {
		super(parent, element);
		// An html element has no type attribute; the type is what Validator.validateObject
		// dispatches on.
		this.typeObject = TYPE.HTML;
		if (element != null) {
			String mode = XMLUtil.getAttribute(element, "parse-mode");
			if (mode != null) {
				// The text is lower-cased first, so "DOM" gives dom. Any other word makes valueOf
				// throw IllegalArgumentException.
				parseMode = PARSE_MODE.valueOf(mode.toLowerCase());
			}
			for (Element tag : XMLUtil.getChildElementsByTagName(element, "tag")) {
				HTMLTagRule tagRule = new HTMLTagRule(this, tag);
				// put replaces, so when two tag elements share a name in any case, the later one
				// wins.
				tagRules.put(tagRule.getName().toLowerCase(), tagRule);
			}
			for (Element attribute : XMLUtil.getChildElementsByTagName(element, "attribute")) {
				NameValueRule attributeRule = new NameValueRule(this, attribute);
				// An attribute element with neither a name nor a reference is stored under a null
				// key; a duplicate key replaces the earlier rule.
				attributeRules.put(attributeRule.getName() != null ? attributeRule.getName() : attributeRule.getPolicyReference(), attributeRule);
			}
		}
	}

	/**
	 * The empty rule of a learning policy: there is no element, so only the name is set.
	 */
	public HTMLRule(Policy learnedTemplate, String learnedPolicyName) {
		// Both maps stay empty and parseMode stays null until a scanner adds learned tags.
		super(learnedTemplate, learnedPolicyName);
	}

	public PARSE_MODE getParseMode() {
		return parseMode;
	}

	/**
	 * The rule of the tag with the given lower-case name, or null.
	 */
	public HTMLTagRule getTagRule(String tagName) {
		return tagRules.get(tagName);
	}

	/**
	 * Adds a tag rule learned by a scanner. A tag that already has a rule keeps it.
	 */
	public void addTagRule(HTMLTagRule tagRule) {
		// Unlike the constructor's put, this never replaces a rule, whether it came from XML or
		// was learned earlier.
		tagRules.putIfAbsent(tagRule.getName().toLowerCase(), tagRule);
	}

	/**
	 * A global attribute rule, or null.
	 */
	public NameValueRule getAttributeRuleByName(String attributeName) {
		return attributeRules.get(attributeName);
	}

	@Override
	public JSONObject toJSON() {
		// The parent's JSON carries the CSS rules; the HTML parts are added to the same object.
		JSONObject object = super.toJSON();
		if (parseMode != null) {
			object.put("parse-mode", parseMode.name());
		}
		if (!tagRules.isEmpty()) {
			JSONArray array = new JSONArray();
			for (Rule rule : tagRules.values()) {
				array.put(rule.toJSON());
			}
			object.put("tag", array);
		}
		if (!attributeRules.isEmpty()) {
			JSONArray array = new JSONArray();
			for (Rule rule : attributeRules.values()) {
				array.put(rule.toJSON());
			}
			object.put("attribute", array);
		}
		return object;
	}

	/**
	 * The selector and property rules that CSSValueRule writes are moved into a css child, where
	 * they are read back from.
	 */
	@Override
	public Element toXML(Element parent, Document doc) {
		// CSSValueRule writes its selector and property elements straight under parent; the loop
		// below moves them.
		super.toXML(parent, doc);
		Element css = doc.createElement("css");
		for (Node child = parent.getFirstChild(); child != null;) {
			// The next sibling is saved first, because appendChild takes the node out of parent
			// and its own sibling link no longer leads through parent's children.
			Node next = child.getNextSibling();
			if ("selector".equals(child.getNodeName()) || "property".equals(child.getNodeName())) {
				css.appendChild(child);
			}
			child = next;
		}
		// The css element is added only when something was moved, so a rule without CSS writes no
		// empty css child.
		if (css.hasChildNodes()) {
			parent.appendChild(css);
		}
		if (parseMode != null) {
			parent.setAttribute("parse-mode", parseMode.name());
		}
		for (Rule rule : tagRules.values()) {
			// Each child rule writes itself into a fresh element named as the constructor expects,
			// "tag" or "attribute".
			Element child = doc.createElement("tag");
			rule.toXML(child, doc);
			parent.appendChild(child);
		}
		for (Rule rule : attributeRules.values()) {
			Element child = doc.createElement("attribute");
			rule.toXML(child, doc);
			parent.appendChild(child);
		}
		return parent;
	}
}
