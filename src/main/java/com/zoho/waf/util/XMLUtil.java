/*
 * Wraps DOM parsing and lookups of child elements and attributes. The parse overloads pass a
 * string or file to a builder from DOMParserAPI; the properties form also passes two false flags,
 * whose meaning is not shown. Child lookups scan only direct children and compare names
 * case-insensitively. Attribute lookups treat an empty value like a missing one and fall back to a
 * default, and one overload climbs a given number of parent levels. setParent and getParent store
 * and read an object on an element under the user-data key "parentrule".
 */
package com.zoho.waf.util;

import com.zoho.waf.api.xml.DOMParserAPI;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtil {

	public static Document parse(String content) throws SAXException, IOException {
		// Wrapping the text in an InputSource makes the builder read it as XML;
		// DocumentBuilder.parse(String) would treat the string as a URI.
		return DOMParserAPI.getDocumentBuilder().parse(new InputSource(new StringReader(content)));
	}
	
	public static Document parse(File file) throws SAXException, IOException {
		return DOMParserAPI.getDocumentBuilder().parse(file);
	}
	
	public static Document parse(File file, Properties properties) throws SAXException, IOException {
		return DOMParserAPI.getDocumentBuilder(Boolean.FALSE, Boolean.FALSE, properties).parse(file);
	}
	
	/**
	 * Scans direct children only, unlike Element.getElementsByTagName, which searches all
	 * descendants. getNodeName includes any namespace prefix. Returns an empty list, not null,
	 * when nothing matches; a null element throws NullPointerException.
	 */
	public static List<Element> getChildElementsByTagName(Element element, String tagName) {
		List<Element> childElementList = new ArrayList<Element>();
		
		for (Node childNode = element.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				if (childNode.getNodeName().equalsIgnoreCase(tagName)) {
					childElementList.add((Element)childNode);
				}
			}
		}
		
		return childElementList;
	}
	
	/**
	 * Same scan, but it stops at the first match. It returns null for a null element or when no
	 * child matches.
	 */
	public static Element getFirstChildElementByTagName(Element element, String tagName) {
		if (element != null) {
			for (Node childNode = element.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) {
				if (childNode.getNodeType() == Node.ELEMENT_NODE) {
					if (childNode.getNodeName().equalsIgnoreCase(tagName)) {
						return (Element)childNode;
					}
				}
			}
		}
		return null;
	}

	/**
	 * DOM getAttribute returns "" for an absent attribute, so this test treats absent and empty
	 * attributes the same.
	 */
	public static boolean isValidAttrValue(String value) {
		return (value != null) && !"".equals(value);
	}
	
	/**
	 * A null element gives null instead of throwing, and so does an empty or absent attribute.
	 */
	public static String getAttribute(Element element, String attributeName) {
		if (element != null) {
			return getAttribute(element, attributeName, null);
		}
		return null;
	}

	public static String getAttribute(Element element, String attributeName, String defaultValue) {
		String attrValue = element.getAttribute(attributeName);
		return isValidAttrValue(attrValue) ? attrValue : defaultValue;
	}

	public static String getAttributeFromParentNode(Element element, String attributeName) {
		return getAttributeFromParentNode(element, attributeName, null);
	}

	public static String getAttributeFromParentNode(Element element, String attributeName, String defaultValue) {
		return getAttribute(element, attributeName, defaultValue, 1);
	}

	/**
	 * Checks the element itself, then up to parentNodeLevel ancestors. For example, with level 1,
	 * if the element lacks the attribute and its parent has "x", the result is "x"; if neither has
	 * it, the default is returned. The level must not exceed the number of ancestor elements,
	 * because each parent is cast to Element.
	 */
	public static String getAttribute(Element element, String attributeName, String defaultValue, int parentNodeLevel) {
		String attrValue = element.getAttribute(attributeName);
		if (isValidAttrValue(attrValue)) {
			return attrValue;
		}

		if (parentNodeLevel > 0) {
			return getAttribute((Element)element.getParentNode(), attributeName, defaultValue, parentNodeLevel - 1);
		}

		return defaultValue;
	}

	public static void setParent(Element element, Object rule) {
		// A null UserDataHandler means no callback runs when the node is cloned, imported or
		// renamed.
		element.setUserData("parentrule", rule, null);
	}

	public static Object getParent(Element element) {
		return element.getUserData("parentrule");
	}

}
