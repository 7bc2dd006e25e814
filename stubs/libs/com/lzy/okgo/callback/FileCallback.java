// Stand-in for OkGo 3 (com.lzy.okgo.callback.FileCallback): the answer body saved as destFileDir/destFileName, with progress.
package com.lzy.okgo.callback;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.model.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class FileCallback extends AbsCallback<File> {
    private final String destFileDir;
    private final String destFileName;

    public FileCallback(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    /** 主线程, 每过百分之一和结束时各一次 */
    public void downloadProgress(Progress progress) {
    }

    @Override
    public File convertResponse(okhttp3.Response response) throws Throwable {
        Handler main = new Handler(Looper.getMainLooper());
        File dir = new File(destFileDir);
        dir.mkdirs();
        File file = new File(dir, destFileName);
        long total = response.body().contentLength();
        long current = 0;
        int percent = 0;
        try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                current += len;
                if (total > 0 && current * 100 / total > percent && current < total) {
                    percent = (int) (current * 100 / total);
                    Progress progress = new Progress(current, total);
                    main.post(() -> downloadProgress(progress));
                }
            }
        }
        Progress done = new Progress(current, current);
        main.post(() -> downloadProgress(done));
        return file;
    }
}
