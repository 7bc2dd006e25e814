/*
 * Drives the train-ticket recognition screen in Robolectric against the test server set in signIn,
 * with the mode picked by the openocr preference. It covers cloud recognition of a blank picture,
 * followed by the save checks run one field at a time. It covers the local engine refusing or
 * failing, and recognition switched off. It covers a batch of two tickets and an invoice that the
 * screen steps through before handing over to the invoice screen. FORM and TICKET are read side by
 * side, so entry i of TICKET always belongs to field FORM[i].
 */
package com.nornenix.photograph.gxyxy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLDecoder;
import java.time.Duration;

import javax.imageio.ImageIO;

/** 火车票识别与编辑（OcrTrainActivity） */
public class OcrTrainActivityTest extends JobTestBase {
    // 车次、出发站、到达站、乘车日期、座位号、票价、姓名、席别（stubs/server/data.json 的车票 E071234）
    private static final int[] FORM = {R.id.trainocr_et_cc, R.id.trainocr_et_start, R.id.trainocr_et_end, R.id.trainocr_et_years,
            R.id.trainocr_et_num, R.id.trainocr_et_money, R.id.trainocr_et_name, R.id.trainocr_et_xibie};
    /**
     * Same order as FORM: fill puts TICKET[i] into FORM[i], and the recognised-ticket loop
     * compares them at the same index, so reordering one array without the other breaks both
     * tests.
     */
    private static final String[] TICKET = {"G1234", "上海虹桥", "北京南", "20240510", "05车12F", "553.0", "张三", "二等座"};

    @Before
    public void signIn() {
        // Points the app at the test server's address so recognition and saving go there; every
        // test here needs it before opening a screen.
        SpUtil.putString(app, "url", server.siitUrl());
        // "2" selects the cloud recognition path; localEngineRefused overrides it with "1" and "0"
        // before opening its screens.
        SpUtil.putString(app, "openocr", "2");
        // Registers the test on the default EventBus so the event codes asserted after a save (26,
        // 27) are delivered to it.
        EventBus.getDefault().register(this);
    }

