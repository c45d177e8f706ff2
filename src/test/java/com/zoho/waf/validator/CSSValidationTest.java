/*
 * Validates CSS sheets against a css-policy loaded once for the class. That policy allows color
 * and margin with their own value regexes, tag selectors of letters and dots, screen media, :first
 * pages, @import from /css URLs and keyframes; its named regexp policies supply the media, page,
 * URL and keyframe checks. Validator.validateObject returns a CleanResult that stays clean while
 * dropping disallowed parts, listing reported drops as child results with their original text and
 * error code. Tests compare the rewritten sheet after collapsing whitespace.
 */
package com.zoho.waf.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.PolicyFixture;
import com.zoho.waf.rule.CSSValueRule;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.validator.css.CSSErrorCode;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CSSValidationTest {

	static CSSValueRule css;

	@BeforeAll
	static void load() throws Exception {
		// margin is the only property in the "paged" category, which is why the @page test below
		// keeps margin and drops color.
		css = (CSSValueRule) PolicyFixture.load("css", "<waf><policies><css-policy name=\"style\">"
				+ "<configurations><configuration name=\"allowAtImport\" value=\"true\"/></configurations><policies>"
				+ "<regexp-policy name=\"mediaType\" value=\"screen\"/><regexp-policy name=\"pageSelector\" value=\":first\"/>"
				+ "<regexp-policy name=\"onsiteURL\" value=\"/css/[a-z]+\\.css\"/>"
				+ "<regexp-policy name=\"unknownSelector\" value=\"@keyframes [a-z]+\"/>"
				+ "<regexp-policy name=\"keyframeSelector\" value=\"from|to|[0-9]+%\"/></policies><css>"
				+ "<property name=\"color\" type=\"cssproperty\" regex=\"red|blue\"/>"
				+ "<property name=\"margin\" type=\"cssproperty\" regex=\"[0-9]+px\"><category-list><category value=\"paged\"/></category-list></property>"
				+ "<selector scope=\"all\" type=\"string\" regex=\"[a-z.]+\"/>"
				+ "<selector scope=\"keyframe\" type=\"string\" operator=\"starts_with\" value=\"@keyframes \"/>"
				+ "</css></css-policy></policies></waf>").getPolicy(Policy.POLICY_TYPE.CSS, "style").getRule();
	}

	/** Validates the sheet against the css policy's rule and checks what was reported as dropped. */
	static String clean(String sheet, String... dropped) throws Exception {
		CleanResult result = Validator.validateObject(sheet, css);
		assertTrue(result.isClean());
		List<CleanResult> errors = result.getErrorResultChildren();
		// A null child list means nothing was reported and counts as empty; each reported drop is
		// compared as its original text, a space, then its error code.
		assertEquals(List.of(dropped), errors == null ? List.of() : errors.stream()
				.map(e -> e.getOriginalValue() + " " + ((ValidationException) e.getException()).getErrorCode()).collect(Collectors.toList()));
		// Runs of whitespace collapse to one space so expectations don't depend on how the sheet
		// is printed.
		return result.getParsedObject().toString().trim().replaceAll("\\s+", " ");
	}

	@Test
	void propertyValueIsCheckedAgainstItsRule() throws Exception {
		// A single property rule either returns the value or throws; "green" fails the red|blue
		// pattern.
		assertEquals("red", Validator.validateObject("red", css.getPropertiesRule("color")).getParsedObject());
		ErrorCode code = assertThrows(ValidationException.class, () -> Validator.validateObject("green", css.getPropertiesRule("color"))).getErrorCode();
		assertEquals(ValidatorErrorCode.ERROR_INPUT_PATTERN_NOT_MATCHED, code);
	}

	@Test
	void goodSheetIsCleanAndDisallowedPropertiesAreDropped() throws Exception {
		assertEquals("p { color: red }", clean("p { color: red }"));
		// "green" fails the color regex and font-size has no rule; both are dropped with no
		// reported child, since no dropped entries are expected.
		assertEquals("p { margin: 1px }", clean("p { color: green; font-size: 2px; margin: 1px }"));
	}

	@Test
	void disallowedSelectorsMediaImportsAndPagesAreDroppedAndReported() throws Exception {
		// "p > a" fails the [a-z.]+ selector regex because of the space and the >.
		assertEquals("p { color: red }", clean("p { color: red } p > a { color: red }", "p > a " + CSSErrorCode.ERROR_CSS_TAG_SELECTOR_DISALLOWED));
		// "print" fails the mediaType policy, so the whole second @media block goes.
		assertEquals("@media screen {p { color: red } }", clean("@media screen { p { color: red } } @media print { p { color: red } }",
				"print " + CSSErrorCode.ERROR_CSS_MEDIATYPE_INVALID));
		assertEquals("@media screen {p { color: red } }", clean("@media screen { p { color: red } * { color: red } }",
				"* " + CSSErrorCode.ERROR_CSS_AT_MEDIA_SELECTOR_INVALID));
		// The http URL fails the onsiteURL policy while /css/a.css matches it.
		assertEquals("@import url(/css/a.css);", clean("@import url(/css/a.css); @import url(http://x.test/a.css);",
				"http://x.test/a.css " + CSSErrorCode.ERROR_CSS_IMPORT_URL_INVALID));
		// ":left" fails the pageSelector policy; color inside the kept @page is dropped without a
		// report.
		assertEquals("@page :first {margin: 1px}", clean("@page :first { margin: 1px; color: red } @page :left { margin: 1px }",
				":left " + CSSErrorCode.ERROR_CSS_PAGE_SELECTOR_INVALID));
	}

	@Test
	void keyframesKeepOnlyAllowedPropertiesAndSelectors() throws Exception {
		String disallowed = "font-size: 2px " + CSSErrorCode.ERROR_CSS_PROPERTY_DISALLOWED;
		// Inside keyframes a disallowed property is reported, unlike font-size in a plain rule
		// above.
		assertEquals("@keyframes spin{ from{color: red} }", clean("@keyframes spin { from { color: red; font-size: 2px } }", disallowed));
		// A keyframe block left with no properties is removed along with its @keyframes rule.
		assertEquals("p { color: red }", clean("@keyframes spin { from { font-size: 2px } } p { color: red }", disallowed));
		// "0%" and "100%" each match the keyframeSelector policy; "half" does not.
		assertEquals("@keyframes spin{ 0%, 100%{color: blue} }", clean("@keyframes spin { 0%, 100% { color: blue } half { color: red } }",
				"half " + CSSErrorCode.ERROR_CSS_TAG_SELECTOR_DISALLOWED));
	}

	/** A property or selector rule missing from the first referred css policy is found in a later one. */
	@Test
	void lookupsAskEveryReferredCssPolicy() throws Exception {
		// The "sheet" policy's own css is empty and refers to "a" and "b", so color comes from "a"
		// while margin and the selector rule come from "b".
		CSSValueRule sheet = (CSSValueRule) PolicyFixture.load("css-refs", "<waf><policies>"
				+ "<css-policy name=\"a\"><css><property name=\"color\" type=\"cssproperty\" regex=\"red\"/></css></css-policy>"
				+ "<css-policy name=\"b\"><css><property name=\"margin\" type=\"cssproperty\" regex=\"[0-9]+px\"/>"
				+ "<selector scope=\"all\" type=\"string\" regex=\"[a-z]+\"/></css></css-policy>"
				+ "<css-policy name=\"sheet\"><css/><css policy=\"a\"/><css policy=\"b\"/></css-policy>"
				+ "</policies></waf>").getPolicy(Policy.POLICY_TYPE.CSS, "sheet").getRule();
		CleanResult result = Validator.validateObject("p { color: red; margin: 1px }", sheet);
		// Null child results show nothing was dropped.
		assertNull(result.getErrorResultChildren());
		assertEquals("p { color: red; margin: 1px }", result.getParsedObject().toString().trim().replaceAll("\\s+", " "));
	}
}
