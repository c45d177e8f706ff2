package com.zoho.waf.validator;

import com.zoho.waf.rule.Rule;

import java.util.ArrayList;
import java.util.List;

/**
 * It is the data structure for holding the valid and processed values of
 * Validation and Fix/Learning operations See also {@link Validator}
 *
 */
public class CleanResult {

    private Object originalValue, parsedObject;
    private Rule rule;
    /**
     * Null until set. isMatched() unboxes it, so call it only after setMatch, update or
     * setException.
     */
    private Boolean match; // During validation the data must be dirty(false) or clean(true)
    private Exception exception;

    /**
     * Both lists are created lazily and stay null until their first child arrives.
     */
    private List<CleanResult> validResultChildren = null, errorResultChildren = null;

    /**
     * Creates a result for the original input; the parsedObject is set later
     *
     * @param originalValue original input
     * @param rule          the matched Rule of this CleanResult
     */
    public CleanResult(Object originalValue, Rule rule) {
    	
        this.originalValue = originalValue;
        this.rule = rule;
    }
    
    /**
     * In this constructor the parsedObject is manually set.
     *
     * @param inputStr text
     * @param parsedObject its type depends on the rule's input type
     * @param rule         the matched Rule of this CleanResult
     */
    public CleanResult(String inputStr, Object parsedObject, Rule rule) {
    	
        this.originalValue = inputStr;
        this.parsedObject = parsedObject;
        this.rule = rule;
    }

    /**
     * Returns the original text of this result
     *
     * @return the original text
     */
    public Object getOriginalValue() {
    	
        return this.originalValue;
    }

    /**
     * Returns the input's matched rule
     *
     * @return return the matched rule
     */
    public Rule getMatchedRule() {
    	
        return this.rule;
    }

    /**
     * Returns the parsed text. parsedObject depends on the Rule
     *
     * @return the parsed object; its type depends on the rule
     */
    public Object getParsedObject() {
    	
        return this.parsedObject;
    }

    /**
     * Sets the parsed object of the input
     *
     * @param parsedObject
     */
    public void setParsedObject(Object parsedObject) {
    	
        this.parsedObject = parsedObject;
    }


    /**
     * If validation or process fails then, exception message will be available
     *
     * @return exception
     */
    public Exception getException() {
    	
        return this.exception;
    }
    
    
    /**
     * Sets the exception and marks the result as unmatched with no parsed object
     *
     * @param exception
     */
    public void setException(Exception exception) {
    	
        // A failed result never keeps a parsed object or a match.
        setParsedObject(null);
        setMatch(false);
        this.exception = exception;
    }


    /**
     * Returns whether the input matched
     *
     * @return if match true else false
     */
    public boolean isMatched() {
    	
        return this.match;
    }
    
    
    /**
     * set the input matched or not after validation
     *
     * @param match true/false
     */
    public void setMatch(Boolean match) {
    	
        this.match = match;
    }
    
    
    /**
     * update the parsedObject
     * @param validatedObject
     * @param match
     */
    public void update(Object validatedObject,boolean match) {
    	
    	this.parsedObject = validatedObject;
    	this.match = match;
    }
  

    /**
     * Add all the child clean result
     *
     * @param cleanResult cleanResult
     */
    public void addChild(CleanResult cleanResult) {
    	
        // A child is filed by whether it has an exception at the time it is added. Setting an
        // exception on it later does not move it.
        if (cleanResult.getException() != null) {
            if (this.errorResultChildren == null) {
                this.errorResultChildren = new ArrayList<>();
            }
            this.errorResultChildren.add(cleanResult);
        } else {
            if (this.validResultChildren == null) {
                this.validResultChildren = new ArrayList<>();
            }
            this.validResultChildren.add(cleanResult);
        }
    }

    /**
     * Returns all the invalid and valid children
     *
     * @return the CleanResult children
     */
    public List<CleanResult> getChildren() {
    	
        // Error children come first. A new list is built only when both kinds exist. Otherwise the
        // internal list itself is returned, so changes to it show here. With no children the
        // result is null.
        if ((this.errorResultChildren != null) && (this.validResultChildren != null)) {
            List<CleanResult> result = new ArrayList<>();
            result.addAll(this.errorResultChildren);
            result.addAll(this.validResultChildren);
            return result;
        }
        if (this.errorResultChildren != null) {
            return this.errorResultChildren;
        }
        if (this.validResultChildren != null) {
            return this.validResultChildren;
        }
        return null;
    }
    

    /**
     * Returns the valid CleanResult children
     *
     * @return the CleanResult children
     */
    public List<CleanResult> getValidResultChildren() {
    	
        return this.validResultChildren;
    }

    /**
     * Returns the invalid CleanResult children
     *
     * @return the CleanResult children
     */
    public List<CleanResult> getErrorResultChildren() {
    	
        return this.errorResultChildren;
    }

    /**
     * if data is clean or not.
     *    
     * @return " true - if data is clean,  false if data is dirt"
     */
    public boolean isClean() {
    	
        // Safe before any match is set. It requires match true and no exception.
        return ((this.match != null) && this.match) && (this.exception == null);
    }


    /**
     * Returns the cleaned data as String. So while rendering take this method.
     *
     * @return the String data
     */
    public String getResultAsString() {
    	
        // Throws when parsedObject is null, for example after setException.
        return this.parsedObject.toString();
    }

    /**
     * Replaces the original value with the array itself.
     */
    public void updateOriginalInput(String[] array) {
		this.originalValue = array;
	}
    
	/**
	 * Sets the validated result and whether it matched
	 *
	 * @param parsedObject
	 * @param match
	 */
	public void setValidatedResult(Object parsedObject, boolean match) {
		
		setMatch(match);
		setParsedObject(parsedObject);
	}
	
}
