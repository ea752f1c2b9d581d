/*
 * Reads license records and product details from a license.infor XML file, found through
 * EmFileUtil, and exposes the matched license through one shared instance. getLicenseInstance
 * creates that instance once. On each call it loads the license element whose component and
 * version match the filter, plus the first production element, and replaces the stored license and
 * product. Both loads open the file through getLicenseHandler, which returns null instead of
 * throwing when the file cannot be opened. buildLicense turns an element into a License and puts
 * any non-core children into a feature map. getFeature and daysLeft read whatever the latest
 * getLicenseInstance call stored, so that call must come first.
 */
package com.pelletia.cviccpr.license;

import com.pelletia.cviccpr.exception.LicenseCommonException;
import com.pelletia.cviccpr.exception.XmlHandlerException;
import com.pelletia.cviccpr.itf.FileUtilsItf;
import com.pelletia.cviccpr.itf.LicenseManagerUtilsItf;
import com.pelletia.cviccpr.log.A2Logger;
import com.pelletia.cviccpr.log.ResourceManager;
import com.pelletia.cviccpr.util.ClassReader;
import com.pelletia.cviccpr.util.DateUtil;
import com.pelletia.cviccpr.util.EmFileUtil;
import com.pelletia.cviccpr.util.XmlHandler;
import com.pelletia.cviccpr.util.jdom.Element;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements LicenseManagerUtilsItf. Every caller shares the same license state through the static
 * instance below.
 */
public class EmLicenseManagerUtils implements LicenseManagerUtilsItf {
    private static final A2Logger log = A2Logger.getLogger("");

    /**
     * Created lazily inside the synchronized getLicenseInstance. A call with a different filter
     * replaces the license and product that earlier callers see through this same object.
     */
    private static EmLicenseManagerUtils m_instance;

    /**
     * Set only by getLicenseInstance. It stays null until the first successful call.
     */
    private License license;

    /**
     * Set from the first production element of the same file that the license came from.
     */
    private Production product;

    public License getLicense()
    {
        return license;
    }

    private void setLicense(License license)
    {
        this.license = license;
    }

    public Production getProduct()
    {
        return product;
    }

    private void setProduct(Production product)
    {
        this.product = product;
    }

    /**
     * get an instance of EmLicenseManagerUtils.
     * 
     * @return EmLicenseManagerUtils
     * @throws LicenseCommonException
     */
    public synchronized static EmLicenseManagerUtils getLicenseInstance(
            LicenseFileQO filter, String licensePath)
        throws LicenseCommonException
    {

        // Both getLicenseInstance overloads are synchronized on the class, so only one instance is
        // ever created.
        if (m_instance == null)
        {
            m_instance = new EmLicenseManagerUtils();
        }

        // loadLicense returns null only when the file cannot be opened. A readable file with no
        // matching element throws 12012 instead. A null here therefore means an unreadable file,
        // and the caller gets null rather than the instance.
        if (loadLicense(filter, licensePath) == null)
        {
            return null;
        }
        // The matching license is parsed again from the file, stored, and followed by the product
        // from the same location.
        m_instance.setLicense(loadLicense(filter, licensePath));
        m_instance.setProduct(loadProduct(licensePath));
        return m_instance;
    }

    /**
     * get an instance of EmLicenseManagerUtils.
     * 
     * @return EmLicenseManagerUtils
     * @throws LicenseCommonException
     */
    public synchronized static EmLicenseManagerUtils getLicenseInstance(
            LicenseFileQO filter)
        throws LicenseCommonException
    {

        // CLIENT is the default location handed to EmFileUtil.LicensePath.
        return getLicenseInstance(filter, "CLIENT");
    }

