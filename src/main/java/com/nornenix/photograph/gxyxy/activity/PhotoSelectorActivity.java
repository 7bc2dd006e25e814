/*
 * Manages the images of one stored bill, chosen by the "id" extra: it shows them in stored order
 * in a two-column grid and lets the user import, photograph, retag, delete and drag them. onStart
 * reloads the bill and images and, for a bound barcode, asks the server for binding data that can
 * queue server images for down to fetch one at a time through handler message 1. Upload runs local
 * invoice checks, then checkCanUp gets a ticket and handler message 2 drives Upload per image,
 * ending in Submit or delete. The counters index_down, imgindex and errindex are shared by these
 * chains and reset when each ends.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.adapter.ImageAdapter;
import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.fileselector.FileInfo;
import com.nornenix.photograph.gxyxy.fileselector.MediaStoreActivity;
import com.nornenix.photograph.gxyxy.fragment.TipsDialogFragment;
import com.nornenix.photograph.gxyxy.greendao.UpLoadFileBeanDao;
import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.module.BillNum;
import com.nornenix.photograph.gxyxy.module.Down_Img;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.AppTools;
import com.nornenix.photograph.gxyxy.util.BitmapUtils;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.util.FileSizeUtil;
import com.nornenix.photograph.gxyxy.util.JsonUtil;
import com.nornenix.photograph.gxyxy.util.RxEncryptTool;
import com.nornenix.photograph.gxyxy.util.RxFileTool;
import com.nornenix.photograph.gxyxy.util.RxImageTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.util.StringUtils;
import com.nornenix.photograph.gxyxy.util.ToolsConf;
import com.nornenix.photograph.gxyxy.util.TxtFileUtils;
import com.silencedut.taskscheduler.Task;
import com.silencedut.taskscheduler.TaskScheduler;
import com.socks.library.KLog;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.config.ISListConfig;

import id.zelory.compressor.Compressor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.greendao.query.Query;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state that the network callbacks, the handler and the EventBus handlers share; the
 * handler field is built with the no-argument Handler constructor during construction on the main
 * thread, so every message it receives runs on the main thread.
 */
public class PhotoSelectorActivity extends BaseActivity {
    private Button btnDesc, btnInput, btnTake, btnBind, btnDel,btnBindSel;
    private ImageButton btnUpload;
    /**
     * Set while the grid is in selection mode; onStart attaches the adapter to the RecyclerView
     * only when this is false. Events 5 and 6 clear it.
     */
    private boolean isFocus = false;
    /**
     * Set just before the scan screen opens so that event 14 is acted on. onResume clears it, so a
     * scan result that arrives after this screen resumes is ignored.
     */
    private boolean isScan = false;
    /**
     * Read from the launching intent. When true, every exit path hands a JSON result back to the
     * caller through setResult instead of only closing, and binding lookup is refused.
     */
    private boolean isfromApp = false;
    /**
     * Picks the upload endpoint in Upload and decides whether a successful last upload is followed
     * by Submit or goes straight to local deletion.
     */
    private boolean isNewAPI = false;
    private int isDel = 0;
    /**
     * Primary key of the bill. onStart reads it from the intent, defaulting to 0. Each saved image
     * row stores it as CustomerId, and the image query filters on it.
     */
    private long id;
    private ImageAdapter imageAdapter;
    private RecyclerView recyclerView;
    /**
     * Zero-based position in the adapter's data of the image now being uploaded. It is reset to 0
     * after the last image, after the final failed retry and in onDestroy.
     */
    private int imgindex = 0;
    /**
     * Counts how many picked gallery files have been compressed so far and doubles as the index of
     * the next file in pathList; compression stops when it equals pathList.size().
     */
    private int compressIndex = 0;
    /**
     * name prefixes every md5 key stored for this bill's images, and path is the directory that
     * compressed and generated images are written to; both come from the intent.
     */
    private String name = "";
    private String path = "";
    /**
     * url is the server base from preferences; the service paths are appended to it by each
     * request.
     */
    private String url = "";
    private String loginticket = "";
    private String opparam = "";
    /**
     * Last task type seen, from the server's barcode reply or from the tapped grid item; the value
     * "0" marks images that cannot be deleted or retagged.
     */
    private String tasktype = "";
    private String loginid = "";
    /**
     * Filled from preferences during the upload checks with the first non-empty warning stored for
     * an invoice; while it is non-empty, pressing upload shows it in the tips dialog instead of
     * calling checkCanUp.
     */
    private String alertmsg = "";
    /**
     * File paths returned by the gallery picker under "result"; compressed one at a time in list
     * order.
     */
    private List<String> pathList;
    private final int REQUEST_CODE = 0;
    private BillBean billBean;
    /**
     * Image query for the current bill ordered by Index, rebuilt in onStart; calling list() again
     * re-reads the database after inserts or deletes.
     */
    private Query<UpLoadFileBean> qy;
    /**
     * List handed to the adapter in onStart and event 6; drag reordering swaps entries inside this
     * list.
     */
    private List<UpLoadFileBean> imageBeanList = new ArrayList<>();
    private View viewTab;
    /**
     * One dialog fragment reused for several prompts, told apart by the tag passed to show();
     * isAdded() shows whether any of them is open.
     */
    TipsDialogFragment tipsDialogFragment = new TipsDialogFragment();
    /**
     * index_down is the position in downImgList of the download in progress. errindex counts
     * consecutive failures of the current download or upload step; both chains retry until it
     * reaches 3.
     */
    private int index_down = 0, errindex = 0;
    /**
     * Server images still to fetch, built by getjson after dropping those already stored locally.
     */
    private List<Down_Img> downImgList = new ArrayList<>();
    private ArrayList<String> docPaths = new ArrayList<>();

    @Override
    public void bindLayout() {
        setContentView(R.layout.activity_selector);

    }

