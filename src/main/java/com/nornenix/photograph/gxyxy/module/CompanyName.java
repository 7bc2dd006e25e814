/*
 * Holds one customer entry, namely its display name, server address and customer code, each set
 * through a setter; only the name and the server address have getters.
 */
package com.nornenix.photograph.gxyxy.module;

/**
 * 公司（客户）及其服务器地址
 */
public class CompanyName {
    private String customername;
    private String serverurl;
    private String customercode;

    public String getCustomername() {
        return customername;
    }

    public void setCustomername(String customername) {
        this.customername = customername;
    }

    public String getServerurl() {
        return serverurl;
    }

    public void setServerurl(String serverurl) {
        this.serverurl = serverurl;
    }

    public void setCustomercode(String customercode) {
        this.customercode = customercode;
    }
}
