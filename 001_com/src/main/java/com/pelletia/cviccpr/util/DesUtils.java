/*
 * Builds and checks the text that DES-signed license signatures are compared against, and wraps
 * DES encryption and decryption with Base64 text. getKeyValue flattens a License into "name=value"
 * pairs joined by "@@". The two getLicenseValue methods put a hardware field in front of that
 * string. For the local one, the field comes from getSysInfo, which picks an OS-specific strategy
 * by reflection. For the file one, the field is the first segment of the decrypted signature, so
 * the two results can be compared directly.
 */
package com.pelletia.cviccpr.util;

import com.pelletia.cviccpr.exception.LicenseCommonException;
import com.pelletia.cviccpr.license.License;
import com.pelletia.cviccpr.log.A2Logger;
import com.pelletia.cviccpr.log.ResourceManager;
import com.pelletia.cviccpr.util.strategy.HardInfoCatcher;
import com.pelletia.cviccpr.util.strategy.HardInfoStrategy;
import com.pelletia.license.util.ConfigLoader;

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

/**
 * DesUtils Des key 加密工具类
 */
public class DesUtils {
  /**
   * 日志工具。
   *
   */
  private static final A2Logger log = A2Logger.getLogger("");

  /**
   * Uses the eight bytes of the seed's platform-charset encoding that start at the third byte, so
   * the seed must encode to at least ten bytes or SecretKeySpec rejects it.
   */
  public static Key createKey(String seedStr) {
    // 从种子字符串的第3个字节起取8个字节作为DES密钥
    SecretKey key = new SecretKeySpec(seedStr.getBytes(), 2, 8, "DES");

    return key;
  }

  /**
   * 将字符串加密为二进制再行Base64编码，返回编码的二进制字符串。
   *
   *
   * @return String 返回加密后的二进制的Base64编码。
   * @throws NoSuchAlgorithmException
   * @throws NoSuchPaddingException
   * @throws InvalidKeyException
   * @throws IllegalBlockSizeException
   * @throws BadPaddingException
   * @throws IllegalStateException
   * @throws UnsupportedEncodingException
   */
  public static String encrypt(String restr, Key key) throws NoSuchAlgorithmException, NoSuchPaddingException,
      InvalidKeyException, IllegalBlockSizeException, BadPaddingException, IllegalStateException,
      UnsupportedEncodingException {
    // The bare "DES" transformation leaves mode and padding to the provider's defaults, so decrypt
    // must request the same string to read the output back.
    Cipher cipher = Cipher.getInstance("DES");
    cipher.init(Cipher.ENCRYPT_MODE, key);
    // The plaintext is encoded with the platform default charset here, while decrypt always reads
    // the result back as GBK.
    byte[] cipherByte = cipher.doFinal(restr.getBytes());
    return new String(Base64.encodeBase64(cipherByte));
  }

  /**
   * 解密以Base64编码的DES密文字符串。
   *
   *
   * @return String 解密后的字符串。
   * @throws UnsupportedEncodingException
   * @throws LicenseCommonException
   */
  public static String decrypt(String desStr, Key key) throws LicenseCommonException, UnsupportedEncodingException {
    Cipher cipher = null;
    byte[] clearByte = null;

    try {
      cipher = Cipher.getInstance("DES");
      cipher.init(Cipher.DECRYPT_MODE, key);
      // The Base64 text is decoded first and then decrypted; a malformed or wrongly padded
      // ciphertext surfaces from doFinal and lands in the generic catch below.
      clearByte = cipher.doFinal(Base64.decodeBase64(desStr.getBytes()));
    } catch (InvalidKeyException e) {
      // A bad key maps to code 12018; every other cryptographic or decoding failure maps to 12019.
      log.error("DesUtils : Invalide key while decrypting");
      throw new LicenseCommonException(12018,
          ResourceManager.getLocaleString("ERR_SIGN_KEY"));
    } catch (Exception e) {
      log.error("DesUtils : Decrypting error" + e);
      throw new LicenseCommonException(12019,
          ResourceManager.getLocaleString("ERR_DESIGN_VALID"));
    }

    return new String(clearByte, "GBK");
  }

