/*
 * Holds one character-group entry read from a YAML map: a name, a numeric id, an optional literal
 * value, an optional compiled pattern, an entity flag and an optional parent id. The parent is
 * looked up lazily by id through RegexGenConfiguration, so getParent only finds it once that
 * registry holds the parent.
 */
package com.zoho.waf.regex;

import java.util.Map;
import java.util.regex.Pattern;

public class CharacterGroup {

	private String name;
	private int id;
	private String value = null;
	private boolean isRegexEntity;
	private Pattern pattern = null;
	private CharacterGroup parent = null;
	/**
	 * -1 marks a group with no parent.
	 */
	private int parentId = -1;

	@SuppressWarnings("rawtypes")
	public CharacterGroup(Object characterGroupName, Map characterGroupMap) {

		this.name = characterGroupName.toString();
		// The id entry is required; a missing id unboxes null and throws.
		this.id = (Integer) characterGroupMap.get("id");

		Object value = characterGroupMap.get("value");
		if (value != null) {
			this.value = value.toString();
		}

		Object parent = characterGroupMap.get("parent");
		if (parent != null) {
			this.parentId = (Integer) parent;
		}

		Object pattern = characterGroupMap.get("pattern");
		if (pattern != null) {
			this.pattern = Pattern.compile(pattern.toString());
		}

		Object isRegexEntity = characterGroupMap.get("entity");
		if (isRegexEntity != null) {
			this.isRegexEntity = (Boolean) isRegexEntity;
		}
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	public Pattern getPattern() {
		return pattern;
	}

	public boolean isRegexEntity() {
		return isRegexEntity;
	}

	public CharacterGroup getParent() {

		// The parent is resolved once and then cached; an unknown parent id stays null and is
		// looked up again on each call.
		if(parent == null && parentId != -1) {
			parent = RegexGenConfiguration.getCharacterGroup(parentId);
		}
		
		return parent;
	}
}