    @Override
    public void initView() {
        btnInput = (Button) findById(R.id.selector_tab_btn_1);
        btnTake = (Button) findById(R.id.selector_tab_btn_2);
        btnBind = (Button) findById(R.id.selector_tab_btn_3);
        btnBindSel = (Button) findById(R.id.selector_tab_btn_4);
        btnDesc = (Button) findById(R.id.selector_tab_btn_5);
        btnUpload = (ImageButton) findById(R.id.head_btn_upload);
        recyclerView = (RecyclerView) findById(R.id.images_recyclerview);
        viewTab = findById(R.id.View_selector_bottom_tab);
        btnDel = (Button) findById(R.id.images_btn_del);
        // The activity itself is the click listener for every control, so all clicks arrive in
        // widgetClick and are told apart by view id.
        btnInput.setOnClickListener(this);
        btnTake.setOnClickListener(this);
        btnBind.setOnClickListener(this);
        btnDesc.setOnClickListener(this);
        btnBindSel.setOnClickListener(this);
        headTvBack.setOnClickListener(this);
        headTvRight.setOnClickListener(this);
        btnDel.setOnClickListener(this);

        // Two columns; the drag callback sees a GridLayoutManager and so allows dragging in all
        // four directions.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        // 设置布局管理器
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    @Override
    public void doBusiness(Context mContext) {
        // name, path and isfromApp come from the intent once here, while id is re-read in every
        // onStart.
        name = getIntent().getStringExtra("name");
        path = getIntent().getStringExtra("path");
        isfromApp = getIntent().getBooleanExtra("isfromApp", false);
        headTitle.setText(name);
        headBtnLeft.setVisibility(View.GONE);
        headTvBack.setVisibility(View.VISIBLE);
        headBtnRight.setVisibility(View.GONE);
        headTvRight.setVisibility(View.GONE);
        btnUpload.setVisibility(View.VISIBLE);
        btnUpload.setOnClickListener(this);

        isNewAPI = AppTools.version(this);//是否使用新版上传API
        // The drag helper is a field initializer, so it already exists when it is attached here.
        helper.attachToRecyclerView(recyclerView);
    }


    @Override
    public void widgetClick(View v) {
        // Dispatches every control click by view id; the upload case holds the pre-upload checks.
        switch (v.getId()) {
            // 导入文件
            case R.id.selector_tab_btn_1:
                // Import goes through the file browser screen; the files chosen there come back as
                // events, for example event 30 for a recognised PDF.
                startActivity(new Intent(this, MediaStoreActivity.class));
                break;
            // 拍照
            case R.id.selector_tab_btn_2:
                // Both storage write and camera permission must already be granted; if either is
                // missing, a rationale dialog appears and its button requests both with request
                // code 102 without opening the camera.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {//已授权
                    Bundle bundle = new Bundle();
                    bundle.putString("path", path);
                    bundle.putString("name", name);
                    bundle.putLong("id", id);

                    // The camera screen gets the same directory, name and bill id so its pictures
                    // are stored under this bill.
                    startActivity(NewCameraActivity.class, bundle);
                } else {//未授权,申请权限
                    new AlertDialog.Builder(this)
                            .setTitle("权限申请说明")
                            .setMessage("为了您能正常使用，我们需要获取以下权限\n" +
                                    "相机权限允许应用访问摄像头进行拍照\n" +
                                    "文件存储允许应用读取，写入外部存储")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // No onRequestPermissionsResult is handled here, so after
                                    // granting the user taps the camera button again.
                                    ActivityCompat.requestPermissions(PhotoSelectorActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 102);
                                }
                            })
                            .create().show();
                }
                break;
            // 扫描绑定
            case R.id.selector_tab_btn_3:
                // The scan screen reports its result by event 14, which is only honoured while
                // isScan is true.
                isScan = true;
                startActivity(CaptureActivity.class);
                break;
            // 查询绑定
            case R.id.selector_tab_btn_4:
                // A bill opened from another app cannot look up bindings; the method returns
                // before any bundle is built.
                if (isfromApp) {
                    showToast(getStr(R.string.str_notbind));
                    return;
                }
                Bundle bd5 = new Bundle();
                // loginid is the account saved in preferences, read in onStart; an empty value
                // means no login, so the login screen opens with "visibility" set to true.
                if (!loginid.isEmpty()) {
                    bd5.putLong("id", id);
                    startActivity(StaydoActivity.class, bd5);
                } else {
                    bd5.putBoolean("visibility", true);
                    startActivity(LoginActivity.class, bd5);
                }
                break;
            // 业务查询
            case R.id.selector_tab_btn_5:
                Bundle bd6 = new Bundle();
                // Needs a bound barcode; the details screen is given both the barcode and the bill
                // id.
                if (billBean != null && billBean.getBindbarcode() != null && !billBean.getBindbarcode().isEmpty()) {
                    bd6.putString("barcode", billBean.getBindbarcode());
                    bd6.putLong("id", id);
                    startActivity(BillDetailsActivity.class, bd6);
                } else {
                    showCToast(getStr(R.string.str_bindcode), 1500);
                }
                break;
            // 上传图片
            case R.id.head_btn_upload:
                // Nothing happens when the grid holds no images.
                if (imageAdapter.getData() != null && imageAdapter.getData().size() != 0) {//判断是否为空
                    if (billBean != null && billBean.getBindbarcode() != null && !billBean.getBindbarcode().isEmpty()) {//判断当前是否已绑定条形码
                    }
                    //上传增值税信息集合
                    List<String> invoicelist = new ArrayList<>();
                    //对应集合中图片的索引
                    List<Integer> indexlist = new ArrayList<>();
                    //校验发票金额
                    BigDecimal invoicetomal = new BigDecimal(0);// 发票金额
                    BigDecimal tax_invoicetomal = new BigDecimal(0);// 发票税额
                    // Builds invoicelist and indexlist in step: each invoice yields an MD5 key,
                    // and indexlist holds the grid position of the image it came from, so one
                    // image of type "999" holding two invoices adds two entries with the same
                    // position.
                    for (int i = 0; i < imageAdapter.getData().size(); i++) {
                        KLog.i(imageAdapter.getData().get(i).getImgtype());
                        //校验是否为增值税发票
                        if (imageAdapter.getData().get(i).getImgtype() != null && imageAdapter.getData().get(i).getImgtype().equals("1")) {
                            if (imageAdapter.getData().get(i).getImageInfo() != null) {
                                try {
                                    // Type "1" info is stored URL-encoded, so it is decoded before
                                    // parsing. JsonUtil.InvoiceMd5 gives the key whose "alertmsg"
                                    // preference is looked up, and its MD5 is what duplicates are
                                    // compared by.
                                    String jsonInfo = URLDecoder.decode(imageAdapter.getData().get(i).getImageInfo(), "UTF-8");
                                    String result = JsonUtil.InvoiceMd5(jsonInfo);
                                    // Only the first invoice with a stored warning fills alertmsg;
                                    // later invoices are not looked up once it is non-empty.
                                    if (alertmsg.isEmpty()) {
                                        alertmsg = SpUtil.getString(this, result + "alertmsg", "");
                                    }
                                    //发票值替换为MD5
                                    invoicelist.add(RxEncryptTool.encryptMD5ToString(result));
                                    //对应下标的位置
                                    indexlist.add(i);
                                    //计算总金额
                                    invoicetomal = invoicetomal.add(JsonUtil.Totalamount(jsonInfo));
                                    //计算总税额
                                    tax_invoicetomal = tax_invoicetomal.add(JsonUtil.Taxamount(jsonInfo));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (imageAdapter.getData().get(i).getImgtype() != null && imageAdapter.getData().get(i).getImgtype().equals("999")) {
                            KLog.i(imageAdapter.getData().get(i).getImageInfo() + imageAdapter.getData().get(i).getImgtype());
                            if (imageAdapter.getData().get(i).getImageInfo() != null) {
                                try {
                                    // Type "999" info is a plain JSON array of invoices; entries
                                    // lacking invcode or invnum are skipped, the others are keyed
                                    // by the MD5 of the trimmed code followed by the trimmed
                                    // number.
                                    JSONArray jsons = new JSONArray(imageAdapter.getData().get(i).getImageInfo());
                                    for (int y = 0; y < jsons.length(); y++) {
                                        JSONObject object = jsons.getJSONObject(y);
                                        if (object.has("invcode") && object.has("invnum")) {
                                            invoicelist.add(RxEncryptTool.encryptMD5ToString(object.optString("invcode").trim() + object.optString("invnum").trim()));//转换查验值
                                            indexlist.add(i);
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // A null billBean or barcode makes the first argument throw
                    // NullPointerException, which is caught below and reported as an empty
                    // barcode, stopping the upload.
                    try {
                        //校验发票金额和税额是否与单据一致
                        boolean jycode = jytotalamount(billBean.getBindbarcode(), invoicetomal, tax_invoicetomal, true);
                        // true means the totals or the bill parameters failed the check;
                        // jytotalamount has already shown why.
                        if (jycode) {
                            return;
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        showToast(getStr(R.string.str_barcodeempty) + "null");
                        return;
                    }

                    //当附件中存在增值税发票时进行检测
                    //去重
                    List<String> listWithoutDuplicates = new ArrayList<>(new HashSet<>(invoicelist));
                    if (invoicelist.size() != listWithoutDuplicates.size()) {
                        for (int i = 0; i < invoicelist.size(); i++) {
                            String str = invoicelist.get(i);
                            for (int j = i + 1; j < invoicelist.size(); j++) {
                                if (str.equals(invoicelist.get(j))) {
                                    showToast("第" + (indexlist.get(i) + 1) + "张影像和第" + (indexlist.get(j) + 1) + "张影像，发票信息重复", 2000);
                                    return;
                                }
                            }
                        }
                        dismissDialog();
                        return;
                    } else {
                        //获取各步骤开关状态
                        KLog.i(SpUtil.getString(this, "checktype", "0") + "=====" + SpUtil.getString(this, "isSaveInvoice", ""));
                        // Check status is enforced only when the "checktype" preference is not "0"
                        // and "isSaveInvoice" is not "1"; otherwise upload continues unchecked.
                        if ((!"0".equals(SpUtil.getString(this, "checktype", "0")) && !SpUtil.getString(this, "isSaveInvoice", "").equals("1"))) {
                            //不存在重复
                            for (int i = 0; i < imageAdapter.getData().size(); i++) {
                                //判断是否需要检测&&是否为增值税发票
                                KLog.i(imageAdapter.getData().get(i).getTasktype() + " TASKTYPE");
                                // Images with task type "0" came from the server as read-only and
                                // are never blocked here.
                                if (!"0".equals(imageAdapter.getData().get(i).getTasktype())) {
                                    if (imageAdapter.getData().get(i).getImgtype() != null && imageAdapter.getData().get(i).getImgtype().equals("1")) {
                                        if (imageAdapter.getData().get(i).getImageInfo() != null) {
                                            JSONObject object = null;
                                            try {
                                                object = new JSONObject(URLDecoder.decode(imageAdapter.getData().get(i).getImageInfo(), "UTF-8"));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            //获取发票是否检测成功
                                            String checkstatu = object.optString("checkstatu", "0");
                                            String path = imageAdapter.getData().get(i).getPath();
                                            //获取是否检测成功
                                            Boolean isSuccess = SpUtil.getBoolean(this, path, false);
                                            if (!isSuccess && !checkstatu.equals("1")) {
                                                showToast(String.format(getString(R.string.str_check), (i + 1)));
                                                dismissDialog();
                                                return;
                                            }
                                        } else {
                                            //未识别的发票需要先检测
                                            showToast(String.format(getString(R.string.str_check), (i + 1)));
                                            SpUtil.putBoolean(this, imageAdapter.getData().get(i).getPath(), false);
                                            dismissDialog();
                                            return;
                                        }
                                    }
                                }
                            }
                        }

                        // With a stored warning, the tips dialog is shown and checkCanUp is not
                        // called here; event 32 makes the same checkCanUp call.
                        if (!alertmsg.isEmpty()) {
                            tipsDialogFragment.setAlertMsg(alertmsg);
                            tipsDialogFragment.show(getFragmentManager(), ToolsConf.AlertMsgTag);
                        } else {
                            //上传
                            checkCanUp(billBean.getBindbarcode(), billBean.getName(), billBean.getFiles());
                        }
                    }
                }
                break;
            // 返回
            case R.id.head_tv_left:
                if (isfromApp) {
                    if (imageAdapter.getData().size() > 0) {
                        tipsDialogFragment.show(getFragmentManager(), ToolsConf.UploadTag);
                    } else {
                        exitUpload(getStr(R.string.str_notsave));
                    }
                } else {
                    EventBusUtil.sendEvent(new Event(16));//刷新客户
                    AppManager.getAppManager().finishActivity(this);
                }
                break;
            // The confirmation dialog opens only when isDel is positive; otherwise a tip is shown.
            case R.id.images_btn_del:
                if (isDel > 0) {
                    tipsDialogFragment.show(getFragmentManager(), ToolsConf.imgDelTag);
                } else {
                    showToast(getStr(R.string.str_delimgtips));
                }
                break;
        }
    }

    /**
     * Runs on every return to this screen, so images added by the camera, OCR or preview screens
     * appear without explicit refresh events.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Counters are reset so a download chain from an earlier visit starts from the first item
        // again.
        id = getIntent().getLongExtra("id", 0);
        index_down = 0;
        errindex = 0;//下载图片错误次数
        billBean = DbUtil.getBillHelper().query(id);
        // The query is rebuilt because id can change with the intent; ordering by Index keeps the
        // saved image order.
        qy = DbUtil.getImageFileHelper().queryBuilder().where(UpLoadFileBeanDao.Properties.CustomerId.eq(id)).orderAsc(UpLoadFileBeanDao.Properties.Index).build();
        imageBeanList = qy.list();
        // The existing adapter is reused so listeners and focus state survive; a new one is
        // created only the first time.
        if (imageAdapter != null && imageAdapter.getData() != null) {
            imageAdapter.setNewData(imageBeanList);
        } else {
            imageAdapter = new ImageAdapter(R.layout.item_image, imageBeanList);
        }

        // With no images the adapter is not attached yet; event 6 or a finished compression
        // attaches it when the first image appears.
        if (imageBeanList.size() > 0) {//集合不为空，显示图片和其他
            //没有焦点则，重新设置视图
            if (!isFocus) {
                recyclerView.setAdapter(imageAdapter);
            }
        }
        // Server address, login ticket, account and operation parameter are re-read from
        // preferences each time, as the login screen may have changed them.
        url = SpUtil.getString(this, "url", "");
        loginticket = SpUtil.getString(this, "loginkey", "");
        loginid = SpUtil.getString(this, "loginaccount", "");
        opparam = SpUtil.getString(this, "opparam", "");

        // Server binding data is fetched only when a server address and a bound barcode both
        // exist.
        if (!url.isEmpty()) {
            if (billBean != null && billBean.getBindbarcode() != null && !billBean.getBindbarcode().isEmpty()) {
                getBarCode(url, billBean.getBindbarcode());
            }
        }
        // Listeners are set again because the adapter may have just been created.
        childItemClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the gallery picker result for REQUEST_CODE; the picked list replaces
        // pathList and compression restarts at index 0.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            pathList = data.getStringArrayListExtra("result");
            KLog.i(pathList.get(0).toString() + " -- " + path);
            compressIndex = 0;
            // The first file must exist or be creatable and its size text must not be "0B";
            // otherwise it is deleted, the media store is told about it and nothing is compressed.
            if (RxFileTool.createOrExistsFile(pathList.get(0).toString()) && !"0B".equals(FileSizeUtil.getFileOrFilesSize(pathList.get(compressIndex).toString()))) {
                // Only the first file starts here; each finished compression posts handler message
                // 0 for the next one.
                Compressor(new File(pathList.get(compressIndex).toString()), path);
            } else {
                RxFileTool.deleteFile(pathList.get(compressIndex).toString());
                showToast(getStr(R.string.str_inputimgtips));
                RxImageTool.updateFileFromDatabase(this, new File(pathList.get(compressIndex).toString()));
                dismissDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isScan = false;//扫描页未扫到就返回
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    @Override
    protected void receiveEvent(Event event) {
        // Event codes: 26 redraws, 5 deletes checked images, 6 reloads from the database, 30 saves
        // a recognised PDF, 14 handles a scan, 25 restarts the upload flow, 32 continues an upload
        // after the warning, and 9 resumes a download after network confirmation.
        switch (event.getCode()) {
            //普通相机刷新
            case 26:
                imageAdapter.notifyDataSetChanged();
                break;
            case 5://刷新删除
                List<UpLoadFileBean> delBeanList = imageAdapter.getData();
                // Walks backwards so remove(i) never shifts an entry that has not been visited
                // yet; each checked image loses its files, its database row and its list entry.
                for (int i = delBeanList.size() - 1; i >= 0; i--) {
                    if (delBeanList.get(i).isChecked()) {
                        TxtFileUtils.deleteDir(new File(delBeanList.get(i).getPath()));
                        DbUtil.getImageFileHelper().delete(delBeanList.get(i));
                        delBeanList.remove(i);
                    }
                }
                // Leaving selection mode after deleting lets onStart attach the adapter again.
                isFocus = false;
                imageAdapter.isFocus(false);
                imageAdapter.notifyDataSetChanged();
                Refresh(imageAdapter.getData());
                break;
            case 6://刷新图片
                // Re-runs the stored query so images saved by other screens, or by the download
                // chain, appear in Index order.
                imageBeanList = qy.list();
                // An attached adapter with items only gets new data; otherwise a new adapter is
                // attached, since none may have been set when the list was empty.
                if (recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() > 0) {
                    //刷新数据
                    imageAdapter.setNewData(imageBeanList);
                    imageAdapter.isFocus(false);
                    isFocus = false;
                    imageAdapter.notifyDataSetChanged();
                } else {
                    //第一次刷新
                    imageAdapter = new ImageAdapter(R.layout.item_image, imageBeanList);
                    recyclerView.setAdapter(imageAdapter);
                }

                childItemClick();
                Refresh(imageAdapter.getData());
                break;
            case 30:
                KLog.i(event.getData().toString());
                // The event payload must be a FileInfo; its OCR text and file path go to PDFsave,
                // which adds an invoice image.
                FileInfo fileInfo = (FileInfo) event.getData();
                //右键添加为发票
                PDFsave(fileInfo.getOcrinfo(), fileInfo.getFilePath());
                break;
            case 14://扫描绑定：按扫到的条码查询单据并绑定当前口袋
                if (isScan) {
                    isScan = false;
                    // The scanner sends the str_ocrerror text when it could not read a code, which
                    // is reported as an invalid code instead of being used as a barcode.
                    if (event.getData().toString().equals(getStr(R.string.str_ocrerror))) {
                        showToast(getStr(R.string.srt_errorQrcode));
                        break;
                    }
                    Bundle bd3 = new Bundle();
                    bd3.putString("barcode", event.getData().toString());
                    bd3.putLong("id", id);
                    startActivity(BillDetailsActivity.class, bd3);
                }
                break;
            case 25://点击上传刷新
                // Re-runs the complete upload click path, including all checks.
                btnUpload.performClick();
                break;
            case 32://继续上传
                // Skips the checks already passed and asks the server for an upload ticket
                // directly.
                checkCanUp(billBean.getBindbarcode(), billBean.getName(), billBean.getFiles());
                break;
            case 9://确定网络状态
                if (!tipsDialogFragment.isAdded()) break;//本页的下载提示已关闭：是别的页面（单据详情）问的
                // Restarts the download at index_down, so a chain paused for the network prompt
                // continues where it stopped.
                down(downImgList.get(index_down).getAddress(), downImgList.get(index_down).getImgkey(), downImgList.get(index_down).getInvoiceinfo(),
                        downImgList.get(index_down).getImgType(), downImgList.get(index_down).getTotalamount(), downImgList.get(index_down).getFilename());
                break;
            default:
                break;
        }
    }

    //从相册选择图片
    private void toSelectorImg() {
        // Multi-select picker for up to 20 images without cropping or camera; its result returns
        // to onActivityResult under REQUEST_CODE with the paths in "result".
        ISListConfig config = new ISListConfig.Builder()
                .multiSelect(true)
                .btnText(getStr(R.string.str_sure))
                .rememberSelected(false)
                .btnTextColor(Color.WHITE)
                .statusBarColor(Color.parseColor("#d33e3d"))
                .backResId(R.mipmap.back)
                .title(getStr(R.string.str_import))
                .titleColor(Color.WHITE)
                .titleBgColor(ContextCompat.getColor(this, R.color.main_head_color))
                .allImagesText(getStr(R.string.str_seletorxc))
                .needCrop(false)
                .cropSize(1, 1, 200, 200)
                .needCamera(false)
                .maxNum(20)
                .build();
        ISNav.getInstance().toListActivity(this, config, REQUEST_CODE);
    }

    /**
     * Installs the per-item child click handlers on the current adapter; it must be called again
     * whenever a new adapter is created, as onStart, event 6 and the compression callback do.
     */
    private void childItemClick() {
        imageAdapter.setOnItemChildLongClickListener(new BaseQuickAdapter.OnItemChildLongClickListener() {
            @Override
            public boolean onItemChildLongClick(BaseQuickAdapter adapter, View view, int position) {
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        imageAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // A null task type is treated as empty, which counts as editable in every check
                // below.
                UpLoadFileBean uploadBean = (UpLoadFileBean) adapter.getData().get(position);
                if (uploadBean.getTasktype() == null) {
                    tasktype = "";
                } else {
                    tasktype = uploadBean.getTasktype();
                }
                KLog.i(position + "------" + tasktype);
                switch (view.getId()) {
                    case R.id.item_image_del:
                        // Deletion is refused for task type "0"; otherwise the image directory,
                        // database row and grid entry are removed in that order.
                        if (!tasktype.equals("0")) {
                            TxtFileUtils.deleteDir(new File(uploadBean.getPath()));
                            DbUtil.getImageFileHelper().delete(uploadBean);
                            imageAdapter.remove(position);
                            imageAdapter.notifyDataSetChanged();
                            KLog.i(imageAdapter.getData().size() + " - ");
                            Refresh(imageAdapter.getData());
                        } else {
                            KLog.i(tasktype + "不可编辑");
                        }
                        break;
                    case R.id.item_image_iv:
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", position);
                        bundle.putLong("id", id);
                        bundle.putString("path", path);
                        // The preview receives true when the image is read-only.
                        bundle.putBoolean("tasktype", tasktype.equals("0"));
                        startActivity(PhotoPreviewActivity.class, bundle);
                        break;
                    case R.id.item_image_type://重新识别
                    case R.id.item_image_title://重新识别
                        // Retagging is offered only for editable images whose path ends in ".jpg",
                        // compared case-insensitively, so downloaded PDFs and other files are
                        // excluded.
                        if (!tasktype.equals("0") && uploadBean.getPath().toUpperCase().endsWith(".jpg".toUpperCase())) {
                            showDialog(PhotoSelectorActivity.this, R.layout.imgtypedialog, imageAdapter.getData().get(position), position);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Shows the bottom tab bar and hides the delete button and both right header controls,
     * whatever the list size.
     */
    private void Refresh(List<UpLoadFileBean> data) {
        if (data.size() == 0) {
            viewTab.setVisibility(View.VISIBLE);
            btnDel.setVisibility(View.GONE);
            headTvRight.setVisibility(View.GONE);
            headBtnRight.setVisibility(View.GONE);
        } else {
            viewTab.setVisibility(View.VISIBLE);
            btnDel.setVisibility(View.GONE);
            headTvRight.setVisibility(View.GONE);
            headBtnRight.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the system back key through the header back control so both take the same exit
        // path in widgetClick.
        headTvBack.performClick();
    }

    /**
     * Bottom-sheet dialog for retagging one image. It needs the "openocr" preference to be "1",
     * "2" or "3"; any other value only shows an OCR-disabled toast.
     */
    private void showDialog(Context context, int layoutId, UpLoadFileBean uploadFileBean, int position) {
        String openocr = SpUtil.getString(this, "openocr");
        if ("1".equals(openocr) || "2".equals(openocr) || "3".equals(openocr)) {
            // The tab bar is hidden while the dialog is open; every close path goes through dis,
            // which shows it again.
            viewTab.setVisibility(View.INVISIBLE);
            View dialog_View;
            dialog_View = View.inflate(context, layoutId, null);
            Button id0 = dialog_View.findViewById(R.id.ip_dialog_btn0);//清除类型
            Button id1 = dialog_View.findViewById(R.id.ip_dialog_btn1);//增值税
            Button id2 = dialog_View.findViewById(R.id.ip_dialog_btn2);//识别
            Button id3 = dialog_View.findViewById(R.id.ip_dialog_btn3);//识别

            // The button for the image's current type is drawn in red; any type other than "1",
            // "2" or "3" marks the clear-type button.
            String type = uploadFileBean.getImgtype();
            //类型变色
            if ("1".equals(type)) {//选中1ocr发票识别
                id1.setTextColor(Color.parseColor("#d33e3d"));
            } else if ("2".equals(type))//选中2ocr通用识别
            {
                id2.setTextColor(Color.parseColor("#d33e3d"));
            } else if ("3".equals(type))//选中3
            {
                id3.setTextColor(Color.parseColor("#d33e3d"));
            } else {
                id0.setTextColor(Color.parseColor("#d33e3d"));
            }
            //openocr为3时只保留清除类型按钮
            if ("3".equals(openocr)) {
                id0.setTextColor(Color.parseColor("#6495ED"));
                dialog_View.findViewById(R.id.ip_dialog_btn_cancel).setBackgroundResource(R.drawable.siitbutton_corner2);
                id1.setVisibility(View.GONE);
                id2.setVisibility(View.GONE);
                id3.setVisibility(View.GONE);
            }
            Dialog dialog = new Dialog(context, R.style.siitdialog);
            dialog.setContentView(dialog_View);
            Window dialogWindow = dialog.getWindow();
            // Full height and content width, anchored to the bottom with its own animation.
            dialogWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setWindowAnimations(R.style.Translucent);
            dialog.setCanceledOnTouchOutside(true);//点击对话框外部可关闭
            // Cancelling by touching outside also goes through dis so the tab bar returns.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    dis(dialog);
                }
            });
            dialog.show();
            dialog_View.findViewById(R.id.ip_dialog_layout_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dis(dialog);
                }
            });
            dialog_View.findViewById(R.id.ip_dialog_btn_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dis(dialog);
                }
            });
            ///增值税发票识别
            id1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Saves the row first; the OCR screen opens only when the image is not already
                    // of type "1", so choosing the current type just closes the dialog.
                    uploadFileBean.setCustomerId(id);
                    DbUtil.getImageFileHelper().update(uploadFileBean);
                    imageAdapter.notifyDataSetChanged();
                    dis(dialog);
                    if (!"1".equals(type)) {
                        Bundle bundle = new Bundle();
                        bundle.putLong("id", id);
                        bundle.putInt("position", position);
                        bundle.putString("optype", "4");
                        bundle.putString("name", uploadFileBean.getName());
                        bundle.putString("imgpath", uploadFileBean.getPath());
                        startActivity(OcrActivity.class, bundle);
                    }
                }
            });
            //标准识别2
            id2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same as the type "1" button but for type "2", opening the training OCR
                    // screen.
                    uploadFileBean.setCustomerId(id);
                    DbUtil.getImageFileHelper().update(uploadFileBean);
                    imageAdapter.notifyDataSetChanged();
                    dis(dialog);

                    if (!"2".equals(type)) {
                        Bundle bundle = new Bundle();
                        bundle.putLong("id", id);
                        bundle.putInt("position", position);
                        bundle.putString("optype", "4");
                        bundle.putString("name", uploadFileBean.getName());
                        bundle.putString("imgpath", uploadFileBean.getPath());
                        startActivity(OcrTrainActivity.class, bundle);
                    }
                }
            });

            //清除类型
            id0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    uploadFileBean.setCustomerId(id);
                    // Clearing sets the type to "-1" when openocr is "3" and to "0" otherwise, and
                    // drops the recognised info so the upload checks treat it as an ordinary
                    // image.
                    uploadFileBean.setImgtype(openocr.equals("3") ? "-1" : "0");
                    uploadFileBean.setImageInfo(null);
                    DbUtil.getImageFileHelper().update(uploadFileBean);
                    imageAdapter.notifyDataSetChanged();
                    dis(dialog);
                }
            });


        } else {
            showToast(getStr(R.string.srt_ocrdisable));
        }
    }

    /**
     * Closes the dialog; the tab bar is shown again only when the delete button is hidden.
     */
    private void dis(Dialog dialog) {
        if (btnDel.getVisibility() == View.VISIBLE) {
            dialog.dismiss();
        } else {
            dialog.dismiss();
            viewTab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取条码绑定信息
     *
     * @param url  服务地址
     * @param code 条码
     */
    private void getBarCode(String url, String code) {
        // optype "0" asks the server for the barcode's binding data, sending the saved customer
        // code and the business type stored under "type" plus the barcode.
        PostRequest post = OkGo.<String>post(url + "/appserver/allService").tag(this);
        post.headers("optype", "0")
                .headers("customcode", SpUtil.getString(this, "customer", ""))
                .headers("typeflag", SpUtil.getString(this, "type" + code, ""))
                .headers("bindbarcode", code)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        showToast(getString(R.string.str_barcodeerror));
                        dismissDialog();
                        // A failed lookup also cancels every other request tagged with this
                        // activity.
                        OkGo.getInstance().cancelTag(PhotoSelectorActivity.this);
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        dismissDialog();
                        try {
                            JSONObject object = new JSONObject(response.body().toString());
                            // The server's task type is kept and later stamped on each downloaded
                            // image.
                            tasktype = object.optString("tasktype", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (billBean != null && billBean.getBindbarcode() != null && !billBean.getBindbarcode().isEmpty()) {
                            //尚未下载过云端影像时解析下载列表
                            if (!SpUtil.getBoolean(PhotoSelectorActivity.this, id + billBean.getBindbarcode(), false)) {
                                getjson(response.body().toString(), billBean.getBindbarcode());
                            }
                        }
                        // A "scaninvoice" mode opens the camera once by itself unless
                        // jytotalamount blocks; with the last argument false it blocks only on
                        // isupload "2" or bad bill parameters, and then the camera button is
                        // disabled.
                        String mathed = SpUtil.getString(PhotoSelectorActivity.this, "mathed");
                        if (mathed.equals("scaninvoice")) {
                            boolean jycode2 = jytotalamount(billBean.getBindbarcode(), new BigDecimal(0), new BigDecimal(0), false);
                            if (jycode2) {
                                btnTake.setEnabled(false);
                                return;
                            }
                            // Sets the camera screen's start mode before the click, and the
                            // transition is suppressed so the camera appears directly.
                            SpUtil.putInt(PhotoSelectorActivity.this, "CameraIndex", 1);
                            btnTake.performClick();
                            overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
                            //事件触发一次就够
                            SpUtil.removeSaveValue(PhotoSelectorActivity.this, "mathed");
                        }
                    }
                });
    }

    /**
     * Parses the barcode reply and starts downloading server images not yet stored locally.
     */
    private void getjson(String str, String barcode) {
        try {
            JSONObject rlt = new JSONObject(str);
            String result = rlt.optString("result");
            String errmsg = rlt.optString("errmsg");
            // Any result other than "1" removes the ticket stored under the barcode and shows the
            // server message.
            if ("1".equals(result)) {
                JSONArray downurls = rlt.optJSONArray("downurls");
                downImgList.clear();

                // Bill parameters are saved per barcode for jytotalamount; a reply without them
                // removes the old value, which turns the amount check off.
                if (rlt.has("exappparam")) {
                    String exappPars = rlt.optString("exappparam");
                    KLog.i(exappPars);
                    SpUtil.putString(this, "exappparam" + barcode, exappPars);
                } else {
                    SpUtil.removeSaveValue(this, "exappparam" + barcode);
                }

                // Each entry becomes a Down_Img; an entry without "filename" gets an empty name,
                // which down replaces with the image key.
                if (downurls != null && downurls.length() > 0) {
                    for (int i = 0; i < downurls.length(); i++) {
                        Down_Img down_img = new Down_Img();
                        String address = ((JSONObject) downurls.get(i)).optString("address", "");
                        String imgkey = ((JSONObject) downurls.get(i)).optString("imgkey", "");
                        String invoiceinfo = ((JSONObject) downurls.get(i)).optString("invoiceinfo", "");
                        String imgType = ((JSONObject) downurls.get(i)).optString("imgType", "");
                        String totalamount = ((JSONObject) downurls.get(i)).optString("totalamount", "");

                        if (((JSONObject) downurls.get(i)).has("filename")) {
                            String filename = ((JSONObject) downurls.get(i)).optString("filename", "");
                            down_img.setFilename(filename);
                        } else {
                            down_img.setFilename("");
                        }
                        down_img.setAddress(address);
                        down_img.setImgType(imgType);
                        down_img.setImgkey(imgkey);
                        down_img.setTotalamount(totalamount);
                        down_img.setInvoiceinfo(invoiceinfo);
                        downImgList.add(down_img);
                        //判断文件是否已存在
                        for (int j = 0; j < imageBeanList.size(); j++) {
                            if (imageBeanList.get(j).getMd5().equals(billBean.getName() + imgkey)) {
                                downImgList.remove(down_img);
                            }
                        }
                    }
                    // On Wi-Fi the first download starts at once; otherwise the wifiTag prompt
                    // opens once, and event 9 starts the chain at index_down if the user
                    // continues.
                    if (AppTools.isWifi(this)) {
                        if (downImgList.size() > 0) {//如下载列表不为空
                            down(downImgList.get(0).getAddress(), downImgList.get(0).getImgkey(), downImgList.get(0).getInvoiceinfo(),
                                    downImgList.get(0).getImgType(), downImgList.get(0).getTotalamount(), downImgList.get(0).getFilename());
                        }
                    } else {
                        if (downImgList.size() > 0 && !tipsDialogFragment.isAdded()) {
                            tipsDialogFragment.show(getFragmentManager(), ToolsConf.wifiTag);
                        }
                    }
                }

            } else {
                SpUtil.removeSaveValue(this, billBean.getBindbarcode());
                showToast(errmsg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads one server image into the bill directory and saves its row, then posts handler
     * message 1 for the next entry of downImgList until all are done.
     */
    private void down(String url, String imgkey, String invoiceinfo, String imgType, String amout, String filename) {
        // 获取文件名称
        showDialog(getStr(R.string.str_downloading) + (index_down + 1) + "/" + downImgList.size());
        String fileName = imgkey + ".jpg";
        // Names without an extension become imgkey.jpg. Names containing ".jpg" become imgkey plus
        // the text from the last dot, so "scan.jpg" becomes "k1.jpg" and "a.jpg.pdf" becomes
        // "k1.pdf". Other names such as "report.pdf" are kept unchanged.
        if (filename.isEmpty() || !filename.contains(".")) {
            filename = imgkey + ".jpg";
        } else {
            if (filename.contains(".jpg")) {
                filename = imgkey + filename.substring(filename.lastIndexOf("."), filename.length());
            }
        }
        OkGo.<File>get(url)
                .tag(this)
                .execute(new FileCallback(billBean.getPath(), filename) {
                    @Override
                    public void onError(Response<File> response) {
                        super.onError(response);
                        // The same entry is retried through the handler until errindex reaches 3;
                        // then both counters reset so a later chain starts over.
                        errindex++;
                        if (errindex < 3 && downImgList.size() > 0) {//错误重新下载
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("path", downImgList.get(index_down).getAddress());
                            bundle.putString("imgkey", downImgList.get(index_down).getImgkey());
                            bundle.putString("invoiceinfo", downImgList.get(index_down).getInvoiceinfo());
                            bundle.putString("imgType", downImgList.get(index_down).getImgType());
                            bundle.putString("totalamount", downImgList.get(index_down).getTotalamount());
                            bundle.putString("filename", downImgList.get(index_down).getFilename());
                            msg.what = 1;
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        } else {
                            errindex = 0;
                            index_down = 0;
                            showToast(getStr(R.string.str_errordown));
                            dismissDialog();
                        }
                    }

                    @Override
                    public void downloadProgress(Progress progress) {
                        super.downloadProgress(progress);
                    }

                    @Override
                    public void onSuccess(Response<File> response) {
                        String path = response.body().toString();
                        errindex = 0;
                        KLog.i(path + "  " + RxFileTool.isFileExists(path));
                        // A row is saved only if the file exists and the bill has a non-zero id.
                        if (RxFileTool.isFileExists(path) && (billBean.getId() != 0)) {
                            UpLoadFileBean upLoadFileBean = new UpLoadFileBean();
                            upLoadFileBean.setCustomerId(id);
                            // This key makes getjson skip the image on the next lookup.
                            upLoadFileBean.setMd5(billBean.getName() + imgkey);
                            upLoadFileBean.setName(billBean.getName());
                            upLoadFileBean.setPath(path);
                            upLoadFileBean.setTasktype(tasktype);// tasktype为0时不可编辑
                            // Places downloaded images after those already in the grid, in
                            // download order.
                            upLoadFileBean.setIndex(imageAdapter.getData().size() + index_down);
                            try {
                                // Invoice info longer than 50 characters marks the image as an
                                // invoice: type "999" keeps the raw array and puts the amount in
                                // the remark, anything else becomes type "1" with URL-encoded
                                // info, the form the upload checks decode.
                                if (invoiceinfo != null && invoiceinfo.length() > 50) {
                                    upLoadFileBean.setRemark(imgType.equals("999") ? amout : "");
                                    upLoadFileBean.setImgtype(imgType.equals("999") ? "999" : "1");
                                    upLoadFileBean.setImageInfo(imgType.equals("999") ? invoiceinfo : URLEncoder.encode(invoiceinfo, "utf-8"));
                                }
                                DbUtil.getImageFileHelper().save(upLoadFileBean);
                            } catch (Exception e) {
                                showToast("下载保存异常：" + e.toString());
                            }
                        }
                        // Advances whether or not the file was saved, so one unusable file does
                        // not stop the chain.
                        index_down++;
                        if (index_down < downImgList.size()) {//还有未下载的影像
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("path", downImgList.get(index_down).getAddress());
                            bundle.putString("imgkey", downImgList.get(index_down).getImgkey());
                            bundle.putString("invoiceinfo", downImgList.get(index_down).getInvoiceinfo());
                            bundle.putString("imgType", downImgList.get(index_down).getImgType());
                            bundle.putString("totalamount", downImgList.get(index_down).getTotalamount());
                            bundle.putString("filename", downImgList.get(index_down).getFilename());
                            msg.what = 1;
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        } else {
                            dismissDialog();
                            index_down = 0;
                            // Marks this bill and barcode as downloaded so getBarCode does not
                            // queue them again, and event 6 reloads the grid from the database.
                            SpUtil.putBoolean(PhotoSelectorActivity.this, id + billBean.getBindbarcode(), true);
                            EventBusUtil.sendEvent(new Event(6));
                        }
                    }
                });
    }

    /**
     * 验证是否可传
     *
     * @param barcode  条码
     * @param invname  客户名
     * @param filelist 图片集合
     */
    private void checkCanUp(String barcode, String invname, List<UpLoadFileBean> filelist) {
        // Asks the server (optype "4") whether the barcode may be uploaded, sending the login
        // ticket, business type and the ticket stored under the barcode.
        showDialog(getStr(R.string.str_uploading));
        PostRequest post = OkGo.<String>post(url + "/appserver/allService")
                .tag(this)
                .headers("optype", "4")
                .headers("loginticket", loginticket)
                .headers("typeflag", SpUtil.getString(this, "type" + barcode, ""))//业务类型
                .headers("wbticket", SpUtil.getString(this, barcode, ""))
                .headers("bindbarcode", barcode);
        post.execute(new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                dismissDialog();
                exitUpload(getStr(R.string.str_uperror));
            }

            @Override
            public void onSuccess(Response<String> response) {
                dismissDialog();
                try {
                    // Success needs HTTP 200 and result "1"; the returned upload ticket is passed
                    // to handler message 2, which starts Upload at imgindex.
                    if (response.code() == 200) {
                        JSONObject rlt = new JSONObject(response.body().toString());
                        String result = rlt.optString("result");
                        String errmsg = rlt.optString("errmsg");

                        if ("1".equals(result)) {
                            String uploadticket = rlt.optString("uploadticket");
                            Message msg = Message.obtain();
                            Bundle bundle = new Bundle();
                            bundle.putString("uploadticket", uploadticket);
                            msg.what = 2;
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        } else {
                            // A refusal reports the barcode followed by the server message and,
                            // when opened from another app, closes with a failure result.
                            exitUpload(barcode + errmsg);
                        }
                    } else {
                        exitUpload(getStr(R.string.str_uperror) + response.code());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    exitUpload(getStr(R.string.str_Exception) + e.toString());
                }
            }
        });
    }

    //自定义回调
    Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // Message codes: 0 compresses the next picked file, 1 downloads the next server image
            // from the bundle fields, 2 uploads the image at imgindex with the bundle's ticket.
            switch (msg.what) {
                //解析图片
                case 0:
                    // Only existence is checked for later files; the "0B" size check applies to
                    // the first file only.
                    if (RxFileTool.createOrExistsFile(pathList.get(compressIndex).toString())) {
                        Compressor(new File(pathList.get(compressIndex).toString()), path);
                    } else {
                        Toast.makeText(PhotoSelectorActivity.this, getStr(R.string.str_inputimgtips), Toast.LENGTH_SHORT).show();
                        RxImageTool.updateFileFromDatabase(PhotoSelectorActivity.this, new File(pathList.get(compressIndex).toString()));
                        dismissDialog();
                    }
                    break;
                //下载图片
                case 1:
                    //下载地址
                    String url = msg.getData().getString("path");
                    String imgKey = msg.getData().getString("imgkey");
                    String invoiceinfo = msg.getData().getString("invoiceinfo");
                    String imgType = msg.getData().getString("imgType");
                    String amount = msg.getData().getString("totalamount");
                    String filename = msg.getData().getString("filename");
                    down(url, imgKey, invoiceinfo, imgType, amount, filename);
                    break;
                //上传图片
                case 2:
                    String uploadticket = msg.getData().getString("uploadticket");
                    // Guards against a stale message after the image list has shrunk or the index
                    // reached the end.
                    if (imgindex < imageAdapter.getData().size()) {
                        Upload(billBean.getBindbarcode(), uploadticket, billBean.getName(), imageAdapter.getData());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    //拖拽排序
    ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
        // Drag-to-reorder callback: drag is allowed in four directions on a grid and up or down on
        // a linear list, and swiping is disabled.
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int dragFlags;
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            } else {
                dragFlags = 0;
            }
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Moves the entry one adjacent swap at a time so the order matches the adapter
            // animation. Example: dragging from 1 to 4 swaps (1,2), (2,3), (3,4), moving item 1 to
            // position 4 and shifting the rest up one.
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(imageBeanList, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(imageBeanList, i, i - 1);
                }
            }
            imageAdapter.notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // RecyclerView throws an IllegalStateException when notifyDataSetChanged is called
            // during layout computation, so the redraw is postponed by 100 ms in that case.
            if (recyclerView.isComputingLayout()) {
                //布局计算中时延后刷新
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clears any highlight background left on the dragged item.
                        viewHolder.itemView.setBackgroundColor(0);
                        imageAdapter.notifyDataSetChanged();
                    }
                }, 100L);
            } else {
                viewHolder.itemView.setBackgroundColor(0);
                imageAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Drag starts on a long press anywhere on an item.
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }
    });

    /**
     * @param barcode 条码
     * @param key     上传凭证
     * @param invname 客户名
     * @param files   影像集合
     */
    private void Upload(String barcode, String key, String invname, List<UpLoadFileBean> files) {
        // Uploads the image at imgindex and, on success, posts handler message 2 for the next one
        // until all are sent; the caller ensures imgindex is within files.
        showDialog(getStr(R.string.str_uploading) + (imgindex + 1) + "/" + files.size());
        // Removing the bill name from the stored md5 gives the key the server knows. Example: name
        // "A" and md5 "Ak1" give "k1"; locally compressed images yield their file MD5.
        String imgkey = files.get(imgindex).getMd5().replace(invname, "");
        String invoiceinfo = "";
        // For invoices other than type "999", the decoded info has goodslist replaced by an empty
        // array and is re-encoded, so the invoiceinfo header carries no goods lines.
        if (files.get(imgindex).getImageInfo() != null && !files.get(imgindex).getImgtype().equals("999")) {
            invoiceinfo = files.get(imgindex).getImageInfo();
            try {
                JSONObject object = new JSONObject(URLDecoder.decode(invoiceinfo, "UTF-8"));
                JSONArray array = new JSONArray();
                object.put("goodslist", array);
                invoiceinfo = URLEncoder.encode(object.toString(), "utf-8");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The newer API has its own upload endpoint and needs a commit afterwards, done in Submit.
        String uploadApi = isNewAPI ? "/app/uploadImageList.do" : "/appserver/allService";
        File file = new File(files.get(imgindex).getPath());
        int[] size = {0, 0};
        PostRequest<String> post = OkGo.<String>post(url + uploadApi).tag(this);
        try {
            // Width and height are measured only for ".jpg" files; other files send empty size
            // headers.
            if (file.getName().toUpperCase().endsWith(".jpg".toUpperCase())) {
                size = RxImageTool.getImageWidthHeight(files.get(imgindex).getPath());
            }
        } catch (Exception e) {
            imgindex = 0;
            errindex = 0;
            e.printStackTrace();
            OkGo.getInstance().cancelTag(post);
            exitUpload("第" + (imgindex + 1) + "图片获取尺寸异常，请检查后重新上传！");
        }
        KLog.i(files.get(imgindex).getImageInfo());
        // Each request carries the ticket, the total image count and this image's 0-based index,
        // so the server can tell when the set is complete.
        post.headers("optype", "1")//1上传
                .headers("opparam", opparam)//操作参数
                .headers("bindbarcode", barcode)//绑定条码
                .headers("uploadticket", key)
                .headers("imagecount", "" + files.size())
                .headers("remark", "")
                .headers("wbticket", SpUtil.getString(this, barcode, ""))
                .headers("invoiceinfo", invoiceinfo)
                .headers("loginticket", loginticket)
                .headers("imageindex", "" + imgindex)//第几张图片;从0开始
                .headers("imgkey", imgkey)
                .headers("typeflag", SpUtil.getString(this, "type" + barcode, ""))
                .headers("imgwid", file.getName().toUpperCase().endsWith(".jpg".toUpperCase()) ? "" + size[0] : "")//图片宽度
                .headers("imghei", file.getName().toUpperCase().endsWith(".jpg".toUpperCase()) ? "" + size[1] : "")//图片高度
                .params("info", files.get(imgindex).getImageInfo())
                .params("totalamount", files.get(imgindex).getRemark())
                .params("file", file, file.getName());
        post.execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        errindex++;
                        // A failed request retries the same index through the handler until
                        // errindex reaches 3; then counters reset and exitUpload reports failure.
                        if (errindex < 3) {//上传失败再次尝试
                            Message msg = Message.obtain();
                            Bundle bundle = new Bundle();
                            bundle.putString("uploadticket", key);
                            msg.what = 2;
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        } else {
                            imgindex = 0;
                            errindex = 0;
                            OkGo.getInstance().cancelTag(post);
                            exitUpload(getStr(R.string.str_uperror));
                        }
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            if (response.code() == 200) {
                                JSONObject rlt = new JSONObject(response.body().toString());
                                String result = rlt.optString("result");
                                // On result "1" the failure count resets and imgindex advances;
                                // after the last image the index resets and the bill is either
                                // committed through Submit or removed from the saved "listbill"
                                // list and deleted locally.
                                if ("1".equals(result)) {//上传成功执行
                                    KLog.i(files.get(imgindex).getPath() + " * " + imgindex);
                                    errindex = 0;
                                    imgindex++;
                                    if (imgindex < files.size()) {
                                        Message msg = Message.obtain();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("uploadticket", key);
                                        msg.what = 2;
                                        msg.setData(bundle);
                                        handler.sendMessage(msg);
                                    } else {
                                        imgindex = 0;
                                        if (isNewAPI) {
                                            Submit(barcode);
                                        } else {
                                            showToast(barcode + getString(R.string.str_upsuccess));
                                            List<BillNum> list = SpUtil.getList(PhotoSelectorActivity.this, "listbill");
                                            if (barcode != null && !barcode.isEmpty() && (list != null && list.size() > 0)) {
                                                for (int i = 0; i < list.size(); i++) {
                                                    if (barcode.equals(list.get(i).getBarcode())) {
                                                        list.remove(i);
                                                    }
                                                }
                                                SpUtil.putList(PhotoSelectorActivity.this, "listbill", list);
                                            }
                                            delete(billBean, barcode + getString(R.string.str_upsuccess));//上传成功后删除本地数据及任务包
                                        }

                                    }
                                } else {
                                    // A reply other than "1" is retried in the same way as a
                                    // network error, and the third failure shows the server's
                                    // errmsg.
                                    errindex++;
                                    if (errindex < 3) {//上传失败再次尝试
                                        Message msg = Message.obtain();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("uploadticket", key);
                                        msg.what = 2;
                                        msg.setData(bundle);
                                        handler.sendMessage(msg);
                                    } else {
                                        imgindex = 0;
                                        errindex = 0;
                                        OkGo.getInstance().cancelTag(post);
                                        exitUpload(rlt.optString("errmsg", getStr(R.string.str_Exception)));
                                    }
                                }
                            } else {
                                exitUpload(getStr(R.string.str_uperror) + response.code());
                            }
                        } catch (Exception e) {
                            imgindex = 0;
                            errindex = 0;
                            e.printStackTrace();
                            OkGo.getInstance().cancelTag(post);
                            exitUpload(getStr(R.string.str_Exception) + e.toString());
                        }
                    }
                })
        ;

    }

    /**
     * 上传完成后提交
     *
     * @param barcode 条码
     */
    private void Submit(String barcode) {
        // Commits a finished upload on the newer API; on result "1" the barcode is dropped from
        // "listbill", its saved type, customer and bill parameters are removed, and the bill is
        // deleted locally.
        String userAccount = SpUtil.getString(this, "loginaccount", "");
        OkGo.<String>post(url + "/app/commitInfo.do")
                .headers("barcode", barcode)
                .headers("typeflag", SpUtil.getString(this, "type" + barcode, ""))//业务类型
                .headers("userAccount", !StringUtils.isChinese(userAccount) ? userAccount : "")//中文账号不放入header
                .params("userAccount", userAccount)//真实账号
                .execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        dismissDialog();
                        exitUpload(getStr(R.string.str_uperror));
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        dismissDialog();
                        try {
                            if (response.code() == 200) {
                                JSONObject rlt = new JSONObject(response.body().toString());
                                String result = rlt.optString("result");
                                if ("1".equals(result)) {
                                    showToast(barcode + getString(R.string.str_upsuccess));
                                    List<BillNum> list = SpUtil.getList(PhotoSelectorActivity.this, "listbill");
                                    if (barcode != null && !barcode.isEmpty() && (list != null && list.size() > 0)) {
                                        for (int i = 0; i < list.size(); i++) {
                                            if (barcode.equals(list.get(i).getBarcode())) {
                                                list.remove(i);
                                            }
                                        }
                                        SpUtil.putList(PhotoSelectorActivity.this, "listbill", list);
                                    }
                                    SpUtil.removeSaveValue(PhotoSelectorActivity.this, "type" + barcode);//删除之前的绑定
                                    SpUtil.removeSaveValue(PhotoSelectorActivity.this, "customer");//删除之前的客户
                                    SpUtil.removeSaveValue(PhotoSelectorActivity.this, "exappparam" + barcode);
                                    //删除本地影像,客户
                                    delete(billBean, barcode + getString(R.string.str_upsuccess));//上传成功后删除本地数据及任务包
                                } else {
                                    exitUpload(rlt.optString("errmsg", getStr(R.string.str_uperror)));
                                }
                            } else {
                                exitUpload(getStr(R.string.str_uperror) + response.code());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            exitUpload(getStr(R.string.str_Exception) + e.toString());
                        }
                    }
                });
    }

    /**
     * Ends an upload attempt. An empty message shows no toast. When opened from another app, a
     * status "2" JSON result built from the message is returned with RESULT_OK and the screen
     * closes; otherwise the screen stays open.
     */
    private void exitUpload(String str) {
        if (!str.equals("")) {
            showToast(str);
        }
        dismissDialog();
        if (isfromApp) {
            String json = JsonUtil.AtoAUploadJson("2", str);
            Intent intent = new Intent();
            intent.putExtra(ToolsConf.SiitResult, json);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * 数据库删除
     *
     * @param currentBillBean 当前影像
     * @param str             返回消息
     */
    private void delete(BillBean currentBillBean, String str) {
        // Removes the bill row, all its image rows and its directory on a background task, then
        // returns a status "1" result to a calling app or closes the screen.
        dismissDialog();
        TaskScheduler.execute(new Task<Object>() {
            @Override
            public Object doInBackground() throws InterruptedException {
                DbUtil.getBillHelper().deleteByKey(currentBillBean.getId());
                List<UpLoadFileBean> list = DbUtil.getImageFileHelper().queryBuilder().where(UpLoadFileBeanDao.Properties.CustomerId.eq(currentBillBean.getId())).build().list();
                DbUtil.getImageFileHelper().delete(list);
                TxtFileUtils.deleteDir(new File(currentBillBean.getPath()));
                return null;
            }

            @Override
            public void onSuccess(Object object) {
                if (isfromApp) {
                    Intent intent = new Intent();
                    String json = JsonUtil.AtoAUploadJson("1", str);
                    intent.putExtra(ToolsConf.SiitResult, json);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {

                    AppManager.getAppManager().finishActivity(PhotoSelectorActivity.this);
                }
            }
        });
    }

    //图片压缩后保存到指定目录并入库
    private void Compressor(File file, String path) {
        // Compresses one picked image at quality 95 into the bill directory on the io scheduler
        // and handles the result on the main thread. Every file is first written as "test.jpg" and
        // renamed to its MD5 before the next compression is posted, so only one file uses that
        // temporary name at a time.
        new Compressor(this)
                .setQuality(95)
                .setDestinationDirectoryPath(path)//保存路径
                .compressToFileAsFlowable(file, "test.jpg")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<File>() {
                    @Override
                    public void accept(File compressedFile) {
                        // Counted before the checks, so a file that fails to save is still skipped
                        // and the sequence ends.
                        compressIndex += 1;
                        //文件创建成功
                        if (RxFileTool.createOrExistsFile(compressedFile)) {
                            //文件的MD5
                            String md5 = RxEncryptTool.encryptMD5File2String(compressedFile.getPath().toString());
                            //更改文件名
                            String filename = RxFileTool.chageFileName(compressedFile.getPath().toString(), md5);
                            UpLoadFileBean upLoadFileBean = new UpLoadFileBean();
                            upLoadFileBean.setCustomerId(id);
                            // The key is the bill name plus the file MD5; importing the same
                            // picture twice hits the unique constraint, which is only logged, and
                            // the next file still follows.
                            upLoadFileBean.setMd5(name + md5);
                            upLoadFileBean.setName(name);
                            upLoadFileBean.setPath(filename);
                            try {
                                DbUtil.getImageFileHelper().save(upLoadFileBean);
                            } catch (SQLiteConstraintException e) {
                                KLog.e(e.toString());
                                dismissDialog();
                            }
                            //压缩完了
                            if (compressIndex == pathList.size()) {
                                dismissDialog();
                            } else {
                                Message msg = new Message();
                                msg.what = 0;
                                handler.sendMessage(msg);
                            }


                            // An empty grid has no attached adapter yet, so it is attached here
                            // along with the new data.
                            if (imageAdapter.getData().size() > 0) {
                                imageAdapter.setNewData(qy.list());
                                imageAdapter.notifyDataSetChanged();
                            } else {
                                imageAdapter.setNewData(qy.list());
                                recyclerView.setAdapter(imageAdapter);
                            }
                            childItemClick();
                        } else {
                            showToast(getStr(R.string.str_inputimgtips));
                            RxImageTool.updateFileFromDatabase(PhotoSelectorActivity.this, file);
                            dismissDialog();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        dismissDialog();
                    }
                });
    }


    //数据库保存发票
    private void savesql(String wbloop_jsom, String md5, String imgtype, String path, String invoicecode, String invoicenumber,
                         String invoicedate, String cancelmark, String customname, String taxnum, String totalamount,
                         String notaxamount, String taxamount, String cancelname, String canceltaxnum, String goodsjson, String jyflag, String invoiceType) {
        // Builds the invoice JSON with JsonUtil.UpOcrJson and stores one image row for the current
        // bill, placed after the existing grid items; a clash on the unique key is reported as a
        // repeated image.
        try {
            KLog.i(path + "      -");
            String jsom = "";
            jsom = JsonUtil.UpOcrJson("", invoiceType, invoicecode,
                    invoicenumber,
                    invoicedate,
                    cancelmark,
                    customname,
                    taxnum,
                    totalamount,
                    notaxamount,
                    taxamount, cancelname, canceltaxnum, goodsjson, jyflag, invoiceType, "");
            //数据库保存
            UpLoadFileBean upLoadFileBean = new UpLoadFileBean();
            upLoadFileBean.setCustomerId(id);
            upLoadFileBean.setMd5(md5);
            upLoadFileBean.setName(name);
            upLoadFileBean.setImageInfo(jsom);
            upLoadFileBean.setImgtype(imgtype);
            upLoadFileBean.setRemark(wbloop_jsom);
            upLoadFileBean.setIndex(imageAdapter.getData().size());
            upLoadFileBean.setPath(path);
            DbUtil.getImageFileHelper().save(upLoadFileBean);
        } catch (SQLiteConstraintException e) {
            dismissDialog();
            showToast(getStr(R.string.str_imgrepeat));
        } catch (UnsupportedEncodingException e) {
            dismissDialog();
            e.printStackTrace();
        }
    }

    //pdf文件识别结果解析并保存
    private void PDFsave(String wbloop_jsom, String fpath) {
        // Turns a PDF's OCR reply into a stored invoice image. The MD5 of the whole reply,
        // prefixed by the bill name, is the row key, so the same reply cannot be stored twice.
        KLog.i(path);
        String Srtmd5 = RxEncryptTool.encryptMD5ToString(wbloop_jsom);
        String md5 = name + Srtmd5;
        try {
            JSONObject object0 = new JSONObject(wbloop_jsom);
            String result = object0.optString("result");
            // Needs result "1" and a non-empty ocrresult1 object; otherwise the server message or
            // a no-result toast is shown.
            if ("1".equals(result)) {
                JSONObject ocrresult1 = object0.optJSONObject("ocrresult1");
                if (ocrresult1 != null && !ocrresult1.toString().equals("")) {
                    String invoicetype = ocrresult1.optString("ocrtype", "");
                    String invoicecode = ocrresult1.optString("invoicecode");//invoicecode
                    String invoicenumber = ocrresult1.optString("invoicenum");//invoicenum
                    String invoicedate = ocrresult1.optString("invoicedate");//invoicedate
                    String cancelmark = ocrresult1.optString("fpjym");//cancelmark
                    // Only the last six characters of the check code are kept; a 20-character code
                    // keeps characters 14 to 19.
                    if (cancelmark.length() > 6) {
                        cancelmark = cancelmark.substring(cancelmark.length() - 6, cancelmark.length());
                    }
                    //*totalamount
                    String totalamount = ocrresult1.optString("jaamount");
                    String taxamount = ocrresult1.optString("taxamount");
                    String amount = ocrresult1.optString("amount");
                    //customname
                    String customname = ocrresult1.optString("gfname");//gfname
                    String customcode = ocrresult1.optString("gfsbh");
                    String cancelname = ocrresult1.optString("xfname");//xfname
                    String cancelcode = ocrresult1.optString("xfsbh");
                    JSONArray invoiceitem = ocrresult1.optJSONArray("invoiceitem");
                    String goods = "";
                    String goodsname = "";
                    JSONArray ay = new JSONArray();
                    JSONObject object;
                    // Goods names go into an array of {goodsname} objects for the stored info and
                    // are also joined without separators into one string for the drawn image.
                    for (int i = 0; invoiceitem != null && i < invoiceitem.length(); i++) {
                        object = new JSONObject();
                        object.put("goodsname", invoiceitem.getJSONObject(i).opt("name"));
                        ay.put(i, object);
                        goods = invoiceitem.getJSONObject(i).opt("name") + "";
                        goodsname += goods;
                    }

                    // Copies into effectively final locals so the background task can read them.
                    String cancelmark1 = cancelmark;
                    String goodsname1 = goodsname;
                    TaskScheduler.execute(new Task<String>() {
                        @Override
                        public String doInBackground() throws InterruptedException {
                            //            生成图片
                            BitmapUtils.CanvsBitmap(PhotoSelectorActivity.this, BitmapFactory.decodeResource(getResources(), R.mipmap.splash), path + Srtmd5 + ".jpg", invoicecode, invoicenumber, invoicedate, cancelmark1, customname, customcode, totalamount, taxamount, amount, cancelname, cancelcode, goodsname1);
                            savesql(fpath, md5, "99", path + Srtmd5 + ".jpg", invoicecode, invoicenumber, invoicedate, cancelmark1, customname, customcode, totalamount, taxamount, amount, cancelname, cancelcode, ay.toString(), "0", invoicetype);
                            return null;
                        }

                        @Override
                        public void onSuccess(String s) {
                            imageBeanList = qy.list();
                            KLog.i(imageBeanList.size() + "  --------------------");
                            // With more than one image an attached adapter exists and only needs
                            // new data; for the first image a new adapter is created and attached.
                            if (imageBeanList.size() > 1) {
                                imageAdapter.setNewData(imageBeanList);
                            } else {
                                imageAdapter = new ImageAdapter(R.layout.item_image, imageBeanList);
                                recyclerView.setAdapter(imageAdapter);
                                childItemClick();
                            }
                        }
                    });
                } else {
                    showToast(getStr(R.string.str_errnull));
                }
            } else {
                showToast(object0.optString("errmsg", getStr(R.string.str_errnull)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showToast(getStr(R.string.str_Exception));
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }


    //本地扫描二维码

    /**
     * @param qrcodeinfo 二维码内容
     */
    private void QrcodeUpload(String qrcodeinfo) {
        // Verifies an invoice read from a QR code with the server and stores the reply as a
        // generated invoice image.
        showDialog("发票核验中...");
        String url0 = url;//发票查验地址
        String invoiceNum = "";//发票号码
        String totalMoney = "";//发票金额
        String invoiceDt = "";//发票开票日期
        String invoiceKey = "";//发票校验码
        String invoiceCd = "";//发票代码
        String invoiceTyp = "";//发票类型
        String[] split = qrcodeinfo.split(",");
        for (int i = 0; i < split.length; i++) {
            KLog.i(split[i]);
        }
        // Fields are comma separated with the invoice type at index 1. Type "01" reads code,
        // number, amount and date from 2 to 5. Types "04" and "10" read a check code too: for "10"
        // with field 7 over 30 characters, amount, date and code are fields 5, 6 and 7; otherwise
        // amount and date are 4 and 5 and the code is the last six characters of field 6.
        if (split.length > 5) {
            if (split[1].equals("01")) {
                invoiceTyp = split[1];
                invoiceCd = split[2];
                invoiceNum = split[3];
                totalMoney = split[4];
                invoiceDt = split[5];
            } else if (split[1].equals("04") || split[1].equals("10")) {
                invoiceTyp = split[1];
                if (split[1].equals("10") && split[7].length() > 30) {
                    invoiceCd = split[2];
                    invoiceNum = split[3];
                    totalMoney = split[5];
                    invoiceDt = split[6];
                    invoiceKey = split[7];
                } else {
                    invoiceCd = split[2];
                    invoiceNum = split[3];
                    totalMoney = split[4];
                    invoiceDt = split[5];
                    invoiceKey = split[6].substring(split[6].length() - 6, split[6].length());
                }
            }
        } else {
            // With six or fewer fields all values stay empty, the raw text is shown, and the
            // request is still sent with empty headers.
            invoiceTyp = "";//发票类型
            invoiceCd = "";//发票代码
            invoiceNum = "";//发票号码
            totalMoney = "";//发票金额
            invoiceDt = "";//发票开票日期
            invoiceKey = "";//发票校验码
            showToast("二维码解析结果：" + qrcodeinfo);
        }

        PostRequest post = OkGo.<String>post(url0 + "/appserver/allService").tag(this);
        // optype "10" is the invoice verification request; all invoice fields travel as headers.
        post.headers("optype", "10")
                .headers("invoicenumber", invoiceNum)//发票号
                .headers("totalamount", totalMoney)//总金额
                .headers("invoicedate", invoiceDt)//开票日期
                .headers("invoicecode", invoiceCd)//发票代码
                .headers("invoicetype", invoiceTyp)//发票类型
                .headers("fpjym", invoiceKey)//发票校验码
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            JSONObject object0 = new JSONObject(response.body().toString());
                            String result = object0.optString("result");
                            if ("1".equals(result)) {//数据返回成功
                                String invoiceinfo = object0.optString("invoiceinfo");
                                KLog.i(invoiceinfo);
                                try {
                                    if ("".equals(invoiceinfo)) {
                                        showToast(getStr(R.string.str_errnull));
                                        return;
                                    }
                                    // The reply nests JSON inside strings: invoiceinfo is an array
                                    // whose first element holds "object", which holds a "detail"
                                    // array and an "info" object; each level is parsed from its
                                    // string form.
                                    JSONArray array = new JSONArray(invoiceinfo);
                                    if ("".equals(array.get(0).toString())) {
                                        showToast(getStr(R.string.str_errnull));
                                        return;
                                    }
                                    JSONObject object1 = new JSONObject(array.get(0).toString());
                                    if ("".equals(object1.optString("object").toString())) {
                                        showToast(getStr(R.string.str_errnull));
                                        return;
                                    }
                                    JSONObject object2 = new JSONObject(object1.optString("object").toString());
                                    JSONArray detail = new JSONArray(object2.optString("detail").toString());
                                    JSONObject object3 = new JSONObject(object2.optString("info").toString());
                                    if ("".equals(object3)) {
                                        showToast(getStr(R.string.str_errnull));
                                        return;
                                    }
                                    String Srtmd5 = RxEncryptTool.encryptMD5ToString(object2.toString());
                                    String md5 = name + Srtmd5;//影像MD5
                                    String invoicecode = object3.optString("invCode");//发票代码
                                    String invoicenumber = object3.optString("invNo");//发票号码
                                    String invoicedate = object3.optString("taxDate");//开票日期
                                    String cancelmark = object3.optString("checkCode");//发票校验码
                                    String invoicekind = object3.optString("invKind");//发票类型
                                    String customname = object3.optString("buyName");//购方名称
                                    String taxnum = object3.optString("buyTaxNum");//购方税号
                                    String totalamount = object3.optString("invAmount");//金额
                                    // invAmount falls back to totalInvAmount when empty.
                                    if (totalamount.isEmpty()) {
                                        totalamount = object3.optString("totalInvAmount");
                                    }
                                    String notaxamount = object3.optString("totalInvTaxAmount");//税额
                                    String amount = object3.optString("totalMoneyLower");//价税合计大写
                                    String cancelname = object3.optString("sellName");//销方名称
                                    String canceltaxnum = object3.optString("sellTaxNum");//销方税号
                                    JSONArray ay = new JSONArray();
                                    JSONObject object;
                                    String goods = "";
                                    String goodsname = "";
                                    for (int i = 0; i < detail.length(); i++) {
                                        object = new JSONObject();
                                        object.put("goodsname", detail.getJSONObject(i).optString("goods"));
                                        ay.put(i, object);
                                        goods = detail.getJSONObject(i).optString("goods");
                                        goodsname += goods;
                                    }

                                    String totalamount1 = totalamount;
                                    String notaxamount1 = notaxamount;
                                    String amount1 = amount;
                                    String goodsname1 = goodsname;
                                    TaskScheduler.execute(new Task<String>() {
                                        @Override
                                        public String doInBackground() throws InterruptedException {
                                            // Same drawing and saving as PDFsave but with type
                                            // "1", an empty remark and check flag "1", so the
                                            // upload checks count this invoice as verified.
                                            BitmapUtils.CanvsBitmap(PhotoSelectorActivity.this, BitmapFactory.decodeResource(getResources(), R.mipmap.splash), path + Srtmd5 + ".jpg", invoicecode, invoicenumber, invoicedate, cancelmark, customname, taxnum, totalamount1, notaxamount1, amount1, cancelname, canceltaxnum, goodsname1);
                                            savesql("", md5, "1", path + Srtmd5 + ".jpg", invoicecode, invoicenumber, invoicedate, cancelmark, customname, taxnum, totalamount1, notaxamount1, amount1, cancelname, canceltaxnum, ay.toString(), "1", invoicekind);
                                            return null;
                                        }

                                        @Override
                                        public void onSuccess(String s) {
                                            imageBeanList = qy.list();
                                            KLog.i(imageBeanList.size() + "  --------------------");
                                            if (imageBeanList.size() > 1) {
                                                imageAdapter.setNewData(imageBeanList);
                                            } else {
                                                imageAdapter = new ImageAdapter(R.layout.item_image, imageBeanList);
                                                recyclerView.setAdapter(imageAdapter);
                                                childItemClick();
                                            }
                                            showToast(getStr(R.string.str_checksuccess));
                                            dismissDialog();
                                        }
                                    });
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                            } else {
                                showToast("错误信息：" + object0.optString("errmsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast("接口返回异常");
                        }
                    }
                });

    }

    /**
     * Resets the shared counters so no chain index survives into a new instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        index_down = 0;
        errindex = 0;//下载图片错误次数
        imgindex = 0;//上传发票索引
    }

    //校验发票金额、税额与单据是否一致，返回true时不可继续
    private boolean jytotalamount(String barcode, BigDecimal Invoicetomal, BigDecimal tax_invoicetomal, boolean type) {
        // Returns true when the upload must stop. Without saved bill parameters for the barcode no
        // check runs and false is returned. isupload "2" blocks, and a missing or non-numeric
        // amount or tax throws and also blocks, whatever type is.
        boolean jycode = false;
        String exappparam = SpUtil.getString(PhotoSelectorActivity.this, "exappparam" + barcode, "");
        if (!exappparam.isEmpty()) {
            JSONObject object0 = null;
            try {
                object0 = new JSONObject(exappparam);
                String totalamount = object0.optString("totalamount", "");
                String taxamount = object0.optString("taxamount", "");
                String isupload = object0.optString("isupload", "");
                if (isupload.equals("2")) {//是否能够上传
                    showToast("单据信息不存在，无法校验金额和纳税人信息！");
                    jycode = true;
                    return jycode;
                }
                BigDecimal contract_Invoicetomal = new BigDecimal(totalamount);// 结算金额
                BigDecimal tax_contract_Invoicetomal = new BigDecimal(taxamount);// 结算税额
                // invoiceamount and tax_invoiceamount are only logged; the blocking test on the
                // total is computed again inside the type branch.
                BigDecimal Invoicetomalamount = Invoicetomal.subtract(contract_Invoicetomal);
                double invoiceamount = Invoicetomalamount.doubleValue();
                BigDecimal tax_invoiceamount = tax_invoicetomal.abs().subtract(tax_contract_Invoicetomal.abs());
                double realtaxiamount = tax_invoiceamount.abs().doubleValue();
                KLog.i(invoiceamount + " 计算金额 " + realtaxiamount);
                if (type) {
                    // Totals are compared by absolute value with a tolerance of 10: invoices of
                    // 1005 against a bill of 1000 pass, 1011 against 1000 blocks.
                    if (Invoicetomal.abs().subtract(contract_Invoicetomal.abs()).abs().doubleValue() > 10) {
                        showToast("实票含税总金额和结算含税总金额不符合！\n" + Invoicetomal + "\n" + contract_Invoicetomal, 90 * 10000);
                        jycode = true;
                        return jycode;
                    }
                    // Tax uses a tolerance of 1 on the absolute values: 130.5 against 129 differs
                    // by 1.5 and blocks.
                    if (realtaxiamount > 1) {
                        showToast("实票总税额和结算总税额不符合！\n" + tax_invoicetomal + "\n" + tax_contract_Invoicetomal, 90 * 10000);
                        jycode = true;
                        return jycode;
                    }
                }

            } catch (JSONException | NumberFormatException e) {//金额缺少或不是数字也按参数错误处理
                e.printStackTrace();
                jycode = true;
                dismissDialog();
                return jycode;
            }
        }
        return jycode;
    }

}
