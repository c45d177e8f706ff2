package com.zoho.waf.util;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * <p>IPUtil class helps in checking the IP address type either it's a private IP
 * or trusted IP.</p>
 */
public class IPUtil {

    /** Logger object for IPUtil class. */
    private static final Logger LOGGER=Logger.getLogger(IPUtil.class.getName());

    /** IPv6 address text (hex groups, colons, an IPv4 tail, a zone), read without a lookup. */
    private static final Pattern IPV6_LITERAL_PATTERN = Pattern.compile("[0-9a-fA-F]*:[0-9a-fA-F:.]*(%\\w+)?");

    /**
     * Checks if the given IP address is a valid IPv4 address.
     * 
     * @param	ipAddress	IP address to be validated.
     * @return				Returns true if the given IP is valid, else false.
     */
    public static boolean isValidIP(String ipAddress) {
        try {
            // Only dotted-quad text is read; getByName would resolve a host name, and turn "" into
            // the loopback address.
            return CommonUtil.isValidInet4Address(ipAddress) && InetAddress.getByName(ipAddress) instanceof Inet4Address;
        } catch (UnknownHostException exception) {
            LOGGER.log(Level.WARNING, "Unknown host exception : {0}", exception.getMessage());
            return false;
        }
    }

    /**
     * Check if the given IP address is a private one or not.
     * <p>
     * An IP address is said to be a private address if it's a loop back address, link local address or site local address.
     *
     * @param	remoteIP	IP Address to be validate whether that IP is private IP or not.
     * @return				Returns true if IP address is a private address, else false.
     */
    public static boolean isPrivateIP(String remoteIP) {
        // Only address literals are checked: getByName would resolve a host name, and turn null or
        // "" into the loopback address, which the check below would count as private.
        if(remoteIP == null || !(CommonUtil.isValidInet4Address(remoteIP) || IPV6_LITERAL_PATTERN.matcher(remoteIP).matches())) {
            return false;
        }
        InetAddress inetAddress = null;
        try {
            inetAddress=InetAddress.getByName(remoteIP);
        } catch (UnknownHostException exception) {
            LOGGER.log(Level.WARNING, "Unknown host exception : {0}", exception.getMessage());
            return false;
        }
        // Site-local covers 10/8, 172.16/12 and 192.168/16, link-local covers 169.254/16, and
        // loopback covers 127/8 (plus the IPv6 equivalents).
        return (inetAddress.isSiteLocalAddress() || inetAddress.isLinkLocalAddress() || inetAddress.isLoopbackAddress()) ? true : false;
    }

    /**
     * <p>Check whether the given IP is trusted or not.
     * <p> No IP address is currently treated as trusted.</p>
     * @param	remoteIP	IP Address to be validated whether it's trusted IP or not.
     * @return				Always returns false.
     */
    public static boolean isTrustedIP(String remoteIP) {
        if(remoteIP == null) {
            return false;
        }
        return false;
    }

    /**
     * Check whether the IP address falls within the range of start and end address
     * 
     * @param	ipAddr			IP Address to be checked
     * @param	startAddr		Start IP within the IP range
     * @param	endAddr			End IP within the IP range
     * @return					Returns true if the IP address falls within the range of
     * 							start and end address, else false
     */
    public static boolean isIPInRange(String ipAddr, String startAddr, String endAddr) {
        long  ip= ipToLong(ipAddr), start= ipToLong(startAddr), end= ipToLong(endAddr);
        return (( ip >= start ) && (ip <= end));
    }
    
    /**
     * Returns the IP address
     * 
     * @param	ipAddress		IP address in long format.
     * @return					IP address.
     */
	public static String longToIp(long ipAddress) {
		// Only the low 32 bits are used, e.g. 3232235777 becomes 192.168.1.1.
		return ((ipAddress >> 24) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF)
				+ "." + ((ipAddress >> 8) & 0xFF) + "." + (ipAddress & 0xFF);
	}
	
