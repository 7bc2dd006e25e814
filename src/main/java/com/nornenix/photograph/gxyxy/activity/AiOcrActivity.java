/*
 * Recognizes invoice images through a remote service, or shows a result already stored for one
 * image. With optype "0", doBusiness loads the stored record for a single path and renders it.
 * Otherwise it takes a list of images from the intent and sends them one at a time. AiOcr posts
 * the current image; on success save parses the response, renders it and writes it back; next then
 * advances imgindex and calls AiOcr again until the list is used up. The index, the list and the
 * pending request tag all belong to this activity, and back() cancels the request before leaving.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.nornenix.photograph.GlideApp;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.greendao.UpLoadFileBeanDao;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.socks.library.KLog;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 智能识别（openocr 为 "3"）：影像逐张发到登录时给的识别地址，识别出的票据写回影像记录
 * （imgtype "999"，imageInfo 为票据数组，remark 为价税合计总额）；optype "0" 时查看一张影像已存的识别结果
 */
public class AiOcrActivity extends BaseActivity {
    private ImageView imageView;
    private TextView tvResult;
    private long id;
    /**
     * Index into listUfbean of the image being sent; only next() advances it, and the progress
     * text uses it plus one.
     */
    private int imgindex = 0;
    private String optype = "", name = "";
    private ArrayList<UpLoadFileBean> listUfbean = new ArrayList<>();

    @Override
    public void bindLayout() {
        setContentView(R.layout.activity_aiocr);
    }

    @Override
    public void initView() {
        imageView = (ImageView) findById(R.id.aiocr_iv);
        tvResult = (TextView) findById(R.id.aiocr_tv_result);
        headTitle.setText(getStr(R.string.str_aiocr));
        headBtnLeft.setVisibility(View.GONE);
        headTvBack.setVisibility(View.VISIBLE);
        headTvBack.setOnClickListener(this);
        // Defaults to 0 when absent; it is only used to hand the bill id back to
        // PhotoSelectorActivity in back().
        id = getIntent().getLongExtra("id", 0);
        optype = getIntent().getStringExtra("optype");
        name = getIntent().getStringExtra("name");
    }

    @Override
    public void doBusiness(Context mContext) {
        // Any other optype, including null, takes the batch path; writing the literal first keeps
        // a null extra from throwing.
        if ("0".equals(optype)) {
            //查看已存的识别结果
            String imgpath = getIntent().getStringExtra("imgpath");
            GlideApp.with(this).load(imgpath).into(imageView);
            // The stored result is found by image path; if no record matches, the image shows with
            // an empty result.
            UpLoadFileBean bean = queryImage(imgpath);
            if (bean != null) {
                showResult(bean.getImageInfo());
            }
        } else {
            // Replaces the initial empty list, so the intent must supply a non-empty list, because
            // AiOcr reads index 0 right away.
            listUfbean = (ArrayList<UpLoadFileBean>) getIntent().getSerializableExtra("listUfbean");
            AiOcr();
        }
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.head_tv_left:
                back();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Performs the header back click, so the hardware key goes through the same click handling
        // instead of finishing directly.
        headTvBack.performClick();
    }

