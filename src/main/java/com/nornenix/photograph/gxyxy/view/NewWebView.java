/*
 * WebView that sorts every scroll change into "reached the bottom", "at the top" or "elsewhere"
 * and reports exactly one of the three to a single listener.
 */
package com.nornenix.photograph.gxyxy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 能告知滚动到顶部、底部的 WebView（据此开关下拉刷新、上拉加载）
 */
public class NewWebView extends WebView {
    /**
     * There is only one listener: setting another replaces it, and null stops the callbacks.
     */
    private OnScrollChangeListener listener;

    public NewWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener == null) {
            return;
        }
        //网页内容的实际高度
        float contentHeight = getContentHeight() * getScale();
        // Content height is in page units, and multiplying by the scale gives screen pixels; the 1
        // px margin absorbs rounding. The bottom is checked first, so a page shorter than the view
        // reports onPageEnd even when the scroll position is 0.
        if (contentHeight - (getHeight() + getScrollY()) <= 1) {
            listener.onPageEnd(l, t, oldl, oldt);
        } else if (getScrollY() == 0) {
            listener.onPageTop(l, t, oldl, oldt);
        } else {
            listener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public interface OnScrollChangeListener {
        void onPageEnd(int l, int t, int oldl, int oldt);

        void onPageTop(int l, int t, int oldl, int oldt);

        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
