/*
 * Chooses the app's locale from the saved language setting and applies it in two ways. setLocal
 * wraps a Context in a new configuration, while setApplicationLanguage changes the application
 * Resources and the JVM default locale in place. The system locale used when following the system
 * is held in a static field. That field is captured at class load and refreshed by
 * saveSystemCurrentLanguage, so it must be refreshed before reapplying after a system language
 * change.
 */
package com.nornenix.photograph.gxyxy.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.nornenix.photograph.R;

import java.util.Locale;

/**
 * 多语言：1 简体中文，2 繁體中文，3 English，未选择时跟随系统；选择保存在 SpUtil "language"
 */
public class LocalManageUtil {
    /**
     * Captured when the class loads. Later changes to the default locale made by
     * setApplicationLanguage do not touch it.
     */
    private static Locale systemLocale = Locale.getDefault();

    private static Locale getSetLanguageLocale(Context context) {
        switch (SpUtil.getInt(context, "language", 0)) {
            case 1:
                return Locale.SIMPLIFIED_CHINESE;
            case 2:
                return Locale.TRADITIONAL_CHINESE;
            case 3:
                return Locale.ENGLISH;
            default:
                // Any value other than 1 to 3, including the default 0, falls back to the
                // remembered system locale.
                return systemLocale;
        }
    }

    /**
     * 当前语言的名称
     */
    public static String getSelectLanguage(Context context) {
        switch (SpUtil.getInt(context, "language", 0)) {
            case 1:
                return context.getString(R.string.str_lg_cn);
            case 2:
                return context.getString(R.string.str_lg_tw);
            case 3:
                return context.getString(R.string.str_lg_en);
            default:
                return context.getString(R.string.str_lg_sys);
        }
    }

    /**
     * 请求头 language 的值，如 zh-CN、zh-TW、en
     */
    public static String getHeadLanguage(Context context) {
        return getSetLanguageLocale(context).toLanguageTag();
    }

    public static void saveSelectLanguage(Context context, int select) {
        SpUtil.putInt(context, "language", select);
        // Applies the new choice at once to the application Resources and the default locale.
        setApplicationLanguage(context);
    }

    /**
     * 记下系统语言（跟随系统时使用）
     */
    public static void saveSystemCurrentLanguage(Context context) {
        systemLocale = Resources.getSystem().getConfiguration().locale;
    }

    /**
     * 用所选语言包裹 Context
     */
    public static Context setLocal(Context context) {
        // The configuration is copied, so the source context is left unchanged. Only the returned
        // context carries the chosen locale.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(getSetLanguageLocale(context));
        return context.createConfigurationContext(config);
    }

    public static void onConfigurationChanged(Context context) {
        // The system locale is refreshed first, so that when following the system, the reapplied
        // locale is the new one.
        saveSystemCurrentLanguage(context);
        setApplicationLanguage(context);
    }

    /**
     * 应用的 Resources 改用所选语言
     */
    public static void setApplicationLanguage(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        Configuration config = resources.getConfiguration();
        Locale locale = getSetLanguageLocale(context);
        config.setLocale(locale);
        // Also sets the JVM default locale, which affects every Locale.getDefault caller in the
        // process.
        Locale.setDefault(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
