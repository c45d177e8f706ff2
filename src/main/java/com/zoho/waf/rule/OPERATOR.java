/*
 * Comparison operators, each with a config name and a symbol that defaults to that name. compare()
 * dispatches on the shape of its arguments. A list reference goes to membership or between checks,
 * and a Pattern reference with string input goes to regex matching. Numeric inputs compare as
 * doubles, list inputs go to list checks, and other values fall back to string operations. An
 * operator that does not fit the chosen shape reaches a default branch and returns false.
 */
package com.zoho.waf.rule;

import com.zoho.waf.util.Range;

import java.util.List;
import java.util.regex.Pattern;

public enum OPERATOR
{
	CONTAINS("contains")
	,NOT_CONTAINS("not_contains", "!contains")
	,EQUALS("equals", "=")
	,NOT_EQUALS("not_equals", "!=")
	,STARTS_WITH("starts_with")
	,ENDS_WITH("ends_with")
	,RANGE("range")
	,GREATER_THAN("greater_than", ">")
	,LESS_THAN("less_than", "<")
	,GREATER_THAN_OR_EQUAL("greater_than_or_equal", ">=")
	,LESS_THAN_OR_EQUAL("less_than_or_equal", "<=")
	,HAS("has")
	,NOT_HAS("not_has", "!has")
	,IN("in")
	,NOT_IN("not_in_list", "!in")
	,BETWEEN("between")
	,NOT_BETWEEN("not_between", "!between")
	,REGEX_MATCHES("regex_matches", "@rx")
	,REGEX_FIND("regex_find")
	,SUBNET("subnet")
	,IS_INTERNAL("isInternal")
	,IS_TRUSTED("isTrusted");

	private String value;
	private String symbol;
	
	
	private OPERATOR(String value) {
		this.value = value;
		this.symbol = value;
	}

	private OPERATOR(String value, String symbol) {
		this.value = value;
		this.symbol = symbol;
	}

	public String getValue()
	{
		return value;
	}
	
	public String getSymbol() {
		return symbol;
	}
	
	/**
	 * Matches on value only, not on symbol, so "=" returns null; unknown names return null too.
	 */
	public static OPERATOR getOperator(String name)
	{
		for(OPERATOR each:OPERATOR.values()) {
			if(each.value.equals(name)) {
				return each;
			}
		}
		return null;
	}

	/**
	 * Null arguments are skipped, and an empty argument list gives false.
	 */
	public boolean is(OPERATOR... ops)
	{
		for (OPERATOR each : ops)
		{
			if (each == null)
			{
				continue;
			}

			if (each == this)
			{
				return true;
			}
		}
		return false;
	}

	public boolean compare(Object input, Object reference)
	{
		return compare(input, reference, false);
	}

	@SuppressWarnings(
	{ "unchecked", "rawtypes" })
	public boolean compare(Object input, Object reference, boolean insensitive)
	{
		// A null input matches only NOT_HAS, before the reference is examined.
		if (input == null)
		{
			return this == OPERATOR.NOT_HAS;
		}

		// HAS is satisfied by any non-null input.
		if (this == OPERATOR.HAS)
		{
			return true;
		}

		// A list reference is checked before the input type, so string and numeric inputs also go
		// to list handling.
		if (reference instanceof List)
		{
			return checkInList((List) reference, input);
		}

		if (input instanceof String)
		{
			// A Pattern reference applies only to string input and only with REGEX_MATCHES or
			// REGEX_FIND.
			if (reference instanceof Pattern)
			{
				return comparePattern((Pattern) reference, input.toString());
			}
			return compareStrings(input.toString(), reference.toString(), insensitive);
		}
		else if (input instanceof Long || input instanceof Integer || input instanceof Short
				|| input instanceof Float || input instanceof Double)
		{
			// Every numeric type is compared as a double, so Integer 5 equals Long 5; reference
			// text that does not parse throws NumberFormatException.
			double inputValue = Double.parseDouble(input.toString());
			double referenceValue = Double.parseDouble(reference.toString());

			return compareNumbers(inputValue, referenceValue);
		}
		else if (input instanceof List)
		{
			List inputList = (List) input;
			return checkList(inputList, reference);
		}

		// Reached for other input types such as Boolean: EQUALS and NOT_EQUALS use equals(), and
		// the rest compare string forms.
		switch (this)
		{
		case EQUALS:
			return input.equals(reference);

		case NOT_EQUALS:
			return !input.equals(reference);

		default:
			return compareStrings(input.toString(), reference.toString(), insensitive);
		}
	}

