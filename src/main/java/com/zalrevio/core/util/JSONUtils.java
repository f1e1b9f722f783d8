/*
 * Converts a JSONObject into a map from each key to its value read as a string.
 */
package com.zalrevio.core.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON helpers.
 */
public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * The object's members as strings; null gives null.
     */
    public static Map<String, String> toMap(JSONObject object) throws JSONException {
        if (object == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        // Each value goes through getString, so a JSONException there leaves toMap without
        // returning a map.
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.getString(key));
        }
        return map;
    }
}
