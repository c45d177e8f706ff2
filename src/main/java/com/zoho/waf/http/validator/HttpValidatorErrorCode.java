/*
 * Error codes for HTTP request validation. Each constant carries an HTTP status, a message
 * template and a localized message that is always the constant's own name. Constants declared
 * without arguments get status 400 and the shared "Bad Request" message. Templates with {0} and
 * {1} expect format arguments to be supplied with the exception.
 */
package com.zoho.waf.http.validator;

import com.zoho.waf.util.error.ErrorCode;

public enum HttpValidatorErrorCode implements ErrorCode {
	
	/**
	 * This is the only code that maps to 404 instead of 400.
	 */
	ERROR_HTTP_REQUESTRULE_NOT_CONFIGURED (404, "Page Not Found"),
	ERROR_HTTP_REMOTE_IP_INVLAID,
	ERROR_HTTP_HEADER_EXTRA_HEADER_FOUND (400, "Extra header \"{0}\" is found for the rule : {1}"),
	ERROR_HTTP_PARAM_EXTRA_PARAM_FOUND (400, "Extra param \"{0}\" is found for the rule : {1}"),
	ERROR_HTTP_CSRF_COOKIE_ABSENT,
	ERROR_HTTP_CSRF_PARAM_ABSENT,
	ERROR_HTTP_INVALID_CSRF,
	ERROR_HTTP_REQUEST_BLACKLISTED,
	ERROR_HTTP_POLICY_NOT_FOUND,
	ERROR_HTTP_FILE_VALIDATION_ERROR (400, "{0}"),
	ERROR_HTTP_BODY_VALIDATION_ERROR (400, "body not matched with Rule"), 
	ERROR_HTTP_PARAM_VALIDATION_ERROR (400, "param \"{0}\" not matched with Rule "), 
	ERROR_HTTP_HEADER_VALIDATION_ERROR,
	ERROR_HTTP_METHOD_VALIDATION_ERROR (400, "forbidden method \"{0}\""),
	ERROR_HTTP_VALIDATION (400, "{0}"),
	; 
	
	/**
	 * This must stay a compile-time constant String, because enum constructors may read a static
	 * field only when it is a constant variable.
	 */
	static final String GENERAL_MESSAGE = "Bad Request";
	private int statusCode;
	private String message;
	private String localizedMessage;

	HttpValidatorErrorCode() {
		this.statusCode = 400;
		// The localized message is the constant's name, for example ERROR_HTTP_INVALID_CSRF yields
		// "ERROR_HTTP_INVALID_CSRF".
		this.localizedMessage = name(); 
		this.message = GENERAL_MESSAGE;
	}
	
	HttpValidatorErrorCode(int statusCode) {
		this.statusCode = statusCode;
		this.localizedMessage = name(); 
		this.message = GENERAL_MESSAGE;
	}

	HttpValidatorErrorCode(int statusCode, String message) {
		this.statusCode = statusCode;
		this.localizedMessage = name(); 
		this.message = message;
	}
	
	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getLocalizedMessage() {
		return localizedMessage;
	}
}
