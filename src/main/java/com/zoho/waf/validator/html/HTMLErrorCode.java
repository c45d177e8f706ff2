package com.zoho.waf.validator.html;

import com.zoho.waf.util.error.ErrorCode;

/**
 * Errors of the HTML scanners.
 */
public enum HTMLErrorCode implements ErrorCode {
	SCAN_ERROR(400, "Unable to scan the HTML input: {0}");

	static final String GENERAL_MESSAGE = "Bad Request";

	private int statusCode;
	private String message;
	private String localizedMessage;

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
