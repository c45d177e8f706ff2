/*
 * Checks that a value is a boolean and stores it as a Boolean in the clean result.
 */
package com.zoho.waf.validator;

import com.zoho.waf.rule.Rule;
import com.zoho.waf.util.log.Log;

import java.util.logging.Logger;

public class BooleanValidator extends ValueValidator {
	private static final Logger LOGGER = Logger.getLogger(BooleanValidator.class.getName());

	public BooleanValidator(Object input, Rule rule, CleanResult cleanResult) {
		super(input, rule, cleanResult);
	}

	/**
	 * Accepts a Boolean as is, or a string equal to true or false in any case, so "TRUE" becomes
	 * true; anything else is logged and rejected with a type-mismatch error.
	 */
	@Override
	protected boolean compare(CleanResult result) throws ValidationException {
		Object input = result.getParsedObject();
		if (input instanceof Boolean) {
			result.setParsedObject(input);
		} else {
			String inputString = input.toString();
			if ("true".equalsIgnoreCase(inputString)) {
				result.setParsedObject(true);
			} else if ("false".equalsIgnoreCase(inputString)) {
				result.setParsedObject(false);
			} else {
				// Empty when the rule has no name, so the message leaves the name out.
				String rulename = rule.getName() != null ? "for name=\"" + rule.getName() + "\"" : "";
				Log.severeLog(LOGGER, " passed value =\"{0}\" {1} not a boolean value",	new Object[] { inputString, rulename });
				throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_TYPE_NOT_MATCHED, new Object[] { inputString, rulename }, result);
			}
		}
		return true;
	}
}
