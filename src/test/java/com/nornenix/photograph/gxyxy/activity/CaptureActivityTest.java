package com.nornenix.photograph.gxyxy.activity;

import static com.nornenix.photograph.gxyxy.activity.NewCameraActivityTest.invoice;
import static com.nornenix.photograph.gxyxy.activity.NewCameraActivityTest.scene;
import static com.nornenix.photograph.gxyxy.activity.NewCameraActivityTest.see;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.util.SpUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URLEncoder;

public class CaptureActivityTest extends JobTestBase {

    private MainActivity main;
    private WebView web;

    /** 打开首页的发票页，返回页面上 siit://appinterface 链接的处理者 */
    private WebViewClient invoicePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SpUtil.putString(app, "url", server.siitUrl());
        main = open(MainActivity.class, null);
        tap(main, main.findViewById(R.id.main_tab2));
        web = main.getFragmentManager().getFragments().get(1).getView().findViewById(R.id.webview);
        return shadowOf(web).getWebViewClient();
    }

    private static String link(String optype) throws Exception {
        return "siit://appinterface?param=" + URLEncoder.encode("{\"optype\":\"" + optype + "\"}", "UTF-8");
    }

    // 发票页的“扫一扫”：扫到发票二维码，内容交回发票页；扫不出时交回“识别失败”
    @Test
    public void scanAnswersTheInvoicePage() throws Exception {
        WebViewClient page = invoicePage();
        see(invoice("fp310023113000381234"));
        assertTrue(page.shouldOverrideUrlLoading(web, link("4")));
        Intent toScan = waitStarted(main);
        CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, toScan).setup().get();
        assertEquals(app.getString(R.string.str_qrscan), scan.headTitle.getText().toString());
        waitFor(scan::isFinishing);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("callback(") && js.contains("\\\"param\\\":\\\"01,01,3100231130,00381234,1000.00,20240315,"));

        see(scene("blank", 600, 800, 0, 0, 600, 800));
        page.shouldOverrideUrlLoading(web, link("4"));
        scan = Robolectric.buildActivity(CaptureActivity.class, waitStarted(main)).setup().get();
        waitFor(scan::isFinishing);
        js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\\\"param\\\":\\\"" + app.getString(R.string.str_ocrerror) + "\\\""));
    }

    // 发票页的“拍照”：相机拍下即交给发票识别页（H5 方式）
    @Test
    public void pagePhotoGoesToTheOcrScreen() throws Exception {
        WebViewClient page = invoicePage();
        see(invoice("fp440323132007654321"));
        page.shouldOverrideUrlLoading(web, link("2"));
        Intent toCamera = waitStarted(main);
        assertEquals(2, toCamera.getIntExtra("isfrom", 0));
        NewCameraActivity camera = Robolectric.buildActivity(NewCameraActivity.class, toCamera).setup().get();
        tap(camera, camera.findViewById(R.id.ac_ib_take_cam));
        Intent toOcr = waitStarted(camera);
        assertEquals(OcrActivity.class.getName(), toOcr.getComponent().getClassName());
        assertEquals("2", toOcr.getStringExtra("optype"));
        assertTrue(new java.io.File(toOcr.getStringExtra("imgpath")).exists());
    }
}
