/*
 * Tests the QR-code login screen under Robolectric. Each login code is a JSON payload built with
 * jsonQrCode and shown to the simulated camera through cameraSeesQrCode, and the results are
 * checked through toasts and the values SpUtil stores. The first test starts at LoginActivity's
 * scan button, goes through the camera-use dialog into LoginScaningActivity, and rejects an
 * unrelated code and a code without logininfo before it accepts a complete one. The second test
 * opens the scan screen directly to cover a login the server refuses and a denied camera
 * permission.
 */
package com.nornenix.photograph.gxyxy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.util.SpUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * 扫码登录：开票端的 "JSON=" 二维码解密后登录；错误的码提示并重新扫描
 */
public class LoginScaningActivityTest extends JobTestBase {

    /** 开票端的登录码 */
    private static String loginCode(String url, String opparam, String logininfo) throws Exception {
        // The payload keys are serverurl, opparam and logininfo; the first test builds a code
        // without logininfo by hand to reach the error branch.
        return jsonQrCode(new JSONObject().put("serverurl", url).put("opparam", opparam).put("logininfo", logininfo));
    }

    // 从登录页点扫码登录（先说明相机用途）；先扫到别的码、缺登录信息的登录码：提示，3 秒后重新扫描；扫到登录码：登录，关闭扫码页和登录页
    @Test
    public void qrCodeLogin() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        tap(login, login.findViewById(R.id.activity_login_qrscan));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = nextStarted(login);
        assertEquals(LoginScaningActivity.class.getName(), intent.getComponent().getClassName());
        // The visibility extra must arrive as true; the second test puts the same flag into its
        // bundle by hand.
        assertTrue(intent.getBooleanExtra("visibility", false));

        // Camera permission is granted before the scan activity is built, so setup can read codes
        // without first asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        cameraSeesQrCode("https://shop.example/item/42");
        LoginScaningActivity scan = Robolectric.buildActivity(LoginScaningActivity.class, intent).setup().get();
        waitFor(() -> app.getString(R.string.srt_errorQrcode).equals(toastText()));
        // A rejected code must leave the stored url empty.
        assertEquals("", SpUtil.getString(app, "url"));
        // 缺登录信息的登录码：提示，3 秒后也重新扫描
        cameraSeesQrCode(jsonQrCode(new JSONObject().put("serverurl", server.siitUrl()).put("opparam", "DEMO")));
        // The screen scans again only after a three-second pause, so the main looper is advanced
        // that far before the next code can be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> app.getString(R.string.str_loginerror).equals(toastText()));

        // This serverurl has a path after siitUrl, but only the bare siitUrl is expected in
        // storage, so the suffix is dropped when it is saved.
        cameraSeesQrCode(loginCode(server.siitUrl() + "/appserver/allService", "DEMO", "qr-zhangsan-5f2c"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(scan::isFinishing);
        assertEquals(app.getString(R.string.str_successlogin), toastText());
        assertEquals(server.siitUrl(), SpUtil.getString(app, "url"));
        assertEquals("DEMO", SpUtil.getString(app, "opparam"));
        assertEquals("qr-zhangsan-5f2c", SpUtil.getString(app, "logininfo"));
        // The account and display name are not in the code; they come from the server's answer to
        // the logininfo.
        assertEquals("zhangsan", SpUtil.getString(app, "loginaccount"));
        assertEquals("张三", SpUtil.getString(app, "loginname"));
        // A successful login also finishes the login screen that started the scan.
        assertTrue(login.isFinishing());
    }

    // 登录码里的登录信息服务器不认：提示，不关闭；拒绝相机权限：提示开启相机权限
    @Test
    public void refusedCodeAndCameraDenied() throws Exception {
        cameraSeesQrCode(loginCode(server.siitUrl(), "DEMO", "qr-unknown"));
        Bundle bundle = new Bundle();
        bundle.putBoolean("visibility", true);
        // Camera permission is not granted here, so the screen requests it; that request is
        // inspected below.
        LoginScaningActivity scan = open(LoginScaningActivity.class, bundle);
        waitFor(() -> "用户名或密码错误".equals(toastText()));
        assertFalse(scan.isFinishing());
        // The refusal keeps the screen open and stores no account.
        assertEquals("", SpUtil.getString(app, "loginaccount"));

        ShadowActivity.PermissionsRequest request = shadowOf(scan).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Passing a denial through the activity's own callback is what produces the prompt to
        // enable the camera.
        scan.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请开启相机权限", toastText());
    }
}
