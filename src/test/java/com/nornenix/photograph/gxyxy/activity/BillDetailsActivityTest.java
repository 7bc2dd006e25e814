/*
 * Covers BillDetailsActivity, which is opened with a barcode, a local bill id and an isfragment
 * flag. It lists the server's bill info, asks before downloading cloud images, then writes image
 * rows and binds the barcode to the local bill. openDetails, askDownload and title wrap opening
 * the screen, waiting for its list, and reading the download dialog's title. A SpUtil boolean
 * keyed by bill id plus barcode records a finished download, and both tests poll it.
 */
package com.nornenix.photograph.gxyxy.activity;

import static com.nornenix.photograph.gxyxy.activity.PhotoSelectorActivityTest.selector;
import static com.nornenix.photograph.gxyxy.activity.PhotoSelectorActivityTest.tips;
import static com.nornenix.photograph.gxyxy.fragment.BillFragmentTest.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.fragment.TipsDialogFragment;
import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.util.ToolsConf;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;

public class BillDetailsActivityTest extends JobTestBase {

    /**
     * Puts in the three extras the screen reads: barcode, id and isfragment.
     */
    private static BillDetailsActivity openDetails(String barcode, long id, boolean isfragment) {
        Bundle bundle = new Bundle();
        bundle.putString("barcode", barcode);
        bundle.putLong("id", id);
        bundle.putBoolean("isfragment", isfragment);
        return open(BillDetailsActivity.class, bundle);
    }

    /** 询问下载的对话框，没有时为 null */
    private static TipsDialogFragment askDownload(BillDetailsActivity details) throws Exception {
        // The dialog is looked up by the "wifitag" tag only once the list has an adapter, so a
        // null result means no dialog had been added by then.
        waitFor(() -> details.findViewById(R.id.activity_billdetails_Rv) != null && ((RecyclerView) details.findViewById(R.id.activity_billdetails_Rv)).getAdapter() != null);
        return (TipsDialogFragment) details.getFragmentManager().findFragmentByTag("wifitag");
    }

    private static String title(TipsDialogFragment dialog) {
        return ((TextView) dialog.getDialog().findViewById(R.id.dialog_tv_title)).getText().toString();
    }

