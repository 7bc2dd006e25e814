/*
 * Camera screen that takes document photos, can capture them automatically once a document outline
 * is found in the preview, and can import pictures from the gallery; it then hands the collected
 * files to a clip, OCR or upload screen. A shutter press, manual or fired by autoCapture, delivers
 * JPEG bytes to onPictureTaken, which decodes and rotates them with OpenCV into mbitmap on a
 * background task. It then runs bitmapTask, which crops in modes 1 and 2, saves the file and
 * routes it according to isfrom, modeIndex and isSingle. Each captured or imported file becomes an
 * UpLoadFileBean in listUfbean through add, and the close button later sends that list onward.
 * Gallery imports and later recompression work one file at a time: each finished file posts a
 * handler message that starts the next. Fields such as tmat, mbitmap, file, imgname and imgIndex
 * are written by background tasks and read back in the matching onSuccess callbacks.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.PathShape;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.Glide;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.dsc.MLDocumentSkewCorrectionAnalyzer;
import com.huawei.hms.mlsdk.dsc.MLDocumentSkewCorrectionAnalyzerFactory;
import com.huawei.hms.mlsdk.dsc.MLDocumentSkewCorrectionAnalyzerSetting;
import com.huawei.hms.mlsdk.dsc.MLDocumentSkewDetectResult;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.Frame;
import com.otaliastudios.cameraview.FrameProcessor;
import com.otaliastudios.cameraview.Size;
import com.otaliastudios.cameraview.SizeSelector;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.demo.PiontBean;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.tools.ImageDetectionProperties;
import com.nornenix.photograph.gxyxy.tools.ScanHint;
import com.nornenix.photograph.gxyxy.util.BitmapUtils;
import com.nornenix.photograph.gxyxy.util.DensityUtils;
import com.nornenix.photograph.gxyxy.util.FileSizeUtil;
import com.nornenix.photograph.gxyxy.util.RxEncryptTool;
import com.nornenix.photograph.gxyxy.util.RxFileTool;
import com.nornenix.photograph.gxyxy.util.RxImageTool;
import com.nornenix.photograph.gxyxy.util.RxZipTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.util.ToolsConf;
import com.nornenix.photograph.gxyxy.util.ZipUtil;
import com.nornenix.photograph.gxyxy.view.FindFrameView;
import com.nornenix.photograph.gxyxy.view.ScanCanvasView;
import com.silencedut.taskscheduler.Task;
import com.silencedut.taskscheduler.TaskScheduler;
import com.socks.library.KLog;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.config.ISListConfig;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Implements SensorEventListener so that onSensorChanged can work out the phone's tilt for the
 * "keep level" hint and the shutter warning.
 */
public class NewCameraActivity extends BaseActivity implements SensorEventListener {
    private CameraView mCameraView;
    private ImageButton ibClose;//关闭按钮
    private ImageButton ibIsLight;//是否开关闪光灯
    private ImageButton ibTakeCam;//拍照
    private RadioGroup radioGp;//隐藏其他按以方便适配
    private Button btn_xc;// 读取相册
    private TextView tv_tips, tv_scan;//tips//自动扫描
    /**
     * Bound to the same layout view as radioGp (ac_radiogroup); doBusiness attaches the mode
     * listener to this reference.
     */
    private RadioGroup mRadioGroup;
    private RadioButton rb1, rb2, rb3, rb4;
    private ImageView iv_pic;
    private ImageButton btn_single, btn_continuity;
    private TextView tv_picnum;//图片数量

    /**
     * Holds the result of the last Imgcodecs.imwrite call in mTask.
     */
    private boolean isSaveimg = false;
    /**
     * True while frameProcessor is attached through the scan label; while it is set, the tilt hint
     * and the tilt warning on the shutter are suppressed.
     */
    private boolean isAutoScan = false;
    /**
     * In single mode a mode-0 capture goes straight to ClipActivity; otherwise captures pile up in
     * listUfbean and the thumbnail counter.
     */
    private boolean isSingle = false;
    /**
     * Capture mode: 0 full frame, 1 and 2 cropped to the viewfinder and tagged with image type "1"
     * or "2", 4 tagged "4", and -1 for the second button when openocr is "3". It is saved under
     * "CameraIndex" on each shutter press.
     */
    private int modeIndex = 0;
    /**
     * Number of pictures taken in this session, shown in tv_picnum.
     */
    private int num = 0;
    /**
     * Capture directory from the intent; mTask and bitmapTask join it to file names by plain
     * string concatenation, so it must end with a separator for files to land inside it.
     */
    private String path = "";
    private String name = "";
    private String imgname = "";
    /**
     * Feature switch read from SpUtil "openocr": "1" or "2" show all mode buttons, "3" selects the
     * AI upload flow, and any other value shows only the first mode.
     */
    private String openocr = "0";
    /**
     * Customer id from the intent, copied into every UpLoadFileBean this screen creates.
     */
    private long id = 0;
    /**
     * Time of the last frame that frameProcessor skipped; frames are analysed only within 200 ms
     * of it.
     */
    private long frametime = 0;
    /**
     * Request code for the image selector, matched in onActivityResult.
     */
    private int REQUEST_CODE = 0;
    /**
     * Read from the "isfrom" extra; the default is 1 when openocr is "3" and 0 otherwise. A value
     * of 1 collects shots for the AI flow, 2 sends each shot straight to OcrActivity, and anything
     * else uses the modeIndex routing.
     */
    private int isfrom = 0;
    /**
     * Cursor into pathList during gallery import and into listUfbean during compress; each
     * finished file advances it by one.
     */
    private int imgIndex = 0;
    /**
     * Picture size chosen in setCamera; its first entry is also used to scale detected corners
     * from preview to picture coordinates.
     */
    private List<Size> sizeList = new ArrayList<>();

    /**
     * One bean per captured or imported file, in order. It is passed on as the "listUfbean" extra
     * and cleared when the screen hands off or closes.
     */
    private ArrayList<UpLoadFileBean> listUfbean = new ArrayList<>();
    private byte[] picture = null;
    /**
     * startTime and endTime bracket the path from JPEG arrival to saved file; only their
     * difference is logged.
     */
    private long startTime = 0;
    private long endTime = 0;
    /**
     * OpenCV matrix shared between the decode step on the worker thread and its release
     * afterwards.
     */
    private Mat tmat;
    /**
     * Full-size, upright capture built by the onPictureTaken task and then cropped and saved by
     * bitmapTask.
     */
    private Bitmap mbitmap;
    private Task bitmapTask;
    private Task mTask;
    /**
     * The most recent task started by compress.
     */
    private Task<String> compressTask;

    /**
     * Event code 27 closes this screen through AppManager, whatever state it is in.
     */
    @Override
    protected void receiveEvent(Event event) {
        super.receiveEvent(event);
        if (event.getCode() == 27) {
            AppManager.getAppManager().finishActivity(this);
        }
    }

