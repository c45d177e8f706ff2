/*
 * Holds an inclusive lower and upper limit and a separator for writing it back as text. contains
 * first converts the value to the limits' numeric type, by simple class name, and then compares it
 * with both limits. A value that does not parse gives false rather than an exception.
 */
package com.zoho.waf.util;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A closed range from a lower to an upper limit. A value of another type, or a String, is
 * converted to the type of the limits before it is compared, so "7" is tested as 7 against an
 * Integer range.
 */
public class Range<T extends Comparable<T>> {
	public static final String DEFAULT_SEPARATOR = "-";

	private T lowerLimit;
	private T upperLimit;
	private String separator;

	public Range(T lowerLimit, T upperLimit, String separator) {
		this.lowerLimit = lowerLimit;
		this.upperLimit = upperLimit;
		// A null separator becomes "-", so toString and CommonUtil.toRuleString always have one.
		this.separator = separator != null ? separator : DEFAULT_SEPARATOR;
	}

	public static <C extends Comparable<C>> Range<C> createRange(C lowerLimit, C upperLimit, String separator) {
		return new Range<C>(lowerLimit, upperLimit, separator);
	}

	public T getLowerLimit() {
		return lowerLimit;
	}

	public T getUpperLimit() {
		return upperLimit;
	}

	public String getSeparator() {
		return separator;
	}

	/**
	 * False for null or for a value that cannot be converted to the type of the limits.
	 */
	public boolean contains(Object value) {
		// With an Integer range from 80 to 443, contains("443") converts the text to 443; 80 <=
		// 443 and 443 >= 443, so the result is true. contains("7.5") fails to parse as Integer and
		// gives false.
		T converted = convert(value, lowerLimit.getClass().getSimpleName());
		return converted != null && lowerLimit.compareTo(converted) <= 0 && upperLimit.compareTo(converted) >= 0;
	}

	/**
	 * Converts the value to the type with the given simple class name before it is compared.
	 */
	public boolean contains(Object value, String typeName) {
		T converted = convert(value, typeName);
		// The isInstance check gives false when the chosen type differs from the limits' type,
		// e.g. a Long against Integer limits, before compareTo would be called across types.
		return converted != null && lowerLimit.getClass().isInstance(converted) && lowerLimit.compareTo(converted) <= 0 && upperLimit.compareTo(converted) >= 0;
	}

	@SuppressWarnings("unchecked")
	private static <C> C convert(Object value, String typeName) {
		if (value == null) {
			return null;
		}
		String text = value.toString().trim();
		try {
			switch (typeName) {
			case "Short":
				return (C) Short.valueOf(text);
			case "Integer":
				return (C) Integer.valueOf(text);
			case "Long":
				return (C) Long.valueOf(text);
			case "Float":
				return (C) Float.valueOf(text);
			case "Double":
				return (C) Double.valueOf(text);
			case "BigInteger":
				return (C) new BigInteger(text);
			case "BigDecimal":
				return (C) new BigDecimal(text);
			default:
				// Limits that are not one of these numeric types, such as Strings, get the value
				// passed through unchanged and compared with the limits' own compareTo.
				return (C) value;
			}
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		// The same form that CommonUtil.toRuleString builds.
		return lowerLimit + separator + upperLimit;
	}
}
