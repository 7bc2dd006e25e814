/*
 * Opens the app database once and keeps a single static DaoSession for the rest of the code.
 */
package com.nornenix.photograph.gxyxy.db;

import android.content.Context;

import com.nornenix.photograph.gxyxy.greendao.DaoMaster;
import com.nornenix.photograph.gxyxy.greendao.DaoSession;

/**
 * 数据库初始化，经 MyOpenHelper 打开 gxyxy.db（旧版本逐步升级）
 */
public class DbCore {
    private static final String DB_NAME = "gxyxy.db";
    private static DaoSession daoSession;

    /**
     * Must run before getDaoSession. It uses the application context, and calling it again
     * replaces the session.
     */
    public static void init(Context context) {
        MyOpenHelper helper = new MyOpenHelper(context.getApplicationContext(), DB_NAME);
        daoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    public static DaoSession getDaoSession() {
        // Null until init has run.
        return daoSession;
    }
}
