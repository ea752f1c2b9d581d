/*
 * Reads license and production data from the XML file "license.infor", located through FileUtil
 * for a location such as "CLIENT", and answers feature and expiry queries. getLicenseInstance
 * keeps one shared instance and, on every call, reloads its license (matched by the filter's
 * component and version) and then its production (the first production element), so getFeature and
 * daysLeft see the most recent load. Parsing runs loadLicense, getLicenseHandler, parseLicense and
 * getExtendAttri in that order. getLicenseList parses every license element into a fresh sorted
 * list without touching the shared instance.
 */
package com.pelletia.cviccpr.license;

import com.pelletia.cviccpr.exception.LicenseCommonException;
import com.pelletia.cviccpr.exception.XmlHandlerException;
import com.pelletia.cviccpr.itf.FileUtilsItf;
import com.pelletia.cviccpr.itf.LicenseManagerUtilsItf;
import com.pelletia.cviccpr.log.A2Logger;
import com.pelletia.cviccpr.log.ResourceManager;
import com.pelletia.cviccpr.util.FileUtil;
import com.pelletia.cviccpr.util.XmlHandler;
import com.pelletia.cviccpr.util.jdom.Element;
import com.pelletia.license.util.ConfigLoader;
import com.pelletia.license.util.DateUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseManagerUtils implements LicenseManagerUtilsItf {
	
	private static final A2Logger log = A2Logger.getLogger("");
	

	/*
	 * 内部变量，单例模式，获取许可证信息内容
	 */
	private License license;
	/**
	 * Name and version of the first production element, set only after both pass the checks in
	 * loadProduct.
	 */
	private Production product;
	
	/*
	 * setter 为私有方法，仅在该类内部使用
	 */
	public License getLicense() {
		return license;
	}
	private void setLicense(License license) {
		this.license = license;
	}
	public Production getProduct() {
		return product;
	}
	private void setProduct(Production product) {
		this.product = product;
	}
	
	
	/**
	 * Created lazily on the first getLicenseInstance call and never replaced afterwards; each
	 * later call only overwrites its license and product.
	 */
	private static LicenseManagerUtils m_instance=null;
	
	/*
	 * 保证线程安全地去创建单例的LicenseManagerUtils对象
	 */
	public static synchronized LicenseManagerUtils getLicenseInstance(LicenseFileQO filter,String location) throws LicenseCommonException{
		if(m_instance==null){
			 m_instance = new LicenseManagerUtils();
		}
		// License is loaded before product: if loadLicense throws, the instance is unchanged, but
		// if loadProduct then throws, the new license stays paired with the previous product.
		m_instance.setLicense(loadLicense(filter,location));
		m_instance.setProduct(loadProduct(location));
		return  m_instance;
	}
	
	public static synchronized LicenseManagerUtils getLicenseInstance(LicenseFileQO filter) throws LicenseCommonException{
		// "CLIENT" is the default location passed on to FileUtil.LicensePath.
		return getLicenseInstance(filter,"CLIENT");
	}
	
	public String getFeature(String keyName) {
		
		log.debug("LicenseManager : Get feature");
		// A null or blank key returns null before the license is read; otherwise license must have
		// been set by getLicenseInstance, or it is null.
		if(keyName==null||"".equals(keyName.trim())){
			return null;
		}else{
			// Standard keys map to License fields; "signature" is not among them and
			// getExtendAttri leaves it out of the map, so getFeature("signature") returns null.
			if("cpus".equals(keyName)){
				return license.getCpus();
			}else if("ip".equals(keyName)){
				return license.getIp();
			}else if("licensee".equals(keyName)){
				return license.getLicensee();
		    }else if("units".equals(keyName)){
				return license.getUnits();
			}else if("expiration".equals(keyName)){
				return license.getExpiration();
			}else if("serial".equals(keyName)){
				return license.getSerial();
			}else if("formal".equals(keyName)){
				return license.isFormal()+"";
			}else if("userinfor".equals(keyName)){
				return license.getUserInfor();
			}else if("proname".equals(keyName)){
				return license.getProname();
			}else{
				// Any other key is looked up in the extension map, e.g. a child
				// <maxUsers>10</maxUsers> gives getFeature("maxUsers") = "10"; unknown keys give
				// null.
				if(license.getFeatrueMap()!=null&&license.getFeatrueMap().size()>0){
					return (String)license.getFeatrueMap().get(keyName);
				}else{
					return  null;
				}
			}
		}
	}
	
	public static List getLicenseList() throws LicenseCommonException{
		return getLicenseList("CLIENT");
	}
	public static List getLicenseList(String location) throws LicenseCommonException {
		log.debug("LicenseManagerUtils : Get license list");
		
		List licenseList=new ArrayList();
		
		FileUtilsItf licenseFile=new FileUtil();
		XmlHandler xmlHandler=null;

		try {
			// A LicenseCommonException from LicensePath propagates unchanged, since only
			// XmlHandlerException is caught and turned into 12008.
			xmlHandler=new XmlHandler(licenseFile.LicensePath(location,"license.infor"));
		
			if(xmlHandler==null){
	    		return null;
	    	}
			Element rootElement=xmlHandler.findRootElement();
			List children=rootElement.getChildren();
			if(children==null||children.size()<0){
				 return null;
			}
			for (int i = 0; i < children.size(); i++)
			{
				Element licenseelement = (Element) children.get(i);
				// Only children named "license" are parsed, in document order; a license lacking
				// proname or userinfor makes parseLicense throw and aborts the whole list.
				if (licenseelement.getName().equals("license"))
				{
					licenseList.add(parseLicense(licenseelement));
				} 
			}
		} catch (XmlHandlerException e) {
			log.error("LicenseManagerUtils : Exception while getting license list");
			throw new LicenseCommonException(	
					12008,
					ResourceManager.getLocaleString(
							"ERR_FILE_IO"));
		}
		// Sorted by License.compareTo, i.e. by component+version as plain strings.
		Collections.sort(licenseList);
		
		return licenseList;
	}
	
	public int daysLeft() throws LicenseCommonException{
		log.debug("LicenseManagerUtils : Get days left");
		int days=0;
		
		String exDate=license.getExpiration();
		// Only the exact string "never" means no expiry and yields -1.
		if("never".equals(exDate)){
			return -1;
		}else{
			Calendar now=Calendar.getInstance();
			Calendar expriatDate=Calendar.getInstance();
			
			try {
				// The expiration text is parsed with the pattern yyyyMMdd; a ParseException from
				// DateUtils is reported as error 12020.
				expriatDate=DateUtils.parseCalendar(exDate, "yyyyMMdd");
				// 计算两天直接的日期之差，并以天为单位返回
				days=DateUtils.daysBetween(now,expriatDate);
				// Zero or negative differences clamp to 0, so 0 means expired and a positive
				// result is the day count DateUtils.daysBetween computes from now to the expiry.
				if(days<=0){
					return 0;
				}
			} catch (ParseException e) {
				log.error("LicenseManager : An error has been reached while parsing date to get days left.");
				throw new LicenseCommonException(
						12020,
						ResourceManager.getLocaleString(
								"ERR_DATE_FORMATE"));
			}
		}
		return days;
	}
	
	private static License loadLicense(LicenseFileQO filter,String location) throws LicenseCommonException {
		log.debug("LicenseManagerUtils : Loading license......");
		
		License license=new License();
		
		// getLicenseHandler swallows file errors and returns null, which is turned into error
		// 12008 here.
		XmlHandler xmlHandler=getLicenseHandler(location);
		if(xmlHandler==null){
			throw new LicenseCommonException(12008,ResourceManager.getLocaleString("ERR_FILE_IO"));
		}
		Element ele=null;
		try {
			// Looks for a license element whose component and version attributes equal the
			// filter's values.
			ele = xmlHandler.findElement("license",
					            	"component", 
					            	filter.getLicense().getComponent(),
					            	"version",
					            	filter.getLicense().getVersion());
		} catch (XmlHandlerException e) {
			log.error("LicenseManagerUtils : Exception while finding matched license!");
			throw new LicenseCommonException(	
					12012,
					ResourceManager.getLocaleString(
							"QUERY_LICENSE_FROM_LICENSE_FILE_EX"));
		}
		
		// A match lacking a proname or userinfor child is rejected with 12042 before parsing; no
		// match at all gives 12012.
		if(ele!=null){
			//判断获取的licenseinfo是否正确
			if(ele.getChild("proname") != null && ele.getChild("userinfor") != null){
				license=parseLicense(ele);
				log.debug("LicenseManagerUtils : Get matched license");
				return license;
			}else{
				log.error("LicenseManagerUtils : Proname or userinfor is not exist");
				throw new LicenseCommonException(
						12042,
						ResourceManager.getLocaleString(
								"USERINFOR_PRONAME_NOT_EXIST"));
			}
		}else{
			log.error("LicenseManagerUtils : Can't find matched license");
			throw new LicenseCommonException(	
					12012,
					ResourceManager.getLocaleString(
							"QUERY_LICENSE_FROM_LICENSE_FILE_EX"));
		}
	}
	
	private static Production loadProduct(String location) throws LicenseCommonException{
		log.debug("LicenseManagerUtils : Loading production......");
		
		Production product=new Production();
		
		// In getLicenseInstance this runs only after loadLicense has opened the same file, which
		// is reopened here, so the handler is expected to be non-null.
		XmlHandler xmlHandler=getLicenseHandler(location);
		Element ele=null;
		try {
			// Only the first production element (index 0) is read; further ones are ignored.
			ele = xmlHandler.findElementByIndex("production",
					            	0);
		} catch (XmlHandlerException e) {
			log.error("LicenseManagerUtils : Exception while finding matched production");
			throw new LicenseCommonException(
					12014,
					ResourceManager.getLocaleString(
							"QUERY_PRODUCT"));
		}
		if(ele!=null){
			String productionName=ele.getAttributeValue("name");
			// The name must be non-empty and occur in the "productions" config value; indexOf is a
			// substring test, so a name "A" also passes when the value is "AB".
			if(productionName!=null&&!productionName.equals("")&&(ConfigLoader.getConfigValue("productions").indexOf(productionName)>=0)){
				product.setName(productionName);
				log.debug("LicenseManagerUtils : Set production name");
				String productionVersion=ele.getAttributeValue("version");
				// The version must be non-empty too; every failure in this method is reported with
				// the same code 12014.
				if(productionVersion!=null&&!productionVersion.equals("")){
					product.setVersion(ele.getAttributeValue("version"));
					log.debug("LicenseManagerUtils : Set production version");
				}else{
					log.error("LicenseManagerUtils : Wrong production version!");
					throw new LicenseCommonException(
							12014,
							ResourceManager.getLocaleString(
									"QUERY_PRODUCT"));
				}
			}else{
				log.error("LicenseManagerUtils : Wrong production name!");
				throw new LicenseCommonException(
						12014,
						ResourceManager.getLocaleString(
								"QUERY_PRODUCT"));
			}
			return product;
		}else{
			log.error("LicenseManagerUtils : Can't find product infor");
			throw new LicenseCommonException(	
					12014,
					ResourceManager.getLocaleString(
							"QUERY_PRODUCT"));
		}
	}
	
	/**
	 * Opens license.infor for the location; any exception is printed, logged and turned into a
	 * null return, leaving the handling to the caller.
	 */
	private static XmlHandler getLicenseHandler(String location){
		FileUtilsItf licenseFile=new FileUtil();
		XmlHandler xmlHandler=null;
		try {
			xmlHandler = new XmlHandler(licenseFile.LicensePath(location,"license.infor"));
			log.debug("LicenseManagerUtils : Get license file path");
		} catch (Exception e) {
			e.printStackTrace();
			log.error("LicenseManagerUtils : Get license file path....failed!");
		}
		return xmlHandler;
	}
	
	/*
	 * 功能：获取license 中的拓展属性
	 * 输入参数：element 包含整个license所有元素的指定element
	 * 输出参数：map<String,String> 是指license拓展属性的hashmap
	 */
	private static  Map getExtendAttri(Element element) throws LicenseCommonException {
		List listElem =new ArrayList();
		listElem=element.getChildren();
		Element elem = null;
		Map map=new HashMap();
		for (int i = 0; i < listElem.size(); i++) {
			// Children with one of the ten standard names are skipped, and any other child goes
			// into the map under its element name with trimmed text, e.g. <region> west </region>
			// maps "region" to "west".
			elem = (Element) listElem.get(i);
			//获取未知的元素值
			if(elem.getName().equals("cpus")||elem.getName().equals("expiration")||elem.getName().equals("ip")
				||elem.getName().equals("licensee")||elem.getName().equals("serial")||elem.getName().equals("signature")
				 ||elem.getName().equals("units")||elem.getName().equals("formal")||elem.getName().equals("userinfor")||elem.getName().equals("proname")||elem.getText()==null){
				//判断获取到的元素value是否为空，若是则抛出异常
				if(elem.getText()==null){
					// A child whose text is null, standard or not, fails the whole parse with
					// 12003.
					log.error("LicenseManager : Extends attribute value is null");
					throw new LicenseCommonException(
							12003,
							ResourceManager.getLocaleString(
									"EXP_EXTENDS"));
				}else {
					continue;
				}
			}else{
				// Duplicate element names keep the last child's text, as HashMap.put replaces the
				// earlier value.
				map.put(elem.getName(),elem.getText().trim());
				}
			}
		return map;
	}
	
	/*
	 * 功能：自动解析许可证文件中的各个元素，将相应的值填入对应的变量中
	 * 输入参数：主支许可证项的XML元素Element
	 * 输出参数：License变量
	 */
	private static License parseLicense(Element ele)throws LicenseCommonException {
		

		License license=new License();
		// Every License built here is marked as existing.
		license.setLicenExist(true);
		
		//判断获取的licenseinfo是否正确
		if(ele.getChild("proname") != null && ele.getChild("userinfor") != null){
			// Component and version come from attributes and the other fields from child elements,
			// all trimmed; each listed child is dereferenced directly, so it has to be present.
			license.setComponent(ele.getAttributeValue("component").trim());
			license.setVersion(ele.getAttributeValue("version").trim());

			license.setCpus(ele.getChild("cpus").getText().trim());
			license.setExpiration(ele.getChild("expiration").getText().trim());
			license.setIp(ele.getChild("ip").getText().trim());
			license.setLicensee(ele.getChild("licensee").getText().trim());
			license.setSerial(ele.getChild("serial").getText().trim());
			license.setSignature(ele.getChild("signature").getText().trim());
			license.setUnits(ele.getChild("units").getText().trim());
			license.setUserInfor(ele.getChild("userinfor").getText().trim());
			license.setProname(ele.getChild("proname").getText().trim());
			// formal must read exactly "true" or "false" after trimming; anything else, e.g.
			// "TRUE" or "yes", fails with 12022.
			if(ele.getChild("formal").getText().trim().equals("true")){
				license.setFormal(true);
			}else if(ele.getChild("formal").getText().trim().equals("false")){
				license.setFormal(false);
			}else{
				log.error("LicenseManager : Wrong formal attribute!");
				throw new LicenseCommonException(12022,
						ResourceManager.getLocaleString("ERR_FORMAL"));
			}
			log.debug("LicenseManager : Get element value to set license value");
			//获取拓展属性集合的值，自动加到设置到license的hashMap中
			Map map = new HashMap();
			// Extension children go into featrueMap, which getFeature reads for non-standard keys.
			map = getExtendAttri(ele);
			if(map!=null){
				license.setFeatrueMap(map);
				log.debug("LicenseManager : Put extends attris into license");
			}
			return license;
		}else{
			log.error("LicenseManagerUtils : Proname or userinfor is not exist");
			throw new LicenseCommonException(
					12042,
					ResourceManager.getLocaleString(
							"USERINFOR_PRONAME_NOT_EXIST"));
		}
	}

}
