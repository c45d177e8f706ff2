/*
 * Validates string-like values against a ValueRule. preValidation enforces length and occurrence
 * bounds and turns a stream input into a string. isVoidValue accepts or rejects blank and "null"
 * inputs, and compare matches the parsed value against the rule's value list or single value.
 * These overrides plug into the base pipeline and run inside validate in that order.
 */
package com.zoho.waf.validator;

import com.zoho.waf.rule.OPERATOR;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.rule.ValueRule;
import com.zoho.waf.rule.VoidValueType;
import com.zoho.waf.util.LimitInputStreamReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ValueValidator extends Validator{

	/**
	 * Holds the same object as rule, cast once; construction fails with ClassCastException if the
	 * rule is not a ValueRule.
	 */
	private ValueRule valueRule;

	public ValueValidator(Object input, Rule rule,CleanResult result) {
		super(input, rule,result);
		this.valueRule=(ValueRule) rule;
	}

	protected void preValidation(CleanResult result) throws ValidationException {
		super.preValidation(result);
		// A maximum length of 0 or less means no upper limit, while the minimum length is always
		// enforced.
		if(originalInput != null) {
			String value=null;
			if (originalInput instanceof String[])  {
				String[] valueArr = (String[]) originalInput;
				// Every element's length is checked before the element count, so an over-long
				// element is reported even when there are also too many elements.
				for (String val : valueArr) {
					if(valueRule.getMaxLength()>0 && valueRule.getMaxLength() <val.length()) {
						throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_LENGTH_MAX,new Object[] {rule.getValidRuleName(),valueRule.getMaxLength(),val.length()},result);
					}
					if(valueRule.getMinLength()>val.length()) {
						throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_LENGTH_MIN,new Object[] {rule.getValidRuleName(),valueRule.getMinLength(),val.length()},result);
					}
				}
				if(valueArr.length>valueRule.getMaxOccurrence()) {
					throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_OCCURRENCE_MAX,new Object[] {rule.getValidRuleName(),rule.getMaxOccurrence(),valueArr.length},result);
				}
				if(valueArr.length<valueRule.getMinOccurrence()) {
					throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_OCCURRENCE_MIN,new Object[] {rule.getValidRuleName(),rule.getMinOccurrence(),valueArr.length},result);
				}
			} else {
				if(originalInput instanceof InputStream) {
					ByteArrayOutputStream out=new ByteArrayOutputStream();
					InputStream is=(InputStream)originalInput;
					// The reader is given the maximum length; the buffered bytes are decoded with
					// the platform default charset and replace originalInput, so the rest of
					// validate sees a String rather than the stream.
					LimitInputStreamReader reader=new LimitInputStreamReader(is,out,valueRule.getMaxLength());
					try {
						reader.read();
					} catch (IOException e) {
						throw new ValidationException(ValidatorErrorCode.ERROR_INPUTSTREAM,new Object[] {e},result);
					}
					value=out.toString();
					originalInput = value;
				} else {
					value=originalInput.toString();
				}
				int length=value.length();
				if(valueRule.getMaxLength()>0 && valueRule.getMaxLength() < length) {
					throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_LENGTH_MAX,new Object[] {rule.getValidRuleName(),valueRule.getMaxLength(),length},result);
				}
				if(valueRule.getMinLength()>length) {
					throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_LENGTH_MIN,new Object[] {rule.getValidRuleName(),valueRule.getMinLength(),length},result);
				}
			}
		}

	}
	
	protected boolean isVoidValue(Object input,CleanResult result) throws ValidationException {
		// Only strings can be void: whitespace-only text counts as EMPTY_VALUE and the exact text
		// "null" as NULL_VALUE. An allowed void value returns true, and a disallowed one throws
		// ERROR_INPUT_INVALID_VALUE_NOT_ALLOWED.
		if(input instanceof String) {
			String inputStr = (String) input;
			if(inputStr.trim().length()==0) {
				if(isVoidValueTypeAllowed(VoidValueType.VOID_VALUE_TYPE.EMPTY_VALUE)) {
					return true;
				} else {
					throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_INVALID_VALUE_NOT_ALLOWED,new Object[] {VoidValueType.VOID_VALUE_TYPE.EMPTY_VALUE,rule.getValidRuleName()},result);
				}
			} 
			else if("null".equals(input)) {
				if(isVoidValueTypeAllowed(VoidValueType.VOID_VALUE_TYPE.NULL_VALUE)) {
					return true;
				} else {
					throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_INVALID_VALUE_NOT_ALLOWED,new Object[] {VoidValueType.VOID_VALUE_TYPE.NULL_VALUE,rule.getValidRuleName()},result);
				}
			}
		}
		return false;
	}
	
	/**
	 * Allowed when void values are enabled and the type is listed; otherwise learning mode adds
	 * the type to the rule if absent and allows it.
	 */
	protected boolean isVoidValueTypeAllowed(VoidValueType voidValueType) throws ValidationException {
		if(valueRule.isAllowVoid() && valueRule.getVoidValueTypeList().contains(voidValueType)) {
			return true;
		}
		else if(valueRule.isLearningModeEnabled()){
			if(!valueRule.getVoidValueTypeList().contains(voidValueType)) {
				valueRule.addAndAllowVoidValueType(voidValueType);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * The value list takes precedence over the single value, and the operator defaults to EQUALS
	 * only for the list. A single value needs an explicit operator. With neither configured,
	 * nothing matches. Under a regex operator the list holds literals (learned values), so they
	 * are compared with EQUALS too.
	 */
	@Override
	protected boolean compare(CleanResult cleanResult)
			throws ValidationException, RuleException, ParseException {
		// The parsed object is compared, so trimming or splitting done in parseAndvalidate already
		// applies.
		Object input = cleanResult.getParsedObject();
		OPERATOR operator = valueRule.getOperator();
		List<String> valueList = valueRule.getValueList();
		if(valueList != null) {
			if(operator == null || operator.is(OPERATOR.REGEX_MATCHES, OPERATOR.REGEX_FIND)) {
				operator = OPERATOR.EQUALS;
			}
			return operator.compare(input, valueList);
		} else {
			if(operator != null && valueRule.getValue() != null) {
				return operator.compare(input, valueRule.getValue());
			}
		}
		return false;
	}

}
