/*
 * Builds one greenDAO session over a database. For each of the two entity tables, it clones the
 * shared DAO config and gives the clone an identity scope of the requested type. It then creates
 * the DAO and registers it under its entity class. The getters hand out those DAOs, and each DAO
 * holds this session so that entities loaded through it can resolve relations.
 */
package com.nornenix.photograph.gxyxy.greendao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import com.nornenix.photograph.gxyxy.module.BillBean;
import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;

// 按 greenDAO 3 生成的代码形式手写。

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig billBeanDaoConfig;
    private final DaoConfig upLoadFileBeanDaoConfig;

    private final BillBeanDao billBeanDao;
    private final UpLoadFileBeanDao upLoadFileBeanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope private to this session. The map must hold an entry for
        // each DAO class, or get returns null and the clone call fails.
        billBeanDaoConfig = daoConfigMap.get(BillBeanDao.class).clone();
        billBeanDaoConfig.initIdentityScope(type);

        upLoadFileBeanDaoConfig = daoConfigMap.get(UpLoadFileBeanDao.class).clone();
        upLoadFileBeanDaoConfig.initIdentityScope(type);

        billBeanDao = new BillBeanDao(billBeanDaoConfig, this);
        upLoadFileBeanDao = new UpLoadFileBeanDao(upLoadFileBeanDaoConfig, this);

        // Registering maps the entity class to its DAO, so the session's generic insert, load and
        // delete calls can find the DAO.
        registerDao(BillBean.class, billBeanDao);
        registerDao(UpLoadFileBean.class, upLoadFileBeanDao);
    }

    public BillBeanDao getBillBeanDao() {
        return billBeanDao;
    }

    public UpLoadFileBeanDao getUpLoadFileBeanDao() {
        return upLoadFileBeanDao;
    }

}
