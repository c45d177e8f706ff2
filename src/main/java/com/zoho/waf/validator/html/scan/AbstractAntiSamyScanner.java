/*
 * Cleans an HTML fragment from a stream of element, text and comment events, holding open elements
 * on a stack. Every open element collects its cleaned content. When it ends, its state, set from
 * the tag rule at its start, decides what goes into the element below it on the stack. Every
 * change is added to the CleanResult as a child result, and the result matches only when no change
 * was counted. A scan must run startScan, then the events in document order with each start
 * matched by an end, then endScan. The fields hold the state of one scan, so one instance runs one
 * scan at a time.
 */
package com.zoho.waf.validator.html.scan;

import com.steadystate.css.dom.CSSStyleDeclarationImpl;
import com.steadystate.css.dom.CSSStyleSheetImpl;
import com.steadystate.css.format.CSSFormat;
import com.steadystate.css.parser.CSSOMParser;
import com.steadystate.css.parser.SACParserCSS3;
import com.zoho.waf.rule.HTMLRule;
import com.zoho.waf.rule.HTMLTagRule;
import com.zoho.waf.rule.NameValueRule;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.Rule.ACTION;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.validator.CSSPropertyValidator;
import com.zoho.waf.validator.CSSValueValidator;
import com.zoho.waf.validator.CleanResult;
import com.zoho.waf.validator.ParseException;
import com.zoho.waf.validator.ScanException;
import com.zoho.waf.validator.ValidationException;
import com.zoho.waf.validator.Validator;
import com.zoho.waf.validator.html.HTMLErrorCode;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.ErrorHandler;
import org.w3c.css.sac.InputSource;

/**
 * The decisions both scanners share. A scanner hands the elements, text and comments of the
 * parsed fragment in document order to startElement, characters, comment and endElement: the DOM
 * scanner while it walks the built fragment, the SAX scanner as the events come. Each open element
 * keeps its cleaned content apart until it ends, when its tag rule decides whether the tag, its
 * content, both or neither reach the enclosing element. So one input gives one cleaned HTML in
 * both modes.
 */
public abstract class AbstractAntiSamyScanner {

	/**
	 * An action named onInvalidXTag means: do X when an attribute fails.
	 */
	private static final String ON_INVALID = "onInvalid";

	protected final HTMLRule policy;
	private CleanResult result;
	/**
	 * The bottom entry is a nameless root whose content becomes the output.
	 */
	private Deque<OpenElement> open;
	/**
	 * Read from the policy once per scan.
	 */
	private boolean learning;
	/**
	 * Counts every reported change. endScan matches only when it is zero.
	 */
	private int changes;
	/**
	 * Created on first use, then reused across scans of this instance.
	 */
	private CSSOMParser cssParser;

	protected AbstractAntiSamyScanner(HTMLRule policy) {
		this.policy = policy;
	}

	/**
	 * Sets the cleaned HTML as the parsed object of cleanResult and adds a child result, carrying
	 * its error, for each change. The result matches only when nothing had to be changed.
	 */
	public abstract void scan(String html, CleanResult cleanResult) throws ScanException, ValidationException, RuleException;

	/**
	 * Resets all per-scan state, so it must run before any event.
	 */
	protected void startScan(CleanResult cleanResult) {
		this.result = cleanResult;
		this.open = new ArrayDeque<>();
		// The root entry is never removed, so open.peek() always has an element to return.
		this.open.push(new OpenElement(null));
		this.learning = policy.isLearningModeEnabled();
		this.changes = 0;
	}

	/**
	 * Pops the root, which works only when every started element has ended.
	 */
	protected void endScan() {
		result.setParsedObject(open.pop().content.toString());
		result.setMatch(changes == 0);
	}

