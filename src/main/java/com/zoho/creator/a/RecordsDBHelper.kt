/*
 * Keeps the app's records database over the single SupportSQLiteDatabase that
 * RecordsDataBaseStorage hands out, and builds the framework's objects from its rows. Constructing
 * the helper creates every fixed bookkeeping table that is missing. Tables made at run time (a
 * report's downloaded rows, a form's offline entries, lookup choices) are created by name and
 * recorded in app_tables_list, table_names or lookup_tables, which is how deleteTablesFromDB finds
 * them later. All reads go through one private query helper that closes its cursor, and most
 * per-table methods first look the table up in sqlite_master, returning an empty, zero or null
 * result when it is absent. Offline components come from offline_setup joined to
 * offline_applications, and the components of one app share one ZCApplication object.
 */
package com.zoho.creator.a

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.SparseArray
import androidx.sqlite.db.SupportSQLiteDatabase
import com.zoho.creator.a.localstorage.impl.LocalDataSourceHelperImpl
import com.zoho.creator.a.localstorage.impl.db.ZCDatabase
import com.zoho.creator.framework.interfaces.ZCRecordsDBHelper
import com.zoho.creator.framework.model.ZCApplication
import com.zoho.creator.framework.model.ZCEnvironment
import com.zoho.creator.framework.model.ZCSection
import com.zoho.creator.framework.model.components.ZCComponent
import com.zoho.creator.framework.model.components.ZCComponentType
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.model.components.report.ZCKanbanColumn
import com.zoho.creator.framework.model.components.report.ZCReport
import com.zoho.creator.framework.repository.datasource.local.implhelper.LocalDataSourceHelper
import com.zoho.creator.framework.utils.ZOHOCreator
import java.util.Date

/**
 * The app's records database (the "zohocreator" database that Room also keeps its app list cache
 * in): offline reports and form entries, lookup choices, favourites, shortcuts, the components of
 * the user's applications and the other tables the framework reads through ZCRecordsDBHelper.
 * Report rows are read as record id -> (column index -> value); lookup rows as {"key", "value"}.
 */
class RecordsDBHelper(context: Context) : ZCRecordsDBHelper {

    /**
     * The application context is kept rather than the one passed in, so a long-lived helper does
     * not hold on to an Activity.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Owns the open database. Both this helper's raw SQL and the Room database built below go
     * through this one instance.
     */
    private val storage = RecordsDataBaseStorage(appContext)

    /**
     * Each read asks storage again. Every statement in this class runs through this property, so
     * all of them act on the database storage currently hands out.
     */
    override val writableDatabase: SupportSQLiteDatabase
        get() = storage.writableDatabase

    /**
     * Built only on first use. The same storage is passed to Room, so the Room side works on the
     * database this helper writes to.
     */
    override val localDataSourceImplHelper: LocalDataSourceHelper by lazy {
        LocalDataSourceHelperImpl(ZCDatabase.getRoomDatabase(appContext, storage))
    }

    /**
     * Kotlin runs initializers in declaration order, so storage is already set when this runs.
     * Every statement uses IF NOT EXISTS, so building a second helper over an existing database
     * leaves its tables and rows untouched.
     */
    init {
        createRecordsTables(writableDatabase)
    }

    /**
     * OFFLINE_ACTION_TABLE is the name of the offline_action table created in createRecordsTables.
     */
    object DBConstants {
        const val OFFLINE_ACTION_TABLE = "offline_action"

        /** Environments are stored by their lower-case names ("production", "stage", "development"). */
        @JvmStatic
        fun convertEnvironmentToString(environment: ZCEnvironment): String = environment.name.lowercase()

        /**
         * Reverses convertEnvironmentToString without regard to case, so "STAGE" and "stage" both
         * find the constant named STAGE. A null, empty or unknown value falls back to PRODUCTION
         * and never throws.
         */
        @JvmStatic
        fun convertStringToEnvironment(value: String?): ZCEnvironment {
            return ZCEnvironment.values().firstOrNull { it.name.equals(value, ignoreCase = true) } ?: ZCEnvironment.PRODUCTION
        }
    }

    // ---- helpers ----

    private fun <T> query(sql: String, args: Array<Any?> = emptyArray(), read: (Cursor) -> T): T {
        // Arguments are bound positionally to the "?" marks, in the order the caller gives them.
        val cursor = writableDatabase.query(sql, args)
        // read receives the cursor before its first row, so every reader starts with moveToFirst
        // or moveToNext.
        try {
            return read(cursor)
        } finally {
            // Closes the cursor whether read returns or throws. Callers therefore never close it
            // themselves, and read must not let the cursor escape.
            cursor.close()
        }
    }

    /**
     * Collects the first column of every row. SQL NULL becomes "", so the list always has one
     * entry per row; two rows holding "a" and NULL give ["a", ""].
     */
    private fun strings(sql: String, vararg args: Any?): List<String> = query(sql, arrayOf(*args)) { cursor ->
        val list = ArrayList<String>()
        while (cursor.moveToNext()) list.add(cursor.getString(0) ?: "")
        list
    }

    /**
     * Reads the first column of the first row, or 0 when there are no rows. With count(*) there is
     * always exactly one row.
     */
    private fun count(sql: String, vararg args: Any?): Int = query(sql, arrayOf(*args)) { if (it.moveToFirst()) it.getInt(0) else 0 }

    /**
     * Statements without placeholders take the one-argument execSQL. The rest pass their values as
     * a bind array, in placeholder order.
     */
    private fun execute(sql: String, vararg args: Any?) {
        if (args.isEmpty()) writableDatabase.execSQL(sql) else writableDatabase.execSQL(sql, arrayOf(*args))
    }

    /**
     * Table and column names cannot be bound as arguments, so they are bracketed instead; SQLite
     * reads a bracketed name as an identifier even when it has spaces or is a keyword. Any
     * brackets inside are dropped first, so "a]b" becomes "[ab]".
     */
    private fun quote(name: String) = "[" + name.replace("[", "").replace("]", "") + "]"

    /** A form's table of entries made offline, as the form's offline save names it. */
    private fun formTable(form: ZCForm) = "zc_" + ZOHOCreator.getOfflineTableName(form)

    /**
     * Values come in the order APP_LINK_NAME, APP_OWNER, ENV_TYPE, COMP_LINK_NAME, and every WHERE
     * clause spread with this array lists its columns in that same order. Reordering either side
     * would match the wrong columns.
     */
    private fun componentKey(component: ZCComponent) = arrayOf<Any?>(component.appLinkName, component.appOwner,
        DBConstants.convertEnvironmentToString(component.zcApp.currentEnvironment), component.componentLinkName)

    /**
     * Maps each column name to its text, with NULL as "". If two result columns share a name, the
     * later one wins.
     */
    private fun rowMap(cursor: Cursor): HashMap<String, String> {
        val map = HashMap<String, String>()
        for (i in 0 until cursor.columnCount) map[cursor.getColumnName(i)] = cursor.getString(i) ?: ""
        return map
    }

