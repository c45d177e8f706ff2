/*
 * Checks IP address input. parse wraps the text in an IP and casts the rule to IPRule. compare
 * accepts any resolvable address when there is no operator, and otherwise accepts listed values,
 * ranges by address family, subnets, or the generic value comparison. validateCharacteristics then
 * limits the address to a trusted scope, an internal scope, or either, when the rule sets one.
 */
package com.zoho.waf.validator;

import com.zoho.waf.rule.IPRule;
import com.zoho.waf.rule.OPERATOR;
import com.zoho.waf.rule.Rule;
import com.zoho.waf.rule.RuleException;
import com.zoho.waf.rule.SubnetMatcher;
import com.zoho.waf.type.IP;
import com.zoho.waf.util.IPUtil;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.log.Log;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.logging.Logger;

public class IPValidator extends ValueValidator {

	private static final Logger LOGGER = Logger.getLogger(IPValidator.class.getName());
	/**
	 * This field is assigned in parse, not the constructor, so compare and validateCharacteristics
	 * rely on parse having run first.
	 */
	private IPRule ipRule;
	public IPValidator(Object input, Rule rule, CleanResult result) {
		super(input, rule, result);
	}
	
	@Override
	protected Object parse(Object input) 
	{
		ipRule = (IPRule) rule;
		return new IP(input.toString());
	}
	
	@Override
	protected boolean compare(CleanResult cleanResult) throws ValidationException, RuleException, ParseException
	{
		Object input = cleanResult.getParsedObject();
		if(input instanceof IP)
		{
			IP ip = (IP) input;
			OPERATOR operator = ipRule.getOperator();
			// With no operator the only test is that the text resolves to an address. Anything
			// else is rejected, with the input and rule name in the error.
			if(operator == null)
			{
				InetAddress parsedAddress = ip.getInetAddress();
				if(parsedAddress != null)
				{
					return true;
				}
				throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_NOT_ALLOWED,new Object[]{input,rule.getName()},cleanResult);
			}
			// Addresses listed on the rule (learned values) are accepted whatever the operator.
			if(ipRule.getValueList() != null && ipRule.getValueList().contains(ip.getIpValue()))
			{
				return true;
			}
			switch(operator)
			{
				case RANGE:
					InetAddress inetAddress = ip.getInetAddress();
					if(inetAddress != null)
					{
						// The family picks the list: IPv6 is compared as a BigInteger against the
						// IPv6 ranges, and IPv4 as a Long against the IPv4 ranges. An IPv4 address
						// therefore never matches an IPv6 range.
						if(inetAddress instanceof Inet6Address)
						{
							BigInteger ipbigInt = IPUtil.IPv6_TO_BIGINT(inetAddress.getAddress());
							ArrayList<Range<?>> ranges = ipRule.getIpv6ranges();
							if(ranges != null)
							{
								for (int i = 0; i < ranges.size(); i++) 
								{
									if(ranges.get(i).contains(ipbigInt))
									{
										return true;
									}
								}
							}
						}
						else if(inetAddress instanceof Inet4Address)
						{
							Long ipLong = IPUtil.IPv4_TO_LONG(inetAddress.getAddress());
							ArrayList<Range<?>> ranges = ipRule.getIpv4ranges();
							if(ranges != null)
							{
								for (int i = 0; i < ranges.size(); i++) 
								{
									if(ranges.get(i).contains(ipLong))
									{
										return true;
									}
								}
							}
						}
					}
					// No matching range, no range list or an unresolvable address all fall through
					// to return false.
					break;
					
				case SUBNET:
					// Like a range, an input that does not resolve to an address matches no subnet.
					InetAddress remoteAddress = ip.getInetAddress();
					if(remoteAddress == null)
					{
						break;
					}
					// Raw address bytes, 4 for IPv4 and 16 for IPv6, are compared with each
					// matcher's CIDR bytes and mask. The first match accepts the address.
					byte remAddr[] = remoteAddress.getAddress();
					
					for(SubnetMatcher subnetMatcher :ipRule.getSubnetMatchers())
					{
						if(IPUtil.isSubnetMatches(subnetMatcher.getCidrAddress(), remAddr,
								subnetMatcher.getnMaskFullBytes(), subnetMatcher.getLastByte()))
						{
							return true;
						}
					}
					
					break;
					
				// Other operators use the generic value comparison on the address's text.
				default:
					// The address text is passed as both the raw and the parsed value of a fresh
					// result.
					return super.compare(new CleanResult(ip.getIpValue(), ip.getIpValue(), rule));
			}
		}
		return false;
	}
	
	@Override
	protected void validateCharacteristics(Object input, CleanResult result) throws ValidationException {
		if(input instanceof IP)
		{
			IP ip = (IP) input;
			// A null scope adds no restriction.
			IPRule.SCOPE scope = ipRule.getScope();
			validateScope(scope, ip,result);
			
		}
	}

	private void validateScope(IPRule.SCOPE scope, IP input,CleanResult result) throws ValidationException 
	{
		if(scope == null)
		{
			return;
		}
		switch(scope)
		{
		
			case trusted:
				if(!input.isTrusted())
				{
					Log.severeLog(LOGGER, "IP : {0} is not a trusted IP",input.getIpValue());
					throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_TRUSTED_IPS_ACCESS_ONLY,result);
				}
				break;
				
			case internal:
				if(!input.isInternal())
				{
					Log.severeLog(LOGGER, "IP : {0} is not a internal IP",input.getIpValue());
					throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_INTERNAL_IP_ACCESS_ONLY,result);
				}
				break;
				
			case internalortrusted:
				// The address passes if either property holds, and fails only when it is neither
				// internal nor trusted.
				if(!input.isInternal() && !input.isTrusted())
				{
					Log.severeLog(LOGGER, "IP : {0} is not a internal or trusted IP",input.getIpValue());
					throw new ValidationException(ValidatorErrorCode.ERROR_INPUT_INTERNAL_OR_TRUSTED_IP_ACCESS_ONLY,result);
				}
				
			default:
				break;
		}
		
	}

}
