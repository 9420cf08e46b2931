/*
 * Maps the users table to UserTable rows through RoomStatementUtil. Writes bind the entity's
 * getters in column order, single-value reads go through readString or readBoolean, and
 * getAllZohoUser walks a cursor by column name. Every lookup keys on user_id, which is filled from
 * the entity's zuid. The methods hold no state beyond the database handle, so they can be called
 * in any order.
 */
package com.zoho.creator.a.localstorage.impl.db.common.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import com.zoho.creator.a.localstorage.impl.db.common.entities.UserTable;
import com.zoho.creator.a.localstorage.impl.db.utils.RoomStatementUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Room implementation of UserDao (what Room's annotation processor makes); each method runs
 * the SQL of its annotation.
 */
public final class UserDao_Impl extends UserDao {
    private final RoomDatabase __db;

    public UserDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
    }

    @Override
    public long insert(final UserTable item) {
        // With OR IGNORE, a row that hits a constraint conflict is skipped and the stored user is
        // kept, so update must be used to change an existing user. The thirteen placeholders match
        // the thirteen arguments one by one, so a new column needs a placeholder and an argument
        // at the same position.
        return RoomStatementUtil.execute(__db, "INSERT OR IGNORE INTO `users` (`email`,`user_id`,`full_name`,`display_name`,`gender`,`country`,`language`,"
                        + "`timezone`,`default_workspace_id`,`my_workspace_id`,`workspaceListCacheLastUpdatedTime`,`rowDataUpdatedTime`,"
                        + "`isC6Account`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)", true,
                item.getEmail_id(), item.getZuid(), item.getFull_name(), item.getDisplay_name(), item.getGender(), item.getCountry(),
                item.getLanguage(), item.getTimezone(), item.getDefaultWorkspaceId(), item.getMyWorkSpaceId(),
                item.getWorkspaceListCacheLastUpdatedTime(), item.getRowDataUpdatedTime(), item.isC6Account());
    }

    @Override
    public void update(final UserTable item) {
        // The fourteenth argument, the zuid again, fills the WHERE clause. user_id is rewritten
        // with the same value, so the key does not change, and if no row has that zuid nothing is
        // updated. OR ABORT undoes just this statement on a constraint conflict.
        RoomStatementUtil.execute(__db, "UPDATE OR ABORT `users` SET `email` = ?,`user_id` = ?,`full_name` = ?,`display_name` = ?,`gender` = ?,`country` = ?,"
                        + "`language` = ?,`timezone` = ?,`default_workspace_id` = ?,`my_workspace_id` = ?,"
                        + "`workspaceListCacheLastUpdatedTime` = ?,`rowDataUpdatedTime` = ?,`isC6Account` = ? WHERE `user_id` = ?", false,
                item.getEmail_id(), item.getZuid(), item.getFull_name(), item.getDisplay_name(), item.getGender(), item.getCountry(),
                item.getLanguage(), item.getTimezone(), item.getDefaultWorkspaceId(), item.getMyWorkSpaceId(),
                item.getWorkspaceListCacheLastUpdatedTime(), item.getRowDataUpdatedTime(), item.isC6Account(), item.getZuid());
    }

    @Override
    public boolean isZohoUserCacheAvailable() {
        // count(*) always yields exactly one row, 0 for an empty table, and readBoolean turns that
        // value into the answer.
        return RoomStatementUtil.readBoolean(__db, RoomStatementUtil.statement("Select count(*) from users"));
    }

    @Override
    public List<UserTable> getAllZohoUser() {
        final RoomSQLiteQuery _statement = RoomStatementUtil.statement("Select * from users");
        final Cursor _cursor = RoomStatementUtil.query(__db, _statement);
        try {
            final List<UserTable> _result = new ArrayList<UserTable>();
            while (_cursor.moveToNext()) {
                // The constructor takes only the first eight columns; the remaining five are set
                // after it.
                final UserTable _item = new UserTable(_cursor.getString(_cursor.getColumnIndexOrThrow("email")),
                        _cursor.getString(_cursor.getColumnIndexOrThrow("user_id")),
                        _cursor.getString(_cursor.getColumnIndexOrThrow("full_name")),
                        _cursor.getString(_cursor.getColumnIndexOrThrow("display_name")),
                        _cursor.getInt(_cursor.getColumnIndexOrThrow("gender")),
                        _cursor.getString(_cursor.getColumnIndexOrThrow("country")),
                        _cursor.getString(_cursor.getColumnIndexOrThrow("language")),
                        _cursor.getString(_cursor.getColumnIndexOrThrow("timezone")));
                _item.setDefaultWorkspaceId(_cursor.getString(_cursor.getColumnIndexOrThrow("default_workspace_id")));
                _item.setMyWorkSpaceId(_cursor.getString(_cursor.getColumnIndexOrThrow("my_workspace_id")));
                _item.setWorkspaceListCacheLastUpdatedTime(_cursor.getLong(_cursor.getColumnIndexOrThrow("workspaceListCacheLastUpdatedTime")));
                _item.setRowDataUpdatedTime(_cursor.getLong(_cursor.getColumnIndexOrThrow("rowDataUpdatedTime")));
                // The flag is stored as an integer; any value other than 0 reads as true.
                _item.setC6Account(_cursor.getInt(_cursor.getColumnIndexOrThrow("isC6Account")) != 0);
                _result.add(_item);
            }
            // An empty table gives an empty list, not null.
            return _result;
        } finally {
            // Closing in finally frees the cursor and the statement even when
            // getColumnIndexOrThrow throws for a missing column.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public String getDefaultWorkSpaceId(final String zuid) {
        return RoomStatementUtil.readString(__db, RoomStatementUtil.statement("Select default_workspace_id from users where user_id = ?", zuid));
    }

    @Override
    public String getMyWorkSpaceId(final String zuid) {
        return RoomStatementUtil.readString(__db, RoomStatementUtil.statement("Select my_workspace_id from users where user_id = ?", zuid));
    }

    @Override
    public boolean isWorkListCacheExists(final String zuid) {
        // SQLite turns the comparison into 1 or 0: a stored time of 0 gives 0, and a time of 1700
        // gives 1.
        return RoomStatementUtil.readBoolean(__db, RoomStatementUtil.statement("Select workspaceListCacheLastUpdatedTime > 0 from users where user_id = ?", zuid));
    }

    @Override
    public boolean isC6Account(final String zuid) {
        return RoomStatementUtil.readBoolean(__db, RoomStatementUtil.statement("Select isC6Account from users Where user_id = ?", zuid));
    }

    @Override
    public void updateDefaultWorkSpaceId(final String zuid, final String workspaceId) {
        // Arguments go value first, then zuid, to match the placeholder order in the statement.
        RoomStatementUtil.execute(__db, "Update users set default_workspace_id = ? where user_id = ?", false, workspaceId, zuid);
    }

    @Override
    public void updateMyWorkSpaceId(final String zuid, final String myWorkSpaceId) {
        RoomStatementUtil.execute(__db, "UPDATE users set my_workspace_id = ? where user_id = ?", false, myWorkSpaceId, zuid);
    }

    @Override
    public void updateWorkSpaceListCacheUpdatedTime(final String zuid, final long time) {
        RoomStatementUtil.execute(__db, "Update users set workspaceListCacheLastUpdatedTime = ? where user_id = ?", false, time, zuid);
    }

    @Override
    public void updateIsC6Account(final String zuid, final boolean isC6Account) {
        // The boolean is bound as it is; getAllZohoUser reads it back through getInt.
        RoomStatementUtil.execute(__db, "UPDATE users Set isC6Account = ? where user_id = ?", false, isC6Account, zuid);
    }

    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        // No type converters are needed: every column binds as a plain string, number or boolean.
        return Collections.emptyList();
    }
}
