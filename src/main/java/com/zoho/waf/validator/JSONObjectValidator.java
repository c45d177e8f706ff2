/*
 * Validates a JSON object value against a JSON-object rule and writes each accepted key's parsed
 * value back into the object. The rule used is either the validator's own rule or one looked up
 * from a referenced policy, optionally chosen per input by a primary-key value. parse turns a
 * non-empty string into a JSONObject. compare then resolves the rule, handles void values,
 * validates each fixed key, then each remaining key against the dynamic name rules, and finally
 * learns or rejects every key no rule accepted. A set of accepted keys is filled by those steps in
 * that order, and learning mode lets failing values and unknown keys through by updating or
 * creating rules.
 */
package com.zoho.waf.validator;

import com.zoho.waf.rule.COMPONENT;
import com.zoho.waf.rule.JSONObjectRule;
import com.zoho.waf.rule.NameValueRule;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleErrorCode;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.rule.VoidValueType;
import com.zoho.waf.rule.policy.JSONObjectPolicy;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.util.log.Log;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>JSONObjectValidator</code> class validate the JSONObject and Clean it if the
 * rule.name is defined.
 *
 */
public class JSONObjectValidator extends ValueValidator {

  private static final Logger LOGGER = Logger.getLogger(JSONObjectValidator.class.getName());

  private JSONObjectRule jsonObjectRule;
  /**
   * Rule that compare validates against. compare overwrites it with getJSONPolicyRule's choice on
   * every call, so the next call on this instance starts from that choice.
   */
  private JSONObjectRule jsonPolicyRule;
  /**
   * Maps primary-key values to their rules; stays null unless the referenced policy declares a
   * primary key.
   */
  private Map<String, JSONObjectRule> jsonPolicyRuleByPrimaryKey = null;
  /**
   * Stays null when the rule has no policy reference.
   */
  private JSONObjectPolicy jsonPolicy;

  public JSONObjectValidator(Object object, Rule rule, CleanResult parentCleanResult)
      throws RuleException {
    super(object, rule, parentCleanResult);
    this.jsonObjectRule = (JSONObjectRule) rule;
    // With a policy reference, the referenced JSONOBJECT policy must exist or construction fails
    // with ERROR_POLICY_NOT_FOUND. Without one, the rule itself serves as the policy rule.
    if (rule.getPolicyReference() != null) {
      jsonPolicy = (JSONObjectPolicy) rule.getPolicy().getPolicy(Policy.POLICY_TYPE.JSONOBJECT,
          rule.getPolicyReference());
      if (jsonPolicy == null) {
        throw new RuleException(RuleErrorCode.ERROR_POLICY_NOT_FOUND,
            new Object[] {rule.getPolicyReference()},
            parentCleanResult);
      }
      if (jsonPolicy.getPrimaryKey() != null) {
        jsonPolicyRuleByPrimaryKey = jsonPolicy.getRulesByPrimaryKey();
      }
      jsonPolicyRule = (JSONObjectRule) jsonPolicy.getRule();
    } else {
      jsonPolicyRule = jsonObjectRule;
    }
  }

  /**
   * This method performs parse if the string to {@link JSONObject}.
   */
  @Override
  protected Object parse(Object object) throws ValidationException, ParseException {
    // A value that is already a JSONObject is used as is.
    if (object instanceof JSONObject) {
      return object;
    }
    String jsonStr = object.toString();
    // Only non-empty text is parsed. Malformed text is logged and raised as a ParseException that
    // carries the raw string.
    if (jsonStr.length() > 0) {
      try {
        return new JSONObject(jsonStr);
      } catch (JSONException e) {
        Log.severeLog(LOGGER, "Exception while parsing the JSON object : {0}", jsonStr);
        throw new ParseException(ParserErrorCode.ERROR_INPUT_JSON_PARSE_EXCEPTION,
            new CleanResult(jsonStr, rule));
      }
    }
    // Handle empty & invalid values.
    return object;
  }

