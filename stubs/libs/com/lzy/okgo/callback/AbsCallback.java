// Stand-in for OkGo 3 (com.lzy.okgo.callback.AbsCallback): converts the answer off the main thread, then onSuccess/onError on it.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class AbsCallback<T> {
    /** 在网络线程把响应转换成结果 */
    public abstract T convertResponse(okhttp3.Response response) throws Throwable;

    public abstract void onSuccess(Response<T> response);

    public void onError(Response<T> response) {
        if (response.getException() != null) {
            response.getException().printStackTrace();
        }
    }
}
