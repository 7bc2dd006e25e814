/*
 * Drives the change-password screen under Robolectric, with each test starting from a stored
 * signed-in account. A helper fills the three password fields and taps submit. One test follows a
 * successful change through sign-out to a new login with the new password. The other walks through
 * each rejection toast and checks that the session survives them.
 */
package com.nornenix.photograph.gxyxy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.util.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * 修改密码
 */
public class RevisePwdActivityTest extends JobTestBase {

    @Before
    public void signedIn() {
        // The checks test relies on this stored account being unchanged after every failed
        // submission.
        storeZhangsanLogin();
    }

    /**
     * The fields take the old password, the new one and its repeat, in that order; the tap runs
     * the screen's own checks, and tests read the outcome from the latest toast.
     */
    private static void submit(RevisePwdActivity page, String old, String pwd, String again) throws Exception {
        ((EditText) page.findViewById(R.id.activity_revise_etpwd1)).setText(old);
        ((EditText) page.findViewById(R.id.activity_revise_etpwd2)).setText(pwd);
        ((EditText) page.findViewById(R.id.activity_revise_etpwd3)).setText(again);
        tap(page, page.findViewById(R.id.activity_revisepwd_btn));
    }

    // 改密码成功：退出登录，回到登录页，用新密码登录（中文账号李四：账号作参数发送，头里留空）
    @Test
    public void changeThenSignInAgain() throws Exception {
        // Overrides the account stored by signedIn, so the later login must use this name together
        // with the new password.
        SpUtil.putString(app, "loginaccount", "李四");
        RevisePwdActivity page = open(RevisePwdActivity.class, null);
        submit(page, "密码abc", "abc123", "abc123");
        // The screen finishes only after the change completes asynchronously, so the test waits
        // before reading the toast.
        waitFor(page::isFinishing);
        assertEquals("修改成功，请重新登录", toastText());
        // Sign-out must empty these five strings; versionnum is read with default -1, so the
        // expected 0 shows it was rewritten rather than removed.
        for (String key : new String[]{"loginname", "loginaccount", "loginkey", "customercode", "updatepass"}) {
            assertEquals(key, "", SpUtil.getString(app, key));
        }
        assertEquals(0, SpUtil.getInt(app, "versionnum", -1));
        Intent intent = nextStarted(page);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

        // The captured intent is replayed into a real login screen, so the new password is checked
        // end to end against the same backend.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.activity_login_etname)).setText("李四");
        ((EditText) login.findViewById(R.id.activity_login_etpwd)).setText("abc123");
        tap(login, login.findViewById(R.id.activity_login_btn));
        waitFor(login::isFinishing);
        // The account being stored again proves that the login with the new password succeeded.
        assertEquals("李四", SpUtil.getString(app, "loginaccount"));
    }

    // 检查：不能为空、新密码格式、与原密码相同、两次不一致、原密码错误（服务器），都不退出登录
    @Test
    public void checks() throws Exception {
        RevisePwdActivity page = open(RevisePwdActivity.class, null);
        // Each call overwrites all three fields, so the cases do not depend on one another; the
        // first four fail locally and show their toast at once.
        submit(page, "123456", "", "");
        assertEquals(app.getString(R.string.str_inputempty), toastText());
        // An all-letter new password is rejected by the format rule, while abc123 passes it in the
        // later cases.
        submit(page, "123456", "abcdef", "abcdef");
        assertEquals(app.getString(R.string.str_revisepwd2), toastText());
        // An old password equal to the new one is refused even though the repeat matches.
        submit(page, "abc123", "abc123", "abc123");
        assertEquals(app.getString(R.string.str_revisepwd5), toastText());
        submit(page, "123456", "abc123", "abc124");
        assertEquals(app.getString(R.string.str_revisepwd4), toastText());
        // A wrong old password passes every local check and is refused only by the server, so its
        // toast arrives asynchronously.
        submit(page, "654321", "abc123", "abc123");
        waitFor(() -> "原密码错误".equals(toastText()));
        assertFalse(page.isFinishing());
        assertEquals("zhangsan", SpUtil.getString(app, "loginaccount"));
    }
}
