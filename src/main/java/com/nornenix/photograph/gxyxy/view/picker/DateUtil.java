/*
 * Small date helpers for the picker: splitting a "yyyy-MM-dd" string into numbers, and reading the
 * current year and today's date from the device clock.
 */
package com.nornenix.photograph.gxyxy.view.picker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateUtil {

    /**
     * "yyyy-MM-dd" 拆成 [年, 月, 日]
     */
    public static List<Integer> getDateForString(String date) {
        List<Integer> list = new ArrayList<>();
        // Example: "2024-06-05" gives [2024, 6, 5], with leading zeros dropped. A part that is not
        // a number throws NumberFormatException.
        for (String part : date.split("-")) {
            list.add(Integer.parseInt(part.trim()));
        }
        return list;
    }

    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * 今天，格式 "yyyy-MM-dd"
     */
    public static String getToday() {
        // Formats in the device's default time zone. The fixed locale keeps the output in Western
        // digits whatever the system language.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }
}