    /**
     * 当前影像发到智能识别地址（登录返回的 ocrurl：地址;userkey;token）
     */
    private void AiOcr() {
        String imgpath = listUfbean.get(imgindex).getPath();
        // Progress text counts from one; for example, the second of three images shows "2/3" after
        // the loading string.
        showDialog(getStr(R.string.str_ocr1loading) + (imgindex + 1) + "/" + listUfbean.size());
        GlideApp.with(this).load(imgpath).into(imageView);
        File file = new File(imgpath);
        // The endpoint and both headers come from values stored at login; the tag lets back()
        // cancel this request by activity.
        OkGo.<String>post(SpUtil.getString(this, "ocrurl"))
                .tag(this)
                .headers("userkey", SpUtil.getString(this, "userkey"))
                .headers("token", SpUtil.getString(this, "token"))
                .params("file", file, file.getName())
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        KLog.i(response.body());
                        try {
                            JSONObject object = new JSONObject(response.body());
                            // Only result "1" is saved; any other value shows the server's errmsg,
                            // or a fallback text when errmsg is absent.
                            if ("1".equals(object.optString("result"))) {
                                save(imgpath, object.getJSONArray("imagearea"));
                            } else {
                                showToast(object.optString("errmsg", getStr(R.string.str_errnull)));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast(getStr(R.string.str_Exception));
                        }
                        // Runs after a save, a server-reported failure or a parse failure, so one
                        // bad response does not stop the batch. A transport error goes to onError
                        // instead: the dialog closes and the remaining images are not sent.
                        next();
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        dismissDialog();
                        showToast(getStr(R.string.srt_errorserver) + getStr(R.string.str_ocrerror));
                    }
                });
    }

    /**
     * 识别出的区域转为票据写回影像记录：typename 票据名称，invcode/invnum 发票代码、号码，infos 各项识别内容
     */
    private void save(String imgpath, JSONArray areas) throws JSONException {
        JSONArray array = new JSONArray();
        // BigDecimal keeps decimal amounts exact; for example, "100.50" and "23.10" sum to 123.60
        // with no binary rounding.
        BigDecimal total = new BigDecimal(0);
        for (int i = 0; i < areas.length(); i++) {
            JSONObject area = areas.getJSONObject(i);
            JSONArray infos = area.getJSONArray("infos");
            JSONObject ticket = new JSONObject();
            // Each area becomes one ticket named by its imagename; the ticket has no invcode or
            // invnum key if the area lacks those fields.
            ticket.put("typename", area.optString("imagename"));
            for (int j = 0; j < infos.length(); j++) {
                JSONObject info = infos.getJSONObject(j);
                // Trimmed values go into invcode, invnum and the total, but the infos array stored
                // at the end keeps the untrimmed originals.
                String value = info.optString("value").trim();
                switch (info.optString("vkey")) {
                    case "invoicecode":
                        ticket.put("invcode", value);
                        break;
                    case "invoicenum":
                        ticket.put("invnum", value);
                        break;
                    case "amount"://价税合计
                        try {
                            // An amount that does not parse, such as an empty string, is skipped
                            // and leaves the running total unchanged.
                            total = total.add(new BigDecimal(value));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
            ticket.put("infos", infos);
            array.put(ticket);
        }
        // The result is shown even when no record matches the path, so the user sees it although
        // nothing is stored.
        showResult(array.toString());
        UpLoadFileBean bean = queryImage(imgpath);
        if (bean != null) {
            bean.setImgtype("999");
            bean.setImageInfo(array.toString());
            // A zero total leaves the remark empty. toPlainString writes the total without an
            // exponent, so 1000 stays "1000" rather than "1E+3".
            bean.setRemark(total.signum() == 0 ? "" : total.toPlainString());
            // Updates the row by the key of the loaded record; only rows found by path are
            // changed.
            DbUtil.getImageFileHelper().update(bean);
        }
    }

    private void next() {
        imgindex++;
        // With three images, the third callback raises imgindex to 3, which equals the size, so
        // the batch finishes.
        if (imgindex < listUfbean.size()) {
            AiOcr();
        } else {
            dismissDialog();
            showToast(getStr(R.string.str_successsave), 500);
            // back() runs 600 ms later, after the 500 ms toast has had time to show.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    back();
                }
            }, 600);
        }
    }

    /**
     * 从单据拍照来的回到该单据的影像页，否则关闭
     */
    private void back() {
        // Cancels any upload still tagged with this activity before the screen changes.
        OkGo.getInstance().cancelTag(this);
        // frombill defaults to false, so without the extra the activity simply closes.
        if (getIntent().getBooleanExtra("frombill", false)) {
            Bundle bundle = new Bundle();
            bundle.putString("name", name);
            bundle.putString("path", getIntent().getStringExtra("path"));
            bundle.putLong("id", id);
            startActivity(PhotoSelectorActivity.class, bundle);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
        // Finishing through AppManager also removes the activity from its stack.
        AppManager.getAppManager().finishActivity(this);
    }

    private UpLoadFileBean queryImage(String imgpath) {
        // When several records share a path, the first one returned is used.
        List<UpLoadFileBean> list = DbUtil.getImageFileHelper().queryBuilder().where(UpLoadFileBeanDao.Properties.Path.eq(imgpath)).list();
        return list.size() > 0 ? list.get(0) : null;
    }

    /**
     * 显示票据：名称及各项识别内容
     */
    private void showResult(String imageInfo) {
        StringBuilder sb = new StringBuilder();
        try {
            JSONArray array = new JSONArray(imageInfo);
            for (int i = 0; i < array.length(); i++) {
                JSONObject ticket = array.getJSONObject(i);
                sb.append(ticket.optString("typename")).append("\n");
                JSONArray infos = ticket.optJSONArray("infos");
                // A ticket without an infos array shows only its name followed by a blank line.
                for (int j = 0; infos != null && j < infos.length(); j++) {
                    sb.append(infos.getJSONObject(j).optString("name")).append("：").append(infos.getJSONObject(j).optString("value")).append("\n");
                }
                sb.append("\n");
            }
        } catch (JSONException e) {
            // On malformed JSON the text keeps whatever was built before the failure.
            e.printStackTrace();
        }
        tvResult.setText(sb.toString());
    }
}
