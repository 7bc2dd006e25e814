/*
 * Two string extractors: one collects text between fullwidth 【 】 brackets using a regex, the other
 * splits on semicolons and takes text between the first ASCII ( and ) of each piece.
 */
package com.nornenix.photograph.gxyxy.util.ocrutil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParsingStr {

    /**
     * 提取字符串的法则，提取【】之间的内容
     */
    public static List<String> extractMessageByRegular(String msg) {
        List<String> list = new ArrayList<String>();
        // Matches 【, then any run without 】, then 】; "a【x】b【】" yields "x" and "", as substring
        // drops one character at each end.
        Pattern p = Pattern.compile("(\\【[^\\】]*\\】)");
        Matcher m = p.matcher(msg);
        while (m.find()) {
            list.add(m.group().substring(1, m.group().length() - 1));
        }
        return list;
    }

    //将（）中的英文括号中的内容提取出来
    public static List<String> getBracketsValue(String str) {
        List<String> list2 = new ArrayList<String>();
        String[] neirongs = str.split(";");
        for (int i = 0; i < neirongs.length; i++) {
            // "a(1);b(2)" gives ["1", "2"]; a piece with no ")" makes index2 -1 and substring
            // throws.
            int index1 = neirongs[i].indexOf("(");
            int index2 = neirongs[i].indexOf(")");
            String zhi = neirongs[i].substring(index1 + 1, index2);
            list2.add(zhi);
        }
        return list2;
    }


    public static void main(String[] str) {
        // This text uses ASCII square brackets, so the regex above finds no match and nothing is
        // printed.
        String strings = "PerformanceManager[第1个中括号]Product[第2个中括号]<[第3个中括号]79~";
        List<String> list = ParsingStr.extractMessageByRegular(strings);
        for (int i = 0; i < list.size(); i++) {
            System.out.println(i + "-->" + list.get(i));
        }

        String string1="1,2,3,4,5";
        System.out.println("----->"+string1);

        String[] strings2=string1.split(",");
        for (int i = 0; i <strings2.length; i++) {
            System.out.println("----->"+strings2[i]);
        }
    }


}
