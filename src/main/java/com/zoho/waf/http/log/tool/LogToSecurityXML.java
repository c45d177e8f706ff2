/*
 * Turns a request log, either one file or every file in a directory, into a WAF configuration
 * rendered as new-format XML, JSON or the older security XML. The public overloads fill in
 * defaults (no init files, INFO verbosity) and lead into the private builder. The builder creates
 * one WAFLogFilter for the log path, loads each init file into it in order, then parses the log
 * through it. Policy and rule errors are logged and become null, while read errors propagate as
 * IOException.
 */
package com.zoho.waf.http.log.tool;

import com.zoho.waf.http.log.WAFLogFilter;
import com.zoho.waf.http.log.parser.LogParser;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.rule.policy.WAFPolicyException;
import com.zoho.waf.util.tool.WAFNGXMLConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.xml.sax.SAXException;

public class LogToSecurityXML {
	private static final Logger LOGGER = Logger.getLogger(LogToSecurityXML.class.getName());

	public static String toSecurityXMLV1(LogParser.LOG_PARSER_TYPE logFormat, File logToBeParsed) throws IOException {
		return toSecurityXMLV1(logFormat, logToBeParsed, WAFNGXMLConverter.VERBOSE.INFO);
	}

	public static String toSecurityXMLV1(Collection<File> initSecurityXMLFiles, LogParser.LOG_PARSER_TYPE logFormat, File logToBeParsed) throws IOException {
		return toSecurityXMLV1(initSecurityXMLFiles, logFormat, logToBeParsed, WAFNGXMLConverter.VERBOSE.INFO);
	}

	public static String toSecurityXMLV1(LogParser.LOG_PARSER_TYPE logFormat, File logToBeParsed, WAFNGXMLConverter.VERBOSE verbose) throws IOException {
		return toSecurityXMLV1(Collections.emptyList(), logFormat, logToBeParsed, verbose);
	}

	/**
	 * Builds the new-format XML first, then converts it at the given verbosity. A null from
	 * generation and a SAXException from conversion both yield null, so callers cannot tell the
	 * two apart.
	 */
	public static String toSecurityXMLV1(Collection<File> initSecurityXMLFiles, LogParser.LOG_PARSER_TYPE logFormat, File logToBeParsed, WAFNGXMLConverter.VERBOSE verbose) throws IOException {
		String newSecurityXMLAsString = toSecurityXMLAsString(initSecurityXMLFiles, logFormat, logToBeParsed);

		if (newSecurityXMLAsString != null) {
			try {
				return WAFNGXMLConverter.toOldSecurityXML(newSecurityXMLAsString, verbose);
			} catch (SAXException e) {
				return null;
			}
		}

		return null;
	}

	public static JSONObject toSecurityXMLAsJSON(LogParser.LOG_PARSER_TYPE logFormat, File logToBeParsed) throws IOException {
		return toSecurityXMLAsJSON(Collections.emptyList(), logFormat, logToBeParsed);
	}

	public static String toSecurityXMLAsString(LogParser.LOG_PARSER_TYPE logFormat, File logToBeParsed) throws IOException {
		return toSecurityXMLAsString(Collections.emptyList(), logFormat, logToBeParsed);
	}

	public static JSONObject toSecurityXMLAsJSON(Collection<File> initSecurityXMLFiles, LogParser.LOG_PARSER_TYPE logFormat, File logToBeParsed) throws IOException {
		// Try-with-resources closes the filter after generation, and also when generation throws.
		// A null resource is allowed here: close is simply not called for it.
		try (WAFLogFilter logFilter = toSecurityXML(initSecurityXMLFiles, logFormat, logToBeParsed)) {
			// generation failed and was already logged
			if (logFilter == null) {
				return null;
			}
			return logFilter.generateWAFConfigAsJSON();
		}
	}

	public static String toSecurityXMLAsString(Collection<File> initSecurityXMLFiles, LogParser.LOG_PARSER_TYPE logFormat, File logToBeParsed) throws IOException {
		// Same flow as the JSON variant, rendering XML instead.
		try (WAFLogFilter logFilter = toSecurityXML(initSecurityXMLFiles, logFormat, logToBeParsed)) {
			// generation failed and was already logged
			if (logFilter == null) {
				return null;
			}
			return logFilter.generateWAFConfigAsXML();
		}
	}

	private static WAFLogFilter toSecurityXML(Collection<File> initSecurityXMLFiles, LogParser.LOG_PARSER_TYPE logFormat, File logToBeParsed) throws IOException {
		WAFLogFilter logFilter = null;
		try {
			logFilter = new WAFLogFilter(logToBeParsed.getPath());

			// Init files are applied in the collection's iteration order. The first one that fails
			// aborts the whole build, so later files are never loaded.
			for (File eachInitFile: initSecurityXMLFiles) {
				try {
					logFilter.init(eachInitFile);
				} catch (RuleException | WAFPolicyException e) {
					LOGGER.log(Level.SEVERE, "WAF Log init failed", e);
					// Drops what the files before it loaded, so the next call on this log starts
					// afresh.
					logFilter.close();
					return null;
				}
			}

			// For a directory, each entry returned by listFiles is parsed into the same filter, so
			// what is learned accumulates across files. Each stream is closed before the next one
			// is opened.
			if (logToBeParsed.isDirectory()) {
				for (File file : logToBeParsed.listFiles()) {
					try (FileInputStream fis = new FileInputStream(file)) {
						logFilter.parse(logFormat, fis);
					}
				}
			} else {
				try (FileInputStream fis = new FileInputStream(logToBeParsed)) {
					logFilter.parse(logFormat, fis);
				}
			}

			return logFilter;
		} catch (WAFPolicyException | RuleException e) {
			LOGGER.log(Level.SEVERE, "Log to configuration generation failed", e);
			return null;
		} catch (IOException e) {
			// A log that cannot be read drops what was learned before it, as a failed init file does.
			logFilter.close();
			throw e;
		}
	}

	/**
	 * Parses one caller-supplied stream under the given identifier, with no init files. The caller
	 * owns the returned filter and should close it. This method does not close the stream itself.
	 */
	public static WAFLogFilter toSecurityXML(String identifier, LogParser.LOG_PARSER_TYPE logFormat, InputStream inputStream) throws IOException {
		try {
			WAFLogFilter logFilter = new WAFLogFilter(identifier);
			logFilter.parse(logFormat, inputStream);
			return logFilter;
		} catch (WAFPolicyException | RuleException e) {
			LOGGER.log(Level.SEVERE, "Log to configuration generation failed", e);
			return null;
		}
	}
}
