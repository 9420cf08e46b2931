/*
 * Maps rows of the ZennonixUserInfo SQLite table to and from UserData objects through Room's
 * runtime helpers. Writes go through two entity adapters and two shared bulk UPDATE statements.
 * The adapters are an insert-or-replace and an update keyed on rowId. Each write runs inside its
 * own transaction. Reads acquire a pooled RoomSQLiteQuery, bind arguments and map at most the
 * first row of the cursor, all against the one RoomDatabase given to the constructor; each
 * suspending method returns what CoroutinesRoom or withTransaction returns, either the result or a
 * suspension marker.
 */
package app.zennonix.user;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

/**
 * Room-style DAO over the ZennonixUserInfo table. Each method builds its statement on the calling
 * thread and runs the query inside the Callable it hands off.
 */
@SuppressWarnings({"unchecked", "deprecation", "all"})
public final class UserInfoDaoImpl implements PNStatsDao {
    // The database that every adapter, shared statement and query here is bound to. Writes open
    // and close transactions on it directly, so the begin, mark-successful, end order inside each
    // Callable must be kept.
    private final RoomDatabase __db;

    // Used only by insertAndGetRowId; the adapter acquires and releases its compiled statement on
    // each call, so one instance serves every insert.
    private final EntityInsertionAdapter __insertAdapterOfUserData;

    // Used only by update; it binds a whole UserData and matches the row by rowId.
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfUserData;

    // Backs clearCurrentUser; acquire hands out the cached compiled statement when it is free, and
    // release must follow so the cache can be reused.
    private final SharedSQLiteStatement __preparedStmtOfClearCurrent;

    // Backs resetIds, acquired and released the same way as the clear-current statement.
    private final SharedSQLiteStatement __preparedStmtOfResetIds;

