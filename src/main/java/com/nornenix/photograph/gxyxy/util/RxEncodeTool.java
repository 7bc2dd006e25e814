/*
 * Base64-encodes the UTF-8 bytes of a string as a single line. For example, ab becomes YWI=.
 */
package com.nornenix.photograph.gxyxy.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 编码
 */
public class RxEncodeTool {

    /**
     * Base64编码（不换行，可放入请求头）
     */
    public static String getBase64(String str) {
        return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
