/*
 * Reads a JSON array of access-log objects and copies each object's URI, method, client and server
 * fields, parameters and request headers into a WAFLogRequest.
 */
package com.zoho.waf.http.log.parser;

import com.zoho.waf.http.log.WAFLogRequest;
import com.zoho.waf.http.log.WAFLogResponse;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZohoJsonFormatParser extends LogParser<JSONObject> {

	private static enum ZOHO_JSON_ACCESS_LOG_FIELD {
		REQUEST_URI("request_uri"), METHOD("method");

		private final String fieldName;

		private ZOHO_JSON_ACCESS_LOG_FIELD(String fieldName) {
			this.fieldName = fieldName;
		}

		public String getFieldName() {
			return fieldName;
		}

	}

	private final Iterator<Object> inputJsonArrayIterator;

	public ZohoJsonFormatParser(String input) {
		super(input);
		// The whole input is parsed here, so text that is not a JSON array fails in the
		// constructor, before any record is fed.
		this.inputJsonArrayIterator = new JSONArray(input).iterator();
	}

	@Override
	protected boolean hasNextLog() {
		return inputJsonArrayIterator.hasNext();
	}

	@Override
	protected JSONObject nextLog() {
		// Each array element must be a JSON object; any other element fails this cast.
		return (JSONObject) inputJsonArrayIterator.next();
	}

	@Override
	protected void impartTo(JSONObject logRecord, WAFLogRequest wafLogRequest, WAFLogResponse wafLogResponse) {
		// Missing keys give an empty string from optString and 0 from optInt, so these fields are
		// never null.
		wafLogRequest.requestURI = logRecord.optString(ZOHO_JSON_ACCESS_LOG_FIELD.REQUEST_URI.getFieldName());
		wafLogRequest.method = logRecord.optString(ZOHO_JSON_ACCESS_LOG_FIELD.METHOD.getFieldName());
		wafLogRequest.remoteAddr = logRecord.optString("remote_ip");
		wafLogRequest.serverName = logRecord.optString("server_name");
		wafLogRequest.serverPort = logRecord.optInt("server_port");
		JSONArray paramsArray = logRecord.optJSONArray("params");
		if (paramsArray != null) {
			for (int paramsArrayIndex = 0; paramsArrayIndex < paramsArray.length(); paramsArrayIndex++) {
				JSONObject paramObject = paramsArray.getJSONObject(paramsArrayIndex);
				// For [{param_name: q, param_value: 1}, {param_name: q, param_value: 2}] the map
				// ends as {q=[2]}: each entry gives a one-element list and a repeated name keeps
				// its last value.
				wafLogRequest.parameters.put(paramObject.optString("param_name"),
						Arrays.asList(paramObject.optString("param_value")));
			}
		}
		JSONArray headersArray = logRecord.optJSONArray("request_headers");
		if (headersArray != null) {
			for (int headersArrayIndex = 0; headersArrayIndex < headersArray.length(); headersArrayIndex++) {
				JSONObject headerObject = headersArray.getJSONObject(headersArrayIndex);
				wafLogRequest.headers.put(headerObject.optString("name"),
						Arrays.asList(headerObject.optString("value")));
			}

		}

	}

}
