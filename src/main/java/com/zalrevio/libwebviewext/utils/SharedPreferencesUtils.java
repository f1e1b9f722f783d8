/*
 * Stores and reads per-download completion flags in one private preferences file, keyed by the
 * cache key DownloadActivity builds; a key that was never stored reads as false.
 */
package com.zalrevio.libwebviewext.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {

    private static final String PREF_NAME = "webView_downLoadFile_prefs";

    public static void storeDownloadIdentifier(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, true);
        // apply saves to disk in the background, but the new value can be read back at once.
        editor.apply();
    }

    public static boolean getDownloadIdentifier(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, false);
    }
}
