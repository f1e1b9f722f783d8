package com.zalrevio.core.utils;

import android.content.SharedPreferences;

/**
 * The app's own preferences (see PrefsHelper).
 */
public class AppPrefs {

    public static final String KEY_IDENTIFIER = "identifier";

    private final SharedPreferences prefs;

    public AppPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * The identifier of the current program, "" when none is stored.
     */
    public String getIdentifier() {
        return prefs.getString(KEY_IDENTIFIER, "");
    }
}
