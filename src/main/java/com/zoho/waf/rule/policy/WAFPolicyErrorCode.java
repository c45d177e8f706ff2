/*
 * Error codes for policy loading, each carrying a status code, a message and a localized message
 * that is always the constant's own name. Constants without arguments get status 400 and the
 * general "Bad Request" text. Constants with arguments give their own status and a message
 * template whose {0} stands for a value such as a name.
 */
package com.zoho.waf.rule.policy;

import com.zoho.waf.util.error.ErrorCode;

public enum WAFPolicyErrorCode implements ErrorCode {
	
	ERROR_POLICY_HTMLPOLICY_NOT_FOUND,
	ERROR_POLICY_CONFIGURATION_NAME_IS_NULL,
	ERROR_POLICY_FILE_NAME_STANDARD_VIOLATION,
	ERROR_HTTPPOLICY_PROTOCOL_NOT_SUPPORTED,
	ERROR_POLICY_INVALID,
	
	ERROR_POLICY_CONFIGURATION_IS_ALREADY_FOUND(500,"Configuration {0} already exists "),
	ERROR_POLICY_REGEXP_NAME_IS_NULL (500,"Regex name is null "),
	ERROR_POLICY_REGEXP_IS_ALREADY_FOUND (500,"Regex name - {0} already exists "),
	ERROR_POLICY_NAME_IS_ALREADY_FOUND,
	ERROR_POLICY_JSONOBJECT_RULE_IS_ALREADY_FOUND (500,"JSONObject rule with primaryKey - {0} already exists " ),
	ERROR_POLICY_NOT_SUPPORTED (500,"Policy type \"{0}\" not supported  "),		
	;

	final static String GENERAL_MESSAGE = "Bad Request";
	private int statusCode;
	private String message;
	private String localizedMessage;
	
	WAFPolicyErrorCode() {
		this.statusCode = 400;
		// The localized text is the constant name, such as ERROR_POLICY_INVALID, not translated
		// wording.
		this.localizedMessage = this.name();
		this.message = GENERAL_MESSAGE;
	}

	/**
	 * The status is chosen by the caller, while the message stays the general one.
	 */
	WAFPolicyErrorCode(int statusCode) {
		this.statusCode = statusCode;
		this.localizedMessage = this.name();
		this.message = GENERAL_MESSAGE;
	}

	WAFPolicyErrorCode(int statuscode,String message) {
		this.statusCode = statuscode;
		this.localizedMessage = this.name();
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
