/*
 * Error codes for HTTP rule configuration, each with a status code and a message. Codes declared
 * without text use their own name as the message. The two codes with text have placeholders {0} to
 * {2}, matching the three-element argument arrays HTTPPolicy passes when it throws them.
 */
package com.zoho.waf.http.rule;

import com.zoho.waf.util.error.ErrorCode;

public enum HttpRuleErrorCode implements ErrorCode {
    
    METHOD_CONFIG_ALREADY_EXISTS,
    REMOTE_IP_RULE_ALREADY_CONFIGURED,
    FILE_RULE_ALREADY_CONFIGURED,
    REQUEST_BODY_RULE_ALREADY_CONFIGURED,
    RESPONSE_RULE_ALREADY_CONFIGURED,
    HEADER_CONFIG_ALREADY_EXISTS,
    PARAM_CONFIG_ALREADY_EXISTS,
    /**
     * {0} is the path, {1} the method list, and {2} either "Primary key - key = value" or an empty
     * string.
     */
    REQUEST_RULE_ALREADY_CONFIGURED(400,"Request rule with path = {0}  method = {1} {2} already exists "),
    REQUEST_RULE_METHOD_FORBIDDEN(400,"Request rule with path \"{0}\" configured with forbidden method \"{1}\" , allowed methods {2} ")
    ;

    /**
     * The default of 400 applies to every constant declared without arguments.
     */
    private int statusCode = 400;
    private String message;

    HttpRuleErrorCode(){
        this.message = this.name();
    }

    HttpRuleErrorCode(int statusCode){
        this.statusCode = statusCode;
        this.message = this.name();
    }
    
    HttpRuleErrorCode(int statusCode, String message){
        this.statusCode = statusCode;
        this.message = message;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    @Override
    public String getLocalizedMessage() {
        return message;
    }
}
