/*
 * Settings screen with three switches, each stored as a boolean in shared preferences.
 * "isfindframe" and "isautoocr" default to true, and "isSaveCompleteImg" defaults to false. Three
 * text links each open the same web screen, differing only in the title extra. The header shows
 * only the back control, and the hidden check-update text keeps its click listener.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.demo.DemoWebActivity;
import com.nornenix.photograph.gxyxy.util.SpUtil;

public class SettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private TextView tv_xy, tv_ys, tv_icp;
    private Switch mSwitch1, mSwitch2, mSwitch3;

    @Override
    public void bindLayout() {
        setContentView(R.layout.activity_setting);
    }

    @Override
    public void initView() {
        tv_xy = (TextView) findById(R.id.setting_xy);
        tv_ys = (TextView) findById(R.id.setting_ys);
        tv_icp = (TextView) findById(R.id.setting_icp);
        mSwitch1 = (Switch) findById(R.id.switch1);
        mSwitch2 = (Switch) findById(R.id.switch2);
        mSwitch3 = (Switch) findById(R.id.switch3);
        headTitle.setText(getString(R.string.timepicker_title_default));
        headTvRight.setText(getString(R.string.str_checkupdate));
        headTvRight.setVisibility(View.GONE);
        headBtnRight.setVisibility(View.GONE);
        headBtnLeft.setVisibility(View.GONE);
        headTvBack.setVisibility(View.VISIBLE);
        tv_xy.setOnClickListener(this);
        tv_ys.setOnClickListener(this);
        tv_icp.setOnClickListener(this);
        headTvBack.setOnClickListener(this);
        headTvRight.setOnClickListener(this);
        // Each switch label has two lines built from HTML: a dark title over a smaller grey
        // description from the matching string resources.
        Spanned spanned1 = Html.fromHtml("<font color=\"#333\" font-size=\"20px\">" + getString(R.string.str_switch1top) + "</font>" +
                "<br/>" + "<font color=\"#797979\" font-size=\"10px\"><small>" + getString(R.string.str_switch1bom) + "</small></font>");
        Spanned spanned2 = Html.fromHtml("<font color=\"#333\" font-size=\"20px\">" + getString(R.string.str_switch2top) + "</font>" + "<br/>" +
                "<font color=\"#797979\" font-size=\"10px\"><small>" + getString(R.string.str_switch2bom) + "</small></font>");
        Spanned spanned3 = Html.fromHtml("<font color=\"#333\" font-size=\"20px\">" + getString(R.string.str_switch3top) + "</font>" + "<br/>" +
                "<font color=\"#797979\" font-size=\"10px\"><small>" + getString(R.string.str_switch3bom) + "</small></font>");
        mSwitch1.setText(spanned1);
        mSwitch2.setText(spanned2);
        mSwitch3.setText(spanned3);
        // Listeners are attached before the stored values are applied. Any setChecked that changes
        // a switch therefore fires onCheckedChanged, which writes the same value back to
        // preferences.
        mSwitch1.setOnCheckedChangeListener(this);
        mSwitch2.setOnCheckedChangeListener(this);
        mSwitch3.setOnCheckedChangeListener(this);
        // The defaults here are the values used until the user first toggles a switch.
        if (SpUtil.getBoolean(this, "isfindframe", true)) {
            mSwitch1.setChecked(true);
        } else {
            mSwitch1.setChecked(false);
        }
        if (SpUtil.getBoolean(this, "isautoocr", true)) {
            mSwitch2.setChecked(true);
        } else {
            mSwitch2.setChecked(false);
        }
        if (SpUtil.getBoolean(this, "isSaveCompleteImg", false)) {
            mSwitch3.setChecked(true);
        } else {
            mSwitch3.setChecked(false);
        }

        // setFlags replaces the paint's flags with the underline flag, marking these two texts as
        // links.
        tv_ys.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_xy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public void doBusiness(Context mContext) {

    }

    @Override
    public void widgetClick(View v) {
        // Independent checks on the clicked id. Only the matching link opens DemoWebActivity, with
        // its own title.
        if (v.getId() == R.id.setting_xy) {
            startActivity(new Intent(SettingActivity.this, DemoWebActivity.class).putExtra("title", "用户协议"));
        }
        if (v.getId() == R.id.setting_ys) {
            startActivity(new Intent(SettingActivity.this, DemoWebActivity.class).putExtra("title", "隐私政策"));
        }
        if (v.getId() == R.id.setting_icp) {
            startActivity(new Intent(SettingActivity.this, DemoWebActivity.class).putExtra("title", "ICP备案号"));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch writes its checked state straight to its own preference key, so the stored
        // value always follows the last toggle.
        switch (buttonView.getId()) {
            case R.id.switch1:
                if (isChecked) {
                    SpUtil.putBoolean(this, "isfindframe", true);
                } else {
                    SpUtil.putBoolean(this, "isfindframe", false);
                }
                break;
            case R.id.switch2:
                if (isChecked) {
                    SpUtil.putBoolean(this, "isautoocr", true);
                } else {
                    SpUtil.putBoolean(this, "isautoocr", false);
                }
                break;
            case R.id.switch3:
                if (isChecked) {
                    SpUtil.putBoolean(this, "isSaveCompleteImg", true);
                } else {
                    SpUtil.putBoolean(this, "isSaveCompleteImg", false);
                }
                break;
        }
    }
}
