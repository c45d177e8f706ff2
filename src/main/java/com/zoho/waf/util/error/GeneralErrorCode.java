/*
 * Holds the errors that no single part of the library owns. Each constant carries a status code
 * and a message, and its localized message is the constant's own name.
 */
package com.zoho.waf.util.error;

/**
 * Errors that belong to no single part of the library.
 */
public enum GeneralErrorCode implements ErrorCode {
	UNKNOWN_ERROR(500, "Internal Server Error"),
	/**
	 * Declared without arguments, so it takes the no-argument constructor: status 400 and "Bad
	 * Request".
	 */
	IOEXCEPTION,
	ERROR_INTERNAL_CONFIG_FILE_NOT_LOADED(500, "Internal configuration file not loaded");

	static final String GENERAL_MESSAGE = "Bad Request";

	private int statusCode;
	private String message;
	private String localizedMessage;

	GeneralErrorCode() {
		this(400, GENERAL_MESSAGE);
	}

	GeneralErrorCode(int statusCode, String message) {
		this.statusCode = statusCode;
		// The localized message is the constant's name, e.g. "UNKNOWN_ERROR", so it works as a
		// stable key.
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
