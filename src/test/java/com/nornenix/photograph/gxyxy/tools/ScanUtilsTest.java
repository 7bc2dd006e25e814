/*
 * Checks ScanUtils.getMaxCosine on a right trapezoid, whose largest corner cosine shows it is not
 * a rectangle.
 */
package com.nornenix.photograph.gxyxy.tools;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 四边形各角的最大余弦（接近 0 才像矩形）
 */
@RunWith(RobolectricTestRunner.class)
public class ScanUtilsTest {

    // 直角梯形：前两个角是直角，另两个是 135° 和 45°
    @Test
    public void rightTrapezoidIsNotARectangle() {
        ArrayList<Point> quad = new ArrayList<>(Arrays.asList(new Point(0, 0), new Point(0, 100), new Point(100, 100), new Point(100, -100)));
        // At (100,-100) the edges point along (-100,100) and (0,200), a 45° corner with cosine
        // √0.5 ≈ 0.7071; the right angles give 0, so no corner gives more.
        assertEquals(Math.sqrt(0.5), ScanUtils.getMaxCosine(0.0, quad), 1e-6);
    }
}
