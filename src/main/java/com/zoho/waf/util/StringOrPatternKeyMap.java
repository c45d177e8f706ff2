package com.zoho.waf.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The Class StringOrPatternKeyMap replicates HashMap structure but additionally
 * helps in fetching the actual values even when the key is specified as
 * patterns.
 *
 * @param <K>
 *            the key type
 * @param <V>
 *            the value type
 */
public class StringOrPatternKeyMap<K, V> extends LinkedHashMap<String, V> {

	/** The pattern mapping. */
	private Map<String, Pattern> patternMapping = new LinkedHashMap<String, Pattern>();

	/**
	 * Put entries into the map with isPattern set to false.
	 *
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 * @return the v
	 */
	@Override
	public V put(String key, V value) {

		// Entries live in this map itself, so every inherited method sees them.
		return put(key, value, false);
	}

	/**
	 * Put entries into the map based on isPattern. If the isPattern is false,
	 * just like a normal {@code Map} entries will be inserted,
	 * 
	 * if it's true, the key is also compiled to a {@link Pattern}
	 * and stored in the patternMapping for further reference.
	 *
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 * @param isPattern
	 *            the is pattern
	 * @return the v
	 */
	public V put(String key, V value, boolean isPattern) {

		if (!isPattern) {
			return super.put(key, value);
		}
		// Compiled before anything is stored, so an invalid regex throws PatternSyntaxException
		// and leaves both maps unchanged.
		Pattern pattern = Pattern.compile(key);
		patternMapping.put(key, pattern);
		return super.put(key, value);

	}

	/**
	 * Returns exact matching values from the actual map if present, else will
	 * check for the value using the pattern match.
	 *
	 * @param key
	 *            the key
	 * @return the v
	 */
	@Override
	public V get(Object key) {
		// A null key throws NullPointerException here.
		String keyStr = key.toString();
		// An exact key match comes first; otherwise patterns are tried in insertion order, each
		// must match the whole key, and the first match wins.
		V value = super.get(keyStr);// exact match
		if (value == null) {
			for (Map.Entry<String, Pattern> entry : patternMapping.entrySet()) {
				if (entry.getValue().matcher(keyStr).matches()) {
					return super.get(entry.getKey());
				}
			}
		}
		return value;
	}

	/**
	 * The key will be bound as a string for further actions. If an exact match
	 * is found, then the corresponding value will be returned.
	 *
	 * If none exists, then a pattern matcher is used for fetching the value.
	 *
	 * @param key
	 *            the key
	 * @return the v
	 */
	public V get(String key) {

		// Same lookup as get(Object), without the toString conversion.
		V value = super.get(key);
		if (value == null) {
			for (Map.Entry<String, Pattern> entry : patternMapping.entrySet()) {
				if (entry.getValue().matcher(key).matches()) {
					return super.get(entry.getKey());
				}
			}
		}
		return value;
	}

	/**
	 * Entry set of the map.
	 *
	 * @return the sets the
	 */
	@Override
	public Set<Map.Entry<String, V>> entrySet() {

		return super.entrySet();

	}
}
