/*
 * Thin wrapper that passes one greenDAO DAO's insert, update, delete and load calls straight
 * through. The entity type T and the key type K follow the wrapped DAO, and every method acts on
 * that one table.
 */
package com.nornenix.photograph.gxyxy.db;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

/**
 * 数据表操作基类
 */
public class BaseDbHelper<T, K> {
    private AbstractDao<T, K> mDao;

    public BaseDbHelper(AbstractDao<T, K> dao) {
        mDao = dao;
    }

    public void save(T item) {
        // Plain insert, so a row whose key already exists fails instead of being replaced.
        mDao.insert(item);
    }

    //插入或替换，新记录的 id 写回实体
    public void saveOrUpdate(T item) {
        mDao.insertOrReplace(item);
    }

    public void update(T item) {
        mDao.update(item);
    }

    public void update(List<T> items) {
        // Updates every item in one transaction.
        mDao.updateInTx(items);
    }

    public void delete(T item) {
        mDao.delete(item);
    }

    public void delete(List<T> items) {
        mDao.deleteInTx(items);
    }

    public void deleteByKey(K key) {
        mDao.deleteByKey(key);
    }

    public T query(K key) {
        // Returns null when no row has this key.
        return mDao.load(key);
    }

    public List<T> queryAll() {
        return mDao.loadAll();
    }

    public QueryBuilder<T> queryBuilder() {
        // Returns a new builder on each call, so conditions do not carry over between queries.
        return mDao.queryBuilder();
    }
}
