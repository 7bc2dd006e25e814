/*
 * Deletes the app cache directory when the installed version code is higher than the one saved
 * under AppVersionCode, which defaults to 15 when nothing is saved.
 */
package com.nornenix.photograph.gxyxy.util;

import android.content.Context;

/**
 * 数据清理
 */
public class DataCleaner {

    /**
     * 与 LoadActicity 相同的版本判断：新版本首次启动（尚未登录保存版本号）时清除缓存
     */
    public static void clearDataIfCodeMatches(Context context) {
        if (AppTools.getAppVersionCode(context) > SpUtil.getInt(context, "AppVersionCode", 15)) {
            TxtFileUtils.deleteDir(context.getCacheDir());
        }
    }
}
