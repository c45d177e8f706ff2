/*
 * Checks HTML sanitising by rules loaded from a policy template whose validation mode and parse
 * mode are filled in for each call. rule loads a fresh policy under a name built from both modes.
 * scan runs HTMLValueValidator in dom and in sax mode and asserts that both give the same list:
 * the cleaned text followed by the error code of each change. The tests cover case folding and
 * self-closing output, each tag action, attribute and data-attribute rules, CSS rules, and the
 * learning mode that writes unseen tags into the stored policy.
 */
package com.zoho.waf.validator;

import static com.zoho.waf.validator.html.HTMLErrorCode.ATTRIBUTE_INVALID;
import static com.zoho.waf.validator.html.HTMLErrorCode.ATTRIBUTE_NOT_ALLOWED;
import static com.zoho.waf.validator.html.HTMLErrorCode.COMMENT_REMOVED;
import static com.zoho.waf.validator.html.HTMLErrorCode.CSS_CHANGED;
import static com.zoho.waf.validator.html.HTMLErrorCode.EMPTY_TAG_NOT_ALLOWED;
import static com.zoho.waf.validator.html.HTMLErrorCode.TAG_CHANGED;
import static com.zoho.waf.validator.html.HTMLErrorCode.TAG_NOT_ALLOWED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.PolicyFixture;
import com.zoho.waf.rule.HTMLRule;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.rule.policy.WAFPolicy;
import com.zoho.waf.util.error.GeneralException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HTMLValidationTest {

	/**
	 * The first %s is validation.mode and the second is the html parse-mode, in the order
	 * String.format receives them in rule.
	 */
	private static final String POLICY = "<waf><configurations><configuration name=\"validation.mode\" value=\"%s\"/></configurations>"
			+ "<policies><html-policy name=\"rich\"><html name=\"bio\" parse-mode=\"%s\">"
			+ "<tag name=\"p\" action=\"validate\"/><tag name=\"style\" action=\"validate\"/>"
			+ "<tag name=\"a\" action=\"validate\"><attribute name=\"href\" type=\"string\" regex=\"https?://[a-z./]+\"/></tag>"
			+ "<tag name=\"br\" action=\"validate\" _c_allow_emptytag=\"true\"/>"
			+ "<tag name=\"img\" action=\"onInvalidremoveTag\" _c_allow_emptytag=\"true\"><attribute name=\"src\" type=\"string\" regex=\"https://[a-z./]+\"/></tag>"
			+ "<tag name=\"script\" action=\"remove\"/><tag name=\"font\" action=\"filter\"/>"
			+ "<tag name=\"span\" action=\"truncate\"/><tag name=\"marquee\" action=\"encode\"/>"
			+ "<attribute name=\"title\" type=\"string\" regex=\"[A-Za-z ]+\"/><attribute name=\"data\" type=\"string\" regex=\"[0-9]+\"/>"
			+ "<css><selector scope=\"all\" type=\"string\" regex=\"[a-z]+\"/><property name=\"color\" type=\"cssproperty\" regex=\"red|blue\"/></css>"
			+ "</html></html-policy></policies></waf>";

	private static HTMLRule rule(String validationMode, String parseMode) throws Exception {
		// Each mode pair loads under its own name, for example html-learning-sax, which the
		// learning test later passes to getRootConfig.
		WAFPolicy waf = PolicyFixture.load("html-" + validationMode + "-" + parseMode, String.format(POLICY, validationMode, parseMode));
		return (HTMLRule) waf.getPolicy(Policy.POLICY_TYPE.HTML, "rich").getRule();
	}

	/**
	 * The cleaned HTML, then the error code of each change; both parse modes must give the same.
	 */
	private static List<Object> scan(String html) throws Exception {
		// The dom result is the reference; if sax differs, the test fails before the list is
		// returned.
		List<Object> dom = scan(html, HTMLRule.PARSE_MODE.dom);
		assertEquals(dom, scan(html, HTMLRule.PARSE_MODE.sax));
		return dom;
	}

	private static List<Object> scan(String html, HTMLRule.PARSE_MODE mode) throws Exception {
		CleanResult result = HTMLValueValidator.scan(html, rule("control", mode.name()), mode);
		List<Object> out = new ArrayList<>();
		out.add(result.getParsedObject());
		// getChildren can be null when nothing changed, which leaves a one-element list.
		if (result.getChildren() != null) {
			for (CleanResult child : result.getChildren()) {
				// Each child carries one change's exception; its code is appended in the order the
				// children are returned.
				out.add(((GeneralException) child.getException()).getErrorCode());
			}
		}
		// A result counts as matched exactly when no change codes were added; for example, the
		// text plus two codes means isMatched is false.
		assertEquals(out.size() == 1, result.isMatched());
		return out;
	}

	@Test
	void validatesTheSameInputToTheSameCleanedHTMLInBothParseModes() throws Exception {
		for (String mode : new String[] {"dom", "sax"}) {
			HTMLRule rule = rule("control", mode);
			// Upper-case tags come out lower-case, and br is written self-closing because its rule
			// allows an empty tag.
			CleanResult result = Validator.validateObject("<P title=\"Hi there\">Hi <A href=\"http://x.org/\">x &amp; y</A><br></P>", rule);
			assertTrue(result.isMatched(), mode);
			assertEquals("<p title=\"Hi there\">Hi <a href=\"http://x.org/\">x &amp; y</a><br /></p>", result.getParsedObject(), mode);
			// u has no tag rule, so the same rule reports this input as not matched.
			assertFalse(Validator.validateObject("<u>x</u>", rule).isMatched(), mode);
		}
	}

	@Test
	void appliesEachTagActionAndDropsComments() throws Exception {
		// Traced: font keeps only its text a, script is removed together with everything inside
		// it, span loses its unlisted title, marquee is escaped to text, the comment goes, and u
		// is dropped while its text f stays; four TAG_CHANGED codes come before COMMENT_REMOVED
		// and TAG_NOT_ALLOWED.
		assertEquals(List.of("a<span>c</span>&lt;marquee title=\"t\"&gt;d&lt;/marquee&gt;f", TAG_CHANGED, TAG_CHANGED, TAG_CHANGED, TAG_CHANGED, COMMENT_REMOVED, TAG_NOT_ALLOWED),
				scan("<font>a</font><script>b<b>c</b></script><span title=\"Hi\">c</span><marquee title=\"t\">d</marquee><!-- e --><u>f</u>"));
		// The first img's src fails its regex, so onInvalidremoveTag drops the whole tag, giving
		// ATTRIBUTE_INVALID then TAG_CHANGED; the https img is kept; <p></p></p> leaves no output
		// and two EMPTY_TAG_NOT_ALLOWED codes.
		assertEquals(List.of("<img src=\"https://a.org/i.png\" />z", ATTRIBUTE_INVALID, TAG_CHANGED, EMPTY_TAG_NOT_ALLOWED, EMPTY_TAG_NOT_ALLOWED),
				scan("<img src=\"javascript:x\"><img src=\"https://a.org/i.png\"><p></p></p>z"));
	}

	@Test
	void dropsFailingAndUnknownAttributesAndChecksDataAttributesWithTheDataRule() throws Exception {
		// href fails its own regex and data-x fails the [0-9]+ data rule, giving the two
		// ATTRIBUTE_INVALID codes; onclick has no rule at all, giving ATTRIBUTE_NOT_ALLOWED; only
		// data-id and title survive.
		assertEquals(List.of("<a data-id=\"7\" title=\"ok\">y</a>", ATTRIBUTE_INVALID, ATTRIBUTE_INVALID, ATTRIBUTE_NOT_ALLOWED),
				scan("<a href=\"javascript:alert(1)\" title=\"ok\" onclick=\"x\" data-id=\"7\" data-x=\"y\">y</a>"));
	}

	@Test
	void checksStyleAttributesAndStyleElementsWithTheCSSRules() throws Exception {
		// position has no property rule and is cut, giving the single CSS_CHANGED; color:blue is
		// only reformatted to color: blue and adds no code.
		assertEquals(List.of("<p style=\"color: red\">x</p><p style=\"color: blue\">y</p>", CSS_CHANGED),
				scan("<p style=\"color: red; position: fixed\">x</p><p style=\"color:blue\">y</p>"));
		// The #x selector fails the [a-z]+ selector regex, so its block goes; the kept block is
		// re-printed with line breaks and indentation.
		assertEquals(List.of("<style>p {\n    color: red\n}</style>", CSS_CHANGED), scan("<style>p { color: red } #x { color: red }</style>"));
	}

	@Test
	void learnsUnknownTagsAndAttributesIntoTheLearningPolicy() throws Exception {
		// In learning mode the unknown em tag and class attribute are kept and the result still
		// matches.
		CleanResult result = Validator.validateObject("<em class=\"k\">x</em>", rule("learning", "sax"));
		assertTrue(result.isMatched());
		assertEquals("<em class=\"k\">x</em>", result.getParsedObject());
		String xml = WAFPolicy.getRootConfig("html-learning-sax").toXML();
		// Learned entries land in a new html-policy named HTML_POLICY_ plus the html rule name
		// bio.
		assertTrue(xml.contains("<html-policy name=\"HTML_POLICY_bio\">"), xml);
		assertTrue(xml.contains("<tag action=\"validate\" name=\"em\">"), xml);
		assertTrue(xml.contains("<attribute name=\"class\" type=\"string\" value=\"k\"/>"), xml);
	}
}
