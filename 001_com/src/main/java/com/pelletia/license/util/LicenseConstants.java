/*
 * Shared constants for license handling: the date pattern, the license file name, the XML element
 * names, and the keys and separators that LicenseCrypto joins into "key=value@@key=value" strings.
 */
package com.pelletia.license.util;

public class LicenseConstants {

    /**
     * The pattern DateUtils.addMonths parses and formats with, for example "20240131".
     */
    public final static String DATE_FORMAT = "yyyyMMdd";
    public final static String LICENSE_FILE_NAME = "license.infor";
    public final static String CLIENT_TYPE = "CLIENT";
    public final static String SERVER_TYPE = "SERVER";

    public final static String EQUALS_SIGN = "=";
    /**
     * Separates fields in the license strings built by LicenseCrypto; EQUALS_SIGN joins each key
     * to its value.
     */
    public final static String FIELD_SEPARATOR = "@@";
    /**
     * Key of the hardware field that buildHardInfoLicenseString puts in front of the other fields.
     */
    public final static String HARD_INFO_KEY = "HardInfo";
    public final static String NEWLINE = "\n";

    public final static String XML_HEADER = "<?xml version=\"1.0\"?>";
    public final static String XML_ROOT_NAME = "infor-licenses";
     
    /**
     * Derived from XML_ROOT_NAME, so renaming the root changes both the opening and closing tags.
     */
    public final static String XML_ROOT_OPEN = "<" + XML_ROOT_NAME + ">";
    public final static String XML_ROOT_CLOSE = "</" + XML_ROOT_NAME + ">";
    public final static String LICENSE_ELEMENT = "license";
    public final static String PRODUCTION_ELEMENT = "production";
    public final static String NAME_ATTRIBUTE = "name";

    /**
     * LicenseCrypto.buildLicenseFields writes these key names as literal text rather than through
     * these constants, so a change here does not reach that string.
     */
    public final static String COMPONENT_KEY = "component";
    public final static String FORMAL_KEY = "formal";
    public final static String VERSION_KEY = "version";

    public final static String LICENSEE_KEY = "licensee";
    public final static String CPUS_KEY = "cpus";
    public final static String EXPIRATION_KEY = "expiration";
    public final static String SERIAL_KEY = "serial";
    public final static String UNITS_KEY = "units";
    public final static String SIGNATURE_KEY = "signature";
    public final static String SOFT_RANDOM_KEY = "softRandom";
    public final static String SETUP_DATE_KEY= "setupDate";
    public final static String IP_KEY = "ip";
    /**
     * Joined with a suffix from LicenseCrypto and then SECOND_SEED_PART to form the seed of the
     * DES key.
     */
    public final static String FIRST_SEED_PART = "800625";
    public final static String encoding = "utf-8";
    public final static String SECOND_SEED_PART = "791115";

    public final static String SERVER_EDITION="Server";  
    public final static String SERVER_EXTENDS_KEY="serverextends";
    
    public final static String USER_INFO_KEY = "userinfor";
    public final static String PRODUCT_NAME_KEY = "proname";
    
    public final static String EXPIRATION_DEFAULT = "ExpirationDefault";
    public final static String SERIAL_DEFAULT = "SerialDefault";
    public final static String SIGNATURE_DEFAULT = "SignatureDefault";
    public final static String PRODUCTIONS_ELEMENT = "productions";
}
