package com.nornenix.photograph.gxyxy.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.activity.CaptureActivity;
import com.nornenix.photograph.gxyxy.activity.MainActivity;
import com.nornenix.photograph.gxyxy.activity.NewCameraActivity;
import com.nornenix.photograph.gxyxy.activity.OcrActivity;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.util.ToolsConf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class InvoicesFragmentTest extends JobTestBase {
    private MainActivity main;
    private WebView page;

    /** 发票页签：网页按登录票据打开 */
    private void openTab() throws Exception {
        signIn("zhangsan", "123456");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        main = open(MainActivity.class, null);
        tap(main, main.findViewById(R.id.main_tab2));
        page = main.findViewById(R.id.webview);
    }

    /** 网页上的链接：go(t) 打开 siit://appinterface?param={"optype":t} */
    private void link(String optype) {
        String param = android.net.Uri.encode("{\"optype\":\"" + optype + "\"}");
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "siit://appinterface?param=" + param));
        idle();
    }

    /** 识别页识别完保存，结果回到网页 */
    private JSONObject ocrSaved(Intent in) throws Exception {
        OcrActivity ocr = Robolectric.buildActivity(OcrActivity.class, in).setup().get();
        // Waits until recognition fills the invoice code, then saves with head_tv_right.
        waitFor(() -> ((EditText) ocr.findViewById(R.id.ocr_et_invoicecode)).getText().length() > 0);
        tap(ocr, ocr.findViewById(R.id.head_tv_right));
        waitFor(ocr::isFinishing);
        return answer();
    }

    /** 交给网页 callback() 的 JSON 的 data */
    private JSONObject answer() throws Exception {
        String js = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("callback(\"") && js.endsWith("\")"));
        // The argument is a JSON string literal. substring(9, length - 1) keeps the quoted
        // literal, because "callback(" has 9 characters. Wrapping it as {"s":...} lets JSONObject
        // unescape it, and the inner text is then parsed again for data.
        return new JSONObject(new JSONObject("{\"s\":" + js.substring(9, js.length() - 1) + "}").getString("s")).getJSONObject("data");
    }

    // 发票页签打开本人的发票列表页（登录票据）；网页的扫码请求打开扫码页，扫到的发票二维码交回网页，扫不出时交回识别失败
    @Test
    public void listPageAndScanAnswered() throws Exception {
        openTab();
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals(server.siitUrl() + "/siitapp/jsp/invoice/myInvoiceList.jsp?loginticket=" + SpUtil.getString(app, "loginkey"), url);
        // Fetches the page URL directly to check that the server lists only this user's invoices.
        try (okhttp3.Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            String html = r.body().string();
            assertTrue(html, html.contains("张三的发票") && html.contains("3100231130 00381234") && !html.contains("01952468"));
        }
        // The image given to see() is what the scan page below reads; the result and the param
        // prefix are checked from it.
        see(downloaded("fp440323132007654321"));
        link("4");
        CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, nextStarted(main)).setup().get();
        waitFor(scan::isFinishing);
        JSONObject data = answer();
        assertEquals("4", data.getString("optype"));
        assertEquals("0", data.getString("result"));
        assertTrue(data.getString("param"), data.getString("param").startsWith("01,04,4403231320,07654321,500.00,20240601,"));

        File blank = new File(app.getCacheDir(), "blank.jpg");//扫不出：交回“识别失败”
        // A plain 600x800 RGB JPEG carries no code for the scanner to find.
        ImageIO.write(new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB), "jpg", blank);
        see(blank);
        link("4");
        scan = Robolectric.buildActivity(CaptureActivity.class, nextStarted(main)).setup().get();
        waitFor(scan::isFinishing);
        assertEquals(app.getString(R.string.str_ocrerror), answer().getString("param"));
    }

    // 网页的选图请求：选中的发票图片经识别页识别保存后交回网页；拍照请求：拍下的发票经识别页交回网页，临时照片删掉
    @Test
    public void pickedAndPhotographedInvoicesAnswered() throws Exception {
        openTab();
        link("1");
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // link("1") starts the picker for a result with request code 2. The reply is faked as a
        // "result" list holding one file path.
        assertEquals(2, picker.requestCode);
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(downloaded("fp440323132007654321").getPath());
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("result", chosen));
        idle();
        Intent ocr = nextStarted(main);
        assertEquals("1", ocr.getStringExtra("optype"));
        assertEquals(0L, ocr.getLongExtra("id", -1));
        JSONObject data = ocrSaved(ocr);
        assertEquals("1", data.getString("optype"));
        assertEquals("07654321", data.getJSONObject("param").getString("invoicenum"));
        assertEquals("565.00", data.getJSONObject("param").getString("totalamount"));

        see(downloaded("fp310023113000381234"));
        link("2");
        Intent in = nextStarted(main);
        assertEquals(2, in.getIntExtra("isfrom", 0));
        assertEquals(ToolsConf.temporary, in.getStringExtra("path"));
        NewCameraActivity camera = Robolectric.buildActivity(NewCameraActivity.class, in).setup().get();
        // Drains intents already queued on the camera, so waitStarted gets the one the shot
        // starts.
        while (nextStarted(camera) != null) {
            //之前打开过的页面
        }
        tap(camera, camera.findViewById(R.id.ac_ib_take_cam));
        ocr = waitStarted(camera);
        assertEquals(OcrActivity.class.getName(), ocr.getComponent().getClassName());
        assertEquals("2", ocr.getStringExtra("optype"));
        data = ocrSaved(ocr);
        assertEquals("2", data.getString("optype"));
        assertEquals("00381234", data.getJSONObject("param").getString("invoicenum"));
        // After saving, the camera finishes and its temporary photo is deleted.
        assertTrue(camera.isFinishing());
        assertFalse(new File(ocr.getStringExtra("imgpath")).exists());
    }
}
