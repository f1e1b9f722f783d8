/*
 * Keeps a page's path, options and description in its fragment arguments, so they survive the
 * fragment being recreated, and turns the path into a Uri for loading.
 */
package com.zalrevio.libmediapreviewer.internal;

import android.net.Uri;
import android.os.Bundle;

import com.zalrevio.libmediapreviewer.MediaOptions;

import java.io.File;

/**
 * Base of one page: its path (a local file or an http url), options and description.
 */
public abstract class MediaBaseItemFragment extends MediaBaseFragment {

    private static final String EXTRA_PATH = "extra_path";
    private static final String EXTRA_OPTIONS = "extra_options";
    private static final String EXTRA_DESCRIPTION = "extra_description";

    public static MediaBaseItemFragment newInstance(Class<? extends MediaBaseItemFragment> type, String path,
                                                    MediaOptions options, String description) {
        Bundle args = new Bundle();
        args.putString(EXTRA_PATH, path);
        args.putParcelable(EXTRA_OPTIONS, options);
        args.putString(EXTRA_DESCRIPTION, description);
        // The base factory sets args as the arguments, so the getters below read this same bundle.
        return (MediaBaseItemFragment) newInstance(type, args);
    }

    public String getPath() {
        return getParameters().getString(EXTRA_PATH);
    }

    public String getDescription() {
        return getParameters().getString(EXTRA_DESCRIPTION);
    }

    public MediaOptions getOptions() {
        return getParameters().getParcelable(EXTRA_OPTIONS);
    }

    /**
     * A url keeps its scheme; a plain path is a local file.
     */
    public Uri getUri() {
        String path = getPath();
        return path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path));
    }

    /**
     * Writes into the existing arguments bundle instead of replacing it; the description stays as
     * it was.
     */
    public void setNewArguments(String path, MediaOptions options) {
        getParameters().putString(EXTRA_PATH, path);
        getParameters().putParcelable(EXTRA_OPTIONS, options);
    }
}
