/*
 * Represents a node in a tree of WAF policies parsed from XML. Each policy holds named
 * configurations, configuration-to-attribute mappings, child policies grouped by type and name,
 * references by name to other policies, and at most one rule. init dispatches child elements by
 * tag, and handleReferredPolicies must run afterwards to turn references into entries found in
 * this policy or its ancestors. Validation mode and configuration values fall back to the parent
 * policy, and a flattened map is shared from the nearest ancestor that initialized one.
 */
package com.zoho.waf.rule.policy;

import com.zoho.waf.Mode;
import com.zoho.waf.rule.COMPONENT;
import com.zoho.waf.rule.CONFIG;
import com.zoho.waf.rule.Configuration;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.util.MapAndSet;
import com.zoho.waf.util.XMLUtil;
import com.zoho.waf.util.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Policy used to specify the group of rules like
 * <Configurations> to specify the configuration specific to this policy
 * <Policies> to add the row level policies
 * <Rule> to trigger the actual handler for this policy
 */

public class Policy extends Rule
{
	public static enum POLICY_TYPE
	{
		HTTP,REGEXP,JSONOBJECT,JSONARRAY,CSS,HTML,ATTRIBUTE,ROOT;
		
		/**
		 * Upper-cases the name, so "regexp" gives REGEXP. An unknown name, or a null one whose
		 * upper-casing throws, yields null instead of an exception.
		 */
		public static POLICY_TYPE getValueOf(String nodeName)
		{
			try
			{
				return valueOf(nodeName.toUpperCase());
			}
			catch(Exception e)
			{
				
			}
			return null;
		}
	};	
	
	private static final Logger LOGGER = Logger.getLogger(Policy.class.getName());

	/**
	 * Maps a configuration name to an attribute name; the first mapping read for a name is kept.
	 */
	private Map<String, String> configurationmapping = new HashMap<>();
	private Map<String, Configuration> configuration = new HashMap<>();
	/**
	 * Child policies by type, then by name; a name appears at most once per type.
	 */
	private Map<POLICY_TYPE, Map<String, Policy>> policyMap = new HashMap<>();
	/**
	 * Referenced policy names per type, resolved into policyMap by handleReferredPolicies.
	 */
	private Map<POLICY_TYPE,List<String>> policyReference=new HashMap<>();
	/**
	 * The one non-policy rule; a later rule element replaces an earlier one.
	 */
	private Rule rule;
	private POLICY_TYPE policyType;
	/**
	 * Cached by getValidationMode after the first local lookup that finds a mode.
	 */
	private Mode validationMode;
	/**
	 * Stays null unless initFlattenedMap runs on this policy; descendants reach it through
	 * getRootFlattenedMap.
	 */
	private Map<POLICY_TYPE,Map<COMPONENT,MapAndSet>> flattenedMap=null;
	
	public Policy(Rule parent,Element element,POLICY_TYPE type) 
	{
		super(parent, element);
		this.policyType = type;
	}
	
	
	/**
	 * Builds a policy with no XML element, setting its name directly.
	 */
	public Policy(Rule parent,String learnedPolicyName,POLICY_TYPE type)
	{
		super(parent,null);
		this.name = learnedPolicyName;
		this.policyType = type;
	}
	
	public void init(Element root) throws RuleException,WAFPolicyException
	{
		// Attributes are read before children; initAttributes does nothing here and can be
		// overridden by subclasses.
		initAttributes(root);
    	NodeList children = root.getChildNodes();
		for(int i=0;i < children.getLength();i++)
		{
			Node node = children.item(i);
			// Only element nodes are read, so text, whitespace and comment nodes are skipped.
			if(Node.ELEMENT_NODE == node.getNodeType())
			{
				Element element = (Element)node;
				initComponent(element);
			}
		}
	}
	
    public void initAttributes(Element element) 
    {
    }