    private fun createRecordsTables(database: SupportSQLiteDatabase) {
        // One row per offline-entry table of a form. VIEW_NAME holds the table's name, IS_SUBFORM
        // is 1 for subform tables, and PARENT_FORM_NAME ties a subform table to its form.
        database.execSQL("CREATE TABLE IF NOT EXISTS table_names(APP_LINK_NAME text, APP_OWNER text, ENV_TYPE text, FORM_NAME text, VIEW_NAME text, " +
                "AP_VIEWNAME text, PARENT_FORM_NAME text, IS_SUBFORM integer, HAS_OFFLINE_SETUP text, ROW_ID integer, COMP_ID text DEFAULT '-1', " +
                "LAST_META_FETCH_TIME text DEFAULT '-1', IS_STORED_OFFLINE text DEFAULT 'false', VIEW_LINK_NAME text)")
        // Records each report table under its app. The composite primary key lets createTable's
        // INSERT OR IGNORE run repeatedly without making duplicates.
        database.execSQL("CREATE TABLE IF NOT EXISTS app_tables_list(APP_LINK_NAME text, APP_OWNER text, TABLE_NAME text, PRIMARY KEY(APP_LINK_NAME, APP_OWNER, TABLE_NAME))")
        // Both tables share one layout: view_details for reports downloaded offline,
        // auto_cache_view_details for cached ones. Every flag is stored as text, so readers
        // compare against strings such as "1" or "true".
        for (table in listOf("view_details", "auto_cache_view_details")) {
            database.execSQL("CREATE TABLE IF NOT EXISTS $table(VIEW_TABLE_NAME text PRIMARY KEY, VIEW_LINK_NAME text, VIEW_NAME text, APP_LINK_NAME text, " +
                    "APP_OWNER text, ENV_TYPE text, STATUS text DEFAULT '0', DOWNLOADED_COUNT text DEFAULT '0', IS_PADDING text DEFAULT 'false', LAST_FETCHED_TIME text DEFAULT '-1', " +
                    "[FILES_DOWNLOAD_STATUS] text DEFAULT '-1', [NO_OF_FILES_DOWNLOADED] text DEFAULT '-1', IS_COMPLETION_VIEWED_BY_USER text DEFAULT 'false', " +
                    "IS_USER_VIEWING_OFFLINE_VIEW text DEFAULT 'false', ONE_DOWNLOAD_REQUEST_TIME text DEFAULT '-1', " +
                    "TOTAL_RECORDS_COUNT text DEFAULT '-1', START_INDEX text DEFAULT '0', GROUP_BY_COLUMNS text DEFAULT '')")
        }
        // One row per component, per app, owner and environment. SYNC_PENDING marks a waiting sync
        // job. SETUP_TYPE and REQUEST_SOURCE are what setupConstraints filters on, and
        // HAS_OFFLINE_INFO marks a form whose meta was kept.
        database.execSQL("CREATE TABLE IF NOT EXISTS offline_setup(APP_LINK_NAME text, APP_OWNER text, ENV_TYPE text, COMP_LINK_NAME text, COMP_NAME text, " +
                "COMP_TYPE text, APP_NAME text, STATUS integer, MAINTAIN_HISTORY integer, SYNC_PENDING integer DEFAULT 0, REQUEST_SOURCE integer DEFAULT 0, " +
                "SETUP_TYPE integer DEFAULT 0, LAST_SYNCED_TIME integer DEFAULT -1, HAS_OFFLINE_INFO integer DEFAULT 0, " +
                "PRIMARY KEY(APP_LINK_NAME, APP_OWNER, ENV_TYPE, COMP_LINK_NAME))")
        // The AUTOINCREMENT ID gives the order the actions were made, which
        // getActionCompLinkNameFromOfflineTable reads back.
        database.execSQL("CREATE TABLE IF NOT EXISTS offline_action(ID integer PRIMARY KEY AUTOINCREMENT, COMP_LINK_NAME text, REC_ID text, ACTION text, " +
                "FORM_DATA text, COMP_NAME text, FORM_TYPE integer, VIEW_LINK_NAME text, APP_OWNER text, APP_LINK_NAME text, COMP_ID text, " +
                "BASE_APP_LINK_NAME text, SYNC_STATUS text)")
        // AUTOINCREMENT IDs let getSearchFilterHistoryInTable return the newest filters first.
        database.execSQL("CREATE TABLE IF NOT EXISTS search_filter_history(ID integer PRIMARY KEY AUTOINCREMENT, VIEW_LINK_NAME text, OWNER_NAME text, " +
                "APP_LINK_NAME text, FILTER_NAME text, FILTER_VALUE text, OPERATOR text)")
        database.execSQL("CREATE TABLE IF NOT EXISTS accessed_server_urls(URL text PRIMARY KEY)")
        // UNIQUE(APPLICATION_ID, COMPONENT_ID) makes storeComponentsInfoInTable's INSERT OR
        // REPLACE overwrite a component instead of adding it twice.
        database.execSQL("CREATE TABLE IF NOT EXISTS components_table(COMPONENT_ID text, COMPONENT_LINK_NAME text, COMPONENT_NAME text, COMPONENT_TYPE text, " +
                "APP_CATEGORY text, APPLICATION_ID text, COMPONENT_SPECIFIC_PROPERTIES text, ENVIRONMENT text DEFAULT 'production', UNIQUE(APPLICATION_ID, COMPONENT_ID))")
        // The environment is part of the key, so one component can be a favourite in each
        // environment separately.
        database.execSQL("CREATE TABLE IF NOT EXISTS favorite_components(APP_OWNER text, APP_LINK_NAME text, APP_NAME text, COMP_LINK_NAME text, COMP_NAME text, " +
                "COMP_TYPE text, ENVIRONMENT text, ADDED_TIME integer, PRIMARY KEY(APP_OWNER, APP_LINK_NAME, COMP_LINK_NAME, ENVIRONMENT))")
        // A shortcut id maps to exactly one component. Inserting the same id again replaces its
        // target.
        database.execSQL("CREATE TABLE IF NOT EXISTS app_shortcuts_id_map_tbl(SHORTCUT_ID text PRIMARY KEY, APP_OWNER text, APP_LINK_NAME text, " +
                "COMPONENT_LINK_NAME text, COMPONENT_NAME text, ENVIRONMENT text DEFAULT 'production')")
        // TASK_ID is the key, and removePendingGalleryAppsInstallationInfo deletes by it.
        database.execSQL("CREATE TABLE IF NOT EXISTS pending_gallery_apps(TASK_ID text PRIMARY KEY, USER_ID text, APP_LINK_NAME text, APP_OWNER text, " +
                "APP_NAME text, APP_TYPE integer)")
        // Images are keyed by name. IS_THUMBNAIL is stored as 1 or 0.
        database.execSQL("CREATE TABLE IF NOT EXISTS images(IMAGE_NAME text PRIMARY KEY, IMAGE blob, IS_THUMBNAIL integer)")
        database.execSQL("CREATE TABLE IF NOT EXISTS unread_notifications(COMPONENT_CRITERIA text PRIMARY KEY)")
        // One modification time per component type, app, component and owner.
        // updateComponentLastMetaModifiedTime replaces the row in place.
        database.execSQL("CREATE TABLE IF NOT EXISTS component_meta_times(COMPONENT_TYPE text, APP_LINK_NAME text, COMP_LINK_NAME text, OWNER text, " +
                "LAST_META_MODIFIED_TIME integer, PRIMARY KEY(COMPONENT_TYPE, APP_LINK_NAME, COMP_LINK_NAME, OWNER))")
        // One row per app and owner. It supplies name, id and theme colour to the join in
        // readOfflineComponents.
        database.execSQL("CREATE TABLE IF NOT EXISTS offline_applications(APP_LINK_NAME text, APP_OWNER text, APP_NAME text, APPLICATION_ID text, " +
                "ENV_TYPE text, THEME_COLOR integer, PRIMARY KEY(APP_LINK_NAME, APP_OWNER))")
        // Records lookup choice tables, so removeOfflineLookupTables and deleteTablesFromDB can
        // drop them by name.
        database.execSQL("CREATE TABLE IF NOT EXISTS lookup_tables(TABLE_NAME text PRIMARY KEY, FORM_LINK_NAME text, FIELD_LINK_NAME text, COMP_LINK_NAME text, OWNER text)")
    }

    // ---- generic tables ----

    override fun dropTable(tableName: String) {
        // After dropping the table, any view_details row naming it is removed, so a report's
        // download record does not outlive its rows. app_tables_list, table_names and
        // lookup_tables are left as they are.
        execute("DROP TABLE IF EXISTS " + quote(tableName))
        execute("DELETE FROM view_details WHERE VIEW_TABLE_NAME=?", tableName)
    }

    override fun createTable(tableName: String, report: ZCReport, selectedColumns: List<ZCColumn>) {
        // Every selected column becomes a text column named after its field. For the fields Name
        // and Age the table is "(ID text PRIMARY KEY, PREV_ID text, ZC_STATUS text, [Name] text,
        // [Age] text)".
        val columns = selectedColumns.joinToString("") { ", " + quote(it.fieldName) + " text" }
        // IF NOT EXISTS means an existing table keeps its old columns. Columns selected later are
        // not added to it.
        execute("CREATE TABLE IF NOT EXISTS " + quote(tableName) + "(ID text PRIMARY KEY, PREV_ID text, ZC_STATUS text$columns)")
        // Registers the table so sign-out can find and drop it.
        execute("INSERT OR IGNORE INTO app_tables_list(APP_LINK_NAME, APP_OWNER, TABLE_NAME) VALUES(?,?,?)",
            report.appLinkName, report.appOwner, tableName)
    }

    override fun createTableForOfflineSubmissions(form: ZCForm, isSubform: Boolean, parentFormComp: ZCForm) {
        // A subform's table is its parent form's table plus "_" and the subform's link name. For
        // parent table T and subform "items" that is "T_items".
        val tableName = if (isSubform) formTable(parentFormComp) + "_" + form.componentLinkName else formTable(form)
        val columns = form.getFields().joinToString("") { ", " + quote(it.fieldName) + " text" }
        // Fixed columns first: the row ID, the server record id, ownership, sync state and the
        // form's disabled, hidden and location data. After them comes one text column per field.
        execute("CREATE TABLE IF NOT EXISTS " + quote(tableName) + "(ID text PRIMARY KEY, REC_ID text, APP_OWNER text, APP_LINK_NAME text, " +
                "ERROR_MES text, SYNC_STATUS text, FORM_TYPE text, ZC_FORM_DISABLED_FIELDS text, ZC_FORM_HIDDEN_FIELDS text, ZC_GEO_LOCATION text, " +
                "ZC_PARENT_ID text$columns)")
        // INSERT ... SELECT ... WHERE NOT EXISTS adds the row only once per form, owner and table
        // name. It stores the table name in both VIEW_NAME and AP_VIEWNAME, with ROW_ID -1 and
        // HAS_OFFLINE_SETUP "false".
        execute("INSERT INTO table_names(APP_LINK_NAME, APP_OWNER, ENV_TYPE, FORM_NAME, VIEW_NAME, AP_VIEWNAME, PARENT_FORM_NAME, IS_SUBFORM, HAS_OFFLINE_SETUP, ROW_ID) " +
                "SELECT ?,?,?,?,?,?,?,?,?,? WHERE NOT EXISTS (SELECT 1 FROM table_names WHERE FORM_NAME=? AND APP_OWNER=? AND VIEW_NAME=?)",
            form.appLinkName, form.appOwner, DBConstants.convertEnvironmentToString(form.zcApp.currentEnvironment), form.componentLinkName,
            tableName, tableName, if (isSubform) parentFormComp.componentLinkName else "", if (isSubform) 1 else 0, "false", -1,
            form.componentLinkName, form.appOwner, tableName)
    }

    /**
     * With CONFLICT_REPLACE, a row with the same ID is deleted and inserted anew. Columns missing
     * from valuesMap therefore go back to NULL rather than keeping their earlier values.
     */
    override fun insertValuesIntoTable(tableName: String, valuesMap: HashMap<String, String>, recId: String, prevRecId: String) {
        val values = ContentValues()
        values.put("ID", recId)
        values.put("PREV_ID", prevRecId)
        valuesMap.forEach { (column, value) -> values.put(quote(column), value) }
        writableDatabase.insert(quote(tableName), SQLiteDatabase.CONFLICT_REPLACE, values)
    }

