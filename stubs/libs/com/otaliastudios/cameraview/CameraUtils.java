// Stand-in for CameraView 1.x's CameraUtils: decodes picture bytes off the main thread, answers on the main thread
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

public class CameraUtils {

    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    public static void decodeBitmap(final byte[] source, final BitmapCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // EXIF orientation is ignored here, unlike CameraView, which rotates the decoded
                // bitmap by it.
                final Bitmap bitmap = BitmapFactory.decodeByteArray(source, 0, source.length);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBitmapReady(bitmap);
                    }
                });
            }
        }, "CameraUtils-decode").start();
    }
}
