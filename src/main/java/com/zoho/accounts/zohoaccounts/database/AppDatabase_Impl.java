/*
 * Concrete Room database behind AppDatabase: it creates, checks and opens a SQLite schema of four
 * tables, APPUSER, IAMOAuthTokens, MICSCache and TokenRefreshInfo, where IAMOAuthTokens and
 * MICSCache point back to APPUSER through ZUID foreign keys. Room calls createOpenHelper, and the
 * RoomOpenHelper delegate built there runs createAllTables on a new file, onValidateSchema after
 * opening or migrating, and onOpen once the database is ready. The invalidation tracker, converter
 * map and migration lists built further down are handed to the base RoomDatabase. Each DAO getter
 * lazily builds its DAO around this same instance, so all DAOs share one connection and
 * transaction state.
 */
package com.zoho.accounts.zohoaccounts.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.user.db.AppUserDao;
import app.user.db.AppUserDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each DAO field starts null and is filled on first request by its getter; the fields are volatile
 * so a thread reading one outside the lock sees a fully constructed DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  private volatile AppUserDao _userDao;

  private volatile TokenDao _tokenDao;

  private volatile MicsDao _micsDao;

  private volatile TokenRefreshDao _tokenRefreshDao;

  // Builds the SQLite open helper that Room uses for every connection; all schema creation,
  // validation and open-time setup lives in the delegate passed to RoomOpenHelper here.
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate is built for schema version 16, and the two hash strings after it are the
    // identity hashes RoomOpenHelper compares with the one stored in room_master_table, so any
    // change to the table SQL below must go with new hashes.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(16) {
      // Runs only when the database file has no schema yet; every statement uses IF NOT EXISTS, so
      // running it again on a populated file changes nothing.
      @Override
      public void createAllTables(final SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `APPUSER` (`ZUID` TEXT NOT NULL, `EMAIL` TEXT, `DISPLAYNAME` TEXT, `ONEAUTHLOGGEDIN` INTEGER NOT NULL, `LOCATION` TEXT, `ENHANCED_VERSION` INTEGER NOT NULL, `INFO_UPDATED_TIME` TEXT, `CURR_SCOPES` TEXT, `BASE_URL` TEXT, `SIGNED_IN` INTEGER NOT NULL, `STATUS` INTEGER NOT NULL, `APP_LOCK_STATUS` TEXT, `MFA_WITH_BIOMETRIC_CONFIGURED` INTEGER NOT NULL, `MFA_SETUP_COMPLETED` INTEGER NOT NULL, `LOCALE` TEXT, `GENDER` TEXT, `FIRST_NAME` TEXT, `LAST_NAME` TEXT, `TIME_ZONE` TEXT, `PROFILE_UPDATED_TIME` TEXT, `LOCATION_META` TEXT, PRIMARY KEY(`ZUID`))");
        // The unique index spans EMAIL and ZUID together, so two rows may share an EMAIL as long
        // as their ZUID differs.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_APPUSER_EMAIL_ZUID` ON `APPUSER` (`EMAIL`, `ZUID`)");
        // The token string is the primary key, and ZUID is nullable here while it is NOT NULL in
        // APPUSER.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `IAMOAuthTokens` (`ZUID` TEXT, `token` TEXT NOT NULL, `scopes` TEXT, `expiry` INTEGER NOT NULL, `type` TEXT, `apiDomain` TEXT DEFAULT '', `state` TEXT DEFAULT '', PRIMARY KEY(`token`), FOREIGN KEY(`ZUID`) REFERENCES `APPUSER`(`ZUID`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // At most one row per (type, ZUID) pair; since SQLite treats NULLs as distinct in unique
        // indexes, two tokens of type 'x' with ZUID null do not collide, but two with ZUID 'u1'
        // do.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_IAMOAuthTokens_type_ZUID` ON `IAMOAuthTokens` (`type`, `ZUID`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `MICSCache` (`ZUID` TEXT NOT NULL, `PAYLOAD_DATA` TEXT NOT NULL, `EXPIRY` INTEGER NOT NULL, PRIMARY KEY(`ZUID`), FOREIGN KEY(`ZUID`) REFERENCES `APPUSER`(`ZUID`) ON UPDATE NO ACTION ON DELETE NO ACTION )");
        // The composite key lets one ZUID hold one lastTokenRefreshTime per tokenRefreshReason,
        // for example ('u1','a') and ('u1','b') side by side; this table has no foreign key to
        // APPUSER.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `TokenRefreshInfo` (`ZUID` TEXT NOT NULL, `tokenRefreshReason` TEXT NOT NULL, `lastTokenRefreshTime` INTEGER NOT NULL, PRIMARY KEY(`ZUID`, `tokenRefreshReason`))");
        // room_master_table stores the identity hash written next, which Room reads on later opens
        // to detect a schema that does not match this code.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f596ed2e9d401a42cf2fd727243ddf24')");
      }

      // Used when Room falls back to a destructive migration; it drops all four entity tables and
      // then tells every registered callback, in registration order.
      @Override
      public void dropAllTables(final SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `APPUSER`");
        _db.execSQL("DROP TABLE IF EXISTS `IAMOAuthTokens`");
        _db.execSQL("DROP TABLE IF EXISTS `MICSCache`");
        _db.execSQL("DROP TABLE IF EXISTS `TokenRefreshInfo`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Only forwards the creation event to the registered callbacks; the tables already exist
      // because createAllTables runs first.
      @Override
      public void onCreate(final SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Order matters: mDatabase is set before anything else so the base class can use it, foreign
      // keys are switched on before the tracker or callbacks touch the data, and callbacks run
      // last on a fully prepared database.
      @Override
      public void onOpen(final SupportSQLiteDatabase _db) {
        mDatabase = _db;
        _db.execSQL("PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase _db) {
      }

      // Removes any FTS sync triggers before a migration runs so they do not fire while tables are
      // being altered.
      @Override
      public void onPreMigrate(final SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Builds the expected TableInfo for each table, reads the actual one from the database and
      // returns a failed result naming the first mismatching table, checking APPUSER,
      // IAMOAuthTokens, MICSCache and TokenRefreshInfo in that order.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsAPPUSER = new HashMap<String, TableInfo.Column>(21);
        // The Column arguments are name, SQL type, not-null flag, position in the primary key (0
        // when not part of it) and default value; they must agree exactly with the CREATE TABLE
        // text above.
        _columnsAPPUSER.put("ZUID", new TableInfo.Column("ZUID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPUSER.put("EMAIL", new TableInfo.Column("EMAIL", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPUSER.put("DISPLAYNAME", new TableInfo.Column("DISPLAYNAME", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPUSER.put("ONEAUTHLOGGEDIN", new TableInfo.Column("ONEAUTHLOGGEDIN", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPUSER.put("LOCATION", new TableInfo.Column("LOCATION", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPUSER.put("ENHANCED_VERSION", new TableInfo.Column("ENHANCED_VERSION", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPUSER.put("INFO_UPDATED_TIME", new TableInfo.Column("INFO_UPDATED_TIME", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPUSER.put("CURR_SCOPES", new TableInfo.Column("CURR_SCOPES", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPUSER.put("BASE_URL", new TableInfo.Column("BASE_URL", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPUSER.put("SIGNED_IN", new TableInfo.Column("SIGNED_IN", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPUSER.put("STATUS", new TableInfo.Column("STATUS", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPUSER.put("APP_LOCK_STATUS", new TableInfo.Column("APP_LOCK_STATUS", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPUSER.put("MFA_WITH_BIOMETRIC_CONFIGURED", new TableInfo.Column("MFA_WITH_BIOMETRIC_CONFIGURED", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPUSER.put("MFA_SETUP_COMPLETED", new TableInfo.Column("MFA_SETUP_COMPLETED", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPUSER.put("LOCALE", new TableInfo.Column("LOCALE", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPUSER.put("GENDER", new TableInfo.Column("GENDER", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPUSER.put("FIRST_NAME", new TableInfo.Column("FIRST_NAME", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPUSER.put("LAST_NAME", new TableInfo.Column("LAST_NAME", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPUSER.put("TIME_ZONE", new TableInfo.Column("TIME_ZONE", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPUSER.put("PROFILE_UPDATED_TIME", new TableInfo.Column("PROFILE_UPDATED_TIME", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAPPUSER.put("LOCATION_META", new TableInfo.Column("LOCATION_META", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAPPUSER = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAPPUSER = new HashSet<TableInfo.Index>(1);
        _indicesAPPUSER.add(new TableInfo.Index("index_APPUSER_EMAIL_ZUID", true, Arrays.asList("EMAIL", "ZUID"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoAPPUSER = new TableInfo("APPUSER", _columnsAPPUSER, _foreignKeysAPPUSER, _indicesAPPUSER);
        // TableInfo.read pulls columns, foreign keys and indices from the live database, and
        // equals compares all of them, so a missing index fails validation just as a wrong column
        // does.
        final TableInfo _existingAPPUSER = TableInfo.read(_db, "APPUSER");
        if (!_infoAPPUSER.equals(_existingAPPUSER)) {
          return new RoomOpenHelper.ValidationResult(false, "APPUSER(com.zoho.accounts.zohoaccounts.UserTable).\n"
                  + " Expected:\n" + _infoAPPUSER + "\n"
                  + " Found:\n" + _existingAPPUSER);
        }
        final HashMap<String, TableInfo.Column> _columnsIAMOAuthTokens = new HashMap<String, TableInfo.Column>(7);
        _columnsIAMOAuthTokens.put("ZUID", new TableInfo.Column("ZUID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIAMOAuthTokens.put("token", new TableInfo.Column("token", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIAMOAuthTokens.put("scopes", new TableInfo.Column("scopes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIAMOAuthTokens.put("expiry", new TableInfo.Column("expiry", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsIAMOAuthTokens.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default is the SQL literal '' with quotes, matching DEFAULT '' in the DDL; apiDomain
        // and state are the only columns with a default.
        _columnsIAMOAuthTokens.put("apiDomain", new TableInfo.Column("apiDomain", "TEXT", false, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        _columnsIAMOAuthTokens.put("state", new TableInfo.Column("state", "TEXT", false, 0, "''", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysIAMOAuthTokens = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey arguments are referenced table, delete action, update action, local columns
        // and referenced columns.
        _foreignKeysIAMOAuthTokens.add(new TableInfo.ForeignKey("APPUSER", "NO ACTION", "NO ACTION", Arrays.asList("ZUID"), Arrays.asList("ZUID")));
        final HashSet<TableInfo.Index> _indicesIAMOAuthTokens = new HashSet<TableInfo.Index>(1);
        _indicesIAMOAuthTokens.add(new TableInfo.Index("index_IAMOAuthTokens_type_ZUID", true, Arrays.asList("type", "ZUID"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoIAMOAuthTokens = new TableInfo("IAMOAuthTokens", _columnsIAMOAuthTokens, _foreignKeysIAMOAuthTokens, _indicesIAMOAuthTokens);
        final TableInfo _existingIAMOAuthTokens = TableInfo.read(_db, "IAMOAuthTokens");
        if (!_infoIAMOAuthTokens.equals(_existingIAMOAuthTokens)) {
          return new RoomOpenHelper.ValidationResult(false, "IAMOAuthTokens(com.zoho.accounts.zohoaccounts.database.TokenTable).\n"
                  + " Expected:\n" + _infoIAMOAuthTokens + "\n"
                  + " Found:\n" + _existingIAMOAuthTokens);
        }
        final HashMap<String, TableInfo.Column> _columnsMICSCache = new HashMap<String, TableInfo.Column>(3);
        _columnsMICSCache.put("ZUID", new TableInfo.Column("ZUID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMICSCache.put("PAYLOAD_DATA", new TableInfo.Column("PAYLOAD_DATA", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMICSCache.put("EXPIRY", new TableInfo.Column("EXPIRY", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMICSCache = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysMICSCache.add(new TableInfo.ForeignKey("APPUSER", "NO ACTION", "NO ACTION", Arrays.asList("ZUID"), Arrays.asList("ZUID")));
        final HashSet<TableInfo.Index> _indicesMICSCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMICSCache = new TableInfo("MICSCache", _columnsMICSCache, _foreignKeysMICSCache, _indicesMICSCache);
        final TableInfo _existingMICSCache = TableInfo.read(_db, "MICSCache");
        if (!_infoMICSCache.equals(_existingMICSCache)) {
          return new RoomOpenHelper.ValidationResult(false, "MICSCache(com.zoho.accounts.zohoaccounts.database.MicsTable).\n"
                  + " Expected:\n" + _infoMICSCache + "\n"
                  + " Found:\n" + _existingMICSCache);
        }
        final HashMap<String, TableInfo.Column> _columnsTokenRefreshInfo = new HashMap<String, TableInfo.Column>(3);
        _columnsTokenRefreshInfo.put("ZUID", new TableInfo.Column("ZUID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // ZUID has key position 1 and tokenRefreshReason position 2, matching the column order in
        // PRIMARY KEY(ZUID, tokenRefreshReason).
        _columnsTokenRefreshInfo.put("tokenRefreshReason", new TableInfo.Column("tokenRefreshReason", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTokenRefreshInfo.put("lastTokenRefreshTime", new TableInfo.Column("lastTokenRefreshTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTokenRefreshInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTokenRefreshInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTokenRefreshInfo = new TableInfo("TokenRefreshInfo", _columnsTokenRefreshInfo, _foreignKeysTokenRefreshInfo, _indicesTokenRefreshInfo);
        final TableInfo _existingTokenRefreshInfo = TableInfo.read(_db, "TokenRefreshInfo");
        if (!_infoTokenRefreshInfo.equals(_existingTokenRefreshInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "TokenRefreshInfo(com.zoho.accounts.zohoaccounts.TokenRefreshInfo).\n"
                  + " Expected:\n" + _infoTokenRefreshInfo + "\n"
                  + " Found:\n" + _existingTokenRefreshInfo);
        }
        // Reached only when all four tables match; a null message is enough for success.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f596ed2e9d401a42cf2fd727243ddf24", "db1995a5a64cc2d9875c807f0cbb4fab");
    // The file name and context come from the Room configuration; the factory in that
    // configuration decides which helper implementation is built.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Empties every table inside one transaction, keeping the schema; if any DELETE throws,
  // endTransaction runs without the success flag and all four deletes are rolled back.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the configuration allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // IAMOAuthTokens and MICSCache are cleared before APPUSER because, with foreign keys enabled
      // and NO ACTION on delete, removing an APPUSER row still referenced by those tables would
      // fail.
      _db.execSQL("DELETE FROM `IAMOAuthTokens`");
      _db.execSQL("DELETE FROM `MICSCache`");
      _db.execSQL("DELETE FROM `APPUSER`");
      _db.execSQL("DELETE FROM `TokenRefreshInfo`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  // Registers the four tables whose changes Room watches to notify observers; both maps are empty
  // because the schema has no shadow tables or views.
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "APPUSER","IAMOAuthTokens","MICSCache","TokenRefreshInfo");
  }

  // Maps each DAO type to the converter classes its implementation needs, so Room can check that
  // the database configuration provides them.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AppUserDao.class, AppUserDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(MicsDao.class, MicsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TokenDao.class, TokenDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(TokenRefreshDao.class, TokenRefreshDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs are needed, so the set is empty.
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // No auto-migrations are defined; upgrades rely on migrations supplied through the configuration
  // or on destructive fallback.
  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList(new Migration[0]);
  }

  // Double-checked lazy creation: the unlocked read returns an existing DAO quickly, and the
  // second null check inside the lock stops two threads that both saw null from each building its
  // own instance.
  @Override
  public AppUserDao getUserDao() {
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new AppUserDaoImpl(this);
        }
        return _userDao;
      }
    }
  }

  // Same lazy double-checked pattern as getUserDao, building one TokenDao_Impl bound to this
  // database.
  @Override
  public TokenDao getTokenDao() {
    if (_tokenDao != null) {
      return _tokenDao;
    } else {
      synchronized(this) {
        if(_tokenDao == null) {
          _tokenDao = new TokenDao_Impl(this);
        }
        return _tokenDao;
      }
    }
  }

  // Same lazy double-checked pattern, building one MicsDao_Impl bound to this database.
  @Override
  public MicsDao getMicsDao() {
    if (_micsDao != null) {
      return _micsDao;
    } else {
      synchronized(this) {
        if(_micsDao == null) {
          _micsDao = new MicsDao_Impl(this);
        }
        return _micsDao;
      }
    }
  }

  // Same lazy double-checked pattern, building one TokenRefreshDao_Impl bound to this database.
  @Override
  public TokenRefreshDao getTokenRefreshDao() {
    if (_tokenRefreshDao != null) {
      return _tokenRefreshDao;
    } else {
      synchronized(this) {
        if(_tokenRefreshDao == null) {
          _tokenRefreshDao = new TokenRefreshDao_Impl(this);
        }
        return _tokenRefreshDao;
      }
    }
  }
}
