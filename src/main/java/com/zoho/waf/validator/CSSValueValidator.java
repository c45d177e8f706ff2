/*
 * Sanitizes CSS text against a CSS policy and returns the cleaned text. parse strips an optional
 * CDATA wrapper and non-breaking spaces, then builds a stylesheet with one parser shared by every
 * instance. compare walks the top-level rules and keeps those whose selectors, media types,
 * charset, import URLs and keyframes pass the policy's regex and selector rules; it deletes the
 * rest in place and files an error child for most of them. Properties of kept rules go to a
 * CSSPropertyValidator, and the surviving sheet is re-serialized, rewrapped in CDATA if the input
 * had it, and stored as the parsed object. The constructor must resolve cssPolicy and cssValueRule
 * first, and parse must run before compare, because compare reads isCdata and the parsed sheet.
 */
package com.zoho.waf.validator;

import com.steadystate.css.dom.CSSStyleDeclarationImpl;
import com.steadystate.css.dom.CSSStyleSheetImpl;
import com.steadystate.css.dom.DOMExceptionImpl;
import com.steadystate.css.dom.MediaListImpl;
import com.steadystate.css.dom.Property;
import com.steadystate.css.format.CSSFormat;
import com.steadystate.css.parser.CSSOMParser;
import com.steadystate.css.parser.SACParserCSS3;
import com.steadystate.css.parser.media.MediaQuery;
import com.zoho.waf.rule.CSSValueRule;
import com.zoho.waf.rule.Configuration;
import com.zoho.waf.rule.HTMLRule;
import com.zoho.waf.rule.OPERATOR;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.rule.policy.RegexpPolicy;
import com.zoho.waf.rule.policy.WAFPolicyException;
import com.zoho.waf.util.error.ErrorCode;
import com.zoho.waf.util.error.GeneralErrorCode;
import com.zoho.waf.util.log.Log;
import com.zoho.waf.validator.css.CSSErrorCode;
import com.zoho.waf.validator.css.ZohoKeyFrameRuleImp;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.ErrorHandler;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.css.CSSCharsetRule;
import org.w3c.dom.css.CSSFontFaceRule;
import org.w3c.dom.css.CSSImportRule;
import org.w3c.dom.css.CSSMediaRule;
import org.w3c.dom.css.CSSPageRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.css.CSSUnknownRule;

public class CSSValueValidator extends ValueValidator {

	/**
	 * One parser serves all instances; each constructor replaces its error handler, and parse
	 * locks on it while parsing.
	 */
	private static CSSOMParser parser;

	/**
	 * Sheet from the last parse; validateStyleSheet deletes and inserts rules in it in place.
	 */
	private CSSStyleSheet stylesheet;

	/**
	 * Set by parse and read when compare decides whether to wrap the output back in CDATA.
	 */
	private boolean isCdata;

	private Policy cssPolicy;

	private CSSValueRule cssValueRule;

	private boolean allowAtImport;

	private CSSFormat cssFormatter;

	/**
	 * The whole input must be one CDATA section with optional whitespace around it; group 1 is the
	 * content, and DOTALL lets it span lines, so "  <![CDATA[a{color:red}]]>\n" yields
	 * "a{color:red}".
	 */
	private static final String CDATA = "^\\s*<!\\[CDATA\\[(.*)\\]\\]>\\s*$";

	private static final Pattern CDATA_PATTERN = Pattern.compile(CDATA, Pattern.DOTALL);

	/**
	 * Fallback used only when the policy has no "cssAtCharsetEncoding" regex; the whole lowercased
	 * encoding must match, so "UTF-8" passes and "utf-16" does not.
	 */
	protected final Pattern cssAtCharsetDefaultEncoding = Pattern.compile("(utf-8|iso-8859-15)");

	private static final Logger LOGGER = Logger.getLogger(CSSValueValidator.class.getName());

	static {
		if (parser == null) {
			parser = new CSSOMParser(new SACParserCSS3());
		}
	}

