/*
 * Binds the generic BaseDbHelper operations to UpLoadFileBean media-record entities keyed by Long.
 */
package com.nornenix.photograph.gxyxy.db;

import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;

import org.greenrobot.greendao.AbstractDao;

/**
 * 多媒体信息表操作类
 */
public class UpLoadFileHelper extends BaseDbHelper<UpLoadFileBean, Long> {

    public UpLoadFileHelper(AbstractDao<UpLoadFileBean, Long> dao) {
        super(dao);
    }
}
