/*
 * Names the temporary folder and files used while streaming request data. It only builds File
 * objects; creating and deleting them is left to the callers.
 */
package com.zoho.waf.util;

import java.io.File;
import java.util.UUID;

public class FileUtil {
	/**
	 * The system property java.io.tmpdir; WAFPolicy.init refuses to start when it is null.
	 */
	public static String TEMPDIR = System.getProperty("java.io.tmpdir");

	private static final String STREAM_PROCESSING_DIRECTORY = "waf_fileupload";

	/**
	 * TEMPDIR/waf_fileupload, which WAFPolicy.init creates.
	 */
	public static File getWAFStreamProcessingDirectory() {
		return new File(TEMPDIR, STREAM_PROCESSING_DIRECTORY);
	}

	/**
	 * A new unique file in the stream processing directory. The file is not created: whoever writes
	 * to it creates it, and deletes it when done.
	 */
	public static File getWAFStreamProcessingTempFile(String prefix) {
		// The random UUID keeps concurrent callers using the same prefix from getting the same
		// file, e.g. prefix_<uuid>.tmp.
		return new File(getWAFStreamProcessingDirectory(), prefix + "_" + UUID.randomUUID() + ".tmp");
	}
}
