/*
 * Input checks: blank text, Chinese characters, password rules and characters not allowed in
 * folder names.
 */
package com.nornenix.photograph.gxyxy.util;

import java.util.regex.Pattern;

/**
 * 字符串判断
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        // trim removes every character up to U+0020, so a string of spaces counts as empty.
        return str == null || str.trim().length() == 0;
    }

    /**
     * 是否含有中文
     */
    public static boolean isChinese(String str) {
        return Pattern.compile("[\u4e00-\u9fa5]").matcher(str).find();
    }

    /**
     * 密码：6-16位，须同时含字母和数字
     */
    public static boolean isPwd(String str) {
        // The two lookaheads reject strings made only of digits or only of letters: "abc123"
        // passes, while "abcdef" and "1234567" fail.
        return Pattern.matches("^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,16}$", str);
    }

    /**
     * 是否含有特殊字符（文件夹名不可用）
     */
    public static boolean isRegEx(String str) {
        // The set holds ASCII and full-width punctuation, including '.', so "a.b" counts as
        // containing a special character.
        String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?\\\\\"~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        return Pattern.compile(regEx).matcher(str).find();
    }
}
