/*
 * Holds one file transfer's settings and validates them before the transfer starts. The
 * constructor reads serverUrl, filePath and fileKey from the task's JSON object. It also turns the
 * option object's "httpHeaders" and "params" into string maps with JSONUtils.toMap. checkParam
 * then checks the URL and path, and on success replaces filePath with its absolute form. A failed
 * check is reported through FileTransferCallback.error with code 1001, which also counts the task
 * as finished for its queue.
 */
package com.zalrevio.plugin.filetransfer;

import android.text.TextUtils;

import com.zalrevio.core.util.JSONUtils;
import com.zalrevio.core.utils.FileManager;

import java.io.File;
import java.util.Map;

import okhttp3.HttpUrl;

import org.json.JSONException;
import org.json.JSONObject;

public class FileTransferParams {

    /**
     * Only TYPE_UPLOAD_FILE changes checkParam, by adding an existence check on the local file.
     */
    public static final int TYPE_DOWNLOAD_FILE = 1;
    public static final int TYPE_UPLOAD_FILE = 2;

    private int total;
    private String queueId;
    private String serverUrl;
    private String filePath;
    private int transferType;
    private JSONObject obj;
    private JSONObject optionObj;
    private FileTransferCallback callback;
    private String fileKey;

    Map<String,String> headerMap;

    Map<String,String> params;

    public boolean checkParam(FileTransferParams params) {
        int transferType = params.getTransferType();
        if (TextUtils.isEmpty(params.getServerUrl())) {
            callback.error(obj, 1001, "serverUrl参数为空",queueId);
            return true;
        }
        if(HttpUrl.parse(params.getServerUrl()) == null) {
            callback.error(obj, 1001, "无效url",queueId);
            return true;
        }
        if (TextUtils.isEmpty(params.getFilePath())) {
            callback.error(obj, 1001, "filePath参数为空",queueId);
            return true;
        }
        // A download's target file need not exist yet, so only uploads test the path.
        String filePathAbs = FileManager.getAbsolutePath(params.getFilePath());
        if (transferType == FileTransferParams.TYPE_UPLOAD_FILE) {
            File file = new File(filePathAbs);
            if (!file.exists()) {
                callback.error(obj, 1001, params.getFilePath() + " 文件不存在", queueId);
                return true;
            }
        }
        // Runs only after every check passes, so a rejected task keeps its original path.
        params.setFilePath(filePathAbs);
        return false;
    }

    public FileTransferParams(int total, String queueId, int transferType, JSONObject obj
            , JSONObject optionObj, FileTransferCallback callback) {
        this.total = total;
        this.queueId = queueId;
        this.transferType = transferType;
        this.obj = obj;
        this.optionObj = optionObj;
        this.callback = callback;

        // optString yields "" for a missing key, which the isEmpty checks in checkParam reject;
        // fileKey falls back to "file" as the default form field name.
        this.serverUrl = obj.optString("serverUrl");
        this.filePath = obj.optString("filePath");
        this.fileKey = obj.optString("fileKey", "file");
        try {
            // optJSONObject gives null when the option is missing or is not an object. If
            // conversion throws, the map stays null, and the request builders in
            // FileTransferOkHttp skip null header and param maps.
            this.headerMap = JSONUtils.toMap(optionObj.optJSONObject("httpHeaders"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            this.params = JSONUtils.toMap(optionObj.optJSONObject("params"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getQueueId() {
        return queueId;
    }

    public void setQueueId(String queueId) {
        this.queueId = queueId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getTransferType() {
        return transferType;
    }

    public void setTransferType(int transferType) {
        this.transferType = transferType;
    }

    public JSONObject getObj() {
        return obj;
    }

    public void setObj(JSONObject obj) {
        this.obj = obj;
    }

    public JSONObject getOptionObj() {
        return optionObj;
    }

    public void setOptionObj(JSONObject optionObj) {
        this.optionObj = optionObj;
    }

    public FileTransferCallback getCallback() {
        return callback;
    }

    public void setCallback(FileTransferCallback callback) {
        this.callback = callback;
    }

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    /**
     * Sets only headerMap; every other field keeps its default, such as a null callback and a
     * total of zero.
     */
    public FileTransferParams(Map<String,String> headerMap) {
        this.headerMap = headerMap;
    }

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    public void setHeaderMap(Map<String, String> headerMap) {
        this.headerMap = headerMap;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

}
