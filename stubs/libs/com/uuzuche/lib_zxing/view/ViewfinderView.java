// Stand-in for lib_zxing's ViewfinderView: shows the frame the scanner last read, scaled to fit
package com.uuzuche.lib_zxing.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ViewfinderView extends View {
    private Bitmap resultBitmap;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void drawResultBitmap(Bitmap bitmap) {
        resultBitmap = bitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (resultBitmap != null) {
            Matrix matrix = new Matrix();
            matrix.setRectToRect(new RectF(0, 0, resultBitmap.getWidth(), resultBitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            canvas.drawBitmap(resultBitmap, matrix, null);
        }
    }
}
