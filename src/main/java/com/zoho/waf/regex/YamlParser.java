/*
 * Parses a YAML document into a map, either from a file path or from an open stream, using
 * SnakeYAML.
 */
package com.zoho.waf.regex;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONException;
import org.yaml.snakeyaml.Yaml;

public class YamlParser {

	/**
	 * Throws FileNotFoundException when the file cannot be opened. The file is closed once read.
	 */
	public static Map<String,  Object> parseYamlDoc(String path) throws IOException, JSONException {
	    Yaml yaml = new Yaml();
	    File patternConfigFile = new File(path);
		try (InputStream inputStream = new FileInputStream(patternConfigFile)) {
			return yaml.load(inputStream);
		}
	}
	
	/**
	 * This overload leaves closing to the caller; RegexGenConfiguration opens the stream with
	 * try-with-resources.
	 */
	public static Map<String,  Object> parseYamlDoc(InputStream inputStream) {
	    Yaml yaml = new Yaml();
		return yaml.load(inputStream);
	}
	
}
