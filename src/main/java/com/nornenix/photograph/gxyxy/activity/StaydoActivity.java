/*
 * Lists bill records fetched from a server and lets the user attach one of them to a local
 * database bill row, chosen by the "id" extra. Records come from a list cached in SpUtil under
 * "listbill". When that cache is null or empty they come from an OkGo POST instead. Each record
 * gets a bind name looked up from the database and is sorted into a bound or an unbound list. The
 * header's right text switches which list the adapter shows, and the search box filters that list
 * by barcode. Tapping a row writes its barcode into the database row and closes the screen. The
 * unbound count is stored as "BadgeNumber" and sent as event 11.
 */
package com.nornenix.photograph.gxyxy.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.adapter.BillNumAdapter;
import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.module.BillNum;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.socks.library.KLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StaydoActivity extends BaseActivity {
    private ImageButton ib_sacn;
    private EditText etSearch;
    private RecyclerView recyclerView;
    private BillNumAdapter adapter;
    private ImageButton btncancel;
    /**
     * True only while the list is idle. Set false on drag or settle, and then the header toggle
     * reloads data but does not swap the shown list.
     */
    private boolean isscroll=true;
    private String url="";
    private String loginticket="";
    private String loginname="";
    /**
     * All fetched or cached records. listUnbind and listBinding split it by whether the bind name
     * is empty. Those two lists are only cleared and refilled, never reassigned, so an adapter
     * built over them keeps seeing their current contents.
     */
    private List<BillNum> listBillNum=new ArrayList<>();
    private List<BillNum> listUnbind=new ArrayList<>();
    private List<BillNum> listBinding=new ArrayList<>();
    /**
     * Snapshot of every database bill row, taken by getBindnameList and later read by the row
     * click handler. It stays null until getBindnameList has run once.
     */
    private List<BillBean> showData;
    /**
     * One flag shared by all rows. It decides whether the next tap on a party B text expands it or
     * collapses it back to one ellipsized line.
     */
    boolean showflag=true;
    @Override
    public void bindLayout() {
        setContentView(R.layout.fragment_staydo);
    }

    @Override
    public void initView() {
        ib_sacn=findById(R.id.billnum_ib_scan);
        etSearch =findById(R.id.billnum_et_search);
        recyclerView=findById(R.id.billnum_recyclerview);
        btncancel=findById(R.id.billnum_ib_search);
        headBtnRight.setVisibility(View.GONE);
        headBtnLeft.setVisibility(View.GONE);
        headTvBack.setVisibility(View.VISIBLE);
        headTvRight.setVisibility(View.VISIBLE);
        headTvBack.setOnClickListener(this);
        headTvRight.setOnClickListener(this);
        btncancel.setOnClickListener(this);
        ib_sacn.setOnClickListener(this);
        headTvRight.setText(getString(R.string.str_bind1));
        headTitle.setText(getStr(R.string.str_main_tab3));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void doBusiness(Context mContext) {
        // Loads the login settings and the first list before the listeners are attached, so
        // adapter may already exist when the first text change arrives.
        Select();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        isscroll=true;
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        // Starting a drag hides the keyboard so the search box does not cover the
                        // rows being scrolled.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0); //强制隐藏键盘
                        isscroll=false;
                        break;
                    default:
                        isscroll=false;
                        break;
                }
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // The header reads str_bind1 while the unbound list is on screen, which is the
                    // initial state set in initView and Select. search returns a new list, so
                    // filtering never shrinks the stored partitions. An empty query shows the
                    // whole partition again.
                    if (getStr(R.string.str_bind1).equals(headTvRight.getText().toString())) {
                        adapter.setNewData(search(s.toString(),listUnbind));
                    } else {
                        adapter.setNewData(search(s.toString(),listBinding));
                    }
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()){
            case R.id.head_tv_left:
                AppManager.getAppManager().finishActivity(this);
                break;
            case R.id.head_tv_right:
                try {
                    // Reloads and re-partitions from the cache before toggling. When the header
                    // reads str_bind1, the bound list is shown and the label becomes str_bind2,
                    // and the reverse for any other label.
                    Refresh();
                    if (isscroll) {
                        if (getStr(R.string.str_bind1).equals(headTvRight.getText().toString())) {
                            adapter.setNewData(listBinding);
                            headTvRight.setText(getStr(R.string.str_bind2));
                        } else {
                            adapter.setNewData(listUnbind);
                            headTvRight.setText(getStr(R.string.str_bind1));
                        }
                    }
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
                break;
            case R.id.billnum_ib_search:
                clear();
                break;
            case R.id.billnum_ib_scan:
                // If either storage write or camera permission is missing, an explanation dialog
                // asks for both under request code 102. Otherwise the "id" extra (default 0) is
                // passed on to BindBillActivity and this screen is finished.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle("权限申请说明")
                            .setMessage("为了您能正常使用，我们需要获取以下权限\n相机权限允许应用访问摄像头进行拍照\n文件存储允许应用读取，写入外部存储")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();
                                    ActivityCompat.requestPermissions(StaydoActivity.this, new String[]{
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            Manifest.permission.CAMERA,
                                    }, 102);
                                }
                            }).create();
                    dialog.show();
                }else {
                    Bundle bundle=new Bundle();
                    bundle.putLong("id", getIntent().getLongExtra("id",0));
                    startActivity(BindBillActivity.class,bundle);
                    AppManager.getAppManager().finishActivity(StaydoActivity.this);
                }
                break;
        }
    }
    /**
     * Posts to url + "/appserver/allService" with header optype 9 and the stored login ticket, so
     * Select must have loaded both first. tag(this) ties the request to this activity in OkGo.
     */
    private void GetBill(){
        showDialog(getStr(R.string.str_barcodeloading));
        OkGo.<String>post(url+"/appserver/allService").tag(this)
                .headers("optype", "9")
                .headers("loginticket", loginticket)
                .execute(new StringCallback() {
                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        dismissDialog();
                    }

                    @Override
                    public void onSuccess(Response<String> response) {
                        KLog.i(response.body().toString());
                        try {
                            JSONObject object = new JSONObject(response.body().toString());
                            // Only result 1 replaces the lists. Any other value leaves them as
                            // they were and shows errmsg.
                            if (object.optInt("result", 0) == 1) {
                                listclear();
                                if (listBillNum==null){
                                    listBillNum=new ArrayList<>();
                                }
                                JSONArray array = object.optJSONArray("flowlist");
                                // Every flowlist entry becomes one BillNum, and any missing field
                                // becomes "". The JSON key "partyb" fills setPartyB. The bind name
                                // starts empty and is filled by getBindnameList just below.
                                for (int i = 0; i < array.length(); i++) {
                                    BillNum billNum=new BillNum();
                                    billNum.setUseraccount(((JSONObject) array.get(i)).optString("useraccount",""));
                                    billNum.setBarcode(((JSONObject) array.get(i)).optString("barcode",""));
                                    billNum.setAmount(((JSONObject) array.get(i)).optString("amount",""));
                                    billNum.setFlowid(((JSONObject) array.get(i)).optString("flowid",""));
                                    billNum.setFlowname(((JSONObject) array.get(i)).optString("flowname",""));
                                    billNum.setFlowtype(((JSONObject) array.get(i)).optString("flowtype",""));
                                    billNum.setStatus(((JSONObject) array.get(i)).optString("status",""));
                                    billNum.setPartyB(((JSONObject) array.get(i)).optString("partyb",""));
                                    billNum.setTypeflag(((JSONObject) array.get(i)).optString("typeflag",""));
                                    billNum.setTypename(((JSONObject) array.get(i)).optString("typename",""));
                                    billNum.setBindname("");
                                    listBillNum.add(billNum);
                                }
                                getBindnameList();
                                getBindList();
                                // A fresh adapter is built over listUnbind on each successful
                                // fetch. Its click listener is attached again because the old
                                // adapter is dropped.
                                adapter = new BillNumAdapter(R.layout.item_staydo, listUnbind, StaydoActivity.this);
                                recyclerView.setAdapter(adapter);
                                adapter.setVis(true);
                                // The cached copy already carries the bind names set above.
                                // Refresh resets them before matching again.
                                SpUtil.putList(StaydoActivity.this,"listbill",listBillNum);
                                adapter_click();
                            } else {
                                showToast(object.optString("errmsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after the JSONException catch as well, so a malformed body still
                        // closes the loading dialog.
                        dismissDialog();
                    }
                });
    }
    /**
     * Compares each record's barcode with each database row's bindbarcode, skipping rows whose
     * bindbarcode or name is null. When several rows match, the last one wins. For example, rows
     * named X then Y both bound to "A1" give record "A1" the bind name Y.
     */
    public void getBindnameList(){
        DbUtil.clearBill();
        showData=DbUtil.getBillHelper().queryAll();
        for (int i = 0; i <listBillNum.size() ; i++) {
            for (int j = 0; j <showData.size() ; j++) {
                if (showData.get(j).bindbarcode!=null&&showData.get(j).name!=null){
                    if (listBillNum.get(i).getBarcode().equals(showData.get(j).bindbarcode)){
                        listBillNum.get(i).setBindname(showData.get(j).getName());
                    }
                }
            }
        }
    }
    /**
     * Appends without clearing, so callers run listclear first or records would appear twice. For
     * example, 3 records with 1 bind name give listBinding 1 and listUnbind 2, and the badge value
     * "2" is both sent and stored.
     */
    private void getBindList(){
        for (int i = 0; i <listBillNum.size() ; i++) {
            if (!listBillNum.get(i).getBindname().equals("")){
                listBinding.add(listBillNum.get(i));
            }else {
                listUnbind.add(listBillNum.get(i));
            }
        }
        EventBusUtil.sendEvent(new Event<>(11,""+listUnbind.size()));
        SpUtil.putInt(this,"BadgeNumber",listUnbind.size());
    }
    /**
     * Reads url, login ticket and login name from preferences. Only a null cache triggers the
     * fetch. An empty cached list still goes through Refresh, which fetches in that case.
     */
    private void Select(){
        url=SpUtil.getString(this,"url","");
        loginticket=SpUtil.getString(this,"loginkey","");
        loginname=SpUtil.getString(this,"loginname","");
        listclear();
        try {
            if (SpUtil.getList(this, "listbill") == null) {
                GetBill();
            }else{
                Refresh();
                adapter = new BillNumAdapter(R.layout.item_staydo, listUnbind, StaydoActivity.this);
                recyclerView.setAdapter(adapter);
                adapter.setVis(true);
                adapter_click();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Cached bind names are cleared so that rows unbound since the last save return to the unbound
     * list. When the cache is empty, GetBill runs asynchronously. The matching below then works on
     * the empty list, and the callback rebuilds everything later.
     */
    private void Refresh(){
        listclear();
        if ((listBillNum = SpUtil.getList(this, "listbill"))==null){
            listBillNum=new ArrayList<>();
        }
        if (listBillNum.size()==0){
            GetBill();
        }else{
            for (int i = 0; i <listBillNum.size() ; i++) {
                listBillNum.get(i).setBindname("");
            }
        }
        getBindnameList();
        getBindList();
    }
    /**
     * Clears in place rather than reassigning, so the adapter's references to listUnbind and
     * listBinding stay the same objects.
     */
    private void listclear(){
        if (listBillNum!=null){listBillNum.clear();}
        if (listUnbind!=null){listUnbind.clear();}
        if (listBinding!=null){listBinding.clear();}
    }
    /**
     * A tap on party B toggles that text. A tap on any other child binds the tapped record to the
     * database row whose id equals the "id" extra. Any row named after the record's current bind
     * name is unbound first, and then the screen closes.
     */
    private void adapter_click(){
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                final BillNum bill=(BillNum)adapter.getData().get(position);
                switch (view.getId()){
                    default:
                        for (int i = 0; i <showData.size() ; i++) {
                            if (showData.get(i).getName()!=null){
                                if (showData.get(i).getName().equals(bill.getBindname())){
                                    showData.get(i).setBindbarcode("");
                                    DbUtil.getBillHelper().update(showData.get(i));
                                }
                            }
                            // The clear above and this set run within the same iteration. A target
                            // row that previously held the record is therefore cleared and then
                            // bound again.
                            if (showData.get(i).getId().equals(getIntent().getLongExtra("id",0))){
                                showData.get(i).setBindbarcode(bill.getBarcode());
                                showData.get(i).setUser(loginname);
                                DbUtil.getBillHelper().update(showData.get(i));
                                // The key joins the row id and the barcode. For example, id 5 and
                                // barcode "B7" store false under "5B7".
                                SpUtil.putBoolean(StaydoActivity.this,showData.get(i).getId()+bill.getBarcode(),false);
                            }
                        }
                        if (bill.getTypeflag()!=null){
                            // Remembers the record's type flag under "type" plus its barcode, for
                            // example "typeB7".
                            SpUtil.putString(StaydoActivity.this,"type"+bill.getBarcode(),bill.getTypeflag());
                        }
                        AppManager.getAppManager().finishActivity(StaydoActivity.this);
                        break;
                    case R.id.item_billnum_bindPartyB:
                        final TextView partyB = (TextView) view.findViewById(R.id.item_billnum_bindPartyB);
                        if (showflag){
                            showflag=false;
                            partyB.setEllipsize(null);
                            partyB.setSingleLine(false);
                        }else {
                            showflag=true;
                            partyB.setEllipsize(TextUtils.TruncateAt.END);
                            partyB.setSingleLine(true);
                        }
                        break;
                }
            }
        });
    }
    /**
     * Pattern.quote makes characters like "." or "*" match literally, and the match is a
     * case-insensitive substring search. For example, "ab" matches "XAB12". An empty query matches
     * every barcode, so a full copy is returned.
     */
    public List<BillNum> search(String str,List<BillNum> list) {
        List<BillNum> dataList = new ArrayList<BillNum>();//过滤后的list
        Pattern pattern = Pattern.compile(Pattern.quote(str), Pattern.CASE_INSENSITIVE);//不区分大小写匹配
        for (int i = 0; i <list.size() ; i++) {
            if (pattern.matcher(list.get(i).getBarcode()).find()){
                dataList.add(list.get(i));
            }
        }
        return dataList;
    }
    private void clear(){
        // Setting empty text triggers afterTextChanged, which restores the full list for the
        // current mode.
        etSearch.setText("");
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0); //强制隐藏键盘
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling, so the header back button's click handler also
        // runs.
        headTvBack.performClick();
    }
    @Override
    protected boolean isRegisterEventBus() {
        // Tells BaseActivity to register this screen with EventBus.
        return true;
    }

}
