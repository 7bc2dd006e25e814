/*
 * Shows one ticket image beside ten editable ticket fields, fills the fields from a stored record,
 * from a local native recogniser or from a server upload, checks the user's corrections and writes
 * them to the greenDAO image table. The "optype" extra picks the flow: "0" and "4" edit the row at
 * "position" in the customer's ordered list, "3" inserts the bean passed in the intent, "5" walks
 * a passed batch list one image at a time, and any other value only runs recognition. The
 * "openocr" setting picks the recogniser: "1" local, "2" server, anything else none. Background
 * tasks, callbacks and click handlers all read and write the same fields: imgptah, bm, bmpRet,
 * strOCRResult and imgindex. initView must run before doBusiness, because doBusiness reads the
 * path, mode and ids that initView copies from the intent.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.signature.ObjectKey;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.nornenix.photograph.GlideApp;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.greendao.UpLoadFileBeanDao;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.AndroidBug5497Workaround;
import com.nornenix.photograph.gxyxy.util.BitmapUtils;
import com.nornenix.photograph.gxyxy.util.DensityUtils;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.util.JsonUtil;
import com.nornenix.photograph.gxyxy.util.RxEncryptTool;
import com.nornenix.photograph.gxyxy.util.RxFileTool;
import com.nornenix.photograph.gxyxy.util.RxImageTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.util.TimeBlockerUtil;
import com.nornenix.photograph.gxyxy.util.ToolsConf;
import com.nornenix.photograph.gxyxy.util.ocrutil.MoneyisStrTools;
import com.nornenix.photograph.gxyxy.util.ocrutil.ShowTxt;
import com.nornenix.photograph.gxyxy.view.PinchImageView;
import com.nornenix.photograph.gxyxy.view.keyboardChangeListener;
import com.briretor.ocr.Utils;
import com.silencedut.taskscheduler.Task;
import com.silencedut.taskscheduler.TaskScheduler;
import com.socks.library.KLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;

import org.greenrobot.greendao.query.Query;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Screen for checking and saving ticket recognition results. When an input gains focus, the image
 * zooms toward that field's area and the form scrolls to it. When the soft keyboard hides, the
 * zoom and the scroll are reset.
 */
public class OcrTrainActivity extends BaseActivity implements View.OnFocusChangeListener, keyboardChangeListener.KeyBoardListener {
    /**
     * The ten ticket inputs. The date is read from et_year alone: saveTask takes its first eight
     * digits as year, month and day.
     */
    private EditText et_cc, et_start, et_end, et_zwnum, et_name, et_xibie, et_money,
            et_year, et_month, et_day;
    private ImageButton start_clear, end_clear, name_clear, zwnum_clear, ib_xz, xibie_clear;
    /**
     * imgptah is the current image file and may be renamed to "<md5>.jpg" by a save. md5 holds
     * name followed by that file hash. openocr "1" means local recognition, "2" means server
     * recognition.
     */
    private String imgptah = "", md5 = "", name = "", strOCRResult = "",
            optype = "", decodeTraininfo = "", openocr = "1", url = "", filePath = "";
    /**
     * bm is the decoded source image, which rotation and server angle handling replace. bmpRet is
     * the annotated image from local recognition, and saveTask prefers it when full-image saving
     * is enabled.
     */
    private Bitmap bm, bmpRet = null;
    private RelativeLayout ocr_ry2;
    private ScrollView scrollView;
    private PinchImageView ImgView;
    private keyboardChangeListener keyboardChangeListener;
    /**
     * mTask reruns local recognition, saveTask validates nothing and persists, and xzTask rotates
     * bm by 90 degrees. All three are built in doBusiness and run through TaskScheduler.
     */
    private Task mTask, saveTask, xzTask;
    /**
     * pixels is the ARGB buffer passed to the recogniser, sized width times height of bm.
     */
    private int[] ImgTicketConnerPoints, pixels, Imgpixels;
    /**
     * ImgsSize is reassigned only in mode "5", to the customer's row count; otherwise it keeps
     * 100, which mode "3" writes as the new row's index. imgindex is the position of the current
     * entry in listUfbean. et_num multiplies the row height to give the scroll offset.
     */
    private int RyHeight = 0, et_num = 0, imgindex = 0, ImgsSize = 100, iHeight, iWidth,
            ImgHeight, ImgWidth, position;
    private UpLoadFileBean imageBean;
    private Query<UpLoadFileBean> qy;
    private List<UpLoadFileBean> imageBeanList = new ArrayList<>();
    private ArrayList<UpLoadFileBean> listUfbean = new ArrayList<>();
    /**
     * One recogniser per activity; its bInited flag ensures LoadRes runs only once before the
     * first Recog call.
     */
    Utils jniOCR = new Utils();
    private long id;
    long time1;
    long time2;
    private TextView tvocr;


    @Override
    public void bindLayout() {
        // The workaround helper is attached to the content root after setContentView, so that view
        // already exists.
        setContentView(R.layout.activity_trainocr2);
        AndroidBug5497Workaround.assistActivity(findViewById(android.R.id.content));
    }

