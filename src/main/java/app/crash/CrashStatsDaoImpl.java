package app.crash;

import android.database.Cursor;

import c0.A_2;
import c0.D_2;
import c0.w_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

import x4.v_2;

/**
 * Every IN-list statement gets one placeholder per list element, so the bind loop and the
 * placeholder count must stay in step.
 */
public final class CrashStatsDaoImpl implements CrashStatsDao {
    private final w_2 database;
    private final D_2 deleteFailedStatement;
    private final D_2 deleteOldStatement;
    private final D_2 deleteRetriedStatement;
    private final c0.k_2 crashStatInsertAdapter;
    private final c0.j_2 crashStatUpdateAdapter;

    public CrashStatsDaoImpl(w_2 database) {
        this.database = database;
        this.crashStatInsertAdapter = new c0.k_2(database) {
            @Override
            public String e() {
                // nullif(?, 0) stores a rowId of 0 as NULL, so a new CrashStat with rowId 0 is
                // inserted without an explicit key.
                return "INSERT OR ABORT INTO `CrashStats` (`deviceRowId`,`userRowId`,`rowId`,`crashJson`,`syncFailedCounter`,`sessionStartTime`,`retryCount`,`firstAttemptTimestamp`,`lastAttemptTimestamp`) VALUES (?,?,nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void i(h0.k_2 statement, Object entity) {
                bind(statement, (CrashStat) entity);
            }

            public void bind(h0.k_2 statement, CrashStat crashStat) {
                statement.G(1, crashStat.getDeviceRowId());
                statement.G(2, crashStat.getUserRowId());
                // Bound as-is; the nullif in the SQL turns 0 into NULL.
                statement.G(3, crashStat.getRowId());
                // crashJson is the only nullable column here; every other value binds as a number.
                if (crashStat.getCrashJson() == null) {
                    statement.e0(4);
                } else {
                    statement.r(4, crashStat.getCrashJson());
                }
                statement.G(5, crashStat.getSyncFailedCounter());
                statement.G(6, crashStat.getSessionStartTime());
                statement.G(7, crashStat.getRetryCount());
                statement.G(8, crashStat.getFirstAttemptTimestamp());
                statement.G(9, crashStat.getLastAttemptTimestamp());
            }
        };
        this.crashStatUpdateAdapter = new c0.j_2(database) {
            @Override
            public String e() {
                // rowId is both set and used as the key, so an update cannot move a row to a
                // different rowId.
                return "UPDATE OR ABORT `CrashStats` SET `deviceRowId` = ?,`userRowId` = ?,`rowId` = ?,`crashJson` = ?,`syncFailedCounter` = ?,`sessionStartTime` = ?,`retryCount` = ?,`firstAttemptTimestamp` = ?,`lastAttemptTimestamp` = ? WHERE `rowId` = ?";
            }

            @Override
            public void i(h0.k_2 statement, Object entity) {
                bind(statement, (CrashStat) entity);
            }

            public void bind(h0.k_2 statement, CrashStat crashStat) {
                statement.G(1, crashStat.getDeviceRowId());
                statement.G(2, crashStat.getUserRowId());
                statement.G(3, crashStat.getRowId());
                if (crashStat.getCrashJson() == null) {
                    statement.e0(4);
                } else {
                    statement.r(4, crashStat.getCrashJson());
                }
                statement.G(5, crashStat.getSyncFailedCounter());
                statement.G(6, crashStat.getSessionStartTime());
                statement.G(7, crashStat.getRetryCount());
                statement.G(8, crashStat.getFirstAttemptTimestamp());
                statement.G(9, crashStat.getLastAttemptTimestamp());
                // Parameter 10 feeds the WHERE clause; it reuses the entity's own rowId.
                statement.G(10, crashStat.getRowId());
            }
        };
        this.deleteFailedStatement = new D_2(database) {
            @Override
            public String e() {
                return "DELETE FROM CrashStats WHERE syncFailedCounter >= ?";
            }
        };
        this.deleteOldStatement = new D_2(database) {
            @Override
            public String e() {
                // The extra "!= 0" check keeps rows whose sessionStartTime was never set.
                return "DELETE FROM CrashStats WHERE sessionStartTime < ? AND sessionStartTime != 0";
            }
        };
        this.deleteRetriedStatement = new D_2(database) {
            @Override
            public String e() {
                // The retry limit of 5 is fixed in the SQL; retryCrashStats increments retryCount,
                // so a row is removed here once it has been retried five times.
                return "DELETE FROM CrashStats WHERE retryCount >= 5";
            }
        };
    }

