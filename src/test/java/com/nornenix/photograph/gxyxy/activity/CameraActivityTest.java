/*
 * Covers the older CameraActivity, the four-corner ClipEditActivity cropper and the ImgActivity
 * viewer. Before each test the permissions are granted and the camera is given a 1512x2688 scene
 * with a rectangle from (150,300) to (900,1500). shot opens the camera with bill extras, taps a
 * mode button and the shutter, and returns the Intent the camera starts, which shows where that
 * mode leads. Saved crops are read back with ImageIO and checked by grey level, and viewed images
 * are sampled from the displayed bitmap.
 */
package com.nornenix.photograph.gxyxy.activity;

import static com.nornenix.photograph.gxyxy.activity.NewCameraActivityTest.billExtras;
import static com.nornenix.photograph.gxyxy.activity.NewCameraActivityTest.scene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.RxEncryptTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.view.PolygonView;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class CameraActivityTest extends JobTestBase {

    @Before
    public void grant() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        see(scene("a", 1512, 2688, 150, 300, 900, 1500));
    }

    /**
     * mode is a view id such as R.id.take_mode2, tapped before the shutter to choose the follow-up
     * screen.
     */
    private static Intent shot(Bundle extras, int mode) throws Exception {
        CameraActivity camera = open(CameraActivity.class, extras);
        tap(camera, camera.findViewById(mode));
        tap(camera, camera.findViewById(R.id.ac_ib_take_cam));
        return waitStarted(camera);
    }

    // 旧相机普通拍照进四角剪裁：框住整张图，整图/原框切换，左右旋转，剪下存进单据，原照片删除，两页关闭
    @Test
    public void plainShotIsCroppedIntoTheBill() throws Exception {
        Bundle b = billExtras("ca");
        CameraActivity camera = open(CameraActivity.class, b);
        tap(camera, camera.findViewById(R.id.ac_ib_take_cam));
        Intent toClip = waitStarted(camera);
        assertEquals(ClipEditActivity.class.getName(), toClip.getComponent().getClassName());
        // The raw photo sits in the bill folder under the name handed to the clip screen, and it
        // must be deleted once the crop is saved.
        File photo = new File(b.getString("path"), toClip.getStringExtra("imgname"));
        assertTrue(photo.exists());
        ClipEditActivity clip = Robolectric.buildActivity(ClipEditActivity.class, toClip).setup().get();
        loaded();
        PolygonView polygon = clip.findViewById(R.id.polygonView);
        // Point 3 is the bottom-right corner; with the frame around the whole portrait image it
        // lies below its own x.
        PointF rb = polygon.getPoints().get(3);
        assertTrue(rb.x > 0 && rb.y > rb.x);
        //斜放的单据：两个角在中心的左上、两个在右下，仍各得其号，围成有效的框
        Map<Integer, PointF> tilted = polygon.getOrderedPoints(List.of(new PointF(100, 0), new PointF(446, 200), new PointF(396, 287), new PointF(50, 87)));
        assertTrue(polygon.isValidShape(tilted));
        assertEquals(new PointF(100, 0), tilted.get(0));
        assertEquals(new PointF(446, 200), tilted.get(1));
        // Pressing btn4 twice switches to the other frame and back again, so corner 3 returns to
        // where it was.
        tap(clip, clip.findViewById(R.id.clipedit_btn4));
        tap(clip, clip.findViewById(R.id.clipedit_btn4));
        assertEquals(rb, polygon.getPoints().get(3));
        tap(clip, clip.findViewById(R.id.clipedit_btn3));
        // Each btn3 press adds 90 degrees and btn2 takes 90 away: 90 + 90 - 90 = 90; the modulo
        // folds a negative rotation into the range 0 to 360.
        assertEquals(90f, polygon.getRotation(), 0);
        tap(clip, clip.findViewById(R.id.clipedit_btn3));
        tap(clip, clip.findViewById(R.id.clipedit_btn2));//右、右、左：仍是 90°
        assertEquals(90f, (polygon.getRotation() + 360) % 360, 0);
        tap(clip, clip.findViewById(R.id.clipedit_btn5));
        waitFor(camera::isFinishing);//剪裁页在后台线程里先结束自己，再结束相机页
        assertTrue(clip.isFinishing());
        assertNamedByItsMd5(b.getString("path"), "ca", rows(b.getLong("id")).get(0));
        BufferedImage saved = ImageIO.read(new File(rows(b.getLong("id")).get(0).getPath()));
        // A 1512x2688 image turned 90 degrees is 2688 wide and 1512 high, so these bounds allow
        // only a slightly inset crop.
        assertTrue(saved.getWidth() > 2600 && saved.getHeight() > 1450);//剪下约整张图，转 90 度
        // A clockwise turn maps (x, y) to (2687 - y, x), which puts the rectangle's centre (525,
        // 900) near (1787, 525), close to the sample at (1800, 500). Point (600, 1000) maps back
        // to y 2087, outside the rectangle, and reads grey 64.
        assertEquals(255, grey(saved, 1800, 500), 8);//白框（150..900, 300..1500）顺时针转到右上
        assertEquals(64, grey(saved, 600, 1000), 8);
        assertFalse(photo.exists());
    }

    // 增值税发票、火车票模式拍下后压缩改名，带着影像打开识别页；H5 来的直接进火车票识别
    @Test
    public void invoiceAndTicketShotsOpenTheOcrScreens() throws Exception {
        // With openocr "1", invoice mode 2 leads to OcrActivity with optype "3".
        SpUtil.putString(app, "openocr", "1");
        Bundle b = billExtras("co");
        Intent toOcr = shot(b, R.id.take_mode2);
        assertEquals(OcrActivity.class.getName(), toOcr.getComponent().getClassName());
        assertEquals("3", toOcr.getStringExtra("optype"));
        String imgpath = toOcr.getStringExtra("imgpath");
        // The shot is renamed to its own MD5 inside the bill folder, and only one file is left
        // there.
        assertEquals(b.getString("path") + RxEncryptTool.encryptMD5File2String(imgpath) + ".jpg", imgpath);
        assertEquals(1, new File(b.getString("path")).list().length);
        assertFalse(Robolectric.buildActivity(OcrActivity.class, toOcr).setup().get().isFinishing());

        // The same extras are reused; mode 3 opens OcrTrainActivity, and the UpLoadFileBean it
        // carries has the same path as imgpath.
        Intent toTrain = shot(b, R.id.take_mode3);
        assertEquals(OcrTrainActivity.class.getName(), toTrain.getComponent().getClassName());
        assertEquals(toTrain.getStringExtra("imgpath"), ((UpLoadFileBean) toTrain.getSerializableExtra("imageBean")).getPath());
        assertFalse(Robolectric.buildActivity(OcrTrainActivity.class, toTrain).setup().get().isFinishing());

        b.putBoolean("fromh5", true);
        // With fromh5 even plain mode 1 goes to OcrTrainActivity, with optype "2" and an id of 0.
        Intent fromH5 = shot(b, R.id.take_mode1);
        assertEquals(OcrTrainActivity.class.getName(), fromH5.getComponent().getClassName());
        assertEquals("2", fromH5.getStringExtra("optype"));
        assertEquals(0, fromH5.getLongExtra("id", -1));
    }

    // 影像查看：图片缩到控件大小显示，按 EXIF 方向转正，四角框跟着转；PDF 用 PDF 控件打开
    @Test
    public void imageAndPdfAreShown() throws Exception {
        Bundle b = new Bundle();
        b.putString("imgpath", scene("v", 600, 800, 100, 100, 500, 700).getPath());
        // The point array holds four x,y pairs in this order: top-left, top-right, bottom-left,
        // bottom-right.
        b.putIntArray("point", new int[]{100, 100, 500, 100, 100, 700, 500, 700});
        ImgActivity img = open(ImgActivity.class, b);
        android.widget.ImageView iv = img.findViewById(R.id.demo_img_iv);
        waitFor(() -> iv.getDrawable() != null);
        // When the drawable's intrinsic width equals the view width, the bitmap was scaled to the
        // view.
        assertEquals(iv.getWidth(), iv.getDrawable().getIntrinsicWidth());

        // 带 EXIF 方向“顺时针转 90 度”的照片：转正显示，纸的四角框在转正后的纸边上
        File turned = scene("t", 600, 800, 100, 100, 300, 300);
        ExifInterface exif = new ExifInterface(turned.getPath());
        // Only the EXIF tag changes and the pixels stay as drawn, so the viewer has to apply the
        // turn itself.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        b.putString("imgpath", turned.getPath());
        b.putIntArray("point", new int[]{100, 100, 300, 100, 100, 300, 300, 300});
        ImgActivity shown = open(ImgActivity.class, b);
        android.widget.ImageView tv = shown.findViewById(R.id.demo_img_iv);
        waitFor(() -> tv.getDrawable() != null);
        Bitmap bm = ((BitmapDrawable) tv.getDrawable()).getBitmap();
        // The turned bitmap is 800 wide in original units, so k scales those coordinates onto the
        // shown bitmap.
        float k = bm.getWidth() / 800f;
        // A clockwise turn of a 600x800 image maps the frame at 100..300 by 100..300 to x 500..700
        // and y 100..300. (600, 100) is then the middle of its top edge, which must be drawn red:
        // high red, low blue.
        int red = bm.getPixel((int) (600 * k), (int) (100 * k));//转正后纸在 500..700, 100..300：上边的中点
        assertTrue((red >> 16 & 0xff) > 200 && (red & 0xff) < 100);

        File pdf = new File(app.getCacheDir(), "fp.pdf");
        // Only a PDF header is written, and the viewer must show the PDF view and hide the image
        // view.
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        b.putString("imgpath", pdf.getPath());
        img = open(ImgActivity.class, b);
        assertEquals(android.view.View.GONE, img.findViewById(R.id.demo_img_iv).getVisibility());
        assertEquals(android.view.View.VISIBLE, img.findViewById(R.id.pdfview).getVisibility());
    }
}
