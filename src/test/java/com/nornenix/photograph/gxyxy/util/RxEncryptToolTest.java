package com.nornenix.photograph.gxyxy.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * 登录（MD5 后 AES）、修改密码（AES）与二维码（decrypt128）共用的 AES：密钥为占位符的前16字节
 */
public class RxEncryptToolTest {
    private static final byte[] KEY = "AES_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);

    private static String serverDecrypt(String hex) throws Exception {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("AES_KEY_PLACEHOL".getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }

    @Test
    public void loginAndRevisePasswordsDecryptWithTheAes128Key() throws Exception {
        // LoginActivity：isMd5Pwd 时 pwd = toHex(Aesencode(MD5(pwd)))
        String md5 = RxEncryptTool.MD5("123456");
        assertEquals("e10adc3949ba59abbe56e057f20f883e", md5);
        String login = RxEncryptTool.toHex(RxEncryptTool.Aesencode(md5.getBytes("utf-8"), KEY));
        assertEquals(md5, serverDecrypt(login));
        assertEquals(login.toUpperCase(), login);
        // RevisePwdActivity：oldpass/newpass = toHex(Aesencode(明文))
        String revise = RxEncryptTool.toHex(RxEncryptTool.Aesencode("abc12345".getBytes(), KEY));
        assertEquals("abc12345", serverDecrypt(revise));
    }

    @Test
    public void qrPayloadDecryptsWithTheSameKey() {
        String json = "{\"serverurl\":\"http://127.0.0.1:8080/SiitApp\",\"opparam\":\"组织A\",\"logininfo\":\"u1\"}";
        String payload = RxEncryptTool.toHex(RxEncryptTool.Aesencode(json.getBytes(StandardCharsets.UTF_8), KEY));
        assertEquals(json, RxEncryptTool.decrypt128(payload));
        assertEquals(json, RxEncryptTool.decrypt128(payload.toLowerCase()));
        // 不是本应用的二维码：空串，调用方的 JSONException 即"二维码错误"
        assertEquals("", RxEncryptTool.decrypt128("hello"));
    }
}
