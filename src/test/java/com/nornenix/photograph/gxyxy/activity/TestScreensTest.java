/*
 * Exercises the older crop screen by handing it prepared extras: the photo path, its folder and
 * file name, the bill name and id, and the image records to crop in turn. Helpers build these
 * extras for one synthetic photo or for a batch of downloaded ones. The tests cover saving with
 * brightness applied once, a cancelled type dialog, editing a stored image, an empty file, and
 * moving to the next photo after recognition.
 */
package com.nornenix.photograph.gxyxy.activity;

import static com.nornenix.photograph.gxyxy.activity.NewCameraActivityTest.billExtras;
import static com.nornenix.photograph.gxyxy.activity.NewCameraActivityTest.scene;
import static com.nornenix.photograph.gxyxy.activity.NewCameraActivityTest.storedPhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.view.CropImageView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import javax.imageio.ImageIO;

/** 没有页面打开的测试页 TestActivity（旧版剪裁） */
public class TestScreensTest extends JobTestBase {

    /** 剪裁 beans（从第一张开始，它的照片是 path）进口袋 7（“差旅报销”）的参数 */
    private static Bundle extras(String path, UpLoadFileBean... beans) {
        // Callers must pass at least one record or beans[0] throws; only the first record's path
        // is overwritten, so it agrees with the imgpath extra.
        beans[0].setPath(path);
        Bundle b = new Bundle();
        b.putString("imgpath", path);
        // The folder keeps a trailing slash, so a photo at /cache/t.jpg gives /cache/.
        b.putString("path", new File(path).getParent() + "/");
        b.putString("name", "差旅报销");
        b.putString("imgname", new File(path).getName());
        b.putSerializable("listUfbean", new ArrayList<>(Arrays.asList(beans)));
        // Bill id 7 matches the customer id that batch sets on each record and that the first test
        // expects on the saved row.
        b.putLong("id", 7);
        return b;
    }

    /** 一批照片，都是 imgtype 类型 */
    private static Bundle batch(String imgtype, String... paths) {
        UpLoadFileBean[] beans = new UpLoadFileBean[paths.length];
        for (int i = 0; i < paths.length; i++) {
            beans[i] = new UpLoadFileBean();
            beans[i].setPath(paths[i]);
            beans[i].setImgtype(imgtype);
            beans[i].setCustomerId(7L);
        }
        // The first path also serves as the current photo, so paths must not be empty.
        return extras(paths[0], beans);
    }

    private static Bundle photo() throws Exception {
        UpLoadFileBean bean = new UpLoadFileBean();
        // An empty imgtype leaves the photo untyped; the first test later expects it saved as "0".
        bean.setImgtype("");
        return extras(scene("t", 600, 800, 100, 100, 500, 700).getPath(), bean);
    }

    private static void brighten(TestActivity a) throws Exception {
        tap(a, a.findViewById(R.id.clipedit_btn_ld));
        ((SeekBar) a.findViewById(R.id.SeekBar2)).setProgress(200);
        // Lets the seek bar's pending work finish before the adjustment is confirmed.
        idle();
        tap(a, a.findViewById(R.id.clipedit_ib_ok));
    }

    // 剪裁一张照片（openocr 0，不识别）：关掉对比度仍显示缩放图；调亮后下一步按框剪裁、存入单据（只调亮一次），一批完了通知相机页
    @Test
    public void testActivityClipsAndSavesThePhoto() throws Exception {
        // Setting openocr to "0" skips recognition, so Next saves at once instead of asking for a
        // type or opening the recognition screen.
        SpUtil.putString(app, "openocr", "0");
        // Registering the test on the bus lets the received events be read once the screen
        // finishes.
        EventBus.getDefault().register(this);
        Bundle b = photo();
        String path = b.getString("imgpath");
        TestActivity a = open(TestActivity.class, b);
        loaded();
        CropImageView crop = a.findViewById(R.id.clipedit_image);
        // The displayed width is recorded so the test can check that closing the contrast panel
        // leaves the same scaled bitmap.
        int w = crop.getBitmap().getWidth();
        tap(a, a.findViewById(R.id.clipedit_btn_dbd));
        tap(a, a.findViewById(R.id.clipedit_ib_close));
        assertEquals(w, crop.getBitmap().getWidth());
        brighten(a);
        tap(a, a.findViewById(R.id.head_tv_right));
        waitFor(a::isFinishing);
        // The single photo ends the batch, so the first event must be code 27, the notice to the
        // camera screen.
        assertEquals(27, events.get(0).getCode());
        UpLoadFileBean saved = DbUtil.getImageFileHelper().queryAll().get(0);
        assertEquals(7L, (long) saved.getCustomerId());
        assertEquals("0", saved.getImgtype());
        assertTrue(new File(saved.getPath()).exists());
        // The uncropped source photo is removed once its cropped copy is saved.
        assertFalse(new File(path).exists());
        // 64 * 200 / 127 is 100 in integer arithmetic, with a tolerance of 8; applying the
        // brightness twice would give about 157 and fail.
        assertEquals(64 * 200 / 127, grey(ImageIO.read(new File(saved.getPath())), 50, 50), 8);
    }

