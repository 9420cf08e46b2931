package app.zennonix.user;

import android.database.Cursor;
import android.os.CancellationSignal;

import c0.A_2;
import c0.D_2;
import c0.f_2;
import c0.j_2;
import c0.k_2;
import c0.w_2;
import c0.x_2;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

import x4.v_2;

/**
 * Room-style DAO over the ZennonixUserInfo table. Each method builds its statement on the calling
 * thread and runs the query inside the Callable it hands off.
 */
@SuppressWarnings({"unchecked", "deprecation", "all"})
public final class UserInfoDaoImpl implements PNStatsDao {
    private final w_2 __db;

    private final k_2 __insertAdapterOfUserData;

    private final j_2 __updateAdapterOfUserData;

    private final D_2 __preparedStmtOfClearCurrent;

    private final D_2 __preparedStmtOfResetIds;

    public UserInfoDaoImpl(final w_2 __db) {
        this.__db = __db;
        // Bind order must follow the column list in the SQL below. Index 1 is userId and index 10
        // is userProperties, and a change to either one has to be made in both.
        this.__insertAdapterOfUserData = new k_2<UserData>(__db) {
            @Override
            public String e() {
                // nullif(?, 0) turns a rowId of 0 into NULL, so an entity that was never saved
                // (rowId 0) is not written with a literal 0. OR REPLACE means a row with a
                // clashing key is replaced instead of failing.
                return "INSERT OR REPLACE INTO `ZennonixUserInfo` (`userId`,`appVersionId`,`isCurrent`,`rowId`,`zennonixUserId`,`orgId`,`zennonixOrgId`,`fromOldSDK`,`isCustomerTracked`,`userProperties`) VALUES (?,?,?,nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void i(final h0.k_2 statement, final UserData entity) {
                // Every nullable string is bound as SQL NULL when absent rather than as an empty
                // string. The read methods turn NULL back into null.
                if (entity.g() == null) {
                    statement.e0(1);
                } else {
                    statement.r(1, entity.g());
                }
                if (entity.a() == null) {
                    statement.e0(2);
                } else {
                    statement.r(2, entity.a());
                }
                // Booleans are stored as 1 or 0. Readers treat any non-zero value as true.
                final int _tmp = entity.i() ? 1 : 0;
                statement.G(3, _tmp);
                // rowId is bound as a plain int here. The SQL then maps 0 to NULL.
                statement.G(4, entity.f());
                if (entity.c() == null) {
                    statement.e0(5);
                } else {
                    statement.r(5, entity.c());
                }
                if (entity.e() == null) {
                    statement.e0(6);
                } else {
                    statement.r(6, entity.e());
                }
                if (entity.b() == null) {
                    statement.e0(7);
                } else {
                    statement.r(7, entity.b());
                }
                final int _tmp_1 = entity.d() ? 1 : 0;
                statement.G(8, _tmp_1);
                final int _tmp_2 = entity.j() ? 1 : 0;
                statement.G(9, _tmp_2);
                if (entity.h() == null) {
                    statement.e0(10);
                } else {
                    statement.r(10, entity.h());
                }
            }
        };
        // OR ABORT makes a constraint violation fail the statement instead of skipping it or
        // replacing rows.
        this.__updateAdapterOfUserData = new j_2<UserData>(__db) {
            @Override
            public String e() {
                // The row is matched by its own rowId (bound twice, at 4 and 11), so rowId itself
                // never changes. A user whose rowId matches no row updates nothing and raises no
                // error.
                return "UPDATE OR ABORT `ZennonixUserInfo` SET `userId` = ?,`appVersionId` = ?,`isCurrent` = ?,`rowId` = ?,`zennonixUserId` = ?,`orgId` = ?,`zennonixOrgId` = ?,`fromOldSDK` = ?,`isCustomerTracked` = ?,`userProperties` = ? WHERE `rowId` = ?";
            }

            @Override
            public void i(final h0.k_2 statement, final UserData entity) {
                if (entity.g() == null) {
                    statement.e0(1);
                } else {
                    statement.r(1, entity.g());
                }
                if (entity.a() == null) {
                    statement.e0(2);
                } else {
                    statement.r(2, entity.a());
                }
                final int _tmp = entity.i() ? 1 : 0;
                statement.G(3, _tmp);
                statement.G(4, entity.f());
                if (entity.c() == null) {
                    statement.e0(5);
                } else {
                    statement.r(5, entity.c());
                }
                if (entity.e() == null) {
                    statement.e0(6);
                } else {
                    statement.r(6, entity.e());
                }
                if (entity.b() == null) {
                    statement.e0(7);
                } else {
                    statement.r(7, entity.b());
                }
                final int _tmp_1 = entity.d() ? 1 : 0;
                statement.G(8, _tmp_1);
                final int _tmp_2 = entity.j() ? 1 : 0;
                statement.G(9, _tmp_2);
                if (entity.h() == null) {
                    statement.e0(10);
                } else {
                    statement.r(10, entity.h());
                }
                // Parameter 11 fills the WHERE clause and must carry the same rowId as parameter
                // 4.
                statement.G(11, entity.f());
            }
        };
        // Clears the current flag on every row, leaving none marked current.
        this.__preparedStmtOfClearCurrent = new D_2(__db) {
            @Override
            public String e() {
                final String _query = "UPDATE ZennonixUserInfo SET isCurrent = 0";
                return _query;
            }
        };
        // Blanks the three id columns on every row with empty strings, not NULL. Lookups by
        // zennonixUserId will then match '' rather than a missing value.
        this.__preparedStmtOfResetIds = new D_2(__db) {
            @Override
            public String e() {
                final String _query = "UPDATE ZennonixUserInfo SET zennonixUserId = '', zennonixOrgId = '', appVersionId = ''";
                return _query;
            }
        };
    }

