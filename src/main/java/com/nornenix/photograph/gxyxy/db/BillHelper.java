/*
 * Binds the generic BaseDbHelper operations to BillBean entities keyed by Long.
 */
package com.nornenix.photograph.gxyxy.db;

import com.nornenix.photograph.gxyxy.module.BillBean;

import org.greenrobot.greendao.AbstractDao;

public class BillHelper extends BaseDbHelper<BillBean, Long> {
    public BillHelper(AbstractDao<BillBean, Long> dao) {
        super(dao);
    }

}
