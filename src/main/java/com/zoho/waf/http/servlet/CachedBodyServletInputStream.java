/*
 * Replays a request body that has already been read, as a blocking ServletInputStream. A String is
 * encoded to bytes and kept, so the same text can be decoded again through
 * getInMemoryDataAsString. A stream given directly is only passed through. isFinished reports
 * whether the last read hit the end.
 */
package com.zoho.waf.http.servlet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

/**
 * Serves a request body that was already read: from memory (a validated string or the cached
 * bytes) or from the file it spilled to.
 */
public class CachedBodyServletInputStream extends ServletInputStream {
	/**
	 * Never null: every constructor sets it. It is where reads and close go.
	 */
	private final InputStream inputStream;
	/**
	 * Set only by the byte-array path; null for a file-backed stream, which is how
	 * getInMemoryDataAsString tells the two apart.
	 */
	private final byte[] data;
	private boolean finished;

	/**
	 * A null encoding falls back to the platform default.
	 */
	public CachedBodyServletInputStream(String content, String encoding) {
		// The text is encoded once, and decoding later with the same encoding gives the text back.
		this(content.getBytes(encoding != null ? Charset.forName(encoding) : Charset.defaultCharset()));
	}

	/**
	 * File-backed data: closing this stream closes the given one.
	 */
	public CachedBodyServletInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
		this.data = null;
	}

	public CachedBodyServletInputStream(byte[] data) {
		this.inputStream = new ByteArrayInputStream(data);
		this.data = data;
	}

	/**
	 * The whole in-memory data as a String, or null when the data is file-backed. A null encoding
	 * falls back to the platform default.
	 */
	public String getInMemoryDataAsString(String encoding) {
		if (data == null) {
			return null;
		}
		return new String(data, encoding != null ? Charset.forName(encoding) : Charset.defaultCharset());
	}

	@Override
	public int read() throws IOException {
		int value = inputStream.read();
		// Set on every call, so after a read returns -1, isFinished stays true until some later
		// read returns data.
		finished = value == -1;
		return value;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int count = inputStream.read(buffer, offset, length);
		// A zero-length read returns 0, which leaves finished false.
		finished = count == -1;
		return count;
	}

	@Override
	public boolean isFinished() {
		return finished;
	}

	@Override
	public boolean isReady() {
		// Always true, because a read never waits on the network: the data is either in memory or
		// in a file.
		return true;
	}

	@Override
	public void setReadListener(ReadListener readListener) {
		// Non-blocking reads through a ReadListener are not offered; a container or servlet that
		// calls this gets the exception.
		throw new UnsupportedOperationException("The cached body is read blocking");
	}

	@Override
	public void close() throws IOException {
		// For the byte-array constructors this closes a ByteArrayInputStream, which has no effect;
		// the data can still be read afterwards.
		inputStream.close();
	}
}
