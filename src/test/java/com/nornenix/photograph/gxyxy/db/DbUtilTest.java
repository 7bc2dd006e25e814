/*
 * Builds a version 1 database by hand, with an image table that lacks the type, task and point
 * columns. DbCore then opens it, which runs the upgrade. The test checks that old rows survive,
 * that new columns start null and accept writes, and that the schema ends at version 4.
 */
package com.nornenix.photograph.gxyxy.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DbUtilTest {

    // 版本 1 的数据库（影像表还没有 IMGTYPE/TASKTYPE/POINT）经 MyOpenHelper 升级到 4，数据保留
    @Test
    public void upgradeFromVersion1KeepsRows() {
        Context context = RuntimeEnvironment.getApplication();
        // Deleting first makes the hand-built schema the only one, so a leftover newer database
        // cannot bypass the upgrade.
        context.deleteDatabase("gxyxy.db");
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("gxyxy.db"), null);
        v1.execSQL("CREATE TABLE \"BILL_BEAN\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"NAME\" TEXT,\"PATH\" TEXT,"
                + "\"USER\" TEXT,\"BINDBARCODE\" TEXT);");
        v1.execSQL("CREATE TABLE \"UP_LOAD_FILE_BEAN\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"CUSTOMER_ID\" INTEGER,"
                + "\"NAME\" TEXT,\"PATH\" TEXT,\"MD5\" TEXT UNIQUE ,\"IMAGE_INFO\" TEXT,\"REMARK\" TEXT,\"INDEX\" INTEGER NOT NULL );");
        v1.execSQL("INSERT INTO BILL_BEAN VALUES (7, '旧口袋', '/bill/旧口袋/', '张三', 'DJ001')");
        // CUSTOMER_ID 7 ties this image to bill 7, which is how getFiles finds it below.
        v1.execSQL("INSERT INTO UP_LOAD_FILE_BEAN VALUES (1, 7, '旧口袋', '/bill/旧口袋/a.jpg', '旧口袋a', '', '', 200)");
        // The version is set to 1 explicitly, so the helper sees an old database and upgrades it
        // all the way to 4.
        v1.setVersion(1);
        v1.close();

        // Opening through DbCore is what triggers the upgrade of the hand-built file.
        DbCore.init(context);
        BillBean bill = DbUtil.getBillDao().load(7L);
        assertEquals("DJ001", bill.getBindbarcode());
        UpLoadFileBean image = bill.getFiles().get(0);
        assertEquals("/bill/旧口袋/a.jpg", image.getPath());
        assertNull(image.getImgtype());
        image.setImgtype("1");
        image.setTasktype("0");
        image.setPoint("0,0,10,0,10,10,0,10");
        DbUtil.getImageFileDao().update(image);
        // Cleared before reloading, so the read below is expected to reflect the stored columns
        // rather than the object just updated.
        DbUtil.clearImageFile();
        UpLoadFileBean read = DbUtil.getImageFileDao().load(1L);
        assertEquals("1", read.getImgtype());
        assertEquals("0,0,10,0,10,10,0,10", read.getPoint());
        assertEquals(4, ((SQLiteDatabase) DbCore.getDaoSession().getDatabase().getRawDatabase()).getVersion());
    }
}
