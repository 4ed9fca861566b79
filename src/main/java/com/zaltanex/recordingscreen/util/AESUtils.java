/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding. The key is a 16-character
 * string whose UTF-8 bytes are used directly. Ciphertext travels as Base64 text, so Decrypt takes
 * what Encrypt returns for the same key.
 */
package com.zaltanex.recordingscreen.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 *  AES加解密
 *
 */
public class AESUtils {


    /**
     * Returns null for a null or wrongly sized key, but an empty string for any other failure,
     * such as a null source or a non-ASCII key whose UTF-8 bytes exceed 16.
     */
    public static String Encrypt(String sSrc, String sKey) {
        try {
            if (sKey == null) {
                System.out.print("Key为空null");
                return null;
            }
            // 判断Key是否为16位
            if (sKey.length() != 16) {
                System.out.print("Key长度不是16位");
                return null;
            }
            byte[] raw = sKey.getBytes("utf-8");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(sSrc.getBytes("utf-8"));

            // Base64.DEFAULT wraps long output and ends with a newline, which the DEFAULT decoder
            // in Decrypt ignores.
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            return "";
        }
    }


    public static String Decrypt(String sSrc, String sKey) {
        try {
            // 判断Key是否正确
            if (sKey == null) {
                System.out.print("Key为空null");
                return null;
            }
            // 判断Key是否为16位
            if (sKey.length() != 16) {
                System.out.print("Key长度不是16位");
                return null;
            }

            byte[] raw = sKey.getBytes("utf-8");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            // Text that is not valid Base64 throws here, and the outer catch turns that into null.
            byte[] encrypted = Base64.decode(sSrc, Base64.DEFAULT);
            try {
                // A wrong key usually fails here with a padding error, giving null rather than
                // garbled text.
                byte[] original = cipher.doFinal(encrypted);
                return new String(original, "utf-8");
            } catch (Exception e) {
                System.out.println(e.toString());
                return null;
            }
        } catch (Exception e) {
            System.out.println(e.toString());
            return null;
        }
    }

}
