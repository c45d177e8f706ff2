/*
 * Adapts either a commons-fileupload FileItem or a plain name and content pair to the library's
 * Part interface. The content field decides where data comes from: once it is set, by the
 * constructor or by setValidatedContent, getInputStream, getContent, getSize and getString all
 * serve it instead of the upload. Header, content type and file name come only from the FileItem
 * and are null without one. write and delete act on the FileItem alone.
 */
package com.zoho.waf.util;

import com.zoho.waf.validator.ValidationException;
import com.zoho.waf.validator.ValidatorErrorCode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemHeaders;

/**
 * A part parsed by commons-fileupload, or an in-memory name/content pair. Content set through
 * setValidatedContent takes precedence over the uploaded data.
 */
public class WAFApplicationPart implements Part {
	private static final Logger LOGGER = Logger.getLogger(WAFApplicationPart.class.getName());

	/**
	 * Null for a part built from a name and content pair.
	 */
	private FileItem fileItem;
	private File location;
	private String detectedContentType;
	private String name;
	/**
	 * When non-null, this replaces the uploaded data for every read.
	 */
	private String content;

	/**
	 * The location is the directory that relative names given to write are resolved against.
	 */
	public WAFApplicationPart(FileItem fileItem, File location) {
		this.fileItem = fileItem;
		this.location = location;
	}

	/**
	 * With no file item, the content type, file name and header getters return null.
	 */
	public WAFApplicationPart(String name, String content) {
		this.name = name;
		this.content = content;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		if (content != null) {
			// Encoded with the platform default charset.
			return new ByteArrayInputStream(content.getBytes());
		}
		return fileItem.getInputStream();
	}

	@Override
	public String getContentType() {
		return fileItem != null ? fileItem.getContentType() : null;
	}

	@Override
	public String getName() {
		// A name given to the constructor wins over the form field name.
		return name != null ? name : fileItem.getFieldName();
	}

	@Override
	public String getFileName() {
		return fileItem != null ? fileItem.getName() : null;
	}

	@Override
	public long getSize() {
		// For content, the size is the string's length in chars.
		return content != null ? content.length() : fileItem.getSize();
	}

	@Override
	public void write(String fileName) throws IOException {
		File file = new File(fileName);
		if (!file.isAbsolute()) {
			// A relative name such as "a.bin" is resolved against location, the folder given to
			// the constructor.
			file = new File(location, fileName);
		}
		try {
			fileItem.write(file);
		} catch (IOException e) {
			// Rethrown as it is, so only other exception types get wrapped; callers always see an
			// IOException.
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	@Override
	public String getHeader(String name) {
		return fileItem != null && fileItem.getHeaders() != null ? fileItem.getHeaders().getHeader(name) : null;
	}

	@Override
	public Collection<String> getHeaders(String name) {
		// Null when there are no headers, unlike getHeaderNames below, which returns an empty
		// list.
		return fileItem != null && fileItem.getHeaders() != null ? toCollection(fileItem.getHeaders().getHeaders(name)) : null;
	}

	@Override
	public Collection<String> getHeaderNames() {
		FileItemHeaders headers = fileItem != null ? fileItem.getHeaders() : null;
		return headers != null ? toCollection(headers.getHeaderNames()) : Collections.emptyList();
	}

	private static Collection<String> toCollection(Iterator<String> iterator) {
		Collection<String> values = new ArrayList<>();
		// Copies the iterator's values into a new list, so the result can be iterated more than
		// once.
		iterator.forEachRemaining(values::add);
		return values;
	}

	@Override
	public InputStream getContent() throws ValidationException {
		try {
			return getInputStream();
		} catch (IOException e) {
			// An IOException is turned into a ValidationException with the stream error code, so
			// validators deal with a single exception type.
			throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_FILE_STREAM_ERROR);
		}
	}

	@Override
	public void delete() throws IOException {
		if (fileItem != null) {
			// A name and content part has no FileItem and nothing to delete.
			fileItem.delete();
		}
	}

	@Override
	public void setDetectedContentType(String detectedContentType) {
		this.detectedContentType = detectedContentType;
	}

	@Override
	public String getDetectedContentType() {
		return detectedContentType;
	}

	@Override
	public void setValidatedContent(String validatedString) {
		// Passing null here makes reads fall back to the FileItem.
		this.content = validatedString;
	}

	/**
	 * A null encoding falls back to the platform default. Read failures are logged and give null.
	 */
	@Override
	public String getString(String encoding) {
		if (content != null) {
			// Content already held as text is returned as it is, and the encoding is not used.
			return content;
		}
		try {
			// FileItem.getString throws UnsupportedEncodingException for a charset name it does
			// not know.
			return fileItem.getString(encoding != null ? encoding : Charset.defaultCharset().name());
		} catch (UnsupportedEncodingException e) {
			LOGGER.log(Level.SEVERE, "Unsupported encoding : {0} ", encoding);
			return null;
		}
	}
}
