package com.nornenix.photograph.gxyxy.view;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 剪裁点：按 左上、右上、右下、左下 设置和读回，读回的是副本；整图剪裁后可恢复备份（ClipActivity 的“范围”按钮）
 */
@RunWith(RobolectricTestRunner.class)
public class CropImageViewTest {

    @Test
    public void cropPointsKeepOrderAndAreCopies() {
        CropImageView view = new CropImageView(RuntimeEnvironment.getApplication(), null);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        Point[] points = {new Point(10, 5), new Point(190, 8), new Point(185, 95), new Point(12, 90)};
        view.setCropPoints(points);

        Point[] backup = view.getCropPoints();
        assertArrayEquals(points, backup);
        //改动读回的副本不影响控件
        view.getCropPoints()[1].set(0, 0);
        assertArrayEquals(points, view.getCropPoints());

        view.setFullImgCrop();
        assertArrayEquals(new Point[]{new Point(0, 0), new Point(200, 0), new Point(200, 100), new Point(0, 100)},
                view.getCropPoints());
        //备份不随整图剪裁改变
        assertArrayEquals(points, backup);

        view.setCropPoints(backup);
        assertArrayEquals(points, view.getCropPoints());
    }
}
