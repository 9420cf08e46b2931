/*
 * Stores and reads rows of the zc_applications table through Room, on one RoomDatabase and one
 * CommonConverters instance shared by every method. Single inserts and updates go through entity
 * adapters that bind all 23 columns in a fixed order. Deletes prune rows of one mobile app type
 * older than a given time, either within one workspace or within workspaces whose is_c6_workspace
 * is '0'. The two list readers open a transaction, walk the main cursor once to collect
 * application and workspace ids, and run batched IN queries on accessible_app_environments and
 * workspaces. They then walk the cursor again and wrap each row, its environment list and its
 * workspace in an AppTableWithOtherInfo.
 */
package com.zoho.creator.a.localstorage.impl.db.user.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zoho.creator.a.localstorage.impl.db.user.entities.AccessibleEnvironmentsTable;
import com.zoho.creator.a.localstorage.impl.db.user.entities.ZCAppTable;
import com.zoho.creator.a.localstorage.impl.db.user.model.AppTableWithOtherInfo;
import com.zoho.creator.a.localstorage.impl.db.user.model.WorkSpaceMinimal;
import com.zoho.creator.a.localstorage.impl.db.utils.converters.CommonConverters;
import com.zoho.creator.framework.model.ZCEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete DAO that implements the abstract queries of ZCAppDao. The two insertOrUpdate overrides
 * only add a transaction around the parent's own logic and hand the work to super.
 */
public final class ZCAppDao_Impl extends ZCAppDao {
  /**
   * Every statement, cursor and transaction below runs against this one database, which is
   * supplied once through the constructor.
   */
  private final RoomDatabase __db;

  /**
   * The same converter instance is used for writing (Date to Long, ZCEnvironment to String) and
   * for reading (Long to Date, String to ZCEnvironment). Each pair must stay the inverse of the
   * other, or a row that is written will read back with different values.
   */
  private final CommonConverters __commonConverters = new CommonConverters();

  /**
   * Prepared insert that binds the 23 columns of a ZCAppTable; insert() uses it to return the new
   * row id.
   */
  private final EntityInsertionAdapter<ZCAppTable> __insertionAdapterOfZCAppTable;

  /**
   * Prepared update that rewrites every column of the row whose application_id matches the entity.
   */
  private final EntityDeletionOrUpdateAdapter<ZCAppTable> __updateAdapterOfZCAppTable;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * Shared delete statement for the delete(workspaceId, mobileAppType, lastRunDate) override; it
   * is acquired and released on each call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete_1;

