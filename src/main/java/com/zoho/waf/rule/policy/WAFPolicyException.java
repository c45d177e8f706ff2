/*
 * Carries an ErrorCode with either a cause or placeholder values for its message; both
 * two-argument forms pass null as the third argument to GeneralException.
 */
package com.zoho.waf.rule.policy;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;

public class WAFPolicyException extends GeneralException {

	public WAFPolicyException(ErrorCode errorCode) {
		super(errorCode);
	}

	public WAFPolicyException(ErrorCode errorCode, Throwable cause) {
		super(errorCode, cause, null);
	}

	public WAFPolicyException(ErrorCode errorCode, Object[] placeHolderValues) {
		super(errorCode, placeHolderValues, null);
	}

}
