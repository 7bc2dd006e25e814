// Stand-in for OkGo 3 (com.lzy.okgo.request.GetRequest): a GET of the url.
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

import okhttp3.RequestBody;

public class GetRequest<T> extends Request<T, GetRequest<T>> {
    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected RequestBody generateBody() {
        return null;
    }
}
