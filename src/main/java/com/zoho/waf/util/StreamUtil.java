/*
 * Copies one stream into another through commons-fileupload's Streams.copy, which lets the caller
 * supply the buffer and decide whether the output is closed.
 */
package com.zoho.waf.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.fileupload.util.Streams;

public class StreamUtil {
	/**
	 * Copies the input to the output through the buffer and closes the input; the output is closed
	 * too when closeOutputStream is set. Returns the number of bytes copied.
	 */
	public static long copy(InputStream in, OutputStream out, boolean closeOutputStream, byte[] buffer) throws IOException {
		// The buffer's length sets the size of each read and write chunk.
		return Streams.copy(in, out, closeOutputStream, buffer);
	}
}
