/*
 * Binds each BillBean to a list row showing its name, file count, bound barcode and check state,
 * and forwards clicks on several child views through the base adapter. A separate list of BillNum
 * entries, set through setListBillNum, is scanned on every bind. A row whose bound barcode matches
 * an entry that has a type name gets that type name appended to its title in red.
 */
package com.nornenix.photograph.gxyxy.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.module.BillNum;

import java.util.ArrayList;
import java.util.List;

public class BillAdapter extends BaseQuickAdapter<BillBean, BaseViewHolder> {
    private List<BillNum> listBillNum = new ArrayList<>();

    public BillAdapter(int layoutResId, List data, Context mcontext) {
        super(layoutResId, data);
    }

    public void setListBillNum(List<BillNum> list) {
        listBillNum = list;
    }

    @Override
    protected void convert(BaseViewHolder helper, BillBean item) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.rgb(254,58,54));
        builder.append(item.getName());
        // The count badge and the checkbox both appear only when the bill has at least one file;
        // for example three files show the badge "3".
        if (item.getFiles().size() > 0) {
            helper.setVisible(R.id.item_bill_num, true);
            helper.setText(R.id.item_bill_num, "" + item.getFiles().size());
        } else {
            helper.setVisible(R.id.item_bill_num, false);
        }
        if (item.bindbarcode != null && !item.bindbarcode.isEmpty()) {
            helper.setVisible(R.id.item_bill_djnum, true);
        } else {
            helper.setGone(R.id.item_bill_djnum, false);
        }
        if (item.getFiles().size() > 0) {
            helper.setVisible(R.id.item_bill_box, true);
        } else {
            helper.setVisible(R.id.item_bill_box, false);
        }
        // The title is first set from the plain name and may then be overwritten inside the loop
        // below.
        helper.setText(R.id.item_bill_title, Html.fromHtml(item.getName()));
        if (listBillNum != null) {
            // Every matching entry overwrites the title, so if several entries share the barcode,
            // the last one's type name wins; entries with a null or empty type name are skipped.
            for (int i = 0; i < listBillNum.size(); i++) {
                if (listBillNum.get(i).getTypename() != null && !listBillNum.get(i).getTypename().isEmpty()) {
                    // equals is called on the entry's barcode, so an item whose bound barcode is
                    // null never matches.
                    if (listBillNum.get(i).getBarcode() != null && listBillNum.get(i).getBarcode().equals(item.getBindbarcode())) {
                        helper.setText(R.id.item_bill_title, Html.fromHtml(item.getName() + "&nbsp;&nbsp;<font color='#FF0000'>(" + listBillNum.get(i).getTypename() + ")</font>"));
                    }
                }
            }
        }
        helper.setText(R.id.item_bill_djnum, item.getBindbarcode());
        helper.addOnClickListener(R.id.item_bill_rename);
        helper.addOnClickListener(R.id.item_bill_del);
        helper.addOnClickListener(R.id.item_bill_ly);
        helper.addOnClickListener(R.id.item_bill_box);
        helper.addOnClickListener(R.id.item_bill_myimage);
        // The checkbox state is set on every bind so a recycled row does not keep the previous
        // bill's state.
        if (!item.isChack()) {
            helper.setChecked(R.id.item_bill_box, false);
        } else {
            helper.setChecked(R.id.item_bill_box, true);
        }


    }
}
