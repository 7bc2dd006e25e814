/*
 * Base activity that subclasses extend by supplying layout binding, view setup, business logic and
 * click handling through four abstract hooks. onCreate registers the activity with AppManager and
 * calls bindLayout. It then looks up the shared header views, configures the intro overlay and
 * makes the status bar translucent with dark text. Next it runs initView and doBusiness, then pads
 * the header below the status bar. Clicks pass a one-second debounce before reaching widgetClick,
 * and the header back controls finish the activity afterwards. Subclasses opt into EventBus
 * delivery through isRegisterEventBus and override receiveEvent or receiveStickyEvent.
 */
package com.nornenix.photograph.gxyxy.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import co.mobiwise.materialintro.MaterialIntroConfiguration;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;

import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.fragment.LoadingDialogFragment;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.util.LocalManageUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFragmentActivity extends FragmentActivity implements View.OnClickListener, ActivityCompat.OnRequestPermissionsResultCallback {

    protected Dialog mDialog;
    /**
     * Request code that onRequestPermissionsResult matches before it rechecks the camera
     * permission.
     */
    protected final int REQUEST_CAMERA_PERMISSION = 1;//相机权限
    /**
     * A single instance per activity, shared by showDialog and dismissDialog.
     */
    protected LoadingDialogFragment loadingDialog = new LoadingDialogFragment();
    /**
     * Intro-overlay settings filled in during onCreate for subclasses to pass to their intro
     * views.
     */
    protected MaterialIntroConfiguration config = new MaterialIntroConfiguration();

    /**
     * Header views found by id in onCreate; each stays null if the bound layout lacks that id.
     */
    public TextView headTvBack;
    public TextView headTvRight;
    public ImageButton headBtnLeft;
    public Button headBtnRight;
    public TextView headTitle;
    /**
     * Minimum gap in milliseconds between two accepted clicks.
     */
    private long timeLong = 1000;//点击间隔
    /**
     * Time of the last accepted click; starting at zero lets the first click through.
     */
    private long lastClick = 0;//上次点击时间

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getAppManager().addActivity(this);
        // Must run first so the content view exists before the header lookups and initView below.
        bindLayout();

        headTvBack = findViewById(R.id.head_tv_left);
        headBtnLeft = findViewById(R.id.head_btn_left);
        headTitle = findViewById(R.id.head_tv_title);
        headTvRight = findViewById(R.id.head_tv_right);
        headBtnRight = findViewById(R.id.head_btn_right);
        config.setFocusGravity(FocusGravity.CENTER);
        config.setFocusType(Focus.MINIMUM);
        config.setDelayMillis(500);
        config.setDotViewEnabled(true);
        config.setDismissOnTouch(true);

        QMUIStatusBarHelper.translucent(this);
        QMUIStatusBarHelper.setStatusBarDarkMode(this); //状态栏字体设为深色

        initView();
        doBusiness(this);
        // Runs after initView and doBusiness and needs the layout to contain view_head; the top
        // padding equals the status bar height, so header content sits below the translucent bar.
        findViewById(R.id.view_head).setPadding(0, QMUIStatusBarHelper.getStatusbarHeight(this), 0, 0);

        // Registration comes last, so events reach this activity only after its views are set up.
        if (isRegisterEventBus()) {
            EventBusUtil.register(this);
        }
    }

    public abstract void bindLayout();

    public abstract void initView();

    public abstract void doBusiness(Context mContext);

    public abstract void widgetClick(View v);

    @Override
    public void onClick(View v) {
        // Rejected clicks stop here, so neither widgetClick nor the back handling runs.
        if (!fastClick()) return;
        // Subclass handling runs before the header check, so it also sees back clicks just before
        // the activity finishes.
        widgetClick(v);
        if (v.getId() == R.id.head_btn_left) {
            AppManager.getAppManager().finishActivity(this);
        } else if (v.getId() == R.id.head_tv_left) {
            AppManager.getAppManager().finishActivity(this);
        }
    }

    public void startActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    protected void startActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * A null bundle is skipped, and requstCode comes back in onActivityResult.
     */
    public void startActivityForResult(Class<?> cls, Bundle bundle, int requstCode) {
        Intent intent = new Intent();
        intent.setClass(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requstCode);
    }

    /**
     * Inflates a custom toast view with a rounded background and 15 sp text, shown briefly at the
     * screen centre instead of the default bottom position.
     */
    protected void showToast(String msg) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.toast_tips_layout, null);
        layout.setBackgroundResource(R.drawable.toast_corner);
        LinearLayout toastLinear = layout.findViewById(R.id.toast_linear);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        toastLinear.setLayoutParams(lp);

        TextView message = layout.findViewById(R.id.tv_toast_tips);
        message.setTextSize(15);
        message.setText(msg);
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);//设置toast显示的位置
        toast.setView(layout);
        toast.show();
    }

    protected String sdPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    protected String getStr(int res) {
        return getResources().getString(res);
    }

    protected void showDialog(String tag) {
        // The isAdded check stops a second call from adding the same fragment again while it is
        // attached. Users cannot cancel the dialog, so dismissDialog must close it.
        if (!loadingDialog.isAdded()) {
            loadingDialog.setCancelable(false);
            loadingDialog.show(getFragmentManager(), tag);
        }
    }

    protected void dismissDialog() {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Generic lookup that takes the view type from the assignment target, so callers need no cast.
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
        // Called whether or not isRegisterEventBus returned true.
        EventBusUtil.unregister(this);
    }


    /**
     * With the 1000 ms gap, a click at 5000 is accepted and stored. One at 5800 is rejected (800 ≤
     * 1000) without updating lastClick, and one at 6001 is accepted.
     */
    private boolean fastClick() {
        if ((System.currentTimeMillis() - lastClick) <= timeLong) {
            return false;
        }
        lastClick = System.currentTimeMillis();
        return true;
    }

    /**
     * 是否注册EventBus
     */
    protected boolean isRegisterEventBus() {
        // Defaults to false, so onCreate skips EventBus registration unless a subclass overrides
        // this.
        return false;
    }

    /**
     * 接收普通事件
     */
    protected void receiveEvent(Event event) {

    }

    /**
     * 接收粘性事件
     */
    protected void receiveStickyEvent(Event event) {

    }

    /**
     * Delivered on the main thread, so receiveEvent may touch views; null events are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusCome(Event event) {
        if (event != null) {
            receiveEvent(event);
        }
    }

    /**
     * As a sticky subscriber it also receives the latest sticky Event already posted when this
     * activity registers.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onStickyEventBusCome(Event event) {
        if (event != null) {
            receiveStickyEvent(event);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // Reads the current permission state instead of grantResults and warns only when the
            // camera is still denied.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                showToast("请开启相机权限");//授权请求
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Installed before onCreate, so every resource lookup of this activity goes through the
        // context returned by LocalManageUtil.setLocal.
        super.attachBaseContext(LocalManageUtil.setLocal(newBase));
    }
}
