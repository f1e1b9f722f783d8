/*
 * Shows a remote file's name, size and icon, downloads it into the app's external cache directory,
 * and then opens it in another app. onCreate reads the four intent extras and fills the views. It
 * then sends a HEAD request to find out whether a cached copy is still current. With a Content-MD5
 * header, the cached file is named after that hash and accepted only after re-hashing. Without it,
 * the file is named after a key built from the URL, name, size and Last-Modified, and accepted
 * when a stored flag for that key is set. The fields destFileDir and destFileName decide where a
 * download is written and which file is opened, and both requests are tagged with the activity so
 * onDestroy cancels them.
 */
package com.zalrevio.libwebviewext;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.zalrevio.libwebviewext.utils.FileUtils;
import com.zalrevio.libwebviewext.utils.ProgressRingBarView;
import com.zalrevio.libwebviewext.utils.SharedPreferencesUtils;

import java.io.File;

import okhttp3.Headers;

/**
 * 文件下载详情页
 */
public class DownloadActivity extends AppCompatActivity {
    /**
     * All four extras are read with getStringExtra, so a caller must put even the size as a
     * string; a value stored as a number reads back as null.
     */
    public static final String EXTRA_DOWNLOAD_URL = "download_url";
    public static final String EXTRA_FILE_NAME = "file_name";
    public static final String EXTRA_FILE_SIZE = "file_size";
    public static final String EXTRA_MIME_TYPE = "mime_type";

    private String downloadUrl;
    private String fileName;
    /**
     * Shown as text only, but it is also part of cacheId, so a different size text for the same
     * URL gives a different cache key.
     */
    private String fileSize;
    /**
     * Fallback type for the view intent; openDownloadedFile overwrites it when the local file's
     * extension maps to a known type.
     */
    private String mimeType;
    private TextView tvDownloadStatus; // 下载按钮文本
    private ProgressRingBarView progressBar; // 进度条
    private LinearLayout llDownloadFile; // 下载按钮
    private String destFileDir; // 下载文件目录
    /**
     * Changes at most twice: the URL-hash name set in onCreate, then the Content-MD5 or cacheId
     * based name once the HEAD reply arrives.
     */
    private String destFileName; // 下载文件名称
    private static final String TAG = "DownloadActivity";
    private String md5FromHeader; // 从响应头获取的md5值
    /**
     * Stays null when the HEAD reply carries a Content-MD5.
     */
    private String cacheId; // 文件缓存到本地的唯一标识(手动管理缓存时使用)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_webviewext);
        // 获取传入的参数
        Intent intent = getIntent();
        downloadUrl = intent.getStringExtra(EXTRA_DOWNLOAD_URL);
        fileName = intent.getStringExtra(EXTRA_FILE_NAME);
        fileSize = intent.getStringExtra(EXTRA_FILE_SIZE);
        mimeType = intent.getStringExtra(EXTRA_MIME_TYPE);
        TextView fileSizeTextView = findViewById(R.id.file_size);
        TextView fileNameTextView = findViewById(R.id.file_name);
        ImageView imageView = findViewById(R.id.file_icon);
        llDownloadFile = findViewById(R.id.yzs_ll_download_file);
        View backLayout = findViewById(R.id.iv_back);
        progressBar = findViewById(R.id.progress_bar);
        tvDownloadStatus = findViewById(R.id.tv_download_status);

        fileSizeTextView.setText(String.format(getString(R.string.webview_ext_file_size), fileSize));
        imageView.setImageResource(FileUtils.getFileIcon(fileName));
        fileNameTextView.setText(fileName);

        // 下载目录设置
        destFileDir = getExternalCacheDir() + "/webView_downLoadFile/";
        // 给文件名添加前缀以区分多个文件，防止文件覆盖
        destFileName = String.format("%s_%s", downloadUrl.hashCode(), localFileName());

