/*
 * Loads one stored image of a record from the database, lets the user rotate it, adjust brightness
 * and contrast, run the BitmapUtils "fushi" operation on it, crop it or open OCR, and writes the
 * result back to the same file. doBusiness picks the image by the "id" and "position" extras, and
 * the shared fields imgpath, mBitmap, rotatenum and isEdit carry state from the button and slider
 * handlers to the save branch. On save, the displayed bitmap is rotated by the accumulated quarter
 * turns and written to disk. RenameMd5 then renames the file after its MD5 digest and updates the
 * database row. Events posted over the event bus tell other screens to refresh, and incoming
 * events swap in a new bitmap.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nornenix.photograph.GlideApp;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.greendao.UpLoadFileBeanDao;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.BitmapUtils;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.util.FileSizeUtil;
import com.nornenix.photograph.gxyxy.util.RxEncryptTool;
import com.nornenix.photograph.gxyxy.util.RxFileTool;
import com.nornenix.photograph.gxyxy.util.RxImageTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.view.TransformativeImageView;
import com.nornenix.photograph.gxyxy.view.VerticalSeekBar;
import com.socks.library.KLog;

import id.zelory.compressor.Compressor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.Query;

public class PhotoEditActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Set by every editing action; the save branch writes nothing unless it is true, so leaving
     * the screen without edits keeps the file untouched.
     */
    private boolean isEdit = false;//编辑标示
    private String imgpath = "";
    private String imgtype = "";
    /**
     * Net quarter turns applied to the view, kept between -3 and 3 by the rotate handlers;
     * negative values come from left turns (for example -1 means -90 degrees).
     */
    private int rotatenum = 0;

    private static final int MAX_VALUE = 255;

    //中间值
    private static final int MIDDLE_VALUE = 127;
    //亮度值
    private float brightness = 1;
    //对比度值
    private float contrast = 1;
    /**
     * Both bars run from 0 to MAX_VALUE and start at MIDDLE_VALUE, where progress / MIDDLE_VALUE
     * gives a neutral factor of 1.
     */
    private VerticalSeekBar seek2, seek1;
    private RadioButton imageBtnCompress, imageBtnShear, imageBtnLeft, imageBtnRight, imageBtnOcr;
    /**
     * Aspect ratios computed in doBusiness; scaleY is width / height, applied when the view is
     * turned a quarter turn.
     */
    private float scaleX;
    private float scaleY;
    private long id;
    private int position, iWidth, iHeight;
    private TransformativeImageView editIv;

    private TextView photo_edit_tv;
    // 进度值触发变化值
    private int lastProgress;

    private List<UpLoadFileBean> imageBeanList = new ArrayList<>();
    private Query<UpLoadFileBean> imageQuery;
    private Bitmap mBitmap;


    @Override
    public void bindLayout() {
        setContentView(R.layout.activity_photo_edit);
    }

    @Override
    public void initView() {

        seek1 = findById(R.id.seek1);
        seek2 = findById(R.id.seek2);
        editIv = findById(R.id.photo_edit_iv);

        photo_edit_tv = findById(R.id.photo_edit_tv);

        imageBtnCompress = findById(R.id.edit_tab_rb_1);
        imageBtnShear = findById(R.id.edit_tab_rb_2);
        imageBtnLeft = findById(R.id.edit_tab_rb_3);
        imageBtnRight = findById(R.id.edit_tab_rb_4);
        imageBtnOcr = findById(R.id.edit_tab_rb_5);

        headTitle.setText(getStr(R.string.imgetStr));
        headBtnLeft.setVisibility(View.GONE);
        headTvBack.setVisibility(View.VISIBLE);
        headTvRight.setText(getStr(R.string.saveStr));
        headTvRight.setVisibility(View.VISIBLE);
        headBtnRight.setVisibility(View.GONE);

        // Only the stored values "1" and "2" reveal the OCR button; a missing or other value hides
        // it.
        String openocr = SpUtil.getString(this, "openocr");
        if ("1".equals(openocr) ||
                "2".equals(openocr)) {
            imageBtnOcr.setVisibility(View.VISIBLE);
        } else {
            imageBtnOcr.setVisibility(View.GONE);
        }


        imageBtnCompress.setOnClickListener(this);
        imageBtnShear.setOnClickListener(this);
        imageBtnLeft.setOnClickListener(this);
        imageBtnRight.setOnClickListener(this);
        headTvRight.setOnClickListener(this);
        headTvBack.setOnClickListener(this);
        imageBtnOcr.setOnClickListener(this);

        // The listeners are attached after the starting progress is set, so the initial value does
        // not trigger a redraw or mark the image as edited.
        seek1.setMax(MAX_VALUE);
        seek2.setMax(MAX_VALUE);
        seek1.setProgress(MIDDLE_VALUE);
        seek2.setProgress(MIDDLE_VALUE);
        seek1.setOnSeekBarChangeListener(this);
        seek2.setOnSeekBarChangeListener(this);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Routes the back key through the head_tv_left branch, so it also posts event 15 before
        // finishing.
        headTvBack.performClick();
    }

    @Override
    public void doBusiness(Context mContext) {

        // Without extras, id and position default to 0, so the first image of record 0 is used.
        id = getIntent().getLongExtra("id", 0);
        position = getIntent().getIntExtra("position", 0);
        imageQuery = DbUtil.getImageFileHelper().queryBuilder()
                .where(UpLoadFileBeanDao.Properties.CustomerId.eq(id))
                .orderAsc(UpLoadFileBeanDao.Properties.Index)
                .build();

        // Rows are ordered by Index, so position is an index into that order; get(position) needs
        // position to be below the list size.
        imageBeanList = imageQuery.list();
        if (imageBeanList.size() > 0) {

            imgpath = imageBeanList.get(position).getPath();
            imgtype = imageBeanList.get(position).getImgtype();
            if (RxFileTool.isFileExists(imgpath)) {
                mBitmap = BitmapUtils.Getbm(imgpath);
                if (mBitmap != null) {
                    GlideApp.with(this).load(mBitmap).into(editIv);
                    iWidth = mBitmap.getWidth();
                    iHeight = mBitmap.getHeight();
                    // For a 4000x3000 bitmap this gives scaleX = 0.75 and scaleY ≈ 1.333.
                    scaleX = (float) iHeight / iWidth;
                    scaleY = (float) iWidth / iHeight;
                }

                photo_edit_tv.setText(FileSizeUtil.getFileOrFilesSize(imgpath) + "");

            } else {
                KLog.i(imgpath);
                showToast(getStr(R.string.str_errorimg));
                imageBtnCompress.setEnabled(false);
                imageBtnLeft.setEnabled(false);
                imageBtnRight.setEnabled(false);
                imageBtnOcr.setEnabled(false);
                imageBtnShear.setEnabled(false);
                headTvRight.setEnabled(false);

            }


        }
    }

    @Override
    public void widgetClick(View v) {
        Bundle bundle;
        switch (v.getId()) {

            case R.id.head_tv_left:
                Event event=new Event(15);
                com.nornenix.photograph.gxyxy.util.EventBusUtil.sendEvent(event);
                AppManager.getAppManager().finishActivity(this);
                break;

            case R.id.edit_tab_rb_1:
                if (RxFileTool.isFileExists(imgpath)) {
                    // Replaces mBitmap with the result, so later slider changes are applied on top
                    // of this output.
                    isEdit = true;
                    mBitmap = BitmapUtils.fushi(imgpath);
                    editIv.setImageBitmap(mBitmap);
                }

                break;
            case R.id.edit_tab_rb_2:
                // isEdit is set as soon as the crop screen opens; the cropped image arrives later
                // through receiveEvent.
                isEdit = true;
                bundle = new Bundle();
                bundle.putString("imgpath", imgpath);
                startActivity(PhotoCropActivity.class, bundle);
                overridePendingTransition(0, 0);
                break;
            case R.id.edit_tab_rb_3:
                rotatenum--;
                isEdit = true;
                // Java's remainder keeps the sign: from 0 one left turn gives (-1-4)%4 = -1, and a
                // fourth one gives (-4-4)%4 = 0, which resets the count. After a right turn,
                // rotatenum is positive, and a left turn from 1 gives (0-4)%4 = 0.
                int num2 = (rotatenum - 4) % 4;
                rotatenum = num2;
                if (num2 == -1) {
                    editIv.setRotation(-90.0f);
                    // At a quarter turn the view's width and height swap, so the Y scale width /
                    // height stretches the turned image to fill the view's height.
                    editIv.setScaleY(scaleY);
                } else if (num2 == -3) {
                    editIv.setRotation(-270.0f);
                    editIv.setScaleY(scaleY);
                } else if (num2 == -2) {
                    editIv.setRotation(-180.0f);
                    editIv.setScaleX(1f);
                    editIv.setScaleY(1f);
                } else {
                    rotatenum = 0;
                    editIv.setRotation(-360.0f);
                    editIv.setScaleX(1f);
                    editIv.setScaleY(1f);
                }

                break;
            case R.id.edit_tab_rb_4:
                rotatenum++;
                isEdit = true;
                // Adding 4 keeps the result non-negative: from -3 a right turn gives (-2+4)%4 = 2,
                // which is 180 degrees, matching -270 + 90 = -180.
                int num = (rotatenum + 4) % 4;
                rotatenum = num;
                if (num == 1) {
                    editIv.setRotation(90.0f);
                    editIv.setScaleY(scaleY);
                } else if (num == 3) {
                    editIv.setRotation(270.0f);
                    editIv.setScaleY(scaleY);
                } else if (num == 2) {
                    editIv.setRotation(180.0f);
                    editIv.setScaleX(1f);
                    editIv.setScaleY(1f);
                } else {
                    rotatenum = 0;
                    editIv.setRotation(360.0f);
                    editIv.setScaleX(1f);
                    editIv.setScaleY(1f);
                }
                break;

            case R.id.edit_tab_rb_5:
                bundle = new Bundle();
                bundle.putLong("id", id);
                bundle.putString("optype", "0");
                bundle.putInt("position", position);
                bundle.putString("imgpath", imgpath);
                // Type "2" opens OcrTrainActivity, "1" opens OcrActivity, "3" does nothing, and
                // any other type shows a hint.
                if ("2".equals(imgtype)) {//车票
                    startActivity(OcrTrainActivity.class, bundle);

                } else if ("1".equals(imgtype)) {
                    startActivity(OcrActivity.class, bundle);
                } else if ("3".equals(imgtype)) {

                } else {
                    showToast(getStr(R.string.str_ocrtips));
                }


                break;


            case R.id.head_tv_right:

                if (isEdit && editIv.getDrawable() != null) {//读不出图时没有可存的

                    // The cast assumes the view holds a BitmapDrawable, as it does after
                    // setImageBitmap.
                    BitmapDrawable drawable = (BitmapDrawable) editIv.getDrawable();
                    Bitmap bitmap = drawable.getBitmap();
                    // The view rotation only changes the display, so the pixels are turned here.
                    // The pairs 1/-3, 2/-2 and 3/-1 are the same clockwise angle, and 0 skips
                    // rotation.
                    if (rotatenum == 1 || rotatenum == -3) {
                        bitmap = RxImageTool.rotate(bitmap, 90, bitmap.getWidth(), bitmap.getHeight());

                    } else if (rotatenum == 2 || rotatenum == -2) {
                        bitmap = RxImageTool.rotate(bitmap, 180, bitmap.getWidth(), bitmap.getHeight());

                    } else if (rotatenum == 3 || rotatenum == -1) {
                        bitmap = RxImageTool.rotate(bitmap, 270, bitmap.getWidth(), bitmap.getHeight());

                    }


                    // Overwrites the original path at quality 100. If the save fails, a toast is
                    // shown but the screen still finishes below.
                    if (BitmapUtils.Savebm(bitmap, imgpath, 100)) {
                        RenameMd5(new File(imgpath));

                    } else {
                        showToast(getStr(R.string.str_errorsave));
                    }

                }
                // Runs whether or not anything was saved, so this button always leaves the screen.
                AppManager.getAppManager().finishActivity(this);
                break;


        }


    }

    /**
     * The file is renamed after its MD5 digest, so identical content gets the same name, and
     * imgpath follows the new path. The row at position is then updated with the new path and a
     * name-plus-digest value. Success posts event 7 and closes the screen. A constraint failure is
     * only logged and leaves the screen open.
     */
    private void RenameMd5(File file) {
        if (RxFileTool.createOrExistsFile(file)) {
            String frFileMd5 = RxEncryptTool.encryptMD5File2String(file.getPath().toString());
            imgpath = RxFileTool.chageFileName(file.getPath().toString(), frFileMd5);
            UpLoadFileBean uploadBean = imageBeanList.get(position);
            uploadBean.setCustomerId(id);
            uploadBean.setPath(imgpath);
            // The stored value is the bean's name followed by the hex digest, not the digest
            // alone.
            uploadBean.setMd5(uploadBean.getName() + frFileMd5);
            try {
                DbUtil.getImageFileHelper().update(uploadBean);
                Event event=new Event(7);//保存后更新缩略图
                com.nornenix.photograph.gxyxy.util.EventBusUtil.sendEvent(event);
                AppManager.getAppManager().finishActivity(this);

            } catch (SQLiteConstraintException e) {
                KLog.e(e.toString());
            }
        } else {
            showToast(getStr(R.string.str_noexistent));
        }
    }

    /**
     * Recompresses file at quality 95 into crop_path as "test.jpg" on the IO scheduler. The result
     * is handled on the main thread: it is renamed by its digest, the row is updated, and the
     * source file is deleted.
     */
    private void Compressor(File file, String crop_path) {
        new Compressor(this)
                .setQuality(95)
                .setDestinationDirectoryPath(crop_path)
                .compressToFileAsFlowable(file, "test.jpg")//默认名称
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File file_new) {

                        if (RxFileTool.createOrExistsFile(file_new)) {
                            String frFileMd5 = RxEncryptTool.encryptMD5File2String(file_new.getPath().toString());
                            imgpath = RxFileTool.chageFileName(file_new.getPath().toString(), frFileMd5);
                            UpLoadFileBean uploadBean = imageBeanList.get(position);
                            uploadBean.setCustomerId(id);
                            uploadBean.setPath(imgpath);
                            uploadBean.setMd5(uploadBean.getName() + frFileMd5);
                            try {
                                DbUtil.getImageFileHelper().update(uploadBean);
                                // The source file is deleted only after the database update
                                // succeeds, so a failed update keeps both files.
                                RxFileTool.deleteFile(file);
                                Event event=new Event(7);//保存后更新缩略图
                                com.nornenix.photograph.gxyxy.util.EventBusUtil.sendEvent(event);
                                AppManager.getAppManager().finishActivity(PhotoEditActivity.this);

                            } catch (SQLiteConstraintException e) {
                                KLog.e(e.toString());
                            }
                        } else {
                            showToast(getStr(R.string.str_noexistent));
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }


    @Override
    protected boolean isRegisterEventBus() {
        // Enables receiveEvent; without it the crop results below would never arrive.
        return true;
    }

    @Override
    protected void receiveEvent(Event event) {
        switch (event.getCode()) {
            case 8:
                // Event 8 carries a Bitmap and event 24 carries a file path that is decoded again.
                // Both replace mBitmap, so later slider changes start from the new image.
                mBitmap = (Bitmap) event.getData();
                editIv.setImageBitmap(mBitmap);
                break;

            case 24:
                imgpath = (String) event.getData();
                mBitmap = BitmapUtils.Getbm(imgpath);
                editIv.setImageBitmap(mBitmap);
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Changes smaller than 10 steps are dropped to limit redraws. The first change after start
        // is compared with 0, so it passes unless the progress is below 10.
        if (Math.abs(lastProgress - progress) < 10) {
            return;
        }
        lastProgress = progress;
        switch (seekBar.getId()) {
            case R.id.seek1:
                // The factor is progress / 127: 0 gives 0, 127 gives 1, and 254 gives 2.
                brightness = (progress * 1.0f / MIDDLE_VALUE);
                break;
            case R.id.seek2:
                contrast = (progress * 1.0f / MIDDLE_VALUE);
                break;
        }
        isEdit = true;
        if(mBitmap!=null){
            // Each redraw starts from mBitmap rather than the displayed image, so brightness and
            // contrast do not compound. The save branch reads the displayed drawable, which holds
            // both applied values.
            editIv.setImageBitmap(RxImageTool.getColorImage(mBitmap, brightness, contrast));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
