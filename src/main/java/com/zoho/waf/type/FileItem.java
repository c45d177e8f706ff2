/*
 * Holds an uploaded file's name, declared content type, stream and size, taken from a Part in the
 * constructor. It also holds a detected content type and a stored file that callers set later.
 * getContent returns the same stream object every time, so what one reader consumes is gone for
 * the next.
 */
package com.zoho.waf.type;

import com.zoho.waf.util.Part;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileItem {
	
    private String name;
    private String contentType;
    private InputStream content;
	/**
	 * Stays null until setDetectedContentType is called.
	 */
	private String detectedContentType = null;
	/**
	 * Stays null until setStoredFile is called.
	 */
	private File storedFile = null;
    private long size;
    private Part part;

    public FileItem(Part part) throws IOException {
    	this.part = part;
    	name = part.getFileName();
        contentType = part.getContentType();
        content = part.getInputStream();
        size = part.getSize();
    }

    public String getName() {
        return name;
    }
    
    
    public InputStream getContent() {
    	return content;
    }

    public String getContentType() {
        return contentType;
    }
    
    public void setDetectedContentType(String detectedContentType) {
	    this.detectedContentType = detectedContentType;
    }

    public String getDetectedContentType() {
    	return detectedContentType;
    }
    
    public void setStoredFile(File storedFile) throws IOException {
    	this.storedFile = storedFile;
    }
    
    public File getStoredFile() {
	    return storedFile;
    }

    public long getSize() {return size;}

    public Part getPart(){
        return part;
    }
}
