/*
 * Turns recognized text from invoices and train tickets into form field values or JSON strings.
 * The text is first split into entries by ParsingStr.extractMessageByRegular, and most entries
 * read as "label:value,X=n,Y=n,R=n,B=n". Each branch matches a label, writes the value, cleaned by
 * the filter helpers at the bottom, into an EditText or a local variable, and stores the four box
 * integers in numbered static slots of Coordinates. Values decoded from a QR entry are held in the
 * static fields until a 结束识别 entry, where they replace differing OCR values. Entry order matters,
 * because later branches read fields, pjlx or staged values that earlier entries set.
 */
package com.nornenix.photograph.gxyxy.util.ocrutil;

import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.TextView;

import com.nornenix.photograph.gxyxy.util.JsonUtil;
import com.nornenix.photograph.gxyxy.util.TimeBlockerUtil;
import com.briretor.ocr.Utils;
import com.socks.library.KLog;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the staged QR values, pjlx and bzjym are shared by all callers and
 * carry over between calls unless a method resets them.
 */
public class ShowTxt {
    /**
     * Staging slot filled from element 3 of a split QR entry; the 结束识别 step copies it over the
     * invoice-number value when it is non-empty and different, then clears it.
     */
    public static String haoma="";
    /**
     * Staging slot filled from element 2 of a split QR entry; at 结束识别 it replaces the code value
     * when non-empty and different.
     */
    public static String daima="";
    /**
     * Staging slot for the QR check code: element 6, or 7 when shifted; the 结束识别 step keeps only
     * its last six characters, or drops it for type "01".
     */
    public static String jiaoyanma="";
    /**
     * Staging slot for the QR date: element 5, or 6 when shifted; it overrides the OCR date at
     * 结束识别 when non-empty and different.
     */
    public static String riqi="";
    /**
     * Staging slot for the QR amount: element 4, or 5 when shifted; at 结束识别 it goes into the
     * tax-free amount field or local, the same target as 合计金额.
     */
    public static String jine="";
    /**
     * QR type code taken from element 1 ("01", "04" or "10"), or "" when no QR entry was handled;
     * "01" makes the end step empty the check code.
     */
    public static String type="";
    /**
     * Document kind as "1" to "5", set by 整体切图, 增值税发票类型 and QR entries; Showtv resets it per call
     * and its 合计小写金额 branch reads it, where "3" sends that amount to the tax-total field.
     */
    public static String pjlx="";
    /**
     * Becomes true when a 备注校验码 entry leaves a non-empty check code and false after a 左上方校验码 entry
     * does; Showtv does not reset it, so without either entry the previous call's value remains.
     */
    public static boolean   bzjym=false;
    /**
     * Showtv only resets this to "".
     */
    public static  String  invoiceType="";//发票类型

    /**
     * 发票识别获取解析后数据
     */
    public static void Showtv(String str, EditText invoiceCodeET, EditText invoiceNumberET, EditText invoiceDateET, EditText invoiceTotalSmallET, EditText invoiceTotalBigET, EditText invoiceCheckCodeET, EditText invoiceTaxFreeET, EditText invoiceTaxET, EditText invoiceTaxTotalET, EditText invoiceBuyerNameET, EditText invoiceBuyerTaxIdET, EditText invoiceSellerNameET, EditText invoiceSellerTaxIdET, EditText invoiceGoodsNameET) throws JSONException {

      // Strips every U+FFFD replacement character before splitting, so none can reach field text.
      str=str.replace("\uFFFD","");


        // Each branch below splits an entry on commas, takes arr[0] as "label:value" and arr[1] to
        // arr[4] as "X=n", "Y=n", "R=n", "B=n"; an entry with fewer parts or a non-integer after
        // '=' throws out of this method, and the entries after it are not handled.
        List<String> invoiceInfoList = ParsingStr.extractMessageByRegular(str);
        // Clears the staged QR values and pjlx so results of an earlier call cannot leak into this
        // one; bzjym is not part of this reset.
        haoma="";
        daima="";
        jiaoyanma="";
        riqi="";
        jine="";
        type="";
        invoiceType="";
        pjlx="";
        // Entries are handled in list order and several branches depend on earlier ones: 增值税发票类型
        // reads the code field, 合计小写金额 reads pjlx, 结束识别 reads every field plus the staged QR
        // values. Because most tests use contains, one entry can match more than one branch.
        for(int i=0;i<invoiceInfoList.size();i++){
            if(invoiceInfoList.get(i).contains("发票代码")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    // Only the text between the first and second colon is used; e.g. "发票代码: 0440
                    // 01,X=1,Y=2,R=3,B=4" gives " 0440 01", which OnlyNum reduces to "044001".
                    String[] arr1 = arr[0].split(":");

                    // Box edges for the code go to slot 1 of Coordinates; each label has its own
                    // numbered slot, and when several entries share a slot the last one handled
                    // wins.
                    Coordinates.X1 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y1 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R1 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B1 = Integer.parseInt((arr[4].split("="))[1]);

                    invoiceCodeET.setText(OnlyNum(arr1[1].trim()));
                }
            }
            if(invoiceInfoList.get(i).contains("发票号码")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X2 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y2 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R2 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B2 = Integer.parseInt((arr[4].split("="))[1]);

                    invoiceNumberET.setText(OnlyNum(arr1[1].trim()));

                }
            }

