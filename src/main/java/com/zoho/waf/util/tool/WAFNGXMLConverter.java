/*
 * Converts policy XML between the WAFNG format and the older format using two XSL stylesheets.
 * Both are loaded from class resources and compiled once into shared Templates when the class
 * initializes. Each conversion creates its own Transformer, passes the verbose level as the
 * stylesheet parameter "verbose", and sends xsl:message output to the log. The result is collected
 * into a string. String input is parsed with XMLUtil.parse first, and parse errors propagate to
 * the caller. A transformation error is only logged, and the method returns null.
 */
package com.zoho.waf.util.tool;

import com.zoho.waf.util.CommonUtil;
import com.zoho.waf.util.XMLUtil;
import com.zoho.waf.util.log.Log;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

@SuppressWarnings(value = { "restriction", "unused" })
public class WAFNGXMLConverter {
	private static final Logger LOGGER = Logger.getLogger(WAFNGXMLConverter.class.getName());
	private static final String WAFNG_2_WAFAGENT_XSL_FILE = "wafng-to-wafagent.xsl";
	private static final String WAFAGENT_2_WAFNG_XSL_FILE = "wafagent-to-wafng.xsl";
	// If compiling fails, parseXSLTemplates returns null and this field stays null, so conversions
	// in that direction then throw NullPointerException at newTransformer.
	private static final Templates NG_2_OLD_XSL_TEMPLATES = parseXSLTemplates(new StreamSource(CommonUtil.getResourceAsStream(WAFNGXMLConverter.class, WAFNG_2_WAFAGENT_XSL_FILE)));
	private static final Templates OLD_2_NG_XSL_TEMPLATES = parseXSLTemplates(new StreamSource(CommonUtil.getResourceAsStream(WAFNGXMLConverter.class, WAFAGENT_2_WAFNG_XSL_FILE)));

	// xsl:message text reaches the transformer's error listener as a warning, and the default
	// listener drops warnings: this one logs the stylesheets' reports.
	private static final ErrorListener MESSAGE_LOGGER = new ErrorListener() {
		@Override
		public void warning(TransformerException exception) {
			LOGGER.log(Level.INFO, exception.getMessage());
		}

		// Errors are rethrown so that they stop the transform and reach the catch block of the
		// conversion method.
		@Override
		public void error(TransformerException exception) throws TransformerException {
			throw exception;
		}

		@Override
		public void fatalError(TransformerException exception) throws TransformerException {
			throw exception;
		}
	};

	// Each constant's value is the lowercase text passed to the stylesheets as the verbose
	// parameter.
	public enum VERBOSE {
		INFO("info"), WARNING("warning"), NONE("none");

		private final String value;

		private VERBOSE(String value) {
			this.value = value;
		}

		String getValue() {
			return value;
		}
	}
	
	/**
	 * Prints the policy file named by the first argument in the older format. The second argument,
	 * if given, is the verbose level.
	 */
	public static void main(String[] args) throws SAXException, IOException {
		// Files.readString decodes the file as UTF-8. A missing first argument throws
		// ArrayIndexOutOfBoundsException, and a failed transformation prints "null".
		String content = Files.readString(Paths.get(args[0]));
		System.out.println(toOldSecurityXML(content, args.length > 1 ? args[1] : null));
	}
	
	public static String toWAFNGXML(Document document, VERBOSE verbose) {
		try {
			// Templates can be shared between threads but a Transformer cannot, so each call
			// creates its own.
			Transformer transformer = OLD_2_NG_XSL_TEMPLATES.newTransformer();
			transformer.setParameter("verbose", verbose.getValue());
			transformer.setErrorListener(MESSAGE_LOGGER);

			DOMSource source = new DOMSource(document);
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			transformer.transform(source, result);

			return sw.toString();
		} catch (TransformerException te) {
			// The error is logged and swallowed, so callers get null instead of an exception.
			LOGGER.log(Level.SEVERE, "Transformation error: {0}", te.getMessage());
		}
		return null;
	}

	public static String toOldSecurityXML(String content) throws SAXException, IOException {
		return toOldSecurityXML(content, VERBOSE.INFO);
	}

	// The level name is matched case-insensitively, so "warning" gives WARNING. A null level gives
	// INFO. An unknown name such as "debug" is logged at SEVERE and also falls back to INFO.
	public static String toOldSecurityXML(String content, String verbose) throws SAXException, IOException {
		VERBOSE verboseType = VERBOSE.INFO;
		if (verbose != null) {
			try {
				verboseType = VERBOSE.valueOf(verbose.toUpperCase());
			} catch (IllegalArgumentException e) {
				Log.severeLog(LOGGER, "Invalid verbose: \"{0}\" and Exception: {1}", new Object[] { verbose, e.getMessage() });
			}
		}
		return toOldSecurityXML(content, verboseType);
	}

	public static String toOldSecurityXML(String content, VERBOSE verbose) throws SAXException, IOException {
		// SAXException and IOException from parsing reach the caller, unlike transformation
		// errors, which become null.
		return toOldWAFXML(XMLUtil.parse(content), verbose);
	}

	public static String toOldSecurityXML(Document document) {
		return toOldWAFXML(document, VERBOSE.INFO);
	}

	public static String toOldWAFXML(Document document, VERBOSE verbose) {
		try {
			// Same steps as toWAFNGXML, but using the stylesheet that converts to the older
			// format.
			Transformer transformer = NG_2_OLD_XSL_TEMPLATES.newTransformer();
			transformer.setParameter("verbose", verbose.getValue());
			transformer.setErrorListener(MESSAGE_LOGGER);

			DOMSource source = new DOMSource(document);
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			transformer.transform(source, result);

			return sw.toString();
		} catch (TransformerException te) {
			LOGGER.log(Level.SEVERE, "Transformation error: {0}", te.getMessage());
		}
		return null;
	}
	
	static Templates parseXSLTemplates(Source source) {
		try {
			// Naming the implementation class skips the usual factory lookup, so the JDK's
			// built-in XSLTC processor is used whatever other XSLT libraries are on the classpath.
			TransformerFactory factory = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", null);
			return factory.newTemplates(source);
		} catch (TransformerConfigurationException e) {
			// On failure, the message is logged and null is returned, and that null becomes the
			// value of the Templates field.
			Log.severeLog(LOGGER, "Failed to create XSL templates from \"{0}\". Exception: {1}", new Object[] {source.getSystemId(), e.getMessage()});
		}
		return null;
	}
}
