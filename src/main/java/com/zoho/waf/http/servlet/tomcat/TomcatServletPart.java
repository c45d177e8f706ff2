/*
 * Adapts either a servlet multipart Part or a plain name/content pair to the framework's Part
 * interface, while extending Tomcat's ApplicationPart type. A wrapped part supplies metadata,
 * headers and streams from the upload. A name/content pair serves the string's bytes and reports
 * null headers, content type and file name. Once setValidatedContent stores a string, content
 * reads and size come from that string instead, so later readers see the replaced content. The
 * detected content type is only held here for other code to set and read.
 */
package com.zoho.waf.http.servlet.tomcat;

import com.zoho.waf.util.Part;
import com.zoho.waf.validator.ValidationException;
import com.zoho.waf.validator.ValidatorErrorCode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.core.ApplicationPart;

public class TomcatServletPart extends ApplicationPart implements Part{
	public static final Logger LOGGER = Logger.getLogger(TomcatServletPart.class.getName());

	private javax.servlet.http.Part servletPart = null;
	private String detectedContentType = null;
	
	private String name ;
	private String content;
	
	public TomcatServletPart(javax.servlet.http.Part part) {
		// The superclass receives null arguments; the overrides below read servletPart or content
		// instead of inherited state.
		super(null, null);
		this.servletPart = part;
	}
	
	public TomcatServletPart(String name,String content) {
		super(null, null);
		this.name = name;
		this.content = content;
	}
	
	@Override 
	public InputStream getInputStream() throws IOException 
	{ 
		if(content != null) {
			// getBytes encodes with the platform default charset.
			return new ByteArrayInputStream(content.getBytes());
		}
		return servletPart.getInputStream(); 
	} 

	@Override
	public InputStream getContent() throws ValidationException {
		if(content != null) {
			return new ByteArrayInputStream(content.getBytes());
		}
	        // Any failure opening the stream is reported as a ValidationException carrying
	        // ERROR_INPUT_FILE_STREAM_ERROR.
	        try {
			return this.getInputStream();
		} catch (Exception e) {
			throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_FILE_STREAM_ERROR);
		}
	}
	
	@Override
	public String getContentType() {
		if(servletPart != null)
		return servletPart.getContentType();
		else 
			return null;
	}

	@Override
	public String getName() {
		if(name != null) {return name;}
		return servletPart.getName();
	}
	
	@Override
	public String getFileName() {
		if(servletPart != null)
		return servletPart.getSubmittedFileName();
		else 
			return null;
	}

	@Override
	public long getSize() {
		// Counts characters of the stored string, for example "abc" gives 3, rather than bytes of
		// the upload.
		if(content != null)
		return content.length();
		return servletPart.getSize();
	}

	@Override
	public String getHeader(String name) {
		if(servletPart != null)
		return servletPart.getHeader(name);
		return null;
	}

	@Override
	public Collection<String> getHeaders(String name) {
		if(servletPart != null)
			return servletPart.getHeaders(name);
		return null;
	}
	
	@Override
	public Collection<String> getHeaderNames() {
		if(servletPart != null)
			return servletPart.getHeaderNames();
		return null;
	}

	@Override
	public void setDetectedContentType(String detectedContentType) {
		this.detectedContentType = detectedContentType;
	}

	@Override
	public String getDetectedContentType() {
		return detectedContentType;
	}

	/**
	 * Replacing the content changes what getInputStream, getContent and getSize return, while
	 * headers, file name and content type still come from the wrapped part.
	 */
	@Override
	public void setValidatedContent(String content) {
		//Its allows user to update the content so you have to keep it safe :-) 
		this.content = content;
	}

	@Override
	public void delete() throws IOException {
		if(servletPart != null)
			servletPart.delete();
		
	}

	@Override
	public String getString(String encodingStr) { 
		// A null encoding falls back to the default charset; an unknown charset name throws from
		// forName, outside the try below.
		Charset charset = encodingStr != null ? Charset.forName(encodingStr):Charset.defaultCharset();
		if(servletPart != null)
		{
			try {
				// Casts to Tomcat's ApplicationPart to reach its getString; a ClassCastException
				// or IO failure is caught and logged, giving null, and a name/content part always
				// gets null.
				return ((ApplicationPart) servletPart).getString(charset.name());
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "IO Exception occurred : {0} " , e.getMessage());
			}
		}
		return null;
		
	}
}
