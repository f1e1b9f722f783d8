/*
 * Checks under Robolectric what building App produces. The test reads the url its WebView last
 * loaded and checks that four plugin services map to the expected classes. It also checks that
 * APPContext holds the application context. Each plugin entry's service and loaded class are
 * printed before the asserts.
 */
package com.jalvazo.agency.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zalrevio.core.APPContext;
import com.zalrevio.plugin.InjectJSPlugin;
import com.zalrevio.plugin.MFileTransferPlugin;
import com.zalrevio.plugin.MMedia;
import com.zalrevio.plugin.WebViewExtPlugin;

import org.apache.cordova.App;
import org.apache.cordova.PluginEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start; run alone (README) it prints what Cordova loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsCordovaWithTheLaunchPageAndThePlugins() {
        App app = new App();
        String url = shadowOf(app.webView).getLastLoadedUrl();
        System.out.println("launch URL: " + url);
        for (PluginEntry entry : app.pluginEntries()) {
            System.out.println("plug-in " + entry.service + " -> "
                    + app.pluginManager.getPlugin(entry.service).getClass().getName());
        }
        assertEquals("file:///android_asset/www/index.html", url);
        assertTrue(app.pluginManager.getPlugin("MFileTransfer") instanceof MFileTransferPlugin);
        assertTrue(app.pluginManager.getPlugin("MMedia") instanceof MMedia);
        assertTrue(app.pluginManager.getPlugin("WebViewExt") instanceof WebViewExtPlugin);
        // The Whitelist service is expected to be served by InjectJSPlugin.
        assertTrue(app.pluginManager.getPlugin("Whitelist") instanceof InjectJSPlugin);
        // The stored context must be the application context, not the activity itself.
        assertEquals(app.activity.getApplicationContext(), APPContext.get());
    }
}
