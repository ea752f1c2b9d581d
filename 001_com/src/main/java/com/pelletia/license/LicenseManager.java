/*
 * Reads license and product records from an XML license file and keeps them on one shared
 * LicenseManager. load opens the file through openLicenseFile and has loadLicense pick the license
 * element whose component and version match the query. loadProduct then checks the first
 * production element, and load stores both results on the shared instance. getFeature and
 * getDaysLeft read that stored license, so a successful load must come first. parseLicense turns
 * one license element into a LicenseInfo and is used both by load and by readLicenseList, which
 * parses every license element in the file.
 */
package com.pelletia.license;

import com.pelletia.license.exception.LicenseException;
import com.pelletia.license.exception.XmlException;
import com.pelletia.license.provider.LicenseProvider;
import com.pelletia.license.provider.LicenseStreamProvider;
import com.pelletia.license.support.AppLogger;
import com.pelletia.license.support.MessageBundle;
import com.pelletia.license.util.ConfigLoader;
import com.pelletia.license.util.DateUtils;
import com.pelletia.license.util.XmlHandler2;
import com.pelletia.license.util.xml.XmlElement;
import com.pelletia.cviccpr.util.FileUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides methods for loading license.
 *
 */
public class LicenseManager implements LicenseProvider {

	private static final AppLogger log = AppLogger.getLogger("");

	//class for cache
	private static LicenseManager instance;

    /**
     * Null until a load succeeds; getFeature and getDaysLeft dereference it directly, so load must
     * have run first.
     */
    private LicenseInfo license;

    private ProductInfo product;

    public LicenseInfo getLicense() {
        return license;
    }

    private void setLicense(LicenseInfo license) {
        this.license = license;
    }

	public ProductInfo getProduct() {
		return product;
	}

	private void setProduct(ProductInfo product) {
        this.product = product;
	}

    /**
     * Loads the license file and returns the LicenseManager
     * @param filter
     * @param fileName
     * @return LicenseManager
     * @throws LicenseException
     */
    public static synchronized LicenseManager load(LicenseQuery filter, String fileName)
        throws LicenseException {
        // Created lazily under the class lock because the method is synchronized, so concurrent
        // first calls end up sharing one instance.
        if (instance == null) {
            instance = new LicenseManager();
        }
        // The license is loaded before the product. If loadLicense throws, the instance keeps its
        // previous license and product. If loadProduct throws, the new license is already stored
        // next to the old product.
        instance.setLicense(loadLicense(filter, fileName));
        instance.setProduct(loadProduct(fileName));
        return instance;
    }
    
    /**
     * Loads the license file for Client and returns the LicenseManager
     * @param filter
     * @return LicenseManager
     * @throws LicenseException
     */
    public static synchronized LicenseManager loadClient(LicenseQuery filter)
            throws LicenseException {
    	// The fixed name CLIENT is handed on as the file name that openLicenseFile resolves.
    	return load(filter, "CLIENT");
    }
    
	@Override
	public String getFeature(String keyName) {
		log.info("LicenseManager : Get feature");
		// A null or blank key yields null before the license is touched.
		if (keyName == null || "".equals(keyName.trim()))
			return null;
		// Built-in keys go to dedicated LicenseInfo getters, and formal is rendered as the string
		// true or false.
		if ("cpus".equals(keyName)) {
			return this.license.getCpus();
		} else if ("ip".equals(keyName)) {
			return this.license.getIp();
		} else if ("licensee".equals(keyName)) {
			return this.license.getLicensee();
		} else if ("units".equals(keyName)) {
			return this.license.getUnits();
		} else if ("expiration".equals(keyName)) {
			return this.license.getExpiration();
		} else if ("serial".equals(keyName)) {
			return this.license.getSerial();
		} else if ("formal".equals(keyName)) {
			return this.license.isFormal()?"true":"false";
		} else if (this.license.getFeatrueMap() != null && 
				this.license.getFeatrueMap().size() > 0) {
			// Any other key is looked up in the extension map built by extractFeatures. For
			// example, a child element seats with text 5 is returned for getFeature("seats") as
			// "5". Built-in names never reach the map because extractFeatures skips them.
			return (String) this.license.getFeatrueMap().get(keyName);
		}
		// Reached when the extension map is null or empty.
		return null;
	}
	
	public static List getLicenseList() throws LicenseException {

		return readLicenseList("CLIENT");
	}

