/*
 * A confirm and cancel dialog whose title and outcome depend on the tag passed to show.
 * onCreateView picks the title by comparing the tag with ToolsConf constants. onClick compares the
 * same tag with string literals to choose which Event code to post on confirm. Callers set
 * billBean and alertMsg before showing, since the view and the delete event read them. For the
 * upload tag, cancel also ends the hosting activity with a "not saved" result.
 */
package com.nornenix.photograph.gxyxy.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.util.AppTools;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.util.JsonUtil;
import com.nornenix.photograph.gxyxy.util.ToolsConf;

public class TipsDialogFragment extends DialogFragment implements View.OnClickListener {
    private BillBean billBean;
    private TextView tvTitle;
    private LinearLayout viewLy;
    private Button confirmBtn,cancelBtn;
    /**
     * Shown only for the alert tag; it stays empty if setAlertMsg was not called before the view
     * is created.
     */
    private String alertMsg = "";
    public void setData(BillBean billBean){
        this.billBean = billBean;
    }
    public void setAlertMsg(String alertMsg){
        this.alertMsg = alertMsg;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view=inflater.inflate(R.layout.fragment_dialog,container);
        tvTitle=view.findViewById(R.id.dialog_tv_title);
        viewLy=view.findViewById(R.id.dialog_ly_view);
        confirmBtn=view.findViewById(R.id.dialog_confirm_btn);
        cancelBtn=view.findViewById(R.id.dialog_cancel_btn);
        // The content area is full width and a fixed 100 pixels tall.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,100);
        viewLy.setLayoutParams(param);
        // The five delete tags all show the same delete question.
        if (getTag().equals(ToolsConf.deltag)){
            tvTitle.setText(getString(R.string.str_isdel));
        }else if (getTag().equals(ToolsConf.imgDelTag)){
            tvTitle.setText(getString(R.string.str_isdel));
        }else if (getTag().equals(ToolsConf.imgvpDelTag)){
            tvTitle.setText(getString(R.string.str_isdel));
        }else if (getTag().equals(ToolsConf.ClipImgDel)){
            tvTitle.setText(getString(R.string.str_isdel));
        }else if (getTag().equals(ToolsConf.OcrImgDel)){
            tvTitle.setText(getString(R.string.str_isdel));
        }else if (getTag().equals(ToolsConf.wifiTag)){
            tvTitle.setTextSize(18);
            tvTitle.setPadding(5,0,5,0);
            tvTitle.setGravity(Gravity.CENTER_VERTICAL);
            // The Wi-Fi tag chooses between two messages depending on whether the device is on
            // Wi-Fi right now.
            if (AppTools.isWifi(getActivity()))tvTitle.setText(getString(R.string.str_wifitips2));
            else tvTitle.setText(getString(R.string.str_wifitips));
        }else if (getTag().equals(ToolsConf.ischeckTag)){
            tvTitle.setTextSize(18);
            tvTitle.setPadding(5,0,5,0);
            tvTitle.setGravity(Gravity.CENTER);
            tvTitle.setText(getString(R.string.str_checkagain));
        }else if (getTag().equals(ToolsConf.UploadTag)){
            tvTitle.setText(getString(R.string.str_isupload));
        } else if (getTag().equals(ToolsConf.AlertMsgTag)){
            tvTitle.setText(alertMsg);
            // Only the alert tag changes the confirm label; other tags keep the layout's label.
            confirmBtn.setText("继续上传");
        }
        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.dialog_cancel_btn:
                dismiss();
                // Besides closing, cancelling the upload prompt returns a result JSON built from
                // code "2" and the not-saved message under SiitResult, then finishes the hosting
                // activity.
                if (getTag().equals(ToolsConf.UploadTag)){
                    Intent intent=new Intent();
                    String resultJson= JsonUtil.AtoAUploadJson("2",getString(R.string.str_notsave));
                    intent.putExtra(ToolsConf.SiitResult,resultJson);
                    getActivity().setResult(Activity.RESULT_OK,intent);
                    getActivity().finish();
                }
                break;
            case R.id.dialog_confirm_btn:
                // Confirm posts an event only when the tag equals one of these literals, so any
                // ToolsConf tag used above must have the same text; other tags just close.
                switch (getTag()){
                    case "imgdel":
                        EventBusUtil.sendEvent(new Event(5));
                        break;
                    case "imgvpdel":
                        EventBusUtil.sendEvent(new Event(20));
                        break;
                    case "del":
                        // Only the delete event carries billBean, which is null if setData was not
                        // called.
                        EventBusUtil.sendEvent(new Event(4, billBean));
                        break;
                    case "wifitag":
                        EventBusUtil.sendEvent(new Event(9));
                        break;
                    case "ischeckTag":
                        EventBusUtil.sendEvent(new Event(22));
                        break;
                    case "uploadTag":
                        EventBusUtil.sendEvent(new Event(25));
                        break;
                    case "ocrimgdel":
                        EventBusUtil.sendEvent(new Event(29));
                        break;
                    case "clipimgdel":
                        EventBusUtil.sendEvent(new Event(28));
                        break;
                    case "AlertMsgTag":
                        EventBusUtil.sendEvent(new Event(32));
                        break;
                }
                dismiss();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                String imgPath = data.getStringExtra("");
                break;
            default:
                break;

        }
    }
    @Override
    public void show(FragmentManager manager,String tag){
        try {
            // Removing this instance first lets the same dialog be shown again; an
            // IllegalStateException from either step is ignored and nothing is shown.
            manager.beginTransaction().remove(this).commit();
            super.show(manager, tag);
        }catch (IllegalStateException e){

        }
    }
}
