/*
 * Decrypts the one-line file that TimeStampWriter produces and splits the clear text into a random
 * prefix and a date suffix. readTimeStamp stores the text, and getSoftRedom and getSoftDate slice
 * it, so a successful read must come first.
 */
package com.pelletia.license.timestamp;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

import com.pelletia.license.exception.LicenseException;
import com.pelletia.license.support.AppLogger;
import com.pelletia.license.support.MessageBundle;

/**
 * This class is used for extract time stamp
 *
 */
public class TimeStampReader {
	
	private static final AppLogger log = AppLogger.getLogger("");

	//constants
	private static String cipherName = "DES";
	
	/**
	 * The prefix length; the rest of the decrypted text is the date.
	 */
	private static int randomLength = 20;
	
	private static String secretKeyText = "CHANGE_ME_KEY";
	
	/**
	 * Stays empty until readTimeStamp decrypts a file.
	 */
	private String timeStampText = "";
	
	//every key has randomLength chars and an eight units expiration date
	private static int minLength = 20;
	
	/**
	 * Method readTimeStamp.
	 * @param file
	 */
	public void readTimeStamp(String file) throws LicenseException
	{		
		try
		{
			FileReader fr = new FileReader(file);
			BufferedReader br = new BufferedReader(fr);
			String Line=br.readLine();
			log.info("ExtracMessage : Read time stamp");
			
			// The DES key is the eight bytes starting at offset 2 of the key text's bytes.
			// TimeStampWriter uses the same slice, so both classes must keep the same text and
			// offsets.
			SecretKey key = new SecretKeySpec(secretKeyText.getBytes(), 
				2, 8, "DES");
			log.info("ExtracMessage : Created key");
			
			Cipher cipher = Cipher.getInstance(cipherName);
			cipher.init(Cipher.DECRYPT_MODE, key);
			// Only the first line is used; it is Base64-decoded and then decrypted. An empty file
			// gives a null line, which fails here and is reported as 12027.
			byte[] clearByte = cipher.doFinal(Base64.decodeBase64(Line.getBytes()));
			log.info("ExtracMessage : Decrypt time stamp");
			
			timeStampText = new String(clearByte);
			log.info("ExtracMessage : Get time stamp string");
			
			// Writer output is 28 characters, 20 random ones plus the eight yyyyMMdd digits, so
			// anything under 20 raises 12025.
			if (timeStampText.length() < minLength)
			{
				log.error("ExtracMessage : Length of time stamp information is wrong");
				throw new LicenseException(
					12025,
					MessageBundle.getMessage("ILLEGAL_LENGTH"));
			}
		}
		catch (LicenseException e)
		{
			// Rethrown first so the length error is not rewrapped as 12027 by the generic handler.
			throw e;
		}
		catch (FileNotFoundException e)
		{
			log.error("ExtracMessage : Time stamp file doesn't exist");
			throw new LicenseException(
				12026,
				MessageBundle.getMessage("FILE_NOT_EXIST"));
		}
		catch (Exception e)
		{
			log.error("ExtracMessage : Exception while decrypt time stamp" + e);
			throw new LicenseException(
					12027,
					MessageBundle.getMessage("ERR_ENCRYPT"));
		}
	}
	
	/**
	 * Method getSoftRedom.
	 * @return String
	 */
	public String getSoftRedom() throws LicenseException
	{
		// While the text is still empty, as before any read, substring throws
		// StringIndexOutOfBoundsException.
		return timeStampText.substring(0,randomLength);
	}

	/**
	 * Method getSoftDate.
	 * @return String
	 */
	public String getSoftDate() throws LicenseException
	{
		// For writer output, this is the eight-digit yyyyMMdd creation date.
		return timeStampText.substring(randomLength);
	}
}
