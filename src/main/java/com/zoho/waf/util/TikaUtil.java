/*
 * Holds one Tika facade, created when the class loads and shared by all callers.
 */
package com.zoho.waf.util;

import org.apache.tika.Tika;

public class TikaUtil {
	private static final Tika TIKA = new Tika();

	/**
	 * The shared Tika facade, which detects a media type from the bytes of a stream or file.
	 */
	public static Tika getTikaInstance() {
		return TIKA;
	}
}
