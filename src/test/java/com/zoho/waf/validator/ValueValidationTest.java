/*
 * Validates single values of many kinds against rules from one policy file loaded before all
 * tests: strings, regexes, numbers, booleans, IP addresses, operators, void values, splitting and
 * occurrence counts. validate picks a rule by policy name; clean asserts a clean result and
 * returns its parsed object, notClean expects a result that is not clean, and refused expects a
 * thrown GeneralException and returns its code. A value that fails either comes back not clean or
 * is thrown, depending on the check that rejects it. The learning test loads its own policies,
 * learns bad values, then reloads the written XML in control mode.
 */
package com.zoho.waf.validator;

import static com.zoho.waf.validator.ValidatorErrorCode.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.PolicyFixture;
import com.zoho.waf.rule.IPRule;
import com.zoho.waf.rule.JSONObjectRule;
import com.zoho.waf.rule.OPERATOR;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.rule.policy.WAFPolicy;
import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Plain values validated against rules read from a policy file: each rule is the single rule of a
 * jsonarray-policy, picked by its type attribute.
 */
class ValueValidationTest {
	/**
	 * Set once in load; the threshold test also passes it to Rule.getRule.
	 */
	private static WAFPolicy values;

	@BeforeAll
	static void load() throws Exception {
		// Traced: login accepts the shared username regexp or digits; word trims, splits on
		// commas, needs 2-6 letters per part and 1-2 occurrences; void-off lists the empty value
		// but disallows void; the delta range is read as -1.5 to 2.5; big needs type long because
		// its bound is beyond int; lab and office each mix IPv4 and IPv6 entries.
		values = PolicyFixture.load("values", "<waf><policies><regexp-policy name=\"username\" value=\"[a-z][a-z0-9_]{2,15}\"/>"
				+ rule("login", "type=\"string\"><regexp-list><regexp policy=\"username\"/><regexp value=\"[0-9]+\"/></regexp-list></jsonarray")
				+ rule("color", "type=\"string\"><literal-list><literal value=\"red\"/><literal value=\"blue\"/></literal-list></jsonarray")
				+ rule("word", "type=\"string\" regex=\"[a-z]+\" min-len=\"2\" max-len=\"6\" _pre_trim=\"true\" _pre_split=\",\" min-occurrence=\"1\" max-occurrence=\"2\"/")
				+ rule("voidable", "type=\"string\" regex=\"[a-z]+\" _c_void_value_list=\"value.empty,value.null\"/")
				+ rule("void-off", "type=\"string\" regex=\"[a-z]+\" _c_void_value_list=\"value.empty\" _c_allow_void=\"false\"/")
				+ rule("has-abc", "type=\"string\" operator=\"contains\" value=\"abc\"/")
				+ rule("starts-ab", "type=\"string\" operator=\"starts_with\"><literal-list><literal value=\"ab\"/><literal value=\"xy\"/></literal-list></jsonarray")
				+ rule("zip", "type=\"regex\" value=\"[0-9]{5}\"/")
				+ rule("level", "type=\"int\" range=\"1-10,20-30\"/")
				+ rule("levels", "type=\"int\" range=\"1-100\" _pre_split=\",\"/")
				+ rule("delta", "type=\"double\" range=\"-1.5-2.5\"/")
				+ rule("big", "type=\"long\" operator=\"greater_than\" value=\"5000000000\"/")
				+ rule("small", "type=\"short\"/")
				+ rule("flag", "type=\"boolean\"/")
				+ rule("lab", "type=\"ip\" operator=\"range\" value=\"10.0.0.1-10.0.0.9,::1-::5\"/")
				+ rule("office", "type=\"ip\" operator=\"subnet\" value=\"192.168.1.0/24,fe80::/10\"/")
				+ rule("inside", "type=\"ip\" scope=\"internal\"/")
				+ rule("gw", "type=\"ip\" operator=\"equals\" value=\"10.0.0.1\"/")
				+ "</policies></waf>");
	}

