// Stand-in for OkGo 3 (com.lzy.okgo.model.Progress): bytes done and total of a download.
package com.lzy.okgo.model;

public class Progress {
    public final long currentSize;
    public final long totalSize;   // -1: 长度未知
    public final float fraction;

    public Progress(long currentSize, long totalSize) {
        this.currentSize = currentSize;
        this.totalSize = totalSize;
        this.fraction = totalSize > 0 ? (float) currentSize / totalSize : 0;
    }
}
