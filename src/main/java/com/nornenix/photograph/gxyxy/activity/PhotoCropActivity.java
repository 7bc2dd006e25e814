/*
 * Shows the image named by the "imgpath" extra inside the crop view. On confirm, it cuts the
 * bounding box of the crop quadrilateral out of the bitmap, posts it as event 8 and closes. The
 * back button closes without posting anything. When the file cannot be decoded, only an error
 * toast is shown.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.View;

import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.view.CropImageView;

/**
 * 裁剪影像：拖动剪裁框，确定后把框住的部分（剪裁框的外接矩形）以 Event 8 交给编辑页
 */
public class PhotoCropActivity extends BaseActivity {
    private CropImageView cropImageView;

    @Override
    public void bindLayout() {
        setContentView(R.layout.activity_photo_crop);
    }

    @Override
    public void initView() {
        cropImageView = (CropImageView) findById(R.id.photocrop_iv);
        headTitle.setText(getStr(R.string.str_crop));
        headBtnLeft.setVisibility(View.GONE);
        headTvBack.setVisibility(View.VISIBLE);
        headTvRight.setText(getStr(R.string.str_sure));
        headTvRight.setVisibility(View.VISIBLE);
        headTvBack.setOnClickListener(this);
        headTvRight.setOnClickListener(this);
    }

    @Override
    public void doBusiness(Context mContext) {
        Bitmap bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("imgpath"));
        if (bitmap != null) {
            cropImageView.setImageBitmap(bitmap);
            cropImageView.setFullImgCrop();
        } else {
            showToast(getStr(R.string.str_errorimg));
        }
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.head_tv_left:
                AppManager.getAppManager().finishActivity(this);
                break;
            case R.id.head_tv_right:
                Bitmap bitmap = cropImageView.getBitmap();
                if (bitmap != null) {
                    //剪裁框四点的外接矩形
                    int left = bitmap.getWidth(), top = bitmap.getHeight(), right = 0, bottom = 0;
                    for (Point point : cropImageView.getCropPoints()) {
                        left = Math.min(left, point.x);
                        top = Math.min(top, point.y);
                        right = Math.max(right, point.x);
                        bottom = Math.max(bottom, point.y);
                    }
                    EventBusUtil.sendEvent(new Event<>(8, Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)));
                }
                // The page closes whether or not a crop was sent.
                AppManager.getAppManager().finishActivity(this);
                break;
        }
    }
}
