/*
 * Hands out DAOs from DbCore's session, and lazily builds one BillHelper and one UpLoadFileHelper,
 * caching each in a static field for reuse.
 */
package com.nornenix.photograph.gxyxy.db;

import com.nornenix.photograph.gxyxy.greendao.BillBeanDao;
import com.nornenix.photograph.gxyxy.greendao.UpLoadFileBeanDao;

public class DbUtil {

    private static BillHelper mBillHelper;
    private static UpLoadFileHelper mUploadFileHelper;

    public static BillBeanDao getBillDao() {
        return DbCore.getDaoSession().getBillBeanDao();
    }

    public static BillHelper getBillHelper() {
        // Built on the first call from the DAO current at that time; later calls return the same
        // instance.
        if (null == mBillHelper) {
            mBillHelper = new BillHelper(getBillDao());
        }
        return mBillHelper;
    }

    public static void clearBill() {
        // detachAll only clears the session's cached BillBean entities; table rows stay untouched.
        DbCore.getDaoSession().getBillBeanDao().detachAll();
    }

    public static void clearImageFile() {
        DbCore.getDaoSession().getUpLoadFileBeanDao().detachAll();
    }

    public static UpLoadFileBeanDao getImageFileDao() {
        return DbCore.getDaoSession().getUpLoadFileBeanDao();
    }

    public static UpLoadFileHelper getImageFileHelper() {
        if (mUploadFileHelper == null) {
            mUploadFileHelper = new UpLoadFileHelper(getImageFileDao());
        }
        return mUploadFileHelper;
    }
}
