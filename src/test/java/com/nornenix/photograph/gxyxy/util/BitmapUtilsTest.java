/*
 * Draws a white 900×1250 rectangle, turned 1° about the centre of a black 1200×1600 bitmap, and
 * saves it as PNG in the app cache. It then checks that BitmapUtils.crop, given both the bitmap
 * and that file path, returns an image sized close to the paper.
 */
package com.nornenix.photograph.gxyxy.util;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 按轮廓裁出票据（BitmapUtils.crop）
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

    // 深色背景上略斜（1°）的白纸
    @Test
    public void cropCutsOutThePaper() throws Exception {
        // Loads OpenCV's native library before crop is called.
        OpenCVLoader.initDebug();
        Bitmap photo = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.BLACK);
        // The rotation applies to the drawRect below and turns it about the bitmap centre
        // (600,800).
        canvas.rotate(1, 600, 800);
        Paint paper = new Paint();
        paper.setColor(Color.WHITE);
        canvas.drawRect(150, 150, 1050, 1400, paper);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap cut = new BitmapUtils().crop(photo, file.getPath());
        // Turned 1°, the paper's bounding box is about 900·cos1° + 1250·sin1° ≈ 922 wide and
        // 1250·cos1° + 900·sin1° ≈ 1265 tall, so each side must lie strictly between the paper's
        // size and the full photo.
        assertTrue(cut.getWidth() < 1200 && cut.getWidth() > 900);
        assertTrue(cut.getHeight() < 1600 && cut.getHeight() > 1250);
    }
}
