package com.nornenix.photograph.gxyxy.util.ocrutil;

import static org.junit.Assert.assertEquals;

import java.net.URLDecoder;

import org.json.JSONObject;
import org.junit.Test;

/**
 * 识别引擎的输出（【标签:值,X=,Y=,R=,B=】）到保存的 imageInfo
 */
public class ShowTxtTest {

    private static String seg(String label, String value) {
        return "【" + label + ":" + value + ",X=10,Y=20,R=300,B=60】";
    }

    private static JSONObject decode(String imageInfo) throws Exception {
        return new JSONObject(URLDecoder.decode(imageInfo, "utf-8"));
    }

    @Test
    public void invoiceFieldsAreReadAndCleaned() throws Exception {
        String engine = "【整体切图[增值税发票],X=0,Y=0,R=1000,B=600】"
                + seg("发票代码", "3100182130")
                + seg("发票号码", "12345678")
                + seg("开票日期", "2019年05月20日")
                + seg("校验码", "12345678901234567890")
                + seg("购货方纳税人识别号", "91310000MA1FL0XX1X")
                + seg("合计金额", "1O0.00")
                + seg("合计税额", "13.00")
                + seg("价税合计小写金额", "￥113.00")
                + seg("销货方纳税人识别号", "91310000123456789X")
                + "【结束识别】";
        JSONObject json = decode(ShowTxt.OcrInvoiceFilter(engine, ""));
        assertEquals("3100182130", json.getString("invoicecode"));
        assertEquals("12345678", json.getString("invoicenum"));
        assertEquals("2019年05月20日", json.getString("Invoicedate"));
        assertEquals("567890", json.getString("checkcode"));
        assertEquals("91310000MA1FL0XX1X", json.getString("buynsrsbh"));
        assertEquals("100.00", json.getString("amount"));
        assertEquals("13.00", json.getString("taxamount"));
        assertEquals("113.00", json.getString("totalamount"));
        assertEquals("91310000123456789X", json.getString("salesnsrsbh"));
        assertEquals("1", json.getString("mima1"));
    }

    @Test
    public void invoiceQrCodeOverridesMisreadFields() throws Exception {
        String engine = seg("发票代码", "3100182130")
                + seg("发票号码", "12345670")
                + seg("开票日期", "2019年05月20日")
                + seg("合计金额", "100.00")
                + "【QR码:01,04,3100182130,12345678,100.00,20190520,12345678901234567890,ABCD,X=1,Y=2,R=3,B=4】"
                + "【结束识别】";
        JSONObject json = decode(ShowTxt.OcrInvoiceFilter(engine, ""));
        assertEquals("12345678", json.getString("invoicenum"));
        assertEquals("567890", json.getString("checkcode"));
        assertEquals("1", json.getString("mima1"));
    }

    @Test
    public void trainTicketFieldsAreReadAndNormalised() throws Exception {
        String engine = seg("车次", "G1234")
                + seg("始发站", "北京南站")
                + seg("目的地", "上海虹桥站")
                + seg("日期", "2019年05月20日")
                + seg("车厢座位号", "05车12A号")
                + seg("金额", "553.5元")
                + seg("人名", "张三")
                + seg("车票级别", "锟等座")
                + "【结束识别】";
        JSONObject json = decode(ShowTxt.OcrTrainFilter(engine, ""));
        assertEquals("G1234", json.getString("cc"));
        assertEquals("北京南", json.getString("start"));
        assertEquals("上海虹桥", json.getString("end"));
        assertEquals("2019年05月20日", json.getString("date"));
        assertEquals("05车12A号", json.getString("zwnum"));
        assertEquals("553.5", json.getString("money"));
        assertEquals("张三", json.getString("name"));
        assertEquals("二等座", json.getString("xibie"));
    }
}
