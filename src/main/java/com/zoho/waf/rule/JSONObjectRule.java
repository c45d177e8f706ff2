/*
 * Builds and learns a rule for JSON object values: key elements with a name go into a map keyed by
 * that name, and unnamed ones go into a dynamic list. create() and update() walk the keys of each
 * parsed object. A key that is already known makes its rule learn the value, and an unseen key
 * gets a new equals rule. A key matching the policy's primary key also sets the primary key value.
 * When a template reference resolves, update() hands the value to the template's rule instead.
 * toJSON() and toXML() write the named keys first and then the dynamic ones.
 */
package com.zoho.waf.rule;

import com.zoho.waf.TYPE;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.util.TypeDiscovery;
import com.zoho.waf.util.XMLUtil;
import com.zoho.waf.util.log.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * JSON rule. Validates JSON objects.
 */
public class JSONObjectRule extends ValueRule
{
	private static final Logger LOGGER = Logger.getLogger(JSONObjectRule.class.getName());
	/**
	 * Holds key rules whose NameValueRule has no name. They are kept in declaration order and are
	 * serialized, but updateKeyRule() never looks them up.
	 */
	private List<NameValueRule> dynamicRules = new LinkedList<NameValueRule>();

	/**
	 * One rule per key name; a later key element with the same name replaces the earlier entry.
	 */
	private Map<String, NameValueRule> keyRuleMap = new HashMap<String, NameValueRule>(); // Map of key names and key validators

	public JSONObjectRule(Rule parent, Element element) throws RuleException
	{
		super(parent, element);
		typeObject = TYPE.JSONOBJECT;

		setDirectives();

		List<Element> keyList = XMLUtil.getChildElementsByTagName(element, "key"); // key rule

		for (Element keyElement : keyList)
		{
			// Key rules are built with the enclosing parent rule as their parent, not with this
			// rule.
			NameValueRule rule = new NameValueRule(parent, keyElement);

			if (rule.getName() != null)
			{
				// When the key is the primary key, its value is copied from the key's value rule,
				// which is cast to ValueRule.
				if (parent.getPrimaryKey() != null && rule.getName().equals(parent.getPrimaryKey().getKey()))
				{
					setPrimaryKey(rule.getName(), ((ValueRule) rule.getCompositeValueRule()).getValue());
				}
				keyRuleMap.put(rule.getName(), rule);
			}
			else
			{
				// A key without a name is kept only here and is never added to keyRuleMap.
				dynamicRules.add(rule);
			}
		}
	}
	
	/**
	 * Builds a rule for a learned template value with no name and no key rules yet.
	 */
	public JSONObjectRule(Policy learnedTemplate, Object value) {
		super(learnedTemplate, null, value, TYPE.JSONOBJECT);
		setDirectives();
	}

	public JSONObjectRule(Policy parent, String templateRef)
	{
		this(parent, null, templateRef);
	}
	
	/**
	 * Builds a rule that only points at a template; update() delegates to that template's rule
	 * whenever the reference can be resolved.
	 */
	public JSONObjectRule(Rule parent, String name, String templateRef)
	{
		super(parent, name, null, TYPE.JSONOBJECT);
		this.policyReference = templateRef;
	}

	private void setDirectives()
	{

	}

	public Map<String, NameValueRule> getValueRulesMap() throws RuleException
	{
		return keyRuleMap;
	}

	@Override
	public void create()
	{
		// With no collected samples, the method returns before super.create() runs.
		List<String> list = getValueListOrValue();

		if (list == null)
		{
			return;
		}

		super.create();

		// Applied after super.create(); the cap is fixed and does not depend on the sample values.
		setMaxLength(10000);

		for (String input : list)
		{
			// Samples that are not discovered as JSON objects are skipped without error.
			TYPE type = TypeDiscovery.getType(input);

			if (type == TYPE.JSONOBJECT)
			{
				JSONObject object = new JSONObject(input);
				// An empty object {} allows EMPTY_OBJECT as a void value; its key loop then adds
				// nothing.
				if (object.length() == 0)
				{
					this.addAndAllowVoidValueType(VoidValueType.JSON_VOID_VALUE_TYPE.EMPTY_OBJECT);
				}
				updateRuleFromJSONObject(object);
			}
		}
		resetValueList();
	}

