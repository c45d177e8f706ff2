/*
 * Lists the errors the HTML scanners raise. SCAN_ERROR means the input could not be parsed. Every
 * other code has status 400 and records one change, with its first argument naming the changed
 * text. The constant's name is its localized message.
 */
package com.zoho.waf.validator.html;

import com.zoho.waf.util.error.ErrorCode;

/**
 * Errors of the HTML scanners. Every code but SCAN_ERROR marks one change a scan made to the
 * input; its argument is the tag, attribute, comment or CSS text that was changed.
 */
public enum HTMLErrorCode implements ErrorCode {
	/**
	 * Its argument is the parser failure, raised before any cleaning is done.
	 */
	SCAN_ERROR(400, "Unable to scan the HTML input: {0}"),
	TAG_NOT_ALLOWED(400, "The tag \"{0}\" has no rule and is filtered"),
	/**
	 * Arguments are the tag and the action (remove, filter, truncate or encode) that changed it.
	 */
	TAG_CHANGED(400, "The tag \"{0}\" is changed by its action \"{1}\""),
	EMPTY_TAG_NOT_ALLOWED(400, "The empty tag \"{0}\" is not allowed"),
	/**
	 * Raised when no rule exists for the attribute. The argument has the form name="value".
	 */
	ATTRIBUTE_NOT_ALLOWED(400, "The attribute {0} has no rule"),
	/**
	 * Raised when a rule exists but rejects the value or fails while checking it.
	 */
	ATTRIBUTE_INVALID(400, "The attribute {0} is invalid"),
	CSS_CHANGED(400, "The CSS \"{0}\" is changed by the CSS rules"),
	/**
	 * Comments are never written out, so any comment outside a removed element gives this error.
	 */
	COMMENT_REMOVED(400, "The comment \"{0}\" is removed");

	static final String GENERAL_MESSAGE = "Bad Request";

	private int statusCode;
	private String message;
	private String localizedMessage;

	/**
	 * A constant declared without arguments would get 400 and "Bad Request".
	 */
	HTMLErrorCode() {
		this(400, GENERAL_MESSAGE);
	}

	HTMLErrorCode(int statusCode, String message) {
		this.statusCode = statusCode;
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
