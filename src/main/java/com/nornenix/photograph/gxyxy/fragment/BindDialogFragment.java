/*
 * Dialog that binds the selected bill number to one local item chosen from a list. The host must
 * call setBillbean and setBillNum before showing it, and setpos if the list position matters.
 * Selection goes through SitemAdapter, and confirm runs bind, which writes to the database, before
 * the refresh events go out. While the view exists, it also listens for Event 1 to add newly
 * created items to the list.
 */
package com.nornenix.photograph.gxyxy.fragment;

import android.app.DialogFragment;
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
import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.module.BillNum;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.util.ToolsConf;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 待办单据绑定到本地事项：选中一个事项后确定，该事项绑定此单据号（原先绑定此单据号的事项解绑），完成后发 Event 12 刷新待办列表、Event 21 刷新口袋列表
 */
public class BindDialogFragment extends DialogFragment implements View.OnClickListener {

    private ListView listView;
    private SitemAdapter adapter;
    /**
     * One reused instance; isAdded guards against showing it twice.
     */
    private FileDialogFragment fileDialogFragment = new FileDialogFragment();
    private List<BillBean> billBeans;
    private BillNum billNum;
    /**
     * Null until a row is tapped; reset each time the view is created.
     */
    private BillBean item;
    /**
     * Sent back unchanged in Event 12 so the host can refresh that row.
     */
    private int pos;

    public void setpos(int pos) {
        this.pos = pos;
    }

    public void setBillbean(List<BillBean> billBeans) {
        this.billBeans = billBeans;
    }

    public void setBillNum(BillNum billNum) {
        this.billNum = billNum;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.bind_dialog, container);
        // Registered here and unregistered in onDestroyView, so events arrive only while the view
        // exists.
        EventBusUtil.register(BindDialogFragment.this);
        TextView textViewTitle = (TextView) view.findViewById(R.id.dialog_tv_title);
        listView = (ListView) view.findViewById(R.id.dialog_listview);
        Button okBtn = (Button) view.findViewById(R.id.dialog_confirm_btn);
        Button canelBtn = (Button) view.findViewById(R.id.dialog_cancel_btn);
        ImageButton addBtn = (ImageButton) view.findViewById(R.id.dialog_btn_add);
        okBtn.setOnClickListener(this);
        addBtn.setOnClickListener(this);
        canelBtn.setOnClickListener(this);
        textViewTitle.setText(getString(R.string.str_selsx));
        item = null;
        // Clears flags left from an earlier showing, so no row starts out checked.
        for (BillBean bean : billBeans) {
            bean.setIsChack(false);
        }
        adapter = new SitemAdapter(getActivity(), billBeans);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.selectorItem(position);
                item = (BillBean) adapter.getItem(position);
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusUtil.unregister(BindDialogFragment.this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_cancel_btn:
                dismiss();
                break;
            case R.id.dialog_confirm_btn:
                // Confirm does nothing until a row has been tapped.
                if (null != item && item.getIsChack()) {
                    bind();
                    dismiss();
                    // The events go out after bind() has updated the database, so listeners read
                    // the new binding.
                    EventBusUtil.sendEvent(new Event<>(12, pos));
                    EventBusUtil.sendEvent(new Event(21));
                }
                break;
            case R.id.dialog_btn_add:
                if (!fileDialogFragment.isAdded()) {
                    fileDialogFragment.show(getFragmentManager(), ToolsConf.addTag);
                }
                break;
        }
    }

    private void bind() {
        String barcode = billNum.getBarcode();
        //将之前绑定此单据号的事项解绑
        for (BillBean bean : billBeans) {
            // Compares by identity, so the chosen item is not cleared and then rebound.
            if (bean != item && barcode.equals(bean.getBindbarcode())) {
                bean.setBindbarcode("");
                DbUtil.getBillHelper().update(bean);
            }
        }
        item.setBindbarcode(barcode);
        // Stores the login name, or an empty string when none is saved.
        item.setUser(SpUtil.getString(getActivity(), "loginname", ""));
        DbUtil.getBillHelper().update(item);
        //新绑定的事项需重新下载服务端影像
        SpUtil.putBoolean(getActivity(), item.getId() + barcode, false);
        if (billNum.getTypeflag() != null) {
            // A null typeflag leaves any value already stored for this barcode in place.
            SpUtil.putString(getActivity(), "type" + barcode, billNum.getTypeflag());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Event event) {
        switch (event.getCode()) {
            case 1:
                //新建的事项加入列表
                billBeans.add((BillBean) event.getData());
                adapter.notifyDataSetChanged();
                break;
        }
    }
}
