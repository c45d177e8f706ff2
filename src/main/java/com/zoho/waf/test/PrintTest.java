/*
 * Logs an object's toString at INFO after a fixed "Print Called ..." entry; a null argument throws
 * NullPointerException.
 */
package com.zoho.waf.test;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class PrintTest {

	private static final java.util.logging.Logger LOGGER = Logger.getLogger(PrintTest.class.getName());

	public static void print(Object object) {
		LOGGER.log(Level.INFO, "Print Called ...");
		LogRecord record = new LogRecord(Level.INFO, object.toString());
		LOGGER.log(record);
	}

	public static void main(String[] args) {
		
		String servletName = "/0/1/2/3/4/5"; 
		// Cuts from the second slash, so "/0/1/2/3/4/5" becomes "/1/2/3/4/5".
		servletName = servletName.substring(servletName.indexOf("/", 1));
		print(servletName);
		
	}

}