    // 识别类型框（openocr 2）取消后仍显示缩放图；再下一步选“普通”存下
    @Test
    public void typeDialogCancelledKeepsTheScaledImage() throws Exception {
        // Setting openocr to "2" makes Next ask for a document type in a dialog.
        SpUtil.putString(app, "openocr", "2");
        TestActivity a = open(TestActivity.class, photo());
        loaded();
        CropImageView crop = a.findViewById(R.id.clipedit_image);
        int w = crop.getBitmap().getWidth();
        tap(a, a.findViewById(R.id.head_tv_right));
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ip_dialog_btn_cancel) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.ip_dialog_btn_cancel).performClick();
        idle();
        assertEquals(w, crop.getBitmap().getWidth());
        tap(a, a.findViewById(R.id.head_tv_right));
        // The wait also requires the dialog to be showing, because the latest dialog may still be
        // the cancelled one until the new one appears.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.ip_dialog_btn0) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.ip_dialog_btn0).performClick();
        waitFor(a::isFinishing);
        assertEquals(1, DbUtil.getImageFileHelper().queryAll().size());
    }

    // 编辑口袋里的影像：转 90 度、调亮，下一步后存为转过、调亮一次的图，记录按新名字更新
    @Test
    public void testActivityEditsAStoredImage() throws Exception {
        // Stores a real photo in a bill, then replays that row into the crop screen with isEdit,
        // so the existing record is updated.
        Bundle bill = billExtras("te");
        storedPhoto(bill);
        UpLoadFileBean row = rows(bill.getLong("id")).get(0);
        Bundle b = extras(row.getPath(), row);
        b.putString("name", "te");
        b.putLong("id", bill.getLong("id"));
        b.putBoolean("isEdit", true);
        TestActivity a = open(TestActivity.class, b);
        loaded();
        tap(a, a.findViewById(R.id.clipedit_btn_xz));
        brighten(a);
        tap(a, a.findViewById(R.id.head_tv_right));
        waitFor(a::isFinishing);
        UpLoadFileBean saved = rows(bill.getLong("id")).get(0);
        // Saving an edit renames the file after the new content, and the row must carry that new
        // name.
        assertNamedByItsMd5(bill.getString("path"), "te", saved);
        BufferedImage im = ImageIO.read(new File(saved.getPath()));
        // After one 90-degree turn, the saved image must be 800 wide and 600 high.
        assertEquals(800, im.getWidth());
        assertEquals(600, im.getHeight());
        assertEquals(64 * 200 / 127, grey(im, 50, 50), 8);
    }

    // 照片是空文件：提示存储空间，页面关闭
    @Test
    public void emptyPhotoClosesTheScreen() throws Exception {
        File empty = new File(app.getCacheDir(), "empty.jpg");
        // A zero-length file must make the screen show the no-space message and finish during
        // opening, leaving no loading indicator.
        empty.createNewFile();
        TestActivity a = open(TestActivity.class, extras(empty.getPath(), new UpLoadFileBean()));
        assertEquals(app.getString(R.string.str_nospace), toastText());
        assertTrue(a.isFinishing());
        assertFalse(loadingShown());
    }

    // 已识别的发票下一步交识别页；识别页存下后（事件 23）剪裁下一张，两个加载框（showDialog2 的也在内）处理完都关掉
    @Test
    public void testActivityNextPhotoAfterOcrClosesItsDialogs() throws Exception {
        // Both downloaded invoices are typed "1", so Next passes the first to the recognition
        // screen instead of saving it.
        TestActivity a = open(TestActivity.class, batch("1", downloaded("fp440323132007654321").getPath(), downloaded("fp310023113000381234").getPath()));
        loaded();
        tap(a, a.findViewById(R.id.head_tv_right));
        assertEquals(OcrActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        // Sending event 23 directly plays the recognition screen's part after saving, which moves
        // the crop screen on to photo 2 of 2.
        EventBusUtil.sendEvent(new Event<>(23));//识别页保存后发的
        waitFor(() -> a.findViewById(R.id.clipedit_image).getVisibility() == View.VISIBLE);
        assertEquals("2/2", text(a.getWindow().getDecorView(), R.id.clipedit_tv_index));
        // Every dialog shown during the test, including the one from showDialog2, must be closed
        // by the time the next photo is displayed.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }
}
