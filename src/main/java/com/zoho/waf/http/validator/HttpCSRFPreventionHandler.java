/*
 * Supplies the HTTP values that CSRFPrevention compares: the "csrf" cookie as the client id, and a
 * "csrf" request parameter or header as the verification id. Each failure hook throws an
 * HttpValidationException with its own error code. ErrorRequest can later turn that exception into
 * the error-page response.
 */
package com.zoho.waf.http.validator;

import com.zoho.waf.http.HttpRequest;
import com.zoho.waf.validator.CSRFPrevention;
import com.zoho.waf.validator.ValidationException;

public class HttpCSRFPreventionHandler extends CSRFPrevention {
	HttpRequest request = null;

	public HttpCSRFPreventionHandler(HttpRequest request) {
		this.request = request;
	}

	@Override
	public String getClientId() {
		return request.getCookie("csrf");
	}

	@Override
	public String getVerificationId() {

		// The parameter wins, and the header is consulted only when no csrf parameter is present.
		String verificationId = request.getParameter("csrf");

		if (verificationId == null) {
			verificationId = request.getHeader("csrf");
		}
		return verificationId;
	}

	@Override
	public String getUserSessionId() {
		// No user session is tied to the token here, so the session id is always null.
		return null;
	}

	/**
	 * @exception - HttpValidationException ERROR_HTTP_CSRF_COOKIE_ABSENT
	 */
	@Override
	public void handleClientIDNullCase() throws ValidationException {
		throw new HttpValidationException(HttpValidatorErrorCode.ERROR_HTTP_CSRF_COOKIE_ABSENT);
	}

	/**
	 * @exception - HttpValidationException ERROR_HTTP_CSRF_PARAM_ABSENT
	 */
	@Override
	public void handleVerificationIDNullCase() throws ValidationException {
		throw new HttpValidationException(HttpValidatorErrorCode.ERROR_HTTP_CSRF_PARAM_ABSENT);
	}

	/**
	 * @exception - HttpValidationException ERROR_HTTP_INVALID_CSRF
	 */
	@Override
	public void handleCSRFVerificationFailure() throws ValidationException {
		throw new HttpValidationException(HttpValidatorErrorCode.ERROR_HTTP_INVALID_CSRF);
	}

}
