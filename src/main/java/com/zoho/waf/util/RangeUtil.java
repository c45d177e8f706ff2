/*
 * Parses range text into a Range. The search for the separator starts at index 1, so a '-' in the
 * first position is read as the sign of the lower limit and not as the separator.
 * createFixedRangeForInteger builds int index ranges and can fill in an open upper end.
 * createRange parses the limits as the given numeric TYPE. Both log a warning and return null for
 * text that does not parse.
 */
package com.zoho.waf.util;

import com.zoho.waf.TYPE;
import com.zoho.waf.util.log.Log;

import java.math.BigInteger;
import java.util.logging.Logger;

/**
 * Builds ranges from their rule text: "a-b", or a single "a" for a..a. A leading '-' is the sign
 * of the lower limit, so "-5--1" is the range from -5 to -1.
 */
public class RangeUtil {
	private static final Logger LOGGER = Logger.getLogger(RangeUtil.class.getName());

	/**
	 * An index range: "n" is n..n and "a-b" is a..b. An open "a-" is a..a+extension when
	 * allowOpenEnd is set, and refused otherwise. The name is the attribute the text came from, for
	 * the log. Returns null for text that does not parse.
	 */
	public static Range createFixedRangeForInteger(String name, String text, int extension, boolean allowOpenEnd) {
		try {
			String value = text.trim();
			// "-5--1": the first '-' found from index 1 is at index 2, so the lower text is "-5"
			// and the upper text is "-1".
			int index = value.indexOf(Range.DEFAULT_SEPARATOR, 1);
			if (index == -1) {
				int single = Integer.parseInt(value);
				return Range.createRange(single, single, Range.DEFAULT_SEPARATOR);
			}
			int lower = Integer.parseInt(value.substring(0, index).trim());
			String upperText = value.substring(index + 1).trim();
			// For "10-", an extension of 5 and allowOpenEnd, the range is 10..15. Without
			// allowOpenEnd, parseInt("") throws, and the method logs and returns null.
			int upper = upperText.isEmpty() && allowOpenEnd ? lower + extension : Integer.parseInt(upperText);
			// Text such as "5-3" is kept as given, and such a range contains no value.
			return Range.createRange(lower, upper, Range.DEFAULT_SEPARATOR);
		} catch (NumberFormatException e) {
			Log.warningLog(LOGGER, "Invalid {0} range \"{1}\"", new Object[] { name, text });
			return null;
		}
	}

	/**
	 * A range whose limits are parsed as the given numeric type. Returns null for text that does
	 * not parse, and for a type that is not numeric.
	 */
	public static Range createRange(String text, TYPE type) {
		if (text == null || type == null) {
			return null;
		}
		String value = text.trim();
		int index = value.indexOf(Range.DEFAULT_SEPARATOR, 1);
		String lower = index == -1 ? value : value.substring(0, index).trim();
		// With no separator, both limits come from the same text, so "8" gives the range 8..8.
		String upper = index == -1 ? value : value.substring(index + 1).trim();
		try {
			switch (type) {
			case SHORT:
				return Range.createRange(Short.valueOf(lower), Short.valueOf(upper), Range.DEFAULT_SEPARATOR);
			case INT:
			case INTEGER:
				return Range.createRange(Integer.valueOf(lower), Integer.valueOf(upper), Range.DEFAULT_SEPARATOR);
			case LONG:
				return Range.createRange(Long.valueOf(lower), Long.valueOf(upper), Range.DEFAULT_SEPARATOR);
			case FLOAT:
				return Range.createRange(Float.valueOf(lower), Float.valueOf(upper), Range.DEFAULT_SEPARATOR);
			case DOUBLE:
				return Range.createRange(Double.valueOf(lower), Double.valueOf(upper), Range.DEFAULT_SEPARATOR);
			case BIGINT:
				return Range.createRange(new BigInteger(lower), new BigInteger(upper), Range.DEFAULT_SEPARATOR);
			default:
				// A non-numeric type returns null without logging anything.
				return null;
			}
		} catch (NumberFormatException e) {
			Log.warningLog(LOGGER, "Invalid {0} range \"{1}\"", new Object[] { type, text });
			return null;
		}
	}
}
