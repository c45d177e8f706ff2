/*
 * Checks string rules built in learning mode: a root config whose validation.mode is learning
 * makes Rule.getRule build a StringValueRule from a sample value. The rule's generated regex and
 * the attack vectors it lets through appear as attributes of its XML form, and its regex widens as
 * more values are fed to update.
 */
package com.zoho.waf.regex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.waf.PolicyFixture;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.StringValueRule;
import com.zoho.waf.rule.policy.WAFPolicy;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class LearnedStringRuleTest {

	@Test
	void learnedRulePrintsItsRegexAndVectors() throws Exception {
		WAFPolicy policy = PolicyFixture.load("learn-regex",
				"<waf><configurations><configuration name=\"validation.mode\" value=\"learning\"/></configurations></waf>");
		// A learned header value: getRule builds the string rule and runs create().
		StringValueRule rule = (StringValueRule) Rule.getRule(policy, "tag", "<b>,<i>");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// toXML writes the rule's attributes onto the element passed in and returns it.
		Element element = rule.toXML(doc.createElement("param"), doc);
		// The class admits angle brackets, which is why one vector, filed under Cross-Site
		// Scripting, is reported beside it.
		assertEquals("[a-z<>]+", element.getAttribute("regex"));
		assertEquals("1", element.getAttribute("vector-ids"));
		assertEquals("Cross-Site Scripting", element.getAttribute("vulnerabilities"));
	}

	/** Past the relearn threshold the rule is ready, and each further value extends its regex. */
	@Test
	void readyRuleExtendsItsRegexWithEachValue() throws Exception {
		WAFPolicy policy = PolicyFixture.load("learn-ready",
				"<waf><configurations><configuration name=\"validation.mode\" value=\"learning\"/></configurations></waf>");
		StringValueRule rule = (StringValueRule) Rule.getRule(policy, "q", "abc");
		// "abc" plus the nine values "a0" to "a8"; letters and digits then merge into one class.
		for (int i = 0; i < 9; i++) {
			rule.update("a" + i);
		}
		assertEquals("[a-z0-9]+", rule.getRegex().pattern());
		// "b-c" brings a hyphen, added to the class escaped.
		rule.update("b-c");
		assertEquals("[a-z0-9\\-]+", rule.getRegex().pattern());
	}
}
