/*
 * Reads a login QR code through the camera, or takes a typed server address, and turns either into
 * stored settings. A scanned text must start with "JSON="; the rest is decrypted into JSON whose
 * serverurl, opparam and logininfo are each saved, and when all three are present they are posted
 * by Login. Login's reply fills the string fields. For versionnum 10000010 or above, checkLogin
 * must confirm the device with a second request before save writes those fields to SpUtil; lower
 * versions go straight to save. The fields are shared between these asynchronous callbacks, so
 * save writes whatever the latest Login reply set.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.BaseFragmentActivity;
import com.nornenix.photograph.gxyxy.module.OcrInfoModel;
import com.nornenix.photograph.gxyxy.util.AppTools;
import com.nornenix.photograph.gxyxy.util.RxDeviceTool;
import com.nornenix.photograph.gxyxy.util.RxEncryptTool;
import com.nornenix.photograph.gxyxy.util.RxTimeTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.socks.library.KLog;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 登录扫描二维码界面
 */
public class LoginScaningActivity extends BaseFragmentActivity {

    private ImageButton BtnOk;
    private EditText editText;
    /**
     * Trimmed text from the input field, cut so it ends at its last "SiitApp", then stored under
     * "url".
     */
    private String etStr = "";
    /**
     * The string fields from here to checkpwd are filled from Login's reply (userkey and token
     * come from splitting ocrurl) and are written to SpUtil only by save.
     */
    private String loginaccount = "";// 用户名
    private String loginname = "";// 用户昵称
    private String appticket = "";// app票据
    private String loginticket = "";// 登录票据
    private String openocr = "";// 是否开启OCR
    private String userkey = "";// OCR 表单识别所需参数
    private String token = "";// OCR 表单识别所需参数
    private String checkurl = "";
    private String checktype = "";// 查验类型
    private String ocrshowtype = "";
    private String version = "";// 用户版本
    /**
     * Set in checkLogin and read again inside its reply callback to rebuild the expected ticket,
     * so both must keep the values used when the request was sent.
     */
    private String iphoneid = "";
    private String time = "";
    private String updatepass = "";// 是否可以修改密码
    private String url = "";// 服务器地址
    private String ocrurl = "";// OCR地址
    private String taxiserialnum = "";//出租车发票查验流水号
    private String validinvoicedate = "";
    private String checkpwd = "";// 查验密码
    /**
     * Kept so the delayed retry runnables can call restartCamera on the fragment shown in the
     * container.
     */
    private CaptureFragment captureFragment;
    private ImageButton Iblight;
    /**
     * Toggled on each flash button click; the icon is switched to match the new state.
     */
    public boolean isOpen = false;// 闪光灯是否开启
    /**
     * Taken from the "visibility" intent extra in initView.
     */
    public boolean isVisibility = false;// 当前界面是状态，true->扫描开票端二维码，登录；false->输入服务器地址

    // binding layout
    @Override
    public void bindLayout() {
        setContentView(R.layout.activity_bind_bill);
    }

