/*
 * Runs a CSRF check whose ids and failure handling come from subclasses, comparing the client id
 * with the verification id, and issues random client ids.
 */
package com.zoho.waf.validator;

import com.zoho.waf.util.CommonUtil;

import java.util.UUID;

public abstract class CSRFPrevention {
	public abstract String getClientId();

	public abstract String getVerificationId();

	public abstract String getUserSessionId();

	public abstract void handleClientIDNullCase() throws ValidationException;

	public abstract void handleVerificationIDNullCase() throws ValidationException;

	public abstract void handleCSRFVerificationFailure() throws ValidationException;

	public void validate() throws ValidationException {
		String clientId = getClientId();
		String verificationId = getVerificationId();
		String userSessionId = getUserSessionId();

		// A missing id goes to its own handler and ends the check, so the failure handler is not
		// also called.
		if (clientId == null) {
			handleClientIDNullCase();
			return;
		}

		if (verificationId == null) {
			handleVerificationIDNullCase();
			return;
		}

		if (!clientId.equals(verificationId) || CommonUtil.isValid(userSessionId)) {
			handleCSRFVerificationFailure();
		}
	}

	public String generateClientId() {
		String userSessionId = getUserSessionId();
		// A random UUID is issued only when the session id fails CommonUtil.isValid; otherwise the
		// result is null.
		if (!CommonUtil.isValid(userSessionId)) {
			return UUID.randomUUID().toString();
		}
		return null;
	}
}
