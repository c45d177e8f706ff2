/*
 * Parses one "address/prefix" subnet text once and keeps the parts that IPUtil.isSubnetMatches
 * compares: the address bytes, how many bytes the prefix covers in full, and the mask for the byte
 * after them. The text is trimmed before it is parsed, and getSubnet returns the trimmed form.
 */
package com.zoho.waf.rule;

import com.zoho.waf.util.IPUtil;

import java.net.InetAddress;

/**
 * One "address/prefix" subnet, with the mask precomputed for IPUtil.isSubnetMatches.
 */
public class SubnetMatcher {
	private String subnet;
	private byte[] cidrAddress;
	private int nMaskFullBytes;
	private byte lastByte;

	/**
	 * An address that does not parse leaves an empty address, which matches nothing.
	 */
	public SubnetMatcher(String subnet) {
		this.subnet = subnet.trim();
		int cidr = IPUtil.GET_CIDR_VALUE(this.subnet);
		InetAddress address = IPUtil.parseAddress(IPUtil.REMOVE_CIDR(this.subnet));
		cidrAddress = address != null ? address.getAddress() : new byte[0];
		// A /20 prefix gives 2 whole bytes to compare exactly.
		nMaskFullBytes = cidr / 8;
		// The low three bits are the prefix bits that fall inside the next byte: for /20, 0xff00
		// >> 4 is 0x0ff0, so the mask is 0xf0. For /24 the shift is 0 and the mask is 0x00.
		lastByte = (byte) ((0xff00 >> (cidr & 0x7)) & 0xff);
	}

	public String getSubnet() {
		return subnet;
	}

	public byte[] getCidrAddress() {
		return cidrAddress;
	}

	public int getnMaskFullBytes() {
		return nMaskFullBytes;
	}

	public byte getLastByte() {
		return lastByte;
	}
}
