/*
 * Checks a CSS style declaration against a CSSValueRule and removes the properties that fail,
 * instead of rejecting the whole input. validate reuses a property list already in the CleanResult
 * or parses the original string with a shared CSS3 parser. validateProperties then checks each
 * property's rule, category and value, and isValidValue tries the property's own rule and its
 * shorthand rules. In learning mode, unknown properties and unmatched values are recorded into the
 * rules.
 */
package com.zoho.waf.validator;

import com.steadystate.css.dom.CSSStyleDeclarationImpl;
import com.steadystate.css.dom.CSSValueImpl;
import com.steadystate.css.dom.Property;
import com.steadystate.css.parser.CSSOMParser;
import com.steadystate.css.parser.SACParserCSS3;
import com.zoho.waf.rule.CSSPropertyRule;
import com.zoho.waf.rule.CSSValueRule;
import com.zoho.waf.rule.OPERATOR;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.rule.policy.RegexpPolicy;
import com.zoho.waf.util.error.GeneralErrorCode;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.w3c.css.sac.InputSource;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;

public class CSSPropertyValidator extends ValueValidator {

	private CSSValueRule cssValueRule;
	private static final CSSOMParser PARSER = new CSSOMParser(new SACParserCSS3());
	public static final short CSS_RGBCOLOR = CSSPrimitiveValue.CSS_RGBCOLOR;
	/**
	 * Value-list items that are only a separator; the constructor sets this to
	 * DEFAULT_CSS_SEPARATOR.
	 */
	protected final List<String> cssSeparator;
	protected static final List<String> DEFAULT_CSS_SEPARATOR = Arrays.asList(",", "/");
	private static final Logger LOGGER = Logger.getLogger(CSSPropertyValidator.class.getName());

	public CSSPropertyValidator(Object input, Rule rule, CleanResult cleanResult) throws RuleException {
		super(input, rule, cleanResult);
		// The rule must be a CSSValueRule, or this cast throws ClassCastException.
		this.cssValueRule = (CSSValueRule) rule;
		this.cssSeparator = DEFAULT_CSS_SEPARATOR;
	}

	/**
	 * Both paths mark the result as matched, because failing properties are dropped rather than
	 * reported as errors.
	 */
	@Override
	public void validate(CleanResult cleanResult) throws ValidationException, RuleException {
		List<Property> cssPropertiesList;
		String inputCategory = getCategory();
		// A non-null parsed object is taken as a property list from an earlier parse and is
		// filtered in place.
		if (cleanResult.getParsedObject() != null) {
			cssPropertiesList = (List<Property>) cleanResult.getParsedObject();
			validateProperties(cssPropertiesList, inputCategory, cleanResult);
			cleanResult.setMatch(true);
		} else {
			String attrvalue = (String) cleanResult.getOriginalValue();
			// Trims the value and removes non-breaking spaces (U+00A0) before parsing.
			attrvalue = removeUnicodeSpace(attrvalue.trim());
			InputSource is = new InputSource(new StringReader(attrvalue));
			try {
				CSSStyleDeclaration propertiesList;
				// The shared parser keeps its state per parse, so one thread parses at a time.
				synchronized (PARSER) {
					propertiesList = PARSER.parseStyleDeclaration(is);
				}
				CSSStyleDeclarationImpl cssProperties = (CSSStyleDeclarationImpl) propertiesList;
				cssPropertiesList = cssProperties.getProperties();
				validateProperties(cssPropertiesList, inputCategory, cleanResult);
				// The parsed object becomes the declaration's CSS text, read after
				// validateProperties has filtered its property list.
				cleanResult.setParsedObject(cssProperties.getCssText());
				cleanResult.setMatch(true);
			} catch (IOException e) {
				throw new ValidationException(GeneralErrorCode.IOEXCEPTION);
			}
		}
	}

	private String removeUnicodeSpace(String value) {
		return value.replace("\u00A0", "");
	}

	/**
	 * Maps the input's CSS rule type to the category name that property rules list; style rules,
	 * other rule types and input that is not a CSSRule all give an empty category.
	 */
	private String getCategory() {
		if (originalInput instanceof CSSRule) {
			CSSRule inputCSS = (CSSRule) originalInput;
			switch (inputCSS.getType()) {
			case CSSRule.STYLE_RULE:
				return "";
			case CSSRule.MEDIA_RULE:
				return "atmedia";
			case CSSRule.FONT_FACE_RULE:
				return "atfontface";
			case CSSRule.PAGE_RULE:
				return "paged";
			}
		}
		return "";
	}

