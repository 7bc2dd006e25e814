/*
 * ImageView that draws a four-corner crop outline over its bitmap and lets the user drag the
 * corners or the edge midpoints. Crop points are kept in bitmap pixels. getBitmapMatrix maps them
 * to view coordinates for drawing and hit tests, and its inverse maps touches back. Every change
 * of the corners is followed by setEdgeMidPoints so the midpoints match. A drag is kept only when
 * the moved outline still turns clockwise at every corner. setFullImgCrop, which setCropPoints
 * also uses for bad input, does nothing until a bitmap is shown.
 */
package com.nornenix.photograph.gxyxy.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 显示图片并可拖动四角（及四边中点）调整剪裁框
 * 剪裁点顺序：[0] 左上，[1] 右上，[2] 右下，[3] 左下，坐标为所显示 bitmap 的像素坐标
 * 旋转整个控件（setRotation）只改变显示，剪裁点仍按未旋转的 bitmap 计
 */
public class CropImageView extends ImageView {
    /**
     * This is null until points are set; getCropPoints then returns null, onDraw draws no outline
     * and touches go to ImageView.
     */
    private Point[] cropPoints;
    //四条边的中点：[0] 上边，[1] 右边，[2] 下边，[3] 左边
    private final Point[] edgeMidPoints = new Point[4];
    //拖动中的点：0~3 角点，4~7 边中点，-1 没有
    private int dragIndex = -1;
    /**
     * Last touch position in bitmap pixels, the reference for edge drags.
     */
    private float lastX, lastY;
    /**
     * Hit radius in pixels; it also sets the size of the drawn handles.
     */
    private final float touchRadius;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 24 dp becomes 72 px on a screen with density 3.
        touchRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        linePaint.setColor(Color.parseColor("#00FFFF"));
        linePaint.setStrokeWidth(3);
        pointPaint.setColor(Color.parseColor("#00FFFF"));
    }

    //本控件不画三等分线（调用方均关闭）
    public void setShowGuideLine(boolean showGuideLine) {
    }

    //拖动时总不允许剪裁框变成凹四边形（调用方均开启）
    public void setDragLimit(boolean dragLimit) {
    }

    //本控件不自动识别边框，剪裁点都由调用方给出（调用方均关闭）
    public void setAutoScanEnable(boolean autoScanEnable) {
    }

    //本控件不带放大镜（调用方均关闭）
    public void setShowMagnifier(boolean showMagnifier) {
    }

    //本控件不画剪裁框外的遮罩（调用方均为 0）
    public void setMaskAlpha(int maskAlpha) {
    }

    /**
     * 当前显示的 bitmap，没有则为 null
     */
    public Bitmap getBitmap() {
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable) {
            // This is the drawable's own bitmap, not a copy.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    /**
     * 设置剪裁点，不是 4 个有效点时框住整张图
     */
    public void setCropPoints(Point[] points) {
        if (points == null || points.length != 4 || points[0] == null || points[1] == null || points[2] == null || points[3] == null) {
            setFullImgCrop();
            return;
        }
        // The points are copied so that later changes to the caller's Point objects do not move
        // the frame.
        cropPoints = copy(points);
        setEdgeMidPoints();
        invalidate();
    }

    /**
     * 当前剪裁点的副本
     */
    public Point[] getCropPoints() {
        return cropPoints == null ? null : copy(cropPoints);
    }

    /**
     * 剪裁框设为整张图
     */
    public void setFullImgCrop() {
        Bitmap bitmap = getBitmap();
        if (bitmap == null) {
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The corners sit at w and h, one past the last pixel index, so the frame runs along the
        // outer edge of the image.
        cropPoints = new Point[]{new Point(0, 0), new Point(w, 0), new Point(w, h), new Point(0, h)};
        setEdgeMidPoints();
        invalidate();
    }

    /**
     * 按当前剪裁点重算四条边的中点
     */
    public void setEdgeMidPoints() {
        if (cropPoints == null) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            Point a = cropPoints[i];
            Point b = cropPoints[(i + 1) % 4];
            // Edge i joins corner i to corner i+1, with corner 3 wrapping to 0. Integer division
            // rounds down: (0,0) and (5,3) give (2,1).
            edgeMidPoints[i] = new Point((a.x + b.x) / 2, (a.y + b.y) / 2);
        }
    }

    private static Point[] copy(Point[] points) {
        Point[] result = new Point[points.length];
        for (int i = 0; i < points.length; i++) {
            result[i] = new Point(points[i]);
        }
        return result;
    }

    //bitmap 像素坐标到控件坐标的矩阵
    private Matrix getBitmapMatrix() {
        Bitmap bitmap = getBitmap();
        Drawable drawable = getDrawable();
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return null;
        }
        // The image matrix maps drawable units into the content area. preScale first turns bitmap
        // pixels into drawable units when the drawable's intrinsic size differs from the bitmap's.
        // The padding shift then gives view coordinates.
        Matrix matrix = new Matrix(getImageMatrix());
        matrix.preScale(drawable.getIntrinsicWidth() * 1f / bitmap.getWidth(), drawable.getIntrinsicHeight() * 1f / bitmap.getHeight());
        matrix.postTranslate(getPaddingLeft(), getPaddingTop());
        return matrix;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Matrix matrix = getBitmapMatrix();
        if (cropPoints == null || matrix == null) {
            return;
        }
        // The first 8 floats hold the corners and the next 8 the midpoints, so a single mapPoints
        // call converts them all.
        float[] pts = new float[16];
        for (int i = 0; i < 4; i++) {
            pts[i * 2] = cropPoints[i].x;
            pts[i * 2 + 1] = cropPoints[i].y;
            pts[8 + i * 2] = edgeMidPoints[i].x;
            pts[8 + i * 2 + 1] = edgeMidPoints[i].y;
        }
        matrix.mapPoints(pts);
        Path quad = new Path();
        quad.moveTo(pts[0], pts[1]);
        for (int i = 1; i < 4; i++) {
            quad.lineTo(pts[i * 2], pts[i * 2 + 1]);
        }
        quad.close();
        linePaint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(quad, linePaint);
        for (int i = 0; i < 8; i++) {
            // Corner handles are drawn with radius touchRadius / 2 and midpoint handles with
            // touchRadius / 3.
            canvas.drawCircle(pts[i * 2], pts[i * 2 + 1], i < 4 ? touchRadius / 2 : touchRadius / 3, pointPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Matrix matrix = getBitmapMatrix();
        if (cropPoints == null || matrix == null) {
            return super.onTouchEvent(event);
        }
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] p = {event.getX(), event.getY()};
        // Touches are mapped back into bitmap pixels, so the drag follows the finger at any
        // display scale.
        inverse.mapPoints(p);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Hit tests use view coordinates, so the touch radius is the same on screen at any
                // zoom.
                dragIndex = findTouchedPoint(matrix, event.getX(), event.getY());
                lastX = p[0];
                lastY = p[1];
                if (dragIndex != -1 && getParent() != null) {
                    // This keeps a scrolling parent from taking over the gesture during a drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // Returning false when no handle was hit leaves the gesture to others, and this
                // view then gets no MOVE events for it.
                return dragIndex != -1;
            case MotionEvent.ACTION_MOVE:
                if (dragIndex != -1) {
                    drag(p[0], p[1]);
                }
                return true;
            default:
                // UP, CANCEL and any other action end the drag.
                dragIndex = -1;
                return true;
        }
    }

    //离触点最近且在触摸半径内的角点或边中点
    private int findTouchedPoint(Matrix matrix, float x, float y) {
        int index = -1;
        // Only points closer than touchRadius count. Because the test is strict, a tie goes to the
        // lower index, so corners win over midpoints.
        float nearest = touchRadius;
        for (int i = 0; i < 8; i++) {
            Point point = i < 4 ? cropPoints[i] : edgeMidPoints[i - 4];
            float[] v = {point.x, point.y};
            matrix.mapPoints(v);
            float d = (float) Math.hypot(v[0] - x, v[1] - y);
            if (d < nearest) {
                nearest = d;
                index = i;
            }
        }
        return index;
    }

    private void drag(float x, float y) {
        int w = getBitmap().getWidth();
        int h = getBitmap().getHeight();
        Point[] moved = copy(cropPoints);
        if (dragIndex < 4) {
            // A corner jumps to the finger, clamped to 0..w and 0..h.
            moved[dragIndex].set(clamp(x, w), clamp(y, h));
        } else {
            //拖动一条边：两端点一起平移，不出图片范围
            Point a = moved[dragIndex - 4];
            // (dragIndex - 3) % 4 is the next corner: index 4 (top edge) moves corners 0 and 1,
            // and index 7 (left edge) moves corners 3 and 0.
            Point b = moved[(dragIndex - 3) % 4];
            int dx = (int) (x - lastX);
            int dy = (int) (y - lastY);
            // dx is limited so the leftmost end stays at 0 or more and the rightmost at w or less.
            // Example: a.x=10, b.x=50, w=100 and dx=-30 give max(-10, min(50, -30)) = -10.
            dx = Math.max(-Math.min(a.x, b.x), Math.min(w - Math.max(a.x, b.x), dx));
            dy = Math.max(-Math.min(a.y, b.y), Math.min(h - Math.max(a.y, b.y), dy));
            a.offset(dx, dy);
            b.offset(dx, dy);
        }
        if (isConvex(moved)) {
            if (dragIndex >= 4) {
                // lastX moves only by the shift actually applied. Finger travel that was cut off
                // at the border stays owed, so the edge waits until the finger comes back past
                // that point.
                lastX += moved[dragIndex - 4].x - cropPoints[dragIndex - 4].x;
                lastY += moved[dragIndex - 4].y - cropPoints[dragIndex - 4].y;
            }
            // A rejected move changes nothing and does not redraw, and lastX stays put, so the
            // finger's movement keeps adding up.
            cropPoints = moved;
            setEdgeMidPoints();
            invalidate();
        }
    }

    private static int clamp(float v, int max) {
        // The value is clamped first and then truncated, so the result is always in 0..max.
        return (int) Math.max(0, Math.min(max, v));
    }

    //按 左上 → 右上 → 右下 → 左下 每个拐角同向转（屏幕坐标下顺时针）
    private static boolean isConvex(Point[] points) {
        for (int i = 0; i < 4; i++) {
            Point a = points[i], b = points[(i + 1) % 4], c = points[(i + 2) % 4];
            // This is the z component of ab × bc, computed in long so large coordinates cannot
            // overflow. With y pointing down, a positive value is a clockwise turn; for the square
            // (0,0),(10,0),(10,10),(0,10) the first corner gives 10*10 - 0*0 = 100. A zero value,
            // meaning three points on one line, is also rejected.
            long cross = (long) (b.x - a.x) * (c.y - b.y) - (long) (b.y - a.y) * (c.x - b.x);
            if (cross <= 0) {
                return false;
            }
        }
        return true;
    }
}
