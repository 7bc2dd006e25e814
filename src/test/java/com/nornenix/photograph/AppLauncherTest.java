package com.nornenix.photograph;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherTest {

    // 启动：隐私政策对话框，点同意后进入首页，五个页签
    @Test
    public void consentThenMainTabs() throws Exception {
        String screens = String.join("\n", AppLauncher.launchAndDescribe());
        assertTrue(screens, screens.startsWith("== LoadActicity\n== 对话框"));
        assertTrue(screens, screens.contains("《隐私政策》和《用户协议》"));
        assertTrue(screens, screens.contains("-- 点击：同意\n== MainActivity"));
        String[] tabs = {"单据", "发票", "待办", "影像池", "我的"};
        for (int i = 0; i < tabs.length; i++) {
            assertTrue(tabs[i], screens.contains("RadioButton#main_tab" + (i + 1) + ": " + tabs[i]));
        }
    }
}
