/*
 * Shows a PDF, or an image with a red four-sided outline drawn from corner points passed in the
 * intent. For a non-PDF file, the work waits for the image view's layout to get its size. A
 * background Task then decodes the file, fits it to that size, maps the points by the scale ratio,
 * draws the outline and rotates the result by the angle read by RxImageTool.readPictureDegree.
 * onSuccess hands the finished bitmap to Glide.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.bumptech.glide.Glide;
import com.github.barteksc.pdfviewer.PDFView;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.util.RxImageTool;
import com.nornenix.photograph.gxyxy.view.PinchImageView;
import com.silencedut.taskscheduler.Task;
import com.silencedut.taskscheduler.TaskScheduler;

import java.io.File;

public class ImgActivity extends BaseActivity {
    private PinchImageView imageView;
    private PDFView pdfView;
    private String strPath = "";
    private String imgtype = "";
    private Bitmap bitmap, cbitmap;
    /**
     * Eight ints hold four x,y corner pairs in the decoded file's pixel coordinates, before any
     * rotation; initView replaces this array with the intent's.
     */
    private int[] points = new int[8];
    int viewWidth, viewHeight;
    /**
     * The original size divided by the fitted size, for each axis; dividing a file coordinate by
     * it gives the coordinate on the fitted bitmap.
     */
    float w_ratio = 1.0f, h_ratio = 1.0f;

    @Override
    public void bindLayout() {
        setContentView(R.layout.demo_img);
    }

    @Override
    public void initView() {
        imageView = (PinchImageView) findById(R.id.demo_img_iv);
        pdfView = (PDFView) findById(R.id.pdfview);
        strPath = getIntent().getStringExtra("imgpath");
        points = getIntent().getIntArrayExtra("point");
        imgtype = getIntent().getStringExtra("imgtype");
        // Both sides are upper-cased, so the extension check ignores case: ".PDF" and ".pdf" both
        // match.
        if (strPath.toUpperCase().endsWith(".pdf".toUpperCase())) {
            pdfView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            pdfView.fromFile(new File(strPath))
                    .load();
        } else {
            pdfView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            imageView.setMaxScale(2.0f);
            Task task = new Task<Object>() {
                @Override
                public Object doInBackground() throws InterruptedException {
                    bitmap = BitmapFactory.decodeFile(strPath);
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    // The bitmap is fitted with degree 0, so the unrotated points still line up;
                    // rotation happens only after drawing. Example: a 4000x3000 file in a
                    // 1000x1500 view scales by min(0.25, 0.5) to 1000x750, so both ratios are 4
                    // and (2000,1200) maps to (500,300).
                    bitmap = scaledBitmap(bitmap, viewWidth, viewHeight, 0);//四角是文件里未转的坐标：先描边再转
                    w_ratio = w * 1.0f / bitmap.getWidth();
                    h_ratio = h * 1.0f / bitmap.getHeight();
                    // Canvas needs a mutable bitmap, so the drawing goes onto a mutable ARGB_8888
                    // copy.
                    cbitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(cbitmap);
                    Paint paint = new Paint();
                    paint.setColor(Color.RED);
                    paint.setStyle(Paint.Style.STROKE);//空心描边
                    //宽度
                    paint.setStrokeWidth(5);
                    //抗锯齿
                    paint.setAntiAlias(true);
                    Path path = new Path();
                    // The outline goes through the pairs in the order 0, 1, 3, 2 and then returns
                    // to pair 0 to close the shape.
                    path.moveTo((int) (points[0] / w_ratio), (int) (points[1] / h_ratio));
                    path.lineTo((int) (points[2] / w_ratio), (int) (points[3] / h_ratio));
                    path.lineTo((int) (points[6] / w_ratio), (int) (points[7] / h_ratio));
                    path.lineTo((int) (points[4] / w_ratio), (int) (points[5] / h_ratio));
                    path.lineTo((int) (points[0] / w_ratio), (int) (points[1] / h_ratio));
                    canvas.drawPath(path, paint);
                    // Passing the bitmap's own size keeps the scale at 1, so only the rotation
                    // from the file's orientation data is applied.
                    cbitmap = scaledBitmap(cbitmap, cbitmap.getWidth(), cbitmap.getHeight(), RxImageTool.readPictureDegree(strPath));
                    return null;
                }

                @Override
                public void onSuccess(Object result) {
                    // Only cbitmap is displayed, so the intermediate bitmap reference is dropped.
                    bitmap = null;
                    Glide.with(ImgActivity.this)
                            .load(cbitmap)
                            .into(imageView);
                }
            };
            // post runs after layout, so getWidth and getHeight return the real view size that the
            // task uses to fit the bitmap.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    viewWidth = imageView.getWidth();
                    viewHeight = imageView.getHeight();
                    TaskScheduler.execute(task);
                }
            });
        }
    }

    @Override
    public void doBusiness(Context mContext) {

    }

    /**
     * ScaleToFit.CENTER fits the source inside the box with its aspect ratio kept, and then the
     * rotation is added. createBitmap sizes its output to the bounds of the transformed image, so
     * rotating does not crop it.
     */
    private Bitmap scaledBitmap(Bitmap srcBitmap, int viewWidth, int viewHeight, int degree) {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight()),
                new RectF(0, 0, viewWidth, viewHeight),
                Matrix.ScaleToFit.CENTER);
        matrix.postRotate(degree);
        srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0,
                srcBitmap.getWidth(), srcBitmap.getHeight(),
                matrix, true);
        return srcBitmap;
    }

    @Override
    public void widgetClick(View v) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bitmap = null;
        cbitmap = null;
    }
}
