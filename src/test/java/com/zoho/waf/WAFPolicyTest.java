/*
 * Tests WAFPolicy loading through PolicyFixture and direct init calls. They cover merging several
 * files, printing back to XML and JSON, rejecting a badly named policy file, resolving paths
 * without a server home, and replacing a policy by init under the same identifier. Each test uses
 * its own identifier, so policies do not mix across tests.
 */
package com.zoho.waf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.rule.policy.WAFPolicy;
import com.zoho.waf.rule.policy.WAFPolicyErrorCode;
import com.zoho.waf.rule.policy.WAFPolicyException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class WAFPolicyTest {

	@Test
	void loadsAndMergesAFolderOfPolicyFilesAndPrintsThemBack() throws Exception {
		// The parameter in the second file refers to the "digits" regexp from the first, so the
		// files must be merged into one policy.
		WAFPolicy policy = PolicyFixture.load("merge",
				"<waf><configurations><configuration name=\"capture.all.errors\" value=\"true\"/></configurations>"
						+ "<policies><regexp-policy name=\"digits\" value=\"[0-9]+\"/></policies></waf>",
				"<waf><policies><protocol-http-policy name=\"app\"><requests><request path=\"/login\" method=\"post\">"
						+ "<param name=\"pin\" type=\"string\"><regexp-list><regexp policy=\"digits\"/></regexp-list></param>"
						+ "</request></requests></protocol-http-policy></policies></waf>");
		String xml = policy.toXML();
		assertTrue(xml.contains("<configuration name=\"capture.all.errors\" value=\"true\"/>"), xml);
		assertTrue(xml.contains("<regexp-policy name=\"digits\" value=\"[0-9]+\"/>"), xml);
		assertTrue(xml.contains("path=\"/login\""), xml);
		assertTrue(xml.contains("<param name=\"pin\" type=\"string\">"), xml);
		// Checks the JSON form too: POLICIES, then REGEXP, then the policy name holds the pattern.
		assertEquals("[0-9]+", policy.toJSON().getJSONObject("POLICIES").getJSONObject("REGEXP").getJSONObject("digits").getString("value"));
	}

	@Test
	void printsAnHtmlPolicyBackWhole() throws Exception {
		String xml = PolicyFixture.load("html-print", "<waf><policies><html-policy name=\"comment\"><html parse-mode=\"sax\">"
				+ "<tag name=\"a\" action=\"validate\"><attribute name=\"href\" type=\"string\" regex=\"https?://.+\"/></tag>"
				+ "<attribute name=\"title\" type=\"string\"/>"
				+ "<css><selector scope=\"all\" type=\"string\" regex=\"[a-z]+\"/><property name=\"color\" type=\"cssproperty\" regex=\"red\"/></css>"
				+ "</html></html-policy></policies></waf>").toXML();
		assertTrue(xml.contains("<html parse-mode=\"sax\">"), xml);
		assertTrue(xml.contains("scope=\"all\""), xml);
		// Loading the printed XML and printing again must give the same text, so printing loses
		// nothing of the HTML policy.
		assertEquals(xml, PolicyFixture.load("html-reprint", xml).toXML());
	}

	@Test
	void refusesAPolicyFileGivenByAnotherName() throws Exception {
		Path folder = Files.createTempDirectory("waf-policy");
		// Lies outside the security*.xml naming, which the fixture always follows.
		PolicyFixture.write(folder.resolve("rules.xml"), "<waf/>");
		WAFPolicyException e = assertThrows(WAFPolicyException.class, () -> WAFPolicy.init("badname", folder.toString(), "rules.xml"));
		assertEquals(WAFPolicyErrorCode.ERROR_POLICY_FILE_NAME_STANDARD_VIOLATION, e.getErrorCode());
	}

	@Test
	void printsAReferenceUnderItsOwnPolicyType() throws Exception {
		String xml = PolicyFixture.load("css-ref", "<waf><policies><css-policy name=\"style\"><css/></css-policy>"
				+ "<html-policy name=\"comment\"><html/><css policy=\"style\"/></html-policy></policies></waf>").toXML();
		// The reference must be printed as a reference, not inlined.
		assertTrue(xml.contains("<css policy=\"style\"/>"), xml);
	}

	@Test
	void initWithoutServerHomeReadsPathsFromTheWorkingDirectory() throws Exception {
		// The folder is under the relative "target" path, so the two-argument init must resolve it
		// from the working directory.
		Path folder = Files.createTempDirectory(Path.of("target"), "waf-policy");
		PolicyFixture.write(folder.resolve("security-0.xml"), "<waf><policies><regexp-policy name=\"digits\" value=\"[0-9]+\"/></policies></waf>");
		WAFPolicy.init("relative", folder.toString());
		assertNotNull(WAFPolicy.getRootConfig("relative"));
	}

	@Test
	void initAgainReplacesTheIdentifiersPolicy() throws Exception {
		PolicyFixture.load("again", "<waf><policies><regexp-policy name=\"old\" value=\"a\"/></policies></waf>");
		WAFPolicy policy = PolicyFixture.load("again", "<waf><policies><regexp-policy name=\"new\" value=\"b\"/></policies></waf>");
		// The second load under "again" replaces the first whole, so the old regexp is gone, not
		// merged.
		assertNull(policy.getPolicy(Policy.POLICY_TYPE.REGEXP, "old"));
		assertNotNull(policy.getPolicy(Policy.POLICY_TYPE.REGEXP, "new"));
	}
}
