/*
 * Validates JSON array input. parse turns a non-empty string into a JSONArray, and the constructor
 * takes element rules from a referenced JSONARRAY policy or from the rule itself. compare checks
 * the array size against a range and each element against a value rule, chosen by index when the
 * rules carry index ranges. In learning mode, size, index and element failures update the policy
 * or value rules instead of throwing. A policy with no element rules learns the whole array.
 */
package com.zoho.waf.validator;

import com.zoho.waf.rule.JSONArrayRule;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleErrorCode;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.rule.VoidValueType;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.log.Log;

import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONArrayValidator extends ValueValidator {

	private static final Logger LOGGER = Logger.getLogger(JSONArrayValidator.class.getName());
	private static final int DEFAULT_MAX_ARRAY_SIZE = 20;
	
	/**
	 * Used when neither this rule nor the policy gives a size range. A 25-element array falls
	 * outside it.
	 */
	private static final Range<?> DEFAULT_ARRAY_SIZE_RANGE = Range.createRange(0, DEFAULT_MAX_ARRAY_SIZE,null);
	/**
	 * This is the simple name "Integer", which tells Range.contains how to compare element
	 * indexes.
	 */
	private static final String INT_TYPE = Integer.class.getSimpleName();
	private JSONArrayRule arrayRule;
	/**
	 * jsonPolicyRule holds the element rules and the learning flag. arrayRule only overrides the
	 * size range.
	 */
	private JSONArrayRule jsonPolicyRule;
	public JSONArrayValidator(Object input, Rule rule, CleanResult result) throws RuleException {
		super(input, rule, result);
		this.arrayRule = (JSONArrayRule) rule;
		
		if (rule.getPolicyReference() != null) {
			Policy policy = rule.getPolicy().getPolicy(Policy.POLICY_TYPE.JSONARRAY, rule.getPolicyReference());
            if(policy == null){
                throw new RuleException(RuleErrorCode.ERROR_POLICY_NOT_FOUND, new Object[]{rule.getPolicyReference()}, result);
            }
			jsonPolicyRule = (JSONArrayRule) policy.getRule();
		}
		else 
		{
			jsonPolicyRule = arrayRule;
		}
		
	}

	@Override
	protected Object parse(Object input) throws ValidationException, ParseException {
		if(input instanceof JSONArray)
		{
			// An already parsed array is passed through. An empty string is returned unchanged
			// rather than parsed.
			return input;
		}
		String inputString = input.toString();
		if(inputString.length() > 0)
		{
			try
			{
				return new JSONArray(inputString);
			}
			catch(JSONException e)
			{
				Log.severeLog(LOGGER, "Exception while parsing the JSON array : {0}",inputString);
				throw new ParseException(ParserErrorCode.ERROR_INPUT_JSON_PARSE_EXCEPTION,new CleanResult(inputString,rule));
			}
		}
		return input;
	}
	
	@Override
	protected boolean isVoidValue(Object input,CleanResult validatorResult) throws ValidationException 
	{
		// The superclass void checks come first. After them, an empty array is void only if
		// EMPTY_ARRAY is an allowed void type, and otherwise it is an error naming the rule.
		if ( super.isVoidValue(input, validatorResult) ) 
		{
			return true;
		}
		if(input instanceof JSONArray)
		{
			JSONArray jsonArray = (JSONArray) input;
			if(jsonArray.length() == 0)
			{
				if(isVoidValueTypeAllowed(VoidValueType.JSON_VOID_VALUE_TYPE.EMPTY_ARRAY))
				{
					return true;
				}
				 throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_INVALID_VALUE_NOT_ALLOWED,new Object[]{VoidValueType.JSON_VOID_VALUE_TYPE.EMPTY_ARRAY,rule.getName()},validatorResult);
			}
		}
		return false;
	}
	
	@Override
	protected boolean compare(CleanResult cleanResult) throws ValidationException,RuleException,ParseException
	{
		Object input = cleanResult.getParsedObject();

		if(input instanceof JSONArray)
		{
			JSONArray array = (JSONArray) input;
			
			Rule valueRule = null;
			boolean isRangeAvailable = false;
			List<Rule> valueRuleList = jsonPolicyRule.getValueRulesList();
			
			if(!valueRuleList.isEmpty())
			{
				if(isVoidValue(array, cleanResult))
				{
					return true;
				}
				// A single rule without an index covers every element. A single indexed rule, or
				// several rules, means each position must fall inside some rule's index range. For
				// example, with rules indexed 0 and 1-5, element 6 finds no rule.
				if(valueRuleList.size() == 1)
				{
					valueRule = valueRuleList.get(0);
					if(valueRule.getIndex() != null)
					{
						isRangeAvailable = true;
					}
				}
				else
				{
					isRangeAvailable = true;
				}
			}
			else 
			{
				// Without element rules, a non-learning policy is a rule error. A learning policy
				// takes a non-empty array whole as a value and recreates itself, and an empty
				// array returns false.
				if(!jsonPolicyRule.isLearningModeEnabled())
				{
					Log.severeLog(LOGGER, "JSON Array Rule Not Found in Template : {0}", jsonPolicyRule.getName());
					throw new RuleException(RuleErrorCode.ERROR_RULE_JSON_ARRAY_RULE_NOT_FOUND,cleanResult);
				}
				else
				{
					if(array.length() > 0)
					{
						Log.severeLog(LOGGER, "WAFLEARN : JSON Policy Rule : {0} updated", arrayRule.getPolicyReference());
						jsonPolicyRule.addValue(input.toString());
						jsonPolicyRule.create();
						return true;
					}
					return false;
				}
			}
			
			// Size range precedence: this rule, then the policy, then the 0-20 default. For
			// example, a 3-element array with neither range set is checked against the default and
			// passes.
			Range<?> arraySizeRange = arrayRule.getArraySizeRange() != null ? arrayRule.getArraySizeRange() : jsonPolicyRule.getArraySizeRange();
			if(arraySizeRange == null)
			{
				arraySizeRange = DEFAULT_ARRAY_SIZE_RANGE;
			}
			
			if(!arraySizeRange.contains(array.length()))
			{
				// Outside learning this throws. In learning mode the policy's size range is
				// widened to this length and the elements are still checked.
				handleCleanResult(array,jsonPolicyRule.isLearningModeEnabled(), ValidatorErrorCode.ERROR_INPUT_JSON_ARRAYSIZE_OUTOFRANGE, 0, valueRule, null);
			}
			
			boolean relearn = false;
			for (int i = 0; i < array.length(); i++) 
			{

				if(isRangeAvailable)
				{
					boolean isRangeMatch = false;
					// The first rule whose index range holds i wins, so overlapping ranges resolve
					// in list order.
					for(Rule itrRule : valueRuleList)
					{
						if(itrRule.getIndex().contains(i,INT_TYPE))
						{
							valueRule = itrRule;
							isRangeMatch = true;
							break;
						}
					}
					if(!isRangeMatch)
					{
						handleCleanResult(array,jsonPolicyRule.isLearningModeEnabled() ,ValidatorErrorCode.ERROR_INPUT_JSON_INDEX_RULE_NOT_FOUND, i, valueRule, null);
						// Learning has taken in the whole array, and no rule covers this position to
						// check the element against.
						continue;
					}

				}
				try 
				{
					// A result that is not clean is treated like a thrown failure for this
					// element.
					CleanResult result = validateObject(array.get(i), valueRule);
					if (!result.isClean()) 
					{
						throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_JSON_VALIDATION, result);
					}
				} 
				catch (ValidationException e) 
				{
					handleCleanResult(array, jsonPolicyRule.isLearningModeEnabled(), null, i, valueRule, e);
				}
				catch(Exception e)
				{
					if(!jsonPolicyRule.isLearningModeEnabled())
					{
						throw e;
					}
					relearn = true;
					break;
				}
			}
			if(relearn)
			{
				jsonPolicyRule.update(array);
			}
			// Reaching here means every element passed or was learned, since failures outside
			// learning throw.
			return true;
		}
		return false;
	}
	
	/**
	 * The cases are chosen by argument: a non-null exception is an element failure and the error
	 * code is ignored. Otherwise the code selects the size-range or missing-index case.
	 */
	private void handleCleanResult(JSONArray array,boolean learningModeEnabled,ValidatorErrorCode errorcode,int index,Rule valueRule,ValidationException e) 
			throws ValidationException
	{
		if( e != null)
		{
			if(!learningModeEnabled)
			{
				// The failing index goes into the exception as a string, so the caller can tell
				// which element failed.
				throw new ArrayValidationException(ValidatorErrorCode.ERROR_INPUT_JSON_VALIDATION,String.valueOf(index), new CleanResult(null,jsonPolicyRule)).setCause(e);
			}
			valueRule.update(array.get(index));
		}
		else
		{
			if(ValidatorErrorCode.ERROR_INPUT_JSON_ARRAYSIZE_OUTOFRANGE == errorcode)
			{
				if(!learningModeEnabled)
				{
					// The error result names whichever rule supplied the size range, this rule
					// when it set one, otherwise the policy.
					throw new ArrayValidationException(errorcode, new Object[]{array.length()},new CleanResult(null, arrayRule.getArraySizeRange()!= null ? arrayRule : jsonPolicyRule));
				}
				jsonPolicyRule.updateArraySizeRange(array.length());
			}
			if(ValidatorErrorCode.ERROR_INPUT_JSON_INDEX_RULE_NOT_FOUND == errorcode)
			{
				if(!learningModeEnabled)
				{
					throw new ArrayValidationException(errorcode,new Object[]{index},String.valueOf(index),new CleanResult(null, jsonPolicyRule));
				}
				Log.severeLog(LOGGER, "WAFLEARN : errorcode : {0} : updating the value {1} for policy {2} ",new Object[]{errorcode,array,jsonPolicyRule.getName()});
				// The whole array is learned into the policy, not just the element without a
				// covering rule.
				jsonPolicyRule.update(array);
			}
		}
	}
}
