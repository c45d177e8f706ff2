/*
 * Acts as a response for requests replayed from a log, accepting header and cookie calls and
 * discarding them, so validation code can run unchanged.
 */
package com.zoho.waf.http.log;

import com.zoho.waf.http.HttpResponse;

/**
 * Response side of a request rebuilt from one log record. The record has no live client to answer,
 * so headers and cookies set on it are dropped.
 */
public class WAFLogResponse implements HttpResponse {

	@Override
	public void addHeader(String key, String value) {
	}

	@Override
	public void setHeader(String name, String value) {
	}

	@Override
	public void addCookie(String key, String value) {
	}
}
