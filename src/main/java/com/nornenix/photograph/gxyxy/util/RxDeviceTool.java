/*
 * Returns device details: a persistent random identifier stored through SpUtil, plus the
 * manufacturer, model, OS release and network operator name from the platform.
 */
package com.nornenix.photograph.gxyxy.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * 设备信息
 */
public class RxDeviceTool {

    /**
     * 本机标识：首次取用时生成并保存，之后不变
     */
    public static String getIMEI(Context context, String account, String customercode) {
        String id = SpUtil.getString(context, "deviceid");
        // An empty saved value means none was stored yet. A random UUID is then generated and
        // saved, so later calls return the same text until the saved value is removed.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            SpUtil.putString(context, "deviceid", id);
        }
        return id;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getNetworkOperatorName(Context context) {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    }
}
