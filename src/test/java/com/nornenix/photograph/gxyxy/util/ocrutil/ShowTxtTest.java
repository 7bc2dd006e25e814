/*
 * Builds recognition text by hand and checks how ShowTxt reads it back. Showtv fills fourteen
 * EditTexts, while OcrInvoiceFilter and OcrTrainFilter produce URL-encoded JSON, which each test
 * decodes as UTF-8 and opens with org.json. Every text ends with 【结束识别】.
 */
package com.nornenix.photograph.gxyxy.util.ocrutil;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.net.URLDecoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 识别结果文本（【项目:值,X=,Y=,R=,B=】）的解析：Showtv 回填发票表单，OcrInvoiceFilter / OcrTrainFilter 生成 imageInfo
 */
@RunWith(RobolectricTestRunner.class)
public class ShowTxtTest {

    /**
     * Every segment gets the same fixed coordinates, so segments differ only in label and value.
     */
    private static String seg(String label, String value) {
        return "【" + label + ":" + value + ",X=10,Y=20,R=300,B=60】";
    }

    // 购方、销方名称和货物名称里有逗号
    @Test
    public void namesWithCommasFillTheForm() throws Exception {
        EditText[] et = new EditText[14];
        for (int i = 0; i < et.length; i++) {
            et[i] = new EditText(RuntimeEnvironment.getApplication());
        }
        ShowTxt.Showtv(seg("发票代码", "3100182130") + seg("购货单位名称", "上海某某科技有限公司(北京,分公司)")
                + seg("销货单位名称", "某某商贸公司") + seg("货物名称", "纸张,文具") + "【结束识别】",
                et[0], et[1], et[2], et[3], et[4], et[5], et[6], et[7], et[8], et[9], et[10], et[11], et[12], et[13]);
        assertEquals("3100182130", et[0].getText().toString());
        // A comma inside a value must not end it: the whole name, with its parentheses and comma,
        // reaches et[9], and the seller and goods land in et[11] and et[13].
        assertEquals("上海某某科技有限公司(北京,分公司)", et[9].getText().toString());
        assertEquals("某某商贸公司", et[11].getText().toString());
        assertEquals("纸张,文具", et[13].getText().toString());
    }

    // 电子普票（类型10）二维码第8项较长：金额、日期、校验码各后移一位
    @Test
    public void typeTenQrCodeWithLongEighthItem() throws Exception {
        // The check code is the last six digits of the 32-digit eighth item (…789012), and
        // 20190520 is rewritten as 2019年05月20日.
        String qr = "【QR码:01,10,,12345678,,100.00,20190520,12345678901234567890123456789012,X=1,Y=2,R=3,B=4】";
        JSONObject json = new JSONObject(URLDecoder.decode(ShowTxt.OcrInvoiceFilter(qr + "【结束识别】", ""), "utf-8"));
        assertEquals("100.00", json.getString("amount"));
        assertEquals("2019年05月20日", json.getString("Invoicedate"));
        assertEquals("789012", json.getString("checkcode"));
    }

    // 票价没有小数点
    @Test
    public void fareWithoutDecimalPoint() throws Exception {
        String train = seg("车次", "G1234") + seg("金额", "￥553元") + "【结束识别】";
        // The ￥ sign and 元 are removed and no .00 is added, so ￥553元 becomes 553.
        assertEquals("553", new JSONObject(URLDecoder.decode(ShowTxt.OcrTrainFilter(train, ""), "utf-8")).getString("money"));
    }
}