    /**
     * Same replace rule as insertValuesIntoTable, without PREV_ID. Null map values are stored as
     * SQL NULL.
     */
    override fun insertValueIntoTableForOfflineSubmissions(tableName: String, valuesMap: HashMap<String, String?>, recId: String) {
        val values = ContentValues()
        values.put("ID", recId)
        valuesMap.forEach { (column, value) -> values.put(quote(column), value) }
        writableDatabase.insert(quote(tableName), SQLiteDatabase.CONFLICT_REPLACE, values)
    }

    /**
     * Changes the column only in the row whose ID is recId and only while it still holds oldId. If
     * either no longer matches, nothing is updated.
     */
    override fun updateComponentIDInTable(tableName: String, oldId: String, recId: String, colName: String, id: String) {
        execute("UPDATE " + quote(tableName) + " SET " + quote(colName) + "=? WHERE " + quote(colName) + "=? AND ID=?", id, oldId, recId)
    }

    /**
     * condition and sortOrder are SQL fragments appended as given. Empty ones give every row of
     * the table with no ORDER BY.
     */
    override fun getRecIds(tableName: String, recIdColumn: String, condition: String, sortOrder: String?): List<String> {
        val where = if (condition.isEmpty()) "" else " WHERE $condition"
        val order = if (sortOrder.isNullOrEmpty()) "" else " ORDER BY $sortOrder"
        return strings("SELECT " + quote(recIdColumn) + " FROM " + quote(tableName) + where + order)
    }

    /**
     * A table that does not exist counts 0 rows instead of failing.
     */
    override fun getRowsCount(tableName: String): Int = if (isTableAvailable(tableName)) count("SELECT count(*) FROM " + quote(tableName)) else 0

    /**
     * Null means the table is missing; an empty map means it has no matching rows. limit is
     * appended after the WHERE clause.
     */
    private fun readRows(tableName: String, columns: List<String>, condition: String, limit: String): HashMap<String, HashMap<Int, String>>? {
        if (!isTableAvailable(tableName)) return null
        val where = if (condition.isEmpty()) "" else " WHERE $condition"
        // ID is always selected first, so requested column i sits at cursor index i + 1. For
        // ["A","B"] the query is SELECT [ID],[A],[B], and a row r1 becomes r1 -> {0: A, 1: B}.
        val selected = (listOf("ID") + columns).joinToString(",") { quote(it) }
        return query("SELECT $selected FROM " + quote(tableName) + where + limit) { cursor ->
            val rows = LinkedHashMap<String, HashMap<Int, String>>()
            while (cursor.moveToNext()) {
                val row = HashMap<Int, String>()
                for (i in columns.indices) row[i] = cursor.getString(i + 1) ?: ""
                rows[cursor.getString(0)] = row
            }
            rows
        }
    }

    override fun readValueFromTable(component: ZCComponent?, report: ZCReport, columnList: List<String>, condition: String): HashMap<String, HashMap<Int, String>>? {
        // The report's table is looked up in view_details. With no row the name is "", which no
        // table has, so the result is null.
        return readRows(getSavedViewTableName(report.appLinkName, report.appOwner, report.componentLinkName), columnList, condition, "")
    }

    override fun readValueFromTable(report: ZCReport, selectedColumns: List<String>, tableName: String, condition: String, offset: Int, limit: Int): HashMap<String, HashMap<Int, String>>? {
        // Pages by offset and limit. offset 20 and limit 10 give " LIMIT 10 OFFSET 20", which
        // returns the 21st to 30th matching rows in the order SQLite yields them.
        return readRows(tableName, selectedColumns, condition, " LIMIT $limit OFFSET $offset")
    }

    override fun readValueFromTable(report: ZCReport, selectedColumns: List<String>, tableName: String, condition: String, kanbanColumn: ZCKanbanColumn,
                                    offset: Int, limit: Int): HashMap<String, HashMap<Int, String>>? {
        // Reads a page in the same way as the overload above.
        return readRows(tableName, selectedColumns, condition, " LIMIT $limit OFFSET $offset")
    }

    override fun getGivenTableEntriesCount(tableName: String, columnName: String, searchValue: String, condition: String): Int {
        if (!isTableAvailable(tableName)) return 0
        val extra = if (condition.isEmpty()) "" else " AND $condition"
        // searchValue is bound. condition is raw SQL joined with AND, so both must hold.
        return count("SELECT count(*) FROM " + quote(tableName) + " WHERE " + quote(columnName) + "=?" + extra, searchValue)
    }

    /** The callers name a form's row of table_names as "<app>_split_<owner>_split_<form>". */
    override fun isRowAvailable(tablename: String, columnCriteria: String): Boolean {
        // "app_split_owner_split_form" gives three parts, bound in that order. A part that itself
        // contains "_split_" makes the count differ from 3, and the method answers false without
        // querying.
        val key = columnCriteria.split("_split_")
        return isTableAvailable(tablename) && key.size == 3 &&
            count("SELECT count(*) FROM " + quote(tablename) + " WHERE APP_LINK_NAME=? AND APP_OWNER=? AND FORM_NAME=?", *key.toTypedArray()) > 0
    }

    /**
     * columnCriteria is a raw WHERE clause. Returns the number of matching rows, or 0 when the
     * table is missing.
     */
    override fun isRowAvailableCheckForSyncing(tablename: String, columnCriteria: String, hasOfflineSetup: Boolean): Int {
        if (!isTableAvailable(tablename)) return 0
        return count("SELECT count(*) FROM " + quote(tablename) + " WHERE " + columnCriteria)
    }

