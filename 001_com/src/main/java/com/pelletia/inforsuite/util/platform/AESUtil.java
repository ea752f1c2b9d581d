package com.pelletia.inforsuite.util.platform;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * AES tokens shared with the central server: the key's bytes are the AES key (16 characters), the
 * cipher text travels as Base64.
 */
public class AESUtil {

    private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

    /**
     * Returns the Base64 cipher text, or null when the text or key cannot be used.
     */
    public static String encrypt(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, keyOf(key));
            return Base64.encodeBase64String(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the plain text, or "decryptError" on any failure, a null token included.
     */
    public static String decrypt(String token, String key) {
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, keyOf(key));
            return new String(cipher.doFinal(Base64.decodeBase64(token)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "decryptError";
        }
    }

    private static SecretKeySpec keyOf(String key) {
        return new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    }
}
