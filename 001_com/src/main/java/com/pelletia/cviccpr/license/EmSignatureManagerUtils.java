/*
 * Checks the license chosen by component and version against the running machine and against the
 * name=value items sealed in its encrypted signature. verifyLicense fetches the License and then
 * checks, in order: the template defaults, expiry, IP, CPU count, the licensee (three-argument
 * form only), product and version, and finally the core signature items. Each failed check throws
 * LicenseCommonException with its own code, except a licensee mismatch, which returns false.
 * getLicenItem decrypts the signature with a key that DesUtils builds from a seed chosen by the
 * formal flag. verifyByC wraps verifyLicense and returns an int: 0 when no exception is thrown,
 * otherwise a code.
 */
package com.pelletia.cviccpr.license;

import com.pelletia.cviccpr.exception.LicenseCommonException;
import com.pelletia.cviccpr.exception.LicenseExtendsException;
import com.pelletia.cviccpr.log.A2Logger;
import com.pelletia.cviccpr.log.ResourceManager;
import com.pelletia.cviccpr.util.ClassReader;
import com.pelletia.cviccpr.util.DateUtil;
import com.pelletia.cviccpr.util.DesUtils;
import com.pelletia.cviccpr.util.UtilsHelper;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

/**
 * 签名工具类
 */
public class EmSignatureManagerUtils {
    private static final A2Logger log = A2Logger.getLogger("");

    public EmSignatureManagerUtils()
    {

    }
    
    /**
     * Translates the outcome into an int. License exceptions give their own codes, ParseException
     * (an unparseable expiration date) gives 10000, and anything else gives 10001. A false return
     * from verifyLicense still leaves 0.
     */
    public static int verifyByC(String component, String version, String licensee) {
        int ret = 0;
        LicenseFileQO licenseQo = new LicenseFileQO(component,version);
        try {
            EmSignatureManagerUtils.verifyLicense(licenseQo, licensee, "");
        } catch (LicenseExtendsException e) {
            ret = e.getCode();
        } catch (LicenseCommonException e) {
            ret = e.getCode();
        } catch (ParseException e) {
            ret = 10000;
        } catch (Exception e) {
            ret = 10001;
        }
        return ret;
    }
    
    /**
     * Same code mapping as the three-argument form, but it uses the one-argument verifyLicense,
     * which reads the CLIENT location and has no licensee check.
     */
    public static int verifyByC(String component, String version) {
        int ret = 0;
        LicenseFileQO licenseQo = new LicenseFileQO(component,version);
        try {
            EmSignatureManagerUtils.verifyLicense(licenseQo);
        } catch (LicenseExtendsException e) {
            ret = e.getCode();
        } catch (LicenseCommonException e) {
            ret = e.getCode();
        } catch (ParseException e) {
            ret = 10000;
        } catch (Exception e) {
            ret = 10001;
        }
        return ret;
    }

    /**
     * 验证License
     */
    public static boolean verifyLicense(LicenseFileQO licenseQo,String licensee,String licensePath)
        throws LicenseExtendsException,LicenseCommonException, ParseException
    {
        // Goes through EmLicenseManagerUtils with the caller's location. An empty path is passed
        // on to EmFileUtil.LicensePath as is.
        License license = EmLicenseManagerUtils.getLicenseInstance(licenseQo,licensePath).getLicense();
        if (!license.isLicenExist())
        {
            log.error("verify : The required license doesn't exist!");
            throw new LicenseCommonException(12001,ResourceManager.getLocaleString("LICENSE_NOT_EXIST"));
        }
        if (!verifyModel(license))
        {
            log.error("verify: Didn`t create license file!");
            throw new LicenseCommonException(12036,ResourceManager.getLocaleString("FILE_IS_MODEL"));
        }
        if (!verifyDate(license.getExpiration()))
        {
            log.error("verify : This is an overdue license!");
            throw new LicenseCommonException(12004,ResourceManager.getLocaleString("ERR_USE_EXPIRATION"));
        }
        if (!verifyIp(license.getIp()))
        {
            log.error("verify : Wrong IP address!");
            throw new LicenseCommonException(12016,ResourceManager.getLocaleString("DIFFERENT_IP"));
        }
        if (!verifyCpus(license.getCpus()))
        {
            log.error("verify : Wrong CPU's number!");
            throw new LicenseCommonException(12015,ResourceManager.getLocaleString("EXCEED_CPUS"));
        }
        
        // The licensee must match exactly, including case. A mismatch returns false before the
        // product and signature checks run.
        if(!license.getLicensee().equals(licensee)) {
            return false;
        }
        
        if (!verfiyProductAndVersion(licenseQo,license))
        {
            log.error("verify : Wrong Product's name and version!");
            throw new LicenseCommonException(12039,ResourceManager.getLocaleString("ERR_PRODUCT_VERSION"));
        }
        // Throws on the first core item that is missing from the decrypted signature. Reaching the
        // return means every check passed.
        verifyItemKeyValue(license);
        return true;
    }
    