    // Only builds the adapters and statement holders; no SQL is compiled or run until a method
    // first acquires one of them.
    public UserInfoDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        // createQuery supplies the SQL the first time the statement is compiled, and bind fills it
        // from one UserData on every insert.
        this.__insertAdapterOfUserData = new EntityInsertionAdapter<UserData>(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE means a row that collides on a unique or primary key is deleted and
                // the new values inserted, so the insert does not fail on a duplicate key. The
                // fourth value passes through nullif, so a rowId of 0 is written as NULL, while a
                // rowId of 7 is written as 7.
                return "INSERT OR REPLACE INTO `ZennonixUserInfo` (`userId`,`appVersionId`,`isCurrent`,`rowId`,`zennonixUserId`,`orgId`,`zennonixOrgId`,`fromOldSDK`,`isCustomerTracked`,`userProperties`) VALUES (?,?,?,nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final UserData entity) {
                // Each nullable string is checked first because bindString rejects null; a null
                // field is stored as SQL NULL instead.
                if (entity.g() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.g());
                }
                if (entity.a() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.a());
                }
                // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for
                // false. The readers below turn any non-zero value back into true.
                final int _tmp = entity.i() ? 1 : 0;
                statement.bindLong(3, _tmp);
                // Bound as-is; it is the nullif in the SQL, not this code, that turns 0 into NULL.
                statement.bindLong(4, entity.f());
                if (entity.c() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.c());
                }
                if (entity.e() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.e());
                }
                if (entity.b() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.b());
                }
                final int _tmp_1 = entity.d() ? 1 : 0;
                statement.bindLong(8, _tmp_1);
                final int _tmp_2 = entity.j() ? 1 : 0;
                statement.bindLong(9, _tmp_2);
                if (entity.h() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.h());
                }
            }
        };
        // Same binding scheme as the insert adapter, plus one extra argument for the WHERE clause.
        this.__updateAdapterOfUserData = new EntityDeletionOrUpdateAdapter<UserData>(__db) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation abort this statement and throw, so update
                // never reaches setTransactionSuccessful and its transaction rolls back. Every
                // column is rewritten, so a field left null on the object overwrites the stored
                // value with NULL.
                return "UPDATE OR ABORT `ZennonixUserInfo` SET `userId` = ?,`appVersionId` = ?,`isCurrent` = ?,`rowId` = ?,`zennonixUserId` = ?,`orgId` = ?,`zennonixOrgId` = ?,`fromOldSDK` = ?,`isCustomerTracked` = ?,`userProperties` = ? WHERE `rowId` = ?";
            }

            @Override
            public void bind(final SupportSQLiteStatement statement, final UserData entity) {
                if (entity.g() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, entity.g());
                }
                if (entity.a() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.a());
                }
                final int _tmp = entity.i() ? 1 : 0;
                statement.bindLong(3, _tmp);
                // rowId is bound twice, here as the new value and at position 11 as the key, so
                // the matched row keeps its id. An object whose rowId matches no row changes
                // nothing, and no error is raised.
                statement.bindLong(4, entity.f());
                if (entity.c() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, entity.c());
                }
                if (entity.e() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.e());
                }
                if (entity.b() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.b());
                }
                final int _tmp_1 = entity.d() ? 1 : 0;
                statement.bindLong(8, _tmp_1);
                final int _tmp_2 = entity.j() ? 1 : 0;
                statement.bindLong(9, _tmp_2);
                if (entity.h() == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.h());
                }
                statement.bindLong(11, entity.f());
            }
        };
        // Takes no arguments, so one compiled statement can be reused by every clearCurrentUser
        // call.
        this.__preparedStmtOfClearCurrent = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // No WHERE clause: every row gets isCurrent 0, so afterwards getCurrentUser
                // returns null until some row is written with the flag set again.
                return "UPDATE ZennonixUserInfo SET isCurrent = 0";
            }
        };
        // Blanks the three id columns on every row with empty strings, not NULL. Lookups by
        // zennonixUserId will then match '' rather than a missing value.
        this.__preparedStmtOfResetIds = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "UPDATE ZennonixUserInfo SET zennonixUserId = '', zennonixOrgId = '', appVersionId = ''";
            }
        };
    }

    // Returns the shared immutable empty list; adding to it throws UnsupportedOperationException.
    public static List<java.lang.Class<?>> getEmptyList() {
        return Collections.<java.lang.Class<?>>emptyList();
    }

    // Looks up one row by zennonixUserId. A null argument is bound as NULL, and since NULL = NULL
    // is not true in SQL, such a call always resolves to null.
    @Override
    public Object getByZennonixUserId(final String zennonixUserId,
                                     final Continuation<? super UserData> continuation) {
        final String _sql = "SELECT * FROM ZennonixUserInfo WHERE zennonixUserId = ?";
        // Takes a pooled query object sized for one argument; the finally block in call releases
        // it once the cursor is done.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (zennonixUserId == null) {
            statement.bindNull(_argIndex);
        } else {
            statement.bindString(_argIndex, zennonixUserId);
        }
        // The signal is handed to CoroutinesRoom so that cancelling the calling coroutine can
        // interrupt the running query.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // false means no transaction is opened for this read; the Callable's return value resumes
        // the continuation.
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<UserData>() {
            @Override
            public UserData call() throws Exception {
                // The cursor is closed in the finally block on every path, including when mapping
                // throws.
                final Cursor _cursor = DBUtil.query(__db, statement, false, null);
                try {
                    // Columns are found by name, so the physical column order does not matter. A
                    // missing column throws IllegalArgumentException before any row is read.
                    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
                    final int _cursorIndexOfAppVersionId = CursorUtil.getColumnIndexOrThrow(_cursor, "appVersionId");
                    final int _cursorIndexOfIsCurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "isCurrent");
                    final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
                    final int _cursorIndexOfZennonixUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "zennonixUserId");
                    final int _cursorIndexOfOrgId = CursorUtil.getColumnIndexOrThrow(_cursor, "orgId");
                    final int _cursorIndexOfZennonixOrgId = CursorUtil.getColumnIndexOrThrow(_cursor, "zennonixOrgId");
                    final int _cursorIndexOfFromOldSDK = CursorUtil.getColumnIndexOrThrow(_cursor, "fromOldSDK");
                    final int _cursorIndexOfIsCustomerTracked = CursorUtil.getColumnIndexOrThrow(_cursor, "isCustomerTracked");
                    final int _cursorIndexOfUserProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "userProperties");
                    final UserData _result;
                    // Only the first row is mapped and any further matches are ignored; an empty
                    // result makes the method resolve to null.
                    if (_cursor.moveToFirst()) {
                        final String _tmpUserId;
                        if (_cursor.isNull(_cursorIndexOfUserId)) {
                            _tmpUserId = null;
                        } else {
                            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                        }
                        final String _tmpAppVersionId;
                        if (_cursor.isNull(_cursorIndexOfAppVersionId)) {
                            _tmpAppVersionId = null;
                        } else {
                            _tmpAppVersionId = _cursor.getString(_cursorIndexOfAppVersionId);
                        }
                        final boolean _tmpIsCurrent;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsCurrent);
                        // Any non-zero stored value maps to true, so a stored 1 or 2 both read as
                        // true.
                        _tmpIsCurrent = _tmp_1 != 0;
                        // Only userId, appVersionId and the current flag go to the constructor;
                        // the remaining seven column values are each passed to a separate method
                        // on the result, one per column.
                        _result = new UserData(_tmpUserId, _tmpAppVersionId, _tmpIsCurrent);
                        final int _tmpRowId;
                        _tmpRowId = _cursor.getInt(_cursorIndexOfRowId);
                        _result.q(_tmpRowId);
                        final String _tmpZennonixUserId;
                        if (_cursor.isNull(_cursorIndexOfZennonixUserId)) {
                            _tmpZennonixUserId = null;
                        } else {
                            _tmpZennonixUserId = _cursor.getString(_cursorIndexOfZennonixUserId);
                        }
                        _result.l(_tmpZennonixUserId);
                        final String _tmpOrgId;
                        if (_cursor.isNull(_cursorIndexOfOrgId)) {
                            _tmpOrgId = null;
                        } else {
                            _tmpOrgId = _cursor.getString(_cursorIndexOfOrgId);
                        }
                        _result.p(_tmpOrgId);
                        final String _tmpZennonixOrgId;
                        if (_cursor.isNull(_cursorIndexOfZennonixOrgId)) {
                            _tmpZennonixOrgId = null;
                        } else {
                            _tmpZennonixOrgId = _cursor.getString(_cursorIndexOfZennonixOrgId);
                        }
                        _result.k(_tmpZennonixOrgId);
                        final boolean _tmpFromOldSDK;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfFromOldSDK);
                        _tmpFromOldSDK = _tmp_2 != 0;
                        _result.o(_tmpFromOldSDK);
                        final boolean _tmpIsCustomerTracked;
                        final int _tmp_3;
                        _tmp_3 = _cursor.getInt(_cursorIndexOfIsCustomerTracked);
                        _tmpIsCustomerTracked = _tmp_3 != 0;
                        _result.n(_tmpIsCustomerTracked);
                        final String _tmpUserProperties;
                        if (_cursor.isNull(_cursorIndexOfUserProperties)) {
                            _tmpUserProperties = null;
                        } else {
                            _tmpUserProperties = _cursor.getString(_cursorIndexOfUserProperties);
                        }
                        _result.r(_tmpUserProperties);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Releasing the pooled query in finally returns it and its argument slots to
                    // Room's pool even when reading fails.
                    _cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    // Same mapping as getByZennonixUserId but keyed on rowId; an id that was never inserted makes
    // the result null.
    @Override
    public Object getByRowId(final int rowId, final Continuation<? super UserData> continuation) {
        final String _sql = "SELECT * FROM ZennonixUserInfo WHERE rowId = ?";
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The int widens to a long for binding, so every int value is bound exactly.
        statement.bindLong(_argIndex, rowId);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<UserData>() {
            @Override
            public UserData call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, statement, false, null);
                try {
                    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
                    final int _cursorIndexOfAppVersionId = CursorUtil.getColumnIndexOrThrow(_cursor, "appVersionId");
                    final int _cursorIndexOfIsCurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "isCurrent");
                    final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
                    final int _cursorIndexOfZennonixUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "zennonixUserId");
                    final int _cursorIndexOfOrgId = CursorUtil.getColumnIndexOrThrow(_cursor, "orgId");
                    final int _cursorIndexOfZennonixOrgId = CursorUtil.getColumnIndexOrThrow(_cursor, "zennonixOrgId");
                    final int _cursorIndexOfFromOldSDK = CursorUtil.getColumnIndexOrThrow(_cursor, "fromOldSDK");
                    final int _cursorIndexOfIsCustomerTracked = CursorUtil.getColumnIndexOrThrow(_cursor, "isCustomerTracked");
                    final int _cursorIndexOfUserProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "userProperties");
                    final UserData _result;
                    // If more than one row carries the given rowId, only the first one the cursor
                    // returns is used.
                    if (_cursor.moveToFirst()) {
                        final String _tmpUserId;
                        if (_cursor.isNull(_cursorIndexOfUserId)) {
                            _tmpUserId = null;
                        } else {
                            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                        }
                        final String _tmpAppVersionId;
                        if (_cursor.isNull(_cursorIndexOfAppVersionId)) {
                            _tmpAppVersionId = null;
                        } else {
                            _tmpAppVersionId = _cursor.getString(_cursorIndexOfAppVersionId);
                        }
                        final boolean _tmpIsCurrent;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsCurrent);
                        _tmpIsCurrent = _tmp != 0;
                        _result = new UserData(_tmpUserId, _tmpAppVersionId, _tmpIsCurrent);
                        final int _tmpRowId;
                        _tmpRowId = _cursor.getInt(_cursorIndexOfRowId);
                        _result.q(_tmpRowId);
                        final String _tmpZennonixUserId;
                        if (_cursor.isNull(_cursorIndexOfZennonixUserId)) {
                            _tmpZennonixUserId = null;
                        } else {
                            _tmpZennonixUserId = _cursor.getString(_cursorIndexOfZennonixUserId);
                        }
                        _result.l(_tmpZennonixUserId);
                        final String _tmpOrgId;
                        if (_cursor.isNull(_cursorIndexOfOrgId)) {
                            _tmpOrgId = null;
                        } else {
                            _tmpOrgId = _cursor.getString(_cursorIndexOfOrgId);
                        }
                        _result.p(_tmpOrgId);
                        final String _tmpZennonixOrgId;
                        if (_cursor.isNull(_cursorIndexOfZennonixOrgId)) {
                            _tmpZennonixOrgId = null;
                        } else {
                            _tmpZennonixOrgId = _cursor.getString(_cursorIndexOfZennonixOrgId);
                        }
                        _result.k(_tmpZennonixOrgId);
                        final boolean _tmpFromOldSDK;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfFromOldSDK);
                        _tmpFromOldSDK = _tmp_1 != 0;
                        _result.o(_tmpFromOldSDK);
                        final boolean _tmpIsCustomerTracked;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfIsCustomerTracked);
                        _tmpIsCustomerTracked = _tmp_2 != 0;
                        _result.n(_tmpIsCustomerTracked);
                        final String _tmpUserProperties;
                        if (_cursor.isNull(_cursorIndexOfUserProperties)) {
                            _tmpUserProperties = null;
                        } else {
                            _tmpUserProperties = _cursor.getString(_cursorIndexOfUserProperties);
                        }
                        _result.r(_tmpUserProperties);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    // Resolves to the first row flagged current, or to null when no row is. This DAO only ever
    // sets isCurrent through the adapters and clearCurrentUser; if several rows hold 1, LIMIT 1
    // with no ORDER BY leaves the choice of row to SQLite.
    @Override
    public Object getCurrentUser(final Continuation<? super UserData> continuation) {
        final String _sql = "SELECT * FROM ZennonixUserInfo WHERE isCurrent = 1 LIMIT 1";
        // Zero arguments, since the query has no placeholders; the query is still released in
        // finally.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(_sql, 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<UserData>() {
            @Override
            public UserData call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, statement, false, null);
                try {
                    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
                    final int _cursorIndexOfAppVersionId = CursorUtil.getColumnIndexOrThrow(_cursor, "appVersionId");
                    final int _cursorIndexOfIsCurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "isCurrent");
                    final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
                    final int _cursorIndexOfZennonixUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "zennonixUserId");
                    final int _cursorIndexOfOrgId = CursorUtil.getColumnIndexOrThrow(_cursor, "orgId");
                    final int _cursorIndexOfZennonixOrgId = CursorUtil.getColumnIndexOrThrow(_cursor, "zennonixOrgId");
                    final int _cursorIndexOfFromOldSDK = CursorUtil.getColumnIndexOrThrow(_cursor, "fromOldSDK");
                    final int _cursorIndexOfIsCustomerTracked = CursorUtil.getColumnIndexOrThrow(_cursor, "isCustomerTracked");
                    final int _cursorIndexOfUserProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "userProperties");
                    final UserData _result;
                    if (_cursor.moveToFirst()) {
                        final String _tmpUserId;
                        if (_cursor.isNull(_cursorIndexOfUserId)) {
                            _tmpUserId = null;
                        } else {
                            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                        }
                        final String _tmpAppVersionId;
                        if (_cursor.isNull(_cursorIndexOfAppVersionId)) {
                            _tmpAppVersionId = null;
                        } else {
                            _tmpAppVersionId = _cursor.getString(_cursorIndexOfAppVersionId);
                        }
                        final boolean _tmpIsCurrent;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsCurrent);
                        _tmpIsCurrent = _tmp != 0;
                        // The WHERE clause only admits rows with isCurrent = 1, so the flag passed
                        // here is true for any row this method returns.
                        _result = new UserData(_tmpUserId, _tmpAppVersionId, _tmpIsCurrent);
                        final int _tmpRowId;
                        _tmpRowId = _cursor.getInt(_cursorIndexOfRowId);
                        _result.q(_tmpRowId);
                        final String _tmpZennonixUserId;
                        if (_cursor.isNull(_cursorIndexOfZennonixUserId)) {
                            _tmpZennonixUserId = null;
                        } else {
                            _tmpZennonixUserId = _cursor.getString(_cursorIndexOfZennonixUserId);
                        }
                        _result.l(_tmpZennonixUserId);
                        final String _tmpOrgId;
                        if (_cursor.isNull(_cursorIndexOfOrgId)) {
                            _tmpOrgId = null;
                        } else {
                            _tmpOrgId = _cursor.getString(_cursorIndexOfOrgId);
                        }
                        _result.p(_tmpOrgId);
                        final String _tmpZennonixOrgId;
                        if (_cursor.isNull(_cursorIndexOfZennonixOrgId)) {
                            _tmpZennonixOrgId = null;
                        } else {
                            _tmpZennonixOrgId = _cursor.getString(_cursorIndexOfZennonixOrgId);
                        }
                        _result.k(_tmpZennonixOrgId);
                        final boolean _tmpFromOldSDK;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfFromOldSDK);
                        _tmpFromOldSDK = _tmp_1 != 0;
                        _result.o(_tmpFromOldSDK);
                        final boolean _tmpIsCustomerTracked;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfIsCustomerTracked);
                        _tmpIsCustomerTracked = _tmp_2 != 0;
                        _result.n(_tmpIsCustomerTracked);
                        final String _tmpUserProperties;
                        if (_cursor.isNull(_cursorIndexOfUserProperties)) {
                            _tmpUserProperties = null;
                        } else {
                            _tmpUserProperties = _cursor.getString(_cursorIndexOfUserProperties);
                        }
                        _result.r(_tmpUserProperties);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    // Runs the shared bulk update in a write transaction; true tells CoroutinesRoom that the
    // Callable needs a transaction.
    @Override
    public Object clearCurrentUser(final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Acquired before the transaction begins and released after it ends, in finally,
                // so the statement goes back to the cache even if the update throws.
                final SupportSQLiteStatement _stmt = __preparedStmtOfClearCurrent.acquire();
                __db.beginTransaction();
                try {
                    // The count of changed rows is discarded, so clearing a table with no current
                    // row completes the same way.
                    _stmt.executeUpdateDelete();
                    // Without this mark, endTransaction would roll the update back.
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                    __preparedStmtOfClearCurrent.release(_stmt);
                }
            }
        }, continuation);
    }

    // Matches both columns exactly: userId u1 with orgId o1 finds only a row holding both values.
    // A null for either argument matches nothing, because SQL NULL never equals anything.
    @Override
    public Object getByUserIdAndOrgId(final String userId, final String orgId,
                                      final Continuation<? super UserData> continuation) {
        final String _sql = "SELECT * FROM ZennonixUserInfo WHERE userId = ? and orgId = ?";
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        if (userId == null) {
            statement.bindNull(_argIndex);
        } else {
            statement.bindString(_argIndex, userId);
        }
        // Second placeholder, bound on its own so a null orgId does not affect how userId is
        // bound.
        _argIndex = 2;
        if (orgId == null) {
            statement.bindNull(_argIndex);
        } else {
            statement.bindString(_argIndex, orgId);
        }
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<UserData>() {
            @Override
            public UserData call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, statement, false, null);
                try {
                    final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
                    final int _cursorIndexOfAppVersionId = CursorUtil.getColumnIndexOrThrow(_cursor, "appVersionId");
                    final int _cursorIndexOfIsCurrent = CursorUtil.getColumnIndexOrThrow(_cursor, "isCurrent");
                    final int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
                    final int _cursorIndexOfZennonixUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "zennonixUserId");
                    final int _cursorIndexOfOrgId = CursorUtil.getColumnIndexOrThrow(_cursor, "orgId");
                    final int _cursorIndexOfZennonixOrgId = CursorUtil.getColumnIndexOrThrow(_cursor, "zennonixOrgId");
                    final int _cursorIndexOfFromOldSDK = CursorUtil.getColumnIndexOrThrow(_cursor, "fromOldSDK");
                    final int _cursorIndexOfIsCustomerTracked = CursorUtil.getColumnIndexOrThrow(_cursor, "isCustomerTracked");
                    final int _cursorIndexOfUserProperties = CursorUtil.getColumnIndexOrThrow(_cursor, "userProperties");
                    final UserData _result;
                    // If several rows share this userId and orgId pair, only the first one
                    // returned is mapped.
                    if (_cursor.moveToFirst()) {
                        final String _tmpUserId;
                        if (_cursor.isNull(_cursorIndexOfUserId)) {
                            _tmpUserId = null;
                        } else {
                            _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
                        }
                        final String _tmpAppVersionId;
                        if (_cursor.isNull(_cursorIndexOfAppVersionId)) {
                            _tmpAppVersionId = null;
                        } else {
                            _tmpAppVersionId = _cursor.getString(_cursorIndexOfAppVersionId);
                        }
                        final boolean _tmpIsCurrent;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsCurrent);
                        _tmpIsCurrent = _tmp != 0;
                        _result = new UserData(_tmpUserId, _tmpAppVersionId, _tmpIsCurrent);
                        final int _tmpRowId;
                        _tmpRowId = _cursor.getInt(_cursorIndexOfRowId);
                        _result.q(_tmpRowId);
                        final String _tmpZennonixUserId;
                        if (_cursor.isNull(_cursorIndexOfZennonixUserId)) {
                            _tmpZennonixUserId = null;
                        } else {
                            _tmpZennonixUserId = _cursor.getString(_cursorIndexOfZennonixUserId);
                        }
                        _result.l(_tmpZennonixUserId);
                        final String _tmpOrgId;
                        if (_cursor.isNull(_cursorIndexOfOrgId)) {
                            _tmpOrgId = null;
                        } else {
                            _tmpOrgId = _cursor.getString(_cursorIndexOfOrgId);
                        }
                        _result.p(_tmpOrgId);
                        final String _tmpZennonixOrgId;
                        if (_cursor.isNull(_cursorIndexOfZennonixOrgId)) {
                            _tmpZennonixOrgId = null;
                        } else {
                            _tmpZennonixOrgId = _cursor.getString(_cursorIndexOfZennonixOrgId);
                        }
                        _result.k(_tmpZennonixOrgId);
                        final boolean _tmpFromOldSDK;
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfFromOldSDK);
                        _tmpFromOldSDK = _tmp_1 != 0;
                        _result.o(_tmpFromOldSDK);
                        final boolean _tmpIsCustomerTracked;
                        final int _tmp_2;
                        _tmp_2 = _cursor.getInt(_cursorIndexOfIsCustomerTracked);
                        _tmpIsCustomerTracked = _tmp_2 != 0;
                        _result.n(_tmpIsCustomerTracked);
                        final String _tmpUserProperties;
                        if (_cursor.isNull(_cursorIndexOfUserProperties)) {
                            _tmpUserProperties = null;
                        } else {
                            _tmpUserProperties = _cursor.getString(_cursorIndexOfUserProperties);
                        }
                        _result.r(_tmpUserProperties);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    statement.release();
                }
            }
        }, continuation);
    }

    // Writes every column of the given object onto the row with the same rowId inside one
    // transaction. The number of rows changed is discarded, and the method completes normally
    // whether one row or none matched.
    @Override
    public Object update(final UserData user, final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    // handle acquires the update statement, binds this object, executes it and
                    // releases the statement before returning.
                    __updateAdapterOfUserData.handle(user);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, continuation);
    }

    // withTransaction suspends until a transaction is open. DAO calls the default body makes
    // through this object join it and commit together, and an exception from the body rolls them
    // all back. The default body's result is what the caller receives.
    @Override
    public Object saveUser(final UserData userData, final Continuation<? super UserData> c) {
        // Runs the interface's default saveUser inside a database transaction
        return RoomDatabaseKt.withTransaction(__db, (__cont) -> PNStatsDao.DefaultImpls.saveUser(UserInfoDaoImpl.this, userData, __cont), c);
    }

    // Runs the blanking update on every row in a write transaction, with the same acquire, begin,
    // mark, end, release order as clearCurrentUser. isCurrent, userId, orgId and the other columns
    // are left as they are.
    @Override
    public Object resetIds(final Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = __preparedStmtOfResetIds.acquire();
                __db.beginTransaction();
                try {
                    // Affects every row, whatever its current flag holds.
                    _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                    __preparedStmtOfResetIds.release(_stmt);
                }
            }
        }, continuation);
    }

    // Inserts or replaces one row in a write transaction and resolves to the SQLite row id of the
    // written row as a Long. With rowId 0 the nullif in the insert stores NULL, so any id SQLite
    // assigns reaches the caller only through this return value.
    @Override
    public Object insertAndGetRowId(final UserData user, final Continuation<? super Long> continuation) {
        return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                __db.beginTransaction();
                try {
                    // Taken before setTransactionSuccessful, so an exception from the insert skips
                    // the success mark and the transaction rolls back.
                    final long _result = __insertAdapterOfUserData.insertAndReturnId(user);
                    __db.setTransactionSuccessful();
                    // The long result is autoboxed to Long for the Callable.
                    return _result;
                } finally {
                    __db.endTransaction();
                }
            }
        }, continuation);
    }
}
