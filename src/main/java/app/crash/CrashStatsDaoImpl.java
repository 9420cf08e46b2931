/*
 * Implements the crash-stats DAO over a Room database and its CrashStats table by turning each
 * operation into a Callable handed to CoroutinesRoom.execute, which resumes the given Continuation
 * with the result. Reads acquire a pooled RoomSQLiteQuery and release it in the callable's finally
 * block. Writes run inside begin, setTransactionSuccessful and end, so a failure rolls the change
 * back. Fixed-text deletes reuse SharedSQLiteStatement objects built once in the constructor,
 * while statements with a variable number of ids are built and compiled on every call. The two
 * adapters turn a CrashStat into bound parameters in a fixed column order.
 */
package app.crash;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

import kotlin.Unit;

public final class CrashStatsDaoImpl implements CrashStatsDao {
    /**
     * All callables use this database for queries, statement compilation and transactions.
     */
    private final RoomDatabase database;
    /**
     * A shared statement is handed out by acquire and must be given back with release; the delete
     * methods do this in finally, so an exception does not keep it checked out.
     */
    private final SharedSQLiteStatement deleteFailedStatement;
    private final SharedSQLiteStatement deleteOldStatement;
    private final SharedSQLiteStatement deleteRetriedStatement;
    /**
     * Binds nine columns in the order of its INSERT column list, so the parameter positions and
     * that list must change together.
     */
    private final EntityInsertionAdapter crashStatInsertAdapter;
    /**
     * Rewrites every column of the row whose rowId matches the entity's; updateCrashStats uses it
     * through handleMultiple.
     */
    private final EntityDeletionOrUpdateAdapter crashStatUpdateAdapter;

    /**
     * Only stores the database and builds the adapters and statement holders; no SQL runs here.
     */
    public CrashStatsDaoImpl(RoomDatabase database) {
        this.database = database;
        this.crashStatInsertAdapter = new EntityInsertionAdapter(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) makes an entity carrying rowId 0 go in with NULL there instead of
                // 0; OR ABORT stops the statement on a constraint conflict.
                return "INSERT OR ABORT INTO `CrashStats` (`deviceRowId`,`userRowId`,`rowId`,`crashJson`,`syncFailedCounter`,`sessionStartTime`,`retryCount`,`firstAttemptTimestamp`,`lastAttemptTimestamp`) VALUES (?,?,nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Object entity) {
                // Room calls this untyped bind, and the cast routes it to the typed overload, so
                // an entity that is not a CrashStat fails with ClassCastException.
                bind(statement, (CrashStat) entity);
            }

