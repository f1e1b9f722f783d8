/*
 * Copies an image or video, local or http(s), into the device's MediaStore on one background
 * thread and reports the outcome on the main thread. execute marks the page index in storing,
 * reports a start, and queues save. A task posted to the main thread then clears the mark, shows a
 * toast on success and reports the end. inStore lets callers check whether a page's save is still
 * running.
 */
package com.zalrevio.libmediapreviewer.component;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.zalrevio.libmediapreviewer.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Saves a page's image or video into the device's MediaStore, off the main thread.
 */
public class MediaStoreExecutor {
    private static final String TAG = "MediaStoreExecutor";

    /**
     * One worker thread, so queued saves run one at a time in the order they were requested.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Integer> storing = ConcurrentHashMap.newKeySet();

    public interface Callback {
        /**
         * @param done   false when the save starts, true when it has ended
         * @param result the saved item's uri, or what went wrong
         */
        void onResult(boolean done, String result);
    }

    /**
     * Reports false at once, then true on the main thread when the save has ended; a page
     * already being saved is not saved twice.
     */
    public void execute(Context context, int index, Uri uri, boolean video, Callback callback) {
        // add returns false while the index is already being saved; the duplicate request then
        // gets no callback at all.
        if (!storing.add(index)) {
            return;
        }
        callback.onResult(false, null);
        executor.execute(() -> {
            String result;
            boolean saved = false;
            try {
                result = save(context.getContentResolver(), uri, video).toString();
                saved = true;
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "saving " + uri + " failed", e);
                result = String.valueOf(e.getMessage());
            }
            boolean success = saved;
            String message = result;
            main.post(() -> {
                // Cleared on the main thread before the callback, so inStore(index) is already
                // false when onResult(true, ...) runs.
                storing.remove(index);
                if (success) {
                    Toast.makeText(context, R.string.media_preview_save_success, Toast.LENGTH_SHORT).show();
                }
                callback.onResult(true, message);
            });
        });
    }

    public boolean inStore(int index) {
        return storing.contains(index);
    }

    private static Uri save(ContentResolver resolver, Uri source, boolean video) throws IOException {
        String name = source.getLastPathSegment();
        ContentValues values = new ContentValues();
        // Named after the source's last path segment, e.g. "a.jpg" for ".../a.jpg"; without one,
        // the current time in milliseconds is used.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name == null ? String.valueOf(System.currentTimeMillis()) : name);
        Uri target = resolver.insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (target == null) {
            throw new IOException("the MediaStore refused " + source);
        }
        String scheme = source.getScheme();
        // http and https sources are downloaded through URL.openStream; any other scheme, such as
        // content or file, is opened by the resolver.
        boolean remote = "http".equals(scheme) || "https".equals(scheme);
        try (InputStream in = remote ? new URL(source.toString()).openStream() : resolver.openInputStream(source);
             OutputStream out = resolver.openOutputStream(target)) {
            if (in == null || out == null) {
                throw new IOException("cannot copy " + source + " to " + target);
            }
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
            }
        }
        return target;
    }
}