    /** 拍下的火车票（w×h 像素） */
    private String ticket(String name, int w, int h) throws Exception {
        // A single flat colour with no text, so any recognition run on it finds no ticket.
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(200, 225, 240));
        g.fillRect(0, 0, w, h);
        g.dispose();
        // Written under the app's external SiitPhoto directory with a .jpg suffix; the returned
        // path is what the screen and the image row receive.
        File f = new File(app.getExternalFilesDir("SiitPhoto"), name + ".jpg");
        ImageIO.write(im, "jpg", f);
        return f.getPath();
    }

    // 云端识别：图上没有车票，用户看到服务器的回答；手工录入，按保存规则检查，存回单据的影像并刷新影像格
    @Test
    public void noTicketRecognisedThenManualEntrySaves() throws Exception {
        long id = bill("差旅报销", "BX20240001").getId();
        String path = ticket("ticket", 640, 400);
        // The row starts with type "0" and no image info, so the later save must both change the
        // type and fill the info.
        DbUtil.getImageFileHelper().save(imageRow(id, "差旅报销", path, "0", null));
        OcrTrainActivity a = openOcrScreen(OcrTrainActivity.class, "4", id, path, null);
        // Recognition runs in the background; the toast is only checked once the loading dialog
        // has gone.
        waitFor(() -> !loadingShown());
        assertEquals("未识别到发票信息", toastText());
        assertEquals("", ((TextView) a.findViewById(R.id.trainocr_et_cc)).getText().toString());

        // Messages line up with FORM, so blanking field i must give says[i]; e.g. i = 0 clears the
        // train number and expects the "车次不能为空" toast.
        String[] says = {"车次不能为空", "出发站不能为空", "到达站不能为空", "乘车日期不能为空", "座位号不能为空", "票价不能为空", "姓名不能为空", "席别不能为空"};
        for (int i = 0; i < FORM.length; i++) {
            // Refills every field each round so only the one field blanked next is empty and its
            // message is the first one raised.
            fill(a, FORM, TICKET);
            ((EditText) a.findViewById(FORM[i])).setText("");
            tap(a, a.findViewById(R.id.head_tv_right));
            assertEquals(says[i], toastText());
        }
        fill(a, FORM, TICKET);
        ((EditText) a.findViewById(R.id.trainocr_et_money)).setText("55.3.0");
        tap(a, a.findViewById(R.id.head_tv_right));
        assertEquals("金额格式错误", toastText());
        fill(a, FORM, TICKET);
        ((EditText) a.findViewById(R.id.trainocr_et_years)).setText("20240230");
        tap(a, a.findViewById(R.id.head_tv_right));
        assertEquals("日期格式错误", toastText());

        // The clear button beside the name empties that field directly.
        tap(a, a.findViewById(R.id.trainocr_et_name_clear));
        assertEquals("", ((TextView) a.findViewById(R.id.trainocr_et_name)).getText().toString());
        //日期带分隔符（校验只看数字）：少一位时保存失败，留在本页；否则按数字存
        fill(a, FORM, TICKET);
        ((EditText) a.findViewById(R.id.trainocr_et_years)).setText("2024-05-1");
        // Seven digits once the separators are dropped, so the save is attempted and fails: the
        // screen stays open and the row's info is still null.
        tap(a, a.findViewById(R.id.head_tv_right));
        waitFor(() -> "保存失败".equals(toastText()) && !loadingShown());
        assertFalse(a.isFinishing());
        assertNull(DbUtil.getImageFileHelper().queryAll().get(0).getImageInfo());
        ((EditText) a.findViewById(R.id.trainocr_et_years)).setText("2024-05-10");
        tap(a, a.findViewById(R.id.head_tv_right));
        waitSaved();
        assertTrue(a.isFinishing());
        // Code 26 is the event posted when the screen finishes a ticket save.
        assertEquals(26, events.get(0).getCode());
        UpLoadFileBean saved = DbUtil.getImageFileHelper().queryAll().get(0);
        // Saving switches the row to type "2", the ticket type used in the batch test.
        assertEquals("2", saved.getImgtype());
        // The info is stored URL-encoded JSON with keys in this fixed order, and the date is
        // rewritten from digits into the 年/月/日 form.
        assertEquals("{\"cc\":\"G1234\",\"start\":\"上海虹桥\",\"end\":\"北京南\",\"zwnum\":\"05车12F\",\"xibie\":\"二等座\",\"date\":\"2024年05月10日\","
                + "\"money\":\"553.0\",\"name\":\"张三\"}", URLDecoder.decode(saved.getImageInfo(), "UTF-8"));
        assertTrue(new File(saved.getPath()).exists());
    }

    // 本地识别引擎：图太小先被拒；否则引擎在时间限制之后，提示识别失败；OCR 关闭（openocr 0）时直接手工录入
    @Test
    public void localEngineRefused() throws Exception {
        // "1" routes recognition to the local engine instead of the server.
        SpUtil.putString(app, "openocr", "1");
        // At 300×200 the picture is refused before the engine runs.
        openOcrScreen(OcrTrainActivity.class, "2", 0, ticket("small", 300, 200), null);
        waitFor(() -> "图片尺寸过小，无法识别".equals(toastText()));

        // 640×400 passes the size check, so the engine runs and then reports failure after its
        // time limit.
        OcrTrainActivity a = openOcrScreen(OcrTrainActivity.class, "2", 0, ticket("big", 640, 400), null);
        waitFor(() -> "识别失败".equals(toastText()));
        assertFalse(loadingShown());
        // After a failed recognition, the activity_trainocr_xz view is left visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_trainocr_xz).getVisibility());

        // "0" turns recognition off: the screen opens for manual entry without a loading dialog.
        SpUtil.putString(app, "openocr", "0");
        OcrTrainActivity off = openOcrScreen(OcrTrainActivity.class, "2", 0, ticket("off", 640, 400), null);
        assertFalse(loadingShown());
        //影像还没解码时点“识别”：引擎拒绝后加载框关掉
        tap(off, off.findViewById(R.id.activity_trainocr_tvocr));
        waitFor(() -> !loadingShown());
    }

    // 一批里两张火车票（第二张拍成横的）之后是发票：云端识别填好车票并把横的转正，交给发票页（带着单据信息），最后一张存完回到单据
    @Test
    public void mixedBatchHandsOverToInvoiceScreen() throws Exception {
        long id = bill("差旅报销", "BX20240001").getId();
        String first = downloaded("hcE071234").getPath();
        // The second ticket is redrawn turned a quarter turn so the screen has to turn it back on
        // save.
        BufferedImage up = ImageIO.read(downloaded("hcE093517"));
        // Width and height swap for a quarter turn: a w×h picture becomes h×w.
        BufferedImage turned = new BufferedImage(up.getHeight(), up.getWidth(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = turned.createGraphics();
        g.rotate(Math.PI / 2);
        // After rotating by PI/2, point (x, y) lands at (-y, x); drawing at (0, -h) moves it to (h
        // - y, x), inside the h×w canvas. For example, the source's top-left corner ends at the
        // top-right.
        g.drawImage(up, 0, -up.getHeight(), null);
        g.dispose();
        File second = new File(app.getCacheDir(), "turned.jpg");
        ImageIO.write(turned, "jpg", second);
        File invoice = downloaded("fp440323132007654321");
        // Rows in batch order: two tickets (type "2") then the invoice (type "1"), all under the
        // bill's folder path.
        Bundle b = batchFromBill("/SiitPhoto/BX20240001", imageRow(id, "差旅报销", first, "2", null),
                imageRow(id, "差旅报销", second.getPath(), "2", null), imageRow(id, "差旅报销", invoice.getPath(), "1", null));
        // Optype "5" is the batch mode in which each save advances to the next row.
        OcrTrainActivity a = openOcrScreen(OcrTrainActivity.class, "5", id, first, b);
        waitFor(() -> !loadingShown());
        // The cloud fills every field of the first ticket with the expected values.
        for (int i = 0; i < FORM.length; i++) {
            assertEquals(TICKET[i], text(a.getWindow().getDecorView(), FORM[i]));
        }
        // Saving the first ticket loads the second, turned one; the wait ends when its train
        // number is shown and loading has stopped.
        tap(a, a.findViewById(R.id.head_tv_right));
        waitFor(() -> "D3125".equals(text(a.getWindow().getDecorView(), R.id.trainocr_et_cc)) && !loadingShown());
        assertEquals("赵六", text(a.getWindow().getDecorView(), R.id.trainocr_et_name));
        tap(a, a.findViewById(R.id.head_tv_right));
        // Saving the last ticket closes the screen, because the next row is an invoice.
        waitFor(a::isFinishing);
        BufferedImage saved = ImageIO.read(new File(DbUtil.getImageFileHelper().queryAll().get(1).getPath()));
        // The stored second ticket has the upright picture's size again, so the screen turned it
        // back before saving.
        assertEquals(up.getWidth(), saved.getWidth());
        assertEquals(up.getHeight(), saved.getHeight());
        Intent next = nextStarted(a);
        assertEquals(OcrActivity.class.getName(), next.getComponent().getClassName());
        // The invoice screen gets the third row's path, and the bill extras travel with it.
        assertEquals(invoice.getPath(), next.getStringExtra("imgpath"));

        OcrActivity o = open(OcrActivity.class, next.getExtras());
        waitFor(() -> !loadingShown());
        assertEquals("4403231320", ((TextView) o.findViewById(R.id.ocr_et_invoicecode)).getText().toString());
        tap(o, o.findViewById(R.id.head_tv_right));
        // The invoice save posts its event first; the 600 ms idle lets the screen's delayed steps
        // run before the next activity is read.
        waitFor(() -> !events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(27, events.get(0).getCode());
        // All three rows remain, one for each picture in the batch.
        assertEquals(3, DbUtil.getImageFileHelper().queryAll().size());
        Intent back = nextStarted(o);
        assertEquals(PhotoSelectorActivity.class.getName(), back.getComponent().getClassName());
        // The last save returns to the bill's image grid with the same folder path and id.
        assertEquals("/SiitPhoto/BX20240001", back.getStringExtra("path"));
        assertEquals(id, back.getLongExtra("id", 0));
    }
}