  /**
   * Verifies the fetched JSONobject and return true if it is a void value or an
   * allowed empty object.
   */
  @Override
  protected boolean isVoidValue(Object object, CleanResult result) throws ValidationException {
    // The inherited void check runs first. After it, an empty object ({}) counts as void only when
    // the EMPTY_OBJECT void type is allowed; otherwise it throws rather than returning false.
    if (super.isVoidValue(object, result)) {
      return true;
    }
    if (object instanceof JSONObject) {
      JSONObject jsonObject = (JSONObject) object;
      if (jsonObject.length() == 0) {
        if (this.isVoidValueTypeAllowed(VoidValueType.JSON_VOID_VALUE_TYPE.EMPTY_OBJECT)) {
          return true;
        } else {
          throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_INVALID_VALUE_NOT_ALLOWED,
              new Object[] {VoidValueType.JSON_VOID_VALUE_TYPE.EMPTY_OBJECT,
                  rule.getName()},
              result);
        }
      }
    }
    return false;
  }

  /**
   * Compare the fetched JSON object with JSON rule from policy.
   */
  @Override
  protected boolean compare(CleanResult cleanResult)
      throws ValidationException, RuleException, ParseException {
    // Parsed values that are not JSONObjects are not handled here and give false.
    Object object = cleanResult.getParsedObject();
    if (object instanceof JSONObject) {
      JSONObject jsonObject = (JSONObject) object;
      jsonPolicyRule = getJSONPolicyRule(jsonObject, cleanResult);
      Map<String, NameValueRule> keyRules = jsonPolicyRule.getValueRulesMap();
      List<NameValueRule> dynamicKeyRules = jsonPolicyRule.getDynamicRulesList();
      // A rule with no fixed keys and no dynamic rules accepts nothing, so it is an error unless
      // the rule is in learning mode.
      if (keyRules.isEmpty() && dynamicKeyRules.isEmpty()
          && !jsonPolicyRule.isLearningModeEnabled()) {
        Log.severeLog(LOGGER, "JSON Object Rule Not Found in Template : {0}",
            jsonPolicyRule.getName());
        throw new RuleException(RuleErrorCode.ERROR_RULE_JSON_OBJECT_RULE_NOT_FOUND, cleanResult);
      }

      // The void check comes after rule resolution, so a missing rule is reported even for an
      // empty object.
      if (isVoidValue(jsonObject, cleanResult)) {
        return true;
      }

      // Collects every key that some rule accepted; the extra-key check below rejects or learns
      // the rest.
      Set<String> rulekeys = new HashSet<>();

      // Every fixed key is validated, including keys absent from the input, for which opt yields
      // null and the key is not marked as accepted.
      for (Map.Entry<String, NameValueRule> ruleEntry : keyRules.entrySet()) {
        String name = ruleEntry.getKey();
        validateWithNameValueRule(jsonObject, name, ruleEntry.getValue(), rulekeys,
            jsonObject.opt(name), jsonPolicyRule, ruleEntry.getValue().isLearningModeEnabled());
      }
      // Dynamic rule that has no name rule; it is remembered so that its learning flag can later
      // allow unknown keys to be learned.
      NameValueRule defaultLearningRule = null;
      if (dynamicKeyRules != null) {
        for (NameValueRule dRule : dynamicKeyRules) {
          int limit = dRule.getLimit();
          int count = 0;
          // Keys already accepted, including those taken by an earlier dynamic rule, are skipped.
          // Keys whose name fails the name rule are skipped via continue.
          for (String name : jsonObject.keySet()) {
            if (!rulekeys.contains(name)) {
              CleanResult nameResult = null;
              try {
                if (dRule.getNameRule() != null) {
                  nameResult = Validator.validateObject(name, dRule.getNameRule());
                } else {
                  /* it is default rule for learning mode */
                  defaultLearningRule = dRule;/* for name rule not present. */
                }
              } catch (ValidationException ex) {
                /* do not add it to map */
                continue;
              }
              if ((nameResult != null) && nameResult.isClean()) {
                validateWithNameValueRule(jsonObject, name, dRule, rulekeys, jsonObject.opt(name),
                    jsonPolicyRule, dRule.isLearningModeEnabled());
                // Counts the keys this dynamic rule matched. For example, with limit 2 the third
                // matching key gives count 3 and calls handleLimit(2, 3, dRule).
                count++;
                if (count > limit) {
                   handleLimit(limit, count, dRule);
                }
              }
            }
          }
        }
      }

      // Any key still unaccepted is learned into the policy rule when the rule or the default
      // dynamic rule is in learning mode. Otherwise the first such key raises
      // ERROR_INPUT_JSON_EXTRAKEY_NOT_ALLOWED.
      Iterator<String> keyIterator = jsonObject.keySet().iterator();
      while (keyIterator.hasNext()) {
        String extrakey = keyIterator.next();
        if (!rulekeys.contains(extrakey)) {
          if (jsonPolicyRule.isLearningModeEnabled()
              || (defaultLearningRule != null && defaultLearningRule.isLearningModeEnabled())) {
            jsonPolicyRule.updateKeyRule(extrakey, jsonObject.get(extrakey));
          } else {
            Log.severeLog(LOGGER, "JSON Extrakey \"{0}\" not allowed", extrakey);
            throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_JSON_EXTRAKEY_NOT_ALLOWED,
                new Object[] {extrakey}, extrakey, new CleanResult(null, jsonPolicyRule));
          }
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Picks the rule for one input. With a primary-key map, the input's primary-key field is read as
   * a string and matched by equals against the map's keys. For example, key "type" and input
   * {"type":"card"} select the rule stored under "card". If the field is present but has no rule,
   * the policy must be in learning mode, and a rule is learned from the input. If the field is
   * absent, the current policy rule is used, or one is learned when it is null.
   */
  private JSONObjectRule getJSONPolicyRule(JSONObject object, CleanResult cleanResult)
      throws RuleException {
    /** If primary-key exist then check rule exist ot not for the value */
    if (jsonPolicyRuleByPrimaryKey != null) {
      boolean isPrimaryKeyExistInInput = false;
      String primaryKeyInputValue = null;
      if (object.has(jsonPolicy.getPrimaryKey().getKey())) {
        String value = object.optString(jsonPolicy.getPrimaryKey().getKey());
        isPrimaryKeyExistInInput = true;
        primaryKeyInputValue = value;
        for (Map.Entry<String, JSONObjectRule> primaryKeyRule : jsonPolicyRuleByPrimaryKey
            .entrySet()) {
          if (primaryKeyRule.getKey().equals(value)) {
            return primaryKeyRule.getValue();
          }
        }
      }
      if (isPrimaryKeyExistInInput) {
        if (!jsonPolicy.isLearningModeEnabled()) {
          Log.severeLog(LOGGER,
              "JSON Object Rule Not Found in Template : {0} for primarykey - {1} : {2}",
              new Object[] {jsonPolicy.getName(), jsonPolicy.getPrimaryKey().getKey(),
                  primaryKeyInputValue});
          throw new RuleException(RuleErrorCode.ERROR_RULE_JSON_OBJECT_RULE_NOT_FOUND, cleanResult);
        }
        return createJSONObjectRule(object);
      }
    }
    if (jsonPolicyRule == null) {
      if (!jsonPolicy.isLearningModeEnabled()) {
        Log.severeLog(LOGGER, "JSON Object Rule Not Found in Template : {0} ",
            new Object[] {rule.getName()});
        throw new RuleException(RuleErrorCode.ERROR_RULE_JSON_OBJECT_RULE_NOT_FOUND, cleanResult);
      }
      return createJSONObjectRule(object);
    }
    return jsonPolicyRule;
  }

  /**
   * Builds a rule from the sample object, registers it in the policy through update, and returns
   * it for the current comparison.
   */
  private JSONObjectRule createJSONObjectRule(JSONObject object) {
    JSONObjectRule learnedRule = new JSONObjectRule(jsonPolicy, object);
    learnedRule.create();
    jsonPolicy.update(learnedRule);
    return learnedRule;
  }

  /**
   * <code>validateWithNameValueRule</code> decide the cleanness of the
   * JSONObject. It also handles the LearningMode.
   * 
   * @param object JSON object
   * @param name key to be validate
   * @param nameValueRule namevalueRule
   * @param validatedRuleKeys set of the keys which were matched to any rules.
   * @param data value for particular key.
   * @param policyRule JSONpolicy rule.
   * @param learningMode enanle of disable learing mode for NameValue rule
   *
   * @throws ValidationException it throw, when the value does not match and
   *           learning mode is disabled.
   */
  private void validateWithNameValueRule(JSONObject object, String name,
      NameValueRule nameValueRule, Set<String> validatedRuleKeys, Object data,
      JSONObjectRule policyRule, boolean learningMode)
      throws ValidationException {
    Rule valueRule = nameValueRule.getCompositeValueRule();
    // Pre-seeded result so that handleCleanResult still gets one when validateObject throws in
    // learning mode.
    CleanResult innerResult = new CleanResult(data, valueRule);
    try {
      innerResult = Validator.validateObject(data, valueRule);
      // Only a clean, non-null value marks the key as accepted. A string input is written back as
      // the string form of its parsed value, and other inputs as the parsed object.
      if (innerResult.isClean() && data != null) {
        validatedRuleKeys.add(name);
        if ("String".equals(data.getClass().getSimpleName())) {
          object.put(name, innerResult.getParsedObject().toString());
        } else {
          object.put(name, innerResult.getParsedObject());
        }
      }
    } catch (ValidationException | ParseException | RuleException ex) {
      // In learning mode validation errors are swallowed; otherwise they are rethrown as
      // ERROR_INPUT_JSON_KEY_NOT_ALLOWED naming the key, with the original as cause.
      if (!learningMode) {
        String message =
            ex.getMessage() + " for name =\"" + name + "\"";
        Log.severeLog(LOGGER, "{0}  ", new Object[] {message});
        throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_JSON_KEY_NOT_ALLOWED,
            new Object[] {name}, name, new CleanResult(null, nameValueRule)).setCause(ex);
      }
    }
    handleCleanResult(innerResult, learningMode, COMPONENT.jsonobject,
          ValidatorErrorCode.ERROR_INPUT_JSON_KEY_NOT_ALLOWED);
    // In learning mode a non-clean value keeps its original form in the object and is counted as
    // accepted, so the extra-key check does not reject it.
    if ((innerResult.getOriginalValue() != null)
        && !innerResult.isClean() && learningMode && data != null) {
      object.put(name, innerResult.getOriginalValue());
      validatedRuleKeys.add(name);
    }
  }
}
