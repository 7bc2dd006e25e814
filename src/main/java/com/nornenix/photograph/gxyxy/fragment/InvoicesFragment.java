package com.nornenix.photograph.gxyxy.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.activity.CaptureActivity;
import com.nornenix.photograph.gxyxy.activity.NewCameraActivity;
import com.nornenix.photograph.gxyxy.activity.OcrActivity;
import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.BaseFragment;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.util.JsonUtil;
import com.nornenix.photograph.gxyxy.util.RxFileTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.util.ToolsConf;
import com.nornenix.photograph.gxyxy.view.NewWebView;
import com.socks.library.KLog;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.config.ISListConfig;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class InvoicesFragment extends BaseFragment implements OnRefreshListener,OnLoadmoreListener {
    private NewWebView webView;
    /**
     * In milliseconds, so 20000 gives the page 20 s to finish before the timeout toast.
     */
    private long timeout=20000; // 20s为设置的超时时长
    /**
     * Replaced on every page start after the previous one is cancelled, so at most one countdown
     * is pending.
     */
    private Timer timer;
    RefreshLayout refreshLayout;
    private final int REQUEST_CODE=0;
    /**
     * call stays empty until the page first triggers the bridge, and receiveEvent forwards nothing
     * while it is empty.
     */
    private String result="",url = "",call = "";
    private String loginticket="";
    @Override
    public int bindLayout() {
        return R.layout.fragment_invoices;
    }

    @Override
    public void initView(View view) {
        webView=findById(view,R.id.webview);
        refreshLayout=findById(view,R.id.refreshLayout);
    }

    @Override
    public void doBusiness(Context mContext) {
        // Both values default to an empty string when nothing is saved under "loginkey" or "url".
        loginticket= SpUtil.getString(mContext,"loginkey","");
        url = SpUtil.getString(mContext,"url","");
        WebSettings settings=webView.getSettings();
        // JavaScript must be on for the page's callback, upevent and downevent functions that this
        // fragment calls.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        refreshLayout.setEnableLoadmore(true);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadmoreListener(this);
        // The login ticket is sent as a query parameter, so the page learns the session from its
        // address.
        webView.loadUrl(url+"/siitapp/jsp/invoice/myInvoiceList.jsp?loginticket="+loginticket);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri mUri=Uri.parse(url);
                KLog.i("----"+ url);
                // A siit link with another authority still returns true below, so it is consumed
                // without any action.
                if (mUri.getScheme().equals("siit")){
                    if (mUri.getAuthority().equals("appinterface")){
                        try {
                            result = mUri.getQueryParameter("param");
                            // The JavaScript function name is fixed, so the page must define a
                            // global callback to receive results.
                            call = "callback";
                            KLog.i(call);
                            // A missing or malformed param throws here and is caught below, and
                            // the link is still consumed.
                            JSONObject json=new JSONObject(result);
                            String optype=json.optString("optype");
                            // Optype values other than 1 to 4 are parsed but do nothing.
                            if ("1".equals(optype)){
                                toSelectorImg();
                            }else if("2".equals(optype)){
                                // The temporary folder is created before the camera is told to
                                // save an image named "temporary" there.
                                RxFileTool.createOrExistsDir(ToolsConf.temporary);
                                Bundle bundle=new Bundle();
                                bundle.putInt("isfrom",2);
                                bundle.putString("path",ToolsConf.temporary);
                                bundle.putString("name","temporary");
                                startActivity(NewCameraActivity.class,bundle);
                            }else if("3".equals(optype)){
                                // Optype 3 calls AppManager's finishAllActivity.
                                AppManager.getAppManager().finishAllActivity();
                            }else if("4".equals(optype)){
                                startActivity(CaptureActivity.class);
                            }
                            KLog.i(result+"     "+call);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }else { return super.shouldOverrideUrlLoading(view,url); }
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Shown on every page start, including redirects, and removed by page finish, a
                // load error or the timeout message.
                showDialog(getActivity(),getString(R.string.loading));
                super.onPageStarted(view, url, favicon);
                //设置定时器，超过超时时长后提示超时。注意设置时长最好大于页面正常加载时间；重定向时先取消上一页的定时器
                if (timer != null) {
                    timer.cancel();
                }
                timer=new Timer();
                TimerTask task=new TimerTask() {
                    @Override
                    public void run() {
                        // The task runs on the Timer's own thread, so it posts to mHandler instead
                        // of touching the UI directly.
                        Message message=new Message();
                        message.what=1;
                        mHandler.sendMessage(message);
                        // The schedule below repeats every 1 ms, so cancelling on the first run
                        // makes the task fire only once.
                        timer.cancel();
                        timer.purge();
                    }
                };
                // First run comes after timeout (20000 ms), then the task stops the timer itself.
                timer.schedule(task,timeout,1);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                //页面加载异常后也去掉弹窗
                dismissDialog();
                KLog.i(request+"  "+error);
                // Stops the countdown so a timeout toast does not follow the error.
                timer.cancel();
                timer.purge();
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                dismissDialog();
                super.onPageFinished(view, url);
                // Logs the cookies the page set for its address, for debugging the session.
                KLog.i("cooks:  "+CookieManager.getInstance().getCookie(url));
                //页面加载完成后取消定时器
                timer.cancel();
                timer.purge();
            }

        });
        // Pull gestures are switched off while the page scrolls mid-content and switched on again
        // at the ends, so they do not compete with the WebView's own scrolling.
        webView.setOnScrollChangeListener(new NewWebView.OnScrollChangeListener() {
            @Override
            public void onPageEnd(int l, int t, int oldl, int oldt) {
                refreshLayout.setEnableLoadmore(true);
                refreshLayout.setEnableRefresh(true);
            }

            @Override
            public void onPageTop(int l, int t, int oldl, int oldt) {
                // At the top only refresh comes back; load-more stays off until the bottom is
                // reached.
                refreshLayout.setEnableRefresh(true);
            }

            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                refreshLayout.setEnableLoadmore(false);
                refreshLayout.setEnableRefresh(false);
            }
        });
        // All three overrides call super, so JavaScript alert, confirm and prompt dialogs behave
        // as the default WebChromeClient does.
        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
    }

    @Override
    public void widgetClick(View v) {

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    @Override
    protected void receiveEvent(Event event) {
        super.receiveEvent(event);
        // Code 14 wraps the data with JsonUtil.toQRcodeJson before passing it on, codes 18 and 19
        // pass it unchanged, and code 17 opens OcrActivity with the data as an image path.
        switch (event.getCode()){
            case 14:
                if (!"".equals(call)){
                    // JSONObject.quote turns the data into a JavaScript string literal, so {"a":1}
                    // becomes callback("{\"a\":1}") and the page gets a string, not an object.
                    webView.evaluateJavascript(call+"("+ JSONObject.quote(JsonUtil.toQRcodeJson("0","4","",event.getData().toString()))+")", null);
                }
                break;
            case 18:
            case 19:
                if (!"".equals(call)){
                    webView.evaluateJavascript(call+"("+JSONObject.quote(event.getData().toString())+")", null);
                }
                break;
            case 17:
                KLog.i( event.getData().toString());
                Bundle bundle=new Bundle();
                // OcrActivity is opened with a fixed id 0, optype "1" and position 0 for the
                // single image.
                bundle.putLong("id",0);
                bundle.putString("optype", "1");
                bundle.putString("imgpath",event.getData().toString());
                bundle.putInt("position",0);
                startActivity(OcrActivity.class,bundle);
                break;
        }
    }
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Multi-select is on, but maxNum caps the choice at one image; the result returns to the
     * hosting activity under request code 2.
     */
    private void toSelectorImg(){
        ISListConfig config = new ISListConfig.Builder()
                // 是否多选
                .multiSelect(true)
                // 确定按钮文字
                .btnText(getString(R.string.str_sure))
                .rememberSelected(false)
                .btnTextColor(Color.WHITE)
                .statusBarColor(Color.parseColor("#d33e3d"))
                // 返回图标ResId
                .backResId(R.mipmap.back)
                .title(getString(R.string.str_import))
                .titleColor(Color.WHITE)
                .titleBgColor(ContextCompat.getColor(getActivity(),R.color.main_head_color))
                .allImagesText(getString(R.string.str_seletorxc))
                .needCrop(false)
                .cropSize(1, 1, 200, 200)
                .needCamera(false)
                .maxNum(1)
                .build();

        // 跳转到图片选择器
        ISNav.getInstance().toListActivity(getActivity(), config, 2);
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        // The spinner closes after 500 ms whatever the page does, because the page does its own
        // reloading.
        this.refreshLayout.finishRefresh(500);
        // When a page is loaded, the page's upevent function does the refresh; with no page yet, a
        // plain reload is used instead.
        if(webView.getUrl() != null){
            webView.loadUrl("javascript:upevent()");
        }else{
            webView.reload();
        }
    }

    @Override
    public void onLoadmore(RefreshLayout refreshLayout) {
        this.refreshLayout.finishLoadmore(500);
        // Same pattern as refresh, but calls the page's downevent function to load more items.
        if(webView.getUrl() != null){
            webView.loadUrl("javascript:downevent()");
        }else{
            webView.reload();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //页面关掉后不再提示超时
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * handleMessage ignores msg.what, so any message sent here is treated as a page load timeout.
     */
    Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 页面加载超时
            dismissDialog();
            showToast(getString(R.string.str_TimeoutException));
        }
    };
}
