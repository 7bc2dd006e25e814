/*
 * Builds the user info screen. initView binds the views and measures the cache size off the main
 * thread, and onStart fills the account name, id, company, change-password row and version from
 * stored preferences on every start. widgetClick dispatches taps by view id. Logout clears the
 * login preferences and opens the login screen, the head image opens the server address dialog in
 * read-only mode, and the rows open password change, settings or the language picker. Both dialog
 * fragments are created once with this fragment and reused, with isAdded preventing either from
 * showing twice.
 */
package com.nornenix.photograph.gxyxy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.activity.LoginActivity;
import com.nornenix.photograph.gxyxy.activity.RevisePwdActivity;
import com.nornenix.photograph.gxyxy.activity.SettingActivity;
import com.nornenix.photograph.gxyxy.base.BaseFragment;
import com.nornenix.photograph.gxyxy.util.AppTools;
import com.nornenix.photograph.gxyxy.util.LocalManageUtil;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.silencedut.taskscheduler.Task;
import com.silencedut.taskscheduler.TaskScheduler;

import java.util.ArrayList;

/*
 * 文件说明：用户信息主页
 */
public class UserinfoFragment extends BaseFragment {
    private ImageButton ib_left;
    private Button btn_right, btnExit;
    private ImageView imageView;
    private RelativeLayout ry_setting, ryPwd, ry_lg;
    private TextView tvcompanyname, tvVersion, tvName, tvId, tvCachesize, tvLg;
    private String url = "", checkurl = "", loginname = "", loginaccount = "";
    /**
     * Created once per UserinfoFragment and reused on every tap; it is shown with tag "text", so
     * it opens in read-only mode.
     */
    private UrlDialogFragment urlDialogFragment = new UrlDialogFragment();
    private LanguageFragment languageFragment = new LanguageFragment();

    @Override
    public int bindLayout() {
        return R.layout.activity_userinfo;
    }

    @Override
    public void initView(View view) {
        tvId = (TextView) findById(view, R.id.userinfo_tv_id);
        tvName = (TextView) findById(view, R.id.userinfo_tv_name);
        tvLg = (TextView) findById(view, R.id.userinfo_tv_lg);
        ryPwd = (RelativeLayout) findById(view, R.id.userinfo_layout5);
        ry_setting = (RelativeLayout) findById(view, R.id.userinfo_layout6);
        tvcompanyname = (TextView) findById(view, R.id.userinfo_tv_companyname);
        imageView = (ImageView) findById(view, R.id.userinfo_image_head);
        tvVersion = (TextView) findById(view, R.id.userinfo_tv_about4);
        btnExit = (Button) findById(view, R.id.userinfo_btn_exit);
        tvCachesize = (TextView) findById(view, R.id.userinfo_tv_cachesize);
        btn_right = (Button) findById(view, R.id.head_btn_right);
        ib_left = (ImageButton) findById(view, R.id.head_btn_left);
        ry_lg = (RelativeLayout) findById(view, R.id.userinfo_layout4);

        // The header's left and right buttons are hidden on this screen.
        ib_left.setVisibility(View.GONE);
        btn_right.setVisibility(View.GONE);
        // These registrations match the ids handled in widgetClick.
        btnExit.setOnClickListener(this);
        imageView.setOnClickListener(this);
        tvCachesize.setOnClickListener(this);
        ry_setting.setOnClickListener(this);
        ryPwd.setOnClickListener(this);
        ry_lg.setOnClickListener(this);
        ry_lg.setVisibility(View.VISIBLE);

        // Cache size is measured in the background; onSuccess puts it in the label, and any
        // exception leaves the label as an empty string.
        TaskScheduler.execute(new Task<String>() {
            @Override
            public String doInBackground() throws InterruptedException {
                String cachesize = "";
                try {
                     cachesize = AppTools.getCacheSize(getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return cachesize;
            }

            @Override
            public void onSuccess(String cachesize) {
                tvCachesize.setText(cachesize);
            }
        });

        // Set only here, so the label reflects the language selected when the view was created.
        String selectLanguage = LocalManageUtil.getSelectLanguage(getActivity());
        tvLg.setText(selectLanguage);

    }

    @Override
    public void doBusiness(Context mContext) {

    }

    @Override
    public void onStart() {
        super.onStart();
        // Preferences are reread on every start, so changes made on other screens, such as a new
        // login, show when returning here.
        url = SpUtil.getString(getActivity(), "url", "");
        checkurl = SpUtil.getString(getActivity(), "checkurl", "");
        loginname = SpUtil.getString(getActivity(), "loginname", "");
        loginaccount = SpUtil.getString(getActivity(), "loginaccount", "");
        String companyName = SpUtil.getString(getActivity(), "CompanyName", "");
        String updatePass = SpUtil.getString(getActivity(), "updatepass");

        tvId.setText(loginaccount);
        tvName.setText(loginname);

        //所属企业
        if (companyName.isEmpty()) {
            tvcompanyname.setVisibility(View.GONE);
        } else {
            tvcompanyname.setVisibility(View.VISIBLE);
            tvcompanyname.setText(companyName);
        }
        //修改密码
        if (updatePass.equals("1")) {
            ryPwd.setVisibility(View.VISIBLE);
        } else {
            ryPwd.setVisibility(View.GONE);
        }

        //版本号
        tvVersion.setText(getString(R.string.str_version) + AppTools.getAppVersion(getActivity()));

    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            // Logout blanks the session and account preferences, empties "listbill", resets
            // "versionnum" to 0 and sets "template" to null. "url" and "checkurl" are left
            // untouched, so the server address survives logout.
            case R.id.userinfo_btn_exit:
                //修改登录状态
                SpUtil.putString(getActivity(), "loginname", "");
                SpUtil.putString(getActivity(), "loginaccount", "");
                SpUtil.putString(getActivity(), "loginkey", "");
                SpUtil.putString(getActivity(), "appticket", "");
                SpUtil.putString(getActivity(), "CompanyName", "");
                SpUtil.putString(getActivity(), "checkpwd", "");
                SpUtil.putList(getActivity(), "listbill", new ArrayList<>());
                SpUtil.putInt(getActivity(), "versionnum", 0);
                SpUtil.putString(getActivity(), "customercode", "");
                SpUtil.putString(getActivity(), "updatepass", "");
                SpUtil.putString(getActivity(), "isSaveInvoice", "");
                SpUtil.putString(getActivity(), "loginform", "");
                SpUtil.putList(getActivity(), "template", null);

                Bundle bundle = new Bundle();
                // Passes "visibility" true to the login screen through the Bundle.
                bundle.putBoolean("visibility", true);
                startActivity(LoginActivity.class, bundle);
                break;

            case R.id.userinfo_image_head:
                // The isAdded check stops a repeated tap from showing the shared dialog instance
                // while it is already shown.
                if (!urlDialogFragment.isAdded()) {
                    urlDialogFragment.show(getFragmentManager(), "text");
                }
                break;

            case R.id.userinfo_layout5:
                startActivity(RevisePwdActivity.class);
                break;

            case R.id.userinfo_layout6:
                startActivity(SettingActivity.class);
                break;

            case R.id.userinfo_layout4:
                // Same check for the shared language picker, which is shown with an empty tag.
                if (!languageFragment.isAdded()) {
                    languageFragment.show(getFragmentManager(), "");
                }
                break;

            default:
                break;
        }

    }

}
