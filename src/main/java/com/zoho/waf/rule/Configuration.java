/*
 * A named configuration value that is either read from an element's value attribute or given
 * directly, and written out as JSON or as a configuration XML element. Static helpers read
 * configurations stored as prefixed attributes on an element.
 */
package com.zoho.waf.rule;

import com.zoho.waf.util.XMLUtil;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Configuration {
	public static final String VALIDATION_MODE="validation.mode";
	public static final String CAPTURE_ALL_ERRORS="capture.all.errors";
	private String name;
	private Object value;
	private String action;

	public Configuration(String name, Element element) {
		this.name = name;
		this.value = XMLUtil.getAttribute(element, "value");
	}

	public Configuration(String name,Object value){
		this.name=name;
		this.value=value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public JSONObject toJSON() {
		JSONObject object = new JSONObject();
		// A validation.mode of learning is left out by returning null, so callers must handle
		// null; the value must be non-null whenever the name is validation.mode.
		if(getName().equalsIgnoreCase(VALIDATION_MODE) && "learning".equalsIgnoreCase(getValue().toString())){
			return null;
		}
		object.put("name", getName());
		object.put("value",getValue());

		return object;
	}

	public static String getConfigurationValue(Element element, String configuration_name) {
		String configuration_value = null;
		if (element != null) {
			// For a non-null element without this attribute, DOM getAttribute returns an empty
			// string, so null here only means the element was null.
			configuration_value = element.getAttribute(getConfigurationName(configuration_name));
		}
		return configuration_value;
	}

	/**
	 * Example: "validation.mode" becomes "_c_validation_mode".
	 */
	public static String getConfigurationName(String name) {
		return "_c_" + name.replace('.', '_');
	}

	
	
	/**
	 * Appends a new configuration child to item_ele and returns item_ele itself, not the child.
	 */
	public Element toXML(Element item_ele,Document doc) {
		Element conf_item_ele = doc.createElement("configuration");
		item_ele.appendChild(conf_item_ele);
		conf_item_ele.setAttribute("name", getName());
		conf_item_ele.setAttribute("value", getValue().toString());
		return item_ele;
	}
}
