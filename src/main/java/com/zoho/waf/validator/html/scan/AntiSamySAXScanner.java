package com.zoho.waf.validator.html.scan;

import com.zoho.waf.rule.HTMLRule;
import com.zoho.waf.validator.CleanResult;

public class AntiSamySAXScanner extends AbstractAntiSamyScanner {
	public AntiSamySAXScanner(HTMLRule policy) {
	}

	@Override
	public void scan(String html, CleanResult cleanResult) {
		throw new UnsupportedOperationException("HTML scanning is the HTML validation issue's work");
	}
}
