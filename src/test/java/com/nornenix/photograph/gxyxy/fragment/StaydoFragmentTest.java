/*
 * Tests the to-do tab, which lists the signed-in user's bills from the server (optype 9) and
 * caches them in SpUtil under "listbill". @Before signs in as zhangsan. openStaydo opens the tab
 * and sets main and staydo, so every test must call it before using the helpers. shown() reads
 * barcodes from the adapter, cached() reads them from the cache, and tab() returns the tab label
 * with its count.
 */
package com.nornenix.photograph.gxyxy.fragment;

import static com.nornenix.photograph.gxyxy.fragment.BillFragmentTest.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.activity.BindBillActivity;
import com.nornenix.photograph.gxyxy.activity.MainActivity;
import com.nornenix.photograph.gxyxy.activity.PhotoSelectorActivity;
import com.nornenix.photograph.gxyxy.module.BillNum;
import com.nornenix.photograph.gxyxy.util.SpUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StaydoFragmentTest extends JobTestBase {
    private MainActivity main;
    private StaydoFragment staydo;

    @Before
    public void signInZhangsan() throws Exception {
        signIn("zhangsan", "123456");
    }

    /** 从首页点开待办页签，等单据列表（optype 9）回来 */
    private void openStaydo() throws Exception {
        main = open(MainActivity.class, null);
        tap(main, main.findViewById(R.id.main_tab3));
        staydo = fragment(main, StaydoFragment.class);
        // Waiting on the cache too ensures the optype 9 reply has been stored, not just that an
        // adapter is attached.
        waitFor(() -> staydo.recyclerView.getAdapter() != null && SpUtil.getList(app, "listbill") != null);
    }

    private List<String> shown() {
        List<String> barcodes = new ArrayList<>();
        for (Object o : ((BaseQuickAdapter) staydo.recyclerView.getAdapter()).getData()) {
            barcodes.add(((BillNum) o).getBarcode());
        }
        return barcodes;
    }

    private List<String> cached() {
        List<String> barcodes = new ArrayList<>();
        for (Object o : SpUtil.getList(app, "listbill")) {
            barcodes.add(((BillNum) o).getBarcode());
        }
        return barcodes;
    }

    private String tab() {
        return ((TextView) main.findViewById(R.id.main_tab3)).getText().toString();
    }

    private View view(int id) {
        return staydo.getView().findViewById(id);
    }

    private void search(String text) {
        ((EditText) view(R.id.billnum_et_search)).setText(text);
        idle();
    }

    /** 等列表请求回来（加载框关掉） */
    private void tapAndWait(View v) throws Exception {
        tap(staydo, v);
        loaded();
    }

    // 待办：用户的单据（optype 9）、页签上的未绑定数量、本地搜索；绑定到选中的或新建的事项
    @Test
    public void flowsSearchAndBind() throws Exception {
        // A local bill with no barcode exists before the tab opens; it is the only choice in the
        // bind dialog.
        bill("旧事项", "");
        openStaydo();
        assertEquals(List.of("BX20240001", "BX20240002", "HT20240003"), shown());
        assertEquals(shown(), cached());
        // The label counts unbound bills, here all three.
        assertEquals("待办(3)", tab());
        View row = item(staydo.recyclerView, 1);
        assertEquals("日常费用报销", ((TextView) row.findViewById(R.id.item_billnum_flowname)).getText().toString());
        assertEquals("重新扫描", ((TextView) row.findViewById(R.id.item_billnum_status)).getText().toString());
        assertEquals("费用报销", ((TextView) row.findViewById(R.id.item_billnum_typename)).getText().toString());
        assertEquals("565.00", ((TextView) row.findViewById(R.id.item_billnum_money)).getText().toString());
        // Typing filters the shown rows locally; tapping billnum_ib_search afterwards shows all
        // three again.
        search("0002");
        assertEquals(List.of("BX20240002"), shown());
        tap(staydo, view(R.id.billnum_ib_search));
        assertEquals(3, shown().size());
        // 绑定对话框：可新建事项；选中一个确定
        item(staydo.recyclerView, 0).findViewById(R.id.item_billnum_btn).performClick();
        idle();
        // The bind dialog is tagged with the row's barcode.
        BindDialogFragment bind = (BindDialogFragment) main.getFragmentManager().findFragmentByTag("BX20240001");
        ListView choices = bind.getDialog().findViewById(R.id.dialog_listview);
        assertEquals(1, choices.getCount());
        bind.getDialog().findViewById(R.id.dialog_confirm_btn).performClick();//没选事项：不动
        idle();
        assertTrue(bind.isAdded());
        bind.getDialog().findViewById(R.id.dialog_btn_add).performClick();
        idle();
        FileDialogFragment add = (FileDialogFragment) main.getFragmentManager().findFragmentByTag("add");
        ((EditText) ((LinearLayout) add.getDialog().findViewById(R.id.dialog_ly_view)).getChildAt(0)).setText("上海出差");
        add.getDialog().findViewById(R.id.dialog_confirm_btn).performClick();
        idle();
        // The bill made from the dialog joins its list.
        assertEquals(2, choices.getCount());
        // Choice 0 is 旧事项, so that bill gets bound and 上海出差 stays unbound.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        bind.getDialog().findViewById(R.id.dialog_confirm_btn).performClick();
        idle();
        assertEquals(List.of("旧事项|BX20240001", "上海出差|"), rows("SELECT NAME, BINDBARCODE FROM BILL_BEAN ORDER BY _id"));
        // Binding saves the type code under "type" plus the barcode.
        assertEquals("BX", SpUtil.getString(app, "typeBX20240001"));
        // The bound barcode leaves the unbound list and the label count.
        assertEquals(List.of("BX20240002", "HT20240003"), shown());
        assertEquals("待办(2)", tab());
        tap(main, main.findViewById(R.id.main_tab1));//单据页的口袋也显示绑定的单据号
        RecyclerView bills = fragment(main, BillFragment.class).getView().findViewById(R.id.bill_recyclerview);
        assertEquals("BX20240001", ((TextView) item(bills, 0).findViewById(R.id.item_bill_djnum)).getText().toString());
        tap(main, main.findViewById(R.id.main_tab3));
        // 已绑定：显示事项名，点开去它的影像
        tap(staydo, view(R.id.head_tv_right));
        assertEquals(List.of("BX20240001"), shown());
        assertEquals("旧事项", ((TextView) item(staydo.recyclerView, 0).findViewById(R.id.item_billnum_bindname)).getText().toString());
        item(staydo.recyclerView, 0).findViewById(R.id.item_billnum_btn2).performClick();
        Intent intent = nextStarted(main);
        assertEquals(PhotoSelectorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("旧事项", intent.getStringExtra("name"));
        // 未绑定的直接建同名事项去拍照；同名文件夹已有时提示
        tap(staydo, view(R.id.head_tv_right));
        String base = app.getExternalFilesDir("").getAbsolutePath() + "/SiitPhoto/";
        // A folder named after HT20240003 is made by hand, so creating that bill from row 1
        // clashes.
        new File(base + "HT20240003").mkdirs();
        item(staydo.recyclerView, 1).findViewById(R.id.item_billnum_btn2).performClick();
        assertEquals("该事项已存在", toastText());
        // Row 0, BX20240002, gets a new bill of the same name bound to it, stored third. Its type
        // code FY is also saved.
        item(staydo.recyclerView, 0).findViewById(R.id.item_billnum_btn2).performClick();
        intent = nextStarted(main);
        assertEquals(PhotoSelectorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(base + "BX20240002/", intent.getStringExtra("path"));
        assertEquals("FY", SpUtil.getString(app, "typeBX20240002"));
        assertEquals("BX20240002|BX20240002", rows("SELECT NAME, BINDBARCODE FROM BILL_BEAN ORDER BY _id").get(2));
    }

    // optype 9 的合并：没有 flowcount 整表替换（本地搜索）；有 flowcount（服务器搜索）多条替换，一条未缓存的追加，已缓存的不动，没有的提示
    @Test
    public void serverSearchMerge() throws Exception {
        openStaydo();
        // The server-search label stays hidden until a refresh is run with search text.
        assertEquals(View.GONE, view(R.id.billnum_tv_search).getVisibility());
        search("BX2024");
        assertEquals(List.of("BX20240001", "BX20240002"), shown());
        tapAndWait(view(R.id.head_tv_left));//刷新：带着搜索框的文字去服务器查
        assertEquals(View.VISIBLE, view(R.id.billnum_tv_search).getVisibility());
        // The server's two matches replace the whole cache.
        assertEquals(List.of("BX20240001", "BX20240002"), cached());
        assertEquals("待办(2)", tab());
        search("HT");
        tapAndWait(view(R.id.billnum_tv_search));
        // The single match, HT20240003, was not cached, so it is appended.
        assertEquals(List.of("BX20240001", "BX20240002", "HT20240003"), cached());
        assertEquals(cached(), shown());
        tapAndWait(view(R.id.billnum_tv_search));
        // Searching for an already cached bill leaves the cache as it was.
        assertEquals(List.of("BX20240001", "BX20240002", "HT20240003"), cached());
        ShadowToast.reset();
        search("NOPE");
        tapAndWait(view(R.id.billnum_tv_search));
        assertEquals("未查询到数据", toastText());
        // With no match, a toast is shown and the cache keeps its three bills.
        assertEquals(3, cached().size());
        search("");
        tapAndWait(view(R.id.head_tv_left));
        assertEquals(View.GONE, view(R.id.billnum_tv_search).getVisibility());
        // Refreshing with an empty box restores the full list and hides the label.
        assertEquals("待办(3)", tab());
    }

    // 扫码绑定：新建事项，去扫码页（没有相机权限先说明）
    @Test
    public void scanMakesBillForBindBill() throws Exception {
        openStaydo();
        // Without camera permission, the first tap only shows an explanation dialog.
        tap(staydo, view(R.id.billnum_ib_scan));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // With the permissions granted, the tap creates a bill and opens BindBillActivity for it.
        tap(staydo, view(R.id.billnum_ib_scan));
        Intent intent = nextStarted(main);
        assertEquals(BindBillActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("isfragment", false));
        List<String> bills = rows("SELECT _id, NAME, PATH, USER FROM BILL_BEAN");
        assertEquals(1, bills.size());
        // The row is split on "|" into id, name, path and user.
        String[] bill = bills.get(0).split("\\|");
        // The intent carries the new bill's _id.
        assertEquals(intent.getLongExtra("id", 0), Long.parseLong(bill[0]));
        assertTrue(bill[1].startsWith("新事项"));
        assertTrue(new File(bill[2]).isDirectory());
        // The USER column holds the display name 张三 for the zhangsan account.
        assertEquals("张三", bill[3]);
    }
}
