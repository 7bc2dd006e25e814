/*
 * Displays a saved photo with a red outline drawn over it, in a zoomable image view capped at 2x.
 * The image path and a DemoBean holding eight point coordinates come from the intent. After the
 * view is laid out, a background task decodes the file, scales it to fit the view, maps the points
 * into the scaled image and strokes a closed four-corner path on a mutable copy, which Glide then
 * loads on the main thread.
 */
package com.nornenix.photograph.gxyxy.demo;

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
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.view.PinchImageView;
import com.silencedut.taskscheduler.Task;
import com.silencedut.taskscheduler.TaskScheduler;
import com.socks.library.KLog;

public class DemoImgActivity extends BaseActivity {
    private PinchImageView imageView;
    private String strPath = "";
    private Bitmap bitmap, cbitmap;
    /**
     * Four x,y pairs in original image pixels, at indices 0-1, 2-3, 4-5 and 6-7.
     */
    private int[] points = new int[8];

    private DemoBean demoBean;

    @Override
    public void bindLayout() {
        setContentView(R.layout.demo_img);
    }

    @Override
    public void initView() {
        imageView = (PinchImageView) findById(R.id.demo_img_iv);
        strPath = getIntent().getStringExtra("path");
        demoBean = (DemoBean) getIntent().getSerializableExtra("bean");
        points = demoBean.getPoint();

        KLog.i(points[0] + "-----" + points[1]);

        imageView.setMaxScale(2.0f);
        // Posting waits for layout, since imageView's width and height are 0 before it; the
        // decoding and drawing then run off the main thread.
        imageView.post(() -> TaskScheduler.execute(new Task() {//控件布局后才有宽高
            @Override
            public Object doInBackground() throws InterruptedException {
                bitmap = BitmapFactory.decodeFile(strPath);
                KLog.i(bitmap.getWidth() + " 原始宽高 " + bitmap.getHeight());
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();

                bitmap = scaledBitmap(bitmap, imageView.getWidth(), imageView.getHeight());
                KLog.i(bitmap.getWidth() + " 缩放后宽高 " + bitmap.getHeight());

                // ratio between original and scaled size, used to map the points
                float x = ((float) width) / ((float) bitmap.getWidth());
                // The scaling keeps the aspect ratio, so x and y differ only by rounding, e.g.
                // 4000 wide scaled to 1000 gives x = 4, and a point at x 2000 lands at 500.
                float y = ((float) height) / ((float) bitmap.getHeight());

                // The copy is mutable because a Canvas can only draw into a mutable bitmap.
                cbitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(cbitmap);
                Paint paint = new Paint();
                paint.setColor(Color.RED);
                paint.setStyle(Paint.Style.STROKE);//不填充
                paint.setStrokeWidth(5);  //线的宽度
                paint.setAntiAlias(true);

                Path path = new Path();
                // The corners are visited as pairs 0, 1, 3, 2, and the path closes back at pair 0.
                path.moveTo((int) (points[0] / x), (int) (points[1] / y));
                path.lineTo((int) (points[2] / x), (int) (points[3] / y));
                path.lineTo((int) (points[6] / x), (int) (points[7] / y));
                path.lineTo((int) (points[4] / x), (int) (points[5] / y));
                path.lineTo((int) (points[0] / x), (int) (points[1] / y));
                canvas.drawPath(path, paint);
                return null;
            }

            @Override
            public void onSuccess(Object result) {
                // Only cbitmap is displayed, so the scaled source is released once the outline is
                // drawn.
                bitmap = null;
                Glide.with(DemoImgActivity.this).load(cbitmap).into(imageView);
            }
        }));

    }

    @Override
    public void doBusiness(Context mContext) {

    }

    @Override
    public void widgetClick(View v) {

    }

    // scales the bitmap to fit within maxW x maxH, keeping its aspect ratio
    private Bitmap scaledBitmap(Bitmap bitmap, int maxW, int maxH) {
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, maxW, maxH),
                Matrix.ScaleToFit.CENTER);
        Bitmap resultBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return resultBitmap;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bitmap = null;
        cbitmap = null;
    }
}
