/*
 * Wraps a servlet response so callers can add a cookie from a plain name and value without
 * building the Cookie object themselves.
 */
package com.zoho.waf.http.servlet;

import com.zoho.waf.http.HttpResponse;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class WAFResponseWrapper extends HttpServletResponseWrapper implements HttpResponse {

	public WAFResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	@Override
	public void addCookie(String name, String value) {
        Cookie cookie = new Cookie(name, value);
		super.addCookie(cookie);
	}
	
}
