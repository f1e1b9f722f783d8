package com.zalrevio.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrevio.core.APPContext;

/**
 * Makes a preferences class (one with a SharedPreferences constructor) over the
 * SharedPreferences file named after it.
 */
public final class PrefsHelper {

    private PrefsHelper() {
    }

    public static <T> T getPrefs(Class<T> type) {
        SharedPreferences prefs = APPContext.get().getSharedPreferences(type.getName(), Context.MODE_PRIVATE);
        try {
            return type.getConstructor(SharedPreferences.class).newInstance(prefs);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type + " needs a public constructor taking SharedPreferences", e);
        }
    }
}