    @Override
    public void initView() {
        // Directory holding the recogniser's resource files, passed to LoadRes on first use.
        filePath = ToolsConf.getZipPath(this) + ToolsConf.OCRPath;
        start_clear = findById(R.id.trainocr_et_start_clear);
        end_clear = findById(R.id.trainocr_et_end_clear);
        zwnum_clear = findById(R.id.trainocr_et_num_clear);
        name_clear = findById(R.id.trainocr_et_name_clear);
        xibie_clear = findById(R.id.trainocr_et_xibie_clear);
        tvocr = findById(R.id.activity_trainocr_tvocr);
        ocr_ry2 = findById(R.id.trainocr_ry2);
        ib_xz = findById(R.id.activity_trainocr_xz);
        scrollView = findById(R.id.activity_trainocr_scrollview);

        et_cc = findById(R.id.trainocr_et_cc);
        et_start = findById(R.id.trainocr_et_start);
        et_end = findById(R.id.trainocr_et_end);
        et_day = findById(R.id.trainocr_et_days);
        et_year = findById(R.id.trainocr_et_years);
        et_month = findById(R.id.trainocr_et_months);
        et_money = findById(R.id.trainocr_et_money);
        et_name = findById(R.id.trainocr_et_name);
        et_zwnum = findById(R.id.trainocr_et_num);
        et_xibie = findById(R.id.trainocr_et_xibie);

        ImgView = findById(R.id.activity_trainocr_iView);
        // The header shows text buttons instead of icon buttons; in mode "5", doBusiness turns the
        // left text into a delete label.
        headBtnLeft.setVisibility(View.GONE);
        headBtnRight.setVisibility(View.GONE);
        headTvBack.setVisibility(View.VISIBLE);
        headTvRight.setVisibility(View.VISIBLE);

        headTvBack.setOnClickListener(this);
        headTvRight.setOnClickListener(this);
        start_clear.setOnClickListener(this);
        end_clear.setOnClickListener(this);
        name_clear.setOnClickListener(this);
        zwnum_clear.setOnClickListener(this);
        xibie_clear.setOnClickListener(this);
        ib_xz.setOnClickListener(this);

        headTitle.setText(getStr(R.string.str_ocrjg));

        // Every input gets the same focus listener, which zooms the image and scrolls the form for
        // that field.
        et_cc.setOnFocusChangeListener(this);
        et_start.setOnFocusChangeListener(this);
        et_end.setOnFocusChangeListener(this);
        et_day.setOnFocusChangeListener(this);
        et_year.setOnFocusChangeListener(this);
        et_money.setOnFocusChangeListener(this);
        et_month.setOnFocusChangeListener(this);
        et_zwnum.setOnFocusChangeListener(this);
        et_name.setOnFocusChangeListener(this);
        et_xibie.setOnFocusChangeListener(this);

        tvocr.setOnClickListener(this);

        keyboardChangeListener = new keyboardChangeListener(this);
        keyboardChangeListener.setKeyBoardListener(this);

        // Launch arguments. id and position default to 0, and optype may be any of the modes
        // handled in doBusiness and widgetClick.
        id = getIntent().getLongExtra("id", 0);
        optype = getIntent().getStringExtra("optype");
        imgptah = getIntent().getStringExtra("imgpath");
        position = getIntent().getIntExtra("position", 0);
        md5 = getIntent().getStringExtra("md5");
        name = getIntent().getStringExtra("name");

        // Recognition mode and server base address come from preferences, defaulting to local
        // recognition and an empty address.
        openocr = SpUtil.getString(this, "openocr", "1");
        url = SpUtil.getString(this, "url", "");
        KLog.i("start-  " + imgptah);
    }

