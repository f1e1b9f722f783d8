/*
 * Static helpers for the web view module. They resolve the local www directory, apply colors or
 * images to views from a string, delete or create directories, save a remote image to the device
 * image store, and check whether a video is wider than tall. Color strings go through
 * Color.parseColor, so every color helper except the image branch of setBackground expects a value
 * starting with '#'.
 */
package com.zalrevio.libwebview;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PrefsHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class WebUtils {
    /**
     * Tries the program path from a class looked up by name, then falls back to preference-based
     * storage; the result is never null.
     */
    public static String getWwwDir(Context context) {
        String path = null;
        try {
            Class<?> clazz = Class.forName("com.zalrevio.mobileplatform.workbench.util.MSuperAppUtil");
            Method method = clazz.getMethod("getProgramPath");
            Object obj = method.invoke(null);
            if (obj != null) {
                path = String.valueOf(obj);
                // For example, "/data/p" and "/data/p/" both become "/data/p/www".
                path += (path.endsWith("/") ? "" : "/") + "www";
            }
        } catch (Exception ignored) {

        }
        if (TextUtils.isEmpty(path)) {
            AppPrefs prefs = PrefsHelper.getPrefs(AppPrefs.class);
            // With no identifier the base www directory is used; with identifier "abc" the result
            // is the absolute path of base/abc.
            if (TextUtils.isEmpty(prefs.getIdentifier())) {
                path = FileManager.getWwwDir(context);
            } else {
                File www = new File(FileManager.getWwwDir(context), prefs.getIdentifier());
                path = www.getAbsolutePath();
            }
        }
        return !TextUtils.isEmpty(path) ? path : "";
    }

    static void tintColor(ImageView imageView, String color) {
        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // views sharing the same resource.
        Drawable drawable = DrawableCompat.wrap(imageView.getDrawable().mutate());
        // parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
        // IllegalArgumentException for others.
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(Color.parseColor(color)));
        imageView.setImageDrawable(drawable);
    }

    static void setBackground(final View view, final String color) {
        // A leading '#' means a color; anything else is handed to Glide as an image source and set
        // as the background once it has loaded.
        if (color.startsWith("#")) {
            view.setBackgroundColor(Color.parseColor(color));
        } else {
            Glide.with(view.getContext())
                    .asBitmap()
                    .load(color)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            view.setBackground(new BitmapDrawable(view.getContext().getResources(), resource));
                        }
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        }
    }

    static void tintProgressColor(ProgressBar progressBar, String color) {
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(color));
        // Horizontal clipping from the left edge, so the bar's level reveals the color from left
        // to right.
        progressBar.setProgressDrawable(new ClipDrawable(colorDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL));
    }

    static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // Children are removed first because File.delete fails on a non-empty directory.
        if (file.isDirectory()) {
            // 递归删除
            File[] childFile = file.listFiles();
            if (childFile != null) {
                for (File f : childFile) {
                    deleteFile(f);
                }
            }
        }
        file.delete();
    }

    static void createDirectory(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                return;
            }
            // A regular file with the wanted name is removed so mkdirs can create the directory,
            // along with any missing parents.
            file.delete();
        }
        file.mkdirs();
    }

    static boolean saveImage(Context context, String url) throws ExecutionException, InterruptedException {
        // submit().get() blocks until the bitmap is loaded, so call this off the main thread; load
        // failures surface as ExecutionException.
        Bitmap bitmap = Glide.with(context)
                .asBitmap().load(url).submit().get();
        if (bitmap == null) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            return false;
        }
        ContentValues cv = new ContentValues();
        // Creates a new row in the external images collection and returns the URI its bytes are
        // written to.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        if (uri == null) {
            return false;
        }
        try (OutputStream os = resolver.openOutputStream(uri)) {
            if (os == null) {
                return false;
            }
            // JPEG at quality 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Before Android 10 the media scanner is asked to index the new file. For a content URI
        // the file path is read from the DATA column; for a file URI the path is used directly;
        // any other scheme is not scanned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            switch (uri.getScheme()) {
                case ContentResolver.SCHEME_CONTENT:
                    String[] filePathColumns = {MediaStore.Images.Media.DATA};
                    Cursor c = resolver.query(uri, filePathColumns, null, null, null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            String imagePath = c.getString(0);
                            MediaScannerConnection.scanFile(context, new String[]{imagePath}, null, null);
                        }
                        c.close();
                    }
                    break;
                case ContentResolver.SCHEME_FILE:
                    MediaScannerConnection.scanFile(context, new String[]{uri.getPath()}, null, null);
                    break;
            }
        }
        return true;
    }

    public static boolean isLandscapeVideo(String videoPath) {
        // Both sizes stay 0 if the metadata is missing or cannot be parsed.
        int videoWidth = 0;
        int videoHeight = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header-map overload is the one meant for network URLs; an empty map sends no
            // extra headers.
            retriever.setDataSource(videoPath, new HashMap<String, String>());
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (width != null) {
                videoWidth = Integer.parseInt(width);
            }
            if (height != null) {
                videoHeight = Integer.parseInt(height);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    retriever.close();
                }
            } catch (IOException e) {
                // An IOException from closing is rethrown unchecked via sneakyThrow.
                throw sneakyThrow(e);
            }
        }
        Log.d("TAG", "isLandscapeVideo"+(videoWidth > videoHeight));
        // Examples: 1920x1080 gives true and 1080x1920 gives false; equal sizes, including unknown
        // 0x0, give true.
        return videoWidth >= videoHeight;
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and not checked, so the original exception propagates and this
        // method never returns normally; callers write throw sneakyThrow(e) so the compiler sees
        // the path end.
        throw (T) thrown;
    }
}