	/**
	 * Decides the tag by its rule's action. A tag with no rule is filtered, or learned in learning
	 * mode. An onInvalid action validates the attributes and, when one fails, becomes the action
	 * its name gives. Returns false when the element's content is to be skipped, as inside a
	 * removed tag, where nothing is checked or reported.
	 */
	protected boolean startElement(String tagName, Map<String, String> attributes) throws RuleException {
		boolean removedParent = open.peek().removed;
		// Lower-cased, so "DIV" and "div" find the same rule and are written alike.
		OpenElement element = new OpenElement(tagName.toLowerCase());
		open.push(element);
		// A descendant of a removed tag is pushed only so its endElement has an entry to pop.
		if (removedParent) {
			element.removed = true;
			return false;
		}
		String name = element.name;
		HTMLTagRule tagRule = policy.getTagRule(name);
		// Learning adds a validate rule with no attributes to the policy, so later tags of that
		// name find it and are kept.
		if (tagRule == null && learning) {
			tagRule = new HTMLTagRule(name, new HashMap<>(), ACTION.validate, policy);
			policy.addTagRule(tagRule);
		}
		if (tagRule == null) {
			// No rule means neither keepTag nor encodedTag is set, so "<foo>hi</foo>" becomes
			// "hi". Its content is still walked.
			report(HTMLErrorCode.TAG_NOT_ALLOWED, null, null, name);
			return true;
		}
		ACTION action = tagRule.getAction();
		// A truncated tag is kept with no attributes, since element.attributes stays "". It is
		// reported only when there were attributes to drop.
		if (action == ACTION.truncate) {
			if (!attributes.isEmpty()) {
				report(HTMLErrorCode.TAG_CHANGED, tagRule, null, name, action);
			}
		}
		else if (action != ACTION.remove && action != ACTION.filter && action != ACTION.encode && action != ACTION.encodetag) {
			boolean valid = validateAttributes(element, tagRule, attributes);
			// A plain validate action keeps the tag even when attributes failed, with only the
			// passing ones written.
			if (!valid && action.name().startsWith(ON_INVALID)) {
				// onInvalidremoveTag becomes remove, onInvalidfilterTag filter, onInvalidencodeTag encode.
				tagRule = tagRule.mutateAction(action.name().substring(ON_INVALID.length(), action.name().length() - 3));
				// Re-read so the switch below acts on the mutated action.
				action = tagRule.getAction();
			}
		}
		// Stored for endElement's empty-tag checks. It stays null for tags with no rule or inside
		// a removed tag.
		element.rule = tagRule;
		switch (action) {
		// The whole subtree is dropped, and nothing in it is reported.
		case remove:
			element.removed = true;
			report(HTMLErrorCode.TAG_CHANGED, tagRule, null, name, action);
			return false;
		case filter:
			report(HTMLErrorCode.TAG_CHANGED, tagRule, null, name, action);
			break;
		// The start tag is kept as text with its attributes unchecked and escaped as a whole in
		// endElement.
		case encode:
		case encodetag:
			element.encodedTag = "<" + name + toAttributes(attributes) + ">";
			report(HTMLErrorCode.TAG_CHANGED, tagRule, null, name, action);
			break;
		// Covers validate, truncate and onInvalid actions whose attributes all passed. Only a kept
		// style element has its text treated as CSS.
		default:
			element.keepTag = true;
			element.css = "style".equals(name);
		}
		return true;
	}

	/**
	 * Writes the element into the enclosing one. A kept tag with no content is written only where
	 * its rule allows empty tags, and then with a closing tag only where the rule allows one;
	 * otherwise it closes itself.
	 */
	protected void endElement() throws RuleException {
		OpenElement element = open.pop();
		if (element.removed) {
			return;
		}
		StringBuilder parent = open.peek().content;
		// A style sheet is cleaned when its element ends. "</" becomes "<\/", so text such as
		// "</style>" inside the CSS cannot end the element early.
		if (element.css && element.content.length() > 0) {
			element.content = new StringBuilder(cleanCSS(element.content.toString(), false).replace("</", "<\\/"));
		}
		// "<b>" with content "x" becomes "&lt;b&gt;x&lt;/b&gt;".
		if (element.encodedTag != null) {
			parent.append(escape(element.encodedTag, false)).append(element.content).append(escape("</" + element.name + ">", false));
		}
		else if (!element.keepTag) {
			parent.append(element.content);
		}
		else if (element.content.length() > 0) {
			parent.append('<').append(element.name).append(element.attributes).append('>').append(element.content).append("</").append(element.name).append('>');
		}
		else if (learning || element.rule.isAllowedAsEmptyTag()) {
			parent.append('<').append(element.name).append(element.attributes).append(element.rule.isAllowClosingTag() ? "></" + element.name + ">" : " />");
		}
		else {
			// The empty tag is dropped and reported.
			report(HTMLErrorCode.EMPTY_TAG_NOT_ALLOWED, element.rule, null, element.name);
		}
	}

