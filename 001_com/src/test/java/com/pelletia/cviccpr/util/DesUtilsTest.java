/*
 * Checks two DesUtils helpers. A DES key made from a seed must round-trip text through encrypt and
 * decrypt. getSysInfo must report only non-loopback, non-zero hardware addresses that the JDK
 * itself lists for this machine, or fail with code 12038 when there are none.
 */
package com.pelletia.cviccpr.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelletia.cviccpr.exception.LicenseCommonException;

import java.net.NetworkInterface;
import java.security.Key;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** DES helpers on a seed of this test's own, and the machine's hardware addresses. */
class DesUtilsTest {

	@Test
	void encryptThenDecryptGivesTheText() throws Exception {
		Key key = DesUtils.createKey("a-test-seed-of-its-own");
		String text = "component=Server@@cpus=4@@formal=false";
		String token = DesUtils.encrypt(text, key);
		// Rules out an encrypt that hands back its input unchanged.
		assertNotEquals(text, token);
		assertEquals(text, DesUtils.decrypt(token, key));
	}

	@Test
	void sysInfoListsThisMachinesHardwareAddresses() throws Exception {
		Set<String> expected = new HashSet<>();
		for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] mac = nic.getHardwareAddress();
			if (!nic.isLoopback() && mac != null) {
				// Each address becomes lower-case hex without separators.
				StringBuilder hex = new StringBuilder();
				for (byte b : mac) {
					hex.append(String.format("%02x", b & 0xff));
				}
				// All-zero addresses are skipped, so expected holds only real ones.
				if (!hex.toString().matches("0*")) {
					expected.add(hex.toString());
				}
			}
		}
		if (expected.isEmpty()) {
			assertEquals(12038, assertThrows(LicenseCommonException.class, DesUtils::getSysInfo).getCode());
			return;
		}
		List<?> info = DesUtils.getSysInfo();
		assertFalse(info.isEmpty());
		for (Object address : info) {
			// Entries may contain dashes or colons and upper case. Stripping those and lowering
			// the case makes them comparable, e.g. 00-1A-2B-3C-4D-5E becomes 001a2b3c4d5e.
			assertTrue(expected.contains(address.toString().replaceAll("[-:]", "").toLowerCase()), address + " " + expected);
		}
	}
}
