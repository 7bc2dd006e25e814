/*
 * Represents a persisted folder of images. Its id, name, path, user and bound barcode are columns,
 * and its images are the UpLoadFileBean rows whose customerId equals this id. The image list is
 * loaded on the first call to getFiles, through the DaoSession attached with __setDaoSession, and
 * is then cached in the object. A selection flag lives only in memory, for list display.
 */
package com.nornenix.photograph.gxyxy.module;

import com.nornenix.photograph.gxyxy.greendao.DaoSession;
import com.nornenix.photograph.gxyxy.greendao.UpLoadFileBeanDao;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.OrderBy;
import org.greenrobot.greendao.annotation.ToMany;
import org.greenrobot.greendao.annotation.Transient;

import java.util.List;

/**
 * 口袋（单据文件夹）；影像按 customerId 关联
 */
@Entity
public class BillBean {
    /**
     * Null until inserted. The DAO then writes the assigned row id back here, and that id becomes
     * the key images refer to.
     */
    @Id(autoincrement = true)
    private Long id;
    public String name;
    //文件夹路径，以"/"结尾
    public String path;
    private String user;
    //绑定的单据号，""为未绑定
    public String bindbarcode;
    /**
     * An image belongs to this folder when its customerId equals this id. The list is ordered by
     * the image's index.
     */
    @ToMany(referencedJoinProperty = "customerId")
    @OrderBy("index ASC")
    private List<UpLoadFileBean> files;
    //列表中是否选中
    @Transient
    private boolean isChack;
    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Sets only the column fields. The files list and the selection flag are not set here, so they
     * start as null and false.
     */
    public BillBean(Long id, String name, String path, String user, String bindbarcode) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.user = user;
        this.bindbarcode = bindbarcode;
    }

    public BillBean() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUser() {
        return this.user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getBindbarcode() {
        return this.bindbarcode;
    }

    public void setBindbarcode(String bindbarcode) {
        this.bindbarcode = bindbarcode;
    }

    public boolean isChack() {
        return isChack;
    }

    public boolean getIsChack() {
        return isChack;
    }

    public void setIsChack(boolean isChack) {
        this.isChack = isChack;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<UpLoadFileBean> getFiles() {
        // Only the first successful load is kept. The query runs outside the lock, so if two
        // threads race, the later result is dropped and both return the list stored first.
        if (files == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                // Thrown for an object that has no session attached, because no DAO is then
                // reachable to run the query.
                throw new DaoException("Entity is detached from DAO context");
            }
            UpLoadFileBeanDao targetDao = daoSession.getUpLoadFileBeanDao();
            List<UpLoadFileBean> filesNew = targetDao._queryBillBean_Files(id);
            synchronized (this) {
                if (files == null) {
                    files = filesNew;
                }
            }
        }
        return files;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }
}
