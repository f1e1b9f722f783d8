/*
 * Evaluates a JavaScript file from the app's www directory in the web view after each page
 * finishes loading. onMessage turns a page-start event into a reset of the per-instance flag and a
 * page-finish event into an injection attempt, then still passes every message to the superclass.
 * The file text is read on first need into a static cache shared by all instances, and the flag
 * keeps one page from getting the script twice.
 */
package com.zalrevio.plugin;

import com.zalrevio.core.utils.FileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.cordova.CordovaInterfaceImplExtension.ResFinder;
import org.apache.cordova.whitelist.WhitelistPlugin;

/**
 * 页面加载完成后注入 www 目录下配置的 JS 文件
 */
public class InjectJSPlugin extends WhitelistPlugin {
    /**
     * Stays null until a read succeeds, so a missing file or a failed read is tried again on the
     * next page finish.
     */
    private static volatile String injectJSContent;
    private volatile boolean isInjectJS;

    @Override
    public Object onMessage(String id, Object data) {
        switch (id) {
            case "onPageStarted":
                injectJS(false);
                break;
            case "onPageFinished":
                injectJS(true);
                break;
        }
        return super.onMessage(id, data);
    }

    private synchronized void injectJS(boolean isPageFinished) {
        if (isPageFinished) {
            if (!isInjectJS) {
                if (injectJSContent == null) {
                    String wwwDir = FileManager.getWwwDir(cordova.getContext());
                    String injectJSRelativePath = ResFinder.string(cordova.getContext(), "JS_RELATIVE_PATH");
                    File injectJSFile = new File(wwwDir, injectJSRelativePath);
                    if (!injectJSFile.exists() || !injectJSFile.isFile()) {
                        return;
                    }
                    try (BufferedReader br = new BufferedReader(new FileReader(injectJSFile))) {
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            // readLine drops line endings; adding them back keeps a trailing //
                            // comment in the script from swallowing the following line.
                            sb.append(line).append("\n");
                        }
                        injectJSContent = sb.toString();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (injectJSContent != null) {
                    webView.getEngine().evaluateJavascript(injectJSContent, null);
                    // Set only after a successful evaluate call, so a page whose file could not be
                    // found is not marked as injected.
                    isInjectJS = true;
                }
            }
        } else {
            isInjectJS = false;
        }
    }
}
