/*
 * Lets the user crop, rotate and adjust the brightness and contrast of each image in a list passed
 * in by the intent, then writes the result to disk, renames it by its MD5, and saves or updates it
 * in the image database. doBusiness builds chained background tasks. bmpTask loads a full-size
 * bitmap and a preview, then pointTask places the crop corners. The "next" action runs
 * ClassifyTask (crop and classify), which hands off to ocrTask or saveTask, or in edit mode runs
 * editTask. save() advances imgindex and calls Refresh(), which reloads bmpTask for the next entry
 * until the list is exhausted. Every stage reads and writes shared fields: bmp, resizebmp,
 * w_ratio/h_ratio, rotatenum, bhd/ld, iImageType and imgindex.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.fragment.TipsDialogFragment;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.BitmapUtils;
import com.nornenix.photograph.gxyxy.util.DensityUtils;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.util.FileSizeUtil;
import com.nornenix.photograph.gxyxy.util.RxEncryptTool;
import com.nornenix.photograph.gxyxy.util.RxFileTool;
import com.nornenix.photograph.gxyxy.util.RxImageTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.util.TimeBlockerUtil;
import com.nornenix.photograph.gxyxy.util.ToolsConf;
import com.nornenix.photograph.gxyxy.util.ocrutil.ShowTxt;
import com.nornenix.photograph.gxyxy.view.CropImageView;
import com.briretor.ocr.Utils;
import com.silencedut.taskscheduler.Task;
import com.silencedut.taskscheduler.TaskScheduler;
import com.socks.library.KLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for both seek bars, so onProgressChanged tells them apart by view id.
 */
public class ClipActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {

    private CropImageView mImageview;
    private RadioGroup radioGroup;
    private RelativeLayout seekbar_ry;
    private RadioButton btn1, btn2, btn3, btn4;
    private TextView tv_bm, tv_index;
    private ImageButton ib_ok, ib_close;
    private SeekBar seekBar1, seekBar2;
    /**
     * bmp is the full-resolution image that the save paths crop, adjust, rotate and write;
     * resizebmp is the view-sized preview, and every preview adjustment starts again from it.
     */
    private Bitmap bmp, resizebmp;
    private long starttime1, starttime2, starttime3;
    private long fltime, savetime, othertime, ocrtime4;
    /**
     * Full-size pixels per preview pixel on each axis, set in pointTask. They convert corner
     * points between preview and full-size coordinates in both directions.
     */
    private float w_ratio, h_ratio;
    private int iWidth, iHeight;
    private String path = "";
    private String name = "";
    private String imgname = "";
    private String md5 = "";
    private String flag = "";
    private String imgpath = "";
    private File file;
    private String strOCRResult = "";
    public int[] pixels;
    private String openocr = "";
    private long id = 0;
    /**
     * Holds the user's crop corners while the full-image crop is shown, so the second press of the
     * full-image toggle can restore them.
     */
    private Point[] cropPoints = new Point[4];
    /**
     * Counts quarter turns; rorate() keeps it in -3..3 with Java's sign-preserving %, so 1 and -3
     * both mean 90 degrees, 2 and -2 mean 180, and 3 and -1 mean 270.
     */
    private int rotatenum = 0;
    /**
     * Reset to -1 for each loaded image; set by Imgclassify or by the type dialog, and read by
     * ClassifyTask, ocrTask and toOcr to pick the OCR route.
     */
    private int iImageType = -1;
    private int imgindex = 0;
    /**
     * Last seek bar progress that was acted on. It is shared by both bars and used to drop small
     * changes in onProgressChanged.
     */
    private int lastProgress = 0;
    /**
     * Contrast-like factor from SeekBar1 (bhd) and brightness factor from SeekBar2 (ld). A value
     * of 1 means no adjustment, and the save tasks skip getColorImage in that case.
     */
    private float bhd = 1, ld = 1;
    /**
     * isFull tracks whether the crop covers the whole image; isEdit comes from the intent and
     * switches the next action to editTask/update.
     */
    private boolean isFull = false, isEdit = false, isAr = false, isAi = false;

    /**
     * The task fields are assigned in doBusiness and launched from UI handlers and from each
     * other's callbacks, so they must be assigned before any click can run them.
     */
    private Task<Bitmap> bmpTask = null;
    private Task<int[]> pointTask = null;
    /**
     * Both seek bars run from 0 to 255; with integer division the middle is 127, and progress/127
     * gives the factor, e.g. 255 gives about 2.01.
     */
    private final int MAX_VALUE = 255;
    private final int MIDDLE_VALUE = MAX_VALUE / 2; // 亮度调节的中间值,无论是亮度
    // 还是对比度,调节
    // SeekBar,其
    // progress为该值时,
    // 对应的亮度,对比度系数为
    // 1, 即图片保持原样.

    private Task<Boolean> saveTask = null;
    private Task<Boolean> ClassifyTask = null;
    private Task<Boolean> ocrTask = null;
    private Task<Boolean> editTask = null;
    /**
     * Entries being edited, read from the intent. imgindex points to the current one, and the
     * index text and Refresh() compare against its size.
     */
    private ArrayList<UpLoadFileBean> listUfbean = new ArrayList<>();

    @Override
    public void bindLayout() {
        setContentView(R.layout.activity_clip);
    }

