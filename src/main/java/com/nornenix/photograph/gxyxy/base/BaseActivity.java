/*
 * Abstract base for the app's activities that fixes the setup order in onCreate. It registers with
 * AppManager (except MainActivity), fills the intro-highlight config and lets the subclass set its
 * layout through bindLayout. It then looks up the shared header views, makes the status bar
 * translucent and dark, and runs initView and doBusiness. After that it pads the header by the
 * status-bar height, optionally registers for EventBus and starts OpenCV. Clicks pass through a
 * 500 ms debounce to widgetClick, and on most screens the header back buttons close the activity;
 * onDestroy unregisters from EventBus and dismisses both dialogs.
 */
package com.nornenix.photograph.gxyxy.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import co.mobiwise.materialintro.MaterialIntroConfiguration;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;

import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.activity.AiOcrActivity;
import com.nornenix.photograph.gxyxy.activity.MainActivity;
import com.nornenix.photograph.gxyxy.activity.OcrActivity;
import com.nornenix.photograph.gxyxy.activity.OcrTrainActivity;
import com.nornenix.photograph.gxyxy.activity.PhotoSelectorActivity;
import com.nornenix.photograph.gxyxy.fragment.LoadingDialogFragment;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.util.LoadingDialog;
import com.nornenix.photograph.gxyxy.util.LocalManageUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

