package com.zoho.waf.validator.css;

import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.validator.CSSValueValidator;
import com.zoho.waf.validator.CleanResult;

import java.util.List;
import java.util.Map;

public class ZohoKeyFrameRuleImp {
	public ZohoKeyFrameRuleImp(CSSValueValidator validator, Policy cssPolicy) {
	}

	public Map<String, String> getKeyFrameRuleMap(String keyframesText) {
		throw new UnsupportedOperationException("@keyframes is the CSS keyframes issue's work");
	}

	public String getValidatedKeyFrameRule(CleanResult result, Map<String, String> keyframes, List<ErrorCode> errors) {
		throw new UnsupportedOperationException("@keyframes is the CSS keyframes issue's work");
	}
}
