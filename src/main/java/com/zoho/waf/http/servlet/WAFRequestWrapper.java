/*
 * Wraps a servlet request so that values a validator has cleaned replace what the container
 * parsed. Setters receive CleanResult maps for headers, query and form parameters, multipart
 * fields, file parts and the body, and the header, parameter, part and input-stream getters check
 * those before falling back to the wrapped request. Multipart bodies are read first through the
 * container's part API; when that yields no parts, a MultipartParser reads them within the limits
 * from setMultipartConfig and setStreamConfig, so those setters must run before getBodyParts. The
 * raw body is copied once into a DeferredFileOutputStream so it can be read repeatedly, and
 * recycle deletes the part data and any spilled file.
 */
package com.zoho.waf.http.servlet;

import com.zoho.waf.http.HttpRequest;
import com.zoho.waf.http.servlet.tomcat.TomcatServletPart;
import org.apache.commons.io.output.DeferredFileOutputStream;
import com.zoho.waf.util.CommonUtil;
import com.zoho.waf.util.FileUtil;
import com.zoho.waf.util.MultipartParser;
import com.zoho.waf.util.Part;
import com.zoho.waf.util.StreamUtil;
import com.zoho.waf.util.WAFApplicationPart;
import com.zoho.waf.validator.CleanResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletRequestContext;

/**
 * RequestWrapper that serves validated headers, parameters, parts and body in place of the raw request data.
 */
public class WAFRequestWrapper extends HttpServletRequestWrapper implements HttpRequest {

	private static final Logger LOGGER = Logger.getLogger(WAFRequestWrapper.class.getName());
	
    /**
     * Raw header values, snapshotted at construction with one array per name in container order;
     * later validated headers do not change this map.
     */
    private Map<String, String[]> headerMap = new HashMap<String, String[]>();
    /**
     * Stays null unless a non-empty map is set, so the getters treat null as nothing validated for
     * that kind of data.
     */
    private Map<String, CleanResult> validatedHeaders = null;
    private Map<String, CleanResult> validatedParameters = null;
    private Map<String, CleanResult> validatedMultipartParameters = null;
    private static final List<String> HTTP_OVERRIDE_METHODS = Arrays.asList("PUT", "DELETE", "PATCH");
	/**
	 * Snapshot of the in-memory body bytes, taken on the first cached read so later reads share
	 * one array.
	 */
	private byte[] cachedContent = null;
	private List<Part> validatedFileParts;
	private CleanResult validatedBody;
	
	/**
	 * Created lazily by getOutputStream; null means the raw body has not been buffered yet.
	 */
	private transient DeferredFileOutputStream dfos;
	/**
	 * Set when the container's part API returned parts; getParts then serves validated parts once
	 * any exist.
	 */
	private boolean tomcatParsing = false;
	/**
	 * A value of -1 means not configured; the setters below leave it unchanged when the input is
	 * null or not a number.
	 */
	private int fileMaxSize = -1;
	private int requestMaxSize = -1;
	private int inMemoryThreshold = -1;
	/**
	 * Parts from the latest getBodyParts call, kept so setValidatedMultipartParameters can match
	 * them by name and recycle can delete them.
	 */
	private Collection<Part> parts;
	/**
	 * Non-file multipart fields by name, filled by initMultipartParams.
	 */
	private HashMap<String, String[]> multipartParams = new HashMap<>();

