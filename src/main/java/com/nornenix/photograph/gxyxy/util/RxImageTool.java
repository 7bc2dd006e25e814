/*
 * Bitmap helpers for the photo flow: decoding from a path or from Base64, reading size and EXIF
 * orientation without a full decode, colour adjustment through a ColorMatrix, and conversion
 * between ARGB pixels and packed 3-byte RGB arrays. Rotation and saving are passed on to
 * BitmapUtils, and updateFileFromDatabase asks the media scanner to re-read one path.
 */
package com.nornenix.photograph.gxyxy.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.util.Base64;

import java.io.File;
import java.io.IOException;

/**
 * 图片处理（旋转、保存交给 BitmapUtils）
 */
public class RxImageTool {

    public static Bitmap getBitmap(String filePath) {
        return BitmapFactory.decodeFile(filePath);
    }

    /**
     * 图片宽高 {宽, 高}
     */
    public static int[] getImageWidthHeight(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
        // no pixels, so even a large photo is measured cheaply.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    /**
     * 旋转图片，结果按旋转后的外框重新定位，与旋转中心无关
     */
    public static Bitmap rotate(Bitmap src, int degrees, float px, float py) {
        return BitmapUtils.rotate(src, degrees);
    }

    /**
     * 以 JPEG 保存（调用方都传 JPEG）
     */
    public static boolean save(Bitmap src, File file, Bitmap.CompressFormat format) {
        return BitmapUtils.Savebm(src, file.getPath());
    }

    public static boolean saveBitmap(Bitmap src, String filePath) {
        return BitmapUtils.Savebm(src, filePath);
    }

    /**
     * 调节饱和度与亮度，1 为不变
     */
    public static Bitmap getColorImage(Bitmap bitmap, float sat, float lum) {
        // The result is a new ARGB_8888 bitmap of the same size, and the source bitmap is not
        // changed.
        Bitmap bmp = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(sat);
        ColorMatrix lumMatrix = new ColorMatrix();
        lumMatrix.setScale(lum, lum, lum, 1);
        // postConcat applies the saturation first and then multiplies R, G and B by lum with alpha
        // unchanged; for example, sat 0 and lum 1.2 give a grey image 20% brighter, with channels
        // capped at 255.
        matrix.postConcat(lumMatrix);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(bmp).drawBitmap(bitmap, 0, 0, paint);
        return bmp;
    }

    /**
     * 照片 EXIF 中的旋转角度
     */
    public static int readPictureDegree(String filePath) {
        try {
            // A file without an orientation tag reads as ORIENTATION_NORMAL and ends with 0. The
            // mirrored orientations also give 0, because only the three plain rotations are
            // mapped.
            switch (new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Files that cannot be read also return 0.
        return 0;
    }

    public static Bitmap base64ToBitmap(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        // decodeByteArray returns null when the decoded bytes are not an image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 通知媒体库更新（文件已删除时从媒体库移除）
     */
    public static void updateFileFromDatabase(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    /**
     * 图片像素转为 RGB 字节，每像素3字节
     */
    public static byte[] getRGBByBitmap(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Pixels are read row by row with a stride equal to the width, so pixel (x, y) is at index
        // y * width + x.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        byte[] rgb = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            // The byte casts keep only the low 8 bits of each shift, so alpha is dropped; for
            // example, 0xFF336699 becomes 0x33, 0x66, 0x99.
            rgb[i * 3] = (byte) (pixels[i] >> 16);
            rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
            rgb[i * 3 + 2] = (byte) pixels[i];
        }
        return rgb;
    }

    /**
     * RGB 字节转为 ARGB 像素
     */
    public static int[] convertByteToColor(byte[] rgb) {
        // Bytes past the last full group of three are ignored, so 10 bytes give 3 pixels.
        int[] color = new int[rgb.length / 3];
        for (int i = 0; i < color.length; i++) {
            // & 0xFF undoes Java's sign extension, so byte 0x99 stays 153; alpha is set to opaque,
            // which makes this the inverse of getRGBByBitmap.
            color[i] = 0xFF000000 | (rgb[i * 3] & 0xFF) << 16 | (rgb[i * 3 + 1] & 0xFF) << 8 | (rgb[i * 3 + 2] & 0xFF);
        }
        return color;
    }
}
