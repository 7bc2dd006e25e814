/*
 * Screen for changing the login password, with fields for the current, new and confirm passwords.
 * The server URL and account come from shared preferences. The optional rule text and regex come
 * from the intent and choose how the new password is checked. Valid input is AES-encoded with a
 * fixed key, hex-encoded and posted as operation type 11. On a "1" result the stored login values
 * are cleared and the login screen opens.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.util.RxEncryptTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.util.StringUtils;
import com.socks.library.KLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RevisePwdActivity extends BaseActivity {
    /**
     * url and loginaccount are read from preferences in initView. remark and pwdreg are intent
     * extras and may be null.
     */
    private String url = "", loginaccount = "", remark = "", pwdreg = "";
    private Button btn;
    private EditText editText1, editText2, editText3;
    private TextView textView, textShow;

    @Override
    public void bindLayout() {
        setContentView(R.layout.activity_revisepwd);
    }

    @Override
    public void initView() {
        headTvBack.setVisibility(View.VISIBLE);
        headBtnLeft.setVisibility(View.GONE);
        headBtnRight.setVisibility(View.GONE);
        headTitle.setText(getStr(R.string.str_revisepwd));
        url = SpUtil.getString(this, "url", "");
        loginaccount = SpUtil.getString(this, "loginaccount", "");
        btn = (Button) findById(R.id.activity_revisepwd_btn);
        editText1 = (EditText) findById(R.id.activity_revise_etpwd1);
        editText2 = (EditText) findById(R.id.activity_revise_etpwd2);
        editText3 = (EditText) findById(R.id.activity_revise_etpwd3);
        textView = (TextView) findById(R.id.activity_revise_tips);
        textShow = (TextView) findById(R.id.activity_revise_show);
        headTvRight.setOnClickListener(this);
        headTvBack.setOnClickListener(this);
        btn.setOnClickListener(this);
        textShow.setOnClickListener(this);
        remark = getIntent().getStringExtra("remark");
        pwdreg = getIntent().getStringExtra("pwdreg");
        // The rule text replaces the layout's tip only when it is present and non-empty.
        if (remark != null && !remark.isEmpty()) {
            textView.setText(remark);
        }
        KLog.i(remark, pwdreg);
    }

    @Override
    public void doBusiness(Context mContext) {

    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.activity_revise_show:
                // The label text itself records the current state. Matching the first label
                // switches all three fields to visible text; any other label masks all three again
                // and restores it.
                if (textShow.getText().equals("显示")) {
                    editText1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    editText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    editText3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    textShow.setText("隐藏");
                } else {
                    editText1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    editText2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    editText3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    textShow.setText("显示");
                }
                break;
            case R.id.activity_revisepwd_btn:
                // All three fields must be non-empty before any other check runs.
                if (getEtStr(editText1).isEmpty() || getEtStr(editText2).isEmpty() || getEtStr(editText3).isEmpty()) {
                    showToast(getStr(R.string.str_inputempty));
                } else {
                    // With a regex supplied, both the new and the confirm text must match it in
                    // full, and the rule text is the error shown. Otherwise StringUtils.isPwd
                    // decides. For example, with pwdreg "\\d{6}", "123456" passes but "1234567"
                    // fails, because matches() needs the whole string.
                    if (pwdreg != null && !pwdreg.isEmpty()) {
                        if (!isValidPassword(getEtStr(editText2)) || !isValidPassword(getEtStr(editText3))) {
                            showToast(remark);
                            return;
                        }
                    } else {
                        if (!StringUtils.isPwd(getEtStr(editText2)) || !StringUtils.isPwd(getEtStr(editText3))) {
                            showToast(getStr(R.string.str_revisepwd2));
                            return;
                        }
                    }
                    // After the format checks, the new password must differ from the current one,
                    // and then the confirmation must equal the new one.
                    if (getEtStr(editText1).equals(getEtStr(editText2))) {
                        showToast(getStr(R.string.str_revisepwd5));
                        return;
                    }
                    if (!getEtStr(editText2).equals(getEtStr(editText3))) {
                        showToast(getStr(R.string.str_revisepwd4));
                        return;
                    }
                    // Old and new passwords are encoded with the same key bytes. Both getBytes
                    // calls use the platform default charset, and the results are sent as hex
                    // strings.
                    byte[] encrypt1 = RxEncryptTool.Aesencode(getEtStr(editText1).getBytes(), "AES_KEY_PLACEHOLDER".getBytes());
                    byte[] encrypt2 = RxEncryptTool.Aesencode(getEtStr(editText2).getBytes(), "AES_KEY_PLACEHOLDER".getBytes());
                    RevisePwd(url, loginaccount, RxEncryptTool.toHex(encrypt1), RxEncryptTool.toHex(encrypt2));
                }
                break;
        }
    }

    /**
     * 修改密码
     */
    private void RevisePwd(String url, String loginaccount, String Oldpss, String Newpss) {
        // Posts to the appserver path under the stored base URL. The username header is sent empty
        // when StringUtils.isChinese reports the account as Chinese, while the username form
        // parameter always carries the account. tag(this) groups the request under this activity.
        OkGo.<String>post(url + "/appserver/allService")
                .tag(this)
                .headers("optype", "11")
                .headers("username", StringUtils.isChinese(loginaccount) ? "" : loginaccount)
                .headers("oldpass", Oldpss)
                .headers("newpass", Newpss)
                .params("username", loginaccount)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        // Network or HTTP failures show the response description and close the
                        // progress dialog.
                        super.onError(response);
                        showToast(response.toString());
                        dismissDialog();
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        try {
                            // optString returns an empty string for a missing key. A reply without
                            // "result" therefore takes the failure branch and shows an empty or
                            // server-supplied message.
                            JSONObject object = new JSONObject(response.body().toString());
                            String result = object.optString("result");
                            String errMsg = object.optString("errmsg");
                            if ("1".equals(result)) {
                                showToast("修改成功，请重新登录");
                                // On success the saved login name, account, key, ticket, customer
                                // code and update flag are blanked and versionnum is reset to 0.
                                // The login screen then opens with "visibility" true, and this
                                // screen closes.
                                SpUtil.putString(RevisePwdActivity.this, "loginname", "");
                                SpUtil.putString(RevisePwdActivity.this, "loginaccount", "");
                                SpUtil.putString(RevisePwdActivity.this, "loginkey", "");
                                SpUtil.putString(RevisePwdActivity.this, "appticket", "");
                                SpUtil.putInt(RevisePwdActivity.this, "versionnum", 0);
                                SpUtil.putString(RevisePwdActivity.this, "customercode", "");
                                SpUtil.putString(RevisePwdActivity.this, "updatepass", "");
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("visibility", true);
                                startActivity(LoginActivity.class, bundle);
                                AppManager.getAppManager().finishActivity(RevisePwdActivity.this);
                            } else {
                                showToast(errMsg);
                                dismissDialog();
                            }
                        } catch (JSONException e) {
                            showToast(e.toString());
                            e.printStackTrace();
                            dismissDialog();
                        }
                    }
                });
    }

    /**
     * Compiles pwdreg on every call and requires the entire password to match. It is reached only
     * when pwdreg is non-empty.
     */
    private boolean isValidPassword(String password) {
        Pattern pattern = Pattern.compile(pwdreg);
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }
}
