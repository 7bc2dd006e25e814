/*
 * Shows each string of the list as the text of one row, with no click handling on the rows.
 */
package com.nornenix.photograph.gxyxy.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.photograph.R;

import java.util.List;

public class BillDetailsAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    public BillDetailsAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        helper.setText(R.id.item_billdetails_tv,item.toString());
    }
}
