/*
 * Starts the app as a Cordova activity that records the application context, loads the start page
 * and forwards Cordova interface messages to itself.
 */
package com.jalvazo.agency.client;

import android.os.Bundle;

import com.zalrevio.core.APPContext;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaInterfaceImplExtension;

/**
 * The app's start: a Cordova activity whose Cordova interface explains and queues permission
 * requests (CordovaInterfaceImplExtension).
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Done before super.onCreate, so code running during Cordova's start finds a context;
        // APPContext.get() returns null until this call.
        APPContext.set(getApplicationContext());
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }

    @Override
    protected CordovaInterfaceImpl makeCordovaInterface() {
        return new CordovaInterfaceImplExtension(this) {
            @Override
            public Object onMessage(String id, Object data) {
                return MainActivity.this.onMessage(id, data);
            }
        };
    }
}