  /**
   * 获取 licence 中的属性值字符串 。
   *
   *
   * @return String licence 中获得的属性值字符串。
   */
  private static String getKeyValue(License license) {
    // Produces, for example, "component=X@@cpus=4@@expiration=...@@formal=true" in this fixed
    // field order, so a signature built elsewhere must use the same order.
    String resStr = "component=" + license.getComponent() + "@@" + "cpus" + "=" + license.getCpus() + "@@"
        + "expiration" + "=" + license.getExpiration() + "@@" + "ip" + "=" + license.getIp() + "@@" + "licensee"
        + "=" + license.getLicensee() + "@@" + "serial" + "=" + license.getSerial() + "@@" + "units" + "="
        + license.getUnits() + "@@" + "version" + "=" + license.getVersion() + "@@" + "formal" + "="
        + license.isFormal();

    @SuppressWarnings("rawtypes")
    Map feature = license.getFeatrueMap();

    if (feature != null) {
      @SuppressWarnings("rawtypes")
      Iterator iter = feature.keySet().iterator();
      // Feature entries follow the fixed fields in the map's own iteration order, e.g.
      // "...@@formal=true@@k1=v1@@k2=v2", so the result depends on the map keeping a stable order.
      while (iter.hasNext()) {
        String key = (String) iter.next();
        resStr = resStr + "@@" + key + "=" + feature.get(key);
      }
      return resStr;

    }
    return resStr;
  }

  /**
   * 从本地系统硬件信息来获得授权文件的License 属性值字符串 。
   *
   *
   * @return String 返回从本地系统硬件信息来获得授权文件的Licence 属性值字符串。
   * @throws LicenseCommonException
   */

  public static String getLicenseValueBasedLocal(License license) throws LicenseCommonException {
    String resStr = getKeyValue(license);

    // set HardInfo
    @SuppressWarnings("rawtypes")
    List macList = getSysInfo();

    // Only the first surviving hardware entry is used, giving "HardInfo=<entry>@@component=...".
    resStr = "HardInfo" + "=" + macList.get(0) + "@@" + resStr;
    return resStr;
  }

  /**
   * 从文件读出的信息来获得授权文件的License 属性值字符串 。
   *
   *
   * @return String 返回从文件读出的信息来获得授权文件的Licence 属性值字符串。
   * @throws LicenseCommonException
   * @throws UnsupportedEncodingException
   */
  public static String getLicenseValueBasedFile(License license)
      throws LicenseCommonException, UnsupportedEncodingException {
    // 获得 licence 对象中的属性值字符串
    String resStr = getKeyValue(license);

    // decrypt with des
    String decryptStr = DesUtils.decrypt(license.getSignature(),
        DesUtils.createKey("800625" + DesUtils.seed() + "791115"));

    // If the signature decrypts to "HardInfo=abc@@component=...", this keeps "HardInfo=abc" and
    // adds the license's own fields. A decrypted text without "@@" makes indexOf return -1, and
    // substring then throws.
    resStr = decryptStr.substring(0, decryptStr.indexOf("@@")) + "@@" + resStr;
    return resStr;
  }

  /**
   * 获得本机硬件信息列表，用来判断硬件信息是否存在于License文件中 。
   *
   *
   * @return List 获得硬件信息列表。
   * @throws LicenseCommonException
   */
  public static List getSysInfo() throws LicenseCommonException {

    HardInfoCatcher catcher = new HardInfoCatcher();
    String path = "com.pelletia.cviccpr.util.strategy.";
    try {
      // The strategy class name comes from configuration and is resolved inside the strategy
      // package. Reflection failures are only logged, and getHardInfo is still called on the
      // catcher.
      final Class<?> c = Class.forName(path + ConfigLoader.getOsClassName());

      final HardInfoStrategy str = (HardInfoStrategy) c.newInstance();

      catcher.setHardInfoStrategy(str);

    } catch (ClassNotFoundException e) {
      log.error("DesUtils : Catch ClassNotFound exception");
    } catch (InstantiationException e) {
      log.error("DesUtils : Catch Instantiation exception");
    } catch (IllegalAccessException e) {
      log.error("DesUtils : Catch IllegalAccess exception");
    }

    @SuppressWarnings("rawtypes")
    List resultList = catcher.getHardInfo();

    boolean wrong = false;
    // Empty strings and entries shorter than 6 or longer than 128 characters are dropped, so a
    // 5-character entry is removed and a 6-character one kept.
    if (resultList.size() != 0) {
      // 去掉空的或长度不在6到128之间的条目
      for (int i = 0; i < resultList.size(); i++) {
        if (resultList.get(i).equals("") || ((String) resultList.get(i)).length() < 6
            || ((String) resultList.get(i)).length() > 128) {
          String addr = resultList.get(i).toString();
          resultList.remove(addr);
          // After a removal the later entries shift down one place, so the index is stepped back
          // to re-examine the same slot.
          i--;
        }
      }
    } else {
      // Only a list that is empty before filtering raises error 12038; a list emptied by the
      // filter is returned empty.
      wrong = true;
    }

    if (wrong) {
      throw new LicenseCommonException(12038,
          ResourceManager.getLocaleString("ERR_GET_HARDINFOR"));
    }

    return resultList;
  }

  /**
   * Returns a seed to encrypt/decrypt.
   *
   * @return String
   **/

  private static String seed() {

    // The returned digits are joined between the two fixed strings in getLicenseValueBasedFile to
    // form the seed passed to createKey.
    int i = 19;

    return String.valueOf(i);

  }
}
