/*
 * Describes an uploaded file as a rule with up to three optional child rules, for its file name,
 * its content and its media type, plus an antivirus flag that starts as true. The XML constructor
 * reads the antivirus attribute and builds each child rule from the matching name, content or
 * media-type child element through Rule.getRule. toJSON and toXML write back only the child rules
 * that are set, under those element names in XML and under the FILECOMPONENT names in JSON.
 */
package com.zoho.waf.rule;

import com.zoho.waf.TYPE;
import com.zoho.waf.util.XMLUtil;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileRule extends ValueRule
{
	/**
	 * Constant names are used as the JSON keys in toJSON, so renaming a constant changes the JSON
	 * output; file_name pairs with the XML element name and media_type with media-type.
	 */
	public static enum FILECOMPONENT
	{
		content,
		media_type,
		file_name
	}
	
	private Rule nameRule = null;
	private Rule contentRule = null;
	private Rule mediaTypeRule = null;
	private boolean antivirus = true;
	
	public FileRule(String name,Rule parent)
	{
		super(parent,name,null,TYPE.FILE);
	}
	
	public FileRule(Rule parent,Element element) throws RuleException 
	{
		super(parent,element);
		String avString = XMLUtil.getAttribute(element, "antivirus");
		if(avString != null)
		{
			// Any value other than false, in any letter case, keeps antivirus on; only an explicit
			// false turns it off.
			antivirus = ! "false".equalsIgnoreCase(avString);
		}
		typeObject=TYPE.FILE;
		NodeList childNodes = element.getChildNodes();
	    for (int i = 0; i < childNodes.getLength(); ++i) 
	    {
	        Node childNode = childNodes.item(i);
	        if (Node.ELEMENT_NODE == childNode.getNodeType()) 
	        {
	        	 Element childElement = (Element) childNode;
	        	 String childName = childElement.getTagName();
	        	 // Child elements with other tag names are skipped, and if a tag appears twice the
	        	 // later element replaces the earlier rule.
	        	 switch(childName)
	             {
	             case "name":
	            	 this.nameRule=Rule.getRule(this,childElement);
	            	 break;
	             case "content":
	            	 this.contentRule = Rule.getRule(this,childElement);
	            	 break;
	             case "media-type":
	            	 this.mediaTypeRule = Rule.getRule(this,childElement);
	            	 break;
	             }
	        }
	    }
	}

	public Rule getNameRule() {
		return nameRule;
	}

	public Rule getContentRule() {
		return contentRule;
	}

	public Rule getMediaTypeRule() {
		return mediaTypeRule;
	}

	public boolean isAntivirus() {
		return antivirus;
	}

	public void setNameRule(Rule nameRule) {
		this.nameRule = nameRule;
	}

	public void setContentRule(Rule contentRule) {
		this.contentRule = contentRule;
	}

	public void setMediaTypeRule(Rule mediaTypeRule) {
		this.mediaTypeRule = mediaTypeRule;
	}
	
	@Override
	public JSONObject toJSON()
	{
		JSONObject object = super.toJSON();
		if(object == null)
		{
			object = new JSONObject();
		}
		if(nameRule!=null)
		{
			object.put(FILECOMPONENT.file_name.name(), nameRule.toJSON());
		}
		if(contentRule!=null)
		{
			object.put(FILECOMPONENT.content.name(), contentRule.toJSON());
		}
		if(mediaTypeRule !=null)
		{
			object.put(FILECOMPONENT.media_type.name(),mediaTypeRule.toJSON());
		}
		return object;
	}

	@Override
	public Element toXML(Element grandParent, Document doc)
	{
		Element grandEle = super.toXML(grandParent, doc);
		
		if(nameRule!=null)
		{
			Element child = doc.createElement("name");
			nameRule.toXML(child,doc);
			grandEle.appendChild(child);
		}
		if(contentRule!=null)
		{
			Element child = doc.createElement("content");
			contentRule.toXML(child,doc);
			grandEle.appendChild(child);
		}
		if(mediaTypeRule !=null)
		{
			Element child = doc.createElement("media-type");
			mediaTypeRule.toXML(child,doc);
			grandEle.appendChild(child);
		}
		// Child elements go onto the element returned by the superclass, while the method hands
		// back the element it was given.
		return grandParent;
	}
	
}