    // Always returns the same immutable empty list.
    public static List<java.lang.Class<?>> getEmptyList() {
        return Collections.<java.lang.Class<?>>emptyList();
    }

    @Override
    public Object getByZennonixUserId(final String zennonixUserId,
                                     final Continuation<? super UserData> continuation) {
        final String _sql = "SELECT * FROM ZennonixUserInfo WHERE zennonixUserId = ?";
        // One placeholder, so the bind index is always 1.
        final A_2 statement = A_2.f(_sql, 1);
        int _argIndex = 1;
        if (zennonixUserId == null) {
            statement.e0(_argIndex);
        } else {
            statement.r(_argIndex, zennonixUserId);
        }
        final CancellationSignal _cancellationSignal = e0.b_2.a();
        return f_2.a(__db, false, _cancellationSignal, new Callable<UserData>() {
            @Override
            public UserData call() throws Exception {
                // Column indexes are looked up by name once per query, which keeps the reads
                // correct however SELECT * orders the columns.
                final Cursor _cursor = e0.b_2.c(__db, statement, false, null);
                try {
                    final int _cursorIndexOfUserId = e0.a_2.e(_cursor, "userId");
                    final int _cursorIndexOfAppVersionId = e0.a_2.e(_cursor, "appVersionId");
                    final int _cursorIndexOfIsCurrent = e0.a_2.e(_cursor, "isCurrent");
                    final int _cursorIndexOfRowId = e0.a_2.e(_cursor, "rowId");
                    final int _cursorIndexOfZennonixUserId = e0.a_2.e(_cursor, "zennonixUserId");
                    final int _cursorIndexOfOrgId = e0.a_2.e(_cursor, "orgId");
                    final int _cursorIndexOfZennonixOrgId = e0.a_2.e(_cursor, "zennonixOrgId");
                    final int _cursorIndexOfFromOldSDK = e0.a_2.e(_cursor, "fromOldSDK");
                    final int _cursorIndexOfIsCustomerTracked = e0.a_2.e(_cursor, "isCustomerTracked");
                    final int _cursorIndexOfUserProperties = e0.a_2.e(_cursor, "userProperties");
                    final UserData _result;
                    // Only the first matching row is read. If several rows share the id, which one
                    // comes back depends on the database's row order.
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
                        _tmpIsCurrent = _tmp_1 != 0;
                        // isCurrent goes through the constructor, and the remaining columns are
                        // set afterwards, so this construction order must match UserData's
                        // constructor signature.
                        _result = new UserData(_tmpUserId, _tmpAppVersionId, _tmpIsCurrent);
                        final int _tmpRowId;
                        // rowId is read as int, so it is limited to int range even though the
                        // insert returns a long.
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
                    _cursor.close();
                    statement.p();
                }
            }
        }, continuation);
    }