	private boolean comparePattern(Pattern pattern, String input)
	{
		switch (this)
		{
		case REGEX_MATCHES:
			return pattern.matcher(input).matches();

		case REGEX_FIND:
			return pattern.matcher(input).find();

		default:
			return false;
		}
	}

	private boolean compareStrings(String input, String reference, boolean insensitive)
	{
		if (insensitive)
		{
			// Lowercasing uses the default locale.
			input = input.toLowerCase();
			reference = reference.toLowerCase();
		}

		switch (this)
		{
		case EQUALS:
			return input.equals(reference);

		case NOT_EQUALS:
			return !input.equals(reference);

		case CONTAINS:
			return input.contains(reference);

		case NOT_CONTAINS:
			return !input.contains(reference);

		case STARTS_WITH:
			return input.startsWith(reference);

		case ENDS_WITH:
			return input.endsWith(reference);

		default:
			return false;
		}
	}

	private boolean compareNumbers(double input, double reference)
	{
		switch (this)
		{
		case EQUALS:
			return input == reference;

		case NOT_EQUALS:
			return input != reference;

		case LESS_THAN:
			return input < reference;

		case GREATER_THAN:
			return input > reference;

		case LESS_THAN_OR_EQUAL:
			return input <= reference;

		case GREATER_THAN_OR_EQUAL:
			return input >= reference;

		default:
			return false;
		}
	}
	
	@SuppressWarnings("unchecked")
	private boolean checkInList(List refList, Object input)
	{
		// Membership uses List.contains and therefore equals(), so Integer 5 is not found in a
		// list holding Long 5.
		switch(this)
		{
		case EQUALS:
		case CONTAINS:
		case IN:
			return refList.contains(input);
			
		case NOT_EQUALS :
		case NOT_CONTAINS:
		case NOT_IN:
			return !refList.contains(input);
			
		case BETWEEN:
			return checkBetween(refList, input);
			
		case NOT_BETWEEN :
			return !checkBetween(refList, input);

		default:
			// Other operators match if any element satisfies compare(). Example: GREATER_THAN with
			// list [10, 20] and input 15 is true, because 15 > 10.
			for(Object value:(List<Object>)refList)
			{
				boolean match = compare(input, value);
				if (match)
				{
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Treats the first two elements as exclusive bounds: with [1, 10], input 5 is inside but 1 and
	 * 10 are not. Non-numeric bounds or input give false.
	 */
	private boolean checkBetween(List refList, Object input) {
		 Object fromObj = refList.get(0);
		 Object toObj = refList.get(1);
		 
		try
		 {
			 Double from =  fromObj instanceof Double ? (Double)fromObj:Double.parseDouble(fromObj.toString());
			 Double to =  toObj instanceof Double ? (Double)toObj:Double.parseDouble(toObj.toString());
			 Double in =  input instanceof Double ? (Double)input:Double.parseDouble(input.toString());
			 return from < in && in < to;
		 }
		 catch(Exception e)
		 {
			 return false;
		 }
	}
	
	private boolean checkList(List input, Object reference)
	{
		// EQUALS compares the reference with the whole list, while CONTAINS looks the reference up
		// as a single element.
		switch (this)
		{
		case EQUALS:
			return input.equals(reference);

		case NOT_EQUALS:
			return !input.equals(reference);

		case CONTAINS:
			return input.contains(reference);

		case NOT_CONTAINS:
			return !input.contains(reference);

		default:
			return false;
		}
	}

	public boolean checkRange(String input, Range range)
	{
		// Passes the raw string to Range.contains.
		return range.contains(input);
	}
}
