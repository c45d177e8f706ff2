/*
 * Matches IP addresses, with matching data prepared at load time from the operator: REGEX_FIND
 * compiles the value as a pattern, RANGE turns comma-separated start-end pairs into numeric IPv4
 * or IPv6 ranges, and SUBNET builds one SubnetMatcher per comma-separated entry. An optional scope
 * comes from the scope attribute. During learning, create marks the rule internal when every
 * sampled address is private, and update clears that scope once a non-private address is accepted.
 */
package com.zoho.waf.rule;

import com.zoho.waf.TYPE;
import com.zoho.waf.util.CommonUtil;
import com.zoho.waf.util.IPUtil;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.XMLUtil;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IPRule extends ValueRule 
{
	public static enum SCOPE
	{
		trusted,
		internal,
		internalortrusted
	}
	private SCOPE scope = null; //null when no scope is set
	private Pattern regex;
	/**
	 * Stays null unless the operator is SUBNET and the value contains a slash.
	 */
	List<SubnetMatcher> subnetMatchers = null;
	private ArrayList<Range<?>> ipv4ranges = null;
	private ArrayList<Range<?>> ipv6ranges = null;
	
	public IPRule(Rule parent, Element element) 
	{
		super(parent, element);
		typeObject = TYPE.IP;
		String scopeStr = XMLUtil.getAttribute(element, "scope");
		if(scopeStr!=null)
		{
			// valueOf needs an exact, case-sensitive SCOPE name; any other text throws
			// IllegalArgumentException out of the constructor.
			scope = SCOPE.valueOf(scopeStr); 
		}
		String value = getValue();
		OPERATOR operator = getOperator();
		if(operator!=null)
		{
			if(operator==OPERATOR.REGEX_FIND)
			{
				regex = Pattern.compile(value);
			}
			else if(operator==OPERATOR.RANGE)
			{
				// The value is a comma-separated list of "start-end" pairs. A dash is required
				// somewhere in the whole value; an entry without one is a single address.
				if(CommonUtil.isValid(value) && value.indexOf('-')!=-1)
				{
					String[] values = value.split(",");
					for (String rangeVal : values) 
					{
						int index = rangeVal.indexOf('-');
						InetAddress endAddress = IPUtil.parseAddress(rangeVal.substring(index+1).trim());
						InetAddress startAddress = IPUtil.parseAddress(rangeVal.substring(0,index == -1 ? rangeVal.length() : index).trim());
						
						// A pair that mixes an IPv4 and an IPv6 address fits neither branch and is
						// left out without error; a pair of two IPv4 addresses becomes one
						// ipv4ranges entry holding both ends as numbers from IPUtil.
						if(startAddress instanceof Inet4Address && endAddress instanceof Inet4Address)
						{
							if(ipv4ranges==null)
							{
								ipv4ranges= new ArrayList<>();
							}
							ipv4ranges.add(new Range(IPUtil.IPv4_TO_LONG(startAddress.getAddress()),IPUtil.IPv4_TO_LONG(endAddress.getAddress()),null));
						}
						else if(startAddress instanceof Inet6Address && endAddress instanceof Inet6Address)
						{
							if(ipv6ranges==null)
							{
								ipv6ranges= new ArrayList<>();
							}
							ipv6ranges.add(new Range(IPUtil.IPv6_TO_BIGINT(startAddress.getAddress()),IPUtil.IPv6_TO_BIGINT(endAddress.getAddress()),null));
						}	
					}	
				}
			}
			else if(operator==OPERATOR.SUBNET)
			{
				// Only the whole value must contain a slash; each comma-separated entry is handed
				// to SubnetMatcher untrimmed.
				if(CommonUtil.isValid(value) && value.indexOf('/')!=-1)
				{
					String[] values = value.split(",");
					for (String ipAddress : values) 
					{
						SubnetMatcher subnetMatcher = new SubnetMatcher(ipAddress);
						if(subnetMatchers==null) 
						{
							subnetMatchers = new ArrayList<>();
						}
						subnetMatchers.add(subnetMatcher);
					}
				}
			}
		}
	}
	
	public IPRule(Rule parent,String name,Object ip) 
	{
		super(parent,name,ip,TYPE.IP);
	}

	public SCOPE getScope() 
	{
		return scope;
	}
	
	public boolean isInternal() 
	{
		return scope != null && scope.equals(SCOPE.internal);
	}
	
	@Override
	public void create() 
	{
		List<String> list = getValueListOrValue();
		if(list==null)
		{
			return;
		}
		super.create();
		// The loop stops at the first non-private address, so internal ends true only when every
		// listed address is private; an empty list leaves it false.
		boolean internal = false;
		for (String ip : list) 
		{
			internal = IPUtil.isPrivateIP(ip);
			if(!internal)
			{
				break;
			}
		}
		if(internal)
		{
			scope = SCOPE.internal;
		}
		
		resetValueList();
	}
	
	@Override
	public boolean update(Object value) 
	{
		boolean ready = super.update(value);
		
		// Clearing happens only for an accepted value, so a single non-private address drops an
		// internal scope for good within this code.
		if(ready && isInternal() && !IPUtil.isPrivateIP(value.toString()))
		{
			scope = null;
		}
		
		return ready;
	}
	@Override
	public JSONObject toJSON() 
	{
		JSONObject object = super.toJSON();
		if(object==null)
		{
			object = new JSONObject();
		}
		if(scope!=null)
		{
			object.put("scope",scope);
		}
		if(regex!=null)
		{
			object.put("regex", regex);
		}
		if(subnetMatchers!=null)
		{
			object.put("subnetMatchers", subnetMatchers);
		}
		if(ipv4ranges!=null)
		{
			object.put("ipv4ranges", ipv4ranges);
		}
		if(ipv6ranges!=null)
		{
			object.put("ipv6ranges", ipv6ranges);
		}
		return object;
	}
	
	@Override
	public Element toXML(Element parent, Document doc) 
	{
		// Only scope and regex are written to XML; ranges and subnet matchers are rebuilt from the
		// operator and value when the constructor reads the element back.
		Element parentEle = super.toXML(parent, doc);
		if(scope!=null)
		{
			setAttribute(parentEle,doc, "scope",scope.toString());
		}
		if(regex!=null)
		{
			setAttribute(parentEle,doc, "regex",regex.toString());
		}
		return parent;
	}
	
	public Pattern getRegex() 
	{
		return regex;
	}	
	
	public ArrayList<Range<?>> getIpv4ranges()
	{
		return ipv4ranges;
	}

	public ArrayList<Range<?>> getIpv6ranges()
	{
		return ipv6ranges;
	}

	public List<SubnetMatcher> getSubnetMatchers() 
	{
		return subnetMatchers;
	}

}
