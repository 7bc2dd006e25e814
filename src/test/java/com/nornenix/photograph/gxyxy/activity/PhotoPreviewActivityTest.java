/*
 * Opens the full-screen preview from an image grid and pages through four rows: an invoice, a PDF,
 * an image with smart-recognition info, and a plain image. The header state after each page shows
 * which buttons appear for each type, and which screen the OCR and edit buttons start. Deleting
 * through the confirm dialog shrinks the pager until the preview closes and the grid is empty.
 */
package com.nornenix.photograph.gxyxy.activity;

import static com.nornenix.photograph.gxyxy.activity.PhotoSelectorActivityTest.item;
import static com.nornenix.photograph.gxyxy.activity.PhotoSelectorActivityTest.pdf;
import static com.nornenix.photograph.gxyxy.activity.PhotoSelectorActivityTest.selector;
import static com.nornenix.photograph.gxyxy.activity.PhotoSelectorActivityTest.tips;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.barteksc.pdfviewer.PDFView;
import com.nornenix.photograph.JobTestBase;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.ToolsConf;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;

public class PhotoPreviewActivityTest extends JobTestBase {

    private static String state(PhotoPreviewActivity p) {
        // Returns the title plus " OCR" when the OCR button is visible and " 编辑" when the edit
        // button is visible, e.g. "1/4 OCR 编辑" for the invoice page.
        return p.headTitle.getText() + (p.headBtnRight.getVisibility() == View.VISIBLE ? " OCR" : "")
                + (p.headTvRight.getVisibility() == View.VISIBLE ? " 编辑" : "");
    }

    private static void delete(PhotoPreviewActivity p) throws Exception {
        // Deleting asks first; the confirm dialog is found by its tag, and its confirm button is
        // tapped.
        tap(p, p.findViewById(R.id.photopreview_ib_del));
        DialogFragment ask = tips(p, ToolsConf.imgvpDelTag);
        tap(ask, ask.getView().findViewById(R.id.dialog_confirm_btn));
    }

    // 影像页点开预览：翻看图片和 PDF，按类型进识别页，图片进编辑，删除到最后一张时回到影像页
    @Test
    public void pagingOcrEditAndDelete() throws Exception {
        BillBean bill = bill("口袋4", "");
        // Type "1" with invoice info opens the invoice recognition screen from the OCR button.
        image(bill, "img0", "1", invoiceInfo("3100231130", "00381234", "1130.00", "130.00", "1"));
        // No type and no info, with a PDF body, so the page shows the PDF viewer and neither
        // button.
        image(bill, "img1pdf", null, null, pdf(download("fp310023113000381234")));
        // Type "999" with a typename list is sent to AiOcrActivity instead of OcrActivity.
        image(bill, "img2", "999", "[{\"typename\":\"火车票\"}]");
        // Type "0" has no OCR button, only edit.
        image(bill, "img3", "0", null);
        PhotoSelectorActivity a = open(PhotoSelectorActivity.class, selector(bill).getExtras());
        RecyclerView grid = a.findViewById(R.id.images_recyclerview);
        tap(a, item(grid, 0, R.id.item_image_iv));
        // The preview is built from the intent started by tapping the first thumbnail, so it opens
        // on page 1 of 4.
        PhotoPreviewActivity p = Robolectric.buildActivity(PhotoPreviewActivity.class, nextStarted(a)).setup().get();
        ViewPager pager = p.findViewById(R.id.photopreview_vp);
        assertEquals("1/4 OCR 编辑", state(p));
        tap(p, p.headBtnRight);
        Intent ocr = nextStarted(p);
        assertEquals(OcrActivity.class.getName(), ocr.getComponent().getClassName());
        // Optype "0" is the value the preview uses when opening an existing invoice.
        assertEquals("0", ocr.getStringExtra("optype"));
        assertEquals(rows(bill.getId()).get(0).getPath(), ocr.getStringExtra("imgpath"));

        pager.setCurrentItem(1);
        idle();
        assertEquals("2/4", state(p));
        PDFView page = null;
        // The pager keeps neighbouring pages as children, so the PDF viewer is picked out by type
        // rather than by index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof PDFView) {
                page = (PDFView) pager.getChildAt(i);
            }
        }
        // The viewer's caption gives the file name and the page count of the one-page PDF.
        assertEquals("img1pdf.pdf\n共 1 页", page.getText().toString());

        pager.setCurrentItem(2);
        idle();
        assertEquals("3/4 OCR 编辑", state(p));
        tap(p, p.headBtnRight);
        assertEquals(AiOcrActivity.class.getName(), nextStarted(p).getComponent().getClassName());

        pager.setCurrentItem(3);
        idle();
        assertEquals("4/4 编辑", state(p));
        tap(p, p.headTvRight);
        Intent clip = nextStarted(p);
        assertEquals(ClipActivity.class.getName(), clip.getComponent().getClassName());
        // isEdit marks the clip screen as editing an existing image, not a new capture.
        assertTrue(clip.getBooleanExtra("isEdit", false));
        UpLoadFileBean last = rows(bill.getId()).get(3);
        assertEquals(last.getPath(), clip.getStringExtra("imgpath"));
        assertEquals(new File(last.getPath()).getName(), clip.getStringExtra("imgname"));
        // The list passed to the clip screen carries the row being edited, matched here by its
        // md5.
        assertEquals(last.getMd5(), ((ArrayList<UpLoadFileBean>) clip.getSerializableExtra("listUfbean")).get(0).getMd5());

        delete(p);
        // Deleting the fourth page leaves three rows, and the pager shows the new last page.
        assertEquals("3/3 OCR 编辑", state(p));
        assertEquals(3, rows(bill.getId()).size());
        delete(p);
        delete(p);
        assertEquals("1/1 OCR 编辑", state(p));
        delete(p);
        // Deleting the only remaining image closes the preview, and the grid it came from is
        // emptied too.
        assertTrue(p.isFinishing());
        assertEquals(0, rows(bill.getId()).size());
        assertEquals(0, grid.getAdapter().getItemCount());
    }
}
