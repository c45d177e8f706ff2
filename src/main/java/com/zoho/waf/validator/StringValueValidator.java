/*
 * Checks a string against regexes from three sources after the inherited comparison: the rule's
 * own regex, named regex policies, and a list of patterns. The first pattern that the rule's
 * operator accepts ends the check with true. If some source is configured but nothing matches,
 * ERROR_INPUT_PATTERN_NOT_MATCHED is thrown; if no source is configured, the result is false.
 */
package com.zoho.waf.validator;

import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.rule.StringValueRule;
import com.zoho.waf.rule.policy.RegexpPolicy;

import java.util.logging.Logger;
import java.util.regex.Pattern;

public class StringValueValidator extends ValueValidator {

  private static final Logger LOGGER = Logger.getLogger(StringValueValidator.class.getName());
  StringValueRule stringValueRule;

  public StringValueValidator(Object object, Rule rule, CleanResult result) {
    super(object, rule, result);
    this.stringValueRule = (StringValueRule) rule;
  }

  @Override
  public boolean compare(CleanResult result)
      throws ValidationException, RuleException, ParseException {
    Object object = result.getParsedObject();
    boolean match = super.compare(result);
    if (match) {
      // matched with vertical reference
      return match;
    }

    String value = object.toString();

    if ((stringValueRule.getRegex() != null) || (stringValueRule.getRegexNameList() != null)
        || (stringValueRule.getRegexPatternList() != null)) {
      if ((stringValueRule.getRegex() != null) && compareRegex(stringValueRule.getRegex(), value)) {
        return true;
      }
      // Names that resolve to no regex policy are skipped rather than treated as failures.
      if (stringValueRule.getRegexNameList() != null) {
        for (String regexname : stringValueRule.getRegexNameList()) {
          RegexpPolicy regexPolicy = stringValueRule.getPatternRule(regexname);
          if (regexPolicy != null) {
            Pattern pattern = regexPolicy.getPattern();
            if (compareRegex(pattern, value)) {
              return true;
            }
          }
        }
      }
      if (stringValueRule.getRegexPatternList() != null) {
        for (Pattern pattern : stringValueRule.getRegexPatternList()) {
          if (compareRegex(pattern, value)) {
            return true;
          }
        }
      }
    } else {
      return false;
    }

    throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_PATTERN_NOT_MATCHED,
        new Object[] {value}, result);
  }

  /**
   * The rule's operator decides how a pattern is applied to the value.
   */
  private boolean compareRegex(Pattern regex, String value) {
    return stringValueRule.getOperator().compare(value, regex);
  }

  /* Builds a comma separated list of the configured patterns. */
  private String getPattern() {
    StringBuilder sb = new StringBuilder();
    // Every entry, the last included, is followed by ", ". Names with no policy are skipped, and
    // an empty string results when nothing is configured.
    if (stringValueRule.getRegex() != null) {
      sb.append(stringValueRule.getRegex().toString()).append(", ");
    }
    if (stringValueRule.getRegexNameList() != null) {
      for (String regexname : stringValueRule.getRegexNameList()) {
        RegexpPolicy regexPolicy = stringValueRule.getPatternRule(regexname);
        if (regexPolicy != null) {
          sb.append(regexPolicy.getPattern().toString()).append(", ");
        }
      }
    }
    if (stringValueRule.getRegexPatternList() != null) {
      for (Pattern regexPattern : stringValueRule.getRegexPatternList()) {
        if (regexPattern != null) {
          sb.append(regexPattern.toString()).append(", ");
        }
      }
    }
    return sb.toString();
  }
}
