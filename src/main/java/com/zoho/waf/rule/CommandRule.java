/*
 * A rule read from XML attributes: a command name, comma-separated options split into a list, and
 * a path that is also kept as a File. A null element leaves all four fields null.
 */
package com.zoho.waf.rule;

import com.zoho.waf.util.XMLUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

public class CommandRule extends Rule {

	private String command = null; 

	private List<String> options = null;

	private String path = null;

	private File resolvedPath = null; 

	public CommandRule(Rule parent, Element element) {
		super(parent, element);

		if(element == null){
			return;
		}


		command = XMLUtil.getAttribute(element, "command");

		String optionsStr = XMLUtil.getAttribute(element, "options"); 
		if(optionsStr != null){
			// Splitting does not trim, so "a, b" gives "a" and " b".
			options = Arrays.asList(optionsStr.split(","));
		}

		path = XMLUtil.getAttribute(element, "path");
		if(path != null){
			resolvedPath = new File(path);
		}

	}
}
