package com.zoho.waf.util;

import com.zoho.waf.rule.Rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Rule list class to store rule priority and rule type
 */
public class REList {

	private static final Logger LOGGER = Logger.getLogger(REList.class
			.getName());
	/**
	 * Maps priority key to metadata value to the rules registered for that value.
	 */
	Map<Object, Map<Object, List<Rule>>> prioritizedRules = new HashMap<>();
	List<Rule> sequenceRules = new ArrayList<>();

	/**
	 * Adds rules to the list based on the rule type and rule priority
	 * 
	 * @param priorityKey
	 * @param metaData
	 * @param rule
	 */
	public void add(Object priorityKey, List<Object> metaData, Rule rule) {

		// Rules with no priority key or no metadata go to the sequence list, in insertion order.
		if (priorityKey != null && metaData != null) {

			if (prioritizedRules.containsKey(priorityKey) == false) {

				prioritizedRules.put(priorityKey, new HashMap<Object, List<Rule>>());
			}
			

			Map<Object, List<Rule>> metaVsRule = prioritizedRules.get(priorityKey);
			// The same rule is added under every metadata entry; an empty metadata list stores the
			// rule nowhere.
			for(Object mdata : metaData) {
			    
			    if(metaVsRule.containsKey(mdata) == false) {
			        
			        metaVsRule.put(mdata, new ArrayList<Rule>());
			    }
			   
			    metaVsRule.get(mdata).add(rule);

			}

		} else {

			sequenceRules.add(rule);
		}
	}

	/**
	 * Returns prioritized rules
	 * @return
	 */
	public Map<Object, Map<Object, List<Rule>>> getPrioritizedRules() {
		return prioritizedRules;
	}

	/**
	 * Returns sequence rules
	 * @return
	 */
	public List<Rule> getSequenceRules() {
		return sequenceRules;
	}

	/**
	 * To get specific order rules
	 * 
	 * @param priority
	 * @return
	 */
	public Map<Object,  List<Rule>> getMetaDataByPriority(int priority) {
		// The int is boxed to an Integer, so it only matches keys stored as Integer.
		if (prioritizedRules.containsKey(priority)) {
			return prioritizedRules.get(priority);
		} else {
			return null;
		}
	}

	/**
	 * To get specific order rules
	 * 
	 * @param priority
	 * @param value
	 * @return
	 */
	public List<Rule> getActiveRules(Object priority, Object value) {
		// Returns null rather than an empty list when either level is missing.
		if (prioritizedRules.containsKey(priority)) {
			Map<Object, List<Rule>>  metadata = prioritizedRules.get(priority);
			if(metadata.containsKey(value)) {
			    
			    return metadata.get(value);
			}
			 
		}
		return null;
	}
	
	public void printRuleTag(){
		
		for(Rule rule:this.sequenceRules){
		}
		
	}
}
