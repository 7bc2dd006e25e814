/*
 * Single-line TextView that, whenever its text or its size changes, starts again from the size set
 * in layout and shrinks the font one pixel at a time until the text fits the inner width or the
 * size reaches 8 px.
 */
package com.nornenix.photograph.gxyxy.view;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 单行文字放不下时自动缩小字号
 */
public class AutofitTextView extends TextView {
    //最小字号（像素）
    private static final float MIN_TEXT_SIZE = 8;
    //布局中设定的字号，即最大字号
    private float maxTextSize;
    /**
     * A separate paint is used to measure trial sizes, so the view's own paint does not change
     * until the final size is known.
     */
    private final TextPaint measurePaint = new TextPaint();

    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getTextSize is in pixels, which matches the pixel unit that refitText uses for the size
        // it sets.
        maxTextSize = getTextSize();
        setSingleLine(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refitText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // TextView's constructor sets the text before this class's fields exist. maxTextSize is
        // still 0 then, so refitText returns before it uses measurePaint.
        refitText();
    }

    private void refitText() {
        int available = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        //构造完成、有了宽度之后才计算
        if (maxTextSize <= 0 || available <= 0) {
            return;
        }
        String text = getText().toString();
        measurePaint.set(getPaint());
        float size = maxTextSize;
        measurePaint.setTextSize(size);
        // Example: the text measures 130 px at size 20 in a 100 px width, so the loop steps down
        // to about 15, where it measures about 98.
        while (size > MIN_TEXT_SIZE && measurePaint.measureText(text) > available) {
            size -= 1;
            measurePaint.setTextSize(size);
        }
        // Each pass starts from maxTextSize, so a shorter text grows back to the full size.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
