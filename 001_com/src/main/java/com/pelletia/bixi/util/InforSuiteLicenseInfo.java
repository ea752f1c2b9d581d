/*
 * Reads the current license through the supplied LicenseManagerUtils and publishes its values as
 * as.* system properties when constructed. Getters that read the license fetch it anew on every
 * call, store the result in the matching public field and return it, so a field only reflects its
 * getter's most recent call. The license name is built from the standards, serial and batch
 * getters. The license file path is looked up on disk before falling back to the class path.
 */
package com.pelletia.bixi.util;

import com.pelletia.cviccpr.license.License;
import com.pelletia.cviccpr.license.LicenseManagerUtils;
import com.pelletia.cviccpr.util.EmVerifyUtil;

import java.io.File;

/** 
* @description：服务器许可证信息属性类
*/
public class InforSuiteLicenseInfo {
	
	public String licenseName;
	public boolean licenseType;
	public String licenseExpiration;
	public String licenseSerial;
	public String licenseBatch;
	public String licenseNumber;
	public String licenseUserInfo;
	public String licenseProName;
	
	public String licenseStandards;
	public String licensePath;
	public LicenseManagerUtils licenseManagerUtils;
	
	/**
	 * System.setProperty throws NullPointerException on a null value, so the license must supply
	 * non-null expiration, serial, user info and product name or construction fails. The standards
	 * property is set from a literal equal to what getLicenseStandards returns.
	 */
	public InforSuiteLicenseInfo(LicenseManagerUtils licenseManagerUtils){
		this.licenseManagerUtils = licenseManagerUtils;
		System.setProperty("as.licensePath", getLicensePath());		//不参与最终许可证名称命名环节 
		System.setProperty("as.licenseExpiration", getLicenseExpiration());
		System.setProperty("as.licenseSerial", getLicenseSerial());
		System.setProperty("as.licenseBatch", getLicenseBatch());
		System.setProperty("as.licenseNumber", getLicenseNumber());
		System.setProperty("as.licenseUserInfo", getLicenseUserInfo());
		System.setProperty("as.licenseProName", getLicenseProName());
		System.setProperty("as.licenseStandards", "Embedded");	
		System.setProperty("as.licenseName", getLicenseName());
		System.setProperty("as.licenseType", getLicenseType().toString());
	}
	/* 
	* 作用：获取当前许可证文件路径
	*/  
	public String getLicensePath() {
		// The license.infor file under EmVerifyUtil.finalPath is used when it exists, with
		// backslashes turned into forward slashes; otherwise the class path resource's URL text is
		// used minus its first 10 characters.
		String path = EmVerifyUtil.finalPath;
		File f = new File(path + File.separator + "license.infor");
		String licenseInfoPath = f.getAbsolutePath().replaceAll("\\\\", "/");
		if (f.exists()){
			licensePath = licenseInfoPath;
		}else{
			licensePath = EmVerifyUtil.class.getClassLoader().getResource("license.infor").toString().substring(10);
		}
		return licensePath;
	}
	/* 
	* 作用：获取当前许可证授权期限
	*/ 
	public String getLicenseExpiration() {
		License license = licenseManagerUtils.getLicense();
		licenseExpiration= license.getExpiration();
		return licenseExpiration;
	}
	/* 
	* 作用：获取当前许可证版本名称
	*/ 
	public String getLicenseSerial() {
		License license = licenseManagerUtils.getLicense();
		licenseSerial= license.getSerial();
		return licenseSerial;
	}
	/* 
	* 作用：获取服务批号
	*/ 
	public String getLicenseBatch() {
		License license = licenseManagerUtils.getLicense();
		// A missing batch or number feature defaults to "0", which getLicenseName treats as having
		// no batch.
		licenseBatch= (license.getFeatrueMap().get("batch")==null)?"0":(String)license.getFeatrueMap().get("batch");
		return licenseBatch;
	}
	/* 
	* 作用：获取许可证number属性，缺省为"0"
	*/ 
	public String getLicenseNumber() {
		License license = licenseManagerUtils.getLicense();
		licenseNumber= (license.getFeatrueMap().get("number")==null)?"0":(String)license.getFeatrueMap().get("number");
		return licenseNumber;
	}
	/* 
	* 作用：获取当前许可证用户信息
	*/ 
	public String getLicenseUserInfo() {
		License license = licenseManagerUtils.getLicense();
		licenseUserInfo= license.getUserInfor();
		return licenseUserInfo;
	}
	/* 
	* 作用：获取当前许可证产品信息
	*/ 
	public String getLicenseProName() {
		License license = licenseManagerUtils.getLicense();
		licenseProName= license.getProname();
		return licenseProName;
	}
	/* 
	* 作用：获取当前许可证包含服务器版本支持
	*/ 
	public String getLicenseStandards() {
		licenseStandards="Embedded";
		return licenseStandards;
	}
	/* 
	* 作用：获取当前许可证名字
	* 格式：Server_V10_服务器版本支持_许可证版本名称_服务批号
	*/ 
	public String getLicenseName() {
		// Example: serial S1 with batch "0" gives Server_V10_Embedded_S1, while batch "3" gives
		// Server_V10_Embedded_S1_3.
		licenseName = "Server_V10_"+getLicenseStandards()+"_"+ getLicenseSerial()+ ("0".equals(getLicenseBatch())?"" : ("_"+getLicenseBatch()));
		return licenseName;
	}
	/* 
	* 作用：获取当前许可类型，正式还是试用
	*/ 
	public Boolean getLicenseType() {
		// The boolean is boxed into Boolean so the constructor can call toString on it, giving
		// "true" or "false".
		License license = licenseManagerUtils.getLicense();
		licenseType= license.isFormal();
		return licenseType;
	}

}