    @Override
    public Object getByRowId(final int rowId, final Continuation<? super UserData> continuation) {
        final String _sql = "SELECT * FROM ZennonixUserInfo WHERE rowId = ?";
        final A_2 statement = A_2.f(_sql, 1);
        int _argIndex = 1;
        statement.G(_argIndex, rowId);
        final CancellationSignal _cancellationSignal = e0.b_2.a();
        return f_2.a(__db, false, _cancellationSignal, new Callable<UserData>() {
            @Override
            public UserData call() throws Exception {
                final Cursor _cursor = e0.b_2.c(__db, statement, false, null);
                try {
                    final int _cursorIndexOfUserId = e0.a_2.e(_cursor, "userId");
                    final int _cursorIndexOfAppVersionId = e0.a_2.e(_cursor, "appVersionId");
                    final int _cursorIndexOfIsCurrent = e0.a_2.e(_cursor, "isCurrent");
                    final int _cursorIndexOfRowId = e0.a_2.e(_cursor, "rowId");
                    final int _cursorIndexOfZennonixUserId = e0.a_2.e(_cursor, "zennonixUserId");
                    final int _cursorIndexOfOrgId = e0.a_2.e(_cursor, "orgId");
                    final int _cursorIndexOfZennonixOrgId = e0.a_2.e(_cursor, "zennonixOrgId");
                    final int _cursorIndexOfFromOldSDK = e0.a_2.e(_cursor, "fromOldSDK");
                    final int _cursorIndexOfIsCustomerTracked = e0.a_2.e(_cursor, "isCustomerTracked");
                    final int _cursorIndexOfUserProperties = e0.a_2.e(_cursor, "userProperties");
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
                    // Both must be closed here, since the statement is not reused after this call.
                    _cursor.close();
                    statement.p();
                }
            }
        }, continuation);
    }

    @Override
    public Object getCurrentUser(final Continuation<? super UserData> continuation) {
        // isCurrent is stored as 1 or 0, so comparing with 1 matches exactly the rows written as
        // true.
        final String _sql = "SELECT * FROM ZennonixUserInfo WHERE isCurrent = 1 LIMIT 1";
        // No placeholders, so nothing is bound before the query runs.
        final A_2 statement = A_2.f(_sql, 0);
        final CancellationSignal _cancellationSignal = e0.b_2.a();
        return f_2.a(__db, false, _cancellationSignal, new Callable<UserData>() {
            @Override
            public UserData call() throws Exception {
                final Cursor _cursor = e0.b_2.c(__db, statement, false, null);
                try {
                    final int _cursorIndexOfUserId = e0.a_2.e(_cursor, "userId");
                    final int _cursorIndexOfAppVersionId = e0.a_2.e(_cursor, "appVersionId");
                    final int _cursorIndexOfIsCurrent = e0.a_2.e(_cursor, "isCurrent");
                    final int _cursorIndexOfRowId = e0.a_2.e(_cursor, "rowId");
                    final int _cursorIndexOfZennonixUserId = e0.a_2.e(_cursor, "zennonixUserId");
                    final int _cursorIndexOfOrgId = e0.a_2.e(_cursor, "orgId");
                    final int _cursorIndexOfZennonixOrgId = e0.a_2.e(_cursor, "zennonixOrgId");
                    final int _cursorIndexOfFromOldSDK = e0.a_2.e(_cursor, "fromOldSDK");
                    final int _cursorIndexOfIsCustomerTracked = e0.a_2.e(_cursor, "isCustomerTracked");
                    final int _cursorIndexOfUserProperties = e0.a_2.e(_cursor, "userProperties");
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
                        // No current user gives null, not an exception.
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                    statement.p();
                }
            }
        }, continuation);
    }

