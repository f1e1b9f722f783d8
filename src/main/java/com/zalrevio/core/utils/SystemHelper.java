package com.zalrevio.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Facts about the running app.
 */
public final class SystemHelper {

    private SystemHelper() {
    }

    /**
     * True when the app is a release build, i.e. not debuggable.
     */
    public static boolean isRelease(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }
}
