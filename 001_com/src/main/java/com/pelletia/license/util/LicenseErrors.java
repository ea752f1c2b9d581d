/*
 * Turns exceptions into output for the user. printLicenseError prints the stack trace, and
 * describeError maps the numeric code carried by the two license exception types to "code:message"
 * text from MessageBundle. The codes match those thrown elsewhere: 12009 for the local IP, 12018
 * and 12019 for decryption, and 12038 for hardware information. Exceptions without a code, and
 * codes with no case, yield "System Error".
 */
package com.pelletia.license.util;

/**
 * class <code>LicenseErrors</code>
 */
public class LicenseErrors {

    /**
     * Use this method to print a description of the error to STDERR. Example
     * usage:
     * <code>catch (Exception e) { LicenseErrors.printLicenseError(e); }</code>
     * @param e : current error
     */
    public static void printLicenseError(Exception e) {
        // Each of the three branches ends in printStackTrace on the same object, so the casts do
        // not change what is printed.
        if (e instanceof com.pelletia.license.exception.LicenseException) {
			com.pelletia.license.exception.LicenseException licenseEx = (com.pelletia.license.exception.LicenseException) e;
            licenseEx.printStackTrace();
        } else if (e instanceof com.pelletia.license.exception.LicenseCodeException) {
			com.pelletia.license.exception.LicenseCodeException licenseExEx = (com.pelletia.license.exception.LicenseCodeException) e;
            licenseExEx.printStackTrace();
        } else {
            e.printStackTrace();
        }
    }

    /**
     * Use this method to get a description of the error. Example usage:
     * <code>catch (Exception e) { ... System.err.println("Error verifying license: " +
     * LicenseErrors.describeError(e)); }</code>
     * @param e : current error
     * @return description about error
     */
    public static String describeError(Exception e) {
        // Stays 0 for exceptions of other types. Since 0 has no case, those exceptions reach the
        // default branch.
        int i = 0;
        if (e instanceof com.pelletia.license.exception.LicenseException) {
			com.pelletia.license.exception.LicenseException licenseEx = (com.pelletia.license.exception.LicenseException) e;
            i = licenseEx.getCode();
        } else if (e instanceof com.pelletia.license.exception.LicenseCodeException) {
			com.pelletia.license.exception.LicenseCodeException licenseEx = (com.pelletia.license.exception.LicenseCodeException) e;
            i = licenseEx.getCode();
        } else {
            // Only exceptions of other types are printed here; license exceptions are described
            // without printing.
            e.printStackTrace();
        }
        switch (i) {
            // Each case returns the code, a colon and the bundle text. For example, 12000 gives
            // "12000:" followed by the LICENSE_FILE_NOT_EXIST message.
            case 12000:
                return i
                        + ":"
                        + com.pelletia.license.common.MessageBundle
                        .getMessage("LICENSE_FILE_NOT_EXIST");
            case 12001:
                return i
                        + ":"
                        + com.pelletia.license.common.MessageBundle
                        .getMessage("LICENSE_NOT_EXIST");
            case 12003:
                return i
                        + ":"
                        + com.pelletia.license.common.MessageBundle
                        .getMessage("EXP_EXTENDS");
            case 12004:
            	return i
                    + ":"
                    + com.pelletia.license.common.MessageBundle
                    .getMessage("ERR_USE_EXPIRATION");
            case 12005:
                return i + ":"
                        + com.pelletia.license.common.MessageBundle.getMessage("ERR_CPUS");
            case 12006:
                return i + ":"
                        + com.pelletia.license.common.MessageBundle.getMessage("ERR_SERIAL");
            case 12007:
                return i + ":"
                        + com.pelletia.license.common.MessageBundle.getMessage("ERR_UNITS");
			// 12008 reads ERR_FILE_IO, while 12028 reads a separate IOEXCEPTION key, so the two
			// codes show different messages.
			case 12008:
				return i + ":"
					   + com.pelletia.license.common.MessageBundle.getMessage("ERR_FILE_IO");
            // Thrown by IpAddressUtils.getLocalIp when no local address can be looked up; both use
            // the ERR_IP key.
            case 12009:
                return i + ":"
                        + com.pelletia.license.common.MessageBundle.getMessage("ERR_IP");
            case 12010:
                return i + ":"
                        + com.pelletia.license.common.MessageBundle.getMessage("DECRY_EXP");
            case 12011:
                return i + ":"
                        + com.pelletia.license.common.MessageBundle.getMessage("DAT_NOT_EXIST");
            case 12013:
                return i + ":"
                        + com.pelletia.license.common.MessageBundle.getMessage("ERR_LICENSESEE");
            case 12014:
                return i + ":"
                        + com.pelletia.license.common.MessageBundle.getMessage("QUERY_PRODUCT");
            case 12017:
                return i + ":"
                        + com.pelletia.license.common.MessageBundle.getMessage("ERR_SIGN_VALID");
            // 12018 and 12019 are the two codes LicenseCrypto.decrypt throws: 12018 for an invalid
            // key, 12019 for any other decryption failure.
            case 12018:
                return i + ":"
                       + com.pelletia.license.common.MessageBundle.getMessage("ERR_SIGN_KEY");
           case 12019:
                return i
                       + ":"
                       + com.pelletia.license.common.MessageBundle.getMessage("ERR_DESIGN_VALID");
           case 12020:
               return i
                      + ":"
                      + com.pelletia.license.common.MessageBundle.getMessage("ERR_DATE_FORMATE");
        case 12022:
              return i
                     + ":"
                     + com.pelletia.license.common.MessageBundle.getMessage("ERR_FORMAL");
           // The codes are not contiguous. Numbers such as 12002, 12012 and 12021 have no case and
           // fall to the default.
           case 12023:
               return i+":"+com.pelletia.license.common.MessageBundle.getMessage("ERR_EXPIRATION");
           case 12025:
               return i+":"+com.pelletia.license.common.MessageBundle.getMessage("ILLEGAL_LENGTH");
           case 12026:
               return i+":"+com.pelletia.license.common.MessageBundle.getMessage("FILE_NOT_EXIST");
           case 12027:
               return i+":"+com.pelletia.license.common.MessageBundle.getMessage("ERR_ENCRYPT");
           case 12028:
               return i+":"+com.pelletia.license.common.MessageBundle.getMessage("IOEXCEPTION");
           case 12031:
               return i+":"+com.pelletia.license.common.MessageBundle.getMessage("LICENSE_FILE_WRITE_EX");
           case 12032:
               return i+":"+com.pelletia.license.common.MessageBundle.getMessage("LICENSE_FILE_ROOTELEMENT_EX");
           case 12033:
               return i+":"+com.pelletia.license.common.MessageBundle.getMessage("LICENSE_FILE_ELEMENT_EX");
           case 12034:
			   return i+":"+com.pelletia.license.common.MessageBundle.getMessage("ERR_JAR_FILE");
           // Raised by LicenseCrypto.getSysInfo when the hardware list is empty or has an entry
           // that is not 17 characters long.
           case 12038:
               return i+":"+com.pelletia.license.common.MessageBundle.getMessage("ERR_GET_HARDINFOR");
            // Returned as plain text, with no code and no bundle lookup.
            default:
                return "System Error";
        }
    }
}
