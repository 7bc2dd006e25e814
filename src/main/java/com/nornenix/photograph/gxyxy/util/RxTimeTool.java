/*
 * Time text helpers based on SimpleDateFormat, which uses the device's default time zone.
 */
package com.nornenix.photograph.gxyxy.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间
 */
public class RxTimeTool {

    /**
     * 当前时间 yyyyMMddHHmmss
     */
    public static String getTime() {
        // A new formatter on each call. The 14-digit fixed-width result sorts in time order as
        // plain text.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /**
     * 按格式把时间字符串转为毫秒，格式不符时为-1
     */
    public static long string2Milliseconds(String time, SimpleDateFormat format) {
        try {
            // How strictly the text is parsed depends on the format object the caller passes.
            return format.parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return -1;
        }
    }
}
