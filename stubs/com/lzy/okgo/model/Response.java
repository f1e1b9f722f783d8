// Stand-in for OkGo's response (see com.lzy.okgo.OkGo).
package com.lzy.okgo.model;

import okhttp3.Headers;

public final class Response<T> {

    private final T body;
    /**
     * Stored as given here, while OkGo's own response reads headers from the raw OkHttp response
     * it holds.
     */
    private final Headers headers;
    private final Throwable exception;

    private Response(T body, Headers headers, Throwable exception) {
        this.body = body;
        this.headers = headers;
        this.exception = exception;
    }

    public static <T> Response<T> success(T body, Headers headers) {
        return new Response<>(body, headers, null);
    }

    public static <T> Response<T> error(Headers headers, Throwable exception) {
        return new Response<>(null, headers, exception);
    }

    public T body() {
        return body;
    }

    public Headers headers() {
        return headers;
    }

    public Throwable getException() {
        return exception;
    }
}
