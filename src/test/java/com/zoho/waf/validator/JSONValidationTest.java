/*
 * Validates JSON object and array strings against rules from one shared policy loaded before all
 * tests, plus small policies loaded inside single tests. rule fetches a policy's rule by type and
 * name, refused asserts the top-level error code, and causeCode reads the code of the wrapped
 * cause. Nested failures surface as an outer JSON error that carries the real reason as its cause.
 * The tests cover nested policies, pattern keys, index ranges, array sizes, primary keys and
 * learning into array and object rules.
 */
package com.zoho.waf.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.PolicyFixture;
import com.zoho.waf.rule.JSONArrayRule;
import com.zoho.waf.rule.JSONObjectRule;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleErrorCode;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.rule.policy.WAFPolicy;
import com.zoho.waf.util.error.ErrorCode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JSONValidationTest {

	/**
	 * Set once in load; tests that need learning mode load their own policies instead.
	 */
	private static WAFPolicy policy;

	@BeforeAll
	static void load() throws Exception {
		// tags allows 1 to 3 string elements; point has an int rule in 0-100 for indexes 0 and 1
		// and a string rule for index 2; ints has no size attribute, so the default applies; order
		// requires id in 1-99, nests address and tags by policy name, and accepts other keys only
		// if the name matches x_[a-z]+ and the value is an int.
		policy = PolicyFixture.load("json", "<waf><policies>"
				+ "<jsonarray-policy name=\"tags\"><jsonarray _c_array_size=\"1-3\"><value type=\"string\" regex=\"[a-z]+\"/></jsonarray></jsonarray-policy>"
				+ "<jsonarray-policy name=\"point\"><jsonarray><value index=\"0-1\" type=\"int\" range=\"0-100\"/><value index=\"2\" type=\"string\" regex=\"[a-z]+\"/></jsonarray></jsonarray-policy>"
				+ "<jsonarray-policy name=\"ints\"><jsonarray><value type=\"int\"/></jsonarray></jsonarray-policy>"
				+ "<jsonobject-policy name=\"address\"><jsonobject><key name=\"city\" type=\"string\" regex=\"[A-Za-z]+\"/></jsonobject></jsonobject-policy>"
				+ "<jsonobject-policy name=\"order\"><jsonobject>"
				+ "<key name=\"id\" type=\"int\" range=\"1-99\" min-occurrence=\"1\"/>"
				+ "<key name=\"address\" type=\"jsonobject\" policy=\"address\"/>"
				+ "<key name=\"tags\" type=\"jsonarray\" policy=\"tags\"/>"
				+ "<key><name type=\"string\" regex=\"x_[a-z]+\"/><value type=\"int\"/></key>"
				+ "</jsonobject></jsonobject-policy></policies></waf>");
	}

	private static Rule rule(Policy.POLICY_TYPE type, String name) {
		return policy.getPolicy(type, name).getRule();
	}

	private static ValidationException refused(Policy.POLICY_TYPE type, String name, String value, ErrorCode code) {
		ValidationException e = assertThrows(ValidationException.class, () -> Validator.validateObject(value, rule(type, name)));
		// The exception message is shown when the codes differ.
		assertEquals(code, e.getErrorCode(), e.getMessage());
		// The exception is returned so callers can also inspect its cause.
		return e;
	}

	private static ErrorCode causeCode(ValidationException e) {
		// This assumes the cause is a ValidationException; the primary-key test reads its cause as
		// a RuleException directly instead.
		return ((ValidationException) e.getCause()).getErrorCode();
	}

	@Test
	void jsonObjectWithNestedObjectArrayAndPatternKey() throws Exception {
		// x_n has no named key rule but matches the pattern key, so the object is clean.
		CleanResult result = Validator.validateObject("{\"id\":7,\"address\":{\"city\":\"Oslo\"},\"tags\":[\"a\",\"b\"],\"x_n\":5}", rule(Policy.POLICY_TYPE.JSONOBJECT, "order"));
		assertTrue(result.isClean());
		JSONObject parsed = (JSONObject) result.getParsedObject();
		assertEquals("Oslo", parsed.getJSONObject("address").getString("city"));
		assertEquals(2, parsed.getJSONArray("tags").length());
		// The nested city starts with a zero digit and fails [A-Za-z]+; both the outer error and
		// its cause report KEY_NOT_ALLOWED, because the failure sits one object deeper.
		ValidationException e = refused(Policy.POLICY_TYPE.JSONOBJECT, "order", "{\"id\":7,\"address\":{\"city\":\"0slo\"}}", ValidatorErrorCode.ERROR_INPUT_JSON_KEY_NOT_ALLOWED);
		assertEquals(ValidatorErrorCode.ERROR_INPUT_JSON_KEY_NOT_ALLOWED, causeCode(e));
	}

	@Test
	void jsonArrayOfTypedElements() throws Exception {
		CleanResult result = Validator.validateObject("[\"a\",\"b\"]", rule(Policy.POLICY_TYPE.JSONARRAY, "tags"));
		assertTrue(result.isClean());
		assertEquals("b", ((JSONArray) result.getParsedObject()).getString(1));
		// 5 is not a string, so the element fails its pattern; the array-level error wraps
		// ERROR_INPUT_PATTERN_NOT_MATCHED.
		ValidationException e = refused(Policy.POLICY_TYPE.JSONARRAY, "tags", "[\"a\",5]", ValidatorErrorCode.ERROR_INPUT_JSON_VALIDATION);
		assertEquals(ValidatorErrorCode.ERROR_INPUT_PATTERN_NOT_MATCHED, causeCode(e));
	}

	@Test
	void missingExtraAndPatternKeys() {
		// id is missing, and its min-occurrence of 1 yields OCCURRENCE_MIN wrapped in
		// KEY_NOT_ALLOWED.
		assertEquals(ValidatorErrorCode.ERROR_INPUT_OCCURRENCE_MIN, causeCode(
				refused(Policy.POLICY_TYPE.JSONOBJECT, "order", "{\"x_n\":5}", ValidatorErrorCode.ERROR_INPUT_JSON_KEY_NOT_ALLOWED)));
		// y matches neither a named key nor the x_[a-z]+ pattern.
		refused(Policy.POLICY_TYPE.JSONOBJECT, "order", "{\"id\":7,\"y\":1}", ValidatorErrorCode.ERROR_INPUT_JSON_EXTRAKEY_NOT_ALLOWED);
		// The key pattern is case-sensitive, so x_N counts as an extra key.
		refused(Policy.POLICY_TYPE.JSONOBJECT, "order", "{\"id\":7,\"x_N\":1}", ValidatorErrorCode.ERROR_INPUT_JSON_EXTRAKEY_NOT_ALLOWED);
		// x_N-style keys need an int value, and q fails to parse as one.
		assertEquals(ValidatorErrorCode.ERROR_INPUT_PARSE, causeCode(
				refused(Policy.POLICY_TYPE.JSONOBJECT, "order", "{\"id\":7,\"x_n\":\"q\"}", ValidatorErrorCode.ERROR_INPUT_JSON_KEY_NOT_ALLOWED)));
		// Four tags exceed the 1-3 size of the nested tags policy.
		assertEquals(ValidatorErrorCode.ERROR_INPUT_JSON_ARRAYSIZE_OUTOFRANGE, causeCode(
				refused(Policy.POLICY_TYPE.JSONOBJECT, "order", "{\"id\":7,\"tags\":[\"a\",\"b\",\"c\",\"d\"]}", ValidatorErrorCode.ERROR_INPUT_JSON_KEY_NOT_ALLOWED)));
	}

	@Test
	void indexRanges() throws Exception {
		assertTrue(Validator.validateObject("[1,2,\"z\"]", rule(Policy.POLICY_TYPE.JSONARRAY, "point")).isClean());
		// 200 is at index 1, covered by the 0-1 rule, and lies outside its 0-100 range.
		assertEquals(ValidatorErrorCode.ERROR_INPUT_OUTOFRANGE, causeCode(
				refused(Policy.POLICY_TYPE.JSONARRAY, "point", "[1,200,\"z\"]", ValidatorErrorCode.ERROR_INPUT_JSON_VALIDATION)));
		// y at index 1 fails to parse as an int.
		assertEquals(ValidatorErrorCode.ERROR_INPUT_PARSE, causeCode(
				refused(Policy.POLICY_TYPE.JSONARRAY, "point", "[1,\"y\",\"z\"]", ValidatorErrorCode.ERROR_INPUT_JSON_VALIDATION)));
		// A fourth element at index 3 has no value rule, which is a top-level error.
		refused(Policy.POLICY_TYPE.JSONARRAY, "point", "[1,2,\"z\",4]", ValidatorErrorCode.ERROR_INPUT_JSON_INDEX_RULE_NOT_FOUND);
	}

	@Test
	void arraySizeFromTheRuleOrTheDefaultZeroToTwenty() throws Exception {
		refused(Policy.POLICY_TYPE.JSONARRAY, "tags", "[\"a\",\"b\",\"c\",\"d\"]", ValidatorErrorCode.ERROR_INPUT_JSON_ARRAYSIZE_OUTOFRANGE);
		JSONArray twenty = new JSONArray();
		for (int i = 0; i < 20; i++) {
			twenty.put(i);
		}
		assertTrue(Validator.validateObject(twenty.toString(), rule(Policy.POLICY_TYPE.JSONARRAY, "ints")).isClean());
		// put(20) makes 21 elements, one past the default upper size of 20, while 20 elements
		// passed.
		refused(Policy.POLICY_TYPE.JSONARRAY, "ints", twenty.put(20).toString(), ValidatorErrorCode.ERROR_INPUT_JSON_ARRAYSIZE_OUTOFRANGE);
	}

	@Test
	void primaryKeyValueWithoutRuleAndNoDefaultRule() throws Exception {
		// typed selects its rule by the value of its primary key kind, and only the value a has a
		// rule.
		WAFPolicy keyed = PolicyFixture.load("keyed", "<waf><policies>"
				+ "<jsonobject-policy name=\"typed\" primary-key=\"kind\"><jsonobject><key name=\"kind\" type=\"string\" value=\"a\"/></jsonobject></jsonobject-policy>"
				+ "<jsonobject-policy name=\"holder\"><jsonobject><key name=\"item\" type=\"jsonobject\" policy=\"typed\"/></jsonobject></jsonobject-policy>"
				+ "</policies></waf>");
		Rule holder = keyed.getPolicy(Policy.POLICY_TYPE.JSONOBJECT, "holder").getRule();
		assertTrue(Validator.validateObject("{\"item\":{\"kind\":\"a\"}}", holder).isClean());
		ValidationException e = assertThrows(ValidationException.class, () -> Validator.validateObject("{\"item\":{\"kind\":\"b\"}}", holder));
		// For b no rule exists, so the cause is a RuleException rather than a validation failure.
		assertEquals(RuleErrorCode.ERROR_RULE_JSON_OBJECT_RULE_NOT_FOUND, ((RuleException) e.getCause()).getErrorCode());
	}

	/** A position no index rule covers is learned with the whole array, not into the previous position's rule. */
	@Test
	void learningAPositionNoIndexRuleCovers() throws Exception {
		// The learning mode is set inside the policy's own configurations, not at the root.
		WAFPolicy learning = PolicyFixture.load("array-learning", "<waf><policies><jsonarray-policy name=\"pair\">"
				+ "<configurations><configuration name=\"validation.mode\" value=\"learning\"/></configurations>"
				+ "<jsonarray><value index=\"0\" type=\"int\"/><value index=\"1\" type=\"string\" regex=\"[a-z]+\"/></jsonarray>"
				+ "</jsonarray-policy></policies></waf>");
		// Zz is at index 2, which no index rule covers; it must not end up as a literal in index
		// 1's string rule.
		assertTrue(Validator.validateObject("[5,\"ab\",\"Zz\"]", learning.getPolicy(Policy.POLICY_TYPE.JSONARRAY, "pair").getRule()).isClean());
		String xml = learning.toXML();
		assertFalse(xml.contains("<literal value=\"Zz\"/>"), xml);
	}

	/** A learned sample whose first element has another type than the stored first rule gives no rule a negative index. */
	@Test
	void learningASampleStartingWithAnotherType() throws Exception {
		// Learned from a sample of three ints, then given a sample that starts with a string.
		JSONArrayRule learned = new JSONArrayRule(policy, (Object) "[1,2,3]");
		learned.addValue("[\"a\",2]");
		learned.create();
		for (Rule value : learned.getValueRulesList()) {
			// Every learned value rule's lower index bound must be zero or more.
			assertTrue((Integer) value.getIndex().getLowerLimit() >= 0, value.toJSON().toString());
		}
	}

	@Test
	void learningAKeyWithoutValueRule() throws Exception {
		JSONObjectRule memo = (JSONObjectRule) PolicyFixture.load("json-memo", "<waf><policies><jsonobject-policy name=\"memo\">"
				+ "<jsonobject><key name=\"note\"/></jsonobject></jsonobject-policy></policies></waf>").getPolicy(Policy.POLICY_TYPE.JSONOBJECT, "memo").getRule();
		// note has no type or value rule, so update reports that nothing was learned.
		assertFalse(memo.getValueRulesMap().get("note").update("hello"));
	}
}
