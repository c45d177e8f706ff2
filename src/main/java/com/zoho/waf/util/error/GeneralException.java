/*
 * Holds an ErrorCode plus, depending on the constructor, a cause, format arguments, a fixed
 * message and a CleanResult. The two message methods choose among these in different orders.
 * getRule and getRuleAsJSON reach the matched rule through the CleanResult.
 */
package com.zoho.waf.util.error;

import com.zoho.waf.rule.Rule;
import com.zoho.waf.validator.CleanResult;

import java.text.MessageFormat;

import org.json.JSONObject;

public class GeneralException extends Exception {
	private CleanResult result;
	private ErrorCode errorCode;
	/**
	 * The cause is kept here instead of being passed to the Exception constructor; getCause falls
	 * back to the superclass value only when this field is null.
	 */
	private Throwable cause;
	private Object[] objects;
	private String errorMessage;

	public GeneralException(ErrorCode code) {
		errorCode = code;
	}

	public GeneralException(ErrorCode code, Throwable cause, CleanResult result) {
		errorCode = code;
		this.cause = cause;
		this.result = result;
	}

	public GeneralException(ErrorCode code, Object[] objects, CleanResult result) {
		errorCode = code;
		this.objects = objects;
		this.result = result;
	}

	public GeneralException(ErrorCode code, CleanResult result) {
		errorCode = code;
		this.result = result;
	}

	public GeneralException(ErrorCode code, String message, CleanResult result) {
		errorCode = code;
		errorMessage = message;
		this.result = result;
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

	/**
	 * The fixed message wins first here. So with (code, "msg", result), where result holds an
	 * exception, getMessage returns "msg" but getLocalizedMessage returns that exception's text.
	 */
	@Override
	public String getMessage() {
		if (errorMessage != null) {
			return errorMessage;
		} else if (objects != null) {
			// MessageFormat fills {0}, {1}, and so on in the code's template from objects in
			// order.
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
	 * Returns null when no CleanResult was given.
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
