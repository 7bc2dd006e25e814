/*
 * Loading dialog whose text is the tag passed when the fragment is shown.
 */
package com.nornenix.photograph.gxyxy.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.util.LoadingDialog;

/**
 * 加载框（DialogFragment），框体为 LoadingDialog，显示的文字为 show 时的 tag
 */
public class LoadingDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The tag given to show() becomes the dialog text.
        return new LoadingDialog(getActivity(), getTag(), R.mipmap.about_icon);
    }

    public boolean isShowing() {
        // False before the dialog has been created.
        return getDialog() != null && getDialog().isShowing();
    }
}
