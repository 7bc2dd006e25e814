/*
 * Drives the fifth main tab of MainActivity, the UserinfoFragment, under Robolectric through
 * JobTestBase's helpers. meTab seeds preferences and a cache file, then walks the screen from top
 * to bottom: the shown values, the read-only address dialog, the password and settings rows, and
 * last the logout, whose clearing of stored keys is checked at the end. languageSwitch calls
 * chooseLanguage twice, and each call rebuilds MainActivity from the restart intent the previous
 * activity issued. The second switch therefore starts from the Traditional Chinese activity.
 * Switching changes the JVM default Locale, so the After method puts back the value captured for
 * each test.
 */
package com.nornenix.photograph.gxyxy.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.activity.LoginActivity;
import com.nornenix.photograph.gxyxy.activity.MainActivity;
import com.nornenix.photograph.gxyxy.activity.RevisePwdActivity;
import com.nornenix.photograph.gxyxy.activity.SettingActivity;
import com.nornenix.photograph.gxyxy.util.SpUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

/**
 * 首页“我的”：个人信息、版本、缓存大小、语言，服务器地址（只读），修改密码、设置、退出登录；切换语言
 */
public class UserinfoFragmentTest extends JobTestBase {
    /**
     * JUnit builds a new instance for every test, so this holds the default Locale as it was
     * before that test ran.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);//切换语言会改 JVM 的默认语言
    }

    /** 切到“我的” */
    private static UserinfoFragment meTab(MainActivity main) throws Exception {
        tap(main, main.findViewById(R.id.main_tab5));
        return fragment(main, UserinfoFragment.class);
    }

    @Test
    public void meTab() throws Exception {
        storeZhangsanLogin();
        // Stored so the address dialog shows a second line: with siitUrl S, the dialog text
        // checked below is S + "\n" + S + "/check".
        SpUtil.putString(app, "checkurl", server.siitUrl() + "/check");
        SpUtil.putString(app, "CompanyName", "演示科技有限公司");
        // Non-empty values for CompanyName and loginform give the logout below something visible
        // to clear.
        SpUtil.putString(app, "loginform", "[{\"name\":\"报账单号\"}]");
        // 3072 zero bytes = 3 × 1024, which the cache-size label must show as 3.00KB.
        Files.write(new File(app.getCacheDir(), "a.jpg").toPath(), new byte[3072]);

        MainActivity main = open(MainActivity.class, null);
        UserinfoFragment me = meTab(main);
        View root = me.getView();
        assertEquals("zhangsan", text(root, R.id.userinfo_tv_id));
        assertEquals("张三", text(root, R.id.userinfo_tv_name));
        assertEquals("演示科技有限公司", text(root, R.id.userinfo_tv_companyname));
        assertEquals(View.VISIBLE, root.findViewById(R.id.userinfo_layout5).getVisibility());
        assertEquals(app.getString(R.string.str_version) + "1.0.0", text(root, R.id.userinfo_tv_about4));
        // This test writes no "language" key, and the row reads 跟随系统; languageSwitch checks the
        // other labels.
        assertEquals("跟随系统", text(root, R.id.userinfo_tv_lg));
        // Polled with waitFor rather than asserted at once, so the size may be filled in after the
        // tab opens.
        waitFor(() -> "3.00KB".equals(text(root, R.id.userinfo_tv_cachesize)));

        tap(me, root.findViewById(R.id.userinfo_image_head));//服务器地址（只读）
        UrlDialogFragment dialog = fragment(main, UrlDialogFragment.class);
        ViewGroup content = dialog.getView().findViewById(R.id.dialog_ly_view);
        assertEquals(server.siitUrl() + "\n" + server.siitUrl() + "/check", ((TextView) content.getChildAt(0)).getText().toString());
        dialog.getView().findViewById(R.id.dialog_confirm_btn).performClick();
        // Dismissing commits a fragment transaction asynchronously; idle runs it so isAdded is
        // already false.
        idle();
        assertFalse(dialog.isAdded());

        tap(me, root.findViewById(R.id.userinfo_layout5));
        assertEquals(RevisePwdActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        tap(me, root.findViewById(R.id.userinfo_layout6));
        assertEquals(SettingActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        tap(me, root.findViewById(R.id.userinfo_btn_exit));
        Intent login = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The false default means a login intent without the visibility extra would fail here.
        assertTrue(login.getBooleanExtra("visibility", false));
        for (String key : new String[]{"loginname", "loginaccount", "loginkey", "CompanyName", "customercode", "updatepass", "loginform"}) {
            assertEquals(key, "", SpUtil.getString(app, key));
        }
        // A default of -1 tells a stored 0 apart from a missing key, so versionnum must be written
        // as 0.
        assertEquals(0, SpUtil.getInt(app, "versionnum", -1));
        assertTrue(SpUtil.getList(app, "listbill").isEmpty());
        // Unlike listbill, which must become an empty list, template must be removed entirely so
        // that getList yields null.
        assertNull(SpUtil.getList(app, "template"));
        assertEquals(server.siitUrl(), SpUtil.getString(app, "url"));//服务器地址保留
    }

    /** “我的”→语言→选一项：首页以新语言重新打开 */
    private static MainActivity chooseLanguage(MainActivity main, int item) throws Exception {
        UserinfoFragment me = meTab(main);
        tap(me, me.getView().findViewById(R.id.userinfo_layout4));
        fragment(main, LanguageFragment.class).getView().findViewById(item).performClick();
        // Lets the click's work finish so the restart intent has been issued before nextStarted
        // reads it.
        idle();
        Intent intent = nextStarted(main);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The whole flag word is compared, so the intent must carry exactly CLEAR_TASK and
        // NEW_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        // Robolectric records started intents without launching them, so the new MainActivity is
        // built from the intent and taken through setup() (create, start, resume).
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    // 选繁體中文，再选 English：保存，首页以新语言重新打开，页签文字和“我的”里的语言跟着变
    @Test
    public void languageSwitch() throws Exception {
        MainActivity restarted = chooseLanguage(open(MainActivity.class, null), R.id.lg_dialog_tv2);
        // Item lg_dialog_tv2 is saved as language 2, and the rebuilt activity's resources use
        // Locale.TRADITIONAL_CHINESE (zh_TW).
        assertEquals(2, SpUtil.getInt(app, "language", 0));
        assertEquals(Locale.TRADITIONAL_CHINESE, restarted.getResources().getConfiguration().getLocales().get(0));
        assertEquals("繁體中文", text(meTab(restarted).getView(), R.id.userinfo_tv_lg));
        // The decor view is searched because the tab bar belongs to the activity, as in meTab, not
        // to the fragment.
        assertEquals("單據", text(restarted.getWindow().getDecorView(), R.id.main_tab1));

        // The second switch starts from the Traditional Chinese activity, so the English labels
        // show that a second switch also takes effect.
        MainActivity english = chooseLanguage(restarted, R.id.lg_dialog_tv3);
        assertEquals("Bills", text(english.getWindow().getDecorView(), R.id.main_tab1));
        assertEquals("English", text(meTab(english).getView(), R.id.userinfo_tv_lg));
    }
}
