// Stand-in for OkGo's file callback (see com.lzy.okgo.OkGo): writes the body to destDir/destName
// and reports the progress.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.base.Request;
import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

public abstract class FileCallback extends AbsCallback<File> {

    private final String destFileDir;
    private final String destFileName;

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File convertResponse(okhttp3.Response response) throws Throwable {
        ResponseBody body = response.body();
        if (body == null || !IOUtils.createFolder(destFileDir)) {
            throw new IOException("cannot write " + destFileName + " into " + destFileDir);
        }
        File file = new File(destFileDir, destFileName);
        long total = body.contentLength();
        long written = 0;
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
                written += read;
                // This Progress carries only the fraction and is posted after every read; OkGo's
                // own progress also has byte counts and speed.
                Progress progress = new Progress();
                progress.fraction = total > 0 ? (float) written / total : 0;
                Request.post(() -> downloadProgress(progress));
            }
        } catch (IOException e) {
            IOUtils.delFileOrFolder(file);
            throw e;
        }
        return file;
    }
}
