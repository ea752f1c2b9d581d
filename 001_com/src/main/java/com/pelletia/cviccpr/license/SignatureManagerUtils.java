/*
 * Checks that a stored license applies to this machine and product. Failures come back as
 * exceptions with numeric codes, or as plain int results through the verifyByC entry points. Each
 * verification path loads a License through LicenseManagerUtils and runs its checks in a fixed
 * order: existence, template defaults, expiration, IP, CPU count, licensee (only on the
 * licensee-taking paths), product and version, and finally agreement between the plain fields and
 * the signature. The signature is DES-decrypted with a key built from a seed that depends on the
 * license's formal flag. The decrypted text is read as "key=value" items separated by "@@". The
 * remaining public methods read feature values from the same loaded license without verifying it.
 */
package com.pelletia.cviccpr.license;

import com.pelletia.cviccpr.exception.LicenseCommonException;
import com.pelletia.cviccpr.exception.LicenseExtendsException;
import com.pelletia.cviccpr.log.A2Logger;
import com.pelletia.cviccpr.log.ResourceManager;
import com.pelletia.cviccpr.util.DesUtils;
import com.pelletia.cviccpr.util.UtilsHelper;
import com.pelletia.license.util.ConfigLoader;
import com.pelletia.license.util.DateUtils;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

public class SignatureManagerUtils {
    private static final A2Logger log = A2Logger.getLogger("");

    /**
     * Returns 0 only when every check passes, since verifyLicense either returns true or throws.
     * Otherwise it returns the code carried by a license exception, 10000 for a date that could
     * not be parsed, or 10001 for any other exception. The specific catch clauses must stay ahead
     * of the general Exception clause, or their codes would be swallowed as 10001.
     */
    public static int verifyByC(String component, String version, String licensee)
    {
        int ret = 0;
        LicenseFileQO LicenseQo = new LicenseFileQO( component, version);
        try {
            verifyLicense( LicenseQo, licensee );
        } catch( LicenseExtendsException e ) {
            ret = e.getCode();
        } catch( LicenseCommonException e ) {
            ret = e.getCode();
        } catch( ParseException e ) {
                ret = 10000;
        } catch(Exception e) {
                ret = 10001;
        }

        return ret;
    }

    /**
     * Uses the same result mapping as the three-argument overload, but calls the verification that
     * has no licensee comparison.
     */
    public static int verifyByC(String component, String version)
    {
    	int ret = 0;
    	LicenseFileQO LicenseQo = new LicenseFileQO( component, version);
    	try {
    		verifyLicense( LicenseQo );
    	} catch( LicenseExtendsException e ) {
    		ret = e.getCode();
    	} catch( LicenseCommonException e ) {
    		ret = e.getCode();
    	} catch( ParseException e ) {
    		ret = 10000;
    	} catch(Exception e) {
    		ret = 10001;
    	}

    	return ret;
    }

    /**
     * Passing a null path makes verifyLicenseInner load the license from the "CLIENT" source.
     */
    public static boolean verifyLicense(LicenseFileQO licenseQo, String licensee) throws LicenseExtendsException,
            LicenseCommonException, ParseException ,UnsupportedEncodingException
    {
        return verifyLicenseInner( licenseQo, licensee ,null);
    }

    public static boolean verifyLicense(LicenseFileQO licenseQo, String licensee, String licensePath) throws LicenseExtendsException,
    LicenseCommonException, ParseException ,UnsupportedEncodingException
    {
        return verifyLicenseInner( licenseQo, licensee ,licensePath );
    }

