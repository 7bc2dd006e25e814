/*
 * Tests the bill image grid: downloading cloud images and uploading a bound bill, reordering,
 * deleting, previewing and retyping images, the bottom buttons for binding, camera and scanning,
 * pre-upload checks on invoice amounts and duplicates, an upload started by another app through a
 * link, and importing files. Shared helpers build a one-page PDF around a JPEG, the intent that
 * opens a bill's grid, and readers for grid rows, dialog fragments and stored md5 values. Several
 * tests read rows straight from the database after UI actions, so they check what was stored, not
 * only what is drawn.
 */
package com.nornenix.photograph.gxyxy.activity;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.fileselector.MediaStoreActivity;
import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.util.ToolsConf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

public class PhotoSelectorActivityTest extends JobTestBase {

    /** 一页的 PDF，页面是一幅 JPEG（电子发票的样子） */
    public static byte[] pdf(byte[] jpeg) throws Exception {
        // Byte offsets are not needed: the objects are written in order, and only the image's
        // Length depends on the input, taken from jpeg.length.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ISO_8859_1 writes one byte per character, so the header text and the JPEG bytes keep the
        // sizes the Length fields state.
        out.write(("%PDF-1.4\n1 0 obj <</Type /Catalog /Pages 2 0 R>> endobj\n2 0 obj <</Type /Pages /Kids [3 0 R] /Count 1>> endobj\n"
                + "3 0 obj <</Type /Page /Parent 2 0 R /MediaBox [0 0 900 520] /Resources <</XObject <</Im0 4 0 R>>>> /Contents 5 0 R>> endobj\n"
                + "4 0 obj <</Type /XObject /Subtype /Image /Width 900 /Height 520 /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length "
                + jpeg.length + ">>\nstream\n").getBytes(ISO_8859_1));
        out.write(jpeg);
        // The content stream is exactly 30 bytes, matching its Length; it scales the image to the
        // 900×520 page and paints it.
        out.write("\nendstream endobj\n5 0 obj <</Length 30>>\nstream\nq 900 0 0 520 0 0 cm /Im0 Do Q\nendstream endobj\ntrailer <</Root 1 0 R>>\n%%EOF\n".getBytes(ISO_8859_1));
        return out.toByteArray();
    }

    public static Intent selector(BillBean bill) {
        // Name, folder path and id are the extras the grid screen reads to load a bill.
        Bundle b = new Bundle();
        b.putString("name", bill.getName());
        b.putString("path", bill.getPath());
        b.putLong("id", bill.getId());
        return new Intent(RuntimeEnvironment.getApplication(), PhotoSelectorActivity.class).putExtras(b);
    }

    public static View item(RecyclerView rv, int pos, int id) {
        // Only works for a row that is laid out; a position whose view holder has not been created
        // makes findViewHolderForAdapterPosition return null.
        return rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(id);
    }

