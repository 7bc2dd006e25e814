/*
 * Lists CompanyName entries, showing each customer name with its server URL. A click on the row
 * container is forwarded to the base adapter's child-click listener.
 */
package com.nornenix.photograph.gxyxy.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.module.CompanyName;

import java.util.List;

public class NameAdapter extends BaseQuickAdapter<CompanyName, BaseViewHolder> {
    public NameAdapter(int layoutResId, List data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, CompanyName item) {
        helper.setText(R.id.item_cm_name, item.getCustomername());
        helper.setText(R.id.item_cm_url, item.getServerurl());
        helper.addOnClickListener(R.id.item_cm_ly);
    }
}
