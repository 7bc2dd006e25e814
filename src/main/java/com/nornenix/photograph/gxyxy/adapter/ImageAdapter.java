/*
 * Binds UpLoadFileBean records to image rows. Each bind picks a type icon and title from the image
 * type, shows a check marker or a total amount taken from the stored image info, loads a thumbnail
 * with Glide, and sets a selection checkbox. When the row's position has changed, it also writes
 * that position back to the record through DbUtil, so the stored order follows the list. Two
 * fields steer the checkbox: isFocus switches between the checkbox and the delete button, and
 * isAll sets a mode of -1 or -2 that checks or clears every row on bind.
 */
package com.nornenix.photograph.gxyxy.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.signature.ObjectKey;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.nornenix.photograph.GlideApp;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.socks.library.KLog;

import java.net.URLDecoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageAdapter extends BaseQuickAdapter<UpLoadFileBean, BaseViewHolder> {
    private boolean flag = false;
    /**
     * -2 is the start value and clears every row's check on bind; -1 checks every row; any other
     * value leaves each item's own checked flag in charge.
     */
    private int id = -2;
    private String totalnum = "0";

    public ImageAdapter(int layoutResId, List<UpLoadFileBean> data) {
        super(layoutResId, data);
    }

    public void isFocus(boolean bl) {
        flag = bl;

    }

    public void isAll(int index) {
        id = index;
    }


    /**
     * The first record's md5 is logged before the update, so an empty list throws
     * IndexOutOfBoundsException and nothing is written.
     */
    public void update(List<UpLoadFileBean> list) {
        KLog.i("-------" + list.get(0).getMd5());
        DbUtil.getImageFileHelper().update(list);
    }

    @Override
    protected void convert(BaseViewHolder helper, UpLoadFileBean item) {
        // The position is saved only when it differs; for example, an item stored at index 5 but
        // now bound at position 2 gets index 2 written to the database.
        if (helper.getLayoutPosition() != item.getIndex()) {
            item.setIndex(helper.getLayoutPosition());
            DbUtil.getImageFileHelper().update(item);
        }
        KLog.i(item.getImgtype() + "::" + item.getImageInfo());
        // Type "1" expects the image info to be URL-encoded JSON. The check marker shows when
        // checkstatu is "1", or when a boolean saved in SpUtil under the file path is true.
        if ("1".equals(item.getImgtype())) {
            helper.setImageResource(R.id.item_image_type, R.mipmap.icon_fp);
            helper.setText(R.id.item_image_title, mContext.getResources().getString(R.string.str_zp));
            helper.setGone(R.id.item_image_money, false);
            if (item.getImageInfo() != null) {
                try {
                    JSONObject object = new JSONObject(URLDecoder.decode(item.getImageInfo(), "UTF-8"));
                    if ("1".equals(object.optString("checkstatu", "0")) || (SpUtil.getBoolean(mContext, item.getPath(), false))) {
                        helper.setVisible(R.id.item_image_ischeck, true);
                    } else
                        helper.setGone(R.id.item_image_ischeck, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A decoding or parsing failure replaces the title with the str_pt text.
                    helper.setText(R.id.item_image_title, mContext.getResources().getString(R.string.str_pt));

                }
            }
        } else if ("2".equals(item.getImgtype())) {
            helper.setImageResource(R.id.item_image_type, R.mipmap.icon_hcp);
            helper.setText(R.id.item_image_title, mContext.getResources().getString(R.string.str_hcp));
            helper.setGone(R.id.item_image_ischeck, false);
            helper.setGone(R.id.item_image_money, false);
        } else if ("999".equals(item.getImgtype())) {
            helper.setImageResource(R.id.item_image_type, R.mipmap.icon_none);
            if (item.getImageInfo() != null) {
                try {
                    // Type "999" expects a plain JSON array: exactly one element shows its
                    // typename as the title, while zero or several elements show str_dpj.
                    JSONArray array = new JSONArray(item.getImageInfo());
                    if (array.length() == 1) {
                        JSONObject object = array.getJSONObject(0);
                        helper.setText(R.id.item_image_title, object.optString("typename"));
                    } else {
                        helper.setText(R.id.item_image_title, mContext.getResources().getString(R.string.str_dpj));

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    helper.setText(R.id.item_image_title, mContext.getResources().getString(R.string.str_pt));
                }
            }
            // The remark is treated as the total amount and hidden when null, empty or exactly
            // "0.0"; a remark of "12.5" shows str_totalamout followed by 12.5.
            if (item.getRemark() != null && !item.getRemark().isEmpty() && !item.getRemark().equals("0.0")) {
                helper.setVisible(R.id.item_image_money, true);
                helper.setText(R.id.item_image_money, mContext.getResources().getString(R.string.str_totalamout) + item.getRemark());
            } else {
                helper.setGone(R.id.item_image_money, false);
            }
        } else {
            helper.setImageResource(R.id.item_image_type, R.mipmap.icon_none);
            helper.setText(R.id.item_image_title, mContext.getResources().getString(R.string.str_pt));
            helper.setGone(R.id.item_image_ischeck, false);
            helper.setGone(R.id.item_image_money, false);
        }
        KLog.i(item.getImgtype());
        // The extension test ignores case, so "a.PDF" also gets the fixed PDF icon. ".pdf" becomes
        // the title only if the type branch above left the title blank.
        if (item.getPath().toUpperCase().endsWith(".pdf".toUpperCase())) {
            TextView tv = (TextView) helper.getView(R.id.item_image_title);
            if (tv.getText().toString().trim().isEmpty())
                tv.setText(".pdf");
            // A signature taken from the current time gives each load a new cache key, so Glide
            // does not reuse a cached result for these rows.
            GlideApp.with(mContext).load(R.mipmap.ic_pdf).signature(new ObjectKey("" + System.currentTimeMillis())).
                    into((ImageView) helper.getView(R.id.item_image_iv));
        } else if (item.getPath().toUpperCase().endsWith(".pdf".toUpperCase()) || item.getPath().toUpperCase().endsWith(".jpg".toUpperCase())) {
            // JPG paths load the file itself as the thumbnail.
            GlideApp.with(mContext).load(item.getPath()).signature(new ObjectKey("" + System.currentTimeMillis())).
                    into((ImageView) helper.getView(R.id.item_image_iv));
        } else {
            try {
                // Other files show their extension as the title; for example, "report.docx" gives
                // ".docx". A path with no dot makes lastIndexOf return -1 and substring throw;
                // that is caught, and the earlier title stays.
                helper.setText(R.id.item_image_title, item.getPath().substring(item.getPath().lastIndexOf("."), item.getPath().length()));
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            GlideApp.with(mContext).load(R.mipmap.ic_word).signature(new ObjectKey("" + System.currentTimeMillis())).
                    into((ImageView) helper.getView(R.id.item_image_iv));
        }
        // In focus mode the checkbox is shown and the delete button hidden; otherwise the reverse.
        if (flag) {
            helper.setGone(R.id.item_image_cb, true);
            helper.setVisible(R.id.item_image_del, false);
        } else {
            helper.setGone(R.id.item_image_cb, false);
            helper.setVisible(R.id.item_image_del, true);
        }
        // The mode sets the item's checked flag first, and the block below then copies that flag
        // onto the checkbox, so model and view agree after every bind.
        if (id == -1) {
            helper.setChecked(R.id.item_image_cb, true);
            item.setChecked(true);
            KLog.i(helper.getLayoutPosition());
        } else if (id == -2) {
            helper.setChecked(R.id.item_image_cb, false);
            item.setChecked(false);

        }
        if (!item.isChecked()) {
            helper.setChecked(R.id.item_image_cb, false);
            item.setChecked(false);
        } else {
            helper.setChecked(R.id.item_image_cb, true);
            item.setChecked(true);

        }
        helper.addOnClickListener(R.id.item_image_iv);
        helper.addOnLongClickListener(R.id.item_image_iv);
        helper.addOnClickListener(R.id.item_image_del);
        helper.addOnClickListener(R.id.item_image_type);
        helper.addOnClickListener(R.id.item_image_title);
    }

    public String getTotalnum() {
        return totalnum;
    }
}
