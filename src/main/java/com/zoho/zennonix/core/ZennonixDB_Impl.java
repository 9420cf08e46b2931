/*
 * Implements the concrete Room database behind ZennonixDB: it declares the SQLite schema for ten
 * tables, checks an existing database file against that schema, wipes all rows on request and
 * hands out one lazily built DAO per accessor. Room calls createOpenHelper to obtain the open
 * helper. The RoomOpenHelper built there calls back into the delegate to create tables on a fresh
 * file, to drop them on a destructive migration, to validate the schema after creation or
 * migration, and to finish setup on every open. The CREATE statements, the expected column maps,
 * the drop list, the delete list and the invalidation tracker's table list all name the same
 * tables and columns, so a change to one must be mirrored in the others or validation fails at
 * open time.
 */
package com.zoho.zennonix.core;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.crash.ZennonixDBTypeMapping;
import dao.CrashStatsDao;
import app.crash.CrashStatsDaoBase;
import app.crash.CrashStatsDaoImpl;
import dao.JwtInfoDao;
import dao.JwtInfoDaoImpl;
import app.session2.DeviceInfoDao;
import app.session2.DeviceInfoDaoImpl;
import engagement.EngagementCrashStatsDao;
import engagement.EngagementCrashStatsDaoImpl;
import feedback.AttachmentDao;
import feedback.AttachmentDaoImpl;
import feedback.FeedbackDao;
import feedback.FeedbackDaoImpl;
import zennonix.push.NonFatalStatsDao;
import push.NonFatalStatsDaoImpl;
import app.session.EngagementStatsDao;
import session.EngagementStatsDaoImpl;
import app.zennonix.user.PNStatsDao;
import app.zennonix.user.UserInfoDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ZennonixDB_Impl extends ZennonixDB {
  /**
   * Each DAO field starts null and is filled on first use by its accessor below; volatile makes a
   * fully built instance visible to other threads that read the field outside the lock.
   */
  private volatile DeviceInfoDao _deviceInfoDao;

  private volatile PNStatsDao _pNStatsDao;

  private volatile EngagementStatsDao _engagementStatsDao;

  /**
   * Holds the EngagementCrashStatsDao instance returned by engagementCrashStatsDao(); the
   * CrashStatsDao instance lives separately in _crashStatsDao_1, so the two are not
   * interchangeable despite the similar names.
   */
  private volatile EngagementCrashStatsDao _crashStatsDao;

  private volatile JwtInfoDao _jwtInfoDao;

  private volatile CrashStatsDao _crashStatsDao_1;

  private volatile FeedbackDao _feedbackDao;

  private volatile AttachmentDao _attachmentDao;

  private volatile NonFatalStatsDao _nonFatalStatsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The Delegate's argument 10 is the schema version. RoomOpenHelper compares it with the
    // version stored in the file and runs the migrations from the configuration (or a destructive
    // rebuild) when they differ. The two hash strings passed after the delegate are the identity
    // hash it checks against room_master_table on open; the first must match the literal inserted
    // in createAllTables.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(10) {
      // Runs only when the file has no tables yet; every statement uses IF NOT EXISTS, so a rerun
      // on a partly built file skips the tables that already exist instead of failing.
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Every column is NOT NULL, so an insert that leaves any field null is rejected by SQLite.
        // rowId uses AUTOINCREMENT, so SQLite never hands out an id again after its row is
        // deleted; other tables store such ids in plain integer columns, and no reuse keeps an old
        // reference from silently pointing at a new row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ZennonixDeviceInfo` (`uuid` TEXT NOT NULL, `model` TEXT NOT NULL, `deviceType` TEXT NOT NULL, `appVersionName` TEXT NOT NULL, `appVersionCode` TEXT NOT NULL, `serviceProvider` TEXT NOT NULL, `timeZone` TEXT NOT NULL, `ram` TEXT NOT NULL, `rom` TEXT NOT NULL, `osVersion` TEXT NOT NULL, `screenWidth` TEXT NOT NULL, `screenHeight` TEXT NOT NULL, `zennonixAppVersionId` TEXT NOT NULL, `zennonixAppReleaseVersionId` TEXT NOT NULL, `zennonixPlatformId` TEXT NOT NULL, `zennonixFrameworkId` TEXT NOT NULL, `zennonixAaid` TEXT NOT NULL, `zennonixApid` TEXT NOT NULL, `zennonixMapId` TEXT NOT NULL, `zennonixRsaKey` TEXT NOT NULL, `isDirty` INTEGER NOT NULL, `isAnonDirty` INTEGER NOT NULL, `isValid` INTEGER NOT NULL, `deviceTypeId` INTEGER NOT NULL, `timeZoneId` INTEGER NOT NULL, `modelId` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `anonymousId` TEXT NOT NULL, `osVersionId` INTEGER NOT NULL, `flagTime` INTEGER NOT NULL, `os` TEXT NOT NULL, `rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        // mappedDeviceId is a text primary key, so the table holds at most one row per mapped id;
        // a second row with the same id conflicts with the first.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ZennonixJwtInfo` (`mappedDeviceId` TEXT NOT NULL, `authToken` TEXT NOT NULL, `fetchedTimeInMillis` INTEGER NOT NULL, `isAnonymous` INTEGER NOT NULL, `anonymousIdTime` INTEGER NOT NULL, `mappedIdForRefresh` TEXT NOT NULL, `mappedUserIds` TEXT NOT NULL, PRIMARY KEY(`mappedDeviceId`))");
        // userProperties is the only nullable column in the whole schema; its validation entry
        // below is built with notNull false to match.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ZennonixUserInfo` (`userId` TEXT NOT NULL, `appVersionId` TEXT NOT NULL, `isCurrent` INTEGER NOT NULL, `rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `zennonixUserId` TEXT NOT NULL, `orgId` TEXT NOT NULL, `zennonixOrgId` TEXT NOT NULL, `fromOldSDK` INTEGER NOT NULL, `isCustomerTracked` INTEGER NOT NULL, `userProperties` TEXT)");
        // The unique index allows each (userId, orgId) pair once: inserting ("u1","o1") twice
        // violates it, while ("u1","o1") and ("u1","o2") can both exist.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ZennonixUserInfo_userId_orgId` ON `ZennonixUserInfo` (`userId`, `orgId`)");
        // deviceRowId and userRowId are plain integers with no foreign key, so deleting a device
        // or user row leaves these rows in place; retryCount and the two attempt timestamps are
        // columns the stats tables share.
        db.execSQL("CREATE TABLE IF NOT EXISTS `EngagementStats` (`deviceRowId` INTEGER NOT NULL, `userRowId` INTEGER NOT NULL, `rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionStartTime` INTEGER NOT NULL, `statsJson` TEXT NOT NULL, `syncFailedCounter` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `firstAttemptTimestamp` INTEGER NOT NULL, `lastAttemptTimestamp` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `NonFatalStats` (`deviceRowId` INTEGER NOT NULL, `userRowId` INTEGER NOT NULL, `sessionId` INTEGER NOT NULL, `rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `nonFatalJson` TEXT NOT NULL, `syncFailedCounter` INTEGER NOT NULL, `sessionStartTime` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `firstAttemptTimestamp` INTEGER NOT NULL, `lastAttemptTimestamp` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `CrashStats` (`deviceRowId` INTEGER NOT NULL, `userRowId` INTEGER NOT NULL, `rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `crashJson` TEXT NOT NULL, `syncFailedCounter` INTEGER NOT NULL, `sessionStartTime` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `firstAttemptTimestamp` INTEGER NOT NULL, `lastAttemptTimestamp` INTEGER NOT NULL)");
        // FeedbackEntity rows are referenced from AttachmentEntity.feedbackRowId, again without a
        // foreign key, so attachments are not removed when their feedback row is.
        db.execSQL("CREATE TABLE IF NOT EXISTS `FeedbackEntity` (`deviceRowId` INTEGER NOT NULL, `userRowId` INTEGER NOT NULL, `rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `feedbackId` INTEGER NOT NULL, `feedInfoJson` TEXT NOT NULL, `guestMam` TEXT NOT NULL, `syncFailedCounter` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `AttachmentEntity` (`feedbackRowId` INTEGER NOT NULL, `rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fileUri` TEXT NOT NULL, `isLogFile` INTEGER NOT NULL, `isDiagnosticsFile` INTEGER NOT NULL, `isImageFile` INTEGER NOT NULL, `syncFailedCounter` INTEGER NOT NULL)");
        // ANRStats carries the same retry columns as the other stats tables plus its own timeStamp
        // column; it is created, validated, dropped, cleared and tracked like the rest.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ANRStats` (`deviceRowId` INTEGER NOT NULL, `userRowId` INTEGER NOT NULL, `timeStamp` INTEGER NOT NULL, `rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `anrJson` TEXT NOT NULL, `syncFailedCounter` INTEGER NOT NULL, `sessionStartTime` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `firstAttemptTimestamp` INTEGER NOT NULL, `lastAttemptTimestamp` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `PNStats` (`rowId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceRowId` INTEGER NOT NULL, `isAnon` INTEGER NOT NULL, `status` INTEGER NOT NULL, `timeStamp` INTEGER NOT NULL, `notificationId` INTEGER NOT NULL, `syncFailedCounter` INTEGER NOT NULL)");
        // room_master_table holds a single row with id 42; INSERT OR REPLACE keeps it at one row
        // and stores the identity hash that later opens compare against.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '604ca822edc81379206ca257df7be2f3')");
      }

      // Called on a destructive migration: all ten tables are removed, and RoomOpenHelper then
      // rebuilds them through createAllTables, so every row is lost. The drop list must name every
      // table, or a stale table would survive and make the following CREATE IF NOT EXISTS keep its
      // old layout.
      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `ZennonixDeviceInfo`");
        db.execSQL("DROP TABLE IF EXISTS `ZennonixJwtInfo`");
        db.execSQL("DROP TABLE IF EXISTS `ZennonixUserInfo`");
        db.execSQL("DROP TABLE IF EXISTS `EngagementStats`");
        db.execSQL("DROP TABLE IF EXISTS `NonFatalStats`");
        db.execSQL("DROP TABLE IF EXISTS `CrashStats`");
        db.execSQL("DROP TABLE IF EXISTS `FeedbackEntity`");
        db.execSQL("DROP TABLE IF EXISTS `AttachmentEntity`");
        db.execSQL("DROP TABLE IF EXISTS `ANRStats`");
        db.execSQL("DROP TABLE IF EXISTS `PNStats`");
        // mCallbacks holds the callbacks supplied when the database was built and can be null when
        // none were given, hence the guard before each loop here and below.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            // Callbacks hear about the destructive rebuild only after the tables are gone, so they
            // can react to the empty state.
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      // Runs after createAllTables has built the tables, so the callbacks see a complete, empty
      // schema.
      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      // Runs on every open, including the first.
      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // mDatabase must be set before the tracker is set up and before callbacks run, because
        // both may query through the database object.
        mDatabase = db;
        // Sets up the invalidation tracker's bookkeeping on this connection so that writes to the
        // tables listed in createInvalidationTracker can notify observers; callbacks run
        // afterwards, so their writes are tracked too.
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
      }

      // No table here is declared for full-text search, so this step only removes any full-text
      // sync triggers that a migration may have left behind.
      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // For each table in turn, builds the expected layout, reads the real one from the file with
      // TableInfo.read and compares the two. The first mismatch returns an invalid result whose
      // message lists both layouts, and RoomOpenHelper treats that as a failed open; tables after
      // it are not checked.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // The capacity 32 equals the number of columns put into this map. In each Column, the
        // arguments are name, declared type, not-null flag, position in the primary key (0 means
        // not part of it), default value and origin.
        final HashMap<String, TableInfo.Column> _columnsZennonixDeviceInfo = new HashMap<String, TableInfo.Column>(32);
        _columnsZennonixDeviceInfo.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("model", new TableInfo.Column("model", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("deviceType", new TableInfo.Column("deviceType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("appVersionName", new TableInfo.Column("appVersionName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("appVersionCode", new TableInfo.Column("appVersionCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("serviceProvider", new TableInfo.Column("serviceProvider", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("timeZone", new TableInfo.Column("timeZone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("ram", new TableInfo.Column("ram", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("rom", new TableInfo.Column("rom", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("osVersion", new TableInfo.Column("osVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("screenWidth", new TableInfo.Column("screenWidth", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("screenHeight", new TableInfo.Column("screenHeight", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("zennonixAppVersionId", new TableInfo.Column("zennonixAppVersionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("zennonixAppReleaseVersionId", new TableInfo.Column("zennonixAppReleaseVersionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("zennonixPlatformId", new TableInfo.Column("zennonixPlatformId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("zennonixFrameworkId", new TableInfo.Column("zennonixFrameworkId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("zennonixAaid", new TableInfo.Column("zennonixAaid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("zennonixApid", new TableInfo.Column("zennonixApid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("zennonixMapId", new TableInfo.Column("zennonixMapId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("zennonixRsaKey", new TableInfo.Column("zennonixRsaKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("isDirty", new TableInfo.Column("isDirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("isAnonDirty", new TableInfo.Column("isAnonDirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("isValid", new TableInfo.Column("isValid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("deviceTypeId", new TableInfo.Column("deviceTypeId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("timeZoneId", new TableInfo.Column("timeZoneId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("modelId", new TableInfo.Column("modelId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("anonymousId", new TableInfo.Column("anonymousId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("osVersionId", new TableInfo.Column("osVersionId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("flagTime", new TableInfo.Column("flagTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixDeviceInfo.put("os", new TableInfo.Column("os", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // rowId is the only column with primary-key position 1, matching the single-column INTEGER
        // PRIMARY KEY in the CREATE statement.
        _columnsZennonixDeviceInfo.put("rowId", new TableInfo.Column("rowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty foreign-key and index sets mean the file must have none for this table; an extra
        // index added by hand would count as a mismatch.
        final HashSet<TableInfo.ForeignKey> _foreignKeysZennonixDeviceInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesZennonixDeviceInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoZennonixDeviceInfo = new TableInfo("ZennonixDeviceInfo", _columnsZennonixDeviceInfo, _foreignKeysZennonixDeviceInfo, _indicesZennonixDeviceInfo);
        final TableInfo _existingZennonixDeviceInfo = TableInfo.read(db, "ZennonixDeviceInfo");
        // Equality compares the table name, columns, foreign keys and indices, so a renamed
        // column, a changed type or a flipped NOT NULL all fail here.
        if (!_infoZennonixDeviceInfo.equals(_existingZennonixDeviceInfo)) {
          // The message joins the entity name with the expected and found layouts, which is what
          // appears when opening fails and shows exactly which part differs.
          return new RoomOpenHelper.ValidationResult(false, "ZennonixDeviceInfo(com.zoho.zennonix.core.device.ZennonixDeviceInfo).\n"
                  + " Expected:\n" + _infoZennonixDeviceInfo + "\n"
                  + " Found:\n" + _existingZennonixDeviceInfo);
        }
        // mappedDeviceId has primary-key position 1 here, matching its PRIMARY KEY clause; unlike
        // the other tables, no integer rowId exists in this one.
        final HashMap<String, TableInfo.Column> _columnsZennonixJwtInfo = new HashMap<String, TableInfo.Column>(7);
        _columnsZennonixJwtInfo.put("mappedDeviceId", new TableInfo.Column("mappedDeviceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixJwtInfo.put("authToken", new TableInfo.Column("authToken", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixJwtInfo.put("fetchedTimeInMillis", new TableInfo.Column("fetchedTimeInMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixJwtInfo.put("isAnonymous", new TableInfo.Column("isAnonymous", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixJwtInfo.put("anonymousIdTime", new TableInfo.Column("anonymousIdTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixJwtInfo.put("mappedIdForRefresh", new TableInfo.Column("mappedIdForRefresh", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixJwtInfo.put("mappedUserIds", new TableInfo.Column("mappedUserIds", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysZennonixJwtInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesZennonixJwtInfo = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoZennonixJwtInfo = new TableInfo("ZennonixJwtInfo", _columnsZennonixJwtInfo, _foreignKeysZennonixJwtInfo, _indicesZennonixJwtInfo);
        final TableInfo _existingZennonixJwtInfo = TableInfo.read(db, "ZennonixJwtInfo");
        if (!_infoZennonixJwtInfo.equals(_existingZennonixJwtInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "ZennonixJwtInfo(com.zoho.zennonix.core.jwt.ZennonixJwtInfo).\n"
                  + " Expected:\n" + _infoZennonixJwtInfo + "\n"
                  + " Found:\n" + _existingZennonixJwtInfo);
        }
        // Ten columns, one of them nullable, plus the one unique index declared below.
        final HashMap<String, TableInfo.Column> _columnsZennonixUserInfo = new HashMap<String, TableInfo.Column>(10);
        _columnsZennonixUserInfo.put("userId", new TableInfo.Column("userId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixUserInfo.put("appVersionId", new TableInfo.Column("appVersionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixUserInfo.put("isCurrent", new TableInfo.Column("isCurrent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixUserInfo.put("rowId", new TableInfo.Column("rowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixUserInfo.put("zennonixUserId", new TableInfo.Column("zennonixUserId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixUserInfo.put("orgId", new TableInfo.Column("orgId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixUserInfo.put("zennonixOrgId", new TableInfo.Column("zennonixOrgId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixUserInfo.put("fromOldSDK", new TableInfo.Column("fromOldSDK", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsZennonixUserInfo.put("isCustomerTracked", new TableInfo.Column("isCustomerTracked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // notNull false matches the bare TEXT declaration; setting it to true here without
        // changing the CREATE statement would make every existing file fail validation.
        _columnsZennonixUserInfo.put("userProperties", new TableInfo.Column("userProperties", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysZennonixUserInfo = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesZennonixUserInfo = new HashSet<TableInfo.Index>(1);
        // The index must match on name, uniqueness, column order and sort order; a file whose
        // index covers (orgId, userId) instead, or lacks the index, fails the comparison.
        _indicesZennonixUserInfo.add(new TableInfo.Index("index_ZennonixUserInfo_userId_orgId", true, Arrays.asList("userId", "orgId"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoZennonixUserInfo = new TableInfo("ZennonixUserInfo", _columnsZennonixUserInfo, _foreignKeysZennonixUserInfo, _indicesZennonixUserInfo);
        final TableInfo _existingZennonixUserInfo = TableInfo.read(db, "ZennonixUserInfo");
        if (!_infoZennonixUserInfo.equals(_existingZennonixUserInfo)) {
          return new RoomOpenHelper.ValidationResult(false, "ZennonixUserInfo(com.zoho.zennonix.core.user.ZennonixUserInfo).\n"
                  + " Expected:\n" + _infoZennonixUserInfo + "\n"
                  + " Found:\n" + _existingZennonixUserInfo);
        }
        // Nine columns; the session, sync and retry columns repeat in NonFatalStats, CrashStats
        // and ANRStats, so a change to one of these shapes is often needed in all of them.
        final HashMap<String, TableInfo.Column> _columnsEngagementStats = new HashMap<String, TableInfo.Column>(9);
        _columnsEngagementStats.put("deviceRowId", new TableInfo.Column("deviceRowId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEngagementStats.put("userRowId", new TableInfo.Column("userRowId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEngagementStats.put("rowId", new TableInfo.Column("rowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEngagementStats.put("sessionStartTime", new TableInfo.Column("sessionStartTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEngagementStats.put("statsJson", new TableInfo.Column("statsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEngagementStats.put("syncFailedCounter", new TableInfo.Column("syncFailedCounter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEngagementStats.put("retryCount", new TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEngagementStats.put("firstAttemptTimestamp", new TableInfo.Column("firstAttemptTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEngagementStats.put("lastAttemptTimestamp", new TableInfo.Column("lastAttemptTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEngagementStats = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEngagementStats = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEngagementStats = new TableInfo("EngagementStats", _columnsEngagementStats, _foreignKeysEngagementStats, _indicesEngagementStats);
        final TableInfo _existingEngagementStats = TableInfo.read(db, "EngagementStats");
        if (!_infoEngagementStats.equals(_existingEngagementStats)) {
          return new RoomOpenHelper.ValidationResult(false, "EngagementStats(com.zoho.zennonix.core.engage.EngagementStats).\n"
                  + " Expected:\n" + _infoEngagementStats + "\n"
                  + " Found:\n" + _existingEngagementStats);
        }
        // Like EngagementStats but with an extra sessionId column and nonFatalJson in place of
        // statsJson, for ten columns in total.
        final HashMap<String, TableInfo.Column> _columnsNonFatalStats = new HashMap<String, TableInfo.Column>(10);
        _columnsNonFatalStats.put("deviceRowId", new TableInfo.Column("deviceRowId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNonFatalStats.put("userRowId", new TableInfo.Column("userRowId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNonFatalStats.put("sessionId", new TableInfo.Column("sessionId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNonFatalStats.put("rowId", new TableInfo.Column("rowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNonFatalStats.put("nonFatalJson", new TableInfo.Column("nonFatalJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNonFatalStats.put("syncFailedCounter", new TableInfo.Column("syncFailedCounter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNonFatalStats.put("sessionStartTime", new TableInfo.Column("sessionStartTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNonFatalStats.put("retryCount", new TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNonFatalStats.put("firstAttemptTimestamp", new TableInfo.Column("firstAttemptTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNonFatalStats.put("lastAttemptTimestamp", new TableInfo.Column("lastAttemptTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNonFatalStats = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNonFatalStats = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNonFatalStats = new TableInfo("NonFatalStats", _columnsNonFatalStats, _foreignKeysNonFatalStats, _indicesNonFatalStats);
        final TableInfo _existingNonFatalStats = TableInfo.read(db, "NonFatalStats");
        if (!_infoNonFatalStats.equals(_existingNonFatalStats)) {
          return new RoomOpenHelper.ValidationResult(false, "NonFatalStats(com.zoho.zennonix.core.exceptions.NonFatalStats).\n"
                  + " Expected:\n" + _infoNonFatalStats + "\n"
                  + " Found:\n" + _existingNonFatalStats);
        }
        // Same nine-column shape as EngagementStats, with crashJson as its text payload.
        final HashMap<String, TableInfo.Column> _columnsCrashStats = new HashMap<String, TableInfo.Column>(9);
        _columnsCrashStats.put("deviceRowId", new TableInfo.Column("deviceRowId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCrashStats.put("userRowId", new TableInfo.Column("userRowId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCrashStats.put("rowId", new TableInfo.Column("rowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCrashStats.put("crashJson", new TableInfo.Column("crashJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCrashStats.put("syncFailedCounter", new TableInfo.Column("syncFailedCounter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCrashStats.put("sessionStartTime", new TableInfo.Column("sessionStartTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCrashStats.put("retryCount", new TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCrashStats.put("firstAttemptTimestamp", new TableInfo.Column("firstAttemptTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCrashStats.put("lastAttemptTimestamp", new TableInfo.Column("lastAttemptTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCrashStats = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCrashStats = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCrashStats = new TableInfo("CrashStats", _columnsCrashStats, _foreignKeysCrashStats, _indicesCrashStats);
        final TableInfo _existingCrashStats = TableInfo.read(db, "CrashStats");
        if (!_infoCrashStats.equals(_existingCrashStats)) {
          return new RoomOpenHelper.ValidationResult(false, "CrashStats(com.zoho.zennonix.core.exceptions.CrashStats).\n"
                  + " Expected:\n" + _infoCrashStats + "\n"
                  + " Found:\n" + _existingCrashStats);
        }
        // Seven columns; guestMam and feedInfoJson are both required text, while no retry or
        // timestamp columns exist here.
        final HashMap<String, TableInfo.Column> _columnsFeedbackEntity = new HashMap<String, TableInfo.Column>(7);
        _columnsFeedbackEntity.put("deviceRowId", new TableInfo.Column("deviceRowId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackEntity.put("userRowId", new TableInfo.Column("userRowId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackEntity.put("rowId", new TableInfo.Column("rowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackEntity.put("feedbackId", new TableInfo.Column("feedbackId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackEntity.put("feedInfoJson", new TableInfo.Column("feedInfoJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackEntity.put("guestMam", new TableInfo.Column("guestMam", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFeedbackEntity.put("syncFailedCounter", new TableInfo.Column("syncFailedCounter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFeedbackEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFeedbackEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFeedbackEntity = new TableInfo("FeedbackEntity", _columnsFeedbackEntity, _foreignKeysFeedbackEntity, _indicesFeedbackEntity);
        final TableInfo _existingFeedbackEntity = TableInfo.read(db, "FeedbackEntity");
        if (!_infoFeedbackEntity.equals(_existingFeedbackEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "FeedbackEntity(com.zoho.zennonix.core.feedback.FeedbackEntity).\n"
                  + " Expected:\n" + _infoFeedbackEntity + "\n"
                  + " Found:\n" + _existingFeedbackEntity);
        }
        // Attachments carry three integer flag columns and link to feedback only through the plain
        // feedbackRowId integer.
        final HashMap<String, TableInfo.Column> _columnsAttachmentEntity = new HashMap<String, TableInfo.Column>(7);
        _columnsAttachmentEntity.put("feedbackRowId", new TableInfo.Column("feedbackRowId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachmentEntity.put("rowId", new TableInfo.Column("rowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachmentEntity.put("fileUri", new TableInfo.Column("fileUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachmentEntity.put("isLogFile", new TableInfo.Column("isLogFile", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachmentEntity.put("isDiagnosticsFile", new TableInfo.Column("isDiagnosticsFile", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachmentEntity.put("isImageFile", new TableInfo.Column("isImageFile", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAttachmentEntity.put("syncFailedCounter", new TableInfo.Column("syncFailedCounter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAttachmentEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAttachmentEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAttachmentEntity = new TableInfo("AttachmentEntity", _columnsAttachmentEntity, _foreignKeysAttachmentEntity, _indicesAttachmentEntity);
        final TableInfo _existingAttachmentEntity = TableInfo.read(db, "AttachmentEntity");
        if (!_infoAttachmentEntity.equals(_existingAttachmentEntity)) {
          return new RoomOpenHelper.ValidationResult(false, "AttachmentEntity(com.zoho.zennonix.core.feedback.AttachmentEntity).\n"
                  + " Expected:\n" + _infoAttachmentEntity + "\n"
                  + " Found:\n" + _existingAttachmentEntity);
        }
        // Ten columns: the crash-style shape plus its own timeStamp column.
        final HashMap<String, TableInfo.Column> _columnsANRStats = new HashMap<String, TableInfo.Column>(10);
        _columnsANRStats.put("deviceRowId", new TableInfo.Column("deviceRowId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsANRStats.put("userRowId", new TableInfo.Column("userRowId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsANRStats.put("timeStamp", new TableInfo.Column("timeStamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsANRStats.put("rowId", new TableInfo.Column("rowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsANRStats.put("anrJson", new TableInfo.Column("anrJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsANRStats.put("syncFailedCounter", new TableInfo.Column("syncFailedCounter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsANRStats.put("sessionStartTime", new TableInfo.Column("sessionStartTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsANRStats.put("retryCount", new TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsANRStats.put("firstAttemptTimestamp", new TableInfo.Column("firstAttemptTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsANRStats.put("lastAttemptTimestamp", new TableInfo.Column("lastAttemptTimestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysANRStats = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesANRStats = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoANRStats = new TableInfo("ANRStats", _columnsANRStats, _foreignKeysANRStats, _indicesANRStats);
        final TableInfo _existingANRStats = TableInfo.read(db, "ANRStats");
        if (!_infoANRStats.equals(_existingANRStats)) {
          return new RoomOpenHelper.ValidationResult(false, "ANRStats(com.zoho.zennonix.core.exceptions.ANRStats).\n"
                  + " Expected:\n" + _infoANRStats + "\n"
                  + " Found:\n" + _existingANRStats);
        }
        // Seven columns, with rowId listed first to match its position in the CREATE statement;
        // the map's key order does not matter for equality.
        final HashMap<String, TableInfo.Column> _columnsPNStats = new HashMap<String, TableInfo.Column>(7);
        _columnsPNStats.put("rowId", new TableInfo.Column("rowId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPNStats.put("deviceRowId", new TableInfo.Column("deviceRowId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPNStats.put("isAnon", new TableInfo.Column("isAnon", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPNStats.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPNStats.put("timeStamp", new TableInfo.Column("timeStamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPNStats.put("notificationId", new TableInfo.Column("notificationId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPNStats.put("syncFailedCounter", new TableInfo.Column("syncFailedCounter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPNStats = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPNStats = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPNStats = new TableInfo("PNStats", _columnsPNStats, _foreignKeysPNStats, _indicesPNStats);
        final TableInfo _existingPNStats = TableInfo.read(db, "PNStats");
        if (!_infoPNStats.equals(_existingPNStats)) {
          return new RoomOpenHelper.ValidationResult(false, "PNStats(com.zoho.zennonix.pns.PNStats).\n"
                  + " Expected:\n" + _infoPNStats + "\n"
                  + " Found:\n" + _existingPNStats);
        }
        // Reached only when all ten tables matched their expected layouts.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "604ca822edc81379206ca257df7be2f3", "0ff0f9a3d603a0d8627122693ddfebb8");
    // The configuration ties the database file name and the RoomOpenHelper callback to the factory
    // supplied in the Room configuration; the factory decides which SQLite implementation actually
    // opens the file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  /**
   * Lists the ten table names whose writes notify observers; a table left out of this list would
   * change without any observer hearing of it. Both maps stay empty because no full-text shadow
   * tables or views are declared.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ZennonixDeviceInfo","ZennonixJwtInfo","ZennonixUserInfo","EngagementStats","NonFatalStats","CrashStats","FeedbackEntity","AttachmentEntity","ANRStats","PNStats");
  }

  /**
   * Deletes every row from every table while keeping the schema and the schema version.
   */
  @Override
  public void clearAllTables() {
    // Rejects calls on the main thread unless the database was built to allow main-thread queries,
    // since the deletes and the VACUUM below can take a long time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // The deletes run in one transaction: if any of them throws, setTransactionSuccessful is never
    // reached and endTransaction rolls all of them back, so no table is left half cleared.
    try {
      super.beginTransaction();
      // No foreign keys are declared, so the order of the deletes places no constraint on them.
      _db.execSQL("DELETE FROM `ZennonixDeviceInfo`");
      _db.execSQL("DELETE FROM `ZennonixJwtInfo`");
      _db.execSQL("DELETE FROM `ZennonixUserInfo`");
      _db.execSQL("DELETE FROM `EngagementStats`");
      _db.execSQL("DELETE FROM `NonFatalStats`");
      _db.execSQL("DELETE FROM `CrashStats`");
      _db.execSQL("DELETE FROM `FeedbackEntity`");
      _db.execSQL("DELETE FROM `AttachmentEntity`");
      _db.execSQL("DELETE FROM `ANRStats`");
      _db.execSQL("DELETE FROM `PNStats`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block runs whether or not the deletes succeeded, so the checkpoint and VACUUM
      // are attempted even after a rollback.
      super.endTransaction();
      // A full write-ahead-log checkpoint moves the committed deletions into the main file before
      // it is rebuilt; the returned cursor is closed at once, since only the side effect is
      // wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when the caller had an outer
      // transaction open and endTransaction therefore did not end the last level.
      if (!_db.inTransaction()) {
        // VACUUM rebuilds the file so the space freed by the deletes is returned instead of
        // staying in the file as free pages.
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Returns an empty list: no automatic migrations are declared, so moving from an older schema
   * version relies on migrations given in the configuration or on a destructive rebuild.
   */
  @Override
  public List getAutoMigrations(final Map autoMigrationSpecs) {
    return Arrays.asList();
  }

  /**
   * Empty because no automatic migration requires a specification class.
   */
  @Override
  public Set getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  /**
   * Maps each DAO or helper class to the type converter classes its implementation reports as
   * required; Room checks the converters supplied at build time against these lists.
   */
  @Override
  protected Map getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _tmpDependencyMap = new HashMap<>();
    _tmpDependencyMap.put(DeviceInfoDao.class, DeviceInfoDaoImpl.getRequiredConverters());
    _tmpDependencyMap.put(PNStatsDao.class, UserInfoDaoImpl.getRequiredConverters());
    _tmpDependencyMap.put(EngagementStatsDao.class, EngagementStatsDaoImpl.getRequiredConverters());
    _tmpDependencyMap.put(EngagementCrashStatsDao.class, EngagementCrashStatsDaoImpl.getRequiredConverters());
    _tmpDependencyMap.put(JwtInfoDao.class, JwtInfoDaoImpl.getRequiredConverters());
    _tmpDependencyMap.put(CrashStatsDao.class, CrashStatsDaoImpl.getRequiredConverters());
    _tmpDependencyMap.put(FeedbackDao.class, FeedbackDaoImpl.getRequiredConverters());
    _tmpDependencyMap.put(AttachmentDao.class, AttachmentDaoImpl.getRequiredConverters());
    _tmpDependencyMap.put(ZennonixDBTypeMapping.class, CrashStatsDaoBase.getRequiredConverters());
    _tmpDependencyMap.put(NonFatalStatsDao.class, NonFatalStatsDaoImpl.getRequiredConverters());
    return _tmpDependencyMap;
  }

  /**
   * Lazily creates the DAO with double-checked locking, and every accessor below follows the same
   * pattern. The first null check avoids the lock once the field is set; inside synchronized(this)
   * the check repeats, because two threads can both see null, and only the first one to enter may
   * build the instance. The second thread then finds the field set and returns that same object,
   * so each accessor returns a single shared instance.
   */
  @Override
  public DeviceInfoDao deviceInfoDao() {
    if (_deviceInfoDao != null) {
      return _deviceInfoDao;
    } else {
      // Locking on this makes every DAO accessor share one monitor, so the first-time creation of
      // different DAOs is serialized, but only until each field is set.
      synchronized(this) {
        if(_deviceInfoDao == null) {
          _deviceInfoDao = new DeviceInfoDaoImpl(this);
        }
        // Returning from inside the lock hands back the instance that is now stored in the field,
        // whether this thread created it or another one did.
        return _deviceInfoDao;
      }
    }
  }

  /**
   * Same double-checked pattern; the field is typed PNStatsDao and holds the UserInfoDaoImpl
   * instance built below.
   */
  @Override
  public PNStatsDao pnStatsDao() {
    if (_pNStatsDao != null) {
      return _pNStatsDao;
    } else {
      synchronized(this) {
        if(_pNStatsDao == null) {
          _pNStatsDao = new UserInfoDaoImpl(this);
        }
        return _pNStatsDao;
      }
    }
  }

  /**
   * Same double-checked pattern, building EngagementStatsDaoImpl on first use.
   */
  @Override
  public EngagementStatsDao engagementStatsDao() {
    if (_engagementStatsDao != null) {
      return _engagementStatsDao;
    } else {
      synchronized(this) {
        if(_engagementStatsDao == null) {
          _engagementStatsDao = new EngagementStatsDaoImpl(this);
        }
        return _engagementStatsDao;
      }
    }
  }

  /**
   * Same double-checked pattern, storing the EngagementCrashStatsDaoImpl instance in
   * _crashStatsDao.
   */
  @Override
  public EngagementCrashStatsDao engagementCrashStatsDao() {
    if (_crashStatsDao != null) {
      return _crashStatsDao;
    } else {
      synchronized(this) {
        if(_crashStatsDao == null) {
          _crashStatsDao = new EngagementCrashStatsDaoImpl(this);
        }
        return _crashStatsDao;
      }
    }
  }

  /**
   * Same double-checked pattern, building JwtInfoDaoImpl on first use.
   */
  @Override
  public JwtInfoDao jwtInfoDao() {
    if (_jwtInfoDao != null) {
      return _jwtInfoDao;
    } else {
      synchronized(this) {
        if(_jwtInfoDao == null) {
          _jwtInfoDao = new JwtInfoDaoImpl(this);
        }
        return _jwtInfoDao;
      }
    }
  }

  /**
   * Same double-checked pattern, using _crashStatsDao_1 so this instance stays separate from the
   * one returned by engagementCrashStatsDao().
   */
  @Override
  public CrashStatsDao crashStatsDao() {
    if (_crashStatsDao_1 != null) {
      return _crashStatsDao_1;
    } else {
      synchronized(this) {
        if(_crashStatsDao_1 == null) {
          _crashStatsDao_1 = new CrashStatsDaoImpl(this);
        }
        return _crashStatsDao_1;
      }
    }
  }

  /**
   * Same double-checked pattern, building FeedbackDaoImpl on first use.
   */
  @Override
  public FeedbackDao feedbackDao() {
    if (_feedbackDao != null) {
      return _feedbackDao;
    } else {
      synchronized(this) {
        if(_feedbackDao == null) {
          _feedbackDao = new FeedbackDaoImpl(this);
        }
        return _feedbackDao;
      }
    }
  }

  /**
   * Same double-checked pattern, building AttachmentDaoImpl on first use.
   */
  @Override
  public AttachmentDao attachmentDao() {
    if (_attachmentDao != null) {
      return _attachmentDao;
    } else {
      synchronized(this) {
        if(_attachmentDao == null) {
          _attachmentDao = new AttachmentDaoImpl(this);
        }
        return _attachmentDao;
      }
    }
  }

  /**
   * Same double-checked pattern, building NonFatalStatsDaoImpl on first use; like the others, it
   * is created by the first call and reused for the life of this database object.
   */
  @Override
  public NonFatalStatsDao nonFatalStatsDao() {
    if (_nonFatalStatsDao != null) {
      return _nonFatalStatsDao;
    } else {
      synchronized(this) {
        if(_nonFatalStatsDao == null) {
          _nonFatalStatsDao = new NonFatalStatsDaoImpl(this);
        }
        return _nonFatalStatsDao;
      }
    }
  }
}
