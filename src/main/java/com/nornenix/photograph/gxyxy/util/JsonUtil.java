/*
 * Builds and reads the JSON strings exchanged for invoice and train-ticket recognition, and copies
 * parsed fields into EditText controls. The to*Json methods wrap a result, an operation type, an
 * error message and a payload in a {"data":{...}} envelope. UpOcrJson and UpTrainOcrJson instead
 * emit flat objects and then URL-encode them as UTF-8. The Show* methods parse a response and fill
 * the given controls, and some of them also write the static checkstatus here and static fields in
 * ShowTxt and Xmlutil. Totalamount, Taxamount and InvoiceMd5 pull single values out of one JSON
 * object, falling back to zero or an empty string when parsing fails.
 */
package com.nornenix.photograph.gxyxy.util;

import android.widget.EditText;

import com.nornenix.photograph.gxyxy.util.ocrutil.ShowTxt;
import com.nornenix.photograph.gxyxy.util.ocrutil.Xmlutil;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	//生成提交的Json
	public static String toOcrJson(String result,
                                   String optype,
                                   String errormsg,
                                   String invoicecode,
                                   String invoicenum,
                                   String invoicedate,
                                   String checkcode,
                                   String jamount,
                                   String totalamount,
                                   String gfmc,
                                   String gfnsrsbh,
                                   String xfmc,
                                   String xfnsrsbh,
                                   String goodsname) {
		// Output shape is {"data":{"result":..,"optype":..,"errormsg":..,"param":{invoice
		// fields}}}. The three header values are placed between literal quotes as given. Every
		// param value passes through JSONObject.quote, which adds the surrounding quotes and
		// escapes quotes, backslashes and control characters.
		StringBuffer temp=new StringBuffer("{\"data\":");
		temp.append("{\"result\":\""+result+"\",");
		temp.append("\"optype\":\""+optype+"\",");
		temp.append("\"errormsg\":\""+errormsg+"\",");
		temp.append("\"param\":");
		temp.append("{\"invoicecode\":"+JSONObject.quote(invoicecode)+",");
		temp.append("\"invoicenum\":"+JSONObject.quote(invoicenum)+",");
		// Only dates longer than nine characters are sent. A full ten-character yyyy-MM-dd value
		// passes, while a compact eight-character yyyyMMdd value becomes an empty string.
		temp.append("\"invoicedate\":"+JSONObject.quote(invoicedate.length()>9?invoicedate:"")+",");
		temp.append("\"checkcode\":"+JSONObject.quote(checkcode)+",");
		temp.append("\"jamount\":"+JSONObject.quote(jamount)+",");
		temp.append("\"totalamount\":"+JSONObject.quote(totalamount)+",");
		temp.append("\"gfmc\":"+JSONObject.quote(gfmc)+",");
		temp.append("\"gfnsrsbh\":"+JSONObject.quote(gfnsrsbh)+",");
		temp.append("\"xfmc\":"+JSONObject.quote(xfmc)+",");
		temp.append("\"xfnsrsbh\":"+JSONObject.quote(xfnsrsbh)+",");
		temp.append("\"goodsname\":"+JSONObject.quote(goodsname)+"}}}");
		return temp.toString();
	}
	
	//生成提交的Json
	public static String toQRcodeJson(String result,
                                      String optype,
                                      String errormsg,
                                      String param) {
		// Uses the same envelope as toOcrJson, but param is a single string value placed between
		// quotes as given instead of a nested object. toImgsJson and toLoginJson build the
		// identical shape.
		StringBuffer temp=new StringBuffer("{\"data\":");
		temp.append("{\"result\":\""+result+"\",");
		temp.append("\"optype\":\""+optype+"\",");
		temp.append("\"errormsg\":\""+errormsg+"\",");
		temp.append("\"param\":\""+param+"\"}}");
		return temp.toString();
	}
	
	//生成提交的Json
	public static String toImgsJson(String result,
                                    String optype,
                                    String errormsg,
                                    String filepath) {
		StringBuffer temp=new StringBuffer("{\"data\":");
		temp.append("{\"result\":\""+result+"\",");
		temp.append("\"optype\":\""+optype+"\",");
		temp.append("\"errormsg\":\""+errormsg+"\",");
		temp.append("\"param\":\""+filepath+"\"}}");
		return temp.toString();
	}
	
	//生成提交的Json
	public static String toLoginJson(String result,
                                     String optype,
                                     String errormsg,
                                     String param) {
		StringBuffer temp=new StringBuffer("{\"data\":");
		temp.append("{\"result\":\""+result+"\",");
		temp.append("\"optype\":\""+optype+"\",");
		temp.append("\"errormsg\":\""+errormsg+"\",");
		temp.append("\"param\":\""+param+"\"}}");
		return temp.toString(); 
	}
	//解析返回的Json成Md5
	public static String InvoiceMd5(String json){
		try{
			String code=null;
			JSONObject object=new JSONObject(json);
			// optString returns an empty string for a missing key, so the result is the trimmed
			// code followed directly by the trimmed number. For example, " 123 " and "456" give
			// "123456". Only input that fails to parse reaches the catch and yields "".
			code=object.optString("invoicecode").trim()+object.optString("invoicenum").trim();			
			return code;
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}
	
	//返回的Json成总金额
	public static BigDecimal Totalamount(String json){
		try{
			JSONObject object=new JSONObject(json);
			String sum=object.optString("totalamount").trim();
			// A missing totalamount key yields "", and new BigDecimal("") throws
			// NumberFormatException. A missing or non-numeric amount therefore falls through to
			// the zero returned after the catch. For example, "12.50" gives 12.50 with scale 2.
			BigDecimal totalamount=new BigDecimal(sum);
			return totalamount;
		}catch(Exception e){
			e.printStackTrace();
		}
		return new BigDecimal(0);
		
	}
	//返回的Json成税额
		public static BigDecimal Taxamount(String json){
			try{
				JSONObject object=new JSONObject(json);
				// Uses the same zero fallback as Totalamount, reading the taxamount key instead.
				String sum=object.optString("taxamount").trim();
				BigDecimal taxamount=new BigDecimal(sum);
				return taxamount;
			}catch(Exception e){
				e.printStackTrace();
			}
			return new BigDecimal(0);
			
		}
	
	/**
	 * Holds the last checkstatu value read by Showjson. It starts as "0" before any parse has
	 * happened.
	 */
	public static String checkstatus="0";
	public static String UpOcrJson(String invoiceid,
                                   String invoicetype,
                                   String invoicecode,
                                   String invoicenum,
                                   String invoicedate,
                                   String checkcode,
                                   String buyname,
                                   String buynsrsbh,
                                   String amount,
                                   String taxamount,
                                   String totalamount,
                                   String salesname,
                                   String salesnsrsbh,
                                   String goodslist,
                                   String checkstatu,
                                   String mima1,
                                   String isonline) throws UnsupportedEncodingException{
		// Builds one flat object rather than the data envelope. The Invoicetype and Invoicedate
		// keys are capitalised, and Showjson reads Invoicedate back with the same capital I.
		StringBuffer temp=new StringBuffer("{\"invoiceid\":"+JSONObject.quote(invoiceid)+",");
		temp.append("\"Invoicetype\":\""+invoicetype+"\",");
		temp.append("\"invoicecode\":"+JSONObject.quote(invoicecode)+",");
		temp.append("\"invoicenum\":"+JSONObject.quote(invoicenum)+",");
		temp.append(invoicedate.length()>9?"\"Invoicedate\":"+JSONObject.quote(invoicedate)+",":"\"Invoicedate\":\"\",");
		temp.append("\"checkcode\":"+JSONObject.quote(checkcode)+",");
		temp.append("\"buyname\":"+JSONObject.quote(buyname)+",");
		temp.append("\"buynsrsbh\":"+JSONObject.quote(buynsrsbh)+",");
		temp.append("\"amount\":"+JSONObject.quote(amount)+",");
		// When isonline is non-empty, its text becomes an extra key name whose value is invoiceid.
		// An empty isonline adds nothing, so the comma chain stays intact.
		temp.append(!isonline.isEmpty()?"\""+isonline+"\":"+JSONObject.quote(invoiceid)+",":"");
		temp.append("\"taxamount\":"+JSONObject.quote(taxamount)+",");
		temp.append("\"totalamount\":"+JSONObject.quote(totalamount)+",");
		temp.append("\"salesname\":"+JSONObject.quote(salesname)+",");
		temp.append("\"salesnsrsbh\":"+JSONObject.quote(salesnsrsbh)+",");
		temp.append("\"mima1\":\""+mima1+"\",");
		temp.append("\"mima2\":\"\",");
		temp.append("\"mima3\":\"\",");
		temp.append("\"mima4\":\"\",");
		temp.append("\"checkstatu\":\""+checkstatu+"\",");
		// goodslist is inserted as raw JSON text, so the caller must pass an already serialized
		// array or object rather than a plain string.
		temp.append("\"goodslist\":"+goodslist+",");
		temp.append("\"area\":{");
		temp.append("\"leftx\":\"\",");
		temp.append("\"lefty\":\"\",");
		temp.append("\"rightx\":\"\",");
		temp.append("\"righty\":\"\"}}");
		// The whole object is URL-encoded as UTF-8, so braces, quotes and non-ASCII names become
		// %XX sequences and spaces become '+'.
		return URLEncoder.encode(temp.toString(),"utf-8");
	}
	//解析返回的json，显示入到控件
	public static void Showjson(String json,EditText invoicecode,
			EditText invoicenum,EditText invoicedate,EditText fplx,
			EditText gfnsrsbh,EditText checkcode,EditText amount,EditText taxamount,
			EditText totalamount,EditText buyname,EditText buynsrsbh,
			EditText salesname,EditText salesnsrsbh,EditText goods,EditText invoiceid){
		try{
			JSONObject object=new JSONObject(json);
			// The default "0" applies only when checkstatu is missing. The value is copied into
			// the static field so that it outlives this call.
			String checkstatu=object.optString("checkstatu","0");
			checkstatus=checkstatu;			
			
			invoicecode.setText(object.optString("invoicecode"));
			invoicenum.setText(object.optString("invoicenum"));
			checkcode.setText(object.optString("checkcode"));
			amount.setText(object.optString("amount"));
			taxamount.setText(object.optString("taxamount"));
			totalamount.setText(object.optString("totalamount"));
			buyname.setText(object.optString("buyname"));
			buynsrsbh.setText(object.optString("buynsrsbh"));
			salesname.setText(object.optString("salesname"));
			salesnsrsbh.setText(object.optString("salesnsrsbh"));
			invoiceid.setText(object.optString("invoiceid"));
			// mima1 carries back the value that UpOcrJson sends under that key, and it is stored
			// in ShowTxt.pjlx.
			ShowTxt.pjlx=object.optString("mima1");
			// If goodslist is missing, array is null and the loop throws. The catch then prints
			// the trace, so the goods and date controls stay unchanged while the fields set above
			// keep their new text. Goods names are joined with no separator.
			JSONArray array=object.optJSONArray("goodslist");
			String goodsname="";
			for(int i=0;i<array.length();i++){
				goodsname+=array.getJSONObject(i).optString("goodsname");
			}
			goods.setText(goodsname);
			// Converts yyyy-MM-dd to yyyyMMdd by taking characters 0-3, 5-6 and 8-9. A value
			// shorter than ten characters throws here and is caught.
			invoicedate.setText(object.optString("Invoicedate").substring(0, 4)+
					object.optString("Invoicedate").substring(5, 7)+
					object.optString("Invoicedate").substring(8, 10));
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	//解析返回的json，显示入到控件
	public static void ShowCheckjson(String json,EditText invoicecode,EditText invoicenum,EditText invoicedate,EditText fplx,
                                     EditText gfnsrsbh,EditText checkcode,EditText amount,EditText taxamount,
                                     EditText totalamount,EditText buyname,EditText buynsrsbh,
                                     EditText salesname,EditText salesnsrsbh,EditText goods){
		try{
			JSONObject object=new JSONObject(json);
			invoicecode.setText(object.optString("invoicecode"));
			invoicenum.setText(object.optString("invoicenum"));
			// Unlike Showjson, this method guards short dates. A value under ten characters clears
			// the field; otherwise yyyy-MM-dd becomes yyyyMMdd.
			invoicedate.setText(object.optString("invoicedate").length()<10?"":object.optString("invoicedate").substring(0, 4)+
					object.optString("invoicedate").substring(5, 7)+
					object.optString("invoicedate").substring(8, 10));		
			Xmlutil.fplx=object.optString("fplx");
			amount.setText(object.optString("jamount"));
			taxamount.setText(object.optString("taxamount"));
			totalamount.setText(object.optString("totalamount"));
			// Buyer name and tax number are overwritten only when inaccount is non-empty. Text
			// already in those controls survives a response without a buyer account.
			if(!object.optString("inaccount").isEmpty()){
			buyname.setText(object.optString("inname"));}
			if(!object.optString("inaccount").isEmpty()){
			buynsrsbh.setText(object.optString("inaccount"));}
			salesname.setText(object.optString("outname"));
			salesnsrsbh.setText(object.optString("outaccount"));
			JSONArray array=object.optJSONArray("ckinvoiceitem");
			String goodsname="";
			// Names are joined with commas and no trailing comma. For example, items A, B and C
			// give "A,B,C", one item gives just its name, and an empty array gives "".
			for(int i=0;i<array.length();i++){
				if(i==array.length()-1){
				goodsname+=array.getJSONObject(i).optString("goodsname");}
				else
					goodsname+=array.getJSONObject(i).optString("goodsname")+",";
			}
			goods.setText(goodsname);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	//返回自动上传检测结果json
	static public String AtoAUploadJson(String result,String msg){
		// Built with JSONObject.put, so the library escapes both values. If a JSONException
		// occurs, the partly filled object is still serialized and returned.
		JSONObject object=new JSONObject();
		try {
			object.put("result",result );
			object.put("msg",msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object.toString();
	}
	//返回的json转成显示用
	static public void ShowAutoCheckjson(String json, JSONArray array, EditText invoicecode, EditText invoicenum, EditText invoicedate, 
			EditText fplx, EditText gfnsrsbh, EditText checkcode, EditText amount, EditText taxamount, EditText totalcapital,
			EditText buyname,EditText buynsrsbh, EditText salesname, EditText salesnsrsbh, EditText goods){
		try{
			JSONObject object=new JSONObject(json);
			// Field names here follow the auto-check response (invKind, invAmount, buyTaxNum and
			// so on), not the keys used by ShowCheckjson.
			Xmlutil.fplx=object.optString("invKind");
			amount.setText(object.optString("invAmount"));//不含税金额
			// Falls back to totalInvAmount when invAmount is absent or blank, judged by the
			// control's trimmed text after the first write.
			if(amount.getText().toString().trim().isEmpty()){
				amount.setText(object.optString("totalInvAmount"));
			}
			taxamount.setText(object.optString("totalInvTaxAmount"));
			totalcapital.setText(object.optString("totalMoneyLower"));
			// As in ShowCheckjson, the buyer fields change only when buyTaxNum is present.
			if(!object.optString("buyTaxNum").isEmpty()){
				buyname.setText(object.optString("buyName"));
			}
			if(!object.optString("buyTaxNum").isEmpty()){
				buynsrsbh.setText(object.optString("buyTaxNum"));
			}
			salesname.setText(object.optString("sellName"));
			salesnsrsbh.setText(object.optString("sellTaxNum"));
			String goodsname="";
			// Goods come from the separately passed array, not from json, and are comma-joined
			// from each item's "goods" key. A null array throws here, after all the other fields
			// are already set.
			for(int i=0;i<array.length();i++){
				if(i==array.length()-1){
					goodsname+=array.getJSONObject(i).optString("goods");}
				else
					goodsname+=array.getJSONObject(i).optString("goods")+",";
			}
			goods.setText(goodsname);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	//车票转Json
	static public String UpTrainOcrJson(String cc,
			String start, String end, String date, String zwnum, String money,
			String name,String xibie) throws UnsupportedEncodingException {
		// Every value goes through JSONObject.quote before the flat object is URL-encoded as
		// UTF-8.
		StringBuffer temp = new StringBuffer("{\"cc\":" + JSONObject.quote(cc) + ",");
		temp.append("\"start\":" + JSONObject.quote(start) + ",");
		temp.append("\"end\":" + JSONObject.quote(end) + ",");
		temp.append("\"zwnum\":" + JSONObject.quote(zwnum) + ",");
		temp.append("\"xibie\":" + JSONObject.quote(xibie) + ",");
		temp.append("\"date\":" + JSONObject.quote(date) + ",");
		temp.append("\"money\":" + JSONObject.quote(money) + ",");
		temp.append("\"name\":" + JSONObject.quote(name) + "}");
		return URLEncoder.encode(temp.toString(), "utf-8");
	}
	//显示车票Json
	static public void ShowTrainjson(String json,EditText cc,EditText start,EditText end,EditText date,EditText runtime,
			EditText creatdate,EditText zwnum,EditText jiage,EditText name,EditText xibie){
		try{
			JSONObject object=new JSONObject(json);
			cc.setText(object.optString("cc"));
			start.setText(object.optString("start"));
			end.setText(object.optString("end"));
			// Applies the same ten-character guard and yyyy-MM-dd to yyyyMMdd conversion as
			// ShowCheckjson.
			date.setText(object.optString("date").length()<10?"":object.optString("date").substring(0, 4)+
				object.optString("date").substring(5, 7)+
				object.optString("date").substring(8, 10));
			zwnum.setText(object.optString("zwnum"));
			jiage.setText(object.optString("money"));
			name.setText(object.optString("name"));
			xibie.setText(object.optString("xibie"));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