    @Override
    public Object clearCurrentUser(final Continuation<? super v_2> continuation) {
        return f_2.b(__db, true, new Callable<v_2>() {
            @Override
            public v_2 call() throws Exception {
                final h0.k_2 _stmt = __preparedStmtOfResetIds.b();
                __db.e();
                try {
                    _stmt.t();
                    __db.D();
                    return v_2.a;
                } finally {
                    __db.j();
                    __preparedStmtOfResetIds.h(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public Object getByUserIdAndOrgId(final String userId, final String orgId,
                                      final Continuation<? super UserData> continuation) {
        final String _sql = "SELECT * FROM ZennonixUserInfo WHERE userId = ? and orgId = ?";
        final A_2 statement = A_2.f(_sql, 2);
        int _argIndex = 1;
        if (userId == null) {
            statement.e0(_argIndex);
        } else {
            statement.r(_argIndex, userId);
        }
        // orgId fills the second placeholder, and its order must follow the SQL text.
        _argIndex = 2;
        if (orgId == null) {
            statement.e0(_argIndex);
        } else {
            statement.r(_argIndex, orgId);
        }
        final CancellationSignal _cancellationSignal = e0.b_2.a();
        return f_2.a(__db, false, _cancellationSignal, new Callable<UserData>() {
            @Override
            public UserData call() throws Exception {
                final Cursor _cursor = e0.b_2.c(__db, statement, false, null);
                try {
                    final int _cursorIndexOfUserId = e0.a_2.e(_cursor, "userId");
                    final int _cursorIndexOfAppVersionId = e0.a_2.e(_cursor, "appVersionId");
                    final int _cursorIndexOfIsCurrent = e0.a_2.e(_cursor, "isCurrent");
                    final int _cursorIndexOfRowId = e0.a_2.e(_cursor, "rowId");
                    final int _cursorIndexOfZennonixUserId = e0.a_2.e(_cursor, "zennonixUserId");
                    final int _cursorIndexOfOrgId = e0.a_2.e(_cursor, "orgId");
                    final int _cursorIndexOfZennonixOrgId = e0.a_2.e(_cursor, "zennonixOrgId");
                    final int _cursorIndexOfFromOldSDK = e0.a_2.e(_cursor, "fromOldSDK");
                    final int _cursorIndexOfIsCustomerTracked = e0.a_2.e(_cursor, "isCustomerTracked");
                    final int _cursorIndexOfUserProperties = e0.a_2.e(_cursor, "userProperties");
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
                    statement.p();
                }
            }
        }, continuation);
    }

    @Override
    public Object update(final UserData user, final Continuation<? super v_2> continuation) {
        return f_2.b(__db, true, new Callable<v_2>() {
            @Override
            public v_2 call() throws Exception {
                __db.e();
                try {
                    // A UserData whose rowId matches no stored row leaves the table unchanged.
                    __updateAdapterOfUserData.j(user);
                    __db.D();
                    return v_2.a;
                } finally {
                    __db.j();
                }
            }
        }, continuation);
    }

    @Override
    public Object saveUser(final UserData userData, final Continuation<? super UserData> c) {
        // Runs the interface's default saveUser inside a database transaction
        return x_2.d(__db, (__cont) -> PNStatsDao.DefaultImpls.saveUser(UserInfoDaoImpl.this, userData, __cont), c);
    }

    @Override
    public Object resetIds(final Continuation<? super v_2> continuation) {
        return f_2.b(__db, true, new Callable<v_2>() {
            @Override
            public v_2 call() throws Exception {
                final h0.k_2 _stmt = __preparedStmtOfClearCurrent.b();
                __db.e();
                try {
                    _stmt.t();
                    __db.D();
                    return v_2.a;
                } finally {
                    __db.j();
                    __preparedStmtOfClearCurrent.h(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public Object insertAndGetRowId(final UserData user, final Continuation<? super Long> continuation) {
        return f_2.b(__db, true, new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                __db.e();
                try {
                    // The insert runs before the success call, so an exception here skips it and
                    // the finally block still runs.
                    final long _result = __insertAdapterOfUserData.l(user);
                    __db.D();
                    // The id is returned only after the success call has run for this write.
                    return _result;
                } finally {
                    __db.j();
                }
            }
        }, continuation);
    }
}
