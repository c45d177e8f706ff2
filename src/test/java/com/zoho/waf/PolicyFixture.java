/*
 * Builds a WAFPolicy for tests from XML strings: write them into a fresh folder, initialize the
 * identifier from it, and return that identifier's root config.
 */
package com.zoho.waf;

import com.zoho.waf.rule.policy.WAFPolicy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Loads policies the way the library does: each XML text is written as a security*.xml file in a
 * new folder, and WAFPolicy.init reads the folder.
 */
public class PolicyFixture {
	public static WAFPolicy load(String identifier, String... policyFiles) throws Exception {
		// Every call gets its own folder, so loads do not see each other's files.
		Path folder = Files.createTempDirectory("waf-policy");
		for (int i = 0; i < policyFiles.length; i++) {
			// Files are named security-0.xml, security-1.xml and so on, in argument order.
			write(folder.resolve("security-" + i + ".xml"), policyFiles[i]);
		}
		WAFPolicy.init(identifier, folder.toString(), ".");
		return WAFPolicy.getRootConfig(identifier);
	}

	public static void write(Path file, String content) {
		try {
			Files.writeString(file, content);
		} catch (IOException e) {
			// Rethrown unchecked so callers need no IOException clause.
			throw new UncheckedIOException(e);
		}
	}
}
