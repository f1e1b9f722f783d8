// Stand-in for OkGo's request (see com.lzy.okgo.OkGo): runs one OkHttp call and reports to the
// callback on the main thread.
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;

import okhttp3.Call;

public abstract class Request<T, R extends Request> {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String url;
    private final String method;
    private Object tag;

    protected Request(String url, String method) {
        this.url = url;
        this.method = method;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    public void execute(AbsCallback<T> callback) {
        MAIN.post(() -> callback.onStart(this));
        // Only the URL, method and tag reach OkHttp. OkGo's own request also sends the headers and
        // params set on it, which this stub cannot set.
        okhttp3.Request request = new okhttp3.Request.Builder().url(url).method(method, null).tag(tag).build();
        OkGo.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (!call.isCanceled()) {
                    MAIN.post(() -> callback.onError(Response.error(null, e)));
                }
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                try (okhttp3.Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code() + " " + r.message());
                    }
                    T body = callback.convertResponse(r);
                    MAIN.post(() -> callback.onSuccess(Response.success(body, r.headers())));
                } catch (Throwable e) {
                    if (!call.isCanceled()) {
                        MAIN.post(() -> callback.onError(Response.error(response.headers(), e)));
                    }
                }
            }
        });
    }

    /**
     * Runs on the main thread, for callbacks that report from the transfer thread.
     */
    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }
}
