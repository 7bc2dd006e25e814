/*
 * Builds request XML for three invoice service calls and parses replies into shared static
 * strings. Each builder takes a GMT+8 timestamp from getBjTime, signs it with an MD5 hash from
 * RxEncryptTool over that time plus service code, client code and client secret, and wraps a
 * safety header around a single service element. parseXMLWithPull scans a reply and copies the
 * text of known tags into the static fields, which callers then read. Fields are never cleared, so
 * a tag missing from a later reply leaves the earlier value in place.
 */
package com.nornenix.photograph.gxyxy.util.ocrutil;

import com.nornenix.photograph.gxyxy.util.RxEncryptTool;
import com.socks.library.KLog;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Xmlutil {
    /**
     * These statics are shared by every caller and are written only by parseXMLWithPull; the last
     * reply parsed wins.
     */
    public static String result = "";
    public static String errormsg = "";
    public static String imageData = "";
    public static String ymmj = "";
    public static String yzmsj = "";
    public static String imagecontent = "";
    public static String imagetype = "";
    public static String isjym = "";
    public static String fplx = "";
    public static String invoiceresult = "";
    public static String autoinfo = "";


    /**
     * Builds a CheckInvoiceImage request: nkey goes into checkkey, fpdm into invoicecode and fphm
     * into invoicenumber.
     */
    public static String getyzmxml(String fpdm, String fphm, String nkey) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = Xmlutil.getBjTime();
        StringBuffer sb = new StringBuffer();
        String clientcode = "YOUR_CLIENT_CODE";
        String servicecode = "ImageCenter";//产品
        String servername = "CheckInvoiceImage";//方法
        String checktype = "4";
        String checkkey = nkey;
        String invoicecode = fpdm;
        String invoicenumber = fphm;
        String cleintstr = "YOUR_CLIENT_SECRET";
        String passstr = servicecode + clientcode + cleintstr;

        // The time hashed here is the same string sent in <time>, so the ticket and timestamp
        // match within one request; the concatenation order is time, servicecode, clientcode,
        // secret.
        String ticket = RxEncryptTool.encryptMD5ToString(time + passstr);

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");


        sb.append("<params>");
        sb.append("<safety>");
        sb.append("<clientcode>" + clientcode + "</clientcode>");//APP端标识
        sb.append("<servicecode>" + servicecode + "</servicecode>");//服务标识
        sb.append("<time>" + time + "</time>");//当前时间
        sb.append("<ticket>" + ticket + "</ticket>");//签名串
        sb.append("</safety>");
        sb.append("<serverbody>");
        sb.append("<servername>" + servername + "</servername>");//服务名称
        sb.append("<servertype></servertype>");//接口类型
        //服务信息
        sb.append("<services>");
        sb.append("<service>");
        sb.append("<serviceid>1</serviceid>");//服务id
        sb.append("<checktype>" + checktype + "</checktype>");//产品类型
        sb.append("<checkkey>" + checkkey + "</checkkey>");
        sb.append("<invoicecode>" + invoicecode + "</invoicecode>");//发票代码
        sb.append("<invoicenumber>" + invoicenumber + "</invoicenumber>");//发票号码
        sb.append("</service>");
        sb.append("</services>");
        sb.append("</serverbody>");
        sb.append("</params>");
        String s = sb.toString();
        return s;

    }

    /**
     * Builds an autoCheckInvoice request carrying the check code, number, amount, date, code,
     * invoice type (from fptype) and tax number.
     */
    public static String autocheckxml(String fpdm, String fphm, String totalamount, String fpjym, String invoicedate, String fptype, String taxno) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = Xmlutil.getBjTime();
        StringBuffer sb = new StringBuffer();
        String clientcode = "YOUR_CLIENT_CODE";
        String servicecode = "ImageCenter";//产品
        String servername = "autoCheckInvoice";//方法
        String checktype = "4";
        String invoicedate1 = invoicedate;
        String invoicecode = fpdm;
        String invoicenumber = fphm;
        String cleintstr = "YOUR_CLIENT_SECRET";
        String passstr = servicecode + clientcode + cleintstr;
        String fpjym1 = fpjym;
        String totalamount1 = totalamount;
        String fpleixing = fptype;
        String taxno1 = taxno;

        String ticket = RxEncryptTool.encryptMD5ToString(time + passstr);

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");


        sb.append("<params>");
        sb.append("<safety>");
        sb.append("<clientcode>" + clientcode + "</clientcode>");//APP端标识
        sb.append("<servicecode>" + servicecode + "</servicecode>");//服务标识
        sb.append("<time>" + time + "</time>");//当前时间
        sb.append("<ticket>" + ticket + "</ticket>");//签名串
        sb.append("</safety>");
        sb.append("<serverbody>");
        sb.append("<servername>" + servername + "</servername>");//服务名称
        sb.append("<servertype></servertype>");//接口类型
        //服务信息
        sb.append("<services>");
        sb.append("<service>");
        sb.append("<serviceid>1</serviceid>");//服务id
        sb.append("<checktype>" + checktype + "</checktype>");//产品类型
        sb.append("<fpjym>" + fpjym1 + "</fpjym>");//发票校验码
        sb.append("<invoicenumber>" + invoicenumber + "</invoicenumber>");//发票号码
        sb.append("<totalamount>" + totalamount1 + "</totalamount>");//发票金额
        sb.append("<invoicedate>" + invoicedate1 + "</invoicedate>");//开票时间
        sb.append("<invoicecode>" + invoicecode + "</invoicecode>");//发票代码
        sb.append("<invoicetype>" + fpleixing + "</invoicetype>");//发票类型
        sb.append("<taxno>" + taxno1 + "</taxno>");//税号


        sb.append("</service>");
        sb.append("</services>");
        sb.append("</serverbody>");
        sb.append("</params>");
        String s = sb.toString();


        return s;
    }

    /**
     * Argument order differs from the tags: nkey fills checkkey, fphm invoicenumber, money
     * totalamount, yzm imagecode, date invoicedate and fpdm invoicecode.
     */
    public static String getcheckxml(String fpdm, String nkey, String fphm, String money, String yzm, String date, String yzmsj, String ymmj) {

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String time = Xmlutil.getBjTime();

        StringBuffer sb = new StringBuffer();
        String clientcode = "YOUR_CLIENT_CODE";
        String servicecode = "ImageCenter";//产品
        String servername = "CheckInvoice";//方法
        String invoicedate = date;
        String checktype = "4";
        String fpduanma = nkey;
        String fphaoma = fphm;
        String cleintstr = "YOUR_CLIENT_SECRET";
        String passstr = servicecode + clientcode + cleintstr;
        String totalamount = money;
        String imagecode = yzm;

        String ticket = RxEncryptTool.encryptMD5ToString(time + passstr);

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<params>");
        sb.append("<safety>");
        sb.append("<clientcode>" + clientcode + "</clientcode>");//APP端标识
        sb.append("<servicecode>" + servicecode + "</servicecode>");//服务标识
        sb.append("<time>" + time + "</time>");//当前时间
        sb.append("<ticket>" + ticket + "</ticket>");//签名串
        sb.append("</safety>");
        sb.append("<serverbody>");
        sb.append("<servername>" + servername + "</servername>");//服务名称
        sb.append("<servertype></servertype>");//接口类型
        //服务信息
        sb.append("<services>");
        sb.append("<service>");
        sb.append("<serviceid>1</serviceid>");//服务id
        sb.append("<checktype>" + checktype + "</checktype>");//产品类型
        sb.append("<checkkey>" + fpduanma + "</checkkey>");
        sb.append("<invoicenumber>" + fphaoma + "</invoicenumber>");//发票号码
        sb.append("<totalamount>" + totalamount + "</totalamount>");//金额
        sb.append("<imagecode>" + imagecode + "</imagecode>");//验证码
        // The yzmsj and ymmj parameters shadow the static fields of the same names, so these tags
        // carry the arguments, not the parsed values.
        sb.append("<yzmsj>" + yzmsj + "</yzmsj>");//验证码时间戳
        sb.append("<ymmj>" + ymmj + "</ymmj>");//验证码密钥
        sb.append("<invoiceid></invoiceid>");//抬头ID
        sb.append("<invoicedate>" + invoicedate + "</invoicedate>");//开票时间
        sb.append("<invoicecode>" + fpdm + "</invoicecode>");//发票代码
        sb.append("</service>");
        sb.append("</services>");
        sb.append("</serverbody>");
        sb.append("</params>");
        String s = sb.toString();


        return s;

    }

    /**
     * Always renders fourteen digits in fixed GMT+08 on a 24-hour clock, whatever the device zone;
     * an instant at 15:05:09 UTC ends in 230509.
     */
    public static String getBjTime() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        return format.format(new Date());
    }

    /**
     * Walks events with a new pull parser until END_DOCUMENT; tag names match exactly and at any
     * depth, and a repeated tag overwrites the earlier value. Parser errors propagate to the
     * caller.
     */
    public static void parseXMLWithPull(String str) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xmlPullParser = factory.newPullParser();
        xmlPullParser.setInput(new StringReader(str));
        int eventType = xmlPullParser.getEventType();
        String s_name = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // getName is null for non-tag events, which is why each comparison puts the constant
            // first.
            s_name = xmlPullParser.getName();
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    if ("result".equals(s_name)) {
                        // nextText leaves the parser on this element's END_TAG, so the next() call
                        // at the bottom moves past it.
                        result = xmlPullParser.nextText();

                    } else if ("imageData".equals(s_name)) {
                        imageData = xmlPullParser.nextText();
                    } else if ("errormsg".equals(s_name)) {
                        errormsg = xmlPullParser.nextText();
                    } else if ("ymmj".equals(s_name)) {
                        ymmj = xmlPullParser.nextText();
                        KLog.i(ymmj);
                    } else if ("yzmsj".equals(s_name)) {
                        yzmsj = xmlPullParser.nextText();
                    } else if ("imagecontent".equals(s_name)) {
                        // Keeps only the piece after the first comma: "data:image/png;base64,AAAA"
                        // becomes "AAAA"; text without a comma throws
                        // ArrayIndexOutOfBoundsException.
                        imagecontent = xmlPullParser.nextText().split(",")[1];
                    } else if ("imagetype".equals(s_name)) {
                        imagetype = xmlPullParser.nextText();
                    } else if ("isjym".equals(s_name)) {
                        isjym = xmlPullParser.nextText();
                    } else if ("fplx".equals(s_name)) {//发票类型
                        fplx = xmlPullParser.nextText();
                    } else if ("invoiceresult".equals(s_name)) {//查验结果
                        invoiceresult = xmlPullParser.nextText();
                    } else if ("success".equals(s_name)) {
                        // The text of a success tag is stored in autoinfo.
                        autoinfo = xmlPullParser.nextText();
                    }


                    break;
                case XmlPullParser.END_TAG:
                    if ("root".equals(s_name)) {
                    }
                    break;
                default:
                    break;
            }
            eventType = xmlPullParser.next();
        }
    }


}
