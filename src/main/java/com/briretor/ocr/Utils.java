/*
 * Exposes methods implemented in the native-lib JNI library, with no Java logic of its own; the
 * image methods take pixels as an int array plus its width and height.
 */
package com.briretor.ocr;

public class Utils {
    public native String stringFromJNI();

    public native boolean LoadRes(String sPath);

    public native int ClassifyImageType(int[] ImageBuf, int Width, int Height);

    public native int[] FindObjectCorner(int[] ImageBuf, int Width, int Height);

    public native int[] IPBleaching(int[] ImageBuf, int Width, int Height, int nLevel);

    public native String RecogChar(int[] ImageBuf, int Width, int Height, int nCmd);

    public native String Recog(int[] ImageBuf, int Width, int Height, int nCmd);

    public native void SetOutputConfidence(boolean bOutput);

    public native int getCutImageDataWidth();

    public native int getCutImageDataHeight();

    public native int[] getCutImageData();

    public native int[] RenderImage(int[] ImageBuf, int Width, int Height, int[] Points);


    public static boolean bInited;
    static {
        // Runs once at class initialization, binding every native method before first use; if the
        // library cannot be found, this throws UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }
}
