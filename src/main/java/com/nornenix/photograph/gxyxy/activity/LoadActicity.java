/*
 * Runs the launch screen, which signs the user in before handing off to the camera flow or the
 * main screen. onStart shows a first-run consent dialog or goes straight to getPermission. Once
 * storage permission is settled, a launch URI starts a remote login chain: handleSsoLaunchUri,
 * then GetServerUrl, then Login, then checkLogin when the server version calls for it, and finally
 * sucess. Without a launch URI, the values saved earlier in SpUtil decide between checkLogin and
 * toActivity. The login fields are filled by Login's response and written to SpUtil by sucess, and
 * most failure paths end in ReBack, which opens MainActivity.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.demo.DemoWebActivity;
import com.nornenix.photograph.gxyxy.greendao.BillBeanDao;
import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.module.OcrInfoModel;
import com.nornenix.photograph.gxyxy.util.AppTools;
import com.nornenix.photograph.gxyxy.util.DataCleaner;
import com.nornenix.photograph.gxyxy.util.FileUtils;
import com.nornenix.photograph.gxyxy.util.RxDeviceTool;
import com.nornenix.photograph.gxyxy.util.RxEncryptTool;
import com.nornenix.photograph.gxyxy.util.RxFileTool;
import com.nornenix.photograph.gxyxy.util.RxTimeTool;
import com.nornenix.photograph.gxyxy.util.RxZipTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.util.StringUtils;
import com.nornenix.photograph.gxyxy.util.ToolsConf;
import com.nornenix.photograph.gxyxy.util.ZipUtil;
import com.briretor.ocr.Utils;
import com.socks.library.KLog;
import com.tencent.bugly.crashreport.CrashReport;
import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**启动界面
 */
public class LoadActicity extends Activity {

