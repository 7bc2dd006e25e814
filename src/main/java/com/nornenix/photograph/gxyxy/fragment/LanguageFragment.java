/*
 * Shows a dialog without a title bar that offers three language choices. It saves the choice as 1,
 * 2 or 3 through LocalManageUtil, then restarts MainActivity in a new task so the app opens again
 * with that choice.
 */
package com.nornenix.photograph.gxyxy.fragment;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.activity.MainActivity;
import com.nornenix.photograph.gxyxy.util.LocalManageUtil;

public class LanguageFragment extends DialogFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before the layout is inflated into the dialog.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.language_dialog,container);
        initView(view);
        doBusiness();
        return view;
    }

    private void initView(View view) {
        view.findViewById(R.id.lg_dialog_tv1).setOnClickListener(this);
        view.findViewById(R.id.lg_dialog_tv2).setOnClickListener(this);
        view.findViewById(R.id.lg_dialog_tv3).setOnClickListener(this);

    }

    private void doBusiness() {

    }

    @Override
    public void onClick(View view) {
        // The three entries map in order to the values 1, 2 and 3.
        switch (view.getId()){
            case R.id.lg_dialog_tv1:
                setLocal(1);
                break;
            case R.id.lg_dialog_tv2:
                setLocal(2);
                break;
            case R.id.lg_dialog_tv3:
                setLocal(3);
                break;
        }
    }

    private void setLocal(int local){
        LocalManageUtil.saveSelectLanguage(getActivity(),local);
        Intent intent = new Intent(getActivity(),MainActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity in the current task, so
        // MainActivity starts as the only one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }
    /**
     * If showing throws IllegalStateException, the dialog is simply not shown and the caller gets
     * no error.
     */
    @Override
    public void show(FragmentManager manager,String tag){
        try {
            super.show(manager, tag);
        }catch (IllegalStateException e){

        }
    }

}
