/*
 * Wraps another RequestBody, passing through its type and length, and counts bytes as writeTo
 * pushes them so the optional listener sees cumulative upload progress.
 */
package com.zalrevio.plugin.filetransfer;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class ProgressRequestBody extends RequestBody {

    private final RequestBody delegate;

    private final UploaderProgress uploaderProgress;

    public interface UploaderProgress {
        void onProgress(long currentBytes, long total);
    }

    public ProgressRequestBody(RequestBody delegate, UploaderProgress uploaderProgress) {
        this.delegate = delegate;
        this.uploaderProgress = uploaderProgress;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The counter belongs to each writeTo call, so a repeated write starts again from zero.
        // The total is the delegate's contentLength, which is -1 when unknown.
        BufferedSink bufferedSink = Okio.buffer(new ForwardingSink(sink) {
            long totalBytesWritten = 0L;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                totalBytesWritten += byteCount;
                if (uploaderProgress != null) {
                    uploaderProgress.onProgress(totalBytesWritten, contentLength());
                }
            }
        });
        delegate.writeTo(bufferedSink);
        // The Okio buffer holds bytes until flushed. Without this the tail might not reach the
        // sink, and the final progress call would be missing.
        bufferedSink.flush();
    }
}
