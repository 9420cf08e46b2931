/*
 * Static helpers that compile, bind, run and read SQL through a RoomDatabase by hand. execute
 * binds typed arguments and writes in its own transaction. For single-value reads, build a
 * statement with statement(), then call one read method. Each read method closes the cursor and
 * releases the pooled RoomSQLiteQuery, so the statement must not be used after the read.
 */
package com.zoho.creator.a.localstorage.impl.db.utils;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

/** The statement plumbing of the hand-made Room DAOs (UserDao_Impl, WorkSpaceDao_Impl). */
public final class RoomStatementUtil {

    private RoomStatementUtil() {
    }

    /** Runs an insert (row id returned) or an update/delete (rows changed returned) in a transaction. */
    public static long execute(RoomDatabase db, String sql, boolean isInsert, Object... args) {
        // Room's guard that this blocking call is not made inside a suspending transaction.
        db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement statement = db.compileStatement(sql);
        // SQLite parameters count from 1, hence i + 1. Booleans bind as 1 or 0. Every Number is
        // cut to a long, so a Double of 2.7 binds as 2. Any other object binds its toString().
        for (int i = 0; i < args.length; i++) {
            final Object arg = args[i];
            if (arg == null) {
                statement.bindNull(i + 1);
            } else if (arg instanceof Boolean) {
                statement.bindLong(i + 1, ((Boolean) arg) ? 1 : 0);
            } else if (arg instanceof Number) {
                statement.bindLong(i + 1, ((Number) arg).longValue());
            } else {
                statement.bindString(i + 1, arg.toString());
            }
        }
        // The write is kept only if setTransactionSuccessful runs. An exception from the statement
        // skips it, and endTransaction then rolls back.
        db.beginTransaction();
        try {
            final long result = isInsert ? statement.executeInsert() : statement.executeUpdateDelete();
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    public static RoomSQLiteQuery statement(String sql, String... args) {
        // Taken from Room's shared query pool. The read methods give it back through release().
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(sql, args.length);
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                statement.bindNull(i + 1);
            } else {
                statement.bindString(i + 1, args[i]);
            }
        }
        return statement;
    }

    public static Cursor query(RoomDatabase db, RoomSQLiteQuery statement) {
        db.assertNotSuspendingTransaction();
        return DBUtil.query(db, statement, false, null);
    }

    /** The first column of the first row as a boolean (false without a row). */
    public static boolean readBoolean(RoomDatabase db, RoomSQLiteQuery statement) {
        final Cursor cursor = query(db, statement);
        try {
            // A count(*) > 0 query yields 1 or 0 here; no row gives false.
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    /** The first column of the first row (null without a row). */
    public static String readString(RoomDatabase db, RoomSQLiteQuery statement) {
        final Cursor cursor = query(db, statement);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        } finally {
            cursor.close();
            statement.release();
        }
    }

    public static long readLong(RoomDatabase db, RoomSQLiteQuery statement) {
        final Cursor cursor = query(db, statement);
        try {
            // Returns 0 when there is no row.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            cursor.close();
            statement.release();
        }
    }
}
