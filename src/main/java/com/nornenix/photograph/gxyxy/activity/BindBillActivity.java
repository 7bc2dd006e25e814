/*
 * Lets the user supply a bill code by scanning with the live camera, picking an image to decode,
 * or typing it, and then opens BillDetailsActivity with that code. initView builds the scanner and
 * wires the clicks, and doBusiness loads the stored server url and login account that the later
 * steps check. Scan results go through analyzeCallback, which picks one of three code formats. A
 * code starting with "JSON=" is decrypted and can store server and login data in SpUtil and sign
 * in through Login before moving on. The back action either just closes or returns to
 * StaydoActivity, depending on the isfragment flag.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.BaseFragmentActivity;
import com.nornenix.photograph.gxyxy.util.RxEncryptTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.config.ISListConfig;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BindBillActivity extends BaseFragmentActivity {
    /**
     * Both are filled in doBusiness; an empty url stops a manual submit, and an empty loginid
     * makes the JSON scan path sign in first.
     */
    private String url = "", loginid = "";
    private String strBillCode = "";

    private ImageButton BtnOk;
    private EditText editText;

    private CaptureFragment captureFragment;
    private ImageButton Iblight;

    /**
     * isOpen mirrors the torch state so each tap on the light button flips it; isfragment comes
     * from the launching intent and is passed on to the next screen.
     */
    public boolean isOpen = false, isfragment = false;

    /**
     * Request code passed to the image picker and checked again in onActivityResult to spot its
     * result.
     */
    private final int REQUEST_IMGCODE = 0x01;

    @Override
    public void bindLayout() {
        setContentView(R.layout.activity_bind_bill);
    }

    @Override
    public void initView() {

        BtnOk = (ImageButton) findById(R.id.activity_bind_btn);
        editText = (EditText) findById(R.id.activity_bind_et1);
        Iblight = (ImageButton) findById(R.id.activity_bind_iblight);

        headTvBack.setVisibility(View.VISIBLE);
        headBtnLeft.setVisibility(View.GONE);
        headBtnRight.setVisibility(View.GONE);
        headTvRight.setVisibility(View.VISIBLE);
        headTitle.setText(getStr(R.string.bindStr));
        headTvRight.setText(getStr(R.string.str_selimg));

        // The fragment gets the zxing_camera layout and analyzeCallback before it is placed in the
        // container, so each live decode reaches onAnalyzeSuccess.
        captureFragment = new CaptureFragment();
        CodeUtils.setFragmentArgs(captureFragment, R.layout.zxing_camera);
        captureFragment.setAnalyzeCallback(analyzeCallback);
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_bind_container, captureFragment).commit();

        Iblight.setOnClickListener(this);
        headTvRight.setOnClickListener(this);
        headTvBack.setOnClickListener(this);
        BtnOk.setOnClickListener(this);

    }

    @Override
    public void doBusiness(Context mContext) {
        // These values are read once per launch, so a server url stored later by a scan only
        // changes the url field on the next launch; Login is passed the scanned address directly.
        url = SpUtil.getString(this, "url", "");
        loginid = SpUtil.getString(this, "loginaccount", "");

        // Defaults to false when the caller sets no extra, which makes back navigation open
        // StaydoActivity.
        isfragment = getIntent().getBooleanExtra("isfragment",false);
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.activity_bind_btn:
                // Text is trimmed first, so input of only spaces counts as empty and shows the
                // empty-input toast.
                strBillCode = editText.getText().toString().trim();
                if (strBillCode.isEmpty()) {
                    showToast(getStr(R.string.str_inputempty));
                    return;
                }
                if (url.isEmpty()) {
                    showToast(getStr(R.string.str_noservertips));
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("barcode", strBillCode);
                bundle.putBoolean("isfragment", isfragment);
                // The "id" extra is forwarded unchanged and is 0 when the caller gave none; the
                // same pattern recurs wherever the next screen starts.
                bundle.putLong("id", getIntent().getLongExtra("id",0));
                startActivity(BillDetailsActivity.class, bundle);
                AppManager.getAppManager().finishActivity(this);
                break;
            case R.id.activity_bind_iblight:
                // CodeUtils is told the torch state, and the icon is set to the action the next
                // tap will perform.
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
            case R.id.head_tv_left:
                // Opened as a fragment host, the screen just closes; otherwise StaydoActivity is
                // opened with the same id, this activity is finished, and a slide-out animation
                // plays.
                if (isfragment){
                    finish();
                }else {
                    Bundle bundle1 = new Bundle();
                    bundle1.putLong("id", getIntent().getLongExtra("id",0));
                    startActivity(StaydoActivity.class, bundle1);
                    AppManager.getAppManager().finishActivity(this);
                    overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
                }
                break;
            case R.id.head_tv_right:
                toSelectorImg();
                break;
        }
    }

    /**
     * 二维码扫码结果
     */
    CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
            // Decides the code format: exactly three parts after splitting on "_" means an
            // underscore-delimited code, then a "JSON=" prefix, otherwise the raw text is the bill
            // code.
            String[] arr = result.split("_");

            // String.split drops trailing empty parts, so "A_B_C" gives three parts and matches,
            // while "A_B_" gives two and falls through; "A_B_C_D" also falls through.
            if ((arr.length - 1) == 2) {

                // Takes the text between the first and last underscore, e.g. "A_B_C" gives "B";
                // for "A__C" it gives "", and the auto-click below then shows the empty-input
                // toast.
                String billCode = result.substring(result.indexOf("_") + 1, result.lastIndexOf("_"));
                editText.setText(billCode);
                // The full scanned text is stored with the bill code itself as the key, so it can
                // be looked up by code later.
                SpUtil.putString(BindBillActivity.this,billCode,result);
                // Simulates the submit button, so the scan goes through the same empty-input and
                // missing-server checks as typed input.
                BtnOk.performClick();

            }else if (result.startsWith("JSON=")){       //带参数链接
                // Drops the 5-character "JSON=" prefix; the rest must decrypt to a JSON object, or
                // the JSONException branch shows the bad-code toast.
                String encryptedJson = result.substring(5);
                try {
                    JSONObject jsonObject = new JSONObject(RxEncryptTool.decrypt128(encryptedJson));

                    // optString returns "" for absent keys, so every field below is optional and
                    // each store is guarded by an isEmpty check.
                    String serverurl = jsonObject.optString("serverurl");      //自动获取的地址
                    String opparam = jsonObject.optString("opparam");          //登录信息
                    String logininfo = jsonObject.optString("logininfo");      //登录信息
                    String barcode = jsonObject.optString("barcode");          //账单条码
                    String typeFlag = jsonObject.optString("typeflag","");  //账单代码标志

                    if (!opparam.isEmpty())
                        SpUtil.putString(BindBillActivity.this,"opparam",opparam);
                    if (!logininfo.isEmpty())
                        SpUtil.putString(BindBillActivity.this,"logininfo",logininfo);
                    if (!barcode.isEmpty())
                        editText.setText(barcode);
                    if(!serverurl.isEmpty()){
                        // Cuts the address after its last "SiitApp", e.g. "a/SiitApp/b" becomes
                        // "a/SiitApp"; addresses without it are stored as given.
                        if (serverurl.contains("SiitApp")) {//截到SiitApp为止，没有时用原地址
                            serverurl = serverurl.substring(0,serverurl.lastIndexOf("SiitApp")) + "SiitApp";
                        }
                        SpUtil.putString(BindBillActivity.this,"url",serverurl);
                    }
                    // With no stored account the code signs in first and only Login moves on; with
                    // an account, it moves straight on only when the code carried a server url,
                    // otherwise it just fills the barcode field.
                    if (loginid.isEmpty()){
                        // The type flag is stored under "type" plus the barcode, so an empty
                        // barcode shares the key "type".
                        SpUtil.putString(BindBillActivity.this,"type" + barcode,typeFlag);
                        Login(serverurl.isEmpty() ? url : serverurl,opparam,logininfo,barcode);//码里没有地址时用已设置的地址
                    }else {
                        if (!serverurl.isEmpty()) {
                            SpUtil.putString(BindBillActivity.this,"type" + barcode,typeFlag);
                            Bundle bundle = new Bundle();
                            bundle.putString("barcode", barcode);
                            bundle.putBoolean("isfragment", isfragment);
                            bundle.putLong("id", getIntent().getLongExtra("id",0));
                            startActivity(BillDetailsActivity.class, bundle);
                            AppManager.getAppManager().finishActivity(BindBillActivity.this);
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(getStr(R.string.srt_errorQrcode));
                }


            } else {
                // Any other text is taken whole as the bill code and submitted through the same
                // button checks.
                editText.setText(result);
                BtnOk.performClick();
            }
        }

        @Override
        public void onAnalyzeFailed() {
            showToast(getStr(R.string.srt_errorQrcode));
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs only for the picker's own request when the user confirmed a choice and data came
        // back.
        if (requestCode == REQUEST_IMGCODE && resultCode == RESULT_OK && data != null) {
            // Only the first chosen path is decoded; a null or empty list throws inside the try
            // and is just logged.
            List<String> pathList = data.getStringArrayListExtra("result");
            try {
                CodeUtils.analyzeBitmap(pathList.get(0).toString(), new CodeUtils.AnalyzeCallback() {
                    @Override
                    public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
                        // A decoded image only fills the field and does not auto-submit, unlike a
                        // live scan; the user still presses the button.
                        editText.setText(result);
                    }

                    @Override
                    public void onAnalyzeFailed() {
                        showToast(getStr(R.string.srt_errorQrcode));
                        // Clears the field so text from an earlier decode is not kept after a
                        // failure.
                        editText.setText("");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void toSelectorImg() {
        // Picker settings for one image without camera or cropping; the result comes back through
        // onActivityResult with REQUEST_IMGCODE.
        ISListConfig config = new ISListConfig.Builder().multiSelect(true) // 是否多选
                .btnText(getStr(R.string.str_sure))      // 确定按钮文字
                .rememberSelected(false)                // 是否开启图片选择记忆
                .btnTextColor(Color.WHITE)                  // 确定按钮文字颜色
                .statusBarColor(Color.parseColor("#d33e3d"))          // 状态栏颜色
                .backResId(R.mipmap.back)             // 标题栏返回键图标
                .title(getStr(R.string.str_seletorqr))                       // 标题
                .titleColor(Color.WHITE)                    // 标题文字颜色
                .titleBgColor(ContextCompat.getColor(this,R.color.main_head_color))                   // 标题栏背景色
                .allImagesText(getStr(R.string.str_seletorxc))                 // “所有图片”字样
                .needCrop(false)        // 是否开启裁剪功能
                .cropSize(1, 1, 200, 200)  // 裁剪宽高比，裁剪后图片宽高
                .needCamera(false)       // 是否需要显示相机
                .maxNum(1)              // 最大选择图片数量
                .build();
        ISNav.getInstance().toListActivity(this, config, REQUEST_IMGCODE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the header back view is clicked so that widgetClick's
        // back routing runs too.
        headTvBack.performClick();
    }

    /**
     * Posts the sign-in to the server's "/appserver/allService" path with optype "3" and the
     * opparam and logininfo values as headers; the reply decides whether the bill screen opens.
     */
    private void Login(final String url,String opparam,String logininfo,final String barcode){

        // Tagging the request with the activity groups it under this screen in OkGo's request
        // tags.
        OkGo.<String>post(url + "/appserver/allService")
                .tag(this)
                .headers("optype","3")
                .headers("opparam",opparam)
                .headers("logininfo",logininfo)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response.body().toString());

                            String result = jsonObject.optString("result");
                            String loginaccount = jsonObject.optString("loginaccount");
                            String loginname = jsonObject.optString("loginname");
                            String appticket = jsonObject.optString("appticket");
                            String errmsg = jsonObject.optString("errmsg");
                            String loginticket = jsonObject.optString("loginticket");
                            String checkurl = jsonObject.optString("checkurl");
                            // openocr and checktype are parsed with defaults but never used or
                            // stored below.
                            String openocr = jsonObject.optString("openocr","0");
                            String checktype = jsonObject.optString("checktype","0");
                            String ocrshowtype = jsonObject.optString("ocrshowtype","1");

                            // Only a "result" of "1" counts as success; any other value shows the
                            // server's errmsg, which may be empty.
                            if ("1".equals(result)) {
                                SpUtil.putString(BindBillActivity.this, "checkurl", checkurl);
                                SpUtil.putString(BindBillActivity.this, "loginname", loginname);
                                SpUtil.putString(BindBillActivity.this, "loginaccount", loginaccount);
                                SpUtil.putString(BindBillActivity.this, "checkurl", checkurl);
                                SpUtil.putString(BindBillActivity.this, "appticket", appticket);
                                // The response's loginticket is saved under the key "loginkey",
                                // not under its own name.
                                SpUtil.putString(BindBillActivity.this, "loginkey", loginticket);
                                SpUtil.putString(BindBillActivity.this,"ocrshowtype",ocrshowtype);

                                Bundle bundle = new Bundle();
                                bundle.putString("barcode", barcode);
                                bundle.putBoolean("isfragment", isfragment);
                                bundle.putLong("id", getIntent().getLongExtra("id",0));
                                startActivity(BillDetailsActivity.class, bundle);
                                // This screen is finished only after a successful sign-in, so on
                                // failure the user stays here and can scan again.
                                AppManager.getAppManager().finishActivity(BindBillActivity.this);

                            } else {
                                showToast(errmsg);
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            showToast(getStr(R.string.srt_errorserver));
                        }
                        // Runs on every path after parsing, including the JSON error, so the
                        // dialog is always dismissed once a reply arrives.
                        dismissDialog();
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        // Network or HTTP failures show the generic server-error toast and also
                        // dismiss the dialog.
                        showToast(getStr(R.string.srt_errorserver));
                        dismissDialog();
                    }
                });
    }
}