            // startsWith rather than contains, so only entries that begin with this label are
            // taken.
            if(invoiceInfoList.get(i).startsWith("开票日期")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X3 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y3 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R3 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B3 = Integer.parseInt((arr[4].split("="))[1]);
                    // Drops 年, 月, 日, dots and hyphens, so "2023年03月15日" and "2023-03-15" both
                    // become "20230315".
                    String dateStr = arr1[1].trim().replace("年", "").replace("月", "").replace("日", "").replace(".", "").replace("-", "");
                    // The length test uses the raw untrimmed value, not dateStr; shorter values
                    // leave the date field as it was.
                    if(arr1[1].length()>=8){
                        invoiceDateET.setText(dateStr);
                        // A first digit other than '2' is forced to '2': "70230315" becomes
                        // "20230315".
                        if(!dateStr.substring(0, 1).equals("2")){
                            KLog.i(dateStr.substring(1, dateStr.length()));
                            invoiceDateET.setText("2"+dateStr.substring(1, dateStr.length()));
                        }
                    }
                }
            }
            // This entry also contains 校验码, so the generic branch further down handles the same
            // entry again, and its result is what stays in the field.
            if(invoiceInfoList.get(i).contains("左上方校验码")){
                String[] arr = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    String[] arr1 = arr[0].split(":");
                    Coordinates.X6 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y6 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R6 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B6 = Integer.parseInt((arr[4].split("="))[1]);
                    // Values longer than six characters keep only their last six before digit
                    // filtering: "12345678901234567890" gives "567890".
                    if(arr1[1].length()>6) {
                        invoiceCheckCodeET.setText(OnlyNum(arr1[1].substring(arr1[1].length() - 6, arr1[1].length()).trim()));

                    }else {
                        invoiceCheckCodeET.setText(OnlyNum(arr1[1].trim()));
                    }
                    // The flag is cleared only when this entry actually produced text in the
                    // field.
                    if(!invoiceCheckCodeET.getText().toString().trim().isEmpty()) {
                        bzjym=false;
                    }
                }
             }
            // Values of six characters or fewer leave the field unchanged here, and the flag is
            // set from whatever the field holds, even text written by an earlier entry.
            if(invoiceInfoList.get(i).contains("备注校验码")){
                String[] arr = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X6 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y6 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R6 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B6 = Integer.parseInt((arr[4].split("="))[1]);

                    if(arr1[1].length()>6) {
                        invoiceCheckCodeET.setText(OnlyNum(arr1[1].substring(arr1[1].length() - 6, arr1[1].length()).trim()));

                    }

                    if(!invoiceCheckCodeET.getText().toString().trim().isEmpty()) {
                        bzjym=true;
                    }
                }
            }
            // Matches every entry containing 校验码, including the two labelled ones above. Values
            // longer than six characters become their last six reduced to digits; shorter ones are
            // kept whole with letters allowed.
            if(invoiceInfoList.get(i).contains("校验码")){
                String[] arr = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    String[] arr1 = arr[0].split(":");
                    Coordinates.X6 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y6 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R6 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B6 = Integer.parseInt((arr[4].split("="))[1]);
                    if(arr1[1].length()>6) {
                        invoiceCheckCodeET.setText(OnlyNum(arr1[1].substring(arr1[1].length() - 6, arr1[1].length()).trim()));
                    }else {
                        invoiceCheckCodeET.setText(OnlyNumAz(arr1[1].trim()));
                    }
                }
            }
            // startsWith keeps this from firing on 价税合计 entries. B/b and O/o are mapped to 8 and 0
            // before money filtering, e.g. "1O2.5b" becomes "102.58".
            if(invoiceInfoList.get(i).startsWith("合计金额")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if( arr.length>0){
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X7 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y7 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R7 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B7 = Integer.parseInt((arr[4].split("="))[1]);

                    invoiceTaxFreeET.setText(StringMoneyFilter(arr1[1].trim().replace("B","8").replace("O","0").replace("b","8").replace("o","0")));
                }
            }

            // The target depends on pjlx when this entry is reached, so a 整体切图 entry must come
            // earlier for roll invoices: with pjlx "3" the amount goes to the tax-total field,
            // otherwise to the tax-free field that 合计金额 also fills.
            if(invoiceInfoList.get(i).startsWith("合计小写金额")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if( arr.length>0){
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X7 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y7 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R7 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B7 = Integer.parseInt((arr[4].split("="))[1]);
                    if(!pjlx.equals("3")) {
                        invoiceTaxFreeET.setText(StringMoneyFilter(arr1[1].trim().replace("B", "8").replace("O", "0").replace("b", "8").replace("o", "0")));
                    }else {
                        invoiceTaxTotalET.setText(StringMoneyFilter(arr1[1].trim().replace("B","8").replace("O","0").replace("b","8").replace("o","0")));
                    }
                }
            }

            // Tax amount gets the same letter-to-digit mapping and money filtering as the totals.
            if(invoiceInfoList.get(i).startsWith("合计税额")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if( arr.length>0){
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X8 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y8 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R8 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B8 = Integer.parseInt((arr[4].split("="))[1]);

                    invoiceTaxET.setText(StringMoneyFilter(arr1[1].trim().replace("B","8").replace("O","0").replace("b","8").replace("o","0")));
                }
            }
            // Total including tax has its own slot 9 and always targets the tax-total field,
            // whatever pjlx is.
            if(invoiceInfoList.get(i).startsWith("价税合计小写金额")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X9 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y9 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R9 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B9 = Integer.parseInt((arr[4].split("="))[1]);

                    invoiceTaxTotalET.setText(StringMoneyFilter(arr1[1].trim().replace("B","8").replace("O","0").replace("b","8").replace("o","0")));
                }
            }
            // The buyer name is only trimmed, with no character filtering, so Chinese text and
            // punctuation inside the name are kept.
            if(invoiceInfoList.get(i).contains("购货单位名称")){
                String[] arr  = invoiceInfoList.get(i).split(",(?=[XYRB]=)");//名称里可有逗号，只在坐标项前分开
                if(arr.length>0){
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X10 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y10 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R10 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B10 = Integer.parseInt((arr[4].split("="))[1]);

                    invoiceBuyerNameET.setText(arr1[1].trim());

                }
            }

            // Tax id keeps only ASCII digits and letters: "91 4403-00AB" becomes "91440300AB".
            if(invoiceInfoList.get(i).contains("购货方纳税人识别号")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X11 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y11 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R11 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B11 = Integer.parseInt((arr[4].split("="))[1]);
                    invoiceBuyerTaxIdET.setText(OnlyNumAz(arr1[1].trim()));
                }
            }
            // Seller name uses the same comma-safe split as the buyer name and is likewise only
            // trimmed.
            if(invoiceInfoList.get(i).contains("销货单位名称")){
                String[] arr  = invoiceInfoList.get(i).split(",(?=[XYRB]=)");
                if(arr.length>0){
                    String[] arr1 = arr[0].split(":");
                    Coordinates.X12 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y12 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R12 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B12 = Integer.parseInt((arr[4].split("="))[1]);
                    invoiceSellerNameET.setText(arr1[1].trim());
                }
            }
            // Seller tax id is filtered the same way as the buyer's, keeping ASCII digits and
            // letters.
            if(invoiceInfoList.get(i).contains("销货方纳税人识别号")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X13 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y13 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R13 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B13 = Integer.parseInt((arr[4].split("="))[1]);
                    invoiceSellerTaxIdET.setText(OnlyNumAz(arr1[1].trim()));
                }
            }
            // contains means any entry mentioning 货物名称 is taken; the value is kept whole apart
            // from trimming.
            if(invoiceInfoList.get(i).contains("货物名称")){
                String[] arr  = invoiceInfoList.get(i).split(",(?=[XYRB]=)");
                if(arr.length>0){
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X14 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y14 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R14 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B14 = Integer.parseInt((arr[4].split("="))[1]);

                    invoiceGoodsNameET.setText(arr1[1].trim());
                }
            }
            // The document kind is the text between the first '[' and the next ']'; an entry
            // without '[' makes arr[1] throw, which the catch only prints, leaving pjlx unchanged.
            if (invoiceInfoList.get(i).startsWith("整体切图")) {
                try {

                String[] arr = invoiceInfoList.get(i).split("\\[");
                if (arr.length > 0) {

                    // Exact equality is required, so a kind with extra characters falls through to
                    // the later tests.
                    if ("增值税电子发票".equals(arr[1].split("\\]")[0].trim())) {
                        pjlx = "2";

                    } else if ("增值税发票卷票".equals(arr[1].split("\\]")[0].trim())) {
                        // Roll invoices zero the tax and tax-free fields; a later 合计金额 or 合计税额
                        // entry would overwrite these zeros.
                        pjlx = "3";
                        invoiceTaxET.setText("0");
                        invoiceTaxFreeET.setText("0");
                    } else if ("增值税发票".equals(arr[1].split("\\]")[0].trim())) {
                        pjlx = "1";
                    } else if (arr[1].split("\\]")[0].trim().contains("通行费")) {
                        pjlx = "4";
                    } else if ("增值税电子发票156".equals(arr[1].split("\\]")[0].trim())) {
                        // This kind only switches the check-code field to the raw input type 160
                        // and leaves pjlx as it was.
                        invoiceCheckCodeET.setInputType(160);
                    }
                }

                } catch (Exception e){
                        e.printStackTrace();
                }

                }
            /**
             * 识别发票专票
             */
            if (invoiceInfoList.get(i).startsWith("增值税发票类型")) {
                // A colon must be present, because arr1[1] is read without a length check.
                String[] arr = invoiceInfoList.get(i).split(",");
                String[] arr1 = arr[0].split(":");
                if (arr1[1].trim().equals("专用发票")) {
                    // Decided by code length: a 10-character code field gives "5", any other
                    // length "1", so the 发票代码 entry must come before this one.
                    if(invoiceCodeET.getText().toString().trim().length()==10){
                        pjlx = "5";
                    } else {
                        pjlx = "1";
                    }
                }else if (arr1[1].trim().equals("非专用发票")) {
                    pjlx = "1";
                }
            }
            if(invoiceInfoList.get(i).contains("QR码")){

                // Cleared first, so a QR entry of an unhandled type leaves type "" and the end
                // step will not empty the check code.
                type="";
                String[] qrArr = invoiceInfoList.get(i).split(",");

                // 二维码以逗号分隔：类型,发票代码,发票号码,金额,开票日期,校验码
                if (qrArr.length > 10) {
                    // Type "01" stages no check code and sets pjlx "5"; the end step then also
                    // empties the field.
                    if (qrArr[1].equals("01")) {
                        daima = qrArr[2];
                        haoma = qrArr[3];
                        jine = qrArr[4];
                        riqi = qrArr[5];
                        jiaoyanma = "";
                        type = qrArr[1];
                        pjlx = "5";
                    } else if (qrArr[1].equals("04")||qrArr[1].equals("10") ) {
                        // 类型10且第8项较长时，金额、日期、校验码各后移一位
                        if(qrArr[1].equals("10") && qrArr[7].length()>30){
                            daima = qrArr[2];
                            haoma = qrArr[3];
                            jine = qrArr[5];
                            riqi = qrArr[6];
                            type = qrArr[1];
                            jiaoyanma = qrArr[7];
                            type = qrArr[1];
                        }else {
                            daima = qrArr[2];
                            haoma = qrArr[3];
                            jine = qrArr[4];
                            riqi = qrArr[5];
                            jiaoyanma = qrArr[6];
                            type = qrArr[1];
                        }
                        // Type "04" maps to pjlx "1", type "10" to "2".
                        if(qrArr[1].equals("04")){
                            pjlx="1";
                        }else{
                            pjlx="2";
                        }
                    }
                } else {
                    // A QR entry with ten or fewer parts clears every staged value, so the end
                    // step changes nothing from QR data.
                    daima = "";
                    haoma = "";
                    jine = "";
                    riqi = "";
                    jiaoyanma = "";
                    type = "";
                }
            }

            // Reconciliation step: staged QR values override what OCR put in the fields, so it
            // must come after the QR entry and every field entry.
            if(invoiceInfoList.get(i).contains("结束识别")){
                // Field texts are read before any overwrite, so each comparison is against the OCR
                // result.
                String code = invoiceCodeET.getText().toString().trim();
                String number = invoiceNumberET.getText().toString().trim() ;
                String date =  invoiceDateET.getText().toString().trim() ;
                invoiceCheckCodeET.getText().toString().trim();
                String amount=invoiceTaxFreeET.getText().toString().trim();

                // QR wins only when it has a value: with daima "044001" and the field "044007",
                // the field becomes "044001"; an empty daima keeps the OCR text.
                if (!daima.equals("") && !code.equals(daima)) {
                    invoiceCodeET.setText(daima);
                }
                if (!haoma.equals("") && !number.equals(haoma)) {
                    invoiceNumberET.setText(haoma);

                }
                if (!riqi.equals("") && !date.equals(riqi)) {
                    invoiceDateET.setText(riqi);
                }

               // Type "01" empties the check code even if OCR found one.
               if(type.equals("01")){
                   invoiceCheckCodeET.setText("");
                }else {
                   // Staged codes of six or more characters are cut to their last six before being
                   // written, e.g. "12345678901234567890" becomes "567890"; shorter ones are
                   // ignored.
                   if (!"".equals(jiaoyanma) && jiaoyanma.length() >= 6) {
                       jiaoyanma = jiaoyanma.substring(jiaoyanma.length() - 6, jiaoyanma.length());
                       if (!invoiceCheckCodeET.equals(jiaoyanma)) {
                           invoiceCheckCodeET.setText(jiaoyanma);
                       }
                   }
               }

                // The QR amount goes into the tax-free field, the same one 合计金额 fills.
                if (!jine.equals("") && !amount.equals(jine)) {
                    invoiceTaxFreeET.setText(jine);
                }
                // Clears the staged values, not pjlx or bzjym, so a second 结束识别 entry or the next
                // call sees no stale QR data.
                daima="";
                haoma="";
                jiaoyanma="";
                riqi="";
                jine="";
                type="";
            }
         }

    }


    /**
     * 车票识别获取解析后数据
     * @param str
     * @param ticketNumberET
     * @param starStationET
     * @param endStationET
     * @param dateET
     * @param timeET
     * @param rideDate
     * @param ticketCarriageNumberET
     * @param ticketFareET
     * @param ticketPayerET
     * @param ticketCabinET
     * @throws JSONException
     */
    public static void ShowTraintv(String str, EditText ticketNumberET, EditText starStationET, EditText endStationET, EditText dateET, EditText timeET, EditText rideDate, EditText ticketCarriageNumberET, EditText ticketFareET, EditText ticketPayerET, EditText ticketCabinET) throws JSONException {

        // All ten fields are cleared first, so any field without a matching entry ends blank;
        // timeET and rideDate are only ever cleared here.
        ticketNumberET.setText("");
        starStationET.setText("");
        endStationET.setText("");
        dateET.setText("");
        timeET.setText("");
        rideDate.setText("");
        ticketCarriageNumberET.setText("");
        ticketFareET.setText("");
        ticketPayerET.setText("");
        ticketCabinET.setText("");

        KLog.i(str);

        // Same entry format as the invoice methods, with U+FFFD removed before splitting.
        List<String> trainInfoList = ParsingStr.extractMessageByRegular(str.replace("\uFFFD",""));

        for(int i=0;i<trainInfoList.size();i++){

            // Train number keeps ASCII digits and letters only: "G1234次" becomes "G1234".
            if (trainInfoList.get(i).contains("车次")) {
                String[] arr  = trainInfoList.get(i).split(",");
                if (arr.length > 0) {
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X1 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y1 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R1 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B1 = Integer.parseInt((arr[4].split("="))[1]);

                    ticketNumberET.setText(OnlyNumAz(arr1[1].trim()));
                }
            }


            // No coordinates are stored for this label. After StringFilter the text is cut before
            // its last 站, unless 站 is the first character, then '#' and lowercase 'i' are dropped:
            // "北京南站" becomes "北京南".
            if(trainInfoList.get(i).contains("始发站")){
                String[] arr  = trainInfoList.get(i).split(",");
                if (arr.length > 0 ) {
                    String[] arr1 = arr[0].split(":");
                    String str1 = StringFilter(arr1[1].trim());
                    if(str1.lastIndexOf("站")>0){
                        starStationET.setText(str1.substring(0,str1.lastIndexOf("站")).replace("#","").replace("i",""));
                    }else {
                        starStationET.setText(str1.replace("#","").replace("i",""));
                    }
                }
            }

            // Same cleaning as the start station, with the box stored in slot 6.
            if(trainInfoList.get(i).contains("目的地")){
                String[] arr  = trainInfoList.get(i).split(",");
                if (arr.length > 0 ) {
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X6 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y6 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R6 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B6 = Integer.parseInt((arr[4].split("="))[1]);

                    String str1 = StringFilter(arr1[1].trim());

                    if(str1.lastIndexOf("站")>0){
                        endStationET.setText(str1.substring(0,str1.lastIndexOf("站")).replace("#","").replace("i",""));
                    }else {
                        endStationET.setText(str1.replace("#","").replace("i",""));
                    }
                }
            }

            // Only raw values of eleven or more characters are used: "2023年03月15日" (11 characters)
            // becomes "20230315". Shorter values leave the field blank, since it was cleared at
            // the start.
            if(trainInfoList.get(i).startsWith("日期")){
                String[] arr  = trainInfoList.get(i).split(",");
                if (arr.length > 0 ) {
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X3 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y3 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R3 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B3 = Integer.parseInt((arr[4].split("="))[1]);
                    if(arr1[1].length()>=11) {
                        String strdate = arr1[1].trim().substring(0, 4).replace("B", "8").replace("O", "0").replace("b", "8").replace("o", "0");
                        String regex1 = "[0-9]*";
                        Pattern   p1 = Pattern.compile(regex1);
                        Matcher m1   = p1.matcher(strdate);

                        strdate = arr1[1].trim().replace("年", "").replace("月", "").replace("日", "").replace("B", "8").replace("O", "0").replace("b", "8").replace("o", "0");

                        dateET.setText(strdate);
                    }

                }
            }

            // StringFilter drops hyphens and other punctuation: "05-12A" becomes "0512A".
            if(trainInfoList.get(i).startsWith("车厢座位号")){
                String[] arr  = trainInfoList.get(i).split(",");
                if (arr.length > 0 ) {
                    String[] arr1 = arr[0].split(":");
                    Coordinates.X7 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y7 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R7 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B7 = Integer.parseInt((arr[4].split("="))[1]);

                    ticketCarriageNumberET.setText(StringFilter(arr1[1].trim()));
                }
            }

            // StringMoneyFilter keeps '.' and '-', so a fare such as "1O2.5" ends as "102.5".
            if(trainInfoList.get(i).startsWith("金额")){
                String[] arr  = trainInfoList.get(i).split(",");
                if (arr.length > 0 ) {
                    String[] arr1 = arr[0].split(":");
                    Coordinates.X8 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y8 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R8 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B8 = Integer.parseInt((arr[4].split("="))[1]);
                    ticketFareET.setText(StringMoneyFilter(arr1[1].trim().replace("B", "8").replace("O", "0").replace("b", "8").replace("o", "0")));
                }
            }

            // 人名 and 车票级别 both store their boxes in slot 9; whichever entry comes later wins.
            if(trainInfoList.get(i).startsWith("人名")){
                String[] arr  = trainInfoList.get(i).split(",");
                if (arr.length > 0 ) {
                    String[] arr1 = arr[0].split(":");
                    Coordinates.X9 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y9 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R9 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B9 = Integer.parseInt((arr[4].split("="))[1]);
                    ticketPayerET.setText(StringFilter(arr1[1].trim()));
                }
            }

            if(trainInfoList.get(i).startsWith("车票级别")){
                String[] arr  = trainInfoList.get(i).split(",");
                if (arr.length > 0 ) {
                    String[] arr1 = arr[0].split(":");
                    Coordinates.X9 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y9 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R9 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B9 = Integer.parseInt((arr[4].split("="))[1]);
                    ticketCabinET.setText(StringFilter(arr1[1].trim()));
                }
            }

            // Normalizes the class text using the train number already in its field, so the 车次 and
            // 车票级别 entries must come before this one.
            if(trainInfoList.get(i).startsWith("结束识别")){
                String t=ticketCabinET.getText().toString().trim();
                String c=ticketNumberET.getText().toString().trim();
                // Numbers containing G, D or C are matched by keyword in this order, so text with
                // both 一 and 二 becomes 一等座; e.g. "G123" with "二等" gives "二等座". Other trains only
                // normalize text already containing 硬座 or 硬卧, and anything else stays as
                // recognized.
                if(c.contains("G") || c.contains("D") || c.contains("C") ){
                    if(t.contains("一")){
                        ticketCabinET.setText("一等座");
                    }else if(t.contains("二") || t.contains("锟")){
                        ticketCabinET.setText("二等座");
                    }else if(t.contains("特")){
                        ticketCabinET.setText("特等座");
                    }else if(t.contains("商") || t.contains("务")){
                        ticketCabinET.setText("商务座");
                    }else if(t.contains("无")){
                        ticketCabinET.setText("无座");
                    }else if(t.contains("动") || t.contains("卧")){
                        ticketCabinET.setText("动卧");
                    }
                }else {
                    if(t.contains("硬座")){
                        ticketCabinET.setText("硬座");
                    }else if(t.contains("硬卧")){
                        ticketCabinET.setText("硬卧");
                    }
                }
            }

        }

    }

    /**
     * 识别返回结果是http调用上传ocr
     * @param jObject
     * @param invoiceCodeET
     * @param invoiceNumberET
     * @param invoiceDateET
     * @param invoiceTotalSmallET
     * @param invoiceTotalBigET
     * @param invoiceCheckCodeET
     * @param invoiceTaxFreeET
     * @param invoiceTaxET
     * @param invoiceTaxTotalET
     * @param invoiceBuyerNameET
     * @param invoiceBuyerTaxIdET
     * @param invoiceSellerNameET
     * @param invoiceSellerTaxIdET
     * @param invoiceGoodsNameET
     */
    public static void ShowUpOcr(JSONObject jObject, EditText invoiceCodeET, EditText invoiceNumberET, EditText invoiceDateET, EditText invoiceTotalSmallET, EditText invoiceTotalBigET, EditText invoiceCheckCodeET, EditText invoiceTaxFreeET, EditText invoiceTaxET, EditText invoiceTaxTotalET, EditText invoiceBuyerNameET, EditText invoiceBuyerTaxIdET, EditText invoiceSellerNameET, EditText invoiceSellerTaxIdET, EditText invoiceGoodsNameET){

            // optString returns "" for missing keys, so absent values blank their fields; the
            // small and big total fields are not written.
            invoiceCodeET.setText(jObject.optString("invoicecode"));
            invoiceNumberET.setText(jObject.optString("invoicenum"));//发票号码
            try {
            // "2023-03-15" becomes "2023"+"03"+"15" = "20230315"; a shorter value throws
            // StringIndexOutOfBoundsException, which is printed, and the date field keeps its
            // previous text.
            invoiceDateET.setText(jObject.optString("invoicedate").substring(0, 4)+jObject.optString("invoicedate").substring(5, 7)+jObject.optString("invoicedate").substring(8, 10));//发票日期
            }catch(StringIndexOutOfBoundsException e){
                    e.printStackTrace();
           }

        // Check codes longer than six characters are cut to their last six, e.g. 20 characters
        // down to 6.
        String tt=jObject.optString("fpjym");
            if(tt.length()>6){
                tt=tt.substring(tt.length()-6,tt.length());
            }
                invoiceCheckCodeET.setText(tt);
            // Amounts, names and tax ids are copied as received, without the money or character
            // filters used on OCR text.
            invoiceTaxFreeET.setText(jObject.optString("jaamount"));//不含税价
            invoiceTaxET.setText(jObject.optString("taxamount"));//税额
            invoiceTaxTotalET.setText(jObject.optString("amount"));//价税合计
            invoiceBuyerNameET.setText(jObject.optString("gfname"));//购买方
            invoiceBuyerTaxIdET.setText(jObject.optString("gfsbh"));//购买方识别号
            invoiceSellerNameET.setText(jObject.optString("xfname"));//销售方
            invoiceSellerTaxIdET.setText(jObject.optString("xfsbh"));//销售方识别号
            invoiceGoodsNameET.setText(jObject.optString("hwmc"));//商品名称


    }
    /**
     * 识别返回结果是http调用上传ocr
     * @param jObject
     * @param ticketNumberET
     * @param starStationET
     * @param endStationET
     * @param dateET
     * @param timeET
     * @param rideDate
     * @param ticketCarriageNumberET
     * @param ticketFareET
     * @param ticketPayerET
     * @param ticketCabinET
     */
    public static void ShowUpTrainOcr(JSONObject jObject, EditText ticketNumberET, EditText starStationET, EditText endStationET, EditText dateET, EditText timeET, EditText rideDate, EditText ticketCarriageNumberET, EditText ticketFareET, EditText ticketPayerET, EditText ticketCabinET){

        // Train number is copied unfiltered, while station names and seat number go through
        // StringFilter.
        ticketNumberET.setText(jObject.optString("trainnum"));
        starStationET.setText(StringFilter(jObject.optString("startstation")));
        endStationET.setText(StringFilter(jObject.optString("endstation")));
        try {
            // Same fixed-position date slicing as ShowUpOcr; a malformed date is printed and
            // leaves the field as it was.
            dateET.setText(jObject.optString("traindate").substring(0, 4)+jObject.optString("traindate").substring(5, 7)+jObject.optString("traindate").substring(8, 10));
            }catch(StringIndexOutOfBoundsException e){
                e.printStackTrace();
                }

        ticketCabinET.setText(jObject.optString("seatlevel"));//车票等级
        ticketCarriageNumberET.setText(StringFilter(jObject.optString("seatnum"))); //车厢座位号
        // The fare gets only trim and the B/O to 8/0 mapping, not StringMoneyFilter.
        ticketFareET.setText((jObject.optString("amount")).trim().replace("B","8").replace("O","0").replace("b","8").replace("o","0"));//金额
        ticketPayerET.setText(StringFilter(jObject.optString("username")));//人名


    }

    /**
     * 快速识别后发票数据解析
     * @param str
     */
    public static String OcrInvoiceFilter(String str, String filePath){

        // Stays "" when building the JSON throws, so callers get "" on failure.
        String jsonStr="";
        // These assignments come before the local declarations below and so reset the static QR
        // slots. After those declarations, bare daima, haoma, jiaoyanma, jine and pjlx mean the
        // locals, and the statics are reached only as ShowTxt.x.
        haoma="";
        daima="";
        jiaoyanma="";
        riqi="";
        jine="";
        type="";
        List<String> invoiceInfoList = ParsingStr.extractMessageByRegular(str.replaceAll("\uFFFD",""));

        // Locals collect raw OCR text; digit, letter and money filters are applied only when the
        // JSON is built at the end.
        String daima="",haoma="",riqishijian="",jiaoyanma="",goumaifangshibie="",jine="",shuie="",jiashuiheji="",xiaoshoushibie="";
        // The local pjlx starts "" and shadows the static, which this method neither reads nor
        // writes.
        String pjlx="";
        for(int i=0;i<invoiceInfoList.size();i++){
            if(invoiceInfoList.get(i).contains("发票代码")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    String[] childArr = arr[0].split(":");

                    // The same Coordinates slots as Showtv are written, so boxes from the last
                    // recognition are available to other code whichever method ran.
                    Coordinates.X1 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y1 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R1 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B1 = Integer.parseInt((arr[4].split("="))[1]);

                    daima = childArr[1].trim();
                }
            }
            if(invoiceInfoList.get(i).contains("发票号码")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    String[] childArr = arr[0].split(":");

                    Coordinates.X2 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y2 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R2 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B2 = Integer.parseInt((arr[4].split("="))[1]);

                    haoma = childArr[1].trim();
                }
            }

            if(invoiceInfoList.get(i).startsWith("开票日期")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    String[] childArr = arr[0].split(":");

                    Coordinates.X3 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y3 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R3 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B3 = Integer.parseInt((arr[4].split("="))[1]);
                    // riqishijian keeps 年月日 characters; only dots and hyphens are dropped here.
                    String dateStr = childArr[1].trim();
                    dateStr = dateStr.replace(".", "").replace("-", "");
                    try {
                        // At eleven or more characters the text is kept with a forced leading '2':
                        // "7023年03月15日" becomes "2023年03月15日". Eight digits without 年月日, e.g.
                        // "20230315" or "2023-03-15", become "2023年03月15日"; any other length
                        // leaves riqishijian unchanged.
                        if (dateStr.length() >= 11) {
                            if (!dateStr.substring(0, 1).equals("2")) {
                                dateStr = "2" + dateStr.substring(1, dateStr.length());
                            }
                            riqishijian=dateStr;
                        }else if(dateStr.replace("年", "").replace("月", "").replace("日", "").length()==8){
                            riqishijian=dateStr.substring(0,4)+"年"+dateStr.substring(4,6)+"月"+dateStr.substring(6,8)+"日";
                        }
                    }catch (StringIndexOutOfBoundsException e){
                        riqishijian="";
                    }
                }
            }
            // Values longer than six characters become their last six characters; shorter ones are
            // kept whole, digits being enforced only at the end.
            if(invoiceInfoList.get(i).contains("左上方校验码")){
                String[] arr = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    String[] childArr = arr[0].split(":");
                    Coordinates.X6 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y6 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R6 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B6 = Integer.parseInt((arr[4].split("="))[1]);
                    if(childArr[1].length()>6) {
                        jiaoyanma = childArr[1].substring(childArr[1].length() - 6, childArr[1].length()).trim();
                    }else{
                        jiaoyanma=childArr[1].trim();
                    }
                }
            }
            // Only values longer than six characters overwrite the local; shorter ones keep
            // whatever an earlier entry gave.
            if(invoiceInfoList.get(i).contains("备注校验码")){
                String[] arr = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    String[] childArr = arr[0].split(":");
                    Coordinates.X6 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y6 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R6 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B6 = Integer.parseInt((arr[4].split("="))[1]);
                    if(childArr[1].length()>6) {
                        jiaoyanma = childArr[1].substring(childArr[1].length() - 6, childArr[1].length()).trim();
                    }
                }
            }
            // U+FFFD is stripped again and B/b, O/o are mapped to 8 and 0, as for the on-screen
            // amounts.
            if(invoiceInfoList.get(i).startsWith("合计金额")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if( arr.length>0){
                    String[] childArr = arr[0].split(":");

                    Coordinates.X7 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y7 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R7 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B7 = Integer.parseInt((arr[4].split("="))[1]);

                    jine = childArr[1].trim().replace("\uFFFD","").replace("B", "8").replace("O", "0").replace("b", "8").replace("o", "0");

                }
            }

            // Reads the local pjlx as it stood after the previous entry. For roll invoices ("3")
            // this amount also becomes the tax-included total and the tax is set to "0", and the
            // value skips the letter mapping.
            if(invoiceInfoList.get(i).startsWith("合计小写金额")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if( arr.length>0){
                    String[] childArr = arr[0].split(":");

                    Coordinates.X7 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y7 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R7 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B7 = Integer.parseInt((arr[4].split("="))[1]);

                    if(!pjlx.equals("3")) {
                        jine = childArr[1].trim().replace("\uFFFD","").replace("B", "8").replace("O", "0").replace("b", "8").replace("o", "0");
                    }else {
                        jine=childArr[1].trim();
                        jiashuiheji=jine;
                        shuie="0";

                    }
                }
            }
            // Overwrites only with values longer than six characters, so a short code from the
            // 左上方校验码 entry survives this second pass over the same entry.
            if(invoiceInfoList.get(i).contains("校验码")){
                String[] arr = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    String[] childArr = arr[0].split(":");
                    Coordinates.X6 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y6 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R6 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B6 = Integer.parseInt((arr[4].split("="))[1]);
                    if(childArr[1].length()>6) {
                        jiaoyanma = childArr[1].substring(childArr[1].length() - 6, childArr[1].length()).trim();

                    }
                }
            }
            // Tax and total are stored raw; StringMoneyFilter is applied when the JSON is built.
            if(invoiceInfoList.get(i).startsWith("合计税额")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if( arr.length>0){
                    String[] childArr = arr[0].split(":");

                    Coordinates.X8 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y8 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R8 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B8 = Integer.parseInt((arr[4].split("="))[1]);

                    shuie = childArr[1].trim();
                }
            }
            if(invoiceInfoList.get(i).startsWith("价税合计小写金额")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    String[] childArr = arr[0].split(":");

                    Coordinates.X9 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y9 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R9 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B9 = Integer.parseInt((arr[4].split("="))[1]);

                    jiashuiheji = childArr[1].trim();
                }
            }
            // Starts at "1" for every entry; the branches below decide what pjlx becomes at the
            // end of this pass.
            String pjlxtemp = "1";
            if(invoiceInfoList.get(i).contains("QR码")){
                type="";
                // Each QR entry clears the statics first, so an entry of an unhandled type or with
                // ten or fewer parts leaves nothing staged.
                ShowTxt.haoma = "";
                ShowTxt.daima = "";
                ShowTxt.jine = "";
                ShowTxt.riqi = "";
                ShowTxt.jiaoyanma = "";
                type = "";
                String[] qrArr = invoiceInfoList.get(i).split(",");
                if(invoiceInfoList.get(i).split(":")[1].split("X=")[0].length()>10){
                    String qrcode=invoiceInfoList.get(i).split(":")[1].split("X=")[0];
                }
                // 二维码以逗号分隔：类型,发票代码,发票号码,金额,开票日期,校验码
                if (qrArr.length > 10) {
                    if (qrArr[1].equals("01")) {
                        ShowTxt.daima = qrArr[2];
                        ShowTxt.haoma = qrArr[3];
                        ShowTxt.jine = qrArr[4];
                        ShowTxt.riqi = qrArr[5];
                        ShowTxt.jiaoyanma = "";
                        type = qrArr[1];
                        pjlx = "5";
                    } else if (qrArr[1].equals("04")||qrArr[1].equals("10")) {
                        // 类型10且第8项较长时，金额、日期、校验码各后移一位（同 Showtv）
                        int shift = qrArr[1].equals("10") && qrArr[7].length()>30 ? 1 : 0;
                        ShowTxt.daima = qrArr[2];
                        ShowTxt.haoma = qrArr[3];
                        ShowTxt.jine = qrArr[4 + shift];
                        ShowTxt.riqi = qrArr[5 + shift];
                        ShowTxt.jiaoyanma = qrArr[6 + shift];
                        type = qrArr[1];
                        // Type "04" gives pjlx "1", type "10" gives "2".
                        if(qrArr[1].equals("04")){
                            pjlx="1";
                        }else{
                            pjlx="2";
                        }
                    }
                }
            }
            // Tax ids are kept raw here and reduced to ASCII digits and letters in the JSON call.
            if(invoiceInfoList.get(i).contains("购货方纳税人识别号")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    String[] childArr = arr[0].split(":");
                    Coordinates.X11 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y11 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R11 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B11 = Integer.parseInt((arr[4].split("="))[1]);

                    goumaifangshibie = childArr[1].trim();
                }
            }

            if(invoiceInfoList.get(i).contains("销货方纳税人识别号")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    String[] childArr = arr[0].split(":");

                    Coordinates.X13 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y13 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R13 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B13 = Integer.parseInt((arr[4].split("="))[1]);
                    xiaoshoushibie = childArr[1].trim();
                }
            }
            // Same kind mapping as Showtv, except that roll invoices zero nothing here; the zero
            // tax is set in the 合计小写金额 branch instead.
            if (invoiceInfoList.get(i).startsWith("整体切图")) {

                try {
                String[] arr = invoiceInfoList.get(i).split("\\[");
                if (arr.length > 0) {
                    if ("增值税电子发票".equals(arr[1].split("\\]")[0].trim())) {
                        pjlx = "2";
                    } else if ("增值税发票卷票".equals(arr[1].split("\\]")[0].trim())) {
                        pjlx = "3";
                    } else if ("增值税发票".equals(arr[1].split("\\]")[0].trim())) {
                        pjlx = "1";
                    } else if (arr[1].split("\\]")[0].trim().contains("通行费")) {
                        pjlx = "4";
                    }
                }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            // 票据类型在本轮结束时生效
            if (invoiceInfoList.get(i).startsWith("增值税发票类型")) {
                String[] arr = invoiceInfoList.get(i).split(",");
                String[] arr1 = arr[0].split(":");
                if (arr1[1].trim().equals("专用发票")) {
                    // daima here is the raw OCR text, so spaces or stray characters count towards
                    // the length of 10.
                    if(daima.trim().length()==10){
                        pjlxtemp = "5";
                    }
                }else if (!arr1[1].trim().equals("非专用发票")) {
                    pjlxtemp = pjlx;
                }
            } else {
                pjlxtemp = pjlx;
            }
            // Merges staged QR values into the locals; unlike Showtv the statics are not cleared
            // afterwards and stay set until the next call or QR entry.
            if(invoiceInfoList.get(i).contains("结束识别")){
                if (!ShowTxt.daima.equals("") && !daima.equals(ShowTxt.daima)) {
                    daima = ShowTxt.daima;
                }
                if (!ShowTxt.haoma.equals("") && !haoma.equals(ShowTxt.haoma)) {
                    haoma = ShowTxt.haoma;
                }
                // Compared without 年月日: QR "20230315" against OCR "2023年03月16日" ("20230316")
                // differs, so the QR date is taken.
                if (!ShowTxt.riqi.equals("") && !riqishijian.replace("年", "").replace("月", "").replace("日", "").equals(ShowTxt.riqi)) {
                    riqishijian = ShowTxt.riqi;
                    // The digits-only QR date must pass isValidDate to be rewritten as
                    // "2023年03月15日"; otherwise the raw QR text is kept.
                    if (isValidDate(riqishijian.replaceAll("[^0-9]", ""))) {
                        riqishijian = ShowTxt.riqi.substring(0, 4) + "年" + ShowTxt.riqi.substring(4, 6) + "月" + ShowTxt.riqi.substring(6, 8) + "日";
                    }
                }
                // QR type "01" empties the check code; for other types a staged code of six or
                // more characters replaces it by its last six.
                if (type.equals("01")) {
                    jiaoyanma = "";
                } else if (!"".equals(ShowTxt.jiaoyanma) && ShowTxt.jiaoyanma.length() >= 6) {
                    ShowTxt.jiaoyanma = ShowTxt.jiaoyanma.substring(ShowTxt.jiaoyanma.length() - 6, ShowTxt.jiaoyanma.length());
                    if (!jiaoyanma.equals(ShowTxt.jiaoyanma)) {
                        jiaoyanma = ShowTxt.jiaoyanma;
                    }
                }
                // The QR amount replaces jine, the tax-free amount, not the tax-included total.
                if (!ShowTxt.jine.equals("") && !jine.equals(ShowTxt.jine)) {
                    jine = ShowTxt.jine;
                }
            }
            // Applied at the end of every pass, so branches in the next pass see the updated kind.
            pjlx = pjlxtemp;
        }
        try {
            // The goods list holds one placeholder object with empty name, amount and tax, put at
            // index 0.
            JSONArray jsonArray = new JSONArray();
            JSONObject object =  new JSONObject();
            object.put("goodsname","");
            object.put("goodsamount","");
            object.put("goodstaxamount","");
            jsonArray.put(0, object);
            // Blank arguments fill unused slots; code, number and check code pass through OnlyNum,
            // tax ids through OnlyNumAz, the three amounts through StringMoneyFilter, and the date
            // keeps 年月日.
            jsonStr = JsonUtil.UpOcrJson("",
                    "",
                    OnlyNum(daima),
                    OnlyNum(haoma),
                    riqishijian,
                    OnlyNum(jiaoyanma),
                    "",
                    OnlyNumAz(goumaifangshibie),
                    StringMoneyFilter(jine),
                    StringMoneyFilter(shuie),
                    StringMoneyFilter(jiashuiheji),
                    "",
                    OnlyNumAz(xiaoshoushibie),
                    jsonArray.toString(),
                    "",
                    pjlx,
                    "");

        } catch (UnsupportedEncodingException e) {
            // Both failures are only printed, so the method returns "" instead of throwing.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonStr;
    }



    public static String OcrTrainFilter(String str,String filePath) {
        // Same entry format as the invoice parsers, with U+FFFD stripped first.
        List<String> trainInfoList = ParsingStr.extractMessageByRegular(str.replaceAll("\uFFFD",""));

        // Values are stored raw; station names, seat number, passenger name and class are filtered
        // only in the 结束识别 step, so without that entry they are returned unfiltered.
        String  chePiao="",shiFaZhan="",mudiDi="", faCheShiJian="", zuoWeiHao="",jiaJianShuie="",shenFenZhengHaoMa="",cheXing="";
        for (int i = 0; i < trainInfoList.size(); i++) {

            if (trainInfoList.get(i).contains("车次")) {
                String[] arr  = trainInfoList.get(i).split(",");
                if (arr.length > 0) {
                    String[] childArr = arr[0].split(":");

                    // The same slot numbers as ShowTraintv are used here, except for the start
                    // station.
                    Coordinates.X1 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y1 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R1 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B1 = Integer.parseInt((arr[4].split("="))[1]);

                    // Kept raw here; OnlyNumAz is applied in the JSON call, e.g. "G1234次" becomes
                    // "G1234".
                    chePiao = childArr[1].trim();
                }
            }

            if(trainInfoList.get(i).contains("始发站")){
                String[] arr  = trainInfoList.get(i).split(",");
                if (arr.length > 0 ) {
                    String[] childArr = arr[0].split(":");

                    // Unlike ShowTraintv, this method stores the start-station box, in slot 2.
                    Coordinates.X2 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y2 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R2 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B2 = Integer.parseInt((arr[4].split("="))[1]);

                    String str1 = childArr[1].trim();
                    // The text is cut before the last 站 when 站 is not first, then '#', lowercase
                    // 'i' and one fixed character are dropped, and two other fixed characters are
                    // substituted.
                    if(str1.lastIndexOf("站")>0){
                        shiFaZhan=str1.substring(0,str1.lastIndexOf("站")).replace("#","").replace("i","").replace("\u86b0","").replace("\u580b","\u5733").replace("\u6f2f","\u6df1");
                    }else {
                        shiFaZhan=str1.replace("#","").replace("i","").replace("\u86b0","").replace("\u580b","\u5733").replace("\u6f2f","\u6df1");
                    }
                }
            }

            if(trainInfoList.get(i).contains("目的地")){
                String[] arr  = trainInfoList.get(i).split(",");
                if (arr.length > 0 ) {
                    String[] childArr = arr[0].split(":");

                    Coordinates.X6 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y6 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R6 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B6 = Integer.parseInt((arr[4].split("="))[1]);

                    String str1 = childArr[1].trim();

                    if(str1.lastIndexOf("站")>0){
                        // The destination drops '#', 'i' and the same fixed character, without the
                        // two substitutions used for the start station.
                        mudiDi=str1.substring(0,str1.lastIndexOf("站")).replace("#","").replace("i","").replace("\u86b0","");
                    }else {
                        mudiDi=str1.replace("#","").replace("i","").replace("\u86b0","");
                    }
                }
            }

            if(trainInfoList.get(i).startsWith("日期")){
                String[] arr  = trainInfoList.get(i).split(",");
                if (arr.length > 0 ) {
                    String[] childArr = arr[0].split(":");

                    Coordinates.X3 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y3 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R3 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B3 = Integer.parseInt((arr[4].split("="))[1]);
                    // Only raw values of eleven or more characters are used, and 年月日 are kept:
                    // "2023年03月15日" stays as it is, with hyphens removed and letters mapped to
                    // digits.
                    if(childArr[1].length()>=11) {
                        String strdate = childArr[1].trim().substring(0, 4).replace("B", "8").replace("O", "0").replace("b", "8").replace("o", "0").replace("-", "");
                        String regex1 = "[0-9]*";
                        Pattern   p1 = Pattern.compile(regex1);
                        Matcher m1   = p1.matcher(strdate);

                        faCheShiJian = childArr[1].trim().replace("B", "8").replace("O", "0").replace("b", "8").replace("o", "0").replace("-", "");
                    }

                }
            }
            // Shares slot 3 with 日期, so whichever entry comes later decides that box.
            if(trainInfoList.get(i).startsWith("时间")){
                String[] arr  = trainInfoList.get(i).split(",");
                if (arr.length > 0 ) {
                    String[] childArr = arr[0].split(":");
                    Coordinates.X3 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y3 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R3 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B3 = Integer.parseInt((arr[4].split("="))[1]);

                    String timeStr = childArr[1].trim().replace(".","时") + "分";
                }
            }

            if(trainInfoList.get(i).startsWith("车厢座位号")){
                String[] arr  = trainInfoList.get(i).split(",");
                if (arr.length > 0 ) {
                    String[] childArr = arr[0].split(":");
                    Coordinates.X7 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y7 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R7 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B7 = Integer.parseInt((arr[4].split("="))[1]);

                    zuoWeiHao=childArr[1].trim();
                }
            }

            if(trainInfoList.get(i).startsWith("金额")){
                String[] arr  = trainInfoList.get(i).split(",");
                if (arr.length > 0 ) {
                    String[] childArr = arr[0].split(":");
                    Coordinates.X8 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y8 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R8 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B8 = Integer.parseInt((arr[4].split("="))[1]);
                    // B/b and O/o are mapped to 8 and 0 before the number is extracted.
                    String amountStr =childArr[1].trim().replace("B","8").replace("O","0").replace("b","8").replace("o","0");
                    String regex1 = "[0-9]*";
                    Pattern   p1 = Pattern.compile(regex1);
                    Matcher m1   = p1.matcher(amountStr.replace(".","").replace("*",""));
                    if(m1.matches()){
                        // Keeps the first run of digits plus at most one decimal digit: "12.50"
                        // becomes "12.5", "*45元" becomes "45"; text without digits does not match
                        // and stays unchanged.
                        amountStr = amountStr.replaceAll("^[^0-9]*([0-9]+(\\.[0-9])?).*$", "$1");
                    }else{
                        amountStr = amountStr.replaceAll("^[^0-9]*([0-9]+(\\.[0-9])?).*$", "$1");
                    }
                    jiaJianShuie=StringMoneyFilter(amountStr);

                }
            }

            if(trainInfoList.get(i).startsWith("人名")){
                String[] arr  = trainInfoList.get(i).split(",");
                if (arr.length > 0 ) {
                    String[] childArr = arr[0].split(":");
                    Coordinates.X9 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y9 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R9 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B9 = Integer.parseInt((arr[4].split("="))[1]);
                    // The passenger text is stored here and has digits and letters stripped at
                    // 结束识别.
                    shenFenZhengHaoMa=childArr[1].trim();
                }
            }

            if(trainInfoList.get(i).startsWith("车票级别")){
                String[] arr  = trainInfoList.get(i).split(",");
                if (arr.length > 0 ) {
                    String[] childArr = arr[0].split(":");
                    Coordinates.X9 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y9 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R9 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B9 = Integer.parseInt((arr[4].split("="))[1]);
                    cheXing=childArr[1].trim();
                }
            }

            // Applies the deferred filtering and normalizes the class; it reads chePiao and
            // cheXing, so their entries must come before this one.
            if(trainInfoList.get(i).startsWith("结束识别")){
                cheXing=StringFilter(cheXing);
                String t=cheXing;
                shiFaZhan=StringFilter(shiFaZhan);
                mudiDi=StringFilter(mudiDi);
                zuoWeiHao=StringFilter(zuoWeiHao);
                // After punctuation removal all digits and ASCII letters are dropped, so an id
                // number recognized next to the name is removed.
                shenFenZhengHaoMa=StringFilter(shenFenZhengHaoMa).replaceAll("[0-9]","").replaceAll("[A-Za-z]","");
                if(chePiao.contains("G") || chePiao.contains("D") || chePiao.contains("C") ){
                    if(t.contains("一")){
                        cheXing="一等座";
                    }else if(t.contains("二") || t.contains("锟") || t.contains("=")){
                        cheXing="二等座";
                    }else if(t.contains("特")){
                        cheXing="特等座";
                    }else if(t.contains("商") || t.contains("务")){
                        cheXing="商务座";
                    }else if(t.contains("无")){
                        cheXing="无座";
                    }else if(t.contains("动") || t.contains("卧")){
                        cheXing="动卧";
                    }
                }else {
                    if(t.contains("硬座")){
                        cheXing="硬座";
                    }else if(t.contains("硬卧")){
                        cheXing="硬卧";
                    }
                }
            }
        }

        String jsonStr = "";
        try {
            // Only the train number is filtered in the call; date and fare were already cleaned
            // when they were read.
            jsonStr = JsonUtil.UpTrainOcrJson(OnlyNumAz(chePiao),
                    shiFaZhan,
                    mudiDi,
                    faCheShiJian,
                    zuoWeiHao,
                    jiaJianShuie,
                    shenFenZhengHaoMa,
                    cheXing);

        } catch (UnsupportedEncodingException e) {
            // On failure the error is printed and "" is returned.
            e.printStackTrace();
        }

        return jsonStr;
    }

    /**
     * Reads a plain "label:value" format without coordinates; U+FFFD is not stripped, fields are
     * not cleared first, and only entries that match are written.
     */
    public static void  SaveShowtv (String str, EditText invoiceCodeET, EditText invoiceNumberET, EditText invoiceDateET, EditText invoiceTotalSmallET, EditText invoiceTotalBigET, EditText invoiceCheckCodeET, EditText invoiceTaxFreeET, EditText invoiceTaxET, EditText invoiceTaxTotalET, EditText invoiceBuyerNameET, EditText invoiceBuyerTaxIdET, EditText invoiceSellerNameET, EditText invoiceSellerTaxIdET, EditText invoiceGoodsNameET){
        List<String> invoiceInfoList = ParsingStr.extractMessageByRegular(str);
        for (int i = 0; i < invoiceInfoList.size(); i++) {
            // The length test needs at least one character after the colon: "发票代码:" has length 5
            // and is skipped, which also avoids reading a missing childArr[1].
            if(invoiceInfoList.get(i).startsWith("发票代码:")){
                if(invoiceInfoList.get(i).length()>5) {
                    String[] childArr = invoiceInfoList.get(i).split(":");
                    invoiceCodeET.setText(childArr[1].trim());
                }
            }

            if(invoiceInfoList.get(i).startsWith("发票号码")){
                if(invoiceInfoList.get(i).length()>5) {
                    String[] childArr = invoiceInfoList.get(i).split(":");
                    invoiceNumberET.setText(childArr[1].trim());
                }
            }

            // This entry carries three colon-separated values: date, small total and big total, in
            // that order.
            if(invoiceInfoList.get(i).startsWith("开票日期")){
                if(invoiceInfoList.get(i).length()>5) {
                    String[] childArr = invoiceInfoList.get(i).split(":");
                    // Each part must be at least two characters long before it is written;
                    // childArr[2] and childArr[3] must exist or the call throws.
                    if (childArr[1].length() >= 2) {
                        invoiceDateET.setText(childArr[1].trim());
                    }
                    if (childArr[2].length() >= 2) {
                        invoiceTotalSmallET.setText(childArr[2].trim());
                    }
                    if (childArr[3].length() >= 2) {
                        invoiceTotalBigET.setText(childArr[3].trim());
                    }
                }
            }

            // Both check-code labels write the same field; a later entry of either label replaces
            // the earlier one.
            if(invoiceInfoList.get(i).startsWith("左上方校验码")){
                if(invoiceInfoList.get(i).length()>4) {
                    String[] childArr = invoiceInfoList.get(i).split(":");
                    invoiceCheckCodeET.setText(childArr[1].trim());
                }
            }

            if(invoiceInfoList.get(i).startsWith("备注校验码")){
                if(invoiceInfoList.get(i).length()>4) {
                    String[] childArr = invoiceInfoList.get(i).split(":");
                    invoiceCheckCodeET.setText(childArr[1].trim());
                }
            }

            // The tax-free total is taken as is, without money filtering.
            if(invoiceInfoList.get(i).startsWith("不含税合计")){
                if(invoiceInfoList.get(i).length()>6) {
                    String[] childArr = invoiceInfoList.get(i).split(":");
                    invoiceTaxFreeET.setText(childArr[1].trim());
                }
            }

            if(invoiceInfoList.get(i).startsWith("税额合计")){
                if(invoiceInfoList.get(i).length()>5) {
                    String[] childArr = invoiceInfoList.get(i).split(":");
                    invoiceTaxET.setText(childArr[1].trim());
                }
            }
            // startsWith 价税合计 does not match 税额合计 entries, so the two sums stay apart.
            if(invoiceInfoList.get(i).startsWith("价税合计")){
                if(invoiceInfoList.get(i).length()>5) {
                    String[] childArr = invoiceInfoList.get(i).split(":");
                    invoiceTaxTotalET.setText(childArr[1].trim());
                }
            }

            // Names are split on ':', so a name containing a colon keeps only the part before it.
            if(invoiceInfoList.get(i).startsWith("购方公司名称")){
                if(invoiceInfoList.get(i).length()>7) {
                    String[] childArr = invoiceInfoList.get(i).split(":");
                    invoiceBuyerNameET.setText(childArr[1].trim());
                }
            }

            if(invoiceInfoList.get(i).startsWith("购方纳税人识别号")){
                if(invoiceInfoList.get(i).length()>9) {
                    String[] childArr = invoiceInfoList.get(i).split(":");
                    invoiceBuyerTaxIdET.setText(childArr[1].trim());
                }
            }
            if(invoiceInfoList.get(i).startsWith("销方公司名称")){
                if(invoiceInfoList.get(i).length()>7) {
                    String[] childArr = invoiceInfoList.get(i).split(":");
                    invoiceSellerNameET.setText(childArr[1].trim());
                }
            }
            if(invoiceInfoList.get(i).startsWith("销方纳税人识别号")){
                if(invoiceInfoList.get(i).length()>9) {
                    String[] childArr = invoiceInfoList.get(i).split(":");
                    invoiceSellerTaxIdET.setText(childArr[1].trim());
                }
            }
            if(invoiceInfoList.get(i).startsWith("货物名称")){
                if(invoiceInfoList.get(i).length()>5) {
                    String[] childArr = invoiceInfoList.get(i).split(":");
                    invoiceGoodsNameET.setText(childArr[1].trim());
                }
            }
        }
    }

    /**
     * Clears all fourteen views to "".
     */
    public static void Showtvnull(TextView invoiceCodeTV, TextView invoiceNumberTV, TextView invoiceDateTV, TextView invoiceTotalSmallTV, TextView invoiceTotalBigTV, TextView invoiceCheckCodeTV, TextView invoiceTaxFreeTV, TextView invoiceTaxTV, TextView invoiceTaxTotalTV, TextView invoiceBuyerNameTV, TextView invoiceBuyerTaxIdTV, TextView invoiceSellerNameTV, TextView invoiceSellerTaxIdTV, TextView invoiceGoodsNameTV) {
        invoiceCodeTV.setText("");
        invoiceNumberTV.setText("");
        invoiceDateTV.setText("");
        invoiceTotalSmallTV.setText("");
        invoiceTotalBigTV.setText("");
        invoiceCheckCodeTV.setText("");
        invoiceTaxFreeTV.setText("");
        invoiceTaxTV.setText("");
        invoiceTaxTotalTV.setText("");
        invoiceBuyerNameTV.setText("");
        invoiceBuyerTaxIdTV.setText("");
        invoiceSellerNameTV.setText("");
        invoiceSellerTaxIdTV.setText("");
        invoiceGoodsNameTV.setText("");
    }


    /**
     * When TimeBlockerUtil.shouldSkipExecution() returns true, the cropped pixel data from utils
     * replaces forSave with a new ARGB_8888 bitmap; otherwise forSave is returned unchanged.
     */
    public static Bitmap ShowImage(Utils utils,Bitmap forSave){

        if(TimeBlockerUtil.shouldSkipExecution()){
            int[] modifiedData= utils.getCutImageData();
            int modifiedWidth= utils.getCutImageDataWidth();
            int modifiedHeight= utils.getCutImageDataHeight();

            // 用裁剪后的像素数据创建新的 Bitmap 对象
            forSave = Bitmap.createBitmap(modifiedWidth, modifiedHeight, Bitmap.Config.ARGB_8888);
            // Stride equals width, so rows are read as tightly packed; the array must hold at
            // least width × height ints.
            forSave.setPixels(modifiedData, 0, modifiedWidth, 0, 0, modifiedWidth, modifiedHeight);

        }
       return forSave;

    }


    /**
     * 解析str中各字段的坐标
     * @param str
     * @param invoiceCodeTV
     * @param invoiceNumberTV
     * @param invoiceDateTV
     * @param invoiceTotalSmallTV
     * @param invoiceTotalBigTV
     * @param invoiceCheckCodeTV
     * @param invoiceTaxFreeTV
     * @param invoiceTaxTV
     * @param invoiceTaxTotalTV
     * @param invoiceBuyerNameTV
     * @param invoiceBuyerTaxIdTV
     * @param invoiceSellerNameTV
     * @param invoiceSellerTaxIdTV
     * @param invoiceGoodsNameTV
     */
    public static void Showtvstr (String str,
                                  TextView invoiceCodeTV,
                                  TextView invoiceNumberTV,
                                  TextView invoiceDateTV,
                                  TextView invoiceTotalSmallTV,
                                  TextView invoiceTotalBigTV,
                                  TextView invoiceCheckCodeTV,
                                  TextView invoiceTaxFreeTV,
                                  TextView invoiceTaxTV,
                                  TextView invoiceTaxTotalTV,
                                  TextView invoiceBuyerNameTV,
                                  TextView invoiceBuyerTaxIdTV,
                                  TextView invoiceSellerNameTV,
                                  TextView invoiceSellerTaxIdTV,
                                  TextView invoiceGoodsNameTV){

        // Records only bounding boxes into Coordinates; none of the passed TextViews is written.
        List<String> invoiceInfoList = ParsingStr.extractMessageByRegular(str);
        for(int i=0;i<invoiceInfoList.size();i++){

            // Labels here include the colon, so only entries whose label is followed directly by
            // ':' match.
            if (invoiceInfoList.get(i).contains("发票代码:")) {
                String[] arr  = invoiceInfoList.get(i).split(",");
                if (arr.length > 0) {
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X1 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y1 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R1 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B1 = Integer.parseInt((arr[4].split("="))[1]);
                }
            }


            if(invoiceInfoList.get(i).contains("发票号码:")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if (arr.length > 0) {
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X2 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y2 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R2 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B2 = Integer.parseInt((arr[4].split("="))[1]);
                }
            }

            if(invoiceInfoList.get(i).startsWith("开票日期")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if (arr.length > 0) {
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X3 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y3 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R3 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B3 = Integer.parseInt((arr[4].split("="))[1]);
                }
            }

            if(invoiceInfoList.get(i).contains("左上方校验码")){
                String[] arr = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X6 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y6 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R6 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B6 = Integer.parseInt((arr[4].split("="))[1]);
                }
            }

            if(invoiceInfoList.get(i).contains("备注校验码")){
                String[] arr = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X6 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y6 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R6 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B6 = Integer.parseInt((arr[4].split("="))[1]);
                }
            }
            if(invoiceInfoList.get(i).startsWith("合计金额")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if( arr.length>0){
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X7 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y7 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R7 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B7 = Integer.parseInt((arr[4].split("="))[1]);
                }
            }

            if(invoiceInfoList.get(i).startsWith("合计税额")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if( arr.length>0){
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X8 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y8 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R8 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B8 = Integer.parseInt((arr[4].split("="))[1]);
                }
            }
            if(invoiceInfoList.get(i).startsWith("价税合计小写金额")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X9 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y9 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R9 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B9 = Integer.parseInt((arr[4].split("="))[1]);
                }
            }
            // Matches 购货公司名称, 购货单位纳税人识别号: and 销货公司名称 as written, with the comma-safe split for
            // names.
            if(invoiceInfoList.get(i).contains("购货公司名称")){
                String[] arr  = invoiceInfoList.get(i).split(",(?=[XYRB]=)");
                if(arr.length>0){
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X10 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y10 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R10 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B10 = Integer.parseInt((arr[4].split("="))[1]);
                }
            }

            if(invoiceInfoList.get(i).contains("购货单位纳税人识别号:")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X11 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y11 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R11 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B11 = Integer.parseInt((arr[4].split("="))[1]);

                }
            }
            if(invoiceInfoList.get(i).contains("销货公司名称")){
                String[] arr  = invoiceInfoList.get(i).split(",(?=[XYRB]=)");
                if(arr.length>0){
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X12 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y12 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R12 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B12 = Integer.parseInt((arr[4].split("="))[1]);

                }
            }
            if(invoiceInfoList.get(i).contains("销货单位纳税人识别号")){
                String[] arr  = invoiceInfoList.get(i).split(",");
                if(arr.length>0){
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X13 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y13 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R13 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B13 = Integer.parseInt((arr[4].split("="))[1]);

                }
            }

            // Goods name box uses slot 14, with the same comma-safe split as in Showtv.
            if(invoiceInfoList.get(i).contains("货物名称")){
                String[] arr  = invoiceInfoList.get(i).split(",(?=[XYRB]=)");
                if(arr.length>0){
                    String[] arr1 = arr[0].split(":");

                    Coordinates.X14 = Integer.parseInt((arr[1].split("="))[1]);
                    Coordinates.Y14 = Integer.parseInt((arr[2].split("="))[1]);
                    Coordinates.R14 = Integer.parseInt((arr[3].split("="))[1]);
                    Coordinates.B14 = Integer.parseInt((arr[4].split("="))[1]);

                }
            }

        }

    }


    /**
     * Removes every character in the class below and trims; hyphen and dot are in this class, so
     * "05-12A." becomes "0512A".
     */
    public static String StringFilter(String str) throws PatternSyntaxException {
        // 清除掉所有特殊字符
        String regEx = "[`~!@#$%^&*()_\\-+=|{}':;',\\[\\].<>/?~\uff01@#\uffe5%\u2026\u2026&*\uff08\uff09\u2014\u2014+|{}\u3010\u3011\u2018\uff1b\uff1a\u201d\u201c\u2019\u3002\uff0c\u3001\uff1f\ufe40*-]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }

    /**
     * Same removal as StringFilter except that '.' and '-' are kept, so decimals and signs
     * survive.
     */
    public static String StringMoneyFilter(String str) throws PatternSyntaxException {
        // 清除掉所有特殊字符
        String regEx = "[`~!@#$%^&*()_\\+=|{}':;',\\[\\]<>/?~\uff01@#\uffe5%\u2026\u2026&*\uff08\uff09\u2014\u2014+|{}\u3010\u3011\u2018\uff1b\uff1a\u201d\u201c\u2019\u3002\uff0c\u3001\uff1f\ufe40*]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
          str=m.replaceAll("").trim();

        // Leading zeros are stripped only when MoneyisStrTools.isNumber rejects the text; text it
        // accepts keeps them.
        if(!MoneyisStrTools.isNumber(str)){
            //去除无效的零
            str= str.replaceAll("^[0]+", "");
        }


        // At most one dot is removed, and only if the text is longer than one character: ".5"
        // becomes "5", "12." becomes "12", while "." stays ".".
        if(str.length()>1) {
            if (str.substring(0, 1).equals(".")) {
                str = str.substring(1, str.length());
            } else if (str.substring(str.length() - 1, str.length()).equals(".")) {
                str = str.substring(0, str.length() - 1);
            }
        }
        return str;

    }

    /**
     * True only for a strict yyyyMMdd date whose first two characters are "20": "20230315" passes,
     * "19991231" parses but fails the prefix test, and "20231345" fails parsing.
     */
    public static boolean isValidDate(String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        dateFormat.setLenient(false);
        boolean isValid = true;
        try {
            dateFormat.parse(date);
        } catch (ParseException e) {
            isValid = false;
        }
        if (isValid) {
            // The second test overrides the first only towards false, so both characters must
            // match for a true result.
            isValid=date.substring(0, 1).equals("2");
            if(!date.substring(1, 2).equals("0")) {
                isValid=false;
            }
        }
        return isValid;
    }

    /**
     * Keeps only ASCII digits: "0440-01" becomes "044001"; text without digits becomes "".
     */
    public static String OnlyNum(String str){
        String regEx="[^0-9]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }


    /**
     * Keeps only ASCII digits and letters: "G1 234次" becomes "G1234".
     */
    public static String OnlyNumAz(String str){
        String regEx="[^0-9a-zA-Z]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("").trim();
    }

}
