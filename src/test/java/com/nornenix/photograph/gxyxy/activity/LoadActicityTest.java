/*
 * Exercises the start screen LoadActicity through several paths. These are the first-run consent
 * dialog, later ordinary starts, clearing login data after an app upgrade, device checks, and
 * single sign-on links that log in and open a bill. Each test builds the screen through start,
 * which idles and answers the permission request; it then reads the next started intent, toasts
 * and shared preferences. Preference keys such as isfirst, versionnum and AppVersionCode decide
 * which path a start takes, so tests set them before starting.
 */
package com.nornenix.photograph.gxyxy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.demo.DemoWebActivity;
import com.nornenix.photograph.gxyxy.greendao.BillBeanDao;
import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.util.ToolsConf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * 启动页：隐私政策对话框（不同意、两个链接）、之后的启动、版本变化时清除登录信息、单点登录链接
 */
public class LoadActicityTest extends JobTestBase {

    /** 启动（可带单点登录链接）；启动页申请权限时像设备一样按当前授权回复 */
    private static LoadActicity start(Uri data) {
        // The link, or null, rides in as the data of an ACTION_VIEW intent, the same way a system
        // link would arrive.
        Intent intent = new Intent(Intent.ACTION_VIEW, data);
        LoadActicity activity = Robolectric.buildActivity(LoadActicity.class, intent).setup().get();
        idle();
        // Answering after idle lets a start that waits on a permission reply carry on.
        answerPermissionRequest(activity);
        return activity;
    }

    /** mathed 为 null 时链接不带它 */
    private static Uri ssoLink(String customer, String account, String ticket, String barcode, String mathed) throws Exception {
        // org.json's put removes the key when the value is null, which is how a null mathed stays
        // out of the link.
        JSONObject json = new JSONObject().put("customer", customer).put("useraccount", account).put("ticket", ticket)
                .put("barcode", barcode).put("type", "1").put("mathed", mathed);
        return new Uri.Builder().scheme("siit").authority("sso").appendQueryParameter("json", json.toString())
                .appendQueryParameter("yzj_ticket", "yzj-1").build();
    }

