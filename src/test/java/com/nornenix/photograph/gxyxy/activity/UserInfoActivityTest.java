/*
 * Opens the user info screen with a stored login and ticket, and checks the account, name and
 * version text. Tapping the avatar opens the read-only server address dialog. Sign-out must then
 * finish the screen and empty the stored session strings.
 */
package com.nornenix.photograph.gxyxy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.fragment.UrlDialogFragment;
import com.nornenix.photograph.gxyxy.util.SpUtil;

import org.junit.Test;

/**
 * 用户信息页（旧版“我的”）：账号、姓名、版本，服务器地址（只读），退出登录
 */
public class UserInfoActivityTest extends JobTestBase {

    @Test
    public void profileAndSignOut() throws Exception {
        storeZhangsanLogin();
        SpUtil.putString(app, "appticket", "t1");
        UserInfoActivity page = open(UserInfoActivity.class, null);
        assertEquals("zhangsan", ((TextView) page.findViewById(R.id.userinfo_tv_id)).getText().toString());
        assertEquals("张三", ((TextView) page.findViewById(R.id.userinfo_tv_name)).getText().toString());
        assertEquals(app.getString(R.string.str_version) + "1.0.0", ((TextView) page.findViewById(R.id.userinfo_tv_about4)).getText().toString());

        tap(page, page.findViewById(R.id.userinfo_image_head));
        // The dialog fragment is added with an empty tag, so it is looked up by that tag.
        UrlDialogFragment dialog = (UrlDialogFragment) page.getFragmentManager().findFragmentByTag("");
        ViewGroup content = dialog.getView().findViewById(R.id.dialog_ly_view);
        // The first child's text must begin with the server address followed by a newline.
        assertTrue(((TextView) content.getChildAt(0)).getText().toString().startsWith(server.siitUrl() + "\n"));

        tap(page, page.findViewById(R.id.userinfo_btn_exit));
        // Sign-out finishes the screen at once, so no wait is needed.
        assertTrue(page.isFinishing());
        for (String key : new String[]{"loginname", "loginaccount", "loginkey", "appticket"}) {
            assertEquals(key, "", SpUtil.getString(app, key));
        }
    }
}
