/*
 * Converts dp to pixels and reports the screen size from the current display metrics. getScreenW
 * and getScreenH return the same values as the display getters.
 */
package com.nornenix.photograph.gxyxy.util;

import android.content.Context;

/**
 * 尺寸换算与屏幕宽高（像素）
 */
public class DensityUtils {

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncation rounds to the nearest pixel. For example, 10 dp at density
        // 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getDisplayWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenW(Context context) {
        return getDisplayWidth(context);
    }

    public static int getScreenH(Context context) {
        return getDisplayHeight(context);
    }
}
