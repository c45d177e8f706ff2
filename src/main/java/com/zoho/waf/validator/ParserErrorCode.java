/*
 * Error codes for parse failures, each carrying a status code, a message and a localized message.
 * The one constant uses the no-argument constructor, so it reports status 400, the message "Bad
 * Request", and its own name as the localized message. The other constructors allow a status or
 * message to be overridden.
 */
package com.zoho.waf.validator;

import com.zoho.waf.util.error.ErrorCode;

/**
 * <code>ParserErrorCode</code> is the enumeration of errorCode thrown by WAF.
 *
 */
public enum ParserErrorCode implements ErrorCode {

  ERROR_INPUT_JSON_PARSE_EXCEPTION;

  static final String GENERAL_MESSAGE = "Bad Request";
  private int statusCode;
  private String message;
  private String localizedMessage;

  ParserErrorCode() {
    this.statusCode = 400;
    this.localizedMessage = this.name();
    this.message = GENERAL_MESSAGE;
  }

  ParserErrorCode(int statusCode) {
    this.statusCode = statusCode;
    this.localizedMessage = this.name();
    this.message = GENERAL_MESSAGE;
  }

  ParserErrorCode(int statusCode, String message) {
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
