/*
 * Describes an error by an HTTP status code, a message pattern and a localized message.
 */
package com.zoho.waf.util.error;

/**
 * Implemented by the error code enums. The message is a MessageFormat pattern whose {n}
 * placeholders are filled from the arguments given where the exception is thrown.
 */
public interface ErrorCode {
	int getStatusCode();

	String getMessage();

	String getLocalizedMessage();
}
