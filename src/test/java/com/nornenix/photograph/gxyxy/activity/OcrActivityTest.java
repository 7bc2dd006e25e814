/*
 * Tests OcrActivity through its optype entry points (0 to 5) and the CheckDialogActivity captcha
 * check, against the stub server reached through server. Two fixed invoice arrays supply the field
 * values, and their images are fetched with downloaded by code and number. FORM lists the edit
 * fields in the same order, so assertForm and fill compare or enter a prefix of an array position
 * by position. Before each test, signIn writes the settings a login leaves and registers the test
 * on the default EventBus; tests then read posted events from events by index. Individual tests
 * change openocr or checktype to reach the local-engine, captcha, auto-check or manual paths.
 */
package com.nornenix.photograph.gxyxy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.util.JsonUtil;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.util.ocrutil.Xmlutil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;

/** 发票识别与编辑（OcrActivity，optype 0 到 5）及发票查验（CheckDialogActivity） */
public class OcrActivityTest extends JobTestBase {
    // 发票数据（stubs/server/data.json）：代码、号码、日期、校验码后六位、金额、税额、价税合计、购方税号
    private static final String[] A = {"4403231320", "07654321", "20240601", "567890", "500.00", "65.00", "565.00", "91310000MA1FL0XX1A"};
    /**
     * The second invoice uses the same field order as A.
     */
    private static final String[] L = {"3100232320", "01952468", "20240402", "473820", "283.02", "16.98", "300.00", "91310000MA1FL0XX1A"};
    /**
     * Index i of an invoice array belongs in FORM[i]; a shorter array reaches only the leading
     * fields.
     */
    private static final int[] FORM = {R.id.ocr_et_invoicecode, R.id.ocr_et_invoicenumber, R.id.ocr_et_years, R.id.ocr_et_Checkcode,
            R.id.ocr_et_jamount, R.id.ocr_et_taxamount, R.id.ocr_et_totalamount, R.id.ocr_et_inaccount};

    @Before
    public void signIn() {
        //登录写入的设置（LoginActivity）
        SpUtil.putString(app, "url", server.siitUrl());
        SpUtil.putString(app, "checkurl", server.siitUrl());
        SpUtil.putString(app, "openocr", "2");
        SpUtil.putString(app, "checktype", "0");
        SpUtil.putString(app, "ocrshowtype", "1");
        // Registration happens before any screen opens, so no event posted while a screen is
        // starting is missed.
        EventBus.getDefault().register(this);
    }

    private String image(String[] inv) throws Exception {
        // Image names are fp followed by code and number, so any array with at least those two
        // fields names a downloadable picture.
        return downloaded("fp" + inv[0] + inv[1]).getPath();
    }

    /** 保存过的发票信息（OcrActivity 存入的形式） */
    private static String saved(String[] inv, String amount, String checkcode, String checkstatu) throws Exception {
        // Splits the eight-digit date into year, month and day with the characters 年, 月 and 日
        // between them, the form the saved info uses.
        String date = inv[2].substring(0, 4) + "年" + inv[2].substring(4, 6) + "月" + inv[2].substring(6) + "日";
        // The invoice type "04", party names and a one-item goods list are fixed; amount, check
        // code and check status vary with each call.
        return JsonUtil.UpOcrJson("", "04", inv[0], inv[1], date, checkcode, "演示科技有限公司", inv[7], amount, inv[5], inv[6],
                "深圳鹏城会务服务有限公司", "", "[{\"goodsname\":\"会议服务\"}]", checkstatu, "1", "");
    }

    private static void assertForm(Activity a, String[] inv) {
        for (int i = 0; i < inv.length; i++) {
            // Fields are read from the decor view, and only as many as inv holds are compared.
            assertEquals(inv[i], text(a.getWindow().getDecorView(), FORM[i]));
        }
    }