    /**
     * Login results kept between the asynchronous callbacks. Login's response fills them, and
     * sucess persists them; a field the response lacks becomes an empty string, or the default
     * given to optString.
     */
    private String loginaccount = "";
    private String loginname = "";
    private String appticket = "";
    private String loginticket = "";
    private String openocr = "";
    private String yzj_ticket = "";
    private String serverurl = "";
    private String checkurl = "";
    private String checktype = "";
    private String ocrshowtype = "";
    private String version = "";
    private String time = "";
    private String iphoneid = "";
    private String barcode = "";
    /**
     * Login reads ocrurl as a whole ";"-separated value and, when it has exactly three parts,
     * splits it into address, userkey and token; otherwise ocrurl keeps the full string and
     * userkey and token stay empty.
     */
    private String ocrurl = "";
    private String userkey = "";/**user-key*/
    private String token = "";/**token*/
    /**
     * Counts GetServerUrl responses that reached onSuccess; Login's onError reads it to cap how
     * many times the server address is fetched again.
     */
    private int errindex = 0;
    /**
     * The data URI of the launching intent. Non-null means a URI launch that takes the remote
     * login chain; null means a plain launch that reuses saved login values.
     */
    private Uri data = null;
    /**
     * Request code passed to requestPermissions in getPermission and matched in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_WRITE_PERMISSION = 2;
    /**
     * Created on the first call to showSecurityDialog and reused afterwards, so repeated onStart
     * calls do not stack new dialogs.
     */
    private AlertDialog alertDialog = null;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_load);
        // The URI is captured once here, and every routing branch later reads it from the field.
        data = getIntent().getData();
        QMUIStatusBarHelper.translucent(this);//状态栏透明
        QMUIStatusBarHelper.setStatusBarLightMode(this);//状态栏文字反色
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible. "isfirst" defaults to true, so the
        // consent dialog shows until the agree button stores false; the cancel button stores true
        // and finishes.
        if (SpUtil.getBoolean(LoadActicity.this,"isfirst",true)){
            showSecurityDialog();
        }else {
            getPermission();
        }
    }


    /**
     * The common exit to MainActivity. It initialises the scan library and crash reporting, may
     * wipe saved login data, then starts MainActivity and finishes this activity so Back does not
     * return here.
     */
    private void toActivity() {
        ZXingLibrary.initDisplayOpinion(LoadActicity.this);//二维码扫描库
        AppTools.version(this);
        // The stored version code falls back to 15 when none has been saved; sucess writes the
        // installed version code under this key after each successful login.
        int AppVersionCode = SpUtil.getInt(this, "AppVersionCode", 15);
        // Example: with 15 stored and an installed version code of 20, the saved login keys, the
        // versionnum and the customer code are cleared, so the next plain launch takes the
        // toActivity branch because versionnum is 0.
        if (AppTools.getAppVersionCode(this) > AppVersionCode) {//当版本不同的时候清除缓存
            SpUtil.putString(LoadActicity.this, "loginname", "");
            SpUtil.putString(LoadActicity.this, "loginaccount", "");
            SpUtil.putString(LoadActicity.this, "loginkey", "");
            SpUtil.putString(LoadActicity.this, "appticket", "");
            SpUtil.putInt(LoadActicity.this, "versionnum", 0);
            SpUtil.putString(LoadActicity.this, "customercode", "");
        }

        DataCleaner.clearDataIfCodeMatches(this);
        //bugly
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", true);
        // startActivity comes before finish, so this screen is removed only after MainActivity has
        // been requested.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }


    /**
     * Parses the launch URI's "json" query parameter and saves the routing values it holds. When a
     * customer code is present it starts the server-address lookup. An unparseable json value or
     * an empty customer ends in ReBack with a message.
     */
    private void handleSsoLaunchUri(Uri uri) {
        String json = uri.getQueryParameter("json");
        // Kept in a field because Login sends it later as the "ticket" form parameter.
        yzj_ticket = uri.getQueryParameter("yzj_ticket");
        JSONObject jsondata = null;
        try {
            jsondata = new JSONObject(json);
            KLog.i("单点登录传入参数", uri.getScheme() + "://" + uri.getHost());
        } catch (JSONException e) {
            e.printStackTrace();
            ReBack(getString(R.string.str_starterr));
            KLog.e("传入Json格式错误",json);
            return;
        }
        String type = jsondata.optString("type", "");
        barcode = jsondata.optString("barcode", "");
        String mathed = jsondata.optString("mathed", "scan");
        String customer = jsondata.optString("customer", "");
        String useraccount = jsondata.optString("useraccount", "");
        String ticket = jsondata.optString("ticket", "");
        String time = jsondata.optString("time", "");
        // A current timestamp is generated only when time, ticket and useraccount are all missing.
        // If any one of them is present, time stays as passed, which may be empty.
        if (time.isEmpty()&&ticket.isEmpty()&&useraccount.isEmpty()){
            time= RxTimeTool.getTime();
        }
        JSONObject exappparam= (JSONObject) jsondata.opt("exappparam");
        SpUtil.putString(LoadActicity.this, "mathed", mathed);
        // The type is stored under a key built from the barcode. For barcode "A1" the key is
        // "typeA1", so each barcode keeps its own type.
        SpUtil.putString(LoadActicity.this, "type" + barcode, type);
        SpUtil.putString(LoadActicity.this, "customer", customer);
        SpUtil.getString(LoadActicity.this, "url", "");
        // An empty customer code leaves no way to look up a server, so the flow falls back to the
        // main screen.
        if (!"".equals(customer)) {//customer不为空
            GetServerUrl(customer, useraccount, ticket, time, barcode, type);
        } else {
            ReBack(getString(R.string.str_codeempty));//获取地址为空
        }

    }


    /**
     * 获取serverurl
     */
    private void GetServerUrl(String customer, String username, String pass, String time, String barcode, String type) {
        // Asks the config service for the customer's server path. The ticket is the MD5 string of
        // time + customer + a fixed suffix, which the service can recompute from the same time and
        // customer it receives. A result of "1" with a non-empty path moves on to Login; any other
        // response ends in ReBack.
        OkGo.<String>post("http://appconfig.example/AppConfig/customer/findAppInfoByCode.do")
                .tag(this)
                .params("customercode", customer)
                .params("time", time)
                .params("ticket", RxEncryptTool.encryptMD5ToString(time + customer + "YOUR_TICKET_SALT"))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        KLog.i(response.body());
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            String result = jsonObject.optString("result");
                            String errmsg = jsonObject.optString("errmsg");
                            String serverpath = jsonObject.optString("serverpath");
                            // Counted before the result is checked, so a response reporting
                            // failure also counts. That path ends in ReBack anyway, so the count
                            // matters only for Login's retries.
                            errindex++;
                            if ("1".equals(result) && !serverpath.equals("")) {//获取地址成功
                                if (serverpath.contains("SiitApp")) {//截到SiitApp为止，没有时用原地址
                                    serverpath = serverpath.substring(0, serverpath.lastIndexOf("SiitApp")) + "SiitApp";
                                }
                                SpUtil.putString(LoadActicity.this, "url", serverpath);
                                Login(serverpath, time, username, pass, customer, barcode, type);
                            } else {
                                ReBack(customer+errmsg);//获取地址失败
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ReBack(getString(R.string.str_Exception)+e.toString());//程序异常
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        ReBack(customer+getString(R.string.srt_errorserver));//服务器异常
                    }
                });
    }

    /**
     * 登陆
     */
    private void Login(String serverurl, String time, String name, String pwd, String customer, String barcode, String type) {
        // Stored in a field because getTemplate builds its URL from serverurl after this call
        // returns.
        this.serverurl = serverurl;
        // Logs in against the customer's server. The username header is blanked when
        // StringUtils.isChinese accepts the name, while the form parameter still carries the name.
        // A transport error refetches the address while errindex < 3. Trace: lookup success makes
        // errindex 1, a failed login refetches, success makes it 2, another failure refetches,
        // making it 3, and a third failure calls ReBack. So at most three login attempts are made.
        OkGo.<String>post(serverurl + "/appserver/allService")
                .tag(this)
                .headers("optype", "3")
                .headers("time", time)
                .headers("username", StringUtils.isChinese(name) ? "" : name)
                .headers("userpass", pwd)
                .headers("customer", customer)
                .params("username", name)
                .params("ticket", yzj_ticket)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        if (errindex < 3) {//地址异常，服务器异常重新获取地址
                            GetServerUrl(customer, name, pwd, time, barcode, type);//重新获取地址再次登录
                        } else {
                            ReBack(customer+getString(R.string.srt_errorserver));
                        }
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            String result = jsonObject.optString("result");
                            loginaccount = jsonObject.optString("loginaccount");
                            loginname = jsonObject.optString("loginname");
                            appticket = jsonObject.optString("appticket");
                            String errmsg = jsonObject.optString("errmsg");
                            loginticket = jsonObject.optString("loginticket");
                            checkurl = jsonObject.optString("checkurl");
                            openocr = jsonObject.optString("openocr", "0");
                            checktype = jsonObject.optString("checktype", "0");
                            ocrshowtype = jsonObject.optString("ocrshowtype", "1");
                            version = jsonObject.optString("version", "");
                            int versionnum = jsonObject.optInt("versionnum", 0);
                            String customercode = jsonObject.optString("customercode", "");
                            // ocrurl may pack three values separated by ";". Example: "u;k;t"
                            // gives ocrurl "u", userkey "k" and token "t". Two or four parts leave
                            // the fields as described at their declaration.
                            ocrurl = jsonObject.optString("ocrurl");//;隔开：地址;user-key;token
                            if (!ocrurl.isEmpty()) {//如果不为空
                                String[] split = ocrurl.split(";");
                                if (split.length == 3) {
                                    ocrurl = split[0];
                                    userkey = split[1];
                                    token = split[2];
                                }
                            }
                            // Saved before the result check, so a rejected login still updates
                            // versionnum, and a later plain launch branches on it.
                            SpUtil.putInt(LoadActicity.this, "versionnum", versionnum);
                            if (!customercode.isEmpty()) {
                                SpUtil.putString(LoadActicity.this, "customercode", customercode);
                            }
                            if ("1".equals(result)) {
                                // Versions at or above this threshold must also pass the device
                                // check. istomain false makes checkLogin finish with sucess rather
                                // than opening the main screen.
                                if (versionnum >= 10000010) {//新的登录验证
                                    checkLogin(name, customercode, false);
                                } else {
                                    sucess();
                                }
                            } else {
                                ReBack(customer+errmsg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ReBack(getString(R.string.str_Exception));//程序异常
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {//点击返回键的时候直接进入主界面
        // Back skips any pending login and goes to the main screen without a message. Requests
        // still in flight are not cancelled here.
        ReBack("");
    }

    /**
     * Shows Msg as a toast unless it is empty, then leaves through toActivity. Each failure path
     * in the remote login chain ends here.
     */
    private void ReBack(String Msg) {
        if (!Msg.isEmpty()){
            Toast.makeText(this, Msg, Toast.LENGTH_SHORT).show();
        }
        toActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the code sent by getPermission is handled; other codes fall through with nothing
        // done.
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION:
                // The resource unpacking runs only when both permissions are granted. If either is
                // refused, the routing below still runs, but without unpacking.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    Decompressip();//解压缩
                    try {
                        if (data != null) {//单点登录
                            handleSsoLaunchUri(data);
                        } else {//快捷按钮
                            int versionnum = SpUtil.getInt(LoadActicity.this, "versionnum", 0);
                            String customer = SpUtil.getString(LoadActicity.this, "customercode");
                            String loginaccount = SpUtil.getString(LoadActicity.this, "loginaccount", "");
                            if (versionnum >= 10000010) {//新的登录验证
                                checkLogin(loginaccount, customer, true);
                            } else {
                                toActivity();
                            }
                        }
                    } catch (Exception e) {
                        ReBack("");
                        KLog.e(data + "start camera fail", e);
                    }
                } else {
                    // After the refusal toast, the flow continues the same way as a granted
                    // launch, so the user still reaches a screen.
                    Toast.makeText(this, "请开启权限", Toast.LENGTH_SHORT).show();
                    try {
                        if (data != null) {//单点登录
                            handleSsoLaunchUri(data);
                        } else {//快捷按钮
                            int versionnum = SpUtil.getInt(LoadActicity.this, "versionnum", 0);
                            String customer = SpUtil.getString(LoadActicity.this, "customercode");
                            String loginaccount = SpUtil.getString(LoadActicity.this, "loginaccount", "");
                            if (versionnum >= 10000010) {//新的登录验证
                                checkLogin(loginaccount, customer, true);
                            } else {
                                toActivity();
                            }
                        }
                    } catch (Exception e) {
                        ReBack("");
                        KLog.e(data + "start camera fail", e);
                    }
                }
                break;
        }
    }


    //解压缩资源压缩包
    public void Decompressip() {
        // Runs in the background, in parallel with the login requests; nothing waits for it and
        // onPostExecute does nothing. The zip is copied into the directory and unpacked there.
        // Unpacking is attempted even when the directory check fails, and its IOException is only
        // logged.
        new AsyncTask<Void, Void, Void>() {
            //加载，解压缩
            @Override
            protected Void doInBackground(Void... voids) {
                if (RxFileTool.createOrExistsDir(ToolsConf.getZipPath(LoadActicity.this))) {
                    String path = ToolsConf.getZipPath(LoadActicity.this) + ToolsConf.ZIP_NAME;
                    try {//拷贝zip
                        ZipUtil.copyBigDataToSD(LoadActicity.this, path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String zippath = ToolsConf.getZipPath(LoadActicity.this) + ToolsConf.ZIP_NAME;
                try {
                    RxZipTool.unzipFile(zippath, ToolsConf.getZipPath(LoadActicity.this));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The static bInited flag limits resource loading to once per process, so later
                // launches within the same process skip LoadRes.
                Utils ocrutils = new Utils();
                if (!Utils.bInited) {
                    ocrutils.LoadRes(ToolsConf.getZipPath(LoadActicity.this) + ToolsConf.OCRPath);//加载
                    Utils.bInited = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

            }
        }.execute();

    }

    /*
     * 用户登录验证
     * */
    private void checkLogin(String loginaccount, String customercode, boolean istomain) {
        // Checks the device identity with the config service. time and the hashed iphoneid are
        // stored in fields because the response handler recomputes the expected return ticket from
        // them. istomain true ends in toActivity; false ends in sucess.
        iphoneid = RxDeviceTool.getIMEI(this, loginaccount, customercode);//得到 iphoneid
        // Without a device id no ticket can be built, so the activity finishes with a toast and no
        // screen is opened.
        if (iphoneid.isEmpty()) {
            Toast.makeText(this, getString(R.string.str_loginerr) + " iphoneid:" + iphoneid, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // This is the same time value the response check uses. Overwriting the field before the
        // callback runs would make the return ticket fail to match.
        time = RxTimeTool.getTime();//得到当前时间
        // From here on, iphoneid holds the hashed value. That hash is what goes into the request,
        // into the ticket, and into the return-ticket check.
        iphoneid = RxEncryptTool.MD5(iphoneid + "YOUR_PHONE_ID_SALT");//对手机id进行MD5加密
        String ticket = RxEncryptTool.MD5(time + iphoneid + loginaccount + "YOUR_TICKET_SALT");//进行MD5加密
        String phoneremark = "手机厂商名：" + RxDeviceTool.getDeviceManufacturer() + "，型号：" + RxDeviceTool.getSystemModel() + "，系统版本：" + RxDeviceTool.getSystemVersion();//手机信息做为登录备注
        try {
            // The ticket is MD5 of time + hashed id + account + a fixed suffix. The phone
            // manufacturer, model and system version are sent as a plain-text remark.
            OkGo.<String>post("http://appconfig.example/AppConfig/customer/CheckPhoneUsed.do")
                    .tag(this)
                    .params("time", time)
                    .params("ticket", ticket)
                    .params("useraccount", loginaccount)
                    .params("customercode", customercode)
                    .params("siituserphoneid", iphoneid)
                    .params("phoneremark", phoneremark)
                    .execute(new StringCallback() {
                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                            Toast.makeText(LoadActicity.this, getString(R.string.srt_errorserver), Toast.LENGTH_SHORT).show();
                            // A transport error clears the same saved login keys that toActivity
                            // clears on a version change, so the next plain launch takes the
                            // non-verified branch because versionnum is reset to 0.
                            SpUtil.putString(LoadActicity.this, "loginname", "");
                            SpUtil.putString(LoadActicity.this, "loginaccount", "");
                            SpUtil.putString(LoadActicity.this, "loginkey", "");
                            SpUtil.putString(LoadActicity.this, "appticket", "");
                            SpUtil.putInt(LoadActicity.this, "versionnum", 0);
                            SpUtil.putString(LoadActicity.this, "customercode", "");
                            toActivity();
                        }

                        @Override
                        public void onSuccess(Response<String> response) {
                            KLog.i(response.body().toString());
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().toString());
                                String result = jsonObject.optString("result");
                                String errmsg = jsonObject.optString("errmsg");
                                String return_ticket = jsonObject.optString("ticket");
                                // Success needs result "1" and a ticket equal to MD5 of hashed id
                                // + time + a fixed suffix. A mismatched ticket, or any other
                                // result, finishes the activity without opening another screen.
                                if ("1".equals(result)) {
                                    String s = RxEncryptTool.MD5(iphoneid + time + "YOUR_RETURN_TICKET_SALT");
                                    if (s.equals(return_ticket)) {
                                        if (istomain) {
                                            toActivity();
                                        } else {
                                            sucess();
                                        }
                                    } else {
                                        Toast.makeText(LoadActicity.this, getString(R.string.str_loginerr) + s, Toast.LENGTH_LONG).show();
                                        finish();
                                    }
                                } else {
                                    // The message is read from "errmsg", with "errormsg" used when
                                    // the first is empty.
                                    Toast.makeText(LoadActicity.this, errmsg.isEmpty() ? jsonObject.optString("errormsg") : errmsg, Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } catch (Exception e) {
                                Toast.makeText(LoadActicity.this, e.toString(), Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                                finish();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(LoadActicity.this, e.toString(), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /*
     * 获取智能识别相关标签
     * */
    private void getTemplate() {


        // Fetches recognition templates from the customer's server. It expects
        // {"template":{"results":[...]}}, converts the array with Gson into a list of OcrInfoModel
        // and stores it under "template". There is no onError override, and a JSONException is
        // only logged, so a failure leaves the stored list as it was.
        OkGo.<String>post(serverurl + "/app/getOcrTemplate.do")
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        KLog.i(response.body().toString());
                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            JSONObject template = jsonObject.getJSONObject("template");
                            JSONArray datalistarray = template.getJSONArray("results");
                            Type listType = new TypeToken<List<OcrInfoModel>>() {
                            }.getType();//创建类型
                            Gson gson = new Gson();
                            List<OcrInfoModel> datalist = gson.fromJson(datalistarray.toString(), listType);
                            SpUtil.putList(LoadActicity.this, "template", datalist);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

    private void sucess() {
        // Only openocr "3" fetches templates and saves the recognition address and keys. The fetch
        // is asynchronous and may finish after this activity has closed.
        if (openocr.equals("3")) {//开启智能识别时保存识别配置
            getTemplate();//获取智能识别相关标签
            SpUtil.putString(LoadActicity.this, "ocrurl", ocrurl);
            SpUtil.putString(LoadActicity.this, "userkey", userkey);/**user-key*/
            SpUtil.putString(LoadActicity.this, "token", token);/**token*/
        }
        SpUtil.putString(LoadActicity.this, "checkurl", checkurl);//查验地址
        SpUtil.putString(LoadActicity.this, "loginname", loginname);
        SpUtil.putString(LoadActicity.this, "loginaccount", loginaccount);
        SpUtil.putString(LoadActicity.this, "loginkey", loginticket);
        SpUtil.putString(LoadActicity.this, "appticket", appticket);
        SpUtil.putString(LoadActicity.this, "openocr", openocr);
        SpUtil.putString(LoadActicity.this, "checktype", checktype);
        SpUtil.putString(LoadActicity.this, "ocrshowtype", ocrshowtype);
        SpUtil.putString(LoadActicity.this, "version", version);
        // Recording the installed version code here keeps toActivity from wiping these login
        // values on later launches of the same version.
        SpUtil.putInt(LoadActicity.this, "AppVersionCode", AppTools.getAppVersionCode(this));

        Toast.makeText(getApplicationContext(), getString(R.string.str_successlogin), Toast.LENGTH_SHORT).show();//提交成功

        // With a barcode, this opens PhotoSelectorActivity on a bill record for that barcode;
        // without one it goes to the main screen with a message.
        if (!"".equals(barcode)) {
            SpUtil.putBoolean(this, "AtoA" + barcode, true);

            String path = null;
            // From Android 10 (Q) onward, the path is built under the app-specific external files
            // directory; on older versions it goes under shared external storage. Both end in
            // Bill_Path + barcode + separator.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                path = getExternalFilesDir("").getAbsolutePath() + ToolsConf.Bill_Path + barcode + File.separator;//拍照存放路径
            } else {
                path = Environment.getExternalStorageDirectory().getAbsolutePath() + ToolsConf.Bill_Path + barcode + File.separator;//拍照存放路径
            }
            // A return value of 1 leads to a new BillBean for this barcode. Any other value looks
            // up an existing record by its bound barcode first. Each branch opens
            // PhotoSelectorActivity with FLAG_ACTIVITY_FORWARD_RESULT and finishes this activity.
            if (FileUtils.createDir(path) == 1) {//路径不存在
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {//低于10的版本创建已拍摄的单子列表地址
                    if (!RxFileTool.isFileExists(Environment.getExternalStorageDirectory().getAbsolutePath() + ToolsConf.VIS_PATH)) {
                        FileUtils.CreateFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ToolsConf.VIS_PATH);
                    }
                }
                BillBean billBean = new BillBean();
                billBean.setName(barcode);
                billBean.setPath(path);
                billBean.setUser(loginname);
                billBean.setBindbarcode(barcode);
                DbUtil.getBillHelper().saveOrUpdate(billBean);//更新，替换本地数据
                Intent mIntent = new Intent();
                mIntent.putExtra("name", billBean.getName());
                mIntent.putExtra("path", billBean.getPath());
                mIntent.putExtra("id", billBean.getId());
                mIntent.putExtra("isfromApp", true);
                Intent intent = mIntent.setClass(LoadActicity.this, PhotoSelectorActivity.class).setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(intent);
                overridePendingTransition(R.anim.no_anim, R.anim.no_anim);//不要动画
                finish();
            } else {//存在查询是否有单子
                // When several records share the barcode, only the first one in the query result
                // is opened.
                List<BillBean> list = DbUtil.getBillHelper().queryBuilder().where(BillBeanDao.Properties.Bindbarcode.eq(barcode)).build().list();
                if (list != null) {
                    // An empty result list is handled like a null list: a new record is created
                    // with the computed path.
                    if (list.size() > 0) {//存在跳拍照页面
                        Intent mIntent = new Intent();
                        mIntent.putExtra("name", list.get(0).getName());
                        mIntent.putExtra("path", list.get(0).getPath());
                        mIntent.putExtra("id", list.get(0).getId());
                        mIntent.putExtra("isfromApp", true);
                        Intent intent = mIntent.setClass(LoadActicity.this, PhotoSelectorActivity.class).setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        startActivity(intent);
                        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);//不要动画
                        finish();
                    } else {//不存在
                        BillBean billBean = new BillBean();
                        billBean.setName(barcode);
                        billBean.setPath(path);
                        billBean.setUser(loginname);
                        billBean.setBindbarcode(barcode);
                        DbUtil.getBillHelper().saveOrUpdate(billBean);//更新，替换本地数据
                        Intent mIntent = new Intent();
                        mIntent.putExtra("name", billBean.getName());
                        mIntent.putExtra("path", billBean.getPath());
                        mIntent.putExtra("id", billBean.getId());
                        mIntent.putExtra("isfromApp", true);
                        Intent intent = mIntent.setClass(LoadActicity.this, PhotoSelectorActivity.class).setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        startActivity(intent);
                        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);//不要动画
                        finish();
                    }
                } else {//不存在
                    BillBean billBean = new BillBean();
                    billBean.setName(barcode);
                    billBean.setPath(path);
                    billBean.setUser(loginname);
                    billBean.setBindbarcode(barcode);
                    DbUtil.getBillHelper().saveOrUpdate(billBean);//更新，替换本地数据
                    Intent mIntent = new Intent();
                    mIntent.putExtra("name", billBean.getName());
                    mIntent.putExtra("path", billBean.getPath());
                    mIntent.putExtra("id", billBean.getId());
                    mIntent.putExtra("isfromApp", true);
                    Intent intent = mIntent.setClass(LoadActicity.this, PhotoSelectorActivity.class).setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intent);
                    overridePendingTransition(R.anim.no_anim, R.anim.no_anim);//不要动画
                    finish();
                }
            }
        }else {
            // No barcode means there is no bill to open, so the saved login is kept and the user
            // lands on the main screen.
            ReBack(getString(R.string.str_barcodeempty));//bar为空
        }
    }
    /**
     * 安全提示
     */
    private void showSecurityDialog() {
        // The consent dialog uses a custom layout, set on its window, with two clickable spans in
        // the text. It cannot be dismissed except through its two buttons.
        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(this).create();
        }
        alertDialog.show();
        // Turning off cancellation blocks Back and outside taps, so the user has to choose one of
        // the two buttons.
        alertDialog.setCancelable(false);
        Window window = alertDialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.firsttips_dialog);
            window.setGravity(Gravity.CENTER); // 此处可以设置dialog显示的位置为居中
            TextView tv_content = (TextView) window.findViewById(R.id.firsttv_content);
            TextView tv_cancel = (TextView) window.findViewById(R.id.firsttv_cancel);
            TextView tv_agree = (TextView) window.findViewById(R.id.firsttv_agree);
            SpannableStringBuilder spanStr = new SpannableStringBuilder();
            spanStr.append("    感谢您对本公司的支持!我们非常重视保护您的个人信息与隐私，依据最新的监管要求，我们特向您说明如下：为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《隐私政策》和《用户协议》内的所有条款。基于您的明示授权，我们可能会调取您的相机，存储空间等设备权限，您有权拒绝或取消授权;我们会采取严格的技术措施以保护您的信息安全；未经您同意，我们不会向第三方共享您的个人信息。");
            // The span offsets 85–91 and 92–98 are character positions in the text appended above.
            // Editing that text shifts them, so they must be recounted with it. Each span opens
            // DemoWebActivity with a different "title" extra.
            spanStr.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(LoadActicity.this, DemoWebActivity.class).putExtra("title","隐私政策"));
                }
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.qmui_config_color_red));
                    ds.setUnderlineText(false);
                }
            }, 85, 91, 0);
            // Same styling as the first span: a red link colour with the underline removed.
            spanStr.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(LoadActicity.this, DemoWebActivity.class).putExtra("title","用户协议"));
                }
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.qmui_config_color_red));
                    ds.setUnderlineText(false);
                }
            }, 92, 98, 0);
            //使clickspan生效
            tv_content.setMovementMethod(LinkMovementMethod.getInstance());
            // BufferType.SPANNABLE keeps the spans on the displayed text, so LinkMovementMethod
            // can route taps to them.
            tv_content.setText(spanStr, TextView.BufferType.SPANNABLE);
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Declining keeps "isfirst" true, so the dialog shows again on the next
                    // launch.
                    SpUtil.putBoolean(LoadActicity.this, "isfirst",true);
                    alertDialog.cancel();
                    finish();
                }
            });
            tv_agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Agreeing stores false so that later onStart calls skip the dialog, then
                    // continues into the permission step.
                    SpUtil.putBoolean(LoadActicity.this, "isfirst",false);
                    alertDialog.cancel();
                    getPermission();
                }
            });
        }
    }

    private void getPermission() {
        // Only the storage permission is checked here, although both storage and phone state are
        // requested. When storage is already granted, the flow continues without asking for phone
        // state.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Decompressip();//解压缩
            try {
                if (data != null) {//单点登录
                    handleSsoLaunchUri(data);
                } else {//快捷按钮
                    int versionnum = SpUtil.getInt(LoadActicity.this, "versionnum", 0);
                    String customer = SpUtil.getString(LoadActicity.this, "customercode");
                    String loginaccount = SpUtil.getString(LoadActicity.this, "loginaccount", "");
                    if (versionnum >= 10000010) {//新的登录验证
                        checkLogin(loginaccount, customer, true);
                    } else {
                        toActivity();
                    }
                }
            } catch (Exception e) {
                ReBack("");
                KLog.e(data + "start camera fail", e);
            }
        } else {
            // The answer comes back in onRequestPermissionsResult under the same request code, and
            // routing continues there.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, REQUEST_WRITE_PERMISSION);
        }
    }
}
