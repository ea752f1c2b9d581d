/*
 * Query object whose License carries only component and version, which loadLicense matches against
 * license elements.
 */
package com.pelletia.cviccpr.license;

/**
 * LicenseFileQO
 */
public class LicenseFileQO
{
	private License license = new License();

    public LicenseFileQO(String name,String version){
    	license.setComponent(name);
    	license.setVersion(version);
    }
    
	public License getLicense()
	{
		return license;
	}

	public void setLicense(License license)
	{
		this.license = license;
	}
	

}
