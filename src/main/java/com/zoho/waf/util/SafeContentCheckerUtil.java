/*
 * Removes characters that XML 1.0 cannot hold from learned text, so the text survives being
 * written into a rule's XML and read back.
 */
package com.zoho.waf.util;

/**
 * Makes learned text safe to hold in a rule, which is written out as XML.
 */
public class SafeContentCheckerUtil {
	/**
	 * Drops the characters that XML 1.0 cannot hold (control characters other than tab, line feed
	 * and carriage return, lone surrogates, U+FFFE and U+FFFF).
	 */
	public static String getSafeString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder(value.length());
		value.codePoints().filter(SafeContentCheckerUtil::isXMLCharacter).forEach(builder::appendCodePoint);
		return builder.toString();
	}

	private static boolean isXMLCharacter(int c) {
		return c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD) || c >= 0x10000;
	}
}
