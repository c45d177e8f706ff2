/*
 * Holds errors of the runtime environment, each with a status code and a message. The constant's
 * name serves as its localized message.
 */
package com.zoho.waf.util.error;

/**
 * Errors of the environment the library runs in, raised while it is configured.
 */
public enum SystemErrorCode implements ErrorCode {
	ERROR_TEMP_DIRECTORY_CREATION(500, "Unable to create the temporary directory");

	static final String GENERAL_MESSAGE = "Bad Request";

	private int statusCode;
	private String message;
	private String localizedMessage;

	/**
	 * A constant declared without arguments would get status 400 and "Bad Request".
	 */
	SystemErrorCode() {
		this(400, GENERAL_MESSAGE);
	}

	SystemErrorCode(int statusCode, String message) {
		this.statusCode = statusCode;
		// The name, e.g. "ERROR_TEMP_DIRECTORY_CREATION", is the localized message.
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
