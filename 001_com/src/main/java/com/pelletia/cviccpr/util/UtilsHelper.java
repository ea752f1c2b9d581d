/*
 * Resolves a dotted IPv4 string for this host. Only a failure to list the network interfaces
 * becomes LicenseCommonException 12009; a host name that does not resolve just moves on to the
 * interface scan.
 */
package com.pelletia.cviccpr.util;

import com.pelletia.cviccpr.exception.LicenseCommonException;
import com.pelletia.cviccpr.log.A2Logger;
import com.pelletia.cviccpr.log.ResourceManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class UtilsHelper {

	private static final A2Logger log = A2Logger.getLogger("");

	/*
	 * 返回本机的IPv4地址：先取主机名对应的地址，是回环地址时取网卡上第一个非回环的IPv4地址，
	 * 都没有时返回127.0.0.1
	 */
	public static String getLocalIp() throws LicenseCommonException {
		try {
			InetAddress local = InetAddress.getLocalHost();
			// An IPv6 or loopback answer from getLocalHost is not returned, and the interfaces are
			// scanned instead.
			if (local instanceof Inet4Address && !local.isLoopbackAddress()) {
				return local.getHostAddress();
			}
		} catch (UnknownHostException e) {
			log.debug("UtilsHelper : Host name does not resolve, looking at the network interfaces");
		}
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			log.error("UtilsHelper : Can't read the network interfaces");
			throw new LicenseCommonException(12009, ResourceManager.getLocaleString("ERR_IP"));
		}
		return "127.0.0.1";
	}
}
