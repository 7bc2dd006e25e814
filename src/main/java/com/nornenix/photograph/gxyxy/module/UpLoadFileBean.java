/*
 * Represents one stored image row. It holds the owning folder's id in customerId, plus the name,
 * file path, a unique md5 value, recognised ticket data, a sort index, type codes and crop
 * corners. The DAO fills it through the all-field constructor or the setters and reads it back
 * through the getters. The checked flag is not a column and only tracks list selection in memory.
 */
package com.nornenix.photograph.gxyxy.module;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Transient;
import org.greenrobot.greendao.annotation.Unique;

import java.io.Serializable;

/**
 * 影像（口袋中的一张图片）；customerId 为所属口袋 BillBean 的 id
 */
@Entity
public class UpLoadFileBean implements Serializable {
    /**
     * Null for a new image until insert. The DAO then writes the row id into it.
     */
    @Id(autoincrement = true)
    private Long id;
    /**
     * Refers to BillBean.id. The DAO's files query selects images by this value.
     */
    private Long customerId;
    //口袋名称
    private String name;
    //图片路径
    private String path;
    //口袋名称 + 图片文件MD5，重复保存时抛出 SQLiteConstraintException
    @Unique
    private String md5;
    //票据信息（JSON）
    private String imageInfo;
    private String remark;
    //排序
    private int index;
    //-1 待识别，0 普通图片，1 发票，2 火车票，999 下载的
    private String imgtype;
    //"0" 不可编辑
    private String tasktype;
    //裁剪的四个角 "x,y,..."
    private String point = "";//没有角点时为空
    //列表中是否选中
    @Transient
    private boolean checked;

    /**
     * Used by the DAO when reading rows. Any column that is SQL NULL arrives as null, so point can
     * be null here even though the field starts as an empty string.
     */
    public UpLoadFileBean(Long id, Long customerId, String name, String path, String md5, String imageInfo,
            String remark, int index, String imgtype, String tasktype, String point) {
        this.id = id;
        this.customerId = customerId;
        this.name = name;
        this.path = path;
        this.md5 = md5;
        this.imageInfo = imageInfo;
        this.remark = remark;
        this.index = index;
        this.imgtype = imgtype;
        this.tasktype = tasktype;
        this.point = point;
    }

    /**
     * Objects made with this constructor keep point as an empty string and index as 0 until set.
     */
    public UpLoadFileBean() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCustomerId() {
        return this.customerId;
    }

    public void setCustomerId(Long customerId) {
        this.customerId = customerId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMd5() {
        return this.md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getImageInfo() {
        return this.imageInfo;
    }

    public void setImageInfo(String imageInfo) {
        this.imageInfo = imageInfo;
    }

    public String getRemark() {
        return this.remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getIndex() {
        return this.index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getImgtype() {
        return this.imgtype;
    }

    public void setImgtype(String imgtype) {
        this.imgtype = imgtype;
    }

    public String getTasktype() {
        return this.tasktype;
    }

    public void setTasktype(String tasktype) {
        this.tasktype = tasktype;
    }

    public String getPoint() {
        return this.point;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
