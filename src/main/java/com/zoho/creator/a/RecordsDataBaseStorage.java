package com.zoho.creator.a;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.zoho.creator.a.localstorage.impl.db.ZCDatabase;
import com.zoho.creator.a.localstorage.impl.db.ZCDatabaseKt;
import com.zoho.creator.a.localstorage.impl.db.utils.OldDbModelImplHelper;
import com.zoho.creator.a.localstorage.impl.db.utils.OldDbModelImplHelper.AccessibleEnvironmentTable;
import com.zoho.creator.a.localstorage.impl.db.utils.OldDbModelImplHelper.UserTable;
import com.zoho.creator.a.localstorage.impl.db.utils.OldDbModelImplHelper.WorkSpaceTable;
import com.zoho.creator.a.localstorage.impl.db.utils.OldDbModelImplHelper.ZCAppTable;
import com.zoho.creator.framework.utils.ZCFileUtil;
import com.zoho.creator.ui.base.StorageUtil;
import com.zoho.creator.ui.base.ZCBaseUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

public class RecordsDataBaseStorage {

	/**
	 * Used to open the Room database in getWritableDatabase and to delete old file directories
	 * during the upgrade to version 5.
	 */
	private Context context;
	
	public RecordsDataBaseStorage(Context context) {
		this.context = context;
	}

