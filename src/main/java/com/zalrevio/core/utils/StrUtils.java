package com.zalrevio.core.utils;

/**
 * String helpers.
 */
public final class StrUtils {

    private StrUtils() {
    }

    /**
     * The throwable as a message: its class and message, e.g. "java.io.IOException: Canceled".
     */
    public static String transformThrowable(Throwable throwable) {
        return String.valueOf(throwable);
    }
}
