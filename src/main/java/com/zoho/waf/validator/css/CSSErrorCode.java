/*
 * Lists the style sheet validation errors. Every constant has status 400 and a message pattern
 * whose single argument names the rejected text, and its name serves as the localized message.
 */
package com.zoho.waf.validator.css;

import com.zoho.waf.util.error.ErrorCode;

/**
 * Errors of the style sheet validation. {0} stands for the part of the sheet that was dropped.
 */
public enum CSSErrorCode implements ErrorCode {
	ERROR_CSS_TAG_SELECTOR_DISALLOWED(400, "Selector \"{0}\" not allowed"),
	ERROR_CSS_MEDIATYPE_INVALID(400, "Media type \"{0}\" not allowed"),
	ERROR_CSS_PAGE_SELECTOR_INVALID(400, "Page selector \"{0}\" not allowed"),
	ERROR_CSS_IMPORT_URL_INVALID(400, "Import url \"{0}\" not allowed"),
	ERROR_CSS_UNKNOWNRULE(400, "Rule \"{0}\" not allowed"),
	/**
	 * Unlike its neighbours, this one reports a selector that the configuration lacks, not input
	 * that broke a rule. Its status is still 400.
	 */
	ERROR_SELECTOR_RULE_NOT_FOUND(400, "Selector rule \"{0}\" not found in configuration"),
	ERROR_CSS_AT_MEDIA_SELECTOR_INVALID(400, "Selector \"{0}\" in @media not allowed"),
	ERROR_CSS_PROPERTY_DISALLOWED(400, "Property \"{0}\" not allowed");

	static final String GENERAL_MESSAGE = "Bad Request";

	private int statusCode;
	private String message;
	private String localizedMessage;

	/**
	 * Any constant declared without arguments would get 400 and "Bad Request".
	 */
	CSSErrorCode() {
		this(400, GENERAL_MESSAGE);
	}

	CSSErrorCode(int statusCode, String message) {
		this.statusCode = statusCode;
		// The localized message is the constant name, e.g. "ERROR_CSS_UNKNOWNRULE".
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
