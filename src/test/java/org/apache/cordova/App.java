package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import com.jalvazo.agency.client.MainActivity;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does and talks to its Cordova bridge as cordova.js does: exec through
 * the _cordovaNative interface, results pulled with retrieveJsMessages.
 */
public class App {
    public final MainActivity activity;
    public final WebView webView;
    public final PluginManager pluginManager;
    private ExposedJsApi bridge;
    private int secret;
    private final List<Message> received = new ArrayList<>();
    private int callbackIds;

    public App() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = (WebView) activity.appView.getView();
        pluginManager = activity.appView.getPluginManager();
        loadPage();
    }

    /**
     * FileProvider keeps its roots per authority for the life of the process, but each
     * Robolectric test has new app dirs: tests that resolve FileProvider URIs clear them first.
     */
    public static void resetFileProvider() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Pumps the main looper until the condition holds, for what other threads post to it. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The plug-ins config.xml declares. */
    public List<PluginEntry> pluginEntries() {
        return activity.pluginEntries;
    }

    /** Finishes a page load, then enables the bridge as cordova.js does (pull mode). */
    public void loadPage() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, activity.launchUrl, null);
        client.onPageFinished(webView, activity.launchUrl);
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, activity.launchUrl, "", "gap_init:0", result);
        secret = Integer.parseInt(result.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    /** cordova.exec(service, action, args): returns the call's callback id. */
    public String exec(String service, String action, String args) {
        String id = service + ++callbackIds;
        try {
            parse(bridge.exec(secret, service, action, id, args));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return id;
    }

    /** Pumps the main looper and the bridge until a result for id has parts starting with first. */
    public Message await(String id, String... first) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            for (Message m : received) {
                if (m.id.equals(id) && m.startsWith(first)) {
                    return m;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no result " + String.join(",", first) + " for " + id + " in " + received);
            }
            pump();
        }
    }

    /** All results received so far for id. */
    public List<Message> results(String id) {
        pump();
        List<Message> out = new ArrayList<>();
        for (Message m : received) {
            if (m.id.equals(id)) {
                out.add(m);
            }
        }
        return out;
    }

    public void pump() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            parse(bridge.retrieveJsMessages(secret, false));
            Thread.sleep(2);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Packed messages: "<length> <message>" repeated; a message: S|F, keep, status, id, payload. */
    private void parse(String packed) {
        int at = 0;
        while (packed != null && at < packed.length()) {
            int space = packed.indexOf(' ', at);
            int length = Integer.parseInt(packed.substring(at, space));
            String message = packed.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            if (message.charAt(0) != 'S' && message.charAt(0) != 'F') {
                continue;
            }
            int idEnd = message.indexOf(' ', message.indexOf(' ') + 1);
            List<String> parts = new ArrayList<>();
            decode(message.substring(idEnd + 1), parts);
            received.add(new Message(message.charAt(0) == 'S', message.charAt(1) == '1',
                    message.substring(message.indexOf(' ') + 1, idEnd), parts));
        }
    }

    private static void decode(String payload, List<String> parts) {
        if (payload.startsWith("M")) {
            int at = 1;
            while (at < payload.length()) {
                int space = payload.indexOf(' ', at);
                int length = Integer.parseInt(payload.substring(at, space));
                decode(payload.substring(space + 1, space + 1 + length), parts);
                at = space + 1 + length;
            }
        } else if (payload.startsWith("s") || payload.startsWith("n")) {
            parts.add(payload.substring(1));
        } else {
            parts.add(payload.equals("N") ? null : payload);
        }
    }

    /** One result: ok (success callback) or not, whether the callback is kept, and its values. */
    public static class Message {
        public final boolean ok;
        public final boolean keep;
        public final String id;
        public final List<String> parts;

        Message(boolean ok, boolean keep, String id, List<String> parts) {
            this.ok = ok;
            this.keep = keep;
            this.id = id;
            this.parts = parts;
        }

        boolean startsWith(String... first) {
            for (int i = 0; i < first.length; i++) {
                if (i >= parts.size() || !first[i].equals(parts.get(i))) {
                    return false;
                }
            }
            return true;
        }

        public String part(int i) {
            return parts.get(i);
        }

        @Override
        public String toString() {
            return (ok ? "ok" : "error") + (keep ? "+" : "") + parts;
        }
    }
}
