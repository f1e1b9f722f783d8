package com.zalrevio.plugin.filetransfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 文件传输回调
 * public void onStart(String url)
 * public void onFileProgress(int allSize, String queueId, JSONObject result)
 * public void onError(Object object, JSONObject error)
 * public void onFinish()
 *
 * onFinish 在队列中所有任务都结束（成功或失败）后回调
 */
public abstract class FileTransferCallback {

    /**
     * One static lock is shared by every callback instance, so progress, error and finish handling
     * in onFileProgress and error is serialized across all queues.
     */
    private static final Object lock = new Object();
    private static List<String> sAbortLst;
    private static Map<String, AtomicInteger> sTaskMap;

    /**
     * Must run before any other static method here, or the collections are null.
     */
    public static void init() {
        sAbortLst = Collections.synchronizedList(new ArrayList<String>());
        sTaskMap = new ConcurrentHashMap<>();
    }

    /**
     * A queue id stays in the abort list until its counter reaches zero.
     */
    public static boolean isInterrupt(String queueId) {
        return sAbortLst.contains(queueId);
    }

    /**
     * Only queues registered through addTask can be aborted. The queue id is also the request tag
     * that gets cancelled.
     */
    public static void abort(String queueId) {
        if (sTaskMap.containsKey(queueId)) {
            sAbortLst.add(queueId);
            FileTransferOkHttp.cancelCallWithTag(queueId);
        }
    }

    /**
     * A repeated queue id keeps its existing counter, so the first size wins.
     */
    public static void addTask(String queueId, int size) {
        if (sTaskMap.containsKey(queueId)) {
            return;
        }
        sTaskMap.put(queueId, new AtomicInteger(size));
    }

    /**
     * 调用 onStart
     *
     * @param url 当前操作的 url
     */
    public void onStart(String url) {
    }

    /**
     * 调用 onProgress
     * 队列中剩余任务数减为 0 时调用 onFinish()
     *
     * @param allSize 上传队列数
     * @param queueId 队列 id
     * @param result  操作结果
     */
    public void onFileProgress(int allSize, String queueId, JSONObject result) {
        // The index passed on is the number already finished. With allSize 3 and 3 remaining, the
        // first call reports 0. onFinish fires once the counter hits 0.
        AtomicInteger i = sTaskMap.get(queueId);
        if (null != i) {
            synchronized (lock) {
                onProgress(result, allSize - i.get(), allSize);
                i.decrementAndGet();
                if (i.get() == 0) {
                    sTaskMap.remove(queueId);
                    sAbortLst.remove(queueId);
                    onFinish();
                }
            }
        }
    }

    public void onProgress(JSONObject allResult, int index, int allSize) {
    }

    public void onSingleProgress(JSONObject singleResult, long progress, long size) {
    }

    /**
     * 调用 onError
     * 根据 queueId 对应的剩余任务数决定在当前调用后是否 onFinish()
     *
     * @param object  原先的JSON数据
     * @param code    错误码
     * @param msg     错误码描述
     * @param queueId 队列 id
     */
    public void error(Object object, int code, String msg, String queueId) {
        JSONObject error = new JSONObject();
        try {
            error.put("errCode", code);
            error.put("errMsg", msg);
        } catch (JSONException e) {
            Timber.e(e);
        }
        onError(object, error);
        // An unregistered queue id still finishes, so an item rejected before addTask gets
        // onFinish right after onError.
        AtomicInteger i = sTaskMap.get(queueId);
        if (null != i) {
            synchronized (lock) {
                i.decrementAndGet();
                if (i.get() == 0) {
                    sTaskMap.remove(queueId);
                    sAbortLst.remove(queueId);
                    onFinish();
                }
            }
        } else {
            onFinish();
        }
    }

    public void onError(Object object, JSONObject error) {
    }

    public void onFinish() {
    }
}
