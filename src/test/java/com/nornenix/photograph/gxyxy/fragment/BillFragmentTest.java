/*
 * Exercises the bill page of MainActivity under Robolectric. Each test opens the activity and
 * works the RecyclerView rows and the dialog fragments it finds by tag. It then checks the
 * BILL_BEAN and UP_LOAD_FILE_BEAN tables, the folders on external storage, the toasts and the
 * images held by the mock server. The static helpers lay out the list before reading a row, fill
 * in and press dialog buttons, and tick or upload bills. Every press is followed by idle() or a
 * wait, so queued main-thread work finishes before the assertions run. StaydoFragmentTest also
 * imports item().
 */
package com.nornenix.photograph.gxyxy.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.activity.LoginActivity;
import com.nornenix.photograph.gxyxy.activity.MainActivity;
import com.nornenix.photograph.gxyxy.activity.PhotoSelectorActivity;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.module.BillNum;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.SpUtil;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class BillFragmentTest extends JobTestBase {

    /** 列表第 pos 项（先让 RecyclerView 排版） */
    public static View item(RecyclerView rv, int pos) {
        // Lays the list out in a fixed 480 by 4000 px box first, because
        // findViewHolderForAdapterPosition only finds holders for rows that have been laid out.
        // Without this step a fresh list gives null here, and itemView then throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String key(int i) {
        // Zero-padded, 32-digit lowercase hex of i; for example, key(7) is 31 zeros followed by 7.
        // Tests use it as an image key.
        return String.format("%032x", i);
    }

    private static void typeIn(DialogFragment dialog, String text) {
        // The name field is taken as the first child of dialog_ly_view. Only the text is set;
        // confirm is pressed separately.
        LinearLayout ly = dialog.getDialog().findViewById(R.id.dialog_ly_view);
        ((EditText) ly.getChildAt(0)).setText(text);
    }

    private static void tapDialog(DialogFragment dialog, int id) {
        // Clicks inside the dialog's own window, then idles so the click handlers and any
        // dismissal finish before the caller asserts.
        dialog.getDialog().findViewById(id).performClick();
        idle();
    }

    private static String title(RecyclerView rv, int pos) {
        return ((TextView) item(rv, pos).findViewById(R.id.item_bill_title)).getText().toString();
    }

    private static BillFragment bills(MainActivity main) {
        return fragment(main, BillFragment.class);
    }

    private static RecyclerView list(MainActivity main) {
        return bills(main).getView().findViewById(R.id.bill_recyclerview);
    }

    private static void select(MainActivity main, int pos) {
        // Clicking the row's checkbox toggles the tick, so calling this twice on one position
        // unticks it; uploadChecks relies on that.
        item(list(main), pos).findViewById(R.id.item_bill_box).performClick();
        idle();
    }

    private static void upload(MainActivity main) throws Exception {
        // The header's left button uploads the ticked bills.
        tap(bills(main), bills(main).getView().findViewById(R.id.head_btn_left));
    }

    // 新建、重命名、删除口袋
    @Test
    public void folders() throws Exception {
        // Opens without signing in, so only local create, rename and delete are exercised.
        MainActivity main = open(MainActivity.class, null);
        BillFragment bills = bills(main);
        RecyclerView rv = list(main);
        for (String name : new String[]{"差旅一", "差旅二"}) {
            // head_btn_right shows a FileDialogFragment tagged "add"; confirming a typed name
            // creates a row and a folder.
            tap(bills, bills.getView().findViewById(R.id.head_btn_right));
            FileDialogFragment dialog = (FileDialogFragment) main.getFragmentManager().findFragmentByTag("add");
            typeIn(dialog, name);
            tapDialog(dialog, R.id.dialog_confirm_btn);
        }
        // Folders live in SiitPhoto under the app's external files dir, and PATH keeps a trailing
        // slash.
        String base = app.getExternalFilesDir("").getAbsolutePath() + "/SiitPhoto/";
        // rows() gives each row as its columns joined by "|", as the expected strings show.
        assertEquals(List.of("差旅一|" + base + "差旅一/", "差旅二|" + base + "差旅二/"), rows("SELECT NAME, PATH FROM BILL_BEAN ORDER BY _id"));
        assertTrue(new File(base + "差旅二").isDirectory());
        assertEquals("差旅二", title(rv, 1));
        // 重名、特殊字符、空名
        tap(bills, bills.getView().findViewById(R.id.head_btn_right));
        FileDialogFragment dialog = (FileDialogFragment) main.getFragmentManager().findFragmentByTag("add");
        // The cases are a duplicate name, a name with a slash, and a single space. They all go
        // through one dialog, because a rejected name shows a toast and leaves the dialog open.
        String[][] mistakes = {{"差旅一", "该事项已存在"}, {"a/b", "名称不能包含特殊字符"}, {" ", "名称不能为空"}};
        for (String[] mistake : mistakes) {
            typeIn(dialog, mistake[0]);
            tapDialog(dialog, R.id.dialog_confirm_btn);
            assertEquals(mistake[1], toastText());
        }
        tapDialog(dialog, R.id.dialog_cancel_btn);
        // Cancel adds nothing; only the two bills from the loop remain.
        assertEquals(2, rows("SELECT NAME FROM BILL_BEAN").size());
        // 重命名：文件夹、口袋和其中影像的路径
        BillBean first = (BillBean) ((com.chad.library.adapter.base.BaseQuickAdapter) rv.getAdapter()).getData().get(0);
        image(first, key(7), null, null);
        item(rv, 0).findViewById(R.id.item_bill_rename).performClick();
        idle();
        dialog = (FileDialogFragment) main.getFragmentManager().findFragmentByTag("rename");
        // The rename dialog is prefilled with the current name.
        assertEquals("差旅一", ((EditText) ((LinearLayout) dialog.getDialog().findViewById(R.id.dialog_ly_view)).getChildAt(0)).getText().toString());
        typeIn(dialog, "住宿票");
        tapDialog(dialog, R.id.dialog_confirm_btn);
        assertEquals("住宿票|" + base + "住宿票/", rows("SELECT NAME, PATH FROM BILL_BEAN ORDER BY _id").get(0));
        // Renaming also rewrites each image row: MD5 becomes the new name followed by the key, and
        // PATH moves into the new folder as key plus ".jpg". The file itself moves and the old
        // folder disappears.
        assertEquals(List.of("住宿票" + key(7) + "|" + base + "住宿票/" + key(7) + ".jpg"), rows("SELECT MD5, PATH FROM UP_LOAD_FILE_BEAN"));
        assertTrue(new File(base + "住宿票/" + key(7) + ".jpg").isFile());
        assertFalse(new File(base + "差旅一").exists());
        assertEquals("住宿票", title(rv, 0));
        // 删除
        item(rv, 1).findViewById(R.id.item_bill_del).performClick();
        idle();
        tapDialog((TipsDialogFragment) main.getFragmentManager().findFragmentByTag("del"), R.id.dialog_confirm_btn);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);//一项加页脚
        assertEquals(List.of("住宿票"), rows("SELECT NAME FROM BILL_BEAN"));
        assertFalse(new File(base + "差旅二").exists());
    }

    // 批量上传（老接口：optype 4 取上传凭证，optype 1 逐张上传）：选中的口袋传完即删，提示上传成功（其他应用打开过的单据首页再提示一次）；待办里不再有已上传的单据
    @Test
    public void uploadSelectedBills() throws Exception {
        signIn("zhangsan", "123456");
        BillBean expense = bill("会务报销", "BX20240002");
        // Image key(1) gets image type "1" and recognized invoice info; the server later returns
        // both.
        image(expense, key(1), "1", invoiceInfo("4403231320", "07654321", "565.00", "65.00", "1"));
        image(expense, key(2), null, null);
        image(bill("合同付款", "HT20240003"), key(3), null, null);
        SpUtil.putBoolean(app, "AtoAHT20240003", true);//其他应用打开过的单据：上传后首页再提示一次（Event 99）
        // This bill has no barcode and no images, so it stays at row 2 and cannot be ticked.
        bill("空口袋", "");
        image(bill("差旅", "BX20240001"), key(4), null, null);
        MainActivity main = open(MainActivity.class, null);
        assertFalse(item(list(main), 2).findViewById(R.id.item_bill_box).isShown());//没有影像不能选
        // Ticks rows 0 and 1, the two bound bills with images; 差旅 at row 3 stays unticked.
        select(main, 0);
        select(main, 1);
        upload(main);//还没看过待办：没有缓存的 listbill
        // Two bills remain after the two are removed, plus the footer, which makes 3.
        waitFor(() -> list(main).getAdapter().getItemCount() == 3);
        assertEquals("HT20240003上传成功", toastText());
        // The HT20240003 success toast appears twice: once from the upload and once more on the
        // home page because of the flag set above. The text is read from tv_toast_tips in the
        // custom toast view.
        assertEquals(2, shadowOf(app).getShownToasts().stream()
                .filter(t -> "HT20240003上传成功".equals(((TextView) t.getView().findViewById(R.id.tv_toast_tips)).getText().toString())).count());
        assertEquals(List.of("空口袋", "差旅"), rows("SELECT NAME FROM BILL_BEAN ORDER BY _id"));
        // Only the unsent bill's image row is left; the sent bills lose their rows and folders.
        assertEquals(List.of("差旅" + key(4)), rows("SELECT MD5 FROM UP_LOAD_FILE_BEAN"));
        assertFalse(new File(expense.getPath()).exists());
        // 服务器收下的影像：按顺序，发票带信息
        JSONArray got = callAllService(server.siitUrl(), "optype", "0", "bindbarcode", "BX20240002").getJSONArray("downurls");
        assertEquals(2, got.length());
        assertEquals(key(1), got.getJSONObject(0).getString("imgkey"));
        assertEquals("1", got.getJSONObject(0).getString("imgType"));
        assertTrue(got.getJSONObject(0).getString("invoiceinfo").contains("\"invoicenum\":\"07654321\""));
        assertEquals(key(2), got.getJSONObject(1).getString("imgkey"));
        got = callAllService(server.siitUrl(), "optype", "0", "bindbarcode", "HT20240003").getJSONArray("downurls");//服务器上原有一张
        assertEquals(key(3), got.getJSONObject(1).getString("imgkey"));
        // 待办只剩未上传的一张；再传它，缓存里也去掉
        tap(main, main.findViewById(R.id.main_tab3));
        waitFor(() -> SpUtil.getList(app, "listbill") != null);
        assertEquals("BX20240001", ((BillNum) SpUtil.getList(app, "listbill").get(0)).getBarcode());
        assertEquals(1, SpUtil.getList(app, "listbill").size());
        tap(main, main.findViewById(R.id.main_tab1));
        // After the first upload, 差旅 has moved up to row 1, below 空口袋.
        select(main, 1);
        upload(main);
        waitFor(() -> "BX20240001上传成功".equals(toastText()));
        // Uploading it removes its barcode from the cached listbill, leaving the list empty.
        waitFor(() -> SpUtil.getList(app, "listbill").isEmpty());
    }

    // 新接口（uploadImageList.do 逐张上传，commitInfo.do 提交）；未绑定单据的口袋上传检查不通过，提示服务器的原因
    @Test
    public void uploadNewApiAndUnboundBill() throws Exception {
        // Signs in at the /secure variant of the server address; the later server queries use that
        // same address.
        String url = server.siitUrl().replace("/SiitApp", "/secure/SiitApp");
        signIn(url, "wangwu", "Wang@2024");
        BillBean bill = bill("材料", "CL20240005");
        image(bill, key(4), null, null);
        image(bill, key(5), null, null);
        image(bill("未绑定", ""), key(6), null, null);
        MainActivity main = open(MainActivity.class, null);
        // Ticks both the bound bill and the unbound one.
        select(main, 0);
        select(main, 1);
        upload(main);
        // The unbound bill fails the server check and its reason is shown. The bound bill still
        // uploads and is removed.
        waitFor(() -> "单据不存在或不属于当前用户".equals(toastText()));
        waitFor(() -> list(main).getAdapter().getItemCount() == 2);
        assertEquals(List.of("未绑定"), rows("SELECT NAME FROM BILL_BEAN"));
        assertEquals(2, callAllService(url, "optype", "0", "bindbarcode", "CL20240005").getJSONArray("downurls").length());
        // optype 9 with the saved loginkey lists the user's flows, which is empty once the bound
        // bill is sent.
        assertEquals(0, callAllService(url, "optype", "9", "loginticket", SpUtil.getString(app, "loginkey"), "bindbarcode", "").getJSONArray("flowlist").length());
    }

    // 上传前的检查：未登录去登录；未选口袋；重复发票；checktype 要求查验（未识别、未查验；本地查验过、已查验的、任务类型 0 的放行）
    @Test
    public void uploadChecks() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        // Uploading while signed out starts LoginActivity instead.
        upload(main);
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        //登录后回到首页（onRestart 发 Event 21，单据页重读登录信息和口袋）
        signIn("zhangsan", "123456");
        BillBean twice = bill("重复", "BX20240004");
        image(twice, key(1), "1", invoiceInfo("3100232320", "01952468", "565.00", "65.00", "1"));
        image(twice, key(2), "999", "[{\"invcode\":\"3100232320\",\"invnum\":\"01952468\"}]");
        UpLoadFileBean unread = image(bill("未识别", "BX20240004"), key(3), "1", null);
        BillBean unchecked = bill("未查验", "BX20240004");
        image(unchecked, key(4), null, null);
        UpLoadFileBean invoice = image(unchecked, key(5), "1", invoiceInfo("3100232320", "01952468", "565.00", "65.00", "0"));
        BillBean passes = bill("可上传", "BX20240004");
        image(passes, key(6), "1", invoiceInfo("3100232320", "01952468", "565.00", "65.00", "1"));
        UpLoadFileBean free = image(passes, key(7), "1", null);
        free.setTasktype("0");
        DbUtil.getImageFileHelper().update(free);
        // Simulates coming back from login, so the page rereads login data and bills.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(main);
        idle();
        upload(main);
        // Nothing is ticked yet.
        assertEquals("请选择要上传的事项", toastText());
        String refused = "BX20240004单据不存在或不属于当前用户";//检查都过了：服务器的上传检查（optype 4）不让传别人的单据
        // The order follows bill creation: 重复, 未识别, 未查验, 可上传. 重复 holds a type "999" image whose
        // code and number repeat its invoice. 未识别 has an invoice image without info. 未查验 has its
        // second image marked unchecked. 可上传 passes every local check and reaches the server.
        String[] expected = {"存在重复的影像，请删除后再上传", "第1张发票尚未查验，请先查验", "第2张发票尚未查验，请先查验", refused};
        for (int i = 0; i < expected.length; i++) {
            // Resetting lets waitFor see this round's toast rather than an earlier one with the
            // same text.
            ShadowToast.reset();
            select(main, i);
            upload(main);
            String text = expected[i];
            waitFor(() -> text.equals(toastText()));
            // Unticks the bill so the next round tests exactly one bill.
            select(main, i);
        }
        // The check stored false under the unrecognized image's path key, so the default true does
        // not come back.
        assertFalse(SpUtil.getBoolean(app, unread.getPath(), true));
        // 本地查验过（OcrActivity 记下）的放行；登录选项 isSaveInvoice 为 1 时不查
        SpUtil.putBoolean(app, invoice.getPath(), true);
        // Bill 2 now passes through the local flag. After the first round isSaveInvoice is "1", so
        // bill 1 with its unread invoice passes as well; both end at the server refusal.
        for (int i : new int[]{2, 1}) {
            ShadowToast.reset();
            select(main, i);
            upload(main);
            waitFor(() -> refused.equals(toastText()));
            select(main, i);
            SpUtil.putString(app, "isSaveInvoice", "1");
        }
        // Failed checks and refusals delete no bill.
        assertEquals(4, rows("SELECT NAME FROM BILL_BEAN").size());
    }

    // 选择口袋的对话框（应用里还没有页面打开它，这里放在首页上）：可新建口袋，选中确定后首页打开该口袋
    @Test
    public void importDialogChoosesBill() throws Exception {
        bill("甲", "");
        MainActivity main = open(MainActivity.class, null);
        ImportDialogFragment dialog = new ImportDialogFragment();
        dialog.show(main.getFragmentManager(), "import");
        idle();
        tapDialog(dialog, R.id.dialog_confirm_btn);//没选：不动
        assertTrue(dialog.isAdded());
        // The add button opens the same "add" name dialog, and the new bill becomes a second
        // choice.
        tapDialog(dialog, R.id.dialog_btn_add);
        FileDialogFragment add = (FileDialogFragment) main.getFragmentManager().findFragmentByTag("add");
        typeIn(add, "乙");
        tapDialog(add, R.id.dialog_confirm_btn);
        ListView choices = dialog.getDialog().findViewById(R.id.dialog_listview);
        assertEquals(2, choices.getCount());
        // Picks 乙 at position 1 through the list's item-click path.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        tapDialog(dialog, R.id.dialog_confirm_btn);
        // Confirming with a choice opens PhotoSelectorActivity for that bill and dismisses the
        // dialog.
        Intent intent = nextStarted(main);
        assertEquals(PhotoSelectorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("乙", intent.getStringExtra("name"));
        assertFalse(dialog.isAdded());
    }
}
