/*
 * Stores the logo file name for each workspace and reads it back through Room. Writes go through
 * two adapters built in the constructor: an insert that skips a clashing row, and an update
 * matched on workspace id. The inherited insertOrUpdate logic is wrapped in a transaction so it
 * commits as one unit. The lookup joins against the workspaces table, so a logo is found only
 * while its workspace row exists.
 */
package com.zoho.creator.a.localstorage.impl.db.user.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zoho.creator.a.localstorage.impl.db.user.entities.CompanyLogosTable;

import java.util.Collections;
import java.util.List;

public final class CompanyLogosDao_Impl extends CompanyLogosDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<CompanyLogosTable> __insertionAdapterOfCompanyLogosTable;

  private final EntityDeletionOrUpdateAdapter<CompanyLogosTable> __updateAdapterOfCompanyLogosTable;

  public CompanyLogosDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCompanyLogosTable = new EntityInsertionAdapter<CompanyLogosTable>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE leaves a clashing row untouched, so insertAndReturnId gives -1 and a changed
        // file name is only written through the update path.
        return "INSERT OR IGNORE INTO `company_logos` (`workspace_id`,`file_name`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CompanyLogosTable value) {
        if (value.getWorkspaceId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getWorkspaceId());
        }
        if (value.getFileName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFileName());
        }
      }
    };
    this.__updateAdapterOfCompanyLogosTable = new EntityDeletionOrUpdateAdapter<CompanyLogosTable>(__db) {
      @Override
      public String createQuery() {
        // The WHERE id is bound from the same object as the SET value, so workspace_id is written
        // back unchanged and only file_name can differ.
        return "UPDATE OR ABORT `company_logos` SET `workspace_id` = ?,`file_name` = ? WHERE `workspace_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CompanyLogosTable value) {
        if (value.getWorkspaceId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getWorkspaceId());
        }
        if (value.getFileName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getFileName());
        }
        // Parameter 3 repeats the workspace id for the WHERE clause.
        if (value.getWorkspaceId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getWorkspaceId());
        }
      }
    };
  }

  @Override
  public long insert(final CompanyLogosTable logoTable) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Success is marked only after the insert returns, so a thrown exception rolls the
      // transaction back in the finally block.
      final long _result = __insertionAdapterOfCompanyLogosTable.insertAndReturnId(logoTable);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final CompanyLogosTable logoTable) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Matching no workspace is not an error: zero rows change and nothing is reported back.
      __updateAdapterOfCompanyLogosTable.handle(logoTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertOrUpdate(final List<? extends CompanyLogosTable> list) {
    __db.beginTransaction();
    try {
      // Running the inherited logic inside this transaction makes all of its statements for the
      // list commit or roll back together.
      super.insertOrUpdate(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertOrUpdate(final CompanyLogosTable row) {
    __db.beginTransaction();
    try {
      super.insertOrUpdate(row);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public CompanyLogosTable getCompanyLogoFileName(final String workspaceId) {
    // SELECT * returns the columns of both tables, and the reads below pick workspace_id and
    // file_name by name. The inner join drops logos whose workspace row is missing. A null
    // workspaceId binds NULL, and workspace_id=NULL is never true, so the method then returns
    // null.
    final String _sql = "SELECT * FROM company_logos as logo INNER JOIN workspaces as ws ON ws.id = logo.workspace_id WHERE workspace_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (workspaceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, workspaceId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfWorkspaceId = CursorUtil.getColumnIndexOrThrow(_cursor, "workspace_id");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "file_name");
      final CompanyLogosTable _result;
      // Only the first matching row is read. With no rows, the result is null.
      if (_cursor.moveToFirst()) {
        final String _tmpWorkspaceId;
        if (_cursor.isNull(_cursorIndexOfWorkspaceId)) {
          _tmpWorkspaceId = null;
        } else {
          _tmpWorkspaceId = _cursor.getString(_cursorIndexOfWorkspaceId);
        }
        final String _tmpFileName;
        if (_cursor.isNull(_cursorIndexOfFileName)) {
          _tmpFileName = null;
        } else {
          _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        }
        _result = new CompanyLogosTable(_tmpWorkspaceId,_tmpFileName);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // These run even on error. Release returns the pooled query object to Room for reuse, so it
      // must not be touched afterwards.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
