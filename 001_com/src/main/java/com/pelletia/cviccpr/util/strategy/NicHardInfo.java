/*
 * Builds the MAC address list shared by the OS-specific subclasses. Interfaces are listed, sorted
 * by index, filtered, then formatted with the separator and letter case that each subclass passes
 * to the constructor. A failure to list the interfaces yields an empty list, while a failure on
 * one interface only skips that interface.
 */
package com.pelletia.cviccpr.util.strategy;

import com.pelletia.cviccpr.log.A2Logger;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * 取各网卡的物理地址（回环网卡和全零地址除外），按网卡序号排列、去重；
 * 子类给出本操作系统显示物理地址的写法
 */
abstract class NicHardInfo implements HardInfoStrategy {

	private static final A2Logger log = A2Logger.getLogger("");

	private final String separator;
	private final boolean upperCase;

	NicHardInfo(String separator, boolean upperCase) {
		this.separator = separator;
		this.upperCase = upperCase;
	}

	public List<String> getHardInfo() {
		List<String> result = new ArrayList<String>();
		List<NetworkInterface> interfaces;
		try {
			Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
			if (all == null) {
				return result;
			}
			interfaces = Collections.list(all);
		} catch (SocketException e) {
			log.error("HardInfo : Can't list the network interfaces");
			return result;
		}
		// 按网卡序号排列，使列表的第一项稳定
		Collections.sort(interfaces, (a, b) -> Integer.compare(a.getIndex(), b.getIndex()));
		for (NetworkInterface nic : interfaces) {
			try {
				byte[] mac = nic.getHardwareAddress();
				// A null hardware address, or one that is all zero bytes such as
				// 00:00:00:00:00:00, is left out, as are loopback interfaces.
				if (nic.isLoopback() || mac == null || isZero(mac)) {
					continue;
				}
				String address = format(mac);
				if (!result.contains(address)) {
					result.add(address);
				}
			} catch (SocketException e) {
				log.error("HardInfo : Can't read the hardware address of " + nic.getName());
			}
		}
		return result;
	}

	private static boolean isZero(byte[] mac) {
		for (byte b : mac) {
			if (b != 0) {
				return false;
			}
		}
		return true;
	}

	private String format(byte[] mac) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mac.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			// The & 0xff turns a negative byte into 0..255 so the format prints two digits: byte
			// -1 gives FF, not FFFFFFFF.
			sb.append(String.format(upperCase ? "%02X" : "%02x", mac[i] & 0xff));
		}
		return sb.toString();
	}
}