    /**
     * verifyLicense
     * 
     * @param licenseQo
     * @return
     * @throws LicenseExtendsException
     * @throws LicenseCommonException
     * @throws ParseException
     */
    public static boolean verifyLicense(LicenseFileQO licenseQo)
        throws LicenseExtendsException, LicenseCommonException, ParseException
    {
        // Unlike the three-argument form, this one obtains the license through LicenseManagerUtils
        // at the CLIENT location.
        License license = LicenseManagerUtils.getLicenseInstance(licenseQo, "CLIENT").getLicense();
        if (!license.isLicenExist())
        {
            log.error("verify : The required license doesn't exist!");
            throw new LicenseCommonException(12001,ResourceManager.getLocaleString("LICENSE_NOT_EXIST"));
        }
        if (!verifyModel(license))
        {
            log.error("verify: Didn`t create license file!");
            throw new LicenseCommonException(12036,ResourceManager.getLocaleString("FILE_IS_MODEL"));
        }
        if (!verifyDate(license.getExpiration()))
        {
            log.error("verify : This is an overdue license!");
            throw new LicenseCommonException(12004,ResourceManager.getLocaleString("ERR_USE_EXPIRATION"));
        }
        if (!verifyIp(license.getIp()))
        {
            log.error("verify : Wrong IP address!");
            throw new LicenseCommonException(12016,ResourceManager.getLocaleString("DIFFERENT_IP"));
        }
        if (!verifyCpus(license.getCpus()))
        {
            log.error("verify : Wrong CPU's number!");
            throw new LicenseCommonException(12015,ResourceManager.getLocaleString("EXCEED_CPUS"));
        }
        if (!verfiyProductAndVersion(licenseQo,license))
        {
            log.error("verify : Wrong Product's name and version!");
            throw new LicenseCommonException(12039,ResourceManager.getLocaleString("ERR_PRODUCT_VERSION"));
        }
        verifyItemKeyValue(license);
        return true;
    }

    /**
     * 验证productName与version
     * 
     * @param licenseQo
     * @param license
     * @return
     */
    private static boolean verfiyProductAndVersion(LicenseFileQO licenseQo, License license)
        throws LicenseCommonException
    {
        String sign = license.getSignature();
        boolean isFormal = license.isFormal();
        // Appending @@ makes the last item end with a separator too, so every item can be matched
        // as name=value@@.
        String signsItem = getLicenItem(sign, isFormal) + "@@";
        String component = "";
        String version = "";
        // Takes the text between component= and @@cpus, and between version= and @@formal. This
        // relies on cpus following component and formal following version in the decrypted string.
        // For example, component=abc@@cpus=4 yields abc.
        component = signsItem.substring(signsItem.indexOf("component=") + 10, signsItem.indexOf("@@cpus"));
        version = signsItem.substring(signsItem.indexOf("version=") + 8, signsItem.indexOf("@@formal"));
        // The filter's component and version must equal the license file's.
        if(licenseQo.getLicense().getComponent().equals(license.getComponent())==false||licenseQo.getLicense().getVersion().equals(license.getVersion())==false) {
            return false;
        }
        // The values sealed in the signature must also equal the file's, so editing the XML
        // attributes alone fails here.
        if (!component.equals(license.getComponent()) || !version.equals(license.getVersion()))
        {
            return false;
        }
        return true;
    }

    /**
     * 验证模板液
     * 
     * @return
     */
    private static boolean verifyModel(License license)
    {
        log.info("Verify STEP 1 : Verify model file");
        // A license whose expiration, serial or signature still equals the default from
        // ClassReader.parseFile is treated as an unfilled template and rejected as code 12036.
        if (license.getExpiration().trim().equals(ClassReader.parseFile("ExpirationDefault"))
                || license.getSerial().trim().equals(ClassReader.parseFile("SerialDefault"))
                || license.getSignature().trim().equals(ClassReader.parseFile("SignatureDefault")))
        {
            return false;
        }

        return true;
    }

    public static String getUserInfo(LicenseFileQO licenseQo)
        throws LicenseCommonException, UnsupportedEncodingException
    {
        String userInfo = "";
        License license = LicenseManagerUtils.getLicenseInstance(licenseQo, "CLIENT").getLicense();
        // userinfor is kept in the feature map because getExtendAttri does not exclude it. An
        // absent or empty value falls back to the SignatureDefault text.
        userInfo = (String) license.getFeatrueMap().get("userinfor");
        if (userInfo == null || userInfo.equals(""))
        {
            userInfo = ClassReader.parseFile("SignatureDefault");
        }
        return userInfo;
    }

