package com.nornenix.photograph.gxyxy.util;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.nornenix.photograph.gxyxy.util.ocrutil.ShowTxt;

import java.math.BigDecimal;
import java.net.URLDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 发票 imageInfo：UpOcrJson 保存（URL 编码），OcrActivity 解码后 Showjson 回填，上传前读金额与查重键
 */
@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    @Test
    public void savedInvoiceJsonFillsTheFormAgain() throws Exception {
        String goods = "[{\"goodsname\":\"办公用品\",\"goodsamount\":\"\",\"goodstaxamount\":\"\"}]";
        String imageInfo = JsonUtil.UpOcrJson("", "04", "3100182130", "12345678", "2019年05月20日", "567890",
                "上海某某有限公司", "91310000MA1FL0XX1X", "100.00", "13.00", "113.00", "某某商贸公司",
                "91310000123456789X", goods, "1", "1", "");
        String json = URLDecoder.decode(imageInfo, "utf-8");

        EditText[] et = new EditText[15];
        for (int i = 0; i < et.length; i++) {
            et[i] = new EditText(RuntimeEnvironment.getApplication());
        }
        JsonUtil.Showjson(json, et[0], et[1], et[2], et[3], et[4], et[5], et[6], et[7], et[8], et[9], et[10], et[11], et[12], et[13], et[14]);
        String[] expected = {"3100182130", "12345678", "20190520", "", "", "567890", "100.00", "13.00", "113.00",
                "上海某某有限公司", "91310000MA1FL0XX1X", "某某商贸公司", "91310000123456789X", "办公用品", ""};
        for (int i = 0; i < et.length; i++) {
            assertEquals("field " + i, expected[i], et[i].getText().toString());
        }
        assertEquals("1", ShowTxt.pjlx);
        assertEquals("1", JsonUtil.checkstatus);

        assertEquals("310018213012345678", JsonUtil.InvoiceMd5(json));
        assertEquals(new BigDecimal("113.00"), JsonUtil.Totalamount(json));
        assertEquals(new BigDecimal("13.00"), JsonUtil.Taxamount(json));
    }
}
