/*
 * These tests start the app through App and check its web view plug-ins. The WebViewExt plug-in is
 * checked for zoom settings and for turning a web download into a DownloadActivity launch with
 * extras. Its exec is checked to accept enableDebug and to reject an unknown action. A script
 * under the www dir is checked to be evaluated after each full page load.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.zalrevio.core.utils.FileManager;
import com.zalrevio.libwebviewext.DownloadActivity;

import org.apache.cordova.App;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * WebViewExtPlugin and InjectJSPlugin, both loaded at start.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewPluginsTest {

    @Test
    public void setsZoomAndOpensTheDownloadScreenForAWebDownload() {
        App app = new App();
        WebSettings settings = app.webView.getSettings();
        // Zoom support, built-in zoom controls and the wide viewport must all be on, while the
        // on-screen zoom buttons stay hidden.
        assertTrue(settings.supportZoom() && settings.getBuiltInZoomControls() && settings.getUseWideViewPort());
        assertFalse(settings.getDisplayZoomControls());

        // Calling the download listener registered on the WebView acts as a download started from
        // the page, with 1536 passed as the content length.
        shadowOf(app.webView).getDownloadListener().onDownloadStart("http://localhost/f?id=1", "ua",
                "attachment; filename=report.pdf", "application/pdf", 1536);
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://localhost/f?id=1", intent.getStringExtra("download_url"));
        assertEquals("report.pdf", intent.getStringExtra("file_name"));
        // 1536 / 1024 = 1.5, so the size extra is expected as "1.5 KB".
        assertEquals("1.5 KB", intent.getStringExtra("file_size"));
        assertEquals("application/pdf", intent.getStringExtra("mime_type"));

        // A quoted file name with a percent sign: the quotes must be dropped and the name kept as
        // written, "100% report.pdf".
        shadowOf(app.webView).getDownloadListener().onDownloadStart("http://localhost/q", "ua",
                "attachment; filename=\"100% report.pdf\"", "application/pdf", 10);
        assertEquals("100% report.pdf", shadowOf(app.activity).getNextStartedActivity().getStringExtra("file_name"));
    }

    @Test
    public void enableDebugIsAnActionAndOthersAreNot() {
        App app = new App();
        String debug = app.exec("WebViewExt", "enableDebug", "[true]");
        // enableDebug sends no callback result, so the single pump inside results finds nothing
        // for its id.
        assertTrue(app.results(debug).isEmpty());
        String other = app.exec("WebViewExt", "other", "[]");
        // An unknown action fails, with "Invalid action" as the first part of the error result.
        App.Message invalid = app.await(other);
        assertFalse(invalid.ok);
        assertEquals("Invalid action", invalid.part(0));
    }

    @Test
    public void injectsTheWwwFileOncePerPageLoad() throws Exception {
        // The script goes to inject/inject.js under the app's www dir and is written before App is
        // built, so it exists at the first page load.
        File js = new File(FileManager.getWwwDir(RuntimeEnvironment.getApplication()), "inject/inject.js");
        js.getParentFile().mkdirs();
        Files.write(js.toPath(), "window.injected = true;".getBytes(StandardCharsets.UTF_8));
        App app = new App();
        // The file's content is expected with a trailing newline added.
        assertEquals("window.injected = true;\n", shadowOf(app.webView).getLastEvaluatedJavascript());

        WebViewClient client = shadowOf(app.webView).getWebViewClient();
        // A marker script is evaluated first, so the next assertions can tell whether the plug-in
        // evaluated its script again.
        app.webView.evaluateJavascript("other", null);
        // onPageFinished with no onPageStarted before it leaves the marker as the last script, so
        // no injection happens.
        client.onPageFinished(app.webView, shadowOf(app.webView).getLastLoadedUrl());
        assertEquals("other", shadowOf(app.webView).getLastEvaluatedJavascript());
        // loadPage runs onPageStarted and then onPageFinished, after which the script is evaluated
        // again.
        app.loadPage();
        assertEquals("window.injected = true;\n", shadowOf(app.webView).getLastEvaluatedJavascript());
    }
}