    private static char[] userInfoCharArray(String userInfo)
    {
        int indexOfOut = 0;
        int index = userInfo.indexOf("\\u");
        if (index == -1)
            return userInfo.toCharArray();
        String[] strs = userInfo.split("\\\\u");
        char[] out = new char[lengthOfArray(strs)];
        if (!strs[0].equals(""))
        {
            for (int i = 0; i < strs[0].length(); i++)
            {
                out[indexOfOut++] = strs[0].charAt(i);
            }
        }
        for (int i = 1; i < strs.length; i++)
        {
            // A segment of exactly four characters is a single escape. A longer one is the escape
            // followed by plain text, which is copied as is.
            if (strs[i].length() == 4)
            {
                int codePoint = Integer.decode("0x" + strs[i]);
                out[indexOfOut++] = (char) codePoint;
            }
            else
            {
                int prefix = Integer.decode("0x" + strs[i].substring(0, 4));
                out[indexOfOut++] = (char) prefix;
                for (int k = 0; k < strs[i].substring(4).length(); k++)
                {
                    out[indexOfOut++] = strs[i].substring(4).charAt(k);
                }
            }
        }
        return out;
    }

    /**
     * Each escape adds one character, plus the length of any text that follows it in the same
     * segment.
     */
    private static int lengthOfArray(String[] strs)
    {
        int length = 0;
        if (!strs[0].equals(""))
        {
            length = strs[0].length();
        }
        for (int i = 1; i < strs.length; i++)
        {
            if (strs[i].length() == 4)
            {
                length = length + 1;
            }
            else
            {
                length = length + 1 + strs[i].substring(4).length();
            }
        }
        return length;
    }
    
    public static String getProName(LicenseFileQO licenseQo) throws LicenseCommonException, UnsupportedEncodingException
    {
        String proname = "";
        License license = LicenseManagerUtils.getLicenseInstance(licenseQo, "CLIENT").getLicense();
        // Same fallback as getUserInfo: an absent or empty proname gives the SignatureDefault
        // text.
        proname = (String)license.getFeatrueMap().get("proname");
        if(proname == null || proname.equals("")){
            proname = ClassReader.parseFile("SignatureDefault");
        }
        return proname;
    }
    
    public static Map getExtMap(LicenseFileQO licenseQo) throws LicenseCommonException
    {
        License license = LicenseManagerUtils.getLicenseInstance(licenseQo, "CLIENT").getLicense();
        // Returns the feature map held by the License, including userinfor and proname.
        return license.getFeatrueMap();
    }

    /**
     * 验证日期是否过期
     * 
     * @return
     * @throws ParseException
     */
    private static boolean verifyDate(String dateStr)
        throws ParseException
    {
        log.info("Verify STEP 2 : Verify date");
        // never is accepted in any case and skips date parsing.
        if (dateStr.trim().toLowerCase().equals("never"))
        {
            return true;
        }
        // Whatever DateUtil.verifyNull rejects counts as expired without being parsed.
        if (!DateUtil.verifyNull(dateStr))
        {
            return false;
        }
        Calendar endTime = DateUtil.getCalendar(dateStr, "yyyyMMdd");
        Calendar startTime = Calendar.getInstance();
        // The license is valid only while DateUtil.compare(now, end) is positive.
        return DateUtil.compare(startTime, endTime)>0;
    }

    /**
     * 验证IP地址
     * 
     * @return
     * @throws LicenseCommonException
     */
    private static boolean verifyIp(String ipStr)
        throws LicenseCommonException
    {
        log.info("Verify STEP 3 : Verify IP");
        boolean verify = false;
        ipStr = ipStr.trim().toLowerCase();
        if (!DateUtil.verifyNull(ipStr))
        {
            verify = false;
        }
        else if (ipStr.equals("any") || ipStr.equals("127.0.0.1") || ipStr.equals("0.0.0.0"))
        {
            verify = true;
        }
        else
        {
            String[] ips = ipStr.split(";");
            String[] localIP = UtilsHelper.getLocalIp().split("\\.");
            for(int i=0;i<ips.length;i++){
                String[] ipArr = ips[i].split("\\.");
                // verify is true only when all four octets pass. The first mismatch resets it and
                // stops the pattern, and the outer loop stops at the first pattern that matches.
                for(int j=0;j<4;j++){
                    if(!ipArr[j].equals(localIP[j])&&!ipArr[j].equals("*"))
                    {
                        verify = false;
                        break;
                    }
                    verify = true;
                }
                if(verify){
                    break;
                }
            }
        }

        return verify;
    }

