/*
 * A string rule for one CSS property that also carries optional category values and shorthand
 * names. It reads them from category-list and shorthand-list child elements, then writes them back
 * out after the output of StringValueRule, as JSON arrays or as the same XML lists.
 */
package com.zoho.waf.rule;

import com.zoho.waf.TYPE;
import com.zoho.waf.util.CommonUtil;
import com.zoho.waf.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CSSPropertyRule extends StringValueRule {


	/**
	 * Stays null when the element has no category-list, and toJSON and toXML then leave it out; an
	 * empty list means the list element was present but held no accepted values.
	 */
	private List<String> categoryList = null;
	private List<String> shorthandref = null;


	public CSSPropertyRule(Rule parent,Element element) {
		super(parent, element);
		Element categoryListEle= XMLUtil.getFirstChildElementByTagName(element, "category-list");
		if(categoryListEle!=null){
			categoryList=new ArrayList<String>();
			List<Element> categoryEles = XMLUtil.getChildElementsByTagName(categoryListEle, "category");
			for(Element categoryEle : categoryEles){
				String value =XMLUtil.getAttribute(categoryEle, "value");
				// Values that CommonUtil.isValid rejects are dropped rather than stored.
				if(CommonUtil.isValid(value)){
					categoryList.add(value);
				}
			}
		}	

		Element shorthandListEle= XMLUtil.getFirstChildElementByTagName(element, "shorthand-list");
		if(shorthandListEle!=null){
			shorthandref=new ArrayList<String>();
			List<Element> shorthandEles = XMLUtil.getChildElementsByTagName(shorthandListEle, "shorthand");
			for(Element shorthandEle :shorthandEles){
				String value = XMLUtil.getAttribute(shorthandEle, "name");
				// Shorthand names are filtered the same way as category values.
				if(CommonUtil.isValid(value)){
					shorthandref.add(value);
				}
			}
		}
	}

	public CSSPropertyRule(Rule parent,String name, Object value) {
		this(parent, name, value, null);
	}

	/**
	 * The type is set to CSSPROPERTY only after the super constructor has run; the three-argument
	 * form passes a null operator.
	 */
	public CSSPropertyRule(Rule parent,String name, Object value, OPERATOR operator) {
		super(parent,name, value);
		this.typeObject = TYPE.CSSPROPERTY;
		this.setOperator(operator);
	}

	public List<String> getCategoryList() {
		return categoryList;
	}

	public List<String> getShorthandref() {
		return shorthandref;
	}
	
	@Override
	public JSONObject toJSON() {
		JSONObject jo = super.toJSON();

		JSONArray categoryArr = new JSONArray();
		if (categoryList!=null) {
			for (String category : categoryList) {
				categoryArr.put(category);
			}
			// The category key is added only when the list exists, so an empty list still writes
			// an empty array.
			jo.put("category", categoryArr);
		}

		if(shorthandref != null){
			JSONArray shorthandrefArr = new JSONArray();
			for (String ref :shorthandref){	
				shorthandrefArr.put(ref);
			}
			jo.put("shorthand", shorthandrefArr);
		}	
		return jo;
	}

	@Override
	public Element toXML(Element grandParent, Document doc) {
		
		// Children are appended to the element that StringValueRule.toXML returns, but the method
		// itself returns the grandParent it was given.
		Element grandEle = super.toXML(grandParent, doc);
		if (categoryList!=null) {
			Element parent = doc.createElement("category-list");
			for (String category : categoryList) {
				Element child = doc.createElement("category");
				child.setAttribute("value", category);
				parent.appendChild(child);
			}
			grandEle.appendChild(parent);
		}

		if(shorthandref != null){
			Element parent = doc.createElement("shorthand-list");
			for (String ref :shorthandref){	
				Element child = doc.createElement("shorthand");
				child.setAttribute("name", ref);
				parent.appendChild(child);
			}
			grandEle.appendChild(parent);
		}
		
		return grandParent;
	}


}
