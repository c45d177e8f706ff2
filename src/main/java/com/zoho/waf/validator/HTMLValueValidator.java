/*
 * Scans HTML input with an AntiSamy scanner, DOM or SAX as the value rule's parse mode says,
 * against a policy rule chosen in the constructor. The scanner writes its findings into the
 * CleanResult, and compare returns its matched flag. The static scan runs the same scan for a
 * given policy and mode outside the validator flow and returns the filled CleanResult.
 */
package com.zoho.waf.validator;

import com.zoho.waf.rule.Configuration;
import com.zoho.waf.rule.HTMLRule;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleErrorCode;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.rule.policy.WAFPolicyException;
import com.zoho.waf.util.log.Log;
import com.zoho.waf.validator.html.HTMLErrorCode;
import com.zoho.waf.validator.html.scan.AbstractAntiSamyScanner;
import com.zoho.waf.validator.html.scan.AntiSamyDOMScanner;
import com.zoho.waf.validator.html.scan.AntiSamySAXScanner;

import java.util.logging.Logger;

import org.w3c.dom.DOMException;

public class HTMLValueValidator extends ValueValidator {
	private static final Logger LOGGER = Logger.getLogger(HTMLValueValidator.class.getName());
	/**
	 * htmlValueRule gives the parse mode and htmlPolicyRule gives the scanning policy. They are
	 * the same object when there is no reference and no learning.
	 */
	private HTMLRule htmlValueRule;
	private HTMLRule htmlPolicyRule;
	/**
	 * When a reference is set, the scanning policy is the referenced HTML policy, and an unknown
	 * reference is a rule error. Without a reference, learning mode uses a policy named
	 * "HTML_POLICY_" plus the rule name, and any other mode scans with the rule itself, as the
	 * rule of an html-policy is.
	 */
	public HTMLValueValidator(Object input, Rule rule, CleanResult result) throws RuleException {
		super(input, rule, result);
		this.htmlValueRule = (HTMLRule) rule;
		if (rule.getPolicyReference() != null) {
			Policy policy = rule.getPolicy().getPolicy(Policy.POLICY_TYPE.HTML, rule.getPolicyReference());
			if (policy == null) {
				throw new RuleException(RuleErrorCode.ERROR_POLICY_NOT_FOUND, new Object[] { rule.getPolicyReference() }, result);
			}
			this.htmlPolicyRule = (HTMLRule) policy.getRule();

		}
		else if(rule.isLearningModeEnabled())
		{
			String learnedPolicyName = "HTML_POLICY_"+rule.getName();
			Policy learnedPolicy = rule.getPolicy().getPolicy(Policy.POLICY_TYPE.HTML, learnedPolicyName);
			if(learnedPolicy != null)
			{
				htmlPolicyRule = (HTMLRule) learnedPolicy.getRule();
			}
			else
			{
				// no learned policy yet: create one in learning mode and register it
				try
				{
					// The new policy takes the rule's parent and is forced into learning mode. It
					// is registered under the learned name, so the next validator built for this
					// rule finds it instead of creating another.
					Policy learnedTemplate = new Policy(rule.getParent(), learnedPolicyName, Policy.POLICY_TYPE.HTML);
					learnedTemplate.setConfiguration(new Configuration("validation.mode", "learning"));
					HTMLRule htmllearningRule = new HTMLRule(learnedTemplate, learnedPolicyName);
					learnedTemplate.setRule(htmllearningRule);
					rule.getPolicy().addPolicy(Policy.POLICY_TYPE.HTML, learnedTemplate);
					htmlPolicyRule = htmllearningRule;
				}
				catch(WAFPolicyException e)
				{
					Log.severeLog(LOGGER, "Exception Occurred while Learning Template {0} " , learnedPolicyName);
				}
			}
					
		}
		else
		{
			this.htmlPolicyRule = this.htmlValueRule;
		}
	}

	@Override
	protected boolean compare(CleanResult cleanResult) throws ValidationException, RuleException,ParseException {
			Object input = cleanResult.getParsedObject();
			
			AbstractAntiSamyScanner scanner = null;
			// The parse mode always comes from the value rule, even when the policy comes from a
			// reference.
			if(this.htmlValueRule.getParseMode() == HTMLRule.PARSE_MODE.dom)
			{
				scanner = new AntiSamyDOMScanner(this.htmlPolicyRule);
			}
			else
			{
				scanner = new AntiSamySAXScanner(this.htmlPolicyRule);
			}
			
			try {
				// Any parsed object is scanned as its string form.
				scanner.scan(input.toString(), cleanResult);
			} catch (ScanException | DOMException e) {
				throw new ValidationException(HTMLErrorCode.SCAN_ERROR,cleanResult).setCause(e);
			}
			return cleanResult.isMatched();
	}
	
	/**
	 * Builds a fresh CleanResult for the input. Scan, DOM, validation and rule failures all become
	 * a bare SCAN_ERROR with no cause attached.
	 */
	public static CleanResult scan(String input,HTMLRule policy,HTMLRule.PARSE_MODE mode) throws ValidationException
	{
		CleanResult cleanResult = new CleanResult(input, policy);
		AbstractAntiSamyScanner scanner = null;
		if(mode == HTMLRule.PARSE_MODE.dom)
		{
			scanner = new AntiSamyDOMScanner(policy);
		}
		else
		{
			scanner = new AntiSamySAXScanner(policy);
		}
		
		try {
			scanner.scan(input, cleanResult);
		} catch (ScanException | DOMException | ValidationException | RuleException e) {
			throw new ValidationException(HTMLErrorCode.SCAN_ERROR);
		}
		return cleanResult;
		
	}
	
}
