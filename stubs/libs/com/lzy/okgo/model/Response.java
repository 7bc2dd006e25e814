// Stand-in for OkGo 3 (com.lzy.okgo.model.Response): what a callback gets, the converted body or the exception.
package com.lzy.okgo.model;

public class Response<T> {
    private final T body;
    private final int code;
    private final Throwable exception;

    public Response(T body, int code, Throwable exception) {
        this.body = body;
        this.code = code;
        this.exception = exception;
    }

    public T body() {
        return body;
    }

    /** HTTP状态码, 没有响应时为-1 */
    public int code() {
        return code;
    }

    public Throwable getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "Response{code=" + code + (exception != null ? ", exception=" + exception : "") + "}";
    }
}