	/**
	 * Picks the policy in three ways: an explicit policy reference, a rule acting as its own rule
	 * (an HTMLRule, or the rule of a css policy), or a per-rule "CSS_POLICY_<name>" policy. The
	 * last is created in learning mode and registered if absent, so later validators for the same
	 * rule reuse it.
	 */
	public CSSValueValidator(Object input, Rule rule, CleanResult result) throws RuleException {
		super(input, rule, result);

		// The handler only logs, so parser syntax reports do not raise anything out of parse.
		parser.setErrorHandler(new CSSErrorHandler());
		CSSValueRule cssrule = (CSSValueRule) rule;

		// With an explicit reference, the named CSS policy's own rule replaces this rule for every
		// later check.
		if (rule.getPolicyReference() != null) {
			this.cssPolicy = cssrule.getPolicy().getPolicy(Policy.POLICY_TYPE.CSS, rule.getPolicyReference());
			this.cssValueRule = (CSSValueRule) this.cssPolicy.getRule();
		}
		else {
			if (cssrule instanceof HTMLRule || cssrule == cssrule.getPolicy().getRule()) {
				this.cssValueRule = cssrule;
				this.cssPolicy = (Policy) cssrule.getParent();
			}
			else {
				String learnedPolicyName = "CSS_POLICY_" + rule.getName();
				Policy learnedPolicy = rule.getPolicy().getPolicy(Policy.POLICY_TYPE.CSS, learnedPolicyName);

				if (learnedPolicy != null) {
					this.cssPolicy = learnedPolicy;
					this.cssValueRule = (CSSValueRule) this.cssPolicy.getRule();
				}
				else {
					try {
						Policy learnedTemplate = new Policy(rule.getParent(), learnedPolicyName, Policy.POLICY_TYPE.CSS);
						learnedTemplate.setConfiguration(new Configuration("validation.mode", "learning"));
						this.cssValueRule = new CSSValueRule(learnedTemplate, learnedPolicyName); // Add parent
						learnedTemplate.setRule(this.cssValueRule);
						rule.getPolicy().addPolicy(Policy.POLICY_TYPE.CSS, learnedTemplate);
						this.cssPolicy = learnedTemplate;
					}
					catch (WAFPolicyException e) {
						Log.severeLog(LOGGER, "Exception Occurred while Learning Template {0} ", learnedPolicyName);
						// addPolicy refuses a name already registered, so the one registered is used.
						this.cssPolicy = rule.getPolicy().getPolicy(Policy.POLICY_TYPE.CSS, learnedPolicyName);
						this.cssValueRule = (CSSValueRule) this.cssPolicy.getRule();
					}
				}
			}
		}
		// Must follow policy resolution, because it reads cssPolicy's configuration.
		setValidatorConfiguration();
	}

	private void setValidatorConfiguration() {

		String atImportConfig = this.cssPolicy.getConfigurationValue("allowAtImport");
		if (atImportConfig != null) {
			this.allowAtImport = Boolean.parseBoolean(atImportConfig);
		}

		// This formatter is the one passed to getCssText when the cleaned sheet is written out.
		this.cssFormatter = new CSSFormat();
		setCSSOutputFormatter();
	}

	private void setCSSOutputFormatter() {

		cssFormatter.setPropertiesInSeparateLines(4);
	}

	@Override
	protected Object parse(Object input) throws ValidationException {
		String inputString = input.toString();
		Matcher m = CDATA_PATTERN.matcher(inputString);
		isCdata = m.matches();
		if (isCdata) {
			inputString = m.group(1);
		}
		inputString = removeUnicodeSpace(inputString);
		InputSource is = new InputSource(new StringReader(inputString));
		try {
			// The shared parser keeps its state per parse, so one thread parses at a time.
			synchronized (parser) {
				stylesheet = parser.parseStyleSheet(is, null, null);
			}
		}
		catch (IOException e) {
			// A read failure on the in-memory text surfaces as the general IO error code.
			throw new ValidationException(GeneralErrorCode.IOEXCEPTION);
		}
		return stylesheet;
	}

	private String removeUnicodeSpace(String text) {

		return text.replace("\u00A0", "");// drops non-breaking spaces
	}

