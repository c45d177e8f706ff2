/*
 * Exception type for validation failures of array input; each constructor passes its arguments
 * unchanged to the matching ValidationException constructor.
 */
package com.zoho.waf.validator;

import com.zoho.waf.util.error.ErrorCode;

public class ArrayValidationException extends ValidationException {
	public ArrayValidationException(ErrorCode errorCode) {
		// With no clean result given, null is passed up as the CleanResult.
		this(errorCode, null);
	}
	
	public ArrayValidationException(ErrorCode errorCode, CleanResult cleanResult) {
		super(errorCode, cleanResult);
	}

	public ArrayValidationException(ErrorCode errorCode, Object values[], CleanResult cleanResult) {
		super(errorCode, values, cleanResult);
	}

	public ArrayValidationException(ErrorCode errorCode, String errorMessage, String componentName, CleanResult cleanResult) {
		super(errorCode, errorMessage, componentName, cleanResult);
	}
	
	public ArrayValidationException(ErrorCode errorCode, String componentName, CleanResult cleanResult) {
		super(errorCode, componentName, cleanResult);
	}

	public ArrayValidationException(ErrorCode errorCode, Object values[], String componentName, CleanResult cleanResult) {
		super(errorCode, values, componentName, cleanResult);
	}
}
