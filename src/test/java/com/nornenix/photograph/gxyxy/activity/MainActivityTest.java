/*
 * Checks that MainActivity, when rebuilt after switching to its last tab, reuses the fragments the
 * system restores instead of adding new ones. The tabs helper lists each fragment by simple class
 * name and stars the visible one, so a duplicate or a wrong visibility shows up in the compared
 * list.
 */
package com.nornenix.photograph.gxyxy.activity;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends JobTestBase {

    /** 首页的页签，显示着的带 * */
    private static List<String> tabs(MainActivity main) {
        List<String> tabs = new ArrayList<>();
        // Only fragments held by the platform fragment manager are listed.
        for (Fragment f : main.getFragmentManager().getFragments()) {
            tabs.add(f.getClass().getSimpleName() + (f.isHidden() ? "" : "*"));
        }
        return tabs;
    }

    // 页面重建（如旋转屏幕）：用回系统恢复的页签，仍显示“我的”；切回单据页也不再新建
    @Test
    public void recreateKeepsTabs() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        tap(controller.get(), controller.get().findViewById(R.id.main_tab5));
        // recreate destroys the activity and rebuilds it from saved state, as a rotation would.
        MainActivity main = controller.recreate().get();
        idle();
        // Exactly two entries proves that neither fragment was created a second time.
        assertEquals(List.of("BillFragment", "UserinfoFragment*"), tabs(main));
        tap(main, main.findViewById(R.id.main_tab1));
        assertEquals(List.of("BillFragment*", "UserinfoFragment"), tabs(main));
    }
}
