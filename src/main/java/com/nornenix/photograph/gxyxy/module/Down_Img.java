/*
 * Carries six String values about an image record: address, type, key, file name, total amount and
 * invoice info. The fields are public, so callers can read and write them directly as well as
 * through the getters and setters, which add no checks.
 */
package com.nornenix.photograph.gxyxy.module;

public class Down_Img {
    /**
     * Public like the other five fields, so a direct write skips the setter, but both routes reach
     * the same storage.
     */
    public String address;
    public String imgType;
    public String imgkey;
    public String filename;
    public String totalamount;
    public String invoiceinfo;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getTotalamount() {
        return totalamount;
    }

    public void setTotalamount(String totalamount) {
        this.totalamount = totalamount;
    }

    public String getImgType() {
        return imgType;
    }

    public void setImgType(String imgType) {
        this.imgType = imgType;
    }

    public String getInvoiceinfo() {
        return invoiceinfo;
    }

    public void setInvoiceinfo(String invoiceinfo) {
        this.invoiceinfo = invoiceinfo;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }


    public String getImgkey() {
        return imgkey;
    }

    public void setImgkey(String imgkey) {
        this.imgkey = imgkey;
    }
}
