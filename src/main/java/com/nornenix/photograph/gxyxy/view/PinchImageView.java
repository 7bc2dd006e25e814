/*
 * ImageView that draws with its own matrix. getFitMatrix fits and centres the drawable inside the
 * padding at scale 1, and outerMatrix adds the gesture zoom and pan on top in view coordinates.
 * Pinch, drag and double tap change outerMatrix and then call applyMatrix, which measures the
 * shown image, shifts outerMatrix so a small image is centred and a large one leaves no gap, and
 * sets fit × outer as the image matrix. A new drawable or a size change resets the zoom.
 */
package com.nornenix.photograph.gxyxy.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放、拖动、双击放大的图片控件
 * 图片先等比缩放居中显示（缩放倍数 1），手势在此基础上缩放，最大到 maxScale 倍
 */
public class PinchImageView extends ImageView {
    /**
     * The pinch clamp in onScale assumes this is at least 1.
     */
    private float maxScale = 2.0f;
    //手势造成的缩放和平移，叠加在居中显示之上
    private Matrix outerMatrix;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        outerMatrix = new Matrix();
        // ScaleType.MATRIX makes ImageView use setImageMatrix as given instead of fitting the
        // image itself.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getCurrentScale();
                // The clamp applies to the total scale. Example: at 1.8 with factor 1.5 the target
                // is 2.0, so the matrix is scaled by 2.0/1.8 ≈ 1.11 around the pinch centre.
                float target = Math.max(1f, Math.min(maxScale, scale * detector.getScaleFactor()));
                outerMatrix.postScale(target / scale, target / scale, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances are old minus new position, so negating them moves the image with
                // the finger.
                outerMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                doubleTap(e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    /**
     * 回到居中显示
     */
    public void reset() {
        outerMatrix.reset();
        applyMatrix();
    }

    /**
     * 双击：未放大到最大时以 (x, y) 为中心放大到最大，否则还原
     */
    public void doubleTap(float x, float y) {
        float scale = getCurrentScale();
        if (scale < maxScale) {
            // Scaling by maxScale / scale lands exactly on maxScale; at 1.25 with a maximum of 2
            // the factor is 1.6.
            outerMatrix.postScale(maxScale / scale, maxScale / scale, x, y);
            applyMatrix();
        } else {
            reset();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        //父类构造时也会调用，此时成员尚未初始化
        if (outerMatrix != null) {
            reset();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit matrix depends on the view size, so the old zoom and pan no longer match and are
        // dropped.
        reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Every event is consumed so both detectors keep getting the whole gesture. ImageView's
        // own touch handling is not called, so click listeners set on this view get no clicks.
        return true;
    }

    //放大后图片还能向该方向拖动时，不让 ViewPager 等父控件滑走
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF rect = getImageRect(getFitMatrix());
        if (rect == null || getCurrentScale() <= 1f) {
            return false;
        }
        // A negative direction asks about scrolling toward the left, which is possible while the
        // image's left edge is hidden past the padding.
        return direction < 0 ? rect.left < getPaddingLeft() : rect.right > getWidth() - getPaddingRight();
    }

    private float getCurrentScale() {
        float[] values = new float[9];
        outerMatrix.getValues(values);
        // Reading only the X scale is enough because every postScale here uses equal X and Y
        // factors and nothing rotates.
        return values[Matrix.MSCALE_X];
    }

    //图片等比缩放后居中显示的矩阵
    private Matrix getFitMatrix() {
        Drawable drawable = getDrawable();
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || w <= 0 || h <= 0) {
            return null;
        }
        Matrix matrix = new Matrix();
        // ScaleToFit.CENTER keeps the aspect ratio and centres the image in the padded area.
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + w, getPaddingTop() + h), Matrix.ScaleToFit.CENTER);
        return matrix;
    }

    //当前显示的图片所占的矩形
    private RectF getImageRect(Matrix fitMatrix) {
        if (fitMatrix == null) {
            return null;
        }
        Matrix matrix = new Matrix(fitMatrix);
        // The fit matrix is applied first and outerMatrix after it, since outerMatrix works in
        // view coordinates.
        matrix.postConcat(outerMatrix);
        RectF rect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        matrix.mapRect(rect);
        return rect;
    }

    private void applyMatrix() {
        Matrix fitMatrix = getFitMatrix();
        RectF rect = getImageRect(fitMatrix);
        // With no drawable or no size yet, the image matrix is left unchanged.
        if (rect == null) {
            return;
        }
        //图片比控件小时居中，比控件大时不留空白
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
        float dx = 0, dy = 0;
        if (rect.width() <= right - left) {
            // Example: with content 0..1000 and the image at 100..700, dx = 500 - 400 = 100, which
            // moves it to 200..800.
            dx = (left + right) / 2 - rect.centerX();
        } else if (rect.left > left) {
            dx = left - rect.left;
        } else if (rect.right < right) {
            dx = right - rect.right;
        }
        if (rect.height() <= bottom - top) {
            dy = (top + bottom) / 2 - rect.centerY();
        } else if (rect.top > top) {
            dy = top - rect.top;
        } else if (rect.bottom < bottom) {
            dy = bottom - rect.bottom;
        }
        // The correction goes into outerMatrix so later gestures start from the corrected
        // position.
        outerMatrix.postTranslate(dx, dy);
        // getFitMatrix returns a new object on each call, so adding outerMatrix to it changes no
        // stored state.
        fitMatrix.postConcat(outerMatrix);
        setImageMatrix(fitMatrix);
    }
}
