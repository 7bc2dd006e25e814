/*
 * Feeds values through JsonUtil's builders and back into blank EditTexts, comparing every field in
 * order, so a shifted index fails with its position in the message. Showjson also writes the
 * static ShowTxt.pjlx and JsonUtil.checkstatus, so those values outlive the test. The same decoded
 * invoice JSON then goes to InvoiceMd5, Totalamount and Taxamount. The output of toOcrJson is
 * parsed with org.json to show that quoted names stay valid JSON.
 */
package com.nornenix.photograph.gxyxy.util;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.nornenix.photograph.gxyxy.util.ocrutil.ShowTxt;

import java.math.BigDecimal;
import java.net.URLDecoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 发票 imageInfo：UpOcrJson 保存（URL 编码），OcrActivity 解码后 Showjson 回填，上传前读金额与查重键；
 * 交给网页的 toOcrJson；火车票 UpTrainOcrJson 保存，OcrTrainActivity 用 ShowTrainjson 回填
 */
@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    /**
     * Makes n empty EditTexts on the Robolectric application; 15 and 10 match the field parameters
     * of Showjson and ShowTrainjson.
     */
    private static EditText[] fields(int n) {
        EditText[] et = new EditText[n];
        for (int i = 0; i < n; i++) {
            et[i] = new EditText(RuntimeEnvironment.getApplication());
        }
        return et;
    }

    // 购方名称里有引号（用户改过的名称）
    @Test
    public void savedInvoiceJsonFillsTheFormAgain() throws Exception {
        String goods = "[{\"goodsname\":\"办公用品\",\"goodsamount\":\"\",\"goodstaxamount\":\"\"}]";
        String imageInfo = JsonUtil.UpOcrJson("", "04", "3100182130", "12345678", "2019年05月20日", "567890",
                "上海\"某某\"有限公司", "91310000MA1FL0XX1X", "100.00", "13.00", "113.00", "某某商贸公司",
                "91310000123456789X", goods, "1", "1", "");
        String json = URLDecoder.decode(imageInfo, "utf-8");

        EditText[] et = fields(15);
        JsonUtil.Showjson(json, et[0], et[1], et[2], et[3], et[4], et[5], et[6], et[7], et[8], et[9], et[10], et[11], et[12], et[13], et[14]);
        // The date 2019年05月20日 comes back as 20190520, the quoted buyer name comes back unchanged,
        // and positions 3, 4 and 14 stay empty.
        String[] expected = {"3100182130", "12345678", "20190520", "", "", "567890", "100.00", "13.00", "113.00",
                "上海\"某某\"有限公司", "91310000MA1FL0XX1X", "某某商贸公司", "91310000123456789X", "办公用品", ""};
        for (int i = 0; i < et.length; i++) {
            assertEquals("field " + i, expected[i], et[i].getText().toString());
        }
        assertEquals("1", ShowTxt.pjlx);
        assertEquals("1", JsonUtil.checkstatus);

        // Despite the name, the key is the invoice code followed by the number: 3100182130 +
        // 12345678 = 310018213012345678, not a digest.
        assertEquals("310018213012345678", JsonUtil.InvoiceMd5(json));
        // BigDecimal.equals also compares scale, so the result must keep two decimals; 113.0 would
        // not pass.
        assertEquals(new BigDecimal("113.00"), JsonUtil.Totalamount(json));
        assertEquals(new BigDecimal("13.00"), JsonUtil.Taxamount(json));

        JSONObject h5 = new JSONObject(JsonUtil.toOcrJson("0", "1", "", "3100182130", "12345678", "2019-05-20", "567890",
                "100.00", "113.00", "上海\"某某\"有限公司", "91310000MA1FL0XX1X", "某某商贸公司", "91310000123456789X", "办公用品"));
        // Reading the name back with its quotes after parsing shows that toOcrJson escaped them.
        assertEquals("上海\"某某\"有限公司", h5.getJSONObject("data").getJSONObject("param").getString("gfmc"));
    }

    // 姓名带引号的车票；乘车日期为空的车票（其余各项照样回填）
    @Test
    public void savedTrainJsonFillsTheFormAgain() throws Exception {
        for (String date : new String[]{"2024年05月10日", ""}) {
            String json = URLDecoder.decode(JsonUtil.UpTrainOcrJson("G1234", "上海虹桥", "北京南", date, "05车12F",
                    "553.0", "\"张三\"", "二等座"), "utf-8");
            EditText[] et = fields(10);
            JsonUtil.ShowTrainjson(json, et[0], et[1], et[2], et[3], et[4], et[5], et[6], et[7], et[8], et[9]);
            // An empty date stays empty while the other fields fill as usual; fields 4 and 5 are
            // empty in both runs.
            String[] expected = {"G1234", "上海虹桥", "北京南", date.isEmpty() ? "" : "20240510", "", "", "05车12F", "553.0",
                    "\"张三\"", "二等座"};
            for (int i = 0; i < et.length; i++) {
                assertEquals(date + " field " + i, expected[i], et[i].getText().toString());
            }
        }
    }
}