    @Override
    public void initView() {
        mImageview = (CropImageView) findById(R.id.clipedit_image);
        radioGroup = (RadioGroup) findById(R.id.clipedit_rg);
        seekbar_ry = (RelativeLayout) findById(R.id.clipedit_seekbar_ry);
        btn1 = (RadioButton) findById(R.id.clipedit_btn_fw);
        btn2 = (RadioButton) findById(R.id.clipedit_btn_xz);
        btn3 = (RadioButton) findById(R.id.clipedit_btn_ld);
        btn4 = (RadioButton) findById(R.id.clipedit_btn_dbd);
        ib_ok = (ImageButton) findById(R.id.clipedit_ib_ok);
        ib_close = (ImageButton) findById(R.id.clipedit_ib_close);
        seekBar1 = (SeekBar) findById(R.id.SeekBar1);
        seekBar2 = (SeekBar) findById(R.id.SeekBar2);
        tv_bm = (TextView) findById(R.id.clipedit_tv_bm);
        tv_index = (TextView) findById(R.id.clipedit_tv_index);
        btn1.setOnClickListener(this);
        btn2.setOnClickListener(this);
        btn3.setOnClickListener(this);
        btn4.setOnClickListener(this);
        ib_ok.setOnClickListener(this);
        ib_close.setOnClickListener(this);
        headTvRight.setOnClickListener(this);
        seekBar1.setMax(MAX_VALUE);
        seekBar2.setMax(MAX_VALUE);
        seekBar1.setProgress(MIDDLE_VALUE);
        seekBar2.setProgress(MIDDLE_VALUE);
        seekBar1.setOnSeekBarChangeListener(this);
        seekBar2.setOnSeekBarChangeListener(this);
        headTvRight.setVisibility(View.VISIBLE);
        headBtnLeft.setVisibility(View.GONE);
        headTvBack.setVisibility(View.VISIBLE);
        headBtnRight.setBackgroundResource(R.mipmap.delete);
        headBtnRight.setContentDescription(getStr(R.string.delStr));
        headTvBack.setOnClickListener(this);
        headBtnRight.setOnClickListener(this);
        // The header's right button is fixed at 22dp square and kept 70dp from the right edge, so
        // it stays clear of the right-hand text button.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DensityUtils.dip2px(this, 22), DensityUtils.dip2px(this, 22));
        params.setMargins(0, 0, DensityUtils.dip2px(this, 70), 0);// 通过自定义坐标来放置你的控件
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);// 控件右对齐
        params.addRule(RelativeLayout.CENTER_VERTICAL);// 控件垂直居中
        headBtnRight.setLayoutParams(params);
        headBtnRight.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        headTitle.setText(getStr(R.string.editStr));
        headTvRight.setText(getStr(R.string.str_next));

        // The intent must carry listUfbean, since its size is read below with no null check.
        imgpath = getIntent().getStringExtra("imgpath");
        path = getIntent().getStringExtra("path");
        name = getIntent().getStringExtra("name");
        md5 = getIntent().getStringExtra("md5");
        isEdit = getIntent().getBooleanExtra("isEdit", false);
        isAi = getIntent().getBooleanExtra("isAi", false);
        imgname = getIntent().getStringExtra("imgname");
        listUfbean = (ArrayList<UpLoadFileBean>) getIntent().getSerializableExtra("listUfbean");
        id = getIntent().getLongExtra("id", 0);

        // An empty image file shows the no-space message and closes the screen before any view
        // setup that depends on the image.
        if ("0B".equals(FileSizeUtil.getFileOrFilesSize(imgpath))) {
            showToast(getStr(R.string.str_nospace));
            dismissDialog();
            AppManager.getAppManager().finishActivity(this);
            return;
        }

        if (isEdit) {
            headBtnRight.setVisibility(View.GONE);
        } else {
            headBtnRight.setVisibility(View.VISIBLE);
        }

        // Starts the counter at the first entry; Refresh() rewrites it as imgindex moves.
        tv_index.setText("1/" + listUfbean.size());

        mImageview.setShowGuideLine(false);
        mImageview.setDragLimit(true);
        mImageview.setAutoScanEnable(false);
        mImageview.setShowMagnifier(false);
        mImageview.setMaskAlpha(0);

