/*
 * Describes a JSON array as a list of value rules, each tied to an index or index range, plus an
 * optional allowed range for the array's length from the array.size configuration on the element
 * or, lazily, on the policy. create learns the value rules from sample arrays by grouping runs of
 * same-typed elements. update hands the value to a referenced template policy's rule when one
 * exists; otherwise each element updates the stored rule whose index contains it, or gets a new
 * single-index rule. Learning widens the size range to cover each seen length.
 */
package com.zoho.waf.rule;

import com.zoho.waf.TYPE;
import com.zoho.waf.rule.policy.Policy;
import com.zoho.waf.util.CommonUtil;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.RangeUtil;
import com.zoho.waf.util.TypeDiscovery;
import com.zoho.waf.util.XMLUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Rule for JSON arrays, holding value rules for the array elements.
 * Each value rule covers an index or an index range ('-').
 * While learning, consecutive elements of the same type share one value rule.
 */

public class JSONArrayRule extends ValueRule
{
	private static final Logger LOGGER = Logger.getLogger(JSONArrayRule.class.getName());
	
	
	public static final String ARRAY_SIZE = "array.size";
	
	/**
	 * Keeps the configured size text while it still describes arraySizeRange; set to null once
	 * learning widens the range.
	 */
	private String arraySizeRangeAsString;
	private Range arraySizeRange;
	private List<Rule> valueRules = new LinkedList<>();
	
	public JSONArrayRule(Rule parent,Element element) throws RuleException 
	{
		super(parent,element);
		typeObject = TYPE.JSONARRAY;
		List<Element> valueRuleList = XMLUtil.getChildElementsByTagName(element, "value");
		for (Element valueElement : valueRuleList) 
		{
			// Child value rules are built with this rule's parent, not this rule, as their parent.
			Rule rule = Rule.getRule( parent,valueElement);
			valueRules.add(rule);
		}
		
		arraySizeRange = computeArraySizeRange(Configuration.getConfigurationValue(element, ARRAY_SIZE));
	}
	
	public JSONArrayRule(Policy learnedTemplate,Object value) 
	{
		super(learnedTemplate,null,value,TYPE.JSONARRAY);
	}
	
	public JSONArrayRule(Rule parent, String name, String templateRef) 
	{
		super(parent, name, null, TYPE.JSONARRAY);
		policyReference = templateRef;
	}

	public JSONArrayRule(Policy parent, String templateRef) 
	{	
		this(parent,null,templateRef);
	}
	
	/**
	 * Returns null for blank text or text RangeUtil cannot turn into an INT range, and records the
	 * text only when parsing succeeds.
	 */
	private Range computeArraySizeRange(String arrayMaxSizeRange)
	{
		if(CommonUtil.isValid(arrayMaxSizeRange))
		{
			Range range = RangeUtil.createRange(arrayMaxSizeRange, TYPE.INT);
			if(range != null)
			{
				arraySizeRangeAsString = arrayMaxSizeRange;
				return range;
			}
		}
		return null;
	}

	public void setTemplateReference(String jsonref) 
	{
		policyReference = jsonref;
	}

	/**
	 * The policy value is looked up only when the element gave none; if that also yields nothing,
	 * the lookup is repeated on every call.
	 */
	public Range getArraySizeRange() 
	{
		if(arraySizeRange == null)
		{
			//Fall back to the policy's configuration
			arraySizeRange = computeArraySizeRange(getPolicy().getConfigurationValue(ARRAY_SIZE));
		}
		return arraySizeRange;
	}
	
	/**
	 * Only widens the range, never narrows it. Example: with 2-5, a length of 8 gives 2-8 and a
	 * length of 1 gives 1-5, while 4 leaves both the range and the configured text untouched.
	 */
	public void updateArraySizeRange(int length)
	{
		if(arraySizeRange == null)
		{
			arraySizeRange = Range.createRange(0,length,"-");
		}
		
		if(length < (Integer) arraySizeRange.getLowerLimit())
		{
			arraySizeRange = Range.createRange(length,(Integer)arraySizeRange.getUpperLimit(),"-");
			arraySizeRangeAsString = null;
		}
		else if((Integer)arraySizeRange.getUpperLimit() < length)
		{
			arraySizeRange = Range.createRange((Integer) arraySizeRange.getLowerLimit(),length,"-");			
			arraySizeRangeAsString = null;
		}
	}
	