    private static Dialog consentDialog() {
        // Fails the test unless the most recent dialog exists and is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    // 首次启动点“不同意”：应用关闭，不进首页；下次启动再问
    @Test
    public void disagreeClosesAndAsksAgain() throws Exception {
        LoadActicity first = start(null);
        // firsttv_cancel is the disagree button.
        consentDialog().findViewById(R.id.firsttv_cancel).performClick();
        idle();
        assertTrue(first.isFinishing());
        assertNull(nextStarted(first));
        // isfirst stays true, so the next start shows the dialog again.
        assertTrue(SpUtil.getBoolean(app, "isfirst", false));

        LoadActicity again = start(null);
        consentDialog();
        assertNull(nextStarted(again));
    }

    // 对话框里的《隐私政策》《用户协议》打开各自的网页
    @Test
    public void policyLinksOpenPages() throws Exception {
        LoadActicity activity = start(null);
        TextView content = consentDialog().findViewById(R.id.firsttv_content);
        Spanned text = (Spanned) content.getText();
        // The consent text carries exactly two clickable spans, which are read in order.
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        String[] titles = {"隐私政策", "用户协议"};
        assertEquals(2, spans.length);
        for (int i = 0; i < 2; i++) {
            // Each span covers exactly its title in book-title brackets.
            assertEquals("《" + titles[i] + "》", text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString());
            // Clicking a span opens DemoWebActivity, whose header shows the same title.
            spans[i].onClick(content);
            Intent intent = nextStarted(activity);
            assertEquals(DemoWebActivity.class.getName(), intent.getComponent().getClassName());
            DemoWebActivity page = Robolectric.buildActivity(DemoWebActivity.class, intent).setup().get();
            assertEquals(titles[i], page.headTitle.getText().toString());
        }
        //点“同意”后申请存储与电话权限，等回复后再往下走
        consentDialog().findViewById(R.id.firsttv_agree).performClick();
        idle();
        assertFalse(SpUtil.getBoolean(app, "isfirst", true));
        // Request code 2 is the storage and phone permission request; the screen stays open until
        // that request is answered.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(activity.isFinishing());
    }

    // 同意过之后的启动不再询问，直接进首页，登录信息保留；应用升级后的启动清除登录信息和缓存
    @Test
    public void laterStartsAndVersionChange() throws Exception {
        SpUtil.putBoolean(app, "isfirst", false);
        // These login keys must survive an ordinary start and be emptied by an upgrade.
        String[] keys = {"loginname", "loginaccount", "loginkey", "appticket", "customercode"};
        for (String key : keys) {
            SpUtil.putString(app, key, key + "1");
        }
        // versionnum 10000001 is below 10000010, so this start skips the device check.
        SpUtil.putInt(app, "versionnum", 10000001);
        // AppVersionCode 1 is compared with the package versionCode, which is raised to 2 further
        // down.
        SpUtil.putInt(app, "AppVersionCode", 1);//在版本 1 上登录
        File cache = new File(app.getCacheDir(), "img.jpg");
        // A 100-byte file in the cache directory shows whether the cache is wiped.
        Files.write(cache.toPath(), new byte[100]);

        LoadActicity later = start(null);
        // No consent dialog appears once isfirst is false.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), nextStarted(later).getComponent().getClassName());
        assertEquals("loginname1", SpUtil.getString(app, "loginname"));
        assertTrue(cache.exists());

        // The shadow's mutable package info raises the installed versionCode to 2, so the next
        // start sees a newer build than AppVersionCode 1.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;//升级
        LoadActicity upgraded = start(null);
        assertEquals(MainActivity.class.getName(), nextStarted(upgraded).getComponent().getClassName());
        for (String key : keys) {
            assertEquals(key, "", SpUtil.getString(app, key));
        }
        // versionnum is reset to 0 rather than removed, because the default of -1 is not returned.
        assertEquals(0, SpUtil.getInt(app, "versionnum", -1));
        assertFalse(cache.exists());
    }

    // 启动时新版服务器（versionnum>=10000010）的用户要校验设备：本机通过进首页，换了手机则提示并关闭
    @Test
    public void laterStartChecksDevice() throws Exception {
        SpUtil.putBoolean(app, "isfirst", false);
        SpUtil.putString(app, "loginaccount", "wangwu");
        SpUtil.putString(app, "customercode", "SECURE");
        SpUtil.putInt(app, "versionnum", 10000010);
        SpUtil.putInt(app, "AppVersionCode", 1);
        SpUtil.putString(app, "deviceid", "phone-1");//与单点登录的用例同一部手机（服务器记着账号绑定的设备）

        LoadActicity start = start(null);
        // A matching device id lets the start reach MainActivity.
        assertEquals(MainActivity.class.getName(), waitStarted(start).getComponent().getClassName());

        // Changing only deviceid makes the same account fail the check.
        SpUtil.putString(app, "deviceid", "another-phone");
        LoadActicity other = start(null);
        waitFor(other::isFinishing);
        assertEquals("该账号已绑定其他设备", toastText());
        // A rejected start finishes without starting any screen.
        assertNull(nextStarted(other));
    }

    // 单点登录：取服务器地址、登录、按单据编号建口袋并打开拍照页；同一编号再来时用已有的口袋；拍照页的结果交回调用方；扫发票的链接
    @Test
    public void ssoLinkOpensBill() throws Exception {
        SpUtil.putBoolean(app, "isfirst", false);
        // A null mathed gives a plain link that logs in and opens the bill with barcode
        // BX20240001.
        LoadActicity activity = start(ssoLink("DEMO", "zhangsan", "sso-zhangsan-8d31", "BX20240001", null));
        Intent intent = waitStarted(activity);
        assertEquals(PhotoSelectorActivity.class.getName(), intent.getComponent().getClassName());
        // FLAG_ACTIVITY_FORWARD_RESULT passes the selector's result on to whatever launched the
        // start screen.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        assertTrue(intent.getBooleanExtra("isfromApp", false));
        assertEquals("BX20240001", intent.getStringExtra("name"));
        assertEquals(server.siitUrl(), SpUtil.getString(app, "url"));
        assertEquals("张三", SpUtil.getString(app, "loginname"));
        assertFalse(SpUtil.getString(app, "loginkey").isEmpty());
        // Per-barcode flags are stored under keys made by adding the barcode after AtoA and after
        // type.
        assertTrue(SpUtil.getBoolean(app, "AtoABX20240001", false));
        assertEquals("1", SpUtil.getString(app, "typeBX20240001"));
        // The bill is found by its bound barcode, and exactly one row shows it was created once.
        List<BillBean> bills = DbUtil.getBillHelper().queryBuilder().where(BillBeanDao.Properties.Bindbarcode.eq("BX20240001")).list();
        assertEquals(1, bills.size());
        assertEquals(bills.get(0).getId().longValue(), intent.getLongExtra("id", 0));
        assertEquals(bills.get(0).getPath(), intent.getStringExtra("path"));

        // A second link with the same barcode reuses that bill: the id is the same and there is
        // still one row.
        Intent again = waitStarted(start(ssoLink("DEMO", "zhangsan", "sso-zhangsan-8d31", "BX20240001", null)));
        assertEquals(bills.get(0).getId().longValue(), again.getLongExtra("id", 0));
        assertEquals(1, DbUtil.getBillHelper().queryBuilder().where(BillBeanDao.Properties.Bindbarcode.eq("BX20240001")).list().size());

        PhotoSelectorActivity selector = Robolectric.buildActivity(PhotoSelectorActivity.class, again).setup().get();
        // Going back from the selector sets RESULT_OK with a SiitResult JSON whose result is "2",
        // and then finishes.
        tap(selector, selector.headTvBack);
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        JSONObject result = new JSONObject(shadowOf(selector).getResultIntent().getStringExtra(ToolsConf.SiitResult));
        assertEquals("2", result.getString("result"));
        assertTrue(selector.isFinishing());

        //链接带 "mathed":"scaninvoice"：单据打开即开相机（发票模式）；单据不可上传时只提示，拍照不可用
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Uri scanInvoice = ssoLink("DEMO", "zhangsan", "sso-zhangsan-8d31", "BX20240001", "scaninvoice");
        PhotoSelectorActivity scan = Robolectric.buildActivity(PhotoSelectorActivity.class, waitStarted(start(scanInvoice))).setup().get();
        assertEquals(NewCameraActivity.class.getName(), waitStarted(scan).getComponent().getClassName());
        // CameraIndex 1 is the mode the scaninvoice link selects.
        assertEquals(1, SpUtil.getInt(app, "CameraIndex", 0));
        // This key is the bill id followed by the barcode.
        SpUtil.putBoolean(app, bills.get(0).getId() + "BX20240001", true);//云端影像已下载过：不再取服务器的单据参数
        // With this stored parameter, the selector disables tab button 2 and starts no camera.
        SpUtil.putString(app, "exappparam" + "BX20240001", "{\"isupload\":\"2\"}");
        PhotoSelectorActivity blocked = Robolectric.buildActivity(PhotoSelectorActivity.class, waitStarted(start(scanInvoice))).setup().get();
        waitFor(() -> !blocked.findViewById(R.id.selector_tab_btn_2).isEnabled());
        assertEquals("单据信息不存在，无法校验金额和纳税人信息！", toastText());
        assertNull(nextStarted(blocked));

        //中文账号（李四）：账号作参数登录，头里留空
        assertEquals("BX20240004", waitStarted(start(ssoLink("DEMO", "李四", "sso-lisi-27aa", "BX20240004", null))).getStringExtra("name"));
    }

    // 单点登录到新版服务器：校验设备，保存智能识别的配置和模板（已授权存储与电话权限，不再申请）；解压识别资源包
    @Test
    public void ssoLinkChecksDevice() throws Exception {
        SpUtil.putBoolean(app, "isfirst", false);
        // With both permissions granted, the start sends no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        SpUtil.putString(app, "deviceid", "phone-1");
        LoadActicity activity = start(ssoLink("SECURE", "wangwu", "sso-wangwu-61fe", "CL20240005", null));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(PhotoSelectorActivity.class.getName(), waitStarted(activity).getComponent().getClassName());
        assertEquals("SECURE", SpUtil.getString(app, "customercode"));
        assertEquals("3", SpUtil.getString(app, "openocr"));
        assertEquals("SECURE", SpUtil.getString(app, "userkey"));
        // ocrurl is the secure base plus /app/ocrInfo.do.
        assertEquals(server.siitUrl().replace("/SiitApp", "/secure/SiitApp/app/ocrInfo.do"), SpUtil.getString(app, "ocrurl"));
        // Templates arrive after the bill screen has started, so the test waits for the list.
        waitFor(() -> SpUtil.getList(app, "template") != null);
        assertEquals(1, SpUtil.getList(app, "template").size());
        // Unzipping also finishes after the start, so the test waits for the directory at
        // getZipPath plus OCRPath.
        waitFor(() -> new File(ToolsConf.getZipPath(app) + ToolsConf.OCRPath).isDirectory());//识别资源包已解压
    }

    // 单点登录出错：没有企业代码、企业代码不存在、票据不对，都提示后进首页
    @Test
    public void ssoLinkErrors() throws Exception {
        SpUtil.putBoolean(app, "isfirst", false);
        // Each case lists a company code, a ticket and the expected toast. An empty code gives
        // str_codeempty, and the other two carry the server's message prefixed with the code.
        String[][] cases = {{"", "sso-zhangsan-8d31", app.getString(R.string.str_codeempty)},
                {"NOPE", "sso-zhangsan-8d31", "NOPE客户编码不存在"},
                {"DEMO", "wrong", "DEMO用户名或密码错误"}};
        for (String[] c : cases) {
            LoadActicity activity = start(ssoLink(c[0], "zhangsan", c[1], "BX20240001", null));
            assertEquals(MainActivity.class.getName(), waitStarted(activity).getComponent().getClassName());
            assertEquals(c[2], toastText());
        }
        // None of the failed links leaves a login account stored.
        assertEquals("", SpUtil.getString(app, "loginaccount"));
    }
}
