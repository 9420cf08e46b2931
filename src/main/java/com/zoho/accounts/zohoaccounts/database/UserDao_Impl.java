/*
 * Implements UserDao by reading and writing user account rows in the SQLite table APPUSER through
 * Room's runtime classes. The constructor builds one insert adapter, one update adapter and two
 * shared delete statements, all bound to the same RoomDatabase. Write methods run their statement
 * inside a transaction, and read methods map each cursor row back into a UserTable by looking up
 * column indexes by name. Rows whose ONEAUTHLOGGEDIN value is exactly 1 are the ones the SSO
 * methods select or delete. Every public method first asserts that it is not running inside a
 * suspending transaction.
 */
package com.zoho.accounts.zohoaccounts.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no mutable state of its own: every field is final and is set once in the constructor, so
 * one instance can serve repeated calls.
 */
public final class UserDao_Impl implements UserDao {
  /**
   * Database that every adapter and shared statement below is bound to, and that supplies
   * transactions for the write methods.
   */
  private final RoomDatabase __db;

  /**
   * Insert adapter whose SQL uses INSERT OR REPLACE, so a row that clashes on a unique or primary
   * key column is replaced rather than raising an error.
   */
  private final EntityInsertionAdapter<UserTable> __insertionAdapterOfUserTable;

  private final EntityDeletionOrUpdateAdapter<UserTable> __updateAdapterOfUserTable;

