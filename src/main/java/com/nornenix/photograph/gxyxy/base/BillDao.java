/*
 * Static access to the BillBean and UpLoadFileBean tables through the DAO session from
 * PhotoApplication.getDaoInstant. Each method fetches that session on every call, so the
 * application must set it up first.
 */
package com.nornenix.photograph.gxyxy.base;

import com.nornenix.photograph.gxyxy.PhotoApplication;
import com.nornenix.photograph.gxyxy.greendao.BillBeanDao;
import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;

import java.util.List;

public class BillDao {
    public BillDao() {
    }

    public static void insertBill(BillBean bill) {
        PhotoApplication.getDaoInstant().getBillBeanDao().insert(bill);
    }

    public static void insertImageFile(UpLoadFileBean upLoadFileBean) {
        PhotoApplication.getDaoInstant().getUpLoadFileBeanDao().insert(upLoadFileBean);
    }

    public static void deleteBill() {
        // Deletes every bill row, not a single one.
        PhotoApplication.getDaoInstant().getBillBeanDao().deleteAll();
    }

    public static BillBean deleteBillById(long id) {
        PhotoApplication.getDaoInstant().getBillBeanDao().deleteByKey(id);
        return null;
    }

    public static void updateBill(BillBean bill) {
        PhotoApplication.getDaoInstant().getBillBeanDao().update(bill);
    }

    public static BillBean queryBillId(long key) {
        // Matches on the Id property; unique returns null when no row has that key.
        return PhotoApplication.getDaoInstant().getBillBeanDao().queryBuilder()
                .where(BillBeanDao.Properties.Id.eq(key)).unique();
    }

    public static List<BillBean> queryAllBill() {
        return PhotoApplication.getDaoInstant().getBillBeanDao().queryBuilder().list();
    }

    public static List<UpLoadFileBean> queryAllImageFile() {
        // Returns every stored upload-file row with no filter or ordering applied.
        return PhotoApplication.getDaoInstant().getUpLoadFileBeanDao().queryBuilder().list();
    }
}
