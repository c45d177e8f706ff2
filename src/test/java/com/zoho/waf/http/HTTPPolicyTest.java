/*
 * Loads one HTTP policy from an inline XML fixture and checks how it answers rule lookups and how
 * it writes itself out. The fixture holds a default header rule, a default param rule and one
 * request rule for post /login whose response part updates one header and adds another. Each test
 * loads it under its own root name, so the two tests never share a root config.
 */
package com.zoho.waf.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zoho.waf.PolicyFixture;
import com.zoho.waf.http.rule.HTTPPolicy;
import com.zoho.waf.rule.COMPONENT;
import com.zoho.waf.rule.policy.Policy.POLICY_TYPE;
import com.zoho.waf.rule.policy.WAFPolicy;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** An HTTP policy's default rules, response rules and index of request rules. */
class HTTPPolicyTest {
	private static final String POLICY = "<waf><policies><protocol-http-policy name=\"app\">"
			+ "<headers><header name=\"accept\" type=\"string\"/></headers><params><param name=\"user\" type=\"string\"/></params>"
			+ "<requests><request path=\"/login\" method=\"post\"><response>"
			+ "<header name=\"X-Frame-Options\" type=\"string\" action=\"update\" value=\"DENY\"/>"
			+ "<header name=\"Cache-Control\" type=\"string\" action=\"add\" value=\"no-store\"/>"
			+ "</response></request></requests></protocol-http-policy></policies></waf>";

	/**
	 * The cast holds because the fixture declares "app" as a protocol-http-policy, which the root
	 * files under the HTTP policy type.
	 */
	private static HTTPPolicy app(WAFPolicy root) {
		return (HTTPPolicy) root.getPolicy(POLICY_TYPE.HTTP, "app");
	}

	@Test
	void defaultHeaderRuleIsNotTakenFromAParamOfTheSameName() throws Exception {
		HTTPPolicy policy = app(PolicyFixture.load("http-defaults", POLICY));
		assertEquals("accept", policy.getDefaultRule(COMPONENT.header, "accept").getName());
		assertEquals("user", policy.getDefaultRule(COMPONENT.param, "user").getName());
		// "user" exists only as a param default, so a header lookup for it must give null rather
		// than fall across to the param component.
		assertNull(policy.getDefaultRule(COMPONENT.header, "user"));
	}

	@Test
	void printsEachResponseHeaderRuleAndTheIndexedRequestRules() throws Exception {
		HTTPPolicy policy = app(PolicyFixture.load("http-print", POLICY));
		// The first root is printed with toXML and loaded again under a new name, so both response
		// header rules must survive that round trip.
		HTTPPolicy reloaded = app(PolicyFixture.load("http-print-back", WAFPolicy.getRootConfig("http-print").toXML()));
		assertEquals(Set.of("X-Frame-Options", "Cache-Control"), reloaded.requestRules.get(0).getResponseRule().getHeaderRules().keySet());

		// The flattened JSON groups request rules by path under FLATTEN_REQ_RULE, and the first
		// entry kept for "/login" still carries its own path value.
		String indexed = policy.toFlattenedJSON().getJSONObject("path").getJSONObject("FLATTEN_REQ_RULE").getJSONArray("/login")
				.getJSONObject(0).getJSONObject("path").getString("value");
		assertEquals("/login", indexed);
	}
}
