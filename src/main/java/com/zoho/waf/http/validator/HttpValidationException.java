/*
 * Validation exception type for HTTP-layer failures; each constructor passes its arguments
 * unchanged to the matching ValidationException constructor. ErrorRequest looks for an instance of
 * this class stored as a request attribute under the class name.
 */
package com.zoho.waf.http.validator;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.validator.CleanResult;
import com.zoho.waf.validator.ValidationException;

public class HttpValidationException extends ValidationException {
	private static final long serialVersionUID = 1L;

	public HttpValidationException(ErrorCode code) {
		// Passing a null CleanResult means ErrorRequest records no original value for this
		// failure.
		super(code, null);
	}

	public HttpValidationException(ErrorCode code, CleanResult result) {
		super(code, result);
	}

	public HttpValidationException(ErrorCode code, String componentName, CleanResult cleanResult) {
		super(code, componentName, cleanResult);
	}

	public HttpValidationException(ErrorCode code, Object[] objects, CleanResult cleanResult) {
		super(code, objects, cleanResult);
	}

	public HttpValidationException(ErrorCode code, Object[] objects, String componentName, CleanResult cleanResult) {
		super(code, objects, componentName, cleanResult);
	}

	public HttpValidationException(ErrorCode code, String message, String componentName, CleanResult cleanResult) {
		super(code, message, componentName, cleanResult);
	}

}