    /**
     * 压缩
     */
    private void Compressor(File file, String savel) {
        // The placeholder bean for the source file must be added first, because the success
        // callback below overwrites the path of the last bean in listUfbean with the compressed
        // file.
        add(file, "");
        // Compresses at quality 95 into the capture directory under the fixed name test.jpg on an
        // IO thread, and delivers the result on the main thread so the callback can touch views.
        new id.zelory.compressor.Compressor(NewCameraActivity.this)
                .setQuality(95)
                .setDestinationDirectoryPath(savel)
                .compressToFileAsFlowable(
                        file,
                        "test.jpg"
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File file) {
                        // Counts finished imports; the callback compares it with pathList.size()
                        // to decide whether to import the next file or route onward.
                        imgIndex++;
                        if (RxFileTool.createOrExistsFile(file)) {
                            //移动文件并重命名
                            String md5 = RxEncryptTool.encryptMD5File2String(file.getPath().toString());
                            String fname = RxFileTool.chageFileName(file.getPath().toString(), md5);
                            DbUtil.clearImageFile();
                            UpLoadFileBean bean = new UpLoadFileBean();
                            bean.setCustomerId(id);
                            bean.setMd5(name + md5);
                            bean.setName(name);
                            // Image type "-1" marks beans of the openocr "3" AI flow; every other
                            // flow uses "0".
                            bean.setImgtype(openocr.equals("3") ? "-1" : "0");
                            // The stored index is the import count plus 200, so the first import
                            // (imgIndex 1 after the increment) is saved with 201 and the third
                            // with 203.
                            bean.setIndex(imgIndex + 200);
                            bean.setPath(fname);
                            // Keeps the in-memory placeholder added at the start of Compressor
                            // pointing at the same renamed file as the saved record.
                            listUfbean.get(listUfbean.size() - 1).setPath(fname);
                            // A constraint failure is reported with the repeated-image message. In
                            // the "3" flow it stops the whole import chain; in other flows the
                            // chain carries on to the next file.
                            try {
                                DbUtil.getImageFileHelper().save(bean);
                            } catch (SQLiteConstraintException e) {
                                KLog.e(e.toString());
                                showToast(getStr(R.string.str_imgrepeat));
                                dismissDialog();
                                if (openocr.equals("3")) {
                                    return;
                                }
                            }
                            // With 3 selected paths, the third callback leaves imgIndex at 3,
                            // which is not below pathList.size(), so the import ends and the
                            // screen routes onward instead of posting another message.
                            if (imgIndex >= pathList.size()) {
                                dismissDialog();
                                if (getIntent().getBooleanExtra("frombill", false)) {
                                    // In the AI flow the last compressed file becomes file. Mode
                                    // -1 just closes; any other mode opens AiOcrActivity through
                                    // YxcUpload with the whole list.
                                    if (openocr.equals("3")) {
                                        NewCameraActivity.this.file = new File(fname);
                                        KLog.i(modeIndex + NewCameraActivity.this.file.getPath());
                                        if (modeIndex == -1) {
                                            AppManager.getAppManager().finishActivity(NewCameraActivity.this);
                                        } else {
                                            YxcUpload();
                                        }
                                    } else {
                                        // Outside the AI flow, an import started from a bill
                                        // returns to PhotoSelectorActivity with the same name,
                                        // path and id.
                                        Bundle bundle = new Bundle();
                                        bundle.putString("name", name);
                                        bundle.putString("path", path);
                                        bundle.putLong("id", id);
                                        startActivity(PhotoSelectorActivity.class, bundle);
                                        AppManager.getAppManager().finishActivity(NewCameraActivity.this);
                                        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                    }
                                } else {
                                    if (openocr.equals("3")) {
                                        NewCameraActivity.this.file = new File(fname);
                                        KLog.i(modeIndex + NewCameraActivity.this.file.getPath());
                                        if (modeIndex == -1) {
                                            AppManager.getAppManager().finishActivity(NewCameraActivity.this);
                                        } else {
                                            YxcUpload();
                                        }
                                    } else {
                                        AppManager.getAppManager().finishActivity(NewCameraActivity.this);
                                    }
                                }
                            } else {
                                // More paths remain, so message 0 asks the handler to compress
                                // pathList[imgIndex]. Each import therefore starts from its own
                                // main-loop message instead of from inside this callback.
                                Message message = new Message();
                                message.what = 0;
                                handler.sendMessage(message);
                            }

                        } else {
                            // Reached when the compressed output cannot be created; the chain
                            // stops and the progress dialog closes.
                            showToast(getStr(R.string.str_inputimgtips));
                            dismissDialog();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Any compression error ends the chain silently apart from the stack
                        // trace; no further files are imported.
                        throwable.printStackTrace();
                        dismissDialog();
                    }
                });
    }

    /**
     * Main-thread handler that drives the two one-file-at-a-time chains: message 0 imports the
     * next gallery file, message 1 recompresses the next captured file.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Message 0 compresses the file only if it exists; a missing file shows the
                    // import tip and stops the chain.
                    try {
                        if (RxFileTool.createOrExistsFile(pathList.get(imgIndex).toString())) {
                            Compressor(new File(pathList.get(imgIndex).toString()), path);
                        } else {
                            showToast(getStr(R.string.str_inputimgtips));
                            RxImageTool.updateFileFromDatabase(NewCameraActivity.this, new File(pathList.get(imgIndex).toString()));
                            dismissDialog();
                        }
                    } catch (IndexOutOfBoundsException e) {
                        AppManager.getAppManager().finishActivity(NewCameraActivity.this);
                    }
                    break;

                // Posted from compress's onSuccess while captured files remain to be processed.
                case 1:
                    compress();
                    break;
            }
        }
    };

    @Override
    protected boolean isRegisterEventBus() {
        // Registering on the event bus is what lets receiveEvent see the close event.
        return true;
    }

    @Override
    public void bindLayout() {
        setContentView(R.layout.activity_camera);
    }

    private FindFrameView viewfinderView;
    private LinearLayout captureHintLayout;
    private TextView captureHintText;

    @Override
    public void initView() {
        // All views are bound before the listeners below are attached and before onResume reads
        // them.
        mCameraView = (CameraView) findById(R.id.camera);
        ibClose = (ImageButton) findById(R.id.ac_ib_close);
        ibIsLight = (ImageButton) findById(R.id.ac_ib_light);
        ibTakeCam = (ImageButton) findById(R.id.ac_ib_take_cam);
        radioGp = (RadioGroup) findById(R.id.ac_radiogroup);
        btn_xc = (Button) findById(R.id.siit_ac_btn_xc);
        tv_tips = (TextView) findById(R.id.ac_take_tips);
        tv_scan = (TextView) findById(R.id.ac_take_scan);
        mRadioGroup = (RadioGroup) findById(R.id.ac_radiogroup);
        rb1 = (RadioButton) findById(R.id.take_mode1);
        rb2 = (RadioButton) findById(R.id.take_mode2);
        rb3 = (RadioButton) findById(R.id.take_mode3);
        rb4 = (RadioButton) findById(R.id.take_mode4);
        iv_pic = (ImageView) findById(R.id.ac_iv_pic);
        btn_single = (ImageButton) findById(R.id.ac_btn_single);
        btn_continuity = (ImageButton) findById(R.id.ac_btn_continuity);
        tv_picnum = (TextView) findById(R.id.ac_tv_picnum);
        viewfinderView = (FindFrameView) findById(R.id.viewfinder_view);
        // The capture hint layout and its text are shown and changed only by the auto-scan
        // detection code.
        captureHintLayout = findViewById(R.id.capture_hint_layout);
        captureHintText = findViewById(R.id.capture_hint_text);
        // Name, path and id come from the starting intent and are passed to every screen this one
        // opens.
        path = getIntent().getStringExtra("path");
        name = getIntent().getStringExtra("name");
        id = getIntent().getLongExtra("id", 0);
        // The overlay is added inside CameraView so detected document outlines are drawn on top of
        // the preview.
        scanCanvasView = new ScanCanvasView(this);
        mCameraView.addView(scanCanvasView);
        drawable = ContextCompat.getDrawable(this, R.mipmap.ic_rb_line);
        // Restores the last used mode; onResume then checks it against the mode buttons that are
        // actually visible.
        modeIndex = SpUtil.getInt(NewCameraActivity.this, "CameraIndex", 0);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        acc_sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mag_sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // openocr must be read before isfrom, because it decides isfrom's default value.
        openocr = SpUtil.getString(this, "openocr");

        // For example, with openocr "3" and no "isfrom" extra, isfrom becomes 1 and captures
        // collect for the AI flow.
        isfrom = getIntent().getIntExtra("isfrom", openocr.equals("3") ? 1 : 0);
        if (("1".equals(openocr) || "2".equals(openocr))) {
            rb2.setVisibility(View.VISIBLE);
            rb3.setVisibility(View.VISIBLE);
            rb4.setVisibility(View.VISIBLE);
        } else {
            if (("3".equals(openocr))) {
                // In the AI flow the second button is relabelled and used for mode -1, the third
                // takes no space but stays hidden, and the fourth is removed from the layout.
                modeIndex = 0;
                rb2.setText(getStr(R.string.str_pt));
                rb3.setVisibility(View.INVISIBLE);
                rb4.setVisibility(View.GONE);
            } else {
                rb2.setVisibility(View.INVISIBLE);
                rb3.setVisibility(View.INVISIBLE);
                rb4.setVisibility(View.INVISIBLE);
            }
        }

        // The analyzer must exist before frameProcessor can be attached, since every analysed
        // frame goes through it.
        analyzer = createAnalyzer();
        // The picture size must be chosen before the camera starts in onResume.
        setCamera();
        ibTakeCam.setOnClickListener(this);
        ibClose.setOnClickListener(this);
        ibIsLight.setOnClickListener(this);
        mCameraView.setOnClickListener(this);
        btn_single.setOnClickListener(this);
        btn_continuity.setOnClickListener(this);
        tv_scan.setOnClickListener(this);
        btn_xc.setOnClickListener(this);
        findById(R.id.ac_ib_Ar).setOnClickListener(this);
        // The AR button gets a click listener but is hidden straight away.
        findById(R.id.ac_ib_Ar).setVisibility(View.GONE);
    }

    /**
     * Holds the last custom toast so a new mode toast can cancel the one still showing.
     */
    Toast toast;

    @Override
    public void doBusiness(Context mContext) {
        // Maps each checked button to modeIndex, a viewfinder frame and a padding for the radio
        // group.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                KLog.i(modeIndex);
                switch (checkedId) {
                    case R.id.take_mode1:
                        modeIndex = 0;
                        viewfinderView.setFrame(0);
                        mRadioGroup.setPadding(DensityUtils.dip2px(NewCameraActivity.this, 150), 0, 0, 0);
                        break;
                    case R.id.take_mode2:
                        // Switching to a cropped mode detaches the frame processor and resets the
                        // scan label colour, so no automatic detection runs in that mode.
                        if (frameProcessor != null) {
                            tv_scan.setTextColor(Color.WHITE);
                            mCameraView.clearFrameProcessors();
                        }
                        // In the AI flow the second button means full-frame mode -1, not the
                        // cropped mode 1.
                        if (openocr.equals("3")) {
                            modeIndex = -1;
                            viewfinderView.setFrame(0);
                            mRadioGroup.setPadding(DensityUtils.dip2px(NewCameraActivity.this, 20), 0, 0, 0);
                        } else {
                            modeIndex = 1;
                            viewfinderView.setFrame(1);
                            mRadioGroup.setPadding(0, 0, DensityUtils.dip2px(NewCameraActivity.this, 70), 0);
                        }
                        break;
                    case R.id.take_mode3:
                        if (frameProcessor != null) {
                            tv_scan.setTextColor(Color.WHITE);
                            mCameraView.clearFrameProcessors();
                        }
                        modeIndex = 2;
                        // Mode 2 uses viewfinder frame 3, and bitmapTask crops to that frame.
                        viewfinderView.setFrame(3);
                        mRadioGroup.setPadding(0, 0, DensityUtils.dip2px(NewCameraActivity.this, 170), 0);
                        break;
                    case R.id.take_mode4:
                        modeIndex = 4;
                        viewfinderView.setFrame(0);
                        mRadioGroup.setPadding(DensityUtils.dip2px(NewCameraActivity.this, 90), 0, 0, 0);
                        break;
                    // Continuous mode: resets the shot counter, hides the gallery button and the
                    // thumbnail, and marks isSingle false.
                    case R.id.siit_take_double:
                        rb1.setTextColor(Color.parseColor("#d33e3d"));
                        rb1.setText(getStr(R.string.str_double));
                        num = 0;
                        rb2.setVisibility(View.INVISIBLE);
                        rb3.setVisibility(View.VISIBLE);
                        tv_picnum.setVisibility(View.GONE);
                        iv_pic.setVisibility(View.GONE);
                        btn_xc.setVisibility(View.GONE);
                        isSingle = false;
                        if (toast != null)
                            toast.cancel();
                        toast(getStr(R.string.str_double) + getStr(R.string.str_mode));
                        break;
                    // Single mode: selects the first button and shows the gallery button, so one
                    // shot goes straight to cropping.
                    case R.id.siit_take_single1:
                        rb1.setText(getStr(R.string.str_single));
                        rb1.setChecked(true);
                        rb3.setVisibility(View.INVISIBLE);
                        rb2.setVisibility(View.VISIBLE);
                        tv_picnum.setVisibility(View.GONE);
                        iv_pic.setVisibility(View.GONE);
                        ibClose.setVisibility(View.GONE);
                        btn_xc.setVisibility(View.VISIBLE);
                        isSingle = true;
                        if (toast != null)
                            toast.cancel();
                        toast(getStr(R.string.str_single) + getStr(R.string.str_mode));
                        break;
                    case R.id.siit_take_single2:
                        rb1.setText(getStr(R.string.str_single));
                        rb1.setChecked(true);
                        rb3.setVisibility(View.INVISIBLE);
                        rb2.setVisibility(View.VISIBLE);
                        ibClose.setVisibility(View.GONE);
                        tv_picnum.setVisibility(View.GONE);
                        iv_pic.setVisibility(View.GONE);
                        btn_xc.setVisibility(View.VISIBLE);
                        isSingle = true;
                        if (toast != null)
                            toast.cancel();
                        toast(getStr(R.string.str_single) + getStr(R.string.str_mode));
                        break;

                }
            }
        });

        mCameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(@androidx.annotation.NonNull CameraOptions options) {
                super.onCameraOpened(options);
                // Applies an exposure correction of 0.8 each time the camera opens.
                mCameraView.setExposureCorrection(0.8f);
            }

            @Override
            public void onCameraError(@androidx.annotation.NonNull CameraException exception) {
                super.onCameraError(exception);
                showToast(getStr(R.string.str_cameraerr));
            }

            @Override
            public void onPictureTaken(@androidx.annotation.NonNull byte[] jpeg) {
                super.onPictureTaken(jpeg);
                // The dialog stays up until bitmapTask has saved the file; decoding and saving
                // both run off the main thread.
                showDialog(getStr(R.string.str_saveloading));
                startTime = System.currentTimeMillis();
                TaskScheduler.execute(new Task() {
                    @Override
                    public Object doInBackground() throws InterruptedException {
                        // OpenCV decodes JPEG into BGR order, so the channels are swapped to RGB,
                        // which Utils.matToBitmap expects for a three-channel matrix.
                        tmat = Imgcodecs.imdecode(new MatOfByte(jpeg), Imgcodecs.IMREAD_UNCHANGED);
                        Imgproc.cvtColor(tmat, tmat, Imgproc.COLOR_BGR2RGB);
                        ByteArrayInputStream in = null;
                        // If the EXIF data cannot be read the value stays 0, which matches none of
                        // the rotation cases below, so the image is left as it is.
                        int exifOrientation = 0;
                        try {
                            in = new ByteArrayInputStream(jpeg);
                            ExifInterface exifInterface = new ExifInterface(in);
                            exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        KLog.i(exifOrientation + " ---------------------- ");

                        // Transpose plus a flip rotates by a quarter turn: flip code 1 turns
                        // clockwise for ROTATE_90 and flip code 0 turns anticlockwise for
                        // ROTATE_270. For example, a 4000×3000 frame tagged ROTATE_90 becomes
                        // 3000×4000.
                        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 || exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            Core.transpose(tmat, tmat);
                            Core.flip(tmat, tmat, exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 ? 1 : 0);//顺时针或逆时针转 90 度
                        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            // Flip code -1 mirrors both axes, which is a 180-degree turn.
                            Core.flip(tmat, tmat, -1);
                        }

                        // The bitmap takes the size of the rotated matrix, so rows and columns
                        // already match the upright image.
                        mbitmap = Bitmap.createBitmap(tmat.cols(), tmat.rows(), Bitmap.Config.ARGB_8888);
                        Utils.matToBitmap(tmat, mbitmap);
                        // Releases the native matrix memory as soon as its pixels have been copied
                        // into mbitmap.
                        tmat.release();
                        return null;
                    }

                    @Override
                    public void onSuccess(Object result) {
                        // Clears the outline overlay first, then queues bitmapTask as a separate
                        // task that crops and saves mbitmap.
                        clearAndInvalidateCanvas();
                        TaskScheduler.execute(bitmapTask);
                    }
                });

            }
        });

        // Saves the JPEG bytes held in picture. A portrait image is turned to landscape, then
        // written either at default quality (single mode) or at quality 55 with an MD5 file name
        // (continuous mode).
        mTask = new Task() {
            @Override
            public Object doInBackground() throws InterruptedException {
                tmat = Imgcodecs.imdecode(new MatOfByte(picture), Imgcodecs.IMREAD_UNCHANGED);
                // Transpose followed by flip code 0 turns a taller-than-wide image a quarter turn
                // anticlockwise, so a 3000×4000 image becomes 4000×3000.
                if (tmat.cols() < tmat.rows()) {
                    Core.transpose(tmat, tmat);
                    Core.flip(tmat, tmat, 0);
                }
                long time = System.currentTimeMillis();
                // File names are the current time in milliseconds, for example 1700000000000.jpg.
                imgname = time + ".jpg";
                KLog.i(path + imgname);
                if (isSingle) {
                    isSaveimg = Imgcodecs.imwrite(path + imgname, tmat);
                    file = new File(path, imgname);
                } else {
                    MatOfInt mop = new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 55);
                    isSaveimg = Imgcodecs.imwrite(path + imgname, tmat, mop);
                    //文件名改为文件的MD5值
                    imgname = RxEncryptTool.encryptMD5File2String(path + imgname) + ".jpg";
                    // file is reassigned only when the rename succeeds; if it fails, file keeps
                    // whatever it held before.
                    if (RxFileTool.renameFile(path + time + ".jpg", path + imgname)) {
                        file = new File(path, imgname);
                    }
                }

                return null;
            }

            @Override
            public void onSuccess(Object result) {
                Bundle bundle = new Bundle();
                dismissDialog();
                // The matrix is released on the main thread after the background write has
                // finished with it.
                tmat.release();
                if (file.exists()) {
                    if (isfrom == 1) {
                        add(file, "");
                    } else if (isfrom == 2) {
                        H5toOcr(file.getPath().toString());
                    } else {
                        if (modeIndex == 0) {
                            if (isSingle) {
                                add(file, "");
                                toClip(file);
                                ibTakeCam.setEnabled(true);
                            } else {
                                ibClose.setVisibility(View.VISIBLE);
                                btn_single.setVisibility(View.GONE);
                                btn_continuity.setVisibility(View.GONE);
                                num++;
                                iv_pic.setVisibility(View.VISIBLE);
                                tv_picnum.setVisibility(View.VISIBLE);
                                Glide.with(NewCameraActivity.this).load(file).into(iv_pic);
                                tv_picnum.setText("" + num);
                                add(file, "");
                                // Once the first shot is in the list, the first and third mode
                                // buttons are disabled so the batch cannot switch mode.
                                if (listUfbean.size() > 0) {
                                    rb1.setEnabled(false);
                                    rb3.setEnabled(false);
                                }
                            }
                        } else if (modeIndex == 1) {
                            ibClose.setVisibility(View.VISIBLE);
                            btn_single.setVisibility(View.GONE);
                            btn_continuity.setVisibility(View.GONE);
                            num++;
                            iv_pic.setVisibility(View.VISIBLE);
                            tv_picnum.setVisibility(View.VISIBLE);
                            Glide.with(NewCameraActivity.this).load(file).into(iv_pic);
                            tv_picnum.setText("" + num);
                            // Mode 1 shots carry image type "1", which toOcr later uses to choose
                            // OcrActivity.
                            add(file, "" + 1);
                            if (listUfbean.size() > 0) {
                                rb1.setEnabled(false);
                                rb3.setEnabled(false);
                            }
                        } else if (modeIndex == 2) {
                            ibClose.setVisibility(View.VISIBLE);
                            btn_single.setVisibility(View.GONE);
                            btn_continuity.setVisibility(View.GONE);
                            num++;
                            iv_pic.setVisibility(View.VISIBLE);
                            tv_picnum.setVisibility(View.VISIBLE);
                            Glide.with(NewCameraActivity.this).load(file).into(iv_pic);
                            tv_picnum.setText("" + num);
                            add(file, "" + 2);
                            if (listUfbean.size() > 0) {
                                rb1.setEnabled(false);
                                rb3.setEnabled(false);
                            }
                        }
                    }
                } else {
                    showToast(getStr(R.string.str_errorsave));
                }
            }
        };


        // Crops mbitmap in modes 1 and 2, saves it under a timestamp name, and routes the saved
        // file on the main thread.
        bitmapTask = new Task() {
            @Override
            public Object doInBackground() throws InterruptedException {
                long time = System.currentTimeMillis();
                imgname = time + ".jpg";
                if (modeIndex == 1 || modeIndex == 2) {

                    // Maps the viewfinder rectangle from screen pixels to bitmap pixels, treating
                    // the preview as the display width by the display height minus 100 dp.
                    // Example: a 3000×4000 bitmap on a 1080-wide display with 2000 px left gives
                    // ratios of about 2.78 and 2.0, so a frame left edge of 100 becomes a crop x
                    // of 277.
                    Rect rect = viewfinderView.getFrame();
                    int dww = DensityUtils.getDisplayWidth(NewCameraActivity.this);
                    int dwh = DensityUtils.getDisplayHeight(NewCameraActivity.this) - DensityUtils.dip2px(NewCameraActivity.this, 100);
                    float widthRatio = (float) mbitmap.getWidth() / dww;
                    float heightRatio = (float) mbitmap.getHeight() / dwh;
                    int cropLeft = (int) (rect.left * widthRatio);
                    int cropTop = (int) (rect.top * heightRatio);
                    int cropWidth = (int) (rect.width() * widthRatio);
                    int cropHeight = (int) (rect.height() * heightRatio);
                    mbitmap = Bitmap.createBitmap(
                            mbitmap,
                            cropLeft,//要裁切的矩形块坐标
                            cropTop,
                            cropWidth,
                            cropHeight
                    );

                }

                // Writes the full or cropped bitmap to path + imgname, and file then points at
                // that location.
                BitmapUtils.Savebm(mbitmap, path + imgname);
                file = new File(path, imgname);
                return null;
            }

            @Override
            public void onSuccess(Object result) {
                dismissDialog();
                // Clearing isCapturing lets frameProcessor analyse frames again and lets
                // autoCapture fire the next shot.
                isCapturing = false;
                clearAndInvalidateCanvas();//清除框框
                endTime = System.currentTimeMillis();
                KLog.i("当前程序耗时：" + (endTime - startTime) + "ms");
                if (file.exists()) {
                    // AI-flow routing: every shot is collected, the gallery button is hidden, and
                    // the thumbnail and counter are updated.
                    if (isfrom == 1) {
                        add(file, "");
                        ibClose.setVisibility(View.VISIBLE);
                        btn_single.setVisibility(View.GONE);
                        btn_continuity.setVisibility(View.GONE);
                        btn_xc.setVisibility(View.GONE);
                        num++;
                        iv_pic.setVisibility(View.VISIBLE);
                        tv_picnum.setVisibility(View.VISIBLE);
                        Glide.with(NewCameraActivity.this).load(file).into(iv_pic);
                        tv_picnum.setText("" + num);
                        // After the first shot, the button for the other mode is hidden: the first
                        // button in mode -1, otherwise the second.
                        if (modeIndex == -1) {
                            if (listUfbean.size() > 0) {
                                rb1.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            if (listUfbean.size() > 0) {
                                rb2.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else if (isfrom == 2) {
                        // isfrom 2 opens OcrActivity for each shot and keeps this screen open.
                        H5toOcr(file.getPath().toString());
                    } else {
                        if (modeIndex == 0) {
                            // Single mode in mode 0 goes straight to ClipActivity with just this
                            // shot and turns the shutter back on, since the shutter press turned
                            // it off.
                            if (isSingle) {
                                add(file, "");
                                toClip(file);
                                ibTakeCam.setEnabled(true);
                            } else {
                                ibClose.setVisibility(View.VISIBLE);
                                btn_single.setVisibility(View.GONE);
                                btn_continuity.setVisibility(View.GONE);
                                num++;
                                iv_pic.setVisibility(View.VISIBLE);
                                tv_picnum.setVisibility(View.VISIBLE);
                                Glide.with(NewCameraActivity.this).load(file).into(iv_pic);
                                tv_picnum.setText("" + num);
                                add(file, "");
                                // In continuous mode 0, the first collected shot removes every
                                // mode button from the layout.
                                if (listUfbean.size() > 0) {
                                    rb1.setVisibility(View.GONE);
                                    rb2.setVisibility(View.GONE);
                                    rb3.setVisibility(View.GONE);
                                    rb4.setVisibility(View.GONE);
                                }
                            }
                        } else if (modeIndex == 1 || modeIndex == 4) {
                            ibClose.setVisibility(View.VISIBLE);
                            btn_single.setVisibility(View.GONE);
                            btn_continuity.setVisibility(View.GONE);
                            num++;
                            iv_pic.setVisibility(View.VISIBLE);
                            tv_picnum.setVisibility(View.VISIBLE);
                            Glide.with(NewCameraActivity.this).load(file).into(iv_pic);
                            tv_picnum.setText("" + num);
                            add(file, "" + modeIndex);
                            if (listUfbean.size() > 0) {
                                rb1.setVisibility(View.INVISIBLE);
                            }
                        } else if (modeIndex == 2) {
                            ibClose.setVisibility(View.VISIBLE);
                            btn_single.setVisibility(View.GONE);
                            btn_continuity.setVisibility(View.GONE);
                            num++;
                            iv_pic.setVisibility(View.VISIBLE);
                            tv_picnum.setVisibility(View.VISIBLE);
                            Glide.with(NewCameraActivity.this).load(file).into(iv_pic);
                            tv_picnum.setText("" + num);
                            add(file, "" + 2);
                            if (listUfbean.size() > 0) {
                                rb1.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                } else {
                    // The file was not written; the capture directory is recreated in case it is
                    // missing.
                    showToast(getStr(R.string.str_errorsave));
                    RxFileTool.createOrExistsDir(path);
                }
            }
        };

        // Turns preview frames into bitmaps and passes them to the document analyzer. It only runs
        // while auto-scan is on and no capture is in progress.
        frameProcessor = new FrameProcessor() {
            @Override
            public void process(@Nullable Frame frame) {
                // Frames are analysed only within 200 ms after a skipped frame. The first frame at
                // or after that point is skipped and opens the next window; the first frame after
                // startup (frametime 0) is always skipped, and during a capture every frame is
                // skipped.
                if (!isCapturing && frame != null && frame.getSize() != null
                        && System.currentTimeMillis() - frametime < 200) {
                    int width = frame.getSize().getWidth();
                    int height = frame.getSize().getHeight();
                    byte[] bytes = frame.getData();
                    // An NV21 frame holds a full Y plane followed by a half-height interleaved VU
                    // plane. For a 1920×1080 frame that is a single-channel matrix of 1620 rows by
                    // 1920 columns.
                    Mat yuvimage = new Mat(height + height / 2, width, CvType.CV_8UC1);
                    yuvimage.put(0, 0, bytes);

                    // After conversion to RGBA the matrix has the true frame height, so the area
                    // below is width × height, for example 1920 × 1080 = 2073600.
                    Imgproc.cvtColor(yuvimage, yuvimage, Imgproc.COLOR_YUV2RGBA_NV21, 4);
                    Bitmap bitmap = Bitmap.createBitmap(yuvimage.cols(), yuvimage.rows(), Bitmap.Config.ARGB_8888);
                    double originalPreviewArea = yuvimage.rows() * yuvimage.cols();

                    Utils.matToBitmap(yuvimage, bitmap);
                    yuvimage.release();
                    // Detection runs asynchronously; its listeners update the overlay and the
                    // auto-capture state later.
                    reloadAndDetectImage(bitmap, frame.getSize(), originalPreviewArea);
                    return;
                }
                frametime = System.currentTimeMillis();
            }
        };
    }

    /**
     * Handles clicks for the shutter, gallery, close, flash, scan, AR and the single/continuous
     * toggles.
     */
    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            //相机按钮
            case R.id.ac_ib_take_cam:
                // When tilted more than 10 degrees in any direction outside auto-scan, a warning
                // is shown but the capture still goes ahead.
                if ((pitch > pitch1 || pitch < pitch2 || roll > roll1 || roll < roll2) && !isAutoScan) {
                    showToast("请保持水平拍照");
                }
                if (mCameraView != null) {
                    // Saves the current mode before each capture so the next visit starts in it.
                    SpUtil.putInt(NewCameraActivity.this, "CameraIndex", modeIndex);
                    // The gallery button stays only in the AI flow and only before the first shot.
                    btn_xc.setVisibility((openocr.equals("3") && listUfbean.size() == 0) ? View.VISIBLE : View.GONE);
                    // Single mode disables the shutter until the routing in bitmapTask turns it
                    // back on.
                    if (isSingle) {
                        mCameraView.capturePicture();
                        ibTakeCam.setEnabled(false);
                    } else {
                        ibTakeCam.setEnabled(true);
                        mCameraView.capturePicture();
                    }
                    clearAndInvalidateCanvas();
                }
                break;
            case R.id.siit_ac_btn_xc:
                toSelectorImg();
                break;
            //关闭按钮
            case R.id.ac_ib_close:
                // Close hands the collected list onward. Modes 1 and 2 go to OCR with the first
                // file, mode 0 in the AI flow recompresses every file first, and all other cases
                // go to ClipActivity.
                if (listUfbean.size() > 0) {
                    if (modeIndex == 1 || modeIndex == 2) {
                        toOcr(new File(listUfbean.get(0).getPath()));
                    } else if (openocr.equals("3") && modeIndex == 0) {
                        // compress walks listUfbean from imgIndex, so it is reset to start with
                        // the first bean.
                        imgIndex = 0;
                        showDialog(getStr(R.string.str_saveloading));
                        compress();
                    } else {
                        toClip(new File(listUfbean.get(0).getPath()));
                    }
                }
                break;

            //闪光灯
            case R.id.ac_ib_light:
                // Toggles between torch and off; the icon shows the action the next tap will take.
                if (mCameraView.getFlash() == Flash.OFF) {
                    mCameraView.setFlash(Flash.TORCH);
                    ibIsLight.setImageResource(R.mipmap.ic_camera_top_bar_flash_off_click);
                } else {
                    mCameraView.setFlash(Flash.OFF);
                    ibIsLight.setImageResource(R.mipmap.ic_camera_top_bar_flash_on_click);
                }
                break;
            case R.id.ac_take_scan:
                // Auto-scan can only be switched on in mode 0; in other modes a tap only resets
                // the label colour.
                if (modeIndex != 0) {
                    tv_scan.setTextColor(Color.WHITE);
                } else if (isAutoScan) {
                    tv_scan.setTextColor(Color.WHITE);
                    if (frameProcessor != null)
                        mCameraView.clearFrameProcessors();
                    isAutoScan = false;
                } else {
                    tv_tips.setVisibility(View.GONE);
                    // Attaching the processor starts analysis of preview frames; the green label
                    // and isAutoScan mark the state.
                    mCameraView.addFrameProcessor(frameProcessor);
                    tv_scan.setTextColor(Color.GREEN);
                    isAutoScan = true;
                }
                break;
            case R.id.ac_ib_Ar:
                Bundle bundle = new Bundle();
                bundle.putString("name", name);
                bundle.putString("path", path);
                bundle.putLong("id", id);
                this.overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
                // Closes this screen with no transition animation.
                finish();
                break;
            case R.id.ac_btn_continuity:
                // Outside mode 0, choosing continuous mode also checks the first button, which
                // sends the radio listener back to mode 0.
                if (modeIndex == 0) {
                    isSingle = false;
                    toast(getStr(R.string.str_double) + getStr(R.string.str_mode));
                    btn_continuity.setBackgroundResource(R.mipmap.ic_continuity_camera_f);
                    btn_single.setBackgroundResource(R.mipmap.ic_single_camera);
                } else {
                    isSingle = false;
                    toast(getStr(R.string.str_double) + getStr(R.string.str_mode));
                    rb1.setChecked(true);
                    rb2.setChecked(false);
                    rb3.setChecked(false);
                    btn_continuity.setBackgroundResource(R.mipmap.ic_continuity_camera_f);
                    btn_single.setBackgroundResource(R.mipmap.ic_single_camera);
                }
                break;
            case R.id.ac_btn_single:
                isSingle = true;
                toast(getStr(R.string.str_single) + getStr(R.string.str_mode));
                btn_continuity.setBackgroundResource(R.mipmap.ic_continuity_camera);
                btn_single.setBackgroundResource(R.mipmap.ic_single_camera_f);
                break;
        }
    }

    /**
     * Largest difference, in preview pixels, allowed between paired corner coordinates before a
     * detection counts as a straight document outline.
     */
    private int Differ = 40;

    private File file;
    /**
     * Set when autoCapture fires the shutter and cleared when bitmapTask finishes; while it is
     * set, frames are not analysed and no second auto-capture starts.
     */
    private boolean isCapturing = false;

    private FrameProcessor frameProcessor = null;

    @Override
    protected void onResume() {
        super.onResume();
        // A saved mode is restored only if its button is visible; anything else falls back to mode
        // 0 with the first button checked.
        if (modeIndex == 1 && rb2.getVisibility() == View.VISIBLE) {
            modeIndex = 1;
            viewfinderView.setFrame(1);
            rb2.setChecked(true);
        } else if (modeIndex == 2 && rb3.getVisibility() == View.VISIBLE) {
            modeIndex = 2;
            viewfinderView.setFrame(3);
            rb3.setChecked(true);
        } else if (modeIndex == -1 && rb2.getVisibility() == View.VISIBLE) {
            modeIndex = -1;
            viewfinderView.setFrame(0);
            mRadioGroup.setPadding(DensityUtils.dip2px(NewCameraActivity.this, 20), 0, 0, 0);
            rb2.setChecked(true);
        } else {
            modeIndex = 0;
            viewfinderView.setFrame(0);
            rb1.setChecked(true);
        }
        //获取权限的方法：
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // The camera starts only when permission is already granted; otherwise permission is
            // requested under code 1.
            try {
                mCameraView.start();
            } catch (Exception e) {
                KLog.e("start camera fail", e);
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,}, 1);
        }

        // With storage access granted, the bundled zip is copied and unpacked on each resume; both
        // other branches request the same permission.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            CopyZip();
            Decompressip();

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        // Sensors are registered on every resume and unregistered in onStop.
        sensorManager.registerListener(this,
                acc_sensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this,
                mag_sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the camera while the screen is paused; onResume starts it again.
        mCameraView.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera and drops the collected list and the last capture bitmap.
        mCameraView.destroy();
        listUfbean.clear();
        mbitmap = null;

    }

    @Override
    protected void onStop() {
        super.onStop();
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back discards the collected list. Screens started from a bill return to
        // PhotoSelectorActivity; the others just close.
        super.onBackPressed();
        listUfbean.clear();
        if (getIntent().getBooleanExtra("frombill", false)) {
            Bundle bundle = new Bundle();
            bundle.putString("name", name);
            bundle.putString("path", path);
            bundle.putLong("id", id);
            startActivity(PhotoSelectorActivity.class, bundle);
            AppManager.getAppManager().finishActivity(this);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        } else {
            AppManager.getAppManager().finishActivity(this);
        }
    }

    /**
     * Recompresses listUfbean[imgIndex] in place with a quality from BitmapUtils, renames it by
     * MD5 and saves its record. It then either posts message 1 for the next bean or, after the
     * last one, opens AiOcrActivity with the first file.
     */
    private void compress() {
        TaskScheduler.execute(compressTask = new Task<String>() {
            @Override
            public String doInBackground() throws InterruptedException {
                Bitmap bitmap = BitmapFactory.decodeFile(listUfbean.get(imgIndex).getPath());
                int quality = BitmapUtils.compressQuality(bitmap);
                BitmapUtils.Savebm(bitmap, listUfbean.get(imgIndex).getPath(), quality);
                // Returns the path so onSuccess can hash and rename the recompressed file on the
                // main thread.
                return listUfbean.get(imgIndex).getPath();
            }

            @Override
            public void onSuccess(String result) {
                String md5 = RxEncryptTool.encryptMD5File2String(result);
                String fname = RxFileTool.chageFileName(result, md5);
                DbUtil.clearImageFile();
                UpLoadFileBean bean = new UpLoadFileBean();
                bean.setCustomerId(id);
                bean.setMd5(name + md5);
                bean.setName(name);
                bean.setImgtype(openocr.equals("3") ? "-1" : "0");
                // As in Compressor, the stored index is the position plus 200, but here imgIndex
                // is still 0-based, so the first bean gets 200.
                bean.setIndex(imgIndex + 200);
                bean.setPath(fname);
                DbUtil.getImageFileHelper().save(bean);
                listUfbean.get(imgIndex).setPath(fname);
                imgIndex++;
                // With two beans, the first callback leaves imgIndex at 1 and posts message 1; the
                // second leaves it at 2, ends the chain and uploads.
                if (imgIndex >= listUfbean.size()) {
                    dismissDialog();
                    file = new File(listUfbean.get(0).getPath());
                    YxcUpload();
                } else {
                    file = new File(listUfbean.get(imgIndex).getPath());
                    handler.sendEmptyMessage(1);
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the selector is handled; the "result" extra holds the
        // chosen file paths.
        if (requestCode == this.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                pathList = data.getStringArrayListExtra("result");
                KLog.i(pathList.get(0) + " -- ");
                // Only the first path is started here; Compressor's callback chains the rest
                // through the handler.
                imgIndex = 0;
                showDialog(getStr(R.string.str_import));
                if (RxFileTool.createOrExistsFile(pathList.get(imgIndex).toString())) {
                    // FileSizeUtil reports an empty file as "0B"; such a file is deleted and the
                    // import stops with a tip.
                    if (!"0B".equals(FileSizeUtil.getFileOrFilesSize(pathList.get(imgIndex).toString()))) {
                        Compressor(new File(pathList.get(imgIndex).toString()), path);
                    } else {
                        RxFileTool.deleteFile(pathList.get(imgIndex).toString());
                        showToast(getStr(R.string.str_inputimgtips));
                        RxImageTool.updateFileFromDatabase(NewCameraActivity.this, new File(pathList.get(imgIndex).toString()));
                        dismissDialog();
                    }
                } else {
                    RxFileTool.deleteFile(pathList.get(imgIndex).toString());
                    showToast(getStr(R.string.str_inputimgtips));
                    RxImageTool.updateFileFromDatabase(NewCameraActivity.this, new File(pathList.get(imgIndex).toString()));
                    dismissDialog();
                }
            }
        }
    }

    /**
     * Paths picked in the gallery selector, read by index during the import chain.
     */
    private List<String> pathList;

    private SensorManager sensorManager;
    private Sensor acc_sensor;
    private Sensor mag_sensor;
    /**
     * accValues and magValues hold the latest readings; r receives the 3×3 rotation matrix and
     * values receives azimuth, pitch and roll in radians.
     */
    float[] accValues = new float[3];
    float[] magValues = new float[3];
    float[] r = new float[9];
    float[] values = new float[3];


    /**
     * Latest tilt in degrees, read by the shutter warning.
     */
    private float pitch = 0, roll = 0;
    /**
     * The phone counts as level while pitch and roll both stay within ±10 degrees.
     */
    private float pitch1 = 10, pitch2 = -10, roll1 = 10, roll2 = -10;

    /**
     * 由加速度和磁场传感器计算俯仰角与横滚角，手机不水平时显示提示；自动扫描时不提示。
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each event updates only its own sensor's array; the other keeps its last reading.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accValues = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magValues = event.values.clone();
        }
        // Until the accelerometer has reported, its array is all zeros, getRotationMatrix reports
        // failure and leaves r unchanged, so pitch and roll stay 0.
        SensorManager.getRotationMatrix(r, null, accValues, magValues);
        SensorManager.getOrientation(r, values);
        pitch = (float) Math.toDegrees(values[1]);
        //倾斜的角度。
        roll = (float) Math.toDegrees(values[2]);
        if ((pitch > pitch1 || pitch < pitch2 || roll > roll1 || roll < roll2) && !isAutoScan) {
            // The tip is turned to face the tilt: for example, a roll of 15 degrees rotates it by
            // -90 and a roll of -15 rotates it by 90.
            if (roll > roll1) {
                tv_tips.setRotation(-90);
            } else if (roll < roll2) {
                tv_tips.setRotation(90);
            }
            tv_tips.setVisibility(View.VISIBLE);
        } else {
            tv_tips.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Preview size swapped into screen orientation: width takes the frame height and height takes
     * the frame width.
     */
    private float previewWidth;
    private float previewHeight;

    private Drawable drawable;
    /**
     * Corner coordinates in the order left-top x,y, right-top x,y, left-bottom x,y, right-bottom
     * x,y.
     */
    private int[] IPRet = new int[8];
    private MLFrame frame;
    private MLDocumentSkewCorrectionAnalyzer analyzer;
    /**
     * Qualifying detections, kept sorted by area from largest to smallest; a capture is scheduled
     * once there are more than two.
     */
    private List<PiontBean> pointList = new ArrayList<>();
    /**
     * Corner strings for the scheduled capture; add attaches the last one to the next bean and
     * clears the list.
     */
    private List<String> pointStrList = new ArrayList<>();

    /**
     * Runs the document analyzer on a preview bitmap and, from the corners it finds, decides the
     * hint text, the outline colour and whether to schedule an automatic capture.
     */
    private void reloadAndDetectImage(
            Bitmap bitmap, Size previewSize, double originalPreviewArea) {
        frame = MLFrame.fromBitmap(bitmap);
        analyzer.asyncDocumentSkewDetect(frame)
                .addOnSuccessListener(new OnSuccessListener<MLDocumentSkewDetectResult>() {
                    @Override
                    public void onSuccess(MLDocumentSkewDetectResult result) {
                        // Result code 0 means a document outline was found; any other code clears
                        // the overlay and cancels a pending capture.
                        if (result.getResultCode() == 0) {
                            Path path = new Path();
                            previewWidth = previewSize.getHeight();
                            previewHeight = previewSize.getWidth();
                            Point leftTop = result.getLeftTopPosition();
                            Point rightTop = result.getRightTopPosition();
                            Point leftBottom = result.getLeftBottomPosition();
                            Point rightBottom = result.getRightBottomPosition();
                            // The scale factors map rotated preview coordinates to picture
                            // coordinates: a 2160×3840 picture over a 1920×1080 frame gives scaleX
                            // = 2160/1080 = 2.0 and scaleY = 3840/1920 = 2.0.
                            float scaleX = ((float) (sizeList.get(0).getWidth()) / previewSize.getHeight());
                            float scaleY = (float) (sizeList.get(0).getHeight()) / previewSize.getWidth();
                            IPRet[0] = leftTop.x;
                            IPRet[1] = leftTop.y;
                            IPRet[2] = rightTop.x;
                            IPRet[3] = rightTop.y;
                            IPRet[4] = leftBottom.x;
                            IPRet[5] = leftBottom.y;
                            IPRet[6] = rightBottom.x;
                            IPRet[7] = rightBottom.y;

                            //四条边的两端坐标差都不超过Differ时才继续
                            if (IPRet[0] - IPRet[4] >= -Differ && IPRet[0] - IPRet[4] <= Differ
                                    && IPRet[2] - IPRet[6] >= -Differ && IPRet[2] - IPRet[6] <= Differ
                                    && IPRet[1] - IPRet[3] >= -Differ && IPRet[1] - IPRet[3] <= Differ
                                    && IPRet[5] - IPRet[7] >= -Differ && IPRet[5] - IPRet[7] <= Differ) {
                                // With Differ 40, left-edge x values of 100 and 130 pass the check
                                // above, but 100 and 150 do not. Width and height take the longer
                                // of the two opposite edges.
                                double detectedWidth = Math.max(rightTop.x - leftTop.x, rightBottom.x - leftBottom.x);
                                double detectedHeight = Math.max(leftBottom.y - leftTop.y, rightBottom.y - rightTop.y);
                                float detectedArea = (float) (detectedWidth * detectedHeight);
                                captureHintLayout.setVisibility(View.VISIBLE);
                                // Corners are stored clockwise from the top left.
                                arrayList.clear();
                                arrayList.add(leftTop);
                                arrayList.add(rightTop);
                                arrayList.add(rightBottom);
                                arrayList.add(leftBottom);
                                ImageDetectionProperties imageDetectionProperties =
                                        new ImageDetectionProperties(
                                                previewSize.getHeight(),
                                                previewSize.getWidth(),
                                                detectedHeight,
                                                detectedWidth,
                                                originalPreviewArea,
                                                detectedArea,
                                                leftTop,
                                                rightTop,
                                                rightBottom,
                                                leftBottom);

                                // The limit checks come in a fixed order; any outcome other than
                                // the final one cancels a pending capture, clears the outline and
                                // shows a move-away or move-closer hint.
                                if (imageDetectionProperties.isDetectedAreaBeyondLimits()) {
                                    KLog.i("FIND_RECT");
                                    scanHint = ScanHint.FIND_RECT;
                                    cancelAutoCapture();
                                    clearAndInvalidateCanvas();
                                    captureHintText.setText(getResources().getString(R.string.move_away));
                                } else if (imageDetectionProperties.isDetectedAreaBelowLimits()) {
                                    cancelAutoCapture();
                                    clearAndInvalidateCanvas();

                                    if (imageDetectionProperties.isEdgeTouching()) {
                                        KLog.i("MOVE_AWAY");
                                        scanHint = ScanHint.MOVE_AWAY;
                                        captureHintText.setText(getResources().getString(R.string.move_away));
                                    } else {
                                        scanHint = ScanHint.MOVE_CLOSER;
                                        KLog.i("MOVE_CLOSER");
                                        captureHintText.setText(getResources().getString(R.string.move_closer));
                                    }
                                } else if (imageDetectionProperties.isDetectedHeightAboveLimit()) {
                                    cancelAutoCapture();
                                    clearAndInvalidateCanvas();
                                    scanHint = ScanHint.MOVE_AWAY;
                                    captureHintText.setText(getResources().getString(R.string.move_away));
                                    KLog.i("MOVE_AWAY");
                                } else if (imageDetectionProperties.isDetectedWidthAboveLimit()
                                        || imageDetectionProperties.isDetectedAreaAboveLimit()) {
                                    cancelAutoCapture();
                                    clearAndInvalidateCanvas();
                                    scanHint = ScanHint.MOVE_AWAY;
                                    captureHintText.setText(getResources().getString(R.string.move_away));
                                    KLog.i("MOVE_AWAY");
                                } else if (imageDetectionProperties.isEdgeTouching()) {
                                    cancelAutoCapture();
                                    clearAndInvalidateCanvas();
                                    scanHint = ScanHint.MOVE_AWAY;
                                    captureHintText.setText(getResources().getString(R.string.move_away));
                                } else {
                                    // A detection that passes every limit is recorded with its
                                    // area, and the list is re-sorted so the largest comes first.
                                    KLog.i("CAPTURING_IMAGE");
                                    PiontBean piontBean = new PiontBean();
                                    piontBean.setArea(detectedArea);
                                    piontBean.setPoint(IPRet);
                                    pointList.add(piontBean);
                                    Collections.sort(pointList, new AreaComparator());
                                    scanHint = ScanHint.CAPTURING_IMAGE;
                                    // The third qualifying frame in a row, with no capture already
                                    // scheduled, starts the countdown.
                                    if (!isAutoCaptureScheduled && pointList.size() > 2) {
                                        IPRet = pointList.get(0).getPoint();
                                        // Corners are turned a quarter turn and scaled into
                                        // picture coordinates. With previewWidth 1080, scaleX 2
                                        // and a left-bottom corner of (200, 900), the first x
                                        // becomes (1080 - 900) × 2 = 360; the stored order is
                                        // left-bottom, left-top, right-bottom, right-top.
                                        captureHintText.setText(getResources().getString(R.string.hold_still));
                                        //找到的坐标转成等比例的坐标
                                        IPRet[0] = (int) ((previewWidth - leftBottom.y) * scaleX);
                                        IPRet[1] = (int) (leftBottom.x * scaleY);
                                        IPRet[2] = (int) ((previewWidth - leftTop.y) * scaleX);
                                        IPRet[3] = (int) (leftTop.x * scaleY);
                                        IPRet[4] = (int) ((previewWidth - rightBottom.y) * scaleX);
                                        IPRet[5] = (int) (rightBottom.x * scaleY);
                                        IPRet[6] = (int) ((previewWidth - rightTop.y) * scaleX);
                                        IPRet[7] = (int) (rightTop.x * scaleY);
                                        // The string is saved here and attached by add to the bean
                                        // of the next saved shot.
                                        pointStrList.add(IPRet[0] + "," + IPRet[1] + "," + IPRet[2] + "," + IPRet[3] + "," + IPRet[4] + "," + IPRet[5] + "," + IPRet[6] + "," + IPRet[7]);
                                        scheduleAutoCapture(scanHint);
                                    }

                                    //预览帧是横向的，坐标旋转90度后绘制
                                    path.moveTo(previewWidth - leftTop.y, leftTop.x);
                                    path.lineTo(previewWidth - rightTop.y, rightTop.x);
                                    path.lineTo(previewWidth - rightBottom.y, rightBottom.x);
                                    path.lineTo(previewWidth - leftBottom.y, leftBottom.x);
                                    path.close();

                                    // The shape is given the rotated preview size as its standard
                                    // size, so the overlay scales the outline to its own bounds.
                                    PathShape newBox = new PathShape(path, previewWidth, previewHeight);
                                    Paint mRectPaint = new Paint();
                                    Paint mRectBorderPaint = new Paint();
                                    mRectBorderPaint.setStrokeWidth(5f);
                                    // The CAPTURING_IMAGE hint gives a green outline with a faint
                                    // green fill.
                                    setPaintAndBorder(scanHint, mRectPaint, mRectBorderPaint);
                                    scanCanvasView.clear();
                                    scanCanvasView.addShape(newBox, mRectPaint, mRectBorderPaint);
                                    invalidateCanvas();
                                }

                            }


                        } else {
                            // No document found: the outline and hint disappear and the candidate
                            // list is cleared.
                            clearAndInvalidateCanvas();
                            cancelAutoCapture();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Analyzer failures only show the exception message; scanning continues
                        // with later frames.
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT)
                                .show();
                    }
                });
    }

    //检测到的四个角点
    ArrayList<Point> arrayList = new ArrayList<>();
    /**
     * Orders detections by area, largest first: for areas 5 and 9, compare returns a positive
     * value, so the 9 comes before the 5.
     */
    private class AreaComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            PiontBean piontBean1 = (PiontBean) o1;
            PiontBean piontBean2 = (PiontBean) o2;
            Double area1 = new Double(piontBean1.getArea());
            Double area2 = new Double(piontBean2.getArea());
            return area2.compareTo(area1);
        }
    }

    private Handler mBackgroundHandler;

    /**
     * True from scheduleAutoCapture until the countdown finishes or is cancelled; it keeps a
     * second countdown from starting.
     */
    private boolean isAutoCaptureScheduled = false;
    private ScanHint scanHint;
    private CountDownTimer countDownTimer = null;
    /**
     * Updated by onTick with the time left in the countdown and used only in logging.
     */
    private long millisLeft = 0;

    /**
     * Also called from autoCapture: the candidate list is always emptied, so three fresh
     * qualifying frames are needed before the next countdown.
     */
    private void cancelAutoCapture() {
        pointList.clear();
        if (isAutoCaptureScheduled) {
            isAutoCaptureScheduled = false;
            if (countDownTimer!=null) {
                KLog.i("关闭定时器");
                // The hold-still hint is hidden only when a countdown was actually pending.
                captureHintLayout.setVisibility(View.GONE);
                countDownTimer.cancel();
            }

        }
    }

    /**
     * Fires the shutter once the countdown ends, unless a capture is still running.
     */
    private void autoCapture(final ScanHint scanHint) {
        KLog.i(isCapturing + "    " + scanHint);
        if (isCapturing) {
            return;
        }
        cancelAutoCapture();
        if (ScanHint.CAPTURING_IMAGE == scanHint) {
            KLog.i("拍照----"+pointStrList.size());
            isCapturing = true;
            // Uses the same click path as a manual press, so the mode is saved and the single-mode
            // shutter lock applies.
            ibTakeCam.performClick();
        }
    }

    /**
     * The hint is fixed when the timer is created; the only caller passes CAPTURING_IMAGE, so a
     * finished countdown goes on to fire the shutter.
     */
    private void scheduleAutoCapture(final ScanHint scanHint) {
        isAutoCaptureScheduled = true;

        millisLeft = 0;
        // 2秒倒计时，每500毫秒回调一次onTick
        countDownTimer = new CountDownTimer(2000,500) {

            @Override
            //在倒计时期间被重复调用的回调方法。
            public void onTick(long millisUntilFinished) {
                KLog.i(millisLeft+"  onTick    "+millisUntilFinished);
                if(millisUntilFinished!=millisLeft){
                    millisLeft = millisUntilFinished;
                }

            }

            @Override
            //当倒计时结束时被调用的回调方法。
            public void onFinish() {
                // The flag is cleared before autoCapture, so a new countdown can be scheduled
                // afterwards.
                isAutoCaptureScheduled = false;
                autoCapture(scanHint);
            }
        };
        countDownTimer.start();//启动定时器

    }

    private ScanCanvasView scanCanvasView = null;
    /**
     * Removes the drawn outline, hides the capture hint and redraws the overlay.
     */
    private void clearAndInvalidateCanvas() {
        scanCanvasView.clear();
        captureHintLayout.setVisibility(View.GONE);
        invalidateCanvas();
    }

    private void invalidateCanvas() {
        scanCanvasView.invalidate();
    }

    /**
     * Move hints get a red border with a faint red fill, FIND_RECT draws fully transparent, and
     * CAPTURING_IMAGE gets green; any other hint keeps colour 0, which is also transparent.
     */
    private void setPaintAndBorder(ScanHint scanHint, Paint paint, Paint borderPaint) {
        int paintRGB = 0;
        int borderRGB = 0;

        switch (scanHint) {
            case ADJUST_ANGLE:
            case MOVE_CLOSER:
            case MOVE_AWAY:
                paintRGB = Color.argb(30, 255, 38, 0);
                borderRGB = Color.rgb(255, 38, 0);
                break;
            case FIND_RECT:
                paintRGB = Color.argb(0, 0, 0, 0);
                borderRGB = Color.argb(0, 0, 0, 0);
                break;
            case CAPTURING_IMAGE:
                paintRGB = Color.argb(30, 38, 216, 76);
                borderRGB = Color.rgb(38, 216, 76);
                break;
        }

        paint.setColor(paintRGB);
        borderPaint.setColor(borderRGB);
    }

    private void setCamera() {
        if (mCameraView != null) {
            mCameraView.setPictureSize(new SizeSelector() {
                @Nullable
                @Override
                public List<Size> select(@NonNull List<Size> sizes) {
                    // Sorts the sizes in reverse of their natural order, so the largest comes
                    // first and the loop picks the largest match.
                    Collections.sort(sizes, Collections.reverseOrder());
                    KLog.i(sizes);
                    for (int x = 0; x < sizes.size(); x++) {
                        // On API 21 and older, only exact 1152×2048 or 1080×1920 sizes are
                        // accepted.
                        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.LOLLIPOP){
                            if ((sizes.get(x).getWidth() == 1152 && sizes.get(x).getHeight() == 2048)) {
                                sizeList.add(sizes.get(x));
                                break;
                            } else if (sizes.get(x).getWidth() == 1080 && sizes.get(x).getHeight() == 1920) {
                                sizeList.add(sizes.get(x));
                                break;
                            }
                        }else {
                            // On newer versions, the first size larger than 1500×2000 whose
                            // height/width comes out exactly 1.7777778f is taken; for example,
                            // 2160×3840 gives 3840/2160 = 1.7777778.
                            if ((sizes.get(x).getWidth() > 1500 && sizes.get(x).getHeight() > 2000)) {
                                float ratio = (float) sizes.get(x).getHeight()/sizes.get(x).getWidth();
                                if(ratio==1.7777778f) {
                                    KLog.i(sizes.get(x).getWidth() + "    " + sizes.get(x).getHeight());
                                    sizeList.add(sizes.get(x));
                                    break;
                                }
                            }
                        }
                    }
                    // With no match, the largest size is used.
                    if (sizeList.isEmpty()) {
                        sizeList.add(sizes.get(0));//没有合适的尺寸时用最大的
                    }
                    return sizeList;
                }
            });
        }

    }

    private MLDocumentSkewCorrectionAnalyzer createAnalyzer() {
        // The analyzer uses the default settings.
        MLDocumentSkewCorrectionAnalyzerSetting setting =
                new MLDocumentSkewCorrectionAnalyzerSetting.Factory()
                        .create();
        MLDocumentSkewCorrectionAnalyzer analyzer =
                MLDocumentSkewCorrectionAnalyzerFactory.getInstance().
                        getDocumentSkewCorrectionAnalyzer(setting);
        return analyzer;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Camera and storage requests both use code 1; only storage is re-checked here, and a
        // grant triggers the same copy and unzip as onResume.
        if (requestCode == 1) {
            // 获得存储权限后复制并解压资源包
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                try {
                    CopyZip();
                    Decompressip();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Appends a bean with an empty md5 for the file. The latest auto-detected corner string
     * becomes its point and the corner list is cleared, so a later manual shot gets an empty
     * point.
     */
    private void add(File file, String imgtype) {
        UpLoadFileBean bean = new UpLoadFileBean();
        bean.setCustomerId(id);
        bean.setName(name);
        bean.setMd5("");
        bean.setPath(file.getAbsolutePath());
        bean.setImgtype(imgtype);
        bean.setPoint(pointStrList.size() > 0 ? pointStrList.get(pointStrList.size() - 1) : "");
        pointStrList.clear();
        listUfbean.add(bean);
    }

    /**
     * Opens ClipActivity with the file and the whole collected list; the list is cleared once
     * startActivity has been called.
     */
    private void toClip(File file) {
        Bundle bundle = new Bundle();
        bundle.putString("imgpath", file.getPath());
        bundle.putString("name", name);
        bundle.putString("path", path);
        bundle.putString("imgname", file.getName().toString());
        bundle.putSerializable("listUfbean", listUfbean);
        bundle.putLong("id", id);
        bundle.putBoolean("isAi", openocr.equals("3"));
        bundle.putBoolean("frombill", getIntent().getBooleanExtra("frombill", false));
        startActivity(ClipActivity.class, bundle);
        listUfbean.clear();
        AppManager.getAppManager().finishActivity();
    }

    private void H5toOcr(String path) {
        //id设置为0为在识别类型里展示
        Bundle bundle = new Bundle();
        bundle.putLong("id", 0);
        bundle.putString("optype", "2");
        bundle.putString("imgpath", path);
        bundle.putInt("position", 0);
        startActivity(OcrActivity.class, bundle);
    }

    /**
     * The first bean's image type chooses the screen: "1" opens OcrActivity and "2" opens
     * OcrTrainActivity. This screen then closes.
     */
    private void toOcr(File file) {
        Bundle bundle = new Bundle();
        bundle.putString("optype", "5");//通用识别的optype一定为'5'
        bundle.putString("imgpath", file.getPath());
        bundle.putString("name", name);
        bundle.putString("path", path);
        bundle.putBoolean("fromcamera", false);
        bundle.putBoolean("frombill", getIntent().getBooleanExtra("frombill", false));
        bundle.putString("imgname", file.getName().toString());
        bundle.putSerializable("listUfbean", listUfbean);
        bundle.putLong("id", id);
        if (listUfbean.get(0).getImgtype().equals("1")) {
            startActivity(OcrActivity.class, bundle);
        } else if (listUfbean.get(0).getImgtype().equals("2")) {
            startActivity(OcrTrainActivity.class, bundle);
        }
        AppManager.getAppManager().finishActivity(this);
    }

    /**
     * Opens AiOcrActivity with the current file and the collected list, using position -1, then
     * clears the list and closes this screen.
     */
    private void YxcUpload() {
        Bundle bundle = new Bundle();
        bundle.putString("imgpath", file.getPath());
        bundle.putString("name", name);
        bundle.putString("path", path);
        bundle.putInt("position", -1);
        bundle.putString("imgname", file.getName().toString());
        bundle.putSerializable("listUfbean", listUfbean);
        bundle.putLong("id", id);
        bundle.putBoolean("frombill", getIntent().getBooleanExtra("frombill", false));
        startActivity(AiOcrActivity.class, bundle);
        listUfbean.clear();
        AppManager.getAppManager().finishActivity(this);

    }

    /**
     * Shows a centred custom toast and cancels it after 500 ms.
     */
    private void toast(String show) {
        View view = LayoutInflater.from(this).inflate(R.layout.toast_tips_layout, null);
        LinearLayout mLinearLayout = (LinearLayout) view.findViewById(R.id.toast_linear);
        mLinearLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView toast_tips = (TextView) view.findViewById(R.id.tv_toast_tips);
        toast_tips.setText(show);
        toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(view);
        toast.show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                toast.cancel();
            }
        }, 500);// 将Toast显示的时间缩短
    }

    /**
     * Opens the multi-select gallery picker without crop or camera, limited to 100 images in the
     * AI flow and 200 otherwise; the chosen paths come back to onActivityResult.
     */
    private void toSelectorImg() {
        ISListConfig config = new ISListConfig.Builder()
                .multiSelect(true)// 是否多选, 默认true
                .btnText(getStr(R.string.str_sure))// 确定按钮文字
                .rememberSelected(false)// 是否记住上次选中记录
                .btnTextColor(Color.WHITE)// 确定按钮文字颜色
                .statusBarColor(Color.parseColor("#d33e3d"))// 状态栏颜色
                .backResId(R.mipmap.back)// 返回图标ResId
                .title(getResources().getString(R.string.str_import))// 标题
                .titleColor(Color.WHITE)// 标题文字颜色
                .titleBgColor(ContextCompat.getColor(this, R.color.main_head_color))// 标题栏背景色
                .allImagesText(getStr(R.string.str_seletorxc))// ALl Images的显示文字
                .needCrop(false)// 是否需要裁剪
                .cropSize(1, 1, 200, 200) // 裁剪大小。needCrop为true的时候配置
                .needCamera(false)// 是否需要拍照
                .maxNum(openocr.equals("3") ? 100 : 200) // 最大选择图片数量
                .build();

        // 跳转到图片选择器
        ISNav.getInstance().toListActivity(this, config, REQUEST_CODE);
    }

    /**
     * Copies the bundled zip into the zip directory, if that directory exists or can be created;
     * copy errors are only printed.
     */
    private void CopyZip() {
        if (RxFileTool.createOrExistsDir(ToolsConf.getZipPath(this))) {
            String path = ToolsConf.getZipPath(this) + ToolsConf.ZIP_NAME;
            try {
                ZipUtil.copyBigDataToSD(this, path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unpacks the copied zip into the same directory on a background thread. CopyZip runs
     * synchronously just before it, so the zip is in place when unpacking starts.
     */
    public void Decompressip() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                String zipname = ToolsConf.getZipPath(NewCameraActivity.this) + ToolsConf.ZIP_NAME;
                try {
                    RxZipTool.unzipFile(zipname, ToolsConf.getZipPath(NewCameraActivity.this));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {

            }
        }.execute();
    }

}