    @Override
    public void doBusiness(Context mContext) {
        // If the image file is missing, no data is loaded and nothing is recognised, but the three
        // tasks below are still created.
        if (RxFileTool.isFileExists(imgptah)) {
            // Modes "0" and "4" reload the customer's rows ordered by Index and edit the row at
            // the passed position.
            if ("0".equals(optype) || "4".equals(optype)) {
                DbUtil.clearImageFile();
                qy = DbUtil.getImageFileHelper().queryBuilder()
                        .where(UpLoadFileBeanDao.Properties.CustomerId.eq(id))
                        .orderAsc(UpLoadFileBeanDao.Properties.Index).build();
                imageBeanList = qy.list();
                imageBean = imageBeanList.get(position);
                // Mode "0" shows the stored field data when there is any; mode "4", or a row
                // without data, recognises the image afresh.
                if (imageBean.getImageInfo() != null && !"4".equals(optype)) {
                    try {
                        // The stored info is URL-encoded JSON, so it is decoded as UTF-8 before
                        // being spread into the inputs.
                        decodeTraininfo = URLDecoder.decode(imageBean.getImageInfo(), "UTF-8");
                        JsonUtil.ShowTrainjson(decodeTraininfo, et_cc, et_start, et_end,
                                et_year, et_month, et_day, et_zwnum, et_money, et_name, et_xibie);
                        KLog.i(decodeTraininfo);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    bm = BitmapUtils.Getbm(imgptah);
                    if (bm != null) {
                        // A signature built from the current time gives Glide a new cache key each
                        // time, so an image rewritten at the same path is not served stale.
                        GlideApp.with(this).load(bm).signature(new ObjectKey("" + System.currentTimeMillis())).into(ImgView);
                    }
                } else {
                    OCRDiscern();
                }
            } else if (optype.equals("3")) {
                // Mode "3" uses the bean passed in the intent and displays it from the bean's own
                // path rather than imgptah.
                imageBean = (UpLoadFileBean) getIntent().getSerializableExtra("imageBean");
                if (imageBean.getImageInfo() != null) {
                    try {
                        decodeTraininfo = URLDecoder.decode(imageBean.getImageInfo(), "UTF-8");
                        JsonUtil.ShowTrainjson(decodeTraininfo, et_cc, et_start, et_end,
                                et_year, et_month, et_day, et_zwnum, et_money, et_name, et_xibie);
                        KLog.i(decodeTraininfo);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                GlideApp.with(this).load(imageBean.getPath()).signature(new ObjectKey("" + System.currentTimeMillis())).into(ImgView);
            } else if (optype.equals("5")) {
                // Mode "5" turns the header's back text into a delete action, which widgetClick
                // handles.
                DbUtil.clearImageFile();
                headTvBack.setCompoundDrawables(null, null, null, null);
                headTvBack.setText(getString(R.string.delStr));
                qy = DbUtil.getImageFileHelper().queryBuilder()
                        .where(UpLoadFileBeanDao.Properties.CustomerId.eq(id))
                        .build();
                List<UpLoadFileBean> list = qy.list();
                // The count of the customer's existing rows becomes the base index for rows saved
                // from the batch.
                ImgsSize = list.size();
                listUfbean = (ArrayList<UpLoadFileBean>) getIntent().getSerializableExtra("listUfbean");
                // The batch always starts from its first entry, whatever image path was passed in
                // the intent.
                imgptah = listUfbean.get(0).getPath();
                GlideApp.with(this).load(imgptah).signature(new ObjectKey("" + System.currentTimeMillis())).into(ImgView);
                OCRDiscern();
            } else {
                OCRDiscern();
            }
        }

        // Runs when the recognise text is tapped. It decodes the image if bm was cleared and
        // stores the recogniser output in strOCRResult; onSuccess only closes the dialog.
        mTask = new Task() {
            @Override
            public Object doInBackground() throws InterruptedException {
                if (bm == null) {//剪裁页交来的或未开识别时影像还没解码
                    bm = BitmapFactory.decodeFile(imgptah);
                }
                if (bm == null) {
                    return null;
                }
                iWidth = bm.getWidth();
                iHeight = bm.getHeight();
                // One int per pixel: for example, a 1000 by 800 image needs 800000 entries.
                pixels = new int[iWidth * iHeight];
                bm.getPixels(pixels, 0, iWidth,
                        0, 0, iWidth, iHeight);

                if (jniOCR.bInited == false) {
                    jniOCR.LoadRes(filePath);
                    jniOCR.bInited = true;
                }

                // When the time gate refuses, a fixed failure text replaces the recognition
                // result.
                if (TimeBlockerUtil.isExecutionAllowed()) {
                    strOCRResult = jniOCR.Recog(pixels,
                            iWidth, iHeight, 0);
                } else {
                    strOCRResult = "识别失败";
                }
                return null;
            }

            @Override
            public void onSuccess(Object result) {
                dismissDialog();
            }
        };

        // Persists the corrected fields. It returns null on success or a message string on
        // failure, which onSuccess shows while keeping the page open.
        saveTask = new Task() {
            @Override
            public Object doInBackground() throws InterruptedException {
                // Server recognition never produces an annotated image, so the plain bitmap stands
                // in for it.
                if (bmpRet == null && openocr.equals("2")) {
                    bmpRet = bm;
                }
                try {
                    // Any exception from a year field with fewer than eight digits is caught below
                    // and reported as a save error.
                    String year = getEtStr(et_year).replaceAll("[^0-9]", "");//与保存前的校验一样只取数字
                    // Digits 0 to 3, 4 to 5 and 6 to 7 become the year, month and day, each
                    // followed by its Chinese marker character.
                    String train_etstart_time = year.substring(0, 4) + "年"
                            + year.substring(4, 6) + "月" + year.substring(6, 8) + "日";

                    String Savejson = JsonUtil.UpTrainOcrJson(getEtStr(et_cc), getEtStr(et_start), getEtStr(et_end),
                            train_etstart_time
                            , getEtStr(et_zwnum), getEtStr(et_money), getEtStr(et_name), getEtStr(et_xibie));
                    // The annotated image overwrites the file only when both the image and the
                    // full-image preference exist. Event 24 then carries the current path, whether
                    // or not the rename succeeded.
                    if (bmpRet != null && SpUtil.getBoolean(OcrTrainActivity.this, "isSaveCompleteImg", false)) {
                        if (BitmapUtils.Savebm(bmpRet, imgptah)) {
                            String fileMd5 = RxEncryptTool.encryptMD5File2String(imgptah);
                            md5 = name + fileMd5;
                            String path = imgptah.substring(0, imgptah.lastIndexOf("/"));
                            // imgptah moves to the hash-named file only if the rename succeeds.
                            // For example, "/a/b/x.jpg" becomes "/a/b/<hash>.jpg".
                            if (RxFileTool.renameFile(imgptah, path + "/" + fileMd5 + ".jpg")) {
                                imgptah = path + "/" + fileMd5 + ".jpg";
                            }
                        }
                        EventBusUtil.sendEvent(new Event<>(24, imgptah));
                    } else {
                        // Outside mode "0", the plain bitmap, including any rotation from xzTask,
                        // is written back and renamed by its hash in the same way.
                        if (!optype.equals("0")) {
                            BitmapUtils.Savebm(bm, imgptah, 60);
                            String fileMd5 = RxEncryptTool.encryptMD5File2String(imgptah);
                            md5 = name + fileMd5;
                            String path = imgptah.substring(0, imgptah.lastIndexOf("/"));
                            if (RxFileTool.renameFile(imgptah, path + "/" + fileMd5 + ".jpg")) {
                                imgptah = path + "/" + fileMd5 + ".jpg";
                            }
                        }
                    }

                    // Mode "0" keeps the row's stored md5 and path; mode "4" takes the newly
                    // written file. Both replace the field data and type and update the row in
                    // place.
                    if ("0".equals(optype) || "4".equals(optype)) {
                        if (!optype.equals("0")) {
                            imageBean.setMd5(md5);
                            imageBean.setPath(imgptah);
                        }
                        imageBean.setCustomerId(id);
                        imageBean.setImgtype("2");
                        imageBean.setImageInfo(Savejson);
                        KLog.i(md5 + imgptah);
                        // Event 26 announces the edited position before the row update runs.
                        if ("4".equals(optype)) {
                            EventBusUtil.sendEvent(new Event<>(26, position));
                        }
                        DbUtil.getImageFileHelper().update(imageBean);
                    } else if ("3".equals(optype)) {
                        // Mode "3" inserts a new row. A constraint violation, reported as a
                        // duplicate image, returns its own message instead of the generic save
                        // error.
                        UpLoadFileBean bean = new UpLoadFileBean();
                        bean.setCustomerId(id);
                        bean.setMd5(md5);
                        bean.setName(name);
                        bean.setImageInfo(Savejson);
                        bean.setImgtype("2");
                        bean.setPath(imgptah);
                        bean.setIndex(ImgsSize);
                        try {
                            DbUtil.getImageFileHelper().save(bean);
                            EventBusUtil.sendEvent(new Event<>(23));
                        } catch (SQLiteConstraintException e) {
                            dismissDialog();
                            return getStr(R.string.str_imgrepeat);
                        }
                    } else if ("5".equals(optype)) {
                        UpLoadFileBean bean = new UpLoadFileBean();
                        bean.setCustomerId(id);
                        bean.setMd5(md5);
                        bean.setName(name);
                        bean.setImageInfo(Savejson);
                        bean.setImgtype("2");
                        bean.setPath(imgptah);
                        // Each batch row gets the existing count plus its list position. For
                        // example, with 3 stored rows, the entry at imgindex 2 gets index 5.
                        bean.setIndex(ImgsSize + imgindex);
                        DbUtil.getImageFileHelper().save(bean);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissDialog();
                    return getStr(R.string.str_errorsave);
                }
                return null;
            }

            @Override
            public void onSuccess(Object result) {
                // The dialog was already dismissed in doInBackground on every failure path.
                if (result != null) {//保存失败：提示，留在本页
                    showToast((String) result);
                    return;
                }
                showToast(getStr(R.string.str_successsave), 500L);
                // Clearing both bitmaps makes the next recognition decode the next image from
                // disk.
                bmpRet = null;
                bm = null;
                dismissDialog();

                // In mode "5", a successful save moves on to the next entry, and the page stays
                // open until the list is used up.
                if ("5".equals(optype)) {
                    imgindex++;
                    if (imgindex < listUfbean.size()) {
                        ShowTxt.Showtvnull(et_cc, et_day, et_end, et_money, et_month,
                                et_name, et_name, et_start, et_xibie, et_zwnum, et_year, et_year, et_year, et_year);
                        imgptah = listUfbean.get(imgindex).getPath();
                        // An entry of type "1" is handed to OcrActivity. Entries before it are
                        // removed first, so the list passed on starts with it: at imgindex 2,
                        // indices 1 and 0 are removed.
                        if (listUfbean.get(imgindex).getImgtype().equals("1")) {
                            for (int i = imgindex - 1; i >= 0; i--) {
                                listUfbean.remove(i);
                            }
                            Bundle b = new Bundle();
                            b.putString("optype", "5");
                            b.putString("imgpath", imgptah);
                            b.putString("name", name);
                            b.putBoolean("fromcamera", false);
                            b.putSerializable("listUfbean", listUfbean);
                            b.putLong("id", id);
                            b.putBoolean("frombill", getIntent().getBooleanExtra("frombill", false));
                            b.putString("path", getIntent().getStringExtra("path"));
                            OcrTrainActivity.this.startActivity(OcrActivity.class, b);
                            overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
                            AppManager.getAppManager().finishActivity();
                        } else {
                            showDialog("2".equals(openocr) ? getStr(R.string.str_ocr2loading)
                                    : getStr(R.string.str_ocr1loading));
                            KLog.i(imgindex + " - " + listUfbean.size() + " - " + imgptah);
                            GlideApp.with(OcrTrainActivity.this).load(imgptah).signature(new ObjectKey("" + System.currentTimeMillis())).into(ImgView);
                            OCRDiscern();
                        }
                        return;
                    } else {
                        // Event 27 signals that the last batch entry was saved.
                        EventBusUtil.sendEvent(new Event<>(27));
                    }
                }
                // The 600 ms delay lets the 500 ms success toast show before the page leaves,
                // either to the photo selector when "frombill" is set or by finishing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getIntent().getBooleanExtra("frombill", false)) {
                            Bundle b = new Bundle();
                            b.putString("name", name);
                            b.putString("path", getIntent().getStringExtra("path"));
                            b.putLong("id", id);
                            startActivity(PhotoSelectorActivity.class, b);
                            AppManager.getAppManager().finishActivity();
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        } else {
                            AppManager.getAppManager().finishActivity(OcrTrainActivity.this);
                        }
                    }

                }, 600);
            }
        };

        // Each tap turns bm a further 90 degrees and shows it. Later saves outside mode "0" write
        // this rotated bitmap.
        xzTask = new Task<String>() {

            @Override
            public String doInBackground() throws InterruptedException {
                bm = BitmapUtils.rotate(bm, 90);
                return null;
            }

            @Override
            public void onSuccess(String result) {
                if (bm != null) {
                    GlideApp.with(OcrTrainActivity.this).load(bm).into(ImgView);
                }
            }
        };

    }