        openocr = SpUtil.getString(this, "openocr");

    }

    @Override
    public void doBusiness(Context mContext) {

        // The loading dialog stays up until pointTask finishes or fails and dismisses it.
        showDialog(getStr(R.string.str_imgeditloading));

        // Posted so the view has been measured before bmpTask reads its width and height. The
        // Runnable reads the bmpTask field when it runs, so the assignment below must happen
        // before it runs.
        mImageview.post(new Runnable() {
            @Override
            public void run() {
                TaskScheduler.execute(bmpTask);
            }
        });

        // Decodes the file at imgpath into bmp and builds the view-fitted preview. imgname is
        // taken from the file so that later saves overwrite the same name under path.
        bmpTask =new Task<Bitmap>() {
            @Override
            public Bitmap doInBackground() throws InterruptedException {
                bmp = null;
                resizebmp = null;
                file = new File(imgpath);
                imgname = file.getName();
                if ((!isEdit) && (!isAr)) {
                    // 获取bitmap并等比压缩到控件宽高
                    bmp = BitmapUtils.Getbm(file.getPath());
                    resizebmp = scaledBitmap(bmp, mImageview.getWidth(), mImageview.getHeight());
                } else {
                    bmp = BitmapUtils.Getbm(file.getPath());
                    resizebmp = scaledBitmap(bmp, mImageview.getWidth(), mImageview.getHeight());
                }

                return resizebmp;
            }

            @Override
            public void onSuccess(Bitmap resizebmp) {

                // A freshly loaded image starts with no type, so ClassifyTask goes straight to
                // saveTask unless classification sets a type.
                iImageType = -1;

                mImageview.setRotation(0);

                mImageview.setImageBitmap(resizebmp);

                // rotatenum was reset by Refresh or is still 0 on first load, so initImg sets the
                // view scale back to 1.
                initImg();

                // Corner placement needs the preview to be in the view first, because its size
                // feeds the ratios.
                TaskScheduler.execute(pointTask);
            }
        };

        // Finds crop corners in full-size coordinates, either from the entry's stored point string
        // or from the detection engine, and returns null when the view has no bitmap yet.
        pointTask = new Task<int[]>(){
            @Override
            public int[] doInBackground() throws InterruptedException {

                int[] corners = null;

                // iWidth and iHeight keep the full-size dimensions and are later passed to every
                // rotate call.
                iWidth = bmp.getWidth();
                iHeight = bmp.getHeight();

                if(mImageview.getBitmap()!=null){

                    int width = mImageview.getBitmap().getWidth();
                    int height = mImageview.getBitmap().getHeight();
                    // Example: a 3000-wide image shown in a 1080-wide preview gives w_ratio of
                    // about 2.78, so a detected x of 1500 maps to preview x 540.
                    w_ratio = iWidth * 1.0f / width;
                    h_ratio = iHeight * 1.0f / height;

                    //使用已保存的角点
                    if(!listUfbean.get(imgindex).getPoint().isEmpty()){
                        // The stored string must hold at least eight comma-separated integers; a
                        // non-numeric or short value throws, and onFail then falls back to the
                        // full-image crop.
                        String[] parts = listUfbean.get(imgindex).getPoint().split(",");
                        corners = new int[]{Integer.valueOf(parts[0]),Integer.valueOf(parts[1]),Integer.valueOf(parts[2]),Integer.valueOf(parts[3])
                                ,Integer.valueOf(parts[4]),Integer.valueOf(parts[5]),Integer.valueOf(parts[6]),Integer.valueOf(parts[7])};
                    }else{
                        // With no stored points, the whole ARGB pixel array of bmp (width times
                        // height ints) is passed to the detection engine.
                        Utils util = new Utils();
                        int[] p1 = new int[iWidth * iHeight];//二维像素
                        bmp.getPixels(p1, 0, iWidth, 0, 0, iWidth, iHeight);
                        corners = util.FindObjectCorner(p1, iWidth, iHeight);
                    }

                }

                return corners;
            }

            @Override
            public void onSuccess(int[] corners) {

                // In edit mode, detected corners are ignored and the crop covers the whole image.
                if ((corners!=null)&&(!isEdit)) {

                    Point[] point = new Point[4];
                    // Divides by the ratios to move into preview space. Engine pairs 4-5 and 6-7
                    // go to view points 3 and 2, and Imgclassify swaps them back the same way.
                    point[0] = new Point((int) (corners[0] / w_ratio), (int) (corners[1] / h_ratio));
                    point[1] = new Point((int) (corners[2] / w_ratio), (int) (corners[3] / h_ratio));
                    point[2] = new Point((int) (corners[6] / w_ratio), (int) (corners[7] / h_ratio));
                    point[3] = new Point((int) (corners[4] / w_ratio), (int) (corners[5] / h_ratio));
                    mImageview.setCropPoints(point);
                    mImageview.setEdgeMidPoints();
                    mImageview.setVisibility(View.VISIBLE);
                    isFull = false;
                } else {
                    // The full-image crop is the fallback when no corners are found; isFull is set
                    // to match so the toggle button behaves correctly.
                    mImageview.setFullImgCrop();
                    mImageview.setEdgeMidPoints();
                    mImageview.setVisibility(View.VISIBLE);
                    isFull = true;
                }

                dismissDialog();

            }

            // A failure in decoding points or in detection still leaves the user a full-image crop
            // and clears the loading dialog.
            @Override
            public void onFail(Throwable e) {
                super.onFail(e);
                mImageview.setFullImgCrop();
                mImageview.setEdgeMidPoints();
                mImageview.setVisibility(View.VISIBLE);
                isFull = true;

                dismissDialog();
            }
        };

        // Applies the slider adjustments to the full-size bitmap, then crops and maybe classifies
        // it through Imgclassify, then writes it at quality 100 to path + imgname. That file is
        // what ocrTask and saveTask later build on.
        ClassifyTask = new Task<Boolean>() {
            @Override
            public Boolean doInBackground() throws InterruptedException {

                // Skipped when both factors are 1, so an unadjusted image is not re-encoded
                // through the color filter.
                if ((ld != 1) || (bhd != 1)) {
                    bmp = RxImageTool.getColorImage(bmp, bhd, ld);
                }

                starttime2 = System.currentTimeMillis();

                // Classification is off for AI mode and for entries whose type is "4"; otherwise
                // Imgclassify runs the engine and sets iImageType.
                boolean isClassify = isAi?false:(!listUfbean.get(imgindex).getImgtype().equals("4"));

                bmp = Imgclassify(bmp,isClassify);

                KLog.i(listUfbean.get(imgindex).getImgtype());

                fltime = System.currentTimeMillis() - starttime2;

                return BitmapUtils.Savebm(bmp, path + imgname, 100);
            }

            @Override
            public void onSuccess(Boolean aBoolean) {
                savetime = System.currentTimeMillis() - fltime;

                // OCR runs only if the write succeeded, openocr is "1" or "2", the isautoocr
                // preference is on (default true), a type was found, and TimeBlockerUtil allows
                // it. Every other branch goes to saveTask, so the chain always continues to a
                // save.
                if (aBoolean) {

                    if (("1".equals(openocr) || "2".equals(openocr))) {

                        if (SpUtil.getBoolean(ClipActivity.this, "isautoocr", true)) {

                            if (iImageType == -1) {
                                TaskScheduler.execute(saveTask);
                            } else {
                                // Type 120 is changed to 118 before recognition, and ocrTask's
                                // result handling only looks for 0 and 118.
                                if (iImageType == 120) {
                                    iImageType = 118;
                                }

                                // Recognition is given a 30000 ms timeout through the scheduler;
                                // when the blocker refuses, the image is saved without OCR.
                                if(TimeBlockerUtil.isExecutionAllowed()){
                                    TaskScheduler.executeTimeOutTask(30000,ocrTask);
                                }else{
                                    TaskScheduler.execute(saveTask);
                                }

                            }

                        } else {
                            TaskScheduler.execute(saveTask);
                        }

                    } else {
                        TaskScheduler.execute(saveTask);
                    }
                } else {
                    TaskScheduler.execute(saveTask);
                }

            }

            // Failure or cancellation, including the 10000 ms limit set in widgetClick, still
            // hands off to saveTask so the image is stored.
            @Override
            public void onFail(Throwable e) {
                super.onFail(e);
                TaskScheduler.execute(saveTask);
            }

            @Override
            public void onCancel() {
                super.onCancel();
                TaskScheduler.execute(saveTask);
            }
        };

        // Runs recognition on the cropped full-size bitmap with the classified type. A result
        // longer than 20 characters counts as a hit, and in that case this task writes the final
        // image itself instead of saveTask.
        ocrTask = new Task<Boolean>() {

            @Override
            public Boolean doInBackground() throws InterruptedException {

                int width = bmp.getWidth();
                int height = bmp.getHeight();
                int[] p1 = new int[width * height];//二维像素
                bmp.getPixels(p1, 0, width, 0, 0, width, height);

                Utils util = new Utils();
                String resPath = ToolsConf.getZipPath(ClipActivity.this) + ToolsConf.OCRPath;
                // Resources are loaded from the unpacked OCR directory only while bInited is
                // false, and the flag is set right after.
                if (!util.bInited) {
                    util.LoadRes(resPath);
                    util.bInited = true;
                }

                starttime3 = System.currentTimeMillis();
                strOCRResult = util.Recog(p1, width, height, iImageType);//调用识别过程，传入ARGB格式的二维像素，返回的是识别后的字符串
                ocrtime4 = System.currentTimeMillis() - starttime3;

                // With isSaveCompleteImg on, the saved image is the engine's overlay rendering and
                // the user's rotation is not applied; otherwise the bitmap is rotated by the same
                // quarter-turn mapping as saveTask.
                if (strOCRResult.length() > 20) {

                    if (SpUtil.getBoolean(ClipActivity.this, "isSaveCompleteImg", false)) {
                        bmp = ShowTxt.ShowImage(util, bmp);
                    } else {
                        // 对结果做旋转
                        if(rotatenum==1||rotatenum==-3){
                            bmp = RxImageTool.rotate(bmp, 90, width, height);
                        }else if(rotatenum==2||rotatenum==-2){
                            bmp = RxImageTool.rotate(bmp, 180, width, height);
                        }else if(rotatenum==3||rotatenum==-1){
                            bmp = RxImageTool.rotate(bmp, 270, width, height);
                        }
                    }

                    // Quality comes from compressQuality rather than the fixed 100 ClassifyTask
                    // used.
                    int quality = BitmapUtils.compressQuality(bmp);
                    BitmapUtils.Savebm(bmp, path + imgname, quality);

                }

                return true;

            }

            @Override
            public void onSuccess(Boolean aBoolean) {

                othertime = System.currentTimeMillis() - starttime1;

                // A hit records the new path and, by type, sets imgtype "2" with the train filter
                // (type 0) or imgtype "1" with the invoice filter (type 118), then opens the OCR
                // screen instead of saving to the database here.
                if (strOCRResult.length() > 20) {
                    dismissDialog();
                    listUfbean.get(imgindex).setPath(path + imgname);
                    if (iImageType == 0) {
                        listUfbean.get(imgindex).setImgtype("2");
                        listUfbean.get(imgindex).setImageInfo(ShowTxt.OcrTrainFilter(strOCRResult, ""));
                    } else if (iImageType == 118) {
                        listUfbean.get(imgindex).setImgtype("1");
                        listUfbean.get(imgindex).setImageInfo(ShowTxt.OcrInvoiceFilter(strOCRResult, ""));
                    }
                    toOcr();
                } else {
                    // A result of 20 characters or fewer is treated as no recognition, and the
                    // image goes through the normal save.
                    TaskScheduler.execute(saveTask);
                    KLog.i(strOCRResult);
                }

            }

            // Both onFail and onCancel clear the dialog and fall back to saveTask, so a timeout
            // still ends in a saved image.
            @Override
            public void onFail(Throwable e) {
                super.onFail(e);
                dismissDialog();
                TaskScheduler.execute(saveTask);
            }

            @Override
            public void onCancel() {
                super.onCancel();
                dismissDialog();
                TaskScheduler.execute(saveTask);
            }
        };

        // Writes bmp with the user's rotation to path + imgname, then save() renames it and stores
        // the database record. This is the step every ClassifyTask and ocrTask branch falls back
        // to.
        saveTask = new Task<Boolean>() {

            @Override
            public Boolean doInBackground() throws InterruptedException {

                // Rotation is applied only here, at save time; the preview shows it through view
                // rotation alone, e.g. rotatenum 3 gives 270 degrees.
                if(rotatenum==1||rotatenum==-3){
                    bmp = RxImageTool.rotate(bmp, 90, iWidth, iHeight);
                }else if(rotatenum==2||rotatenum==-2){
                    bmp = RxImageTool.rotate(bmp, 180, iWidth, iHeight);
                }else if(rotatenum==3||rotatenum==-1){
                    bmp = RxImageTool.rotate(bmp, 270, iWidth, iHeight);
                }

                int quality = BitmapUtils.compressQuality(bmp);
                return BitmapUtils.Savebm(bmp, path + imgname, quality);
            }

            @Override
            public void onSuccess(Boolean aBoolean) {

                // The path is set before save() hashes and renames that file, and save() then
                // replaces it with the hashed name.
                listUfbean.get(imgindex).setPath(path + imgname);

                save();

            }

        };

        // Edit-mode counterpart of ClassifyTask followed by saveTask: adjust, crop, rotate and
        // write in one pass, then update() replaces the existing record instead of inserting.
        editTask = new Task<Boolean>() {

            @Override
            public Boolean doInBackground() throws InterruptedException {
                // Brightness and contrast are applied before cropping, so the crop points
                // (converted through w_ratio/h_ratio) refer to the adjusted full-size bitmap.
                KLog.i(rotatenum + " ---------- " + iWidth + " --------- " + iHeight);
                // 按照参数bhd和ld对图像进行亮度及对比度调节
                if ((ld != 1) || (bhd != 1)) {
                    bmp = RxImageTool.getColorImage(bmp, bhd, ld);
                }

                bmp = Imgclassify(bmp, true);//剪裁（识别引擎）只在 isClassify 时做；编辑不用识别出的类型

                if(rotatenum==1||rotatenum==-3){
                    bmp = RxImageTool.rotate(bmp, 90, iWidth, iHeight);
                }else if(rotatenum==2||rotatenum==-2){
                    bmp = RxImageTool.rotate(bmp, 180, iWidth, iHeight);
                }else if(rotatenum==3||rotatenum==-1){
                    bmp = RxImageTool.rotate(bmp, 270, iWidth, iHeight);
                }

                int quality = BitmapUtils.compressQuality(bmp);
                return BitmapUtils.Savebm(bmp, path + imgname, quality);
            }

            @Override
            public void onSuccess(Boolean aBoolean) {
                dismissDialog();
                // The dialog closes either way, but the record is updated only when the file write
                // succeeded.
                if (aBoolean)
                    update();
            }
        };

    }

    /**
     * Dispatches header buttons, crop and rotate actions, and the adjustment panel, whose
     * open/close buttons swap the seek bar panel with the radio group.
     */
    @Override
    public void widgetClick(View view) {
        switch (view.getId()) {

            case R.id.head_tv_left:
                AppManager.getAppManager().finishActivity(this);
                break;

            // Routes the "next" action. Edit mode runs editTask; imgtype "0" asks the user to pick
            // a type; "1" or "2" goes straight to the OCR screen; any other type runs ClassifyTask
            // with a 10000 ms limit.
            case R.id.head_tv_right:
                if (isEdit) {
                    showDialog(getStr(R.string.str_imgeditloading));
                    TaskScheduler.execute(editTask);
                } else {
                    if (listUfbean.get(imgindex).getImgtype().equals("0")) {
                        //显示识别类型选择弹窗
                        showTypeDialog(this, R.layout.imgtypedialog);
                    } else {
                        if (listUfbean.get(imgindex).getImgtype().equals("1") ||
                                listUfbean.get(imgindex).getImgtype().equals("2")) {
                            toOcr();
                        } else {
                            showDialog(getStr(R.string.str_imgeditloading));
                            flag = "clip";
                            starttime1 = System.currentTimeMillis();
                            TaskScheduler.executeTimeOutTask(10000,ClassifyTask);
                        }
                    }
                }

                break;

            // The dialog tag depends on isEdit; the deletion that follows arrives as event 28 in
            // receiveEvent.
            case R.id.head_btn_right:
                TipsDialogFragment Delfragment = new TipsDialogFragment();
                if (!Delfragment.isAdded()) {
                    Delfragment.show(getFragmentManager(), isEdit ? ToolsConf.imgvpDelTag : ToolsConf.ClipImgDel);
                }
                break;

            // Switching to full crop first stores the current corners in cropPoints, and switching
            // back restores them and rebuilds the edge midpoints.
            case R.id.clipedit_btn_fw:
                if (!isFull) {
                    cropPoints = mImageview.getCropPoints();
                    mImageview.setFullImgCrop();
                    isFull = true;
                } else {
                    mImageview.setCropPoints(cropPoints);
                    mImageview.setEdgeMidPoints();
                    isFull = false;
                }
                break;

            // Only increments, so rorate() wraps 3 back to 0 through the modulo.
            case R.id.clipedit_btn_xz:
                rotatenum += 1;
                rorate();
                break;

            // The ld button shows SeekBar2 and the dbd button shows SeekBar1, matching which
            // factor each bar writes in onProgressChanged.
            case R.id.clipedit_btn_ld:
                tv_bm.setText(getStr(R.string.str_ld));
                seekBar1.setVisibility(View.GONE);
                seekBar2.setVisibility(View.VISIBLE);
                seekbar_ry.setVisibility(View.VISIBLE);
                radioGroup.setVisibility(View.INVISIBLE);
                break;

            case R.id.clipedit_btn_dbd:
                tv_bm.setText(getStr(R.string.str_dbd));
                seekBar1.setVisibility(View.VISIBLE);
                seekBar2.setVisibility(View.GONE);
                seekbar_ry.setVisibility(View.VISIBLE);
                radioGroup.setVisibility(View.INVISIBLE);
                break;

            // Resets only the factor whose panel is open, chosen by comparing the label text, and
            // sets both bars back to the middle, then re-renders the preview.
            case R.id.clipedit_ib_close:
                if (tv_bm.getText().toString().equals(getStr(R.string.str_ld))) {
                    ld = 1f;
                }
                if (tv_bm.getText().toString().equals(getStr(R.string.str_dbd))) {
                    bhd = 1f;
                }
                seekBar1.setProgress(MIDDLE_VALUE);
                seekBar2.setProgress(MIDDLE_VALUE);
                mImageview.setImageBitmap(RxImageTool.getColorImage(resizebmp, bhd, ld));//resizebmp 保持未调节，预览每次从它调节
                seekbar_ry.setVisibility(View.GONE);
                radioGroup.setVisibility(View.VISIBLE);
                break;

            // Keeps the chosen factors; they are applied to the full-size bitmap only later, by
            // ClassifyTask or editTask.
            case R.id.clipedit_ib_ok:
                if ((ld != 1) || (bhd != 1)) {
                    mImageview.setImageBitmap(RxImageTool.getColorImage(resizebmp, bhd, ld));
                }

                seekbar_ry.setVisibility(View.GONE);
                radioGroup.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles bus events: a full reset of rotation, factors and crop; moving to the next entry;
     * closing; and removing the current entry.
     */
    @Override
    protected void receiveEvent(Event event) {
        switch (event.getCode()) {
            case -1://重置编辑
                mImageview.setRotation(0);
                rotatenum = 0;
                ld = 1;
                bhd = 1;
                // Rebuilds the preview from the unadjusted bmp, since resizebmp may have been
                // replaced while the image was on screen.
                resizebmp = scaledBitmap(bmp, mImageview.getWidth(), mImageview.getHeight());
                mImageview.setImageBitmap(resizebmp);
                mImageview.setFullImgCrop();
                initImg();
                break;
            case 23://下一张
                imgindex += 1;
                showDialog(getStr(R.string.str_imgeditloading));
                Refresh();
                break;
            case 20:
                AppManager.getAppManager().finishActivity(this);
                break;
            case 28://删除vp中的图片
                SpUtil.removeSaveValue(ClipActivity.this, "arsize" + imgname);
                // imgindex is not moved, so the following entry slides into the same index; if the
                // last entry was removed, Refresh() finishes the screen.
                listUfbean.remove(imgindex);
                Refresh();
                break;

        }
    }

    /**
     * Loads the entry at imgindex if one remains, otherwise leaves the screen. Example: with 3
     * entries, imgindex 3 ends the loop.
     */
    private void Refresh() {
        KLog.i(imgindex + "------" + listUfbean.size());
        // Resets both factors, both bars and the rotation so the next image starts unadjusted.
        if(listUfbean.size()!=0&&imgindex!=listUfbean.size()) {

            showDialog(getStr(R.string.str_imgeditloading));
            ld = 1;
            bhd = 1;
            seekBar1.setProgress(MIDDLE_VALUE);
            seekBar2.setProgress(MIDDLE_VALUE);
            rotatenum = 0;
            imgpath = listUfbean.get(imgindex).getPath();


            tv_index.setText((imgindex + 1) + "/" + listUfbean.size());

            // Hidden until pointTask's callbacks place the crop and show it again, so stale
            // corners from the previous image are not seen.
            mImageview.setVisibility(View.INVISIBLE);
            mImageview.post(new Runnable() {
                @Override
                public void run() {
                    TaskScheduler.execute(bmpTask);
                }
            });
        }else {
            imgindex = 0;
            dismissDialog();
            // When opened with frombill, the photo selector is started with this batch's name,
            // path and id before closing; event 27 is sent either way.
            if (getIntent().getBooleanExtra("frombill", false)) {
                Bundle b = new Bundle();
                b.putString("name", name);
                b.putString("path", path);
                b.putLong("id", id);
                startActivity(PhotoSelectorActivity.class, b);
                AppManager.getAppManager().finishActivity(ClipActivity.this);
                EventBusUtil.sendEvent(new Event<>(27));
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            } else {
                AppManager.getAppManager().finishActivity(ClipActivity.this);
                EventBusUtil.sendEvent(new Event<>(27));
            }
        }
    }

    /**
     * Returns an empty list whatever the arguments, and clears isFull as a side effect.
     */
    private List<PointF> getContourEdgePoints(Bitmap bitmap, String filePath) {
        List<PointF> points = new ArrayList<>();

        isFull = false;
        return points;
    }

    /**
     * Passes the current entry's bean and fields to the OCR screens with optype "3"; type 0 opens
     * OcrTrainActivity and every other type opens OcrActivity.
     */
    private void toOcr() {
        dismissDialog();

        Bundle b = new Bundle();
        b.putSerializable("imageBean", listUfbean.get(imgindex));
        b.putString("optype", "3");
        b.putString("name", listUfbean.get(imgindex).getName());
        b.putString("md5", listUfbean.get(imgindex).getMd5());
        b.putString("imgpath", listUfbean.get(imgindex).getPath());
        b.putLong("id", listUfbean.get(imgindex).getCustomerId());

        if (iImageType == 0) {
            startActivity(OcrTrainActivity.class, b);
        } else {
            startActivity(OcrActivity.class, b);
        }
    }

    /**
     * Shows a bottom sheet with the layout id given by the id parameter, which shadows the id
     * field. Each choice sets iImageType and goes to OCR, or saves without OCR.
     */
    private void showTypeDialog(final Context context, int id) {

        View view = View.inflate(context, id, null);
        Button btn1 = (Button) view.findViewById(R.id.ip_dialog_btn1);
        Button btn2 = (Button) view.findViewById(R.id.ip_dialog_btn2);
        Button btn3 = (Button) view.findViewById(R.id.ip_dialog_btn0);
        Button btn4 = (Button) view.findViewById(R.id.ip_dialog_btn3);

        /**
         * 创建Dialog并设置样式主题
         */
        final Dialog dialog = new Dialog(context, R.style.siitdialog);
        dialog.setContentView(view);

        Window window = dialog.getWindow();
        // Wraps content in width and fills the window height, anchored to the bottom with the
        // Translucent animation.
        window.setLayout(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.Translucent);

        dialog.setCanceledOnTouchOutside(true);//窗口以外区域是否响应事件
        dialog.show();

        // Runs on every dismissal, including after a type button, because each button dismisses
        // first. Rotation, factors, preview and crop are reset each time.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mImageview.setRotation(0);
                rotatenum = 0;
                ld = 1;
                bhd = 1;
                resizebmp = scaledBitmap(bmp, mImageview.getWidth(), mImageview.getHeight());
                mImageview.setImageBitmap(resizebmp);
                mImageview.setFullImgCrop();
                KLog.i("-------------------------------------------");
            }
        });

        view.findViewById(R.id.ip_dialog_layout_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.ip_dialog_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        /**
         * 发票点击
         */
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays 120 here, without ClassifyTask's change to 118, and toOcr opens
                // OcrActivity for it.
                iImageType = 120;
                dialog.dismiss();
                toOcr();
            }
        });

        /**
         * 训练点击
         */
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Type 0 makes toOcr open OcrTrainActivity.
                iImageType = 0;
                dialog.dismiss();
                toOcr();
            }
        });

        /***
         * 普通点击
         */
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips classification and OCR and stores the file currently at path + imgname as
                // a plain entry.
                dialog.dismiss();
                save();
            }
        });

    }

    /**
     * Hashes the written file, renames it to its hash, and inserts the current entry. The insert
     * can run only after the rename succeeds; a false rename leaves the entry and index unchanged.
     */
    private void save() {

        KLog.i(path + imgname);
        // The MD5 of the file contents names the file, so identical images produce identical
        // paths; md5 stores the batch name prefixed to the hash.
        String s = RxEncryptTool.encryptMD5File2String(path + imgname);
        KLog.i(s);
        md5 = name + s;
        String file = path + imgname;
        // Keeps everything before the last slash, so the renamed file stays in the same directory
        // as <hash>.jpg.
        String filePath = file.substring(0, file.lastIndexOf("/"));
        if (RxFileTool.renameFile(path + imgname, filePath + "/" + s + ".jpg")) {
            UpLoadFileBean ufbean = listUfbean.get(imgindex);
            ufbean.setCustomerId(id);
            ufbean.setMd5(md5);
            ufbean.setName(name);
            ufbean.setImageInfo("");
            // The entry is stored as type "0" with no image info; index is offset by 200 from
            // imgindex, e.g. the third entry (imgindex 2) gets 202.
            ufbean.setImgtype("0");
            ufbean.setIndex(imgindex + 200);
            ufbean.setPath(filePath + "/" + s + ".jpg");
            // Only a successful insert advances to the next entry; a constraint violation is
            // reported as a repeated image and the user stays on the current one.
            try {
                DbUtil.getImageFileHelper().save(ufbean);
                imgindex += 1;
                Refresh();
            } catch (SQLiteConstraintException sl) {
                dismissDialog();
                showToast(getStr(R.string.str_imgrepeat));
            }
        }
    }

    /**
     * Same hash-and-rename as save(), but it keeps the entry's type and image info, updates the
     * existing record, then closes the screen and sends event 7.
     */
    private void update() {

        KLog.i(path + imgname);
        String s = RxEncryptTool.encryptMD5File2String(path + imgname);
        KLog.i(s + "  -  " + name);
        md5 = name + s;
        String file = path + imgname;
        String filePath = file.substring(0, file.lastIndexOf("/"));
        if (RxFileTool.renameFile(path + imgname, filePath + "/" + s + ".jpg")) {
            UpLoadFileBean ufbean = listUfbean.get(imgindex);
            ufbean.setCustomerId(id);
            ufbean.setMd5(md5);
            ufbean.setName(name);
            ufbean.setPath(filePath + "/" + s + ".jpg");
            try {
                DbUtil.getImageFileHelper().update(ufbean);
                // imgindex is reset before finishing, since edit mode handles one entry and never
                // calls Refresh().
                imgindex = 0;
                AppManager.getAppManager().finishActivity(ClipActivity.this);
                EventBusUtil.sendEvent(new Event<>(7));
            } catch (SQLiteConstraintException sl) {
                dismissDialog();
                showToast(getStr(R.string.str_imgrepeat));
            }
        }
    }

    /**
     * Converts the view's crop corners to full-size coordinates, then, when classification is on
     * and the blocker allows, has the engine render the cropped image and report its type.
     * Otherwise the bitmap comes back unchanged.
     */
    private Bitmap Imgclassify(Bitmap bt, boolean isClassify) {
        // 获取四个角的坐标
        Point[] ptCrop = mImageview.getCropPoints();
        // Array order is view points 0, 1, 3, 2, the reverse of the swap in pointTask, so the
        // engine receives corners in its own order.
        int[] point = new int[8];
        point[0] = (int) (ptCrop[0].x * w_ratio);
        point[1] = (int) (ptCrop[0].y * h_ratio);

        point[2] = (int) (ptCrop[1].x * w_ratio);
        point[3] = (int) (ptCrop[1].y * h_ratio);

        point[4] = (int) (ptCrop[3].x * w_ratio);
        point[5] = (int) (ptCrop[3].y * h_ratio);

        point[6] = (int) (ptCrop[2].x * w_ratio);
        point[7] = (int) (ptCrop[2].y * h_ratio);

        int bmWidth = bt.getWidth();
        int bmHeight = bt.getHeight();
        int[] ColImage = new int[bmWidth * bmHeight];//二维像素

        // Four coordinates are clamped to the last pixel index or lowered by one: with width 3000,
        // x 3000 becomes 2999 and x 2500 becomes 2499.
        if (point[2] >= bmWidth)
            point[2] = bmWidth - 1;
        else
            point[2] -= 1;
        if (point[5] >= bmHeight)
            point[5] = bmHeight - 1;
        else
            point[5] -= 1;
        if (point[6] >= bmWidth)
            point[6] = bmWidth - 1;
        else
            point[6] -= 1;
        if (point[7] >= bmHeight)
            point[7] = bmHeight - 1;
        else
            point[7] -= 1;

        Utils util = new Utils();

        // When isClassify is false, iImageType keeps its current value, which bmpTask reset to -1.
        if (isClassify) {
            if (TimeBlockerUtil.isExecutionAllowed()) {
                // 渲染图片
                bt.getPixels(ColImage, 0, bmWidth, 0, 0, bmWidth, bmHeight);
                // The engine returns the cropped pixels; their size is read back from it, and a
                // new ARGB_8888 bitmap replaces bt.
                int[] outColImage = util.RenderImage(ColImage, bmWidth, bmHeight, point);
                int outWidth = util.getCutImageDataWidth();
                int outHeight = util.getCutImageDataHeight();
                bt = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);

                bt.setPixels(outColImage, 0, outWidth, 0, 0, outWidth, outHeight);

                //图像类型识别
                iImageType = util.ClassifyImageType(outColImage, outWidth, outHeight);
            } else {
                // When the blocker refuses, the image is neither cropped nor typed, so
                // ClassifyTask's routing skips OCR.
                iImageType = -1;
            }
            KLog.i(iImageType + " ---------- " + iWidth + " --------- " + bt);
        }

        return bt;
    }

    /**
     * Rotates the view, not the bitmap, and calls initImg to rescale for the new orientation.
     */
    private void rorate() {
        rotatenum %= 4;
        if(rotatenum==1||rotatenum==-3){
            mImageview.setRotation(90);
            initImg();
        }else if(rotatenum==2||rotatenum==-2){
            mImageview.setRotation(180);
            initImg();
        }else if(rotatenum==3||rotatenum==-1){
            mImageview.setRotation(270);
            initImg();
        }else{
            // A remainder of 0 sets 360 degrees, which looks the same as 0.
            rotatenum=0;
            mImageview.setRotation(360);
            initImg();
        }

    }

    /**
     * Posted so measured sizes are available. At 90 or 270 degrees the view is scaled to fit: a
     * preview 1440 high in a view 1080 wide gives a ratio of 0.75.
     */
    private void initImg() {
        mImageview.post(new Runnable() {
            @Override
            public void run() {
                float ratio = 1.0f;
                // The ratio stays 1 when the preview height already fits inside the view width.
                if (resizebmp.getHeight() > mImageview.getMeasuredWidth()) {
                    ratio = mImageview.getMeasuredWidth() * 1.0f / resizebmp.getHeight();
                }

                if ((rotatenum == 2) || (rotatenum == -2) || (rotatenum == 0)) {
                    mImageview.setScaleY(1.0f);
                    mImageview.setScaleX(1.0f);
                } else {
                    mImageview.setScaleY(ratio);
                    mImageview.setScaleX(ratio);
                }
            }
        });
    }

    /**
     * Turns a bar's progress into its factor and re-renders the preview in the background.
     * Programmatic setProgress calls also arrive here when the value changes.
     */
    @Override
    public void onProgressChanged(SeekBar mSeekBar, int progress, boolean fromUser) {
        // 如果进度变化范围太小, 直接过滤, 避免反复点色效果
        if (Math.abs(lastProgress - progress) < 10) {
            // Changes of less than 10 from the last accepted value are dropped: from 127, a move
            // to 133 is ignored and a move to 140 sets a factor of about 1.10.
            return;
        }
        lastProgress = progress;

        if (mSeekBar.getId() == R.id.SeekBar1) {
            bhd = progress * 1.0f / MIDDLE_VALUE;
        }
        if (mSeekBar.getId() == R.id.SeekBar2) {
            ld = progress * 1.0f / MIDDLE_VALUE;
        }

        // The preview is always rebuilt from the unadjusted resizebmp with both current factors,
        // so repeated moves do not stack.
        if (bmp != null) {
            // 按照参数bhd和ld对图像进行亮度及对比度调节
            TaskScheduler.execute(new Task<Bitmap>() {
                @Override
                public Bitmap doInBackground() throws InterruptedException {
                    return RxImageTool.getColorImage(resizebmp, bhd, ld);
                }

                @Override
                public void onSuccess(Bitmap resultBitmap) {
                    mImageview.setImageBitmap(resultBitmap);
                }
            });

        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Scales to fit inside maxWidth x maxHeight while keeping the aspect ratio: 3000x4000 into
     * 1080x1600 uses min(0.36, 0.4) = 0.36, giving 1080x1440.
     */
    private Bitmap scaledBitmap(Bitmap bm, int maxWidth, int maxHeight) {
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, bm.getWidth(), bm.getHeight()), new RectF(0, 0, maxWidth,
                maxHeight), Matrix.ScaleToFit.CENTER);
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
    }

    /**
     * Drops both bitmap references when the screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        bmp = null;
        resizebmp = null;
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }
}
