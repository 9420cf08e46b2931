/*
 * Persists accessible app environment rows through Room. It offers an insert that skips rows
 * clashing with existing keys, an update that rewrites a row matched on environment plus app id,
 * and transactional wrappers around the inherited insertOrUpdate logic. Both adapters are built
 * once in the constructor and turn the environment into text through one shared converter. Each
 * public method opens its own transaction and commits only if no exception escapes.
 */
package com.zoho.creator.a.localstorage.impl.db.user.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zoho.creator.a.localstorage.impl.db.user.entities.AccessibleEnvironmentsTable;
import com.zoho.creator.a.localstorage.impl.db.utils.converters.CommonConverters;

import java.util.Collections;
import java.util.List;

public final class AccessibleEnvironmentDao_Impl extends AccessibleEnvironmentDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AccessibleEnvironmentsTable> __insertionAdapterOfAccessibleEnvironmentsTable;

  /**
   * Both adapters use this one instance, so inserts and updates map an environment to the same
   * text, and update WHERE clauses can find rows written by inserts.
   */
  private final CommonConverters __commonConverters = new CommonConverters();

  private final EntityDeletionOrUpdateAdapter<AccessibleEnvironmentsTable> __updateAdapterOfAccessibleEnvironmentsTable;

  public AccessibleEnvironmentDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAccessibleEnvironmentsTable = new EntityInsertionAdapter<AccessibleEnvironmentsTable>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE turns a key clash into a silent no-op instead of an error, and
        // insertAndReturnId then returns -1 rather than a row id.
        return "INSERT OR IGNORE INTO `accessible_app_environments` (`environment`,`app_id`,`sequence_number`,`row_data_updated_time`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AccessibleEnvironmentsTable value) {
        final String _tmp;
        // A null from the converter is stored as SQL NULL, the same as a null app id below.
        _tmp = __commonConverters.zcEnvironmentToString(value.getEnvironment());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        if (value.getAppId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAppId());
        }
        stmt.bindLong(3, value.getSequenceNumber());
        stmt.bindLong(4, value.getRowDataUpdatedTime());
      }
    };
    this.__updateAdapterOfAccessibleEnvironmentsTable = new EntityDeletionOrUpdateAdapter<AccessibleEnvironmentsTable>(__db) {
      @Override
      public String createQuery() {
        // The WHERE keys come from the same object as the SET values, so an update never moves a
        // row. For environment E and app id a1, it writes E and a1 back and only the sequence
        // number and timestamp change. No matching row means nothing changes and no error is
        // raised.
        return "UPDATE OR ABORT `accessible_app_environments` SET `environment` = ?,`app_id` = ?,`sequence_number` = ?,`row_data_updated_time` = ? WHERE `environment` = ? AND `app_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AccessibleEnvironmentsTable value) {
        final String _tmp;
        _tmp = __commonConverters.zcEnvironmentToString(value.getEnvironment());
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, _tmp);
        }
        if (value.getAppId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAppId());
        }
        stmt.bindLong(3, value.getSequenceNumber());
        stmt.bindLong(4, value.getRowDataUpdatedTime());
        // Parameters 5 and 6 feed the WHERE clause and must follow its column order.
        final String _tmp_1;
        _tmp_1 = __commonConverters.zcEnvironmentToString(value.getEnvironment());
        if (_tmp_1 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_1);
        }
        if (value.getAppId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAppId());
        }
      }
    };
  }

  @Override
  public long insert(final AccessibleEnvironmentsTable accessibleAppEnvironments) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfAccessibleEnvironmentsTable.insertAndReturnId(accessibleAppEnvironments);
      // Marking success is what makes endTransaction commit. An exception from the adapter skips
      // this, and the insert rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final AccessibleEnvironmentsTable accessibleAppEnvironments) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The changed-row count from handle is dropped, so callers cannot tell whether any row
      // matched.
      __updateAdapterOfAccessibleEnvironmentsTable.handle(accessibleAppEnvironments);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertOrUpdate(final List<? extends AccessibleEnvironmentsTable> list) {
    __db.beginTransaction();
    try {
      // The inherited logic runs inside this transaction, so every statement it issues for the
      // list commits together or not at all.
      super.insertOrUpdate(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertOrUpdate(final AccessibleEnvironmentsTable row) {
    __db.beginTransaction();
    try {
      super.insertOrUpdate(row);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
