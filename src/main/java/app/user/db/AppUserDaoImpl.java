/*
 * Stores and reads AppUser records in the APPUSER table of a Room database. The constructor builds
 * each statement once: an insert-or-replace adapter, a full-row update adapter, and shared
 * compiled statements for deleting by ZUID and for setting the profile time. Write methods acquire
 * one of these, bind arguments by 1-based position, and run it in a transaction that commits only
 * when execution returns normally. Read methods take a pooled RoomSQLiteQuery and run it through
 * DBUtil.query. They look up all 21 columns by name, copy each row field by field into a new
 * AppUser, and close the cursor and release the query in finally. Each database method first
 * asserts it is not inside a suspending transaction, so every call here is blocking.
 */
package app.user.db;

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

import com.zoho.accounts.zohoaccounts.AppUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements AppUserDao against the single RoomDatabase passed to the constructor; every adapter
 * and shared statement below is bound to that database and reused across calls.
 */
public final class AppUserDaoImpl implements AppUserDao {
    /**
     * The database every statement and query runs against; it also provides the begin,
     * mark-successful and end transaction calls that wrap each write.
     */
    private final RoomDatabase database;

    /**
     * Writes a whole AppUser with INSERT OR REPLACE. A new row that clashes with an existing row
     * on a uniqueness constraint deletes the old row and stores the new one instead of failing.
     */
    private final EntityInsertionAdapter insertAdapter;

    /**
     * Rewrites every column of the row whose ZUID equals the entity's own zuid; only update uses
     * it.
     */
    private final EntityDeletionOrUpdateAdapter updateAdapter;

    /**
     * Shared compiled statement with one placeholder; deleteByZuid acquires it, binds the zuid as
     * argument 1, runs it and releases it.
     */
    private final SharedSQLiteStatement deleteByZuidStatement;

    private final SharedSQLiteStatement deleteLoggedInStatement;

    /**
     * Shared statement with two placeholders: the new PROFILE_UPDATED_TIME value first, the zuid
     * second.
     */
    private final SharedSQLiteStatement updateProfileTimeStatement;

