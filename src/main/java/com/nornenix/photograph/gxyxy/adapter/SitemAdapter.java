/*
 * List adapter for choosing one item from a list of BillBean. The beans own the selection through
 * isChack, so the radio state survives view recycling and can be read back by callers.
 * BindDialogFragment shares its list with this adapter and calls selectorItem on each tap.
 */
package com.nornenix.photograph.gxyxy.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.module.BillBean;

import java.util.List;

/**
 * 事项列表（单选），选中的事项 isChack 为 true
 */
public class SitemAdapter extends BaseAdapter {
    private Context mcontext;
    private List<BillBean> list;

    public SitemAdapter(Context mcontext, List<BillBean> list) {
        this.mcontext = mcontext;
        this.list = list;
    }

    /**
     * 选中第 position 项，其余取消
     */
    public void selectorItem(int position) {
        // Sets exactly one flag to true; a position outside the list, such as -1, clears every
        // selection.
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setIsChack(i == position);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as empty instead of throwing.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when there is no recycled view; the fields below are rebound every time.
        if (convertView == null) {
            convertView = LayoutInflater.from(mcontext).inflate(R.layout.item_sitem, parent, false);
        }
        BillBean item = list.get(position);
        ((TextView) convertView.findViewById(R.id.item_sitem_name)).setText(item.getName());
        ((RadioButton) convertView.findViewById(R.id.item_sitem_rb)).setChecked(item.isChack());
        return convertView;
    }
}
