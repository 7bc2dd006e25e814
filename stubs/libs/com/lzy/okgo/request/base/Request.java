// Stand-in for OkGo 3 (com.lzy.okgo.request.base.Request): builds the okhttp3 call, runs it, answers on the main thread.
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

public abstract class Request<T, R extends Request> {
    private final String url;
    private final HttpHeaders headers = new HttpHeaders();
    private Object tag;
    private OkHttpClient client;

    public Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R retryCount(int retryCount) {
        // 调用处都为0：不重试
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R client(OkHttpClient client) {
        this.client = client;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R headers(String key, String value) {
        headers.put(key, value);
        return (R) this;
    }

    /** 请求体, GET为null */
    protected abstract RequestBody generateBody();

    /**
     * 异步执行: 网络在okhttp线程, 回调(onSuccess/onError)都post到主线程;
     * 404和5xx算失败, 被cancelTag取消的请求不回调
     */
    public void execute(final AbsCallback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        Call call;
        try {
            okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(url).tag(tag);
            for (Map.Entry<String, String> entry : OkGo.getInstance().getCommonHeaders().headersMap.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
            for (Map.Entry<String, String> entry : headers.headersMap.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
            RequestBody body = generateBody();
            builder.method(body == null ? "GET" : "POST", body);
            call = (client != null ? client : OkGo.getInstance().getOkHttpClient()).newCall(builder.build());
        } catch (Exception e) {
            main.post(() -> callback.onError(new Response<T>(null, -1, e)));
            return;
        }
        // Only onSuccess or onError is posted here. OkGo also calls the callback's onStart before
        // the request and onFinish after either outcome, and this stub calls neither.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (call.isCanceled()) return;
                main.post(() -> callback.onError(new Response<T>(null, -1, e)));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                int code = response.code();
                try (okhttp3.Response raw = response) {
                    if (code == 404 || code >= 500) {
                        throw new IOException("HTTP " + code + " " + raw.message());
                    }
                    T body = callback.convertResponse(raw);
                    main.post(() -> callback.onSuccess(new Response<>(body, code, null)));
                } catch (Throwable e) {
                    if (!call.isCanceled()) {
                        main.post(() -> callback.onError(new Response<T>(null, code, e)));
                    }
                }
            }
        });
    }
}
