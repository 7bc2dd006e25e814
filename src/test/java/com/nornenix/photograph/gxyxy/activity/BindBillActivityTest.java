package com.nornenix.photograph.gxyxy.activity;

import static com.nornenix.photograph.gxyxy.fragment.BillFragmentTest.bill;
import static com.nornenix.photograph.gxyxy.fragment.BillFragmentTest.call;
import static com.nornenix.photograph.gxyxy.fragment.BillFragmentTest.item;
import static com.nornenix.photograph.gxyxy.fragment.BillFragmentTest.rows;
import static com.nornenix.photograph.gxyxy.fragment.BillFragmentTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.util.RxEncryptTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class BindBillActivityTest extends JobTestBase {

    @After
    public void noCamera() {
        System.clearProperty("camera.image");
    }

    /** 相机看到的二维码 */
    private void cameraSees(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        BufferedImage im = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 400; y++) {
                im.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File file = new File(app.getCacheDir(), "qr" + System.nanoTime() + ".png");
        ImageIO.write(im, "png", file);
        System.setProperty("camera.image", file.getPath());
    }

    /** 带参数的二维码：JSON= 后接 AES 加密的 JSON 的十六进制 */
    private static String jsonQr(JSONObject json) {
        return "JSON=" + RxEncryptTool.toHex(RxEncryptTool.Aesencode(json.toString().getBytes(StandardCharsets.UTF_8),
                "AES_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8)));
    }

    private static BindBillActivity openBind(long id, boolean isfragment) {
        Bundle bundle = new Bundle();
        bundle.putLong("id", id);
        bundle.putBoolean("isfragment", isfragment);
        return open(BindBillActivity.class, bundle);
    }

    /** 等页面打开单据详情 */
    private static Intent details(BindBillActivity bind) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted(bind)) != null);
        assertEquals(BillDetailsActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(bind.isFinishing());
        return next[0];
    }

    // 扫单据条码（x_单据号_y）或手输单据号，去单据详情
    @Test
    public void scanOrTypeBarcode() throws Exception {
        signIn(app, server.siitUrl(), "zhangsan", "123456");
        long id = bill(app, "扫码", "").getId();
        cameraSees("1_BX20240001_2");
        Intent intent = details(openBind(id, true));
        assertEquals("BX20240001", intent.getStringExtra("barcode"));
        assertEquals(id, intent.getLongExtra("id", 0));
        assertTrue(intent.getBooleanExtra("isfragment", false));
        assertEquals("1_BX20240001_2", SpUtil.getString(app, "BX20240001"));

        noCamera();
        BindBillActivity bind = openBind(id, false);
        waitFor(() -> "二维码错误，请扫描正确的二维码".equals(toastText()));
        EditText code = bind.findViewById(R.id.activity_bind_et1);
        tap(bind, bind.findViewById(R.id.activity_bind_btn));
        assertEquals("输入不能为空", toastText());
        code.setText(" BX20240002 ");
        tap(bind, bind.findViewById(R.id.activity_bind_btn));
        assertEquals("BX20240002", details(bind).getStringExtra("barcode"));
        SpUtil.putString(app, "url", "");
        bind = openBind(id, false);
        ((EditText) bind.findViewById(R.id.activity_bind_et1)).setText("BX20240002");
        tap(bind, bind.findViewById(R.id.activity_bind_btn));
        assertEquals("请先设置服务器地址", toastText());
    }

    // 带参数的二维码：未登录时用其中的登录信息登录（optype 3），记下服务器地址、登录信息和单据的 typeflag；已登录时直接去详情
    @Test
    public void qrLoginForm() throws Exception {
        long id = bill(app, "扫码登录", "").getId();
        JSONObject qr = new JSONObject().put("serverurl", server.siitUrl() + "/appserver/allService").put("opparam", "DEMO")
                .put("logininfo", "qr-zhangsan-bad").put("barcode", "BX20240002").put("typeflag", "FY");
        cameraSees(jsonQr(qr));
        BindBillActivity bind = openBind(id, true);
        waitFor(() -> "用户名或密码错误".equals(toastText()));
        assertEquals("", SpUtil.getString(app, "loginname"));

        cameraSees(jsonQr(qr.put("logininfo", "qr-zhangsan-5f2c")));
        assertEquals("BX20240002", details(openBind(id, true)).getStringExtra("barcode"));
        assertEquals(server.siitUrl(), SpUtil.getString(app, "url"));
        assertEquals("DEMO", SpUtil.getString(app, "opparam"));
        assertEquals("张三", SpUtil.getString(app, "loginname"));
        assertEquals("zhangsan", SpUtil.getString(app, "loginaccount"));
        assertEquals("1", call(server.siitUrl(), "optype", "9", "loginticket", SpUtil.getString(app, "loginkey"), "bindbarcode", "").getString("result"));
        assertEquals("FY", SpUtil.getString(app, "typeBX20240002"));

        cameraSees(jsonQr(qr.put("barcode", "BX20240001").put("typeflag", "BX")));
        assertEquals("BX20240001", details(openBind(id, true)).getStringExtra("barcode"));
        assertEquals("BX", SpUtil.getString(app, "typeBX20240001"));
    }

    // 从影像页来的扫码页返回到待办（StaydoActivity）：选一张单据绑定到这个事项，原先绑它的事项解绑
    @Test
    public void backToStaydoAndChooseFlow() throws Exception {
        signIn(app, server.siitUrl(), "zhangsan", "123456");
        bill(app, "旧事项", "BX20240002");
        long id = bill(app, "新事项", "").getId();
        BindBillActivity bind = openBind(id, false);
        tap(bind, bind.headTvBack);
        Intent intent = nextStarted(bind);
        assertEquals(StaydoActivity.class.getName(), intent.getComponent().getClassName());
        StaydoActivity staydo = open(StaydoActivity.class, intent.getExtras());
        RecyclerView rv = staydo.findViewById(R.id.billnum_recyclerview);
        waitFor(() -> rv.getAdapter() != null);
        assertEquals(2, ((BaseQuickAdapter) rv.getAdapter()).getData().size());
        assertEquals(View.GONE, item(rv, 0).findViewById(R.id.item_billnum_btn2).getVisibility());
        tap(staydo, staydo.headTvRight);//已绑定
        ((EditText) staydo.findViewById(R.id.billnum_et_search)).setText("0002");
        assertEquals(1, ((BaseQuickAdapter) rv.getAdapter()).getData().size());
        item(rv, 0).findViewById(R.id.item_billnum_btn).performClick();
        assertTrue(staydo.isFinishing());
        assertEquals(List.of("旧事项||", "新事项|BX20240002|张三"), rows("SELECT NAME, BINDBARCODE, USER FROM BILL_BEAN ORDER BY _id"));
        assertEquals("FY", SpUtil.getString(app, "typeBX20240002"));
        assertFalse(SpUtil.getBoolean(app, id + "BX20240002", true));
    }
}
