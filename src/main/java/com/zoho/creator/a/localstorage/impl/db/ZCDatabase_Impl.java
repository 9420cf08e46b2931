/*
 * Builds the SQLite open helper that Room drives. On first open it runs the table and index
 * statements from OldDbModelImplHelper and records IDENTITY_HASH; on every open it turns foreign
 * keys on and starts the invalidation tracker. The seven table names appear in three places: the
 * drop list, the clear list and the invalidation tracker, so a new table must be added to all
 * three. The six DAOs are created lazily, one per database object, and share this database for
 * their queries.
 */
package com.zoho.creator.a.localstorage.impl.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.zoho.creator.a.localstorage.impl.db.common.dao.UserDao;
import com.zoho.creator.a.localstorage.impl.db.common.dao.UserDao_Impl;
import com.zoho.creator.a.localstorage.impl.db.user.dao.AccessibleEnvironmentDao;
import com.zoho.creator.a.localstorage.impl.db.user.dao.AccessibleEnvironmentDao_Impl;
import com.zoho.creator.a.localstorage.impl.db.user.dao.CompanyLogosDao;
import com.zoho.creator.a.localstorage.impl.db.user.dao.CompanyLogosDao_Impl;
import com.zoho.creator.a.localstorage.impl.db.user.dao.FontInfoDao;
import com.zoho.creator.a.localstorage.impl.db.user.dao.FontInfoDao_Impl;
import com.zoho.creator.a.localstorage.impl.db.user.dao.WorkSpaceDao;
import com.zoho.creator.a.localstorage.impl.db.user.dao.WorkSpaceDao_Impl;
import com.zoho.creator.a.localstorage.impl.db.user.dao.ZCAppDao;
import com.zoho.creator.a.localstorage.impl.db.user.dao.ZCAppDao_Impl;
import com.zoho.creator.a.localstorage.impl.db.utils.OldDbModelImplHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Room implementation of ZCDatabase (what Room's annotation processor makes): the tables of
 * the entities at version 9, and the DAOs.
 */
public final class ZCDatabase_Impl extends ZCDatabase {
    /**
     * Written once, under the lock in the matching getter; volatile lets the unsynchronized first
     * check see a fully built DAO.
     */
    private volatile UserDao _userDao;
    private volatile WorkSpaceDao _workSpaceDao;
    private volatile CompanyLogosDao _companyLogosDao;
    private volatile ZCAppDao _zCAppDao;
    private volatile AccessibleEnvironmentDao _accessibleEnvironmentDao;
    private volatile FontInfoDao _fontInfoDao;

    /**
     * Written into room_master_table on creation and passed to RoomOpenHelper as both the identity
     * hash and the legacy hash, which it compares with the stored value on open.
     */
    private static final String IDENTITY_HASH = "6f3c1e2a9b4d4c8e9a7b5d3f1e0c2a48";

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // Version 9 is the schema version Room compares with the file's stored version to choose
        // between create, migrate and plain open.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(9) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                db.execSQL(OldDbModelImplHelper.UserTable.CREATE_QUERY);
                db.execSQL(OldDbModelImplHelper.WorkSpaceTable.CREATE_QUERY);
                // Each index statement follows its table's create statement, because an index
                // needs its table to exist.
                db.execSQL(OldDbModelImplHelper.WorkSpaceTable.INDEX_QUERY);
                db.execSQL(OldDbModelImplHelper.CompanyLogosTable.CREATE_QUERY);
                db.execSQL(OldDbModelImplHelper.ZCAppTable.CREATE_QUERY);
                db.execSQL(OldDbModelImplHelper.ZCAppTable.INDEX_QUERY);
                db.execSQL(OldDbModelImplHelper.AccessibleEnvironmentTable.CREATE_QUERY);
                db.execSQL(OldDbModelImplHelper.AccessibleEnvironmentTable.INDEX_QUERY);
                db.execSQL(OldDbModelImplHelper.FontsTable.CREATE_QUERY);
                db.execSQL(OldDbModelImplHelper.FontsTable.STYLES_CREATE_QUERY);
                // Room reads this single row (id 42) on open to compare the stored hash with
                // IDENTITY_HASH.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Tables drop in the reverse of the creation order above.
                for (String table : Arrays.asList("font_styles", "fonts", "accessible_app_environments", "zc_applications",
                        "company_logos", "workspaces", "users")) {
                    db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
                }
                // Callbacks hear about a destructive migration only after every table is gone.
                final List<? extends Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(@NonNull final SupportSQLiteDatabase db) {
                final List<? extends Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase db) {
                mDatabase = db;
                // SQLite keeps this setting per connection and leaves it off by default, so it is
                // set on every open, not just at creation.
                db.execSQL("PRAGMA foreign_keys = ON");
                internalInitInvalidationTracker(db);
                final List<? extends Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
                // Runs before migrations so that sync triggers of full-text tables do not fire
                // during schema changes.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
                // Reports the schema as valid without reading any table.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(_openCallback).build();
        // The factory from the configuration decides the actual SQLite helper; only the name and
        // the callback come from here.
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty: there are no full-text shadow tables and no views to map onto base
        // tables.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Observers are notified only of changes to the tables listed here.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "users", "workspaces", "company_logos",
                "zc_applications", "accessible_app_environments", "fonts", "font_styles");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, unless the configuration allows main-thread
        // queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            _db.execSQL("PRAGMA foreign_keys = FALSE");
            super.beginTransaction();
            for (String table : Arrays.asList("font_styles", "fonts", "accessible_app_environments", "zc_applications",
                    "company_logos", "workspaces", "users")) {
                // DELETE keeps each table and its schema and removes only the rows.
                _db.execSQL("DELETE FROM `" + table + "`");
            }
            super.setTransactionSuccessful();
        } finally {
            // The finally block runs even if a delete throws. The transaction ends, rolled back
            // when it was not marked successful, and foreign keys come back on.
            super.endTransaction();
            _db.execSQL("PRAGMA foreign_keys = TRUE");
            // The full checkpoint moves the write-ahead log into the main file before VACUUM
            // rewrites that file to reclaim the freed pages.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped while an outer
            // transaction is still open on this connection.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // The two DAO implementations shown with this class return empty lists, so neither of them
        // needs a type converter.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(UserDao.class, UserDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(WorkSpaceDao.class, WorkSpaceDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(CompanyLogosDao.class, CompanyLogosDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(ZCAppDao.class, ZCAppDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(AccessibleEnvironmentDao.class, AccessibleEnvironmentDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(FontInfoDao.class, FontInfoDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // Returns no auto-migrations, so each version step depends on the migrations the database
        // builder was given.
        return new ArrayList<Migration>();
    }

    @Override
    public UserDao userDao() {
        // Double-checked locking: the synchronized block runs only while the field is still null,
        // and the second check stops two threads from each creating a DAO. The other DAO getters
        // follow the same pattern.
        if (_userDao == null) {
            synchronized (this) {
                if (_userDao == null) {
                    _userDao = new UserDao_Impl(this);
                }
            }
        }
        return _userDao;
    }

    @Override
    public WorkSpaceDao workspaceDao() {
        if (_workSpaceDao == null) {
            synchronized (this) {
                if (_workSpaceDao == null) {
                    _workSpaceDao = new WorkSpaceDao_Impl(this);
                }
            }
        }
        return _workSpaceDao;
    }

    @Override
    public CompanyLogosDao companyLogosDao() {
        if (_companyLogosDao == null) {
            synchronized (this) {
                if (_companyLogosDao == null) {
                    _companyLogosDao = new CompanyLogosDao_Impl(this);
                }
            }
        }
        return _companyLogosDao;
    }

    @Override
    public ZCAppDao appDao() {
        if (_zCAppDao == null) {
            synchronized (this) {
                if (_zCAppDao == null) {
                    _zCAppDao = new ZCAppDao_Impl(this);
                }
            }
        }
        return _zCAppDao;
    }

    @Override
    public AccessibleEnvironmentDao accessibleEnvironmentsDao() {
        if (_accessibleEnvironmentDao == null) {
            synchronized (this) {
                if (_accessibleEnvironmentDao == null) {
                    _accessibleEnvironmentDao = new AccessibleEnvironmentDao_Impl(this);
                }
            }
        }
        return _accessibleEnvironmentDao;
    }

    @Override
    public FontInfoDao getFontsInfoDao() {
        if (_fontInfoDao == null) {
            synchronized (this) {
                if (_fontInfoDao == null) {
                    _fontInfoDao = new FontInfoDao_Impl(this);
                }
            }
        }
        return _fontInfoDao;
    }
}
