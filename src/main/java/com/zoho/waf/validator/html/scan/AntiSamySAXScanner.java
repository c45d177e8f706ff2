/*
 * Cleans HTML in one streaming pass: a NekoHTML SAX parser set for fragments calls an inner
 * handler. The handler turns each event into a call on the shared scanner logic. Rule failures
 * cross the parser wrapped in SAXException and are unwrapped here.
 */
package com.zoho.waf.validator.html.scan;

import com.zoho.waf.rule.HTMLRule;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.validator.CleanResult;
import com.zoho.waf.validator.ScanException;
import com.zoho.waf.validator.html.HTMLErrorCode;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.TreeMap;

import org.htmlunit.cyberneko.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Decides each element, text and comment as NekoHTML's SAX parser reports it, without building
 * the fragment.
 */
public class AntiSamySAXScanner extends AbstractAntiSamyScanner {

	/**
	 * Makes the parser balance tags as a fragment, not a whole document.
	 */
	private static final String DOCUMENT_FRAGMENT = "http://cyberneko.org/html/features/balance-tags/document-fragment";
	/**
	 * Registers the handler as lexical handler so comment events are delivered.
	 */
	private static final String LEXICAL_HANDLER = "http://xml.org/sax/properties/lexical-handler";

	public AntiSamySAXScanner(HTMLRule policy) {
		super(policy);
	}

	/**
	 * A rule error met inside a handler travels out wrapped in a SAXException and is thrown as
	 * itself; any other parser failure is a ScanException.
	 */
	@Override
	public void scan(String html, CleanResult cleanResult) throws ScanException, RuleException {
		SAXParser parser = new SAXParser();
		Handler handler = new Handler();
		// State must exist before the parser starts firing handler events.
		startScan(cleanResult);
		try {
			parser.setFeature(DOCUMENT_FRAGMENT, true);
			parser.setContentHandler(handler);
			parser.setProperty(LEXICAL_HANDLER, handler);
			parser.parse(new InputSource(new StringReader(html)));
		}
		catch (SAXException e) {
			if (e.getException() instanceof RuleException) {
				throw (RuleException) e.getException();
			}
			throw new ScanException(HTMLErrorCode.SCAN_ERROR, e);
		}
		catch (IOException e) {
			throw new ScanException(HTMLErrorCode.SCAN_ERROR, e);
		}
		// Runs only after a parse that completed, so a failed scan sets no parsed object.
		endScan();
	}

	private class Handler extends DefaultHandler2 {
		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
			// Attributes in name order, as the DOM scanner takes them.
			Map<String, String> attributes = new TreeMap<>();
			for (int i = 0; i < atts.getLength(); i++) {
				attributes.put(atts.getQName(i), atts.getValue(i));
			}
			try {
				// The result is ignored because SAX delivers children regardless. Inside a removed
				// tag, each nested start inherits the removed mark and characters skips the text,
				// so the output matches the DOM scanner.
				AntiSamySAXScanner.this.startElement(qName, attributes);
			}
			catch (RuleException e) {
				throw new SAXException(e);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			try {
				// Each end pops one element, so this relies on the parser delivering balanced
				// events.
				AntiSamySAXScanner.this.endElement();
			}
			catch (RuleException e) {
				throw new SAXException(e);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Text may come in several chunks. Each is appended in turn, which gives the same
			// content.
			AntiSamySAXScanner.this.characters(new String(ch, start, length));
		}

		@Override
		public void comment(char[] ch, int start, int length) {
			AntiSamySAXScanner.this.comment(new String(ch, start, length));
		}
	}
}