	public void initComponent(Element element) throws RuleException, WAFPolicyException
    {
        String childTagName = element.getTagName();
        COMPONENT component = CONFIG.POLICY.getComponent(childTagName);
        if(component!=null)
        {
	        switch(component)
	        {
		       	case configurationmapping:
		       		initConfigurationMapping(element);
		       		break;
		       	case configurations:
		       		initConfigurations(element);
		       		break;
		       	case policies:
		       		initPolicies(element);
		       		break;
		        default:
		        	/**
		        	 * To check whether policy node or rule node
		        	 */
		        	Rule rule=Rule.getRule(this,element);
		        	// An element whose tag is a policy type and which carries a policy reference
		        	// is kept only as a reference. Any other element becomes this policy's rule,
		        	// replacing one set earlier.
		        	POLICY_TYPE policyType = POLICY_TYPE.getValueOf(element.getNodeName());
		        	if(policyType!=null && rule.getPolicyReference()!=null)
		        	{
		        		addPolicyReference(policyType, rule.getPolicyReference());
		        	}
		        	else
		        	{
		        		this.rule=rule;
		        	}
	        }
        }
    }
    
    public void addPolicyReference(POLICY_TYPE type,String reference)
    {
    	if(!policyReference.containsKey(type))
    	{
    		policyReference.put(type, new ArrayList<String>());
    	}
    	policyReference.get(type).add(reference); 
    }
    
    /**
     * A repeated name keeps its first mapping without error, unlike initConfiguration, which
     * throws.
     */
    private void initConfigurationMapping(Element root) throws RuleException,WAFPolicyException
    {
    	List<Element> list = XMLUtil.getChildElementsByTagName(root, "configuration");
		for(Element element : list)
		{
			String name = XMLUtil.getAttribute(element,"name");
			String mappedAttributeName = XMLUtil.getAttribute(element,"attribute-name");
			if(!configurationmapping.containsKey(name))
			{
				configurationmapping.put(name, mappedAttributeName);
			}
		}
    }
    
    public void initConfigurations(Element root) throws RuleException,WAFPolicyException
    {
    	List<Element> list = XMLUtil.getChildElementsByTagName(root, "configuration");
		for(Element element : list)
		{
			initConfiguration(element);
		}
    }
    
    public void initConfiguration(Element element) throws RuleException,WAFPolicyException
	{
		String name = XMLUtil.getAttribute(element,"name");
		if(name == null)
		{
			throw new WAFPolicyException(WAFPolicyErrorCode.ERROR_POLICY_CONFIGURATION_NAME_IS_NULL);
		}
		Configuration configuration = new Configuration(name, element);
		// A second configuration with the same name is logged and rejected with an exception that
		// carries the name.
		if(this.configuration.containsKey(name))
		{
			Log.severeLog(LOGGER,"Configuration name : {0} is already exists",name);
			throw new WAFPolicyException(WAFPolicyErrorCode.ERROR_POLICY_CONFIGURATION_IS_ALREADY_FOUND,new Object[]{name});
		}
		this.configuration.put(name, configuration);
	}
    
    public void initPolicies(Element policiesElement) throws RuleException,WAFPolicyException
	{
    	NodeList list = policiesElement.getChildNodes();
		for(int i=0;i < list.getLength();i++)
		{
			Node node = list.item(i);
			if(node.getNodeType() == Node.ELEMENT_NODE)
			{
				Element policyElement = (Element) node;
				initPolicy(policyElement);
			}
		}
	}
    
    
    public void initPolicy(Element templateElement) throws RuleException, WAFPolicyException 
	{
		// The lowercased tag picks the type and the factory creates the matching subclass. The
		// child is fully initialized before it is registered, so its own nested policies are
		// parsed first.
		POLICY_TYPE type = WAFPolicyFactory.getPolicyType(templateElement.getNodeName().toLowerCase());
		Policy policy = WAFPolicyFactory.getPolicy(this, type, templateElement);
		policy.init(templateElement);

        addPolicy(type,policy);
	}
    
