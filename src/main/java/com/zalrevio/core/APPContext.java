package com.zalrevio.core;

import android.content.Context;

/**
 * The application Context, set once at the app's start.
 */
public final class APPContext {

    private static volatile Context context;

    private APPContext() {
    }

    public static void set(Context context) {
        APPContext.context = context.getApplicationContext();
    }

    public static Context get() {
        return context;
    }
}