	private static String rule(String name, String body) {
		// body must close the jsonarray tag itself, either ending in / or carrying its own
		// children and </jsonarray.
		return "<jsonarray-policy name=\"" + name + "\"><jsonarray " + body + "></jsonarray-policy>";
	}

	private static CleanResult validate(String rule, Object value) throws Exception {
		return Validator.validateObject(value, values.getPolicy(Policy.POLICY_TYPE.JSONARRAY, rule).getRule());
	}

	/** The parsed value of a value the rule finds clean. */
	private static Object clean(String rule, Object value) throws Exception {
		CleanResult result = validate(rule, value);
		assertTrue(result.isClean(), rule + " " + value);
		return result.getParsedObject();
	}

	private static void notClean(String rule, Object value) throws Exception {
		assertFalse(validate(rule, value).isClean(), rule + " " + value);
	}

	private static ErrorCode refused(String rule, Object value) {
		// Fails the test unless a GeneralException or a subclass of it is thrown.
		return assertThrows(GeneralException.class, () -> validate(rule, value)).getErrorCode();
	}

	@Test
	void string() throws Exception {
		assertEquals("bob_1", clean("login", "bob_1"));
		assertEquals("123", clean("login", "123"));
		// B! fails both the username pattern and [0-9]+.
		assertEquals(ERROR_INPUT_PATTERN_NOT_MATCHED, refused("login", "B!"));
		assertEquals("red", clean("color", "red"));
		// green matches no literal, which gives a result that is not clean rather than a throw.
		notClean("color", "green");
	}

	@Test
	void regex() throws Exception {
		assertEquals("12345", clean("zip", "12345"));
		assertEquals(ERROR_INPUT_PATTERN_NOT_MATCHED, refused("zip", "1234a"));
	}

	@Test
	void numbers() throws Exception {
		assertEquals("5", clean("level", "5"));
		// 25 lies in the second range 20-30, while 15 falls between the two ranges.
		assertEquals("25", clean("level", "25"));
		assertEquals(ERROR_INPUT_OUTOFRANGE, refused("level", "15"));
		// 5.5 does not parse as an int, so this is a parse error, not a range error.
		assertEquals(ERROR_INPUT_PARSE, refused("level", "5.5"));
		// The parsed result is the double's text form, -1.0.
		assertEquals("-1.0", clean("delta", "-1.0"));
		assertEquals(ERROR_INPUT_OUTOFRANGE, refused("delta", "3"));
		assertEquals("6000000000", clean("big", "6000000000"));
		notClean("big", "7");
		// 40000 is above a short's maximum of 32767, so parsing fails.
		assertEquals(ERROR_INPUT_PARSE, refused("small", "40000"));
	}

	@Test
	void booleans() throws Exception {
		// TRUE is parsed without regard to case and comes back as Boolean.TRUE, not as text.
		assertEquals(Boolean.TRUE, clean("flag", "TRUE"));
		assertEquals(ERROR_INPUT_TYPE_NOT_MATCHED, refused("flag", "yes"));
	}

	@Test
	void ip() throws Exception {
		// IP results are address objects; toString returns the address text.
		assertEquals("10.0.0.5", clean("lab", "10.0.0.5").toString());
		assertEquals("::3", clean("lab", "::3").toString());
		notClean("lab", "10.0.0.10");
		clean("office", "192.168.1.77");
		clean("office", "fe80::1");
		notClean("office", "192.168.2.1");
		assertEquals("10.0.0.1", clean("gw", "10.0.0.1").toString());
		notClean("gw", "10.0.0.2");
		clean("inside", "127.0.0.1");
		assertEquals(ERROR_INPUT_INTERNAL_IP_ACCESS_ONLY, refused("inside", "192.0.2.1"));
		// An unparsable address is refused with NOT_ALLOWED rather than the internal-only code.
		assertEquals(ERROR_INPUT_NOT_ALLOWED, refused("inside", "1::2::3"));
	}

