/*
 * Holds the property names for the learning storage mode and interval settings.
 */
package com.zoho.waf.rule;

public class ConfigurationConstants {
	public static final String LEARNING_STORAGE_MODE="learning.storage.mode";
	public static final String LEARNING_STORAGE_INTERVAL="learning.storage.interval";
}