	/**
	 * Text of a style element is kept raw until the element ends and its CSS is checked; any
	 * other text is escaped.
	 */
	protected void characters(String text) {
		OpenElement element = open.peek();
		if (!element.removed) {
			// Escaping here leaves quotes as they are: "a<b" becomes "a&lt;b".
			element.content.append(element.css ? text : escape(text, false));
		}
	}

	protected void comment(String text) {
		if (!open.peek().removed) {
			report(HTMLErrorCode.COMMENT_REMOVED, null, null, text);
		}
	}

	/**
	 * Keeps the attributes that pass, as the element's attribute text, and tells whether all
	 * passed. A style attribute is checked with the policy's CSS rules and keeps what they leave.
	 */
	private boolean validateAttributes(OpenElement element, HTMLTagRule tagRule, Map<String, String> attributes) throws RuleException {
		// The result is false only when a non-style attribute fails. A style attribute whose CSS
		// is all dropped is simply left out.
		boolean valid = true;
		StringBuilder cleaned = new StringBuilder();
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			String name = attribute.getKey().toLowerCase();
			String value = attribute.getValue();
			if ("style".equals(name)) {
				value = cleanCSS(value, true);
				if (value.isEmpty()) {
					continue;
				}
			}
			else if (!isValidAttribute(tagRule, name, value)) {
				valid = false;
				continue;
			}
			// Values are written with quotes escaped as &quot;, so they cannot end the attribute.
			cleaned.append(' ').append(name).append("=\"").append(escape(value, true)).append('"');
		}
		element.attributes = cleaned.toString();
		return valid;
	}

	/**
	 * A data-* attribute is checked with the data rule; any other with the tag's rule for it, or
	 * the policy's. In learning mode the attribute and its value are learned into the tag's rule
	 * and kept.
	 */
	private boolean isValidAttribute(HTMLTagRule tagRule, String name, String value) throws RuleException {
		// The data rule is tried first for data-* names. Without one, the named attribute rule is
		// used as for other attributes.
		NameValueRule attributeRule = name.startsWith("data-") ? tagRule.getDataAttributeRuleByName() : null;
		if (attributeRule == null) {
			attributeRule = tagRule.getAttributeRuleByName(name, value, true);
		}
		// In learning mode the lookup above is done, but nothing is rejected or reported.
		if (learning) {
			return true;
		}
		String text = name + "=\"" + value + "\"";
		if (attributeRule == null) {
			report(HTMLErrorCode.ATTRIBUTE_NOT_ALLOWED, null, null, text);
			return false;
		}
		Exception cause = null;
		// A rule with no composite value rule matches nothing, so the attribute is reported
		// invalid.
		if (attributeRule.getCompositeValueRule() != null) {
			try {
				if (Validator.validateObject(value, attributeRule.getCompositeValueRule()).isMatched()) {
					return true;
				}
			}
			catch (ValidationException | ParseException e) {
				// The failure is kept as the cause of the error reported below.
				cause = e;
			}
		}
		report(HTMLErrorCode.ATTRIBUTE_INVALID, attributeRule, cause, text);
		return false;
	}

	/**
	 * Checks a style attribute's declarations, or a style element's sheet, with the policy's CSS
	 * rules and returns what they keep. It is a change when that differs from the input as the CSS
	 * parser writes it back.
	 */
	private String cleanCSS(String css, boolean declarations) throws RuleException {
		// The HTML policy serves as the rule of the nested CSS validation.
		CleanResult cssResult = new CleanResult(css, policy);
		try {
			if (declarations) {
				new CSSPropertyValidator(css, policy, cssResult).validate(cssResult);
			}
			else {
				new CSSValueValidator(css, policy, cssResult).validate(cssResult);
			}
		}
		catch (ValidationException | ParseException e) {
			report(HTMLErrorCode.CSS_CHANGED, policy, e, css);
			return "";
		}
		// No parsed object counts as everything removed.
		String cleaned = cssResult.getParsedObject() == null ? "" : cssResult.getParsedObject().toString().trim();
		// The comparison is against the input as the same parser writes it back, so spacing alone
		// is not a change. If formatCSS gives null, the equals fails and the CSS is reported as
		// changed.
		if (!cleaned.equals(formatCSS(css, declarations))) {
			report(HTMLErrorCode.CSS_CHANGED, policy, null, css);
		}
		return cleaned;
	}

	private String formatCSS(String css, boolean declarations) {
		// The error handler ignores every parse problem, so malformed input is compared as
		// whatever the parser recovers.
		if (cssParser == null) {
			cssParser = new CSSOMParser(new SACParserCSS3());
			cssParser.setErrorHandler(new ErrorHandler() {
				public void warning(CSSParseException e) {
				}

				public void error(CSSParseException e) {
				}

				public void fatalError(CSSParseException e) {
				}
			});
		}
		// The input is trimmed and non-breaking spaces are removed before it is parsed for
		// comparison.
		InputSource source = new InputSource(new StringReader(css.trim().replace("\u00A0", "")));
		try {
			if (declarations) {
				return ((CSSStyleDeclarationImpl) cssParser.parseStyleDeclaration(source)).getCssText();
			}
			return ((CSSStyleSheetImpl) cssParser.parseStyleSheet(source, null, null)).getCssText(new CSSFormat().setPropertiesInSeparateLines(4)).trim();
		}
		catch (IOException e) {
			return null;
		}
	}

	/**
	 * Each change is a child result holding the changed text and the rule that decided it, with
	 * the error that tells what was done.
	 */
	private void report(HTMLErrorCode code, Rule rule, Throwable cause, Object... args) {
		// args[0] is the changed text, and all args fill the code's message pattern. TAG_CHANGED
		// gets {name, action}.
		CleanResult child = new CleanResult(args[0], rule);
		ValidationException error = new ValidationException(code, args, child);
		if (cause != null) {
			error.setCause(cause);
		}
		child.setException(error);
		result.addChild(child);
		changes++;
	}

	/**
	 * The attributes as given, for an encoded tag, which is escaped as a whole.
	 */
	private static String toAttributes(Map<String, String> attributes) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			text.append(' ').append(attribute.getKey()).append("=\"").append(attribute.getValue()).append('"');
		}
		return text.toString();
	}

	/**
	 * Double quotes are escaped only inside attribute values. 'say "hi" & <go>' as text becomes
	 * 'say "hi" &amp; &lt;go&gt;'.
	 */
	private static String escape(String text, boolean attribute) {
		StringBuilder escaped = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append(attribute ? "&quot;" : "\"");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * An element between its start and its end. With neither keepTag nor encodedTag set, only its
	 * content is written.
	 */
	private static class OpenElement {
		private final String name;
		/**
		 * Null for a tag with no rule and for anything inside a removed tag.
		 */
		private HTMLTagRule rule;
		/**
		 * Stays "" unless validateAttributes runs, so truncated and filtered tags write no
		 * attributes.
		 */
		private String attributes = "";
		private String encodedTag;
		private boolean keepTag;
		private boolean removed;
		/**
		 * True only for a kept style element, whose raw text is CSS.
		 */
		private boolean css;
		private StringBuilder content = new StringBuilder();

		private OpenElement(String name) {
			this.name = name;
		}
	}
}