    /**
     * Constructs a request object wrapping the given request.
     *
     * @param request The request to wrap
     * @throws java.lang.IllegalArgumentException if the request is null
     */
    public WAFRequestWrapper(HttpServletRequest request) {
        super(request);
        // Headers are copied at construction, so getHeaderMap reports the request as it arrived.
        convertHeadersToMap();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void convertHeadersToMap() {
        Enumeration<String> headerNames = super.getHeaderNames();
         while (headerNames.hasMoreElements()) {
             List<String> headerValueList = new ArrayList<>();
             String headerName = headerNames.nextElement();
             Enumeration<String> headerValues = super.getHeaders(headerName);
             while (headerValues.hasMoreElements()) {
                 headerValueList.add(headerValues.nextElement());
             }
            // A header name that has no values still gets an entry, holding an empty array.
            this.headerMap.put(headerName, headerValueList.toArray(new String[headerValueList.size()]));
        }
    }
    
    @Override
    public String getRequestURI() {
        return super.getRequestURI();
    }
    
    @Override
    public String getMethod() {
        return super.getMethod();
    }
    
    /**
     * Returns the first validated value of the parameter, falling back to the raw request value.
     * @param name is key of the param
     */
    @Override
    public String getParameter(String name) {
    	if (validatedParameters != null && validatedParameters.containsKey(name)) {
    		// Only the first validated value is returned, and validated query or form parameters
    		// take precedence over validated multipart fields of the same name.
    		return ((String[]) validatedParameters.get(name).getOriginalValue())[0];
    	} else if (validatedMultipartParameters != null && validatedMultipartParameters.containsKey(name)) {
    		return ((String[]) validatedMultipartParameters.get(name).getOriginalValue())[0];
    	}
        return super.getParameter(name);
    }
    
	@Override
    public Enumeration<String> getParameterNames() {
        return super.getParameterNames();
    }
    
    @Override
    public String getHeader(String name) {
    	if (validatedHeaders != null && validatedHeaders.containsKey(name) ) {
    		 return ((String[]) validatedHeaders.get(name).getOriginalValue())[0];
    	}
    	return super.getHeader(name);
    }
    
	@Override
    public Enumeration<String> getHeaderNames() {
        return super.getHeaderNames();
    }
    
	@Override
    public Enumeration<String> getHeaders(String headerName) {
    	// Validated values replace the container's, as in getHeader.
    	if (validatedHeaders != null && validatedHeaders.containsKey(headerName) ) {
    		return Collections.enumeration(Arrays.asList((String[]) validatedHeaders.get(headerName).getOriginalValue()));
    	}
        return super.getHeaders(headerName);
    }
    
    @Override
    public String getCookie(String name) {
        // A null name or a request without cookies yields null; with duplicate names the first
        // match in container order wins.
        if (name != null) {
            Cookie[] cookies = super.getCookies();
            if (cookies == null) {
                return null;
            }
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
    
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Map getParameterMap() {
        // Keys come from the raw request, but each value passes through getParameterValues and so
        // reflects validated data; a key whose values come back null maps to a single empty
        // string.
        Enumeration e = getParameterNames();
        if (e == null) {
            return new HashMap();
        }
        HashMap map = new HashMap(super.getParameterMap().size());
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String[] value = getParameterValues(key);
            if (value != null) {
                map.put(key, value);
            } else {
                map.put(key, new String[]{""});
            }
        }
        return map;
    }
    
    private boolean isEmpty(String[] value) {
        if (value == null ||
            value.length == 1 && value[0].length() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public Map<String, String[]> getHeaderMap() {
        return headerMap;

    }
    
    @Override
    public String getRemoteAddr() {
        return super.getRemoteAddr();
    }
    
    @Override
    public int getServerPort() {
        return super.getServerPort();
    }

	@SuppressWarnings("unchecked")
	@Override
	public Collection<Part> getBodyParts() throws Exception {
		// Each call starts a new collection, replacing the parts from any earlier call.
		parts = new ArrayList<Part>();
		Iterator<javax.servlet.http.Part> iterator = getParts().iterator();
		HashMap<String, List<String>> fieldValues = new HashMap<>();
		while (iterator.hasNext()) {
			javax.servlet.http.Part servletPart = iterator.next();
			Part part = new TomcatServletPart(servletPart);
			parts.add(part);
			if (!CommonUtil.isValid(part.getFileName())) { // non-file parts are collected as multipart parameters
				// Field text is decoded with the request's character encoding, and repeated field
				// names collect their values in arrival order.
				String value = part.getString(getCharacterEncoding());
				List<String> values = fieldValues.get(part.getName());
				if (values == null) {
					values = new ArrayList<String>();
					fieldValues.put(part.getName(), values);
				}
				values.add(value);
			}
		}
		// When the container yields no parts, MultipartParser reads the body with the configured
		// limits instead and tomcatParsing stays false.
		if (parts.size() > 0) {
			initMultipartParams(fieldValues);
			tomcatParsing = true;
			return parts;
		}
		return getCustomParsingParts();
	}

	private Collection<Part> getCustomParsingParts() throws IOException, ServletException {
		MultipartParser parser = new MultipartParser(getInMemmoryThreshold(), getFileMaxSize(), getRequestMaxSize(), getCharacterEncoding(), new ServletRequestContext(this));
        parser.parseParts(true);
        parts = parser.getParts();
        // Parts and fields are stored before the parse error is checked, so whatever was read
        // before a failure is still there for recycle to delete.
        initMultipartParams(parser.getParams());
        Exception partsParseException = parser.getParseException();
        // InvalidContentTypeException is a subclass of FileUploadException, so it must be tested
        // first; other upload errors, including size limits, become IllegalStateException, I/O
        // errors are rethrown, and anything else is wrapped in ServletException.
        if (partsParseException != null) {
            if (partsParseException instanceof FileUploadBase.InvalidContentTypeException) {
                LOGGER.log(Level.SEVERE, "{0}", MultipartParser.FailReason.INVALID_CONTENT_TYPE);
                throw new ServletException(partsParseException);
            } else if (partsParseException instanceof FileUploadException) {
                LOGGER.log(Level.SEVERE, "{0}", MultipartParser.FailReason.POST_TOO_LARGE);
                throw new IllegalStateException(partsParseException);
            } else if (partsParseException instanceof IOException) {
                LOGGER.log(Level.SEVERE, "{0}", MultipartParser.FailReason.IO_ERROR);
                throw (IOException) partsParseException;
            } else if (partsParseException instanceof IllegalStateException) {
                throw (IllegalStateException) partsParseException;
            }
            throw new ServletException(partsParseException);
        }
		return this.parts;
	}
	
	/**
	 * Each entry replaces any existing one of the same name, and null value lists are skipped.
	 */
	private void initMultipartParams(HashMap<String, List<String>> params) {
		for (Map.Entry<String, List<String>> paramEntry : params.entrySet()) {
			if(multipartParams == null) {
				multipartParams = new HashMap<>();
			}
			List<String> values = paramEntry.getValue();
			if(values != null)
				multipartParams.put(paramEntry.getKey(), values.toArray(new String[0]));
		}
	}

	@Override
    public Collection<javax.servlet.http.Part> getParts() throws IOException, ServletException {
		// After container parsing, callers see only the validated parts once any have been set,
		// each cast to the servlet Part type.
		if (tomcatParsing && validatedFileParts != null) {
			List<javax.servlet.http.Part> validatedServletParts = new ArrayList<javax.servlet.http.Part>();
			for (Part part : validatedFileParts) {
				validatedServletParts.add((javax.servlet.http.Part) part);
			}
			return validatedServletParts;
		}
		return super.getParts();
	}

	@Override
	public javax.servlet.http.Part getPart(String name) throws IOException, IllegalStateException, ServletException {
		// Returns the first part whose name matches, or null if none does.
		for (javax.servlet.http.Part part : getParts()) {
			if (name.equals(part.getName())) {
				return part;
			}
		}
		return null;
	}
    
	public List<Part> getValidatedParts() {
		return validatedFileParts;
	}
	
	@Override
	public Part getValidatedParts(String name) {
		for (Part part : getValidatedParts()) {
			if (name.equals(part.getName())) {
				return part;
			}
		}
		return null;
	}
	
	@Override
	public ServletInputStream getInputStream() throws IOException {
		// A validated body with a parsed object replaces the raw body and is re-encoded with the
		// request's character encoding.
		CleanResult streamResult = getValidatedBody();
		if (streamResult != null && streamResult.getParsedObject() != null) {
			return new CachedBodyServletInputStream(streamResult.getResultAsString(), getCharacterEncoding());
		}
		if (dfos == null) // body not cached yet: copy it once into the deferred stream
		{
			// The copy drains the container's stream, so every later read of the raw body has to
			// come from the cache.
			StreamUtil.copy(super.getInputStream(), getOutputStream(), true, new byte[8192]);
		}
			return getCachedInputStream();
	}

	private ServletInputStream getCachedInputStream() throws IOException
	{
		// A body above the in-memory threshold lives in a file, and each call opens a fresh stream
		// on it; smaller bodies are snapshotted once into cachedContent. An empty body never
		// creates the file, even when the threshold (-1 when unset) counts it as above.
		if (dfos != null) {
			if (!isInMemory() && dfos.getFile().exists())
			{
				return new CachedBodyServletInputStream(new FileInputStream(dfos.getFile()));
			}
			if (cachedContent == null)
			{
				cachedContent = dfos.getData();
			}
			return new CachedBodyServletInputStream(cachedContent);
		}
		return super.getInputStream();
	}

	@Override
	public Object getRequestBody() throws IOException {
		// The cast relies on getInputStream having returned a buffered or validated stream, which
		// the branches above always produce.
		CachedBodyServletInputStream stream = (CachedBodyServletInputStream) getInputStream();
		// In-memory data comes back as a String; null means the body lives in the temporary file.
		String cachedStr = stream.getInMemoryDataAsString(getCharacterEncoding());
		if(cachedStr != null)
		{
			return cachedStr;
		}
		return stream;	// File-backed data: the caller has to close the returned stream.
	}

	public OutputStream getOutputStream() {
		if (dfos == null)
		{
			// The file only receives data once the threshold is exceeded: with a threshold of
			// 1024, a 2000-byte body goes to disk while a 500-byte body stays in memory.
			File outputFile = FileUtil.getWAFStreamProcessingTempFile("wafupload");
			dfos = new DeferredFileOutputStream(getInMemmoryThreshold(), outputFile);
		}
		return dfos;
	}

	public int getInMemmoryThreshold() {
		return inMemoryThreshold;
	}

	public boolean isInMemory() {
		// A taken snapshot counts as in memory; otherwise dfos must already exist.
		if (cachedContent != null) {
			return true;
		}
		return dfos.isInMemory();
	}
	
	@Override
	public String getContentType() {
		return super.getContentType();
	}
	
	@Override
	public void setValidatedHeaders(Map<String, CleanResult> validatedHeadersMap) {
		// Empty maps are ignored and leave any earlier map in place, while a non-empty map
		// replaces it.
		if (validatedHeadersMap.size() > 0) {
			this.validatedHeaders = validatedHeadersMap;
		}
	}
	
	@Override
	public void setValidatedParameters(Map<String, CleanResult> validatedParams) {
		if (validatedParams.size() > 0) {
			this.validatedParameters = validatedParams;
		}
	}

	@Override
	public void setValidatedFileItem(List<Part> validatedParts) {
		// Parts accumulate across calls, and duplicates are kept.
		for (Part part : validatedParts) {
			if (validatedFileParts == null) {
				validatedFileParts = new ArrayList<>();
			}
			validatedFileParts.add(part);
		}
	}

	@Override
	public void setValidatedRequestBody(CleanResult body) {
		this.validatedBody = body;
	}
	
	public CleanResult getValidatedBody() {
		return validatedBody;
	}

	@Override
	public String[] getParameterValues(String paramName) {
		List<String> paramValues = new ArrayList<>();
		// Validated values from both maps are concatenated with query and form values first, so a
		// validated a=["1"] plus a multipart a=["2"] gives ["1","2"]; raw values are used only
		// when neither map has the name.
		if (validatedParameters != null && validatedParameters.containsKey(paramName)) {
			String[] paramValue = (String[]) validatedParameters.get(paramName).getOriginalValue();
			paramValues.addAll(Arrays.asList(paramValue));
		}
		if (validatedMultipartParameters != null && validatedMultipartParameters.containsKey(paramName)) {
			String[] paramValue = (String[]) validatedMultipartParameters.get(paramName).getOriginalValue();
			paramValues.addAll(Arrays.asList(paramValue));
		}
		if (paramValues.size() > 0) {
			return paramValues.toArray(new String[0]);
		}
		return super.getParameterValues(paramName);
	}
	
	@Override
    public String getResourcePath() {
        // Joins the servlet path and the path info, so "/app" plus "/x/y" gives "/app/x/y", and
        // when both are null the result is "".
        String servletPath = super.getServletPath();
        String uri = servletPath != null ? servletPath : "";
        String pathInfo = super.getPathInfo();
        if (pathInfo != null) {
            uri = uri + pathInfo;
        }
        return uri;
    }
	
	@Override
    public void setMultipartConfig(String singlefileMaxSize) {
    	// An unparseable value is logged and the previous limit is kept.
    	try {
			if (singlefileMaxSize != null) {
				fileMaxSize = Integer.parseInt(singlefileMaxSize);
			}
    	} catch (NumberFormatException e) {
			LOGGER.log(Level.WARNING, "{0}", e.getMessage());
		}
	}
	
	@Override
    public void setStreamConfig(String requestMaxSize, String inMemoryThreshold) {
    	try {
    		if (requestMaxSize != null) {
    			// The request limit is assigned before the threshold is parsed, so a bad threshold
    			// still leaves a valid request limit applied.
    			this.requestMaxSize = Integer.parseInt(requestMaxSize);
    		}
    		if (inMemoryThreshold != null) {
    			this.inMemoryThreshold = Integer.parseInt(inMemoryThreshold);
    		}
		} catch (NumberFormatException e) {
			LOGGER.log(Level.WARNING, "{0}", e.getMessage());
		}
	}

	public int getFileMaxSize() {
		return fileMaxSize;
	}

	public int getRequestMaxSize() {
		return requestMaxSize;
	}

	/**
	 * Releases temporary storage: every part gets a delete attempt, and the body file is removed
	 * only when the data had spilled to disk.
	 */
	public void recycle() {
		if (parts != null) {
			for (Part part : parts) {
				try {
					part.delete();
				} catch (IOException e) {
				}
			}
			parts = null;
		}
		if (dfos != null && !dfos.isInMemory()) {
			File outputFile = dfos.getFile();
			if (outputFile != null && outputFile.exists()) {
				outputFile.delete();
			}
		}
	}

	@Override
	public Map<String, String[]> getMultipartParameters() {
		return multipartParams;
	}

	@Override
	public void setValidatedMultipartParameters(Map<String, CleanResult> validatedResult) {
		this.validatedMultipartParameters = validatedResult;
		if (validatedMultipartParameters != null) {
			// For each validated field, every part with the same name gets a replacement of the
			// same kind carrying the first validated value, added to validatedFileParts; a name
			// with no matching part adds nothing.
			for (Map.Entry<String, CleanResult> multipartParam : validatedMultipartParameters.entrySet()) {
				String name = multipartParam.getKey();
				if (parts != null && parts.size() > 0) {
					for (Part part : parts) {
						Part validatedPart = null;
						if (name.equals(part.getName())) {
							if (part instanceof TomcatServletPart) {
								validatedPart = new TomcatServletPart(name, ((String[]) multipartParam.getValue().getOriginalValue())[0]);
							} else if (part instanceof WAFApplicationPart) {
								validatedPart = new WAFApplicationPart(name, ((String[]) multipartParam.getValue().getOriginalValue())[0]);
							}
							if (validatedFileParts == null) {
								validatedFileParts = new ArrayList<>();
							}
							validatedFileParts.add(validatedPart);
						}
					}
				}
			}
		}
	}
	
}
