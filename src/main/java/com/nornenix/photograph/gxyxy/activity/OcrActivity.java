/*
 * Shows one invoice photo next to an editable form, fills the form in one of three ways, and then
 * saves it: on-device recognition, server-side recognition, or a stored URL-encoded JSON record.
 * It can also verify the invoice against a remote SOAP service. The intent's optype chooses the
 * flow: doBusiness loads or recognises the image, widgetClick and receiveEvent respond to taps and
 * bus events, and SaveOcr validates the fields before it either calls Check or runs saveTask.
 * Check builds its request on a worker thread and posts outcomes to mHandler, whose main-thread
 * cases open CheckDialogActivity, show errors, or fill the form and save. Much state lives in
 * shared fields: imgptah, bm, bmcrop and checkstatu track the current image, imgindex and
 * listUfbean drive the batch flow, and the static pjlx from ShowTxt selects invoice-type rules in
 * several methods.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import com.nornenix.photograph.gxyxy.fragment.TipsDialogFragment;
import com.nornenix.photograph.gxyxy.greendao.UpLoadFileBeanDao;
import com.nornenix.photograph.gxyxy.module.BillBean;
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
import com.nornenix.photograph.gxyxy.util.ocrutil.Coordinates;
import com.nornenix.photograph.gxyxy.util.ocrutil.MoneyisStrTools;
import com.nornenix.photograph.gxyxy.util.ocrutil.ShowTxt;
import com.nornenix.photograph.gxyxy.util.ocrutil.Xmlutil;
import com.nornenix.photograph.gxyxy.view.PinchImageView;
import com.nornenix.photograph.gxyxy.view.keyboardChangeListener;
import com.briretor.ocr.Utils;
import com.silencedut.taskscheduler.Task;
import com.silencedut.taskscheduler.TaskScheduler;
import com.socks.library.KLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;

import org.greenrobot.greendao.query.Query;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import static com.nornenix.photograph.gxyxy.util.ocrutil.ShowTxt.pjlx;

public class OcrActivity extends BaseActivity implements View.OnFocusChangeListener, keyboardChangeListener.KeyBoardListener {

    /**
     * Zoomable view of the current invoice image. onFocusChange and clear call reset and doubleTap
     * on it to zoom into the region that matches the focused field.
     */
    private PinchImageView ImgView;
    /**
     * et_Year holds the whole invoice date. Most calls pass it in the year, month and day slots,
     * SaveOcr reads only its digits, and Check requires it to be exactly eight characters.
     */
    private EditText et_Invoicecode, et_Checkcode, et_Invoicenumber, et_Day, et_Goodname, et_Inaccount, et_Inname, et_Months,
            et_Year, et_Outname, et_Outaccount, et_Jamount, et_Taxamount, et_Totalamount, ocrline_et_view, et_sigillum;
    private ImageView image4;
    private keyboardChangeListener keyboardChangeListener;
    private RelativeLayout top_ry, visRy1, visRy2, ocr_ry_zhh, visRy;
    private ImageButton ibCheck, ib_xz, inname_clear, outname_clear;
    private TextView tvOcr, tvType, tvischeck, ocr_tv_zhh;
    private LinearLayout visLy, Rootly;
    private View visView;
    private RelativeLayout ocr_ry, ocr_ry2;
    /**
     * Bill or customer key from the intent extra "id" (0 when missing). It selects the BillBean in
     * doBusiness and becomes the CustomerId of every image record read or written here.
     */
    private long id;
    long time1, time2;
    /**
     * et_num is a row multiplier for scrolling the form: scroll offset = RyHeight * et_num, set
     * per focused field. imgindex is the position in listUfbean during a batch. ImgsSize is
     * recounted from the database only in the batch branch of doBusiness; otherwise it keeps 100
     * and is used as the Index of new records.
     */
    private int iWidth = 0, iHeight = 0, RyHeight = 0, et_num = 0, imgindex = 0, ImgsSize = 100;
    /**
     * optype picks the screen's flow ("0", "2", "3", "4", "5" and others). openocr picks the
     * recogniser: "1" native, "2" server upload, anything else none. checkurl is the base of the
     * verification service. UUID is regenerated for every verification request.
     */
    private String imgptah = "", md5 = "", name = "", openocr = "1", optype = "0", checkurl = "", UUID = "", h5Goodsname = "";
    /**
     * checkstatu becomes "1" once the invoice is verified and is cleared between batch images.
     * checktype selects the verification mode. When ocrshowtype is "2", extra rows are hidden and
     * the amount checks in SaveOcr are skipped. invoicetype holds the code "01", "04" or "10".
     */
    private String checkstatu = "0", checktype = "0", ocrshowtype = "1", url = "", strdate = "", invoicetype = "", invoiceid = "";
    /**
     * bindbarcode comes from the bill and keys the "exappparam" preference read by
     * checkBuyerTaxNumber. subkey is the value of the first loginform entry. isSaveInvoice equal
     * to "1" lets one specific verification error still lead to a save.
     */
    private String bindbarcode = "", subkey = "", isSaveInvoice = "", decodeInvoice;
    /**
     * Raw text returned by the native recogniser. onPostExecute treats it as a success only when
     * it is longer than 20 characters.
     */
    private String strOCRResult = "";
    /**
     * bm is the full decoded bitmap of the current image, and bmcrop is the version produced by
     * ShowTxt.ShowImage after native recognition. Both are set to null after a save or a batch
     * deletion so the next image starts fresh.
     */
    private Bitmap bm, bmcrop;
    private UpLoadFileBean imageBean;
    private Query<UpLoadFileBean> qy;
    private List<UpLoadFileBean> imageBeanList = new ArrayList<>();
    private int rotatenum = 0, position;
    /**
     * ARGB buffer handed to the native recogniser, holding width times height ints. For example, a
     * 3000×2000 photo needs 6,000,000 ints, about 24 MB.
     */
    private int[] pixels;
    /**
     * Goods list sent inside the saved JSON. saveTask rebuilds it every time with a single entry
     * taken from the goods-name field.
     */
    private JSONArray array = new JSONArray();
    /**
     * Both tasks are created at the end of doBusiness. SaveOcr, widgetClick and mHandler execute
     * them, so they must not run before doBusiness has finished.
     */
    private Task<String> saveTask, xzTask;
    private ScrollView scrollView;
    /**
     * Single shared dialog instance. widgetClick checks isAdded before showing it, so repeated
     * taps never add it twice.
     */
    TipsDialogFragment tipsDialogFragment = new TipsDialogFragment();
    /**
     * Queue of images for batch mode (optype "5"), passed in through the intent. The current item
     * sits at imgindex. When the queue is handed to OcrTrainActivity, the items before imgindex
     * are removed first.
     */
    private ArrayList<UpLoadFileBean> listUfbean = new ArrayList<>();


    @Override
    public void bindLayout() {
        // The content root is passed to AndroidBug5497Workaround right after inflation, so the
        // helper acts on this layout's views.
        setContentView(R.layout.activity_ocr2);
        AndroidBug5497Workaround.assistActivity(findViewById(android.R.id.content));
    }


    /**
     * Runs after initView has read the intent and preferences, and chooses the load path from
     * optype. Existing records (optype "0", or "3" from the intent) are shown from stored JSON.
     * Others go through OCRDiscern. Afterwards the two background tasks are built and the type
     * label is set from pjlx.
     */
    @Override
    public void doBusiness(Context mContext) {
        BillBean billBean;

        // The bill's bindbarcode is kept only so checkBuyerTaxNumber can find the expected buyer
        // tax number for this bill.
        billBean = DbUtil.getBillHelper().query(id);
        if(billBean!=null){
            bindbarcode=billBean.bindbarcode;
        }

        // Every load path requires a file at the intent's image path. Without one the form stays
        // empty and only a toast is shown.
        if(RxFileTool.isFileExists(imgptah)){
            if ("0".equals(optype) || "4".equals(optype)) {
                DbUtil.clearImageFile();
                // Records are sorted ascending by Index, so the intent's position picks the record
                // at that rank among this customer's images.
                qy = DbUtil.getImageFileHelper().queryBuilder().where(UpLoadFileBeanDao.Properties.CustomerId.eq(id)).orderAsc(UpLoadFileBeanDao.Properties.Index).build();
                imageBeanList = qy.list();
                imageBean = imageBeanList.get(position);
                // optype "4" always re-runs recognition even when the record already holds data.
                // Only optype "0" shows the stored result.
                if (imageBean.getImageInfo() != null&&!"4".equals(optype)) {
                    try {
                        decodeInvoice = URLDecoder.decode(imageBean.getImageInfo(), "UTF-8");
                        KLog.i( decodeInvoice);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JsonUtil.Showjson(decodeInvoice,et_Invoicecode, et_Invoicenumber, et_Year, et_Months, et_Day, et_Checkcode, et_Jamount, et_Taxamount, et_Totalamount, et_Inname, et_Inaccount, et_Outname, et_Outaccount, et_Goodname,et_sigillum);

                    // Read right after Showjson, because the status comes from the static
                    // JsonUtil.checkstatus that the parse leaves behind. The mark is also shown
                    // when saveTask previously stored a true flag under this image path.
                    checkstatu=JsonUtil.checkstatus;
                    KLog.i("checkstatu     "+checkstatu);
                    if("1".equals(checkstatu)||SpUtil.getBoolean(this,imgptah,false)){
                        tvischeck.setVisibility(View.VISIBLE);
                    }else {
                        tvischeck.setVisibility(View.GONE);
                    }
                    // bm is decoded here even though Glide draws the image, so that saveTask and
                    // xzTask have a bitmap to work on. The time-based ObjectKey changes Glide's
                    // cache key on every load, so a file rewritten under the same path is never
                    // served from cache.
                    bm = BitmapUtils.Getbm(imgptah);
                    if (bm != null) {
                        GlideApp.with(this)
                                .load(imgptah)
                                .signature(new ObjectKey("" + System.currentTimeMillis()))
                                .into(ImgView);
                        KLog.i(imgptah);
                    }

                } else {
                    OCRDiscern();
                }
            } else if (optype.equals("3")) {
                // In optype "3" the record arrives serialized in the intent. The image comes from
                // the record's own path, and a new record is saved later instead of this one being
                // updated.
                imageBean = (UpLoadFileBean) getIntent().getSerializableExtra("imageBean");
                if (imageBean.getImageInfo() != null) {
                    try {
                        decodeInvoice = URLDecoder.decode(imageBean.getImageInfo(), "UTF-8");
                        KLog.i(decodeInvoice);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    JsonUtil.Showjson(decodeInvoice, et_Invoicecode, et_Invoicenumber, et_Year, et_Months, et_Day, et_Checkcode, et_Jamount, et_Taxamount, et_Totalamount, et_Inname, et_Inaccount, et_Outname, et_Outaccount, et_Goodname,et_sigillum);
                }

                GlideApp.with(this)
                        .load(imageBean.getPath())
                        .signature(new ObjectKey("" + System.currentTimeMillis()))
                        .into(ImgView);

            } else if ("5".equals(optype)) {
                DbUtil.clearImageFile();
                // In batch mode the back control shows the delete string, because widgetClick
                // treats back as "delete this image and move on" for optype "5".
                headTvBack.setCompoundDrawables(null, null, null, null);
                headTvBack.setText(getResources().getString(R.string.delStr));
                qy = DbUtil.getImageFileHelper().queryBuilder().where(UpLoadFileBeanDao.Properties.CustomerId.eq(id)).build();
                List<UpLoadFileBean> ImgsList = qy.list();
                // Existing images are counted before any batch item is saved, so batch records get
                // Index ImgsSize + imgindex and follow the stored ones.
                ImgsSize = ImgsList.size();
                listUfbean = (ArrayList<UpLoadFileBean>) getIntent().getSerializableExtra("listUfbean");
                // The batch always starts at item 0 of the list. The intent's imgpath is only used
                // for the existence check above.
                imgptah = listUfbean.get(0).getPath();
                GlideApp.with(this)
                        .load(imgptah)
                        .signature(new ObjectKey("" + System.currentTimeMillis()))
                        .into(ImgView);
                OCRDiscern();
            } else {
                OCRDiscern();
            }
        }else {
            showToast(getStr(R.string.str_inputimgtips));
            // Missing file: the path is still passed to RxImageTool.updateFileFromDatabase, and
            // the activity stays open with an empty form.
            RxImageTool.updateFileFromDatabase(this,new File(imgptah));
        }

        // Runs on a TaskScheduler worker. doInBackground returns null on success or an error
        // message. onSuccess then either shows that message and stays, or advances the batch or
        // leaves the screen.
        saveTask = new Task<String>() {
            @Override
            public String doInBackground() throws InterruptedException {
                try {

                    array = new JSONArray();//每次保存按当前表单重建货物列表
                    if (array.length() == 0) {
                        JSONObject item = new JSONObject();
                        // Double quotes are stripped from the goods name. The stripped value, kept
                        // in h5Goodsname, is also what the toOcrJson branch below sends.
                        h5Goodsname = getEtStr(et_Goodname).replaceAll("\"", "");
                        item.put("goodsname", h5Goodsname);
                        item.put("goodsamount", "");
                        item.put("goodstaxamount", "");
                        array.put(0, item);
                    }
                    strdate = getEtStr(et_Year).replaceAll("[^0-9]", "");//与保存前的校验一样只取数字
                    // The digit string must have at least eight characters or substring throws,
                    // and the catch returns the save error. For example, "2019-03-05" gives
                    // "20190305", then ocrdate "2019年03月05日" and checkdate "2019-03-05".
                    String ocrdate = strdate.substring(0, 4) + "年" + strdate.substring(4, 6) + "月" + strdate.substring(6, 8) + "日";
                    String checkdate = strdate.substring(0, 4) + "-" + strdate.substring(4, 6) + "-" + strdate.substring(6, 8);
                    // The saved JSON combines the form with invoicetype, the verification status,
                    // the static pjlx and the loginform subkey. The other-optype branch below
                    // replaces it with toOcrJson.
                    String ocrjson = JsonUtil.UpOcrJson(getEtStr(et_sigillum),invoicetype, getEtStr(et_Invoicecode), getEtStr(et_Invoicenumber), ocrdate, getEtStr(et_Checkcode), getEtStr(et_Inname), getEtStr(et_Inaccount), getEtStr(et_Jamount), getEtStr(et_Taxamount), getEtStr(et_Totalamount), getEtStr(et_Outname), getEtStr(et_Outaccount), array.toString(),checkstatu,pjlx,subkey);


                    // Save the cropped image if enabled, otherwise recompress the original, then rename it after its MD5
                    if (bmcrop != null&&SpUtil.getBoolean(OcrActivity.this, "isSaveCompleteImg", false)) {
                        // The crop overwrites the file at imgptah. The MD5 is computed after
                        // writing, so the new name matches the saved bytes. For example,
                        // ".../a.jpg" becomes ".../<md5>.jpg". If the rename fails, imgptah keeps
                        // the old path and the records below store that one.
                        boolean saveImage = BitmapUtils.Savebm(bmcrop, imgptah);
                        if (saveImage) {
                            String fileMd5 = RxEncryptTool.encryptMD5File2String(imgptah);
                            md5 = name + fileMd5;
                            String path = imgptah.substring(0, imgptah.lastIndexOf("/")) + "/" + fileMd5 + ".jpg";
                            boolean reNameSuccess = RxFileTool.renameFile(imgptah, path);
                            if (reNameSuccess) {
                                imgptah = path;
                            }
                        }
                        // Event 24 carries the final path and is sent whenever this branch runs,
                        // even if writing the crop failed.
                        EventBusUtil.sendEvent(new Event(24, imgptah));
                    } else if (!optype.equals("0")) {
                        // Without a crop (or with the preference off) the full bitmap is written
                        // back with the argument 60 and renamed the same way. optype "0" skips
                        // this step and leaves the file untouched.
                        BitmapUtils.Savebm(bm, imgptah,60);
                        String fileMd5 = RxEncryptTool.encryptMD5File2String(imgptah);
                        md5 = name + fileMd5;
                        String path = imgptah.substring(0, imgptah.lastIndexOf("/")) + "/" + fileMd5 + ".jpg";
                        boolean reNameSuccess = RxFileTool.renameFile(imgptah, path);
                        if (reNameSuccess) {
                            imgptah = path;
                        }
                    }
                    // optype "0" updates the existing record but keeps its stored md5 and path.
                    // optype "4" takes the new ones computed above.
                    if ("0".equals(optype) || "4".equals(optype)) {
                        if (!optype.equals("0")) {
                            imageBean.setMd5(md5);
                            imageBean.setPath(imgptah);
                        }
                        imageBean.setCustomerId(id);
                        imageBean.setImgtype("1");
                        imageBean.setImageInfo(ocrjson);
                        if(checkstatu.equals("1")) {
                            // The flag is keyed by the final, possibly renamed path. doBusiness,
                            // widgetClick and setImgHeight read that key later to show the
                            // verified mark.
                            SpUtil.putBoolean(OcrActivity.this, imgptah,true);
                        }
                        if ("4".equals(optype)) {
                            // Event 26 carries the record's position, sent only when an existing
                            // record was re-recognised.
                            EventBusUtil.sendEvent(new Event(26, position));
                        }
                        DbUtil.getImageFileHelper().update(imageBean);
                    } else if ("3".equals(optype)) {

                        UpLoadFileBean model=new UpLoadFileBean();
                        model.setCustomerId(id);
                        model.setMd5(md5);
                        model.setName(name);
                        model.setImageInfo(ocrjson);
                        model.setImgtype("1");
                        model.setPath(imgptah);
                        // The Index is ImgsSize, which this optype never recounts, so it is the
                        // initial 100 here.
                        model.setIndex(ImgsSize);
                        if(checkstatu.equals("1")) {
                            SpUtil.putBoolean(OcrActivity.this, imgptah,true);
                        }
                        DbUtil.getImageFileHelper().save(model);
                        // Event 23 follows the insert of the new single record.
                        EventBusUtil.sendEvent(new Event(23));


                    } else if ("5".equals(optype)) {

                        UpLoadFileBean model=new UpLoadFileBean();
                        model.setCustomerId(OcrActivity.this.id);
                        model.setMd5(md5);
                        model.setName(name);
                        model.setImageInfo(ocrjson);
                        model.setImgtype("1");
                        model.setPath(imgptah);
                        // For example, with 3 stored images and a batch of 3, the items get Index
                        // 3, 4 and 5 as imgindex goes 0, 1, 2.
                        model.setIndex(ImgsSize+imgindex);
                        if(checkstatu.equals("1")) {
                            SpUtil.putBoolean(OcrActivity.this, imgptah,true);
                        }
                        DbUtil.getImageFileHelper().save(model);



                    } else {
                        // Any other optype writes nothing to the database. It sends a JSON with
                        // the dashed date and without the tax amount, then closes this screen and
                        // NewCameraActivity.
                        ocrjson = JsonUtil.toOcrJson("0", optype, "", getEtStr(et_Invoicecode), getEtStr(et_Invoicenumber), checkdate, getEtStr(et_Checkcode), getEtStr(et_Jamount), getEtStr(et_Totalamount), getEtStr(et_Inname), getEtStr(et_Inaccount), getEtStr(et_Outname), getEtStr(et_Outaccount), h5Goodsname);
                        if ("2".equals(optype)) {
                            // optype "2" deletes the image file before sending event 19. Other
                            // optypes keep the file and send event 18.
                            RxFileTool.deleteFile(imgptah);
                            EventBusUtil.sendEvent(new Event(19, ocrjson));
                        } else {
                            EventBusUtil.sendEvent(new Event(18, ocrjson));
                        }
                        AppManager.getAppManager().finishActivity(OcrActivity.this);
                        AppManager.getAppManager().finishActivity(NewCameraActivity.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    dismissDialog();
                    return getStr(R.string.str_errorsave);
                }
                return null;
            }

            @Override
            public void onSuccess(String result) {
                dismissDialog();
                // From here on the save succeeded, so the per-image state below is cleared before
                // the next image or the exit.
                if (result != null) {//保存失败：提示，留在本页
                    showToast(result);
                    return;
                }
                bmcrop = null;
                bm = null;
                checkstatu="";
                tvischeck.setVisibility(View.GONE);
                if ("5".equals(optype)) {

                    // For example, with 3 queued images, saving index 2 makes imgindex 3. That is
                    // not less than 3, so event 27 is sent and the success path below finishes the
                    // screen.
                    imgindex++;

                    if (imgindex < listUfbean.size()) {
                        // The date field is passed in all three date slots, as everywhere else in
                        // this screen.
                        ShowTxt.Showtvnull(et_Invoicecode,et_Invoicenumber, et_Year, et_Year, et_Year, et_Checkcode, et_Jamount, et_Taxamount, et_Totalamount, et_Inname, et_Inaccount, et_Outname, et_Outaccount, et_Goodname);
                        imgptah = listUfbean.get(imgindex).getPath();
                        if (listUfbean.get(imgindex).getImgtype().equals("2")) {
                            // Items are removed from imgindex-1 down to 0 so that each removal
                            // leaves the lower indices unchanged. With imgindex 2, item 1 then
                            // item 0 go, and the next image becomes item 0 of the list handed to
                            // OcrTrainActivity.
                            for (int i = imgindex - 1; i >= 0; i--) {
                                listUfbean.remove(i);
                            }
                            Bundle bundle = new Bundle();
                            bundle.putString("optype", "5");
                            bundle.putString("imgpath", imgptah);
                            bundle.putString("name", name);
                            bundle.putBoolean("fromcamera", false);
                            bundle.putSerializable("listUfbean", listUfbean);
                            bundle.putLong("id", id);
                            bundle.putBoolean("frombill", getIntent().getBooleanExtra("frombill", false));
                            bundle.putString("path", getIntent().getStringExtra("path"));
                            startActivity(OcrTrainActivity.class, bundle);
                            overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
                            AppManager.getAppManager().finishActivity(OcrActivity.this);
                        } else {
                            // The next non-type-"2" image is recognised on this same screen. The
                            // return below skips the success toast and the delayed exit.
                            showDialog("2".equals(openocr) ? getStr(R.string.str_ocr2loading) : getStr(R.string.str_ocr1loading));
                            GlideApp.with(OcrActivity.this)
                                    .load(imgptah)
                                    .signature(new ObjectKey("" + System.currentTimeMillis()))
                                    .into(ImgView);
                            OCRDiscern();
                        }
                        return;
                    }else {
                        EventBusUtil.sendEvent(new Event(27));
                    }
                }
                showToast(getStr(R.string.str_successsave), 500);

                // Runs 600 ms later, after the 500 ms success toast. It either opens
                // PhotoSelectorActivity for bill flows or simply closes this screen.
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        if (getIntent().getBooleanExtra("frombill", false)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("name", name);
                            bundle.putString("path", getIntent().getStringExtra("path"));
                            bundle.putLong("id", id);
                            startActivity(PhotoSelectorActivity.class, bundle);

                            AppManager.getAppManager().finishActivity();
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        } else {
                            AppManager.getAppManager().finishActivity(OcrActivity.this);
                        }
                    }
                }, 600);
            }
        };

        // Rotates only bm by 90° per tap, on a worker thread, then redraws it. bmcrop is
        // untouched, so the rotation reaches the saved file only through the branch in saveTask
        // that recompresses bm.
        xzTask = new Task<String>() {
            @Override
            public String doInBackground() throws InterruptedException {
                bm = BitmapUtils.rotate(bm, 90);
                return null;
            }

            @Override
            public void onSuccess(String result) {
                if (bm != null) {
                    GlideApp.with(OcrActivity.this).load(bm).into(ImgView);
                }
            }
        };

        // pjlx "5", "1" and "2" map to the labels 专票 (special), 普票 (ordinary) and 电子普票 (electronic
        // ordinary) and the codes "01", "04" and "10". The code is set only while the label is
        // visible, which happens when checktype is not "1" or "2". Any other pjlx leaves both
        // unchanged.
        if (pjlx.equals("5")) {
            tvType.setText("专票");
            if(tvType.getVisibility()==View.VISIBLE) {
                invoicetype = "01";
            }
        } else if (pjlx.equals("1")) {
            tvType.setText("普票");
            if(tvType.getVisibility()==View.VISIBLE) {
                invoicetype = "04";
            }
        } else if (pjlx.equals("2")) {
            tvType.setText("电子普票");
            if(tvType.getVisibility()==View.VISIBLE) {
                invoicetype = "10";
            }
        }
    }

    @Override
    public void initView() {

        ocr_ry = (RelativeLayout) findById(R.id.orc_ry);
        ocr_ry2 = (RelativeLayout) findById(R.id.ocr_ry2);
        top_ry = (RelativeLayout) findById(R.id.activity_ocr_topry);
        visLy = (LinearLayout)findById(R.id.activityocr_visLy);
        visRy = (RelativeLayout) findById(R.id.actvityocr_vis_ry);
        visRy1 = (RelativeLayout)findById(R.id.actvityocr_vis_ry1);
        visRy2 = (RelativeLayout)findById(R.id.actvityocr_vis_ry2);
        visView = findById(R.id.actvityocr_vis_view);
        ib_xz = (ImageButton) findById(R.id.activity_ocr_xz);
        image4 = (ImageView) findById(R.id.image4);
        inname_clear = (ImageButton) findById(R.id.ocr_et_inname_clear);
        outname_clear = (ImageButton) findById(R.id.ocr_et_outname_clear);
        Rootly = (LinearLayout)findById(R.id.activity_ocr_Rootly);
        ImgView = (PinchImageView) findById(R.id.activity_ocr_iView);
        scrollView = (ScrollView) findById(R.id.activity_ocr_scrollview);
        et_Invoicecode = (EditText) findById(R.id.ocr_et_invoicecode);
        et_Checkcode = (EditText) findById(R.id.ocr_et_Checkcode);
        et_Invoicenumber = (EditText) findById(R.id.ocr_et_invoicenumber);
        et_Day = (EditText) findById(R.id.ocr_et_days);
        et_Goodname = (EditText) findById(R.id.ocr_et_goodsname);
        et_Inaccount = (EditText) findById(R.id.ocr_et_inaccount);
        et_Inname = (EditText) findById(R.id.ocr_et_inname);
        et_Months = (EditText) findById(R.id.ocr_et_months);
        et_Year = (EditText) findById(R.id.ocr_et_years);
        et_Outname = (EditText) findById(R.id.ocr_et_outname);
        et_Outaccount = (EditText) findById(R.id.ocr_et_outaccount);
        et_Jamount = (EditText) findById(R.id.ocr_et_jamount);
        et_Taxamount = (EditText) findById(R.id.ocr_et_taxamount);
        et_Totalamount = (EditText) findById(R.id.ocr_et_totalamount);
        ocrline_et_view = (EditText) findById(R.id.ocrline_et_view);
        et_sigillum = (EditText) findById(R.id.ocr_et_zhh);
        ocr_ry_zhh = (RelativeLayout) findById(R.id.ocr_ry_zhh);
        ocr_tv_zhh = (TextView) findById(R.id.ocr_tv_zhh);
        tvOcr = (TextView) findById(R.id.activity_ocr_tvocr);
        ibCheck = (ImageButton) findById(R.id.activity_ocr_tvcheck);
        tvischeck = (TextView) findById(R.id.activity_ocr_tvischeck);
        tvType = (TextView) findById(R.id.activity_ocr_tvtype);

        headBtnLeft.setVisibility(View.GONE);
        headBtnRight.setVisibility(View.GONE);
        headTvBack.setVisibility(View.VISIBLE);
        headTvRight.setVisibility(View.VISIBLE);
        headTvBack.setOnClickListener(this);
        headTvRight.setOnClickListener(this);
        headBtnRight.setOnClickListener(this);
        tvOcr.setOnClickListener(this);
        ibCheck.setOnClickListener(this);
        ib_xz.setOnClickListener(this);
        tvType.setOnClickListener(this);

        // Limits pinch zoom to 1.5×. onFocusChange resets the view before each programmatic zoom.
        ImgView.setMaxScale(1.5f);
        // These extras must be read here because doBusiness, which runs next, branches on optype
        // and loads from imgptah and position.
        id = getIntent().getLongExtra("id", 0);
        optype = getIntent().getStringExtra("optype");
        imgptah = getIntent().getStringExtra("imgpath");
        position = getIntent().getIntExtra("position", 0);
        md5 = getIntent().getStringExtra("md5");
        name = getIntent().getStringExtra("name");

        // Service URLs and display modes come from SharedPreferences. The defaults "0", "1" and
        // "1" apply when a key was never stored.
        url = SpUtil.getString(this, "url", "");
        checkurl = SpUtil.getString(this, "checkurl", "");
        checktype = SpUtil.getString(this, "checktype", "0");
        ocrshowtype = SpUtil.getString(this, "ocrshowtype", "1");
        openocr = SpUtil.getString(this, "openocr", "1");


        KLog.i(checktype);
        headTitle.setText(getStr(R.string.str_ocrjg));
        headBtnRight.setText(getStr(R.string.str_qrcode));
        headBtnRight.setVisibility(View.VISIBLE);

        // Places the QR-code header button 22 dp tall, right-aligned with a 60 dp right margin and
        // vertically centred, with no background.
        RelativeLayout.LayoutParams headbtnlayoutParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, DensityUtils.dip2px(this, 22));
        headbtnlayoutParams.setMargins(0, 0, DensityUtils.dip2px(this, 60), 0);
        headbtnlayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        headbtnlayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        headBtnRight.setLayoutParams(headbtnlayoutParams);
        headBtnRight.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        headBtnRight.setBackgroundResource(0);
        KLog.i(imgptah);

        // The activity receives keyboard show and hide callbacks through onKeyboardChange. The
        // fourteen form fields registered below send focus changes to onFocusChange.
        keyboardChangeListener = new keyboardChangeListener(this);
        keyboardChangeListener.setKeyBoardListener(this);
        et_Invoicecode.setOnFocusChangeListener(this);
        et_Checkcode.setOnFocusChangeListener(this);
        et_Invoicenumber.setOnFocusChangeListener(this);
        et_Day.setOnFocusChangeListener(this);
        et_Goodname.setOnFocusChangeListener(this);
        et_Inaccount.setOnFocusChangeListener(this);
        et_Inname.setOnFocusChangeListener(this);
        et_Months.setOnFocusChangeListener(this);
        et_Year.setOnFocusChangeListener(this);
        et_Outname.setOnFocusChangeListener(this);
        et_Outaccount.setOnFocusChangeListener(this);
        et_Jamount.setOnFocusChangeListener(this);
        et_Taxamount.setOnFocusChangeListener(this);
        et_Totalamount.setOnFocusChangeListener(this);

        inname_clear.setOnClickListener(this);
        outname_clear.setOnClickListener(this);

        // checktype "0" and unknown values show the type selector. "2" hides both controls, since
        // SaveOcr verifies automatically. "1" shows the manual verify button instead.
        if(checktype.equals("0")){
            tvType.setVisibility(View.VISIBLE);
            ibCheck.setVisibility(View.INVISIBLE);
        }else if(checktype.equals("2")){
            tvType.setVisibility(View.GONE);
            ibCheck.setVisibility(View.INVISIBLE);
        }else if(checktype.equals("1")){
            tvType.setVisibility(View.GONE);
            ibCheck.setVisibility(View.VISIBLE);
        }else {
            tvType.setVisibility(View.VISIBLE);
            ibCheck.setVisibility(View.INVISIBLE);
        }

        // ocrshowtype "2" hides the extra rows, and SaveOcr then skips the total and tax checks
        // for those fields.
        if ("2".equals(ocrshowtype)) {
            visLy.setVisibility(View.GONE);
            visRy1.setVisibility(View.GONE);
            visRy2.setVisibility(View.GONE);
            visView.setVisibility(View.GONE);
        } else {
            visLy.setVisibility(View.VISIBLE);
            visRy1.setVisibility(View.VISIBLE);
            visRy2.setVisibility(View.VISIBLE);
            visView.setVisibility(View.VISIBLE);
        }

        // loginform is a JSON array. Its first object's "name" labels and hints the extra field
        // (请输入 means "please enter"), and its "value" becomes subkey for the saved JSON. An empty
        // or missing preference hides the row.
        String loginform = SpUtil.getString(this, "loginform");

        isSaveInvoice=SpUtil.getString(this,"isSaveInvoice");

        KLog.i(loginform);
        if (loginform != null && !loginform.isEmpty()) {
            ocr_ry_zhh.setVisibility(View.VISIBLE);
            try {
                JSONArray array = new JSONArray(loginform);
                JSONObject jb = array.optJSONObject(0);
                ocr_tv_zhh.setText(jb.optString("name"));
                et_sigillum.setHint("请输入"+jb.optString("name"));
                subkey = jb.optString("value");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            ocr_ry_zhh.setVisibility(View.GONE);
        }


    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {

            case R.id.activity_ocr_tvocr:
                OCRDiscern();

                break;
            case R.id.activity_ocr_xz:
                // Rotation runs in the background through xzTask.
                rotatenum++;
                TaskScheduler.execute(xzTask);
                break;

            case R.id.head_btn_right:
                startActivity(CaptureActivity.class);
                break;

            case R.id.activity_ocr_tvcheck:

                // An image whose path already carries the verified flag shows the tips dialog
                // instead of verifying again.
                if (SpUtil.getBoolean(this, imgptah,false)) {
                    if(!tipsDialogFragment.isAdded()){
                        tipsDialogFragment.show(getFragmentManager(), ToolsConf.ischeckTag);
                    }
                } else {
                    Check();
                }
                break;


            case R.id.activity_ocr_tvtype:
                // Opens the type picker with the current label so the matching button is
                // highlighted.
                showDialog(this, R.layout.imgtypedialog,tvType.getText().toString());
                break;

            // Back behaves by optype. "2" deletes the temporary image, "3" sends event -1, and "5"
            // deletes the current batch item and moves on. All other optypes just close the
            // screen.
            case R.id.head_tv_left:
                if ("2".equals(optype)) {
                    RxFileTool.deleteFile(imgptah);
                } else if ("3".equals(optype)) {
                    EventBusUtil.sendEvent(new Event(-1));
                }else if("5".equals(optype)){
                    // After the removal, the next item slides into imgindex, so the index is not
                    // advanced. For example, deleting item 1 of 3 makes the old item 2 the new
                    // item 1.
                    if(listUfbean.size()>0&&imgindex<listUfbean.size()) {
                        listUfbean.remove(imgindex);
                        RxFileTool.deleteFile(imgptah);
                        showToast("删除成功",500);
                    }
                    bm=null;
                    bmcrop=null;
                    checkstatu="";
                    tvischeck.setVisibility(View.GONE);
                    // The batch ends when the list is empty or the deleted item was the last one,
                    // for example when imgindex is 2 in a list that just shrank to 2.
                    if(listUfbean.size() == 0||imgindex == listUfbean.size()) {
                        imgindex=0;
                        if (getIntent().getBooleanExtra("frombill", false)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("name", name);
                            bundle.putString("path", getIntent().getStringExtra("path"));
                            bundle.putLong("id", id);
                            startActivity(PhotoSelectorActivity.class, bundle);
                            AppManager.getAppManager().finishActivity();
                            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                        } else {
                            AppManager.getAppManager().finishActivity();
                        }
                        return;

                    }else {

                        imgptah=listUfbean.get(imgindex).getPath();

                        // A type "2" next item goes to OcrTrainActivity with the earlier items
                        // removed, as in saveTask's onSuccess. Otherwise it is recognised here.
                        if(listUfbean.get(imgindex).getImgtype().equals("2")){

                            for(int i=imgindex-1;i>=0;i--){
                                listUfbean.remove(i);
                            }
                            Bundle bundle = new Bundle();
                            bundle.putString("optype", "5");
                            bundle.putString("imgpath", imgptah);
                            bundle.putString("name", name);
                            bundle.putBoolean("fromcamera", false);
                            bundle.putSerializable("listUfbean", listUfbean);
                            bundle.putLong("id", id);
                            bundle.putBoolean("frombill", getIntent().getBooleanExtra("frombill", false));
                            bundle.putString("path", getIntent().getStringExtra("path"));
                            startActivity(OcrTrainActivity.class, bundle);
                            overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
                            AppManager.getAppManager().finishActivity(OcrActivity.this);
                        }else {
                            OCRDiscern();
                        }
                    }
                    return;
                }
                AppManager.getAppManager().finishActivity(OcrActivity.this);
                break;
            case R.id.head_tv_right:
                // Validation reads the real fields. The date field fills all three date slots.
                SaveOcr(et_Invoicecode, et_Invoicenumber, et_Year, et_Year, et_Year, et_Checkcode, et_Jamount, et_Taxamount, et_Totalamount, et_Inname, et_Inaccount, et_Outname, et_Outaccount, et_Goodname);
                break;
            case R.id.ocr_et_inname_clear:
                clearEt(et_Inname);
                break;
            case R.id.ocr_et_outname_clear:
                clearEt(et_Outname);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        // Hardware back goes through the same handler as the header back control, so batch
        // deletion and file cleanup also apply to it.
        headTvBack.performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void receiveEvent(Event event) {
        super.receiveEvent(event);
        switch (event.getCode()) {
            case 14:
                String ocrresult = event.getData().toString();
                // Event 14 carries a comma-separated QR result, or the OCR-error string when the
                // scan failed.
                if (ocrresult.equals(getStr(R.string.str_ocrerror))) {
                    showToast(getStr(R.string.srt_errorQrcode));
                    break;
                }

                String[] array = ocrresult.split(",");
                // Only results with more than five fields are used. Field 1 is the type code, and
                // it is also stored in ShowTxt.invoiceType.
                if(array.length>5) {
                    ShowTxt.invoiceType = array[1];
                    // Type "01" uses fields 2 to 5 as code, number, no-tax amount and date. Every
                    // value that differs from the form replaces it and is coloured red.
                    if (array[1].equals("01")) {

                        if (!getEtStr(et_Invoicecode).equals(array[2])) {
                            et_Invoicecode.setText(array[2]);
                            et_Invoicecode.setTextColor(Color.RED);

                        }
                        if (!getEtStr(et_Invoicenumber).equals(array[3])) {
                            et_Invoicenumber.setText(array[3]);
                            et_Invoicenumber.setTextColor(Color.RED);
                        }

                        if (!getEtStr(et_Jamount).equals(array[4])) {
                            et_Jamount.setText(array[4]);
                            et_Jamount.setTextColor(Color.RED);

                        }

                        if (!getEtStr(et_Year).equals(array[5])) {
                            et_Year.setText(array[5]);
                            et_Year.setTextColor(Color.RED);

                        }

                    } else {
                        if (array[1].equals("04") || array[1].equals("10")) {
                            if (!getEtStr(et_Invoicecode).equals(array[2])) {
                                et_Invoicecode.setText(array[2]);
                                et_Invoicecode.setTextColor(Color.RED);

                            }
                            if (!getEtStr(et_Invoicenumber).equals(array[3])) {
                                et_Invoicenumber.setText(array[3]);
                                et_Invoicenumber.setTextColor(Color.RED);
                            }

                            // Electronic type "10" with a field 7 longer than 30 characters shifts
                            // the layout: amount in field 5, date in 6, check code in 7. Otherwise
                            // the date is in 5, the amount in 4 and the check code in 6.
                            if (array[1].equals("10") && array[7].length() > 30) {
                                if (!getEtStr(et_Jamount).equals(array[5])) {
                                    et_Jamount.setText(array[5]);
                                    et_Jamount.setTextColor(Color.RED);

                                }
                                // Only the last six characters of the check code are kept. A
                                // 20-character code gives its characters 14 to 19.
                                if (!getEtStr(et_Checkcode).equals(array[7].substring(array[7].length() - 6, array[7].length()))) {
                                    et_Checkcode.setText(array[7].substring(array[7].length() - 6, array[7].length()));
                                    et_Checkcode.setTextColor(Color.RED);
                                }

                                if (!getEtStr(et_Year).equals(array[6])) {
                                    et_Year.setText(array[6]);
                                    et_Year.setTextColor(Color.RED);

                                }
                            } else {
                                if (!getEtStr(et_Year).equals(array[5])) {
                                    et_Year.setText(array[5]);
                                    et_Year.setTextColor(Color.RED);

                                }

                                if (!getEtStr(et_Jamount).equals(array[4])) {
                                    et_Jamount.setText(array[4]);
                                    et_Jamount.setTextColor(Color.RED);

                                }

                                if (!getEtStr(et_Checkcode).equals(array[6].substring(array[6].length() - 6, array[6].length()))) {
                                    et_Checkcode.setText(array[6].substring(array[6].length() - 6, array[6].length()));
                                    et_Checkcode.setTextColor(Color.RED);
                                }
                            }


                        }
                    }
                }
                break;
            case 10:
                String checkstring = event.getData().toString();
                // Event 10 carries a verification result. The form is refilled from it, the type
                // comes from Xmlutil.fplx, and the image counts as verified.
                JsonUtil.ShowCheckjson(checkstring, et_Invoicecode, et_Invoicenumber, et_Year, et_Year, et_Year, et_Checkcode, et_Jamount, et_Taxamount, et_Totalamount, et_Inname, et_Inaccount, et_Outname, et_Outaccount, et_Goodname);
                invoicetype = Xmlutil.fplx;
                checkstatu="1";
                showToast(getStr(R.string.str_checksuccess));
                tvischeck.setVisibility(View.VISIBLE);
                break;
            case 22:
                // Event 22 starts verification.
                Check();
                break;
            case 29:
                // Event 29 deletes the current batch item like the back control in batch mode. On
                // finishing it has no bill branch, and it does not remove earlier items before
                // opening OcrTrainActivity.
                listUfbean.remove(imgindex);
                RxFileTool.deleteFile(imgptah);
                bm=null;
                bmcrop=null;
                checkstatu="";
                tvischeck.setVisibility(View.GONE);
                // More images remain when the list is not empty and the deleted item was not the
                // last.
                if(listUfbean.size() != 0&&imgindex != listUfbean.size()) {
                    imgptah = listUfbean.get(imgindex).getPath();
                    if(listUfbean.get(imgindex).getImgtype().equals("2")){
                        Bundle bundle = new Bundle();
                        bundle.putString("optype", "5");
                        bundle.putString("imgpath", imgptah);
                        bundle.putString("name", name);
                        bundle.putBoolean("fromcamera", false);
                        bundle.putSerializable("listUfbean", listUfbean);
                        bundle.putLong("id", id);
                        startActivity(OcrTrainActivity.class, bundle);
                        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
                    }else {
                        OCRDiscern();
                    }
                }else {
                    imgindex=0;
                    AppManager.getAppManager().finishActivity();
                }
                break;
        }
    }

    /**
     * Starts recognition of the image at imgptah. It clears the form and shows the image with a
     * loading dialog, then either runs the native recogniser on an AsyncTask or uploads the file.
     * Results land in the form through ShowTxt.
     */
    public void OCRDiscern(){
        ib_xz.setVisibility(View.GONE);
        // Old values are cleared first, so a failed recognition never leaves the previous image's
        // data in the form.
        ShowTxt.Showtvnull(et_Invoicecode,et_Invoicenumber, et_Year, et_Year, et_Year, et_Checkcode, et_Jamount, et_Taxamount, et_Totalamount, et_Inname, et_Inaccount, et_Outname, et_Outaccount, et_Goodname);
        // Skipping Glide's memory cache shows the file's current bytes even when the same path was
        // shown before.
        GlideApp.with(OcrActivity.this).load(imgptah).skipMemoryCache(true).into(ImgView);
        showDialog("2".equals(openocr) ? getStr(R.string.str_ocr2loading) : getStr(R.string.str_ocr1loading));
        // The native engine's resource folder is ToolsConf.OCRPath appended to the zip path.
        String strcopy = ToolsConf.getZipPath(OcrActivity.this);
        String OCRPathSuct = strcopy + ToolsConf.OCRPath;
        KLog.i(imgptah);
        if ("1".equals(openocr)) {
            final Utils ocrJNI = new Utils();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voidparams) {
                    try {
                        if (getIntent().getBooleanExtra("fromcamera", false)) {
                            bm = BitmapFactory.decodeFile(imgptah);
                        } else {
                            bm = BitmapFactory.decodeFile(imgptah);
                        }
                        // A file that cannot be decoded leaves bm null. The resulting exception is
                        // caught below and becomes message 4, which closes the screen.
                        iWidth = bm.getWidth();
                        iHeight = bm.getHeight();
                        pixels = new int[iWidth * iHeight];
                        // Copies every pixel row by row with stride iWidth, filling the whole
                        // pixels buffer.
                        bm.getPixels(pixels, 0, iWidth, 0, 0, iWidth, iHeight);

                        // The static Utils.bInited flag makes LoadRes run once per process, even
                        // though a new Utils object is created on every call.
                        if (!Utils.bInited) {
                            ocrJNI.LoadRes(OCRPathSuct);
                            Utils.bInited = true;
                        }

                        // When TimeBlockerUtil refuses, the result is empty and onPostExecute
                        // takes the failure branch.
                        if (TimeBlockerUtil.isExecutionAllowed()) {
                            strOCRResult = ocrJNI.Recog(pixels, iWidth, iHeight, 118);
                        } else {
                            strOCRResult="";
                        }
                    } catch (Error error) {
                        // Both catches post message 4 to mHandler, which shows the OCR error and
                        // finishes the activity.
                        mHandler.sendEmptyMessage(4);
                    } catch (Throwable throwable) {
                        mHandler.sendEmptyMessage(4);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // More than 20 characters counts as a recognised invoice. For example, an
                    // empty string from a refused run goes to the failure branch.
                    if (strOCRResult.length() > 20) {
                        try {
                            dismissDialog();
                            // The image produced by ShowTxt.ShowImage from the recogniser's data
                            // replaces the display and is kept in bmcrop for saveTask.
                            bmcrop =  ShowTxt.ShowImage(ocrJNI,bm);
                            GlideApp.with(OcrActivity.this).load(bmcrop).skipMemoryCache(true).into(ImgView);
                            ShowTxt.Showtv(strOCRResult,et_Invoicecode,et_Invoicenumber,et_Year,et_Year,et_Year,et_Checkcode,et_Jamount,et_Taxamount,et_Totalamount,et_Inname,et_Inaccount
                                    ,et_Outname,et_Outaccount,et_Goodname);
                            KLog.i(pjlx+strOCRResult);
                            // pjlx is read after Showtv, so the label follows whatever value the
                            // static holds at this point.
                            if (pjlx.equals("5")) {
                                tvType.setText("专票");
                                if(tvType.getVisibility()==View.VISIBLE) {
                                    invoicetype = "01";
                                }
                            } else if (pjlx.equals("1")) {
                                tvType.setText("普票");
                                if(tvType.getVisibility()==View.VISIBLE) {
                                    invoicetype = "04";
                                }
                            } else if (pjlx.equals("2")) {
                                tvType.setText("电子普票");
                                if(tvType.getVisibility()==View.VISIBLE) {
                                    invoicetype = "10";
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToast(getStr(R.string.str_ocrerror), 500);
                        } catch (Error error) {
                            // An Error while showing the result closes the screen. An Exception
                            // above only shows a toast and stays.
                            AppManager.getAppManager().finishActivity(OcrActivity.this);
                            showToast(getStr(R.string.str_ocrerror), 500);
                        }
                    } else {
                        // On failure the rotate button reappears so the user can rotate and try
                        // again. Coordinates.Clean is called before the toast.
                        ib_xz.setVisibility(View.VISIBLE);
                        dismissDialog();
                        Coordinates.Clean();
                        showToast(getStr(R.string.str_ocrerror));

                    }
                }
            }.execute();
        } else if ("2".equals(openocr)) {
            // The server route decodes bm off the main thread first, so UploadOcr can rotate it
            // when the server reports an angle.
            TaskScheduler.execute(new Task<String>() {
                @Override
                public String doInBackground() throws InterruptedException {
                    bm = BitmapFactory.decodeFile(imgptah);
                    return null;
                }

                @Override
                public void onSuccess(String result) {
                    UploadOcr(new File(imgptah));
                }
            });
        } else {
            // Any other openocr value performs no recognition. The dialog is closed and the form
            // stays empty for manual entry.
            dismissDialog();
        }
    }

    /**
     * Validates the form in a fixed order and stops at the first failure with a toast. On success
     * it shows the save dialog and either verifies first or runs saveTask.
     */
    private void SaveOcr(EditText et_Invoicecode, EditText et_Invoicenumber, EditText et_Year, EditText et_Months, EditText et_Day, EditText et_Checkcode, EditText et_Jamount, EditText et_Taxamount, EditText et_Totalamount, EditText et_Inname, EditText et_Inaccount, EditText et_Outname, EditText et_Outaccount, EditText et_Goodname) {
        if (TextUtils.isEmpty(et_Invoicecode.getText().toString())) {
            showToast(getStr(R.string.srt_ocrtv1empty));
            return;
        }

        // After trimming, the invoice code must have 10 or 12 characters, and the invoice number
        // exactly 8.
        if (et_Invoicecode.getText().toString().trim().length() != 10&& et_Invoicecode.getText().toString().trim().length() != 12) {
            showToast("发票代码格式错误");
            return;
        }
        if (TextUtils.isEmpty(et_Invoicenumber.getText().toString())) {
            showToast(getStr(R.string.srt_ocrtv2empty));
            return;
        }
        if (et_Invoicenumber.getText().toString().trim().length() != 8) {
            showToast("发票号码格式错误");
            return;
        }
        if (TextUtils.isEmpty(et_Year.getText().toString())) {
            showToast(getStr(R.string.srt_ocrtv3empty));
            return;
        }
        // Only the digits of the date are validated, so "2019-03-05" is checked as "20190305".
        if (!ShowTxt.isValidDate(getEtStr(OcrActivity.this.et_Year).replaceAll("[^0-9]",""))) {
            showToast(getStr(R.string.srt_ocrtv3erroe));
            return;
        }

        if (TextUtils.isEmpty(et_Jamount.getText().toString())) {
            showToast(getStr(R.string.srt_ocrtv4empty));
            return;
        }

        // The no-tax amount must be numeric in every mode. The total and the tax are only checked
        // when ocrshowtype is not "2".
        if (!MoneyisStrTools.isNumber(et_Jamount.getText().toString())) {
            showToast(getStr(R.string.srt_ocrtv7err));
            return;
        }

        if(!"2".equals(ocrshowtype)) {
            if (TextUtils.isEmpty(et_Totalamount.getText().toString())) {
                showToast(getStr(R.string.srt_ocrtv6empty));
                return;
            }

            if (!MoneyisStrTools.isNumber(et_Totalamount.getText().toString())) {
                showToast("价税合计" + getStr(R.string.srt_ocrtv7err));
                return;
            }

            // pjlx "3" skips the tax checks and the sum check.
            if (!pjlx.equals("3")) {
                //   判断：“不含税金额”+“税额”=“价税合计”

                if (TextUtils.isEmpty(et_Taxamount.getText().toString())) {
                    showToast("税额合计" + getStr(R.string.srt_ocrtv5empty));
                    return;
                }

                if (!MoneyisStrTools.isNumber(et_Taxamount.getText().toString())) {
                    showToast(getStr(R.string.srt_ocrtv7err));
                    return;
                }

                //不含税禁止输入零值金额；
                //税额不能大于“不含税金额”；
                //“税额”绝对值 > “不含税金额”绝对值*17%+0.06 时报错
                final BigDecimal jamount = new BigDecimal(getEtStr(OcrActivity.this.et_Jamount));
                final BigDecimal taxRate = new BigDecimal("0.17");
                final BigDecimal tolerance = new BigDecimal("0.06");
                final BigDecimal taxamount = new BigDecimal(getEtStr(OcrActivity.this.et_Taxamount));
                final BigDecimal totalamount = new BigDecimal(getEtStr(OcrActivity.this.et_Totalamount));


                // BigDecimal adds exactly. Only the sum and the total are turned into doubles for
                // the equality test.
                Double res = jamount.add(taxamount).doubleValue();

                // For example, 100.00 + 13.00 against a total of 113.00 passes every test: the
                // amount is non-zero, 100 − 13 = 87 > 0, 113 = 113, and 13 ≤ 100 × 0.17 + 0.06 =
                // 17.06.
                if (jamount.doubleValue() == 0.0) {
                    showToast("不含税金额输入错误！", 2000);
                    return;
                } else if ((jamount.abs().subtract(taxamount.abs())).doubleValue() <= 0.0) {
                    showToast("税额不能大于不含税金额！", 2000);
                    return;
                } else if (res.doubleValue() != totalamount.doubleValue()) {
                    showToast("不含税金额+税额不等于价税合计,请检查金额输入是否正确！", 2000l);
                    return;
                } else {
                    KLog.i(taxamount.abs().doubleValue() + "     " + jamount.multiply(taxRate).abs() + "    " + tolerance);
                    // For example, an amount of 100 with a tax of 18 fails, since 18 > 17.06, even
                    // when the total of 118 matches.
                    if (taxamount.abs().doubleValue() > jamount.multiply(taxRate).abs().add(tolerance).abs().doubleValue()) {
                        showToast("金额错误，请检查后重新输入！", 2000l);
                        return;
                    }
                }
            }
        }

        showDialog(getStr(R.string.str_saveloading));
        // checktype "2" verifies first, and mHandler case 3 saves after a successful check.
        // Otherwise an already verified invoice saves only if the buyer tax number matches the
        // bill's setting.
        if(checktype.equals("2")) {
            Check();
        }else {

            if(checkstatu.equals("1")) {
                if (!checkBuyerTaxNumber()) {
                    TaskScheduler.execute(saveTask);
                }
            }else {
                TaskScheduler.execute(saveTask);
            }
        }
    }

    /**
     * Validates the fields needed for verification, then builds the request for the current
     * checktype on a new thread and calls getxml. The parsed outcome goes to mHandler as message
     * 0, 1 or 3.
     */
    private void Check() {
        dismissDialog();//保存时已显示加载框：下面不查验就返回时不留着它，查验时再显示
        if (TextUtils.isEmpty(getEtStr(et_Invoicecode))) {
            showToast(getStr(R.string.srt_ocrtv1empty));
            return;
        }

        if (TextUtils.isEmpty(getEtStr(et_Invoicenumber))) {
            showToast(getStr(R.string.srt_ocrtv2empty));
            return;
        }

        if (TextUtils.isEmpty(getEtStr(et_Year))) {
            showToast(getStr(R.string.srt_ocrtv3empty));
            return;
        }
        // The raw field must be exactly eight characters, for example "20190305". The dashed form
        // "2019-03-05" stops here.
        if (getEtStr(et_Year).length() != 8) {
            showToast(getStr(R.string.srt_ocrtv3erroe));
            return;
        }
        // Only automatic verification needs the no-tax amount.
        if ("2".equals(checktype)){
            if (TextUtils.isEmpty(getEtStr(et_Jamount))) {
                showToast(getStr(R.string.srt_ocrtv4empty));
                return;
            }
        }

        if("".equals(checkurl)){
            showToast(getStr(R.string.str_checkurlempty));
        }else {

            showDialog(getStr(R.string.str_checkloading));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Stored in the field because mHandler case 0 passes the same UUID on to
                        // CheckDialogActivity.
                        UUID= java.util.UUID.randomUUID().toString();
                        String soapXmlStr;
                        if("1".equals(checktype)){
                            soapXmlStr = Xmlutil.getyzmxml(getEtStr(et_Invoicecode), getEtStr(et_Invoicenumber),UUID);
                        }else if("2".equals(checktype)){
                            String jymssj= getEtStr(et_Checkcode);
                            // Only the last six characters of the check code are sent. Shorter
                            // codes are sent as they are.
                            if(!"".equals(jymssj)&&jymssj.length()>=6){
                                jymssj=jymssj.substring(jymssj.length()-6, jymssj.length());
                            }

                            strdate = getEtStr(et_Year);
                            // The date is reformatted from "20190305" to "2019-03-05" for the
                            // request.
                            String checkdate = strdate.substring(0, 4) + "-" + strdate.substring(4, 6) + "-" + strdate.substring(6, 8);
                            soapXmlStr = Xmlutil.autocheckxml(getEtStr(et_Invoicecode), getEtStr(et_Invoicenumber), getEtStr(et_Jamount),jymssj, checkdate,"", getEtStr(et_Inaccount));
                        }else {
                            // Any other checktype sends an empty request, and nothing below posts
                            // a message for it.
                            soapXmlStr = "";
                        }
                        KLog.i(soapXmlStr);
                        String resultXml=getxml(soapXmlStr);
                        if (resultXml != null) {
                            KLog.i(resultXml);
                            // The parse fills the static Xmlutil fields (result, errormsg,
                            // imagecontent, autoinfo and others) that the branches below read.
                            Xmlutil.parseXMLWithPull(resultXml);
                        } else {
                            return;//getxml 已提示请求的错误
                        }
                        Message message = new Message();

                        if("1".equals(checktype)){
                            // For checktype "1", result "0" sends the returned image content as
                            // message 0. Anything else sends errormsg as message 1.
                            if (Xmlutil.result.equals("0")) {
                                message.what = 0;
                                message.obj = Xmlutil.imagecontent;
                                mHandler.sendMessage(message);
                            } else {
                                message.what = 1;
                                message.obj = Xmlutil.errormsg;
                                mHandler.sendMessage(message);
                            }
                        }else if("2".equals(checktype)){
                            // For checktype "2", an empty errormsg means success, and autoinfo
                            // goes to case 3 for parsing.
                            if ("".equals(Xmlutil.errormsg)) {
                                message.what = 3;
                                message.obj= Xmlutil.autoinfo;
                                mHandler.sendMessage(message);
                            } else {
                                message.what = 1;
                                message.obj = Xmlutil.errormsg;
                                mHandler.sendMessage(message);
                            }
                        }
                    } catch (Exception e) {
                        dismissDialog();
                        Message message = new Message();
                        message.what = 1;
                        message.obj = getStr(R.string.str_Exception)+e.toString();
                        mHandler.sendMessage(message);
                        e.printStackTrace();
                    }
                }
            }).start();
        }}

    /**
     * Built as a field while the activity is constructed, so it handles messages on the main
     * thread. Worker threads post to it to touch views.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Case 0 opens CheckDialogActivity with the image content, the request UUID,
                    // the Xmlutil fields and the form's key values.
                    invoicetype = Xmlutil.fplx;
                    dismissDialog();

                    String imagecontent = (String) msg.obj;
                    Bundle bundle = new Bundle();
                    bundle.putString("imagecode",imagecontent);
                    bundle.putString("uuid",UUID);
                    bundle.putString("ymmj",Xmlutil.ymmj);
                    bundle.putString("yzmsj",Xmlutil.yzmsj);
                    bundle.putString("invoicecode",getEtStr(et_Invoicecode));
                    bundle.putString("invoicedate",getEtStr(et_Year));
                    bundle.putString("invoicenumber",getEtStr(et_Invoicenumber));
                    String checkcode=getEtStr(OcrActivity.this.et_Checkcode);
                    // Type "01" sends the no-tax amount under "totalamount". Other types send the
                    // last six characters of the check code under that same key, and a check code
                    // shorter than six characters stops with a toast.
                    if("01".equals(invoicetype)){
                        bundle.putString("totalamount",getEtStr(OcrActivity.this.et_Jamount));
                    }else {
                        if(checkcode.equals("")||checkcode.length()<6){
                            showToast(getStr(R.string.str_jymcheck));
                            return;
                        }else {
                            checkcode=checkcode.substring(checkcode.length()-6, checkcode.length());
                            bundle.putString("totalamount",checkcode);
                        }
                    }
                    startActivity(CheckDialogActivity.class,bundle);
                    break;

                case 1:
                    dismissDialog();
                    String error = (String) msg.obj;
                    // An empty message gets the generic prefix. One specific message
                    // ("当日开票最快可次日查询", "invoices issued today can be checked next day at the
                    // earliest") saves anyway when isSaveInvoice is "1".
                    if(error.isEmpty()){
                        showToast(getStr(R.string.str_Exception)+error);
                    }else if(isSaveInvoice.equals("1")&&error.contains("当日开票最快可次日查询")){
                        TaskScheduler.execute(saveTask);
                    }else {
                        showToast(error);
                    }
                    break;
                // Case 2 carries transport errors already turned into text by getxml.
                case 2:
                    dismissDialog();
                    showToast((String) msg.obj);
                    break;
                // Case 3 walks nested JSON: an array whose first element holds "object". That
                // object holds "detail" (goods array) and "info" (invoice fields). Any empty level
                // shows the empty-result toast and stops.
                case 3:
                    dismissDialog();
                    String info = (String) msg.obj;
                    try {
                        if ("".equals(info)) {
                            showToast(getStr(R.string.str_errnull));
                            return;
                        }

                        JSONArray array = new JSONArray(info);
                        if ("".equals(array.get(0).toString())) {
                            showToast(getStr(R.string.str_errnull));
                            return;
                        }
                        JSONObject object = new JSONObject(array.get(0).toString());
                        if ("".equals(object.optString("object").toString())) {
                            showToast(getStr(R.string.str_errnull));
                            return;
                        }
                        JSONObject object1 = new JSONObject(object.optString("object").toString());
                        JSONArray checkarray = new JSONArray(object1.optString("detail").toString());
                        JSONObject object2 = new JSONObject(object1.optString("info").toString());
                        if (object2.length() == 0) {
                            showToast(getStr(R.string.str_errnull));
                            return;
                        } else {

                            KLog.i(checkarray.toString());

                            JsonUtil.ShowAutoCheckjson(object2.toString(),checkarray,et_Invoicecode,et_Invoicenumber,et_Year,et_Months,et_Day, et_Checkcode,
                                    et_Jamount,et_Taxamount,et_Totalamount,et_Inname,et_Inaccount,et_Outname,et_Outaccount,et_Goodname);
                            showToast(getStr(R.string.str_checksuccess));

                            // The type code is taken from invKind. alertmsg is stored under
                            // invoice code + number + "alertmsg", for example "1234567890" +
                            // "12345678" + "alertmsg".
                            invoicetype = object2.optString("invKind");
                            String alertmsg = object2.optString("alertmsg");
                            String invoicekey =et_Invoicecode.getText().toString().trim()+et_Invoicenumber.getText().toString().trim();
                            SpUtil.putString(OcrActivity.this,invoicekey+"alertmsg",alertmsg);
                            checkstatu="1";
                            tvischeck.setVisibility(View.VISIBLE);
                            // Verification marks the invoice checked and then saves it right away,
                            // unless the buyer tax number does not match the bill's setting.
                            if(!checkBuyerTaxNumber()) {
                                TaskScheduler.execute(saveTask);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case 4:
                    // Case 4 comes from native recognition failures and closes the screen.
                    showToast(getStr(R.string.str_ocrerror));
                    AppManager.getAppManager().finishActivity(OcrActivity.this);
                    break;

            }
        }
    };

    /**
     * Posts xmlstr as the single "param" of a SOAP 1.0 call to checkurl +
     * "/services/AutoImageCenter.ws" and returns the response as text. On failure it posts message
     * 2 with a readable reason and returns null.
     */
    private String getxml(String xmlstr) {

        String serviceUrl = checkurl + "/services/AutoImageCenter.ws";
        String WSDL_SERVICE = "ImageInterfaceService";
        String WSDL_URL = "http://imageCenter.web.com";
        SoapObject soapObject = new SoapObject(WSDL_URL, WSDL_SERVICE);
        SoapObject soapObjects = new SoapObject();
        soapObject.addProperty("param", xmlstr);
        final SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
        soapEnvelope.bodyOut = soapObject;
        // dotNet is enabled and the SOAPAction is left empty. The body object is set both directly
        // and through setOutputSoapObject.
        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(soapObject);
        // The transport timeout is 120000 ms, that is two minutes.
        HttpTransportSE ht = new HttpTransportSE(serviceUrl, 120000);
        try {
            ht.call("", soapEnvelope);
            Object newobject = soapEnvelope.getResponse();
            String picture = newobject.toString();
            System.out.println(picture);
            return picture;
        } catch (Exception ex) {
            Message message = new Message();
            // A timeout, an unknown host and a refused connection map to fixed strings, the last
            // two to the same one. Anything else shows the exception text.
            if (ex instanceof SocketTimeoutException) {
                message.obj = getStr(R.string.str_TimeoutException);
            } else if (ex instanceof UnknownHostException) {
                message.obj = getStr(R.string.str_UnknownHostException);
            } else if (ex instanceof ConnectException) {
                message.obj = getStr(R.string.str_UnknownHostException);
            } else {
                message.obj = ex.toString();
            }
            message.what = 2;
            mHandler.sendMessage(message);
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    protected boolean isRegisterEventBus() {
        // Returning true subscribes this activity to the event bus, so receiveEvent gets the codes
        // it handles.
        return true;
    }



    /**
     * 焦点发生改变时的监听
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Runs on both gain and loss of focus. It always shrinks the top area to 150 dp and
        // applies setImgHeight(true). Only on gain does it zoom the image and scroll the form.
        float dw = 0, dh = 0;
        dw = DensityUtils.getScreenW(OcrActivity.this);
        dh = DensityUtils.getScreenH(OcrActivity.this);
        // RyHeight is read from the live layout each time. For example, with rows 120 px tall and
        // et_num 4, the form scrolls to 480 px.
        RyHeight = ocr_ry2.getHeight();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(OcrActivity.this, 150));
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(OcrActivity.this, 50));


        top_ry.setLayoutParams(params);
        //hasFocus为true，说明该EditText获得了焦点
        if (hasFocus) {
            switch (v.getId()) {
                case R.id.ocr_et_invoicecode://发票代码
                    et_num = 1;
                    ImgView.reset();
                    // Zoom targets are fractions of the screen size and depend on pjlx. On a
                    // 1080×1920 screen, the invoice code on an ordinary invoice is double-tapped
                    // near (450, 37.6).
                    if (pjlx.equals("2")) {
                        ImgView.doubleTap((float) (dw / 1.65), dh/51f);
                    } else  if (pjlx.equals("3")){

                        ImgView.doubleTap(dw / 2f, dh / 20f);
                    }else {
                        ImgView.doubleTap((float) (dw / 2.4), dh / 51f);
                    }
                    break;
                case R.id.ocr_et_invoicenumber://发票号码
                    et_num = 2;
                    ImgView.reset();
                    if (pjlx.equals("3")) {

                        ImgView.doubleTap(dw / 2f, dh / 18f);
                    }else {
                        ImgView.doubleTap((float) (dw / 1.65), dh / 51f);
                        int width = ImgView.getWidth();
                        float tapX = (float) (dw / 1.5);
                        KLog.i(dw + "---" + width + "---" + tapX);
                    }
                    break;
                case R.id.ocr_et_years://开票日期
                    et_num = 1;
                    ImgView.reset();
                    if (pjlx.equals("3")) {

                        ImgView.doubleTap(dw / 2f, dh / 12f);
                    }else {
                        ImgView.doubleTap((float) (dw / 1.65), dh / 21f);
                    }
                    // Invoice code and number never scroll the form. The date and later fields
                    // scroll by RyHeight times their et_num.
                    scrollView.scrollTo(0, RyHeight * et_num);
                    break;
                case R.id.ocr_et_months://开票月份
                    et_num = 1;
                    ImgView.reset();
                    ImgView.doubleTap((float) (dw / 1.3), dh / 21f);
                    scrollView.scrollTo(0, RyHeight * et_num);
                    break;
                case R.id.ocr_et_days://开票日期
                    et_num = 1;
                    ImgView.reset();
                    ImgView.doubleTap((float) (dw / 1.3), dh / 21f);
                    scrollView.scrollTo(0, RyHeight * et_num);
                    break;
                case R.id.ocr_et_Checkcode://校验码
                    et_num = 3;
                    ImgView.reset();
                    if (pjlx.equals("3")) {

                        ImgView.doubleTap(dw / 2f, dh / 5f);
                    } else if (pjlx.equals("2")) {
                        ImgView.doubleTap((float) (dw / 1.65), dh / 51f);
                    }else if(ShowTxt.bzjym){
                        ImgView.doubleTap((float) (dw / 1.5), dh / 6f);
                    }else {
                        ImgView.doubleTap((float) (dw / 2.2), dh / 21f);
                    }
                    scrollView.scrollTo(0,  RyHeight * et_num);

                    break;
                case R.id.ocr_et_jamount://不含税金额
                    et_num = 4;
                    ImgView.reset();
                    if (pjlx.equals("3")) {

                        ImgView.doubleTap(dw / 2f, dh / 5f);
                    }else {
                        ImgView.doubleTap((float) (dw / 1.8), dh / 7f);
                    }
                    scrollView.scrollTo(0, RyHeight * et_num);
                    break;
                case R.id.ocr_et_taxamount://税额
                    et_num = 5;
                    ImgView.reset();
                    ImgView.doubleTap((float) (dw / 1.1), dh / 7f);
                    scrollView.scrollTo(0, RyHeight * et_num);
                    break;
                case R.id.ocr_et_totalamount://价税合计
                    et_num = 7;
                    ImgView.reset();
                    if (pjlx.equals("3")) {

                        ImgView.doubleTap(dw / 2f, dh / 5f);
                    }else {
                        ImgView.doubleTap((float) (dw / 1.3), dh / 6f);
                    }
                    scrollView.scrollTo(0, RyHeight * et_num);
                    break;
                case R.id.ocr_et_goodsname://货物
                    // The goods name uses the largest multiplier (16), so it scrolls furthest
                    // down.
                    et_num = 16;
                    ImgView.reset();
                    ImgView.doubleTap((float) (dw / 3.2), dh / 9f);
                    scrollView.scrollTo(0,  RyHeight * et_num);
                    break;
                case R.id.ocr_et_inname://购方名称
                    et_num = 8;
                    ImgView.reset();
                    ImgView.doubleTap((float) (dw / 2.9), (float) (dh / 14.5));
                    scrollView.scrollTo(0, RyHeight * et_num);
                    break;
                case R.id.ocr_et_inaccount://购方税号
                    et_num = 10;
                    ImgView.reset();
                    ImgView.doubleTap(dw / 3.0f, (float) (dh / 14.5));
                    scrollView.scrollTo(0, RyHeight * et_num);
                    break;

                case R.id.ocr_et_outname://销货名称
                    et_num = 11;
                    ImgView.reset();
                    ImgView.doubleTap((float) (dw / 2.9), dh / 5f);
                    scrollView.scrollTo(0, RyHeight * et_num);
                    break;
                case R.id.ocr_et_outaccount://销货税号
                    et_num = 12;
                    ImgView.reset();
                    ImgView.doubleTap(dw / 3.0f, dh / 5f);
                    scrollView.scrollTo(0, RyHeight * et_num);
                    break;

            }
        }
        // Stretches the form to full height with a −30 dp top margin and hides the verified mark
        // while editing.
        setImgHeight(scrollView,true);
    }

    /**
     * 软键盘显示或隐藏时的回调
     */
    @Override
    public void onKeyboardChange(boolean isShow, int keyboardHeight) {
        // When the keyboard hides, focus and zoom are cleared and the normal layout returns. When
        // it shows, fields with et_num of 9 or more scroll again after layout, so the lower rows
        // stay visible.
        if (!isShow) {
            clear();
            setImgHeight(scrollView,false);
        } else {
            if (et_num >= 9) {
                // Posting waits until the layout has settled after the keyboard resize, so the
                // scroll offset is not applied too early.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, et_num * RyHeight);
                    }
                });
            }
        }
    }

    /**
     * Scrolls to the top, removes focus from all fourteen fields and resets the zoom. et_num keeps
     * its last value.
     */
    private void clear(){
        scrollView.scrollTo(0,  0);

        et_Invoicecode.clearFocus();
        et_Checkcode.clearFocus();
        et_Invoicenumber.clearFocus();
        et_Day.clearFocus();
        et_Goodname.clearFocus();
        et_Inaccount.clearFocus();
        et_Inname.clearFocus();
        et_Months.clearFocus();
        et_Year.clearFocus();
        et_Outname.clearFocus();
        et_Outaccount.clearFocus();
        et_Jamount.clearFocus();
        et_Taxamount.clearFocus();
        et_Totalamount.clearFocus();
        ImgView.reset();
    }

    /**
     * With flg true, only the form's layout params change and the mark is hidden. With false, the
     * top area returns to 200 dp, the image fills it, and the verified mark follows checkstatu or
     * the stored flag for imgptah.
     */
    private void setImgHeight(View v, boolean flg) {
        LinearLayout.LayoutParams params2;
        if (flg) {
            params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params2.setMargins(0,-DensityUtils.dip2px(this,30),0,0);
            v.setLayoutParams(params2);
            tvischeck.setVisibility(View.GONE);
        } else {
            params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params2.setMargins(0,-DensityUtils.dip2px(this,30),0,0);
            v.setLayoutParams(params2);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dip2px(OcrActivity.this, 200));
            top_ry.setLayoutParams(params1);
            RelativeLayout.LayoutParams params3_ = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            ImgView.setLayoutParams(params3_);

            if("1".equals(checkstatu)||SpUtil.getBoolean(this,imgptah,false)){
                tvischeck.setVisibility(View.VISIBLE);
            }else {
                tvischeck.setVisibility(View.GONE);
            }


        }
    }

    /**
     * Uploads the image as multipart field "file" named "test.jpg" to url +
     * "/appserver/allService". Each request is signed with a time header and an MD5 ticket. On
     * success the form is filled from "ocrresult1" and bm is rotated by the reported angle.
     */
    private void UploadOcr(File file) {

        long ms = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        // The timestamp uses the pattern yyyyMMddHHmmss, for example "20190305143000". The same
        // value goes into the "time" header and into the ticket.
        String curTime = sdf.format(new Date(ms));
        String cipher = "SDKApp" + curTime + "OCR_TICKET_SECRET";
        // The ticket is the MD5 of the client code, the timestamp and a fixed suffix joined
        // together. It changes with every second of curTime.
        String ticket = RxEncryptTool.encryptMD5ToString(cipher);


        OkGo.<String>post(url + "/appserver/allService")
                .tag(OcrActivity.this)
                .headers("optype","a")
                .headers("time",curTime)
                .headers("clientcode","SDKApp")
                .headers("ticket",ticket)
                .headers("ocrtype","1")
                .headers("ocrlevel","1")
                .params("file", file, "test.jpg", MediaType.parse("image/jpeg; charset=utf-8"))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response)
                    {
                        dismissDialog();
                        try {
                            JSONObject object = new JSONObject(response.body().toString());
                            // Only result "1" counts as success. Otherwise the server's errmsg is
                            // shown, or the empty-result string when errmsg is absent.
                            if("1".equals(object.optString("result"))){
                                JSONObject object1 = object.optJSONObject("ocrresult1");
                                if(object1!=null&&!"".equals(object1.toString())){

                                    // A missing angle defaults to "0". Only "90", "180" and "270"
                                    // rotate bm and replace the displayed image.
                                    String angle = object1.optString("rotateangle","0");
                                    invoicetype = object1.optString("fplx","");

                                    ShowTxt.ShowUpOcr(object1,et_Invoicecode,et_Invoicenumber,et_Year,et_Months,et_Day, et_Checkcode,
                                            et_Jamount,et_Taxamount,et_Totalamount,et_Inname,et_Inaccount,et_Outname,et_Outaccount,et_Goodname);

                                    if ("90".equals(angle)){
                                        bm = RxImageTool.rotate(bm,90,bm.getWidth(),bm.getHeight());
                                        ImgView.setImageBitmap(bm);
                                    }else if("180".equals(angle)){
                                        bm = RxImageTool.rotate(bm,180,bm.getWidth(),bm.getHeight());
                                        ImgView.setImageBitmap(bm);
                                    }else if("270".equals(angle)){
                                        bm = RxImageTool.rotate(bm,270,bm.getWidth(),bm.getHeight());
                                        ImgView.setImageBitmap(bm);
                                    }
                                }else {
                                    showToast(getStr(R.string.str_errnull));
                                }
                            }else {
                                showToast(object.optString("errmsg",getStr(R.string.str_errnull)));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast( getStr(R.string.str_Exception));
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        // Network or server errors close the loading dialog and show the
                        // server-error plus OCR-error text.
                        dismissDialog();
                        showToast(getStr(R.string.srt_errorserver)+getStr(R.string.str_ocrerror));
                    }
                });
    }

    /**
     * Returns true to block saving. A stored "exappparam" JSON for this bill's barcode whose
     * "gfsbh" differs from the buyer tax number field blocks it, and so does stored JSON that
     * fails to parse. No stored value returns false.
     */
    private boolean checkBuyerTaxNumber(){
        String exappparam = SpUtil.getString(OcrActivity.this,"exappparam"+bindbarcode,"");
        if(!exappparam.isEmpty()){
            try {
                JSONObject exappparamobj = new JSONObject(exappparam);
                String gfsbh = exappparamobj.optString("gfsbh","");
                // A missing "gfsbh" defaults to "", so any non-empty buyer tax number counts as a
                // mismatch.
                if(!gfsbh.equals(getEtStr((et_Inaccount)))){
                    dismissDialog();
                    // The toast lasts 15*60*1000 = 900000 ms and lists the entered number and the
                    // expected number on separate lines.
                    showToast("发票购方税号和单据上填写的不一致！\n"+getEtStr(et_Inaccount)+"\n"+gfsbh,15*60*1000l);
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                dismissDialog();
                return true;
            }
        }
        return false;
    }

    /**
     * Bottom dialog for picking the invoice type. Each choice sets invoicetype, the static pjlx in
     * ShowTxt and the label, and the current label's button is shown in red.
     */
    private void showDialog(
            final Context context, int layoutResID,String key) {
        View view = View.inflate(context, layoutResID, null);
        final Button btnElectronic = (Button) view.findViewById(R.id.ip_dialog_btn1);
        final Button btnOrdinary = (Button) view.findViewById(R.id.ip_dialog_btn2);
        final Button btn3 = (Button) view.findViewById(R.id.ip_dialog_btn3);
        Button btnSpecial = (Button) view.findViewById(R.id.ip_dialog_btn0);
        btnSpecial.setText("专用发票");
        btnOrdinary.setText("普通发票");
        btnElectronic.setText("电子普通发票");
        btnElectronic.setVisibility(View.VISIBLE);
        if("专票".equals(key)){
            btnSpecial.setTextColor(Color.parseColor("#d33e3d"));
        }else if("普票".equals(key)){
            btnOrdinary.setTextColor(Color.parseColor("#d33e3d"));
        }else if("电子普票".equals(key)){
            btnElectronic.setTextColor(Color.parseColor("#d33e3d"));
        }


        // The window is WRAP_CONTENT wide and MATCH_PARENT tall, anchored to the bottom. A touch
        // outside closes it.
        final Dialog dialog = new Dialog(context, R.style.siitdialog);
        dialog.setContentView(view);

        Window window = dialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.Translucent);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();


        view.findViewById(R.id.ip_dialog_layout_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.ip_dialog_btn_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btnOrdinary.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                invoicetype = "04";
                // This assignment writes ShowTxt's static pjlx, so the choice changes the rules in
                // SaveOcr, onFocusChange and later recognition runs.
                pjlx = "1";
                tvType.setText("普票");
            }
        });

        btnElectronic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                invoicetype = "10";
                pjlx = "2";
                tvType.setText("电子普票");
            }
        });

        btnSpecial.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
                // A special invoice requires a 10-character code, stricter than SaveOcr's 10-or-12
                // rule. Otherwise the type stays unchanged and focus moves to the code field.
                if(getEtStr(et_Invoicecode).length()!=10){
                    showToast("发票代码错误，请先修改正确的发票代码");
                    et_Invoicecode.requestFocus();
                }else {
                    invoicetype = "01";
                    pjlx = "5";
                    tvType.setText("专票");
                }
            }
        });

    }

}
