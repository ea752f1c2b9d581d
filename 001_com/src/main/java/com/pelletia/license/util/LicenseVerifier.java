/*
 * Checks the stored license and reports it in the log. It builds a query for the "Server" product
 * at "V10" and sets up the embedded license manager for the given directory. It accepts the
 * license if any of three editions verifies, then logs whether the copy is registered and how many
 * days remain.
 */
package com.pelletia.license.util;

import java.text.ParseException;

import org.springframework.boot.web.embedded.inforsuite.InforsuiteServletWebServerFactory;

/**
 * simple licenses verifier class
 */
public class LicenseVerifier {

	private static com.pelletia.inforsuite.common.logging.InforsuiteLog log = com.pelletia.inforsuite.common.logging.InforsuiteLogFactory.getLog(InforsuiteServletWebServerFactory.class);
	/**
	 * verify if the stored license is valid
	 * @param licensePath directory of the license file, the working directory when empty
	 * @return true valid,false invalid
	 */
	public static boolean verifyLicense(String licensePath) {
		
		// A null or empty path falls back to the process working directory.
		if(licensePath==null||"".equals(licensePath)){
			licensePath = System.getProperty("user.dir");
		}

		boolean isVrify = false;

		com.pelletia.license.core.LicenseQuery iasLicenseQo = new com.pelletia.license.core.LicenseQuery("Server","V10");
		com.pelletia.license.core.LicenseManager iasLicenseManager = null;
		com.pelletia.license.core.EmbeddedLicenseManager embeddediasLicenseManager = null;

		// initialize License Manager
		try {
			embeddediasLicenseManager = com.pelletia.license.core.EmbeddedLicenseManager.getInstance(iasLicenseQo,licensePath);
		} catch (com.pelletia.license.exception.LicenseException e1) {
			// On failure the manager stays null, the whole check below is skipped, and the method
			// returns false.
			e1.printStackTrace();
		}

		try {
			if(embeddediasLicenseManager != null){			
				// Editions are tried in the order Embedded, Standard, Enterprise, and || stops at
				// the first one that verifies.
				if(com.pelletia.license.core.LicenseChecker.verify(iasLicenseQo, "Embedded",licensePath)||
						com.pelletia.license.core.LicenseChecker.verify(iasLicenseQo, "Standard",licensePath)||
						com.pelletia.license.core.LicenseChecker.verify(iasLicenseQo, "Enterprise",licensePath)){
					isVrify = true;
				}
			
				//Judge the type of license,register or unregistered
				String formal = embeddediasLicenseManager.getProperty("formal");
				// Any value other than exactly "true", including a missing one, is logged as an
				// evaluation copy.
				if (!"true".equals(formal)) {
					log.info("This is an unregistered version ,you have "
							+ embeddediasLicenseManager.getRemainingDays()
							+ " days left for evaluation");
				} else {
					// For registered copies, -1 remaining days logs the message without a day
					// count.
					if(-1==embeddediasLicenseManager.getRemainingDays()){
						log.info("This is " + embeddediasLicenseManager.getProperty("licensee") + " version , please enjoy!");
					}
					else{
						log.info("This is " + embeddediasLicenseManager.getProperty("licensee") + " version , you have "
								+ embeddediasLicenseManager.getRemainingDays() + " days left for evaluation");
					}
					
				}						
			}
		} catch (com.pelletia.license.exception.LicenseException e) {
			// isVrify is set before the logging step, so an exception raised after a successful
			// verify still leaves the result true.
			e.printStackTrace();
			log.info("license error !");
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (com.pelletia.license.exception.LicenseCodeException e) {
			e.printStackTrace();
		}

		return isVrify;
	}

}