    /**
     * Creates the inner map on first use and throws when the name already exists for that type.
     */
    public void addPolicy(POLICY_TYPE type,Policy policy) throws WAFPolicyException
    {
        String name = policy.getName();
        Map<String, Policy> policyInnerMap = policyMap.get(type);
        if(policyInnerMap==null)
        {
        	policyInnerMap = new HashMap<String,Policy>();
        	policyMap.put(type,policyInnerMap);
        }
		if(!policyInnerMap.containsKey(name))
		{
			policyInnerMap.put(name,policy);
		}
		else
		{
			Log.severeLog(LOGGER,"Policy name : {0} is already exists",name);
			throw new WAFPolicyException(WAFPolicyErrorCode.ERROR_POLICY_NAME_IS_ALREADY_FOUND);
		}
    }
	
    
    /**
     * Resolves lazily. A local validation-mode configuration is parsed into a Mode and cached;
     * otherwise the parent policy's mode is returned. Mode.valueOf throws IllegalArgumentException
     * for text that names no constant. A non-policy parent is logged and null is returned.
     */
    public Mode getValidationMode() 
	{
    	if(validationMode == null) {
    	    final Configuration modeConfiguration = configuration.get(Configuration.VALIDATION_MODE);
    	    if(modeConfiguration != null) {
                validationMode = Mode.valueOf(modeConfiguration.getValue().toString());
    	    }
    	}
    	if(validationMode != null) {
    	    return validationMode;
    	}
		Rule parent = getParent();
		if(parent != null)
		{
			if(parent instanceof Policy)
			{
				Policy parentPolicy = (Policy) parent;
				return parentPolicy.getValidationMode();
			}
			else
			{
				Log.severeLog(LOGGER,"CAUTION : ValidationMode Get - The parent policy is not instance of policy {0} ",new Object[]{parent.toJSON()});
			}
		}
		return validationMode;
	}

    
    /**
     * False when no mode is found anywhere up the chain, since equals(null) is false.
     */
    public boolean isLearningModeEnabled()
    {
    	return Mode.learning.equals(getValidationMode());
    }
	
	
	/**
	 * Looks the name up locally, then up through parent policies. The value is cast to String, so
	 * a value of another type throws ClassCastException. Returns null when the name is not found
	 * or the parent is not a policy.
	 */
	public String getConfigurationValue(String configName) 
	{
		if(configuration.containsKey(configName))
		{
			return (String) configuration.get(configName).getValue();
		}
		else
		{
			Rule parent = getParent();
			if(parent!=null)
			{
				if(parent instanceof Policy)
				{
					Policy parentPolicy = (Policy) parent;
					return parentPolicy.getConfigurationValue(configName);
				}
				else
				{
					Log.severeLog(LOGGER,"CAUTION :Configuration Get - The parent policy is not instance of policy {0}   ",new Object[]{parent.toJSON()});
				}
			}
		}
		return null;
	}

	public JSONObject toJSON() 
	{
		JSONObject object = super.toJSON();
		// Each section is written only when it has entries, so an empty policy adds nothing beyond
		// the base JSON.
		if(configurationmapping.size()>0)
		{
			JSONObject configMapping=new JSONObject();
			for(Entry<String, String> entry:configurationmapping.entrySet())
			{
				configMapping.put(entry.getKey(), entry.getValue());
			}
			object.put("CONFIG_MAPPING", configMapping);
		}
		if(configuration.size()>0)
		{
			JSONObject configurationObj=new JSONObject();
			for(Entry<String, Configuration> entry:configuration.entrySet())
			{
				configurationObj.put(entry.getKey(), entry.getValue().toJSON());
			}
			if(configurationObj.length()>0)
			{
				object.put("CONFIGURATION", configurationObj);
			}
		}
		if(policyMap.size()>0)
		{
			JSONObject policyObject=new JSONObject();
			for(Entry<POLICY_TYPE, Map<String, Policy>> entry:policyMap.entrySet())
			{
				String ptype=entry.getKey().name();
				Map<String,Policy> policies=entry.getValue();
				JSONObject childPoliciesObj=new JSONObject();
				for(Entry<String, Policy> cpolicyEntry:policies.entrySet())
				{
					childPoliciesObj.put(cpolicyEntry.getKey(), cpolicyEntry.getValue().toJSON());
				}
				policyObject.put(ptype, childPoliciesObj);
			}
			object.put("POLICIES", policyObject);
		}
		if(policyReference.size()>0)
		{
			JSONObject policyReferenceObj=new JSONObject();
			for(Entry<POLICY_TYPE, List<String>> entry:policyReference.entrySet())
			{
				List<String> values=entry.getValue();
				JSONArray refValueArray=new JSONArray();
				for(String val:values)
				{
					refValueArray.put(val);
				}
				policyReferenceObj.put(entry.getKey().name(), refValueArray);
			}
			object.put("POLICIES_REF", policyReferenceObj);
		}
		if(rule!=null)
		{
			object.put("RULE",rule.toJSON());
		}
		return object;
	}

