/*
 * Fragment counterpart of the activity base. Its view is inflated once and cached, so initView,
 * header padding and doBusiness run only on the first onCreateView. onCreate optionally registers
 * for EventBus and fills the intro config. Clicks are debounced with a 1000 ms window before
 * reaching widgetClick. The loading dialog is dismissed on both stop and destroy, and EventBus is
 * unregistered on destroy.
 */
package com.nornenix.photograph.gxyxy.base;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.mobiwise.materialintro.MaterialIntroConfiguration;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;

import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.util.LoadingDialog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    /**
     * Cached root view; later onCreateView calls return the same instance without inflating again.
     */
    private View mContextView = null;
    protected MaterialIntroConfiguration config = new MaterialIntroConfiguration();
    protected Dialog mDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup runs only when nothing is cached yet, e.g. not again when the fragment's view is
        // recreated.
        if (mContextView == null) {
            mContextView = inflater.inflate(bindLayout(), container, false);
            initView(mContextView);

            // The fragment layout must contain head_title_ly, or setPadding throws on null.
            LinearLayout headTitleLy = findById(mContextView, R.id.head_title_ly);
            int statusBarHeight = QMUIStatusBarHelper.getStatusbarHeight(getActivity());
            headTitleLy.setPadding(0, statusBarHeight, 0, 0);

            doBusiness(getActivity());
        }
        return mContextView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration happens in onCreate, before any view exists, so events may arrive before
        // initView.
        if (isRegisterEventBus()) {
            EventBusUtil.register(this);
        }

        config.setFocusGravity(FocusGravity.CENTER);
        config.setFocusType(Focus.MINIMUM);
        config.setDelayMillis(500);
        config.setDotViewEnabled(true);
        config.setDismissOnTouch(true);
    }

    public abstract int bindLayout();

    public abstract void initView(View view);

    public abstract void doBusiness(Context mContext);

    public abstract void widgetClick(View v);

    @Override
    public void onClick(View v) {
        // Clicks within 1000 ms of the last accepted one are ignored.
        if (fastClick()) {
            widgetClick(v);
        }
    }

    public <T extends View> T findById(View parent, int id) {
        return parent.findViewById(id);
    }

    protected LoadingDialog loadDialog;

    /**
     * Uses the host activity as the dialog context; nothing is shown when the fragment is
     * detached.
     */
    protected void showDialog(Context ctx, String msg) {
        if (getActivity() != null) {
            if (loadDialog == null) {
                loadDialog = new LoadingDialog(getActivity(), msg, R.mipmap.about_icon);
                loadDialog.show();
            } else {
                loadDialog.setText(msg);
                if (!loadDialog.isShowing())
                    loadDialog.show();
            }
        }
    }

    /**
     * Acts only while attached; any exception while building or showing the toast is printed and
     * swallowed.
     */
    protected void showToast(String tips) {
        try {
            if (isAdded() && getActivity() != null) {
                View toastRoot = LayoutInflater.from(getActivity()).inflate(R.layout.toast_tips_layout, null);

                toastRoot.setBackgroundResource(R.drawable.toast_corner);
                LinearLayout linearLayout = toastRoot.findViewById(R.id.toast_linear);
                linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                TextView toastTv = (TextView) toastRoot.findViewById(R.id.tv_toast_tips);
                toastTv.setTextSize(15);
                toastTv.setText(tips);
                Toast toast = new Toast(getActivity());
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setView(toastRoot);
                toast.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When detached, returns a fixed fallback message instead of throwing.
     */
    protected String getStr(int resId) {
        if (isAdded() && getActivity() != null) {
            return getString(resId);
        }
        return "数据异常，请退出应用后重新启动";
    }

    protected void dismissDialog() {
        if (loadDialog != null && loadDialog.isShowing()) {
            loadDialog.dismiss();
        }
    }

    protected String sdPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    //获取上次点击时间
    private long lastClick = 0;
    //设置重复点击的点击间隔
    private long timeLong = 1000;

    /**
     * Example: lastClick 5000, click at 5900 gives 900 <= 1000 and is rejected; a click at 6100 is
     * accepted and stored.
     */
    private boolean fastClick() {
        if (System.currentTimeMillis() - lastClick <= timeLong) {
            return false;
        }
        lastClick = System.currentTimeMillis();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing on stop means a dialog shown earlier does not stay up after the fragment
        // stops.
        dismissDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissDialog();

        EventBusUtil.unregister(this);
    }

    /**
     * Default false; override to have onCreate register this fragment.
     */
    protected boolean isRegisterEventBus() {
        return false;
    }

    /**
     * 普通EventBus事件接收
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusCome(Event event) {
        // Null events never reach receiveEvent.
        if (event != null) {
            receiveEvent(event);
        }
    }

    protected void receiveEvent(Event event) {
    }

    /**
     * Sticky事件接收
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onStickyEventBusCome(Event event) {
        // Sticky events can arrive at registration; nulls are skipped.
        if (event != null) {
            receiveStickyEvent(event);
        }
    }

    protected void receiveStickyEvent(Event event) {
    }

    /**
     * Builds the intent from the host activity.
     */
    public void startActivity(Class<?> intentcls) {
        Intent intent = new Intent(getActivity(), intentcls);
        startActivity(intent);
    }

    /**
     * A null bundle leaves the intent without extras.
     */
    protected void startActivity(Class<?> intentcls, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), intentcls);
        if (bundle != null)
            intent.putExtras(bundle);
        startActivity(intent);
    }
}
