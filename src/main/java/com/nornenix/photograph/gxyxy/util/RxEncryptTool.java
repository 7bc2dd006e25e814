/*
 * Computes MD5 digests of strings and files as hexadecimal text, and performs AES encryption and
 * decryption through one shared helper. Digest and decryption failures are printed and reported as
 * an empty string. Encryption failures surface as IllegalArgumentException from the helper. toHex
 * produces the uppercase form, and MD5 lowercases it.
 */
package com.nornenix.photograph.gxyxy.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * MD5 与 AES（AES-128/ECB/PKCS5Padding，密钥取前16字节，不足补0）
 */
public class RxEncryptTool {
    private static final String HEX = "0123456789ABCDEF";

    /**
     * 字符串的MD5，大写十六进制
     */
    public static String encryptMD5ToString(String data) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 字符串的MD5，小写十六进制
     */
    public static String MD5(String data) {
        return encryptMD5ToString(data).toLowerCase();
    }

    public static String encryptMD5File2String(String filePath) {
        return encryptMD5File2String(new File(filePath));
    }

    /**
     * 文件的MD5，大写十六进制；文件读不到时为""
     */
    public static String encryptMD5File2String(File file) {
        // Try-with-resources closes the stream on both the success and the failure path. Reading
        // in 8192-byte chunks keeps memory use fixed for large files.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            return toHex(md.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * AES加密
     */
    public static byte[] Aesencode(byte[] data, byte[] key) {
        return aes(Cipher.ENCRYPT_MODE, data, key);
    }

    /**
     * 解密二维码内容（十六进制的AES密文），失败时为""
     */
    public static String decrypt128(String hex) {
        try {
            // Each two characters form one byte, so an odd trailing character is dropped. A
            // non-hex pair throws, and the method then returns an empty string.
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return new String(aes(Cipher.DECRYPT_MODE, data, "AES_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String toHex(byte[] buf) {
        StringBuilder sb = new StringBuilder(2 * buf.length);
        for (byte b : buf) {
            // The shift and mask pick each nibble regardless of sign. For example, byte -1 gives F
            // and F, and byte 0x3A gives 3 and A.
            sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
        }
        return sb.toString();
    }

    private static byte[] aes(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            // Any cipher failure, such as bad padding during decryption, is rethrown unchecked.
            // Callers that do not catch it, like Aesencode's callers, receive it directly.
            throw new IllegalArgumentException(e);
        }
    }
}
