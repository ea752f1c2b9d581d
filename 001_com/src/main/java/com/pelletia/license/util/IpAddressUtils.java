/*
 * Picks an IP address for the local machine. It returns the local host address when that is not
 * loopback; otherwise it walks the network interfaces for the first non-loopback address that
 * passes isIpv4Address. Lookup failures become a license exception with code 12009.
 */
package com.pelletia.license.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class IpAddressUtils
{
    /**
     * Returns the IP address of the running machine.
     * @return the ip address of the running machine.
     */
    public static String getLocalIp()
			throws com.pelletia.license.exception.LicenseException
    {
    	String ipAddr = null;
    	boolean flag = false; 	
    	try {
    		InetAddress address = InetAddress.getLocalHost();
    		if(!address.isLoopbackAddress()){
    			return address.getHostAddress();
    		} else{
    			Enumeration interfaces = null;
    			try {
    				interfaces = NetworkInterface.getNetworkInterfaces();
    			} catch (SocketException ex) {
    				// Rethrown as UnknownHostException so that the single outer catch turns both
    				// failures into the same 12009 exception.
    				throw new UnknownHostException("127.0.0.1");
    			}
    			while (interfaces.hasMoreElements()) {
    				NetworkInterface inter = (NetworkInterface) interfaces.nextElement();
    				// flag is reset for each interface, and the outer loop stops at the first
    				// interface that holds a qualifying address.
    				flag = false;
    				Enumeration e2 = inter.getInetAddresses();
    				while(e2.hasMoreElements()){
    					InetAddress iaddr =(InetAddress)e2.nextElement();
    					ipAddr = iaddr.getHostAddress();
    					if((!iaddr.isLoopbackAddress())&&(isIpv4Address(ipAddr))){
    						flag = true;
    						break;
    					}
    				}
    				if(flag){
    					return ipAddr;
    				}
    			}	
    		}
    	} catch (UnknownHostException e) {
			throw new com.pelletia.license.exception.LicenseException(12009,com.pelletia.license.common.MessageBundle.getMessage("ERR_IP"));
		}
		// Reached only when no interface had a qualifying address. It then returns the last
		// address examined, or null if no address was seen.
		return ipAddr;
    }
    
    private static boolean isIpv4Address(String address){
    	boolean ifIp = false;
    	String[] ips = address.split("\\.");
    	if(ips.length==4){
    		for (int i=0;i<4;i++){
    			if(Integer.parseInt(ips[i])>0&&Integer.parseInt(ips[i])<255){
    				ifIp = true;
    			}else{
    				ifIp = false;
    				break;
    			}
    		}
    	} else {
    		ifIp = false;
    	}
    	return ifIp;
    }
}
