/*
 * Walks a list of upload image beans one at a time. For each image the user sets crop corners,
 * rotation, brightness and contrast on a downscaled preview, and the full-size result is then
 * written to disk. The work runs through chained background tasks: bmpTask loads and scales the
 * image and then starts pointTask, which sets the first crop quad. On "next", ClassifyTask crops
 * the image and hands off to ocrTask or saveTask, while editTask serves the edit path. All tasks
 * and click handlers share bmp, resizebmp, w_ratio/h_ratio, rotatenum, bhd and ld, so each one
 * assumes bmpTask has already filled them. Saved files are renamed to their MD5, stored in the
 * database, and Refresh then loads the next bean or closes the screen.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class TestActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Both seek bars run 0..MAX_VALUE and start at MIDDLE_VALUE; a factor is progress /
     * MIDDLE_VALUE, so 127 gives 1.0, 255 about 2.01 and 0 gives 0.
     */
    private final int MAX_VALUE = 255;
    private final int MIDDLE_VALUE = 127;
    private RelativeLayout seekbar_ry;
    private SeekBar seekBar1;
    private SeekBar seekBar2;
    private TextView tv_bm;
    private TextView tv_index;
    private RadioButton btn1;
    private RadioButton btn2;
    private RadioButton btn3;
    private RadioButton btn4;
    private RadioGroup radioGroup;
    private ImageButton ib_ok;
    private ImageButton ib_close;
    private CropImageView mImageview;
    private File file;
    private String path = "";
    private String name = "";
    private String imgpath = "";
    private String strOCRResult = "";
    private String openocr = "";
    private Bitmap bmp;
    private Bitmap resizebmp;
    private int iWidth, iHeight;
    private String flag = "";
    private long id = 0;
    /**
     * Corners saved when the full-image toggle is switched on, and put back when it is switched
     * off again.
     */
    private Point[] cropPoints = new Point[4];
    /**
     * Quarter turns the user applied to the preview; the full-size bitmap is only rotated when
     * saving, and the branches also accept the negative equivalents -1..-3.
     */
    private int rotatenum = 0;
    /**
     * -1 means no type is known; the value is set by ClassifyImageType or by the type dialog (120
     * or 0) and decides the OCR filter and target screen.
     */
    private int iImageType = -1;
    /**
     * Position in listUfbean of the image being edited; save, the delete event and the skip event
     * move it, and Refresh ends the screen once it reaches the list size.
     */
    private int imgindex = 0;
    private String md5 = "";
    private String imgname = "";
    private int lastProgress = 0;
    /**
     * bhd is driven by SeekBar1 (contrast) and ld by SeekBar2 (brightness); 1.0 means no change
     * and skips the colour pass entirely.
     */
    private float bhd = 1.0f, ld = 1.0f;
    /**
     * True while the crop covers the whole image; the clipedit_btn_fw handler reads it to decide
     * which way to toggle.
     */
    private boolean isFull = false, isEdit = false;
    private Task<Bitmap> bmpTask = null;
    private Task<int[]> pointTask = null;
    private Task<Boolean> saveTask = null, ClassifyTask = null, ocrTask = null, editTask = null;
    /**
     * Full-size bitmap size divided by preview size, per axis; e.g. a 3000-px-wide bmp shown at
     * 1000 px gives 3.0, so a preview x of 200 maps to 600.
     */
    private float w_ratio, h_ratio;
    public int[] pixels;
    private ArrayList<UpLoadFileBean> listUfbean = new ArrayList<>();

    @Override
    public void bindLayout() {
        setContentView(R.layout.test);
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
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DensityUtils.dip2px(this, 22f), DensityUtils.dip2px(this, 22f));
        layoutParams.setMargins(0, 0, DensityUtils.dip2px(this, 70), 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        headBtnRight.setLayoutParams(layoutParams);
        headBtnRight.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        headTitle.setText("图像编辑");
        headTvRight.setText("下一步");
        // Everything describing the current batch comes from intent extras; the bean list replaces
        // the empty list created with the field.
        imgpath = getIntent().getStringExtra("imgpath");
        path = getIntent().getStringExtra("path");
        name = getIntent().getStringExtra("name");
        md5 = getIntent().getStringExtra("md5");
        isEdit = getIntent().getBooleanExtra("isEdit", false);
        imgname = getIntent().getStringExtra("imgname");
        listUfbean = (ArrayList<UpLoadFileBean>) getIntent().getSerializableExtra("listUfbean");
        // The list extra must hold at least one bean, since its first path is read here.
        KLog.i(listUfbean.get(0).getPath());
        id = getIntent().getLongExtra("id", 0);

        // A size of "0B" means the image file is empty, so the screen is closed before any task is
        // set up.
        if ("0B".equals(FileSizeUtil.getFileOrFilesSize(imgpath))) {
            showToast("图片写入错误，请检查存储空间是否足够");
            dismissDialog();
            AppManager.getAppManager().finishActivity(this);
            return;
        }
        // The delete button is hidden in edit mode.
        if (isEdit) {
            headBtnRight.setVisibility(View.GONE);
        } else {
            headBtnRight.setVisibility(View.VISIBLE);
        }
        tv_index.setText("1/" + listUfbean.size());
        mImageview.setShowGuideLine(false);
        mImageview.setDragLimit(true);
        mImageview.setAutoScanEnable(false);
        mImageview.setShowMagnifier(false);
        mImageview.setMaskAlpha(0);
        // openocr "1" or "2" turns on the classification/OCR branches in ClassifyTask and
        // saveTask; any other value saves directly.
        openocr = SpUtil.getString(this, "openocr");
    }

    @Override
    public void doBusiness(Context mContext) {
        // This dialog stays up until pointTask finishes, whether it succeeds or fails.
        showDialog("图片处理中");
        bmpTask = new Task<Bitmap>() {
            @Override
            public Bitmap doInBackground() throws InterruptedException {
                file = new File(imgpath);
                // The file name is reused as the output name under path, so each save overwrites
                // path + imgname before it is renamed to the MD5 name.
                imgname = file.getName();

                // Edit mode decodes with Getbm and new images with fushi; either way the preview
                // is scaled to the view's current size, which is why this task is posted after
                // layout.
                if (isEdit) {
                     bmp = BitmapUtils.Getbm(file.getPath());
                     resizebmp = scaledBitmap(bmp, mImageview.getWidth(), mImageview.getHeight());
                } else {
                    bmp = BitmapUtils.fushi(file.getPath());
                    resizebmp = scaledBitmap(bmp, mImageview.getWidth(), mImageview.getHeight());
                }

                return bmp;
            }

            @Override
            public void onSuccess(Bitmap bitmap) {
                // Each newly loaded image starts unclassified and unrotated.
                iImageType = -1;
                mImageview.setRotation(0);
                mImageview.setImageBitmap(resizebmp);
                // Corner detection needs bmp and the preview set above, so it is chained here
                // rather than run in parallel.
                TaskScheduler.execute(pointTask);
            }
        };

        pointTask = new Task<int[]>() {
            @Override
            public int[] doInBackground() throws InterruptedException {
                // iWidth/iHeight keep the loaded size; saveTask and editTask later pass these same
                // values to rotate, even after cropping has changed bmp.
                iWidth = bmp.getWidth();
                iHeight = bmp.getHeight();
                int[] cropped_corners = null;

                // With no preview bitmap there is nothing to map corners onto, and the null result
                // makes onSuccess fall back to a full-image crop.
                if (mImageview.getBitmap() == null) {
                    return cropped_corners;
                }

                w_ratio = iWidth * 1.0f / mImageview.getBitmap().getWidth();
                h_ratio = iHeight * 1.0f / mImageview.getBitmap().getHeight();

                Utils utils = new Utils();


                // Holds one int per pixel, so a 4000x3000 image needs 12 million ints (about 48
                // MB).
                int[] iTargetBuff = new int[iWidth * iHeight];
                bmp.getPixels(iTargetBuff, 0, iWidth, 0, 0, iWidth, iHeight);
                // The result is read as four x,y pairs in full-size pixel coordinates.
                cropped_corners = utils.FindObjectCorner(iTargetBuff, iWidth, iHeight);

                return cropped_corners;
            }

            @Override
            public void onSuccess(int[] cropped_corners) {
                if (cropped_corners != null) {
                    if (!isEdit) {
                        // Each full-size coordinate is divided by the ratio to land on the preview
                        // (1500 / 3.0 = 500). Pairs 6-7 and 4-5 are swapped into crop-point order,
                        // and Imgclassify swaps them back.
                        Point[] points = {new Point((int) (cropped_corners[0] / w_ratio), (int) (cropped_corners[1] / h_ratio)), new Point((int) (cropped_corners[2] / w_ratio), (int) (cropped_corners[3] / h_ratio)),
                                new Point((int) (cropped_corners[6] / w_ratio), (int) (cropped_corners[7] / h_ratio)),
                                new Point((int) (cropped_corners[4] / w_ratio), (int) (cropped_corners[5] / h_ratio))};

                        mImageview.setCropPoints(points);
                        mImageview.setEdgeMidPoints();
                        mImageview.setVisibility(View.VISIBLE);
                        isFull = false;
                    } else {
                        mImageview.setFullImgCrop();
                        mImageview.setEdgeMidPoints();
                        mImageview.setVisibility(View.VISIBLE);
                        isFull = true;
                    }
                } else {
                    mImageview.setFullImgCrop();
                    mImageview.setEdgeMidPoints();
                    mImageview.setVisibility(View.VISIBLE);
                    isFull = true;
                }
                dismissDialog();
            }

            // If detection throws, the image still becomes visible with a full crop and the
            // loading dialog is closed.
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

        ClassifyTask = new Task<Boolean>() {
            @Override
            public Boolean doInBackground() throws InterruptedException {
                // Colour changes were only previewed on resizebmp; here they are applied to the
                // full-size bitmap before cropping.
                if (ld != 1.0f || bhd != 1.0f) {
                    bmp = RxImageTool.getColorImage(bmp, bhd, ld);
                }

                // Passing true lets Imgclassify set iImageType, which decides below between OCR
                // and a plain save.
                bmp = Imgclassify(bmp, true);    //裁剪处理图片
                return true;
            }

            @Override
            public void onSuccess(Boolean success) {
                KLog.i(success + "s--------------" + iImageType);
                // OCR runs only when it is enabled and a type was found; every other outcome,
                // including failure or cancel below, saves bmp as it stands.
                if (success && ("1".equals(openocr) || "2".equals(openocr))) {
                    if (iImageType == -1) {
                        TaskScheduler.execute(saveTask);
                        return;
                    } else {
                        TaskScheduler.execute(ocrTask);
                    }
                } else {
                    TaskScheduler.execute(saveTask);
                    return;
                }
            }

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

        ocrTask = new Task<Boolean>() {
            @Override
            public Boolean doInBackground() throws InterruptedException {
                int width = bmp.getWidth();
                int height = bmp.getHeight();
                int[] iTargetBuff = new int[width * height];
                bmp.getPixels(iTargetBuff, 0, width, 0, 0, width, height);
                Utils utils = new Utils();
                // The recogniser resources are loaded once per process, guarded by the static
                // bInited flag.
                String strName = ToolsConf.ZIP_PATH + ToolsConf.OCRPath;
                if (!Utils.bInited) {
                    utils.LoadRes(strName);
                    Utils.bInited = true;
                }
                // Type 120 is passed to Recog as 118; the other types are passed unchanged.
                strOCRResult = utils.Recog(iTargetBuff, width, height, iImageType == 120 ? 118 : iImageType);
                // A result longer than 20 characters counts as recognised. Rotation uses
                // (rotatenum + 4) % 4 so negatives map correctly (-1 becomes 270°, 1 becomes 90°),
                // and width/height are read before ShowImage replaces bmp.
                if (strOCRResult.length() > 20) {
                    bmp = ShowTxt.ShowImage(utils, bmp);
                    bmp = RxImageTool.rotate(bmp, (rotatenum + 4) % 4 * 90, width, height);//按用户的旋转存
                }
                return BitmapUtils.Savebm(bmp, path + imgname, 60);
            }

            @Override
            public void onSuccess(Boolean success) {
                dismissDialog();
                // On success the bean is tagged with imgtype "2" (type 0) or "1" (120/118) plus
                // the filtered text, then the OCR screen opens. Otherwise saveTask rotates and
                // saves bmp again.
                if (strOCRResult.length() > 20) {
                    listUfbean.get(imgindex).setPath(path + imgname);
                    if (iImageType == 0) {//培训票
                        listUfbean.get(imgindex).setImgtype("2");
                        listUfbean.get(imgindex).setImageInfo(ShowTxt.OcrTrainFilter(strOCRResult, ""));
                    } else if (iImageType == 120 || iImageType == 118) {//发票
                        listUfbean.get(imgindex).setImgtype("1");
                        listUfbean.get(imgindex).setImageInfo(ShowTxt.OcrInvoiceFilter(strOCRResult, ""));
                    }
                    toOcr();
                } else {
                    TaskScheduler.execute(saveTask);
                    KLog.i(strOCRResult);
                }
            }
        };

        saveTask = new Task<Boolean>() {
            @Override
            public Boolean doInBackground() throws InterruptedException {
                // rotatenum 0 leaves bmp unrotated; 1/-3, 2/-2 and 3/-1 map to 90, 180 and 270
                // degrees.
                if (rotatenum == 1 || rotatenum == -3) {
                    bmp = RxImageTool.rotate(bmp, 90, iWidth, iHeight);
                } else if (rotatenum == 2 || rotatenum == -2) {
                    bmp = RxImageTool.rotate(bmp, 180, iWidth, iHeight);
                } else if (rotatenum == 3 || rotatenum == -1) {
                    bmp = RxImageTool.rotate(bmp, 270, iWidth, iHeight);
                }
                return BitmapUtils.Savebm(bmp, path + imgname, 60);
            }

            @Override
            public void onSuccess(Boolean success) {
                // With OCR enabled the user picks the document type in a dialog; otherwise save()
                // renames the file and stores it directly.
                if (success && ("1".equals(openocr) || "2".equals(openocr))) {
                    dismissDialog();
                    listUfbean.get(imgindex).setPath(path + imgname);
                    showTypeDialog(TestActivity.this, R.layout.imgtypedialog);
                } else {
                    listUfbean.get(imgindex).setPath(path + imgname);
                    save();
                }
            }
        };

        // Edit path: crop without classifying, apply the colour factors and rotation, write the
        // file, then update() the existing record.
        editTask = new Task<Boolean>() {
            @Override
            public Boolean doInBackground() throws InterruptedException {
                KLog.i(rotatenum + " ---------- " + iWidth + " --------- " + iHeight);
                if (ld != 1.0f || bhd != 1.0f) {
                    bmp = RxImageTool.getColorImage(bmp, bhd, ld);
                }
                // Passing false skips classification.
                bmp = Imgclassify(bmp, false);    //裁剪处理图片
                if (rotatenum == 1 || rotatenum == -3) {
                    bmp = RxImageTool.rotate(bmp, 90, iWidth, iHeight);
                } else if (rotatenum == 2 || rotatenum == -2) {
                    bmp = RxImageTool.rotate(bmp, 180, iWidth, iHeight);
                } else if (rotatenum == 3 || rotatenum == -1) {
                    bmp = RxImageTool.rotate(bmp, 270, iWidth, iHeight);
                }


                return BitmapUtils.Savebm(bmp, path + imgname,100);
            }

            @Override
            public void onSuccess(Boolean success) {
                dismissDialog();
                if (success) {
                    update();
                }
            }
        };
        // Posting defers loading until the view is laid out, so getWidth/getHeight are no longer
        // zero when scaledBitmap runs.
        mImageview.post(() -> TaskScheduler.execute(bmpTask));//控件布局后才有宽高
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.clipedit_btn_fw:
                // Toggles between the whole image and the corners saved before the last switch to
                // full.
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
            case R.id.clipedit_btn_xz:
                // Only the preview view is rotated here; rorate keeps rotatenum in range.
                rotatenum += 1;
                rorate();
                break;
            case R.id.clipedit_btn_ld:
                tv_bm.setText("亮度");
                seekBar1.setVisibility(View.GONE);
                seekBar2.setVisibility(View.VISIBLE);
                seekbar_ry.setVisibility(View.VISIBLE);
                radioGroup.setVisibility(View.INVISIBLE);
                break;
            case R.id.clipedit_btn_dbd:
                tv_bm.setText("对比度");
                seekBar1.setVisibility(View.VISIBLE);
                seekBar2.setVisibility(View.GONE);
                seekbar_ry.setVisibility(View.VISIBLE);
                radioGroup.setVisibility(View.INVISIBLE);
                break;
            case R.id.clipedit_ib_ok:
                // The preview is rebuilt from resizebmp each time, so repeated adjustments do not
                // compound.
                if (ld != 1.0f || bhd != 1.0f) {
                    mImageview.setImageBitmap(RxImageTool.getColorImage(resizebmp, bhd, ld));//原图在保存时调节
                }
                seekbar_ry.setVisibility(View.GONE);
                radioGroup.setVisibility(View.VISIBLE);
                break;
            case R.id.clipedit_ib_close:
                // Only the factor whose slider is open (matched by its label) is reset, but both
                // bars go back to the middle and the preview is redrawn with the remaining factor.
                if (tv_bm.getText().toString().equals("亮度")) {
                    ld = 1.0f;
                }
                if (tv_bm.getText().toString().equals("对比度")) {
                    bhd = 1.0f;
                }
                seekBar1.setProgress(MIDDLE_VALUE);
                seekBar2.setProgress(MIDDLE_VALUE);
                mImageview.setImageBitmap(RxImageTool.getColorImage(resizebmp, bhd, ld));
                seekbar_ry.setVisibility(View.GONE);
                radioGroup.setVisibility(View.VISIBLE);
                break;
            case R.id.head_btn_right:
                // Opens a delete confirmation whose tag depends on isEdit; the outcome arrives
                // later through receiveEvent.
                TipsDialogFragment tipsDialogFragment = new TipsDialogFragment();

                if (!tipsDialogFragment.isAdded()) {
                    tipsDialogFragment.show(getFragmentManager(), isEdit ? ToolsConf.imgvpDelTag : ToolsConf.ClipImgDel);
                }
                break;
            case R.id.head_tv_left:
                AppManager.getAppManager().finishActivity(this);
                break;
            case R.id.head_tv_right:
                // Edit mode always re-saves through editTask. New images are routed by bean
                // imgtype: "0" shows the type dialog, "1"/"2" go straight to OCR, and anything
                // else is cropped and classified first.
                if (isEdit) {
                    showDialog("图片处理中");
                    TaskScheduler.execute(editTask);
                } else {
                    if (listUfbean.get(imgindex).getImgtype().equals("0")) {
                        showTypeDialog(this, R.layout.imgtypedialog);
                    } else if (listUfbean.get(imgindex).getImgtype().equals("1") || listUfbean.get(imgindex).getImgtype().equals("2")) {
                        toOcr();
                    } else {
                        showDialog("图片处理中");
                        flag = "clip";
                        TaskScheduler.execute(ClassifyTask);
                    }
                }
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
     * Code 23 skips to the next image, 28 drops the current bean (the same index then names the
     * next one), 20 closes, and -1 resets the preview to the current bmp.
     */
    @Override
    protected void receiveEvent(Event event) {
        switch (event.getCode()) {
            case 23:
                imgindex++;
                showDialog2("图片处理中");
                Refresh();
                break;
            case 28:
                listUfbean.remove(imgindex);
                Refresh();
                break;
            case 20:
                AppManager.getAppManager().finishActivity(this);
                break;
            case -1:
                mImageview.setRotation(0);
                rotatenum = 0;
                ld = 1.0f;
                bhd = 1.0f;

                // bmp may already be cropped, so the ratios are recomputed from the new preview to
                // keep crop points mapped correctly.
                resizebmp = scaledBitmap(bmp, mImageview.getWidth(), mImageview.getHeight());//处理过的 bmp 的缩放图，比例随之重算
                w_ratio = bmp.getWidth() * 1.0f / resizebmp.getWidth();
                h_ratio = bmp.getHeight() * 1.0f / resizebmp.getHeight();
                mImageview.setImageBitmap(resizebmp);
                mImageview.setFullImgCrop();
                break;
            default:
                break;
        }
    }

    private void Refresh() {
        KLog.i(imgindex + "------" + listUfbean.size());
        // An empty list, or an index that has passed the end, finishes the batch. For example,
        // with 3 beans the index becomes 3 after the third save, the index is reset, the screen
        // closes and event 27 is sent.
        if (listUfbean.size() == 0 || imgindex == listUfbean.size()) {
            imgindex = 0;
            AppManager.getAppManager().finishActivity(this);
            EventBusUtil.sendEvent(new Event<>(27));
            return;
        }
        showDialog("图片处理中");
        // The new image starts with no rotation or colour change and stays hidden until pointTask
        // shows it.
        ld = 1.0f;
        bhd = 1.0f;
        rotatenum = 0;
        imgpath = listUfbean.get(imgindex).getPath();
        tv_index.setText((imgindex + 1) + "/" + listUfbean.size());
        mImageview.setVisibility(View.INVISIBLE);
        TaskScheduler.execute(bmpTask);
    }

    private List<PointF> getContourEdgePoints(Bitmap bitmap, String tempFileName) {
        List<PointF> arrpt = new ArrayList<>();
        isFull = false;
        return arrpt;
    }


    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    /**
     * Passes the current bean to the OCR screen; type 0 opens OcrTrainActivity and every other
     * type, including -1, opens OcrActivity.
     */
    private void toOcr() {
        dismissDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("imageBean", listUfbean.get(imgindex));
        bundle.putString("optype", "3");
        bundle.putString("name", listUfbean.get(imgindex).getName());
        bundle.putString("md5", listUfbean.get(imgindex).getMd5());
        bundle.putString("imgpath", listUfbean.get(imgindex).getPath());
        bundle.putLong("id", listUfbean.get(imgindex).getCustomerId());
        if (iImageType == 0) {
            startActivity(OcrTrainActivity.class, bundle);
        } else {
            startActivity(OcrActivity.class, bundle);
        }
    }

    private void showTypeDialog(Context context, int rootViewId) {
        View inflate = View.inflate(context, rootViewId, null);

        Button btn0 = (Button) inflate.findViewById(R.id.ip_dialog_btn0);
        Button btn1 = (Button) inflate.findViewById(R.id.ip_dialog_btn1);
        Button btn2 = (Button) inflate.findViewById(R.id.ip_dialog_btn2);
        Button btn3 = (Button) inflate.findViewById(R.id.ip_dialog_btn3);
        Dialog dialog = new Dialog(context, R.style.siitdialog);// 创建自定义样式dialog

        dialog.setContentView(inflate);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialogWindow.setGravity(Gravity.BOTTOM); // 此处可以设置dialog显示的位置
        dialogWindow.setWindowAnimations(R.style.Translucent); // 添加动画
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Every choice and cancel dismisses the dialog, so this reset always runs. It shows the
        // processed bmp unrotated with fresh ratios and a full crop, before any toOcr call that
        // follows.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mImageview.setRotation(0);
                rotatenum = 0;
                ld = 1.0f;
                bhd = 1.0f;

                resizebmp = scaledBitmap(bmp, mImageview.getWidth(), mImageview.getHeight());//处理过的 bmp 的缩放图，比例随之重算
                w_ratio = bmp.getWidth() * 1.0f / resizebmp.getWidth();
                h_ratio = bmp.getHeight() * 1.0f / resizebmp.getHeight();
                mImageview.setImageBitmap(resizebmp);
                mImageview.setFullImgCrop();

            }
        });
        inflate.findViewById(R.id.ip_dialog_layout_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        inflate.findViewById(R.id.ip_dialog_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // btn1 sets type 120 (read as invoice by the OCR handling) and btn2 sets type 0 (training
        // receipt); btn0 saves without OCR.
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iImageType = 120;
                dialog.dismiss();
                toOcr();
            }
        });
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iImageType = 0;
                dialog.dismiss();
                toOcr();
            }
        });
        btn0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                save();
            }
        });

    }

    /**
     * Renames the written file to its MD5 and records it in the database. For example, path +
     * imgname "/a/b/x.jpg" with hash H becomes "/a/b/H.jpg", and the stored md5 is name + H.
     */
    private void save() {
        KLog.i(path + imgname);
        String fileMd5 = RxEncryptTool.encryptMD5File2String(path + imgname);
        KLog.i(fileMd5);
        md5 = name + fileMd5;
        String dirPath = (path + imgname).substring(0, (path + imgname).lastIndexOf("/"));
        // If the rename fails, the bean is neither saved nor advanced.
        if (RxFileTool.renameFile(path + imgname, dirPath + "/" + fileMd5 + ".jpg")) {
            UpLoadFileBean upLoadFileBean = listUfbean.get(imgindex);
            upLoadFileBean.setCustomerId(id);
            upLoadFileBean.setMd5(md5);
            upLoadFileBean.setName(name);
            upLoadFileBean.setImageInfo("");
            // A plain save clears any OCR info and marks the bean as untyped ("0").
            upLoadFileBean.setImgtype("0");
            upLoadFileBean.setPath(dirPath + "/" + fileMd5 + ".jpg");
            try {
                DbUtil.getImageFileHelper().save(upLoadFileBean);
                imgindex += 1;
                Refresh();

            } catch (SQLiteConstraintException e) {
                dismissDialog();
                showToast("该影像已存在事项中，请勿重复导入！");
            }
        }
    }

    /**
     * Same rename-to-MD5 step as save(), but it updates the existing record, keeps imgtype and
     * imageInfo, and closes the screen with event 7 instead of moving to the next image.
     */
    private void update() {
        KLog.i(path + imgname);
        String fileMd5 = RxEncryptTool.encryptMD5File2String(path + imgname);
        KLog.i(fileMd5 + "  -  " + name);
        md5 = name + fileMd5;
        String dirPath = (path + imgname).substring(0, (path + imgname).lastIndexOf("/"));
        if (RxFileTool.renameFile(path + imgname, dirPath + "/" + fileMd5 + ".jpg")) {
            UpLoadFileBean upLoadFileBean = listUfbean.get(imgindex);
            upLoadFileBean.setCustomerId(id);
            upLoadFileBean.setMd5(md5);
            upLoadFileBean.setName(name);
            upLoadFileBean.setPath(dirPath + "/" + fileMd5 + ".jpg");
            try {
                DbUtil.getImageFileHelper().update(upLoadFileBean);
                imgindex = 0;
                AppManager.getAppManager().finishActivity(this);
                EventBusUtil.sendEvent(new Event<>(7));

            } catch (SQLiteConstraintException e) {
                dismissDialog();
                showToast("该影像已存在事项中，请勿重复导入！");
            }
        }
    }

    //按裁剪点截取图像，flag为true时识别图像类型
    private Bitmap Imgclassify(Bitmap bmp, boolean flag) {


        // Preview corners are scaled to full size in the order 0, 1, 3, 2, undoing the swap made
        // when the corners were first set.
        Point[] cropPointArray = mImageview.getCropPoints();
        int[] PointsArray = new int[8];

        PointsArray[0] = (int) (cropPointArray[0].x * w_ratio);
        PointsArray[1] = (int) (cropPointArray[0].y * h_ratio);
        PointsArray[2] = (int) (cropPointArray[1].x * w_ratio);
        PointsArray[3] = (int) (cropPointArray[1].y * h_ratio);
        PointsArray[4] = (int) (cropPointArray[3].x * w_ratio);
        PointsArray[5] = (int) (cropPointArray[3].y * h_ratio);
        PointsArray[6] = (int) (cropPointArray[2].x * w_ratio);
        PointsArray[7] = (int) (cropPointArray[2].y * h_ratio);


        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels1 = new int[width * height];
        int iCnWidth = 0, iCnHeight = 0;

        // A coordinate at or beyond the right or bottom edge is pulled back by one pixel; e.g.
        // width 3000 and a computed x of 3000 become 2999.
        PointsArray[2] = PointsArray[2] >= width ? PointsArray[2] - 1 : PointsArray[2];
        PointsArray[5] = PointsArray[5] >= height ? PointsArray[5] - 1 : PointsArray[5];
        PointsArray[6] = PointsArray[6] >= width ? PointsArray[6] - 1 : PointsArray[6];
        PointsArray[7] = PointsArray[7] >= height ? PointsArray[7] - 1 : PointsArray[7];
        Utils utils = new Utils();
        bmp.getPixels(pixels1, 0, width, 0, 0, width, height);
        // RenderImage returns the cut-out pixels, and its size is read back from the same Utils
        // instance, so these calls must stay on one object.
        int[] iImageBuff = utils.RenderImage(pixels1, width, height, PointsArray);
        iCnWidth = utils.getCutImageDataWidth();
        iCnHeight = utils.getCutImageDataHeight();
        Bitmap bitmap = Bitmap.createBitmap(iCnWidth, iCnHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(iImageBuff, 0, iCnWidth, 0, 0, iCnWidth, iCnHeight);

        // Classification happens only when flag is true and shouldSkipExecution returns true;
        // otherwise iImageType keeps its value.
        if (flag && TimeBlockerUtil.shouldSkipExecution()) {
            iImageType = utils.ClassifyImageType(iImageBuff, iCnWidth, iCnHeight);
        }
        return bitmap;
    }

    private void rorate() {
        // Java's % keeps the sign, but only increments reach here, so rotatenum cycles 1, 2, 3, 0.
        rotatenum = rotatenum % 4;
        if (rotatenum == 1 || rotatenum == -3) {
            mImageview.setRotation(90);
            // At 90° the view shrinks to 0.75 when the preview is taller than the display is wide;
            // at 270° the same check calls initImg instead.
            if (DensityUtils.getDisplayWidth(this) < resizebmp.getHeight()) {
                mImageview.setScaleY(0.75f);
                mImageview.setScaleX(0.75f);
            }
        } else if (rotatenum == 2 || rotatenum == -2) {
            mImageview.setRotation(180);
            mImageview.setScaleY(1f);
            mImageview.setScaleX(1f);
        } else if (rotatenum == 3 || rotatenum == -1) {
            mImageview.setRotation(270);
            if (DensityUtils.getDisplayWidth(this) < resizebmp.getHeight()) {
                initImg();
            }
        } else {
            rotatenum = 0;
            // 360° looks the same as no rotation and closes the cycle back to rotatenum 0.
            mImageview.setRotation(360);
            mImageview.setScaleY(1f);
            mImageview.setScaleX(1f);
        }
    }

    private void initImg() {
        int margin = DensityUtils.dip2px(this, 15.0f);
        mImageview.setPadding(margin, margin, margin, margin);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // sw becomes the height/width ratio of the preview. Taller images get wider side margins,
        // and wider still when quarter-turned; e.g. a 500x1000 preview (ratio 2.0) at rotatenum 3
        // gets 95dp side margins, and the bottom margin is 40dp in every branch.
        float sw = mImageview.getBitmap().getWidth();
        float sh = mImageview.getBitmap().getHeight();
        sw = sh / sw;
        int m1 = DensityUtils.dip2px(this, 75f);
        int m2 = DensityUtils.dip2px(this, 95f);
        int m3 = DensityUtils.dip2px(this, 50f);
        int m4 = DensityUtils.dip2px(this, 40f);
        DensityUtils.dip2px(this, 30f);

        if (sw > 1.8) {
            if (rotatenum == 2 || rotatenum == -2 || rotatenum == 0) {
                lp.setMargins(m1, 0, m1, m4);
            } else {
                lp.setMargins(m2, 0, m2, m4);
            }

        } else if (sw > 1.5) {

            if (rotatenum == 2 || rotatenum == -2 || rotatenum == 0) {
                lp.setMargins(m4, 0, m4, m4);
            } else {
                lp.setMargins(m1, 0, m1, m4);
            }
        } else if (sw > 1.2) {

            if (rotatenum == 2 || rotatenum == -2 || rotatenum == 0) {
                lp.setMargins(m4, 0, m4, m4);
            } else {
                lp.setMargins(m3, 0, m3, m4);
            }
        } else {
            lp.setMargins(0, 0, 0, m4);
        }

        mImageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageview.setLayoutParams(lp);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes under 10 steps from the last applied value are dropped, and that value is shared
        // by both bars. Accepted values give e.g. 190 / 127 ≈ 1.50.
        if (Math.abs(lastProgress - progress) < 10) {
            return;
        }
        lastProgress = progress;
        if (seekBar.getId() == R.id.SeekBar1) {
            bhd = progress * 1.0f / MIDDLE_VALUE;
        }
        if (seekBar.getId() == R.id.SeekBar2) {
            ld = progress * 1.0f / MIDDLE_VALUE;
        }
        if (resizebmp != null) {

            // Each accepted change starts its own task from resizebmp, and each result is shown as
            // soon as it arrives.
            TaskScheduler.execute(new Task<Bitmap>() {
                @Override
                public Bitmap doInBackground() throws InterruptedException {
                    return RxImageTool.getColorImage(resizebmp, bhd, ld);
                }

                @Override
                public void onSuccess(Bitmap bitmap) {
                    mImageview.setImageBitmap(bitmap);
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
     * Scales the bitmap to fit inside the target box while keeping its aspect ratio; e.g.
     * 4000x3000 into 1080x1500 uses min(0.27, 0.5) = 0.27 and gives 1080x810. createBitmap keeps
     * the scaled size and drops the centering offset.
     */
    private Bitmap scaledBitmap(Bitmap bitmap, int newSrcWidth, int newSrcHeight) {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, newSrcWidth, newSrcHeight), Matrix.ScaleToFit.CENTER);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
