/*
 * Covers the demo screens for taking a photo, showing cloud recognition results and viewing one
 * region. The camera test grants the camera permission and takes a picture, which must reach the
 * result screen as a non-empty file. The result test points the stored server address at the test
 * server and waits for pages built from the recognition reply. It then follows a thumbnail to the
 * region viewer.
 */
package com.nornenix.photograph.gxyxy.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.util.SpUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** 演示页（没有页面打开它们）：拍照、云端识别结果、区域查看 */
public class DemoScreensTest extends JobTestBase {

    // 水平时拍照：照片存入临时目录，交给识别结果页
    @Test
    public void demoCameraTakesThePicture() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        see(downloaded("fp440323132007654321"));
        DemoCameraActivity a = open(DemoCameraActivity.class, null);
        tap(a, a.findViewById(R.id.ac_ib_take_cam));
        // Waits for the start, because the picture is written before the result screen is
        // launched; the path extra must name a file with content.
        Intent show = waitStarted(a);
        assertEquals(DemoShowActivity.class.getName(), show.getComponent().getClassName());
        assertTrue(new File(show.getStringExtra("path")).length() > 0);
    }

    // 上传、识别（/app/ocrInfo.do）后每个识别区域一页，看耗时；点缩略图看区域
    @Test
    public void demoShowListsTheRecognisedRegions() throws Exception {
        // The result screen reads its server address from the url preference, so it must be set
        // before the screen opens.
        SpUtil.putString(app, "url", server.siitUrl());
        Bundle b = new Bundle();
        b.putString("path", downloaded("fp440323132007654321").getPath());
        DemoShowActivity a = open(DemoShowActivity.class, b);
        ViewPager pager = a.findViewById(R.id.demo_show_vp);
        // The pager gets its adapter only once the upload and recognition reply have been handled.
        waitFor(() -> pager.getAdapter() != null);
        assertEquals("1/1", ((TextView) a.findViewById(R.id.head_tv_title)).getText().toString());
        assertEquals("增值税普通发票", ((TextView) a.findViewById(R.id.demo_ly_tvhead)).getText().toString());
        RecyclerView rows = (RecyclerView) pager.getChildAt(0).findViewById(R.id.demo_RecyclerView);
        // The sample invoice's single page must list 9 recognised rows.
        assertEquals(9, rows.getAdapter().getItemCount());
        tap(a, a.findViewById(R.id.head_tv_right));
        // The right header button reports the timings in an alert titled 耗时.
        assertEquals("耗时", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        a.findViewById(R.id.demo_ly_iv).performClick();
        Intent img = nextStarted(a);
        assertEquals(DemoImgActivity.class.getName(), img.getComponent().getClassName());
        // The viewer is opened with the captured extras and is given time to load its image
        // asynchronously.
        DemoImgActivity d = open(DemoImgActivity.class, img.getExtras());
        waitFor(() -> ((ImageView) d.findViewById(R.id.demo_img_iv)).getDrawable() != null);
        // The bean passed to the viewer must carry its region's point data.
        assertNotNull(((DemoBean) img.getSerializableExtra("bean")).getPoint());
    }
}
