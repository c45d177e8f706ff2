/*
 * Rule-specific exception that passes an ErrorCode, optionally with a cause, message arguments and
 * a CleanResult, straight through to GeneralException.
 */
package com.zoho.waf.rule;

import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.validator.CleanResult;

public class RuleException extends GeneralException {

	public RuleException(ErrorCode error) {
		super(error);
	}

	public RuleException(ErrorCode error, Throwable cause, CleanResult result) {
		super(error, cause, result);
	}

	public RuleException(ErrorCode error, Object[] messageArgs, CleanResult result) {
		super(error, messageArgs, result);
	}

	public RuleException(ErrorCode error, CleanResult result) {
		super(error, result);
	}
}