	@Override
	protected boolean compare(CleanResult cleanResult) throws ValidationException, RuleException, ParseException {
		// Holds the stylesheet from parse; validateStyleSheet replaces it with the cleaned text.
		Object input = cleanResult.getParsedObject();

		validateStyleSheet(isCdata, (CSSStyleSheet) input, cleanResult);

		// Always true once validateStyleSheet returns, since it sets match; rejected rules show up
		// only as error children.
		return cleanResult.isMatched();
	}

	public void validateStyleSheet(boolean isCdata, CSSStyleSheet stylesheet, CleanResult cleanResult) throws ValidationException, RuleException {

		String cleanedCSS = "";
		List<ErrorCode> errorMessages = new ArrayList<>();

		CSSRuleList rules = stylesheet.getCssRules();

		// getLength is re-read each pass because deletions shrink the list; each deletion is
		// followed by a decrement so the rule that shifts into the slot is visited. With [A,B,C],
		// deleting A at 0 sets the index to -1, and the increment then visits B at 0.
		for (int currentIndex = 0; currentIndex < rules.getLength(); currentIndex++) {
			CSSRule rule = rules.item(currentIndex);
			try {
				if (rule.getType() == CSSRule.STYLE_RULE) {// css rule like id,class selector and properties
					CSSStyleRule styleRule = (CSSStyleRule) rule;

					// Matching uses the lowercased selector, while the error child keeps the
					// original text.
					if (isValidSelectorName(styleRule.getSelectorText().toLowerCase())) {
						CSSStyleDeclarationImpl cssProperties = (CSSStyleDeclarationImpl) styleRule.getStyle();
						List<Property> cssPropertiesList = cssProperties.getProperties();
						validateCSSProperties(rule, cssPropertiesList);
					}
					else {
						addError(cleanResult, CSSErrorCode.ERROR_CSS_TAG_SELECTOR_DISALLOWED, styleRule.getSelectorText(),
								null);
						stylesheet.deleteRule(currentIndex);
						currentIndex--;
					}
				}
				else if (rule.getType() == CSSRule.CHARSET_RULE) {
					CSSCharsetRule charsetRule = (CSSCharsetRule) rule;
					String encoding = charsetRule.getEncoding().toLowerCase();
					// A policy regex takes precedence over the default pattern; a rejected charset
					// rule is removed without an error child.
					if (!isRegexMatches(encoding, "cssAtCharsetEncoding",cssAtCharsetDefaultEncoding)) {
						stylesheet.deleteRule(currentIndex);
						currentIndex--;
					}
				}
				else if (rule.getType() == CSSRule.FONT_FACE_RULE) {
					CSSFontFaceRule fontfaceRule = (CSSFontFaceRule) rule;
					CSSStyleDeclarationImpl cssProperties = (CSSStyleDeclarationImpl) fontfaceRule.getStyle();
					List<Property> cssPropertiesList = cssProperties.getProperties();
					validateCSSProperties(rule, cssPropertiesList);
				}
				else if (rule.getType() == CSSRule.MEDIA_RULE) {
					CSSMediaRule mediaRule = (CSSMediaRule) rule;
					MediaListImpl mediaList = (MediaListImpl) mediaRule.getMedia();
					boolean isInvalid = false;
					// A non-empty media type must match the "mediaType" regex, and with no such
					// regex every named type fails and the whole @media rule goes; an empty type
					// skips the check. Each query's feature properties go to the property
					// validator.
					if (mediaList.getLength() > 0) {
						for (int media_i = 0; media_i < mediaList.getLength(); media_i++) {
							MediaQuery mediaquery = mediaList.mediaQuery(media_i);
							String mediaType = mediaquery.getMedia();
							if (!"".equals(mediaType)) {
								if (!isRegexMatches(mediaType, "mediaType",null)) {
									addError(cleanResult, CSSErrorCode.ERROR_CSS_MEDIATYPE_INVALID, mediaType,
											null);
									stylesheet.deleteRule(currentIndex);
									currentIndex--;
									isInvalid = true;
									// Once the rule is deleted, the remaining queries and the
									// child rules are skipped.
									break;
								}
							}
							List<Property> mediaPropertiesList = mediaquery.getProperties();
							validateCSSProperties(rule, mediaPropertiesList);
						}
					}
					if (!isInvalid) {
						CSSRuleList mediaStyleRules = mediaRule.getCssRules();
						for (int j = 0; j < mediaStyleRules.getLength(); j++) {
							CSSRule mediaStyle = mediaStyleRules.item(j);
							// Only style children can pass; any other child type is removed from
							// the media rule without an error child, with the same index decrement
							// as the outer loop.
							if (!isValidMediaChildRules(mediaStyle, errorMessages, cleanResult)) {
								mediaRule.deleteRule(j);
								j--;
							}
						}
					}
				}
				else if (rule.getType() == CSSRule.PAGE_RULE) {
					CSSPageRule pageRule = (CSSPageRule) rule;
					String pageSelectorName = pageRule.getSelectorText();
					// A bare @page has an empty selector and passes without a regex; otherwise the
					// "pageSelector" regex must match.
					if (isValidSimpleSelectorName(pageSelectorName,"pageSelector")) {
						CSSStyleDeclarationImpl cssProperties = (CSSStyleDeclarationImpl) pageRule.getStyle();
						List<Property> cssPropertiesList = cssProperties.getProperties();
						validateCSSProperties(rule, cssPropertiesList);
					}
					else {
						addError(cleanResult, CSSErrorCode.ERROR_CSS_PAGE_SELECTOR_INVALID, pageSelectorName, null);
						stylesheet.deleteRule(currentIndex);
						currentIndex--;
					}
				}
				else if (rule.getType() == CSSRule.IMPORT_RULE) {
					CSSImportRule importRule = (CSSImportRule) rule;

					// The href must match the "onsiteURL" or the "offsiteURL" regex; a missing
					// regex counts as no match.
					boolean isValidImportURL = isRegexMatches(importRule.getHref(), "onsiteURL",null)
							|| isRegexMatches(importRule.getHref(), "offsiteURL",null);
					if (!(allowAtImport && isValidImportURL)) {
						addError(cleanResult, CSSErrorCode.ERROR_CSS_IMPORT_URL_INVALID, importRule.getHref(), null);
						stylesheet.deleteRule(currentIndex);
						currentIndex--;
					}
				}
				else if (rule.getType() == CSSRule.UNKNOWN_RULE) {
					CSSUnknownRule unknownRule = (CSSUnknownRule) rule;
					String unknownRuleText = unknownRule.getCssText();

					StringBuilder keyFrameRuleBuilder = new StringBuilder();
					String validateKeyFrameCSSRule = null;
					// An unknown rule survives only as a keyframe rule: the selector is the text
					// before the first "{", for example "@keyframes spin", and the body is rebuilt
					// by the keyframe helper. If the selector is rejected or the rebuilt body is
					// empty, the rule is dropped without an error child here.
					if (isAtKeyFrameRule(unknownRuleText)) {
						String keyFrameSelectorString = getKeyFrameSelectorString(unknownRuleText);
						if (keyFrameSelectorString.length() > 0 && isValidSimpleSelectorName(keyFrameSelectorString,"unknownSelector")) {

							ZohoKeyFrameRuleImp zki = new ZohoKeyFrameRuleImp(this, cssPolicy);
							Map<String, String> keyFrameRuleMap = zki.getKeyFrameRuleMap(unknownRuleText);

							String validatedKeyFrameRule = zki.getValidatedKeyFrameRule(cleanResult, keyFrameRuleMap,
									errorMessages);

							if (validatedKeyFrameRule.length() > 0) {
								keyFrameRuleBuilder.append(keyFrameSelectorString + "{" + "\n");
								keyFrameRuleBuilder.append(validatedKeyFrameRule + "\n" + "}" + "\n");
								validateKeyFrameCSSRule = keyFrameRuleBuilder.toString();
							}
						}
						// Delete-then-insert at the same index without a decrement, so the loop's
						// increment moves past the rebuilt rule rather than revisiting it.
						stylesheet.deleteRule(currentIndex);
						if (validateKeyFrameCSSRule != null) {
							stylesheet.insertRule(validateKeyFrameCSSRule, currentIndex);
						}
						else {
							currentIndex--;
						}
					}
					else {
						addError(cleanResult, CSSErrorCode.ERROR_CSS_UNKNOWNRULE, unknownRuleText, null);
						stylesheet.deleteRule(currentIndex);
						currentIndex--;
					}
				}
			}
			catch (DOMExceptionImpl e) {
				// A keyframe rule whose rebuilt text insertRule refused is already deleted.
				if (rules.item(currentIndex) == rule) {
					stylesheet.deleteRule(currentIndex);
				}
				// Decrements whether or not a delete happened just above, as the other branches do
				// after a delete.
				currentIndex--;
			}
			
		}
		CSSStyleSheetImpl resultStyleSheet = (CSSStyleSheetImpl) stylesheet;

		// The text is trimmed and, when non-empty, framed by newlines; an empty result stays empty
		// and is not wrapped in CDATA.
		cleanedCSS = resultStyleSheet.getCssText(cssFormatter).trim();

		cleanedCSS = (cleanedCSS.length() > 0) ? "\n" + cleanedCSS + "\n" : cleanedCSS;

		if (isCdata && cleanedCSS.trim().length() > 0) {
			cleanedCSS = "<![CDATA[" + cleanedCSS + "]]>";
		}
		cleanResult.setParsedObject(cleanedCSS);
		cleanResult.setMatch(true);
	}

