/*
 * Sends file-transfer HTTP requests through one shared OkHttpClient, building each request from an
 * immutable FileTransferConfig made by FileTransferConfigBuilder. get, post and uploadFile each
 * build a request and run it synchronously on the calling thread. Uploads send a multipart form
 * whose body is wrapped in ProgressRequestBody together with the configured progress listener.
 * Every request carries the config's tag, which cancelCallWithTag matches to cancel queued and
 * running calls, as FileTransferCallback.abort does with a queue id.
 */
package com.zalrevio.plugin.filetransfer;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FileTransferOkHttp {

    private FileTransferOkHttp() {
    }

    /**
     * Holder class: the JVM initializes it, and so builds the client, once and thread-safely on
     * the first getOkHttpClient call. All requests therefore share one connection pool and
     * dispatcher. The five-minute timeouts allow long transfers, and the protocol list is limited
     * to HTTP/1.1.
     */
    private static class SingletonHolder {
        private static final OkHttpClient INSTANCE = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.MINUTES)
                .readTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES)
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .build();
    }

    public static OkHttpClient getOkHttpClient() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Blocks until the response headers arrive and throws IOException on failure or cancellation;
     * the caller owns the returned Response and must close it to release the connection.
     */
    public static Response execute(Request request) throws IOException {
        return getOkHttpClient().newCall(request).execute();
    }


    public static Response uploadFile(FileTransferConfig config) throws IOException {
        return execute(createFormDataRequest(config));
    }

    public static Response post(FileTransferConfig config) throws IOException {
        Request request = postRequest(config);
        return getOkHttpClient().newCall(request).execute();
    }

    public static Response get(FileTransferConfig config) throws IOException {
        Request request = getRequest(config);
        return getOkHttpClient().newCall(request).execute();
    }

    private static Request postRequest(FileTransferConfig config) {
        Request.Builder requestBuilder = new Request.Builder()
                .url(config.url);

        // The tag is what cancelCallWithTag compares against to find this call later.
        requestBuilder.tag(config.tag);
        RequestBody requestBody;
        // Without params the body is empty: a multipart body needs at least one part.
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        if (null != config.params) {
            multipartBuilder.setType(MultipartBody.FORM);
            for (Map.Entry<String, String> entry : config.params.entrySet()) {
                multipartBuilder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        requestBody = null == config.params || config.params.isEmpty() ? RequestBody.create(null, new byte[0]) : multipartBuilder.build();
        requestBuilder.post(requestBody);
        if(null != config.head){
            for (Map.Entry<String, String> entry : config.head.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        return requestBuilder.build();
    }

    private static Request getRequest(FileTransferConfig config) {
        // No method is set, so the builder's default of GET applies and no body is sent.
        Request.Builder requestBuilder = new Request.Builder()
                .url(config.url);
        requestBuilder.tag(config.tag);
        if(null != config.head) {
            for (Map.Entry<String, String> entry : config.head.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        return requestBuilder.build();
    }

    public static Request createFormDataRequest(FileTransferConfig config) {
        Request.Builder requestBuilder = new Request.Builder()
                .url(config.url);

        requestBuilder.tag(config.tag);

        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        if (null != config.params) {
            for (Map.Entry<String, String> entry : config.params.entrySet()) {
                builder.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        // The file part comes after all form params, named by fileKey and carrying the file's own
        // name. MediaType.parse returns null for an unparseable mime string, and the part is then
        // sent without a content type.
        builder.addFormDataPart(config.fileKey, config.file.getName(), RequestBody.create(MediaType.parse(config.mime), config.file));
        MultipartBody multipartBody = builder.build();
        // The progress wrapper receives the whole multipart body, form params included, not just
        // the file part.
        ProgressRequestBody requestBody = new ProgressRequestBody(multipartBody, config.uploaderProgress);
        // config.method picks the verb, so an upload can use POST or PUT. OkHttp rejects here a
        // method that must not carry a body, such as GET.
        requestBuilder.method(config.method, requestBody);
        if(null != config.head) {
            for (Map.Entry<String, String> entry : config.head.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        return requestBuilder.build();
    }

    /**
     * Immutable snapshot of a builder's settings; the request factories above read each field
     * directly.
     */
    public static class FileTransferConfig {

        private final String url;
        private final String method;
        private final File file;
        private final String mime;
        private final Map<String, String> params;
        private final Map<String, String> head;
        private final String tag;
        private final String fileKey;
        private final ProgressRequestBody.UploaderProgress uploaderProgress;

        private FileTransferConfig(FileTransferConfigBuilder builder) {
            this.url = builder.url;
            this.method = builder.method;
            this.file = builder.file;
            this.mime = builder.mime;
            this.params = builder.params;
            this.head = builder.head;
            this.tag = builder.tag;
            this.fileKey = builder.fileKey;
            this.uploaderProgress = builder.uploaderProgress;
        }
    }

    /**
     * The url-only constructor suits get and post. The url, file and mime constructor suits
     * uploads, and createFormDataRequest also reads method and fileKey, so set both before build.
     */
    public static class FileTransferConfigBuilder {

        private final String url;
        private String method;
        private File file;
        private String mime;
        private Map<String, String> params;
        private Map<String, String> head;
        private String tag;
        private String fileKey;
        private ProgressRequestBody.UploaderProgress uploaderProgress;

        public FileTransferConfigBuilder(String url) {
            this.url = url;
        }

        public FileTransferConfigBuilder(String url, File file, String mime) {
            this.url = url;
            this.file = file;
            this.mime = mime;
        }

        public FileTransferConfigBuilder method(String method) {
            this.method = method;
            return this;
        }

        public FileTransferConfigBuilder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public FileTransferConfigBuilder head(Map<String, String> head) {
            this.head = head;
            return this;
        }

        public FileTransferConfigBuilder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public FileTransferConfigBuilder fileKey(String fileKey) {
            this.fileKey = fileKey;
            return this;
        }


        public FileTransferConfigBuilder uploaderProgress(ProgressRequestBody.UploaderProgress uploaderProgress) {
            this.uploaderProgress = uploaderProgress;
            return this;
        }

        public FileTransferConfig build() {
            return new FileTransferConfig(this);
        }
    }

    /**
     * Queued calls exist only for enqueued requests. runningCalls also lists synchronous calls
     * made through execute, so the blocking get, post and upload calls here get cancelled too, and
     * their execute then throws IOException.
     */
    public static void cancelCallWithTag(String tag) {
        if (tag == null) {
            return;
        }
        for (Call call : getOkHttpClient().dispatcher().queuedCalls()) {
            // Compares with equals on the tag string, so only requests tagged with exactly this
            // value are cancelled, and untagged requests never match.
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }

        for (Call call : getOkHttpClient().dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

}
