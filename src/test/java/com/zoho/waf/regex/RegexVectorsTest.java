/*
 * Checks that a regex generated from "<b>" and "<i>" reports exactly one attack vector it lets
 * through, script_tag, filed under Cross-Site Scripting.
 */
package com.zoho.waf.regex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.waf.evilRegexFinder.Vector;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class RegexVectorsTest {

	@Test
	void listsTheVectorsTheRegexLetsThrough() {
		List<Vector> vectors = new RegexGenerator(Arrays.asList("<b>", "<i>")).getRegexVectors();
		assertEquals(1, vectors.size());
		assertEquals("script_tag", vectors.get(0).getName());
		assertEquals("Cross-Site Scripting", vectors.get(0).getVulnerabilityObj().getFullname());
	}
}
