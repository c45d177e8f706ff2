package com.zoho.waf.type;

import com.zoho.waf.util.IPUtil;

import java.net.InetAddress;

/**
 * <B>IP object containing information regarding IP</B>
 */
public class IP {

	/**
	 * The String value of IP
	 */
	private String ipValue;
	/**
	 * The InetAddress value of the IP.
	 */
	private InetAddress inetAddress;

	/**
	 * Boxed so that null means "not yet computed". The result is cached on the first call.
	 */
	private Boolean isInternal;
	/**
	 * No code in this class sets these flags, so they stay false.
	 */
	private boolean isTrusted;
	private boolean isBot;
	private boolean isMalicious;
	private boolean isProxy;

	/**
	 * Constructs an IPObject.
	 * 
	 * The parameter remoteIPValue is set to ipValue of the IP object.
	 * 
	 * @param remoteIPValue the String value of the IP
	 */
	public IP(String remoteIPValue) {
		this.ipValue = remoteIPValue;
	}

	/**
	 * Checks whether the IP is Internal or not.
	 * 
	 * @return true if the IP is internal, false otherwise.
	 */
	public boolean isInternal() {
		if (isInternal == null) {
			isInternal = IPUtil.isPrivateIP(ipValue);
		}
		return isInternal;
	}
	
	public boolean isTrusted() {
		return isTrusted;
	}
	
	public boolean isBot() {
		return isBot;
	}
	
	public boolean isMalicious() {
		return isMalicious;
	}
	
	public boolean isProxy() {
		return isProxy;
	}

	public InetAddress getInetAddress() {
		// Cached only once non-null. A null result is parsed again on the next call.
		if (inetAddress == null) {
			inetAddress = IPUtil.parseAddress(ipValue);
		}
		return inetAddress;
	}
	
	public String getIpValue() {
		return ipValue;
	}
	
	@Override
	public String toString() {
		return getIpValue();
	}
	
}
