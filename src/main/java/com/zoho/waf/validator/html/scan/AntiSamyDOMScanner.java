/*
 * Cleans HTML by first parsing the whole input into a NekoHTML DOM fragment, then walking it
 * depth-first. The walk feeds each element, text node and comment to the shared scanner logic in
 * document order.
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

import org.htmlunit.cyberneko.html.dom.HTMLDocumentImpl;
import org.htmlunit.cyberneko.parsers.DOMFragmentParser;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Builds the whole fragment with NekoHTML's DOM parser, then walks it.
 */
public class AntiSamyDOMScanner extends AbstractAntiSamyScanner {

	public AntiSamyDOMScanner(HTMLRule policy) {
		super(policy);
	}

	@Override
	public void scan(String html, CleanResult cleanResult) throws ScanException, RuleException {
		DocumentFragment fragment = new HTMLDocumentImpl().createDocumentFragment();
		try {
			// Parsing runs before startScan, so on a parse failure the CleanResult is untouched.
			new DOMFragmentParser().parse(new InputSource(new StringReader(html)), fragment);
		}
		catch (SAXException | IOException e) {
			throw new ScanException(HTMLErrorCode.SCAN_ERROR, e);
		}
		startScan(cleanResult);
		walk(fragment);
		endScan();
	}

	private void walk(Node parent) throws RuleException {
		// Recursion goes one level per nesting depth of the fragment.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				// Attributes in name order, as the SAX scanner takes them.
				Map<String, String> attributes = new TreeMap<>();
				NamedNodeMap map = node.getAttributes();
				for (int i = 0; i < map.getLength(); i++) {
					attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
				}
				// Children are visited only when startElement returns true. endElement is always
				// called, so the stack stays balanced.
				if (startElement(node.getNodeName(), attributes)) {
					walk(node);
				}
				endElement();
				break;
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				characters(node.getNodeValue());
				break;
			case Node.COMMENT_NODE:
				comment(node.getNodeValue());
				break;
			// Other node types, such as processing instructions, are dropped without being
			// reported.
			default:
				break;
			}
		}
	}
}
