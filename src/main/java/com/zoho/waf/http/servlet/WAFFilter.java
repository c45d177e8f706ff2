/*
 * Runs every request through the WAF. init loads this filter's policies once, keyed by the filter
 * name. doFilter wraps the request and response, reloads any edited policies, and validates the
 * wrapped request against the root policy. Only a request that passes goes on down the chain; a
 * refused one is forwarded to /waferror with the exception in a request attribute. The request
 * wrapper is recycled on every path.
 */
package com.zoho.waf.http.servlet;

import com.zoho.waf.http.HTTPWrapper;
import com.zoho.waf.http.validator.HttpValidationException;
import com.zoho.waf.http.validator.HttpValidator;
import com.zoho.waf.rule.policy.WAFPolicy;
import com.zoho.waf.validator.CleanResult;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Validates every request against the policies loaded for this filter. The init parameter
 * "config" names the policy files or folders (comma-separated, relative to the web app's folder);
 * the filter name is the policy identifier. A refused request is forwarded to /waferror.
 */
public class WAFFilter implements Filter {

	/**
	 * Set once in init and used as the key for both reInitConfiguration and getRootConfig, so
	 * several filters can hold separate policy sets.
	 */
	private String identifier;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		identifier = filterConfig.getFilterName();
		try {
			// getRealPath("/") is the web app's folder, which the comma-separated config entries
			// are resolved against.
			WAFPolicy.init(identifier, filterConfig.getServletContext().getRealPath("/"), filterConfig.getInitParameter("config"));
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		// Made before the try, so the finally block can recycle the wrapper whether validation
		// passes, refuses or throws.
		WAFRequestWrapper request = new WAFRequestWrapper((HttpServletRequest) req);
		WAFResponseWrapper response = new WAFResponseWrapper((HttpServletResponse) res);
		try {
			// An edited policy file applies from the next request on.
			WAFPolicy.reInitConfiguration(identifier);
			HTTPWrapper httpWrapper = new HTTPWrapper(request, response);
			WAFPolicy rootConfig = WAFPolicy.getRootConfig(identifier);
			CleanResult cleanResult = new CleanResult(httpWrapper, rootConfig);
			// One CleanResult goes to both the constructor and validate, so both record into the
			// same result.
			new HttpValidator(httpWrapper, rootConfig, cleanResult).validate(cleanResult);
			// Reached only when validate returned without throwing; the wrapped request is what
			// the rest of the chain reads.
			chain.doFilter(request, response);
		} catch (HttpValidationException e) {
			// The two attributes ErrorRequest reads.
			req.setAttribute(HttpValidationException.class.getName(), e);
			req.setAttribute("REQ_URI", request.getRequestURI());
			// The forward uses the original request and response, not the wrappers.
			req.getRequestDispatcher("/waferror").forward(req, res);
		} catch (IOException | ServletException | RuntimeException e) {
			// Listed before the general catch so these are rethrown as they are, instead of being
			// wrapped in ServletException.
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		} finally {
			request.recycle();
		}
	}

	@Override
	public void destroy() {
	}
}
