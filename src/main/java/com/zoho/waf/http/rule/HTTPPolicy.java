/*
 * Builds an HTTP policy from configuration XML. Named header and parameter defaults go into this
 * policy's own maps. Request rules are checked against the allowed methods and then indexed into
 * the flattened map that getRootFlattenedMap returns, under the HTTP entry. Each request rule is
 * indexed under one component, chosen by a fixed priority: equals or pattern values become keys
 * that map to rule sets, and every other rule lands in the component's plain set. Default rule
 * lookup falls back to the HTTP policies from getPolicyByType. The policy can be written out as
 * full JSON, flattened JSON or XML.
 */
package com.zoho.waf.http.rule;

import com.zoho.waf.rule.COMPONENT;
import com.zoho.waf.rule.CONFIG;
import com.zoho.waf.rule.NameValueRule;
import com.zoho.waf.rule.OPERATOR;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.rule.StringValueRule;
import com.zoho.waf.rule.ValueRule;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.rule.policy.WAFPolicyException;
import com.zoho.waf.util.CommonUtil;
import com.zoho.waf.util.MapAndSet;
import com.zoho.waf.util.StringOrPatternKeyMap;
import com.zoho.waf.util.log.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HTTPPolicy extends Policy{

    private final static Logger LOGGER = Logger.getLogger(HTTPPolicy.class.getName());
    /**
     * Configuration key whose comma-separated value replaces DEFAULT_ALLOWED_METHODS when it is
     * set.
     */
    private static final String HTTP_REQ_METHOD = "http.request.methods";
    /**
     * Filled lazily by getAllowedMethods; it stays null while the key is absent, so the
     * configuration is read again on each call.
     */
    private List<String> allowedMethodList = null;
    private static final ArrayList<String> DEFAULT_ALLOWED_METHODS  = new ArrayList<String>(Arrays.asList("options","get", "post", "put", "patch", "delete"));
    /**
     * Every rule passed to addRequestRule, in the order added, whether or not it was indexed;
     * toJSON and toXML read this list.
     */
    public List<RequestRule> requestRules = new ArrayList<RequestRule>();
    /**
     * Keyed by header name; initHeader rejects a second entry with the same name.
     */
    private Map<String, NameValueRule> headersMap = new HashMap<String, NameValueRule>();
    private Map<String, NameValueRule> paramsMap = new HashMap<String, NameValueRule>();
    /**
     * Set by initHeader for an entry with no valid name, no name rule and learning mode on; read
     * only through isDefaultLearningRuleExist.
     */
    private boolean isDefaultHeaderLearningRule = false;
    
    public HTTPPolicy(Rule parent, Element policyEle, POLICY_TYPE type) throws RuleException,WAFPolicyException {
        super(parent, policyEle, type);
		Map<POLICY_TYPE, Map<COMPONENT, MapAndSet>> flattenedMap = getRootFlattenedMap();
		// Creates the empty HTTP entry that getHTTPFlattenedMap looks up; if the root map is null,
		// indexing is skipped later and rules only reach requestRules.
		if (flattenedMap != null && !flattenedMap.containsKey(POLICY_TYPE.HTTP)) {
			flattenedMap.put(POLICY_TYPE.HTTP, new HashMap<COMPONENT, MapAndSet>());
		}
    }

    public HTTPPolicy(Rule parent, String name, POLICY_TYPE type) {
        super(parent, name, type);
		Map<POLICY_TYPE, Map<COMPONENT, MapAndSet>> flattenedMap = getRootFlattenedMap();
		if (flattenedMap != null && !flattenedMap.containsKey(POLICY_TYPE.HTTP)) {
			flattenedMap.put(POLICY_TYPE.HTTP, new HashMap<COMPONENT, MapAndSet>());
		}
    }



    @Override
    public void initComponent(Element ele) throws RuleException,WAFPolicyException {
        String childTagName = ele.getTagName();
            // The tag name picks the component; anything other than headers, params or requests is
            // handled by Policy.
            COMPONENT component = CONFIG.HTTPPOLICY.getComponent(childTagName);
            switch (component) {
                case headers:
                    initHeaders(ele);
                break;

                case params:
                    initParams(ele);
                break;

                case requests:
                    initRequests(ele);
                break;

                default:
                    super.initComponent(ele);
            }
        
    }


    public void initHeaders(Element root) throws RuleException{
            // getElementsByTagName searches all descendants, so header elements nested below
            // direct children are also read.
            NodeList list = root.getElementsByTagName("header");
            for (int i = 0; i < list.getLength(); i++) {
                Element element = (Element) list.item(i);
                initHeader(element);
            }
    }


    public void initHeader(Element element) throws RuleException{
        NameValueRule rule = new NameValueRule(this, element);
        // A named header is stored; a duplicate name is logged and then throws
        // HEADER_CONFIG_ALREADY_EXISTS. An entry that is unnamed but has a name rule is neither
        // stored nor flagged.
        if(CommonUtil.isValid(rule.getName())) {
            if(headersMap.containsKey(rule.getName())) {
               Log.severeLog(LOGGER, "Header {0} is already exists in http configuration",rule.getName());
               throw new HttpRuleException(HttpRuleErrorCode.HEADER_CONFIG_ALREADY_EXISTS);
            }
			headersMap.put(rule.getName(), rule);
		} else if(rule.getNameRule() == null && rule.isLearningModeEnabled()) {
			isDefaultHeaderLearningRule = true;
		}
    }

    public void initParams(Element root) throws RuleException{
            NodeList list = root.getElementsByTagName("param");
            for (int i = 0; i < list.getLength(); i++) {
                Element element = (Element) list.item(i);
                initParam(element);
            }
    }


    public void initParam(Element element) throws RuleException{
        NameValueRule rule = new NameValueRule(this, element);
        // The name is not validated here, so a null or empty name is itself a key; a second such
        // param throws PARAM_CONFIG_ALREADY_EXISTS.
        if(!paramsMap.containsKey(rule.getName())) {
			paramsMap.put(rule.getName(), rule);
        } else {
			Log.severeLog(LOGGER, "Param {0} is already exists in http configuration",rule.getName());
			throw new HttpRuleException(HttpRuleErrorCode.PARAM_CONFIG_ALREADY_EXISTS);
        }
    }

    public void initRequests(Element root) throws RuleException {
        NodeList list = root.getElementsByTagName("request");
        for (int i = 0; i < list.getLength(); i++) {
            Element requestElement = (Element) list.item(i);
            initRequest(requestElement);
        }
    }

    public void initRequest(Element requestElement) throws RuleException{
        RequestRule requestRule = new RequestRule(this, requestElement);
		// An allow rule without a method rule gets the default method rule first, so its methods
		// exist for the check below.
		if(requestRule.getMethodRule() == null && requestRule.getAction() == Rule.ACTION.allow) {
			requestRule.setDefaultMethodRule();
		}
		List<String> ruleMethods = requestRule.getMethodList();
        List<String> configuredMethods=getAllowedMethods();
        // The configured list wins over the defaults, so allowedMethods is never null here; the
        // rule is rejected unless CommonUtil.contains accepts its methods against that list.
        List<String> allowedMethods=configuredMethods!=null?configuredMethods:DEFAULT_ALLOWED_METHODS;
		if(allowedMethods != null && !CommonUtil.contains(allowedMethods,ruleMethods)) {
            Log.severeLog(LOGGER, "Request rule with path {0} configured with forbidden method {1} , allowed methods {2} ", new Object[]{requestRule.getPath(), requestRule.getMethodList(), allowedMethods});
			throw new HttpRuleException(HttpRuleErrorCode.REQUEST_RULE_METHOD_FORBIDDEN,new Object[]{requestRule.getPath(), requestRule.getMethodList(), allowedMethods});
        }
        addRequestRule(requestRule);
    }
    
    /**
     * Only the first non-null subcomponent, in this order, is used for indexing; a rule with both
     * a path and a method appears only under path. A rule with none of them is not indexed but is
     * still appended to requestRules. HttpAutoLearnerTask calls this directly, without the method
     * check in initRequest.
     */
    public void addRequestRule(RequestRule requestRule) throws RuleException {
        if(requestRule.getPathRule() != null) {
            addRuleBySubcomponent(requestRule, requestRule.getPathRule(), COMPONENT.path);
        } else if(requestRule.getMethodRule() != null) {
            addRuleBySubcomponent(requestRule, requestRule.getMethodRule(), COMPONENT.method);
        } else if(requestRule.getUriRule() != null) {
            addRuleBySubcomponent(requestRule, requestRule.getUriRule(), COMPONENT.uri);
        } else if(requestRule.getRemoteIPRule() != null) {
            addRuleBySubcomponent(requestRule, requestRule.getRemoteIPRule(), COMPONENT.remoteip);
        } else if(requestRule.getQSRule() != null) {
            addRuleBySubcomponent(requestRule, requestRule.getQSRule(), COMPONENT.querystring);
        } else if(requestRule.getServerRule() != null) {
            addRuleBySubcomponent(requestRule, requestRule.getServerRule(), COMPONENT.server);
        } else if(requestRule.getPortRule() != null) {
            addRuleBySubcomponent(requestRule, requestRule.getPortRule(), COMPONENT.port);
        } else if(requestRule.getParameterRules() != null) {
        	addComplexRuleBySubcomponent(requestRule, requestRule.getParameterRules(), COMPONENT.param);
        } else if(requestRule.getHeaderRules() != null) {
        	addComplexRuleBySubcomponent(requestRule, requestRule.getHeaderRules(), COMPONENT.header);
        } else if(requestRule.getFileRules() != null) {
        	addComplexRuleBySubcomponent(requestRule, requestRule.getFileRules(), COMPONENT.file);
        }
        requestRules.add(requestRule);
    }

    /**
     * Param, header and file rules are not keyed by value: the whole request rule goes into the
     * component's set, with an empty map and set created on first use.
     */
    private void addComplexRuleBySubcomponent(RequestRule requestRule, Object subcomponentRules , COMPONENT component) {
		Map<COMPONENT, MapAndSet> flattenedMap = getHTTPFlattenedMap();
		if( flattenedMap != null) {
			if( !flattenedMap.containsKey(component)) {
				flattenedMap.put(component, new MapAndSet(new StringOrPatternKeyMap<String, Object>(), new HashSet<>()));
			}
			flattenedMap.get(component).addEntry(requestRule);
		}
    }

    private void addRuleBySubcomponent(RequestRule requestRule, Rule subcomponentRule, COMPONENT component) throws RuleException {
        Map<COMPONENT, MapAndSet> flattenedMap = getHTTPFlattenedMap();
        if(flattenedMap != null) {
            if(!flattenedMap.containsKey(component)) {
                flattenedMap.put(component, new MapAndSet(new StringOrPatternKeyMap<String, Object>(), new HashSet<>()));
            }
            // Value rules are indexed by each of their values; any other rule type goes into the
            // component's set.
            if(subcomponentRule instanceof ValueRule) {
                ValueRule valueRule = (ValueRule) subcomponentRule;
                // The category decides between a keyed entry (simple or pattern) and the set
                // (complex), but only when the value is new to the map.
                Rule.CATEGORY rulecategory = getCategory(valueRule);
                List<String> values = valueRule.getValueListOrValue();
                // Each value is handled on its own, so a rule with values "/a" and "/b" is added
                // to two sets; a duplicate found at "/b" throws after "/a" has already been
                // indexed.
                for (String val : values) {
                    MapAndSet flattenedValueMapAndSet = flattenedMap.get(component);
                    StringOrPatternKeyMap<String, Set<RequestRule>>  flattenedValMap =   (StringOrPatternKeyMap<String, Set<RequestRule>>)flattenedValueMapAndSet.getMap();
                    Set<RequestRule> requestRuleList = flattenedValMap.get(val);
                    if(requestRuleList == null) {
                        createEntry(requestRule, flattenedValueMapAndSet, rulecategory, val);
                    } else {
                        // Only duplicate allow rules are rejected; any other rule that shares a
                        // key joins the existing set.
                        if(isDuplicateWL(requestRuleList, requestRule)) {
                            AbstractMap.SimpleEntry<String,String> primaryKey =requestRule.getPrimaryKey();
                            // Stays empty when there is no primary key, so the message's {2}
                            // placeholder is blank.
                            String primarykeyStr="";
                            if(primaryKey!=null)
                            {
                                primarykeyStr="Primary key - "+ primaryKey.getKey()+" = "+primaryKey.getValue();
                            }
                            throw new HttpRuleException(HttpRuleErrorCode.REQUEST_RULE_ALREADY_CONFIGURED, new Object[]{requestRule.getPath(), requestRule.getMethodList(),primarykeyStr});
                        } else {
                            requestRuleList.add(requestRule);
                        }
                    }
                }
            } else {
				flattenedMap.get(component).addEntry(requestRule);
            }
        }
    }

    /**
     * True only when the new rule is allow and some existing allow rule has the same path
     * (ignoring case), methods that CommonUtil.contains accepts, and matching primary keys.
     * Example: existing allow "/Login" GET and new allow "/login" GET, both without a key, give
     * true; a deny rule is never a duplicate.
     */
    private boolean isDuplicateWL(Set<RequestRule> set, RequestRule newRule) {
        if(newRule.getAction() == Rule.ACTION.allow) {
            for (RequestRule existingRule : set) {
                if (existingRule.getAction() == Rule.ACTION.allow && 
					existingRule.getPath()!=null && existingRule.getPath().equalsIgnoreCase(newRule.getPath()) && 
					CommonUtil.contains(existingRule.getMethodList(), newRule.getMethodList())) {
                    AbstractMap.SimpleEntry<String , String> newRulePKRule = newRule.getPrimaryKey();
                    AbstractMap.SimpleEntry<String , String> existingRulePKRule = existingRule.getPrimaryKey();
                    // Both keys absent counts as a match; if only one is present the pair is not a
                    // duplicate.
                    if (newRulePKRule == null && existingRulePKRule == null) {
                        return true;
                    }
                    if (newRulePKRule != null && existingRulePKRule != null && newRulePKRule.getKey().equals(existingRulePKRule.getKey()) &&
						newRulePKRule.getValue().equals(existingRulePKRule.getValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void createEntry(RequestRule requestRule, MapAndSet requestRuleMapAndSet ,Rule.CATEGORY rulecategory , String value) {
        StringOrPatternKeyMap<String, Set<RequestRule>>  flattenedValMap =   (StringOrPatternKeyMap<String, Set<RequestRule>>)requestRuleMapAndSet.getMap();
		// Simple and pattern values get a new one-rule set under the value, with the boolean
		// marking a pattern key; a complex value rule goes into the set.
		if(rulecategory == Rule.CATEGORY.simple || rulecategory == Rule.CATEGORY.pattern) {
            Set<RequestRule> requestRuleList = new HashSet<>();
            requestRuleList.add(requestRule);
            flattenedValMap.put(value, requestRuleList, rulecategory == Rule.CATEGORY.pattern);
        } else {
			requestRuleMapAndSet.addEntry(requestRule);
        }
    }
    
    /**
     * EQUALS takes precedence, so an equals rule is simple even if it is a pattern rule; a pattern
     * StringValueRule is pattern; everything else is complex.
     */
    private Rule.CATEGORY getCategory(ValueRule valueRule) {
		OPERATOR operator = valueRule.getOperator();
		if(OPERATOR.EQUALS == operator) {
			return Rule.CATEGORY.simple;
		}else if (valueRule instanceof StringValueRule && ((StringValueRule)valueRule).isPatternRule()) {
			return Rule.CATEGORY.pattern;
		}
		return Rule.CATEGORY.complex;
	}
    
    
    /**
     * Output shape: each component name maps to {FLATTEN_REQ_RULE: {key: [rules]},
     * COMPLEX_REQ_RULE: [rules]}. Empty arrays and objects are left out.
     */
    public org.json.JSONObject toFlattenedJSON() {
        // Starts from the Policy JSON. It reads the shared flattened map rather than requestRules,
        // and adds one object per component named by its enum constant.
        org.json.JSONObject finalcompFlattenedObject = super.toJSON();
        Map<COMPONENT, MapAndSet> flattenedMap = getHTTPFlattenedMap();
        if(flattenedMap != null) {
            for(Map.Entry<COMPONENT, MapAndSet> component : flattenedMap.entrySet()) {
                MapAndSet componentFlattenedMapAndSet = component.getValue();
                Map<String, Object> componentflattenedMap = componentFlattenedMapAndSet.getMap();
                org.json.JSONObject fcompFlattenedObject = new org.json.JSONObject();
                JSONArray array =new JSONArray();
                org.json.JSONObject compFlattenedObject = new org.json.JSONObject();
                for(Map.Entry<String, Object> compflattenedmapEntry : componentflattenedMap.entrySet()) {
                    String key = compflattenedmapEntry.getKey();
                    // Each key holds the set of rules indexed under that value.
                    Set<Object> requestRules = (Set<Object>)compflattenedmapEntry.getValue();
                    JSONArray reqRuleArray =new JSONArray();
                    for(Object rule : requestRules) {
                        RequestRule reqRule= (RequestRule) rule;
                        reqRuleArray.put(reqRule.toJSON());
                    }
                    compFlattenedObject.put(key, reqRuleArray);
                }
                if(compFlattenedObject.length() > 0) {
                    fcompFlattenedObject.put("FLATTEN_REQ_RULE", compFlattenedObject);
                }
                Set<Object> list = componentFlattenedMapAndSet.getSet();
                for(Object rule : list) {
                    RequestRule reqRule= (RequestRule) rule;
                    array.put(reqRule.toJSON());
                }  
                if(array.length() > 0) {
                    fcompFlattenedObject.put("COMPLEX_REQ_RULE", array);
                }
                // The component object is added even when both parts are empty, giving {} for that
                // component.
                finalcompFlattenedObject.put(component.getKey().name(), fcompFlattenedObject);
            }
        }
        return finalcompFlattenedObject;
    }

    @Override
    public org.json.JSONObject toJSON() {
        // Written from this policy's own list and maps, not from the flattened index; sections
        // with no entries are omitted.
        org.json.JSONObject policyObject = super.toJSON();  
        JSONArray requestRuleJArr = new JSONArray();
        if(requestRules.size() > 0) {
            for(RequestRule reqRule : requestRules) {
                requestRuleJArr.put(reqRule.toJSON());
            }
            policyObject.put("REQ_RULES", requestRuleJArr);
        }
        JSONArray headersArray = new JSONArray();
        if(headersMap.size() > 0) {
            for(NameValueRule rule : headersMap.values()) {
                headersArray.put(rule.toJSON());
            }
            policyObject.put("DEFAULT_HEADERS", headersArray);
        }
        JSONArray parametersArray = new JSONArray();
        if(paramsMap.size() > 0) {
            for(NameValueRule rule : paramsMap.values()) {
                parametersArray.put(rule.toJSON());
            }
            policyObject.put("DEFAULT_PARAMETERS", parametersArray);
        }
        return policyObject;
    }

    @Override
    public Element toXML(Element grandParent, Document doc) {
        // Sections are appended to the element super returns, in the order requests, headers,
        // params, each only when non-empty.
        Element grandParentEle = super.toXML(grandParent, doc);
        if(requestRules.size() > 0) {
            Element parent = doc.createElement("requests");
            for(RequestRule reqRule : requestRules) {
                Element child = doc.createElement("request");
                reqRule.toXML(child, doc);
                parent.appendChild(child);
            }
            grandParentEle.appendChild(parent);
        }
        if(headersMap.size() > 0) {
            Element parent = doc.createElement("headers");
            for(NameValueRule rule : headersMap.values()) {
                Element child = doc.createElement("header");
                rule.toXML(child, doc);
                parent.appendChild(child);
            }
            grandParentEle.appendChild(parent);
        }
        if(paramsMap.size() > 0) {
            Element parent = doc.createElement("params");
            for(NameValueRule rule : paramsMap.values()) {
                Element child = doc.createElement("param");
                rule.toXML(child, doc);
                parent.appendChild(child);
            }
            grandParentEle.appendChild(parent);
        }
        return grandParent;
    }
    
    /**
     * Only headers can have a default learning rule; every other component returns false.
     */
    public boolean isDefaultLearningRuleExist(COMPONENT compName) {
        switch(compName) {
            case header:    return isDefaultHeaderLearningRule;
            default:        return false;
        }
    }

    /**
     * This policy's maps are checked first: a header miss breaks out, and a param or
     * multipartparam miss falls through the end of the switch. Then each policy from
     * getPolicyByType(HTTP) is searched recursively, and the first non-null result wins; null if
     * nothing matches.
     */
    public NameValueRule getDefaultRule(COMPONENT compName, String name) {
        switch(compName) {
            case header:
                if(headersMap.containsKey(name)) {
                    return headersMap.get(name);
                }
                break;
            case multipartparam:
            case param:
                if(paramsMap.containsKey(name)) {
                    return paramsMap.get(name);
                }
        }
        Collection<Policy>  policies = this.getPolicyByType(POLICY_TYPE.HTTP);
        if(policies != null) {
            for(Policy policy : policies) {
                HTTPPolicy httpPolicy = (HTTPPolicy)policy;
                NameValueRule nvRule = httpPolicy.getDefaultRule(compName, name);
                if(nvRule != null) {
                    return nvRule;
                }
            }
        }
        return null;
    }


    /**
     * Cached after the first successful read. The split does not trim, so "get, post" yields "
     * post", and the result is a fixed-size list.
     */
    public List<String> getAllowedMethods() {
        if(allowedMethodList != null) {
            return allowedMethodList;
        }
        String allowedmethods = getConfigurationValue(HTTP_REQ_METHOD);
        if(allowedmethods != null &&  CommonUtil.isValid(allowedmethods)) {
            allowedMethodList = Arrays.asList(allowedmethods.split(","));
        }
        return allowedMethodList;
    }

    /**
     * Null when the root map is missing or lacks the HTTP entry; callers then skip indexing.
     */
    private Map<COMPONENT, MapAndSet> getHTTPFlattenedMap() {
		Map<POLICY_TYPE, Map<COMPONENT, MapAndSet>> rootFlattenedMap = getRootFlattenedMap();
		if (rootFlattenedMap != null  && rootFlattenedMap.containsKey(POLICY_TYPE.HTTP)) {
			return rootFlattenedMap.get(POLICY_TYPE.HTTP);
		}
		return null;
	}

	/**
	 * Checks only the path index, looking up the rule's path as a key; rules indexed under other
	 * components are not found here.
	 */
	public boolean isRequestRuleAlreadyExists(RequestRule requestRule) {
		requestRule.getPolicy();
        Map<COMPONENT, MapAndSet> httpflattenedMap = getHTTPFlattenedMap();
        if(httpflattenedMap != null && httpflattenedMap.containsKey(COMPONENT.path)) {
        	MapAndSet flattenedValueMapAndSet = httpflattenedMap.get(COMPONENT.path);
            StringOrPatternKeyMap<String, Set<RequestRule>>  flattenedValMap =   (StringOrPatternKeyMap<String, Set<RequestRule>>)flattenedValueMapAndSet.getMap();
            Set<RequestRule> requestRuleList = flattenedValMap.get(requestRule.getPath());
            if(requestRuleList != null && isDuplicateWL(requestRuleList, requestRule)) {
                return true;
            }
        }
		return false;
	}
}
