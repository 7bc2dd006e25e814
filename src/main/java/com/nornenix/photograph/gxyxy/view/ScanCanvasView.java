/*
 * Overlay view that keeps shapes, each with its own fill paint and border paint, and paints all of
 * them on every draw pass. Each shape is first resized to the view's current size, then filled,
 * then outlined.
 */
package com.nornenix.photograph.gxyxy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.shapes.Shape;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 盖在相机预览上的画布，画出自动扫描检测到的边框
 */
public class ScanCanvasView extends View {
    /**
     * The three lists run in parallel: index i in each belongs to the same shape. addShape appends
     * to all three and clear empties all three, which keeps them the same length for onDraw.
     */
    private final List<Shape> shapes = new ArrayList<>();
    private final List<Paint> fills = new ArrayList<>();
    private final List<Paint> borders = new ArrayList<>();

    public ScanCanvasView(Context context) {
        super(context);
    }

    public void addShape(Shape shape, Paint fill, Paint border) {
        // This changes the caller's Paint object, so a paint passed as a border is left in STROKE
        // style. Because of this, the second draw of each shape only traces its outline.
        border.setStyle(Paint.Style.STROKE);
        shapes.add(shape);
        fills.add(fill);
        borders.add(border);
    }

    /**
     * Neither clear nor addShape calls invalidate, so the overlay on screen changes only at the
     * next draw pass.
     */
    public void clear() {
        shapes.clear();
        fills.clear();
        borders.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < shapes.size(); i++) {
            //形状按预览尺寸给出，缩放到本控件大小
            shapes.get(i).resize(getWidth(), getHeight());
            shapes.get(i).draw(canvas, fills.get(i));
            // The border is drawn after the fill so the outline stays on top of it.
            shapes.get(i).draw(canvas, borders.get(i));
        }
    }
}
