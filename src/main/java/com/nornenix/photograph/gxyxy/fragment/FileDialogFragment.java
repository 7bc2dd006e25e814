/*
 * Shows a small dialog that takes a folder name and, depending on the tag the dialog was shown
 * with, either creates a new bill folder or renames the folder held in billBean. The tag sets the
 * title and the input length limit in onCreateView, and onClick again picks the action by tag.
 * Both actions check the name, write the folder on external storage, store the BillBean through
 * DbUtil and post an Event: code 1 after a create, code 2 after a rename. With the rename tag,
 * setData must be called before the dialog is shown, because both onCreateView and onClick read
 * billBean.
 */
package com.nornenix.photograph.gxyxy.fragment;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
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

import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.greendao.UpLoadFileBeanDao;
import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.util.FileUtils;
import com.nornenix.photograph.gxyxy.util.RxFileTool;
import com.nornenix.photograph.gxyxy.util.StringUtils;
import com.nornenix.photograph.gxyxy.util.ToolsConf;
import com.socks.library.KLog;

import java.io.File;
import java.util.List;

public class FileDialogFragment extends DialogFragment implements View.OnClickListener {

    private TextView tvTitle;
    private LinearLayout viewLy;
    private Button confirmBtn, cancelBtn;
    private EditText editText;
    /**
     * Bill being renamed, set through setData. It is only read in the rename branches.
     */
    private BillBean billBean;

    protected boolean isRegisterEventBus() {
        return true;
    }

    public void setData(BillBean billBean) {
        this.billBean = billBean;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Drops the dialog's title bar so only the inflated layout is shown.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_dialog, container);

        tvTitle = (TextView) view.findViewById(R.id.dialog_tv_title);
        viewLy = (LinearLayout) view.findViewById(R.id.dialog_ly_view);
        confirmBtn = (Button) view.findViewById(R.id.dialog_confirm_btn);
        cancelBtn = (Button) view.findViewById(R.id.dialog_cancel_btn);
        // The input field is built in code and added into viewLy further down, so the layout only
        // needs to supply the empty container.
        editText = new EditText(getActivity());
        editText.setSingleLine(true);
        /**
         * 设置EditText可输入长度
         */
        InputFilter[] filters1 = {new InputFilter.LengthFilter(10)};
        editText.setFilters(filters1);
        editText.setBackgroundResource(R.drawable.file_edit_bg);
        editText.setHint(getString(R.string.str_max10));
        // getTag() is the tag passed to show(); a null tag would throw here, so the dialog must
        // always be shown with a tag.
        if (getTag().equals(ToolsConf.addTag)) {
            tvTitle.setText(getString(R.string.str_createsx));
        } else if (getTag().equals(ToolsConf.renameTag)) {
            tvTitle.setText(getString(R.string.str_renamesx));
            /**
             * 设置EditText可输入长度
             */
            InputFilter[] filters = {new InputFilter.LengthFilter(20)};
            // Rename replaces the 10-character filter with a 20-character one and prefills the
            // current name, which may be longer than 10.
            editText.setFilters(filters);
            editText.setText(billBean.getName());
        }
        viewLy.addView(editText);
        confirmBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_cancel_btn:
                dismiss();
                break;
            case R.id.dialog_confirm_btn:
                // Trimmed before every check, so "  abc " is handled as "abc" and a name of only
                // spaces counts as empty.
                String fileName = editText.getText().toString().trim();
                String path;
                // On Android 10 (Q) and later the folder goes under the app's own external files
                // directory, and on earlier versions under the shared external storage root. In
                // both cases it is root + Bill_Path + name + separator, so the name "abc" yields a
                // path ending in "abc/".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    path = getActivity().getExternalFilesDir("").getAbsolutePath() + ToolsConf.Bill_Path + fileName + File.separator;
                } else {
                    path = Environment.getExternalStorageDirectory().getAbsolutePath() + ToolsConf.Bill_Path + fileName + File.separator;
                }
                // Checks run in this order: empty name, then any name StringUtils.isRegEx accepts
                // is refused, then an existing target folder. Each failure shows a toast and
                // returns without dismissing, so the user can edit the name.
                if (StringUtils.isEmpty(fileName)) {
                    showToast(getString(R.string.srt_etempty));
                    return;
                }

                if (StringUtils.isRegEx(fileName)) {
                    showToast(getString(R.string.srt_etcharacter));
                    return;
                }

                if (new File(path).exists()) {
                    showToast(getString(R.string.str_fielexistence));
                    return;
                }

