/*
 * Holds one license entry as plain strings and flags, filled by LicenseManagerUtils.parseLicense
 * from a license XML element and read back by getFeature and daysLeft. Child elements outside the
 * standard set go into featrueMap. compareTo orders entries by the string component+version, which
 * Collections.sort in getLicenseList relies on.
 */
package com.pelletia.cviccpr.license;

import java.io.Serializable;
import java.util.Map;

/**
 * 该类包含一个license信息
 *
 */
public class License implements Serializable, Comparable{
	
	
	

	/**
	 * Fixed serialization id; a serialized License can only be read back by a class declaring the
	 * same value.
	 */
	private static final long serialVersionUID = -7556207801056573068L;


	// basic infor for license
	private String component;
	private String version;
	private String cpus;
	/**
	 * Either the literal "never" or a yyyyMMdd date string, as daysLeft reads it.
	 */
	private String expiration; 
	private String ip;
	private String licensee;
	private String serial;
	private String signature;
	private String units;
	
	
	private String proname;
	private String userinfor;
	/**
	 * Set only from the texts "true" or "false"; parseLicense rejects other values.
	 */
	private boolean formal;
	
	// extended infor
	private Map featrueMap;
	
	// infor for control license
	private String setupDate;
	private String softRandom;
	
	//  flag indicate license
	private boolean licenExist;
	
	public String getComponent() {
		return component;
	}
	public void setComponent(String component) {
		this.component = component;
	}
	public String getCpus() {
		return cpus;
	}
	public void setCpus(String cpus) {
		this.cpus = cpus;
	}
	
	public String getExpiration() {
		return expiration;
	}
	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}
	public Map getFeatrueMap() {
		return featrueMap;
	}
	public void setFeatrueMap(Map featrueMap) {
		this.featrueMap = featrueMap;
	}
	
	public String getLicensee() {
		return licensee;
	}
	public void setLicensee(String licensee) {
		this.licensee = licensee;
	}
	public String getSerial() {
		return serial;
	}
	public void setSerial(String serial) {
		this.serial = serial;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	public String getUnits() {
		return units;
	}
	public void setUnits(String units) {
		this.units = units;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getSetupDate() {
		return setupDate;
	}
	public void setSetupDate(String setupDate) {
		this.setupDate = setupDate;
	}
	public String getSoftRandom() {
		return softRandom;
	}
	public void setSoftRandom(String softRandom) {
		this.softRandom = softRandom;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public void setUserInfor(String userinfor) {
		this.userinfor = userinfor;
	}
	public String getUserInfor() {
		return userinfor;
	}
	public boolean isLicenExist() {
		return licenExist;
	}
	public void setLicenExist(boolean licenExist) {
		this.licenExist = licenExist;
	}
	
	public boolean isFormal() {
		return formal;
	}
	public void setFormal(boolean formal) {
		this.formal = formal;
	}
	
	/**
	 * Casts the argument, so comparing with a non-License throws ClassCastException. Strings are
	 * compared lexicographically, not numerically: ("app","1.10") gives "app1.10", which sorts
	 * before "app1.2" because '1' precedes '2'; pairs with the same concatenation, such as
	 * ("ab","c") and ("a","bc"), compare equal.
	 */
	public int compareTo(Object o) {
		License l=(License)o;
		return (component+version).compareTo(l.getComponent()+l.getVersion());
	}
	public void setProname(String proname) {
		this.proname = proname;
	}
	public String getProname() {
		return proname;
	}
}
