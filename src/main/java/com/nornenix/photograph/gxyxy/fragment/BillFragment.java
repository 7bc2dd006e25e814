/*
 * Shows the bill records stored in the local database for the logged-in user, or with an empty
 * user, and lets the user check, rename, delete or open them, start a new one with the camera, and
 * upload the checked ones. The upload is a chain of steps driven through the handler. Message 1
 * checks the current bill's files, checkCanUp gets an upload ticket, and message 0 sends one image
 * per request through Upload. After the last image, Submit runs under the new API; otherwise the
 * bill is finished directly, and the chain moves to the next bill. The counters upindex, imgindex
 * and errindex hold the chain's position, and UpSelect resets them before each run. Event-bus
 * codes add to, redraw, delete from or reload the list.
 */
package com.nornenix.photograph.gxyxy.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.prefs.PreferencesManager;
import co.mobiwise.materialintro.view.MaterialIntroView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PostRequest;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.activity.LoginActivity;
import com.nornenix.photograph.gxyxy.activity.NewCameraActivity;
import com.nornenix.photograph.gxyxy.activity.PhotoSelectorActivity;
import com.nornenix.photograph.gxyxy.adapter.BillAdapter;
import com.nornenix.photograph.gxyxy.base.BaseFragment;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.db.DbUtil;
import com.nornenix.photograph.gxyxy.greendao.BillBeanDao;
import com.nornenix.photograph.gxyxy.greendao.UpLoadFileBeanDao;
import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.module.BillNum;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;
import com.nornenix.photograph.gxyxy.util.AppTools;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.util.FileUtils;
import com.nornenix.photograph.gxyxy.util.JsonUtil;
import com.nornenix.photograph.gxyxy.util.RxEncryptTool;
import com.nornenix.photograph.gxyxy.util.RxFileTool;
import com.nornenix.photograph.gxyxy.util.RxImageTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.nornenix.photograph.gxyxy.util.StringUtils;
import com.nornenix.photograph.gxyxy.util.ToolsConf;
import com.nornenix.photograph.gxyxy.util.TxtFileUtils;
import com.silencedut.taskscheduler.Task;
import com.silencedut.taskscheduler.TaskScheduler;
import com.socks.library.KLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillFragment extends BaseFragment implements MaterialIntroListener {

    private TextView tvTitle;
    private Button buttonAdd;
    private ImageButton imgBtnUpload, bill_ib_cam;
    private RecyclerView recyclerView;
    private BillAdapter billAdapter;
    private PreferencesManager preferencesManager;
    /**
     * upindex points into Uplist at the bill being uploaded, imgindex points into that bill's
     * files at the image being sent, and errindex counts consecutive failed sends of the current
     * image; a second failure stops the run.
     */
    private int upindex = 0, imgindex = 0, errindex = 0;
    /**
     * Set from AppTools.version on every upload click; it chooses the image endpoint in Upload and
     * whether Submit runs after a bill's last image.
     */
    private boolean isNewAPI=false;
    /**
     * url, loginticket and opparam are read from SpUtil in doBusiness and again on event 21.
     * alertmsg is filled only while it is empty in handler case 1, and UpSelect does not clear it.
     */
    private String url = "", loginticket = "", opparam = "", alertmsg = "";
    private String loginname;
    /**
     * listData is the list the adapter is first built on; Uplist holds the bills that were checked
     * when the current upload run started, in adapter order.
     */
    private List<BillBean> listData = new ArrayList<>(), Uplist = new ArrayList<>();
    /**
     * One dialog instance of each kind is reused, and every show call is guarded by isAdded so the
     * same fragment is never shown twice at once.
     */
    FileDialogFragment  fileDialogFragment = new FileDialogFragment();
    TipsDialogFragment tipsDialogFragment = new TipsDialogFragment();


    @Override
    public void initView(View view) {
        tvTitle = findById(view, R.id.head_tv_title);
        buttonAdd = findById(view, R.id.head_btn_right);
        imgBtnUpload = findById(view, R.id.head_btn_left);
        recyclerView = findById(view, R.id.bill_recyclerview);
        bill_ib_cam = findById(view, R.id.bill_ib_cam);
        buttonAdd.setOnClickListener(this);
        bill_ib_cam.setOnClickListener(this);
        imgBtnUpload.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imgBtnUpload.setOnClickListener(this);
        preferencesManager = new PreferencesManager(getActivity());
        // Shows the intro bubble for the add button under usage id "a1"; onUserClicked chains the
        // "a2" bubble for the upload button from its click.
        new MaterialIntroView.Builder(getActivity())
                .setTarget(buttonAdd)
                .setUsageId("a1")
                .setInfoText(getStr(R.string.str_MaterialIntro1))
                .performClick(false)
                .setListener(this)
                .setConfiguration(config)
                .show();
        // While the library has not recorded "a1" as displayed, and only below Android 10 (Q), the
        // bill folder under ToolsConf.SdPath is passed to RxFileTool.cleanCustomCache.
        if (!preferencesManager.isDisplayed("a1") && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
            RxFileTool.cleanCustomCache(ToolsConf.SdPath+ToolsConf.Bill_Path);
        }
    }

    @Override
    public void doBusiness(Context context) {
        tvTitle.setText(getStr(R.string.str_sxlist));
        // These preferences must be read before Select, because Select filters bills by loginname
        // and the upload calls build their requests from url, opparam and loginticket.
        url = SpUtil.getString(getActivity(), "url", "");
        opparam = SpUtil.getString(getActivity(), "opparam", "");
        loginticket = SpUtil.getString(getActivity(), "loginkey", "");
        loginname = SpUtil.getString(getActivity(), "loginname", "");

        // Select replaces listData, so it has to run before the adapter is built on that list; a
        // later Select does not reach the adapter unless setNewData is called, as event 21 does.
        Select();
        //设置布局管理器
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        //设置adapter
        billAdapter = new BillAdapter(R.layout.item_bill_list, listData, getActivity());
        // The inflated footer_view is added as a footer under the list items.
        View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_view, null);
        billAdapter.addFooterView(emptyView);
        recyclerView.setAdapter(billAdapter);

        // The saved BillNum list under "listbill" is handed to the adapter here and again whenever
        // the fragment is shown; a finished upload removes entries from this saved list.
        List<BillNum> billNums = SpUtil.getList(getActivity(), "listbill");
        billAdapter.setListBillNum(billNums);
        //添加点击事件
        billAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            //在适配器里面写点击事件
            @Override
            public void onItemChildClick(BaseQuickAdapter mAdapter, View view, int position) {
                //itemChlidClick 实现itemChlid的点击事件
                BillBean billBean = (BillBean) mAdapter.getData().get(position);
                // Child clicks are dispatched by view id. The checkbox state is copied into
                // isChack, which UpSelect later reads to pick the bills to upload.
                switch (view.getId()) {
                    case R.id.item_bill_box://选中
                        KLog.i(billBean.getBindbarcode());
                        CheckBox ck = (CheckBox) view;
                        if (ck.isChecked()) {
                            billBean.setIsChack(true);
                        } else {
                            billBean.setIsChack(false);
                        }
                        mAdapter.notifyDataSetChanged();
                        break;
                    case R.id.item_bill_del://删除
                        // The delete dialog receives the bill only after show is called; any
                        // outcome of the dialog is not handled in this method.
                        if (!tipsDialogFragment.isAdded()) {
                            tipsDialogFragment.show(getFragmentManager(), ToolsConf.deltag);
                            tipsDialogFragment.setData(billBean);
                        }
                        break;

                    case R.id.item_bill_rename://重命名
                            // Renaming uses the shared file dialog under renameTag with the
                            // clicked bill; the add button uses the same instance under addTag.
                            if (!fileDialogFragment.isAdded()) {
                                fileDialogFragment.show(getFragmentManager(), ToolsConf.renameTag);
                                fileDialogFragment.setData(billBean);
                            }
                        break;
                    // Any other child view opens PhotoSelectorActivity with the bill's name,
                    // folder path and database id.
                    default:
                        Bundle bundle = new Bundle();
                        bundle.putString("name", billBean.getName());
                        bundle.putString("path", billBean.getPath());
                        bundle.putLong("id", billBean.getId());
                        startActivity(PhotoSelectorActivity.class, bundle);

                        break;
                }
            }
        });
    }

    @Override
    public int bindLayout() {
        return R.layout.fragment_bill;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs only when the fragment becomes visible, so the adapter picks up "listbill" as it
        // was saved while the fragment was hidden.
        if (!hidden) {
            List<BillNum> billNums = SpUtil.getList(getActivity(), "listbill");
            billAdapter.setListBillNum(billNums);
        }

    }

    @Override
    public void widgetClick(View v) {
        switch (v.getId()) {
            // The camera needs both external-storage write and camera permission; if either is
            // missing, the else branch explains why and requests both.
            case R.id.bill_ib_cam://相机
                //检查权限
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.
                        WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.
                        CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    Bundle bundle = new Bundle();
                    // The bill name is the str_newsx text followed by the local time as HHmmss;
                    // for example, 14:05:09 gives the prefix plus "140509". Two bills made within
                    // the same second therefore get the same name and folder.
                    long times = System.currentTimeMillis();
                    SimpleDateFormat sdfDate = new SimpleDateFormat("HHmmss");
                    String date = getStr(R.string.str_newsx) + sdfDate.format(new Date(times));
                    String Picpath="";
                    // From Android 10 (Q) the folder goes under the app's external files
                    // directory; below that it goes under the external storage root. Either way it
                    // ends with the separator so photos can be appended to it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        Picpath=getActivity().getExternalFilesDir("").getAbsolutePath()+ ToolsConf.Bill_Path+date + File.separator;
                    }else {
                        Picpath= Environment.getExternalStorageDirectory().getAbsolutePath() + ToolsConf.Bill_Path + date + File.separator;
                    }
                    // The bill is created only if the folder exists or can be made; otherwise the
                    // str_nospace2 toast is shown and nothing is saved.
                    if (RxFileTool.createOrExistsDir(Picpath)) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            // Below Android 10 only, the file at ToolsConf.VIS_PATH is created
                            // when it is missing.
                            if (!RxFileTool.isFileExists(Environment.getExternalStorageDirectory().getAbsolutePath() + ToolsConf.VIS_PATH)) {
                                FileUtils.CreateFile(Environment.getExternalStorageDirectory().getAbsolutePath() + ToolsConf.VIS_PATH);
                            }
                        }
                        BillBean billBean = new BillBean();
                        billBean.setName(date);
                        billBean.setPath(Picpath);
                        billBean.setUser(loginname);
                        billBean.setBindbarcode("");
                        // The record is saved before getId is read for the bundle, and the bill is
                        // owned by the current loginname. This branch does not add it to the
                        // adapter list.
                        DbUtil.getBillHelper().saveOrUpdate(billBean);
                        bundle.putString("name", billBean.getName());
                        bundle.putString("path", billBean.getPath());
                        bundle.putLong("id", billBean.getId());
                        bundle.putBoolean("frombill", true);
                        startActivity(NewCameraActivity.class, bundle);
                    } else {
                        showToast(getStr(R.string.str_nospace2));
                    }
                } else {
                    // The explanation dialog requests both permissions with request code 102 only
                    // after the user presses its button.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("权限申请说明")
                            .setMessage("为了您能正常使用，我们需要获取以下权限\n相机权限允许应用访问摄像头进行拍照\n文件存储允许应用读取，写入外部存储")
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            ActivityCompat.requestPermissions(getActivity(),
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                            Manifest.permission.CAMERA},
                                                    102);
                                        }
                                    }).create().show();
                }
                break;
            case R.id.head_btn_left://上传
                // isNewAPI is refreshed on every upload click, so a single run uses one endpoint
                // throughout. With an empty loginname the login screen opens instead and no upload
                // starts.
                isNewAPI = AppTools.version(getActivity());
                if(loginname.isEmpty()){
                    startActivity(LoginActivity.class);
                }else {
                    UpSelect();
                }
                break;
            case R.id.head_btn_right://添加口袋
                if (!fileDialogFragment.isAdded()) {
                    fileDialogFragment.show(getFragmentManager(), ToolsConf.addTag);

                }
                break;
        }
    }

    @Override
    public void onUserClicked(String materialIntroViewId) {
        // Only the "a1" intro leads on to "a2". The getActivity check skips the builder when the
        // fragment is no longer attached.
        switch (materialIntroViewId) {
            case "a1":
                if (getActivity() != null)
                    new MaterialIntroView.Builder(getActivity())
                            .setTarget(imgBtnUpload)
                            .setUsageId("a2")
                            .setInfoText(getStr(R.string.str_MaterialIntro2))
                            .performClick(false)
                            .setListener(this)
                            .setConfiguration(config)
                            .show();
                break;
        }
    }

    @Override
    protected void receiveEvent(Event event) {
        // Event codes handled here: 1 appends the BillBean carried by the event, 4 deletes one
        // through delete, 2 redraws, and 21 empties the bill table and reloads the credentials and
        // the list.
        switch (event.getCode()) {
            case 1:
                if (billAdapter != null) {
                    billAdapter.getData().add((BillBean) event.getData());
                    billAdapter.notifyDataSetChanged();
                }
                break;
            case 4:
                delete((BillBean) event.getData());

                break;
            case 2:
                // Unlike code 1, this case has no null check on billAdapter, so it expects
                // doBusiness to have run already.
                billAdapter.notifyDataSetChanged();
                break;
            case 21:
                // clearBill and the reload of loginname both come before Select, so the new query
                // runs on the cleared table with the new user. setNewData then swaps the adapter
                // onto the fresh listData.
                DbUtil.clearBill();
                url = SpUtil.getString(getActivity(), "url", "");
                opparam = SpUtil.getString(getActivity(), "opparam", "");
                loginticket = SpUtil.getString(getActivity(), "loginkey", "");
                loginname = SpUtil.getString(getActivity(), "loginname", "");
                Select();
                billAdapter.setNewData(listData);
                break;
        }
    }

    /**
     * Message 0 carries the upload ticket in its bundle and sends image imgindex of bill upindex.
     * Message 1 checks bill upindex before asking the server for a ticket. Every step of the chain
     * comes back through here.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0:
                    String uploadticket = msg.getData().getString("uploadticket");
                    if (upindex < Uplist.size()) {
                        Upload(Uplist.get(upindex).getBindbarcode(), uploadticket, Uplist.get(upindex).getName(), Uplist.get(upindex).getFiles());
                    }
                    break;
                case 1:
                    if (upindex < Uplist.size()) {
                        KLog.i(Uplist.size() + " <> " + Uplist.get(0).getName());
                        List<UpLoadFileBean> files = Uplist.get(upindex).getFiles();
                        List<String> md5s = new ArrayList<>();
                        for (int i = 0; i < files.size(); i++) {
                            // Type "1" files have their URL-decoded info reduced by
                            // JsonUtil.InvoiceMd5 and then hashed with MD5. Type "999" files hold
                            // a JSON array, and each entry's trimmed invcode plus invnum is
                            // hashed. Decode or parse errors skip that file.
                            if (files.get(i).getImgtype()!=null&&files.get(i).getImgtype().equals("1")) {//普票
                                if (files.get(i).getImageInfo()!=null){
                                    try {
                                        String destr = JsonUtil.InvoiceMd5(URLDecoder.decode(files.get(i).getImageInfo(), "UTF-8"));
                                        if (alertmsg.isEmpty()) {
                                            // alertmsg is looked up under the reduced string plus
                                            // "alertmsg", only while alertmsg is still empty, so
                                            // the first match is kept.
                                            alertmsg = SpUtil.getString(getActivity(), destr + "alertmsg", "");
                                        }
                                        md5s.add(RxEncryptTool.encryptMD5ToString(destr));
                                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }else if ( files.get(i).getImgtype()!=null&&files.get(i).getImgtype().equals("999")){//清单
                                if (files.get(i).getImageInfo()!=null){
                                    try {
                                        JSONArray array = new JSONArray(files.get(i).getImageInfo());
                                        for (int j=0;j<array.length();j++){
                                            JSONObject opt = array.getJSONObject(j);
                                            md5s.add(RxEncryptTool.encryptMD5ToString(opt.optString("invcode").trim()+opt.optString("invnum").trim()));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Putting the list through a HashSet drops repeated hashes. For example,
                        // three hashes with two equal give sizes 3 and 2, and the bill is refused
                        // with str_errupload before any request is made.
                        List<String> md5sNew = new ArrayList<>(new HashSet<>(md5s));
                        KLog.i(md5s.size() + "---" + md5sNew.size());
                        if (md5s.size() != md5sNew.size()) {
                            showToast(getStr(R.string.str_errupload));
                            dismissDialog();
                        } else {
                            // The check-status rule applies only when "checktype" is not "0" and
                            // "isSaveInvoice" is not "1"; otherwise the bill goes straight to
                            // checkCanUp.
                            if(!"0".equals(SpUtil.getString(getActivity(),"checktype","0")) && !SpUtil.getString(getActivity(), "isSaveInvoice", "").equals("1")){
                                for (int i = 0; i < files.size(); i++) {
                                    // Files whose tasktype is "0" are exempt, and files of any
                                    // type other than "1" are skipped by the continue.
                                    if(!"0".equals(files.get(i).getTasktype())){
                                        if(files.get(i).getImgtype()!=null&&files.get(i).getImgtype().equals("1")){
                                            // A type "1" file with no info stops the whole run.
                                            // The toast shows the file's 1-based position, and
                                            // false is stored under its path.
                                            if(files.get(i).getImageInfo()==null){
                                                showToast(String.format(getStr(R.string.str_check),(i+1)));
                                                SpUtil.putBoolean(getActivity(),files.get(i).getPath(), false);
                                                dismissDialog();
                                                return;
                                            }else {
                                                KLog.i(SpUtil.getBoolean(getActivity(),files.get(i).getPath(), false)+" -- "+files.get(i).getPath());
                                                // Info that cannot be decoded or parsed leaves an
                                                // empty object, so checkstatu falls back to "0" and
                                                // the file counts as unchecked.
                                                JSONObject obj = new JSONObject();//读不出的信息按未查验
                                                try {
                                                    obj = new JSONObject(URLDecoder.decode(files.get(i).getImageInfo(), "UTF-8"));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                String status=obj.optString("checkstatu","0");
                                                // The file passes if the boolean stored under its
                                                // path is true or its checkstatu is "1"; otherwise
                                                // the run stops at this file.
                                                if(!SpUtil.getBoolean(getActivity(),files.get(i).getPath(), false)&&!status.equals("1")){
                                                    showToast(String.format(getStr(R.string.str_check),(i+1)));
                                                    dismissDialog();
                                                    return;
                                                }
                                            }
                                        }else {
                                            continue;
                                        }
                                    }
                                }
                            }
                            // Only a bill that passed both checks reaches the ticket request.
                            checkCanUp(Uplist.get(upindex).getBindbarcode(), Uplist.get(upindex).getName(), Uplist.get(upindex).getFiles());
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Counters are reset before collecting, so each run starts at the first checked bill and its
     * first image, with no failures counted.
     */
    private void UpSelect() {
        Uplist.clear();
        upindex = 0;
        imgindex = 0;
        errindex = 0;
        for (int i = 0; i < billAdapter.getData().size(); i++) {
            if (billAdapter.getData().get(i).isChack()) {
                Uplist.add(billAdapter.getData().get(i));
            }
        }
        if (Uplist.size() == 0) {
            showToast(getStr(R.string.str_upcheck));
        } else {
            // upindex was just set to 0, so this holds whenever at least one bill is checked; the
            // chain then starts with the check step.
            if (upindex < Uplist.size()) {
                Message message = Message.obtain();
                message.what = 1;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Asks the server, with optype 4, whether this barcode may be uploaded. The typeflag and
     * wbticket headers come from SpUtil under "type"+barcode and under the barcode itself. The
     * name and files arguments are used only in the log line.
     */
    private void checkCanUp(String bindbarcode, String name, List<UpLoadFileBean> files) {
        showDialog(getActivity(), getString(R.string.str_uploading));
        OkGo.<String>post(url + "/appserver/allService")//
                .tag(this)//
                .headers("optype", "4")
                .headers("loginticket", loginticket)
                .headers("typeflag",SpUtil.getString(getActivity(),"type"+bindbarcode,""))
                .headers("wbticket", SpUtil.getString(getActivity(), bindbarcode, ""))
                .headers("bindbarcode", bindbarcode)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> result) {
                        dismissDialog();
                        KLog.i(bindbarcode + "   " + name + "    " + files.size());
                        try {
                            if (result.code() == 200) {
                                JSONObject obj = new JSONObject(result.body().toString());
                                String resultstr = obj.optString("result");
                                String errmsg = obj.optString("errmsg");
                                // A result of "1" passes the returned uploadticket on through
                                // message 0. Any other result, a non-200 code or bad JSON shows a
                                // toast and ends the run with this bill.
                                if ("1".equals(resultstr)) {
                                    String uploadticket = obj.optString("uploadticket");//uploadticket
                                    KLog.i(upindex + "  , " + Uplist.size());
                                    if (upindex < Uplist.size()) {
                                        Message message = Message.obtain();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("uploadticket", uploadticket);
                                        message.what = 0;
                                        message.setData(bundle);
                                        handler.sendMessage(message);
                                    }
                                } else {
                                    showToast(bindbarcode + errmsg);
                                }
                            } else {
                                showToast(getStr(R.string.str_uperror) + result.code());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast(getStr(R.string.str_Exception) + e.toString());
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        dismissDialog();
                        showToast(response.getException().toString());
                    }
                });
    }

    private void Upload(String bindbarcode, String uploadticket, String name, List<UpLoadFileBean> files) {
        String apiPath = "";
        String mkey = "";
        String imageinfo = "";
        // The progress text counts from 1; for example, imgindex 0 of three files shows "1/3".
        showDialog(getActivity(), getStr(R.string.str_uploading) + (imgindex + 1) + "/" + files.size());
        // The image key is the file's stored md5 with every occurrence of the bill name removed;
        // for example, name "A" and md5 "A9f" give "9f".
        mkey = files.get(imgindex).getMd5().replace(name, "");
        // For files that are not type "999", the info is decoded, its goodslist is replaced with
        // an empty array, and it is re-encoded for the invoiceinfo header. If that fails, the
        // header keeps the raw info.
        if (files.get(imgindex).getImageInfo() != null && !files.get(imgindex).getImgtype().equals("999")) {
            imageinfo = files.get(imgindex).getImageInfo();
            try {
                String decoded = URLDecoder.decode(imageinfo, "UTF-8");
                JSONObject obj = new JSONObject(decoded);
                obj.put("goodslist", new JSONArray());
                imageinfo = URLEncoder.encode(obj.toString(), "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            imageinfo = "";
        }
        // The new API uploads to uploadImageList.do and needs Submit afterwards; the old one posts
        // to allService and finishes the bill right after its last image.
        if (isNewAPI) {
            apiPath = "/app/uploadImageList.do";
        } else {
            apiPath = "/appserver/allService";
        }
        // Width and height are measured only for names ending in .jpg in any case. Other files
        // send empty imgwid and imghei headers, and {0,0} is kept as the fallback.
        int[] imgSize={0,0};
        File file = new File(files.get(imgindex).getPath());

        PostRequest<String> request = OkGo.<String>post(url + apiPath)//
                .tag(this);

        try {
            if (file.getName().toUpperCase().endsWith(".jpg".toUpperCase())){
                imgSize = RxImageTool.getImageWidthHeight(files.get(imgindex).getPath());
            }
        }catch (Exception e){
            showToast("第"+(imgindex+1) + "图片获取尺寸异常，请检查后重新上传！");
            errindex = 0;
            e.printStackTrace();
            OkGo.getInstance().cancelTag(request);
            imgindex=0;
            dismissDialog();
            return;
        }
        // imageindex is 0-based and imagecount is the bill's total file count, so the server can
        // tell when the last image has arrived. The same ticket is sent with every image of the
        // bill.
        request.headers("optype", "1")
                .headers("opparam", opparam)
                .headers("bindbarcode", bindbarcode)
                .headers("uploadticket", uploadticket)
                .headers("imagecount", files.size() + "")
                .headers("remark", "")
                .headers("wbticket", SpUtil.getString(getActivity(), bindbarcode, ""))
                .headers("invoiceinfo", imageinfo)
                .headers("loginticket", loginticket)
                .headers("imageindex", imgindex + "")
                .headers("imgkey", mkey)
                .headers("typeflag",SpUtil.getString(getActivity(),"type"+bindbarcode,""))
                .headers("imgwid",file.getName().toUpperCase().endsWith(".jpg".toUpperCase())?imgSize[0]+"":"")
                .headers("imghei",file.getName().toUpperCase().endsWith(".jpg".toUpperCase())?imgSize[1]+"":"")
                .params("info", files.get(imgindex).getImageInfo())
                .params("totalamount", files.get(imgindex).getRemark())
                .params("file", file, file.getName());
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> result) {
                try {
                    if (result.code() == 200) {
                        JSONObject obj = new JSONObject(result.body().toString());
                        String resultstr = obj.optString("result");
                        // On success the failure count resets and imgindex advances. If images
                        // remain, message 0 sends the next one with the same ticket.
                        if ("1".equals(resultstr)) {
                            KLog.i(files.get(imgindex).getPath() + " * " + imgindex);
                            errindex = 0;
                            imgindex++;
                            if (imgindex < files.size()) {
                                Message message = Message.obtain();
                                Bundle bundle = new Bundle();
                                bundle.putString("uploadticket", uploadticket);
                                message.what = 0;
                                message.setData(bundle);
                                handler.sendMessage(message);
                            } else {
                                // After the last image, the new API hands off to Submit, which
                                // performs the same finishing steps once the commit succeeds.
                                if(isNewAPI){
                                    Submit(bindbarcode);
                                }else {
                                    // The finishing steps are: delete the bill locally, move to
                                    // the next bill at image 0, drop matching barcodes from
                                    // "listbill", send event 99 when the "AtoA" flag for this
                                    // barcode was set, save the list, then continue or close the
                                    // dialog.
                                    delete(Uplist.get(upindex));
                                    upindex++;
                                    imgindex = 0;
                                    showToast(bindbarcode + getStr(R.string.str_upsuccess));
                                    //上传成功删除
                                    List<BillNum> billNums = SpUtil.getList(getActivity(), "listbill");
                                    if (billNums != null && bindbarcode != null && !bindbarcode.isEmpty()) {
                                        for (int i = 0; i < billNums.size(); i++) {
                                            if (bindbarcode.equals(billNums.get(i).getBarcode())) {
                                                billNums.remove(i);
                                            }
                                        }
                                    }
                                    if(SpUtil.getBoolean(getActivity(), "AtoA" + bindbarcode, false)){
                                        SpUtil.removeSaveValue(getActivity(),"AtoA"+bindbarcode);
                                        EventBusUtil.sendEvent(new Event(99, bindbarcode+getStr(R.string.str_upsuccess)));
                                    }
                                    SpUtil.putList(getActivity(), "listbill", billNums);
                                    if (upindex < Uplist.size()) {
                                        Message message = Message.obtain();
                                        message.what = 1;
                                        handler.sendMessage(message);
                                    } else {
                                        dismissDialog();
                                    }
                                }
                            }
                        } else {
                            // The limit of 2 allows exactly one retry. The first failure makes
                            // errindex 1 and resends the same image; the second makes it 2, resets
                            // the counters and stops the run.
                            errindex++;
                            if (errindex < 2) {
                                Message message = Message.obtain();
                                Bundle bundle = new Bundle();
                                bundle.putString("uploadticket", uploadticket);
                                message.what = 0;
                                message.setData(bundle);
                                handler.sendMessage(message);
                            } else {
                                errindex = 0;
                                imgindex=0;
                                OkGo.getInstance().cancelTag(request);
                                showToast(obj.optString("errmsg", getStr(R.string.str_Exception)));
                                dismissDialog();
                            }
                        }
                    } else {
                        // A non-200 reply ends the run without a retry, resetting imgindex so the
                        // next attempt starts at the first image.
                        imgindex=0;
                        showToast(getStr(R.string.str_uperror) + result.code());
                        dismissDialog();
                    }
                } catch (Exception e) {
                    // A parse error or any other exception in the reply handling ends the run and
                    // resets both counters.
                    errindex = 0;
                    imgindex=0;
                    e.printStackTrace();
                    OkGo.getInstance().cancelTag(request);
                    showToast(getStr(R.string.str_Exception) + e.toString());
                    dismissDialog();
                }
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
                // A network error follows the same one-retry rule as a server result other than
                // "1", reusing the same ticket.
                errindex++;
                if (errindex < 2) {
                    Message message = Message.obtain();
                    Bundle bundle = new Bundle();
                    bundle.putString("uploadticket", uploadticket);
                    message.what = 0;
                    message.setData(bundle);
                    handler.sendMessage(message);
                } else {
                    errindex = 0;
                    imgindex=0;
                    dismissDialog();
                    OkGo.getInstance().cancelTag(request);
                    showToast(getStr(R.string.str_uperror));
                }
            }
        });
    }

    /**
     * The database rows are removed off the main thread: the bill by its key, then every
     * UpLoadFileBean whose CustomerId equals the bill id, then the bill's folder. The bill leaves
     * the adapter list only in onSuccess.
     */
    private void delete(final BillBean billBean) {
        TaskScheduler.execute(new Task<Boolean>() {
            @Override
            public Boolean doInBackground() throws InterruptedException {
                DbUtil.getBillHelper().deleteByKey(billBean.getId());
                List<UpLoadFileBean> files = DbUtil.getImageFileHelper().queryBuilder().where(UpLoadFileBeanDao.Properties.CustomerId.eq(billBean.getId()))
                        .build().list();
                DbUtil.getImageFileHelper().delete(files);
                TxtFileUtils.deleteDir(new File(billBean.getPath()));
                // The return value is unused; onSuccess ignores its argument.
                return null;
            }

            @Override
            public void onSuccess(Boolean result) {
                billAdapter.getData().remove(billBean);
                billAdapter.notifyDataSetChanged();
            }

        });
    }

    /**
     * Commits the uploaded bill under the new API. The userAccount header is left empty when the
     * account contains Chinese text, as decided by StringUtils.isChinese, while the form parameter
     * always carries the account.
     */
    private void Submit(String bindbarcode) {
        String account = SpUtil.getString(getActivity(), "loginaccount", "");
        OkGo.<String>post(url + "/app/commitInfo.do")//
                .headers("barcode", bindbarcode)
                .headers("typeflag",SpUtil.getString(getActivity(),"type"+bindbarcode,""))
                .headers("userAccount", !StringUtils.isChinese(account)?account:"")
                .params("userAccount", account)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> result) {
                        dismissDialog();
                        try {
                            if (result.code() == 200) {
                                JSONObject resultObj = new JSONObject(result.body().toString());
                                String resultstr = resultObj.optString("result");
                                // Success repeats the old-API finishing steps from Upload and also
                                // removes the stored typeflag under "type"+barcode.
                                if ("1".equals(resultstr)) {
                                    //上传成功删除
                                    delete(Uplist.get(upindex));
                                    upindex++;
                                    imgindex = 0;
                                    showToast(bindbarcode + getStr(R.string.str_upsuccess));
                                    //上传成功删除
                                    List<BillNum> billNums = SpUtil.getList(getActivity(), "listbill");
                                    if (billNums != null && bindbarcode != null && !bindbarcode.isEmpty()) {
                                        for (int i = 0; i < billNums.size(); i++) {
                                            if (bindbarcode.equals(billNums.get(i).getBarcode())) {
                                                billNums.remove(i);
                                            }
                                        }
                                    }
                                    if(SpUtil.getBoolean(getActivity(), "AtoA" + bindbarcode, false)){
                                        SpUtil.removeSaveValue(getActivity(),"AtoA"+bindbarcode);
                                        EventBusUtil.sendEvent(new Event(99, bindbarcode+getStr(R.string.str_upsuccess)));
                                    }
                                    SpUtil.putList(getActivity(), "listbill", billNums);
                                    SpUtil.removeSaveValue(getActivity(), "type" + bindbarcode);

                                    if (upindex < Uplist.size()) {
                                        Message message = Message.obtain();
                                        message.what = 1;
                                        handler.sendMessage(message);
                                    } else {
                                        dismissDialog();
                                    }
                                } else {
                                    // A result other than "1" shows the server's errmsg and stops
                                    // the chain; the bill stays in the list and in the database.
                                    errindex = 0;
                                    showToast(resultObj.optString("errmsg", getStr(R.string.str_uperror)));
                                }
                            } else {
                                showToast(getStr(R.string.str_uperror) + result.code());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast(getStr(R.string.str_Exception) + e.toString());
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        dismissDialog();
                        showToast(getStr(R.string.str_uperror));
                    }
                });
    }

    /**
     * The query keeps bills owned by the current user or with an empty user, so bills made before
     * login still appear.
     */
    private void Select() {
        listData = DbUtil.getBillHelper().queryBuilder()
                .whereOr(BillBeanDao.Properties.User.eq(loginname),
                        BillBeanDao.Properties.User.eq(""))
                .build().list();
        // Every loaded bill starts unchecked, whatever flag it was saved with, so an upload never
        // includes a bill the user has not ticked in this session.
        if (listData.size() > 0) {
            for (int i = 0; i < listData.size(); i++) {
                listData.get(i).setIsChack(false);
            }
        }
    }

    @Override
    protected boolean isRegisterEventBus() {
        return true;
    }
}