    private static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(toastText()));
    }

    private static String info(UpLoadFileBean bean) throws Exception {
        // Image info is stored URL-encoded, so it is decoded before the substring checks.
        return URLDecoder.decode(bean.getImageInfo(), "UTF-8");
    }

    // 本地识别引擎在时间限制之后：拒绝，走识别失败的分支；用户改扫发票二维码补全
    @Test
    public void localEngineRefusedThenQrCodeFillsTheForm() throws Exception {
        // With openocr "1" the local engine is used, and here it refuses, which leads to the
        // failure branch.
        SpUtil.putString(app, "openocr", "1");
        String path = image(A);
        long id = bill("差旅报销", "BX20240002").getId();
        DbUtil.getImageFileHelper().save(imageRow(id, "差旅报销", path, "0", null));
        OcrActivity a = openOcrScreen(OcrActivity.class, "4", id, path, null);
        waitForToast("识别失败");
        // On failure the loading box is gone and the manual-entry area is shown.
        assertFalse(loadingShown());
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_ocr_xz).getVisibility());
        assertEquals("", text(a.getWindow().getDecorView(), R.id.ocr_et_invoicecode));

        // The right header button opens the QR scanner in CaptureActivity.
        tap(a, a.findViewById(R.id.head_btn_right));
        Intent scan = nextStarted(a);
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The camera sees the invoice image itself, so its QR code supplies the fields.
        see(new File(path));
        Robolectric.buildActivity(CaptureActivity.class, scan).setup();
        waitFor(() -> !text(a.getWindow().getDecorView(), R.id.ocr_et_invoicecode).isEmpty());
        // Only the first five fields come from the QR code.
        assertForm(a, new String[]{A[0], A[1], A[2], A[3], A[4]});
        // The check code filled in this way is shown in red.
        assertEquals(Color.RED, ((EditText) a.findViewById(R.id.ocr_et_Checkcode)).getCurrentTextColor());
    }

    // 二维码各字段的拆分：专票不带校验码；电子普票第 8 项较长时金额、日期、校验码后移一位，校验码取后六位
    @Test
    public void qrCodeFieldsPerInvoiceType() throws Exception {
        String path = image(A);
        Bundle b = new Bundle();
        b.putSerializable("imageBean", imageRow(0, "差旅报销", path, "0", null));
        OcrActivity a = openOcrScreen(OcrActivity.class, "3", 0, path, b);
        // Scan results arrive as event code 14 carrying the raw text; text that is not a code
        // gives the wrong-QR toast.
        EventBusUtil.sendEvent(new Event<>(14, "识别失败"));
        assertEquals("二维码错误，请扫描正确的二维码", toastText());

        // Fields split on commas: index 2 is the code, 3 the number, 4 the amount and 5 the date,
        // and for this type the check code field stays empty.
        EventBusUtil.sendEvent(new Event<>(14, "01,01,3100231130,00381234,1000.00,20240315,,8C1A,"));
        assertForm(a, new String[]{"3100231130", "00381234", "20240315", "", "1000.00"});

        // Here index 4 is empty, the amount is at 5, the date at 6, and the check code is the last
        // six digits of index 7, whose long value ends in 721583.
        EventBusUtil.sendEvent(new Event<>(14, "01,10,031002300111,23145678,,88.50,20240510,01234567890123456789012345678904721583,E3A1"));
        assertForm(a, new String[]{"031002300111", "23145678", "20240510", "721583", "88.50"});

        // Text with too few fields leaves the form as it was.
        EventBusUtil.sendEvent(new Event<>(14, "01,04,123"));
        assertEquals("031002300111", text(a.getWindow().getDecorView(), R.id.ocr_et_invoicecode));
    }

    // 影像上重新识别（optype 4）：云端识别读发票二维码填表，保存后更新影像、按 MD5 改名并刷新单据的影像格
    @Test
    public void serverOcrThenSaveUpdatesTheBillImage() throws Exception {
        String path = image(A);
        long id = bill("差旅报销", "BX20240002").getId();
        DbUtil.getImageFileHelper().save(imageRow(id, "差旅报销", path, "0", null));
        OcrActivity a = openOcrScreen(OcrActivity.class, "4", id, path, null);
        // With openocr "2" set in signIn, cloud recognition fills all eight fields once loading
        // ends.
        waitFor(() -> !loadingShown());
        assertForm(a, A);
        assertEquals("演示科技有限公司", text(a.getWindow().getDecorView(), R.id.ocr_et_inname));

        //日期带分隔符（校验只看数字）：少一位时保存失败，留在本页；否则按数字存
        ((EditText) a.findViewById(R.id.ocr_et_years)).setText("2024-06-1");
        // The check counts digits only, so "2024-06-1" is one digit short; the save fails and the
        // screen stays open.
        tap(a, a.findViewById(R.id.head_tv_right));
        waitFor(() -> "保存失败".equals(toastText()) && !loadingShown());
        assertFalse(a.isFinishing());
        assertNull(DbUtil.getImageFileHelper().queryAll().get(0).getImageInfo());
        ((EditText) a.findViewById(R.id.ocr_et_years)).setText("2024-06-01");
        tap(a, a.findViewById(R.id.head_tv_right));
        waitSaved();
        assertTrue(a.isFinishing());
        assertEquals(26, events.get(0).getCode());
        assertEquals(0, events.get(0).getData());
        UpLoadFileBean saved = DbUtil.getImageFileHelper().queryAll().get(0);
        // The row's type changes from "0" to "1" once invoice info is saved.
        assertEquals("1", saved.getImgtype());
        // The typed hyphenated date is stored regrouped as digits with the year, month and day
        // characters.
        assertTrue(info(saved), info(saved).contains("\"Invoicetype\":\"04\",\"invoicecode\":\"4403231320\",\"invoicenum\":\"07654321\",\"Invoicedate\":\"2024年06月01日\",\"checkcode\":\"567890\""));
        File file = new File(saved.getPath());
        assertTrue(file.exists());
        // The md5 field is the bill name plus the new file name without .jpg, so the file has been
        // renamed after its hash.
        assertEquals("差旅报销" + file.getName().replace(".jpg", ""), saved.getMd5());
    }

    // 影像预览打开已识别的发票（optype 0）：显示保存的信息；已查验的发票购方税号须与单据的一致才保存
    @Test
    public void savedInvoiceShownAndBuyerTaxNumberChecked() throws Exception {
        String path = image(A);
        long id = bill("差旅报销", "BX20240001").getId();
        // The row already has type "1" and saved info with check status "1".
        DbUtil.getImageFileHelper().save(imageRow(id, "差旅报销", path, "1", saved(A, A[4], A[3], "1")));
        // The bill's settings are stored under exappparam plus the bill code, and here gfsbh
        // differs from the invoice's last field, so saving is refused.
        SpUtil.putString(app, "exappparam" + "BX20240001", "{\"gfsbh\":\"91440300MA5GXX0011\"}");
        OcrActivity a = openOcrScreen(OcrActivity.class, "0", id, path, null);
        assertFalse(loadingShown());
        assertForm(a, A);
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_ocr_tvischeck).getVisibility());

        tap(a, a.findViewById(R.id.head_tv_right));
        // The toast shows the invoice's value and then the bill's, each on its own line.
        assertEquals("发票购方税号和单据上填写的不一致！\n91310000MA1FL0XX1A\n91440300MA5GXX0011", toastText());
        // The SpUtil flag keyed by the image path stays false until a checked invoice is saved.
        assertFalse(SpUtil.getBoolean(app, path, false));

        SpUtil.putString(app, "exappparam" + "BX20240001", "{\"isupload\":\"1\",\"gfsbh\":\"91310000MA1FL0XX1A\"}");
        ((EditText) a.findViewById(R.id.ocr_et_goodsname)).setText("会议服务费");
        tap(a, a.findViewById(R.id.head_tv_right));
        waitSaved();
        UpLoadFileBean saved = DbUtil.getImageFileHelper().queryAll().get(0);
        // Unlike the optype 4 save, the file keeps its original path here.
        assertEquals(path, saved.getPath());
        assertTrue(info(saved).contains("\"checkstatu\":\"1\",\"goodslist\":[{\"goodsname\":\"会议服务费\""));
        assertTrue(SpUtil.getBoolean(app, path, false));
    }

    // 发票页（H5）要的识别：optype 1 的结果经事件 18 回给页面
    @Test
    public void h5InvoiceOcrAnswersThePage() throws Exception {
        //AI 识别的客户（openocr 3）：此页不识别，加载框不留着，手工录入
        SpUtil.putString(app, "openocr", "3");
        // openocr "3" is set, so this screen does no recognition and the loading box must not
        // stay.
        OcrActivity a = openOcrScreen(OcrActivity.class, "1", 0, image(A), null);
        assertFalse(loadingShown());
        fill(a, FORM, A);
        tap(a, a.findViewById(R.id.head_tv_right));
        waitFor(a::isFinishing);
        assertEquals(18, events.get(0).getCode());
        // The answer to the page carries the date in hyphenated form, unlike the saved info.
        assertTrue(events.get(0).getData().toString().startsWith("{\"data\":{\"result\":\"0\",\"optype\":\"1\",\"errormsg\":\"\",\"param\":"
                + "{\"invoicecode\":\"4403231320\",\"invoicenum\":\"07654321\",\"invoicedate\":\"2024-06-01\",\"checkcode\":\"567890\",\"jamount\":\"500.00\""));
    }

    // 剪裁页交来的影像（optype 3）：不查验的客户（checktype 0）有类型对话框；清空名称、保存的规则，存为新影像并让剪裁页处理下一张；返回则让剪裁页复原
    @Test
    public void manualEntryRulesThenClipImageSaved() throws Exception {
        // Signs in against the server under a different path prefix with a separate account.
        signIn(server.siitUrl().replace("/SiitApp", "/trade/SiitApp"), "zhaoliu", "Zhao6688");
        String path = image(A);
        long id = bill("差旅报销", "BX20240002").getId();
        Bundle b = new Bundle();
        b.putSerializable("imageBean", imageRow(id, "差旅报销", path, "0", null));
        OcrActivity back = openOcrScreen(OcrActivity.class, "3", id, path, b);
        // Back on a hand-off from the clip screen posts event -1 and finishes.
        back.onBackPressed();
        assertEquals(-1, events.get(0).getCode());
        assertTrue(back.isFinishing());

        OcrActivity a = openOcrScreen(OcrActivity.class, "3", id, path, b);
        TextView type = a.findViewById(R.id.activity_ocr_tvtype);
        // checktype "0" from signIn makes the type selector visible.
        assertEquals(View.VISIBLE, type.getVisibility());
        // Only the code field is filled; the first type button rejects a code of this form, and
        // the second is accepted.
        fill(a, FORM, "031002300111");
        tap(a, type);
        tap(a, ShadowDialog.getLatestDialog().findViewById(R.id.ip_dialog_btn0));
        assertEquals("发票代码错误，请先修改正确的发票代码", toastText());
        tap(a, type);
        tap(a, ShadowDialog.getLatestDialog().findViewById(R.id.ip_dialog_btn1));
        assertEquals("电子普票", type.getText().toString());
        ((EditText) a.findViewById(R.id.ocr_et_inname)).setText("演示科技有限公司");
        tap(a, a.findViewById(R.id.ocr_et_inname_clear));
        assertEquals("", text(a.getWindow().getDecorView(), R.id.ocr_et_inname));

        // The array holds pairs: a FORM prefix to enter, then the toast expected on save. Each
        // step fixes the previous fault, so 500 + 65 against 566 fails the sum rule, and 500 + 100
        // = 600 passes it but is still rejected as a wrong amount.
        String[][] rules = {
                {"", "", "", "", "", "", ""}, {"发票代码不能为空"},
                {"12345"}, {"发票代码格式错误"},
                {A[0], ""}, {"发票号码不能为空"},
                {A[0], "0765432"}, {"发票号码格式错误"},
                {A[0], A[1], ""}, {"开票日期不能为空"},
                {A[0], A[1], "20241301"}, {"日期格式错误"},
                {A[0], A[1], A[2], A[3], ""}, {"不含税金额不能为空"},
                {A[0], A[1], A[2], A[3], "5OO"}, {"金额格式错误"},
                {A[0], A[1], A[2], A[3], "500", "", ""}, {"价税合计不能为空"},
                {A[0], A[1], A[2], A[3], "500", "", "abc"}, {"价税合计金额格式错误"},
                {A[0], A[1], A[2], A[3], "500", "", "565"}, {"税额合计不能为空"},
                {A[0], A[1], A[2], A[3], "500", "6.5.0", "565"}, {"金额格式错误"},
                {A[0], A[1], A[2], A[3], "0", "0", "0"}, {"不含税金额输入错误！"},
                {A[0], A[1], A[2], A[3], "500", "600", "1100"}, {"税额不能大于不含税金额！"},
                {A[0], A[1], A[2], A[3], "500", "65", "566"}, {"不含税金额+税额不等于价税合计,请检查金额输入是否正确！"},
                {A[0], A[1], A[2], A[3], "500", "100", "600"}, {"金额错误，请检查后重新输入！"}};
        // The loop steps by two, so rules[i] is the input and rules[i + 1][0] the expected
        // message.
        for (int i = 0; i < rules.length; i += 2) {
            fill(a, FORM, rules[i]);
            tap(a, a.findViewById(R.id.head_tv_right));
            assertEquals(rules[i + 1][0], toastText());
        }
        // No failed rule writes a row.
        assertTrue(DbUtil.getImageFileHelper().queryAll().isEmpty());

        fill(a, FORM, A);
        tap(a, a.findViewById(R.id.head_tv_right));
        waitSaved();
        // The save posts 23 as the second event, after the -1 from the earlier back press.
        assertEquals(23, events.get(1).getCode());
        UpLoadFileBean saved = DbUtil.getImageFileHelper().queryAll().get(0);
        assertEquals(id, (long) saved.getCustomerId());
        // The new row takes the bill id and index 100.
        assertEquals(100, saved.getIndex());
        assertTrue(info(saved).contains("\"Invoicetype\":\"10\""));
        assertTrue(info(saved).contains("\"mima1\":\"2\""));
    }

    // 通用识别一批（optype 5）：删除当前张转下一张，逐张保存（各存各的货物名称），遇到火车票交给火车票页，单据信息一并带去
    @Test
    public void batchDeleteSaveAndHandOffToTrainTicket() throws Exception {
        long id = bill("差旅报销", "BX20240002").getId();
        // ticket and third use arrays with only a code and number, which is enough to name their
        // images.
        String first = image(A), second = image(L), ticket = image(new String[]{"031002300111", "23145678"});
        String third = image(new String[]{"3100231130", "00381234"});//货物名称：住宿服务（second 为客运服务费）
        // The batch has four rows, and the last has type "2", which routes it to the train-ticket
        // screen.
        Bundle b = batchFromBill("/SiitPhoto/BX20240002", imageRow(id, "差旅报销", first, "1", null),
                imageRow(id, "差旅报销", second, "1", null), imageRow(id, "差旅报销", third, "1", null), imageRow(id, "差旅报销", ticket, "2", null));
        OcrActivity a = openOcrScreen(OcrActivity.class, "5", id, first, b);
        // In batch mode the left header button is a delete button.
        assertEquals("删除", text(a.getWindow().getDecorView(), R.id.head_tv_left));
        waitFor(() -> !loadingShown());
        assertEquals(A[0], text(a.getWindow().getDecorView(), R.id.ocr_et_invoicecode));

        // Back deletes the current file and loads the next invoice.
        a.onBackPressed();
        assertFalse(new File(first).exists());
        waitFor(() -> L[0].equals(text(a.getWindow().getDecorView(), R.id.ocr_et_invoicecode)));
        assertForm(a, L);
        tap(a, a.findViewById(R.id.head_tv_right));
        waitFor(() -> "3100231130".equals(text(a.getWindow().getDecorView(), R.id.ocr_et_invoicecode)));
        tap(a, a.findViewById(R.id.head_tv_right));
        waitFor(a::isFinishing);
        List<UpLoadFileBean> saved = DbUtil.getImageFileHelper().queryAll();
        // Rows are saved with indexes starting at 0, and the deleted first invoice is not among
        // them.
        assertEquals(0, saved.get(0).getIndex());
        assertTrue(info(saved.get(0)).contains("\"invoicecode\":\"3100232320\""));
        assertTrue(info(saved.get(1)).contains("住宿服务"));
        Intent train = nextStarted(a);
        assertEquals(OcrTrainActivity.class.getName(), train.getComponent().getClassName());
        assertEquals("5", train.getStringExtra("optype"));
        assertEquals(ticket, train.getStringExtra("imgpath"));
        // Only the ticket is passed on in listUfbean, together with the bill path and frombill.
        assertEquals(1, ((List<?>) train.getSerializableExtra("listUfbean")).size());
        assertTrue(train.getBooleanExtra("frombill", false));
        assertEquals("/SiitPhoto/BX20240002", train.getStringExtra("path"));
    }

    // 验证码查验（checktype 1）：校验码不足六位不查；验证码显示、刷新、输错被拒，输对后填入查验结果并标为已查验
    @Test
    public void captchaCheckFillsTheInvoiceAndMarksItChecked() throws Exception {
        // checktype "1" shows the check button instead of the type selector.
        SpUtil.putString(app, "checktype", "1");
        String path = image(A);
        long id = bill("差旅报销", "BX20240002").getId();
        // The saved info has a five-character check code and no amount.
        DbUtil.getImageFileHelper().save(imageRow(id, "差旅报销", path, "1", saved(A, "", "12345", "0")));
        OcrActivity a = openOcrScreen(OcrActivity.class, "0", id, path, null);
        View check = a.findViewById(R.id.activity_ocr_tvcheck);
        assertEquals(View.VISIBLE, check.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.activity_ocr_tvtype).getVisibility());
        tap(a, check);
        waitForToast("校验码不能少于6位");

        ((EditText) a.findViewById(R.id.ocr_et_Checkcode)).setText(A[3]);
        CheckDialogActivity d = captcha(a, check);
        assertEquals(A[0], d.getIntent().getStringExtra("invoicecode"));
        assertEquals(A[2], d.getIntent().getStringExtra("invoicedate"));
        assertEquals(A[3], d.getIntent().getStringExtra("totalamount"));
        EditText code = d.findViewById(R.id.siit_ed_check);
        // An empty code is refused before any request is made.
        tap(d, d.findViewById(R.id.siit_but_confirm));
        assertEquals("请输入验证码", toastText());
        code.setText("X");
        String uuid = d.getIntent().getStringExtra("uuid");
        // Refreshing fetches a new image, clears the entry and resets the hint.
        tap(d, d.findViewById(R.id.siit_image_refresh));
        waitFor(() -> !loadingShown());
        assertEquals("", code.getText().toString());
        assertEquals(hint(), code.getHint().toString());
        code.setText("0" + server.captcha(uuid));//刷新后的验证码前多一个字
        tap(d, d.findViewById(R.id.siit_but_confirm));
        waitFor(d::isFinishing);
        // A wrong code finishes the dialog with an error toast, so a new dialog is opened for the
        // next try.
        assertEquals("验证码错误", toastText());

        d = captcha(a, check);
        code = d.findViewById(R.id.siit_ed_check);
        code.setText(server.captcha(d.getIntent().getStringExtra("uuid")));
        tap(d, d.findViewById(R.id.siit_but_confirm));
        waitFor(d::isFinishing);
        assertEquals("查验成功", toastText());
        // A successful check fills in the amount the saved info lacked and marks the invoice as
        // checked.
        assertEquals(A[4], text(a.getWindow().getDecorView(), R.id.ocr_et_jamount));
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_ocr_tvischeck).getVisibility());
        tap(a, a.findViewById(R.id.head_tv_right));
        waitSaved();
        assertTrue(info(DbUtil.getImageFileHelper().queryAll().get(0)).contains("\"amount\":\"500.00\""));
        assertTrue(info(DbUtil.getImageFileHelper().queryAll().get(0)).contains("\"checkstatu\":\"1\""));
        assertTrue(SpUtil.getBoolean(app, path, false));

        //已查验过的发票再查验先确认
        OcrActivity again = openOcrScreen(OcrActivity.class, "0", id, path, null);
        tap(again, again.findViewById(R.id.activity_ocr_tvcheck));
        // Checking an already checked invoice first shows a confirmation fragment tagged
        // ischeckTag.
        assertTrue(again.getFragmentManager().findFragmentByTag("ischeckTag").isAdded());
    }

    private CheckDialogActivity captcha(OcrActivity a, View check) throws Exception {
        // Opens the dialog from the check button's intent and requires a loaded captcha image and
        // the expected hint before returning it.
        tap(a, check);
        Intent intent = waitStarted(a);
        assertEquals(CheckDialogActivity.class.getName(), intent.getComponent().getClassName());
        CheckDialogActivity d = open(CheckDialogActivity.class, intent.getExtras());
        assertTrue(((ImageView) d.findViewById(R.id.siit_image_show)).getDrawable().getIntrinsicWidth() > 0);
        assertEquals(hint(), ((EditText) d.findViewById(R.id.siit_ed_check)).getHint().toString());
        return d;
    }

    private static String hint() {
        // Xmlutil.imagetype is parsed as an index into the four hint strings.
        return new String[]{"请输入验证码图片中的全部文字", "请输入验证码图片中的红色文字", "请输入验证码图片中的黄色文字",
                "请输入验证码图片中的蓝色文字"}[Integer.parseInt(Xmlutil.imagetype)];
    }

    // 保存时自动查验（checktype 2）：不一致不保存；查验通过后购方税号须与单据一致，才存为已查验
    @Test
    public void autoCheckOnSave() throws Exception {
        // checktype "2" makes saving check the invoice against the server first.
        SpUtil.putString(app, "checktype", "2");
        String path = image(L);
        long id = bill("差旅报销", "BX20240001").getId();
        DbUtil.getImageFileHelper().save(imageRow(id, "差旅报销", path, "0", null));
        OcrActivity a = openOcrScreen(OcrActivity.class, "4", id, path, null);
        waitFor(() -> !loadingShown());
        assertForm(a, L);
        // Changing only the date makes the check disagree, so nothing is saved.
        fill(a, FORM, L[0], L[1], "20240403");
        tap(a, a.findViewById(R.id.head_tv_right));
        waitForToast("开票日期不一致");

        fill(a, FORM, L[0], L[1], L[2]);
        ((EditText) a.findViewById(R.id.ocr_et_inname)).setText("");
        SpUtil.putString(app, "exappparam" + "BX20240001", "{\"gfsbh\":\"91440300MA5GXX0011\"}");
        tap(a, a.findViewById(R.id.head_tv_right));
        waitForToast("发票购方税号和单据上填写的不一致！\n91310000MA1FL0XX1A\n91440300MA5GXX0011");
        assertEquals("演示科技有限公司", text(a.getWindow().getDecorView(), R.id.ocr_et_inname));
        assertNull(DbUtil.getImageFileHelper().queryAll().get(0).getImageInfo());

        SpUtil.putString(app, "exappparam" + "BX20240001", "{\"gfsbh\":\"91310000MA1FL0XX1A\"}");
        tap(a, a.findViewById(R.id.head_tv_right));
        waitSaved();
        UpLoadFileBean saved = DbUtil.getImageFileHelper().queryAll().get(0);
        assertTrue(info(saved).contains("\"Invoicetype\":\"04\""));
        assertTrue(info(saved).contains("\"checkstatu\":\"1\""));
        // The checked flag is keyed by the saved row's path.
        assertTrue(SpUtil.getBoolean(app, saved.getPath(), false));
    }
}
