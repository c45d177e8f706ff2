/*
 * Parses a value into the numeric type the rule names and checks it against a value list, a set of
 * ranges, or a single value using the rule's operator. Failures raise ValidationExceptions that
 * name the value and, when present, the rule name. After validation the cleaned value is reset to
 * the original input rather than the parsed number.
 */
package com.zoho.waf.validator;

import com.zoho.waf.TYPE;
import com.zoho.waf.rule.NumericRule;
import com.zoho.waf.rule.OPERATOR;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.log.Log;

import java.util.List;
import java.util.logging.Logger;

/**
 * <code>NumericValidator</code> class validate the numeric value and do clean
 * if {NumericRule.name} is defined.
 *
 */
public class NumericValidator extends ValueValidator {

  private static final Logger LOGGER = Logger.getLogger(NumericValidator.class.getName());
  private NumericRule numericRule;

  public NumericValidator(Object object, Rule rule, CleanResult parentCleanResult) {
    super(object, rule, parentCleanResult);
    this.numericRule = (NumericRule) rule;
  }

  @Override
  protected Object parse(Object object) throws ValidationException {
    TYPE type = rule.getTypeObject();
    try {
      switch (type) {
        case INT:
          return (object instanceof Integer) ? object : Integer.parseInt(object.toString());

        case LONG:
          return (object instanceof Long) ? object : Long.parseLong(object.toString());

        case FLOAT:
          return (object instanceof Float) ? object : Float.parseFloat(object.toString());

        case DOUBLE:
          return (object instanceof Double) ? object : Double.parseDouble(object.toString());

        case SHORT:
          return (object instanceof Short) ? object : Short.parseShort(object.toString());

        default:
          break;
      }
    } catch (NumberFormatException ex) {
      Log.severeLog(LOGGER, "Number format exception while parsing the value {0} & Type : {1}",
          new Object[] {object, type});
      throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_PARSE,
          new Object[] {object, type},
          new CleanResult(object, rule)).setCause(ex);
    }
    return null;
  }

  @Override
  protected boolean compare(CleanResult cleanResult) throws ValidationException, RuleException {
    Object object = cleanResult.getParsedObject();
    OPERATOR operator = numericRule.getOperator();
    boolean match = false;
    List<String> valueList = numericRule.getValueList();
    // A value list takes precedence over a single value. With EQUALS the comparison is on strings,
    // so 7 matches "7" but not "07". With ranges, the listed (learned) values are accepted too.
    if (valueList != null && operator != OPERATOR.RANGE) { /* comma sepated values. */
      // A value list with no operator is compared by equality.
      if (operator == null) {
        operator = OPERATOR.EQUALS;
      }
      if (OPERATOR.EQUALS.equals(operator)) {
        if (valueList.contains(object.toString())) {
          return true;
        }
      } else {
        // For other operators the value passes if it compares true, as strings, against any listed
        // value.
        for (String value : valueList) {
          match = operator.compare(object.toString(), value);
          if (match) {
            return true;
          }
        }
      }
      // No listed value matched; the rule name is added to the message only when one is set,
      // otherwise an empty string is used.
      String rulename = rule.getName() != null ? "for name=\"" + rule.getName()
          + "\"" : "";

      Log.severeLog(LOGGER, " passed value =\"{0}\" {1} not a allowed/valid numeric value",
          new Object[] {object, rulename});
      throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_NOT_ALLOWED,
          new Object[] {object, rulename}, cleanResult);
    } else if ((operator != null) && (operator == OPERATOR.RANGE)) {
      if (valueList != null && valueList.contains(object.toString())) {
        return true;
      }
      // compare range list
      for (Range<?> range : numericRule.getRanges()) {
        if (operator.checkRange(object.toString(), range)) {
          return true;
        }
      }
      String rulename = rule.getName() != null ? "for name=\"" + rule.getName()
          + "\"" : "";
      Log.severeLog(LOGGER, " passed value =\"{0}\" {1}  out of range",
          new Object[] {object, rulename});
      throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_OUTOFRANGE,
          new Object[] {object, rulename}, cleanResult);
    } else if (numericRule.getValue() != null) {
      // A single value defaults to equality and is compared with the parsed object, not its string
      // form.
      if (operator == null) {
        operator = OPERATOR.EQUALS;
      }
      return operator.compare(object, numericRule.getValue());
    } else {
      // With no list, range or value configured, any number that parsed is accepted.
      return true;
    }
  }

  @Override
  protected void updateParsedObject(CleanResult cleanResult) {
    // The cleaned value is the original input, so "07" stays "07" rather than becoming 7.
    cleanResult.setParsedObject(cleanResult.getOriginalValue());
  }
}