	private void validateCSSProperties(CSSRule rule, List<Property> cssPropertiesList) throws RuleException, ValidationException {
		// Each call gets a fresh result, and none of its children are added to the stylesheet's
		// result.
		CleanResult propertyCleanResult = new CleanResult(rule, cssValueRule);
		CSSPropertyValidator propertyValidator = new CSSPropertyValidator(rule, cssValueRule, propertyCleanResult);
		propertyCleanResult.setParsedObject(cssPropertiesList);
		propertyValidator.validate(propertyCleanResult);
	}

	public boolean isValid(Object value) {
		// False for null, for the literal string "null" and for the empty string.
		return (value != null && !value.equals("null") && !value.equals(""));
	}

	private boolean isValidSelectorName(String selectorText) throws ValidationException, RuleException {
		try {
			// Every style selector is checked against the one selector rule stored under "all". A
			// failed match still passes in learning mode after updating that rule. With no rule,
			// learning mode adds an EQUALS rule from this selector. Otherwise the thrown
			// ValidationException falls to the outer catch and yields false, so the style rule is
			// removed.
			Rule selectorRule = cssValueRule.getSelectorRule("all");
			if (selectorRule != null) {
				try {
					CleanResult result = Validator.validateObject(selectorText, selectorRule);
					if (result.isMatched()) {
						return true;
					}
				}
				catch (Exception e) {
					// Errors while matching are only logged, and the selector is then treated as a
					// failed match.
					Log.severeLog(LOGGER, "Exception while validating selector : {0}", e.getMessage());
				}

				if (this.cssPolicy.isLearningModeEnabled()) {
					selectorRule.update(selectorText);
					return true;
				}
				return false;
			}
			else {
				if (this.cssPolicy.isLearningModeEnabled()) {
					Rule srule = Rule.getRule(this.cssPolicy, null, selectorText, OPERATOR.EQUALS);
					cssValueRule.addSelectorRule("all", srule);
					return true;
				}
				else {
					throw new ValidationException(CSSErrorCode.ERROR_SELECTOR_RULE_NOT_FOUND,new CleanResult(null,cssValueRule));
				}
			}
		}
		catch (Exception e) {
			Log.severeLog(LOGGER, "Exception while parsing value : {0}", e.getMessage());
			return false;
		}
	}

