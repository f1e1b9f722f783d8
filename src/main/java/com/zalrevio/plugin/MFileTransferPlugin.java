/*
 * Bridges JavaScript download, upload and abort calls to the FileTransferUtils singleton.
 * transferFile registers a callback whose events are all sent as success results tagged with one
 * of the codes below, so a single JS callback receives START, then SUCCESS and PROGRESS events,
 * then FINISH, with ERROR possible along the way. The Cordova callback id travels with the
 * arguments, and abort cancels by the taskId given in its first argument.
 */
package com.zalrevio.plugin;

import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.plugin.filetransfer.FileTransferCallback;
import com.zalrevio.plugin.filetransfer.FileTransferParams;
import com.zalrevio.plugin.filetransfer.FileTransferUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 文件传输插件
 */
public class MFileTransferPlugin extends BaseCordovaPlugin {


    /**
     * 流程开始
     */
    private static final int START = 1;
    /**
     * 当前文件传输完成
     * data: 返回的文件对象
     * param: 当前文件的序号
     * length: 文件总数
     */
    private static final int SUCCESS = 2;
    /**
     * 流程结束
     */
    private static final int FINISH = 3;

    /**
     * 传输发生错误
     */
    private static final int ERROR = 4;
    /**
     * 当前任务的进度
     * param: 当前大小
     * length: 总的大小
     */
    private static final int PROGRESS = 5;

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {

        if ("download".equals(action)) {
            // 1: 下载
            transferFile(callback, args, FileTransferParams.TYPE_DOWNLOAD_FILE);
            return true;
        } else if ("upload".equals(action)) {
            // 2: 上传
            transferFile(callback, args, FileTransferParams.TYPE_UPLOAD_FILE);
            return true;
        } else if ("abort".equals(action)) {
            abort(callback, args);
            return true;
        } else {
            // Any action other than the three handled here returns false.
            return false;
        }
    }


    private void transferFile(CallbackWrapper callback, JSONArray array, int transferType) {
        FileTransferUtils.getInstance().transferFile(array, transferType, callback.callbackContext.getCallbackId(), new FileTransferCallback() {
            @Override
            public void onStart(String total) {
                callback.keep(true).success(START, total);

            }

            @Override
            public void onProgress(JSONObject successJSON, int index, int total) {
                // index is zero-based; adding one makes the first of three files report 1 of 3.
                callback.keep(true).success(SUCCESS, successJSON, index + 1, total);
            }

            @Override
            public void onSingleProgress(JSONObject fileJSON, long currentSize, long size) {
                // Only the byte counts are sent; fileJSON is not passed on to the page.
                callback.keep(true).success(PROGRESS, currentSize, size);
            }

            @Override
            public void onFinish() {
                // FINISH is the only event sent without keep(true), which makes it the closing
                // result of a transfer that ends normally.
                callback.success(FINISH, "finish");
            }

            @Override
            public void onError(Object message, JSONObject errorJSON) {
                Timber.e("文件传输失败：" + errorJSON + ", obj:" + message);
                callbackError(callback, message, errorJSON);
            }
        });
    }

    private void abort(CallbackWrapper callback, JSONArray array) {
        JSONObject params = array.optJSONObject(0);
        // A missing first object or an absent taskId gives an empty id, which ends in a parameter
        // error instead of an abort.
        final String id = params == null ? "" : params.optString("taskId");
        if (TextUtils.isEmpty(id)) {
            callback.paramsError("queueId 参数为空");
            return;
        }
        FileTransferUtils.getInstance().abort(id);
        callback.success();
    }


    /**
     * Errors go out as a kept success result tagged ERROR, not through an error callback, so the
     * page reads them from the same event stream; it is public static so other code can report
     * errors in this format.
     */
    public static void callbackError(CallbackWrapper callback, Object message, JSONObject errorJSON) {
        callback.keep(true).success(ERROR, message, errorJSON);
    }
}
