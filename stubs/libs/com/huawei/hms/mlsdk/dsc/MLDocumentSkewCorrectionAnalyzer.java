// Stand-in for HMS ML Kit's MLDocumentSkewCorrectionAnalyzer: the document is the largest four-cornered outline OpenCV finds, else the whole frame
package com.huawei.hms.mlsdk.dsc;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.mlsdk.common.MLFrame;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

public class MLDocumentSkewCorrectionAnalyzer {

    MLDocumentSkewCorrectionAnalyzer() {
    }

    /**
     * 在调用线程里找文档的四个角，结果经 Task 在主线程交给监听
     */
    public Task<MLDocumentSkewDetectResult> asyncDocumentSkewDetect(MLFrame frame) {
        try {
            return new Task<>(detect(frame.readBitmap()), null);
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        }
    }

    /**
     * Unlike ML Kit, which locates the document with its own model, this uses an OpenCV heuristic:
     * Canny edges are dilated, and the largest convex contour that approximates to four points is
     * taken. Every result, the whole-frame fallback included, carries result code 0.
     */
    private static MLDocumentSkewDetectResult detect(Bitmap bitmap) {
        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat);
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.GaussianBlur(mat, mat, new Size(5, 5), 0);
        Imgproc.Canny(mat, mat, 50, 150);
        Mat kernel = new Mat();
        Imgproc.dilate(mat, mat, kernel);
        kernel.release();
        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(mat, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        hierarchy.release();
        mat.release();

        org.opencv.core.Point[] best = null;
        double bestArea = 0;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f approx = new MatOfPoint2f();
            Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true);
            double area = Imgproc.contourArea(approx);
            if (approx.total() == 4 && area > bestArea && Imgproc.isContourConvex(new MatOfPoint(approx.toArray()))) {
                best = approx.toArray();
                bestArea = area;
            }
            // 每帧都跑：本轮的 Mat 当即释放
            contour.release();
            curve.release();
            approx.release();
        }
        if (best == null) {
            // 没找到：整幅画面的四个角
            int r = bitmap.getWidth() - 1;
            int b = bitmap.getHeight() - 1;
            return new MLDocumentSkewDetectResult(0, new Point(0, 0), new Point(r, 0), new Point(0, b), new Point(r, b));
        }
        // 左上 x+y 最小、右下最大；右上 x-y 最大、左下最小
        org.opencv.core.Point lt = best[0], rb = best[0], rt = best[0], lb = best[0];
        for (org.opencv.core.Point p : best) {
            if (p.x + p.y < lt.x + lt.y) lt = p;
            if (p.x + p.y > rb.x + rb.y) rb = p;
            if (p.x - p.y > rt.x - rt.y) rt = p;
            if (p.x - p.y < lb.x - lb.y) lb = p;
        }
        return new MLDocumentSkewDetectResult(0, point(lt), point(rt), point(lb), point(rb));
    }

    private static Point point(org.opencv.core.Point p) {
        return new Point((int) p.x, (int) p.y);
    }
}
