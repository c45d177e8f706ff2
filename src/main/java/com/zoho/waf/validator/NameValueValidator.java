/*
 * Validates a name/value pair held in an AbstractMap.SimpleEntry, checking the key against the
 * name rule and the value against the composite value rule. A name that fails or errors makes the
 * pair a plain non-match. A value error is thrown instead. The result is true only when at least
 * one rule is present and each present rule matched; any other parsed object gives false.
 */
package com.zoho.waf.validator;

import com.zoho.waf.rule.NameValueRule;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.util.log.Log;

import java.util.AbstractMap;
import java.util.logging.Logger;

/**
 * <code>NameValueValidator</code> class validate the name and value rule if present
 * rule.name is defined.
 *
 */
public class NameValueValidator extends Validator {

  private static final Logger LOGGER = Logger.getLogger(NameValueValidator.class.getName());
  private NameValueRule nameValueRule;
  private Rule nameRule;
  private Rule valueRule;

  public NameValueValidator(Object object, Rule rule, CleanResult parentCleanResult) {
    super(object, rule, parentCleanResult);
    this.nameValueRule = (NameValueRule) rule;
    this.nameRule = nameValueRule.getNameRule();
    this.valueRule = nameValueRule.getCompositeValueRule();
  }

  @Override
  protected boolean compare(CleanResult cleanResult)
      throws ValidationException, RuleException, ParseException {
    boolean isCompositeMatch = false;
    Object object = cleanResult.getParsedObject();
    if (object instanceof AbstractMap.SimpleEntry<?, ?>) {
      @SuppressWarnings("unchecked")
      AbstractMap.SimpleEntry<String, Object> nameValuepair =
          (AbstractMap.SimpleEntry<String, Object>) object;
      if (nameValueRule.getNameRule() != null) {
        try {
          CleanResult nameMatchResult = Validator.validateObject(nameValuepair.getKey(), nameRule);
          isCompositeMatch = nameMatchResult.isMatched();
          if (!isCompositeMatch) {
            return false;
          }
        } catch (ValidationException e) {
          return false;
        }
      }
      if (valueRule != null) {
        // Without a name rule the value rule alone decides, so the match starts as true.
        if (nameRule == null) {
          isCompositeMatch = true;
        }
        try {
          CleanResult valueMatchResult = Validator.validateObject(nameValuepair.getValue(),
              valueRule);
          isCompositeMatch = isCompositeMatch && valueMatchResult.isMatched();
        } catch (ValidationException e) {
          // The key is added to the message only when the value rule is unnamed, since a named
          // rule already identifies the field.
          String message = e.getMessage();
          if (valueRule.getName() == null) {
            message = message + " for name =\"" + nameValuepair.getKey()
                + "\"";
          }
          Log.severeLog(LOGGER, "{0}  ", new Object[] {message});
          throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_VALIDATION, message,
              nameValuepair.getKey(), cleanResult).setCause(e);
        }
      }
    }
    return isCompositeMatch;
  }

}
