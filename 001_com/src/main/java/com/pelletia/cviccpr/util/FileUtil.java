/*
 * Opens the licence file as a stream. It first tries a regular file named fileName inside the
 * directory given as type, then the same name as a resource of the context class loader, or of
 * this class's loader. Failures become LicenseCommonException with code 12008 when the file can't
 * be opened and 12000 when neither place has it. Writing a licence always fails with code 12031.
 */
package com.pelletia.cviccpr.util;

import com.pelletia.cviccpr.exception.LicenseCommonException;
import com.pelletia.cviccpr.itf.FileUtilsItf;
import com.pelletia.cviccpr.license.License;
import com.pelletia.cviccpr.log.A2Logger;
import com.pelletia.cviccpr.log.ResourceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * 打开授权文件：先在给定目录中找，找不到时读类路径上的同名文件
 */
public class FileUtil implements FileUtilsItf {

	private static final A2Logger log = A2Logger.getLogger("");

	public InputStream LicensePath(String type, String fileName) throws LicenseCommonException {
		if (type != null) {
			// type is used as a parent directory. A null type goes straight to the class path, and
			// a missing or non-regular file falls through to it too.
			File file = new File(type, fileName);
			if (file.isFile()) {
				try {
					log.debug("FileUtil : Get license file at " + file.getAbsolutePath());
					return new FileInputStream(file);
				} catch (FileNotFoundException e) {
					log.error("FileUtil : Can't open license file " + file.getAbsolutePath());
					throw new LicenseCommonException(12008,
							ResourceManager.getLocaleString("ERR_FILE_IO"));
				}
			}
		}
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = FileUtil.class.getClassLoader();
		}
		InputStream in = loader.getResourceAsStream(fileName);
		if (in == null) {
			log.error("FileUtil : Can't find license file " + fileName);
			throw new LicenseCommonException(12000,
					ResourceManager.getLocaleString("LICENSE_FILE_NOT_EXIST"));
		}
		log.debug("FileUtil : Get license file on class path");
		return in;
	}

	/*
	 * 授权文件由签发方生成，本模块只读取，不写授权文件
	 */
	public void creatLicenseFile(License onelicense) throws LicenseCommonException {
		log.error("FileUtil : License files are not written here");
		throw new LicenseCommonException(12031,
				ResourceManager.getLocaleString("LICENSE_FILE_WRITE_EX"));
	}
}