  /**
   * Shared delete statement for deleteForC5; it has the same type and time filters as the
   * workspace delete, but narrows by a subquery on workspaces instead of by a single id.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteForC5;

  /**
   * Only builds the adapters and statements. No SQL runs here, and each statement is compiled the
   * first time it is acquired.
   */
  public ZCAppDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfZCAppTable = new EntityInsertionAdapter<ZCAppTable>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR IGNORE, a row that breaks a unique constraint is skipped instead of replacing
        // the existing row, and insertAndReturnId then gives -1. The column order in this list
        // sets bind positions 1 to 23 in bind() below, so the two must change together.
        return "INSERT OR IGNORE INTO `zc_applications` (`application_id`,`workspace_id`,`link_name`,`display_name`,`category`,`is_editable`,`is_owner`,`icon_type`,`icon_text`,`logo_preference`,`icon_foreground_color`,`icon_background_color`,`creation_date`,`shared_group_name`,`date_format`,`timezone`,`created_by`,`current_environment`,`sequence_number`,`app_type`,`row_data_updated_time`,`zc_mobile_app_type`,`zc_mobile_app_status`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final ZCAppTable entity) {
        if (entity.getApplicationId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getApplicationId());
        }
        if (entity.getWorkSpaceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getWorkSpaceId());
        }
        if (entity.getLinkName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getLinkName());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDisplayName());
        }
        // Primitive int fields such as category are bound directly and are never NULL in a written
        // row.
        statement.bindLong(5, entity.getCategory());
        // Booleans are stored as 1 or 0. The readers turn any nonzero value back into true.
        final int _tmp = entity.isEditable() ? 1 : 0;
        statement.bindLong(6, _tmp);
        final int _tmp_1 = entity.isOwner() ? 1 : 0;
        statement.bindLong(7, _tmp_1);
        statement.bindLong(8, entity.getIconType());
        if (entity.getIconText() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getIconText());
        }
        statement.bindLong(10, entity.getLogoPref());
        if (entity.getIconForegroundColor() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getIconForegroundColor());
        }
        if (entity.getIconBgColor() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getIconBgColor());
        }
        // The creation date is stored as the Long the converter returns. When the converter
        // returns null, the column is written as NULL.
        final Long _tmp_2 = __commonConverters.dateToTimestamp(entity.getCreationDate());
        if (_tmp_2 == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, _tmp_2);
        }
        if (entity.getSharedGroupName() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getSharedGroupName());
        }
        if (entity.getDateFormat() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getDateFormat());
        }
        if (entity.getTimeZone() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getTimeZone());
        }
        if (entity.getCreatedBy() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getCreatedBy());
        }
        // The current environment is stored as the converter's string form, and the readers turn
        // it back with stringToZCEnvironment.
        final String _tmp_3 = __commonConverters.zcEnvironmentToString(entity.getCurrentEnvironment());
        if (_tmp_3 == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, _tmp_3);
        }
        // sequence_number is a primitive and is always bound. app_type, on the next line, is a
        // boxed Integer, so it gets its own null check.
        statement.bindLong(19, entity.getSequenceNumber());
        if (entity.getAppType() == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, entity.getAppType());
        }
        // The row update time and the two mobile app fields are primitives. The delete statements
        // filter on row_data_updated_time and zc_mobile_app_type.
        statement.bindLong(21, entity.getRowDataUpdatedTime());
        statement.bindLong(22, entity.getZcMobileAppType());
        statement.bindLong(23, entity.getZcMobileAppStatus());
      }
    };
    this.__updateAdapterOfZCAppTable = new EntityDeletionOrUpdateAdapter<ZCAppTable>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes a constraint violation throw and undo this statement. The WHERE clause
        // matches on application_id, so an entity whose id has no row changes nothing, and no
        // exception is raised.
        return "UPDATE OR ABORT `zc_applications` SET `application_id` = ?,`workspace_id` = ?,`link_name` = ?,`display_name` = ?,`category` = ?,`is_editable` = ?,`is_owner` = ?,`icon_type` = ?,`icon_text` = ?,`logo_preference` = ?,`icon_foreground_color` = ?,`icon_background_color` = ?,`creation_date` = ?,`shared_group_name` = ?,`date_format` = ?,`timezone` = ?,`created_by` = ?,`current_environment` = ?,`sequence_number` = ?,`app_type` = ?,`row_data_updated_time` = ?,`zc_mobile_app_type` = ?,`zc_mobile_app_status` = ? WHERE `application_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, final ZCAppTable entity) {
        if (entity.getApplicationId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getApplicationId());
        }
        if (entity.getWorkSpaceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getWorkSpaceId());
        }
        if (entity.getLinkName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getLinkName());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getDisplayName());
        }
        statement.bindLong(5, entity.getCategory());
        final int _tmp = entity.isEditable() ? 1 : 0;
        statement.bindLong(6, _tmp);
        final int _tmp_1 = entity.isOwner() ? 1 : 0;
        statement.bindLong(7, _tmp_1);
        statement.bindLong(8, entity.getIconType());
        if (entity.getIconText() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getIconText());
        }
        statement.bindLong(10, entity.getLogoPref());
        if (entity.getIconForegroundColor() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getIconForegroundColor());
        }
        if (entity.getIconBgColor() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getIconBgColor());
        }
        final Long _tmp_2 = __commonConverters.dateToTimestamp(entity.getCreationDate());
        if (_tmp_2 == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, _tmp_2);
        }
        if (entity.getSharedGroupName() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getSharedGroupName());
        }
        if (entity.getDateFormat() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getDateFormat());
        }
        if (entity.getTimeZone() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getTimeZone());
        }
        if (entity.getCreatedBy() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getCreatedBy());
        }
        final String _tmp_3 = __commonConverters.zcEnvironmentToString(entity.getCurrentEnvironment());
        if (_tmp_3 == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, _tmp_3);
        }
        statement.bindLong(19, entity.getSequenceNumber());
        if (entity.getAppType() == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, entity.getAppType());
        }
        statement.bindLong(21, entity.getRowDataUpdatedTime());
        statement.bindLong(22, entity.getZcMobileAppType());
        statement.bindLong(23, entity.getZcMobileAppStatus());
        // The id is bound a second time for the WHERE clause. A null id binds NULL, and
        // `application_id = NULL` is never true in SQL, so that entity updates no row.
        if (entity.getApplicationId() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getApplicationId());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM zc_applications WHERE zc_mobile_app_type=? AND row_data_updated_time < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete_1 = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The comparison is strictly less-than. With lastRunDate 1000, a row with
        // row_data_updated_time 999 is deleted and a row with 1000 is kept.
        final String _query = "DELETE FROM zc_applications WHERE workspace_id=? AND zc_mobile_app_type=? AND row_data_updated_time<?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteForC5 = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The subquery limits deletion to applications whose workspace_id belongs to a workspaces
        // row with is_c6_workspace = '0'. Applications whose workspace has no row there are never
        // deleted by this statement.
        final String _query = "DELETE FROM zc_applications WHERE zc_mobile_app_type=? AND row_data_updated_time < ? AND workspace_id in (SELECT id FROM workspaces WHERE is_c6_workspace='0')";
        return _query;
      }
    };
  }

  @Override
  public long insert(final ZCAppTable app) {
    // Throws when called while a Room suspending transaction is open on this thread, so a blocking
    // call does not run inside it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfZCAppTable.insertAndReturnId(app);
      // Only a transaction marked successful commits in endTransaction. If the insert throws, this
      // line is skipped and the transaction rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ZCAppTable app) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle() counts the rows it changed, but the count is discarded here, so the caller cannot
      // tell whether a row with that id existed.
      __updateAdapterOfZCAppTable.handle(app);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertOrUpdate(final List<? extends ZCAppTable> appList) {
    __db.beginTransaction();
    try {
      super.insertOrUpdate(appList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertOrUpdate(final ZCAppTable app) {
    __db.beginTransaction();
    try {
      super.insertOrUpdate(app);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String workspaceId, final int mobileAppType, final long lastRunDate) {
    __db.assertNotSuspendingTransaction();
    // acquire hands out the shared compiled statement. The finally block must release it, or the
    // next call cannot reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete_1.acquire();
    int _argIndex = 1;
    // A null workspaceId binds NULL, and `workspace_id = NULL` matches nothing, so such a call
    // deletes no rows.
    if (workspaceId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, workspaceId);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, mobileAppType);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, lastRunDate);
    __db.beginTransaction();
    try {
      // The number of deleted rows is not returned. If nothing matches, the call still commits an
      // empty transaction.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released only after the transaction ends, so it is still held while the
      // delete commits or rolls back.
      __preparedStmtOfDelete_1.release(_stmt);
    }
  }

  @Override
  public void deleteForC5(final int mobileAppType, final long lastRunDate) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForC5.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, mobileAppType);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, lastRunDate);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteForC5.release(_stmt);
    }
  }

  @Override
  public boolean isApplicationExistsForMobileAppType(final int appType) {
    // count(*) > 0 gives a single 1 or 0. For example, three rows of type 2 give count 3, then 1,
    // then true; no rows give 0, which is false.
    final String _sql = "SELECT count(*) > 0 FROM zc_applications WHERE zc_mobile_app_type=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, appType);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      // An aggregate query always returns one row, so the else branch is only a fallback that
      // reports false.
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      // The cursor is closed and then the query object is released, whether reading succeeded or
      // threw.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AppTableWithOtherInfo> getApplicationListForC5Internal() {
    // The INNER JOIN drops any application whose workspace_id has no matching workspaces row. Rows
    // with equal sequence_number come back in whatever order SQLite gives them.
    final String _sql = "SELECT zc_applications.* from zc_applications INNER JOIN workspaces as ws ON ws.id=workspace_id WHERE ws.is_c6_workspace='0' ORDER BY sequence_number";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The transaction is opened before the main query, so the main rows and the two relation
    // queries below all read the same committed data.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        // Column positions are looked up by name once, before the loops. getColumnIndexOrThrow
        // fails fast if a column is missing from the result.
        final int _cursorIndexOfApplicationId = CursorUtil.getColumnIndexOrThrow(_cursor, "application_id");
        final int _cursorIndexOfWorkSpaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "workspace_id");
        final int _cursorIndexOfLinkName = CursorUtil.getColumnIndexOrThrow(_cursor, "link_name");
        final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
        final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
        final int _cursorIndexOfIsEditable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_editable");
        final int _cursorIndexOfIsOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "is_owner");
        final int _cursorIndexOfIconType = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_type");
        final int _cursorIndexOfIconText = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_text");
        final int _cursorIndexOfLogoPref = CursorUtil.getColumnIndexOrThrow(_cursor, "logo_preference");
        final int _cursorIndexOfIconForegroundColor = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_foreground_color");
        final int _cursorIndexOfIconBgColor = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_background_color");
        final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "creation_date");
        final int _cursorIndexOfSharedGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_group_name");
        final int _cursorIndexOfDateFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "date_format");
        final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
        final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by");
        final int _cursorIndexOfCurrentEnvironment = CursorUtil.getColumnIndexOrThrow(_cursor, "current_environment");
        final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_number");
        final int _cursorIndexOfAppType = CursorUtil.getColumnIndexOrThrow(_cursor, "app_type");
        final int _cursorIndexOfRowDataUpdatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "row_data_updated_time");
        final int _cursorIndexOfZcMobileAppType = CursorUtil.getColumnIndexOrThrow(_cursor, "zc_mobile_app_type");
        final int _cursorIndexOfZcMobileAppStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "zc_mobile_app_status");
        // Both maps are keyed by id, so a duplicate id collapses into one entry and is queried
        // only once.
        final ArrayMap<String, ArrayList<AccessibleEnvironmentsTable>> _collectionAccessibleAppEnvironments = new ArrayMap<String, ArrayList<AccessibleEnvironmentsTable>>();
        final ArrayMap<String, WorkSpaceMinimal> _collectionWorkSpaces = new ArrayMap<String, WorkSpaceMinimal>();
        // The first pass only collects keys. Each application gets an empty list now, and the
        // relation fetch then fills that same list in place.
        while (_cursor.moveToNext()) {
          final String _tmpKey;
          _tmpKey = _cursor.getString(_cursorIndexOfApplicationId);
          ArrayList<AccessibleEnvironmentsTable> _tmpAccessibleAppEnvironmentsCollection = _collectionAccessibleAppEnvironments.get(_tmpKey);
          if (_tmpAccessibleAppEnvironmentsCollection == null) {
            _tmpAccessibleAppEnvironmentsCollection = new ArrayList<AccessibleEnvironmentsTable>();
            _collectionAccessibleAppEnvironments.put(_tmpKey, _tmpAccessibleAppEnvironmentsCollection);
          }
          final String _tmpKey_1;
          _tmpKey_1 = _cursor.getString(_cursorIndexOfWorkSpaceId);
          // Each workspace id starts with a null value that the workspace fetch replaces. An id
          // with no workspaces row stays null.
          _collectionWorkSpaces.put(_tmpKey_1, null);
        }
        // Moves the cursor back to before the first row, so that the next loop's first moveToNext
        // lands on row 0 again. Without this the second pass would see no rows.
        _cursor.moveToPosition(-1);
        // Both relation maps must be filled before the second pass, because that pass only reads
        // them.
        __fetchRelationshipaccessibleAppEnvironmentsAscomZohoCreatorALocalstorageImplDbUserEntitiesAccessibleEnvironmentsTable(_collectionAccessibleAppEnvironments);
        __fetchRelationshipworkspacesAscomZohoCreatorALocalstorageImplDbUserModelWorkSpaceMinimal(_collectionWorkSpaces);
        // getCount is used only to size the list; one wrapper is added per cursor row.
        final List<AppTableWithOtherInfo> _result = new ArrayList<AppTableWithOtherInfo>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final ZCAppTable _tmpApplication;
          // The application is built only if at least one column is non-NULL. If every column is
          // NULL, the wrapper carries a null application but still gets its environment list and
          // workspace.
          if (!(_cursor.isNull(_cursorIndexOfApplicationId) && _cursor.isNull(_cursorIndexOfWorkSpaceId) && _cursor.isNull(_cursorIndexOfLinkName) && _cursor.isNull(_cursorIndexOfDisplayName) && _cursor.isNull(_cursorIndexOfCategory) && _cursor.isNull(_cursorIndexOfIsEditable) && _cursor.isNull(_cursorIndexOfIsOwner) && _cursor.isNull(_cursorIndexOfIconType) && _cursor.isNull(_cursorIndexOfIconText) && _cursor.isNull(_cursorIndexOfLogoPref) && _cursor.isNull(_cursorIndexOfIconForegroundColor) && _cursor.isNull(_cursorIndexOfIconBgColor) && _cursor.isNull(_cursorIndexOfCreationDate) && _cursor.isNull(_cursorIndexOfSharedGroupName) && _cursor.isNull(_cursorIndexOfDateFormat) && _cursor.isNull(_cursorIndexOfTimeZone) && _cursor.isNull(_cursorIndexOfCreatedBy) && _cursor.isNull(_cursorIndexOfCurrentEnvironment) && _cursor.isNull(_cursorIndexOfSequenceNumber) && _cursor.isNull(_cursorIndexOfAppType) && _cursor.isNull(_cursorIndexOfRowDataUpdatedTime) && _cursor.isNull(_cursorIndexOfZcMobileAppType) && _cursor.isNull(_cursorIndexOfZcMobileAppStatus))) {
            final String _tmpApplicationId;
            if (_cursor.isNull(_cursorIndexOfApplicationId)) {
              _tmpApplicationId = null;
            } else {
              _tmpApplicationId = _cursor.getString(_cursorIndexOfApplicationId);
            }
            final String _tmpWorkSpaceId;
            if (_cursor.isNull(_cursorIndexOfWorkSpaceId)) {
              _tmpWorkSpaceId = null;
            } else {
              _tmpWorkSpaceId = _cursor.getString(_cursorIndexOfWorkSpaceId);
            }
            final String _tmpLinkName;
            if (_cursor.isNull(_cursorIndexOfLinkName)) {
              _tmpLinkName = null;
            } else {
              _tmpLinkName = _cursor.getString(_cursorIndexOfLinkName);
            }
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            final int _tmpCategory;
            // Primitive columns are read without a null check. Android's getInt returns 0 for
            // NULL, so a NULL category reads as 0 and a NULL is_editable reads as false.
            _tmpCategory = _cursor.getInt(_cursorIndexOfCategory);
            final boolean _tmpIsEditable;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsEditable);
            _tmpIsEditable = _tmp != 0;
            final boolean _tmpIsOwner;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsOwner);
            _tmpIsOwner = _tmp_1 != 0;
            final int _tmpIconType;
            _tmpIconType = _cursor.getInt(_cursorIndexOfIconType);
            final String _tmpIconText;
            if (_cursor.isNull(_cursorIndexOfIconText)) {
              _tmpIconText = null;
            } else {
              _tmpIconText = _cursor.getString(_cursorIndexOfIconText);
            }
            final int _tmpLogoPref;
            _tmpLogoPref = _cursor.getInt(_cursorIndexOfLogoPref);
            final String _tmpIconForegroundColor;
            if (_cursor.isNull(_cursorIndexOfIconForegroundColor)) {
              _tmpIconForegroundColor = null;
            } else {
              _tmpIconForegroundColor = _cursor.getString(_cursorIndexOfIconForegroundColor);
            }
            final String _tmpIconBgColor;
            if (_cursor.isNull(_cursorIndexOfIconBgColor)) {
              _tmpIconBgColor = null;
            } else {
              _tmpIconBgColor = _cursor.getString(_cursorIndexOfIconBgColor);
            }
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCreationDate)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfCreationDate);
            }
            final Date _tmpCreationDate;
            // The nullable Long goes back through the converter, so a NULL creation_date reaches
            // the converter as null.
            _tmpCreationDate = __commonConverters.fromTimestamp(_tmp_2);
            final String _tmpSharedGroupName;
            if (_cursor.isNull(_cursorIndexOfSharedGroupName)) {
              _tmpSharedGroupName = null;
            } else {
              _tmpSharedGroupName = _cursor.getString(_cursorIndexOfSharedGroupName);
            }
            final String _tmpDateFormat;
            if (_cursor.isNull(_cursorIndexOfDateFormat)) {
              _tmpDateFormat = null;
            } else {
              _tmpDateFormat = _cursor.getString(_cursorIndexOfDateFormat);
            }
            final String _tmpTimeZone;
            if (_cursor.isNull(_cursorIndexOfTimeZone)) {
              _tmpTimeZone = null;
            } else {
              _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
            }
            final String _tmpCreatedBy;
            if (_cursor.isNull(_cursorIndexOfCreatedBy)) {
              _tmpCreatedBy = null;
            } else {
              _tmpCreatedBy = _cursor.getString(_cursorIndexOfCreatedBy);
            }
            final String _tmpCurrentEnvironment;
            if (_cursor.isNull(_cursorIndexOfCurrentEnvironment)) {
              _tmpCurrentEnvironment = null;
            } else {
              _tmpCurrentEnvironment = _cursor.getString(_cursorIndexOfCurrentEnvironment);
            }
            final ZCEnvironment _tmp_3;
            // A NULL environment column is handed to the converter as a null string.
            _tmp_3 = __commonConverters.stringToZCEnvironment(_tmpCurrentEnvironment);
            final int _tmpSequenceNumber;
            _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
            // The constructor takes only the first 19 columns. app_type, the row update time and
            // both mobile app fields are set afterwards through setters.
            _tmpApplication = new ZCAppTable(_tmpApplicationId,_tmpWorkSpaceId,_tmpLinkName,_tmpDisplayName,_tmpCategory,_tmpIsEditable,_tmpIsOwner,_tmpIconType,_tmpIconText,_tmpLogoPref,_tmpIconForegroundColor,_tmpIconBgColor,_tmpCreationDate,_tmpSharedGroupName,_tmpDateFormat,_tmpTimeZone,_tmpCreatedBy,_tmp_3,_tmpSequenceNumber);
            final Integer _tmpAppType;
            if (_cursor.isNull(_cursorIndexOfAppType)) {
              _tmpAppType = null;
            } else {
              _tmpAppType = _cursor.getInt(_cursorIndexOfAppType);
            }
            // app_type is read into a boxed Integer, so NULL stays null instead of becoming 0.
            _tmpApplication.setAppType(_tmpAppType);
            final long _tmpRowDataUpdatedTime;
            _tmpRowDataUpdatedTime = _cursor.getLong(_cursorIndexOfRowDataUpdatedTime);
            _tmpApplication.setRowDataUpdatedTime(_tmpRowDataUpdatedTime);
            final int _tmpZcMobileAppType;
            _tmpZcMobileAppType = _cursor.getInt(_cursorIndexOfZcMobileAppType);
            _tmpApplication.setZcMobileAppType(_tmpZcMobileAppType);
            final int _tmpZcMobileAppStatus;
            _tmpZcMobileAppStatus = _cursor.getInt(_cursorIndexOfZcMobileAppStatus);
            _tmpApplication.setZcMobileAppStatus(_tmpZcMobileAppStatus);
          } else {
            _tmpApplication = null;
          }
          final ArrayList<AccessibleEnvironmentsTable> _tmpAccessibleAppEnvironmentsCollection_1;
          final String _tmpKey_2;
          // Looks the list up again by application id. The empty-list fallback means the wrapper
          // never holds a null environment list.
          _tmpKey_2 = _cursor.getString(_cursorIndexOfApplicationId);
          final ArrayList<AccessibleEnvironmentsTable> _tmp_4 = _collectionAccessibleAppEnvironments.get(_tmpKey_2);
          if (_tmp_4 != null) {
            _tmpAccessibleAppEnvironmentsCollection_1 = _tmp_4;
          } else {
            _tmpAccessibleAppEnvironmentsCollection_1 = new ArrayList<AccessibleEnvironmentsTable>();
          }
          final WorkSpaceMinimal _tmpWorkSpaceObj;
          final String _tmpKey_3;
          _tmpKey_3 = _cursor.getString(_cursorIndexOfWorkSpaceId);
          // Null when the workspace fetch found no workspaces row with this id.
          _tmpWorkSpaceObj = _collectionWorkSpaces.get(_tmpKey_3);
          _result.add(new AppTableWithOtherInfo(_tmpApplication,_tmpAccessibleAppEnvironmentsCollection_1,_tmpWorkSpaceObj));
        }
        // Success is marked only after every row is built. The transaction has no writes, but
        // endTransaction must still run in the outer finally.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // This inner finally runs before the outer one, so the cursor and statement are closed
        // before the transaction ends.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<AppTableWithOtherInfo> getApplicationListInternal(final String workSpaceId) {
    // There is no join here, so an application whose workspace row is missing is still returned,
    // with a null workspace in its wrapper.
    final String _sql = "SELECT * from zc_applications WHERE workspace_id=? ORDER BY sequence_number";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null workSpaceId binds NULL. `workspace_id = NULL` matches nothing, so the result is an
    // empty list.
    if (workSpaceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, workSpaceId);
    }
    __db.assertNotSuspendingTransaction();
    // The main query and both relation queries run in one transaction, so they read the same data.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfApplicationId = CursorUtil.getColumnIndexOrThrow(_cursor, "application_id");
        final int _cursorIndexOfWorkSpaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "workspace_id");
        final int _cursorIndexOfLinkName = CursorUtil.getColumnIndexOrThrow(_cursor, "link_name");
        final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
        final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
        final int _cursorIndexOfIsEditable = CursorUtil.getColumnIndexOrThrow(_cursor, "is_editable");
        final int _cursorIndexOfIsOwner = CursorUtil.getColumnIndexOrThrow(_cursor, "is_owner");
        final int _cursorIndexOfIconType = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_type");
        final int _cursorIndexOfIconText = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_text");
        final int _cursorIndexOfLogoPref = CursorUtil.getColumnIndexOrThrow(_cursor, "logo_preference");
        final int _cursorIndexOfIconForegroundColor = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_foreground_color");
        final int _cursorIndexOfIconBgColor = CursorUtil.getColumnIndexOrThrow(_cursor, "icon_background_color");
        final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "creation_date");
        final int _cursorIndexOfSharedGroupName = CursorUtil.getColumnIndexOrThrow(_cursor, "shared_group_name");
        final int _cursorIndexOfDateFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "date_format");
        final int _cursorIndexOfTimeZone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
        final int _cursorIndexOfCreatedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "created_by");
        final int _cursorIndexOfCurrentEnvironment = CursorUtil.getColumnIndexOrThrow(_cursor, "current_environment");
        final int _cursorIndexOfSequenceNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_number");
        final int _cursorIndexOfAppType = CursorUtil.getColumnIndexOrThrow(_cursor, "app_type");
        final int _cursorIndexOfRowDataUpdatedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "row_data_updated_time");
        final int _cursorIndexOfZcMobileAppType = CursorUtil.getColumnIndexOrThrow(_cursor, "zc_mobile_app_type");
        final int _cursorIndexOfZcMobileAppStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "zc_mobile_app_status");
        final ArrayMap<String, ArrayList<AccessibleEnvironmentsTable>> _collectionAccessibleAppEnvironments = new ArrayMap<String, ArrayList<AccessibleEnvironmentsTable>>();
        final ArrayMap<String, WorkSpaceMinimal> _collectionWorkSpaces = new ArrayMap<String, WorkSpaceMinimal>();
        // First pass: each application id gets an empty list, and each workspace id gets a null
        // placeholder to be filled.
        while (_cursor.moveToNext()) {
          final String _tmpKey;
          _tmpKey = _cursor.getString(_cursorIndexOfApplicationId);
          ArrayList<AccessibleEnvironmentsTable> _tmpAccessibleAppEnvironmentsCollection = _collectionAccessibleAppEnvironments.get(_tmpKey);
          if (_tmpAccessibleAppEnvironmentsCollection == null) {
            _tmpAccessibleAppEnvironmentsCollection = new ArrayList<AccessibleEnvironmentsTable>();
            _collectionAccessibleAppEnvironments.put(_tmpKey, _tmpAccessibleAppEnvironmentsCollection);
          }
          final String _tmpKey_1;
          _tmpKey_1 = _cursor.getString(_cursorIndexOfWorkSpaceId);
          _collectionWorkSpaces.put(_tmpKey_1, null);
        }
        // Rewinds to before the first row so the building loop starts again from row 0.
        _cursor.moveToPosition(-1);
        __fetchRelationshipaccessibleAppEnvironmentsAscomZohoCreatorALocalstorageImplDbUserEntitiesAccessibleEnvironmentsTable(_collectionAccessibleAppEnvironments);
        __fetchRelationshipworkspacesAscomZohoCreatorALocalstorageImplDbUserModelWorkSpaceMinimal(_collectionWorkSpaces);
        final List<AppTableWithOtherInfo> _result = new ArrayList<AppTableWithOtherInfo>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final ZCAppTable _tmpApplication;
          // As in the C5 reader, only an all-NULL row gives a null application.
          if (!(_cursor.isNull(_cursorIndexOfApplicationId) && _cursor.isNull(_cursorIndexOfWorkSpaceId) && _cursor.isNull(_cursorIndexOfLinkName) && _cursor.isNull(_cursorIndexOfDisplayName) && _cursor.isNull(_cursorIndexOfCategory) && _cursor.isNull(_cursorIndexOfIsEditable) && _cursor.isNull(_cursorIndexOfIsOwner) && _cursor.isNull(_cursorIndexOfIconType) && _cursor.isNull(_cursorIndexOfIconText) && _cursor.isNull(_cursorIndexOfLogoPref) && _cursor.isNull(_cursorIndexOfIconForegroundColor) && _cursor.isNull(_cursorIndexOfIconBgColor) && _cursor.isNull(_cursorIndexOfCreationDate) && _cursor.isNull(_cursorIndexOfSharedGroupName) && _cursor.isNull(_cursorIndexOfDateFormat) && _cursor.isNull(_cursorIndexOfTimeZone) && _cursor.isNull(_cursorIndexOfCreatedBy) && _cursor.isNull(_cursorIndexOfCurrentEnvironment) && _cursor.isNull(_cursorIndexOfSequenceNumber) && _cursor.isNull(_cursorIndexOfAppType) && _cursor.isNull(_cursorIndexOfRowDataUpdatedTime) && _cursor.isNull(_cursorIndexOfZcMobileAppType) && _cursor.isNull(_cursorIndexOfZcMobileAppStatus))) {
            final String _tmpApplicationId;
            if (_cursor.isNull(_cursorIndexOfApplicationId)) {
              _tmpApplicationId = null;
            } else {
              _tmpApplicationId = _cursor.getString(_cursorIndexOfApplicationId);
            }
            final String _tmpWorkSpaceId;
            if (_cursor.isNull(_cursorIndexOfWorkSpaceId)) {
              _tmpWorkSpaceId = null;
            } else {
              _tmpWorkSpaceId = _cursor.getString(_cursorIndexOfWorkSpaceId);
            }
            final String _tmpLinkName;
            if (_cursor.isNull(_cursorIndexOfLinkName)) {
              _tmpLinkName = null;
            } else {
              _tmpLinkName = _cursor.getString(_cursorIndexOfLinkName);
            }
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            final int _tmpCategory;
            // getInt on NULL yields 0 here as well, so primitive fields never stay unset.
            _tmpCategory = _cursor.getInt(_cursorIndexOfCategory);
            final boolean _tmpIsEditable;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsEditable);
            _tmpIsEditable = _tmp != 0;
            final boolean _tmpIsOwner;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsOwner);
            _tmpIsOwner = _tmp_1 != 0;
            final int _tmpIconType;
            _tmpIconType = _cursor.getInt(_cursorIndexOfIconType);
            final String _tmpIconText;
            if (_cursor.isNull(_cursorIndexOfIconText)) {
              _tmpIconText = null;
            } else {
              _tmpIconText = _cursor.getString(_cursorIndexOfIconText);
            }
            final int _tmpLogoPref;
            _tmpLogoPref = _cursor.getInt(_cursorIndexOfLogoPref);
            final String _tmpIconForegroundColor;
            if (_cursor.isNull(_cursorIndexOfIconForegroundColor)) {
              _tmpIconForegroundColor = null;
            } else {
              _tmpIconForegroundColor = _cursor.getString(_cursorIndexOfIconForegroundColor);
            }
            final String _tmpIconBgColor;
            if (_cursor.isNull(_cursorIndexOfIconBgColor)) {
              _tmpIconBgColor = null;
            } else {
              _tmpIconBgColor = _cursor.getString(_cursorIndexOfIconBgColor);
            }
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCreationDate)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfCreationDate);
            }
            final Date _tmpCreationDate;
            _tmpCreationDate = __commonConverters.fromTimestamp(_tmp_2);
            final String _tmpSharedGroupName;
            if (_cursor.isNull(_cursorIndexOfSharedGroupName)) {
              _tmpSharedGroupName = null;
            } else {
              _tmpSharedGroupName = _cursor.getString(_cursorIndexOfSharedGroupName);
            }
            final String _tmpDateFormat;
            if (_cursor.isNull(_cursorIndexOfDateFormat)) {
              _tmpDateFormat = null;
            } else {
              _tmpDateFormat = _cursor.getString(_cursorIndexOfDateFormat);
            }
            final String _tmpTimeZone;
            if (_cursor.isNull(_cursorIndexOfTimeZone)) {
              _tmpTimeZone = null;
            } else {
              _tmpTimeZone = _cursor.getString(_cursorIndexOfTimeZone);
            }
            final String _tmpCreatedBy;
            if (_cursor.isNull(_cursorIndexOfCreatedBy)) {
              _tmpCreatedBy = null;
            } else {
              _tmpCreatedBy = _cursor.getString(_cursorIndexOfCreatedBy);
            }
            final String _tmpCurrentEnvironment;
            if (_cursor.isNull(_cursorIndexOfCurrentEnvironment)) {
              _tmpCurrentEnvironment = null;
            } else {
              _tmpCurrentEnvironment = _cursor.getString(_cursorIndexOfCurrentEnvironment);
            }
            final ZCEnvironment _tmp_3;
            _tmp_3 = __commonConverters.stringToZCEnvironment(_tmpCurrentEnvironment);
            final int _tmpSequenceNumber;
            _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
            // Four columns are applied through setters after construction, because the 19-argument
            // constructor does not take them.
            _tmpApplication = new ZCAppTable(_tmpApplicationId,_tmpWorkSpaceId,_tmpLinkName,_tmpDisplayName,_tmpCategory,_tmpIsEditable,_tmpIsOwner,_tmpIconType,_tmpIconText,_tmpLogoPref,_tmpIconForegroundColor,_tmpIconBgColor,_tmpCreationDate,_tmpSharedGroupName,_tmpDateFormat,_tmpTimeZone,_tmpCreatedBy,_tmp_3,_tmpSequenceNumber);
            final Integer _tmpAppType;
            if (_cursor.isNull(_cursorIndexOfAppType)) {
              _tmpAppType = null;
            } else {
              _tmpAppType = _cursor.getInt(_cursorIndexOfAppType);
            }
            _tmpApplication.setAppType(_tmpAppType);
            final long _tmpRowDataUpdatedTime;
            _tmpRowDataUpdatedTime = _cursor.getLong(_cursorIndexOfRowDataUpdatedTime);
            _tmpApplication.setRowDataUpdatedTime(_tmpRowDataUpdatedTime);
            final int _tmpZcMobileAppType;
            _tmpZcMobileAppType = _cursor.getInt(_cursorIndexOfZcMobileAppType);
            _tmpApplication.setZcMobileAppType(_tmpZcMobileAppType);
            final int _tmpZcMobileAppStatus;
            _tmpZcMobileAppStatus = _cursor.getInt(_cursorIndexOfZcMobileAppStatus);
            _tmpApplication.setZcMobileAppStatus(_tmpZcMobileAppStatus);
          } else {
            _tmpApplication = null;
          }
          final ArrayList<AccessibleEnvironmentsTable> _tmpAccessibleAppEnvironmentsCollection_1;
          final String _tmpKey_2;
          // The fallback to a new empty list keeps the environment list in the wrapper non-null.
          _tmpKey_2 = _cursor.getString(_cursorIndexOfApplicationId);
          final ArrayList<AccessibleEnvironmentsTable> _tmp_4 = _collectionAccessibleAppEnvironments.get(_tmpKey_2);
          if (_tmp_4 != null) {
            _tmpAccessibleAppEnvironmentsCollection_1 = _tmp_4;
          } else {
            _tmpAccessibleAppEnvironmentsCollection_1 = new ArrayList<AccessibleEnvironmentsTable>();
          }
          final WorkSpaceMinimal _tmpWorkSpaceObj;
          final String _tmpKey_3;
          _tmpKey_3 = _cursor.getString(_cursorIndexOfWorkSpaceId);
          // Null if the workspaces table had no row for this id.
          _tmpWorkSpaceObj = _collectionWorkSpaces.get(_tmpKey_3);
          _result.add(new AppTableWithOtherInfo(_tmpApplication,_tmpAccessibleAppEnvironmentsCollection_1,_tmpWorkSpaceObj));
        }
        __db.setTransactionSuccessful();
        // The list follows sequence_number order from the query.
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns an empty list because CommonConverters is created directly in a field of this class
   * instead of being supplied from outside.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Appends to each list in _map every accessible_app_environments row whose app_id equals that
   * list's key. A key with no matching rows keeps an empty list.
   */
  private void __fetchRelationshipaccessibleAppEnvironmentsAscomZohoCreatorALocalstorageImplDbUserEntitiesAccessibleEnvironmentsTable(
      @NonNull final ArrayMap<String, ArrayList<AccessibleEnvironmentsTable>> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    // With no keys there is nothing to fetch. Returning here also avoids building an IN () clause
    // with no placeholders.
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // More keys than RoomDatabase.MAX_BIND_PARAMETER_CNT (999) would exceed SQLite's bind limit.
    // For example, 2500 keys become recursive calls of 999, 999 and 502 keys, and each of those
    // takes the single-query path below.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Fetch in chunks to stay within SQLite's bind parameter limit; the lists are shared and filled in place.
      ArrayMap<String, ArrayList<AccessibleEnvironmentsTable>> _tmpInnerMap = new ArrayMap<String, ArrayList<AccessibleEnvironmentsTable>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // The chunk map holds the very same list objects as _map, so rows added by the recursive
        // call land in the caller's lists and nothing needs to be copied back.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // A full chunk is fetched at once, and a fresh map starts the next one.
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipaccessibleAppEnvironmentsAscomZohoCreatorALocalstorageImplDbUserEntitiesAccessibleEnvironmentsTable(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, ArrayList<AccessibleEnvironmentsTable>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Fetches the final partial chunk, such as the last 502 keys in the example above.
      if (_tmpIndex > 0) {
        __fetchRelationshipaccessibleAppEnvironmentsAscomZohoCreatorALocalstorageImplDbUserEntitiesAccessibleEnvironmentsTable(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The order of the selected columns fixes the hard-coded cursor positions 0 to 3 further down.
    _stringBuilder.append("SELECT `environment`,`app_id`,`sequence_number`,`row_data_updated_time` FROM `accessible_app_environments` WHERE `app_id` IN (");
    final int _inputSize = __mapKeySet.size();
    // Adds one placeholder per key; for example, three keys give (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : __mapKeySet) {
      // A null key binds NULL. IN never matches NULL, so that application gets no environments.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // This method opens no transaction of its own and relies on the caller's, which keeps it
    // consistent with the main query.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "app_id");
      // If the result has no app_id column, nothing is filled and every list stays empty.
      if (_itemKeyIndex == -1) {
        return;
      }
      // These positions are fixed by the SELECT list, not looked up by name. Reordering that list
      // means changing these too.
      final int _cursorIndexOfEnvironment = 0;
      final int _cursorIndexOfAppId = 1;
      final int _cursorIndexOfSequenceNumber = 2;
      final int _cursorIndexOfRowDataUpdatedTime = 3;
      while (_cursor.moveToNext()) {
        final String _tmpKey;
        _tmpKey = _cursor.getString(_itemKeyIndex);
        // Each row is appended to its application's list. Several rows for one app give several
        // entries, in the order SQLite returns them, since the query has no ORDER BY.
        final ArrayList<AccessibleEnvironmentsTable> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final ZCEnvironment _tmpEnvironment;
          final String _tmp;
          if (_cursor.isNull(_cursorIndexOfEnvironment)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getString(_cursorIndexOfEnvironment);
          }
          // The stored string goes back through the same converter used when reading
          // zc_applications.
          _tmpEnvironment = __commonConverters.stringToZCEnvironment(_tmp);
          final String _tmpAppId;
          if (_cursor.isNull(_cursorIndexOfAppId)) {
            _tmpAppId = null;
          } else {
            _tmpAppId = _cursor.getString(_cursorIndexOfAppId);
          }
          final int _tmpSequenceNumber;
          _tmpSequenceNumber = _cursor.getInt(_cursorIndexOfSequenceNumber);
          // The constructor takes three fields, and the row update time is set afterwards.
          final AccessibleEnvironmentsTable _item_1 = new AccessibleEnvironmentsTable(_tmpEnvironment,_tmpAppId,_tmpSequenceNumber);
          final long _tmpRowDataUpdatedTime;
          _tmpRowDataUpdatedTime = _cursor.getLong(_cursorIndexOfRowDataUpdatedTime);
          _item_1.setRowDataUpdatedTime(_tmpRowDataUpdatedTime);
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Replaces the null value of each key in _map with a WorkSpaceMinimal built from the workspaces
   * row that has that id. A key with no row keeps its null.
   */
  private void __fetchRelationshipworkspacesAscomZohoCreatorALocalstorageImplDbUserModelWorkSpaceMinimal(
      @NonNull final ArrayMap<String, WorkSpaceMinimal> _map) {
    final Set<String> __mapKeySet = _map.keySet();
    // An empty key set means no query is run.
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Uses the same 999-key chunking as the environment fetch. Here the recursive call replaces
    // values with new objects instead of filling shared lists, so each chunk's results are copied
    // back with putAll.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Fetch in chunks to stay within SQLite's bind parameter limit, copying each chunk's results back.
      ArrayMap<String, WorkSpaceMinimal> _tmpInnerMap = new ArrayMap<String, WorkSpaceMinimal>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // Only the keys matter for the query. The chunk starts with null values, just as the
        // caller's map does.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), null);
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipworkspacesAscomZohoCreatorALocalstorageImplDbUserModelWorkSpaceMinimal(_tmpInnerMap);
          // Copies the chunk's results into _map. Keys not found in the chunk are written back as
          // null, which leaves them as they were.
          _map.putAll((Map<String, WorkSpaceMinimal>) _tmpInnerMap);
          _tmpInnerMap = new ArrayMap<String, WorkSpaceMinimal>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        __fetchRelationshipworkspacesAscomZohoCreatorALocalstorageImplDbUserModelWorkSpaceMinimal(_tmpInnerMap);
        // Copies back the results of the final partial chunk.
        _map.putAll((Map<String, WorkSpaceMinimal>) _tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The order here, id then name, sets cursor positions 0 and 1 below.
    _stringBuilder.append("SELECT `id`,`name` FROM `workspaces` WHERE `id` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      if (_itemKeyIndex == -1) {
        // If the result has no id column, the map is left with its null values.
        return;
      }
      final int _cursorIndexOfId = 0;
      final int _cursorIndexOfName = 1;
      while (_cursor.moveToNext()) {
        final String _tmpKey;
        _tmpKey = _cursor.getString(_itemKeyIndex);
        // containsKey is used instead of get because every pending value is null, so get could not
        // tell a requested key from an absent one.
        if (_map.containsKey(_tmpKey)) {
          final WorkSpaceMinimal _item_1;
          final String _tmpId;
          if (_cursor.isNull(_cursorIndexOfId)) {
            _tmpId = null;
          } else {
            _tmpId = _cursor.getString(_cursorIndexOfId);
          }
          final String _tmpName;
          if (_cursor.isNull(_cursorIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _cursor.getString(_cursorIndexOfName);
          }
          // A NULL name column gives a WorkSpaceMinimal with a null name.
          _item_1 = new WorkSpaceMinimal(_tmpId,_tmpName);
          // Overwrites the placeholder. If several rows shared one id, the last row read would
          // win.
          _map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