public abstract class BaseActivity extends Activity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Runtime class name set in onCreate; compared with specific activity names to skip AppManager
     * registration and the automatic back-button finish.
     */
    private String ClassName = "";
    protected final int REQUEST_CAMERA_PERMISSION = 1;
    /**
     * Shared with subclasses and filled in onCreate: centred, minimum-size focus, 500 ms delay,
     * dot view on, dismissed on touch.
     */
    protected MaterialIntroConfiguration config = new MaterialIntroConfiguration();
    /**
     * Header views are looked up right after bindLayout; each is null when the subclass layout
     * lacks its id.
     */
    public TextView headTvBack;
    public ImageButton headBtnLeft;
    public TextView headTitle;
    public TextView headTvRight;
    public Button headBtnRight;
    /**
     * loadDialog is reused across showDialog calls, while mDialog is created by showDialog2 and
     * set back to null by dismissDialog.
     */
    protected LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
    protected LoadingDialog loadDialog;
    protected Dialog mDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClassName = getClass().getName();
        // MainActivity is not added to AppManager; every other subclass is.
        if (!ClassName.equals(MainActivity.class.getName())) {
            AppManager.getAppManager().addActivity(this);
        }
        config.setFocusGravity(FocusGravity.CENTER);
        config.setFocusType(Focus.MINIMUM);
        config.setDelayMillis(500);
        config.setDotViewEnabled(true);
        config.setDismissOnTouch(true);
        // bindLayout must set the content view here, before the header lookups, or all of them
        // return null.
        bindLayout();
        headTvBack = findById(R.id.head_tv_left);
        headBtnLeft = findById(R.id.head_btn_left);
        headTitle = findById(R.id.head_tv_title);
        headTvRight = findById(R.id.head_tv_right);
        headBtnRight = findById(R.id.head_btn_right);
        // With a translucent status bar the content draws underneath it, which is why the header
        // gets top padding further down.
        QMUIStatusBarHelper.translucent(this);  // 沉浸式状态栏

        QMUIStatusBarHelper.setStatusBarDarkMode(this); // 状态栏深色模式
        // initView runs before doBusiness, and both run after the header fields are assigned, so
        // subclasses can use them.
        initView();
        doBusiness(this);

        // Every subclass layout needs head_title_ly; if it is missing, findById returns null and
        // setPadding throws.
        LinearLayout headTitleLy = findById(R.id.head_title_ly);
        int height = QMUIStatusBarHelper.getStatusbarHeight(this);
        headTitleLy.setPadding(0, height, 0, 0);

        // Subclasses opt in by overriding isRegisterEventBus to return true.
        if(isRegisterEventBus()) {
            EventBusUtil.register(this);
        }

        // initDebug tries the OpenCV libraries bundled with the app; if that fails, the async
        // manager path reports to mLoader, otherwise mLoader is called directly with SUCCESS.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("3.4.0", this, mLoader);
        } else {
            mLoader.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    public abstract void bindLayout();

    public abstract void initView();

    public abstract void doBusiness(Context mContext);

    public abstract void widgetClick(View view);

    @Override
    public void onClick(View v) {
        // Clicks within 500 ms of the last accepted click are dropped and never reach widgetClick.
        if (fastClick()) {
            widgetClick(v);
            // The four listed activities do not auto-finish on header buttons, so their
            // widgetClick must handle back itself; for the others, widgetClick runs first and then
            // the activity is finished.
            if (!ClassName.equals(PhotoSelectorActivity.class.getName()) && !ClassName.equals(OcrActivity.class.getName())
                    && !ClassName.equals(OcrTrainActivity.class.getName()) && !ClassName.equals(AiOcrActivity.class.getName())) {
                if (v.getId() == R.id.head_btn_left) {
                    AppManager.getAppManager().finishActivity(this);
                } else if (v.getId() == R.id.head_tv_left) {
                    AppManager.getAppManager().finishActivity(this);
                }
            }
        }
    }

    public void startActivity(Class<?> intentcls) {
        Intent intent = new Intent(BaseActivity.this, intentcls);
        startActivity(intent);
    }

    /**
     * A null bundle just starts the activity with no extras.
     */
    protected void startActivity(Class<?> intentcls, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(BaseActivity.this, intentcls);
        if (bundle != null)
            intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Leading and trailing whitespace is removed, so input of only spaces gives an empty string.
     */
    protected String getEtStr(EditText et) {
        return et.getText().toString().trim();
    }

    protected void clearEt(EditText et) {
        et.setText("");
    }

    public void startActivityForResult(Class<?> intentcls, Bundle bundle, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(BaseActivity.this, intentcls);
        if (bundle != null)
            intent.putExtras(bundle);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Inflates the custom rounded toast layout, centres it for LENGTH_LONG and returns it so the
     * caller can cancel it early.
     */
    protected Toast showToast(String tips) {
        View toastRoot = LayoutInflater.from(this).inflate(R.layout.toast_tips_layout, null);

        toastRoot.setBackgroundResource(R.drawable.toast_corner);
        LinearLayout linearLayout = toastRoot.findViewById(R.id.toast_linear);
        linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        TextView toastTv = (TextView) toastRoot.findViewById(R.id.tv_toast_tips);
        toastTv.setTextSize(15);
        toastTv.setText(tips);
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(toastRoot);
        toast.show();
        return toast;
    }

    /**
     * runOnUiThread lets this be called from any thread; the Handler is created inside run on the
     * UI looper and cancels the toast after timeout ms, e.g. 1500 ends it before LENGTH_LONG
     * would.
     */
    protected void showToast(final String word, final long timeout) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Toast toast = Toast.makeText(getApplicationContext(), word, Toast.LENGTH_LONG);
                toast.show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        toast.cancel();
                    }
                }, timeout);
            }
        });
    }

    /**
     * Same custom layout as showToast but LENGTH_SHORT; new Handler() uses the calling thread's
     * Looper, so call it from the UI thread.
     */
    protected void showCToast(String tips, final long timeout) {
        View toastRoot = LayoutInflater.from(this).inflate(R.layout.toast_tips_layout, null);

        toastRoot.setBackgroundResource(R.drawable.toast_corner);
        LinearLayout linearLayout = toastRoot.findViewById(R.id.toast_linear);
        linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        TextView toastTv = (TextView) toastRoot.findViewById(R.id.tv_toast_tips);
        toastTv.setTextSize(15);
        toastTv.setText(tips);
        final Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(toastRoot);
        toast.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                toast.cancel();
            }
        }, timeout);
    }

    protected String sdPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    protected String getStr(int resId) {
        return getResources().getString(resId);
    }

    /**
     * Skipped while finishing; the first call creates the dialog, later calls only change its text
     * and show it again if hidden.
     */
    protected void showDialog(String msg) {
        if (!isFinishing()) {
            if (loadDialog == null) {
                loadDialog = new LoadingDialog(this, msg, R.mipmap.about_icon);
                loadDialog.show();
            } else {
                loadDialog.setText(msg);
                if (!loadDialog.isShowing())
                    loadDialog.show();
            }
        }
    }

    /**
     * Shows only when no mDialog exists, so msg is ignored while one is already present.
     */
    protected void showDialog2(String msg) {
        if (!isFinishing() && mDialog == null) {
            mDialog = new LoadingDialog(this, msg, R.mipmap.about_icon);
            mDialog.show();
        }
    }

    /**
     * loadDialog is only hidden and kept for reuse, while mDialog is dismissed and discarded.
     */
    protected void dismissDialog() {
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.dismiss();
        }
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * The generic return type lets callers assign without a cast; a mismatched type throws
     * ClassCastException at the assignment.
     */
    protected <T extends View> T findById(int id) {
        return super.findViewById(id);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBusUtil.unregister(this);

        // Dismissing here keeps a dialog from outliving its activity.
        dismissDialog();
    }

    //获取上次点击时间
    private long lastClick = 0;
    //设置重复点击的点击间隔
    private long timeLong = 500;

    /**
     * Example: lastClick 10000, click at 10400 gives 400 <= 500, so it is rejected and lastClick
     * stays; click at 10600 is accepted and lastClick becomes 10600. Starting from 0, the first
     * click always passes.
     */
    private boolean fastClick() {
        if (System.currentTimeMillis() - lastClick <= timeLong) {
            return false;
        }
        lastClick = System.currentTimeMillis();
        return true;
    }

    /**
     * SUCCESS needs no action here; any other status goes to BaseLoaderCallback's default
     * handling.
     */
    protected BaseLoaderCallback mLoader = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS: {
                }
                break;
                default: {
                    super.onManagerConnected(status);
                }
            }
        }
    };

    /**
     * Default false: the base class does not register unless a subclass overrides this.
     */
    protected boolean isRegisterEventBus() {
        return false;
    }

    /**
     * 普通EventBus事件接收
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusCome(Event event) {
        // Null events are dropped before reaching the subclass hook.
        if (event != null) {
            receiveEvent(event);
        }
    }

    /**
     * Empty hook for subclasses that register for EventBus.
     */
    protected void receiveEvent(Event event) {
    }

    /**
     * Sticky事件接收
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onStickyEventBusCome(Event event) {
        // Sticky events may be delivered at registration time; nulls are dropped.
        if (event != null) {
            receiveStickyEvent(event);
        }
    }

    protected void receiveStickyEvent(Event event) {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is replaced by the one LocalManageUtil.setLocal returns before the
        // activity attaches it.
        super.attachBaseContext(LocalManageUtil.setLocal(newBase));
    }
}
