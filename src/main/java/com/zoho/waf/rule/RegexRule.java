/*
 * Holds a regex rule whose pattern is either compiled from the element's "value" attribute or
 * looked up by name in a regexp policy of the enclosing Policy when it is asked for. Learning goes
 * through create, which builds one pattern from the collected values with RegexGenerator. After
 * that, update widens the current pattern with each new value once the base class reports the rule
 * ready. The compiled pattern and the generator's vectors are the shared state that toJSON and
 * toXML write out, together with the policy name.
 */
package com.zoho.waf.rule;

import com.zoho.waf.TYPE;
import com.zoho.waf.evilRegexFinder.Vector;
import com.zoho.waf.regex.RegexGenerator;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.rule.policy.RegexpPolicy;
import com.zoho.waf.util.CommonUtil;
import com.zoho.waf.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RegexRule extends ValueRule {
	protected Pattern regex=null;
	String regexName=null;
	List<Vector> regexVectors=new ArrayList<Vector>();
	List<Integer>vectIds=new ArrayList<Integer>();
	
	
	public RegexRule ( Rule parent, Element element) {
		super(parent, element);
		// A regex rule built from an element with no type attribute is still marked as REGEX.
		if(getTypeObject()==null) {
			this.typeObject=TYPE.REGEX;
		}
		String policy=XMLUtil.getAttribute(element, "policy");
		String value=XMLUtil.getAttribute(element, "value");
		
		// A named policy wins over a literal value; regex then stays null, and getRegex resolves
		// the pattern from the policy on each call.
		if(CommonUtil.isValid(policy)) {
			this.regexName=policy;
		}
		else if(CommonUtil.isValid(value)){
		this.regex=Pattern.compile(value);
		}
		// For the two regex operators the pattern is recompiled from getValue(), replacing any
		// pattern set above and also filling regex when a policy name was given.
		if(this.getOperator()!=null && (this.getOperator()==OPERATOR.REGEX_MATCHES || this.getOperator()==OPERATOR.REGEX_FIND)) {
		this.regex=Pattern.compile(this.getValue());
			
		}
		
	}
	
	/**
	 * Prefers the directly held pattern; otherwise finds the REGEXP policy named regexName in the
	 * nearest enclosing Policy, returning null when there is no enclosing Policy or no policy of
	 * that name.
	 */
	public Pattern getRegex() {
		if(regex!=null) {
			return regex;
		}else {
			Policy policy=getPolicy();
			if(policy!=null) {
				Policy regexPolicy=policy.getPolicy(Policy.POLICY_TYPE.REGEXP, this.regexName);
				if(regexPolicy!=null) {
					return ((RegexpPolicy)regexPolicy).getPattern();
				}
			}
		}
		return null;
	}

	@Override
	public void create() {
		List<String> list=this.getValueListOrValue();
		// With no collected values, nothing is built and super.create() is skipped as well.
		if(list==null) {
			return;
		}
		super.create();
		RegexGenerator regexGen=new RegexGenerator(list);
		String modifiedRegex=regexGen.getRegex();
		this.regexVectors=regexGen.getRegexVectors();
		this.regex=Pattern.compile(modifiedRegex);
		// The collected values are now folded into the pattern, so the list is cleared.
		this.resetValueList();
		
	}
	
	@Override
	public boolean update(Object newValue) {
		boolean ready=super.update(newValue);
		if(ready) {
			// A ready rule no longer collects values, so the regex is extended with this one.
			RegexGenerator regexGen=new RegexGenerator(List.of(newValue.toString()), regex);
			String modifiedRegex=regexGen.getRegex();
			this.regexVectors=regexGen.getRegexVectors();
			// Compiles only when there was no pattern before or the generator produced different
			// text; when regex is non-null, getRegex() returns it, so this compares against the
			// current pattern.
			if(regex==null || !modifiedRegex.equals(getRegex().pattern())) {
				this.regex=Pattern.compile(modifiedRegex);
			}
		}
		return ready;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json=super.toJSON();
		if(json==null) {
			json= new JSONObject();
		}
		// A rule can carry both a compiled pattern and a policy name, and both are written when
		// present.
		if(regex!=null) {
			json.put("regex", regex.pattern());
		}
		if(regexName!=null) {
			json.put("regex-name", regexName);
		}
		return json;
	}

	@Override
	public Element toXML(Element parent, Document doc) {
		Element ele=super.toXML(parent, doc);
		if(regex!=null) {
			ele.setAttribute("value", regex.pattern());
		}
		
		// Vector ids are joined with commas, and vulnerability names are deduplicated by
		// vulnerability number; vectors with numbers 3, 3 and 5 give two names. The trailing comma
		// is cut off, which is safe because the list is non-empty.
		if(regexVectors.size()>0) {
			StringBuilder strVectId=new StringBuilder();
			List<Integer>vectVulnIdList=new ArrayList<Integer>();
			StringBuilder strVectVuln=new StringBuilder();
			
			for(Vector vectObj:regexVectors) {
				int vectorId = vectObj.getVid();
				strVectId.append(vectorId+",");
				String vulnName= vectObj.getVulnerabilityObj().getFullname();
				int vulnNo=vectObj.getVulnerability();
				
				if(!vectVulnIdList.contains(Integer.valueOf(vulnNo))){
					vectVulnIdList.add(Integer.valueOf(vulnNo));
					strVectVuln.append(vulnName+",");	
				}		
			}
			
			ele.setAttribute("vector-ids", strVectId.substring(0,strVectId.length()-1));
			ele.setAttribute("vulnerabilities", strVectVuln.substring(0,strVectVuln.length()-1));
		}
		
		
		if(regexName!=null) {
			ele.setAttribute("policy", regexName);
		}
		
		
		return parent;
	}
	
	/**
	 * Same policy lookup as getRegex, but for any given name, and it returns the policy object
	 * rather than its pattern.
	 */
	public RegexpPolicy getPatternRule(String regexname) {
		Policy policy=getPolicy();
		if(policy!=null) {
			Policy regexPolicy=policy.getPolicy(Policy.POLICY_TYPE.REGEXP, regexname);
			if(regexPolicy!=null) {
				return ((RegexpPolicy)regexPolicy);
			}
		}
		return null;
	}
	
	public void setPattern(Pattern uriPattern) {
		this.regex=uriPattern;
	}
	/**
	 * True only when a pattern is held directly; a rule naming a policy without a regex operator
	 * reports false.
	 */
	public boolean isPatternRule() {
		return regex!=null;
	}

}