    // Initialization View
    @Override
    public void initView() {
        BtnOk = (ImageButton) findById(R.id.activity_bind_btn);
        editText = (EditText) findById(R.id.activity_bind_et1);
        Iblight = (ImageButton) findById(R.id.activity_bind_iblight);
        /** 初始化头部 */
        headTvBack.setVisibility(View.VISIBLE);
        headBtnLeft.setVisibility(View.GONE);
        headBtnRight.setVisibility(View.GONE);
        headTvRight.setVisibility(View.GONE);
        // A missing extra gives false, so the screen opens in server-address mode.
        isVisibility = getIntent().getBooleanExtra("visibility", false);
        headTvRight.setText(getStr(R.string.str_change));
        CaptureFragment captureFragment = new CaptureFragment();
        CodeUtils.setFragmentArgs(captureFragment, R.layout.zxing_camera);
        captureFragment.setAnalyzeCallback(analyzeCallback);
        // Stored in the field so analyzeCallback and the Handler retries can reach the same
        // fragment instance.
        this.captureFragment = captureFragment;
        /** 替换fragment内容 */
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_bind_container, captureFragment).commit();
        // true hides the text field and OK button and titles the screen for scanning; false shows
        // them for typing a server address.
        if (isVisibility) {
            BtnOk.setVisibility(View.GONE);
            editText.setVisibility(View.GONE);
            editText.setHint(getStr(R.string.str_etbilltips));
            headTitle.setText(getStr(R.string.str_scaning));
        } else {
            /** Btn确定输入的服务器地址 */
            BtnOk.setVisibility(View.VISIBLE);
            editText.setVisibility(View.VISIBLE);
            headTvRight.setVisibility(View.GONE);
            editText.setHint(getStr(R.string.str_servertips));
            headTitle.setText(getStr(R.string.str_server));
        }
        Iblight.setOnClickListener(this);
        BtnOk.setOnClickListener(this);
        headTvRight.setOnClickListener(this);
        headTvBack.setOnClickListener(this);
    }

    @Override
    public void doBusiness(Context mContext) {

    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            /** 登录 */
            case R.id.head_tv_right:
                // Switches to the plain login screen and closes this one.
                startActivity(LoginActivity.class);
                AppManager.getAppManager().finishActivity(this);
                break;
            /** 返回 */
            case R.id.head_btn_left:
                AppManager.getAppManager().finishActivity(this);
                break;
            /** Btn确定输入的服务器地址 */
            case R.id.activity_bind_btn:
                etStr = editText.getText().toString().trim();
                if (etStr.isEmpty()) {
                    showToast(getStr(R.string.str_inputempty));
                } else {
                    try {
                        etStr = etStr.substring(0, etStr.lastIndexOf("SiitApp")) + "SiitApp";
                        SpUtil.putString(this, "url", etStr);
                        // Only reached after the address was saved; the activity is closed through
                        // AppManager by its class.
                        AppManager.getAppManager().finishActivity(LoginScaningActivity.class);
                    } catch (Exception e) {
                        showToast(getStr(R.string.str_toserver));
                        e.printStackTrace();
                    }
                }
                break;
            /** 闪光灯 */
            case R.id.activity_bind_iblight:
                // CodeUtils switches the torch, and the icon is swapped to match the new state.
                if (!isOpen) {
                    CodeUtils.isLightEnable(true);
                    Iblight.setImageResource(R.mipmap.ic_camera_top_bar_flash_off_click);
                    isOpen = true;
                } else {
                    CodeUtils.isLightEnable(false);
                    Iblight.setImageResource(R.mipmap.ic_camera_top_bar_flash_on_click);
                    isOpen = false;
                }
                break;
        }
    }

    /***
     * 申请相机权限
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Request code 1 is the value onRequestPermissionsResult checks for; both branches make
        // the same request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {// 判断当前有权限没有,没有就进行授权
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(LoginScaningActivity.this,
                        new String[]{Manifest.permission.CAMERA}, 1);
            } else {
                ActivityCompat.requestPermissions(LoginScaningActivity.this,
                        new String[]{Manifest.permission.CAMERA},
                        1);
            }
        }
    }

    /***
     * 监听权限申请的回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Checks the permission state again instead of reading grantResults, so the toast appears
        // only when the camera is still not allowed.
        if (requestCode == 1 && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            showToast("请开启相机权限");
        }
    }

    /***
     * 扫描二维码回调
     */
    CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
            // Any code without this prefix is rejected, and scanning restarts after 3 seconds.
            if (result.startsWith("JSON=")) {
                // substring(5) drops exactly the five characters of "JSON=" and keeps the
                // encrypted payload.
                String encryptedJson = result.substring(5);
                KLog.i(result);
                try {
                    // A payload that fails to decrypt or is not valid JSON throws and lands in the
                    // catch below, which shows the exception text and rescans.
                    JSONObject mJSONObject = new JSONObject(RxEncryptTool.decrypt128(encryptedJson));
                    url = mJSONObject.optString("serverurl");
                    String opParam = mJSONObject.optString("opparam");
                    String loginInfo = mJSONObject.optString("logininfo");
                    // Each value is saved as soon as it is non-empty, even if the others are
                    // missing, so a partial code still overwrites the stored url, opparam or
                    // logininfo.
                    if (!url.isEmpty()) {
                        // Same cut as for typed input: everything after the last "SiitApp" is
                        // dropped; without "SiitApp" the substring throws and the catch restarts
                        // the camera.
                        url = url.substring(0, url.lastIndexOf("SiitApp")) + "SiitApp";
                        KLog.i(url + " serverurl ");
                        editText.setText(url);
                        SpUtil.putString(LoginScaningActivity.this, "url", url);
                    }
                    if (!opParam.isEmpty()) {
                        KLog.i(opParam + " opparam ");
                        SpUtil.putString(LoginScaningActivity.this, "opparam", opParam);
                    }
                    if (!loginInfo.isEmpty()) {
                        KLog.i(" logininfo ");
                        SpUtil.putString(LoginScaningActivity.this, "logininfo", loginInfo);
                    }
                    // Login runs only when all three values came from the code; otherwise the
                    // camera restarts after 3000 ms so another code can be read.
                    if (!url.isEmpty() && !opParam.isEmpty() && !loginInfo.isEmpty()) {
                        showDialog(getStr(R.string.str_logining));
                        Login(url, opParam, loginInfo);
                    } else {
                        showToast(getStr(R.string.str_loginerror));
                        new Handler().postDelayed(() -> captureFragment.restartCamera(), 3000);//3 秒后重新扫描
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast(e.toString());
                    new Handler().postDelayed(() -> captureFragment.restartCamera(), 3000);//3 秒后重新扫描
                }
            } else {
                showToast(getStr(R.string.srt_errorQrcode));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        captureFragment.restartCamera();
                    }
                }, 3000);
            }
        }

        @Override
        public void onAnalyzeFailed() {
            // No camera restart is scheduled on this path.
            showToast(getStr(R.string.srt_errorQrcode));
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        headTvBack.performClick();
    }

    /***
     * 扫码登录
     */
    private void Login(String url, String opParam, String logininfo) {
        // Tagging with this activity groups the request under it in OkGo; the endpoint is built
        // from the scanned server address.
        PostRequest<String> mPostRequest = OkGo.<String>post(url + "/appserver/allService")
                .tag(this);
        // The operation type and both scanned values go as HTTP headers, not as form parameters.
        mPostRequest.headers("optype", "3");// 调用接口 3：登录
        mPostRequest.headers("opparam", opParam);// 用户登录所需要的参数
        mPostRequest.headers("logininfo", logininfo);// 用户登录所需要的参数
        mPostRequest.execute(new StringCallback() {
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                showToast(getStr(R.string.srt_errorserver));
                dismissDialog();
            }

            @Override
            public void onSuccess(Response<String> response) {
                try {
                    // Every field is read with opt methods, so missing keys give empty strings or
                    // the stated defaults; only malformed JSON reaches the catch.
                    JSONObject mJSONObject = new JSONObject(response.body().toString());
                    String result = mJSONObject.optString("result");
                    loginaccount = mJSONObject.optString("loginaccount");
                    loginname = mJSONObject.optString("loginname");
                    appticket = mJSONObject.optString("appticket");
                    String errMsg = mJSONObject.optString("errmsg");
                    loginticket = mJSONObject.optString("loginticket");
                    checkurl = mJSONObject.optString("checkurl");
                    checkpwd = mJSONObject.optString("checkpwd");
                    /** OCR识别地址 */
                    ocrurl = mJSONObject.optString("ocrurl");
                    taxiserialnum = mJSONObject.optString("taxiserialnum", "");
                    validinvoicedate = mJSONObject.optString("validinvoicedate", "");
                    if (!ocrurl.isEmpty()) {
                        String[] ocrParts = ocrurl.split(";");
                        if (ocrParts.length == 3) {
                            ocrurl = ocrParts[0];
                            userkey = ocrParts[1];
                            token = ocrParts[2];
                        }
                    }
                    // Defaults used when the reply omits these keys: openocr "0", checktype "0",
                    // ocrshowtype "1".
                    openocr = mJSONObject.optString("openocr", "0");
                    checktype = mJSONObject.optString("checktype", "0");
                    ocrshowtype = mJSONObject.optString("ocrshowtype", "1");
                    version = mJSONObject.optString("version", "");
                    updatepass = mJSONObject.optString("updatepass", "");
                    int versionNum = mJSONObject.optInt("versionnum", 0);
                    String customercode = mJSONObject.optString("customercode", "");
                    // These values are stored before result is checked, so they are written even
                    // when the login fails.
                    SpUtil.putInt(LoginScaningActivity.this, "versionnum", versionNum);
                    String isSaveInvoice = mJSONObject.optString("isSaveInvoice", "");
                    JSONArray mJsonArray = mJSONObject.optJSONArray("form");// 表单数据
                    SpUtil.putBoolean(LoginScaningActivity.this, "ispdf", mJSONObject.optBoolean("ispdf", false));
                    SpUtil.putString(LoginScaningActivity.this, "isSaveInvoice", isSaveInvoice);
                    // A missing "form" array is stored as an empty string rather than "null".
                    SpUtil.putString(LoginScaningActivity.this, "loginform", (mJsonArray == null ? "" : mJsonArray.toString()));
                    if (!customercode.isEmpty()) {
                        SpUtil.putString(LoginScaningActivity.this, "customercode", customercode);
                    }
                    if ("1".equals(result)) {
                        // From version 10000010 the device must pass checkLogin, which ends in
                        // save; below that, save runs directly.
                        if (versionNum >= 10000010) {
                            checkLogin(loginaccount, customercode);
                        } else {
                            dismissDialog();
                            showToast(getStr(R.string.str_successlogin));
                            save();
                            AppManager.getAppManager().finishActivity(LoginScaningActivity.this);
                            AppManager.getAppManager().finishActivity();
                        }
                    } else {
                        // On failure the parsed fields stay in memory but save is not called, so
                        // nothing but the keys above is persisted.
                        showToast(errMsg);
                        dismissDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast("返回信息失败，错误码" + response.code());
                    dismissDialog();
                }
            }
        });
    }

    /***
     * 校验当前设备
     */
    private void checkLogin(String loginaccount, String customercode) {
        // An empty id ends the login with an error toast and no device request is sent.
        iphoneid = RxDeviceTool.getIMEI(this, loginaccount, customercode);
        if (iphoneid.isEmpty()) {
            dismissDialog();
            showToast(getStr(R.string.str_loginerr) + " iphoneid:" + iphoneid);
            return;
        }
        time = RxTimeTool.getTime();
        // iphoneid is replaced by its MD5 hash; the hash, not the raw id, is sent and reused for
        // the reply check.
        iphoneid = RxEncryptTool.MD5(iphoneid + "PHONE_ID_SALT_PLACEHOLDER");
        // Ticket is MD5 of time, hashed id, account and a fixed suffix, in that order; the server
        // receives time and id separately.
        String ticket = RxEncryptTool.MD5(time + iphoneid + loginaccount + "CHECK_USED_SALT_PLACEHOLDER");
        // A readable description of the device built from manufacturer, model, system version and
        // network operator.
        String phoneremark = "手机厂商名：" + RxDeviceTool.getDeviceManufacturer()
                + "，型号：" + RxDeviceTool.getSystemModel()
                + "，系统版本：" + RxDeviceTool.getSystemVersion()
                + "，运营商：" + RxDeviceTool.getNetworkOperatorName(this);
        try {
            // The device check goes to a fixed host rather than the scanned server, with its
            // values sent as form parameters.
            PostRequest<String> mPostRequest = OkGo.<String>post("http://newapp.example/AppConfig/customer/CheckPhoneUsed.do")
                    .tag(this);
            mPostRequest.params("time", time);
            mPostRequest.params("ticket", ticket);
            mPostRequest.params("useraccount", loginaccount);
            mPostRequest.params("customercode", customercode);
            mPostRequest.params("siituserphoneid", iphoneid);
            mPostRequest.params("phoneremark", phoneremark);
            mPostRequest.execute(new StringCallback() {
                @Override
                public void onError(Response<String> response) {
                    super.onError(response);
                    showToast(getStr(R.string.str_loginerr1));
                    dismissDialog();
                    // A failed request does not end the login flow: it opens CompanyNameActivity
                    // with "default" set to true and closes this screen.
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("default", true);
                    startActivity(CompanyNameActivity.class, bundle);
                    AppManager.getAppManager().finishActivity(LoginScaningActivity.this);
                }

                @Override
                public void onSuccess(Response<String> response) {
                    KLog.i(response.body().toString());
                    try {
                        JSONObject mJSONObject = new JSONObject(response.body().toString());
                        String result = mJSONObject.optString("result");
                        String errmsg = mJSONObject.optString("errmsg");
                        String returnticket = mJSONObject.optString("ticket");
                        if ("1".equals(result)) {
                            // The expected reply ticket joins the hashed id before the time, the
                            // reverse of the outgoing ticket, and uses another suffix; only a
                            // match leads to save.
                            String expectedTicket = RxEncryptTool.MD5(iphoneid + time + "RETURN_TICKET_SALT_PLACEHOLDER");
                            if (expectedTicket.equals(returnticket)) {
                                showToast(getStr(R.string.str_successlogin));
                                save();
                                AppManager.getAppManager().finishActivity(LoginScaningActivity.this);
                                AppManager.getAppManager().finishActivity();
                            } else {
                                showToast(getStr(R.string.str_loginerr) + expectedTicket);
                            }
                        } else {
                            // The server's message is taken from "errmsg", falling back to
                            // "errormsg" when the first is empty.
                            if (errmsg.isEmpty()) {
                                showToast(mJSONObject.optString("errormsg"));
                            } else {
                                showToast(errmsg);
                            }
                        }
                    } catch (Exception e) {
                        showToast(e.toString());
                        e.printStackTrace();
                        dismissDialog();
                    }
                    // Runs after every outcome, including after the catch has already dismissed
                    // the dialog once.
                    dismissDialog();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            dismissDialog();
        }
    }

    private void getTemplate() {
        // Uses the url field, which holds the server address set by the last scan.
        PostRequest<String> request = OkGo.<String>post(url + "/app/getOcrTemplate.do").tag(this);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                KLog.i(response.body().toString());
                try {
                    // Expects the reply shape {"template": {"results": [...]}}; any missing level
                    // throws JSONException, and nothing is stored.
                    JSONObject mJSONObject = new JSONObject(response.body().toString()).getJSONObject("template");
                    JSONArray mArray = mJSONObject.getJSONArray("results");
                    Type type = new TypeToken<List<OcrInfoModel>>() {
                    }.getType();
                    List<OcrInfoModel> list = new Gson().fromJson(mArray.toString(), type);
                    // The parsed list replaces the stored "template" value only after a successful
                    // parse.
                    SpUtil.putList(LoginScaningActivity.this, "template", list);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void save() {
        // OCR settings and the template request apply only when openocr is exactly "3"; other
        // values keep whatever was stored before.
        if (openocr.equals("3")) {
            // Asynchronous: save goes on at once and the template is stored later when the reply
            // arrives.
            getTemplate();
            SpUtil.putString(this, "ocrurl", ocrurl);// OCR
            SpUtil.putString(this, "userkey", userkey);// OCR
            SpUtil.putString(this, "token", token);// OCR
            SpUtil.putString(this, "taxiserialnum", taxiserialnum);
            SpUtil.putString(this, "validinvoicedate", validinvoicedate);
        }
        SpUtil.putString(this, "checkurl", checkurl);
        SpUtil.putString(this, "checkpwd", checkpwd);// 查验密码
        SpUtil.putString(this, "loginname", loginname);
        SpUtil.putString(this, "loginaccount", loginaccount);
        SpUtil.putString(this, "checkurl", checkurl);
        SpUtil.putString(this, "appticket", appticket);
        // The login ticket is stored under the key "loginkey".
        SpUtil.putString(this, "loginkey", loginticket);
        SpUtil.putString(this, "openocr", openocr);// 是否开启OCR
        SpUtil.putString(this, "checktype", checktype);
        SpUtil.putString(this, "ocrshowtype", ocrshowtype);// 是否显示 OCR
        SpUtil.putString(this, "version", version);// 用户版本
        SpUtil.putString(this, "updatepass", updatepass);// 是否可以修改密码
        // Records the app version code at login time together with the other values.
        SpUtil.putInt(this, "AppVersionCode", AppTools.getAppVersionCode(this));
    }
}
