/*
 * Adds web view features on top of the base plugin: at initialize it attaches a download handler
 * plus zoom and viewport settings to the native WebView, and at runtime it answers enableDebug by
 * switching remote content debugging. Downloads started by a page are not fetched here; the
 * handler works out a file name and readable size and passes them with the URL and MIME type to
 * DownloadActivity. Any other action goes to the base class.
 */
package com.zalrevio.plugin;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.libwebviewext.DownloadActivity;
import com.zalrevio.libwebviewext.utils.FileUtils;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * WebView 相关扩展功能插件
 */
public class WebViewExtPlugin extends BaseCordovaPlugin {

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.e("WebViewExtPlugin", activity + "“多次？initialize");
        // Runs on each initialize call, so every plugin instance sets the listener and settings on
        // its own web view.
        initializeWebView(cordova, webView);

    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        if ("enableDebug".equals(action)) {
            // Debugging is switched only when SystemHelper.isRelease returns true; otherwise
            // nothing changes, yet true is still returned to mark the action handled.
            if (SystemHelper.isRelease(cordova.getContext())) {
                // WebView methods belong on the UI thread, while Cordova plugin actions arrive on
                // a background thread.
                cordova.getActivity().runOnUiThread(() -> {
                    WebView.setWebContentsDebuggingEnabled(args.optBoolean(0));
                });
            }
            return true;
        }
        return super.onExecute(action, args, callback);
    }


    /**
     * 初始化WebView相关内容
     */
    public void initializeWebView(CordovaInterface cordova, CordovaWebView webView) {
        // The cast assumes the Cordova engine's view is an android.webkit.WebView.
        WebView webViewNative = (WebView) webView.getView();
        Activity activity = cordova.getActivity();
        // Without a native view or an activity there is nothing to attach to, so setup is skipped.
        if (webViewNative == null || activity == null) {
            return;
        }
        Log.e("WebViewExtPlugin", "" + activity);

        setDownloadListener(webViewNative, activity);
        modifyWebSettings(webViewNative);
    }

    /**
     * 开启H5的下载功能
     */
    private void setDownloadListener(WebView webView, Activity activity) {
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {

            // The Content-Disposition name wins; only when none is found is a name guessed from
            // the URL and MIME type.
            String fileName = FileUtils.getFileNameFromContentDisposition(contentDisposition);
            if (fileName == null) {
                fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            }

            // 启动下载Activity
            Intent intent = new Intent(activity, DownloadActivity.class);
            intent.putExtra(DownloadActivity.EXTRA_DOWNLOAD_URL, url);
            intent.putExtra(DownloadActivity.EXTRA_FILE_NAME, fileName);
            // contentLength is turned into text here, so DownloadActivity receives a display
            // string, not a byte count.
            intent.putExtra(DownloadActivity.EXTRA_FILE_SIZE, FileUtils.formatFileSize(contentLength));
            intent.putExtra(DownloadActivity.EXTRA_MIME_TYPE, mimeType);

            activity.startActivity(intent);
        });
    }

    /**
     * 打开WebView的缩放
     */
    private static void modifyWebSettings(WebView webView) {
        // Pinch zoom is enabled with its on-screen buttons hidden, and pages using a wide viewport
        // are scaled down to fit the screen width.
        WebSettings webSettings = webView.getSettings();
        // 启用缩放
        webSettings.setSupportZoom(true);
        //设置手势缩放
        webSettings.setBuiltInZoomControls(true);
        //隐藏原生缩放控件
        webSettings.setDisplayZoomControls(false);
        //缩小内容以适应屏幕宽度
        webSettings.setLoadWithOverviewMode(true);
        //支持 viewport 宽度
        webSettings.setUseWideViewPort(true);
    }
}
