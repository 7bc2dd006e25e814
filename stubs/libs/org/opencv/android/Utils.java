// Stand-in for OpenCV 3.4 Android's org.opencv.android.Utils: copies pixels between Bitmap (ARGB_8888) and Mat (RGBA)
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    /**
     * Bitmap → 4 通道 RGBA 的 Mat（大小同 Bitmap）
     */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        // getPixels yields non-premultiplied colors, so translucent pixels reach the Mat
        // unpremultiplied, whereas OpenCV's bitmapToMat copies the bitmap's premultiplied bytes as
        // they are.
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            rgba[i * 4] = (byte) (c >> 16);
            rgba[i * 4 + 1] = (byte) (c >> 8);
            rgba[i * 4 + 2] = (byte) c;
            rgba[i * 4 + 3] = (byte) (c >>> 24);
        }
        mat.create(h, w, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    /**
     * 1 通道（灰度）、3 通道（RGB）或 4 通道（RGBA）的 Mat → 同样大小的 Bitmap
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        if (mat.cols() != w || mat.rows() != h) {
            throw new CvException("Mat " + mat.cols() + "x" + mat.rows() + " 与 Bitmap " + w + "x" + h + " 大小不同");
        }
        Mat rgba = new Mat();
        if (mat.type() == CvType.CV_8UC1) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.type() == CvType.CV_8UC3) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        } else if (mat.type() == CvType.CV_8UC4) {
            mat.copyTo(rgba);
        } else {
            throw new CvException("不支持的 Mat 类型 " + CvType.typeToString(mat.type()));
        }
        byte[] bytes = new byte[w * h * 4];
        rgba.get(0, 0, bytes);
        rgba.release();
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (bytes[i * 4 + 3] & 0xff) << 24 | (bytes[i * 4] & 0xff) << 16
                    | (bytes[i * 4 + 1] & 0xff) << 8 | (bytes[i * 4 + 2] & 0xff);
        }
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
