/*
 * Runs a sign-in screen that checks the name and password and may hash, encode and encrypt them
 * before posting them to a server base address. That address and an operation parameter come from
 * preferences in onStart, and an event with code 13 can replace the address. A successful reply
 * fills the instance fields. When the reply's version number is 10000010 or more, checkLogin sends
 * a second request to a fixed configuration service, which checks a device identifier and returns
 * a ticket that must match. After success, save writes the fields to preferences (starting the OCR
 * template download when openocr is "3") and the screen closes.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import co.mobiwise.materialintro.view.MaterialIntroView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.fragment.UrlDialogFragment;
import com.nornenix.photograph.gxyxy.module.OcrInfoModel;
import com.nornenix.photograph.gxyxy.util.AppTools;
import com.nornenix.photograph.gxyxy.util.RxDeviceTool;
import com.nornenix.photograph.gxyxy.util.RxEncodeTool;
import com.nornenix.photograph.gxyxy.util.RxEncryptTool;
import com.nornenix.photograph.gxyxy.util.RxTimeTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.util.StringUtils;
import com.socks.library.KLog;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private Button btnLogin;
    private EditText etName, etPwd;
    private TextView textView, tv_qrscan;
    private String[] list_String = {
            "http://192.168.2.136:8333/ClientApp",
            "http://203.0.113.1:8080/ClientApp",
            "http://203.0.113.2:9008/ClientApp",
            "http://203.0.113.3:8081/ClientApp",
            "http://10.11.51.166:8080/ClientApp",
            "http://203.0.113.4:8080/ClientApp"
    };
    /**
     * Server base address that every request path is appended to; when it is empty, the login tap
     * opens the address dialog instead of sending anything.
     */
    private String url = "";
    /**
     * Sent as the opparam header on login and reloaded from preferences on each onStart.
     */
    private String opparam = "";
    /**
     * The fields from here down are filled by Login's success callback and stay only in memory
     * until save writes them, so a failed login leaves nothing persisted from them.
     */
    private String loginaccount = "";
    private String loginname = "";
    private String appticket = "";
    private String loginticket = "";
    private String openocr = "";
    private String checkurl = "";
    private String checktype = "";
    private String ocrshowtype = "";
    private String version = "";
    /**
     * time and iphoneid are shared between checkLogin's request and its callback, which rebuilds
     * the expected ticket from them, so they must not change while that request is pending.
     */
    private String time = "";
    private String iphoneid = "";
    private String updatepass = "";
    /**
     * First holds the whole ocrurl value from the response, then only the address part once a
     * three-part value has been split.
     */
    private String ocrurl = "";
    private String userkey = "";
    private String token = "";
    private String taxiserialnum = "";
    private String validinvoicedate = "";
    private String checkpwd = "";//查验密码
    /**
     * A single dialog instance is reused, and each show is guarded by isAdded so a second tap does
     * not add it twice.
     */
    private UrlDialogFragment urlDialogFragment = new UrlDialogFragment();

    @Override
    public void bindLayout() {
        setContentView(R.layout.activity_login);
    }

    @Override
    public void initView() {
        textView = (TextView) findById(R.id.activity_login_tv1);
        btnLogin = (Button) findById(R.id.activity_login_btn);
        etPwd = (EditText) findById(R.id.activity_login_etpwd);
        etName = (EditText) findById(R.id.activity_login_etname);
        tv_qrscan = (TextView) findById(R.id.activity_login_qrscan);

        headTvBack.setVisibility(View.VISIBLE);
        headBtnLeft.setVisibility(View.GONE);
        headBtnRight.setVisibility(View.GONE);
        headTvRight.setVisibility(View.VISIBLE);

        // The right header text opens CompanyNameActivity, behind a one-time explanation dialog in
        // widgetClick.
        headTvRight.setText(getStr(R.string.timepicker_title_default));
        headTvRight.setOnClickListener(this);
        headTvBack.setOnClickListener(this);
        tv_qrscan.setText(getStr(R.string.str_scaning) + getStr(R.string.str_login));
        btnLogin.setOnClickListener(this);
        tv_qrscan.setOnClickListener(this);
        findById(R.id.activity_login_iv).setOnClickListener(this);
        headTitle.setText(getStr(R.string.str_logintitle));
        textView.setText(getStr(R.string.str_version) + AppTools.getAppVersion(this));
        // MaterialIntroView keys the walkthrough on the usage id, so the hint on the address icon
        // is shown once, not on every start.
        new MaterialIntroView.Builder(this)
                .setTarget(findById(R.id.activity_login_iv))
                .setUsageId("Lg1") //THIS SHOULD BE UNIQUE ID
                .setInfoText(getStr(R.string.str_MaterialIntro6))
                .performClick(false)
                .setConfiguration(config)
                .show();
        etPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());//密码输入框隐藏明文
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rereading in onStart picks up values another screen saved while this one was stopped; an
        // address set only by event 13 is replaced here on the next start.
        url = SpUtil.getString(this, "url", "");
        opparam = SpUtil.getString(this, "opparam", "");
    }

    @Override
    protected void receiveEvent(Event event) {
        super.receiveEvent(event);
        // Event code 13 carries a new server address as its data, which is used for the next
        // login.
        if (event.getCode() == 13) {
            url = event.getData().toString();
        }
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.head_tv_left:
                AppManager.getAppManager().finishActivity(this);
                break;
            case R.id.head_tv_right:
                // The explanation dialog appears until the user confirms it once; confirming sets
                // "tips2", and later taps go straight to CompanyNameActivity.
                if (!SpUtil.getBoolean(this, "tips2", false)) {
                    new AlertDialog.Builder(this)
                            .setTitle("权限申请说明")
                            .setMessage("为了识别您的设备，进行信息推送和安全封控，我们需要获取您设备的电话权限获取国际移动设备识别信息码")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    SpUtil.putBoolean(LoginActivity.this, "tips2", true);
                                    startActivity(CompanyNameActivity.class);
                                }
                            }).create().show();
                } else {
                    startActivity(CompanyNameActivity.class);
                }
                break;
            case R.id.activity_login_btn:
                String name = etName.getText().toString().trim();
                String pwd = etPwd.getText().toString().trim();
                // The checks run in order (empty field, missing address, no network); each shows a
                // toast and returns before the progress dialog is shown.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
                    showToast(getStr(R.string.str_loginempty));
                    return;
                }
                if (TextUtils.isEmpty(url)) {
                    showToast(getStr(R.string.str_toserver));
                    if (!urlDialogFragment.isAdded())
                        urlDialogFragment.show(this.getFragmentManager(), "edit");
                    return;
                }
                if (!AppTools.isNetWorkAvailable(this)) {
                    showToast(getStr(R.string.str_TimeoutException));
                    return;
                }
                // The progress dialog opened here is closed by dismissDialog calls in the Login
                // and checkLogin callbacks.
                showDialog(getStr(R.string.str_logining));
                // isMd5Pwd and md5PwdType are read from preferences; md5PwdType is sent unchanged
                // as encryptiontype and decides the isencryption flag in Login.
                boolean isMd5Pwd = SpUtil.getBoolean(this, "isMd5Pwd", false);
                String md5PwdType = SpUtil.getString(this, "md5PwdType", "");

                // In this mode the password is MD5-hashed, the digest's UTF-8 bytes are
                // AES-encrypted with a fixed key and hex-encoded, and the name becomes Base64; if
                // encryption throws, pwd keeps the MD5 value.
                if (isMd5Pwd) {
                    pwd = RxEncryptTool.MD5(pwd);
                    name = RxEncodeTool.getBase64(name);
                    try {
                        pwd = RxEncryptTool.toHex(RxEncryptTool.Aesencode(pwd.getBytes("utf-8"), "AES_KEY_PLACEHOLDER".getBytes("utf-8")));
                    } catch (Exception e) {
                        KLog.e(e.toString());
                    }
                }
                // A password that StringUtils.isChinese accepts is Base64-encoded and prefixed
                // with three underscores before sending; both branches then call Login with the
                // same arguments.
                if (StringUtils.isChinese(pwd)) {
                    pwd = RxEncodeTool.getBase64(pwd);
                    pwd = "___" + pwd;
                    Login(url, opparam, name, pwd, md5PwdType);
                } else {
                    Login(url, opparam, name, pwd, md5PwdType);
                }
                break;
            case R.id.activity_login_iv:
                if (!urlDialogFragment.isAdded())
                    urlDialogFragment.show(this.getFragmentManager(), "edit");
                break;
            case R.id.activity_login_qrscan:
                // The dialog only explains the camera use and does not request the permission; in
                // both branches LoginScaningActivity starts with "visibility" set to true.
                if (ContextCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    new AlertDialog.Builder(this)
                            .setTitle("权限申请说明")
                            .setMessage("为了识别条码信息，我们需要获取您设备的相机权限进行扫码")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("visibility", true);
                                    startActivity(LoginScaningActivity.class, bundle);
                                }
                            })
                            .create()
                            .show();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("visibility", true);
                    startActivity(LoginScaningActivity.class, bundle);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then a click on the header back view is simulated.
        super.onBackPressed();
        headTvBack.performClick();
    }

    /**
     * 登录
     */
    private void Login(String url, String opparam, final String name, final String pwd, String md5PwdType) {
        // The request is tagged with this activity, and optype is fixed at "3". The password goes
        // only in a header, while the name goes in a header and a form parameter. OkHttp rejects
        // non-ASCII header values, so the username header is left empty when the name passes
        // isChinese and the name then travels only as a parameter. isencryption is "1" exactly
        // when md5PwdType is non-empty.
        OkGo.<String>post(url + "/appserver/allService")
                .tag(this)
                .headers("optype", "3")
                .headers("opparam", opparam)
                .headers("username", StringUtils.isChinese(name) ? "" : name)
                .headers("userpass", pwd)
                .params("username", name)
                .params("encryptiontype", md5PwdType)
                .params("isencryption", md5PwdType.isEmpty() ? "" : "1")
                .execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        // A network failure closes the dialog and opens CompanyNameActivity with
                        // "default" set to true.
                        super.onError(response);
                        showToast(getStr(R.string.str_loginerr1));
                        dismissDialog();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("default", true);
                        startActivity(CompanyNameActivity.class, bundle);
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            JSONObject object = new JSONObject(response.body().toString());
                            // optString returns an empty string for absent keys, so a reply
                            // missing a field clears the value held from an earlier attempt.
                            String result = object.optString("result");
                            loginaccount = object.optString("loginaccount");
                            loginname = object.optString("loginname");
                            appticket = object.optString("appticket");
                            String msg = object.optString("errmsg");
                            loginticket = object.optString("loginticket");

                            checkurl = object.optString("checkurl");
                            checkpwd = object.optString("checkpwd");
                            ocrurl = object.optString("ocrurl");
                            taxiserialnum = object.optString("taxiserialnum", "");
                            validinvoicedate = object.optString("validinvoicedate", "");
                            // ocrurl 形如 "地址;userkey;token"
                            if (!ocrurl.isEmpty()) {
                                String[] parts = ocrurl.split(";");
                                if (parts.length == 3) {
                                    ocrurl = parts[0];
                                    userkey = parts[1];
                                    token = parts[2];
                                }
                            }
                            // Defaults apply when keys are absent: openocr and checktype fall back
                            // to "0" and ocrshowtype to "1".
                            openocr = object.optString("openocr", "0");
                            checktype = object.optString("checktype", "0");
                            ocrshowtype = object.optString("ocrshowtype", "1");
                            version = object.optString("version", "");
                            int versionnum = object.optInt("versionnum", 0);
                            updatepass = object.optString("updatepass", "");
                            String customercode = object.optString("customercode", "");
                            String issave = object.optString("isSaveInvoice", "");
                            boolean ispdf = object.optBoolean("ispdf", false);
                            JSONArray jsonArray = object.optJSONArray("form");
                            // These preferences are written before result is checked, so a
                            // rejected login still overwrites ispdf, isSaveInvoice, loginform and
                            // versionnum.
                            SpUtil.putBoolean(LoginActivity.this, "ispdf", ispdf);
                            SpUtil.putString(LoginActivity.this, "isSaveInvoice", issave);
                            if (jsonArray != null) {
                                // The form array is stored as its JSON text, and its absence
                                // stores an empty string.
                                SpUtil.putString(LoginActivity.this, "loginform", jsonArray != null ? jsonArray.toString() : "");
                            } else {
                                SpUtil.putString(LoginActivity.this, "loginform", "");
                            }
                            SpUtil.putInt(LoginActivity.this, "versionnum", versionnum);//版本号

                            // customercode is written only when non-empty, so an earlier stored
                            // code survives a reply without one.
                            if (!customercode.isEmpty()) {
                                SpUtil.putString(LoginActivity.this, "customercode", customercode);//客户编码
                            }
                            // With result "1", a versionnum of 10000009 saves and closes at once,
                            // while 10000010 or more hands the dialog, save and closing to
                            // checkLogin.
                            if ("1".equals(result)) {
                                if (versionnum >= 10000010) {
                                    checkLogin(name, customercode);
                                } else {
                                    dismissDialog();
                                    showToast(getStr(R.string.str_successlogin));
                                    save();
                                    AppManager.getAppManager().finishActivity(LoginActivity.this);
                                }
                            } else {
                                // On any other result the server's errmsg is shown; the parsed
                                // fields stay in memory but save is not called.
                                showToast(msg);
                                dismissDialog();
                            }
                        } catch (JSONException e) {
                            // A body that is not valid JSON shows the HTTP status code.
                            showToast("返回信息失败，错误码" + response.code());
                            e.printStackTrace();
                            dismissDialog();
                        }
                    }
                });
    }

    /**
     * 验证设备是否允许登录
     *
     * @param name 用户名
     */
    private void checkLogin(String name, String customercode) {

        // The device identifier is obtained from the name and customer code, then salted and
        // MD5-hashed. The request ticket is the MD5 of time, the hashed identifier, the name and a
        // second fixed suffix, in that order.
        iphoneid = RxDeviceTool.getIMEI(this, name, customercode);
        time = RxTimeTool.getTime();
        // With a null or empty identifier no request is sent; the dialog is closed and an error
        // toast shows the identifier value.
        if (iphoneid != null && !iphoneid.isEmpty()) {
            iphoneid = RxEncryptTool.MD5(iphoneid + "PHONE_ID_SALT_PLACEHOLDER");
            String ticket = RxEncryptTool.MD5(time + iphoneid + name + "CHECK_USED_SALT_PLACEHOLDER");
            String phoneremark = "手机厂商名：" + RxDeviceTool.getDeviceManufacturer()
                    + "，型号：" + RxDeviceTool.getSystemModel() + "，系统版本：" + RxDeviceTool.getSystemVersion()
                    + "，运营商：" + RxDeviceTool.getNetworkOperatorName(LoginActivity.this);
            try {
                // This request goes to a fixed host, not to the configured server address.
                OkGo.<String>post("http://appconfig.example/ClientAppConfig/customer/CheckPhoneUsed.do")
                        .tag(this)
                        .params("time", time)
                        .params("ticket", ticket)
                        .params("useraccount", name)
                        .params("customercode", customercode)
                        .params("siituserphoneid", iphoneid)
                        .params("phoneremark", phoneremark)
                        .execute(new StringCallback() {

                            @Override
                            public void onError(Response<String> response) {
                                super.onError(response);
                                showToast(getStr(R.string.srt_errorserver));
                                dismissDialog();
                            }

                            @Override
                            public void onSuccess(Response<String> response) {
                                KLog.i(response.body().toString());
                                try {
                                    JSONObject object = new JSONObject(response.body().toString());
                                    String result = object.optString("result");
                                    String msg = object.optString("errmsg");
                                    String returnTicket = object.optString("ticket");

                                    // Success needs result "1" and a returned ticket equal to the
                                    // MD5 of the hashed identifier, then time, then a third fixed
                                    // suffix. Here identifier comes before time, the reverse of
                                    // the request ticket. Only a match saves and closes the
                                    // screen.
                                    if ("1".equals(result)) {
                                        String expectedTicket = RxEncryptTool.MD5(iphoneid + time + "RETURN_TICKET_SALT_PLACEHOLDER");
                                        if (expectedTicket.equals(returnTicket)) {
                                            showToast(getStr(R.string.str_successlogin));
                                            save();
                                            AppManager.getAppManager().finishActivity(LoginActivity.this);
                                        } else {
                                            showToast(getStr(R.string.str_loginerr) + expectedTicket);
                                        }
                                    } else {
                                        // When errmsg is empty the message is read from the
                                        // errormsg key instead.
                                        showToast(msg.isEmpty() ? object.optString("errormsg") : msg);
                                    }
                                } catch (Exception e) {
                                    showToast(e.toString());
                                    e.printStackTrace();
                                    dismissDialog();
                                }

                                // This runs after the try block for every reply, so the dialog
                                // closes whether the ticket matched or not.
                                dismissDialog();
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                dismissDialog();
            }
        } else {
            dismissDialog();
            showToast(getStr(R.string.str_loginerr) + " iphoneid:" + iphoneid);
        }
    }

    /**
     * 获取模板
     */
    private void getTemplate() {
        // Posts to the server address, reads template.results, converts it to a list of
        // OcrInfoModel with Gson and stores it under "template". Parse failures are only printed.
        // The call is asynchronous, so the activity may already be finishing when it returns.
        OkGo.<String>post(url + "/app/getOcrTemplate.do")
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        KLog.i(response.body().toString());
                        try {
                            JSONObject object = new JSONObject(response.body().toString());
                            JSONObject ocrObject = object.getJSONObject("template");
                            JSONArray arrays = ocrObject.getJSONArray("results");
                            // The TypeToken subclass keeps the generic element type that erasure
                            // would otherwise lose, so Gson builds OcrInfoModel items.
                            Type type = new TypeToken<List<OcrInfoModel>>() {
                            }.getType();
                            List list = new Gson().fromJson(arrays.toString(), type);
                            SpUtil.putList(LoginActivity.this, "template", list);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void save() {
        // OCR settings and the template are written only when openocr is "3"; otherwise the values
        // stored earlier under those keys are left as they were.
        if (openocr.equals("3")) {
            getTemplate();
            SpUtil.putString(this, "ocrurl", ocrurl);
            SpUtil.putString(this, "userkey", userkey);
            SpUtil.putString(this, "token", token);
            SpUtil.putString(this, "taxiserialnum", taxiserialnum);
            SpUtil.putString(this, "validinvoicedate", validinvoicedate);
        }
        SpUtil.putString(this, "checkurl", checkurl);
        SpUtil.putString(this, "checkpwd", checkpwd);
        SpUtil.putString(this, "loginname", loginname);
        SpUtil.putString(this, "loginaccount", loginaccount);
        // The login ticket is stored under the key "loginkey", not "loginticket", so readers must
        // use that key.
        SpUtil.putString(this, "loginkey", loginticket);
        SpUtil.putString(this, "appticket", appticket);
        SpUtil.putString(this, "openocr", openocr);
        SpUtil.putString(this, "checktype", checktype);
        SpUtil.putString(this, "ocrshowtype", ocrshowtype);
        SpUtil.putString(this, "version", version);
        SpUtil.putString(this, "updatepass", updatepass);
        // The installed app's version code is stored next to the login data.
        SpUtil.putInt(this, "AppVersionCode", AppTools.getAppVersionCode(this));
    }

    @Override
    public void doBusiness(Context context) {

    }

    @Override
    public boolean isRegisterEventBus() {
        // Returning true registers the screen for events, which lets receiveEvent take the code 13
        // address updates.
        return true;
    }

}
