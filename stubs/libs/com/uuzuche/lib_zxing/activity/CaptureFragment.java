// Stand-in for lib_zxing's CaptureFragment: reads the code in what the camera sees (the image file named by the system property camera.image)
package com.uuzuche.lib_zxing.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class CaptureFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CodeUtils.AnalyzeCallback analyzeCallback;

    public void setAnalyzeCallback(CodeUtils.AnalyzeCallback analyzeCallback) {
        this.analyzeCallback = analyzeCallback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = getArguments() == null ? 0 : getArguments().getInt(CodeUtils.LAYOUT_ID);
        return layoutId != 0 ? inflater.inflate(layoutId, container, false) : new FrameLayout(requireContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        restartCamera();
    }

    /**
     * 再扫一次：在后台识别相机看到的画面，结果在主线程交给 AnalyzeCallback（画面里没有码时当即 onAnalyzeFailed：静止的画面不会变）
     */
    public void restartCamera() {
        // No camera is opened: each call decodes once the image file named by the camera.image
        // system property, and with no code found it calls onAnalyzeFailed at once, whereas the
        // library keeps reading preview frames.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = System.getProperty("camera.image");
                final Bitmap bitmap = TextUtils.isEmpty(path) ? null : BitmapFactory.decodeFile(path);
                final String result = bitmap == null ? null : CodeUtils.decode(bitmap);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (analyzeCallback == null) {
                            return;
                        }
                        if (result != null) {
                            analyzeCallback.onAnalyzeSuccess(bitmap, result);
                        } else {
                            analyzeCallback.onAnalyzeFailed();
                        }
                    }
                });
            }
        }, "CaptureFragment-decode").start();
    }
}
