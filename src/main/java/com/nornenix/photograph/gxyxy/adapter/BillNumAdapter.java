/*
 * Binds BillNum records to rows showing scan status, bound name, flow name, type name, barcode,
 * amount and party B. It registers clicks on two buttons and on the party B view. The flag set by
 * setVis hides the second button on every row bound afterwards. The second button of the row at
 * position 0 is kept in the public view field.
 */
package com.nornenix.photograph.gxyxy.adapter;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.module.BillNum;
import com.nornenix.photograph.gxyxy.view.AutofitTextView;

import java.util.List;

public class BillNumAdapter extends BaseQuickAdapter<BillNum, BaseViewHolder> {
    private boolean flag = false;
    public AutofitTextView view;
    private Context mcontext;

    public BillNumAdapter(int layoutResId, List data, Context mcontext) {
        super(layoutResId, data);
        this.mcontext = mcontext;
    }

    public void setVis(boolean bl) {
        flag = bl;
    }

    @Override
    protected void convert(BaseViewHolder helper, BillNum item) {
        helper.setTag(R.id.item_billnum_btn2, "btn2");

        // Only a bind at layout position 0 updates this field, so it holds the second button of
        // that row.
        if (helper.getLayoutPosition() == 0) {
            view = helper.itemView.findViewById(R.id.item_billnum_btn2);
        }

        // Any status other than the exact string 待扫描 shows the str_cs text. Status, bind name,
        // flow name and party B must not be null here, because methods are called on them
        // directly.
        if (item.getStatus().equals("待扫描")) {
            helper.setText(R.id.item_billnum_status,mcontext.getResources().getString(R.string.str_ds));
        } else {
            helper.setText(R.id.item_billnum_status,mcontext.getResources().getString(R.string.str_cs));
        }
        if (!item.getBindname().equals("")) {
            helper.setVisible(R.id.item_billnum_bindname, true);
            helper.setText(R.id.item_billnum_bindname, item.getBindname());
        } else {
            helper.setGone(R.id.item_billnum_bindname, false);
        }
        if (!item.getFlowname().equals("")) {
            helper.setText(R.id.item_billnum_flowname, item.getFlowname());
        } else {
            // An empty flow name falls back to a fixed label.
            helper.setText(R.id.item_billnum_flowname, "单据名称");
        }
        if (item.getTypename() != null && !item.getTypename().equals("")) {
            helper.setVisible(R.id.item_billnum_typename, true);
            helper.setText(R.id.item_billnum_typename, item.getTypename());
        } else {
            helper.setGone(R.id.item_billnum_typename, false);
        }
        helper.setText(R.id.item_billnum_barcode, item.getBarcode());
        helper.setText(R.id.item_billnum_money, item.getAmount());
        if(item.getPartyB().isEmpty()) {
            helper.setGone(R.id.item_billnum_bindPartyB, false);
        } else {
            helper.setGone(R.id.item_billnum_bindPartyB, true);
            helper.setText(R.id.item_billnum_bindPartyB, item.getPartyB());
        }
        helper.addOnClickListener(R.id.item_billnum_btn);
        helper.addOnClickListener(R.id.item_billnum_btn2);
        helper.addOnClickListener(R.id.item_billnum_bindPartyB);

        // Only hiding is done here; nothing in convert makes the button visible again, so it
        // relies on the layout's default visibility.
        if (flag) {
            helper.setGone(R.id.item_billnum_btn2, false);
        }


    }
}
