/*
 * Checks the settings screen under Robolectric. Each of three switches starts at its default,
 * flips its stored preference when clicked, and stays flipped on a newly opened screen. Each of
 * three link rows must then start the web screen with the expected title and loaded address.
 */
package com.nornenix.photograph.gxyxy.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Switch;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.demo.DemoWebActivity;
import com.nornenix.photograph.gxyxy.util.SpUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * 设置：三个开关保存并在下次打开时保持；用户协议、隐私政策、ICP备案号打开网页
 */
public class SettingActivityTest extends JobTestBase {

    @Test
    public void switchesAndPages() throws Exception {
        SettingActivity page = open(SettingActivity.class, null);
        int[] ids = {R.id.switch1, R.id.switch2, R.id.switch3};
        String[] keys = {"isfindframe", "isautoocr", "isSaveCompleteImg"};
        // These defaults are also passed to getBoolean, so a key that was never saved would return
        // the default and fail the flipped assertion.
        boolean[] defaults = {true, true, false};
        for (int i = 0; i < 3; i++) {
            Switch s = page.findViewById(ids[i]);
            assertEquals(keys[i], defaults[i], s.isChecked());
            s.performClick();
            assertEquals(keys[i], !defaults[i], SpUtil.getBoolean(app, keys[i], defaults[i]));
        }
        // A second instance can only read stored preferences, so this proves persistence rather
        // than in-memory state.
        SettingActivity again = open(SettingActivity.class, null);
        for (int i = 0; i < 3; i++) {
            assertEquals(keys[i], !defaults[i], ((Switch) again.findViewById(ids[i])).isChecked());
        }

        int[] links = {R.id.setting_xy, R.id.setting_ys, R.id.setting_icp};
        String[] titles = {"用户协议", "隐私政策", "ICP备案号"};
        // The first two rows share one address and differ only by title.
        String[] urls = {"http://newapp.vendor.example/ios.html", "http://newapp.vendor.example/ios.html", "https://beian.miit.gov.cn/"};
        for (int i = 0; i < 3; i++) {
            tap(again, again.findViewById(links[i]));
            Intent intent = nextStarted(again);
            assertEquals(DemoWebActivity.class.getName(), intent.getComponent().getClassName());
            // Building the web screen from the captured intent checks what it actually does with
            // the extras, not only what the extras hold.
            DemoWebActivity web = Robolectric.buildActivity(DemoWebActivity.class, intent).setup().get();
            assertEquals(titles[i], web.headTitle.getText().toString());
            assertEquals(urls[i], shadowOf((WebView) web.findViewById(R.id.fm_webview)).getLastLoadedUrl());
        }
    }
}
