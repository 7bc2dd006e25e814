// Stand-in for OpenCV 3.4 Android's org.opencv.android.OpenCVLoader: loads openpnp's OpenCV 4 natives (nu.pattern.OpenCV)
package org.opencv.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class OpenCVLoader {
    private static boolean loaded;

    /**
     * 加载本地库（openpnp 包里对应本机的 libopencv_java），成功返回 true
     */
    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable e) {
                Log.e("OpenCVLoader", "OpenCV 本地库加载失败", e);
            }
        }
        return loaded;
    }

    /**
     * 再试一次加载，结果稍后在主线程交给 callback
     */
    public static boolean initAsync(String Version, Context AppContext, final LoaderCallbackInterface Callback) {
        // Version is ignored and no OpenCV Manager is bound; the natives load in-process and the
        // status is posted.
        final boolean ok = initDebug();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Callback.onManagerConnected(ok ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
            }
        });
        return ok;
    }
}