    /**
     * get feature
     * 
     * @param keyName
     *            Attetribute name
     * @return Attetribute value
     */
    @Override
    public String getFeature(String keyName)
    {

        log.debug("LicenseManager : Get feature");

        // A null or blank key yields null before any lookup on the stored license.
        if (keyName == null || "".equals(keyName.trim()))
        {
            return null;
        }
        // Seven fixed keys map straight to License getters. The formal flag is turned into the
        // text "true" or "false" by string concatenation.
        if ("cpus".equals(keyName))
        {
            return license.getCpus();
        }
        else if ("ip".equals(keyName))
        {
            return license.getIp();
        }
        else if ("licensee".equals(keyName))
        {
            return license.getLicensee();
        }
        else if ("units".equals(keyName))
        {
            return license.getUnits();
        }
        else if ("expiration".equals(keyName))
        {
            return license.getExpiration();
        }
        else if ("serial".equals(keyName))
        {
            return license.getSerial();
        }
        else if ("formal".equals(keyName))
        {
            return license.isFormal() + "";
        }
        else
        {
            // Any other key is looked up in the feature map that buildLicense fills from extra
            // child elements. For example, a child element region with text north makes
            // getFeature("region") return "north". An unknown key or an empty map gives null.
            if (license.getFeatrueMap() != null && license.getFeatrueMap().size() > 0)
            {
                return (String) license.getFeatrueMap().get(keyName);
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * 功能描述: <br>
     * 获取客户端License列表
     * 
     * @return
     * @throws LicenseCommonException
     */
    public static List getLicenseList()
        throws LicenseCommonException
    {
        return getLicenseList("CLIENT");
    }

    /**
     * 功能描述: <br>
     * 获取License列表
     * 
     * @return
     * @throws LicenseCommonException
     */
    public static List getLicenseList(String location)
        throws LicenseCommonException
    {

        log.debug("LicenseManagerUtils : Get license list");

        // Works on its own fresh copy of the file and does not touch the shared instance or its
        // stored license.
        List licenseList = new ArrayList();
        FileUtilsItf licenseFile = new EmFileUtil();
        XmlHandler xmlHandler = null;
        try
        {
            xmlHandler = new XmlHandler(licenseFile.LicensePath(location, "license.infor"));
            if (xmlHandler == null)
                return null;
            Element rootElement = xmlHandler.findRootElement();
            List children = rootElement.getChildren();
            if (children == null || children.size() < 0)
                return null;
            Element licenseelement = null;
            for (int i = 0; i < children.size(); i++)
            {
                licenseelement = (Element) children.get(i);
                // Only direct root children named license are built. Other element names are
                // skipped.
                if (licenseelement.getName().equals("license"))
                {
                    licenseList.add(buildLicense(licenseelement));
                }
            }
        }
        catch (XmlHandlerException e)
        {
            log.error("LicenseManagerUtils : Exception while getting license list");
            throw new LicenseCommonException(12008,
                ResourceManager.getLocaleString("ERR_FILE_IO"));
        }
        // Sorted by the natural ordering of License, so the order returned does not have to match
        // document order.
        Collections.sort(licenseList);
        return licenseList;
    }

    /**
     * 功能描述: <br>
     * 可使用天数
     * 
     * @return
     * @throws LicenseCommonException
     */
    @Override
    public int daysLeft()
        throws LicenseCommonException
    {

        log.debug("LicenseManagerUtils : Get days left");

        String exDate = license.getExpiration();
        // The exact lowercase text never means no expiry and is reported as -1.
        if ("never".equals(exDate))
        {
            return -1;
        }
        Calendar now = Calendar.getInstance();
        Calendar expriatDate = Calendar.getInstance();
        try
        {
            // Expiration is parsed as yyyyMMdd, for example 20301231. A parse failure is rethrown
            // as code 12020.
            expriatDate = DateUtil.getCalendar(exDate, "yyyyMMdd");
            int days = DateUtil.compare(now, expriatDate);
            // Non-positive results from DateUtil.compare(now, expiry) are clamped to 0. An expired
            // license therefore reports 0, and -1 is reserved for never.
            return (days > 0) ? days : 0;
        }
        catch (ParseException e)
        {
            log.error("LicenseManager : An error has been reached while parsing date to get days left.");
            throw new LicenseCommonException(12020,
                ResourceManager.getLocaleString("ERR_DATE_FORMATE"));
        }

    }

    /**
     * 功能描述: <br>
     * 加载License
     * 
     * @return
     * @throws LicenseCommonException
     */

    private static License loadLicense(LicenseFileQO filter, String location)
        throws LicenseCommonException
    {

        log.debug("LicenseManagerUtils : Loading license......");

        // This placeholder is replaced by buildLicense when a match is found. If no match is
        // found, an exception is thrown instead.
        License license = new License();
        Element ele = null;
        XmlHandler xmlHandler = getLicenseHandler(location);
        // An unreadable file gives null, which getLicenseInstance turns into a null result.
        if (xmlHandler == null)
            return null;
        try
        {
            // Matches a license element whose component and version attributes equal those of the
            // filter's License.
            ele = xmlHandler.findElement("license",
                "component",
                filter.getLicense().getComponent(),
                "version",
                filter.getLicense().getVersion());

        }
        catch (XmlHandlerException e)
        {
            log.error("LicenseManagerUtils : Exception while finding matched license!");
            throw new LicenseCommonException(12012,
                ResourceManager.getLocaleString("QUERY_LICENSE_FROM_LICENSE_FILE_EX"));
        }
        if (ele != null)
        {
            license = buildLicense(ele);
            log.debug("LicenseManagerUtils : Get matched license");
        }
        else
        {

            // A missing match and a lookup exception both end in code 12012, so callers cannot
            // tell the two apart by code.
            log.error("LicenseManagerUtils : Can't find matched license");

            throw new LicenseCommonException(12012,
                ResourceManager.getLocaleString("QUERY_LICENSE_FROM_LICENSE_FILE_EX"));
        }
        return license;
    }

    private static Production loadProduct(String location)
        throws LicenseCommonException
    {

        log.debug("LicenseManagerUtils : Loading production......");

        Production product = new Production();
        Element ele = null;

        XmlHandler xmlHandler = getLicenseHandler(location);
        if (xmlHandler == null)
            return null;
        try
        {
            // Only the first production element is read. Any later ones are ignored.
            ele = xmlHandler.findElementByIndex("production", 0);
        }
        catch (XmlHandlerException e)
        {

            log.error("LicenseManagerUtils : Exception while finding matched production");

            throw new LicenseCommonException(12014,
                ResourceManager.getLocaleString("QUERY_PRODUCT"));
        }
        if (ele != null)
        {
            String productionName = ele.getAttributeValue("name");
            // The name must be non-empty and must occur within the text returned by
            // ClassReader.parseFile("productions"). Because indexOf is a substring test, a name
            // that is part of a longer listed entry also passes.
            if (productionName == null || productionName.equals("")
                    || ClassReader.parseFile("productions").indexOf(productionName) < 0)
            {
                log.error("LicenseManagerUtils : Wrong production name!");
                throw new LicenseCommonException(12014, ResourceManager.getLocaleString("QUERY_PRODUCT"));
            }
            product.setName(productionName);

            log.debug("LicenseManagerUtils : Set production name");

            String productionVersion = ele.getAttributeValue("version");
            // Version must be present and non-empty. Every product failure uses the same code,
            // 12014.
            if (productionVersion == null || productionVersion.equals(""))
            {
                log.error("LicenseManagerUtils : Wrong production version!");
                throw new LicenseCommonException(12014, ResourceManager.getLocaleString("QUERY_PRODUCT"));
            }
            product.setVersion(ele.getAttributeValue("version"));

            log.debug("LicenseManagerUtils : Set production version");

        }
        else
        {
            log.error("LicenseManagerUtils : Can't find product infor");
            throw new LicenseCommonException(12014,
                ResourceManager.getLocaleString("QUERY_PRODUCT"));
        }
        return product;
    }

    private static XmlHandler getLicenseHandler(String location)
    {

        FileUtilsItf licenseFile = new EmFileUtil();

        XmlHandler xmlHandler = null;
        // Any exception from building the path or the handler is logged and turned into null, so
        // callers must check for null rather than catch.
        try
        {
            xmlHandler = new XmlHandler(licenseFile.LicensePath(location, "license.infor"));

            log.debug("LicenseManagerUtils : Get license file path");
        }
        catch (Exception e)
        {

            log.error("LicenseManagerUtils : Get license file path....failed!");
            return null;
        }
        return xmlHandler;
    }

    /**
     * 功能描述: <br>
     * 取license元素的扩展属性
     * 
     * @param element
     * @return
     * @throws LicenseCommonException
     */
    @SuppressWarnings("unchecked")
    private static Map getExtendAttri(Element element)
        throws LicenseCommonException
    {
        List listLicence = new ArrayList();
        List listElem = element.getChildren();
        Element elem = null;
        Map map = new HashMap();
        for (int i = 0; i < listElem.size(); i++)
        {
            elem = (Element) listElem.get(i);
            // Children other than the eight core names go into the map with their text trimmed.
            // userinfor and proname are not among those eight, so they also land here, which is
            // where getUserInfo and getProName read them.
            if (!elem.getName().equals("cpus") && !elem.getName().equals("expiration")
                    && !elem.getName().equals("ip") && !elem.getName().equals("licensee")
                    && !elem.getName().equals("serial") && !elem.getName().equals("signature")
                    && !elem.getName().equals("units") && !elem.getName().equals("formal")
                    && elem.getText() != null)
            {
                map.put(elem.getName(), elem.getText().trim());
            }
            else if (elem.getText() == null)
            {
                log.error("LicenseManager : Extends attribute value is null");
                throw new LicenseCommonException(12003,
                    ResourceManager.getLocaleString("EXP_EXTENDS"));
            }
        }
        return map;
    }

    /**
     * 功能描述: <br>
     * build license from Element
     * 
     * @param ele
     * @return
     * @throws LicenseCommonException
     */
    @SuppressWarnings("unchecked")
    private static License buildLicense(Element ele)
        throws LicenseCommonException
    {
        License license = new License();

        license.setLicenExist(true);
        // Core fields are copied with surrounding whitespace trimmed. verifyItemKeyValue later
        // matches these trimmed values against the signature.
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
        // After trimming, formal must be exactly true or false. Any other value, such as TRUE,
        // throws 12022.
        if (ele.getChild("formal").getText().trim().equals("true"))
            license.setFormal(true);
        else if (ele.getChild("formal").getText().trim().equals("false"))
            license.setFormal(false);
        else
        {
            log.error("LicenseManager : Wrong formal attribute!");
            throw new LicenseCommonException(12022,
                ResourceManager.getLocaleString("ERR_FORMAL"));
        }

        log.debug("LicenseManager : Get element value to set license value");

        // Every child that passed the core checks ends up in the feature map, which getFeature and
        // the extension checks read.
        Map map = new HashMap();
        map = getExtendAttri(ele);
        if (map != null)
        {
            license.setFeatrueMap(map);

            log.debug("LicenseManager : Put extends attris into license");

        }
        return license;
    }

}
