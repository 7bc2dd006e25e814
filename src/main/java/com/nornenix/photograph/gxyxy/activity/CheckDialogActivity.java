/*
 * Shows an image verification code that arrives Base64-encoded in the launching intent, takes the
 * user's answer, and checks the invoice by sending a SOAP request to the address saved under
 * "checkurl". Both the refresh and confirm actions run getxml on a worker thread. getxml parses
 * the reply through Xmlutil and posts a Message to mHandler: what 1 carries a new code image, what
 * 2 carries a check result, and what 3 carries a network failure. The handler then reads shared
 * static fields that the parse leaves on Xmlutil (imagetype, errormsg, invoiceresult). On success
 * it closes the activity and sends the reshaped invoice JSON as event 10.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.util.RxImageTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.util.ocrutil.Xmlutil;
import com.socks.library.KLog;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class CheckDialogActivity extends BaseActivity {
    private Button btn_confirm;
    private Button btn_cancel;
    private EditText et_check;
    private TextView refresh_check;
    Animation animation;

    private ImageView showimage_check;
    /**
     * Base address from preferences; getxml appends the service path to it, so it must be loaded
     * before any request starts.
     */
    private String checkurl = "";
    /**
     * Base64 image text, first taken from the intent and then replaced by Xmlutil.imagecontent
     * after each refresh.
     */
    private String imagecode = "";
    private String uuid = "";
    private String ymmj = "";
    private String yzmsj = "";
    private String invoicecode = "";
    private String invoicedate = "";
    private String invoicenumber = "";
    private String totalamount = "";


    @Override
    public void bindLayout() {
        setContentView(R.layout.activity_check);
    }

    @Override
    public void initView() {
        checkurl = SpUtil.getString(this, "checkurl", "");
        animation = AnimationUtils.loadAnimation(this, R.anim.rotate_demo);
        et_check = (EditText) findViewById(R.id.siit_ed_check);
        showimage_check = (ImageView) findViewById(R.id.siit_image_show);
        refresh_check = (TextView) findViewById(R.id.siit_image_refresh);
        btn_confirm = (Button) findViewById(R.id.siit_but_confirm);
        btn_cancel = (Button) findViewById(R.id.siit_but_cancel);
        btn_confirm.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        refresh_check.setOnClickListener(this);
        // getStringExtra returns null for any extra the caller did not put, and these values are
        // passed unchanged into the request XML.
        imagecode = getIntent().getStringExtra("imagecode");
        yzmsj = getIntent().getStringExtra("yzmsj");
        ymmj = getIntent().getStringExtra("ymmj");
        invoicecode = getIntent().getStringExtra("invoicecode");
        invoicedate = getIntent().getStringExtra("invoicedate");
        invoicenumber = getIntent().getStringExtra("invoicenumber");
        uuid = getIntent().getStringExtra("uuid");
        totalamount = getIntent().getStringExtra("totalamount");
        // A decode failure shows a plain background and a toast instead of leaving the view empty
        // or crashing initView.
        try {
            showimage_check.setImageBitmap(RxImageTool.base64ToBitmap(imagecode));
        } catch (Exception e) {
            showimage_check.setImageResource(R.color.bg_color);
            showToast(getStr(R.string.str_errorimg));
        }
        // Sets the input hint from the Xmlutil.imagetype value left by an earlier parse; any type
        // other than 00 to 03 closes the screen.
        yzmtype();
    }


    @Override
    public void doBusiness(Context mContext) {

    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.siit_but_cancel:
                AppManager.getAppManager().finishActivity(this);
                break;
            case R.id.siit_but_confirm:
                KLog.i(getEtStr(et_check));
                // Nothing is sent for empty input; the user only gets a toast asking for the code.
                if (!getEtStr(et_check).equals("")) {
                    showDialog(getStr(R.string.str_checkloading) + "...");
                    // HttpTransportSE.call blocks, so the request runs off the main thread; the
                    // result comes back through mHandler as what 2.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The request XML combines the invoice fields and timing values from
                            // the intent with the code the user typed.
                            String checkxml = Xmlutil.getcheckxml(invoicecode,
                                    uuid, invoicenumber, totalamount,
                                    getEtStr(et_check), invoicedate, yzmsj, ymmj);
                            KLog.i(checkxml);
                            // getxml both posts to mHandler and returns the raw reply; here the
                            // return value is only logged, and it is null on failure.
                            KLog.i(getxml(checkxml, "2"));
                        }
                    }).start();
                } else {
                    showToast(getStr(R.string.str_tocheckcode));
                }
                break;
            case R.id.siit_image_refresh:
                showDialog(getStr(R.string.str_checkloading));
                // A refresh is a type "1" request, whose reply supplies the new image and image
                // type.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String yzmxml = Xmlutil.getyzmxml(invoicecode, invoicenumber, uuid);
                            getxml(yzmxml, "1");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                // The field is cleared at once on the main thread, without waiting for the new
                // image.
                et_check.setText("");
                break;
        }
    }

    /**
     * 处理请求结果
     */
    Handler mHandler = new Handler() {
        // Runs on the main thread, which created this Handler, so the UI can be touched here even
        // though getxml runs on worker threads.
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 1://图形验证码
                    // The hint is updated before the image so it matches the new imagetype; an
                    // unknown type finishes the activity here.
                    yzmtype();
                    dismissDialog();
                    // An empty imagetype means no image came back, so the old image stays in
                    // place.
                    if (!Xmlutil.imagetype.equals("")) {
                        try {
                            showimage_check.setImageBitmap(RxImageTool.base64ToBitmap((String) message.obj));
                        } catch (IllegalArgumentException e) {
                            showimage_check.setImageResource(R.color.bg_color);
                            showToast(getStr(R.string.str_errorimg));
                        }
                    }
                    if (!Xmlutil.errormsg.equals("")) {
                        showToast(Xmlutil.errormsg);
                    }
                    break;
                case 2://结果信息
                    dismissDialog();
                    try {
                        // A non-empty errormsg means the check failed, so the message is shown and
                        // the screen closes without sending an event.
                        if (!Xmlutil.errormsg.equals("")) {
                            showToast(Xmlutil.errormsg);
                            AppManager.getAppManager().finishActivity(CheckDialogActivity.this);
                        } else {
                            KLog.i(Xmlutil.invoiceresult);
                            // Keys are copied under new names in the same object, and the original
                            // keys stay. For example, fpjym is also stored as checkcode and inname
                            // as gfmc.
                            JSONObject json = new JSONObject(Xmlutil.invoiceresult);
                            json.put("invoicecode", json.optString("invoicecode"));
                            json.put("invoicenum", json.optString("invoicenum"));
                            // Only the characters 年 and 月 are replaced, so "X年Y月Z" becomes
                            // "X-Y-Z"; any other character stays.
                            json.put("invoicedate", json.optString("invoicedate").replace("年", "-").replace("月", "-"));
                            json.put("checkcode", json.optString("fpjym"));
                            json.put("jamount", json.optString("goodscamount"));
                            json.put("totalamount", json.optString("totalamount"));
                            json.put("gfmc", json.optString("inname"));
                            json.put("gfnsrsbh", json.optString("inaccount"));
                            json.put("xfmc", json.optString("outname"));
                            json.put("xfnsrsbh", json.optString("outaccount"));
                            json.put("goodsname", json.optString("goodsname"));
                            json.put("fplx", json.optString("fplx"));
                            // The activity is finished first, and then event 10 with the JSON
                            // string goes to the EventBus subscribers.
                            AppManager.getAppManager().finishActivity(CheckDialogActivity.this);
                            EventBusUtil.sendEvent(new Event<>(10, json.toString()));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    dismissDialog();
                    KLog.i((String) message.obj);
                    // obj is null for any failure other than a timeout or an unknown host, so
                    // those failures close the dialog without a toast.
                    if (message.obj != null) {//超时、找不到服务器时的提示
                        showToast((String) message.obj);
                    }
                default:
                    break;
            }
        }
    };

    /**
     * 发送SOAP请求并解析返回的Xml
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private String getxml(String checkxml, String type) {
        Message msg = new Message();
        // The endpoint is checkurl plus a fixed path; with an empty checkurl, only the path
        // remains and the call fails into the error branch.
        String url = checkurl + "/services/AutoImageCenter.ws";
        String nameSpace = "http://imageCenter.web.com";
        String method = "ImageInterfaceService";
        SoapObject request = new SoapObject(nameSpace, method);
        SoapObject rpc = new SoapObject();
        request.addProperty("param", checkxml);
        // 设置soap请求信息，并指定版本号
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
        envelope.bodyOut = request;
        // dotNet changes how ksoap2 writes the envelope so that .NET web services accept it.
        envelope.dotNet = true;// 设置是否调用的是.Net开发的 WebService
        envelope.setOutputSoapObject(request);
        // A 120000 ms (two minute) timeout; when it runs out, a SocketTimeoutException leads to
        // the timeout toast.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(url, 120000);
        try {
            // An empty SOAP action is sent; the method is identified only by the request body's
            // namespace and name.
            androidHttpTransport.call("", envelope);
            Object result = envelope.getResponse();
            // Type "1" is a code-image request, and any other type is treated as a check request.
            if ("1".equals(type)) {
                Xmlutil.parseXMLWithPull(result.toString());
                // Keeping the new image in the field also makes it the value later read from
                // imagecode.
                imagecode = Xmlutil.imagecontent;
                msg.what = 1;
                msg.obj = imagecode;
            } else {
                // errormsg is cleared before the check reply is parsed, so a message left from an
                // earlier parse reaches handler case 2 only if this parse sets it again.
                Xmlutil.errormsg = "";
                Xmlutil.parseXMLWithPull(result.toString());
                msg.what = 2;
                msg.obj = result.toString();
            }
            mHandler.sendMessage(msg);
            return result.toString();
        } catch (Exception e) {
            // For a check request the dialog is also closed here, in addition to the close done by
            // handler case 3.
            if (type.equals("2")) {
                dismissDialog();
            }
            // Only these two exception types get a message; any other failure leaves obj null.
            if (e instanceof SocketTimeoutException) {
                msg.obj = getStr(R.string.str_TimeoutException);
            } else if (e instanceof UnknownHostException) {
                msg.obj = getStr(R.string.str_UnknownHostException);
            }
            msg.what = 3;
            mHandler.sendMessage(msg);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 验证码类型,并设置提示文字
     */
    private void yzmtype() {
        // Each code maps to its own hint string: 01, 02, 03 and 00. Any other value shows a toast
        // and closes the activity.
        if (Xmlutil.imagetype.equals("01"))
            et_check.setHint(getStr(R.string.str_ethintR));
        else if (Xmlutil.imagetype.equals("02"))
            et_check.setHint(getStr(R.string.str_ethintY));
        else if (Xmlutil.imagetype.equals("03"))
            et_check.setHint(getStr(R.string.str_ethintB));
        else if (Xmlutil.imagetype.equals("00"))
            et_check.setHint(getStr(R.string.str_ethintA));
        else {
            AppManager.getAppManager().finishActivity(this);
            showToast(getStr(R.string.str_errnull));
        }
    }
}
