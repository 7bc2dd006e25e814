/*
 * Maps UpLoadFileBean objects to rows of one SQLite table for greenDAO. It creates and drops the
 * table, binds an entity's fields to statement parameters for insert and update, and rebuilds
 * entities from cursor rows. The column order is shared by four things: the Properties ordinals,
 * the CREATE TABLE text, the bind indexes (ordinal plus one) and the cursor offsets, so all four
 * must change together. It also runs the query that loads a BillBean's images by customerId in
 * index order, building that query once and reusing it.
 */
package com.nornenix.photograph.gxyxy.greendao;

import java.util.List;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

import com.nornenix.photograph.gxyxy.module.UpLoadFileBean;

// 按 greenDAO 3 生成的代码形式手写。
/** 
 * DAO for table "UP_LOAD_FILE_BEAN".
*/
public class UpLoadFileBeanDao extends AbstractDao<UpLoadFileBean, Long> {

    public static final String TABLENAME = "UP_LOAD_FILE_BEAN";

    /**
     * Properties of entity UpLoadFileBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key and maps to the column named _id. Every other property is a
         * plain column named in upper case.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property CustomerId = new Property(1, Long.class, "customerId", false, "CUSTOMER_ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Path = new Property(3, String.class, "path", false, "PATH");
        public final static Property Md5 = new Property(4, String.class, "md5", false, "MD5");
        public final static Property ImageInfo = new Property(5, String.class, "imageInfo", false, "IMAGE_INFO");
        public final static Property Remark = new Property(6, String.class, "remark", false, "REMARK");
        /**
         * Declared as int rather than a wrapper, so this column is always written and read as a
         * number, never NULL.
         */
        public final static Property Index = new Property(7, int.class, "index", false, "INDEX");
        public final static Property Imgtype = new Property(8, String.class, "imgtype", false, "IMGTYPE");
        public final static Property Tasktype = new Property(9, String.class, "tasktype", false, "TASKTYPE");
        public final static Property Point = new Property(10, String.class, "point", false, "POINT");
    }

    /**
     * Built lazily once by _queryBillBean_Files and then reused. Building it is guarded by
     * synchronizing on this DAO.
     */
    private Query<UpLoadFileBean> billBean_FilesQuery;

    public UpLoadFileBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing when the table already exists instead
        // of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INDEX is quoted because it is an SQL keyword. MD5 is UNIQUE, so inserting a second row
        // with the same md5 fails with a constraint error, while SQLite lets any number of rows
        // hold NULL there.
        db.execSQL("CREATE TABLE " + constraint + "\"UP_LOAD_FILE_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"CUSTOMER_ID\" INTEGER," + // 1: customerId
                "\"NAME\" TEXT," + // 2: name
                "\"PATH\" TEXT," + // 3: path
                "\"MD5\" TEXT UNIQUE ," + // 4: md5
                "\"IMAGE_INFO\" TEXT," + // 5: imageInfo
                "\"REMARK\" TEXT," + // 6: remark
                "\"INDEX\" INTEGER NOT NULL ," + // 7: index
                "\"IMGTYPE\" TEXT," + // 8: imgtype
                "\"TASKTYPE\" TEXT," + // 9: tasktype
                "\"POINT\" TEXT);"); // 10: point
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"UP_LOAD_FILE_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, UpLoadFileBean entity) {
        // Clearing first matters because the statement is reused. Any field left unbound below is
        // sent as NULL rather than the previous entity's value.
        stmt.clearBindings();
 
        // A null id is left unbound, so on insert SQLite's AUTOINCREMENT assigns the key.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long customerId = entity.getCustomerId();
        if (customerId != null) {
            stmt.bindLong(2, customerId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(4, path);
        }
 
        String md5 = entity.getMd5();
        if (md5 != null) {
            stmt.bindString(5, md5);
        }
 
        String imageInfo = entity.getImageInfo();
        if (imageInfo != null) {
            stmt.bindString(6, imageInfo);
        }
 
        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(7, remark);
        }
        // Index is a primitive and is bound unconditionally, matching the NOT NULL column.
        stmt.bindLong(8, entity.getIndex());
 
        String imgtype = entity.getImgtype();
        if (imgtype != null) {
            stmt.bindString(9, imgtype);
        }
 
        String tasktype = entity.getTasktype();
        if (tasktype != null) {
            stmt.bindString(10, tasktype);
        }
 
        String point = entity.getPoint();
        if (point != null) {
            stmt.bindString(11, point);
        }
    }

    /**
     * Performs the same binding as the overload above, but for a raw Android SQLiteStatement. The
     * two must stay identical in indexes and null handling, or rows written by the two paths would
     * differ.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, UpLoadFileBean entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long customerId = entity.getCustomerId();
        if (customerId != null) {
            stmt.bindLong(2, customerId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(4, path);
        }
 
        String md5 = entity.getMd5();
        if (md5 != null) {
            stmt.bindString(5, md5);
        }
 
        String imageInfo = entity.getImageInfo();
        if (imageInfo != null) {
            stmt.bindString(6, imageInfo);
        }
 
        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(7, remark);
        }
        stmt.bindLong(8, entity.getIndex());
 
        String imgtype = entity.getImgtype();
        if (imgtype != null) {
            stmt.bindString(9, imgtype);
        }
 
        String tasktype = entity.getTasktype();
        if (tasktype != null) {
            stmt.bindString(10, tasktype);
        }
 
        String point = entity.getPoint();
        if (point != null) {
            stmt.bindString(11, point);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block. The offset lets that block start
        // later in the row, as in joined queries.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public UpLoadFileBean readEntity(Cursor cursor, int offset) {
        // Each nullable column becomes null when the cursor holds SQL NULL. Index at offset 7 is
        // read directly as an int, so it becomes 0 if the value were ever absent.
        UpLoadFileBean entity = new UpLoadFileBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // customerId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // path
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // md5
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // imageInfo
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // remark
            cursor.getInt(offset + 7), // index
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // imgtype
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // tasktype
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // point
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, UpLoadFileBean entity, int offset) {
        // Refills an existing instance in place, using the same column mapping as the constructor
        // path above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCustomerId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMd5(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setImageInfo(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setRemark(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setIndex(cursor.getInt(offset + 7));
        entity.setImgtype(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setTasktype(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setPoint(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(UpLoadFileBean entity, long rowId) {
        // Copies the SQLite row id into the entity after insert, so a new entity learns the id
        // that AUTOINCREMENT chose.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(UpLoadFileBean entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(UpLoadFileBean entity) {
        // Unlike getKey, this reads from the entity directly, so it expects a non-null argument.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "files" to-many relationship of BillBean. */
    public List<UpLoadFileBean> _queryBillBean_Files(Long customerId) {
        // The lock only covers building the shared query once. Running the query happens outside
        // it.
        synchronized (this) {
            if (billBean_FilesQuery == null) {
                QueryBuilder<UpLoadFileBean> queryBuilder = queryBuilder();
                // eq(null) leaves a parameter slot at position 0, which each call fills with the
                // BillBean id.
                queryBuilder.where(Properties.CustomerId.eq(null));
                // Raw ordering on the quoted INDEX column of the table alias T returns images by
                // ascending index. For example, rows with index 2, 0, 1 come back as 0, 1, 2.
                queryBuilder.orderRaw("T.'INDEX' ASC");
                billBean_FilesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a query instance for the calling thread, so setting the
        // parameter here does not disturb a concurrent call on another thread.
        Query<UpLoadFileBean> query = billBean_FilesQuery.forCurrentThread();
        query.setParameter(0, customerId);
        return query.list();
    }

}