            public void bind(SupportSQLiteStatement statement, CrashStat crashStat) {
                statement.bindLong(1, crashStat.getDeviceRowId());
                statement.bindLong(2, crashStat.getUserRowId());
                statement.bindLong(3, crashStat.getRowId());
                // crashJson is the only value checked for null here; a null string is bound as SQL
                // NULL instead of calling bindString.
                if (crashStat.getCrashJson() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, crashStat.getCrashJson());
                }
                statement.bindLong(5, crashStat.getSyncFailedCounter());
                statement.bindLong(6, crashStat.getSessionStartTime());
                statement.bindLong(7, crashStat.getRetryCount());
                statement.bindLong(8, crashStat.getFirstAttemptTimestamp());
                statement.bindLong(9, crashStat.getLastAttemptTimestamp());
            }
        };
        this.crashStatUpdateAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public String createQuery() {
                // Ten placeholders: nine for the SET list, in the same order as the insert, and
                // one for the WHERE clause.
                return "UPDATE OR ABORT `CrashStats` SET `deviceRowId` = ?,`userRowId` = ?,`rowId` = ?,`crashJson` = ?,`syncFailedCounter` = ?,`sessionStartTime` = ?,`retryCount` = ?,`firstAttemptTimestamp` = ?,`lastAttemptTimestamp` = ? WHERE `rowId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, Object entity) {
                bind(statement, (CrashStat) entity);
            }

            public void bind(SupportSQLiteStatement statement, CrashStat crashStat) {
                statement.bindLong(1, crashStat.getDeviceRowId());
                statement.bindLong(2, crashStat.getUserRowId());
                statement.bindLong(3, crashStat.getRowId());
                if (crashStat.getCrashJson() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, crashStat.getCrashJson());
                }
                statement.bindLong(5, crashStat.getSyncFailedCounter());
                statement.bindLong(6, crashStat.getSessionStartTime());
                statement.bindLong(7, crashStat.getRetryCount());
                statement.bindLong(8, crashStat.getFirstAttemptTimestamp());
                statement.bindLong(9, crashStat.getLastAttemptTimestamp());
                // Position 10 feeds the WHERE clause, so rowId both selects the row and is written
                // back unchanged at position 3; an entity whose rowId matches no row updates
                // nothing and raises no error.
                statement.bindLong(10, crashStat.getRowId());
            }
        };
        this.deleteFailedStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // deleteSyncFailedFrom binds the threshold, which is inclusive: with 3, rows whose
                // counter is 3 or more are deleted and a row at 2 stays.
                return "DELETE FROM CrashStats WHERE syncFailedCounter >= ?";
            }
        };
        this.deleteOldStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Rows with sessionStartTime 0 are never deleted by this statement: with a cutoff
                // of 1000, a row at 999 goes, while rows at 0 and at 1000 stay.
                return "DELETE FROM CrashStats WHERE sessionStartTime < ? AND sessionStartTime != 0";
            }
        };
        this.deleteRetriedStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // The retry limit of 5 is fixed in the SQL; retryCrashStats increments retryCount,
                // so a row is removed here once it has been retried five times.
                return "DELETE FROM CrashStats WHERE retryCount >= 5";
            }
        };
    }

    /**
     * Returns the shared immutable raw empty list from Collections; adding to it throws
     * UnsupportedOperationException.
     */
    public static List emptyList() {
        return Collections.EMPTY_LIST;
    }

    @Override
    public Object countCrashStats(Continuation continuation) {
        // Acquired with zero arguments outside the callable and released inside it, in finally,
        // once the cursor is done.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM CrashStats", 0);
        // false keeps this read out of a transaction; the cancellation signal lets Room cancel the
        // query if the coroutine is cancelled.
        return CoroutinesRoom.execute(this.database, false, DBUtil.createCancellationSignal(), new Callable<Integer>() {
            @Override
            public Integer call() {
                Cursor cursor = DBUtil.query(CrashStatsDaoImpl.this.database, query, false, null);
                try {
                    // COUNT(*) yields one row even on an empty table, with value 0; the null
                    // branch covers only a cursor with no row or a NULL value.
                    if (cursor.moveToFirst() && !cursor.isNull(0)) {
                        return Integer.valueOf(cursor.getInt(0));
                    }
                    return null;
                } finally {
                    // The cursor is closed and the query released even if reading throws.
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteByIds(final List list, Continuation continuation) {
        // true makes Room treat the work as a transaction when it picks the executor; the
        // transaction itself is opened inside the callable.
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // The IN list is built on each call because its placeholder count follows the list
                // size: ids [4, 8, 15] give DELETE FROM CrashStats WHERE rowId IN (?,?,?).
                StringBuilder builder = StringUtil.newStringBuilder();
                builder.append("DELETE FROM CrashStats WHERE rowId IN (");
                // An empty list adds no placeholders and yields IN (), which SQLite accepts and
                // which matches no row.
                StringUtil.appendPlaceholders(builder, list.size());
                builder.append(")");
                SupportSQLiteStatement statement = CrashStatsDaoImpl.this.database.compileStatement(builder.toString());
                int index = 1;
                for (Integer id : (List<Integer>) list) {
                    // A null id is bound as NULL, which never matches under IN and so removes
                    // nothing; an id listed twice deletes its row once.
                    if (id == null) {
                        statement.bindNull(index);
                    } else {
                        statement.bindLong(index, id.intValue());
                    }
                    index++;
                }
                // setTransactionSuccessful is reached only after the delete succeeds; if
                // executeUpdateDelete throws, endTransaction in finally rolls the change back.
                CrashStatsDaoImpl.this.database.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    CrashStatsDaoImpl.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    CrashStatsDaoImpl.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteRetriedCrashStats(Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // Takes no parameters, because the retry limit is written into the SQL text.
                SupportSQLiteStatement statement = CrashStatsDaoImpl.this.deleteRetriedStatement.acquire();
                CrashStatsDaoImpl.this.database.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    CrashStatsDaoImpl.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    CrashStatsDaoImpl.this.database.endTransaction();
                    // Released after endTransaction, so the statement is returned even when the
                    // delete throws.
                    CrashStatsDaoImpl.this.deleteRetriedStatement.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * The cutoff is bound to position 1 of the shared statement on each call, replacing whatever
     * the previous caller bound.
     */
    @Override
    public Object deleteStartedBefore(final long sessionStartTime, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                SupportSQLiteStatement statement = CrashStatsDaoImpl.this.deleteOldStatement.acquire();
                statement.bindLong(1, sessionStartTime);
                CrashStatsDaoImpl.this.database.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    CrashStatsDaoImpl.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    CrashStatsDaoImpl.this.database.endTransaction();
                    CrashStatsDaoImpl.this.deleteOldStatement.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * Passing 1 removes every row that has failed to sync at least once, because the threshold is
     * inclusive.
     */
    @Override
    public Object deleteSyncFailedFrom(final int syncFailedCounter, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                SupportSQLiteStatement statement = CrashStatsDaoImpl.this.deleteFailedStatement.acquire();
                statement.bindLong(1, syncFailedCounter);
                CrashStatsDaoImpl.this.database.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    CrashStatsDaoImpl.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    CrashStatsDaoImpl.this.database.endTransaction();
                    CrashStatsDaoImpl.this.deleteFailedStatement.release(statement);
                }
            }
        }, continuation);
    }

    /**
     * Returns one row of the given device, user and firstAttemptTimestamp whose rowId is greater
     * than rowId, or null if there is none; the SQL has no ORDER BY, so which of several matching
     * rows comes back is not set by this query.
     */
    @Override
    public Object findNextCrashStat(final int deviceRowId, final int userRowId, final int rowId, final long firstAttemptTimestamp, Continuation continuation) {
        // The SQL names firstAttemptTimestamp twice, so five arguments are acquired and the
        // timestamp is bound at both 2 and 5; positions follow the SQL text, not the order of the
        // method's parameters.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM CrashStats WHERE deviceRowId = ? AND firstAttemptTimestamp =? AND userRowId = ? AND rowId > ? AND firstAttemptTimestamp =? LIMIT 1", 5);
        query.bindLong(1, deviceRowId);
        query.bindLong(2, firstAttemptTimestamp);
        query.bindLong(3, userRowId);
        query.bindLong(4, rowId);
        query.bindLong(5, firstAttemptTimestamp);
        // Binding happens on the calling thread before execute; the callable only runs the query
        // and releases it.
        return CoroutinesRoom.execute(this.database, false, DBUtil.createCancellationSignal(), new Callable<CrashStat>() {
            @Override
            public CrashStat call() {
                CrashStat crashStat;
                Cursor cursor = DBUtil.query(CrashStatsDaoImpl.this.database, query, false, null);
                try {
                    // Columns are looked up by name because SELECT * fixes no order; a missing
                    // column throws IllegalArgumentException.
                    int deviceRowIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceRowId");
                    int userRowIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "userRowId");
                    int rowIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "rowId");
                    int crashJsonIndex = CursorUtil.getColumnIndexOrThrow(cursor, "crashJson");
                    int syncFailedCounterIndex = CursorUtil.getColumnIndexOrThrow(cursor, "syncFailedCounter");
                    int sessionStartTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sessionStartTime");
                    int retryCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
                    int firstAttemptTimestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "firstAttemptTimestamp");
                    int lastAttemptTimestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lastAttemptTimestamp");
                    if (cursor.moveToFirst()) {
                        // deviceRowId and userRowId go through the constructor, and the other
                        // columns are set afterwards, with crashJson left null when its column is
                        // NULL.
                        crashStat = new CrashStat(cursor.getInt(deviceRowIdIndex), cursor.getInt(userRowIdIndex));
                        crashStat.setRowId(cursor.getInt(rowIdIndex));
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
                    query.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object getCrashStatsByIds(final List list, Continuation continuation) {
        // Unlike the write methods, this builds and binds the query before execute, because
        // RoomSQLiteQuery.acquire needs the argument count, which is the list size.
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("SELECT * FROM CrashStats WHERE rowId IN (");
        int size = list.size();
        StringUtil.appendPlaceholders(builder, size);
        builder.append(")");
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), size);
        int index = 1;
        // Nulls are bound as NULL and match nothing: ids [2, null, 5] bind 2, NULL and 5 at
        // positions 1 to 3, so at most two rows come back.
        for (Integer id : (List<Integer>) list) {
            if (id == null) {
                query.bindNull(index);
            } else {
                query.bindLong(index, id.intValue());
            }
            index++;
        }
        return CoroutinesRoom.execute(this.database, false, DBUtil.createCancellationSignal(), new Callable<List<CrashStat>>() {
            @Override
            public List<CrashStat> call() {
                Cursor cursor = DBUtil.query(CrashStatsDaoImpl.this.database, query, false, null);
                try {
                    int deviceRowIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "deviceRowId");
                    int userRowIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "userRowId");
                    int rowIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "rowId");
                    int crashJsonIndex = CursorUtil.getColumnIndexOrThrow(cursor, "crashJson");
                    int syncFailedCounterIndex = CursorUtil.getColumnIndexOrThrow(cursor, "syncFailedCounter");
                    int sessionStartTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sessionStartTime");
                    int retryCountIndex = CursorUtil.getColumnIndexOrThrow(cursor, "retryCount");
                    int firstAttemptTimestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "firstAttemptTimestamp");
                    int lastAttemptTimestampIndex = CursorUtil.getColumnIndexOrThrow(cursor, "lastAttemptTimestamp");
                    // Sized from the row count, so ids that match nothing give an empty list, not
                    // null; with no ORDER BY, the rows need not follow the order of the ids passed
                    // in.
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
                    query.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object getDeviceAttemptGroups(Continuation continuation) {
        // Gives one row for each distinct (deviceRowId, userRowId, firstAttemptTimestamp): rows
        // (1,2,100), (1,2,100) and (1,3,100) give two groups.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT deviceRowId, userRowId, firstAttemptTimestamp FROM CrashStats GROUP BY deviceRowId, userRowId, firstAttemptTimestamp", 0);
        return CoroutinesRoom.execute(this.database, false, DBUtil.createCancellationSignal(), new Callable<List<DeviceAttemptGroup>>() {
            @Override
            public List<DeviceAttemptGroup> call() {
                Cursor cursor = DBUtil.query(CrashStatsDaoImpl.this.database, query, false, null);
                try {
                    ArrayList<DeviceAttemptGroup> groups = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // Columns are read by position 0, 1 and 2, which must match the order of
                        // the SELECT list.
                        groups.add(new DeviceAttemptGroup(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2)));
                    }
                    return groups;
                } finally {
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    /**
     * Adds one to syncFailedCounter of each listed row, so 2 becomes 3; a row listed twice still
     * rises by only one, because IN matches it once. deleteSyncFailedFrom removes rows once this
     * counter reaches its threshold.
     */
    @Override
    public Object incrementSyncFailedCounter(final List list, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                StringBuilder builder = StringUtil.newStringBuilder();
                builder.append("UPDATE CrashStats SET syncFailedCounter = syncFailedCounter + 1 WHERE rowId in (");
                StringUtil.appendPlaceholders(builder, list.size());
                builder.append(")");
                SupportSQLiteStatement statement = CrashStatsDaoImpl.this.database.compileStatement(builder.toString());
                int index = 1;
                for (Integer id : (List<Integer>) list) {
                    if (id == null) {
                        statement.bindNull(index);
                    } else {
                        statement.bindLong(index, id.intValue());
                    }
                    index++;
                }
                CrashStatsDaoImpl.this.database.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    CrashStatsDaoImpl.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    CrashStatsDaoImpl.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object retryCrashStats(final List list, final long lastAttemptTimestamp, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                StringBuilder builder = StringUtil.newStringBuilder();
                // Each retry raises retryCount by one: 3 becomes 4.
                builder.append("UPDATE CrashStats SET retryCount = retryCount + 1, lastAttemptTimestamp =");
                // The timestamp is a single placeholder placed before the IN list, which puts it
                // at position 1.
                builder.append("?");
                builder.append("  WHERE rowId IN (");
                StringUtil.appendPlaceholders(builder, list.size());
                builder.append(")");
                SupportSQLiteStatement statement = CrashStatsDaoImpl.this.database.compileStatement(builder.toString());
                statement.bindLong(1, lastAttemptTimestamp);
                // Ids are bound from position 2 on: ids [7, 9] bind 7 at 2 and 9 at 3.
                int index = 2;
                for (Integer id : (List<Integer>) list) {
                    if (id == null) {
                        statement.bindNull(index);
                    } else {
                        statement.bindLong(index, id.intValue());
                    }
                    index++;
                }
                CrashStatsDaoImpl.this.database.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    CrashStatsDaoImpl.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    CrashStatsDaoImpl.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * handleMultiple runs the update once for each entity inside one transaction, so if any entity
     * fails, every update in the call is rolled back.
     */
    @Override
    public Object updateCrashStats(final List list, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                CrashStatsDaoImpl.this.database.beginTransaction();
                try {
                    CrashStatsDaoImpl.this.crashStatUpdateAdapter.handleMultiple(list);
                    CrashStatsDaoImpl.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    CrashStatsDaoImpl.this.database.endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Uses the same binding layout as retryCrashStats, with the timestamp at 1 and ids from 2, but
     * leaves retryCount unchanged, so these rows move no closer to the retry limit of
     * deleteRetriedCrashStats.
     */
    @Override
    public Object updateLastAttemptTimestamp(final List list, final long lastAttemptTimestamp, Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                StringBuilder builder = StringUtil.newStringBuilder();
                builder.append("UPDATE CrashStats SET lastAttemptTimestamp = ");
                builder.append("?");
                builder.append(" WHERE rowId IN (");
                StringUtil.appendPlaceholders(builder, list.size());
                builder.append(")");
                SupportSQLiteStatement statement = CrashStatsDaoImpl.this.database.compileStatement(builder.toString());
                statement.bindLong(1, lastAttemptTimestamp);
                int index = 2;
                for (Integer id : (List<Integer>) list) {
                    if (id == null) {
                        statement.bindNull(index);
                    } else {
                        statement.bindLong(index, id.intValue());
                    }
                    index++;
                }
                CrashStatsDaoImpl.this.database.beginTransaction();
                try {
                    statement.executeUpdateDelete();
                    CrashStatsDaoImpl.this.database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    CrashStatsDaoImpl.this.database.endTransaction();
                }
            }
        }, continuation);
    }
}
