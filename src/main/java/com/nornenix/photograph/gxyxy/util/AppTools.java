/*
 * Static helpers that read the app's own package version, the size of its cache directory, the
 * state of the active network, and whether the saved server version enables the newer upload
 * interface. Each helper takes a Context and keeps no state.
 */
package com.nornenix.photograph.gxyxy.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 应用版本、缓存与网络
 */
public class AppTools {

    public static String getAppVersion(Context context) {
        try {
            // NameNotFoundException is caught and turned into an empty string. The version-code
            // method below returns 0 in the same case.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * 缓存大小
     */
    public static String getCacheSize(Context context) {
        // Delegates to FileSizeUtil, so the result is text such as 0B or 12.30KB, not a number.
        return FileSizeUtil.getFileOrFilesSize(context.getCacheDir().getPath());
    }

    public static boolean isNetWorkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Requires both an active network and a connected state. With no active network, the
        // result is false.
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Checks only the type of the active network, not whether it is connected.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 是否使用新版上传接口：服务端版本号（登录时保存的 versionnum）不低于 10000010
     */
    public static boolean version(Context context) {
        return SpUtil.getInt(context, "versionnum", 0) >= 10000010;
    }
}
