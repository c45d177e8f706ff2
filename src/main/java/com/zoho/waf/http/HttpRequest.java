package com.zoho.waf.http;

import com.zoho.waf.util.Part;
import com.zoho.waf.validator.CleanResult;

import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * This is an interface which includes methods to access the parameters ,header
 * in an HTTP servlet request .This interface can be implemented by various
 * request wrappers providing additional functionality
 * 
 *
 */
public interface HttpRequest {

	/**
	 * 
	 * Returns the uri of the Request
	 * 
	 * @return requestURI
	 * 
	 */
	public String getRequestURI();

	/**
	 * 
	 * Returns the method name of the Request
	 * 
	 * @return methodName
	 */
	public String getMethod();

	/**
	 * 
	 * Returns the value of a request parameter as a String, or null if the
	 * parameter does not exist.
	 * 
	 * @param parameterName
	 * 
	 * @return parameterValue
	 */
	public String getParameter(String parameterName);

	/**
	 * Returns an Enumeration of String objects containing the names of the
	 * parameters contained in this request. If the request has no parameters,
	 * the method returns an empty Enumeration.
	 * 
	 * @return Enumeration
	 */

	public Enumeration<String> getParameterNames();

	/**
	 * 
	 * Returns a Map of the parameters of this request
	 * 
	 * @return Map
	 */

	public Map<String, String[]> getParameterMap();

	/**
	 * 
	 * Returns the value of the specified request header as a String. If the
	 * request did not include a header of the specified name, this method
	 * returns null.
	 * 
	 * @return String
	 */

	public String getHeader(String headerName);

	/**
	 * 
	 * Returns an Enumeration of all the header names this request contains. If
	 * the request has no headers, this method returns an empty Enumeration.
	 * 
	 * @return Enumeration
	 */

	public Enumeration<String> getHeaderNames();

	/**
	 * 
	 * Returns the value of the specified cookie as a String. It will return the
	 * first cookie if there are more than one or null if cookie with given name
	 * does not present .
	 * 
	 * @return String
	 */

	public String getCookie(String name);

	/**
	 * 
	 * Returns the Internet Protocol (IP) address of the client or real client
	 * which made this request or last proxy.
	 * 
	 * @return String
	 */

	public String getRemoteAddr();

	/**
	 * 
	 * Returns the query string that is contained in the request URL after the
	 * path. This method returns null if the URL does not have a query string.
	 * Same as the value of the CGI variable QUERY_STRING.
	 * 
	 * @return String
	 */

	public String getQueryString();

	/**
	 * 
	 * Returns the host name of the server to which the request was sent.
	 * 
	 * @return String
	 */

	public String getServerName();

	/**
	 * 
	 * Returns the port number to which the request was sent.
	 * 
	 * @return int
	 */

	public int getServerPort();

	/**
	 * 
	 * Returns all the values of the specified request header as an Enumeration
	 * of String objects. Some headers, such as Accept-Language can be sent by
	 * clients as several headers each with a different value rather than sending
	 * the header as a comma separated list. If the request did not include any
	 * headers of the specified name, this method returns an empty Enumeration.
	 * The header name is case insensitive. You can use this method with any
	 * request header.
	 * 
	 * @return Enumeration
	 */
	public Enumeration<String> getHeaders(String headerName);

	/**
	 * Collects all the Part objects included in this multipart request
	 * 
	 * @return Collection<Part> returns the collection of Part object in this
	 *         multipart request
	 * @throws Exception
	 */
	public Collection<Part> getBodyParts() throws Exception;

	/**
	 * Returns the body of this request
	 *
	 * @return Object which holds the body content
	 * @throws IOException
	 */
	public Object getRequestBody() throws IOException;

	/**
	 * Returns the content type declared for this request.
	 */
	public String getContentType();

	/**
	 * Maps each header name to all of its values, in the same shape as getParameterMap.
	 */
	public Map<String, String[]> getHeaderMap();

	/**
	 * Sets the all the validated Http Headers values to the request
	 *
	 * @param validatedHeaders the validated Headers map
	 * 
	 */
	public void setValidatedHeaders(Map<String, CleanResult> validatedHeaders);

	/**
	 * Sets the all the validated Http parameters values to the request
	 *
	 * @param validatedParameters the validated parameters map
	 * 
	 */
	public void setValidatedParameters(Map<String, CleanResult> validatedParameters);

	/**
	 * Sets the all the validated Http Multipart File items to the request
	 *
	 * @param validated the validated FileItems list
	 * 
	 */
	public void setValidatedFileItem(List<Part> validated);

	/**
	 * Sets the validated Body to the request
	 *
	 * @param validated the cleaned request body
	 * 
	 */
	public void setValidatedRequestBody(CleanResult validated);

	/**
	 * Returns an array of String objects containing all of the values the given
	 * request parameter has, or null if the parameter does not exist.
	 *
	 * <p>
	 * If the parameter has a single value, the array has a length of 1.
	 *
	 * @param name
	 *            a String specifying the name of the parameter
	 */
	public String[] getParameterValues(String name);

	/**
	 * Returns the Resource path.
	 *
	 */
	public String getResourcePath();

	/**
	 * Sets the Multipart Config ,which holds the thresholds values of the http
	 * request if any.
	 *
	 * @param config string
	 *
	 */
	public void setMultipartConfig(String config);

	/**
	 * Sets the Stream Config ,which holds the thresholds values of the Stream
	 * request if any.
	 *
	 * @param requestMaxSize String , inMemoryThreshold String
	 *
	 */
	public void setStreamConfig(String requestMaxSize, String inMemoryThreshold);

	/**
	 * Returns the character encoding used in this request.
	 */
	public String getCharacterEncoding();

	/**
	 * Returns the validated Part instance for the given name.
	 * 
	 * @param name The name of the Part instance
	 * @return Validated Part instance.
	 */
	public Part getValidatedParts(String name);

	/**
	 * Returns the multipart parameter map of Part instances.
	 * 
	 * @return the multipart paameter map
	 */
	public Map<String, String[]> getMultipartParameters();

	/**
	 * Sets the multipart parameters and it's cleaned values to this request
	 * 
	 * @param validatedParameters map of cleaned multipart parameters
	 */
	public void setValidatedMultipartParameters(Map<String, CleanResult> validatedParameters);
}
