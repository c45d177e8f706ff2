/*
 * Parses a media type string such as "application/vnd+example; version=1" in its constructor. It
 * fills in the type, a subtype, an optional suffix after '+', the base type before ';' and a
 * parameter map. parseParameters walks the text after the first ';' one segment at a time,
 * splitting each at '=', trimming names and unquoting values. toJSON emits the suffix and the
 * parameters only when they are present.
 */
package com.zoho.waf.type;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MediaType {

	private String mediaType = null;
	private String mediaSubType = null;
	private String suffix = null;
	private String baseType = null;
	private Map<String, String> parameters = null;
	public MediaType(String mediaType)
	{
		
		int length = mediaType.length();
		int slash = mediaType.indexOf("/");

		// Without a slash, slash stays -1 and the type stays null, so "text" yields subtype
		// "text".
		if(slash != -1)
		{
			this.mediaType = mediaType.substring(0, slash);
		}

		int semicolon = mediaType.indexOf(";");

		if(semicolon == -1)
		{
			semicolon = length;
		}

		// For "application/vnd+example; version=1", slash is 11 and semicolon is 23, giving
		// "vnd+example"; a ';' before the first '/' makes this substring throw.
		String subTypeWithSuffix = mediaType.substring(slash + 1, semicolon);
		baseType = mediaType.substring(0, semicolon);

		int plus = subTypeWithSuffix.indexOf("+");

		if(plus != -1)
		{
			// Only the first '+' splits, so "a+b+c" gives subtype "a" and suffix "b+c".
			mediaSubType = subTypeWithSuffix.substring(0, plus);
			suffix = subTypeWithSuffix.substring(plus + 1);
		}
		else
		{
			mediaSubType = subTypeWithSuffix;
		}

		// When there is no ';' or nothing after it, parameters stays null.
		if(semicolon < length)
		{
			String parameters = mediaType.substring(semicolon + 1, length);
			parseParameters(parameters);
		}

	}

	private void parseParameters(String parameters)
	{
		if(parameters.length() > 0)
		{
			this.parameters = new HashMap<String, String>();

			while (parameters.length() > 0)
			{
				String pair = parameters;
				String value = "";

				int semicolon = parameters.indexOf(";");
				if(semicolon != -1)
				{
					pair = parameters.substring(0, semicolon);
					parameters = parameters.substring(semicolon + 1);
				}
				else
				{
					parameters = "";
				}

				// Splits at the first '=', so "a=b=c" gives name "a" and value "b=c"; a segment
				// without '=' gets an empty value.
				int equals = pair.indexOf("=");
				if(equals != -1)
				{
					value = pair.substring(equals + 1);
					pair = pair.substring(0, equals);
				}

				pair = pair.trim();

				// Empty names from segments like ";;" are skipped, and a repeated name keeps its
				// last value.
				if(pair.length() > 0)
				{
					this.parameters.put(pair, unquote(value.trim()));
				}
			}
		}
	}

	private static String unquote(String value)
	{
		// Leading and trailing runs of quote characters are stripped on their own, so mismatched
		// quotes like 'x" also become x.
		while (value.startsWith("\"") || value.startsWith("'"))
		{
			value = value.substring(1);
		}

		while (value.endsWith("\"") || value.endsWith("'"))
		{
			value = value.substring(0, value.length() - 1);
		}

		return value;
	}

	public JSONObject toJSON(){
		JSONObject mediaTypeObject = new JSONObject();
		mediaTypeObject.put("type", this.mediaType);
		mediaTypeObject.put("subtype", this.mediaSubType);
		if(suffix != null){
			mediaTypeObject.put("suffix", this.suffix);
		}
		if(parameters != null){
			JSONObject params = new JSONObject();
			for (Map.Entry<String, String> entry : parameters.entrySet()){
			    params.put(entry.getKey(), entry.getValue());
			}
			mediaTypeObject.put("parameters", params);
		}
		return mediaTypeObject;
	}

	public String getType(){
		return mediaType;
	}

	public String getSubType(){
		return mediaSubType;
	}

	public String getSuffix(){
		return suffix;
	}

	public Map<String, String> getParameters(){
		return parameters;
	}

	public static void main (String args[])
	{

		String type = "text/html;level=1";
		type = "application/vnd+example; version=1; prefix=2; height=3";
		new MediaType(type);
	}

}
