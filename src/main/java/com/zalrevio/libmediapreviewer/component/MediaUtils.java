/*
 * Picks how previewed media is classified and played: isVideo judges only a path's extension
 * through Android's MIME table, and buildMediaSource wraps the default data source in a disk cache
 * when asked. All cached sources share one SimpleCache, built on first use and kept in a static
 * field.
 */
package com.zalrevio.libmediapreviewer.component;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.Locale;

/**
 * Media helpers of the previewer.
 */
public final class MediaUtils {
    /**
     * 200 << 20 bytes is 200 MiB, the most the LRU evictor lets the cache hold.
     */
    private static final long CACHE_SIZE = 200L << 20;
    private static SimpleCache cache;

    private MediaUtils() {
    }

    /**
     * Whether the path's extension names a video type, e.g. "a.mp4" or "http://h/v.mov?x=1".
     */
    public static boolean isVideo(String path) {
        String name = Uri.parse(path).getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        // Lowercasing with Locale.ROOT lets "A.MP4" match "mp4" in any device locale; an extension
        // the table does not know gives null, hence false.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type != null && type.startsWith("video/");
    }

    /**
     * A source ExoPlayer plays the uri from, read through the previewer's cache when asked.
     */
    public static MediaSource buildMediaSource(Context context, Uri uri, boolean shouldCache) {
        DataSource.Factory factory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "mediapreviewer"));
        if (shouldCache) {
            factory = new CacheDataSource.Factory().setCache(getCache(context)).setUpstreamDataSourceFactory(factory);
        }
        return new ProgressiveMediaSource.Factory(factory).createMediaSource(MediaItem.fromUri(uri));
    }

    /**
     * Synchronized so two callers cannot build two caches, since SimpleCache allows only one
     * instance per directory at a time.
     */
    private static synchronized SimpleCache getCache(Context context) {
        if (cache == null) {
            cache = new SimpleCache(new File(context.getCacheDir(), "mediapreviewer"),
                    new LeastRecentlyUsedCacheEvictor(CACHE_SIZE), new ExoDatabaseProvider(context));
        }
        return cache;
    }
}
