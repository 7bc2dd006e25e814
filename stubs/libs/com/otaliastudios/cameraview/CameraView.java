// Stand-in for CameraView 1.x's CameraView: the camera "sees" the image file named by the system property camera.image
package com.otaliastudios.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraView extends FrameLayout {
    /** 相机“看到”的图片文件；属性未设置或为空时是一幅 1080x1920 的黑色空白画面 */
    private static final String IMAGE_PROPERTY = "camera.image";
    private static final long FRAME_INTERVAL = 100;

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final List<CameraListener> mListeners = new CopyOnWriteArrayList<>();
    private final List<FrameProcessor> mFrameProcessors = new CopyOnWriteArrayList<>();
    private SizeSelector mPictureSizeSelector;
    private Flash mFlash = Flash.OFF;
    private Bitmap mScene;
    private Thread mFrameThread;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPictureSize(SizeSelector selector) {
        mPictureSizeSelector = selector;
    }

    public void addCameraListener(CameraListener listener) {
        mListeners.add(listener);
    }

    public Flash getFlash() {
        return mFlash;
    }

    public void setFlash(Flash flash) {
        // Only the mode is recorded and no light changes, unlike CameraView, which switches the
        // device's flash or torch.
        mFlash = flash;
    }

    // 画面是图片文件，没有曝光可调
    public void setExposureCorrection(float EVvalue) {
    }

    public void addFrameProcessor(FrameProcessor processor) {
        mFrameProcessors.add(processor);
    }

    public void clearFrameProcessors() {
        mFrameProcessors.clear();
    }

    /**
     * 打开相机：读入看到的画面，按 SizeSelector 定拍照尺寸（只有画面本身这一种），开始送预览帧
     */
    public void start() {
        if (mFrameThread != null) {
            return;
        }
        String path = System.getProperty(IMAGE_PROPERTY);
        Bitmap scene;
        if (TextUtils.isEmpty(path)) {
            scene = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            scene.eraseColor(Color.BLACK);
        } else {
            scene = new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
        }
        if (scene == null) {
            for (CameraListener listener : mListeners) {
                listener.onCameraError(new CameraException("无法读取相机画面 " + path));
            }
            return;
        }
        mScene = scene;
        List<Size> sizes = new ArrayList<>();
        sizes.add(new Size(scene.getWidth(), scene.getHeight()));
        if (mPictureSizeSelector != null) {
            // The selector's answer is dropped, so pictures always have the scene's own size.
            // CameraView instead takes them at the first size the selector returns.
            mPictureSizeSelector.select(sizes);
        }
        for (CameraListener listener : mListeners) {
            listener.onCameraOpened(new CameraOptions());
        }
        final Bitmap frameScene = scene;
        mFrameThread = new Thread(new Runnable() {
            @Override
            public void run() {
                deliverFrames(frameScene);
            }
        }, "CameraView-frames");
        mFrameThread.setDaemon(true);
        mFrameThread.start();
    }

    public void stop() {
        if (mFrameThread != null) {
            mFrameThread.interrupt();
            mFrameThread = null;
        }
        mScene = null;
    }

    public void destroy() {
        stop();
        mListeners.clear();
        mFrameProcessors.clear();
    }

    /**
     * 拍照：把看到的画面压成 JPEG，在主线程交给 onPictureTaken（写不成时交给 onCameraError）
     */
    public void capturePicture() {
        final Bitmap scene = mScene;
        if (scene == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] jpeg = null;
                IOException error = null;
                try {
                    jpeg = toJpeg(scene);
                } catch (IOException e) {
                    error = e;
                }
                final byte[] picture = jpeg;
                final IOException failure = error;
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (CameraListener listener : mListeners) {
                            if (failure != null) {
                                listener.onCameraError(new CameraException("拍照失败 " + failure));
                            } else {
                                listener.onPictureTaken(picture);
                            }
                        }
                    }
                });
            }
        }, "CameraView-picture").start();
    }

    /**
     * 画面本就是正的：JPEG 里照相机的 EXIF 方向记为“正常”（如已把照片转正的照相机）
     */
    private static byte[] toJpeg(Bitmap scene) throws IOException {
        File file = File.createTempFile("picture", ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            scene.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
            exif.saveAttributes();
            return Files.readAllBytes(file.toPath());
        } finally {
            file.delete();
        }
    }

    /**
     * 有帧处理器时每 100 毫秒送一帧；帧是传感器方向（横向）的 NV21，即画面向左转 90 度
     */
    private void deliverFrames(Bitmap scene) {
        byte[] nv21 = null;
        Size size = null;
        while (!Thread.currentThread().isInterrupted()) {
            if (!mFrameProcessors.isEmpty()) {
                if (nv21 == null) {
                    size = new Size(scene.getHeight() & ~1, scene.getWidth() & ~1);
                    nv21 = toNv21(scene, size.getWidth(), size.getHeight());
                }
                Frame frame = new Frame(nv21, size);
                for (FrameProcessor processor : mFrameProcessors) {
                    processor.process(frame);
                }
            }
            try {
                Thread.sleep(FRAME_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static byte[] toNv21(Bitmap scene, int width, int height) {
        int sw = scene.getWidth();
        int[] pixels = new int[sw * scene.getHeight()];
        scene.getPixels(pixels, 0, sw, 0, 0, sw, scene.getHeight());
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // 帧上的 (x, y) 是画面上的 (sw - 1 - y, x)
                int c = pixels[x * sw + sw - 1 - y];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                nv21[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int uv = width * height + (y >> 1) * width + x;
                    nv21[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    nv21[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return nv21;
    }
}
