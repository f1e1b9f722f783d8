/*
 * Runs one file transfer on a pool thread. run checks cancellation and the parameters, then
 * executeRequest chooses an upload or a GET or POST download. dealResponse either stores the
 * server's reply for uploads or streams the body to disk through downloadFile. Failures end in
 * callError, or in the 999 report from isTaskCancelled, and each carries the queue id.
 * Cancellation is polled before each request and after every buffer read, through the interrupt
 * flag that FileTransferCallback keeps per queue id.
 */
package com.zalrevio.plugin.filetransfer;

import com.zalrevio.core.APPContext;
import com.zalrevio.core.util.JSONUtils;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.libwebviewext.utils.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class FileTransferRunnable implements Runnable {

    /**
     * Key in the option object that selects the HTTP verb.
     */
    private static final String PARAM_METHOD = "httpMethod";
    public static final String POST_METHOD = "POST";
    public static final String GET_METHOD = "GET";
    private final FileTransferParams fileTransferParams;

    public FileTransferRunnable(FileTransferParams fileTransferParams) {
        this.fileTransferParams = fileTransferParams;
    }

    @Override
    public void run() {
        if (isTaskCancelled()) {
            return;
        }
        if (fileTransferParams == null) {
            callError(1001, "fileTransferParams 参数异常");
            return;
        }
        // A true result from checkParam ends the task here without calling callError.
        if (fileTransferParams.checkParam(fileTransferParams)) {
            return;
        }
        Timber.d("start newTask queueId = %s", fileTransferParams.getQueueId());
        // Exceptions thrown while building or sending the request are turned into error codes by
        // dealExecuteRequestException.
        try {
            executeRequest();
        } catch (Exception e) {
            dealExecuteRequestException(e);
        }
    }

    private void executeRequest() throws IOException, JSONException {
        String targetServerUrl = fileTransferParams.getServerUrl();
        JSONObject optionObj = fileTransferParams.getOptionObj();
        Map<String, String> headerMap = fileTransferParams.getHeaderMap();
        // Every type but an upload is handled as a download, but dealResponse only writes a file
        // for TYPE_DOWNLOAD_FILE.
        if (fileTransferParams.getTransferType() == FileTransferParams.TYPE_UPLOAD_FILE) {
            uploadFile(targetServerUrl, optionObj, headerMap);
            return;
        }
        // Downloads default to GET. Example: a "put" value becomes "PUT", which is neither POST
        // nor GET, so it falls back to GET.
        String method = optionObj.optString(PARAM_METHOD, GET_METHOD).toUpperCase();
        if (!method.equals(POST_METHOD) && !method.equals(GET_METHOD)) {
            method = GET_METHOD;
        }
        if (GET_METHOD.equals(method)) {
            downFileByGET(targetServerUrl, headerMap);
        } else {
            downFileByPost(targetServerUrl, optionObj, headerMap);
        }
    }

    private void uploadFile(String targetServerUrl, JSONObject optionObj, Map<String, String> headerMap) throws IOException {
        // Uploads default to POST and keep only PUT. Example: "get" becomes "GET", which is not
        // PUT, so POST is used.
        String method = optionObj.optString(PARAM_METHOD, POST_METHOD).toUpperCase();
        if (!method.equals("PUT")) {
            method = POST_METHOD;
        }
        File file = new File(fileTransferParams.getFilePath());
        // The MIME type comes from the content resolver, using the file's URI.
        String contentType = APPContext.get().getContentResolver().getType(FileUtils.getUriForFile(APPContext.get(), file));
        if (isTaskCancelled()) {
            return;
        }
        // A byte-level progress listener is attached only when the batch holds one file. Otherwise
        // it is null, and only onFileProgress reports completion.
        dealResponse(FileTransferOkHttp.uploadFile(new FileTransferOkHttp.FileTransferConfigBuilder(targetServerUrl, file, contentType)
                .method(method)
                .fileKey(fileTransferParams.getFileKey())
                .params(fileTransferParams.getParams())
                .head(headerMap)
                .tag(fileTransferParams.getQueueId())
                .uploaderProgress(fileTransferParams.getTotal() == 1 ? (bytesWritten, total) ->
                        fileTransferParams.getCallback().onSingleProgress(fileTransferParams.getObj(), bytesWritten, total) : null)
                .build()));
    }

    private void downFileByPost(String targetServerUrl, JSONObject optionObj,
                                Map<String, String> headerMap) throws JSONException, IOException {
        // The option object's "params" object is converted to a map and sent with the POST.
        FileTransferOkHttp.FileTransferConfig fileTransferConfig = new FileTransferOkHttp
                .FileTransferConfigBuilder(targetServerUrl)
                .params(JSONUtils.toMap(optionObj.optJSONObject("params")))
                .head(headerMap)
                .tag(fileTransferParams.getQueueId())
                .build();
        // Checked again just before the network call, so a cancel during setup sends no request.
        if (isTaskCancelled()) {
            return;
        }
        dealResponse(FileTransferOkHttp.post(fileTransferConfig));
    }

    private void downFileByGET(String targetServerUrl, Map<String, String> headerMap) throws IOException {
        FileTransferOkHttp.FileTransferConfig fileTransferConfig = new FileTransferOkHttp
                .FileTransferConfigBuilder(targetServerUrl)
                .head(headerMap)
                .tag(fileTransferParams.getQueueId())
                .build();
        if (isTaskCancelled()) {
            return;
        }
        dealResponse(FileTransferOkHttp.get(fileTransferConfig));
    }

    /**
     * A null queue id is never cancelled. Each call that finds the queue interrupted sends a 999
     * error, so callers return as soon as this is true.
     */
    private boolean isTaskCancelled() {
        if (fileTransferParams.getQueueId() != null && FileTransferCallback.isInterrupt(fileTransferParams.getQueueId())) {
            fileTransferParams.getCallback().error(fileTransferParams.getObj(), 999, "已取消",
                    fileTransferParams.getQueueId());
            return true;
        }
        return false;
    }

    private void dealResponse(Response response) {
        if (response == null) {
            callError(-1, "接口请求失败：response 为空");
            return;
        }
        // A non-2xx status or a missing body is reported with the HTTP status code. Example: a 404
        // gives callError(404, ...) with the status message appended.
        if (!response.isSuccessful() || response.body() == null) {
            close(response.body());
            callError(response.code(), "接口请求失败：" + response.message());
            return;
        }
        InputStream inputStream = null;
        try {
            JSONObject jsonObj = fileTransferParams.getObj();
            int transferType = fileTransferParams.getTransferType();
            // 上传记录接口返回内容，下载则写入文件
            if (transferType == FileTransferParams.TYPE_UPLOAD_FILE) {
                // The whole reply is read as a string and stored under "response" in the file's
                // object before completion is reported.
                jsonObj.put("response", response.body().string());
                fileTransferParams.getCallback().onFileProgress(fileTransferParams.getTotal(), fileTransferParams.getQueueId(), jsonObj);
            } else if (transferType == FileTransferParams.TYPE_DOWNLOAD_FILE) {
                ResponseBody responseBody = response.body();
                inputStream = responseBody.byteStream();
                Headers headers = response.headers();
                // OkHttp's contentLength is -1 when the length is unknown, and downloadFile then
                // skips byte progress.
                downloadFile(inputStream, responseBody.contentLength(), headers);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callError(-1, e.getMessage());
        } finally {
            // The body is closed whatever the transfer type, which frees the connection.
            close(inputStream);
            close(response.body());
        }
    }

    private void callError(int code, String message) {
        FileTransferCallback callback = fileTransferParams.getCallback();
        if (callback != null) {
            callback.error(fileTransferParams.getObj(), code, message, fileTransferParams.getQueueId());
        }
    }

    /**
     * A filePath without an extension is treated as a directory, and the file name is taken from
     * the response headers and the URL. isInsideDirectory rejects names that escape that
     * directory, such as "../x.bin".
     */
    private void downloadFile(InputStream inputStream, long contentLength, Headers headers) {
        File file = new File(fileTransferParams.getFilePath());
        if (!DownloadNameUtils.hasFileExtension(fileTransferParams.getFilePath())) {
            File baseDir = file;
            file = new File(baseDir, DownloadNameUtils.getFilename(headers, fileTransferParams.getServerUrl()));
            if (!isInsideDirectory(baseDir, file)) {
                callError(1001, "无效文件路径");
                return;
            }
        }
        File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            Timber.d("mkdirs is result = %s", parentFile.mkdirs());
        }
        // Rejects the path when mkdirs failed or the parent exists as a regular file.
        if (!file.getParentFile().isDirectory()) {
            callError(1001, "无效文件路径");
            return;
        }
        JSONObject jsonObject = fileTransferParams.getObj();
        // try-with-resources closes the output stream on every path. The absolute path is stored
        // in the object before writing, so progress callbacks already see it.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            jsonObject.put("filePath", file.getAbsolutePath());
            byte[] buf = new byte[1024];
            int readLength;
            int downloadBytes = 0;
            // 核心代码 读取流写入文件
            while ((readLength = inputStream.read(buf)) != -1 && !isTaskCancelled()) {
                fos.write(buf, 0, readLength);
                downloadBytes += readLength;
                // Byte progress is sent only for a single-file batch whose length is known.
                if (fileTransferParams.getTotal() == 1 && contentLength >= 0) {
                    fileTransferParams.getCallback().onSingleProgress(jsonObject, downloadBytes, contentLength);
                }
            }
            fos.flush();
            // A loop stopped before the end was cancelled and has reported 999 already.
            if (readLength != -1 || isTaskCancelled()) {
                // The partial file is removed at once.
                file.delete();
            } else {
                fileTransferParams.getCallback().onFileProgress(fileTransferParams.getTotal(),
                        fileTransferParams.getQueueId(), jsonObject);
            }
        } catch (Exception e) {
            // Write and JSON errors are reported with code 200 and the throwable's text.
            callError(200, StrUtils.transformThrowable(e));
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks before the prefix test. The trailing separator
     * keeps "/data/dl" from accepting "/data/dl2/x". An IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Null-tolerant close that logs and swallows IOException, so cleanup in finally never throws.
     */
    public static void close(Closeable io) {
        if (io != null) {
            try {
                io.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void dealExecuteRequestException(Exception e) {
        String msg = StrUtils.transformThrowable(e);
        int errorCode = -1;
        if (e instanceof SocketTimeoutException || e instanceof ConnectException) {
            errorCode = 2102;
            msg = "下载请求连接超时失败";
        } else if (e instanceof SocketException && msg.contains("Socket closed") ||
                msg.contains("Canceled")) {
            errorCode = 999;
            msg = "下载请求连接中断取消";
        }
        callError(errorCode, msg);
    }
}
