package com.zoho.waf.validator.html.scan;

import com.zoho.waf.rule.RuleException;
import com.zoho.waf.validator.CleanResult;
import com.zoho.waf.validator.ScanException;
import com.zoho.waf.validator.ValidationException;

public abstract class AbstractAntiSamyScanner {
	public abstract void scan(String html, CleanResult cleanResult) throws ScanException, ValidationException, RuleException;
}
