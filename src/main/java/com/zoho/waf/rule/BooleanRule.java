/*
 * A value rule for booleans, built either from an XML element or from a name and a value tagged
 * TYPE.BOOLEAN, with JSON output unchanged from ValueRule.
 */
package com.zoho.waf.rule;

import com.zoho.waf.TYPE;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class BooleanRule extends ValueRule {

	public BooleanRule(Rule parent,Element element) {
		super(parent, element);
	}

	public BooleanRule(Rule parent, String name, Object value) {
		super(parent, name, value, TYPE.BOOLEAN);
	}

	@Override
	public JSONObject toJSON() {
		return super.toJSON();
	}
}
