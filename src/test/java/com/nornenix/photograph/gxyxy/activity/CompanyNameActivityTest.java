/*
 * Checks the company lookup screen that sets the server address. The screen opens from the login
 * header, searches company names over the network, and stores the chosen company's address and
 * name in shared preferences. A search is sent only from two characters on, and opening with the
 * default flag lists every company at once.
 */
package com.nornenix.photograph.gxyxy.activity;

import static com.nornenix.photograph.gxyxy.fragment.BillFragmentTest.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lzy.okgo.OkGo;
import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.fragment.UrlDialogFragment;
import com.nornenix.photograph.gxyxy.util.SpUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.Dispatcher;

/**
 * 按公司名称查找服务器地址
 */
public class CompanyNameActivityTest extends JobTestBase {

    /**
     * Counts the list's rows and treats a list with no adapter yet as empty.
     */
    private static int rows(RecyclerView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    // 登录页右上角（第一次先说明权限用途）打开；输入两个字以上列出公司，点一家设为服务器地址
    @Test
    public void searchAndPickCompany() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        // The first tap shows an explanation dialog; accepting it sets tips2, and only then is
        // CompanyNameActivity started.
        tap(login, login.headTvRight);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(SpUtil.getBoolean(app, "tips2", false));
        Intent intent = nextStarted(login);
        assertEquals(CompanyNameActivity.class.getName(), intent.getComponent().getClassName());

        // isMd5Pwd is set true beforehand so the test can see that picking a company resets it.
        SpUtil.putBoolean(app, "isMd5Pwd", true);//上一个地址的加密方式
        CompanyNameActivity page = Robolectric.buildActivity(CompanyNameActivity.class, intent).setup().get();
        RecyclerView list = page.findViewById(R.id.companyName_recyclerview);
        EditText search = page.findViewById(R.id.companyName_et_search);
        search.setText("有");
        idle();
        // The OkHttp dispatcher behind OkGo counts running and queued calls, so a total of zero
        // shows that a single character sends no request.
        Dispatcher calls = OkGo.getInstance().getOkHttpClient().dispatcher();
        assertEquals(0, calls.runningCallsCount() + calls.queuedCallsCount());//一个字不搜索
        assertEquals(0, rows(list));
        search.setText("有限公司");
        // With four characters the search runs and two companies match.
        waitFor(() -> rows(list) == 2);
        View second = item(list, 1);
        assertEquals("安全加密有限公司", ((TextView) second.findViewById(R.id.item_cm_name)).getText().toString());
        second.performClick();
        idle();
        // The chosen company's address is the test server's base with /secure inserted before
        // /SiitApp.
        String secure = server.siitUrl().replace("/SiitApp", "/secure/SiitApp");
        assertEquals(secure, SpUtil.getString(app, "url"));
        assertEquals("安全加密有限公司", SpUtil.getString(app, "CompanyName"));
        assertFalse(SpUtil.getBoolean(app, "isMd5Pwd", true));
        assertTrue(page.isFinishing());

        // tips2 is now set, so the second tap starts the page directly with no dialog.
        tap(login, login.headTvRight);//说明只出现一次
        assertEquals(CompanyNameActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    // 登录失败后打开（default）：立即列出全部公司；查不到的名称提示；右上角手动输入地址
    @Test
    public void defaultListUnknownNameAndManualAddress() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putBoolean("default", true);
        CompanyNameActivity page = open(CompanyNameActivity.class, bundle);
        RecyclerView list = page.findViewById(R.id.companyName_recyclerview);
        // With default true, the full list of three companies appears without any typing.
        waitFor(() -> rows(list) == 3);
        assertEquals("演示科技有限公司", ((TextView) item(list, 0).findViewById(R.id.item_cm_name)).getText().toString());

        ((EditText) page.findViewById(R.id.companyName_et_search)).setText("不存在的公司");
        waitFor(() -> "未找到相关公司".equals(toastText()));
        // An unknown name only shows a toast; the earlier three rows stay.
        assertEquals(3, rows(list));

        tap(page, page.headTvRight);
        // The right header button opens the address dialog under the tag edit, for entering an
        // address by hand.
        UrlDialogFragment dialog = (UrlDialogFragment) page.getFragmentManager().findFragmentByTag("edit");
        assertTrue(dialog.getDialog().isShowing());
    }
}
