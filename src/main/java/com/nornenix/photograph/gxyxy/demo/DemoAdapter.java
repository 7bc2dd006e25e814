/*
 * Fills each list row from an Infobean: the name and value go into two text views, and the value
 * text is colored with the bean's color string.
 */
package com.nornenix.photograph.gxyxy.demo;

import android.graphics.Color;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.photograph.R;

import java.util.List;

public class DemoAdapter extends BaseQuickAdapter<Infobean, BaseViewHolder> {

    private String title;
    private String ocrtext;
    private DemoBean demoBean;

    public DemoAdapter(int layoutResId, List<Infobean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Infobean item) {
        helper.setText(R.id.demo_item_tv1, item.getName());
        helper.setText(R.id.demo_item_tv2, item.getValue());
        // parseColor accepts forms such as #RRGGBB or a known color name and throws
        // IllegalArgumentException for anything else, which stops this row from binding.
        helper.setTextColor(R.id.demo_item_tv2, Color.parseColor(item.getFontcolor()));
    }

}
