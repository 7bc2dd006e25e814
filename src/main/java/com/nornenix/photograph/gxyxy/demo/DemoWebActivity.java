/*
 * Shows a web page in a WebView under the app header, choosing the URL from the "title" intent
 * extra. doBusiness installs the clients: certificate errors cancel the load, and a loading dialog
 * is shown on each page start and dismissed when the page finishes or fails. JavaScript dialogs
 * use the default handling. onDestroy clears the cache, form data, history, cookies and web
 * storage before destroying the WebView.
 */
package com.nornenix.photograph.gxyxy.demo;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.socks.library.KLog;

public class DemoWebActivity extends BaseActivity {
    private String result = "";
    private WebView webView;

    @Override
    public void bindLayout() {
        setContentView(R.layout.fragment_web);
    }

    @Override
    public void initView() {
        LinearLayout layout = (LinearLayout) findById(R.id.head_title_ly);
        webView = (WebView) findViewById(R.id.fm_webview);
        WebSettings webSettings = webView.getSettings();

        //如果访问的页面中有JavaScript，则webview必须设置支持JavaScript
        webSettings.setJavaScriptEnabled(true);

        //启用DOM Storage
        webSettings.setDomStorageEnabled(true);
        // The title extra both sets the header text and chooses which page loads.
        String title = getIntent().getStringExtra("title");
        headTitle.setText(title);

        headBtnRight.setVisibility(View.GONE);
        headTvBack.setVisibility(View.VISIBLE);
        headBtnLeft.setVisibility(View.GONE);
        layout.setVisibility(View.VISIBLE);
        headTvBack.setOnClickListener(this);
        // Only an exact match with "ICP备案号" loads the ICP filing site; any other title loads the
        // fixed app page.
        if(title.equals("ICP备案号"))
            webView.loadUrl("https://beian.miit.gov.cn/");
        else webView.loadUrl("http://newapp.vendor.example/ios.html");

    }

    @Override
    public void doBusiness(Context mContext) {

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load instead of proceeding.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // The default returns false, so the WebView loads the new URL itself.
                return super.shouldOverrideUrlLoading(view, url);
            }

            // 页面开始加载
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                KLog.i(webView.getProgress() + "开始" + url);
                // Shown on every page start and closed by onPageFinished or onReceivedError.
                showDialog("数据获取...");
            }

            //页面完成加载
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                dismissDialog();
                KLog.i(view.getProgress() + "结束" + url);
            }

            //页面加载出错
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                dismissDialog();
                KLog.i("错误" + error.toString());
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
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
    protected void onDestroy() {
        super.onDestroy();
        //清除网页访问留下的缓存
        //由于内核缓存是全局的因此这个方法不仅仅针对webview而是针对整个应用程序.
        webView.clearCache(true);

        //这个api仅仅清除自动完成填充的表单数据，并不会清除WebView存储到本地的数据
        webView.clearFormData();

        //清除当前webview访问的历史记录
        //只会webview访问历史记录里的所有记录除了当前访问记录
        webView.clearHistory();

        // createInstance is called before CookieManager is used, for older platform releases; on
        // Lollipop and later, flush writes the cookie removal to storage.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();

        cookieManager.removeAllCookie();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        }

        // Also clears the DOM storage enabled in initView; destroy comes last because the calls
        // above need a live WebView.
        WebStorage.getInstance().deleteAllData();
        webView.destroy();
    }
}
