/*
 * Creates DOM parsers with secure processing switched on, plus any extra features the caller asks
 * for, and writes documents back out as indented UTF-8 text. Checked configuration and transform
 * errors become IllegalStateException, so callers need no checked exceptions.
 */
package com.zoho.waf.api.xml;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * The library's one place that makes DOM parsers and serialises documents.
 */
public class DOMParserAPI {

	/**
	 * A parser that neither validates nor knows namespaces.
	 */
	public static DocumentBuilder getDocumentBuilder() {
		return getDocumentBuilder(Boolean.FALSE, Boolean.FALSE, null);
	}

	/**
	 * Each property is a parser feature name with the value "true" or "false".
	 */
	public static DocumentBuilder getDocumentBuilder(Boolean validating, Boolean namespaceAware, Properties properties) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Both flags are unboxed here, so passing a null Boolean throws NullPointerException.
		factory.setValidating(validating);
		factory.setNamespaceAware(namespaceAware);
		try {
			// Secure processing is set before the caller's properties, so a property naming the
			// same feature with "false" turns it off again.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			if (properties != null) {
				for (String name : properties.stringPropertyNames()) {
					// parseBoolean treats only "true", in any case, as true; any other text, "yes"
					// included, sets the feature to false.
					factory.setFeature(name, Boolean.parseBoolean(properties.getProperty(name)));
				}
			}
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			// An unsupported feature name also fails here, as a ParserConfigurationException
			// wrapped in IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The document as indented UTF-8 XML text.
	 */
	public static String convertDocumentToString(Document document) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// INDENT only turns line breaks on; this xml.apache.org output property sets each
			// level's indent to 2 spaces.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}
}