                // Matches the literal tags "add" and "rename". Any other tag skips both branches
                // and only dismisses.
                switch (getTag()) {
                    case "add":
                        // Only a return value of 1 from createDir is treated as success. Any other
                        // value shows a toast, and the dialog still dismisses below.
                        if (FileUtils.createDir(path) == 1) {
                            //判断该路径下是否有该文件。
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                if (!RxFileTool.isFileExists(Environment.getExternalStorageDirectory().getAbsolutePath() + ToolsConf.VIS_PATH)) {
                                    FileUtils.CreateFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ToolsConf.VIS_PATH);
                                }
                            }
                            BillBean bean = new BillBean();
                            bean.setName(fileName);
                            bean.setPath(path);
                            // An empty user makes the new bill match the User == "" half of
                            // ImportDialogFragment's list query, whoever is logged in.
                            bean.setUser("");
                            bean.setBindbarcode("");
                            DbUtil.getBillHelper().saveOrUpdate(bean);
                            KLog.i("add: " + fileName);
                            // Code 1 is what ImportDialogFragment listens for to reload its list.
                            EventBusUtil.sendEvent(new Event(1, bean));
                        } else {
                            showToast(getString(R.string.str_nospace2));
                        }
                        break;

                    case "rename":
                        // The folder on disk is renamed first. The bill is then re-read from the
                        // database by id and changed there, so the billBean passed in is left as
                        // it was.
                        FileUtils.renameFile(billBean.path, path);
                        BillBean bean = DbUtil.getBillHelper().query(billBean.getId());
                        bean.setName(fileName);
                        bean.setPath(path);

                        // Every image record whose CustomerId is this bill's id, in ascending
                        // Index order.
                        List<UpLoadFileBean> list = DbUtil.getImageFileHelper().queryBuilder().where(UpLoadFileBeanDao.Properties.CustomerId.eq(billBean.getId())).orderAsc(UpLoadFileBeanDao.Properties.Index).build().list();
                        for (int i = 0; i < list.size(); i++) {
                            UpLoadFileBean upFile = list.get(i);
                            // Each record has its own try, so one record that throws is logged and
                            // skipped while the rest are still updated.
                            try {
                                //判断Name是不是空的
                                if (upFile.getName() == null) {
                                    // The md5 field is read as a name prefix followed by 32
                                    // trailing characters. With "old" + 32 chars it becomes "new"
                                    // + the same 32 chars, and the path becomes the new folder +
                                    // those 32 chars + ".jpg". A value shorter than 32 throws and
                                    // is caught below.
                                    String t_MD5 = upFile.getMd5().substring(upFile.getMd5().length() - 32, upFile.getMd5().length());
                                    upFile.setMd5(fileName + t_MD5);
                                    upFile.setName(fileName);
                                    upFile.setPath(path + t_MD5 + ".jpg");
                                    DbUtil.getImageFileHelper().update(upFile);
                                } else {
                                    // A record whose name is set is only rewritten when its md5
                                    // still starts with that name. All other such records stay as
                                    // they are.
                                    if (upFile.getMd5().startsWith(upFile.getName())) {
                                        String t_MD5 = upFile.getMd5().substring(upFile.getMd5().length() - 32, upFile.getMd5().length());
                                        upFile.setMd5(fileName + t_MD5);
                                        upFile.setName(fileName);
                                        upFile.setPath(path + t_MD5 + ".jpg");
                                        DbUtil.getImageFileHelper().update(upFile);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The bill is saved after its images, and then code 2 is posted with the
                        // updated bean.
                        DbUtil.getBillHelper().update(bean);
                        EventBusUtil.sendEvent(new Event(2, bean));
                        break;
                }
                // Reached after either branch. Only the validation returns above keep the dialog
                // open.
                dismiss();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            String selectedPath = data.getStringExtra("");
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // An IllegalStateException from showing, for example after the host's state has been
        // saved, is swallowed. The dialog is then simply not shown.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * 自定义Toast进行显示
     *
     * @param text 文本内容
     */
    protected void showToast(String text) {
        try {
            // Does nothing once the fragment is detached, because building the toast needs the
            // activity. Any exception while building it is printed instead of thrown.
            if (isAdded() && getActivity() != null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                View layout = inflater.inflate(R.layout.toast_tips_layout, null);
                layout.setBackgroundResource(R.drawable.toast_corner);
                LinearLayout toastLayout = (LinearLayout) layout.findViewById(R.id.toast_linear);
                toastLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                TextView tvTips = (TextView) layout.findViewById(R.id.tv_toast_tips);
                tvTips.setTextSize(15);
                tvTips.setText(text);
                Toast toast = new Toast(getActivity());
                toast.setDuration(Toast.LENGTH_SHORT);
                // Shows a centred, short toast with a custom rounded layout and 15sp text.
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setView(layout);
                toast.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
