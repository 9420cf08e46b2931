/*
 * Maps the workspaces table to its entity and to partial models. Writes go through executeInsert
 * and executeUpdate, which differ only in the flag they hand to RoomStatementUtil.execute.
 * Whole-row reads go through readWorkSpaces, and readWorkSpace trims that result to the first row
 * or null. The partial inserts and the updateGeneric overloads touch only the columns their model
 * carries, so other columns keep their table default on insert and their stored value on update.
 */
package com.zoho.creator.a.localstorage.impl.db.user.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import com.zoho.creator.a.localstorage.impl.db.user.entities.WorkSpaceTable;
import com.zoho.creator.a.localstorage.impl.db.user.model.AppListWorkSpaceInfo;
import com.zoho.creator.a.localstorage.impl.db.user.model.WorkSpaceDetail;
import com.zoho.creator.a.localstorage.impl.db.user.model.WorkSpaceMinimal;
import com.zoho.creator.a.localstorage.impl.db.utils.RoomStatementUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Room implementation of WorkSpaceDao (what Room's annotation processor makes); each method
 * runs the SQL of its annotation.
 */
public final class WorkSpaceDao_Impl extends WorkSpaceDao {
    private final RoomDatabase __db;

    public WorkSpaceDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
    }

    /**
     * Passes true to RoomStatementUtil.execute, and its long result is what every insert method
     * returns.
     */
    private long executeInsert(final String sql, final Object... args) {
        return RoomStatementUtil.execute(__db, sql, true, args);
    }

    private void executeUpdate(final String sql, final Object... args) {
        RoomStatementUtil.execute(__db, sql, false, args);
    }

    private static RoomSQLiteQuery query(final String sql, final String... args) {
        return RoomStatementUtil.statement(sql, args);
    }

    private List<WorkSpaceTable> readWorkSpaces(final RoomSQLiteQuery _statement) {
        // Fails fast when called inside a suspending transaction, where a blocking query here is
        // not allowed.
        __db.assertNotSuspendingTransaction();
        // Passing maybeCopy as false reads the live cursor; no cancellation signal is passed.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // The list is sized from the cursor's row count, so it never grows while it is being
            // filled.
            final List<WorkSpaceTable> _result = new ArrayList<WorkSpaceTable>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final WorkSpaceTable _item = new WorkSpaceTable(_cursor.getString(_cursor.getColumnIndexOrThrow("id")),
                        _cursor.getString(_cursor.getColumnIndexOrThrow("name")));
                _item.setInstallApp(_cursor.getInt(_cursor.getColumnIndexOrThrow("is_install_app")) != 0);
                _item.setC6Workspace(_cursor.getInt(_cursor.getColumnIndexOrThrow("is_c6_workspace")) != 0);
                _item.setSequenceNumber(_cursor.getInt(_cursor.getColumnIndexOrThrow("sequence_number")));
                _item.setRowDataUpdatedTime(_cursor.getLong(_cursor.getColumnIndexOrThrow("row_data_updated_time")));
                _item.setAppListCacheLastUpdatedTime(_cursor.getLong(_cursor.getColumnIndexOrThrow("app_list_cache_last_updated_time")));
                // Kept as an int, not a boolean, because getWorkspaceListForFetchingCompanyLogo
                // selects on one specific value of it.
                _item.setShowCompanyLogo(_cursor.getInt(_cursor.getColumnIndexOrThrow("show_company_logo")));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    private WorkSpaceTable readWorkSpace(final RoomSQLiteQuery _statement) {
        final List<WorkSpaceTable> list = readWorkSpaces(_statement);
        // The queries have no ORDER BY, so when several rows match, SQLite decides which one comes
        // first.
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public long insert(final WorkSpaceTable item) {
        // OR IGNORE keeps an existing row that conflicts instead of overwriting it; callers then
        // need update or updateGeneric to change it.
        return executeInsert("INSERT OR IGNORE INTO `workspaces` (`id`,`name`,`is_install_app`,`is_c6_workspace`,`sequence_number`,"
                        + "`row_data_updated_time`,`app_list_cache_last_updated_time`,`show_company_logo`) VALUES (?,?,?,?,?,?,?,?)",
                item.getId(), item.getName(), item.isInstallApp(), item.isC6Workspace(), item.getSequenceNumber(),
                item.getRowDataUpdatedTime(), item.getAppListCacheLastUpdatedTime(), item.getShowCompanyLogo());
    }

    @Override
    public void update(final WorkSpaceTable item) {
        // Binding the id twice leaves the key unchanged; an id with no row updates nothing.
        executeUpdate("UPDATE OR ABORT `workspaces` SET `id` = ?,`name` = ?,`is_install_app` = ?,`is_c6_workspace` = ?,`sequence_number` = ?,"
                        + "`row_data_updated_time` = ?,`app_list_cache_last_updated_time` = ?,`show_company_logo` = ? WHERE `id` = ?",
                item.getId(), item.getName(), item.isInstallApp(), item.isC6Workspace(), item.getSequenceNumber(),
                item.getRowDataUpdatedTime(), item.getAppListCacheLastUpdatedTime(), item.getShowCompanyLogo(), item.getId());
    }

    @Override
    public List<WorkSpaceTable> getWorkSpaceInfo() {
        return readWorkSpaces(query("Select * from workspaces"));
    }

    @Override
    public String getWorkSpaceId(final String workspaceName) {
        return RoomStatementUtil.readString(__db, query("Select id from workspaces where name = ?", workspaceName));
    }

    @Override
    public void delete(final long lastUpdatedTime) {
        // Removes rows last touched strictly before the cutoff: with a cutoff of 1000, a row at
        // 999 is deleted and a row at 1000 stays.
        executeUpdate("DELETE from workspaces where row_data_updated_time < ?", lastUpdatedTime);
    }

    @Override
    public void updateAppListNetworkFetchedTime(final String workspaceId, final long time) {
        executeUpdate("UPDATE workspaces set app_list_cache_last_updated_time = ? Where id = ?", time, workspaceId);
    }

    @Override
    public long getLastAppListCacheUpdatedTime(final String workspaceId) {
        return RoomStatementUtil.readLong(__db, query("Select app_list_cache_last_updated_time from workspaces where id = ?", workspaceId));
    }

    @Override
    public WorkSpaceTable getDefaultWorkSpace(final String zuid) {
        // If the user row is missing or its default id is NULL, the subquery gives NULL. Then id =
        // NULL matches no row, and null is returned.
        return readWorkSpace(query("Select * from workspaces Where id = (Select default_workspace_id from users where user_id = ?)", zuid));
    }

    @Override
    public WorkSpaceTable getMyWorkSpace(final String zuid) {
        return readWorkSpace(query("Select * from workspaces Where id = (Select my_workspace_id from users where user_id = ?)", zuid));
    }

    @Override
    public WorkSpaceTable getWorkSpaceUsingName(final String workspaceName) {
        return readWorkSpace(query("Select * from workspaces Where name = ?", workspaceName));
    }

    @Override
    public long insertWorkSpaceMinimal(final WorkSpaceMinimal minimal) {
        // Only id and name are written; the other columns take their table default, and an
        // existing id is left as it is.
        return executeInsert("INSERT OR IGNORE INTO `workspaces` (`id`,`name`) VALUES (?,?)", minimal.getId(), minimal.getName());
    }

    @Override
    public long insertWorkSpaceDetail(final WorkSpaceDetail detail) {
        return executeInsert("INSERT OR IGNORE INTO `workspaces` (`id`,`name`,`is_c6_workspace`,`sequence_number`,`row_data_updated_time`) VALUES (?,?,?,?,?)",
                detail.getId(), detail.getName(), detail.isC6Workspace(), detail.getSequenceNumber(), detail.getRowDataUpdatedTime());
    }

    @Override
    public long insertAppListWorkSpaceInfo(final AppListWorkSpaceInfo info) {
        return executeInsert("INSERT OR IGNORE INTO `workspaces` (`id`,`name`,`is_install_app`,`is_c6_workspace`) VALUES (?,?,?,?)",
                info.getId(), info.getName(), info.isInstallApp(), info.isC6WorkSpace());
    }

    @Override
    public void updateGeneric(final WorkSpaceMinimal minimal) {
        // OR REPLACE makes a conflicting row give way: SQLite deletes the row that blocks the
        // update instead of failing. Only id and name change here; the flags, sequence and times
        // stay as stored.
        executeUpdate("UPDATE OR REPLACE `workspaces` SET `id` = ?,`name` = ? WHERE `id` = ?", minimal.getId(), minimal.getName(), minimal.getId());
    }

    @Override
    public void updateGeneric(final WorkSpaceDetail detail) {
        // Leaves is_install_app, app_list_cache_last_updated_time and show_company_logo as stored.
        executeUpdate("UPDATE OR REPLACE `workspaces` SET `id` = ?,`name` = ?,`is_c6_workspace` = ?,`sequence_number` = ?,`row_data_updated_time` = ? WHERE `id` = ?",
                detail.getId(), detail.getName(), detail.isC6Workspace(), detail.getSequenceNumber(), detail.getRowDataUpdatedTime(), detail.getId());
    }

    @Override
    public void updateGeneric(final AppListWorkSpaceInfo info) {
        // Leaves the sequence, both times and show_company_logo as stored. Which overload runs
        // depends on the argument's static type.
        executeUpdate("UPDATE OR REPLACE `workspaces` SET `id` = ?,`name` = ?,`is_install_app` = ?,`is_c6_workspace` = ? WHERE `id` = ?",
                info.getId(), info.getName(), info.isInstallApp(), info.isC6WorkSpace(), info.getId());
    }

    @Override
    public List<WorkSpaceMinimal> getWorkspaceListForFetchingCompanyLogo() {
        final RoomSQLiteQuery _statement = query("Select id, name from workspaces where show_company_logo = 2");
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final List<WorkSpaceMinimal> _result = new ArrayList<WorkSpaceMinimal>();
            while (_cursor.moveToNext()) {
                // Columns are read by position, 0 for id and 1 for name, so the order of the
                // SELECT list must stay as it is.
                _result.add(new WorkSpaceMinimal(_cursor.getString(0), _cursor.getString(1)));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        // No type converters are needed: all columns are strings, integers or booleans.
        return Collections.emptyList();
    }
}