	/**
	 * Returns the IP address in long
	 * 
	 * @param ipAddress		IP Address.
	 * @return				IP Address in long format.
	 */
	public static long ipToLong(String ipAddress) {
        long address = 0;
        String[] ipAddressInArray = ipAddress.split("\\.");
        for (int i = 3; i >= 0; i--) {
            long ip = Long.parseLong(ipAddressInArray[3 - i]);
            address |= ip << (i * 8);
        }
        return address;
	}
	
	/*
	 * Converts the four IPv4 address bytes to an unsigned long value
	 */
	public static long IPv4_TO_LONG(byte[] addr) {
		   
		long address = 0;
		// Masking with 0xFF stops sign extension of bytes above 127, so the result stays between 0
		// and 4294967295.
		address = address << 8 | (addr[0] & 0xFF);
		address = address << 8 | (addr[1] & 0xFF);
		address = address << 8 | (addr[2] & 0xFF);
		address = address << 8 | (addr[3] & 0xFF);
		
		return address;
	}
	
	public static BigInteger IPv6_TO_BIGINT(byte[] addr) {
	   
	    
	    // Signum 1 reads the bytes as an unsigned magnitude, so addresses with the top bit set
	    // stay positive.
	    return new BigInteger(1, addr); // positive one-signuum
	}

    /**
     * Calls the static factory method {@link InetAddress#getByName(String)}
     * Returns null when {@link InetAddress#getByName(String)} throws {@link UnknownHostException} 
     * @param address
     * @return
     */
    public static InetAddress parseAddress(String address) {
        try {
            // Returns null instead of throwing on failure, so callers must check for null.
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            LOGGER.log(Level.SEVERE, "Unknown host :: {0}", address);
        }
        return null;
    }

    /**
     * Extracts the CIDR value of the given address 
     * @param ipAddress
     * @return
     */
    public static int GET_CIDR_VALUE( String ipAddress ) {
        
     // Without a slash the address is a single IPv4 host, so the prefix is the full 32 bits.
     if( ipAddress.indexOf('/') == -1 ) {
      return 32;
     }
     
     // Only the text after the first slash is used, trimmed; a non-numeric suffix throws
     // NumberFormatException.
     return Integer.parseInt( ipAddress.substring( ipAddress.indexOf('/') + 1 ).trim() );
    }
    
    /**
     * Removes the CIDR suffix if found 
     * @return
     * @param ipAddress
     */
    public static String REMOVE_CIDR( String ipAddress ) {
     
     if( ipAddress.indexOf('/') == -1 ) {
      return ipAddress;
     }
     return ipAddress.substring( 0, ipAddress.indexOf('/') ).trim();
    }

    /**
     * Checks if the host address is a valid host of the given Subnet  
     * @param configuredAddress
     * @param remoteAddress
     * @param cidr
     * @return 
     */
    public static boolean isSubnetMatches(byte[] configuredAddress,byte[] remoteAddress, int cidr) {

        // Example: cidr 20 gives 2 full bytes and 4 leftover bits, so the mask is (0xff00 >> 4) &
        // 0xff = 0xf0; any multiple of 8 gives a mask of 0.
        int nMaskFullBytes = cidr/8;
        byte lastByte = (byte) ((0xff00 >> (cidr & 0x7)) & 0xff);
        return isSubnetMatches( configuredAddress, remoteAddress, nMaskFullBytes, lastByte );
    }

    /**
        Checks the subnet using a precomputed number of full mask bytes and last mask byte;
         the responsibility for providing the input for the method is up to the caller.
    */
    public static boolean isSubnetMatches(byte[] configuredAddress, byte[] remoteAddress, final int nMaskFullBytes, final byte lastByte) {
        // An IPv4 address and an IPv6 address never match, because their byte arrays differ in
        // length.
        if( configuredAddress.length != remoteAddress.length ) {
            return false;
        }
        
        for (int i = 0; i < nMaskFullBytes; i++) {
            if (remoteAddress[i] != configuredAddress[i]) {
                 return false;
            }
        }

        // Check the last subnet byte
        if (lastByte != 0) {
         return (  (remoteAddress[ nMaskFullBytes ] & lastByte) == (configuredAddress[ nMaskFullBytes ] & lastByte) );
        }
        return true;

    }
    
}