	public List<Rule> getValueRulesList() throws RuleException
	{
		return this.valueRules;
	}

	@Override
	public void create() 
	{
		List<String> list = getValueListOrValue();
		if(list==null)
		{
			return;
		}
		super.create();
		setMaxLength(10000);
		for (String input : list) 
		{
			final TYPE type = TypeDiscovery.getType(input);
			if(type == TYPE.JSONARRAY)
			{
				final JSONArray array = new JSONArray(input);
				if(array.length() == 0)
				{
					//Allow the empty array as a value
					addAndAllowVoidValueType(VoidValueType.JSON_VOID_VALUE_TYPE.EMPTY_OBJECT);
				}
				
				Rule lastValueRule = null;
				int start = 0;
				// Only a range that already exists is widened here; learning does not start a size
				// limit on its own.
				if(arraySizeRange != null)
				{
					updateArraySizeRange(array.length());
				}
				for (int i = 0; i < array.length(); i++) 
				{
					Object object = array.get(i);
					Rule ruleFromValue = Rule.getRule(this, null, object);
					
					// On the first element, learning resumes from the first stored rule; with
					// nothing stored, the first element's own rule starts the list.
					if(lastValueRule == null && valueRules != null && !valueRules.isEmpty())
					{
						lastValueRule = valueRules.get(0);
					}
					
					if(lastValueRule == null && (valueRules == null || valueRules.isEmpty()))
					{
						valueRules = new LinkedList<>();
						valueRules.add(ruleFromValue);
						lastValueRule = ruleFromValue;
					}
					
					// Example for [1, 2, "a"] with nothing stored, if the numbers share a type and
					// the string differs: index 0 starts the list, index 1 matches and sets 0-1,
					// and index 2 keeps 0-1 on the first rule and gives the new rule index 2,
					// which is added when isRangeSubset is false.
					if(lastValueRule.getTypeObject() == ruleFromValue.getTypeObject())
					{
						/**
						 * Type of ith rule and previous rule is same:
						 * the last value rule is updated and its index range extended
						 */ 
						lastValueRule.update(object.toString());
						if(i > start)
						{
							lastValueRule.setIndex(start + "-" + i);
						}
						
					}
					else
					{
						/**
						 * Type of ith value rule and previous value rule is different
						 */
						// At the first element there is no earlier element in this sample, so a
						// stored rule is given the first index.
						int prev  = Math.max(i-1, start);
						
						if(prev > start)
						{
							lastValueRule.setIndex(start + "-"  + prev);
						}
						else
						{
							lastValueRule.setIndex(prev + "");
						}
						ruleFromValue.setIndex(i + "");
						
						//Drop stored rules whose index starts after the new rule's index
						
						for (int k = 0; k < valueRules.size(); k++) 
						{
							Rule itrRule = valueRules.get(k);
							int rulelowerlimit = (Integer)itrRule.getIndex().getLowerLimit();
							int ruleFromValuelowerlimit = (Integer)ruleFromValue.getIndex().getLowerLimit();
							// Stepping k back after the removal keeps the rule that slid into
							// position k from being skipped.
							if(rulelowerlimit > ruleFromValuelowerlimit)
							{
								valueRules.remove(k);
								k--;
							}
						}
						
						if(valueRules.size() > 0)
						{
							Rule prevValueRule = valueRules.get(valueRules.size() - 1);
							//now check range subset
							if(!prevValueRule.isRangeSubset(ruleFromValue))
							{
								valueRules.add(ruleFromValue);
								lastValueRule = ruleFromValue;
							}
							else
							{
								// The new rule is discarded and the last stored rule takes the
								// later elements of this run.
								lastValueRule = prevValueRule;
							}
						}
						else
						{
							valueRules.add(ruleFromValue);
							lastValueRule = ruleFromValue;
						}
						
						// A new run of same-typed elements begins here, so a later match sets the
						// index to start-i.
						start = i;
					}
				}
			}
		}
		resetValueList();
	}

