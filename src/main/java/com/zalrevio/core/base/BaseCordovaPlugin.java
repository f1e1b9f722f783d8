/*
 * Gives the app's Cordova plug-ins a common base: execute wraps each call's callback and hands it
 * to onExecute, which subclasses override. requestPermission grants at once when every permission
 * is held; otherwise it stores the answer callback under a new request code and asks through the
 * Cordova interface. onRequestPermissionResult later takes that callback back out by its code and
 * reports either granted or the denied permissions.
 */
package com.zalrevio.core.base;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.zalrevio.core.utils.PermissionRequester;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the app's plug-ins: wraps each call's CallbackContext and runs permission requests
 * through the Cordova interface, so that the app's own interface can explain them.
 */
public abstract class BaseCordovaPlugin extends CordovaPlugin {

    protected Activity activity;
    /**
     * The wrapper of the latest call.
     */
    protected CallbackWrapper callback;

    private final AtomicInteger nextRequestCode = new AtomicInteger();
    private final Map<Integer, PermissionRequester.Callback> permissionCallbacks = new ConcurrentHashMap<>();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        activity = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Read again on each call, not only in initialize, so the field follows the current
        // activity.
        activity = cordova.getActivity();
        callback = new CallbackWrapper(callbackContext);
        return onExecute(action, args, callback);
    }

    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        // The default handles no action; returning false tells Cordova the action is unknown.
        return false;
    }

    protected void requestPermission(CallbackWrapper callback, PermissionRequester.Callback permissionCallback, String... permissions) {
        boolean all = true;
        for (String permission : permissions) {
            all &= cordova.hasPermission(permission);
        }
        if (all) {
            permissionCallback.granted();
            return;
        }
        // Codes come from a per-plugin counter starting at 1, so concurrent requests get distinct
        // keys into permissionCallbacks.
        int requestCode = nextRequestCode.incrementAndGet();
        permissionCallbacks.put(requestCode, permissionCallback);
        cordova.requestPermissions(this, requestCode, permissions);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Removing the entry answers each request only once; a code this plugin never issued is
        // ignored.
        PermissionRequester.Callback permissionCallback = permissionCallbacks.remove(requestCode);
        if (permissionCallback == null) {
            return;
        }
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A missing result counts as denied: with permissions [CAMERA, RECORD_AUDIO] and
            // grantResults [GRANTED], denied becomes [RECORD_AUDIO].
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            permissionCallback.granted();
        } else {
            permissionCallback.denied(denied.toArray(new String[0]));
        }
    }
}