    public static List emptyList() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public Object countCrashStats(Continuation continuation) {
        // No parameters, so the query is created with zero bindings.
        final A_2 query = A_2.f("SELECT COUNT(*) FROM CrashStats", 0);
        return c0.f_2.a(this.database, false, e0.b_2.a(), new Callable<Integer>() {
            @Override
            public Integer call() {
                Cursor cursor = e0.b_2.c(CrashStatsDaoImpl.this.database, query, false, null);
                try {
                    // An empty cursor or a NULL count yields null rather than 0.
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        return Integer.valueOf(cursor.getInt(0));
                    }
                    return null;
                } finally {
                    cursor.close();
                    query.p();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteByIds(final List list, Continuation continuation) {
        return c0.f_2.b(this.database, true, new Callable<v_2>() {
            @Override
            public v_2 call() {
                StringBuilder builder = e0.d_2.b();
                // With an empty list this becomes "IN ()", which SQLite accepts and which matches
                // nothing.
                builder.append("DELETE FROM CrashStats WHERE rowId IN (");
                e0.d_2.a(builder, list.size());
                builder.append(")");
                h0.k_2 statement = CrashStatsDaoImpl.this.database.g(builder.toString());
                int index = 1;
                // Indexes start at 1 because this statement has no other parameters.
                for (Integer id : (List<Integer>) list) {
                    // A NULL inside IN never equals any rowId, so null ids delete nothing.
                    if (id == null) {
                        statement.e0(index);
                    } else {
                        statement.G(index, id.intValue());
                    }
                    index++;
                }
                CrashStatsDaoImpl.this.database.e();
                try {
                    statement.t();
                    CrashStatsDaoImpl.this.database.D();
                    return v_2.a;
                } finally {
                    CrashStatsDaoImpl.this.database.j();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteRetriedCrashStats(Continuation continuation) {
        return c0.f_2.b(this.database, true, new Callable<v_2>() {
            @Override
            public v_2 call() {
                h0.k_2 statement = CrashStatsDaoImpl.this.deleteRetriedStatement.b();
                CrashStatsDaoImpl.this.database.e();
                try {
                    statement.t();
                    CrashStatsDaoImpl.this.database.D();
                    return v_2.a;
                } finally {
                    CrashStatsDaoImpl.this.database.j();
                    CrashStatsDaoImpl.this.deleteRetriedStatement.h(statement);
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteStartedBefore(final long sessionStartTime, Continuation continuation) {
        return c0.f_2.b(this.database, true, new Callable<v_2>() {
            @Override
            public v_2 call() {
                h0.k_2 statement = CrashStatsDaoImpl.this.deleteOldStatement.b();
                // Rows with sessionStartTime below this value are removed, except those with 0.
                statement.G(1, sessionStartTime);
                CrashStatsDaoImpl.this.database.e();
                try {
                    statement.t();
                    CrashStatsDaoImpl.this.database.D();
                    return v_2.a;
                } finally {
                    CrashStatsDaoImpl.this.database.j();
                    CrashStatsDaoImpl.this.deleteOldStatement.h(statement);
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteSyncFailedFrom(final int syncFailedCounter, Continuation continuation) {
        return c0.f_2.b(this.database, true, new Callable<v_2>() {
            @Override
            public v_2 call() {
                h0.k_2 statement = CrashStatsDaoImpl.this.deleteFailedStatement.b();
                // Inclusive bound: a row with exactly this counter value is deleted too.
                statement.G(1, syncFailedCounter);
                CrashStatsDaoImpl.this.database.e();
                try {
                    statement.t();
                    CrashStatsDaoImpl.this.database.D();
                    return v_2.a;
                } finally {
                    CrashStatsDaoImpl.this.database.j();
                    CrashStatsDaoImpl.this.deleteFailedStatement.h(statement);
                }
            }
        }, continuation);
    }

    @Override
    public Object findNextCrashStat(final int deviceRowId, final int userRowId, final int rowId, final long firstAttemptTimestamp, Continuation continuation) {
        // firstAttemptTimestamp appears twice, at positions 2 and 5; both must get the same value
        // or no row matches.
        final A_2 query = A_2.f("SELECT * FROM CrashStats WHERE deviceRowId = ? AND firstAttemptTimestamp =? AND userRowId = ? AND rowId > ? AND firstAttemptTimestamp =? LIMIT 1", 5);
        // Binding order follows the placeholders in the SQL, not the method's parameter order: 2
        // is firstAttemptTimestamp and 3 is userRowId.
        query.G(1, deviceRowId);
        query.G(2, firstAttemptTimestamp);
        query.G(3, userRowId);
        query.G(4, rowId);
        // Repeats position 2 so the duplicated condition stays consistent.
        query.G(5, firstAttemptTimestamp);
        return c0.f_2.a(this.database, false, e0.b_2.a(), new Callable<CrashStat>() {
            @Override
            public CrashStat call() {
                CrashStat crashStat;
                Cursor cursor = e0.b_2.c(CrashStatsDaoImpl.this.database, query, false, null);
                try {
                    // Column indexes are looked up by name, so the result does not depend on the
                    // table's column order.
                    int deviceRowIdIndex = e0.a_2.e(cursor, "deviceRowId");
                    int userRowIdIndex = e0.a_2.e(cursor, "userRowId");
                    int rowIdIndex = e0.a_2.e(cursor, "rowId");
                    int crashJsonIndex = e0.a_2.e(cursor, "crashJson");
                    int syncFailedCounterIndex = e0.a_2.e(cursor, "syncFailedCounter");
                    int sessionStartTimeIndex = e0.a_2.e(cursor, "sessionStartTime");
                    int retryCountIndex = e0.a_2.e(cursor, "retryCount");
                    int firstAttemptTimestampIndex = e0.a_2.e(cursor, "firstAttemptTimestamp");
                    int lastAttemptTimestampIndex = e0.a_2.e(cursor, "lastAttemptTimestamp");
                    // Only the first row is read; with no match the result is null.
                    if (cursor.moveToFirst()) {
                        crashStat = new CrashStat(cursor.getInt(deviceRowIdIndex), cursor.getInt(userRowIdIndex));
                        crashStat.setRowId(cursor.getInt(rowIdIndex));
                        // crashJson keeps NULL; the numeric columns are read with getInt and
                        // getLong.
                        crashStat.setCrashJson(cursor.isNull(crashJsonIndex) ? null : cursor.getString(crashJsonIndex));
                        crashStat.setSyncFailedCounter(cursor.getInt(syncFailedCounterIndex));
                        crashStat.setSessionStartTime(cursor.getLong(sessionStartTimeIndex));
                        crashStat.setRetryCount(cursor.getInt(retryCountIndex));
                        crashStat.setFirstAttemptTimestamp(cursor.getLong(firstAttemptTimestampIndex));
                        crashStat.setLastAttemptTimestamp(cursor.getLong(lastAttemptTimestampIndex));
                    } else {
                        crashStat = null;
                    }
                    return crashStat;
                } finally {
                    cursor.close();
                    query.p();
                }
            }
        }, continuation);
    }

    @Override
    public Object getCrashStatsByIds(final List list, Continuation continuation) {
        // The query is built and bound eagerly on the calling thread; only the read runs in the
        // callable.
        StringBuilder builder = e0.d_2.b();
        builder.append("SELECT * FROM CrashStats WHERE rowId IN (");
        int size = list.size();
        e0.d_2.a(builder, size);
        builder.append(")");
        // The binding count equals the list size because every placeholder is an id.
        final A_2 query = A_2.f(builder.toString(), size);
        int index = 1;
        for (Integer id : (List<Integer>) list) {
            // A null id binds NULL and therefore never matches a row.
            if (id == null) {
                query.e0(index);
            } else {
                query.G(index, id.intValue());
            }
            index++;
        }
        return c0.f_2.a(this.database, false, e0.b_2.a(), new Callable<List<CrashStat>>() {
            @Override
            public List<CrashStat> call() {
                Cursor cursor = e0.b_2.c(CrashStatsDaoImpl.this.database, query, false, null);
                try {
                    int deviceRowIdIndex = e0.a_2.e(cursor, "deviceRowId");
                    int userRowIdIndex = e0.a_2.e(cursor, "userRowId");
                    int rowIdIndex = e0.a_2.e(cursor, "rowId");
                    int crashJsonIndex = e0.a_2.e(cursor, "crashJson");
                    int syncFailedCounterIndex = e0.a_2.e(cursor, "syncFailedCounter");
                    int sessionStartTimeIndex = e0.a_2.e(cursor, "sessionStartTime");
                    int retryCountIndex = e0.a_2.e(cursor, "retryCount");
                    int firstAttemptTimestampIndex = e0.a_2.e(cursor, "firstAttemptTimestamp");
                    int lastAttemptTimestampIndex = e0.a_2.e(cursor, "lastAttemptTimestamp");
                    // Result order is whatever the database returns, not the order of the given
                    // ids; missing ids are simply absent.
                    ArrayList<CrashStat> crashStats = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        CrashStat crashStat = new CrashStat(cursor.getInt(deviceRowIdIndex), cursor.getInt(userRowIdIndex));
                        crashStat.setRowId(cursor.getInt(rowIdIndex));
                        crashStat.setCrashJson(cursor.isNull(crashJsonIndex) ? null : cursor.getString(crashJsonIndex));
                        crashStat.setSyncFailedCounter(cursor.getInt(syncFailedCounterIndex));
                        crashStat.setSessionStartTime(cursor.getLong(sessionStartTimeIndex));
                        crashStat.setRetryCount(cursor.getInt(retryCountIndex));
                        crashStat.setFirstAttemptTimestamp(cursor.getLong(firstAttemptTimestampIndex));
                        crashStat.setLastAttemptTimestamp(cursor.getLong(lastAttemptTimestampIndex));
                        crashStats.add(crashStat);
                    }
                    return crashStats;
                } finally {
                    cursor.close();
                    query.p();
                }
            }
        }, continuation);
    }

    @Override
    public Object getDeviceAttemptGroups(Continuation continuation) {
        // One entry per distinct device, user and firstAttemptTimestamp combination.
        final A_2 query = A_2.f("SELECT deviceRowId, userRowId, firstAttemptTimestamp FROM CrashStats GROUP BY deviceRowId, userRowId, firstAttemptTimestamp", 0);
        return c0.f_2.a(this.database, false, e0.b_2.a(), new Callable<List<DeviceAttemptGroup>>() {
            @Override
            public List<DeviceAttemptGroup> call() {
                Cursor cursor = e0.b_2.c(CrashStatsDaoImpl.this.database, query, false, null);
                try {
                    ArrayList<DeviceAttemptGroup> groups = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // Positions 0, 1 and 2 follow the SELECT column order; changing the SELECT
                        // means changing these reads.
                        groups.add(new DeviceAttemptGroup(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2)));
                    }
                    return groups;
                } finally {
                    cursor.close();
                    query.p();
                }
            }
        }, continuation);
    }

    @Override
    public Object incrementSyncFailedCounter(final List list, Continuation continuation) {
        return c0.f_2.b(this.database, true, new Callable<v_2>() {
            @Override
            public v_2 call() {
                StringBuilder builder = e0.d_2.b();
                // The counter is incremented in SQL, so concurrent in-memory copies of a row are
                // not consulted.
                builder.append("UPDATE CrashStats SET syncFailedCounter = syncFailedCounter + 1 WHERE rowId in (");
                e0.d_2.a(builder, list.size());
                builder.append(")");
                h0.k_2 statement = CrashStatsDaoImpl.this.database.g(builder.toString());
                int index = 1;
                for (Integer id : (List<Integer>) list) {
                    if (id == null) {
                        statement.e0(index);
                    } else {
                        statement.G(index, id.intValue());
                    }
                    index++;
                }
                CrashStatsDaoImpl.this.database.e();
                try {
                    statement.t();
                    CrashStatsDaoImpl.this.database.D();
                    return v_2.a;
                } finally {
                    CrashStatsDaoImpl.this.database.j();
                }
            }
        }, continuation);
    }

    @Override
    public Object retryCrashStats(final List list, final long lastAttemptTimestamp, Continuation continuation) {
        return c0.f_2.b(this.database, true, new Callable<v_2>() {
            @Override
            public v_2 call() {
                StringBuilder builder = e0.d_2.b();
                // Each retry raises retryCount by one: 3 becomes 4.
                builder.append("UPDATE CrashStats SET retryCount = retryCount + 1, lastAttemptTimestamp =");
                builder.append("?");
                builder.append("  WHERE rowId IN (");
                e0.d_2.a(builder, list.size());
                builder.append(")");
                h0.k_2 statement = CrashStatsDaoImpl.this.database.g(builder.toString());
                // The timestamp is parameter 1, so ids start at index 2.
                statement.G(1, lastAttemptTimestamp);
                // With three ids the statement has four parameters: the timestamp at 1 and ids at
                // 2 to 4.
                int index = 2;
                for (Integer id : (List<Integer>) list) {
                    if (id == null) {
                        statement.e0(index);
                    } else {
                        statement.G(index, id.intValue());
                    }
                    index++;
                }
                CrashStatsDaoImpl.this.database.e();
                try {
                    statement.t();
                    CrashStatsDaoImpl.this.database.D();
                    return v_2.a;
                } finally {
                    CrashStatsDaoImpl.this.database.j();
                }
            }
        }, continuation);
    }

    @Override
    public Object updateCrashStats(final List list, Continuation continuation) {
        return c0.f_2.b(this.database, true, new Callable<v_2>() {
            @Override
            public v_2 call() {
                CrashStatsDaoImpl.this.database.e();
                try {
                    // Each entity is updated by its rowId; entities whose rowId matches no row
                    // change nothing.
                    CrashStatsDaoImpl.this.crashStatUpdateAdapter.k(list);
                    CrashStatsDaoImpl.this.database.D();
                    return v_2.a;
                } finally {
                    CrashStatsDaoImpl.this.database.j();
                }
            }
        }, continuation);
    }

    @Override
    public Object updateLastAttemptTimestamp(final List list, final long lastAttemptTimestamp, Continuation continuation) {
        return c0.f_2.b(this.database, true, new Callable<v_2>() {
            @Override
            public v_2 call() {
                StringBuilder builder = e0.d_2.b();
                builder.append("UPDATE CrashStats SET lastAttemptTimestamp = ");
                builder.append("?");
                builder.append(" WHERE rowId IN (");
                e0.d_2.a(builder, list.size());
                builder.append(")");
                h0.k_2 statement = CrashStatsDaoImpl.this.database.g(builder.toString());
                // The timestamp occupies parameter 1 ahead of the IN list.
                statement.G(1, lastAttemptTimestamp);
                // Ids start at 2 because parameter 1 is the timestamp.
                int index = 2;
                for (Integer id : (List<Integer>) list) {
                    if (id == null) {
                        statement.e0(index);
                    } else {
                        statement.G(index, id.intValue());
                    }
                    index++;
                }
                CrashStatsDaoImpl.this.database.e();
                try {
                    statement.t();
                    CrashStatsDaoImpl.this.database.D();
                    return v_2.a;
                } finally {
                    CrashStatsDaoImpl.this.database.j();
                }
            }
        }, continuation);
    }
}