	@Override
	public Element toXML(Element parent,Document doc)
	{
		Element parentEle=super.toXML(parent, doc);
		if(configuration.size()>0)
		{
			Element configurations_ele=doc.createElement("configurations");
			for(Configuration configInst:configuration.values())
			{
				configInst.toXML(configurations_ele, doc);
			}
			parentEle.appendChild(configurations_ele);
		}
		
		if(rule!=null)
		{
			// The rule is wrapped in an element named after this policy's lowercased type, with
			// its primary-key attribute removed.
			Element ruleEle=doc.createElement(policyType.name().toLowerCase());
			rule.toXML(ruleEle, doc);
			ruleEle.removeAttribute("primary-key");
			parentEle.appendChild(ruleEle);
		}
		if(policyReference.size()>0)
		{
			for(Entry<POLICY_TYPE, List<String>> policyRefVal:policyReference.entrySet())
			{
				for(String val:policyRefVal.getValue())
				{
					// Each referenced name becomes its own empty element, named after its type,
					// with the name in a "policy" attribute.
					Element refPolicy=doc.createElement(policyRefVal.getKey().name().toLowerCase());
					refPolicy.setAttribute("policy", val);
					parentEle.appendChild(refPolicy);
				}
			}
		}
		if(policyMap.size()>0)
		{
			Element policy_ele=doc.createElement("policies");
			for(Entry<POLICY_TYPE, Map<String, Policy>> entry:policyMap.entrySet())
			{
				POLICY_TYPE ptype=entry.getKey();
				// Children whose names are among this type's references were copied in by
				// handleReferredPolicies, so they are skipped here and written only as references.
				List<String> policyRefName = policyReference.get(entry.getKey());
				Map<String,Policy> policies=entry.getValue();
				for(Entry<String, Policy> cpolicyEntry:policies.entrySet())
				{
					if(policyRefName!=null)
					{
						if(!policyRefName.contains(cpolicyEntry.getKey()))
						{
							appendPolicy(policy_ele, ptype, doc, cpolicyEntry.getValue());
						}
					}
					else
					{
						appendPolicy(policy_ele, ptype, doc, cpolicyEntry.getValue());
					}
				}
			}
			parentEle.appendChild(policy_ele);
		}
		return parent;
	}
	
	public Element appendPolicy(Element policy_ele,POLICY_TYPE ptype,Document doc,Policy childPolicy)
	{
		// The child's tag comes from the factory for its type, not from the enum name.
		String policy_ele_name=WAFPolicyFactory.getPolicyTag(ptype);
		Element child_policy_ele=doc.createElement(policy_ele_name);
		childPolicy.toXML(child_policy_ele, doc);
		policy_ele.appendChild(child_policy_ele);
		return policy_ele;
	}
	
