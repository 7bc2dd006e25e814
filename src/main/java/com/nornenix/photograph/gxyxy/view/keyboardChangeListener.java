/*
 * Detects the soft keyboard after each layout pass of the activity's content view. It compares the
 * bottom of the window's visible frame with the root view's height and reports only changes
 * between shown and hidden to the KeyBoardListener. Registration happens in the constructor; a
 * change that happens before a listener is set is recorded but not reported.
 */
package com.nornenix.photograph.gxyxy.view;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 监听软键盘的弹出与收起
 */
public class keyboardChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final View contentView;
    private KeyBoardListener keyBoardListener;
    /**
     * The last state seen. It makes onKeyboardChange fire once per change rather than on every
     * layout pass.
     */
    private boolean isShow = false;

    public keyboardChangeListener(Activity activity) {
        contentView = activity.findViewById(android.R.id.content);
        // This class never removes the layout listener again.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setKeyBoardListener(KeyBoardListener keyBoardListener) {
        this.keyBoardListener = keyBoardListener;
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        int rootHeight = contentView.getRootView().getHeight();
        //可见区域比整个窗口少出的部分即键盘高度，超过窗口的 1/4 才算弹出
        int keyboardHeight = rootHeight - rect.bottom;
        // Example: with a root height of 2000 and rect.bottom 1200, the gap is 800 > 500, so the
        // keyboard counts as shown. With rect.bottom 1900, a gap of 100 (such as a navigation bar)
        // counts as hidden.
        boolean show = keyboardHeight > rootHeight / 4;
        if (show != isShow) {
            isShow = show;
            if (keyBoardListener != null) {
                // When the keyboard hides, the height is reported as 0 rather than the small
                // remaining gap.
                keyBoardListener.onKeyboardChange(show, show ? keyboardHeight : 0);
            }
        }
    }

    public interface KeyBoardListener {
        void onKeyboardChange(boolean isShow, int keyboardHeight);
    }
}
