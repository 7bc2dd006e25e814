/*
 * Opens the greenDAO database under the given name and, on a schema upgrade, brings the
 * UP_LOAD_FILE_BEAN table up to date according to the old version number.
 */
package com.nornenix.photograph.gxyxy.db;

import android.content.Context;

import com.nornenix.photograph.gxyxy.greendao.DaoMaster;
import com.nornenix.photograph.gxyxy.greendao.UpLoadFileBeanDao;
import com.socks.library.KLog;

import org.greenrobot.greendao.database.Database;

public class MyOpenHelper extends DaoMaster.OpenHelper {


    public MyOpenHelper(Context context, String name) {
        super(context, name);
    }

    @Override
    public void onUpgrade(Database database, int oldVersion, int newVersion) {
        KLog.i("db version update from " + oldVersion + " to " + newVersion);

        // Each case ends in break, so one branch at most runs. Version 1 gets IMGTYPE, TASKTYPE
        // and POINT, version 2 gets TASKTYPE and POINT, version 3 gets POINT, and any other old
        // version changes nothing.
        switch (oldVersion) {
            case 1:
                // The true flag creates the table only when it is absent, so an existing table and
                // its rows are kept before the columns are added.
                UpLoadFileBeanDao.createTable(database, true);
                database.execSQL("ALTER TABLE 'UP_LOAD_FILE_BEAN' ADD 'IMGTYPE' TEXT;");
                database.execSQL("ALTER TABLE 'UP_LOAD_FILE_BEAN' ADD 'TASKTYPE' TEXT;");
                database.execSQL("ALTER TABLE 'UP_LOAD_FILE_BEAN' ADD 'POINT' TEXT;");
                break;
            case 2:
                KLog.i("--------");
                //执行创建新表的SQL语句
                UpLoadFileBeanDao.createTable(database, true);
                //为原表新增字段
                database.execSQL("ALTER TABLE 'UP_LOAD_FILE_BEAN' ADD 'TASKTYPE' TEXT;");
                database.execSQL("ALTER TABLE 'UP_LOAD_FILE_BEAN' ADD 'POINT' TEXT;");
                break;
            case 3:
                KLog.i("--------");
                //执行创建新表的SQL语句
                UpLoadFileBeanDao.createTable(database,true);
                //为原表新增字段
                database.execSQL("ALTER TABLE 'UP_LOAD_FILE_BEAN' ADD 'POINT' TEXT;");
                break;
        }

    }

}
