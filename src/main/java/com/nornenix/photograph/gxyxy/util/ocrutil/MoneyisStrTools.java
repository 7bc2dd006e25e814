/*
 * Checks whether text is a money amount.
 */
package com.nornenix.photograph.gxyxy.util.ocrutil;

import java.util.regex.Pattern;

/**
 * 金额格式判断
 */
public class MoneyisStrTools {

    /**
     * 是否为金额：整数部分无多余的零，最多两位小数，可为负数（红字发票）
     */
    public static boolean isNumber(String str) {
        // "12.", "0.5", "-0" and "-3.25" pass, while "012", "1.234" and "+1" fail.
        return Pattern.compile("^-?(([1-9]\\d*)|0)(\\.\\d{0,2})?$").matcher(str).matches();
    }
}
