/*
 * Holds one detected border: its area and its eight corner coordinates.
 */
package com.nornenix.photograph.gxyxy.demo;

/**
 * 自动扫描时检测到的一个边框：面积和四个角点（左上、右上、左下、右下的 x,y）
 */
public class PiontBean {
    private float area;
    private int[] point;

    public float getArea() {
        return area;
    }

    public void setArea(float area) {
        this.area = area;
    }

    public int[] getPoint() {
        return point;
    }

    /**
     * Keeps the caller's array by reference rather than copying it.
     */
    public void setPoint(int[] point) {
        this.point = point;
    }
}