    // 单据详情（optype 0）：信息逐行显示；确认后把云端影像下载进口袋，口袋绑定此单据（原先绑定的解绑）；返回去影像页
    // 后面开着的影像页（原先绑定的口袋，其下载提示已取消）不跟着下载
    @Test
    public void infoAndCloudImages() throws Exception {
        signIn("zhangsan", "123456");
        // A selector screen for an older bill bound to BX20240001 stays open behind. Its own
        // download prompt is cancelled, and later assertions show it does not download along with
        // the new screen.
        PhotoSelectorActivity behind = Robolectric.buildActivity(PhotoSelectorActivity.class, selector(bill("旧事项", "BX20240001"))).setup().get();
        waitFor(() -> tips(behind, ToolsConf.wifiTag) != null);
        tips(behind, ToolsConf.wifiTag).getDialog().findViewById(R.id.dialog_cancel_btn).performClick();
        BillBean bill = bill("差旅", "");
        BillDetailsActivity details = openDetails("BX20240001", bill.getId(), true);
        TipsDialogFragment ask = askDownload(details);
        RecyclerView rv = details.findViewById(R.id.activity_billdetails_Rv);
        // Four info rows are expected, and row 2 is the reason line.
        assertEquals(4, rv.getAdapter().getItemCount());
        assertEquals("事由：上海出差住宿", ((TextView) item(rv, 2)).getText().toString());
        assertEquals("当前为非WiFi网络，继续下载将消耗流量，是否继续？", title(ask));
        ask.getDialog().findViewById(R.id.dialog_confirm_btn).performClick();
        // Download completion is signalled by a preference named by bill id joined to the barcode;
        // for example, id 2 gives "2BX20240001".
        waitFor(() -> SpUtil.getBoolean(app, bill.getId() + "BX20240001", false));
        // Waits until no shown dialog is still showing before the rows are read.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        // Asks the server with optype 0 for the same barcode, so the expected names are built from
        // the image keys it really serves.
        JSONArray cloud = callAllService(server.siitUrl(), "optype", "0", "bindbarcode", "BX20240001").getJSONArray("downurls");
        String key0 = cloud.getJSONObject(0).getString("imgkey"), key1 = cloud.getJSONObject(1).getString("imgkey");
        // Each row comes back as its columns joined by "|", and a null column reads "null", which
        // is why the second row can be compared as one string.
        List<String> images = rows("SELECT MD5, PATH, IMGTYPE, TASKTYPE, IMAGE_INFO FROM UP_LOAD_FILE_BEAN ORDER BY \"INDEX\"");
        assertEquals(2, images.size());
        String[] invoice = images.get(0).split("\\|");
        // A downloaded row gets MD5 = bill name + image key and path = bill folder + key + ".jpg".
        // The first image is an invoice with imgtype and tasktype "1" and URL-encoded image info;
        // the second has neither.
        assertEquals("差旅" + key0, invoice[0]);
        assertEquals(bill.getPath() + key0 + ".jpg", invoice[1]);
        assertTrue(new File(invoice[1]).length() > 1000);
        assertEquals("1", invoice[2]);
        assertEquals("1", invoice[3]);
        assertTrue(URLDecoder.decode(invoice[4], "UTF-8").contains("\"invoicenum\":\"00381234\""));
        assertEquals("差旅" + key1 + "|" + bill.getPath() + key1 + ".jpg|null|1|null", images.get(1));
        // Binding moved the barcode: the older bill's bindbarcode is now empty and the new bill
        // holds it.
        assertEquals(List.of("旧事项||张三", "差旅|BX20240001|张三"), rows("SELECT NAME, BINDBARCODE, USER FROM BILL_BEAN ORDER BY _id"));
        // Going back starts PhotoSelectorActivity with the bill's name and path and finishes the
        // details screen.
        tap(details, details.headTvBack);
        Intent intent = nextStarted(details);
        assertEquals(PhotoSelectorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("差旅", intent.getStringExtra("name"));
        assertEquals(bill.getPath(), intent.getStringExtra("path"));
        assertTrue(details.isFinishing());
    }

    // WiFi 下对话框换成 WiFi 的提示；已下载过的影像不再询问；不存在的单据号提示服务器的原因，回扫码页
    @Test
    public void wifiAlreadyDownloadedAndUnknownBarcode() throws Exception {
        signIn("zhangsan", "123456");
        // On WiFi the same prompt appears with a different title.
        onWifi();
        BillBean bill = bill("合同", "");
        TipsDialogFragment ask = askDownload(openDetails("HT20240003", bill.getId(), false));
        assertEquals("当前为WiFi网络，是否开始下载云端影像？", title(ask));
        ask.getDialog().findViewById(R.id.dialog_confirm_btn).performClick();
        waitFor(() -> SpUtil.getBoolean(app, bill.getId() + "HT20240003", false));
        // Once the flag is set, reopening the same barcode shows no prompt, and the single image
        // row shows nothing was downloaded twice.
        assertNull(askDownload(openDetails("HT20240003", bill.getId(), false)));
        assertEquals(1, rows("SELECT MD5 FROM UP_LOAD_FILE_BEAN").size());

        // A stored raw scan value for the unknown barcode must be reset to "" once the server
        // rejects that barcode.
        SpUtil.putString(app, "XX0001", "1_XX0001_2");
        BillDetailsActivity details = openDetails("XX0001", bill.getId(), false);
        // The server's reason is shown as a toast, and the screen returns to BindBillActivity
        // carrying the same bill id.
        waitFor(() -> "条码XX0001不存在".equals(toastText()));
        Intent intent = nextStarted(details);
        assertEquals(BindBillActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals((long) bill.getId(), intent.getLongExtra("id", 0));
        assertEquals("", SpUtil.getString(app, "XX0001"));
    }
}
