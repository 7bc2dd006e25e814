// Stand-in for OkGo 3 (com.lzy.okgo.callback.StringCallback): the answer body as a String.
package com.lzy.okgo.callback;

public abstract class StringCallback extends AbsCallback<String> {
    @Override
    public String convertResponse(okhttp3.Response response) throws Throwable {
        // A null body throws here, whereas OkGo's string conversion returns null.
        return response.body().string();
    }
}
