/*
 * Camera overlay that draws a centred frame whose shape depends on the mode given to setFrame.
 * getFrame computes the frame both for onDraw and for callers, so the drawn frame and the reported
 * rectangle always match. Modes other than 1 and 3 draw nothing over the preview.
 */
package com.nornenix.photograph.gxyxy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 取景框：0 普通拍照（无框，拍整张），1 增值税发票框，3 火车票框
 * 框居中，宽为控件宽的 90%，高按票据的宽高比
 */
public class FindFrameView extends View {
    //增值税发票 240mm x 140mm
    private static final float INVOICE_RATIO = 140f / 240f;
    //火车票 85.6mm x 54mm
    private static final float TICKET_RATIO = 54f / 85.6f;

    /**
     * The default 0 means no frame until setFrame is called.
     */
    private int frameMode = 0;
    private final Paint maskPaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FindFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskPaint.setColor(Color.argb(96, 0, 0, 0));
        linePaint.setColor(Color.GREEN);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(4);
    }

    public void setFrame(int mode) {
        frameMode = mode;
        // invalidate redraws the view so the new frame shows at once.
        invalidate();
    }

    /**
     * 取景框在本控件中的位置（像素），普通拍照时为 null
     */
    public Rect getFrame() {
        float ratio;
        if (frameMode == 1) {
            ratio = INVOICE_RATIO;
        } else if (frameMode == 3) {
            ratio = TICKET_RATIO;
        } else {
            return null;
        }
        // Example: a 1080 px wide view gives a frame 972 wide, 567 high for an invoice (972 ×
        // 140/240) and about 613 high for a ticket (972 × 54/85.6).
        int width = getWidth() * 9 / 10;
        int height = (int) (width * ratio);
        int left = (getWidth() - width) / 2;
        // Only the width sizes the frame, so in a view shorter than the frame height, top is
        // negative and the frame extends past the view.
        int top = (getHeight() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect frame = getFrame();
        if (frame == null) {
            return;
        }
        //框外变暗
        canvas.drawRect(0, 0, getWidth(), frame.top, maskPaint);
        // The four bands cover everything outside the frame without overlap: full-width strips
        // above and below, and side strips only between frame.top and frame.bottom, so no area is
        // darkened twice.
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, maskPaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), maskPaint);
        // The outline is drawn last so it lies over the edges of the mask.
        canvas.drawRect(frame, linePaint);
    }
}
