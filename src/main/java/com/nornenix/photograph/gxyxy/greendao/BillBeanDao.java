/*
 * Maps BillBean to the BILL_BEAN table in the greenDAO form: column metadata, table create and
 * drop, statement binding, and reading cursors back into entities. Insert and update use
 * bindValues, loads use readEntity, and the row id from an insert is written back through
 * updateKeyAfterInsert. Column order must match in Properties, createTable, the bind indexes and
 * the cursor offsets.
 */
package com.nornenix.photograph.gxyxy.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;

import com.nornenix.photograph.gxyxy.module.BillBean;

// 按 greenDAO 3 生成的代码形式手写。
/** 
 * DAO for table "BILL_BEAN".
*/
public class BillBeanDao extends AbstractDao<BillBean, Long> {

    public static final String TABLENAME = "BILL_BEAN";

    /**
     * Properties of entity BillBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal; bind indexes are this ordinal plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Path = new Property(2, String.class, "path", false, "PATH");
        public final static Property User = new Property(3, String.class, "user", false, "USER");
        public final static Property Bindbarcode = new Property(4, String.class, "bindbarcode", false, "BINDBARCODE");
    }

    private DaoSession daoSession;


    public BillBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is kept instead of raising an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"BILL_BEAN\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"PATH\" TEXT," + // 2: path
                "\"USER\" TEXT," + // 3: user
                "\"BINDBARCODE\" TEXT);"); // 4: bindbarcode
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BILL_BEAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BillBean entity) {
        // Clearing first makes null fields bind as SQL NULL instead of values left from the
        // previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id is left unbound, so SQLite assigns one on insert.
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(3, path);
        }
 
        String user = entity.getUser();
        if (user != null) {
            stmt.bindString(4, user);
        }
 
        String bindbarcode = entity.getBindbarcode();
        if (bindbarcode != null) {
            stmt.bindString(5, bindbarcode);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BillBean entity) {
        // Same binding as above, for the platform statement type.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(3, path);
        }
 
        String user = entity.getUser();
        if (user != null) {
            stmt.bindString(4, user);
        }
 
        String bindbarcode = entity.getBindbarcode();
        if (bindbarcode != null) {
            stmt.bindString(5, bindbarcode);
        }
    }

    @Override
    protected final void attachEntity(BillBean entity) {
        super.attachEntity(entity);
        // Gives each loaded or inserted entity the session.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the columns start after other columns in a joined cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public BillBean readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow the column order: id, name, path, user, bindbarcode.
        BillBean entity = new BillBean( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // path
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // user
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // bindbarcode
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, BillBean entity, int offset) {
        // Refills an existing entity in place, with the same null handling as the constructor
        // path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPath(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUser(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setBindbarcode(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(BillBean entity, long rowId) {
        // Writes the new row id into the entity, so a bean without an id has one after insert.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(BillBean entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(BillBean entity) {
        // A null id marks the entity as never inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Entities can be written back with update.
        return true;
    }
    
}
