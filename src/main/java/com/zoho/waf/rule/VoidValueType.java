/*
 * Names the kinds of empty input a value rule can accept: an empty value, a null value, and an
 * empty JSON object or array. Each constant carries its configuration name and a sample string.
 * CONFIG_TO_ENUM maps configuration names across both enums, so ValueRule can parse
 * comma-separated settings through getVoidValueType.
 */
package com.zoho.waf.rule;

import java.util.HashMap;
import java.util.Map;

public interface VoidValueType {

	public static enum JSON_VOID_VALUE_TYPE implements VoidValueType {
		EMPTY_OBJECT("jsonobject.empty", "({ })"),
		EMPTY_ARRAY("jsonarray.empty", "([ ])");

		private final String sampleValue;
		private final String configName;

		private JSON_VOID_VALUE_TYPE(String config, String value) {
			// The sample text is the config name, a space and the example; for EMPTY_OBJECT it is
			// "jsonobject.empty ({ })".
			this.sampleValue = config +" "+value;
			this.configName = config;
		}

		@Override
		public String getConfigName() {
			return configName;
		}

		@Override
		public String getSampleValue() {
			return sampleValue;
		}
	}

	public static enum VOID_VALUE_TYPE implements VoidValueType {
		EMPTY_VALUE("value.empty", "(\" \")"),
		NULL_VALUE("value.null", "(\"(null)\")");

		private final String sampleValue;
		private final String configName;

		private VOID_VALUE_TYPE(String config, String sampleValue) {
			this.sampleValue = config +" "+sampleValue;
			this.configName = config;
		}

		@Override
		public String getConfigName() {
			return configName;
		}

		@Override
		public String getSampleValue() {
			return sampleValue;
		}
	}

	/**
	 * Built once when the interface is initialized, from all four constants. A repeated config
	 * name would keep the later constant.
	 */
	public static final Map<String, VoidValueType> CONFIG_TO_ENUM = toMap(VOID_VALUE_TYPE.values(), JSON_VOID_VALUE_TYPE.values());

	static Map<String, VoidValueType> toMap(VoidValueType[] ...types) {
		Map<String, VoidValueType> configToMap = new HashMap<>();
		for(VoidValueType[] voidValues : types) {
			for(VoidValueType voidValue : voidValues) {
				configToMap.put(voidValue.getConfigName(), voidValue);
			}
		}
		return configToMap;
	}

	/**
	 * Returns null for an unknown name, which ValueRule logs and skips. The lookup is exact, so
	 * callers trim names first.
	 */
	static VoidValueType getVoidValueType(String config) {
		return CONFIG_TO_ENUM.get(config);
	}

	public String getConfigName() ;

	public String getSampleValue();
}