    static String titles(RecyclerView rv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Joins every row's type title with single spaces, e.g. "普通 增值税发票 普通" for a plain
            // image, an invoice, then another plain image.
            sb.append(' ').append(((TextView) item(rv, i, R.id.item_image_title)).getText());
        }
        return sb.toString().trim();
    }

    static DialogFragment tips(Activity a, String tag) {
        // Dialogs are shown as framework DialogFragments under fixed ToolsConf tags, so a tag
        // lookup finds the one on screen.
        return (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
    }

    private static String md5s(long id) {
        StringBuilder sb = new StringBuilder();
        for (UpLoadFileBean u : rows(id)) {
            // Drops as many leading characters of each md5 value as the row's name has, then joins
            // the rest in database row order.
            sb.append(u.getMd5().substring(u.getName().length())).append(' ');
        }
        return sb.toString().trim();
    }

    // 单据页点开绑定了条码的口袋：不是 WiFi 时确认后下载云端影像（发票带已查验），连同本地照片按顺序上传，成功后口袋删除
    @Test
    public void cloudImagesDownloadedThenBillUploaded() throws Exception {
        signIn("zhangsan", "123456");
        // The bill is bound to its own barcode, which makes opening it fetch the cloud images.
        BillBean bill = bill("BX20240001", "BX20240001");
        image(bill, "img0", "0", null);
        MainActivity main = open(MainActivity.class, null);
        tap(main, item(main.findViewById(R.id.bill_recyclerview), 0, R.id.item_bill_ly));
        PhotoSelectorActivity a = Robolectric.buildActivity(PhotoSelectorActivity.class, nextStarted(main)).setup().get();
        // Not on WiFi, so the grid first asks before downloading; the test confirms that dialog.
        waitFor(() -> tips(a, ToolsConf.wifiTag) != null);
        DialogFragment wifi = tips(a, ToolsConf.wifiTag);
        assertEquals(app.getString(R.string.str_wifitips), text(wifi.getView(), R.id.dialog_tv_title));
        tap(wifi, wifi.getView().findViewById(R.id.dialog_confirm_btn));
        // The download sets a flag keyed by bill id plus barcode; waiting for it means the cloud
        // rows are stored.
        waitFor(() -> SpUtil.getBoolean(app, bill.getId() + "BX20240001", false));
        idle();
        RecyclerView grid = a.findViewById(R.id.images_recyclerview);
        // One local image plus two downloaded ones.
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("普通 增值税发票 普通", titles(grid));
        List<UpLoadFileBean> rows = rows(bill.getId());
        // The downloaded invoice is stored as type "1", and its marker at 483 shows it was already
        // verified.
        assertEquals("1", rows.get(1).getImgtype());
        assertEquals("1", rows.get(2).getTasktype());
        assertEquals(View.VISIBLE, item(grid, 1, R.id.item_image_ischeck).getVisibility());
        // The other downloaded row has task type "1", and its picture file exists on disk.
        assertTrue(new File(rows.get(2).getPath()).isFile());

        tap(a, a.findViewById(R.id.head_btn_upload));
        waitFor(a::isFinishing);
        assertEquals("BX20240001上传成功", toastText());
        // A successful upload deletes the bill, all its image rows and its folder.
        assertNull(DbUtil.getBillHelper().query(bill.getId()));
        assertTrue(rows(bill.getId()).isEmpty());
        assertFalse(new File(bill.getPath()).exists());
        //服务器上单据已上传，待办里不再有它
        String flows = callAllService(server.siitUrl(), "optype", "9", "loginticket", SpUtil.getString(app, "loginkey"), "bindbarcode", "").toString();
        assertTrue(flows, flows.startsWith("{\"result\":\"1\"") && !flows.contains("BX20240001"));
    }

    /** 长按拖动 from 的影像到 to 上放开：ItemTouchHelper 对其回调的调用 */
    private static void drag(PhotoSelectorActivity a, RecyclerView grid, int from, int to) throws Exception {
        // The callback is private in ItemTouchHelper, so it is read by reflection from the
        // activity's helper.
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ItemTouchHelper.Callback cb = (ItemTouchHelper.Callback) f.get(a.helper);
        RecyclerView.ViewHolder vh = grid.findViewHolderForAdapterPosition(from);
        // Fails early unless long-press dragging is on and the row can move, which is what a real
        // long press needs.
        assertTrue(cb.isLongPressDragEnabled() && cb.getMovementFlags(grid, vh) != 0);
        // A single onMove from one position straight to another, rather than the step-by-step
        // moves a real drag makes.
        cb.onMove(grid, vh, grid.findViewHolderForAdapterPosition(to));
        // clearView ends the gesture as after a drop; the order checks that follow read the
        // database.
        cb.clearView(grid, vh);
        idle();
    }

    // 口袋的影像按序显示；长按拖动排序，删除，点开预览；类型对话框改成发票（进识别页）或清除类型；未开识别时不能改类型
    @Test
    public void gridOrderDeletePreviewAndType() throws Exception {
        signIn("zhangsan", "123456");
        BillBean bill = bill("口袋1", "");
        image(bill, "img0", "0", null);
        image(bill, "img1", "1", invoiceInfo("3100231130", "00381234", "1130.00", "130.00", "1"));
        image(bill, "img2", "0", null);
        PhotoSelectorActivity a = open(PhotoSelectorActivity.class, selector(bill).getExtras());
        RecyclerView grid = a.findViewById(R.id.images_recyclerview);
        assertEquals("口袋1", a.headTitle.getText().toString());
        assertEquals("普通 增值税发票 普通", titles(grid));
        // Moving row 0 onto row 2 puts the first image last: "普通 增值税发票 普通" becomes "增值税发票 普通 普通".
        drag(a, grid, 0, 2);
        assertEquals("增值税发票 普通 普通", titles(grid));
        assertEquals("img1 img2 img0", md5s(bill.getId()));
        //点对话框外关掉：底部按钮栏回来
        tap(a, item(grid, 0, R.id.item_image_title));
        Dialog outside = ShadowDialog.getLatestDialog();
        // An ACTION_OUTSIDE touch dismisses the type dialog without choosing, and the bottom tab
        // bar comes back.
        outside.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        idle();
        assertFalse(outside.isShowing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.View_selector_bottom_tab).getVisibility());
        //发票改为清除类型
        tap(a, item(grid, 0, R.id.item_image_title));
        Dialog types = ShadowDialog.getLatestDialog();
        // Button 0 clears the type: the invoice becomes plain and its stored info is removed.
        tap(a, types.findViewById(R.id.ip_dialog_btn0));
        assertFalse(types.isShowing());
        assertEquals("普通 普通 普通", titles(grid));
        assertNull(rows(bill.getId()).get(0).getImageInfo());
        //普通影像改为发票：进识别页
        tap(a, item(grid, 1, R.id.item_image_type));
        // Button 1 makes a plain image an invoice, so the OCR screen opens with optype "4" and the
        // row's position.
        tap(a, ShadowDialog.getLatestDialog().findViewById(R.id.ip_dialog_btn1));
        Intent ocr = nextStarted(a);
        assertEquals(OcrActivity.class.getName(), ocr.getComponent().getClassName());
        assertEquals("4", ocr.getStringExtra("optype"));
        assertEquals(1, ocr.getIntExtra("position", -1));
        assertEquals(rows(bill.getId()).get(1).getPath(), ocr.getStringExtra("imgpath"));
        //删除第一张：文件和记录都删掉
        String first = rows(bill.getId()).get(0).getPath();
        tap(a, item(grid, 0, R.id.item_image_del));
        // Deleting row 0 removes its record and its file, leaving the other two in order.
        assertEquals("img2 img0", md5s(bill.getId()));
        assertFalse(new File(first).exists());
        assertEquals(2, grid.getAdapter().getItemCount());
        //点开预览
        tap(a, item(grid, 1, R.id.item_image_iv));
        Intent preview = nextStarted(a);
        assertEquals(PhotoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(1, preview.getIntExtra("position", -1));
        assertEquals((long) bill.getId(), preview.getLongExtra("id", 0));
        // Tapping a thumbnail opens the preview at that position with tasktype false for these
        // local rows.
        assertFalse(preview.getBooleanExtra("tasktype", true));
        //未开启识别不能改类型
        SpUtil.putString(app, "openocr", "0");
        tap(a, item(grid, 0, R.id.item_image_title));
        assertEquals(app.getString(R.string.srt_ocrdisable), toastText());
    }

    // 底部按钮：未绑定时业务查询提示先绑定，未登录的查询绑定去登录，拍照先申请权限；登录后查询绑定进待办；扫描绑定扫到条码即查询单据并绑定口袋
    @Test
    public void bindingDetailsCameraAndScanBind() throws Exception {
        BillBean bill = bill("口袋2", "");
        // Kept as a controller so the activity can be stopped and restarted later to reread login
        // and binding state.
        ActivityController<PhotoSelectorActivity> c = Robolectric.buildActivity(PhotoSelectorActivity.class, selector(bill)).setup();
        PhotoSelectorActivity a = c.get();
        tap(a, a.findViewById(R.id.selector_tab_btn_5));
        // Not bound yet, so the button 5 query only asks the user to bind first.
        assertEquals(app.getString(R.string.str_bindcode), toastText());
        tap(a, a.findViewById(R.id.selector_tab_btn_4));
        Intent login = nextStarted(a);
        // Not signed in, so the button 4 binding query sends the user to login.
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        tap(a, a.findViewById(R.id.selector_tab_btn_2));
        AlertDialog why = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("权限申请说明", ((TextView) why.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Agreeing to the permission explanation starts nothing until the permissions are actually
        // granted.
        why.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertNull(nextStarted(a));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        tap(a, a.findViewById(R.id.selector_tab_btn_2));
        Intent camera = nextStarted(a);
        assertEquals(NewCameraActivity.class.getName(), camera.getComponent().getClassName());
        // Once storage and camera are granted, the camera opens for this bill's folder.
        assertEquals(bill.getPath(), camera.getStringExtra("path"));

        signIn("zhangsan", "123456");
        // The restart makes the grid pick up the sign-in done above.
        c.pause().stop().restart().start().resume();
        idle();
        tap(a, a.findViewById(R.id.selector_tab_btn_4));
        Intent staydo = nextStarted(a);
        assertEquals(StaydoActivity.class.getName(), staydo.getComponent().getClassName());
        // Signed in, button 4 opens the to-do list for this bill.
        assertEquals((long) bill.getId(), staydo.getLongExtra("id", 0));

        //扫不出条码：提示二维码错误，不打开单据
        see(NewCameraActivityTest.scene("blank", 600, 800, 0, 0, 600, 800));
        tap(a, a.findViewById(R.id.selector_tab_btn_3));
        CaptureActivity failed = Robolectric.buildActivity(CaptureActivity.class, nextStarted(a)).setup().get();
        waitFor(failed::isFinishing);
        assertEquals(app.getString(R.string.srt_errorQrcode), toastText());
        assertNull(nextStarted(a));

        //扫描单据的条码
        cameraSeesQrCode("BX20240002");
        tap(a, a.findViewById(R.id.selector_tab_btn_3));
        CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, nextStarted(a)).setup().get();
        waitFor(scan::isFinishing);
        Intent details = nextStarted(a);
        assertEquals(BillDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("BX20240002", details.getStringExtra("barcode"));
        BillDetailsActivity d = Robolectric.buildActivity(BillDetailsActivity.class, details).setup().get();
        // Binding is done by the details screen in the background; the wait reads it back from the
        // database.
        waitFor(() -> "BX20240002".equals(DbUtil.getBillHelper().query(bill.getId()).getBindbarcode()));
        tap(d, d.headTvBack);
        assertTrue(d.isFinishing());
        c.pause().stop().restart().start().resume();
        idle();
        tap(a, a.findViewById(R.id.selector_tab_btn_5));
        // After the restart, the bill is bound, so button 5 opens the query with the bound
        // barcode.
        assertEquals("BX20240002", nextStarted(a).getStringExtra("barcode"));
    }

    // 上传前的检查：金额差超过10、税额差超过1、单据不可上传、重复的发票（含智能识别的）、未查验的发票；提示信息确认后继续上传
    @Test
    public void uploadChecks() throws Exception {
        signIn("zhangsan", "123456");
        BillBean bill = bill("BX20240002", "BX20240002");
        // Marks the cloud images as already downloaded, so opening this bound bill does not start
        // a download.
        SpUtil.putBoolean(app, bill.getId() + "BX20240002", true);//云端影像已下载过
        // The invoice's stored total is 1130.00 with 130.00 tax, and verification flag "1".
        image(bill, "img0", "1", invoiceInfo("3100231130", "00381234", "1130.00", "130.00", "1"));
        // A smart-recognised row carrying the same invoice code and number, so the two count as
        // the same invoice.
        UpLoadFileBean second = image(bill, "img1", "999", "[{\"invcode\":\"3100231130\",\"invnum\":\"00381234\"}]");
        ActivityController<PhotoSelectorActivity> c = Robolectric.buildActivity(PhotoSelectorActivity.class, selector(bill)).setup();
        PhotoSelectorActivity a = c.get();
        // 1140.01 - 1130.00 = 10.01 and 131.01 - 130.00 = 1.01 both exceed the limits. Case 4 sits
        // exactly at 10.00 and 1.00, so it passes the amount checks and reaches the duplicate
        // check. Case 3 is stopped by isupload "2".
        String[][] cases = {
                {"{\"totalamount\":\"1140.01\",\"taxamount\":\"130\"}", "实票含税总金额和结算含税总金额不符合！\n1130.00\n1140.01"},
                {"{\"totalamount\":\"1120.00\",\"taxamount\":\"131.01\"}", "实票总税额和结算总税额不符合！\n130.00\n131.01"},
                {"{\"totalamount\":\"1130\",\"taxamount\":\"130\",\"isupload\":\"2\"}", "单据信息不存在，无法校验金额和纳税人信息！"},
                {"{\"totalamount\":\"1140.00\",\"taxamount\":\"131.00\",\"isupload\":\"1\"}", "第1张影像和第2张影像，发票信息重复"}};
        for (String[] t : cases) {
            // Each case replaces the bill's parameters under the "exappparam" key plus barcode,
            // which the upload check reads.
            SpUtil.putString(app, "exappparam" + "BX20240002", t[0]);
            tap(a, a.findViewById(R.id.head_btn_upload));
            assertEquals(t[1], toastText());
        }
        //单据参数里没有金额：不上传
        SpUtil.putString(app, "exappparam" + "BX20240002", "{\"isupload\":\"1\"}");
        tap(a, a.findViewById(R.id.head_btn_upload));
        // Without amounts in the parameters, the upload stops, and the screen stays open.
        assertFalse(a.isFinishing());
        //第二张换成未查验的另一张发票（识别页存回后回到本页）
        second.setImgtype("1");
        second.setImageInfo(invoiceInfo("4403231320", "07654321", "565.00", "65.00", "0"));
        DbUtil.getImageFileHelper().update(second);
        // The restart reloads the rows after the second image was changed in the database.
        c.pause().stop().restart().start().resume();
        idle();
        // 1130.00 + 565.00 = 1695.00 and 130.00 + 65.00 = 195.00, so the amounts match and the
        // check stops at the unverified second invoice.
        SpUtil.putString(app, "exappparam" + "BX20240002", "{\"totalamount\":\"1695.00\",\"taxamount\":\"195.00\"}");
        tap(a, a.findViewById(R.id.head_btn_upload));
        assertEquals(String.format(app.getString(R.string.str_check), 2), toastText());
        // A true flag keyed by the image path counts that invoice as verified.
        SpUtil.putBoolean(app, second.getPath(), true);//查验成功
        // A message stored under invoice code, number and "alertmsg" is shown before uploading,
        // and confirming it continues the upload.
        SpUtil.putString(app, "3100231130" + "00381234" + "alertmsg", "该发票已在其他单据中报销");
        tap(a, a.findViewById(R.id.head_btn_upload));
        DialogFragment alert = tips(a, ToolsConf.AlertMsgTag);
        assertEquals("该发票已在其他单据中报销", text(alert.getView(), R.id.dialog_tv_title));
        assertEquals("继续上传", text(alert.getView(), R.id.dialog_confirm_btn));
        tap(alert, alert.getView().findViewById(R.id.dialog_confirm_btn));
        waitFor(a::isFinishing);
        assertEquals("BX20240002上传成功", toastText());
    }

    // 其他应用经单点登录链接打开单据：WiFi 下直接下载云端影像（只读不可删）；不能查询绑定；返回时确认上传，结果交回调用方
    @Test
    public void appToAppUploadResult() throws Exception {
        // Skips first-run handling so the link goes straight to the bill.
        SpUtil.putBoolean(app, "isfirst", false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // On WiFi, the cloud images download without a confirmation dialog.
        onWifi();
        String json = "{\"customer\":\"DEMO\",\"useraccount\":\"zhangsan\",\"ticket\":\"sso-zhangsan-8d31\",\"barcode\":\"HT20240003\",\"type\":\"HT\"}";
        // The JSON is URL-encoded into the json parameter of the link the load screen is opened
        // with.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("siit://app?json=" + Uri.encode(json)), app, LoadActicity.class);
        LoadActicity load = Robolectric.buildActivity(LoadActicity.class, link).setup().get();
        waitFor(load::isFinishing);
        Intent in = nextStarted(load);
        // isfromApp marks the grid as opened for another app, which changes deleting, binding and
        // leaving.
        assertTrue(in.getBooleanExtra("isfromApp", false));
        PhotoSelectorActivity a = Robolectric.buildActivity(PhotoSelectorActivity.class, in).setup().get();
        long id = in.getLongExtra("id", 0);
        waitFor(() -> SpUtil.getBoolean(app, id + "HT20240003", false));
        idle();
        RecyclerView grid = a.findViewById(R.id.images_recyclerview);
        assertEquals(1, grid.getAdapter().getItemCount());
        tap(a, item(grid, 0, R.id.item_image_del));
        // Cloud images are read-only here: the delete tap leaves the row in place.
        assertEquals(1, rows(id).size());
        tap(a, a.findViewById(R.id.selector_tab_btn_4));
        // Opened from another app, the binding query is refused with a not-bound toast.
        assertEquals(app.getString(R.string.str_notbind), toastText());
        tap(a, a.headTvBack);
        // Leaving asks whether to upload.
        DialogFragment ask = tips(a, ToolsConf.UploadTag);
        assertEquals(app.getString(R.string.str_isupload), text(ask.getView(), R.id.dialog_tv_title));
        // Resets lastClick in BaseActivity through reflection, so the confirm tap is not treated
        // as following the back tap straight away.
        setField(com.nornenix.photograph.gxyxy.base.BaseActivity.class, a, "lastClick", 0L);//读提示的工夫
        tap(ask, ask.getView().findViewById(R.id.dialog_confirm_btn));
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result extra holds JSON with result "1" and the upload message, returned with
        // RESULT_OK.
        JSONObject result = new JSONObject(shadowOf(a).getResultIntent().getStringExtra(ToolsConf.SiitResult));
        assertEquals("1", result.getString("result"));
        assertEquals("HT20240003上传成功", result.getString("msg"));
    }

    // 导入文件：PDF 电子发票经服务端识别，画成发票影像存入口袋；不是发票的图片提示未识别
    @Test
    public void importPdfInvoiceAndPlainImage() throws Exception {
        signIn("zhangsan", "123456");
        BillBean bill = bill("口袋3", "");
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The public Downloads directory may not exist yet, and the file picker lists it.
        dir.mkdirs();
        File pdf = new File(dir, "电子发票.pdf");
        Files.write(pdf.toPath(), pdf(download("fp440323132007654321")));
        // A plain black 300×200 picture with nothing on it to recognise.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "photo.jpg"));
        // Dated a minute ahead so the PDF is the newest file and is listed first.
        pdf.setLastModified(System.currentTimeMillis() + 60000);
        PhotoSelectorActivity a = open(PhotoSelectorActivity.class, selector(bill).getExtras());
        // Picks the PDF on the first pass and the plain picture on the second, reopening the
        // picker each time.
        for (int pick = 0; pick < 2; pick++) {
            tap(a, a.findViewById(R.id.selector_tab_btn_1));
            MediaStoreActivity files = Robolectric.buildActivity(MediaStoreActivity.class, nextStarted(a)).setup().get();
            ListView list = files.findViewById(R.id.mediastore_lv);
            assertEquals("电子发票.pdf", list.getAdapter().getItem(0));
            assertEquals("photo.jpg", list.getAdapter().getItem(1));
            shadowOf(list).performItemClick(pick);
            waitFor(files::isFinishing);
        }
        // The plain picture gives a no-invoice toast and adds no row, so the grid ends with one
        // image.
        assertEquals("未识别到发票信息", toastText());
        RecyclerView grid = a.findViewById(R.id.images_recyclerview);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(1, grid.getAdapter().getItemCount());
        UpLoadFileBean row = rows(bill.getId()).get(0);
        // The PDF row is stored as type "99", with the source PDF's path kept in its remark.
        assertEquals("99", row.getImgtype());
        assertEquals(pdf.getPath(), row.getRemark());
        // The server's invoice fields are stored URL-encoded, like the other screens' info.
        JSONObject info = new JSONObject(URLDecoder.decode(row.getImageInfo(), "UTF-8"));
        assertEquals("4403231320", info.getString("invoicecode"));
        assertEquals("07654321", info.getString("invoicenum"));
        assertEquals("565.00", info.getString("totalamount"));
        // The PDF is drawn into a non-empty picture file inside the bill's folder.
        assertTrue(row.getPath().startsWith(bill.getPath()) && new File(row.getPath()).length() > 0);
    }
}
