/*
 * Shows a modal loading dialog with a text message, placed some distance below the top of the
 * screen. The constructors only store the message, image id and cancelable flag. The layout is
 * inflated and the message applied in onCreate through initView, so the text view exists only
 * after the dialog has been created. The cancelable flag drives both setCancelable and the
 * Back-key result.
 */
package com.nornenix.photograph.gxyxy.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.nornenix.photograph.R;

/**
 * 加载框
 */

public class LoadingDialog extends Dialog {
    private static final String TAG = "LoadingDialog";
    private TextView tv_loading;
    private RotateAnimation mRotateAnimation;
    private String mMessage;
    private int mImageId;
    private boolean mCancelable;

    /**
     * Applies the loading_dialog style and makes the dialog non-cancelable.
     */
    public LoadingDialog(Context context, String message, int imageId) {
        this(context, R.style.loading_dialog, message, imageId, false);
    }

    public LoadingDialog(Context context, int theme, String message, int imageId, boolean cancelable) {
        super(context, theme);
        mMessage = message;
        mImageId = imageId;
        mCancelable = cancelable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        initView();
    }

    private void initView() {
        //加载布局
        setContentView(R.layout.loading_dialog);

        //获取屏幕宽度
        WindowManager m = getWindow().getWindowManager();
        Display display = m.getDefaultDisplay();
        int i = display.getWidth();
        int windowWidth = display.getWidth();

        WindowManager.LayoutParams params = getWindow().getAttributes();     //获取当前的页面属性
        // The vertical offset from the top equals half the screen width. For example, a
        // 1080-pixel-wide display puts the dialog 540 pixels below the top edge.
        params.y = windowWidth / 2;                   //设置设定的y值

        params.gravity = Gravity.TOP;//设置当前的对齐方式(靠顶部)

        getWindow().setAttributes(params);            //重新设置

        setCancelable(mCancelable);
        tv_loading = (TextView) findViewById(R.id.tv_tip);
        //设置loading文字
        tv_loading.setText(mMessage);

    }

    /**
     * tv_loading is assigned in initView, so calling this before the dialog has first been created
     * throws NullPointerException.
     */
    public void setText(String str) {
        tv_loading.setText(str);
    }
    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back key bypasses Dialog's own handling and is reported as consumed only when the
        // dialog is cancelable. All other keys keep the default behavior.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return mCancelable;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
