/*
 * Checks RegexGenerator, which turns a list of sample values into one character-class regex: the
 * character groups seen in the values are merged, regex metacharacters are escaped, a group
 * covered by a larger one is dropped, and a blank sample turns the + into *.
 */
package com.zoho.waf.regex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class RegexGeneratorTest {

	@Test
	void buildsOneClassFromTheGroupsOfTheValues() {
		Pattern regex = Pattern.compile(new RegexGenerator(Arrays.asList("h1", "h2")).getRegex());
		// "h1" and "h2" bring only letters and digits, so "<script>" with its angle brackets and
		// no match must fail.
		assertTrue(regex.matcher("h1").matches() && regex.matcher("h2").matches(), regex.pattern());
		assertFalse(regex.matcher("<script>").matches(), regex.pattern());
	}

	@Test
	void escapesMetacharactersAndDropsAGroupItsParentHolds() {
		// "-" and "." are regex entities; the space is held by the white space group.
		assertEquals("[a-z0-9\\s\\.\\-]+", new RegexGenerator(Arrays.asList("v1.2-rc", "a b")).getRegex());
		// A blank value makes the class optional.
		assertEquals("[a-z]*", new RegexGenerator(Arrays.asList("a", "")).getRegex());
	}
}