	protected void validateProperties(List<Property> cssPropertiesList, String category, CleanResult cleanResult)
			throws ValidationException, RuleException {
		for (int m = 0; m < cssPropertiesList.size(); m++) {
			boolean isInvalidProperty = false;
			Property cssProperty = cssPropertiesList.get(m);
			String propName = cssProperty.getName();
			CSSValueImpl cssValue = (CSSValueImpl) cssProperty.getValue();
			// Rules are keyed by the lower-cased name, so COLOR and color share one rule.
			CSSPropertyRule cssPropertyRule = cssValueRule.getPropertiesRule(propName.toLowerCase());
			// In learning mode an unknown property is kept, and a rule built from its value is
			// stored so that later inputs with the same value pass.
			if (cssPropertyRule == null && rule.getPolicy().isLearningModeEnabled()) {
				if (cssValue.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
					// A value list starts with no value, and each item is added through update.
					cssPropertyRule = new CSSPropertyRule(cssValueRule, propName, null, OPERATOR.EQUALS);
					for (int n = 0; n < cssValue.getLength(); n++) {
						CSSValueImpl cssSubValue = (CSSValueImpl) cssValue.item(n);
						cssPropertyRule.update(cssSubValue.getCssText());
					}
				} else {
					cssPropertyRule = new CSSPropertyRule(cssValueRule, propName, cssValue.getCssText().toLowerCase(), OPERATOR.EQUALS);
				}
				cssValueRule.addPropertiesRule(propName.toLowerCase(), cssPropertyRule);
			} else {
				// A known property passes this check only if it has no category, or its rule lists
				// the category (a rule with no category list lists none).
				if (cssPropertyRule != null && (category.isEmpty() || (cssPropertyRule.getCategoryList() != null && cssPropertyRule.getCategoryList().contains(category.toLowerCase())))) {
					// A media feature with no value is kept only if its name matches the
					// mediaFeatureWithEmptyValue regexp policy; if that policy does not exist, it
					// is dropped.
					if (cssValue == null && "atmedia".equalsIgnoreCase(category)) {
						if (!isRegexMatches(propName, "mediaFeatureWithEmptyValue", null)) {
							isInvalidProperty = true;
						}
					} else {
						// In a value list, the first failing item drops the whole property.
						if (cssValue.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
							for (int n = 0; n < cssValue.getLength(); n++) {
								CSSValueImpl cssSubValue = (CSSValueImpl) cssValue.item(n);
								if (!isValidCSSValue(cssSubValue, cssPropertyRule)) {
									isInvalidProperty = true;
									break;
								}
							}
						} else if (!isValidCSSValue(cssValue, cssPropertyRule)) {
							isInvalidProperty = true;
						}
					}
				} else {
					// Unknown properties outside learning mode, and properties not allowed in this
					// category, are dropped.
					isInvalidProperty = true;
				}
				if (isInvalidProperty) {
					// Removing shifts the next entry into slot m, so m steps back: for [a, b, c]
					// with b dropped at m=1, c moves to index 1, m becomes 0, and the loop
					// increment checks c at 1.
					cssPropertiesList.remove(m);
					m--;
				}
			}
		}
	}

	/**
	 * Uses the named regexp policy if it exists, else the given default pattern; with neither,
	 * nothing matches.
	 */
	private boolean isRegexMatches(String text, String policyRegexName, Pattern cssSelectorDefaultRegex) {
		Policy regexPatternRule = cssValueRule.getPolicy().getPolicy(Policy.POLICY_TYPE.REGEXP, policyRegexName);
		Pattern regexPattern = regexPatternRule == null ? cssSelectorDefaultRegex : ((RegexpPolicy) regexPatternRule).getPattern();
		return regexPattern == null ? false : regexPattern.matcher(text).matches();
	}

	private boolean isValidCSSValue(CSSValueImpl cssValue, CSSPropertyRule cssPropertyRule) throws ValidationException, RuleException {
		String propValue = cssValue.getCssText().toLowerCase();
		// Whitespace is stripped from RGB colours, so "rgb(1, 2, 3)" is compared as "rgb(1,2,3)".
		if (cssValue.getPrimitiveType() == CSS_RGBCOLOR) {
			propValue = propValue.replaceAll("\\s", "");
		}
		// An item that is only a separator, such as "," or "/", passes without a rule check.
		if (propValue.length() == 1 && cssSeparator.contains(propValue)) {
			return true;
		}
		return isValidValue(cssPropertyRule, propValue);
	}

	/**
	 * Tries the property's own rule, then each rule named in its shorthand references, and any
	 * exception from validateObject counts as no match for that rule. If nothing matches, learning
	 * mode records the value in the rule and accepts it; otherwise the value fails.
	 */
	public boolean isValidValue(CSSPropertyRule rule, String propertyValue) throws ValidationException, RuleException {
		propertyValue = propertyValue.toLowerCase();
		boolean isException = false;
		try {
			CleanResult directValidatedObj = Validator.validateObject(propertyValue, rule);
			if (directValidatedObj.isMatched()) {
				return true;
			}
		} catch (Exception e) {
			isException = true;
		}
		if (rule.getShorthandref() != null) {
			for (String shorthandRef : rule.getShorthandref()) {
				Rule shorthandPropertyRule = cssValueRule.getPropertiesRule(shorthandRef);
				if (shorthandPropertyRule != null) {
					try {
						CleanResult shorthandValidatedObj = Validator.validateObject(propertyValue, shorthandPropertyRule);
						if (shorthandValidatedObj.isMatched()) {
							return true;
						}
					} catch (Exception e) {
						isException = true;
					}
				}
			}
		}

		if (rule.isLearningModeEnabled()) {
			rule.update(propertyValue);
			return true;
		}

		return false;
	}

	/**
	 * False for null, the string "null" and the empty string; true for anything else.
	 */
	public boolean isValid(Object value) {
		return (value == null || value.equals("null") || value.equals("")) ? false : true;
	}

}
