/*
 * Checks a value against the single compiled regex of a RegexRule after first trying the inherited
 * ValueValidator comparison. The regex must match the whole string, since matches() is used and
 * not find(). A mismatch throws ERROR_INPUT_PATTERN_NOT_MATCHED, and a rule with no regex gives
 * false.
 */
package com.zoho.waf.validator;

import com.zoho.waf.rule.RegexRule;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleException;

import java.util.logging.Logger;

public class RegexValueValidator extends ValueValidator {

  private static final Logger LOGGER = Logger.getLogger(RegexValueValidator.class.getName());
  RegexRule regexRule;

  public RegexValueValidator(Object object, Rule rule, CleanResult cleanResult) {
    super(object, rule, cleanResult);
    this.regexRule = (RegexRule) rule;
  }

  @Override
  public boolean compare(CleanResult result) throws ValidationException, RuleException,
      ParseException {
    Object object = result.getParsedObject();
    boolean match = super.compare(result);
    if (match) {
      // matched with vertical reference
      return match;
    } else {
      // The regex is applied to the parsed value's string form.
      String value = object.toString();
    if (regexRule.getRegex() != null) {
      if (regexRule.getRegex().matcher(value).matches()) {
        return true;
      } else {
        throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_PATTERN_NOT_MATCHED,
            new Object[] {value}, result);
      }
    }
    return false;
    }
  }
}