	@Test
	void operators() throws Exception {
		clean("has-abc", "xxabcxx");
		notClean("has-abc", "xyz");
		// starts-ab lists two prefixes, and xyz starts with xy.
		clean("starts-ab", "xyz");
		notClean("starts-ab", "zab");
	}

	@Test
	void voidValues() throws Exception {
		// The empty string fails [a-z]+, yet value.empty makes it void and accepted.
		assertEquals("", clean("voidable", ""));
		assertEquals("null", clean("voidable", "null"));
		// zip has no void list, so a blank space is refused as an invalid value.
		assertEquals(ERROR_INPUT_INVALID_VALUE_NOT_ALLOWED, refused("zip", " "));
		assertEquals(ERROR_INPUT_INVALID_VALUE_NOT_ALLOWED, refused("void-off", ""));
		// A null value passes zip, which sets no min-occurrence, but word needs at least one
		// occurrence.
		assertTrue(validate("zip", null).isClean());
		assertEquals(ERROR_INPUT_OCCURRENCE_MIN, refused("word", null));
	}

	@Test
	void lengthsSplitAndOccurrence() throws Exception {
		assertEquals("ab", clean("word", " ab "));
		// Each split part is trimmed and checked, and the parts are joined back with a bare comma.
		assertEquals("ab,cd", clean("word", "ab, cd"));
		// Leading zeros survive, since the parsed text is returned as given.
		assertEquals("007,08", clean("levels", "007,08"));
		assertEquals(ERROR_INPUT_PATTERN_NOT_MATCHED, refused("word", "ab,C1"));
		assertEquals(ERROR_INPUT_LENGTH_MIN, refused("word", "a"));
		assertEquals(ERROR_INPUT_LENGTH_MAX, refused("word", "abcdefg"));
		// A String array counts each element as one occurrence; three exceed word's maximum of
		// two.
		clean("word", new String[] {"ab", "cd"});
		assertEquals(ERROR_INPUT_OCCURRENCE_MAX, refused("word", new String[] {"ab", "cd", "ef"}));
	}