    /**
     * Either returns true or throws; it never returns false. A null licensePath passes "CLIENT" to
     * getLicenseInstance; any other value is passed through as the source.
     */
    public static boolean verifyLicenseInner(LicenseFileQO licenseQo, String licensee, String licensePath ) throws
            LicenseCommonException, UnsupportedEncodingException, LicenseExtendsException, ParseException
    {
        log.info("**********************************************************************************************");
        License license = null;
        if (null==licensePath){
             license = LicenseManagerUtils.getLicenseInstance( licenseQo, "CLIENT" ).getLicense();
        } else {
             license = LicenseManagerUtils.getLicenseInstance( licenseQo, licensePath ).getLicense();
        }

        if( !license.isLicenExist() ) {
            log.error( "verify : The required license doesn't exist!" );
            throw new LicenseCommonException( 12001,
                    ResourceManager.getLocaleString( "LICENSE_NOT_EXIST" ) );
        }
        // 验证license文件是否是模板文件
        if( !verifyModel( license ) ) {
            log.error( "verify: Didn`t create license file!" );
            throw new LicenseCommonException( 12036,
                    ResourceManager.getLocaleString( "FILE_IS_MODEL" ) );
        }
        // 验证使用期限
        if( !verifyDate( license.getExpiration() ) ) {
            log.error( "verify : This is an overdue license!" );
            throw new LicenseCommonException( 12004,
                    ResourceManager.getLocaleString( "ERR_USE_EXPIRATION" ) );
        }
        // 验证IP地址
        if( !verifyIp( license.getIp() ) ) {
            log.error( "verify : Wrong IP address!" );
            throw new LicenseCommonException( 12016, ResourceManager.getLocaleString( "DIFFERENT_IP" ) );
        }
        // 验证CPU个数
        if( !verifyCpus( license.getCpus() ) ) {
            log.error( "verify : Wrong CPU's number!" );
            throw new LicenseCommonException( 12015, ResourceManager.getLocaleString( "EXCEED_CPUS" ) );
        }
        // 验证licensee
        if( !license.getLicensee().equals( licensee ) ) {
            log.error( "verify : Wrong Licensee!" );
            throw new LicenseCommonException( 12021,
                    ResourceManager.getLocaleString( "DIFFERENT_LICENSESEE" ) );
        }
        if (!verfiyProductAndVersion(licenseQo, license)){
            log.error( "verify : Wrong Product's name and version!" );
            throw new LicenseCommonException( 12039,
                    ResourceManager.getLocaleString( "ERR_PRODUCT_VERSION" ) );
        }
        // 对比license属性和signature中的项是否一致
        verifyItemKeyValue( license );

        return true;
    }

    /**
     * Runs the same sequence as verifyLicenseInner against the "CLIENT" source, but skips the
     * licensee comparison.
     */
    public static boolean verifyLicense(LicenseFileQO licenseQo) throws LicenseExtendsException,
    LicenseCommonException, ParseException ,UnsupportedEncodingException
    {
        License license = LicenseManagerUtils.getLicenseInstance( licenseQo, "CLIENT" ).getLicense();

        if( !license.isLicenExist() ) {
            log.error( "verify : The required license doesn't exist!" );
            throw new LicenseCommonException( 12001,
                    ResourceManager.getLocaleString( "LICENSE_NOT_EXIST" ) );
        }
        // 验证license文件是否是模板文件
        if( !verifyModel( license ) ) {
            log.error( "verify: Didn`t create license file!" );
            throw new LicenseCommonException( 12036,
                    ResourceManager.getLocaleString( "FILE_IS_MODEL" ) );
        }
        // 验证使用期限
        if( !verifyDate( license.getExpiration() ) ) {
            log.error( "verify : This is an overdue license!" );
            throw new LicenseCommonException( 12004,
                    ResourceManager.getLocaleString( "ERR_USE_EXPIRATION" ) );
        }
        // 验证IP地址
        if( !verifyIp( license.getIp() ) ) {
            log.error( "verify : Wrong IP address!" );
            throw new LicenseCommonException( 12016, ResourceManager.getLocaleString( "DIFFERENT_IP" ) );
        }
        // 验证CPU个数
        if( !verifyCpus( license.getCpus() ) ) {
            log.error( "verify : Wrong CPU's number!" );
            throw new LicenseCommonException( 12015, ResourceManager.getLocaleString( "EXCEED_CPUS" ) );
        }
        
        if (!verfiyProductAndVersion(licenseQo, license)){
            log.error( "verify : Wrong Product's name and version!" );
            throw new LicenseCommonException( 12039,
                    ResourceManager.getLocaleString( "ERR_PRODUCT_VERSION" ) );
        }
        // 对比license属性和signature中的项是否一致
        verifyItemKeyValue( license );

        return true;
    }

