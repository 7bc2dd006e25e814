/*
 * Shows the details of one bill after asking the server about its barcode, then downloads any
 * images the server lists that are not yet stored for that bill. doBusiness loads the bill and its
 * stored image rows, getBarCode posts the barcode, and getjson fills the detail list, builds
 * downImgList and moves the barcode binding onto this bill. Downloads run one at a time: an event
 * with code 9 starts the item at index_down, and each finished or failed download posts the next
 * or the same item to connectHandler, which calls down again. isbillnum and isfragment, set along
 * the way, decide where the back button leads.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.adapter.BillDetailsAdapter;
import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.fragment.TipsDialogFragment;
import com.nornenix.photograph.gxyxy.greendao.UpLoadFileBeanDao;
import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.module.Down_Img;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.util.RxFileTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.util.ToolsConf;
import com.socks.library.KLog;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.query.Query;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单展示界面
 *
 */
public class BillDetailsActivity extends BaseActivity {

    /**
     * Set true only when the server answers result "1"; together with isfragment it picks the back
     * target in widgetClick.
     */
    private boolean isbillnum = false;  //返回标志位
    private boolean isfragment = false;
    /**
     * Row id of the bill, taken from the intent; also the CustomerId of its stored image rows.
     */
    private long id = 0;
    /**
     * Position in downImgList of the file being downloaded; reset to 0 whenever the chain ends or
     * stops.
     */
    private int index_down = 0;

    /**
     * Failures in a row for the current file; reset on each success, and at 3 the chain stops.
     */
    private int errindex = 0;

    private String url = "";
    private String barcode = "";
    private String loginname = "";
    private String tasktype = "";

    private List<String> infosList = new ArrayList<>();
    private List<Down_Img> downImgList = new ArrayList<>();
    private List<BillBean> billBeanList;
    private List<UpLoadFileBean> imageBeanList = new ArrayList<>();
    private Query<UpLoadFileBean> qy;


    private BillBean billBean;

    private TipsDialogFragment dialogFragment = new TipsDialogFragment();

