/*
 * Takes the unparsed text of an @keyframes rule and splits its body into keyframe selectors and
 * declaration blocks. Each selector is checked against the "keyframeSelector" policy, and each
 * block is parsed and pruned by the CSS property validator. Kept keyframes are rebuilt as text,
 * and every drop goes both to the caller's CleanResult and to its error list. Call
 * getKeyFrameRuleMap first and pass its map to getValidatedKeyFrameRule.
 */
package com.zoho.waf.validator.css;

import com.steadystate.css.dom.CSSStyleDeclarationImpl;
import com.steadystate.css.dom.Property;
import com.steadystate.css.parser.CSSOMParser;
import com.steadystate.css.parser.SACParserCSS3;
import com.zoho.waf.rule.CSSValueRule;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralErrorCode;
import com.zoho.waf.validator.CSSPropertyValidator;
import com.zoho.waf.validator.CSSValueValidator;
import com.zoho.waf.validator.CleanResult;
import com.zoho.waf.validator.ValidationException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.css.sac.InputSource;

/**
 * Validates the body of an @keyframes rule, which cssparser leaves as unknown text: each keyframe
 * selector must match the "keyframeSelector" regexp policy, and its declarations keep only what the
 * CSS policy's property rules allow. Whatever is dropped is reported on the result.
 */
public class ZohoKeyFrameRuleImp {

	/**
	 * One parser shared by all instances, so every use must hold its lock.
	 */
	private static final CSSOMParser PARSER = new CSSOMParser(new SACParserCSS3());

	private final CSSValueValidator validator;
	private final Policy cssPolicy;

	public ZohoKeyFrameRuleImp(CSSValueValidator validator, Policy cssPolicy) {
		this.validator = validator;
		this.cssPolicy = cssPolicy;
	}

	/**
	 * Each keyframe selector of the rule's body (the text between the first "{" and the last "}")
	 * to its declaration block, both trimmed, in source order. "@keyframes spin { from { color: red }
	 * to {} }" gives {from="color: red", to=""}.
	 */
	public Map<String, String> getKeyFrameRuleMap(String keyframesText) {
		Map<String, String> keyframes = new LinkedHashMap<>();
		// With no "{" indexOf gives -1, so bodyStart is 0.
		int bodyStart = keyframesText.indexOf('{') + 1;
		// A rule left unclosed by the parser has no body, and so no keyframes.
		String body = keyframesText.substring(bodyStart, Math.max(keyframesText.lastIndexOf('}'), bodyStart));
		int start = 0;
		int open;
		// Each selector is the text between the previous block's "}" and the next "{". A block
		// ends at the first "}" after its "{", so nested braces are not followed. A repeated
		// selector overwrites the earlier value but keeps its first position.
		while ((open = body.indexOf('{', start)) != -1) {
			int close = body.indexOf('}', open);
			// A last block with no "}" is dropped, not kept as a partial block.
			if (close == -1) {
				break;
			}
			keyframes.put(body.substring(start, open).trim(), body.substring(open + 1, close).trim());
			start = close + 1;
		}
		return keyframes;
	}

	/**
	 * Returns the kept keyframes as "selector{declarations}" lines, or "" when none is left.
	 */
	public String getValidatedKeyFrameRule(CleanResult result, Map<String, String> keyframes, List<ErrorCode> errors) throws ValidationException, RuleException {
		// The policy's rule must be a CSSValueRule, or this cast throws before any keyframe is
		// looked at.
		CSSValueRule cssValueRule = (CSSValueRule) cssPolicy.getRule();
		StringBuilder validated = new StringBuilder();
		for (Map.Entry<String, String> keyframe : keyframes.entrySet()) {
			String selector = keyframe.getKey();
			if (!isValidKeyFrameSelector(selector)) {
				report(result, errors, CSSErrorCode.ERROR_CSS_TAG_SELECTOR_DISALLOWED, selector);
				continue;
			}
			CSSStyleDeclarationImpl declarations;
			try {
				// The shared parser keeps its state per parse, so one thread parses at a time.
				synchronized (PARSER) {
					declarations = (CSSStyleDeclarationImpl) PARSER.parseStyleDeclaration(new InputSource(new StringReader(keyframe.getValue())));
				}
			}
			catch (IOException e) {
				throw new ValidationException(GeneralErrorCode.IOEXCEPTION);
			}
			List<Property> properties = declarations.getProperties();
			// The copy keeps the original properties, so the loop below can find which ones the
			// validator took out.
			List<Property> given = new ArrayList<>(properties);
			// The property validator removes what the rules do not allow from the list in place.
			CleanResult propertyResult = new CleanResult(keyframe.getValue(), cssValueRule);
			propertyResult.setParsedObject(properties);
			new CSSPropertyValidator(keyframe.getValue(), cssValueRule, propertyResult).validate(propertyResult);
			for (Property property : given) {
				// Membership depends on Property equality, and every property missing from the
				// pruned list is reported one by one.
				if (!properties.contains(property)) {
					report(result, errors, CSSErrorCode.ERROR_CSS_PROPERTY_DISALLOWED, property.toString());
				}
			}
			// A keyframe left with no properties is dropped silently. "to {}" gives no output and
			// no error.
			if (!properties.isEmpty()) {
				// The declaration is written from the same property list the validator pruned.
				validated.append(selector).append("{").append(declarations.getCssText()).append("}\n");
			}
		}
		// The trim removes the trailing newline, so one kept keyframe gives a single line and none
		// gives "".
		return validated.toString().trim();
	}

	/**
	 * Every part of a list such as "0%, 100%" must be allowed.
	 */
	private boolean isValidKeyFrameSelector(String selector) {
		// "0%, 100%" is checked as "0%" and "100%". An empty selector is checked as a single "".
		for (String part : selector.split(",")) {
			if (!validator.isValidSimpleSelectorName(part.trim(), "keyframeSelector")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each drop is recorded twice: on the CleanResult, and on the caller's list of codes.
	 */
	private void report(CleanResult result, List<ErrorCode> errors, CSSErrorCode errorCode, String text) {
		validator.addError(result, errorCode, text, null);
		errors.add(errorCode);
	}
}