    /**
     * Starts recognition of imgptah: it hides the rotate button, blanks the inputs, shows a
     * loading dialog and displays the raw image before dispatching on openocr.
     */
    private void OCRDiscern() {
        ib_xz.setVisibility(View.GONE);
        ShowTxt.Showtvnull(et_cc, et_day, et_end, et_money, et_month,
                et_name, et_name, et_start, et_xibie, et_zwnum, et_year, et_year, et_year, et_year);
        showDialog(getStr("2".equals(openocr) ? R.string.str_ocr2loading : R.string.str_ocr1loading));
        GlideApp.with(this).load(imgptah).skipMemoryCache(true).into(ImgView);
        if ("1".equals(openocr)) {
            // Local mode decodes and recognises off the main thread, then fills the inputs in
            // onPostExecute on the main thread.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    if (getIntent().getBooleanExtra("fromcamera", false)) {
                        bm = BitmapFactory.decodeFile(imgptah);
                    } else {
                        bm = BitmapFactory.decodeFile(imgptah);
                    }
                    if (bm != null) {
                        iWidth = bm.getWidth();
                        iHeight = bm.getHeight();
                    }
                    // Images under 100000 pixels are rejected with a size message. For example,
                    // 300 by 300 gives 90000 and fails, while 400 by 300 gives 120000 and passes.
                    if (iWidth * iHeight < 100000) {
                        strOCRResult = getStr(R.string.str_errsize);
                    } else {
                        pixels = new int[iWidth * iHeight];
                        bm.getPixels(pixels, 0, iWidth,
                                0, 0, iWidth, iHeight);
                        if (jniOCR.bInited == false) {
                            jniOCR.LoadRes(filePath);
                            jniOCR.bInited = true;
                        }
                        if (TimeBlockerUtil.isExecutionAllowed()) {
                            strOCRResult = jniOCR.Recog(pixels,
                                    iWidth, iHeight, 0);
                        } else {
                            strOCRResult = "识别失败";
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    dismissDialog();
                    try {
                        // Only results longer than 20 characters count as success. Shorter text,
                        // such as the size or failure message, is shown as a toast, and the rotate
                        // button is offered again.
                        if ((strOCRResult.length() > 20)) {
                            ShowTxt.ShowTraintv(strOCRResult, et_cc, et_start, et_end, et_year,
                                    et_month, et_day, et_zwnum, et_money, et_name, et_xibie);
                            // The annotated image is built from the recogniser's state after Recog
                            // together with the source bitmap, and is kept for saveTask.
                            bmpRet = ShowTxt.ShowImage(jniOCR, bm);
                            GlideApp.with(OcrTrainActivity.this).load(bmpRet).skipMemoryCache(true).into(ImgView);
                            showToast(getStr(R.string.str_ocrsuccess));
                            KLog.i(strOCRResult);
                        } else {
                            ib_xz.setVisibility(View.VISIBLE);
                            showToast(strOCRResult, 500L);
                        }
                    } catch (Exception e) {
                        dismissDialog();
                        e.printStackTrace();
                        showToast(getStr(R.string.str_ocrerror), 500L);
                    }
                }
            }.execute();
        } else if ("2".equals(openocr)) {
            bm = BitmapFactory.decodeFile(imgptah);
            File file = new File(imgptah);
            UploadOcr(file);
        } else {
            // With recognition disabled, only the dialog is closed, and the inputs stay blank for
            // manual entry.
            dismissDialog();
        }
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            // The header back text, also reached through onBackPressed. Modes "2" and "3" do their
            // cleanup and then fall through to the finish below.
            case R.id.head_tv_left:
                if ("2".equals(optype)) {
                    RxFileTool.deleteFile(imgptah);
                } else if ("3".equals(optype)) {
                    EventBusUtil.sendEvent(new Event<>(-1));
                } else if ("5".equals(optype)) {
                    // In mode "5" this deletes the current batch image from the list and from
                    // disk, so imgindex then points at the following entry.
                    listUfbean.remove(imgindex);
                    RxFileTool.deleteFile(imgptah);
                    showToast("删除成功", 500L);
                    bm = null;
                    bmpRet = null;
                    // An index equal to the new size means the deleted entry was last. For
                    // example, deleting the entry at 2 in a list of 3 leaves size 2, and the page
                    // leaves.
                    if (listUfbean.size() == 0 || imgindex == listUfbean.size()) {
                        imgindex = 0;
                        if (getIntent().getBooleanExtra("frombill", false)) {
                            Bundle b = new Bundle();
                            b.putString("name", name);
                            b.putString("path", getIntent().getStringExtra("path"));
                            b.putLong("id", id);
                            startActivity(PhotoSelectorActivity.class, b);
                            AppManager.getAppManager().finishActivity();
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        } else {
                            AppManager.getAppManager().finishActivity();
                        }
                        return;
                    } else {
                        imgptah = listUfbean.get(imgindex).getPath();
                        // A following entry of type "1" is handed to OcrActivity with the earlier
                        // entries trimmed, as after a save.
                        if (listUfbean.get(imgindex).getImgtype().equals("1")) {
                            for (int i = imgindex - 1; i >= 0; i--) {
                                listUfbean.remove(i);
                            }
                            Bundle b = new Bundle();
                            b.putString("optype", "5");
                            b.putString("imgpath", imgptah);
                            b.putString("name", name);
                            b.putBoolean("fromcamera", false);
                            b.putSerializable("listUfbean", listUfbean);
                            b.putLong("id", id);
                            b.putBoolean("frombill", getIntent().getBooleanExtra("frombill", false));
                            b.putString("path", getIntent().getStringExtra("path"));
                            startActivity(OcrActivity.class, b);
                            overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
                            AppManager.getAppManager().finishActivity(this);
                            return;
                        } else {
                            OCRDiscern();
                        }
                    }
                    return;
                }
                AppManager.getAppManager().finishActivity(this);
                break;
            case R.id.head_tv_right:
                SaveOcr(et_cc,et_start, et_end,et_year,  et_month,et_day,
                        et_zwnum, et_money,et_name, et_xibie);
                break;
            case R.id.activity_trainocr_xz:
                // Rotation runs in the background because it rebuilds the whole bitmap.
                TaskScheduler.execute(xzTask);
                break;
            case R.id.activity_trainocr_tvocr:
                // Reruns local recognition on the current image with the local loading text,
                // whatever openocr is set to.
                showDialog(getStr(R.string.str_ocr1loading));
                TaskScheduler.execute(mTask);
                break;
            case R.id.trainocr_et_start_clear:
                clearEt(et_start);
                break;
            case R.id.trainocr_et_end_clear:
                clearEt(et_end);
                break;
            case R.id.trainocr_et_name_clear:
                clearEt(et_name);
                break;
            case R.id.trainocr_et_num_clear:
                clearEt(et_zwnum);
                break;
            case R.id.trainocr_et_xibie_clear:
                clearEt(et_xibie);
                break;

        }
    }

    @Override
    protected void receiveEvent(Event event) {
        super.receiveEvent(event);
        // Event 29 removes the current batch entry like the delete button, but without the type
        // "1" handoff or the return to the photo selector.
        if (event.getCode() == 29) {
            listUfbean.remove(imgindex);
            RxFileTool.deleteFile(imgptah);
            bm = null;
            bmpRet = null;
            if (listUfbean.size() == 0 || imgindex == listUfbean.size()) {
                imgindex = 0;
                AppManager.getAppManager().finishActivity();
            } else {
                imgptah = listUfbean.get(imgindex).getPath();
                OCRDiscern();
            }
        }
    }

    /**
     * Checks the inputs in a fixed order and stops at the first failure with that field's message.
     * The save task starts only when every check passes.
     */
    private void SaveOcr(EditText et_cc, EditText et_start, EditText et_end, EditText et_year, EditText et_month,
                         EditText et_day, EditText et_zwnum, EditText et_money, EditText et_name, EditText et_xibie) {
        if (TextUtils.isEmpty(et_cc.getText().toString())) {
            showToast(getStr(R.string.srt_trainocrtv1empty));
            return;
        }
        if (TextUtils.isEmpty(et_start.getText().toString())) {
            showToast(getStr(R.string.srt_trainocrtv2empty));
            return;
        }
        if (TextUtils.isEmpty(et_end.getText().toString())) {
            showToast(getStr(R.string.srt_trainocrtv3empty));
            return;
        }
        if (TextUtils.isEmpty(et_year.getText().toString())) {
            showToast(getStr(R.string.srt_trainocrtv4empty));
            return;
        }
        if (TextUtils.isEmpty(et_zwnum.getText().toString())) {
            showToast(getStr(R.string.srt_trainocrtv5empty));
            return;
        }
        if (TextUtils.isEmpty(et_money.getText().toString())) {
            showToast(getStr(R.string.srt_trainocrtv6empty));
            return;
        }
        // The money text must also pass the numeric check, not just be non-empty.
        if (!MoneyisStrTools.isNumber(et_money.getText().toString())) {
            showToast(getStr(R.string.srt_ocrtv7err));
            return;
        }
        if (TextUtils.isEmpty(et_name.getText().toString())) {
            showToast(getStr(R.string.srt_trainocrtv7empty));
            return;
        }
        if (TextUtils.isEmpty(et_xibie.getText().toString())) {
            showToast(getStr(R.string.srt_trainocrtv8empty));
            return;
        }
        // Only the digits of the year field are validated as a date, matching how saveTask parses
        // it.
        if (!ShowTxt.isValidDate(getEtStr(et_year)
                .replaceAll("[^0-9]", ""))) {
            showToast(getStr(R.string.srt_ocrtv3erroe));
            return;
        }
        showDialog(getStr(R.string.str_saveloading));
        TaskScheduler.execute(saveTask);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the header back handler, so in mode "5" pressing back deletes the
        // current image.
        headTvBack.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Each input zooms the image by double-tapping a screen point set by fractions of the
        // width and height, then scrolls the form to the row height times et_num.
        float ScreenWidth = DensityUtils.getScreenW(this);
        float ScreenHeight = DensityUtils.getScreenH(this);
        // The row height is read on every focus change; for example, a height of 120 with et_num 4
        // scrolls to 480.
        RyHeight = ocr_ry2.getHeight();
        switch (view.getId()) {
            case R.id.trainocr_et_cc:
                et_num = 1;
                ImgView.reset();
                ImgView.doubleTap(ScreenWidth / 2, ScreenHeight / 51);
                scrollView.scrollTo(0, RyHeight * et_num);
                break;
            case R.id.trainocr_et_start:
                et_num = 2;
                ImgView.reset();
                ImgView.doubleTap(ScreenWidth / 3, ScreenHeight / 51);
                scrollView.scrollTo(0, RyHeight * et_num);
                break;
            case R.id.trainocr_et_end:
                et_num = 3;
                ImgView.reset();
                ImgView.doubleTap(ScreenWidth / 1, ScreenHeight / 51);
                scrollView.scrollTo(0, RyHeight * et_num);
                break;
            // The year, month and day inputs share the same zoom point and scroll slot.
            case R.id.trainocr_et_years:
                et_num = 4;
                ImgView.reset();
                ImgView.doubleTap(ScreenWidth / 3, ScreenHeight / 30);
                scrollView.scrollTo(0, RyHeight * et_num);
                break;
            case R.id.trainocr_et_months:
                et_num = 4;
                ImgView.reset();
                ImgView.doubleTap(ScreenWidth / 3, ScreenHeight / 30);
                scrollView.scrollTo(0, RyHeight * et_num);
                break;
            case R.id.trainocr_et_days:
                et_num = 4;
                ImgView.reset();
                ImgView.doubleTap(ScreenWidth / 3, ScreenHeight / 30);
                scrollView.scrollTo(0, RyHeight * et_num);
                break;
            case R.id.trainocr_et_num:
                et_num = 5;
                ImgView.reset();
                ImgView.doubleTap(ScreenWidth / 1, ScreenHeight / 30);
                scrollView.scrollTo(0, RyHeight * et_num);
                break;
            case R.id.trainocr_et_money:
                et_num = 7;
                ImgView.reset();
                ImgView.doubleTap(ScreenWidth / 3, ScreenHeight / 15);
                scrollView.scrollTo(0, RyHeight * et_num);
                break;
            case R.id.trainocr_et_xibie:
                et_num = 6;
                ImgView.reset();
                ImgView.doubleTap(ScreenWidth / 1, ScreenHeight / 15);
                scrollView.scrollTo(0, RyHeight * et_num);
                break;
            case R.id.trainocr_et_name:
                et_num = 8;
                ImgView.reset();
                ImgView.doubleTap((float) (ScreenWidth / 2.5), ScreenHeight / 8);
                scrollView.scrollTo(0, RyHeight * et_num);
                break;

        }
    }

    @Override
    public void onKeyboardChange(boolean isShow, int keyboardHeight) {
        // When the keyboard hides, focus, scroll and zoom are reset so the full image shows again.
        if (!isShow) clear();
    }

    private void clear() {
        scrollView.scrollTo(0, 0);
        et_name.clearFocus();
        et_cc.clearFocus();
        et_start.clearFocus();
        et_end.clearFocus();
        et_zwnum.clearFocus();
        et_year.clearFocus();
        et_day.clearFocus();
        et_month.clearFocus();
        et_money.clearFocus();
        this.ImgView.reset();
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    private void setImgHeight(View v, boolean isopen) {
        if (isopen) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            p.setMargins(0, -(DensityUtils.getScreenH(this) / 9), 0,
                    -(DensityUtils.getScreenH(this) / 6));
            v.setLayoutParams(p);
        } else {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            p.setMargins(0, 0, 0, -(DensityUtils.getScreenH(this) / 6));
            v.setLayoutParams(p);
        }
    }

    /**
     * Sends the image to the server's allService endpoint and fills the inputs from the
     * "ocrresult2" object in the reply.
     */
    private void UploadOcr(File file) {
        if (bm != null) {
            GlideApp.with(this).load(bm).skipMemoryCache(true).into(ImgView);
        }
        long time = System.currentTimeMillis();
        // The timestamp uses yyyyMMddHHmmss and is sent both as the "time" header and inside the
        // signed ticket, so the two must match.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String curTime = format.format(new Date(time));
        String appid = "YOUR_CLIENT_CODE";
        String key = "2";
        // ticket = MD5(client code + timestamp + key + secret)
        String ticket = appid + curTime;
        String sec = "YOUR_TICKET_SECRET";
        ticket = ticket + key + sec;
        // The ticket header is the MD5 string of the concatenation, and the server can rebuild it
        // from the clientcode and time headers.
        String mh = RxEncryptTool.encryptMD5ToString(ticket);
        // The file goes as a multipart field named "file" with a fixed upload name and a JPEG
        // media type.
        OkGo.<String>post(url + "/appserver/allService")
                .tag(this).headers("optype", "a").headers("time", curTime)
                .headers("clientcode", appid).headers("ticket", mh)
                .headers("ocrtype", "2")
                .headers("ocrlevel", "1")
                .params("file", file, "test.jpg", MediaType.parse("image/jpeg; charset=utf-8"))
                .execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        dismissDialog();
                        showToast(getStr(R.string.srt_errorserver) + getStr(R.string.str_ocrerror));
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        dismissDialog();
                        JSONObject j;
                        try {
                            j = new JSONObject(response.body().toString());
                            // A "result" of "1" means success; otherwise the server's "errmsg" is
                            // shown, or a default when it is missing.
                            if ("1".equals(j.optString("result"))) {
                                JSONObject ocrresult2 = j.optJSONObject("ocrresult2");
                                if (ocrresult2 == null || "".equals(ocrresult2.toString()
                                )) {
                                    showToast(getStr(R.string.str_errnull));
                                    return;
                                }
                                // The reported angle defaults to "0". Only 90, 180 and 270 rotate
                                // the bitmap, which replaces bm and is set on the view directly,
                                // bypassing Glide.
                                String rotateangle = ocrresult2.optString("rotateangle", "0");
                                ShowTxt.ShowUpTrainOcr(ocrresult2, et_cc, et_start, et_end, et_year,
                                        et_month, et_day, et_zwnum, et_money, et_name, et_xibie);
                                if ("90".equals(rotateangle)) {
                                    bm = RxImageTool.rotate(bm, 90, bm.getWidth(), bm.getHeight());
                                    ImgView.setImageBitmap(bm);
                                } else if ("180".equals(rotateangle)) {
                                    bm = RxImageTool.rotate(bm, 180, bm.getWidth(), bm.getHeight());
                                    ImgView.setImageBitmap(bm);
                                } else if ("270".equals(rotateangle)) {
                                    bm = RxImageTool.rotate(bm, 270, bm.getWidth(), bm.getHeight());
                                    ImgView.setImageBitmap(bm);
                                }

                            } else {
                                showToast(j.optString("errmsg", getStr(R.string.str_errnull)));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast(getStr(R.string.str_Exception));
                        }
                    }
                });
    }
}
