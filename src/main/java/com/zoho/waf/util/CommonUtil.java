/*
 * Small helpers shared across the library: a random number, null-or-empty checks, quick JSON and
 * IPv4 shape checks, reading a stream or resource, and writing lists and ranges as the rule text
 * other classes read back.
 */
package com.zoho.waf.util;

import com.zoho.waf.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class CommonUtil {
	private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	private static final Pattern INET4_ADDRESS_PATTERN = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

	/**
	 * A non-negative random number.
	 */
	public static long getSecureRandomNumber() {
		// nextInt(bound) gives 0 to Integer.MAX_VALUE - 1, widened to long.
		return SECURE_RANDOM.nextInt(Integer.MAX_VALUE);
	}

	/**
	 * Rejects null, "" and the literal string "null".
	 */
	public static boolean isValid(Object value) {
		// The comparison is case-sensitive, so "NULL" or "Null" still counts as valid.
		return value != null && !"null".equals(value.toString()) && !"".equals(value.toString());
	}

	/**
	 * A quick shape check, not a parse: the trimmed text starts with '{' and ends with '}'.
	 */
	public static boolean isJSONObjectFormat(String value) {
		return value != null && value.startsWith("{") && value.endsWith("}");
	}

	/**
	 * A quick shape check, not a parse: the trimmed text starts with '[' and ends with ']'.
	 */
	public static boolean isJSONArrayFormat(String value) {
		return value != null && value.startsWith("[") && value.endsWith("]");
	}

	/**
	 * Dotted-quad text only; nothing is resolved.
	 */
	public static boolean isValidInet4Address(String value) {
		return value != null && INET4_ADDRESS_PATTERN.matcher(value).matches();
	}

	/**
	 * The resource beside the class, or null when it is absent.
	 */
	public static InputStream getResourceAsStream(Class<?> clazz, String name) {
		InputStream inputStream = clazz.getResourceAsStream(name);
		if (inputStream == null) {
			// The absence is logged at SEVERE and the null is still returned, so callers must
			// check it.
			Log.severeLog(LOGGER, "Resource \"{0}\" not found beside {1}", new Object[] { name, clazz.getName() });
		}
		return inputStream;
	}

	/**
	 * Reads the whole stream into memory as UTF-8; the stream is left open for the caller. Returns
	 * null when it cannot be read.
	 */
	public static String convertInputStreamAsString(InputStream inputStream) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads to the end of the stream, so the whole content is held in memory at once.
			inputStream.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		} catch (IOException e) {
			// Whatever was read before the failure is discarded, and null is returned.
			LOGGER.log(Level.SEVERE, "Unable to read the stream", e);
			return null;
		}
	}

	/**
	 * The comma-joined form that the rules read back with split(",").
	 */
	public static String convertListToString(List<String> list) {
		// An empty list gives "". An element that itself contains a comma comes back as two
		// elements when split.
		return String.join(",", list);
	}

	/**
	 * True when every element of values is in list.
	 */
	public static boolean contains(List<String> list, List<String> values) {
		// An empty values list gives true.
		return list.containsAll(values);
	}

	/**
	 * The range as its rule text, "lower-upper", which RangeUtil.createRange reads back.
	 */
	@SuppressWarnings("rawtypes")
	public static String toRuleString(Range range) {
		// A range from 80 to 443 with separator "-" gives "80-443"; a range from -5 to -1 gives
		// "-5--1", which RangeUtil reads back with the leading sign.
		return range.getLowerLimit() + range.getSeparator() + range.getUpperLimit();
	}
}