    /**
     * 验证CPU数量
     * 
     * @return
     */
    private static boolean verifyCpus(String cpus)
    {
        log.info("Verify STEP 4 : Verify cpu");
        Runtime runTime = Runtime.getRuntime();
        if (!DateUtil.verifyNull(cpus))
        {
            return false;
        }
        else if (cpus.trim().toLowerCase().equals("nolimited"))
        {
            return true;
        }
        else
        {
            try
            {
                // Passes when the JVM's processor count is at most the limit. For example, 8
                // passes on a 4-processor machine. A non-numeric value fails rather than throws.
                return runTime.availableProcessors() <= Integer.parseInt(cpus);
            }
            catch (NumberFormatException e)
            {
                return false;
            }

        }
    }

    /**
     * 功能描述: <br>
     * 校验签名中的各项内容
     *
     */
    private static void verifyItemKeyValue(License license)
        throws LicenseCommonException, LicenseExtendsException
    {
        String signature = license.getSignature();
        boolean isFormal = license.isFormal();
        // Each core field must appear in the decrypted signature exactly as name=value@@. For
        // example, cpus 4 requires cpus=4@@, so editing any of these elements in the file fails
        // with that field's code.
        String signsItem = getLicenItem(signature, isFormal) + "@@";
        if (signsItem.indexOf("cpus=" + license.getCpus() + "@@") < 0)
        {
            // Cpus error
            log.error("verify items : The CPUs item doesn't exist in signature");
            throw new LicenseCommonException(12005,ResourceManager.getLocaleString("ERR_CPUS"));
        }
        if (signsItem.indexOf("expiration=" + license.getExpiration() + "@@") < 0)
        {
            log.error("verify items : The expiration item doesn't exist in signature");
            throw new LicenseCommonException(12023,ResourceManager.getLocaleString("ERR_EXPIRATION"));
        }
        if (signsItem.indexOf("ip=" + license.getIp() + "@@") < 0)
        {
            log.error("verify items : The IP item doesn't exist in signature");
            throw new LicenseCommonException(12009,ResourceManager.getLocaleString("ERR_IP"));
        }
        if (signsItem.indexOf("licensee=" + license.getLicensee() + "@@") < 0)
        {
            log.error("verify items : The licensee item doesn't exist in signature");
            throw new LicenseCommonException(12013,ResourceManager.getLocaleString("ERR_LICENSESEE"));
        }
        if (signsItem.indexOf("serial=" + license.getSerial() + "@@") < 0)
        {
            log.error("verify items : The serial item doesn't exist in signature");
            throw new LicenseCommonException(12006,ResourceManager.getLocaleString("ERR_SERIAL"));
        }
        if (signsItem.indexOf("units=" + license.getUnits() + "@@") < 0)
        {
            log.error("verify items : The units item doesn't exist in signature");
            throw new LicenseCommonException(12007,ResourceManager.getLocaleString("ERR_UNITS"));
        }
        Map feature = license.getFeatrueMap();
        if (feature != null && !feature.isEmpty())
        {
            Iterator iter = feature.keySet().iterator();
            String tmpKey;
            while (iter.hasNext())
            {
                tmpKey = (String) iter.next();
                try
                {
                    new String(signsItem.getBytes(), "utf-8").indexOf(new String((tmpKey + "=" + feature.get(tmpKey)+ "@@").getBytes(), "utf-8"));
                }
                catch (UnsupportedEncodingException e)
                {
                    log.error("verify items : The extends item doesn't exist in signature");
                    throw new LicenseExtendsException(ResourceManager.getLocaleString("EXP_EXTENDS"),12003,tmpKey);
                }
            }
        }
    }

    /**
     * 功能描述: <br>
     * 返回签名内容
     * 
     * @param signature
     * @param isFormal
     * @return Sign Items
     * @throws LicenseCommonException
     */
    private static String getLicenItem(String signature, boolean isFormal)
        throws LicenseCommonException
    {
        // The formal flag selects the seed, so a signature only decrypts correctly with the formal
        // value it was made for. Changing that flag changes the key.
        String seedStr = seedStr(isFormal);
        return DesUtils.decrypt(signature, DesUtils.createKey(seedStr));
    }

    /**
     * 产生密钥种子
     * 
     * @param isFormal
     * @return 密钥种子
     * @throws LicenseCommonException
     */
    private static String seedStr(boolean isFormal)
        throws LicenseCommonException
    {
        // The two seeds wrap the middle part between the same two fixed digit strings in opposite
        // order.
        if (!isFormal)
        {
            return "800625" + getSeed1() + "791115";
        }
        else
        {
            return "791115" + getSeed2() + "800625";
        }
    }

    /**
     * 获取种子
     * 
     * @return 密钥种子1
     */
    private static String getSeed1()
    {
        // Both getSeed1 and getSeed2 return the same text, so the two seeds differ only in their
        // outer order.
        int i = 19;
        return String.valueOf(i);
    }

    /**
     * 获取种子
     * 
     * @return 密钥种子2
     */
    private static String getSeed2()
    {
        int i = 19;
        return String.valueOf(i);
    }
}