	public boolean isValidSimpleSelectorName(String selectorName,String policyRegexName) {
		// An empty name passes; otherwise the named policy regex must match the whole text.
		return selectorName.isEmpty() ? true : isRegexMatches(selectorName, policyRegexName,null);
	}

	private boolean isRegexMatches(String text, String policyRegexName,Pattern cssSelectorDefaultRegex) {
		RegexpPolicy regexPolicy = getPatternRule(policyRegexName);
		// The policy regex wins over the default; with neither available the result is false.
		Pattern regexPattern = (regexPolicy == null) ? cssSelectorDefaultRegex : regexPolicy.getPattern();
		return (regexPattern == null) ? false : regexPattern.matcher(text).matches();
	}

	public RegexpPolicy getPatternRule(String regexname) {
		// Regex policies are looked up by name as REGEXP entries of the rule's policy; a missing
		// name gives null.
		Policy policy = this.cssValueRule.getPolicy();
		if (policy != null) {
			Policy regexPolicy = policy.getPolicy(Policy.POLICY_TYPE.REGEXP, regexname);
			if (regexPolicy != null) {
				return (RegexpPolicy) regexPolicy;
			}
		}
		return null;
	}

	private boolean isAtKeyFrameRule(String unknownRuleText) throws ValidationException, RuleException {
		// With no "keyframe" selector rule, every unknown rule is rejected with an error child.
		Rule keyFrameRule = this.cssValueRule.getSelectorRule("keyframe");
		if (keyFrameRule != null) {
			try {
				CleanResult result = Validator.validateObject(unknownRuleText, keyFrameRule);
				return result.isMatched();
			}
			catch (ParseException e) {
				Log.severeLog(LOGGER, "Exception while parsing value : {0}", e.getMessage());
				return false;
			}
		}
		else {
			return false;
		}
	}

