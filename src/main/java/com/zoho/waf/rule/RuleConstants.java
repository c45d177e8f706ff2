/*
 * Name of the default learned policy and of its storage files; the .xml and .tmp file names share
 * one base name.
 */
package com.zoho.waf.rule;

public class RuleConstants {
	
	public static final String DEFAULT_LEARNED_POLICY="default_learned_policy";
	public static final String DEFAULT_LEARNED_POLICY_FILE_NAME="security-waflearnedpolicy";
	public static final String DEFAULT_LEARNED_POLICY_FILE =DEFAULT_LEARNED_POLICY_FILE_NAME+".xml";
	public static final String DEFAULT_LEARNED_POLICY_TMPFILE = DEFAULT_LEARNED_POLICY_FILE_NAME+".tmp";
	
}
