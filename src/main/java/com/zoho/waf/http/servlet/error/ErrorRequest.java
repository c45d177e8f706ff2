/*
 * Collects the details of a validation failure that was stored on an error-page request and
 * exposes its status, message, error code, rule, offending value and root-cause details. The
 * constructor reads everything once. If no exception attribute is present, or its error code fails
 * CommonUtil.isValid, statusCode stays -1 and isExceptionRequest returns false. getResponse then
 * builds a JSON object from the captured fields on its first call and caches it, unless
 * setResponse supplied one earlier.
 */
package com.zoho.waf.http.servlet.error;

import com.zoho.waf.http.validator.HttpValidationException;
import com.zoho.waf.util.CommonUtil;
import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * This is to capture all the Error details available in the error-page request
 */
public class ErrorRequest {

	private HttpServletRequest request = null;
	private String message = null;
	private String requestURI = null;
	private ErrorCode errorCode = null;
	private JSONObject response = null;
	/**
	 * -1 is the sentinel for "no usable validation exception" that isExceptionRequest tests, so a
	 * real error code must never report -1 as its status.
	 */
	private int statusCode = -1;
	private JSONObject rule;
	private Object originalValue;
	private String rootCauseMessage;
	private ErrorCode rootCauseErrorCode;
	private JSONObject rootCauseRule;

	private HttpValidationException validationEx = null;

	public ErrorRequest(HttpServletRequest request) {
		this.request = request;
		// The attribute key is the fully qualified class name, so the code forwarding to the error
		// page must store the exception under exactly that key.
		this.validationEx = (HttpValidationException) request.getAttribute(HttpValidationException.class.getName());
		// On this early return only request and validationEx are set, and every other field keeps
		// its default.
		if (validationEx == null || !CommonUtil.isValid(validationEx.getErrorCode())) {
			return;
		}

		GeneralException rootcause = validationEx.getRootCause();

		statusCode = validationEx.getErrorCode().getStatusCode();
		message = validationEx.getMessage();
		errorCode = validationEx.getErrorCode();
		// REQ_URI is read as a plain request attribute and stays null if the forwarding code did
		// not set it.
		requestURI = (String) request.getAttribute("REQ_URI");
		rule = validationEx.getRuleAsJSON();

		if (validationEx.getCleanResult() != null) {
			originalValue = validationEx.getCleanResult().getOriginalValue();
		}

		if (rootcause != null) {
			rootCauseMessage = rootcause.getMessage();
			rootCauseErrorCode = rootcause.getErrorCode();
			rootCauseRule = rootcause.getRuleAsJSON();
		}
	}

	public boolean isExceptionRequest() {
		return statusCode != -1;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getMessage() {
		return message;
	}

	public String getRequestURI() {
		return requestURI;
	}

	public HttpServletRequest getErrorRequest() {
		return request;
	}

	public void setResponse(JSONObject response) {
		this.response = response;
	}

	public JSONObject getResponse() {
		// Built only when nothing was cached or set, so a non-null object given to setResponse
		// replaces this default entirely; org.json drops keys whose value is null, so absent
		// root-cause data simply leaves those keys out.
		if (response == null) {
			JSONObject errormessage = new JSONObject();
			errormessage.put("MESSAGE", getMessage());
			errormessage.put("STATUSCODE", getStatusCode());
			errormessage.put("ERROR_CODE", getErrorCode());
			errormessage.put("REQ_URI", getRequestURI());
			errormessage.put("RULE", getRuleAsJSON());
			errormessage.put("VALUE", getOriginalValue());

			errormessage.put("ROOTCAUSE_MESSAGE", getRootCauseMessage());
			errormessage.put("ROOTCAUSE_ERRORCODE", getRootCauseErrorCode());
			errormessage.put("ROOTCAUSE_RULE", getRootCauseRuleAsJSON());

			response = errormessage;
		}
		return response;
	}

	private ErrorCode getRootCauseErrorCode() {
		return rootCauseErrorCode;
	}

	private JSONObject getRootCauseRuleAsJSON() {
		return rootCauseRule;
	}

	private String getRootCauseMessage() {
		return rootCauseMessage;
	}

	private Object getOriginalValue() {
		return originalValue;
	}

	private JSONObject getRuleAsJSON() {
		return rule;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public Throwable getException() {
		return validationEx;
	}

	public Throwable getCause() {
		// Prefers the wrapped cause and falls back to the validation exception itself; it is null
		// for a non-exception request, so printStackTrace needs isExceptionRequest to be true
		// first.
		Throwable cause = validationEx;
		if (validationEx != null && validationEx.getCause() != null) {
			cause = validationEx.getCause();
		}
		return cause;
	}

	public void printStackTrace() {
		getCause().printStackTrace();
	}
}
