/*
 * Builds and decrypts license strings. License fields are flattened into one "key=value" string
 * joined by "@@". That string is prefixed either with the machine's first hardware address or with
 * the first 26 characters of the decrypted license signature. DES keys come from 8 bytes of a seed
 * string, ciphertext travels as Base64 text, and hardware addresses are gathered through a
 * strategy class that ConfigLoader picks for the running OS.
 */
package com.pelletia.license.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

import com.pelletia.license.util.hardinfo.HardInfoCatcher2;
import com.pelletia.license.util.hardinfo.HardInfoStrategy2;

public class LicenseCrypto {

	private final static com.pelletia.license.common.AppLogger LOGGER = com.pelletia.license.common.AppLogger
			.getLogger("");

	/**
	 * Builds a DES key from the 8 bytes of the seed that start at offset 2.
	 */
	public static Key createDesKey(String seedStr) {
		// Uses bytes 2 to 9 of the seed in the platform default charset. A seed shorter than 10
		// bytes makes SecretKeySpec throw IllegalArgumentException.
		SecretKey key = new SecretKeySpec(seedStr.getBytes(), 2, 8, "DES");

		return key;
	}

	/**
	 * Encrypts the text with DES and returns the result Base64-encoded.
	 */
	public static String encrypt(String restr, Key key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IllegalStateException, UnsupportedEncodingException {
	
		// The bare "DES" name takes the provider's default mode and padding, so decrypt must use
		// the same name to read this output.
		Cipher cipher = Cipher.getInstance("DES");
		
		cipher.init(Cipher.ENCRYPT_MODE, key);

		// getBytes uses the platform default charset, and decrypt decodes with it too, so both
		// sides need the same default for non-ASCII text.
		byte[] cipherByte = cipher.doFinal(restr.getBytes());
		return new String(Base64.encodeBase64(cipherByte));
	}
		

	/**
	 * Decrypts a Base64-encoded DES text.
	 */
	public static String decrypt(String desStr, Key key) throws com.pelletia.license.exception.LicenseException {


		Cipher cipher = null;
		byte[] clearByte = null;
		try {
			cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			clearByte = cipher.doFinal(Base64.decodeBase64(desStr.getBytes()));
		} catch (InvalidKeyException invalidKey) {
			LOGGER.error("DesUtils : Invalide key while decrypting");
			throw new com.pelletia.license.exception.LicenseException(12018,
					com.pelletia.license.common.MessageBundle.getMessage("ERR_SIGN_KEY"));
		} catch (Exception e) {
			LOGGER.error("DesUtils : Decrypting error" + e);
			throw new com.pelletia.license.exception.LicenseException(12019,
					com.pelletia.license.common.MessageBundle.getMessage("ERR_DESIGN_VALID"));
		}
		return new String(clearByte);
	}

	private static String buildLicenseFields(com.pelletia.license.core.LicenseInfo license) {
		
		// The field order is fixed and must match wherever this string is compared. A null getter
		// value appears as the text "null".
		String resStr = "component" + LicenseConstants.EQUALS_SIGN + license.getComponent()
				+ LicenseConstants.FIELD_SEPARATOR +"cpus" + LicenseConstants.EQUALS_SIGN + license.getCpus() + LicenseConstants.FIELD_SEPARATOR
				+ "expiration" + LicenseConstants.EQUALS_SIGN + license.getExpiration() + LicenseConstants.FIELD_SEPARATOR
				+ "ip" + LicenseConstants.EQUALS_SIGN + license.getIp() + LicenseConstants.FIELD_SEPARATOR
				+ "licensee" + LicenseConstants.EQUALS_SIGN + license.getLicensee() + LicenseConstants.FIELD_SEPARATOR
				+ "serial" + LicenseConstants.EQUALS_SIGN + license.getSerial() + LicenseConstants.FIELD_SEPARATOR
				+ "units" + LicenseConstants.EQUALS_SIGN + license.getUnits() + LicenseConstants.FIELD_SEPARATOR
				+ "version" + LicenseConstants.EQUALS_SIGN + license.getVersion()+ LicenseConstants.FIELD_SEPARATOR
				+ "formal" + LicenseConstants.EQUALS_SIGN + license.getFormal();
		Map feature = license.getFeatrueMap();
		if(feature!=null){
			Iterator iter = feature.keySet().iterator();
		      while(iter.hasNext()){
		    	  String key = (String)iter.next();
		    	  // Extra features follow in the map's iteration order, which for a HashMap is not
		    	  // fixed.
		    	  resStr+= (LicenseConstants.FIELD_SEPARATOR + key + LicenseConstants.EQUALS_SIGN + feature.get(key)); 
		      }
		}
		return resStr;
		
	}

	public static String buildHardInfoLicenseString(com.pelletia.license.core.LicenseInfo license) throws com.pelletia.license.exception.LicenseException
	{
		String resStr = buildLicenseFields(license);
		List macList = getSysInfo();
		// The result looks like "HardInfo=<first address>@@component=...@@cpus=...".
		resStr = LicenseConstants.HARD_INFO_KEY + LicenseConstants.EQUALS_SIGN
				+ macList.get(0) + LicenseConstants.FIELD_SEPARATOR
				+ resStr;
		
		return resStr;
	}
	
	public static String buildSignedLicenseString(com.pelletia.license.core.LicenseInfo license) throws com.pelletia.license.exception.LicenseException {


		String resStr = buildLicenseFields(license);
		// The key seed is FIRST_SEED_PART, then getSeedSuffix, then SECOND_SEED_PART.
		String decryptStr = decrypt(license.getSignature(),
				createDesKey(LicenseConstants.FIRST_SEED_PART + getSeedSuffix()
						+ LicenseConstants.SECOND_SEED_PART));
		// The decrypted signature must be at least 26 characters long, or substring throws
		// StringIndexOutOfBoundsException.
		resStr = decryptStr.substring(0, 26) + LicenseConstants.FIELD_SEPARATOR
				+ resStr;
		return resStr;
	}

	/**
	 * Collects the hardware information through the strategy class configured for the current OS.
	 * @return list of hardware addresses, each 17 characters long
	 */
	public static List getSysInfo() throws com.pelletia.license.exception.LicenseException
	{
        HardInfoCatcher2 hardInfoCatcher2 = new HardInfoCatcher2();
        String path="com.pelletia.cviccpr.util.strategy.";
        try {
            // The class name is ConfigLoader's OS lookup appended to the strategy package.
            // Reflection errors are only logged, and collection still goes ahead.
            Class strategyClass =Class.forName(path+ConfigLoader.getOsClassName());
            hardInfoCatcher2.setHardInfoStrategy((HardInfoStrategy2)(strategyClass.newInstance()));
        } catch (ClassNotFoundException e) {
            LOGGER.error("DesUtils : Catch ClassNotFound exception");
        } catch (InstantiationException e) {
            LOGGER.error("DesUtils : Catch Instantiation exception");
        } catch (IllegalAccessException e) {
            LOGGER.error("DesUtils : Catch IllegalAccess exception");
        }
        List addressList = hardInfoCatcher2.getHardInfo();
        boolean wrong = false;
        // An empty list, or any entry that is "" or not exactly 17 characters long, raises code
        // 12038. For example, a list with one 16-character entry fails.
        if(addressList.size()!=0){
        	for(int i =0; i<addressList.size();i++){
        		if(addressList.get(i).equals("")||((String)addressList.get(i)).length()!=17){
        			wrong = true;
        			break;
        		}
        	}
        }else{
        	wrong = true;
        }
        if(wrong==true){
        	 throw new com.pelletia.license.exception.LicenseException(12038,com.pelletia.license.common.MessageBundle.getMessage("ERR_GET_HARDINFOR"));
        }
		return addressList;
	}
	private static String getSeedSuffix() {
		int suffix = 19;
		return String.valueOf(suffix);
	}
}
