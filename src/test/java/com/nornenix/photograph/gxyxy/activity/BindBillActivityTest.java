/*
 * Covers BindBillActivity, which takes a bill id and an isfragment flag. It gets a barcode from a
 * scanned QR code or from typed text, starts BillDetailsActivity and finishes. A QR code holding
 * JSON also carries a server address, login info, a barcode and a typeflag. The tests check what
 * SpUtil stores after a bad login, an unreachable server and a good login. The last test goes back
 * to StaydoActivity and binds an existing barcode chosen from its list.
 */
package com.nornenix.photograph.gxyxy.activity;

import static com.nornenix.photograph.gxyxy.fragment.BillFragmentTest.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.util.SpUtil;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

public class BindBillActivityTest extends JobTestBase {

    private static BindBillActivity openBind(long id, boolean isfragment) {
        Bundle bundle = new Bundle();
        bundle.putLong("id", id);
        bundle.putBoolean("isfragment", isfragment);
        return open(BindBillActivity.class, bundle);
    }

    /** 等页面打开单据详情 */
    private static Intent details(BindBillActivity bind) throws Exception {
        // waitStarted returns the next Intent the screen starts; it must target the details
        // screen, and the bind screen must already be finishing.
        Intent next = waitStarted(bind);
        assertEquals(BillDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(bind.isFinishing());
        return next;
    }

    // 扫单据条码（x_单据号_y）或手输单据号，去单据详情
    @Test
    public void scanOrTypeBarcode() throws Exception {
        signIn("zhangsan", "123456");
        long id = bill("扫码", "").getId();
        // For a plain scan the barcode is the middle part, so "1_BX20240001_2" gives "BX20240001",
        // and the full scanned text is saved under that barcode as key.
        cameraSeesQrCode("1_BX20240001_2");
        Intent intent = details(openBind(id, true));
        assertEquals("BX20240001", intent.getStringExtra("barcode"));
        assertEquals(id, intent.getLongExtra("id", 0));
        assertTrue(intent.getBooleanExtra("isfragment", false));
        assertEquals("1_BX20240001_2", SpUtil.getString(app, "BX20240001"));

        // With no camera the scan fails with the wrong-QR toast, which leaves typed input as the
        // only way in.
        noCamera();
        BindBillActivity bind = openBind(id, false);
        waitFor(() -> "二维码错误，请扫描正确的二维码".equals(toastText()));
        EditText code = bind.findViewById(R.id.activity_bind_et1);
        // Empty input is refused with a toast and nothing is started.
        tap(bind, bind.findViewById(R.id.activity_bind_btn));
        assertEquals("输入不能为空", toastText());
        // Surrounding spaces are trimmed, so the details screen gets "BX20240002".
        code.setText(" BX20240002 ");
        tap(bind, bind.findViewById(R.id.activity_bind_btn));
        assertEquals("BX20240002", details(bind).getStringExtra("barcode"));
        // With an empty stored server url, submitting a barcode stops at a prompt to set the
        // address.
        SpUtil.putString(app, "url", "");
        bind = openBind(id, false);
        ((EditText) bind.findViewById(R.id.activity_bind_et1)).setText("BX20240002");
        tap(bind, bind.findViewById(R.id.activity_bind_btn));
        assertEquals("请先设置服务器地址", toastText());
    }

    // 带参数的二维码：未登录时用其中的登录信息登录（optype 3），记下服务器地址（不在 SiitApp 下的照原样）、登录信息和单据的 typeflag；已登录时直接去详情
    @Test
    public void qrLoginForm() throws Exception {
        long id = bill("扫码登录", "").getId();
        // The first login info is rejected by the server, so nothing may be stored as the user's
        // name.
        JSONObject qr = new JSONObject().put("serverurl", server.siitUrl() + "/appserver/allService").put("opparam", "DEMO")
                .put("logininfo", "qr-zhangsan-bad").put("barcode", "BX20240002").put("typeflag", "FY");
        cameraSeesQrCode(jsonQrCode(qr));
        BindBillActivity bind = openBind(id, true);
        waitFor(() -> "用户名或密码错误".equals(toastText()));
        assertEquals("", SpUtil.getString(app, "loginname"));
        // An address outside SiitApp is stored as given, even though the call to it fails with a
        // server error.
        String other = server.siitUrl().replace("SiitApp", "photo");//不在 SiitApp 下的地址照原样用
        cameraSeesQrCode(jsonQrCode(new JSONObject(qr.toString()).put("serverurl", other)));
        openBind(id, true);
        waitFor(() -> "服务器异常".equals(toastText()));
        assertEquals(other, SpUtil.getString(app, "url"));

        // With valid login info, the stored url is the SiitApp base, not the full allService
        // address the QR code held, and opparam, names and login key are saved.
        cameraSeesQrCode(jsonQrCode(qr.put("logininfo", "qr-zhangsan-5f2c")));
        assertEquals("BX20240002", details(openBind(id, true)).getStringExtra("barcode"));
        assertEquals(server.siitUrl(), SpUtil.getString(app, "url"));
        assertEquals("DEMO", SpUtil.getString(app, "opparam"));
        assertEquals("张三", SpUtil.getString(app, "loginname"));
        assertEquals("zhangsan", SpUtil.getString(app, "loginaccount"));
        // The saved login key is checked against the server with optype 9, which must answer
        // result "1".
        assertEquals("1", callAllService(server.siitUrl(), "optype", "9", "loginticket", SpUtil.getString(app, "loginkey"), "bindbarcode", "").getString("result"));
        // A typeflag is stored under "type" followed by the barcode.
        assertEquals("FY", SpUtil.getString(app, "typeBX20240002"));

        // Already signed in, a second QR code goes straight to details and stores its own typeflag
        // under its barcode.
        cameraSeesQrCode(jsonQrCode(qr.put("barcode", "BX20240001").put("typeflag", "BX")));
        assertEquals("BX20240001", details(openBind(id, true)).getStringExtra("barcode"));
        assertEquals("BX", SpUtil.getString(app, "typeBX20240001"));
    }

    // 从影像页来的扫码页返回到待办（StaydoActivity）：选一张单据绑定到这个事项，原先绑它的事项解绑
    @Test
    public void backToStaydoAndChooseFlow() throws Exception {
        signIn("zhangsan", "123456");
        bill("旧事项", "BX20240002");
        long id = bill("新事项", "").getId();
        BindBillActivity bind = openBind(id, false);
        // Back from the bind screen leads to StaydoActivity, and its extras are reused to open
        // that screen.
        tap(bind, bind.headTvBack);
        Intent intent = nextStarted(bind);
        assertEquals(StaydoActivity.class.getName(), intent.getComponent().getClassName());
        StaydoActivity staydo = open(StaydoActivity.class, intent.getExtras());
        RecyclerView rv = staydo.findViewById(R.id.billnum_recyclerview);
        waitFor(() -> rv.getAdapter() != null);
        assertEquals(2, ((BaseQuickAdapter) rv.getAdapter()).getData().size());
        // Two bills are listed, and the first item's second button is hidden.
        assertEquals(View.GONE, item(rv, 0).findViewById(R.id.item_billnum_btn2).getVisibility());
        tap(staydo, staydo.headTvRight);//已绑定
        ((EditText) staydo.findViewById(R.id.billnum_et_search)).setText("0002");
        assertEquals(1, ((BaseQuickAdapter) rv.getAdapter()).getData().size());
        item(rv, 0).findViewById(R.id.item_billnum_btn).performClick();
        assertTrue(staydo.isFinishing());
        // The old bill loses both barcode and user, the new bill takes the barcode, its typeflag
        // FY is stored, and the new bill's download flag reads false.
        assertEquals(List.of("旧事项||", "新事项|BX20240002|张三"), rows("SELECT NAME, BINDBARCODE, USER FROM BILL_BEAN ORDER BY _id"));
        assertEquals("FY", SpUtil.getString(app, "typeBX20240002"));
        assertFalse(SpUtil.getBoolean(app, id + "BX20240002", true));
    }
}
