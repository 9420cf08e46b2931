/*
 * Stores and reads EngagementStats rows in one SQLite table through Room, and exposes each
 * operation as a suspending call that hands its result to a Kotlin Continuation. The constructor
 * builds an insert adapter, an update adapter and seven reusable single-statement writes on the
 * one RoomDatabase passed in. These writes cover counter bumps, retry bookkeeping and several
 * delete rules. Every write wraps its statement in begin, mark-successful and end, so a thrown
 * error leaves the table unchanged. Each entity read acquires a pooled query and maps at most one
 * row into a new EngagementStats, returning null when no row matches; the count read returns a
 * single Integer.
 */
package app.engagement;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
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
 * Implements the CrashStatsDao contract against the EngagementStats table; each method returns
 * Object because, as a suspending function seen from Java, it may hand back a suspension marker
 * instead of its value.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EngagementStatsDaoImpl implements CrashStatsDao {
   // Single handle used to build every statement below and to open the transactions and cursors
   // each method runs on.
   private final RoomDatabase database;

   // Reused for every insert; its typed bind fills the nine placeholders in the order of the
   // column list.
   private final EntityInsertionAdapter insertionAdapter;

   // Used by update and keyed on rowId, so an entity whose rowId has no row in the table changes
   // nothing.
   private final EntityDeletionOrUpdateAdapter updateAdapter;

   // Each shared statement is acquired per call and released in that call's finally block, so the
   // next caller can reuse the compiled SQL.
   private final SharedSQLiteStatement incrementStatement;

   private final SharedSQLiteStatement deleteRowStatement;

   private final SharedSQLiteStatement deleteSyncFailedStatement;

   private final SharedSQLiteStatement deleteStaleStatement;

   private final SharedSQLiteStatement deleteExhaustedStatement;

   private final SharedSQLiteStatement decrementRetryStatement;

   private final SharedSQLiteStatement updateLastAttemptStatement;

   public EngagementStatsDaoImpl(RoomDatabase __db) {
      this.database = __db;
      this.insertionAdapter = new EntityInsertionAdapter<EngagementStats>(__db) {
         @Override
         public String createQuery() {
            // The third placeholder goes through nullif, so an entity whose rowId is 0 writes NULL
            // into rowId instead of the literal 0 and leaves the value to the column's own key
            // rules; OR ABORT makes a conflicting row fail the insert with an exception.
            return "INSERT OR ABORT INTO `EngagementStats` (`deviceRowId`,`userRowId`,`rowId`,`sessionStartTime`,`statsJson`,`syncFailedCounter`,`retryCount`,`firstAttemptTimestamp`,`lastAttemptTimestamp`) VALUES (?,?,nullif(?, 0),?,?,?,?,?,?)";
         }

         // Binds placeholders 1 to 9 in the same order as the column list; statsJson is the only
         // reference-typed field and gets bindNull when absent, while the rest are numbers bound
         // as longs.
         public void bind(SupportSQLiteStatement statement, EngagementStats entity) {
            statement.bindLong(1, entity.deviceRowId());
            statement.bindLong(2, entity.userRowId());
            statement.bindLong(3, entity.rowId());
            statement.bindLong(4, entity.sessionStartTime());
            if (entity.statsJson() == null) {
               statement.bindNull(5);
            } else {
               statement.bindString(5, entity.statsJson());
            }
            statement.bindLong(6, entity.syncFailedCounter());
            statement.bindLong(7, entity.retryCount());
            statement.bindLong(8, entity.firstAttemptTimestamp());
            statement.bindLong(9, entity.lastAttemptTimestamp());
         }

         // Untyped entry point called by the adapter base class; it casts and forwards, so
         // anything other than an EngagementStats throws ClassCastException.
         @Override
         public void bind(SupportSQLiteStatement statement, Object value) {
            this.bind(statement, (EngagementStats)value);
         }
      };
      this.updateAdapter = new EntityDeletionOrUpdateAdapter<EngagementStats>(__db) {
         @Override
         public String createQuery() {
            // Rewrites every column of the matching row, rowId included, so the tenth placeholder
            // repeats rowId for the WHERE clause.
            return "UPDATE OR ABORT `EngagementStats` SET `deviceRowId` = ?,`userRowId` = ?,`rowId` = ?,`sessionStartTime` = ?,`statsJson` = ?,`syncFailedCounter` = ?,`retryCount` = ?,`firstAttemptTimestamp` = ?,`lastAttemptTimestamp` = ? WHERE `rowId` = ?";
         }

         public void bind(SupportSQLiteStatement statement, EngagementStats entity) {
            statement.bindLong(1, entity.deviceRowId());
            statement.bindLong(2, entity.userRowId());
            statement.bindLong(3, entity.rowId());
            statement.bindLong(4, entity.sessionStartTime());
            if (entity.statsJson() == null) {
               statement.bindNull(5);
            } else {
               statement.bindString(5, entity.statsJson());
            }
            statement.bindLong(6, entity.syncFailedCounter());
            statement.bindLong(7, entity.retryCount());
            statement.bindLong(8, entity.firstAttemptTimestamp());
            statement.bindLong(9, entity.lastAttemptTimestamp());
            // Must equal the value bound at 3, so the row is found and its key is written back
            // unchanged.
            statement.bindLong(10, entity.rowId());
         }

         @Override
         public void bind(SupportSQLiteStatement statement, Object value) {
            this.bind(statement, (EngagementStats)value);
         }
      };
      this.incrementStatement = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            // Adds one inside SQL, so no old value has to be read into Java first; a rowId with no
            // row changes nothing.
            return "UPDATE EngagementStats SET syncFailedCounter = syncFailedCounter + 1 WHERE rowId = ?";
         }
      };
      this.deleteRowStatement = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            return "DELETE FROM EngagementStats WHERE rowId = ?";
         }
      };
      this.deleteSyncFailedStatement = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            // Deletes at or above the bound count: with 3 bound, counters of 3 or 5 are removed
            // and 2 stays.
            return "DELETE FROM EngagementStats WHERE syncFailedCounter >= ?";
         }
      };
      this.deleteStaleStatement = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            // Strict less-than plus the zero guard: with 1000 bound, a row at 500 is deleted, a
            // row at 1000 stays, and a row whose sessionStartTime is 0 is never removed by this
            // rule.
            return "DELETE FROM EngagementStats WHERE sessionStartTime < ? AND sessionStartTime != 0";
         }
      };
      this.deleteExhaustedStatement = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            // The threshold 5 is fixed in the SQL, so this statement has no placeholder and its
            // caller binds nothing.
            return "DELETE FROM EngagementStats WHERE retryCount >= 5";
         }
      };
      this.decrementRetryStatement = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            // The CASE keeps retryCount from going below zero, turning 2 into 1 and leaving 0 at
            // 0, and the same update stamps lastAttemptTimestamp from the first placeholder.
            return "UPDATE EngagementStats SET retryCount = CASE WHEN retryCount > 0 THEN retryCount - 1 ELSE 0 END, lastAttemptTimestamp = ? WHERE rowId = ?";
         }
      };
      this.updateLastAttemptStatement = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            // Changes only lastAttemptTimestamp and leaves both counters as they are.
            return "UPDATE EngagementStats SET lastAttemptTimestamp = ? WHERE rowId = ?";
         }
      };
   }

   @Override
   public Object insert(final EngagementStats stats, Continuation<? super Unit> $completion0) {
      // Passing true runs the callable on Room's transaction path; inside it
      // setTransactionSuccessful must come before endTransaction, or the insert is rolled back.
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         public Unit call() {
            EngagementStatsDaoImpl.this.database.beginTransaction();
            try {
               // If the insert aborts it throws here, skipping the success mark so endTransaction
               // discards the change.
               EngagementStatsDaoImpl.this.insertionAdapter.insert(stats);
               EngagementStatsDaoImpl.this.database.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               EngagementStatsDaoImpl.this.database.endTransaction();
            }
         }
      }, $completion0);
   }

   @Override
   public Object update(final EngagementStats stats, Continuation<? super Unit> $completion0) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         public Unit call() {
            EngagementStatsDaoImpl.this.database.beginTransaction();
            try {
               // handle runs the keyed UPDATE; when no row has this rowId it updates zero rows and
               // returns normally.
               EngagementStatsDaoImpl.this.updateAdapter.handle(stats);
               EngagementStatsDaoImpl.this.database.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               EngagementStatsDaoImpl.this.database.endTransaction();
            }
         }
      }, $completion0);
   }

   @Override
   public Object incrementSyncFailedCounter(final int rowId, Continuation<? super Unit> $completion0) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         public Unit call() {
            // Acquire and bind happen before the transaction opens; the finally block ends the
            // transaction first and then releases the statement, on success and failure alike.
            SupportSQLiteStatement stmt = EngagementStatsDaoImpl.this.incrementStatement.acquire();
            stmt.bindLong(1, rowId);
            EngagementStatsDaoImpl.this.database.beginTransaction();
            try {
               stmt.executeUpdateDelete();
               EngagementStatsDaoImpl.this.database.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               EngagementStatsDaoImpl.this.database.endTransaction();
               EngagementStatsDaoImpl.this.incrementStatement.release(stmt);
            }
         }
      }, $completion0);
   }

   @Override
   public Object deleteByRowId(final int rowId, Continuation<? super Unit> $completion0) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         public Unit call() {
            SupportSQLiteStatement stmt = EngagementStatsDaoImpl.this.deleteRowStatement.acquire();
            // Deleting a rowId that does not exist removes nothing and still commits.
            stmt.bindLong(1, rowId);
            EngagementStatsDaoImpl.this.database.beginTransaction();
            try {
               stmt.executeUpdateDelete();
               EngagementStatsDaoImpl.this.database.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               EngagementStatsDaoImpl.this.database.endTransaction();
               EngagementStatsDaoImpl.this.deleteRowStatement.release(stmt);
            }
         }
      }, $completion0);
   }

   @Override
   public Object deleteSyncFailedAtLeast(final int maxCount, Continuation<? super Unit> $completion0) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         public Unit call() {
            SupportSQLiteStatement stmt = EngagementStatsDaoImpl.this.deleteSyncFailedStatement.acquire();
            // maxCount is the inclusive lower bound of syncFailedCounter for deletion, not an
            // upper limit.
            stmt.bindLong(1, maxCount);
            EngagementStatsDaoImpl.this.database.beginTransaction();
            try {
               stmt.executeUpdateDelete();
               EngagementStatsDaoImpl.this.database.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               EngagementStatsDaoImpl.this.database.endTransaction();
               EngagementStatsDaoImpl.this.deleteSyncFailedStatement.release(stmt);
            }
         }
      }, $completion0);
   }

   @Override
   public Object deleteOlderSessions(final long minTimestamp, Continuation<? super Unit> $completion0) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         public Unit call() {
            SupportSQLiteStatement stmt = EngagementStatsDaoImpl.this.deleteStaleStatement.acquire();
            // Bound as the exclusive cutoff; rows with a zero start time are excluded by the query
            // itself.
            stmt.bindLong(1, minTimestamp);
            EngagementStatsDaoImpl.this.database.beginTransaction();
            try {
               stmt.executeUpdateDelete();
               EngagementStatsDaoImpl.this.database.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               EngagementStatsDaoImpl.this.database.endTransaction();
               EngagementStatsDaoImpl.this.deleteStaleStatement.release(stmt);
            }
         }
      }, $completion0);
   }

   @Override
   public Object deleteExhaustedRetries(Continuation<? super Unit> $completion0) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         public Unit call() {
            // No bind step, because the threshold is written into the SQL.
            SupportSQLiteStatement stmt = EngagementStatsDaoImpl.this.deleteExhaustedStatement.acquire();
            EngagementStatsDaoImpl.this.database.beginTransaction();
            try {
               stmt.executeUpdateDelete();
               EngagementStatsDaoImpl.this.database.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               EngagementStatsDaoImpl.this.database.endTransaction();
               EngagementStatsDaoImpl.this.deleteExhaustedStatement.release(stmt);
            }
         }
      }, $completion0);
   }

   @Override
   public Object decrementRetryCount(final int rowId, final long now, Continuation<? super Unit> $completion0) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         public Unit call() {
            SupportSQLiteStatement stmt = EngagementStatsDaoImpl.this.decrementRetryStatement.acquire();
            // Order matters: placeholder 1 is the time in the SET clause and 2 is rowId in the
            // WHERE clause; swapping them would write the rowId as a time and target the wrong
            // row.
            stmt.bindLong(1, now);
            stmt.bindLong(2, rowId);
            EngagementStatsDaoImpl.this.database.beginTransaction();
            try {
               stmt.executeUpdateDelete();
               EngagementStatsDaoImpl.this.database.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               EngagementStatsDaoImpl.this.database.endTransaction();
               EngagementStatsDaoImpl.this.decrementRetryStatement.release(stmt);
            }
         }
      }, $completion0);
   }

   @Override
   public Object updateLastAttemptTimestamp(final int rowId, final long timestamp,
           Continuation<? super Unit> $completion0) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         public Unit call() {
            SupportSQLiteStatement stmt = EngagementStatsDaoImpl.this.updateLastAttemptStatement.acquire();
            // Same order as above: time first for SET, rowId second for WHERE.
            stmt.bindLong(1, timestamp);
            stmt.bindLong(2, rowId);
            EngagementStatsDaoImpl.this.database.beginTransaction();
            try {
               stmt.executeUpdateDelete();
               EngagementStatsDaoImpl.this.database.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               EngagementStatsDaoImpl.this.database.endTransaction();
               EngagementStatsDaoImpl.this.updateLastAttemptStatement.release(stmt);
            }
         }
      }, $completion0);
   }

   @Override
   public Object getById(final int rowId, Continuation<? super EngagementStats> $completion0) {
      // The pooled query is acquired with one argument slot and bound here, before the callable
      // runs; the callable's finally returns it to the pool, so it is not reused after this call.
      final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM EngagementStats WHERE rowId = ?", 1);
      query.bindLong(1, rowId);
      // Lets Room cancel the query when the calling coroutine is cancelled.
      final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
      // false keeps this plain read off the transaction path.
      return CoroutinesRoom.execute(this.database, false, _cancellationSignal, new Callable<EngagementStats>() {
         @Override
         public EngagementStats call() {
            // Opened without a cursor copy and without passing the cancellation signal to the
            // query call.
            Cursor _cursor = DBUtil.query(EngagementStatsDaoImpl.this.database, query, false, null);
            try {
               // Columns are located by name, so the order in which SELECT * returns them does not
               // matter; a missing column throws IllegalArgumentException.
               int _cursorIndexOfDeviceRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceRowId");
               int _cursorIndexOfUserRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "userRowId");
               int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
               int _cursorIndexOfSessionStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionStartTime");
               int _cursorIndexOfStatsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "statsJson");
               int _cursorIndexOfSyncFailedCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "syncFailedCounter");
               int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retryCount");
               int _cursorIndexOfFirstAttemptTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "firstAttemptTimestamp");
               int _cursorIndexOfLastAttemptTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAttemptTimestamp");
               EngagementStats _result = null;
               // When no row has this rowId, moveToFirst is false and null is returned.
               if (_cursor.moveToFirst()) {
                  int _tmpDeviceRowId;
                  _tmpDeviceRowId = _cursor.getInt(_cursorIndexOfDeviceRowId);
                  int _tmpUserRowId;
                  _tmpUserRowId = _cursor.getInt(_cursorIndexOfUserRowId);
                  // The constructor takes only the two id fields; every other field is filled by a
                  // setter after construction.
                  _result = new EngagementStats(_tmpDeviceRowId,_tmpUserRowId);
                  final int _tmpRowId;
                  _tmpRowId = _cursor.getInt(_cursorIndexOfRowId);
                  _result.setRowId(_tmpRowId);
                  final long _tmpSessionStartTime;
                  _tmpSessionStartTime = _cursor.getLong(_cursorIndexOfSessionStartTime);
                  _result.setSessionStartTime(_tmpSessionStartTime);
                  final String _tmpStatsJson;
                  // statsJson is checked for NULL before reading, so a stored NULL comes back as
                  // null.
                  if (_cursor.isNull(_cursorIndexOfStatsJson)) {
                    _tmpStatsJson = null;
                  } else {
                    _tmpStatsJson = _cursor.getString(_cursorIndexOfStatsJson);
                  }
                  _result.setStatsJson(_tmpStatsJson);
                  final int _tmpSyncFailedCounter;
                  _tmpSyncFailedCounter = _cursor.getInt(_cursorIndexOfSyncFailedCounter);
                  _result.setSyncFailedCounter(_tmpSyncFailedCounter);
                  final int _tmpRetryCount;
                  _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
                  _result.setRetryCount(_tmpRetryCount);
                  final long _tmpFirstAttemptTimestamp;
                  _tmpFirstAttemptTimestamp = _cursor.getLong(_cursorIndexOfFirstAttemptTimestamp);
                  _result.setFirstAttemptTimestamp(_tmpFirstAttemptTimestamp);
                  final long _tmpLastAttemptTimestamp;
                  _tmpLastAttemptTimestamp = _cursor.getLong(_cursorIndexOfLastAttemptTimestamp);
                  _result.setLastAttemptTimestamp(_tmpLastAttemptTimestamp);
               }
               return _result;
            } finally {
               // Closing the cursor and releasing the query in finally also covers a throw from
               // the column lookups.
               _cursor.close();
               query.release();
            }
         }
      }, $completion0);
   }

   @Override
   public Object getLatest(Continuation<? super EngagementStats> $completion0) {
      // Descending rowId with LIMIT 1 selects the row with the largest rowId; an empty table
      // yields null.
      final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM EngagementStats ORDER BY rowId DESC LIMIT 1", 0);
      final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.database, false, _cancellationSignal, new Callable<EngagementStats>() {
         @Override
         public EngagementStats call() {
            Cursor _cursor = DBUtil.query(EngagementStatsDaoImpl.this.database, query, false, null);
            try {
               int _cursorIndexOfDeviceRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceRowId");
               int _cursorIndexOfUserRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "userRowId");
               int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
               int _cursorIndexOfSessionStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionStartTime");
               int _cursorIndexOfStatsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "statsJson");
               int _cursorIndexOfSyncFailedCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "syncFailedCounter");
               int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retryCount");
               int _cursorIndexOfFirstAttemptTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "firstAttemptTimestamp");
               int _cursorIndexOfLastAttemptTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAttemptTimestamp");
               EngagementStats _result = null;
               if (_cursor.moveToFirst()) {
                  int _tmpDeviceRowId;
                  _tmpDeviceRowId = _cursor.getInt(_cursorIndexOfDeviceRowId);
                  int _tmpUserRowId;
                  _tmpUserRowId = _cursor.getInt(_cursorIndexOfUserRowId);
                  // Same mapping as getById, so a change to the entity's columns has to be made in
                  // all three readers.
                  _result = new EngagementStats(_tmpDeviceRowId,_tmpUserRowId);
                  final int _tmpRowId;
                  _tmpRowId = _cursor.getInt(_cursorIndexOfRowId);
                  _result.setRowId(_tmpRowId);
                  final long _tmpSessionStartTime;
                  _tmpSessionStartTime = _cursor.getLong(_cursorIndexOfSessionStartTime);
                  _result.setSessionStartTime(_tmpSessionStartTime);
                  final String _tmpStatsJson;
                  if (_cursor.isNull(_cursorIndexOfStatsJson)) {
                    _tmpStatsJson = null;
                  } else {
                    _tmpStatsJson = _cursor.getString(_cursorIndexOfStatsJson);
                  }
                  _result.setStatsJson(_tmpStatsJson);
                  final int _tmpSyncFailedCounter;
                  _tmpSyncFailedCounter = _cursor.getInt(_cursorIndexOfSyncFailedCounter);
                  _result.setSyncFailedCounter(_tmpSyncFailedCounter);
                  final int _tmpRetryCount;
                  _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
                  _result.setRetryCount(_tmpRetryCount);
                  final long _tmpFirstAttemptTimestamp;
                  _tmpFirstAttemptTimestamp = _cursor.getLong(_cursorIndexOfFirstAttemptTimestamp);
                  _result.setFirstAttemptTimestamp(_tmpFirstAttemptTimestamp);
                  final long _tmpLastAttemptTimestamp;
                  _tmpLastAttemptTimestamp = _cursor.getLong(_cursorIndexOfLastAttemptTimestamp);
                  _result.setLastAttemptTimestamp(_tmpLastAttemptTimestamp);
               }
               return _result;
            } finally {
               _cursor.close();
               query.release();
            }
         }
      }, $completion0);
   }

   @Override
   public Object getPrevious(final int rowId, Continuation<? super EngagementStats> $completion0) {
      // Returns the nearest lower rowId: with rows 3, 7 and 9, passing 9 gives 7, passing 7 gives
      // 3, and passing 3 gives null.
      final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM EngagementStats WHERE rowId < ? ORDER BY rowId DESC LIMIT 1", 1);
      query.bindLong(1, rowId);
      final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.database, false, _cancellationSignal, new Callable<EngagementStats>() {
         @Override
         public EngagementStats call() {
            Cursor _cursor = DBUtil.query(EngagementStatsDaoImpl.this.database, query, false, null);
            try {
               int _cursorIndexOfDeviceRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceRowId");
               int _cursorIndexOfUserRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "userRowId");
               int _cursorIndexOfRowId = CursorUtil.getColumnIndexOrThrow(_cursor, "rowId");
               int _cursorIndexOfSessionStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionStartTime");
               int _cursorIndexOfStatsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "statsJson");
               int _cursorIndexOfSyncFailedCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "syncFailedCounter");
               int _cursorIndexOfRetryCount = CursorUtil.getColumnIndexOrThrow(_cursor, "retryCount");
               int _cursorIndexOfFirstAttemptTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "firstAttemptTimestamp");
               int _cursorIndexOfLastAttemptTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAttemptTimestamp");
               EngagementStats _result = null;
               // A lookup with no lower row leaves the result null.
               if (_cursor.moveToFirst()) {
                  int _tmpDeviceRowId;
                  _tmpDeviceRowId = _cursor.getInt(_cursorIndexOfDeviceRowId);
                  int _tmpUserRowId;
                  _tmpUserRowId = _cursor.getInt(_cursorIndexOfUserRowId);
                  _result = new EngagementStats(_tmpDeviceRowId,_tmpUserRowId);
                  final int _tmpRowId;
                  _tmpRowId = _cursor.getInt(_cursorIndexOfRowId);
                  _result.setRowId(_tmpRowId);
                  final long _tmpSessionStartTime;
                  _tmpSessionStartTime = _cursor.getLong(_cursorIndexOfSessionStartTime);
                  _result.setSessionStartTime(_tmpSessionStartTime);
                  final String _tmpStatsJson;
                  if (_cursor.isNull(_cursorIndexOfStatsJson)) {
                    _tmpStatsJson = null;
                  } else {
                    _tmpStatsJson = _cursor.getString(_cursorIndexOfStatsJson);
                  }
                  _result.setStatsJson(_tmpStatsJson);
                  final int _tmpSyncFailedCounter;
                  _tmpSyncFailedCounter = _cursor.getInt(_cursorIndexOfSyncFailedCounter);
                  _result.setSyncFailedCounter(_tmpSyncFailedCounter);
                  final int _tmpRetryCount;
                  _tmpRetryCount = _cursor.getInt(_cursorIndexOfRetryCount);
                  _result.setRetryCount(_tmpRetryCount);
                  final long _tmpFirstAttemptTimestamp;
                  _tmpFirstAttemptTimestamp = _cursor.getLong(_cursorIndexOfFirstAttemptTimestamp);
                  _result.setFirstAttemptTimestamp(_tmpFirstAttemptTimestamp);
                  final long _tmpLastAttemptTimestamp;
                  _tmpLastAttemptTimestamp = _cursor.getLong(_cursorIndexOfLastAttemptTimestamp);
                  _result.setLastAttemptTimestamp(_tmpLastAttemptTimestamp);
               }
               return _result;
            } finally {
               _cursor.close();
               query.release();
            }
         }
      }, $completion0);
   }

   @Override
   public Object countEngagements(Continuation<? super Integer> $completion0) {
      // COUNT(*) returns one unnamed column, so it is read by index 0 rather than by name.
      final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM EngagementStats", 0);
      final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.database, false, _cancellationSignal, new Callable<Integer>() {
         @Override
         public Integer call() {
            Cursor _cursor = DBUtil.query(EngagementStatsDaoImpl.this.database, query, false, null);
            try {
               Integer _result = null;
               // COUNT(*) returns a row even on an empty table, so the usual result is 0; null is
               // returned only when the cursor has no first row.
               if (_cursor.moveToFirst()) {
                  final Integer _tmp;
                  if (_cursor.isNull(0)) {
                    _tmp = null;
                  } else {
                    _tmp = _cursor.getInt(0);
                  }
                  _result = _tmp;
               }
               return _result;
            } finally {
               _cursor.close();
               query.release();
            }
         }
      }, $completion0);
   }

   // Empty because every mapped field is a number or a String, so none needs a type converter.
   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }
}
