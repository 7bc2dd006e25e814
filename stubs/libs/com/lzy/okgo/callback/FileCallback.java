// Stand-in for OkGo 3 (com.lzy.okgo.callback.FileCallback): the answer body saved as destFileDir/destFileName.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Progress;

import java.io.File;

import okio.BufferedSink;
import okio.Okio;

public abstract class FileCallback extends AbsCallback<File> {
    private final String destFileDir;
    private final String destFileName;

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    /** 下载进度: 调用处的覆盖只调super, 不报进度 */
    public void downloadProgress(Progress progress) {
    }

    /**
     * Writes the body without ever calling downloadProgress, whereas OkGo reports progress while
     * it saves the file.
     */
    @Override
    public File convertResponse(okhttp3.Response response) throws Throwable {
        File dir = new File(destFileDir);
        dir.mkdirs();
        File file = new File(dir, destFileName);
        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.writeAll(response.body().source());
        }
        return file;
    }
}
