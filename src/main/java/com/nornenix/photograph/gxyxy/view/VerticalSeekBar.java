/*
 * Turns a horizontal SeekBar into a vertical one. Measuring and size callbacks swap width and
 * height, drawing rotates the canvas a quarter turn, and touches are turned into progress by hand
 * from the y position. The start and stop tracking callbacks are fired through a kept reference to
 * the listener.
 */
package com.nornenix.photograph.gxyxy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 竖直的 SeekBar：底部为 0，顶部为最大值
 */
public class VerticalSeekBar extends SeekBar {
    /**
     * Kept here because onTouchEvent must fire onStartTrackingTouch and onStopTrackingTouch
     * itself, and SeekBar does not expose its own listener.
     */
    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        super.setOnSeekBarChangeListener(l);
        listener = l;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures as a horizontal bar whose length is this view's height, then swaps the result,
        // so the long side becomes the height.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Hands swapped sizes to SeekBar, so its track and thumb are laid out along the view's
        // height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        //横向绘制的进度条逆时针转 90 度
        canvas.rotate(-90);
        // Together with the rotation, this maps drawing x = 0 to the bottom edge and x = height to
        // the top edge, so progress grows upward.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false, so the touch is not consumed and passes to other views.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                //按下的位置也要设置进度，继续往下执行
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                //setProgress 会以本控件回调 onProgressChanged
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                // This goes through the override above, so SeekBar recomputes its track and thumb
                // with swapped sizes after the progress has changed.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
            // A cancel ends tracking without moving the progress.
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
        }
        // Every action of an enabled bar is consumed, including actions not handled in the switch.
        return true;
    }
}
