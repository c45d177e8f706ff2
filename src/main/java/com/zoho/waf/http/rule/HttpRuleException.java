/*
 * A RuleException for HTTP rule errors that carries an ErrorCode plus either a cause or the
 * arguments for the code's message placeholders.
 */
package com.zoho.waf.http.rule;

import com.zoho.waf.rule.RuleException;
import com.zoho.waf.util.error.ErrorCode;

public class HttpRuleException extends RuleException {

    public HttpRuleException(ErrorCode code) {
        super(code);
    }

    public HttpRuleException(ErrorCode code, Throwable throwable) {
        super(code, throwable, null);
    }

    public HttpRuleException(ErrorCode code, Object[] objects) {
        super(code, objects, null);
    }

}
