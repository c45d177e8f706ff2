/*
 * Extends the value rule for string inputs with regular expressions. The sources are a single
 * compiled pattern, named regexp policies and inline patterns, read from XML or passed in by the
 * allow-list constructor. During learning, the parent's update collects values until it reports
 * ready. create then turns the collected list into one generated pattern, clears the list and
 * switches the operator to REGEX_MATCHES, and later updates extend that pattern one value at a
 * time. The generator's vectors are kept for XML output, where their ids and vulnerability names
 * are written next to the pattern and the regexp-list.
 */
package com.zoho.waf.rule;

import com.zoho.waf.TYPE;
import com.zoho.waf.evilRegexFinder.Vector;
import com.zoho.waf.regex.RegexGenerator;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.rule.policy.RegexpPolicy;
import com.zoho.waf.util.CommonUtil;
import com.zoho.waf.util.XMLUtil;
import com.zoho.waf.util.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StringValueRule extends ValueRule{

	/**
	 * Single pattern for the rule. It is set from the regex attribute, from the value when the
	 * operator is a regex one, or by create, update or setPattern; isPatternRule reports whether
	 * it is set.
	 */
	protected Pattern regex = null;
	/**
	 * Stays null until a regexp entry with a valid policy attribute is read, which is why toJSON
	 * and toXML check for null before using it.
	 */
	List<String> regexNameList = null;//names of regexp policies
	/**
	 * Vectors reported by the last RegexGenerator run. toXML writes them only when the list is
	 * non-empty, so it starts as an empty list rather than null.
	 */
	List<Vector> regexVectors = new ArrayList<Vector>();
	List<Integer> vectIds = new ArrayList<Integer>();
	/**
	 * Inline patterns from regexp entries that carry a value but no valid policy, or the caller's
	 * list from the allow-list constructor.
	 */
	List<Pattern> regexPatternList = null; //List of regex patterns

	private static final Logger LOGGER = Logger.getLogger(StringValueRule.class.getName());

	public StringValueRule(Rule parent, Element element) {
		super(parent,element);
		if(getTypeObject() == null){
			this.typeObject = TYPE.STRING;
		}
		// The regex attribute is compiled at once, so an invalid pattern fails construction with
		// PatternSyntaxException.
		String regex = XMLUtil.getAttribute(element, "regex");
		if(regex != null){
			this.regex = Pattern.compile(regex);
		}
		Element regexps = XMLUtil.getFirstChildElementByTagName(element, "regexp-list");
		if(regexps != null){
			List<Element> regexp = XMLUtil.getChildElementsByTagName(regexps,"regexp");
			if(regexp.size() > 0){
				for(Element regexEle :regexp){
					// Policy takes precedence: an entry with both attributes is recorded only by
					// its policy name, and its value is ignored.
					String policy = XMLUtil.getAttribute(regexEle, "policy");
					String value = XMLUtil.getAttribute(regexEle, "value");
					if(CommonUtil.isValid(policy)){
						if(regexNameList == null){
							regexNameList = new ArrayList<String>();
						}
						regexNameList.add(policy);
					}else if(CommonUtil.isValid(value)) {
						if(regexPatternList == null) {
							regexPatternList = new ArrayList<Pattern>();
						}
						regexPatternList.add(Pattern.compile(value));
					}
				}
			}
		}
		// A regex operator given in XML wins over the regex attribute, because the pattern is
		// recompiled from the value attribute. Without an operator, any regex source implies
		// REGEX_MATCHES, and otherwise the rule uses plain EQUALS.
		OPERATOR operator = getOperator();
		if(operator != null){
			if(operator == OPERATOR.REGEX_MATCHES || operator == OPERATOR.REGEX_FIND){
				this.regex = Pattern.compile(getValue());
			}
		}else if(this.regex != null || regexNameList != null || regexPatternList != null){
				setOperator(OPERATOR.REGEX_MATCHES);
		}else{
				setOperator(OPERATOR.EQUALS);
		}
	}

	public StringValueRule(Rule parent,String name, Object value,OPERATOR operator){
		super(parent,name,value,TYPE.STRING);
		setOperator(operator);
	}

	public StringValueRule(Rule parent,String name, Object value){
		super(parent,name,value,TYPE.STRING);
	}

	/**
	 * Builds a rule from an allow list without XML. The pattern list is stored as the caller's
	 * list object, so later changes to that list show in this rule. An action name that matches no
	 * Rule.ACTION constant makes valueOf throw IllegalArgumentException. Each allowed value goes
	 * through addValue, so it is sanitized and deduplicated.
	 */
	public StringValueRule(String name, List<Pattern> allowedRegexps, List<String> allowedValues,String action, String description) {
		super(null, null);
		this.name = name;
		this.typeObject = TYPE.STRING;
		if(action != null) {
			this.action = Rule.ACTION.valueOf(action);
		}
		this.regexPatternList = allowedRegexps;
		if(allowedValues != null) {
			for(String allowedValue : allowedValues) {
				addValue(allowedValue);
			}
		}
	}

	public Pattern getRegex() {
		return regex;
	}

	@Override
	public void create() {
		List<String> list = getValueListOrValue();
		if(list == null) {
			return;
		}
		super.create();
		try{
				RegexGenerator generator = new RegexGenerator(list);
				String generatedRegex = generator.getRegex();
				regexVectors = generator.getRegexVectors();
				regex = Pattern.compile(generatedRegex);
				setOperator(OPERATOR.REGEX_MATCHES);
		}
		catch(Exception e)
		{
			Log.severeLog(LOGGER,"CREATE : Exception occurred while generating regex exception : {0}, Rule Name : {1} , value : {2} " ,new Object[]{e.getMessage(),getName(),list});
		}
		resetValueList();
	}

	@Override
	public boolean update(Object value) {
		boolean ready = super.update(value);
		if(ready){
			try{
				// The current regex is passed in so the generator can extend it with the value, which
				// a ready rule no longer collects. It is recompiled only when the pattern text changes.
				RegexGenerator generator = new RegexGenerator(List.of(value.toString()),regex);
				String generatedRegex = generator.getRegex();
				regexVectors = generator.getRegexVectors();
				if(regex==null || !generatedRegex.equals(getRegex().pattern())){
						regex = Pattern.compile(generatedRegex);
						setOperator(OPERATOR.REGEX_MATCHES);
				}
			}catch(Exception e){
				Log.severeLog(LOGGER,"UPDATE : Exception occurred while generating regex exception : {0}, value : {1}  , Exising regex {2}, Rule : {3} ",new Object[]{e.getMessage(),value,regex,getName()});
			}
		}
		return ready;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject object = super.toJSON();
		if(object == null){
			object = new JSONObject();
		}
		if(regex != null){
			object.put("regex", regex.pattern());
		}
		if(regexNameList != null && regexNameList.size() > 0) {
				JSONArray nameList = new JSONArray();
				for(String reName : regexNameList) {
						nameList.put(reName);
				}
				object.put("policy",nameList);
		}
		if(regexPatternList != null && regexPatternList.size() > 0) {
				JSONArray patternList = new JSONArray();

				for(Pattern rePattern : regexPatternList) {
					patternList.put(rePattern.toString());
				}
				object.put("regex-pattern",patternList);
		}
		return object;
	}

	@Override
	public Element toXML(Element grandParent, Document doc) {
		// Attributes go on the element the parent created, but the method returns grandParent,
		// matching the parent's return value.
		Element grandEle = super.toXML(grandParent, doc);
			if(regex != null){
					grandEle.setAttribute("regex", regex.pattern());
			}
			// Vector ids are comma-joined in order, while a vulnerability name is added once per
			// vulnerability number. For vectors with ids 3, 5 and 8 and vulnerability numbers 1, 1
			// and 2, the attributes become "3,5,8" and two names. The substring calls drop the
			// trailing comma and need at least one vector, which the size check ensures.
			if(regexVectors.size()>0){
					StringBuilder strVectId = new StringBuilder();
					List<Integer> vectVulnIdList = new ArrayList<Integer>();
					StringBuilder strVectVuln = new StringBuilder();
					for(Vector vectObj : regexVectors){
						int vectorId = vectObj.getVid();
						strVectId.append(vectorId+",");
						String vulnName = vectObj.getVulnerabilityObj().getFullname();
						int vulnNo = vectObj.getVulnerability();
						if(!(vectVulnIdList.contains(vulnNo))) {
							vectVulnIdList.add(vulnNo);
							strVectVuln.append(vulnName+",");
						}
					}
					grandEle.setAttribute("vector-ids",strVectId.substring(0,strVectId.length()-1));
					grandEle.setAttribute("vulnerabilities",strVectVuln.substring(0,strVectVuln.length()-1));
			}

			// One regexp-list element holds both named policies and inline patterns. When both
			// lists are non-empty it is appended twice; the DOM moves an already attached child,
			// so it still appears once with all entries. When both lists are empty it is created
			// but never attached.
			Element parent = doc.createElement("regexp-list");
			if(regexNameList != null && regexNameList.size() > 0) {
				for(String reName : regexNameList) {
						Element child = doc.createElement("regexp");
						child.setAttribute("policy", reName);
						parent.appendChild(child);
				}
				grandEle.appendChild(parent);
			}

			if(regexPatternList != null && regexPatternList.size() > 0) {
				for(Pattern rePattern : regexPatternList) {
					Element child = doc.createElement("regexp");
					child.setAttribute("value", rePattern.toString());
					parent.appendChild(child);
				}
				grandEle.appendChild(parent);
			}

		return grandParent;
	}

	public List<String> getRegexNameList(){
		return regexNameList;
	}

	public List<Pattern> getRegexPatternList() {
		return this.regexPatternList;
	}

	/**
	 * Resolves a regexp policy name among the owning policy's REGEXP policies. Returns null when
	 * the rule has no policy or the name is unknown.
	 */
	public RegexpPolicy getPatternRule(String regexname){
		Policy policy = getPolicy();
		if(policy != null){
			Policy regexPolicy = policy.getPolicy(Policy.POLICY_TYPE.REGEXP, regexname);
			if(regexPolicy != null){
				return (RegexpPolicy)regexPolicy;
			}
		}
		return null;
	}

	/**
	 * Replaces the pattern without touching the operator, the vectors or the other lists.
	 */
	public void setPattern(Pattern uriPattern) {
		this.regex = uriPattern;
	}

	public boolean isPatternRule() {
		return this.regex != null;
	}
}
