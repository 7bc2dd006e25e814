/*
 * Holds one bill record as eleven String fields, each read and written only through a plain getter
 * and setter pair that adds no checks or conversion, so any field stays null until it is set.
 * Because the class implements Serializable, an instance and all its fields can be written out and
 * restored through Java object serialization.
 */
package com.nornenix.photograph.gxyxy.module;

import java.io.Serializable;

public class BillNum implements Serializable {
    private String typename;
    private String typeflag;
    /**
     * Unlike the other fields this one starts with a capital letter; its accessors are getPartyB
     * and setPartyB, and the setter's parameter partyB differs only in case, so the assignment
     * needs no this prefix.
     */
    private String PartyB;
    private String bindname;
    private String status;
    private String flowtype;
    private String flowname;
    private String barcode;
    private String useraccount;
    /**
     * The amount is kept as a String, so no number format or range is enforced here.
     */
    private String amount;
    private String flowid;

    public String getTypename() {
        return typename;
    }

    public void setTypename(String typename) {
        this.typename = typename;
    }

    public String getTypeflag() {
        return typeflag;
    }

    public void setTypeflag(String typeflag) {
        this.typeflag = typeflag;
    }

    public String getPartyB() {
        return PartyB;
    }

    public void setPartyB(String partyB) {
        PartyB = partyB;
    }

    public String getBindname() {
        return bindname;
    }

    public void setBindname(String bindname) {
        this.bindname = bindname;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFlowtype() {
        return flowtype;
    }

    public void setFlowtype(String flowtype) {
        this.flowtype = flowtype;
    }

    public String getFlowname() {
        return flowname;
    }

    public void setFlowname(String flowname) {
        this.flowname = flowname;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getUseraccount() {
        return useraccount;
    }

    public void setUseraccount(String useraccount) {
        this.useraccount = useraccount;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getFlowid() {
        return flowid;
    }

    public void setFlowid(String flowid) {
        this.flowid = flowid;
    }
}
