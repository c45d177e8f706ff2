package com.zoho.waf.regex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads a YAML document whose top level must be a mapping. Any other shape fails the cast.
 */
public class YamlParser {

	/**
	 * Throws FileNotFoundException when the file cannot be opened.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String,  Object> parseYamlDoc(String path) throws FileNotFoundException, JSONException {
	    Yaml yaml = new Yaml();
	    File patterConfigFile = new File(path);
		return (Map<String, Object>) yaml.load(new FileInputStream(patterConfigFile));
	}
	
	public static Map<String,  Object> parseYamlDoc(InputStream inputStream) {
	    Yaml yaml = new Yaml();
		return (Map<String, Object>) yaml.load(inputStream);
	}
	
}