	@Override
	public boolean update(Object value) 
	{
		// With a known template, the template's rule takes the whole update and this rule's state
		// is left unchanged; an unknown reference falls through to normal handling.
		if(getPolicyReference() != null)
		{
			Policy templatePolicy = getPolicy().getPolicy(Policy.POLICY_TYPE.JSONARRAY,getPolicyReference());
			if(templatePolicy!=null)
			{
				final JSONArrayRule jsonPolicyRule = (JSONArrayRule) templatePolicy.getRule();
				return jsonPolicyRule.update(value);
			}
		}
		boolean ready = super.update(value);
		if(ready)
		{
			if(valueRules == null)
			{
				return false;
			}
			if(typeObject == TYPE.JSONARRAY)
			{
				JSONArray array;
				// The value may arrive already parsed or as text; text that is not a JSON array
				// makes the JSONArray constructor throw JSONException.
				if(value instanceof JSONArray)
				{
					array = (JSONArray) value;
				}
				else
				{
					array = new JSONArray(value.toString());
				}
				
				if(array.length() == 0)
				{
					//Allow the empty array as a value
					addAndAllowVoidValueType(VoidValueType.JSON_VOID_VALUE_TYPE.EMPTY_OBJECT);
				}
				if(arraySizeRange != null)
				{
					updateArraySizeRange(array.length());
				}
				for (int i = 0; i < array.length(); i++) 
				{
					Object object = array.get(i);
					Rule ruleFromValue = Rule.getRule(this, null, object);
					// With exactly one stored rule, every element goes to it whatever its index.
					// Example: with rules at 0-1 and 2, a four-element array updates the first
					// rule twice and the second once, and adds a new rule for index 3.
					if(valueRules.size() != 1)
					{
						boolean add = true;
						for (Rule storedRule : valueRules) 
						{
							if(storedRule.getIndex().contains(i))
							{
								storedRule.update(object.toString());
								add = false;
								break;
							}
						}
						if(add)
						{
							ruleFromValue.setIndex(i + "");
							valueRules.add(ruleFromValue);
						}
					}
					else
					{
						final Rule valueRule = valueRules.get(0);
						valueRule.update(object.toString());
					}
				}
			}
		}
		return ready;
	}
	
	@Override
	public JSONObject toJSON() 
	{
		JSONObject object = super.toJSON();
		if(object==null)
		{
			object = new JSONObject();
		}
		
		// The superclass's plain value entry is replaced by the array of value rules, or dropped
		// when there are none.
		if(object.has("value"))
		{
			object.remove("value");
		}
		if(!valueRules.isEmpty())
		{
			JSONArray array = new JSONArray();
			for (Rule rule : valueRules) 
			{
				array.put(rule.toJSON());
			}
			object.put("value",array);
		}
		
		if(arraySizeRange != null)
		{
			// Writes the configured text while learning has not widened it, otherwise the range
			// built from learned lengths.
			object.put(Configuration.getConfigurationName(ARRAY_SIZE), arraySizeRangeAsString != null ? arraySizeRangeAsString : CommonUtil.toRuleString(arraySizeRange));
		}
		
		return object;
	}
	
	@Override
	public Element toXML(Element parent, Document doc) 
	{
		Element parentEle = super.toXML(parent,doc);
		if(!valueRules.isEmpty())
		{
			for (Rule rule : valueRules) 
			{
				Element valueEle = doc.createElement("value");
				rule.toXML(valueEle,doc);
				parentEle.appendChild(valueEle);
			}
		}
		
		if(arraySizeRange != null)
		{
			parentEle.setAttribute(Configuration.getConfigurationName(ARRAY_SIZE), arraySizeRangeAsString != null ? arraySizeRangeAsString : CommonUtil.toRuleString(arraySizeRange) );
		}
		
		return parent;
	}
	
}
