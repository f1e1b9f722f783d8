/*
 * Fans a batch of files out to two fixed three-thread pools, one for downloads and one for every
 * other type. transferFile validates the first array element's "files" list and registers the
 * batch size under the queue id with FileTransferCallback. It then submits one
 * FileTransferRunnable per entry. abort flags that queue id, so the runnables stop at their next
 * cancellation check.
 */
package com.zalrevio.plugin.filetransfer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileTransferUtils {

    private final ThreadPoolExecutor mDownloadExecutor;
    private final ThreadPoolExecutor mUploadExecutor;
    /**
     * 4096 * 1024 = 4,194,304 pending tasks per pool. Past that, execute throws
     * RejectedExecutionException under the default policy.
     */
    private static final int MAX_CAPACITY = 4096 * 1024;

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes that thread-safe.
     */
    private static class FileTransferUtilsHolder {
        public static final FileTransferUtils INSTANCE = new FileTransferUtils();
    }

    private FileTransferUtils() {
        FileTransferCallback.init();
        mDownloadExecutor = new ThreadPoolExecutor(3, 3,
                60, TimeUnit.SECONDS, new ArrayBlockingQueue<>(MAX_CAPACITY));
        // Core timeout lets all three threads exit after 60 idle seconds.
        mDownloadExecutor.allowCoreThreadTimeOut(true);

        mUploadExecutor = new ThreadPoolExecutor(3, 3,
                60, TimeUnit.SECONDS, new ArrayBlockingQueue<>(MAX_CAPACITY));
        mUploadExecutor.allowCoreThreadTimeOut(true);
    }

    public static FileTransferUtils getInstance() {
        return FileTransferUtils.FileTransferUtilsHolder.INSTANCE;
    }

    public void transferFile(JSONArray jsonArray, int transferType, String queueId,
                             FileTransferCallback callback) {
        // onStart fires before validation, so an invalid batch yields onStart and then an error.
        // Batch-level errors carry the whole array, not one file's object.
        callback.onStart(queueId);
        JSONObject jsonObj = jsonArray.optJSONObject(0);
        if (jsonObj == null) {
            callback.error(jsonArray, 1001, "文件参数为空", queueId);
            return;
        }
        JSONArray filesJsonArray = jsonObj.optJSONArray("files");
        if (filesJsonArray == null || filesJsonArray.length() <= 0) {
            callback.error(jsonArray, 1001, "文件参数为空", queueId);
            return;
        }
        int total = filesJsonArray.length();
        // The count is registered before the first task is submitted.
        FileTransferCallback.addTask(queueId, total);
        for (int i = 0; i < total; i++) {
            // Entries that are not objects come back as null and are still passed on.
            JSONObject optJsonObject = filesJsonArray.optJSONObject(i);
            FileTransferParams fileTransferParams = new FileTransferParams(total, queueId, transferType, optJsonObject,
                    jsonObj, callback);
            FileTransferRunnable transferRunnable = new FileTransferRunnable(fileTransferParams);
            // Downloads go to the download pool and every other type to the upload pool, so
            // downloads never wait behind uploads.
            if (transferType == FileTransferParams.TYPE_DOWNLOAD_FILE) {
                mDownloadExecutor.execute(transferRunnable);
            } else {
                mUploadExecutor.execute(transferRunnable);
            }
        }
    }

    public void abort(String queueId) {
        FileTransferCallback.abort(queueId);
    }
}