    override fun insertBulkValuesIntoTableByReplace(tablename: String, valuesArray: List<ContentValues>) {
        // Each ContentValues is one row. A row that collides on a key replaces the existing one.
        RecordsDataBaseStorage.insertValuesIntoTable(writableDatabase, tablename, valuesArray, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * columnCriteria is a raw WHERE clause with no bound arguments. Returns the number of rows
     * deleted, or 0 when the table is missing.
     */
    override fun deleteRow(tablename: String, columnCriteria: String): Int =
        if (isTableAvailable(tablename)) writableDatabase.delete(quote(tablename), columnCriteria, null) else 0

    override fun deleteEntriesFromTableWithCondition(temp_table_name: String, columnName: String, status: String) {
        // Deletes only the rows whose column equals status. A missing table is ignored.
        if (isTableAvailable(temp_table_name)) execute("DELETE FROM " + quote(temp_table_name) + " WHERE " + quote(columnName) + "=?", status)
    }

    /**
     * Returns the first match's value or "", so "no table", "no row" and "empty value" all look
     * alike.
     */
    override fun readValueFromTableBasedOnColumnValue(tablename: String, colname: String, value: String, resultColumn: String): String {
        if (!isTableAvailable(tablename)) return ""
        return strings("SELECT " + quote(resultColumn) + " FROM " + quote(tablename) + " WHERE " + quote(colname) + "=?", value).firstOrNull() ?: ""
    }

    /**
     * Returns the whole row as column -> value, with NULL as "". It is empty when the table or the
     * row is missing.
     */
    override fun readValueFromTableWithRecId(tablename: String, recId: String): HashMap<String, String?> {
        if (!isTableAvailable(tablename)) return HashMap()
        return query("SELECT * FROM " + quote(tablename) + " WHERE ID=?", arrayOf(recId)) { cursor ->
            if (cursor.moveToFirst()) HashMap<String, String?>(rowMap(cursor)) else HashMap()
        }
    }

    /**
     * Checks the live schema through table_info, so a column counts only if the table really has
     * it.
     */
    override fun isColumnAvailable(formLinkName: String, fieldLinkName: String): Boolean = getTableColumns(formLinkName).contains(fieldLinkName)

    /**
     * The name is bound in an exact comparison against sqlite_master, so it needs no quoting.
     */
    override fun isTableAvailable(formLinkName: String): Boolean =
        count("SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?", formLinkName) > 0

    override fun getTableColumns(formLinkName: String): List<String> {
        if (!isTableAvailable(formLinkName)) return emptyList()
        // table_info returns one row per column, and its "name" column holds the column's name.
        return query("PRAGMA table_info(" + quote(formLinkName) + ")") { cursor ->
            val list = ArrayList<String>()
            while (cursor.moveToNext()) list.add(cursor.getString(cursor.getColumnIndexOrThrow("name")))
            list
        }
    }

    /**
     * True only when the entry is in state '2' or '3'. A missing table or row gives false.
     */
    override fun getStatusOfRecord(tableName: String, recId: String): Boolean =
        isTableAvailable(tableName) && count("SELECT count(*) FROM " + quote(tableName) + " WHERE ID=? AND SYNC_STATUS IN ('2','3')", recId) > 0

    /** Every table of offline data is dropped and the bookkeeping tables emptied (sign-out). */
    override fun deleteTablesFromDB(): Boolean {
        // Names are read from all three registries before anything is dropped. A name found in
        // more than one list is harmless, because dropTable uses IF EXISTS.
        val tables = strings("SELECT TABLE_NAME FROM app_tables_list") + strings("SELECT VIEW_NAME FROM table_names") +
                strings("SELECT TABLE_NAME FROM lookup_tables")
        tables.forEach { dropTable(it) }
        for (table in listOf("table_names", "app_tables_list", "view_details", "auto_cache_view_details", "offline_setup", "offline_action",
            "search_filter_history", "accessed_server_urls", "components_table", "favorite_components", "app_shortcuts_id_map_tbl",
            "pending_gallery_apps", "images", "unread_notifications", "component_meta_times", "offline_applications", "lookup_tables")) {
            // The bookkeeping tables are emptied, not dropped, so their structure stays in place
            // without createRecordsTables running again.
            execute("DELETE FROM $table")
        }
        // Gives true whenever the statements run; an SQL error escapes as an exception instead.
        return true
    }

    /**
     * Emptiness of table_names stands for all offline tables being gone.
     */
    override fun isAllTablesDeleted(): Boolean = count("SELECT count(*) FROM table_names") == 0

    /**
     * Without TABLE_NAME or ID nothing happens.
     */
    override fun deleteOldEntry(hashMap: HashMap<String, String>) {
        val tableName = hashMap["TABLE_NAME"] ?: return
        val recId = hashMap["ID"] ?: return
        // The id is put inside a literal with single quotes doubled, so "a'b" becomes ID='a''b'.
        deleteRow(tableName, "ID='" + recId.replace("'", "''") + "'")
    }

    // ---- server urls ----

    override fun addToAccessedServerURLs(serverUrl: String) = execute("INSERT OR IGNORE INTO accessed_server_urls(URL) VALUES(?)", serverUrl)

    /**
     * URL is the primary key, so the set mirrors the table one-to-one.
     */
    override fun getAllAccessedServerUrls(): HashSet<String>? = HashSet(strings("SELECT URL FROM accessed_server_urls"))

    // ---- downloaded reports ----

    override fun getDownloadedReportDetails(viewTableName: String): HashMap<String, String> =
        query("SELECT * FROM view_details WHERE VIEW_TABLE_NAME=?", arrayOf(viewTableName)) { if (it.moveToFirst()) rowMap(it) else HashMap() }

    /**
     * The first table name stored for the view, or "" when none. Callers checking
     * isTableAvailable("") get false.
     */
    override fun getSavedViewTableName(appLinkName: String, ownerName: String, viewLinkName: String): String =
        strings("SELECT VIEW_TABLE_NAME FROM view_details WHERE APP_LINK_NAME=? AND APP_OWNER=? AND VIEW_LINK_NAME=?", appLinkName, ownerName, viewLinkName)
            .firstOrNull() ?: ""

    /**
     * Same lookup against the cache table.
     */
    override fun getSavedViewTableNameForCache(appLinkName: String, ownerName: String, viewLinkName: String): String =
        strings("SELECT VIEW_TABLE_NAME FROM auto_cache_view_details WHERE APP_LINK_NAME=? AND APP_OWNER=? AND VIEW_LINK_NAME=?", appLinkName, ownerName, viewLinkName)
            .firstOrNull() ?: ""

    /**
     * UNION drops a name found in both tables. The three key values are bound twice, once for each
     * SELECT.
     */
    override fun getListOfAllTableNamesForDownloadedView(appLinkName: String, ownerName: String, viewLinkName: String): List<String> =
        strings("SELECT VIEW_TABLE_NAME FROM view_details WHERE APP_LINK_NAME=? AND APP_OWNER=? AND VIEW_LINK_NAME=? UNION " +
                "SELECT VIEW_TABLE_NAME FROM auto_cache_view_details WHERE APP_LINK_NAME=? AND APP_OWNER=? AND VIEW_LINK_NAME=?",
            appLinkName, ownerName, viewLinkName, appLinkName, ownerName, viewLinkName)

    /**
     * OR REPLACE deletes the old row first, so DOWNLOADED_COUNT, LAST_FETCHED_TIME and the other
     * columns return to their defaults, and STATUS is set to "0". Returns the name it was given.
     */
    override fun insertViewDetails(viewTableName: String, view: ZCReport, application: ZCApplication): String {
        execute("INSERT OR REPLACE INTO view_details(VIEW_TABLE_NAME, VIEW_LINK_NAME, VIEW_NAME, APP_LINK_NAME, APP_OWNER, ENV_TYPE, STATUS) VALUES(?,?,?,?,?,?,?)",
            viewTableName, view.componentLinkName, view.componentName, application.appLinkName, application.appOwner,
            DBConstants.convertEnvironmentToString(application.currentEnvironment), "0")
        return viewTableName
    }

    /**
     * Replacing an existing row resets its other columns to their defaults as well.
     */
    override fun insertViewCacheDetails(viewTableName: String, report: ZCReport, viewLinkName: String) {
        execute("INSERT OR REPLACE INTO auto_cache_view_details(VIEW_TABLE_NAME, VIEW_LINK_NAME, VIEW_NAME, APP_LINK_NAME, APP_OWNER, ENV_TYPE) VALUES(?,?,?,?,?,?)",
            viewTableName, viewLinkName, report.componentName, report.appLinkName, report.appOwner,
            DBConstants.convertEnvironmentToString(report.zcApp.currentEnvironment))
    }

    /**
     * A missing row reads as "", so it answers false.
     */
    override fun isPaddingInCachedReport(viewTableName: String): Boolean =
        getValueOfColumnFromViewDetails("IS_PADDING", viewTableName) == "true"

    /**
     * Only STATUS "1" counts as completed.
     */
    override fun isDownloadCompletedForView(viewTableName: String): Boolean =
        getValueOfColumnFromViewDetails("STATUS", viewTableName) == "1"

    /** The callers pass the column first, then the view's table. */
    override fun getValueOfColumnFromViewDetails(columnName: String, viewTableName: String): String =
        strings("SELECT " + quote(columnName) + " FROM view_details WHERE VIEW_TABLE_NAME=?", viewTableName).firstOrNull() ?: ""

    /** The report's offline save passes the details table, the value, the column and the view's table, in this order. */
    override fun updateValuesInOfflineViewsDetailTable(viewTableName: String, columnName: String, value: String, condition: String) =
        execute("UPDATE " + quote(viewTableName) + " SET " + quote(value) + "=? WHERE VIEW_TABLE_NAME=?", columnName, condition)

    /**
     * Matches VIEW_LINK_NAME alone, so every row with that link name is updated, whatever its app
     * or owner. The time is stored as text.
     */
    override fun setOneDownloadRequestTime(viewLinkName: String, oneDownloadRequestTime: Long) =
        execute("UPDATE view_details SET ONE_DOWNLOAD_REQUEST_TIME=? WHERE VIEW_LINK_NAME=?", oneDownloadRequestTime.toString(), viewLinkName)

    /**
     * Stored as "true" or "false" text.
     */
    override fun setIsDownloadCompletionViewedByUserInViewTable(compViewName: String, isViewedByUser: Boolean) =
        execute("UPDATE view_details SET IS_COMPLETION_VIEWED_BY_USER=? WHERE VIEW_TABLE_NAME=?", isViewedByUser.toString(), compViewName)

    /**
     * Stored as "true" or "false". getIsUserViewingOfflineView compares against "true".
     */
    override fun setIsUserViewingOfflineView(viewTableName: String, isViewing: Boolean) =
        execute("UPDATE view_details SET IS_USER_VIEWING_OFFLINE_VIEW=? WHERE VIEW_TABLE_NAME=?", isViewing.toString(), viewTableName)

    /**
     * A view without a row reads as not being viewed.
     */
    override fun getIsUserViewingOfflineView(viewTableName: String): Boolean =
        getValueOfColumnFromViewDetails("IS_USER_VIEWING_OFFLINE_VIEW", viewTableName) == "true"

    /**
     * Views whose FILES_DOWNLOAD_STATUS is '0', each as a full column -> value map.
     */
    override fun getFileDownloadPausedViewTableNamesInfo(): List<HashMap<String, String>> =
        query("SELECT * FROM view_details WHERE FILES_DOWNLOAD_STATUS='0'") { cursor ->
            val list = ArrayList<HashMap<String, String>>()
            while (cursor.moveToNext()) list.add(rowMap(cursor))
            list
        }

    override fun insertLastFetchedTime(component: ZCComponent, compLinkName: String, environmentType: String): String {
        // One timestamp in milliseconds, written as text and returned, so the caller holds the
        // same value that was stored.
        val time = System.currentTimeMillis().toString()
        // environmentType is compared as given. It must be in the lower-case form
        // convertEnvironmentToString writes.
        execute("UPDATE view_details SET LAST_FETCHED_TIME=? WHERE VIEW_LINK_NAME=? AND APP_LINK_NAME=? AND APP_OWNER=? AND ENV_TYPE=?",
            time, compLinkName, component.appLinkName, component.appOwner, environmentType)
        return time
    }

    // ---- search filter history ----

    override fun insertSearchFilterHistoryInTable(viewLinkName: String, ownerName: String, appLinkName: String, filterName: String, filterValue: String, operator: String) =
        execute("INSERT INTO search_filter_history(VIEW_LINK_NAME, OWNER_NAME, APP_LINK_NAME, FILTER_NAME, FILTER_VALUE, OPERATOR) VALUES(?,?,?,?,?,?)",
            viewLinkName, ownerName, appLinkName, filterName, filterValue, operator)

    /**
     * ORDER BY ID DESC puts the newest filter at key 0.
     */
    override fun getSearchFilterHistoryInTable(viewLinkName: String, ownerName: String, appLinkName: String): HashMap<Int, HashMap<String, String>> =
        query("SELECT FILTER_NAME, FILTER_VALUE, OPERATOR FROM search_filter_history WHERE VIEW_LINK_NAME=? AND OWNER_NAME=? AND APP_LINK_NAME=? ORDER BY ID DESC",
            arrayOf(viewLinkName, ownerName, appLinkName)) { cursor ->
            val map = HashMap<Int, HashMap<String, String>>()
            // Keys run 0, 1, 2 in cursor order.
            var index = 0
            while (cursor.moveToNext()) map[index++] = rowMap(cursor)
            map
        }

    // ---- offline setup (components stored offline) ----

    override fun addToOfflineSetupTable(application: ZCApplication, component: ZCComponent, status: Int, shouldMaintainHistory: Boolean) {
        // a row added is a job of the component syncing service, pending until it is taken off the table
        execute("INSERT OR REPLACE INTO offline_setup(APP_LINK_NAME, APP_OWNER, ENV_TYPE, COMP_LINK_NAME, COMP_NAME, COMP_TYPE, APP_NAME, STATUS, MAINTAIN_HISTORY, SYNC_PENDING) " +
                "VALUES(?,?,?,?,?,?,?,?,?,1)", application.appLinkName, application.appOwner, DBConstants.convertEnvironmentToString(application.currentEnvironment),
            component.componentLinkName, component.componentName, component.type?.name, application.appName, status, if (shouldMaintainHistory) 1 else 0)
        // Also writes or refreshes the app's row, replacing its name, id, environment and theme
        // colour.
        execute("INSERT OR REPLACE INTO offline_applications(APP_LINK_NAME, APP_OWNER, APP_NAME, APPLICATION_ID, ENV_TYPE, THEME_COLOR) VALUES(?,?,?,?,?,?)",
            application.appLinkName, application.appOwner, application.appName, application.applicationID,
            DBConstants.convertEnvironmentToString(application.currentEnvironment), application.themeColor)
    }

    /**
     * Changes only STATUS. The job flags are left alone.
     */
    override fun changeStatusOfOfflineSetupTable(application: ZCApplication, component: ZCComponent, status: Int) =
        execute("UPDATE offline_setup SET STATUS=? WHERE APP_LINK_NAME=? AND APP_OWNER=? AND ENV_TYPE=? AND COMP_LINK_NAME=?",
            status, application.appLinkName, application.appOwner, DBConstants.convertEnvironmentToString(application.currentEnvironment), component.componentLinkName)

    /** A component whose download completed stays kept offline: only its sync job leaves the table. */
    override fun removeFromOfflineSetupTable(application: ZCApplication, component: ZCComponent) {
        // The check must run before any delete, since for a form it reads this same offline_setup
        // row.
        if (isStoredOffline(component)) {
            // Clears the job and its setup type and status but keeps the row, so the component
            // still appears among offline components.
            return execute("UPDATE offline_setup SET SYNC_PENDING=0, SETUP_TYPE=0, STATUS=0 WHERE APP_LINK_NAME=? AND APP_OWNER=? AND ENV_TYPE=? AND COMP_LINK_NAME=?",
                *componentKey(component))
        }
        // Otherwise the row is deleted outright.
        execute("DELETE FROM offline_setup WHERE APP_LINK_NAME=? AND APP_OWNER=? AND ENV_TYPE=? AND COMP_LINK_NAME=?", *componentKey(component))
        // When that was the app's last component, its offline_applications row goes too, so the
        // join never keeps an app without components.
        if (count("SELECT count(*) FROM offline_setup WHERE APP_LINK_NAME=? AND APP_OWNER=?", application.appLinkName, application.appOwner) == 0) {
            execute("DELETE FROM offline_applications WHERE APP_LINK_NAME=? AND APP_OWNER=?", application.appLinkName, application.appOwner)
        }
    }

    /** Marks the stored components (of every app or of the current one) as waiting for the auto sync (setup type 2). */
    override fun initializeOfflineSetupTableForSync(forAllUserApps: Boolean) {
        // With no current application, every row is marked, the same as forAllUserApps.
        val application = ZOHOCreator.currentApplication
        // SETUP_TYPE 2 is what setupConstraints filters on when a caller asks for setup type 2.
        if (forAllUserApps || application == null) {
            execute("UPDATE offline_setup SET SYNC_PENDING=1, SETUP_TYPE=2")
        } else {
            execute("UPDATE offline_setup SET SYNC_PENDING=1, SETUP_TYPE=2 WHERE APP_LINK_NAME=? AND APP_OWNER=?", application.appLinkName, application.appOwner)
        }
    }

    /** A report whose view's table is kept, or a form whose meta was kept (HAS_OFFLINE_INFO). */
    private fun isStoredOffline(component: ZCComponent): Boolean {
        if (component.isReportComponent) {
            // A report counts only if view_details names a table and that table still exists. No
            // row gives "" and so false.
            return isTableAvailable(getSavedViewTableName(component.appLinkName, component.appOwner, component.componentLinkName))
        }
        // A form counts when its own offline_setup row has HAS_OFFLINE_INFO = 1.
        return count("SELECT count(*) FROM offline_setup WHERE HAS_OFFLINE_INFO=1 AND APP_LINK_NAME=? AND APP_OWNER=? AND ENV_TYPE=? AND COMP_LINK_NAME=?",
            *componentKey(component)) > 0
    }

    /**
     * True as soon as any component has a row in offline_setup.
     */
    override fun isOfflineComponentsAvailable(isMainPage: Boolean): Boolean = count("SELECT count(*) FROM offline_setup") > 0

    /**
     * Only rows with a waiting job, narrowed by whatever the constraints add.
     */
    override fun isOfflineSetupIsPendingForAnyComponent(constraints: ZCRecordsDBHelper.OfflineSetupQueryConstraints): Boolean =
        count("SELECT count(*) FROM offline_setup WHERE SYNC_PENDING=1" + setupConstraints(constraints)) > 0

    /**
     * A filter of 0 adds nothing. Others are appended as numbers, so requestSource 1 and setupType
     * 2 give " AND REQUEST_SOURCE=1 AND SETUP_TYPE=2".
     */
    private fun setupConstraints(constraints: ZCRecordsDBHelper.OfflineSetupQueryConstraints): String {
        var sql = ""
        if (constraints.requestSourceFilter != 0) sql += " AND REQUEST_SOURCE=" + constraints.requestSourceFilter
        if (constraints.setupTypeFilter != 0) sql += " AND SETUP_TYPE=" + constraints.setupTypeFilter
        return sql
    }

    /**
     * where must use the s. and a. prefixes. The LEFT JOIN keeps components whose app row is
     * missing, with NULL app columns. Cursor indexes 0 to 10 follow the SELECT list.
     */
    private fun readOfflineComponents(where: String, vararg args: Any?): List<ZCComponent> =
        query("SELECT s.APP_OWNER, s.APP_LINK_NAME, s.COMP_TYPE, s.COMP_NAME, s.COMP_LINK_NAME, s.ENV_TYPE, a.APP_NAME, a.APPLICATION_ID, a.THEME_COLOR, " +
                "s.SYNC_PENDING, s.LAST_SYNCED_TIME " +
                "FROM offline_setup s LEFT JOIN offline_applications a ON a.APP_LINK_NAME=s.APP_LINK_NAME AND a.APP_OWNER=s.APP_OWNER$where", arrayOf(*args)) { cursor ->
            val list = ArrayList<ZCComponent>()
            // Within one call, components of the same owner and app share one ZCApplication.
            val applications = HashMap<String, ZCApplication>()
            while (cursor.moveToNext()) {
                // The owner comes first, then the app link name.
                val key = cursor.getString(0) + "_SPLIT_" + cursor.getString(1)
                val application = applications.getOrPut(key) {
                    // When offline_applications has no row, the app name falls back to the link
                    // name.
                    ZCApplication(cursor.getString(0), cursor.getString(6) ?: cursor.getString(1), cursor.getString(1), false, null).also {
                        // An unknown application id is "-1".
                        it.applicationID = cursor.getString(7) ?: "-1"
                        it.currentEnvironment = DBConstants.convertStringToEnvironment(cursor.getString(5))
                        // The theme colour is set only when one was stored, so the object's own
                        // default stays otherwise.
                        if (!cursor.isNull(8)) it.themeColor = cursor.getInt(8)
                    }
                }
                // A type name that matches no constant becomes UNKNOWN.
                val type = ZCComponentType.values().firstOrNull { it.name == cursor.getString(2) } ?: ZCComponentType.UNKNOWN
                list.add(ZCComponent(application, type, cursor.getString(3) ?: "", cursor.getString(4) ?: "", -1).also {
                    // a pending sync job (1) is the component's download in progress
                    it.syncStatus = cursor.getInt(9)
                    // Only positive times are copied, so the column's default -1 leaves
                    // lastSyncedTime unset.
                    if (cursor.getLong(10) > 0) it.lastSyncedTime = Date(cursor.getLong(10))
                })
            }
            // The list is built and the cursor closed before isStoredOffline runs its own queries
            // for each component.
            list
        }.onEach { it.isStoredInOffline = isStoredOffline(it) }

    override fun getJobInfoListForOfflineSyncing(constraints: ZCRecordsDBHelper.OfflineSetupQueryConstraints): Collection<ZCApplication> {
        // Groups components under one app per owner and link name, in the order first seen.
        val applications = LinkedHashMap<String, ZCApplication>()
        // Pending jobs only, narrowed by setupConstraints.
        for (component in readOfflineComponents(" WHERE s.SYNC_PENDING=1" + setupConstraints(constraints))) {
            // The component's zcApp is already shared across its app by readOfflineComponents, so
            // the first one found serves as the group.
            val application = applications.getOrPut(component.appOwner + "_SPLIT_" + component.appLinkName) { component.zcApp }
            application.addOfflineComponent(component)
        }
        return applications.values
    }

    /**
     * Covers every component in offline_setup, pending or not.
     */
    override fun getOfflinedComponentList(isMainPage: Boolean): HashMap<String, List<ZCComponent>> {
        val map = HashMap<String, MutableList<ZCComponent>>()
        for (component in readOfflineComponents("")) {
            // a form counts its failed entries when a network is there (isMainPage), else every entry made offline
            val table = "zc_" + component.appLinkName + "_" + component.appOwner + "_" + component.componentLinkName
            val entries = if (isTableAvailable(table)) count("SELECT count(*) FROM " + quote(table) + " WHERE SYNC_STATUS IN (" +
                (if (isMainPage) "'3'" else "'1','2','3'") + ")") else 0
            // One increaseOfflineEntriesCount call per entry, so 3 entries mean three calls.
            // Components without a table stay at their starting count.
            repeat(entries) { component.increaseOfflineEntriesCount() }
            // keyed "<owner>_split_<app>_split_<app name>": the offline entries list heads each app with the last part
            map.getOrPut(component.appOwner + "_split_" + component.appLinkName + "_split_" + component.zcApp.appName) { ArrayList() }.add(component)
        }
        // Copied into a HashMap of List to match the declared return type.
        return HashMap(map)
    }

    /**
     * Keys run 0, 1, 2 in cursor order. Each value is "<owner>_SPLIT_<app link name>".
     */
    override fun getOfflinedApplicationList(): SparseArray<String> {
        val array = SparseArray<String>()
        strings("SELECT APP_OWNER || '_SPLIT_' || APP_LINK_NAME FROM offline_applications").forEachIndexed { index, key -> array.put(index, key) }
        return array
    }

    /**
     * Two empty names mean every app. Otherwise only the matching app and owner.
     */
    override fun getOfflineApplicationListWithComponents(applicationName: String, ownerName: String): List<ZCApplication> {
        val applications = LinkedHashMap<String, ZCApplication>()
        val components = if (applicationName.isEmpty() && ownerName.isEmpty()) readOfflineComponents("")
        else readOfflineComponents(" WHERE s.APP_LINK_NAME=? AND s.APP_OWNER=?", applicationName, ownerName)
        for (component in components) {
            val application = applications.getOrPut(component.appOwner + "_SPLIT_" + component.appLinkName) { component.zcApp }
            application.addOfflineComponent(component)
        }
        // Apps keep the order their first component was read.
        return ArrayList(applications.values)
    }

    /** What insertValueIntoOfflineTable keeps of its sectionLinkName argument: the VIEW_LINK_NAME column. */
    override fun getOfflinedApplicationSectionLinkNames(appLinkName: String, ownerName: String, isMainPage: Boolean): List<String> =
        strings("SELECT DISTINCT VIEW_LINK_NAME FROM offline_action WHERE APP_LINK_NAME=? AND APP_OWNER=?", appLinkName, ownerName)

    /**
     * Matches the stored enum name written by addToOfflineSetupTable.
     */
    override fun getOfflinedFormsList(): List<String> = strings("SELECT COMP_LINK_NAME FROM offline_setup WHERE COMP_TYPE=?", ZCComponentType.FORM.name)

    /**
     * Looks the component up by its four-part key. If it has no offline row, the argument itself
     * is returned unchanged.
     */
    override fun getOfflineComponentForForm(component: ZCComponent): ZCComponent =
        readOfflineComponents(" WHERE s.APP_LINK_NAME=? AND s.APP_OWNER=? AND s.ENV_TYPE=? AND s.COMP_LINK_NAME=?", *componentKey(component))
            .firstOrNull() ?: component

    /**
     * Forms and reports share one lookup, since offline_setup keys both the same way.
     */
    override fun getOfflineComponentForReport(component: ZCComponent): ZCComponent = getOfflineComponentForForm(component)

    /**
     * Also sets SYNC_PENDING to 0, which ends the component's waiting job.
     */
    override fun updateFormLastSyncedTime(appLinkName: String, ownerName: String, envType: String, formLinkName: String, lastSyncedTime: Long) =
        execute("UPDATE offline_setup SET LAST_SYNCED_TIME=?, SYNC_PENDING=0 WHERE APP_LINK_NAME=? AND APP_OWNER=? AND ENV_TYPE=? AND COMP_LINK_NAME=?",
            lastSyncedTime, appLinkName, ownerName, envType, formLinkName)

    /**
     * Stored as 1 or 0. isStoredOffline reads it for forms.
     */
    override fun updateComponentOfflineStoringInfo(appLinkName: String, ownerName: String, envType: String, formLinkName: String, isHavingOfflineInfo: Boolean) =
        execute("UPDATE offline_setup SET HAS_OFFLINE_INFO=? WHERE APP_LINK_NAME=? AND APP_OWNER=? AND ENV_TYPE=? AND COMP_LINK_NAME=?",
            if (isHavingOfflineInfo) 1 else 0, appLinkName, ownerName, envType, formLinkName)

    // ---- offline form entries ----

    private fun offlineFormTables(): List<String> = strings("SELECT VIEW_NAME FROM table_names WHERE IS_SUBFORM=0").filter { isTableAvailable(it) }

    /**
     * Sums over the main-form tables in table_names that still exist; subform tables are skipped.
     * status is spliced into IN (...).
     */
    private fun countEntries(status: String): Int = offlineFormTables().sumOf { count("SELECT count(*) FROM " + quote(it) + " WHERE SYNC_STATUS IN ($status)") }

    /**
     * '3' is the failed state.
     */
    override fun getAllFailedEntriesCount(): Int = countEntries("'3'")

    /**
     * States '1', '2' and '3' together are every entry made offline.
     */
    override fun getAllEntriesMadeOfflineCount(): Int = countEntries("'1','2','3'")

    /**
     * States '1' and '2' are the entries still waiting to be sent.
     */
    override fun getOfflineUnsyncedEntriesCount(): Int = countEntries("'1','2'")

    /**
     * Counts every row, whatever its sync state.
     */
    override fun getTableEntriesCountForForm(form: ZCForm): Int {
        val tableName = formTable(form)
        return if (isTableAvailable(tableName)) count("SELECT count(*) FROM " + quote(tableName)) else 0
    }

    /**
     * condition is a single sync status value, bound against SYNC_STATUS.
     */
    override fun getBulkSubmitEntriesCount(form: ZCForm, condition: String): Int {
        val tableName = formTable(form)
        return if (isTableAvailable(tableName)) count("SELECT count(*) FROM " + quote(tableName) + " WHERE SYNC_STATUS=?", condition) else 0
    }

    private fun formRecordColumn(form: ZCForm, isSubForm: Boolean, subFormComp: ZCForm?, rowId: String?, column: String): String? {
        // The subform table is used only when isSubForm is true and subFormComp is given.
        // Otherwise it is the form's own table.
        val tableName = if (isSubForm && subFormComp != null) formTable(form) + "_" + subFormComp.componentLinkName else formTable(form)
        // A missing table or a null rowId gives null without running a query.
        if (!isTableAvailable(tableName) || rowId == null) return null
        return strings("SELECT $column FROM " + quote(tableName) + " WHERE ID=?", rowId).firstOrNull()
    }

    /**
     * Null when the table or row is missing, or the column holds NULL.
     */
    override fun getFormDisabledFieldsInRecord(form: ZCForm, isSubForm: Boolean, subFormComp: ZCForm?, rowId: String?): String? =
        formRecordColumn(form, isSubForm, subFormComp, rowId, "ZC_FORM_DISABLED_FIELDS")

    /**
     * Same lookup as above, for the hidden fields column.
     */
    override fun getFormHiddenFieldsInRecord(form: ZCForm, isSubForm: Boolean, subFormComp: ZCForm?, rowId: String?): String? =
        formRecordColumn(form, isSubForm, subFormComp, rowId, "ZC_FORM_HIDDEN_FIELDS")

    override fun removeSubformTablesIfExists(formName: String, viewName: String, sharedBy: String) {
        // Drops each subform table registered under this parent form and owner, then removes their
        // table_names rows. The order matters, because the names are read from those rows.
        strings("SELECT VIEW_NAME FROM table_names WHERE PARENT_FORM_NAME=? AND APP_OWNER=?", formName, sharedBy).forEach { dropTable(it) }
        execute("DELETE FROM table_names WHERE PARENT_FORM_NAME=? AND APP_OWNER=?", formName, sharedBy)
    }

    /** The callers name the offline table (a form's or offline_action), the entry's id and its sync status. */
    override fun deleteValueFromOfflineSubmissionsTable(appLinkName: String, formLinkName: String, ownerName: String) {
        // Deletes only when both the entry id and its sync status match. A missing table does
        // nothing.
        if (isTableAvailable(appLinkName)) execute("DELETE FROM " + quote(appLinkName) + " WHERE REC_ID=? AND SYNC_STATUS=?", formLinkName, ownerName)
    }

    /** As the offline entries screen calls it: the entry's id in the named table, whatever its sync status. */
    override fun deleteValueFromOfflineSubmissionsTableWithoutCheckingStatus(formLinkName: String, ownerName: String) {
        // Every row with that REC_ID goes. A missing table does nothing.
        if (isTableAvailable(formLinkName)) execute("DELETE FROM " + quote(formLinkName) + " WHERE REC_ID=?", ownerName)
    }

    /** The failed entries of the form's offline table (status true), or those waiting to be sent. */
    override fun getOfflineEntriesRecIdList(zc_table: String, status: Boolean): List<String> {
        // The stored table names carry the "zc_" prefix, which the argument lacks.
        val table = "zc_$zc_table"
        if (!isTableAvailable(table)) return emptyList()
        // true gives SYNC_STATUS='3'. false gives SYNC_STATUS IN ('1','2').
        return strings("SELECT ID FROM " + quote(table) + " WHERE SYNC_STATUS" + if (status) "='3'" else " IN ('1','2')")
    }

    /**
     * A plain INSERT with no existence check, unlike createTableForOfflineSubmissions.
     * hasOfflineSetup is stored as "true" or "false".
     */
    override fun insertTableNames(applicationName: String, ownerName: String, envType: String, formName: String, viewName: String, ap_viewname: String,
                                  parentFormName: String, isSubForm: Long, hasOfflineSetup: Boolean, rowId: Long) =
        execute("INSERT INTO table_names(APP_LINK_NAME, APP_OWNER, ENV_TYPE, FORM_NAME, VIEW_NAME, AP_VIEWNAME, PARENT_FORM_NAME, IS_SUBFORM, HAS_OFFLINE_SETUP, ROW_ID) " +
                "VALUES(?,?,?,?,?,?,?,?,?,?)", applicationName, ownerName, envType, formName, viewName, ap_viewname, parentFormName, isSubForm,
            hasOfflineSetup.toString(), rowId)

    // ---- actions done offline ----

    override fun insertValueIntoOfflineTable(appLinkName: String, appOwner: String, envType: String, compLinkName: String, compDisplayName: String,
                                             compType: Int, sectionLinkName: String, actionCompLinkName: String, actionCompDisplayName: String,
                                             actionCompType: String, status: String, lastSyncedTime: String) {
        // an entry saved again (an offline entry edited) takes the place of its earlier action
        execute("DELETE FROM offline_action WHERE REC_ID=?", appOwner)
        // The form's offline save passes, in this order: the form's link name, the entry's id, the action,
        // the entry's JSON, the form's name and type, the view's link name, owner, app, form id, app, sync status.
        execute("INSERT INTO offline_action(COMP_LINK_NAME, REC_ID, ACTION, FORM_DATA, COMP_NAME, FORM_TYPE, VIEW_LINK_NAME, " +
                "APP_OWNER, APP_LINK_NAME, COMP_ID, BASE_APP_LINK_NAME, SYNC_STATUS) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)",
            appLinkName, appOwner, envType, compLinkName, compDisplayName, compType, sectionLinkName, actionCompLinkName, actionCompDisplayName,
            actionCompType, status, lastSyncedTime)
    }

    /**
     * condition is a raw WHERE clause. An empty one updates every row of the table.
     */
    override fun updateValuesInOfflineTable(tableName: String, columnName: String, value: String, condition: String) {
        val where = if (condition.isEmpty()) "" else " WHERE $condition"
        execute("UPDATE " + quote(tableName) + " SET " + quote(columnName) + "=?" + where, value)
    }

    /**
     * Every column of every action, as column -> value with NULL as "".
     */
    override fun getActionCompLinkNameFromOfflineTable(isMainPage: Boolean): HashMap<Int, HashMap<String, String>> =
        query("SELECT * FROM offline_action ORDER BY ID") { cursor ->
            val map = HashMap<Int, HashMap<String, String>>()
            // keyed 0, 1, ... in the order the entries were made, as the readers go through them
            while (cursor.moveToNext()) map[map.size] = rowMap(cursor)
            // Keys 0, 1, 2 follow ID order, which is the order the actions were inserted.
            map
        }

    // ---- lookups ----

    override fun createHashTableForOfflineFormLookupTables(subformLookupTableToShow: String) =
        execute("CREATE TABLE IF NOT EXISTS " + quote(subformLookupTableToShow) + "(ZC_TABLE text, STATUS text, TABLE_NAME text, PRIMARY KEY(ZC_TABLE, STATUS))")

    /**
     * key and value are bracketed as column names. ID AUTOINCREMENT keeps the insertion order that
     * readLookupRows sorts by.
     */
    override fun createTableForLookupOfflineChoice(tableName: String, formLinkName: String, fieldLinkName: String) {
        execute("CREATE TABLE IF NOT EXISTS " + quote(tableName) + "(ID integer PRIMARY KEY AUTOINCREMENT, [key] text, [value] text)")
        // Registers the table for removeOfflineLookupTables and for the sign-out drop. REPLACE
        // keeps one row per table name.
        execute("INSERT OR REPLACE INTO lookup_tables(TABLE_NAME, FORM_LINK_NAME, FIELD_LINK_NAME) VALUES(?,?,?)", tableName, formLinkName, fieldLinkName)
    }

    override fun removeOfflineLookupTables(formLinkName: String, fieldLinkName: String, compLinkName: String) {
        // An empty fieldLinkName makes "?=''" true, so every lookup table of the form is chosen.
        // Otherwise only that field's table.
        val tables = strings("SELECT TABLE_NAME FROM lookup_tables WHERE FORM_LINK_NAME=? AND (FIELD_LINK_NAME=? OR ?='')", formLinkName, fieldLinkName, fieldLinkName)
        tables.forEach { dropTable(it) }
        // The registry rows are deleted with the same filter after the tables are dropped.
        execute("DELETE FROM lookup_tables WHERE FORM_LINK_NAME=? AND (FIELD_LINK_NAME=? OR ?='')", formLinkName, fieldLinkName, fieldLinkName)
    }

    /**
     * formName names the hash table from createHashTableForOfflineFormLookupTables. Returns ""
     * when that table or a matching row is missing.
     */
    override fun getTableNameForLookupHashTable(formName: String, zc_table: String, status: String): String {
        if (!isTableAvailable(formName)) return ""
        return strings("SELECT TABLE_NAME FROM " + quote(formName) + " WHERE ZC_TABLE=? AND STATUS=?", zc_table, status).firstOrNull() ?: ""
    }

    /**
     * Uses the form's own app, link name and owner.
     */
    override fun getTableNameForLookUpField(form: ZCForm, field: ZCField): String =
        getTableNameForOfflineLookupTable(form.appLinkName, field, form.componentLinkName, form.appOwner)

    /**
     * For owner "o", app "a", form "f" and field "x" the name is "zc_lookup_o_a_f_x". Quoting
     * happens only where the name enters SQL.
     */
    override fun getTableNameForOfflineLookupTable(appLinkName: String, field: ZCField, formLinkName: String, ownerName: String): String =
        "zc_lookup_" + ownerName + "_" + appLinkName + "_" + formLinkName + "_" + field.fieldName

    /**
     * Rows come in ID order, keyed 0, 1, 2, each as {"key", "value"} with NULL as "". limit is
     * appended after ORDER BY.
     */
    private fun readLookupRows(tableName: String, limit: String): HashMap<Int, HashMap<String, String>> {
        if (!isTableAvailable(tableName)) return HashMap()
        return query("SELECT [key], [value] FROM " + quote(tableName) + " ORDER BY ID" + limit) { cursor ->
            val map = HashMap<Int, HashMap<String, String>>()
            var index = 0
            while (cursor.moveToNext()) {
                map[index++] = hashMapOf("key" to (cursor.getString(0) ?: ""), "value" to (cursor.getString(1) ?: ""))
            }
            map
        }
    }

    /**
     * The owner argument, not form.appOwner, builds the table name.
     */
    override fun readValueFromOfflineLookup(form: ZCForm, field: ZCField, compLinkName: String, owner: String): HashMap<Int, HashMap<String, String>> =
        readLookupRows(getTableNameForOfflineLookupTable(form.appLinkName, field, form.componentLinkName, owner), "")

    /** The lookup choices from the given offset on. */
    override fun readValueFromLookUpTable(form: ZCForm, field: ZCField, operator: Long): HashMap<Int, HashMap<String, String>> =
        readLookupRows(getTableNameForLookUpField(form, field), " LIMIT -1 OFFSET $operator")

    override fun insertIntoLookupOfflineChoice(tablename: String, compLinkNames: MutableList<String>?) {
        // Each name becomes a row whose key and value are the same string. A null list inserts
        // nothing.
        compLinkNames?.forEach { execute("INSERT INTO " + quote(tablename) + "([key], [value]) VALUES(?,?)", it, it) }
    }

    /**
     * A missing table counts 0.
     */
    override fun getLookupOfflineChoiceCount(tablename: String): Long =
        if (isTableAvailable(tablename)) count("SELECT count(*) FROM " + quote(tablename)).toLong() else 0L

    // ---- images ----

    override fun saveImage(imageName: Any, image: String, isThumbnailImage: Boolean) =
        execute("INSERT OR REPLACE INTO images(IMAGE_NAME, IMAGE, IS_THUMBNAIL) VALUES(?,?,?)", imageName.toString(),
            image.toByteArray(Charsets.ISO_8859_1), if (isThumbnailImage) 1 else 0)

    /**
     * Returns the bytes saveImage stored, where each character of the saved string became one byte
     * under ISO-8859-1. Null when no image has that name.
     */
    override fun getImageBitmap(imageName: String): ByteArray? =
        query("SELECT IMAGE FROM images WHERE IMAGE_NAME=?", arrayOf(imageName)) { if (it.moveToFirst()) it.getBlob(0) else null }

    // ---- notifications ----

    override fun deleteNotificationFromTable(componentCriteria: String) = execute("DELETE FROM unread_notifications WHERE COMPONENT_CRITERIA=?", componentCriteria)

    /**
     * Empties the list. The table stays.
     */
    override fun clearUnreadNotificationList() = execute("DELETE FROM unread_notifications")

    /**
     * One entry per stored criteria string.
     */
    override fun getAllUnreadNotificationList(): List<String> = strings("SELECT COMPONENT_CRITERIA FROM unread_notifications")

    // ---- components of the user's applications ----

    override fun storeComponentsInfoInTable(applicationComponent: ZCApplication, sectionComponents: List<ZCSection>) {
        // The app's rows for this environment are deleted first, so components no longer in any
        // section leave the table.
        val environment = DBConstants.convertEnvironmentToString(applicationComponent.currentEnvironment)
        execute("DELETE FROM components_table WHERE APPLICATION_ID=? AND ENVIRONMENT=?", applicationComponent.applicationID, environment)
        for (section in sectionComponents) {
            // Sections are flattened, so the table does not record which section a component
            // belonged to.
            for (component in section.getComponents()) {
                execute("INSERT OR REPLACE INTO components_table(COMPONENT_ID, COMPONENT_LINK_NAME, COMPONENT_NAME, COMPONENT_TYPE, APP_CATEGORY, " +
                        "APPLICATION_ID, COMPONENT_SPECIFIC_PROPERTIES, ENVIRONMENT) VALUES(?,?,?,?,?,?,?,?)", component.componentID,
                    component.componentLinkName, component.componentName, component.type?.name, applicationComponent.appCategory.toString(),
                    applicationComponent.applicationID, component.componentSpecificPropertiesJSON, environment)
            }
        }
    }

    /**
     * Reads every stored component, of every app and environment.
     */
    override fun getComponentsInfoListFromComponetsTable(): List<Any> =
        query("SELECT APPLICATION_ID, COMPONENT_TYPE, COMPONENT_ID, COMPONENT_LINK_NAME, COMPONENT_NAME FROM components_table") { cursor ->
            val list = ArrayList<Any>()
            while (cursor.moveToNext()) {
                // The type is stored as its index in ZCComponentType.values(), or -1 when the name
                // matches none.
                val type = ZCComponentType.values().indexOfFirst { it.name == cursor.getString(1) }
                // A component id that is not numeric becomes -1L.
                list.add(CachedComponent(cursor.getString(0), type, cursor.getString(2)?.toLongOrNull() ?: -1L,
                    cursor.getString(3) ?: "", cursor.getString(4) ?: ""))
            }
            list
        }

    /** Applications opened once are kept, so their sections open without network. */
    override fun insertIntoZCAppTable(applicationComponent: ZCApplication) =
        execute("INSERT OR REPLACE INTO offline_applications(APP_LINK_NAME, APP_OWNER, APP_NAME, APPLICATION_ID, ENV_TYPE, THEME_COLOR) " +
                "SELECT ?,?,?,?,?,? WHERE EXISTS (SELECT 1 FROM offline_setup WHERE APP_LINK_NAME=? AND APP_OWNER=?)",
            applicationComponent.appLinkName, applicationComponent.appOwner, applicationComponent.appName, applicationComponent.applicationID,
            DBConstants.convertEnvironmentToString(applicationComponent.currentEnvironment), applicationComponent.themeColor,
            applicationComponent.appLinkName, applicationComponent.appOwner)

    /**
     * The theme colour is overwritten only when a row exists and its value is not NULL. Other apps
     * keep theirs.
     */
    override fun setApplicationSpecificPropertiesFromZCAppTable(application: List<ZCApplication>) {
        for (zcApplication in application) {
            query("SELECT THEME_COLOR FROM offline_applications WHERE APP_LINK_NAME=? AND APP_OWNER=?",
                arrayOf(zcApplication.appLinkName, zcApplication.appOwner)) { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) zcApplication.themeColor = cursor.getInt(0)
            }
        }
    }

    /**
     * -1 when no time has been stored.
     */
    override fun getComponentLastMetaModifiedTime(componentType: String, lookUpAppLinkName: String, compLinkName: String, lookUpOwner: String): Long =
        query("SELECT LAST_META_MODIFIED_TIME FROM component_meta_times WHERE COMPONENT_TYPE=? AND APP_LINK_NAME=? AND COMP_LINK_NAME=? AND OWNER=?",
            arrayOf(componentType, lookUpAppLinkName, compLinkName, lookUpOwner)) { if (it.moveToFirst()) it.getLong(0) else -1L }

    /**
     * Replaces the time on the same four-part key.
     */
    override fun updateComponentLastMetaModifiedTime(componentType: String, lookUpAppLinkName: String, compLinkName: String, lookUpOwner: String,
                                                     lastMetaModifiedTime: Long) =
        execute("INSERT OR REPLACE INTO component_meta_times(COMPONENT_TYPE, APP_LINK_NAME, COMP_LINK_NAME, OWNER, LAST_META_MODIFIED_TIME) VALUES(?,?,?,?,?)",
            componentType, lookUpAppLinkName, compLinkName, lookUpOwner, lastMetaModifiedTime)

    // ---- favourites ----

    override fun setComponentAsFavorite(component: ZCComponent) =
        execute("INSERT OR REPLACE INTO favorite_components(APP_OWNER, APP_LINK_NAME, APP_NAME, COMP_LINK_NAME, COMP_NAME, COMP_TYPE, ENVIRONMENT, ADDED_TIME) " +
                "VALUES(?,?,?,?,?,?,?,?)", component.appOwner, component.appLinkName, component.zcApp.appName, component.componentLinkName,
            component.componentName, component.type?.name, DBConstants.convertEnvironmentToString(component.zcApp.currentEnvironment), System.currentTimeMillis())

    /**
     * Matches on the same four columns as the primary key, so it removes at most one row.
     */
    override fun removeComponentFromFavorites(component: ZCComponent) =
        execute("DELETE FROM favorite_components WHERE APP_OWNER=? AND APP_LINK_NAME=? AND COMP_LINK_NAME=? AND ENVIRONMENT=?", component.appOwner,
            component.appLinkName, component.componentLinkName, DBConstants.convertEnvironmentToString(component.zcApp.currentEnvironment))

    /**
     * Oldest favourite first, ordered by ADDED_TIME.
     */
    override fun getFavoriteComponentsList(): ArrayList<ZCComponent>? =
        query("SELECT APP_OWNER, APP_LINK_NAME, APP_NAME, COMP_LINK_NAME, COMP_NAME, COMP_TYPE, ENVIRONMENT FROM favorite_components ORDER BY ADDED_TIME") { cursor ->
            val list = ArrayList<ZCComponent>()
            while (cursor.moveToNext()) {
                // The application is rebuilt from the stored owner, name and link name alone.
                val application = ZCApplication(cursor.getString(0), cursor.getString(2), cursor.getString(1), false, null)
                application.currentEnvironment = DBConstants.convertStringToEnvironment(cursor.getString(6))
                // An unknown stored type becomes UNKNOWN.
                val type = ZCComponentType.values().firstOrNull { it.name == cursor.getString(5) } ?: ZCComponentType.UNKNOWN
                list.add(ZCComponent(application, type, cursor.getString(4) ?: "", cursor.getString(3) ?: "", -1))
            }
            list
        }

    // ---- launcher shortcuts ----

    override fun getAppShortcutInfo(intentAction: String): ZCRecordsDBHelper.ShortcutTableInfo? =
        query("SELECT SHORTCUT_ID, APP_OWNER, APP_LINK_NAME, COMPONENT_LINK_NAME, COMPONENT_NAME, ENVIRONMENT FROM app_shortcuts_id_map_tbl WHERE SHORTCUT_ID=?",
            arrayOf(intentAction)) { cursor ->
            if (cursor.moveToFirst()) ZCRecordsDBHelper.ShortcutTableInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                cursor.getString(4), DBConstants.convertStringToEnvironment(cursor.getString(5))) else null
        }