        backLayout.setOnClickListener(v -> finish());
        // showDownLoadFileStatus runs first so the button can start a download right away. The
        // HEAD check below is asynchronous and swaps the button to "open" only if a cached copy
        // matches. Until that reply arrives, destFileName is the URL-hash name built above; the
        // HEAD handlers then replace it, a download that began before moves its file to that name
        // when it succeeds, and openDownloadedFile reads whatever name is current when clicked.
        showDownLoadFileStatus();
        checkCacheFileExistsStatus();
    }

    /**
     * 本地缓存使用的文件名（仅保留最后一级名称）
     */
    private String localFileName() {
        // Keeps only the last path segment, so "docs/a.pdf" gives "a.pdf" and the cache file
        // cannot land in a subdirectory; a null name stays null and String.format writes it as the
        // text "null".
        return fileName == null ? null : new File(fileName).getName();
    }

    /**
     * 显示下载按钮状态
     */
    private void showDownLoadFileStatus() {
        // Also called after a failed download, so the user can retry from the same button.
        unDownloadViewState();
        tvDownloadStatus.setText(R.string.webview_ext_download_file);
        llDownloadFile.setOnClickListener(v -> downLoadFile());
    }

    /**
     * 下载文件
     */
    private void downLoadFile() {
        // 避免重复触发下载
        if (progressBar.getVisibility() == View.VISIBLE) {
            // The ring is shown in onStart and hidden again by handleFile or
            // showDownLoadFileStatus, so only one request runs at a time.
            return;
        }

        // Tagged with this activity so that onDestroy cancels it.
        OkGo.<File>get(downloadUrl)
                .tag(this)
                .execute(new FileCallback(destFileDir, destFileName) {

                    @Override
                    public void onStart(Request<File, ? extends Request> request) {
                        super.onStart(request);
                        downloadViewState();
                    }

                    @Override
                    public void downloadProgress(Progress progress) {
                        super.downloadProgress(progress);
                        Log.d(TAG, "error form libwebviewext's md5FromHeader is downloadProgress：" + progress.fraction);
                        // fraction runs from 0 to 1 and the cast truncates, so 0.375 becomes 37.
                        int percentage = (int) (progress.fraction * 100);
                        progressBar.setProgress(percentage);
                    }

                    // cacheId is set only by cacheFileByFileInfo (no Content-MD5). The stored flag
                    // is what that method checks on the next visit, under the name current now.
                    @Override
                    public void onSuccess(Response<File> response) {
                        response.body().renameTo(new File(destFileDir, destFileName));
                        // 手动管理缓存时使用
                        SharedPreferencesUtils.storeDownloadIdentifier(DownloadActivity.this, cacheId);
                        handleFile();
                    }

                    @Override
                    public void onError(Response<File> response) {
                        super.onError(response);
                        Toast.makeText(DownloadActivity.this, getText(R.string.webview_ext_check_network), Toast.LENGTH_SHORT).show();
                        // Hides the ring and restores the click-to-download listener, which also
                        // lifts the duplicate guard.
                        showDownLoadFileStatus();
                    }
                });
    }

    /**
     * 已下载文件展示按钮
     */
    private void handleFile() {
        unDownloadViewState();
        tvDownloadStatus.setText(R.string.webview_ext_open_with_another);
        // From now on a click opens the file under the current directory and name instead of
        // downloading again.
        llDownloadFile.setOnClickListener(v -> openDownloadedFile());
    }

    /**
     * 下载中视图
     */
    private void downloadViewState() {
        progressBar.setVisibility(View.VISIBLE);
        tvDownloadStatus.setText(R.string.webview_ext_downloading);
        llDownloadFile.setBackground(null);
        tvDownloadStatus.setTextColor(getResources().getColor(R.color.ext_tv_download_loading));
    }

    /**
     * 非下载中视图
     */
    private void unDownloadViewState() {
        progressBar.setVisibility(View.GONE);
        tvDownloadStatus.setTextColor(getResources().getColor(R.color.ext_white));
        // The activity's getDrawable(int) exists only from API 21, so older versions go through
        // ContextCompat.
        Drawable drawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                getDrawable(R.drawable.ext_file_download_bt) :
                ContextCompat.getDrawable(this, R.drawable.ext_file_download_bt);
        llDownloadFile.setBackground(drawable);
    }

    /**
     * 调起三方应用打开文件
     */
    private void openDownloadedFile() {
        File file = new File(destFileDir, destFileName);
        Uri uri = FileUtils.getUriForFile(this, file);
        // getUriForFile returns null when building the Uri threw, and the click then does nothing.
        if (uri == null) {
            return;
        }

        String webMimeType = FileUtils.getMimeType(file.getAbsolutePath());
        // The type guessed from the local name wins, for example "123_a.pdf" gives
        // application/pdf; the extra's type is kept only when the extension maps to nothing.
        mimeType = TextUtils.isEmpty(webMimeType) ? mimeType : webMimeType;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // Lets the receiving app read the content Uri without a storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // startActivity would throw when no app handles the type, so a toast is shown instead.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, getText(R.string.webview_ext_no_another_open), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 检查文件下载状态，已下载的情况，也需要校验服务端文件与本地缓存文件是否一致
     * 服务端返回文件md5时，转换成正确格式再做比对判断是否为同一个文件
     * 服务端不返回md5值，则通过生成缓存唯一key的方法判断是否为同一个文件
     */
    private void checkCacheFileExistsStatus() {
        // Only success is handled: if the HEAD request fails, the button stays in its download
        // state and destFileName keeps the URL-hash name.
        OkGo.<String>head(downloadUrl).tag(this).execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                // 獲取頭部信息
                Headers headers = response.headers();
                // 獲取contentMd5
                md5FromHeader = headers.get("Content-MD5");
                // An empty header is treated like a missing one; either branch replaces
                // destFileName.
                if (TextUtils.isEmpty(md5FromHeader)) {
                    cacheFileByFileInfo(headers);
                } else {
                    cacheFileByContentMD5();
                }
            }
        });
    }

    /**
     * 缓存文件以contentMd5的哈希值命名，判断本地是否已缓存该文件。
     */
    private void cacheFileByContentMD5() {
        // The name follows the server's hash, so a changed file on the server gets a new name and
        // a stale copy is not reused.
        destFileName = String.format("%s_%s", md5FromHeader.hashCode(), localFileName());
        File file = new File(destFileDir, destFileName);
        // With no file under this name, the download button is left as it is.
        if (file.exists()) {
            // The whole file is re-hashed on every check, off the main thread, so a partial or
            // altered file is never offered as downloaded.
            new Thread(() -> {
                boolean result = FileUtils.verifyFile(file, md5FromHeader);
                if (result) {
                    // Views may only be touched on the UI thread, so the switch to "open" is
                    // posted there.
                    runOnUiThread(this::handleFile);
                }
            }).start();
        }
    }

    /**
     * 文件信息缓存
     * md5FromHeader为空，通过文件名、文件大小、最后更新时间, 文件url的拼接字符串生成文件缓存唯一标识key,
     * 判断文件是否已缓存
     */
    private void cacheFileByFileInfo(Headers headers) {
        Log.d(TAG, "error form libwebviewext's md5FromHeader is null：" + md5FromHeader);
        String fileLastModifyTime = headers.get("Last-Modified");

        // 文件缓存名称前缀为唯一标识key取哈希值。避免多个文件重名
        cacheId = String.format("%s_%s_%s_%s", downloadUrl.hashCode(), fileName, fileSize, fileLastModifyTime);
        destFileName = String.format("%s_%s", cacheId.hashCode(), localFileName());
        Log.d(TAG, "error form libwebviewext's cacheId  is ：" + cacheId);
        File file = new File(destFileDir, destFileName);
        boolean isDownloadCompleted = SharedPreferencesUtils.getDownloadIdentifier(this, cacheId);
        // Both the flag and the file must be present: a flag whose file was cleared from the
        // cache, or a file without a completed-download flag, leaves the download button in place.
        if (isDownloadCompleted && file.exists()) {
            handleFile();
        }

    }

    @Override
    protected void onDestroy() {
        // The download and the HEAD check are tagged with this activity.
        OkGo.getInstance().cancelTag(this);
        super.onDestroy();
    }
}
