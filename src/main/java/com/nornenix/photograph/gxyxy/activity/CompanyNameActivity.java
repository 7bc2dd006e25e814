/*
 * Looks up companies by name and lets the user choose one, which sets the server address that the
 * app uses. Once at least two characters are typed, or right away when the "default" extra is
 * true, getName posts the name with OkGo. The JSON reply fills nameList and a new NameAdapter.
 * Tapping a child view of a row stores that company's serverurl and name in preferences and
 * finishes the activity. The right header text opens UrlDialogFragment for typing an address by
 * hand. onStart asks for READ_PHONE_STATE, which the device id lookup in getName relies on.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.adapter.NameAdapter;
import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.fragment.UrlDialogFragment;
import com.nornenix.photograph.gxyxy.module.CompanyName;
import com.nornenix.photograph.gxyxy.util.RxDeviceTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.socks.library.KLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanyNameActivity extends BaseActivity {

    private ImageButton ibClear;
    private EditText searchEt;
    private RecyclerView recyclerView;
    private NameAdapter nameAdapter;
    /**
     * The list is shared between the response callbacks and the adapter; it is cleared and
     * refilled on each successful reply.
     */
    private List<CompanyName> nameList = new ArrayList<>();
    private String PUBLIC_KEY = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAIdh0Jhe0f+5psHf/6mMorQ9rJomu1CcAsApBnP6JzLtffu0Q1T1eeWRcPRlUdJAxEqXV0gV9hzIlZ/StV4pkYMCAwEAAQ==";
    /**
     * One dialog instance is reused; the isAdded check in widgetClick stops it from being shown
     * twice.
     */
    private UrlDialogFragment urlDialogFragment = new UrlDialogFragment();


    @Override
    public void bindLayout() {
        setContentView(R.layout.activity_companyname);
    }

    @Override
    public void initView() {
        ibClear = (ImageButton) findById(R.id.companyName_ib_clear);
        searchEt = (EditText) findById(R.id.companyName_et_search);
        recyclerView = (RecyclerView) findById(R.id.companyName_recyclerview);
        headTvBack.setVisibility(View.VISIBLE);
        headBtnLeft.setVisibility(View.GONE);
        headBtnRight.setVisibility(View.GONE);
        headTvRight.setVisibility(View.VISIBLE);
        headTvRight.setText("手动输入地址");
        headTitle.setText(getStr(R.string.str_settings));
        headTvRight.setOnClickListener(this);
        headTvBack.setOnClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The search starts with whatever text the field holds at creation, so it can run before
        // the two-character limit in doBusiness applies.
        if (getIntent().getBooleanExtra("default",false)){
            getName(searchEt.getText().toString());
        }
    }

    @Override
    public void doBusiness(Context mContext) {
        //输入框监听输入内容
        //监听输入框
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    KLog.i(s);
                    // Shorter input sends nothing. At two or more characters, each edit sends a
                    // new request.
                    if (s.length()>=2)
                        getName(s.toString());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.head_tv_right:
                // Showing a fragment that is already added would throw, so a second click while
                // the dialog is open is ignored.
                if (!urlDialogFragment.isAdded())
                    urlDialogFragment.show(getFragmentManager(), "edit");
                break;
        }
    }

    /**
     * 据公司名称获取接口地址
     */
    private void getName(String CompanyName) {
        // Reading the device id depends on the READ_PHONE_STATE permission requested in onStart.
        String mUnique = RxDeviceTool.getIMEI(this, "", "");
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("Intertype", "1");
            jsonParams.put("customername", CompanyName);
            jsonParams.put("customercode", "");
            jsonParams.put("iphoneid", mUnique);
            KLog.i(jsonParams.toString());
            // Only customername is sent, as a form field. The tag ties the request to this
            // activity so it can be cancelled through OkGo by tag.
            OkGo.<String>post("http://appconfig.example/AppConfig/customer/findCustomerByName.do")
                    .tag(this)
                    .params("customername", CompanyName)
                    .execute(new StringCallback() {

                        @Override
                        public void onSuccess(Response<String> response) {
                            KLog.i(response.body().toString());
                            try {
                                JSONObject obj = new JSONObject(response.body().toString());
                                // optString gives "" for a missing key, so a reply without
                                // "result" takes the toast branch.
                                String result = obj.optString("result");
                                String errmsg = obj.optString("errmsg");
                                if ("1".equals(result)) {
                                    // The list is emptied before the rows are added, so rows from
                                    // an earlier search do not pile up.
                                    nameList.clear();
                                    JSONArray jsonArray = obj.optJSONArray("list");
                                    // A reply with no "list" array empties the view, but only if
                                    // an adapter was already set; otherwise nothing changes.
                                    if (jsonArray != null) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject company = new JSONObject(jsonArray.get(i).toString());
                                            CompanyName name = new CompanyName();
                                            // getString throws if any of the three keys is
                                            // missing. The catch below shows the error, and the
                                            // list keeps only the rows added before the failure.
                                            name.setCustomername(company.getString("customername"));
                                            name.setServerurl(company.getString("serverurl"));
                                            name.setCustomercode(company.getString("customercode"));
                                            nameList.add(name);
                                        }
                                        // A new adapter and click listener are set on every
                                        // successful reply, replacing the previous ones.
                                        nameAdapter = new NameAdapter(R.layout.item_companyname, nameList);
                                        recyclerView.setAdapter(nameAdapter);
                                        //设置item中的子View监听事件
                                        nameAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                                            @Override
                                            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                                                switch (view.getId()) {
                                                    default:
                                                        break;
                                                }
                                                // position indexes the adapter's data, which is
                                                // nameList itself. Choosing a company also resets
                                                // the MD5 password settings before the screen
                                                // closes.
                                                SpUtil.putString(CompanyNameActivity.this, "url", nameAdapter.getData().get(position).getServerurl());
                                                SpUtil.putString(CompanyNameActivity.this, "CompanyName", nameAdapter.getData().get(position).getCustomername());
                                                SpUtil.putBoolean(CompanyNameActivity.this, "isMd5Pwd", false);
                                                SpUtil.putString(CompanyNameActivity.this, "md5PwdType", "");
                                                AppManager.getAppManager().finishActivity(CompanyNameActivity.this);
                                            }
                                        });
                                    } else {
                                        if (nameAdapter != null) {
                                            nameList.clear();
                                            nameAdapter.notifyDataSetChanged();
                                        }
                                    }
                                } else {
                                    showToast(errmsg);
                                }
                            } catch (Exception e) {
                                showToast(e.toString());
                                e.printStackTrace();
                            }
                            // Runs after both a successful parse and a caught parse error, so the
                            // dialog always closes on a response.
                            dismissDialog();
                        }

                        @Override
                        public void onError(Response<String> response) {
                            super.onError(response);
                            showToast(getStr(R.string.srt_errorserver));
                            dismissDialog();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // This check runs each time the activity starts. Both branches make the same request with
        // code 1, so a rationale is never shown.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_PHONE_STATE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        1);
            } else {
                //进行权限请求
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        1);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