    /**
     * Removes a single shortcut mapping.
     */
    override fun removeAppShorcutId(shortCutId: String) = execute("DELETE FROM app_shortcuts_id_map_tbl WHERE SHORTCUT_ID=?", shortCutId)

    /**
     * Removes every shortcut mapping.
     */
    override fun removeAppShorcutIds() = execute("DELETE FROM app_shortcuts_id_map_tbl")

    /**
     * The environment is stored lower-case, which convertStringToEnvironment reads back in
     * getAppShortcutInfo.
     */
    override fun insertAppShortcutId(shortCutId: String, applicationOwner: String, appLinkName: String, zcEnvironment: ZCEnvironment,
                                     componentLinkName: String, componentName: String?) =
        execute("INSERT OR REPLACE INTO app_shortcuts_id_map_tbl(SHORTCUT_ID, APP_OWNER, APP_LINK_NAME, COMPONENT_LINK_NAME, COMPONENT_NAME, ENVIRONMENT) " +
                "VALUES(?,?,?,?,?,?)", shortCutId, applicationOwner, appLinkName, componentLinkName, componentName,
            DBConstants.convertEnvironmentToString(zcEnvironment))

    // ---- gallery apps being installed ----

    override fun insertPendingGalleryAppInstallationInfo(userID: String, appLinkName: String, appOwner: String, appName: String, appType: Int, timeAndStatus: String) =
        execute("INSERT OR REPLACE INTO pending_gallery_apps(TASK_ID, USER_ID, APP_LINK_NAME, APP_OWNER, APP_NAME, APP_TYPE) VALUES(?,?,?,?,?,?)",
            timeAndStatus, userID, appLinkName, appOwner, appName, appType)

    /**
     * Each row becomes a ZCApplication that carries its installation task id.
     */
    override fun getPendingGalleryAppsInstallationInfo(): List<ZCApplication> =
        query("SELECT TASK_ID, APP_LINK_NAME, APP_OWNER, APP_NAME, APP_TYPE FROM pending_gallery_apps") { cursor ->
            val list = ArrayList<ZCApplication>()
            while (cursor.moveToNext()) {
                // The stored APP_TYPE is not read back.
                val application = ZCApplication(cursor.getString(2), cursor.getString(3), cursor.getString(1), false, null)
                // The task id is what removePendingGalleryAppsInstallationInfo deletes by.
                application.installationTaskId = cursor.getString(0)
                list.add(application)
            }
            list
        }

    /**
     * One DELETE per id. Ids with no row change nothing.
     */
    override fun removePendingGalleryAppsInstallationInfo(installingAppIds: List<String>) {
        installingAppIds.forEach { execute("DELETE FROM pending_gallery_apps WHERE TASK_ID=?", it) }
    }
}