	/**
	 * Each block checks the versions on its own, so several blocks can run in one call. For
	 * example, going from 2 to 7 runs every block except the last one, which only runs when
	 * oldVersion is exactly 6.
	 */
	public void onUpgrade(SupportSQLiteDatabase sqliteDB, int oldVersion, int newVersion) {
		// ALTER TABLE ADD COLUMN fails if the column already exists, so each addition is guarded
		// by isColumnAvailable, which lets the step be re-run safely.
		if (newVersion > 2) {
			if (oldVersion == 1 || oldVersion == 2) {
				try {
					if (!isColumnAvailable(sqliteDB, "table_names", "COMP_ID")) {
						sqliteDB.execSQL("ALTER TABLE table_names ADD COLUMN COMP_ID text DEFAULT '-1'");
					}
					if (!isColumnAvailable(sqliteDB, "table_names", "LAST_META_FETCH_TIME")) {
						sqliteDB.execSQL("ALTER TABLE table_names ADD COLUMN LAST_META_FETCH_TIME text DEFAULT '-1'");
					}
					if (!isColumnAvailable(sqliteDB, "table_names", "IS_STORED_OFFLINE")) {
						sqliteDB.execSQL("ALTER TABLE table_names ADD COLUMN IS_STORED_OFFLINE text DEFAULT 'false'");
					}
					// The composite primary key allows one row per app/owner/table. The table must
					// exist before addTablesToAppTablesList fills it from the existing zc_ and
					// zclookup_ tables.
					sqliteDB.execSQL("CREATE TABLE IF NOT EXISTS app_tables_list(APP_LINK_NAME text, APP_OWNER text, TABLE_NAME text,PRIMARY KEY(APP_LINK_NAME, APP_OWNER, TABLE_NAME))");
					addTablesToAppTablesList(sqliteDB);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Second version-3 block: adds the view tracking columns, then sorts existing offline view
		// copies into kept, renamed or dropped tables.
		if (newVersion > 2) {
			if (oldVersion == 1 || oldVersion == 2) {
				try{
					if (!isColumnAvailable(sqliteDB, "view_details", "IS_COMPLETION_VIEWED_BY_USER")) {
						sqliteDB.execSQL("ALTER TABLE view_details ADD COLUMN IS_COMPLETION_VIEWED_BY_USER text DEFAULT 'false'");
					}

					if (!isColumnAvailable(sqliteDB, "view_details", "IS_USER_VIEWING_OFFLINE_VIEW")) {
						sqliteDB.execSQL("ALTER TABLE view_details ADD COLUMN IS_USER_VIEWING_OFFLINE_VIEW text DEFAULT 'false'");
					}

					if (!isColumnAvailable(sqliteDB, "view_details", "ONE_DOWNLOAD_REQUEST_TIME")) {
						sqliteDB.execSQL("ALTER TABLE view_details ADD COLUMN ONE_DOWNLOAD_REQUEST_TIME text DEFAULT '-1'");
					}

					if (!isColumnAvailable(sqliteDB, "auto_cache_view_details", "IS_COMPLETION_VIEWED_BY_USER")) {
						sqliteDB.execSQL("ALTER TABLE auto_cache_view_details ADD COLUMN IS_COMPLETION_VIEWED_BY_USER text DEFAULT 'false'");
					}

					if (!isColumnAvailable(sqliteDB, "auto_cache_view_details", "IS_USER_VIEWING_OFFLINE_VIEW")) {
						sqliteDB.execSQL("ALTER TABLE auto_cache_view_details ADD COLUMN IS_USER_VIEWING_OFFLINE_VIEW text DEFAULT 'false'");
					}

					if (!isColumnAvailable(sqliteDB, "auto_cache_view_details", "ONE_DOWNLOAD_REQUEST_TIME")) {
						sqliteDB.execSQL("ALTER TABLE auto_cache_view_details ADD COLUMN ONE_DOWNLOAD_REQUEST_TIME text DEFAULT '-1'");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				Cursor cursor = null;
				try {
					// Every view_details row is visited. Rows whose tables get renamed or dropped
					// during this loop have their TABLE_NAME updated or deleted in view_details as
					// well.
					cursor = ZCDatabaseKt.query(sqliteDB, "view_details", null, null, null, null, null, null);

					while (cursor.moveToNext()) {
						// A view table is dropped when another plain copy (no search/filter, under 2000 records)
						// of the same component supersedes it; otherwise its search/filter goes to the history
						// table, and plain copies under 2000 records are renamed to the component's table name.
						String tableName = cursor.getString(cursor.getColumnIndex("TABLE_NAME"));
						String appOwner = cursor.getString(cursor.getColumnIndex("APP_OWNER"));
						String appLinkName = cursor.getString(cursor.getColumnIndex("APP_LINK_NAME"));
						String compLinkName = cursor.getString(cursor.getColumnIndex("COMP_LINK_NAME"));
						String timeZone = cursor.getString(cursor.getColumnIndex("TIME_ZONE"));
						String searchCriterias = cursor.getString(cursor.getColumnIndex("SEARCH_CRITERIA"));
						String filterCriterias = cursor.getString(cursor.getColumnIndex("FILTER_CRITERIA"));
						// The converted form is only used for the history row; the raw
						// SEARCH_CRITERIA is what decides whether the view counts as filtered.
						String searchCriteriaStringHashMapFormat = searchCriterias != null ? parseSearchCriterias(searchCriterias) : null;
						boolean isSuperseded = false;
						// TIME_STAMP and DOWNLOADED_COUNT are stored as text. A non-numeric value
						// throws NumberFormatException, which the outer catch handles, and that
						// ends this loop and skips the auto-cache cleanup below.
						long timeStamp = Long.parseLong(cursor.getString(cursor.getColumnIndex("TIME_STAMP")));
						int totalRecordsCount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("DOWNLOADED_COUNT")));
						boolean isSearchFilterCriteriasFilled = false;

						if ((searchCriterias != null && searchCriterias.length() > 0) || (filterCriterias != null && filterCriterias.length() > 0)) {
							isSearchFilterCriteriasFilled = true;
						}

						// For example, owner "jo", app "crm" and component "leads" give
						// "zcViewOffline_jo_crm_leads", the name a kept plain copy is renamed to.
						String nativeDbTableName = "zcViewOffline_" + appOwner + "_" + appLinkName + "_" + compLinkName;
						String[] siblingSelectionArgs = {appOwner, appLinkName, compLinkName};
						// Siblings are other view_details rows for the same owner, app and
						// component. The loop stops at the first one found to supersede this row.
						Cursor siblingCursor = ZCDatabaseKt.query(sqliteDB, "view_details", null, "APP_OWNER=? AND APP_LINK_NAME=? AND COMP_LINK_NAME=?", siblingSelectionArgs, null, null, null);
						while (siblingCursor.moveToNext()) {
							String siblingTableName = siblingCursor.getString(siblingCursor.getColumnIndex("TABLE_NAME"));
							if (siblingTableName.equals(tableName)) {
								continue;
							} else {
								long inviewTimeStamp = Long.parseLong(siblingCursor.getString(siblingCursor.getColumnIndex("TIME_STAMP")));
								int inviewDownloadedCount = Integer.parseInt(siblingCursor.getString(siblingCursor.getColumnIndex("DOWNLOADED_COUNT")));
								String inviewSearchCriteria = siblingCursor.getString(siblingCursor.getColumnIndex("SEARCH_CRITERIA"));
								String inviewFilterCriteria = siblingCursor.getString(siblingCursor.getColumnIndex("FILTER_CRITERIA"));

								// The flag is reset for each sibling, so only the sibling at which
								// the loop breaks decides. A sibling can supersede only if it has
								// no search, no filter and fewer than 2000 downloaded records.
								isSuperseded = false;
								if (inviewSearchCriteria == null || inviewSearchCriteria.length() <= 0) {
									if (inviewFilterCriteria == null || inviewFilterCriteria.length() <= 0) {
										if (inviewDownloadedCount < 2000) {
											isSuperseded = true;
										}
									}
								}
								// Example with a qualifying sibling stamped 300: a plain row
								// stamped 500 is newer and is not superseded, so the search
								// continues; a plain row stamped 200 is superseded. Equal stamps,
								// or any row with search or filter criteria, stay superseded.
								if (isSuperseded) {
									if (isSearchFilterCriteriasFilled == false && timeStamp > inviewTimeStamp) {
										isSuperseded = false;
									} else if (isSearchFilterCriteriasFilled == false && timeStamp < inviewTimeStamp) {
										isSuperseded = true;
									}
								}
							}
							if (isSuperseded) {
								break;
							}
						}
						siblingCursor.close();

						// Filtered copies always get a history row. When not superseded, they are
						// marked as complete but keep their table name, so only plain copies take
						// the component name.
						if (isSearchFilterCriteriasFilled) {
							insertSearchFilterHistoryInTable(sqliteDB, appLinkName, appOwner, compLinkName, searchCriteriaStringHashMapFormat, filterCriterias, timeZone);
							if (isSuperseded == false) {
								ContentValues updateValues = new ContentValues();
								updateValues.put("TOTAL_RECORDS_COUNT", totalRecordsCount);
								updateValues.put("IS_COMPLETION_VIEWED_BY_USER", "true");
								String whereClause = "TABLE_NAME=?";
								String[] whereArgs = {tableName};
								sqliteDB.update("view_details", SQLiteDatabase.CONFLICT_ABORT, updateValues, whereClause, whereArgs);
							}
						} else if (isSuperseded == false) {
							// Plain copies of 2000 records or more are neither renamed nor
							// dropped, so 1999 is renamed while 2000 is left as it is.
							if (totalRecordsCount < 2000) {
								ContentValues updateValues = new ContentValues();
								updateValues.put("TOTAL_RECORDS_COUNT", totalRecordsCount);
								updateValues.put("IS_COMPLETION_VIEWED_BY_USER", "true");
								String whereClause = "TABLE_NAME=?";
								String[] whereArgs = {tableName};
								sqliteDB.update("view_details", SQLiteDatabase.CONFLICT_ABORT, updateValues, whereClause, whereArgs);
								// Renames the main table, its per-column side tables, its
								// view_details row and its xml file to nativeDbTableName.
								renameOrDeleteViewTable(sqliteDB, "view_details", tableName, nativeDbTableName, false);
							}
						}
						// A superseded copy is dropped whatever its criteria, after any history
						// row has been written for it.
						if (isSuperseded) {
							renameOrDeleteViewTable(sqliteDB, "view_details", tableName, null, true);
						}
					}
					closeCursor(cursor);

					// All auto-cached view tables are dropped, together with their view_details
					// rows and side files.
					cursor = ZCDatabaseKt.query(sqliteDB, "auto_cache_view_details", null, null, null, null, null, null);
					while (cursor.moveToNext()) {
						String tableName = cursor.getString(cursor.getColumnIndex("TABLE_NAME"));
						renameOrDeleteViewTable(sqliteDB, "auto_cache_view_details", tableName, null, true);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					closeCursor(cursor);
				}
			}
		}

		try{
			// Version 4 adds VIEW_LINK_NAME to table_names for any database at version 3 or lower.
			if (newVersion > 3) {
				if (oldVersion <= 3) {
					if (!isColumnAvailable(sqliteDB, "table_names", "VIEW_LINK_NAME")) {
						sqliteDB.execSQL("ALTER TABLE table_names ADD COLUMN VIEW_LINK_NAME text");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The single & evaluates both comparisons, which gives the same result as && here because
		// neither side has side effects.
		if(newVersion > 4 & oldVersion < 5){
			try {
				// File cleanup failures are reported as non-fatal and do not stop the schema
				// changes that follow.
				StorageUtil.deleteOldFileDirectories(context);
			} catch (Exception e) {
				e.printStackTrace();
				MobileUtil.addJAnalyticsNonFatalException("DB upgrade 5", e);
			}
			try {
				// The table check comes first because isColumnAvailable returns false for a
				// missing table, and the ALTER that follows would then throw.
				if(isTableAvailable(sqliteDB, "view_details")){
					if(!isColumnAvailable(sqliteDB, "view_details", "FILES_DOWNLOAD_STATUS")){
						sqliteDB.execSQL("ALTER TABLE view_details ADD COLUMN [FILES_DOWNLOAD_STATUS] text DEFAULT '-1'");
					}
					if(!isColumnAvailable(sqliteDB, "view_details", "NO_OF_FILES_DOWNLOADED")){
						sqliteDB.execSQL("ALTER TABLE view_details ADD COLUMN [NO_OF_FILES_DOWNLOADED] text DEFAULT '-1'");
					}
				}
				if(isTableAvailable(sqliteDB, "components_table")){
					if(!isColumnAvailable(sqliteDB, "components_table", "COMPONENT_SPECIFIC_PROPERTIES")){
						sqliteDB.execSQL("ALTER TABLE components_table ADD COLUMN COMPONENT_SPECIFIC_PROPERTIES text");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				/* Renaming components_table to components_table_temp */
				if(isTableAvailable(sqliteDB, "components_table")){
					// The rebuild adds UNIQUE(APPLICATION_ID, COMPONENT_ID). SELECT * copies
					// columns by position, so the temp table must have these seven columns in this
					// order, which is why COMPONENT_SPECIFIC_PROPERTIES is added just above. With
					// INSERT OR REPLACE, duplicate pairs collapse to the last row copied. Only
					// SQLiteException is caught here.
					sqliteDB.execSQL("ALTER TABLE components_table RENAME TO components_table_temp");
					sqliteDB.execSQL("CREATE TABLE IF NOT EXISTS components_table(COMPONENT_ID text, COMPONENT_LINK_NAME text, COMPONENT_NAME text, COMPONENT_TYPE text, APP_CATEGORY text, APPLICATION_ID text, COMPONENT_SPECIFIC_PROPERTIES text, UNIQUE(APPLICATION_ID, COMPONENT_ID))");
					sqliteDB.execSQL("INSERT OR REPLACE INTO components_table SELECT * FROM components_table_temp");
					sqliteDB.execSQL("DROP TABLE components_table_temp");
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
				MobileUtil.addJAnalyticsNonFatalException("DB upgrade 5", e);
			}
		}

		if(newVersion>=6 && oldVersion<=5) {
			// These calls have no try block, so an exception from any of them leaves onUpgrade
			// without running the later steps.
			OldDbModelImplHelper.UserTable.INSTANCE.createTable(sqliteDB);
			OldDbModelImplHelper.WorkSpaceTable.INSTANCE.createTable(sqliteDB);
			OldDbModelImplHelper.ZCAppTable.INSTANCE.createTable(sqliteDB);
			OldDbModelImplHelper.AccessibleEnvironmentTable.INSTANCE.createTable(sqliteDB);
		}

		if (newVersion >= 6 && oldVersion <= 5) {
			try  {
				// Existing components and shortcuts default to the lowercase 'production'
				// environment.
				if (!isColumnAvailable(sqliteDB, "components_table", "ENVIRONMENT")) {
					sqliteDB.execSQL("ALTER TABLE components_table ADD COLUMN ENVIRONMENT text DEFAULT 'production'");
				}

				if (!isColumnAvailable(sqliteDB, "app_shortcuts_id_map_tbl", "ENVIRONMENT")) {
					sqliteDB.execSQL("ALTER TABLE app_shortcuts_id_map_tbl ADD COLUMN ENVIRONMENT text DEFAULT 'production'");
				}
			}
			catch (Exception ex) {
				Log.e("DBLayer", ex.getMessage());
			}
		}

		if ((newVersion >= 6) && (oldVersion <= 5)) {
			try {
				// The column additions and the zc_applications rebuild commit together. If a
				// SQLiteException occurs, setTransactionSuccessful is skipped and endTransaction
				// rolls all of them back.
				sqliteDB.beginTransaction();
				if (!isColumnAvailable(sqliteDB, "users", "is_c6_account")) {
					sqliteDB.execSQL("ALTER TABLE users ADD COLUMN is_c6_account integer DEFAULT '0'");
				}
				if (!isColumnAvailable(sqliteDB, "workspaces", "is_c6_workspace")) {
					sqliteDB.execSQL("ALTER TABLE workspaces ADD COLUMN is_c6_workspace integer DEFAULT '0'");
				}

				// The old table is moved aside and recreated from the helper's definition. Only
				// the columns in getColumnList are copied, and every app is then set to the
				// production environment.
				sqliteDB.execSQL("ALTER TABLE zc_applications RENAME TO applist_temp");
				OldDbModelImplHelper.ZCAppTable.INSTANCE.createTable(sqliteDB);
				String columnList = OldDbModelImplHelper.ZCAppTable.INSTANCE.getColumnList();
				sqliteDB.execSQL("INSERT INTO zc_applications(" + columnList + ") select " + columnList +" from applist_temp");
				sqliteDB.execSQL("UPDATE zc_applications SET current_environment = 'production'");
				sqliteDB.execSQL("DROP TABLE IF EXISTS applist_temp");
				sqliteDB.execSQL("DROP TABLE IF EXISTS section_app_info");

				sqliteDB.setTransactionSuccessful();
			}
			catch (SQLiteException ex) {
				Log.e("DBLayer", ex.getMessage());
			}
			finally {
				sqliteDB.endTransaction();
			}
		}

		// Runs only from exactly version 6. It lowercases uppercase values that may have been
		// written before this version.
		if (newVersion >= 7 && oldVersion == 6) {
			try {
				sqliteDB.execSQL("UPDATE components_table SET ENVIRONMENT='production' WHERE ENVIRONMENT='PRODUCTION'");
				sqliteDB.execSQL("UPDATE app_shortcuts_id_map_tbl SET ENVIRONMENT='production' WHERE ENVIRONMENT='PRODUCTION'");
			}
			catch (Exception ex) {
				Log.e("DBLayer", ex.getMessage());
			}
		}
	}

	private boolean isColumnAvailable(SupportSQLiteDatabase db, String tableName, String columnName) {
		Cursor cursor = null;
		try {
			cursor = db.query("PRAGMA table_info([" + tableName + "])", null);
			if (cursor.moveToFirst()) {
				do {
					String name = cursor.getString(1);
					if(name.equals(columnName)){
						return true;
					}
				} while (cursor.moveToNext());
			}
		} finally {
			closeCursor(cursor);
		}
		return false;
	}

	private void insertIntoAppTablesList(SupportSQLiteDatabase sqliteDB, String appLinkName, String appOwner, String tableName) {
		Cursor cursor = null;
		try {
			ContentValues values = new ContentValues();
			values.put("APP_LINK_NAME", appLinkName);
			values.put("APP_OWNER", appOwner);
			values.put("TABLE_NAME", tableName);
			// The existence check keeps repeated upgrades from inserting a duplicate, since the
			// insert uses CONFLICT_ABORT on the composite primary key.
			String sqlQuery = "SELECT * FROM [app_tables_list] WHERE APP_LINK_NAME=? AND APP_OWNER=? AND TABLE_NAME=?";
			String[] selectionArgs = {appLinkName, appOwner, tableName};
			cursor = sqliteDB.query(sqlQuery, selectionArgs);
			if (cursor.getCount() <= 0) {
				sqliteDB.insert("app_tables_list", SQLiteDatabase.CONFLICT_ABORT, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && cursor.isClosed() == false) {
				cursor.close();
			}
		}
	}

	/**
	 * Example: "zc_crm_jo_x" splits into [zc, crm, jo, x]. Token 1 is the app link name and token
	 * 2 the owner, as form tables are named "zc_<app>_<owner>_<form>". Names with fewer than three
	 * parts are skipped. The return value is always false.
	 */
	private boolean addTablesToAppTablesList(SupportSQLiteDatabase sqliteDB) {
		Cursor tableNamesCursor = null;
		try {
			String sqlQuery = "SELECT name FROM sqlite_master WHERE type='table'";
			tableNamesCursor = sqliteDB.query(sqlQuery, null);
			if (tableNamesCursor.moveToFirst()) {//Fetch table details from Master table
				while(!tableNamesCursor.isAfterLast()) {
					String tableName = tableNamesCursor.getString(0);
					if (!tableName.equals("android_metadata")) {
						if (tableName.startsWith("zc_") || tableName.startsWith("zclookup_")) {
							String[] tokens = tableName.split(Pattern.quote("_"));
							String appOwner;
							String appLinkName;
							if (tokens.length >= 3) {
								appLinkName = tokens[1];
								appOwner = tokens[2];
								insertIntoAppTablesList(sqliteDB, appLinkName, appOwner, tableName);
							}
						}
					}
					// The loop tests isAfterLast, so the cursor must be advanced here, including
					// for skipped tables.
					tableNamesCursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeCursor(tableNamesCursor);
		}
		return false;
	}

	/**
	 * The history row is stamped with the current time in milliseconds, stored as text. Insert
	 * failures are only printed.
	 */
	private void insertSearchFilterHistoryInTable(SupportSQLiteDatabase sqliteDB, String appLinkName, String appOwner, String compLinkName, String searchCriteria, String filterCriteria, String timeZone) {
		try{
			ContentValues values = new ContentValues();
			values.put("APP_LINK_NAME", appLinkName);
			values.put("APP_OWNER", appOwner);
			values.put("COMP_LINK_NAME", compLinkName);
			values.put("TIME_ZONE", timeZone);
			values.put("SEARCH_CRITERIA", searchCriteria);
			values.put("FILTER_CRITERIA", filterCriteria);
			values.put("TIME_STAMP", ""+System.currentTimeMillis());
			sqliteDB.insert("search_filter_history", SQLiteDatabase.CONFLICT_ABORT, values);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns column names in table_info order, or an empty list when the table does not exist.
	 */
	private List<String> getTableColumns(SupportSQLiteDatabase sqliteDB, String tableName) {
		List<String> columns = new ArrayList<>();
		Cursor cursor = null;

		try {
			cursor = sqliteDB.query("PRAGMA table_info([" + tableName + "])", null);
			if (cursor.moveToFirst()) {
				do {
					String name = cursor.getString(1);
					columns.add(name);
				} while(cursor.moveToNext());
			}
		} finally {
			closeCursor(cursor);
		}

		return columns;
	}

	private boolean isTableAvailable(SupportSQLiteDatabase sqliteDB, String tableName) {
		Cursor cursor = null;
		try {
			// WHERE 1=0 returns no rows but still has to resolve the table, so a missing table
			// throws and the method returns false.
			cursor = sqliteDB.query("SELECT * FROM [" + tableName + "] WHERE 1=0", null);
		} catch (Exception e) {
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return true;
	}

	/**
	 * Side tables are named <table>_<column>, for example "view_12_Files" for column "Files". The
	 * column list is read before the main table is dropped or renamed, since it would be lost
	 * afterwards. newTableName is only read on the rename path, so it may be null when isDeletable
	 * is true. Any exception stops the remaining steps and is swallowed.
	 */
	private void renameOrDeleteViewTable(SupportSQLiteDatabase sqliteDB, String inviewDetailsTableName, String oldTableName, String newTableName, boolean isDeletable) {
		try {
			List<String> columns = getTableColumns(sqliteDB, oldTableName);
			for(int i=0,size=columns.size();i < size;i++) {
				String columnName = columns.get(i);
				String oldColumnTableName = oldTableName+"_"+columnName;
				if (isTableAvailable(sqliteDB, oldColumnTableName)) {
					if (isDeletable) {
						dropTable(sqliteDB, oldColumnTableName);
					} else {
						String newColumnTableName = newTableName+"_"+columnName;
						sqliteDB.execSQL("ALTER TABLE [" + oldColumnTableName + "] RENAME TO [" + newColumnTableName + "]");
					}
				}
			}
			// The view details row is deleted or repointed by TABLE_NAME, so it keeps matching the
			// table's current name.
			if (isDeletable) {
				dropTable(sqliteDB, oldTableName);
				String whereClause = "TABLE_NAME=?";
				String[] whereArgs = {oldTableName};
				sqliteDB.delete(inviewDetailsTableName, whereClause, whereArgs);
			} else {
				sqliteDB.execSQL("ALTER TABLE [" + oldTableName + "] RENAME TO [" + newTableName + "]");
				ContentValues values = new ContentValues();
				values.put("TABLE_NAME", newTableName);
				String whereClause = "TABLE_NAME=?";
				String[] whereArgs = {oldTableName};
				sqliteDB.update(inviewDetailsTableName, SQLiteDatabase.CONFLICT_ABORT, values, whereClause, whereArgs);
			}

			// The table's xml file in the user's private directory follows the table. The boolean
			// results of delete and renameTo are ignored.
			File oldTableFileEx = new File(ZCFileUtil.INSTANCE.getUserPrivateDirectory(), oldTableName+".xml");
			if (oldTableFileEx.exists()) {
				if (isDeletable) {
					oldTableFileEx.delete();
				} else {
					oldTableFileEx.renameTo(new File(ZCFileUtil.INSTANCE.getUserPrivateDirectory(), newTableName+".xml"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void dropTable(SupportSQLiteDatabase sqliteDB, String tableName) {
		try{
			// Brackets quote the name, so table names containing spaces or other special
			// characters still work. IF EXISTS makes dropping a missing table a no-op.
			sqliteDB.execSQL("DROP TABLE IF EXISTS [" + tableName + "]");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each newline-separated line is one condition, written out as "field<TAB>operator value\n".
	 * Lines where no operator is found are dropped, so the result can be empty.
	 */
	private String parseSearchCriterias(String query) {
		String[] andConditions = query.split("\n");
		StringBuffer parsedQuery = new StringBuffer();
		int firstQuotes = 0;
		int lastQuotes = 0;
		int index;
		int j;
		int count;

		for(j = 0; j < andConditions.length; ++j) {
			String orCondition = andConditions[j].trim();
			int len = orCondition.length();
			int quotesCount = 0;

			for(count = 0; count < len; ++count) {
				char c = orCondition.charAt(count);
				if (c == '"') {
					quotesCount++;
				}
			}

			// Lines that end in a quote are scanned backward over the quote positions. At each
			// opening quote, getIndexOfCondition checks the text before it, so spaces inside the
			// quoted value are never mistaken for the operator boundary. If nothing matches, an
			// earlier quote is tried.
			if (quotesCount >= 2 && orCondition.endsWith("\"")) {
				boolean endCheck = false;
				lastQuotes = orCondition.lastIndexOf("\"");
				index = -1;
				while(!endCheck) {
					// Example: for `Status == "open"`, if "==" is an operator key, the quotes at
					// 15 and 10 give the candidate text " == " from the space at 6. The index is
					// then 6, the field is "Status" and the value is `== "open"`.
					firstQuotes = orCondition.lastIndexOf("\"", lastQuotes - 1);
					if (firstQuotes >= 0) {
						index = getIndexOfCondition(orCondition, firstQuotes);
						lastQuotes = firstQuotes;
						if (index == -1) {
							continue;
						}
					}
					endCheck = true;
				}
			} else {
				// Without quotes, the candidate is everything after a space up to the end of the
				// line, so only lines ending in a bare operator match.
				index = getIndexOfCondition(orCondition, -1);
			}

			if (index != -1) {
				String field = new String(orCondition.substring(0, index));
				// The index is incremented so the value starts after the separating space.
				String value = new String(orCondition.substring(index +=1));
				StringBuffer subsearch = new StringBuffer();
				subsearch.append(field).append("\t").append(value);
				subsearch.append("\n");
				parsedQuery.append(subsearch);
			}
		}

		return parsedQuery.toString();
	}

	/**
	 * Tries each space from left to right. The candidate operator is the trimmed text from that
	 * space up to endIndex, or to the end of the line when endIndex is -1. The method returns the
	 * position of the first space whose candidate is a key of searchOperatorMap, or -1. Spaces
	 * past endIndex are not tried.
	 */
	private int getIndexOfCondition(String productTableCriteria, int endIndex) {
		int maxIndex = productTableCriteria.length();
		int conditionIndex = -1;
		boolean done = false;
		int beginIndex = 0;
		while(!done) {
			int i = productTableCriteria.indexOf(" ", beginIndex);
			if (i >= 0 && i < maxIndex && (endIndex == -1 || i <= endIndex)) {
				String operator;
				if (endIndex != -1 && endIndex < maxIndex) {
					operator = productTableCriteria.substring(i, endIndex);
				} else {
					operator = productTableCriteria.substring(i);
				}

				operator = operator.trim();
				if (ZCBaseUtil.searchOperatorMap.containsKey(operator)) {
					conditionIndex = i;
				} else if (++i < maxIndex) {
					beginIndex = i;
					continue;
				}
			}
			done = true;
		}
		return conditionIndex;
	}

	/**
	 * Every table column is listed in the INSERT, and ContentValues.get returns null for missing
	 * keys, so absent columns are bound as NULL. The return value counts rows whose executeInsert
	 * result was not -1. Any exception, such as an unsupported value type, skips
	 * setTransactionSuccessful, so all rows roll back and the exception propagates.
	 */
	public static int insertValuesIntoTable(SupportSQLiteDatabase database, String tableName, List<ContentValues> valuesList, int conflictAlgorithm) throws IOException {
		int count;
		try {
			database.beginTransaction();
			// Names already in brackets are used as given; others are wrapped, so "orders" becomes
			// "[orders] ".
			String resolvedTableName = tableName.startsWith("[") ? tableName : "[" + tableName + "] ";
			StringBuilder sql = new StringBuilder();
			sql.append("INSERT");
			// Codes 1 to 5 match SQLiteDatabase's CONFLICT_ROLLBACK through CONFLICT_REPLACE
			// constants. Any other value, including 0, gives a plain INSERT.
			if (conflictAlgorithm == 1) {
				sql.append(" OR ROLLBACK");
			} else if (conflictAlgorithm == 2) {
				sql.append(" OR ABORT");
			} else if (conflictAlgorithm == 3) {
				sql.append(" OR FAIL");
			} else if (conflictAlgorithm == 4) {
				sql.append(" OR IGNORE");
			} else if (conflictAlgorithm == 5) {
				sql.append(" OR REPLACE");
			}

			sql.append(" INTO ");
			sql.append(resolvedTableName);
			sql.append("(");
			LinkedHashSet<String> keySet = null;

			Cursor cursor = null;
			try {
				String pragmaSql = "PRAGMA table_info(" + resolvedTableName + ")";
				cursor = database.query(pragmaSql, null);
				if (cursor.moveToFirst()) {
					LinkedHashSet<String> columns = new LinkedHashSet<>();

					do {
						String name = cursor.getString(1);
						columns.add(name);
					} while(cursor.moveToNext());

					keySet = columns;
				}
			} finally {
				closeCursor(cursor);
			}

			if (keySet == null) {
				throw new RuntimeException("No columns found in table " + resolvedTableName);
			}

			int j = 0;
			Iterator<String> iterator = keySet.iterator();

			while(iterator.hasNext()) {
				sql.append("[");
				sql.append(iterator.next());
				sql.append("]");
				++j;
				if (iterator.hasNext()) {
					sql.append(",");
				}
			}

			sql.append(") VALUES (");

			// One placeholder per column, so three columns give "(?,?,?)".
			for(int i = 0; i < j; ++i) {
				sql.append("?");
				if (i + 1 < j) {
					sql.append(",");
				}
			}

			sql.append(")");
			String sqlStatement = sql.toString();
			SupportSQLiteStatement statement = database.compileStatement(sqlStatement);
			count = 0;

			for (ContentValues values : valuesList) {
				Iterator<String> keyItr = keySet.iterator();

				// i is incremented before the binding runs, so bind indexes start at 1 as SQLite
				// requires; with columns [a,b,c], a goes to 1, b to 2 and c to 3. Every column is
				// rebound for each row, so no value carries over from the previous row.
				for(int i = 0; keyItr.hasNext(); bindValueToStatement(statement, i, values.get(keyItr.next()))) {
					++i;
				}

				// executeInsert returns -1 when no row was added, for example when OR IGNORE skips
				// a conflicting row.
				if (statement.executeInsert() != -1L) {
					count++;
				}
			}

			statement.close();
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		return count;
	}

	private static void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}

	/**
	 * Booleans are stored as 1 or 0, integral types as long, Float and Double as double, and
	 * byte[] as a blob. Any other type, such as Byte, throws.
	 */
	private static void bindValueToStatement(SupportSQLiteStatement statement, int index, Object value) {
		if (value == null) {
			statement.bindNull(index);
		} else if (value instanceof Boolean) {
			boolean bValue = ((Boolean)value).booleanValue();
			long lValue = bValue ? 1L : 0L;
			statement.bindLong(index, lValue);
		} else if (value instanceof Integer) {
			long lValue = (long)((Integer)value).intValue();
			statement.bindLong(index, lValue);
		} else if (value instanceof Short) {
			long lValue = (long)((Short)value).shortValue();
			statement.bindLong(index, lValue);
		} else if (value instanceof Long) {
			long lValue = (Long)value;
			statement.bindLong(index, lValue);
		} else if (value instanceof Double) {
			double dValue = (Double)value;
			statement.bindDouble(index, dValue);
		} else if (value instanceof Float) {
			double dValue = (double)((Float)value).floatValue();
			statement.bindDouble(index, dValue);
		} else if (value instanceof String) {
			String sValue = (String)value;
			statement.bindString(index, sValue);
		} else {
			if (!(value instanceof byte[])) {
				throw new RuntimeException("Data type is not supported for DB");
			}

			byte[] bArray = (byte[])value;
			statement.bindBlob(index, bArray);
		}
	}

	public SupportSQLiteDatabase getWritableDatabase() {
		// Opens the Room database through ZCDatabase, passing this instance along with the
		// context, and returns its writable handle.
		return ZCDatabase.Companion.getRoomDatabase(context, this).getOpenHelper().getWritableDatabase();
	}
}