	public String getKeyFrameSelectorString(String kf) {
		// "@keyframes x{0%{top:0}}" gives "@keyframes x"; text with no brace gives "", which the
		// caller rejects.
		return (kf.indexOf("{") != -1) ? kf.substring(0, kf.indexOf("{")).trim() : "";
	}

	private boolean isValidMediaChildRules(CSSRule mediaChildRule, List<ErrorCode> errorMessages, CleanResult cleanResult) throws ValidationException, RuleException {

		if (mediaChildRule.getType() == CSSRule.STYLE_RULE) {
			CSSStyleRule styleRule = (CSSStyleRule) mediaChildRule;
			if (!isValidSelectorName(styleRule.getSelectorText().toLowerCase())) {
				addError(cleanResult, CSSErrorCode.ERROR_CSS_AT_MEDIA_SELECTOR_INVALID, styleRule.getSelectorText(),
						null);
				return false;
			}
			CSSStyleDeclarationImpl cssProperties = (CSSStyleDeclarationImpl) styleRule.getStyle();
			List<Property> cssPropertiesList = cssProperties.getProperties();

			validateCSSProperties(mediaChildRule, cssPropertiesList);
			return true;
		}
		// Non-style children are rejected without an error child.
		return false;
	}
	
	/**
	 * The child holds the offending text and the rule, and an exception with the error code, so
	 * addChild files it among the error children.
	 */
	public void addError(CleanResult result, CSSErrorCode errorCode, String text, Rule rule) {
		// The child holds the offending text, and the array passed with the code supplies the
		// message arguments.
		CleanResult innerResult = new CleanResult(text, rule);
		innerResult.setException(new ValidationException(errorCode, new Object[] { text }, innerResult));
		result.addChild(innerResult);
	}

	/**
	 * Logs the line and column of each syntax report at FINE and throws nothing.
	 */
	class CSSErrorHandler implements ErrorHandler {
		public void error(CSSParseException exception) throws CSSException {
			LOGGER.log(Level.FINE, "CSS Syntax Error at [ line - {0}  : column - {1} ]", new Object[] {exception.getLineNumber(),exception.getColumnNumber() });
		}

		public void fatalError(CSSParseException exception) throws CSSException {
			LOGGER.log(Level.FINE, "CSS Syntax Fatal Error at [ line - {0}  : column - {1} ]", new Object[] { exception.getLineNumber(), exception.getColumnNumber() });
		}

		public void warning(CSSParseException exception) throws CSSException {
			LOGGER.log(Level.FINE, "CSS Syntax Warning [ line - {0}  : column - {1} ]", new Object[] { exception.getLineNumber(),exception.getColumnNumber() });
		}
	}

}
