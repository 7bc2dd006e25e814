// Stand-in for OkGo 3 (com.lzy.okgo.interceptor.HttpLoggingInterceptor): an okhttp3 interceptor logging each call, bodies included, to java.util.logging.
package com.lzy.okgo.interceptor;

import java.io.IOException;
import java.util.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

public class HttpLoggingInterceptor implements Interceptor {
    public enum Level {BODY}

    private final Logger logger;
    private java.util.logging.Level colorLevel = java.util.logging.Level.INFO;

    public HttpLoggingInterceptor(String tag) {
        logger = Logger.getLogger(tag);
    }

    // 调用处都为BODY: 总是打印请求和响应的全部
    public void setPrintLevel(Level level) {
    }

    public void setColorLevel(java.util.logging.Level level) {
        colorLevel = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String log = "--> " + request.method() + " " + request.url() + "\n" + request.headers();
        if (request.body() != null) {
            MediaType type = request.body().contentType();
            if (isText(type)) {
                Buffer buffer = new Buffer();
                request.body().writeTo(buffer);
                log += buffer.readUtf8();
            } else {
                log += "(" + type + ", " + request.body().contentLength() + " bytes)";
            }
        }
        logger.log(colorLevel, log);
        // A failed call throws past here without a log line. OkGo's interceptor logs the failure
        // first.
        Response response = chain.proceed(request);
        log = "<-- " + response.code() + " " + response.message() + " " + request.url() + "\n" + response.headers();
        MediaType type = response.body().contentType();
        log += isText(type) ? response.peekBody(Long.MAX_VALUE).string() : "(" + type + ")";
        logger.log(colorLevel, log);
        return response;
    }

    private static boolean isText(MediaType type) {
        if (type == null) return false;
        String subtype = type.subtype();
        return "text".equals(type.type()) || subtype.contains("json") || subtype.contains("xml") || "x-www-form-urlencoded".equals(subtype);
    }
}
