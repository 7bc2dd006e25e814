/*
 * Shows the signed-in user's account, name and app version, and offers a sign-out. BaseActivity
 * drives the calls: bindLayout sets the layout, then initView finds the views, adjusts the shared
 * header and copies four saved strings from SpUtil into fields. doBusiness then writes two of
 * those fields and the version into the text views, so it depends on initView having run first.
 * Clicks arrive in widgetClick, which either closes the screen, opens the URL dialog, or blanks
 * the saved login values before closing.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.fragment.UrlDialogFragment;
import com.nornenix.photograph.gxyxy.util.AppTools;
import com.nornenix.photograph.gxyxy.util.SpUtil;

public class UserInfoActivity extends BaseActivity {
    private TextView tvVersion;
    private TextView tvId;
    private TextView tvName;
    private ImageView imageView;
    private Button btnExit;
    private String url = "", checkurl = "", loginname = "", loginaccount = "";
    /**
     * One dialog instance is kept for the screen's lifetime and reused on each tap of the head
     * image.
     */
    private UrlDialogFragment urlDialogFragment = new UrlDialogFragment();
    @Override

    public void bindLayout() {
        setContentView(R.layout.activity_userinfo);
    }

    // 初始化相关信息
    @Override

    public void initView() {
        tvId = (TextView) findById(R.id.userinfo_tv_id);
        tvName = (TextView) findById(R.id.userinfo_tv_name);
        imageView = (ImageView) findById(R.id.userinfo_image_head);
        tvVersion = (TextView) findById(R.id.userinfo_tv_about4);
        btnExit = (Button) findById(R.id.userinfo_btn_exit);

        // The header's right-side and left-side controls are hidden, leaving only the back text
        // and the title.
        headBtnRight.setVisibility(View.GONE);
        headTvRight.setVisibility(View.GONE);
        headBtnLeft.setVisibility(View.GONE);

        headTvBack.setVisibility(View.VISIBLE);

        headTitle.setText(getStr(R.string.app_name));

        btnExit.setOnClickListener(this);
        headTvBack.setOnClickListener(this);
        imageView.setOnClickListener(this);

        // Each value defaults to an empty string when nothing is saved, so the text views later
        // show blank text rather than null.
        url = SpUtil.getString(this, "url", "");
        checkurl = SpUtil.getString(this, "checkurl", "");
        loginname = SpUtil.getString(this, "loginname", "");
        loginaccount = SpUtil.getString(this, "loginaccount", "");
    }

    // 业务处理
    @Override

    public void doBusiness(Context mContext) {
        tvId.setText(loginaccount);
        tvName.setText(loginname);
        tvVersion.setText( getStr(R.string.str_version)+ AppTools.getAppVersion(this));

    }

    // 控件点击事件分发
    @Override

    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.head_tv_left:
                AppManager.getAppManager().finishActivity(this);
                break;
            case R.id.userinfo_image_head:
                // isAdded keeps the same fragment from being shown a second time on quick repeated
                // taps, which would throw.
                if (!urlDialogFragment.isAdded()) {
                    urlDialogFragment.show(getFragmentManager(), "");
                }
                break;
            case R.id.userinfo_btn_exit:
                // Sign-out writes empty strings over the four login values rather than removing
                // the keys; url and checkurl are not touched here.
                SpUtil.putString(this, "loginname", "");
                SpUtil.putString(this, "loginaccount", "");
                SpUtil.putString(this, "loginkey", "");
                SpUtil.putString(this, "appticket", "");
                AppManager.getAppManager().finishActivity(this);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default back handling, the back text's click listener is also triggered, so
        // the back key goes through the same click path.
        headTvBack.performClick();
    }

}
