/*
 * Lists error codes for rule lookups. Each holds a status, a message pattern with a {0} slot for
 * the field or policy name, and its own constant name as the localized message. Constants built
 * without arguments get status 400 and the generic "Bad Request" message.
 */
package com.zoho.waf.rule;

import com.zoho.waf.util.error.ErrorCode;

public enum RuleErrorCode implements ErrorCode{
	 ERROR_RULE_FILE_NAME_RULE_NOT_FOUND(400,"File NameRule for field \"{0}\" not found in configuration"),
	 ERROR_RULE_FILE_CONTENT_RULE_NOT_FOUND(400,"File ContentRule for field \"{0}\" not found in configuration"),
	 ERROR_RULE_FILE_MEDIATYPE_RULE_NOT_FOUND(400,"File MediaType for field \"{0}\" not found in configuration"),
	 ERROR_POLICY_NOT_FOUND(400,"Policy \"{0}\" not found in configuration"),
	 ERROR_RULE_FILE_RULE_NOT_FOUND(400,"File Configuration for field \"{0}\" not found in configuration"),
	 ERROR_RULE_JSON_ARRAY_RULE_NOT_FOUND(),
	 ERROR_RULE_JSON_OBJECT_RULE_NOT_FOUND();

	 static final String GENERAL_MESSAGE = "Bad Request";
	 private int statusCode;
	 private String message;
	  private String localizedMessage;
	 
	 private RuleErrorCode() {
		 this.statusCode=400;
		 this.localizedMessage = this.name();
		 this.message=GENERAL_MESSAGE;
	 }
	 
	 private RuleErrorCode(int statusCode) {
		 this.statusCode=statusCode;
		 this.localizedMessage = this.name();
		 this.message=GENERAL_MESSAGE;
	 }
	 /**
	  * This constructor is used by the constants that carry a specific message pattern.
	  */
	 private RuleErrorCode(int code , String message) {
		 this.statusCode = code ;
		 this.localizedMessage = this.name();
		 this.message=message;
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
		return this.localizedMessage;
	}
	
}
