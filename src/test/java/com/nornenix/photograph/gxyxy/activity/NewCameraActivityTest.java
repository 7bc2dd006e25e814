/*
 * Tests NewCameraActivity end to end. scene draws a synthetic JPEG, see hands it to the simulated
 * camera, and the test shoots and follows the started intents to ClipActivity, OcrActivity,
 * OcrTrainActivity or PhotoSelectorActivity. Results are read from the listUfbean batch extra and
 * from the image rows saved for a bill, whose folder, name and id come from billExtras. When see
 * changes the scene, the tests pause and resume the controller before the next shot so the camera
 * picks up the new picture. Camera and storage permissions are granted before every test.
 */
package com.nornenix.photograph.gxyxy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.fragment.BillFragment;
import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.RxEncryptTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.view.CropImageView;
import com.nornenix.photograph.gxyxy.view.FindFrameView;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Flash;
import com.yuyh.library.imgsel.ui.ISListActivity;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class NewCameraActivityTest extends JobTestBase {

    @Before
    public void grant() {
        // Both permissions are granted before any activity is built, so no test has to answer a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** 一幅画面：深色桌面上一张白纸，纸占 l,t 到 r,b */
    static File scene(String name, int w, int h, int l, int t, int r, int b) throws Exception {
        // The sheet is a white rectangle starting at (l,t), r-l wide and b-t high, on dark grey;
        // for example 1512 by 2688 with 250,540 to 1260,2150 gives a 1010 by 1610 sheet. JPEG
        // encoding makes colours and edges approximate, which is why later checks use tolerances.
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillRect(l, t, r - l, b - t);
        g.dispose();
        // Files are named after name in the cache dir, so reusing a name overwrites the earlier
        // scene.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        ImageIO.write(im, "jpg", f);
        return f;
    }

    /** 从单据页进相机带的口袋（如 FileDialogFragment 新建）：文件夹、名称、id */
    static Bundle billExtras(String name) {
        // The path and id come from the BillBean that bill returns for this name; the camera
        // writes its photos into that folder and under that id.
        BillBean bill = bill(name, "");
        Bundle b = new Bundle();
        b.putString("path", bill.getPath());
        b.putString("name", name);
        b.putLong("id", bill.getId());
        b.putBoolean("frombill", true);
        return b;
    }

    /** 口袋里剪裁页存下的一张照片 p.jpg（600×800 的白纸），记录的序号 200 */
    static File storedPhoto(Bundle bill) throws Exception {
        File photo = new File(bill.getString("path"), "p.jpg");
        // Files.copy without options throws if p.jpg already exists in the bill folder, so this
        // can run only once per bill.
        Files.copy(scene("p", 600, 800, 100, 100, 500, 700).toPath(), photo.toPath());
        UpLoadFileBean row = imageRow(bill.getLong("id"), bill.getString("name"), photo.getPath(), "0", null);
        row.setIndex(200);
        DbUtil.getImageFileHelper().save(row);
        return photo;
    }

    static ActivityController<NewCameraActivity> camera(Bundle extras) {
        // setup takes the activity through create, start and resume, and idle runs before
        // returning so the caller starts from a settled screen.
        ActivityController<NewCameraActivity> c = Robolectric.buildActivity(NewCameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewCameraActivity.class).putExtras(extras)).setup();
        idle();
        return c;
    }

    /** 按快门，等缩略图旁的张数变为 n */
    static void shoot(NewCameraActivity a, int n) throws Exception {
        tap(a, a.findViewById(R.id.ac_ib_take_cam));
        TextView num = a.findViewById(R.id.ac_tv_picnum);
        // The test waits on the counter text rather than a fixed delay. n is the running total for
        // this camera session, not the number of new shots.
        waitFor(() -> String.valueOf(n).equals(num.getText().toString()));
    }

    @SuppressWarnings("unchecked")
    static ArrayList<UpLoadFileBean> batch(Intent intent) {
        // The cast is unchecked because the extra comes back only as a Serializable.
        return (ArrayList<UpLoadFileBean>) intent.getSerializableExtra("listUfbean");
    }

    // 单据页点相机，连拍两张普通影像，完成后逐张剪裁保存进单据，回到单据的影像页
    @Test
    public void plainShotsFromTheBillAreClippedIntoIt() throws Exception {
        // The first picture is a 1010 by 1610 sheet in a 1512 by 2688 frame.
        see(scene("a", 1512, 2688, 250, 540, 1260, 2150));
        MainActivity main = open(MainActivity.class, null);
        // The bill page is expected as the first fragment on the main screen.
        BillFragment bills = (BillFragment) main.getFragmentManager().getFragments().get(0);
        tap(bills, bills.getView().findViewById(R.id.bill_ib_cam));
        Intent toCamera = waitStarted(main);
        ActivityController<NewCameraActivity> cc = Robolectric.buildActivity(NewCameraActivity.class, toCamera).setup();
        NewCameraActivity camera = cc.get();
        shoot(camera, 1);
        see(scene("b", 1512, 2688, 300, 600, 1200, 2000));
        // Pausing and resuming after changing the scene makes the second shot see the new picture.
        cc.pause().resume();
        shoot(camera, 2);
        // Closing the camera after two shots moves on to clipping and must finish the camera.
        tap(camera, camera.findViewById(R.id.ac_ib_close));
        Intent toClip = waitStarted(camera);
        assertEquals(ClipActivity.class.getName(), toClip.getComponent().getClassName());
        assertTrue(camera.isFinishing());

        ClipActivity clip = Robolectric.buildActivity(ClipActivity.class, toClip).setup().get();
        TextView index = clip.findViewById(R.id.clipedit_tv_index);
        // Each picture must finish loading before the right header button saves it and moves on;
        // the index text shows position over total.
        loaded();
        assertEquals("1/2", index.getText().toString());
        tap(clip, clip.headTvRight);
        waitFor(() -> "2/2".equals(index.getText().toString()));
        loaded();
        tap(clip, clip.headTvRight);
        Intent back = waitStarted(clip);
        assertEquals(PhotoSelectorActivity.class.getName(), back.getComponent().getClassName());
        // The bill id and name are taken from the intent that opened the camera, because the saved
        // rows and the return intent are matched against them.
        long id = toCamera.getLongExtra("id", 0);
        assertEquals(id, back.getLongExtra("id", -1));
        String name = toCamera.getStringExtra("name");
        List<UpLoadFileBean> rows = rows(id);
        assertEquals(2, rows.size());
        for (int i = 0; i < 2; i++) {
            UpLoadFileBean row = rows.get(i);
            assertNamedByItsMd5(toCamera.getStringExtra("path"), name, row);
            assertEquals("0", row.getImgtype());
            // Rows come back in shot order, and for plain shots the type is "0" and the indexes
            // count up from 200.
            assertEquals(200 + i, row.getIndex());
        }
        // The bill folder must hold exactly two files, one for each saved row.
        assertEquals(2, new File(toCamera.getStringExtra("path")).list().length);
    }

    // 发票、火车票、第四种模式各自的类型与去向；发票框剪下的正是框里看到的部分；单张模式直接去剪裁；闪光灯；相机打不开时提示
    @Test
    public void eachModeKeepsItsTypeAndScreen() throws Exception {
        SpUtil.putString(app, "openocr", "2");
        Bundle bill = billExtras("m");
        ActivityController<NewCameraActivity> cc = camera(bill);
        NewCameraActivity camera = cc.get();
        tap(camera, camera.findViewById(R.id.take_mode2));
        FindFrameView finder = camera.findViewById(R.id.viewfinder_view);
        Rect f = finder.getFrame();
        int w = 1512, h = 2688;
        // The finder frame is in view pixels, and scaling by picture size over view size maps it
        // to picture pixels; for example, a frame left of 100 in a 1080-wide view becomes 100 *
        // 1512 / 1080 = 140. Integer division truncates, so the size checks below allow 2 pixels.
        int l = f.left * w / finder.getWidth(), t = f.top * h / finder.getHeight();
        int r = f.right * w / finder.getWidth(), b = f.bottom * h / finder.getHeight();
        see(scene("invoice", w, h, l, t, r, b));
        // The invoice scene is drawn exactly where the frame lies, so a correct crop contains only
        // white paper.
        cc.pause().resume();
        shoot(camera, 1);
        tap(camera, camera.findViewById(R.id.ac_ib_close));
        Intent toOcr = waitStarted(camera);
        assertEquals(OcrActivity.class.getName(), toOcr.getComponent().getClassName());
        // In invoice mode the batch goes to OcrActivity with optype "5" and image type "1".
        assertEquals("5", toOcr.getStringExtra("optype"));
        assertEquals("1", batch(toOcr).get(0).getImgtype());
        BufferedImage saved = ImageIO.read(new File(batch(toOcr).get(0).getPath()));
        // The saved image must match the frame size to within two pixels, which shows the crop
        // follows what the finder showed.
        assertEquals(r - l, saved.getWidth(), 2);
        assertEquals(b - t, saved.getHeight(), 2);
        // Four points three pixels inside the corners are sampled, and each blue channel must be
        // above 200 (near white), so no dark table edge was included.
        int sw = saved.getWidth() - 4, sh = saved.getHeight() - 4;
        for (int[] p : new int[][]{{3, 3}, {sw, 3}, {3, sh}, {sw, sh}}) {
            assertTrue((saved.getRGB(p[0], p[1]) & 0xff) > 200);
        }

        // 再开相机仍是发票模式；改火车票
        camera = camera(bill).get();
        // The chosen mode is remembered when the camera opens again.
        assertTrue(((RadioButton) camera.findViewById(R.id.take_mode2)).isChecked());
        tap(camera, camera.findViewById(R.id.take_mode3));
        shoot(camera, 1);
        tap(camera, camera.findViewById(R.id.ac_ib_close));
        Intent toTrain = waitStarted(camera);
        assertEquals(OcrTrainActivity.class.getName(), toTrain.getComponent().getClassName());
        assertEquals("2", batch(toTrain).get(0).getImgtype());
        // Choosing the third mode button stores CameraIndex as 2.
        assertEquals(2, SpUtil.getInt(app, "CameraIndex", 0));

        camera = camera(bill).get();
        tap(camera, camera.findViewById(R.id.take_mode4));
        CameraView view = camera.findViewById(R.id.camera);
        tap(camera, camera.findViewById(R.id.ac_ib_light));
        // The light button switches the CameraView between TORCH and OFF on each tap.
        assertEquals(Flash.TORCH, view.getFlash());
        tap(camera, camera.findViewById(R.id.ac_ib_light));
        assertEquals(Flash.OFF, view.getFlash());
        shoot(camera, 1);
        shoot(camera, 2);
        tap(camera, camera.findViewById(R.id.ac_ib_close));
        Intent toClip = waitStarted(camera);
        assertEquals(ClipActivity.class.getName(), toClip.getComponent().getClassName());
        // In the fourth mode each shot carries type "4" and goes to clipping.
        assertEquals("4", batch(toClip).get(1).getImgtype());

        camera = camera(bill).get();
        tap(camera, camera.findViewById(R.id.take_mode1));
        // In single mode one shutter tap goes straight to clipping with a batch of one.
        tap(camera, camera.findViewById(R.id.ac_btn_single));
        assertEquals("单张模式", toastText());
        tap(camera, camera.findViewById(R.id.ac_ib_take_cam));
        toClip = waitStarted(camera);
        assertEquals(ClipActivity.class.getName(), toClip.getComponent().getClassName());
        assertEquals(1, batch(toClip).size());
        // A mode-1 item in the batch has an empty type; the "0" seen earlier is set on the rows
        // saved into the bill.
        assertEquals("", batch(toClip).get(0).getImgtype());

        // The camera is pointed at a file that was never written, so opening fails and the camera
        // error toast appears.
        see(new File(app.getCacheDir(), "none.jpg"));
        camera(bill);
        assertEquals(app.getString(R.string.str_cameraerr), toastText());
    }

    // 传感器横向的照片带 EXIF 方向“顺时针转 90 度”（许多相机的竖拍）：转正后存下交给剪裁页
    @Test
    @SuppressWarnings("unchecked")
    public void sidewaysPictureIsTurnedByItsOrientationTag() throws Exception {
        // In the 800 by 600 frame the paper covers x 100..300 and y 300..500.
        File sideways = scene("side", 800, 600, 100, 300, 300, 500);//竖拍的纸（左上角 100..300）向左躺倒
        ExifInterface exif = new ExifInterface(sideways.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        byte[] jpeg = Files.readAllBytes(sideways.toPath());
        NewCameraActivity camera = camera(billExtras("r")).get();
        tap(camera, camera.findViewById(R.id.ac_btn_single));
        // CameraView keeps its listeners in the private mListeners field; reflection lets the JPEG
        // bytes be delivered as if the camera had just taken them.
        Field listeners = CameraView.class.getDeclaredField("mListeners");
        listeners.setAccessible(true);
        for (CameraListener listener : (List<CameraListener>) listeners.get(camera.findViewById(R.id.camera))) {
            listener.onPictureTaken(jpeg);
        }
        BufferedImage saved = ImageIO.read(new File(waitStarted(camera).getStringExtra("imgpath")));
        // A clockwise quarter turn maps (x,y) to (599-y, x), so the image becomes 600 by 800 and
        // the paper moves to x 99..299, y 100..300. That makes (200,200) white, about 255, and
        // (450,650) the dark grey background, about 64; the tolerance of 8 allows for JPEG.
        assertEquals(600, saved.getWidth());
        assertEquals(800, saved.getHeight());
        assertEquals(255, grey(saved, 200, 200), 8);
        assertEquals(64, grey(saved, 450, 650), 8);
    }

    // 自动扫描：没有 16:9 大图尺寸的相机也能扫描；纸太小提示靠近；大小合适时提示“请保持不动”，2 秒后（其间关掉扫描也）自动拍下并带上纸的四角；之后手动拍的不带角点；剪裁页的框就是这四角
    @Test
    public void autoScanShootsTheDocumentWithItsCorners() throws Exception {
        // This frame is 1080 by 1920 and the sheet about 500 by 910, which the scanner reports as
        // too far.
        see(scene("hd", 1080, 1920, 290, 503, 790, 1413));
        Bundle bill = billExtras("s");
        NewCameraActivity camera = camera(bill).get();
        TextView hint0 = camera.findViewById(R.id.capture_hint_text);
        tap(camera, camera.findViewById(R.id.ac_take_scan));
        waitFor(() -> hint0.getText().length() > 0);
        assertEquals(app.getString(R.string.move_closer), hint0.getText().toString());

        // In the larger frame a 700 by 1280 sheet is still too small, while the next scene's 1010
        // by 1610 sheet is accepted.
        see(scene("small", 1512, 2688, 406, 704, 1106, 1984));
        camera = camera(bill).get();
        TextView hint = camera.findViewById(R.id.capture_hint_text);
        tap(camera, camera.findViewById(R.id.ac_take_scan));
        waitFor(() -> hint.getText().length() > 0);
        assertEquals(app.getString(R.string.move_closer), hint.getText().toString());

        see(scene("doc", 1512, 2688, 250, 540, 1260, 2150));
        ActivityController<NewCameraActivity> cc = camera(bill);
        camera = cc.get();
        TextView hint2 = camera.findViewById(R.id.capture_hint_text);
        tap(camera, camera.findViewById(R.id.ac_take_scan));
        waitFor(() -> hint2.getText().length() > 0);
        assertEquals(app.getString(R.string.hold_still), hint2.getText().toString());
        // The second tap turns scanning off, yet the capture already under way must still happen.
        tap(camera, camera.findViewById(R.id.ac_take_scan));
        // BaseActivity's private lastClick is set back to 0 by reflection, and then the looper is
        // advanced 2.1 seconds, past the two-second wait, before the shot counter is expected to
        // reach 1.
        setField(com.nornenix.photograph.gxyxy.base.BaseActivity.class, camera, "lastClick", 0L);//关扫描 2 秒后才自动按快门
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        TextView num = camera.findViewById(R.id.ac_tv_picnum);
        waitFor(() -> "1".equals(num.getText().toString()));
        see(scene("manual", 1512, 2688, 300, 600, 1200, 2000));
        cc.pause().resume();
        shoot(camera, 2);
        tap(camera, camera.findViewById(R.id.ac_ib_close));
        Intent toClip = waitStarted(camera);
        String[] corners = batch(toClip).get(0).getPoint().split(",");
        // The corner string holds x,y pairs in picture pixels in the order top-left, top-right,
        // bottom-left, bottom-right, matching the paper from 250,540 to 1260,2150 within 4 pixels.
        int[] expected = {250, 540, 1260, 540, 250, 2150, 1260, 2150};
        for (int i = 0; i < 8; i++) {
            assertEquals(expected[i], Integer.parseInt(corners[i]), 4);
        }
        // A manual shot after the automatic one carries an empty point string.
        assertEquals("", batch(toClip).get(1).getPoint());

        ClipActivity clip = Robolectric.buildActivity(ClipActivity.class, toClip).setup().get();
        loaded();
        CropImageView crop = clip.findViewById(R.id.clipedit_image);
        // k converts picture pixels to the bitmap the crop view holds, which may be smaller.
        // Unlike the corner string, the crop points put bottom-right at index 2.
        float k = crop.getBitmap().getWidth() / 1512f;
        android.graphics.Point[] p = crop.getCropPoints();
        assertEquals(250 * k, p[0].x, 2);
        assertEquals(540 * k, p[0].y, 2);
        assertEquals(1260 * k, p[2].x, 2);
        assertEquals(2150 * k, p[2].y, 2);
        tap(clip, clip.headTvRight);
        TextView index = clip.findViewById(R.id.clipedit_tv_index);
        waitFor(() -> "2/2".equals(index.getText().toString()));
        // After the first image is saved, its row keeps the same corner string.
        assertEquals(batch(toClip).get(0).getPoint(), rows(bill.getLong("id")).get(0).getPoint());
    }

    // 从相册导入两张进单据；再导入同一张被拒（影像重复）；返回键回到单据
    @Test
    public void galleryImportGoesIntoTheBillAndRefusesARepeat() throws Exception {
        // The pictures go into the public Pictures directory so the image picker lists them.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        File g = new File(pictures, "g.jpg"), h = new File(pictures, "h.jpg");
        Files.copy(scene("g", 600, 800, 100, 100, 500, 700).toPath(), g.toPath());
        // The two sheets differ, so the files hash differently and both count as new images.
        Files.copy(scene("h", 600, 800, 50, 100, 500, 600).toPath(), h.toPath());
        Bundle extras = billExtras("i");
        NewCameraActivity camera = camera(extras).get();
        Intent back = importFrom(camera, g, h);
        assertEquals(PhotoSelectorActivity.class.getName(), back.getComponent().getClassName());
        List<UpLoadFileBean> rows = rows(extras.getLong("id"));
        assertEquals(2, rows.size());
        for (UpLoadFileBean row : rows) {
            assertEquals("0", row.getImgtype());
            // The md5 field is the bill name followed by the MD5 string of the stored file, and
            // each file sits under the bill's folder.
            assertEquals("i" + RxEncryptTool.encryptMD5File2String(row.getPath()), row.getMd5());
            assertTrue(row.getPath().startsWith(extras.getString("path")));
        }

        camera = camera(extras).get();
        // Importing g again is refused because its content is already in the bill, and the row
        // count stays at two.
        importFrom(camera, g);
        assertEquals(app.getString(R.string.str_imgrepeat), toastText());
        assertEquals(2, rows(extras.getLong("id")).size());

        camera = camera(extras).get();
        // Back from the camera returns to the bill's image page.
        camera.onBackPressed();
        assertEquals(PhotoSelectorActivity.class.getName(), waitStarted(camera).getComponent().getClassName());
    }

    /** 点“相册”，在选图页选中这些图并确定，等导入结束打开的页面 */
    static Intent importFrom(NewCameraActivity camera, File... files) throws Exception {
        // The album button starts the picker, which is then built separately from the intent the
        // camera sent.
        tap(camera, camera.findViewById(R.id.siit_ac_btn_xc));
        Intent toPicker = waitStarted(camera);
        ActivityController<ISListActivity> pc = Robolectric.buildActivity(ISListActivity.class, toPicker).setup();
        ViewGroup root = (ViewGroup) ((ViewGroup) pc.get().findViewById(android.R.id.content)).getChildAt(0);
        // The picker's root holds a title bar at child 0, whose third child is the confirm button,
        // and the grid at child 1; these positions follow ISListActivity's layout.
        GridView grid = (GridView) root.getChildAt(1);
        for (File file : files) {
            for (int i = 0; i < grid.getCount(); i++) {
                // Grid items are file paths, so each requested file is clicked wherever its path
                // appears.
                if (file.getPath().equals(grid.getItemAtPosition(i))) {
                    grid.performItemClick(null, i, i);
                }
            }
        }
        ((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
        // The picker was built on its own, so its result code and intent are handed back to the
        // camera by hand, paired with the request intent.
        shadowOf(camera).receiveResult(toPicker, shadowOf(pc.get()).getResultCode(), shadowOf(pc.get()).getResultIntent());
        return waitStarted(camera);
    }
}
