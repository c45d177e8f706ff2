/*
 * Holds one parsed log record as an HttpRequest so the validator can read it like a live request.
 * Parsers write the public fields directly, and the getters read them back as a first value, an
 * enumeration or fresh String arrays. Members the logs do not carry return null or an empty map,
 * and the setters for validated results keep nothing.
 */
package com.zoho.waf.http.log;

import com.zoho.waf.http.HttpRequest;
import com.zoho.waf.util.Part;
import com.zoho.waf.validator.CleanResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WAFLogRequest implements HttpRequest {
	public String requestURI;
	public String method;
	/**
	 * Each name maps to a list of values. The parsers shown store one-element lists, and a later
	 * put for the same name replaces the earlier list.
	 */
	public Map<String, List<String>> parameters = new HashMap<>();
	public Map<String, List<String>> headers = new HashMap<>();
	public String remoteAddr;
	public String serverName;
	public int serverPort;
	/**
	 * Stays empty because nothing here adds to it; getMultipartParameters returns this same map.
	 */
	private HashMap<String, String[]> multipartParams = new HashMap<>();

	@Override
	public String getRequestURI() {
		return requestURI;
	}

	@Override
	public String getMethod() {
		return method;
	}

	@Override
	public String getParameter(String name) {
		// Expects a non-empty list: the first value is returned, and an empty list would throw
		// from get(0).
		if (parameters != null && parameters.containsKey(name)) {
			return parameters.get(name).get(0);
		}
		return null;

	}

	@Override
	public Enumeration<String> getParameterNames() {
		if (parameters == null) {
			return Collections.emptyEnumeration();
		}
		return Collections.enumeration(parameters.keySet());
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		if (parameters == null) {
			return Collections.emptyMap();
		}
		// Builds a new map and new arrays on every call, so callers can change the result without
		// touching parameters; for {q=[1, 2]} it returns {q=["1", "2"]}.
		Map<String, String[]> parameterMap = new HashMap<>(parameters.size());
		parameters.forEach((k, v) ->
		parameterMap.put(k, v.toArray(new String[] {})));
		return parameterMap;
	}

	@Override
	public String[] getParameterValues(String name) {
		if (parameters != null && parameters.containsKey(name)) {
			return parameters.get(name).toArray(new String[] {});
		}
		return null;
	}

	@Override
	public String getHeader(String name) {
		// Lookup is an exact HashMap key match, so "Host" does not find a header stored as "host".
		if (headers != null && headers.containsKey(name)) {
			return headers.get(name).get(0);
		}
		return null;
	}

	@Override
	public Enumeration<String> getHeaderNames() {
		if (headers == null) {
			return Collections.emptyEnumeration();
		}
		return Collections.enumeration(headers.keySet());
	}

	@Override
	public Enumeration<String> getHeaders(String headerName) {
		// Returns all values stored for the name, or an empty enumeration, never null.
		if (headers != null && headers.containsKey(headerName)) {
			return Collections.enumeration(headers.get(headerName));
		}
		return Collections.emptyEnumeration();
	}

	@Override
	public Map<String, String[]> getHeaderMap() {
		if (headers == null) {
			return Collections.emptyMap();
		}
		Map<String, String[]> headerMap = new HashMap<>(headers.size());
		headers.forEach((k, v) ->
		headerMap.put(k, v.toArray(new String[] {})));
		return headerMap;
	}

	@Override
	public String getCookie(String name) {
		// TODO from headers fetch cookie
		return null;
	}

	@Override
	public String getRemoteAddr() {
		return remoteAddr;
	}

	@Override
	public String getQueryString() {
		return null;
	}

	@Override
	public String getServerName() {
		return serverName;
	}

	@Override
	public int getServerPort() {
		// Returns 0 when the parser leaves the port unset.
		return serverPort;
	}

	@Override
	public Collection<Part> getBodyParts() throws Exception {
		return null;
	}

	@Override
	public InputStream getRequestBody() throws IOException {
		return null;
	}

	@Override
	public String getContentType() {
		return null;
	}

	@Override
	public void setValidatedHeaders(Map<String, CleanResult> validatedHeaders) {

	}

	@Override
	public void setValidatedParameters(Map<String, CleanResult> validatedParams) {

	}

	@Override
	public void setValidatedFileItem(List<Part> validatedParts) {

	}

	@Override
	public void setValidatedRequestBody(CleanResult validatedBody) {

	}

	@Override
	public String getResourcePath() {
		return getRequestURI();
	}

	@Override
	public void setMultipartConfig(String singlefileMaxSize) {

	}

	@Override
	public String getCharacterEncoding() {
		return null;
	}

	@Override
	public Part getValidatedParts(String name) {
		return null;
	}

	@Override
	public Map<String, String[]> getMultipartParameters() {
		return multipartParams;
	}

	@Override
	public void setValidatedMultipartParameters(Map<String, CleanResult> validatedResult) {
		
	}

	@Override
	public void setStreamConfig(String requestMaxSize, String inmemoryThreshold) {	
	}

}
