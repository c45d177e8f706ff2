package com.zoho.waf.http;

/**
 * This is an interface which includes methods to set the headers in an HTTP
 * servlet Response .This interface can be implemented by various response
 * wrappers providing additional functionality
 * 
 *
 */
public interface HttpResponse {

	void addHeader(String key, String value);

	public void setHeader(String name, String value);

	/**
	 * A cookie is given by name and value only; no path, domain or expiry can be passed here.
	 */
	public void addCookie(String key, String value);
}
