/*
 * Lets the user pick one bill folder from a list and reports the choice over EventBus. The list
 * holds bills whose user equals the stored login name or is empty. Confirm posts code 31 with the
 * selected bill, but only when its getIsChack() is true, and cancel posts code 99. The add button
 * opens the shared FileDialogFragment in create mode, and its code 1 event causes the list to be
 * re-queried and a fresh adapter set. The fragment registers with EventBus while building its view
 * and unregisters in onDestroy.
 */
package com.nornenix.photograph.gxyxy.fragment;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.adapter.SitemAdapter;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.greendao.BillBeanDao;
import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.util.ToolsConf;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ImportDialogFragment extends DialogFragment implements View.OnClickListener {

    private TextView textViewTitle;
    private ListView listView;
    private Button okBtn, canelBtn;
    private ImageButton addBtn;
    private SitemAdapter adapter;
    /**
     * One instance, reused for every add. The isAdded check in onClick keeps it from being shown
     * twice.
     */
    private FileDialogFragment fileDialogFragment = new FileDialogFragment();
    private List<BillBean> showData;
    /**
     * Null until a row is tapped.
     */
    private BillBean item;
    private String loginname = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.bind_dialog, container);
        initView(view);
        doBusiness();
        return view;
    }

    private void initView(View view) {
        EventBus.getDefault().register(ImportDialogFragment.this);
        textViewTitle = (TextView) view.findViewById(R.id.dialog_tv_title);
        listView = (ListView) view.findViewById(R.id.dialog_listview);
        okBtn = (Button) view.findViewById(R.id.dialog_confirm_btn);
        canelBtn = (Button) view.findViewById(R.id.dialog_cancel_btn);
        addBtn = (ImageButton) view.findViewById(R.id.dialog_btn_add);
        okBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);
        canelBtn.setOnClickListener(this);
        // Read before getShowdata, because the query filters on it. It falls back to "" when no
        // login name is stored.
        loginname = SpUtil.getString(getActivity(), "loginname", "");
        textViewTitle.setText(getString(R.string.str_selsx));
        // Fills showData before doBusiness builds the adapter from it.
        getShowdata();
    }

    private void doBusiness() {
        adapter = new SitemAdapter(getActivity(), showData);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter marks the tapped row as selected, and the bill is read back from it
                // for confirm.
                adapter.selectorItem(position);
                item = (BillBean) adapter.getItem(position);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(ImportDialogFragment.this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_cancel_btn:
                dismiss();
                EventBusUtil.sendEvent(new Event(99, ""));
                break;
            case R.id.dialog_confirm_btn:
                // Confirm does nothing, and the dialog stays open, unless a row was picked and
                // that bill's getIsChack() is true.
                if (null != item) {
                    if (item.getIsChack()) {
                        dismiss();
                        EventBusUtil.sendEvent(new Event(31, item));
                    }
                }

                break;
            case R.id.dialog_btn_add:
                if (!fileDialogFragment.isAdded()) {
                    fileDialogFragment.show(getFragmentManager(), ToolsConf.addTag);
                }
                break;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event event) {
        switch (event.getCode()) {
            case 1:
                //有文件夹新建马上查询数据库后刷新界面
                getShowdata();
                adapter = new SitemAdapter(getActivity(), showData);
                listView.setAdapter(adapter);
                break;
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // An IllegalStateException while showing is swallowed, and the dialog is then not shown.
        try {
            super.show(manager, tag);
        } catch (IllegalStateException e) {
        }
    }


    private void getShowdata() {
        DbUtil.clearBill();
        // Either condition matches: bills of the current login name, or bills with an empty user,
        // such as those FileDialogFragment creates.
        showData = DbUtil.getBillHelper().queryBuilder().whereOr(BillBeanDao.Properties.User.eq(loginname), BillBeanDao.Properties.User.eq("")).build().list();
    }
}
