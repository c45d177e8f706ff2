/*
 * Numeric value rule that can hold a list of ranges, taken from the range attribute or from a
 * value used with the range operator. During learning it widens its numeric type: update() raises
 * the type when a sample's discovered numeric type has higher precedence, then passes the value to
 * the base update. toJSON() and toXML() write the range text back out.
 */
package com.zoho.waf.rule;

import com.zoho.waf.TYPE;
import com.zoho.waf.util.CommonUtil;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.RangeUtil;
import com.zoho.waf.util.TypeDiscovery;
import com.zoho.waf.util.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NumericRule extends ValueRule
{
	private String rangeStr = null;
	private List<Range<?>> ranges = null;

	public NumericRule(Rule parent, Element element)
	{
		super(parent, element);

		rangeStr = XMLUtil.getAttribute(element, "range");

		if (rangeStr != null)
		{
			setRange(rangeStr); // single range to multiple ranges
			setOperator(OPERATOR.RANGE);
		}

		// A range may also be given as the value with the range operator

		String value = this.getValue();
		OPERATOR operator = this.getOperator();

		// Runs after the attribute check, so a valid value with the range operator replaces any
		// ranges built from the attribute.
		if (operator != null && operator == OPERATOR.RANGE && CommonUtil.isValid(value))
		{
			setRange(value);
		}
	}

	/**
	 * Splits on commas and parses each piece with RangeUtil, so text with one comma yields two
	 * ranges. Invalid text still replaces rangeStr but keeps the ranges parsed earlier.
	 */
	public void setRange(String range)
	{
		this.rangeStr = range;
		if (CommonUtil.isValid(range))
		{
			String[] rangeVal = range.split(",");
			ranges = new ArrayList<Range<?>>();

			for (int i = 0; i < rangeVal.length; i++)
			{
				// Each piece is parsed with the type at call time; a later type upgrade does not
				// re-parse existing ranges.
				ranges.add(RangeUtil.createRange(rangeVal[i], this.getTypeObject()));
			}
		}
	}

	public NumericRule(Rule parent, String name, Object value, TYPE type)
	{
		super(parent, name, value, type);
	}

	public List<Range<?>> getRanges()
	{
		return ranges;
	}
	
	@Override
	public void create() {
		super.create();
		resetValueList();
	}

	@Override
	public boolean update(Object value)
	{
		TYPE type = TypeDiscovery.getType(value);
		// Example: a rule typed INT that sees a LONG sample becomes LONG with type text long,
		// provided LONG has higher precedence. A lower-ranked or non-numeric sample leaves the
		// type unchanged.
		if (isUpgradableDataType(type))
		{
			this.typeObject = type;
			this.type = type.name().toLowerCase();
		}
		return super.update(value);
	}

	private boolean isUpgradableDataType(TYPE type)
	{
		if (isNumericDataType(type) && type.getPrecedence() > this.typeObject.getPrecedence())
		{
			return true;
		}
		return false;
	}

	private boolean isNumericDataType(TYPE type)
	{
		return type == TYPE.SHORT || type == TYPE.INT || type == TYPE.LONG || type == TYPE.FLOAT
				|| type == TYPE.DOUBLE;
	}
	
	@Override
	public JSONObject toJSON()
	{
		JSONObject object = super.toJSON();
		
		if(object == null)
		{
			object = new JSONObject();
		}
		
		if(rangeStr != null)
		{
			object.put("range", rangeStr);
		}
		return object;
	}
	
	@Override
	public Element toXML(Element parent, Document doc)
	{
		Element parentEle = super.toXML(parent, doc);
		if(rangeStr != null)
		{
			parentEle.setAttribute("range", rangeStr);
		}
		return parent;
	}
}
