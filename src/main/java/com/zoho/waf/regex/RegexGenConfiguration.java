/*
 * Holds the process-wide registry of character groups and type mappings, filled once from the
 * pattern.yaml resource when the class loads. init reads CharacterGroups before DataTypes because
 * each TypeMapping resolves its group ids through getCharacterGroup while it is built.
 * CharacterGroup.getParent and RegexGenerator read groups back from here by id.
 */
package com.zoho.waf.regex;

import com.zoho.waf.util.CommonUtil;
import com.zoho.waf.util.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class RegexGenConfiguration {

	private static Map<Integer, CharacterGroup> characterGroupMap = new HashMap<Integer, CharacterGroup>();
	private static Map<String, TypeMapping> typeMappingMap = new HashMap<String, TypeMapping>();

	private static final Logger LOGGER = Logger.getLogger(RegexGenConfiguration.class.getName());

	static {
		// A missing resource is not treated as an error: the maps stay empty and only the count
		// line is logged.
		try (InputStream inputStream = CommonUtil.getResourceAsStream(RegexGenConfiguration.class, "pattern.yaml")) {
			if (inputStream != null) {
				init(YamlParser.parseYamlDoc(inputStream));
				Log.severeLog(LOGGER, " Successfully loaded \"pattern.yaml\"");
			}
		} catch (IOException e) {
			Log.severeLog(LOGGER, " Unable to close \"pattern.yaml\" : {0}", e.getMessage());
		}
		Log.severeLog(LOGGER, " Character Groups : {0}, typeMapping : {1} ", new Object[] { characterGroupMap.size(), typeMappingMap.size() });
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void init(Map<String, Object> config) {

		// Both sections must be present, or the null map makes the loop throw.
		Map characterGroups = (Map) config.get("CharacterGroups");
		for (Entry charGroup : ((Set<Entry>) characterGroups.entrySet())) {
			Map charGroupObj = (Map) charGroup.getValue();
			CharacterGroup characterGroup = new CharacterGroup(charGroup.getKey(), charGroupObj);
			// Groups are keyed by their id, not their YAML key, so two entries with the same id
			// keep only the one read last.
			characterGroupMap.put(characterGroup.getId(), characterGroup);
		}

		Map dataTypes = (Map) config.get("DataTypes");
		for (Entry dataType : ((Set<Entry>) dataTypes.entrySet())) {
			Map dataTypeObj = (Map) dataType.getValue();
			TypeMapping mapping = new TypeMapping(dataType.getKey(), dataTypeObj);
			typeMappingMap.put(mapping.getTypeName(), mapping);
		}
	}

	public static CharacterGroup getCharacterGroup(int id) {
		return characterGroupMap.get(id);
	}

	/**
	 * Returns the live shared map, not a copy.
	 */
	public static Map<Integer, CharacterGroup> getCharacterGroupMap() {
		return characterGroupMap;
	}

	/**
	 * Sample run that builds a generator for one media-type string, then logs and compiles its
	 * regex.
	 */
	public static void main(String[] args) {

		String[] values = { "application/json" };

		String pattern = "[a-zA-Z0-9\\s@;!~`#$%^&*()-]+";

		RegexGenerator generator = new RegexGenerator(Arrays.asList(values));
		Log.severeLog(LOGGER, "regex :: {0} ", new Object[] { generator.getRegex() });

		Pattern compiledPattern = Pattern.compile(generator.getRegex());
	}
}