    /**
     * Both conditions must hold. The requested component and version must equal the loaded
     * license's, and the values recorded in the decrypted signature must equal them too. The "@@"
     * appended to the decrypted text gives the last item a trailing separator like all the others.
     */
    private static boolean verfiyProductAndVersion(LicenseFileQO licenseQo, License license) throws LicenseCommonException, UnsupportedEncodingException {
        String sign = license.getSignature();
        boolean isFormal = license.isFormal();
        String signsItem = getLicenItem( sign, isFormal ) + "@@";
        
        String component = "";
        String version = "";
        // Slicing depends on layout: component runs from after "component=" (10 characters) to
        // "@@cpus", and version from after "version=" (8 characters) to "@@formal". For example,
        // "...component=Client@@cpus=4@@...version=2.0@@formal=..." yields "Client" and "2.0".
        component = signsItem.substring(signsItem.indexOf("component=")+10,signsItem.indexOf("@@cpus"));
        version = signsItem.substring(signsItem.indexOf("version=")+8,signsItem.indexOf("@@formal"));
        if (licenseQo.getLicense().getComponent().equals(license.getComponent())&&licenseQo.getLicense().getVersion().equals(license.getVersion()))
        {
            if (component.equals(license.getComponent())&&version.equals(license.getVersion()))
            {   return true; }
            return false;
        }
        return false;
    }

    /**
     * Returns false when the trimmed expiration, serial or signature equals its configured
     * default, which marks the file as still holding template values.
     */
    private static boolean verifyModel(License license)
    {
        log.info( "Verify STEP 1 : Verify model file" );
        if( license.getExpiration().trim().equals( ConfigLoader.getConfigValue( "ExpirationDefault" ) )
                || license.getSerial().trim().equals( ConfigLoader.getConfigValue( "SerialDefault" ) )
                || license.getSignature().trim().equals( ConfigLoader.getConfigValue( "SignatureDefault" ) ) ) {
            return false;
        }
        return true;
    }


    /**
     * Reads the "userinfor" feature without verifying the license; a missing or empty value falls
     * back to the configured "SignatureDefault" value.
     */
    public static String getUserInfo(LicenseFileQO licenseQo) throws LicenseCommonException, UnsupportedEncodingException {
        String userInfo = "";
        License license = LicenseManagerUtils.getLicenseInstance( licenseQo, "CLIENT" ).getLicense();
        userInfo = (String)license.getFeatrueMap().get("userinfor");
        if (userInfo == null || userInfo.equals(""))
        {
            userInfo = ConfigLoader.getConfigValue("SignatureDefault");
        }

        return userInfo;
    }

    /**
     * Starts with the first element's length if that element is non-empty. Each later element adds
     * 1 when its length is exactly 4, otherwise 1 plus the characters after its first four. For
     * example, {"ab","wxyz","wxyzabc"} gives 2 + 1 + (1+3) = 7.
     */
    @SuppressWarnings("unused")
    private static int lengthOfArray(String[] strs)
    {
        int length = 0;
        if (!strs[0].equals("")) {
            length = strs[0].length();
        }
        for (int i = 1; i < strs.length; i++)
        {
            if (strs[i].length() == 4) {
                length++;
            } else {
                length += 1 + strs[i].substring(4).length();
            }
        }
        return length;
    }

    /**
     * Same pattern as getUserInfo, but for the "proname" feature.
     */
    public static String getProName(LicenseFileQO licenseQo) throws LicenseCommonException, UnsupportedEncodingException
    {
        String proname = "";
        License license = LicenseManagerUtils.getLicenseInstance( licenseQo, "CLIENT" ).getLicense();
        proname = (String)license.getFeatrueMap().get("proname");
        if (proname == null||proname.equals("")) {
            proname = ConfigLoader.getConfigValue("SignatureDefault");
        }

        return proname;
    }
    /**
     * Returns the feature map of the "CLIENT" license as License supplies it, with no verification
     * step.
     */
    public static Map getExtMap(LicenseFileQO licenseQo) throws LicenseCommonException {
        License license = LicenseManagerUtils.getLicenseInstance( licenseQo, "CLIENT" ).getLicense();
        return  license.getFeatrueMap();
    }