    /**
     * Only creates the adapter and statement objects; Room compiles each createQuery string when
     * that object is first acquired, not here.
     */
    public AppUserDaoImpl(RoomDatabase database) {
        this.database = database;
        // The anonymous subclass supplies only the SQL text and the binding; Room's adapter
        // acquires and releases the compiled statement around each insert.
        this.insertAdapter = new EntityInsertionAdapter(database) {
            @Override
            public String createQuery() {
                // The column list fixes the argument positions used by bindInsert: placeholder N
                // in VALUES receives column N. Adding or reordering a column means changing both
                // this string and every bind index below.
                return "INSERT OR REPLACE INTO `APPUSER` (`ZUID`,`EMAIL`,`DISPLAYNAME`,`ONEAUTHLOGGEDIN`,`LOCATION`,`ENHANCED_VERSION`,`INFO_UPDATED_TIME`,`CURR_SCOPES`,`BASE_URL`,`SIGNED_IN`,`STATUS`,`APP_LOCK_STATUS`,`MFA_WITH_BIOMETRIC_CONFIGURED`,`MFA_SETUP_COMPLETED`,`LOCALE`,`GENDER`,`FIRST_NAME`,`LAST_NAME`,`TIME_ZONE`,`PROFILE_UPDATED_TIME`,`LOCATION_META`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement sqlStatement, Object entity) {
                // Room hands entities over as Object; the cast means anything other than an
                // AppUser fails here with ClassCastException.
                bindInsert(sqlStatement, (AppUser) entity);
            }

            // Binds each field to its 1-based position. String fields bind SQL NULL when they are
            // null, while the primitive int and boolean fields are always bound as numbers.
            public void bindInsert(SupportSQLiteStatement sqlStatement, AppUser appUser) {
                if (appUser.zuid == null) {
                    sqlStatement.bindNull(1);
                } else {
                    sqlStatement.bindString(1, appUser.zuid);
                }
                if (appUser.email == null) {
                    sqlStatement.bindNull(2);
                } else {
                    sqlStatement.bindString(2, appUser.email);
                }
                if (appUser.displayName == null) {
                    sqlStatement.bindNull(3);
                } else {
                    sqlStatement.bindString(3, appUser.displayName);
                }
                // oneAuthLoggedIn is a primitive int, so there is no null branch; the value widens
                // to long for bindLong.
                sqlStatement.bindLong(4, appUser.oneAuthLoggedIn);
                if (appUser.location == null) {
                    sqlStatement.bindNull(5);
                } else {
                    sqlStatement.bindString(5, appUser.location);
                }
                // enhancedVersion is likewise a primitive and is stored exactly as held.
                sqlStatement.bindLong(6, appUser.enhancedVersion);
                if (appUser.infoUpdatedTime == null) {
                    sqlStatement.bindNull(7);
                } else {
                    sqlStatement.bindString(7, appUser.infoUpdatedTime);
                }
                if (appUser.currScopes == null) {
                    sqlStatement.bindNull(8);
                } else {
                    sqlStatement.bindString(8, appUser.currScopes);
                }
                if (appUser.baseUrl == null) {
                    sqlStatement.bindNull(9);
                } else {
                    sqlStatement.bindString(9, appUser.baseUrl);
                }
                // signedIn and status are primitives bound as they are; the read queries in this
                // class compare both columns against 1.
                sqlStatement.bindLong(10, appUser.signedIn);
                sqlStatement.bindLong(11, appUser.status);
                if (appUser.appLockStatus == null) {
                    sqlStatement.bindNull(12);
                } else {
                    sqlStatement.bindString(12, appUser.appLockStatus);
                }
                // SQLite has no boolean type, so true is stored as 1 and false as 0; the readers
                // turn any nonzero value back into true.
                sqlStatement.bindLong(13, (long) (appUser.mfaWithBiometricConfigured ? 1 : 0));
                sqlStatement.bindLong(14, (long) (appUser.mfaSetupCompleted ? 1 : 0));
                if (appUser.locale == null) {
                    sqlStatement.bindNull(15);
                } else {
                    sqlStatement.bindString(15, appUser.locale);
                }
                if (appUser.gender == null) {
                    sqlStatement.bindNull(16);
                } else {
                    sqlStatement.bindString(16, appUser.gender);
                }
                if (appUser.firstName == null) {
                    sqlStatement.bindNull(17);
                } else {
                    sqlStatement.bindString(17, appUser.firstName);
                }
                if (appUser.lastName == null) {
                    sqlStatement.bindNull(18);
                } else {
                    sqlStatement.bindString(18, appUser.lastName);
                }
                if (appUser.timeZone == null) {
                    sqlStatement.bindNull(19);
                } else {
                    sqlStatement.bindString(19, appUser.timeZone);
                }
                if (appUser.profileUpdatedTime == null) {
                    sqlStatement.bindNull(20);
                } else {
                    sqlStatement.bindString(20, appUser.profileUpdatedTime);
                }
                // Position 21 is the last of the 21 placeholders, so every column is bound on each
                // call.
                if (appUser.locationMeta == null) {
                    sqlStatement.bindNull(21);
                } else {
                    sqlStatement.bindString(21, appUser.locationMeta);
                }
            }
        };
        // UPDATE OR ABORT undoes just this statement and throws on a constraint violation. The
        // exception leaves update before setTransactionSuccessful, so its transaction is rolled
        // back.
        this.updateAdapter = new EntityDeletionOrUpdateAdapter(database) {
            @Override
            public String createQuery() {
                // The SET list has the same 21 columns in the same order as the insert, plus a
                // 22nd placeholder in the WHERE clause that picks the row to change.
                return "UPDATE OR ABORT `APPUSER` SET `ZUID` = ?,`EMAIL` = ?,`DISPLAYNAME` = ?,`ONEAUTHLOGGEDIN` = ?,`LOCATION` = ?,`ENHANCED_VERSION` = ?,`INFO_UPDATED_TIME` = ?,`CURR_SCOPES` = ?,`BASE_URL` = ?,`SIGNED_IN` = ?,`STATUS` = ?,`APP_LOCK_STATUS` = ?,`MFA_WITH_BIOMETRIC_CONFIGURED` = ?,`MFA_SETUP_COMPLETED` = ?,`LOCALE` = ?,`GENDER` = ?,`FIRST_NAME` = ?,`LAST_NAME` = ?,`TIME_ZONE` = ?,`PROFILE_UPDATED_TIME` = ?,`LOCATION_META` = ? WHERE `ZUID` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement sqlStatement, Object entity) {
                // Same cast as in the insert adapter: an entity that is not an AppUser throws
                // ClassCastException.
                bindUpdate(sqlStatement, (AppUser) entity);
            }

            // Positions 1 to 21 are bound exactly as in bindInsert; only position 22, the WHERE
            // argument, is added.
            public void bindUpdate(SupportSQLiteStatement sqlStatement, AppUser appUser) {
                if (appUser.zuid == null) {
                    sqlStatement.bindNull(1);
                } else {
                    sqlStatement.bindString(1, appUser.zuid);
                }
                if (appUser.email == null) {
                    sqlStatement.bindNull(2);
                } else {
                    sqlStatement.bindString(2, appUser.email);
                }
                if (appUser.displayName == null) {
                    sqlStatement.bindNull(3);
                } else {
                    sqlStatement.bindString(3, appUser.displayName);
                }
                // The ints and booleans are encoded the same way as for insert, so a row written
                // by either path reads back the same.
                sqlStatement.bindLong(4, appUser.oneAuthLoggedIn);
                if (appUser.location == null) {
                    sqlStatement.bindNull(5);
                } else {
                    sqlStatement.bindString(5, appUser.location);
                }
                sqlStatement.bindLong(6, appUser.enhancedVersion);
                if (appUser.infoUpdatedTime == null) {
                    sqlStatement.bindNull(7);
                } else {
                    sqlStatement.bindString(7, appUser.infoUpdatedTime);
                }
                if (appUser.currScopes == null) {
                    sqlStatement.bindNull(8);
                } else {
                    sqlStatement.bindString(8, appUser.currScopes);
                }
                if (appUser.baseUrl == null) {
                    sqlStatement.bindNull(9);
                } else {
                    sqlStatement.bindString(9, appUser.baseUrl);
                }
                sqlStatement.bindLong(10, appUser.signedIn);
                sqlStatement.bindLong(11, appUser.status);
                if (appUser.appLockStatus == null) {
                    sqlStatement.bindNull(12);
                } else {
                    sqlStatement.bindString(12, appUser.appLockStatus);
                }
                // 1 for true and 0 for false, matching the insert encoding.
                sqlStatement.bindLong(13, (long) (appUser.mfaWithBiometricConfigured ? 1 : 0));
                sqlStatement.bindLong(14, (long) (appUser.mfaSetupCompleted ? 1 : 0));
                if (appUser.locale == null) {
                    sqlStatement.bindNull(15);
                } else {
                    sqlStatement.bindString(15, appUser.locale);
                }
                if (appUser.gender == null) {
                    sqlStatement.bindNull(16);
                } else {
                    sqlStatement.bindString(16, appUser.gender);
                }
                if (appUser.firstName == null) {
                    sqlStatement.bindNull(17);
                } else {
                    sqlStatement.bindString(17, appUser.firstName);
                }
                if (appUser.lastName == null) {
                    sqlStatement.bindNull(18);
                } else {
                    sqlStatement.bindString(18, appUser.lastName);
                }
                if (appUser.timeZone == null) {
                    sqlStatement.bindNull(19);
                } else {
                    sqlStatement.bindString(19, appUser.timeZone);
                }
                if (appUser.profileUpdatedTime == null) {
                    sqlStatement.bindNull(20);
                } else {
                    sqlStatement.bindString(20, appUser.profileUpdatedTime);
                }
                if (appUser.locationMeta == null) {
                    sqlStatement.bindNull(21);
                } else {
                    sqlStatement.bindString(21, appUser.locationMeta);
                }
                // Position 22 is the WHERE argument. Because the same zuid also fills SET ZUID at
                // position 1, the key value never changes. A zuid matching no row updates nothing
                // and raises no error. A null zuid binds NULL, and ZUID = NULL is never true in
                // SQL, so nothing is updated then either.
                if (appUser.zuid == null) {
                    sqlStatement.bindNull(22);
                } else {
                    sqlStatement.bindString(22, appUser.zuid);
                }
            }
        };
        // Plain shared statements supply only SQL; the calling method binds, executes and releases
        // them itself.
        this.deleteByZuidStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // One placeholder; a zuid with no matching row simply deletes nothing.
                return "DELETE FROM APPUSER WHERE ZUID = ?";
            }
        };
        this.deleteLoggedInStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM APPUSER WHERE ONEAUTHLOGGEDIN = 1 ";
            }
        };
        // Only the profile time column is written by this statement; the rest of the row is left
        // as it is.
        this.updateProfileTimeStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // The lowercase zuid still names the ZUID column, because SQLite column names are
                // case-insensitive.
                return "UPDATE APPUSER SET PROFILE_UPDATED_TIME = ? where zuid=?";
            }
        };
    }

    // No type converters are used by this DAO.
    public static List getRequiredConverters() {
        // The returned list is immutable, so a caller cannot add converters to it.
        return Collections.EMPTY_LIST;
    }

    /**
     * Deletes the rows whose ZUID equals the argument, inside its own transaction. A null zuid
     * deletes nothing, because ZUID = NULL is never true.
     */
    @Override
    public void deleteByZuid(String zuid) {
        // Room's guard against making this blocking call from inside a suspending (coroutine)
        // transaction; it throws before any statement is acquired.
        this.database.assertNotSuspendingTransaction();
        // acquire hands out the shared compiled statement, which must be given back with release;
        // the finally block guarantees that even if the delete throws.
        SupportSQLiteStatement statement = this.deleteByZuidStatement.acquire();
        if (zuid == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, zuid);
        }
        // If executeUpdateDelete throws, setTransactionSuccessful is skipped and endTransaction
        // rolls the transaction back.
        this.database.beginTransaction();
        try {
            // The count of deleted rows that this returns is discarded, so callers cannot tell
            // whether anything matched.
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            // Runs after endTransaction in the same finally, so the statement is returned whether
            // the delete succeeded or threw.
            this.deleteByZuidStatement.release(statement);
        }
    }

    /**
     * Returns the first row with the given ZUID whose STATUS and SIGNED_IN are both 1, or null
     * when none matches. A null zuid always yields null.
     */
    @Override
    public AppUser findSignedInById(String zuid) {
        // The 1 passed to acquire is the argument count and must equal the number of ?
        // placeholders. The query object comes from Room's pool and goes back there through
        // release in finally.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM APPUSER WHERE ZUID = ? AND STATUS = 1 AND SIGNED_IN = 1", 1);
        if (zuid == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, zuid);
        }
        // The assertion runs after binding but before any database access.
        this.database.assertNotSuspendingTransaction();
        // false means the returned cursor is used as it is, without first being copied; null means
        // no cancellation signal is attached.
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        AppUser appUser;
        try {
            // Each index is looked up by name, so the column order of SELECT * does not matter. A
            // missing column throws IllegalArgumentException before any row is read.
            int zuidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ZUID");
            int emailIndex = CursorUtil.getColumnIndexOrThrow(cursor, "EMAIL");
            int displayNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "DISPLAYNAME");
            int oneAuthLoggedInIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ONEAUTHLOGGEDIN");
            int locationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LOCATION");
            int enhancedVersionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ENHANCED_VERSION");
            int infoUpdatedTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "INFO_UPDATED_TIME");
            int currScopesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "CURR_SCOPES");
            int baseUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "BASE_URL");
            int signedInIndex = CursorUtil.getColumnIndexOrThrow(cursor, "SIGNED_IN");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "STATUS");
            int appLockStatusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "APP_LOCK_STATUS");
            int mfaWithBiometricConfiguredIndex = CursorUtil.getColumnIndexOrThrow(cursor, "MFA_WITH_BIOMETRIC_CONFIGURED");
            int mfaSetupCompletedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "MFA_SETUP_COMPLETED");
            int localeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LOCALE");
            int genderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "GENDER");
            int firstNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "FIRST_NAME");
            int lastNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LAST_NAME");
            int timeZoneIndex = CursorUtil.getColumnIndexOrThrow(cursor, "TIME_ZONE");
            int profileUpdatedTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "PROFILE_UPDATED_TIME");
            int locationMetaIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LOCATION_META");
            // Only the first row is mapped. If several rows share this ZUID and pass the filters,
            // the rest are ignored, and with no ORDER BY which one comes first is not fixed. An
            // empty result gives null.
            if (cursor.moveToFirst()) {
                appUser = new AppUser();
                // Text columns are tested with isNull so that a SQL NULL maps to a null field.
                if (cursor.isNull(zuidIndex)) {
                    appUser.zuid = null;
                } else {
                    appUser.zuid = cursor.getString(zuidIndex);
                }
                if (cursor.isNull(emailIndex)) {
                    appUser.email = null;
                } else {
                    appUser.email = cursor.getString(emailIndex);
                }
                if (cursor.isNull(displayNameIndex)) {
                    appUser.displayName = null;
                } else {
                    appUser.displayName = cursor.getString(displayNameIndex);
                }
                // Integer columns are read with getInt and no isNull test.
                appUser.oneAuthLoggedIn = cursor.getInt(oneAuthLoggedInIndex);
                if (cursor.isNull(locationIndex)) {
                    appUser.location = null;
                } else {
                    appUser.location = cursor.getString(locationIndex);
                }
                appUser.enhancedVersion = cursor.getInt(enhancedVersionIndex);
                if (cursor.isNull(infoUpdatedTimeIndex)) {
                    appUser.infoUpdatedTime = null;
                } else {
                    appUser.infoUpdatedTime = cursor.getString(infoUpdatedTimeIndex);
                }
                if (cursor.isNull(currScopesIndex)) {
                    appUser.currScopes = null;
                } else {
                    appUser.currScopes = cursor.getString(currScopesIndex);
                }
                if (cursor.isNull(baseUrlIndex)) {
                    appUser.baseUrl = null;
                } else {
                    appUser.baseUrl = cursor.getString(baseUrlIndex);
                }
                appUser.signedIn = cursor.getInt(signedInIndex);
                appUser.status = cursor.getInt(statusIndex);
                if (cursor.isNull(appLockStatusIndex)) {
                    appUser.appLockStatus = null;
                } else {
                    appUser.appLockStatus = cursor.getString(appLockStatusIndex);
                }
                // Any nonzero stored value reads as true: 1 gives true and 0 gives false, the
                // encoding the adapters write.
                appUser.mfaWithBiometricConfigured = cursor.getInt(mfaWithBiometricConfiguredIndex) != 0;
                appUser.mfaSetupCompleted = cursor.getInt(mfaSetupCompletedIndex) != 0;
                if (cursor.isNull(localeIndex)) {
                    appUser.locale = null;
                } else {
                    appUser.locale = cursor.getString(localeIndex);
                }
                if (cursor.isNull(genderIndex)) {
                    appUser.gender = null;
                } else {
                    appUser.gender = cursor.getString(genderIndex);
                }
                if (cursor.isNull(firstNameIndex)) {
                    appUser.firstName = null;
                } else {
                    appUser.firstName = cursor.getString(firstNameIndex);
                }
                if (cursor.isNull(lastNameIndex)) {
                    appUser.lastName = null;
                } else {
                    appUser.lastName = cursor.getString(lastNameIndex);
                }
                if (cursor.isNull(timeZoneIndex)) {
                    appUser.timeZone = null;
                } else {
                    appUser.timeZone = cursor.getString(timeZoneIndex);
                }
                if (cursor.isNull(profileUpdatedTimeIndex)) {
                    appUser.profileUpdatedTime = null;
                } else {
                    appUser.profileUpdatedTime = cursor.getString(profileUpdatedTimeIndex);
                }
                if (cursor.isNull(locationMetaIndex)) {
                    appUser.locationMeta = null;
                } else {
                    appUser.locationMeta = cursor.getString(locationMetaIndex);
                }
            } else {
                // No row matched, so the caller receives null rather than an empty AppUser.
                appUser = null;
            }
        } finally {
            // Closing the cursor and releasing the pooled query happen even if a column lookup or
            // a read throws.
            cursor.close();
            query.release();
        }
        return appUser;
    }

    /**
     * Overwrites all columns of the row whose ZUID equals appUser.zuid; no row is inserted when
     * none matches.
     */
    @Override
    public void update(AppUser appUser) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // handle binds the entity through bindUpdate and executes the statement; the
            // affected-row count it returns is discarded here.
            this.updateAdapter.handle(appUser);
            this.database.setTransactionSuccessful();
        } finally {
            // Without a prior setTransactionSuccessful, for example when handle throws under OR
            // ABORT, this rolls the update back.
            this.database.endTransaction();
        }
    }

    /**
     * Inserts appUser in its own transaction, replacing any row it conflicts with.
     */
    @Override
    public void insert(AppUser appUser) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // The adapter binds through bindInsert, executes, and acquires and releases its
            // statement itself.
            this.insertAdapter.insert(appUser);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Sets only PROFILE_UPDATED_TIME on the row with the given zuid. The method's parameter order
     * is the reverse of the statement's placeholder order.
     */
    @Override
    public void updateProfileTime(String zuid, String profileUpdatedTime) {
        this.database.assertNotSuspendingTransaction();
        SupportSQLiteStatement statement = this.updateProfileTimeStatement.acquire();
        // profileUpdatedTime fills placeholder 1, the SET value; a null clears the column to NULL.
        if (profileUpdatedTime == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, profileUpdatedTime);
        }
        // zuid fills placeholder 2 in the WHERE clause; a null or unknown zuid updates no row.
        if (zuid == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, zuid);
        }
        this.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            // The statement goes back to the shared slot after the transaction ends, on success or
            // failure.
            this.updateProfileTimeStatement.release(statement);
        }
    }

    /**
     * Like findSignedInById but without the SIGNED_IN condition: returns the first row with this
     * ZUID and STATUS = 1, or null. It gives back a single AppUser.
     */
    @Override
    public AppUser findListById(String zuid) {
        // STATUS = 1 is the only filter besides ZUID, so a row whose SIGNED_IN is 0 is still found
        // here.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM APPUSER WHERE ZUID = ? AND STATUS = 1", 1);
        if (zuid == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, zuid);
        }
        // Same order as findSignedInById: bind, then assert, then query.
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        AppUser appUser;
        try {
            // Column indexes are resolved once per call, before the row is read.
            int zuidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ZUID");
            int emailIndex = CursorUtil.getColumnIndexOrThrow(cursor, "EMAIL");
            int displayNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "DISPLAYNAME");
            int oneAuthLoggedInIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ONEAUTHLOGGEDIN");
            int locationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LOCATION");
            int enhancedVersionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ENHANCED_VERSION");
            int infoUpdatedTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "INFO_UPDATED_TIME");
            int currScopesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "CURR_SCOPES");
            int baseUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "BASE_URL");
            int signedInIndex = CursorUtil.getColumnIndexOrThrow(cursor, "SIGNED_IN");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "STATUS");
            int appLockStatusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "APP_LOCK_STATUS");
            int mfaWithBiometricConfiguredIndex = CursorUtil.getColumnIndexOrThrow(cursor, "MFA_WITH_BIOMETRIC_CONFIGURED");
            int mfaSetupCompletedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "MFA_SETUP_COMPLETED");
            int localeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LOCALE");
            int genderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "GENDER");
            int firstNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "FIRST_NAME");
            int lastNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LAST_NAME");
            int timeZoneIndex = CursorUtil.getColumnIndexOrThrow(cursor, "TIME_ZONE");
            int profileUpdatedTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "PROFILE_UPDATED_TIME");
            int locationMetaIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LOCATION_META");
            // moveToFirst returns false on an empty result, which leads to the null return below.
            if (cursor.moveToFirst()) {
                appUser = new AppUser();
                if (cursor.isNull(zuidIndex)) {
                    appUser.zuid = null;
                } else {
                    appUser.zuid = cursor.getString(zuidIndex);
                }
                if (cursor.isNull(emailIndex)) {
                    appUser.email = null;
                } else {
                    appUser.email = cursor.getString(emailIndex);
                }
                if (cursor.isNull(displayNameIndex)) {
                    appUser.displayName = null;
                } else {
                    appUser.displayName = cursor.getString(displayNameIndex);
                }
                // oneAuthLoggedIn keeps the raw int from the column rather than becoming a
                // boolean, unlike the two MFA flags.
                appUser.oneAuthLoggedIn = cursor.getInt(oneAuthLoggedInIndex);
                if (cursor.isNull(locationIndex)) {
                    appUser.location = null;
                } else {
                    appUser.location = cursor.getString(locationIndex);
                }
                appUser.enhancedVersion = cursor.getInt(enhancedVersionIndex);
                if (cursor.isNull(infoUpdatedTimeIndex)) {
                    appUser.infoUpdatedTime = null;
                } else {
                    appUser.infoUpdatedTime = cursor.getString(infoUpdatedTimeIndex);
                }
                if (cursor.isNull(currScopesIndex)) {
                    appUser.currScopes = null;
                } else {
                    appUser.currScopes = cursor.getString(currScopesIndex);
                }
                if (cursor.isNull(baseUrlIndex)) {
                    appUser.baseUrl = null;
                } else {
                    appUser.baseUrl = cursor.getString(baseUrlIndex);
                }
                // status equals 1 here because of the WHERE clause; signedIn may hold any stored
                // value.
                appUser.signedIn = cursor.getInt(signedInIndex);
                appUser.status = cursor.getInt(statusIndex);
                if (cursor.isNull(appLockStatusIndex)) {
                    appUser.appLockStatus = null;
                } else {
                    appUser.appLockStatus = cursor.getString(appLockStatusIndex);
                }
                // Same 0/1 decoding as in the other readers.
                appUser.mfaWithBiometricConfigured = cursor.getInt(mfaWithBiometricConfiguredIndex) != 0;
                appUser.mfaSetupCompleted = cursor.getInt(mfaSetupCompletedIndex) != 0;
                if (cursor.isNull(localeIndex)) {
                    appUser.locale = null;
                } else {
                    appUser.locale = cursor.getString(localeIndex);
                }
                if (cursor.isNull(genderIndex)) {
                    appUser.gender = null;
                } else {
                    appUser.gender = cursor.getString(genderIndex);
                }
                if (cursor.isNull(firstNameIndex)) {
                    appUser.firstName = null;
                } else {
                    appUser.firstName = cursor.getString(firstNameIndex);
                }
                if (cursor.isNull(lastNameIndex)) {
                    appUser.lastName = null;
                } else {
                    appUser.lastName = cursor.getString(lastNameIndex);
                }
                if (cursor.isNull(timeZoneIndex)) {
                    appUser.timeZone = null;
                } else {
                    appUser.timeZone = cursor.getString(timeZoneIndex);
                }
                if (cursor.isNull(profileUpdatedTimeIndex)) {
                    appUser.profileUpdatedTime = null;
                } else {
                    appUser.profileUpdatedTime = cursor.getString(profileUpdatedTimeIndex);
                }
                if (cursor.isNull(locationMetaIndex)) {
                    appUser.locationMeta = null;
                } else {
                    appUser.locationMeta = cursor.getString(locationMetaIndex);
                }
            } else {
                // An empty result maps to null.
                appUser = null;
            }
        } finally {
            // The cursor is closed first, then the query object goes back to Room's pool for later
            // acquire calls.
            cursor.close();
            query.release();
        }
        return appUser;
    }

    /**
     * Returns the rows with ONEAUTHLOGGEDIN = 1 and STATUS = 1 whose ZUID is not among the given
     * values. The list elements are read as Strings. SIGNED_IN is not tested.
     */
    @Override
    public List findLoggedInAndNotSignedIn(List list) {
        // The SQL is built at run time because the number of placeholders depends on the size of
        // the list.
        StringBuilder builder = StringUtil.newStringBuilder();
        builder.append("SELECT * FROM APPUSER WHERE ");
        builder.append("ONEAUTHLOGGEDIN");
        builder.append(" = 1 AND ");
        builder.append("STATUS");
        builder.append(" = 1 AND ");
        builder.append("ZUID");
        builder.append(" NOT IN (");
        // For example, a list of 2 zuids gives "... ZUID NOT IN (?,?) COLLATE NOCASE" and a query
        // expecting 2 arguments. With an empty list, SQLite accepts the empty NOT IN () and
        // excludes no row by ZUID.
        int size = list.size();
        StringUtil.appendPlaceholders(builder, size);
        builder.append(") COLLATE NOCASE");
        // size is passed as the argument count and matches the placeholders appended above.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire(builder.toString(), size);
        int argIndex = 1;
        // The list is cast unchecked, so a non-String element throws ClassCastException while
        // binding.
        for (String zuid : (List<String>) list) {
            // A null element binds NULL into the list. Under SQL rules, ZUID NOT IN a list holding
            // NULL is never true, so the query then returns no rows.
            if (zuid == null) {
                query.bindNull(argIndex);
            } else {
                query.bindString(argIndex, zuid);
            }
            // Positions are 1-based and advance once per element, so element i (counting from 0)
            // binds to position i + 1.
            argIndex++;
        }
        // The assertion comes after binding, as in the single-row readers.
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        List result;
        try {
            int zuidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ZUID");
            int emailIndex = CursorUtil.getColumnIndexOrThrow(cursor, "EMAIL");
            int displayNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "DISPLAYNAME");
            int oneAuthLoggedInIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ONEAUTHLOGGEDIN");
            int locationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LOCATION");
            int enhancedVersionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ENHANCED_VERSION");
            int infoUpdatedTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "INFO_UPDATED_TIME");
            int currScopesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "CURR_SCOPES");
            int baseUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "BASE_URL");
            int signedInIndex = CursorUtil.getColumnIndexOrThrow(cursor, "SIGNED_IN");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "STATUS");
            int appLockStatusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "APP_LOCK_STATUS");
            int mfaWithBiometricConfiguredIndex = CursorUtil.getColumnIndexOrThrow(cursor, "MFA_WITH_BIOMETRIC_CONFIGURED");
            int mfaSetupCompletedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "MFA_SETUP_COMPLETED");
            int localeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LOCALE");
            int genderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "GENDER");
            int firstNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "FIRST_NAME");
            int lastNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LAST_NAME");
            int timeZoneIndex = CursorUtil.getColumnIndexOrThrow(cursor, "TIME_ZONE");
            int profileUpdatedTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "PROFILE_UPDATED_TIME");
            int locationMetaIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LOCATION_META");
            // The list is sized to the row count up front; an empty result returns an empty list,
            // never null.
            result = new ArrayList(cursor.getCount());
            // moveToNext starts before the first row and visits each row once in cursor order. No
            // ORDER BY is given, so that order is not fixed by SQL.
            while (cursor.moveToNext()) {
                // A fresh AppUser is built for each row, so list elements never share an instance.
                AppUser appUser = new AppUser();
                if (cursor.isNull(zuidIndex)) {
                    appUser.zuid = null;
                } else {
                    appUser.zuid = cursor.getString(zuidIndex);
                }
                if (cursor.isNull(emailIndex)) {
                    appUser.email = null;
                } else {
                    appUser.email = cursor.getString(emailIndex);
                }
                if (cursor.isNull(displayNameIndex)) {
                    appUser.displayName = null;
                } else {
                    appUser.displayName = cursor.getString(displayNameIndex);
                }
                appUser.oneAuthLoggedIn = cursor.getInt(oneAuthLoggedInIndex);
                if (cursor.isNull(locationIndex)) {
                    appUser.location = null;
                } else {
                    appUser.location = cursor.getString(locationIndex);
                }
                appUser.enhancedVersion = cursor.getInt(enhancedVersionIndex);
                if (cursor.isNull(infoUpdatedTimeIndex)) {
                    appUser.infoUpdatedTime = null;
                } else {
                    appUser.infoUpdatedTime = cursor.getString(infoUpdatedTimeIndex);
                }
                if (cursor.isNull(currScopesIndex)) {
                    appUser.currScopes = null;
                } else {
                    appUser.currScopes = cursor.getString(currScopesIndex);
                }
                if (cursor.isNull(baseUrlIndex)) {
                    appUser.baseUrl = null;
                } else {
                    appUser.baseUrl = cursor.getString(baseUrlIndex);
                }
                // signedIn is copied but not filtered on, so each element carries whatever value
                // is stored.
                appUser.signedIn = cursor.getInt(signedInIndex);
                appUser.status = cursor.getInt(statusIndex);
                if (cursor.isNull(appLockStatusIndex)) {
                    appUser.appLockStatus = null;
                } else {
                    appUser.appLockStatus = cursor.getString(appLockStatusIndex);
                }
                appUser.mfaWithBiometricConfigured = cursor.getInt(mfaWithBiometricConfiguredIndex) != 0;
                appUser.mfaSetupCompleted = cursor.getInt(mfaSetupCompletedIndex) != 0;
                if (cursor.isNull(localeIndex)) {
                    appUser.locale = null;
                } else {
                    appUser.locale = cursor.getString(localeIndex);
                }
                if (cursor.isNull(genderIndex)) {
                    appUser.gender = null;
                } else {
                    appUser.gender = cursor.getString(genderIndex);
                }
                if (cursor.isNull(firstNameIndex)) {
                    appUser.firstName = null;
                } else {
                    appUser.firstName = cursor.getString(firstNameIndex);
                }
                if (cursor.isNull(lastNameIndex)) {
                    appUser.lastName = null;
                } else {
                    appUser.lastName = cursor.getString(lastNameIndex);
                }
                if (cursor.isNull(timeZoneIndex)) {
                    appUser.timeZone = null;
                } else {
                    appUser.timeZone = cursor.getString(timeZoneIndex);
                }
                if (cursor.isNull(profileUpdatedTimeIndex)) {
                    appUser.profileUpdatedTime = null;
                } else {
                    appUser.profileUpdatedTime = cursor.getString(profileUpdatedTimeIndex);
                }
                if (cursor.isNull(locationMetaIndex)) {
                    appUser.locationMeta = null;
                } else {
                    appUser.locationMeta = cursor.getString(locationMetaIndex);
                }
                // Each element is added in cursor order once all 21 fields are set.
                result.add(appUser);
            }
        } finally {
            // Runs even if mapping throws partway; the partly filled list is then dropped along
            // with the exception.
            cursor.close();
            query.release();
        }
        return result;
    }

    /**
     * Returns every row with ONEAUTHLOGGEDIN = 1 and applies no STATUS filter, unlike the other
     * list queries.
     */
    @Override
    public List findLoggedIn() {
        // The query has no arguments, so 0 is the argument count and nothing is bound.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM APPUSER WHERE ONEAUTHLOGGEDIN = 1", 0);
        // Asserted right before querying, since there is nothing to bind.
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        List result;
        try {
            int zuidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ZUID");
            int emailIndex = CursorUtil.getColumnIndexOrThrow(cursor, "EMAIL");
            int displayNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "DISPLAYNAME");
            int oneAuthLoggedInIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ONEAUTHLOGGEDIN");
            int locationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LOCATION");
            int enhancedVersionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ENHANCED_VERSION");
            int infoUpdatedTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "INFO_UPDATED_TIME");
            int currScopesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "CURR_SCOPES");
            int baseUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "BASE_URL");
            int signedInIndex = CursorUtil.getColumnIndexOrThrow(cursor, "SIGNED_IN");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "STATUS");
            int appLockStatusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "APP_LOCK_STATUS");
            int mfaWithBiometricConfiguredIndex = CursorUtil.getColumnIndexOrThrow(cursor, "MFA_WITH_BIOMETRIC_CONFIGURED");
            int mfaSetupCompletedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "MFA_SETUP_COMPLETED");
            int localeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LOCALE");
            int genderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "GENDER");
            int firstNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "FIRST_NAME");
            int lastNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LAST_NAME");
            int timeZoneIndex = CursorUtil.getColumnIndexOrThrow(cursor, "TIME_ZONE");
            int profileUpdatedTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "PROFILE_UPDATED_TIME");
            int locationMetaIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LOCATION_META");
            // An empty list, not null, when no row qualifies.
            result = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                AppUser appUser = new AppUser();
                if (cursor.isNull(zuidIndex)) {
                    appUser.zuid = null;
                } else {
                    appUser.zuid = cursor.getString(zuidIndex);
                }
                if (cursor.isNull(emailIndex)) {
                    appUser.email = null;
                } else {
                    appUser.email = cursor.getString(emailIndex);
                }
                if (cursor.isNull(displayNameIndex)) {
                    appUser.displayName = null;
                } else {
                    appUser.displayName = cursor.getString(displayNameIndex);
                }
                // The WHERE clause requires 1, so oneAuthLoggedIn is 1 in every element of this
                // list.
                appUser.oneAuthLoggedIn = cursor.getInt(oneAuthLoggedInIndex);
                if (cursor.isNull(locationIndex)) {
                    appUser.location = null;
                } else {
                    appUser.location = cursor.getString(locationIndex);
                }
                appUser.enhancedVersion = cursor.getInt(enhancedVersionIndex);
                if (cursor.isNull(infoUpdatedTimeIndex)) {
                    appUser.infoUpdatedTime = null;
                } else {
                    appUser.infoUpdatedTime = cursor.getString(infoUpdatedTimeIndex);
                }
                if (cursor.isNull(currScopesIndex)) {
                    appUser.currScopes = null;
                } else {
                    appUser.currScopes = cursor.getString(currScopesIndex);
                }
                if (cursor.isNull(baseUrlIndex)) {
                    appUser.baseUrl = null;
                } else {
                    appUser.baseUrl = cursor.getString(baseUrlIndex);
                }
                appUser.signedIn = cursor.getInt(signedInIndex);
                // status is not filtered here and may hold any stored value.
                appUser.status = cursor.getInt(statusIndex);
                if (cursor.isNull(appLockStatusIndex)) {
                    appUser.appLockStatus = null;
                } else {
                    appUser.appLockStatus = cursor.getString(appLockStatusIndex);
                }
                appUser.mfaWithBiometricConfigured = cursor.getInt(mfaWithBiometricConfiguredIndex) != 0;
                appUser.mfaSetupCompleted = cursor.getInt(mfaSetupCompletedIndex) != 0;
                if (cursor.isNull(localeIndex)) {
                    appUser.locale = null;
                } else {
                    appUser.locale = cursor.getString(localeIndex);
                }
                if (cursor.isNull(genderIndex)) {
                    appUser.gender = null;
                } else {
                    appUser.gender = cursor.getString(genderIndex);
                }
                if (cursor.isNull(firstNameIndex)) {
                    appUser.firstName = null;
                } else {
                    appUser.firstName = cursor.getString(firstNameIndex);
                }
                if (cursor.isNull(lastNameIndex)) {
                    appUser.lastName = null;
                } else {
                    appUser.lastName = cursor.getString(lastNameIndex);
                }
                if (cursor.isNull(timeZoneIndex)) {
                    appUser.timeZone = null;
                } else {
                    appUser.timeZone = cursor.getString(timeZoneIndex);
                }
                if (cursor.isNull(profileUpdatedTimeIndex)) {
                    appUser.profileUpdatedTime = null;
                } else {
                    appUser.profileUpdatedTime = cursor.getString(profileUpdatedTimeIndex);
                }
                if (cursor.isNull(locationMetaIndex)) {
                    appUser.locationMeta = null;
                } else {
                    appUser.locationMeta = cursor.getString(locationMetaIndex);
                }
                // Elements follow cursor order, which SQL leaves unspecified without ORDER BY.
                result.add(appUser);
            }
        } finally {
            // The cursor is closed and the query released even if building an element throws.
            cursor.close();
            query.release();
        }
        return result;
    }

    /**
     * Returns every row with STATUS = 1, rows with larger ONEAUTHLOGGEDIN values first; for
     * example, rows holding 1 come before rows holding 0. SQLite sorts NULL lowest, so under DESC
     * such rows come last. Rows with equal values have no defined order among themselves.
     */
    @Override
    public List getAll() {
        // No placeholders, so the argument count is 0.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM APPUSER WHERE STATUS = 1 ORDER BY ONEAUTHLOGGEDIN DESC ", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        List result;
        try {
            int zuidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ZUID");
            int emailIndex = CursorUtil.getColumnIndexOrThrow(cursor, "EMAIL");
            int displayNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "DISPLAYNAME");
            int oneAuthLoggedInIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ONEAUTHLOGGEDIN");
            int locationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LOCATION");
            int enhancedVersionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ENHANCED_VERSION");
            int infoUpdatedTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "INFO_UPDATED_TIME");
            int currScopesIndex = CursorUtil.getColumnIndexOrThrow(cursor, "CURR_SCOPES");
            int baseUrlIndex = CursorUtil.getColumnIndexOrThrow(cursor, "BASE_URL");
            int signedInIndex = CursorUtil.getColumnIndexOrThrow(cursor, "SIGNED_IN");
            int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "STATUS");
            int appLockStatusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "APP_LOCK_STATUS");
            int mfaWithBiometricConfiguredIndex = CursorUtil.getColumnIndexOrThrow(cursor, "MFA_WITH_BIOMETRIC_CONFIGURED");
            int mfaSetupCompletedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "MFA_SETUP_COMPLETED");
            int localeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LOCALE");
            int genderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "GENDER");
            int firstNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "FIRST_NAME");
            int lastNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LAST_NAME");
            int timeZoneIndex = CursorUtil.getColumnIndexOrThrow(cursor, "TIME_ZONE");
            int profileUpdatedTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "PROFILE_UPDATED_TIME");
            int locationMetaIndex = CursorUtil.getColumnIndexOrThrow(cursor, "LOCATION_META");
            // Pre-sized to the row count; no matching rows yields an empty list.
            result = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                AppUser appUser = new AppUser();
                if (cursor.isNull(zuidIndex)) {
                    appUser.zuid = null;
                } else {
                    appUser.zuid = cursor.getString(zuidIndex);
                }
                if (cursor.isNull(emailIndex)) {
                    appUser.email = null;
                } else {
                    appUser.email = cursor.getString(emailIndex);
                }
                if (cursor.isNull(displayNameIndex)) {
                    appUser.displayName = null;
                } else {
                    appUser.displayName = cursor.getString(displayNameIndex);
                }
                // oneAuthLoggedIn, the sort key, is copied as a raw int.
                appUser.oneAuthLoggedIn = cursor.getInt(oneAuthLoggedInIndex);
                if (cursor.isNull(locationIndex)) {
                    appUser.location = null;
                } else {
                    appUser.location = cursor.getString(locationIndex);
                }
                appUser.enhancedVersion = cursor.getInt(enhancedVersionIndex);
                if (cursor.isNull(infoUpdatedTimeIndex)) {
                    appUser.infoUpdatedTime = null;
                } else {
                    appUser.infoUpdatedTime = cursor.getString(infoUpdatedTimeIndex);
                }
                if (cursor.isNull(currScopesIndex)) {
                    appUser.currScopes = null;
                } else {
                    appUser.currScopes = cursor.getString(currScopesIndex);
                }
                if (cursor.isNull(baseUrlIndex)) {
                    appUser.baseUrl = null;
                } else {
                    appUser.baseUrl = cursor.getString(baseUrlIndex);
                }
                appUser.signedIn = cursor.getInt(signedInIndex);
                appUser.status = cursor.getInt(statusIndex);
                if (cursor.isNull(appLockStatusIndex)) {
                    appUser.appLockStatus = null;
                } else {
                    appUser.appLockStatus = cursor.getString(appLockStatusIndex);
                }
                appUser.mfaWithBiometricConfigured = cursor.getInt(mfaWithBiometricConfiguredIndex) != 0;
                appUser.mfaSetupCompleted = cursor.getInt(mfaSetupCompletedIndex) != 0;
                if (cursor.isNull(localeIndex)) {
                    appUser.locale = null;
                } else {
                    appUser.locale = cursor.getString(localeIndex);
                }
                if (cursor.isNull(genderIndex)) {
                    appUser.gender = null;
                } else {
                    appUser.gender = cursor.getString(genderIndex);
                }
                if (cursor.isNull(firstNameIndex)) {
                    appUser.firstName = null;
                } else {
                    appUser.firstName = cursor.getString(firstNameIndex);
                }
                if (cursor.isNull(lastNameIndex)) {
                    appUser.lastName = null;
                } else {
                    appUser.lastName = cursor.getString(lastNameIndex);
                }
                if (cursor.isNull(timeZoneIndex)) {
                    appUser.timeZone = null;
                } else {
                    appUser.timeZone = cursor.getString(timeZoneIndex);
                }
                if (cursor.isNull(profileUpdatedTimeIndex)) {
                    appUser.profileUpdatedTime = null;
                } else {
                    appUser.profileUpdatedTime = cursor.getString(profileUpdatedTimeIndex);
                }
                if (cursor.isNull(locationMetaIndex)) {
                    appUser.locationMeta = null;
                } else {
                    appUser.locationMeta = cursor.getString(locationMetaIndex);
                }
                // Elements are appended in the query's ORDER BY order, so the list keeps that
                // sort.
                result.add(appUser);
            }
        } finally {
            // Cleanup runs whether the loop finished or threw.
            cursor.close();
            query.release();
        }
        return result;
    }
}
