/*
 * Covers account and password login on LoginActivity against the test server, plus the server
 * address dialog the page opens when no address is stored. Tests fill both fields through login,
 * then check toasts, whether the page finishes, the loading indicator, and the shared preferences
 * written on success. The encryption mode, device binding and recognition settings all come from
 * the server named by the url preference.
 */
package com.nornenix.photograph.gxyxy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.fragment.UrlDialogFragment;
import com.nornenix.photograph.gxyxy.util.SpUtil;

import org.junit.Test;

/**
 * 账号密码登录，以及从登录页打开的服务器地址对话框（编辑模式）
 */
public class LoginActivityTest extends JobTestBase {

    /** 填写并点登录 */
    private static void login(LoginActivity page, String name, String pwd) throws Exception {
        ((EditText) page.findViewById(R.id.activity_login_etname)).setText(name);
        ((EditText) page.findViewById(R.id.activity_login_etpwd)).setText(pwd);
        // The fields are filled before the tap, so later bare taps reuse whatever text is left in
        // them.
        tap(page, page.findViewById(R.id.activity_login_btn));
    }

    // 登录：空输入、密码错误、成功后保存登录信息并关闭；中文密码按 "___"+Base64 发送
    @Test
    public void passwordLogin() throws Exception {
        // Storing the plain test server address lets the page log in without opening the address
        // dialog.
        SpUtil.putString(app, "url", server.siitUrl());
        LoginActivity page = open(LoginActivity.class, null);
        // An empty password fails locally with str_loginempty.
        login(page, "zhangsan", "");
        assertEquals(app.getString(R.string.str_loginempty), toastText());

        login(page, "zhangsan", "654321");
        // The wrong-password error comes back asynchronously, so the test waits for the toast.
        waitFor(() -> "用户名或密码错误".equals(toastText()));
        assertFalse(loadingShown());
        assertFalse(page.isFinishing());

        login(page, "zhangsan", "123456");
        waitFor(page::isFinishing);
        assertEquals(app.getString(R.string.str_successlogin), toastText());
        assertFalse(loadingShown());
        assertEquals("zhangsan", SpUtil.getString(app, "loginaccount"));
        assertEquals("张三", SpUtil.getString(app, "loginname"));
        assertFalse(SpUtil.getString(app, "loginkey").isEmpty());
        assertEquals(server.siitUrl(), SpUtil.getString(app, "checkurl"));
        assertEquals("2", SpUtil.getString(app, "openocr"));
        assertEquals("1", SpUtil.getString(app, "checktype"));
        assertEquals("1", SpUtil.getString(app, "updatepass"));
        assertEquals("DEMO", SpUtil.getString(app, "customercode"));
        assertEquals(10000001, SpUtil.getInt(app, "versionnum", 0));
        assertTrue(SpUtil.getBoolean(app, "ispdf", false));
        assertEquals(1, SpUtil.getInt(app, "AppVersionCode", 0));
        assertNull(SpUtil.getList(app, "template"));//openocr 不是 3，不取模板

        LoginActivity second = open(LoginActivity.class, null);
        // A non-ASCII account and password must still log in.
        login(second, "李四", "密码abc");
        waitFor(second::isFinishing);
        assertEquals("李四", SpUtil.getString(app, "loginaccount"));
    }

    // 没有服务器地址：提示并打开地址对话框；填入地址后取到加密方式（MD5），
    // 登录按 MD5+AES 发送密码、Base64 发送账号，校验设备，保存智能识别配置和模板；换一部手机则被拒绝
    @Test
    public void serverDialogThenEncryptedLogin() throws Exception {
        SpUtil.putString(app, "deviceid", "phone-1");
        LoginActivity page = open(LoginActivity.class, null);
        // With no url stored, the login tap only shows the str_toserver toast and opens the
        // address dialog under the tag edit.
        login(page, "wangwu", "Wang@2024");
        assertEquals(app.getString(R.string.str_toserver), toastText());
        UrlDialogFragment dialog = (UrlDialogFragment) page.getFragmentManager().findFragmentByTag("edit");
        assertTrue(dialog.getDialog().isShowing());
        // The address field is the first child of dialog_ly_view, and it starts empty.
        EditText address = (EditText) ((ViewGroup) dialog.getView().findViewById(R.id.dialog_ly_view)).getChildAt(0);
        assertEquals("", address.getText().toString());
        // Confirming an empty address shows the toast again and keeps the dialog added.
        dialog.getView().findViewById(R.id.dialog_confirm_btn).performClick();
        idle();
        assertEquals(app.getString(R.string.str_toserver), toastText());
        assertTrue(dialog.isAdded());

        String secure = server.siitUrl().replace("/SiitApp", "/secure/SiitApp");
        // Surrounding spaces and the /appserver/allService suffix are stripped, which leaves the
        // secure base as url.
        address.setText(" " + secure + "/appserver/allService ");
        dialog.getView().findViewById(R.id.dialog_confirm_btn).performClick();
        idle();
        assertFalse(dialog.isAdded());
        assertEquals(secure, SpUtil.getString(app, "url"));
        // Saving the address fetches the encryption mode, which arrives later as isMd5Pwd together
        // with md5PwdType MD5.
        waitFor(() -> SpUtil.getBoolean(app, "isMd5Pwd", false));
        assertEquals("MD5", SpUtil.getString(app, "md5PwdType"));

        // The fields still hold the earlier account and password, so a bare tap retries the login.
        tap(page, page.findViewById(R.id.activity_login_btn));
        waitFor(page::isFinishing);
        assertEquals(app.getString(R.string.str_successlogin), toastText());
        assertEquals("wangwu", SpUtil.getString(app, "loginaccount"));
        assertEquals(10000010, SpUtil.getInt(app, "versionnum", 0));
        assertEquals("3", SpUtil.getString(app, "openocr"));
        assertEquals("SECURE", SpUtil.getString(app, "userkey"));
        // Server-sent values such as the tax number and the login form fields are stored as given.
        assertEquals("91320500MA1MXX0007", SpUtil.getString(app, "taxiserialnum"));
        assertTrue(SpUtil.getString(app, "loginform").contains("报账单号"));
        waitFor(() -> SpUtil.getList(app, "template") != null);
        assertEquals(1, SpUtil.getList(app, "template").size());

        // A different deviceid makes the same account fail the device check; the page stays open
        // and hides its loading indicator.
        SpUtil.putString(app, "deviceid", "phone-2");
        LoginActivity other = open(LoginActivity.class, null);
        login(other, "wangwu", "Wang@2024");
        waitFor(() -> "该账号已绑定其他设备".equals(toastText()));
        assertFalse(other.isFinishing());
        assertFalse(loadingShown());
    }

    // 服务器地址不通：提示检查网络并打开企业选择页
    @Test
    public void unreachableServer() throws Exception {
        // A /gone path on the test server gives an address that fails.
        SpUtil.putString(app, "url", server.siitUrl().replace("/SiitApp", "/gone/SiitApp"));
        LoginActivity page = open(LoginActivity.class, null);
        login(page, "zhangsan", "123456");
        Intent next = waitStarted(page);
        assertEquals(app.getString(R.string.str_loginerr1), toastText());
        assertEquals(CompanyNameActivity.class.getName(), next.getComponent().getClassName());
        // The company page opens with default true, so it lists every company at once.
        assertTrue(next.getBooleanExtra("default", false));
        assertFalse(loadingShown());
    }
}