    /**
     * "never" (trimmed, any case) means no expiry and is checked first. Any other value is parsed
     * as yyyyMMdd and accepted only when DateUtils.daysBetween from now to that date is greater
     * than zero. A malformed date raises ParseException, which verifyByC maps to 10000.
     */
    private static boolean verifyDate(String dateStr) throws ParseException
    {
        log.info( "Verify STEP 2 : Verify date" );
        if(dateStr.trim().toLowerCase().equals("never"))
            return true;

        if (!DateUtils.isNotEmpty(dateStr))
        {
            return false;
        }

        Calendar endTime = DateUtils.parseCalendar(dateStr, "yyyyMMdd");
        Calendar startTime = Calendar.getInstance();
        if (DateUtils.daysBetween(startTime, endTime) > 0)
        {
            return true;
        }

        return false;
    }

    private static boolean verifyIp(String ipStr) throws LicenseCommonException
    {
        log.info("Verify STEP 3 : Verify IP");
        boolean verify = false;

        ipStr = ipStr.trim().toLowerCase();

        if (!DateUtils.isNotEmpty(ipStr)) {
            verify = false;
        } else if ((ipStr.equals("any")) || (ipStr.equals("127.0.0.1")) || (ipStr.equals("0.0.0.0"))) {
            verify = true;
        } else {
            String[] ips = ipStr.split(";");

            String[] localIP = UtilsHelper.getLocalIp().split("\\.");

            for (int i = 0; i < ips.length; i++)
            {
                String[] ipArr = ips[i].split("\\.");
                int j = 0;

                // verify is reset for every pattern. A mismatching part sets it false and breaks,
                // so the next pattern is tried from scratch.
                while (j < 4)
                {
                    if ((ipArr[j].equals(localIP[j])) || (ipArr[j].equals("*")))
                    {
                        verify = true;

                        j++;
                    }
                    else
                    {
                        verify = false;
                        break;
                    }
                }

                if (!verify)
                {
                    continue;
                }
                else
                {
                    return verify;
                }
            }
        }

        // Reached on empty input, on the accepted wildcard values, or when no pattern matched; in
        // the last case verify is false.
        return verify;
    }

    /**
     * "nolimited" (trimmed, any case) lifts the limit. Otherwise the value must parse as an
     * integer no smaller than the JVM's available processors. For example, "8" on 4 processors
     * passes and "2" fails. The parse is not trimmed, so " 8" or any non-numeric text returns
     * false through the catch.
     */
    private static boolean verifyCpus(String cpus)
    {
        log.info("Verify STEP 4 : Verify cpu");
        Runtime runTime = Runtime.getRuntime();

        if (!DateUtils.isNotEmpty(cpus)) {
            return false;
        }

        if (cpus.trim().toLowerCase().equals("nolimited")) {
            return true;
        }

        try
        {
            if (runTime.availableProcessors() <= Integer.parseInt(cpus))
            {
                return true;
            }
            else
            {
                return false;
            }

        } catch (NumberFormatException e) {
        }
        return false;
    }