	/**
	 * Parses every direct child named license under the root, whatever its component or version,
	 * and returns them in the ordering that LicenseInfo defines for Collections.sort. Only an
	 * XmlException is turned into code 12008; a LicenseException from parseLicense propagates
	 * unchanged.
	 */
	public static List readLicenseList(String fileName)throws LicenseException{

		log.info("LicenseManagerUtils : Get license list");
		java.util.List licenseList = new ArrayList();
		FileUtil util = new FileUtil();
		XmlHandler2 xmlHandler = null;
		try {
			xmlHandler = new XmlHandler2(((LicenseStreamProvider) util).getStream(fileName,
					"license.infor"));
			if (xmlHandler == null)
				return null;

			XmlElement rootElement = xmlHandler.getRootElement();

			// get the license element
			java.util.List children = rootElement.getChildren();
			if (children == null || children.size() < 0)
				return null;

			for(int i = 0; i < children.size(); i++)
			{
				XmlElement licenseelement = (XmlElement)children.get(i);
				// Children with other names, such as production, are skipped.
				if (licenseelement.getName().equals("license"))
				{
					licenseList.add(parseLicense(licenseelement));
				}
			}
		} catch (XmlException e1) {
			log.error("LicenseManagerUtils : Exception while getting license list");
			throw new LicenseException(
					12008,
					MessageBundle.getMessage("ERR_FILE_IO"));
		}
		java.util.Collections.sort(licenseList);
		return licenseList;
	}
	
	/**
	 * Returns -1 for the literal expiration value never. Otherwise it returns
	 * DateUtils.daysBetween from now to the yyyyMMdd expiration, with anything not positive
	 * clamped to 0. For example, if daysBetween gives -3 for an expired date, the caller gets 0.
	 */
	@Override
	public int getDaysLeft() throws LicenseException {

		log.info("LicenseManagerUtils : Get days left");
		int daysleft = 0;
		String exDate = license.getExpiration();
		if ("never".equals(exDate))
			return -1;
		
		Calendar now = Calendar.getInstance();
		Calendar expriatDate = Calendar.getInstance();
		try 
		{
			// An expiration that is not never and does not parse as yyyyMMdd raises 12020.
			expriatDate = DateUtils.parseCalendar(exDate,"yyyyMMdd");
			daysleft = DateUtils.daysBetween(now, expriatDate);
		}
		catch (ParseException e1)
		{
			log.error("LicenseManager : An error has been reached while parsing date to get days left.");
			throw new LicenseException(
					12020,
					MessageBundle.getMessage("ERR_DATE_FORMATE"));
		}
		if(daysleft > 0) {
			return daysleft;
		} else {
			return 0;
		}

	}

	/**
	 * Selects the license element whose component and version attributes equal those of
	 * filter.getLicense(), which therefore must be non-null. A failed search and a missing match
	 * both raise 12012.
	 */
	private static LicenseInfo loadLicense(LicenseQuery filter, String fileName) throws LicenseException {

		log.info("LicenseManagerUtils : Loading license......");
		LicenseInfo license = new LicenseInfo();
		XmlHandler2 xmlHandler = openLicenseFile(fileName);
		XmlElement ele = null;
		try {
			ele = xmlHandler.findElementByAttributes("license",
					"component", filter.getLicense().getComponent(),
					"version", filter.getLicense().getVersion());
		} catch (XmlException e1) {
			log.error("LicenseManagerUtils : Exception while finding matched license!");
			throw new LicenseException(
					12012,
					MessageBundle
							.getMessage("QUERY_LICENSE_FROM_LICENSE_FILE_EX"));
		}
		if (ele != null) {
			
			license = parseLicense(ele);
			log.info("LicenseManagerUtils : Get matched license");
		} else {
			log.error("LicenseManagerUtils : Can't find matched license");
			throw new LicenseException(
					12012,
					MessageBundle
							.getMessage("QUERY_LICENSE_FROM_LICENSE_FILE_EX"));
		}
		return license;
	}

	/**
	 * Takes the first production element and requires a non-empty name found in the productions
	 * config value, plus a non-empty version. Every failure raises 12014.
	 */
	private static ProductInfo loadProduct(String fileName) throws LicenseException {

		log.info("LicenseManagerUtils : Loading production......");
		ProductInfo product = new ProductInfo();
		XmlHandler2 xmlHandler = openLicenseFile(fileName);
		XmlElement ele = null;
		try {
			ele = xmlHandler.getElementAt("production", 0);
		} catch (XmlException e1) {
			log.error("LicenseManagerUtils : Exception while finding matched production");
			throw new LicenseException(12014,
					MessageBundle.getMessage("QUERY_PRODUCT"));
		}
		if (ele != null) {
			String proname = ele.getAttributeValue("name");
			if (proname == null || proname.equals(""))
			{
				log.error("LicenseManagerUtils : Wrong production name!");
				throw new LicenseException(12014,
						MessageBundle.getMessage("QUERY_PRODUCT"));
			}
			String pronames = ConfigLoader.getConfigValue("productions");
			// Membership is a substring test on the raw configured text. For example, with
			// productions set to alpha,beta, both beta and bet pass.
			if (pronames.indexOf(proname)<0)
			{
				log.error("LicenseManagerUtils : Wrong production name!");
				throw new LicenseException(12014,
						MessageBundle.getMessage("QUERY_PRODUCT"));
			}
			product.setName(proname);
			log.info("LicenseManagerUtils : Set production name");

			String proversion = ele.getAttributeValue("version");
			if (proversion == null || proversion.equals(""))
			{
				log.error("LicenseManagerUtils : Wrong production version!");
				throw new LicenseException(12014,
						MessageBundle.getMessage("QUERY_PRODUCT"));
			}
			product.setVersion(ele.getAttributeValue("version"));
			log.info("LicenseManagerUtils : Set production version");
		} else {
			log.error("LicenseManagerUtils : Can't find product infor");
			throw new LicenseException(12014,
					MessageBundle.getMessage("QUERY_PRODUCT"));
		}

		return product;
	}

