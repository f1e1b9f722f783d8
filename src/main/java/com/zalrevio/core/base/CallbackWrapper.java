package com.zalrevio.core.base;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a plug-in call's results to its JS callbacks. keep(true) returns a wrapper whose results
 * keep the JS callback alive; the wrapper itself never changes, so threads sharing it can't mix
 * their flags up.
 */
public class CallbackWrapper {

    public static final int PARAMS_ERROR = 1001;

    public final CallbackContext callbackContext;
    private final boolean keep;

    public CallbackWrapper(CallbackContext callbackContext) {
        this(callbackContext, false);
    }

    private CallbackWrapper(CallbackContext callbackContext, boolean keep) {
        this.callbackContext = callbackContext;
        this.keep = keep;
    }

    public CallbackWrapper keep(boolean keep) {
        return keep == this.keep ? this : new CallbackWrapper(callbackContext, keep);
    }

    public void success() {
        send(new PluginResult(PluginResult.Status.OK));
    }

    public void success(Object value) {
        send(toResult(value));
    }

    /**
     * Several values go as one multipart result: the JS success callback gets them as its
     * arguments, in order.
     */
    public void success(Object... values) {
        List<PluginResult> parts = new ArrayList<>();
        for (Object value : values) {
            parts.add(toResult(value));
        }
        send(new PluginResult(PluginResult.Status.OK, parts));
    }

    public void error(int code, String msg) {
        JSONObject error = new JSONObject();
        try {
            error.put("errCode", code);
            error.put("errMsg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(new PluginResult(PluginResult.Status.ERROR, error));
    }

    public void paramsError(String msg) {
        error(PARAMS_ERROR, msg);
    }

    private void send(PluginResult result) {
        result.setKeepCallback(keep);
        callbackContext.sendPluginResult(result);
    }

    private static PluginResult toResult(Object value) {
        PluginResult.Status ok = PluginResult.Status.OK;
        if (value == null || value instanceof String) {
            return new PluginResult(ok, (String) value);
        } else if (value instanceof JSONObject) {
            return new PluginResult(ok, (JSONObject) value);
        } else if (value instanceof JSONArray) {
            return new PluginResult(ok, (JSONArray) value);
        } else if (value instanceof Boolean) {
            return new PluginResult(ok, (Boolean) value);
        } else if (value instanceof Integer) {
            return new PluginResult(ok, (Integer) value);
        } else if (value instanceof Number) {
            // PluginResult has no long or double: other numbers go as a float.
            return new PluginResult(ok, ((Number) value).floatValue());
        }
        return new PluginResult(ok, String.valueOf(value));
    }
}