	@Override
	public boolean update(Object value)
	{
		// A template reference takes precedence: if the referenced JSONOBJECT policy resolves,
		// only its rule learns and this rule's keys stay untouched. An unresolved reference falls
		// through to normal learning.
		if(this.getPolicyReference() != null) {
			Policy templatePolicy = this.getPolicy().getPolicy(Policy.POLICY_TYPE.JSONOBJECT, this.getPolicyReference());
			if(templatePolicy != null)
			{
				JSONObjectRule jsonPolicyRule = (JSONObjectRule) templatePolicy.getRule();
				return jsonPolicyRule.update(value);
			}
		}
		boolean ready = super.update(value); // update json key policies

		if (ready) // update each key rule with value
		{
			if (keyRuleMap == null)
			{
				return false;
			}

			if (typeObject == TYPE.JSONOBJECT)
			{
				JSONObject object;

				// Accepts an already parsed JSONObject or any value whose toString() is JSON
				// object text; other text makes the org.json constructor throw.
				if (value instanceof JSONObject)
				{
					object = (JSONObject) value;
				}
				else
				{
					object = new JSONObject(value.toString());
				}
				if(object.length() == 0)
				{
					this.addAndAllowVoidValueType(VoidValueType.JSON_VOID_VALUE_TYPE.EMPTY_OBJECT);
				}
				updateRuleFromJSONObject(object);
			}
		}
		return ready;
	}

	private void updateRuleFromJSONObject(JSONObject object)
	{
		for (String key : object.keySet())
		{
			Object value = object.get(key);
			// Values are passed as org.json returns them, so they may be nested objects, arrays,
			// numbers or strings.
			updateKeyRule(key, value);
		}
	}

	/**
	 * Example: the first {"id":5} adds an equals rule built by Rule.getRule for key id and value
	 * 5. A later {"id":7} finds that rule and updates it with the string "7".
	 */
	public void updateKeyRule(String key, Object value)
	{
		Rule valueRule = null;
		if (keyRuleMap != null)
		{
			valueRule = keyRuleMap.get(key);
		}
		if (valueRule == null)
		{
			addKeyRule(new NameValueRule(this, null, Rule.getRule(this, key, value, OPERATOR.EQUALS)));
		}
		else
		{
			valueRule.update(value.toString());
		}
	}

	private void addKeyRule(NameValueRule rule)
	{
		if (keyRuleMap == null)
		{
			keyRuleMap = new HashMap<String, NameValueRule>();
		}
		// The map key comes from the value rule, because the wrapping NameValueRule is built
		// without a name rule.
		String name = rule.getCompositeValueRule().getName();

		Policy parent = getPolicy();

		// Same primary-key capture as in the XML constructor, but checked against this rule's
		// policy.
		if (parent.getPrimaryKey() != null && parent.getPrimaryKey().getKey().equals(name))
		{
			setPrimaryKey(name, ((ValueRule) rule.getCompositeValueRule()).getValue());
		}

		keyRuleMap.put(name, rule);
	}

	@Override
	public JSONObject toJSON()
	{
		JSONObject object = super.toJSON();

		if (object == null)
		{
			object = new JSONObject();
		}

		if (keyRuleMap.isEmpty() == false)
		{
			// Array order follows HashMap iteration, not declaration order.
			JSONArray array = new JSONArray();
			for (Rule rule : keyRuleMap.values())
			{
				array.put(rule.toJSON());
			}
			object.put("keys", array);
		}

		if (dynamicRules.isEmpty() == false)
		{
			JSONArray array = new JSONArray();
			for (Rule rule : dynamicRules)
			{
				array.put(rule.toJSON());
			}
			object.put("dynamic-keys", array);
		}
		return object;
	}

	@Override
	public Element toXML(Element parent, Document doc)
	{
		Element parentEle = super.toXML(parent, doc);

		if (keyRuleMap.isEmpty() == false)
		{
			try
			{
				// A failure while writing a named key is logged and stops the remaining named
				// keys; dynamic keys are still written.
				for (Rule rule : keyRuleMap.values())
				{
					Element child = doc.createElement("key");
					rule.toXML(child, doc);
					parentEle.appendChild(child);
				}
			}
			catch (Exception ex)
			{
				Log.severeLog(LOGGER, ex.getMessage());
			}
		}

		if (dynamicRules.isEmpty() == false)
		{
			for (Rule rule : dynamicRules)
			{
				Element child = doc.createElement("key");
				rule.toXML(child, doc);
				parentEle.appendChild(child);
			}
		}
		return parent;
	}

	public void setTemplateReference(String jsonref)
	{
		this.policyReference = jsonref;
	}

	public List<NameValueRule> getDynamicRulesList() throws RuleException
	{
		return this.dynamicRules;
	}
}