    /**
     * Each plain field must appear in the decrypted signature as "name=value@@". Including the
     * trailing separator stops prefix matches: "cpus=4@@" does not match inside "cpus=48@@". Each
     * missing item throws its own code, in the order cpus, expiration, ip, licensee, serial,
     * units, userinfor, proname.
     */
    private static void verifyItemKeyValue(License license)
            throws LicenseCommonException, LicenseExtendsException ,UnsupportedEncodingException
    {
        String signature = license.getSignature();
        boolean isFormal = license.isFormal();
        String signsItem = getLicenItem( signature, isFormal ) + "@@";

        if (signsItem.indexOf("cpus=" + license.getCpus() + "@@") < 0) {
            log.error( "verify items : The CPUs item doesn't exist in signature" );
            throw new LicenseCommonException( 12005,
                    ResourceManager.getLocaleString( "ERR_CPUS" ) );
        }

        if (signsItem.indexOf("expiration=" + license.getExpiration() + "@@") < 0) {
            log.error( "verify items : The expiration item doesn't exist in signature" );
            throw new LicenseCommonException( 12023,
                    ResourceManager.getLocaleString( "ERR_EXPIRATION" ) );
        }
        if (signsItem.indexOf("ip=" + license.getIp() + "@@") < 0) {
            log.error( "verify items : The IP item doesn't exist in signature" );
            throw new LicenseCommonException( 12009, ResourceManager.getLocaleString( "ERR_IP" ) );
        }

        if (signsItem.indexOf("licensee=" + license.getLicensee() + "@@") < 0) {
            log.error( "verify items : The licensee item doesn't exist in signature" );
            throw new LicenseCommonException( 12013,
                    ResourceManager.getLocaleString( "ERR_LICENSESEE" ) );
        }

        if (signsItem.indexOf("serial=" + license.getSerial() + "@@") < 0) {
            log.error( "verify items : The serial item doesn't exist in signature" );
            throw new LicenseCommonException( 12006,
                    ResourceManager.getLocaleString( "ERR_SERIAL" ) );
        }

        if (signsItem.indexOf("units=" + license.getUnits() + "@@") < 0) {
            log.error( "verify items : The units item doesn't exist in signature" );
            throw new LicenseCommonException( 12007,
                    ResourceManager.getLocaleString( "ERR_UNITS" ) );
        }

        if (signsItem.indexOf("userinfor=" + license.getUserInfor() + "@@") < 0) {
            log.error( "verify items : The userInfor item doesn't exist in signature" );
            throw new LicenseCommonException( 12040,
                    ResourceManager.getLocaleString( "ERR_USERINFOR" ) );
        }

        if (signsItem.indexOf("proname=" + license.getProname() + "@@") < 0) {
            log.error( "verify items : The proname item doesn't exist in signature" );
            throw new LicenseCommonException( 12041,
                    ResourceManager.getLocaleString( "ERR_PRONAME" ) );
        }

        // For formal licenses, the characters from index 9 up to the first "@@" must be non-empty,
        // or 12035 is thrown. A "Server" component returns here, which also skips the feature loop
        // below.
        if (isFormal) {
            // 验证硬件信息是否存在
            String hardInfor = signsItem.substring(9, signsItem.indexOf("@@"));

            if (license.getComponent().equals("Server")) {
                return;
            } else if (hardInfor.isEmpty()) {
                log.error( "verify items : The local hard information doesn't exist in signature" );
                throw new LicenseCommonException( 12035,
                        ResourceManager.getLocaleString( "ERR_HARDINFO" ) );
            }
        }

        // A null or empty feature map ends verification successfully.
        Map feature = license.getFeatrueMap();

        if( (feature == null) || (feature.isEmpty()) ) {
            return;
        }

        Iterator iter = feature.keySet().iterator();

        // An UnsupportedEncodingException while re-encoding the signature text or a "key=value@@"
        // item is reported as LicenseExtendsException with code 12003 and the key being processed.
        while( iter.hasNext() ) {
            String tmpKey = (String)iter.next();
            try
            {
                String tmpStr = new String(signsItem.getBytes(), "utf-8");

                tmpStr.indexOf(new String((tmpKey + "=" + feature.get(tmpKey) + "@@").getBytes(), "utf-8"));
            } catch (UnsupportedEncodingException e) {
                log.error( "verify items : The extends item doesn't exist in signature" );
                throw new LicenseExtendsException(ResourceManager.getLocaleString( "EXP_EXTENDS" ),
                        12003, tmpKey);
            }
        }
    }

    /**
     * The decrypted string is the "@@"-separated item list that verfiyProductAndVersion and
     * verifyItemKeyValue slice and search.
     */
    private static String getLicenItem(String signature, boolean isFormal)
            throws LicenseCommonException , UnsupportedEncodingException
    {
        // 创建种子
        String seedStr = seedStr( isFormal );
        // 根据种子创建密钥并解密签名
        return DesUtils.decrypt(signature, DesUtils.createKey(seedStr));
    }

    /**
     * Formal and non-formal licenses place the two fixed parts in opposite order around the middle
     * value, so the two kinds produce different seed strings for DesUtils.createKey.
     */
    private static String seedStr(boolean isFormal) throws LicenseCommonException {
        if (!isFormal) {
            return "<SEED_PART_A>" + getSeed1() + "<SEED_PART_B>";
        }

        return "<SEED_PART_B>" + getSeed2() + "<SEED_PART_A>";
    }

    /**
     * Returns a fixed integer as a decimal string. getSeed2 returns the same value, so the seeds
     * differ only by the order of the outer parts.
     */
    private static String getSeed1()
    {
        int i = 19;

        return String.valueOf(i);
    }

    private static String getSeed2()
    {
        int i = 19;

        return String.valueOf(i);
    }
}