	/**
	 * Resolves bottom-up: child policies are handled first, then each referenced name is searched
	 * from this policy upward and added to this policy's map, so the same object ends up in both
	 * policies. Names that resolve nowhere are ignored. Because the search starts here, a name
	 * already defined locally for that type makes addPolicy throw.
	 */
	public void handleReferredPolicies() throws WAFPolicyException
	{
		if(policyMap.size()>0)
		{
			for(Map<String, Policy> entry:policyMap.values())
			{
				for(Policy policy:entry.values())
				{
					policy.handleReferredPolicies();
				}
			}
		}
		for(Entry<POLICY_TYPE, List<String>> entry:policyReference.entrySet())
		{
			List<String> values=entry.getValue();
			for(String policyName:values)
			{
				Policy policy=getPolicy(entry.getKey(),policyName);
				if(policy!=null)
				{
					addPolicy(entry.getKey(), policy);
				}
			}
		}
		
	}
	
	public Policy getPolicy(POLICY_TYPE policyType,String policyName)
	{
		Rule parentRule;
		// The nearest definition wins. This policy is searched first, then each ancestor, and the
		// search stops at the first parent that is not a policy.
		for(parentRule=this;parentRule!=null && parentRule instanceof Policy; parentRule=parentRule.getParent())
		{
			Policy parentPolicy=(Policy)parentRule;
			Policy innerPolicy=parentPolicy.getPolicyByName(policyType, policyName);
			if(innerPolicy!=null)
			{
				return innerPolicy;
			}
		}
		return null;
	}
	
	public boolean containsPolicy(POLICY_TYPE policyType,String policyName)
	{
			  Map<String,Policy> innerPolicy=policyMap.get(policyType);
			  if(innerPolicy!=null && innerPolicy.containsKey(policyName))
			  {
					return true;
			  }
			  return false;
	}
	
	public Policy getPolicyByName(POLICY_TYPE policyType,String policyName)
	{
		  Map<String,Policy> innerPolicy=policyMap.get(policyType);
		  if(innerPolicy!=null && innerPolicy.containsKey(policyName))
		  {
			  return innerPolicy.get(policyName);
		  }
		  return null;
	}
	
	/**
	 * Returns the inner map's live values view, or null rather than an empty collection when no
	 * policy of that type exists.
	 */
	public Collection<Policy> getPolicyByType(POLICY_TYPE policyType)
	{
		  Map<String,Policy> innerPolicy=policyMap.get(policyType);
		  if(innerPolicy!=null)
		  {
			  return innerPolicy.values();
		  }
		  return null;
	}

	public Map<String, Configuration> getConfiguration() 
	{
		return configuration;
	}

	/**
	 * Replaces the whole map; later lookups and output use the supplied map itself.
	 */
	public void setConfiguration(Map<String, Configuration> configuration) 
	{
		this.configuration = configuration;
	}	
	
	/**
	 * Ignores a configuration whose name is already present.
	 */
	public void setConfiguration(Configuration config) 
	{
		if(!configuration.containsKey(config.getName()))
        {
			configuration.put(config.getName(), config);
        }
	}

	public Rule getRule() 
	{
		return rule;
	}

	public void setRule(Rule rule) 
	{
		this.rule = rule;
	}
	
	/**
	 * Clears the shared map found by getRootFlattenedMap, which affects every policy that resolves
	 * to the same root. Does nothing when there is no such map.
	 */
	public void resetFlattenedMap()
	{
		Map<POLICY_TYPE,Map<COMPONENT,MapAndSet>> flattenedMap=getRootFlattenedMap();
		if(flattenedMap!=null)
		{
			flattenedMap.clear();
		}
	}
	
	/**
	 * Returns this policy's map if it was initialized; otherwise it asks the parent policy. The
	 * result is null when no ancestor initialized one.
	 */
	public Map<POLICY_TYPE,Map<COMPONENT,MapAndSet>> getRootFlattenedMap()
	{
		if(flattenedMap!=null)
		{
			return flattenedMap;
		}
		Rule parent= getParent();
		if(parent!=null && parent instanceof Policy)
		{
			Policy parentPolicy=(Policy)parent;
			return parentPolicy.getRootFlattenedMap();
		}
		return flattenedMap;
	}
	
	
	protected void initFlattenedMap()
	{
		flattenedMap=new HashMap<>();
	}
	
	public POLICY_TYPE getPolicyType()
	{
		return policyType;
	}
}
