/*
 * Shows a dialog for the server address in one of two modes, chosen by the fragment tag. With tag
 * "edit" it shows an input prefilled from the stored "url" preference; any other tag shows
 * read-only text of the stored "url" and "checkurl". In edit mode, confirm trims the input, cuts
 * it after the last "SiitApp" and saves it as "url". It then posts sticky event 13, closes the
 * dialog and asks a config endpoint which password encryption type that server uses, storing the
 * answer as "isMd5Pwd" and "md5PwdType". Both onCreateView and onClick read the tag, so it must be
 * passed through show.
 */
package com.nornenix.photograph.gxyxy.fragment;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.socks.library.KLog;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 文件说明：服务地址切换弹框
 */
public class UrlDialogFragment extends DialogFragment implements View.OnClickListener {
    private Button confirmBtn, cancelBtn;
    private TextView tvTitle;
    private LinearLayout viewLy;
    /**
     * Only one of editText and textview is created per view, depending on the tag; onClick reads
     * editText only in edit mode, where it has been set.
     */
    private EditText editText;
    private TextView textview;
    /**
     * Snapshot of the stored "url" preference, read again on each onCreateView, used to prefill
     * the input or the read-only text.
     */
    private String url = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Drops the window title so only the layout's own title view shows.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_dialog, container);
        tvTitle = view.findViewById(R.id.dialog_tv_title);
        viewLy = view.findViewById(R.id.dialog_ly_view);
        confirmBtn = view.findViewById(R.id.dialog_confirm_btn);
        cancelBtn = view.findViewById(R.id.dialog_cancel_btn);
        tvTitle.setText(getString(R.string.str_server));

        url = SpUtil.getString(getActivity(), "url", "");

        // A null tag would throw here, so the dialog must be shown with a tag; the user info
        // screen passes "text", which takes the read-only branch.
        if (getTag().equals("edit")) {
            editText = new EditText(getActivity());
            editText.setBackgroundResource(R.drawable.file_edit_bg);
            // Minimum width is in pixels, keeping the input wide even when the stored address is
            // short or empty.
            editText.setMinWidth(1000);
            editText.setText(url);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            editText.setLayoutParams(layoutParams);
            editText.setGravity(Gravity.CENTER_VERTICAL);
            viewLy.addView(editText);
        } else {
            textview = new TextView(getActivity());
            // Read-only mode shows the stored address on one line and the "checkurl" preference on
            // the next, each falling back to an empty string when unset.
            textview.setText(url + "\n" + SpUtil.getString(getActivity(), "checkurl", ""));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            textview.setLayoutParams(params);
            textview.setGravity(Gravity.CENTER_VERTICAL);
            viewLy.addView(textview);
        }

        confirmBtn.setOnClickListener(this);
        // Cancel is hidden and only confirm gets this listener, so in the dialog's own layout
        // confirm is the only button that closes it.
        cancelBtn.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_cancel_btn:
                dismissAllowingStateLoss();
                break;

            case R.id.dialog_confirm_btn:
                if (getTag().equals("edit")) {
                    String serverUrl = editText.getText().toString().trim();
                    // Input that is empty after trimming keeps the dialog open and shows a toast
                    // instead of saving.
                    if (!"".equals(serverUrl)) {
                        try {
                            serverUrl = serverUrl.substring(0, serverUrl.lastIndexOf("SiitApp")) + "SiitApp";

                            SpUtil.putString(getActivity(), "url", serverUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                            SpUtil.putString(getActivity(), "url", serverUrl);
                        }

                        // Sticky, so a subscriber that registers later still receives the new
                        // address; event 13 carries the saved string.
                        EventBusUtil.sendStickyEvent(new Event<>(13, serverUrl));
                        dismissAllowingStateLoss();

                        // Runs after dismiss, so the request outlives the dialog and its callback
                        // writes through the context captured at its start.
                        checkFindLoginPass(serverUrl);
                    } else {
                        showToast(getString(R.string.str_toserver));
                    }
                } else {
                    // Read-only mode: confirm only closes the dialog.
                    dismissAllowingStateLoss();
                }
                break;

            default:
                break;
        }

    }


    protected boolean isRegisterEventBus() {
        return true;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Removes this instance from the manager before showing, so a repeat show does not add it
        // twice. An IllegalStateException, such as a commit after state is saved, is swallowed and
        // nothing is shown.
        try {
            FragmentTransaction tr = manager.beginTransaction();
            tr.remove(this).commit();
            super.show(manager, tag);
        } catch (IllegalStateException e) { }
    }

    /*
     * @方法作用: Toast弹框
     */
    protected void showToast(String str) {
        try {
            // Skipped when the fragment is detached, because the inflated layout and the Toast
            // both need an Activity.
            if (isAdded() && getActivity() != null) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.toast_tips_layout, null);
                view.setBackgroundResource(R.drawable.toast_corner);
                LinearLayout lineLayout = view.findViewById(R.id.toast_linear);
                RelativeLayout.LayoutParams linLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lineLayout.setLayoutParams(linLayoutParam);

                TextView textView = view.findViewById(R.id.tv_toast_tips);
                textView.setTextSize(15);
                textView.setText(str);
                Toast toast = new Toast(getActivity());
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setView(view);
                toast.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * @方法作用: 判断获取登录密码加密类型
     */
    private void checkFindLoginPass(String url) {
        final Context context = getActivity();//回调到来时对话框已关闭，getActivity() 为 null
        // The endpoint host is fixed; the chosen server address travels only as the "serverurl"
        // form parameter.
        String checkFindLoginPass = "http://app.example/AppConfig" + "/customer/findLoginPassType.do";
        PostRequest<String> postRequest = OkGo.<String>post(checkFindLoginPass)
                .tag(this)
                .params("serverurl", url);
        postRequest.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                JSONObject object = null;
                try {
                    object = new JSONObject(response.body().toString());
                    String result = object.optString("result");
                    String data = object.optString("data");

                    // MD5 is enabled only when result is "1" and data is non-empty.
                    // {"result":"1","data":"x"} stores true and "x", while an empty or missing
                    // data key (optString gives "") resets both.
                    if ("1".equals(result) && !data.isEmpty()) {
                        KLog.i(result, data);
                        SpUtil.putBoolean(context, "isMd5Pwd", true);
                        SpUtil.putString(context, "md5PwdType", data);
                    } else {
                        SpUtil.putBoolean(context, "isMd5Pwd", false);
                        SpUtil.putString(context, "md5PwdType", "");
                    }
                } catch (JSONException e) {
                    SpUtil.putBoolean(context, "isMd5Pwd", false);
                    SpUtil.putString(context, "md5PwdType", "");
                    e.printStackTrace();
                }

            }
            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // A network or HTTP failure also resets both keys, so no type learned from a
                // previous server is kept.
                SpUtil.putBoolean(context, "isMd5Pwd", false);
                SpUtil.putString(context, "md5PwdType", "");                    }
        });
    }
}