	/**
	 * Opens the license.infor entry for fileName through FileUtil viewed as a
	 * LicenseStreamProvider and wraps it in an XmlHandler2. Any exception is logged and swallowed,
	 * so the caller then receives null. A single load opens the file twice, once for the license
	 * and once for the product.
	 */
	private static XmlHandler2 openLicenseFile(String fileName) {

		FileUtil util = new FileUtil();
		XmlHandler2 xmlHandler = null;
		try {
			xmlHandler = new XmlHandler2(((LicenseStreamProvider) util).getStream(fileName,
					"license.infor"));
			log.info("LicenseManagerUtils : Get license file path");
		} catch (Exception e) {
			log.error("LicenseManagerUtils : Get license file path....failed!");
		}
		return xmlHandler;
	}
	
	// collects the extended attributes; any child without text is rejected
	private static Map extractFeatures(XmlElement element) throws LicenseException {
		java.util.List listElem = new ArrayList(); 
		listElem = element.getChildren();
		XmlElement elem = null;
		Map map = new HashMap();
		// Each non-built-in child with text is stored under its element name, so a later duplicate
		// name replaces the earlier one. userinfor and proname are not in the skip list, so they
		// also appear in the map. A built-in child with null text is rejected too, because the
		// null check comes after the name test fails.
		for (int i = 0; i < listElem.size(); i++)
		{
			elem = (XmlElement) listElem.get(i);
			if (!elem.getName().equals("cpus") 
					&& !elem.getName().equals("expiration")
					&& !elem.getName().equals("ip")
					&& !elem.getName().equals("licensee") 
					&& !elem.getName().equals("serial")
					&& !elem.getName().equals("signature") 
					&& !elem.getName().equals("units")
					&& !elem.getName().equals("formal")
					&& elem.getText() != null)
			{
				map.put(elem.getName(), elem.getText().trim());
			} else if (elem.getText() == null)
			{
				log.error("LicenseManager : Extends attribute value is null");
				throw new LicenseException(
						12003,
						MessageBundle.getMessage("EXP_EXTENDS"));
			}
		}
		return map;
	}

	/**
	 * Expects component and version attributes and the child elements cpus, expiration, ip,
	 * licensee, serial, signature, units, userinfor, proname and formal, with every value trimmed.
	 * It marks the result as an existing license.
	 */
	private static LicenseInfo parseLicense(XmlElement ele) throws LicenseException {

		LicenseInfo license = new LicenseInfo();
		
		license.setLicenExist(true);
		
		license.setComponent(ele.getAttributeValue("component").trim());

		license.setVersion(ele.getAttributeValue("version").trim());

		license.setCpus((ele.getChild("cpus").getText()).trim());

		license.setExpiration((ele.getChild("expiration").getText()).trim());

		license.setIp((ele.getChild("ip").getText()).trim());

		license.setLicensee((ele.getChild("licensee").getText()).trim());

		license.setSerial((ele.getChild("serial").getText()).trim());

		license.setSignature((ele.getChild("signature").getText()).trim());

		license.setUnits((ele.getChild("units").getText()).trim());

		String userinfor = ele.getChild("userinfor").getText();

		license.setUserInfor(userinfor.trim());

		String proName = ele.getChild("proname").getText();
		
		license.setProname(proName.trim());
		
		// formal is required
		if (ele.getChild("formal").getText().trim().equals("true"))
		{
			license.setFormal(true);
		} else if (ele.getChild("formal").getText().trim().equals("false"))
		{
			license.setFormal(false);
		} else
		{
			// Reached for any trimmed text other than exactly true or false, such as TRUE or 1,
			// which raises 12022. This check runs before extractFeatures, so a bad formal is
			// reported ahead of an empty extension child.
			log.error("LicenseManager : Wrong formal attribute!");
			throw new LicenseException(
					12022,
					MessageBundle.getMessage("ERR_FORMAL"));
		}
		log.info("LicenseManager : Get element value to set license value");
		
		Map map = new HashMap();
		// extractFeatures returns a new map every time, so the feature map is always set, possibly
		// empty.
		map = extractFeatures(ele);
		if (map != null) {
			license.setFeatrueMap(map);
			log.info("LicenseManager : Put extends attris into license");
		}
		return license;
	}
}
