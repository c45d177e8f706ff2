/*
 * Maps one data-type name from the DataTypes YAML section to its TYPE constant and to the
 * character groups listed under its id key. The name is uppercased for TYPE.valueOf, so a name
 * with no matching constant throws, and the ids are resolved at once, so those groups must already
 * be registered.
 */
package com.zoho.waf.regex;

import com.zoho.waf.TYPE;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TypeMapping {
	
	private String typeName;
	private TYPE type;
	private List<CharacterGroup> characterGroups = new ArrayList<CharacterGroup>();
	
	public TypeMapping(Object typeMappingName, Map typeMappingMap) {
		this.typeName = typeMappingName.toString();
		this.type = TYPE.valueOf(typeName.toUpperCase());
		List<Integer> charGroupIds = (List<Integer>) typeMappingMap.get("id");
		
		for(Integer id : charGroupIds) {
			this.characterGroups.add(RegexGenConfiguration.getCharacterGroup(id));
		}
	}
	
	public String getTypeName() {
		return typeName;
	}
	
	public TYPE getType() {
		return type;
	}
}
