// Stand-in for ImageSelector (com.yuyh.library.imgsel.ui): the picker screen over the .jpg/.jpeg/.png files in DCIM, Pictures and the app's external files folder, newest first; the chosen paths go back in the "result" extra.
package com.yuyh.library.imgsel.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.config.ISListConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A tap only toggles a pick, and confirm returns the picks; there is no camera entry, crop step or
 * preview screen, which the library can offer.
 */
public class ISListActivity extends Activity {
    private ISListConfig config;
    private final List<String> imageList = new ArrayList<>();
    private final ArrayList<String> selectedList = new ArrayList<>();
    private Button btnConfirm;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (ISListConfig) getIntent().getSerializableExtra("config");
        getWindow().setStatusBarColor(config.statusBarColor);
        int dp = (int) getResources().getDisplayMetrics().density;

        // 标题栏: 返回, 标题, 确定
        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        titleBar.setBackgroundColor(config.titleBgColor);
        ImageView ivBack = new ImageView(this);
        ivBack.setImageResource(config.backResId);
        ivBack.setContentDescription("返回");
        ivBack.setPadding(12 * dp, 12 * dp, 12 * dp, 12 * dp);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.addView(ivBack, new LinearLayout.LayoutParams(48 * dp, 48 * dp));
        TextView tvTitle = new TextView(this);
        tvTitle.setText(config.title);
        tvTitle.setTextColor(config.titleColor);
        tvTitle.setTextSize(18);
        titleBar.addView(tvTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        btnConfirm = new Button(this);
        btnConfirm.setTextColor(config.btnTextColor);
        btnConfirm.setBackgroundColor(Color.TRANSPARENT);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        titleBar.addView(btnConfirm);

        GridView gridView = new GridView(this);
        gridView.setNumColumns(3);
        // The folder label is plain text with no click handler, whereas the library opens a list
        // of image folders that filters the grid.
        TextView tvFolder = new TextView(this);
        tvFolder.setText(config.allImagesText);
        tvFolder.setPadding(12 * dp, 12 * dp, 12 * dp, 12 * dp);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 48 * dp));
        root.addView(gridView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(tvFolder);
        setContentView(root);

        // Images are found by walking DCIM, Pictures and the app's external files folder on disk,
        // skipping entries whose names start with a dot, whereas the library queries the
        // MediaStore, so pictures stored elsewhere are not listed here.
        List<File> files = new ArrayList<>();
        findImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), files);
        findImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), files);
        findImages(getExternalFilesDir(null), files);
        // 最新的在前
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });
        for (File file : files) {
            imageList.add(file.getAbsolutePath());
        }

        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return imageList.size();
            }

            @Override
            public Object getItem(int position) {
                return imageList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FrameLayout cell = (FrameLayout) convertView;
                if (cell == null) {
                    cell = new FrameLayout(ISListActivity.this);
                    cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                    ImageView iv = new ImageView(ISListActivity.this);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    cell.addView(iv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    TextView tvCheck = new TextView(ISListActivity.this);
                    tvCheck.setGravity(Gravity.CENTER);
                    tvCheck.setTextColor(Color.WHITE);
                    tvCheck.setBackgroundColor(config.statusBarColor);
                    cell.addView(tvCheck, new FrameLayout.LayoutParams(24 * dp, 24 * dp, Gravity.TOP | Gravity.END));
                }
                String path = imageList.get(position);
                ISNav.getInstance().getImageLoader().displayImage(ISListActivity.this, path, (ImageView) cell.getChildAt(0));
                // 选中的显示序号并变暗
                int index = selectedList.indexOf(path);
                TextView tvCheck = (TextView) cell.getChildAt(1);
                tvCheck.setVisibility(index >= 0 ? View.VISIBLE : View.GONE);
                tvCheck.setText(String.valueOf(index + 1));
                cell.setForeground(index >= 0 ? new ColorDrawable(0x66000000) : null);
                return cell;
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = imageList.get(position);
                if (selectedList.contains(path)) {
                    selectedList.remove(path);
                } else if (selectedList.size() >= config.maxNum) {
                    Toast.makeText(ISListActivity.this, "最多只能选择" + config.maxNum + "张图片", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    selectedList.add(path);
                }
                adapter.notifyDataSetChanged();
                updateButton();
            }
        });
        updateButton();
    }

    private void findImages(File dir, List<File> files) {
        File[] list = dir == null ? null : dir.listFiles();
        if (list == null) {
            return;
        }
        for (File file : list) {
            String name = file.getName().toLowerCase();
            if (name.startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                findImages(file, files);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                files.add(file);
            }
        }
    }

    private void updateButton() {
        btnConfirm.setText(config.btnText + "(" + selectedList.size() + "/" + config.maxNum + ")");
        btnConfirm.setEnabled(!selectedList.isEmpty());
        btnConfirm.setAlpha(selectedList.isEmpty() ? 0.5f : 1f);
    }

    private void confirm() {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("result", selectedList);
        setResult(RESULT_OK, intent);
        finish();
    }
}
