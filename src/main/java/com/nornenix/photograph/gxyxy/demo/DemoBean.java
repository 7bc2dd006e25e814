/*
 * Serializable holder for one recognized region: its type, name, title and source path, its
 * position as a coordinate string and as an eight-value array, and the fields read from it. Being
 * Serializable, it can travel in an intent or a Bundle. The class has setters for imagetype, title
 * and path but no getters for them.
 */
package com.nornenix.photograph.gxyxy.demo;

import java.io.Serializable;
import java.util.List;

/**
 * 服务端识别出的一个区域
 */
public class DemoBean implements Serializable {
    private String imagetype;
    private String name;
    private String title;
    private String path;
    //区域坐标 "x1,y1,x2,y2"
    private String areapoint;
    /**
     * One Infobean for each field recognized inside this region.
     */
    private List<Infobean> infobeans;
    //区域四个角点：左上、右上、左下、右下的 x,y
    private int[] point;

    public void setImagetype(String imagetype) {
        this.imagetype = imagetype;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAreapoint() {
        return areapoint;
    }

    public void setAreapoint(String areapoint) {
        this.areapoint = areapoint;
    }

    public List<Infobean> getInfobeans() {
        return infobeans;
    }

    public void setInfobeans(List<Infobean> infobeans) {
        this.infobeans = infobeans;
    }

    /**
     * Returns the stored array itself, so changes made by the caller also change this bean.
     */
    public int[] getPoint() {
        return point;
    }

    public void setPoint(int[] point) {
        this.point = point;
    }
}