	/**
	 * In learning mode values the key rules refuse are learned into them (a new key is created), so
	 * they validate clean and show in toXML(); read back in control mode, the learned values pass and
	 * other bad values are still refused.
	 */
	@Test
	void learning() throws Exception {
		WAFPolicy learning = PolicyFixture.load("learning", "<waf><policies><regexp-policy name=\"username\" value=\"[a-z][a-z0-9_]{2,15}\"/>"
				+ "<jsonobject-policy name=\"profile\"><configurations><configuration name=\"validation.mode\" value=\"learning\"/></configurations>"
				+ "<jsonobject type=\"jsonobject\"><key name=\"user\" type=\"string\"><regexp-list><regexp policy=\"username\"/></regexp-list></key>"
				+ "<key name=\"zip\" type=\"regex\" value=\"[0-9]{5}\"/><key name=\"level\" type=\"int\" range=\"1-10\"/>"
				+ "<key name=\"ip\" type=\"ip\" operator=\"subnet\" value=\"10.0.0.0/8\"/></jsonobject></jsonobject-policy>"
				+ "<jsonobject-policy name=\"own\"><jsonobject type=\"jsonobject\"><key name=\"code\" type=\"int\" range=\"1-5\" _c_mode=\"learning\"/></jsonobject></jsonobject-policy>"
				+ "</policies></waf>");
		JSONObjectRule profile = (JSONObjectRule) learning.getPolicy(Policy.POLICY_TYPE.JSONOBJECT, "profile").getRule();
		// Every refused value is learned, and note, which has no key rule, gets a new key.
		assertTrue(Validator.validateObject("{\"user\":\"Bob.Smith\",\"zip\":\"SW1A1\",\"level\":42,\"ip\":\"192.0.2.7\",\"note\":\"hi there\"}", profile).isClean());
		// After learning, the ip key's composite value rule accepts the learned address on its
		// own.
		assertTrue(Validator.validateObject("192.0.2.7", profile.getValueRulesMap().get("ip").getCompositeValueRule()).isClean());
		Rule own = learning.getPolicy(Policy.POLICY_TYPE.JSONOBJECT, "own").getRule();
		// own is not in learning mode at policy level; the key's _c_mode lets 9, outside 1-5, be
		// learned.
		assertTrue(Validator.validateObject("{\"code\":9}", own).isClean());

		String xml = learning.toXML();
		for (String shown : new String[] {"Bob.Smith", "SW1A1", "42", "192.0.2.7", "9"}) {
			assertTrue(xml.contains("<literal value=\"" + shown + "\"/>"), shown + " in " + xml);
		}
		// Besides literals, a regex covering lower-case letters and whitespace must be written
		// out.
		assertTrue(xml.contains("regex=\"[a-z\\s]+\""), xml);

		// Replacing both mode settings turns the learned XML into a control-mode policy.
		WAFPolicy control = PolicyFixture.load("learned", xml.replace("value=\"learning\"", "value=\"control\"").replace(" _c_mode=\"learning\"", ""));
		Rule learned = control.getPolicy(Policy.POLICY_TYPE.JSONOBJECT, "profile").getRule();
		// Both the learned literals and values the original rules already accepted must pass.
		for (String good : new String[] {"{\"user\":\"Bob.Smith\",\"zip\":\"SW1A1\",\"level\":42,\"note\":\"hi there\"}",
				"{\"user\":\"bob_99\",\"zip\":\"12345\",\"level\":5,\"note\":\"bye now\"}"}) {
			assertTrue(Validator.validateObject(good, learned).isClean(), good);
		}
		// SW1A2 and 43 were never learned, and no! contains a character the learned rules do not
		// allow.
		for (String bad : new String[] {"{\"user\":\"Bad!\"}", "{\"zip\":\"SW1A2\"}", "{\"level\":43}", "{\"note\":\"no!\"}"}) {
			assertThrows(ValidationException.class, () -> Validator.validateObject(bad, learned), bad);
		}
		// With _c_mode removed, the learned 9 still passes under control mode.
		assertTrue(Validator.validateObject("{\"code\":9}", control.getPolicy(Policy.POLICY_TYPE.JSONOBJECT, "own").getRule()).isClean());
	}

	/** A subnet rule matches no text that is not an address, and a host name is no internal address. */
	@Test
	void ipTextThatIsNoAddress() throws Exception {
		notClean("office", "1::2::3");
		assertEquals(ERROR_INPUT_INTERNAL_IP_ACCESS_ONLY, refused("inside", "localhost"));
	}

	/** Once the learned values reach the relearn threshold the rule is ready and learns each further value. */
	@Test
	void learnedIpRuleIsReadyAfterTheThreshold() throws Exception {
		// Rule.getRule infers an IP rule from a single sample.
		IPRule ip = (IPRule) Rule.getRule(values, "client", "10.0.0.1");
		for (int i = 2; i <= 10; i++) {
			// Nine more private addresses bring the learned samples to ten, after which the scope
			// is internal.
			ip.update("10.0.0." + i);
		}
		assertEquals(IPRule.SCOPE.internal, ip.getScope());
		// Past the threshold a public address is learned: update returns true and the scope is
		// cleared.
		assertTrue(ip.update("192.0.2.1"));
		assertNull(ip.getScope());
	}

	@Test
	void operatorOnAListInput() {
		// The list is the left operand and is searched for the element 2.
		assertTrue(OPERATOR.CONTAINS.compare(List.of(1, 2), 2));
		assertFalse(OPERATOR.NOT_CONTAINS.compare(List.of(1, 2), 2));
	}
}
