/*
 * Resolves a license file by location and file name to an InputStream, and writes a License out as
 * a file.
 */
package com.pelletia.cviccpr.itf;

import com.pelletia.cviccpr.exception.LicenseCommonException;
import com.pelletia.cviccpr.license.License;

import java.io.InputStream;

public interface FileUtilsItf {
	public InputStream LicensePath(String type, String fileName) throws LicenseCommonException ;
	
	public  void creatLicenseFile(License onelicense) throws LicenseCommonException ;
   
}
