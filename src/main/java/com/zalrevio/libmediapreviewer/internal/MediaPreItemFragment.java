/*
 * Decides off the main thread whether a page's url is a video, then passes the answer to its
 * Callback on the main thread. A successful HEAD response's Content-Type decides; otherwise
 * MediaUtils.isVideo judges the url's extension.
 */
package com.zalrevio.libmediapreviewer.internal;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.zalrevio.libmediapreviewer.R;
import com.zalrevio.libmediapreviewer.component.MediaUtils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stands for an http page until its server says whether it is a video or an image.
 */
public class MediaPreItemFragment extends MediaBaseItemFragment {
    /**
     * One static client shared by every page, so connections and threads are pooled.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private Callback callback;

    public interface Callback {
        void onChecked(boolean isVideo);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected int layoutId() {
        return R.layout.mediapreviewer_fragment_media_pre_item;
    }

    @Override
    protected void initViews(View view) {
        String url = getPath();
        Handler main = new Handler(Looper.getMainLooper());
        // Network calls are not allowed on the main thread, hence the separate thread.
        new Thread(() -> {
            boolean video = isVideo(url);
            // The callback field is read when the posted task runs, so a callback set after
            // initViews still gets the result.
            main.post(() -> {
                if (callback != null) {
                    callback.onChecked(video);
                }
            });
        }, "mediapreviewer-pre-item").start();
    }

    /**
     * The Content-Type of a HEAD request decides; without one, the url's extension.
     */
    private static boolean isVideo(String url) {
        try (Response response = CLIENT.newCall(new Request.Builder().url(url).head().build()).execute()) {
            String type = response.header("Content-Type");
            if (response.isSuccessful() && type != null) {
                return type.startsWith("video/");
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return MediaUtils.isVideo(url);
    }
}
