/*
 * Drives the crop screen through three entry paths: a photo fresh from the camera, an image opened
 * for editing from the preview screen, and a batch handed in directly through the extras. Each
 * test builds the screen and waits for the image to load. It then taps buttons and moves sliders,
 * and checks the crop points, the previewed bitmap, the saved file and the bill's upload rows read
 * back by bill id. Scenes, bill extras and stored photos come from helpers in
 * NewCameraActivityTest, so the bill path and id in the bundle tie the saved rows to the test's
 * bill.
 */
package com.nornenix.photograph.gxyxy.activity;

import static com.nornenix.photograph.gxyxy.activity.NewCameraActivityTest.billExtras;
import static com.nornenix.photograph.gxyxy.activity.NewCameraActivityTest.camera;
import static com.nornenix.photograph.gxyxy.activity.NewCameraActivityTest.scene;
import static com.nornenix.photograph.gxyxy.activity.NewCameraActivityTest.storedPhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.RxEncryptTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.util.ToolsConf;
import com.nornenix.photograph.gxyxy.view.CropImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class ClipActivityTest extends JobTestBase {

    /** 在剪裁框上把一个点从图上的 from 拖到 to（图片像素坐标） */
    static void drag(CropImageView crop, Point from, int dx, int dy) {
        // The point is given in image pixels and mapped into view coordinates through the image
        // matrix, because touch events are read in view space; dx and dy are added after mapping,
        // so they are view-space offsets.
        float[] p = {from.x, from.y};
        crop.getImageMatrix().mapPoints(p);
        // The whole gesture is one down, one move and one up sharing a single timestamp and a zero
        // meta state.
        long t = SystemClock.uptimeMillis();
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, p[0] + dx, p[1] + dy, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p[0] + dx, p[1] + dy, 0));
    }

    // 单张拍照后剪裁：框住整张图，拖动角点，整图/原框切换，旋转，调亮度（再调对比度时预览不重复调亮），下一步保存进单据（识别引擎未获许可，按普通影像存，不进识别页）
    @Test
    public void photoIsAdjustedAndSavedIntoTheBill() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With openocr set to "2", the saved row ends up with image type "0" and the flow returns
        // to the photo selector rather than a recognition page, as the checks below assert.
        SpUtil.putString(app, "openocr", "2");
        // The checks at the end treat this scene as 1512 wide by 2688 high, with a white box from
        // 150,300 to 900,1500 on dark grey.
        see(scene("a", 1512, 2688, 150, 300, 900, 1500));
        Bundle b = billExtras("c");
        NewCameraActivity camera = camera(b).get();
        tap(camera, camera.findViewById(R.id.ac_btn_single));
        tap(camera, camera.findViewById(R.id.ac_ib_take_cam));
        // The clip screen is built from the intent the camera started, so it gets the camera's
        // extras.
        ClipActivity clip = Robolectric.buildActivity(ClipActivity.class, waitStarted(camera)).setup().get();
        loaded();
        CropImageView crop = clip.findViewById(R.id.clipedit_image);
        int w = crop.getBitmap().getWidth(), h = crop.getBitmap().getHeight();
        // A fresh crop frame spans the whole bitmap: corner 0 is the top-left pixel and corner 2
        // is the bottom-right pixel at w-1,h-1.
        assertEquals(new Point(0, 0), crop.getCropPoints()[0]);
        assertEquals(new Point(w - 1, h - 1), crop.getCropPoints()[2]);
        // Dragging corner 0 by 30,40 lands it on image pixel 30,40, and that frame is used as the
        // custom frame below.
        drag(crop, crop.getCropPoints()[0], 30, 40);
        Point moved = crop.getCropPoints()[0];
        assertEquals(new Point(30, 40), moved);
        // The full-image button toggles: the first tap resets the frame to the whole image, and
        // the second restores the dragged frame.
        tap(clip, clip.findViewById(R.id.clipedit_btn_fw));
        assertEquals(new Point(0, 0), crop.getCropPoints()[0]);
        tap(clip, clip.findViewById(R.id.clipedit_btn_fw));
        assertEquals(moved, crop.getCropPoints()[0]);
        // The rotate button sets the view's rotation to 90 degrees.
        tap(clip, clip.findViewById(R.id.clipedit_btn_xz));
        assertEquals(90f, crop.getRotation(), 0);
        // The brightness button shows SeekBar2 and labels the bar with the brightness string.
        tap(clip, clip.findViewById(R.id.clipedit_btn_ld));
        assertEquals(View.VISIBLE, clip.findViewById(R.id.SeekBar2).getVisibility());
        assertEquals(app.getString(R.string.str_ld), ((TextView) clip.findViewById(R.id.clipedit_tv_bm)).getText().toString());
        ((SeekBar) clip.findViewById(R.id.SeekBar2)).setProgress(200);
        // Idling lets the slider change reach the preview before the adjustment is confirmed.
        idle();
        tap(clip, clip.findViewById(R.id.clipedit_ib_ok));
        // After confirming, the button group clipedit_rg is visible again.
        assertEquals(View.VISIBLE, clip.findViewById(R.id.clipedit_rg).getVisibility());
        tap(clip, clip.findViewById(R.id.clipedit_btn_dbd));
        // The current bitmap reference is kept so that the wait below can tell when the contrast
        // preview replaces it.
        Bitmap shown = crop.getBitmap();
        ((SeekBar) clip.findViewById(R.id.SeekBar1)).setProgress(60);
        waitFor(() -> crop.getBitmap() != shown);
        // This reads the green channel ((pixel >> 8) & 0xff) near the bottom-right, outside the
        // box. Dark grey 64 brightened once gives 64*200/127 = 100 in integer arithmetic.
        // Brightening twice would give 100*200/127 = 157, far outside the tolerance of 8.
        assertEquals(64 * 200 / 127, crop.getBitmap().getPixel(w - 5, h - 5) >> 8 & 0xff, 8);//预览也只调亮一次
        tap(clip, clip.findViewById(R.id.clipedit_ib_close));
        // headTvRight is the next-step button that writes the image into the bill.
        tap(clip, clip.headTvRight);
        // The screen hands control back to PhotoSelectorActivity rather than to a recognition
        // page.
        Intent back = waitStarted(clip);
        assertEquals(PhotoSelectorActivity.class.getName(), back.getComponent().getClassName());
        List<UpLoadFileBean> rows = rows(b.getLong("id"));
        assertEquals(1, rows.size());
        assertEquals("0", rows.get(0).getImgtype());
        java.awt.image.BufferedImage saved = ImageIO.read(new File(rows.get(0).getPath()));
        // The saved file is the full image turned 90 degrees, 2688 wide by 1512 high; the dragged
        // frame is not applied.
        assertEquals(2688, saved.getWidth());//转了 90 度；没有剪裁（剪裁属识别引擎）
        assertEquals(1512, saved.getHeight());
        // A clockwise turn maps original x,y to x'=2687-y, y'=x, so the box becomes x' 1187..2387,
        // y' 150..900, and 1800,500 falls inside it.
        assertEquals(255, grey(saved, 1800, 500), 8);//白框（150..900, 300..1500）顺时针转到右上
        // Point 600,1000 comes from original 1000,2087, below the box, so it holds dark grey
        // brightened to 100.
        assertEquals(64 * 200 / 127, grey(saved, 600, 1000), 8);//深灰 64 调亮 200/127 倍
    }

    // 交来的照片是空文件：提示存储空间，页面关闭
    @Test
    public void emptyPhotoClosesTheScreen() throws Exception {
        // A zero-byte z.jpg in the bill folder is passed both as imgpath and as the only item of
        // listUfbean.
        Bundle b = billExtras("z");
        File empty = new File(b.getString("path"), "z.jpg");
        empty.createNewFile();
        UpLoadFileBean bean = new UpLoadFileBean();
        bean.setPath(empty.getPath());
        ArrayList<UpLoadFileBean> list = new ArrayList<>();
        list.add(bean);
        b.putString("imgpath", empty.getPath());
        b.putSerializable("listUfbean", list);
        // Opening the screen is enough: it reacts to the empty file while starting, toasts the
        // no-space string, and finishes with no loading indicator left up.
        ClipActivity clip = open(ClipActivity.class, b);
        assertEquals(app.getString(R.string.str_nospace), toastText());
        assertTrue(clip.isFinishing());
        assertFalse(loadingShown());
    }

    // 影像预览里点编辑：调对比度后保存，影像按新内容改名，记录随之更新，预览刷新
    @Test
    public void editingAStoredImageRenamesItsRow() throws Exception {
        Bundle b = billExtras("e");
        // storedPhoto puts an image into the bill's folder and returns its file; the edit must
        // remove that file.
        File photo = storedPhoto(b);
        b.putInt("position", 0);
        b.putBoolean("tasktype", false);
        PhotoPreviewActivity preview = open(PhotoPreviewActivity.class, b);
        tap(preview, preview.headTvRight);
        Intent toClip = waitStarted(preview);
        // The preview's right header button opens the clip screen in edit mode, flagged by isEdit.
        assertTrue(toClip.getBooleanExtra("isEdit", false));
        ClipActivity clip = Robolectric.buildActivity(ClipActivity.class, toClip).setup().get();
        loaded();
        // In edit mode, headBtnRight (the delete button used in the batch test) is hidden.
        assertEquals(View.GONE, clip.headBtnRight.getVisibility());
        tap(clip, clip.findViewById(R.id.clipedit_btn_dbd));
        ((SeekBar) clip.findViewById(R.id.SeekBar1)).setProgress(60);
        idle();
        tap(clip, clip.findViewById(R.id.clipedit_ib_ok));
        tap(clip, clip.headTvRight);
        waitFor(clip::isFinishing);
        // The helper checks that the edited image's row is named after the MD5 of its new content
        // inside the bill folder.
        assertNamedByItsMd5(b.getString("path"), "e", rows(b.getLong("id")).get(0));
        assertFalse(photo.exists());
    }

    // 类型为普通（0）的一批：下一步弹出识别类型，选发票交给发票识别页；删掉一张后选“普通”存下，批次结束
    @Test
    public void typeDialogAndDroppingFromTheBatch() throws Exception {
        Bundle b = billExtras("t");
        // With frombill false and image type "0" on each item, the next step asks for a
        // recognition type.
        b.putBoolean("frombill", false);
        ArrayList<UpLoadFileBean> list = new ArrayList<>();
        for (String n : new String[]{"x", "y"}) {
            File f = new File(b.getString("path"), n + ".jpg");
            Files.copy(scene(n, 600, 800, 100, 100, 500, 700).toPath(), f.toPath());
            // Each item is filled as the camera fills it: bill id, bill name, empty MD5 and point,
            // and type "0".
            UpLoadFileBean bean = new UpLoadFileBean();//同相机交来的
            bean.setCustomerId(b.getLong("id"));
            bean.setName("t");
            bean.setMd5("");
            bean.setPath(f.getPath());
            bean.setImgtype("0");
            bean.setPoint("");
            list.add(bean);
        }
        b.putString("imgpath", list.get(0).getPath());
        b.putString("imgname", "x.jpg");
        b.putSerializable("listUfbean", list);
        ClipActivity clip = open(ClipActivity.class, b);
        loaded();
        tap(clip, clip.headTvRight);
        // ip_dialog_btn1 is the invoice choice; it opens OcrActivity with optype "3" for the
        // current image.
        ShadowDialog.getLatestDialog().findViewById(R.id.ip_dialog_btn1).performClick();
        idle();
        Intent toOcr = waitStarted(clip);
        assertEquals(OcrActivity.class.getName(), toOcr.getComponent().getClassName());
        assertEquals("3", toOcr.getStringExtra("optype"));
        assertEquals(list.get(0).getPath(), toOcr.getStringExtra("imgpath"));
        assertEquals(list.get(0).getPath(), ((UpLoadFileBean) toOcr.getSerializableExtra("imageBean")).getPath());

        // The right header button asks to delete the current image. Confirming in the ClipImgDel
        // dialog drops it, which leaves one item, so the index reads 1/1.
        tap(clip, clip.headBtnRight);
        DialogFragment tips = (DialogFragment) clip.getFragmentManager().findFragmentByTag(ToolsConf.ClipImgDel);
        tips.getDialog().findViewById(R.id.dialog_confirm_btn).performClick();
        TextView index = clip.findViewById(R.id.clipedit_tv_index);
        waitFor(() -> "1/1".equals(index.getText().toString()));
        loaded();
        tap(clip, clip.headTvRight);
        // ip_dialog_btn0 saves the remaining image as an ordinary one and ends the batch.
        ShadowDialog.getLatestDialog().findViewById(R.id.ip_dialog_btn0).performClick();
        waitFor(clip::isFinishing);
        List<UpLoadFileBean> rows = rows(b.getLong("id"));
        assertEquals(1, rows.size());
        // The kept image is renamed to its MD5 plus .jpg, joined to the bill path with no
        // separator added.
        assertEquals(b.getString("path") + RxEncryptTool.encryptMD5File2String(rows.get(0).getPath()) + ".jpg", rows.get(0).getPath());
        // x.jpg, the file handed to the invoice page, is still on disk.
        assertTrue(new File(b.getString("path"), "x.jpg").exists());
    }
}
