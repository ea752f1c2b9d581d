/*
 * Creates, once, an encrypted timestamp file in a system directory that TimeStampReader can
 * decode. createTimeStampFile resolves the path with getTimeStampPath and acts only when no file
 * exists there. It then creates the file and has setTimeStamp write a Base64 DES ciphertext of a
 * 20-character random code followed by the current yyyyMMdd date. Because an existing file is left
 * untouched, the stored date is that of the first creation.
 */
package com.pelletia.license.timestamp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

import com.pelletia.license.exception.LicenseException;
import com.pelletia.license.support.AppLogger;
import com.pelletia.license.support.MessageBundle;

/**
 * This class is used for write time stamp
 *
 */
public class TimeStampWriter {
	
	private static final AppLogger log = AppLogger.getLogger("");

	//constants
	private static String secretKeyText = "CHANGE_ME_KEY";
	
	private static String cipherName = "DES";
	
	/**
	 * Read once when the class loads; it selects the Windows branch in getTimeStampPath.
	 */
	private static String osName=System.getProperty("os.name").toUpperCase();
	
	/**
	 * Method setTimeStamp.
	 * @param file
	 */
	private void setTimeStamp(File file) throws LicenseException
	{		
		try
		{	
			//generate 20 characters, includes numbers and letters
			String devicecode = generateDeviceCode();
			log.info("SoftMessage : Create time stamp string");

			// This must be the same key slice as in TimeStampReader, or the reader cannot decrypt
			// the file.
			SecretKey key = new SecretKeySpec(secretKeyText.getBytes(), 
				2, 8, "DES");
			log.info("SoftMessage : Created key");
			
			Cipher c1 = Cipher.getInstance(cipherName);
			c1.init(Cipher.ENCRYPT_MODE,key);
			// The plain text is 28 characters, 20 code characters plus 8 date digits, turned into
			// bytes with the platform default charset.
			byte[] cipherByte = c1.doFinal(devicecode.getBytes());
			log.info("SoftMessage : Encrypte time stamp");
			
			FileWriter fw=new FileWriter(file);
			// Written as a single Base64 line without a newline, which matches the reader's single
			// readLine.
			fw.write(new String(Base64.encodeBase64(cipherByte)));
			fw.close();
			log.info("SoftMessage : Save time stamp");
		}
		catch (IOException e)
		{
			log.error("SoftMessage : IO exception in time stamp file" + e);
			throw new LicenseException(
				12028,
				MessageBundle.getMessage("IOEXCEPTION"));
		}
		catch (Exception e)
		{
			log.error("SoftMessage : Exception while encrypt time stamp" + e);
			throw new LicenseException(
					12027,
					MessageBundle.getMessage("ERR_ENCRYPT"));
		}
	}

	/**
	 * When os.name starts with WIN, the file goes under the SystemRoot environment directory's
	 * system32; otherwise it goes under /etc. The separators are literal // strings, so fileName
	 * ts.dat on Linux gives /etc//ts.dat.
	 */
	public String getTimeStampPath(String fileName){
		String path = null;
		String timepath = "/etc";
		if (osName.startsWith("WIN")){
			path = System.getenv("SystemRoot").concat("//system32").concat("//" + fileName);
		}else{
			path = timepath.concat("//" + fileName);
		}
		return path;
	}

	/**
	 * ======================================
	 * Creates the timestamp file.
	 * @throws LicenseException
	 * ======================================
	 */
	public void createTimeStampFile(String fileName) throws LicenseException
	{
		String path = getTimeStampPath(fileName);
		File file = new File(path);
		// If createNewFile succeeds but setTimeStamp then throws, an empty file remains, and later
		// calls skip it because it exists.
		if (!file.exists())
		{
			try	
			{
				file.createNewFile();
				log.info("SoftMessage : Create new time stamp file");
				setTimeStamp(file);
			}
			catch (IOException e)
			{
				log.error("SoftMessage : IO exception while creating time stamp file");
				throw new LicenseException(
					12028,
					MessageBundle.getMessage("IOEXCEPTION"));
			}
		}
	}

	private static String generateShortCode()
	{	
		SecureRandom rd=new SecureRandom();
		String devicecode = "";
		String devicecode2 = "";
		
		do
		{
		int number =(Math.abs(rd.nextInt())%10+48);
		int character=(Math.abs(rd.nextInt())%26+97);
		char num1 = (char)number;
		char num2 = (char)character;
		String dd = Character.toString(num1);
		String dd2 = Character.toString(num2);
		devicecode = devicecode + dd;
		devicecode2 = devicecode2 + dd2;
		}
		while(devicecode.length() < 6);
		
		Date now = new Date( ); 
		SimpleDateFormat f = new SimpleDateFormat ("yyyyMMdd"); 
		devicecode = devicecode2 + devicecode + f.format(now);			

		return devicecode;
	}

	/**
	 * Draws 20 distinct characters from the 36 uppercase letters and digits, using flags to redraw
	 * any index already taken. It then appends today's date as yyyyMMdd, giving 28 characters.
	 * Only 20 of the 36 symbols are used, so a free index always remains and the redraw loop ends.
	 */
	private static String generateDeviceCode()
	{		
		SecureRandom rand = new SecureRandom();
		char[] letters = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
				'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
				'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7',
				'8', '9' };
		String str = "";
		String str2 = "";
		boolean[] flags = new boolean[letters.length];
		for (int i = 0; i < 20; i++)
		{
			int index;
			do
			{
				index = rand.nextInt(letters.length);
			} while (flags[index]);
			char c = letters[index];
			str = str + c;
			flags[index] = true;
		}
		while (str.length() < 20)
		{
		};
		Date now = new Date();
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
		str = str + f.format(now);
		return str;	
	}
}
