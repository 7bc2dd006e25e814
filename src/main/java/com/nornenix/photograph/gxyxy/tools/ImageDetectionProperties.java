/*
 * Judges one detected document outline against the camera preview for auto-scan. It compares the
 * outline's area, width and height with fixed fractions of the preview, and checks whether any of
 * the four corners lies within EDGE_MARGIN pixels of the frame border. All values are set once in
 * the constructor, and the checks only read them.
 */
package com.nornenix.photograph.gxyxy.tools;

import android.graphics.Point;

/**
 * 自动扫描时判断检测到的边框是否合适
 * 宽高按竖屏给出（宽 = 预览帧的短边），角点为横向预览帧中的坐标
 */
public class ImageDetectionProperties {
    //角点离画面边缘小于该像素数即认为贴边
    private static final int EDGE_MARGIN = 10;

    private double previewWidth, previewHeight, resultWidth, resultHeight;
    private double previewArea, resultArea;
    private Point[] points;

    public ImageDetectionProperties(double previewWidth, double previewHeight, double resultWidth, double resultHeight,
                                    double previewArea, double resultArea,
                                    Point leftTop, Point rightTop, Point rightBottom, Point leftBottom) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.resultWidth = resultWidth;
        this.resultHeight = resultHeight;
        this.previewArea = previewArea;
        this.resultArea = resultArea;
        // Corners are kept in clockwise order starting top-left, and the edge check visits each
        // one.
        this.points = new Point[]{leftTop, rightTop, rightBottom, leftBottom};
    }

    //面积不可信：几乎占满整个画面或太小
    public boolean isDetectedAreaBeyondLimits() {
        // With previewArea 1000, this is true above 950 or below 200. An area of 220 passes here
        // but still counts as below limits in the next check.
        return resultArea > previewArea * 0.95 || resultArea < previewArea * 0.20;
    }

    //面积偏小，需要靠近
    public boolean isDetectedAreaBelowLimits() {
        return resultArea < previewArea * 0.25;
    }

    //面积偏大，需要远离
    public boolean isDetectedAreaAboveLimit() {
        return resultArea > previewArea * 0.75;
    }

    public boolean isDetectedWidthAboveLimit() {
        return resultWidth > previewWidth * 0.9;
    }

    public boolean isDetectedHeightAboveLimit() {
        return resultHeight > previewHeight * 0.9;
    }

    //有角点贴近画面边缘（横向帧：x 沿竖屏的高，y 沿竖屏的宽）
    public boolean isEdgeTouching() {
        for (Point p : points) {
            // previewHeight bounds x and previewWidth bounds y. With a width of 1080 and a height
            // of 1920, a corner at x 1912 or at y 5 counts as touching.
            if (p.x <= EDGE_MARGIN || p.x >= previewHeight - EDGE_MARGIN
                    || p.y <= EDGE_MARGIN || p.y >= previewWidth - EDGE_MARGIN) {
                return true;
            }
        }
        return false;
    }
}
