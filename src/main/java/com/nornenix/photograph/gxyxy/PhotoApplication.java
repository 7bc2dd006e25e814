/*
 * Sets up process-wide services when the app process starts: a locale-wrapped base context, a VM
 * policy, Glide's view tag id, the database through DbCore, the image picker's loader and the
 * shared OkGo HTTP client. Android calls attachBaseContext before onCreate, so the system language
 * is saved and the context is wrapped before onCreate reads LocalManageUtil for the request
 * header.
 */
package com.nornenix.photograph.gxyxy;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.StrictMode;
import android.widget.ImageView;

import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.signature.ObjectKey;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.interceptor.HttpLoggingInterceptor;
import com.lzy.okgo.model.HttpHeaders;
import com.nornenix.photograph.GlideApp;
import com.nornenix.photograph.R;
import com.nornenix.photograph.gxyxy.db.DbCore;
import com.nornenix.photograph.gxyxy.greendao.DaoMaster;
import com.nornenix.photograph.gxyxy.greendao.DaoSession;
import com.nornenix.photograph.gxyxy.util.LocalManageUtil;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.common.ImageLoader;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import okhttp3.OkHttpClient;

public class PhotoApplication extends Application {
    private static DaoSession daoSession;

    @Override
    public void onCreate() {

        super.onCreate();
        LocalManageUtil.setApplicationLanguage(this);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            builder.detectFileUriExposure();
        }
        // Glide stores its request on each view under this id, so the view's ordinary tag stays
        // free for other code.
        ViewTarget.setTagId(R.id.glide_tag);
        /**
         * 初始化数据库
         */
        DbCore.init(this);

        /**
         * 初始化图片选择器
         */
        ISNav.getInstance().init(new ImageLoader() {
            @Override
            public void displayImage(Context context, String path, ImageView imageView) {
                // The signature is the current time, so every call gets a new cache key and the
                // picker reloads the image from its path instead of reusing a cached copy.
                GlideApp.with(context).load(path).signature(new ObjectKey(System.currentTimeMillis() + "")).into(imageView);
            }
        });

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("Http");
        loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY);        //log打印级别，决定了log显示的详细程度
        loggingInterceptor.setColorLevel(Level.INFO);                               //log颜色级别，决定了log在控制台显示的颜色
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // Connect, read and write each wait 60000 ms, that is 60 seconds, before the request
        // fails.
        clientBuilder.connectTimeout(60000L, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(60000L, TimeUnit.MILLISECONDS);
        clientBuilder.writeTimeout(60000L, TimeUnit.MILLISECONDS);
        clientBuilder.addInterceptor(loggingInterceptor);
        HttpHeaders httpheaders = new HttpHeaders();
        // Added as a common header, so every OkGo request carries the language value read here at
        // start-up.
        httpheaders.put("language", LocalManageUtil.getHeadLanguage(this));
        // A retry count of 0 means OkGo itself never repeats a failed request; BillDetailsActivity
        // counts failed downloads and repeats them on its own.
        OkGo.getInstance().init(this).setOkHttpClient(clientBuilder.build()).addCommonHeaders(httpheaders).setRetryCount(0);
    }

    private void setupDatabase() {
        //创建数据库
        DaoMaster.DevOpenHelper openHelper = new DaoMaster.
                DevOpenHelper(this, "gxyxy.db", null);
        //获取可写数据库
        SQLiteDatabase db = openHelper.getWritableDatabase();
        //获取数据库对象
        daoSession = new DaoMaster(db).newSession();
    }

    /**
     * 获取数据库
     */
    public static DaoSession getDaoInstant() {
        return daoSession;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The system language is recorded from the unwrapped context before that context is
        // replaced by the locale-wrapped one passed to super.
        LocalManageUtil.saveSystemCurrentLanguage(base);
        // 进行语言包裹
        super.attachBaseContext(LocalManageUtil.setLocal(base));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocalManageUtil.onConfigurationChanged(getApplicationContext());
    }
}
