package com.zoho.waf.http;

/**
 * This class wraps the HttpRequest and HttpResponse objects.
 * 
 *
 */
public class HTTPWrapper {

	/**
	 * Both wrappers are fixed at construction and there are no setters, so the pair stays together
	 * for the wrapper's lifetime.
	 */
	private HttpRequest wafRequestWrapper;
	private HttpResponse wafResponseWrapper;

	/**
	 * This constructor stores the given request and response wrappers
	 * 
	 * @param wafRequestWrapper
	 * @param wafResponseWrapper
	 */
	public HTTPWrapper(HttpRequest wafRequestWrapper, HttpResponse wafResponseWrapper) {
		this.wafRequestWrapper = wafRequestWrapper;
		this.wafResponseWrapper = wafResponseWrapper;
	}

	public HttpRequest getRequestWrapper() {
		return wafRequestWrapper;
	}

	public HttpResponse getResponseWrapper() {
		return wafResponseWrapper;
	}

}
