/*
 * Shows a live camera preview that only lets the user shoot while the phone is held level, then
 * saves the shot and opens a viewer on it. Accelerometer and magnetometer readings feed
 * onSensorChanged, which computes pitch and roll, shows or hides a tip, and leaves both angles in
 * fields that the shutter click checks. A capture flows from the CameraListener through bitmap
 * decoding into bitmapTask, which writes a JPEG file on a background thread and then starts
 * DemoShowActivity with its path. Sensor listeners are registered in onResume and removed in
 * onPause, on capture and on destroy.
 */
package com.nornenix.photograph.gxyxy.demo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraUtils;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.Flash;
import com.otaliastudios.cameraview.Size;
import com.otaliastudios.cameraview.SizeSelector;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.util.BitmapUtils;
import com.nornenix.photograph.gxyxy.util.RxFileTool;
import com.nornenix.photograph.gxyxy.util.ToolsConf;
import com.silencedut.taskscheduler.Task;
import com.silencedut.taskscheduler.TaskScheduler;
import com.socks.library.KLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DemoCameraActivity extends BaseActivity implements SensorEventListener {
    private CameraView mCameraView;
    private RadioGroup mRadioGroup;
    private ImageButton ibClose;
    private ImageButton ibTakeCam;
    private ImageButton ibIsLight;
    /**
     * Decoded capture, handed from the decode callback to bitmapTask's background save.
     */
    private Bitmap mbitmap;

    private List<Size> sizeList = new ArrayList<>();
    private String imgname;
    private File file;
    private byte[] picture = null;
    private Button btn_xc;
    private Task bitmapTask;

    /**
     * Latest pitch and roll in degrees, written by onSensorChanged and read by the shutter click;
     * both start at 0, so shooting is allowed before any sensor reading arrives.
     */
    private float pitch = 0;
    private float roll = 0;
    /**
     * Level window in degrees: a pose counts as level only when pitch and roll both lie within
     * -10..10 inclusive, e.g. roll 10 passes and roll 10.5 fails.
     */
    private float pitch1 = 10;
    private float pitch2 = -10;
    private float roll1 = 10;
    private float roll2 = -10;
    private TextView tv_tips;
    private SensorManager sensorManager;//管理器
    private Sensor acc_sensor;
    private Sensor mag_sensor;
    /**
     * Latest accelerometer and magnetometer vectors, replaced by copies on each event, plus the
     * 3x3 rotation matrix and the azimuth, pitch and roll output in radians that getOrientation
     * fills.
     */
    float[] accValues = new float[3];
    float[] magValues = new float[3];
    float[] r = new float[9];
    float[] values = new float[3];

    @Override
    public void bindLayout() {
        setContentView(R.layout.activity_camera);
    }

    @Override
    public void initView() {
        mCameraView = (CameraView) findById(R.id.camera);
        ibClose = (ImageButton) findById(R.id.ac_ib_close);
        ibIsLight = (ImageButton) findById(R.id.ac_ib_light);
        ibTakeCam = (ImageButton) findById(R.id.ac_ib_take_cam);
        btn_xc = (Button) findById(R.id.siit_ac_btn_xc);
        mRadioGroup = (RadioGroup) findById(R.id.ac_radiogroup);
        tv_tips = (TextView) findById(R.id.ac_take_tips);
        mRadioGroup.setVisibility(View.GONE);
        btn_xc.setVisibility(View.GONE);

        ibTakeCam.setOnClickListener(this);
        ibIsLight.setOnClickListener(this);
        ibClose.setOnClickListener(this);

        // Sensors are only looked up here; listening starts in onResume.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);//管理器
        acc_sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);      // 获取加速度
        mag_sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);//获取地磁
        // setCamera does nothing while mCameraView is null, so it has to run after the view is
        // found above.
        setCamera();
    }

    @Override
    public void doBusiness(Context mContext) {
        // Raw JPEG bytes arrive here, a loading dialog is shown, the bytes are decoded to a Bitmap
        // asynchronously, and the decoded bitmap is then saved by bitmapTask.
        mCameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(byte[] jpeg) {
                super.onPictureTaken(jpeg);
                picture = jpeg;
                showDialog(getStr(R.string.str_saveloading));
                CameraUtils.decodeBitmap(jpeg, new CameraUtils.BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        mbitmap = bitmap;
                        // The callback reads bitmapTask only when a picture arrives, so the task
                        // needs to exist by then rather than when the listener is added.
                        TaskScheduler.execute(bitmapTask);
                    }
                });
            }
        });

        bitmapTask = new Task() {
            @Override
            public Object doInBackground() throws InterruptedException {
                // Each capture gets a file named by the current millisecond timestamp plus .jpg
                // inside ToolsConf.temporary.
                long timeStamp = System.currentTimeMillis();
                imgname = timeStamp + ".jpg";
                // file is only assigned when the directory already exists or can be created.
                if (RxFileTool.createOrExistsDir(ToolsConf.temporary)) {
                    BitmapUtils.Savebm(mbitmap, ToolsConf.temporary + imgname, 80);
                    file = new File(ToolsConf.temporary, imgname);
                }
                return null;
            }

            @Override
            public void onSuccess(Object result) {
                dismissDialog();

                Bundle bundle = new Bundle();
                bundle.putString("path", file.getPath());
                startActivity(DemoShowActivity.class, bundle);
            }
        };

    }


    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.ac_ib_close:
                finish();
                break;
            case R.id.ac_ib_light:
                // The button toggles between OFF and TORCH, so the light stays on during preview
                // rather than firing only at capture, and the icon is swapped to match.
                if (mCameraView.getFlash() == Flash.OFF) {
                    mCameraView.setFlash(Flash.TORCH);
                    ibIsLight.setImageResource(R.mipmap.ic_camera_top_bar_flash_off_click);
                } else {
                    mCameraView.setFlash(Flash.OFF);
                    ibIsLight.setImageResource(R.mipmap.ic_camera_top_bar_flash_on_click);
                }
                break;
            case R.id.ac_ib_take_cam:
                // Shooting is refused with a toast unless the last sensor reading was inside the
                // level window, e.g. pitch 12 is rejected while pitch 8 with roll -3 passes.
                if (pitch > pitch1 || pitch < pitch2 || roll > roll1 || roll < roll2) {
                    showToast("请保持水平拍照", 1500);
                } else {

                    if (mCameraView != null) {
                        mCameraView.capturePicture();
                        tv_tips.setVisibility(View.GONE);
                        // Unregistering keeps onSensorChanged from showing the tip again while the
                        // capture is processed; onResume registers the listeners again.
                        sensorManager.unregisterListener(this);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is started only when CAMERA permission is already granted; both other
        // branches just request it with request code 1, so the preview stays stopped until a later
        // onResume finds the permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                mCameraView.start();
            } catch (Exception e) {
                KLog.e("start camera fail", e);
            }

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {

            //请求权限
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    1);

        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    1);
        }

        // Both sensors are registered on every resume, balancing the unregister in onPause.
        sensorManager.registerListener(this, acc_sensor, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, mag_sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each event updates only one vector; the other keeps its last reading, and both are zeros
        // until their first event.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            accValues = event.values.clone();
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magValues = event.values.clone();
        }
        // getRotationMatrix leaves r unchanged when it cannot compute a matrix, so the previous
        // orientation stays in use in that case.
        SensorManager.getRotationMatrix(r, null, accValues, magValues);
        SensorManager.getOrientation(r, values);

        // getOrientation puts pitch in values[1] and roll in values[2] in radians; they are
        // converted to degrees to compare with the window, e.g. 0.2 rad becomes about 11.5
        // degrees, which is outside it.
        pitch = (float) Math.toDegrees(values[1]);
        roll = (float) Math.toDegrees(values[2]);

        if (pitch > pitch1 || pitch < pitch2 || roll > roll1 || roll < roll2) {

            // The tip is turned to face the tilt: roll above 10 rotates it -90 degrees and roll
            // below -10 rotates it 90, while a pitch-only tilt keeps whatever rotation it had
            // last.
            if (roll > roll1) {
                tv_tips.setRotation(-90);
            } else if (roll < roll2) {
                tv_tips.setRotation(90);
            }

            tv_tips.setVisibility(View.VISIBLE);

        } else {
            tv_tips.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void setCamera() {
        if (mCameraView != null) {
            //设置拍照的分辨率
            mCameraView.setPictureSize(new SizeSelector() {
                @Override
                public List<Size> select(List<Size> sizes) {
                    // Reversing Size's natural order means the loop meets the sizes at the top of
                    // that order first and keeps the first one that matches.
                    Collections.sort(sizes, Collections.reverseOrder());

                    KLog.i(sizes);

                    for (int i = 0; i < sizes.size(); i++) {
                        // On API 21 and below only 1152x2048 or 1080x1920 are accepted; above
                        // that, a size must be wider than 1500, taller than 2000 and equal to one
                        // of six listed dimensions. E.g. offered 3000x4000, 2448x3264 and
                        // 1944x2592 on a newer device, 3000x4000 matches nothing and 2448x3264 is
                        // chosen.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                            if (sizes.get(i).getWidth() == 1152 && sizes.get(i).getHeight() == 2048) {
                                sizeList.add(sizes.get(i));
                                break;
                            } else if (sizes.get(i).getWidth() == 1080 && sizes.get(i).getHeight() == 1920) {
                                sizeList.add(sizes.get(i));
                                break;
                            }

                        } else if (sizes.get(i).getWidth() > 1500 && sizes.get(i).getHeight() > 2000) {
                            if (sizes.get(i).getWidth() == 2400 && sizes.get(i).getHeight() == 3200) {
                                sizeList.add(sizes.get(i));
                                break;
                            } else if (sizes.get(i).getWidth() == 2448 && sizes.get(i).getHeight() == 3264) {
                                sizeList.add(sizes.get(i));
                                break;
                            } else if (sizes.get(i).getWidth() == 1836 && sizes.get(i).getHeight() == 3264) {
                                sizeList.add(sizes.get(i));
                                break;
                            } else if (sizes.get(i).getWidth() == 1944 && sizes.get(i).getHeight() == 2592) {
                                sizeList.add(sizes.get(i));
                                break;
                            } else if (sizes.get(i).getWidth() == 1992 && sizes.get(i).getHeight() == 2656) {
                                sizeList.add(sizes.get(i));
                                break;
                            } else if (sizes.get(i).getWidth() == 1536 && sizes.get(i).getHeight() == 2048) {
                                sizeList.add(sizes.get(i));
                                break;
                            }
                        }
                    }
                    // The result is the sizeList field, not a fresh list: it is empty if nothing
                    // matched, and another call to select appends to what an earlier call added.
                    return sizeList;
                }
            });
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the camera and sensors here pairs with starting both in onResume.
        mCameraView.stop();
        sensorManager.unregisterListener(this);//onResume 再注册
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera view is released, and the bitmap reference is dropped so the decoded capture
        // can be collected.
        mCameraView.destroy();
        mbitmap = null;
        sensorManager.unregisterListener(this);//取消注册传感器监听事件
    }
}
