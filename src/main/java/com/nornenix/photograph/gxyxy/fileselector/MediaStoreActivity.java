/*
 * Lets the user pick a PDF or image from the device and sends it to server recognition. doBusiness
 * scans four public folders into fileList, sorts them newest first and lists their names. A tap
 * uploads the file at that position. On success the raw response and the path go out as Event 30
 * and the screen closes. On error the screen stays open, so another file can be tried.
 */
package com.nornenix.photograph.gxyxy.fileselector;

import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.base.AppManager;
import com.nornenix.photograph.gxyxy.base.BaseActivity;
import com.nornenix.photograph.gxyxy.base.Event;
import com.nornenix.photograph.gxyxy.util.EventBusUtil;
import com.nornenix.photograph.gxyxy.util.RxEncryptTool;
import com.nornenix.photograph.gxyxy.util.SpUtil;
import com.socks.library.KLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 导入文件：列出设备上的 PDF 和图片，选中的文件送服务端识别，识别结果以 Event 30（FileInfo）交给影像页
 */
public class MediaStoreActivity extends BaseActivity {
    private ListView listView;
    /**
     * Filled once in doBusiness; list positions index straight into it, so it must not change
     * after the adapter is set.
     */
    private List<File> fileList = new ArrayList<>();

    @Override
    public void bindLayout() {
        setContentView(R.layout.activity_mediastore);
    }

    @Override
    public void initView() {
        listView = (ListView) findById(R.id.mediastore_lv);
        headTitle.setText(getStr(R.string.str_importfile));
        headBtnLeft.setVisibility(View.GONE);
        headTvBack.setVisibility(View.VISIBLE);
        headTvBack.setOnClickListener(this);
    }

    @Override
    public void doBusiness(Context mContext) {
        // Each folder is scanned recursively; a folder that is missing or unreadable adds nothing.
        findFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        findFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));
        findFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        findFiles(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        //最新的在前
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Compares f2 to f1, so larger timestamps come first; the file changed most
                // recently heads the list.
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });
        // Built in the same order as fileList, so a tapped position maps to the same file.
        List<String> names = new ArrayList<>();
        for (File file : fileList) {
            names.add(file.getName());
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDialog(getStr(R.string.str_ocr1loading));
                UploadOcr(fileList.get(position));
            }
        });
    }

    @Override
    public void widgetClick(View v) {
    }

    private void findFiles(File dir) {
        // listFiles returns null for a missing, unreadable or non-directory path, so those cases
        // end here.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Lowercased, so a file named "SCAN.PDF" matches the extension checks.
            String name = file.getName().toLowerCase();
            // Hidden entries are skipped, including whole hidden folders.
            if (name.startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                findFiles(file);
            } else if (name.endsWith(".pdf") || name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                fileList.add(file);
            }
        }
    }

    /**
     * 服务端识别（同 OcrActivity）；识别结果不论成败都交给影像页解析
     */
    private void UploadOcr(File file) {
        long ms = System.currentTimeMillis();
        // The format yields a 14-digit local timestamp; the same string goes in the time header
        // and into the ticket.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String curTime = sdf.format(new Date(ms));
        String cipher = "SDKApp" + curTime + "OCR_TICKET_SECRET";
        // The ticket is the MD5 of the client code, the timestamp and a fixed suffix, so it
        // changes with every second of the timestamp.
        String ticket = RxEncryptTool.encryptMD5ToString(cipher);

        // The base address is the one stored under "url"; the tag ties the request to this
        // activity.
        OkGo.<String>post(SpUtil.getString(this, "url") + "/appserver/allService")
                .tag(this)
                .headers("optype", "a")
                .headers("time", curTime)
                .headers("clientcode", "SDKApp")
                .headers("ticket", ticket)
                .headers("ocrtype", "1")
                .headers("ocrlevel", "1")
                .params("file", file, file.getName())
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        dismissDialog();
                        KLog.i(response.body());
                        // Sends the body whether recognition succeeded or not; the receiver parses
                        // it.
                        EventBusUtil.sendEvent(new Event<>(30, new FileInfo(file.getPath(), response.body())));
                        // Closes only after a response arrives, so the loading dialog never stays
                        // over a closed screen.
                        AppManager.getAppManager().finishActivity(MediaStoreActivity.this);
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        dismissDialog();
                        // The screen stays open after a failure, so the user can pick the same or
                        // another file.
                        showToast(getStr(R.string.srt_errorserver) + getStr(R.string.str_ocrerror));
                    }
                });
    }
}
