/*
 * Drives validation of one request value against a Rule: validateObject picks a type-specific
 * subclass, and validate runs preValidation and then checks a String[] element by element or any
 * other value once. Each value passes through the same pipeline of void check, optional trim and
 * split, parse, compare, updateParsedObject and validateCharacteristics, and the outcome is
 * written into the shared CleanResult. Subclasses override these protected hooks, while the base
 * versions pass values through and never match. handleCleanResult then either rejects an unclean
 * result or, in learning mode, feeds the observed value back into the matched rule.
 */
package com.zoho.waf.validator;

import com.zoho.waf.TYPE;
import com.zoho.waf.rule.COMPONENT;
import com.zoho.waf.rule.NameValueRule;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.util.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Validator {

	private static final Logger LOGGER = Logger.getLogger(Validator.class.getName());
	
	/**
	 * Subclasses may replace this during preValidation, so the later steps of validate read the
	 * replaced value.
	 */
	protected Object 		originalInput;
	protected Rule rule;
	
	public Validator(Object input,Rule rule,CleanResult result) {
		this.originalInput=input;
		this.rule=rule;
	}
	
	/**
	 * In learning mode the rule's limit is raised to the observed size instead of failing;
	 * otherwise the mismatch becomes ERROR_INPUT_LIMIT_MAX with limit and size as message
	 * arguments.
	 */
	protected void handleLimit(int limit,int size,NameValueRule dRule) throws ValidationException {
		LOGGER.log(Level.SEVERE,"limit criteria limit=\"{0}\" not matched with inputlimit = \"{1}\"",new Object[] {limit,size});
		if(dRule.isLearningModeEnabled()) {
			dRule.setLimit(size);
		}
    	else {
    		throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_LIMIT_MAX,new Object[] {limit,size},new CleanResult(null, dRule));
    	}
	}
	
	public void validate(CleanResult cleanResult) throws ValidationException,RuleException,ParseException {
		// Runs before the null check, so a missing value has already been marked matched or
		// rejected for a nonzero minimum occurrence when the method returns below.
		preValidation(cleanResult);
		
		if (originalInput == null) {
			return ;
		}
		if(originalInput != null) {
			if (originalInput instanceof String[])  {
				String[] inputArray = (String[]) originalInput;
				
				//multiple case
				List<Object> parsedObject = new ArrayList<>();
				List<String> modifiedInput = new ArrayList<>();
				for (String inputStr : inputArray) {
					// Each element gets its own CleanResult, so one element's parsed value cannot
					// overwrite another's.
					CleanResult innerCleanResult= new CleanResult(inputStr,rule);
					// The first failing element clears the overall result and stops, so one bad
					// element rejects the whole array.
					if(!parseAndvalidate(innerCleanResult,inputStr)) {
						cleanResult.setValidatedResult(null,false);
						return;
					}
					parsedObject.add(innerCleanResult.getParsedObject());
					modifiedInput.add(innerCleanResult.getParsedObject().toString());
				}
				cleanResult.setValidatedResult(parsedObject.toArray(), true);
				// Once every element passes, the original input is swapped for the parsed values
				// as strings, such as their trimmed forms when pre-trim is on.
				cleanResult.updateOriginalInput(modifiedInput.toArray(new String[0]));
			} else {
				parseAndvalidate(cleanResult,originalInput);
			}
		}
	}
	
	/**
	 * Returns true when the value is void or clean; on a mismatch it nulls the parsed object and
	 * returns false, and exceptions from the hooks propagate.
	 */
	private boolean parseAndvalidate(CleanResult cleanResult, Object inputObj) throws ValidationException,RuleException,ParseException {
		
		String input = inputObj.toString();
		// A void value, as a subclass defines it, is accepted unchanged and skips trim, parse and
		// compare.
		if (isVoidValue(input,cleanResult)) {
			cleanResult.setValidatedResult(inputObj, true);
			return true;
		}
		else {
			//preTrim
			if(rule.getPreTrim()) {
				// inputObj is replaced too, so the parse in the non-split branch sees the trimmed
				// string.
				input=input.trim();
				inputObj = input;
			}
			//preSpilt
			if (rule.getPreSpilt() != null && TYPE.isPrimitiveType(rule.getTypeObject()) && input.indexOf(rule.getPreSpilt())!=-1) {
				String[] processedArr= input.split(rule.getPreSpilt());
				List<String> processedVal = new ArrayList<String>();
				for (String pval : processedArr) {
					if(rule.getPreTrim()) {
						pval=pval.trim();
					}
					CleanResult innerCleanResult = new CleanResult(pval, rule);
					//parse
					Object object=parse(pval);
		            if(object == null) {
		            	object = pval;
		            }
		            innerCleanResult.setParsedObject(object);
		            
		           //compare
		            innerCleanResult.setMatch(compare(innerCleanResult));
		            if(innerCleanResult.isClean()){
		            	//updateParsedObject
		            	updateParsedObject(innerCleanResult);
		            	//validateCharacteristics
		            	validateCharacteristics(innerCleanResult.getParsedObject(), innerCleanResult);
		            	//nextValue
		            	processedVal.add(innerCleanResult.getParsedObject().toString());
		            }
		            else {
		            	// One failing piece rejects the whole value.
		            	cleanResult.setParsedObject(null);
		            	return false;
		            }
				}
				
				// Pieces are rejoined with the separator and the last appended character is cut,
				// e.g. " 1 , 2" with separator "," and pre-trim yields pieces "1" and "2" and
				// parsed object "1,2". If split produced no pieces, the method falls through and
				// returns false.
				if(processedVal.size()>0) {
					StringBuilder sb = new StringBuilder();
					for (String pval : processedVal) {
						sb.append(pval).append(rule.getPreSpilt());
					}
					cleanResult.setParsedObject(sb.substring(0, sb.length()-1));
					cleanResult.setMatch(true);
					return true;
				}
			} 
			else {
				//parse
				Object object = parse(inputObj);
				if(object == null) {
					object = inputObj;
				}
				cleanResult.setParsedObject(object);
				
				//compare
				cleanResult.setMatch(compare(cleanResult));
				
				if(cleanResult.isClean()) {
					//updateParsedObject
					updateParsedObject(cleanResult);
					//validateCharacteristics
					validateCharacteristics(cleanResult.getParsedObject(), cleanResult);
					return true;
				}
				cleanResult.setParsedObject(null);
			}
		}
		return false;
	}
	
	/**
	 * Hook for adjusting the parsed object after a successful compare; the base does nothing.
	 */
	protected void updateParsedObject(CleanResult cleanResult) {
		//do nothing
		return ;
	}

	/**
	 * The base parse is identity; callers treat a null result as keeping the raw value.
	 */
	protected Object parse(Object inputStr) throws ValidationException, ParseException {
		return inputStr;
	}

	/**
	 * The base check covers only a missing value: it is allowed when the minimum occurrence is 0,
	 * otherwise ERROR_INPUT_OCCURRENCE_MIN is thrown with an observed occurrence of 0.
	 */
	protected void preValidation(CleanResult cleanResult) throws ValidationException {
		 
		if(originalInput == null) {
			if(rule.getMinOccurrence()==0) {
				cleanResult.setMatch(true);
				return ;
			} else {
				throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_OCCURRENCE_MIN,new Object[] {rule.getName(),rule.getMinOccurrence(),0},cleanResult);
			}
		}
	}

	/**
	 * The base never matches, so every non-void value fails unless a subclass overrides this.
	 */
	protected boolean compare(CleanResult cleanResult) throws ValidationException,RuleException, ParseException {
		return false;
	}

	protected void validateCharacteristics(Object object,CleanResult validatorResult) throws ValidationException {
		return;
	}
	
	/**
	 * The base treats no value as void.
	 */
	protected boolean isVoidValue(Object input,CleanResult result) throws ValidationException {
		return false;
	}
	
	/**
	 * Maps the rule's type to a validator, runs it and returns the filled CleanResult. CSSPROPERTY
	 * shares StringValueValidator with STRING, and the five numeric types share NumericValidator;
	 * any other type is logged and ERROR_VALIDATOR_NOT_FOUND is thrown.
	 */
	public static CleanResult validateObject(Object input,Rule rule) throws ValidationException,RuleException,ParseException {
		TYPE type = rule.getTypeObject();
		Validator validator =null;
		
		CleanResult result = new CleanResult(input, rule);
		switch (type) {
		case CSSPROPERTY:
		case STRING:
			validator = new StringValueValidator(input,rule,result);
			break;
		case REGEX:
			validator = new RegexValueValidator(input,rule,result);
			break;
		case IP:
			validator=new IPValidator(input,rule,result);
			break;
		case JSONOBJECT:
			validator = new JSONObjectValidator(input,rule,result);
			break;
		case JSONARRAY:
			validator = new JSONArrayValidator(input,rule,result);
			break;
		case INT:
		case LONG:
		case DOUBLE:
		case FLOAT:
		case SHORT:
			validator = new NumericValidator(input,rule,result);
			break;
		case BOOLEAN:
			validator = new BooleanValidator(input,rule,result);
			break;
		case CSS:
			validator = new CSSValueValidator(input,rule,result);
			break;
		case HTML:
			validator = new HTMLValueValidator(input,rule,result);
			break;
		case FILE:
			validator = new FileValidator(input,rule,result);
			break;
		default:
			break;
		}
		
		if(validator != null) {
			validator.validate(result);
			return result;
		}
		
		Log.severeLog(LOGGER,"Validator for the type : {0} is not found", type);
		throw new ValidationException(ValidatorErrorCode.ERROR_VALIDATOR_NOT_FOUND,result);
	}
	
	/**
	 * Acts only on an unclean result with a non-null original value. Without learning mode it logs
	 * and throws errorcode with the value, rule name and component; in learning mode each array
	 * element, or the single value, is passed to the matched rule's update.
	 */
	protected void handleCleanResult(CleanResult result, boolean learningMode, COMPONENT compName,ValidatorErrorCode errorcode) throws ValidationException {
		if(!result.isClean() && result.getOriginalValue() != null) {
			if(!learningMode) {
				Log.severeLog(LOGGER,"The value : {0} is not matched with  rule : {1} in the component : {2}  ",new Object[] {convertToString(result.getOriginalValue()),result.getMatchedRule().toJSON(),compName});
				throw new ValidationException(errorcode,new Object[] {convertToString(result.getOriginalValue()),result.getMatchedRule().getName(),compName},result);
			} else {
				Object originalValue = result.getOriginalValue();
				if(originalValue != null) {
					if(originalValue instanceof String[] ) {
						String[] originalArr = (String[]) originalValue;
						for (String value : originalArr) {
							// Empty elements are not passed to update.
							if(value.length()>0) {
								Log.severeLog(LOGGER,"WAFLEARN : Updated the value {0} for Component {1} , RuleName -  {2} ",new Object[] {value,compName.name(),result.getMatchedRule().getName()});
								result.getMatchedRule().update(value);
							}
						}
					} else {
						Log.severeLog(LOGGER,"WAFLEARN : Updated the value {0} for Component {1} , RuleName -  {2} ",new Object[] {convertToString(originalValue),compName.name(),result.getMatchedRule().getName()});
						result.getMatchedRule().update(originalValue);
					}
				}
			}
		}
	}

	/**
	 * Joins array elements with commas, so {"a","b"} becomes "a,b"; any other value uses toString.
	 */
	public String convertToString(Object originalValue) {
		if(originalValue instanceof String[] ) {
			StringBuilder sb = new StringBuilder();
			String originalArr[]=(String[])originalValue;
			for (String value : originalArr) {
				sb.append(value).append(",");
			}
			return sb.substring(0,sb.length()-1);
		}
		return originalValue.toString();
	}
}
