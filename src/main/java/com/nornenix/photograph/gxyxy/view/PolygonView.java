/*
 * Draws four draggable corner handles joined into a quadrilateral and lets the user move them by
 * touch. Corners live in a map keyed 0 to 3; setPoints copies them in and getPoints copies them
 * out, so callers never hold the live PointF objects. getOrderedPoints turns a loose list of four
 * points into that key layout, and isValidShape tells whether a keyed map forms a proper convex
 * quadrilateral.
 */
package com.nornenix.photograph.gxyxy.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 可拖动四个角的剪裁框
 * 角点编号：0 左上，1 右上，2 左下，3 右下；坐标为所盖图片的像素坐标，控件四周比图片各多出 10dp 给角点留位置
 */
public class PolygonView extends View {
    /**
     * Ten dp in pixels, used as the handle radius, as the margin that shifts drawing and touch,
     * and as a third of the grab distance.
     */
    private final float offset;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Map<Integer, PointF> points = new HashMap<>();
    //正在拖动的角点，-1 为没有
    private int dragging = -1;

    public PolygonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        linePaint.setColor(Color.parseColor("#3498db"));
        linePaint.setStrokeWidth(3);
        pointPaint.setColor(Color.parseColor("#3498db"));
    }

    public void setPoints(Map<Integer, PointF> pointFMap) {
        // A map without exactly four entries is ignored, and the old corners stay.
        if (pointFMap != null && pointFMap.size() == 4) {
            points = new HashMap<>();
            for (int i = 0; i < 4; i++) {
                points.put(i, new PointF(pointFMap.get(i).x, pointFMap.get(i).y));
            }
            invalidate();
        }
    }

    public Map<Integer, PointF> getPoints() {
        Map<Integer, PointF> map = new HashMap<>();
        for (Map.Entry<Integer, PointF> entry : points.entrySet()) {
            map.put(entry.getKey(), new PointF(entry.getValue().x, entry.getValue().y));
        }
        return map;
    }

    /**
     * 绕中心按角度给四个点编号（斜放时两个角可在中心的同一侧），空列表得到空表
     */
    public Map<Integer, PointF> getOrderedPoints(List<PointF> pointFList) {
        PointF center = new PointF();
        for (PointF p : pointFList) {
            center.x += p.x / pointFList.size();
            center.y += p.y / pointFList.size();
        }
        //按角度排成一圈（y 向下，即顺时针），从 x+y 最小的一点起依次为 左上、右上、右下、左下
        List<PointF> ring = new ArrayList<>(pointFList);
        // With y growing downward, ascending atan2 runs clockwise on screen. For the square (0,0),
        // (10,0), (10,10), (0,10), the center is (5,5), and the angles of -135, -45, 45 and 135
        // degrees keep that order.
        ring.sort((a, b) -> Double.compare(Math.atan2(a.y - center.y, a.x - center.x), Math.atan2(b.y - center.y, b.x - center.x)));
        int first = 0;
        for (int i = 0; i < ring.size(); i++) {
            if (ring.get(i).x + ring.get(i).y < ring.get(first).x + ring.get(first).y) {
                first = i;
            }
        }
        Map<Integer, PointF> ordered = new HashMap<>();
        // Ring positions 0 to 3 become keys 0, 1, 3 and 2, so the square above maps 0 to (0,0), 1
        // to (10,0), 3 to (10,10) and 2 to (0,10).
        int[] order = {0, 1, 3, 2};
        for (int i = 0; i < ring.size(); i++) {
            ordered.put(order[i], ring.get((first + i) % ring.size()));
        }
        return ordered;
    }

    /**
     * 四个点齐全且围成面积不为零的凸四边形
     */
    public boolean isValidShape(Map<Integer, PointF> pointFMap) {
        if (pointFMap == null || pointFMap.size() != 4) {
            return false;
        }
        //按 左上 → 右上 → 右下 → 左下 的顺序检查每个拐角的转向
        PointF[] ring = {pointFMap.get(0), pointFMap.get(1), pointFMap.get(3), pointFMap.get(2)};
        for (PointF p : ring) {
            if (p == null) {
                return false;
            }
        }
        for (int i = 0; i < 4; i++) {
            PointF a = ring[i], b = ring[(i + 1) % 4], c = ring[(i + 2) % 4];
            // This is the cross product of the two edges meeting at b; in the square, a=(0,0),
            // b=(10,0), c=(10,10) gives 100. All four corners must be positive, so collinear
            // corners, a crossed bow-tie or a ring running the other way fail.
            float cross = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x);
            if (cross <= 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (points.size() != 4) {
            return;
        }
        canvas.save();
        // Stored points exclude the margin; shifting here keeps handles of radius offset inside
        // the view.
        canvas.translate(offset, offset);
        PointF[] ring = {points.get(0), points.get(1), points.get(3), points.get(2)};
        for (int i = 0; i < 4; i++) {
            PointF a = ring[i], b = ring[(i + 1) % 4];
            canvas.drawLine(a.x, a.y, b.x, b.y, linePaint);
        }
        for (PointF p : ring) {
            canvas.drawCircle(p.x, p.y, offset, pointPaint);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (points.size() != 4) {
            return false;
        }
        float x = event.getX() - offset;
        float y = event.getY() - offset;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //按下位置 3 倍角点半径内最近的角点
                dragging = -1;
                // Only a corner within three handle radii can be grabbed; returning false
                // otherwise leaves the gesture to other views, so no MOVE events arrive here.
                float nearest = offset * 3;
                for (int i = 0; i < 4; i++) {
                    float d = (float) Math.hypot(points.get(i).x - x, points.get(i).y - y);
                    if (d < nearest) {
                        nearest = d;
                        dragging = i;
                    }
                }
                return dragging != -1;
            case MotionEvent.ACTION_MOVE:
                if (dragging != -1) {
                    // Clamped from 0 up to the view size minus both margins, so a corner cannot be
                    // dragged outside the inset area.
                    points.get(dragging).set(Math.max(0, Math.min(getWidth() - 2 * offset, x)),
                            Math.max(0, Math.min(getHeight() - 2 * offset, y)));
                    invalidate();
                }
                return true;
            default:
                dragging = -1;
                return true;
        }
    }
}