    private RecyclerView recyclerView;
    private BillDetailsAdapter adapter;
    /**
     * Runs down() for the item packed into a what == 1 message, so each download after the first
     * starts from a new message rather than inside the previous callback.
     */
    private Handler connectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String path = msg.getData().getString("path");
                String imgkey = msg.getData().getString("imgkey");
                String invoiceinfo = msg.getData().getString("invoiceinfo");
                String imgType = msg.getData().getString("imgType");
                String totalamount = msg.getData().getString("totalamount");
                String filename = msg.getData().getString("filename");
                down(path, imgkey, invoiceinfo, imgType, totalamount, filename);
            }
        }
    };


    @Override
    public void bindLayout() {
        setContentView(R.layout.activity_bill_details);
    }

    @Override
    public void initView() {
        recyclerView = findById(R.id.activity_billdetails_Rv);

        headTvBack.setVisibility(View.VISIBLE);
        headBtnLeft.setVisibility(View.GONE);
        headBtnRight.setVisibility(View.GONE);
        headTvRight.setVisibility(View.GONE);

        headTitle.setText(getStr(R.string.str_billdetails));

        // barcode, id and isfragment come from the launching intent; url and loginname come from
        // SpUtil storage.
        barcode = getIntent().getStringExtra("barcode");
        id = getIntent().getLongExtra("id", 0);
        isfragment = getIntent().getBooleanExtra("isfragment", false);
        url = SpUtil.getString(this, "url", "");
        loginname = SpUtil.getString(BillDetailsActivity.this, "loginname", "");
        headTvBack.setOnClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void doBusiness(Context mContext) {

        showDialog(getStr(R.string.str_barcodeloading));

        billBean = DbUtil.getBillHelper().query(id);
        billBeanList = DbUtil.getBillHelper().queryAll();

        // Image rows already saved for this bill, lowest Index first; getjson compares them to
        // skip known images, and down numbers new rows after them.
        qy = DbUtil.getImageFileHelper().queryBuilder().where(UpLoadFileBeanDao.Properties.CustomerId.eq(id)).orderAsc(UpLoadFileBeanDao.Properties.Index).build();
        imageBeanList = qy.list();

        if (billBean == null) {
            showToast(getStr(R.string.str_barcodeerror));
            isbillnum = false;
            dismissDialog();
            // isbillnum is false here, so the back click opens BindBillActivity unless the screen
            // was started with isfragment set.
            headTvBack.performClick();
        } else {
            getBarCode(url, barcode);
        }
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }



    @Override
    public void widgetClick(View v) {
        if (v.getId() == R.id.head_tv_left) {
            // Three cases: both flags true opens PhotoSelectorActivity with the bill's id, name
            // and path and then closes; exactly one true just closes; both false returns to
            // BindBillActivity with a slide animation.
            if (isbillnum || isfragment) {
                if (isbillnum && isfragment) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("id", id);
                    bundle.putString("name", billBean.getName());
                    bundle.putString("path", billBean.getPath());
                    startActivity(PhotoSelectorActivity.class, bundle);
                }

                AppManager.getAppManager().finishActivity(this);
            } else {
                Bundle bundle = new Bundle();
                bundle.putLong("id", id);
                startActivity(BindBillActivity.class, bundle);
                AppManager.getAppManager().finishActivity(this);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        }
    }


    /**
     * 获取订单接口
     *
     * @param baseurl:url地址
     * @param barCode:条码
     */
    private void getBarCode(String baseurl, String barCode) {

        // tag(this) ties the request to this activity so cancelTag in onError can drop it. The
        // typeflag header is read from the key "type" plus the barcode, e.g. "typeA1" for barcode
        // "A1".
        OkGo.<String>post(baseurl + "/appserver/allService").tag(this)
                .headers("optype", "0")
                .headers("typeflag", SpUtil.getString(this, "type" + barCode, "")) //type
                .headers("bindbarcode", barCode)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        isbillnum = false;
                        showToast(getStr(R.string.str_barcodeerror));
                        dismissDialog();
                        OkGo.getInstance().cancelTag(BillDetailsActivity.this);
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        dismissDialog();
                        // The dialog is closed before parsing, so nothing is left showing if
                        // getjson hits a JSONException.
                        getjson(response.body().toString());
                    }
                });
    }

    /**
     * 解析json
     *
     * @param result
     */
    private void getjson(String result) {

        KLog.i(result);

        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(result);

            String judgeresult = jsonObject.optString("result");  //返回结果
            String errmsg = jsonObject.optString("errmsg");  // 错误信息
            tasktype = jsonObject.optString("tasktype", "");
            // Only "1" counts as success; any other value, including a missing result field, takes
            // the else branch.
            if ("1".equals(judgeresult)) {

                isbillnum = true;
                JSONArray infos = jsonObject.optJSONArray("infos");
                JSONArray downurls = jsonObject.optJSONArray("downurls");

                if (infos != null) {
                    for (int i = 0; i < infos.length(); i++) {

                        String val = ((JSONObject) infos.get(i)).optString("val"); //订单信息

                        infosList.add(val);
                    }
                }

                adapter = new BillDetailsAdapter(R.layout.item_bill_details, infosList);
                recyclerView.setAdapter(adapter);

                downImgList.clear();
                if (downurls != null && downurls.length() > 0) {
                    for (int i = 0; i < downurls.length(); i++) {

                        Down_Img down_img = new Down_Img();
                        String address = ((JSONObject) downurls.get(i)).optString("address", "");
                        String imgkey = ((JSONObject) downurls.get(i)).optString("imgkey", "");
                        String invoiceinfo = ((JSONObject) downurls.get(i)).optString("invoiceinfo", "");
                        String imgType = ((JSONObject) downurls.get(i)).optString("imgType", "");
                        String totalamount = ((JSONObject) downurls.get(i)).optString("totalamount", "");//金额



                        // A missing filename key and an empty value both end up as "", and down
                        // then names the file after imgkey.
                        if (((JSONObject) downurls.get(i)).has("filename")) { //filename
                            down_img.setFilename(((JSONObject) downurls.get(i)).optString("filename", ""));

                            KLog.i(((JSONObject) downurls.get(i)).optString("filename", "").isEmpty() + "----" + imgType);

                        } else {
                            down_img.setFilename("");
                        }

                        down_img.setAddress(address);
                        down_img.setImgType(imgType);
                        down_img.setImgkey(imgkey);
                        down_img.setTotalamount(totalamount);//金额
                        down_img.setInvoiceinfo(invoiceinfo);

                        downImgList.add(down_img);

                        // An image counts as already downloaded when a stored row's md5 equals the
                        // bill name plus imgkey, e.g. name "B7" and imgkey "k3" give "B7k3", the
                        // same key down saves; such items are dropped from downImgList.
                        for (int k = 0; k < imageBeanList.size(); k++) {
                            if (imageBeanList.get(k).getMd5().equals(billBean.getName() + imgkey)) {
                                downImgList.remove(down_img);
                            }
                        }
                    }
                    // The tips dialog is shown only if something is left to fetch and it is not
                    // already attached; downloads begin later, when receiveEvent gets code 9.
                    if (downImgList.size() > 0 && !dialogFragment.isAdded()) {
                        dialogFragment.show(getFragmentManager(), ToolsConf.wifiTag);
                    }
                }

                // Clears the barcode from every stored bill that held it, so it ends up bound only
                // to this bill; billBean is updated last, so its row keeps the barcode even if the
                // loop cleared it.
                for (int i = 0; i < billBeanList.size(); i++) {
                    if (billBeanList.get(i).getBindbarcode() != null && billBeanList.get(i).getBindbarcode().equals(barcode)) {
                        billBeanList.get(i).setBindbarcode("");
                        billBeanList.get(i).setUser(loginname);
                        DbUtil.getBillHelper().update(billBeanList.get(i));
                    }
                }

                billBean.setBindbarcode(barcode);
                billBean.setUser(loginname);
                DbUtil.getBillHelper().update(billBean);
            } else {
                isbillnum = false;
                // On a server rejection the value saved under the barcode key is dropped and the
                // screen goes back with isbillnum false.
                SpUtil.removeSaveValue(this, barcode);
                showToast(errmsg);
                headTvBack.performClick();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateImg() {
    }

    /**
     * Returns true only when base is a strict ancestor of the target after canonical resolution,
     * which removes ".." and symbolic links. E.g. folder "/d/x" with "a.jpg" has parent "/d/x", so
     * true; with "../y.jpg" the target is "/d/y.jpg", whose parents "/d" and "/" never match, so
     * false. An empty name resolves to base itself and also gives false, as does an IOException.
     */
    private static boolean isInsideFolder(String folder, String name) {
        try {
            File base = new File(folder == null ? "" : folder).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            for (File p = target.getParentFile(); p != null; p = p.getParentFile()) {
                if (p.equals(base)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        headTvBack.performClick();
    }

    @Override
    protected void receiveEvent(Event event) {
        super.receiveEvent(event);
        // Code 9 starts the download chain at index_down.
        if (event.getCode() == 9) {
            down(downImgList.get(index_down).getAddress(), downImgList.get(index_down).getImgkey(),
                    downImgList.get(index_down).getInvoiceinfo(),
                    downImgList.get(index_down).getImgType(),
                    downImgList.get(index_down).getTotalamount(),
                    downImgList.get(index_down).getFilename());
        }
    }

    private void down(String path, final String imgkey, final String invoiceinfo, final String imgType, final String totalamount, String filename) {

        showDialog(getStr(R.string.str_downloading));

        String newname = imgkey + ".jpg";

        KLog.i(filename+"**** ");
        // Naming rules, e.g. with imgkey "k3": "scan.jpg" becomes "k3.jpg" and "a.jpg.png" becomes
        // "k3.png", keeping the text after the last dot; a dotted name without ".jpg", such as
        // "doc.pdf", is kept; an empty or dot-less name becomes "k3.jpg".
        if (!filename.isEmpty() && filename.contains(".")) {
            if (filename.contains(".jpg"))
                filename = imgkey + filename.substring(filename.lastIndexOf("."), filename.length());
        } else {
            filename = imgkey + ".jpg";
        }

        KLog.i(filename+"---- ");
        final String finalFilename = filename;

        // A name that resolves outside the bill folder ends the whole chain, not just this item,
        // and resets both counters.
        if (!isInsideFolder(billBean.getPath(), finalFilename)) {
            index_down = 0;
            errindex = 0;
            showToast(getStr(R.string.str_errordown));
            dismissDialog();
            return;
        }

        OkGo.<File>get(path).tag(this)
                .execute(new FileCallback(billBean.getPath(), finalFilename) {
                    @Override
                    public void onError(Response<File> response) {
                        super.onError(response);
                        // With the check at 3, one file gets three tries in all: failures one and
                        // two re-post the same index, and the third resets the chain and reports
                        // the error. The retry reads its fields from downImgList, so the filename
                        // goes through the naming rules again.
                        errindex++;
                        if (errindex < 3) {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("path", downImgList.get(index_down).getAddress());
                            bundle.putString("imgkey", downImgList.get(index_down).getImgkey());
                            bundle.putString("invoiceinfo", downImgList.get(index_down).getInvoiceinfo());
                            bundle.putString("imgType", downImgList.get(index_down).getImgType());
                            bundle.putString("totalamount", downImgList.get(index_down).getTotalamount());//金额
                            bundle.putString("filename", downImgList.get(index_down).getFilename());
                            msg.what = 1;
                            msg.setData(bundle);
                            connectHandler.sendMessage(msg);
                        } else {
                            index_down = 0;
                            errindex = 0;
                            showToast(getStr(R.string.str_errordown));
                            dismissDialog();
                        }

                    }

                    @Override
                    public void downloadProgress(Progress progress) {
                        super.downloadProgress(progress);

                    }

                    @Override
                    public void onSuccess(Response<File> response) {
                        String path = response.body().toString();

                        errindex = 0;
                        KLog.i(path + "  " + imgType);
                        // A missing file or a bill id of 0 skips the database row, but the chain
                        // still moves on to the next item.
                        if (RxFileTool.isFileExists(path)) {

                            if (billBean.getId() != 0) {
                                /**添加数据库表*/
                                UpLoadFileBean bean = new UpLoadFileBean();
                                bean.setCustomerId(id);
                                // This md5, the bill name plus imgkey, is what getjson matches to
                                // skip this image next time.
                                bean.setMd5(billBean.getName() + imgkey);
                                bean.setName(billBean.getName());
                                bean.setPath(path);
                                bean.setTasktype(tasktype);
                                // Index continues after the rows that existed when the screen
                                // loaded, e.g. 4 stored rows give 5 for the first download and 6
                                // for the next.
                                bean.setIndex(imageBeanList.size() + (index_down + 1));
                                try {
                                    // Invoice fields are filled only when invoiceinfo is longer
                                    // than 50 characters: imgType "999" keeps the raw text with
                                    // totalamount as the remark, while any other type stores
                                    // URL-encoded UTF-8 text with type "1". An exception here
                                    // skips save, so that row is not written, but the chain
                                    // continues.
                                    if (invoiceinfo != null && invoiceinfo.length() > 50) {
                                        bean.setRemark(imgType.equals("999") ? totalamount : "");
                                        bean.setImgtype(imgType.equals("999") ? "999" : "1");
                                        bean.setImageInfo(imgType.equals("999") ? invoiceinfo : URLEncoder.encode(invoiceinfo, "utf-8"));
                                    }
                                    DbUtil.getImageFileHelper().save(bean);
                                } catch (Exception e) {
                                    KLog.e(e.toString());
                                }

                            }
                        }
                        index_down = index_down + 1;
                        // Items remain, so the next one is posted to connectHandler.
                        if (index_down < downImgList.size()) {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("path", downImgList.get(index_down).getAddress());
                            bundle.putString("imgkey", downImgList.get(index_down).getImgkey());
                            bundle.putString("invoiceinfo", downImgList.get(index_down).getInvoiceinfo());
                            bundle.putString("imgType", downImgList.get(index_down).getImgType());
                            bundle.putString("totalamount", downImgList.get(index_down).getTotalamount());//金额
                            bundle.putString("filename", downImgList.get(index_down).getFilename());
                            msg.what = 1;
                            msg.setData(bundle);
                            connectHandler.sendMessage(msg);
                        } else {
                            dismissDialog();
                            index_down = 0;
                            // Stores true under the key id plus barcode, e.g. "12A1" for id 12 and
                            // barcode "A1", then broadcasts event 6.
                            SpUtil.putBoolean(BillDetailsActivity.this, id + billBean.getBindbarcode(), true);
                            EventBusUtil.sendEvent(new Event<>(6));
                        }
                    }
                });
    }
}
