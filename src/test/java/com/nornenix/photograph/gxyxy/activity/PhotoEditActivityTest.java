/*
 * Drives the image-edit screen: quarter turns via the tab buttons, a crop made on the crop screen
 * and passed back, and a save that writes the turned crop and renames the record. The photo comes
 * from storedPhoto, and the pixel checks at the end read its white frame after the crop and turn.
 * A second test saves a photo whose file is empty.
 */
package com.nornenix.photograph.gxyxy.activity;

import static com.nornenix.photograph.gxyxy.activity.ClipActivityTest.drag;
import static com.nornenix.photograph.gxyxy.activity.NewCameraActivityTest.billExtras;
import static com.nornenix.photograph.gxyxy.activity.NewCameraActivityTest.storedPhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.view.CropImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

public class PhotoEditActivityTest extends JobTestBase {

    // 影像编辑：左转两次是 180 度，再右转一次是 270 度；剪裁页框出一块交回编辑页，保存后影像是转过的剪裁块，记录按新名字更新
    @Test
    public void rotationAndCropAreSaved() throws Exception {
        Bundle b = billExtras("pe");
        File photo = storedPhoto(b);
        // Position 0 selects the bill's first image row for editing.
        b.putInt("position", 0);
        PhotoEditActivity edit = open(PhotoEditActivity.class, b);
        android.widget.ImageView image = edit.findViewById(R.id.photo_edit_iv);
        // Decoding is asynchronous; the rotation taps only count once the picture is shown.
        waitFor(() -> image.getDrawable() != null);
        tap(edit, edit.findViewById(R.id.edit_tab_rb_3));
        tap(edit, edit.findViewById(R.id.edit_tab_rb_3));
        assertEquals(-180f, image.getRotation(), 0);
        tap(edit, edit.findViewById(R.id.edit_tab_rb_4));
        // A right turn after -180 is reported as 270, the positive angle for the same orientation
        // as -90.
        assertEquals(270f, image.getRotation(), 0);

        tap(edit, edit.findViewById(R.id.edit_tab_rb_2));
        Intent toCrop = waitStarted(edit);
        assertEquals(photo.getPath(), toCrop.getStringExtra("imgpath"));
        PhotoCropActivity cropPage = Robolectric.buildActivity(PhotoCropActivity.class, toCrop).setup().get();
        CropImageView crop = cropPage.findViewById(R.id.photocrop_iv);
        // From a point on the left edge (x = 0), dragging 60 px right moves the crop's left side.
        drag(crop, new Point(0, 400), 60, 0);//拖左边
        // Grabs the middle of the top edge, halfway between the current left side and x = 600, and
        // drags it 30 px down.
        drag(crop, new Point((crop.getCropPoints()[0].x + 600) / 2, 0), 0, 30);//拖上边
        Point lt = crop.getCropPoints()[0];
        assertTrue(lt.x > 0 && lt.y > 0);
        tap(cropPage, cropPage.headTvRight);
        assertTrue(cropPage.isFinishing());
        // The crop comes back as a bitmap of the photo's 600 px width minus the left inset; with
        // lt.x = 60 it would be 540 wide.
        assertEquals(600 - lt.x, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        tap(edit, edit.headTvRight);
        assertTrue(edit.isFinishing());
        UpLoadFileBean saved = rows(b.getLong("id")).get(0);
        assertNamedByItsMd5(b.getString("path"), "pe", saved);
        BufferedImage im = ImageIO.read(new File(saved.getPath()));
        // The crop is (600 - lt.x) × (800 - lt.y), and the quarter turn swaps the two, so width
        // comes from the height and height from the width.
        assertEquals(800 - lt.y, im.getWidth());
        assertEquals(600 - lt.x, im.getHeight());
        assertEquals(255, grey(im, 689 - lt.y, 110), 8);//白框（100..500, 100..700）的右下角左转后在 (699 - lt.y, 100)
        // Ten pixels past that corner on both axes is background grey (64 ± 8), so the frame edge
        // sits exactly where the turn puts it.
        assertEquals(64, grey(im, 709 - lt.y, 90), 8);
    }

    // 影像文件读不出图（空文件）：转一下再保存，页面关闭，影像不变
    @Test
    public void unreadableImageClosesOnSave() throws Exception {
        Bundle b = billExtras("pu");
        File photo = storedPhoto(b);
        // Truncates the photo to zero bytes so it cannot be decoded.
        new java.io.FileOutputStream(photo).close();
        b.putInt("position", 0);
        PhotoEditActivity edit = open(PhotoEditActivity.class, b);
        tap(edit, edit.findViewById(R.id.edit_tab_rb_4));
        tap(edit, edit.headTvRight);
        assertTrue(edit.isFinishing());
        // The row keeps the original path: saving an unreadable picture closes the screen without
        // writing or renaming.
        assertEquals(photo.getPath(), rows(b.getLong("id")).get(0).getPath());
    }
}
