/*
 * Describes one item of a multipart body: its name, file name, headers, size, raw stream and
 * checked content. MultipartParser treats a null getFileName as a form field, reading its text
 * through getString and storing an empty string through setValidatedContent when that text is
 * null.
 */
package com.zoho.waf.util;

import com.zoho.waf.validator.ValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

/**
 * This interface defines the mutli part data.
 *
 */
public interface Part {

    public InputStream getInputStream() throws IOException;
    
    public String getContentType();
    
    public String getName();
    
    public String getFileName();

    public long getSize();
    
    public void write(String fileName) throws IOException;
    
    public String getHeader(String name);

    public Collection<String> getHeaders(String name) ;

    public Collection<String> getHeaderNames();
    
    public InputStream getContent() throws ValidationException;

    public void delete() throws IOException;

    public void setDetectedContentType(String detectedContentType);

    public String getDetectedContentType();

    public void setValidatedContent(String validatedString);
    
    public String getString(String encoding);

}
