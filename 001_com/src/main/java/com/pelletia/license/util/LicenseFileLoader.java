package com.pelletia.license.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import com.pelletia.license.core.LicenseInfo;
import com.pelletia.license.loader.LicenseStreamProvider;

public class LicenseFileLoader implements LicenseStreamProvider {

	public static final String BASE_DIR_PROPERTY = "com.pelletia.inforsuite.base.dir";
	public XmlHandler2 helper;
    private final static com.pelletia.license.common.AppLogger LOGGER = com.pelletia.license.common.AppLogger.getLogger("");
    
	public LicenseFileLoader() {
	}

	  /**
     * Call to open an license file from SERVER
     * @param licencePath The license directory.
     * @param fileName The license file name.
     * @return The InputStream for this file, or
     * null if there is none found.
     */
	@Override
	public InputStream openLicenseStream(String licencePath,
			 String  fileName) throws com.pelletia.license.exception.LicenseException {
		

		 InputStream is = null;
		 try {
			 File file = new File(licencePath+File.separator+fileName);
			if (licencePath != null && file.exists()) {
				is =  new FileInputStream(licencePath+File.separator+fileName);
			} else {
										
					is = LicenseFileLoader.class.getClassLoader().getResourceAsStream(fileName);							
			}
		} catch (Exception e1) {
            LOGGER.error("license path : Can't find license file at SERVER");
        }
        LOGGER.info("FileUtil : Get license path at SERVER");
        return is;
	}

	@Override
	public void validateLicense(LicenseInfo license)throws com.pelletia.license.exception.LicenseException {
		
	}
	

}
