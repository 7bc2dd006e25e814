// Stand-in for ImageSelector (com.yuyh.library.imgsel): holds the app's image loader and opens the picker screen ISListActivity.
package com.yuyh.library.imgsel;

import android.app.Activity;
import android.content.Intent;

import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISListConfig;
import com.yuyh.library.imgsel.ui.ISListActivity;

public class ISNav {
    private static final ISNav instance = new ISNav();
    private ImageLoader imageLoader;

    public static ISNav getInstance() {
        return instance;
    }

    public void init(ImageLoader loader) {
        this.imageLoader = loader;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    // 选中的图片路径在结果的 "result" 中 (ArrayList<String>)
    public void toListActivity(Activity activity, ISListConfig config, int requestCode) {
        Intent intent = new Intent(activity, ISListActivity.class);
        intent.putExtra("config", config);
        activity.startActivityForResult(intent, requestCode);
    }
}
