/*
 * Writes licence files into a temporary folder and checks how the licence code refuses them.
 * SignatureManagerUtils.verifyByC is run with that folder on the context class loader,
 * LicenseManagerUtils reads features and days left from the same file, and EmVerifyUtil and
 * Inforsuite.start both refuse an engine start when no file is present. Each test rewrites
 * license.infor through write before calling the code under test, so each call sees only the last
 * file written.
 */
package com.pelletia.cviccpr.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pelletia.bixi.LifecycleException;
import com.pelletia.bixi.startup.Inforsuite;
import com.pelletia.cviccpr.util.EmVerifyUtil;

import com.pelletia.license.util.ConfigLoader;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Licence files built here are read and refused; none of them carries a signature that
 * verifies.
 */
class LicenseCheckTest {

	/** Base64 of 15 bytes: not a whole number of DES blocks, so it can never decrypt. */
	private static final String UNDECRYPTABLE = "bm90LWEtc2lnbmF0dXJl";

	/**
	 * JUnit makes a new folder for each test and removes it afterwards. Every licence file, and
	 * the class-path root that verifyByC adds, lives in it.
	 */
	@TempDir
	Path dir;

	/**
	 * Only the expiration and serial change; the expiration is either "never" or an eight-digit
	 * date such as 20000101, and the signature is always the same. Each call overwrites
	 * license.infor, so a later write replaces the earlier file.
	 */
	private void write(String expiration, String serial) throws Exception {
		String xml = "<?xml version=\"1.0\"?>\n<infor-licenses>\n"
				+ "<production name=\"EmbeddedServer\" version=\"V10\"/>\n"
				+ "<license component=\"Server\" version=\"V10\">\n"
				+ "<licensee>Embedded</licensee><cpus>nolimited</cpus><ip>any</ip>\n"
				+ "<expiration>" + expiration + "</expiration><serial>" + serial + "</serial>\n"
				+ "<units>test</units><formal>false</formal><userinfor>tester</userinfor>\n"
				+ "<proname>demo</proname><maxusers>10</maxusers>\n"
				+ "<signature>" + UNDECRYPTABLE + "</signature>\n"
				+ "</license>\n</infor-licenses>\n";
		Files.write(dir.resolve("license.infor"), xml.getBytes(StandardCharsets.UTF_8));
	}

	/** verifyByC reads license.infor from the class path: put the temporary folder on it. */
	private int verifyByC() throws Exception {
		Thread thread = Thread.currentThread();
		ClassLoader old = thread.getContextClassLoader();
		// The new loader's parent is the previous context loader, so every other resource still
		// resolves as before.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { dir.toUri().toURL() }, old)) {
			thread.setContextClassLoader(loader);
			return SignatureManagerUtils.verifyByC("Server", "V10", "Embedded");
		} finally {
			// Runs even when verifyByC throws, so later tests do not see this folder on the class
			// path.
			thread.setContextClassLoader(old);
		}
	}

	@Test
	void eachFailedRuleIsRefusedWithItsOwnCode() throws Exception {
		// The steps run in a fixed order, each file replacing the last. With no file the result is
		// 12008, and the ConfigLoader default serial with a never-expiring date gives 12036. A
		// past date gives 12004, and a valid date and serial get as far as the signature, which
		// fails with 12019.
		assertEquals(12008, verifyByC(), "no licence file");
		write("never", ConfigLoader.getConfigValue("SerialDefault"));
		assertEquals(12036, verifyByC(), "template");
		write("20000101", "S-1");
		assertEquals(12004, verifyByC(), "expired");
		write("never", "S-1");
		assertEquals(12019, verifyByC(), "signature does not decrypt");
	}

	@Test
	void readsFeaturesFormalAndDaysLeft() throws Exception {
		LicenseFileQO qo = new LicenseFileQO("Server", "V10");
		write("never", "S-1");
		LicenseManagerUtils manager = LicenseManagerUtils.getLicenseInstance(qo, dir.toString());
		// Features are read even though the file's signature cannot be decrypted.
		assertEquals("Embedded", manager.getFeature("licensee"));
		assertEquals("false", manager.getFeature("formal"));
		assertEquals("10", manager.getFeature("maxusers"));
		assertEquals("EmbeddedServer", manager.getProduct().getName());
		// daysLeft gives -1 for a licence that never expires and 0 for one whose date has passed.
		assertEquals(-1, manager.daysLeft());
		write("20000101", "S-1");
		// A new instance is requested after the rewrite, so daysLeft is computed from the file
		// with the past date.
		assertEquals(0, LicenseManagerUtils.getLicenseInstance(qo, dir.toString()).daysLeft());
	}

	@Test
	void engineStartIsRefusedWithoutALicenceFile() throws Exception {
		// With no license.infor in the folder, verify returns false. Inforsuite.start then throws
		// LifecycleException and its server stays in state NEW.
		assertFalse(EmVerifyUtil.verify(dir.toString()));
		Inforsuite inforsuite = new Inforsuite();
		inforsuite.setBaseDir(dir.toString());
		assertThrows(LifecycleException.class, () -> inforsuite.start(dir.toString()));
		assertEquals("NEW", inforsuite.getServer().getState().name());
	}
}
