/*
 * Shows the signed-in user's pending bills, split into bills not yet bound to a local photo folder
 * and bills that already are, and lets the user create or open the folder for each. Bills come
 * from a preference cache or, when that is empty, from a POST to the configured server. GetBill
 * parses the reply into listBillNum, getBindnameList gives each bill the name of the local
 * BillBean bound to its barcode, and getBindList splits the result into listUnbind and
 * listBinding. The text of the right header button records which of the two lists the adapter
 * shows, and click handlers, the search watcher and EventBus events all read it before swapping
 * data. Search narrows the shown list by barcode, scan events fill the search box, and the unbound
 * count is sent as event 11 and stored for a badge.
 */
package com.nornenix.photograph.gxyxy.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.interceptor.HttpLoggingInterceptor;
import com.lzy.okgo.model.Response;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.activity.BindBillActivity;
import com.nornenix.photograph.gxyxy.activity.PhotoSelectorActivity;
import com.nornenix.photograph.gxyxy.adapter.BillNumAdapter;
import com.nornenix.photograph.gxyxy.base.BaseFragment;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.greendao.BillBeanDao;
import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.module.BillNum;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.util.FileUtils;
import com.nornenix.photograph.gxyxy.util.RxEncryptTool;
import com.nornenix.photograph.gxyxy.util.RxFileTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.util.ToolsConf;
import com.nornenix.photograph.gxyxy.view.WrapContentLinearLayoutManager;
import com.silencedut.taskscheduler.Task;
import com.silencedut.taskscheduler.TaskScheduler;
import com.socks.library.KLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaydoFragment extends BaseFragment {
    private TextView tv_search, tv_left, tv_right, head_title;
    private Button btn_right;
    private ImageButton ib_left, ib_scan, btncancel;
    private RelativeLayout billnum_ry;
    public RecyclerView recyclerView;
    private BillNumAdapter adapter;
    private EditText etSearch;
    /**
     * Page counter for load-more on the unbound list; it is reset to 0 whenever bills are
     * refetched or the fragment is shown again, and goes up once per load-more request.
     */
    private int pageIndex = 0;
    /**
     * True only while the list is idle; the header toggle and event 12 skip swapping the shown
     * list while it is false, so data is not replaced during a drag or fling.
     */
    private boolean isscroll = true;
    /**
     * Connection settings are reread from preferences in Select and GetBill; barcode holds the
     * last barcode whose action button was tapped.
     */
    private String url = "", loginticket = "", loginname = "", barcode = "";
    /**
     * Every bill from the server or the cache; listUnbind and listBinding are rebuilt from it and
     * are cleared and refilled in place rather than replaced.
     */
    private List<BillNum> listBillNum = new ArrayList<>();
    private List<BillNum> listUnbind = new ArrayList<>();
    private List<BillNum> listBinding = new ArrayList<>();
    /**
     * Single dialog instances reused across clicks; each show is guarded by isAdded so the same
     * instance is never shown twice at once.
     */
    private BindDialogFragment bindDialog = new BindDialogFragment();
    private UrlDialogFragment urlDialogFragment = new UrlDialogFragment();
    /**
     * BillBean records of the current user or with an empty user, reloaded by getShowdata; null
     * until that first runs.
     */
    private List<BillBean> showData;

    @Override
    public int bindLayout() {
        return R.layout.fragment_staydo;
    }

    @Override
    public void initView(View view) {
        billnum_ry = (RelativeLayout) findById(view, R.id.billnum_ry);
        tv_search = (TextView) findById(view, R.id.billnum_tv_search);
        tv_left = (TextView) findById(view, R.id.head_tv_left);
        tv_right = (TextView) findById(view, R.id.head_tv_right);
        btn_right = (Button) findById(view, R.id.head_btn_right);
        ib_left = (ImageButton) findById(view, R.id.head_btn_left);
        ib_scan = (ImageButton) findById(view, R.id.billnum_ib_scan);
        head_title = (TextView) findById(view, R.id.head_tv_title);
        etSearch = (EditText) findById(view, R.id.billnum_et_search);
        recyclerView = (RecyclerView) findById(view, R.id.billnum_recyclerview);
        btncancel = (ImageButton) findById(view, R.id.billnum_ib_search);
        // The header uses text buttons here: the left one refetches from the server, the right one
        // switches between the unbound and bound lists.
        ib_left.setVisibility(View.GONE);
        btn_right.setVisibility(View.GONE);
        tv_right.setVisibility(View.VISIBLE);
        tv_left.setVisibility(View.VISIBLE);
        tv_right.setOnClickListener(this);
        tv_left.setOnClickListener(this);
        tv_search.setOnClickListener(this);
        btncancel.setOnClickListener(this);
        tv_left.setText(getString(R.string.str_refresh));
        head_title.setText(getString(R.string.str_main_tab3));
        tv_left.setPadding(20, 0, 0, 0);
        tv_left.setCompoundDrawables(null, null, null, null);
        // The text of tv_right doubles as the view mode: str_bind1 means the unbound list is
        // shown, str_bind2 the bound list; the handlers below compare against it.
        tv_right.setText(getString(R.string.str_bind1));
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(getActivity()));
        ib_scan.setVisibility(View.VISIBLE);
        ib_scan.setOnClickListener(this);

    }

    @Override
    public void doBusiness(Context mContext) {
        // Builds the adapter from the cache, or starts a server fetch when the cache is empty,
        // before any listener is attached.
        Select();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        isscroll = true;
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        // Starting a drag hides the keyboard opened by the search box.
                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                        isscroll = false;
                        break;
                    default:
                        isscroll = false;
                        break;
                }
            }

        });
        // Each edit of the search text either filters the current list or restores it, and
        // load-more is then turned off so paging does not add rows to a filtered list.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter != null){
                    // Local filtering happens only when the box is not empty and the server search
                    // button is hidden, which GetBill does for replies without flowcount; with the
                    // button visible the text is instead sent by GetBill as the bindbarcode
                    // header.
                    if (!s.toString().equals("") && tv_search.getVisibility() == View.GONE) {
                        if (getString(R.string.str_bind1).equals(tv_right.getText().toString())) {
                            adapter.setNewData(search(s.toString(), listUnbind));
                        } else if (getString(R.string.str_bind2).equals(tv_right.getText().toString())) {
                            adapter.setNewData(search(s.toString(), listBinding));
                        }
                    } else {
                        // An emptied box reloads the cached bills and shows the whole list of the
                        // current mode; isResumed keeps this from running while the fragment is
                        // not in the foreground.
                        if (isResumed()) {
                            Refresh();
                            if (getString(R.string.str_bind1).equals(tv_right.getText().toString())) {
                                adapter.setNewData(listUnbind);
                            } else {
                                if (getString(R.string.str_bind2).equals(tv_right.getText().toString())) {
                                    adapter.setNewData(listBinding);
                                }
                            }
                        }
                    }
                    adapter.setEnableLoadMore(false);
                }else {
                    // A null adapter means no bill list has been built yet.
                    showToast(getString(R.string.str_errnull));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            case R.id.billnum_ib_scan:
                // Both storage and camera permissions are needed before a new folder is made;
                // otherwise a dialog explains them and, once confirmed, requests both with request
                // code 102.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager
                        .PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) ==
                        PackageManager.PERMISSION_GRANTED) {
                    long time = System.currentTimeMillis();
                    // The folder name is str_newsx plus the time of day, so a tap at 09:05:07
                    // gives str_newsx followed by 090507; two taps in the same second produce the
                    // same path.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmmss");
                    String sDate = simpleDateFormat.format(new Date(time));
                    String xlsName = getStr(R.string.str_newsx) + sDate;
                    String path;
                    // From Android 11 the folder goes under the app's own external files
                    // directory, before that under shared external storage.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        path = getActivity().getExternalFilesDir("").getAbsolutePath() + ToolsConf.Bill_Path + xlsName + File.separator;
                    } else {
                        path = Environment.getExternalStorageDirectory().getAbsolutePath() + ToolsConf.Bill_Path + xlsName + File.separator;
                    }
                    // createOrExistsDir also succeeds when the folder already exists; failure only
                    // shows str_nospace2.
                    if (!RxFileTool.createOrExistsDir(path)) {
                        showToast(getStr(R.string.str_nospace2));
                    } else {
                        // Below Android 11 the file at VIS_PATH on shared storage is created if it
                        // is missing.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            if (!RxFileTool.isFileExists(Environment.getExternalStorageDirectory().getAbsolutePath() + ToolsConf.VIS_PATH)) {
                                FileUtils.CreateFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ToolsConf.VIS_PATH);
                            }
                        }
                        // The new record gets an empty bindbarcode, so it is bound to no bill;
                        // BindBillActivity receives its id and isfragment set to true.
                        BillBean billBean = new BillBean();
                        billBean.setName(xlsName);
                        billBean.setPath(path);
                        billBean.setUser(loginname);
                        billBean.setBindbarcode("");
                        DbUtil.getBillHelper().saveOrUpdate(billBean);
                        Bundle bundle = new Bundle();
                        // getId is read after saveOrUpdate, relying on the save to have set the id
                        // on billBean.
                        bundle.putLong("id", billBean.getId());
                        bundle.putBoolean("isfragment", true);
                        startActivity(BindBillActivity.class, bundle);
                    }
                } else {
                    // Confirming dismisses the dialog and then asks the system for both
                    // permissions.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("权限申请说明")
                            .setMessage("为了您能正常使用，我们需要获取以下权限\n相机权限允许应用访问摄像头进行拍照\n文件存储允许应用读取，写入外部存储")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest
                                            .permission.CAMERA}, 102);
                                }
                            }).create().show();
                }
                break;
            case R.id.billnum_ib_search:
                // Clearing the text fires the TextWatcher, which reloads the cached bills and
                // restores the full list of the current mode.
                clear();
                break;
            case R.id.billnum_tv_search:
                // Searches on the server, sending the current search text as the bindbarcode
                // header.
                GetBill();
                break;
            case R.id.head_tv_left:
                // Refetches everything and resets the mode text to unbound, matching the adapter
                // GetBill builds on listUnbind.
                GetBill();
                tv_right.setText(getString(R.string.str_bind1));
                break;
            case R.id.head_tv_right:
                if (adapter != null) {
                    // Refresh runs even while the list moves, so bind names are recomputed, but
                    // the shown list and mode change only when the list is idle.
                    Refresh();
                    if (isscroll) {
                        // Switching to the bound list turns load-more off because paging only
                        // reads listUnbind; switching back turns it on again.
                        if (getString(R.string.str_bind1).equals(tv_right.getText().toString())) {
                            adapter.setNewData(listBinding);
                            tv_right.setText(getString(R.string.str_bind2));
                            adapter.setEnableLoadMore(false);
                        } else {
                            adapter.setNewData(listUnbind);
                            tv_right.setText(getString(R.string.str_bind1));
                            adapter.setEnableLoadMore(true);
                        }
                    }
                }
                break;
        }
    }

    /**
     * receiveEvent below handles event codes 12 and 14.
     */
    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }

    /**
     * Each time the fragment becomes visible again the paging resets and Select rereads
     * preferences and the cached bills.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            pageIndex = 0;
            Select();
        }
    }

    /**
     * Fetches the bill list from the server and rebuilds the lists, adapter and cache from the
     * reply; the work finishes later in the OkGo callbacks, so nothing is ready when this method
     * returns.
     */
    private void GetBill() {
        pageIndex = 0;
        // A new OkHttpClient with body logging and 60-second connect, read and write timeouts is
        // built for each call and used only by this request.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("Http");
        loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY);        //BASIC、BODY、HEADERS、NONE
        loggingInterceptor.setColorLevel(Level.INFO);        //log颜色级别，决定了log在控制台显示的颜色
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(60, TimeUnit.SECONDS);
        builder.readTimeout(60, TimeUnit.SECONDS);
        builder.writeTimeout(60, TimeUnit.SECONDS);
        builder.addInterceptor(loggingInterceptor);
        // The base URL is reread on every call, so a changed preference applies to the next fetch.
        url = SpUtil.getString(getActivity(), "url", "");
        showDialog(getActivity(), getString(R.string.str_barcodeloading));
        // Everything is passed as headers: optype 9, the trimmed search text as bindbarcode and
        // the login ticket; retryCount 0 sends any failure straight to onError.
        OkGo.<String>post(url + "/appserver/allService")
                .retryCount(0)
                .client(builder.build())
                .headers("optype", "9")
                .headers("bindbarcode", etSearch.getText().toString().trim())
                .headers("loginticket", loginticket)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        dismissDialog();
                        showToast(response.getException().toString());
                        // The URL dialog opens only when it is not already added; a
                        // NullPointerException from getActivity returning null on a detached
                        // fragment is only printed.
                        if (!urlDialogFragment.isAdded()) {
                            try {
                                urlDialogFragment.show(getActivity().getFragmentManager(), "edit");
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        dismissDialog();
                        try {
                            // An empty body only shows a toast here; the JSONObject constructor
                            // below then throws and the catch block shows that exception as well.
                            if (response.body().toString().equals("")) {
                                showToast(getString(R.string.str_errnull));
                            }
                            JSONObject jsonObject = new JSONObject(response.body().toString());
                            KLog.i(jsonObject);
                            // result must be the string 1; anything else shows errmsg and leaves
                            // the lists untouched.
                            if (jsonObject.optString("result", "").equals("1")) {
                                // Without flowcount the reply replaces the whole list and the
                                // server search button is hidden, which enables local filtering;
                                // with flowcount the button is shown.
                                if (!jsonObject.has("flowcount")) {
                                    listclear();
                                    tv_search.setVisibility(View.GONE);
                                } else {
                                    tv_search.setVisibility(View.VISIBLE);
                                }
                                JSONArray array = jsonObject.optJSONArray("flowlist");
                                // An empty flowlist shows a toast but processing goes on,
                                // rebuilding the adapter from listBillNum as it now stands.
                                if (array.length() == 0){
                                    showToast(getString(R.string.str_errnull));
                                }
                                // With flowcount, a reply of several entries replaces the list,
                                // while a single entry is appended to the bills already held.
                                if (array.length() > 1 && jsonObject.has("flowcount")) {
                                    listclear();
                                }
                                // Missing fields become empty strings, so bills parsed here never
                                // have a null barcode or bindname.
                                for (int i = 0; i < array.length(); i++) {
                                    BillNum billNum = new BillNum();
                                    billNum.setUseraccount(((JSONObject) array.get(i)).optString("useraccount", ""));
                                    billNum.setBarcode(((JSONObject) array.get(i)).optString("barcode", ""));
                                    billNum.setAmount(((JSONObject) array.get(i)).optString("amount", ""));
                                    billNum.setFlowid(((JSONObject) array.get(i)).optString("flowid", ""));
                                    billNum.setFlowname(((JSONObject) array.get(i)).optString("flowname", ""));
                                    billNum.setFlowtype(((JSONObject) array.get(i)).optString("flowtype", ""));
                                    billNum.setStatus(((JSONObject) array.get(i)).optString("status", ""));
                                    billNum.setPartyB(((JSONObject) array.get(i)).optString("partyb", ""));
                                    billNum.setTypeflag(((JSONObject) array.get(i)).optString("typeflag", ""));
                                    billNum.setTypename(((JSONObject) array.get(i)).optString("typename", ""));
                                    billNum.setBindname("");
                                    // For a flowcount reply the last entry is compared by barcode
                                    // with listBillNum; a match returns from onSuccess at once,
                                    // skipping regrouping, the adapter rebuild and the cache save,
                                    // so a single-entry reply for a barcode already listed leaves
                                    // the screen unchanged.
                                    if (jsonObject.has("flowcount") && i == (array.length() - 1)) {
                                        KLog.i(i + "  " + billNum.getBarcode());
                                        if (listBillNum.size() > 0) {
                                            for (int j = 0; j < listBillNum.size(); j++) {
                                                if (listBillNum.get(j).getBarcode().equals(billNum.getBarcode())) {
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                    listBillNum.add(billNum);
                                }
                                // Order matters: bind names must be set before getBindList splits
                                // the bills on them.
                                getBindnameList();
                                getBindList();
                                // A fresh adapter on listUnbind replaces the old one, so
                                // adapter_click below has to attach its listeners again.
                                adapter = new BillNumAdapter(R.layout.item_staydo, listUnbind, getActivity());
                                recyclerView.setAdapter(adapter);
                                //更新缓存中的listbill（存当前列表的副本，页面随后刷新、清空列表也不影响）
                                final Context context = getActivity();
                                final List<BillNum> cache = new ArrayList<>(listBillNum);
                                // The preference write runs on a background task; its onSuccess
                                // does nothing.
                                TaskScheduler.execute(new Task<Object>() {
                                    @Override
                                    public Object doInBackground() throws InterruptedException {
                                        SpUtil.putList(context, "listbill", cache);
                                        return null;
                                    }

                                    @Override
                                    public void onSuccess(Object s) {

                                    }
                                });
                                adapter_click();
                            } else {
                                showToast("error:" + jsonObject.optString("errmsg"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToast(e.toString());
                        }
                        // dismissDialog runs again here, after both a success and a caught parse
                        // error.
                        dismissDialog();
                    }
                });
    }

    /**
     * Loads the records and, for each bill, copies the name of a record whose bindbarcode equals
     * the bill's barcode, skipping records with no name or bindbarcode; when several records
     * match, the last one in showData wins. Bills without a match keep their current bindname,
     * which GetBill and Refresh set to empty beforehand.
     */
    public void getBindnameList() {
        getShowdata();
        int billNumCount = listBillNum.size();
        int showCount = showData.size();
        for (int i = 0; i < billNumCount; i++) {
            for (int j = 0; j < showCount; j++) {
                if (showData.get(j).bindbarcode != null && showData.get(j).name != null) {
                    if (listBillNum.get(i).getBarcode().equals(showData.get(j).bindbarcode)) {
                        listBillNum.get(i).setBindname(showData.get(j).getName());
                    }
                }

            }
        }
    }

    /**
     * Splits listBillNum on bindname, empty meaning unbound, so bindname must not be null. The
     * unbound count is then sent as event 11 as text and stored as BadgeNumber; for example 7
     * bills, 2 of them with a bind name, give 5 unbound, sent as "5".
     */
    private void getBindList() {
        if (listUnbind != null) {
            listUnbind.clear();
        }
        if (listBinding != null) {
            listBinding.clear();
        }
        for (int i = 0; i < listBillNum.size(); i++) {
            if (!listBillNum.get(i).getBindname().equals("")) {
                listBinding.add(listBillNum.get(i));
            } else {
                listUnbind.add(listBillNum.get(i));
            }
        }
        EventBusUtil.sendEvent(new Event<>(11, "" + listUnbind.size()));
        SpUtil.putInt(getActivity(), "BadgeNumber", listUnbind.size());
    }

    /**
     * Reads the connection settings, then shows the cached bills, or fetches from the server when
     * the cache is missing or empty; the login ticket comes from the loginkey preference.
     */
    private void Select() {
        url = SpUtil.getString(getActivity(), "url", "");
        loginname = SpUtil.getString(getActivity(), "loginname", "");
        loginticket = SpUtil.getString(getActivity(), "loginkey", "");
        listclear();
        try {
            // A failure reading the cache falls into the catch below, which only logs, leaving the
            // lists empty and the adapter as it was.
            listBillNum = SpUtil.getList(getActivity(), "listbill");
            if (listBillNum == null) {
                listBillNum = new ArrayList<>();
            }
            if (listBillNum.size() == 0) {
                GetBill();
            } else {
                // Refresh reads the cache again and redoes the bind grouping before the adapter is
                // built on listUnbind.
                Refresh();
                adapter = new BillNumAdapter(R.layout.item_staydo, listUnbind, getActivity());
                recyclerView.setAdapter(adapter);
                adapter_click();
            }
        } catch (Exception e) {
            e.printStackTrace();
            KLog.i(" error ");
            if (e instanceof ClassNotFoundException) {
                KLog.i("--");
            }
        }
    }

    /**
     * Reloads bills from the cache and regroups them against the current database records without
     * calling the server, unless the cache is empty; then GetBill fetches and the lists stay empty
     * until its reply arrives.
     */
    private void Refresh() {
        listclear();
        listBillNum = SpUtil.getList(getActivity(), "listbill");
        if (listBillNum == null) {
            listBillNum = new ArrayList<>();
        }
        if (listBillNum.size() == 0) {
            GetBill();
        } else {
            // Cached bills keep the bind names they had when saved, so those are reset first;
            // otherwise a bill whose folder was unbound since then would still count as bound.
            int billNumCount = listBillNum.size();
            for (int i = 0; i < billNumCount; i++) {
                listBillNum.get(i).setBindname("");
            }
            getBindnameList();
            getBindList();
        }
    }

    /**
     * Attaches row handlers and load-more to the current adapter, so it has to run after every new
     * adapter is created.
     */
    private void adapter_click() {
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // position indexes the adapter's current data, which may be a filtered search
                // result rather than listUnbind itself.
                BillNum billNum = (BillNum) adapter.getData().get(position);
                switch (view.getId()) {
                    case R.id.item_billnum_btn2:
                        String binabCode = billNum.getBarcode();
                        if (billNum.getTypeflag() != null) {
                            // Stores the bill's type under "type" plus the barcode, for example
                            // type12345 for barcode 12345.
                            SpUtil.putString(getActivity(), "type" + binabCode, billNum.getTypeflag());
                        }
                        barcode = binabCode;
                        String path;
                        // The folder is named after the barcode; from Android 10 it goes under the
                        // app's own external files directory.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            path = getActivity().getExternalFilesDir("").getAbsolutePath() + ToolsConf.Bill_Path + binabCode + File.separator;
                        } else {
                            path = Environment.getExternalStorageDirectory().getAbsolutePath() + ToolsConf.Bill_Path + binabCode + File.separator;
                        }
                        // In unbound mode the tap creates a new folder bound to this bill; in
                        // bound mode it opens the record already bound.
                        if (getString(R.string.str_bind1).equals(tv_right.getText().toString())) {
                            File communitFile = new File(path);
                            // An existing folder for this barcode is not reused; the tap only
                            // shows str_fielexistence.
                            if (communitFile.exists()) {
                                showToast(getString(R.string.str_fielexistence));
                            } else {
                                // Binding goes ahead only when createDir returns 1; any other
                                // result does nothing.
                                if (FileUtils.createDir(path) == 1) {
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                        if (!RxFileTool.isFileExists(Environment.getExternalStorageDirectory().getAbsolutePath() + ToolsConf.VIS_PATH)) {
                                            FileUtils.CreateFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ToolsConf.VIS_PATH);
                                        }
                                    }
                                    //将之前绑定的清除
                                    int showCount = showData.size();
                                    // Records already bound to this barcode are unbound and saved
                                    // first, so among the loaded records the new one is the only
                                    // one bound to it.
                                    for (int i = 0; i < showCount; i++) {
                                        if (showData.get(i).getName() != null && showData.get(i).getBindbarcode() != null) {
                                            if (showData.get(i).getBindbarcode().equals(binabCode)) {
                                                showData.get(i).setBindbarcode("");
                                                DbUtil.getBillHelper().update(showData.get(i));
                                            }
                                        }
                                    }
                                    // The new record is named after the barcode and bound to it;
                                    // PhotoSelectorActivity receives its name, path and id.
                                    BillBean billBean = new BillBean();
                                    billBean.setName(binabCode);
                                    billBean.setPath(path);
                                    billBean.setBindbarcode(binabCode);
                                    billBean.setUser(loginname);
                                    DbUtil.getBillHelper().saveOrUpdate(billBean);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("name", billBean.getName());
                                    bundle.putString("path", billBean.getPath());
                                    bundle.putLong("id", billBean.getId());
                                    startActivity(PhotoSelectorActivity.class, bundle);
                                    // Clearing the search afterwards lets the TextWatcher restore
                                    // the full list.
                                    clear();
                                }
                            }
                        } else {
                            //已绑定界面，点击跳到bind选择界面
                            int showCount = showData.size();
                            // Records are matched by name against the bill's bind name, and each
                            // matching record starts its own PhotoSelectorActivity.
                            for (int i = 0; i < showCount; i++) {
                                if (showData.get(i).getName().equals(billNum.getBindname())) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("name", showData.get(i).getName());
                                    bundle.putString("path", showData.get(i).getPath());
                                    bundle.putLong("id", showData.get(i).getId());
                                    startActivity(PhotoSelectorActivity.class, bundle);
                                    clear();
                                }
                            }
                        }
                        break;
                    case R.id.item_billnum_bindPartyB:
                        TextView textView = view.findViewById(R.id.item_billnum_bindPartyB);
                        // showflag is a single field for every row, so each tap on any row's party
                        // B text does the opposite of the previous tap; it starts true, so the
                        // first tap expands the tapped text to several lines.
                        if (showflag) {
                            showflag = false;
                            textView.setEllipsize(null);
                            textView.setSingleLine(false);
                        } else {
                            showflag = true;
                            textView.setEllipsize(TextUtils.TruncateAt.END);
                            textView.setSingleLine(true);
                        }
                        break;
                    default:
                        // Any other child view reloads the records and opens the bind dialog with
                        // them, the row position and the bill, tagged with the barcode; a tap
                        // while the dialog is added is ignored.
                        getShowdata();
                        if (!bindDialog.isAdded()) {
                            bindDialog.setpos(position);
                            bindDialog.setBillbean(showData);
                            bindDialog.setBillNum(billNum);
                            bindDialog.show(getFragmentManager(), billNum.getBarcode());
                        }
                        break;
                }
            }
        });
        // Pages listUnbind into the adapter ten bills at a time, 200 ms after each request, and
        // only in unbound mode.
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                if (getString(R.string.str_bind1).equals(tv_right.getText().toString())) {
                    pageIndex++;
                    recyclerView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // start is how many rows the adapter holds. For example, with 25
                            // unbound bills, 10 shown and pageIndex 1, 15 remain, so fenye adds
                            // bills 10 to 19; next start is 20 and 5 remain, so bills 20 to 24 are
                            // added; then start is 25 and loadMoreEnd stops paging.
                            int start = adapter.getData().size();
                            if ((listUnbind.size() - start) >= 10) {
                                adapter.addData(fenye(pageIndex, listUnbind));
                                adapter.loadMoreComplete();
                            } else {
                                if (start < listUnbind.size()) {
                                    // The tail is copied out of subList so the added rows do not
                                    // rest on a view of listUnbind that later clears would
                                    // invalidate.
                                    adapter.addData(new ArrayList<>(listUnbind.subList(start, listUnbind.size())));
                                    adapter.loadMoreComplete();
                                } else {
                                    adapter.loadMoreEnd();
                                }
                            }
                        }
                    }, 200);
                }
            }
        }, recyclerView);
    }

    /**
     * Empties all three lists in place, keeping the same list objects.
     */
    private void listclear() {
        if (listBillNum != null) {
            listBillNum.clear();
        }
        if (listUnbind != null) {
            listUnbind.clear();
        }
        if (listBinding != null) {
            listBinding.clear();
        }
    }

    /**
     * Returns a new list of the bills whose barcode contains keyword anywhere, in their original
     * order; for example "ab" matches "XAB12" but not "A-B", and an empty keyword matches every
     * bill.
     */
    public List<BillNum> search(String keyword, List<BillNum> searchingList) {
        List<BillNum> searchingResultList = new ArrayList<>();
        // match the typed text literally, ignoring case
        Pattern pattern = Pattern.compile(Pattern.quote(keyword), Pattern.CASE_INSENSITIVE);
        for (int i = 0; i < searchingList.size(); i++) {
            Matcher matcher = pattern.matcher(searchingList.get(i).getBarcode());
            if (matcher.find()) {
                searchingResultList.add(searchingList.get(i));
            }
        }
        return searchingResultList;
    }

    /**
     * Resets the search box and hides the keyboard; used by the clear button and after a folder is
     * opened.
     */
    private void clear() {
        etSearch.setText("");
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
    }

    /**
     * Code 12 regroups the bills from the cache; code 14 puts a scanned code into the search box.
     */
    @Override
    protected void receiveEvent(Event event) {
        super.receiveEvent(event);
        switch (event.getCode()) {
            case 12:
                Refresh();
                // The shown list is swapped only while idle, but the count event is sent either
                // way, here with the count as a number.
                if (isscroll) {
                    if (getString(R.string.str_bind1).equals(tv_right.getText().toString())) {
                        adapter.setNewData(listUnbind);
                    } else {
                        adapter.setNewData(listBinding);
                    }
                }
                EventBusUtil.sendEvent(new Event<>(11, listUnbind.size()));
                break;
            case 14:
                String result = event.getData().toString().trim();
                // A scan starting with JSON= carries encrypted JSON: the five-character prefix is
                // cut off, the rest goes through decrypt128, and its barcode field becomes the
                // search text.
                if (result.startsWith("JSON=")) {
                    String encryptedJson = result.substring(5);
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(RxEncryptTool.decrypt128(encryptedJson));
                        KLog.i(jsonObject.toString());
                        String barcode = jsonObject.optString("barcode");
                        // Setting the text fires the TextWatcher, so the list is filtered or
                        // reloaded just as if the barcode had been typed.
                        etSearch.setText(barcode);
                    } catch (JSONException e) {
                        // A decrypted value that does not parse as JSON leaves the search box
                        // unchanged.
                        e.printStackTrace();
                    }
                } else {
                    // Any other scan is used as the search text as it stands, after trimming.
                    etSearch.setText(result);
                }
                break;
        }
    }

    /**
     * Replaces showData with a fresh query on every call, so lists taken from it earlier are not
     * updated.
     */
    private void getShowdata() {
        DbUtil.clearBill();
        // Records whose user is empty are included alongside those of the current login name.
        showData = DbUtil.getBillHelper().queryBuilder().whereOr(BillBeanDao.Properties.User.eq(loginname), BillBeanDao.Properties.User.eq("")).build().list();
    }

    /**
     * Returns a copy of the ten bills on page page, indexes page*10 to page*10+9, so page 2 gives
     * bills 20 to 29; the list must hold at least page*10+10 bills or subList throws
     * IndexOutOfBoundsException.
     */
    private List<BillNum> fenye(int page, List<BillNum> list) {
        List<BillNum> newlist;
        int start = page * 10;
        int end = start + 10;
        newlist = new ArrayList<>(list.subList(start, end));
        return newlist;
    }

    //item点击
    boolean showflag = true;
}
