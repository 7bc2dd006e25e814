package com.nornenix.photograph.gxyxy.db;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.nornenix.photograph.gxyxy.greendao.UpLoadFileBeanDao;
import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DbUtilTest {

    private static UpLoadFileBean image(long billId, String md5, int index) {
        UpLoadFileBean bean = new UpLoadFileBean();
        bean.setCustomerId(billId);
        bean.setName("口袋1");
        bean.setMd5(md5);
        bean.setPath("/bill/口袋1/" + md5 + ".jpg");
        bean.setImgtype("0");
        bean.setIndex(index);
        return bean;
    }

    private static List<UpLoadFileBean> imagesOf(long billId) {
        return DbUtil.getImageFileHelper().queryBuilder().where(UpLoadFileBeanDao.Properties.CustomerId.eq(billId))
                .orderAsc(UpLoadFileBeanDao.Properties.Index).build().list();
    }

    // 口袋和影像：保存、按 customerId/index 读取、getFiles、重复影像、删除口袋及其影像
    @Test
    public void billWithImages() {
        DbCore.init(RuntimeEnvironment.getApplication());
        BillBean bill = new BillBean();
        bill.setName("口袋1");
        bill.setPath("/bill/口袋1/");
        bill.setUser("张三");
        bill.setBindbarcode("");
        DbUtil.getBillHelper().saveOrUpdate(bill);
        long id = bill.getId();
        BillBean other = new BillBean(null, "口袋2", "/bill/口袋2/", "", "");
        DbUtil.getBillHelper().saveOrUpdate(other);
        DbUtil.getImageFileHelper().save(image(id, "口袋1b", 202));
        DbUtil.getImageFileHelper().save(image(id, "口袋1a", 200));
        DbUtil.getImageFileHelper().save(image(id, "口袋1c", 201));
        DbUtil.getImageFileHelper().save(image(other.getId(), "口袋2a", 200));
        try {
            DbUtil.getImageFileHelper().save(image(id, "口袋1a", 203));
            fail("重复影像应被拒绝");
        } catch (SQLiteConstraintException e) {
            // 图片重复
        }

        List<UpLoadFileBean> images = imagesOf(id);
        assertEquals(3, images.size());
        assertEquals("口袋1a", images.get(0).getMd5());
        assertEquals("口袋1c", images.get(1).getMd5());
        assertEquals("口袋1b", images.get(2).getMd5());

        DbUtil.clearBill();
        BillBean read = DbUtil.getBillHelper().query(id);
        assertEquals("口袋1", read.getName());
        assertEquals("张三", read.getUser());
        assertEquals(3, read.getFiles().size());
        assertEquals(200, read.getFiles().get(0).getIndex());
        assertEquals(202, read.getFiles().get(2).getIndex());

        DbUtil.getBillHelper().deleteByKey(id);
        DbUtil.getImageFileHelper().delete(imagesOf(id));
        assertNull(DbUtil.getBillHelper().query(id));
        assertTrue(imagesOf(id).isEmpty());
        assertEquals(1, DbUtil.getBillHelper().queryAll().size());
        assertEquals(1, imagesOf(other.getId()).size());
    }

    // 版本 1 的数据库（影像表还没有 IMGTYPE/TASKTYPE/POINT）经 MyOpenHelper 升级到 4，数据保留
    @Test
    public void upgradeFromVersion1KeepsRows() {
        Context context = RuntimeEnvironment.getApplication();
        context.deleteDatabase("gxyxy.db");
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("gxyxy.db"), null);
        v1.execSQL("CREATE TABLE \"BILL_BEAN\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"NAME\" TEXT,\"PATH\" TEXT,"
                + "\"USER\" TEXT,\"BINDBARCODE\" TEXT);");
        v1.execSQL("CREATE TABLE \"UP_LOAD_FILE_BEAN\" (\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"CUSTOMER_ID\" INTEGER,"
                + "\"NAME\" TEXT,\"PATH\" TEXT,\"MD5\" TEXT UNIQUE ,\"IMAGE_INFO\" TEXT,\"REMARK\" TEXT,\"INDEX\" INTEGER NOT NULL );");
        v1.execSQL("INSERT INTO BILL_BEAN VALUES (7, '旧口袋', '/bill/旧口袋/', '张三', 'DJ001')");
        v1.execSQL("INSERT INTO UP_LOAD_FILE_BEAN VALUES (1, 7, '旧口袋', '/bill/旧口袋/a.jpg', '旧口袋a', '', '', 200)");
        v1.setVersion(1);
        v1.close();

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
        DbUtil.clearImageFile();
        UpLoadFileBean read = DbUtil.getImageFileDao().load(1L);
        assertEquals("1", read.getImgtype());
        assertEquals("0,0,10,0,10,10,0,10", read.getPoint());
        assertEquals(4, ((SQLiteDatabase) DbCore.getDaoSession().getDatabase().getRawDatabase()).getVersion());
    }
}
