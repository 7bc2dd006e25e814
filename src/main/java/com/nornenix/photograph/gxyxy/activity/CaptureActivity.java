/*
 * Shows a QR scanning screen by placing the zxing CaptureFragment in fl_zxing_container and
 * reports the outcome over EventBus. A decoded result and a failure both post an event with code
 * 14 and then finish the activity. The back arrow and the back key close it through AppManager,
 * and onStart only asks for camera permission.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.BaseFragmentActivity;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

/**
 * desc   : 自定义扫一扫界面
 */

public class CaptureActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Success and failure share event code 14, so subscribers can tell them apart only by the
     * payload: the decoded text, or the localized str_ocrerror message.
     */
    CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
            EventBusUtil.sendEvent(new Event<>(14, result));
            CaptureActivity.this.finish();

        }
        @Override
        public void onAnalyzeFailed() {
            EventBusUtil.sendEvent(new Event<>(14,getStr(R.string.str_ocrerror)));
            CaptureActivity.this.finish();
        }
    };

    @Override
    public void bindLayout() {
        setContentView(R.layout.activity_caputre);
    }

    @Override
    public void initView() {
        headTvBack.setVisibility(View.VISIBLE);
        headTitle.setText(getStr(R.string.str_qrscan));
        headBtnLeft.setVisibility(View.GONE);
        headBtnRight.setVisibility(View.GONE);
    }

    @Override
    public void doBusiness(Context mContext) {
        CaptureFragment captureFragment = new CaptureFragment();
        this.headTvBack.setOnClickListener(this);
        captureFragment.setAnalyzeCallback(analyzeCallback);
        // replace puts the scanner into the container, removing any fragment already there.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_zxing_container, captureFragment).commit();
    }

    @Override
    public void widgetClick(View v) {

    }
    @Override
    public void onClick(View v) {
        AppManager.getAppManager().finishActivity(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // performClick on the back arrow runs onClick, so the back key ends in the same AppManager
        // finish call as the arrow.
        headTvBack.performClick();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only requests the permission, with request code 1; this class itself never opens the
        // camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            //权限未被用户授予，申请权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
    }


    /**
     * 设置此Activity是否使用EvenBus
     */
    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }
}
