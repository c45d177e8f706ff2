/*
 * Maps policy types to the classes that build them and to their XML tag names. One getPolicy
 * builds a policy from a configuration element, the other an empty named policy for learned data.
 * getPolicyType and getPolicyTag convert between the seven tags and types in both directions.
 * Unmatched input gives null.
 */
package com.zoho.waf.rule.policy;

import com.zoho.waf.http.rule.HTTPPolicy;
import com.zoho.waf.rule.RuleException;

import org.w3c.dom.Element;

public class WAFPolicyFactory {
	
	public static Policy getPolicy(Policy parentPolicy, Policy.POLICY_TYPE type, Element templateElement)
			throws  RuleException, WAFPolicyException {		
		// A switch on a null enum throws NullPointerException, so a null type is turned into
		// ERROR_POLICY_NOT_SUPPORTED here instead.
		if(type==null) {
			throw new WAFPolicyException(WAFPolicyErrorCode.ERROR_POLICY_NOT_SUPPORTED);
		}
		switch (type) {
		
		case ATTRIBUTE:			
			return new AttributePolicy(parentPolicy, templateElement, type);
		case HTML:
		case CSS:
			return new Policy(parentPolicy, templateElement, type);
		case HTTP:
			return new HTTPPolicy(parentPolicy, templateElement, type);
		case REGEXP:
			return new RegexpPolicy(parentPolicy, templateElement, type);
		case JSONOBJECT:
			return new JSONObjectPolicy(parentPolicy, templateElement, type);
		case JSONARRAY:
			return new Policy(parentPolicy, templateElement, type);
		// ROOT and any other type not listed above give null rather than an exception.
		default:
			break;
		}
		return null;
	}
	
	public static Policy getPolicy(Policy parentPolicy, String learnedPolicyName, Policy.POLICY_TYPE type) {
		// The type must not be null here, as the switch would throw NullPointerException; only
		// HTTP, JSONOBJECT, JSONARRAY, HTML and CSS have learned forms.
		switch (type) {
		
		case HTTP:
			return new HTTPPolicy(parentPolicy,learnedPolicyName, type);		
		case JSONOBJECT:
			return new JSONObjectPolicy(parentPolicy, learnedPolicyName, type);
		case JSONARRAY:
		case HTML:
		case CSS:
			return new Policy(parentPolicy, learnedPolicyName, type);
		default:
			break;
		}
		return null;
	}

	static Policy.POLICY_TYPE getPolicyType(String nodeName) {
		
		// An unknown tag gives null; a null tag makes the string switch throw
		// NullPointerException.
		switch (nodeName) {
		
		case "protocol-http-policy":
			return Policy.POLICY_TYPE.HTTP;	
		case "regexp-policy":
			return Policy.POLICY_TYPE.REGEXP;
		case "jsonobject-policy":
			return Policy.POLICY_TYPE.JSONOBJECT;
		case "jsonarray-policy":
			return Policy.POLICY_TYPE.JSONARRAY;
		case "html-policy":
			return Policy.POLICY_TYPE.HTML;
		case "css-policy":
			return Policy.POLICY_TYPE.CSS;
		case "attribute-policy":
			return Policy.POLICY_TYPE.ATTRIBUTE;
		default:
			break;
		}
		return null;

	}
	
	public static String getPolicyTag(Policy.POLICY_TYPE type) {
		
		// The inverse of getPolicyType: HTTP gives "protocol-http-policy", which getPolicyType
		// maps back to HTTP.
		switch (type) {
		
		case ATTRIBUTE:
			return "attribute-policy";
		case HTTP:
			return "protocol-http-policy";
		case JSONOBJECT:
			return "jsonobject-policy";
		case CSS:
			return "css-policy";
		case HTML:
			return "html-policy";
		case JSONARRAY:
			return "jsonarray-policy";
		case REGEXP:
			return "regexp-policy";
		default:
			break;
		}
		return null;

	}

}
