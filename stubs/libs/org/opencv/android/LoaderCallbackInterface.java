// Stand-in for OpenCV 3.4 Android's org.opencv.android.LoaderCallbackInterface: the loader's status codes and callback
package org.opencv.android;

public interface LoaderCallbackInterface {
    int SUCCESS = 0;
    int INIT_FAILED = 0xff;

    void onManagerConnected(int status);
}
