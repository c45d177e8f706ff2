/*
 * Has the same fields and message rules as GeneralException, but each constructor sets at most one
 * of cause, format arguments, CleanResult or fixed message. Because of that, getMessage and
 * getLocalizedMessage always pick the same source. They differ only in using the code's plain or
 * localized template.
 */
package com.zoho.waf.util.error;

import com.zoho.waf.rule.Rule;
import com.zoho.waf.validator.CleanResult;

import java.text.MessageFormat;

import org.json.JSONObject;

public class SystemConfigurationException extends Exception {
	private CleanResult result;
	private ErrorCode errorCode;
	/**
	 * The cause is kept outside the Exception superclass; getCause returns it and uses
	 * super.getCause() only when it is null.
	 */
	private Throwable cause;
	private Object[] objects;
	private String errorMessage;

	public SystemConfigurationException(ErrorCode code) {
		errorCode = code;
	}

	public SystemConfigurationException(ErrorCode code, Throwable cause) {
		errorCode = code;
		this.cause = cause;
	}

	public SystemConfigurationException(ErrorCode code, Object[] objects) {
		errorCode = code;
		this.objects = objects;
	}

	public SystemConfigurationException(ErrorCode code, CleanResult result) {
		errorCode = code;
		this.result = result;
	}

	public SystemConfigurationException(ErrorCode code, String message) {
		errorCode = code;
		errorMessage = message;
	}

	/**
	 * Order of preference: format arguments, then the CleanResult's exception, then the fixed
	 * message, then the code's localized text.
	 */
	@Override
	public String getLocalizedMessage() {
		if (objects != null) {
			return MessageFormat.format(errorCode.getLocalizedMessage(), objects);
		} else if (result != null && result.getException() != null) {
			return result.getException().getLocalizedMessage();
		} else if (errorMessage != null) {
			return errorMessage;
		}

		return errorCode.getLocalizedMessage();
	}

	@Override
	public String getMessage() {
		if (errorMessage != null) {
			return errorMessage;
		} else if (objects != null) {
			// For example, a template "bad {0}" with objects {"x"} gives "bad x".
			return MessageFormat.format(errorCode.getMessage(), objects);
		} else if (result != null && result.getException() != null) {
			return result.getException().getMessage();
		}

		return errorCode.getMessage();
	}

	@Override
	public Throwable getCause() {
		if (cause == null) {
			return super.getCause();
		}

		return cause;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public CleanResult getCleanResult() {
		return result;
	}

	/**
	 * Only the CleanResult constructor sets result, so the other constructors give null here.
	 */
	public Rule getRule() {
		if (result != null) {
			return result.getMatchedRule();
		}

		return null;
	}

	public JSONObject getRuleAsJSON() {
		Rule rule = getRule();
		if (rule != null) {
			return rule.toJSON();
		}
		return null;
	}
}
