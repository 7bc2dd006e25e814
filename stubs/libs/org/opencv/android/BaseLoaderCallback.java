// Stand-in for OpenCV 3.4 Android's org.opencv.android.BaseLoaderCallback: a failed load closes the activity
package org.opencv.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback implements LoaderCallbackInterface {
    protected Context mAppContext;

    public BaseLoaderCallback(Context AppContext) {
        mAppContext = AppContext;
    }

    @Override
    public void onManagerConnected(int status) {
        // Finishes straight away; OpenCV first shows an alert dialog before finishing.
        if (status != SUCCESS) {
            Log.e("BaseLoaderCallback", "OpenCV 初始化失败，状态 " + status);
            if (mAppContext instanceof Activity) {
                ((Activity) mAppContext).finish();
            }
        }
    }
}