  /**
   * Shared statements are compiled once and then lent out through acquire and release, so their
   * arguments must be bound again on every call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSsoUser;

  public UserDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserTable = new EntityInsertionAdapter<UserTable>(__db) {
      @Override
      public String createQuery() {
        // The nine columns are listed in the same order as the placeholder indexes 1 to 9 used in
        // bind, so the column list and bind must change together.
        return "INSERT OR REPLACE INTO `APPUSER` (`ZUID`,`EMAIL`,`DISPLAYNAME`,`ONEAUTHLOGGEDIN`,`LOCATION`,`ENHANCED_VERSION`,`CURR_SCOPES`,`BASE_URL`,`SIGNED_IN`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final UserTable value) {
        // Nullable string fields are bound as SQL NULL when null, and the int fields are bound
        // with bindLong without a null check.
        if (value.ZUID == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.ZUID);
        }
        if (value.email == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.email);
        }
        if (value.displayName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.displayName);
        }
        // isOneAuth is stored as a plain integer, and only the value 1 is matched by getSSOUser,
        // deleteSSOUser and getSsoUsersExceptInAccountManager, so a stored value of 2 counts as
        // not SSO.
        stmt.bindLong(4, value.isOneAuth);
        if (value.location == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.location);
        }
        stmt.bindLong(6, value.enhancedVersion);
        if (value.currentScopes == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.currentScopes);
        }
        if (value.baseUrl == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.baseUrl);
        }
        stmt.bindLong(9, value.signedIn);
      }
    };
    this.__updateAdapterOfUserTable = new EntityDeletionOrUpdateAdapter<UserTable>(__db) {
      @Override
      public String createQuery() {
        // Both the SET value for ZUID and the WHERE key come from the same field, so this update
        // cannot change a row's ZUID. A user with no matching row is left unchanged and no row is
        // inserted. UPDATE OR ABORT stops the statement on a constraint violation.
        return "UPDATE OR ABORT `APPUSER` SET `ZUID` = ?,`EMAIL` = ?,`DISPLAYNAME` = ?,`ONEAUTHLOGGEDIN` = ?,`LOCATION` = ?,`ENHANCED_VERSION` = ?,`CURR_SCOPES` = ?,`BASE_URL` = ?,`SIGNED_IN` = ? WHERE `ZUID` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final UserTable value) {
        if (value.ZUID == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.ZUID);
        }
        if (value.email == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.email);
        }
        if (value.displayName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.displayName);
        }
        stmt.bindLong(4, value.isOneAuth);
        if (value.location == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.location);
        }
        stmt.bindLong(6, value.enhancedVersion);
        if (value.currentScopes == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.currentScopes);
        }
        if (value.baseUrl == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.baseUrl);
        }
        stmt.bindLong(9, value.signedIn);
        // The tenth placeholder is the WHERE key. When ZUID is null, the clause WHERE ZUID = NULL
        // matches no row under SQL null rules, so the update changes nothing.
        if (value.ZUID == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.ZUID);
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM APPUSER WHERE ZUID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteSsoUser = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Takes no arguments and removes every row flagged 1 in a single statement.
        final String _query = "DELETE FROM APPUSER WHERE ONEAUTHLOGGEDIN = 1";
        return _query;
      }
    };
  }

  @Override
  public void insert(final UserTable user) {
    // The insert runs inside a transaction. endTransaction in finally commits only if
    // setTransactionSuccessful was reached, so an exception from the adapter rolls the insert
    // back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserTable.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final UserTable user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows it changed, and that count is discarded, so callers
      // cannot tell whether any row matched.
      __updateAdapterOfUserTable.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final String zuid) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction begins. It is released in finally
    // after endTransaction, so it goes back to the shared pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    int _argIndex = 1;
    // A null zuid is bound as NULL. Because ZUID = NULL is never true in SQL, that delete removes
    // nothing.
    if (zuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, zuid);
    }
    __db.beginTransaction();
    try {
      // The count of deleted rows is ignored, so deleting a zuid that has no row completes without
      // error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void deleteSSOUser() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSsoUser.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteSsoUser.release(_stmt);
    }
  }

  @Override
  public List<UserTable> getAll() {
    // Sorting by ONEAUTHLOGGEDIN descending puts rows flagged 1 ahead of rows flagged 0. SQL
    // leaves the order among rows with equal flags unspecified.
    final String _sql = "SELECT * FROM APPUSER ORDER BY ONEAUTHLOGGEDIN DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The query runs outside any explicit transaction. The cursor is consumed fully inside the try
    // block before it is closed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved by name once, before the loop. A renamed or missing column
      // makes getColumnIndexOrThrow throw instead of silently reading the wrong column.
      final int _cursorIndexOfZUID = CursorUtil.getColumnIndexOrThrow(_cursor, "ZUID");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "EMAIL");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "DISPLAYNAME");
      final int _cursorIndexOfIsOneAuth = CursorUtil.getColumnIndexOrThrow(_cursor, "ONEAUTHLOGGEDIN");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCATION");
      final int _cursorIndexOfEnhancedVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "ENHANCED_VERSION");
      final int _cursorIndexOfCurrentScopes = CursorUtil.getColumnIndexOrThrow(_cursor, "CURR_SCOPES");
      final int _cursorIndexOfBaseUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "BASE_URL");
      final int _cursorIndexOfSignedIn = CursorUtil.getColumnIndexOrThrow(_cursor, "SIGNED_IN");
      // The list is presized to the cursor's row count. An empty table gives an empty list, never
      // null.
      final List<UserTable> _result = new ArrayList<UserTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UserTable _item;
        _item = new UserTable();
        // getString returns null for a NULL column, so the nullable string fields come back
        // exactly as they were bound.
        _item.ZUID = _cursor.getString(_cursorIndexOfZUID);
        _item.email = _cursor.getString(_cursorIndexOfEmail);
        _item.displayName = _cursor.getString(_cursorIndexOfDisplayName);
        _item.isOneAuth = _cursor.getInt(_cursorIndexOfIsOneAuth);
        _item.location = _cursor.getString(_cursorIndexOfLocation);
        _item.enhancedVersion = _cursor.getInt(_cursorIndexOfEnhancedVersion);
        _item.currentScopes = _cursor.getString(_cursorIndexOfCurrentScopes);
        _item.baseUrl = _cursor.getString(_cursorIndexOfBaseUrl);
        _item.signedIn = _cursor.getInt(_cursorIndexOfSignedIn);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally returns the pooled RoomSQLiteQuery
      // even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public UserTable getSSOUser() {
    // More than one row can carry the flag. Only the first row is read through moveToFirst, and
    // without ORDER BY, SQL does not fix which row comes first.
    final String _sql = "SELECT * FROM APPUSER WHERE ONEAUTHLOGGEDIN = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfZUID = CursorUtil.getColumnIndexOrThrow(_cursor, "ZUID");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "EMAIL");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "DISPLAYNAME");
      final int _cursorIndexOfIsOneAuth = CursorUtil.getColumnIndexOrThrow(_cursor, "ONEAUTHLOGGEDIN");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCATION");
      final int _cursorIndexOfEnhancedVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "ENHANCED_VERSION");
      final int _cursorIndexOfCurrentScopes = CursorUtil.getColumnIndexOrThrow(_cursor, "CURR_SCOPES");
      final int _cursorIndexOfBaseUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "BASE_URL");
      final int _cursorIndexOfSignedIn = CursorUtil.getColumnIndexOrThrow(_cursor, "SIGNED_IN");
      final UserTable _result;
      if(_cursor.moveToFirst()) {
        _result = new UserTable();
        _result.ZUID = _cursor.getString(_cursorIndexOfZUID);
        _result.email = _cursor.getString(_cursorIndexOfEmail);
        _result.displayName = _cursor.getString(_cursorIndexOfDisplayName);
        _result.isOneAuth = _cursor.getInt(_cursorIndexOfIsOneAuth);
        _result.location = _cursor.getString(_cursorIndexOfLocation);
        _result.enhancedVersion = _cursor.getInt(_cursorIndexOfEnhancedVersion);
        _result.currentScopes = _cursor.getString(_cursorIndexOfCurrentScopes);
        _result.baseUrl = _cursor.getString(_cursorIndexOfBaseUrl);
        _result.signedIn = _cursor.getInt(_cursorIndexOfSignedIn);
      } else {
        // Returns null when no row is flagged, so callers must handle a missing SSO user.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public UserTable find(final String zuid) {
    // Returns at most one row. A null zuid is bound as NULL, and because ZUID = NULL matches
    // nothing, the call returns null.
    final String _sql = "SELECT * FROM APPUSER WHERE ZUID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (zuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, zuid);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfZUID = CursorUtil.getColumnIndexOrThrow(_cursor, "ZUID");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "EMAIL");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "DISPLAYNAME");
      final int _cursorIndexOfIsOneAuth = CursorUtil.getColumnIndexOrThrow(_cursor, "ONEAUTHLOGGEDIN");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCATION");
      final int _cursorIndexOfEnhancedVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "ENHANCED_VERSION");
      final int _cursorIndexOfCurrentScopes = CursorUtil.getColumnIndexOrThrow(_cursor, "CURR_SCOPES");
      final int _cursorIndexOfBaseUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "BASE_URL");
      final int _cursorIndexOfSignedIn = CursorUtil.getColumnIndexOrThrow(_cursor, "SIGNED_IN");
      final UserTable _result;
      if(_cursor.moveToFirst()) {
        _result = new UserTable();
        _result.ZUID = _cursor.getString(_cursorIndexOfZUID);
        _result.email = _cursor.getString(_cursorIndexOfEmail);
        _result.displayName = _cursor.getString(_cursorIndexOfDisplayName);
        _result.isOneAuth = _cursor.getInt(_cursorIndexOfIsOneAuth);
        _result.location = _cursor.getString(_cursorIndexOfLocation);
        _result.enhancedVersion = _cursor.getInt(_cursorIndexOfEnhancedVersion);
        _result.currentScopes = _cursor.getString(_cursorIndexOfCurrentScopes);
        _result.baseUrl = _cursor.getString(_cursorIndexOfBaseUrl);
        _result.signedIn = _cursor.getInt(_cursorIndexOfSignedIn);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<UserTable> getSsoUsersExceptInAccountManager(final List<String> zuids) {
    // The SQL is built on each call because the number of placeholders depends on the list size.
    // For example, a list of two ZUIDs gives "... ZUID NOT IN (?,?) COLLATE NOCASE", with the two
    // values bound at indexes 1 and 2.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT ");
    _stringBuilder.append("*");
    _stringBuilder.append(" FROM APPUSER WHERE ONEAUTHLOGGEDIN = 1 AND ZUID NOT IN (");
    // zuids must not be null, because size() is called on it directly and a null list would throw
    // NullPointerException.
    final int _inputSize = zuids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") COLLATE NOCASE");
    final String _sql = _stringBuilder.toString();
    // The argument count equals the list size because the list supplies the only placeholders. The
    // count must match the placeholders appended above, or binding would go past the statement's
    // arguments.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Values are bound in list order starting at index 1. A null element is bound as NULL, and
    // under SQL rules NOT IN with a NULL in the list is never true, so that call returns no rows.
    for (String _item : zuids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfZUID = CursorUtil.getColumnIndexOrThrow(_cursor, "ZUID");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "EMAIL");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "DISPLAYNAME");
      final int _cursorIndexOfIsOneAuth = CursorUtil.getColumnIndexOrThrow(_cursor, "ONEAUTHLOGGEDIN");
      final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "LOCATION");
      final int _cursorIndexOfEnhancedVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "ENHANCED_VERSION");
      final int _cursorIndexOfCurrentScopes = CursorUtil.getColumnIndexOrThrow(_cursor, "CURR_SCOPES");
      final int _cursorIndexOfBaseUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "BASE_URL");
      final int _cursorIndexOfSignedIn = CursorUtil.getColumnIndexOrThrow(_cursor, "SIGNED_IN");
      // Mapping follows the same steps as getAll, except that the result holds only flagged rows
      // whose ZUID is not in the given list.
      final List<UserTable> _result = new ArrayList<UserTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UserTable _item_1;
        _item_1 = new UserTable();
        _item_1.ZUID = _cursor.getString(_cursorIndexOfZUID);
        _item_1.email = _cursor.getString(_cursorIndexOfEmail);
        _item_1.displayName = _cursor.getString(_cursorIndexOfDisplayName);
        _item_1.isOneAuth = _cursor.getInt(_cursorIndexOfIsOneAuth);
        _item_1.location = _cursor.getString(_cursorIndexOfLocation);
        _item_1.enhancedVersion = _cursor.getInt(_cursorIndexOfEnhancedVersion);
        _item_1.currentScopes = _cursor.getString(_cursorIndexOfCurrentScopes);
        _item_1.baseUrl = _cursor.getString(_cursorIndexOfBaseUrl);
        _item_1.signedIn = _cursor.getInt(_cursorIndexOfSignedIn);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
