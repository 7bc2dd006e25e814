/*
 * Checks the SOAP bodies built by Xmlutil's three request methods and the fields that its pull
 * parser fills. Each body is read with the regex helper tag and must carry the shared header
 * checked by assertSigned, plus its own servername and invoice fields. parseXMLWithPull stores
 * what it reads in static Xmlutil fields. The two parses run in turn, so the second set of
 * assertions covers only tags present in the second answer.
 */
package com.nornenix.photograph.gxyxy.util.ocrutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 发票查验的 SOAP 请求内容（param）与应答解析
 */
@RunWith(RobolectricTestRunner.class)
public class XmlutilTest {

    /**
     * Returns the text of the first <name>…</name> pair, matched lazily, or null when the pair is
     * absent; '.' does not cross line breaks, so only single-line values are found.
     */
    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private static void assertSigned(String xml) throws Exception {
        String time = tag(xml, "time");
        // The time itself is the failure message, so a malformed stamp shows its value; it must be
        // exactly 14 digits.
        assertTrue(time, time.matches("\\d{14}"));
        // The ticket is the MD5 of time + "ImageCenter" + client code + client secret, the same
        // strings the body carries as servicecode and clientcode.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((time + "ImageCenter" + "YOUR_CLIENT_CODE" + "YOUR_CLIENT_SECRET").getBytes("utf-8"));
        // BigInteger(1, md5) treats the digest as positive, and %032X prints it as 32 uppercase
        // hex digits with leading zeros kept, so a digest starting 0x0A prints 0A…, not A….
        assertEquals(String.format("%032X", new BigInteger(1, md5)), tag(xml, "ticket"));
        assertEquals("YOUR_CLIENT_CODE", tag(xml, "clientcode"));
        assertEquals("ImageCenter", tag(xml, "servicecode"));
        assertEquals("4", tag(xml, "checktype"));
    }

    @Test
    public void requestsNameTheServiceAndCarryTheInvoiceAndASignedTicket() throws Exception {
        String captcha = Xmlutil.getyzmxml("3100182130", "12345678", "uuid-1");
        assertSigned(captcha);
        assertEquals("CheckInvoiceImage", tag(captcha, "servername"));
        assertEquals("uuid-1", tag(captcha, "checkkey"));
        assertEquals("3100182130", tag(captcha, "invoicecode"));
        assertEquals("12345678", tag(captcha, "invoicenumber"));

        String check = Xmlutil.getcheckxml("3100182130", "uuid-1", "12345678", "100.00", "ab12", "20190520", "ts", "key");
        assertSigned(check);
        assertEquals("CheckInvoice", tag(check, "servername"));
        assertEquals("ab12", tag(check, "imagecode"));
        assertEquals("ts", tag(check, "yzmsj"));
        assertEquals("key", tag(check, "ymmj"));
        assertEquals("20190520", tag(check, "invoicedate"));

        // The date goes in hyphenated here (2019-05-20), unlike the 20190520 form given to
        // getcheckxml.
        String auto = Xmlutil.autocheckxml("3100182130", "12345678", "100.00", "567890", "2019-05-20", "", "91310000MA1FL0XX1X");
        assertSigned(auto);
        assertEquals("autoCheckInvoice", tag(auto, "servername"));
        assertEquals("567890", tag(auto, "fpjym"));
        assertEquals("100.00", tag(auto, "totalamount"));
        assertEquals("91310000MA1FL0XX1X", tag(auto, "taxno"));
    }

    @Test
    public void answersFillTheFieldsTheScreensRead() throws Exception {
        Xmlutil.parseXMLWithPull("<root><result>0</result><errormsg></errormsg><ymmj>key</ymmj><yzmsj>ts</yzmsj>"
                + "<imagecontent>data:image/png;base64,iVBORw0KGgo=</imagecontent><imagetype>01</imagetype><fplx>04</fplx></root>");
        assertEquals("0", Xmlutil.result);
        // An empty <errormsg></errormsg> yields "" rather than null.
        assertEquals("", Xmlutil.errormsg);
        assertEquals("key", Xmlutil.ymmj);
        assertEquals("ts", Xmlutil.yzmsj);
        // The data:image/png;base64, prefix is stripped, which leaves only the Base64 payload.
        assertEquals("iVBORw0KGgo=", Xmlutil.imagecontent);
        assertEquals("01", Xmlutil.imagetype);
        assertEquals("04", Xmlutil.fplx);

        Xmlutil.parseXMLWithPull("<root><errormsg>验证码错误</errormsg><invoiceresult>{\"invoicecode\":\"3100182130\"}</invoiceresult>"
                + "<success>[{\"object\":\"{}\"}]</success></root>");
        assertEquals("验证码错误", Xmlutil.errormsg);
        assertEquals("{\"invoicecode\":\"3100182130\"}", Xmlutil.invoiceresult);
        // The <success> element is stored in autoinfo, and JSON inside elements is kept as raw
        // text.
        assertEquals("[{\"object\":\"{}\"}]", Xmlutil.autoinfo);
    }
}
